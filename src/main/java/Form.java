import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dialog of a title and index-addressed items (links, texts and choices) with two soft-key slots, a
 * focus, vertical scrolling and a result that is handed out once.
 */
public class Form implements Dialog
{
    /** Default title, header (menu row) and row (text) styles. */
    private static TextStyle defaultTitle, defaultHeader, defaultRow;

    /** Shared arrows shown while the items scroll up or down; no form releases them. */
    private static FrameAnimation arrowUp, arrowDown;

    /** 0 menu: one line per item in headerFont; 1 text: wrapped lines in rowFont. */
    int mode;

    /** Bit 0 centres the lines. */
    int textFlags;

    /** Per item: type (0 link, 1 text, 2 choice), shown flag (0 hidden or absent), choice value. */
    int[] itemType, itemFlag, itemState;

    /** Focused item, or -1. */
    int focusIndex = -1;

    /** Marquee offsets of the focused item and of the title; negative while at rest. */
    int selectedScroll, titleScroll;

    /** Cell width of the title and of each item, against which the marquee overflow is measured. */
    int titleCellWidth;
    int[] itemCellWidths;

    /** Lines of each item, how many of them sit beside its icon, and their x shift. */
    String[][] itemLines;
    int[] splitIndex, splitOffset;

    /** Icons of each item: one image per state, or a sprite with one sequence per state. */
    Image[][] itemImages;
    FrameAnimation[] itemSprites;

    /** Title (index -2): icon, lines, style and line height. */
    Image specialImage;
    FrameAnimation specialSprite;
    String[] specialLines;
    TextStyle specialFont;
    int specialHeight;

    /** Styles of menu rows and of text rows, and their line heights. */
    TextStyle headerFont, rowFont;
    int headerHeight, rowHeight;

    /** Height of the shown items, how far they are scrolled, and the height they are shown in. */
    int contentHeight, scrollOffset, viewHeight;

    /** Size given to the last layout. */
    int layoutWidth, layoutHeight;

    /**
     * titleHeight is 0 when there is no title; marqueeTime counts milliseconds since the focus
     * last changed.
     */
    private int x, y, style, anchor, titleHeight, marqueeTime;
    private String title;
    private String[] itemText;
    /**
     * itemTarget is -1 for no event; itemHeight includes 4 px padding and is measured even for
     * hidden items.
     */
    private int[] itemTarget, itemHeight;
    private String[][] choiceTexts;
    private Image[][] choiceImages;
    private FrameAnimation[] choiceSprites;
    /**
     * One command per soft-key slot, -1 when the slot is empty.
     */
    private int[] slotCmd = { -1, -1 };
    /**
     * Pending result, or null; update hands it out and clears it.
     */
    private int[] result;

    /** Creates an empty form in the default styles. */
    public Form()
    {
        // The defaults are copied now, so a later setStyles leaves existing forms unchanged.
        specialFont = defaultTitle;
        headerFont = defaultHeader;
        rowFont = defaultRow;
        // This creates empty arrays, so itemType is never null.
        grow(0);
    }

    /**
     * Sets the default styles of new forms.
     * @param title Title style.
     * @param header Menu row style.
     * @param row Text row style.
     */
    public static void setStyles(TextStyle title, TextStyle header, TextStyle row)
    {
        defaultTitle = title;
        defaultHeader = header;
        defaultRow = row;
    }

    /**
     * Sets the shared scroll arrows.
     * @param up Arrow shown while the items scroll up.
     * @param down Arrow shown while the items scroll down.
     */
    public static void setFrames(FrameAnimation up, FrameAnimation down)
    {
        arrowUp = up;
        arrowDown = down;
    }

