import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A hole of the running game, played through the real Level. */
public class LevelTest
{
    /**
     * Written on the display thread and read on the test thread; Vector's methods are
     * synchronized.
     */
    private static final Vector events = new Vector();
    private static EvolutionScreen board;
    private static Level level;

    /**
     * The first hole (res/10001, 10 seconds) is lost by time out when a weak shot stops short and
     * the clock runs down, and won (event 4, holed) on the retry when the shot is charged right.
     */
    @Test
    public void holeIsLostWhenTimeRunsOutAndWonWhenChargedRight() throws Exception
    {
        board = (EvolutionScreen)Host.field(Host.field(Host.start(), "screen"), "board");
        level = (Level)Host.field(board, "battleView");
        Host.run(new Runnable()
        {
            public void run()
            {
                // Records each event id and still forwards it to the board, so the game goes on as
                // without the test. It is set on the display thread.
                level.setListener(new MenuListener()
                {
                    public void onDialogResult(int id, GameObject item)
                    {
                        events.addElement(new Integer(id));
                        board.onDialogResult(id, item);
                    }
                });
            }
        });
        toTee();
        // Released as soon as any charge shows, so the shot stops short.
        shoot(1);
        assertTrue("ball rests short", waitEvent(3, 5000));
        assertTrue("time out", waitEvent(6, 15000));
        assertFalse(events.contains(new Integer(4)));
        // Cleared so the retry is judged only on its own events.
        events.removeAllElements();
        toTee();
        // power 279-409 drops the ball in the hole; the release lands a frame or two later
        shoot(285);
        assertTrue("holed", waitEvent(4, 8000));
        assertFalse(events.contains(new Integer(6)));
    }

    /**
     * Presses 5 through the menus, map and dialogs (the right soft key skips the first-play pages,
     * node 34) until the game aims at the tee on two looks in a row.
     */
    private static void toTee() throws Exception
    {
        for(int i = 0, ready = 0; ready < 2; i++, Thread.sleep(100))
        {
            // Gives up after 400 looks, about 40 s.
            assertTrue("tee, at node " + Host.node(), i < 400);
            // Node 28 with board state 2 means a hole is being played. Level state 0, seen on two
            // looks 100 ms apart, means it is aiming at the tee.
            boolean playing = Host.node() == 28 && ((Integer)Host.field(board, "state")).intValue() == 2;
            ready = playing && level.getState() == 0 ? ready + 1 : 0;
            if(!playing)
                Host.key(Host.node() == 34 ? -7 : 53);
        }
    }

    /** Holds 5 until the charge reaches power, then lets go. */
    private static void shoot(int power) throws Exception
    {
        press("keyPressed");
        // Waits at most 400 × 5 ms = 2 s, then releases whatever the charge is.
        for(int i = 0; i < 400 && level.getCharge() < power; i++)
            Thread.sleep(5);
        press("keyReleased");
    }

    private static void press(String name) throws Exception
    {
        Host.invoke(Canvas.class, Platform.canvas, name, 53);
    }

    private static boolean waitEvent(int id, int ms) throws Exception
    {
        for(int i = 0; i < ms / 20 && !events.contains(new Integer(id)); i++)
            Thread.sleep(20);
        return events.contains(new Integer(id));
    }
}
