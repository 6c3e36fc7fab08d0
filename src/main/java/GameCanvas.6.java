import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

  private static Sprite bufferSprite;
  private static Sprite shopRenderer;
  private static Sprite battleRenderer;
  private static Sprite fontSmall;
  public static Sprite[] sprites;
  public static Graphics graphics;
  public static Image mainImage;
  public static final int[] accentColors = {-16711936, -16733696, -16261377, -16759862};
  public static int stepSize = 5;
  public static int timeLimit = 60;
  public static int cameraOffsetY = 0;
  public static int health = 60;
  public static int maxHealth = 60;
  public static int cameraLockX = 0;
  public static long startTime = 0L;
  private static int frameCounter;
  private static int phase;
  private static boolean paused;
  public static int screenState;
  public static int animTick;
  public static boolean active;
  static int activeLayer = -1;
  static int scrollX;
  static int scrollY;
  public static int cursorX;
  public static int cursorY;
  public static int cursorIndex;
  public static boolean loading;
  private static boolean pendingFlag;
  public static int curtainTarget;
  public static int curtainPos;
  public static int curtainTimer;
  public static boolean flagShown;
  public static boolean stageActive;
  public static int stageTimer;
  public static String dialogText;
  public static int menuIndex;
  public static int menuCount;
  public static int stageType;
  public static Actor activeActor;
  // Slot table: five ints per slot (x, y, width, height, draw type).
  public static int[] healTable;
  public static int actorCount2;
  public static Actor[] enemies;
  public static final int[] barColors;
  public static final int[] mpColors;
  public static final int[] paletteC;
  public static final int[] enemyColors;
  private static int[] lengthTable;
  private static int[] rankColors;
  private static Image buttonImage;
  static byte[] animationIds;
  static byte[] animationLoops;
  private static Image bufferImage;
  private static Graphics offscreenGraphics;
  private static boolean needsRedraw;
  private static int viewX0;
  private static int viewY0;
  private static int viewX1;
  private static int viewY1;
  public static Actor player2;
  public static Actor exitActor;
  public static int maxActors;
  public static Actor[] actorList;
  public static int actorCount;
  public static int[] freeSlots;
  public static int freeSlotCount;
  public static int blockW;
  private static byte[] bottomTiles;
  private static byte[] bottomAttrs;
  private static byte[] tileMap;
  private static byte[] tileFlips;
  private static byte[] layerTiles;
  private static byte[] layerFlips;
  private static byte[] overlayTiles;
  private static byte[] overlayFlips;
  public static int levelWidth;
  public static int levelTiles;
  public static int levelHeight;
  public static boolean dialogVisible;
  public static boolean choiceActive;
  public static boolean stageEnded;
  static int markerX;
  static int markerY;

   /**
    * Moves curtainPos toward curtainTarget by at most 20 px a call, then snaps to it. It only
    * moves while a stage is active or once curtainTimer has dropped below zero. The timer counts
    * down only while bars show and is reset to 2 when the curtain is open.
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
         applyClip(0, 0, 320, 213);
         // 0xDD000000: black with alpha byte 0xDD.
         setColor(-587202560);
         fillRect(0, 0, 320, curtainPos);
         // Bars close in from both the top and the bottom edge of the 213 px view.
         fillRect(0, 213 - curtainPos, 320, curtainPos);
      } else {
         curtainTimer = 2;
      }
   }

  public static final void beginStage(int type) {
      stageEnded = false;
      if (stageActive) {
         return;
      }

      stageActive = true;
      stageType = type;
      if (!choiceActive) {
         activeLayer = 0;
      }

      if (activeActor != null) {
         activeActor.state |= 4096;
      }

      // Stage types 13 and 16 place ten particles, one in the left half of each 36 px band:
      // particle 2 lands in 72..90.
      if (type == 13 || type == 16) {
         for (int i = 0; i < 10; i += 1) {
            Actor.particleX[i] = randomRange(i * 36, i * 36 + 18);
            Actor.particleY[i] = randomRange(5, 15);
         }

         player2.state |= 4096;
         exitActor.state |= 4096;
         flagShown = true;
      }
   }

  public static final void endStage() {
      stageActive = false;
      if (stageType != 5) {
         stageEnded = true;
      }

      // Types 10 and 11 send the game to screen 32, advancing cameraOffsetY or cameraLockX by one.
      if (stageType == 10 || stageType == 11) {
         screenState = 32;
         if (stageType == 10) {
            cameraOffsetY += 1;
            phase = 0;
         } else {
            cameraLockX += 1;
            phase = 1;
         }

         frameCounter = 0;
         paused = false;
         stageEnded = false;
      }

      stageType = -1;
      if (activeActor != null) {
         removeActor2(activeActor);
         activeActor = null;
      }

      if (stageType != 5) {
         // ~4096 clears the bit beginStage set.
         player2.state &= -4097;
         flagShown = false;
      }

      dialogText = null;
      dialogVisible = false;
   }

  public static final void setSlotFlag(int slot, boolean flag) {
      healTable[slot * 5 + 4] = flag ? 1 : 0;
   }

  /**
   * Assumes 80 slots, so healTable needs at least 400 ints.
   */
  public static final void clearSlotFlags() {
      for (int slot = 0; slot < 80; slot += 1) {
         healTable[slot * 5 + 4] = 0;
      }
   }

  public static final void drawSlot(int slot, int cameraX, int cameraY) {
      setColor(-33554432);
      int x = healTable[slot * 5 + 0];
      int y = healTable[slot * 5 + 1];
      int width = healTable[slot * 5 + 2];
      int height = healTable[slot * 5 + 3];
      int type = healTable[slot * 5 + 4];
      // Slots entirely outside the 320x213 view are skipped.
      if (x + width < cameraX || y + height < cameraY || x > cameraX + 320 || y > cameraY + 213) {
         return;
      }

      int screenX = x - cameraX;
      // Only plain rectangles (type 0) are trimmed at the left and top edges, by shrinking them by
      // the part off-screen.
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
         sprites[29].draw(graphics, 0, screenX + 56, screenY + 56, 0, 0, 0);
      } else if (type == 2) {
         sprites[36].draw(graphics, 0, screenX, screenY, 0, 0, 0);
      } else {
         sprites[36].draw(graphics, 0, screenX + 40, screenY, 1, 0, 0);
      }
   }

  public static final void updateActors() {
      for (int i = 0; i < actorCount2; i++) {
         if (enemies[i] != null && enemies[i].isAlive()) {
            enemies[i].update();
            // A linked actor is updated right after its owner, and only while its state bit 128 is
            // clear.
            if (enemies[i].linkedActor != null
               && enemies[i].linkedActor.isAlive()
               && (enemies[i].linkedActor.state & 128) == 0) {
               enemies[i].linkedActor.update();
            }
         }
      }
   }

  /**
   * Keeps enemies sorted by ascending sortKey. An actor with an equal key goes after the existing
   * ones. enemies must have room for one more entry. Bit 32768 marks membership and removeActor
   * clears it.
   */
  public static final void insertActor(Actor actor) {
      actor.state |= 32768;

      int index;
      for (index = 0; index < actorCount2 && enemies[index] != null && enemies[index].sortKey < actor.sortKey; index++) {
      }

      for (int i = actorCount2; i > index; i--) {
         enemies[i] = enemies[i - 1];
      }

      enemies[index] = actor;
      actorCount2++;
   }

  public static final void removeActor(Actor actor) {
      actor.state &= -32769;

      for (int i = 0; i < actorCount2; i++) {
         if (enemies[i] == actor) {
            enemies[i] = null;
            actorCount2--;
            return;
         }
      }
   }

  public static final void clearActors() {
      for (int i = 0; i < actorCount2; i++) {
         enemies[i] = null;
      }

      actorCount2 = 0;
   }

  /**
   * Each call advances the pulse by one frame through activeLayer, which beginStage sets to 0.
   * Frame 1 draws nothing, frames 2-24 draw the circle, and frame 25 ends the stage. Kind 9 grows
   * and other kinds shrink. At step 24 the circle is 672 px wide with alpha 212.
   */
  public static final void drawPulse(int variant, int kind, int x, int y) {
      activeLayer += 1;
      int step = kind == 9 ? activeLayer : 25 - activeLayer;
      if (kind == 9 && variant == 1 || kind == 12 && variant == 1) {
         x += Actor.originX;
         y += Actor.originY;
      }

      boolean blue = kind == 9 && variant == 0 || kind == 12 && variant == 1;
      if (activeLayer == 1) {
         return;
      }

      if (activeLayer < 25) {
         int size = step * 700 / 25;
         int alpha = step * 221 / 25;
         // The top byte carries the alpha, over pure blue or pure red.
         setColor(alpha << 24 | (blue ? 255 : 16711680));
         fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
      } else {
         endStage();
      }
   }

  /**
   * Positions advance in 8-bit fixed point, so stopY is compared in the same scale (pixel << 8).
   * The loop only ends if stepY is positive.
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
         // The marker is drawn once, at the first step at or past stopY, in place of that step's
         // line.
         if (mode == 0 && fixedY >= stopY && !markerDrawn) {
            drawMarker = true;
         }

         if (drawMarker) {
            // Frames 0-9 of the 14-tick cycle hold marker frame 0; ticks 10-13 play frames 1-4.
            int frame = animTick % 14;
            if (frame <= 9) {
               sprites[24].drawFrame(graphics, 14, 0, px, py + 3, 0, 0, 0);
            } else {
               sprites[24].drawFrame(graphics, 14, frame - 9, px, py + 3, 0, 0, 0);
            }

            markerDrawn = true;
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

  public static final void drawMeter(int value, int max) {
      if (curtainPos > 0) {
         return;
      }

      // 15204352 is 232 << 16, so this is value * 232 / max in 16.16 fixed point: value 30 of max
      // 60 gives 115. max must be non-zero or this throws ArithmeticException.
      int length = value * (15204352 / max) >> 16;
      // A full meter is forced to the whole 232 px so rounding cannot leave it a pixel short.
      if (value == max) {
         length = 232;
      }

      int[] colors = enemyColors;
      // The colour set changes at roughly one and two thirds of the 232 px bar.
      if (length >= 154) {
         colors = mpColors;
      } else if (length >= 77) {
         colors = paletteC;
      }

      drawPanel(42, 201, 232, length, barColors, colors);
   }

  /**
   * Draws three random zig-zag bolts down column x, clipped to rows 0..213. Nothing is drawn
   * unless x is in 1..320.
   */
  public static final void drawHedges(int top, int height, int x) {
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
         setColor(rankColors[randomRange(0, 3)]);
         int direction = randomRange(0, 2);
         int segmentScale = randomRange(5, 7);
         int swing = randomRange(2, 4);
         int y1 = top;
         int x1 = x - randomRange(0, 3);
         int y2 = top;
         if (direction == 0) {
            while (y1 < bottom - 5 || y2 < bottom - 5) {
               // Each segment is segmentScale * lengthTable[i] / 1000 px long. The loop ends only
               // when these lengths stay positive.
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
   * Staged loading, one step per call, so the work spreads over frames. Steps 0-3 load the four
   * banks, 4 closes the stream, and 5-8 prepare the animations. animationIds and animationLoops
   * hold four entries per level. Locked levels skip the first two banks.
   */
  private static void loadResource(int step, int level) {
      if (step == 0) {
         openResource("/21");
         if (!isLocked(level)) {
            bufferSprite = loadBank(animationIds[level * 4 + 0]);
         }
      } else if (step == 1) {
         if (!isLocked(level)) {
            shopRenderer = loadBank(animationIds[level * 4 + 1]);
         }
      } else if (step == 2) {
         battleRenderer = loadBank(animationIds[level * 4 + 2]);
      } else if (step == 3) {
         fontSmall = loadBank(animationIds[level * 4 + 3]);
      } else if (step == 4) {
         needsRedraw = true;
         closeStream();
      } else if (step == 5) {
         if (!isLocked(level)) {
            byte animation = animationLoops[level * 4 + 0];
            if (screenState == 20 && level == 12) {
               animation = 1;
            }

            bufferSprite.frameSet = animation;
            bufferSprite.setAnimation(animation, 0, -1, -1);
            bufferSprite.prepare();
            // The prepared frame becomes the tile sheet drawTile reads, and the sprite itself is
            // dropped.
            buttonImage = bufferSprite.frames[animation][0];
            bufferSprite = null;
         }
      } else if (step == 6) {
         if (!isLocked(level)) {
            byte animation = animationLoops[level * 4 + 1];
            if (screenState == 20 && level == 12) {
               animation = 1;
            }

            shopRenderer.frameSet = animation;
            shopRenderer.setAnimation(animation, 0, -1, -1);
            shopRenderer.prepare();
         }
      } else if (step == 7) {
         byte animation = animationLoops[level * 4 + 2];
         if (screenState == 20 && level == 12) {
            animation = 1;
         }

         battleRenderer.frameSet = animation;
         battleRenderer.setAnimation(animation, 0, -1, -1);
         battleRenderer.prepare();
      } else if (step == 8) {
         byte animation = animationLoops[level * 4 + 3];
         if (screenState == 20 && level == 12) {
            animation = 1;
         }

         fontSmall.frameSet = animation;
         fontSmall.setAnimation(animation, 0, -1, -1);
         fontSmall.prepare();
      }

      System.gc();
   }

  private static void releaseImage() {
      buttonImage = null;
      System.gc();
   }

  /**
   * 336x240 is 21x15 tiles of 16 px, enough for a 320x213 view that is not tile-aligned (21
   * columns, up to 15 rows).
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
   * redrawRegion then wraps it with col % levelWidth.
   */
  private static void scrollView(int x, int y, boolean wrap) {
      // Division truncates toward zero, so a negative y is shifted by one tile to get the row
      // above (y=-5 gives row -1, not 0), then restored below.
      if (y < 0) {
         y -= 16;
      }

      int firstCol = x / 16;
      int drawFirstCol = firstCol;
      int lastCol = (x + 320 - 1) / 16;
      int drawLastCol = lastCol;
      int firstRow = y / 16;
      int lastRow = (y + 213 - 1) / 16;
      if (y < 0) {
         y += 16;
      }

      if (firstCol < 0) {
         firstCol = 0;
         drawFirstCol = 0;
      } else if (firstCol > levelWidth - 1 && !wrap) {
         firstCol = levelWidth - 1;
      }

      if (firstRow < 0) {
         firstRow = 0;
      } else if (firstRow > levelHeight - 1) {
         firstRow = levelHeight - 1;
      }

      // Only the newly exposed columns and rows are redrawn into the wrapping buffer.
      if (!needsRedraw && (firstCol != viewX0 || lastCol != viewX1)) {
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

  private static void redrawRegion(int firstCol, int firstRow, int lastCol, int lastRow) {
      for (int row = firstRow; row <= lastRow; row++) {
         // The buffer holds 15 rows and 21 columns, so tiles land at row % 15 and col % 21 and
         // overwrite what scrolled off.
         int bufferRow = row % 15;
         int rowOffset = row * levelWidth;

         for (int col = firstCol; col <= lastCol; col++) {
            int bufferCol = col % 21;
            int index = col % levelWidth + rowOffset;
            drawTile(offscreenGraphics, bufferCol * 16, bufferRow * 16, index);
         }
      }
   }

  /**
   * Layer 2 wraps its columns at levelTiles and layer 1 at blockW. Layer 1 draws its overlay map
   * over its base map. Layer 0 draws nothing here.
   */
  private static void drawTiles(int x, int y, int layer) {
      if (y < 0) {
         y -= 16;
      }

      int firstCol = x / 16;
      int firstRow = y / 16;
      int lastCol = (x + 320 - 1) / 16;
      int lastRow = (y + 213 - 1) / 16;
      applyClip(0, 0, 320, 213);
      if (y < 0) {
         y += 16;
      }

      int screenX = firstCol * 16 - x;

      for (int col = firstCol; col <= lastCol; col++) {
         int screenY = firstRow * 16 - y + 0;
         int mapCol = col;
         if (layer == 2 && col >= levelTiles) {
            mapCol = col % levelTiles;
         } else if (layer == 1 && col >= blockW) {
            mapCol = col % blockW;
         }

         for (int row = firstRow; row <= lastRow; row++) {
            if (layer != 0) {
               if (layer == 1) {
                  drawMappedTile(graphics, layerTiles, layerFlips, battleRenderer, screenX, screenY, mapCol + row * blockW);
                  drawMappedTile(graphics, overlayTiles, overlayFlips, fontSmall, screenX, screenY, mapCol + row * blockW);
               } else {
                  drawMappedTile(graphics, bottomTiles, bottomAttrs, shopRenderer, screenX, screenY, mapCol + row * levelTiles);
               }
            }

            screenY += 16;
         }

         screenX += 16;
      }
   }

  /**
   * Copies the 320x213 view out of the 336x240 wrapping buffer, in up to four pieces when it
   * crosses the buffer's right or bottom edge. With x=100, right=420%336=84 is below left, so 236
   * columns come from source 100-335 and 84 from source 0-83, drawn at screen x 236.
   */
  private static void drawWrapped(int x, int y) {
      if (y < 0) {
         // Java's % keeps the sign, so negative y is moved into 0..239 first: y=-10 gives 230.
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

  private static void drawBufferPart(int sourceX, int sourceY, int width, int height, int destX, int destY) {
      applyClip(destX, destY, width, height);
      drawImage(bufferImage, destX - sourceX, destY - sourceY, 0);
   }

  private static void drawTile(Graphics target, int x, int y, int index) {
      // Tile value 255 is empty and draws nothing.
      if ((tileMap[index] & 255) == 255) {
         return;
      } else {
         int transform = 0;
         int tile = tileMap[index] & 255;
         // two flip bits per tile, four tiles per byte
         int flips = (tileFlips[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3;
         if (flips != 0) {
            if ((flips & 1) != 0) {
               transform = 2;
            }

            if ((flips & 2) != 0) {
               transform |= 1;
            }
         }

         // Tiles are read left to right, row by row, from buttonImage. With a 128 px sheet, tile
         // 10 is at (32, 16). buttonImage must be set (load step 5) before this runs.
         int sourceX = tile * 16 % buttonImage.getWidth();
         int sourceY = tile * 16 / buttonImage.getWidth() * 16;
         // Anchor 20 is TOP|LEFT.
         target.drawRegion(buttonImage, sourceX, sourceY, 16, 16, transform, x, y, 20);
      }
   }

  /**
   * An out-of-range index sets screenState to 11 and skips the tile.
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

      target.drawRegion(sprite.frames[sprite.frameSet][tile], 0, 0, 16, 16, transform, x, y, 20);
   }

   /**
    * Marks the actor with status -98 and files it in actorList. Freed slot indices are reused
    * last-in first-out before the list grows. When the list is full the actor is only logged and
    * is not stored.
    */
   public static final void releaseActor(Actor actor) {
      actor.status = -98;
      if (freeSlotCount > 0) {
         actorList[freeSlots[--freeSlotCount]] = actor;
      } else if (actorCount >= maxActors) {
         System.out.println("s_actors_num exceed maxnum" + maxActors);

         for (int i = 0; i < actorCount; i++) {
            System.out.println(i + " actor == " + actorList[i].id + "   anim: " + actorList[i].animFrame);
         }
      } else {
         actorList[actorCount++] = actor;
      }
   }
}
