import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas drives its own frame loop through run(). All game, HUD and menu state lives in static
 * fields, so every instance shares it.
 */
final class GameCanvas extends Canvas implements Runnable {
	static Sprite font;
	private static Sprite primarySprite, secondarySprite;
	public static Sprite[] sprites;
	private static Image cachedImage, iconImage;
	public static Graphics graphics;
	public static boolean frameReady;
	static int frameDelta;
	public static final int[] ringColors = { -16711936, -16733696, -16261377, -16759862 };
	public static int[] gradeCurveData = { 126, 90, 160, 56, 194, 90, 160, 124, 126, 90, 127, 90, 160, 57, 193, 90, 160, 123, 127, 90, 128, 90, 160, 58, 192, 90, 160, 122, 128, 90 };
	public static int[] coordinateTable = { 117, 90, 160, 47, 203, 90, 160, 133 };
	public static int hudOffsetY = -45, barSegment = 5, health = 60, maxHealth = 60, healthPieces = 0, stamina = 60, maxStamina = 60, staminaPieces = 0, bonusScore = 0;
	public static long alertTimer = 0L;
	private static int sliderTicks;
	private static boolean upgradeDone;
	private static int curtainSpeed = 0, curtainState = 0, curtainPos2 = 5;
	public static int screenState;
	public static int previousScreen, animTick;
	public static long frameDuration;
	public static long frameStart;
	public static boolean running = true;
	public static boolean paused;
	static int transitionTick = -1, focusX, focusY;
	public static int centerX, centerY, menuCursor;
	static final int[] baseColors;
	static final int[] highlightColors;
	public static int headerTick;
	static final int[] colorTable;
	public static int cameraX, cameraY, comboWidth, coinCount, levelScore, levelTime, bestScore;
	public static Actor player;
	public static int previousItem;
	private static boolean curtainUpgrade;
	public static int currentLevelIndex;
	public static boolean overlayScreen, forceMusicRestart;
	private static int randomVariant;
	public static int curtainTarget, curtainPos;
	public static boolean scriptActive;
	public static String dialogText, dialogTitle;
	public static int footerTextY, headerStartX, headerStartY, footerHeight, portraitIndex, alignMode, textLine, linesLeft, actorCount;
	private static Graphics offscreenGraphics;
	public static Actor focusActor;
	private static String[][] stringTable;
	private static int menuIndex;
	public static int menuSelection;
	public static boolean choiceActive;
	public static int choiceIndex, choiceCount;
	public static boolean upgradeIconShown;
	static byte[] saveBuffer;
	public static int loadStep, loadPhase, loadSub, chapterGroup;
	public static final int[] levelThresholds;
	public static int levelNumber;
	private static int menuPos;
	private static Player[] players;
	private static int activePlayer;
	private static boolean musicWasPlaying;
	private static int lastMusicId, resumeDelay;

	// Draws a bar scaled by 70/60 with vertical separators every barSegment pixels.
	public static final void drawPanel(int color, int innerColor, int x, int y, int height, int width) {
		setColor(color);
		fillRect(x, y, width * 70 / 60, height);
		setColor(innerColor);
		fillRect(x + 1, y + 1, width * 70 / 60 - 2, height - 2);
		setColor(color);
		// Separators are spaced barSegment pixels apart across the scaled width. For example,
		// width 60 scales to 70 px, and with barSegment 5 there are (68/5)+1 = 14 lines, at
		// offsets 0 through 65. A width of zero or less draws no separators.
		if (width > 0) for (int k = 0; k <= (width * 70 / 60 - 2) / barSegment; k++)
			drawLine(x + k * barSegment, y, x + k * barSegment, y + height - 1);
	}

