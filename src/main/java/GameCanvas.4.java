import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    static Sprite font;
    private static Sprite battleRenderer;
    public static Sprite[] sprites;
    private static Image cachedImage;
    private static Image logoImage;
    public static Random random;
    public static Graphics graphics;
    public static int cameraTilt = -45;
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
    public static int returnState;
    public static int stateTimer;
    public static long currentKeys;
    public static boolean running = true;
    static int frameCounter2;
    public static int centerY;
    static final int[] highlightColors;
    public static int enemyHp;
    static final int[] colorTable;
    public static int dragX;
    public static int pendingCost;
    public static int selectedRow;
    public static Actor player;
    static int lastAction;
    static int lastTarget;
    static int lastResult;
    private static boolean confirmFlag;
    private static Image dialogImage;
    private static Sprite cursorImage;
    public static int damageDealt;
    public static int selectedShip;
    public static int healingDone;
    public static int animTick;
    public static int[] comboTable;
    public static int spendAmount;
    public static final int[] pointTable;
    public static boolean showingResult;
    public static final int[] colorPalette;
    public static final int[] glowPalette;
    private static boolean endFlag;
    static final int[] difficultyTable;
    public static int currentLevelIndex;
    public static int bonusCount;
    public static boolean gameStarted;
    public static int curtainTarget;
    public static boolean flagW;
    public static boolean flagX;
    public static boolean flagShown;
    public static int headerY;
    public static int ammo;
    public static int chapterId;
    public static int combo;
    public static int scrollSpeed;
    public static int sceneCounter;
    public static int[] actorFlags2;
    public static int actorCount;
    static byte[] animationLoops;
    public static Actor player2;
    public static Actor bossObject;
    public static Actor boss;
    public static Actor exitActor;
    public static int actorCapacity;
    public static int paintCapacity;
    public static int updateCapacity;
    public static Actor[] actorList;
    public static int actorListSize;
    public static Actor[] actorsToPaint;
    public static int paintCount;
    public static Actor[] bullets;
    public static int bulletTotal;
    public static Actor[] cineActors;
    public static int cineActorCount;
    public static int effectCap;
    private static String[][] stringTable;
    public static int frameIndex;
    private static byte[][] levelData;
    static byte[] saveBuffer;
    public static int levelIndex;
    public static int cursorCol;
    public static boolean isVibrating;

    /**
     * Each call performs at most one loading step, chosen by stateTimer; the steps sit 5 ticks
     * apart, so the work is spread over many frames, and 47 is the final value passed to the
     * progress bar.
     */
    private static void drawSplash() {
        setClip(0, 0, 320, 213);
        setColor(0xffffff);
        fillRect(0, 0, 320, 213);
        try {
            // The logo is created only on tick 1 and only while it is null; a load failure is
            // printed and drawing carries on with whatever dialogImage holds.
            if (stateTimer == 1 && dialogImage == null) {
                dialogImage = Image.createImage("/logo.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        drawImage(dialogImage, 160, 106, 3);
        drawProgress(stateTimer, 47);
        if (stateTimer == 2) {
            loadTitleSprite();
            return;
        }
        if (stateTimer == 7) {
            loadMusic();
            return;
        }
        if (stateTimer == 12) {
            loadHudSprites();
            return;
        }
        if (stateTimer == 17) {
            loadSprite17();
            Messenger.show(AppContext.midlet, AppContext.display, 320, 213);
            String dLC;
            // GL-Censored takes precedence over BLOOD. running becomes true only for "true"
            // (trimmed, any case) or, failing that, BLOOD equal to "0"; if neither property
            // exists, running keeps its current value.
            if ((dLC = ((MIDlet) AppContext.midlet).getAppProperty("GL-Censored")) != null) {
                running = dLC.trim().toLowerCase().compareTo("true") == 0;
                return;
            }
            if ((dLC = ((MIDlet) AppContext.midlet).getAppProperty("BLOOD")) != null) {
                running = dLC.trim().toLowerCase().compareTo("0") == 0;
                return;
            }
        } else {
            if (stateTimer == 22) {
                persistSeed(false);
                return;
            }
            if (stateTimer == 27) {
                loadTexts(0);
                return;
            }
            if (stateTimer == 32) {
                loadSinTable();
                return;
            }
            if (stateTimer == 37) {
                loadAnimFrames();
                return;
            } else if (stateTimer == 42) {
                return;
            }

            if (stateTimer >= 47) {
                dialogImage = null;
                setScreen(23);
                isVibrating = false;
            } else {
                System.gc();
            }
        }

    }

    private static void loadImage(int i1, boolean creditsFlag) {
        try {
            openResource("/1");
            if (creditsFlag) {
                cursorImage = loadBank(1);
                cursorImage.load(i1, 0, -1, -1);
                cachedImage = cursorImage.frames[i1][0];
            } else {
                cursorImage = loadBank(2);
                cursorImage.load(0, 0, -1, -1);
                logoImage = cursorImage.frames[0][0];
            }
            // The wanted frame is already held by cachedImage or logoImage, so clearing the bank's
            // slot and dropping cursorImage leaves that image intact, even when i1 is 0.
            cursorImage.frames[0][0] = null;
            cursorImage = null;
            closeStream();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void updateTitle() {
        setClip(0, 0, 320, 213);
        setColor(0);
        fillRect(0, 0, 320, 213);
        font.drawString(graphics, localizeText(0, 22), 160, 106, 3);
        drawMessage(localizeText(0, 16), localizeText(0, 15));
        if (isPressed(131072)) {
            isVibrating = false;
            setScreen(18);
            return;
        }
        if (isPressed(262144)) {
            isVibrating = true;
            setScreen(18);
            playTrack(0, 1);
            resetBanner();
        }
    }

    private static void initGame() {
        int j1;
        cursorCol = 0;
        levelIndex = 11;
        currentLevelIndex = 0;
        bonusCount = 0;
        setScreen(20);
        // The buffer is zeroed first so no earlier save bytes survive; the six tuning values then
        // fill consecutive shorts at offsets 64 to 74.
        for (j1 = 0; j1 < saveBuffer.length; j1++) {
            writeByte(saveBuffer, j1, 0);
        }
        resetTimers();
        writeShort(saveBuffer, 36, (short) 1);
        writeShort(saveBuffer, 64, (short) frameRate);
        writeShort(saveBuffer, 66, (short) baseAmount);
        writeShort(saveBuffer, 68, (short) cameraOffsetY);
        writeShort(saveBuffer, 70, (short) actionLimit);
        writeShort(saveBuffer, 72, (short) actionTimer);
        writeShort(saveBuffer, 74, (short) cameraLockX);
        persistSeed(true);
        restoreSaveState();
        Actor.flagW = false;
        Actor.flagX = false;
        Actor.flagShown = false;
    }

    private static void updateOptions() {
        drawScene();
        setClip(0, 0, 320, 213);
        drawWindow(81, 20, 161, 178);
        font.paletteIndex = 2;
        if (screenState == 12) {
            sprites[37].drawAnimFrame(graphics, 2, 0, 160, 93, 0, 0, 0);
        }
        font.paletteIndex = 0;
        font.drawText(graphics, localizeText(0, 27), 160, 127, 3, 132, 0, -1);
        drawMessage(localizeText(0, 16), localizeText(0, 15));
        if (isPressed(131072)) {
            resetLevel();
            persistSeed(true);
            advanceLevel(false);
            setScreen(19);
            return;
        }
        if (isPressed(262144)) {
            playTrackOnce(-1);
            startGame();
        }
    }

    private static void updateLevelSelect() {
        setClip(0, 0, 320, 213);
        drawWindow(0, 0, 320, 213);
        font.paletteIndex = 1;
        font.drawString(graphics, localizeText(0, 7), 160, 10, 17);
        font.paletteIndex = 0;
        font.drawText(graphics, localizeText(0, 31 + frameIndex), 160, 111, 3, 132, 0, -1);
        drawMessage(localizeText(0, 18), localizeText(0, 17));
        font.drawText(graphics, (frameIndex + 1) + "/" + 3, 160, 203, 17, 132, 0, -1);
        if (isPressed(270400)) {
            // The increment happens before the modulo, so 2 wraps to 0.
            frameIndex = ++frameIndex % 3;
            playTrackOnce(-1);
        }
        if (isPressed(131072)) {
            setScreen(returnState);
            frameIndex = 0;
        }
        if (isPressed(4112)) {
            // Adding 3 before the modulo keeps the index non-negative, because Java's % keeps the
            // dividend's sign. Example: from 0, -1 + 3 gives 2.
            frameIndex = (--frameIndex + 3) % 3;
            playTrackOnce(-1);
        }
    }

    public static final void updateLoading() {
        setClip(0, 0, 320, 213);
        setColor(0);
        fillRect(0, 0, 320, 213);
        font.drawText(graphics, localizeText(0, 36), 160, 106, 3, 132, 0, -1);
        drawMessage("", localizeText(0, 17));
        if (isPressed(327712)) {
            playTrackOnce(-1);
            if (Messenger.isReady()) {
                setScreen(7);
                Messenger.showMessage(localizeText(0, 25) + "...", 0);
                return;
            }
            setScreen(2);
        }
    }

    private static void updateWaiting() {
        Messenger.draw(graphics);
        int action = 0;
        if (isPressed(16388)) {
            action = 21;
        } else if (isPressed(33024)) {
            action = 32;
        } else if (isPressed(4112)) {
            action = 23;
        } else if (isPressed(8256)) {
            action = 24;
        } else if (isPressed(131072)) {
            action = 26;
        } else if (isPressed(327712)) {
            action = 25;
        }
        boolean hasAction;
        if ((hasAction = Messenger.consume(action))) {
            setScreen(2);
        }
    }

    /**
     * Type 0 has period 5 with frames 0,0,1,2,2; type 1 has period 14, holding frame 0 for 10
     * ticks and then 1..4 for one tick each; type 2 has period 16 with four ticks per frame 0..3.
     * Negative counts and unknown types give 0.
     */
    public static final int getAnimFrame(int anim, int type) {
        if (type == 0) {
            int m1 = anim % 5;
            if (m1 <= 1) {
                return 0;
            } else if (m1 <= 2) {
                return 1;
            } else {
                return 2;
            }
        }
        if (type == 1) {
            int m1x = anim % 14;
            if (m1x <= 9) {
                return 0;
            }
            if (m1x <= 10) {
                return 1;
            }
            if (m1x <= 11) {
                return 2;
            }
            if (m1x <= 12) {
                return 3;
            }
            return 4;
        }
        if (type == 2) {
            int m2 = anim % 16;
            if (m2 <= 3) {
                return 0;
            } else if (m2 > 3 && m2 < 8) {
                return 1;
            } else if (m2 >= 8 && m2 < 12) {
                return 2;
            } else if (m2 >= 12 && m2 < 17) {
                return 3;
            }
        }
        return 0;
    }

    public static final int getStatValue(int categoryType, int shipType) {
        int levelValue = 0;
        switch (categoryType) {
            case 0:
                levelValue = Actor.levelsA[shipType];
                break;
            // Ship 0's B level is reported one lower, so its cap of 4 in canUpgradeStat also reads
            // as 3 here and the price index stays inside its 3-slot block. Example: levelsB[0] = 4
            // reports 3.
            case 1:
                if (shipType == 0) {
                    levelValue = Actor.levelsB[shipType] - 1;
                    break;
                }
                levelValue = Actor.levelsB[shipType];
                break;
            case 2:
                levelValue = Actor.levelsC[shipType];
                break;
            case 3:
                levelValue = Actor.levelsD[shipType];
                break;
        }
        return levelValue;
    }

    /**
     * Caps are level < 3 for A and C, < 4 for ship 0's B (< 3 for other ships), and < 2 for D; any
     * other category can never be upgraded.
     */
    public static final boolean canUpgradeStat(int categoryType, int shipType) {
        switch (categoryType) {
            case 0:
                if (Actor.levelsA[shipType] < 3) {
                    return true;
                }
                return false;
            case 1:
                if (shipType == 0) {
                    if (Actor.levelsB[shipType] < 4) {
                        return true;
                    }
                    return false;
                }
                if (Actor.levelsB[shipType] < 3) {
                    return true;
                }
                return false;
            case 2:
                if (Actor.levelsC[shipType] < 3) {
                    return true;
                }
                return false;
            case 3:
                if (Actor.levelsD[shipType] < 2) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Applies to selectedShip, not to a parameter; categories outside 0..3 change nothing.
     */
    public static final void upgradeStat(int categoryType) {
        switch (categoryType) {
            case 0:
                Actor.levelsA[selectedShip]++;
                break;
            case 1:
                Actor.levelsB[selectedShip]++;
                break;
            case 2:
                Actor.levelsC[selectedShip]++;
                break;
            case 3:
                Actor.levelsD[selectedShip]++;
                break;
        }
        return;
    }

    public static final void drawUpgradeMenuBase(int shipType) {
        if (!endFlag) {
            drawScene();
        }
        setColor(-587202560);
        fillRect(82, 16, 158, 179);
        if (Actor.autoFlag) {
            sprites[33].drawAnimFrame(graphics, 0, getAnimFrame(animTick, 0), 160, 106, 0, 0, 0);
        } else {
            sprites[33].drawFrame(graphics, 28, 160, 106, 0, 0, 0);
        }
        // ship title
        if (shipType == 0) {
            sprites[33].drawFrame(graphics, 22, 140, 26, 0, 0, 0);
        } else {
            sprites[33].drawFrame(graphics, 23, 140, 26, 0, 0, 0);
        }
        setColor(15692292);
        drawLine(81, 34, 81, 174);
        drawLine(239, 34, 239, 174);
    }

    public static final void drawUpgradeMenu() {
        drawUpgradeMenuBase(selectedShip);
        for (int i1 = 0; i1 < 4; i1++) {
            if (Actor.fourthEnabled || i1 != 3) {
                boolean isNotUpgradable = !canUpgradeStat(i1, selectedShip);
                int upgradeLevel = getStatValue(i1, selectedShip);
                // Each ship owns 12 price slots, 3 per category. A maxed stat would index one past
                // its block, so the previous tier's price is shown instead. Example: ship 1,
                // category 2, level 1 gives 12 + 6 + 1 = 19.
                int upgradeIndex = selectedShip * 12 + i1 * 3 + upgradeLevel;
                drawStatRow(localizeText(0, 80 + i1), getStatValue(i1, selectedShip), comboTable[i1 + selectedShip * 4], pointTable[upgradeIndex + (isNotUpgradable ? -1 : 0)], 98, 71 + 24 * i1, 124, colorPalette, glowPalette, isNotUpgradable);
                if (healingDone == i1) {
                    sprites[33].drawAnimFrame(graphics, 1, getAnimFrame(stateTimer, 1), 88, 74 + i1 * 24, 0, 0, 0);
                    sprites[33].drawAnimFrame(graphics, 1, getAnimFrame(stateTimer, 1), 232, 74 + i1 * 24, 1, 0, 0);
                }
            }
        }
        sprites[31].drawAnimFrame(graphics, 9, 0, 115, 166, 0, 0, 0);
        drawNumber(bonusScore, 210, 159, false);
        font.paletteIndex = 5;

        // The hint blinks, shown for 6 of every 9 animTick values; animTick advances once per
        // draw.
        if (animTick % 9 <= 5 && !showingResult) {
            font.drawText(graphics, localizeText(0, 85), 160, 180, 3, 132, 0, -1);
        }
        ++animTick;
        if (showingResult) {
            drawMenuOverlay();
            drawMessage("", localizeText(0, 17));
        } else {
            drawMessage(localizeText(0, 18), "");
        }
        return;
    }

    public static final void drawStatRow(String string, int level, int progress, int cost, int x, int y, int width, int[] colors, int[] glow, boolean bl) {
        font.paletteIndex = 5;
        font.drawString(graphics, string + " " + localizeText(0, 84) + (level + 1), x - 6, y - 13, 20);
        int costWidth = drawNumber(cost, x + width, y - 13, false);
        // The 4-pixel gap is folded into costWidth so the icon and the progress number sit left of
        // the cost.
        sprites[33].drawFrame(graphics, 24, x + width - (costWidth += 4), y - 13, 0, 0, 0);
        drawNumber(progress, x + width - costWidth, y - 13, false);
        // cost must not be 0 here. Fill length scales with progress: width 124, progress 30, cost
        // 60 gives 62 pixels.
        drawGauge(x, y + 1, width, width * progress / cost, colors, glow);
    }

    private static boolean hasAffordableStat() {
        for (int i1 = 0; i1 < 4; i1++) {
            if (!canUpgradeStat(i1, Actor.selectedStat)) {
                continue;
            }
            int upgradeLevel = getStatValue(i1, Actor.selectedStat);
            int upgradeIndex = Actor.selectedStat * 12 + i1 * 3 + upgradeLevel;
            int i2 = pointTable[upgradeIndex];
            // Affordable means bonusScore covers what is left of the price after the progress
            // already paid in comboTable. Example: price 50, progress 20 needs at least 30.
            if (bonusScore < i2 - comboTable[Actor.selectedStat * 4 + i1]) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static void updateStatMenu() {
        if (endFlag) {
            graphics.setColor(0);
            fillRect(0, 0, 320, 213);
        }
        drawUpgradeMenu();
        if (!showingResult) {
            if (Actor.autoFlag && isPressed(12368)) {
                if (selectedShip == 0) {
                    selectedShip = 1;
                } else {
                    selectedShip = 0;
                }
            }
            // Row selection wraps around; with the fourth row disabled it cycles over 0..2 only.
            if (isPressed(16388)) {
                --healingDone;
                if (healingDone < 0) {
                    healingDone = 3;
                    if (!Actor.fourthEnabled) {
                        --healingDone;
                    }
                }
            } else if (isPressed(33024)) {
                ++healingDone;
                if (healingDone > (Actor.fourthEnabled ? 3 : 2)) {
                    healingDone = 0;
                }
            }
        }
        if ((isHeld(65568) || (Actor.godMode && isJustPressed(65568))) && !showingResult) {
            if (!canUpgradeStat(healingDone, selectedShip)) {
                // damageDealt doubles as the result code for the overlay: 0..3 name the upgraded
                // row, 4 means points ran out, 5 means the stat is already at its cap.
                showingResult = true;
                damageDealt = 5;
                finishAction();
                return;
            }
            if (bonusScore > 0) {
                boolean isUpgraded = false;
                int i3 = getStatValue(healingDone, selectedShip);
                int i4 = selectedShip * 12 + healingDone * 3 + i3;
                // instant purchase when enough points are available
                if (Actor.godMode && isJustPressed(65568) && comboTable[selectedShip * 4 + healingDone] + bonusScore >= pointTable[i4]) {
                    spendAmount = pointTable[i4] - comboTable[selectedShip * 4 + healingDone];
                    upgradeStat(healingDone);
                    showingResult = true;
                    damageDealt = healingDone;
                    bonusScore -= spendAmount;
                    if (!canUpgradeStat(healingDone, selectedShip)) {
                        comboTable[selectedShip * 4 + healingDone] = pointTable[i4];
                        return;
                    }
                    comboTable[selectedShip * 4 + healingDone] = 0;
                    return;
                }
                if (animTick % 5 == 0) {
                    ++spendAmount;
                }
                // This clamp runs before the level-up check so bonusScore never goes below 0; if
                // the same frame also completes the price, the check below overwrites damageDealt
                // with the row index.
                if (bonusScore - spendAmount <= 0) {
                    spendAmount = bonusScore;
                    showingResult = true;
                    damageDealt = 4;
                }
                // Example: price 50, progress 42, spendAmount 10 gives 52 >= 50, so only 8 is
                // spent and the stat rises one level.
                if (comboTable[selectedShip * 4 + healingDone] + spendAmount >= pointTable[i4]) {
                    spendAmount = pointTable[i4] - comboTable[selectedShip * 4 + healingDone];
                    upgradeStat(healingDone);
                    isUpgraded = true;
                    showingResult = true;
                    damageDealt = healingDone;
                }
                bonusScore -= spendAmount;
                int i5 = selectedShip * 4 + healingDone;
                comboTable[i5] += spendAmount;
                // Once a stat hits its cap, progress stays at the full price so the gauge shows
                // full; otherwise it restarts from 0 for the next tier.
                if (isUpgraded && canUpgradeStat(healingDone, selectedShip)) {
                    comboTable[selectedShip * 4 + healingDone] = 0;
                }
                sprites[17].paletteIndex = 2;
                clearRegion(0, 0, 320, 213);
                sprites[17].drawAnimFrame(graphics, 26, animTick % 7, 90, 74 + healingDone * 24, 0, 0, 0);
                sprites[17].drawAnimFrame(graphics, 26, animTick % 7, 230, 74 + healingDone * 24, 0, 0, 0);
            } else {
                spendAmount = 0;
                showingResult = true;
                damageDealt = 4;
                finishAction();
            }
        } else {
            spendAmount = 0;
        }
        if (isPressed(327712) && showingResult) {
            showingResult = false;
            finishAction();
        }
        // With endFlag set, leaving the menu starts the next level instead of returning to screen
        // 8.
        if (isPressed(131072) && !showingResult) {
            if (endFlag) {
                startLevel(true);
                endFlag = false;
                return;
            }
            setScreen(8);
            Actor.selectedStat = selectedShip;
            showingResult = false;
            finishAction();
        }
        return;
    }

    /**
     * Picks the first ship, checked in order 0 then 1, that has any stat below its cap; when none
     * qualifies, selectedShip is left unchanged.
     */
    private static boolean selectAffordableStat() {
        for (int i1 = 0; i1 < 2; i1++) {
            for (int i2 = 0; i2 < 4; i2++) {
                boolean i3;
                if (!(i3 = canUpgradeStat(i2, i1))) {
                    continue;
                }
                selectedShip = i1;
                return true;
            }
        }
        return false;
    }

    public static final void drawBox(int x, int y, int w, int h, int hh) {
        setClip(0, 0, 320, 213);
        setColor(-587202560);
        fillRect(x, y, w, h);
        setColor(15692292);
        drawRect(x - 1, y - 1, w + 1, h + 1);
        sprites[33].drawFrame(graphics, 26, x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 26, hh, y, 1, 0, 0);
        sprites[33].drawFrame(graphics, 26, x, y + h - 3, 0, 0, 0);
        sprites[33].drawFrame(graphics, 26, hh, y + h - 3, 1, 0, 0);
        sprites[33].drawFrame(graphics, 25, x, y + 2, 0, 0, 0);
        sprites[33].drawFrame(graphics, 25, w + x, y + h - 3, 3, 0, 0);
        return;
    }

    private static void updateMenuPanel() {
        setClip(0, 0, 320, 213);
        setColor(0);
        fillRect(0, 0, 320, 213);
        drawBox(88, 55, 136, 107, 225);
        drawMenuItems(1, 160, 82);
        if (confirmFlag) {
            damageDealt = 6;
            drawMenuOverlay();
        }
        handleMenuInput(1);
        // Cursor movement is frozen while the confirm overlay is shown.
        if (!confirmFlag) {
            updateMenuCursor(levelData[1].length, false);
        }
    }

    public static final void drawGauge(int x, int y, int w, int h, int[] colors, int[] fillColors) {
        int borderSize = 4;
        setColor(0);
        fillRect(x, y + 1, w + 1, borderSize + 2);
        setColor(9794829);
        drawLine(x, y, x + w, y);
        drawLine(x - 1, y + 1, x - 1, y + borderSize + 1);
        drawLine(x + w + 1, y + 1, x + w + 1, y + borderSize + 1);
        drawLine(x, y + borderSize + 2, x + w, y + borderSize + 2);
        drawRows(x + 1, y + 1, w - 2, colors);
        // h is the fill length in pixels; 2 or less draws no fill, since the fill is h - 2 wide.
        if (h > 2) {
            drawRows(x + 1, y + 1, h - 2, fillColors);
        }
        return;
    }

    public static final void drawRows(int startX, int startY, int width, int[] colors) {
        for (int i1 = 0; i1 < colors.length; i1++) {
            setColor(colors[i1]);
            drawLine(startX, startY + i1, startX + width, startY + i1);
        }
        return;
    }

    private static void startLevel(boolean isMainCharacter) {
        Actor.loaded = false;
        // The cleared loaded flag is written to save byte 772 before anything else resets.
        writeByte(saveBuffer, 772, Actor.loaded ? 1 : 0);
        int level;
        // bonusCount keeps the highest 1-based level reached, and only the main-character path
        // raises it.
        if (bonusCount < (level = currentLevelIndex + 1) && isMainCharacter) {
            bonusCount = level;
        }
        Actor.scratch[0] = 0;
        Actor.scratch[2] = 0;
        Actor.scratch[1] = 0;
        gameStarted = true;
        Actor.resetState();
        persistSeed(true);
        resetLevel();
        if (isMainCharacter) {
            advanceLevel(true);
        }
        if (isMainCharacter) {
            setScreen(19);
            return;
        }
        currentLevelIndex = 16;
        setScreen(9);
    }

    private static void paintObjects() {
        int catIndex2;
        Actor actor;
        clearRegion(0, 0, 320, 213);

        paintCount = 0;
        flagX = false;
        // Actors flagged 1024 are neither painted nor updated. Visible actors are only queued for
        // painting; the rest are updated here if they need it.
        for (catIndex2 = 0; catIndex2 < actorListSize; catIndex2++) {
            if (actorList[catIndex2] == null || (actorList[catIndex2].flags & 1024) != 0)
                continue;
            if ((actor = actorList[catIndex2]).isPainted()) {
                if (actor.type == 41) {
                    // Type 41 actors record their visibility in actorFlags2 and are never painted
                    // or updated by this loop.
                    actorFlags2[actor.slot] = 1;
                    // 4096 and 0x1000 are the same bit. Passing it to player2 keeps player2 out of
                    // the final paint pass below.
                    if ((actor.flags & 4096) != 0) {
                        player2.flags |= 4096;
                        exitActor.flags |= 4096;
                        flagX = true;
                    }
                }
                if (actor.type != 22 && actor.type != 49 && actor.type != 20 && (actor.flags & 32768) == 0 && actor.type != 40 && actor.type != 23 && actor.type != 59)
                    insertPaintObject(actor);
                continue;
            }
            if (actor.type == 41) {
                actorFlags2[actor.slot] = 0;
                continue;
            }
            if (!actor.needsUpdate) continue;
            actor.update();
        }
        // The bit is cleared only when no visible type 41 actor set it this frame and flagShown is
        // false.
        if (!flagX && !flagShown) {
            player2.flags &= 0xFFFFEFFF;
            if (exitActor != null) {
                exitActor.flags &= 0xFFFFEFFF;
            }
        }
        if (hasUnlistedPending()) {
            for (catIndex2 = 0; catIndex2 < cineActorCount; ++catIndex2) {
                if (cineActors[catIndex2] == null || ((actor = cineActors[catIndex2]).flags & 0x80) != 0)
                    continue;
                insertPaintObject(actor);
            }
        }
        if ((player2.flags & 0x80) == 0) {
            insertPaintObject(player2);
        }
        // Boss objects are drawn only on levels whose difficultyTable entry is 3.
        if (3 == difficultyTable[currentLevelIndex]) {
            if (bossObject != null && (bossObject.flags & 0x80) == 0) {
                insertPaintObject(bossObject);
            }
            if (boss != null && (boss.flags & 0x80) == 0) {
                insertPaintObject(boss);
            }
        }
        for (catIndex2 = 0; catIndex2 < paintCount; ++catIndex2) {
            if ((actor = actorsToPaint[catIndex2]) == null || (actor.flags & 0x1000) != 0 || actor.type == 41)
                continue;
            actor.paintUpdate();
        }
        return;
    }

    // keeps the paint list sorted by sortKey
    private static void insertPaintObject(Actor gameObject) {
        int objIndex;
        // The scan stops after the last entry with an equal sortKey, so equal keys keep their
        // insertion order.
        for (objIndex = 0; objIndex < paintCount && actorsToPaint[objIndex].sortKey <= gameObject.sortKey; ++objIndex) {
        }
        if (paintCount >= paintCapacity) {
            for (int i2 = 0; i2 < paintCapacity; ++i2) {
                System.out.println("paint out of bound: " + actorsToPaint[i2].type);
            }
        }
        for (int i3 = paintCount; i3 > objIndex; --i3) {
            actorsToPaint[i3] = actorsToPaint[i3 - 1];
        }
        actorsToPaint[objIndex] = gameObject;
        ++paintCount;
        return;
    }

    private static void addUpdateObject(Actor actor) {
        if (bulletTotal >= updateCapacity) {
            for (int i2 = 0; i2 < updateCapacity; ++i2) {
                System.out.println("update out of bound: " + bullets[i2].type);
            }
        }
        // The update list is filled in call order and not sorted.
        bullets[bulletTotal++] = actor;
        return;
    }
}
