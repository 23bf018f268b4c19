import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu flow, as the running MIDlet follows it from its start node. */
public class FlowTest
{
    /** The splash leads to the sound question and the main menu, and play leads to the course map. */
    @Test
    public void startReachesMainMenuAndCourseMap() throws Exception
    {
        Host.start();
        assertTrue(Host.waitFor(21, 10000));
        // 53 is what Platform.mapKey makes of fire, and it passes 53 through unchanged, so each
        // press acts as fire.
        Host.key(53);
        assertTrue("sound question", Host.waitFor(16, 5000));
        Host.key(53);
        assertTrue("main menu", Host.waitFor(0, 5000));
        Host.key(53);
        assertTrue("play menu", Host.waitFor(2, 5000));
        Host.key(53);
        assertTrue("hints question", Host.waitFor(15, 5000));
        Host.key(53);
        assertTrue("course map", Host.waitFor(33, 10000));
    }

    /** On the course map's side panel, a skip in the reveal wait goes straight on to expand. */
    @Test
    public void mapPanelSkipCutsRevealShort() throws Exception
    {
        Host.start();
        Host.run(new Runnable()
        {
            public void run()
            {
                DialogTransition.init(Platform.getFont());
                // DialogTransition is static, so it is reset before driving it from hidden.
                DialogTransition.reset();
                DialogTransition.selectSprite(0);
                DialogTransition.setTitle("hint");
                // hidden, slide, expand, shown; skip contracts, which ends in reveal
                DialogTransition.update(0);
                DialogTransition.update(350);
                DialogTransition.update(350);
                DialogTransition.skip();
                DialogTransition.update(350);
                // State 1 is the reveal wait that the contract ends in.
                assertEquals(1, state());
                DialogTransition.skip();
                DialogTransition.update(40);
                // A skip in the reveal wait reaches state 5, expand, within one 40 ms update.
                assertEquals(5, state());
            }
        });
    }

    private static int state()
    {
        // state is a static int, read by reflection as a boxed Integer.
        return ((Integer)Host.field(DialogTransition.class, "state")).intValue();
    }
}
