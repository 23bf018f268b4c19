import javax.microedition.lcdui.Graphics;

/**
 * Static overlay that draws one sprite along the bottom edge of the screen while active.
 */
public final class SpriteOverlay {

    /** The currently active sprite, or null if nothing is active. */
    private static FrameAnimation activeSprite;

    /** Flag indicating whether the overlay is active. */
    private static boolean active;

    /** The resource identifier of the currently active sprite. */
    private static int activeId;

    /** Screen x-coordinate for sprite placement (text width of the name). */
    private static int activeX;

    /**
     * Global visibility toggle. When false, {@link #paintSprite(Graphics)} is a
     * no-op.
     */
    public static boolean enabled = true;

    /** Clears the activation flags. */
    public static final void clear() {
        active = false;
        activeSprite = null;
    }

    /**
     * Updates the active sprite animation by the given number of ticks.
     * No-op if not active or no sprite is set.
     *
     * @param ticks the number of elapsed ticks
     */
    public static final void updateSprite( int ticks ) {
        if ( !active || activeSprite == null ) return;
        activeSprite.advance( ticks );
    }

    /**
     * Paints the active sprite at the bottom edge of the screen.
     * No-op if not active, no sprite is set, or if the overlay is disabled.
     *
     * @param g the graphics context
     */
    public static final void paintSprite( Graphics g ) {
        // Both enabled and active must be set for drawing to happen; clear() does not change
        // enabled.
        if ( !enabled ) return;
        if ( !active || activeSprite == null ) return;
        int width = Platform.getWidth(),
            height = Platform.getHeight();
        g.setClip( 0, 0, width, height );
        // The sprite is anchored at the screen height, with its x set to the width of the named
        // string's text.
        activeSprite.paintAt( g, activeX, height );
    }

    /**
     * Activates the sprite overlay for the given resource identifier.
     *
     * @param id     the resource identifier of the sprite
     * @param sprite the sprite instance to use for rendering
     */
    public static final void show( int id, FrameAnimation sprite ) {
        // Ignored in platform mode 0; a repeat call with the same id and sprite keeps the current
        // state.
        if ( Platform.getMode() == 0 ) return;
        if ( active && id == activeId && activeSprite == sprite ) return;
        active = true;
        activeId = id;
        // The x placement is the pixel width of the text for id, measured in the platform font.
        activeX = Platform.getFont().textWidth( Platform.getText( id ) );
        activeSprite = sprite;
    }
}
