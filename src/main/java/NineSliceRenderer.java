/*
 * Draws a resizable panel from a nine-frame tileset animation: frames 0, 2, 6 and 8 are corners, 1
 * and 7 the top and bottom edges, 3 and 5 the side edges, and 4 the tiled centre. Up to five
 * tilesets are cached by key. On each key change, the insets and tile steps are read from frames
 * 0, 8 and 1 into static fields that every later draw with the same key reuses.
 */
import javax.microedition.lcdui.Graphics;

public final class NineSliceRenderer {

    /** Resource keys of the cached tilesets. */
    private static int[] cacheKeys;

    /** Cached tileset animations, up to 5. */
    private static FrameAnimation[] cachedTiles;

    /** The resource key of the current tileset. */
    private static int currentKey = -1;

    /** The current tileset. */
    private static FrameAnimation currentSprite = null;

    /** Corner sizes and tile steps of the current tileset. */
    private static int leftInset, topInset, rightInset, bottomInset, stepX, stepY;

    public static void drawNineSlice( Graphics graphics, int key, int x, int y, int width, int height ) {
        // The first loop stops at the slot already holding key, or loads the tileset into the
        // first empty slot; the second loop picks the slot holding key. With all five slots
        // holding other keys nothing loads, and currentSprite keeps the previous tileset.
        if ( key != currentKey ) {
            if ( cachedTiles == null ) {
                cachedTiles = new FrameAnimation[ 5 ];
                cacheKeys = new int[ 5 ];
            }

            for ( int slot = 0; slot < 5 && ( cachedTiles[ slot ] == null || cacheKeys[ slot ] != key ); ++slot )
                if ( cachedTiles[ slot ] == null ) {
                    cachedTiles[ slot ] = new FrameAnimation( Assets.load( key, true ), false );
                    cacheKeys[ slot ] = key;
                    break;
                }

            for ( int slot = 0; slot < 5; ++slot )
                if ( cachedTiles[ slot ] != null && cacheKeys[ slot ] == key ) {
                    currentSprite = cachedTiles[ slot ];
                    break;
                }

            currentKey = key;
            currentSprite.setFrameIndex( 0 );
            int[] metrics;
            // Left and top insets come from frame 0, right and bottom insets from frame 8, and the
            // horizontal and vertical tile steps from frame 1.
            leftInset = ( metrics = readTileMetrics( currentSprite ) )[ 0 ];
            topInset = metrics[ 1 ];
            currentSprite.setFrameIndex( 8 );
            int[] rightMetrics;
            rightInset = ( rightMetrics = readTileMetrics( currentSprite ) )[ 0 ];
            bottomInset = rightMetrics[ 1 ];
            currentSprite.setFrameIndex( 1 );
            int[] stepMetrics;
            stepX = ( stepMetrics = readTileMetrics( currentSprite ) )[ 0 ];
            stepY = stepMetrics[ 1 ];
        }
        if ( currentSprite == null ) return;
        int minW = leftInset + rightInset,
            minH = topInset + bottomInset;
        // A panel narrower than both side insets draws nothing; a short one is raised to both
        // insets' height. With insets 8, 8, 6 and 6, width 10 draws nothing and height 10 becomes
        // 12.
        if ( width < minW ) return;
        if ( height < minH ) height = minH;

        int clipX = graphics.getClipX(),
            clipY = graphics.getClipY(),
            clipWidth = graphics.getClipWidth(),
            clipHeight = graphics.getClipHeight(),
            bottomY, rightX;

        int screenW = Platform.getWidth(),
            screenH = Platform.getHeight();
        // Centre tiles repeat while their start stays within the inner area, so the last tile in
        // each row or column can overhang; the clip to the panel cuts it off.
        graphics.setClip( x, y, width, height );
        currentSprite.setFrameIndex( 4 );
        for ( int fillY = y + topInset; fillY <= y + height - bottomInset; fillY += stepY )
            for ( int fillX = x + leftInset; fillX <= x + width - rightInset; fillX += stepX ) currentSprite.paintAt( graphics, fillX, fillY );

        // Corners are drawn with the clip open to the whole screen.
        graphics.setClip( 0, 0, screenW, screenH );

        currentSprite.setFrameIndex( 0 );
        currentSprite.paintAt( graphics, x, y );

        currentSprite.setFrameIndex( 2 );
        currentSprite.paintAt( graphics, x + width - rightInset, y );

        currentSprite.setFrameIndex( 6 );
        currentSprite.paintAt( graphics, x, y + height - bottomInset );

        currentSprite.setFrameIndex( 8 );
        currentSprite.paintAt( graphics, x + width - rightInset, y + height - bottomInset );

        // Top and bottom edge tiles are clipped horizontally to the span between the corners.
        graphics.setClip( x + leftInset, 0, width - leftInset - rightInset, screenH );
        bottomY = y + height - bottomInset;

        for ( int topX = x + leftInset; topX <= x + width - rightInset; topX += stepX ) {
            currentSprite.setFrameIndex( 1 );
            currentSprite.paintAt( graphics, topX, y );
            currentSprite.setFrameIndex( 7 );
            currentSprite.paintAt( graphics, topX, bottomY );
        }
        // Side edge tiles are clipped vertically to the span between the corners.
        graphics.setClip( 0, y + topInset, screenW, height - topInset - bottomInset );
        rightX = x + width - rightInset;

        for ( int midY = y + topInset; midY <= y + height - bottomInset; midY += stepY ) {
            currentSprite.setFrameIndex( 3 );
            currentSprite.paintAt( graphics, x, midY );
            currentSprite.setFrameIndex( 5 );
            currentSprite.paintAt( graphics, rightX, midY );
        }

        graphics.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    /**
     * Returns the shorts at element offset + 4 and + 5 of whatever frame the caller last selected
     * with setFrameIndex.
     */
    private static final int[] readTileMetrics( FrameAnimation sprite ) {
        short[] data = sprite.getSequence();
        int offset = sprite.getElementOffset();
        int[] result = new int[ 2 ];
        result[ 0 ] = data[ offset += 4 ];
        result[ 1 ] = data[ ++offset ];
        return result;
    }
}
