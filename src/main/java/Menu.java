import javax.microedition.lcdui.Graphics;

/**
 * Full-screen shutter transition drawn over the caller's scene: opening uncovers the screen,
 * closing covers it and leaves it covered.
 */
public final class Menu
{
    /** 0 opens (cover 1 to 0), 1 closes (cover 0 to 1). */
    private static int kind;

    /** Length of the run in milliseconds. */
    private static int duration;

    /** Time run so far. */
    private static int elapsed;

    /** 0 idle, 1 running, 2 finished. */
    private static int state;

    /**
     * Starts a transition.
     * @param type 0 opens, 1 closes.
     * @param ms Length in milliseconds.
     * @param unused Always null.
     */
    public static void start(int type, int ms, Object unused)
    {
        kind = type;
        duration = ms;
        elapsed = 0;
        state = 1;
    }

    /**
     * Advances the transition.
     * @param dt Elapsed time in milliseconds.
     * @return 0 idle, 1 running, 2 finished (until the next start).
     */
    public static int update(int dt)
    {
        // Time only adds up while running. Finished stays reported, and elapsed stays frozen,
        // until start resets both.
        if (state == 1 && (elapsed += dt) >= duration)
        {
            state = 2;
        }
        return state;
    }

    /** Paints the cover: 16-pixel shutters of 0x010101 over the whole screen. */
    public static void paint(Graphics g)
    {
        if (state != 0)
        {
            // Elapsed is capped at duration, so a last step that overshoots still gives at most 16
            // rows. For example, 250 ms of 1000 gives 4 of the 16 rows.
            int cover = (Math.min(elapsed, duration) << 4) / duration;
            if (kind == 0)
            {
                // Opening runs the same cover backwards, from 16 rows down to 0.
                cover = 16 - cover;
            }
            g.setColor(0x010101);
            for (int y = 0; y < Platform.getHeight(); y += 16)
            {
                g.fillRect(0, y, Platform.getWidth(), cover);
            }
        }
    }
}
