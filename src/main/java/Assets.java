import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads sequences from resource files and keeps the images they draw in one global slot table.
 * A file holds u16 imageCount, imageCount s32 image ids, u16 n and n s16 sequence entries; its
 * image elements name a local index into the id list, rewritten here to the global slot.
 */
public final class Assets
{
    /**
     * Slot index to Image. Slots never move; a released slot is set to null and reloaded by the
     * next load of a sequence that uses it.
     */
    public static Vector images = new Vector();

    /** Slot index to the Integer resource id of its image. */
    private static Vector imageIds = new Vector();

    /**
     * Reference count per slot, indexed like images. It grows by doubling whenever a new slot
     * reaches its length, so every slot always has a count.
     */
    private static int[] references = new int[64];

    /** Integer image id to Integer slot, so sequences that share an image share its slot. */
    private static Hashtable slotOfImage = new Hashtable();

    /**
     * Integer sequence id to its parsed short[]. Cached copies already hold global slots in their
     * image elements.
     */
    private static Hashtable sequences = new Hashtable();

    /** Integer sequence id to the int[] of global slots its images use. */
    private static Hashtable sequenceSlots = new Hashtable();

    /** Integer slots waiting for loadNext; entries before loaded are done. */
    private static Vector queue = new Vector();

    /**
     * Index of the next queue entry for loadNext.
     */
    private static int loaded;

    /**
     * Returns the sequence of resource id, parsed once and cached, or null when the resource is
     * missing. Its images that are not in memory load now, or with now false join the queue.
     */
    public static short[] load(int id, boolean now)
    {
        Integer key = new Integer(id);
        short[] sequence = (short[]) sequences.get(key);
        int[] slots;
        if (sequence == null)
        {
            byte[] data = Platform.loadData(id);
            if (data == null)
            {
                return null;
            }
            // The count is unsigned; the mask keeps counts above 32767 from turning negative.
            slots = new int[readShort(data, 0) & 0xFFFF];
            int pos = 2;
            for (int i = 0; i < slots.length; i++, pos += 4)
            {
                // Big-endian s32. The low half is masked so its sign does not spill into the high
                // half; bytes 00 01 FF FE give 65536 | 65534 = 131070.
                Integer imageId = new Integer(readShort(data, pos) << 16 | readShort(data, pos + 2) & 0xFFFF);
                Integer slot = (Integer) slotOfImage.get(imageId);
                if (slot == null)
                {
                    // A new slot is appended to images and imageIds together, so a slot is the
                    // same position in both. The image stays null until it is loaded.
                    slot = new Integer(images.size());
                    slotOfImage.put(imageId, slot);
                    images.addElement(null);
                    imageIds.addElement(imageId);
                    // Doubling keeps a count for every slot; slot 64 grows the table from 64 to
                    // 128 entries.
                    if (slot.intValue() >= references.length)
                    {
                        int[] grown = new int[references.length * 2];
                        System.arraycopy(references, 0, grown, 0, references.length);
                        references = grown;
                    }
                }
                slots[i] = slot.intValue();
            }
            // pos is now past the id list, at 2 + 4 * imageCount.
            sequence = new short[readShort(data, pos) & 0xFFFF];
            for (int i = 0; i < sequence.length; i++)
            {
                sequence[i] = readShort(data, pos + 2 + i * 2);
            }
            // Local indices are rewritten before caching, so a cached sequence is rewritten
            // exactly once and later loads reuse its global slots.
            visitImages(sequence, 0, slots);
            sequences.put(key, sequence);
            sequenceSlots.put(key, slots);
        }
        else
        {
            slots = (int[]) sequenceSlots.get(key);
        }
        for (int i = 0; i < slots.length; i++)
        {
            int slot = slots[i];
            // Only empty slots load. Images shared with other sequences are reused, and slots
            // emptied by releaseUnused reload here.
            if (images.elementAt(slot) == null)
            {
                Integer entry = new Integer(slot);
                if (now)
                {
                    // A queued entry for this slot is then skipped by the null check in loadNext.
                    images.setElementAt(Platform.loadImage(((Integer) imageIds.elementAt(slot)).intValue()), slot);
                }
                else if (queue.indexOf(entry, loaded) < 0)
                {
                    queue.addElement(entry);
                }
            }
        }
        return sequence;
    }

