import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
    static Sprite font;
    private static Sprite sprite;
    public static Sprite[] sprites;
    private static Image cachedImage;
    public static Graphics graphics;
    public static int[] pixelBuffer;
    public static int bannerX = -120;
    public static int cameraTilt = -45;
    public static int gameSpeed = 5;
    public static int baseAmount = 60;
    public static int frameRate = 60;
    public static int cameraOffsetY = 0;
    public static int actionLimit = 60;
    public static int bonusScore = 0;
    public static int animTick2;
    public static long currentKeys;
    public static long elapsedTime;
    public static boolean running = true;
    public static boolean paused2;
    static int activeLayer = -1;
    static int lastLevel;
    static int frameCounter2;
    public static int centerY;
    public static int cursorY3;
    public static int enemyHp;
    public static int enemyMp;
    public static int cameraX;
    public static int cameraY2;
    static final int[] colorTable;
    public static int comboCount;
    public static int comboPower;
    public static int coinCount;
    public static int lives;
    public static boolean freezeCamera;
    public static int[] bounds;
    public static boolean isTransitioning;
    public static boolean clampedLeft;
    public static boolean clampedTop;
    public static final int[] followCurves;
    public static Actor player;
    public static int animTick;
    public static int cursorY2;
    public static int curtainTarget;
    public static int curtainPos;
    public static boolean flagShown;
    public static String dialogText;
    public static String dialogTitle;
    public static int bonusMax;
    public static int headerY;
    public static int chapterId;
    public static int alignMode;
    public static int combo;
    static byte[] animationLoops;
    private static Image bufferImage;
    private static Graphics offscreenGraphics;
    public static Actor player2;
    public static Actor exitActor;
    public static int fadeLevel;
    public static int bestCombo;
    public static int bestRank;
    public static int[][] animFrames;
    private static String[][] stringTable;
    public static byte[][][] scriptData;
    public static short[] scriptPos;
    public static int[][] scriptOffsets;
    public static boolean autoFlag;
    public static boolean choiceActive;
    public static int choiceIndex;
    public static int choiceCount;
    public static int activeCount;
    public static int[] activeScripts;
    static final int[] opDurations;
    static int effectIndex;
    static boolean bossFlag;
    static boolean effectAlt;
    static int hitScript;
    static int missScript;
    static final int[] effectIds;
    static final int[] effectFrames;
    static boolean loaded;
    static final int saveSize;
    static byte[] saveBuffer;
    public static boolean exitFlag;
    public static int inputFlags;
    static int keysDown;
    static int keysPressedThisTick;
    static int keysPressedAcc;
    static int keysHeldAcc;
    static int holdTicks;
    static int bossY;
    static int keysReleasedNow;
    static int areaLeft;
    static int areaRight;
    static int bossType;
    static boolean canFlip;
    static final int[] cheatCode;

    public static final boolean isListed(int id) {
        boolean found = false;
        for (int index = 0; index < activeCount; index++) {
            if (id == activeScripts[index]) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True when some script with a position of 0 or more is not among the first activeCount
     * entries of activeScripts. A null scriptPos gives false.
     */
    public static final boolean hasUnlistedPending() {
        if (scriptPos != null) {
            for (int index = 0; index < scriptPos.length; index++) {
                if (scriptPos[index] >= 0) {
                    int listed = 0;
                    for (int slot = 0; slot < activeCount; slot++) {
                        if (index == activeScripts[slot]) {
                            listed = 1;
                            break;
                        }
                    }
                    if (listed == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Advances the script by one tick; each block drives the camera or one actor.
    public static final void runScript(int id, boolean flag, int mode) {
        Actor target = null;
        // A negative position means the script is not running, and nothing is done.
        if (scriptPos[id] >= 0) {
            if (Actor.ticking) {
                Actor.tickCount++;
                // During a prompt, the first key ends it. Only the key from effectIds[effectIndex]
                // marks a hit; unlinking keeps later keys from counting again.
                if (bossFlag && anyKeyDown()) {
                    if (!effectAlt && player2.linked != null) {
                        if (isPressed(effectIds[effectIndex])) {
                            effectAlt = true;
                        }
                        removeActor2(player2.linked);
                        player2.linked = null;
                    }
                    Actor.resetTicks();
                }
                // Gate for ticking mode: the script only advances when tickCount is a multiple of
                // tickPeriod (for a period above 1). With a period of 4, ticks 4, 8 and 12 pass
                // and the rest return early.
                if ((Actor.tickCount + 1) % Actor.tickPeriod != 1) {
                    return;
                }
            }
            int running1 = 1;
            byte[][] blocks = scriptData[id];
            // pos is the tick being run now; the stored position is already advanced for the next
            // call.
            short pos = scriptPos[id]++;
            for (int b = 0; b < blocks.length; b++) {
                Actor actor = null;
                int unused = 0;
                byte[] block = blocks[b];
                // A block is finished once its offset reaches the last two bytes; finished blocks
                // are skipped.
                if (scriptOffsets[id][b] < block.length - 2) {
                    byte kind = block[0];
                    int extra = 0;
                    switch (kind) {
                        case 2:
                            {
                                int idValue;
                                actor = findActorById(idValue = (block[2] & 0xff) + ((block[3] & 0xff) << 8));
                                break;
                            }
                        case 3:
                            {
                                short spawnId;
                                int idValue;
                                // The key packs spawnId into the high 16 bits, the script id into
                                // bits 8-15 and the block index into the low byte. Spawn 5, script
                                // 2, block 1 gives 0x50201. Keys stay distinct only while id and b
                                // are below 256.
                                if ((actor = findCineActor(idValue = ((spawnId = (short) ((block[2] & 0xff) + ((block[3] & 0xff) << 8))) << 16)
                                        + (id << 8) + b)) == null) {
                                    player2.spawn(-2, spawnId, 0, 0, 0, 200, false);
                                    actor = Actor.spareActor;
                                    if (spawnId == 31) {
                                        actor.flags |= 4096;
                                    }
                                    actor.id = idValue;
                                    actor.flagged = false;
                                    actor.flags &= -2;
                                    addCineActor(actor);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    int offset = scriptOffsets[id][b];
                    int targetX = 0;
                    int targetY = 0;
                    int endTick = -1;
                    short startTick = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    offset += 2;
                    byte count = block[offset++];
                    for (int op = 0; op < count; op++) {
                        byte opcode;
                        // Opcodes of 100 and up are handled by runOpcode. It always returns their
                        // argument length, even off their start tick, so the offset stays aligned.
                        if ((opcode = block[offset++]) >= 100) {
                            offset += runOpcode(opcode, block, offset, pos, startTick, actor);
                        } else {
                            switch (opcode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    {
                                        short tx = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                                        offset += 2;
                                        short ty = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                                        offset += 2;
                                        // A move entry sets the target only while its start tick
                                        // is now or still ahead. endTick then gives the tick at
                                        // which the move must arrive.
                                        if (pos <= startTick) {
                                            targetX = tx;
                                            targetY = ty;
                                            // Converts a centre point into the top-left corner of
                                            // the 320x213 view (half of each is 160 and 106).
                                            if (opcode == 12) {
                                                targetX -= 160;
                                                targetY -= 106;
                                            }
                                            // Camera moves are clamped to [0, bestCombo-320] by
                                            // [0, bestRank-213]; those two fields act as the
                                            // extents here. With bestCombo 800, x stays within
                                            // 0..480.
                                            if (opcode == 11 || opcode == 12) {
                                                if (targetX < 0) {
                                                    targetX = 0;
                                                } else if (targetX > bestCombo - 320) {
                                                    targetX = bestCombo - 320;
                                                }
                                                if (targetY < 0) {
                                                    targetY = 0;
                                                } else if (targetY > bestRank - 213) {
                                                    targetY = bestRank - 213;
                                                }
                                            }
                                            endTick = startTick;
                                        }
                                        // A newly spawned actor whose first entry starts at tick 0
                                        // is placed on that point at once, instead of sliding
                                        // there.
                                        if (kind == 3 && pos == 0 && startTick == 0) {
                                            actor.x = tx;
                                            actor.y = ty;
                                        }
                                        // Skips the shared argument reader below, which only the
                                        // 34-39 opcodes use.
                                        continue;
                                    }
                                case 22:
                                case 32:
                                case 42:
                                    if (startTick <= pos) {
                                        int colour;
                                        // The colour byte is read as unsigned 0..255.
                                        if ((colour = block[offset]) < 0) {
                                            colour += 256;
                                        }
                                        actor.setColor(colour);
                                    }
                                    offset++;
                                    continue;
                                case 23:
                                case 43:
                                    if (startTick <= pos) {
                                        int bits;
                                        // Little-endian 32-bit mask. If bit 0 is set, bit 16 is
                                        // set too, so after the shift bit 0 still mirrors it. For
                                        // example, 0x00020001 becomes 3.
                                        if (((bits = (block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8)
                                                + ((block[offset + 2] & 0xff) << 16) + ((block[offset + 3] & 0xff) << 24)) & 1) != 0) {
                                            bits |= 65536;
                                        }
                                        actor.flags |= bits >> 16;
                                        actor.flagged = (actor.flags & 1) != 0;
                                    }
                                    offset += 4;
                                    continue;
                                case 24:
                                case 44:
                                    if (startTick <= pos) {
                                        int bits;
                                        if (((bits = (block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8)
                                                + ((block[offset + 2] & 0xff) << 16) + ((block[offset + 3] & 0xff) << 24)) & 1) != 0) {
                                            bits |= 65536;
                                        }
                                        // ~ binds before >>, and the shift is arithmetic. A mask
                                        // with bit 31 clear gives ones in the top half, so only
                                        // the named low flags are cleared. For example, 0x00040000
                                        // gives 0xFFFFFFFB, which clears bit 2 only.
                                        actor.flags &= ~bits >> 16;
                                    }
                                    // Recomputed on every call, not only when the clear is applied
                                    // on or after its start tick.
                                    actor.flagged = (actor.flags & 1) != 0;
                                    offset += 4;
                                    continue;
                                case 34:
                                case 35:
                                case 36:
                                    {
                                        int argId = (block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8);
                                        offset += 2;
                                        target = findActorById(argId);
                                        break;
                                    }
                                case 37:
                                case 38:
                                case 39:
                                    break;
                                default:
                                    continue;
                            }
                            // Argument count cycles 1, 2, 3: 34 and 37 take one, 35 and 38 take
                            // two, 36 and 39 take three.
                            int argCount = (opcode - 34) % 3 + 1;
                            int arg3 = -1;
                            int arg2 = -1;
                            int arg1 = -1;
                            if (argCount >= 1) {
                                arg1 = (block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8);
                                offset += 2;
                            }
                            if (argCount >= 2) {
                                arg2 = (block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8);
                                offset += 2;
                            }
                            if (argCount >= 3) {
                                arg3 = (block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8);
                                offset += 2;
                            }
                            // When a target actor was read, the arguments are only consumed.
                            // applyMode runs only without a target, and only on the exact start
                            // tick.
                            if (target != null) {
                                target = null;
                            } else if (startTick == pos) {
                                applyMode(arg1, arg2, arg3, argCount);
                            }
                        }
                    }
                    // The entry is committed only once pos has reached its start tick; until then
                    // the same entry is re-read on each call.
                    if (startTick == pos) {
                        scriptOffsets[id][b] = offset;
                    } else if (startTick < pos) {
                        scriptOffsets[id][b] = offset;
                    }
                    // Any unfinished block keeps the script alive. A finished block of kind 3
                    // removes the actor it spawned.
                    if (scriptOffsets[id][b] < block.length - 2) {
                        running1 = 0;
                    } else if (kind == 3) {
                        removeActor2(actor);
                    }
                    if (endTick >= 0) {
                        if (kind == 1) {
                            // Moves 1/(ticks left + 1) of the remaining distance, so the target is
                            // reached exactly on endTick. For a distance of 30 over pos 0..2, the
                            // steps are 30/3=10, 20/2=10 and 10/1=10. The last step divides by 1,
                            // so truncation never leaves a gap.
                            cameraX += (targetX - cameraX) / (endTick - pos + 1);
                            cameraY2 += (targetY - cameraY2) / (endTick - pos + 1);
                            updateViewBounds();
                        } else {
                            actor.x += (targetX - actor.x) / (endTick - pos + 1);
                            actor.y += (targetY - actor.y) / (endTick - pos + 1);
                            actor.syncPosition();
                            // Kind 8 actors carry their linked actor with them and also set its
                            // target to the same point.
                            if (actor.kind == 8 && actor.linked != null) {
                                actor.linked.targetX = actor.x + 0;
                                actor.linked.targetY = actor.y + 0;
                                actor.linked.x = actor.x;
                                actor.linked.y = actor.y;
                            }
                        }
                    }
                }
            }
            // The script ends when every block is done, or when opcode 101 set loaded to chain
            // into another script. Mode 0 resets it and any other mode halts it.
            if (running1 != 0 || loaded) {
                loaded = false;
                if (mode == 0) {
                    resetScript(id);
                    return;
                }
                haltScript(id);
                if (bossFlag) {
                    bossFlag = false;
                    autoFlag = false;
                    removeActor2(player2.linked);
                    player2.linked = null;
                    if (effectAlt) {
                        activateScript(findScriptIndex(hitScript));
                        // A hit costs a fifth of the score, with a floor of 1 (score 7 becomes 6,
                        // and 0 becomes 1). A miss costs a third of baseAmount instead (60 becomes
                        // 40).
                        Actor.mainActor.score -= Actor.mainActor.score / 5;
                        if (Actor.mainActor.score <= 0) {
                            Actor.mainActor.score = 1;
                            return;
                        }
                    } else {
                        activateScript(findScriptIndex(missScript));
                        baseAmount -= baseAmount / 3;
                    }
                }
            }
        }
    }

    /**
     * Only the two-argument form acts, switching on arg1. Other counts and unknown values are
     * ignored.
     */
    static final void applyMode(int arg1, int arg2, int arg3, int argCount) {
        if (argCount == 1) {
            return;
        }
        if (argCount == 2) {
            switch (arg1) {
                case 0:
                    curtainPos = 106;
                    curtainTarget = 24;
                    return;
                case 1:
                    curtainTarget = 24;
                    return;
                case 2:
                    curtainTarget = 0;
                    return;
                case 3:
                    setScreen(15);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opcodes must be 100 or more. The table gives how many argument bytes each one occupies.
     */
    static final int getOpDuration(int opcode) {
        return opDurations[opcode - 100];
    }

    // Returns the number of argument bytes the opcode occupies; runs it only on its start tick.
    static final int runOpcode(int opcode, byte[] block, int offset, int pos, int startTick, Actor actor) {
        int duration = getOpDuration(opcode);
        if (pos != startTick) {
            return duration;
        }
        switch (opcode) {
            case 100:
                {
                    short a1 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    offset += 2;
                    short a2 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    offset += 2;
                    short a3 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    Actor target;
                    (target = findActorById(a1)).setPosition(a2, a3);
                    break;
                }
            case 101:
                {
                    short a1 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    // Makes the caller end the current script after this tick, so control passes
                    // to the activated one.
                    loaded = true;
                    activateScript(findScriptIndex(a1));
                    break;
                }
            case 102:
                {
                    short a1 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    offset += 2;
                    byte a2;
                    // A zero byte is passed on as -1.
                    if ((a2 = block[offset]) == 0) {
                        a2 = -1;
                    }
                    playTrack(a1, a2);
                    break;
                }
            case 103:
                stopAllMusic();
                break;
            case 104:
                {
                    short a1;
                    startShakeY(a1 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8)));
                    break;
                }
            case 105:
                {
                    int value;
                    if ((value = block[offset] & 0xff) == 0) {
                        Actor.resetTicks();
                        break;
                    }
                    Actor.setMode(value, 0);
                    break;
                }
            case 106:
                {
                    int value = block[offset] & 0xff;
                    if (actor.isLinked()) {
                        actor.setLinkState(value);
                        break;
                    }
                    actor.lives = value;
                    break;
                }
            case 107:
                {
                    int bits = (block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8) + ((block[offset + 2] & 0xff) << 16)
                            + ((block[offset + 3] & 0xff) << 24);
                    actor.flags |= bits;
                    // flagShown is set only when the mask is exactly 4096, not when 4096 is
                    // combined with other bits.
                    if (bits == 4096) {
                        flagShown = true;
                    }
                    break;
                }
            case 108:
                {
                    int bits = (block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8) + ((block[offset + 2] & 0xff) << 16)
                            + ((block[offset + 3] & 0xff) << 24);
                    actor.flags &= ~bits;
                    break;
                }
            case 109:
                actor.sprite.flipped = true;
                actor.sprite.alpha = 136;
                break;
            case 110:
                actor.sprite.flipped = false;
                break;
            case 111:
            case 116:
                {
                    int v1 = block[offset] & 0xff;
                    offset++;
                    int v2 = block[offset] & 0xff;
                    offset++;
                    int v3 = block[offset] & 0xff;
                    offset++;
                    int v4 = block[offset] & 0xff;
                    offset++;
                    int x;
                    int y;
                    if (opcode == 111) {
                        x = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                        offset += 2;
                        y = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    } else {
                        actor.refresh();
                        x = actor.x;
                        // Opcode 116 anchors the dialog to the refreshed actor instead of reading
                        // coordinates, so its argument is four bytes shorter.
                        y = actor.positions[1];
                    }
                    // A new dialog opens only while none is showing; a second dialog op is ignored
                    // until dialogText is cleared.
                    if (dialogText == null) {
                        dialogText = localizeText(v1, v2);
                        dialogTitle = localizeText(0, v3 + 96);
                        enemyHp = 0;
                        chapterId = v3;
                        alignMode = v4;
                        // Chapters 0-2 lay out text at width 213, others at 240. The '}' prefix is
                        // part of the laid-out string.
                        int left = chapterId != -1 && chapterId <= 2 ? 1 : 0;
                        int unusedCount = 0;
                        font.fontId = 5;
                        font.layoutText(new StringBuffer().append('}').append(dialogText).toString(), left != 0 ? 213 : 240);
                        combo = 0;
                        // Stored relative to the camera, as a screen position.
                        bonusMax = x - cameraX;
                        headerY = y - cameraY2;
                        beginStage(5);
                    }
                    break;
                }
            case 112:
                {
                    int unusedZero = 0;
                    break;
                }
            case 113:
                removeActor2(actor);
                break;
            case 114:
                effectIndex = randomRange(0, 5);
                player2.drawFrame(effectFrames[effectIndex], cameraX + 160, cameraY2 + 106);
                // The hit and miss script ids are used by runScript when the prompt ends.
                hitScript = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                offset += 2;
                missScript = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                bossFlag = true;
                effectAlt = false;
                break;
            case 115:
                autoFlag = false;
                break;
            case 117:
                choiceActive = true;
                choiceIndex = block[offset] & 0xff;
                lastLevel = actor.x;
                frameCounter2 = actor.y;
                activeLayer = 0;
                offset++;
                choiceCount = block[offset] & 0xff;
                break;
            case 119:
                beginStage(17);
                enemyMp = 0;
                Sprite.drawn = false;
                break;
            case 120:
                actor.lookDir = block[offset] & 0xff;
                break;
            case 121:
                beginStage(18);
                enemyMp = 0;
                break;
            default:
                break;
        }
        return duration;
    }

    public static final void persistSeed(boolean write) {
        try {
            RecordStore store;
            // Exactly one record is kept, and RMS record ids start at 1. Reading from an empty
            // store changes nothing, while writing to it adds the record.
            if ((store = RecordStore.openRecordStore("/dvseed.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveBuffer, 0, saveSize);
            } else if (write) {
                store.setRecord(1, saveBuffer, 0, saveSize);
            } else {
                store.getRecord(1, saveBuffer, 0);
                // Set only after a record was actually read.
                exitFlag = true;
            }
            store.closeRecordStore();
            return;
        } catch (Exception caught) {
            Exception error = caught;
            caught.toString();
            return;
        }
    }

    public static final void orInputFlags(int flags) {
        // Only the low 8 bits are merged.
        inputFlags |= (flags & 255);
    }

    private static void drawTitle() {
        setClip(0, 0, 320, 213);
        if (cachedImage == null) {
            loadImage(0, true);
        }
        drawImage(cachedImage, 0, 0, 0);
        font.fontId = 0;
        // The prompt is shown on 4 of every 10 ticks (remainders 6-9).
        if (animTick2 % 10 > 5) {
            font.drawText(graphics, localizeText(0, 10), 160, 193, 17);
        }
        if (anyKeyDown()) {
            setScreen(2);
        }
    }

    /**
     * Digit keys '0'-'9' map to 1<<digit, '#' to 1024 and '*' to 2048. Negative device key codes
     * get masks from bit 12 up, and unknown keys give 0, so they are ignored.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * bossType holds progress through the sequence. A matching key advances it, and any other key
     * starts over. A full match clears input so the final key is not seen again.
     */
    private static boolean matchCheatCode() {
        if (isPressed(cheatCode[bossType])) {
            bossType++;
            if (bossType == cheatCode.length) {
                bossType = 0;
                stopTrack(-1);
                resetInput();
                canFlip = true;
                return true;
            }
        } else if (anyKeyDown()) {
            bossType = 0;
        }
        return false;
    }

    /**
     * Runs once per update, copying what the key callbacks gathered since the last call. The
     * copies at the end must follow the checks above, which still see the previous tick's values.
     */
    public static final void updateInput() {
        // areaLeft remembers the last non-empty press set, and areaRight counts updates since it.
        if (keysDown != 0) {
            areaLeft = keysDown;
            areaRight = 0;
        }
        if (bossY != 0) {
            holdTicks = -1;
        }
        areaRight++;
        // A new press (the two sets differ) or an empty hold restarts the hold counter. First, a
        // player in state 5 or 6 records whether the previous hold lasted at most 2 updates.
        if (keysHeldAcc != keysPressedAcc || keysHeldAcc == 0) {
            if (player2 != null && (player2.state == 5 || player2.state == 6) && holdTicks >= 0) {
                if (holdTicks <= 2) {
                    Actor.hasTarget = true;
                } else {
                    Actor.hasTarget = false;
                }
            }
            holdTicks = -1;
        }
        if (keysHeldAcc != 0) {
            holdTicks++;
        }
        keysHeldAcc = keysPressedAcc;
        keysDown = keysPressedThisTick;
        bossY = keysReleasedNow;
        keysPressedThisTick = 0;
        keysReleasedNow = 0;
    }

    /**
     * Sets the bit in the per-tick set and in both held sets.
     */
    protected final void keyPressed(int key) {
        keysPressedThisTick |= keyToMask(key);
        keysHeldAcc |= keysPressedThisTick;
        keysPressedAcc |= keysPressedThisTick;
    }

    /**
     * A key pressed and released in the same tick stays in keysPressedThisTick, so isPressed still
     * sees it once.
     */
    protected final void keyReleased(int key) {
        keysReleasedNow |= keyToMask(key);
        keysPressedAcc &= ~keysReleasedNow;
        keysHeldAcc &= ~keysReleasedNow;
    }

    public static final boolean isHeld(int mask) {
        if ((keysHeldAcc & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isPressed(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isJustPressed(int mask) {
        // True when the same key set is pressed again within four updates of the previous press.
        if ((keysDown & mask) != 0 && keysDown == areaLeft && areaRight < 5) {
            return true;
        }
        return false;
    }

    public static final boolean anyKeyDown() {
        if (keysDown != 0) {
            return true;
        }
        return false;
    }

    public static final void resetInput() {
        keysPressedAcc = 0;
        keysHeldAcc = 0;
        keysDown = 0;
        bossY = 0;
        keysPressedThisTick = 0;
        keysReleasedNow = 0;
    }
}
