/*
 * Plays the levels' scripted scenes in the host and checks what the scripts leave in GameCanvas's
 * statics: dialog fields, cinema bar position, camera, prompt state and the position of script 0.
 * toLevel walks from the main menu to a level's loading screen, and each test waits for
 * dialogShown before it sends keys. cameraMoveArrivesOnItsTick pauses the game loop and calls the
 * private updateScripts itself, so each tick can be inspected. The last test borrows SaveTest's
 * helpers to reach and beat a boss and follow the ending through level 16 to the about screen.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 9: the level packs' scenes, played in the host. Level 0's event 1 (tools/res/levels/3.txt):
 * a 3-page dialog at tick 0, a camera pan arriving on tick 60, a second dialog, skippable. Level 2's
 * (5.txt): a dialog, then a key prompt whose hit script ends the level.
 */
public class ScriptTest {
	/**
	 * The prompt test presses PROMPT_KEYS[promptIndex], so index 0 is fire, 1 left, 2 right, 3 up
	 * and 4 down.
	 */
	static final int[] PROMPT_KEYS = {GameHost.FIRE, GameHost.LEFT, GameHost.RIGHT, GameHost.UP, GameHost.DOWN};

	@After
	public void tearDown() {
		// Stops the loop after every test, so the next start gets fresh statics.
		GameHost.stop();
	}

	/** New game, the stage map with the given stage chosen, loading, play. */
	static void toLevel(int level) {
		BootTest.toMainMenu();
		GameHost.sleep(300);
		// Loops until loading (9), at most 80 presses: on the map (19) it writes the wanted stage
		// into selectedStage before fire instead of walking there, on the story (20) the left soft
		// key goes on, elsewhere fire.
		for (int i = 0; i < 80 && GameHost.readInt("screenState") != 9; i++) {
			int s = GameHost.readInt("screenState");
			if (s == 19) GameHost.write("selectedStage", level);
			GameHost.press(s == 20 ? GameHost.SOFT_LEFT : GameHost.FIRE);
		}
		assertTrue("level loading (9)", GameHost.waitScreen(9, 3000));
		// The same ready check as elsewhere: loadDone and frameCount past 80, here within 15 s.
		assertTrue(GameHost.waitUntil(() -> GameHost.readBoolean("loadDone") && GameHost.readInt("frameCount") > 80, 15000));
		GameHost.press(GameHost.FIRE);
		assertTrue("play (8)", GameHost.waitScreen(8, 3000));
	}

	static int pos() {
		// Position of script 0; the skip test expects -2 once that script has ended.
		return ((short[]) GameHost.read("scriptPos"))[0];
	}

	static boolean dialogShown() {
		// A dialog counts as shown only while a stage of type 5 is active and dialogText is set.
		return GameHost.readBoolean("stageActive") && GameHost.readInt("stageType") == 5 && GameHost.read("dialogText") != null;
	}

	static String text(int row, int index) {
		return ((String[][]) GameHost.read("stringTable"))[row][index];
	}

	/**
	 * ReflectiveOperationException covers both a missing field and a refused access.
	 */
	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void openingDialogShowsUnderCinemaBarsAndPagesAwayOnOk() {
		toLevel(0);
		assertTrue("the opening dialog (stage 5)", GameHost.waitUntil(ScriptTest::dialogShown, 3000));
		assertEquals("title: speaker 0", text(0, 96), GameHost.read("dialogTitle"));
		assertEquals(text(1, 0), GameHost.read("dialogText"));
		assertTrue("cinema bars close to 24", GameHost.waitUntil(() -> GameHost.readInt("curtainPos") == 24, 2000));
		// Six lines at two a page make three pages: fire moves textLine 0 to 2 to 4, and the third
		// fire closes the dialog.
		assertEquals("six lines, two a page", 6, GameHost.readInt("linesLeft"));
		GameHost.sleep(500);
		// While the dialog is open, script 0 stays at position 1.
		assertEquals("the script waits on its dialog", 1, pos());
		GameHost.press(GameHost.FIRE);
		assertEquals(2, GameHost.readInt("textLine"));
		GameHost.press(GameHost.FIRE);
		assertEquals(4, GameHost.readInt("textLine"));
		assertTrue(dialogShown());
		GameHost.press(GameHost.FIRE);
		assertNull("the last page closes it", GameHost.read("dialogText"));
		assertTrue("the script goes on", GameHost.waitUntil(() -> pos() > 3, 2000));
		assertFalse(GameHost.readBoolean("stageActive"));
	}

