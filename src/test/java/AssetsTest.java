import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sequence files through Assets, FrameAnimation, Resources and Effects. No shipped
 * sequence has an image element, so two sequence files are written next to the test classes,
 * where Platform.loadData finds them, and both draw the shipped 6x6 PNG 0x50001 (0xD02020).
 */
public class AssetsTest
{
    private static final int A = 0x7FFF0;

    private static final int B = 0x7FFF1;

    /**
     * Anchor 4,4, box 20x20, one looping frame: no boxes, then an image element at 2,3 (local
     * slot 0) and a blue fillRect at 10,12 sized 3x2.
     */
    private static final short[] SEQUENCE = {4, 4, 20, 20, 1, 1, 0, 13, 1000, (short) 0xFF80,
            (short) 0x8080, 0, 0, 0, 2, 1, 2, 3, 0, 0, 2, 0, 0xFF, 10, 12, 3, 2};

    private static File dir;

    @BeforeClass
    public static void start() throws Exception
    {
        Host.start();
        // The res directory sits beside the compiled test class. toURI lets File read paths that
        // hold escaped characters such as spaces.
        dir = new File(new File(AssetsTest.class.getResource("/AssetsTest.class").toURI()).getParentFile(), "res");
        dir.mkdirs();
        // This must be written before SEQUENCE[14] changes, so that A keeps both elements.
        // SEQUENCE stays changed for the rest of the JVM.
        write(A, SEQUENCE.length);
        // B holds only the image element
        SEQUENCE[14] = 1;
        // Only the first 20 shorts (indices 0 to 19) are written, so B ends before the rectangle
        // element that starts at index 20. Index 14 was set to 1 above to match.
        write(B, 20);
    }

    @AfterClass
    public static void removeFiles()
    {
        new File(dir, Integer.toHexString(A)).delete();
        new File(dir, Integer.toHexString(B)).delete();
        // File.delete removes res only if it is empty, so a directory that also holds other files
        // stays.
        dir.delete();
    }

    /** A loaded sequence paints its image and its rectangle where the anchor puts them. */
    @Test
    public void sequencePaintsWhereHeaderSays() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                FrameAnimation animation = new FrameAnimation(Assets.load(A, true));
                Image image = Image.createImage(40, 40);
                animation.paintAt(image.getGraphics(), 20, 20);
                animation.release();
                // Elements start at 16,16
                assertEquals(0xD02020, pixel(image, 18, 19));
                // The 6x6 image at 2,3 covers 18..23 by 19..24. 17,19 is just left of it and keeps
                // the white of a new mutable image.
                assertEquals(0xD02020, pixel(image, 23, 24));
                assertEquals(0xFFFFFF, pixel(image, 17, 19));
                // The 3x2 rectangle at 10,12 covers 26..28 by 28..29. 29,29 is one past its right
                // edge.
                assertEquals(0x0000FF, pixel(image, 26, 28));
                assertEquals(0x0000FF, pixel(image, 28, 29));
                assertEquals(0xFFFFFF, pixel(image, 29, 29));
            }
        });
    }

    /**
     * Two sequences share one image slot; it stays while either is held, is dropped with the
     * last, and comes back on the next load, at once or through the loading queue.
     */
    @Test
    public void sharedImageSlotLivesUntilLastRelease() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                short[] a = Assets.load(A, true);
                short[] b = Assets.load(B, true);
                // Index 18 holds the image element's slot. After loading, A and B give the same
                // value, which then indexes Assets.images.
                int slot = a[18];
                assertEquals(slot, b[18]);
                FrameAnimation first = new FrameAnimation(a);
                FrameAnimation second = new FrameAnimation(b);
                first.release();
                assertNotNull(Assets.images.elementAt(slot));
                second.release();
                assertNull(Assets.images.elementAt(slot));
                // With false the image is not read at once: the slot stays empty and one load
                // waits in the queue until loadNext.
                Assets.load(A, false);
                assertNull(Assets.images.elementAt(slot));
                assertEquals(1, Assets.pendingCount());
                Assets.loadNext();
                assertNotNull(Assets.images.elementAt(slot));
                assertEquals(0, Assets.count());
                Assets.releaseUnused();
                Assets.load(B, true);
                assertNotNull(Assets.images.elementAt(slot));
            }
        });
    }

    /** Resources keeps one animation per id, and after releaseAll it builds new ones. */
    @Test
    public void resourcesOneInstancePerIdAcrossReleaseAll() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                Resources resources = Resources.getInstance();
                FrameAnimation animation = resources.loadAnimation(A);
                assertSame(animation, resources.loadAnimation(A));
                assertNull(resources.loadAnimation(-1));
                resources.releaseAll();
                assertFalse(animation.isLoaded());
                FrameAnimation again = Resources.getInstance().loadAnimation(A);
                assertNotSame(animation, again);
                assertTrue(again.isLoaded());
                Resources.getInstance().releaseAll();
            }
        });
    }

    /** Effects tiles its box over the clip with one cell anchored at x, y. */
    @Test
    public void effectsTilesTheClip() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                Effects.load(A);
                Image image = Image.createImage(40, 40);
                Effects.draw(image.getGraphics(), 18, 18);
                Effects.release(false);
                // Cells start at -6, 14 and 34, each with its rectangle at 10,12
                assertEquals(0x0000FF, pixel(image, 4, 6));
                assertEquals(0x0000FF, pixel(image, 24, 26));
                assertEquals(0xD02020, pixel(image, 16, 17));
            }
        });
    }

    /** The effect pool keeps five animation types: a sixth type is dropped, the others run. */
    @Test
    public void effectPoolDropsASixthType() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                // EffectPool is static and shared by every test in the JVM, so it is reset before
                // and after.
                EffectPool.reset();
                int[] types = {A, B, 0x600B8, 0x6002A, 0x60000, 0x60001};
                for (int i = 0; i < types.length; i++)
                {
                    EffectPool.spawn(types[i], 10, 10);
                }
                // Six distinct types were spawned and only five slots are busy.
                assertEquals(5, busySlots());
                // Rendering with one type dropped must still run without an exception.
                EffectPool.render(Image.createImage(40, 40).getGraphics(), 0, 0);
                EffectPool.reset();
            }
        });
    }

    /** A route whose points all coincide leaves one effect per point where they stand. */
    @Test
    public void routeOfOnePlaceStaysPut() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                WaypointAnimator.start(new int[][] {{5, 5}, {5, 5}, {5, 5}}, 4);
                WaypointAnimator.tick(60);
                assertEquals(4, busySlots());
                WaypointAnimator.reset();
            }
        });
    }

    /** The number of running effects in EffectPool. */
    private static int busySlots()
    {
        int[][] slots = (int[][]) Host.field(EffectPool.class, "slots");
        int busy = 0;
        for (int i = 0; i < slots.length; i++)
        {
            // A slot whose first value is -1 is free.
            if (slots[i][0] != -1)
            {
                busy++;
            }
        }
        return busy;
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB. The mask drops alpha so results compare with 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    /** Writes the first n shorts of SEQUENCE as resource id, drawing image 0x50001. */
    private static void write(int id, int n) throws Exception
    {
        // The file name is the id in lowercase hex, as Integer.toHexString gives it, for example
        // "7fff0".
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, Integer.toHexString(id))));
        // File layout: short 1, int image id 0x50001, short count n, then the n shorts. All are
        // big-endian, as DataOutputStream writes them.
        out.writeShort(1);
        out.writeInt(0x50001);
        out.writeShort(n);
        for (int i = 0; i < n; i++)
        {
            out.writeShort(SEQUENCE[i]);
        }
        out.close();
    }
}
