/*
 * Spreads start-up over several ticks, then forwards updates, painting and input to a single
 * screen. The first tick only arms loading; each later tick runs one numbered loading step and
 * returns, so paint can draw a progress bar between steps. After the last step the loaded screen
 * becomes nextScreen and the frame timer is reset. From then on tick swaps in nextScreen and
 * updates it, and paint shows either the screen or a progress bar.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCEvolution extends DChocMIDlet implements Ticker
{
	private PathFinder loadedScreen;
	private PathFinder screen;
	private PathFinder nextScreen;
	private boolean loaded;
	private boolean loading;
	private int totalSteps;
	private int step;
	/** -1 when empty, between 0 and 100 when displaying a progress bar */
	private int progress;
	private static boolean initialized2 = false;
	private static boolean destroyed = false;
	private static TextStyle plainStyle;
	private TextStyle whiteStyle;
	private TextStyle yellowStyle;
	
	public final void tick(int delta)
	{
		if(!loaded)
		{
			if(!loading)
			{
				// Start the loading
				loading = true;
				step = 0;
				totalSteps = 6;
				return;
			}
			
			if(step < totalSteps)
			{
				switch(step)
				{
					case 0:
							Assets.clear();
						break;
						
					case 1:
						createStyles();
						break;
						
					case 2:
						short[][] upFrames = Assets.loadFrames(new int[] {
							327716,
							327718,
							327717
						}, false);
						
						short[][] downFrames = Assets.loadFrames(new int[] {
							327719,
							327721,
							327720
						}, false);
						
						Form.setFrames(new FrameAnimation(upFrames, true), new FrameAnimation(downFrames, true));
						break;
						
					case 3:
						loadedScreen = new PathFinder(65536, new EvolutionScreen(this, yellowStyle, plainStyle, whiteStyle));
						break;
						
					case 4:
						// Each entry: id byte, two ints, flags byte
						byte[] data = Platform.loadData(2031628);
						// The count is a signed byte, so at most 127 entries; each entry takes 10
						// bytes: an id byte, key and image id as 4-byte ints read with
						// PathFinder.readInt, then a flags byte.
						int count = data[0];
						int pos = 1;
						for(; count > 0; count--)
						{
							byte id = data[pos++];
							int key = PathFinder.readInt(data, pos);
							pos += 4;
							int imageId = PathFinder.readInt(data, pos);
							pos += 4;
							byte flags = data[pos++];
							Image image = null;
							// An image id of -1 leaves the image null; otherwise
							// Assets.createImage is tried first, and Platform.loadImage is used
							// only when that returns null.
							if(imageId != -1 && (image = Assets.createImage(imageId, 0, 1024)) == null)
							{
								image = Platform.loadImage(imageId);
							}
							Platform.setSoftKeyText(id, key, image, flags);
						}
						break;
						
					case 5:
						for(int i = 0; i < Assets.count(); i++)
						{
							Assets.loadNext();
						}
						break;
				}
				step++;
				return;
			}

			// Done loading!
			loaded = true;
			loading = false;
			nextScreen = loadedScreen;
			// Resetting fills all eight frame slots with 40 ms, so the time spent loading does not
			// enter the averaged delta and the first deltas start near 40.
			resetTimer();
			return;
		}
		
		if(nextScreen != screen)
		{
			screen = nextScreen;
		}

		if(screen != null)
		{
			screen.update(delta);
			// Once screen.progress() has returned -1 the field stays -1 and is no longer queried,
			// so paint renders the screen from then on.
			if(progress != -1)
			{
				progress = screen.progress();
			}
		}
	}

	private void createStyles()
	{
    	try
		{
			// Face 32 is proportional; style 0 is plain and 1 bold; size 8 is small and 0 medium.
			Font plainFont = Font.getFont(32, 0, 8);
			Font boldFont = Font.getFont(32, 1, 8);
			Font bigBoldFont = Font.getFont(32, 1, 0);
			
			// A shadow colour of 0xffffffff turns the shadow off in TextStyle, so only the white
			// and yellow styles draw a black shadow.
			plainStyle = new TextStyle(plainFont, 0x000000, 0xffffffff);
			whiteStyle = new TextStyle(boldFont, 0xffffff, 0x000000);
			yellowStyle = new TextStyle(bigBoldFont, 0xffff00, 0x000000);
			
			Form.setStyles(yellowStyle, plainStyle, whiteStyle);
			Platform.setStyle(whiteStyle);
		}
		catch (IOException e)
		{
		}
	}
	
	public final void paint(Graphics gx)
	{
		if(loading)
		{
			// Loading fills the first half of the bar, e.g. step 3 of 6 gives 3 * 100 / 6 / 2 = 25
			// percent.
			drawProgressBar(gx, (step * 100 / totalSteps) / 2);
			return;
		}

		if(screen != null)
		{
			if(progress != -1)
			{
				// Screen progress from 0 to 100 fills the second half, e.g. 40 gives 70 percent.
				drawProgressBar(gx, 50 + progress / 2);
			}
			else
			{
				screen.render(gx);
			}
		}
	}

	public final void onKeyEvent(int code, int type)
	{
        if(loading)
        {
            // No interaction until we finish loading!
            return;
        }
		
		if(screen != null)
		{
			screen.onKeyEvent(code, type);
		}
	}

	public final void onKey(int type)
	{
        if(loading)
        {
            // No interaction until we finish loading!
            return;
        }
		
		if(screen != null)
		{
			switch(type)
			{
				case 1:
					screen.resume();
					break;
					
				case 5:
					screen.suspend();
					break;
			}
		}
	}

	/**
	 * Draws a progress bar.
	 * @param gx "Canvas" to draw on.
	 * @param percentage % (between 0 and 100) to show filled on the bar.
	 */
	private static void drawProgressBar(Graphics gx, int percentage)
	{
        // Clear background in white and draw a % bar on the middle
        gx.setColor(0xffffff);
        gx.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());

        // Sizes scale from a 176x208 reference, where the bar is 88x8; the height never drops
        // below 5.
        int barWidth = Platform.getWidth() * 88 / 176;
        int barHeight = 8 * Platform.getHeight() / 208;
        if(barHeight < 5) barHeight = 5;
		
        int barX = Platform.getWidth() - barWidth >> 1;
        int barY = Platform.getHeight() - barHeight >> 1;
        // The fill sits 2 pixels inside the outline on each side, e.g. 50 percent of an 88-pixel
        // bar fills (84 * 50) / 100 = 42 pixels.
        int pixelsFilled = ((barWidth - 4) * percentage) / 100;

        // Black outline
        gx.setColor(0x000000);
        gx.drawRect(barX, barY, barWidth - 1, barHeight - 1);

        // Fill with black
        gx.fillRect(barX + 2, barY + 2, pixelsFilled, barHeight - 4);
	}
}
