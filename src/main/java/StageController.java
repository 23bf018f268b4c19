/*
 * Runs a short page sequence: an opening menu (phase 0), a text page with its sprite (phase 1), a
 * 700-tick transition between pages (phase 2) and a closing menu (phase 3). update returns -2 once
 * the closing menu reports 2. init steps 0 to 2 load the sprites, texts and background effect that
 * setPhase, layoutText and render use; release drops them. onKeyEvent only sets flags that update
 * consumes. A single enabled flag is saved and restored by writeState and readState.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen sequence of illustrated text pages, framed by an opening and a
 * closing menu.
 */
public final class StageController {
    /** Resource identifiers for the page sprites. */
    private static final int[] mainResourceIds = { 393285, 393284 };

    /**
     * Page sprites, one per entry of mainResourceIds and selected by pageIndex.
     */
    private static FrameAnimation[] sprites;

    /**
     * Drawn over every phase and advanced on every update.
     */
    private static FrameAnimation hudSprite;

    /**
     * Shown in phase 2 instead of the page, rewound each time that phase starts.
     */
    private static FrameAnimation transitionSprite;

    /** Offsets read from the first frame of the HUD sprite. */
    private static int spriteOffsetX, spriteOffsetY;

    /** Resource identifiers for the descriptive text strings. */
    private static final int[] textResourceIds = { 203, 204 };

    /**
     * Page texts loaded by init step 1; pageIndex selects the text as well as the sprite.
     */
    private static String[] textResources;

    /** Phase counter: 0=menu, 1=content, 2=mid-transition, 3=end-menu. */
    private static int phase;
    /**
     * Ticks since the current phase began, reset by setPhase.
     */
    private static int phaseTicks;
    private static int pageIndex;

    /** Input flags for the content phase. */
    private static boolean continuePressed, skipPressed;

    private static TextStyle font;

    /**
     * Current page text wrapped to the panel width, rebuilt by layoutText.
     */
    private static String[] lines;

    /** Panel and sprite layout coordinates. */
    private static int textX, textY, panelX, panelY, panelWidth, panelHeight, spriteX, spriteY;

    /**
     * Cleared by reset, set by enable and saved as the only persisted value.
     */
    private static boolean enabled = true;

    /**
     * Stores the font on every call, whatever the step.
     */
    public static final void init( int step, TextStyle font ) {
        StageController.font = font;
        switch ( step ) {
            case 0:
                final Resources resources = Resources.getInstance();
                sprites = new FrameAnimation[ mainResourceIds.length ];
                for ( int i = 0; i < mainResourceIds.length; ++i )
                    sprites[ i ] = resources.loadAnimation( mainResourceIds[ i ] );

                hudSprite = resources.loadAnimation( 393282 );
                transitionSprite = resources.loadAnimation( 393413 );
                hudSprite.setFrameIndex( 0 );
                final short[] data = hudSprite.getSequence();
                int offset = hudSprite.getElementOffset();
                // The shorts at element offset + 3 and + 5 of the HUD's first frame; layoutText
                // adds spriteOffsetY to the content height and subtracts spriteOffsetX from the
                // sprite y.
                spriteOffsetX = data[ offset += 3 ];
                spriteOffsetY = data[ offset += 2 ];
                break;

            case 1:
                textResources = new String[ textResourceIds.length ];
                for ( int i = 0; i < textResourceIds.length; ++i )
                    textResources[ i ] = Platform.getText( textResourceIds[ i ] );

                break;
            case 2:
                // Step 2 starts the background effect; release() frees it again.
                Effects.load( 393463 );
                break;
        }
    }

    public static final void release() {
        sprites = null;
        hudSprite = null;
        transitionSprite = null;
        textResources = null;
        Effects.release( true );
    }

    /** Resets to the first stage's starting phase. */
    public static final void reset() {
        // reset must come after init steps 0 and 1, because setPhase(0) lays out the page text.
        pageIndex = phaseTicks = 0;
        skipPressed = continuePressed = false;
        setPhase( 0 );
        enabled = false;
    }

    private static final void setPhase( int phase ) {
        // Clearing the flags and ticks keeps a key press from one phase out of the next.
        skipPressed = continuePressed = false;
        phaseTicks = 0;
        StageController.phase = phase;
        Platform.clearCommands();
        switch ( phase ) {
            case 0:
                Menu.start( 0, 1100, null );
                layoutText();
                break;

            case 1:
                // onKeyEvent reads these soft keys: key 12 continues and key 14 skips.
                Platform.setSoftKey( 12, 0 );
                Platform.setSoftKey( 14, 4 );
                layoutText();
                break;

            case 2:
                transitionSprite.seekToTime( 0 );
                break;

            case 3:
                Menu.start( 1, 1100, null );
                break;
        }
    }

