/*
 * Plays a 1200 ms intro for one of five indices: it fills the screen, draws the front sprite
 * centred, and moves the back sprite in straight lines from a front point to a mid point and then
 * to a back point, 600 ms per leg. The back sprite is clipped to the vertical band of the front
 * sprite. loadSprites must run once before start(index), which takes the matching entries of the
 * parallel sprite and range arrays. advance(dt) drives the clock and returns the phase: 0
 * inactive, 1 sliding, 2 done.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroAnimation {
    public static int active = 0; /* INACTIVE */
    private static int elapsed;
    private static final int[] frontSpriteIds = {
        393440, 393443, 393446, 393448, 393445
    };
    private static FrameAnimation[] frontSprites;
    private static final int[] backSpriteIds = {
        393439, 393447, 393441, 393442, 393444
    };
    private static FrameAnimation[] backSprites;
    private static FrameAnimation frontSprite;
    private static FrameAnimation backSprite;
    /**
     * Each pair gives x in 256ths of screen width and y in 256ths of the front sprite's height,
     * measured from its top edge.
     */
    private static final int[][] frontRanges = {
        {255, 128}, {128, 380}, {255, 191}, {0, 191}, {0, 128}
    };
    private static final int[][] midRanges = {
        {84, 128}, {128, 180}, {84, 156}, {170, 156}, {170, 128}
    };
    private static final int[][] backRanges = {
        {25, 128}, {127, 128}, {25, 128}, {230, 128}, {230, 128}
    };
    private static int[] frontRange;
    private static int[] midRange;
    private static int[] backRange;

    public static final void loadSprites() {
        Resources ld = Resources.getInstance();
        frontSprites = new FrameAnimation[frontSpriteIds.length];
        for (int i = 0; i < frontSpriteIds.length; i++)
            frontSprites[i] = ld.loadAnimation(frontSpriteIds[i]);
        backSprites = new FrameAnimation[backSpriteIds.length];
        for (int i = 0; i < backSpriteIds.length; i++)
            backSprites[i] = ld.loadAnimation(backSpriteIds[i]);
    }

    public static final void start(int index) {
        frontSprite = frontSprites[index];
        backSprite = backSprites[index];
        active = 1; /* SLIDE */
        elapsed = 0;
        frontRange = frontRanges[index];
        midRange = midRanges[index];
        backRange = backRanges[index];
    }

    public static final void stop() {
        active = 0; /* INACTIVE */
    }

    public static final int advance(int dt) {
        if (active == 1) { /* SLIDE */
            elapsed += dt;
            frontSprite.advance(dt);
            backSprite.advance(dt);
            // Capping at 1200 leaves paint at the end point of the second leg. In phase 2 the
            // sprites stop advancing, but paint keeps drawing until stop.
            if (elapsed >= 1200) {
                elapsed = 1200;
                active = 2; /* DONE */
            }
        }
        return active;
    }

    public static final void paint(Graphics g) {
        if (active == 0) /* INACTIVE */
            return;
        int fromX, fromY, toX, toY, time;
        // Example: elapsed 900 takes the second leg with time 300, which places the back sprite
        // halfway from the mid point to the back point.
        if (elapsed < 600) {
            fromX = frontRange[0];
            fromY = frontRange[1];
            toX = midRange[0];
            toY = midRange[1];
            time = elapsed;
        } else {
            fromX = midRange[0];
            fromY = midRange[1];
            toX = backRange[0];
            toY = backRange[1];
            time = elapsed - 600;
        }
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        int cx = screenW >> 1;
        int cy = screenH >> 1;
        int frontH = frontSprite.getHeight();
        int topY = (screenH - frontH) >> 1;
        // On a 240-wide screen, x 255 maps to 239 and x 128 maps to 120.
        int startX = screenW * fromX >> 8;
        int endX = screenW * toX >> 8;
        int startY = topY + (frontH * fromY >> 8);
        int endY = topY + (frontH * toY >> 8);
        g.setColor(65793);
        g.fillRect(0, 0, screenW, screenH);
        frontSprite.paintAt(g, cx, cy);
        // The clip is saved here and restored after drawing, so the band clip does not affect
        // later drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(0, topY, screenW, frontH);
        backSprite.paintAt(g,
            startX + (endX - startX) * time / 600,
            startY + (endY - startY) * time / 600);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static int getPhase() {
        return active;
    }
}
