/*
 * Checks Actor's movement, combat, pickups, rooms, bosses and auto-scroll against a small
 * hand-built map held in GameCanvas's static fields, and also plays whole sequences in the running
 * MIDlet through GameHost. The unit tests set the static state in level(), add actors with record
 * or listed, then step the world with run and read positions, health and flags back. The host
 * tests reach the main menu through BootTest.toMainMenu, drive keys, read fields by name, and stop
 * the host in a finally block so a failed test does not leave it running.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Issues 7 and 8: Actor on a small level map, in this JVM (GameCanvas statics, no device). */
public class ActorTest {
	/**
	 * Map size in 16-pixel tiles, so 30 by 14 tiles is 480 by 224 pixels; the floor row's top is
	 * at y 160 and the wall column's left edge is at x 320.
	 */
	static final int W = 30, H = 14, FLOOR = 10, WALL = 20;
	/**
	 * Key bit masks as written into keysHeldAcc and keysDown; they are used as whole values and
	 * never split here.
	 */
	static final int RIGHT = 8256, UP = 16388, DOWN = 33024, FIRE = 65568;
	Actor player;

	/**
	 * Writes a private static field of GameCanvas by reflection; the null target works because the
	 * field is static.
	 */
	static void set(String name, Object value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Pads the values into a 20-short record, so any trailing fields the constructor reads are
	 * zero; the third argument is the number of values actually given.
	 */
	static Actor record(int... v) {
		short[] s = new short[20];
		for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
		return new Actor(s, 0, v.length);
	}

	/**
	 * Registers the record like a level actor: releaseActor, then a slotIndex of -98, then
	 * applyData(null), in that order. The tests then expect such actors in actorList, the first at
	 * index 0.
	 */
	static Actor listed(int... v) {
		Actor a = record(v);
		GameCanvas.releaseActor(a);
		a.slotIndex = -98;
		a.applyData(null);
		return a;
	}

	/** A floor on row 10 and a wall on column 20; the player dropped in at (40, 40). */
	@Before
	public void level() throws Exception {
		// Cell value 24 is what these tests use for solid tiles; every other cell is zero. The
		// index is column plus row times W.
		byte[] cells = new byte[W * H];
		for (int c = 0; c < W; c++) cells[c + FLOOR * W] = 24;
		for (int r = 0; r < FLOOR; r++) cells[WALL + r * W] = 24;
		set("cells", cells);
		GameCanvas.mapWidth = W;
		GameCanvas.mapHeight = H;
		GameCanvas.mapPixelHeight = H * 16;
		GameCanvas.mapPixelWidth = W * 16;
		GameCanvas.cameraX = GameCanvas.cameraY = 0;
		GameCanvas.stageActive = false;
		GameCanvas.exitActor = GameCanvas.boss = GameCanvas.bossObject = null;
		GameCanvas.random = new java.util.Random(1);
		GameCanvas.currentLevelIndex = 0;
		GameCanvas.actorList = new Actor[GameCanvas.maxActors];
		GameCanvas.actorListSize = 0;
		set("freeSlotCount", 0);
		GameCanvas.removedActorIds = new short[64];
		GameCanvas.removedActorCount = 0;
		GameCanvas.health = GameCanvas.maxHealth = 60;
		GameCanvas.stamina = GameCanvas.maxStamina = 60;
		GameCanvas.bonusScore = 0;
		GameCanvas.currentRoom = null;
		// GameCanvas and Actor keep their state in statics, so every test begins from this reset;
		// otherwise health, the actor list or removed ids would carry over from the test before.
		Actor.resetStatics();
		Actor.invincible = Actor.oneHitKill = Actor.godMode = false;
		// Starts in the air at (40, 40), so the first test can watch the player fall onto the
		// floor.
		player = GameCanvas.player = record(0, 1, 40, 40);
		player.introduced = true;
		keys(0, 0);
	}

	static void keys(int held, int pressed) throws Exception {
		set("keysHeldAcc", held);
		set("keysDown", pressed);
	}

	/**
	 * The player is updated first, then each list entry; slots can be null once an actor is
	 * removed, so they are skipped.
	 */
	void run(int ticks) {
		for (int i = 0; i < ticks; i++) {
			player.update();
			for (int j = 0; j < GameCanvas.actorListSize; j++)
				if (GameCanvas.actorList[j] != null) GameCanvas.actorList[j].update();
		}
	}

	@Test
	public void playerFallsOntoFloorWalksRightAndStopsAtWall() throws Exception {
		run(60);
		assertEquals("feet on the floor's top", FLOOR * 16, player.posY);
		assertTrue(player.isBlocked(false));
		assertEquals(40, player.posX);
		// RIGHT goes into the held keys, so the player keeps walking for as long as it stays set.
		keys(RIGHT, 0);
		run(10);
		assertTrue("walks right", player.posX > 50);
		assertFalse(player.facingLeft);
		run(200);
		// bounds[2] is the right edge; 20 times 16 is 320, the left side of the wall column.
		assertEquals("stopped by the wall", WALL * 16, player.bounds[2]);
		assertEquals(FLOOR * 16, player.posY);
		// A jump uses the pressed-keys field for a single tick and is then cleared, so it is one
		// press and not a held key.
		keys(0, UP);
		run(1);
		keys(0, 0);
		int top = player.posY;
		for (int i = 0; i < 40; i++) {
			run(1);
			top = Math.min(top, player.posY);
		}
		// The lowest posY reached must be above 120 (160 minus 40) within 40 ticks, and the player
		// must be back at 160 by then.
		assertTrue("jumps about 3 tiles", top < FLOOR * 16 - 40);
		assertEquals("lands again", FLOOR * 16, player.posY);
	}

	/** Played in the host: new game, first stage; opening scene, the stage's objective (stage 1), walk to the block, exit. */
	@Test
	public void playInTheHost() throws Exception {
		try {
			BootTest.toMainMenu();
			GameHost.sleep(300);
			GameHost.press(GameHost.FIRE);
			// Up to 80 presses through the new-game screens: screen 20 takes SOFT_LEFT, every
			// other screen takes FIRE.
			for (int i = 0; i < 80 && GameHost.readInt("screenState") != 8; i++) {
				int s = GameHost.readInt("screenState");
				GameHost.press(s == 20 ? GameHost.SOFT_LEFT : GameHost.FIRE);
			}
			assertTrue("in play (8)", GameHost.waitScreen(8, 5000));
			// One-element array because the lambda can only capture an effectively final local. It
			// latches once the stage overlay shows type 1; type 5 is advanced with FIRE, and the
			// wait ends when the objective has been seen and the overlay has closed.
			boolean[] shown = {false};
			assertTrue("objective shown after the scene, then play", GameHost.waitUntil(() -> {
				boolean on = GameHost.readBoolean("stageActive");
				int type = GameHost.readInt("stageType");
				shown[0] |= on && type == 1;
				if (on && type == 5) GameHost.press(GameHost.FIRE);
				return shown[0] && !on;
			}, 40000));
			Object p = GameHost.read("player");
			// 224 is row 14 times 16, the floor of level 0 in the real map data.
			assertTrue("on the floor of level 0 (row 14)", GameHost.waitUntil(() -> field(p, "posY") == 224 && field(p, "posX") == 40, 3000));
			// Invincibility keeps enemies on the way from stopping the walk.
			GameHost.write("Actor.invincible", true);
			GameHost.keyDown(GameHost.RIGHT);
			assertTrue("walks right to the block at column 30", GameHost.waitUntil(() -> field(p, "posX") == 472, 30000));
			GameHost.sleep(300);
			GameHost.keyUp(GameHost.RIGHT);
			assertEquals(472, field(p, "posX"));
			assertTrue("camera follows", GameHost.readInt("cameraX") > 200);
			assertNotNull(GameHost.read("currentRoom"));
			GameHost.press('1'); // key 1 twice: the third slot, magic 0, the summon
			GameHost.press('1');
			GameHost.keyDown(GameHost.DOWN);
			GameHost.press(GameHost.FIRE);
			GameHost.keyUp(GameHost.DOWN);
			assertTrue("summoned", GameHost.waitUntil(() -> GameHost.read("Actor.summons") != null, 3000));
			assertEquals("magic 0 summons two", 2, ((Object[]) GameHost.read("Actor.summons")).length);
			Field x = p.getClass().getDeclaredField("posX");
			x.setAccessible(true);
			// Places the player directly by reflection on the host's Actor instead of walking it
			// there; the screen then has to leave 8 within 3 seconds.
			x.set(p, 728);
			assertTrue("the exit (column 45) clears the level", GameHost.waitUntil(() -> GameHost.readInt("screenState") != 8, 3000));
		} finally {
			GameHost.stop();
		}
	}

	/** Issue 21: the first new game buys Attack and Defence at 500 each; one melee hit then kills a walker (2 health), and a touch costs 8 instead of 10. */
	@Test
	public void boughtAttackAndDefenceCountInPlay() {
		try {
			BootTest.toMainMenu();
			SaveTest.newGameToFirstStage(); // on an empty store
			assertTrue(GameHost.waitUntil(() -> !GameHost.readBoolean("stageActive"), 10000));
			// 1000 points pays for both purchases at 500 each, so the balance must end at exactly
			// zero.
			GameHost.write("bonusScore", 1000);
			GameHost.press(GameHost.SOFT_RIGHT);
			assertTrue("upgrade menu (31)", GameHost.waitScreen(31, 3000));
			buy(0);
			GameHost.press(GameHost.DOWN);
			buy(1);
			assertEquals(0, GameHost.readInt("bonusScore"));
			GameHost.press(GameHost.SOFT_RIGHT);
			assertTrue("play (8)", GameHost.waitScreen(8, 3000));
			GameHost.write("Actor.invincible", true);
			Object walker = SaveTest.actorOfType(10);
			SaveTest.moveTo(walker);
			GameHost.sleep(300);
			GameHost.press(GameHost.FIRE);
			// Invincible while reaching the walker, so only the attack is measured; it is then
			// turned off so the second walker's touch can be counted.
			assertTrue("one hit kills", GameHost.waitUntil(() -> (Boolean) SaveTest.get(walker, "dead"), 2000));
			GameHost.write("Actor.invincible", false);
			int health = GameHost.readInt("health");
			for (Object a : (Object[]) GameHost.read("actorList"))
				if (a != null && a != walker && field(a, "type") == 10) SaveTest.moveTo(a);
			assertTrue("touched", GameHost.waitUntil(() -> GameHost.readInt("health") < health, 3000));
			// The touch is expected to cost exactly 8 health.
			assertEquals(health - 8, GameHost.readInt("health"));
		} finally {
			GameHost.stop();
		}
	}

	/** Holds fire on the selected row until the purchase shows; the row rose a level. */
	static void buy(int row) {
		// FIRE is held rather than pressed, until showingResult turns true; a messageType equal to
		// the row shows the purchase went through. A final FIRE press closes the result.
		GameHost.keyDown(GameHost.FIRE);
		assertTrue(GameHost.waitUntil(() -> GameHost.readBoolean("showingResult"), 15000));
		GameHost.keyUp(GameHost.FIRE);
		assertEquals("the row was bought, not out of points", row, GameHost.readInt("messageType"));
		GameHost.sleep(200);
		GameHost.press(GameHost.FIRE);
	}

	/**
	 * Reads an int field by name and turns the checked reflection failure into an unchecked one,
	 * so it can be called inside the waitUntil lambdas.
	 */
	static int field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void ceilingStopsAJumpAndIsReported() throws Exception {
		// A second solid row at row 6 puts the ceiling's underside at y 112 (7 times 16), the
		// least value the head's top, bounds[1], may reach.
		byte[] cells = new byte[W * H];
		for (int c = 0; c < W; c++) {
			cells[c + FLOOR * W] = 24;
			cells[c + 6 * W] = 24;
		}
		set("cells", cells);
		player.setPosition(40, FLOOR * 16);
		// Two ticks with the player placed on the floor before the jump is pressed.
		run(2);
		keys(0, UP);
		run(1);
		keys(0, 0);
		boolean hit = false;
		for (int i = 0; i < 20; i++) {
			run(1);
			hit |= player.isBlocked(true);
			assertTrue("head below the ceiling", player.bounds[1] >= 7 * 16);
		}
		assertTrue(hit);
	}

	@Test
	public void roomIsEnteredWhenThePlayerIsInside() {
		// The room record's last four values become its bounds (0, 0, 320, 224) and its seventh
		// value the background mode 3. The second room spans x 320 to 480, so moving the player to
		// x 400 must switch currentRoom.
		Actor room = listed(22, 2, 0, 0, 0, 0, 3, 0, 0, 0, 320, 224);
		Actor far = listed(22, 3, 0, 0, 0, 0, 4, 0, 320, 0, 480, 224);
		run(1);
		assertSame(room, GameCanvas.currentRoom);
		assertEquals(3, GameCanvas.backgroundMode);
		assertArrayEquals(new int[] {0, 0, 320, 224}, room.bounds);
		player.setPosition(400, FLOOR * 16);
		run(1);
		assertSame(far, GameCanvas.currentRoom);
	}

	@Test
	public void attackKillsAWalkerThatIsThenRemoved() throws Exception {
		// The walker's last value, 2, is treated as its health. Each round presses FIRE for one
		// tick, then waits 16 ticks, for at most 40 rounds; the kill must add 50 to bonusScore.
		Actor walker = listed(10, 5, 60, FLOOR * 16, 1, 0, 0, 2);
		run(2);
		for (int i = 0; i < 40 && !walker.isDead(); i++) {
			keys(0, FIRE);
			run(1);
			keys(0, 0);
			run(16);
		}
		assertTrue(walker.isDead());
		assertEquals(50, GameCanvas.bonusScore);
		// Thirty more ticks let the dead walker be taken out of the list, leaving a null in its
		// slot.
		run(30);
		assertNull("removed from the list", GameCanvas.actorList[0]);
	}

	@Test
	public void oneHitKillAndTouchDamage() throws Exception {
		Actor chaser = listed(14, 6, 120, FLOOR * 16, 0, 0, 0, 9);
		run(60);
		assertTrue("walks at the player", chaser.posX < 120);
		assertTrue("contact hurts", GameCanvas.health < 60);
		Actor.oneHitKill = true;
		keys(0, FIRE);
		// Faces the player toward the chaser, so the one attack reaches it wherever the chaser
		// stopped.
		player.facingLeft = chaser.posX < player.posX;
		run(1);
		assertTrue(chaser.isDead());
	}

	@Test
	public void invincibleTakesNoDamage() {
		Actor.invincible = true;
		player.hurt(100, false);
		assertEquals(60, GameCanvas.health);
		assertFalse(player.isDead());
	}

	@Test
	public void pickupsCountAndStayCollected() {
		GameCanvas.health = 30;
		// Health starts at 30; the pickup with 50 must stop at the 60 maximum rather than reach
		// 80. The 25-point pickup goes to bonusScore, and both ids are kept in removedActorIds.
		listed(35, 7, 40, FLOOR * 16, 0, 25);
		listed(48, 8, 40, FLOOR * 16, 0, 50);
		run(40);
		assertEquals(25, GameCanvas.bonusScore);
		assertEquals("capped", 60, GameCanvas.health);
		assertEquals("ids kept so they are not respawned", 2, GameCanvas.removedActorCount);
		assertEquals(7, GameCanvas.removedActorIds[0]);
		int pieces = GameCanvas.healthPieces;
		GameCanvas.stageActive = false;
		listed(82, 9, 40, FLOOR * 16, 0, 0, 1);
		run(1);
		assertEquals("heart piece: screen 32", 32, GameCanvas.screenState);
		assertEquals(pieces + 1, GameCanvas.healthPieces);
	}

	@Test
	public void boltFliesAndHurtsAndMagicCosts() {
		Actor walker = listed(10, 5, 150, FLOOR * 16, 1, 0, 0, 5);
		run(30);
		// spawn's result is put into motion by hand with velocityX 2048 and activate; it must then
		// become Actor.spareActor.
		Actor bolt = player.spawn(39, 17, 16, 14, -20, 302, false);
		bolt.velocityX = 2048;
		bolt.activate();
		assertSame(bolt, Actor.spareActor);
		run(20);
		assertTrue(walker.health < 5);
		// Magic is paid from stamina: 20 leaves 40 of 60, and a cost of 50 is refused once only 40
		// remain.
		assertTrue(Actor.spendMagic(20));
		assertEquals(40, GameCanvas.stamina);
		assertFalse(Actor.spendMagic(50));
	}

	@Test
	public void dropsAndCountedItems() throws Exception {
		Actor.oneHitKill = true;
		Actor.keyCount = 0;
		// With oneHitKill set, one point of damage kills this walker, whose extra record values 30
		// and 2 yield a dropped type-30 actor in actorList[1]; picking it up must set keyCount to
		// 2.
		listed(10, 5, 150, FLOOR * 16, 0, 0, 0, 2, 30, 2).takeDamage(1);
		run(60);
		Actor key = GameCanvas.actorList[1];
		assertEquals("the walker dropped a key", 30, key.type);
		player.setPosition(key.posX, FLOOR * 16);
		run(1);
		assertEquals(2, Actor.keyCount);
		assertEquals("its icon over the player", 45, Actor.iconId);
		assertEquals("a drop is not recorded", 0, GameCanvas.removedActorCount);
		listed(37, 6, key.posX, FLOOR * 16);
		run(1);
		assertTrue(Actor.hasMap);
		// While the map overlay (stageType 2) is open, five ticks with RIGHT held must leave posX
		// unchanged.
		assertEquals("the map overlay", 2, GameCanvas.stageType);
		int x = player.posX;
		keys(RIGHT, 0);
		run(5);
		assertEquals("the world waits", x, player.posX);
	}

	@Test
	public void bossIntroBarAndExitLockedUntilItDies() {
		Actor.invincible = true;
		Actor exit = GameCanvas.exitActor = listed(28, 3, 40, FLOOR * 16);
		Actor boss = listed(90, 4, 200, FLOOR * 16);
		run(1);
		assertSame(boss, Actor.boss);
		assertEquals(20, Actor.bossMaxHealth);
		// The boss's arrival sets bossMaxHealth 20 and the intro overlay 13; endStage closes it
		// and screen 8 is set by hand so play goes on.
		assertEquals("intro", 13, GameCanvas.stageType);
		GameCanvas.endStage();
		GameCanvas.screenState = 8;
		run(5);
		// The exit lies under the player, yet the screen stays 8 while the boss is alive.
		assertEquals("exit locked", 8, GameCanvas.screenState);
		boss.takeDamage(20);
		// After 20 damage and 25 ticks, Actor.boss must be cleared and alertTimer running; one
		// more tick at the exit must then move to screen 15.
		run(25);
		assertNull(Actor.boss);
		assertTrue("arrow to the exit", GameCanvas.alertTimer > 0);
		run(1);
		assertEquals("exit open", 15, GameCanvas.screenState);
	}

	@Test
	public void riderSharesItsMountsHealthInTypeThreeLevels() {
		// Level index 4 is used for the rider case; the mount is bossObject and the rider is boss,
		// and pair updates them in that order.
		GameCanvas.currentLevelIndex = 4;
		Actor mount = GameCanvas.bossObject = record(69, 10, 200, FLOOR * 16);
		Actor rider = GameCanvas.boss = record(69, 11, 200, FLOOR * 16);
		pair(2);
		assertSame(mount, rider.mount);
		assertEquals(mount.posY - 48, rider.posY);
		assertSame(mount, Actor.boss);
		// A 4 by 4 hit of 5 at the rider's top-left corner must come off the mount's health, which
		// is left at 15, so both share one health value.
		Actor.hitEnemies(rider.bounds[0], rider.bounds[1], 4, 4, 5);
		assertEquals(15, mount.health);
		pair(20);
		mount.takeDamage(15);
		pair(25);
		assertTrue((mount.flags & 0x80) != 0 && (rider.flags & 0x80) != 0);
	}

	static void pair(int ticks) {
		for (int i = 0; i < ticks; i++) {
			GameCanvas.bossObject.update();
			GameCanvas.boss.update();
		}
	}

	@Test
	public void autoScrollWaitsForEnemiesAndPushesThePlayer() {
		GameCanvas.currentLevelIndex = 6;
		Actor walker = listed(10, 5, 200, FLOOR * 16, 0, 0, 0, 1);
		// An enemy inside the view keeps cameraX at 0; once the enemy dies, the camera must pass
		// 60 and the player's left edge must stay at or right of cameraX.
		scroll(40);
		assertEquals("an enemy in view holds the scroll", 0, GameCanvas.cameraX);
		walker.takeDamage(1);
		scroll(100);
		assertTrue(GameCanvas.cameraX > 60);
		assertTrue("pushed along", player.bounds[0] >= GameCanvas.cameraX);
	}

	@Test
	public void autoScrollCrushesAPlayerHeldByAWall() {
		GameCanvas.currentLevelIndex = 6;
		// 1000 exceeds the map's 480 pixels, so the camera is not stopped by the map's end before
		// the player meets the wall.
		GameCanvas.mapPixelWidth = 1000;
		scroll(30);
		player.setPosition(300, FLOOR * 16);
		// The player at x 300 sits just left of the wall at x 320 with the camera at 290, so the
		// advancing view pushes it against the wall until it dies.
		GameCanvas.cameraX = 290;
		scroll(40);
		assertTrue("the wall at column 20 holds it off the view", player.isDead());
	}

	void scroll(int ticks) {
		for (int i = 0; i < ticks; i++) {
			run(1);
			// scrollSpeed and scrollBlock are written again every tick, after run(1) and before
			// the hero's camera update.
			Actor.scrollSpeed = -270;
			Actor.scrollBlock = 0;
			Actor.heroes[0].updateCamera();
			Actor.heroes[0].update();
		}
	}

	@Test
	public void summonsCircleThePlayerAndHurt() throws Exception {
		int[] sin = new int[256];
		// Sine over a full turn in 256 steps, scaled by 256: index 64 gives 256 and index 128
		// gives 0.
		for (int i = 0; i < 256; i++) sin[i] = (int) Math.round(256 * Math.sin(Math.PI * i / 128));
		set("sinTable", sin);
		Actor walker = listed(10, 5, 70, FLOOR * 16, 1, 0, 0, 3);
		Actor.summonCount = 1;
		Actor s = player.spawn(39, 17, 35, 0, -22, 302, false);
		s.param = 600;
		s.activate();
		run(60);
		assertTrue(walker.health < 3);
		// The summon must stay within 28 pixels of the player on x while it circles.
		assertTrue(Math.abs(s.posX - player.posX) <= 28);
	}

	/** Issue 25: 30 taken pickups fill the level's removed-id list; the level still loads, without just those. */
	@Test
	public void levelLoadsWithAFullListOfTakenPickups() throws Exception {
		GameCanvas.player = null;
		// A list of exactly 30 slots, already full with ids 10 to 39, so id 10 counts as taken and
		// id 40 does not.
		GameCanvas.removedActorIds = new short[30];
		for (int i = 0; i < 30; i++) GameCanvas.removedActorIds[i] = (short) (10 + i);
		GameCanvas.removedActorCount = 30;
		// records: the player (id 1), a taken coin (id 10), a coin not taken (id 40)
		set("mapData", new byte[] {2, 0, 0, 1, 0, 2, 35, 0, 10, 0, 2, 35, 0, 40, 0});
		java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadLevelData", boolean.class);
		load.setAccessible(true);
		// loadLevelData is private and is invoked by reflection with false. player was cleared
		// first, so the loaded player record must set it again with id 1.
		load.invoke(null, false);
		assertEquals(1, GameCanvas.player.id);
		assertEquals(1, GameCanvas.actorListSize);
		assertEquals(40, GameCanvas.actorList[0].id);
	}

	@Test
	public void recordLayoutIsCopied() {
		short[] v = {28, 9, 100, 160, 1, 4, 2, 7};
		Actor a = new Actor(v, 123, 8);
		// Changing the source array after construction must not change the actor, which shows the
		// constructor copies the values.
		v[0] = 0;
		assertEquals(28, a.type);
		assertEquals(9, a.id);
		assertEquals(100, a.posX);
		assertTrue(a.facingLeft);
		assertEquals(2, a.getVariant());
		assertTrue(Actor.spriteIndexByType.length > 92);
		// Each of these types must map to a sprite index from 0 to 51.
		for (int t : new int[] {13, 14, 73, 83, 90, 92})
			assertTrue(Actor.spriteIndexByType[t] >= 0 && Actor.spriteIndexByType[t] < 52);
	}
}
