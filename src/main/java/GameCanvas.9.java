import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    static Sprite font;
    private static Sprite smallFont;
    public static Sprite[] sprites;
    private static Image cachedImage;
    private static Image iconImage;
    public static Random random;
    public static Graphics graphics;
    public static int[] layoutCoords = {117, 90, 160, 47, 203, 90, 160, 133};
    public static int maxLives = 5;
    public static int frameDelay = 60;
    public static int scrollX = 0;
    public static int frameRate = 60;
    public static int scrollY = 0;
    private static boolean paused;
    public static int screenState;
    public static int life;
    public static int nextScreen;
    public static long keyPressed;
    static int lastKey = -1;
    static int lastLevel;
    static int frameCount;
    public static int centerY;
    public static int centerX;
    static final int[] keyTable;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewMode;
    public static boolean scriptRunning;
    public static int[] counters;
    public static boolean cheatActive;
    public static int scriptEndState;
    public static int stageEndState;
    public static Actor player;
    private static boolean overlayActive;
    private static boolean selectionDrawing;
    public static int animTick;
    public static int currentLevelIndex;
    public static int cinemaBarHeight;
    public static String message;
    public static int stageId;
    private static Image titleImage;
    private static Image logoImage;
    public static Actor bossActor;
    public static int menuTimer;
    private static String[] texts;
    public static short[][] mapLayers;
    public static int[][] layerInfo;
    private static InputStream resourceStream;
    private static int bytesRead;
    static byte[] inputBuffer;
    static int inputLength;
    static long range;
    static long code;
    static byte[] decodedBlock;
    static int inputPos;
    private static short[] probs;
    private static int menuId;
    public static int selectedIndex;
    private static byte[][] menuItems;
    static int arrowAnimTicks;
    static boolean arrowLeft;
    public static byte[][][] evts;
    public static short[] evtID;
    public static short[] scriptStates;
    public static int[][] scriptOffsets;
    public static boolean scriptsSuspended;
    public static boolean skipRequested;
    public static boolean skippable;
    public static boolean scriptWaiting;
    public static int currentScript;
    public static int activeScriptCount;
    public static int[] activeScripts;
    public static byte[] activeScriptArgs;
    public static boolean scriptFinished;
    static boolean godMode;
    public static boolean isVibrating;

    /**
     * Reads exactly len bytes at off, looping over short reads, and adds len to the running
     * bytesRead total. Any failure is passed to rethrow$ and the result thrown.
     */
    static final int read(final byte[] src, int off, int len) {
        try {
            int remaining = len;
            int n = off;
            int count = 0;
            while (remaining > 0) {
                final int bytesRead = GameCanvas.resourceStream.read(src, n, remaining);
                remaining -= bytesRead;
                n += bytesRead;
            }
            GameCanvas.bytesRead += len;
            return len;
        }
        catch (Throwable exception) {
            throw rethrow$(exception);
        }
    }

    // Next byte of the compressed input, 255 once the input is exhausted.
    static final int readInputByte() {
        // Reading past the end yields 255 and never throws; the header size decides when decoding
        // stops.
        return (GameCanvas.inputPos == GameCanvas.inputLength) ? 255 : (GameCanvas.inputBuffer[GameCanvas.inputPos++] & 0xFF);
    }

    // Sets up the LZMA range decoder over the given input.
    static final void initRangeDecoder(final byte[] in, final int length) {
        GameCanvas.inputBuffer = in;
        GameCanvas.inputLength = length;
        GameCanvas.inputPos = 0;
        GameCanvas.code = 0L;
        // Five bytes fill code; in a standard LZMA stream the first is zero, so code starts below
        // range.
        GameCanvas.range = 4294967295L;

        for (int i = 0; i < 5; ++i) {
            GameCanvas.code = (GameCanvas.code << 8 | (long) readInputByte());
        }
    }

    // Decodes one bit with the adaptive probability at the given index.
    static final int decodeBit(final int total) {
        // Probabilities are 11-bit (0..2048); code below the split is bit 0. With range 0xFFFFFFFF
        // and probability 1024 the split is 2097151 * 1024 = 2147482624.
        final long value1 = (GameCanvas.range >> 11) * GameCanvas.probs[total];
        int bits = 0;

        if (GameCanvas.code < value1) {
            GameCanvas.range = value1;
            final int value2 = 2048 - GameCanvas.probs[total];
            final short[] probs = GameCanvas.probs;
            // After a 0 the probability rises by a 32nd of its distance to 2048, e.g. 1024 to
            // 1056.
            probs[total] += (short) (value2 >> 5);
            // Once range drops below 2^24, one more input byte is shifted in to keep 32 bits of
            // precision.
            if (GameCanvas.range < 16777216L) {
                GameCanvas.code = (GameCanvas.code << 8 | (long) readInputByte());
                GameCanvas.range <<= 8;
            }
            bits = 0;
        } else {
            GameCanvas.range -= value1;
            GameCanvas.code -= value1;
            final short[] probs2 = GameCanvas.probs;
            // After a 1 it drops by a 32nd, e.g. 1024 to 992.
            probs2[total] -= (short) (GameCanvas.probs[total] >> 5);
            if (GameCanvas.range < 16777216L) {
                GameCanvas.code = (GameCanvas.code << 8 | (long) readInputByte());
                GameCanvas.range <<= 8;
            }
            bits = 1;
        }
        return bits;
    }

    /**
     * Uses the probability sets at from + 0x100 or from + 0x200, chosen by each bit of the match
     * byte, while the decoded bits agree with it, then finishes as a plain literal. The result is
     * 256..511; callers keep the low byte.
     */
    static final int decodeMatchedLiteral(final int from, byte b) {
        int p7 = 1;
        do {
            int b2 = ((b >> 7 & 0x1) != 0x0) ? 1 : 0;
            b <<= 1;
            final int k = decodeBit(from + ((1 + b2 << 8) + p7));
            p7 = (p7 << 1 | k);
            if (b2 != k) {
                while (p7 < 256) {
                    p7 = (p7 << 1 | decodeBit(from + p7));
                }
                break;
            }
        } while (p7 < 256);
        return p7;
    }

    /**
     * The leading 1 ends up in bit 8 after eight bits, giving 256..511; callers keep the low byte.
     */
    static final int decodeLiteral(final int from) {
        int q = 1;
        while (true) {
            final int st = decodeBit(from + q);
            q = (q << 1 | st);
            if (q >= 256) {
                break;
            }
        }
        return q;
    }

    /**
     * Reads `to` bits high bit first; bits 1, 0, 1 take n through 1, 3, 6, 13 and return 13 - 8 =
     * 5.
     */
    static final int decodeBitTree(final int from, final int to) {
        int n10 = 1;
        for (int i = to; i > 0; --i) {
            n10 = (n10 << 1) + decodeBit(from + n10);
        }
        return n10 - (1 << to);
    }

    /**
     * First choice bit 0 gives 0..7 from a per-pos_state tree of 8; then 1, 0 gives 8..15;
     * otherwise 16..271 from the shared 256-entry tree.
     */
    static final int decodeLength(final int state, final int pos_state) {
        if (decodeBit(state + 0) == 0) {
            return decodeBitTree(state + 2 + (pos_state << 3), 3);
        }
        if (decodeBit(state + 1) == 0) {
            return 8 + decodeBitTree(state + 130 + (pos_state << 3), 3);
        }
        return 16 + decodeBitTree(state + 258, 8);
    }

    /**
     * Same tree walk, but the bits are placed low bit first: 1, 0, 1 gives 5.
     */
    static final int decodeReverseBitTree(final int from, final int to) {
        int n = 1;
        int s = 0;
        for (int i = 0; i < to; ++i) {
            final int bit = decodeBit(from + n);
            n = (n << 1) + bit;
            s |= bit << i;
        }
        return s;
    }

    /**
     * Bits with a fixed one-half chance: each halves the range. Works on local copies and stores
     * them back at the end.
     */
    static final int decodeDirectBits(final int to) {
        long mask48 = GameCanvas.range;
        long value = GameCanvas.code;
        int n = 0;
        for (int i = to; i > 0; --i) {
            n <<= 1;
            mask48 >>= 1;
            if (value >= mask48) {
                value -= mask48;
                n |= 0x1;
            }
            if (mask48 < 16777216L) {
                mask48 <<= 8;
                value = (value << 8 | (long) readInputByte());
            }
        }
        GameCanvas.range = mask48;
        GameCanvas.code = value;
        return n;
    }

    // LZMA decoder: fills decodedBlock with decodedSize bytes.
    static final void decode(final int n, final int lc, final int lp, final int pb, final byte[] compressedData, final int decodedSize) {
        final int length = compressedData.length;
        // For lc=3, lp=0 this is 1846 + (768 << 3) = 7990 entries.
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
        final int pos_mask = (1 << pb) - 1;
        final int lp_mask = (1 << lp) - 1;
        int spare = 0;
        // decompress passes exactly probSize * 2, so this guard passes on that path.
        if (n < probSize * 2) {
            return;
        }
        // 1024 is one half on the 11-bit scale, so every bit starts out equally likely.
        for (int filled = 0; filled < probSize; filled++) {
            probTable[filled] = 1024;
        }
        initRangeDecoder(compressedData, length);
        // No end marker is looked for; the header size alone bounds the output.
        while (dstPos < decodedSize) {
            final int pos_state = dstPos & pos_mask;
            if (decodeBit(0 + (state << 4) + pos_state) == 0) {
                // The lp low bits of the position and the top lc bits of the previous byte pick
                // one 768-entry table; with lc=3 and prevByte 0xE1 the base is 1846 + 768 * 7 =
                // 7222.
                final int literalBase = 1846 + 768 * (((dstPos & lp_mask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                // A literal moves states 0..3 to 0, 4..9 down by 3 and 10..11 down by 6, so the
                // state is below 7 afterwards.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // matchPending is set by every match path and cleared by the next literal, so it
                // is nonzero exactly when state is 7 or above.
                if (matchPending != 0) {
                    // The byte at the last match distance is the match byte that steers the
                    // literal decode.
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
                    // Short rep: one byte copied from the latest distance, with no length decoded.
                    if (decodeBit(240 + (state << 4) + pos_state) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = GameCanvas.decodedBlock[dstPos - repDist] & 0xFF;
                        GameCanvas.decodedBlock[dstPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    int n3;
                    // The chosen rep distance moves to the front and the ones ahead of it shift
                    // back one place.
                    if (decodeBit(216 + state) == 0) {
                        n3 = repDist2;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            n3 = repDist3;
                        } else {
                            n3 = repDist4;
                            repDist4 = repDist3;
                        }
                        repDist3 = repDist2;
                    }
                    repDist2 = repDist;
                    repDist = n3;
                }
                repLen = decodeLength(1332, pos_state);
                state = state < 7 ? 8 : 11;
            } else {
                // A new distance pushes the older three back; the oldest is dropped.
                repDist4 = repDist3;
                repDist3 = repDist2;
                repDist2 = repDist;
                state = state < 7 ? 7 : 10;
                repLen = decodeLength(818, pos_state);
                // The slot tree depends on length: raw lengths 0, 1, 2 and 3 or more (match
                // lengths 2..5) each have their own 64-entry tree.
                final int highCodeSize = decodeBitTree(432 + ((repLen < 4 ? repLen : 3) << 6), 6);
                // Slots 4 and up give a base and extra bits; for slot 9, points = 3 and base = 3
                // << 3 = 24, so three reverse bits give 24..31.
                if (highCodeSize >= 4) {
                    final int points = (highCodeSize >> 1) - 1;
                    final int to = (2 | highCodeSize & 0x1) << points;
                    if (highCodeSize < 14) {
                        repDist = to + decodeReverseBitTree(688 + to - highCodeSize - 1, points);
                    } else {
                        // Slots 14 and up take the middle bits as direct bits and the low four
                        // from the align tree.
                        repDist = to + (decodeDirectBits(points - 4) << 4) + decodeReverseBitTree(802, 4);
                    }
                } else {
                    repDist = highCodeSize;
                }
                // Stored distances are one-based, since the copy reads dstPos - repDist.
                repDist++;
            }
            // Lengths are coded minus 2, so matches run 2..273 bytes.
            repLen += 2;
            // Copies go byte by byte so an overlapping match (distance below length) repeats its
            // pattern; a match is cut short at decodedSize.
            do {
                prevByte = GameCanvas.decodedBlock[dstPos - repDist] & 0xFF;
                GameCanvas.decodedBlock[dstPos++] = (byte) prevByte;
            } while (--repLen > 0 && dstPos < decodedSize);
        }
    }

    // Unpacks an LZMA block (13-byte header, then data) into decodedBlock.
    public static final void decompress(final byte[] src) {
        // Header: byte 0 packs lc, lp and pb; bytes 1..4 are not used; bytes 5..8 give the
        // unpacked size, little-endian. Input shorter than 13 bytes makes the array size negative
        // and throws.
        final byte[] blockData = new byte[13];
        final byte[] compressedData = new byte[src.length - 13];
        System.arraycopy(src, 0, blockData, 0, 13);
        System.arraycopy(src, 13, compressedData, 0, compressedData.length);
        final int[] chunks = new int[5];
        for (int i = 0; i < chunks.length; ++i) {
            chunks[i] = (blockData[i] & 0xFF);
        }
        int decodedSize = 0;
        for (int j = 0; j < 4; ++j) {
            // Only the low 32 bits of the size are read; a value with the top bit set turns
            // negative and the allocation below throws.
            decodedSize += ((blockData[j + 5] & 0xFF) << (j << 3));
        }
        // The properties byte is (pb * 5 + lp) * 9 + lc; 0x5D = 93 gives pb = 2, lp = 0, lc = 3.
        int props = chunks[0];
        int block = 0;
        while (props >= 45) {
            ++block;
            props -= 45;
        }
        int pos = 0;
        while (props >= 9) {
            ++pos;
            props -= 9;
        }
        final int probSize = 1846 + (768 << props + pos);
        GameCanvas.decodedBlock = new byte[decodedSize];
        GameCanvas.probs = new short[probSize];
        decode(probSize * 2, props, pos, block, compressedData, decodedSize);
        // The tables are dropped to free memory; decodedBlock stays for the caller to take.
        GameCanvas.probs = null;
        GameCanvas.inputBuffer = null;
        System.gc();
    }

    // Reads a length-prefixed compressed resource and returns its unpacked bytes, or null on failure.
    public static final InputStream openResource(final String s) {
        try {
            // The resource holds a big-endian int length and then that many bytes of one LZMA
            // block. A missing resource fails on readInt and so also ends in null. Errors such as
            // running out of memory are not caught.
            final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            final int len = dataInputStream.readInt();
            final byte[] src = new byte[len];
            dataInputStream.readFully(src);
            dataInputStream.close();
            decompress(src);
            final ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.decodedBlock);
            // The stream is left holding the only reference to the unpacked bytes.
            GameCanvas.decodedBlock = null;
            return stream;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private void paintMenu() {
        matchCheatCode();
        setClip(0, 0, 320, 213);
        // The background is loaded once and kept until god mode's jump to screen 9 drops it.
        if (cachedImage == null) {
            loadImage(0, true);
        }
        drawImage(cachedImage, 0, 0, 0);
        if (godMode) {
            GameCanvas.font.palette = 0;
            GameCanvas.font.drawString(graphics, "is GOD MODULE!", 317, 20, 9);
        }
        if (godMode) {
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append("level :").append(currentLevelIndex).toString(), 0, 10, 0);
            if (isPressed(1)) {
                ++GameCanvas.currentLevelIndex;
            }
            // The level index wraps from above 10 back to 0.
            if (GameCanvas.currentLevelIndex > 10) {
                GameCanvas.currentLevelIndex = 0;
            }
            if (isPressed(2048)) {
                cachedImage = null;
                setScreen(9);
            }
        }
        GameCanvas.font.palette = 0;
        drawSelectedItem(GameCanvas.menuId, 160, 184);
        GameCanvas.font.palette = 0;
        // Menu keys are read only when no overlay is shown.
        if (overlayActive) {
            drawMenuOverlay();
        }
        else {
            handleMenuInput(GameCanvas.menuItems[GameCanvas.menuId].length, true);
        }
        updateMenu(GameCanvas.menuId);
    }

    private static String menuItemText(final int n, final int n2) {
        return localizeText(0, GameCanvas.menuItems[n][n2]);
    }

    private static void drawMenuList(final int n, final int n2, final int n3) {
        int n4 = 0;
        for (int i = 0; i < GameCanvas.menuItems[n].length; ++i) {
            // Items 4 and 5 are only listed when the messenger allows them.
            if (n != 0 && n != 2 || (!Messenger.isAvailable() ? GameCanvas.menuItems[n][i] != 4 && GameCanvas.menuItems[n][i] != 5 : Messenger.isActivated() || GameCanvas.menuItems[n][i] != 5)) {
                final int x = n2;
                final String s = menuItemText(n, i);
                if ((n == 0 || n == 2) && Messenger.isAvailable() && GameCanvas.menuItems[n][i] == 4) {
                    GameCanvas.font.palette = ((GameCanvas.selectedIndex == i) ? 4 : 2);
                }
                else if ((n == 0 || n == 2) && Messenger.isAvailable() && Messenger.isActivated() && GameCanvas.menuItems[n][i] == 5) {
                    GameCanvas.font.palette = ((GameCanvas.selectedIndex == i) ? 4 : 2);
                }
                else if (n == 1) {
                    GameCanvas.font.palette = ((GameCanvas.selectedIndex == i) ? 2 : 5);
                }
                else {
                    GameCanvas.font.palette = ((GameCanvas.selectedIndex == i) ? 4 : 5);
                }
                if (GameCanvas.menuItems[n][i] == 6) {
                    GameCanvas.font.drawString(GameCanvas.graphics, new StringBuffer().append(s).append(": ").append(GameCanvas.isVibrating ? localizeText(0, 23) : localizeText(0, 24)).toString(), x, 12 * n4 + n3, 3);
                }
                else {
                    GameCanvas.font.drawString(GameCanvas.graphics, s, x, 12 * n4 + n3, 3);
                }
                if (GameCanvas.menuItems[n][i] == 4) {
                    Messenger.drawIcon(GameCanvas.graphics, GameCanvas.iconImage, x + Sprite.charWidth / 2 + 0, 12 * n4 + n3, 6);
                }
                else if (GameCanvas.menuItems[n][i] == 5) {
                    Messenger.drawActiveIcon(GameCanvas.graphics, GameCanvas.iconImage, x + Sprite.charWidth / 2 + 0, 12 * n4 + n3, 6);
                }
                // In menu 1 the pointer pair is drawn only beside the selected row, the second one
                // mirrored.
                if (GameCanvas.selectedIndex == i && n == 1) {
                    GameCanvas.sprites[33].drawFrame(GameCanvas.graphics, 1, getAnimFrame(GameCanvas.animTick, 1), 117, 82 + i * 12, 0, 0, 0);
                    GameCanvas.sprites[33].drawFrame(GameCanvas.graphics, 1, getAnimFrame(GameCanvas.animTick, 1), 111, 82 + i * 12, 1, 0, 0);
                }
                // Only drawn rows advance the row counter, so hidden items leave no gap; rows are
                // 12 pixels apart.
                ++n4;
            }
        }
        ++GameCanvas.animTick;
        drawSoftKeys((n == 1) ? localizeText(0, 18) : "", localizeText(0, 21));
    }

    private static void drawSelectedItem(final int n, final int n2, final int n3) {
        setColor(0);
        fillRect(0, 200, 320, 13);
        final String b = menuItemText(n, GameCanvas.selectedIndex);
        final String string = GameCanvas.menuItems[n][GameCanvas.selectedIndex] == 6 ? new StringBuffer().append(b).append(": ").append(GameCanvas.isVibrating ? localizeText(0, 23) : localizeText(0, 24)).toString() : b;
        if (GameCanvas.menuItems[n][GameCanvas.selectedIndex] != 5 && GameCanvas.menuItems[n][GameCanvas.selectedIndex] != 4) {
            GameCanvas.font.palette = 0;
        }
        else {
            GameCanvas.font.palette = 2;
        }
        GameCanvas.font.drawString(GameCanvas.graphics, string, n2, n3, 3);
        if (GameCanvas.menuItems[n][GameCanvas.selectedIndex] == 4) {
            Messenger.drawIcon(GameCanvas.graphics, GameCanvas.iconImage, n2 + 0, n3 + 12, 3);
        }
        else if (GameCanvas.menuItems[n][GameCanvas.selectedIndex] == 5) {
            Messenger.drawActiveIcon(GameCanvas.graphics, GameCanvas.iconImage, n2 + 0, n3 + 12, 3);
        }
        final int half = GameCanvas.font.stringWidth(string) / 2;
        // The arrows sit 16 pixels beyond each end of the centred text.
        GameCanvas.sprites[33].drawFrame(GameCanvas.graphics, 1, getAnimFrame(GameCanvas.animTick, 1), 160 + half + 16, 184, 0, 0, 0);
        GameCanvas.sprites[33].drawFrame(GameCanvas.graphics, 1, getAnimFrame(GameCanvas.animTick, 1), 160 - half - 16, 184, 1, 0, 0);
        // After a sideways press, arrowAnimTicks counts down from 7, playing the animation on the
        // side that was pressed.
        if (GameCanvas.arrowAnimTicks > 0) {
            GameCanvas.sprites[17].palette = 2;
            applyClip(0, 0, 320, 213);
            GameCanvas.sprites[17].drawFrame(GameCanvas.graphics, 26, GameCanvas.animTick % 7, GameCanvas.arrowLeft ? (160 - half - 16) : (160 + half + 16), 184, 0, 0, 0);
            --GameCanvas.arrowAnimTicks;
        }
        ++GameCanvas.animTick;
        // selectionDrawing is true only while the soft keys are drawn.
        GameCanvas.selectionDrawing = true;
        drawSoftKeys((n == 1) ? localizeText(0, 18) : "", localizeText(0, 21));
        GameCanvas.selectionDrawing = false;
    }

    private static void handleMenuInput(final int n, final boolean b) {
        if (n <= 0) {
            return;
        }
        // b picks the key masks that move the selection and whether the arrow animation starts.
        if (isPressed(b ? 4112 : 16388)) {
            playSound(-1);
            // Adding n - 1 before the modulo steps back with wrap and no negative remainder; with
            // n = 4, index 0 goes to 3. n of 0 returns early, so there is no modulo by zero.
            GameCanvas.selectedIndex += n - 1;
            GameCanvas.selectedIndex %= n;
            if (GameCanvas.menuId == 0 || GameCanvas.menuId == 2) {
                if (b) {
                    GameCanvas.arrowAnimTicks = 7;
                    GameCanvas.arrowLeft = true;
                    GameCanvas.animTick = 0;
                }
                // Landing on item 5 steps back two more when the messenger is unavailable, or one
                // more when it is available but not activated.
                if (GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.selectedIndex] == 5) {
                    if (!Messenger.isAvailable()) {
                        GameCanvas.selectedIndex += n - 2;
                        GameCanvas.selectedIndex %= n;
                        return;
                    }
                    if (Messenger.isAvailable() && !Messenger.isActivated()) {
                        GameCanvas.selectedIndex += n - 1;
                        GameCanvas.selectedIndex %= n;
                        return;
                    }
                }
            }
        }
        else if (isPressed(b ? 8256 : 33024)) {
            if (b) {
                GameCanvas.arrowAnimTicks = 7;
                GameCanvas.arrowLeft = false;
                GameCanvas.animTick = 0;
            }
            playSound(-1);
            ++GameCanvas.selectedIndex;
            GameCanvas.selectedIndex %= n;
            if (GameCanvas.menuId == 0 || GameCanvas.menuId == 2) {
                // Landing on item 4 with no messenger jumps two ahead; landing on item 5 when it
                // is not activated jumps one.
                if (GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.selectedIndex] == 4) {
                    if (!Messenger.isAvailable()) {
                        GameCanvas.selectedIndex += 2;
                        GameCanvas.selectedIndex %= n;
                        return;
                    }
                }
                else if (GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.selectedIndex] == 5 && Messenger.isAvailable() && !Messenger.isActivated()) {
                    ++GameCanvas.selectedIndex;
                    GameCanvas.selectedIndex %= n;
                }
            }
        }
    }

    // Splits the event data into per-event scripts; each script gets its body offset appended as two bytes.
    public static final void loadScripts(final byte[] src) {
        int index = 0;
        ++index;
        // Layout: a count byte; per event a little-endian id, a script count and two skipped
        // bytes; per script a type byte, one more byte, two extra bytes for types 2 and 3, a
        // little-endian step count, then steps. The count is a signed byte, so counts above 127
        // make the arrays fail.
        final short count = (short) src[0];
        GameCanvas.evts = new byte[count][][];
        GameCanvas.evtID = new short[count];
        GameCanvas.scriptOffsets = new int[count][];
        for (int i = 0; i < count; ++i) {
            GameCanvas.evtID[i] = (short) ((src[index] & 0xFF) + ((src[index + 1] & 0xFF) << 8));
            index += 2;
            final byte scriptCount = src[index++];
            index += 2;
            GameCanvas.evts[i] = new byte[scriptCount][];
            GameCanvas.scriptOffsets[i] = new int[scriptCount];
            for (int j = 0; j < scriptCount; ++j) {
                final int n2 = index;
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
                final int n3 = index;
                for (int n5 = 0; n5 < length; ++n5) {
                    // Each step is two bytes, an op count, then the ops. Only ops 100..127 take
                    // their length from getOpLength; bytes 128..255 read as negative and take no
                    // operands.
                    index += 2;
                    final byte n6 = src[index++];
                    for (int n7 = 0; n7 < n6; ++n7) {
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
                                    // Ops 34, 35 and 36 take 4, 6 and 8 operand bytes; 37, 38 and
                                    // 39 below take 2, 4 and 6.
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
                final int n12 = index - n2;
                // Each copy runs from the type byte to the end of its last step and carries two
                // extra bytes: the header length, little-endian, which reset code reads back as
                // the start offset.
                GameCanvas.evts[i][j] = new byte[n12 + 2];
                GameCanvas.scriptOffsets[i][j] = n3 - n2;
                System.arraycopy(src, n2, GameCanvas.evts[i][j], 0, n12);
                GameCanvas.evts[i][j][n12] = (byte) (GameCanvas.scriptOffsets[i][j] & 0xFF);
                GameCanvas.evts[i][j][n12 + 1] = (byte) (GameCanvas.scriptOffsets[i][j] >> 8 & 0xFF);
            }
        }
        GameCanvas.scriptStates = new short[count];
        resetScripts();
    }

    /**
     * State -1 after a reset, 0 once started or enabled, -2 once ended or disabled.
     */
    public static final void resetScripts() {
        GameCanvas.scriptsSuspended = false;
        for (int i = 0; i < GameCanvas.scriptStates.length; ++i) {
            GameCanvas.scriptStates[i] = -1;
        }
        for (int j = 0; j < GameCanvas.evtID.length; ++j) {
            final byte[][] array = GameCanvas.evts[j];
            for (int k = 0; k < array.length; ++k) {
                final byte[] array2 = array[k];
                GameCanvas.scriptOffsets[j][k] = (array2[array2.length - 2] & 0xFF) + (array2[array2.length - 1] << 8 & 0xFF);
            }
        }
    }

    public static final void releaseScripts() {
        GameCanvas.evts = null;
        GameCanvas.evtID = null;
        GameCanvas.scriptStates = null;
        GameCanvas.scriptOffsets = null;
    }

    public static final void startScript(final int n) {
        GameCanvas.scriptFinished = false;
        GameCanvas.scriptRunning = true;
        // Input is cleared so a key still held does not carry into the script.
        GameCanvas.scriptStates[n] = 0;
        GameCanvas.cinemaBarHeight = 24;
        resetInput();
        Actor.scriptStep = 0;
        Actor.refresh(GameCanvas.bossActor);
    }

    public static final void enableScript(final int n) {
        GameCanvas.scriptStates[n] = 0;
    }

    public static final void disableScript(final int n) {
        GameCanvas.scriptStates[n] = -2;
        final byte[][] array = GameCanvas.evts[n];
        for (int i = 0; i < array.length; ++i) {
            final byte[] array2 = array[i];
            GameCanvas.scriptOffsets[n][i] = (array2[array2.length - 2] & 0xFF) + (array2[array2.length - 1] << 8 & 0xFF);
        }
    }

    public static final void restartScript(final int n) {
        GameCanvas.scriptStates[n] = 0;
        final byte[][] array = GameCanvas.evts[n];
        for (int i = 0; i < array.length; ++i) {
            final byte[] array2 = array[i];
            GameCanvas.scriptOffsets[n][i] = (array2[array2.length - 2] & 0xFF) + (array2[array2.length - 1] << 8 & 0xFF);
        }
    }

    public static final void endScript(final int n) {
        GameCanvas.scriptFinished = true;
        GameCanvas.scriptRunning = false;
        GameCanvas.scriptStates[n] = -2;
        // Cinema bars stay up while screenState is 15.
        if (GameCanvas.screenState != 15) {
            GameCanvas.cinemaBarHeight = 0;
        }
        if (!isListed(n)) {
            GameCanvas.scriptEndState = 1;
        }
        if (GameCanvas.currentLevelIndex != 9 && GameCanvas.currentLevelIndex != 4 && GameCanvas.currentLevelIndex != 1) {
            GameCanvas.stageEndState = 1;
        }
        GameCanvas.skippable = true;
        GameCanvas.scriptWaiting = false;
        GameCanvas.currentScript = -1;
        clearCineActors();
        // Stages 17 and 18 do not end when their script ends.
        if (GameCanvas.stageId != 17 && GameCanvas.stageId != 18) {
            endStage();
        }
    }

    public static final int findScript(final int n) {
        // Linear search; the first match wins among duplicate ids, and -1 means no id matched.
        int i = 0;
        while (i < GameCanvas.evtID.length) {
            if (GameCanvas.evtID[i] == n) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public static final void updateScripts() {
        // Skip is honoured only while skippable. It also lifts the suspension, so scripts still
        // run this frame.
        if (isPressed(131072) && GameCanvas.skippable) {
            GameCanvas.skipRequested = true;
            GameCanvas.scriptsSuspended = false;
            resetInput();
        }
        if (GameCanvas.scriptsSuspended) {
            return;
        }
        int i = 0;
        while (i < GameCanvas.evtID.length) {
            boolean b = false;
            int j = 0;
            while (j < GameCanvas.activeScriptCount) {
                if (i == GameCanvas.activeScripts[j]) {
                    b = true;
                    break;
                }
                ++j;
            }
            // Scripts listed in activeScripts are left out here; runActiveScripts runs them with
            // their own argument.
            if (!b) {
                runScript(i, b, 1);
            }
            ++i;
        }
    }

    public static final void runActiveScripts() {
        for (int i = 0; i < GameCanvas.activeScriptCount; ++i) {
            runScript(GameCanvas.activeScripts[i], true, GameCanvas.activeScriptArgs[i]);
        }
    }
}
