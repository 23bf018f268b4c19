/*
 * Collects text ids from three places and checks each with Platform.getText: literal getText calls
 * in the top-level main sources, the title and item ids of each flow form in res/10000, and the
 * label of each command in res/1f000c. Each id with no text adds a line to missing, so the single
 * assertion at the end reports every gap at once.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The text table against the text ids the code, the menu flow and the command table name. */
public class TextTest
{
    private final StringBuffer missing = new StringBuffer();

    /**
     * Every literal getText id in the sources, every title, label and choice token of the flow's
     * forms (res/10000) and every command label (res/1f000c) has a non-empty line in res/text.txt.
     */
    @Test
    public void everyNamedTextIdHasAText() throws Exception
    {
        File[] sources = new File("src/main/java").listFiles();
        // Integer.decode takes both decimal and 0x forms, so "0x1f" gives 31.
        Pattern literal = Pattern.compile("getText\\(\\s*(0x[0-9a-fA-F]+|\\d+)\\s*\\)");
        for(int i = 0; i < sources.length; i++)
        {
            if(sources[i].isDirectory())
                continue;
            Matcher m = literal.matcher(new String(Files.readAllBytes(sources[i].toPath()), "UTF-8"));
            while(m.find())
                check(Integer.decode(m.group(1)).intValue(), sources[i].getName());
        }
        byte[] flow = Platform.loadData(0x10000);
        int n = flow[0] & 0xff;
        // The form count sits after 2 + 2n header bytes plus one more; with n = 3, p = 9.
        int p = 2 + 2 * n + 1;
        int forms = flow[p];
        int nodes = forms + flow[p + 1] + flow[p + 2];
        for(int node = 0; node < forms; node++)
        {
            int at = p + 3 + nodes + 2 * node;
            // Each form has a signed big-endian 16-bit offset in a table that starts after the
            // node bytes.
            int q = (short)((flow[at] & 0xff) << 8 | flow[at + 1] & 0xff);
            int items = flow[q];
            // The title id is the int at offset 4, and the items start at offset 18.
            check(PathFinder.readInt(flow, q + 4), "flow title " + node);
            q += 18;
            for(int item = 0; item < items; item++)
            {
                int type = flow[q++];
                if(type == 0 || type == 1 || type == 4)
                    check(PathFinder.readInt(flow, q), "flow item " + node + "/" + item);
                if(type == 1)
                {
                    int values = flow[q + 24];
                    for(int v = 0; v < values; v++)
                        check(PathFinder.readInt(flow, q + 25 + 4 * v), "flow choice " + node + "/" + item);
                    q += 25 + 9 * values;
                }
                // A type 1 item also gets the fallback 1, so two choices move q by 25 + 18 + 1 =
                // 44 bytes.
                q += type == 0 ? 20 : type == 2 ? 27 : type == 3 ? 26 : type == 4 ? 9 : 1;
            }
        }
        byte[] commands = Platform.loadData(0x1f000c);
        // After a count byte, each command takes 10 bytes, with its label id at 2 + 10c.
        for(int c = 0; c < commands[0]; c++)
            check(PathFinder.readInt(commands, 2 + 10 * c), "command " + commands[1 + 10 * c]);
        assertEquals("", missing.toString());
    }

    private void check(int id, String where)
    {
        String text = Platform.getText(id);
        // An id of -1 is never reported, even when it has no text.
        if(id != -1 && (text == null || text.length() == 0))
            missing.append(where).append(": text ").append(id).append('\n');
    }
}
