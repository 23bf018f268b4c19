/*
 * Carries each move PathFinder makes: setLoading(true), then loadGroup and loadNode with step
 * numbers taken from getGroupSteps and getNodeSteps, form building through applyFrame mode 0, the
 * setters, applyFrame mode 1 and finishFrame, then setLoading(false) and enterNode. Drawing is
 * drawLoading while loading, otherwise drawBase and then drawOverlay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callbacks that PathFinder uses to build, draw and move between nodes; the node and group
 * arguments are node indices or node groups as passed by PathFinder.
 */
public interface GameBoard {
    /**
     * The returned value is a command for PathFinder: -1 does nothing, -2 follows the overlay, -3
     * goes back, and 0 or more is an index into its command table.
     */
    int update(int node, int delta);

    void enterNode(int previous, int node, Form state);

    boolean canMove(int from);

    void onCommand(int command);

    void drawBase(int from, Graphics dst);

    void drawOverlay(int from, Graphics dst, Form state);

    void handleKey(int node, int keyCode, int type);

    String getLabel(int node, int textId, int item);

    boolean staysLoaded(int group, int inGroup);

    int getGroupSteps(int group);

    int getNodeSteps(int node);

    void setLoading(boolean loading);

    void loadGroup(int group, int step);

    void loadNode(int node, int step);

    void releaseGroup(int group);

    void leave(int node);

    boolean isRemembered(int node);

    void begin();

    void end();

    /**
     * Modes 0 and 1 bracket building a form, and modes 2 and 3 bracket its activation on entry.
     */
    void applyFrame(int from, Form state, int mode);

    boolean hasForm(int node);

    void configureForm(Form state, int mode, int capacity, int textFlags);

    void setSpriteTitle(Form state, String title, FrameAnimation sprite, int anchor);

    void setImageTitle(Form state, String title, Image image, int anchor);

    void setSlot(Form state, int slot, int value);

    void setupPage(int from, Form state, int index, int type, String title, FrameAnimation icon, Image[] iconImg,
            int target);

    void setupChoice(int from, Form state, int index, String title, FrameAnimation icon, Image[] iconImg,
            String[] values, FrameAnimation dynIcon, Image[] dynIconImg, int target);

    void setStyle(Form state, int style);

    void finishFrame(Form state);

    void drawLoading(Graphics dst, int progress);
}
