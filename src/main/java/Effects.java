import javax.microedition.lcdui.Graphics;

/**
 * The full-screen background animation behind the help pages and the achievements, tiled over
 * the clip area.
 */
public final class Effects
{
    private static FrameAnimation background;

    public static void load(int id)
    {
        // Loaded now so that all tiles are in memory before the first draw.
        background = new FrameAnimation(Assets.load(id, true), true);
    }

    public static void release(boolean unused)
    {
        // Safe to call before load or twice.
        if (background != null)
        {
            background.release();
        }
        background = null;
    }

    /**
     * Fills the clip with cells of the box size (header entries 2 and 3), one of them anchored at
     * x, y.
     */
    public static void draw(Graphics g, int x, int y)
    {
        // load must have run, or background is null here.
        int width = background.getWidth();
        int height = background.getHeight();
        int anchorX = background.getOriginX();
        int anchorY = background.getOriginY();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // Left and top edge of the first cell, at or before the clip edge
        int left = (x - anchorX - clipX) % width;
        // Java's % keeps the dividend's sign, so a positive remainder moves one cell back. With
        // width 16, 20 gives 4 and then -12, while -20 stays -4.
        if (left > 0)
        {
            left -= width;
        }
        int top = (y - anchorY - clipY) % height;
        if (top > 0)
        {
            top -= height;
        }
        for (int cellY = clipY + top; cellY < clipY + g.getClipHeight(); cellY += height)
        {
            for (int cellX = clipX + left; cellX < clipX + g.getClipWidth(); cellX += width)
            {
                // paintAt takes the anchor point, so the origin is added back to the cell's
                // top-left.
                background.paintAt(g, cellX + anchorX, cellY + anchorY);
            }
        }
    }
}
