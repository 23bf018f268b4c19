import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu flow's history, as the running MIDlet keeps it. */
public class HistoryTest
{
    /** Going back on the first screen, with nothing behind it, keeps the history empty, and the flow then goes on forward. */
    @Test
    public void backOnFirstScreenStaysAndFlowGoesOn() throws Exception
    {
        Host.start();
        assertTrue(Host.waitFor(21, 10000));
        // Read outside run so the runnable can use it as a final local.
        final Object flow = Host.field(DChocMIDlet.getInstance(), "screen");
        Host.run(new Runnable()
        {
            public void run()
            {
                try
                {
                    // -3 asks to go back. With an empty history the flow must stay where it is.
                    Host.invoke(PathFinder.class, flow, "moveTo", -3);
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(0, ((Integer)Host.field(flow, "historyLength")).intValue());
        // Fire still leads on to the next node, so the flow kept running.
        Host.key(53);
        assertTrue("sound question", Host.waitFor(16, 5000));
    }
}