	private static void drawStatsPanel() {
		sprites[33].drawFrame(graphics, 0, 0, hudOffsetY, 0, 0, 0);
		setColor(15773760);
		// Bars are scaled by 70/60, so the cap of 120 draws 140 px wide.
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
		sprites[33].drawFrame(graphics, 22 + Actor.equippedItem, 1, hudOffsetY, 0, 0, 0);
		if (alertTimer > 0L) {
			// The timer counts down by the last frame's delta. When it expires, input is reset.
			// focusActor must be non-null for as long as alertTimer is positive.
			alertTimer -= frameDelta;
			if (alertTimer <= 0L) resetInput();
			sprites[33].drawAnimFrame(graphics, 4, animTick % 4 < 2 ? 0 : 1, focusActor.x - cameraX, focusActor.y - cameraY - 70, 0, 0, 0);
		}
	}

	public static final void drawMenuIcons() {
		if (Actor.tutorialStage == 2) sprites[16].drawAnimFrame(graphics, 13, animTick % 4 >> 1, 227, 167, 1, 0, 0);
		if (Actor.tutorialStage != 2 && upgradeIconShown) sprites[33].drawFrame(graphics, 37, 7, 205, 0, 0, 0);
		sprites[33].drawFrame(graphics, 38, 313, 205, 0, 0, 0);
		if (hasAffordableStat() || Actor.tutorialStage == 2) drawRingFlash(animTick % 8, 303, 195, 20, 20);
	}

