import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The purchase and the score upload of the running game, answered by the SDK stand-ins. */
public class StubsTest
{
    private static Object screen;
    private static EvolutionScreen board;

    /** Starts the game on a record store of its own and walks the flow to the main menu. */
    @BeforeClass
    public static void start() throws Exception
    {
        screen = Host.field(Host.start(), "screen");
        board = (EvolutionScreen)Host.field(screen, "board");
        assertTrue(Host.waitFor(21, 10000));
        Host.key(53);
        assertTrue(Host.waitFor(16, 5000));
        Host.key(53);
        assertTrue("main menu", Host.waitFor(0, 5000));
    }

    /**
     * Holes after slot 6 stay locked (link 48): the fee screen's send (event 10) ends unpaid. Only
     * payments reported to the game unlock them, once their count reaches the tries (two without SMS).
     */
    @Test
    public void onlyReportedPaymentsUnlockLaterHoles() throws Exception
    {
        final Payment payment = (Payment)Host.field(board, "payment");
        Field result = StageMap.class.getDeclaredField("resultCode");
        result.setAccessible(true);
        // The static field keeps this value for every later test in this JVM, so the finally block
        // puts 0 back even when an assertion fails.
        result.setInt(null, 7);
        try
        {
            // The stub answers every send with -1, so the send ends unpaid: not busy, count still
            // 0, failure message shown and link 48 still locked.
            fee(true);
            assertFalse(payment.isBusy());
            assertEquals(0, payment.getCounts()[0]);
            assertTrue(((String)Host.field(board, "message")).startsWith("\u53d1\u9001\u5931\u8d25"));
            assertFalse(board.canMove(48));
            // The result comes on a later serial call, so settle must run before the count is
            // read.
            payment.deliver(1);
            settle();
            assertEquals(1, payment.getCounts()[0]);
            assertFalse("one of two tries", board.canMove(48));
            payment.deliver(1);
            settle();
            assertTrue(board.canMove(48));
            // With both tries paid, event 10 no longer starts a send.
            fee(false);
        }
        finally
        {
            result.setInt(null, 0);
        }
    }

    /** Upload on the high-score screen (node 19) fails without a score centre and offers more. */
    @Test
    public void uploadWithoutCentreFails() throws Exception
    {
        // Sends key 56 at most 20 times, 100 ms apart, until selection 10 is reached. If it never
        // is, the wait for node 19 below fails.
        for(int i = 0; i < 20 && ((Form)Host.field(screen, "currentFrame")).getSelection() != 10; i++)
        {
            Host.key(56);
            Thread.sleep(100);
        }
        Host.key(53);
        assertTrue("upload screen", Host.waitFor(19, 5000));
        Thread.sleep(300);
        Host.key(-6);
        // Polls for up to 50 × 50 ms = 2.5 s, because the failure arrives on a later serial call.
        // The assertion after it then reports the state actually reached.
        for(int i = 0; i < 50 && ((Integer)Host.field(board, "uploadState")).intValue() != 4; i++)
            Thread.sleep(50);
        assertEquals(4, ((Integer)Host.field(board, "uploadState")).intValue());
        // Must match the failure text the QQCenter stub passes to onNetworkResult.
        assertEquals("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", Host.field(board, "message"));
    }

    /** Sends event 10 on the display thread: a send starts only when sends is true; then settles. */
    private static void fee(final boolean sends) throws Exception
    {
        final Payment payment = (Payment)Host.field(board, "payment");
        Host.run(new Runnable()
        {
            public void run()
            {
                // isBusy is read inside the same display-thread task, before the queued -1 result
                // can clear it.
                board.onCommand(10);
                assertEquals(sends, payment.isBusy());
            }
        });
        settle();
    }

    /** Lets the callbacks queued on the display thread run. */
    private static void settle() throws Exception
    {
        // This empty task relies on Host.run returning only after the callbacks queued earlier
        // have run.
        Host.run(new Runnable()
        {
            public void run()
            {
            }
        });
    }
}
