import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints Level's map tiles, shaded.
 */
public final class Renderer
{
    /** Shaded tile images by tileId << 8 | shade. */
    private Hashtable shaded = new Hashtable();

    /**
     * Paints sequence tileId with its anchor at x, y. Shade 128 leaves it unchanged; lower values
     * darken it and higher ones brighten it. A shaded tile is drawn as an image, which is clipped
     * and blended into the map buffer (drawRGB is neither, on MicroEmulator).
     */
    public final void drawTile(Graphics g, int x, int y, int tileId, int shade)
    {
        FrameAnimation tile = Resources.getInstance().loadAnimation(tileId);
        if (shade == 128)
        {
            tile.paintAt(g, x, y);
            return;
        }
        // Shade must stay within 0..255 to keep to the low byte. Tile 0x50001 at shade 96 uses key
        // 0x5000160.
        Integer key = new Integer(tileId << 8 | shade);
        Image image = (Image) shaded.get(key);
        if (image == null)
        {
            image = Assets.createImage(tileId, 0, 1024);
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++)
            {
                int p = pixels[i];
                // Each channel is scaled by shade/128 and capped at 255. At shade 192, 200 becomes
                // 300 and is capped to 255. At shade 64, 200 becomes 100.
                int r = Math.min(255, (p >> 16 & 0xFF) * shade >> 7);
                int gr = Math.min(255, (p >> 8 & 0xFF) * shade >> 7);
                int b = Math.min(255, (p & 0xFF) * shade >> 7);
                // Alpha is kept, so transparent pixels stay transparent.
                pixels[i] = p & 0xFF000000 | r << 16 | gr << 8 | b;
            }
            image = Image.createRGBImage(pixels, w, h, true);
            shaded.put(key, image);
        }
        // The image is anchored top-left, so the tile origin is subtracted to match where paintAt
        // places it.
        g.drawImage(image, x - tile.getOriginX(), y - tile.getOriginY(), Graphics.TOP | Graphics.LEFT);
    }

    /** Drops the shaded tiles. */
    public final void clear()
    {
        shaded.clear();
    }
}