	private static void drawSlider(int mode) {
		drawScene();
		setColor(0xDD000000);
		setClip(87, 20, 148, 188);
		fillRect(87, 20, 148, 188);
		sprites[33].drawFrame(graphics, 27, 160, 117, 0, 0, 0);
		setColor(15692292);
		drawLine(88, 33, 88, 195);
		drawLine(233, 21, 233, 195);
		int current = (mode == 0 ? healthPieces : staminaPieces);
		if (upgradeDone) current = 4;
		// sliderTicks counts calls to this method. The upgrade or refill happens only on tick 5,
		// and input is accepted only after tick 10.
		sliderTicks++;
		// On the fifth tick, either raise the maximum (all four pieces) or refill the bar.
		if (!upgradeDone && sliderTicks == 5) if (mode == 0) {
			if (current == 4) {
				healthPieces = 0;
				maxHealth += 10;
				// Maximums never exceed 120.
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
			// The stamina refill only happens when stamina is unlocked, but the clamp still runs.
			if (Actor.staminaUnlocked) stamina += 10;
			if (stamina > maxStamina) stamina = maxStamina;
		}
		for (int idx = -1; idx <= 1; idx++) {
			// Mode 0 uses colors 0 and 1, and mode 1 uses colors 2 and 3. The middle ring (idx 0)
			// gets the first of the pair.
			setColor(ringColors[(idx == 0 ? 0 : 1) + mode * 2]);
			// Shift binds looser than minus, so this is (51 - idx) * 2. For example, idx -1 gives
			// 104.
			drawArc(109 + idx, 39 + idx, 51 - idx << 1, 51 - idx << 1, 0, 360);
			drawRect(127 + idx, 57 + idx, 33 - idx << 1, 33 - idx << 1);
			drawArc(127 + idx, 57 + idx, 33 - idx << 1, 33 - idx << 1, 0, 360);
			for (int slot = 0; slot < 4; slot++) {
				// Each ring offset selects one 10-int block of gradeCurveData: five points, whose
				// first and last are equal, joined by four segments.
				drawLine(gradeCurveData[slot * 2 + (idx + 1) * 10], gradeCurveData[slot * 2 + 1 + (idx + 1) * 10], gradeCurveData[slot * 2 + 2 + (idx + 1) * 10], gradeCurveData[slot * 2 + 3 + (idx + 1) * 10]);
				sprites[33].drawFrame(graphics, 54, coordinateTable[slot * 2], coordinateTable[slot * 2 + 1], 0, 0, 0);
				if (slot < current) {
					sprites[31].drawMode = 0;
					sprites[31].drawAnimFrame(graphics, mode == 0 ? 1 : 3, 0, coordinateTable[slot * 2], coordinateTable[slot * 2 + 1], 0, 0, 0);
				}
			}
		}
		font.drawMode = 5;
		String label;
		if (current < 4) {
			label = localizeText(0, 60 + mode);
			// '4' is char 52, so this writes the digit 4 - current. For example, current 1 gives
			// '3'.
			label = label.replace('#', (char) (52 - current));
		} else label = localizeText(0, 62 + mode);
		font.drawTextBox(graphics, label, 160, 150, 17, 140, 0, -1);
		if (sliderTicks > 10) {
			if (animTick % 11 < 7) font.drawTextBox(graphics, localizeText(0, 10), 160, 90, 17, 132, 0, -1);
			if (anyKeyDown()) {
				screenState = 8;
				upgradeDone = false;
				upgradeIconShown = true;
			}
		}
	}

	protected final void hideNotify() {
		// Records the track that was playing so showNotify can schedule it again.
		if (activePlayer >= 0 && players != null && players[activePlayer].getState() == Player.STARTED) {
			lastMusicId = activePlayer;
			musicWasPlaying = true;
		} else musicWasPlaying = false;
		stopAllMusic();
		paused = true;
	}

	protected final void showNotify() {
		paused = false;
		// Screens 0, 1, 9 and 15 keep their animation tick across a hide and show.
		if (screenState != 0 && screenState != 1 && screenState != 9 && screenState != 15) animTick = 0;
		if (screenState == 8 && !scriptActive) {
			menuSelection = 0;
			setScreen(14);
		}
		// Playback restarts after a delay counted down in run(), not immediately.
		if (lastMusicId >= 0 && screenState != 14) resumeDelay = 3;
		resetInput();
	}

	private void drawCurtain() {
		drawScene();
		fillBackground(0, 0, 320, 213);
		drawMessage("", localizeText(0, 17));
		setClip(0, 5, 320, 285);
		// This is a state machine. State 0 starts, state 1 closes with accelerating speed, state 2
		// settles with a shrinking shake, and state 3 rests at 106.
		if (curtainState == 0) curtainState = 1;
		else if (curtainState == 2) {
			if (curtainSpeed == 0) curtainState = 3;
			// The offset alternates sign and shrinks as the speed counts down from 15. Speed 15
			// gives +7, 14 gives -7, 13 gives +6, and so on down to 0.
			int offset = curtainSpeed / 2;
			if (curtainSpeed % 2 == 0) offset = -offset;
			sprites[37].drawFrame(graphics, 5, 160, 106 + offset, 0, 0, 0);
			sprites[37].drawFrame(graphics, 6, 160, 106 + offset, 0, 0, 0);
			curtainSpeed--;
		} else if (curtainState == 1) {
			sprites[37].drawFrame(graphics, 5, 160, 0 + curtainPos2, 0, 0, 0);
			sprites[37].drawFrame(graphics, 6, 160, 213 - curtainPos2, 0, 0, 0);
			curtainSpeed++;
			// From a start of 5, with the speed rising by 1 each frame, the positions run 10, 20,
			// 35, 55, 80, 110. The seventh frame draws at 110 and switches to state 2.
			if (0 + curtainPos2 >= 106) {
				curtainSpeed = 15;
				curtainState = 2;
			} else curtainPos2 += curtainSpeed * 5;
		} else {
			sprites[37].drawFrame(graphics, 5, 160, 106, 0, 0, 0);
			sprites[37].drawFrame(graphics, 6, 160, 106, 0, 0, 0);
		}
		// Input only counts once the curtain has settled. The reset leaves it ready for its next
		// use.
		if (isPressed(327712) && curtainState == 3) {
			curtainSpeed = 0;
			curtainState = 0;
			curtainPos2 = 5;
			if (selectAffordableStat()) {
				setScreen(31);
				curtainUpgrade = true;
				return;
			}
			startLevel(true);
		}
	}

	public static final void advanceLevel(boolean step) {
		levelNumber = currentLevelIndex + (step ? 1 : 0);
		// Index 11 wraps back to level 0 of group 11 instead of searching the thresholds.
		if (currentLevelIndex + (step ? 1 : 0) == 11) {
			levelNumber = 0;
			chapterGroup = 11;
			return;
		}
		// levelThresholds is indexed with group 11 as base 0. Some later threshold must exceed
		// levelNumber, or the index runs past the array. This method only ever increases
		// chapterGroup.
		while (levelThresholds[chapterGroup - 11 + 1] <= levelNumber)
			chapterGroup++;
	}

	/**
	 * The checks below read screenState as the screen being left. previousScreen and screenState
	 * are only updated at the end, so the assignments must stay last.
	 */
	public static final void setScreen(int screen) {
		if (screen == 9) {
			stopAllMusic();
			randomVariant = (currentLevelIndex == 0 ? 0 : randomRange(0, 7));
		} else if (screen == 12) {
			stopAllMusic();
			playTrackOnce(5);
		} else if (screen == 15) {
			stopAllMusic();
			playTrackOnce(6);
			curtainPos = 1;
			curtainTarget = 106;
		} else if (screen == 8 && screenState == 9) restartMusic();
		if (screen == 20) {
			levelNumber = 0;
			loadStep = 0;
			menuPos = 165;
			chapterGroup = 12;
			menuCursor = 12;
		}
		if (screen == 19 || screen == 20) {
			menuIndex = 0;
			loadPhase = 2;
			loadSub = 0;
			menuCursor = 12;
			createBuffer();
		}
		if (screen == 6) {
			stopAllMusic();
			menuPos = 181;
			String title = localizeText(0, 28);
			playTrackOnce(7);
			String appProperty;
			if ((appProperty = ((MIDlet) AppContext.instance).getAppProperty("MIDlet-Version")) == null) appProperty = "0.0.0";
			int indexOf;
			// The placeholder is replaced in the cached string itself, so this only happens while
			// "X.X.X" is still present. A space is inserted before the version, and "0.0.0" is
			// used when the property is absent.
			if ((indexOf = title.indexOf("X.X.X")) != -1) stringTable[0][28] = title.substring(0, indexOf) + " " + appProperty + title.substring(indexOf + 5);
			loadPhase = 0;
		}
		if (screen == 2) {
			menuSelection = 0;
			// The short at offset 16 of saveBuffer chooses between the two starting menu
			// selections.
			if (readShort(saveBuffer, 16) == 0) menuIndex = 0;
			else {
				menuIndex = 2;
				menuSelection = 1;
			}
			// Arriving from the listed screens keeps the current music. Arriving from any other
			// screen stops it.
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
			if (screenState != 5 && screenState != 6 && screenState != 18 && screenState != 19 || screenState == 19 && previousScreen != 2) {
				playTrack(0, 1);
			} else if (screenState == 6) stopAllMusic();
		}
		// The icon image is held only while screen 2 is shown. If loading fails, it stays null.
		if (screenState == 2 && screen != 2) iconImage = null;
		else if (screen == 2 && screenState != 2) try {
			if (iconImage == null) iconImage = Image.createImage("/new.png");
		} catch (Exception ex) {
			Exception cause = ex;
			ex.printStackTrace();
		}
		if (screen == 14) menuIndex = 1;
		if (screen == 14 || screen == 7) stopAllMusic();
		if (screen == 9) cachedImage = null;
		overlayScreen = false;
		if (screen == 13 || screen == 12 || screen == 14 || screen == 31 || screen == 15 || screen == 32) overlayScreen = true;
		// Music resumes on the return to screen 8 from 12 always, and from 14 only if music was
		// playing at hide time or a restart was forced.
		if (screen == 8 && (screenState == 14 || screenState == 12) && (screenState != 14 || musicWasPlaying || forceMusicRestart)) {
			restartMusic();
			forceMusicRestart = false;
		}
		if (screen == 31) previousItem = Actor.equippedItem;
		animTick = 0;
		previousScreen = screenState;
		screenState = screen;
		resetInput();
	}

	public final void run() {
		while (screenState != 11) {
			frameStart = System.currentTimeMillis();
			if (!paused) {
				if ((screenState != 14 && screenState != 8 || screenState == 8 && scriptActive) && (screenState != 5 || previousScreen != 14) && resumeDelay > 0) {
					// The delay drops by one per frame, and the track plays on the frame it
					// reaches 0. The extra decrement then leaves it at -1, so it plays only once.
					// A delay of 3 starts playback on the third frame.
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
			// Clamping frameStart keeps frameDuration from going negative if the clock steps back.
			frameStart = Math.min(frameStart, System.currentTimeMillis());
			frameDuration = System.currentTimeMillis() - frameStart;
			boolean isFastFrame = isFastMode();
			try {
				// Frames target 44 ms in fast mode and 66 ms otherwise. The loop always sleeps at
				// least 1 ms, even on a slow frame.
				Thread.sleep(Math.max(1L, (isFastFrame ? 44 : 66) - frameDuration));
			} catch (Exception ex) {
				Exception cause = ex;
				ex.printStackTrace();
			}
		}
		AppContext.instance.destroyApp(true);
	}

	public final void resume() {
		if (paused) paused = false;
	}

	public final void pause() {
		paused = true;
	}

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

	static final void updateBanner() {
		if (dialogText != null) {
			drawBanner(0);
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

	static final void drawTransition(int index, boolean advance, int limit) {
		setColor(-2013265920);
		fillRect(0, 0, 320, 213);
		int baseX = focusX - cameraX + 0;
		int baseY = focusY - cameraY + 0;
		// While a script is active, the tick only moves when advance is set.
		if (advance || !scriptActive) transitionTick++;
		if (transitionTick <= 5) {
			int step;
			// This uses 8.8 fixed point. For example, baseY 100 gives a step of 5120, and tick 3
			// gives 15360 >> 8 = 60 px.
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
			// This folds the counter into a triangle wave: 0, 1, 2, 3, 3, 2, 1, 0.
			if ((rowB = (rowA = transitionTick - 5 + limit - 1) % 8) > 3) rowB = 7 - rowB;
			// For example, rowB 3 gives shiftA 3 and shiftB 1.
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
			int rowE = (transitionTick - 33 + limit * 2) * ((baseY << 8) / 5) >> 8;
			setColor(baseColors[index]);
			fillRect(baseX - 1, 0, 2, baseY - rowE);
			return;
		}
		// Once all phases are done, advance decides between continuing the script and clearing the
		// pending choice.
		if (advance) {
			if (dialogText != null) {
				scriptActive = false;
				focusActor.flags &= ~0x1000;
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

	public static final void drawBanner(int step) {
		int elapsed;
		if ((elapsed = transitionTick - step) <= 8) {
			int pad1 = 0;
			int pad2 = 0;
			int pad3 = 0;
			// The frame grows from the center. At elapsed 8 it spans x 0 to 320, starting at y 2
			// with a height of 24.
			drawButtonFrame(160 - 20 * elapsed, 106 - 13 * elapsed, 20 * elapsed * 2, 3 * elapsed);
		} else {
			drawButtonFrame(0, 0, 320, 50);
			sprites[33].drawFrame(graphics, 25, 0, 0, 0, 0, 0);
			sprites[33].drawFrame(graphics, 25, 320, 0, 1, 0, 0);
			sprites[33].drawFrame(graphics, 26, 52, 0, 0, 0, 0);
			sprites[33].drawFrame(graphics, 26, 268, 0, 1, 0, 0);
			font.drawMode = 5;
			font.drawTextBox(graphics, dialogText, 45, 6, 20, 240, textLine, 3);
			sprites[33].drawAnimFrame(graphics, 6, animTick % 6 >> 1, 310, 37, 0, 0, 0);
			// Each press pages 3 lines. While tutorial stage 2 is active, the last page stays up
			// until updateBanner handles it.
			if (isPressed(327712)) if (linesLeft > 3) {
				linesLeft -= 3;
				textLine += 3;
			} else if (Actor.tutorialStage != 2) {
				dialogText = null;
				resetInput();
			}
		}
		if (Actor.tutorialStage != 2) drawMessage("", localizeText(0, 17));
	}

	public static final void drawHeader() {
		int wipe = headerTick;
		applyClip(0, 0, 320, 213);
		int originX = 0;
		int originY = 0;
		if (wipe <= 4) {
			// The frame moves from headerStart toward (160, 25) over 5 ticks. At tick 4 it is 256
			// by 40.
			int startX = headerStartX + (160 - headerStartX) * wipe / 5;
			int startY = headerStartY + (25 - headerStartY) * wipe / 5;
			int growX = 32 * wipe;
			int growY = 5 * wipe;
			drawButtonFrame(startX - growX, startY - growY, growX * 2, growY * 2);
		} else {
			// Only portrait indexes up to 2 are drawn. A portrait narrows the text box from 240 to
			// 213.
			int hasPortrait = portraitIndex != -1 && portraitIndex <= 2 ? 1 : 0;
			drawButtonFrame(0, 0, 320, 50);
			sprites[33].drawFrame(graphics, 26, 0, 0, 0, 0, 0);
			sprites[33].drawFrame(graphics, 25, 320, 6, 1, 0, 0);
			sprites[33].drawFrame(graphics, 26, 320, 0, 1, 0, 0);
			if (alignMode == 0) {
				if (hasPortrait != 0) sprites[42].drawFrame(graphics, portraitIndex, 6, 6, 0, 0, 0);
				font.drawText(graphics, dialogTitle, hasPortrait != 0 ? 53 : 10, 6, 20);
				font.drawMode = 5;
				font.drawTextBox(graphics, dialogText, hasPortrait != 0 ? 53 : 10, 23, 20, hasPortrait != 0 ? 213 : 240, textLine, 2);
			} else {
				if (hasPortrait != 0) sprites[42].drawFrame(graphics, portraitIndex, 310, 6, 1, 0, 0);
				font.drawText(graphics, dialogTitle, 13, 6, 20);
				font.drawMode = 5;
				font.drawTextBox(graphics, dialogText, 13, 23, 20, hasPortrait != 0 ? 213 : 240, textLine, 2);
			}
			sprites[33].drawAnimFrame(graphics, 6, animTick % 6 >> 1, alignMode == 0 ? 310 : 270, 37, 0, 0, 0);
		}
		headerTick++;
		// Each press pages 2 lines. Screen 14 ignores the key.
		if ((screenState != 14 && isPressed(327712))) if (linesLeft > 2) {
			linesLeft -= 2;
			textLine += 2;
		} else {
			dialogText = null;
			endStage();
			resetInput();
		}
	}

	public static final void drawFooter() {
		// The frame ends 2 px above the bottom of the 213 px play area. For example, footerHeight
		// 40 puts its top at 171.
		int top = 213 - footerHeight - 2;
		drawButtonFrame(0, top, 320, footerHeight);
		sprites[33].drawFrame(graphics, 25, 0, top, 0, 0, 0);
		sprites[33].drawFrame(graphics, 25, 320, top, 1, 0, 0);
		sprites[33].drawFrame(graphics, 26, 52, top, 0, 0, 0);
		sprites[33].drawFrame(graphics, 26, 268, top, 1, 0, 0);
		font.drawMode = 5;
		font.drawTextBox(graphics, dialogText, 160, footerTextY, 3, 152, 0, -1);
	}

}
