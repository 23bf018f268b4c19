import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the game loop by queuing itself with Display.callSerially after every pass, so each run()
 * call is one frame.
 */
public abstract class DChocMIDlet extends MIDlet implements Runnable
{
	/** Time of the last tick, in milliseconds. */
	private long lastTime;
	
	/** Index of the next slot in frameTimes. */
	private int frameIndex;
	
	/**
	 * Delta times of the last 8 ticks.
	 * @see #frameIndex
	 */
	private int[] frameTimes;
	
	/** Sum of all frameTimes, each capped at 500. */
	private int totalTime;
	
	private boolean started;
	private boolean initialized;
	
	/** When true, the MIDlet must not draw anymore and release all the resources. */
	protected boolean exiting;
	
	/** When true, the platform does not allow the MIDlet to complete the exit procedure. */
	private boolean forced;
	
	/** When true, game is paused. */
	private boolean paused;
	
	/**
	 * Set by startApp and handled at the top of the next run(), so a resume always happens on the
	 * display thread.
	 */
	private boolean resumePending;
	/**
	 * Guards against queuing run() twice; it is cleared only when the loop stops for pause or
	 * exit.
	 */
	private boolean repaintQueued;
	
	/** Instance of MIDlet. */
	private static DChocMIDlet instance;
	
	/** When true, the next tick does not pass its frame time to the panel. */
	private static boolean skipTick;
	
	private boolean ready = false;
    
	protected DChocMIDlet()
	{
		instance = this;
		Platform.setMidlet(this);
	}
	
	/** Gets instance of MIDlet. */
	public static DChocMIDlet getInstance()
	{
		return instance;
	}
	
	public void run()
	{
		try
		{
            if(!initialized)
			{
				// Allocate memory
				frameTimes = new int[8];

				// Initialize the timer
				resetTimer();

				// Runs once, before onKey(2) reports that startup is done.
				Platform.loadTexts();
				
				onKey(2);
				
				initialized = true;
			}
			
			if(resumePending)
			{
				onKey(1);
				Platform.setPhase(1);
				paused = false;
				resumePending = false;
				Platform.flush();
			}
			
			if(!paused && !exiting)
			{
				long currentTime = System.currentTimeMillis();
				int dt = (int) (currentTime - lastTime);
				lastTime = currentTime;

				// Smooth the frame rate
				// This gives us an averate dt in milliseconds
				// We perform a right shift by 3 afterwards to get the correct value
				// in the tic realm.
				totalTime += Math.min(dt, 500) - Math.min(frameTimes[frameIndex], 500);
				frameTimes[frameIndex] = dt;
				// The mask works only because the buffer length is 8.
				frameIndex = (frameIndex + 1) & 7;
				
				// Get dt in the tic realm
				int delta = totalTime >> 3;

				// Give the last frame time to the panel
				if(!skipTick)
				{
					Panel idk = Platform.getMenuPanel();
					// Gives the panel the raw, uncapped dt just stored, the slot before
					// frameIndex, wrapping from 0 to 7.
					idk.setLevel(frameTimes[frameIndex - 1 < 0 ? 7 : frameIndex - 1]);
				}
				skipTick = false;

				// Begin the frame
				Platform.beginFrame();

				// Tick the game
				tick(delta);

				Platform.setPhase(2);
				Platform.flush();
			}

			// Allow other threads to run
			Thread.yield();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(exiting || paused)
			{
				synchronized(this)
				{
					// Allow others system threads to repaint
					repaintQueued = false;
				}
			}
			else
			{
				Display.getDisplay(this).callSerially(this);
			}
		}

		// Run the rest of the code after finish the "finally" statement
		if(exiting && !forced)
		{
			// Remember to release ALL the resources
			Platform.releaseResources();
			Platform.shutdown();
			onKey(3);

			// Notify the platform
			notifyDestroyed();
		}
	}
	
	protected void destroyApp(boolean force)
	{
		// Release resources
		Platform.releaseResources();
		Platform.shutdown();
		
		forced = force;
		exiting = true;
		if(force)
		{
			onKey(3);
		}
	}
	
	protected void pauseApp()
	{
		if(!paused)
		{
			// Pause the MIDlet
			Platform.pause();
			Platform.releaseResources();
			onKey(0);
			Platform.setPhase(0);
			paused = true;
		}
	}
	
	protected void startApp()
	{
		if(started && paused)
		{
			// Set the last tick time to the current time
			// due to calculate time deltas to return to pause
			// and not perform any magic by adding the lost time
			lastTime = System.currentTimeMillis();
            
			// Resume the MIDlet
			resumePending = true;
			synchronized(this)
			{
				// Requeues the loop only when it stopped, since a paused run() does not schedule
				// itself.
				if(paused && !repaintQueued)
				{
					repaintQueued = true;
					Display display = Display.getDisplay(this);
					display.callSerially(this);
				}
			}
            
		}
		else if(!started)
		{
			Platform.start(true);
			synchronized(this)
			{
				if(!repaintQueued)
				{
					repaintQueued = true;
					Display display = Display.getDisplay(this);
					display.callSerially(this);
				}
			}
            
			started = true;
		}
	}
	
	/** Repaints the MIDlet. */
	public abstract void paint(Graphics gr);
	
	/** Tick the game with the specified delta time */
	public abstract void tick(int dt);
	
	/** Informs the game of an input event. */
	public abstract void onKeyEvent(int code, int type);
	
	/**
	 * Informs the game of a state change.
	 * @param key Code of the change.
	 */
	public abstract void onKey(int key);
	
	/** Resets the timer */
	public final void resetTimer()
	{
		// Get the current time to initialize the time-tic system
		lastTime = System.currentTimeMillis();
		frameIndex = 0;
        
		// Initialize the data of the total amount of runs
		for(int i = 0; i < 8; i++)
		{
			// Seeds the average with 40 ms frames so the first deltas are steady, not zero.
			frameTimes[i] = 40;
		}
		totalTime = 40 * 8;
	}

	public static void setDisplay(Displayable displayable)
	{
		Display display = Display.getDisplay(instance);
		display.setCurrent(displayable);
	}
	
	/** Launches the specified url and shuts down the application if the platform asks for it. */
	public static boolean openUrl(String url)
	{
		boolean done = false;
		try
		{
			if(instance.platformRequest(url))
			{
				instance.destroyApp(false);
			}
			// true as long as platformRequest did not throw, even when the app was not asked to
			// close.
			done = true;
		}
		catch(Exception ex)
		{
			// Webpage cant be opened due a low error
		}
		return done;
	}
	
	/** Skips passing the next tick's frame time to the panel. */
	public static void skipNextTick()
	{
		skipTick = true;
	}
}
