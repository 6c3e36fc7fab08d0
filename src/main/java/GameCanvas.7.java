import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

    static Sprite font;
    private static Sprite bufferSprite;
    private static Sprite shopRenderer;
    private static Sprite battleRenderer;
    private static Sprite fontSmall;
    public static Sprite[] sprites;
    private static Image logoImage;
    static int loadingStage;
    public static int[] pixelBuffer;
    public static Image backImage;
    public static int bannerX = -120;
    public static int comboTimer;
    public static int gameSpeed = 5;
    public static int baseAmount = 60;
    public static int frameRate = 60;
    public static int cameraOffsetY = 0;
    public static int actionTimer = 60;
    public static int actionLimit = 60;
    public static int cameraLockX = 0;
    public static int bonusScore = 0;
    public static long startTime = 0L;
    private static boolean paused;
    public static int screenState;
    public static boolean running = true;
    static int activeLayer = -1;
    static int previousLayer;
    public static int centerY;
    public static int cursorY3;
    public static int enemyHp;
    public static int enemyMp;
    public static int cameraX;
    public static int cameraY2;
    public static int dragX;
    public static int cursorX;
    public static int cursorY;
    public static boolean freezeCamera;
    public static boolean levelLoaded;
    public static int lastLevel;
    public static int cameraPivot;
    public static int savedRows;
    public static Actor player;
    static int lastAction;
    public static int currentLevelIndex;
    public static int bonusCount;
    public static boolean gameStarted;
    public static int cursorY2;
    public static String dialogText;
    public static int bonusCount2;
    public static int bonusMax;
    public static int headerY;
    public static int ammo;
    public static int chapterId;
    public static int alignMode;
    public static int combo;
    public static int scrollSpeed;
    public static int itemCount;
    public static int actorCount;
    public static int actorCount2;
    public static Actor[] enemies;
    static byte[] animationIds;
    public static Actor player2;
    public static Actor bossActor;
    public static Actor bossObject;
    public static Actor boss;
    public static Actor exitActor;
    public static int actorSlotCount;
    public static int paintCapacity;
    public static int bulletCapacity;
    public static Actor[] actorList;
    public static int actorListSize;
    public static Actor[] actorsToPaint;
    public static int fadeLevel;
    public static Actor[] bullets;
    public static int bulletTotal;
    public static int[] freeSlots;
    public static int freeCount;
    public static int maxCineActors;
    public static Actor[] cineActors;
    public static int cineActorCount;
    public static byte[] actorFlags;
    static short[] actorData;
    public static byte[] levelData2;
    private static String[] labels;
    private static int[] sprLoadFlags;
    public static short[][] levelMap;
    public static short[] removedActorIds;
    public static int removedActorCount;
    public static short[] levelParams;
    private static boolean done;
    static byte[] saveBuffer;
    public static int inputFlags;
    static int actorIndex;
    static int keysDown;
    static int keysPressedThisTick;
    static int keysPressedAcc;
    static int keysHeldAcc;
    static boolean gameOver;

    /**
     * Clears every reference the actor holds, then either defers removal or detaches it from all
     * shared lists. Null is ignored.
     */
    public static final void removeActor2(Actor actor) {
        int i;

        if (actor == null) {
            return;
        }
        actor.setTarget(
                (Actor) null);
        actor.scriptRef = null;
        actor.pathRef = null;
        actor.eventRef = null;
        actor.frameRef = null;
        actor.hitRef = null;
        actor.moveRef = null;
        actor.soundRef = null;
        actor.extraRef = null;
        // With flag 8192 set, the actor stays listed and is only tagged with 1024. Its references
        // are already cleared at this point.
        if ((actor.flags & 8192) != 0) {
            actor.flags |= 1024;
            return;
        }

        if (Actor.focusActor == actor) {
            Actor.focusActor = null;
        }
        for (i = 0; i < actorListSize; i++) {
            if (actorList[i] == actor) {
                // Marks the level slot so the actor is not spawned again
                if (actor.slotIndex != -98) {
                    actorFlags[actor.slotIndex]
                            = -99;
                }
                // Ids of actors with flag 512 are kept so that loadLevelData skips their records
                // on later loads of this level.
                if ((actorList[i].flags & 512) != 0) {
                    removedActorIds[removedActorCount++] = (short) actorList[i].id;
                }
                actorList[i].release();
                actorList[i] = null;
                // The vacated index goes on freeSlots for reuse, and actorListSize is not reduced.
                freeSlots[freeCount++] = i;
                break;
            }
        }
        for (i = 0; i < bulletTotal; i++) {
            if (bullets[i] == actor) {
                bullets[i] = null;
                break;
            }
        }
        if (Actor.targets != null) {
            for (i = 0; i < Actor.targets.length; i++) {
                if (Actor.targets[i] == actor) {
                    Actor.targets[i] = null;
                    break;
                }
            }
        }
        if (Actor.colliders != null) {
            for (i = 0; i < Actor.colliders.length; i++) {
                if (Actor.colliders[i] == actor) {
                    Actor.colliders[i] = null;
                    break;
                }
            }
        }
        if (Actor.triggers != null) {
            for (i = 0; i < Actor.triggers.length; i++) {
                if (Actor.triggers[i] == actor) {
                    Actor.triggers[i] = null;
                    break;
                }
            }
        }
        if (Actor.lockedActor == actor) {
            Actor.lockedActor = null;
        }
    }

    /**
     * Returns the first listed actor whose owner is the given actor. Returns null for null input
     * or when nothing matches.
     */
    public static final Actor findParentActor(Actor actor) {
        if (actor == null) {
            return null;
        }

        for (int i = 0; i < actorListSize; i++) {
            if (actorList[i] != null && actorList[i].owner == actor) {
                return actorList[i];
            }
        }
        return null;
    }

    /**
     * Search order is player2, then actorList, then bossObject, then boss. The first id match
     * wins.
     */
    public static final Actor findActorById(int id) {
        if (player2 != null && player2.id == id) {
            return player2;
        }

        for (int i = 0; i < actorListSize; i++) {
            if (actorList[i] != null && actorList[i].id == id) {
                return actorList[i];
            }
        }
        if (bossObject != null && id == bossObject.id) {
            return bossObject;
        }
        if (boss != null && id == boss.id) {
            return boss;
        }
        return null;
    }

    public static final void addCineActor(Actor actor) {
        // When the list is full, the actor is dropped after a console message, and the caller gets
        // no signal.
        if (cineActorCount >= maxCineActors) {
            System.out.print(new StringBuffer().append("s_cine_actors_num exceed maxnum")
                    .append(maxCineActors).toString());
            return;
        }
        cineActors[cineActorCount++] = actor;
    }

    public static final void clearCineActors() {
        for (int i = 0; i < cineActorCount; i++) {
            cineActors[i] = null;
        }
        cineActorCount = 0;
    }

    public static final Actor findCineActor(int id) {
        for (int i = 0; i < cineActorCount; i++) {
            if (cineActors[i] != null && cineActors[i].id == id) {
                return cineActors[i];
            }
        }
        return null;
    }

    // 18 bytes per actor: state, frame, x, y, energy, flags, timer
    public static final void packActor(Actor actor, int slot) {
        Actor.actorSaveData[slot * 18] = (byte) actor.state;
        Actor.actorSaveData[slot * 18 + 1] = (byte) actor.frame;
        writeShort(Actor.actorSaveData, slot * 18 + 2, (short) actor.posX);
        writeShort(Actor.actorSaveData, slot * 18 + 4, (short) actor.posY);
        writeInt(Actor.actorSaveData, slot * 18 + 6, actor.energy);
        writeInt(Actor.actorSaveData, slot * 18 + 10, actor.flags);
        writeInt(Actor.actorSaveData, slot * 18 + 14, actor.timer);
    }

    /**
     * Must read the same offsets packActor writes. State and frame come back sign-extended from a
     * byte.
     */
    public static final void unpackActor(Actor actor, int slot) {
        actor.state = Actor.actorSaveData[slot * 18];
        actor.frame = Actor.actorSaveData[slot * 18 + 1];
        actor.posX = readShort(Actor.actorSaveData, slot * 18 + 2);
        actor.posY = readShort(Actor.actorSaveData, slot * 18 + 4);
        actor.energy = readInt2(Actor.actorSaveData, slot * 18 + 6);
        actor.flags = readInt2(Actor.actorSaveData, slot * 18 + 10);
        actor.timer = readInt2(Actor.actorSaveData, slot * 18 + 14);
    }

    /**
     * Writes 14 fields of 2 bytes each, 28 bytes in total. Every value is truncated to 16 bits, so
     * gold or experience above 32767 comes back negative.
     */
    public static final void packPlayerState(Actor actor) {
        writeShort(Actor.playerSaveData, 0, (short) actor.hp);
        writeShort(Actor.playerSaveData, 2, (short) actor.maxHp);
        writeShort(Actor.playerSaveData, 4, (short) actor.mp);
        writeShort(Actor.playerSaveData, 6, (short) actor.maxMp);
        writeShort(Actor.playerSaveData, 8, (short) actor.level);
        writeShort(Actor.playerSaveData, 10, (short) actor.attack);
        writeShort(Actor.playerSaveData, 12, (short) actor.defense);
        writeShort(Actor.playerSaveData, 14, (short) Actor.gold);
        writeShort(Actor.playerSaveData, 16, (short) Actor.experience);
        writeShort(Actor.playerSaveData, 18, (short) Actor.keyCount);
        writeShort(Actor.playerSaveData, 20, (short) Actor.lifeCount);
        writeShort(Actor.playerSaveData, 22, (short) Actor.potionCount);
        // Stored as 1 or 0, and unpackPlayerState treats only 1 as true.
        writeShort(Actor.playerSaveData, 24, (short) (Actor.hasMap ? 1 : 0));
        writeShort(Actor.playerSaveData, 26, (short) Actor.mapIndex);
    }

    public static final void unpackPlayerState(Actor actor) {
        actor.hp = readShort(Actor.playerSaveData, 0);
        actor.maxHp = readShort(Actor.playerSaveData, 2);
        actor.mp = readShort(Actor.playerSaveData, 4);
        actor.maxMp = readShort(Actor.playerSaveData, 6);
        actor.level = readShort(Actor.playerSaveData, 8);
        actor.attack = readShort(Actor.playerSaveData, 10);
        actor.defense = readShort(Actor.playerSaveData, 12);
        Actor.gold = readShort(Actor.playerSaveData, 14);
        Actor.experience = readShort(Actor.playerSaveData, 16);
        Actor.keyCount = readShort(Actor.playerSaveData, 18);
        Actor.lifeCount = readShort(Actor.playerSaveData, 20);
        Actor.potionCount = readShort(Actor.playerSaveData, 22);
        Actor.hasMap = readShort(Actor.playerSaveData, 24) == 1;
        Actor.mapIndex = readShort(Actor.playerSaveData, 26);
    }

    // 20 bytes per actor: x, y, velocity x, velocity y, energy, flags
    public static final void packActorPosition(Actor actor, int slot) {
        writeShort(Actor.positionSaveData, slot * 20 + 0, (short) actor.posX);
        writeShort(Actor.positionSaveData, slot * 20 + 2, (short) actor.posY);
        // The velocities pass through a short cast, so only their low 16 bits survive,
        // sign-extended into the 4-byte field.
        writeInt(Actor.positionSaveData, slot * 20 + 4, (short) actor.velX);
        writeInt(Actor.positionSaveData, slot * 20 + 8, (short) actor.velY);
        writeInt(Actor.positionSaveData, slot * 20 + 12, actor.energy);
        writeInt(Actor.positionSaveData, slot * 20 + 16, actor.flags);
    }

    public static final void unpackActorPosition(Actor actor, int slot) {
        actor.posX = readShort(Actor.positionSaveData, slot * 20 + 0);
        actor.posY = readShort(Actor.positionSaveData, slot * 20 + 2);
        actor.velX = readInt2(Actor.positionSaveData, slot * 20 + 4);
        actor.velY = readInt2(Actor.positionSaveData, slot * 20 + 8);
        actor.energy = readInt2(Actor.positionSaveData, slot * 20 + 12);
        actor.flags = readInt2(Actor.positionSaveData, slot * 20 + 16);
    }

    /**
     * Records of these four types are skipped on a fresh load once their slot is marked -99.
     */
    private static boolean isSolidTile(int tile) {
        return tile == 35 || tile == 23 || tile == 48 || tile == 82;
    }

    /**
     * Walks the level records. Each is a count byte followed by that many 16-bit values, where
     * value 0 is the type and value 1 the id. Without fresh, all slot flags are reset first so
     * nothing stays marked -99. With fresh, the saved flags are honoured.
     */
    private static void loadLevelData(boolean fresh) {
        int slot = 0;
        int pos = 0;

        if (!fresh) {
            for (int i = 0; i < actorSlotCount; i++) {
                actorFlags[i]
                        = 0;
            }
        }

        while (pos < levelData2.length) {
            byte count = levelData2[pos++];
            int dataStart = pos;

            // Little-endian 16-bit values
            for (int i = 0; i < count; i++) {
                // Example: bytes 0x34 then 0x12 give 0x1234. The shift sign-extends the high byte,
                // but the short cast keeps only 16 bits.
                actorData[i] = (short) ((levelData2[pos++] & 255) + (levelData2[pos++] << 8));
            }

            int duplicateFound = 0;

            // On level 16 the removed-id list is not consulted.
            if (currentLevelIndex != 16) {
                for (int i = 0; i <= removedActorCount; i++) {
                    if (removedActorIds[i] == actorData[1]) {
                        duplicateFound = 1;
                        break;
                    }
                }
            }

            if (duplicateFound != 0) {
                // Skipped records still use up a slot number, so later slot numbers stay aligned
                // with actorFlags.
                slot++;
                continue;
            }

            Actor actor = null;
            short type = actorData[0];
            int i = 0;

            // Type 0 takes no slot, and every other type takes the next one.
            if (type != 0) {
                int slotIndex = slot++;

                if (!fresh) {
                    actor = new Actor(actorData, dataStart, count);
                    actor.slotIndex = slotIndex;
                } else {
                    if (actorFlags[slot - 1] == -99 && isSolidTile(type)) {
                        continue;
                    }

                    actorFlags[slot - 1] = 0;
                    actor = new Actor(actorData, dataStart, count);
                    actor.slotIndex = slotIndex;
                }
            }

            // Only the first type-0 record becomes player2. The first type-69 record becomes
            // bossObject and the second becomes boss; later ones are ignored.
            if (type == 0) {
                if (player2 == null) {
                    player2 = new Actor(actorData, dataStart, count);
                }
            } else if (type == 69) {
                if (bossObject == null) {
                    bossObject = new Actor(actorData, dataStart, count);
                } else if (boss == null) {
                    boss = new Actor(actorData, dataStart, count);
                }
            } else {
                releaseActor(actor);
                if (actor.kind == 28 && exitActor == null) {
                    exitActor = actor;
                }
                actorList[actorListSize - 1].slotIndex = slot - 1;
                actor.applyData(actorData);
            }
        }
        resetParticles();
    }

    /**
     * Leaves no actor, list or target array behind. Setting lastLevel to -1 and levelLoaded to
     * false marks no level as loaded.
     */
    public static final void clearAllActors() {
        for (int i = 0; i < actorListSize; i++) {
            if (actorList[i] != null) {
                actorList[i].release();
                actorList[i] = null;
            }
        }

        clearActorLists();
        endStage();

        Actor.spawnList = null;
        Actor.eventList = null;
        actorListSize = 0;
        actorCount = freeCount = 0;
        player2 = bossObject = boss = bossActor = player = exitActor = null;
        Actor.triggers = null;
        Actor.colliders = null;
        Actor.targets = null;
        lastLevel = -1;
        levelLoaded = false;
        flushSaveBuffer();
    }

    private static void loadTitleSprite() {
        openResource("/1");
        font = loadBank(0);
        closeStream();
    }

    /**
     * Opens "/2" and leaves it open; loadSprite17 is what closes it. Banks 31 and 33 survive
     * resetLevel, so they are prepared here once.
     */
    private static void loadHudSprites() {
        openResource("/2");
        sprites[33] = loadBank(33);
        sprites[31] = loadBank(31);
        sprites[31].prepareFrames(0, 0, -1, -1);
        sprites[31].releaseSource();
        sprites[33].prepareFrames(0, 0, -1, -1);
        sprites[33].releaseSource();
    }

    private static void loadSprite17() {
        sprites[17] = loadBank(17);
        closeStream();
    }

    private static void loadLevel(int level) {
        openResource(labels[level]);
        // Entry 0 is the record data walked by loadLevelData and entry 1 holds the scripts. The
        // stream is closed before the scripts are parsed.
        byte[] levelData = readResource(0);
        byte[] scriptData = readResource(1);
        closeStream();
        levelData2 = levelData;
        loadScripts(scriptData);
    }

    /**
     * Sets sprLoadFlags for every sprite bank this level needs. loadStep then loads only the
     * flagged banks, 0 to 51.
     */
    private static void scanLevelSprites() {
        for (int i = 0; i < 52; i++) {
            sprLoadFlags[i]
                    = 0;
        }

        // Records read here may hold at most 20 values.
        short[] actorVars = new short[20];
        int pos = 0;

        while (pos < levelData2.length) {
            byte count = levelData2[pos++];

            for (int i = 0; i < count; i++) {
                actorVars[i] = (short) ((levelData2[pos++] & 255) + (levelData2[pos++] << 8));
            }

            // Types beyond the end of spriteIndexByType, or mapped to -1, request no bank.
            if (actorVars[0] < Actor.spriteIndexByType.length && Actor.spriteIndexByType[actorVars[0]] != -1) {
                sprLoadFlags[Actor.spriteIndexByType[actorVars[0]]]
                        = 1;
            }

            if (actorVars[0] == 42 || actorVars[0] == 78) {
                markSpriteNeeded(18);
                if (actorVars[0] == 78) {
                    markSpriteNeeded(44);
                }
            } else if (actorVars[0] == 41) {
                markSpriteNeeded(29);
                markSpriteNeeded(30);
                markSpriteNeeded(36);
            } else if (actorVars[0] == 38) {
                markSpriteNeeded(20);
            }
        }

        markSpriteNeeded(17);
        markSpriteNeeded(50);
        if (currentLevelIndex <= 1) {
            markSpriteNeeded(22);
        }
        markSpriteNeeded(31);
        markSpriteNeeded(37);
        markSpriteNeeded(16);
        markSpriteNeeded(38);
        markSpriteNeeded(51);
        markSpriteNeeded(42);
        if (currentLevelIndex <= 1) {
            markSpriteNeeded(23);
        }

        if (currentLevelIndex == 0) {
            markSpriteNeeded(35);
            markSpriteNeeded(49);
            markSpriteNeeded(13);
        } else if (currentLevelIndex == 6) {
            markSpriteNeeded(48);
            markSpriteNeeded(49);
            markSpriteNeeded(13);
            markSpriteNeeded(14);
            markSpriteNeeded(11);
        } else if (currentLevelIndex == 8) {
            markSpriteNeeded(48);
            markSpriteNeeded(49);
            markSpriteNeeded(13);
        } else if (currentLevelIndex == 9) {
            markSpriteNeeded(48);
            markSpriteNeeded(49);
        } else if (currentLevelIndex == 4) {
            markSpriteNeeded(49);
        } else if (currentLevelIndex == 16) {
            markSpriteNeeded(39);
            markSpriteNeeded(49);
        } else if (currentLevelIndex == 10) {
            markSpriteNeeded(44);
            markSpriteNeeded(26);
            markSpriteNeeded(48);
        }

        markSpriteNeeded(38);
        if (sprLoadFlags[Actor.spriteIndexByType[14]] == 1) {
            markSpriteNeeded(25);
        }
        if (sprLoadFlags[Actor.spriteIndexByType[73]] == 1 || sprLoadFlags[Actor.spriteIndexByType[83]] == 1 || currentLevelIndex != 4
                && currentLevelIndex != 6) {
            markSpriteNeeded(19);
        }
        if (sprLoadFlags[Actor.spriteIndexByType[13]] == 1) {
            markSpriteNeeded(11);
        }
        if (sprLoadFlags[Actor.spriteIndexByType[90]] == 1) {
            markSpriteNeeded(14);
        }
        if (sprLoadFlags[Actor.spriteIndexByType[90]] == 1 || sprLoadFlags[Actor.spriteIndexByType[92]] == 1) {
            markSpriteNeeded(15);
        }
        if (sprLoadFlags[Actor.spriteIndexByType[83]] == 1) {
            markSpriteNeeded(19);
            markSpriteNeeded(44);
        }
        markSpriteNeeded(3);
    }

    public static final void markSpriteNeeded(int spriteIndex) {
        // Negative indices are ignored, so -1 entries from spriteIndexByType can be passed
        // straight in.
        if (spriteIndex >= 0) {
            sprLoadFlags[spriteIndex]
                    = 1;
        }
    }

    // Runs one step of level loading; returns true once all steps are done
    private static boolean loadStep(int step) {
        try {
            if (step == 1) {
                logoImage = null;
                gameStarted = false;
                // Level 16 uses text set 12, which falls inside resetLevel's unload range of 1 to
                // 12.
                loadTexts(1 + (currentLevelIndex == 16 ? 11 : currentLevelIndex));
                if (currentLevelIndex == 8 || currentLevelIndex == 9) {
                    cursorY2 = -1;
                }
                return false;
            } else if (step == 3) {
                createBuffer();
                return false;
            } else if (step < 14) {
                loadResource(step - 4, currentLevelIndex);
                return false;
            } else if (step < 15) {
                loadEntry(currentLevelIndex, true);

                // 120 * 106 * 4 / 3 = 16960 = 160 * 106, one int per pixel of the 160 by 106
                // image. Every pixel gets the same ARGB value, and the image is created with
                // alpha.
                pixelBuffer = new int[120 * 106 * 4 / 3];
                for (int i = 0; i < 120 * 106 * 4 / 3; i++) {
                    pixelBuffer[i] = 1712008019;
                }
                backImage = Image.createRGBImage(pixelBuffer, 160, 106, true);

                return false;
            } else if (step == 15) {
                loadLevel(currentLevelIndex);
                return false;
            } else if (step == 17) {

                openResource("/2");
                scanLevelSprites();
                return false;
            } else if (step >= 70 || step <= 17) {
                if (step == 70) {
                    closeStream();
                } else if (step == 75) {
                } else if (step == 76) {
                    System.gc();
                } else if (step == 77) {
                } else if (step == 78) {
                    loadLevelHeaders();

                    // done selects restoring a saved state instead of a plain actor load. It is
                    // cleared after one use.
                    if (done) {
                        restoreLevel(true);
                        restoreSaveState();
                        updatePortals();
                        done = false;
                        return false;
                    }

                    loadLevelData(false);
                    return false;
                } else if (step <= 78) {
                    System.gc();
                    return false;
                } else {
                    return true;
                }
                return false;
            }

            int spriteIdx = step - 18;

            if (sprLoadFlags[spriteIdx] == 1) {
                // Banks 31 and 17 are loaded outside these steps and are kept across resetLevel.
                if (31 != spriteIdx && 17 != spriteIdx) {
                    sprites[spriteIdx] = loadBank(spriteIdx);
                }

                if (spriteIdx == 20) {
                    Sprite.recolor(sprites[spriteIdx], 0, 16768066);
                    sprites[spriteIdx].prepareFrames(0, 0, -1, -1);
                    sprites[spriteIdx].releaseSource();
                    return false;
                }
                // Bank 30 only supplies frames for bank 29 and is dropped afterwards. Bank 29 must
                // already be loaded, which holds when steps run in ascending order;
                // scanLevelSprites flags both banks together for type 41.
                if (spriteIdx == 30) {
                    sprites[29].prepareFramesFrom(sprites[spriteIdx], 0, 0, -1, -1);
                    sprites[29].releaseSource();
                    sprites[spriteIdx] = null;
                    return false;
                }
                if (spriteIdx == 36) {
                    Sprite.recolor(sprites[spriteIdx], 0, 0);
                    sprites[spriteIdx].prepareFrames(0, 0, -1, -1);
                    sprites[spriteIdx].releaseSource();
                    return false;
                }
                if (spriteIdx == 22) {
                    Sprite.recolor(sprites[spriteIdx], 0, 16777215);
                    sprites[spriteIdx].prepareFrames(0, 0, -1, -1);
                    sprites[spriteIdx].releaseSource();
                    return false;
                }
                if (spriteIdx == 38) {
                    Sprite.adjustPalette(sprites[spriteIdx], 0, 221);
                    sprites[spriteIdx].prepareFrames(0, 0, -1, -1);
                    sprites[spriteIdx].releaseSource();
                    return false;
                }
                if (spriteIdx == 50) {
                    Sprite.recolor(sprites[spriteIdx], 0, -16736257);
                    sprites[spriteIdx].prepareFrames(0, 0, -1, -1);
                    sprites[spriteIdx].releaseSource();
                    return false;
                }

                // Banks listed here get their frames prepared and their source released. Flagged
                // banks not listed keep their source data.
                if (spriteIdx == 24 || spriteIdx == 25 || spriteIdx == 27 || spriteIdx == 28 || spriteIdx == 12 || spriteIdx == 0
                        || spriteIdx == 49 || spriteIdx == 5 || spriteIdx == 7 || spriteIdx == 8 || spriteIdx == 9
                        || spriteIdx == 12 || spriteIdx == 14 || spriteIdx == 15 || spriteIdx == 16 || spriteIdx == 21
                        || spriteIdx == 33 || spriteIdx == 23 || spriteIdx == 41 || spriteIdx == 35 || spriteIdx == 18
                        || spriteIdx == 42 || spriteIdx == 13 || spriteIdx == 11) {
                    sprites[spriteIdx].prepareFrames(0, 0, -1, -1);
                    sprites[spriteIdx].releaseSource();
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Banks 33, 31 and 17 survive. Text sets 1 to 12 are unloaded, matching the range loadStep
     * passes to loadTexts.
     */
    private static void resetLevel() {
        clearAllActors();
        levelData2 = null;
        gameOver = false;
        Actor.resetStatics();
        clearActors();
        releaseScripts();
        releaseImage();
        releaseBuffers();

        shopRenderer = battleRenderer = fontSmall = bufferSprite = null;
        pixelBuffer = null;
        backImage = null;

        for (int i = 0; i < 52; i++) {
            if (i == 33 || i == 31 || i == 17) {
                continue;
            }
            sprites[i] = null;
        }

        for (int i = 1; i < 13; i++) {
            unloadTexts(i);
        }
        System.gc();
    }

    public static final void clearActorLists() {
        int i;

        // Each entry's listOwner is cleared before its slot is nulled.
        for (i = 0; i < paintCapacity; i++) {
            if (actorsToPaint[i] != null) {
                actorsToPaint[i].listOwner = null;
                actorsToPaint[i] = null;
            }
        }
        fadeLevel = 0;
        bulletTotal = 0;

        for (i = 0; i < bulletCapacity; i++) {
            if (bullets[i] != null) {
                bullets[i].listOwner = null;
                bullets[i] = null;
            }
        }
        cineActorCount = 0;
        for (i = 0; i < maxCineActors; i++) {
            if (cineActors[i] != null) {
                cineActors[i].listOwner = null;
                cineActors[i] = null;
            }
        }
    }

    /**
     * Save layout: 11 per-level counts as shorts at bytes 90 to 111, an 11 by 30 table of removed
     * ids at 112 to 771, and slot flags from 1127. currentLevelIndex must be below 11 here, since
     * level 16 returns early.
     */
    public static final void loadLevelHeaders() {
        if (currentLevelIndex == 16) {
            return;
        }

        for (int i = 0; i < 11; i++) {
            levelParams[i] = readShort(saveBuffer, 90 + 2 * i);
        }
        removedActorCount = levelParams[currentLevelIndex];

        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 30; j++) {
                levelMap[i][j] = readShort(saveBuffer, 112 + i * 30 * 2 + j * 2);
            }
        }
        // removedActorIds shares the current level's row, so ids recorded by removeActor2 land
        // directly in levelMap.
        removedActorIds = levelMap[currentLevelIndex];

        for (int i = 0; i < actorSlotCount; i++) {
            actorFlags[i]
                    = readByte(saveBuffer, 1127 + i);
        }
    }

    private static void resetTimers() {
        baseAmount = 60;
        frameRate = 60;
        actionTimer = 60;
        actionLimit = 60;
        cameraOffsetY = 0;
        cameraLockX = 0;
        bonusScore = 0;
    }

    private static void restoreSaveState() {
        // The level 4 boss record follows the id table: flag byte at 772, x at 773, y at 775,
        // energy at 777. Both boss actors get the same values.
        if (currentLevelIndex == 4) {
            Actor.bossSaved = readByte(saveBuffer, 772) == 1;

            if (bossObject != null && Actor.bossSaved) {
                boss.posX
                        = bossObject.posX = readShort(saveBuffer, 773);
                boss.posY = bossObject.posY = readShort(saveBuffer, 775);
                boss.energy
                        = bossObject.energy = readInt2(saveBuffer, 777);
            }
        }

        // Player position, facing and the started flag sit at bytes 18 to 25. The action at 26 and
        // the checkpoint at 28 are read after loadConfig.
        if (player2 != null) {
            player2.posX
                    = readShort(saveBuffer, 18);
            player2.posY = readShort(saveBuffer, 20);
            player2.facingLeft = readShort(saveBuffer, 22) == 1;
            gameStarted = readShort(saveBuffer, 24) == 1;

            // Levels 6 and 9 place the restored player 20 units higher.
            if (currentLevelIndex == 6) {
                player2.posY -= 20;
            }
            if (currentLevelIndex == 9) {
                player2.posY -= 20;
            }
        }

        loadConfig();
        Actor.checkpoint = readShort(saveBuffer, 28);

        if (player2 != null) {
            player2.setAction(readShort(saveBuffer, 26));
        }

        // Three gate state bytes at 802 to 804.
        for (int i = 0; i < 3; i++) {
            Actor.gateStates[i] = readByte(saveBuffer, 802 + i);
        }
    }
}
