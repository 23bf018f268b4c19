import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Platform's input, commands, texts and records, in the running MIDlet. */
public class PlatformTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start();
    }

    /**
     * A key reaches the MIDlet's onKeyEvent as (code, 0) when pressed and (code, 1) when released; a
     * soft key sends (the command shown on its side, 3) once, and nothing while that side is empty.
     * A back command goes right and an OK command left, and the first one shown on a side keeps it.
     * A form put in place of the sound question's records what the frame's queue hands over.
     */
    @Test
    public void keysReachMidletAsCodeAndType() throws Exception
    {
        assertTrue(Host.waitFor(16, 15000));
        final StringBuffer got = new StringBuffer();
        Host.run(new Runnable()
        {
            public void run()
            {
                try
                {
                    Object screen = Host.field(DChocMIDlet.getInstance(), "screen");
                    Field frame = PathFinder.class.getDeclaredField("currentFrame");
                    frame.setAccessible(true);
                    Object shown = frame.get(screen);
                    // Put in place of the current frame, so keys land in this recorder.
                    frame.set(screen, new Form()
                    {
                        public void handleInput(int code, int type)
                        {
                            got.append(code).append(',').append(type).append(' ');
                        }
                    });
                    Platform.clearCommands();
                    Platform.setSoftKey(5, 0);
                    // 5 is a back command and goes right even though slot 0 was asked for. 1, an
                    // OK command, takes the left side. 11 comes after 1, so it is not shown.
                    Platform.setSoftKey(1, 0);
                    Platform.setSoftKey(11, 0);
                    Host.key(49);
                    // The expected "1,3 5,3" shows that -6 sends the left side's command and -7
                    // the right side's.
                    Host.key(-6);
                    Host.key(-7);
                    // With both sides empty, the next two presses must send nothing.
                    Platform.clearCommands();
                    Host.key(-6);
                    Host.key(-7);
                    // Keys are queued and handed to the frame only here, so this must come before
                    // the original frame is put back.
                    Platform.beginFrame();
                    frame.set(screen, shown);
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        // Digit 49 gives a press (type 0) and a release (type 1). Each soft key gives one command
        // (type 3).
        assertEquals("49,0 49,1 1,3 5,3 ", got.toString());
    }

    /** The command table loaded at start gives each command its kind: 5 is back, 0 selects, 3 is undefined. */
    @Test
    public void commandTableGivesKinds()
    {
        assertEquals(2, Platform.getAction(5));
        assertEquals(8, Platform.getAction(0));
        assertEquals(0, Platform.getAction(3));
    }

    /**
     * The device's arrows and fire map to 50, 52, 53, 54 and 56; digits, '#', '*', command ids and
     * codes that are no keys come back unchanged, without an exception.
     */
    @Test
    public void mapKeyMapsArrowsAndFireOnly()
    {
        int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN};
        int[] keys = {50, 52, 53, 54, 56};
        for(int i = 0; i < actions.length; i++)
            assertEquals(keys[i], Platform.mapKey(Platform.canvas.getKeyCode(actions[i])));
        // These include 100000 and Integer.MIN_VALUE, which are no key codes; they must pass
        // through without an exception.
        int[] same = {48, 51, 57, 35, 42, 0, 5, 32, 100000, Integer.MIN_VALUE};
        for(int i = 0; i < same.length; i++)
            assertEquals(same[i], Platform.mapKey(same[i]));
    }

    /** A text is found by its id (-1 and ids past the table give null, -2 gives ""), and format fills every {0} and {1}. */
    @Test
    public void textsAreFoundAndFormatted()
    {
        // Text 145 holds the {0} and {1} that become "3" and "18".
        assertEquals("\u8fdb\u5ea6\uff1a3/18", Platform.format(Platform.getText(145), new String[] {"3", "18"}));
        assertNull(Platform.getText(-1));
        assertNull(Platform.getText(100000));
        assertEquals("", Platform.getText(-2));
        // Every {0} is filled, not just the first.
        assertEquals("7-7", Platform.format("{0}-{0}", new String[] {"7"}));
        assertNull(Platform.format(null, new String[] {"7"}));
    }

    /** A saved record reads back, a second save replaces it, and saving null deletes the store. */
    @Test
    public void recordIsSavedReplacedAndDeleted()
    {
        // Record stores live in the fresh user.home that Host.start sets up, so this store starts
        // absent in each JVM.
        Platform.saveRecord("tpftest", new byte[] {1, 2, 3}, 1);
        assertArrayEquals(new byte[] {1, 2, 3}, Platform.loadRecord("tpftest"));
        Platform.saveRecord("tpftest", new byte[] {9}, 0);
        assertArrayEquals(new byte[] {9}, Platform.loadRecord("tpftest"));
        // Saving null deletes the store, so the load after it gives null.
        Platform.saveRecord("tpftest", null, 0);
        assertNull(Platform.loadRecord("tpftest"));
    }
}
