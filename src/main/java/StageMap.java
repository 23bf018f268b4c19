/*
 * Drives a static world-map screen: a horizontally wrapping row of stage tiles with level markers,
 * and a per-level view where individual holes are picked. initStage must run phases 0 through 14
 * in order to load sprites, texts and layout, and to derive per-level point lists from sprite
 * data. After that, enter, update, paint and onKey share one mode state machine and a common
 * scroll offset. Progress lives in 100-slot arrays indexed by a global hole number. setScore turns
 * scores into grades and unlocks holes, levels and stages, and save and load stream these arrays
 * in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StageMap {

	/**
	 * One row per stage; element 0 is the stage tile drawn in the row, and the rest are one sprite
	 * per level, so getLevelCount gives 1 for stage 0 and 3 for the others.
	 */
	private static final int[][] levelSpriteIds = {{
		327831, 327832
	}, {
		327833, 327834, 327835, 327836
	}, {
		327837, 327838, 327839, 327840
	}, {
		327841, 327842, 327843, 327844
	}, {
		327845, 327846, 327847, 327848
	}};

	/**
	 * Loaded animations in the same shape as levelSpriteIds, filled per stage by initStage phases
	 * 2 to 6.
	 */
	private static FrameAnimation[][] sprites;

	/**
	 * Decorations drawn over each stage tile; an overlay animates only while its stage and column
	 * index equal the current stage and level.
	 */
	private static final int[][] overlaySpriteIds = {{
		-0x01
	}, {
		393460, 393458, 393452
	}, {
		-0x01, -0x01, 393450
	}, {
		393455, 393456, 393454
	}, {
		393457, 393459, 393453
	}};

	/**
	 * Entries may be null; paintOverlays and update skip null entries.
	 */
	private static FrameAnimation[][] overlaySprites;

	/**
	 * Indexed by stage; setScore reads it when every hole in the last level of a stage has a grade
	 * of 1 or 2.
	 */
	private static final int[] messageIds = {
		-0x01, 0x9D, 0xA9, 0xB5, 0xC1
	};

	/**
	 * Set by setScore and left for callers to read with getMessage and drop with clearMessage.
	 */
	private static String message;

	/**
	 * Per stage and level; true once markVisited unlocked that level. paintLabel draws a marker on
	 * levels not yet visited.
	 */
	private static boolean[][] visited;

	/**
	 * Per global hole index; index 99 lies outside every hole range and records that the final
	 * level was completed.
	 */
	private static boolean[] cleared;

	private static int[] scores;

	private static boolean[] holeInOne;

	private static boolean[] rewardFound;

	/**
	 * 0 means no grade, 1 the best, 2 middle, 3 lowest passing, as assigned by setScore.
	 */
	private static short[] grades;

	/**
	 * routes[stage][level] holds the hole positions of a level, read from frame 0 of that level's
	 * sprite in phase 8.
	 */
	private static int[][][][] routes;

	/**
	 * offsets[stage][level] holds the position of each level marker relative to the stage tile
	 * origin.
	 */
	private static int[][][] offsets;

	private static final int[][] labelIds = {{
		0x94
	}, {
		0x9E, 0x9F, 0xA0
	}, {
		0xAA, 0xAB, 0xAC
	}, {
		0xB6, 0xB7, 0xB8
	}, {
		0xC2, 0xC3, 0xC4
	}};

	private static String[][] labels;

	/**
	 * Appended to a level label in buildLines while that level is not yet visited.
	 */
	private static String suffix;

	private static final int[][] hintIds = {{
		-0x01
	}, {
		0x95, 0x99, 0x9B
	}, {
		0xA1, 0xA5, 0xA7
	}, {
		0xAD, 0xB1, 0xB3
	}, {
		0xB9, 0xBD, 0xBF
	}};

	/**
	 * Indexed like labels; the dialog text shown in mode 3 for the current stage and level.
	 */
	private static String[][] hints;

	private static FrameAnimation cursorSprite;

	private static FrameAnimation markerSprite;

	private static FrameAnimation pointerSprite;

	private static FrameAnimation iconSprite;

	private static FrameAnimation altIconSprite;

	private static int tileWidth;

	private static int leftLimit;

	private static int titleY;

	private static int titleHeight;

	private static int footerY;

	private static int bandHeight;

	private static int labelOffsetX;

	private static int labelY;

	private static int currentStage;

	private static int currentLevel;

	private static int lastStage;

	/**
	 * Set by the exit soft key in mode 4 and turned into return value 9 on the next update.
	 */
	private static boolean exitRequested;

	/**
	 * Cleared by setPosition so that the next update restarts the waypoint animation for the new
	 * position.
	 */
	private static boolean hintShown;

	/**
	 * Screen state: 0 and 1 are entry menus, 2 and 3 the unlock intro, 4 level browsing, 5 and 6
	 * slides to the next or previous stage, 7 to 9 hole selection, 10 and 11 the final screen.
	 */
	private static int mode;

	/**
	 * Milliseconds since the last setMode; timed modes 2, 5 and 6 compare against it.
	 */
	private static int modeTicks;

	private static TextStyle font;

	/**
	 * Set to a global hole index when a hole is chosen, or to 99 when the final screen is
	 * confirmed.
	 */
	private static int resultCode;

	/**
	 * When true, enter starts at pendingStage and pendingLevel with the unlock intro (mode 1)
	 * rather than a normal entry.
	 */
	private static boolean pendingAdvance;

	private static int pendingStage;

	private static int pendingLevel;

	private static String[] lines;

	private static boolean prevStageRequest;

	private static boolean nextStageRequest;

	private static String textCache1;

	private static String textCache2;

	private static String textCache3;

	/**
	 * Enables keyTypes 49 and 50 in mode 8 to mark holes cleared with a score of 1000.
	 */
	private static boolean cheatKeys;

	/**
	 * Set by setScore when the last level of a stage is completed; this class never resets it.
	 */
	public static boolean lastLevelInStage;

	private static FrameAnimation flagIcon;

	private static FrameAnimation lowGradeIcon;

	private static FrameAnimation midGradeIcon;

	private static FrameAnimation topGradeIcon;

	private static FrameAnimation selectionIcon;

	private static FrameAnimation noGradeIcon;

	private static FrameAnimation lockedIcon;

	private static FrameAnimation currentTile;

	/**
	 * Hole positions of the current level, copied from routes by loadStage; its length bounds
	 * cursorIndex.
	 */
	private static int[][] currentRoute;

	/**
	 * Global index of the first hole of the current level; levelBase plus cursorIndex gives the
	 * selected hole.
	 */
	private static int levelBase;

	private static String stageTitleFormat;

	private static String levelFormat;

	private static String clearedText;

	private static String unlockedText;

	private static String lockedText;

	private static String gradeText;

	private static String gradeTextAlt;

	/**
	 * Position within currentRoute of the selected hole.
	 */
	private static int cursorIndex;

	/**
	 * Set by a select key on a cleared hole in mode 8, and consumed in update, which records
	 * resultCode and moves to mode 9.
	 */
	private static boolean unlockPending;

	/**
	 * scrollOffset eases toward scrollTarget in update. Painting sets the target: paintLabel in
	 * modes 1 to 4 and paintCursor in modes 7 to 9.
	 */
	private static int scrollOffset;

	private static int scrollTarget;

	private static int scrollAccum;

	/**
	 * Runs one loading phase per call, so loading can be spread over frames. Phase 8 reads sprites
	 * loaded in phases 2 to 6, and phase 14 needs the stage tables, so the phases have to run in
	 * ascending order.
	 */
	public static final void initStage(int phase, TextStyle style) {
		Resources resources = Resources.getInstance();
		switch (phase) {
			case 0:
				font = style;
				return;
			case 1:
				sprites = new FrameAnimation[levelSpriteIds.length][];
				return;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				// Phases 2 to 6 map to stages 0 to 4.
				int i = phase - 2, len = levelSpriteIds[i].length;
				sprites[i] = new FrameAnimation[len];
				for (int j = 0; j < len; j++) {
					sprites[i][j] = resources.loadAnimation(levelSpriteIds[i][j]);
				}
				return;
			}
			case 7:
				overlaySprites = new FrameAnimation[overlaySpriteIds.length][];
				for (int i = 0, nList = overlaySpriteIds.length; i < nList; i++) {
					int len = overlaySpriteIds[i].length;
					overlaySprites[i] = new FrameAnimation[len];
					for (int j = 0; j < len; j++) {
						overlaySprites[i][j] = resources.loadAnimation(overlaySpriteIds[i][j]);
					}
				}
				return;
			case 8:
				routes = new int[sprites.length][][][];
				for (int i = 0, len = sprites.length; i < len; i++) {
					// A stage has one route per level, because sprite 0 of each row is the stage
					// tile and not a level.
					routes[i] = new int[sprites[i].length - 1][][];
					for (int j = 0; j < sprites[i].length - 1; j++) {
						FrameAnimation anim = sprites[i][j + 1];
						anim.setFrameIndex(0);
						routes[i][j] = readHitBoxes(anim);
					}
				}
				offsets = new int[sprites.length][][];
				for (int i = 0, len = sprites.length; i < len; i++) {
					offsets[i] = readHitBoxes(sprites[i][0]);
				}
				return;
			case 9:
				cursorSprite = resources.loadAnimation(327849);
				markerSprite = resources.loadAnimation(327851);
				pointerSprite = resources.loadAnimation(393253);
				iconSprite = resources.loadAnimation(393411);
				altIconSprite = resources.loadAnimation(393412);
				return;
			case 10: {
				// Six layout values are read from this sprite's sequence at fixed strides after
				// its element offset.
				FrameAnimation anim = new FrameAnimation(Assets.load(393451, false), false);
				tileWidth = anim.getWidth();
				leftLimit = anim.getOriginX();
				short[] frames = anim.getSequence();
				int index = anim.getElementOffset();
				titleY = frames[index += 3];
				titleHeight = frames[index += 2];
				footerY = frames[index += 3];
				bandHeight = frames[index += 2];
				labelOffsetX = frames[index += 2];
				labelY = frames[index += 2];
				return;
			}
			case 11: {
				Resources ld = Resources.getInstance();
				flagIcon = ld.loadAnimation(393403);
				lowGradeIcon = ld.loadAnimation(393295);
				midGradeIcon = ld.loadAnimation(393296);
				topGradeIcon = ld.loadAnimation(393297);
				noGradeIcon = ld.loadAnimation(393254);
				selectionIcon = ld.loadAnimation(327850);
				selectionIcon.setFrameIndex(0);
				lockedIcon = ld.loadAnimation(327852);
				stageTitleFormat = Platform.getText(0x5C);
				levelFormat = Platform.getText(0x5F);
				clearedText = Platform.getText(0x60);
				unlockedText = Platform.getText(0x61);
				lockedText = Platform.getText(0x62);
				gradeText = Platform.getText(0x5D);
				gradeTextAlt = Platform.getText(0x5E);
				return;
			}
			case 12:
				DialogTransition.init(font);
				return;
			case 13:
				labels = new String[labelIds.length][];
				for (int i = 0; i < labelIds.length; i++) {
					labels[i] = new String[labelIds[i].length];
					for (int j = 0; j < labelIds[i].length; j++) {
						labels[i][j] = Platform.getText(labelIds[i][j]);
					}
				}
				suffix = Platform.getText(0x5B);
				hints = new String[hintIds.length][];
				for (int i = 0; i < hintIds.length; i++) {
					hints[i] = new String[hintIds[i].length];
					for (int j = 0; j < hintIds[i].length; j++) {
						hints[i][j] = Platform.getText(hintIds[i][j]);
					}
				}
				return;
			case 14:
				ensureArrays();
				// On a fresh game this unlocks level (0,0) and clears its first hole. It also
				// drops the pending advance that markVisited sets, so the first entry plays no
				// unlock intro.
				if (!visited[0][0]) {
					markVisited(0, 0);
					pendingAdvance = false;
				}
		}
	}

	/**
	 * Creates only the progress arrays that are still null, so values restored by load are kept.
	 * cleared[0] starts true so that the first hole is always selectable.
	 */
	private static final void ensureArrays() {
		try {
			if (cleared == null) {
				cleared = new boolean[100];
				cleared[0] = true;
			}
			if (visited == null) {
				visited = new boolean[levelSpriteIds.length][];
				for (int i = 0; i < levelSpriteIds.length; i++) {
					visited[i] = new boolean[getLevelCount(i)];
					for (int j = 0; j < getLevelCount(i); j++) {
						visited[i][j] = false;
					}
				}
			}
			if (scores == null) {
				scores = new int[100];
			}
			if (grades == null) {
				grades = new short[100];
			}
			if (holeInOne == null) {
				holeInOne = new boolean[100];
			}
			if (rewardFound == null) {
				rewardFound = new boolean[100];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops loaded graphics and cached texts but keeps the progress arrays, layout values and
	 * routes. Calling initStage again reloads the graphics.
	 */
	public static final void release() {
		sprites = null;
		overlaySprites = null;
		cursorSprite = markerSprite = pointerSprite = iconSprite = altIconSprite = null;
		textCache1 = textCache2 = textCache3 = null;
		flagIcon = lowGradeIcon = midGradeIcon = topGradeIcon = noGradeIcon = selectionIcon = lockedIcon = currentTile = null;
		currentRoute = null;
		WaypointAnimator.reset();
	}

	/**
	 * Every change of level goes through here so that hintShown is reset along with the position.
	 */
	private static void setPosition(int i, int j) {
		currentStage = i;
		currentLevel = j;
		hintShown = false;
	}

	/**
	 * Chooses the entry path. A pending unlock plays the intro at the unlocked level, restore
	 * returns to level browsing, and otherwise the screen opens straight on hole selection for the
	 * current level.
	 */
	public static final void enter(boolean restore) {
		scrollOffset = scrollTarget = 0;
		if (pendingAdvance) {
			pendingAdvance = false;
			setPosition(pendingStage, pendingLevel);
			setMode(1);
		} else if (restore) {
			setPosition(currentStage, currentLevel);
			setMode(0);
		} else {
			setMode(7);
		}
		lastStage = currentStage;
		DialogTransition.reset();
		exitRequested = hintShown = false;
	}

	/**
	 * Resetting modeTicks and the sprite overlay on every switch is what restarts the timed modes.
	 * updateHud runs last, so soft keys always match the new mode.
	 */
	private static final void setMode(int newMode) {
		mode = newMode;
		modeTicks = 0;
		SpriteOverlay.clear();
		switch (mode) {
			case 0:
				Menu.start(0, 1100, null);
				break;
			case 1:
				Menu.start(0, 1100, null);
				break;
			case 2:
				pointerSprite.setFrameIndex(0);
				Platform.playSound(262146, 1);
				break;
			case 3:
				DialogTransition.selectSprite(currentStage);
				DialogTransition.setTitle(hints[currentStage][currentLevel]);
				break;
			case 4:
				scrollTarget = 0;
				DialogTransition.reset();
				// Text for mode 4 is wrapped once here, with labelY as the wrap width, rather than
				// on every paint.
				buildLines(currentStage, currentLevel);
				break;
			case 5:
			case 6:
				scrollTarget = 0;
				DialogTransition.finish();
				break;
			case 7:
				Menu.start(0, 1100, null);
				// Modes 7 and 8 reload the current level's route, base index and tile before hole
				// selection is painted.
				loadStage();
				break;
			case 8:
				loadStage();
				break;
			case 9:
			case 11:
				Menu.start(1, 1100, null);
				DialogTransition.finish();
				break;
			case 10: {
				String text = Platform.getText(0x93);
				if (!cleared[99]) {
					text += unlockedText;
				}
				// Lifts the row by half of the title and band heights; paint draws the final icon
				// at that same offset.
				scrollTarget = -(titleHeight + bandHeight >> 1);
				DialogTransition.finish();
				DialogTransition.selectSprite(0);
				DialogTransition.setTitle(text);
				break;
			}
		}
		updateHud();
	}

	private static final void buildLines(int i, int j) {
		String text = labels[i][j];
		if (!visited[i][j]) {
			text += suffix;
		}
		lines = Form.wrapText(text, font, labelY);
	}

	/**
	 * Soft keys are rebuilt from scratch for each mode. In mode 8 key 0 is offered only when the
	 * selected hole is cleared, which matches the check in onKey.
	 */
	private static final void updateHud() {
		Platform.clearCommands();
		switch (mode) {
			case 3:
				Platform.setSoftKey(15, 0);
				SpriteOverlay.show(35, Resources.getInstance().loadAnimation(393293));
				break;
			case 4:
				Platform.setSoftKey(0, 0);
				Platform.setSoftKey(13, 0);
				break;
			case 8:
				Platform.setSoftKey(5, 0);
				if (cleared[cursorIndex + levelBase]) {
					Platform.setSoftKey(0, 0);
				}
				break;
			case 10:
				Platform.setSoftKey(5, 0);
				if (cleared[99]) {
					Platform.setSoftKey(0, 0);
				}
				break;
		}
	}

	/**
	 * Advances animations and the scroll, then runs the current mode's timer or menu. It returns 9
	 * to leave from level browsing, 8 once the menu in mode 9 or 11 finishes, and -1 otherwise.
	 */
	public static final int update(int elapsed) {
		cursorSprite.advance(elapsed);
		if (!hintShown) {
			hintShown = true;
			FrameAnimation sprite = getSprite(currentStage, currentLevel);
			sprite.setFrameIndex(1);
			// Frame 1 of the level sprite holds the points the waypoint animation follows.
			WaypointAnimator.start(readHitBoxes(sprite), 4);
		}
		WaypointAnimator.tick(elapsed);
		scrollAccum += elapsed;
		if (scrollAccum >= 33) {
			// ease the vertical scroll toward its target, at least one pixel per step
			final int dt = scrollAccum;
			scrollAccum = 0;
			final int delta = scrollTarget - scrollOffset;
			// With dt 33, a distance of 100 moves 3300>>8 = 12 pixels. A distance of 5 gives 0, so
			// the single-pixel branch still closes the gap.
			int step = delta * dt >> 8;
			if (step <= 1 && step >= -1) {
				if (delta > 0) {
					scrollOffset++;
				} else if (delta < 0) {
					scrollOffset--;
				}
			} else {
				scrollOffset += step;
			}
		}
		modeTicks += elapsed;
		DialogTransition.update(elapsed);
		int across = elapsed;
		sprites[currentStage][0].advance(across);
		for (int i = 0; i < overlaySprites.length; i++) {
			for (int j = 0; j < overlaySprites[i].length; j++) {
				if (overlaySprites[i][j] != null) {
					// Only the overlay whose column equals the current level animates; the others
					// stay on frame 0.
					if (i == currentStage && j == currentLevel) {
						overlaySprites[i][j].advance(across);
					} else {
						overlaySprites[i][j].setFrameIndex(0);
					}
				}
			}
		}
		switch (mode) {
			case 0:
				if (Menu.update(elapsed) == 2) {
					setMode(4);
				}
				break;
			case 1:
				if (Menu.update(elapsed) == 2) {
					setMode(2);
				}
				break;
			case 2:
				pointerSprite.advance(across);
				if (modeTicks >= 1400) {
					setMode(3);
				}
				break;
			case 4:
				if (exitRequested) {
					return 9;
				}
				break;
			case 5:
				if (modeTicks >= 1200) {
					int next = currentStage + 1;
					// Stages wrap around, so moving right from stage 4 lands on stage 0.
					if (next >= levelSpriteIds.length) {
						next = 0;
					}
					setPosition(next, 0);
					lastStage = currentStage;
					// A right move past the last hole of a stage requests this, and it opens hole
					// selection at the first hole of the next stage. Without it the slide ends in
					// level browsing.
					if (nextStageRequest) {
						nextStageRequest = false;
						DialogTransition.skip();
						setMode(8);
						cursorIndex = 0;
						refreshMessage();
						updateHud();
					} else {
						setMode(4);
					}
				}
				break;
			case 6:
				if (modeTicks >= 1200) {
					int next = currentStage - 1;
					if (next < 0) {
						next = levelSpriteIds.length - 1;
					}
					setPosition(next, getLevelCount(next) - 1);
					lastStage = currentStage;
					if (prevStageRequest) {
						prevStageRequest = false;
						DialogTransition.skip();
						setMode(8);
						// A left move past hole 0 of a stage opens the previous stage's last level
						// with the cursor on its last hole.
						cursorIndex = currentRoute.length - 1;
						refreshMessage();
						updateHud();
					} else {
						setMode(4);
					}
				}
				break;
			case 7:
				if (Menu.update(elapsed) == 2) {
					setMode(8);
				}
				break;
			case 8:
				int v = elapsed;
				lowGradeIcon.advance(v);
				midGradeIcon.advance(v);
				topGradeIcon.advance(v);
				noGradeIcon.advance(v);
				selectionIcon.advance(v);
				currentTile.advance(v);
				DialogTransition.update(elapsed);
				if (unlockPending) {
					// The chosen hole is stored before the menu runs; callers read it through
					// getResult.
					resultCode = levelBase + cursorIndex;
					setMode(9);
				}
				break;
			case 9:
				if (Menu.update(elapsed) == 2) {
					return 8;
				}
				break;
			case 10:
				iconSprite.advance(elapsed);
				altIconSprite.advance(elapsed);
				break;
			case 11:
				iconSprite.advance(elapsed);
				if (Menu.update(elapsed) == 2) {
					return 8;
				}
				break;
		}
		return -1;
	}

	public static final void paint(Graphics g) {
		// cx and cy are the screen centre, and y is the row baseline shifted by the current
		// scroll.
		int hcx = Platform.getWidth(), cy = Platform.getHeight(), cx = hcx >> 1;
		cy >>= 1;
		int y = cy - scrollOffset;
		int translate;
		// sky band above and ground band below the map row
		int screenWidth = Platform.getWidth();
		int screenHeight = Platform.getHeight();
		int barHeight = y + titleHeight + titleY;
		// Gradient only above 5 pixels; 1 to 5 pixels get a flat fill, and 0 or less draws
		// nothing.
		if (barHeight > 5) {
			Form.drawGradient(g, 0, 0, screenWidth, barHeight, 0x44E3FF, 0xFFFFFF, 5);
		} else if (barHeight > 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, barHeight);
		}
		if ((barHeight = screenHeight - (footerY + y)) > 5) {
			Form.drawGradient(g, 0, footerY + y, screenWidth, barHeight, 0x87ED73, 0x52993E, 5);
		} else if (barHeight > 0) {
			g.setColor(0x87ED73);
			g.fillRect(0, footerY + y, screenWidth, barHeight);
		}
		switch (mode) {
			case 0:
				paintRow(g, cx, y, false);
				DialogTransition.paint(g);
				Menu.paint(g);
				break;
			case 1:
				paintRow(g, cx, y, false);
				int i = currentStage, j = currentLevel;
				int[] off = offsets[i][j];
				markerSprite.paintAt(g, cx + off[0], y + off[1]);
				Menu.paint(g);
				break;
			case 2:
				paintRow(g, cx, y, false);
				i = currentStage;
				j = currentLevel;
				off = offsets[i][j];
				pointerSprite.paintAt(g, cx + off[0], y + off[1]);
				break;
			case 3:
				paintRow(g, cx, y, true);
				DialogTransition.paint(g);
				break;
			case 4:
				paintRow(g, cx, y, true);
				cursorSprite.paintAt(g, cx, cy);
				translate = font.lineHeight();
				int height = lines.length * translate;
				// Centres the wrapped label block vertically on the screen centre, behind a
				// nine-slice frame.
				int textTop = cy - (height >> 1);
				NineSliceRenderer.drawNineSlice(g, 393298, cx + labelOffsetX, textTop, labelY, height);
				for (int i2 = 0; i2 < lines.length; i2++) {
					font.drawText(g, lines[i2], cx, textTop, 17);
					textTop += translate;
				}
				break;
			case 5:
				// Fixed-point fraction of the 1200 ms slide times the tile width. At 600 ms with a
				// 240-pixel tile, 614400/1200 = 512, and 512*240>>10 = 120, half a tile.
				translate = (modeTicks << 10) / 1200 * tileWidth >> 10;
				paintRow(g, cx - translate, y, false);
				cursorSprite.paintAt(g, cx, cy);
				DialogTransition.paint(g);
				break;
			case 6:
				translate = (modeTicks << 10) / 1200 * tileWidth >> 10;
				paintRow(g, cx + translate, y, false);
				cursorSprite.paintAt(g, cx, cy);
				DialogTransition.paint(g);
				break;
			case 7:
				paintCursor(g, cx, y);
				Menu.paint(g);
				break;
			case 8:
				paintCursor(g, cx, y);
				break;
			case 9:
				paintCursor(g, cx, y);
				Menu.paint(g);
				break;
			case 10:
				paintRow(g, cx, y, false);
				if (cleared[99]) {
					iconSprite.paintAt(g, cx, y - (titleHeight + bandHeight >> 1));
				} else {
					altIconSprite.paintAt(g, cx, y - (titleHeight + bandHeight >> 1));
				}
				DialogTransition.paint(g);
				break;
			case 11:
				paintRow(g, cx, y, false);
				iconSprite.paintAt(g, cx, y - (titleHeight + bandHeight >> 1));
				Menu.paint(g);
				break;
		}
	}

	/**
	 * Draws the current stage at cx, then repeats neighbouring stage tiles in both directions with
	 * wrapped indices until the screen is filled. applyEffect also renders the effect pool
	 * relative to the current tile.
	 */
	private static final void paintRow(Graphics g, int cx, int y, boolean applyEffect) {
		int ci = currentStage;
		FrameAnimation tile = sprites[ci][0];
		tile.paintAt(g, cx, y);
		paintOverlays(g, currentStage, cx, y);
		if (applyEffect) {
			EffectPool.render(g, -cx, -y);
		}
		paintLabel(g, currentStage, cx, y);
		int n = currentStage, x = cx;
		// repeat the stage tiles to the right until the screen is covered
		while (x - tile.getOriginX() + tileWidth < Platform.getWidth()) {
			x += tileWidth;
			n++;
			if (n >= levelSpriteIds.length) {
				n = 0;
			}
			tile = sprites[n][0];
			tile.paintAt(g, x, y);
			paintOverlays(g, n, x, y);
			paintLabel(g, n, x, y);
		}
		int ne = currentStage;
		x = cx;
		while (true) {
			// Tiles are added to the left until the leftmost tile's position minus leftLimit drops
			// below 0.
			if (x - leftLimit < 0) {
				break;
			}
			x -= tileWidth;
			if (--ne < 0) {
				ne = levelSpriteIds.length - 1;
			}
			tile = sprites[ne][0];
			tile.paintAt(g, x, y);
			paintOverlays(g, ne, x, y);
			paintLabel(g, ne, x, y);
		}
	}

	private static final void paintOverlays(Graphics g, int ci, int x, int y) {
		FrameAnimation[] overlays = overlaySprites[ci];
		for (int i = 0; i < overlays.length; i++) {
			if (overlays[i] != null) {
				overlays[i].paintAt(g, x, y);
			}
		}
	}

	/**
	 * Draws a marker on each unvisited level of stage i. As a side effect it sets the scroll
	 * target to the current level's marker in modes 1 to 4, so painting drives the vertical
	 * scroll.
	 */
	private static final void paintLabel(Graphics g, int i, int x, int y) {
		for (int j = 0; j < getLevelCount(i); j++) {
			int[] off = offsets[i][j];
			if (i == currentStage && j == currentLevel && (mode == 4 || mode == 2 || mode == 3 || mode == 1)) {
				scrollTarget = off[1];
			}
			if (!visited[i][j]) {
				markerSprite.paintAt(g, x + off[0], y + off[1]);
			}
		}
	}

	/**
	 * Input depends on the mode. keyCode 0 carries the digit keys 4, 5 and 6 (MIDP codes 52 to 54)
	 * as left, select and right. keyCode 3 carries a keyType equal to a soft key id given to
	 * Platform.setSoftKey.
	 */
	public static final void onKey(int keyType, int keyCode, int key) {
		if (mode == 3) {
			if (keyCode == 0 && key == 53 || keyCode == 3 && keyType == 15) {
				setMode(4);
			}
			return;
		}
		if (mode == 8) {
			if (keyCode == 0 && key == 53 || keyCode == 3 && keyType == 0) {
				// Only cleared holes can be chosen; update consumes the flag.
				int index = levelBase + cursorIndex;
				if (cleared[index]) {
					unlockPending = true;
				}
			}
			if (keyCode == 0) {
				int index = levelBase + cursorIndex;
				if (key == 52) {
					cursorIndex--;
					if (cursorIndex < 0) {
						if (currentLevel == 0) {
							prevStageRequest = true;
							setMode(6);
						} else {
							setPosition(currentStage, currentLevel - 1);
							DialogTransition.skip();
							setMode(8);
							cursorIndex = currentRoute.length - 1;
							refreshMessage();
						}
					} else {
						refreshMessage();
					}
					updateHud();
				} else if (key == 54) {
					// Hole 98 is the last hole of the last level, so moving right from it opens
					// the final screen.
					if (index == 98) {
						setMode(10);
						return;
					}
					cursorIndex++;
					if (cursorIndex >= currentRoute.length) {
						// While stage 1 level 0 is still locked, moving right from stage 0 only
						// slides to stage 1 in browse mode, without opening its holes.
						if (currentStage == 0 && !visited[1][0]) {
							setMode(5);
						} else {
							if (currentLevel == getLevelCount(currentStage) - 1) {
								nextStageRequest = true;
								setMode(5);
							} else {
								setPosition(currentStage, currentLevel + 1);
								DialogTransition.skip();
								setMode(8);
								cursorIndex = 0;
								refreshMessage();
							}
						}
					} else {
						refreshMessage();
					}
					updateHud();
				} else if (cheatKeys) {
					if (keyType == 49) {
						setCleared(index);
						setScore(index, 1000);
					} else if (keyType == 50) {
						setCleared(levelBase);
						// Marks the level's first hole cleared and scores every hole except the
						// last at 1000. setScore then unlocks the remaining holes in turn.
						for (int i = levelBase; i < levelBase + currentRoute.length - 1; i++) {
							setScore(i, 1000);
						}
					}
				}
			} else if (keyCode == 3 && keyType == 5) {
				DialogTransition.skip();
				setMode(4);
			}
			return;
		}
		if (mode == 4) {
			if (keyCode == 0 && key == 53 || keyCode == 3 && keyType == 0) {
				DialogTransition.skip();
				// The first setMode(8) loads the route so that currentRoute is valid for the
				// search. The second reloads with the chosen cursor, which lands on the first hole
				// with no grade or grade 3. If none matches, the clamped old cursor stays.
				setMode(8);
				for (int i = 0; i < currentRoute.length; i++) {
					int index = i + levelBase;
					short grade = grades[index];
					if (grade == 0 || grade == 3) {
						cursorIndex = i;
						refreshMessage();
						break;
					}
				}
				setMode(8);
			}
			if (keyCode == 0) {
				if (key == 52) {
					if (currentLevel == 0) {
						setMode(6);
					} else {
						setPosition(currentStage, currentLevel - 1);
						buildLines(currentStage, currentLevel);
					}
				} else if (key == 54) {
					if (currentLevel == getLevelCount(currentStage) - 1) {
						setMode(5);
					} else {
						setPosition(currentStage, currentLevel + 1);
						buildLines(currentStage, currentLevel);
					}
				}
			} else if (keyCode == 3 && keyType == 13) {
				exitRequested = true;
			}
			return;
		}
		if (mode == 10) {
			if (keyCode == 0 && key == 53 || keyCode == 3 && keyType == 0) {
				if (cleared[99]) {
					resultCode = 99;
					setMode(11);
				}
			} else if (keyCode == 0 && key == 52 || keyCode == 3 && keyType == 5) {
				DialogTransition.finish();
				setMode(8);
			}
		}
	}

	public static final String getMessage() {
		return message;
	}

	public static final void clearMessage() {
		message = null;
	}

	/**
	 * True only when the stored result is hole 0, 1 or 2.
	 */
	public static final boolean isResultShown() {
		return resultCode == 0 || resultCode == 1 || resultCode == 2;
	}

	public static final boolean isEnding() {
		return resultCode == 99;
	}

	/**
	 * Number of holes in each level. Together with getStartIndex this splits indices 0 to 98 into
	 * consecutive ranges, for example stage 1 level 0 covers 3 to 12.
	 */
	private static int getSpan(int stage, int level) {
		return new int[][]{
			new int[]{
		0x3
	}, new int[]{
		0xA, 0xA, 0x4
	}, new int[]{
		0xA, 0xA, 0x4
	}, new int[]{
		0xA, 0xA, 0x4
	}, new int[]{
		0xA, 0xA, 0x4
	}
		}[stage][level];
	}

	/**
	 * Global index of each level's first hole. For example stage 4 level 2 starts at 95 and, with
	 * a span of 4, ends at 98.
	 */
	private static int getStartIndex(int stage, int level) {
		return new int[][]{
			new int[1], new int[]{
		0x3, 0xD, 0x17
	}, new int[]{
		0x1B, 0x25, 0x2F
	}, new int[]{
		0x33, 0x3D, 0x47
	}, new int[]{
		0x4B, 0x55, 0x5F
	}
		}[stage][level];
	}

	private static final FrameAnimation getSprite(int stage, int level) {
		return sprites[stage][level + 1];
	}

	private static int getLevelCount(int stage) {
		return levelSpriteIds[stage].length - 1;
	}

	/**
	 * Unlocks a level: its first hole becomes cleared, the cursor moves there through locate, and
	 * the next enter plays the unlock intro.
	 */
	private static void markVisited(int stage, int level) {
		visited[stage][level] = true;
		setCleared(getStartIndex(stage, level));
		pendingAdvance = true;
		pendingStage = stage;
		pendingLevel = level;
	}

	public static final boolean isCleared(int index) {
		return cleared[index];
	}

	/**
	 * Clearing a hole also moves the current position and cursor to it.
	 */
	private static void setCleared(int index) {
		cleared[index] = true;
		locate(index);
	}

	public static final int getScore(int index) {
		return scores[index];
	}

	/**
	 * Texts for grades 1 to 3 are fetched on first use and cached; release drops the cache. Any
	 * other grade gives an empty string.
	 */
	private static final String getGradeMessage(int index) {
		switch (grades[index]) {
			case 1:
				if (textCache1 == null) {
					textCache1 = Platform.getText(0x63);
				}
				return textCache1;
			case 2:
				if (textCache2 == null) {
					textCache2 = Platform.getText(0x64);
				}
				return textCache2;
			case 3:
				if (textCache3 == null) {
					textCache3 = Platform.getText(0x65);
				}
				return textCache3;
			default:
				return "";
		}
	}

	public static final short getGrade(int index) {
		return grades[index];
	}

	public static final boolean isHoleInOne(int index) {
		return holeInOne[index];
	}

	public static final int getResult() {
		return resultCode;
	}

	public static final int getLastStage() {
		return lastStage;
	}

	/**
	 * Keeps only improved scores and returns the grade for the given score even when nothing is
	 * stored. When the stored grade changes, it advances progress: unlocking the next level or
	 * stage, the next hole, or moving to a hole still graded 3.
	 */
	public static final short setScore(int index, int score) {
		int before = grades[index];
		// 1 is the best grade, 3 the lowest passing one, 0 none
		int grade;
		// For example 700 gives grade 1, 400 gives 2, 1 gives 3, and 0 or less gives 0.
		if (score >= 666) {
			grade = 1;
		} else if (score >= 333) {
			grade = 2;
		} else if (score > 0) {
			grade = 3;
		} else {
			grade = 0;
		}
		if (score > scores[index]) {
			scores[index] = score;
			grades[index] = (short) grade;
			if (before != grade) {
				if (!isEnding()) {
					int stage = currentStage, level = currentLevel;
					boolean lastInStage = level == getLevelCount(stage) - 1, nextCleared = true;
					boolean inLastLevel = lastInStage && stage == levelSpriteIds.length - 1;
					if (!inLastLevel) {
						if (lastInStage) {
							nextCleared = visited[stage + 1][0];
						} else {
							nextCleared = visited[stage][level + 1];
						}
						// After the negation nextCleared is true when the following level is still
						// locked. On the final level it stays true.
						nextCleared = !nextCleared;
					}
					int rangeBase = getStartIndex(stage, level);
					int rangeEnd = rangeBase + getSpan(stage, level) - 1;
					// allGraded stays true only when every hole in the level has grade 1 or 2.
					// anyFailed stays true only when no hole has grade 0. firstFailed is the
					// lowest index graded 3.
					boolean allGraded = true, anyFailed = true;
					int firstFailed = -1;
					for (int i = rangeBase; i <= rangeEnd; i++) {
						if (grades[i] == 0 || grades[i] == 3) {
							allGraded = false;
						}
						if (grades[i] == 0) {
							anyFailed = false;
						}
						if (firstFailed == -1 && grades[i] == 3) {
							firstFailed = i;
						}
					}
					// Compared against the passed index, whose range is taken from the current
					// stage and level.
					boolean isLast = rangeEnd == index;
					if (allGraded) {
						if (lastInStage) {
							if (stage == 0) {
								Quest.addProgress(3);
							} else if (stage == 1) {
								StageProgress.unlockStage(1);
								Quest.addProgress(4);
							} else if (stage == 2) {
								StageProgress.unlockStage(2);
								Quest.addProgress(5);
							} else if (stage == 3) {
								StageProgress.unlockStage(3);
								Quest.addProgress(6);
							}
						}
						if (inLastLevel) {
							if (stage == 4) {
								StageProgress.unlockStage(4);
								Quest.addProgress(7);
								setCleared(99);
							}
						} else {
							if (nextCleared) {
								if (lastInStage) {
									if (stage != levelSpriteIds.length - 1) {
										markVisited(stage + 1, 0);
									}
									lastLevelInStage = lastInStage;
									message = Platform.getText(messageIds[stage]);
								} else {
									markVisited(stage, level + 1);
								}
							}
						}
					} else if (grade != 0 && !cleared[index + 1] && !isLast) {
						setCleared(index + 1);
					} else {
						// When every hole has a grade and some is graded 3, the cursor moves to
						// the first of them.
						if (anyFailed && firstFailed != -1) {
							locate(firstFailed);
						}
					}
				} else {
					Quest.addProgress(0x13);
				}
			}
		}
		return (short) grade;
	}

	/**
	 * A hole in one can only be recorded here, never cleared.
	 */
	public static final void markHoleInOne(int index, boolean value) {
		if (value) {
			holeInOne[index] = value;
		}
	}

	public static final void markRewardFound(int index) {
		rewardFound[index] = true;
	}

	public static final boolean isRewardFound(int index) {
		return rewardFound[index];
	}

	/**
	 * Reads progress in exactly the order save writes it. visited takes its dimensions from the
	 * stream, and the other arrays are assumed to hold 100 entries.
	 */
	public static final void load(DataInputStream dis) throws IOException {
		int n = dis.readInt();
		visited = new boolean[n][];
		for (int i = 0; i < n; i++) {
			int m = dis.readInt();
			visited[i] = new boolean[m];
			for (int j = 0; j < m; j++) {
				visited[i][j] = dis.readBoolean();
			}
		}
		if (cleared == null) {
			cleared = new boolean[100];
		}
		for (int i = 0; i < 100; i++) {
			cleared[i] = dis.readBoolean();
		}
		if (scores == null) {
			scores = new int[100];
		}
		for (int i = 0; i < 100; i++) {
			scores[i] = dis.readInt();
		}
		if (grades == null) {
			grades = new short[100];
		}
		for (int i = 0; i < 100; i++) {
			grades[i] = dis.readShort();
		}
		if (holeInOne == null) {
			holeInOne = new boolean[100];
		}
		for (int i = 0; i < 100; i++) {
			holeInOne[i] = dis.readBoolean();
		}
		if (rewardFound == null) {
			rewardFound = new boolean[100];
		}
		for (int i = 0; i < 100; i++) {
			rewardFound[i] = dis.readBoolean();
		}
		pendingAdvance = dis.readBoolean();
		pendingStage = dis.readInt();
		pendingLevel = dis.readInt();
		currentStage = dis.readInt();
		currentLevel = dis.readInt();
	}

	public static final void save(DataOutputStream dos) throws IOException {
		// Missing arrays are created first, so a save made before any play still writes a complete
		// record.
		ensureArrays();
		int n = visited.length;
		dos.writeInt(n);
		for (int i = 0; i < n; i++) {
			int m = visited[i].length;
			dos.writeInt(m);
			for (int j = 0; j < m; j++) {
				dos.writeBoolean(visited[i][j]);
			}
		}
		for (int i = 0; i < 100; i++) {
			dos.writeBoolean(cleared[i]);
		}
		for (int i = 0; i < 100; i++) {
			dos.writeInt(scores[i]);
		}
		for (int i = 0; i < 100; i++) {
			dos.writeShort(grades[i]);
		}
		for (int i = 0; i < 100; i++) {
			dos.writeBoolean(holeInOne[i]);
		}
		for (int i = 0; i < 100; i++) {
			dos.writeBoolean(rewardFound[i]);
		}
		dos.writeBoolean(pendingAdvance);
		dos.writeInt(pendingStage);
		dos.writeInt(pendingLevel);
		dos.writeInt(currentStage);
		dos.writeInt(currentLevel);
	}

	/**
	 * Drops all progress; the next ensureArrays call, from initStage phase 14 or save, rebuilds it
	 * fresh.
	 */
	public static final void reset() {
		cleared = null;
		visited = null;
		scores = null;
		grades = null;
		holeInOne = null;
		rewardFound = null;
		pendingAdvance = false;
		pendingStage = 0;
		pendingLevel = 0;
		currentStage = 0;
		currentLevel = 0;
	}

	public static void setCheatKeys(boolean on) {
		cheatKeys = on;
	}

	/**
	 * Walks the hole ranges in order, counting global indices, and moves the position and cursor
	 * to the matching hole. For example index 13 lands on stage 1, level 1, cursor 0. Index 99
	 * matches no range and leaves the position unchanged.
	 */
	private static final void locate(int index) {
		int n = 0;
		for (int i = 0; i < levelSpriteIds.length; i++) {
			for (int j = 0; j < getLevelCount(i); j++) {
				for (int k = 0; k < getSpan(i, j); k++) {
					if (n == index) {
						setPosition(i, j);
						cursorIndex = k;
						return;
					}
					n++;
				}
			}
		}
	}

	/**
	 * Reads a count, then that many records spaced five values apart. The first box comes from
	 * index+2 and index+3, the second from index+7 and index+8.
	 */
	private static final int[][] readHitBoxes(FrameAnimation anim) {
		short[] frames = anim.getSequence();
		int index = anim.getElementOffset();
		// a count followed by five-value records holding x and y at offsets 2 and 3
		int[][] boxes = new int[frames[index]][2];
		for (int i = 0; i < boxes.length; i++) {
			index += 2;
			boxes[i][0] = frames[index];
			index++;
			boxes[i][1] = frames[index];
			index += 2;
		}
		return boxes;
	}

	/**
	 * Called when hole selection starts. It clamps the kept cursor into the new route, so
	 * switching to a level with fewer holes cannot leave it out of range.
	 */
	private static final void loadStage() {
		unlockPending = false;
		int stage = currentStage, level = currentLevel;
		currentTile = sprites[stage][0];
		currentRoute = routes[stage][level];
		levelBase = getStartIndex(stage, level);
		if (cursorIndex < 0) {
			cursorIndex = 0;
		}
		if (cursorIndex >= currentRoute.length) {
			cursorIndex = currentRoute.length - 1;
		}
		DialogTransition.selectSprite(stage);
		refreshMessage();
	}

	/**
	 * Builds the dialog title for the selected hole from its 1-based number. Holes 0 and 1 show
	 * one of two fixed texts depending on whether they have a grade. Other cleared holes show
	 * their score and grade text, or a plain cleared text when unscored. Uncleared holes show
	 * unlocked or locked depending on whether the level is visited.
	 */
	private static final void refreshMessage() {
		int index = levelBase + cursorIndex;
		int score = scores[index];
		String prefix = Platform.format(stageTitleFormat, new String[]{new StringBuffer().append(index + 1).toString()});
		if (index == 0 || index == 1) {
			if (cleared[index]) {
				if (grades[index] == 0) {
					DialogTransition.setTitle(new StringBuffer(String.valueOf(prefix)).append("\\n").append(gradeTextAlt).toString());
				} else {
					DialogTransition.setTitle(new StringBuffer(String.valueOf(prefix)).append("\\n").append(gradeText).toString());
				}
			} else {
				DialogTransition.setTitle(new StringBuffer(String.valueOf(prefix)).append(unlockedText).toString());
			}
		} else if (cleared[index]) {
			String scorePart = Platform.format(levelFormat, new String[]{new StringBuffer().append(scores[index]).toString()});
			if (holeInOne[index]) {
				DialogTransition.setTitle(new StringBuffer(String.valueOf(prefix)).append(scorePart).append("\\n").append(getGradeMessage(index)).toString());
			} else if (score > 0) {
				DialogTransition.setTitle(new StringBuffer(String.valueOf(prefix)).append(scorePart).append("\\n").append(getGradeMessage(index)).toString());
			} else {
				DialogTransition.setTitle(new StringBuffer(String.valueOf(prefix)).append(clearedText).toString());
			}
		} else if (visited[currentStage][currentLevel]) {
			DialogTransition.setTitle(new StringBuffer(String.valueOf(prefix)).append(unlockedText).toString());
		} else {
			DialogTransition.setTitle(new StringBuffer(String.valueOf(prefix)).append(lockedText).toString());
		}
	}

	/**
	 * Draws the level view and an icon per hole: a flag under the grade icon for a hole in one,
	 * and a lock for uncleared holes. The selection marker goes on top, and the scroll target
	 * follows the selected hole's height.
	 */
	private static final void paintCursor(Graphics g, int cx, int y) {
		currentTile.paintAt(g, cx, y);
		paintOverlays(g, currentStage, cx, y);
		FrameAnimation anim = getSprite(currentStage, currentLevel);
		anim.setFrameIndex(0);
		anim.paintAt(g, cx, y);
		int x = 0, fy = 0, selectedLocked = 0;
		for (int i = 0; i < currentRoute.length; i++) {
			int x0 = currentRoute[i][0] + cx;
			int y0 = currentRoute[i][1] + y;
			if (i == cursorIndex) {
				x = x0;
				fy = y0;
				selectedLocked = cleared[i + levelBase] ? 0 : 1;
			}
			if (holeInOne[i + levelBase]) {
				flagIcon.paintAt(g, x0, y0);
			}
			if (cleared[i + levelBase]) {
				switch (grades[i + levelBase]) {
					case 0:
						noGradeIcon.paintAt(g, x0, y0);
						break;
					case 1:
						topGradeIcon.paintAt(g, x0, y0);
						break;
					case 2:
						midGradeIcon.paintAt(g, x0, y0);
						break;
					case 3:
						lowGradeIcon.paintAt(g, x0, y0);
						break;
				}
			} else {
				lockedIcon.paintAt(g, x0, y0);
			}
		}
		// Makes the vertical scroll follow the selected hole, since fy - y is its offset from the
		// row.
		scrollTarget = fy - y;
		selectionIcon.paintAt(g, x, fy);
		if (selectedLocked != 0) {
			lockedIcon.paintAt(g, x, fy);
		}
		DialogTransition.paint(g);
	}

}
