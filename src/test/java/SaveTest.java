import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 11: saving in the record store "/dvseed.sav", continue after a new start, new game. */
public class SaveTest {
	@After
	public void tearDown() {
		GameHost.stop();
	}

	/** Clears level 1 with an upgrade, plays into level 2, quits; a new start continues there. */
	@Test
	public void levelTwoContinuesAfterRestart() {
		BootTest.toMainMenu();
		newGameToFirstStage(); // no save yet, so no question
		assertEquals(0, GameHost.readInt("currentLevelIndex"));
		GameHost.write("bonusScore", 600);
		moveTo(GameHost.read("exitActor"));
		assertTrue("level-clear curtain (30)", GameHost.waitScreen(30, 8000));
		GameHost.sleep(1500);
		GameHost.press(GameHost.FIRE);
		assertTrue("upgrade menu (31)", GameHost.waitScreen(31, 3000));
		ActorTest.buy(0); // pay 500 points into strength
		GameHost.press(GameHost.SOFT_RIGHT);
		assertTrue("map after the clear (19)", GameHost.waitScreen(19, 3000));
		assertEquals(1, ((int[]) GameHost.read("Actor.attackLevels"))[0]);
		assertEquals(100, GameHost.readInt("bonusScore"));

		// the map's back key, then continue: a cleared level goes on with the next one
		GameHost.sleep(2000);
		GameHost.press(GameHost.SOFT_RIGHT);
		assertTrue("main menu (2)", GameHost.waitScreen(2, 3000));
		choose(2);
		playAfterLoading();
		assertEquals(1, GameHost.readInt("currentLevelIndex"));
		Object coin = actorOfType(35), checkpoint = actorOfType(23);
		int coinId = (Integer) get(coin, "id");
		moveTo(coin);
		assertTrue("coin taken", GameHost.waitUntil(() -> GameHost.readInt("bonusScore") == 150, 3000));
		moveTo(checkpoint);
		assertTrue("checkpoint reached", GameHost.waitUntil(() -> GameHost.readInt("Actor.checkpoint") != 0, 3000));
		int x = (Integer) get(checkpoint, "posX"), y = (Integer) get(checkpoint, "posY");
		pauseMenuItem(13); // exit to the map saves
		assertTrue("map (19)", GameHost.waitScreen(19, 3000));

		GameHost.restart(); // the same record store, as on a phone
		toMainMenu();
		assertEquals("continue is preselected", 2, BootTest.selectedItem());
		GameHost.press(GameHost.FIRE);
		playAfterLoading();
		assertEquals(1, GameHost.readInt("currentLevelIndex"));
		assertEquals(1, GameHost.readInt("unlockedStage"));
		assertEquals(150, GameHost.readInt("bonusScore"));
		assertEquals(60, GameHost.readInt("maxHealth"));
		assertEquals(60, GameHost.readInt("health"));
		assertEquals(1, ((int[]) GameHost.read("Actor.attackLevels"))[0]);
		Object player = GameHost.read("player");
		assertEquals(x, get(player, "posX"));
		assertEquals(y, get(player, "posY"));
		for (Object a : (Object[]) GameHost.read("actorList"))
			assertFalse("the taken coin stays gone", a != null && (Integer) get(a, "id") == coinId);
	}

	/** With a save, new game asks first; no keeps the save, yes wipes it and shows the story. */
	@Test
	public void newGameAsksThenWipesTheSave() {
		BootTest.toMainMenu();
		assertNull("no record before any play", record());
		newGameToFirstStage(); // entering a level saves
		assertEquals(1, record()[16]);
		GameHost.restart();
		toMainMenu();
		assertEquals("a save exists: menu 2", 2, GameHost.readInt("menuId"));
		choose(1);
		assertTrue(GameHost.readBoolean("confirming"));
		assertEquals(7, GameHost.readInt("messageType"));
		GameHost.press(GameHost.SOFT_RIGHT);
		assertFalse(GameHost.readBoolean("confirming"));
		assertEquals("no keeps the save", 1, record()[16]);
		choose(1);
		GameHost.press(GameHost.SOFT_LEFT);
		assertTrue("story (20)", GameHost.waitScreen(20, 3000));
		byte[] saved = record();
		assertEquals(0, saved[16]);
		assertEquals(60, saved[64]);
		assertEquals("hero 0's Defence level starts at 1", 1, saved[36]);
		assertEquals(1, ((int[]) GameHost.read("Actor.defenceLevels"))[0]);
		assertEquals(0, GameHost.readInt("unlockedStage"));
	}

