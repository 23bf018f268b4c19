import javax.microedition.lcdui.Graphics;

/**
 * Per-module panel that receives the raw duration of each frame through setLevel.
 */
public interface Panel
{
    /** Gets name of game module. */
    public String getName();
    
    /** Gets number of values on panel. */
    public int getCount();
    
    /**
     * Checks is a key is unlocked.
     * @param key Key to check.
     * @return True if key is unlocked, false otherwise.
     */
    public boolean isUnlocked(int key);

    /**
     * Gets value of the specified key.
     * @param key Key to get.
     * @return Value of the key.
     */
    public int getValue(int key);
    
    /** Paints the panel. */
    public void paint(Graphics g);
    
    /** Process pointer events. */
    public void onPointer(int type, int key);
    
    /** Resets the panel. */
    public void reset();
    
    /**
     * Sets the current level of the panel.
     * @param level Duration of the last frame, in milliseconds.
     */
    public void setLevel(int level);
}
