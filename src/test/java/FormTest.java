import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Form and Menu as the menu flow builds and drives them, in the running MIDlet, on its display thread. */
public class FormTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start();
    }

    /**
     * Builds a menu form in PathFinder's order (frame, style, title, soft-key slots, items, bounds,
     * first selection) and enters it: a link, a choice of three values, no item 2, a link.
     */
    private static Form menu()
    {
        Form form = new Form();
        // Four item indices, of which 2 is never filled, so moving down has a gap to skip.
        form.configure(0, 4, 1);
        form.setStyle(0);
        form.showMessage("Title", null, 1);
        form.setSoftKey(32, 0);
        form.setSoftKey(5, 1);
        form.addImageItem(0, 0, "Play", null, 73);
        form.addImageChoice(1, "Sound", null, new String[] {"on", "off", "auto"}, null, 23);
        form.addImageItem(3, 0, "Scores", null, 72);
        form.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
        form.setSelection(0);
        form.activate();
        return form;
    }

    /** Gets the command Platform shows on a side ("left" or "right"). */
    private static int shown(String side)
    {
        return ((Integer)Host.field(Platform.class, side)).intValue();
    }

    /**
     * Entering a menu form shows its slot commands; fire on the focused link gives {1, event} once,
     * a release nothing; down skips a missing item; a select command activates the focused link and
     * a back command comes out as {0, command}.
     */
    @Test
    public void linksGiveEventsAndSoftKeysCommands() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                Form form = menu();
                assertEquals(32, shown("left"));
                assertEquals(5, shown("right"));
                form.handleInput(53, 0);
                assertArrayEquals(new int[] {1, 73}, form.update(40));
                form.handleInput(53, 1);
                assertNull(form.update(40));
                // The first down moves from item 0 to the choice at 1. The second skips the
                // missing 2 and lands on 3.
                form.handleInput(56, 0);
                form.handleInput(56, 0);
                form.handleInput(53, 0);
                assertArrayEquals(new int[] {1, 72}, form.update(40));
                // 32 comes in as a command (type 3) and activates the focused link, giving the
                // same event as fire.
                form.handleInput(32, 3);
                assertArrayEquals(new int[] {1, 72}, form.update(40));
                // Command 5, back, comes out as {0, 5} rather than an item event.
                form.handleInput(5, 3);
                assertArrayEquals(new int[] {0, 5}, form.update(40));
            }
        });
    }

    /** A focused choice steps forward on fire, right and select, back on left, wraps both ways, and fires its event each time. */
    @Test
    public void choiceCyclesAndFires() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                Form form = menu();
                form.handleInput(56, 0);
                int[] keys = {53, 54, 32, 52, 52};
                int[] types = {0, 0, 3, 0, 0};
                // Starting at 0 with three values: forward gives 1 and 2, then wraps to 0. Back
                // wraps to 2, then gives 1.
                int[] values = {1, 2, 0, 2, 1};
                for(int i = 0; i < keys.length; i++)
                {
                    form.handleInput(keys[i], types[i]);
                    assertArrayEquals(new int[] {1, 23}, form.update(40));
                    assertEquals(values[i], form.getOptionValue(1));
                }
            }
        });
    }

    /**
     * A text item never fires, even with target 0, so a select command stays a command; with nothing
     * to focus, up and down scroll one row within the text.
     */
    @Test
    public void textItemDoesNotFireAndScrolls() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                Form form = new Form();
                form.configure(1, 1, 0);
                form.setSoftKey(5, 1);
                // "\\n" is a backslash followed by n, which wrapText breaks on. Twenty rows give
                // the text room to scroll.
                form.addImageItem(0, 1, "1\\n2\\n3\\n4\\n5\\n6\\n7\\n8\\n9\\n10\\n11\\n12\\n13\\n14\\n15\\n16\\n17\\n18\\n19\\n20", null, 0);
                form.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
                form.setSelection(0);
                form.activate();
                form.handleInput(53, 0);
                assertNull(form.update(40));
                form.handleInput(32, 3);
                assertArrayEquals(new int[] {0, 32}, form.update(40));
                form.handleInput(56, 0);
                assertEquals(form.rowHeight, form.scrollOffset);
                // Two ups after one down: the second finds the offset already at 0 and leaves it
                // there.
                form.handleInput(50, 0);
                form.handleInput(50, 0);
                assertEquals(0, form.scrollOffset);
            }
        });
    }

    /** wrapText breaks at backslash-n and at a newline, at the last space that fits, or inside a word too long for the width. */
    @Test
    public void wrapTextBreaksLines()
    {
        TextStyle font = Platform.getFont();
        assertArrayEquals(new String[] {"ab", "", "cd"}, Form.wrapText("ab\\n\\ncd", font, 1000));
        assertArrayEquals(new String[] {"ab", "cd"}, Form.wrapText("ab\ncd", font, 1000));
        // The width fits "aaa b" but not "aaa bbb", so the break falls at the space and the space
        // is dropped.
        assertArrayEquals(new String[] {"aaa", "bbb"}, Form.wrapText("aaa bbb", font, font.textWidth("aaa b")));
        // With no space, the word is cut where the width ends.
        assertArrayEquals(new String[] {"aaa", "aaa"}, Form.wrapText("aaaaaa", font, font.textWidth("aaa")));
        // Null text gives an empty array, not null.
        assertEquals(0, Form.wrapText(null, font, 1000).length);
    }

    /** With none of the link properties set (the shipped descriptor), the link screen leaves at once. */
    @Test
    public void linkPagesWithNoUrlLeave() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                StageController2.loadLevel(false);
                assertEquals(2, StageController2.update(40));
            }
        });
    }

    /**
     * A link page shows the whole image of its entry, here one taller than wide, once the reveal
     * cells are gone.
     */
    @Test
    public void itemImageIsShownWhole() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                Image tall = Image.createImage(70, 100);
                Graphics g = tall.getGraphics();
                g.setColor(0x00FF00);
                g.fillRect(0, 0, 70, 100);
                ItemListPanel.frameLabels = new String[] {"a", "b", "c"};
                ItemListPanel.frameSubtitles = new String[] {"a", "b", "c"};
                Dialog form = new ItemListPanel();
                form.configure(1, 3, 1);
                form.showMessage("Title", null, 1);
                form.addImageItem(0, 1, "a", null, 0);
                form.addImageItem(1, 1, null, new Image[] {tall, tall, tall}, 0);
                form.addImageItem(2, 1, "a", null, 0);
                form.setSoftKey(5, 0);
                form.setSoftKey(34, 1);
                form.layout(Platform.getWidth(), Platform.getHeight());
                form.activate();
                Image screen = Image.createImage(Platform.getWidth(), Platform.getHeight());
                // the first paints lay the rows out and run the reveal; only the last one is looked at
                Graphics scratch = Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics();
                for(int i = 0; i < 20; i++)
                    form.paintAt(scratch, 0, 0);
                form.paintAt(screen.getGraphics(), 0, 0);
                int[] rgb = new int[screen.getWidth() * screen.getHeight()];
                screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
                int left = screen.getWidth(), right = -1, top = screen.getHeight(), bottom = -1;
                for(int i = 0; i < rgb.length; i++)
                {
                    // Masking drops alpha before comparing with the fill colour.
                    if((rgb[i] & 0xFFFFFF) == 0x00FF00)
                    {
                        left = Math.min(left, i % screen.getWidth());
                        right = Math.max(right, i % screen.getWidth());
                        top = Math.min(top, i / screen.getWidth());
                        bottom = Math.max(bottom, i / screen.getWidth());
                    }
                }
                // 70 by 100 green pixels means the tall image was neither scaled nor cropped.
                assertEquals(70, right - left + 1);
                assertEquals(100, bottom - top + 1);
            }
        });
    }

    /** A shutter run reaches 2 when its time is up and stays 2 until the next start. */
    @Test
    public void menuRunEndsAndStaysEnded() throws Exception
    {
        Host.run(new Runnable()
        {
            public void run()
            {
                for(int type = 0; type < 2; type++)
                {
                    Menu.start(type, 100, null);
                    assertEquals(1, Menu.update(60));
                    // With time 100, the first update of 60 falls short and the second passes it.
                    // The result then stays 2.
                    assertEquals(2, Menu.update(60));
                    assertEquals(2, Menu.update(60));
                }
            }
        });
    }
}
