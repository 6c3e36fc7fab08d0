import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
    static Sprite font;
    private static Sprite menuFont;
    private static Sprite smallFont;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image bufferImage;
    public static Graphics graphics;
    public static boolean frameReady;
    public static int[] pixelBuffer;
    public static int cameraTilt = -45;
    public static int gameSpeed = 5;
    public static int frameRate = 60;
    public static int bonusScore = 0;
    public static int spellProgress = 60;
    public static int godModeValue = 0;
    private static int idleTicks = 0;
    public static int screenState;
    public static int frameCount;
    public static long frameStart;
    public static long frameEnd;
    public static boolean running = true;
    public static boolean paused;
    static int pendingScreen = -1;
    static int subState;
    static int subStep;
    public static int timer;
    public static int timerLimit;
    public static int timerStep;
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth;
    public static int mapHeight;
    public static int playerLives;
    public static int playerScore;
    public static int levelTime;
    public static int levelIndex;
    public static int keyCode;
    public static boolean keyHeld;
    public static boolean dialogOpen;
    public static boolean shaking;
    public static boolean actorsReset;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static boolean menuVisible;
    public static int pendingMode;
    public static Actor leader;
    public static Actor rival;
    static int transition;
    private static boolean confirming;
    public static int confirmType;
    public static int shakeOffset;
    public static int shakeTime;
    public static boolean cutscene;
    static final int[] levelTypes;
    public static int level;
    public static int stage;
    public static boolean levelCleared;
    public static boolean hintShown;
    public static boolean tutorialOn;
    public static int[] clouds;
    public static int[] floaters;
    public static int backgroundMode;
    public static final int[] progressColors;
    private static int loadingTextIndex;
    public static boolean loadDone;
    public static int introStep;
    public static int introTimer;
    public static int introPhase;
    public static boolean eventActive;
    public static int eventValue;
    public static String message;
    public static int messageTime;
    public static int messageX;
    public static int messageY;
    public static int eventType;
    public static int[] layerVisible;
    public static int layerCount;
    public static final int[] progressFrame;
    private static Graphics bufferGraphics;
    public static Actor player;
    public static Actor mountFront;
    public static Actor mountBack;
    public static Actor focusActor;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] drawList;
    public static int drawCount;
    public static Actor[] updateList;
    public static int updateCount;
    private static boolean replayLevel;
    public static int worldWidth;
    public static int worldHeight;
    public static int farLayerWidth;
    public static int midLayerWidth;
    public static int farLayerHeight;
    public static int midLayerHeight;
    private static String[][] texts;
    public static int menuCursor;
    private static byte[][] menuItems;
    public static boolean helpSeen;
    public static boolean skipDialog;
    public static boolean showSkipHint;
    public static boolean bossActive;
    public static int bossPhase;
    public static int bossValue;
    public static int quakeTime;
    public static boolean hudEnabled;
    static byte[] saveData;
    public static int optionsByte;
    static int markerTop;
    static int markerLeft;
    static int markerRight;
    static int markerFrame;
    static boolean cheatsEnabled;
    private static boolean allStagesUnlocked;
    public static int nextStage;
    private static Player[] players;
    public static boolean soundOn;
    private static int currentTrack;
    private static boolean resumeMusic;

    // Decides whether an actor takes part in this frame's update.
    private static boolean shouldUpdate(Actor actor) {
        // 0x20 is tested first, so it wins over 0x10. The player and the player's mount always
        // update; player must not be null. Range defaults to 2 and is compared strictly with
        // screenDistance.
        int maxDistance = 2;
        if ((actor.flags & 0x20) != 0) {
            return false;
        }
        if ((actor.flags & 0x10) != 0) {
            return true;
        }
        if (actor != player && actor != player.mount) {
            if (actor == focusActor) {
                return true;
            }
            // Actors whose team is not a team-mate of the leader's are skipped at any distance,
            // except the listed type, variant and action cases.
            if (leader != null && actor.team != null && !Actor.isTeamMate(leader.team, actor.team)) {
                if (actor.type == 2 && (actor.getVariant() == 3 || actor.getVariant() == 13)) {
                    return true;
                }
                if (actor.type == 39 && actor.action == 58) {
                    return true;
                }
                return false;
            }
            if (leader == null && actor.type == 22) {
                return true;
            }
            // When path is set, pathLength must be at least 1. A last path entry from 1 to 7 keeps
            // type 81 active at any distance.
            if (actor.type == 81 && (actor.status == 101 || actor.path != null && actor.path[actor.pathLength - 1] > 0 && actor.path[actor.pathLength - 1] <= 7)) {
                return true;
            }
            // Type-specific ranges are tested before the weapon test, so a type 33 actor with a
            // weapon still uses 4. Other armed or shielded actors use 6; the rest keep 2.
            if (actor.type != 40 && actor.type != 49) {
                if (actor.type == 33) {
                    maxDistance = 4;
                } else if (actor.type == 41) {
                    maxDistance = 3;
                } else if (actor.type == 42) {
                    maxDistance = 14;
                } else if (actor.type == 78) {
                    maxDistance = 14;
                } else if (actor.type == 72) {
                    maxDistance = 6;
                } else if (actor.type == 74) {
                    maxDistance = 3;
                } else if (actor.type == 45) {
                    maxDistance = 4;
                } else if (actor.weapon == null && actor.shield == null) {
                    if (actor.type == 14) {
                        maxDistance = 4;
                    } else if (actor.type == 10) {
                        maxDistance = 4;
                    } else if (actor.type == 89) {
                        maxDistance = 3;
                    } else if (actor.type == 50) {
                        maxDistance = 3;
                    } else if (actor.type == 95) {
                        maxDistance = 3;
                    } else if (actor.type == 79) {
                        maxDistance = 3;
                    }
                } else {
                    maxDistance = 6;
                }
            } else {
                // Types 40 and 49 use 7. Type 49 allied with the player ignores distance.
                maxDistance = 7;
                if (actor.type == 49 && Actor.isAlly(actor.team, player.team)) {
                    return true;
                }
            }
            if (actor.screenDistance < maxDistance) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static final void updateGroupActors() {
        for (int index = 0; index < actorCount; index++) {
            Actor actor;
            if ((actor = actors[index]) != null && actor.type == 22 && leader != actor) {
                actor.update();
                // Stops at the first update that sets actorsReset, so later type 22 actors are not
                // updated by this call.
                if (actorsReset) {
                    return;
                }
            }
        }
    }

    private static void updateActors() {
        player.update();
        // At status 0 and action 11 nothing else runs this frame: no reset sweep, no other actors,
        // no scrolling and no timed event.
        if (player.status == 0 && player.action == 11) {
            return;
        }
        // While the player carries a type 33 actor, that actor's counter is held at 0 every frame.
        if (Actor.carried != null && Actor.carried.type == 33 && player.carrying) {
            Actor.carried.counter = 0;
        }
        if (actorsReset) {
            for (int index = 0; index < actorCount; index++) {
                Actor actor;
                if ((actor = actors[index]) != null) {
                    // Type 74 resolves its link from linkedId lazily. When linked to the leader it
                    // gets 0x10 and loses 0x20; otherwise the reverse. shouldUpdate reads these
                    // bits.
                    if (actor.type == 74) {
                        if (actor.linkedActor == null && actor.linkedId != -1) {
                            actor.linkedActor = findActor(actor.linkedId);
                        }
                        if (actor.linkedActor != null) {
                            if (actor.linkedActor == leader) {
                                actor.flags |= 0x10;
                                actor.flags &= ~0x20;
                                actor.setAnimation(0);
                            } else {
                                actor.flags &= ~0x10;
                                actor.flags |= 0x20;
                            }
                        }
                    }
                    if (actor.isDead()) {
                        if (leader != null && Actor.isAlly(actor.team, leader.team)) {
                            actor.flags &= ~0x400;
                            if (actor.type == 5) {
                                actor.release();
                            }
                        } else if (rival != null && Actor.isAlly(actor.team, rival.team)) {
                            actor.destroy(false);
                        }
                        // The slot is read again instead of using actor, so a slot emptied by the
                        // calls above is left alone.
                        if (actors[index] != null) {
                            actors[index].setTarget(null);
                        }
                    } else if (actor.isFinished()) {
                        if ((actors[index].type != 11 || actors[index].getVariant() != 1) && actor.status != 0) {
                            actor.destroy(false);
                        }
                    } else if (actor != null && actor.hitPoints == -1 && actor.type != 8 && actor.type != 84 && actor.type != 85 && actor.type != -103
                            && (actor.type != 39 || actor.action != 29)) {
                        // Type 73 is detached before it is removed.
                        if (actor.type == 73) {
                            detachActor(actor);
                        }
                        removeActor(actor);
                    }
                }
            }
            actorsReset = false;
        }
        // The updated flags are cleared before this frame's pass, so the rider check below only
        // counts updates made this frame.
        for (int index = 0; index < actorCount; index++) {
            Actor actor;
            if ((actor = actors[index]) != null) {
                actor.updated = false;
            }
        }
        updateCount = 0;
        for (int index = 0; index < actorCount; index++) {
            Actor actor;
            if ((actor = actors[index]) != null && actor.type != 0 && shouldUpdate(actor)) {
                // Type 23 is updated during collection, ahead of every actor in updateList.
                if (actor.type == 23) {
                    actor.update();
                } else {
                    addToUpdateList(actor);
                }
            }
        }
        for (int index = 0; index < updateCount; index++) {
            Actor actor;
            // Heroes are skipped here; on level type 2 they are updated at the end, after the
            // scroll speed is settled. If an update in this pass sets actorsReset, the remaining
            // type 22 actors wait until the next frame.
            if ((actor = updateList[index]) != null && Actor.heroes[0] != actor && Actor.heroes[1] != actor && Actor.heroes[2] != actor && (!actorsReset || actor.type != 22)) {
                actor.update();
                // A rider is updated right after its mount, and only if nothing has updated it yet
                // this frame.
                if (actor != null && actor.rider != null && !actor.rider.updated) {
                    actor.rider.update();
                }
            }
        }
        if (3 == levelTypes[level] && mountFront != null && mountBack != null) {
            mountFront.update();
            mountBack.update();
        } else if (2 == levelTypes[level] && !eventActive) {
            // Speed and block are reset every frame before the heroes' updateCamera calls, which
            // may change them. With scrollAccel 1 and no change from the heroes, the speed ends at
            // -270 - 128 = -398.
            Actor.scrollSpeed = -270;
            Actor.scrollBlock = 0;
            for (int index = 0; index < 3; index++) {
                if (Actor.heroes[index] != null) {
                    Actor.heroes[index].updateCamera();
                }
            }
            if (Actor.scrollSpeed >= 0) {
                Actor.scrollSpeed = 0;
            }
            if (Actor.scrollBlock == 0) {
                if (Actor.allReady()) {
                    // Speeds at or below -768 are clamped to -768 and scrollAccel drops to 0. The
                    // zero check below raises it back to 1 on the next accelerating pass.
                    if (Actor.scrollSpeed > -768) {
                        if (Actor.scrollAccel == 0) {
                            Actor.scrollAccel++;
                        }
                        Actor.scrollSpeed += -128 * Actor.scrollAccel;
                    } else {
                        Actor.scrollSpeed = -768;
                        Actor.scrollAccel = 0;
                    }
                } else if (Actor.scrollSpeed != 0) {
                    Actor.scrollSpeed = -270;
                }
            }
            for (int index = 0; index < 3; index++) {
                if (Actor.heroes[index] != null) {
                    Actor.heroes[index].update();
                }
            }
        }
        if (Actor.timedEvent && Actor.eventId != -1) {
            Actor.eventTicks++;
            if (Actor.eventTicks >= Actor.eventDelay) {
                Actor.fireEvent();
            }
        }
    }

    private static void updateGame() {
        if (isKeyPressed(2048) && cheatsEnabled) {
            if (!Actor.godMode) {
                Actor.godMode = true;
                Actor.invincible = true;
                godModeValue = 50000;
            } else {
                Actor.godMode = false;
                Actor.invincible = false;
            }
            // Turning god mode off also clears oneHitKill. Key 1024 toggles it only while god mode
            // is on.
            if (!Actor.godMode) {
                Actor.oneHitKill = false;
            }
        }
        if (Actor.godMode && isKeyPressed(1024)) {
            Actor.oneHitKill = !Actor.oneHitKill;
        }
        if (eventType == 5) {
            helpSeen = true;
        }
        // While a dialog is open the world is frozen: only the dialog actor updates and quakes
        // pause.
        if (hasDialog()) {
            updateDialog();
            if (Actor.dialogActor != null) {
                Actor.dialogActor.update();
            }
        } else {
            if (quakeTime > 0) {
                updateQuake();
            }
            updateActors();
        }
        // Runs every remaining dialog step within this one frame.
        if (skipDialog) {
            while (hasDialog()) {
                updateDialog();
            }
            skipDialog = false;
        }
        // The frame is drawn before the menu keys are checked, so screens 14 and 31 open over the
        // current frame.
        drawGame();
        if (isKeyPressed(262144) && !eventActive && !hasDialog()) {
            menuCursor = 0;
            // 400 is Player.STARTED: remember whether the music was playing
            if (currentTrack >= 0 && players != null && players[currentTrack].getState() == 400) {
                resumeMusic = true;
            } else {
                resumeMusic = false;
            }
            setScreen(14);
            return;
        }
        if (isKeyPressed(131072) && !eventActive && !hasDialog()) {
            setScreen(31);
            return;
        }
        if (Actor.godMode && message == null) {
            font.palette = 0;
            font.drawString(graphics, "is GOD MODULE!", 317, 20, 9);
        }
        // A pending mode is applied once and then cleared; otherwise mode 2 is applied every
        // frame.
        if (pendingMode != -1) {
            applyMode(pendingMode);
            pendingMode = -1;
            return;
        }
        applyMode(2);
    }

    private static int layerOf(int index) {
        return index / 1;
    }

    // Each cloud uses four slots: x (8.8 fixed point), y, frame and speed.
    private static void spawnClouds(boolean anywhere) {
        for (int index = 0; index < 3; index++) {
            if (clouds[index * 4 + 2] < 0) {
                int layer = layerOf(index);
                // Each cloud index is its own layer. Layers 0 to 2 get baseY 40, 60 and 80 and
                // speeds of -16, -32 and -64 in 8.8, so at most a quarter pixel per tick.
                int baseY = 40 + layer * 60 / 3;
                clouds[index * 4 + 2] = random(0, 2);
                if (anywhere) {
                    clouds[index * 4 + 0] = random(-80, 400) << 8;
                } else {
                    // + binds tighter than <<, so this is (320 + r) << 8. With r = 80 the cloud
                    // starts at x 400, past the 320-pixel screen. Cloud x has no camera term,
                    // while floater x includes cameraX.
                    clouds[index * 4 + 0] = 320 + random(80, 320) << 8;
                }
                clouds[index * 4 + 1] = random(baseY, baseY + 20);
                clouds[index * 4 + 3] = -(16 << layer);
            }
        }
    }

    private static void resetClouds() {
        for (int index = 0; index < 3; index++) {
            // Each pass frees one slot, and spawnClouds refills every free slot. All three clouds
            // end up placed anywhere across the screen.
            clouds[index * 4 + 2] = -1;
            spawnClouds(true);
        }
    }

    private static void drawFloaters() {
        if (!floatersEnabled()) {
            return;
        }
        for (int index = 0; index < 3; index++) {
            if (floaters[index * 4 + 2] >= 0) {
                sprites[Actor.spriteIndex[24]].palette = 0;
                sprites[Actor.spriteIndex[24]].drawFrame(graphics, floaters[index * 4 + 2], (floaters[index * 4 + 0] >> 8) - cameraX, floaters[index * 4 + 1] - cameraY, 0, 0, 0);
                // Floaters stay still while screens 14 or 31 draw over the game. A frame of -1
                // frees the slot once the floater leaves -80..640 by -53..373 around the camera.
                if (screenState != 14 && screenState != 31) {
                    floaters[index * 4 + 0] += floaters[index * 4 + 3];
                    if ((floaters[index * 4 + 0] >> 8) - cameraX < -80 || (floaters[index * 4 + 0] >> 8) - cameraX > 640
                            || floaters[index * 4 + 1] - cameraY < -53 || floaters[index * 4 + 1] - cameraY > 373) {
                        floaters[index * 4 + 2] = -1;
                    }
                }
            } else {
                // Refills every free slot, not only this one, entering from the right.
                spawnFloaters(false);
            }
        }
    }

    private static void spawnFloaters(boolean anywhere) {
        for (int index = 0; index < 3; index++) {
            if (floaters[index * 4 + 2] < 0) {
                floaters[index * 4 + 2] = random(0, 2);
                if (anywhere) {
                    floaters[index * 4 + 0] = random(-80, 400) + cameraX << 8;
                } else {
                    floaters[index * 4 + 0] = 320 + random(80, 320) + cameraX << 8;
                }
                floaters[index * 4 + 1] = random(240, 290) + cameraY;
                // -64 to -256 in 8.8 fixed point is a quarter of a pixel to one pixel leftward per
                // tick.
                floaters[index * 4 + 3] = -random(64, 256);
            }
        }
    }

    private static void drawGame() {
        if (Actor.scrolling) {
            // The far layer moves at 1/64 of the camera speed and the mid layer at 1/8. The mid
            // layer wraps within midLayerWidth * 16.
            drawFarLayer(cameraX + Actor.scrollX >> 6, 20, true);
            drawTileLayer((cameraX + Actor.scrollX >> 3) % (midLayerWidth * 16), 20, 2);
            drawTileLayer(cameraX + Actor.scrollX % 320, cameraY, 1);
        } else if (levelTypes[level] == 3) {
            // backgroundMode -2 hides the far layer and -1 the mid layer. In other level types, -3
            // hides both and fills black; any other value offsets the mid layer vertically.
            if (backgroundMode != -2) {
                drawFarLayer(cameraX >> 6, 20, true);
            }
            if (backgroundMode != -1) {
                drawTileLayer((cameraX >> 3) % (midLayerWidth * 16), 20, 2);
            }
            if (level == 9) {
                setClip(0, 0, 320, 213);
                drawMidground();
                drawTileLayer(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            } else {
                drawTileLayer(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            }
        } else {
            if (backgroundMode != -3 && backgroundMode != -2) {
                // Maps the camera range over worldWidth - 21 onto farLayerWidth - 21. With world
                // 121, far 41 and cameraX 50 this gives 50 * 20 / 100 = 10. worldWidth must not be
                // 21, and worldHeight must not be 15 or 14.
                drawFarLayer(cameraX * (farLayerWidth - 21) / (worldWidth - 21), cameraY * (farLayerHeight - 15) / (worldHeight - 15), true);
            } else {
                setColor(0);
                fillArea(0, 0, 320, 213);
            }
            if (backgroundMode != -1 && backgroundMode != -3) {
                drawTileLayer((cameraX >> 3) % (midLayerWidth * 16), (cameraY + backgroundMode) * (midLayerHeight - 14) / (worldHeight - 14), 2);
            }
            drawMidground();
            drawTileLayer(cameraX, cameraY < 0 ? 0 : cameraY, 1);
        }
        // In phases 0 and 1 the boss bar is drawn before the scene, so actors cover it. In later
        // phases the intro is drawn over the scene.
        if (bossActive && bossPhase <= 1) {
            drawBossBar(2 - bossPhase, false, bossValue);
        }
        drawScene();
        if (bossActive && bossPhase > 1) {
            Actor.boss.drawIntro();
        }
        for (int index = 0; index < layerCount; index++) {
            if (layerVisible[index] == 1) {
                drawLayer(index, cameraX, cameraY);
            }
        }
        // The clip is reset before the overlays because level 9 narrows it.
        resetClip(0, 0, 320, 213);
        if (eventActive && (eventType == 9 || eventType == 12)) {
            drawMarker(Actor.markerFrame, eventType, (Actor.markerLeft + Actor.markerRight >> 1) - cameraX, Actor.markerTop + 120 - cameraY);
        }
        if (!hasDialog() && !Actor.cinematic && !Actor.fading) {
            if (player.action == 24) {
                drawBubble(3, player.x - cameraX, player.y - cameraY - 30, 80);
            } else if (player.action == 32) {
                drawBubble(4, player.x - cameraX + (player.facingLeft ? -40 : 40), player.y - cameraY - 50, 80);
            }
        }
        if (eventActive) {
            if (eventType >= 6 && eventType <= 8) {
                drawBubble(eventType - 6, player.x - cameraX + (player.facingLeft ? -20 : 20), player.y - cameraY - 55, 60);
            } else if (eventType == 13) {
                Actor.boss.drawIntro();
            } else if (eventType == 3) {
                drawBossBar(eventValue, true, 0);
            } else if (eventType == 1) {
                Actor.drawObjective();
            } else if (eventType == 2) {
                drawMap();
            } else if (eventType == 10) {
                drawBossBar(2, true, 0);
            } else if (eventType == 11) {
                drawBossBar(1, true, 0);
            }
        }
        if (Actor.iconTime > 0) {
            drawIcon(Actor.iconId, player.x - cameraX, player.y - cameraY + 0 - 64);
        }
        for (int index = 0; index < drawCount; index++) {
            Actor actor;
            if ((actor = drawList[index]) == null) {
                System.out.println("null actor in s_paintActors");
            }
            if ((actor.flags & 0x1000) != 0 && actor.type != 41) {
                actor.draw();
            }
            if (actor.mount != null) {
                actor.mount.drawOverlay();
            }
        }
        drawFloaters();
        drawEffects();
        drawParticles();
        if (eventActive && eventType == 14) {
            setClip(0, 0, 320, 213);
            drawEventOverlay();
        }
        drawFade();
        if (eventType == 5 && eventActive) {
            drawHelp();
        }
        if (eventActive) {
            if (eventType == 17) {
                drawSummary();
            } else if (eventType == 18) {
                drawResult();
            }
        }
        if (hasDialog()) {
            drawDialog(eventType != 17 && showSkipHint ? getText(0, 20) : "", eventType == 5 ? getText(0, 17) : "", true);
        }
        if (player != null && player.status == 1 && screenState != 15 && !eventActive && screenState == 8) {
            player.drawTarget();
        }
        // && binds tighter than ||, so hudMode 2 draws the HUD in any state but skips the status
        // and tilt parts.
        if (!hasDialog() && message == null && introTimer <= 0 && !eventActive && screenState == 8 || Actor.hudMode == 2) {
            if (Actor.hudMode != 2 && hudEnabled) {
                drawStatus();
                // cameraTilt starts at -45, so the tilt gauge stays hidden until it rises above
                // -28.
                if (cameraTilt > -28) {
                    drawTilt();
                }
            }
            drawHud();
        }
        if (Actor.boss != null && (Actor.boss.flags & 0x80) == 0 && (Actor.boss.flags & 0x20) == 0) {
            drawBossHealth(Actor.boss.health, Actor.bossMaxHealth);
        }
    }

    static final void drawFrameBox(int x, int y, int width, int height) {
        fillPanel(x, y, width, height - 1);
        // Frame 25 sits at both ends, with the right one mirrored, and frame 26 is inset 52 px
        // from each end.
        sprites[33].drawFrame(graphics, 25, x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 25, x + width, y, 1, 0, 0);
        sprites[33].drawFrame(graphics, 26, 52 + x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 26, x + width - 52, y, 1, 0, 0);
    }

    static final void drawProgressBar(int done, int total) {
        // The bar is 160 px wide at x 80. For 40 of 79 it fills 81 px and shows 50%. total must
        // not be 0.
        fillBar(80, 175, 160, done * 160 / total, progressFrame, progressColors);
        if (font != null) {
            font.drawString(graphics, new StringBuffer().append("").append(done * 100 / total).append("%").toString(), 160, 190, 17);
        }
    }

    private static void drawLoading(boolean showPrompt, int total) {
        resetClip(0, 0, 320, 213);
        drawFrameBox(0, 0, 320, 213);
        Actor.drawSpinner(160, 106, 160, 106, 44, 36, frameCount * 5, true);
        font.palette = 5;
        if (level != 16) {
            String title = getText(0, 71 + loadingTextIndex);
            font.drawWrapped(graphics, title, 160, 20, 17, 132, 0, -1);
        }
        // frameCount doubles as progress. While it is at most total, the bar shows and loadDone is
        // held false.
        if (frameCount <= total) {
            drawProgressBar(frameCount, total);
            loadDone = false;
            return;
        }
        // Blinking prompt once loading is complete
        if (frameCount % 10 < 5 && showPrompt) {
            // On for 5 frames, off for 5.
            font.drawString(graphics, getText(0, 10), 160, 175, 17);
        }
    }

    private static void updateLoading() {
        drawLoading(true, 79);
        // drawLoading resets loadDone on every frame while frameCount is at most 79. A true result
        // from loadStep only sticks once the count passes 79, so loadStep is called again with
        // each new frameCount until then.
        if (!loadDone && loadStep(frameCount)) {
            loadDone = true;
        }
        if (loadDone && anyKeyPressed()) {
            startGame();
            introTimer = 106;
            introStep = 0;
            setScreen(8);
            introPhase = 2;
        }
        System.gc();
    }

    private static void handleMenu(int menu) {
        // Some items take two presses: the first sets confirming, then 262144 confirms and 131072
        // cancels.
        if (confirming) {
            if (isKeyPressed(131072)) {
                confirming = false;
                frameCount = 0;
                confirmType = 0;
                resetKeys();
                return;
            }
            if (isKeyPressed(262144)) {
                // Music stops on confirm except when exiting.
                if (menuItems[menu][menuCursor] != 13) {
                    playMusic(-1);
                }
                confirming = false;
                if (menuItems[menu][menuCursor] == 9) {
                    screenState = 11;
                } else if (menuItems[menu][menuCursor] == 13) {
                    exitGame();
                } else if (menuItems[menu][menuCursor] == 0) {
                    resetGame();
                    setScreen(2);
                } else if (menuItems[menu][menuCursor] == 1) {
                    loadGame();
                }
                resetKeys();
                return;
            }
        } else {
            if (isKeyPressed(131072)) {
                if (menu == 1) {
                    setScreen(8);
                }
                resetKeys();
                return;
            }
            if (isKeyPressed(327712)) {
                switch (menuItems[menu][menuCursor]) {
                    case 0:
                        confirming = true;
                        break;
                    case 1:
                        // A positive short at offset 16 means saved progress exists, so this asks
                        // confirmation type 7 first. Otherwise screen 20 opens directly.
                        if (readShort(saveData, 16) > 0) {
                            confirming = true;
                            confirmType = 7;
                            break;
                        }
                        setScreen(20);
                        break;
                    case 2:
                        backgroundImage = null;
                        level = readByte(saveData, 14);
                        stage = readByte(saveData, 15);
                        levelCleared = readShort(saveData, 24) == 1;
                        replayLevel = true;
                        // A cleared level below 10 resumes at the next level as a fresh play, not
                        // a replay.
                        if (levelCleared && level < 10) {
                            level++;
                            replayLevel = false;
                        }
                        if (readShort(saveData, 16) > 0) {
                            loadSavedLevel();
                        } else {
                            newLevel();
                        }
                        setScreen(9);
                        break;
                    case 3:
                        level = readByte(saveData, 14);
                        for (int index = 0; index < 3; index++) {
                            Actor.scores[index] = 0;
                        }
                        if (readShort(saveData, 16) > 0) {
                            loadSavedLevel();
                        } else {
                            newLevel();
                        }
                        nextStage = 11;
                        initLevel(levelCleared);
                        if (allStagesUnlocked) {
                            stage = 11;
                        } else {
                            stage = readByte(saveData, 15);
                        }
                        setScreen(19);
                        break;
                    case 4:
                        if (Platform.isFirstOptionAvailable()) {
                            setFlag(16);
                            // The options byte is stored at offset 10 and saved before the option
                            // opens.
                            writeByte(saveData, 10, (int) (byte) optionsByte);
                            saveSettings(true);
                            setScreen(7);
                            int step = 0;
                            Platform.openFirstOption(new StringBuffer().append(getText(0, 25)).append("...").toString(), 0);
                        }
                        break;
                    case 5:
                        if (Platform.isSecondOptionAvailable()) {
                            setFlag(32);
                            writeByte(saveData, 10, (int) (byte) optionsByte);
                            saveSettings(true);
                            setScreen(7);
                            int step = 0;
                            Platform.openSecondOption(new StringBuffer().append(getText(0, 25)).append("...").toString(), 0);
                        }
                        break;
                    case 6:
                        soundOn = !soundOn;
                        frameCount = 0;
                        if (!soundOn) {
                            stopSound();
                            break;
                        }
                        if (soundOn) {
                            if (menu == 1) {
                                playMusic(8);
                                break;
                            }
                            playSound(0, 1);
                        }
                        break;
                    case 7:
                        menuCursor = 0;
                        playMusic(-1);
                        setScreen(5);
                        break;
                    case 8:
                        setScreen(6);
                        break;
                    case 9:
                        stopSound();
                        confirming = true;
                        confirmType = 6;
                        break;
                    case 12:
                        setScreen(8);
                        break;
                    case 13:
                        confirming = true;
                        break;
                    default:
                        break;
                }
                // Items 6 and 12 are exempt, so the track the sound toggle starts with
                // playMusic(8) keeps playing. Every other item stops music here, even after
                // changing screen.
                if (menuItems[menu][menuCursor] != 12 && menuItems[menu][menuCursor] != 6) {
                    playMusic(-1);
                }
                resetKeys();
            }
        }
    }

    private static void initSprites() {
        sprites = new Sprite[52];
        setScreen(1);
    }
}
