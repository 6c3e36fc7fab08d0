import javax.microedition.lcdui.Graphics;

/**
 * One game object: the player, rooms, enemies, pickups, the exit, bosses and effects.
 * Record layout, types, cells and banks: tools/records.md. Positions are world pixels
 * (x = centre, y = feet); velocities are 8.8 fixed point.
 */
public class Actor {
	// cells (tools/records.md)
	static final int CELL_SOLID = 24, CELL_PLATFORM = 25, CELL_SPIKES = 26;
	// actions
	static final int STAND = 0, WALK = 1, JUMP = 2, FALL = 3, HURT = 7, DEAD = 8, ATTACK = 15;
	static final int GRAVITY = 96, MAX_FALL = 1536, JUMP_SPEED = -1600, WALK_SPEED = 640;

	// ---- drawing, camera and play state read by GameCanvas ----
	public static Graphics graphics;
	public static int[] spriteIndexByType = new int[96];
	public static Actor boss;
	public static Actor carrier;
	public static Actor carried;
	public static Actor dialogActor;
	public static Actor spareActor;
	public static Actor mainActor;
	public static Actor focusActor;
	public static Actor lockedActor;
	public static int bossMaxHealth;
	public static int markerFrame;
	public static int markerLeft;
	public static int markerRight;
	public static int markerTop;
	public static int iconTime;
	public static int iconId;
	public static int hudMode;
	public static int originX;
	public static int originY;
	public static boolean cinematic;
	public static boolean fading;
	public static boolean panRequested;
	public static boolean cameraXLocked;
	public static boolean warping;
	public static boolean warpCentered;
	public static boolean scrolling;
	public static boolean timedEvent;
	public static int panStep;
	public static int panSpeedIndex;
	public static int stageIndex;
	public static int eventId = -1;
	public static int eventTicks;
	public static int eventDelay;
	public static int scrollSpeed;
	public static int scrollBlock;
	public static int scrollAccel;
	public static int scrollX;
	public static int[] particleX = new int[10];
	public static int[] particleY = new int[10];
	public static Actor[] heroes = new Actor[3];
	public static Actor[] bullets;
	public static Actor[] summons;
	public static Actor[] targets;
	public static Actor[] colliders;
	public static Actor[] triggers;
	public static int summonCount;
	public static int selectedSlot;
	public static int attackType;
	public static int attackPhase;
	public static int chargeTime;
	public static int[] summonCounts = { 2, 3, 3 };
	public static int[] magicCosts = { 10, 20, 15 };
	public static int[] magicSlots = { 2, 1, 0 };
	// ---- scripts ----
	public static int scriptStep;
	public static int tickCount;
	public static int tickPeriod = 1;
	public static int tutorialStage;
	public static boolean ticking;
	public static boolean hasTarget;
	public static Object currentEvent;
	public static Object spawnList;
	public static Object eventList;
	// ---- HUD, upgrades, cheats ----
	public static int selectedHero; // the hero in play, 0 or 1
	public static int[] attackLevels = new int[2];
	public static int[] defenceLevels = new int[2];
	public static int[] magicLevels = new int[2];
	public static int[] speedLevels = new int[2];
	public static boolean fourthEnabled;
	public static boolean secondHeroEnabled;
	public static boolean staminaUnlocked = true;
	public static boolean godMode;
	public static boolean invincible;
	public static boolean oneHitKill;
	public static boolean flagW;
	public static boolean flagX;
	public static boolean flagShown;
	public static int[] scores = new int[3];
	public static int[] scratch = new int[3];
	// ---- saving ----
	public static byte[] actorSaveData = new byte[54];
	public static byte[] positionSaveData = new byte[220];
	public static byte[] playerSaveData = new byte[28];
	public static int gold;
	public static int experience;
	public static int keyCount;
	public static int lifeCount;
	public static int potionCount;
	public static int mapIndex;
	public static int checkpoint;
	public static int savedCounter;
	public static boolean hasMap;
	public static boolean bossSaved;
	public static byte[] gateStates = new byte[3];
	public static byte[] itemCounts = new byte[54];
	public static byte[] levelFlags = new byte[220];
	public static byte[] eventFlags = new byte[28];
	public static boolean saveFlagW;
	public static boolean saveFlagX;
	public static boolean saveFlagY;
	public static boolean saveFlagZ;
	public static boolean saveFlagB;
	public static boolean saveFlagA;
	public static boolean saveFlagC;
	public static boolean saveFlagD;
	public static boolean saveFlagE;
	public static boolean saveFlagF;
	public static boolean saveFlagG;
	public static short[] partyIds = { -1, -1, -1 };
	public static Actor[] partyMembers = new Actor[3];
	public static Actor[] chain = new Actor[11];
	public static int chainLeaderId;
	public static int releasedTargetId;
	public static int heldTargetId;
	public static int holdState;