	@Test
	public void cameraMoveArrivesOnItsTick() throws Throwable {
		toLevel(0);
		assertTrue(GameHost.waitUntil(ScriptTest::dialogShown, 3000));
		for (int i = 0; i < 3; i++) GameHost.press(GameHost.FIRE);
		// hold the game loop and run the scripts one tick at a time, as updateGame does
		GameHost.write("paused", true);
		GameHost.sleep(300);
		assertTrue("still before the pan's end, at " + pos(), pos() > 1 && pos() < 50);
		java.lang.reflect.Method m = GameHost.gameClass("GameCanvas").getDeclaredMethod("updateScripts");
		m.setAccessible(true);
		// Invoked through a MethodHandle, an exception thrown by updateScripts arrives unwrapped,
		// which is why the test declares Throwable.
		java.lang.invoke.MethodHandle update = java.lang.invoke.MethodHandles.lookup().unreflect(m);
		while (pos() < 60) update.invoke();
		assertTrue("on its way at tick 59", GameHost.readInt("cameraX") < 448);
		update.invoke();
		// target (680, 128) as a centre: top-left (520, 22), x clamped to the map (768 - 320)
		assertEquals("arrived on tick 60", 448, GameHost.readInt("cameraX"));
		assertEquals(22, GameHost.readInt("cameraY"));
		// One more tick opens the companion's dialog with speaker 1's title.
		update.invoke();
		assertTrue("tick 61: the companion's dialog", dialogShown());
		assertEquals(text(0, 97), GameHost.read("dialogTitle"));
		GameHost.write("paused", false);
	}

	@Test
	public void rightSoftKeySkipsTheSkippableScene() {
		toLevel(0);
		assertTrue(GameHost.waitUntil(ScriptTest::dialogShown, 3000));
		assertTrue(GameHost.readBoolean("skippable"));
		assertTrue("the cinematic actor", GameHost.readInt("cineActorCount") > 0);
		// The right soft key ends script 0 (position -2) and clears its dialog, cinematic actors,
		// bars and camera freeze, while play goes on.
		GameHost.press(GameHost.SOFT_RIGHT);
		assertTrue("ended", GameHost.waitUntil(() -> pos() == -2, 2000));
		assertEquals("still in play", 8, GameHost.readInt("screenState"));
		assertNull(GameHost.read("dialogText"));
		assertEquals("cinematic actors gone", 0, GameHost.readInt("cineActorCount"));
		assertEquals("bars open", 0, GameHost.readInt("curtainTarget"));
		assertFalse(GameHost.readBoolean("cameraFrozen"));
		assertEquals("the camera's last scripted place", 0, GameHost.readInt("cameraX"));
		// play resumes: past the stage banner, the player walks
		assertTrue(GameHost.waitUntil(() -> !GameHost.readBoolean("stageActive") && GameHost.readInt("curtainPos") == 0, 6000));
		Object player = GameHost.read("player");
		int x = (Integer) field(player, "posX");
		GameHost.keyDown(GameHost.RIGHT);
		// The key is released before the assert, so a failed walk does not leave right held down.
		boolean walked = GameHost.waitUntil(() -> (Integer) field(player, "posX") > x + 10, 3000);
		GameHost.keyUp(GameHost.RIGHT);
		assertTrue("the player walks", walked);
	}

