/*
 * Draws the on-screen status bars from two loaded animations. init loads the HUD animation and
 * reads the slot rectangles of frames 0 to 3 into the static offsets and widths, which paintBars
 * then uses around the top-centre of the screen. paintBars draws the energy bar with a clipped
 * fill, tick marks and an end marker, then HudRenderer's content, then the bottom charge bar, and
 * finally restores the caller's clip. init must run before paintBars, and release clears both
 * animations so that getBarHeight returns 0 again.
 */
import javax.microedition.lcdui.Graphics;

public final class Hud {

	private static FrameAnimation hudAnimation;
	private static int HUD_LEFT_OFF;
	private static int HUD_LEFT_W;
	private static int HUD_MID_XOFF;
	private static int HUD_MID_WIDTH;
	private static int HUD_RIGHT_XOFF;
	private static int HUD_RIGHT_WIDTH;
	private static int HUD_END_XOFF;
	private static int HUD_END_WIDTH;
	private static FrameAnimation chargeAnimation;
	/**
	 * Set by setSegments; each of the three spans gets segCount - 1 ticks, so 0 or 1 draws none.
	 */
	private static int segCount;

	public static final void init() {
		Resources r = Resources.getInstance();
		hudAnimation = r.loadAnimation(327858);
		r.loadAnimation(393293);
		// Each setFrameIndex picks the frame whose slot readSlot reads next, so the order of these
		// pairs decides which fields get which rectangle.
		hudAnimation.setFrameIndex(0);
		int[] info = readSlot(hudAnimation);
		HUD_LEFT_OFF = info[0];
		HUD_LEFT_W = info[2];
		hudAnimation.setFrameIndex(1);
		info = readSlot(hudAnimation);
		HUD_MID_XOFF = info[0];
		HUD_MID_WIDTH = info[2];
		hudAnimation.setFrameIndex(2);
		info = readSlot(hudAnimation);
		HUD_RIGHT_XOFF = info[0];
		HUD_RIGHT_WIDTH = info[2];
		hudAnimation.setFrameIndex(3);
		info = readSlot(hudAnimation);
		HUD_END_XOFF = info[0];
		HUD_END_WIDTH = info[2];
		chargeAnimation = r.loadAnimation(393216);
		HudRenderer.initialize();
		r.loadAnimation(393217);
	}

	/**
	 * Returns {x, y, w, h} for the current frame; when the frame's first element is 0 it falls
	 * back to x = y = 0 with the whole animation's width and height.
	 */
	private static int[] readSlot(FrameAnimation a) {
		short[] frame = a.getSequence();
		int off = a.getElementOffset();
		if (frame[off] == 0) {
			int[] defaultInfo = new int[4];
			defaultInfo[2] = a.getWidth();
			defaultInfo[3] = a.getHeight();
			return defaultInfo;
		}
		int[] result = new int[4];
		// Elements off + 2 to off + 5 are copied in order as x, y, w and h.
		result[0] = frame[off + 2];
		result[1] = frame[off + 3];
		result[2] = frame[off + 4];
		result[3] = frame[off + 5];
		return result;
	}

	public static final void release() {
		hudAnimation = null;
		chargeAnimation = null;
		HudRenderer.release();
	}

	/**
	 * energyRatio and chargeRatio are fixed point with 1024 meaning full, and -9999 skips a bar;
	 * for example, energyRatio 512 with HUD_LEFT_W 100 gives fillW = 51200 >> 10 = 50.
	 */
	public static final void paintBars(Graphics g, int energyRatio, int fillFrame,
			int chargeRatio) {
		// The caller's clip is saved because the drawing below resets the clip to the full screen.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The energy bar is hidden only when a result is shown and its value is 0 or 1; -9999 also
		// hides it.
		if (!StageMap.isResultShown() || StageMap.getResult() > 1) {
			if (energyRatio != -9999) {
				int scrW = Platform.getWidth();
				int scrH = Platform.getHeight();
				int cx = scrW >> 1;
				// The bar sits one sixty-fourth of the way down, e.g. 5 pixels on a 320-pixel
				// screen.
				int barY = scrH >> 6;
				g.setClip(0, 0, scrW, scrH);
				hudAnimation.setFrameIndex(0);
				hudAnimation.paintAt(g, cx, barY);
				int fillLeft = cx + HUD_LEFT_OFF;
				int fillW = energyRatio * HUD_LEFT_W >> 10;
				// Clipping to the fill width cuts frame fillFrame to the current energy length.
				g.setClip(fillLeft, 0, fillW, scrH);
				hudAnimation.setFrameIndex(fillFrame);
				hudAnimation.paintAt(g, cx, barY);
				g.setClip(0, 0, scrW, scrH);
				hudAnimation.setFrameIndex(5);
				hudAnimation.paintAt(g, cx, barY);
				// Tick marks are left out when fillFrame is 4.
				if (fillFrame != 4) {
					hudAnimation.setFrameIndex(6);
					int midStart = cx + HUD_MID_XOFF;
					for (int n = 1; n < segCount; n++)
						hudAnimation.paintAt(g, midStart + n * HUD_MID_WIDTH / segCount, barY);
					int rightStart = cx + HUD_RIGHT_XOFF;
					for (int n = 1; n < segCount; n++)
						hudAnimation.paintAt(g, rightStart + n * HUD_RIGHT_WIDTH / segCount, barY);
					int endStart = cx + HUD_END_XOFF;
					for (int n = 1; n < segCount; n++)
						hudAnimation.paintAt(g, endStart + n * HUD_END_WIDTH / segCount, barY);
				}
				hudAnimation.setFrameIndex(7);
				// Frame 7 marks the right end of the current fill.
				hudAnimation.paintAt(g, fillLeft + fillW, barY);
				hudAnimation.setFrameIndex(fillFrame + 7);
				hudAnimation.paintAt(g, cx, barY);
			}
		}
		// HudRenderer draws unless a result is shown and that result is 0.
		if (!StageMap.isResultShown() || StageMap.getResult() != 0)
			HudRenderer.render(g);

		if (chargeRatio != -9999)
			paintChargeBar(g, chargeRatio);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void paintChargeBar(Graphics g, int chargeRatio) {
		int scrW = Platform.getWidth();
		int scrH = Platform.getHeight();
		int cx = scrW >> 1;
		// The charge bar sits one thirty-second of the screen above the bottom, e.g. at y = 310 on
		// a 320-pixel screen.
		int barY = scrH - (scrH >> 5);
		int iconW = chargeAnimation.getWidth();
		int originX = chargeAnimation.getOriginX();
		chargeAnimation.setFrameIndex(0);
		chargeAnimation.paintAt(g, cx, barY);
		// The charge fill is clipped from the left edge of the background, with iconW *
		// chargeRatio / 1024 as its width.
		g.setClip(cx - originX, 0, iconW * chargeRatio >> 10, scrH);
		chargeAnimation.setFrameIndex(1);
		chargeAnimation.paintAt(g, cx, barY);
		g.setClip(0, 0, scrW, scrH);
		chargeAnimation.setFrameIndex(2);
		chargeAnimation.paintAt(g, cx, barY);
	}

	/**
	 * Returns 0 before init or after release.
	 */
	public static final int getBarHeight() {
		if (hudAnimation == null)
			return 0;
		return (Platform.getHeight() >> 6) + hudAnimation.getHeight();
	}

	public static final void setSegments(int n) {
		segCount = n;
	}
}
