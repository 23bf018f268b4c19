import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callbacks that PathFinder uses to build, draw and move between nodes; the from and tile
 * arguments are node indices or tile types as passed by PathFinder.
 */
public interface GameBoard {
    int cost(int tile, int game);

    void setFrame(int tile, int game, Form state);

    boolean canMove(int from);

    void onEnter(int from);

    void drawBase(int from, Graphics dst);

    void drawOverlay(int from, Graphics dst, Form state);

    void setTile(int from, int game, int value);

    String getLabel(int tile, int token, int subToken);

    boolean canLink(int from, int to);

    int getDelay(int from);

    int getDuration(int from);

    void setLocked(boolean locked);

    void setPosition(int from, int progress);

    void moveItem(int from, int progress);

    void enter(int tile);

    void leave(int tile);

    boolean isAnimating(int from);

    void begin();

    void end();

    void applyFrame(int from, Form state, int mode);

    boolean isDone(int from);

    void drawFrame(Form state, int effect, int cx, int cy);

    void showSpriteText(Form state, String message, FrameAnimation font, int anchor);

    void showImageText(Form state, String message, Image font, int anchor);

    void setSlot(Form state, int slot, int value);

    void setupPage(int from, Form state, int index, int type, String title, FrameAnimation icon, Image[] iconImg,
            int layer);

    void setupChoice(int from, Form state, int index, String title, FrameAnimation icon, Image[] iconImg,
            String[] values, FrameAnimation dynIcon, Image[] dynIconImg, int layer);

    void setFacing(Form state, int facing);

    void finishFrame(Form state);

    void drawCursor(Graphics dst, int progress);
}
