/*
 * Drives the game through its menus with key presses sent through GameHost, then checks the game's
 * static fields by reflection after each step. Small helpers wrap pressing, reading and waiting on
 * a screen number. toMap and loadStage chain the usual route from the main menu through the story
 * and the map into play. sceneDone decides when a level's opening scene is over, so play keys are
 * not sent into a running scene. Each test starts from BootTest.toMainMenu, and tearDown stops the
 * game so the next start gets fresh class statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Issue 10: the menus and screens played with a player's keys, from the main menu on. */
public class MenuTest {
	static final int FIRE = GameHost.FIRE, LSOFT = GameHost.SOFT_LEFT, RSOFT = GameHost.SOFT_RIGHT;

	@After
	public void tearDown() {
		// GameHost.stop asks the running loop to leave (screen 11) and drops the handles; it
		// returns at once when nothing was started.
		GameHost.stop();
	}

	static void key(int k) {
		// press holds the key about three frames and then waits two, so the loop sees each key
		// before the next one comes.
		GameHost.press(k);
	}

	static int get(String f) {
		return GameHost.readInt(f);
	}

	static boolean is(String f) {
		return GameHost.readBoolean(f);
	}

	static void expect(String what, int screen) {
		// The screen number goes into the message, so a failure names the screen that never came
		// within the 8 s.
		assertTrue(what + " (" + screen + ")", GameHost.waitScreen(screen, 8000));
	}

	static void select(int k, int wanted) {
		// Steps with key k until the wanted item is selected, trying at most 12 presses; the
		// assert below fails when 12 presses never reach it.
		for (int i = 0; i < 12 && BootTest.selectedItem() != wanted; i++)
			key(k);
		assertEquals("menu item", wanted, BootTest.selectedItem());
	}

	/** New game (confirmed over a save an earlier start left) → story 20 → map 19. */
	static void toMap() {
		select(GameHost.RIGHT, 1);
		key(FIRE);
		// A new game over a save asks first (see storyMapPlayPauseAndBackToMenu); the left soft
		// key answers yes, and with no save the question never comes.
		if (is("confirming"))
			key(LSOFT);
		expect("story", 20);
		key(LSOFT);
		expect("map", 19);
		assertEquals(11, get("currentWorld"));
		mapIdle();
	}

	static void mapIdle() {
		// Idle means no transition runs and the path walk is in state 2; map keys are sent only
		// after this, so each step starts from a resting map.
		assertTrue("map idle", GameHost.waitUntil(() -> get("transitionState") == 0 && get("pathMoveState") == 2, 8000));
	}

	/** OK → loading 9 → any key once loaded → play 8; the opening scene is paged with fire. */
	static void loadStage() {
		key(FIRE);
		expect("level loading", 9);
		// loadDone alone is not waited on: frameCount must also pass 80 before the key that leaves
		// the loading screen.
		assertTrue("loaded", GameHost.waitUntil(() -> is("loadDone") && get("frameCount") > 80, 20000));
		key(FIRE);
		expect("play", 8);
		// Each round waits up to 400 ms for the scene to end, and settled checks again 600 ms
		// later, so a short gap between two script steps is not taken as the end; otherwise fire
		// pages on. After 40 rounds the asserts below fail.
		for (int i = 0; i < 40 && !(GameHost.waitUntil(MenuTest::sceneDone, 400) && settled()); i++)
			key(FIRE);
		assertTrue("the opening scene ends", sceneDone());
		assertEquals(8, get("screenState"));
	}

	static boolean settled() {
		GameHost.sleep(600);
		return sceneDone();
	}

	/** No stage and no running script outside the active list (GameCanvas.hasUnlistedPending). */
	static boolean sceneDone() {
		// A script runs when its scriptPos entry is 0 or more, and it counts here only if its
		// index is not among the first activeScriptCount entries of activeScripts. Example: pos
		// {5, -2}, active {1}, count 1: script 0 runs unlisted, so false. A null scriptPos skips
		// the loop, and stageActive alone decides.
		short[] pos = (short[]) GameHost.read("scriptPos");
		int[] active = (int[]) GameHost.read("activeScripts");
		for (int i = 0; pos != null && i < pos.length; i++) {
			boolean listed = false;
			for (int k = 0; k < get("activeScriptCount"); k++)
				listed |= active[k] == i;
			if (pos[i] >= 0 && !listed) return false;
		}
		return !is("stageActive");
	}

