import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Device layer: the game canvas and its soft-key bar, key input, texts, resources by id, records,
 * sound and application properties.
 */
public final class Platform
{
    /** The game canvas, created by start. */
    public static Canvas canvas;

    private static DChocMIDlet midlet;

    /** Key events {code, type} waiting for the next beginFrame. */
    private static final Vector input = new Vector();

    /** Command shown on the left and on the right soft key, or -1. */
    private static int left = -1;
    private static int right = -1;

    /** Label, icon and kind (a MIDP Command type) of each command id. */
    private static final String[] labels = new String[128];
    private static final Image[] icons = new Image[128];
    private static final int[] kinds = new int[128];

    /** Text table, line N = text id N; null until loaded. */
    private static String[] texts;

    private static TextStyle font;

    /** Images by id, kept until releaseResources. */
    private static Hashtable images = new Hashtable();

    private static Player music;
    private static Player sound;
    private static int musicLevel = 3;
    private static int effectLevel = 3;

    private static Panel panel;
    private static boolean active;

    /** Time the last frame was shown, in milliseconds. */
    private static long shownAt;

    private Platform()
    {
    }

    /**
     * Canvas that queues its key events and draws into its off-screen buffer.
     */
    private static final class View extends GameCanvas
    {
        View()
        {
            // False keeps key events flowing to keyPressed and keyReleased, which feed the input
            // queue.
            super(false);
        }

        /** Redeclared so that Platform can draw into the buffer. */
        protected Graphics getGraphics()
        {
            // Each call returns a Graphics for the off-screen buffer, which flushGraphics then
            // shows.
            return super.getGraphics();
        }

        protected void keyPressed(int code)
        {
            // The soft keys (-6 left, -7 right) send the command shown on their side, or nothing.
            if(code == -6 || code == -7)
            {
                // A soft key sends the command id with type 3 in place of its key code. With no
                // command on that side, the press is dropped.
                int cmd = code == -6 ? left : right;
                if(cmd >= 0)
                    input.addElement(new int[] {cmd, 3});
            }
            else
                input.addElement(new int[] {code, 0});
        }

        protected void keyReleased(int code)
        {
            // Soft-key releases are never queued, so a command arrives as a single event.
            if(code != -6 && code != -7)
                input.addElement(new int[] {code, 1});
        }
    }

    /** Stores the MIDlet. */
    public static void setMidlet(DChocMIDlet m)
    {
        midlet = m;
    }

    /**
     * Creates the game canvas and makes it current. Its size is valid from here on.
     * @param full True for full screen mode.
     */
    public static void start(boolean full)
    {
        canvas = new View();
        canvas.setFullScreenMode(full);
        DChocMIDlet.setDisplay(canvas);
    }