    /**
     * One sequence per id, in order; an entry is null where the resource is missing.
     */
    public static short[][] loadFrames(int[] ids, boolean now)
    {
        short[][] result = new short[ids.length][];
        for (int i = 0; i < ids.length; i++)
        {
            result[i] = load(ids[i], now);
        }
        return result;
    }

    /**
     * The number of queued images; it stays the same while the queue drains and drops to 0 after
     * the last loadNext.
     */
    public static int count()
    {
        // Paired with pendingCount, this gives the progress of the current batch.
        return queue.size();
    }

    /** The number of queued images not loaded yet. */
    public static int pendingCount()
    {
        return queue.size() - loaded;
    }

    /**
     * Loads the next queued image, unless a load with now set got there first; the queue empties
     * after its last entry.
     */
    public static void loadNext()
    {
        if (loaded < queue.size())
        {
            int slot = ((Integer) queue.elementAt(loaded++)).intValue();
            if (images.elementAt(slot) == null)
            {
                images.setElementAt(Platform.loadImage(((Integer) imageIds.elementAt(slot)).intValue()), slot);
            }
        }
        // Once every entry is done the queue resets, so it does not grow across batches. This also
        // runs on an empty queue.
        if (loaded == queue.size())
        {
            queue.removeAllElements();
            loaded = 0;
        }
    }

    /**
     * Adds delta to the count of every slot an image element of sequence names, once per element
     * of each frame.
     */
    public static void adjustReferences(short[] sequence, int delta)
    {
        // A null sequence is ignored, so the result of a missing load can be passed straight in.
        if (sequence != null)
        {
            visitImages(sequence, delta, null);
        }
    }

    /** Drops the image of every slot whose count is 0 or less. */
    public static void releaseUnused()
    {
        // A released slot keeps its id and slot number, so a later load of a sequence that uses it
        // reloads the image.
        for (int i = images.size(); --i >= 0; )
        {
            if (references[i] <= 0)
            {
                images.setElementAt(null, i);
            }
        }
    }

    /** Forgets every slot, sequence and queued image. */
    public static void clear()
    {
        images.removeAllElements();
        imageIds.removeAllElements();
        references = new int[64];
        slotOfImage.clear();
        sequences.clear();
        sequenceSlots.clear();
        queue.removeAllElements();
        loaded = 0;
    }

