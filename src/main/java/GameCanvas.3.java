import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    static Sprite font;
    private static Sprite hudFont;
    private static Sprite menuFont;
    public static Sprite[] sprites;
    public static Graphics graphics;
    public static boolean fullRedraw = false;
    public static int frameDelay = 5;
    public static int frameRate = 60;
    public static int frameCount = 0;
    public static int maxFrameRate = 60;
    public static int minFrameRate = 60;
    public static int elapsed = 0;
    public static int lastTick = 0;
    private static boolean running;
    public static int keyState;
    public static boolean inputLocked;
    static int keyCode;
    static int lastKeyCode;
    public static int effectX;
    public static int effectY;
    public static int effectStep;
    public static int fadeTimer;
    static final int[] glowColors;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int speedX;
    public static int speedY;
    public static int limitLeft;
    public static int limitRight;
    public static int limitTop;
    public static int limitBottom;
    public static int maxSpeedX;
    public static int panMode;
    public static int followState;
    public static int prevFollowState;
    public static boolean cameraFrozen;
    public static int[] viewBounds;
    public static boolean keepScrolling;
    public static boolean outsideRoom;
    public static boolean pastLeft;
    public static boolean pastRight;
    public static boolean pastTop;
    public static boolean pastBottom;
    public static boolean roomSnap;
    public static boolean roomChanged;
    public static int scrollType;
    public static boolean scrollReset;
    public static int scrollScript;
    public static int scrollTimer;
    public static boolean scrollHorizontal;
    public static int deadZoneTop;
    public static int verticalEdge;
    public static int roomState;
    public static int cameraEaseMode;
    public static final int[] panSpeeds;
    public static Actor currentRoom;
    public static Actor previousRoom;
    static int[] undoStack;
    static int undoTop;
    static int shakeY;
    static int shakeX;
    private static boolean transparentBar;
    public static int messageType;
    public static int messageValue;
    public static int messageScore;
    static final int[] levelTypes;
    public static int levelIndex;
    public static int roomIndex;
    public static int curtainTarget;
    public static int curtainPos;
    public static int stageTimer;
    public static int gameState;
    public static Actor player;
    public static int worldWidth;
    public static int worldHeight;
    private static byte[] levelData;
    private static String[][] texts;
    static boolean specialRoom;

    // Fade in, show the splash text with alpha fading, then move on.
    static final void drawSplash() {
        int alpha = 0;
        if (fadeTimer <= 10) {
            // Only the top byte of the product survives the mask. 1677721 is about 0xFFFFFF / 10,
            // so the top byte climbs from 0 to 0xFF over fadeTimer 0 to 10, with the low bytes all
            // zero.
            setColor(~0xffffff & 1677721 * fadeTimer << 8);
            fillRect(0, 0, 320, 213);
        } else if (fadeTimer <= 100) {
            setColor(0);
            fillRect(0, 0, 320, 213);
            if (fadeTimer <= 30) {
                // 838860 >> 16 is about 12.8 per frame. Alpha rises from 12 at fadeTimer 11 to 255
                // at 30, then falls from 244 at 81 to 1 at 100. Between 31 and 80 alpha is not
                // applied and the text is drawn opaque.
                alpha = 838860 * (fadeTimer - 10) >> 16;
            } else if (fadeTimer > 80) {
                alpha = 256 - (838860 * (fadeTimer - 80) >> 16);
            }
            if (fadeTimer <= 30 || fadeTimer > 80) {
                font.useAlpha = true;
                font.alpha = alpha;
            }
            font.fontStyle = 5;
            font.drawTextBox(graphics, texts[12][15], 160, 120, 17, 213, 0, -1);
            font.useAlpha = false;
        } else {
            finishSplash();
            // Runs on the first call past 100, and fadeTimer still increments afterwards.
            setGameState(6);
            curtainPos = 106;
            curtainTarget = 0;
        }
        fadeTimer++;
    }

    static final void drawFadeOut() {
        // 3276 is about 65535 / 20, so the top byte reaches 0xFF at fadeTimer 20 over all-set low
        // bytes. That is also the call on which the level starts.
        setColor(0xffffff | 3276 * fadeTimer << 16);
        fillRect(0, 0, 320, 213);
        fadeTimer++;
        if (fadeTimer == 20) {
            stopEffect();
            startLevel(false);
        }
    }

    static final void drawGlowRings(int rings, int x, int y, int width, int height) {
        for (int ring = 0; ring < rings; ring++) {
            // Each ring is one pixel further out, and rings share colours in pairs. glowColors
            // therefore needs at least (rings + 1) / 2 entries.
            setColor(glowColors[ring >> 1]);
            drawArc(x - ring, y - ring, width + 2 * ring, height + 2 * ring, 0, 360);
        }
    }

    static final void drawBlast() {
        // Once effectStep reaches 240, every later call only releases the player's pose.
        if (effectStep < 240) {
            effectStep += 30;
            // Only the top byte survives, dropping from 0xE7 at effectStep 30 to 0xBB at 240, with
            // the low bytes zero. The burst grows 30 pixels a call, 8 calls in all.
            int color = 60928 - 54 * effectStep << 16 & ~0xffffff;
            setColor(color);
            fillArc(effectX - effectStep, effectY - effectStep, 2 * effectStep, 2 * effectStep, 0, 360);
            player.holdPose();
            int rayBase = effectStep / 3;
            for (int ray = 0; ray < 20; ray++) {
                int rayLength = rayBase + randomRange(0, rayBase >> 2);
                setColor(-9150);
                // Draws 20 spokes of 2 degrees each, 18 degrees apart. Each spoke is up to a
                // quarter longer than the base, at random.
                fillArc(effectX - rayLength, effectY - rayLength, rayLength * 2, rayLength * 2, 360 * ray / 20 + 9, 2);
            }
            return;
        }
        player.releasePose();
    }

    // Shrinking burst; when it ends the spell of the given mode is cast.
    public static final void drawMagicBurst(int mode, int x, int y, int speed) {
        // -1 marks a finished burst. It is set at the end of the cast, so the spell fires only
        // once.
        if (effectStep < 0) {
            return;
        }
        if (effectStep <= 240) {
            effectStep += speed;
            // The radius shrinks from 240 toward 0 as effectStep grows by speed each call. The
            // colour uses the same top-byte fade as drawBlast.
            int radius = 240 - effectStep;
            int color = 60928 - 54 * effectStep << 16 & ~0xffffff;
            setColor(color);
            int left = x - radius;
            int top = y - radius;
            int width = 2 * radius;
            int height = 2 * radius;
            if (mode >= 0 && mode <= 2) {
                fillArc(left, top, width, height, 0, 360);
            }
            int rayBase = radius >> 2;
            if (mode != 4 && mode != 1) {
                setColor(16768066);
            } else {
                setColor(5882111);
            }
            setClip(0, 0, 320, 213);
            for (int ray = 0; ray < 20; ray++) {
                int rayLength = rayBase + randomRange(0, rayBase >> 1);
                fillArc(x - rayLength, y - rayLength, rayLength * 2, rayLength * 2, 360 * ray / 20 + 9, 2);
            }
            setClip(0, 0, 320, 213);
            return;
        }
        if (mode == 0) {
            if (player.anim == 37) {
                player.spawn(39, 17, 9, player.facingLeft ? -30 : 30, -20, 302, false);
            }
            stopEffect();
            setMagicState(-1);
        } else if (mode == 1) {
            if (player.anim == 43) {
                if (Actor.bullets == null) {
                    Actor.bullets = new Actor[4];
                }
                // The previous bolt moves to slot 3 and switches to anim 21 if it is in 18 to 20,
                // freeing slot 0 for the new bolt.
                if (Actor.bullets[0] != null) {
                    Actor.bullets[3] = Actor.bullets[0];
                    Actor.bullets[0] = null;
                    if (Actor.bullets[3].anim == 18 || Actor.bullets[3].anim == 19 || Actor.bullets[3].anim == 20) {
                        Actor.bullets[3].setAnim(21);
                    }
                }
                Actor.bullets[0] = player.spawn(39, 17, 17, !player.facingLeft ? 14 : -14, -36, 302, false);
                Actor.bullets[0].velocityX = Actor.bullets[0].facingLeft ? -2048 : 2048;
                Actor.bullets[0].activate();
            }
            stopEffect();
            setMagicState(-1);
        } else if (mode == 2) {
            player.spawn(39, 17, 67, player.facingLeft ? -30 : 30, -30, 302, false);
            stopEffect();
            setMagicState(-1);
        } else if (mode == 3) {
            if (Actor.spendMagic(Actor.magicCosts[Actor.magicSlots[Actor.selectedSlot]])) {
                Actor.attackType = 0;
                Actor.attackPhase = 2;
                player.setAction(23);
                Actor.summonCount = Actor.summonCounts[Actor.magicSlots[0]];
                Actor.summons = new Actor[Actor.summonCount];
                for (int n = 0; n < Actor.summonCount; n++) {
                    Actor.summons[n] = player.spawn(39, 17, 35, 0, -22, 302, false);
                    Actor.summons[n].flags |= 0x1000;
                    Actor.summons[n].index = n;
                    Actor.summons[n].param = 600;
                    Actor.summons[n].step = 0;
                    Actor.summons[n].variant = Actor.magicSlots[Actor.selectedSlot];
                    Actor.summons[n].counter = 0;
                    Actor.summons[n].activate();
                }
            }
            // The effect keeps running while gameState is 14.
            if (gameState != 14) {
                stopEffect();
            }
        } else if (mode == 4) {
            // These are set even when spendMagic fails.
            Actor.attackType = 1;
            Actor.attackPhase = 2;
            if (Actor.spendMagic(Actor.magicCosts[Actor.magicSlots[Actor.selectedSlot]])) {
                player.setAction(31);
                if (Actor.bullets == null) {
                    Actor.bullets = new Actor[4];
                }
                if (Actor.bullets[0] != null) {
                    Actor.bullets[3] = Actor.bullets[0];
                    if (Actor.bullets[3].anim == 18 || Actor.bullets[3].anim == 19 || Actor.bullets[3].anim == 20) {
                        Actor.bullets[3].setAnim(21);
                    }
                }
                // Slot value 1 fires three bolts: one ahead at the normal height, and two behind,
                // above and below it.
                if (Actor.magicSlots[Actor.selectedSlot] == 1) {
                    int offsetX = !player.facingLeft ? 14 : -14;
                    Actor.bullets[0] = player.spawn(39, 17, 16, offsetX, -37, 302, false);
                    Actor.bullets[1] = player.spawn(39, 17, 16, -offsetX, -52, 302, false);
                    Actor.bullets[2] = player.spawn(39, 17, 16, -offsetX, -22, 302, false);
                    for (int n = 0; n < 3; n++) {
                        Actor.bullets[n].flags |= 0x10;
                        Actor.bullets[n].velocityX = Actor.bullets[n].facingLeft ? -2048 : 2048;
                        Actor.bullets[n].activate();
                    }
                } else {
                    Actor.bullets[0] = player.spawn(39, 17, Actor.magicSlots[Actor.selectedSlot] == 2 ? 17 : 16, player.facingLeft ? -14 : 14, -37, 302, false);
                    Actor.bullets[0].flags |= 0x10;
                    Actor.bullets[0].velocityX = Actor.bullets[0].facingLeft ? -2048 : 2048;
                    Actor.bullets[0].activate();
                }
            }
            stopEffect();
        }
        effectStep = -1;
    }

    public static final void drawSparks(int mode, int x, int y) {
        // The spoke base shrinks as charge time grows: 80 at 0, 40 at 275, 0 at 550.
        int rayBase = 80 * (550 - Actor.chargeTime) / 550;
        int color;
        if (mode == 1) {
            color = 5882111;
        } else {
            color = 16768066;
        }
        graphics.setColor(color);
        for (int ray = 0; ray < 20; ray++) {
            int rayLength = rayBase + randomRange(0, rayBase >> 1);
            fillArc(x - rayLength, y - rayLength, rayLength * 2, rayLength * 2, 360 * ray / 20 + 9, 2);
        }
    }

    private static void resetCamera() {
        // Scripted scrolls in level type 2 and in level 9 keep their own camera position.
        if (scrollScript != -1 && levelTypes[levelIndex] == 2) {
            return;
        }
        if (scrollScript != -1 && levelIndex == 9) {
            return;
        }
        cameraY = 0;
        cameraX = 0;
        targetY = 0;
        targetX = 0;
        speedY = 0;
        speedX = 0;
        cameraFrozen = false;
        maxSpeedX = 0;
        updateCamera(1);
    }

    // Bit 1 of flags snaps to the player, bit 4 keeps horizontal scrolling going.
    public static final void updateCamera(int flags) {
        // Sampled once, so a change to the frozen state takes effect next call. When frozen, only
        // the shake is applied and viewBounds is left unchanged.
        int frozen = 0;
        if (isCameraFrozen()) {
            frozen = 1;
        }
        if (player != null && gameState != 18 && gameState != 17) {
            outsideRoom = false;
            pastLeft = false;
            pastRight = false;
            pastBottom = false;
            pastTop = false;
            // Room bounds are read as left, top, right, bottom and compared with the 320 by 213
            // view.
            if (scrollScript == -1 && frozen == 0 && currentRoom != null) {
                if (cameraX + 320 > currentRoom.bounds[2]) {
                    pastRight = true;
                    outsideRoom = true;
                }
                if (cameraX < currentRoom.bounds[0]) {
                    pastLeft = true;
                    outsideRoom = true;
                }
                if (cameraY + 213 > currentRoom.bounds[3]) {
                    pastBottom = true;
                    outsideRoom = true;
                }
                if (cameraY < currentRoom.bounds[1]) {
                    pastTop = true;
                    outsideRoom = true;
                }
            }
            if (outsideRoom) {
                if (roomChanged) {
                    targetY = player.posY - 160;
                    if (!pastTop && !pastBottom) {
                        // Moving right, or standing still facing right, enters at the left limit.
                        // Otherwise the view is placed against the right limit.
                        if (player.velocityX >= 0 && (player.velocityX != 0 || !player.facingLeft)) {
                            targetX = limitLeft;
                        } else {
                            targetX = limitRight - 320;
                        }
                    } else if (pastTop) {
                        targetY = limitTop;
                    } else {
                        targetY = limitBottom - 213;
                    }
                    roomSnap = true;
                } else if (shakeY == 0) {
                    targetY = player.posY - 160;
                }
                // The vertical dead zone starts 64 pixels below the camera top and is 96 pixels
                // tall. The player is only followed vertically when leaving it.
                deadZoneTop = targetY + 64;
                if (pastLeft || pastRight) {
                    cameraX = targetX;
                }
                if (pastTop || pastBottom) {
                    cameraY = targetY;
                }
                if (shakeY <= 0 && shakeX <= 0) {
                    applyCameraLimits();
                }
            } else {
                roomSnap = false;
            }
            if (!cameraFrozen && frozen == 0) {
                int holdX = 0;
                int holdY = 0;
                if (roomSnap) {
                    holdX = 1;
                    holdY = 1;
                }
                if (scrollScript != -1) {
                    if (scrollType == 0 || scrollType == 3 || scrollType >= 4 && scrollHorizontal) {
                        holdX = 1;
                    }
                    holdY = 1;
                }
                if (levelIndex == 9) {
                    if (scrollScript != -1 && scrollType >= 4 && scrollHorizontal) {
                        holdX = 1;
                        holdY = 0;
                    }
                    if (scrollScript != -1 && scrollType >= 4 && (!scrollHorizontal || scrollReset)) {
                        holdX = 1;
                        holdY = 1;
                        scrollReset = false;
                    }
                }
                if (holdX == 0) {
                    // Facing left puts the player 213 pixels from the view's left edge, and facing
                    // right puts it 106 pixels from that edge. Either way about two thirds of the
                    // width lies ahead.
                    targetX = player.facingLeft ? player.posX - 213 : player.posX - 106;
                    prevFollowState = followState;
                    followState = 0;
                    if (!player.inactive && Actor.carrier == null) {
                        // followState becomes 1 when the camera has just reached its target, and
                        // stays 2 once it was 2. State 1, and state 0 right after 1, zero speedX
                        // further down.
                        if (Math.abs(targetX - cameraX) <= 0) {
                            if (prevFollowState != 2) {
                                followState = 1;
                            } else {
                                followState = 2;
                            }
                        } else {
                            followState = 2;
                        }
                    }
                }
                if (holdY == 0) {
                    verticalEdge = -1;
                    player.updateBounds();
                    if (player.bounds[1] <= deadZoneTop) {
                        verticalEdge = 0;
                    }
                    if (player.posY >= deadZoneTop + 96) {
                        verticalEdge = 1;
                    }
                    // The band moves only when the player heads toward that edge, is blocked
                    // there, is carried or is hanging. A jump inside the band leaves the camera
                    // still.
                    if ((player.velocityY < 0 || player.isBlocked(true) || Actor.carrier != null || player.hanging) && verticalEdge == 0
                            || (player.velocityY > 0 || player.isBlocked(false) || Actor.carrier != null || player.hanging) && verticalEdge == 1) {
                        if (verticalEdge == 0) {
                            deadZoneTop = player.bounds[1];
                        } else {
                            // Aligns the band's bottom with the player's bottom bound.
                            deadZoneTop = player.bounds[3] - 96;
                        }
                        targetY = deadZoneTop - 64;
                    }
                }
                maxSpeedX = 10;
                // Snapping is skipped during a scroll script in level type 2 or level 9, the same
                // cases resetCamera leaves alone.
                if ((flags & 1) != 0 && (scrollScript == -1 || levelTypes[levelIndex] != 2) && (scrollScript == -1 || levelIndex != 9)) {
                    targetX = player.facingLeft ? player.posX - 213 : player.posX - 106;
                    if (targetX < 0) {
                        targetX = 0;
                    }
                    if (levelTypes[levelIndex] == 3 && levelIndex != 9) {
                        targetY = 0;
                    } else {
                        targetY = player.posY - 160;
                    }
                    if (targetY + 213 > worldHeight) {
                        targetY = worldHeight - 213;
                    }
                    if (targetY < 0) {
                        targetY = 0;
                    }
                    if (cameraEaseMode == 0) {
                        cameraY = targetY;
                        cameraX = targetX;
                        speedX = 0;
                        speedY = 0;
                    } else {
                        speedX = stepToward(speedX, targetX - cameraX, maxSpeedX, 2);
                        speedY = stepToward(speedY, targetY - cameraY, 32, 2);
                    }
                    deadZoneTop = targetY + 64;
                } else {
                    if (Actor.panRequested && panMode != 1 && scrollScript == -1) {
                        // Pan steps work as follows. Step 1 centres the view on the player, or
                        // first settles on the facing position if the camera is within 53 pixels
                        // of it. Step 3 returns to the facing position, and any other step ends
                        // the pan. Each stage finishes within 2 pixels.
                        if (Actor.panStep == 1) {
                            int facingX = player.facingLeft ? player.posX - 213 : player.posX - 106;
                            if (Math.abs(facingX - cameraX) < 53) {
                                if (targetX != facingX) {
                                    targetX = facingX;
                                    Actor.panSpeedIndex = 0;
                                } else {
                                    Actor.panStep++;
                                    Actor.panRequested = false;
                                }
                            } else if (Math.abs(cameraX - player.posX + 160) > 2) {
                                targetX = player.posX - 160;
                                Actor.panSpeedIndex = 1;
                            } else {
                                Actor.panStep++;
                                Actor.panRequested = false;
                            }
                        } else if (Actor.panStep == 3) {
                            int facingX = player.facingLeft ? player.posX - 213 : player.posX - 106;
                            if (Math.abs(cameraX - facingX) > 2) {
                                targetX = facingX;
                                Actor.panSpeedIndex = 2;
                            } else {
                                Actor.panStep++;
                                Actor.panStep = 0;
                                Actor.panRequested = false;
                            }
                        } else {
                            Actor.panStep = 0;
                            Actor.panRequested = false;
                        }
                    }
                    // If the player stands still and nothing is carrying, hanging, scrolling or
                    // panning, horizontal drift stops at once rather than easing out.
                    if (player.velocityX == 0 && (flags & 4) == 0 && Actor.carrier == null && !player.hanging && scrollScript == -1 && !keepScrolling && !Actor.panRequested
                            && (player.stateGroup != 1 || Actor.stageIndex != 2 || Actor.eventId != 70)) {
                        speedX = 0;
                    } else if (Actor.panRequested && scrollScript == -1) {
                        // panSpeeds holds maximum speeds at 0 to 2 and accelerations at 3 to 5,
                        // both indexed by panSpeedIndex.
                        speedX = stepToward(speedX, targetX - cameraX, panSpeeds[Actor.panSpeedIndex], panSpeeds[Actor.panSpeedIndex + 3]);
                    } else if (followState == 2) {
                        speedX = stepToward(speedX, targetX - cameraX, 10, 2);
                    } else {
                        speedX = stepToward(speedX, targetX - cameraX, maxSpeedX, 2);
                    }
                    if (followState == 1 || followState == 0 && prevFollowState == 1) {
                        speedX = 0;
                    }
                    speedY = stepToward(speedY, targetY - cameraY, 32, 2);
                    if (scrollScript != -1 && scrollType == 1) {
                        // Recomputed from the speedY just set, with a higher limit and
                        // acceleration for scroll type 1.
                        speedY = stepToward(speedY, targetY - cameraY, 40, 15);
                    }
                    if (!roomSnap && !Actor.cameraXLocked) {
                        cameraX += speedX;
                    }
                    cameraY += speedY;
                    // Scroll types 4 and above snap the scripted axis to its target instead of
                    // easing.
                    if (scrollScript != -1 && scrollType >= 4) {
                        if (scrollHorizontal) {
                            cameraX = targetX;
                        } else {
                            cameraY = targetY;
                        }
                    }
                }
            }
            if (Actor.warping && Actor.warpCentered) {
                // Centres the view on the player: 160 is half of 320, and 106 is about half of
                // 213.
                cameraX = player.posX - 160;
                cameraY = player.posY - 106;
            }
            if (frozen != 0) {
                applyShake();
                return;
            }
            // Limits are skipped after an instant snap unless the room just changed. Otherwise
            // they apply and the ease mode is reset to 0.
            if ((flags & 1) == 0 || cameraEaseMode == 1 || roomChanged) {
                applyCameraLimits();
                cameraEaseMode = 0;
            }
            updateViewBounds();
        }
    }

    public static final void updateViewBounds() {
        // Stored as left, top, right, bottom, with right and bottom exclusive.
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 320;
        viewBounds[3] = cameraY + 213;
    }

    public static final void clampToLimits() {
        // A limit of 0 or less counts as unset. Left wins over right, and a top clamp returns
        // before the bottom is checked. With limitRight 640, the camera stops at x 320.
        if (limitLeft > 0 && cameraX < limitLeft) {
            cameraX = limitLeft;
        } else if (limitRight > 0 && cameraX > limitRight - 320) {
            cameraX = limitRight - 320;
        }
        if (limitTop > 0 && cameraY < limitTop) {
            cameraY = limitTop;
            return;
        }
        if (limitBottom > 0 && cameraY > limitBottom - 213) {
            cameraY = limitBottom - 213;
        }
    }

    public static final void applyCameraLimits() {
        clampToLimits();
        // applyShake consumes one shake step per call and clamps to the world, so it runs after
        // the room limits.
        applyShake();
        // If the player is within 106 pixels of the left limit and walking right, the view is
        // pinned to that limit. This is skipped while a script or vertical shake is active, and
        // the right side mirrors it.
        if (player.posX - 106 <= limitLeft && player.velocityX > 0 && scrollScript == -1 && shakeY <= 0) {
            cameraX = limitLeft;
            return;
        }
        if (player.posX + 106 > limitRight && player.velocityX < 0 && scrollScript == -1 && shakeY <= 0) {
            cameraX = limitRight - 320;
        }
    }

    // Alternating shake offsets, then keep the view inside the world.
    private static void applyShake() {
        // The offset sign flips with the parity of the remaining count, so an even count cancels
        // out. Starting at shakeX 6, the view moves by -3, +3, -2, +2, -1, +1.
        if (shakeX > 0) {
            int half = shakeX / 2;
            int offset = half + shakeX % 2;
            if ((shakeX & 1) != 0) {
                offset = -offset;
            }
            cameraX += offset;
            shakeX--;
        }
        if (shakeY > 0) {
            int half = shakeY / 2;
            // Vertical amplitude is capped at 10 plus the odd remainder, whatever shakeY was set
            // to.
            if (half > 10) {
                half = 10;
            }
            int offset = half + shakeY % 2;
            if ((shakeY & 1) != 0) {
                offset = -offset;
            }
            cameraY += offset;
            shakeY--;
        }
        // Runs after the shake offsets, so a shake cannot push the view past the world edges. The
        // view is 320 by 213.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > worldWidth - 320) {
            cameraX = worldWidth - 320;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > worldHeight - 213) {
            cameraY = worldHeight - 213;
        }
    }

    // Accelerates the speed toward the distance, at most half of it, limited to maxSpeed.
    private static int stepToward(int speed, int distance, int maxSpeed, int accel) {
        // Worked example with accel 2 and maxSpeed 10: speed 4 with distance 30 gives 6, but
        // distance 6 gives 3, because half the distance wins once it is smaller. A distance of -1,
        // 0 or 1 halves to 0 and always returns 0, so the camera can settle one pixel short of its
        // target.
        int accelerated;
        if (distance < 0) {
            // The sign comes from the distance, not the speed. A speed running the other way is
            // only reduced by accel per call: speed -10, distance 20, accel 2 gives -8.
            accelerated = speed - accel;
        } else {
            accelerated = speed + accel;
        }
        int step = distance / 2;
        if (Math.abs(accelerated) < Math.abs(step)) {
            step = accelerated;
        }
        if (step > maxSpeed) {
            step = maxSpeed;
        } else if (step < -maxSpeed) {
            step = -maxSpeed;
        }
        return step;
    }

    public static final void enterRoom(Actor room) {
        // Cleared on every call, so it is true only for the call that actually switched rooms.
        // updateCamera reads it to snap to the new room's edge.
        roomChanged = false;
        // Re-entering the current room leaves the curtain and previousRoom as they are.
        if (currentRoom == room) {
            return;
        }
        curtainPos = 106;
        curtainTarget = 0;
        previousRoom = currentRoom;
        currentRoom = room;
        roomChanged = true;
        specialRoom = currentRoom.param == 4;
        roomIndex = room.index;
        roomState = 1;
        room.updateBounds();
    }

    // Pops (offset, value) pairs and writes the values back.
    static final void restoreUndo() {
        while (undoTop > 0) {
            // The offset sits above its value, and undoTop points at the last used slot. Entries
            // must therefore be pushed value first, then offset, each at a pre-incremented index,
            // and slot 0 is never read. Values are narrowed to a byte.
            int offset = undoStack[undoTop--];
            levelData[offset] = (byte) undoStack[undoTop--];
        }
    }

    static final void shakeVertical(int amount) {
        if (shakeY <= 0) {
            if (amount > 0) {
                shakeY = amount;
                return;
            }
            shakeY = -amount;
        }
    }

    static final void shake(int amountX, int amountY) {
        // Rounds amountX down to an even count so the horizontal shake returns to where it
        // started. 7 becomes 6, and -7 becomes -8 and then 8 after the sign flip.
        int evenX = amountX >> 1 << 1;
        // A shake already running is never extended or replaced. A negative amount is used by its
        // size.
        if (shakeX <= 0) {
            if (evenX > 0) {
                shakeX = evenX;
            } else {
                shakeX = -evenX;
            }
        }
        if (shakeY <= 0) {
            if (amountY > 0) {
                shakeY = amountY;
                return;
            }
            shakeY = -amountY;
        }
    }

    static final void drawSoftKeys(String rightLabel, String leftLabel) {
        drawSoftKeys(rightLabel, leftLabel, false);
    }

    static final void drawSoftKeys(String rightLabel, String leftLabel, boolean labelsOnly) {
        if (!labelsOnly) {
            // The bar covers the bottom 13 rows of the 213-row view. labelsOnly skips it and draws
            // the labels over whatever is there.
            setClip(0, 200, 320, 13);
            if (!transparentBar) {
                setColor(0);
                fillRect(0, 200, 320, 13);
            }
            setColor(15692292);
            drawRect(0, 200, 319, 11);
            sprites[33].drawFrame(graphics, 26, 1, 200, 0, 0, 0);
            sprites[33].drawFrame(graphics, 71, 160, 200, 0, 0, 0);
            sprites[33].drawFrame(graphics, 26, 319, 200, 1, 0, 0);
        }
        font.fontStyle = 0;
        if (leftLabel != null && leftLabel != "") {
            font.drawText(graphics, leftLabel, 2, 203, 20);
        }
        if (rightLabel != null && rightLabel != "") {
            font.drawText(graphics, rightLabel, 318, 203, 24);
        }
    }

    private static void drawMessage() {
        setColor(-2013265920);
        setClip(0, 0, 320, 213);
        fillRect(0, 0, 320, 213);
        drawPanel(0, 68, 320, 68);
        sprites[33].drawFrame(graphics, 25, 0, 68, 0, 0, 0);
        sprites[33].drawFrame(graphics, 25, 320, 68, 1, 0, 0);
        sprites[33].drawFrame(graphics, 26, 0, 68, 0, 0, 0);
        sprites[33].drawFrame(graphics, 26, 320, 68, 1, 0, 0);
        font.fontStyle = 5;
        switch (messageType) {
            case 0:
            case 1:
            case 2:
            case 3:
                {
                    String text = getText(0, 87 + messageType);
                    int rank = getRank(messageScore, messageValue);
                    if (messageType == 1) {
                        // The appended text index counts down from 91 + rank by messageValue.
                        text = new StringBuffer().append(text).append(" ").append(getText(0, 91 + rank - messageValue)).toString();
                    }
                    // '#' is replaced by the rank as a digit
                    String shown = text.replace('#', (char) (rank + 1 + 48));
                    font.drawTextBox(graphics, shown, 160, 102, 3, 240, 0, -1);
                    break;
                }
            case 4:
                {
                    font.drawTextBox(graphics, getText(0, 86), 160, 102, 3, 240, 0, -1);
                    break;
                }
            case 5:
                {
                    font.drawTextBox(graphics, getText(0, 95), 160, 102, 3, 240, 0, -1);
                    break;
                }
            case 6:
                {
                    font.drawTextBox(graphics, getText(0, 14), 160, 102, 3, 240, 0, -1);
                    break;
                }
            case 7:
                {
                    font.drawTextBox(graphics, getText(0, 37), 160, 102, 3, 240, 0, -1);
                    break;
                }
            default:
                break;
        }
        drawSoftKeys(getText(0, 16), getText(0, 15));
    }
}
