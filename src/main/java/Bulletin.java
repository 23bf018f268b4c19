/**
 * Pending notices of completed quests, shown by EvolutionScreen in a dialog and then cleared.
 */
public final class Bulletin
{
    /** Pending lines joined by the two characters backslash-n, or null when none. */
    private static String text;

    /** Adds the notice for a quest with the given title. */
    public static void show(String title)
    {
        // Text 282 is formatted with the title as its only argument.
        String line = Platform.format(Platform.getText(282), new String[] { title });
        // The separator is the two-character escape that Form.wrapText breaks on, not a real
        // newline.
        text = text == null ? line : new StringBuffer(text).append("\\n").append(line).toString();
    }

    public static String getText()
    {
        return text;
    }

    public static void clear()
    {
        text = null;
    }

    /** Start-up step: begins with no pending text. */
    public static void load()
    {
        text = null;
    }
}
