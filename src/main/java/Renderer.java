import javax.microedition.lcdui.Graphics;

/**
 * Paints Level's map tiles.
 */
public final class Renderer
{
    /**
     * Paints sequence tileId with its anchor at x, y. The shade is ignored: MicroEmulator's drawRGB
     * neither clips nor blends, so a shaded copy cannot be drawn into the map buffer.
     */
    public final void drawTile(Graphics g, int x, int y, int tileId, int shade)
    {
        Resources.getInstance().loadAnimation(tileId).paintAt(g, x, y);
    }
}
