/*
 * Keeps a coin count capped at 10, animates up to 10 coin sprites flying to the HUD body, and
 * draws the displayed count as one or two digit frames. All state is static. initialize must run
 * before addCoin, update or render, since it allocates the position arrays and loads the sprites.
 * render recomputes the absorption target each frame and update steers coins toward it, so until
 * the first render coins head for 0,0. displayCount trails count and rises by one for each coin
 * that arrives.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class HudRenderer
{
	private static int   count;       // Current item count
	private static int   displayCount;// Animated display value
	private static int[] xs;          // Flying item positions
	private static int[] ys;
	private static int   size;        // Number of flying items
	private static int   originX;     // HUD position
	private static int   originY;
	private static int   targetX;     // Absorption target
	private static int   targetY;
	private static FrameAnimation itemSprite;   // Flying item animation
	private static FrameAnimation bodySprite;   // HUD background animation
	private static FrameAnimation digitSprite;  // Number digit animation
	/**
	 * Entry 0 places a single digit; entries 1 and 2 place the tens and ones digits, so two-digit
	 * values need at least three entries.
	 */
	private static int[][] digitOffsets;        // Digit render offsets
	private static int tickAccumulator;         // Frame time accumulator
	
	public final static void initialize()
	{
		xs = new int[10];
		ys = new int[10];
		size = 0;
		Resources resMgr = Resources.getInstance();
		itemSprite  = resMgr.loadAnimation( 0x00050091 );
		bodySprite  = resMgr.loadAnimation( 0x0006002c );
		digitSprite = resMgr.loadAnimation( 0x000600de );
		short[] itemArray = bodySprite.getSequence();
		int itemsOffset = bodySprite.getElementOffset();
		// The sequence holds a point count followed by five shorts per point, with x and y as the
		// second and third. For a count at offset o, point 0 reads o+2 and o+3, and point 1 reads
		// o+7 and o+8.
		int pointCount = itemArray[itemsOffset];
		digitOffsets = new int[pointCount][2];
		for( int i = 0; i < pointCount; i++ )
		{
			itemsOffset += 2;
			digitOffsets[i][0] = itemArray[itemsOffset];
			itemsOffset += 1;
			digitOffsets[i][1] = itemArray[itemsOffset];
			itemsOffset += 2;
		}
	}
	
	public final static void release()
	{
		xs = null;
		ys = null;
		itemSprite  = null;
		bodySprite  = null;
		digitSprite = null;
		digitOffsets = null;
	}
	
	/**
	 * count and the flying list are capped separately. At count 10 a coin still flies, and with 10
	 * already in flight a coin adds to count with no sprite.
	 */
	public final static void addCoin( int x, int y )
	{
		if( count < 10 )
		{
			count++;
		}
		if( size < 10 )
		{
			xs[size] = x;
			ys[size] = y;
			size++;
		}
	}
	
	public final static int getCoins()
	{
		return count;
	}
	
	public final static void refill( int maxCount )
	{
		count        = 10;
		displayCount  = 10;
	}
	
	public final static void spendCoins( int consumeCount )
	{
		// Clamped so count never goes negative. displayCount may then sit below count until update
		// snaps it.
		if( consumeCount > count )
		{
			consumeCount = count;
		}
		count        -= consumeCount;
		if( (displayCount -= consumeCount) < 0 )
		{
			displayCount = 0;
		}
	}
	
	public final static void update( int elapsed )
	{
		// Ticks run only once 33 ms have accumulated, and the whole accumulated time becomes dt.
		if( (tickAccumulator += elapsed) < 33 )
		{
			return;
		}
		int dt = tickAccumulator;
		tickAccumulator = 0;
		if( size <= 0 )
		{
			// With no coins in flight the display jumps straight to count, which also covers
			// spending and a loaded state.
			displayCount = count;
			return;
		}
		for( int i = 0; i < size; i++ )
		{
			int dx = targetX - xs[i];
			int dy = targetY - ys[i];
			int dist = MathUtil.approxDistance( dx, dy );
			int speed = dt * 6;
			// speed is in sixteenths of a pixel. dt 40 gives 240, a 15-pixel step, so a coin
			// within 15 pixels is absorbed. This check also catches dist 0 before the division
			// below.
			if( (dist << 4) <= speed )
			{
				int last = size - 1;
				for( int j = i; j < last; j++ )
				{
					xs[j] = xs[j + 1];
					ys[j] = ys[j + 1];
				}
				// Later coins were shifted down, so the same index is checked again.
				i--;
				size--;
				if( ++displayCount > count )
				{
					displayCount = count;
				}
				continue;
			}
			xs[i] += dx * speed / dist >> 4;
			ys[i] += dy * speed / dist >> 4;
		}
	}
	
	public final static void render( Graphics g )
	{
		int pw = Platform.getWidth();
		int ph = Platform.getHeight();
		// The HUD is anchored at the bottom edge, one thirty-second of the width in from the left.
		originX = pw >> 5;
		originY = ph;
		targetX = originX - bodySprite.getOriginX() + (bodySprite.getWidth() >> 1);
		targetY = originY - bodySprite.getOriginY() + (bodySprite.getHeight() >> 1);
		bodySprite.paintAt( g, originX, originY );
		if( displayCount < 10 )
		{
			digitSprite.setFrameIndex( displayCount );
			digitSprite.paintAt( g, originX + digitOffsets[0][0], originY + digitOffsets[0][1] );
		}
		else
		{
			int tens = displayCount / 10;
			int ones = displayCount % 10;
			digitSprite.setFrameIndex( tens );
			digitSprite.paintAt( g, originX + digitOffsets[1][0], originY + digitOffsets[1][1] );
			digitSprite.setFrameIndex( ones );
			digitSprite.paintAt( g, originX + digitOffsets[2][0], originY + digitOffsets[2][1] );
		}
		// Drawn from last to first, so the oldest coin ends up on top.
		for( int i = size - 1; i >= 0; i-- )
		{
			itemSprite.paintAt( g, xs[i], ys[i] );
		}
	}
	
	public final static void readState( DataInputStream dis ) throws IOException
	{
		// Only count is saved; displayCount catches up on the next update with no coins in flight.
		count = dis.readInt();
	}
	
	public final static void writeState( DataOutputStream dos ) throws IOException
	{
		dos.writeInt( count );
	}
	
	public final static void reset()
	{
		count = 0;
	}
}
