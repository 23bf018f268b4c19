/*
 * Results screen run as a state machine on state and stateTime. With a positive score it goes to
 * 0, a 350 ms still frame, then to 1, a 1500 ms count-up, then to 2, a hold, and on a skip key to
 * 3, which adds a Menu. With no score it goes straight to menu state 4, or to text state 5 or 6,
 * which move to 7 (text plus Menu) on a key. update returns -1 while running; once Menu.update
 * reports 2 in a menu state, it returns 18 if the text was confirmed and -2 otherwise. init must
 * run before start, and release drops the loaded sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreScreen {
    private static int state;
    private static int stateTime;
    private static boolean skipRequested;
    private static boolean textConfirmed;
    private static FrameAnimation messageSprite;
    private static FrameAnimation iconSprite;
    private static FrameAnimation altIconSprite;
    private static FrameAnimation extraSprite;
    private static FrameAnimation barSprite;
    private static int[] barOffset;
    private static boolean hasBonus;
    private static int finalScore;
    private static int barRatio;
    private static int resultCode;
    private static TextStyle font;
    private static String scoreFormat;
    private static String labelFormat;
    private static int scoreWidth;
    private static String failText;
    private static String winText;
    private static String[] textLines;
    private static int textX;
    private static int textHeight;
    private static int rowY;
    private static int labelY;

    public static final void init(TextStyle f) {
        font = f;
        SparkEffects.init();
        Resources ld = Resources.getInstance();
        iconSprite = ld.loadAnimation(393407);
        altIconSprite = ld.loadAnimation(393399);
        extraSprite = ld.loadAnimation(393404);
        // The three message sprites are reset once here; after that they are only advanced.
        iconSprite.reset(false);
        altIconSprite.reset(false);
        extraSprite.reset(false);
        barSprite = ld.loadAnimation(393401);
        short[] frame = barSprite.getSequence();
        // barOffset reads the entries at getElementOffset() + 2 and + 3 of the bar sequence; for
        // an offset of 10 that is entries 12 and 13. paintLabel uses them to place the label
        // relative to the bar sprite.
        int idx = barSprite.getElementOffset();
        barOffset = new int[2];
        idx++;
        barOffset[0] = frame[++idx];
        barOffset[1] = frame[++idx];
        scoreFormat = Platform.getText(89);
        labelFormat = Platform.getText(85);
        // The width is measured once for a five-digit score, so the score box keeps its size while
        // the count-up runs.
        scoreWidth = font.textWidth(Platform.format(scoreFormat, new String[] {"99999"}));
        failText = Platform.getText(102);
        winText = Platform.getText(90);
    }

    public static final void release() {
        SparkEffects.shutdown();
        barOffset = null;
        messageSprite = null;
        iconSprite = null;
        altIconSprite = null;
        extraSprite = null;
        barSprite = null;
        scoreFormat = null;
    }

    public static final void start(short type, boolean bonus, int resultScore, int ratio, int resultId) {
        // A positive score picks the message sprite by type, and any unlisted type uses the same
        // sprite as type 3.
        if (resultScore > 0) {
            switch (type) {
                case 3:
                default:
                    messageSprite = iconSprite;
                    break;
                case 2:
                    messageSprite = altIconSprite;
                    break;
                case 1:
                    messageSprite = extraSprite;
                    break;
            }
            hasBonus = bonus;
            finalScore = resultScore;
            barRatio = ratio;
            resultCode = resultId;
            setState(0);
        } else if (resultId == 0) {
            setState(4);
        } else if (resultId == 4) {
            setState(6);
        } else {
            setState(5);
        }
    }

    private static final void setState(int newState) {
        // Every transition restarts the clock, clears both input flags and then installs the soft
        // keys for the new state.
        stateTime = 0;
        skipRequested = false;
        textConfirmed = false;
        state = newState;
        resetInput();
        // The sparks restart on entry to the count-up, so the bonus effect runs from the beginning
        // of state 1.
        if (hasBonus && state == 1)
            SparkEffects.reset();
        switch (state) {
            case 3:
            case 4:
            case 7:
                // All three menu states start the Menu the same way; only their painting differs.
                Menu.start(1, 1000, null);
                break;
            case 5:
                wrapText(failText);
                break;
            case 6:
                wrapText(winText);
                break;
        }
    }

    public static final void resetInput() {
        Platform.clearCommands();
        // The soft keys offered here are the ones keyPressed accepts: 15 during the count-up and
        // hold, 2 and 7 on the text screens. Other states get none.
        switch (state) {
            case 1:
            case 2:
                Platform.setSoftKey(15, 0);
                break;
            case 5:
            case 6:
                Platform.setSoftKey(2, 0);
                Platform.setSoftKey(7, 0);
                break;
        }
    }

    public static final int update(int dt) {
        stateTime += dt;
        // messageSprite is set only on the positive-score path, so it may still be null here.
        if (messageSprite != null)
            messageSprite.advance(dt);
        switch (state) {
            case 1:
                if (hasBonus)
                    SparkEffects.update(dt);
                if (skipRequested) {
                    setState(3);
                } else if (stateTime >= 1500) {
                    setState(2);
                }
                break;
            case 2:
                if (hasBonus)
                    SparkEffects.update(dt);
                if (skipRequested)
                    setState(3);
                break;
            case 0:
                if (stateTime >= 350)
                    setState(1);
                break;
            case 3:
            case 4:
            case 7:
                // textConfirmed is set only by the confirm key on a text screen, so 18 can be
                // returned only from state 7.
                if (Menu.update(dt) == 2) {
                    if (textConfirmed)
                        return 18;
                    return -2;
                }
                break;
            case 5:
            case 6:
                break;
        }
        return -1;
    }

    public static final void paint(Graphics g) {
        int h = Platform.getHeight();
        int topOffset = Hud.getBarHeight();
        int lh = font.lineHeight();
        // The layout is recomputed each frame and the free height is split into three pads.
        // Example: height 320, top bar 30, line height 20, bar sprite 60 gives pad 70, rowY 100,
        // and labelY 190 plus the sprite's origin Y.
        int freeSpace = h - (topOffset + lh + barSprite.getHeight());
        int pad = freeSpace / 3;
        rowY = topOffset + pad;
        labelY = rowY + lh + pad + barSprite.getOriginY();
        switch (state) {
            case 1:
                if (hasBonus)
                    SparkEffects.render(g);
                // The bar slides from barRatio to 0 as the score counts from 0 to finalScore over
                // the same 1500 ms. At 750 ms both are halfway.
                Hud.paintBars(g, barRatio - (barRatio * stateTime / 1500), resultCode, -9999);
                paintLabel(g);
                paintIcon(g);
                // finalScore * stateTime is calculated in int, so a very large score can overflow.
                paintScore(g, finalScore * stateTime / 1500);
                break;
            case 2:
                if (hasBonus)
                    SparkEffects.render(g);
                Hud.paintBars(g, 0, resultCode, -9999);
                paintLabel(g);
                paintIcon(g);
                paintScore(g, finalScore);
                break;
            case 5:
            case 6:
                paintText(g);
                break;
            case 7:
                paintText(g);
                Menu.paint(g);
                break;
            case 3:
                if (hasBonus)
                    SparkEffects.render(g);
                Hud.paintBars(g, 0, resultCode, -9999);
                paintLabel(g);
                paintIcon(g);
                paintScore(g, finalScore);
                Menu.paint(g);
                break;
            case 0:
                // A full bar and a zero score here match the first frame of the count-up in state
                // 1.
                Hud.paintBars(g, barRatio, resultCode, -9999);
                paintIcon(g);
                paintScore(g, 0);
                break;
            case 4:
                Menu.paint(g);
                break;
        }
    }

    /**
     * The text is wrapped to half the screen width, and textX stores that width, not a position.
     */
    private static final void wrapText(String text) {
        int cx = Platform.getWidth() >> 1;
        textLines = Form.wrapText(text, font, cx);
        textX = cx;
        textHeight = font.lineHeight() * textLines.length;
    }

    private static final void paintText(Graphics g) {
        int cx = Platform.getWidth() >> 1;
        int cy = Platform.getHeight() >> 1;
        int y = cy - (textHeight >> 1);
        // The box is centred on the screen with the wrap width; on a 240-wide screen it spans x 60
        // to 180.
        NineSliceRenderer.drawNineSlice(g, 393298, cx - (textX >> 1), y, textX, textHeight);
        for (int i = 0; i < textLines.length; i++) {
            font.drawText(g, textLines[i], cx, y, 17);
            y += font.lineHeight();
        }
    }

    private static final void paintLabel(Graphics g) {
        // The bar sprite and its label appear only when the result has a bonus.
        if (hasBonus) {
            int cx = Platform.getWidth() >> 1;
            barSprite.paintAt(g, cx, labelY);
            /* Draw the label at the offset taken from the sprite frame */
            font.drawText(g, labelFormat, barOffset[0] + cx, barOffset[1] + labelY, 33);
        }
    }

    private static final void paintIcon(Graphics g) {
        int cx = Platform.getWidth() >> 1;
        /* Draw the icon sprite at the label Y position */
        messageSprite.paintAt(g, cx, labelY);
    }

    private static final void paintScore(Graphics g, int score) {
        int cx = Platform.getWidth() >> 1;
        int lh = font.lineHeight();
        NineSliceRenderer.drawNineSlice(g, 393298, cx - (scoreWidth >> 1), rowY, scoreWidth, lh);
        // The score is passed as the only argument of the score format.
        font.drawText(g, Platform.format(scoreFormat, new String[] {score + ""}), cx, rowY, 17);
    }

    public static final void keyPressed(int code, int type) {
        switch (state) {
            case 1:
            case 2:
                if ((type == 3 && code == 15) || (type == 0 && Platform.mapKey(code) == 53))
                    skipRequested = true;
                break;
            case 5:
            case 6:
                // Both accepted keys lead to state 7, but only confirm marks the text as
                // confirmed, which changes update's final return from -2 to 18.
                if ((type == 3 && code == 2) || (type == 0 && Platform.mapKey(code) == 53)) {
                    setState(7);
                    // Set after setState, because setState clears textConfirmed.
                    textConfirmed = true;
                } else if (type == 3 && code == 7)
                    setState(7);
                break;
        }
    }
}