    /**
     * Renders frame 0 of sequence id at scale / 1024 into an image whose background is
     * transparent. Returns null when the resource is missing or is a PNG, whose first byte is
     * 0x89.
     */
    public static Image createImage(int id, int unused, int scale)
    {
        // The raw bytes are checked before load so that a PNG resource is never parsed as a
        // sequence.
        byte[] data = Platform.loadData(id);
        if (data == null || data[0] == (byte) 0x89)
        {
            return null;
        }
        // Loaded now so that every image is in memory before painting. Header entries 2 and 3 are
        // the box size.
        short[] sequence = load(id, true);
        int width = sequence[2];
        int height = sequence[3];
        Image canvas = Image.createImage(width, height);
        Graphics g = canvas.getGraphics();
        // Magenta marks the pixels that become transparent
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, width, height);
        FrameAnimation animation = new FrameAnimation(sequence, false);
        animation.paintAt(g, sequence[0], sequence[1]);
        animation.release();
        // Mutable images are opaque, so only the RGB bits are compared with magenta below.
        int[] source = new int[width * height];
        canvas.getRGB(source, 0, width, 0, 0, width, height);
        // scale is in 1024ths: width 40 at scale 512 gives 20. A result of 0 skips the loops below
        // and their divisions.
        int scaledWidth = width * scale >> 10;
        int scaledHeight = height * scale >> 10;
        int[] pixels = new int[scaledWidth * scaledHeight];
        for (int y = 0; y < scaledHeight; y++)
        {
            for (int x = 0; x < scaledWidth; x++)
            {
                // Nearest-neighbour sampling; with height 40 and scaledHeight 20, row 3 reads
                // source row 6.
                int pixel = source[y * height / scaledHeight * width + x * width / scaledWidth];
                // Magenta becomes fully transparent black. Other pixels keep their colour, and
                // createRGBImage with processAlpha true keeps their alpha.
                pixels[y * scaledWidth + x] = (pixel & 0xFFFFFF) == 0xFF00FF ? 0 : pixel;
            }
        }
        return Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
    }

    public static void fillEllipse(Graphics g, int x, int y, int width, int height)
    {
        g.fillArc(x, y, width, height, 0, 360);
    }

    /** Fills count triangles of six shorts each (x1, y1, x2, y2, x3, y3) from data[pos]. */
    public static void fillTriangles(Graphics g, int left, int top, short[] data, int pos, int count)
    {
        // A count of 0 or less draws nothing.
        while (--count >= 0)
        {
            g.fillTriangle(left + data[pos], top + data[pos + 1], left + data[pos + 2], top + data[pos + 3],
                    left + data[pos + 4], top + data[pos + 5]);
            pos += 6;
        }
    }

    /**
     * 1024 steps a turn, 32768 is 1.0. MathUtil's table holds the cosine at index 0, so its cos
     * gives the sine; MathUtil.initTables must have run.
     */
    public static int sin(int angle)
    {
        // The shift rescales MathUtil's range to 32768 for 1.0, so a MathUtil value of 1024
        // becomes 32768.
        return MathUtil.cos(angle) << 5;
    }

    public static int cos(int angle)
    {
        // MathUtil.sin gives the cosine here for the same reason.
        return MathUtil.sin(angle) << 5;
    }

    private static short readShort(byte[] data, int pos)
    {
        // Big-endian signed; the low byte is masked so its sign does not spread into the high
        // byte.
        return (short) (data[pos] << 8 | data[pos + 1] & 0xFF);
    }

    /**
     * Walks the image elements of every frame. With slots set it rewrites each local index to its
     * global slot, once per element even when frames share content; otherwise it adds delta to
     * the count of each slot.
     */
    private static void visitImages(short[] sequence, int delta, int[] slots)
    {
        // Frames may point at the same element data. Without this mark, a rewritten slot would be
        // read again as a local index and remapped.
        boolean[] done = slots == null ? null : new boolean[sequence.length];
        for (int frame = sequence[4]; --frame >= 0; )
        {
            // Frame table entries are six shorts from index 7, and the first holds the element
            // offset without its top bit; frame 2 reads entry 19.
            int pos = sequence[7 + frame * 6] & 0x7FFF;
            // Header boxes are five shorts each
            pos += sequence[pos] * 5 + 1;
            // The element count follows the boxes.
            for (int elements = sequence[pos++]; --elements >= 0; )
            {
                int type = sequence[pos++];
                if (type == 1)
                {
                    // An image element is four shorts after its type, and the slot is the third.
                    int at = pos + 2;
                    if (slots == null)
                    {
                        // delta may be negative; releaseUnused treats counts of 0 or less as
                        // unused.
                        references[sequence[at]] += delta;
                    }
                    else if (!done[at])
                    {
                        sequence[at] = (short) slots[sequence[at]];
                        done[at] = true;
                    }
                    pos += 4;
                }
                else if (type >= 2 && type <= 5)
                {
                    // Types 2 to 5 take six shorts each.
                    pos += 6;
                }
                else
                {
                    // Colour pair, triangle count, then six shorts per triangle
                    pos += 3 + sequence[pos + 2] * 6;
                }
            }
        }
    }
}
