/*
 * Runs a MIDP game on one full-screen canvas whose state is held entirely in static fields. The
 * run thread asks for a repaint every 44 ms in play and every 66 ms elsewhere. paint then calls
 * one painter chosen by screenState; each painter draws, reads the key masks that keyPressed and
 * keyReleased collect, and changes screen through setScreen. On the play screen the actors in
 * actorList are updated and sorted for painting, the camera follows the player, and the tile
 * layers, effects, dialogs and HUD are drawn in a fixed order. Resources come from numbered packs
 * that openResource unpacks with an LZMA decoder and indexes by entry, so an entry can only be
 * read after its pack is opened. Progress is kept in the fixed-layout byte array saveBuffer, which
 * persistSeed stores in a record store, and scripted scenes run from per-event byte scripts that
 * advance one tick per frame.
 */
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A full-screen canvas that keeps all game state in static fields, so every instance shares it.
 * paint chooses a painter from screenState on each frame.
 */
final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Bitmap font used for every string; paletteIndex picks the text colour set and is set again
     * before most draws, since each painter leaves it changed.
     */
    static Sprite font;
    /**
     * Holds the far-layer tile bank between loadResource steps 0 and 5; step 5 keeps only its
     * prepared frame as tileSheetImage and drops the bank.
     */
    private static Sprite bufferSprite;
    /**
     * Mid-layer tile bank; drawTiles layer 2 draws frames of its current frame set.
     */
    private static Sprite bottomSprite;
    /**
     * Main-layer tile bank, drawn by drawTiles layer 1 under overlaySprite.
     */
    private static Sprite layerSprite;
    /**
     * Overlay tile bank, drawn over layerSprite in the same cells.
     */
    private static Sprite overlaySprite;
    /**
     * Fifty-two sprite banks indexed by bank number, allocated by initSprites; banks 17, 31 and 33
     * are loaded at boot and kept through resetLevel, the rest are loaded per level by loadStep.
     */
    public static Sprite[] sprites;
    /**
     * Backdrop of the title and menu screens, loaded on first use by loadImage(0, true) and
     * dropped when the loading screen 9 is entered.
     */
    private static Image backgroundImage;
    /**
     * Icon for Messenger entries on the main menu; loaded when screen 2 is entered and cleared
     * when it is left.
     */
    private static Image iconImage;
    /**
     * Logo drawn at the top of the map screens; loadImage reloads it when null, and load step 1
     * clears it.
     */
    private static Image logoImage;
    /**
     * Shared generator for randomRange, seeded from the clock in the constructor.
     */
    public static Random random;
    /**
     * Graphics of the frame being painted. It is valid only inside paint, so every static drawing
     * helper must be called from a painter and never from run or key callbacks.
     */
    public static Graphics graphics;
    /**
     * Handshake flag: run clears it and requests a repaint, then waits in 10 ms sleeps until paint
     * sets it again.
     */
    public static boolean frameReady;
    /**
     * Milliseconds counted per frame; paint sets it to 100 on each frame, and the combo and alert
     * timers subtract it.
     */
    static int frameDelta;
    /**
     * 160x106 ARGB pixels filled with one value at load step 14 and turned into backImage.
     */
    public static int[] pixelBuffer;
    public static Image backImage;
    /**
     * Time of the previous paint; a gap of over 3000 ms makes paint run hideNotify and showNotify
     * to pause and resume sound.
     */
    long lastPaintTime;
    /**
     * Horizontal position of the title banner text; drawTitleBanner stops drawing once it reaches
     * 440.
     */
    public static int bannerX = -120;
    /**
     * Frames the banner waits once it reaches x 160.
     */
    public static int bannerPause = 80;
    public static boolean bannerActive = false;
    /**
     * Two colours per slider mode: the middle ring pass uses the first of the pair and the outer
     * and inner passes the second, indexed as (idx == 0 ? 0 : 1) + mode * 2.
     */
    public static final int[] ringColors = {-16711936, -16733696, -16261377, -16759862};
    public static int[] outlinePoints = {126, 90, 160, 56, 194, 90, 160, 124, 126, 90, 127, 90, 160, 57, 193, 90, 160, 123, 127,
            90, 128, 90, 160, 58, 192, 90, 160, 122, 128, 90};
    /**
     * Four (x, y) pairs where drawSlider places the piece holders and the collected pieces.
     */
    public static int[] framePoints = {117, 90, 160, 47, 203, 90, 160, 133};
    /**
     * True while the player is in a combo state, which keeps the HUD shown.
     */
    public static boolean inCombo = false;
    /**
     * Vertical offset of the HUD: -45 is fully hidden above the screen and 0 fully shown;
     * updateComboTimer moves it 3 px per call.
     */
    public static int hudOffsetY = -45;
    /**
     * Milliseconds since the last combo; at 4000 the HUD starts to slide away.
     */
    public static int comboTimer;
    public static int barSegment = 5;
    /**
     * Current health; drawSlider refills it by 10 and caps it at maxHealth, which itself stops at
     * 120.
     */
    public static int health = 60;
    public static int maxHealth = 60;
    /**
     * Collected health pieces; four complete a set and raise maxHealth by 10.
     */
    public static int healthPieces = 0;
    public static int stamina = 60;
    public static int maxStamina = 60;
    public static int staminaPieces = 0;
    /**
     * Points spent in the upgrade menu; stored as a 32-bit value at save offset 76.
     */
    public static int bonusScore = 0;
    /**
     * Milliseconds left on the alert shown above exitActor; drawStatsPanel counts it down and
     * clears input when it expires.
     */
    public static long alertTimer = 0L;
    /**
     * Calls to drawSlider since it opened; the refill happens on the fifth call and the exit
     * prompt appears after the tenth.
     */
    private static int sliderTicks;
    /**
     * 0 while showing health pieces, 1 while showing stamina pieces.
     */
    private static int sliderMode;
    /**
     * Set once four pieces raised a maximum, so later slider frames neither refill nor upgrade
     * again.
     */
    private static boolean upgradeDone;
    /**
     * Speed of the level-clear panel in drawCurtain: it grows while closing and counts down from
     * 15 while bouncing.
     */
    private static int curtainSpeed = 0;
    /**
     * drawCurtain phase: 0 start, 1 closing, 2 bouncing, 3 settled and waiting for OK.
     */
    private static int curtainState = 0;
    /**
     * Distance of each closing panel half from its screen edge; it starts at 5.
     */
    private static int closingCurtainY = 5;
    /**
     * Current screen number, used by paint to pick a painter; 11 ends the run loop.
     */
    public static int screenState;
    public static int previousScreen;
    /**
     * Frames since the last screen change; setScreen resets it, and the boot and level loaders use
     * it as their step number.
     */
    public static int frameCount;
    public static long frameDuration;
    public static long frameStart;
    /**
     * When true, content is shown in censored form; set during boot from application properties.
     */
    public static boolean censored = true;
    /**
     * While true, run neither repaints nor resumes music.
     */
    public static boolean paused;
    /**
     * Tick counter shared by drawTransition, drawMessageBox, drawPulse and updateBanner;
     * beginStage and opcode 117 reset it to 0.
     */
    static int transitionTick = -1;
    /**
     * World point, taken from an actor by script opcode 117, where drawTransition centres its
     * beam.
     */
    static int focusX;
    static int focusY;
    /**
     * Screen point around which drawBlast grows its burst.
     */
    public static int centerX;
    public static int centerY;
    /**
     * Reused counter: the number of stripe units in map transitions, and the radius step of
     * drawBlast and drawMagicBurst, where -1 means the burst is over.
     */
    public static int stripeLength;
    /**
     * Beam core colours for drawTransition, one per index 0..2.
     */
    static final int[] baseColors;
    /**
     * Beam edge colours, paired with baseColors by index.
     */
    static final int[] highlightColors;
    /**
     * Frames since a dialog header opened; drawHeader grows the frame for ticks 0..4.
     */
    public static int headerTick;
    /**
     * Tick counter for the ending text and the white fade-out stages.
     */
    public static int fadeTimer;
    /**
     * Five ARGB ring colours; drawGlowRings uses each for two rings (ring >> 1), so at most ten
     * rings have a colour.
     */
    static final int[] glowColors;
    /**
     * Top-left of the 320x213 view in world pixels.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Point the camera moves toward; updateCamera sets it from the player, room edges, pans or
     * scripts.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Per-frame camera step computed by stepToward.
     */
    public static int speedX;
    public static int speedY;
    /**
     * Room edges used by clampToLimits; a value of 0 or less leaves that edge unclamped.
     */
    public static int limitLeft;
    public static int limitRight;
    public static int limitTop;
    public static int limitBottom;
    /**
     * Largest horizontal step while following the player, set to 10 on each follow update.
     */
    public static int maxSpeedX;
    public static int panMode;
    /**
     * 0 not following, 1 target reached this frame, 2 still moving toward the player.
     */
    public static int followState;
    public static int prevFollowState;
    /**
     * Set while a scene script runs (startScript) so that updateCamera does not follow the player.
     */
    public static boolean cameraFrozen;
    /**
     * The view as [left, top, right, bottom] in world pixels, refreshed by updateViewBounds.
     */
    public static int[] viewBounds;
    /**
     * Keeps horizontal scrolling going while the player stands still.
     */
    public static boolean keepScrolling;
    /**
     * Set when the view passes the current room's bounds on any side; the pastX flags say which
     * side.
     */
    public static boolean outsideRoom;
    public static boolean pastLeft;
    public static boolean pastRight;
    public static boolean pastTop;
    public static boolean pastBottom;
    /**
     * Holds the camera on the room edge after entering a room until the view is back inside it.
     */
    public static boolean roomSnap;
    /**
     * Set by enterRoom on a room change and cleared by updateActors once it has handled the actors
     * of the old and new rooms.
     */
    public static boolean roomChanged;
    public static boolean keyPound;
    /**
     * Kind of scripted scroll: types 0 and 3 hold the horizontal follow, 1 speeds vertical easing,
     * 4 and up snap the scrolling axis to the target.
     */
    public static int scrollType;
    public static boolean scrollReset;
    /**
     * Id of the actor whose script is scrolling the camera, or -1 when none is.
     */
    public static int scrollScript;
    public static int scrollTimer;
    public static boolean scrollHorizontal;
    /**
     * Top of the vertical dead zone in world pixels. The player can move between it and 96 px
     * below it without the view following, and the view's target sits 64 px above it.
     */
    public static int deadZoneTop;
    /**
     * -1 while the player is inside the dead zone, 0 at its top edge, 1 at its bottom edge.
     */
    public static int verticalEdge;
    /**
     * Flags for updateCamera on the next play frame instead of the usual 2; -1 means none is
     * queued.
     */
    public static int pendingMode;
    /**
     * 0 makes a flag-1 camera update jump straight to the target; 1 makes it only compute the
     * speed toward it, after which applyCameraLimits resets it to 0.
     */
    public static int cameraEaseMode;
    /**
     * Pan speeds: the first three entries are the largest steps and the last three the
     * accelerations, read at Actor.panSpeedIndex and Actor.panSpeedIndex + 3.
     */
    public static final int[] panSpeeds;
    /**
     * Room actor the player is in; its bounds array bounds the camera and its team decides which
     * actors update.
     */
    public static Actor currentRoom;
    public static Actor previousRoom;
    /**
     * Undo pairs for collision cells, each stored as a value with its cell offset above it;
     * undoTop is the last used index, -1 when empty.
     */
    static int[] undoStack;
    static int undoTop;
    /**
     * Frames of vertical shake left; applyShake uses the counter's parity to alternate the offset
     * direction.
     */
    static int shakeY;
    static int shakeX;
    /**
     * True while the menu shows a confirmation overlay, which changes the meaning of the soft keys
     * in handleMenu.
     */
    private static boolean confirming;
    /**
     * When true, drawSoftKeys leaves out the black bar fill so the backdrop shows through.
     */
    private static boolean transparentBar;
    private static Image splashImage;
    /**
     * Bank held only for the duration of loadImage.
     */
    private static Sprite tempSprite;
    /**
     * Selects the text of drawMenuOverlay; updateStatMenu and handleMenu set it.
     */
    public static int messageType;
    /**
     * Hero whose stats the upgrade menu shows and changes.
     */
    public static int upgradeHero;
    /**
     * Selected row of the upgrade menu: 0 Attack, 1 Defence, 2 Magic, 3 Speed.
     */
    public static int statRow;
    public static int animTick;
    /**
     * Points already paid toward each stat's next level, four per hero at hero * 4 + row.
     */
    public static int[] upgradeProgress;
    /**
     * Points moved from bonusScore to the selected stat on each frame while the upgrade key is
     * held; it grows by one every five animTicks.
     */
    public static int spendAmount;
    /**
     * Upgrade prices, 12 per hero and 3 per category, read at hero * 12 + row * 3 + level.
     */
    public static final int[] upgradePrices;
    /**
     * True while the upgrade result overlay is shown; key handling then waits for OK.
     */
    public static boolean showingResult;
    /**
     * Row colours for the empty part of the stat gauges; drawRows draws one line per entry.
     */
    public static final int[] colorPalette;
    public static final int[] glowPalette;
    /**
     * Set when the upgrade menu was opened from the level-clear panel; the menu then draws over
     * black and leaving it starts the next level.
     */
    private static boolean curtainUpgrade;
    /**
     * Kind of each level index 0..16: 2 marks scroll levels with three heroes, 3 boss levels, 0
     * the others.
     */
    static final int[] levelTypes;
    /**
     * Level being played or loaded; 16 is a special level that has no saved progress entry.
     */
    public static int currentLevelIndex;
    /**
     * Highest level reached, counted from 1; on the map it limits which stages can be selected,
     * and 11 opens all of them.
     */
    public static int unlockedStage;
    /**
     * Whether the last level was finished; it is saved at offset 24 and decides whether continue
     * goes on to the next level.
     */
    public static boolean levelCleared;
    /**
     * True on screens drawn over the game scene: 12, 13, 14, 15, 31 and 32.
     */
    public static boolean overlayScreen;
    /**
     * Makes the next return from pause to play restart the music even if it was not playing.
     */
    public static boolean forceMusicRestart;
    /**
     * Three clouds of four ints each: x in 8.8 fixed point, y, frame (-1 when free), and speed.
     */
    public static int[] clouds;
    /**
     * Three floaters in the same four-int layout as clouds, but in world coordinates.
     */
    public static int[] floaters;
    /**
     * Background setting of the current room: -1 hides the mid layer, -2 the far layer, -3 both;
     * other values shift the mid layer's vertical scroll.
     */
    public static int backgroundMode;
    public static final int[] progressColors;
    /**
     * Which loading tip, text 71 + n, the level loader shows.
     */
    private static int loadingTextIndex;
    /**
     * Set once loadStep reports the level loaded; a key press then starts play.
     */
    public static boolean loadDone;
    /**
     * Height each curtain bar should reach; updateCurtain moves curtainPos toward it.
     */
    public static int curtainTarget;
    /**
     * Current height in px of both curtain bars, at the top and bottom of the screen; 106 covers
     * the screen.
     */
    public static int curtainPos;
    /**
     * Frames the curtain waits before moving; it counts down while bars are shown and rests at 2
     * when they are open.
     */
    public static int curtainTimer;
    /**
     * Makes the next updateComboTimer call count as a combo, so the HUD is kept visible.
     */
    public static boolean forceCombo;
    /**
     * Set in paintObjects when a visible layer actor carries bit 4096, which then stays on the
     * player and exitActor.
     */
    public static boolean slotRaisesPlayer;
    /**
     * Keeps bit 4096 on the player until endStage clears it; set by stages 13 and 16 and by script
     * opcode 107.
     */
    public static boolean playerRaised;
    /**
     * True while an overlay stage runs; stageType tells drawGame which one to draw.
     */
    public static boolean stageActive;
    /**
     * Beam index for stage type 3's transition.
     */
    public static int eventValue;
    /**
     * Text of the open dialog or message; null when none is shown, which several screens check
     * before handling keys.
     */
    public static String dialogText;
    public static String dialogTitle;
    public static int footerTextY;
    /**
     * Screen point where the dialog header starts its growing animation, taken from the speaker.
     */
    public static int headerStartX;
    public static int headerStartY;
    /**
     * Height of the bottom text panel of drawFooter.
     */
    public static int footerHeight;
    /**
     * Portrait frame of the speaker; only 0..2 have a picture.
     */
    public static int portraitIndex;
    /**
     * 0 puts the portrait on the left and the text beside it, any other value puts the portrait on
     * the right.
     */
    public static int alignMode;
    /**
     * First laid-out line shown in the dialog box; paging adds the lines per page.
     */
    public static int textLine;
    /**
     * Laid-out lines from textLine to the end; a page step is taken only while more than one page
     * remains.
     */
    public static int linesLeft;
    /**
     * Type of the active stage, -1 when none; drawGame and endStage branch on it.
     */
    public static int stageType;
    /**
     * Actor belonging to the current stage; beginStage gives it bit 4096 and endStage removes it.
     */
    public static Actor activeActor;
    /**
     * One flag per layer slot, set to 1 by paintObjects while the slot's type 41 actor is visible;
     * drawGame draws only flagged slots.
     */
    public static int[] layerVisible;
    /**
     * Eighty layer slots of five ints: x, y, width, height and draw type.
     */
    public static int[] layerRects;
    /**
     * Number of layer slots drawGame checks.
     */
    public static int layerCount;
    public static int[] sparkData;
    /**
     * Number of entries in sortedActors; they stay packed at the front of the array.
     */
    public static int sortedActorCount;
    /**
     * Actors kept in ascending sortKey order for updateSortedActors, at most 40.
     */
    public static Actor[] sortedActors;
    /**
     * Row colours of the empty part of the progress and boss gauges.
     */
    public static final int[] barColors;
    /**
     * Fill colours of the boss gauge from 154 px up.
     */
    public static final int[] grassColors;
    /**
     * Fill colours of the boss gauge from 77 to 153 px.
     */
    public static final int[] hillColors;
    /**
     * Fill colours of the boss gauge below 77 px.
     */
    public static final int[] sunsetColors;
    /**
     * Lightning segment lengths in thousandths, scaled by a factor of 5 or 6 in drawLightning.
     */
    private static int[] lengthTable;
    /**
     * Three bolt colours, picked at random for each bolt.
     */
    private static int[] damageColors;
    /**
     * Far-layer tile sheet, kept from load step 5; drawTile cuts 16 px tiles from it row by row.
     */
    private static Image tileSheetImage;
    /**
     * Four bank entries per level for loadResource steps 0..3, read at level * 4 + step.
     */
    static byte[] animationIds;
    /**
     * Frame sets to prepare for the same four banks at loadResource steps 5..8.
     */
    static byte[] animationLoops;
    /**
     * Off-screen 336x240 image into which the far layer is drawn as a wrapping ring of tiles.
     */
    private static Image bufferImage;
    private static Graphics offscreenGraphics;
    /**
     * Forces scrollView to redraw the whole buffer on its next call.
     */
    private static boolean needsRedraw;
    /**
     * Tile range currently held in bufferImage: columns viewX0..viewX1 and rows viewY0..viewY1.
     */
    private static int viewX0;
    private static int viewY0;
    private static int viewX1;
    private static int viewY1;
    /**
     * The controlled actor, created from the first type 0 map record.
     */
    public static Actor player;
    /**
     * Actor passed to Actor.refresh when a scene script starts.
     */
    public static Actor bossActor;
    /**
     * The first type 69 map record on a level; it is painted and updated only on levels of kind 3.
     */
    public static Actor bossObject;
    /**
     * The second type 69 map record, handled like bossObject.
     */
    public static Actor boss;
    /**
     * The first type 28 actor of the level; it shares the player's bit 4096 and the alert is drawn
     * above it.
     */
    public static Actor exitActor;
    /**
     * Capacity of actorList, freeSlots and actorFlags.
     */
    public static int maxActors;
    public static int paintCapacity;
    public static int updateCapacity;
    /**
     * All level actors; slots freed by removeActor are reused through freeSlots, so null gaps can
     * occur below actorListSize.
     */
    public static Actor[] actorList;
    public static int actorListSize;
    /**
     * This frame's paint list, ordered by sortKey and rebuilt by paintObjects.
     */
    public static Actor[] actorsToPaint;
    public static int paintCount;
    /**
     * This frame's update list, rebuilt by updateActors.
     */
    public static Actor[] updateList;
    public static int updateCount;
    /**
     * Stack of freed actorList indexes, reused first by releaseActor.
     */
    public static int[] freeSlots;
    public static int freeSlotCount;
    public static int maxCineActors;
    /**
     * Actors created by scene scripts; they are painted only while a scene runs and cleared by
     * endScript.
     */
    public static Actor[] cineActors;
    public static int cineActorCount;
    /**
     * One byte per map record slot; -99 marks a removed record so that a fresh load does not bring
     * collectibles back. The bytes are saved from offset 1127.
     */
    public static byte[] actorFlags;
    /**
     * Values of the map record being read, at most 20 per record.
     */
    static short[] actorData;
    /**
     * Actor records of the loaded level: each is a count byte followed by that many little-endian
     * 16-bit values, the type first and the id second.
     */
    public static byte[] mapData;
    /**
     * Pack holding each level's own data, indexed by level 0..16.
     */
    private static String[] resourcePaths;
    /**
     * One flag per sprite bank, set by scanLevelSprites for the banks the level needs.
     */
    private static int[] spriteLoadFlags;
    /**
     * Ids of removed actors for each of 11 levels, 30 per level.
     */
    public static short[][] removedIdTable;
    /**
     * The current level's row of removedIdTable; removeActor appends to it.
     */
    public static short[] removedActorIds;
    /**
     * Number of ids used in removedActorIds.
     */
    public static int removedActorCount;
    public static short[] removedCounts;
    /**
     * When set, the level loader restores saved actor state instead of placing actors from
     * scratch.
     */
    private static boolean replayLevel;
    /**
     * Size in tiles of the last block read by readBlock; after loadEntry it is the main layer's
     * size.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Main layer size in pixels, which bounds the camera.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Mid-layer tile numbers, one byte per cell, 255 for empty.
     */
    private static byte[] bottomTiles;
    /**
     * Mid-layer flip bits, two per cell and four cells per byte.
     */
    private static byte[] bottomAttrs;
    /**
     * Collision cells of the level, read by cellAt and changed by setCell.
     */
    private static byte[] cells;
    /**
     * Far-layer tile numbers, indexes into tileSheetImage, 255 for empty.
     */
    private static byte[] tileMap;
    private static byte[] tileFlips;
    /**
     * Main-layer tile numbers, with layerFlips holding their flip bits.
     */
    private static byte[] layerTiles;
    private static byte[] layerFlips;
    /**
     * Overlay tile numbers, drawn over the main layer in the same cells.
     */
    private static byte[] overlayTiles;
    private static byte[] overlayFlips;
    /**
     * Far and mid layer sizes in tiles; drawTiles and scrollView wrap horizontally at these
     * widths.
     */
    public static int farLayerWidth;
    public static int midLayerWidth;
    public static int farLayerHeight;
    public static int midLayerHeight;
    /**
     * Pack holding the far and mid layers of each level; several levels reuse the same pack.
     */
    private static final String[] backgroundPaths;
    static int[] sinTable;
    /**
     * Animation frame tables read from pack /23, one int array per animation.
     */
    public static int[][] animFrames;
    /**
     * Text rows: row 0 holds the common texts loaded at boot, rows 1..12 the texts of the current
     * level.
     */
    private static String[][] stringTable;
    public static final int[] keyTextIndexes;
    /**
     * Path of the open pack; entry reads go through this path's chunk files.
     */
    private static String resourcePath;
    private static InputStream resourceStream;
    /**
     * Bytes read so far from the current chunk file, which lets skipTo move forward without
     * reopening.
     */
    private static int bytesRead;
    /**
     * Number of entries in the open pack, across all its chunks.
     */
    private static short entryCount;
    /**
     * Start offsets of the current chunk's entries plus one end offset.
     */
    private static int[] recordOffsets;
    private static short chunkCount;
    /**
     * First entry index of each chunk.
     */
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] readBuffer;
    /**
     * Compressed input of the LZMA decoder and how much of it is valid.
     */
    static byte[] inputBuffer;
    static int inputLength;
    /**
     * Range coder state, kept in longs to hold unsigned 32-bit values.
     */
    static long range;
    static long code;
    /**
     * Output of the last decompress call; openCompressedResource wraps it in a stream and clears
     * it.
     */
    static byte[] decodedBlock;
    static int inputPos;
    /**
     * Adaptive bit probabilities of the LZMA decoder; they exist only during decompress.
     */
    private static short[] probs;
    /**
     * Row of menuItems shown: 0 main menu, 1 pause menu, 2 main menu when a save exists.
     */
    private static int menuId;
    public static int selectedIndex;
    /**
     * Menu rows; each entry is both a row-0 text index and the action code handleMenu switches on.
     */
    private static byte[][] menuItems;
    /**
     * Frames left of the arrow flash on the main menu; arrowLeft says which side flashes.
     */
    static int arrowAnimTicks;
    static boolean arrowLeft;
    /**
     * Script bytes per event and block; the last two bytes of each block hold its body offset.
     */
    public static byte[][][] scriptData;
    public static short[] scriptEventIds;
    /**
     * Tick of each event's script: -1 idle, -2 ended, 0 or more running.
     */
    public static short[] scriptPos;
    /**
     * Read offset into each block, which advances past steps whose tick has come.
     */
    public static int[][] scriptOffsets;
    /**
     * Stops scripts from running while a dialog stage is up.
     */
    public static boolean scriptsSuspended;
    /**
     * Set by the skip key; updateGame then runs the pending scripts to their end in one frame.
     */
    public static boolean skipRequested;
    /**
     * Whether the skip key may end the current scene; opcode 115 and a prompt turn it off.
     */
    public static boolean skippable;
    /**
     * Set by opcode 117; drawGame then draws a beam (choiceIndex 0 or 1) or the boss intro (2 or
     * more).
     */
    public static boolean choiceActive;
    public static int choiceIndex;
    public static int choiceCount;
    /**
     * Number of scripts run alongside normal play by runActiveScripts, at most 3.
     */
    public static int activeScriptCount;
    public static int[] activeScripts;
    /**
     * Mode passed to each active script; 0 restarts it when it ends.
     */
    public static byte[] activeScriptArgs;
    /**
     * False while a stage or scene is in progress; the HUD and some icons show only when it is
     * true.
     */
    public static boolean stageEnded;
    /**
     * Argument byte counts of opcodes 100..121, indexed by opcode - 100.
     */
    static final int[] opLengths;
    /**
     * Which of the five keyMasks the current prompt expects.
     */
    static int promptIndex;
    static boolean promptActive;
    static boolean promptHit;
    /**
     * Event ids of the scripts started after a prompt, one for a hit and one for a miss.
     */
    static int hitScript;
    static int missScript;
    /**
     * Key groups of the prompt; each mask merges a negative key code with a digit, as keyToMask
     * shows.
     */
    static final int[] keyMasks;
    /**
     * Frames showing which key a prompt wants, one per keyMasks entry.
     */
    static final int[] effectFrames;
    /**
     * Set by opcode 101 so the script that started another one ends in the same frame.
     */
    static boolean chainPending;
    /**
     * Size of the save record: 1127 bytes of fixed fields, one byte per actor slot from offset
     * 1127, and 64 more.
     */
    static final int saveSize;
    /**
     * Working copy of the save record; persistSeed reads and writes it as one block.
     */
    static byte[] saveBuffer;
    public static boolean stateSaved;
    /**
     * Menu option bits, saved at offset 10.
     */
    public static int optionsByte;
    /**
     * Keys pressed during the previous frame as keyToMask bits; isPressed tests it, so each press
     * is seen for one frame.
     */
    static int keysDown;
    /**
     * Presses collected by keyPressed since the last updateInput.
     */
    static int keysPressedThisTick;
    /**
     * Keys currently down: set on press and cleared on release.
     */
    static int keysPressedAcc;
    /**
     * Copy of the held keys that updateInput refreshes from keysPressedAcc; isHeld tests it.
     */
    static int keysHeldAcc;
    /**
     * Frames the current key set has been held, -1 when no hold is counted.
     */
    static int holdTicks;
    static int keysReleasedLast;
    static int keysReleasedNow;
    /**
     * Last non-empty press set and the updates since it, used by isJustPressed.
     */
    static int lastPressSet;
    static int ticksSincePress;
    /**
     * Number of cheat keys matched so far.
     */
    static int cheatProgress;
    static boolean cheatsEnabled;
    /**
     * Key masks to be pressed in order on the main menu to enable cheats.
     */
    static final int[] cheatCode;
    /**
     * Particle arrays shared by rain (up to 30 entries) and the starfield (20 entries).
     */
    static short[] effectX;
    static byte[] effectColor;
    static byte[] effectFrame;
    static byte[] effectVariant;
    static short[] effectY;
    static byte[] effectSpeedY;
    static byte[] effectSpeedX;
    static byte[] effectAltSpeedX;
    /**
     * Set once the particles are seeded; resetLevel clears it.
     */
    static boolean effectInitialized;
    /**
     * How many rain particles are drawn.
     */
    static int rainCount;
    /**
     * Set by enterRoom for rooms whose param is 4.
     */
    static boolean rainEnabled;
    /**
     * Lightning flash state: active flag, frame within the flash, and whether it is a single
     * frame.
     */
    static boolean flashActive;
    static int flashTick;
    static boolean singleFlash;
    static final int[] flashColors;
    public static final int[] rainColors;
    /**
     * Ring size and phase state of drawSpinner.
     */
    public static int spinnerWidth;
    public static int spinnerHeight;
    public static int spinnerPhaseH;
    public static int spinnerPhaseV;
    public static int[] spinnerColors;
    /**
     * Frame counter of the map and text screens, used for scrolling and marker animation.
     */
    public static int menuTick;
    /**
     * Map stripe transition: 0 idle, 1 stripes closing, 2 loading the world backdrop step by step,
     * 3 stripes opening.
     */
    public static int transitionState;
    /**
     * Loading step within transition state 2.
     */
    public static int transitionStep;
    /**
     * unlockedStage saved before the cheat opens all stages, restored when it is turned off.
     */
    private static int savedUnlockedStage;
    private static boolean allStagesUnlocked;
    /**
     * World shown on the map, 11..15; it is also passed as the level index when loading that
     * world's backdrop.
     */
    public static int currentWorld;
    /**
     * First stage of each world, with a final entry: world w covers stages worldFirstStage[w] to
     * worldFirstStage[w + 1] - 1.
     */
    public static final int[] worldFirstStage;
    /**
     * Stage under the cursor on the map.
     */
    public static int selectedStage;
    /**
     * Screen position of each of the 11 stage markers as (x, y) pairs in the 240-wide path space.
     */
    public static final byte[] stageMarkers;
    /**
     * For each world, the path dots where its stages sit, with the path's last dot as a final
     * entry.
     */
    public static final byte[][] worldStages;
    /**
     * For each world, 19 path dots as (x, y) pairs in a 240-wide space centred on 0.
     */
    private static final byte[][] worldPaths;
    /**
     * Dot the map cursor is on while walking, and the dot it walks toward.
     */
    private static int pathCursor;
    private static int pathTarget;
    /**
     * 0 walking, 1 walking on into a new world, 2 idle.
     */
    private static int pathMoveState;
    /**
     * Direction of the current map walk.
     */
    private static boolean movingBack;
    /**
     * Vertical position of the scrolling text; it decreases each frame until the text leaves the
     * box.
     */
    private static int scrollTextY;
    /**
     * One prefetched player per entry of pack /24.
     */
    private static Player[] players;
    public static boolean soundEnabled;
    /**
     * Last music track started, kept so music can be resumed or restarted.
     */
    private static int currentTrack;
    /**
     * Whether music was playing when the canvas was hidden or paused.
     */
    private static boolean musicWasPlaying;
    /**
     * Last sound-effect track, checked so that music does not start over it.
     */
    private static int lastSoundId;
    private static int lastMusicId;
    /**
     * Frames until run restarts lastMusicId after a resume.
     */
    private static int resumeDelay;
    /**
     * Tracks below this index are created as MIDI players, the rest as WAV.
     */
    private static int midiTrackCount;

    static
    {
        // Sets the initial values; array sizes here set limits used elsewhere, such as 80 layer
        // slots, 40 sorted actors, 20 scene actors and 500 undo ints.
        centerX = 120;
        centerY = 160;
        stripeLength = 0;
        baseColors = new int[] {16744192, 255, 65280};
        highlightColors = new int[] {16760187, 8355839, 8388479};
        headerTick = 0;
        glowColors = new int[] {-297151236, -297479947, -582956048, -868497173, -1153907488};
        panMode = 0;
        followState = 0;
        prevFollowState = 0;
        viewBounds = new int[4];
        keepScrolling = false;
        scrollScript = -1;
        scrollTimer = -1;
        scrollHorizontal = true;
        verticalEdge = -1;
        pendingMode = -1;
        panSpeeds = new int[] {4, 12, 12, 1, 4, 4};
        undoStack = new int[500];
        undoTop = -1;
        transparentBar = false;
        animTick = 0;
        upgradeProgress = new int[8];
        upgradePrices = new int[] {500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000, 500, 1000, 2500, 500, 1000,
                3000, 500, 1000, 2500, 800, 2500, 2000};
        colorPalette = new int[] {2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
        glowPalette = new int[] {12910828, 16711935, 16742911, 16735231, 16711935, 14221567};
        levelTypes = new int[] {0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2, 0, 0};
        unlockedStage = 0;
        forceMusicRestart = false;
        clouds = new int[12];
        floaters = new int[12];
        backgroundMode = 0;
        progressColors = new int[] {15488768, 16746240, 16760953, -19877, 16746240, 16736768};
        curtainTimer = 2;
        forceCombo = false;
        slotRaisesPlayer = false;
        playerRaised = false;
        stageActive = false;
        layerVisible = new int[80];
        layerRects = new int[400];
        sparkData = new int[60];
        sortedActors = new Actor[40];
        barColors = new int[] {2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
        grassColors = new int[] {41472, 63488, 4783944, 6029147, 33617920, 41472};
        hillColors = new int[] {15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
        sunsetColors = new int[] {15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
        lengthTable = new int[] {300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
        damageColors = new int[] {16711680, 16777215, 11010064};
        animationIds = new byte[] {1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15, 16, 9, 10,
                11, 12, 9, 10, 11, 12, 9, 10, 11, 12, -1, -1, 19, 20, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16, 9, 10, 11,
                12, -1, -1, 19, 20, 5, 6, 7, 8};
        animationLoops = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
                1};
        maxActors = 550;
        paintCapacity = 150;
        updateCapacity = 200;
        // freeSlots and actorFlags below are sized from maxActors too and are indexed alongside
        // actorList, so the three must stay the same length.
        actorList = new Actor[maxActors];
        actorsToPaint = new Actor[paintCapacity];
        updateList = new Actor[updateCapacity];
        freeSlots = new int[maxActors];
        freeSlotCount = 0;
        maxCineActors = 20;
        cineActors = new Actor[maxCineActors];
        actorFlags = new byte[maxActors];
        actorData = new short[20];
        // Pack path of each level 0..16.
        resourcePaths = new String[] {"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
                "/17", "/18", "/19"};
        spriteLoadFlags = new int[52];
        // Eleven waves of up to 30 entries each; removedCounts holds one count per wave.
        removedIdTable = new short[11][30];
        removedCounts = new short[11];
        // Has the same 17 entries as resourcePaths, several reusing the same path. midiTrackCount
        // below is set to 17 to match.
        backgroundPaths = new String[] {"/3", "/3", "/5", "/5", "/5", "/3", "/3", "/10", "/10", "/10", "/3", "/14", "/15", "/14",
                "/17", "/18", "/19"};
        stringTable = new String[13][];
        keyTextIndexes = new int[] {31, 57, 69, 70, 73, 71};
        menuId = 0;
        menuItems = new byte[][] {{1, 4, 5, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 4, 5, 6, 7, 8, 9}};
        skippable = true;
        choiceActive = false;
        choiceIndex = -1;
        choiceCount = 0;
        activeScripts = new int[3];
        activeScriptArgs = new byte[3];
        stageEnded = true;
        opLengths = new int[] {6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0};
        promptIndex = 0;
        promptActive = false;
        promptHit = false;
        hitScript = 0;
        missScript = 0;
        keyMasks = new int[] {327712, 4112, 8256, 16388, 33024};
        effectFrames = new int[] {25, 22, 28, 31, 19};
        // With 550 actors this is 1741 bytes: 1127 fixed bytes, 550 slot flags at 1127..1676, then
        // 64 more.
        saveSize = 1127 + maxActors + 64;
        saveBuffer = new byte[saveSize];
        stateSaved = false;
        cheatProgress = 0;
        cheatsEnabled = false;
        cheatCode = new int[] {2, 1, 1, 32};
        effectX = new short[30];
        effectColor = new byte[30];
        effectFrame = new byte[20];
        effectVariant = new byte[20];
        effectY = new short[30];
        effectSpeedY = new byte[30];
        effectSpeedX = new byte[30];
        effectAltSpeedX = new byte[30];
        effectInitialized = false;
        rainCount = 20;
        rainEnabled = false;
        flashActive = false;
        singleFlash = false;
        flashColors = new int[] {-1996488705, -1426063361};
        rainColors = new int[] {-1428431909, -1145324613, 2004318071};
        spinnerWidth = 70;
        spinnerHeight = 70;
        spinnerPhaseH = 0;
        spinnerPhaseV = 180;
        spinnerColors = new int[] {872414976, 1728052992, -1711276288};
        menuTick = 0;
        transitionState = 0;
        transitionStep = 0;
        savedUnlockedStage = 0;
        allStagesUnlocked = false;
        currentWorld = 11;
        // The final entry 14 bounds the last world, which covers stage 10 only.
        worldFirstStage = new int[] {0, 2, 5, 7, 10, 11, 14};
        stageMarkers = new byte[] {-67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79, -3, 50, -5, -59, -5, 7, 4, 70, -2, -16, -13};
        worldStages = new byte[][] {{4, 12, 18}, {3, 8, 13, 18}, {3, 13, 18}, {5, 10, 15, 18}, {8, 18}};
        worldPaths = new byte[][] {{-118, 1, -105, -6, -91, -9, -77, -6, -67, -4, -52, 3, -38, -1, -27, -9, -14, -9, -3, -2,
                10, 1, 23, -5, 35, -6, 54, 0, 67, 0, 77, -8, 88, -15, 101, -14, 113, -10},
                {-118, 1, -105, -6, -91, -9, -79, -7, -52, 3, -64, -1, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
                -1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5},
                {-118, -6, -105, 1, -91, 4, -79, -2, -64, -4, -52, -8, -38, -4, -27, 4, -16, 4, -3, -3, 10, -6, 24, -4,
                37, -1, 50, -5, 66, -2, 77, 3, 89, -3, 101, -8, 114, -10},
                {-119, -10, -106, -8, -94, -3, -82, 3, -71, -2, -59, -5, -42, -1, -29, -4, -15, -6, -2, -3, 7, 4, 22, 4,
                33, -4, 47, -8, 59, -4, 70, -2, 86, 4, 100, 1, 113, -6},
                {-118, 1, -105, -6, -91, -9, -79, -7, -52, 3, -64, -1, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
                -1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5}};
        pathCursor = 0;
        pathTarget = 0;
        pathMoveState = 2;
        soundEnabled = true;
        musicWasPlaying = false;
        lastSoundId = -1;
        lastMusicId = -1;
        midiTrackCount = 17;
    }

    /**
     * The canvas is created once; every field it sets is static.
     */
    GameCanvas()
    {
        // Requested before any frame is drawn, so every screen paints onto the full display.
        setFullScreenMode(true);
        paused = false;
        // Clock seed, so randomRange differs between runs.
        random = new Random(System.currentTimeMillis());
        // Screen 0 makes the first paint allocate the banks and move to boot loading.
        screenState = 0;
        previousScreen = -1;
        frameCount = 0;
    }

    /**
     * Paints one frame for the current screen. Any exception is caught and printed, so one failing
     * painter does not escape paint. Screen.end and updateInput are then skipped for that frame.
     */
    public final void paint(Graphics graphics)
    {
        try
        {
            // After a long pause between frames, cycle the notify handlers to resync
            if (System.currentTimeMillis() - lastPaintTime > 3000L)
            {
                hideNotify();
                showNotify();
            }
            lastPaintTime = System.currentTimeMillis();
            // Screen.begin supplies the Graphics for this frame. It is stored in the static field
            // so the screen painters and drawNumber can draw without taking a parameter.
            Graphics screenGraphics = Screen.begin(graphics);
            GameCanvas.graphics = screenGraphics;
            frameCount++;
            // Timers assume a fixed 100 ms per frame whatever time actually passed.
            frameDelta = 100;
            switch (screenState)
            {
            // Screen 0 only allocates the sprite array and switches to screen 1, the boot loader.
            case 0:
                initSprites();
                break;
            case 1:
                updateBootLoading();
                break;
            case 2:
                paintMenu();
                break;
            case 5:
                updateHelp();
                break;
            case 6:
            // Screens 6 and 20 share one painter; only screen 6 also draws the screen 15 layer on top of
            // it.
            case 20:
                drawScrollingText();
                if (screenState == 6)
                    updateCurtain();
                break;
            case 7:
                updateMoreGames();
                break;
            case 8:
                // Screen 8 hands the current Graphics to Actor before drawing.
                Actor.graphics = GameCanvas.graphics;
                updateGame();
                break;
            case 9:
                updateLevelLoading();
                break;
            case 12:
                updateRetry();
                break;
            case 14:
                updatePauseMenu();
                break;
            case 15:
                updateCurtain();
                // Checked after updateCurtain, so the frame at the end of the fade is drawn before
                // the handler runs. It fires on every such frame while the screen stays 15.
                if (curtainTarget == curtainPos)
                    onFadeComplete();
                break;
            case 18:
                drawTitle();
                // Drawn after the screen 18 painter so the banner sits on top of it, at y 110.
                drawTitleBanner(110, screenGraphics);
                break;
            case 19:
                updateWorldMap();
                break;
            case 23:
                updateSoundQuestion();
                break;
            case 27:
                updateMessagePrompt();
                break;
            case 30:
                drawCurtain();
                break;
            case 31:
                updateStatMenu();
                break;
            case 32:
                drawSlider(sliderMode);
                break;
            default:
                break;
            }
            // After drawing, updateInput moves the presses collected during this frame into
            // keysDown, so painters see a press on the frame after it arrives.
            Screen.end();
            GameCanvas.graphics = null;
            updateInput();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Set outside the try, so frameReady becomes true even when a frame threw part way through.
        frameReady = true;
    }

    /**
     * Starts the title banner scroll only when none is running; a running banner keeps its
     * position.
     */
    public static final void startBanner()
    {
        if (!bannerActive)
        {
            // Starts the text off the left edge; drawTitleBanner moves it before the first draw, so it
            // first appears at -116.
            bannerX = -120;
            bannerPause = 80;
            bannerActive = true;
        }
    }

    // Scrolls four text lines across the screen, holding them in the middle for a while
    public static final void drawTitleBanner(int y, Graphics graphics)
    {
        // The text moves 4 px a frame until x 160, waits bannerPause + 1 frames, then moves on and
        // stops at 440. From -120 it takes 70 frames to reach the middle.
        if (bannerActive && bannerX < 440)
        {
            if (bannerX < 160)
                bannerX += 4;
            else
            if (bannerPause < 0)
                bannerX += 4;
            else
                bannerPause--;
            // This replaces whatever clip the screen painter left, so the banner may draw over
            // anything in that rectangle.
            graphics.setClip(0, 0, 320, 213);
            font.paletteIndex = 0;
            font.drawString(graphics, localizeText(0, 115), bannerX, y, 17);
            font.drawString(graphics, localizeText(0, 116), bannerX, y + 15, 17);
            font.drawString(graphics, localizeText(0, 117), bannerX, y + 30, 17);
            font.drawString(graphics, localizeText(0, 118), bannerX, y + 45, 17);
            bannerActive = true;
            return;
        }
        bannerActive = false;
    }

    /**
     * Moves hudOffsetY within -45..0 by 3 per call. Player states 10, 15..32 and 37..50, or a set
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
            forceCombo = false;
        }
        if (inCombo && hudOffsetY < 0)
        {
            hudOffsetY += 3;
            if (hudOffsetY > 0)
                hudOffsetY = 0;
        }
        if (!inCombo && hudOffsetY > -45)
        {
            comboTimer += frameDelta;
            // With frameDelta at 100 the HUD starts sliding away after 40 frames without a combo.
            if (comboTimer >= 4000)
                hudOffsetY -= 3;
            else
            if (hudOffsetY < 0)
            {
                hudOffsetY += 3;
                if (hudOffsetY > 0)
                    hudOffsetY = 0;
            }
            if (hudOffsetY < -45)
                hudOffsetY = -45;
        }
    }

    // Draws a number with digit frames of sprite 33; right-aligned unless leftAligned. Returns the drawn width.
    private static int drawNumber(int value, int x, int y, boolean leftAligned)
    {
        // Returns the width drawn, 4 px per character; a three-digit value right-aligned at x 210
        // starts at x 198 and returns 12.
        String text;
        int length = (text = new StringBuffer().append(value).append("").toString()).length();
        int width = 0;
        if (!leftAligned)
            x -= 4 * length;
        for (int index = 0; index < length; index++)
        {
            int digit = text.charAt(index) - 48;
            sprites[33].drawFrame(graphics, 2 + digit, width + x, y, 0, 0, 0);
            width += 4;
        }
        return width;
    }


	// Draws a bar scaled by 70/60 with vertical separators every barSegment pixels.
	public static final void drawPanel(int color, int innerColor, int x, int y, int height, int width) {
		// Draws the outer fill, an inner fill one pixel in, then the separators. With width 60 the
		// bar spans 70 px and (70 - 2) / 5 = 13, so with barSegment 5 fourteen separators are
		// drawn at x, x + 5, up to x + 65.
		setColor(color);
		fillRect(x, y, width * 70 / 60, height);
		setColor(innerColor);
		fillRect(x + 1, y + 1, width * 70 / 60 - 2, height - 2);
		setColor(color);
		if (width > 0) for (int k = 0; k <= (width * 70 / 60 - 2) / barSegment; k++)
			drawLine(x + k * barSegment, y, x + k * barSegment, y + height - 1);
	}

	/**
	 * Draws the HUD at hudOffsetY: frame, health and stamina bars, bonusScore, and the selected
	 * hero's face (frame 22 + selectedHero), then the blinking alert above exitActor.
	 */
	private static void drawStatsPanel() {
		sprites[33].drawFrame(graphics, 0, 0, hudOffsetY, 0, 0, 0);
		setColor(15773760);
		// Outlines are sized by the maximum and fills by the current value, both scaled by 70/60,
		// so 60 points fill 70 px and 120 fill 140.
		drawRect(51, 6 + hudOffsetY, maxHealth * 70 / 60 + 0, 7);
		setColor(0);
		fillRect(51, 7 + hudOffsetY, maxHealth * 70 / 60, 6);
		drawPanel(1611800, 63488, 51, 8 + hudOffsetY, 4, health);
		setColor(8402944);
		drawRect(51, 15 + hudOffsetY, maxHealth * 70 / 60, 1);
		setColor(15773760);
		drawRect(51, 13 + hudOffsetY, maxStamina * 70 / 60 + 0, 7);
		setColor(0);
		fillRect(51, 14 + hudOffsetY, maxStamina * 70 / 60, 6);
		setColor(2132128);
		fillRect(51, 15 + hudOffsetY, stamina * 70 / 60, 4);
		setColor(3725552);
		fillRect(52, 16 + hudOffsetY, stamina * 70 / 60 - 2, 2);
		drawPanel(2132128, 3725552, 51, 15 + hudOffsetY, 4, stamina);
		sprites[33].drawFrame(graphics, 1, 0, 3 + hudOffsetY, 0, 0, 0);
		drawNumber(bonusScore, 100, 22 + hudOffsetY, true);
		sprites[33].drawFrame(graphics, 22 + Actor.selectedHero, 1, hudOffsetY, 0, 0, 0);
		if (alertTimer > 0L) {
			// The timer counts down by the last frame's delta. When it expires, input is reset.
			// exitActor must be non-null for as long as alertTimer is positive.
			alertTimer -= frameDelta;
			if (alertTimer <= 0L) resetInput();
			sprites[33].drawAnimFrame(graphics, 4, frameCount % 4 < 2 ? 0 : 1, exitActor.posX - cameraX, exitActor.posY - cameraY - 70, 0, 0, 0);
		}
	}

	/**
	 * Draws the corner icons; in tutorial stage 2 a pointer is shown, and glow rings mark the
	 * upgrade icon when some stat can be bought. frameCount % 8 sets the ring count, so the rings
	 * grow from 0 to 7 and start over.
	 */
	public static final void drawMenuIcons() {
		if (Actor.tutorialStage == 2) sprites[16].drawAnimFrame(graphics, 13, frameCount % 4 >> 1, 227, 167, 1, 0, 0);
		if (Actor.tutorialStage != 2 && stageEnded) sprites[33].drawFrame(graphics, 37, 7, 205, 0, 0, 0);
		sprites[33].drawFrame(graphics, 38, 313, 205, 0, 0, 0);
		if (hasAffordableStat() || Actor.tutorialStage == 2) drawGlowRings(frameCount % 8, 303, 195, 20, 20);
	}

	/**
	 * Screen 32: the piece panel over the game with its rings, slot frames and pieces, and a text
	 * telling how many pieces are missing or that the set is complete.
	 */
	private static void drawSlider(int mode) {
		drawGame();
		setColor(0xDD000000);
		setClip(87, 20, 148, 188);
		fillRect(87, 20, 148, 188);
		sprites[33].drawFrame(graphics, 27, 160, 117, 0, 0, 0);
		setColor(15692292);
		drawLine(88, 33, 88, 195);
		drawLine(233, 21, 233, 195);
		int current = (mode == 0 ? healthPieces : staminaPieces);
		// After the maximum was raised the pieces counter is already 0, so four full slots are
		// shown instead.
		if (upgradeDone) current = 4;
		sliderTicks++;
		// On the fifth tick, either raise the maximum (all four pieces) or refill the bar.
		if (!upgradeDone && sliderTicks == 5) if (mode == 0) {
			if (current == 4) {
				healthPieces = 0;
				maxHealth += 10;
				if (maxHealth > 120) maxHealth = 120;
				health = maxHealth;
				upgradeDone = true;
			} else {
				health += 10;
				if (health > maxHealth) health = maxHealth;
			}
		} else if (mode == 1) if (current == 4) {
			staminaPieces = 0;
			maxStamina += 10;
			if (maxStamina > 120) maxStamina = 120;
			stamina = maxStamina;
			upgradeDone = true;
		} else {
			// The stamina refill happens only once Actor.staminaUnlocked is set; the cap still
			// applies.
			if (Actor.staminaUnlocked) stamina += 10;
			if (stamina > maxStamina) stamina = maxStamina;
		}
		for (int idx = -1; idx <= 1; idx++) {
			setColor(ringColors[(idx == 0 ? 0 : 1) + mode * 2]);
			// The offsets -1, 0 and 1 draw each outline three times, one pixel apart, giving a
			// line three pixels thick; diameters are 104, 102 and 100 for the circle.
			drawArc(109 + idx, 39 + idx, 51 - idx << 1, 51 - idx << 1, 0, 360);
			drawRect(127 + idx, 57 + idx, 33 - idx << 1, 33 - idx << 1);
			drawArc(127 + idx, 57 + idx, 33 - idx << 1, 33 - idx << 1, 0, 360);
			for (int slot = 0; slot < 4; slot++) {
				// Each ring offset selects one 10-int block of outlinePoints: five points, whose
				// first and last are equal, joined by four segments.
				drawLine(outlinePoints[slot * 2 + (idx + 1) * 10], outlinePoints[slot * 2 + 1 + (idx + 1) * 10], outlinePoints[slot * 2 + 2 + (idx + 1) * 10], outlinePoints[slot * 2 + 3 + (idx + 1) * 10]);
				sprites[33].drawFrame(graphics, 54, framePoints[slot * 2], framePoints[slot * 2 + 1], 0, 0, 0);
				if (slot < current) {
					sprites[31].paletteIndex = 0;
					sprites[31].drawAnimFrame(graphics, mode == 0 ? 1 : 3, 0, framePoints[slot * 2], framePoints[slot * 2 + 1], 0, 0, 0);
				}
			}
		}
		font.paletteIndex = 5;
		String label;
		if (current < 4) {
			label = localizeText(0, 60 + mode);
			// '#' becomes the character with code 52 - current, which is the digit 4 - current:
			// with one piece the text shows '3'.
			label = label.replace('#', (char) (52 - current));
		} else label = localizeText(0, 62 + mode);
		font.drawTextBox(graphics, label, 160, 150, 17, 140, 0, -1);
		// The prompt blinks, shown 7 frames in every 11, and any key then returns to play.
		if (sliderTicks > 10) {
			if (frameCount % 11 < 7) font.drawTextBox(graphics, localizeText(0, 10), 160, 90, 17, 132, 0, -1);
			if (anyKeyDown()) {
				screenState = 8;
				upgradeDone = false;
				stageEnded = true;
			}
		}
	}

	/**
	 * Called when the canvas is hidden, and by paint after a long gap: remembers whether the
	 * current music was playing, stops every player and pauses the loop.
	 */
	protected final void hideNotify() {
		if (currentTrack >= 0 && players != null && players[currentTrack].getState() == Player.STARTED) {
			lastMusicId = currentTrack;
			musicWasPlaying = true;
		} else musicWasPlaying = false;
		stopAllMusic();
		paused = true;
	}

	/**
	 * Called when the canvas is shown again. Most screens restart frameCount, except those whose
	 * steps run on it (0, 1, 9, 15). During play with no stage the pause menu opens, and music
	 * that was playing is queued to restart three frames later through resumeDelay.
	 */
	protected final void showNotify() {
		paused = false;
		if (screenState != 0 && screenState != 1 && screenState != 9 && screenState != 15) frameCount = 0;
		if (screenState == 8 && !stageActive) {
			selectedIndex = 0;
			setScreen(14);
		}
		if (musicWasPlaying && screenState != 14) resumeDelay = 3;
		resetInput();
	}

	/**
	 * Screen 30: the level-clear panel dropping in over the dimmed game. In state 1 the halves
	 * close with a speed that grows by 1 each frame and moves them 5 px per unit: y runs 5, 10,
	 * 20, 35, 55, 80, 110. State 2 bounces and state 3 waits for OK.
	 */
	private void drawCurtain() {
		drawGame();
		fillBackground(0, 0, 320, 213);
		drawSoftKeys("", localizeText(0, 17));
		setClip(0, 5, 320, 285);
		if (curtainState == 0) curtainState = 1;
		else if (curtainState == 2) {
			if (curtainSpeed == 0) curtainState = 3;
			// The offset is half the speed, negated on even speeds: 15 gives +7, 14 gives -7, 13
			// gives +6, so the panel settles by swinging from side to side.
			int offset = curtainSpeed / 2;
			if (curtainSpeed % 2 == 0) offset = -offset;
			sprites[37].drawFrame(graphics, 5, 160, 106 + offset, 0, 0, 0);
			sprites[37].drawFrame(graphics, 6, 160, 106 + offset, 0, 0, 0);
			curtainSpeed--;
		} else if (curtainState == 1) {
			sprites[37].drawFrame(graphics, 5, 160, 0 + closingCurtainY, 0, 0, 0);
			sprites[37].drawFrame(graphics, 6, 160, 213 - closingCurtainY, 0, 0, 0);
			curtainSpeed++;
			if (0 + closingCurtainY >= 106) {
				curtainSpeed = 15;
				curtainState = 2;
			} else closingCurtainY += curtainSpeed * 5;
		} else {
			sprites[37].drawFrame(graphics, 5, 160, 106, 0, 0, 0);
			sprites[37].drawFrame(graphics, 6, 160, 106, 0, 0, 0);
		}
		// OK once the panel has settled resets it for next time, then opens the upgrade menu if
		// any stat can still rise, or starts the next level.
		if (isPressed(327712) && curtainState == 3) {
			curtainSpeed = 0;
			curtainState = 0;
			closingCurtainY = 5;
			if (selectAffordableStat()) {
				setScreen(31);
				curtainUpgrade = true;
				return;
			}
			startLevel(true);
		}
	}

	/**
	 * Sets selectedStage to the current level, or the next one when step is true, and moves
	 * currentWorld forward until the stage is in it. Example: level 4 with step gives stage 5;
	 * from world 11 the loop passes thresholds 2 and 5 and stops at world 13.
	 */
	public static final void advanceLevel(boolean step) {
		selectedStage = currentLevelIndex + (step ? 1 : 0);
		if (currentLevelIndex + (step ? 1 : 0) == 11) {
			selectedStage = 0;
			currentWorld = 11;
			return;
		}
		// worldFirstStage is indexed with group 11 as base 0. Some later threshold must exceed
		// selectedStage, or the index runs past the array. This method only ever increases
		// currentWorld.
		while (worldFirstStage[currentWorld - 11 + 1] <= selectedStage)
			currentWorld++;
	}

	/**
	 * Changes screen and runs each target's entry actions: music, menus, map transitions and the
	 * overlay flag. It then records previousScreen, resets frameCount and clears input so the key
	 * that caused the change is not seen again by the new screen.
	 */
	public static final void setScreen(int screen) {
		if (screen == 9) {
			stopAllMusic();
			// The first level always shows tip 0; other levels pick a tip from 0 to 6.
			loadingTextIndex = (currentLevelIndex == 0 ? 0 : randomRange(0, 7));
		} else if (screen == 12) {
			stopAllMusic();
			playTrackOnce(5);
		} else if (screen == 15) {
			stopAllMusic();
			playTrackOnce(6);
			// Screen 15 starts with the bars almost open and closes them to 106, which paint
			// detects in order to run onFadeComplete.
			curtainPos = 1;
			curtainTarget = 106;
		} else if (screen == 8 && screenState == 9) restartMusic();
		if (screen == 20) {
			selectedStage = 0;
			menuTick = 0;
			scrollTextY = 165;
			currentWorld = 12;
			stripeLength = 12;
		}
		// The map and the intro text both open with the stripes closed and the backdrop loading
		// (transition state 2), on the offscreen buffer.
		if (screen == 19 || screen == 20) {
			menuId = 0;
			transitionState = 2;
			transitionStep = 0;
			stripeLength = 12;
			createBuffer();
		}
		if (screen == 6) {
			stopAllMusic();
			scrollTextY = 181;
			String title = localizeText(0, 28);
			playTrackOnce(7);
			String appProperty;
			// The version comes from the application descriptor, with a fallback; it replaces the
			// X.X.X placeholder in text 28 itself, so later calls find no placeholder.
			if ((appProperty = ((MIDlet) AppContext.instance).getAppProperty("MIDlet-Version")) == null) appProperty = "0.0.0";
			int indexOf;
			if ((indexOf = title.indexOf("X.X.X")) != -1) stringTable[0][28] = title.substring(0, indexOf) + " " + appProperty + title.substring(indexOf + 5);
			transitionState = 0;
		}
		if (screen == 2) {
			selectedIndex = 0;
			// Save bytes 16..17 become 1 once progress is saved; the menu with continue (row 2) is
			// then used with its second entry selected.
			if (readShort(saveBuffer, 16) == 0) menuId = 0;
			else {
				menuId = 2;
				selectedIndex = 1;
			}
			// Coming from these screens the current music keeps playing; from any other screen it
			// stops.
			switch (screenState) {
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 18:
				case 19:
				case 20:
				case 30:
					break;
				default:
					stopAllMusic();
					break;
			}
			// The menu tune starts unless coming from help, text 28, title or map; from the map it
			// starts only when the map was not opened from the menu, and coming from screen 6
			// stops music instead.
			if (screenState != 5 && screenState != 6 && screenState != 18 && screenState != 19 || screenState == 19 && previousScreen != 2) {
				playTrack(0, 1);
			} else if (screenState == 6) stopAllMusic();
		}
		// The Messenger icon exists only while screen 2 is shown.
		if (screenState == 2 && screen != 2) iconImage = null;
		else if (screen == 2 && screenState != 2) try {
			if (iconImage == null) iconImage = Image.createImage("/new.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (screen == 14) menuId = 1;
		if (screen == 14 || screen == 7) stopAllMusic();
		if (screen == 9) backgroundImage = null;
		overlayScreen = false;
		if (screen == 13 || screen == 12 || screen == 14 || screen == 31 || screen == 15 || screen == 32) overlayScreen = true;
		// Returning to play from retry restarts music; from pause it does so only if music was
		// playing or a restart was forced.
		if (screen == 8 && (screenState == 14 || screenState == 12) && (screenState != 14 || musicWasPlaying || forceMusicRestart)) {
			restartMusic();
			forceMusicRestart = false;
		}
		if (screen == 31) upgradeHero = Actor.selectedHero;
		frameCount = 0;
		previousScreen = screenState;
		screenState = screen;
		resetInput();
	}

	/**
	 * Game loop on its own thread, which ends the application once screenState is 11. Each pass
	 * requests a repaint, waits for paint to finish, then sleeps the rest of a 44 ms frame in play
	 * or a 66 ms frame elsewhere, at least 1 ms. A 30 ms play frame sleeps 14 ms.
	 */
	public final void run() {
		while (screenState != 11) {
			frameStart = System.currentTimeMillis();
			if (!paused) {
				// A pending music resume counts down only outside the pause screen and stage-less
				// play, and not in help opened from pause; it plays when resumeDelay reaches 0.
				if ((screenState != 14 && screenState != 8 || screenState == 8 && stageActive) && (screenState != 5 || previousScreen != 14) && resumeDelay > 0) {
					while (--resumeDelay == 0)
						playTrackOnce(lastMusicId);
				}
				frameReady = false;
				repaint();
				// Wait until the frame has been painted.
				while (!frameReady)
					try {
						Thread.sleep(10L);
					} catch (Exception ex) {}
			}
			// frameStart is capped at the current time so that frameDuration is never negative.
			frameStart = Math.min(frameStart, System.currentTimeMillis());
			frameDuration = System.currentTimeMillis() - frameStart;
			boolean isFastFrame = isFastMode();
			try {
				Thread.sleep(Math.max(1L, (isFastFrame ? 44 : 66) - frameDuration));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		AppContext.instance.destroyApp(true);
	}

	/**
	 * Only clears paused; music resumes through showNotify.
	 */
	public final void resume() {
		if (paused) paused = false;
	}

	public final void pause() {
		paused = true;
	}

	/**
	 * Clip, colour and shape helpers that forward to the current frame's Graphics; they work only
	 * while paint runs.
	 */
	private static void applyClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public static final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public static final void setColor(int color) {
		graphics.setColor(color);
	}

	public static final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public static final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public static final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static final void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	public static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Stage 14: shows dialogText in the message box. In tutorial stage 2 the 131072 key ends the
	 * stage and opens the upgrade menu. With no text left the stage ends, and tutorial stage 1
	 * shows text 57 and moves on to stage 2.
	 */
	static final void updateBanner() {
		if (dialogText != null) {
			drawMessageBox(0);
			transitionTick++;
			if (Actor.tutorialStage == 2 && isPressed(131072)) {
				Actor.tutorialStage = 0;
				dialogText = null;
				endStage();
				setScreen(31);
				return;
			}
		} else {
			endStage();
			if (Actor.tutorialStage == 1) {
				Actor.showText(0, 57, true);
				Actor.tutorialStage = 2;
			}
		}
	}

	/**
	 * Draws a beam at focusX/focusY over a dark screen in phases by transitionTick: rising from
	 * the focus for ticks 1..5, pulsing in width, narrowing, then shrinking to a line. When it
	 * ends, an advancing call opens a message stage if text is pending or ends the stage, and a
	 * choice call clears the choice.
	 */
	static final void drawTransition(int index, boolean advance, int limit) {
		setColor(-2013265920);
		fillRect(0, 0, 320, 213);
		int baseX = focusX - cameraX + 0;
		int baseY = focusY - cameraY + 0;
		// Choice beams drawn during a stage stop moving until the stage ends.
		if (advance || !stageActive) transitionTick++;
		if (transitionTick <= 5) {
			int step;
			// step is baseY / 5 in 8.8 fixed point, so after tick t the beam is baseY * t / 5
			// tall; with baseY 100 it grows 20, 40, ... 100.
			int offset = (step = (baseY << 8) / 5) * transitionTick >> 8;
			setColor(baseColors[index]);
			fillRect(baseX - 15, baseY - offset, 30, offset);
			setColor(highlightColors[index]);
			fillRect(baseX - 15 - 16, baseY - offset, 16, offset);
			fillRect(baseX + 15, baseY - offset, 16, offset);
			return;
		}
		if (transitionTick <= 19 + limit) {
			int rowA;
			int rowB;
			// rowB folds the tick into a triangle wave 0,1,2,3,3,2,1,0 over eight ticks, so the
			// width pulses.
			if ((rowB = (rowA = transitionTick - 5 + limit - 1) % 8) > 3) rowB = 7 - rowB;
			// shiftA is 15 * rowB / 14 px and shiftB 8 * rowB / 14 px; rowB 3 narrows the core by
			// 3 px on each side and the edges by 1.
			int shiftA = 3840 * rowB / 14 >> 8;
			int shiftB = 2048 * rowB / 14 >> 8;
			setColor(baseColors[index]);
			fillRect(baseX - 15 + shiftA, 0, (15 - shiftA) * 2, baseY);
			setColor(highlightColors[index]);
			fillRect(baseX - 15 - (8 - shiftB) * 2 + shiftA, 0, (8 - shiftB) * 2, baseY);
			fillRect(baseX + 15 - shiftA, 0, (8 - shiftB) * 2, baseY);
			return;
		}
		if (transitionTick <= 33 + limit * 2) {
			// rowC keeps growing, so the core narrows to nothing over fourteen ticks.
			int rowC = transitionTick - 19 - 1 + limit * 2;
			int shiftC = 3840 * rowC / 14 >> 8;
			int shiftD = 2048 * rowC / 14 >> 8;
			setColor(baseColors[index]);
			fillRect(baseX - 15 + shiftC, 0, (15 - shiftC) * 2, baseY);
			setColor(highlightColors[index]);
			fillRect(baseX - 15 - (8 - shiftD) * 2 + shiftC, 0, (8 - shiftD) * 2, baseY);
			fillRect(baseX + 15 - shiftC, 0, (8 - shiftD) * 2, baseY);
			return;
		}
		if (transitionTick <= 38 + limit * 2) {
			// The last phase lowers a 2 px line from the top to the focus over five ticks.
			int rowE = (transitionTick - 33 + limit * 2) * ((baseY << 8) / 5) >> 8;
			setColor(baseColors[index]);
			fillRect(baseX - 1, 0, 2, baseY - rowE);
			return;
		}
		if (advance) {
			if (dialogText != null) {
				stageActive = false;
				exitActor.flags &= ~0x1000;
				beginStage(14);
				return;
			}
			endStage();
		} else {
			choiceActive = false;
			choiceIndex = -1;
			choiceCount = 0;
		}
	}

	/**
	 * Dark translucent box with a border one pixel in from the left and two lines of colour near
	 * the top.
	 */
	public static final void drawButtonFrame(int x, int y, int width, int height) {
		setColor(0xDD000000);
		fillRect(x, y, width, height);
		setColor(15700800);
		drawRect(x + 1, y, width - 3, height);
		setColor(9781250);
		drawLine(x, y + 1, x + width - 1, y + 1);
		setColor(4196354);
		drawLine(x, y + 3, x + width - 1, y + 3);
	}

	/**
	 * For the first eight ticks after step the box grows from the centre: tick 4 gives 160x12 at
	 * (80, 54). Then the full panel shows three lines from textLine, and OK turns a page or, on
	 * the last page, clears dialogText except in tutorial stage 2.
	 */
	public static final void drawMessageBox(int step) {
		int elapsed;
		if ((elapsed = transitionTick - step) <= 8) {
			drawButtonFrame(160 - 20 * elapsed, 106 - 13 * elapsed, 20 * elapsed * 2, 3 * elapsed);
		} else {
			drawButtonFrame(0, 0, 320, 50);
			sprites[33].drawFrame(graphics, 25, 0, 0, 0, 0, 0);
			sprites[33].drawFrame(graphics, 25, 320, 0, 1, 0, 0);
			sprites[33].drawFrame(graphics, 26, 52, 0, 0, 0, 0);
			sprites[33].drawFrame(graphics, 26, 268, 0, 1, 0, 0);
			font.paletteIndex = 5;
			font.drawTextBox(graphics, dialogText, 45, 6, 20, 240, textLine, 3);
			sprites[33].drawAnimFrame(graphics, 6, frameCount % 6 >> 1, 310, 37, 0, 0, 0);
			if (isPressed(327712)) if (linesLeft > 3) {
				linesLeft -= 3;
				textLine += 3;
			} else if (Actor.tutorialStage != 2) {
				dialogText = null;
				resetInput();
			}
		}
		if (Actor.tutorialStage != 2) drawSoftKeys("", localizeText(0, 17));
	}

	/**
	 * Stage 5 dialog. For headerTick 0..4 the frame moves from the speaker's screen point toward
	 * (160, 25) while growing 32x5 px a tick; then the full panel shows portrait, title and two
	 * text lines. OK (not on the pause screen) turns two lines or ends the stage.
	 */
	public static final void drawHeader() {
		int wipe = headerTick;
		applyClip(0, 0, 320, 213);
		if (wipe <= 4) {
			int startX = headerStartX + (160 - headerStartX) * wipe / 5;
			int startY = headerStartY + (25 - headerStartY) * wipe / 5;
			int growX = 32 * wipe;
			int growY = 5 * wipe;
			drawButtonFrame(startX - growX, startY - growY, growX * 2, growY * 2);
		} else {
			// Only portraits 0..2 have a picture; the text is then narrower (213 px) to leave room
			// for it.
			int hasPortrait = portraitIndex != -1 && portraitIndex <= 2 ? 1 : 0;
			drawButtonFrame(0, 0, 320, 50);
			sprites[33].drawFrame(graphics, 26, 0, 0, 0, 0, 0);
			sprites[33].drawFrame(graphics, 25, 320, 6, 1, 0, 0);
			sprites[33].drawFrame(graphics, 26, 320, 0, 1, 0, 0);
			if (alignMode == 0) {
				if (hasPortrait != 0) sprites[42].drawFrame(graphics, portraitIndex, 6, 6, 0, 0, 0);
				font.drawString(graphics, dialogTitle, hasPortrait != 0 ? 53 : 10, 6, 20);
				font.paletteIndex = 5;
				font.drawTextBox(graphics, dialogText, hasPortrait != 0 ? 53 : 10, 23, 20, hasPortrait != 0 ? 213 : 240, textLine, 2);
			} else {
				if (hasPortrait != 0) sprites[42].drawFrame(graphics, portraitIndex, 310, 6, 1, 0, 0);
				font.drawString(graphics, dialogTitle, 13, 6, 20);
				font.paletteIndex = 5;
				font.drawTextBox(graphics, dialogText, 13, 23, 20, hasPortrait != 0 ? 213 : 240, textLine, 2);
			}
			sprites[33].drawAnimFrame(graphics, 6, frameCount % 6 >> 1, alignMode == 0 ? 310 : 270, 37, 0, 0, 0);
		}
		headerTick++;
		if ((screenState != 14 && isPressed(327712))) if (linesLeft > 2) {
			linesLeft -= 2;
			textLine += 2;
		} else {
			dialogText = null;
			endStage();
			resetInput();
		}
	}

	/**
	 * Text panel at the bottom of the screen, footerHeight tall, with dialogText centred at
	 * footerTextY.
	 */
	public static final void drawFooter() {
		int top = 213 - footerHeight - 2;
		drawButtonFrame(0, top, 320, footerHeight);
		sprites[33].drawFrame(graphics, 25, 0, top, 0, 0, 0);
		sprites[33].drawFrame(graphics, 25, 320, top, 1, 0, 0);
		sprites[33].drawFrame(graphics, 26, 52, top, 0, 0, 0);
		sprites[33].drawFrame(graphics, 26, 268, top, 1, 0, 0);
		font.paletteIndex = 5;
		font.drawTextBox(graphics, dialogText, 160, footerTextY, 3, 152, 0, -1);
	}


    // Fade in, show the splash text with alpha fading, then move on.
    static final void drawEndingText() {
        int alpha = 0;
        if (fadeTimer <= 10) {
            // For ticks 0..10 the screen darkens: only the top byte of 1677721 * tick << 8
            // remains, about 25 alpha per tick, nearly opaque by tick 10.
            setColor(~0xffffff & 1677721 * fadeTimer << 8);
            fillRect(0, 0, 320, 213);
        } else if (fadeTimer <= 100) {
            setColor(0);
            fillRect(0, 0, 320, 213);
            if (fadeTimer <= 30) {
                // 838860 is 12.8 in 16.16 fixed point, so alpha rises from 0 to 256 over ticks
                // 11..30, holds, then falls over ticks 81..100.
                alpha = 838860 * (fadeTimer - 10) >> 16;
            } else if (fadeTimer > 80) {
                alpha = 256 - (838860 * (fadeTimer - 80) >> 16);
            }
            if (fadeTimer <= 30 || fadeTimer > 80) {
                font.useAlpha = true;
                font.alpha = alpha;
            }
            font.paletteIndex = 5;
            font.drawTextBox(graphics, stringTable[12][15], 160, 120, 17, 213, 0, -1);
            font.useAlpha = false;
        } else {
            finishSplash();
            setScreen(6);
            curtainPos = 106;
            curtainTarget = 0;
        }
        fadeTimer++;
    }

    static final void drawFadeOut() {
        // Fades to white over 20 ticks, alpha growing by about 12.8 a tick, then ends the stage
        // and starts the ending level through startLevel(false).
        setColor(0xffffff | 3276 * fadeTimer << 16);
        fillRect(0, 0, 320, 213);
        fadeTimer++;
        if (fadeTimer == 20) {
            endStage();
            startLevel(false);
        }
    }

    /**
     * Rings grow one pixel on each side, so ring r spans width + 2r; frameCount % 8 gives at most
     * 7 rings.
     */
    static final void drawGlowRings(int rings, int x, int y, int width, int height) {
        for (int ring = 0; ring < rings; ring++) {
            setColor(glowColors[ring >> 1]);
            drawArc(x - ring, y - ring, width + 2 * ring, height + 2 * ring, 0, 360);
        }
    }

    static final void drawBlast() {
        // Once stripeLength reaches 240, every later call only releases the player's pose.
        if (stripeLength < 240) {
            stripeLength += 30;
            // Only the top byte survives, dropping from 0xE7 at stripeLength 30 to 0xBB at 240, with
            // the low bytes zero. The burst grows 30 pixels a call, 8 calls in all.
            int color = 60928 - 54 * stripeLength << 16 & ~0xffffff;
            setColor(color);
            fillArc(centerX - stripeLength, centerY - stripeLength, 2 * stripeLength, 2 * stripeLength, 0, 360);
            player.holdPose();
            int rayBase = stripeLength / 3;
            for (int ray = 0; ray < 20; ray++) {
                // Twenty 2-degree wedges at 18-degree intervals, each a random length from rayBase
                // up to 1.25 times rayBase.
                int rayLength = rayBase + randomRange(0, rayBase >> 2);
                setColor(-9150);
                fillArc(centerX - rayLength, centerY - rayLength, rayLength * 2, rayLength * 2, 360 * ray / 20 + 9, 2);
            }
            return;
        }
        player.releasePose();
    }

    // Shrinking burst; when it ends the spell of the given mode is cast.
    public static final void drawMagicBurst(int mode, int x, int y, int speed) {
        // A negative stripeLength means the burst has already cast its spell, so nothing is drawn.
        if (stripeLength < 0) {
            return;
        }
        // From 0 with speed 80, three calls give radii 160, 80 and 0; the fourth call, past 240,
        // casts the spell.
        if (stripeLength <= 240) {
            stripeLength += speed;
            // The radius shrinks from 240 toward 0 as stripeLength grows by speed each call. The
            // colour uses the same top-byte fade as drawBlast.
            int radius = 240 - stripeLength;
            int color = 60928 - 54 * stripeLength << 16 & ~0xffffff;
            setColor(color);
            int left = x - radius;
            int top = y - radius;
            int width = 2 * radius;
            int height = 2 * radius;
            // Modes 0..2 fill the disc; modes 3 and 4 draw only rays.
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
        // Each mode casts once: mode 0 spawns one projectile in front of the player while its
        // animation is 37.
        if (mode == 0) {
            if (player.anim == 37) {
                player.spawn(39, 17, 9, player.facingLeft ? -30 : 30, -20, 302, false);
            }
            endStage();
            setMagicState(-1);
        } else if (mode == 1) {
            if (player.anim == 43) {
                if (Actor.bullets == null) {
                    Actor.bullets = new Actor[4];
                }
                // A shot still in slot 0 moves to slot 3, and if it is in animation 18..20 it
                // switches to 21.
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
            endStage();
            setMagicState(-1);
        } else if (mode == 2) {
            player.spawn(39, 17, 67, player.facingLeft ? -30 : 30, -30, 302, false);
            endStage();
            setMagicState(-1);
        } else if (mode == 3) {
            // Mode 3 summons: after paying the magic cost, one summon per count of the selected
            // slot is spawned above the player, each with its own index.
            if (Actor.spendMagic(Actor.magicCosts[Actor.magicSlots[Actor.selectedSlot]])) {
                Actor.attackType = 0;
                Actor.attackPhase = 2;
                player.setAction(23);
                Actor.summonCount = Actor.summonCounts[Actor.magicSlots[Actor.selectedSlot]];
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
            // The effect keeps running while stageType is 14.
            if (stageType != 14) {
                endStage();
            }
        } else if (mode == 4) {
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
                // Magic slot 1 fires three shots at different heights; the other slots fire one,
                // whose kind depends on the slot.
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
            endStage();
        }
        stripeLength = -1;
    }

    public static final void drawSparks(int mode, int x, int y) {
        // Ray length shrinks from 80 as Actor.chargeTime grows to 550; chargeTime 275 gives 40.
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
        // Zeroes camera motion and snaps it to the player with flag 1, except while a scripted
        // scroll runs on a level of kind 2 or on level 9, where the script keeps control.
        if (scrollScript != -1 && levelTypes[currentLevelIndex] == 2) {
            return;
        }
        if (scrollScript != -1 && currentLevelIndex == 9) {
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
        // A dead player freezes the camera: only the shake is applied.
        int frozen = 0;
        if (isCameraFrozen()) {
            frozen = 1;
        }
        // Stage types 17 and 18 (ending text and fade) leave the camera alone.
        if (player != null && stageType != 18 && stageType != 17) {
            outsideRoom = false;
            pastLeft = false;
            pastRight = false;
            pastBottom = false;
            pastTop = false;
            // Room bounds are [left, top, right, bottom]; any edge of the view past them marks the
            // view as outside.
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
                // On the frame after a room change the target jumps to the edge the player entered
                // by: the left limit when moving or facing right, otherwise the right one;
                // vertical entries use the top or bottom limit.
                if (roomChanged) {
                    targetY = player.posY - 160;
                    if (!pastTop && !pastBottom) {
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
                // holdX and holdY turn off following on an axis: a room snap holds both; a
                // scripted scroll holds the vertical axis, and the horizontal one for types 0, 3
                // and horizontal type 4 and up.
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
                if (currentLevelIndex == 9) {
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
                    // The player is kept 106 px from the left edge when facing right and 213 px
                    // when facing left, so the larger part of the view lies ahead.
                    targetX = player.facingLeft ? player.posX - 213 : player.posX - 106;
                    prevFollowState = followState;
                    followState = 0;
                    if (!player.inactive && Actor.carrier == null) {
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
                    // The view moves vertically only when the player's top reaches deadZoneTop
                    // while rising, or its position passes 96 px below it while falling; standing,
                    // carried or hanging also count. The zone then moves with the player and the
                    // target is set 64 px above it.
                    if (player.bounds[1] <= deadZoneTop) {
                        verticalEdge = 0;
                    }
                    if (player.posY >= deadZoneTop + 96) {
                        verticalEdge = 1;
                    }
                    if ((player.velocityY < 0 || player.isBlocked(true) || Actor.carrier != null || player.hanging) && verticalEdge == 0
                            || (player.velocityY > 0 || player.isBlocked(false) || Actor.carrier != null || player.hanging) && verticalEdge == 1) {
                        if (verticalEdge == 0) {
                            deadZoneTop = player.bounds[1];
                        } else {
                            deadZoneTop = player.bounds[3] - 96;
                        }
                        targetY = deadZoneTop - 64;
                    }
                }
                maxSpeedX = 10;
                // Flag 1 snaps: the target comes from the facing, clamped into the map; levels of
                // kind 3 other than 9 pin y to 0. With cameraEaseMode 1 the camera is not moved
                // here, only speedX and speedY are set.
                if ((flags & 1) != 0 && (scrollScript == -1 || levelTypes[currentLevelIndex] != 2) && (scrollScript == -1 || currentLevelIndex != 9)) {
                    targetX = player.facingLeft ? player.posX - 213 : player.posX - 106;
                    if (targetX < 0) {
                        targetX = 0;
                    }
                    if (levelTypes[currentLevelIndex] == 3 && currentLevelIndex != 9) {
                        targetY = 0;
                    } else {
                        targetY = player.posY - 160;
                    }
                    if (targetY + 213 > mapPixelHeight) {
                        targetY = mapPixelHeight - 213;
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
                    // A requested pan runs in steps: step 1 swings the view to the facing target,
                    // or centres on the player when far away; step 3 swings back. Each step ends
                    // within 2 px and clears the request; panSpeedIndex picks the speed pair.
                    if (Actor.panRequested && panMode != 1 && scrollScript == -1) {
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
                    // The view stops horizontally while the player stands still, unless flag 4, a
                    // carrier, hanging, a script, keepScrolling, a pan or one specific event state
                    // keeps it moving.
                    if (player.velocityX == 0 && (flags & 4) == 0 && Actor.carrier == null && !player.hanging && scrollScript == -1 && !keepScrolling && !Actor.panRequested
                            && (player.stateGroup != 1 || Actor.stageIndex != 2 || Actor.eventId != 70)) {
                        speedX = 0;
                    } else if (Actor.panRequested && scrollScript == -1) {
                        speedX = stepToward(speedX, targetX - cameraX, panSpeeds[Actor.panSpeedIndex], panSpeeds[Actor.panSpeedIndex + 3]);
                    } else if (followState == 2) {
                        speedX = stepToward(speedX, targetX - cameraX, 10, 2);
                    } else {
                        speedX = stepToward(speedX, targetX - cameraX, maxSpeedX, 2);
                    }
                    // In follow state 1, and on the frame after it, no horizontal step is taken.
                    if (followState == 1 || followState == 0 && prevFollowState == 1) {
                        speedX = 0;
                    }
                    speedY = stepToward(speedY, targetY - cameraY, 32, 2);
                    if (scrollScript != -1 && scrollType == 1) {
                        speedY = stepToward(speedY, targetY - cameraY, 40, 15);
                    }
                    if (!roomSnap && !Actor.cameraXLocked) {
                        cameraX += speedX;
                    }
                    cameraY += speedY;
                    // Scripted scrolls of type 4 and up put the scrolling axis on its target
                    // exactly.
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
                cameraX = player.posX - 160;
                cameraY = player.posY - 106;
            }
            if (frozen != 0) {
                applyShake();
                return;
            }
            // Limits are applied on every non-snapping call, after eased snaps and on room
            // changes; cameraEaseMode is reset here.
            if ((flags & 1) == 0 || cameraEaseMode == 1 || roomChanged) {
                applyCameraLimits();
                cameraEaseMode = 0;
            }
            updateViewBounds();
        }
    }

    public static final void updateViewBounds() {
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 320;
        viewBounds[3] = cameraY + 213;
    }

    public static final void clampToLimits() {
        // A limit of 0 or less counts as unset; when the top limit is applied the bottom one is
        // skipped.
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
        applyShake();
        // After clamping and shake, holds the view on a room edge while the player walks away from
        // it near that edge.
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
        if (shakeX > 0) {
            int half = shakeX / 2;
            // The offset alternates sign each frame and shrinks with the counter: shakeX 6, 5, 4,
            // 3 gives +3, -3, +2, -2.
            int offset = half + shakeX % 2;
            if ((shakeX & 1) != 0) {
                offset = -offset;
            }
            cameraX += offset;
            shakeX--;
        }
        if (shakeY > 0) {
            // Vertical shake uses at most 10 + 1 px each frame.
            int half = shakeY / 2;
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
        // Finally the view is clamped inside the map's pixel size.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapPixelWidth - 320) {
            cameraX = mapPixelWidth - 320;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > mapPixelHeight - 213) {
            cameraY = mapPixelHeight - 213;
        }
    }

    // Accelerates the speed toward the distance, at most half of it, limited to maxSpeed.
    private static int stepToward(int speed, int distance, int maxSpeed, int accel) {
        int accelerated;
        if (distance < 0) {
            accelerated = speed - accel;
        } else {
            accelerated = speed + accel;
        }
        // Example with speed 4, distance 30, maxSpeed 10 and accel 2: accelerated is 6 and half
        // the distance is 15, so the step is 6; later steps grow to 8 and 10. Near the target the
        // step becomes half the remaining distance.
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

    /**
     * Called with the room the player is in; nothing changes if it is the same. A new room opens
     * the curtain from 106, sets rain for param 4, takes backgroundMode from the room's index and
     * queues a flag-1 camera update.
     */
    public static final void enterRoom(Actor room) {
        roomChanged = false;
        if (currentRoom == room) {
            return;
        }
        curtainPos = 106;
        curtainTarget = 0;
        previousRoom = currentRoom;
        currentRoom = room;
        roomChanged = true;
        rainEnabled = currentRoom.param == 4;
        backgroundMode = room.index;
        pendingMode = 1;
        room.updateBounds();
    }

    // Pops (offset, value) pairs and writes the values back.
    static final void restoreUndo() {
        // Each pair takes two slots, so the loop stops when fewer than two remain.
        while (undoTop > 0) {
            int offset = undoStack[undoTop--];
            cells[offset] = (byte) undoStack[undoTop--];
        }
    }

    /**
     * Starts a vertical shake of |amount| frames unless one is already running.
     */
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
        // The lowest bit of the horizontal amount is cleared, so 7 gives 6 and -7 gives -8; each
        // axis starts only when idle.
        int evenX = amountX >> 1 << 1;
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

    /**
     * Draws the soft-key bar and both labels.
     */
    static final void drawSoftKeys(String rightLabel, String leftLabel) {
        drawSoftKeys(rightLabel, leftLabel, false);
    }

    /**
     * The bar is drawn at y 200..212. leftLabel is left-aligned at x 2 and rightLabel
     * right-aligned at x 318; an empty literal or null leaves that side blank, and labelsOnly
     * skips the bar.
     */
    static final void drawSoftKeys(String rightLabel, String leftLabel, boolean labelsOnly) {
        if (!labelsOnly) {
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
        font.paletteIndex = 0;
        if (leftLabel != null && leftLabel != "") {
            font.drawString(graphics, leftLabel, 2, 203, 20);
        }
        if (rightLabel != null && rightLabel != "") {
            font.drawString(graphics, rightLabel, 318, 203, 24);
        }
    }

    /**
     * Confirmation and result box over a darkened screen. messageType picks the text: 0..3 the
     * upgraded row with its new rank, 4 out of points, 5 stat at its cap, 6 and 7 menu
     * confirmations.
     */
    private static void drawMenuOverlay() {
        setColor(-2013265920);
        setClip(0, 0, 320, 213);
        fillRect(0, 0, 320, 213);
        drawButtonFrame(0, 68, 320, 68);
        sprites[33].drawFrame(graphics, 25, 0, 68, 0, 0, 0);
        sprites[33].drawFrame(graphics, 25, 320, 68, 1, 0, 0);
        sprites[33].drawFrame(graphics, 26, 0, 68, 0, 0, 0);
        sprites[33].drawFrame(graphics, 26, 320, 68, 1, 0, 0);
        font.paletteIndex = 5;
        switch (messageType) {
            case 0:
            case 1:
            case 2:
            case 3:
                {
                    String text = localizeText(0, 87 + messageType);
                    // The rank comes from getStatValue after the upgrade, and '#' shows rank + 1:
                    // rank 2 shows '3'.
                    int rank = getStatValue(statRow, upgradeHero);
                    if (messageType == 1) {
                        // The appended text index counts down from 91 + rank by upgradeHero.
                        text = new StringBuffer().append(text).append(" ").append(localizeText(0, 91 + rank - upgradeHero)).toString();
                    }
                    // '#' is replaced by the rank as a digit
                    String shown = text.replace('#', (char) (rank + 1 + 48));
                    font.drawTextBox(graphics, shown, 160, 102, 3, 240, 0, -1);
                    break;
                }
            case 4:
                {
                    font.drawTextBox(graphics, localizeText(0, 86), 160, 102, 3, 240, 0, -1);
                    break;
                }
            case 5:
                {
                    font.drawTextBox(graphics, localizeText(0, 95), 160, 102, 3, 240, 0, -1);
                    break;
                }
            case 6:
                {
                    font.drawTextBox(graphics, localizeText(0, 14), 160, 102, 3, 240, 0, -1);
                    break;
                }
            case 7:
                {
                    font.drawTextBox(graphics, localizeText(0, 37), 160, 102, 3, 240, 0, -1);
                    break;
                }
            default:
                break;
        }
        drawSoftKeys(localizeText(0, 16), localizeText(0, 15));
    }


    /**
     * Each call performs at most one loading step, chosen by frameCount; the steps sit 5 ticks
     * apart, so the work is spread over many frames, and 47 is the final value passed to the
     * progress bar.
     */
    private static void updateBootLoading() {
        setClip(0, 0, 320, 213);
        setColor(0xffffff);
        fillRect(0, 0, 320, 213);
        try {
            // The logo is created only on tick 1 and only while it is null; a load failure is
            // printed and drawing carries on with whatever splashImage holds.
            if (frameCount == 1 && splashImage == null) {
                splashImage = Image.createImage("/logo.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        drawImage(splashImage, 160, 106, 3);
        // The bar counts frameCount out of 47.
        drawProgressBar(frameCount, 47);
        if (frameCount == 2) {
            loadFont();
            return;
        }
        if (frameCount == 7) {
            loadMusic();
            return;
        }
        if (frameCount == 12) {
            loadHudSprites();
            return;
        }
        if (frameCount == 17) {
            loadEffectSprites();
            // The Messenger screen is set up for the 320x213 area.
            Messenger.show(AppContext.instance, AppContext.display, 320, 213);
            String property;
            // GL-Censored takes precedence over BLOOD. censored becomes true only for "true"
            // (trimmed, any case) or, failing that, BLOOD equal to "0"; if neither property
            // exists, censored keeps its current value.
            if ((property = ((MIDlet) AppContext.instance).getAppProperty("GL-Censored")) != null) {
                censored = property.trim().toLowerCase().compareTo("true") == 0;
                return;
            }
            if ((property = ((MIDlet) AppContext.instance).getAppProperty("BLOOD")) != null) {
                censored = property.trim().toLowerCase().compareTo("0") == 0;
                return;
            }
        } else {
            if (frameCount == 22) {
                // Loads any saved record into saveBuffer.
                persistSeed(false);
                return;
            }
            if (frameCount == 27) {
                loadTexts(0);
                return;
            }
            if (frameCount == 32) {
                loadSinTable();
                return;
            }
            if (frameCount == 37) {
                loadAnimFrames();
                return;
            } else if (frameCount == 42) {
                return;
            }

            // Once loading is done, the sound question screen follows with sound off until a
            // choice is made.
            if (frameCount >= 47) {
                splashImage = null;
                setScreen(23);
                soundEnabled = false;
            } else {
                System.gc();
            }
        }

    }

    /**
     * Reads one image from pack /1: frame `frame` of bank 1 as the menu backdrop, or frame 0 of
     * bank 2 as the logo.
     */
    private static void loadImage(int frame, boolean background) {
        try {
            openResource("/1");
            if (background) {
                tempSprite = loadBank(1);
                tempSprite.prepareFrames(frame, 0, -1, -1);
                backgroundImage = tempSprite.frames[frame][0];
            } else {
                tempSprite = loadBank(2);
                tempSprite.prepareFrames(0, 0, -1, -1);
                logoImage = tempSprite.frames[0][0];
            }
            // The wanted frame is already held by backgroundImage or logoImage, so clearing the bank's
            // slot and dropping tempSprite leaves that image intact, even when frame is 0.
            tempSprite.frames[0][0] = null;
            tempSprite = null;
            closeStream();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sound question: the 131072 key turns sound off; 262144 turns it on, starts the menu tune and
     * the title banner. Both go to the title screen 18.
     */
    private static void updateSoundQuestion() {
        setClip(0, 0, 320, 213);
        setColor(0);
        fillRect(0, 0, 320, 213);
        font.drawString(graphics, localizeText(0, 22), 160, 106, 3);
        drawSoftKeys(localizeText(0, 16), localizeText(0, 15));
        if (isPressed(131072)) {
            soundEnabled = false;
            setScreen(18);
            return;
        }
        if (isPressed(262144)) {
            soundEnabled = true;
            setScreen(18);
            playTrack(0, 1);
            startBanner();
        }
    }

    /**
     * New game: resets levels and progress, clears the whole save buffer, writes starting stats
     * and a Defence level of 1 for hero 0, stores the record and reads it back through
     * restoreSaveState, with the intro text screen 20 shown first.
     */
    private static void initGame() {
        int i;
        selectedStage = 0;
        currentWorld = 11;
        currentLevelIndex = 0;
        unlockedStage = 0;
        setScreen(20);
        for (i = 0; i < saveBuffer.length; i++) {
            writeByte(saveBuffer, i, 0);
        }
        resetStats();
        writeShort(saveBuffer, 36, (short) 1);
        writeShort(saveBuffer, 64, (short) maxHealth);
        writeShort(saveBuffer, 66, (short) health);
        writeShort(saveBuffer, 68, (short) healthPieces);
        writeShort(saveBuffer, 70, (short) maxStamina);
        writeShort(saveBuffer, 72, (short) stamina);
        writeShort(saveBuffer, 74, (short) staminaPieces);
        persistSeed(true);
        restoreSaveState();
        Actor.flagW = false;
        Actor.flagX = false;
        Actor.flagShown = false;
    }

    /**
     * Screen 12 over the game: the 131072 key resets the level, saves and goes to the stage map;
     * 262144 replays the level through startGame.
     */
    private static void updateRetry() {
        drawGame();
        setClip(0, 0, 320, 213);
        drawFrameBox(81, 20, 161, 178);
        font.paletteIndex = 2;
        if (screenState == 12) {
            sprites[37].drawAnimFrame(graphics, 2, 0, 160, 93, 0, 0, 0);
        }
        font.paletteIndex = 0;
        font.drawTextBox(graphics, localizeText(0, 27), 160, 127, 3, 132, 0, -1);
        drawSoftKeys(localizeText(0, 16), localizeText(0, 15));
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

    /**
     * Three help pages cycled by two key masks; back returns to the previous screen.
     */
    private static void updateHelp() {
        setClip(0, 0, 320, 213);
        drawFrameBox(0, 0, 320, 213);
        font.paletteIndex = 1;
        font.drawString(graphics, localizeText(0, 7), 160, 10, 17);
        font.paletteIndex = 0;
        font.drawTextBox(graphics, localizeText(0, 31 + selectedIndex), 160, 111, 3, 132, 0, -1);
        drawSoftKeys(localizeText(0, 18), localizeText(0, 17));
        font.drawTextBox(graphics, (selectedIndex + 1) + "/" + 3, 160, 203, 17, 132, 0, -1);
        if (isPressed(270400)) {
            // Forward wraps 2 to 0; backward adds 3 before the modulo so 0 goes to 2.
            selectedIndex = ++selectedIndex % 3;
            playTrackOnce(-1);
        }
        if (isPressed(131072)) {
            setScreen(previousScreen);
            selectedIndex = 0;
        }
        if (isPressed(4112)) {
            selectedIndex = (--selectedIndex + 3) % 3;
            playTrackOnce(-1);
        }
    }

    /**
     * Shows text 36; OK opens Messenger's first option when it is available, otherwise the main
     * menu.
     */
    public static final void updateMessagePrompt() {
        setClip(0, 0, 320, 213);
        setColor(0);
        fillRect(0, 0, 320, 213);
        font.drawTextBox(graphics, localizeText(0, 36), 160, 106, 3, 132, 0, -1);
        drawSoftKeys("", localizeText(0, 17));
        if (isPressed(327712)) {
            playTrackOnce(-1);
            if (Messenger.isFirstOptionAvailable()) {
                setScreen(7);
                Messenger.openFirstOption(localizeText(0, 25) + "...", 0);
                return;
            }
            setScreen(2);
        }
    }

    /**
     * Passes the pressed key to Messenger as an action code; when Messenger reports it is done,
     * the main menu returns.
     */
    private static void updateMoreGames() {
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
        if (Messenger.consume(action)) {
            setScreen(2);
        }
    }

    /**
     * Maps a running tick to a frame for three timings: type 0 gives 0, 0, 1, 2, 2 over five
     * ticks; type 1 holds 0 for ten ticks then 1..4 for one tick each; type 2 gives four frames of
     * four ticks over sixteen. Other types give 0.
     */
    public static final int getAnimFrame(int anim, int type) {
        if (type == 0) {
            int tick = anim % 5;
            if (tick <= 1) {
                return 0;
            } else if (tick <= 2) {
                return 1;
            } else {
                return 2;
            }
        }
        if (type == 1) {
            int tick = anim % 14;
            if (tick <= 9) {
                return 0;
            }
            if (tick <= 10) {
                return 1;
            }
            if (tick <= 11) {
                return 2;
            }
            if (tick <= 12) {
                return 3;
            }
            return 4;
        }
        if (type == 2) {
            int tick = anim % 16;
            if (tick <= 3) {
                return 0;
            } else if (tick > 3 && tick < 8) {
                return 1;
            } else if (tick >= 8 && tick < 12) {
                return 2;
            } else if (tick >= 12 && tick < 17) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Returns the stored level of a category for a hero; other categories give 0.
     */
    public static final int getStatValue(int stat, int hero) {
        int levelValue = 0;
        switch (stat) {
            case 0:
                levelValue = Actor.attackLevels[hero];
                break;
            // Hero 0's Defence level is reported one lower, so its cap of 4 in canUpgradeStat also reads
            // as 3 here and the price index stays inside its 3-slot block. Example: defenceLevels[0] = 4
            // reports 3.
            case 1:
                if (hero == 0) {
                    levelValue = Actor.defenceLevels[hero] - 1;
                    break;
                }
                levelValue = Actor.defenceLevels[hero];
                break;
            case 2:
                levelValue = Actor.magicLevels[hero];
                break;
            case 3:
                levelValue = Actor.speedLevels[hero];
                break;
        }
        return levelValue;
    }

    /**
     * Caps are level < 3 for Attack and Magic, < 4 for hero 0's Defence (< 3 for the other), and < 2 for Speed; any
     * other category can never be upgraded.
     */
    public static final boolean canUpgradeStat(int stat, int hero) {
        switch (stat) {
            case 0:
                if (Actor.attackLevels[hero] < 3) {
                    return true;
                }
                return false;
            case 1:
                if (hero == 0) {
                    if (Actor.defenceLevels[hero] < 4) {
                        return true;
                    }
                    return false;
                }
                if (Actor.defenceLevels[hero] < 3) {
                    return true;
                }
                return false;
            case 2:
                if (Actor.magicLevels[hero] < 3) {
                    return true;
                }
                return false;
            case 3:
                if (Actor.speedLevels[hero] < 2) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Applies to upgradeHero, not to a parameter; categories outside 0..3 change nothing.
     */
    public static final void upgradeStat(int stat) {
        switch (stat) {
            case 0:
                Actor.attackLevels[upgradeHero]++;
                break;
            case 1:
                Actor.defenceLevels[upgradeHero]++;
                break;
            case 2:
                Actor.magicLevels[upgradeHero]++;
                break;
            case 3:
                Actor.speedLevels[upgradeHero]++;
                break;
        }
        return;
    }

    /**
     * Draws the dark panel (over the game unless curtainUpgrade), the hero picture, animated when
     * a second hero exists, and the title frame of hero 0 or 1.
     */
    public static final void drawUpgradeMenuBase(int hero) {
        if (!curtainUpgrade) {
            drawGame();
        }
        setColor(-587202560);
        fillRect(82, 16, 158, 179);
        if (Actor.secondHeroEnabled) {
            sprites[33].drawAnimFrame(graphics, 0, getAnimFrame(animTick, 0), 160, 106, 0, 0, 0);
        } else {
            sprites[33].drawFrame(graphics, 28, 160, 106, 0, 0, 0);
        }
        // hero title
        if (hero == 0) {
            sprites[33].drawFrame(graphics, 22, 140, 26, 0, 0, 0);
        } else {
            sprites[33].drawFrame(graphics, 23, 140, 26, 0, 0, 0);
        }
        setColor(15692292);
        drawLine(81, 34, 81, 174);
        drawLine(239, 34, 239, 174);
    }

    /**
     * Upgrade screen body. Row 3 (Speed) is listed only with Actor.fourthEnabled; arrows mark
     * statRow, the hint blinks 6 ticks in 9 unless a result is shown, and the result overlay
     * replaces the soft keys.
     */
    public static final void drawUpgradeMenu() {
        drawUpgradeMenuBase(upgradeHero);
        for (int row = 0; row < 4; row++) {
            if (Actor.fourthEnabled || row != 3) {
                boolean isNotUpgradable = !canUpgradeStat(row, upgradeHero);
                int upgradeLevel = getStatValue(row, upgradeHero);
                // Each hero owns 12 price slots, 3 per category. A maxed stat would index one past
                // its block, so the previous tier's price is shown instead. Example: hero 1,
                // category 2, level 1 gives 12 + 6 + 1 = 19.
                int upgradeIndex = upgradeHero * 12 + row * 3 + upgradeLevel;
                drawStatRow(localizeText(0, 80 + row), getStatValue(row, upgradeHero), upgradeProgress[row + upgradeHero * 4], upgradePrices[upgradeIndex + (isNotUpgradable ? -1 : 0)], 98, 71 + 24 * row, 124, colorPalette, glowPalette, isNotUpgradable);
                if (statRow == row) {
                    sprites[33].drawAnimFrame(graphics, 1, getAnimFrame(frameCount, 1), 88, 74 + row * 24, 0, 0, 0);
                    sprites[33].drawAnimFrame(graphics, 1, getAnimFrame(frameCount, 1), 232, 74 + row * 24, 1, 0, 0);
                }
            }
        }
        sprites[31].drawAnimFrame(graphics, 9, 0, 115, 166, 0, 0, 0);
        drawNumber(bonusScore, 210, 159, false);
        font.paletteIndex = 5;

        if (animTick % 9 <= 5 && !showingResult) {
            font.drawTextBox(graphics, localizeText(0, 85), 160, 180, 3, 132, 0, -1);
        }
        ++animTick;
        if (showingResult) {
            drawMenuOverlay();
            drawSoftKeys("", localizeText(0, 17));
        } else {
            drawSoftKeys(localizeText(0, 18), "");
        }
        return;
    }

    /**
     * Draws 'label LV n' with n = level + 1, then 'progress, icon, cost' right-aligned at the
     * row's end, and a gauge filled width * progress / cost px: width 124, progress 250, cost 1000
     * fills 31 px.
     */
    public static final void drawStatRow(String label, int level, int progress, int cost, int x, int y, int width, int[] colors, int[] glow, boolean maxed) {
        font.paletteIndex = 5;
        font.drawString(graphics, label + " " + localizeText(0, 84) + (level + 1), x - 6, y - 13, 20);
        int costWidth = drawNumber(cost, x + width, y - 13, false);
        // costWidth gains 4 px to leave room for the icon between the two numbers.
        sprites[33].drawFrame(graphics, 24, x + width - (costWidth += 4), y - 13, 0, 0, 0);
        drawNumber(progress, x + width - costWidth, y - 13, false);
        drawGauge(x, y + 1, width, width * progress / cost, colors, glow);
    }

    private static boolean hasAffordableStat() {
        for (int row = 0; row < 4; row++) {
            if (!canUpgradeStat(row, Actor.selectedHero)) {
                continue;
            }
            int upgradeLevel = getStatValue(row, Actor.selectedHero);
            int upgradeIndex = Actor.selectedHero * 12 + row * 3 + upgradeLevel;
            int price = upgradePrices[upgradeIndex];
            // Affordable means bonusScore covers what is left of the price after the progress
            // already paid in upgradeProgress. Example: price 50, progress 20 needs at least 30.
            if (bonusScore < price - upgradeProgress[Actor.selectedHero * 4 + row]) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Screen 31. Up and down move statRow with wrap over 3 or 4 rows, and another mask switches
     * hero when a second one exists. Holding 65568 moves points from bonusScore into the row each
     * frame until the price is paid; the stat then rises and the result overlay shows. In god mode
     * one press buys the level outright.
     */
    private static void updateStatMenu() {
        if (curtainUpgrade) {
            graphics.setColor(0);
            fillRect(0, 0, 320, 213);
        }
        drawUpgradeMenu();
        if (!showingResult) {
            if (Actor.secondHeroEnabled && isPressed(12368)) {
                if (upgradeHero == 0) {
                    upgradeHero = 1;
                } else {
                    upgradeHero = 0;
                }
            }
            if (isPressed(16388)) {
                --statRow;
                if (statRow < 0) {
                    statRow = 3;
                    if (!Actor.fourthEnabled) {
                        --statRow;
                    }
                }
            } else if (isPressed(33024)) {
                ++statRow;
                if (statRow > (Actor.fourthEnabled ? 3 : 2)) {
                    statRow = 0;
                }
            }
        }
        if ((isHeld(65568) || (Actor.godMode && isJustPressed(65568))) && !showingResult) {
            if (!canUpgradeStat(statRow, upgradeHero)) {
                // messageType doubles as the result code for the overlay: 0..3 name the upgraded
                // row, 4 means points ran out, 5 means the stat is already at its cap.
                showingResult = true;
                messageType = 5;
                resetInput();
                return;
            }
            if (bonusScore > 0) {
                boolean isUpgraded = false;
                int level = getStatValue(statRow, upgradeHero);
                int priceIndex = upgradeHero * 12 + statRow * 3 + level;
                // instant purchase when enough points are available
                if (Actor.godMode && isJustPressed(65568) && upgradeProgress[upgradeHero * 4 + statRow] + bonusScore >= upgradePrices[priceIndex]) {
                    spendAmount = upgradePrices[priceIndex] - upgradeProgress[upgradeHero * 4 + statRow];
                    upgradeStat(statRow);
                    showingResult = true;
                    messageType = statRow;
                    bonusScore -= spendAmount;
                    if (!canUpgradeStat(statRow, upgradeHero)) {
                        upgradeProgress[upgradeHero * 4 + statRow] = upgradePrices[priceIndex];
                        return;
                    }
                    upgradeProgress[upgradeHero * 4 + statRow] = 0;
                    return;
                }
                // Example: price 500, progress 490, spendAmount 12. The spend is cut to 10, the
                // stat rises, and progress goes back to 0, or stays full when the stat is now at
                // its cap so the gauge reads full.
                if (animTick % 5 == 0) {
                    ++spendAmount;
                }
                // This clamp runs before the level-up check so bonusScore never goes below 0; if
                // the same frame also completes the price, the check below overwrites messageType
                // with the row index.
                if (bonusScore - spendAmount <= 0) {
                    spendAmount = bonusScore;
                    showingResult = true;
                    messageType = 4;
                }
                if (upgradeProgress[upgradeHero * 4 + statRow] + spendAmount >= upgradePrices[priceIndex]) {
                    spendAmount = upgradePrices[priceIndex] - upgradeProgress[upgradeHero * 4 + statRow];
                    upgradeStat(statRow);
                    isUpgraded = true;
                    showingResult = true;
                    messageType = statRow;
                }
                bonusScore -= spendAmount;
                int progressIndex = upgradeHero * 4 + statRow;
                upgradeProgress[progressIndex] += spendAmount;
                if (isUpgraded && canUpgradeStat(statRow, upgradeHero)) {
                    upgradeProgress[upgradeHero * 4 + statRow] = 0;
                }
                sprites[17].paletteIndex = 2;
                setClip(0, 0, 320, 213);
                sprites[17].drawAnimFrame(graphics, 26, animTick % 7, 90, 74 + statRow * 24, 0, 0, 0);
                sprites[17].drawAnimFrame(graphics, 26, animTick % 7, 230, 74 + statRow * 24, 0, 0, 0);
            } else {
                spendAmount = 0;
                showingResult = true;
                messageType = 4;
                resetInput();
            }
        } else {
            // Releasing the key resets the spend rate, so the next hold starts slowly again.
            spendAmount = 0;
        }
        if (isPressed(327712) && showingResult) {
            showingResult = false;
            resetInput();
        }
        // With curtainUpgrade set, leaving the menu starts the next level instead of returning to screen
        // 8.
        if (isPressed(131072) && !showingResult) {
            if (curtainUpgrade) {
                startLevel(true);
                curtainUpgrade = false;
                return;
            }
            setScreen(8);
            Actor.selectedHero = upgradeHero;
            showingResult = false;
            resetInput();
        }
        return;
    }

    /**
     * Picks the first hero, checked in order 0 then 1, that has any stat below its cap; when none
     * qualifies, upgradeHero is left unchanged.
     */
    private static boolean selectAffordableStat() {
        for (int hero = 0; hero < 2; hero++) {
            for (int row = 0; row < 4; row++) {
                if (!canUpgradeStat(row, hero)) {
                    continue;
                }
                upgradeHero = hero;
                return true;
            }
        }
        return false;
    }

    /**
     * Framed dark box: a border one pixel outside it and corner frames at x and at hh, the right
     * corner's x, on the top and bottom rows.
     */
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

    /**
     * Screen 14: black screen, a box listing menu 1, the confirmation overlay (message 6) when
     * confirming, and cursor movement only when not confirming.
     */
    private static void updatePauseMenu() {
        setClip(0, 0, 320, 213);
        setColor(0);
        fillRect(0, 0, 320, 213);
        drawBox(88, 55, 136, 107, 225);
        drawMenuList(1, 160, 82);
        if (confirming) {
            messageType = 6;
            drawMenuOverlay();
        }
        handleMenu(1);
        if (!confirming) {
            updateMenuCursor(menuItems[1].length, false);
        }
    }

    /**
     * Framed horizontal gauge: a 6 px black well with a border, colors drawn as rows across w - 2
     * px, and fillColors as rows across h - 2 px, h being the filled length. The fill is skipped
     * at 2 px or less.
     */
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
        if (h > 2) {
            drawRows(x + 1, y + 1, h - 2, fillColors);
        }
        return;
    }

    /**
     * Draws one line per colour, so an array of six colours makes a band six pixels tall.
     */
    public static final void drawRows(int startX, int startY, int width, int[] colors) {
        for (int row = 0; row < colors.length; row++) {
            setColor(colors[row]);
            drawLine(startX, startY + row, startX + width, startY + row);
        }
        return;
    }

    /**
     * Ends the current level and moves on. With isMainCharacter it records the highest level
     * reached, clears level state, saves, moves the selection to the next stage and shows the map;
     * otherwise it loads level 16 through the loading screen.
     */
    private static void startLevel(boolean isMainCharacter) {
        Actor.bossSaved = false;
        // The cleared bossSaved flag is written to save byte 772 before anything else resets.
        writeByte(saveBuffer, 772, Actor.bossSaved ? 1 : 0);
        int level;
        // unlockedStage keeps the highest 1-based level reached, and only the main-character path
        // raises it.
        if (unlockedStage < (level = currentLevelIndex + 1) && isMainCharacter) {
            unlockedStage = level;
        }
        Actor.scratch[0] = 0;
        Actor.scratch[2] = 0;
        Actor.scratch[1] = 0;
        // levelCleared is set before resetLevel so that flushSaveBuffer, reached through
        // clearAllActors, saves the level as cleared at offset 24.
        levelCleared = true;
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

    /**
     * Builds this frame's paint list: visible actors sorted by sortKey (minus types drawn
     * elsewhere and sorted-list members); invisible ones that ask for it are updated. Scene
     * actors, the player and, on boss levels, both boss pieces follow. Actors without bit 0x1000
     * are drawn here, and drawGame draws the 0x1000 ones over the overlays.
     */
    private static void paintObjects() {
        int index;
        Actor actor;
        setClip(0, 0, 320, 213);

        paintCount = 0;
        slotRaisesPlayer = false;
        for (index = 0; index < actorListSize; index++) {
            // Bit 1024 marks actors that removeActor could not free because they carried bit 8192;
            // they stay listed but are skipped.
            if (actorList[index] == null || (actorList[index].flags & 1024) != 0)
                continue;
            if ((actor = actorList[index]).isPainted()) {
                if (actor.type == 41) {
                    // Type 41 actors record their visibility in layerVisible and are never painted
                    // or updated by this loop.
                    layerVisible[actor.slot] = 1;
                    // 4096 and 0x1000 are the same bit. Passing it to player keeps player out of
                    // the final paint pass below.
                    if ((actor.flags & 4096) != 0) {
                        player.flags |= 4096;
                        exitActor.flags |= 4096;
                        slotRaisesPlayer = true;
                    }
                }
                if (actor.type != 22 && actor.type != 49 && actor.type != 20 && (actor.flags & 32768) == 0 && actor.type != 40 && actor.type != 23 && actor.type != 59)
                    insertPaintObject(actor);
                continue;
            }
            if (actor.type == 41) {
                layerVisible[actor.slot] = 0;
                continue;
            }
            // An actor out of view is updated only when it asks for it.
            if (!actor.needsUpdate) continue;
            actor.update();
        }
        // The bit is cleared only when no visible type 41 actor set it this frame and playerRaised is
        // false.
        if (!slotRaisesPlayer && !playerRaised) {
            player.flags &= 0xFFFFEFFF;
            if (exitActor != null) {
                exitActor.flags &= 0xFFFFEFFF;
            }
        }
        // While a scene runs, scene actors without bit 0x80 are painted as well.
        if (hasUnlistedPending()) {
            for (index = 0; index < cineActorCount; ++index) {
                if (cineActors[index] == null || ((actor = cineActors[index]).flags & 0x80) != 0)
                    continue;
                insertPaintObject(actor);
            }
        }
        if ((player.flags & 0x80) == 0) {
            insertPaintObject(player);
        }
        // Boss objects are drawn only on levels whose levelTypes entry is 3.
        if (3 == levelTypes[currentLevelIndex]) {
            if (bossObject != null && (bossObject.flags & 0x80) == 0) {
                insertPaintObject(bossObject);
            }
            if (boss != null && (boss.flags & 0x80) == 0) {
                insertPaintObject(boss);
            }
        }
        for (index = 0; index < paintCount; ++index) {
            if ((actor = actorsToPaint[index]) == null || (actor.flags & 0x1000) != 0 || actor.type == 41)
                continue;
            actor.draw();
        }
        return;
    }

    // keeps the paint list sorted by sortKey
    private static void insertPaintObject(Actor gameObject) {
        int index;
        // Equal keys go after the existing ones, so insertion order breaks ties: keys 1, 3, 3 with
        // a new 3 put it at index 3.
        for (index = 0; index < paintCount && actorsToPaint[index].sortKey <= gameObject.sortKey; ++index) {
        }
        if (paintCount >= paintCapacity) {
            for (int i = 0; i < paintCapacity; ++i) {
                System.out.println("paint out of bound: " + actorsToPaint[i].type);
            }
        }
        for (int i = paintCount; i > index; --i) {
            actorsToPaint[i] = actorsToPaint[i - 1];
        }
        actorsToPaint[index] = gameObject;
        ++paintCount;
        return;
    }

    /**
     * Appends to the update list, which updateActors empties at the start of each frame.
     */
    private static void addUpdateObject(Actor actor) {
        if (updateCount >= updateCapacity) {
            for (int i = 0; i < updateCapacity; ++i) {
                System.out.println("update out of bound: " + updateList[i].type);
            }
        }
        updateList[updateCount++] = actor;
        return;
    }


    // Decides whether an actor takes part in this frame's update.
    private static boolean shouldUpdate(Actor actor) {
        int maxDistance = 2;
        // Bit 0x20 always skips the actor and 0x10 always updates it; the player, its mount and
        // exitActor always update.
        if ((actor.flags & 0x20) != 0) {
            return false;
        }
        if ((actor.flags & 0x10) != 0) {
            return true;
        }
        if (actor != player && actor != player.mount) {
            if (actor == exitActor) {
                return true;
            }
            // Actors whose team is not allied with the current room are held, except type 2
            // variants 3 and 13 and type 39 in state 58.
            if (currentRoom != null && actor.team != null && !Actor.isTeamMate(currentRoom.team, actor.team)) {
                if (actor.type == 2 && (actor.getVariant() == 3 || actor.getVariant() == 13)) {
                    return true;
                }
                if (actor.type == 39 && actor.state == 58) {
                    return true;
                }
                return false;
            }
            if (currentRoom == null && actor.type == 22) {
                return true;
            }
            if (actor.type == 81 && (actor.status == 101 || actor.path != null && actor.path[actor.pathLength - 1] > 0 && actor.path[actor.pathLength - 1] <= 7)) {
                return true;
            }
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
                maxDistance = 7;
                if (actor.type == 49 && Actor.isAlly(actor.team, player.team)) {
                    return true;
                }
            }
            // The rest update within maxDistance in screenDistance units: 2 by default, more for
            // the listed types, 6 for armed actors and 7 for types 40 and 49.
            if (actor.screenDistance < maxDistance) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Updates the type 22 actors other than the current room; each such update may change room.
     */
    public static final void updateGroupActors() {
        for (int index = 0; index < actorListSize; index++) {
            Actor actor;
            if ((actor = actorList[index]) != null && actor.type == 22 && currentRoom != actor) {
                actor.update();
                // Stops at the first update that sets roomChanged, so later type 22 actors are not
                // updated by this call.
                if (roomChanged) {
                    return;
                }
            }
        }
    }

    /**
     * Per-frame update order: player first, and a player in status 0, state 11 stops everything
     * else. Then room-change handling, every actor that shouldUpdate accepts (type 23 at once,
     * others through updateList), riders after their mounts, boss pieces or the three heroes, and
     * finally the timed event.
     */
    private static void updateActors() {
        player.update();
        if (player.status == 0 && player.state == 11) {
            return;
        }
        if (Actor.carried != null && Actor.carried.type == 33 && player.carrying) {
            Actor.carried.counter = 0;
        }
        // On a room change: type 74 actors are active only in their linked room; dead actors of
        // the new room revive, dead ones of the old room are destroyed, finished ones are
        // destroyed, and actors at -1 hit points are removed apart from the listed types.
        if (roomChanged) {
            for (int index = 0; index < actorListSize; index++) {
                Actor actor;
                if ((actor = actorList[index]) != null) {
                    if (actor.type == 74) {
                        if (actor.linkedActor == null && actor.linkedId != -1) {
                            actor.linkedActor = findActorById(actor.linkedId);
                        }
                        if (actor.linkedActor != null) {
                            if (actor.linkedActor == currentRoom) {
                                actor.flags |= 0x10;
                                actor.flags &= ~0x20;
                                actor.setAnim(0);
                            } else {
                                actor.flags &= ~0x10;
                                actor.flags |= 0x20;
                            }
                        }
                    }
                    if (actor.isDead()) {
                        if (currentRoom != null && Actor.isAlly(actor.team, currentRoom.team)) {
                            actor.flags &= ~0x400;
                            if (actor.type == 5) {
                                actor.release();
                            }
                        } else if (previousRoom != null && Actor.isAlly(actor.team, previousRoom.team)) {
                            actor.destroy(false);
                        }
                        if (actorList[index] != null) {
                            actorList[index].setTarget(null);
                        }
                    } else if (actor.isFinished()) {
                        if ((actorList[index].type != 11 || actorList[index].getVariant() != 1) && actor.status != 0) {
                            actor.destroy(false);
                        }
                    } else if (actor != null && actor.hitPoints == -1 && actor.type != 8 && actor.type != 84 && actor.type != 85 && actor.type != -103
                            && (actor.type != 39 || actor.state != 29)) {
                        if (actor.type == 73) {
                            removeSortedActor(actor);
                        }
                        removeActor(actor);
                    }
                }
            }
            roomChanged = false;
        }
        // Clears every actor's updated mark so riders can tell whether they have already been
        // updated this frame.
        for (int index = 0; index < actorListSize; index++) {
            Actor actor;
            if ((actor = actorList[index]) != null) {
                actor.updated = false;
            }
        }
        updateCount = 0;
        for (int index = 0; index < actorListSize; index++) {
            Actor actor;
            if ((actor = actorList[index]) != null && actor.type != 0 && shouldUpdate(actor)) {
                if (actor.type == 23) {
                    actor.update();
                } else {
                    addUpdateObject(actor);
                }
            }
        }
        for (int index = 0; index < updateCount; index++) {
            Actor actor;
            // Heroes are skipped here; on level type 2 they are updated at the end, after the
            // scroll speed is settled. If an update in this pass sets roomChanged, the remaining
            // type 22 actors wait until the next frame.
            if ((actor = updateList[index]) != null && Actor.heroes[0] != actor && Actor.heroes[1] != actor && Actor.heroes[2] != actor && (!roomChanged || actor.type != 22)) {
                actor.update();
                if (actor != null && actor.rider != null && !actor.rider.updated) {
                    actor.rider.update();
                }
            }
        }
        if (3 == levelTypes[currentLevelIndex] && bossObject != null && boss != null) {
            bossObject.update();
            boss.update();
        } else if (2 == levelTypes[currentLevelIndex] && !stageActive) {
            // Scroll speed starts at -270 each frame and each hero's updateCamera may slow it or
            // set scrollBlock. Unblocked with all heroes ready, it speeds up by 128 times
            // scrollAccel toward -768; otherwise a moving scroll goes back to -270.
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
        // A timed event fires once eventTicks reaches eventDelay.
        if (Actor.timedEvent && Actor.eventId != -1) {
            Actor.eventTicks++;
            if (Actor.eventTicks >= Actor.eventDelay) {
                Actor.fireEvent();
            }
        }
    }

    /**
     * Play screen frame: god-mode keys when cheats are on, scripts or actors, a full skip,
     * drawing, then the pause (262144) and upgrade (131072) keys when no stage or scene runs, and
     * finally the camera with pendingMode or flag 2.
     */
    private static void updateGame() {
        // Key 2048 toggles god mode, which also sets invincibility and 50000 points; 1024 toggles
        // one-hit kills while god mode is on.
        if (isPressed(2048) && cheatsEnabled) {
            if (!Actor.godMode) {
                Actor.godMode = true;
                Actor.invincible = true;
                bonusScore = 50000;
            } else {
                Actor.godMode = false;
                Actor.invincible = false;
            }
            if (!Actor.godMode) {
                Actor.oneHitKill = false;
            }
        }
        if (Actor.godMode && isPressed(1024)) {
            Actor.oneHitKill = !Actor.oneHitKill;
        }
        if (stageType == 5) {
            scriptsSuspended = true;
        }
        // While a scene script is pending, play stops and only scripts and the dialog actor
        // advance; otherwise active scripts run alongside the actors.
        if (hasUnlistedPending()) {
            updateScripts();
            if (Actor.dialogActor != null) {
                Actor.dialogActor.update();
            }
        } else {
            if (activeScriptCount > 0) {
                runActiveScripts();
            }
            updateActors();
        }
        // A skip runs scripts until none is pending, all within this frame.
        if (skipRequested) {
            while (hasUnlistedPending()) {
                updateScripts();
            }
            skipRequested = false;
        }
        drawGame();
        if (isPressed(262144) && !stageActive && !hasUnlistedPending()) {
            selectedIndex = 0;
            // Remembers whether the music was playing.
            if (currentTrack >= 0 && players != null && players[currentTrack].getState() == Player.STARTED) {
                musicWasPlaying = true;
            } else {
                musicWasPlaying = false;
            }
            setScreen(14);
            return;
        }
        if (isPressed(131072) && !stageActive && !hasUnlistedPending()) {
            setScreen(31);
            return;
        }
        if (Actor.godMode && dialogText == null) {
            font.paletteIndex = 0;
            font.drawString(graphics, "is GOD MODULE!", 317, 20, 9);
        }
        if (pendingMode != -1) {
            updateCamera(pendingMode);
            pendingMode = -1;
            return;
        }
        updateCamera(2);
    }

    /**
     * Layer of a cloud; with a divisor of 1 each of the three clouds is its own layer 0..2.
     */
    private static int layerOf(int index) {
        return index / 1;
    }

    // Each cloud uses four slots: x (8.8 fixed point), y, frame and speed.
    private static void spawnClouds(boolean anywhere) {
        // Layer n sits at y 40 + 20n to 60 + 20n and moves 16 << n per frame in 8.8 fixed point,
        // so layer 0 drifts 1/16 px and layer 2 1/4 px. Respawned clouds appear 80..320 px past
        // the right edge.
        for (int index = 0; index < 3; index++) {
            if (clouds[index * 4 + 2] < 0) {
                int layer = layerOf(index);
                int baseY = 40 + layer * 60 / 3;
                clouds[index * 4 + 2] = randomRange(0, 2);
                if (anywhere) {
                    clouds[index * 4 + 0] = randomRange(-80, 400) << 8;
                } else {
                    clouds[index * 4 + 0] = 320 + randomRange(80, 320) << 8;
                }
                clouds[index * 4 + 1] = randomRange(baseY, baseY + 20);
                clouds[index * 4 + 3] = -(16 << layer);
            }
        }
    }

    /**
     * Frees all three clouds and places them anywhere across the view.
     */
    private static void resetClouds() {
        for (int index = 0; index < 3; index++) {
            clouds[index * 4 + 2] = -1;
            spawnClouds(true);
        }
    }

    /**
     * Floaters are in world pixels, x in 8.8, drifting left by 64..256/256 px per frame; they are
     * freed once far out of view and a freed slot respawns just below the view.
     */
    private static void drawFloaters() {
        if (!isFloaterLevel()) {
            return;
        }
        for (int index = 0; index < 3; index++) {
            if (floaters[index * 4 + 2] >= 0) {
                sprites[Actor.spriteIndexByType[24]].paletteIndex = 0;
                sprites[Actor.spriteIndexByType[24]].drawFrame(graphics, floaters[index * 4 + 2], (floaters[index * 4 + 0] >> 8) - cameraX, floaters[index * 4 + 1] - cameraY, 0, 0, 0);
                if (screenState != 14 && screenState != 31) {
                    floaters[index * 4 + 0] += floaters[index * 4 + 3];
                    if ((floaters[index * 4 + 0] >> 8) - cameraX < -80 || (floaters[index * 4 + 0] >> 8) - cameraX > 640
                            || floaters[index * 4 + 1] - cameraY < -53 || floaters[index * 4 + 1] - cameraY > 373) {
                        floaters[index * 4 + 2] = -1;
                    }
                }
            } else {
                spawnFloaters(false);
            }
        }
    }

    /**
     * A new floater appears ahead of the view, or anywhere across it, 240..290 px below the camera
     * top.
     */
    private static void spawnFloaters(boolean anywhere) {
        for (int index = 0; index < 3; index++) {
            if (floaters[index * 4 + 2] < 0) {
                floaters[index * 4 + 2] = randomRange(0, 2);
                if (anywhere) {
                    floaters[index * 4 + 0] = randomRange(-80, 400) + cameraX << 8;
                } else {
                    floaters[index * 4 + 0] = 320 + randomRange(80, 320) + cameraX << 8;
                }
                floaters[index * 4 + 1] = randomRange(240, 290) + cameraY;
                floaters[index * 4 + 3] = -randomRange(64, 256);
            }
        }
    }

    /**
     * Draws a game frame in layers: far backdrop through the wrap buffer, mid tiles, clouds, main
     * tiles, actors, layer slots, stage effects, overlay actors, weather, curtain, dialogs and
     * HUD. Which background layers appear depends on scrolling, the level kind and backgroundMode.
     */
    private static void drawGame() {
        if (Actor.scrolling) {
            // While Actor.scrolling, the far and mid layers follow cameraX + scrollX at 1/64 and
            // 1/8 speed, and the main layer uses cameraX plus the scroll offset wrapped at 320.
            scrollView(cameraX + Actor.scrollX >> 6, 20, true);
            drawTiles((cameraX + Actor.scrollX >> 3) % (midLayerWidth * 16), 20, 2);
            drawTiles(cameraX + Actor.scrollX % 320, cameraY, 1);
        } else if (levelTypes[currentLevelIndex] == 3) {
            if (backgroundMode != -2) {
                scrollView(cameraX >> 6, 20, true);
            }
            if (backgroundMode != -1) {
                // (cameraX >> 3) % (midLayerWidth * 16) repeats the mid layer horizontally at one
                // eighth of the camera speed.
                drawTiles((cameraX >> 3) % (midLayerWidth * 16), 20, 2);
            }
            if (currentLevelIndex == 9) {
                setClip(0, 0, 320, 213);
                drawMidground();
                drawTiles(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            } else {
                drawTiles(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            }
        } else {
            if (backgroundMode != -3 && backgroundMode != -2) {
                // Maps the camera range over mapWidth - 21 onto farLayerWidth - 21. With world
                // 121, far 41 and cameraX 50 this gives 50 * 20 / 100 = 10. mapWidth must not be
                // 21, and mapHeight must not be 15 or 14.
                scrollView(cameraX * (farLayerWidth - 21) / (mapWidth - 21), cameraY * (farLayerHeight - 15) / (mapHeight - 15), true);
            } else {
                setColor(0);
                fillRect(0, 0, 320, 213);
            }
            if (backgroundMode != -1 && backgroundMode != -3) {
                // The mid layer's vertical scroll maps the map height onto its own, shifted by
                // backgroundMode.
                drawTiles((cameraX >> 3) % (midLayerWidth * 16), (cameraY + backgroundMode) * (midLayerHeight - 14) / (mapHeight - 14), 2);
            }
            drawMidground();
            drawTiles(cameraX, cameraY < 0 ? 0 : cameraY, 1);
        }
        // Choice beams 0 and 1 are drawn under the actors, the boss intro (2 and up) over them.
        if (choiceActive && choiceIndex <= 1) {
            drawTransition(2 - choiceIndex, false, choiceCount);
        }
        paintObjects();
        if (choiceActive && choiceIndex > 1) {
            Actor.boss.drawIntro();
        }
        for (int index = 0; index < layerCount; index++) {
            if (layerVisible[index] == 1) {
                drawSlot(index, cameraX, cameraY);
            }
        }
        setClip(0, 0, 320, 213);
        if (stageActive && (stageType == 9 || stageType == 12)) {
            drawPulse(Actor.markerFrame, stageType, (Actor.markerLeft + Actor.markerRight >> 1) - cameraX, Actor.markerTop + 120 - cameraY);
        }
        // Player states 24 and 32 show the summon and shot bursts outside scenes and fades.
        if (!hasUnlistedPending() && !Actor.cinematic && !Actor.fading) {
            if (player.state == 24) {
                drawMagicBurst(3, player.posX - cameraX, player.posY - cameraY - 30, 80);
            } else if (player.state == 32) {
                drawMagicBurst(4, player.posX - cameraX + (player.facingLeft ? -40 : 40), player.posY - cameraY - 50, 80);
            }
        }
        if (stageActive) {
            if (stageType >= 6 && stageType <= 8) {
                drawMagicBurst(stageType - 6, player.posX - cameraX + (player.facingLeft ? -20 : 20), player.posY - cameraY - 55, 60);
            } else if (stageType == 13) {
                Actor.boss.drawIntro();
            } else if (stageType == 3) {
                drawTransition(eventValue, true, 0);
            } else if (stageType == 1) {
                Actor.drawObjective();
            } else if (stageType == 2) {
                drawMap();
            } else if (stageType == 10) {
                drawTransition(2, true, 0);
            } else if (stageType == 11) {
                drawTransition(1, true, 0);
            }
        }
        if (Actor.iconTime > 0) {
            drawIcon(Actor.iconId, player.posX - cameraX, player.posY - cameraY + 0 - 64);
        }
        // Second pass: actors with bit 0x1000 are drawn over the overlays, and mounts draw their
        // overlay parts.
        for (int index = 0; index < paintCount; index++) {
            Actor actor;
            if ((actor = actorsToPaint[index]) == null) {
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
        updateStarfield();
        updateRain();
        if (stageActive && stageType == 14) {
            setClip(0, 0, 320, 213);
            updateBanner();
        }
        updateCurtain();
        if (stageType == 5 && stageActive) {
            drawHeader();
        }
        if (stageActive) {
            if (stageType == 17) {
                drawEndingText();
            } else if (stageType == 18) {
                drawFadeOut();
            }
        }
        if (hasUnlistedPending()) {
            drawSoftKeys(stageType != 17 && skippable ? localizeText(0, 20) : "", stageType == 5 ? localizeText(0, 17) : "", true);
        }
        if (player != null && player.status == 1 && screenState != 15 && !stageActive && screenState == 8) {
            player.drawTarget();
        }
        // The HUD shows in plain play with no dialog or open curtain, or whenever Actor.hudMode is
        // 2.
        if (!hasUnlistedPending() && dialogText == null && curtainPos <= 0 && !stageActive && screenState == 8 || Actor.hudMode == 2) {
            if (Actor.hudMode != 2 && stageEnded) {
                updateComboTimer();
                // hudOffsetY starts at -45, so the stats panel stays hidden until it rises above
                // -28.
                if (hudOffsetY > -28) {
                    drawStatsPanel();
                }
            }
            drawMenuIcons();
        }
        // The boss gauge is shown while the boss is neither hidden nor held.
        if (Actor.boss != null && (Actor.boss.flags & 0x80) == 0 && (Actor.boss.flags & 0x20) == 0) {
            drawMeter(Actor.boss.health, Actor.bossMaxHealth);
        }
    }

    /**
     * Button frame with corner and edge frames, the right ones mirrored.
     */
    static final void drawFrameBox(int x, int y, int width, int height) {
        drawButtonFrame(x, y, width, height - 1);
        sprites[33].drawFrame(graphics, 25, x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 25, x + width, y, 1, 0, 0);
        sprites[33].drawFrame(graphics, 26, 52 + x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 26, x + width - 52, y, 1, 0, 0);
    }

    /**
     * Fills 160 px in proportion and prints the percent: 12 of 47 gives 40 px and 25%.
     */
    static final void drawProgressBar(int done, int total) {
        drawGauge(80, 175, 160, done * 160 / total, barColors, progressColors);
        if (font != null) {
            font.drawString(graphics, new StringBuffer().append("").append(done * 100 / total).append("%").toString(), 160, 190, 17);
        }
    }

    /**
     * Loading panel with the wheel and, except on level 16, the tip text; the bar runs while
     * frameCount is at most total, then a blinking prompt shows.
     */
    private static void drawLoading(boolean showPrompt, int total) {
        setClip(0, 0, 320, 213);
        drawFrameBox(0, 0, 320, 213);
        Actor.drawLoadingWheel(160, 106, 160, 106, 44, 36, frameCount * 5, true);
        font.paletteIndex = 5;
        if (currentLevelIndex != 16) {
            String title = localizeText(0, 71 + loadingTextIndex);
            font.drawTextBox(graphics, title, 160, 20, 17, 132, 0, -1);
        }
        if (frameCount <= total) {
            drawProgressBar(frameCount, total);
            loadDone = false;
            return;
        }
        // Blinking prompt once loading is complete
        if (frameCount % 10 < 5 && showPrompt) {
            font.drawString(graphics, localizeText(0, 10), 160, 175, 17);
        }
    }

    /**
     * Screen 9: one loadStep per frame, which reports done at step 79; any key then starts the
     * level with the curtain opening and play on screen 8.
     */
    private static void updateLevelLoading() {
        drawLoading(true, 79);
        if (!loadDone && loadStep(frameCount)) {
            loadDone = true;
        }
        if (loadDone && anyKeyDown()) {
            startGame();
            curtainPos = 106;
            curtainTarget = 0;
            setScreen(8);
            curtainTimer = 2;
        }
        System.gc();
    }

    /**
     * Menu actions. Without confirmation, OK runs the selected entry; codes 0, 9 and 13, and 1
     * when a save exists, ask first. With confirmation, 131072 cancels and 262144 performs the
     * action: 9 ends the loop, 13 leaves the level, 0 goes to the menu and 1 starts a new game.
     */
    private static void handleMenu(int menu) {
        if (confirming) {
            if (isPressed(131072)) {
                confirming = false;
                frameCount = 0;
                messageType = 0;
                resetInput();
                return;
            }
            if (isPressed(262144)) {
                if (menuItems[menu][selectedIndex] != 13) {
                    playTrackOnce(-1);
                }
                confirming = false;
                if (menuItems[menu][selectedIndex] == 9) {
                    screenState = 11;
                } else if (menuItems[menu][selectedIndex] == 13) {
                    exitGame();
                } else if (menuItems[menu][selectedIndex] == 0) {
                    resetLevel();
                    setScreen(2);
                } else if (menuItems[menu][selectedIndex] == 1) {
                    initGame();
                }
                resetInput();
                return;
            }
        } else {
            if (isPressed(131072)) {
                if (menu == 1) {
                    setScreen(8);
                }
                resetInput();
                return;
            }
            if (isPressed(327712)) {
                switch (menuItems[menu][selectedIndex]) {
                    case 0:
                        confirming = true;
                        break;
                    case 1:
                        if (readShort(saveBuffer, 16) > 0) {
                            confirming = true;
                            messageType = 7;
                            break;
                        }
                        initGame();
                        break;
                    case 2:
                        // Continue: loads the saved level (byte 14) and unlocked stage (byte 15).
                        // A cleared level below 10 continues with the next one loaded fresh;
                        // otherwise the saved state is replayed.
                        backgroundImage = null;
                        currentLevelIndex = readByte(saveBuffer, 14);
                        unlockedStage = readByte(saveBuffer, 15);
                        levelCleared = readShort(saveBuffer, 24) == 1;
                        replayLevel = true;
                        if (levelCleared && currentLevelIndex < 10) {
                            currentLevelIndex++;
                            replayLevel = false;
                        }
                        if (readShort(saveBuffer, 16) > 0) {
                            loadStats();
                        } else {
                            resetStats();
                        }
                        setScreen(9);
                        break;
                    // Opens the stage map at the saved level, one stage further when it was
                    // cleared, with stats reloaded and scores cleared.
                    case 3:
                        currentLevelIndex = readByte(saveBuffer, 14);
                        for (int index = 0; index < 3; index++) {
                            Actor.scores[index] = 0;
                        }
                        if (readShort(saveBuffer, 16) > 0) {
                            loadStats();
                        } else {
                            resetStats();
                        }
                        currentWorld = 11;
                        advanceLevel(levelCleared);
                        if (allStagesUnlocked) {
                            unlockedStage = 11;
                        } else {
                            unlockedStage = readByte(saveBuffer, 15);
                        }
                        setScreen(19);
                        break;
                    case 4:
                        if (Messenger.isFirstOptionAvailable()) {
                            // Messenger entries set bits 16 or 32 in optionsByte and save them at
                            // offset 10 before opening.
                            orInputFlags(16);
                            writeByte(saveBuffer, 10, (int) (byte) optionsByte);
                            persistSeed(true);
                            setScreen(7);
                            Messenger.openFirstOption(new StringBuffer().append(localizeText(0, 25)).append("...").toString(), 0);
                        }
                        break;
                    case 5:
                        if (Messenger.isSecondOptionAvailable()) {
                            orInputFlags(32);
                            writeByte(saveBuffer, 10, (int) (byte) optionsByte);
                            persistSeed(true);
                            setScreen(7);
                            Messenger.openSecondOption(new StringBuffer().append(localizeText(0, 25)).append("...").toString(), 0);
                        }
                        break;
                    case 6:
                        // Sound toggle: turning it off stops all players; turning it on plays
                        // track 8 in the pause menu or the menu tune.
                        soundEnabled = !soundEnabled;
                        frameCount = 0;
                        if (!soundEnabled) {
                            stopAllMusic();
                            break;
                        }
                        if (soundEnabled) {
                            if (menu == 1) {
                                playTrackOnce(8);
                                break;
                            }
                            playTrack(0, 1);
                        }
                        break;
                    case 7:
                        selectedIndex = 0;
                        playTrackOnce(-1);
                        setScreen(5);
                        break;
                    case 8:
                        setScreen(6);
                        break;
                    case 9:
                        stopAllMusic();
                        confirming = true;
                        messageType = 6;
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
                // playTrackOnce(8) keeps playing. Every other item stops music here, even after
                // changing screen.
                if (menuItems[menu][selectedIndex] != 12 && menuItems[menu][selectedIndex] != 6) {
                    playTrackOnce(-1);
                }
                resetInput();
            }
        }
    }

    /**
     * Allocates the bank array and moves on to boot loading.
     */
    private static void initSprites() {
        sprites = new Sprite[52];
        setScreen(1);
    }


   /**
    * Two bars, curtainPos px tall, at the top and bottom, moving toward curtainTarget 20 px a
    * frame and snapping when closer. They wait while curtainTimer is not negative, unless a stage
    * is active. From 106 to 0 with the timer at 2, the bars hold three frames, then move in six
    * steps.
    */
   private static void updateCurtain() {
      if (curtainTimer < 0 || stageActive) {
         if (curtainTarget != curtainPos) {
            int delta = curtainTarget - curtainPos;
            if (delta <= -20 || delta >= 20) {
               curtainPos += delta > 0 ? 20 : -20;
            } else {
               curtainPos = curtainTarget;
            }
         }
      }

      if (curtainPos > 0) {
         curtainTimer -= 1;
         setClip(0, 0, 320, 213);
         setColor(-587202560);
         fillRect(0, 0, 320, curtainPos);
         fillRect(0, 213 - curtainPos, 320, curtainPos);
      } else {
         curtainTimer = 2;
      }
   }

  /**
   * Starts an overlay stage unless one is already active; stageEnded is cleared in either case.
   * Types 13 and 16 scatter 10 particles over 36 px columns and raise the player and exitActor
   * with bit 4096.
   */
  public static final void beginStage(int type) {
      stageEnded = false;
      if (stageActive) {
         return;
      }

      stageActive = true;
      stageType = type;
      if (!choiceActive) {
         transitionTick = 0;
      }

      if (activeActor != null) {
         activeActor.flags |= 4096;
      }

      if (type == 13 || type == 16) {
         for (int i = 0; i < 10; i += 1) {
            Actor.particleX[i] = randomRange(i * 36, i * 36 + 18);
            Actor.particleY[i] = randomRange(5, 15);
         }

         player.flags |= 4096;
         exitActor.flags |= 4096;
         playerRaised = true;
      }
   }

  /**
   * Ends the active stage: removes activeActor, clears dialog text and suspension, and sets
   * stageType to -1. Dialog stage 5 leaves stageEnded and the player's raised bit as they were.
   */
  public static final void endStage() {
      stageActive = false;
      if (stageType != 5) {
         stageEnded = true;
      }

      // Types 10 and 11 send the game to screen 32, advancing healthPieces or staminaPieces by one.
      if (stageType == 10 || stageType == 11) {
         screenState = 32;
         if (stageType == 10) {
            healthPieces += 1;
            sliderMode = 0;
         } else {
            staminaPieces += 1;
            sliderMode = 1;
         }

         sliderTicks = 0;
         upgradeDone = false;
         stageEnded = false;
      }

      if (activeActor != null) {
         removeActor(activeActor);
         activeActor = null;
      }

      if (stageType != 5) {
         player.flags &= -4097;
         playerRaised = false;
      }
      stageType = -1;

      dialogText = null;
      scriptsSuspended = false;
   }

  /**
   * Sets the draw type, the fifth int of a slot, to 1 or 0.
   */
  public static final void setSlotFlag(int slot, boolean flag) {
      layerRects[slot * 5 + 4] = flag ? 1 : 0;
   }

  /**
   * Assumes 80 slots, so layerRects needs at least 400 ints.
   */
  public static final void clearSlotFlags() {
      for (int slot = 0; slot < 80; slot += 1) {
         layerRects[slot * 5 + 4] = 0;
      }
   }

  /**
   * Draws one slot relative to the camera when it overlaps the view: type 0 a near-opaque black
   * fill trimmed at the top-left screen edge, types 1..3 frames from banks 29 and 36.
   */
  public static final void drawSlot(int slot, int cameraX, int cameraY) {
      setColor(-33554432);
      int x = layerRects[slot * 5 + 0];
      int y = layerRects[slot * 5 + 1];
      int width = layerRects[slot * 5 + 2];
      int height = layerRects[slot * 5 + 3];
      int type = layerRects[slot * 5 + 4];
      if (x + width < cameraX || y + height < cameraY || x > cameraX + 320 || y > cameraY + 213) {
         return;
      }

      int screenX = x - cameraX;
      if (screenX < 0 && type == 0) {
         screenX = 0;
         width = width + x - cameraX;
      }

      int screenY = y - cameraY;
      if (screenY < 0 && type == 0) {
         screenY = 0;
         height = height + y - cameraY;
      }

      if (type == 0) {
         fillRect(screenX, screenY, width, height);
      } else if (type == 1) {
         sprites[29].drawFrame(graphics, 0, screenX + 56, screenY + 56, 0, 0, 0);
      } else if (type == 2) {
         sprites[36].drawFrame(graphics, 0, screenX, screenY, 0, 0, 0);
      } else {
         sprites[36].drawFrame(graphics, 0, screenX + 40, screenY, 1, 0, 0);
      }
   }

  /**
   * Updates live members of the sorted list in key order, each followed by its live, unhidden
   * linked actor.
   */
  public static final void updateSortedActors() {
      for (int i = 0; i < sortedActorCount; i++) {
         if (sortedActors[i] != null && sortedActors[i].isAlive()) {
            sortedActors[i].update();
            if (sortedActors[i].linkedActor != null
               && sortedActors[i].linkedActor.isAlive()
               && (sortedActors[i].linkedActor.flags & 128) == 0) {
               sortedActors[i].linkedActor.update();
            }
         }
      }
   }

  /**
   * Keeps sortedActors sorted by ascending sortKey. An actor with an equal key goes after the existing
   * ones. sortedActors must have room for one more entry. Bit 32768 marks membership and removeSortedActor
   * clears it.
   */
  public static final void insertSortedActor(Actor actor) {
      actor.flags |= 32768;

      int index;
      for (index = 0; index < sortedActorCount && sortedActors[index] != null && sortedActors[index].sortKey < actor.sortKey; index++) {
      }

      for (int i = sortedActorCount; i > index; i--) {
         sortedActors[i] = sortedActors[i - 1];
      }

      sortedActors[index] = actor;
      sortedActorCount++;
   }

  /**
   * Clears the membership bit even when the actor is not in the list.
   */
  public static final void removeSortedActor(Actor actor) {
      actor.flags &= -32769;

      for (int i = 0; i < sortedActorCount; i++) {
         if (sortedActors[i] == actor) {
            sortedActorCount--;
            // The later entries move down one, so the list stays packed and in order.
            for (; i < sortedActorCount; i++) {
               sortedActors[i] = sortedActors[i + 1];
            }
            sortedActors[i] = null;
            return;
         }
      }
   }

  /**
   * Empties the list; bit 32768 stays set on the former members.
   */
  public static final void clearSortedActors() {
      for (int i = 0; i < sortedActorCount; i++) {
         sortedActors[i] = null;
      }

      sortedActorCount = 0;
   }

  /**
   * Each call advances the pulse by one frame through transitionTick, which beginStage sets to 0.
   * Frame 1 draws nothing, frames 2-24 draw the circle, and frame 25 ends the stage. Kind 9 grows
   * and other kinds shrink. At step 24 the circle is 672 px wide with alpha 212.
   */
  public static final void drawPulse(int variant, int kind, int x, int y) {
      transitionTick += 1;
      int step = kind == 9 ? transitionTick : 25 - transitionTick;
      if (kind == 9 && variant == 1 || kind == 12 && variant == 1) {
         x += Actor.originX;
         y += Actor.originY;
      }

      // Kind 9 variant 0 and kind 12 variant 1 are blue, the rest red; variant 1 is offset by
      // Actor's origin.
      boolean blue = kind == 9 && variant == 0 || kind == 12 && variant == 1;
      if (transitionTick == 1) {
         return;
      }

      if (transitionTick < 25) {
         int size = step * 700 / 25;
         int alpha = step * 221 / 25;
         setColor(alpha << 24 | (blue ? 255 : 16711680));
         fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
      } else {
         endStage();
      }
   }

  /**
   * Draws a rope from (startX, startY) down to endY in steps along angle from the sine table, each
   * step as five short coloured strokes. In mode 0 the first step at or past stopY draws an
   * animated marker instead; stopY is compared with the fixed-point y, so it is given in 1/256 px.
   */
  public static final void drawRibbon(int startX, int startY, int unused, int endY, int angle, int mode, int stopY) {
      int stepX = 6 * cos(angle);
      int stepY = 6 * sin(angle);
      // positions are kept in 8-bit fixed point
      int fixedX = startX << 8;
      boolean markerDrawn = false;
      int nextY;
      for (int fixedY = startY << 8; fixedY < endY << 8; fixedY = nextY) {
         int nextX = fixedX + stepX;
         nextY = fixedY + stepY;
         int px = fixedX >> 8;
         int py = fixedY >> 8;
         int endPx = px;
         int endPy = py + 4;
         boolean drawMarker = false;
         if (mode == 0 && fixedY >= stopY && !markerDrawn) {
            drawMarker = true;
         }

         if (drawMarker) {
            int frame = frameCount % 14;
            if (frame <= 9) {
               sprites[24].drawAnimFrame(graphics, 14, 0, px, py + 3, 0, 0, 0);
            } else {
               sprites[24].drawAnimFrame(graphics, 14, frame - 9, px, py + 3, 0, 0, 0);
            }

            markerDrawn = true;
            // The extra 1/256 px step keeps the marker step from repeating.
            nextY++;
         } else {
            setColor(16777215);
            drawLine(px, py, endPx, endPy);
            setColor(13027014);
            drawLine(px - 2, py + 2, endPx - 2, endPy + 2);
            drawLine(px + 1, py + 2, endPx + 1, endPy + 2);
            setColor(7631988);
            drawLine(px - 1, py, endPx - 1, endPy);
            setColor(6579300);
            drawLine(px - 3, py + 2, endPx - 3, endPy + 2);
            drawLine(px + 2, py + 2, endPx + 2, endPy + 2);
         }

         fixedX = nextX;
      }
   }

  /**
   * Boss health gauge 232 px wide. 15204352 / max is 232 / max in 16.16, so length is value * 232
   * / max, and full health is set to 232 directly. Colours change at 154 and 77 px, about two
   * thirds and one third.
   */
  public static final void drawMeter(int value, int max) {
      if (curtainPos > 0) {
         return;
      }

      int length = value * (15204352 / max) >> 16;
      if (value == max) {
         length = 232;
      }

      int[] colors = sunsetColors;
      if (length >= 154) {
         colors = grassColors;
      } else if (length >= 77) {
         colors = hillColors;
      }

      drawGauge(42, 201, 232, length, barColors, colors);
   }

  /**
   * Three random bolts from top to bottom around column x, zig-zagging 2 or 3 px to each side.
   * Each segment is 5 or 6 times a table length in thousandths, 1..7 px. Nothing is drawn when the
   * column or span is off-screen.
   */
  public static final void drawLightning(int top, int height, int x) {
      int bottom = top + height;
      if (top > 213 || bottom < 0 || x <= 0 || x > 320) {
         return;
      }

      if (top < 0) {
         top = 0;
      }

      if (bottom > 213) {
         bottom = 213;
      }

      for (int bolt = 0; bolt < 3; bolt++) {
         setColor(damageColors[randomRange(0, 3)]);
         int direction = randomRange(0, 2);
         int segmentScale = randomRange(5, 7);
         int swing = randomRange(2, 4);
         int y1 = top;
         int x1 = x - randomRange(0, 3);
         int y2 = top;
         if (direction == 0) {
            while (y1 < bottom - 5 || y2 < bottom - 5) {
               y2 = y1 + segmentScale * lengthTable[randomRange(0, 10)] / 1000;
               int x2 = x - swing + randomRange(-1, 2);
               drawLine(x1, y1, x2, y2);
               if (randomRange(0, 4) == 0) {
                  drawLine(x2, y2, x2, y2 + 1);
                  y2++;
               }

               y1 = y2 + segmentScale * lengthTable[randomRange(0, 10)] / 1000;
               x1 = x + swing + randomRange(-1, 2);
               drawLine(x2, y2, x1, y1);
               if (randomRange(0, 4) == 0) {
                  drawLine(x1, y1, x1, y1 + 1);
                  y1++;
               }
            }
         } else {
            while (y1 < bottom - 5 || y2 < bottom - 5) {
               y2 = y1 + segmentScale * lengthTable[randomRange(0, 10)] / 1000;
               int x2 = x + swing + randomRange(-1, 2);
               drawLine(x1, y1, x2, y2);
               if (randomRange(0, 4) == 0) {
                  drawLine(x2, y2, x2, y2 + 1);
                  y2++;
               }

               y1 = y2 + segmentScale * lengthTable[randomRange(0, 10)] / 1000;
               x1 = x - swing + randomRange(-1, 2);
               drawLine(x2, y2, x1, y1);
               if (randomRange(0, 4) == 0) {
                  drawLine(x1, y1, x1, y1 + 1);
                  y1++;
               }
            }
         }
      }
   }

  /**
   * One step of loading a backdrop from pack /21: steps 0..3 read the four banks named by
   * animationIds[level * 4 + step], step 4 closes the pack, and steps 5..8 prepare frame set
   * animationLoops[level * 4 + step - 5] and drop the source. Levels 10 and 15 keep the far and
   * mid banks already loaded, and screen 20 on level 12 forces frame set 1.
   */
  private static void loadResource(int step, int level) {
      if (step == 0) {
         openResource("/21");
         if (!isLocked(level)) {
            bufferSprite = loadBank(animationIds[level * 4 + 0]);
         }
      } else if (step == 1) {
         if (!isLocked(level)) {
            bottomSprite = loadBank(animationIds[level * 4 + 1]);
         }
      } else if (step == 2) {
         layerSprite = loadBank(animationIds[level * 4 + 2]);
      } else if (step == 3) {
         overlaySprite = loadBank(animationIds[level * 4 + 3]);
      } else if (step == 4) {
         needsRedraw = true;
         closeStream();
      } else if (step == 5) {
         if (!isLocked(level)) {
            byte animation = animationLoops[level * 4 + 0];
            if (screenState == 20 && level == 12) {
               animation = 1;
            }

            bufferSprite.paletteIndex = animation;
            bufferSprite.prepareFrames(animation, 0, -1, -1);
            bufferSprite.releaseSource();
            tileSheetImage = bufferSprite.frames[animation][0];
            bufferSprite = null;
         }
      } else if (step == 6) {
         if (!isLocked(level)) {
            byte animation = animationLoops[level * 4 + 1];
            if (screenState == 20 && level == 12) {
               animation = 1;
            }

            bottomSprite.paletteIndex = animation;
            bottomSprite.prepareFrames(animation, 0, -1, -1);
            bottomSprite.releaseSource();
         }
      } else if (step == 7) {
         byte animation = animationLoops[level * 4 + 2];
         if (screenState == 20 && level == 12) {
            animation = 1;
         }

         layerSprite.paletteIndex = animation;
         layerSprite.prepareFrames(animation, 0, -1, -1);
         layerSprite.releaseSource();
      } else if (step == 8) {
         byte animation = animationLoops[level * 4 + 3];
         if (screenState == 20 && level == 12) {
            animation = 1;
         }

         overlaySprite.paletteIndex = animation;
         overlaySprite.prepareFrames(animation, 0, -1, -1);
         overlaySprite.releaseSource();
      }

      System.gc();
   }

  private static void releaseImage() {
      tileSheetImage = null;
      System.gc();
   }

  /**
   * 336x240 holds 21x15 tiles of 16 px, one tile more than the view in each direction, so
   * scrollView can redraw only the edges that come into view. needsRedraw forces a full fill on
   * the next scroll.
   */
  private static void createBuffer() {
      if (bufferImage == null) {
         bufferImage = Image.createImage(336, 240);
      }

      if (offscreenGraphics == null) {
         offscreenGraphics = bufferImage.getGraphics();
      }

      needsRedraw = true;
   }

  /**
   * Moves the view to pixel (x, y) and keeps the wrapping buffer's tile range (viewX0..viewX1,
   * viewY0..viewY1) matched to it. wrap lets the first column run past the last level column;
   * redrawRegion then wraps it with col % farLayerWidth.
   */
  private static void scrollView(int x, int y, boolean wrap) {
      // Negative y is moved down a tile so the division rounds toward minus infinity, then
      // restored before lastRow is computed.
      if (y < 0) {
         y -= 16;
      }

      int firstCol = x / 16;
      int drawFirstCol = firstCol;
      int lastCol = (x + 320 - 1) / 16;
      int drawLastCol = lastCol;
      int firstRow = y / 16;
      if (y < 0) {
         y += 16;
      }
      int lastRow = (y + 213 - 1) / 16;

      if (firstCol < 0) {
         firstCol = 0;
         drawFirstCol = 0;
      } else if (firstCol > farLayerWidth - 1 && !wrap) {
         firstCol = farLayerWidth - 1;
      }

      if (firstRow < 0) {
         firstRow = 0;
      } else if (firstRow > farLayerHeight - 1) {
         firstRow = farLayerHeight - 1;
      }

      // Only the newly exposed columns and rows are redrawn into the wrapping buffer.
      if (!needsRedraw && (firstCol != viewX0 || lastCol != viewX1)) {
         // When the new range overlaps the old one, only the columns that came into view are
         // drawn, and the row pass below covers just the overlapping columns; with no overlap the
         // whole buffer is redrawn.
         if (lastCol >= viewX0 && firstCol <= viewX1) {
            if (firstCol < viewX0) {
               drawFirstCol = viewX0;
               redrawRegion(firstCol, firstRow, viewX0 - 1, lastRow);
            } else if (lastCol > viewX1) {
               drawLastCol = viewX1;
               redrawRegion(viewX1 + 1, firstRow, lastCol, lastRow);
            }
         } else {
            needsRedraw = true;
         }
      }

      if (!needsRedraw && (firstRow != viewY0 || lastRow != viewY1)) {
         if (lastRow >= viewY0 && firstRow <= viewY1) {
            if (firstRow < viewY0) {
               redrawRegion(drawFirstCol, firstRow, drawLastCol, viewY0 - 1);
            } else if (lastRow > viewY1) {
               redrawRegion(drawFirstCol, viewY1 + 1, drawLastCol, lastRow);
            }
         } else {
            needsRedraw = true;
         }
      }

      if (needsRedraw) {
         needsRedraw = false;
         redrawRegion(firstCol, firstRow, lastCol, lastRow);
      }

      viewX0 = firstCol;
      viewY0 = firstRow;
      viewX1 = lastCol;
      viewY1 = lastRow;
      drawWrapped(x, y);
   }

  /**
   * Tile (col, row) lands in buffer cell (col % 21, row % 15), so the buffer wraps both ways; the
   * map column wraps at farLayerWidth. Column 25, row 3 goes to buffer pixel (64, 48).
   */
  private static void redrawRegion(int firstCol, int firstRow, int lastCol, int lastRow) {
      for (int row = firstRow; row <= lastRow; row++) {
         int bufferRow = row % 15;
         int rowOffset = row * farLayerWidth;

         for (int col = firstCol; col <= lastCol; col++) {
            int bufferCol = col % 21;
            int index = col % farLayerWidth + rowOffset;
            drawTile(offscreenGraphics, bufferCol * 16, bufferRow * 16, index);
         }
      }
   }

  /**
   * Layer 2 wraps its columns at midLayerWidth and layer 1 at mapWidth. Layer 1 draws its overlay map
   * over its base map. Layer 0 draws nothing here.
   */
  private static void drawTiles(int x, int y, int layer) {
      if (y < 0) {
         y -= 16;
      }

      int firstCol = x / 16;
      int firstRow = y / 16;
      int lastCol = (x + 320 - 1) / 16;
      setClip(0, 0, 320, 213);
      if (y < 0) {
         y += 16;
      }
      int lastRow = (y + 213 - 1) / 16;

      // screenX starts at the offset of the first column within its tile: x 37 gives firstCol 2
      // and screenX -5.
      int screenX = firstCol * 16 - x;

      for (int col = firstCol; col <= lastCol; col++) {
         int screenY = firstRow * 16 - y + 0;
         int mapCol = col;
         if (layer == 2 && col >= midLayerWidth) {
            mapCol = col % midLayerWidth;
         } else if (layer == 1 && col >= mapWidth) {
            mapCol = col % mapWidth;
         }

         for (int row = firstRow; row <= lastRow; row++) {
            if (layer != 0) {
               if (layer == 1) {
                  drawMappedTile(graphics, layerTiles, layerFlips, layerSprite, screenX, screenY, mapCol + row * mapWidth);
                  drawMappedTile(graphics, overlayTiles, overlayFlips, overlaySprite, screenX, screenY, mapCol + row * mapWidth);
               } else {
                  drawMappedTile(graphics, bottomTiles, bottomAttrs, bottomSprite, screenX, screenY, mapCol + row * midLayerWidth);
               }
            }

            screenY += 16;
         }

         screenX += 16;
      }
   }

  /**
   * Copies the 320x213 view from the buffer starting at (x % 336, y % 240); a view crossing the
   * buffer's edge is drawn in two or four clipped pieces. x 400 gives left 64 and right 48: 272 px
   * from buffer x 64, then 48 px from buffer x 0 at screen x 272.
   */
  private static void drawWrapped(int x, int y) {
      if (y < 0) {
         y = y % 240 + 240;
      }

      int left = x % 336;
      int top = y % 240;
      int right = (x + 320) % 336;
      int bottom = (y + 213) % 240;
      if (right > left) {
         if (bottom > top) {
            drawBufferPart(left, top, 320, 213, 0, 0);
         } else {
            drawBufferPart(left, top, 320, 213 - bottom, 0, 0);
            drawBufferPart(left, 0, 320, bottom, 0, 213 - bottom);
         }
      } else if (bottom > top) {
         drawBufferPart(left, top, 320 - right, 213, 0, 0);
         drawBufferPart(0, top, right, 213, 320 - right, 0);
      } else {
         drawBufferPart(left, top, 320 - right, 213 - bottom, 0, 0);
         drawBufferPart(left, 0, 320 - right, bottom, 0, 213 - bottom);
         drawBufferPart(0, top, right, 213 - bottom, 320 - right, 0);
         drawBufferPart(0, 0, right, bottom, 320 - right, 213 - bottom);
      }
   }

  /**
   * Clips to the destination piece and draws the whole buffer offset so that (sourceX, sourceY)
   * lands at (destX, destY).
   */
  private static void drawBufferPart(int sourceX, int sourceY, int width, int height, int destX, int destY) {
      setClip(destX, destY, width, height);
      drawImage(bufferImage, destX - sourceX, destY - sourceY, 0);
   }

  private static void drawTile(Graphics target, int x, int y, int index) {
      // 255 marks an empty cell.
      if ((tileMap[index] & 255) == 255) {
         return;
      } else {
         int transform = 0;
         int tile = tileMap[index] & 255;
         // two flip bits per tile, four tiles per byte
         int flips = (tileFlips[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3;
         // Flip bit 1 gives transform 2, the MIDP mirror, and bit 2 adds 1, the vertical flip;
         // both together give 3, a 180-degree turn. For cell 6 the bits come from byte 1 shifted
         // by 2.
         if (flips != 0) {
            if ((flips & 1) != 0) {
               transform = 2;
            }

            if ((flips & 2) != 0) {
               transform |= 1;
            }
         }

         // Tiles are read left to right, row by row, from tileSheetImage. With a 128 px sheet, tile
         // 10 is at (32, 16). tileSheetImage must be set (load step 5) before this runs.
         int sourceX = tile * 16 % tileSheetImage.getWidth();
         int sourceY = tile * 16 / tileSheetImage.getWidth() * 16;
         target.drawRegion(tileSheetImage, sourceX, sourceY, 16, 16, transform, x, y, 20);
      }
   }

  /**
   * Like drawTile, but each tile number picks a pre-cut frame of the bank's current frame set. An
   * index outside the array prints a message and sets screen 11, which ends the run loop.
   */
  private static void drawMappedTile(Graphics target, byte[] tiles, byte[] flipBits, Sprite sprite, int x, int y, int index) {
      if (index < 0 || index >= tiles.length) {
         System.out.println("invalid bottom map index : " + index);
         screenState = 11;
         return;
      }

      if ((tiles[index] & 255) == 255) {
         return;
      }

      int transform = 0;
      int tile = tiles[index] & 255;
      int flips = (flipBits[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3;
      if (flips != 0) {
         if ((flips & 1) != 0) {
            transform = 2;
         }

         if ((flips & 2) != 0) {
            transform |= 1;
         }
      }

      target.drawRegion(sprite.frames[sprite.paletteIndex][tile], 0, 0, 16, 16, transform, x, y, 20);
   }

   /**
    * Adds an actor to actorList, reusing a freed index first. slotIndex -98 means no map slot
    * until the caller sets one, and removeActor then skips the slot flag. When the list is full
    * the actor is not added and the list is printed.
    */
   public static final void releaseActor(Actor actor) {
      actor.slotIndex = -98;
      if (freeSlotCount > 0) {
         actorList[freeSlots[--freeSlotCount]] = actor;
      } else if (actorListSize >= maxActors) {
         System.out.println("s_actors_num exceed maxnum" + maxActors);

         for (int i = 0; i < actorListSize; i++) {
            System.out.println(i + " actor == " + actorList[i].id + "   anim: " + actorList[i].anim);
         }
      } else {
         actorList[actorListSize++] = actor;
      }
   }


    /**
     * Detaches an actor everywhere. Its references are cleared first; with bit 8192 it is only
     * marked with 1024 and kept. Otherwise its index is freed, its map slot flagged -99, its id
     * recorded when bit 512 is set, and it is removed from the update, target, collider and
     * trigger arrays and the locked reference. Null is ignored.
     */
    public static final void removeActor(Actor actor) {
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
                if ((actorList[i].flags & 512) != 0) {
                    // Recorded ids are skipped by loadLevelData when this level is loaded again.
                    removedActorIds[removedActorCount++] = (short) actorList[i].id;
                }
                actorList[i].release();
                actorList[i] = null;
                freeSlots[freeSlotCount++] = i;
                break;
            }
        }
        for (i = 0; i < updateCount; i++) {
            if (updateList[i] == actor) {
                updateList[i] = null;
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
     * Returns the first listed actor whose owner field is the given actor, or null.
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
     * Search order is player, then actorList, then bossObject, then boss. The first id match
     * wins.
     */
    public static final Actor findActorById(int id) {
        if (player != null && player.id == id) {
            return player;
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

    /**
     * Appends to the scene actor list, at most 20; further ones are dropped with a message.
     */
    public static final void addCineActor(Actor actor) {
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

    /**
     * Linear search of the scene actors by id; null when absent.
     */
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
        // Slot n starts at byte 18n; state and frame keep only their low byte, x and y are 16-bit
        // little-endian, and the rest are 32-bit.
        Actor.actorSaveData[slot * 18] = (byte) actor.state;
        Actor.actorSaveData[slot * 18 + 1] = (byte) actor.frame;
        writeShort(Actor.actorSaveData, slot * 18 + 2, (short) actor.posX);
        writeShort(Actor.actorSaveData, slot * 18 + 4, (short) actor.posY);
        writeInt(Actor.actorSaveData, slot * 18 + 6, actor.energy);
        writeInt(Actor.actorSaveData, slot * 18 + 10, actor.flags);
        writeInt(Actor.actorSaveData, slot * 18 + 14, actor.timer);
    }

    /**
     * Reverses packActor; state and frame come back sign-extended from one byte.
     */
    public static final void unpackActor(Actor actor, int slot) {
        actor.state = Actor.actorSaveData[slot * 18];
        actor.frame = Actor.actorSaveData[slot * 18 + 1];
        actor.posX = readShort(Actor.actorSaveData, slot * 18 + 2);
        actor.posY = readShort(Actor.actorSaveData, slot * 18 + 4);
        actor.energy = readInt(Actor.actorSaveData, slot * 18 + 6);
        actor.flags = readInt(Actor.actorSaveData, slot * 18 + 10);
        actor.timer = readInt(Actor.actorSaveData, slot * 18 + 14);
    }

    /**
     * Fourteen 16-bit fields at even offsets 0..26 of Actor.playerSaveData; hasMap is stored as 1
     * or 0.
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
        // Slot n starts at byte 20n; velocities are cut to 16 bits and stored in 32-bit fields.
        writeShort(Actor.positionSaveData, slot * 20 + 0, (short) actor.posX);
        writeShort(Actor.positionSaveData, slot * 20 + 2, (short) actor.posY);
        writeInt(Actor.positionSaveData, slot * 20 + 4, (short) actor.velocityX);
        writeInt(Actor.positionSaveData, slot * 20 + 8, (short) actor.velocityY);
        writeInt(Actor.positionSaveData, slot * 20 + 12, actor.energy);
        writeInt(Actor.positionSaveData, slot * 20 + 16, actor.flags);
    }

    public static final void unpackActorPosition(Actor actor, int slot) {
        actor.posX = readShort(Actor.positionSaveData, slot * 20 + 0);
        actor.posY = readShort(Actor.positionSaveData, slot * 20 + 2);
        actor.velocityX = readInt(Actor.positionSaveData, slot * 20 + 4);
        actor.velocityY = readInt(Actor.positionSaveData, slot * 20 + 8);
        actor.energy = readInt(Actor.positionSaveData, slot * 20 + 12);
        actor.flags = readInt(Actor.positionSaveData, slot * 20 + 16);
    }

    /**
     * Record types 35, 23, 48 and 82 are not brought back in a fresh load once their slot is
     * flagged -99.
     */
    private static boolean isCollectibleType(int tile) {
        return tile == 35 || tile == 23 || tile == 48 || tile == 82;
    }

    /**
     * Creates actors from mapData records. slot counts every record apart from the player,
     * including skipped ones, so slot numbers match actorFlags across loads. fresh false clears
     * all slot flags and places everything; fresh true also skips collectibles flagged -99 and
     * clears the other flags. Ids in removedActorIds are skipped except on level 16.
     */
    private static void loadLevelData(boolean fresh) {
        int slot = 0;
        int pos = 0;

        if (!fresh) {
            for (int i = 0; i < maxActors; i++) {
                actorFlags[i]
                        = 0;
            }
        }

        while (pos < mapData.length) {
            byte count = mapData[pos++];
            int dataStart = pos;

            // Little-endian 16-bit values
            for (int i = 0; i < count; i++) {
                actorData[i] = (short) ((mapData[pos++] & 255) + (mapData[pos++] << 8));
            }

            int duplicateFound = 0;

            if (currentLevelIndex != 16) {
                for (int i = 0; i < removedActorCount; i++) {
                    if (removedActorIds[i] == actorData[1]) {
                        duplicateFound = 1;
                        break;
                    }
                }
            }

            if (duplicateFound != 0) {
                slot++;
                continue;
            }

            Actor actor = null;
            short type = actorData[0];
            int i = 0;

            if (type != 0) {
                int slotIndex = slot++;

                if (!fresh) {
                    actor = new Actor(actorData, dataStart, count);
                    actor.slotIndex = slotIndex;
                } else {
                    if (actorFlags[slot - 1] == -99 && isCollectibleType(type)) {
                        continue;
                    }

                    actorFlags[slot - 1] = 0;
                    actor = new Actor(actorData, dataStart, count);
                    actor.slotIndex = slotIndex;
                }
            }

            // Only the first type-0 record becomes player. The first type-69 record becomes
            // bossObject and the second becomes boss; later ones are ignored.
            if (type == 0) {
                if (player == null) {
                    player = new Actor(actorData, dataStart, count);
                }
            } else if (type == 69) {
                if (bossObject == null) {
                    bossObject = new Actor(actorData, dataStart, count);
                } else if (boss == null) {
                    boss = new Actor(actorData, dataStart, count);
                }
            } else {
                // Every other record goes through releaseActor, and the first type 28 actor
                // becomes exitActor.
                releaseActor(actor);
                if (actor.type == 28 && exitActor == null) {
                    exitActor = actor;
                }
                actorList[actorListSize - 1].slotIndex = slot - 1;
                actor.applyData(actorData);
            }
        }
        resetClouds();
    }

    /**
     * Leaves no actor, list or target array behind. Setting scrollScript to -1 and keepScrolling to
     * false ends any scripted camera scroll.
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
        layerCount = freeSlotCount = 0;
        player = bossObject = boss = bossActor = currentRoom = exitActor = null;
        Actor.triggers = null;
        Actor.colliders = null;
        Actor.targets = null;
        scrollScript = -1;
        keepScrolling = false;
        // flushSaveBuffer writes the progress, so clearing actors also saves.
        flushSaveBuffer();
    }

    /**
     * Bank 0 of pack /1 is the font.
     */
    private static void loadFont() {
        openResource("/1");
        font = loadBank(0);
        closeStream();
    }

    /**
     * Opens "/2" and leaves it open; loadEffectSprites is what closes it. Banks 31 and 33 survive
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

    /**
     * Reads bank 17 from pack /2, still open from loadHudSprites, then closes the pack.
     */
    private static void loadEffectSprites() {
        sprites[17] = loadBank(17);
        closeStream();
    }

    /**
     * Entry 0 of a level's pack holds its actor records and entry 1 its scripts.
     */
    private static void loadLevel(int level) {
        openResource(resourcePaths[level]);
        byte[] levelData = readResource(0);
        byte[] scriptData = readResource(1);
        closeStream();
        mapData = levelData;
        loadScripts(scriptData);
    }

    /**
     * Sets spriteLoadFlags for every sprite bank this level needs. loadStep then loads only the
     * flagged banks, 0 to 51.
     */
    private static void scanLevelSprites() {
        for (int i = 0; i < 52; i++) {
            spriteLoadFlags[i]
                    = 0;
        }

        short[] actorVars = new short[20];
        int pos = 0;

        while (pos < mapData.length) {
            byte count = mapData[pos++];

            for (int i = 0; i < count; i++) {
                actorVars[i] = (short) ((mapData[pos++] & 255) + (mapData[pos++] << 8));
            }

            // A record whose type maps to a bank flags that bank; some types need further banks.
            if (actorVars[0] < Actor.spriteIndexByType.length && Actor.spriteIndexByType[actorVars[0]] != -1) {
                spriteLoadFlags[Actor.spriteIndexByType[actorVars[0]]]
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

        // Banks needed on every level, then extras for particular levels and types.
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
        if (spriteLoadFlags[Actor.spriteIndexByType[14]] == 1) {
            markSpriteNeeded(25);
        }
        if (spriteLoadFlags[Actor.spriteIndexByType[73]] == 1 || spriteLoadFlags[Actor.spriteIndexByType[83]] == 1 || currentLevelIndex != 4
                && currentLevelIndex != 6) {
            markSpriteNeeded(19);
        }
        if (spriteLoadFlags[Actor.spriteIndexByType[13]] == 1) {
            markSpriteNeeded(11);
        }
        if (spriteLoadFlags[Actor.spriteIndexByType[90]] == 1) {
            markSpriteNeeded(14);
        }
        if (spriteLoadFlags[Actor.spriteIndexByType[90]] == 1 || spriteLoadFlags[Actor.spriteIndexByType[92]] == 1) {
            markSpriteNeeded(15);
        }
        if (spriteLoadFlags[Actor.spriteIndexByType[83]] == 1) {
            markSpriteNeeded(19);
            markSpriteNeeded(44);
        }
        markSpriteNeeded(3);
    }

    /**
     * Negative bank numbers, which mean no bank, are ignored.
     */
    public static final void markSpriteNeeded(int spriteIndex) {
        if (spriteIndex >= 0) {
            spriteLoadFlags[spriteIndex]
                    = 1;
        }
    }

    // Runs one step of level loading; returns true once all steps are done
    private static boolean loadStep(int step) {
        // Schedule by frame: 1 texts, 3 buffer, 4..12 backdrop loadResource steps 0..8, 14 tile
        // maps and the dim image, 15 level data, 17 opens /2 and scans banks, 18..69 load bank
        // step - 18 when flagged, 70 closes /2, 78 places or restores actors, and 79 reports done.
        // The remaining steps only collect garbage.
        try {
            if (step == 1) {
                logoImage = null;
                levelCleared = false;
                loadTexts(1 + (currentLevelIndex == 16 ? 11 : currentLevelIndex));
                if (currentLevelIndex == 8 || currentLevelIndex == 9) {
                    backgroundMode = -1;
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

                // 120 * 106 * 4 / 3 is 16960, exactly the 160x106 pixels of backImage.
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

                    // replayLevel selects restoring a saved state instead of a plain actor load. It is
                    // cleared after one use.
                    if (replayLevel) {
                        restoreLevel(true);
                        restoreSaveState();
                        updateGroupActors();
                        replayLevel = false;
                        return false;
                    }

                    // A fresh start of a level drops the saved position, facing, cleared flag,
                    // action and checkpoint (18..29) of the level played before.
                    for (int i = 18; i < 30; i++) {
                        writeByte(saveBuffer, i, 0);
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

            if (spriteLoadFlags[spriteIdx] == 1) {
                // Banks 31 and 17 are kept from boot and are not read again.
                if (31 != spriteIdx && 17 != spriteIdx) {
                    sprites[spriteIdx] = loadBank(spriteIdx);
                }

                if (spriteIdx == 20) {
                    Sprite.recolor(sprites[spriteIdx], 0, 16768066);
                    sprites[spriteIdx].prepareFrames(0, 0, -1, -1);
                    sprites[spriteIdx].releaseSource();
                    return false;
                }
                if (spriteIdx == 30) {
                    // Bank 30 serves only as the source of bank 29's frames and is then dropped.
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

                // Listed banks get frame set 0 prepared now; flagged banks outside the list are
                // loaded without preparing frames here.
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
     * Frees what a level loaded: actors (saving progress through clearAllActors), map, scripts,
     * images, tile buffers, all banks except 17, 31 and 33, and text rows 1..12.
     */
    private static void resetLevel() {
        clearAllActors();
        mapData = null;
        effectInitialized = false;
        Actor.resetStatics();
        clearSortedActors();
        releaseScripts();
        releaseImage();
        releaseBuffers();

        bottomSprite = layerSprite = overlaySprite = bufferSprite = null;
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

    /**
     * Empties the paint, update and scene lists, clearing each member's listOwner.
     */
    public static final void clearActorLists() {
        int i;

        for (i = 0; i < paintCapacity; i++) {
            if (actorsToPaint[i] != null) {
                actorsToPaint[i].listOwner = null;
                actorsToPaint[i] = null;
            }
        }
        paintCount = 0;
        updateCount = 0;

        for (i = 0; i < updateCapacity; i++) {
            if (updateList[i] != null) {
                updateList[i].listOwner = null;
                updateList[i] = null;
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
     * Loads from the save buffer the removed-id counts and tables of all 11 levels (bytes 90..111
     * and 112..771) and the slot flags from 1127; level 16 uses none of them.
     */
    public static final void loadLevelHeaders() {
        if (currentLevelIndex == 16) {
            return;
        }

        for (int i = 0; i < 11; i++) {
            removedCounts[i] = readShort(saveBuffer, 90 + 2 * i);
        }
        removedActorCount = removedCounts[currentLevelIndex];

        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 30; j++) {
                removedIdTable[i][j] = readShort(saveBuffer, 112 + i * 30 * 2 + j * 2);
            }
        }
        // removedActorIds shares the current level's row, so ids recorded by removeActor land
        // directly in removedIdTable.
        removedActorIds = removedIdTable[currentLevelIndex];

        for (int i = 0; i < maxActors; i++) {
            actorFlags[i]
                    = readByte(saveBuffer, 1127 + i);
        }
    }

    /**
     * Starting values of the bars, pieces and points of a new game.
     */
    private static void resetStats() {
        health = 60;
        maxHealth = 60;
        stamina = 60;
        maxStamina = 60;
        healthPieces = 0;
        staminaPieces = 0;
        bonusScore = 0;
    }

    /**
     * Applies saved values to a freshly loaded level: the boss pieces' position and energy on
     * level 4 (bytes 772..780), the player's position, facing and cleared flag, the stats,
     * checkpoint, action and the three gate states.
     */
    private static void restoreSaveState() {
        if (currentLevelIndex == 4) {
            Actor.bossSaved = readByte(saveBuffer, 772) == 1;

            if (bossObject != null && Actor.bossSaved) {
                boss.posX
                        = bossObject.posX = readShort(saveBuffer, 773);
                boss.posY = bossObject.posY = readShort(saveBuffer, 775);
                boss.energy
                        = bossObject.energy = readInt(saveBuffer, 777);
            }
        }

        // Player position, facing and the started flag sit at bytes 18 to 25. The action at 26 and
        // the checkpoint at 28 are read after loadStats.
        if (player != null) {
            player.posX
                    = readShort(saveBuffer, 18);
            player.posY = readShort(saveBuffer, 20);
            player.facingLeft = readShort(saveBuffer, 22) == 1;
            levelCleared = readShort(saveBuffer, 24) == 1;

            if (currentLevelIndex == 6) {
                player.posY -= 20;
            }
            if (currentLevelIndex == 9) {
                player.posY -= 20;
            }
        }

        loadStats();
        Actor.checkpoint = readShort(saveBuffer, 28);

        if (player != null) {
            player.setAction(readShort(saveBuffer, 26));
        }

        for (int i = 0; i < 3; i++) {
            Actor.gateStates[i] = readByte(saveBuffer, 802 + i);
        }
    }


    /**
     * Reads the persistent stats: counter at 30, upgrade levels at 32..47, upgrade progress at
     * 48..63, bars and pieces at 64..75, bonusScore at 76..79 and eleven flag bytes at 781..791,
     * the layout that flushSaveBuffer writes.
     */
    public static final void loadStats()
	{
	    Actor.savedCounter = readShort(saveBuffer, 30);
	    // The upgrade levels of the two characters (initGame's 1 at 36 is hero 0's Defence level).
	    for (int idx = 0; idx < 2; idx++) {
    Actor.attackLevels[idx] = readShort(saveBuffer, 32 + 2 * idx);
    Actor.defenceLevels[idx] = readShort(saveBuffer, 36 + 2 * idx);
    Actor.magicLevels[idx] = readShort(saveBuffer, 40 + 2 * idx);
    Actor.speedLevels[idx] = readShort(saveBuffer, 44 + 2 * idx);
	    }

	    maxHealth = readShort(saveBuffer, 64);
	    health = readShort(saveBuffer, 66);
	    healthPieces = readShort(saveBuffer, 68);
	    maxStamina = readShort(saveBuffer, 70);
	    stamina = readShort(saveBuffer, 72);
	    staminaPieces = readShort(saveBuffer, 74);
	    bonusScore = readInt(saveBuffer, 76);

	    for (int idx = 0; idx < 8; idx++) {
		upgradeProgress[idx] = readShort(saveBuffer, 48 + idx * 2);
	    }

	    // one byte per saved flag, starting at offset 781
	    int idx = 0;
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

    /**
     * With force, restores level-specific state: on level 6 the party ids (792..797) and 54 item
     * counts (805..858); on level 9 the chain state (865..878), camera and level and event flags.
     * Gate states are read for every level. Then actors are placed, and the party or chain is
     * matched to them by id.
     */
    private static void restoreLevel(boolean force)
    {
        if (currentLevelIndex == 6 && force) {
            for (int idx = 0; idx < 3; idx++) {
		Actor.partyIds[idx] = readShort(saveBuffer, 792 + idx * 2);
            }

            for (int idx = 0; idx < 54; idx++) {
		Actor.itemCounts[idx] = readByte(saveBuffer, 805 + idx);
	    }
        }

        if (currentLevelIndex == 9 && force) {
	    Actor.chainLeaderId = readShort(saveBuffer, 865);
	    Actor.releasedTargetId = readShort(saveBuffer, 867);
	    Actor.heldTargetId = readShort(saveBuffer, 869);
	    Actor.holdState = readShort(saveBuffer, 871);

	    if (Actor.chainLeaderId != 0) {
		targetX = readShort(saveBuffer, 873);
		targetY = readShort(saveBuffer, 875);

		cameraX = targetX;
		cameraY = targetY;

		viewBounds[0] = cameraX;
		viewBounds[2] = cameraX + 320;
		viewBounds[1] = cameraY;
		viewBounds[3] = cameraY + 213;
		deadZoneTop = readShort(saveBuffer, 877);
	    }

            for (int idx = 0; idx < 220; idx++) {
		Actor.levelFlags[idx] = readByte(saveBuffer, 907 + idx);
	    }

            for (int idx = 0; idx < Actor.eventFlags.length; idx++) {
		Actor.eventFlags[idx] = readByte(saveBuffer, 879 + idx);
	    }
        }

        for (int idx = 0; idx < 3; idx++) {
	    Actor.gateStates[idx] = readByte(saveBuffer, 802 + idx);
	}

        // When replayLevel is set, the forced reload is not passed on to loadLevelData.
        if (replayLevel)
	    loadLevelData(false);
        else
	    loadLevelData(force);

        if (currentLevelIndex == 6 && force) {
            scrollScript = readShort(saveBuffer, 859);

            for (int idx = 0; idx < actorListSize; idx++) {
                Actor actor = actorList[idx];

                for (int jdx = 0; jdx < 3; jdx++) {
                    if (Actor.partyIds[jdx] != -1 && Actor.partyIds[jdx] == actor.id) {
			Actor.partyMembers[jdx] = actor;
			unpackActor(Actor.partyMembers[jdx], jdx);
                    }
                }

                if (scrollScript != -1) {
                    if (scrollScript == actor.id) {
			actor.flags |= 0x10;
			actor.flags &= -33;
                    }

                    if (actor.linkedId == scrollScript) {
			// The saved scroll base and offset (861, 863) place the linked actor and the camera's
			// top.
			short baseX = readShort(saveBuffer, 861);
			int limitX = baseX + readShort(saveBuffer, 863);

			targetY = cameraY = viewBounds[1] = baseX - 2;
			actor.offsetY = actor.posY - limitX;
			actor.posY = limitX;
			viewBounds[3] = cameraY + 213;

			actor.flags |= 0x10;
			actor.flags &= -33;
			scrollType = 4;
                    }
                }
            }

            for (int idx = 0; idx < 3; idx++) {
		if (Actor.partyIds[idx] == -1) {
		    Actor.partyMembers[idx] = null;
		}
	    }
        }

        if (currentLevelIndex == 9 && force) {
            scrollScript = readShort(saveBuffer, 859);

            for (int idx = 0; idx < actorListSize; idx++) {
                Actor actor = actorList[idx];

                if (Actor.chainLeaderId == actor.id) {
                    Actor.resetChain();
                    Actor.chain[0] = actor;
                    unpackActorPosition(Actor.chain[0], 0);
                }

                if (scrollScript != -1 && scrollScript == actor.id) {
                    actor.flags |= 0x10;
                    actor.flags &= -33;
                }
            }

            unpackPlayerState(Actor.chain[0]);

            if (Actor.chain != null) {
                Actor.chain[0].holdMode = Actor.holdState;
                Actor.chain[0].updateState();

            for (int jdx = 1; jdx < 11; jdx++)
                            {
                                unpackActorPosition(Actor.chain[jdx], jdx);
                            }

            // each link follows the next one in the chain
            for (int jdx = 0; jdx < 10; jdx++)
                            {
                                Actor.chain[jdx].followTo(Actor.chain[jdx + 1].posX, Actor.chain[jdx + 1].posY, Actor.chain[jdx + 1].facingLeft);
                            }

                if (Actor.holdState == 1) {
		    Actor.chain[0].target = findActorById(Actor.heldTargetId);
                } else {
		    removeActor(findActorById(Actor.releasedTargetId));
                }

		if (Actor.chain[0].target != null) {
                    Actor.chain[0].target.flags |= 0x10;
                    Actor.chain[0].target.flags &= -33;
                }
            }
        }
    }

    /**
     * Starts play of the loaded level: rebuilds actors and scripts from the map and the save,
     * fills health, queues the opening event, snaps the camera, opens the curtain and switches to
     * screen 8.
     */
    private static void startGame() {
        loadDone = true;
        clearAllActors();
        Actor.initAll();
        Actor.resetAll();
        clearSlotFlags();
        clearSortedActors();
        restoreUndo();
        restoreLevel(true);
        restoreSaveState();
	// health starts out equal to maxHealth.
	health = maxHealth;
        resetScripts();
        // The level's opening scene, event 1, fires on the first frame of play (Actor.fireEvent).
        Actor.eventId = 1;
        Actor.timedEvent = true;
        resetCamera();
        curtainPos = 0;
        curtainTarget = 0;
        setScreen(8);
    }

    /**
     * Reads entry index, then the two 16-bit values at the start of entry index + 1 into mapWidth
     * and mapHeight; callers copy them before the next readBlock.
     */
    private static byte[] readBlock(int index) {
        byte[] bytes = readResource(index);
        seekTo(index + 1);
        mapWidth = readStreamShort();
        mapHeight = readStreamShort();
        return bytes;
    }

    private static byte[] readRaw(int index) {
        byte[] bytes;
        return bytes = readResource(index);
    }

    /**
     * Levels 10 and 15 reuse the far and mid layers loaded before them.
     */
    private static boolean isLocked(int index) {
        if (index != 10 && index != 15) {
            return false;
        }
        return true;
    }

    /**
     * Loads tile data. Unless locked, the mid layer (tiles and flips) and the far layer come from
     * the level's background pack; then the level's own pack gives the collision cells (only with
     * alt), main layer and overlay. alt selects the second set of entry numbers, used for play;
     * the map screen passes false.
     */
    private static void loadEntry(int index, boolean alt) {
        // Indexes 10 and 15 keep whatever bottom and tileMap buffers were loaded before.
        if (!isLocked(index)) {
            openResource(backgroundPaths[index]);
            bottomTiles = readBlock(!alt ? 6 : 11);
            bottomAttrs = readRaw(!alt ? 8 : 13);
	    midLayerWidth = mapWidth;
	    midLayerHeight = mapHeight;

            tileMap = readBlock(!alt ? 9 : 14);
            tileFlips = readRaw(!alt ? 11 : 16);
	    farLayerWidth = mapWidth;
	    farLayerHeight = mapHeight;

            closeStream();
        }

        openResource(resourcePaths[index]);

        if (alt) {
            cells = readBlock(2);
        }

        layerTiles = readBlock(alt ? 5 : 0);
        layerFlips = readRaw(alt ? 7 : 2);
        overlayTiles = readBlock(alt ? 8 : 3);
        overlayFlips = readRaw(alt ? 10 : 5);
	// These use the dimensions from the last readBlock call, the one that filled overlayTiles.
	mapPixelWidth = mapWidth * 16;
	mapPixelHeight = mapHeight * 16;

        closeStream();

        if (alt) {
            for (int idx = 0; idx < cells.length; idx++)
            {
                // Cells read as -1 are stored as 0.
                if (cells[idx] == -1) {
		    cells[idx] = 0;
                }
            }
        }
        // Undo pairs refer to the previous cells array, so they are dropped.
        undoTop = -1;
    }

    private static void releaseBuffers() {
        bottomTiles = bottomAttrs = layerTiles = layerFlips = overlayTiles = overlayFlips = cells = tileMap = tileFlips = ((bottomTiles = (byte[])null));
    }

	/**
	 * Collision cell at tile (col, row). Above the map, levels of kind 3 give 0 and others 24;
	 * left, right or below the map, levels of kind 2 give 0 and others 24. Column -1 on a level of
	 * kind 0 gives 24.
	 */
	public static final int cellAt(int col, int row) {
        if (col >= 0 && col < mapWidth && row < mapHeight) {
            if (levelTypes[currentLevelIndex] == 3) {
                if (row < 0) {
                    return 0;
                }
            }
            else if (row < 0) {
                return 24;
            }

            return cells[col + row * mapWidth];
        }

        if (levelTypes[currentLevelIndex] == 2) {
            return 0;
        }

        return 24;
    }

    /**
     * Cells outside the map are left alone.
     */
    public static final void setCell(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
	    return;
	}

        cells[col + row * mapWidth] = (byte) value;
    }

    /**
     * 256 little-endian ints from entry 0 of pack /22.
     */
    private static void loadSinTable() {
        openResource("/22");
        seekTo(0);
        sinTable = new int[256];

        for (int idx = 0; idx < 256; idx++) {
	    sinTable[idx] = readStreamInt();
	}

        closeStream();
    }

    /**
     * Format: an entry count, then for each entry a count and that many ints.
     */
    private static void loadAnimFrames() {
	    try {
		openResource("/23");
		byte[] bytes = readResource(0);
		closeStream();
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		DataInputStream dataStream = new DataInputStream(byteStream);
		// DataInputStream reads big-endian ints, while readStreamInt on the raw stream reads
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

    /**
     * Approximate Euclidean distance: about 0.983 times the larger plus 0.431 times the smaller,
     * minus 0.039 times the larger when it is under 16 times the smaller, rounded from 1/1024
     * units. (3, 4) gives 5351 - 160 = 5191, and (5191 + 512) >> 10 = 5.
     */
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

        int dist = big * 1007 + small * 441;

        if (big < small << 4) {
            dist -= big * 40;
        }

        return dist + 512 >> 10;
    }

    public static final int sin(int angle) {
        // Angle in degrees of any sign; 90 maps to entry 64 of the table.
        while (angle < 0) {
            angle += 360;
        }

        // the table holds 256 steps for a full turn
        return sinTable[angle % 360 * 256 / 360];
    }

    public static final int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * Returns a value from min up to but not including max, or max when both are equal;
     * randomRange(0, 3) gives 0, 1 or 2.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;

            if ((nextInt = random.nextInt()) < 0) {
                nextInt *= -1;
            }

            return min + nextInt % (max - min);
        }
        else {
            return max;
        }
    }

    /**
     * Approximates sqrt(a² + b²) as a + b less 5/8 of the smaller, using shifts: (3, 4) gives 7 -
     * 1 = 6.
     */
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
        return a + b - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

	/**
	 * Parses an entry of the open pack as a sprite bank.
	 */
	private static Sprite loadBank(int index) {
        Sprite sprite = new Sprite();
        sprite.load(readResource(index), 0);
        return sprite;
    }

    public static final Sprite getBank(int index)
    {
        return sprites[index];
    }

    /**
     * Loads text row index from entry index of pack /20. Row 0's text 29 replaces '#SK' in the key
     * texts and is then cleared, so those texts keep its value.
     */
    private static void loadTexts(int index) {
            openResource("/20");
            byte[] bytes = readResource(index);
            closeStream();
            parseTexts(index, bytes);
            String marker = stringTable[0][29];

			for (int idx = 0; idx < keyTextIndexes.length; idx++) {
                int key = keyTextIndexes[idx];
                stringTable[0][key] = replaceAll(stringTable[0][key], "#SK", marker);
            }

            stringTable[0][29] = null;
    }

    private static void unloadTexts(int index) {
        clearTexts(index);
    }

	/**
	 * Entry format: 6 skipped bytes, a 16-bit count, then that many modified-UTF strings, each
	 * upper-cased and trimmed. A failed read leaves the strings read so far.
	 */
	static final void parseTexts(int index, byte[] bytes) {
        if (bytes == null)
	{
	    return;
	}

	    try {
		InputStream byteStream = new ByteArrayInputStream(bytes);
		DataInputStream dataStream = new DataInputStream(byteStream);
		        dataStream.skip(6L);
        short count = dataStream.readShort();
        stringTable[index] = new String[count];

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

    /**
     * Returns text col of row, turning '^^' into '^' in a few row-0 texts, then applies a fixed
     * list of phrase replacements in order. Longer phrases come before the shorter ones they
     * contain, so the longer match is taken first.
     */
    static final String localizeText(int row, int col) {
        String text = row == 0 && (col == 28 || col == 42 || col == 71 || col >= 31 && col < 34) ? replaceAll(stringTable[row][col], "^^", "^") : stringTable[row][col];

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

    /**
     * Little-endian writers; each returns the position after the value written.
     */
    static final int writeByte(byte[] bytes, int pos, int value)
    {
        bytes[pos++] = (byte)value;
        return pos;
    }

    static final int writeShort(byte[] bytes, int pos, short value)
    {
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

    /**
     * Little-endian reader; the short cast makes values above 32767 negative.
     */
    static final short readShort(byte[] bytes, int pos)
    {
	    return (short)((bytes[pos++] & 0xff) | ((bytes[pos] & 0xff) << 8));
    }

    static final int readInt(byte[] bytes, int pos)
    {
	    return (bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff) << 8) | ((bytes[pos++] & 0xff) << 16) | ((bytes[pos] & 0xff) << 24);
    }

    // header: total entry count, chunk count, then the first entry index of each chunk
    static final void openResource(String resourceName) {
        // Reopening the pack that is already open does nothing, so several loads can share one
        // stream; another path closes the old stream first.
        if (resourcePath != null && resourceName.compareTo(resourcePath) == 0)
            {
                return;
            }

            if (resourceStream != null) {
        closeStream();
            }

            resourcePath = resourceName;
            resourceStream = openCompressedResource(resourcePath);
            entryCount = (short) readStreamShort();
            chunkCount = (short) readStreamShort();
            chunkStarts = new short[chunkCount];
            for (int idx = 0; idx < chunkCount; idx++) {
                chunkStarts[idx] = (short) readStreamShort();
            }
            chunkIndex = 0;
            loadIndexes();
    }

    private static void loadIndexes()
    {
        // Holds one more offset than the chunk has entries, so the last entry's end is available
        // to seekTo. The last chunk is sized from the total entry count read into entryCount.
        recordOffsets = new int[(chunkIndex != chunkCount - 1 ?
		       (chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex]) :
		       entryCount - chunkStarts[chunkIndex]) + 1];

        for (int idx = 0; idx < recordOffsets.length; idx++) {
	    recordOffsets[idx] = readStreamInt();
	}
    }

    /**
     * bytesRead returns to 0 because a reopened stream starts at its beginning.
     */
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
        // Finds the last chunk whose first entry is not above target; chunk k of a pack is the
        // file named path.k.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > target; chunk--)
            {
            }

            if (chunkIndex != chunk)
            {
                chunkIndex = chunk;
                closeStream();
                // The chunk 0 file starts with the header, so its count fields and chunk starts
                // are read past before loadIndexes reads that chunk's offsets. Every other chunk
                // is a separate file named path.N.
                if (chunkIndex == 0)
                {
                    resourceStream = openCompressedResource(resourcePath);
                    readStreamShort();
                    readStreamShort();
                    for (int idx = 0; idx < chunkCount; idx++)
                    {
                        readStreamShort();
                    }
                } else
                {
                    resourceStream = openCompressedResource(
						    (new StringBuffer()).append(resourcePath).append(".").append(chunkIndex).toString()
						    );
                }
                loadIndexes();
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
            // One byte sits before each entry's data and is skipped by seekTo, so an entry's length
            // is the gap to the next offset minus that byte.
            int start = recordOffsets[offset];
            int length = recordOffsets[offset + 1] - recordOffsets[offset] - 1;
            skipTo(start);
            readStreamByte();
            return length;
    }

    /**
     * A negative size from seekTo gives null.
     */
    static final byte[] readResource(int index) {
        int size;
        if ((size = seekTo(index)) < 0)
        {
            return null;
        } else {
            byte[] bytes;
            readStreamBytes(bytes = new byte[size], 0, bytes.length);
            return bytes;
        }
    }

    /**
     * Moves to byte target of the current chunk file: going back reopens the file, since the
     * stream only reads forward; going forward skips the difference.
     */
    static final void skipTo(int target) {
	if (bytesRead == target) {
	    return;
	}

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

    /**
     * Skips by reading into a 256-byte scratch buffer, 256 bytes at a time.
     */
    static final void skipBytes(int count) {
        if (count == 0)
        {
            return;
        }

        if (readBuffer == null) {
	    readBuffer = new byte[256];
        }

        while (count > 256) {
            readStreamBytes(readBuffer, 0, 256);
            count -= 256;
        }

        if (count > 0) {
	    readStreamBytes(readBuffer, 0, count);
        }
    }

    /**
     * Counts each byte read; end of stream returns -1 without counting.
     */
    static final int readStreamByte() {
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

    /**
     * Unsigned little-endian 16-bit read.
     */
    static final int readStreamShort()
    {
        return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8;
    }

    /**
     * Little-endian 32-bit read.
     */
    static final int readStreamInt() {
        return readStreamByte() & 0xff | ((readStreamByte() & 0xff) << 8 | ((readStreamByte() & 0xff) << 16 | (readStreamByte() & 0xff) << 24));
    }


    /**
     * Reads exactly len bytes at off, looping over short reads, and adds len to the running
     * bytesRead total. Any failure is passed to rethrow and the result thrown.
     */
    static final int readStreamBytes(final byte[] src, int off, int len) {
        try {
            int remaining = len;
            int n = off;
            while (remaining > 0) {
                final int bytesRead = GameCanvas.resourceStream.read(src, n, remaining);
                remaining -= bytesRead;
                n += bytesRead;
            }
            GameCanvas.bytesRead += len;
            return len;
        }
        catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    // Next byte of the compressed input, 255 once the input is exhausted.
    static final int readInputByte() {
        return (GameCanvas.inputPos == GameCanvas.inputLength) ? 255 : (GameCanvas.inputBuffer[GameCanvas.inputPos++] & 0xFF);
    }

    // Sets up the LZMA range decoder over the given input.
    static final void initRangeDecoder(final byte[] in, final int length) {
        // The first five input bytes fill code; range starts at 2^32 - 1.
        GameCanvas.inputBuffer = in;
        GameCanvas.inputLength = length;
        GameCanvas.inputPos = 0;
        GameCanvas.code = 0L;
        GameCanvas.range = 4294967295L;

        for (int i = 0; i < 5; ++i) {
            GameCanvas.code = (GameCanvas.code << 8 | (long) readInputByte());
        }
    }

    // Decodes one bit with the adaptive probability at the given index.
    static final int decodeBit(final int probIndex) {
        // Probabilities are 11-bit, 2048 meaning certain. A 0 raises the probability by 1/32 of
        // what is left, a 1 lowers it by 1/32, and the range is topped up by a byte whenever it
        // falls under 2^24.
        final long bound = (GameCanvas.range >> 11) * GameCanvas.probs[probIndex];
        int bits = 0;

        if (GameCanvas.code < bound) {
            GameCanvas.range = bound;
            final int remaining = 2048 - GameCanvas.probs[probIndex];
            final short[] probs = GameCanvas.probs;
            probs[probIndex] += (short) (remaining >> 5);
            if (GameCanvas.range < 16777216L) {
                GameCanvas.code = (GameCanvas.code << 8 | (long) readInputByte());
                GameCanvas.range <<= 8;
            }
            bits = 0;
        } else {
            GameCanvas.range -= bound;
            GameCanvas.code -= bound;
            final short[] probs = GameCanvas.probs;
            probs[probIndex] -= (short) (GameCanvas.probs[probIndex] >> 5);
            if (GameCanvas.range < 16777216L) {
                GameCanvas.code = (GameCanvas.code << 8 | (long) readInputByte());
                GameCanvas.range <<= 8;
            }
            bits = 1;
        }
        return bits;
    }

    /**
     * Uses the probability sets at base + 0x100 or base + 0x200, chosen by each bit of the match
     * byte, while the decoded bits agree with it, then finishes as a plain literal. The result is
     * 256..511; callers keep the low byte.
     */
    static final int decodeMatchedLiteral(final int base, byte matchByte) {
        int symbol = 1;
        do {
            int matchBit = ((matchByte >> 7 & 0x1) != 0x0) ? 1 : 0;
            matchByte <<= 1;
            final int bit = decodeBit(base + ((1 + matchBit << 8) + symbol));
            symbol = (symbol << 1 | bit);
            if (matchBit != bit) {
                while (symbol < 256) {
                    symbol = (symbol << 1 | decodeBit(base + symbol));
                }
                break;
            }
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Eight bits through a 256-node tree; the result is 256..511 and callers keep the low byte.
     */
    static final int decodeLiteral(final int base) {
        int symbol = 1;
        while (true) {
            final int bit = decodeBit(base + symbol);
            symbol = (symbol << 1 | bit);
            if (symbol >= 256) {
                break;
            }
        }
        return symbol;
    }

    /**
     * Reads `bitCount` bits high bit first; bits 1, 0, 1 take symbol through 1, 3, 6, 13 and return 13 - 8 =
     * 5.
     */
    static final int decodeBitTree(final int base, final int bitCount) {
        int symbol = 1;
        for (int i = bitCount; i > 0; --i) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << bitCount);
    }

    /**
     * First choice bit 0 gives 0..7 from a per-posState tree of 8; then 1, 0 gives 8..15;
     * otherwise 16..271 from the shared 256-entry tree.
     */
    static final int decodeLength(final int state, final int posState) {
        if (decodeBit(state + 0) == 0) {
            return decodeBitTree(state + 2 + (posState << 3), 3);
        }
        if (decodeBit(state + 1) == 0) {
            return 8 + decodeBitTree(state + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(state + 258, 8);
    }

    /**
     * Low bit first: bits 1, 0, 1 give 1 + 0 + 4 = 5.
     */
    static final int decodeReverseBitTree(final int base, final int bitCount) {
        int index = 1;
        int symbol = 0;
        for (int i = 0; i < bitCount; ++i) {
            final int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    /**
     * Bits with a fixed even chance, high bit first, as LZMA uses for the middle bits of long
     * distances.
     */
    static final int decodeDirectBits(final int bitCount) {
        long localRange = GameCanvas.range;
        long localCode = GameCanvas.code;
        int result = 0;
        for (int i = bitCount; i > 0; --i) {
            result <<= 1;
            localRange >>= 1;
            if (localCode >= localRange) {
                localCode -= localRange;
                result |= 0x1;
            }
            if (localRange < 16777216L) {
                localRange <<= 8;
                localCode = (localCode << 8 | (long) readInputByte());
            }
        }
        GameCanvas.range = localRange;
        GameCanvas.code = localCode;
        return result;
    }

    // LZMA decoder: fills decodedBlock with decodedSize bytes.
    static final void decode(final int tableBytes, final int lc, final int lp, final int pb, final byte[] compressedData, final int decodedSize) {
        // Probability layout: is-match at 0, is-rep 192, rep choices 204, 216 and 228, rep0-long
        // 240, position slots 432, short distances 688, align bits 802, match lengths 818, rep
        // lengths 1332 and literal tables of 768 from 1846.
        final int length = compressedData.length;
        final int probSize = 1846 + (768 << lc + lp);
        final short[] probTable = GameCanvas.probs;
        int state = 0;
        int matchPending = 0;
        int prevByte = 0;
        int repDist = 1;
        int repDist2 = 1;
        int repDist3 = 1;
        int repDist4 = 1;
        int dstPos = 0;
        final int posMask = (1 << pb) - 1;
        final int lpMask = (1 << lp) - 1;
        // tableBytes is the caller's byte size of probs; too small a table decodes nothing.
        if (tableBytes < probSize * 2) {
            return;
        }
        for (int filled = 0; filled < probSize; filled++) {
            probTable[filled] = 1024;
        }
        initRangeDecoder(compressedData, length);
        while (dstPos < decodedSize) {
            final int posState = dstPos & posMask;
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // The literal table is chosen by the low position bits and the top lc bits of the
                // previous byte.
                final int literalBase = 1846 + 768 * (((dstPos & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Right after a match, the next literal is coded against the byte at the last
                // distance.
                if (matchPending != 0) {
                    prevByte = decodeMatchedLiteral(literalBase, GameCanvas.decodedBlock[dstPos - repDist]) & 0xFF;
                    matchPending = 0;
                } else {
                    prevByte = decodeLiteral(literalBase) & 0xFF;
                }
                GameCanvas.decodedBlock[dstPos++] = (byte) prevByte;
                continue;
            }
            matchPending = 1;
            int repLen;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        // A short rep copies a single byte from the last distance.
                        state = state < 7 ? 9 : 11;
                        prevByte = GameCanvas.decodedBlock[dstPos - repDist] & 0xFF;
                        GameCanvas.decodedBlock[dstPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    int distance;
                    if (decodeBit(216 + state) == 0) {
                        distance = repDist2;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            distance = repDist3;
                        } else {
                            distance = repDist4;
                            repDist4 = repDist3;
                        }
                        repDist3 = repDist2;
                    }
                    repDist2 = repDist;
                    repDist = distance;
                }
                repLen = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                repDist4 = repDist3;
                repDist3 = repDist2;
                repDist2 = repDist;
                state = state < 7 ? 7 : 10;
                repLen = decodeLength(818, posState);
                final int posSlot = decodeBitTree(432 + ((repLen < 4 ? repLen : 3) << 6), 6);
                // Slots 4 and up give a base and extra bits; for slot 9, directBitCount = 3 and distanceBase = 3
                // << 3 = 24, so three reverse bits give 24..31.
                if (posSlot >= 4) {
                    final int directBitCount = (posSlot >> 1) - 1;
                    final int distanceBase = (2 | posSlot & 0x1) << directBitCount;
                    if (posSlot < 14) {
                        repDist = distanceBase + decodeReverseBitTree(688 + distanceBase - posSlot - 1, directBitCount);
                    } else {
                        repDist = distanceBase + (decodeDirectBits(directBitCount - 4) << 4) + decodeReverseBitTree(802, 4);
                    }
                } else {
                    repDist = posSlot;
                }
                // Distances are decoded from 0 and stored from 1.
                repDist++;
            }
            // Lengths are coded minus 2; the copy stops at decodedSize.
            repLen += 2;
            do {
                prevByte = GameCanvas.decodedBlock[dstPos - repDist] & 0xFF;
                GameCanvas.decodedBlock[dstPos++] = (byte) prevByte;
            } while (--repLen > 0 && dstPos < decodedSize);
        }
    }

    // Unpacks an LZMA block (13-byte header, then data) into decodedBlock.
    public static final void decompress(final byte[] src) {
        final byte[] header = new byte[13];
        final byte[] compressedData = new byte[src.length - 13];
        System.arraycopy(src, 0, header, 0, 13);
        System.arraycopy(src, 13, compressedData, 0, compressedData.length);
        final int[] headerBytes = new int[5];
        for (int i = 0; i < headerBytes.length; ++i) {
            headerBytes[i] = (header[i] & 0xFF);
        }
        int decodedSize = 0;
        // Header bytes 5..8 give the low 32 bits of the unpacked size; the rest of the header is
        // read past.
        for (int j = 0; j < 4; ++j) {
            decodedSize += ((header[j + 5] & 0xFF) << (j << 3));
        }
        int props = headerBytes[0];
        int pb = 0;
        // props is (pb * 5 + lp) * 9 + lc: 93 gives pb 2, lp 0 and lc 3.
        while (props >= 45) {
            ++pb;
            props -= 45;
        }
        int lp = 0;
        while (props >= 9) {
            ++lp;
            props -= 9;
        }
        final int probSize = 1846 + (768 << props + lp);
        GameCanvas.decodedBlock = new byte[decodedSize];
        GameCanvas.probs = new short[probSize];
        decode(probSize * 2, props, lp, pb, compressedData, decodedSize);
        GameCanvas.probs = null;
        GameCanvas.inputBuffer = null;
        System.gc();
    }

    // Reads a length-prefixed compressed resource and returns its unpacked bytes, or null on failure.
    public static final InputStream openCompressedResource(final String s) {
        // The path starts with '/', so it is resolved from the archive root. The whole file is
        // unpacked in memory and the returned stream reads that block; any failure returns null.
        try {
            final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            final int len = dataInputStream.readInt();
            final byte[] src = new byte[len];
            dataInputStream.readFully(src);
            dataInputStream.close();
            decompress(src);
            final ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.decodedBlock);
            GameCanvas.decodedBlock = null;
            return stream;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Screen 2: backdrop, cheat watching, the selected entry with its arrows, then the
     * confirmation overlay or cursor movement, then the menu actions. With cheats on, key 1 steps
     * the level index through 0..10 and 2048 loads it directly.
     */
    private void paintMenu() {
        matchCheatCode();
        setClip(0, 0, 320, 213);
        if (backgroundImage == null) {
            loadImage(0, true);
        }
        drawImage(backgroundImage, 0, 0, 0);
        if (cheatsEnabled) {
            GameCanvas.font.paletteIndex = 0;
            GameCanvas.font.drawString(graphics, "is GOD MODULE!", 317, 20, 9);
        }
        if (cheatsEnabled) {
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append("level :").append(currentLevelIndex).toString(), 0, 10, 0);
            if (isPressed(1)) {
                ++GameCanvas.currentLevelIndex;
            }
            if (GameCanvas.currentLevelIndex > 10) {
                GameCanvas.currentLevelIndex = 0;
            }
            if (isPressed(2048)) {
                backgroundImage = null;
                setScreen(9);
            }
        }
        GameCanvas.font.paletteIndex = 0;
        drawSelectedItem(GameCanvas.menuId, 160, 184);
        GameCanvas.font.paletteIndex = 0;
        if (confirming) {
            drawMenuOverlay();
        }
        else {
            updateMenuCursor(GameCanvas.menuItems[GameCanvas.menuId].length, true);
        }
        handleMenu(GameCanvas.menuId);
    }

    private static String menuItemText(final int menu, final int item) {
        return localizeText(0, GameCanvas.menuItems[menu][item]);
    }

    /**
     * Lists a menu 12 px per row, skipping entries 4 and 5 as Messenger allows; the selected entry
     * is highlighted, the sound entry shows on or off, and the pause menu draws arrows beside the
     * selection.
     */
    private static void drawMenuList(final int menu, final int x, final int y) {
        int row = 0;
        for (int i = 0; i < GameCanvas.menuItems[menu].length; ++i) {
            // Items 4 and 5 are only listed when the messenger allows them.
            if (menu != 0 && menu != 2 || (!Messenger.isFirstOptionAvailable() ? GameCanvas.menuItems[menu][i] != 4 && GameCanvas.menuItems[menu][i] != 5 : Messenger.isSecondOptionAvailable() || GameCanvas.menuItems[menu][i] != 5)) {
                final String label = menuItemText(menu, i);
                if ((menu == 0 || menu == 2) && Messenger.isFirstOptionAvailable() && GameCanvas.menuItems[menu][i] == 4) {
                    GameCanvas.font.paletteIndex = ((GameCanvas.selectedIndex == i) ? 4 : 2);
                }
                else if ((menu == 0 || menu == 2) && Messenger.isFirstOptionAvailable() && Messenger.isSecondOptionAvailable() && GameCanvas.menuItems[menu][i] == 5) {
                    GameCanvas.font.paletteIndex = ((GameCanvas.selectedIndex == i) ? 4 : 2);
                }
                else if (menu == 1) {
                    GameCanvas.font.paletteIndex = ((GameCanvas.selectedIndex == i) ? 2 : 5);
                }
                else {
                    GameCanvas.font.paletteIndex = ((GameCanvas.selectedIndex == i) ? 4 : 5);
                }
                if (GameCanvas.menuItems[menu][i] == 6) {
                    GameCanvas.font.drawString(GameCanvas.graphics, new StringBuffer().append(label).append(": ").append(GameCanvas.soundEnabled ? localizeText(0, 23) : localizeText(0, 24)).toString(), x, 12 * row + y, 3);
                }
                else {
                    GameCanvas.font.drawString(GameCanvas.graphics, label, x, 12 * row + y, 3);
                }
                if (GameCanvas.menuItems[menu][i] == 4) {
                    Messenger.drawIcon(GameCanvas.graphics, GameCanvas.iconImage, x + Sprite.lastStringWidth / 2 + 0, 12 * row + y, 6);
                }
                else if (GameCanvas.menuItems[menu][i] == 5) {
                    Messenger.drawActiveIcon(GameCanvas.graphics, GameCanvas.iconImage, x + Sprite.lastStringWidth / 2 + 0, 12 * row + y, 6);
                }
                if (GameCanvas.selectedIndex == i && menu == 1) {
                    GameCanvas.sprites[33].drawAnimFrame(GameCanvas.graphics, 1, getAnimFrame(GameCanvas.animTick, 1), 117, 82 + i * 12, 0, 0, 0);
                    GameCanvas.sprites[33].drawAnimFrame(GameCanvas.graphics, 1, getAnimFrame(GameCanvas.animTick, 1), 111, 82 + i * 12, 1, 0, 0);
                }
                ++row;
            }
        }
        ++GameCanvas.animTick;
        drawSoftKeys((menu == 1) ? localizeText(0, 18) : "", localizeText(0, 21));
    }

    /**
     * The main menu shows one entry at a time between two animated arrows; the arrow on the side
     * last moved flashes for 7 frames.
     */
    private static void drawSelectedItem(final int menu, final int x, final int y) {
        setColor(0);
        fillRect(0, 200, 320, 13);
        final String label = menuItemText(menu, GameCanvas.selectedIndex);
        final String text = GameCanvas.menuItems[menu][GameCanvas.selectedIndex] == 6 ? new StringBuffer().append(label).append(": ").append(GameCanvas.soundEnabled ? localizeText(0, 23) : localizeText(0, 24)).toString() : label;
        if (GameCanvas.menuItems[menu][GameCanvas.selectedIndex] != 5 && GameCanvas.menuItems[menu][GameCanvas.selectedIndex] != 4) {
            GameCanvas.font.paletteIndex = 0;
        }
        else {
            GameCanvas.font.paletteIndex = 2;
        }
        GameCanvas.font.drawString(GameCanvas.graphics, text, x, y, 3);
        if (GameCanvas.menuItems[menu][GameCanvas.selectedIndex] == 4) {
            Messenger.drawIcon(GameCanvas.graphics, GameCanvas.iconImage, x + 0, y + 12, 3);
        }
        else if (GameCanvas.menuItems[menu][GameCanvas.selectedIndex] == 5) {
            Messenger.drawActiveIcon(GameCanvas.graphics, GameCanvas.iconImage, x + 0, y + 12, 3);
        }
        final int half = GameCanvas.font.stringWidth(text) / 2;
        GameCanvas.sprites[33].drawAnimFrame(GameCanvas.graphics, 1, getAnimFrame(GameCanvas.animTick, 1), 160 + half + 16, 184, 0, 0, 0);
        GameCanvas.sprites[33].drawAnimFrame(GameCanvas.graphics, 1, getAnimFrame(GameCanvas.animTick, 1), 160 - half - 16, 184, 1, 0, 0);
        if (GameCanvas.arrowAnimTicks > 0) {
            GameCanvas.sprites[17].paletteIndex = 2;
            setClip(0, 0, 320, 213);
            GameCanvas.sprites[17].drawAnimFrame(GameCanvas.graphics, 26, GameCanvas.animTick % 7, GameCanvas.arrowLeft ? (160 - half - 16) : (160 + half + 16), 184, 0, 0, 0);
            --GameCanvas.arrowAnimTicks;
        }
        ++GameCanvas.animTick;
        // transparentBar is true only while the soft keys are drawn.
        GameCanvas.transparentBar = true;
        drawSoftKeys((menu == 1) ? localizeText(0, 18) : "", localizeText(0, 21));
        GameCanvas.transparentBar = false;
    }

    private static void updateMenuCursor(final int count, final boolean horizontal) {
        if (count <= 0) {
            return;
        }
        // horizontal picks the key masks that move the selection and whether the arrow animation starts.
        if (isPressed(horizontal ? 4112 : 16388)) {
            playTrackOnce(-1);
            // Adding count - 1 before the modulo steps back with wrap and no negative remainder; with
            // count = 4, index 0 goes to 3. count of 0 returns early, so there is no modulo by zero.
            GameCanvas.selectedIndex += count - 1;
            GameCanvas.selectedIndex %= count;
            if (GameCanvas.menuId == 0 || GameCanvas.menuId == 2) {
                if (horizontal) {
                    GameCanvas.arrowAnimTicks = 7;
                    GameCanvas.arrowLeft = true;
                    GameCanvas.animTick = 0;
                }
                if (GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.selectedIndex] == 5) {
                    if (!Messenger.isFirstOptionAvailable()) {
                        // Stepping back onto entry 5 when it is not available steps back again:
                        // two entries when the first option is missing too, otherwise onto entry
                        // 4.
                        GameCanvas.selectedIndex += count - 2;
                        GameCanvas.selectedIndex %= count;
                        return;
                    }
                    if (Messenger.isFirstOptionAvailable() && !Messenger.isSecondOptionAvailable()) {
                        GameCanvas.selectedIndex += count - 1;
                        GameCanvas.selectedIndex %= count;
                        return;
                    }
                }
            }
        }
        else if (isPressed(horizontal ? 8256 : 33024)) {
            if (horizontal) {
                GameCanvas.arrowAnimTicks = 7;
                GameCanvas.arrowLeft = false;
                GameCanvas.animTick = 0;
            }
            playTrackOnce(-1);
            ++GameCanvas.selectedIndex;
            GameCanvas.selectedIndex %= count;
            if (GameCanvas.menuId == 0 || GameCanvas.menuId == 2) {
                // Stepping forward onto entry 4 when it is not available skips two, past entry 5;
                // onto an unavailable entry 5 it skips one.
                if (GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.selectedIndex] == 4) {
                    if (!Messenger.isFirstOptionAvailable()) {
                        GameCanvas.selectedIndex += 2;
                        GameCanvas.selectedIndex %= count;
                        return;
                    }
                }
                else if (GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.selectedIndex] == 5 && Messenger.isFirstOptionAvailable() && !Messenger.isSecondOptionAvailable()) {
                    ++GameCanvas.selectedIndex;
                    GameCanvas.selectedIndex %= count;
                }
            }
        }
    }

    // Splits the event data into per-event scripts; each script gets its body offset appended as two bytes.
    public static final void loadScripts(final byte[] src) {
        // Layout: a count byte; per event a 16-bit id, a block count and two skipped bytes; per
        // block a kind byte, one skipped byte, two id bytes for kinds 2 and 3, a 16-bit step
        // count, then steps of a 16-bit start tick, an op count and ops. This pass only measures
        // each block to copy it.
        int index = 0;
        ++index;
        final short count = (short) src[0];
        GameCanvas.scriptData = new byte[count][][];
        GameCanvas.scriptEventIds = new short[count];
        GameCanvas.scriptOffsets = new int[count][];
        for (int i = 0; i < count; ++i) {
            GameCanvas.scriptEventIds[i] = (short) ((src[index] & 0xFF) + ((src[index + 1] & 0xFF) << 8));
            index += 2;
            final byte scriptCount = src[index++];
            index += 2;
            GameCanvas.scriptData[i] = new byte[scriptCount][];
            GameCanvas.scriptOffsets[i] = new int[scriptCount];
            for (int j = 0; j < scriptCount; ++j) {
                final int scriptStart = index;
                final byte type = src[index++];
                ++index;
                switch (type) {
                    case 2:
                        index += 2;
                        break;
                    case 3:
                        index += 2;
                        break;
                    default:
                        break;
                }
                final short length = (short) ((src[index] & 0xFF) + ((src[index + 1] & 0xFF) << 8));
                index += 2;
                final int bodyStart = index;
                for (int step = 0; step < length; ++step) {
                    index += 2;
                    final byte opCount = src[index++];
                    for (int opIndex = 0; opIndex < opCount; ++opIndex) {
                        final byte op = src[index++];
                        if (op >= 100) {
                            index += getOpLength(op);
                        } else {
                            switch (op) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    index += 2;
                                    index += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    ++index;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    index += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Opcodes 34..36 carry an actor id plus 1..3 arguments, and
                                    // 37..39 only the arguments: (op - 34) % 3 + 1 gives 1, 2 or
                                    // 3.
                                    index += ((op - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    index += (op - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                final int scriptLength = index - scriptStart;
                GameCanvas.scriptData[i][j] = new byte[scriptLength + 2];
                GameCanvas.scriptOffsets[i][j] = bodyStart - scriptStart;
                System.arraycopy(src, scriptStart, GameCanvas.scriptData[i][j], 0, scriptLength);
                GameCanvas.scriptData[i][j][scriptLength] = (byte) (GameCanvas.scriptOffsets[i][j] & 0xFF);
                GameCanvas.scriptData[i][j][scriptLength + 1] = (byte) (GameCanvas.scriptOffsets[i][j] >> 8 & 0xFF);
            }
        }
        GameCanvas.scriptPos = new short[count];
        resetScripts();
    }

    /**
     * Marks every script idle and rewinds each block's offset to its body from the two bytes
     * appended at load.
     */
    public static final void resetScripts() {
        GameCanvas.scriptsSuspended = false;
        for (int i = 0; i < GameCanvas.scriptPos.length; ++i) {
            GameCanvas.scriptPos[i] = -1;
        }
        for (int j = 0; j < GameCanvas.scriptEventIds.length; ++j) {
            final byte[][] blocks = GameCanvas.scriptData[j];
            for (int k = 0; k < blocks.length; ++k) {
                final byte[] block = blocks[k];
                GameCanvas.scriptOffsets[j][k] = (block[block.length - 2] & 0xFF) + (block[block.length - 1] << 8 & 0xFF);
            }
        }
    }

    /**
     * Drops all script data; the level must load scripts again before any script call.
     */
    public static final void releaseScripts() {
        GameCanvas.scriptData = null;
        GameCanvas.scriptEventIds = null;
        GameCanvas.scriptPos = null;
        GameCanvas.scriptOffsets = null;
    }

    /**
     * Starts an event script as a scene: freezes the camera, brings the curtain to 24 px, clears
     * input and resets Actor's scene step.
     */
    public static final void startScript(final int index) {
        GameCanvas.stageEnded = false;
        GameCanvas.cameraFrozen = true;
        GameCanvas.scriptPos[index] = 0;
        GameCanvas.curtainTarget = 24;
        resetInput();
        Actor.scriptStep = 0;
        Actor.refresh(GameCanvas.bossActor);
    }

    /**
     * Starts a script with none of the scene setup.
     */
    public static final void enableScript(final int index) {
        GameCanvas.scriptPos[index] = 0;
    }

    /**
     * Ends a script and rewinds its blocks.
     */
    public static final void disableScript(final int index) {
        GameCanvas.scriptPos[index] = -2;
        final byte[][] blocks = GameCanvas.scriptData[index];
        for (int i = 0; i < blocks.length; ++i) {
            final byte[] block = blocks[i];
            GameCanvas.scriptOffsets[index][i] = (block[block.length - 2] & 0xFF) + (block[block.length - 1] << 8 & 0xFF);
        }
    }

    /**
     * Rewinds a script and runs it again from tick 0.
     */
    public static final void restartScript(final int index) {
        GameCanvas.scriptPos[index] = 0;
        final byte[][] blocks = GameCanvas.scriptData[index];
        for (int i = 0; i < blocks.length; ++i) {
            final byte[] block = blocks[i];
            GameCanvas.scriptOffsets[index][i] = (block[block.length - 2] & 0xFF) + (block[block.length - 1] << 8 & 0xFF);
        }
    }

    /**
     * Ends a scene: unfreezes the camera, opens the curtain except on screen 15, queues a camera
     * snap for scripts not in the active list, eases the camera except on levels 9, 4 and 1,
     * clears choices and scene actors, and ends any stage other than 17 and 18.
     */
    public static final void endScript(final int index) {
        GameCanvas.stageEnded = true;
        GameCanvas.cameraFrozen = false;
        GameCanvas.scriptPos[index] = -2;
        if (GameCanvas.screenState != 15) {
            GameCanvas.curtainTarget = 0;
        }
        if (!isListed(index)) {
            GameCanvas.pendingMode = 1;
        }
        if (GameCanvas.currentLevelIndex != 9 && GameCanvas.currentLevelIndex != 4 && GameCanvas.currentLevelIndex != 1) {
            GameCanvas.cameraEaseMode = 1;
        }
        GameCanvas.skippable = true;
        GameCanvas.choiceActive = false;
        GameCanvas.choiceIndex = -1;
        clearCineActors();
        if (GameCanvas.stageType != 17 && GameCanvas.stageType != 18) {
            endStage();
        }
    }

    /**
     * Index of the script for event id, or -1.
     */
    public static final int findScript(final int id) {
        int i = 0;
        while (i < GameCanvas.scriptEventIds.length) {
            if (GameCanvas.scriptEventIds[i] == id) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Runs every script not in activeScripts with mode 1, which ends it at its end; the 131072 key
     * asks for a skip when allowed.
     */
    public static final void updateScripts() {
        if (isPressed(131072) && GameCanvas.skippable) {
            GameCanvas.skipRequested = true;
            GameCanvas.scriptsSuspended = false;
            resetInput();
        }
        if (GameCanvas.scriptsSuspended) {
            return;
        }
        int i = 0;
        while (i < GameCanvas.scriptEventIds.length) {
            boolean listed = false;
            int j = 0;
            while (j < GameCanvas.activeScriptCount) {
                if (i == GameCanvas.activeScripts[j]) {
                    listed = true;
                    break;
                }
                ++j;
            }
            if (!listed) {
                runScript(i, listed, 1);
            }
            ++i;
        }
    }

    /**
     * Runs the active scripts with their stored modes; mode 0 makes them loop.
     */
    public static final void runActiveScripts() {
        for (int i = 0; i < GameCanvas.activeScriptCount; ++i) {
            runScript(GameCanvas.activeScripts[i], true, GameCanvas.activeScriptArgs[i]);
        }
    }


    public static final boolean isListed(int id) {
        boolean found = false;
        for (int index = 0; index < activeScriptCount; index++) {
            if (id == activeScripts[index]) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True when some script with a position of 0 or more is not among the first activeScriptCount
     * entries of activeScripts. A null scriptPos gives false.
     */
    public static final boolean hasUnlistedPending() {
        if (scriptPos != null) {
            for (int index = 0; index < scriptPos.length; index++) {
                if (scriptPos[index] >= 0) {
                    int listed = 0;
                    for (int slot = 0; slot < activeScriptCount; slot++) {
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
    public static final void runScript(int id, boolean listed, int mode) {
        Actor target = null;
        // Idle (-1) and ended (-2) scripts are skipped.
        if (scriptPos[id] >= 0) {
            if (Actor.ticking) {
                Actor.tickCount++;
                // During a prompt, the first key ends it. Only the key from keyMasks[promptIndex]
                // marks a hit; unlinking keeps later keys from counting again.
                if (promptActive && anyKeyDown()) {
                    if (!promptHit && player.linked != null) {
                        if (isPressed(keyMasks[promptIndex])) {
                            promptHit = true;
                        }
                        removeActor(player.linked);
                        player.linked = null;
                    }
                    Actor.resetTicks();
                }
                // With ticking on, a script advances only when (tickCount + 1) % tickPeriod is 1:
                // with period 3, on every third frame.
                if ((Actor.tickCount + 1) % Actor.tickPeriod != 1) {
                    return;
                }
            }
            int finished = 1;
            byte[][] blocks = scriptData[id];
            // pos is this frame's tick; the stored tick moves on by one.
            short pos = scriptPos[id]++;
            for (int b = 0; b < blocks.length; b++) {
                Actor actor = null;
                byte[] block = blocks[b];
                if (scriptOffsets[id][b] < block.length - 2) {
                    byte kind = block[0];
                    switch (kind) {
                        case 2:
                            {
                                actor = findActorById((block[2] & 0xff) + ((block[3] & 0xff) << 8));
                                break;
                            }
                        case 3:
                            {
                                short spawnId;
                                int idValue;
                                // A scene actor's id packs the spawn id, script and block as
                                // spawnId << 16 + id << 8 + b, so each block gets its own actor,
                                // created on first use.
                                if ((actor = findCineActor(idValue = ((spawnId = (short) ((block[2] & 0xff) + ((block[3] & 0xff) << 8))) << 16)
                                        + (id << 8) + b)) == null) {
                                    player.spawn(-2, spawnId, 0, 0, 0, 200, false);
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
                    // Each step starts with its start tick; the block offset moves past a step
                    // once its tick has come, so later steps are read on later frames.
                    short startTick = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    offset += 2;
                    byte count = block[offset++];
                    for (int op = 0; op < count; op++) {
                        byte opcode;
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
                                        // Move ops set the target at the step's tick; the camera
                                        // or actor then covers 1/(endTick - pos + 1) of the gap
                                        // each frame and arrives at endTick: 30 px with three
                                        // ticks to go moves 10 px.
                                        if (pos <= startTick) {
                                            targetX = tx;
                                            targetY = ty;
                                            if (opcode == 12) {
                                                targetX -= 160;
                                                targetY -= 106;
                                            }
                                            // Camera moves are clamped to [0, mapPixelWidth-320] by
                                            // [0, mapPixelHeight-213]; those two fields act as the
                                            // extents here. With mapPixelWidth 800, x stays within
                                            // 0..480.
                                            if (opcode == 11 || opcode == 12) {
                                                if (targetX < 0) {
                                                    targetX = 0;
                                                } else if (targetX > mapPixelWidth - 320) {
                                                    targetX = mapPixelWidth - 320;
                                                }
                                                if (targetY < 0) {
                                                    targetY = 0;
                                                } else if (targetY > mapPixelHeight - 213) {
                                                    targetY = mapPixelHeight - 213;
                                                }
                                            }
                                            endTick = startTick;
                                        }
                                        // Scene actors appear at their first target on tick 0.
                                        if (kind == 3 && pos == 0 && startTick == 0) {
                                            actor.posX = tx;
                                            actor.posY = ty;
                                        }
                                        continue;
                                    }
                                case 22:
                                case 32:
                                case 42:
                                    if (startTick <= pos) {
                                        int colour;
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
                                        // The mask is used shifted down 16 bits; its bit 0 is
                                        // copied to bit 16 first so it becomes bit 0 of the
                                        // applied mask.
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
                                        actor.flags &= ~bits >> 16;
                                    }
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
                            // An op that names an actor only clears the lookup; applyMode runs on
                            // the step's tick when no actor was named or found.
                            if (target != null) {
                                target = null;
                            } else if (startTick == pos) {
                                applyMode(arg1, arg2, arg3, argCount);
                            }
                        }
                    }
                    if (startTick == pos) {
                        scriptOffsets[id][b] = offset;
                    } else if (startTick < pos) {
                        scriptOffsets[id][b] = offset;
                    }
                    if (scriptOffsets[id][b] < block.length - 2) {
                        finished = 0;
                    } else if (kind == 3) {
                        removeActor(actor);
                    }
                    if (endTick >= 0) {
                        if (kind == 1) {
                            cameraX += (targetX - cameraX) / (endTick - pos + 1);
                            cameraY += (targetY - cameraY) / (endTick - pos + 1);
                            updateViewBounds();
                        } else {
                            actor.posX += (targetX - actor.posX) / (endTick - pos + 1);
                            actor.posY += (targetY - actor.posY) / (endTick - pos + 1);
                            actor.syncPosition();
                            if (actor.type == 8 && actor.linked != null) {
                                actor.linked.targetX = actor.posX + 0;
                                actor.linked.targetY = actor.posY + 0;
                                actor.linked.posX = actor.posX;
                                actor.linked.posY = actor.posY;
                            }
                        }
                    }
                }
            }
            // The script ends when every block is done, or when opcode 101 set chainPending to chain
            // into another script. Mode 0 resets it and any other mode halts it.
            if (finished != 0 || chainPending) {
                chainPending = false;
                if (mode == 0) {
                    restartScript(id);
                    return;
                }
                endScript(id);
                if (promptActive) {
                    promptActive = false;
                    skippable = false;
                    removeActor(player.linked);
                    player.linked = null;
                    if (promptHit) {
                        startScript(findScript(hitScript));
                        // A hit costs a fifth of the score, with a floor of 1 (score 7 becomes 6,
                        // and 0 becomes 1). A miss costs a third of health instead (60 becomes 40).
                        Actor.mainActor.score -= Actor.mainActor.score / 5;
                        if (Actor.mainActor.score <= 0) {
                            Actor.mainActor.score = 1;
                            return;
                        }
                    } else {
                        startScript(findScript(missScript));
                        health -= health / 3;
                    }
                }
            }
        }
    }

    /**
     * Two-argument ops control the curtain: 0 closes it fully then opens to 24, 1 moves to 24, 2
     * opens it, and 3 switches to screen 15. One- and three-argument ops do nothing here.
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
     * Valid only for opcodes 100..121.
     */
    static final int getOpLength(int opcode) {
        return opLengths[opcode - 100];
    }

    // Returns the number of argument bytes the opcode occupies; runs it only on its start tick.
    static final int runOpcode(int opcode, byte[] block, int offset, int pos, int startTick, Actor actor) {
        int duration = getOpLength(opcode);
        if (pos != startTick) {
            return duration;
        }
        switch (opcode) {
            // Opcode 100 moves actor a1 to (a2, a3).
            case 100:
                {
                    short a1 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    offset += 2;
                    short a2 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    offset += 2;
                    short a3 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    findActorById(a1).setPosition(a2, a3);
                    break;
                }
            case 101:
                {
                    short a1 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    chainPending = true;
                    startScript(findScript(a1));
                    break;
                }
            case 102:
                {
                    short a1 = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    offset += 2;
                    byte a2;
                    if ((a2 = block[offset]) == 0) {
                        a2 = -1;
                    }
                    // Opcode 102 plays track a1; a loop byte of 0 becomes -1, an endless loop.
                    playTrack(a1, a2);
                    break;
                }
            case 103:
                stopAllMusic();
                break;
            case 104:
                {
                    shakeVertical((short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8)));
                    break;
                }
            case 105:
                {
                    int value;
                    // Opcode 105 with 0 resets the tick pacing; other values set an Actor mode.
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
                    // Opcode 106 sets a link state for linked actors, otherwise the actor's lives.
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
                    // playerRaised is set only when the mask is exactly 4096, not when 4096 is
                    // combined with other bits.
                    if (bits == 4096) {
                        playerRaised = true;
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
                actor.sprite.useAlpha = true;
                actor.sprite.alpha = 136;
                break;
            case 110:
                actor.sprite.useAlpha = false;
                break;
            case 111:
            case 116:
                {
                    int textRow = block[offset] & 0xff;
                    offset++;
                    int textIndex = block[offset] & 0xff;
                    offset++;
                    int portrait = block[offset] & 0xff;
                    offset++;
                    int align = block[offset] & 0xff;
                    offset++;
                    int x;
                    int y;
                    // Opcode 111 takes the header origin from the script and 116 from the actor's
                    // top. A dialog starts only when none is open, with its line count laid out at
                    // 213 px when a portrait shows, else 240.
                    if (opcode == 111) {
                        x = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                        offset += 2;
                        y = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                    } else {
                        actor.updateBounds();
                        x = actor.posX;
                        y = actor.bounds[1];
                    }
                    if (dialogText == null) {
                        dialogText = localizeText(textRow, textIndex);
                        dialogTitle = localizeText(0, portrait + 96);
                        headerTick = 0;
                        portraitIndex = portrait;
                        alignMode = align;
                        int left = portraitIndex != -1 && portraitIndex <= 2 ? 1 : 0;
                        font.paletteIndex = 5;
                        linesLeft = font.layoutText(new StringBuffer().append('}').append(dialogText).toString(), left != 0 ? 213 : 240);
                        textLine = 0;
                        headerStartX = x - cameraX;
                        headerStartY = y - cameraY;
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
                removeActor(actor);
                break;
            case 114:
                // Opcode 114 is a timed prompt: it shows one of five key frames at the view centre
                // and records the hit and miss scripts; runScript judges the next key.
                promptIndex = randomRange(0, 5);
                player.drawFrame(effectFrames[promptIndex], cameraX + 160, cameraY + 106);
                hitScript = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                offset += 2;
                missScript = (short) ((block[offset] & 0xff) + ((block[offset + 1] & 0xff) << 8));
                promptActive = true;
                promptHit = false;
                break;
            case 115:
                skippable = false;
                break;
            case 117:
                choiceActive = true;
                // Opcode 117 starts a beam or boss intro at the actor, with choiceCount extending
                // the pulse phase.
                choiceIndex = block[offset] & 0xff;
                focusX = actor.posX;
                focusY = actor.posY;
                transitionTick = 0;
                offset++;
                choiceCount = block[offset] & 0xff;
                break;
            case 119:
                // Opcodes 119 and 121 start the ending text and the white fade.
                beginStage(17);
                fadeTimer = 0;
                Sprite.drawn = false;
                break;
            case 120:
                actor.lookDir = block[offset] & 0xff;
                break;
            case 121:
                beginStage(18);
                fadeTimer = 0;
                break;
            default:
                break;
        }
        return duration;
    }

    /**
     * Reads or writes saveBuffer as record 1 of the record store. Reading with no record does
     * nothing; writing with no record adds one. A successful read sets stateSaved, and errors are
     * ignored after closing the store.
     */
    public static final void persistSeed(boolean write) {
        RecordStore store = null;
        try {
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
                stateSaved = true;
            }
            store.closeRecordStore();
            return;
        } catch (Exception caught) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {
            }
            return;
        }
    }

    /**
     * ORs the low byte of flags into optionsByte.
     */
    public static final void orInputFlags(int flags) {
        optionsByte |= (flags & 255);
    }

    /**
     * Screen 18: backdrop with a blinking prompt; any key opens the main menu.
     */
    private static void drawTitle() {
        setClip(0, 0, 320, 213);
        if (backgroundImage == null) {
            loadImage(0, true);
        }
        drawImage(backgroundImage, 0, 0, 0);
        font.paletteIndex = 0;
        if (frameCount % 10 > 5) {
            font.drawString(graphics, localizeText(0, 10), 160, 193, 17);
        }
        if (anyKeyDown()) {
            setScreen(2);
        }
    }

    /**
     * Maps key codes to masks: negative platform codes to bits 12..18, '#' to 1024, '*' to 2048
     * and digits '0'..'9' to bits 0..9; other keys give 0. Combined masks such as 4112 accept code
     * -3 or '4'.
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
     * cheatProgress holds progress through the sequence. A matching key advances it, and any other key
     * starts over. A full match clears input so the final key is not seen again.
     */
    private static boolean matchCheatCode() {
        if (isPressed(cheatCode[cheatProgress])) {
            cheatProgress++;
            if (cheatProgress == cheatCode.length) {
                cheatProgress = 0;
                playTrackOnce(-1);
                resetInput();
                cheatsEnabled = true;
                return true;
            }
        } else if (anyKeyDown()) {
            cheatProgress = 0;
        }
        return false;
    }

    /**
     * Runs once per frame after painting. Presses collected since the last call become keysDown,
     * so isPressed holds for exactly one frame per press. holdTicks counts frames a key set stays
     * held; when a hold of at most 2 frames ends while the player is in state 5 or 6,
     * Actor.hasTarget is set.
     */
    public static final void updateInput() {
        // lastPressSet remembers the last non-empty press set, and ticksSincePress counts updates since it.
        if (keysDown != 0) {
            lastPressSet = keysDown;
            ticksSincePress = 0;
        }
        if (keysReleasedLast != 0) {
            holdTicks = -1;
        }
        ticksSincePress++;
        if (keysHeldAcc != keysPressedAcc || keysHeldAcc == 0) {
            if (player != null && (player.state == 5 || player.state == 6) && holdTicks >= 0) {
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
        keysReleasedLast = keysReleasedNow;
        keysPressedThisTick = 0;
        keysReleasedNow = 0;
    }

    /**
     * Called for each key press; the key is added to this frame's presses and to the held sets.
     */
    protected final void keyPressed(int key) {
        keysPressedThisTick |= keyToMask(key);
        keysHeldAcc |= keysPressedThisTick;
        keysPressedAcc |= keysPressedThisTick;
    }

    /**
     * Removes the released key from the held sets and records the release.
     */
    protected final void keyReleased(int key) {
        keysReleasedNow |= keyToMask(key);
        keysPressedAcc &= ~keysReleasedNow;
        keysHeldAcc &= ~keysReleasedNow;
    }

    /**
     * True while any key in mask is held down.
     */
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

    /**
     * True when the pressed set is exactly the last non-empty one and fewer than five updates have
     * passed since it.
     */
    public static final boolean isJustPressed(int mask) {
        if ((keysDown & mask) != 0 && keysDown == lastPressSet && ticksSincePress < 5) {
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

    /**
     * Forgets every key state, so a key held across a screen change must be pressed again.
     */
    public static final void resetInput() {
        keysPressedAcc = 0;
        keysHeldAcc = 0;
        keysDown = 0;
        keysReleasedLast = 0;
        keysPressedThisTick = 0;
        keysReleasedNow = 0;
    }


	/**
	 * Runs only in levels 6 to 9. It shares the effect arrays and effectInitialized with the rain
	 * in updateRain, and whichever runs first seeds them.
	 */
	public static final void updateStarfield() {
		if (!isStarfieldLevel()) {
			return;
		}
		if (!effectInitialized) {
			for (int i = 0; i < 20; i++) {
				effectX[i] = (short) (i * 16);
				effectY[i] = (short) (randomRange(0, 100) * 213 / 100);
				effectFrame[i] = (byte) randomRange(0, 5);
				effectVariant[i] = (byte) randomRange(0, 5);
				effectSpeedY[i] = (byte) ((byte) 1 + (byte) randomRange(0, 4));
				effectSpeedX[i] = (byte) ((byte) 0 + (byte) randomRange(0, 5));
				if (effectSpeedX[i] > 2) {
					effectAltSpeedX[i] = 0;
				} else {
					effectAltSpeedX[i] = 4;
				}
				if (randomRange(0, 2) == 0) {
					effectSpeedX[i] = (byte) -effectSpeedX[i];
				}
			}
			effectInitialized = true;
		}
		int altFrames = 0;
		// Levels 7 and 9 with backgroundMode -2 draw frames starting at 12 instead of 7.
		if ((currentLevelIndex == 7 || currentLevelIndex == 9) && backgroundMode == -2) {
			altFrames = 1;
		}
		sprites[44].paletteIndex = 0;
		for (int i = 0; i < 20; i++) {
			if (screenState != 14 && screenState != 31) {
				// Particles drift up 1..4 px and sideways up to 4 px per frame, wrap around the
				// screen, and rarely swap their sideways speed with the alternate one; they freeze
				// while screens 14 or 31 are up.
				effectY[i] -= effectSpeedY[i];
				effectX[i] += effectSpeedX[i];
				if (randomRange(0, 300) == 0) {
					byte swap;
					swap = effectSpeedX[i];
					effectSpeedX[i] = effectAltSpeedX[i];
					effectAltSpeedX[i] = swap;
				}
				while (effectY[i] < 0)
					effectY[i] += 213;
				while (effectY[i] > 213)
					effectY[i] -= 213;
				while (effectX[i] > 320)
					effectX[i] -= 320;
				while (effectX[i] < 0)
					effectX[i] += 320;
			}
			sprites[44].drawAnimFrame(graphics, (altFrames == 1 ? 12 : 7) + effectFrame[i], 0, effectX[i], effectY[i], 0, 0, 0);
		}
	}
	/**
	 * Rain is drawn only in levels 2 and 3, with stageType not 1 and rainEnabled set.
	 */
	public static final void updateRain() {
		if (isRainLevel()) {
			if (stageType != 1)
				if (rainEnabled) {
					if (!effectInitialized) {
						for (int i = 0; i < 30; i++) {
							effectX[i] = (short) (i * 8);
							effectY[i] = (short) (randomRange(0, 100) * 213 / 100);
							effectSpeedY[i] = (byte) ((byte) 10 + (byte) randomRange(0, 8));
							effectSpeedX[i] = (byte) ((byte) 7 + (byte) randomRange(0, 6));
							effectColor[i] = (byte) randomRange(0, 3);
						}
						effectInitialized = true;
					}
					int h;
					setColor(-1428431909);
					for (int i = 0; i < rainCount; i++) {
						if (screenState != 14 && screenState != 31) {
							effectY[i] += effectSpeedY[i];
							effectX[i] -= effectSpeedX[i];
							while (effectY[i] < 0)
								effectY[i] += 213;
							while (effectY[i] > 213)
								effectY[i] -= 213;
							while (effectX[i] > 320)
								effectX[i] -= 320;
							while (effectX[i] < 0)
								effectX[i] += 320;
						}
						setColor(rainColors[effectColor[i]]);
						drawLine(effectX[i], effectY[i], effectX[i] - 4, effectY[i] + 7);
					}
					// Each frame has a 1 in 500 chance of lightning: one flash frame, or two
					// frames using both flash colours.
					if ((h = randomRange(0, 500)) == 40 && !flashActive) {
						flashActive = true;
						flashTick = 0;
						singleFlash = randomRange(0, 3) == 0;
					}
					if (flashActive && screenState != 14) {
						h = flashTick++;
						if (singleFlash) {
							setColor(flashColors[0]);
							fillRect(0, 0, 320, 213);
							flashActive = false;
						} else if (h <= 1) {
							setColor(flashColors[h]);
							fillRect(0, 0, 320, 213);
						} else{
							flashActive = false;
						}
					}
				}
		}
	}

	/**
	 * Draws spinning rings around the player. Each ring's phase runs 0..179, its size peaks at 70
	 * px at phase 90, and the half drawn changes at 90 so the ring seems to turn. The three rings
	 * are 15 apart; kind 0 advances 3 per call and kind 1 advances 4.
	 */
	public static final void drawSpinner(boolean mirrored, int kind) {
		int r, d, b;

		setColor(872414976);

		if (kind != 0) {
			if (kind != 1) {
				if (kind == 888) {
					if (spinnerPhaseV == 0 || spinnerPhaseV == 180 || cos(spinnerPhaseV) == 0) {
						spinnerPhaseV = (spinnerPhaseV + 1) % 45;
						return;
					}

					b = 35;
					d = 8960 / cos(spinnerPhaseV);
					r = b * sin(spinnerPhaseV) * cos(45) / cos(spinnerPhaseV) >> 8;
					System.out.println("r2  " + d);
					System.out.println("r3  " + r);

					if (mirrored)
						drawArc(player.posX + r - d - cameraX, player.posY - 30 + r -
								d - cameraY, d * 2, d * 2,
								135 - spinnerPhaseV, spinnerPhaseV * 2);
					else
						drawArc(player.posX - r - d - cameraX, player.posY - 30 - r - d - cameraY, d * 2, d * 2,
								315 - spinnerPhaseV, spinnerPhaseV * 2);
					spinnerPhaseV = (spinnerPhaseV + 1) % 45;
					return;
				}
			} else {
				for (int i = 0; i < 3; i++) {
					int phase = (spinnerPhaseV + i * (180 / 12)) % 180;
					if (mirrored) {
						if (phase < 90) {
							spinnerHeight = phase * 70 / 90;
							b = 180;
						} else {
							spinnerHeight = (180 - phase) * 70 / 90;
							b = 0;
						}
					} else {
						if (phase < 90) {
							spinnerHeight = phase * 70 / 90;
							b = 0;
						} else {
							spinnerHeight = (180 - phase) * 70 / 90;
							b = 180;
						}
					}
					setColor(spinnerColors[i]);
					drawArc(player.posX - 35 - cameraX, player.posY - 30 - spinnerHeight / 2 - cameraY, 70, spinnerHeight, b, 180);
					drawArc(player.posX - 35 - cameraX, player.posY - 30 - spinnerHeight / 2 + 1 - cameraY, 70, spinnerHeight, b, 180);
				}
				spinnerPhaseV = (spinnerPhaseV + 4) % 180;
			}
		} else {
			// kind 0 varies the ring width, kind 1 its height and kind 888 draws a single arc. Any other kind
			// only sets the color.
			for (int j = 0; j < 3; j++) {

				int phase = (spinnerPhaseH + j * (180 / 12)) % 180;
				if (mirrored)
					if (phase < 90) {
						spinnerWidth = phase * 70 / 90;
						d = 270;
					} else {
						spinnerWidth = (180 - phase) * 70 / 90;
						d = 90;
					}
				else if (phase < 90) {
					spinnerWidth = phase * 70 / 90;
					d = 90;
				} else {
					spinnerWidth = (180 - phase) * 70 / 90;
					d = 270;
				}
				setColor(spinnerColors[j]);
				drawArc(player.posX - spinnerWidth / 2 - cameraX, player.posY - 30 - 35 - cameraY, spinnerWidth, 70, d, 180);

				drawArc(player.posX - spinnerWidth / 2 + 1 - cameraX, player.posY - 30 - 35 - cameraY, spinnerWidth, 70, d, 180);
			}
			spinnerPhaseH = (spinnerPhaseH + (180 / 50)) % 180;
		}
	}

	/**
	 * Levels 6 to 9 show the starfield.
	 */
	public static final boolean isStarfieldLevel() {
		if (currentLevelIndex != 6 && currentLevelIndex != 9 && currentLevelIndex != 8 && currentLevelIndex != 7)
			return false;
		return true;
	}

	/**
	 * Levels 0 and 1 show floaters.
	 */
	public static final boolean isFloaterLevel() {
		if (currentLevelIndex != 0 && currentLevelIndex != 1)
			return false;
		return true;
	}

	/**
	 * Levels 2 and 3 can have rain.
	 */
	public static final boolean isRainLevel() {
		if (currentLevelIndex != 2 && currentLevelIndex != 3)
			return false;
		return true;
	}

	/**
	 * Runs a backdrop loading step and ignores any failure, so the map transition goes on.
	 */
	private static void callSafely(int level, int step) {
		try {
			loadResource(step, level);
		} catch (Exception e) {
		}
	}

	/**
	 * Alternate lines grow from the left and right edges, 16 px per unit of offset up to 20 units,
	 * the full 320 px.
	 */
	private static void drawStripes(int lines, int offset, int y) {
		int x, i, length = offset > 20 ? 20 : offset;
		for (i = 0; i < lines; i++) {
			if (i % 2 == 0) {
				// left strip
				x = 0;
				drawLine(x, y + i, x + length * 16, y + i);
			} else {
				// right strip
				x = 320 - length * 16;
				drawLine(x, y + i, 320, y + i);
			}
		}
	}

	/**
	 * A small square outline, filled first when fill is set.
	 */
	private static void drawPathDot(int x, int y, int width, int height,
			boolean fill, int color, int fillColor) {
		if (fill) {
			setColor(fillColor);
			fillRect(x, y, width + 1, height + 2);
		}
		setColor(color);
		drawLine(x, y, x + width, y);
		drawLine(x - 1, y + 1, x - 1, y + 1 + height);
		drawLine(x, y + height + 2, x + width, y + height + 2);
		drawLine(x + width + 1, y + 1, x + width + 1, y + 1 + height);
	}

	/**
	 * showMap true draws the stage-select map; false draws the backdrop behind the scrolling-text
	 * screens.
	 */
	private static void drawMapScreen(boolean showMap) {
		if (transitionState != 2) {
			// Stages 7..9 scroll far and mid layers at full speed, stage 10 shows only the main
			// layer, and the others scroll the far layer at 1/8 and the mid layer at 1/4.
			if (selectedStage >= 7 && selectedStage <= 9) {
				if (tileMap != null) {
					scrollView(menuTick, 0, true);
					drawTiles(menuTick, 0, 2);
				}
				drawTiles(menuTick, 0, 1);
			} else if (selectedStage == 10) {
				drawTiles(menuTick, 0, 1);
			} else {
				if (tileMap != null)
					scrollView(menuTick >> 3, 0, true);
				if (tileMap != null)
					drawTiles(menuTick >> 2, 0, 2);
				drawTiles(menuTick, 0, 1);
			}
			// toggles access to every stage
			if (isPressed(2048) && showMap && cheatsEnabled) {
				allStagesUnlocked = !allStagesUnlocked;
				if (allStagesUnlocked) {
					savedUnlockedStage = unlockedStage;
					unlockedStage = 11;
				} else {

					unlockedStage = savedUnlockedStage;
				}
			}
		}
		if (!showMap && transitionState < 2) {
			setColor(1426063360);
			fillRect(0, 0, 320, 213);
		}
		setColor(0);
		fillRect(0, 0, 320, 53);
		if (!showMap)
			fillRect(0, 173, 320, 53);
		else
			fillRect(0, 137, 320, 89);

		if (logoImage == null)
			loadImage(0, false);
		drawImage(logoImage, 110, 7, 0);

		// The world frame is static until a stage is unlocked, then cycles 39..41 every two
		// frames; the text screens use frame 42.
		sprites[33].drawFrame(graphics, showMap ? 39 + (unlockedStage == 0 ? 0 : frameCount % 6 >> 1)
				: 42, 160, 106, 0, 0, 0);

		if (showMap) {
			font.paletteIndex = 5;
			font.drawString(graphics, localizeText(0, 43) + " " + (selectedStage + 1), 160, 178, 3);
		}

		font.paletteIndex = 2;
		font.drawString(graphics, localizeText(0, showMap ? 44 + selectedStage : 41), 160, showMap ? 190 : 190, 3);

		if (transitionState == 1) {
			drawStripes(showMap ? 85 : 120, stripeLength, 53);
			stripeLength++;
			if (stripeLength >= 11) {
				stripeLength = 12;
				transitionState = 2;
				transitionStep = 0;
			}
		} else if (transitionState == 3) {
			stripeLength--;
			drawStripes(showMap ? 85 : 120, stripeLength, 53);
			if (stripeLength <= 0)
				transitionState = 0;
		} else if (transitionState == 2 || (transitionState == 1 && stripeLength >= 9)) {
			fillRect(0, 53, 320, 85 + (showMap ? 0 : 36));
			Actor.drawLoadingWheel(160, showMap ? 88 : 99, 160, showMap ? 88 : 99, 29, 25, 3 * frameCount, true);
			font.paletteIndex = 5;
			font.drawString(graphics, localizeText(0, 26), 160, 123 + (showMap ? 0 : 18), 17);
		}
		if (showMap) {
			byte lastDot = -1;
			// currentWorld runs from 11 to 15, so world indexes worlds 0 to 4 and worldFirstStage
			// needs an entry for world + 1.
			int world = currentWorld - 11;
			byte stages[] = worldStages[world];
			byte path[] = worldPaths[world];
			int dot = 0;
			// When the unlocked stage lies in this world, lastDot limits the dots drawn to the path
			// leading up to it.
			if (worldFirstStage[world + 1] - 1 >= unlockedStage) {
				// When the unlocked stage lies in this world, lastDot stops the dots at the path
				// leading to it.
				lastDot = stages[unlockedStage - worldFirstStage[world]];
			}
			// In world 0 the first four dots are not drawn unless all stages are open.
			if (unlockedStage != 11 && world == 0) {
				dot = 4;
			}
			for (; dot < path.length >> 1; dot++) {
				if (lastDot > 0) {
					if (dot >= lastDot) {
						break;
					}
				}
				int scaledWidth = 4 * 80;
				int pair = dot << 1;
				int pathX = path[pair];
				int pathY = path[pair + 1];
				int dotX = 40 * 4;
				// Maps path coordinates from a 240-wide space onto the 320-pixel screen, centred,
				// so pathX 30 gives x 200.
				dotX += pathX * scaledWidth / 240;
				int dotY = 157;
				dotY += pathY;
				// The dot the moving cursor is on is drawn larger and brighter.
				if (pathMoveState != 2 && pathCursor == dot) {
					dotX -= 2;
					dotY -= 2;
					drawPathDot(dotX, dotY, 4, 4, true,
							15395562, 15480832);
				} else {
					dotX -= 1;
					dotY -= 1;
					drawPathDot(dotX, dotY, 2, 2, true,
							13079364, 4196354);
				}
			}
			for (int i = 0; i < stages.length - 1; i++) {
				// Stage markers sit at the dots listed in stages; the final entry, the path's end,
				// has none.
				sprites[33].drawFrame(graphics, 44, 160 + path[stages[i] << 1] * 320 / 240, 157 + path[(stages[i] << 1) + 1], 0, 0, 0);
			}
			// The blinking cursor shows on the selected stage while idle.
			if (pathMoveState == 2) {
				sprites[33].drawAnimFrame(
						graphics,
						2,
						menuTick % 8,
						160 + stageMarkers[selectedStage << 1] * 320 / 240,
						160 + stageMarkers[(selectedStage << 1) + 1] - 2, 0, 0, 0);
			}
		}
		if (transitionState == 0 || !showMap)
			menuTick++;
	}

	/**
	 * Prepares a map walk: pathCursor starts at the selected stage's dot and pathTarget is the
	 * previous or next stage's dot in the same world (0 when going back from the first). offset
	 * counts the stages of earlier worlds, 2 for worlds 0 and 2 and 3 for the others.
	 */
	private static void computePathTarget() {

		int offset = 0;
		int world = currentWorld - 11;
		for (int w = 0; w < world; w++)
			offset += (((w == 0) || (w == 2))) ? 2 : 3;
		int index = selectedStage - offset;
		pathCursor = worldStages[world][index];
		if (index == 0 && movingBack)
			pathTarget = 0;
		else if (movingBack)
			pathTarget = worldStages[world][index - 1];
		else
			pathTarget = worldStages[world][index + 1];
	}

	/**
	 * back true steps back. Crossing a world edge starts the stripe transition. Past stage 0 or 10
	 * the cursor wraps only when all stages are unlocked; otherwise it clamps and cancels the
	 * transition.
	 */
	private static void moveCursor(boolean back) {
		if (back) {
			selectedStage--;
			if (selectedStage < worldFirstStage[currentWorld - 11]) {
				currentWorld--;
				if (currentWorld < 11)
					currentWorld = 15;
				transitionState = 1;
				if (selectedStage < 0) {
					if (unlockedStage != 11) {
						currentWorld = 11;
						selectedStage = 0;
						transitionState = 0;
						return;
					} else {
						selectedStage = 10;
						return;
					}
				}
			}
		} else {
			selectedStage++;
			if (selectedStage >= worldFirstStage[currentWorld - 11 + 1]) {
				currentWorld++;
				if (currentWorld > 15)
					currentWorld = 11;
				transitionState = 1;
				if (selectedStage >= 11) {
					if (unlockedStage != 11) {
						selectedStage = 10;
						currentWorld = 15;
						transitionState = 0;
						return;
					} else {
						selectedStage = 0;
						return;
					}
				}
			}
		}
	}

	/**
	 * Screen 19. While walking, the cursor moves one dot per frame toward pathTarget; on arrival
	 * the selection moves. When that crosses a world, the walk goes on in the new world from its
	 * first or last dot once the stripes open; otherwise the cursor goes idle. OK loads the stage
	 * and back returns to the menu.
	 */
	private static void updateWorldMap() {
		drawMapScreen(true);
		if (transitionState != 2) {
			drawSoftKeys(localizeText(0, 18), localizeText(0, 17));
		}
		if (pathMoveState != 2) {
			if (movingBack)
				pathCursor--;
			else
				pathCursor++;
			if (pathCursor == pathTarget) {
				pathMoveState++;
				if (pathMoveState == 1) {
					if (movingBack)
						moveCursor(true);
					else
						moveCursor(false);
					if (transitionState == 1) {
						if (movingBack) {
							pathCursor = worldStages[currentWorld - 11].length - 2;
							pathTarget = worldStages[currentWorld - 11][pathCursor];
							pathCursor++;
							pathCursor = worldStages[currentWorld - 11][pathCursor];
						} else {
							pathCursor = 0;
							pathTarget = worldStages[currentWorld - 11][0];
						}
					} else
						pathMoveState = 2;
				}
			}
		}
		if (pathMoveState != 0) {
			if (transitionState == 0) {
				if (isPressed(8256)) {
					// Moving right is allowed only while selectedStage is below unlockedStage.
					if (unlockedStage <= selectedStage) return;
					pathMoveState = 0;
					movingBack = false;
					computePathTarget();
				} else if (isPressed(4112)) {
					if (selectedStage == 0) {
						if (unlockedStage != 11) {
							return;
						}
					}
					movingBack = true;
					pathMoveState = 0;
					computePathTarget();
				}

				if (isPressed(327712)) {
					currentLevelIndex = selectedStage;
					setScreen(9);
					Actor.bossSaved = false;
					// Starting a stage clears bossSaved and writes it to the save record at
					// offset 772.
					writeByte(saveBuffer, 772, (int) (byte) (Actor.bossSaved ? 1 : 0));
				} else if (isPressed(131072)) {
					setScreen(2);
				}
			}
			updateTransition();
		}
	}

	/**
	 * In state 2 one step runs per frame: steps 3..11 are backdrop loadResource steps 0..8 for the
	 * world, step 11 also loads its tiles, and step 12 starts the opening stripes.
	 */
	private static void updateTransition() {
		if (transitionState == 2) {
			try {
				if (transitionStep >= 3) {
					callSafely(currentWorld, transitionStep - 3);
				}
				if (transitionStep == 11) {
					loadEntry(currentWorld, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (transitionStep == 12) {
				menuTick = 0;
				transitionState = 3;
				transitionStep = 0;
				return;
			}
			transitionStep++;
		}
		return;
	}

	/**
	 * Screens 6 (text 28 in a frame) and 20 (text 42 over the map backdrop). The text moves up a
	 * pixel a frame, 4 more while a key is held, and starts again from the bottom when drawTextBox
	 * returns a negative value. Back returns to the menu, or to the message prompt after play when
	 * Messenger has one; on screen 20 the 262144 key opens the map.
	 */
	private static void drawScrollingText() {
		setClip(0, 0, 320, 213);
		if (screenState == 6) {
			drawButtonFrame(0, 0, 320, 213);
		} else {
			drawMapScreen(false);
			updateTransition();
		}
		if (screenState == 6) {
			setClip(0, 13, 320, 181);
		} else {
			setClip(0, 55, 320, 102);
		}

		String text;
		if (screenState == 20) {
			text = localizeText(0, 42);
		} else {
			text = localizeText(0, 28);
		}
		font.paletteIndex = (screenState != 6 ? 0 : 5);

		if (transitionState == 0) {
			if (font.drawTextBox(graphics, text, 160, scrollTextY, 17,
					screenState == 20 ? 132 : 132, 0, -1) < 0) {
				scrollTextY = (screenState == 20 ? 165 : 181);
			} else
				scrollTextY--;
		}
		if (previousScreen == 8) {
			drawSoftKeys(localizeText(0, 20), "");
		} else {
			drawSoftKeys(localizeText(0, 18),
					(screenState == 6 ? "" : localizeText(0, 17)));
		}
		if (isPressed(262144) && screenState == 20) {
			setScreen(19);
			currentWorld = 11;
		}
		if (isHeld(65568) || isHeld(33024)) {
			scrollTextY = scrollTextY - 4;
		} else if (isPressed(131072)) {
			if (previousScreen == 8 && Messenger.hasMessage()) {
				setScreen(27);
			} else {
				setScreen(2);
				currentWorld = 11;
			}
		}
	}

	/**
	 * Creates one prefetched player per entry of pack /24; entries below midiTrackCount are MIDI,
	 * the others WAV, and a missing entry leaves its slot null.
	 */
	private static void loadMusic() {
		players = new Player[17];
		try {
			openResource("/24");
			for (int i = 0; i < 17; i++) {
				byte data[];
				InputStream s;
				if ((data = readResource(i)) != null) {
					(s = new ByteArrayInputStream(data)).reset();
					if (i < midiTrackCount)
						players[i] = Manager.createPlayer(s, "audio/midi");
					else
						players[i] = Manager.createPlayer(s, "audio/x-wav");
					players[i].realize();
					players[i].prefetch();
					s.close();
				}
			}
			closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void playTrack(int track, int loop) {
		int count = loop;
		// A loop count of 0, which a player refuses, plays the track once; -1 loops it.
		if (count == 0)
			count = 1;
		// Nothing plays with sound off or for track -1; on the pause screen track 0 stops all
		// music instead.
		if (track == -1 || !soundEnabled)
			return;
		if (screenState == 14 && track == 0) {
			stopAllMusic();
			return;
		}
		// Tracks 0..3 and 7 are remembered in currentTrack for hideNotify and restartMusic.
		switch (track) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 7:
			currentTrack = track;
			break;
		}
		if (players == null)
			return;
		// A track already playing, or the last sound effect still playing, blocks the start.
		if (players[track].getState() == Player.STARTED || lastSoundId != -1
				&& players[lastSoundId].getState() == Player.STARTED)
			return;
		Player trackPlayer = players[track];
		if (track >= midiTrackCount)
			lastSoundId = track;
		try {
			trackPlayer.setLoopCount(count);
			trackPlayer.start();
			// Any start cancels a pending resume, since playTrack ignores -1.
			lastMusicId = -1;
		} catch (Exception e) {
			Logger.log(e, "play");
			e.printStackTrace();
		}
	}

	public static final void playTrackOnce(int i) {
		playTrack(i, 1);
	}
	/**
	 * Stops every started player and frees realized ones; failures are ignored.
	 */
	public static final void stopAllMusic() {
		try {
			if (players == null)
				return;
			for (int i = 0; i < 17; i++) {
				if (players[i].getState() == Player.STARTED)
					players[i].stop();
				if (players[i].getState() == Player.REALIZED)
					players[i].deallocate();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Music of a level: a running Actor event forces 7; levels 0, 1, 5 and 6 use 1; 2, 3, 4 and 16
	 * use 2; 7..9 use 3; 10 uses 7; -1 gives 0 and other levels -1, which plays nothing.
	 */
	public static final int getLevelTrack(int soundIndex) {
		if (Actor.currentEvent != null) {
			return 7;
		}
		switch (soundIndex) {
		case -1:
			soundIndex = 0;
			break;
		case 0:
		case 1:
		case 5:
		case 6:
			soundIndex = 1;
			break;
		case 2:
		case 3:
		case 4:
		case 16:
			soundIndex = 2;
			break;
		case 7:
		case 8:
		case 9:
			soundIndex = 3;
			break;
		case 10:
			soundIndex = 7;
			break;
		default:
			soundIndex = -1;
		}
		return soundIndex;
	}

	/**
	 * Loops the music endlessly: track 7 again if it was current, otherwise the level's track.
	 */
	public static final void restartMusic() {
		stopAllMusic();
		if (currentTrack == 7) {
			playTrack(currentTrack, -1);
		} else {
			playTrack(getLevelTrack(currentLevelIndex), -1);
		}
		return;
	}

	/**
	 * Removes every occurrence of target, noting each position in the shortened text, then inserts
	 * the replacement at those positions from left to right, shifting each by what was already
	 * inserted. Returns src itself when target is absent. Replacing "ab" with "X" in "abcab"
	 * leaves "c" with positions 0 and 1, then gives "XcX".
	 */
	public static final String replaceAll(String src, String target, String replacement) {
		StringBuffer strBuff = new StringBuffer(src);
		int len = target.length();
		int pos[] = new int[15];
		int i = 0;
		while (true) {
			pos[i] = strBuff.toString().indexOf(target);
			if (pos[i] == -1) {
				break;
			} else {
				for (int j = 0; j < len; j++) {
					strBuff = strBuff.deleteCharAt(pos[i]);
				}
			}
			i++;
		}
		i = 0;
		while (pos[i] != -1) {
			strBuff.insert(pos[i++], replacement).toString();
			if (pos[i] != -1) {
				pos[i] += replacement.length() * i;
			}
		}
		if (pos[0] != -1)
			return strBuff.toString();
		else
			return src;
	}


    // Wraps a stream failure so that the caller can throw it unchecked.
    static final RuntimeException rethrow(Throwable throwable) {
        return throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable.toString());
    }

    // Play runs at the fast frame rate; menus and the other screens at the slow one.
    static final boolean isFastMode() {
        return screenState == 8;
    }

    // The camera stops following once the player is dead.
    static final boolean isCameraFrozen() {
        return player != null && player.isDead();
    }

    // -1 clears the spell that drawMagicBurst has just cast.
    static final void setMagicState(int state) {
        Actor.attackType = state;
    }

    // The closing text has run: the level is unloaded before the about screen.
    static final void finishSplash() {
        stopAllMusic();
        resetLevel();
    }

    // Screen 15 ends once its curtain has closed: the level-clear screen follows, and the bars
    // open again over it (drawGame runs updateCurtain), so no later screen finds them closed.
    private static void onFadeComplete() {
        curtainTarget = 0;
        setScreen(30);
    }

    // Dims the scene behind the level-clear curtain with a half-transparent black. The row is
    // drawn as an image: the host's drawRGB copies the alpha pixels instead of blending them.
    static final void fillBackground(int x, int y, int width, int height) {
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = 0x88000000;
        }
        Image dim = Image.createRGBImage(row, width, 1, true);
        for (int j = 0; j < height; j++) {
            graphics.drawImage(dim, x, y + j, 0);
        }
    }

    // Pause-menu exit: leaves the level for the stage map, as the retry screen's back key does.
    private static void exitGame() {
        resetLevel();
        persistSeed(true);
        advanceLevel(false);
        setScreen(19);
    }

    // Puts what continue and the next level start read back into the save buffer (the level, the
    // progress, the removed ids of loadLevelHeaders and the values of loadStats), then writes the
    // buffer to the record store. The ending (level 16) leaves the level part as it is.
    private static void flushSaveBuffer() {
        int i;
        if (currentLevelIndex != 16) {
            writeByte(saveBuffer, 14, currentLevelIndex);
            writeByte(saveBuffer, 15, unlockedStage);
            writeShort(saveBuffer, 16, (short) 1);
            writeShort(saveBuffer, 24, (short) (levelCleared ? 1 : 0));
            // Only this level's removed-id row is written; the other rows keep what
            // loadLevelHeaders read.
            writeShort(saveBuffer, 90 + 2 * currentLevelIndex, (short) removedActorCount);
            for (i = 0; i < 30; i++) {
                writeShort(saveBuffer, 112 + currentLevelIndex * 30 * 2 + i * 2, removedIdTable[currentLevelIndex][i]);
            }
        }
        writeShort(saveBuffer, 30, (short) Actor.savedCounter);
        for (i = 0; i < 2; i++) {
            writeShort(saveBuffer, 32 + 2 * i, (short) Actor.attackLevels[i]);
            writeShort(saveBuffer, 36 + 2 * i, (short) Actor.defenceLevels[i]);
            writeShort(saveBuffer, 40 + 2 * i, (short) Actor.magicLevels[i]);
            writeShort(saveBuffer, 44 + 2 * i, (short) Actor.speedLevels[i]);
        }
        for (i = 0; i < 8; i++) {
            writeShort(saveBuffer, 48 + i * 2, (short) upgradeProgress[i]);
        }
        writeShort(saveBuffer, 64, (short) maxHealth);
        writeShort(saveBuffer, 66, (short) health);
        writeShort(saveBuffer, 68, (short) healthPieces);
        writeShort(saveBuffer, 70, (short) maxStamina);
        writeShort(saveBuffer, 72, (short) stamina);
        writeShort(saveBuffer, 74, (short) staminaPieces);
        writeInt(saveBuffer, 76, bonusScore);
        boolean[] flags = {Actor.saveFlagW, Actor.saveFlagX, Actor.saveFlagY, Actor.saveFlagZ, Actor.saveFlagB, Actor.saveFlagA,
                Actor.saveFlagC, Actor.saveFlagD, Actor.saveFlagE, Actor.saveFlagF, Actor.saveFlagG};
        for (i = 0; i < flags.length; i++) {
            writeByte(saveBuffer, 781 + i, flags[i] ? 1 : 0);
        }
        // The party (level 6) and the chain (level 9) go to Actor's save arrays, which restoreLevel reads.
        for (i = 0; i < 3; i++) {
            if (Actor.partyMembers[i] != null) {
                packActor(Actor.partyMembers[i], i);
            }
        }
        if (Actor.chain[0] != null) {
            packPlayerState(Actor.chain[0]);
            for (i = 0; i < 11; i++) {
                packActorPosition(Actor.chain[i], i);
            }
        }
        persistSeed(true);
    }

    // Stage 2: the level map, one pixel a solid cell, the player blinking on it; OK closes it.
    static final void drawMap() {
        int left = 160 - mapWidth / 2;
        int top = 106 - mapHeight / 2;
        drawButtonFrame(left - 4, top - 4, mapWidth + 8, mapHeight + 8);
        setColor(0xC0C0C0);
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (cellAt(col, row) != 0) {
                    fillRect(left + col, top + row, 1, 1);
                }
            }
        }
        if (frameCount % 4 < 2) {
            setColor(0xFF0000);
            // The player's marker is a 3x3 px square at its tile position, blinking every two
            // frames.
            fillRect(left + player.posX / 16 - 1, top + player.posY / 16 - 2, 3, 3);
        }
        if (isPressed(327712)) {
            endStage();
        }
    }

    // The icon Actor.iconId of the HUD bank at a screen point.
    static final void drawIcon(int icon, int x, int y) {
        sprites[33].drawFrame(graphics, icon, x, y, 0, 0, 0);
    }

    // The clouds spawnClouds places, drawn between the mid and main layers; they drift left
    // except while screens 14 or 31 draw over the game.
    static final void drawMidground() {
        Sprite bank = sprites[Actor.spriteIndexByType[24]];
        for (int index = 0; index < 3 && bank != null; index++) {
            if (clouds[index * 4 + 2] >= 0) {
                bank.drawFrame(graphics, clouds[index * 4 + 2], clouds[index * 4 + 0] >> 8, clouds[index * 4 + 1], 0, 0, 0);
                if (screenState != 14 && screenState != 31) {
                    clouds[index * 4 + 0] += clouds[index * 4 + 3];
                    if ((clouds[index * 4 + 0] >> 8) < -80) {
                        clouds[index * 4 + 2] = -1;
                    }
                }
            } else {
                spawnClouds(false);
            }
        }
    }
}
