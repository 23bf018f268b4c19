/*
 * Shows a stage sprite that slides down into the top-left of a centred band, then grows a panel
 * beside it that holds the wrapped title text, or a scrollable Form when the text is taller than
 * the screen allows. All state is static, so there is one shared dialog: init loads the sprites
 * once, reset hides it, and the caller then runs update(dt) and paint(g) every frame.
 * selectSprite, setTitle, skip and finish only set flags or switch states. The timed moves happen
 * in update, which walks HIDDEN, SLIDE, EXPAND and SHOWN, then back through CONTRACT either to
 * REVEAL and a fresh expansion or to RETRACT and HIDDEN.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogTransition {
    private static int state;
    private static int stateTimer;
    private static int progress;
    private static FrameAnimation[] stageSprites;
    private static FrameAnimation currentSprite;
    private static boolean pendingStart;
    private static boolean finishing;
    private static int pendingIndex;
    private static TextStyle font;
    private static Form menu;
    private static String title;
    private static String[] lines;
    private static int spriteX;
    private static int spriteY;
    private static int slideDistance;
    private static int panelX;
    private static int panelY;
    private static int panelW;
    private static int panelH;

    public static final void init(TextStyle f) {
        font = f;
        Resources ld = Resources.getInstance();
        // One sprite per stage index 0 to 4, the same indices selectSprite takes.
        stageSprites = new FrameAnimation[5];
        for (int i = 0; i < 5; i++)
            stageSprites[i] = ld.loadAnimation(StageProgress.getStageHudId(i));
    }

    public static final void reset() {
        // -1 matches no stage, so the first selectSprite after a reset always queues a start.
        pendingIndex = -1;
        stateTimer = 0;
        progress = 0;
        pendingStart = false;
        finishing = false;
        setState(0);
    }

    public static final void skip() {
        switch (state) {
            case 1: /* REVEAL */
                // Setting the timer to the REVEAL limit makes the next update lay out and expand
                // at once, without waiting out the 1100 ms.
                stateTimer = 1100;
                break;
            case 4: /* SHOWN */
            case 5: /* EXPAND */
                // After contracting, the panel either returns through REVEAL with a fresh layout
                // or, if finish has set finishing, retracts.
                setState(6); /* CONTRACT */
                break;
        }
    }

    public static final void finish() {
        pendingStart = false;
        // finishing makes CONTRACT end in RETRACT instead of REVEAL, and it stays set until HIDDEN
        // is entered; clearing pendingStart drops any queued start.
        finishing = true;
        switch (state) {
            case 0: /* HIDDEN */
                break;
            case 1: /* REVEAL */
            case 2: /* SLIDE */
                // From SLIDE the timer is kept, so the sprite reverses from wherever it had
                // reached.
                setState(3); /* RETRACT */
                break;
            case 3: /* RETRACT */
                break;
            case 4: /* SHOWN */
            case 5: /* EXPAND */
                setState(6); /* CONTRACT */
                break;
        }
    }

    /**
     * Only HIDDEN, REVEAL and RETRACT touch the timer here. SLIDE relies on HIDDEN having zeroed
     * stateTimer, and EXPAND and CONTRACT carry on from the current progress, so a half-grown
     * panel shrinks from its present size.
     */
    private static final void setState(int newState) {
        switch (newState) {
            case 0: /* HIDDEN */
                stateTimer = 0;
                finishing = false;
                break;
            case 1: /* REVEAL */
                stateTimer = 0;
                break;
            case 3: /* RETRACT */
                // 350 means the sprite is fully in place, so RETRACT plays the whole slide back.
                if (state == 6 || state == 1) /* CONTRACT or REVEAL */
                    stateTimer = 350;
                break;
        }
        state = newState;
    }

    public static final void update(int dt) {
        switch (state) {
            case 0: /* HIDDEN */
                // A queued start is taken only while hidden; a selectSprite made in any other
                // state waits until HIDDEN is reached.
                if (pendingStart) {
                    pendingStart = false;
                    currentSprite = stageSprites[pendingIndex];
                    layout();
                    setState(2); /* SLIDE */
                }
                break;
            case 1: /* REVEAL */
                stateTimer += dt;
                if (stateTimer >= 1100) {
                    // Laying out again before each expansion wraps a title that setTitle changed
                    // in the meantime.
                    layout();
                    setState(5); /* EXPAND */
                }
                break;
            case 2: /* SLIDE */
                stateTimer += dt;
                if (stateTimer >= 350) {
                    layout();
                    setState(5); /* EXPAND */
                }
                break;
            case 3: /* RETRACT */
                stateTimer -= dt;
                if (stateTimer <= 0)
                    setState(0); /* HIDDEN */
                break;
            case 4: /* SHOWN */
                if (menu != null)
                    menu.update(dt);
                break;
            case 5: /* EXPAND */
                progress += dt;
                if (progress >= 350) {
                    progress = 350;
                    setState(4); /* SHOWN */
                }
                break;
            case 6: /* CONTRACT */
                progress -= dt;
                if (progress <= 0) {
                    progress = 0;
                    if (finishing)
                        setState(3); /* RETRACT */
                    else
                        setState(1); /* REVEAL */
                }
                break;
        }
    }

    public static final void paint(Graphics g) {
        switch (state) {
            case 0: /* HIDDEN */
                break;
            case 1: /* REVEAL */
                currentSprite.paintAt(g, spriteX, spriteY);
                break;
            case 2: /* SLIDE */
            case 3: { /* RETRACT */
                // t runs from 350 down to 0 during SLIDE and from 0 up to 350 during RETRACT, and
                // slideT scales it to 1024. Example: stateTimer 175 gives t 175 and slideT 512, so
                // the sprite sits half of slideDistance above its rest position.
                int t = 350 - stateTimer;
                int slideT = (t << 10) / 350;
                currentSprite.paintAt(g, spriteX, spriteY - (slideT * slideDistance >> 10));
                break;
            }
            case 5: /* EXPAND */
            case 6: { /* CONTRACT */
                currentSprite.paintAt(g, spriteX, spriteY);
                // The panel grows from its top-left corner: progress 175 gives expandT 512, so a
                // 200 by 60 panel is drawn 100 by 30.
                int expandT = (progress << 10) / 350;
                int w = panelW * expandT >> 10;
                int h = panelH * expandT >> 10;
                NineSliceRenderer.drawNineSlice(g, 327780, panelX, panelY, w, h);
                break;
            }
            case 4: { /* SHOWN */
                currentSprite.paintAt(g, spriteX, spriteY);
                NineSliceRenderer.drawNineSlice(g, 393220, panelX, panelY, panelW, panelH);
                // A Form draws itself inside the bounds set in layout; without one the lines are
                // drawn centred on the panel, one line height apart.
                if (menu != null) {
                    menu.paintAt(g, 0, 0);
                } else {
                    int cx = panelX + (panelW >> 1);
                    for (int i = 0; i < lines.length; i++)
                        font.drawText(g, lines[i], cx, panelY + i * font.lineHeight(), 17);
                }
                break;
            }
        }
    }

    public static final void pointerPressed(int x, int y) {
        if (menu != null)
            menu.handleInput(x, y);
    }

    public static final void selectSprite(int index) {
        // Selecting the index already chosen is ignored, so it never restarts a running
        // transition.
        if (pendingIndex != index) {
            pendingStart = true;
            pendingIndex = index;
        }
    }

    public static final void setTitle(String text) {
        // text must not be null. A new title calls skip, which either hurries REVEAL or contracts
        // the panel so that it comes back with the new text.
        if (!text.equals(title)) {
            title = text;
            skip();
        }
    }

    /**
     * Needs currentSprite and title set. On a 240 by 320 screen: margin 7, band 240 wide, sprite
     * at x 7, panel at 14 + spriteW with panelW = 240 - spriteW - 21, the three margins being left
     * edge, gap and right edge. On 320 by 240 the band is min(320, 480) = 320 wide.
     */
    private static final void layout() {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        int cx = w >> 1;
        int minSide = Math.min(w, h);
        int margin = minSide >> 5;
        int panelWidth = Math.min(w, minSide << 1);
        int halfPanel = panelWidth >> 1;
        int availH = h - Platform.getCommandBarHeight() - margin - margin;
        int spriteW = currentSprite.getWidth();
        int spriteH = currentSprite.getHeight();
        spriteX = cx - halfPanel + margin;
        spriteY = margin;
        // At the start of SLIDE the sprite is drawn at spriteY - slideDistance = -spriteH, so it
        // sits fully above the screen.
        slideDistance = spriteH + margin;
        panelX = spriteX + spriteW + margin;
        panelY = spriteY;
        panelW = panelWidth - spriteW - margin - margin - margin;
        lines = Form.wrapText(title, font, panelW);
        panelH = lines.length * font.lineHeight();
        // Taller text is clipped to the available height and shown in a scrollable Form; when
        // menu is null, paint draws the wrapped lines itself.
        if (panelH > availH) {
            // Text does not fit: show it in a scrollable panel instead
            panelH = availH;
            menu = new Form();
            menu.configure(1, 1, 1);
            menu.addImageItem(0, 1, title, null, 0);
            menu.setSoftKey(15, 0);
            menu.setStyle(2);
            menu.setBounds(panelX, panelY, panelW, panelH);
        } else {
            menu = null;
        }
    }
}
