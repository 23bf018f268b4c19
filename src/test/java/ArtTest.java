import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource files under res/ (named by their id in hex): every id the code names has one, and
 * each loads through the loader that reads its kind.
 */
public class ArtTest
{
    private static File res;

    @BeforeClass
    public static void start() throws Exception
    {
        Host.start();
        // The res directory is found through text.txt, one of the files in it.
        res = new File(Platform.class.getResource("/res/text.txt").toURI()).getParentFile();
    }

    /**
     * Every id literal in src/main/java (resource ids are 0x1F000C and 0xN00xx, N 1 to 6) and
     * every image id in the command table 0x1F000C and the link table 0x50005 has a file.
     */
    @Test
    public void everyNamedIdHasAFile() throws Exception
    {
        StringBuffer missing = new StringBuffer();
        // A number touching a letter, digit, underscore or dot is skipped, so identifiers and
        // decimals like 1.5 are not read as ids.
        Pattern literal = Pattern.compile("(?<![\\w.])(0[xX][0-9a-fA-F]+|\\d+)(?![\\w.])");
        File[] sources = new File("src/main/java").listFiles();
        assertNotNull("run from the project root", sources);
        for (int i = 0; i < sources.length; i++)
        {
            if (!sources[i].getName().endsWith(".java"))
            {
                continue;
            }
            BufferedReader in = new BufferedReader(new FileReader(sources[i]));
            for (String line; (line = in.readLine()) != null; )
            {
                line = line.trim();
                // Block-comment lines are skipped, and line comments are cut off below, so ids
                // named only in comments need no file.
                if (line.startsWith("*") || line.startsWith("/*"))
                {
                    continue;
                }
                Matcher m = literal.matcher(line.indexOf("//") < 0 ? line : line.substring(0, line.indexOf("//")));
                while (m.find())
                {
                    String t = m.group(1).toLowerCase();
                    long v = t.startsWith("0x") ? Long.parseLong(t.substring(2), 16) : Long.parseLong(t);
                    // && binds before ||. 0x50005 qualifies (high part 5, bits 8 to 15 zero),
                    // while 0x50105 does not.
                    if (v == 0x1F000C || v >> 16 >= 1 && v >> 16 <= 6 && (v & 0xFF00) == 0)
                    {
                        check((int) v, missing);
                    }
                }
            }
            in.close();
        }
        DataInputStream commands = new DataInputStream(Platform.class.getResourceAsStream("/res/1f000c"));
        // Table layout: a count byte, then per entry a byte, an int, the image id and a trailing
        // byte read by the loop update.
        for (int i = commands.readByte(); --i >= 0; commands.readByte())
        {
            commands.readByte();
            commands.readInt();
            check(commands.readInt(), missing);
        }
        DataInputStream links = new DataInputStream(Platform.class.getResourceAsStream("/res/50005"));
        // Link table layout: a count byte, then per entry four ints. The last two are image ids.
        for (int i = links.readByte(); --i >= 0; )
        {
            links.readInt();
            links.readInt();
            check(links.readInt(), missing);
            check(links.readInt(), missing);
        }
        // Comparing against "" reports every missing id in one failure message.
        assertEquals("", missing.toString());
    }

    /**
     * Every file loads through its loader: a PNG through Platform.loadImage, a sound (2xxxx to
     * 4xxxx) is WAV or MIDI, and a sequence (5xxxx, 6xxxx; 0x50005 is the link table) parses
     * through Assets.load and paints each frame; with elements in frame 0 it shows in its box.
     */
    @Test
    public void everyFileLoadsThroughItsLoader() throws Exception
    {
        final String[] names = res.list();
        final int[] sequences = new int[1];
        Host.run(new Runnable()
        {
            public void run()
            {
                for (int i = 0; i < names.length; i++)
                {
                    int id = id(names[i]);
                    // text.txt gets four zero bytes, so it matches none of the branches.
                    byte[] data = id == -1 ? new byte[4] : Platform.loadData(id);
                    String head = new String(data, 0, 4);
                    // 0x89 is the first byte of the PNG signature.
                    if (data[0] == (byte) 0x89)
                    {
                        assertTrue(names[i], Platform.loadImage(id).getWidth() > 0);
                    }
                    else if (id >> 16 >= 2 && id >> 16 <= 4)
                    {
                        assertTrue(names[i], head.equals("RIFF") || head.equals("MThd"));
                    }
                    else if (id >> 16 >= 5 && id >> 16 <= 6 && id != 0x50005)
                    {
                        short[] sequence = Assets.load(id, true);
                        // The box is at least 1x1, since an image cannot have zero size.
                        Image image = Image.createImage(Math.max(sequence[2], 1), Math.max(sequence[3], 1));
                        Graphics g = image.getGraphics();
                        // Pixels still magenta after painting count as unpainted.
                        g.setColor(0xFF00FF);
                        g.fillRect(0, 0, image.getWidth(), image.getHeight());
                        FrameAnimation animation = new FrameAnimation(sequence);
                        for (int frame = sequence[4]; --frame >= 0; )
                        {
                            animation.setFrameIndex(frame);
                            animation.paintAt(g, sequence[0], sequence[1]);
                        }
                        animation.release();
                        int pos = sequence[7] & 0x7FFF;
                        int[] rgb = new int[image.getWidth() * image.getHeight()];
                        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                        int shown = rgb.length;
                        // The scan stops at the last painted pixel. -1 means nothing was painted.
                        while (--shown >= 0 && (rgb[shown] & 0xFFFFFF) == 0xFF00FF)
                        {
                        }
                        assertTrue(names[i] + " paints nothing", shown >= 0 || sequence[pos + sequence[pos] * 5 + 1] == 0);
                        sequences[0]++;
                    }
                }
            }
        });
        // The count guards against a run that finds no sequences and so checks nothing.
        assertTrue(sequences[0] > 300);
    }

    /** The id of resource file name, or -1 for text.txt. */
    private static int id(String name)
    {
        // Names with a dot are the text file. Every other name is an id in hex.
        return name.indexOf('.') < 0 ? Integer.parseInt(name, 16) : -1;
    }

    private static void check(int id, StringBuffer missing)
    {
        // -1 stands for no image. The name is built as loadData builds it.
        if (id != -1 && !new File(res, Integer.toHexString(id)).exists())
        {
            missing.append(Integer.toHexString(id)).append(' ');
        }
    }
}
