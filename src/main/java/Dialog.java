import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dialog that shows messages or option lists and tracks a cursor and an animation frame.
 */
public interface Dialog
{
    /**
     * Sets the animation frame.
     * @param animation Animation id.
     * @param frame Frame on the specified sprite animation.
     * @param time Current time on the specified sprite animation.
     */
    public void setFrame(int animation, int frame, int time);

    /** Moves the selected cursor on the dialog. */
    public void moveCursor(int cursor, int expire);

    /** Clears the dialog. */
    public void clear();

    /**
     * Sets the dimension of the dialog.
     * @param width Width of the dialog.
     * @param height Height of the dialog.
     */
    public void setSize(int width, int height);

    /**
     * Shows a message on the dialog.
     * @param message Text message to show.
     */
    public void showMessage(String message, Image img, int rolling);

    /**
     * Shows a dialog with options.
     * @param heading Heading text to show.
     */
    public void showOptions(int type, int rolling, String heading, Image[] options, int images);

    /**
     * Paints the dialog at the specified position.
     * @param x X-position of the dialog.
     * @param y Y-position of the dialog.
     */
    public void paintAt(Graphics gr, int x, int y);

    /**
     * Gets the boundaries of the dialog with the specified field.
     * @param field Field to get its boundaries.
     */
    public int[] getBounds(int field);

    /**
     * Sets the dialog position.
     */
    public void setPosition(int x, int y);
}
