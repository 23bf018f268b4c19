/*
 * Runs a node graph read from one data block, in which each node is a form, an overlay or a link.
 * Commands from the board, the current form or a link node are mapped through a code table to the
 * next node. A move first frees the old group's resources, then spreads group loads, node loads,
 * form building and asset loading across update calls, with a loading screen shown meanwhile.
 * Entering a node activates its form or follows its link at once, and a history stack lets the
 * player go back with the form selection restored.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PathFinder {
    private GameBoard board;
    /**
     * Raw level bytes; each node's record is read at its offset from dataOffsets.
     */
    private byte[] data;
    /**
     * Maps a command index to a target node index; a code of -1 means the command does not move.
     */
    private short[] codes;
    /**
     * Start of each node's record in data, indexed by node.
     */
    private short[] dataOffsets;
    /**
     * Group of each node; -1 means the node belongs to no group and is loaded on its own.
     */
    private byte[] tileTypes;
    /**
     * Node currently shown, -1 before the first node is entered.
     */
    private int fromNode;
    /**
     * Node a pending move heads to; -1 when no move is pending, which makes update run the current
     * node instead of the move.
     */
    private int toNode;
    /**
     * Form of the current node; null on overlay and link nodes, since leaving a node clears it.
     */
    private Form currentFrame;
    /**
     * Overlay cells of the current node, used by the -2 command.
     */
    private short[] frameTiles;
    /**
     * The two link cells of the current node; canMove picks between them on entry.
     */
    private short[] frameLinks;
    /**
     * Built form per form node; null until built, and set back to null when its group is released,
     * so it is built again on the next entry.
     */
    private Form[] frames;
    /**
     * Per form node, pairs of slot value and command; a form result of type 0 whose value equals a
     * slot value follows that pair's command.
     */
    private short[][] frameExtras;
    /**
     * Indexed by node minus baseOffset.
     */
    private short[][] overlayCells;
    /**
     * Indexed by node minus limit.
     */
    private short[][] linkCells;
    /**
     * Nodes 0 to movableCount-1 are form nodes.
     */
    private int movableCount;
    /**
     * baseOffset equals movableCount, so overlay nodes run from baseOffset to limit-1 and link
     * nodes from limit up.
     */
    private int baseOffset;
    private int dynamicCount;
    private int limit;
    /**
     * True after a forward move, which resets the entered form's selection to 0; false after a
     * move back, which restores the saved selection.
     */
    private boolean forward;
    /**
     * Whether leaving the current node pushes it onto the history.
     */
    private boolean remembered;
    /**
     * Stack of nodes to go back to; only its first historyLength entries are live.
     */
    private short[] history;
    private int historyLength;
    /**
     * True while a move's loading work runs; render then draws only the loading screen and keys
     * are ignored.
     */
    private boolean running;
    /**
     * Number of steps in the current phase, counted up by stepIndex.
     */
    private int totalSteps;
    private int stepIndex;
    private int groupSteps;
    private int nodeSteps;
    /**
     * Percent of the progress bar kept for the asset loading phase.
     */
    private int loadShare;
    /**
     * True in the second phase, in which each step loads one pending asset.
     */
    private boolean loading;
    /**
     * Form nodes still to be built during this move.
     */
    private short[] pendingSteps;
    /**
     * Last selection of each form node, kept as a byte and read back masked with 255, so values 0
     * to 255 come back intact.
     */
    private byte[] selections;
    /**
     * Set while the minimum loading screen time is waited out; progress reports 100 during that
     * time.
     */
    private boolean paused;
    private long pauseStart;

    public PathFinder(int level, GameBoard board) {
        fromNode = -1;
        toNode = -1;
        paused = false;
        // load overwrites toNode with the start node after it was reset to -1 here, so the first
        // update moves into that node with fromNode still -1.
        load(65536, board);
    }

    /**
     * Either advances a pending move or, with none pending, runs the current node. The move loop
     * keeps going within one call as long as no loading step is needed, so a chain of link nodes
     * is crossed in a single update; a move with loading work returns after each time slice and
     * resumes on later calls.
     */
    public final void update(int delta) {
        if (this.toNode != -1) {
            DChocMIDlet.skipNextTick();
            while (this.toNode != -1) {
                if (this.running) {
                    // Work runs in steps: groupSteps group loads, then nodeSteps node loads, then
                    // one build step per pending form, or asset loads when loading is set.
                    if (this.stepIndex < this.totalSteps) {
                        // the pending work is spread over several calls of about 50 ms each
                        long startedAt = System.currentTimeMillis();
                        // At least one step runs per call, because the elapsed time is checked
                        // only after a step.
                        while (true) {
                            if (this.loading) {
                                Assets.loadNext();
                            } else if (this.stepIndex < this.groupSteps) {
                                // Group loads use the target node's group and step numbers 0 to
                                // groupSteps-1.
                                this.board.loadGroup(this.tileTypes[this.toNode], this.stepIndex);
                            } else if (this.stepIndex - this.groupSteps < this.nodeSteps) {
                                this.board.loadNode(this.toNode, this.stepIndex - this.groupSteps);
                            } else {
                                // moveIndex ranges over pendingSteps because totalSteps was set to
                                // groupSteps plus nodeSteps plus its length.
                                int moveIndex = this.stepIndex - this.groupSteps - this.nodeSteps;
                                int captureIndex = this.pendingSteps[moveIndex];
                                // Nodes for which the board reports no form are skipped, and their
                                // frames entry is left as it was.
                                if (this.board.hasForm(captureIndex)) {
                                    byte[] src = this.data;
                                    // Record layout: entry count, two mode bytes, style byte, body
                                    // text token, one image reference, anchor, two pairs of slot
                                    // value and target command, then the entries.
                                    int srcPos = this.dataOffsets[captureIndex];
                                    int frames = src[srcPos++];
                                    Vector entryPoints = new Vector();
                                    Image[][] imageArray = new Image[1][];
                                    FrameAnimation[] anims = new FrameAnimation[1];
                                    int cx = src[srcPos++];
                                    int cy = src[srcPos++];
                                    Form state = new Form();
                                    this.board.applyFrame(captureIndex, state, 0);
                                    // cx, frames and cy are passed in that order to configureForm's
                                    // mode, capacity and textFlags parameters.
                                    this.board.configureForm(state, cx, frames, cy);
                                    this.board.setStyle(state, src[srcPos++]);
                                    int bodyToken = readInt(src, srcPos);
                                    srcPos += 4;
                                    String bodyText = this.board.getLabel(captureIndex, bodyToken, -1);
                                    // Each image reference takes 5 bytes, so this single reference
                                    // moves the position by 5.
                                    int pos = readImages(src, srcPos, 1, imageArray, anims);
                                    Image boxImage = imageArray[0] == null ? null : imageArray[0][0];
                                    FrameAnimation boxAnim = anims[0];
                                    int anchor = src[pos++];
                                    // A title is set only when there is text or an image, and an
                                    // animation is used in preference to a still image.
                                    if (!(bodyText == null || bodyText.length() == 0) || boxAnim != null || boxImage != null) {
                                        if (boxAnim != null) {
                                            this.board.setSpriteTitle(state, bodyText, boxAnim, anchor);
                                        } else {
                                            this.board.setImageTitle(state, bodyText, boxImage, anchor);
                                        }
                                    }
                                    int maskNodeA = src[pos++];
                                    // A target of 255 marks no command, so that slot adds no pair
                                    // to frameExtras, though its slot value is still set below.
                                    int maskTarget = src[pos++] & 255;
                                    if (maskTarget != 255) {
                                        entryPoints.addElement(new Integer(maskNodeA));
                                        entryPoints.addElement(new Integer(maskTarget));
                                    }
                                    this.board.setSlot(state, maskNodeA, 0);
                                    int hideNodeB = src[pos++];
                                    int hideTarget = src[pos++] & 255;
                                    if (hideTarget != 255) {
                                        entryPoints.addElement(new Integer(hideNodeB));
                                        entryPoints.addElement(new Integer(hideTarget));
                                    }
                                    this.board.setSlot(state, hideNodeB, 1);
                                    // Each entry starts with a type byte; types 2 and 3 are read
                                    // past without any board call, and unknown types consume
                                    // nothing further.
                                    for (int stateIndex = 0; stateIndex < frames; stateIndex++) {
                                        int captureType = src[pos++];
                                        switch (captureType) {
                                            case 0: {
                                                // Page entry: text token, three image references and
                                                // a target index in which 255 becomes -1.
                                                int titleToken = readInt(src, pos);
                                                pos += 4;
                                                String title = this.board.getLabel(captureIndex, titleToken, stateIndex);
                                                pos = readImages(src, pos, 3, imageArray, anims);
                                                Image[] iconImages = imageArray[0];
                                                FrameAnimation icon = anims[0];
                                                short iconIndex = toIndex(src[pos++]);
                                                this.board.setupPage(captureIndex, state, stateIndex, captureType, title, icon, iconImages, iconIndex);
                                                break;
                                            }
                                            case 1: {
                                                // Choice entry: prompt token, four icon references,
                                                // a choice count, one text token and one image
                                                // reference per choice, then a target index; with
                                                // two choices it spans 4+20+1+8+10+1 = 44 bytes
                                                // after its type byte.
                                                int promptToken = readInt(src, pos);
                                                pos += 4;
                                                String prompt = this.board.getLabel(captureIndex, promptToken, stateIndex);
                                                int count = readImages(src, pos, 4, imageArray, anims);
                                                Image[] iconImages = imageArray[0];
                                                FrameAnimation icon = anims[0];
                                                int choiceTotal = src[count++];
                                                String[] choices = new String[choiceTotal];
                                                for (int choice = 0; choice < choiceTotal; choice++) {
                                                    int choiceToken = readInt(src, count);
                                                    count += 4;
                                                    choices[choice] = this.board.getLabel(captureIndex, choiceToken, stateIndex);
                                                }
                                                pos = readImages(src, count, choiceTotal, imageArray, anims);
                                                Image[] choiceImages = imageArray[0];
                                                FrameAnimation anim = anims[0];
                                                short iconIndex = toIndex(src[pos++]);
                                                this.board.setupChoice(captureIndex, state, stateIndex, prompt, icon, iconImages, choices, anim, choiceImages, iconIndex);
                                                break;
                                            }
                                            // Skipped entry of 4 + 4*5 + 3 = 27 bytes; its images
                                            // are still loaded by readImages.
                                            case 2:
                                                pos += 4;
                                                pos = readImages(src, pos, 4, imageArray, anims);
                                                pos += 3;
                                                break;
                                            // Skipped entry of 9 + 3*5 + 2 = 26 bytes, with its
                                            // images loaded likewise.
                                            case 3:
                                                pos += 9;
                                                pos = readImages(src, pos, 3, imageArray, anims);
                                                pos += 2;
                                                break;
                                            case 4: {
                                                // Text entry, shown as a page of type 1 with no
                                                // target.
                                                int textToken = readInt(src, pos);
                                                pos += 4;
                                                String cutsceneText = this.board.getLabel(captureIndex, textToken, stateIndex);
                                                pos = readImages(src, pos, 1, imageArray, anims);
                                                Image[] popupImages = imageArray[0];
                                                FrameAnimation popupAnim = anims[0];
                                                this.board.setupPage(captureIndex, state, stateIndex, 1, cutsceneText, popupAnim, popupImages, -1);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    // Mode 1 closes the build that mode 0 opened, and the finished
                                    // form starts on its first item.
                                    this.board.applyFrame(captureIndex, state, 1);
                                    this.board.finishFrame(state);
                                    state.setSelection(0);
                                    this.frames[captureIndex] = state;
                                    if (entryPoints.size() > 0) {
                                        int count = entryPoints.size();
                                        short[] forms = new short[count];
                                        // The Vector's Integer entries are copied into a short
                                        // array of slot and command pairs.
                                        for (int formsIndex = 0; formsIndex < entryPoints.size(); formsIndex++) {
                                            forms[formsIndex] = (short) ((Integer) entryPoints.elementAt(formsIndex)).intValue();
                                        }
                                        this.frameExtras[captureIndex] = forms;
                                    }
                                }
                            }
                            this.stepIndex++;
                            int elapsed = (int) (System.currentTimeMillis() - startedAt);
                            if (this.stepIndex >= this.totalSteps || elapsed >= 50) {
                                break;
                            }
                        }
                        // Each call with work left returns here with toNode still set, so the next
                        // update resumes the step count.
                        return;
                    }
                    // Once building ends, assets queued during it are loaded as a second phase
                    // with its own step count; with none queued, or once that phase is done, the
                    // code moves on to the wait.
                    if (!this.loading) {
                        this.totalSteps = Assets.pendingCount();
                        if (this.totalSteps > 0) {
                            this.stepIndex = 0;
                            this.loading = true;
                            return;
                        }
                    }
                    // keep the loading screen up for at least 150 ms
                    boolean pauseElapsed;
                    // pauseStart is taken on the first call that reaches this point, so the wait
                    // starts after all steps are done rather than at the start of the move.
                    if (!this.paused) {
                        this.paused = true;
                        this.pauseStart = System.currentTimeMillis();
                    }
                    if (((int) (System.currentTimeMillis() - this.pauseStart)) < 150) {
                        pauseElapsed = false;
                    } else {
                        this.paused = false;
                        pauseElapsed = true;
                    }
                    if (!pauseElapsed) {
                        return;
                    }
                    // Execution falls through to enter the target node in this same call.
                    this.board.setLoading(false);
                    this.running = false;
                } else {
                    // fromFlag is -1 both on the first entry and when leaving an ungrouped node.
                    byte fromFlag = this.fromNode != -1 ? this.tileTypes[this.fromNode] : (byte) -1;
                    byte toFlag = this.tileTypes[this.toNode];
                    if (this.fromNode != -1) {
                        if (fromFlag != -1) {
                            // Leaving a group for a different one frees it unless staysLoaded(old,
                            // new) keeps it, and every built form in the old group is released
                            // with it.
                            if (!(fromFlag == toFlag || this.board.staysLoaded(fromFlag, toFlag))) {
                                this.board.releaseGroup(fromFlag);
                                int i = this.tileTypes.length;
                                while (--i >= 0) {
                                    if (this.tileTypes[i] == fromFlag && isFormNode(i)) {
                                        releaseFrame(i);
                                    }
                                }
                            }
                        } else if (isFormNode(this.fromNode)) {
                            releaseFrame(this.fromNode);
                        }
                        this.board.leave(this.fromNode);
                        this.currentFrame = null;
                        this.frameTiles = null;
                        this.frameLinks = null;
                        Platform.cleanup();
                    }
                    this.groupSteps = 0;
                    // Staying in the same group or entering an ungrouped node builds at most the
                    // target's own form, with no group load.
                    if (toFlag == -1 || toFlag == fromFlag) {
                        int i = this.toNode;
                        if (isFormNode(i) && this.frames[i] == null) {
                            this.pendingSteps = new short[]{(short) i};
                        } else {
                            this.pendingSteps = new short[0];
                        }
                    } else {
                        // The group load is skipped when the board says the new group stays loaded
                        // from the old one, but the group's unbuilt forms are still built.
                        if (!this.board.staysLoaded(toFlag, fromFlag)) {
                            this.groupSteps = this.board.getGroupSteps(toFlag);
                        }
                        int moveCount = 0;
                        // Two passes first count and then fill the unbuilt form nodes of the
                        // group, so pendingSteps has exactly the needed size.
                        for (int node = 0; node < this.tileTypes.length; node++) {
                            if (this.tileTypes[node] == toFlag
                                    && isFormNode(node)
                                    && this.frames[node] == null) {
                                moveCount++;
                            }
                        }
                        this.pendingSteps = new short[moveCount];
                        moveCount = 0;
                        for (int node = 0; node < this.tileTypes.length; node++) {
                            if (this.tileTypes[node] == toFlag
                                    && isFormNode(node)
                                    && this.frames[node] == null) {
                                this.pendingSteps[moveCount++] = (short) node;
                            }
                        }
                    }
                    this.nodeSteps = this.board.getNodeSteps(this.toNode);
                    this.loadShare = 10;
                    // For example groupSteps 2, nodeSteps 3 and four pending forms give nine steps.
                    this.totalSteps = (this.groupSteps + this.nodeSteps)
                            + this.pendingSteps.length;
                    // With no step to do, the move finishes in this call without any loading
                    // screen.
                    if (this.totalSteps > 0) {
                        this.board.setLoading(true);
                        this.stepIndex = 0;
                        this.running = true;
                        this.loading = false;
                        Platform.cleanup();
                        return;
                    }
                }
                int previousNode = this.fromNode;
                this.fromNode = this.toNode;
                this.toNode = -1;
                int historyIndex = this.historyLength;
                // History is cut back to just below the topmost place the new node appears; for
                // example [3, 5, 7] entering 5 leaves [3].
                while (true) {
                    historyIndex--;
                    if (historyIndex < 0) {
                        break;
                    } else if (this.history[historyIndex] == this.fromNode) {
                        this.historyLength = historyIndex;
                        break;
                    }
                }
                // The node index range chooses the kind: form, overlay or link.
                if (this.fromNode < this.movableCount) {
                    int formsIndex = this.fromNode;
                    this.currentFrame = this.frames[formsIndex];
                    if (this.forward) {
                        this.currentFrame.setSelection(0);
                    } else {
                        this.currentFrame.setSelection(this.selections[this.fromNode] & 255);
                    }
                    // applyFrame modes 2 and 3 bracket activate.
                    this.board.applyFrame(formsIndex, this.currentFrame, 2);
                    this.currentFrame.activate();
                    this.board.applyFrame(formsIndex, this.currentFrame, 3);
                    this.remembered = this.board.isRemembered(formsIndex);
                } else if (this.fromNode < this.movableCount + this.dynamicCount) {
                    int tilesIndex = this.fromNode;

                    // All overlays and links are read in load, so this only fills an entry that is
                    // missing.
                    if (this.overlayCells[tilesIndex - this.baseOffset] == null) {
                        loadOverlay(tilesIndex);
                    }
                    this.frameTiles = this.overlayCells[tilesIndex - this.baseOffset];
                    this.remembered = this.board.isRemembered(tilesIndex);
                } else {
                    int linksIndex = this.fromNode;

                    if (this.linkCells[linksIndex - this.limit] == null) {
                        loadLink(linksIndex);
                    }
                    this.frameLinks = this.linkCells[linksIndex - this.limit];
                    // Link nodes are never pushed onto the history, so going back passes over
                    // them.
                    this.remembered = false;
                }
                this.board.enterNode(previousNode, this.fromNode, this.currentFrame);
                // Link cells are command indices that go through the code table in moveTo; a cell
                // of -1 ends the move at the link node.
                if (this.frameLinks != null) {
                    if (this.board.canMove(this.fromNode)) {
                        moveTo(this.frameLinks[0]);
                    } else {
                        moveTo(this.frameLinks[1]);
                    }
                }
            }
        } else {
            // The board's command for this tick is applied first; a form result handled below may
            // then replace toNode.
            moveTo(this.board.update(this.fromNode, delta));
            if (this.currentFrame != null) {
                int[] frameEntries = this.currentFrame.update(delta);
                // The selection is saved on every tick so that a later move back can restore it.
                this.selections[this.fromNode] = (byte) this.currentFrame.getSelection();
                if (frameEntries != null) {
                    short next;
                    short from;
                    // Result type 1 carries a command; type 0 carries a slot value that is matched
                    // against frameExtras.
                    if (frameEntries[0] == 1) {
                        moveTo(frameEntries[1]);
                    } else if (frameEntries[0] == 0) {
                        boolean moveInvoked = false;
                        short[] links = this.frameExtras[this.fromNode];
                        if (links != null) {
                            int linkIndex = 0;
                            // Every matching pair is followed, not just the first, so the last
                            // match sets toNode.
                            while (linkIndex < links.length) {
                                from = links[linkIndex];
                                linkIndex++;
                                next = links[linkIndex];
                                linkIndex++;
                                if (from == frameEntries[1]) {
                                    moveTo(next);
                                    moveInvoked = true;
                                }
                            }
                        }
                        // With no match, a key whose Platform action is 2 goes back in the
                        // history.
                        if (!moveInvoked) {
                            int key = frameEntries[1];
                            if (Platform.getAction(key) == 2) {
                                moveTo(-3);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * While loading, only the loading screen is drawn; otherwise the base is drawn and then, on
     * form nodes, the form overlay.
     */
    public final void render(Graphics dst) {
        if (this.running) {
            this.board.drawLoading(dst, this.progress());
            return;
        }
        this.board.drawBase(this.fromNode, dst);
        if (this.currentFrame != null) {
            this.board.drawOverlay(this.fromNode, dst, this.currentFrame);
        }
    }

    /**
     * Keys are dropped while loading; otherwise the form sees each key before the board.
     */
    public final void onKeyEvent(int keyCode, int type) {
        if (this.running) {
            return;
        }

        if (this.currentFrame != null) {
            this.currentFrame.handleInput(keyCode, type);
        }
        if (this.board != null) {
            this.board.handleKey(this.fromNode, keyCode, type);
        }
    }

    public final void resume() {
        this.board.begin();
    }

    public final void suspend() {
        this.board.end();
    }

    /**
     * Reads the level header: a command count byte, one skipped byte, that many big-endian 16-bit
     * codes, another skipped byte, the three node counts, a group byte per node, a 16-bit offset
     * per node and the start node. All overlay and link records are then read at once.
     */
    private void load(int level, GameBoard gameBoard) {
        this.board = gameBoard;
        byte[] src = Platform.loadData(level);
        this.data = src;
        int bootCount = src[0] & 255;
        int pos = 2;
        this.codes = new short[bootCount];
        for (int nodeIndex = 0; nodeIndex < bootCount; nodeIndex++) {
            this.codes[nodeIndex] = (short) ((src[pos++] & 255) << 8 | src[pos++] & 255);
        }
        pos++;
        this.movableCount = src[pos++] & 255;
        this.baseOffset = this.movableCount;
        this.dynamicCount = src[pos++] & 255;
        this.limit = this.baseOffset + this.dynamicCount;
        int linkCount = src[pos++] & 255;
        // For example 4 form, 2 overlay and 3 link nodes give 9 nodes, with overlays at 4 and 5
        // and links at 6 to 8.
        int nodeCount = this.movableCount + this.dynamicCount + linkCount;
        this.tileTypes = new byte[nodeCount];
        for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
            this.tileTypes[nodeIndex] = src[pos++];
        }
        this.dataOffsets = new short[nodeCount];
        for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
            this.dataOffsets[nodeIndex] = (short) ((src[pos++] & 255) << 8 | src[pos++] & 255);
        }
        this.toNode = src[pos] & 255;
        this.frames = new Form[this.movableCount];
        this.frameExtras = new short[this.movableCount][];
        this.overlayCells = new short[this.dynamicCount][];
        this.linkCells = new short[linkCount][];
        this.selections = new byte[this.movableCount];
        int nextNode = this.movableCount;
        for (int i = 0; i < this.dynamicCount; i++) {
            loadOverlay(nextNode);
            nextNode++;
        }
        for (int i = 0; i < linkCount; i++) {
            loadLink(nextNode);
            nextNode++;
        }
        // The history can hold one entry per node.
        this.history = new short[((this.movableCount + linkCount) + this.dynamicCount)];
        this.historyLength = 0;
        this.remembered = false;
    }

    private boolean isFormNode(int captureIndex) {
        if (captureIndex < this.movableCount) {
            return true;
        }
        return false;
    }

    // Reads count image references; a reference of type 2 or 3 makes the whole set one animation.
    private static int readImages(byte[] src, int srcPos, int count, Image[][] imageArray, FrameAnimation[] anims) {
        // Results come back through the one-element arrays, which every call clears, so callers
        // copy them out before the next call.
        imageArray[0] = null;
        anims[0] = null;
        int[] paths = new int[count];
        byte[] types = new byte[count];
        boolean hasAnim = false;
        boolean hasImage = false;
        // Each reference is a 4-byte path followed by a type byte, and a path of -1 marks no
        // image; three references starting at position 10 end at 25, the returned position.
        for (int i = 0; i < count; i++) {
            paths[i] = readInt(src, srcPos);
            srcPos += 4;
            hasImage |= paths[i] != -1;
            types[i] = src[srcPos];
            srcPos++;
            hasAnim |= types[i] == 2 || types[i] == 3;
        }
        // With no path set both results stay null; otherwise type 0 loads through Platform, type 1
        // through Assets, and any other type leaves a null slot.
        if (hasImage) {
            if (!hasAnim) {
                imageArray[0] = new Image[count];
                for (int i2 = 0; i2 < count; i2++) {
                    Image img = null;
                    if (types[i2] == 0) {
                        img = Platform.loadImage(paths[i2]);
                    } else if (types[i2] == 1) {
                        img = Assets.createImage(paths[i2], 0, 1024);
                    }
                    imageArray[0][i2] = img;
                }
            } else {
                anims[0] = new FrameAnimation(Assets.loadFrames(paths, false), true);
            }
        }
        return srcPos;
    }

    /**
     * Reads a count byte and then that many unsigned cell bytes, with 255 becoming -1; bytes 02 05
     * FF give [5, -1]. The record index works out to nodeIndex because baseOffset equals
     * movableCount.
     */
    private void loadOverlay(int nodeIndex) {
        int readPos;
        byte[] src = this.data;
        int pos = this.dataOffsets[this.movableCount + (nodeIndex - this.baseOffset)];
        int pos2 = pos + 1;
        int count = src[pos] & 255;
        short[] arr = new short[count];
        int readPos2 = pos2;
        for (int j = 0; j < count; j++) {
            readPos = readPos2 + 1;
            arr[j] = (short) (src[readPos2] & 255);
            if (arr[j] == (short) 255) {
                arr[j] = (short) -1;
            }
            readPos2 = readPos;
        }
        this.overlayCells[nodeIndex - this.baseOffset] = arr;
    }

    // An unsigned byte, with 255 standing for -1.
    private static short toIndex(byte value) {
        short index;
        if ((index = (short) (value & 255)) == 255) {
            return -1;
        }
        return index;
    }

    /**
     * Big-endian 32-bit read; the top byte needs no mask because its sign bits are shifted out, so
     * 00 00 01 02 gives 258.
     */
    public static int readInt(byte[] path, int pos) {
        return path[pos++] << 24 | (path[pos++] & 255) << 16 | (path[pos++] & 255) << 8 | path[pos] & 255;
    }

    /**
     * Reads the two link cells as unsigned bytes with 255 as -1; the record index works out to
     * nodeIndex.
     */
    private void loadLink(int nodeIndex) {
        byte[] src = this.data;
        int pos = this.dataOffsets[((this.movableCount + this.dynamicCount) + 0) + (nodeIndex - this.limit)];
        int pos2 = pos + 1;
        short[] arr = new short[2];
        arr[0] = (short) (src[pos] & 255);
        if (arr[0] == (short) 255) {
            arr[0] = (short) -1;
        }
        arr[1] = (short) (src[pos2] & 255);
        if (arr[1] == (short) 255) {
            arr[1] = (short) -1;
        }
        this.linkCells[nodeIndex - this.limit] = arr;
    }

    // -1 does nothing, -2 follows the first overlay cell, -3 goes back in the history.
    private void moveTo(int dstNodeIndex) {
        short prev = (short) -1;
        // prev is the top of the history, or -1 when the history is empty.
        if (this.historyLength > 0) {
            prev = this.history[this.historyLength - 1];
        }
        if (dstNodeIndex != -1) {
            if (dstNodeIndex == -2) {
                // Outside an overlay node frameTiles is null, so -2 does nothing there; values
                // below -3 are ignored altogether.
                if (this.frameTiles != null && this.frameTiles.length > 0) {
                    moveTo(this.frameTiles[0]);
                }
            } else if (dstNodeIndex == -3) {
                this.forward = false;
                this.toNode = prev;
                // Going back with an empty history sets toNode to -1, so nothing moves and the
                // history stays empty.
                if (this.historyLength > 0) {
                    this.historyLength--;
                }
            } else if (dstNodeIndex >= 0) {
                // Non-negative values are command indices; a command whose code is -1 does not
                // move but still reaches onCommand.
                if (this.codes[dstNodeIndex] != -1) {
                    this.forward = true;
                    this.toNode = this.codes[dstNodeIndex];
                    if (isFormNode(this.fromNode)) {
                        this.selections[this.fromNode] = (byte) this.currentFrame.getSelection();
                    }
                    // Moving to the node on top of the history counts as going back, so that entry
                    // is popped instead of the current node being pushed; with history [2] at
                    // remembered node 4, a command to 2 empties it and a command to 6 gives [2,
                    // 4].
                    if (prev == this.toNode) {
                        this.forward = false;
                        this.historyLength--;
                    } else if (this.remembered) {
                        this.history[this.historyLength++] = (short) this.fromNode;
                    }
                }
                this.board.onCommand(dstNodeIndex);
            }
        }
    }

    /**
     * Clearing the slot lets the next move into its group build the form again.
     */
    private void releaseFrame(int ctxIndex) {
        if (this.frames[ctxIndex] != null) {
            this.frames[ctxIndex].release();
            this.frames[ctxIndex] = null;
        }
    }

    /**
     * Returns -1 when idle; building covers 0 to 90 and loading 90 to 100 with loadShare 10, for
     * example step 5 of 10 building gives 45.
     */
    public final int progress() {
        int base = -1;
        if (this.running) {
            // While the minimum wait runs, the bar shows full.
            if (this.paused) {
                return 100;
            }
            int buildShare = 100 - this.loadShare;
            if (this.loading) {
                // For example, asset step 3 of 6 gives 90 + 30 / 6 = 95.
                base = buildShare + this.stepIndex * this.loadShare / this.totalSteps;
            } else {
                base = this.stepIndex * buildShare / this.totalSteps;
                // A finished build with no queued assets reads 100.
                if (this.stepIndex == this.totalSteps && Assets.pendingCount() == 0) {
                    base = 100;
                }
            }
        }
        return base;
    }

    public PathFinder() {
    }
}
