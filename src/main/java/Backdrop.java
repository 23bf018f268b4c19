/*
 * Loads a fixed list of looping sprite animations, advances them by elapsed time and paints them
 * all at the screen centre over a two-band gradient. loadSprites must run before updateSprites or
 * drawBackdrop, since both walk the shared sprites array.
 */
import javax.microedition.lcdui.Graphics;

public final class Backdrop
{
    private static final int[] spriteIds = {
        0x60009, 0x60027, 0x60008, 0x6000e
    };

    private static FrameAnimation[] sprites;

    public static final void loadSprites()
    {
        sprites = new FrameAnimation[spriteIds.length];

        for(int i = 0; i < spriteIds.length; ++i)
        {
            sprites[i] =
                new FrameAnimation(Assets.load(spriteIds[i],
                                   true), true);
        }
    }

    public static final void updateSprites(int dt)
    {
        for(int i = 0; i < sprites.length; ++i)
            sprites[i].advance(dt);
    }

    public static final void drawBackdrop(Graphics g)
    {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int halfWidth = width >> 1;
        // y is both the split line and the height of each band, e.g. a 208-pixel screen gives two
        // 104-pixel bands.
        int y = height >> 1;
        Form.drawGradient(g, 0, 0, width, y, 0x44e3ff, 0xffffff, 5);
        Form.drawGradient(g, 0, y, width, y, 0x87ed73, 0x52993e, 5);

        for(int i = 0; i < sprites.length; ++i)
            sprites[i].paintAt(g, halfWidth, y);
    }
}