    /** Loads the text table; getText reloads it the same way after releaseResources. */
    public static void loadTexts()
    {
        Vector lines = new Vector();
        byte[] data = read("/res/text.txt");
        try
        {
            // A missing file gives an empty table. The catch covers the UTF-8 decoding.
            String all = data == null ? "" : new String(data, "UTF-8");
            // Each '\n' ends a line, and a last line without one still counts. A trailing '\n'
            // adds no empty line, so "a\nb\n" gives two texts.
            for(int start = 0, end; start < all.length(); start = end + 1)
            {
                end = all.indexOf('\n', start);
                if(end < 0)
                    end = all.length();
                String line = all.substring(start, end);
                // Strips the '\r' of CRLF files, so "a\r\nb" gives "a" and "b".
                lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            }
        }
        catch(IOException e)
        {
        }
        // The table is never null after loading, so getText can index it directly.
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    /** Hands the queued key events to the MIDlet as onKeyEvent(code, type), on the display thread. */
    public static void beginFrame()
    {
        // Events go out in arrival order. Events queued while the MIDlet handles one are taken in
        // the same loop.
        while(input.size() > 0)
        {
            int[] event = (int[])input.elementAt(0);
            input.removeElementAt(0);
            midlet.onKeyEvent(event[0], event[1]);
        }
    }

    /**
     * Paints the MIDlet, then the soft-key bar, and shows the frame. A frame lasts at least 40 ms,
     * as on the phones the frame timer is seeded for: on a faster host the frame times would round
     * to 0 ms and the game's clock would stand still.
     */
    public static void flush()
    {
        // The canvas is the View made by start, so start must come first.
        View view = (View)canvas;
        Graphics g = view.getGraphics();
        midlet.paint(g);
        if(font != null)
        {
            // The full-screen clip lets the bar be drawn over whatever clip the MIDlet left set.
            g.setClip(0, 0, getWidth(), getHeight());
            paintCommand(g, left, false);
            paintCommand(g, right, true);
        }
        view.flushGraphics();
        // The wait is measured from the last shown frame. Shown at 1000 ms and done at 1025 ms, it
        // sleeps 15 ms.
        long wait = shownAt + 40 - System.currentTimeMillis();
        try
        {
            if(wait > 0)
                Thread.sleep(wait);
        }
        catch(InterruptedException e)
        {
        }
        // The time is taken after the sleep, so the next frame's 40 ms counts from this showing.
        shownAt = System.currentTimeMillis();
    }

    /** Draws a command's label and icon at the bottom left or right corner. */
    private static void paintCommand(Graphics g, int cmd, boolean onRight)
    {
        if(cmd < 0)
            return;
        String label = labels[cmd] == null ? "" : labels[cmd];
        int w = font.textWidth(label);
        // A right label ends at the right edge. It is still drawn with a LEFT anchor, so x is its
        // start.
        int x = onRight ? getWidth() - w : 0;
        font.drawText(g, label, x, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        // The icon follows a left label and precedes a right one.
        if(icons[cmd] != null)
            g.drawImage(icons[cmd], onRight ? x - icons[cmd].getWidth() : w, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Informs of a state change.
     * @param phase 0 paused, 1 resumed (the canvas is made current again), 2 ticked.
     */
    public static void setPhase(int phase)
    {
        if(phase == 1)
            DChocMIDlet.setDisplay(canvas);
    }

    /** Stops the audio. */
    public static void pause()
    {
        stopMusic();
    }

    /** Drops the cached images and texts; they reload when next asked for. */
    public static void releaseResources()
    {
        // The cache gets a new table, so images load again through loadImage. The gc call can then
        // reclaim the dropped images.
        images = new Hashtable();
        texts = null;
        System.gc();
    }

    /** Closes the players. Records are never left open. */
    public static void shutdown()
    {
        resetAudio();
    }

    /** Clears the shown commands and the queued input. */
    public static void cleanup()
    {
        clearCommands();
        input.removeAllElements();
        System.gc();
    }

    /** Gets the width of the screen. */
    public static int getWidth()
    {
        return canvas.getWidth();
    }

    /** Gets the height of the screen; the soft-key bar lies inside it. */
    public static int getHeight()
    {
        return canvas.getHeight();
    }

    /** Gets the height of the soft-key bar. */
    public static int getCommandBarHeight()
    {
        // The bar height is the label line plus 2 pixels. It needs setStyle first.
        return font.lineHeight() + 2;
    }

    /** Gets the platform mode; 0 would turn the sprite overlay off. */
    public static int getMode()
    {
        return 1;
    }

    /** Stores the activity flag of the gate. */
    public static void setActive(boolean value)
    {
        active = value;
    }

    /**
     * Maps arrows and fire to 50, 52, 53, 54 and 56. Digits, '#', '*' and every other code, command
     * ids included, come back unchanged. Never throws.
     */
    public static int mapKey(int code)
    {
        // Digits, '#' and '*' return before getGameAction, so keypad keys keep their own code even
        // where the device maps them to game actions.
        if((code >= 48 && code <= 57) || code == 35 || code == 42)
            return code;
        try
        {
            // Arrows become the codes of '2', '4', '5', '6' and '8', so callers handle keypad and
            // arrows alike.
            switch(canvas.getGameAction(code))
            {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            }
        }
        catch(Exception e)
        {
            // getGameAction rejects codes that are no keys.
        }
        return code;
    }

    /**
     * Defines a command.
     * @param cmd Command id.
     * @param textId Text id of its label.
     * @param icon Its icon, or null.
     * @param kind MIDP Command type; 2 is back.
     */
    public static void setSoftKeyText(int cmd, int textId, Image icon, int kind)
    {
        // The label is looked up now. A later reload of the text table does not change it.
        labels[cmd] = getText(textId);
        icons[cmd] = icon;
        kinds[cmd] = kind;
    }

    /** Replaces the label and icon of a command. */
    public static void setCommandLabel(int cmd, String label, Image icon)
    {
        labels[cmd] = label;
        icons[cmd] = icon;
    }

    /** Gets the kind of a command, 0 if it is not defined. */
    public static int getAction(int cmd)
    {
        return kinds[cmd];
    }

    /**
     * Shows a command. Kinds 2, 3, 6 and 7 go on the right soft key, the rest on the left; the first
     * command shown on a side keeps it.
     * @param prio Ignored.
     */
    public static void setSoftKey(int cmd, int prio)
    {
        int kind = kinds[cmd];
        // In MIDP these kinds are BACK, CANCEL, STOP and EXIT.
        if(kind == 2 || kind == 3 || kind == 6 || kind == 7)
        {
            // The first command on a side wins. clearCommands must run before another command can
            // take that side.
            if(right < 0)
                right = cmd;
        }
        else if(left < 0)
            left = cmd;
    }

    /** Removes both shown commands. */
    public static void clearCommands()
    {
        left = -1;
        right = -1;
    }

    /** Gets a text by id: null for -1 and ids missing from the table, "" for -2. */
    public static String getText(int id)
    {
        if(id == -2)
            return "";
        if(texts == null)
            loadTexts();
        // Ids below -2 and past the end of the table also give null.
        return id >= 0 && id < texts.length ? texts[id] : null;
    }

    /** Fills the placeholders {0}, {1}, ... with the arguments; a null text gives null. */
    public static String format(String text, String[] args)
    {
        for(int i = 0; text != null && i < args.length; i++)
        {
            // The closing brace is part of the key, so "{1}" never matches inside "{10}".
            String key = "{" + i + "}";
            for(int at; (at = text.indexOf(key)) >= 0; )
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
        }
        return text;
    }

    /** Sets the style of the soft-key labels. */
    public static void setStyle(TextStyle style)
    {
        font = style;
    }

    /** Gets the style of the soft-key labels, null before setStyle. */
    public static TextStyle getFont()
    {
        return font;
    }

    /** Gets the bytes of resource /res/<id in hex>, or null if it is missing. */
    public static byte[] loadData(int id)
    {
        // toHexString gives lowercase digits, so id 0x1F000C reads "/res/1f000c".
        return read("/res/" + Integer.toHexString(id));
    }

    private static byte[] read(String name)
    {
        InputStream in = Platform.class.getResourceAsStream(name);
        if(in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for(int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /** Gets the image in resource id, cached until releaseResources; null if it is missing. */
    public static Image loadImage(int id)
    {
        Integer key = new Integer(id);
        Image image = (Image)images.get(key);
        if(image == null)
        {
            byte[] data = loadData(id);
            if(data == null)
                return null;
            image = Image.createImage(data, 0, data.length);
            images.put(key, image);
        }
        return image;
    }

    /** Gets the one record of a record store, or null if there is none. */
    public static byte[] loadRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record 1 is the first record added to a new store. saveRecord always makes a new
            // store, so its data is record 1.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Replaces the store with one holding data as its only record.
     * @param data The record, or null to delete the store.
     * @param flag Ignored.
     */
    public static void saveRecord(String name, byte[] data, int flag)
    {
        try
        {
            // Deleting first makes the new store's only record id 1, the one loadRecord reads.
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception e)
        {
            // There was no store yet.
        }
        if(data == null)
            return;
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Stops the music and plays another one unless the music level is 0.
     * @param loops -1 forever, 1 once.
     */
    public static void playMusic(int id, int loops)
    {
        stopMusic();
        if(musicLevel > 0)
            music = play(id, loops);
    }

    /** Plays a sound effect in place of the last one, unless the effect level is 0. */
    public static void playSound(int id, int loops)
    {
        if(effectLevel > 0)
        {
            // Only one effect plays at a time. The previous player is closed before the next
            // starts.
            if(sound != null)
                sound.close();
            sound = play(id, loops);
        }
    }

    /** Starts a player for sound resource id (RIFF is wav, MThd midi), or returns null. */
    private static Player play(int id, int loops)
    {
        try
        {
            byte[] data = loadData(id);
            // A first byte of 'M' selects MIDI, and anything else is played as WAV. A missing
            // resource ends in the catch, which returns null.
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), data[0] == 'M' ? "audio/midi" : "audio/x-wav");
            // 1 is the default; MicroEmulator would count it as one extra loop.
            if(loops != 1)
                player.setLoopCount(loops);
            player.start();
            return player;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /** Stops and closes the music. */
    public static void stopMusic()
    {
        if(music != null)
            music.close();
        music = null;
    }

    /** Closes all players. */
    public static void resetAudio()
    {
        stopMusic();
        if(sound != null)
            sound.close();
        sound = null;
    }

    /** Gets the music level, 0..3. */
    public static int getSoundLevel()
    {
        return musicLevel;
    }

    /** Sets the music level, 0..3; 0 stops the music. */
    public static void setMusicLevel(int level)
    {
        musicLevel = level;
        // Raising the level again does not restart the music. That waits for the next playMusic.
        if(level == 0)
            stopMusic();
    }

    /** Sets the effect level, 0..3. */
    public static void setEffectLevel(int level)
    {
        effectLevel = level;
    }

    /** Gets application property "P"+id, or null. */
    public static String getProperty(int id)
    {
        // Id 3 reads property "P3".
        return midlet.getAppProperty("P" + id);
    }

    /** Gets the one menu panel, created on first use. */
    public static Panel getMenuPanel()
    {
        // Later calls return the same panel.
        if(panel == null)
            panel = new Screen();
        return panel;
    }
}
