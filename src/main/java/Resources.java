import java.util.Vector;

/**
 * The animation cache every screen shares: one FrameAnimation per resource id, plus the ids Level
 * requests before its loading phases.
 */
public final class Resources extends IntObjectMap
{
    private static Resources instance;

    private Vector requested = new Vector();

    private Resources()
    {
        super(64);
    }

    /** releaseAll drops the instance, so the next call starts an empty cache. */
    public static Resources getInstance()
    {
        if (instance == null)
        {
            instance = new Resources();
        }
        return instance;
    }

    /**
     * Returns the same animation for the same id until releaseAll, or null for id -1. The
     * sequence header decides whether it loops.
     */
    public final FrameAnimation loadAnimation(int id)
    {
        if (id == -1)
        {
            return null;
        }
        FrameAnimation animation = (FrameAnimation) get(id);
        if (animation == null)
        {
            // The animation is built once per id and shared by every caller until releaseAll.
            animation = new FrameAnimation(Assets.load(id, true));
            put(id, animation);
        }
        return animation;
    }

    /** Remembers ids for loadStep, skipping -1. */
    public final void request(int[] ids)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] != -1)
            {
                requested.addElement(new Integer(ids[i]));
            }
        }
    }

    /**
     * Step 0..100 loads its share of the requested ids; step 100 loads the rest and forgets the
     * list.
     */
    public final void loadStep(int step)
    {
        int count = requested.size();
        // Step s loads indices count*s/101 up to, but not including, count*(s+1)/101. With 50 ids,
        // steps 0 and 1 load none and step 2 loads index 0. Only a run of every step from 0 to 100
        // covers all ids, ending at count*101/101 = count.
        for (int i = count * step / 101; i < count * (step + 1) / 101; i++)
        {
            loadAnimation(((Integer) requested.elementAt(i)).intValue());
        }
        if (step == 100)
        {
            // Until step 100 runs, the list is kept, and a later request adds to it.
            requested.removeAllElements();
        }
    }

    /** Releases every cached animation; getInstance then builds a new cache. */
    public final void releaseAll()
    {
        release(true);
        // Dropping the instance keeps a released cache from being handed out again.
        instance = null;
    }
}