	static {
		for (int i = 0; i < 96; i++) {
			spriteIndexByType[i] = -1;
		}
		int[] map = { 0, 0, 10, 5, 14, 7, 35, 8, 48, 8, 82, 8, 30, 8, 31, 8, 32, 8, 34, 8, 36, 8, 37, 8, 28, 9, 69, 12, 90, 12, 92, 12, 13, 13, 73, 21, 83, 21, 39, 17, 24, 3 };
		for (int i = 0; i < map.length; i += 2) {
			spriteIndexByType[map[i]] = map[i + 1];
		}
		// level 9's restore (GameCanvas.restoreLevel) links chain[0..10] before any leader is found
		resetChain();
	}

	// ---- instance ----
	int type, id, slotIndex = -98, slot, sortKey, flags;
	int posX, posY, velocityX, velocityY, subX, subY, offsetY, targetX, targetY, screenDistance = 99;
	boolean facingLeft, hanging, inactive, carrying, updated, needsUpdate, flagged;
	int[] bounds = new int[4];
	int halfWidth = 8, height = 16;
	int state, anim, frame, stateGroup, status, timer, lookDir, variant, color;
	int index, param, step, counter, holdMode, linkedId = -1, pathLength;
	int[] path;
	int energy, health, hitPoints, lives, score, hp, maxHp, mp, maxMp, level, attack, defense;
	Actor mount, rider, owner, target, linkedActor, linked;
	Object team, weapon, shield, listOwner, scriptRef, pathRef, eventRef, frameRef, hitRef, moveRef, soundRef, extraRef;
	Sprite sprite;
	int bank = -1;
	short[] data;
	boolean onGround, hitCeiling, blockedX, dead, finished, removed, still, active, poseHeld, introduced;
	int hurtTime, attackTime, life;

	Actor() {
	}

	/** Copies a level record; start is its byte offset in the level blob (unused). No side effects. */
	Actor(short[] values, int start, int count) {
		data = new short[20];
		for (int i = 0; i < count && i < 20; i++) {
			data[i] = values[i];
		}
		type = data[0];
		id = data[1];
		posX = data[2];
		posY = data[3];
		facingLeft = data[4] == 1;
		param = data[5];
		variant = index = data[6];
		health = energy = data[7];
		if (type >= 0 && type < spriteIndexByType.length) {
			bank = spriteIndexByType[type];
		}
		// Script ops 109/110 make this actor's bank see-through.
		if (bank >= 0 && GameCanvas.sprites != null) {
			sprite = GameCanvas.sprites[bank];
		}
		setup();
	}

	/** Listed actors: the record is already copied by the constructor. */
	final void applyData(short[] values) {
		setup();
	}

	private final void setup() {
		sortKey = 50;
		switch (type) {
		case 0:
			halfWidth = 8;
			height = 32;
			sortKey = 100;
			// the player is the main actor (a prompt hit costs it a fifth of its score)
			mainActor = this;
			break;
		case 22:
			for (int i = 0; i < 4; i++) {
				bounds[i] = data[8 + i];
			}
			return;
		case 10:
		case 14:
			height = 24;
			if (health <= 0) {
				health = type == 10 ? 2 : 3;
			}
			break;
		case 69:
		case 90:
		case 92:
			halfWidth = 16;
			height = 48;
			sortKey = 60;
			if (health <= 0) {
				health = 20;
			}
			break;
		case 30:
		case 31:
		case 32:
		case 34:
		case 36:
		case 37:
		case 35:
		case 48:
		case 82:
			halfWidth = 6;
			height = 12;
			sortKey = 10;
			break;
		case 23:
			halfWidth = 16;
			height = 64;
			break;
		case 28:
			halfWidth = 12;
			height = 32;
			sortKey = 10;
			break;
		}
		energy = health;
		updateBounds();
	}

	// ---- geometry and collision ----
	final void updateBounds() {
		if (type == 22) {
			return;
		}
		bounds[0] = posX - halfWidth;
		bounds[1] = posY - height;
		bounds[2] = posX + halfWidth;
		bounds[3] = posY;
	}

	final void syncPosition() {
		subX = subY = 0;
		updateBounds();
	}