    /**
     * Fills a rectangle with bands that blend from one colour to another.
     * @param step Height of a band.
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int step)
    {
        // Each band takes the colour at its top edge. The last band is cut to h - i so it never
        // overruns the rectangle.
        for (int i = 0; i < h; i += step)
        {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8)
            {
                int from = top >> shift & 255;
                // Blue, green and red are blended in turn. From 0x000000 to 0xFF0000 with h 100, i
                // 50 gives red 255 * 50 / 100 = 127.
                color |= from + ((bottom >> shift & 255) - from) * i / h << shift;
            }
            g.setColor(color);
            g.fillRect(x, y + i, w, Math.min(step, h - i));
        }
    }

    /**
     * Wraps a text to a width. The two characters backslash and n, and a newline, break the line;
     * otherwise it breaks at the last space, or at any character.
     * @return The lines; none for null or "".
     */
    public static String[] wrapText(String text, TextStyle font, int maxWidth)
    {
        Vector lines = new Vector();
        int length = text == null ? 0 : text.length();
        int start = 0;
        int space = -1;
        int i = 0;
        while (i < length)
        {
            char c = text.charAt(i);
            // The two-character escape that Bulletin uses to join lines.
            boolean escaped = c == '\\' && i + 1 < length && text.charAt(i + 1) == 'n';
            if (c == '\n' || escaped)
            {
                lines.addElement(text.substring(start, i));
                start = i += escaped ? 2 : 1;
                space = -1;
            }
            else if (i > start && font.textWidth(text.substring(start, i + 1)) > maxWidth)
            {
                // Breaking at a space drops the space. Without a space the line ends before the
                // character that overflowed.
                lines.addElement(text.substring(start, space > start ? space : i));
                // When there is no space, i stays, so the overflowing character starts the next
                // line.
                start = i = space > start ? space + 1 : i;
                space = -1;
            }
            else
            {
                if (c == ' ')
                {
                    space = i;
                }
                i++;
            }
        }
        // Text ending in a line break adds no empty last line, and "" or null yields no lines.
        if (start < length)
        {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Configures the form.
     * @param mode 0 menu, 1 text.
     * @param capacity Number of item indices; more are added on demand.
     * @param textFlags Bit 0 centres the lines.
     */
    public void configure(int mode, int capacity, int textFlags)
    {
        this.mode = mode;
        this.textFlags = textFlags;
        // grow only enlarges, so existing items survive and a smaller capacity does nothing.
        grow(capacity);
    }

    /**
     * Sets the styles; null keeps a style. The next layout applies them.
     */
    public void setFonts(TextStyle title, TextStyle header, TextStyle row)
    {
        if (title != null)
        {
            specialFont = title;
        }
        if (header != null)
        {
            headerFont = header;
        }
        if (row != null)
        {
            rowFont = row;
        }
    }

    /**
     * Shows a title with an image.
     * @param text Title text, or null.
     * @param img Title image, or null.
     * @param anchor 1 centres the text.
     */
    public void showMessage(String text, Image img, int anchor)
    {
        title = text;
        specialImage = img;
        this.anchor = anchor;
    }

    /**
     * Shows a title with a sprite.
     * @param text Title text, or null.
     * @param sprite Title sprite, or null; released with the form.
     * @param anchor 1 centres the text.
     */
    public void setTitle(String text, FrameAnimation sprite, int anchor)
    {
        title = text;
        specialSprite = sprite;
        this.anchor = anchor;
    }

    /**
     * Puts a command in a soft-key slot; activate() shows it.
     * @param cmd Command id, -1 for none.
     * @param slot 0 or 1.
     */
    public void setSoftKey(int cmd, int slot)
    {
        slotCmd[slot] = cmd;
    }

    /**
     * Sets the style; 4 and 5 draw a framed box.
     */
    public void setStyle(int style)
    {
        this.style = style;
    }

    /** Gets the style. */
    public int getStyle()
    {
        return style;
    }

    /**
     * Adds an item with images, replacing any item at that index.
     * @param index Item index.
     * @param type 0 link, 1 text.
     * @param text Item text.
     * @param images One image per state (normal, focused), or null.
     * @param target Event of a link, -1 for none; text items never fire.
     */
    public void addImageItem(int index, int type, String text, Image[] images, int target)
    {
        setItem(index, type, text, images, null, target);
    }

    /**
     * Adds an item with a sprite, replacing any item at that index.
     * @param sprite One sequence per state (normal, focused), or null; released with the form.
     */
    public void addItem(int index, int type, String text, FrameAnimation sprite, int target)
    {
        setItem(index, type, text, null, sprite, target);
    }

    /**
     * Adds a choice with sprites; its value starts at 0, cycles and fires the target on a change.
     * @param values Value texts.
     * @param valueSprite One sequence per value, or null.
     */
    public void addChoice(int index, String text, FrameAnimation sprite, String[] values, FrameAnimation valueSprite, int target)
    {
        setItem(index, 2, text, null, sprite, target);
        choiceTexts[index] = values;
        choiceSprites[index] = valueSprite;
        setValue(index, 0);
    }

    /**
     * Adds a choice with images; its value starts at 0, cycles and fires the target on a change.
     * @param values Value texts.
     * @param valueImages One image per value, or null.
     */
    public void addImageChoice(int index, String text, Image[] images, String[] values, Image[] valueImages, int target)
    {
        setItem(index, 2, text, images, null, target);
        choiceTexts[index] = values;
        choiceImages[index] = valueImages;
        setValue(index, 0);
    }

    /** Hides an item; the next layout leaves it out. */
    public void hideItem(int index)
    {
        // The item's data is kept, and adding it again shows it. A focused item passes focus to
        // its nearest focusable neighbour.
        itemFlag[index] = 0;
        if (focusIndex == index)
        {
            setSelection(index);
        }
    }

    /** Gets the value of a choice item. */
    public int getOptionValue(int index)
    {
        return itemState[index];
    }

    /** Sets the value of a choice item. */
    public void setOptionValue(int index, int value)
    {
        setValue(index, value);
    }

    /**
     * Lays the form out at its position: wraps the texts and measures the items.
     * @param width Width of the form.
     * @param height Height of the form.
     */
    public void layout(int width, int height)
    {
        layoutWidth = width;
        layoutHeight = height;
        specialHeight = specialFont.lineHeight();
        headerHeight = headerFont.lineHeight();
        rowHeight = rowFont.lineHeight();
        // The title is never wrapped; a title too wide for its cell scrolls in the marquee.
        specialLines = title == null ? null : new String[] { title };
        // The title row is 0 high with no text, image or sprite. Otherwise it is the taller of its
        // line and its icon, plus 4 px.
        titleHeight = specialLines == null && specialImage == null && specialSprite == null ? 0
                : Math.max(specialHeight, iconHeight(specialImage, specialSprite)) + 4;
        titleCellWidth = width;
        TextStyle font = mode == 0 ? headerFont : rowFont;
        contentHeight = 0;
        for (int i = 0; i < itemType.length; i++)
        {
            Image image = itemImages[i] == null ? null : itemImages[i][0];
            // Icons sit beside the text only in text mode, so menu rows get no offset.
            int iconWidth = mode == 0 ? 0 : iconWidth(image, itemSprites[i]);
            splitOffset[i] = iconWidth == 0 ? 0 : iconWidth + 4;
            // Choice lines are set by setValue and are kept as they are.
            if (itemType[i] != 2)
            {
                // The wrap width leaves 5 px on each side and the icon's space.
                itemLines[i] = itemText[i] == null ? null : mode == 0 ? new String[] { itemText[i] }
                        : wrapText(itemText[i], font, width - 10 - splitOffset[i]);
            }
            // With an icon, every line is treated as beside it.
            splitIndex[i] = iconWidth == 0 || itemLines[i] == null ? 0 : itemLines[i].length;
            itemCellWidths[i] = width;
            itemHeight[i] = Math.max(itemLines[i] == null ? 0 : itemLines[i].length * font.lineHeight(),
                    iconHeight(image, itemSprites[i])) + 4;
            if (itemFlag[i] != 0)
            {
                contentHeight += itemHeight[i];
            }
        }
        // The view ends above the command bar and is measured from y, so setBounds must have set
        // y. The title is subtracted.
        viewHeight = Math.min(height, Platform.getHeight() - Platform.getCommandBarHeight() - y) - titleHeight;
        // Clamps the old scroll to the new sizes.
        reveal();
    }

    /**
     * Places the form and lays it out.
     */
    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        layout(width, height);
    }

    /** Gets the width the content needs, at most maxWidth. */
    public int measureWidth(int maxWidth)
    {
        int width = Math.max(textWidth(specialFont, title), iconWidth(specialImage, specialSprite));
        TextStyle font = mode == 0 ? headerFont : rowFont;
        for (int i = 0; i < itemType.length; i++)
        {
            if (itemFlag[i] != 0)
            {
                // A choice is measured by its value line, which setValue always sets.
                width = Math.max(width, Math.max(textWidth(font, itemType[i] == 2 ? itemLines[i][0] : itemText[i]),
                        iconWidth(itemImages[i] == null ? null : itemImages[i][0], itemSprites[i])));
            }
        }
        // 10 is the 5 px margin on each side.
        return Math.min(maxWidth, width + 10);
    }

    /** Lays the form out at a width and gets the height the content needs, at most maxHeight. */
    public int measureHeight(int width, int maxHeight)
    {
        // Measuring also lays the form out and replaces the previous layout.
        layout(width, maxHeight);
        return Math.min(maxHeight, titleHeight + contentHeight);
    }

    /**
     * Focuses the item nearest to an index that is a shown link or choice, or none.
     * @param index Item index; larger ones mean the last item.
     */
    public void setSelection(int index)
    {
        focusIndex = -1;
        marqueeTime = 0;
        // Indices past the end start from the last item.
        index = Math.min(index, itemType.length - 1);
        // Searches outward, checking the lower side first at each distance. d up to the item count
        // reaches every index, and focus stays -1 when nothing is focusable.
        for (int d = 0; focusIndex < 0 && d <= itemType.length; d++)
        {
            if (focusable(index - d))
            {
                focusIndex = index - d;
            }
            else if (focusable(index + d))
            {
                focusIndex = index + d;
            }
        }
    }

    /** Gets the focused item, 0 when none is focused. */
    public int getSelection()
    {
        // 0 is also the answer when nothing is focused, so callers cannot tell that case from item
        // 0.
        return focusIndex < 0 ? 0 : focusIndex;
    }

    /**
     * Activates the form: drops a pending result, scrolls to the focus, restarts the sprites and
     * shows the form's soft keys.
     */
    public void activate()
    {
        // A result pending from before activation is dropped so it is never reported.
        result = null;
        marqueeTime = 0;
        scrollOffset = 0;
        reveal();
        sprites(-1);
        Platform.clearCommands();
        for (int i = 0; i < 2; i++)
        {
            if (slotCmd[i] >= 0)
            {
                Platform.setSoftKey(slotCmd[i], 0);
            }
        }
    }

    /**
     * Handles an input event. Up and down move the focus, or scroll; left and right step a choice;
     * fire or a select command activates the focused item; other commands become the result.
     * @param code Key code or command id.
     * @param type 0 pressed, 1 released, 3 command.
     */
    public void handleInput(int code, int type)
    {
        // Only presses are mapped; any other event type gets key -1.
        int key = type == 0 ? Platform.mapKey(code) : -1;
        // An item acts if it is a choice or has a target.
        boolean acts = focusIndex >= 0 && (itemType[focusIndex] == 2 || itemTarget[focusIndex] != -1);
        // Any command becomes the result, except action 8 while the focused item acts.
        if (type == 3 && !(acts && Platform.getAction(code) == 8))
        {
            result = new int[] { 0, code };
        }
        else if (acts && (type == 3 || key == 53 || (key == 52 || key == 54) && itemType[focusIndex] == 2))
        {
            int f = focusIndex;
            if (itemType[f] == 2)
            {
                int count = choiceTexts[f].length;
                // Stepping left adds count - 1, so with three values 0 steps to 2.
                setValue(f, (itemState[f] + (key == 52 ? count - 1 : 1)) % count);
            }
            // A choice without a target only changes its value.
            if (itemTarget[f] != -1)
            {
                result = new int[] { 1, itemTarget[f] };
            }
        }
        else if (key == 50 || key == 56)
        {
            int d = key == 50 ? -1 : 1;
            // Focus moves to the next focusable item in that direction. With none left, the view
            // scrolls one line instead and reveal clamps it.
            for (int i = focusIndex + d; i >= 0 && i < itemType.length; i += d)
            {
                if (focusable(i))
                {
                    focusIndex = i;
                    marqueeTime = 0;
                    reveal();
                    return;
                }
            }
            scrollOffset += d * (mode == 0 ? headerHeight : rowHeight);
            reveal();
        }
    }

    /**
     * Advances the sprites and the marquee and hands out the pending result once.
     * @param dt Elapsed time in milliseconds.
     * @return null, {0, command} for a soft key, or {1, event} for an activated item.
     */
    public int[] update(int dt)
    {
        sprites(dt);
        // setFrames sets both arrows together, so checking one is enough.
        if (arrowUp != null)
        {
            arrowUp.advance(dt);
            arrowDown.advance(dt);
        }
        marqueeTime += dt;
        // Overflow is the text width beyond its cell less the 10 px margins.
        selectedScroll = focusIndex < 0 || itemLines[focusIndex] == null ? -1
                : marquee(textWidth(mode == 0 ? headerFont : rowFont, itemLines[focusIndex][0]) - itemCellWidths[focusIndex] + 10);
        titleScroll = specialLines == null ? -1 : marquee(textWidth(specialFont, specialLines[0]) - titleCellWidth + 10);
        // Read and cleared together, so each result is handed out once.
        int[] pending = result;
        result = null;
        return pending;
    }

    /**
     * Paints the form: the box of styles 4 and 5, the title, then each shown item (paintItem, then
     * paintLabel), scrolled and clipped, then the scroll arrows.
     * @param px Added to the form's position.
     * @param py Added to the form's position.
     */
    public void paintAt(Graphics g, int px, int py)
    {
        g.translate(px, py);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int width = layoutWidth;
        // Replaces the caller's clip; the clip saved above is restored at the end.
        g.setClip(x, y, width, layoutHeight);
        if (style == 4 || style == 5)
        {
            g.setColor(0xFFE8A0);
            g.fillRect(x, y, width, layoutHeight);
            g.setColor(0x804000);
            g.drawRect(x, y, width - 1, layoutHeight - 1);
        }
        if (titleHeight > 0)
        {
            paintItem(g, -2, x, y, width, titleHeight);
            paintLabel(g, -2, x, y, width, titleHeight);
        }
        int top = y + titleHeight;
        g.setClip(x, top, width, viewHeight);
        // Content shorter than the view is centred: a view of 100 and content of 60 start 20 px
        // down.
        int itemY = top + Math.max(0, viewHeight - contentHeight >> 1) - scrollOffset;
        for (int i = 0; i < itemType.length; i++)
        {
            if (itemFlag[i] != 0)
            {
                paintItem(g, i, x, itemY, width, itemHeight[i]);
                paintLabel(g, i, x, itemY, width, itemHeight[i]);
                itemY += itemHeight[i];
            }
        }
        g.setClip(x, y, width, layoutHeight);
        if (scrollOffset > 0)
        {
            drawIcon(g, null, arrowUp, 0, x, top, width, iconHeight(null, arrowUp));
        }
        // The down arrow shows while content remains below the view.
        if (scrollOffset < contentHeight - viewHeight)
        {
            drawIcon(g, null, arrowDown, 0, x, top + viewHeight - iconHeight(null, arrowDown), width, iconHeight(null, arrowDown));
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.translate(-px, -py);
    }

    /**
     * Paints the icons of an item, or of the title for index -2, and the focus bar of a focused
     * item; the bar lies under the icon, as an icon's focused state may look like its normal one.
     */
    protected void paintItem(Graphics g, int index, int x, int y, int width, int height)
    {
        if (index == -2)
        {
            drawIcon(g, specialImage, specialSprite, 0, x, y, width, height);
            return;
        }
        int state = index == focusIndex ? 1 : 0;
        Image[] images = itemImages[index];
        // An array shorter than the state count reuses its last image, so one image can serve both
        // states.
        Image image = images == null ? null : images[Math.min(state, images.length - 1)];
        if (state == 1)
        {
            g.setColor(0xFF9900);
            // Drawn before the icon so that the icon paints over the bar.
            g.fillRect(x + 2, y + 1, width - 4, height - 2);
        }
        int offset = splitOffset[index];
        // The icon cell starts 5 px in and is offset - 4 wide, the icon's own width; a 16 px icon
        // gives offset 20 and cell 16.
        drawIcon(g, image, itemSprites[index], state, offset == 0 ? x : x + 5, y, offset == 0 ? width : offset - 4, height);
        if (itemType[index] == 2)
        {
            Image value = choiceImages[index] == null ? null : choiceImages[index][itemState[index]];
            int valueWidth = iconWidth(value, choiceSprites[index]);
            // The value icon is right-aligned 5 px from the edge.
            drawIcon(g, value, choiceSprites[index], itemState[index], x + width - 5 - valueWidth, y, valueWidth, height);
        }
    }

    /**
     * Paints the lines of an item, or of the title for index -2. A line too wide for its cell is
     * clipped and scrolled by the marquee.
     */
    protected void paintLabel(Graphics g, int index, int x, int y, int width, int height)
    {
        String[] lines = index == -2 ? specialLines : itemLines[index];
        if (lines == null)
        {
            return;
        }
        TextStyle font = index == -2 ? specialFont : mode == 0 ? headerFont : rowFont;
        int lineHeight = font.lineHeight();
        // The title takes bit 0 of anchor and items take bit 0 of textFlags.
        boolean centred = (index == -2 ? anchor & 1 : textFlags & 1) != 0;
        if (index != -2 && mode == 1)
        {
            // In text mode the block of lines is centred vertically in the item.
            int top = y + (height - lines.length * lineHeight >> 1);
            for (int i = 0; i < lines.length; i++)
            {
                int left = i < splitIndex[index] ? x + 5 + splitOffset[index]
                        : centred ? x + (width - font.textWidth(lines[i]) >> 1) : x + 5;
                font.drawText(g, lines[i], left, top + i * lineHeight, 20);
            }
            return;
        }
        int textWidth = font.textWidth(lines[0]);
        int left = centred ? x + (width - textWidth >> 1) : x + 5;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Only one-line labels (title, menu rows, choices) reach here, so only they scroll.
        if (textWidth > width - 10)
        {
            g.clipRect(x + 5, y, width - 10, height);
            int scroll = index == -2 ? titleScroll : index == focusIndex ? selectedScroll : -1;
            // The shift is clamped to 0 through the overflow, which turns the marquee's negative
            // values into a rest. Text 150 wide in a 100 cell shifts at most 60.
            left = x + 5 - Math.max(0, Math.min(textWidth - width + 10, scroll));
        }
        font.drawText(g, lines[0], left, y + (height - lineHeight >> 1), 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Releases the form's own sprites; the shared arrows stay. */
    public void release()
    {
        sprites(-2);
    }

    /** Stores an item, releasing the sprites of the item it replaces. */
    private void setItem(int index, int type, String text, Image[] images, FrameAnimation sprite, int target)
    {
        grow(index + 1);
        // Sprites of the replaced item are released; images are not.
        if (itemSprites[index] != null)
        {
            itemSprites[index].release();
        }
        if (choiceSprites[index] != null)
        {
            choiceSprites[index].release();
        }
        itemType[index] = type;
        // Adding an item shows it again even if it was hidden.
        itemFlag[index] = 1;
        itemState[index] = 0;
        itemText[index] = text;
        itemLines[index] = null;
        itemImages[index] = images;
        itemSprites[index] = sprite;
        itemTarget[index] = target;
        choiceTexts[index] = null;
        choiceImages[index] = null;
        choiceSprites[index] = null;
    }

    /** Sets the value of a choice and its line: the text, then the value text. */
    private void setValue(int index, int value)
    {
        itemState[index] = value;
        itemLines[index] = new String[] { itemText[index] + " " + choiceTexts[index][value] };
    }

    /** Whether an index holds a shown link or choice. */
    private boolean focusable(int index)
    {
        // Text items, type 1, never take focus.
        return index >= 0 && index < itemType.length && itemFlag[index] != 0 && itemType[index] != 1;
    }

    /** Scrolls the focused item into view and keeps the scroll within the content. */
    private void reveal()
    {
        if (focusIndex >= 0)
        {
            int top = 0;
            for (int i = 0; i < focusIndex; i++)
            {
                top += itemFlag[i] != 0 ? itemHeight[i] : 0;
            }
            // Scrolls just enough to show the whole item. When it is taller than the view, its top
            // wins.
            scrollOffset = Math.min(Math.max(scrollOffset, top + itemHeight[focusIndex] - viewHeight), top);
        }
        // When the content fits, the upper bound is negative and the offset is 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - viewHeight));
    }

    /** Marquee offset for an overflow: rests at 0, runs to the overflow, rests, then starts again. */
    private int marquee(int overflow)
    {
        // One pixel per 40 ms over a period of overflow + 40 steps. Values from -20 to -1 and
        // those past the overflow clamp to rests of 800 ms at each end; an overflow of 60 repeats
        // every 4 s.
        return overflow <= 0 ? -1 : marqueeTime / 40 % (overflow + 40) - 20;
    }

    /** Advances the own sprites by dt, restarts them for -1, or releases them for -2. */
    private void sprites(int dt)
    {
        int count = itemType.length;
        // i = -1 is the title sprite, 0 to count - 1 the item sprites, and count up to 2 * count -
        // 1 the value sprites.
        for (int i = -1; i < count + count; i++)
        {
            FrameAnimation sprite = i < 0 ? specialSprite : i < count ? itemSprites[i] : choiceSprites[i - count];
            if (sprite != null)
            {
                if (dt == -2)
                {
                    sprite.release();
                }
                else if (dt == -1)
                {
                    sprite.setFrameIndex(0);
                }
                else
                {
                    sprite.advance(dt);
                }
            }
        }
    }

    /** Grows the item arrays to at least count entries. */
    private void grow(int count)
    {
        int old = itemType == null ? 0 : itemType.length;
        // itemType is null only on the first call, so grow(0) still allocates the arrays.
        if (itemType == null || count > old)
        {
            itemType = (int[]) copy(itemType, new int[count], old);
            itemFlag = (int[]) copy(itemFlag, new int[count], old);
            itemState = (int[]) copy(itemState, new int[count], old);
            itemCellWidths = (int[]) copy(itemCellWidths, new int[count], old);
            splitIndex = (int[]) copy(splitIndex, new int[count], old);
            splitOffset = (int[]) copy(splitOffset, new int[count], old);
            itemTarget = (int[]) copy(itemTarget, new int[count], old);
            itemHeight = (int[]) copy(itemHeight, new int[count], old);
            itemText = (String[]) copy(itemText, new String[count], old);
            itemLines = (String[][]) copy(itemLines, new String[count][], old);
            itemImages = (Image[][]) copy(itemImages, new Image[count][], old);
            itemSprites = (FrameAnimation[]) copy(itemSprites, new FrameAnimation[count], old);
            choiceTexts = (String[][]) copy(choiceTexts, new String[count][], old);
            choiceImages = (Image[][]) copy(choiceImages, new Image[count][], old);
            choiceSprites = (FrameAnimation[]) copy(choiceSprites, new FrameAnimation[count], old);
        }
    }

    private static Object copy(Object from, Object to, int count)
    {
        // Nothing is copied when count is 0, which is also when from is still null.
        if (count > 0)
        {
            System.arraycopy(from, 0, to, 0, count);
        }
        return to;
    }

    /** Paints an image and a sprite (in a state's sequence) centred in a cell. */
    private static void drawIcon(Graphics g, Image image, FrameAnimation sprite, int state, int x, int y, int width, int height)
    {
        if (image != null)
        {
            g.drawImage(image, x + (width - image.getWidth() >> 1), y + (height - image.getHeight() >> 1), 20);
        }
        if (sprite != null)
        {
            // The sequence is only switched on a state change, so the sprite keeps its frame
            // between paints.
            if (sprite.getSequenceIndex() != state)
            {
                sprite.setSequence(state, -1, true);
            }
            // paintAt takes the anchor point, so the origin is added to place the box's top-left
            // centred in the cell.
            sprite.paintAt(g, x + (width - sprite.getWidth() >> 1) + sprite.getOriginX(),
                    y + (height - sprite.getHeight() >> 1) + sprite.getOriginY());
        }
    }

    private static int iconWidth(Image image, FrameAnimation sprite)
    {
        return image != null ? image.getWidth() : sprite != null ? sprite.getWidth() : 0;
    }

    private static int iconHeight(Image image, FrameAnimation sprite)
    {
        return image != null ? image.getHeight() : sprite != null ? sprite.getHeight() : 0;
    }

    private static int textWidth(TextStyle font, String text)
    {
        return text == null ? 0 : font.textWidth(text);
    }
}