	@Test
	public void promptHitRunsItsScriptWhichEndsTheLevel() {
		toLevel(2);
		assertTrue(GameHost.waitUntil(ScriptTest::dialogShown, 3000));
		// This scene is not skippable, so fire pages the dialog and the prompt follows.
		assertFalse("op 115: not skippable", GameHost.readBoolean("skippable"));
		GameHost.press(GameHost.FIRE);
		assertTrue("the prompt", GameHost.waitUntil(() -> GameHost.readBoolean("promptActive"), 2000));
		assertTrue("slow ticks", GameHost.readBoolean("Actor.ticking"));
		assertNotNull("the prompt actor", linked());
		// A wrong key here would not set promptHit; the player's linked actor must go on the right
		// key.
		GameHost.press(PROMPT_KEYS[GameHost.readInt("promptIndex")]);
		assertTrue("hit", GameHost.readBoolean("promptHit"));
		assertNull("the prompt actor goes on the key", linked());
		assertTrue("event 2's dialog", GameHost.waitUntil(() -> text(3, 1).equals(GameHost.read("dialogText")), 5000));
		assertNotNull(GameHost.read("Actor.mainActor"));
		GameHost.press(GameHost.FIRE);
		// The hit's script ends the level: screen 15 first, then the level-clear screen (30).
		assertTrue("applyMode 3: screen 15", GameHost.waitScreen(15, 4000));
		assertTrue("then the level-clear screen", GameHost.waitScreen(30, 4000));
	}

	static Object linked() {
		// The player's linked field holds the prompt actor while the prompt is open.
		return field(GameHost.read("player"), "linked");
	}

	/** Issue 16: level 10's beaten boss starts its closing scene (op 121), level 16's scene ends with op 119, then about. */
	@Test
	public void beatingTheLastBossPlaysTheEnding() {
		toLevel(10);
		SaveTest.skipScene();
		GameHost.write("Actor.invincible", true);
		Object boss = SaveTest.actorOfType(90);
		SaveTest.moveTo(boss);
		// Waits until Actor.boss is this very actor, compared by reference, and the intro stage
		// has ended.
		assertTrue("boss sighted, intro over", GameHost.waitUntil(() -> GameHost.read("Actor.boss") == boss && !GameHost.readBoolean("stageActive"), 5000));
		// With the boss at 1 health, up to 10 fire presses are tried until its dead flag is set.
		SaveTest.set(boss, "health", 1);
		for (int i = 0; i < 10 && !(Boolean) field(boss, "dead"); i++)
			GameHost.press(GameHost.FIRE);
		assertTrue("closing scene", GameHost.waitUntil(ScriptTest::dialogShown, 3000));
		assertEquals(text(11, 2), GameHost.read("dialogText"));
		GameHost.press(GameHost.FIRE);
		// The closing dialog's page leads to stage 18, and then the loading screen of level 16.
		assertTrue("fade to white (stage 18)", GameHost.waitUntil(() -> GameHost.readInt("stageType") == 18, 2000));
		SaveTest.playWithScene();
		assertEquals(16, GameHost.readInt("currentLevelIndex"));
		// The ending shows rows 12 entries 0, 1 and 2 in turn, each paged with fire.
		for (int i = 0; i < 3; i++) {
			assertTrue("ending dialog " + i, GameHost.waitUntil(ScriptTest::dialogShown, 3000));
			assertEquals(text(12, i), GameHost.read("dialogText"));
			GameHost.press(GameHost.FIRE);
		}
		// The closing text (stage 17) ends on the about screen (6) with no stage left active.
		assertTrue("closing text (stage 17)", GameHost.waitUntil(() -> GameHost.readInt("stageType") == 17, 2000));
		assertTrue("about (6)", GameHost.waitScreen(6, 8000));
		assertFalse("the ending's stage is over", GameHost.readBoolean("stageActive"));
	}
}