	static Field field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Puts the level's actor of this type where the player stands (stand-in for walking there). */
	static void bringToPlayer(int type) throws Exception {
		Object player = GameHost.read("player"), found = null;
		// found ends as the last actor of that type in actorList; null slots are skipped.
		for (Object a : (Object[]) GameHost.read("actorList"))
			if (a != null && field(a, "type").getInt(a) == type) found = a;
		assertNotNull("actor of type " + type, found);
		// Copies the player's position onto the actor, so the next frames see the two at the same
		// place.
		for (String n : new String[] {"posX", "posY"})
			field(found, n).setInt(found, field(player, n).getInt(player));
	}

	/** Whether some pixel of row y of the host's display is not black. */
	static boolean rowShows(int y) {
		// The casts hold only for MicroEmulator's J2SE device, whose display image is an AWT
		// BufferedImage.
		java.awt.image.BufferedImage im = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
				((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
		// 320 is the width given to the resizable device in GameHost.restart; masking with
		// 0xFFFFFF drops alpha, so any colour but pure black counts.
		for (int x = 0; x < 320; x++)
			if ((im.getRGB(x, y) & 0xFFFFFF) != 0) return true;
		return false;
	}

	/** A phone call: another Displayable hides the canvas (hideNotify), then the canvas is shown again (showNotify). */
	static void call() throws Exception {
		Object display = GameHost.read("AppContext.display");
		Class<?> dc = Class.forName("javax.microedition.lcdui.Display"), dd = Class.forName("javax.microedition.lcdui.Displayable");
		dc.getMethod("setCurrent", dd).invoke(display, Class.forName("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("call"));
		// Both waits poll the game's paused flag, so they check the canvas's own callbacks, not
		// just the display switch.
		assertTrue("hideNotify pauses", GameHost.waitUntil(() -> is("paused"), 3000));
		dc.getMethod("setCurrent", dd).invoke(display, GameHost.read("AppContext.canvas"));
		assertTrue("showNotify resumes", GameHost.waitUntil(() -> !is("paused"), 3000));
	}

	/** Issue 25: the level's music loops; a call on the silent map, after a call in play, starts no track. */
	@Test
	public void levelMusicLoopsAndACallOnTheSilentMapPlaysNothing() throws Exception {
		BootTest.toMainMenu();
		SaveTest.newGameToFirstStage();
		Object[] players = (Object[]) GameHost.read("players");
		// currentTrack indexes players; -1 in the host Player's iLoopCount is an endless loop
		// count.
		Object track = players[get("currentTrack")];
		assertEquals("the level's music loops", -1, field(track, "iLoopCount").getInt(track));
		// The call is made only once no stage is active.
		assertTrue("the stage's objective ends", GameHost.waitUntil(() -> !is("stageActive"), 10000));
		call();
		expect("shown again on the pause menu", 14);
		// Pause item 13 quits the stage; its question is answered yes with the left soft key.
		select(GameHost.DOWN, 13);
		key(FIRE);
		key(LSOFT);
		expect("quit stage: the map", 19);
		call();
		GameHost.sleep(1000);
		// In MMAPI, Player.getState returns 400 for STARTED, so a second after the call on the map
		// each track must be in any other state.
		java.lang.reflect.Method state = Class.forName("javax.microedition.media.Player").getMethod("getState");
		for (Object p : players)
			assertTrue("no track starts on the map", (Integer) state.invoke(p) != 400);
	}

	@Test
	public void mainMenuItemsSoundHelpAboutExit() {
		BootTest.toMainMenu();
		// n is the length of the current menu's entry in menuItems, so the wrap check holds at the
		// last item too: with first 4 and n 5 the expected index is 0.
		int first = get("selectedIndex"), n = ((byte[][]) GameHost.read("menuItems"))[get("menuId")].length;
		key(GameHost.RIGHT);
		assertEquals("right: next item", (first + 1) % n, get("selectedIndex"));
		assertFalse("arrow animation on the right", is("arrowLeft"));
		key(GameHost.LEFT);
		assertEquals(first, get("selectedIndex"));
		assertTrue("arrow animation on the left", is("arrowLeft"));

		select(GameHost.RIGHT, 6);
		// The state is read before fire, so the assert checks a toggle either way.
		boolean sound = is("soundEnabled");
		key(FIRE);
		assertEquals("sound toggled", !sound, is("soundEnabled"));

		select(GameHost.RIGHT, 7);
		key(FIRE);
		expect("help", 5);
		// In help the left soft key turns to the next page (index 0 to 1); left then goes back to
		// 0 and wraps to 2, so help has three pages.
		key(LSOFT);
		assertEquals("help page 2", 1, get("selectedIndex"));
		key(GameHost.LEFT);
		key(GameHost.LEFT);
		assertEquals("help page 3, wrapped", 2, get("selectedIndex"));
		key(RSOFT);
		expect("back to the menu", 2);

		select(GameHost.RIGHT, 8);
		key(FIRE);
		expect("about", 6);
		String about = ((String[][]) GameHost.read("stringTable"))[0][28];
		assertTrue("the MIDlet version in the about text: " + about, about.contains("1.0.0") && !about.contains("X.X.X"));
		int y0 = get("scrollTextY");
		GameHost.sleep(700);
		// scrollTextY falls as the text rises; the distance in 700 ms with down held must be more
		// than twice the one without: 10 px idle needs over 20 px held.
		int slow = y0 - get("scrollTextY");
		GameHost.keyDown(GameHost.DOWN);
		int y1 = get("scrollTextY");
		GameHost.sleep(700);
		int fast = y1 - get("scrollTextY");
		GameHost.keyUp(GameHost.DOWN);
		assertTrue("scrolls, faster while down is held", slow > 0 && fast > 2 * slow);
		key(RSOFT);
		expect("back to the menu", 2);

		select(GameHost.RIGHT, 9);
		key(FIRE);
		assertTrue("exit asks first", is("confirming"));
		key(RSOFT);
		assertFalse("no keeps the menu", is("confirming"));
		key(FIRE);
		// Only the key down is sent, with no release; the wait needs screen 11 from that alone.
		GameHost.keyDown(LSOFT);
		assertTrue("yes ends the game (11)", GameHost.waitUntil(() -> get("screenState") == 11, 3000));
		javax.microedition.midlet.MIDlet midlet = (javax.microedition.midlet.MIDlet) GameHost.read("AppContext.instance");
		// A destroyed MIDlet has no context left in MIDletBridge.
		assertTrue("the MIDlet is destroyed", GameHost.waitUntil(() -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null, 3000));
	}

	@Test
	public void storyMapPlayPauseAndBackToMenu() throws Exception {
		BootTest.toMainMenu();
		toMap();
		// On a fresh game the stage to the right is locked, so selectedStage stays 0.
		key(GameHost.RIGHT);
		mapIdle();
		assertEquals("a locked stage is refused", 0, get("selectedStage"));
		key(RSOFT);
		expect("map back to the menu", 2);
		toMap();
		loadStage();

		key(LSOFT);
		expect("pause", 14);
		// One down from the first pause item reaches item 13, so up returns to the first item, and
		// fire there resumes play.
		key(GameHost.DOWN);
		assertEquals(13, BootTest.selectedItem());
		key(GameHost.UP);
		key(FIRE);
		expect("resume", 8);

		call();
		expect("shown again on the pause menu", 14);

		select(GameHost.DOWN, 7);
		key(FIRE);
		expect("help from pause", 5);
		key(RSOFT);
		expect("help back to pause", 14);
		// The right soft key works as back: help to pause, pause to play; in play it opens the
		// upgrades (31).
		key(RSOFT);
		expect("back key resumes", 8);
		key(RSOFT);
		expect("upgrades", 31);
		key(RSOFT);
		expect("upgrades back to play", 8);

		key(LSOFT);
		expect("pause", 14);
		select(GameHost.DOWN, 13);
		key(FIRE);
		key(LSOFT);
		expect("quit stage: the map", 19);
		mapIdle();
		key(RSOFT);
		expect("menu", 2);
		// Entering a stage saved, so the main menu is now menu 2, whose item 3 leads straight to
		// the map.
		assertEquals("a save exists now: menu 2", 2, get("menuId"));
		select(GameHost.RIGHT, 3);
		key(FIRE);
		expect("stage select", 19);
		mapIdle();
		loadStage();
		key(LSOFT);
		// Pause item 0 leaves for the main menu after a yes on its question.
		select(GameHost.DOWN, 0);
		key(FIRE);
		assertTrue("main menu asks first", is("confirming"));
		key(LSOFT);
		expect("main menu", 2);
		select(GameHost.LEFT, 1);
		key(FIRE);
		// messageType 7 is the question a new game asks over a save.
		assertEquals("new game over a save asks first", 7, get("messageType"));
		key(LSOFT);
		expect("story", 20);
	}

	@Test
	public void cheatsPiecesUpgradesLevelClearAndMap() throws Exception {
		BootTest.toMainMenu();
		// These four digits on the main menu enable cheats; each later 0 steps currentLevelIndex,
		// at most 11 times, until it is 5, and * loads that level.
		for (int k : new int[] {'1', '0', '0', '5'})
			key(k);
		assertTrue("cheat code on the menu", is("cheatsEnabled"));
		for (int i = 0; i < 11 && get("currentLevelIndex") != 5; i++)
			key('0');
		assertEquals("then 0 picks the level", 5, get("currentLevelIndex"));
		key(GameHost.STAR);
		expect("* loads it", 9);
		GameHost.sleep(300);
		loadStage();

		// Type 82 brought to the player opens the stamina piece screen (32) and counts one piece.
		bringToPlayer(82);
		expect("stamina piece", 32);
		assertEquals(1, get("sliderMode"));
		assertEquals(1, get("staminaPieces"));
		GameHost.sleep(1200);
		key(FIRE);
		expect("piece screen back to play", 8);

		// With cheats on, * and # in play switch on Actor.godMode and Actor.oneHitKill.
		key(GameHost.STAR);
		assertTrue("god mode", is("Actor.godMode"));
		key(GameHost.POUND);
		assertTrue("one-hit kill", is("Actor.oneHitKill"));
		int points = get("bonusScore");
		key(RSOFT);
		expect("upgrades", 31);
		// Fire held for 1.5 s on the upgrades must lower bonusScore and raise upgradeProgress[0].
		GameHost.keyDown(FIRE);
		GameHost.sleep(1500);
		GameHost.keyUp(FIRE);
		assertTrue("fire held spends points", get("bonusScore") < points && ((int[]) GameHost.read("upgradeProgress"))[0] > 0);
		key(RSOFT);
		expect("back to play", 8);

		// Type 82's screen is behind us; type 28 ends the level: curtain (15), then the
		// level-clear screen (30).
		bringToPlayer(28);
		expect("exit: the curtain closes (15), then 30", 30);
		// curtainState 3 with curtainPos back at 0 is the settled curtain; row 40 must not be all
		// black.
		assertTrue("curtain settles", GameHost.waitUntil(() -> get("curtainState") == 3, 5000));
		assertEquals("the play bars opened again", 0, get("curtainPos"));
		assertTrue("the dimmed scene shows behind the curtain", rowShows(40));
		key(FIRE);
		expect("upgrades after the level", 31);
		assertTrue(is("curtainUpgrade"));
		key(RSOFT);
		expect("next stage on the map", 19);
		// Clearing level index 5 leaves stage 6 selected in world 13 on the map.
		assertEquals(6, get("selectedStage"));
		assertEquals(13, get("currentWorld"));
		mapIdle();
		key(GameHost.RIGHT);
		mapIdle();
		assertEquals("stage 7 is locked", 6, get("selectedStage"));
		// The map's * sets unlockedStage to 11, so right then walks on into stage 7 in world 14,
		// and left walks back.
		key(GameHost.STAR);
		assertEquals("map cheat unlocks every stage", 11, get("unlockedStage"));
		key(GameHost.RIGHT);
		mapIdle();
		assertEquals("walked into world 14", 14, get("currentWorld"));
		assertEquals(7, get("selectedStage"));
		key(GameHost.LEFT);
		mapIdle();
		assertEquals(13, get("currentWorld"));
		assertEquals(6, get("selectedStage"));
	}

	/** Issue 20: the cheat's jump loads level 10 first thing; it plays without the map's background layers. */
	@Test
	public void levelTenPlaysWithoutTheMapLoadedFirst() throws Exception {
		BootTest.toMainMenu();
		for (int k : new int[] {'1', '0', '0', '5'})
			key(k);
		for (int i = 0; i < 11 && get("currentLevelIndex") != 10; i++)
			key('0');
		key(GameHost.STAR);
		expect("* loads level 10", 9);
		GameHost.sleep(300);
		loadStage();
		Object player = GameHost.read("player");
		int x = field(player, "posX").getInt(player), frames = get("frameCount");
		GameHost.keyDown(GameHost.RIGHT);
		GameHost.sleep(1000);
		GameHost.keyUp(GameHost.RIGHT);
		assertTrue("the player walks", field(player, "posX").getInt(player) > x);
		assertTrue("frames go on", get("frameCount") > frames + 5);
	}
}
