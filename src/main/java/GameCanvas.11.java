import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
	static Sprite font;
	private static Sprite battleRenderer;
	private static Sprite secondarySprite;
	public static Sprite[] sprites;
	private static Image logoImage;
	public static Graphics graphics;
	public static boolean frameReady;
	public static Image offscreenImage;
	public static final int[] palette = { -16711936, -16733696, -16261377, -16759862 };
	public static int frameDelay = 60;
	public static int loadStep = 0;
	public static int screen;
	public static int previousScreen;
	public static int animTick;
	public static long lastTime;
	public static long startTime;
	public static boolean firstRun = true;
	public static boolean paused;
	static int nextScreen;
	public static int stripeLength;
	static final int[] levelData;
	public static int cameraX;
	public static int cameraY;
	public static int worldWidth;
	public static int worldHeight;
	public static int viewX;
	public static int viewY;
	public static int viewSpeed;
	public static boolean needsRepaint;
	public static Actor heroActor;
	static int pendingScreen;
	private static Image dialogImage;
	public static int stage;
	public static int unlockedStage;
	public static int stageVariant;
	public static int effectMode;
	public static Actor selectedActor;
	static byte[] resourceData;
	static byte[] resourceBuffer;
	public static Actor focusActor;
	public static Actor targetActor;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelIndex;
	private static byte[] backLayer;
	static boolean loaded;
	static byte[] saveRecord;
	static boolean unlockCheatAllowed;
	static short[] effectX;
	static byte[] effectColor;
	static byte[] effectFrame;
	static byte[] effectVariant;
	static short[] effectY;
	static byte[] effectSpeedY;
	static byte[] effectSpeedX;
	static byte[] effectAltSpeedX;
	static boolean effectInitialized;
	static int rainCount;
	static boolean rainEnabled;
	static boolean flashActive;
	static int flashTick;
	static boolean singleFlash;
	static final int[] flashColors;
	public static final int[] rainColors;
	public static int spinnerWidth;
	public static int spinnerHeight;
	public static int spinnerPhaseH;
	public static int spinnerPhaseV;
	public static int[] spinnerColors;
	public static int menuTick;
	public static int transitionState;
	public static int transitionStep;
	private static int savedUnlockedStage;
	private static boolean unlockAllActive;
	public static int currentWorld;
	public static final int[] worldFirstStage;
	public static int selectedStage;
	public static final byte[] stageMarkers;
	public static final byte[][] worldStages;
	private static final byte[][] worldPaths;
	private static int pathCursor;
	private static int pathTarget;
	private static int pathMoveState;
	private static boolean movingBack;
	private static int scrollTextY;
	private static Player[] players;
	public static boolean soundEnabled;
	private static int activePlayer;
	private static int lastSoundId;
	private static int lastMusicId;
	private static int midiTrackCount;

	/**
	 * Runs only in stages 6 to 9. It shares the effect arrays and effectInitialized with the rain
	 * in updateBlinkEffect, and whichever runs first seeds them.
	 */
	public static final void updateStarfield() {
		if (!isGameMode()) {
			return;
		}
		if (!effectInitialized) {
			for (int i = 0; i < 20; i++) {
				effectX[i] = (short) (i * 16);
				// Scales a 0..100 roll to the 213-pixel play height, so 50 gives 106.
				effectY[i] = (short) (randomRange(0, 100) * 213 / 100);
				effectFrame[i] = (byte) randomRange(0, 5);
				effectVariant[i] = (byte) randomRange(0, 5);
				effectSpeedY[i] = (byte) ((byte) 1 + (byte) randomRange(0, 4));
				effectSpeedX[i] = (byte) ((byte) 0 + (byte) randomRange(0, 5));
				// The alternate horizontal speed is 0 for fast particles and 4 for slow ones. The
				// rare random swap below makes particles stall or drift.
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
		int i = 0;
		// Stages 7 and 9 with variant -2 draw frames starting at 12 instead of 7.
		if ((stage == 7 || stage == 9) && stageVariant == -2) {
			i = 1;
		}
		sprites[44].colorTable = 0;
		for (int h = 0; h < 20; h++) {
			// On screens 14 and 31 particles stay frozen but are still drawn.
			if (screen != 14 && screen != 31) {
				effectY[h] -= effectSpeedY[h];
				effectX[h] += effectSpeedX[h];
				if (randomRange(0, 300) == 0) {
					byte a;
					a = effectSpeedX[h];
					effectSpeedX[h] = effectAltSpeedX[h];
					effectAltSpeedX[h] = a;
				}
				// Wraps positions into the 320x213 view.
				while (effectY[h] < 0)
					effectY[h] += 213;
				while (effectY[h] > 213)
					effectY[h] -= 213;
				while (effectX[h] > 320)
					effectX[h] -= 320;
				while (effectX[h] < 0)
					effectX[h] += 320;
			}
			sprites[44].drawAnimFrame(graphics, (i == 1 ? 12 : 7) + effectFrame[h], 0, effectX[h], effectY[h], 0, 0, 0);
		}
	}
	/**
	 * Rain is drawn only in stages 2 and 3, with effectMode not 1 and rainEnabled set.
	 */
	public static final void updateBlinkEffect() {
		if (isSplashMode()) {
			if (effectMode != 1)
				if (rainEnabled) {
					if (!effectInitialized) {
						// Only the first 30 entries are seeded here, so rainCount must not exceed
						// 30.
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
						if (screen != 14 && screen != 31) {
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
					// Lightning starts when the roll hits 40 and no flash is running.
					if ((h = randomRange(0, 500)) == 40 && !flashActive) {
						flashActive = true;
						flashTick = 0;
						singleFlash = randomRange(0, 3) == 0;
					}
					if (flashActive && screen != 14) {
						h = flashTick++;
						// A single flash paints one frame in flashColors[0]. Otherwise ticks 0 and
						// 1 paint flashColors[0] and [1], and the third call ends the flash, so
						// flashColors needs two entries.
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

	public static final void drawSpinner(boolean a, int n) {
		int r, d, b;

		setColor(872414976);

		if (n != 0) {
			if (n != 1) {
				if (n == 888) {
					// Both d and r divide by the cosine, so a frame whose cosine is zero is
					// skipped.
					if (spinnerPhaseV == 0 || spinnerPhaseV == 180 || cos(spinnerPhaseV) == 0) {
						spinnerPhaseV = (spinnerPhaseV + 1) % 45;
						return;
					}

					b = 35;
					// 8960 is 35 << 8, the same scale the >> 8 below removes, so the arc radius
					// grows as the cosine of the phase shrinks.
					d = 8960 / cos(spinnerPhaseV);
					r = b * sin(spinnerPhaseV) * cos(45) / cos(spinnerPhaseV) >> 8;
					System.out.println("r2  " + d);
					System.out.println("r3  " + r);

					if (a)
						drawArc(focusActor.posX + r - d - cameraX, focusActor.posY - 30 + r -
								d - cameraY, d * 2, d * 2,
								135 - spinnerPhaseV, spinnerPhaseV * 2);
					else
						drawArc(focusActor.posX - r - d - cameraX, focusActor.posY - 30 - r - d - cameraY, d * 2, d * 2,
								315 - spinnerPhaseV, spinnerPhaseV * 2);
					spinnerPhaseV = (spinnerPhaseV + 1) % 45;
					return;
				}
			} else {
				for (int i = 0; i < 3; i++) {
					// Three rings are spaced 15 phase units apart. The size rises to 70 at phase
					// 90 and falls back, so phase 45 gives 35. The half-ellipse flips side past
					// 90.
					int s = (spinnerPhaseV + i * (180 / 12)) % 180;
					if (a) {
						if (s < 90) {
							spinnerHeight = s * 70 / 90;
							b = 180;
						} else {
							spinnerHeight = (180 - s) * 70 / 90;
							b = 0;
						}
					} else {
						if (s < 90) {
							spinnerHeight = s * 70 / 90;
							b = 0;
						} else {
							spinnerHeight = (180 - s) * 70 / 90;
							b = 180;
						}
					}
					setColor(spinnerColors[i]);
					// Each ring is drawn twice one pixel apart to make it two pixels thick.
					drawArc(focusActor.posX - 35 - cameraX, focusActor.posY - 30 - spinnerHeight / 2 - cameraY, 70, spinnerHeight, b, 180);
					drawArc(focusActor.posX - 35 - cameraX, focusActor.posY - 30 - spinnerHeight / 2 + 1 - cameraY, 70, spinnerHeight, b, 180);
				}
				spinnerPhaseV = (spinnerPhaseV + 4) % 180;
			}
		} else {
			// n 0 varies the ring width, n 1 its height and n 888 draws a single arc. Any other n
			// only sets the color.
			for (int j = 0; j < 3; j++) {

				int s = (spinnerPhaseH + j * (180 / 12)) % 180;
				if (a)
					if (s < 90) {
						spinnerWidth = s * 70 / 90;
						d = 270;
					} else {
						spinnerWidth = (180 - s) * 70 / 90;
						d = 90;
					}
				else if (s < 90) {
					spinnerWidth = s * 70 / 90;
					d = 90;
				} else {
					spinnerWidth = (180 - s) * 70 / 90;
					d = 270;
				}
				setColor(spinnerColors[j]);
				drawArc(focusActor.posX - spinnerWidth / 2 - cameraX, focusActor.posY - 30 - 35 - cameraY, spinnerWidth, 70, d, 180);

				drawArc(focusActor.posX - spinnerWidth / 2 + 1 - cameraX, focusActor.posY - 30 - 35 - cameraY, spinnerWidth, 70, d, 180);
			}
			// 180 / 50 is integer 3, so horizontal rings advance 3 units per frame against 4 for
			// vertical ones.
			spinnerPhaseH = (spinnerPhaseH + (180 / 50)) % 180;
		}
	}

	public static final boolean isGameMode() {
		if (stage != 6 && stage != 9 && stage != 8 && stage != 7)
			return false;
		return true;
	}

	public static final boolean isMenuMode() {
		if (stage != 0 && stage != 1)
			return false;
		return true;
	}

	public static final boolean isSplashMode() {
		if (stage != 2 && stage != 3)
			return false;
		return true;
	}

	/**
	 * Arguments reach loadResource in reverse order. Failures are ignored so one bad resource does
	 * not stop the loading sequence.
	 */
	private static void callSafely(int a, int b) {
		try {
			loadResource(b, a);
		} catch (Exception e) {
		}
	}

	private static void drawStripes(int lines, int offset, int y) {
		// Capped at 20 because 20 * 16 spans the full 320-pixel width.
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

	private static void drawRibbon(int x, int y, int width, int height,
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
	 * flag true draws the stage-select map; false draws the backdrop behind the scrolling-text
	 * screens.
	 */
	private static void drawMainMenu(boolean flag) {
		if (transitionState != 2) {
			if (selectedStage >= 7 && selectedStage <= 9) {
				if (backLayer != null) {
					scrollView(menuTick, 0, true);
					drawTiles(menuTick, 0, 2);
				}
				drawTiles(menuTick, 0, 1);
			} else if (selectedStage == 10) {
				drawTiles(menuTick, 0, 1);
			} else {
				if (backLayer != null)
					scrollView(menuTick >> 3, 0, true);
				if (backLayer != null)
					drawTiles(menuTick >> 2, 0, 2);
				drawTiles(menuTick, 0, 1);
			}
			// toggles access to every stage
			if (isPressed(2048) && flag && unlockCheatAllowed) {
				unlockAllActive = !unlockAllActive;
				if (unlockAllActive) {
					savedUnlockedStage = unlockedStage;
					unlockedStage = 11;
				} else {

					unlockedStage = savedUnlockedStage;
				}
			}
		}
		if (!flag && transitionState < 2) {
			setColor(1426063360);
			fillRect(0, 0, 320, 213);
		}
		setColor(0);
		fillRect(0, 0, 320, 53);
		if (!flag)
			fillRect(0, 173, 320, 53);
		else
			fillRect(0, 137, 320, 89);

		if (logoImage == null)
			loadImage(0, false);
		drawImage(logoImage, 110, 7, 0);

		sprites[33].drawFrame(graphics, flag ? 39 + (unlockedStage == 0 ? 0 : animTick % 6 >> 1)
				: 42, 160, 106, 0, 0, 0);

		if (flag) {
			font.colorTable = 5;
			font.drawString(graphics, localizeText(0, 43) + " " + (selectedStage + 1), 160, 178, 3);
		}

		font.colorTable = 2;
		font.drawString(graphics, localizeText(0, flag ? 44 + selectedStage : 41), 160, flag ? 190 : 190, 3);

		// In state 1 the stripes widen until loading starts in state 2. State 3 narrows them back
		// to 0 and returns to idle.
		if (transitionState == 1) {
			drawStripes(flag ? 85 : 120, stripeLength, 53);
			stripeLength++;
			if (stripeLength >= 11) {
				stripeLength = 12;
				transitionState = 2;
				transitionStep = 0;
			}
		} else if (transitionState == 3) {
			stripeLength--;
			drawStripes(flag ? 85 : 120, stripeLength, 53);
			if (stripeLength <= 0)
				transitionState = 0;
		} else if (transitionState == 2 || (transitionState == 1 && stripeLength >= 9)) {
			fillRect(0, 53, 320, 85 + (flag ? 0 : 36));
			Actor.drawLoadingWheel(160, flag ? 88 : 99, 160, flag ? 88 : 99, 29, 25, 3 * animTick, true);
			font.colorTable = 5;
			font.drawString(graphics, localizeText(0, 26), 160, 123 + (flag ? 0 : 18), 17);
		}
		if (flag) {
			byte g = -1;
			// currentWorld runs from 11 to 15, so j indexes worlds 0 to 4 and worldFirstStage
			// needs an entry for j + 1.
			int j = currentWorld - 11;
			byte p[] = worldStages[j];
			byte q[] = worldPaths[j];
			int h = 0;
			// When the unlocked stage lies in this world, g limits the dots drawn to the path
			// leading up to it.
			if (worldFirstStage[j + 1] - 1 >= unlockedStage) {
				g = p[unlockedStage - worldFirstStage[j]];
			}
			// The first four dots of world 0 stay hidden until every stage is unlocked.
			if (unlockedStage != 11 && j == 0) {
				h = 4;
			}
			for (; h < q.length >> 1; h++) {
				if (g > 0) {
					if (h >= g) {
						break;
					}
				}
				int d = 4 * 80;
				int e = h << 1;
				int xc = q[e];
				int yc = q[e + 1];
				int xo = 40 * 4;
				// Maps path coordinates from a 240-wide space onto the 320-pixel screen, centred,
				// so xc 30 gives x 200.
				xo += xc * d / 240;
				int yo = 157;
				yo += yc;
				if (pathMoveState != 2 && pathCursor == h) {
					xo -= 2;
					yo -= 2;
					drawRibbon(xo, yo, 4, 4, true,
							15395562, 15480832);
				} else {
					xo -= 1;
					yo -= 1;
					drawRibbon(xo, yo, 2, 2, true,
							13079364, 4196354);
				}
			}
			for (int i = 0; i < p.length - 1; i++) {
				sprites[33].drawFrame(graphics, 44, 160 + q[p[i] << 1] * 320 / 240, 157 + q[(p[i] << 1) + 1], 0, 0, 0);
			}
			if (pathMoveState == 2) {
				sprites[33].drawAnimFrame(
						graphics,
						2,
						menuTick % 8,
						160 + stageMarkers[selectedStage << 1] * 320 / 240,
						160 + stageMarkers[(selectedStage << 1) + 1] - 2, 0, 0, 0);
			}
		}
		// Map animation pauses while a stripe transition runs.
		if (transitionState == 0 || !flag)
			menuTick++;
	}

	private static void computePathTarget() {

		int offset = 0;
		int s = currentWorld - 11;
		for (int u = 0; u < s; u++)
			offset += (((u == 0) || (u == 2))) ? 2 : 3;
		int index = selectedStage - offset;
		pathCursor = worldStages[s][index];
		if (index == 0 && movingBack)
			pathTarget = 0;
		else if (movingBack)
			pathTarget = worldStages[s][index - 1];
		else
			pathTarget = worldStages[s][index + 1];
	}

	/**
	 * flag true steps back. Crossing a world edge starts the stripe transition. Past stage 0 or 10
	 * the cursor wraps only when all stages are unlocked; otherwise it clamps and cancels the
	 * transition.
	 */
	private static void moveCursor(boolean flag) {
		if (flag) {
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

	private static void updateCursor() {
		drawMainMenu(true);
		if (transitionState != 2) {
			drawMessage(localizeText(0, 18), localizeText(0, 17));
		}
		// The marker steps one path dot per frame until it reaches pathTarget, then the stage
		// change is committed.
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
					// On a world change the walk restarts from the matching edge of the new
					// world's path.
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
			// Input is read only while no transition runs.
			if (transitionState == 0) {
				if (isPressed(8256)) {
					// Moving forward is refused while the next stage is locked.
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
					stage = selectedStage;
					setScreen(9);
					Actor.optionFlag = false;
					// Starting a stage clears optionFlag and writes it to the save record at
					// offset 772.
					writeByte(saveRecord, 772, (int) (byte) (Actor.optionFlag ? 1 : 0));
				} else if (isPressed(131072)) {
					setScreen(2);
				}
			}
			updateTransition();
		}
	}

	/**
	 * Loading is spread over frames. Steps 3 to 11 load resources 0 to 8 of the world, step 11
	 * also loads its entry, and step 12 starts the closing stripes.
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

	private static void drawPauseScreen() {
		setClip(0, 0, 320, 213);
		if (screen == 6) {
			drawPanel(0, 0, 320, 213);
		} else {
			drawMainMenu(false);
			updateTransition();
		}
		if (screen == 6) {
			setClip(0, 13, 320, 181);
		} else {
			setClip(0, 55, 320, 102);
		}

		String text;
		if (screen == 20) {
			text = localizeText(0, 42);
		} else {
			text = localizeText(0, 28);
		}
		font.colorTable = (screen != 6 ? 0 : 5);

		if (transitionState == 0) {
			if (font.drawText(graphics, text, 160, scrollTextY, 17,
					screen == 20 ? 132 : 132, 0, -1) < 0) {
				// A negative result means the text has scrolled out, so it restarts below the
				// visible band.
				scrollTextY = (screen == 20 ? 165 : 181);
			} else
				scrollTextY--;
		}
		if (previousScreen == 8) {
			drawMessage(localizeText(0, 20), "");
		} else {
			drawMessage(localizeText(0, 18),
					(screen == 6 ? "" : localizeText(0, 17)));
		}
		if (isPressed(262144) && screen == 20) {
			setScreen(19);
			currentWorld = 11;
		}
		// Held keys add 4 pixels to the normal 1-pixel scroll.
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

	private static void loadMusic() {
		// Tracks below midiTrackCount are MIDI and the rest WAV. Realizing and prefetching up
		// front shortens start delay. An exception ends loading and leaves later entries null.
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

	public static final void playTrack(int i, int loop) {
		int count = loop;
		// A loop count of -1 plays the track once.
		if (count == -1)
			count = 1;
		if (i == -1 || !soundEnabled)
			return;
		// Track 0 on screen 14 stops all sound instead.
		if (screen == 14 && i == 0) {
			stopAllMusic();
			return;
		}
		// Remembers the last music track for restartMusic.
		switch (i) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 7:
			activePlayer = i;
			break;
		}
		if (players == null)
			return;
		// Nothing new starts while this track or the last sound effect is still playing.
		if (players[i].getState() == Player.STARTED || lastSoundId != -1
				&& players[lastSoundId].getState() == Player.STARTED)
			return;
		Player player = players[i];
		if (i >= midiTrackCount)
			lastSoundId = i;
		try {
			player.setLoopCount(count);
			player.start();
			lastMusicId = -1;
		} catch (Exception e) {
			Logger.log(e, "play");
			e.printStackTrace();
		}
	}

	public static final void playTrackOnce(int i) {
		playTrack(i, 1);
	}
	public static final void stopAllMusic() {
		try {
			if (players == null)
				return;
			for (int i = 0; i < 17; i++) {
				if (players[i].getState() == Player.STARTED)
					players[i].stop();
				// stop() leaves a player prefetched, so deallocate only reaches players that are
				// merely realized.
				if (players[i].getState() == Player.REALIZED)
					players[i].deallocate();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Maps a stage to its music track, and any running event forces track 7. -1 maps to 0;
	 * unlisted stages give -1, which playTrack ignores.
	 */
	public static final int getSoundChannel(int soundIndex) {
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

	public static final void restartMusic() {
		stopAllMusic();
		if (activePlayer == 7) {
			playTrack(activePlayer, -1);
		} else {
			playTrack(getSoundChannel(stage), -1);
		}
		return;
	}

	/**
	 * Match positions are taken from the buffer as it shrinks, so each one is where its
	 * replacement goes once the earlier matches are gone. The 15-slot array holds at most 14
	 * matches plus the -1 end marker.
	 */
	public static final String replaceAll(String src, String v2, String v3) {
		StringBuffer strBuff = new StringBuffer(src);
		int len = v2.length();
		int pos[] = new int[15];
		int i = 0;
		while (true) {
			pos[i] = strBuff.toString().indexOf(v2);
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
			strBuff.insert(pos[i++], v3).toString();
			if (pos[i] != -1) {
				// Shift each later position by the text already inserted before it. For "a_b_c"
				// with "_" replaced by "--", positions 1 and 2 in "abc" become 1 and 4, giving
				// "a--b--c".
				pos[i] += v3.length() * i;
			}
		}
		// With no match, the untouched source string is returned.
		if (pos[0] != -1)
			return strBuff.toString();
		else
			return src;
	}

}
