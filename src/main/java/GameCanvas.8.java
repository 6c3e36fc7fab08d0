import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

	private static Sprite menuSprite;
	private static Sprite hudSprite;
    public static Sprite[] sprites;
    private static Image logoImage;
    public static Random random;
    public static int[] pixelBuffer;
    public static Image backImage;
    long lastPaintTime;
    public static int bannerSlide = 80;
    public static boolean bannerShown = false;

	public static final int[] greenColors = {-16711936, -16733696, -16261377, -16759862};

    public static int[] gradeCurveData = {126, 90, 160, 56, 194, 90, 160, 124, 126, 90, 127, 90, 160, 57, 193, 90, 160, 123, 127,
            90, 128, 90, 160, 58, 192, 90, 160, 122, 128, 90};
    public static boolean inCombo = false;
    public static int gameSpeed = 5;
    public static int baseAmount = 60;
    public static int frameRate = 60;
    public static int cameraOffsetY = 0;
    public static int actionTimer = 60;
    public static int actionLimit = 60;
    public static int cameraLockX = 0;
    public static int bonusScore = 0;
    public static long startTime = 0L;
    public static long currentKeys;
    public static boolean running = true;
    public static boolean paused2;
    static int frameCounter2;
    public static int centerY;
    public static int cursorY3;
    public static int enemyHp;
    public static int enemyMp;
    public static int cameraX;
    public static int cameraY2;
    public static int dragX;
    public static int cursorX;
    public static int cursorY;
    public static int alertTimer;
    public static int ammoCount;
    public static int[] bounds;
    public static boolean cameraLocked;
    public static boolean clampedRight;
    public static int scrollState;
    public static int focusActorId;
    public static int scrollTimer;
    public static int scrollTarget;
    public static Actor player;
    public static Actor opponent;
    static int tileCacheIndex;
    private static Sprite cursorImage;
    public static int markerX;
    public static int markerZ;
    public static int[] comboTable;
    public static int stageState;
    static final int[] difficultyTable;
    public static int currentStage;
    public static int stagePart;
    public static boolean isSpecialUnlocked;
    public static int selectionIndex;
    public static int selectionOffset;
    public static boolean flagW;
    public static boolean flagX;
    public static boolean flagShown;
    public static boolean flagZ;
    public static String dialogText;
    public static int textScroll;
    public static int textLine;
    public static int textPage;
    public static Actor[] enemies;
    private static Image buttonImage;
    static byte[] animationIds;
    public static Actor bossActor;
    public static Actor boss;
    public static int spawnIndex;
    public static int spawnCount;
    public static int spawnTimer;
    public static Actor[] actorList;
    public static int actorCount;
    static short[] actorData;
    private static String[] labels;
    public static short[][] levelMap;
    private static boolean done;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static byte[] bottomTiles;
    private static byte[] bottomAttrs;
    private static byte[] cells;
    private static byte[] bufferD;
    private static byte[] bufferE;
    private static byte[] bufferF;
    private static byte[] bufferG;
    private static byte[] bufferH;
    private static byte[] bufferI;
    public static int bufferDWidth;
    public static int bottomWidth;
    public static int bufferDHeight;
    public static int bottomHeight;
    private static final String[] labelKeys;
    static int[] sinTable;
    public static int[][] animFrames;
    private static String[][] stringTable;
    public static final int[] keyCodes;
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int bytesRead;
    private static short fadeStep;
    private static int[] offsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] frameData;
    public static boolean flagB3;
    public static boolean flagC2;
    public static boolean autoFlag;
    public static boolean choiceActive;
    public static int[] activeScripts;
    public static boolean flagF2;
    static final int[] extraTable;
    static int eventId;
    static boolean eventActive;
    static int eventTimer;
    static int eventStep;
    static final int[] bonusTable;
    static final int eventLimit;
    static byte[] saveBuffer;

    public static final void loadConfig()
	{
	    // Save layout uses little-endian shorts: counters at 30..47, combo table at 48..63,
	    // settings at 64..75, a four-byte score at 76.
	    Actor.savedCounter = readShort(saveBuffer, 30);
	    for (int idx = 0; idx < 2; idx++) {
    Actor.healthValues[idx] = readShort(saveBuffer, 32 + 2 * idx);
    Actor.healthLimits[idx] = readShort(saveBuffer, 36 + 2 * idx);
    Actor.powerValues[idx] = readShort(saveBuffer, 40 + 2 * idx);
    Actor.powerLimits[idx] = readShort(saveBuffer, 44 + 2 * idx);
	    }

	    frameRate = readShort(saveBuffer, 64);
	    baseAmount = readShort(saveBuffer, 66);
	    cameraOffsetY = readShort(saveBuffer, 68);
	    actionLimit = readShort(saveBuffer, 70);
	    actionTimer = readShort(saveBuffer, 72);
	    cameraLockX = readShort(saveBuffer, 74);
	    bonusScore = readInt2(saveBuffer, 76);

	    for (int idx = 0; idx < 8; idx++) {
		comboTable[idx] = readShort(saveBuffer, 48 + idx * 2);
	    }

	    // one byte per saved flag, starting at offset 781
	    int idx = 0;
	    // Only a stored 1 counts as true; any other byte reads as false.
	    Actor.saveFlagW = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagX = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagY = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagZ = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagB = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagA = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagC = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagD = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagE = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagF = readByte(saveBuffer, 781 + idx++) == 1;
	    Actor.saveFlagG = readByte(saveBuffer, 781 + idx++) == 1;
	}

    private static void loadLevel(boolean force)
    {
        // Ids are restored before loadLevelData so the actors it creates can be matched to them
        // afterwards.
        if (currentStage == 6 && force) {
            for (int idx = 0; idx < 3; idx++) {
		Actor.partyIds[idx] = readShort(saveBuffer, 792 + idx * 2);
            }

            for (int idx = 0; idx < 54; idx++) {
		Actor.itemCounts[idx] = readByte(saveBuffer, 805 + idx);
	    }
        }

        if (currentStage == 9 && force) {
	    Actor.chainLeaderId = readShort(saveBuffer, 865);
	    Actor.releasedTargetId = readShort(saveBuffer, 867);
	    Actor.heldTargetId = readShort(saveBuffer, 869);
	    Actor.holdState = readShort(saveBuffer, 871);

	    if (Actor.chainLeaderId != 0) {
		dragX = readShort(saveBuffer, 873);
		cursorX = readShort(saveBuffer, 875);

		cameraX = dragX;
		cameraY2 = cursorX;

		// The bounds form a 320 by 213 view anchored at the restored camera.
		bounds[0] = cameraX;
		bounds[2] = cameraX + 320;
		bounds[1] = cameraY2;
		bounds[3] = cameraY2 + 213;
		scrollTarget = readShort(saveBuffer, 877);
	    }

            for (int idx = 0; idx < 220; idx++) {
		Actor.levelFlags[idx] = readByte(saveBuffer, 907 + idx);
	    }

            for (int idx = 0; idx < Actor.eventFlags.length; idx++) {
		Actor.eventFlags[idx] = readByte(saveBuffer, 879 + idx);
	    }
        }

        for (int idx = 0; idx < 3; idx++) {
	    Actor.slotStates[idx] = readByte(saveBuffer, 802 + idx);
	}

        // When done is set, the forced reload is not passed on to loadLevelData.
        if (done)
	    loadLevelData(false);
        else
	    loadLevelData(force);

        if (currentStage == 6 && force) {
            focusActorId = readShort(saveBuffer, 859);

            for (int idx = 0; idx < actorCount; idx++) {
                Actor actor = actorList[idx];

                for (int jdx = 0; jdx < 3; jdx++) {
                    if (Actor.partyIds[jdx] != -1 && Actor.partyIds[jdx] == actor.id) {
			Actor.partyMembers[jdx] = actor;
			unpackActor(Actor.partyMembers[jdx], jdx);
                    }
                }

                if (focusActorId != -1) {
                    if (focusActorId == actor.id) {
			// Sets bit 0x10 and clears bit 0x20. -33 is every bit but 0x20.
			actor.flags |= 0x10;
			actor.flags &= -33;
                    }

                    if (actor.parentId == focusActorId) {
			short baseX = readShort(saveBuffer, 861);
			int limitX = baseX + readShort(saveBuffer, 863);

			// The camera top is placed two pixels above the saved base.
			cursorX = cameraY2 = bounds[1] = baseX - 2;
			actor.offsetY = actor.y - limitX;
			actor.y = limitX;
			bounds[3] = cameraY2 + 213;

			actor.flags |= 0x10;
			actor.flags &= -33;
			scrollState = 4;
                    }
                }
            }

            for (int idx = 0; idx < 3; idx++) {
		// Party slots whose saved id is -1 are emptied, even if an earlier link filled them.
		if (Actor.partyIds[idx] == -1) {
		    Actor.partyMembers[idx] = null;
		}
	    }
        }

        if (currentStage == 9 && force) {
            focusActorId = readShort(saveBuffer, 859);

            for (int idx = 0; idx < actorCount; idx++) {
                Actor actor = actorList[idx];

                if (Actor.chainLeaderId == actor.id) {
                    Actor.resetChain();
                    Actor.chain[0] = actor;
                    unpackActorPosition(Actor.chain[0], 0);
                }

                if (focusActorId != -1 && focusActorId == actor.id) {
                    actor.flags |= 0x10;
                    actor.flags &= -33;
                }
            }

            unpackPlayerState(Actor.chain[0]);

            if (Actor.chain != null) {
                Actor.chain[0].holdMode = Actor.holdState;
                Actor.chain[0].updateState();

            // The chain holds 11 links, and positions for links 1..10 are restored before linking.
            for (int jdx = 1; jdx < 11; jdx++)
                            {
                                unpackActorPosition(Actor.chain[jdx], jdx);
                            }

            // each link follows the next one in the chain
            for (int jdx = 0; jdx < 10; jdx++)
                            {
                                Actor.chain[jdx].followTo(Actor.chain[jdx + 1].x, Actor.chain[jdx + 1].y, Actor.chain[jdx + 1].facing);
                            }

                // With holdState 1 the held target is reattached. Otherwise the released target is
                // removed.
                if (Actor.holdState == 1) {
		    Actor.chain[0].target = findActorById(Actor.heldTargetId);
                } else {
		    removeActor2(findActorById(Actor.releasedTargetId));
                }

		if (Actor.chain[0].target != null) {
                    Actor.chain[0].target.flags |= 0x10;
                    Actor.chain[0].target.flags &= -33;
                }
            }
        }
    }

    private static void startGame() {
        isSpecialUnlocked = true;
        ClearActors();
        Actor.initAll();
        Actor.resetAll();
        ClearSlotFlags();
        clearActors();
        LoadMpac();
        loadLevel(true);
        RestoreSaveState();
	// baseAmount starts out equal to frameRate.
	baseAmount = frameRate;
        ResetScriptStates();
        ResetCamera();
        selectionOffset = 0;
        selectionIndex = 0;
        setScreen(8);
    }

    private static byte[] readBlock(int index) {
        byte[] bytes = readResource(index);
        seekTo(index + 1);
        // mapWidth and mapHeight come from the entry after the one returned. They are overwritten
        // on every call, so callers copy them right after the matching readBlock.
        mapWidth = ReadShort();
        mapHeight = ReadShort();
        return bytes;
    }

    private static byte[] readRaw(int index) {
        byte[] bytes;
        return bytes = readResource(index);
    }

    private static boolean isLocked(int index) {
        if (index != 10 && index != 15) {
            return false;
        }
        return true;
    }

    private static void loadEntry(int index, boolean alt) {
        // Indexes 10 and 15 keep whatever bottom and D buffers were loaded before.
        if (!isLocked(index)) {
            openResource(labelKeys[index]);
            bottomTiles = readBlock(!alt ? 6 : 11);
            bottomAttrs = readRaw(!alt ? 8 : 13);
	    bottomWidth = mapWidth;
	    bottomHeight = mapHeight;

            bufferD = readBlock(!alt ? 9 : 14);
            bufferE = readRaw(!alt ? 11 : 16);
	    bufferDWidth = mapWidth;
	    bufferDHeight = mapHeight;

            closeStream();
        }

        openResource(labels[index]);

        if (alt) {
            cells = readBlock(2);
        }

        bufferF = readBlock(alt ? 5 : 0);
        bufferG = readRaw(alt ? 7 : 2);
        bufferH = readBlock(alt ? 8 : 3);
        bufferI = readRaw(alt ? 10 : 5);
	// These use the dimensions from the last readBlock call, the one that filled bufferH.
	mapPixelWidth = mapWidth * 16;
	mapPixelHeight = mapHeight * 16;

        closeStream();

        if (alt) {
            // In alt mode a cell value of -1 is stored as 0.
            for (int idx = 0; idx < cells.length; idx++)
            {
                if (cells[idx] == -1) {
		    cells[idx] = 0;
                }
            }
        }
        // Marks any cached tile data as stale after new buffers are loaded.
        tileCacheIndex = -1;
    }

    private static void releaseBuffers() {
        bottomTiles = bottomAttrs = bufferF = bufferG = bufferH = bufferI = cells = bufferD = bufferE = ((bottomTiles = (byte[])null));
    }

	public static final int cellAt(int col, int row) {
        // A column out of range or a row at or past the bottom gives 0 when the stage's entry is
        // 2, else 24. A row above the top gives 0 when the entry is 3, else 24.
        if (col >= 0 && col < mapWidth && row < mapHeight) {
            if (difficultyTable[currentStage] == 3) {
                if (row < 0) {
                    return 0;
                }
            }
            else if (row < 0) {
                return 24;
            }

            return cells[col + row * mapWidth];
        }

        if (difficultyTable[currentStage] == 2) {
            return 0;
        }

        return 24;
    }

    public static final void setCell(int col, int row, int value) {
        // Writes outside the map are ignored without error.
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
	    return;
	}

        cells[col + row * mapWidth] = (byte) value;
    }

    private static void loadSinTable() {
        // Reads 256 little-endian ints from entry 0.
        openResource("/22");
        seekTo(0);
        sinTable = new int[256];

        for (int idx = 0; idx < 256; idx++) {
	    sinTable[idx] = ReadInt32();
	}

        closeStream();
    }

    private static void loadAnimFrames() {
	    try {
		openResource("/23");
		byte[] bytes = readResource(0);
		closeStream();
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		DataInputStream dataStream = new DataInputStream(byteStream);
		// DataInputStream reads big-endian ints, while ReadInt32 on the raw stream reads
		// little-endian. The two formats must not be mixed.
		animFrames = new int[dataStream.readInt()][];

		for (int idx = 0; idx < animFrames.length; idx++) {
		    int count = dataStream.readInt();
		    animFrames[idx] = new int[count];

		    for (int jdx = 0; jdx < count; jdx++) {
			animFrames[idx][jdx] = dataStream.readInt();
		    }
		}

	      return;
	    }
	    catch (Throwable throwable) {
		throw rethrow(throwable);
	    }
    }

    public static final int distanceApprox(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;

        int small;
        int big;

        if (x < y)
        {
            small = x;
            big = y;
        }
        else
        {
            small = y;
            big = x;
        }

        // Weights are scaled by 1024 and the +512 rounds the result. For (3, 4): 4*1007 + 3*441 =
        // 5351; since 4 < 48 it drops 160 to 5191; (5191 + 512) >> 10 = 5.
        int dist = big * 1007 + small * 441;

        if (big < small << 4) {
            dist -= big * 40;
        }

        return dist + 512 >> 10;
    }

    public static final int cosOf(int angle) {
        // Negative angles are first wrapped into 0..359.
        while (angle < 0) {
            angle += 360;
        }

        // the table holds 256 steps for a full turn
        return sinTable[angle % 360 * 256 / 360];
    }

    public static final int cos(int angle) {
        return cosOf(90 - angle);
    }

    public static final int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;

            if ((nextInt = random.nextInt()) < 0) {
                nextInt *= -1;
            }

            // When max > min the result is in [min, max). When they are equal, max is returned.
            return min + nextInt % (max - min);
        }
        else {
            return max;
        }
    }

    public static final int approxMax(int a, int b) {
        if (a == 0 && b == 0) {
            return 0;
        }

        if (a < 0) {
            a = -a;
        }

        if (b < 0) {
            b = -b;
        }

        int smaller = a > b ? b : a;
        // Adds a + b and takes off about 5/8 of the smaller value. For (3, 4): 7 - 1 - 0 + 0 = 6.
        return a + b - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

	private static Sprite loadBank(int index) {
        Sprite sprite = new Sprite();
        sprite.load(readResource(index), 0);
        return sprite;
    }

    public static final Sprite getBank(int index)
    {
        return sprites[index];
    }

    private static void loadTexts(int index) {
            openResource("/20");
            byte[] bytes = readResource(index);
            closeStream();
            parseTexts(index, bytes);
            // Entry 29 of row 0 is only a value for "#SK" in the key texts. It is cleared after
            // the substitution, so the order of these steps matters.
            String marker = stringTable[0][29];

			for (int idx = 0; idx < keyCodes.length; idx++) {
                int key = keyCodes[idx];
                stringTable[0][key] = replaceAll(stringTable[0][key], "#SK", marker);
            }

            stringTable[0][29] = null;
    }

    private static void unloadTexts(int index) {
        clearTexts(index);
    }

	static final void parseTexts(int index, byte[] bytes) {
        if (bytes == null)
	{
	    return;
	}

	    try {
		InputStream byteStream = new ByteArrayInputStream(bytes);
		DataInputStream dataStream = new DataInputStream(byteStream);
		        // Skips a 6-byte header, then reads a count and that many UTF strings, upper-cased
		        // and trimmed.
		        dataStream.skip(6L);
        short count = dataStream.readShort();
        stringTable[index] = new String[count];

        // A read failure leaves the row holding the strings read so far, followed by nulls. Null
        // input leaves the row untouched.
        for (int idx = 0; idx < count; idx++) {
            stringTable[index][idx] = dataStream.readUTF().toUpperCase().trim();
        }

        dataStream.close();
        byteStream.close();
	    }
	    catch (Exception exception)
	    {

	    }

    }

    static final void clearTexts(int index)
    {
        stringTable[index] = null;
    }

    static final String localizeText(int row, int col) {
        // In row 0, columns 28, 31..33, 42 and 71 have every doubled "^" collapsed to one.
        String text = row == 0 && (col == 28 || col == 42 || col == 71 || col >= 31 && col < 34) ? replaceAll(stringTable[row][col], "^^", "^") : stringTable[row][col];

        // Longer phrases are replaced before their shorter prefixes. If the order were reversed,
        // the longer forms would never match.
        text = replaceAll(text, "B\u1ea4M PH\u00cdM B\u1ea4T K\u1ef2", "PORT VH GAMER01");
        text = replaceAll(text, "PH\u00cdM \u0110I\u1ec0U KHI\u1ec2N B\u00caN PH\u1ea2I", "PH\u00cdM M\u1ec0M PH\u1ea2I");
        text = replaceAll(text, "GI\u1eee PH\u00cdM 5 \u0110\u1ec2 N\u00c2NG C\u1ea4P", "GI\u1eee 5 \u0110\u1ec2 N\u00c2NG C\u1ea4P");
        text = replaceAll(text, "GI\u1eee PH\u00cdM 5", "GI\u1eee 5");
        text = replaceAll(text, "GI\u1eee PH\u00cdM^5", "GI\u1eee^5");
        text = replaceAll(text, "GI\u1eee PH\u00cdM", "GI\u1eee");
        text = replaceAll(text, "N\u0102NG L\u1ef0C C\u1ea4P", "N\u0102NG L\u1ef0C LV");
        text = replaceAll(text, "N\u0102NG L\u1ef0C^C\u1ea4P", "N\u0102NG L\u1ef0C^LV");
        text = replaceAll(text, "N\u0102NG L\u1ef0C  C\u1ea4P", "N\u0102NG L\u1ef0C LV");
        text = replaceAll(text, "CHI\u00caU LI\u00caN HO\u00c0N C\u1ea4P", "COMBO LV");
        text = replaceAll(text, "CHI\u00caU LI\u00caN HO\u00c0N^C\u1ea4P", "COMBO^LV");
        text = replaceAll(text, "CHI\u00caU LI\u00caN HO\u00c0N", "COMBO");
        text = replaceAll(text, "TUY\u1ec6T CHI\u00caU C\u1ea4P", "TUY\u1ec6T K\u1ef8 C\u1ea4P");
        text = replaceAll(text, "TUY\u1ec6T CHI\u00caU^C\u1ea4P", "TUY\u1ec6T K\u1ef8^C\u1ea4P");
        text = replaceAll(text, "TUY\u1ec6T CHI\u00caU  C\u1ea4P", "TUY\u1ec6T K\u1ef8 C\u1ea4P");
        text = replaceAll(text, "TUY\u1ec6T CHI\u00caU", "TUY\u1ec6T K\u1ef8");
        return text;
    }

    static final int WriteByte(byte[] bytes, int pos, int value)
    {
        bytes[pos++] = (byte)value;
        return pos;
    }

    static final int writeShort(byte[] bytes, int pos, short value)
    {
        // Writes little-endian and returns the next free position, so calls can be chained through
        // pos.
        bytes[pos++] = (byte)(value & 0xff);
        bytes[pos++] = (byte)(value >>> 8 & 0xff);
        return pos;
    }

    static final int writeInt(byte[] bytes, int pos, int value)
    {
        bytes[pos++] = (byte)(value & 0xff);
        bytes[pos++] = (byte)(value >>> 8 & 0xff);
        bytes[pos++] = (byte)(value >>> 16 & 0xff);
        bytes[pos++] = (byte)(value >>> 24 & 0xff);
        return pos;
    }

    static final byte readByte(byte[] bytes, int pos)
    {
        return bytes[pos];
    }

    static final short readShort(byte[] bytes, int pos)
    {
	    // Little-endian with masks so the low byte cannot sign-extend. The cast makes FF FF read
	    // as -1, which the -1 checks on party and focus ids depend on.
	    return (short)((bytes[pos++] & 0xff) | ((bytes[pos] & 0xff) << 8));
    }

    static final int readInt2(byte[] bytes, int pos)
    {
	    // Little-endian four-byte read, the inverse of writeInt.
	    return (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff) << 8) | ((bytes[pos++] & 0xff) << 16) | ((bytes[pos] & 0xff) << 24);
    }

    // header: total entry count, chunk count, then the first entry index of each chunk
    static final void openResource(String resourceName) {
        // Reopening the current resource returns early and keeps the stream's position.
        if (resourcePath != null && resourceName.compareTo(resourcePath) == 0)
            {
                return;
            }

            if (resourceStream != null) {
        closeStream();
            }

            resourcePath = resourceName;
            resourceStream = openCompressedResource(resourcePath);
            fadeStep = (short) ReadShort();
            chunkCount = (short) ReadShort();
            chunkStarts = new short[chunkCount];
            for (int idx = 0; idx < chunkCount; idx++) {
                chunkStarts[idx] = (short) ReadShort();
            }
            chunkIndex = 0;
            LoadIndexes();
    }

    private static void LoadIndexes()
    {
        // Holds one more offset than the chunk has entries, so the last entry's end is available
        // at 754. The last chunk is sized from the total entry count read into fadeStep.
        offsets = new int[(chunkIndex != chunkCount - 1 ?
		       (chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex]) :
		       fadeStep - chunkStarts[chunkIndex]) + 1];

        for (int idx = 0; idx < offsets.length; idx++) {
	    offsets[idx] = ReadInt32();
	}
    }

    static final void closeStream()
    {
        try {
        if (resourceStream != null)
            {
                resourceStream.close();
                resourceStream = null;
            }

            bytesRead = 0;
        }
        catch (Throwable t)  {
	    throw rethrow(t);
        }
    }

    // positions the stream at the given entry and returns its size
    static final int seekTo(int target) {
        int chunk;
        // Picks the last chunk whose first entry index is not above the target. The loop body is
        // empty on purpose.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > target; chunk--)
            {
            }

            if (chunkIndex != chunk)
            {
                chunkIndex = chunk;
                closeStream();
                // The chunk 0 file starts with the header, so its count fields and chunk starts
                // are read past before LoadIndexes reads that chunk's offsets. Every other chunk
                // is a separate file named path.N.
                if (chunkIndex == 0)
                {
                    resourceStream = openCompressedResource(resourcePath);
                    ReadShort();
                    ReadShort();
                    for (int idx = 0; idx < chunkCount; idx++)
                    {
                        ReadShort();
                    }
                } else
                {
                    resourceStream = openCompressedResource(
						    (new StringBuffer()).append(resourcePath).append(".").append(chunkIndex).toString()
						    );
                }
                LoadIndexes();
            } else
            if (resourceStream == null)
            {
                if (chunkIndex == 0)
                {
                    resourceStream = openCompressedResource(resourcePath);
                } else
                {
                    resourceStream = openCompressedResource(
						    (new StringBuffer()).append(resourcePath).append(".").append(chunkIndex).toString()
						    );
                }
            }
            int offset = target - chunkStarts[chunkIndex];
            // One byte sits before each entry's data and is skipped at 756, so an entry's length
            // is the gap to the next offset minus that byte.
            int start = offsets[offset];
            int length = offsets[offset + 1] - offsets[offset] - 1;
            skipTo(start);
            ReadByte();
            return length;
    }

    static final byte[] readResource(int index) {
        int size;
        if ((size = seekTo(index)) < 0)
        {
            return null;
        } else {
            byte[] bytes;
            ReadPacket(bytes = new byte[size], 0, bytes.length);
            return bytes;
        }
    }

    static final void skipTo(int target) {
	if (bytesRead == target) {
	    return;
	}

        // The stream only moves forward, so seeking backwards reopens the file and skips from byte
        // 0 to the absolute target.
        if (bytesRead > target)
        {
            closeStream();

            if (chunkIndex == 0) {
                resourceStream = openCompressedResource(resourcePath);
            } else {
                resourceStream = openCompressedResource(
                (new StringBuffer()).append(resourcePath).append(".").append(chunkIndex).toString()
                );
            }
        } else {
            target -= bytesRead;
        }

        skipBytes(target);
    }

    static final void skipBytes(int count) {
        if (count == 0)
        {
            return;
        }

        // A single 256-byte scratch buffer takes the skipped bytes in pieces.
        if (frameData == null) {
	    frameData = new byte[256];
        }

        while (count > 256) {
            ReadPacket(frameData, 0, 256);
            count -= 256;
        }

        if (count > 0) {
	    ReadPacket(frameData, 0, count);
        }
    }

    /**
     * At end of stream this returns -1 and leaves bytesRead unchanged, so skipTo's position stays
     * right.
     */
    static final int ReadByte() {
        try {
            int read;
        if ((read = resourceStream.read()) >= 0) {
	    bytesRead++;
	}

        return read;
        }
        catch (Throwable throwable)
        {
	    throw rethrow(throwable);
        }
    }

    static final int ReadShort()
    {
        // Java evaluates operands left to right, so the low byte is read first. The result is
        // unsigned, 0..65535, unlike readShort on arrays.
        return ReadByte() & 0xff | (ReadByte() & 0xff) << 8;
    }

    static final int ReadInt32() {
        return ReadByte() & 0xff | ((ReadByte() & 0xff) << 8 | ((ReadByte() & 0xff) << 16 | (ReadByte() & 0xff) << 24));
    }
}
