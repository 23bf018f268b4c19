import javax.microedition.lcdui.Graphics;

/**
 * Contract for a paged, scrollable list of selectable items laid out in rows and columns, painted
 * onto a Graphics context.
 */
public interface ScrollableMenu {
    public abstract void setListener( MenuListener listener );
    public abstract int getCharge();
    public abstract void clearSelection();
    public abstract boolean isTimed();
    public abstract void setSelectedIndex( int index );
    public abstract int getState();
    public abstract boolean isEnabled();
    public abstract void setFocusIndex( int index );
    /**
     * Stores a per-item flag and integer value for the item at the given index.
     */
    public abstract void setItemState( int index, boolean option, int data );
    public abstract void layoutItems();
    public abstract int getLimit();
    public abstract void scrollUp();
    public abstract void scrollDown();
    public abstract int getEnergy();
    public abstract int getStrokes();
    public abstract void setRegion( int x, int y, int width );
    public abstract void setPosition( int x, int y );
    public abstract void paint( Graphics g );
    public abstract int getItemWidth( int index );
    public abstract void setSize( int w, int h );
    public abstract void setActive( boolean active );
}
