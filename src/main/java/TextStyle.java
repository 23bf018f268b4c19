import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text style for platform methods.
 *
 */
public final class TextStyle
{
    /** Text font. */
    private Font font;
    
    /** Color of the text. */
    private int color;
    
    /** Color of the text shadow. */
    private int shadowColor;
    
    /** Flag of visible text shadow. */
    private boolean shadowed;
    
    /**
     * Creates a text style.
     * @param font Text font.
     * @param color Color of the text.
     * @param shadowColor Text shadow color, -1 for no shadow.
     * @throws IOException Declared for the callers that load a style.
     */
    public TextStyle(Font font, int color, int shadowColor) throws IOException
    {
        this.font = font;
        this.color = color;
        this.shadowColor = shadowColor;
        // The constant -1 (0xffffffff) means no shadow; any other value, black included, turns the
        // shadow on.
        shadowed = shadowColor != 0xffffffff;
    }

    /**
     * The total advance width for showing the specified String in this Font,
     * plus the shadow width.
     */
    public final int textWidth(String text)
    {
        // The shadow adds one pixel on each side, so the width grows by 2.
        return font.stringWidth(text) + (shadowed ? 2 : 0);
    }

    /**
     * The total advance width for showing the specified character in this Font.
     */
    public final int charWidth(char ch)
    {
        return font.charWidth(ch);
    }
    
    /** Gets the width of the shadow. */
    public final int shadowSize()
    {
        return shadowed ? 2 : 0;
    }
    
    /** Gets the height of the text. */
    public final int lineHeight()
    {
        return font.getHeight() + (shadowed ? 2 : 0);
    }
    
    /**
	 * Draws the specified string using this style's font and colors.
	 * 
	 * @param text
	 *            String to be drawn
	 * @param x
	 *            X-coordinate of anchor point
	 * @param y
	 *            Y-coordinate of anchor point
	 * @param anchor
	 *            Anchor point for alignment of text
	 */
    public final void drawText(Graphics gr, String text, int x, int y, int anchor)
    {
        gr.setFont(font);
        int oldColor = gr.getColor();
        
        if(shadowed)
        {
	    // Moves the text one pixel away from the anchored edge so the one-pixel shadow stays
	    // inside the anchor box.
	    if((anchor & 4) != 0)
		    ++x;
	    else if((anchor & 8) != 0)
		    --x;

	    if((anchor & 0x10) != 0)
		    ++y;
	    else if((anchor & 0x20) != 0)
		    --y;

            // Four offset copies drawn in the shadow color make an outline before the text goes on
            // top.
            gr.setColor(shadowColor);
            gr.drawString(text, x, y - 1, anchor);
            gr.drawString(text, x - 1, y, anchor);
            gr.drawString(text, x + 1, y, anchor);
            gr.drawString(text, x, y + 1, anchor);
        }
        
        gr.setColor(color);
        gr.drawString(text, x, y, anchor);
        // The caller's color is restored, but the font stays set.
        gr.setColor(oldColor);
    }

    /** Gets color of the text. */
    public final int getColor()
    {
        return color;
    }

    /** Sets the text color. */
    public final void setColor(int color)
    {
        this.color = color;
    }

    /** Gets color of the text shadow. */
    public final int getShadowColor()
    {
        return shadowColor;
    }

    /** Sets the text shadow color. */
    public final void setShadowColor(int shadowColor)
    {
        // Does not change the shadowed flag; use setShadowed for that.
        this.shadowColor = shadowColor;
    }

    /** Sets a flag to enable or disable the text shadow. */
    public final void setShadowed(boolean shadowed)
    {
        this.shadowed = shadowed;
    }
}
