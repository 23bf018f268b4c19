import javax.microedition.lcdui.Graphics;

/**
 * Paints Level's map tiles, shaded through an ImageTransformer.
 */
public final class Renderer
{
    private ImageTransformer transformer;

    /**
     * Paints sequence tileId with its anchor at x, y. Shade 128 leaves it unchanged; lower values
     * darken it and higher ones brighten it.
     */
    public final void drawTile(Graphics g, int x, int y, int tileId, int shade)
    {
        FrameAnimation tile = Resources.getInstance().loadAnimation(tileId);
        if (shade == 128)
        {
            tile.paintAt(g, x, y);
            return;
        }
        if (transformer == null)
        {
            transformer = new ImageTransformer();
        }
        transformer.resize(tile.getOriginX(), tile.getOriginY(), tile.getWidth(), tile.getHeight(), true);
        tile.paintAt(transformer.getGraphics(), tile.getWidth(), tile.getHeight());
        // The same shade in every channel; 0x80 is neutral
        transformer.setTint(0xFF000000 | shade * 0x010101);
        transformer.draw(g, null, 0, x, y);
    }

    /** Drops the shading buffers. */
    public final void clear()
    {
        transformer = null;
    }
}
