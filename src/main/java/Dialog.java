import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dialog of a title and items with soft-key slots that handles input and hands out a result.
 */
public interface Dialog
{
    /**
     * Configures the dialog.
     * @param mode 0 menu, 1 text.
     * @param capacity Number of item indices.
     * @param textFlags Bit 0 centres the lines.
     */
    public void configure(int mode, int capacity, int textFlags);

    /** Lays the dialog out at the specified size. */
    public void layout(int width, int height);

    /** Activates the dialog and shows its soft keys. */
    public void activate();

    /**
     * Puts a command in a soft-key slot.
     * @param cmd Command id, -1 for none.
     * @param slot Soft-key slot, 0 or 1.
     */
    public void setSoftKey(int cmd, int slot);

    /**
     * Shows a title on the dialog.
     * @param message Title text, or null.
     */
    public void showMessage(String message, Image img, int rolling);

    /**
     * Adds an item with images to the dialog.
     * @param text Item text.
     */
    public void addImageItem(int index, int type, String text, Image[] images, int target);

    /**
     * Paints the dialog at the specified position.
     * @param x X-position of the dialog.
     * @param y Y-position of the dialog.
     */
    public void paintAt(Graphics gr, int x, int y);

    /**
     * Advances the dialog and gets its pending result once.
     * @param dt Elapsed time in milliseconds.
     */
    public int[] update(int dt);

    /**
     * Handles a key or command.
     */
    public void handleInput(int code, int type);
}