	final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		velocityX = velocityY = 0;
		syncPosition();
	}

	final void followTo(int x, int y, boolean left) {
		facingLeft = left;
		setPosition(left ? x + 16 : x - 16, y);
	}

	final boolean isBlocked(boolean up) {
		return up ? hitCeiling : onGround;
	}

	static final boolean isSolid(int cell) {
		return cell == CELL_SOLID || cell == CELL_SPIKES;
	}

	static final int cell(int px, int py) {
		return GameCanvas.cellAt(px >> 4, py >> 4);
	}

	/** True when a solid cell (or a platform top, if standing) lies right under the feet. */
	final boolean groundAt(int x) {
		int c = cell(x, posY);
		return isSolid(c) || c == CELL_PLATFORM && (posY & 15) == 0;
	}

	final boolean standing() {
		return groundAt(posX - halfWidth) || groundAt(posX + halfWidth - 1);
	}

	/** Moves by the velocities, one pixel at a time, stopped by solid cells. */
	final void move() {
		blockedX = hitCeiling = false;
		subX += velocityX;
		int dx = subX >> 8;
		subX &= 255;
		int sx = dx < 0 ? -1 : 1;
		for (; dx != 0; dx -= sx) {
			int edge = sx > 0 ? posX + halfWidth : posX - halfWidth - 1;
			boolean hit = false;
			for (int y = posY - height; y < posY; y += 8) {
				hit |= isSolid(cell(edge, y));
			}
			if (hit || isSolid(cell(edge, posY - 1))) {
				blockedX = true;
				subX = 0;
				break;
			}
			posX += sx;
		}
		subY += velocityY;
		int dy = subY >> 8;
		subY &= 255;
		int sy = dy < 0 ? -1 : 1;
		onGround = false;
		for (; dy != 0; dy -= sy) {
			if (sy > 0 && standing()) {
				onGround = true;
				break;
			}
			if (sy < 0 && (isSolid(cell(posX - halfWidth, posY - height - 1)) || isSolid(cell(posX + halfWidth - 1, posY - height - 1)))) {
				hitCeiling = true;
				break;
			}
			posY += sy;
		}
		if (onGround || hitCeiling) {
			velocityY = 0;
			subY = 0;
		}
		onGround = velocityY >= 0 && standing();
		updateBounds();
	}

	final void fall() {
		if (!onGround && velocityY < MAX_FALL) {
			velocityY += GRAVITY;
		}
	}

	final boolean touches(Actor a) {
		return a != null && !a.dead && !a.removed && bounds[0] < a.bounds[2] && a.bounds[0] < bounds[2] && bounds[1] < a.bounds[3] && a.bounds[1] < bounds[3];
	}

	// ---- lifecycle ----
	final boolean isPainted() {
		updateBounds();
		int cx = GameCanvas.cameraX, cy = GameCanvas.cameraY;
		int ox = Math.max(cx - bounds[2], bounds[0] - cx - 320);
		int oy = Math.max(cy - bounds[3], bounds[1] - cy - 213);
		int out = Math.max(ox, oy);
		screenDistance = out <= 0 ? 0 : 1 + out / 64;
		if (type == 22 || type == 23 || bank < 0 && !still) {
			return false;
		}
		return out < 16 && (flags & 0x80) == 0 && !removed;
	}

	final void draw() {
		Sprite s = sprite != null ? sprite : bank >= 0 && bank < GameCanvas.sprites.length ? GameCanvas.sprites[bank] : null;
		if (s == null || removed || graphics == null) {
			return;
		}
		int x = posX - GameCanvas.cameraX, y = posY - GameCanvas.cameraY;
		if (hurtTime > 0 && (hurtTime & 2) != 0) {
			return;
		}
		if (still) {
			s.drawFrame(graphics, frame, x, y, 0, 0, 0);
		} else {
			s.drawAnimFrame(graphics, anim, frame & 1, x, y, facingLeft ? 1 : 0, 0, 0);
		}
	}

	/** A mount's front piece (animation 6 of its bank), drawn over its rider. */
	final void drawOverlay() {
		Sprite s = bank >= 0 ? GameCanvas.sprites[bank] : null;
		if (s != null && !removed && (hurtTime & 2) == 0) {
			s.drawAnimFrame(graphics, 6, frame & 1, posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, facingLeft ? 1 : 0, 0, 0);
		}
	}

	/** Boss intro (stage 13): cinema bars with streaks, the boss (and rider) on top, its title; ends after 50 frames or a key. */
	final void drawIntro() {
		Graphics g = GameCanvas.graphics;
		int t = GameCanvas.transitionTick;
		g.setColor(0);
		g.fillRect(0, 0, 320, 36);
		g.fillRect(0, 177, 320, 36);
		g.setColor(0xFFE080);
		for (int i = 0; i < 10; i++) {
			g.fillRect(((particleX[i] - t * (6 + i % 3)) % 360 + 360) % 360 - 20, particleY[i] + 8, 14, 1);
		}
		draw();
		if (rider != null) {
			rider.draw();
		}
		GameCanvas.font.paletteIndex = 0;
		GameCanvas.font.drawString(g, GameCanvas.localizeText(0, 100), 160, 188, 17);
		if (GameCanvas.stageActive && GameCanvas.stageType == 13 && (++GameCanvas.transitionTick > 50 || t > 10 && GameCanvas.anyKeyDown())) {
			GameCanvas.endStage();
		}
	}

	/** The player aims (status 1, Down held): corner marks on the enemy a bolt would meet. */
	final void drawTarget() {
		Actor a = null;
		for (int i = -2; i < GameCanvas.actorListSize; i++) {
			Actor e = actorAt(i);
			int dx = e == null ? 0 : facingLeft ? posX - e.posX : e.posX - posX;
			if (e != null && e.isEnemy() && e.isAlive() && dx > 0 && dx < 240 && Math.abs(e.posY - posY) < 48 && (a == null || dx < Math.abs(a.posX - posX))) {
				a = e;
			}
		}
		if (a == null) {
			return;
		}
		Graphics g = GameCanvas.graphics;
		g.setColor((GameCanvas.frameCount & 2) != 0 ? 0xFF4040 : 0xFFFFFF);
		int l = a.bounds[0] - GameCanvas.cameraX - 3, t = a.bounds[1] - GameCanvas.cameraY - 3;
		int r = a.bounds[2] - GameCanvas.cameraX + 2, b = a.bounds[3] - GameCanvas.cameraY + 2;
		for (int i = 0; i < 4; i++) {
			int x = (i & 1) == 0 ? l : r, y = i < 2 ? t : b, sx = (i & 1) == 0 ? 5 : -5, sy = i < 2 ? 5 : -5;
			g.drawLine(x, y, x + sx, y);
			g.drawLine(x, y, x, y + sy);
		}
	}

	/** Listed actor i; i = -2 and -1 are the boss pair of a type-3 level (mount, rider), which are not listed. */
	static final Actor actorAt(int i) {
		if (i >= 0) {
			return GameCanvas.actorList[i];
		}
		if (GameCanvas.levelTypes[GameCanvas.currentLevelIndex] != 3) {
			return null;
		}
		return i == -2 ? GameCanvas.bossObject : GameCanvas.boss;
	}

	final boolean inView() {
		updateBounds();
		int cx = GameCanvas.cameraX, cy = GameCanvas.cameraY;
		return bounds[2] > cx && bounds[0] < cx + 320 && bounds[3] > cy && bounds[1] < cy + 213;
	}

	final boolean isDead() {
		return dead;
	}

	final boolean isFinished() {
		return finished;
	}

	final boolean isAlive() {
		return !dead && !removed;
	}

	final void destroy(boolean keepId) {
		if (keepId) {
			flags |= 512;
		}
		GameCanvas.removeActor(this);
		removed = true;
	}

	final void release() {
		removed = true;
		linked = null;
		if (boss == this) {
			boss = null;
		}
	}

	final void setTarget(Actor a) {
		target = a;
	}

	final int getVariant() {
		return variant;
	}

	final void setColor(int c) {
		color = c;
	}

	final boolean isLinked() {
		return linked != null;
	}

	final void setLinkState(int v) {
		if (linked != null) {
			linked.state = v;
		}
	}

	final void updateState() {
		state = holdMode;
	}

	final void setAction(int a) {
		if (state != a) {
			frame = 0;
		}
		state = a;
		if (type == 0) {
			anim = a == WALK ? 1 : a == JUMP || a == FALL ? 2 : a == ATTACK || a == 23 || a == 31 ? 3 : a == HURT ? 4 : a == DEAD ? 5 : 0;
		}
	}

	final void setAnim(int a) {
		anim = a;
		frame = 0;
	}

	final void holdPose() {
		poseHeld = true;
	}

	final void releasePose() {
		poseHeld = false;
	}

	/** Makes a new actor at this one's position plus (dx, dy), lists it (cinematic type -2 is not listed). */
	final Actor spawn(int type, int bank, int anim, int dx, int dy, int order, boolean keep) {
		Actor a = new Actor();
		a.type = type;
		a.bank = bank;
		a.anim = anim;
		a.facingLeft = facingLeft;
		a.posX = posX + dx;
		a.posY = posY + dy;
		a.sortKey = order;
		a.owner = this;
		a.life = 20;
		a.needsUpdate = false;
		a.updateBounds();
		if (type != -2) {
			GameCanvas.releaseActor(a);
		}
		spareActor = a;
		return a;
	}

	final void activate() {
		active = true;
		life = anim == 35 ? param : 40;
	}

	/** Shows a prompt frame of the HUD bank at world (x, y), linked to this actor. */
	final void drawFrame(int f, int x, int y) {
		linked = spawn(-3, 33, 0, 0, 0, 400, false);
		linked.still = true;
		linked.frame = f;
		linked.setPosition(x, y);
		linked.flags |= 0x1000 | 0x10;
	}

	/** Auto-scroll leader (level type 2): blocks the scroll while the player is down, an enemy is in the view (short of its right edge) or the view is at the end. */
	final void updateCamera() {
		Actor p = GameCanvas.player;
		int cx = GameCanvas.cameraX;
		boolean block = p == null || p.dead || cx >= scrollEnd();
		for (int i = -2; i < GameCanvas.actorListSize && !block; i++) {
			Actor a = actorAt(i);
			block = a != null && a.isEnemy() && a.isAlive() && a.posX > cx && a.posX < cx + 288 && a.inView();
		}
		if (block) {
			scrollBlock = 1;
		}
	}

	static final int scrollEnd() {
		Actor r = GameCanvas.currentRoom;
		return Math.max(0, (r != null ? r.bounds[2] : GameCanvas.mapPixelWidth) - 320);
	}

	/** Moves the view by scrollSpeed and keeps the player inside it; a player pushed into a wall off the view is crushed. */
	private final void updateScroll() {
		Actor p = GameCanvas.player;
		if (scrollBlock == 0) {
			subX -= scrollSpeed;
			GameCanvas.cameraX = Math.min(scrollEnd(), GameCanvas.cameraX + (subX >> 8));
			subX &= 255;
		}
		if (p == null || p.dead) {
			return;
		}
		int left = GameCanvas.cameraX + p.halfWidth, right = GameCanvas.cameraX + 320 - p.halfWidth;
		if (p.posX < left || p.posX > right) {
			int vx = p.velocityX, vy = p.velocityY;
			p.velocityX = ((p.posX < left ? left : right) - p.posX) << 8;
			p.velocityY = 0;
			p.subX = 0;
			p.move();
			p.velocityX = vx;
			p.velocityY = vy;
			if (p.bounds[2] <= GameCanvas.cameraX) {
				GameCanvas.health = 0;
				p.die();
			}
		}
	}

	// ---- one tick ----
	final void update() {
		updated = true;
		int st = GameCanvas.stageType;
		if (removed || GameCanvas.stageActive && (st == 1 || st == 2 || st == 13)) {
			// the objective, the map and the boss intro hold the world
			return;
		}
		counter++;
		if ((counter & 3) == 0 && !still) {
			frame++;
		}
		if (hurtTime > 0) {
			hurtTime--;
		}
		switch (type) {
		case 0:
			updatePlayer();
			break;
		case 22:
			Actor p = GameCanvas.player;
			if (p != null && p.posX >= bounds[0] && p.posX < bounds[2] && p.posY > bounds[1] && p.posY <= bounds[3]) {
				GameCanvas.enterRoom(this);
			}
			break;
		case 10:
		case 14:
		case 69:
		case 90:
		case 92:
			updateEnemy();
			break;
		case 30:
		case 31:
		case 32:
		case 34:
		case 36:
		case 37:
		case 35:
		case 48:
		case 82:
		case 23:
		case 28:
			updateItem();
			break;
		case 39:
			updateEffect();
			break;
		case -4:
			updateScroll();
			break;
		}
		energy = health;
	}

	private final void updatePlayer() {
		if (!active) {
			// first tick: a save holding no position (x 0; levels 6 and 9 also lift it by 20) leaves the player at its record's start
			active = true;
			if (posX == 0 && data != null) {
				setPosition(data[2], data[3]);
			}
			cameraXLocked = GameCanvas.levelTypes[GameCanvas.currentLevelIndex] == 2;
			if (cameraXLocked) {
				// auto-scroll: the view is moved by the scroll leader, heroes[0]
				heroes[0] = new Actor();
				heroes[0].type = -4;
			}
		}
		if (iconTime > 0) {
			iconTime--;
		}
		if (!introduced && !GameCanvas.stageActive && GameCanvas.curtainPos <= 0 && !timedEvent && GameCanvas.dialogText == null && !GameCanvas.hasUnlistedPending()) {
			// after the opening scene
			introduced = true;
			if (GameCanvas.currentLevelIndex <= 10) {
				GameCanvas.beginStage(1);
				return;
			}
		}
		if (poseHeld) {
			return;
		}
		if (dead) {
			velocityX = 0;
			fall();
			move();
			if (--timer == 0) {
				// the death has played out: the retry screen restarts the stage from the last save point
				GameCanvas.setScreen(12);
			}
			return;
		}
		if (staminaUnlocked && (counter & 7) == 0 && GameCanvas.stamina < GameCanvas.maxStamina) {
			GameCanvas.stamina++;
		}
		boolean left = GameCanvas.isHeld(4112), right = GameCanvas.isHeld(8256);
		if (attackTime > 0) {
			attackTime--;
		}
		status = GameCanvas.isHeld(33024) && onGround ? 1 : 0;
		if (GameCanvas.isPressed(2)) {
			// key 1: the next magic slot, its icon shown over the player
			selectedSlot = (selectedSlot + 1) % magicSlots.length;
			iconId = 56 + magicSlots[selectedSlot];
			iconTime = 20;
		}
		if (state == 24 || state == 32 || state == 23 || state == 31) {
			// casting: stands still while GameCanvas draws the burst
			velocityX = 0;
			if (--timer <= 0) {
				setAction(STAND);
			}
		} else {
			velocityX = left ? -WALK_SPEED : right ? WALK_SPEED : 0;
			if (left || right) {
				facingLeft = left;
			}
			if (onGround && GameCanvas.isPressed(16388)) {
				velocityY = JUMP_SPEED;
				onGround = false;
			}
			if (GameCanvas.isPressed(65568) && attackTime == 0) {
				if (GameCanvas.isHeld(33024) && (godMode || GameCanvas.stamina >= magicCosts[magicSlots[selectedSlot]])) {
					// GameCanvas draws the burst, then spends and summons (magic 0, state 24, mode 3) or fires bolts (state 32, mode 4)
					setAction(magicSlots[selectedSlot] == 0 ? 24 : 32);
					GameCanvas.stripeLength = 0;
					timer = 20;
				} else {
					attackTime = 12;
					// Attack (upgrade row 0) adds its level to the melee damage
					hitEnemies(facingLeft ? posX - 32 : posX, posY - 28, 32, 24, 1 + GameCanvas.getStatValue(0, selectedHero));
				}
			}
		}
		fall();
		move();
		if (hurtTime == 0 && (cell(posX, posY) == CELL_SPIKES || cell(posX, posY - 1) == CELL_SPIKES)) {
			hurt(10, facingLeft);
		}
		if (posY > GameCanvas.mapPixelHeight + 64 && GameCanvas.levelTypes[GameCanvas.currentLevelIndex] != 3) {
			GameCanvas.health = 0;
			die();
		}
		if (state < 23 || state > 32) {
			setAction(attackTime > 4 ? ATTACK : hurtTime > 20 ? HURT : !onGround ? velocityY < 0 ? JUMP : FALL : velocityX != 0 ? WALK : STAND);
		}
	}

	/** Damages the listed enemies overlapping the box; returns true if one was hit. */
	static final boolean hitEnemies(int x, int y, int w, int h, int damage) {
		boolean hit = false;
		for (int i = -2; i < GameCanvas.actorListSize; i++) {
			Actor a = actorAt(i);
			if (a != null && a.isEnemy() && !a.dead && a.bounds[0] < x + w && x < a.bounds[2] && a.bounds[1] < y + h && y < a.bounds[3]) {
				a.takeDamage(damage);
				hit = true;
			}
		}
		return hit;
	}

	final boolean isEnemy() {
		return type == 10 || type == 14 || type == 69 || type == 90 || type == 92;
	}

	final void takeDamage(int damage) {
		if (mount != null) {
			// a rider shares its mount's health
			mount.takeDamage(damage);
			return;
		}
		if (dead || hurtTime > 0) {
			return;
		}
		health -= oneHitKill ? health : damage;
		hurtTime = 16;
		if (health <= 0) {
			health = 0;
			dead = true;
			timer = 20;
			setAction(DEAD);
			anim = 5;
			GameCanvas.bonusScore += this == boss ? 300 : 50;
			experience++;
		}
	}

	/** The player loses health (unless invincible) and is knocked back. */
	final void hurt(int damage, boolean toLeft) {
		if (dead || hurtTime > 0 || invincible) {
			return;
		}
		// Defence (upgrade row 1) takes a fifth off per level, never below 1
		GameCanvas.health -= Math.max(1, damage * (5 - GameCanvas.getStatValue(1, selectedHero)) / 5);
		hurtTime = 40;
		velocityY = -768;
		velocityX = toLeft ? -512 : 512;
		subX = 0;
		move();
		if (GameCanvas.health <= 0) {
			GameCanvas.health = 0;
			die();
		}
	}

	final void die() {
		dead = true;
		timer = 40;
		setAction(DEAD);
	}

	private final void updateEnemy() {
		Actor p = GameCanvas.player;
		if (dead) {
			if (--timer <= 0) {
				if (boss == this) {
					// the boss is beaten: the exit opens, an arrow points at it
					boss = null;
					if (GameCanvas.exitActor != null) {
						GameCanvas.alertTimer = 3000;
					}
					if (data != null && data[10] > 0) {
						// record value 10: the scene the beaten boss starts (level 10's closing scene)
						eventId = data[10];
						timedEvent = true;
					}
				}
				if (data != null && data[8] > 0) {
					// record value 8: the pickup type it drops, value 9: the pickup's amount
					short[] v = new short[20];
					v[0] = data[8];
					v[2] = (short) posX;
					v[3] = (short) posY;
					v[5] = data[9];
					GameCanvas.releaseActor(new Actor(v, 0, 6));
				}
				if (type != 69) {
					destroy(false);
				} else {
					flags |= 0x80;
					removed = true;
				}
			}
			return;
		}
		if (this == GameCanvas.boss && type == 69 && mount == null && GameCanvas.bossObject != null) {
			// level type 3: the second type-69 record rides the first
			mount = GameCanvas.bossObject;
			mount.rider = this;
		}
		if (mount != null) {
			facingLeft = mount.facingLeft;
			posX = mount.posX;
			posY = mount.posY - mount.height;
			health = mount.health;
			hurtTime = mount.hurtTime;
			anim = mount.anim;
			updateBounds();
			if (mount.dead) {
				dead = true;
				timer = mount.timer;
			} else if (p != null && !p.dead && touches(p)) {
				p.hurt(20, p.posX < posX);
			}
			return;
		}
		boolean isBoss = type == 69 || type == 90 || type == 92;
		int cx = posX - GameCanvas.cameraX;
		if (isBoss && boss == null && !GameCanvas.stageActive && cx > 48 && cx < 272 && inView()) {
			// first sight of the boss: its bar and intro (stage 13)
			boss = this;
			bossMaxHealth = health;
			if (GameCanvas.exitActor != null) {
				GameCanvas.beginStage(13);
			}
		}
		int dx = p == null ? 999 : p.posX - posX;
		int speed = type == 10 ? 256 : isBoss ? 320 : 384;
		if (type == 10) {
			int range = param > 0 ? param : 48;
			if (velocityX == 0) {
				velocityX = facingLeft ? -speed : speed;
			}
			int ahead = facingLeft ? posX - halfWidth - 1 : posX + halfWidth;
			int c = cell(ahead, posY);
			if (blockedX || onGround && !isSolid(c) && c != CELL_PLATFORM || (facingLeft ? posX < data[2] - range : posX > data[2] + range)) {
				facingLeft = !facingLeft;
				velocityX = facingLeft ? -speed : speed;
			}
		} else if (Math.abs(dx) < 160 && Math.abs(p.posY - posY) < 64) {
			facingLeft = dx < 0;
			velocityX = Math.abs(dx) < 4 ? 0 : facingLeft ? -speed : speed;
		} else {
			velocityX = 0;
		}
		if (hurtTime > 8) {
			velocityX = 0;
		}
		anim = velocityX != 0 ? 1 : 0;
		fall();
		move();
		if (p != null && !p.dead && touches(p)) {
			p.hurt(isBoss ? 20 : 10, dx < 0);
		}
	}

	private final void updateItem() {
		Actor p = GameCanvas.player;
		updateBounds();
		if (p == null || p.dead || !touches(p)) {
			return;
		}
		switch (type) {
		case 35:
			GameCanvas.bonusScore += amount(50);
			break;
		case 48:
			GameCanvas.health = Math.min(GameCanvas.maxHealth, GameCanvas.health + amount(20));
			break;
		case 82:
			if (variant == 1 || variant == 2) {
				if (GameCanvas.stageActive) {
					return;
				}
				GameCanvas.beginStage(variant == 1 ? 10 : 11);
				GameCanvas.endStage();
			} else {
				GameCanvas.stamina = Math.min(GameCanvas.maxStamina, GameCanvas.stamina + amount(20));
			}
			break;
		case 23:
			if (checkpoint != id) {
				// the restart point goes into the save (read back by restoreSaveState)
				checkpoint = id;
				GameCanvas.writeShort(GameCanvas.saveBuffer, 18, (short) posX);
				GameCanvas.writeShort(GameCanvas.saveBuffer, 20, (short) posY);
				GameCanvas.writeShort(GameCanvas.saveBuffer, 22, (short) 0);
				GameCanvas.writeShort(GameCanvas.saveBuffer, 28, (short) id);
			}
			return;
		case 28:
			// locked while a boss lives
			if (GameCanvas.screenState == 8 && boss == null) {
				GameCanvas.setScreen(15);
			}
			return;
		case 37:
			if (GameCanvas.stageActive) {
				return;
			}
			hasMap = true;
			// the map overlay (stage 2, GameCanvas.drawMap) until OK
			GameCanvas.beginStage(2);
			break;
		case 30:
			keyCount += amount(1);
			break;
		case 31:
			potionCount += amount(1);
			break;
		case 32:
			lifeCount += amount(1);
			break;
		case 34:
			gold += amount(10);
			break;
		case 36:
			experience += amount(5);
			break;
		}
		if (type < 38 && type != 35) {
			// counted items: their HUD icon over the player
			iconId = type + 15;
			iconTime = 20;
		}
		// drops (id 0) are not recorded as removed
		destroy(id != 0);
	}

	final int amount(int otherwise) {
		return param > 0 ? param : otherwise;
	}

	private final void updateEffect() {
		Actor p = GameCanvas.player;
		if (active && anim == 35 && p != null) {
			// summons circle the player (index of summonCount) and hurt the enemies they touch; Magic (row 2) adds its level
			int a = counter * 9 + index * 360 / Math.max(1, summonCount);
			posX = p.posX + (GameCanvas.cos(a) * 28 >> 8);
			posY = p.posY - 14 + (GameCanvas.sin(a) * 14 >> 8);
			updateBounds();
			hitEnemies(bounds[0], bounds[1], halfWidth * 2, height, 1 + GameCanvas.getStatValue(2, selectedHero));
		} else if (active && anim >= 16 && anim <= 21) {
			// bolts fly straight and end on the first enemy or wall they meet
			int vy = velocityY;
			move();
			velocityY = vy;
			if (hitEnemies(bounds[0], bounds[1], halfWidth * 2, height, 2 + GameCanvas.getStatValue(2, selectedHero)) || blockedX) {
				life = 0;
			}
		}
		if (--life <= 0) {
			finished = true;
			destroy(false);
		}
	}

	// ---- statics ----
	static final boolean spendMagic(int cost) {
		if (godMode) {
			return true;
		}
		if (GameCanvas.stamina < cost) {
			return false;
		}
		GameCanvas.stamina -= cost;
		return true;
	}

	/** Auto-scroll: true (the scroll speeds up) while the player is ahead of the view's middle. */
	static final boolean allReady() {
		Actor p = GameCanvas.player;
		return p != null && !p.dead && p.posX > GameCanvas.cameraX + 160;
	}

	static final boolean isAlly(Object a, Object b) {
		return a != null && a == b;
	}

	static final boolean isTeamMate(Object a, Object b) {
		return a == b;
	}

	static final void fireEvent() {
		timedEvent = false;
		eventTicks = 0;
		if (GameCanvas.findScript(eventId) >= 0) {
			GameCanvas.startScript(GameCanvas.findScript(eventId));
		}
	}

	static final void showText(int row, int col, boolean wait) {
		GameCanvas.dialogText = GameCanvas.localizeText(row, col);
	}

	static final void setMode(int period, int unused) {
		ticking = true;
		tickPeriod = period < 1 ? 1 : period;
		tickCount = 0;
	}

	static final void resetTicks() {
		ticking = false;
		tickCount = 0;
		tickPeriod = 1;
	}

	static final void refresh(Actor a) {
		if (a != null) {
			a.updateBounds();
		}
	}

	/** Stage 1 at a level's start: its number, name and goal on a band; ends after 45 frames or a key. */
	static final void drawObjective() {
		Graphics g = GameCanvas.graphics;
		int t = ++GameCanvas.transitionTick, level = GameCanvas.currentLevelIndex;
		boolean bossLevel = GameCanvas.levelTypes[level] == 3 && GameCanvas.bossObject != null;
		for (int i = 0; i < GameCanvas.actorListSize; i++) {
			Actor a = GameCanvas.actorList[i];
			bossLevel |= a != null && (a.type == 90 || a.type == 92);
		}
		g.setColor(0);
		g.fillRect(0, 68, 320, 62);
		g.setColor(0xE0C060);
		g.drawLine(0, 68, 319, 68);
		g.drawLine(0, 129, 319, 129);
		Sprite f = GameCanvas.font;
		f.paletteIndex = 0;
		f.drawString(g, GameCanvas.localizeText(0, 43) + " " + (level + 1), 160, 74, 17);
		f.drawString(g, GameCanvas.localizeText(0, 44 + level), 160, 91, 17);
		f.drawString(g, GameCanvas.localizeText(0, bossLevel ? 103 : 102), 160, 108, 17);
		if (t > 45 || t > 8 && GameCanvas.anyKeyDown()) {
			GameCanvas.endStage();
		}
	}

	/** Eight dots on an ellipse around (cx, cy); the one at the phase angle is lit. */
	static final void drawLoadingWheel(int cx, int cy, int cx2, int cy2, int rx, int ry, int phase, boolean lit) {
		Graphics g = GameCanvas.graphics;
		int[] c = { 100, 71, 0, -71, -100, -71, 0, 71 };
		int on = (phase / 45 % 8 + 8) % 8;
		for (int i = 0; i < 8; i++) {
			g.setColor(lit && i == on ? 0xFFFFFF : 0x606060);
			g.fillRect(cx + c[i] * rx / 100 - 2, cy + c[(i + 6) % 8] * ry / 100 - 2, 4, 4);
		}
	}

	static final void resetChain() {
		chain = new Actor[11];
		for (int i = 0; i < 11; i++) {
			chain[i] = new Actor();
		}
	}

	/** Each level's start (GameCanvas.startGame): the counted items, cheats and magic slot. */
	static final void initAll() {
		gold = experience = keyCount = lifeCount = potionCount = mapIndex = checkpoint = 0;
		hasMap = godMode = invincible = oneHitKill = false;
		for (int i = 0; i < 2; i++) {
			attackLevels[i] = defenceLevels[i] = magicLevels[i] = speedLevels[i] = 0;
		}
		selectedSlot = 0;
		// no scroll driver saved (levels 6 and 9 read its id at 859; 0 would hold the camera on a missing actor)
		GameCanvas.writeShort(GameCanvas.saveBuffer, 859, (short) -1);
	}

	static final void resetAll() {
		resetState();
		resetStatics();
	}

	/** New level: per-level counters. */
	static final void resetState() {
		checkpoint = 0;
		chargeTime = 0;
		iconTime = 0;
		hudMode = 0;
		cinematic = fading = false;
	}

	/** Level reset: every actor reference and transient state. */
	static final void resetStatics() {
		boss = carrier = carried = dialogActor = spareActor = mainActor = focusActor = lockedActor = null;
		bullets = summons = targets = colliders = triggers = null;
		heroes = new Actor[3];
		summonCount = 0;
		panRequested = cameraXLocked = warping = warpCentered = scrolling = timedEvent = false;
		eventId = -1;
		eventTicks = scrollSpeed = scrollBlock = scrollAccel = scrollX = 0;
		resetTicks();
		scriptStep = 0;
		currentEvent = spawnList = eventList = null;
	}
}
