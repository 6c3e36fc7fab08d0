import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A full-screen canvas that keeps all game state in static fields, so every instance shares it.
 * paint chooses a painter from mode on each frame.
 */
final class GameCanvas extends Canvas implements Runnable
{
    static Sprite font;
    private static Sprite smallFont;
    private static Sprite menuSprite;
    private static Sprite hudSprite;
    private static Sprite effectSprite;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image titleImage;
    private static Image logoImage;
    public static Random random;
    public static Graphics graphics;
    public static boolean painted;
    static int frameDelta;
    public static int[] pixelBuffer;
    public static Image bufferImage;
    long lastPaintTime;
    public static int bannerX = -120;
    public static int bannerPause = 80;
    public static boolean bannerActive = false;
    public static final int[] greenColors = {-16711936, -16733696, -16261377, -16759862};
    /**
     * Three closed diamonds around (160, 90) as x,y pairs. Each repeats its first point at the end
     * and is drawn one pixel inside the one before.
     */
    public static int[] outlinePoints = {126, 90, 160, 56, 194, 90, 160, 124, 126, 90, 127, 90, 160, 57, 193, 90, 160, 123, 127,
            90, 128, 90, 160, 58, 192, 90, 160, 122, 128, 90};
    /**
     * Four corners of a diamond around (160, 90), 43 px out horizontally.
     */
    public static int[] framePoints = {117, 90, 160, 47, 203, 90, 160, 133};
    public static boolean inCombo = false;
    /**
     * Kept between -45 and 0 by updateComboTimer.
     */
    public static int cameraTilt = -45;
    public static int comboTimer;
    public static int scrollSpeed = 5;
    public static int originX = 60;
    public static int originY = 60;
    public static int originOffset = 0;
    public static int targetX = 60;
    public static int targetY = 60;
    public static int targetOffset = 0;
    public static int moveStep = 0;
    public static long startTime = 0L;
    private static int selectedItem;
    private static int modeParam;
    private static boolean paused;
    private static int scrollOffset = 0;
    private static int scrollTarget = 0;
    private static int scrollStepSize = 5;
    public static int mode;
    public static int nextMode;
    public static int frameCount;
    public static long levelStartTime;
    public static long levelTime;
    public static boolean soundEnabled = true;
    public static boolean exitRequested;
    static int selectedIndex = -1;
    static int menuIndex;
    static int menuCount;
    public static int centerX;
    public static int centerY;
    public static int centerOffset;
    static final int[] highlightColors;
    static final int[] lightColors;
    public static int colorIndex;
    public static int colorTimer;
    static final int[] fadeColors;
    public static int cameraX;
    public static int cameraY;
    public static int worldWidth;
    public static int worldHeight;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int scrollX;
    public static int scrollY;
    public static int shakeAmount;
    public static int menuCursor;
    public static int menuScroll;
    public static int curtainStep;
    public static boolean curtainClosing;
    public static int[] curtainHeights;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    public static boolean keySoftRight;
    public static boolean keyStar;
    public static boolean keyPound;
    public static int keyCode;
    public static boolean keyHeld;
    public static int pressedKey;
    public static int releasedKey;
    public static boolean keysReleased;
    public static int keyRepeatTimer;
    public static int touchX;
    public static int touchY;
    public static int touchState;
    public static final int[] stateFrameCounts;
    public static Actor cursorActor;
    public static Actor targetActor;
    static int[] particleData;
    static int curtainIndex;
    static int particleCount;
    static int particleIndex;
    private static boolean loading;
    private static boolean loaded;
    private static Image iconImage;
    private static Sprite iconSprite;
    public static int score;
    public static int displayedScore;
    public static int highScore;
    public static int comboCount;
    public static int[] comboHistory;
    public static int comboIndex;
    public static final int[] scoreRewards;
    public static boolean scoreChanged;
    public static final int[] skyColors;
    public static final int[] glowColors;
    private static boolean flashOn;
    static final int[] enemyTypes;
    public static int level;
    public static int stageIndex;
    public static boolean stageCleared;
    public static boolean stageFailed;
    public static boolean stageStarted;
    public static int[] stageResults;
    public static int[] stageScores;
    public static int stageCount;
    public static final int[] fireColors;
    private static int fireTimer;
    public static boolean victory;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int fadeStep;
    public static boolean forceCombo;
    public static boolean shakeRequested;
    public static boolean shakeActive;
    public static boolean shakeDone;
    public static int shakeTimer;
    public static String message;
    public static String caption;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static int messageColor;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogTimer;
    public static Actor bossActor;
    public static int[] trailX;
    public static int[] trailPoints;
    public static int trailCount;
    public static int[] sparkData;
    public static int sparkCount;
    public static Actor[] effects;
    public static final int[] groundColors;
    public static final int[] grassColors;
    public static final int[] hillColors;
    public static final int[] sunsetColors;
    private static int[] levelUpCosts;
    private static int[] damageColors;
    private static Image overlayImage;
    static byte[] animFrames;
    static byte[] animFlags;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static boolean offscreenDirty;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static Actor player;
    public static Actor partner;
    public static Actor enemy;
    public static Actor leader;
    public static Actor selectedActor;
    public static int maxActors;
    public static int maxBullets;
    public static int maxItems;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] bullets;
    public static int bulletCount;
    public static Actor[] items;
    public static int itemCount;
    public static int[] actorOrder;
    public static int activeCount;
    public static int maxEffects;
    public static Actor[] pooledEffects;
    public static int pooledCount;
    public static byte[] actorFlags;
    static short[] spawnQueue;
    public static byte[] mapData;
    private static String[] resourcePaths;
    private static int[] tileFrames;
    public static short[][] waveData;
    public static short[] waveTimes;
    public static int waveIndex;
    public static short[] waveCounts;
    private static boolean waveDone;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    private static byte[] tileLayer;
    private static byte[] objectLayer;
    private static byte[] collisionLayer;
    private static byte[] decorLayer;
    private static byte[] spawnLayer;
    private static byte[] triggerLayer;
    private static byte[] pathLayer;
    private static byte[] lightLayer;
    private static byte[] shadowLayer;
    public static int spawnX;
    public static int spawnY;
    public static int exitX;
    public static int exitY;
    private static final String[] soundPaths;
    static int[] soundIds;
    public static int[][] musicTable;
    private static String[][] textTable;
    public static final int[] textOffsets;
    private static String currentLanguage;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static short recordLength;
    private static int[] recordOffsets;
    private static short recordCount;
    private static short[] recordIds;
    private static int recordIndex;
    private static byte[] readBuffer;
    static byte[] saveData;
    static int saveSize;
    static long saveTime;
    static long playTime;
    static byte[] settingsData;
    static int settingsSize;
    private static short[] unlockedStages;
    private static int unlockedCount;
    public static int totalStars;
    private static byte[][] menuLayouts;
    static int menuLayout;
    static boolean menuOpen;
    public static byte[][][] frameData;
    public static short[] frameOffsets;
    public static short[] frameDurations;
    public static int[][] hitBoxes;
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean muted;
    public static int currentTrack;
    public static int trackVolume;
    public static int trackLoop;
    public static int[] rankScores;
    public static byte[] rankLevels;
    public static boolean firstRun;
    static final int[] itemPrices;
    static int itemIndex;
    static boolean shopOpen;
    static boolean shopConfirm;
    static int shopCursor;
    static int shopScroll;
    static final int[] keyMasks;
    static final int[] keyCodes;
    static boolean keyMapped;
    static final int dataSize;
    static byte[] stateBuffer;
    public static boolean stateSaved;
    public static int bonusScore;
    static int hitCount;
    static int missCount;
    static int maxCombo;
    static int killCount;
    static int collectedCount;
    static int damageTaken;
    static int timeBonus;
    static int comboBonus;
    static int totalBonus;
    static int resultStep;
    static boolean resultShown;
    static final int[] resultDelays;
    static short[] effectX;
    static byte[] effectType;
    static byte[] popupType;
    static byte[] popupTimer;
    static short[] effectY;
    static byte[] effectFrame;
    static byte[] effectTimer;
    static byte[] effectColor;
    static boolean tutorialActive;
    static int tutorialDelay;
    static boolean tutorialShown;
    static boolean hintShown;
    static int hintTimer;
    static boolean hintVisible;
    static final int[] shadeColors;
    public static final int[] panelColors;
    public static int panelX;
    public static int panelY;
    public static int panelOffset;
    public static int panelWidth;
    public static int[] dimColors;
    public static int menuAnimX;
    public static int menuAnimY;
    public static int menuAnimTimer;
    private static int menuAnimStep;
    private static boolean menuAnimDone;
    public static int menuItemCount;
    public static final int[] menuItemOffsets;
    public static int menuSelection;
    public static final byte[] mountainPoints;
    public static final byte[][] mountainBreaks;
    private static final byte[][] ridgePoints;
    private static int ridgeIndex;
    private static int ridgeOffset;
    private static int ridgeSpeed;
    private static boolean ridgeVisible;
    private static int ridgeTimer;
    private static Player[] soundPlayers;
    public static boolean soundReady;
    private static int currentSound;
    private static boolean soundPlaying;
    private static int lastSound;
    private static int pendingSound;
    private static int soundDelay;
    private static int soundCount;

    static
    {
        int[] accentColors = {16724804, 3453695};
        centerX = 120;
        centerY = 160;
        centerOffset = 0;
        highlightColors = new int[] {16744192, 255, 65280};
        lightColors = new int[] {16760187, 8355839, 8388479};
        colorIndex = 0;
        fadeColors = new int[] {-297151236, -297479947, -582956048, -868497173, -1153907488};
        menuCursor = 0;
        menuScroll = 0;
        curtainStep = 0;
        curtainHeights = new int[4];
        keyUp = false;
        pressedKey = -1;
        releasedKey = -1;
        keysReleased = true;
        touchX = -1;
        touchY = -1;
        stateFrameCounts = new int[] {4, 12, 12, 1, 4, 4};
        particleData = new int[500];
        curtainIndex = -1;
        loaded = false;
        comboCount = 0;
        String[] bonusNames = {"Power", "COMBO", "CRITICAL", "MAGIC"};
        comboHistory = new int[8];
        // Twenty-four rewards; the second twelve repeat the first twelve.
        scoreRewards = new int[] {500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000, 500, 1000, 2500, 500, 1000,
                3000, 500, 1000, 2500, 800, 2500, 2000};
        skyColors = new int[] {2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
        glowColors = new int[] {12910828, 16711935, 16742911, 16735231, 16711935, 14221567};
        enemyTypes = new int[] {0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2, 0, 0};
        int[] frameIndexTable = {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23, 26, 27, 28, 29, 32, -1, -1,
                35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1, -1, -1, -1, -1, -1, -1, -1};
        stageIndex = 0;
        stageStarted = false;
        stageResults = new int[12];
        stageScores = new int[12];
        stageCount = 0;
        fireColors = new int[] {15488768, 16746240, 16760953, -19877, 16746240, 16736768};
        fadeStep = 2;
        forceCombo = false;
        shakeRequested = false;
        shakeActive = false;
        shakeDone = false;
        trailX = new int[80];
        trailPoints = new int[400];
        sparkData = new int[60];
        effects = new Actor[40];
        int[] fadeAlphas = {-1441722095, -1155390942, -869059789, -582728636};
        groundColors = new int[] {2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
        grassColors = new int[] {41472, 63488, 4783944, 6029147, 33617920, 41472};
        hillColors = new int[] {15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
        sunsetColors = new int[] {15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
        levelUpCosts = new int[] {300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
        damageColors = new int[] {16711680, 16777215, 11010064};
        animFrames = new byte[] {1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15, 16, 9, 10,
                11, 12, 9, 10, 11, 12, 9, 10, 11, 12, -1, -1, 19, 20, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16, 9, 10, 11,
                12, -1, -1, 19, 20, 5, 6, 7, 8};
        animFlags = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
                1};
        maxActors = 550;
        maxBullets = 150;
        maxItems = 200;
        // actorOrder and actorFlags below are sized from maxActors too and are indexed alongside
        // actors, so the three must stay the same length.
        actors = new Actor[maxActors];
        bullets = new Actor[maxBullets];
        items = new Actor[maxItems];
        actorOrder = new int[maxActors];
        activeCount = 0;
        maxEffects = 20;
        pooledEffects = new Actor[maxEffects];
        actorFlags = new byte[maxActors];
        spawnQueue = new short[20];
        resourcePaths = new String[] {"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
                "/17", "/18", "/19"};
        tileFrames = new int[52];
        // Eleven waves of up to 30 entries each; waveCounts holds one count per wave.
        waveData = new short[11][30];
        waveCounts = new short[11];
        // Has the same 17 entries as resourcePaths, several reusing the same path. soundCount
        // below is set to 17 to match.
        soundPaths = new String[] {"/3", "/3", "/5", "/5", "/5", "/3", "/3", "/10", "/10", "/10", "/3", "/14", "/15", "/14",
                "/17", "/18", "/19"};
        // Only the outer array is created here; each of the 13 rows stays null until it is
        // assigned.
        textTable = new String[13][];
        textOffsets = new int[] {31, 57, 69, 70, 73, 71};
        unlockedCount = 0;
        menuLayouts = new byte[][] {{1, 4, 5, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 4, 5, 6, 7, 8, 9}};
        vibrationOn = true;
        muted = false;
        currentTrack = -1;
        trackVolume = 0;
        rankScores = new int[3];
        rankLevels = new byte[3];
        firstRun = true;
        itemPrices = new int[] {6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0};
        itemIndex = 0;
        shopOpen = false;
        shopConfirm = false;
        shopCursor = 0;
        shopScroll = 0;
        keyMasks = new int[] {327712, 4112, 8256, 16388, 33024};
        keyCodes = new int[] {25, 22, 28, 31, 19};
        // With maxActors at 550 this is 1127 + 550 + 64 = 1741 bytes. The state buffer therefore
        // grows or shrinks with maxActors, which must be assigned above this line.
        dataSize = 1127 + maxActors + 64;
        stateBuffer = new byte[dataSize];
        stateSaved = false;
        resultStep = 0;
        resultShown = false;
        resultDelays = new int[] {2, 1, 1, 32};
        effectX = new short[30];
        effectType = new byte[30];
        popupType = new byte[20];
        popupTimer = new byte[20];
        effectY = new short[30];
        effectFrame = new byte[30];
        effectTimer = new byte[30];
        effectColor = new byte[30];
        tutorialActive = false;
        tutorialDelay = 20;
        tutorialShown = false;
        hintShown = false;
        hintVisible = false;
        shadeColors = new int[] {-1996488705, -1426063361};
        int[] warmColors = {16317688, 16317688, 16317504, 16294936, 16252928};
        panelColors = new int[] {-1428431909, -1145324613, 2004318071};
        panelX = 70;
        panelY = 70;
        panelOffset = 0;
        panelWidth = 180;
        dimColors = new int[] {872414976, 1728052992, -1711276288};
        int[] groupStarts = {0, 4, 8, 13};
        short[] rowStarts = {2, 19, 36, 53, 70, 87, 104, 121, 138, 155, 172, 176};
        short[] spotPoints = {34, 15, 76, 73, 147, 86, 165, 29, 218, 93, 117, 153, 36, 127, 58, 196, 184, 213, 208, 156, 48,
                300, 135, 273};
        menuAnimX = 0;
        menuAnimY = 0;
        menuAnimTimer = 0;
        menuAnimStep = 0;
        menuAnimDone = false;
        menuItemCount = 11;
        menuItemOffsets = new int[] {0, 2, 5, 7, 10, 11, 14};
        byte[] spacing = {40, 4, 40, 4, 40, 4, 40, 4};
        (new String[1])[0] = "/3";
        mountainPoints = new byte[] {-67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79, -3, 50, -5, -59, -5, 7, 4, 70, -2, -16, -13};
        mountainBreaks = new byte[][] {{4, 12, 18}, {3, 8, 13, 18}, {3, 13, 18}, {5, 10, 15, 18}, {8, 18}};
        ridgePoints = new byte[][] {{-118, 1, -105, -6, -91, -9, -77, -6, -67, -4, -52, 3, -38, -1, -27, -9, -14, -9, -3, -2,
                10, 1, 23, -5, 35, -6, 54, 0, 67, 0, 77, -8, 88, -15, 101, -14, 113, -10},
                {-118, 1, -105, -6, -91, -9, -79, -7, -52, 3, -64, -1, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
                -1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5},
                {-118, -6, -105, 1, -91, 4, -79, -2, -64, -4, -52, -8, -38, -4, -27, 4, -16, 4, -3, -3, 10, -6, 24, -4,
                37, -1, 50, -5, 66, -2, 77, 3, 89, -3, 101, -8, 114, -10},
                {-119, -10, -106, -8, -94, -3, -82, 3, -71, -2, -59, -5, -42, -1, -29, -4, -15, -6, -2, -3, 7, 4, 22, 4,
                33, -4, 47, -8, 59, -4, 70, -2, 86, 4, 100, 1, 113, -6},
                {-118, 1, -105, -6, -91, -9, -79, -7, -52, 3, -64, -1, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
                -1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5}};
        byte[] stepSizes = {3, 5, 7, 8, 10};
        ridgeIndex = 0;
        ridgeOffset = 0;
        ridgeSpeed = 2;
        soundReady = true;
        soundPlaying = false;
        lastSound = -1;
        pendingSound = -1;
        soundCount = 17;
        byte[][] buttonRects = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
    }

    GameCanvas()
    {
        int[] toggleValues = {0, 1};
        // Requested before any frame is drawn, so every mode paints onto the full display.
        setFullScreenMode(true);
        exitRequested = false;
        // Seeded from the clock, so each run produces a different sequence.
        random = new Random(System.currentTimeMillis());
        mode = 0;
        nextMode = -1;
        frameCount = 0;
    }

    /**
     * Paints one frame for the current mode. Any exception is caught and printed, so one failing
     * painter does not escape paint. Screen.end and afterPaint are then skipped for that frame.
     */
    public final void paint(Graphics graphics)
    {
        try
        {
            // After a long pause between frames, cycle the notify handlers to resync
            if (System.currentTimeMillis() - lastPaintTime > 3000L)
            {
                System.currentTimeMillis();
                hideNotify();
                showNotify();
            }
            // Updated before drawing, so the 3000 ms gap is measured between the starts of
            // successive paints.
            lastPaintTime = System.currentTimeMillis();
            // Screen.begin supplies the Graphics for this frame. It is stored in the static field
            // so the paintMode methods and drawNumber can draw without taking a parameter.
            Graphics screenGraphics = Screen.begin(graphics);
            GameCanvas.graphics = screenGraphics;
            frameCount++;
            // frameDelta is fixed at 100 whatever the real time between paints. Timers that add it
            // count frames, not milliseconds; the 4000 threshold in updateComboTimer is reached
            // after 40 calls.
            frameDelta = 100;
            switch (mode)
            {
            case 0:
                paintMode0();
                break;
            case 1:
                paintMode1();
                break;
            case 2:
                paintMode2();
                break;
            case 5:
                paintMode5();
                break;
            case 6:
            // Modes 6 and 20 share one painter; only mode 6 also draws the mode 15 layer on top of
            // it.
            case 20:
                paintMode6();
                if (mode == 6)
                    paintMode15();
                break;
            case 7:
                paintMode7();
                break;
            case 8:
                // Mode 8 hands the current Graphics to Actor before drawing.
                Actor.graphics = GameCanvas.graphics;
                paintMode8();
                break;
            case 9:
                paintMode9();
                break;
            case 12:
                paintMode12();
                break;
            case 14:
                paintMode14();
                break;
            case 15:
                paintMode15();
                // Checked after paintMode15, so the frame at the end of the fade is drawn before
                // the handler runs. It fires on every such frame while the mode stays 15.
                if (fadeLevel == fadeTarget)
                    onFadeComplete();
                break;
            case 18:
                paintMode18();
                // Drawn after the mode 18 screen so the banner sits on top of it, at y 110.
                drawBanner(110, screenGraphics);
                break;
            case 19:
                paintMode19();
                break;
            case 23:
                paintMode23();
                break;
            case 27:
                paintMode27();
                break;
            case 30:
                paintMode30();
                break;
            case 31:
                paintMode31();
                break;
            case 32:
                paintMode32(modeParam);
                break;
            default:
                break;
            }
            Screen.end();
            // Cleared after Screen.end, so the static graphics is non-null only while a frame is
            // being painted. Helpers such as drawNumber must only be called from inside paint.
            GameCanvas.graphics = null;
            afterPaint();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Set outside the try, so painted becomes true even when a frame threw part way through.
        painted = true;
    }

    /**
     * Does nothing while a banner is running, so repeated calls do not restart the scroll.
     */
    public static final void startBanner()
    {
        if (!bannerActive)
        {
            // Starts the text off the left edge; drawBanner moves it before the first draw, so it
            // first appears at -116.
            bannerX = -120;
            bannerPause = 80;
            bannerActive = true;
        }
    }

    // Scrolls four text lines across the screen, holding them in the middle for a while
    public static final void drawBanner(int y, Graphics graphics)
    {
        // At 4 px per frame the text moves from -120 to 160 in 70 frames. It then holds for 81
        // frames while bannerPause counts from 80 down to -1, and takes 70 more frames to reach
        // 440, where drawing stops.
        if (bannerActive && bannerX < 440)
        {
            if (bannerX < 160)
                bannerX += 4;
            else
            if (bannerPause < 0)
                bannerX += 4;
            else
                bannerPause--;
            // This replaces whatever clip the mode painter left, so the banner may draw over
            // anything in that rectangle.
            graphics.setClip(0, 0, 320, 213);
            font.palette = 0;
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is centred on bannerX and
            // hangs below its y. Lines are spaced 15 px apart.
            font.drawString(graphics, getText(0, 115), bannerX, y, 17);
            font.drawString(graphics, getText(0, 116), bannerX, y + 15, 17);
            font.drawString(graphics, getText(0, 117), bannerX, y + 30, 17);
            font.drawString(graphics, getText(0, 118), bannerX, y + 45, 17);
            bannerActive = true;
            return;
        }
        // Runs once the text has left at 440, or when the banner was never started. This frees
        // startBanner to restart it.
        bannerActive = false;
    }

    /**
     * Moves cameraTilt within -45..0 by 3 per call. Player states 10, 15..32 and 37..50, or a set
     * forceCombo, count as being in a combo. In a combo, comboTimer resets and tilt rises toward
     * 0. Out of a combo, tilt keeps rising until comboTimer reaches 4000, then falls back to -45.
     * Requires player to be non-null.
     */
    private static void updateComboTimer()
    {
        if (player.state != 10 && (player.state < 15 || player.state > 32) && (player.state < 37 || player.state > 50) && !forceCombo)
        {
            inCombo = false;
        } else
        {
            inCombo = true;
            comboTimer = 0;
            // forceCombo lasts for one call only; it is cleared as soon as it has been seen.
            forceCombo = false;
        }
        if (inCombo && cameraTilt < 0)
        {
            cameraTilt += 3;
            if (cameraTilt > 0)
                cameraTilt = 0;
        }
        if (!inCombo && cameraTilt > -45)
        {
            // comboTimer only advances while tilt is above -45 and is reset only on entering a
            // combo. Once it passes 4000, tilt drops on every later call until a combo starts
            // again.
            comboTimer += frameDelta;
            // Going down by 3 from 0, tilt reaches -45 after 15 calls.
            if (comboTimer >= 4000)
                cameraTilt -= 3;
            else
            if (cameraTilt < 0)
            {
                cameraTilt += 3;
                if (cameraTilt > 0)
                    cameraTilt = 0;
            }
            // Floors tilt at -45, so a value that is not a multiple of 3 cannot overshoot.
            if (cameraTilt < -45)
                cameraTilt = -45;
        }
    }

    // Draws a number with digit frames of sprite 33; right-aligned unless leftAligned. Returns the drawn width.
    private static int drawNumber(int value, int x, int y, boolean leftAligned)
    {
        // Each digit is 4 px wide. Right-aligned, 1234 at x = 100 is drawn from x = 84, and the
        // method returns 16.
        String text;
        int length = (text = new StringBuffer().append(value).append("").toString()).length();
        int width = 0;
        if (!leftAligned)
            x -= 4 * length;
        for (int index = 0; index < length; index++)
        {
            int digit = text.charAt(index) - 48;
            // Digit d uses frame 2 + d, so frames 2..11 stand for 0..9. This uses the static
            // graphics, which is only set during paint.
            sprites[33].drawFrame(graphics, 2 + digit, width + x, y, 0, 0, 0);
            width += 4;
        }
        return width;
    }
}