	/** Issue 14: an enemy takes the last health; the retry screen's yes restarts at the save point, back opens the map. */
	@Test
	public void deathShowsRetryFromSavePointOrMap() {
		BootTest.toMainMenu();
		newGameToFirstStage();
		Object checkpoint = actorOfType(23);
		moveTo(checkpoint);
		assertTrue("checkpoint reached", GameHost.waitUntil(() -> GameHost.readInt("Actor.checkpoint") != 0, 3000));
		killByEnemy();
		GameHost.press(GameHost.SOFT_LEFT); // yes
		assertTrue("play again (8)", GameHost.waitScreen(8, 3000));
		Object player = GameHost.read("player");
		assertEquals(get(checkpoint, "posX"), get(player, "posX"));
		assertEquals(get(checkpoint, "posY"), get(player, "posY"));
		assertEquals(60, GameHost.readInt("health"));
		skipScene();
		killByEnemy();
		GameHost.press(GameHost.SOFT_RIGHT); // back
		assertTrue("map (19)", GameHost.waitScreen(19, 3000));
	}

	private static void killByEnemy() {
		GameHost.write("health", 1);
		moveTo(actorOfType(10));
		assertTrue("player dead", GameHost.waitUntil(() -> (Boolean) get(GameHost.read("player"), "dead"), 3000));
		assertEquals("the death plays out first", 8, GameHost.readInt("screenState"));
		assertTrue("retry screen (12)", GameHost.waitScreen(12, 5000));
		GameHost.sleep(300);
	}

	/** BootTest.toMainMenu after the start: sound question, title, main menu. */
	static void toMainMenu() {
		assertTrue("sound question (23)", GameHost.waitScreen(23, 20000));
		GameHost.press(GameHost.SOFT_LEFT);
		assertTrue("title (18)", GameHost.waitScreen(18, 5000));
		GameHost.sleep(300);
		GameHost.press(GameHost.FIRE);
		assertTrue("main menu (2)", GameHost.waitScreen(2, 5000));
	}

	static void choose(int item) {
		GameHost.sleep(300);
		for (int i = 0; i < 10 && BootTest.selectedItem() != item; i++)
			GameHost.press(GameHost.RIGHT);
		assertEquals(item, BootTest.selectedItem());
		GameHost.press(GameHost.FIRE);
	}

	static void pauseMenuItem(int item) {
		GameHost.press(GameHost.SOFT_LEFT);
		assertTrue("pause menu (14)", GameHost.waitScreen(14, 3000));
		for (int i = 0; i < 8 && BootTest.selectedItem() != item; i++)
			GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.SOFT_LEFT);
	}

	/** Main menu's new game with no save: the story, then the map, then stage 1. */
	static void newGameToFirstStage() {
		choose(1);
		assertTrue("story (20)", GameHost.waitScreen(20, 3000));
		GameHost.press(GameHost.SOFT_LEFT);
		enterStageFromMap();
	}

	static void enterStageFromMap() {
		assertTrue("map (19)", GameHost.waitScreen(19, 3000));
		assertTrue(GameHost.waitUntil(() -> GameHost.readInt("transitionState") == 0, 5000));
		GameHost.press(GameHost.FIRE);
		playAfterLoading();
	}

	static void playAfterLoading() {
		playWithScene();
		skipScene();
	}

	/** The loading screen, then any key: play starts with the level's opening scene. */
	static void playWithScene() {
		assertTrue("level loading (9)", GameHost.waitScreen(9, 3000));
		assertTrue(GameHost.waitUntil(() -> GameHost.readBoolean("loadDone") && GameHost.readInt("frameCount") > 80, 20000));
		GameHost.sleep(300);
		GameHost.press(GameHost.FIRE);
		assertTrue("play (8)", GameHost.waitScreen(8, 3000));
	}

	static void skipScene() {
		GameHost.sleep(500);
		// the opening scene: skipped with the right soft key where it may be, else it runs out
		for (int i = 0; i < 60 && scene(); i++) {
			if (GameHost.readBoolean("skippable"))
				GameHost.press(GameHost.SOFT_RIGHT);
			else
				GameHost.sleep(300);
		}
		assertFalse("the opening scene ends", scene());
		assertEquals(8, GameHost.readInt("screenState"));
	}

	/** GameCanvas.hasUnlistedPending(): a scene runs and the keys of play are held back. */
	static boolean scene() {
		short[] pos = (short[]) GameHost.read("scriptPos");
		int[] listed = (int[]) GameHost.read("activeScripts");
		for (int i = 0; pos != null && i < pos.length; i++) {
			boolean found = false;
			for (int j = 0; j < GameHost.readInt("activeScriptCount"); j++)
				found |= listed[j] == i;
			if (pos[i] >= 0 && !found)
				return true;
		}
		return false;
	}

	/** Puts the player on the actor; the camera snaps there as on a room change. */
	static void moveTo(Object actor) {
		Object player = GameHost.read("player");
		set(player, "posX", get(actor, "posX"));
		set(player, "posY", get(actor, "posY"));
		GameHost.write("pendingMode", 1);
	}

	static Object actorOfType(int type) {
		for (Object a : (Object[]) GameHost.read("actorList"))
			if (a != null && (Integer) get(a, "type") == type)
				return a;
		throw new AssertionError("no actor of type " + type);
	}

	/** The saved record, read from the host's store; null when there is none. */
	static byte[] record() {
		try {
			RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("/dvseed.sav", true);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}
}
