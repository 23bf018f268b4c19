import javax.microedition.lcdui.Graphics;

/**
 * A hole in play: keys, commands, one update per frame and the state it reports, painted
 * onto a Graphics context.
 */
public interface ScrollableMenu {
    public abstract void setListener( MenuListener listener );
    public abstract int getCharge();
    public abstract void release();
    public abstract boolean isTimed();
    public abstract void sendCommand( int command );
    public abstract int getState();
    public abstract boolean isReady();
    public abstract void loadPhase( int phase );
    /**
     * Sets the level resource to load, whether its bonus objects stay, and the number they show.
     */
    public abstract void setStage( int id, boolean bonus, int number );
    public abstract void startLevel();
    public abstract int getLimit();
    public abstract void cancelCharge();
    public abstract void clearKeys();
    public abstract int getEnergy();
    public abstract int getStrokes();
    public abstract void setCompanion( int type, int speedScale, int dragScale );
    public abstract void setViewSize( int width, int height );
    public abstract void paint( Graphics g );
    public abstract int update( int delta );
    public abstract void handleKey( int action, int key );
    public abstract void setCheat( boolean active );
}