    /**
     * Advances the stage transition state machine.
     *
     * @return -2 once the closing menu is done, otherwise -1
     */
    public static final int update( int ticks ) {
        phaseTicks += ticks;
        hudSprite.advance( ticks );
        switch ( phase ) {
            case 0:
                // A Menu.update result of 2 ends the opening menu and shows the current page.
                if ( Menu.update( ticks ) == 2 )
                    setPhase( 1 );

                break;

            case 1:
                // Continue goes to the transition while pages remain, otherwise to the closing
                // menu, and skip always goes to the closing menu. With two pages: page 0,
                // continue, 700 ticks of transition, page 1, continue, closing menu.
                if ( continuePressed ) {
                    if ( pageIndex < mainResourceIds.length - 1 )
                        setPhase( 2 );
                    else
                        setPhase( 3 );
                } else if ( skipPressed )
                    setPhase( 3 );

                break;

            case 2:
                transitionSprite.advance( ticks );
                // The transition lasts 700 ticks; pageIndex is incremented only here, so it stays
                // within the sprite and text arrays.
                if ( phaseTicks >= 700 ) {
                    ++pageIndex;
                    setPhase( 1 );
                }

                break;

            case 3:
                if ( Menu.update( ticks ) == 2 )
                    return -2;

                break;
        }

        return -1;
    }

    public static final void render( Graphics graphics ) {
        // The background effect is drawn first so that everything else lies over it.
        Effects.draw( graphics, 0, 0 );
        switch ( phase ) {
            case 0:
            case 3:
                // pageIndex selects both the page sprite and its text, so the two resource arrays
                // must be the same length.
                sprites[ pageIndex ].paintAt( graphics, spriteX, spriteY );
                hudSprite.paintAt( graphics, spriteX, spriteY );
                renderText( graphics );
                Menu.paint( graphics );
                break;
            case 1:
                sprites[ pageIndex ].paintAt( graphics, spriteX, spriteY );
                hudSprite.paintAt( graphics, spriteX, spriteY );
                renderText( graphics );
                break;
            case 2:
                transitionSprite.paintAt( graphics, spriteX, spriteY );
                hudSprite.paintAt( graphics, spriteX, spriteY );
                break;
        }
    }

    private static final void renderText( Graphics graphics ) {
        // A nine-slice panel sized to the wrapped lines sits behind the text.
        NineSliceRenderer.drawNineSlice( graphics, 393414, panelX, panelY, panelWidth, panelHeight );
        for ( int i = 0; i < lines.length; ++i )
            font.drawText( graphics, lines[ i ], textX, textY + i * font.lineHeight(), 17 );
    }

    private static final void layoutText() {
        // panelX is a margin of width / 64 on each side: a 240-pixel screen gives 3 and a panel
        // 234 wide. The free height is split in thirds: 5 lines of 16 on a 320-pixel screen with
        // spriteOffsetY 100 leave 140, giving margin 46, panelY 46 and spriteY 172 -
        // spriteOffsetX.
        final int screenWidth = Platform.getWidth(), screenHeight = Platform.getHeight();
        final int centerX = screenWidth >> 1;
        panelX = screenWidth >> 6;
        lines = Form.wrapText( textResources[ pageIndex ], font, panelWidth = screenWidth - panelX - panelX );
        panelHeight = lines.length * font.lineHeight();
        final int totalHeight = panelHeight + spriteOffsetY, margin = ( screenHeight - totalHeight ) / 3;
        textX = spriteX = centerX;
        spriteY = ( textY = panelY = margin ) + panelHeight;
        spriteY += margin - spriteOffsetX;
    }

    public static final void onKeyEvent( int key, int action ) {
        if ( phase == 1 ) {
            // Keys count only on a page: action 3 with key 12, or action 0 whose mapped key is 53,
            // continues.
            if ( ( action == 3 && key == 12 ) || ( action == 0 && Platform.mapKey( key ) == 53 ) )
                continuePressed = true;
            else if ( action == 3 && key == 14 )
                skipPressed = true;
        }
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    /**
     * Reads exactly the one boolean that writeState writes, so the two must change together.
     */
    public static final void readState( DataInputStream input ) throws IOException {
        enabled = input.readBoolean();
    }

    public static final void writeState( DataOutputStream output ) throws IOException {
        output.writeBoolean( enabled );
    }

    public static final void enable() {
        enabled = true;
    }

}
