import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test host: starts the real MIDlet in MicroEmulator's headless device, once per test JVM (each
 * test class has its own), and runs test code on the display thread, between two frames.
 */
final class Host
{
    private static Throwable failure;

    private Host()
    {
    }

    /**
     * Starts DCEvolution on empty record stores and waits until its loading bar is done and the
     * flow is running.
     */
    static DCEvolution start() throws Exception
    {
        if(DChocMIDlet.getInstance() == null)
        {
            // MicroEmulator keeps the record stores under user.home: each JVM starts with none.
            System.setProperty("user.home", Files.createTempDirectory("dcevolution").toString());
            // With the system class loader, the MIDlet's classes are the ones the tests reference,
            // so the tests see the same static fields.
            Headless.main(new String[] {"--usesystemclassloader", "DCEvolution"});
        }
        // Polls every 25 ms for at most 400 tries, about 10 s. It returns even if screen is still
        // null.
        for(int i = 0; i < 400 && field(DChocMIDlet.getInstance(), "screen") == null; i++)
        {
            Thread.sleep(25);
        }
        return (DCEvolution)DChocMIDlet.getInstance();
    }

    /** Runs r on the display thread and waits for it; rethrows what it threw. */
    static void run(final Runnable r) throws Exception
    {
        final Object done = new Object();
        // ran is checked under the lock, so a run that ends before the wait begins is not missed.
        // It is an array so the inner class can set it.
        final boolean[] ran = new boolean[1];
        failure = null;
        Display.getDisplay(DChocMIDlet.getInstance()).callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    r.run();
                }
                catch(Throwable t)
                {
                    failure = t;
                }
                synchronized(done)
                {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized(done)
        {
            // After 10 s it returns even if r has not finished.
            long end = System.currentTimeMillis() + 10000;
            while(!ran[0] && System.currentTimeMillis() < end)
            {
                done.wait(100);
            }
        }
        // Errors such as failed assertions are rethrown as they are, so JUnit reports them
        // unchanged.
        if(failure instanceof Error)
            throw (Error)failure;
        if(failure != null)
            throw (Exception)failure;
    }

    /** Presses and releases a key on the game canvas, as the device does. */
    static void key(int code) throws Exception
    {
        // keyPressed is protected in Canvas, hence reflection. invoke dispatches to the canvas's
        // override, and it runs on the calling thread.
        invoke(Canvas.class, Platform.canvas, "keyPressed", code);
        invoke(Canvas.class, Platform.canvas, "keyReleased", code);
    }

    /** The node the menu flow shows now. */
    static int node() throws Exception
    {
        return ((Integer)field(field(DChocMIDlet.getInstance(), "screen"), "fromNode")).intValue();
    }

    /** Waits until the flow shows the node; true if it did within ms. */
    static boolean waitFor(int node, int ms) throws Exception
    {
        // Checks every 20 ms until ms have passed.
        for(long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            if(node() == node)
                return true;
        }
        return false;
    }

    /** Reads a field of any visibility, looked up from the object's class upwards. */
    static Object field(Object o, String name) throws Exception
    {
        return find(o.getClass(), name).get(o);
    }

    /** Reads a static field of any visibility; usable inside Host.run, so it throws no checked exception. */
    static Object field(Class c, String name)
    {
        try
        {
            return find(c, name).get(null);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** The named field of c or of a superclass, made accessible. */
    private static Field find(Class c, String name) throws NoSuchFieldException
    {
        // The first match wins, so a subclass field hides a superclass field of the same name.
        for(; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch(NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void invoke(Class c, Object o, String name, int arg) throws Exception
    {
        Method m = c.getDeclaredMethod(name, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(o, new Object[] {new Integer(arg)});
    }
}
