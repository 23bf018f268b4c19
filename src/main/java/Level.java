/*
 * Runs one level on a 64 by 64 isometric tile grid. It parses a level byte stream into walls,
 * bumpers, zones and entities, then bakes terrain heights and shading into tileGrid and shade, and
 * prerenders the ground into one off-screen image across the numbered loadPhase steps. update
 * advances a fixed-step state machine (aiming, charging, the stroke, rolling and outcomes), and
 * moveEntity applies friction, slopes, gravity, tile bounces, bumpers and object contacts to one
 * GameObject. paint draws the prerendered ground, animated overlays, bumpers, a predicted path
 * made by running moveEntity on a preview object, and then the entities. Most map state is static
 * and shared with heightAt, toScreenX and toScreenY, so phases 1, 2 and 4 to 7 must run before
 * update or paint, and a listener must be set before play reaches a callback.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level implements ScrollableMenu {
    /**
     * Shared tile painter; the constructor creates a new one each time, replacing any earlier
     * instance for every Level.
     */
    private static Renderer renderer;
    /**
     * Tick at which the current state was entered; setState stores it, and elapsedSinceStateStart
     * measures from it.
     */
    private int turnBase;
    private int strokes = 0;
    private int speed = 0;
    /**
     * Starts at 1000 in startLevel. Time (when isTimed) or each stroke lowers it; bumper hits,
     * pickups and targets raise it. When the timed drain brings it to zero or below, listener
     * result 6 fires.
     */
    private int energy;
    /**
     * Shared slots: 0 and 1 hold the view width and height, 2 and 3 the last rest position used by
     * resetPlayer, 5 and 6 the origin cell of the projection, 7 and 8 the start position, and 9 a
     * 16-bit value read from the level.
     */
    private static int[] params = new int[10];
    private int resourceId;
    /**
     * Terrain set read from the level; it picks the tileIds table and the default fill kind in
     * tileType.
     */
    private int variant;
    /**
     * Signed byte from the level. At 10 or more, energy drains over time by 1000/limit per second;
     * below 10, each stroke costs 1000/(3*limit).
     */
    private int limit;
    private boolean started = false;

    /**
     * Horizontal scroll in pixels, kept between 0 and mapW minus the view width by updateCamera;
     * paint negates it briefly while drawing wall overlays.
     */
    private static int viewX;

    /**
     * Screen scroll offset Y.
     */
    private static int viewY;

    /**
     * Screen-space occupancy grid of mapH/unitH rows by mapW/halfW columns, filled while the
     * ground image is drawn and read by isClear.
     */
    private short[][] blockMap;
    /**
     * Resource ids of tile frames indexed by tile kind, chosen per variant in readLevel.
     */
    private static int[] tileIds;
    /**
     * Sixteen frame ids for kind 0, picked by a 4 by 4 pattern of cell coordinates in tileFrame.
     */
    private static int[] shadeIds;
    /**
     * Single prerendered ground image of mapW by mapH pixels, created in phase 4 and blitted by
     * paint.
     */
    private static Image[][] mapBuffer;
    /**
     * Terrain indexed [y][x]: the low byte is the height in units of 1024 world z, and the high
     * byte is the tile kind.
     */
    private static short[][] tileGrid;
    /**
     * Per-cell brightness offset summed from nearby entities in phase 2; the ground pass adds it
     * to 127 and clamps the result to 0..200.
     */
    private static int[][] shade;
    /**
     * Signed turn rate in state 0, growing by one per step up to ±60; a quarter of it is added to
     * the aim heading each step.
     */
    private static int steer;
    /**
     * Wall records of six bytes: kind, x1, y1, x2, y2 in cells, and a base height added to every
     * cell the wall covers.
     */
    private static byte[][] walls;
    /**
     * Bumper records of six bytes: cached length divided by 256, then x1, y1, x2, y2 in half
     * cells, then a type (0 to 3; 4 once consumed).
     */
    private static byte[][] bumpers;
    /**
     * Tick of the last hit per bumper, used by paint to flash type 1 bumpers for 200 ticks.
     */
    private static int[] bumperHit;
    /**
     * Zone records: slots 1 to 4 give the cell rectangle [x1,x2) by [y1,y2), and slots 0 and 5
     * give the target cell the aim is turned toward.
     */
    private static byte[][] zones;
    /**
     * Object placed and moved by the player's strokes; it is created at the start cell by
     * readLevel.
     */
    private static GameObject player;
    /**
     * Type 100 object that paint runs through moveEntity to predict the path; type 100 skips
     * scoring, energy and hazards.
     */
    private static GameObject preview;
    /**
     * Object that holds the aim heading and follows the player; its state gates the stroke in
     * state 2 and the end states 10 and 12.
     */
    private static GameObject companion;
    /**
     * Tile image width in pixels; tileH is half of it, halfW is tileW/2 and unitH is tileH/2, so
     * one height unit lifts unitH/4 pixels.
     */
    private static int tileW;
    private static int tileH;
    private static int halfW;
    public static int unitH;
    /**
     * Map image size in pixels, 32 tiles across and down at first and widened in phase 2 to at
     * least the view size.
     */
    private static int mapW;
    private static int mapH;
    private int charge;
    private boolean bonusEnabled;
    private int bonusLevel;
    private byte[] levelData;
    /**
     * Sum of all update deltas; tick trails or leads it by at most 120 and 20.
     */
    private int clock;
    /**
     * Simulation time, advanced in steps of 20 by update.
     */
    private int tick;
    /**
     * Percent applied to charge to get stroke speed; setCompanion sets it.
     */
    private int speedScale;
    private int dragScale;
    /**
     * Command 1 to 5 from sendCommand, run in state 4 once isReady holds and then cleared.
     */
    private int pendingCommand;
    /**
     * State request from sendCommand, consumed at the start of the next fixed step; -1 means none.
     */
    private int queuedState = -1;
    private int timeAccum;
    /**
     * Ten predicted positions (x, y, z) computed by paint in state 0 and drawn by drawPreview.
     */
    private int[][] spots = new int[10][4];
    /**
     * Set while phases 4 to 9 run, so blockMap is filled only during ground rendering.
     */
    private boolean dirtyMap = false;
    /**
     * Draw and update list: 20 placeholder objects, the level's entities, the player, the
     * companion, and any objects added later by findOrSpawn.
     */
    private Vector entities;
    /**
     * Scratch buffer for drawNumber, which caps output at its 10 digits.
     */
    private int[] digits = new int[10];
    /**
     * Held-key bits set by handleKey: 0x40 and 0x80 turn the aim, 0x100 and 0x200 nudge in state
     * 18, 0x400 charges or confirms, 1/2/4/8 pan the camera, and 0x1000 is the relocate key.
     */
    private int inputFlags;
    /**
     * Level state number driving update; setState is the only place it changes.
     */
    private int state;
    private boolean cheatOn;
    private MenuListener listener;

    @Override
    public final int getLimit() {
        return limit;
    }

    @Override
    public final int getState() {
        return state;
    }

    /**
     * Charge is only meaningful while charging, so any other state returns the sentinel -9999.
     */
    @Override
    public final int getCharge() {
        if (state == 1) {
            return charge;
        }

        return -9999;
    }

    /**
     * Stores the resource id for the next phase 1 load, whether type 48 objects are kept, and the
     * frame index given to type 24 objects.
     */
    @Override
    public final void setStage(int id, boolean enabled, int level) {
        bonusLevel = level;
        bonusEnabled = enabled;
        resourceId = id;
    }

    /**
     * Performs one numbered load step: 1 reads data, 2 builds the terrain, 3 does nothing, 4 to 7
     * each draw a quarter of the ground, 8 and 9 only toggle dirtyMap, 10 queues assets, and 11 to
     * 111 load them one step at a time.
     */
    @Override
    public final void loadPhase(int phase) {
        if (phase == 1) {
            release();
            // levelData must be in place before phase 2, because startLevel parses it.
            levelData = Platform.loadData(resourceId);
        } else if (phase == 2) {
            // Parses walls, entities and zones first, since every grid and shade step below reads
            // them.
            startLevel();
            // Cells outside any wall keep the default kind of the variant at height 0; with
            // tileType this is 7 or 14, and moveEntity treats both as a hazard.
            tileGrid = new short[64][64];

            // Coordinates of -1 fail the range test in tileType, so only the variant default is
            // returned.
            int tile = tileType(-1, -1);

            for (int col = 0; col < 64; col++) {
                for (int row = 0; row < 64; row++) {
                    tileGrid[row][col] = (short) (tile << 8);
                }
            }

            // The map image must cover at least the view, or the camera clamp in updateCamera
            // would go negative.
            if (mapH < params[1]) {
                mapH = params[1];
            }

            if (mapW < params[0]) {
                mapW = params[0];
            }

            // Each wall stamps the half-open cell rectangle [minX,maxX) by [minY,maxY) with its
            // kind and a height of extra plus any ramp offset; later walls overwrite earlier ones.
            int wallCount = walls.length;

            for (int w = 0; w < wallCount; w++) {
                byte[] wall;
                byte minX = (wall = walls[w])[1];
                byte minY = wall[2];
                byte maxX = wall[3];
                byte maxY = wall[4];
                byte extra = wall[5];
                byte kind = wall[0];

                // Corners can be stored in either order, so they are swapped into ascending order
                // before the loops.
                if (minX > maxX) {
                    byte swap = minX;
                    minX = maxX;
                    maxX = swap;
                }

                if (minY > maxY) {
                    byte swap = minY;
                    minY = maxY;
                    maxY = swap;
                }

                // Row 0 and column 0 are never written, matching tileType and heightAt, which also
                // ignore them.
                for (int y = minY; y < maxY; y++) {
                    for (int x = minX; x < maxX; x++) {
                        int shadeValue = 0;

                        if (x <= 0 || x >= 64 || y <= 0 || y >= 64) {
                            continue;
                        }

                        // Flag is the kind stored in the cell; the diagonal cases below may change
                        // it to 1 or skip the cell.
                        byte flag = kind;

                        // Ramps rise 4 height units per cell. For example, kind 2 from x=3 to x=6
                        // with extra 8 gives heights 8, 12 and 16, and moveEntity and heightAt add
                        // up to 4 more inside each cell.
                        switch (kind) {
                            case 2:
                            case 16:
                                shadeValue = x - minX << 2;
                                break;

                            case 3:
                            case 17:
                                shadeValue = y - minY << 2;
                                break;

                            case 4:
                            case 18:
                                shadeValue = maxY - y - 1 << 2;
                                break;

                            case 5:
                            case 19:
                                shadeValue = maxX - x - 1 << 2;
                                break;

                            // Kinds 8 to 11 cut the rectangle along a diagonal: cells on one side
                            // become plain kind 1, cells on the line keep the diagonal kind, and
                            // cells on the other side stay untouched.
                            case 8:
                                int dx = x - minX;
                                int dy = y - minY;

                                if (dx - dy < 0) {
                                    flag = 1;
                                    break;
                                }

                                if (dx - dy == 0) {
                                    break;
                                }
                                continue;

                            case 9:
                                dx = x - minX;
                                dy = y - minY;

                                if (dx - dy > 0) {
                                    flag = 1;
                                    break;
                                }

                                if (dx - dy == 0) {
                                    break;
                                }
                                continue;

                            // For kinds 10 and 11 the line is the anti-diagonal dx+dy = width-1.
                            // For example, a 4-wide wall gives span 3, so (0,3), (1,2), (2,1) and
                            // (3,0) keep the kind.
                            case 10:
                                dx = x - minX;
                                dy = y - minY;
                                int span = maxX - minX - 1;

                                if (dx + dy > span) {
                                    flag = 1;
                                    break;
                                }

                                if (dx + dy == span) {
                                    break;
                                }
                                continue;

                            case 11:
                                dx = x - minX;
                                dy = y - minY;
                                span = maxX - minX - 1;

                                if (dx + dy < span) {
                                    flag = 1;
                                    break;
                                }

                                if (dx + dy == span) {
                                    break;
                                }
                                continue;
                        }

                        // Height wraps at 8 bits. For example, ramp 4 plus extra 254 stores 2.
                        tileGrid[y][x] = (short) (shadeValue + extra & 0xff | flag << 8);
                    }
                }
            }

            // Shade is rebuilt from zero on each phase 2 pass.
            shade = new int[64][64];

            // Every entity is first placed on the terrain surface, so objects start resting on the
            // ground at their cell.
            for (int i = 0; i < entities.size(); i++) {
                GameObject entity;
                (entity = (GameObject) entities.elementAt(i)).z = heightAt(entity.x, entity.y);

                // Types 4 and 5 add a radius 4 or 6 patch and types 41 and 59 subtract one; other
                // types add nothing.
                int radiusStep = 1;
                int radius;

                switch (entity.type) {
                    case 4:
                        radius = 4;
                        break;

                    case 5:
                        radius = 6;
                        break;

                    case 41:
                        radius = 4;
                        radiusStep = -1;
                        break;

                    case 59:
                        radius = 6;
                        radiusStep = -1;
                        break;

                    default:
                        continue;
                }

                // Falloff is 2(r-1)² minus the squared offset, clamped at 0. For radius 4 that is
                // 18 at the centre and 9 at three cells away on an axis.
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int col = dx + (entity.x >> 10);
                        int row = dy + (entity.y >> 10);

                        if (col < 0 || col >= 64 || row < 0 || row >= 64) {
                            continue;
                        }

                        int falloff;

                        if ((falloff = ((radius - 1) * (radius - 1) << 1) - dx * dx - dy * dy) < 0) {
                            falloff = 0;
                        }

                        int delta;
                        int sum = (delta = falloff * radiusStep) + shade[row][col];
                        shade[row][col] = sum;
                    }
                }
            }

            // One blockMap column per half tile and one row per unitH pixels of the map image.
            blockMap = new short[mapH / unitH][mapW / halfW];
        } else if (phase != 3) {
            // Phases 4 to 9 share this branch, but only 4 to 7 draw; dirtyMap ends false whichever
            // phase ran.
            if (phase >= 4 && phase <= 9) {
                dirtyMap = true;
                int stage = phase;
                int mapWidth = mapW;
                int mapHeight = mapH;

                // The image is created only once and kept across reloads until release clears it.
                if (stage == 4 && mapBuffer == null) {
                    mapBuffer = new Image[1][1];

                    for (int tileRow = 0; tileRow <= 0; tileRow++) {
                        for (int tileCol = 0; tileCol <= 0; tileCol++) {
                            mapBuffer[0][0] = Image.createImage(mapW + 0 * halfW, mapH);
                        }
                    }
                }

                // Each phase draws every grid cell whose diagonal band falls in its quarter, so
                // the ground can be built over four calls.
                if (stage >= 4 && stage <= 7) {
                    for (int tileRow = 0; tileRow <= 0; tileRow++) {
                        for (int tileCol = 0; tileCol <= 0; tileCol++) {
                            Graphics graphics = mapBuffer[0][0].getGraphics();

                            if (stage == 4) {
                                graphics.setColor(5068123);
                                graphics.fillRect(0, 0, mapWidth, mapHeight);
                            }

                            // The scroll is zeroed so the whole map is drawn into the image from
                            // its origin; later camera moves only shift the blit.
                            viewX = 0;
                            viewY = 0;
                            Graphics canvas = graphics;
                            int layer = stage;
                            layer -= 4;
                            int totalW = mapW + 0 * halfW;
                            int totalH = mapH;
                            int tx0 = viewX / tileW;
                            int ty0 = viewY / tileH;
                            int cols = totalW / (halfW << 1) + 3;
                            int rows = totalH / unitH + 12;
                            // Starts two cells before the origin and walks isometric rows: each
                            // band steps startX or startY in turn, and each column steps both, so
                            // cells move across the screen in halfW steps.
                            int startX = params[5] - 2 + tx0 + ty0;
                            int startY = params[6] - 1 + tx0 - ty0;
                            // Bands at a quarter boundary fall in both quarters. For example, 40
                            // rows give 0..10 for phase 4 and 10..20 for phase 5.
                            int bandStart = rows * layer >> 2;
                            int bandEnd = rows * (layer + 1) >> 2;

                            for (int band = 0; band < rows; band++) {
                                int cy = startY;
                                int cx = startX;

                                if ((band & 1) == 1) {
                                    startY--;
                                } else {
                                    startX++;
                                }

                                // cx and cy must advance even for skipped bands, so the walk stays
                                // on the same cells in every phase.
                                for (int k = 0; k < cols; k++) {
                                    cy++;
                                    cx++;

                                    if (band < bandStart || band > bandEnd) {
                                        continue;
                                    }

                                    Graphics cellCanvas = canvas;
                                    int ty = cy;
                                    int tx = cx;
                                    int originX = params[5];
                                    int originY = params[6];
                                    int spare = 0;
                                    // Cells at or outside rows and columns 1 and 63 leave tileFlag
                                    // false and draw nothing.
                                    int tile = tileType(tx, ty);
                                    // Isometric projection around the origin cell (params 5 and
                                    // 6): x+y sets the column in halfW pixels and x-y sets the row
                                    // in unitH pixels.
                                    int screenX = (tx + ty - originX - originY + 1) * halfW - viewX;
                                    int screenY = (tx - ty - originX + originY - 1) * unitH - viewY;

                                    int shadeLevel;
                                    int frame = tileFrame(tile, tx, ty);
                                    shadeLevel = 128;
                                    boolean tileFlag = false;

                                    // Interior cells only, because the steps below read the
                                    // neighbours at ty-1 and tx+1.
                                    if (tx > 1 && tx < 63 && ty > 1 && ty < 63) {
                                        short cell;
                                        int kind = (cell = tileGrid[ty][tx]) >> 8 & 0xff;
                                        tileFlag = true;

                                        // A neutral shade of 127 plus the baked offset, clamped to
                                        // 0..200 before use as the tile's shade level.
                                        if ((shadeLevel = 127 + shade[ty][tx]) > 200) {
                                            shadeLevel = 200;
                                        }

                                        if (shadeLevel < 0) {
                                            shadeLevel = 0;
                                        }

                                        int wallShade = shadeLevel;
                                        // Height in pixels is the height unit times unitH/4. For
                                        // example, height 8 with unitH 8 raises the tile 16
                                        // pixels.
                                        int heightBase = (cell & 0xff) * unitH >> 2;
                                        // Heights of the north and east neighbours set where this
                                        // cell's left and right side faces stop.
                                        int northH = (tileGrid[ty - 1][tx] & 0xff) * unitH >> 2;
                                        int eastH = (tileGrid[ty][tx + 1] & 0xff) * unitH >> 2;
                                        screenY -= heightBase;
                                        int dxLocal = tx - originX;
                                        int dyLocal = ty - originY;
                                        // leftX/topY and rightX/bottomY are the raised top corners
                                        // of the neighbours; the side faces fill from this cell's
                                        // top down to them.
                                        int leftX = (dxLocal + dyLocal - 1 + 1) * halfW - viewX;
                                        int topY = (dxLocal - dyLocal + 1 - 1) * unitH - northH - viewY;
                                        int rightX = (dxLocal + 1 + dyLocal + 1) * halfW - viewX;
                                        int bottomY = (dxLocal + 1 - dyLocal - 1) * unitH - eastH - viewY;
                                        int absX = dxLocal + originX;
                                        int absY = dyLocal + originY;

                                        // The top face uses the cell's own kind, overriding the
                                        // frame chosen from tileType above.
                                        frame = tileFrame(kind, absX, absY);

                                        // Side faces are stacked from one unitH below the raised
                                        // top, one tileH per tile.
                                        int baseY = screenY + unitH;
                                        int stepY = tileH;

                                        // Marks the screen area the raised cell covers: rows
                                        // cellB-n for n from 0 to height/4-1 (at least row cellB),
                                        // in columns cellA and cellA-1, all set to x-y of the
                                        // cell.
                                        if (blockMap != null && dirtyMap) {
                                            int cellA = absX + absY - originX - originY + 1;
                                            int cellB = absX - absY - originX + originY - 1;

                                            int count;
                                            if ((count = (cell & 0xff) >> 2) > 0) {
                                                count--;
                                            }

                                            // For example, height 12 gives count 2, so three rows
                                            // upward are marked.
                                            for (int n = 0; n <= count; n++) {
                                                if (cellA > 0 && cellB - n >= 0 && cellA < blockMap[0].length
                                                        && cellB < blockMap.length) {
                                                    blockMap[cellB - n][cellA] = (short) (absX - absY);
                                                    blockMap[cellB - n][cellA - 1] = (short) (absX - absY);
                                                }
                                            }
                                        }

                                        // Diagonal kinds first draw the neighbouring top in their
                                        // half, using the frame of the neighbour's kind.
                                        switch (kind) {
                                            case 8:
                                                renderer.drawTile(cellCanvas, screenX, topY,
                                                        tileFrame(tileType(absX + 1, absY - 1), absX, absY), wallShade);
                                                // Kind 8 stacks frame 24 down to topY and caps it
                                                // with frame 25.
                                                while (baseY < topY) {
                                                    renderer.drawTile(cellCanvas, leftX + halfW, baseY, tileFrame(24, absX, absY),
                                                            shadeLevel);

                                                    if ((baseY += stepY) >= topY) {
                                                        renderer.drawTile(cellCanvas, screenX, topY, tileFrame(25, absX, absY),
                                                                shadeLevel);
                                                    }
                                                }
                                                break;

                                            case 10:
                                                renderer.drawTile(cellCanvas, screenX, topY,
                                                        tileFrame(tileType(absX - 1, absY - 1), absX, absY), wallShade);
                                                break;

                                            case 11:
                                                renderer.drawTile(cellCanvas, screenX, bottomY,
                                                        tileFrame(tileType(absX + 1, absY + 1), absX, absY), wallShade);
                                                break;
                                        }

                                        // Left face: tiles of frame 26 until the neighbour's top
                                        // is reached, then frame 27 at the bottom edge; kinds 8
                                        // and 10 skip it.
                                        if (kind != 8 && kind != 10) {
                                            while (baseY < topY) {
                                                if (baseY <= topY - tileH) {
                                                    renderer.drawTile(cellCanvas, leftX + halfW, baseY, tileFrame(26, absX, absY),
                                                            wallShade);
                                                }

                                                if ((baseY += stepY) >= topY) {
                                                    if (topY - screenY > tileH) {
                                                        renderer.drawTile(cellCanvas, leftX + halfW, topY - tileH,
                                                                tileFrame(26, absX, absY), wallShade);
                                                    }

                                                    renderer.drawTile(cellCanvas, leftX, topY + unitH, tileFrame(27, absX, absY), shadeLevel);
                                                }
                                            }
                                        }

                                        // Right face, the same as the left but with frames 28 and
                                        // 29 against the east neighbour; kinds 8 and 11 skip it.
                                        if (kind != 8 && kind != 11) {
                                            int rowY = screenY + unitH;

                                            while (rowY < bottomY) {
                                                if (rowY <= bottomY - tileH) {
                                                    renderer.drawTile(cellCanvas, rightX - halfW, rowY, tileFrame(28, absX, absY),
                                                            wallShade);
                                                }

                                                if ((rowY += stepY) >= bottomY) {
                                                    if (bottomY - screenY > tileH) {
                                                        renderer.drawTile(cellCanvas, rightX - halfW, bottomY - tileH,
                                                                tileFrame(28, absX, absY), wallShade);
                                                    }

                                                    renderer.drawTile(cellCanvas, rightX, bottomY + unitH, tileFrame(29, absX, absY),
                                                            shadeLevel);
                                                }
                                            }
                                        }
                                    }

                                    // The top face is drawn last so it covers the upper edges of
                                    // the side faces.
                                    if (tileFlag) {
                                        renderer.drawTile(cellCanvas, screenX, screenY + unitH, frame, shadeLevel);
                                    }
                                }
                            }
                        }
                    }
                }

                dirtyMap = false;
            } else if (phase == 10) {
                // Drops earlier assets, then asks Resources for every frame set the entities,
                // effect types 101 and 102, and the path dot need; phases 11 to 111 load them.
                releaseAssets();
                int size = entities.size();

                for (int i = 0; i < size; i++) {
                    GameObject entity = (GameObject) entities.elementAt(i);
                    Resources.getInstance().request(GameObject.framesForType(entity.type));
                }

                Resources.getInstance().request(GameObject.framesForType(101));
                Resources.getInstance().request(GameObject.framesForType(102));
                Resources.getInstance().request(new int[]{327726});
            } else {
                // Load step numbers run from 0 to 100.
                if (phase >= 11 && phase <= 111) {
                    Resources.getInstance().loadStep(phase - 11);
                }
            }
        }
    }

    /**
     * Releases all level data. The entity list is nulled, so calls that iterate it must not run
     * until startLevel reloads.
     */
    @Override
    public final void release() {
        mapBuffer = null;
        releaseAssets();
        walls = null;
        bumpers = null;
        bumperHit = null;
        zones = null;
        levelData = null;
        if (entities != null) {
            for (int i = 0; i < entities.size(); i++) {
                ((GameObject) entities.elementAt(i)).release();
            }

            entities = null;
        }
    }

    /**
     * Clears the painter's cache and the platform's resources; used by release and before requests
     * in phase 10.
     */
    private static void releaseAssets() {
        renderer.clear();
        Platform.releaseResources();
    }

    /**
     * Builds the shared scale from one tile image. For example, width 32 gives tileH 16, halfW 16,
     * unitH 8 and a 1024 by 512 map image.
     */
    public Level() {
        renderer = new Renderer();
        MathUtil.initTables();
        FrameAnimation frame;
        tileH = (tileW = (frame = new FrameAnimation(Assets.load(327764, true), true)).getWidth()) / 2;
        halfW = tileW >> 1;
        unitH = tileH >> 1;
        mapW = tileW << 6 >> 1;
        mapH = tileH << 6 >> 1;
    }

    /**
     * Runs the entry actions of a state, then records it and its start tick; update, sendCommand
     * and moveEntity all change state only through this.
     */
    private void setState(int newState) {
        switch (newState) {
            // Aim entry: the companion snaps to the player, the first type 1 entity and both
            // objects reset to state 1, and the heading faces a matching zone; it then falls
            // through to clear speed and charge.
            case 0:
                companion.x = player.x;
                companion.y = player.y;
                companion.z = player.z;

                GameObject unit;
                if ((unit = findFirstOfType(1)) != null) {
                    unit.setState(1);
                }

                player.setState(1);
                companion.setState(1);
                resetHeading();

            // Charging starts from zero speed and charge.
            case 1:
                speed = 0;
                charge = 0;
                break;

            case 2:
                companion.setState(5);
                break;

            case 9:
                player.setState(7);
                break;

            case 10:
                companion.setState(9);
                // The companion is placed 1000 units back on both axes and set on the terrain
                // there.
                companion.x = player.x - 1000;
                companion.y = player.y - 1000;
                companion.z = heightAt(companion.x, companion.y);
                break;

            case 12:
                companion.setState(10);
                companion.x = player.x - 1000;
                companion.y = player.y - 1000;
                companion.z = heightAt(companion.x, companion.y);
                Platform.playSound(196613, 1);
                break;

            // Level start: 50 camera passes bring the view onto the first type 1 entity, every
            // entity is set on the terrain, and the player is put at params 2 and 3.
            case 13:
                for (int i = 0; i < 50; i++) {
                    updateCamera(0);
                }

                int size = entities.size();

                for (int i = 0; i < size; i++) {
                    GameObject entity;
                    (entity = (GameObject) entities.elementAt(i)).z = heightAt(entity.x, entity.y);
                }

                resetPlayer();
                break;

            case 15:
                player.setState(4);
                break;

            case 17:
                // Turns the player's current motion into a speed and heading for state 17, then
                // stops it so update can spin the heading.
                speed = MathUtil.sqrt(player.offsetX * player.offsetX + player.offsetY * player.offsetY);
                player.heading = MathUtil.atan2(player.offsetX, player.offsetY);
                player.setState(23);
                player.offsetX = 0;
                player.offsetY = 0;
                steer = 0;

                inputFlags = 0;
                break;

            // Reports result 4 to the listener with the player.
            case 19:
                listener.onDialogResult(4, player);
                break;

            default:
                break;
        }

        // Both writes come after the entry actions, so code in those actions still sees the
        // previous state.
        state = newState;
        turnBase = tick;
    }

    /**
     * Returns the first entity whose type is 1, or null if there is none; callers pass 1.
     */
    private GameObject findFirstOfType(int type) {
        int size = entities.size();

        for (int i = 0; i < size; i++) {
            GameObject entity;
            if ((entity = (GameObject) entities.elementAt(i)).type == 1) {
                return entity;
            }
        }

        return null;
    }

    public final int getTick() {
        return tick;
    }

    /**
     * Ticks since the last setState, in the same units as tick.
     */
    private final int elapsedSinceStateStart() {
        return tick - turnBase;
    }

    /**
     * Runs entity animation for the whole delta, then catches tick up to clock in steps of 20.
     * Each step handles a queued state, runs the current state, updates and partly sorts entities,
     * and moves the camera. Returns the state after the last step.
     */
    @Override
    public final int update(int delta) {
        // Animation uses the raw delta, while game logic uses the fixed steps below.
        for (int i = 0; i < entities.size(); i++) {
            GameObject entity;
            (entity = (GameObject) entities.elementAt(i)).advance(delta);
        }

        if (isTimed() && strokes > 0 && (state == 0 || state == 1 || state == 3 || state == 17
                || state == 4)) {
            // While charging, aiming or rolling, energy drains by 1000/limit once per accumulated
            // second. isTimed guarantees limit is at least 10 here.
            timeAccum += delta;

            if (timeAccum > 1000) {
                timeAccum -= 1000;
                energy -= 1000 / limit;

                if (energy <= 0) {
                    listener.onDialogResult(6, player);
                }
            }
        }

        // Tick is kept within 120 behind and 20 ahead of clock, so one call runs at most six
        // steps. For example, a 500 delta runs six steps and drops the rest.
        clock += delta;

        if (tick < clock - 120) {
            tick = clock - 120;
        }

        if (tick > clock + 20) {
            tick = clock + 20;
        }

        while (tick < clock) {
            tick += 20;

            // A queued request is consumed once: 9 enters state 10, 10 enters state 12, 11 enters
            // state 11, and any other value is dropped.
            if (queuedState != -1) {
                int queued = queuedState;
                queuedState = -1;

                switch (queued) {
                    case 9:
                        setState(10);
                        break;

                    case 10:
                        setState(12);
                        break;

                    case 11:
                        setState(11);
                        break;
                }
            }

            // A snapshot of the keys for this step; states 3 and 17 clear inputFlags themselves.
            int flags = inputFlags;

            // Each state runs once per step; 18 falls through into 4.
            switch (state) {
                case 0:
                    // While aiming, the player's spot is saved as the point resetPlayer returns to
                    // after a hazard.
                    params[2] = player.x;
                    params[3] = player.y;

                    // Holding a turn key grows steer by one each step in that direction, so
                    // turning speeds up. steer>>2 floors, so -1 already turns by -1.
                    if ((flags & 0x40) != 0) {
                        if (steer < 0) {
                            steer = 0;
                        }

                        if (steer < 60) {
                            steer++;
                        }

                        companion.heading += steer >> 2;
                    } else if ((flags & 0x80) != 0) {
                        if (steer > 0) {
                            steer = 0;
                        }

                        if (steer > -60) {
                            steer--;
                        }

                        companion.heading += steer >> 2;
                    } else if ((flags & 0x400) != 0) {
                        setState(1);
                    } else {
                        steer = 0;
                    }

                    // With the cheat on, key bit 0x1000 (#) relocates the player to the first
                    // unit and restarts rolling.
                    if (cheatOn && (flags & 0x1000) != 0) {
                        GameObject entity;
                        if ((entity = findFirstOfType(1)) != null) {
                            player.x = entity.x;
                            player.y = entity.y;
                            player.z = entity.z;
                        }

                        player.offsetX = 0;
                        player.offsetY = 0;
                        player.offsetZ = 10;

                        if (strokes <= 0) {
                            strokes = 1;
                        }

                        setState(4);
                        moveEntity(player);
                    }
                    break;

                // Charging: the first 150 ticks are a grace period where letting go returns to
                // aiming.
                case 1:
                    int elapsed;
                    if ((elapsed = tick - turnBase) < 150) {
                        if ((flags & 0x400) == 0) {
                            setState(0);
                        }
                        break;
                    }

                    elapsed -= 150;
                    int chargeVal;
                    // Charge is a triangle wave from 0 up to 1023 and back. For example, 300 ticks
                    // into it gives 300*333>>9 = 195, and one full cycle takes about 3150 ticks.
                    if ((chargeVal = elapsed * 333 >> 9 & 0x7ff) > 1023) {
                        chargeVal = 2047 - chargeVal;
                    }

                    charge = chargeVal;

                    // For example, charge 512 with speedScale 100 gives speed 512.
                    int speedVal = chargeVal * speedScale / 100;

                    // Letting go starts the stroke with the speed from the previous step, since
                    // speed is only updated while the key is held.
                    if ((flags & 0x400) == 0) {
                        setState(2);
                        break;
                    }

                    speed = speedVal;
                    break;

                // Waits for the companion to leave state 5 before the stroke; weak charges under
                // 512 reset the companion to state 1.
                case 2:
                    if (companion.state != 5) {
                        setState(3);

                        if (charge < 512) {
                            companion.setState(1);
                        }
                    }
                    break;

                // The stroke step: moveEntity adds the speed impulse because state is 3, strokes
                // counts it, and untimed levels pay per stroke.
                case 3:
                    moveEntity(player);
                    inputFlags = 0;
                    strokes++;
                    Platform.playSound(262147, 1);
                    charge = 0;

                    if (!isTimed()) {
                        energy -= 1000 / (3 * limit);
                    }

                    setState(4);
                    break;

                // Keys 0x100, 0x200, 0x40 and 0x80 nudge the player's velocity by 20 per axis each
                // step, then rolling continues as in state 4.
                case 18:
                    if ((flags & 0x100) != 0) {
                        player.offsetX -= 20;
                        player.offsetY += 20;
                    }

                    if ((flags & 0x200) != 0) {
                        player.offsetX += 20;
                        player.offsetY -= 20;
                    }

                    if ((flags & 0x40) != 0) {
                        player.offsetX -= 20;
                        player.offsetY -= 20;
                    }

                    if ((flags & 0x80) != 0) {
                        player.offsetX += 20;
                        player.offsetY += 20;
                    }

                case 4:
                    moveEntity(player);

                    // A pending command waits until the player rests in state 4; it is then
                    // cleared and the sound plays whether or not player.state allowed it.
                    if (pendingCommand != 0 && isReady()) {
                        switch (pendingCommand) {
                            case 1:
                                if (player.state == 1) {
                                    player.offsetX = 10;
                                    player.offsetY = 10;
                                    player.offsetZ = 0;
                                    player.setState(21);
                                }
                                break;

                            case 2:
                                if (player.state == 1) {
                                    player.setState(20);

                                    GameObject entity;
                                    if ((entity = findFirstOfType(1)) != null) {
                                        entity.setState(20);
                                    }
                                }
                                break;

                            case 3:
                                if (player.state == 1) {
                                    findOrSpawn(player.x, player.y, player.z, 101);
                                    player.offsetZ = 10000;
                                    player.setState(22);
                                }
                                break;

                            case 4:
                                if (player.state == 1) {
                                    setState(17);
                                }
                                break;

                            case 5:
                                if (player.state == 1) {
                                    player.setState(24);
                                    setState(18);
                                }
                                break;
                        }

                        Platform.playSound(262145, 1);
                        pendingCommand = 0;
                    }

                    // moveEntity sets scale to 0 only when horizontal speed is under 20 and
                    // vertical under 5; then the player rests, aiming starts again and the
                    // listener gets result 3.
                    if (player.scale == 0 && state != 15) {
                        setState(0);
                        listener.onDialogResult(3, player);
                    }

                    if (cheatOn && (flags & 0x1000) != 0) {
                        GameObject entity;
                        if ((entity = findFirstOfType(1)) != null) {
                            player.x = entity.x;
                            player.y = entity.y;
                            player.z = entity.z;
                        }

                        player.offsetX = 0;
                        player.offsetY = 0;
                        player.offsetZ = 10;

                        if (strokes <= 0) {
                            strokes = 1;
                        }

                        setState(4);
                        moveEntity(player);
                    }
                    break;

                // The 2000-tick pause keeps the result visible; the rest point is saved before
                // state 19 reports result 4.
                case 9:
                    if (elapsedSinceStateStart() > 2000) {
                        params[2] = player.x;
                        params[3] = player.y;
                        setState(19);
                    }
                    break;

                case 10:
                    if (companion.state != 9) {
                        setState(11);
                    }
                    break;

                case 12:
                    if (companion.state != 10) {
                        setState(11);
                    }
                    break;

                // After a level start, the rest point is the start position, the player is moved
                // once to settle, and aiming begins toward a zone target.
                case 13:
                    params[2] = params[7];
                    params[3] = params[8];
                    moveEntity(player);
                    setState(0);
                    resetHeading();
                    break;

                // Waits for the player's object to reach state 7, then puts it back at the last
                // rest point and resumes rolling.
                case 15:
                    if (player.state == 7) {
                        resetPlayer();
                        setState(4);
                    }
                    break;

                case 16:
                    if (elapsedSinceStateStart() > 1000) {
                        player.setState(1);
                        setState(4);
                    }
                    break;

                // The heading turns 15 per step until the charge key fires the stored speed along
                // it, resolved by sin and cos with >>10.
                case 17:
                    player.heading += 15;

                    if ((flags & 0x400) != 0) {
                        player.offsetX = speed * MathUtil.sin(player.heading) >> 10;
                        player.offsetY = speed * MathUtil.cos(player.heading) >> 10;
                        setState(4);
                        player.setState(1);
                    }
                    break;
            }

            // Each entity updates once per step. One neighbour swap per pair sorts the list over
            // several steps so flagged ones (flag bit 1) and lower x-y come first in the draw
            // order.
            for (int i = 0; i < entities.size(); i++) {
                GameObject entity;
                (entity = (GameObject) entities.elementAt(i)).update();

                if (i > 0) {
                    GameObject other = (GameObject) entities.elementAt(i - 1);

                    if ((entity.flags & 1) != 0 && (other.flags & 1) == 0 || entity.x - entity.y < other.x - other.y) {
                        entities.setElementAt(other, i);
                        entities.setElementAt(entity, i - 1);
                    }
                }
            }

            // The camera uses the live key bits, so held pan keys move it every step.
            updateCamera(inputFlags);
        }

        return state;
    }

    /**
     * Stored in params 0 and 1, which the camera box, clamp and map image size all read.
     */
    public final void setViewSize(int viewWidth, int viewHeight) {
        params[0] = viewWidth;
        params[1] = viewHeight;
    }

    /**
     * Sets the stroke speed percent and a second scale, and gives the companion the mode while
     * keeping its position.
     */
    public final void setCompanion(int mode, int speedValue, int dragValue) {
        speedScale = speedValue;
        dragScale = dragValue;
        companion.configure(companion.x, companion.y, companion.z, mode);
    }

    @Override
    public final int getStrokes() {
        return strokes;
    }

    @Override
    public final int getEnergy() {
        return energy;
    }

    /**
     * Loads a level from levelData, so phase 1 must have run first. It then resets strokes and
     * energy and places the player at the start point.
     */
    @Override
    public final void startLevel() {
        readLevel(new DataInputStream(new ByteArrayInputStream(levelData)));
        params[2] = params[7];
        params[3] = params[8];
        strokes = 0;
        isTimed();
        energy = 1000;
        timeAccum = 0;
        setState(13);
        resetPlayer();
    }

    /**
     * Values 1 to 5 become the pending command; 6 to 8 spawn object types 103 to 105 at the first
     * type 1 entity, which must exist; anything else is queued for update.
     */
    @Override
    public final void sendCommand(int index) {
        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                pendingCommand = index;
                break;

            case 6:
                GameObject entity = findFirstOfType(1);
                findOrSpawn(entity.x, entity.y, entity.z, 103);
                break;

            case 7:
                entity = findFirstOfType(1);
                findOrSpawn(entity.x, entity.y, entity.z, 104);
                break;

            case 8:
                entity = findFirstOfType(1);
                findOrSpawn(entity.x, entity.y, entity.z, 105);
                break;

            default:
                queuedState = index;
                break;
        }
    }

    /**
     * True only while the player is in object state 1, the level rolls in state 4, and
     * IntroAnimation.active is not 1.
     */
    public final boolean isReady() {
        if (player.state == 1 && state == 4 && IntroAnimation.active != 1) {
            return true;
        }

        return false;
    }

    /**
     * Points the aim at the target cell centre of each zone that contains the player's cell; when
     * zones overlap, the last one in the list wins.
     */
    private void resetHeading() {
        int playerCellX = player.x >> 10;
        int playerCellY = player.y >> 10;

        if (zones != null) {
            int length = zones.length;

            for (int i = 0; i < length; i++) {
                byte[] zone;
                byte minX = (zone = zones[i])[1];
                byte maxX = zone[3];
                byte minY = zone[2];
                byte maxY = zone[4];

                if (playerCellX >= minX && playerCellX < maxX && playerCellY >= minY && playerCellY < maxY) {
                    // Cell centres add 512, half of a 1024-unit cell, to the cell number shifted
                    // by 10.
                    companion.heading = MathUtil.atan2((zone[0] << 10) + 512 - player.x, (zone[5] << 10) + 512 - player.y);
                }
            }
        }

        speed = 0;
    }

    /**
     * Moves the scroll so the target's screen point stays inside a box given in tenths of the
     * view, then clamps it to the map image.
     */
    private void updateCamera(int flags) {
        int quarter = tileW >> 2;
        // By default the box spans 30% to 70% across and 40% to 80% down. For example, a 240 by
        // 320 view gives x 72..168 and y 128..256.
        int minY = (params[1] << 2) / 10;
        int maxY = (params[1] << 3) / 10;
        int minX = params[0] * 3 / 10;
        int maxX = params[0] * 7 / 10;
        int screenX = player.screenX();
        int screenY = player.screenY();

        // At level start the camera follows the first type 1 entity inside a centred 40% to 60%
        // box.
        if (state == 13) {
            minY = (params[1] << 2) / 10;
            maxY = params[1] * 6 / 10;
            minX = (params[0] << 2) / 10;
            maxX = params[0] * 6 / 10;

            GameObject entity;
            if ((entity = findFirstOfType(1)) != null) {
                screenX = entity.screenX();
                screenY = entity.screenY();
            }
        }

        // While aiming, the view holds still for 2000 ticks, then uses a tighter box until 5000,
        // and after that it leads the player along the aim heading.
        if (state == 0) {
            if (elapsedSinceStateStart() < 2000) {
                return;
            }

            if (elapsedSinceStateStart() < 5000) {
                minY = params[1] * 6 / 10;
                maxY = params[1] * 7 / 10;
                minX = (params[0] << 2) / 10;
                maxX = params[0] * 6 / 10;
            } else {
                int sinTerm = MathUtil.sin(companion.heading) << 1;
                int cosTerm = MathUtil.cos(companion.heading) << 1;
                screenX += (sinTerm + cosTerm) * tileW >> 11;
                screenY += (sinTerm - cosTerm) * tileH >> 11;
            }
        }

        int camX = viewX;
        int camY = viewY;

        // Aim and the two end states scroll in quarter-tile steps per call; pan keys 1, 2, 4 and 8
        // move the view diagonally instead of following.
        if (state == 0 || state == 10 || state == 12) {
            if (state == 10 || state == 12) {
                // In the end states the vertical box becomes the band within two tile heights of
                // the old lower edge.
                minY = maxY - (tileH << 1);
                maxY += tileH << 1;
            }

            if ((flags & 1) != 0) {
                camX -= quarter;
                camY -= quarter;
            } else if ((flags & 2) != 0) {
                camX += quarter;
                camY -= quarter;
            } else if ((flags & 4) != 0) {
                camX -= quarter;
                camY += quarter;
            } else if ((flags & 8) != 0) {
                camX += quarter;
                camY += quarter;
            } else {
                if (screenX > maxX) {
                    camX += quarter;
                }

                if (screenY > maxY) {
                    camY += quarter;
                }

                if (screenX < minX) {
                    camX -= quarter;
                }

                if (screenY < minY) {
                    camY -= quarter;
                }
            }
        } else {
            // Other states move the view by exactly the overshoot, so the target lands on the box
            // edge in one call.
            if (screenX > maxX) {
                camX += screenX - maxX;
            }

            if (screenY > maxY) {
                camY += screenY - maxY;
            }

            if (screenX < minX) {
                camX -= minX - screenX;
            }

            if (screenY < minY) {
                camY -= minY - screenY;
            }
        }

        // Clamping last keeps the view inside the map image even after a pan key.
        if (camX < 0) {
            camX = 0;
        }

        if (camY < 0) {
            camY = 0;
        }

        if (camX > mapW - params[0]) {
            camX = mapW - params[0];
        }

        if (camY > mapH - params[1]) {
            camY = mapH - params[1];
        }

        viewX = camX;
        viewY = camY;
    }

    /**
     * Runs one physics step for an entity and returns 1 on a bumper or object contact, or on
     * landing on a hazard tile; otherwise it returns 0. Positions use 1024 units per cell,
     * velocities move a quarter of themselves per step, and scale holds horizontal speed with bit
     * 0 set to force "still moving".
     */
    private int moveEntity(GameObject entity) {
        // Speed is capped at 1700 on entry and after radial impulses below.
        if (entity.scale > 1700) {
            entity.setScale(1700);
        }

        short[][] grid = tileGrid;
        int startX = entity.x;
        int startY = entity.y;
        int startAngle = entity.z;
        int cellX0 = startX >> 10;
        int cellY0 = startY >> 10;
        int kind0 = 0;
        int floorH = 0;

        // Floor height under the start point: the cell height times 1024 plus four times the
        // in-cell distance along a ramp, so a ramp rises one height unit per quarter cell.
        if (cellX0 >= 0 && cellY0 >= 0 && cellX0 < 64 && cellY0 < 64) {
            short cell;
            floorH = ((cell = grid[cellY0][cellX0]) & 0xff) << 10;

            switch (kind0 = cell >> 8 & 0xff) {
                case 2:
                case 16:
                    floorH += (startX & 0x3ff) << 2;
                    break;

                case 3:
                case 17:
                    floorH += (startY & 0x3ff) << 2;
                    break;

                case 4:
                case 18:
                    floorH += 1024 - (startY & 0x3ff) << 2;
                    break;

                case 5:
                case 19:
                    floorH += 1024 - (startX & 0x3ff) << 2;
                    break;
            }
        }

        // startAngle holds the entity's z; heightDiff is its height above the floor it starts
        // over.
        int heightDiff = startAngle - floorH;

        // Horizontal speed is recomputed every call, so the scale from the previous step is not
        // kept.
        entity.scale = MathUtil.sqrt(entity.offsetX * entity.offsetX + entity.offsetY * entity.offsetY);

        // Below 20 horizontal and 5 vertical, all motion stops and scale becomes 0, which update
        // treats as at rest.
        if (entity.scale < 20 && entity.offsetZ * entity.offsetZ < 25) {
            entity.scale = 0;
            entity.offsetX = 0;
            entity.offsetY = 0;
            entity.offsetZ = 0;
        }

        // A vertical speed over 375 keeps scale nonzero so the entity is not taken as resting
        // mid-bounce.
        if (entity.offsetZ > 375 || entity.offsetZ < -375) {
            entity.scale |= 1;
        }

        int dxAdj = 0;

        int dyAdj = 0;

        // Friction opposes motion with a force of 4 per step (10 on kind 21, 1 on kind 20) along
        // the unit velocity. For example, velocity (300,400) at scale 500 gets (-3,-4).
        if (entity.scale > 0) {
            int friction;
            if (kind0 == 21) {
                friction = 10;
            } else if (kind0 == 20) {
                friction = 1;
            } else {
                friction = 4;
            }

            // The clamp keeps friction from reversing an axis; a larger adjustment is cut to
            // exactly cancel that axis.
            if ((dxAdj = -((entity.offsetX << 10) / entity.scale) * friction >> 10) > 0 && dxAdj > -entity.offsetX
                    || dxAdj < 0 && dxAdj < -entity.offsetX) {
                dxAdj = -entity.offsetX;
            }

            if ((dyAdj = -((entity.offsetY << 10) / entity.scale) * friction >> 10) > 0 && dyAdj > -entity.offsetY
                    || dyAdj < 0 && dyAdj < -entity.offsetY) {
                dyAdj = -entity.offsetY;
            }
        }

        // Within a quarter height unit of the floor, ramps 2 to 5 add 8 per step downhill, and
        // kinds 16 to 19 raise speed along their uphill axis to at least 400.
        if (heightDiff < 256) {
            switch (kind0) {
                case 2:
                    dxAdj -= 8;
                    break;

                case 3:
                    dyAdj -= 8;
                    break;

                case 4:
                    dyAdj += 8;
                    break;

                case 5:
                    dxAdj += 8;
                    break;

                case 16:
                    if (entity.offsetX < 400) {
                        entity.offsetX = 400;
                    }
                    break;

                case 17:
                    if (entity.offsetY < 400) {
                        entity.offsetY = 400;
                    }
                    break;

                case 18:
                    if (entity.offsetY > -400) {
                        entity.offsetY = -400;
                    }
                    break;

                case 19:
                    if (entity.offsetX > -400) {
                        entity.offsetX = -400;
                    }
                    break;
            }
        }

        // Only the stroke step adds the impulse, along the companion's heading.
        if (state == 3) {
            // >>9 here against >>10 in state 17, so for the same speed the stroke impulse is twice
            // as large.
            dxAdj += speed * MathUtil.sin(companion.heading) >> 9;
            dyAdj += speed * MathUtil.cos(companion.heading) >> 9;
            entity.scale |= 1;

            // A stroke from kind 21 also lifts the entity 500 units.
            if (kind0 == 21) {
                entity.z += 500;
            }

            Platform.playSound(131080, 1);
        }

        // Position advances by a quarter of velocity. For example, a velocity of 400 moves 100
        // units, about a tenth of a cell.
        entity.offsetX += dxAdj;
        entity.offsetY += dyAdj;
        entity.x = startX + (entity.offsetX >> 2);
        entity.y = startY + (entity.offsetY >> 2);
        entity.z = startAngle + (entity.offsetZ >> 2);

        int newCellX = entity.x >> 10;

        int newCellY = entity.y >> 10;

        int newFloor = 0;

        int newKind = 0;

        if (newCellX >= 0 && newCellY >= 0 && newCellX < 64 && newCellY < 64) {
            // Tile walls are tested per axis, x first using the start row, so a diagonal move into
            // a corner can bounce one axis and slide on the other.
            int colHeight = grid[cellY0][newCellX] & 0xff;
            // A cell more than 5 height units above the entity blocks it: the axis bounces back at
            // three quarters (400 becomes -300) and the position on that axis is restored.
            int ceiling = (entity.z >> 10) + 5;

            if (colHeight > ceiling) {
                entity.offsetX = -entity.offsetX * 3 >> 2;
                entity.x = startX;
                newCellX = cellX0;
            }

            if ((newFloor = grid[newCellY][newCellX] & 0xff) > ceiling) {
                entity.offsetY = -entity.offsetY * 3 >> 2;
                entity.y = startY;
                newCellY = cellY0;
            }
        }

        // Floor under the new position, with ramp offsets as at the start; any ramp keeps scale
        // nonzero so the entity never comes to rest on a slope.
        if (newCellX >= 0 && newCellY >= 0 && newCellX < 64 && newCellY < 64) {
            short cell;
            newFloor = ((cell = grid[newCellY][newCellX]) & 0xff) << 10;

            switch (newKind = cell >> 8 & 0xff) {
                case 2:
                case 16:
                    newFloor += (entity.x & 0x3ff) << 2;
                    entity.scale |= 1;
                    break;

                case 3:
                case 17:
                    newFloor += (entity.y & 0x3ff) << 2;
                    entity.scale |= 1;
                    break;

                case 4:
                case 18:
                    newFloor += 1023 - (entity.y & 0x3ff) << 2;
                    entity.scale |= 1;
                    break;

                case 5:
                case 19:
                    newFloor += 1023 - (entity.x & 0x3ff) << 2;
                    entity.scale |= 1;
                    break;
            }
        }

        int heightGap;
        // More than a quarter unit above the floor means falling: gravity takes 500 from vertical
        // speed each step.
        if ((heightGap = entity.z - newFloor) > 256) {
            entity.offsetZ -= 500;
            entity.scale |= 1;
        } else if (heightGap > 0) {
            entity.offsetZ -= heightGap >> 1;
        } else {
            // At or below the floor the tile kind decides: solid kinds bounce, ramps push up,
            // kinds 6 and 21 absorb, and any other kind, including the default fill and cells off
            // the grid, is a hazard.
            switch (newKind) {
                case 1:
                case 8:
                case 9:
                case 10:
                case 11:
                case 20:
                case 22:
                    // Falling onto a solid tile bounces at half the speed; z then snaps to the
                    // floor.
                    if (entity.offsetZ < 0) {
                        entity.offsetZ = -entity.offsetZ >> 1;
                    }

                    entity.z = newFloor;
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 16:
                case 17:
                case 18:
                case 19:
                    // A ramp adds four times the sink depth upward; at 3096 or deeper it adds a
                    // fixed 12384.
                    if (heightGap > -3096) {
                        entity.offsetZ -= heightGap << 2;
                        entity.z = newFloor;
                        break;
                    }

                    entity.offsetZ += 12384;
                    entity.z = newFloor;
                    break;

                case 6:
                case 21:
                    entity.offsetZ = 0;
                    entity.z = newFloor;
                    break;

                // The preview just stops and reports a contact. The player enters state 15 once,
                // is set on the terrain, and the listener gets result 2.
                default:
                    if (entity.type == 100) {
                        entity.offsetX = 0;
                        entity.offsetY = 0;
                        entity.offsetZ = 0;
                        return 1;
                    }

                    if (state != 15) {
                        setState(15);
                        entity.z = heightAt(entity.x, entity.y);
                        listener.onDialogResult(2, entity);
                    }

                    return 1;
            }
        }

        int hitFlag = 0;

        // Bumpers are tested only while moving and within 8 height units of the floor before and
        // after the step.
        if (entity.scale > 0 && heightDiff < 8192 && heightGap < 8192) {
            int startYCopy = startY;
            int startXCopy = startX;
            GameObject mover = entity;
            int hit = 0;
            int bestDist = Integer.MAX_VALUE;
            int length = bumpers.length;

            for (int i = 0; i < length; i++) {
                byte[] bumper;
                // Endpoints are in half cells, so shifting by 9 gives world units.
                int x1 = (bumper = bumpers[i])[1] << 9;

                int y1 = bumper[2] << 9;

                int x2 = bumper[3] << 9;

                int y2 = bumper[4] << 9;

                // Byte 0 caches the length divided by 256. readLevel leaves it 0, so it is
                // measured on first use, and later reads see the cached value times 256. For
                // example, a length of 1000 reads back as 768.
                int bumperLen = (bumper[0] & 0xff) << 8;

                int minX;
                int maxX;
                if (x1 < x2) {
                    minX = x1;
                    maxX = x2;
                } else {
                    minX = x2;
                    maxX = x1;
                }

                int minY;
                int maxY;
                if (y1 < y2) {
                    minY = y1;
                    maxY = y2;
                } else {
                    minY = y2;
                    maxY = y1;
                }

                // A box padded by 600 around the segment discards far bumpers before any
                // projection.
                minX -= 600;
                minY -= 600;
                maxX += 600;
                maxY += 600;

                if (mover.x < minX || mover.x > maxX || mover.y < minY || mover.y > maxY) {
                    continue;
                }

                int boost = 0;

                // Types 0 to 2 set the push added after a segment hit; consumed bumpers (type 4)
                // are skipped, and type 3 bounces with no push.
                switch (bumper[5]) {
                    case 0:
                        boost = 0;
                        break;

                    case 1:
                        boost = 130;
                        break;

                    case 2:
                        boost = 200;
                        break;

                    case 4:
                        continue;
                }

                int dirX = x2 - x1;

                int dirY = y2 - y1;

                if (bumperLen == 0) {
                    bumperLen = MathUtil.sqrt(dirX * dirX + dirY * dirY) | 1;
                    bumper[0] = (byte) (bumperLen >> 8);
                }

                // Unit direction scaled by 1024; cross is the signed distance from the line and
                // dot is the distance along it.
                int nx = (dirX << 10) / bumperLen;

                int ny = (dirY << 10) / bumperLen;

                int relX = mover.x - x1;

                int relY;
                int cross = (relY = mover.y - y1) * nx - relX * ny >> 10;

                int dot;
                // Before the first endpoint the bumper acts as a round post at (x1,y1) with reach
                // 400 (squared 160000).
                if ((dot = relX * nx + relY * ny >> 10) < 0) {
                    int distX = mover.x - x1;
                    int distY = mover.y - y1;

                    int distSq;
                    // A bumper is handled only if closer than every bumper handled before it in
                    // this call.
                    if ((distSq = distX * distX + distY * distY) > 160000 || distSq >= bestDist) {
                        continue;
                    }

                    bestDist = distSq;
                    // The normal runs from the endpoint to where the entity started the step.
                    int px = startXCopy - x1;
                    int py = startYCopy - y1;

                    int lenSq;
                    int len = MathUtil.sqrt(lenSq = px * px + py * py) | 1;
                    int ux = (px << 10) / len;
                    int uy = (py << 10) / len;
                    int dotV = mover.offsetX * ux + mover.offsetY * uy >> 10;
                    int crossV = mover.offsetY * ux - mover.offsetX * uy >> 10;

                    // Only approaching motion reflects. The normal part is added back at 1.875
                    // times, so approaching at -100 leaves at +87, and the sideways part loses an
                    // eighth.
                    if (dotV < 0) {
                        int pushA = -dotV * 480 >> 8;
                        int pushB = -crossV << 5 >> 8;
                        mover.offsetX += pushA * ux - pushB * uy >> 10;
                        mover.offsetY += pushA * uy + pushB * ux >> 10;
                        hit = 1;

                        // A type 2 bumper is used up (becomes 4) when the player touches it; the
                        // preview leaves it intact.
                        if (bumper[5] == 2 && mover.type != 100) {
                            bumper[5] = 4;
                        }
                    }
                } else if (dot <= bumperLen) {
                    int distSq;
                    if ((distSq = cross * cross) > 160000 || distSq >= bestDist) {
                        continue;
                    }

                    bestDist = distSq;
                    int crossV = mover.offsetY * nx - mover.offsetX * ny >> 10;
                    int dotV = mover.offsetX * nx + mover.offsetY * ny >> 10;

                    // Only motion toward the line, with opposite signs of side and velocity, is
                    // reflected.
                    if (crossV * cross < 0) {
                        int pushA = -crossV * 480 >> 8;
                        int pushB = -dotV << 5 >> 8;

                        if (bumper[5] == 2 && mover.type != 100) {
                            bumper[5] = 4;
                        }

                        // Type 1 records the hit tick so paint flashes it.
                        if (bumper[5] == 1 && mover.type != 100) {
                            bumperHit[i] = tick;
                        }

                        mover.offsetX += pushB * nx - pushA * ny >> 10;
                        mover.offsetY += pushB * ny + pushA * nx >> 10;

                        // The push is added along the new direction, normalised by the speed
                        // measured before the bounce.
                        int invSpeedX = (mover.offsetX << 10) / mover.scale;
                        int invSpeedY = (mover.offsetY << 10) / mover.scale;
                        mover.offsetX += boost * invSpeedX >> 10;
                        mover.offsetY += boost * invSpeedY >> 10;
                        hit = 1;
                    }
                } else {
                    int distX = mover.x - x2;
                    int distY = mover.y - y2;

                    int distSq;
                    if ((distSq = distX * distX + distY * distY) > 160000 || distSq >= bestDist) {
                        continue;
                    }

                    bestDist = distSq;
                    int px = startXCopy - x2;
                    int py = startYCopy - y2;

                    int lenSq;
                    int len = MathUtil.sqrt(lenSq = px * px + py * py) | 1;
                    int ux = (px << 10) / len;
                    int uy = (py << 10) / len;
                    int dotV = mover.offsetX * ux + mover.offsetY * uy >> 10;
                    int crossV = mover.offsetY * ux - mover.offsetX * uy >> 10;

                    if (dotV < 0) {
                        int pushA = -dotV * 480 >> 8;
                        int pushB = -crossV << 5 >> 8;
                        mover.offsetX += pushA * ux - pushB * uy >> 10;
                        mover.offsetY += pushA * uy + pushB * ux >> 10;
                        hit = 1;

                        if (bumper[5] == 2 && mover.type != 100) {
                            bumper[5] = 4;
                        }
                    }
                }
            }

            hitFlag = hit;

            // Each bumper contact by the player adds 10 energy and places a type 102 object with
            // frame index 10.
            if (hit != 0 && entity.type != 100) {
                energy += 10;

                GameObject spawned;
                (spawned = findOrSpawn(entity.x, entity.y, entity.z, 102)).frameIndex = 10;
            }
        }

        // Object contacts are checked only for non-preview movers and only when no bumper was hit
        // this step.
        if (entity.type != 100) {
            int hitResult;
            if (hitFlag == 0) {
                GameObject mover = entity;
                int size = entities.size();

                for (int i = 0; i < size; i++) {
                    GameObject target;

                    // Only objects with a nonzero hitWidth are checked, and none while the mover
                    // is more than 10000 above the terrain.
                    if ((target = (GameObject) entities.elementAt(i)) == mover) {
                        continue;
                    }

                    if (target.hitWidth == 0) {
                        continue;
                    }

                    int targetType = target.type;
                    int targetX = target.x;
                    int targetY = target.y;

                    if (mover.z - heightAt(mover.x, mover.y) > 10000) {
                        continue;
                    }

                    // These types act on contact through overlaps; radial types 1, 2, 42, 46 and
                    // 49 are handled by distance further down.
                    switch (targetType) {
                        case 6:
                        case 43:
                        case 44:
                        case 45:
                        case 48:
                        case 50:
                        case 51:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                            if (!target.overlaps(mover)) {
                                continue;
                            }

                            // Type 50 sends the level to state 15.
                            if (targetType == 50) {
                                if (state != 15) {
                                    setState(15);
                                }

                                continue;
                            }

                            // A type 45 in state 1 for over 3000 ticks throws the mover 10000 up
                            // and switches to state 8.
                            if (targetType == 45 && target.state == 1 && target.elapsed() > 3000) {
                                mover.offsetZ = 10000;
                                mover.z += 10000;
                                target.setState(8);
                                Platform.playSound(196610, 1);
                                continue;
                            }

                            // Type 53 switches to state 8 on contact, and ends in state 15 once it
                            // has been in state 8 over 200 ticks or the mover is nearly stopped
                            // (speed under 34).
                            if (targetType == 53) {
                                if (target.state == 1) {
                                    target.setState(8);
                                }

                                if (target.state == 8 && (target.elapsed() > 200 || mover.scale < 34) && state != 15) {
                                    setState(15);
                                }

                                Platform.playSound(196610, 1);
                                continue;
                            }

                            // Types 54 and 55 in state 1 reverse the Y or X velocity and move the
                            // mover one full velocity step back.
                            if (targetType == 54 && target.state == 1) {
                                mover.offsetY = -mover.offsetY;
                                mover.y += mover.offsetY;
                            }

                            if (targetType == 55 && target.state == 1) {
                                mover.offsetX = -mover.offsetX;
                                mover.x += mover.offsetX;
                            }

                            // Type 51 switches itself and the type 54 or 55 that linkEntities tied
                            // to it into state 8.
                            if (targetType == 51) {
                                if (target.state == 1) {
                                    target.setState(8);

                                    GameObject linked;
                                    if ((linked = target.target) != null) {
                                        linked.setState(8);
                                        Platform.playSound(131080, 1);
                                    }

                                    continue;
                                }

                                continue;
                            }

                            // Types 57, 43, 56 and 44 push the mover by 25 per step along -x, +x,
                            // +y and -y, and keep it moving.
                            if (targetType == 57) {
                                mover.offsetX -= 25;
                                mover.scale |= 1;
                                continue;
                            }

                            if (targetType == 43) {
                                mover.offsetX += 25;
                                mover.scale |= 1;
                                continue;
                            }

                            if (targetType == 56) {
                                mover.offsetY += 25;
                                mover.scale |= 1;
                                continue;
                            }

                            if (targetType == 44) {
                                mover.offsetY -= 25;
                                mover.scale |= 1;
                                continue;
                            }

                            // Type 48 in state 1 is collected: the listener gets result 1 and the
                            // object enters state 4.
                            if (targetType == 48 && target.state == 1) {
                                listener.onDialogResult(1, target);
                                bonusEnabled = false;
                                target.setState(4);
                                Platform.playSound(196612, 1);
                                continue;
                            }

                            // Type 6 in state 1 gives 50 energy, places a type 102 object with
                            // frame index 50, enters state 4, and reports result 0.
                            if (targetType == 6 && target.state == 1) {
                                energy += 50;

                                GameObject spawn;
                                (spawn = findOrSpawn(target.x, target.y, target.z, 102)).frameIndex = 50;
                                target.setState(4);
                                listener.onDialogResult(0, target);
                                Platform.playSound(131081, 1);
                            }
                            break;

                        // Radial types compare squared distance with an outer reach and an inner
                        // core. Between the two they push, inside the core they capture.
                        case 1:
                        case 2:
                        case 42:
                        case 46:
                        case 49: {
                            int radiusHi;
                            int radiusLo;
                            // Reaches squared: type 49 is 2700 with core 500, type 42 is 900 and
                            // type 46 is 1024 with no core, type 1 in state 20 is 3850, and
                            // otherwise 850, all with core 500.
                            if (targetType == 49) {
                                radiusHi = 7290000;
                                radiusLo = 250000;
                            } else if (targetType == 42) {
                                radiusHi = 810000;
                                radiusLo = 0;
                            } else if (targetType == 46) {
                                radiusHi = 1048576;
                                radiusLo = 0;
                            } else if (targetType == 1 && target.state == 20) {
                                radiusHi = 14822500;
                                radiusLo = 250000;
                            } else {
                                radiusHi = 722500;
                                radiusLo = 250000;
                            }

                            int dxT = targetX - mover.x;

                            int dyT = targetY - mover.y;

                            int distSqT;
                            if ((distSqT = dxT * dxT + dyT * dyT) >= radiusHi) {
                                continue;
                            }

                            // Between reach and core, a push of impulseA toward the target
                            // (negative means away) and impulseB sideways is applied.
                            if (distSqT >= radiusLo) {
                                mover.scale |= 1;

                                int impulseA;
                                int impulseB;
                                switch (targetType) {
                                    case 42:
                                        impulseA = -870;
                                        impulseB = 0;
                                        mover.offsetZ = mover.offsetZ;
                                        target.setState(4);
                                        Platform.playSound(196609, 1);
                                        break;

                                    // Type 46 pushes away hard and adds energy each hit; it goes
                                    // to state 4 on its sixth hit, with frameIndex returning to 0.
                                    case 46:
                                        impulseA = -1700;
                                        impulseB = 0;
                                        target.frameIndex++;
                                        energy += target.stepOffset();

                                        if (target.frameIndex > 5) {
                                            target.frameIndex = 0;
                                            target.setState(4);
                                        }
                                        break;

                                    // Type 49 pushes slightly away with a sideways term, so the
                                    // mover curves around it.
                                    case 49:
                                        impulseA = -45;
                                        impulseB = 7;
                                        break;

                                    // Types 1 and 2 pull the mover toward them by 45 per step.
                                    default:
                                        impulseA = 45;
                                        impulseB = 0;
                                        break;
                                }

                                int lenT = MathUtil.sqrt(dxT * dxT + dyT * dyT) | 1;

                                int nxT = (dxT << 10) / lenT;

                                int nyT = (dyT << 10) / lenT;

                                // The push is applied on the unit vector from mover to target:
                                // impulseA along it and impulseB on its perpendicular.
                                mover.offsetX += nxT * impulseA + nyT * impulseB >> 10;
                                mover.offsetY += nyT * impulseA - nxT * impulseB >> 10;

                                mover.scale = MathUtil.sqrt(mover.offsetX * mover.offsetX + mover.offsetY * mover.offsetY);

                                if (mover.scale > 1700) {
                                    mover.setScale(1700);
                                }

                                continue;
                            }

                            // Inside the core, speed decays by 1/32 each step until it falls under
                            // 500 and the target captures.
                            mover.offsetX = mover.offsetX * 31 >> 5;
                            mover.offsetY = mover.offsetY * 31 >> 5;

                            // A type 1 capture ends the hole once: energy plus the target's value,
                            // state 9, and a different sound when it took a single stroke.
                            if (mover.scale < 500) {
                                if (targetType == 1 && state != 9) {
                                    energy += target.stepOffset();
                                    setState(9);
                                    target.setState(2);

                                    if (strokes == 1) {
                                        Platform.playSound(262144, 1);
                                    } else {
                                        Platform.playSound(196608, 1);
                                    }
                                }

                                GameObject anchor;
                                // A type 2 with a linked type 3 moves the mover there at rest,
                                // sets both to state 8, and holds the level in state 16 for 1000
                                // ticks.
                                if (targetType == 2 && (anchor = target.target) != null) {
                                    mover.x = anchor.x;
                                    mover.y = anchor.y;
                                    mover.z = heightAt(mover.x, mover.y);
                                    mover.offsetX = 0;
                                    mover.offsetY = 0;
                                    mover.offsetZ = 0;
                                    setState(16);
                                    target.setState(8);
                                    anchor.setState(8);
                                    Platform.playSound(131080, 1);
                                }
                            }
                            break;
                        }
                    }
                }

                hitResult = 0;
            } else {
                hitResult = 1;
            }

            // Any object contact returns 1 and plays the contact sound.
            hitFlag = hitResult;

            if (hitResult != 0) {
                Platform.playSound(131080, 1);
            }
        }

        if (hitFlag != 0) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns the player to the saved rest point (params 2 and 3) on the terrain with a small
     * downward speed and scale 1; the player and companion both return to state 1.
     */
    private static void resetPlayer() {
        player.setState(1);
        companion.setState(1);
        player.x = params[2];
        player.y = params[3];
        player.z = heightAt(player.x, player.y);
        player.offsetX = 0;
        player.offsetY = 0;
        player.offsetZ = -100;
        player.scale = 1;
    }

    /**
     * Kind of the cell at (x,y), or the variant default when the cell is off the grid, in row or
     * column 0, or the grid is not built yet. Variants 0 and 1 default to 7, 2 and 3 to 14, and
     * any other value to 7.
     */
    private int tileType(int x, int y) {
        int tile = 7;

        switch (variant) {
            case 0:
                tile = 7;
                break;

            case 1:
                tile = 7;
                break;

            case 2:
                tile = 14;
                break;

            case 3:
                tile = 14;
                break;
        }

        if (x > 0 && x < 64 && y > 0 && y < 64 && tileGrid != null) {
            tile = tileGrid[y][x] >> 8 & 0xff;
        }

        return tile;
    }

    /**
     * Surface height at a world point in units where 1024 equals one height level; 0 when the grid
     * is missing or the cell is on row or column 0 or off the grid.
     */
    public static final int heightAt(int x, int y) {
        if (tileGrid == null) {
            return 0;
        }

        int cellX = x >> 10;
        int cellY = y >> 10;
        int height = 0;

        if (cellX > 0 && cellX < 64 && cellY > 0 && cellY < 64) {
            // On an exact cell corner, the highest of the four cells that meet there is used, each
            // counted 4 higher when its ramp rises toward that corner, so corners sit on the
            // raised edge.
            if ((x & 0x3ff) == 0 && (y & 0x3ff) == 0) {
                short cell0;
                int kind0 = (cell0 = tileGrid[cellY][cellX]) >> 8 & 0xff;
                int h0 = cell0 & 0xff;

                if (kind0 == 5 || kind0 == 4 || kind0 == 19 || kind0 == 18) {
                    h0 += 4;
                }

                short cell1;
                int kind1 = (cell1 = tileGrid[cellY - 1][cellX]) >> 8 & 0xff;
                int h1 = cell1 & 0xff;

                if (kind1 == 5 || kind1 == 3 || kind1 == 19 || kind1 == 17) {
                    h1 += 4;
                }

                short cell2;
                int kind2 = (cell2 = tileGrid[cellY][cellX - 1]) >> 8 & 0xff;
                int h2 = cell2 & 0xff;

                if (kind2 == 4 || kind2 == 2 || kind2 == 18 || kind2 == 16) {
                    h2 += 4;
                }

                short cell3;
                int kind3 = (cell3 = tileGrid[cellY - 1][cellX - 1]) >> 8 & 0xff;
                int h3 = cell3 & 0xff;

                if (kind3 == 2 || kind3 == 3 || kind3 == 16 || kind3 == 17) {
                    h3 += 4;
                }

                if (h0 < h1) {
                    h0 = h1;
                }

                if (h0 < h2) {
                    h0 = h2;
                }

                if (h0 < h3) {
                    h0 = h3;
                }

                height = h0 << 10;
            } else {
                // Inside a cell, the ramp adds four times the in-cell offset. For example, kind 2
                // at height 8 halfway across gives 8192 + 2048 = 10240.
                short cell;
                int kind = (cell = tileGrid[cellY][cellX]) >> 8 & 0xff;
                height = (cell & 0xff) << 10;

                if (kind != 0) {
                    int slope = 0;

                    switch (kind) {
                        case 2:
                        case 16:
                            slope = x & 0x3ff;
                            break;

                        case 3:
                        case 17:
                            slope = y & 0x3ff;
                            break;

                        case 4:
                        case 18:
                            slope = 1023 - (y & 0x3ff);
                            break;

                        case 5:
                        case 19:
                            slope = 1023 - (x & 0x3ff);
                            break;
                    }

                    height += slope << 2;
                }
            }
        }

        return height;
    }

    /**
     * Energy drains by time when this is true and by stroke otherwise; limit is the divisor.
     */
    public final boolean isTimed() {
        // A limit of 10 or more counts as timed.
        if (limit >= 10) {
            return true;
        }

        return false;
    }

    /**
     * Draws the ten predicted points with the path-dot animation; the frame shifts by one every
     * 128 ticks and each dot is offset by its index, so the dots cycle.
     */
    private void drawPreview(Graphics graphics) {
        for (int i = 0; i < 10; i++) {
            int px = spots[i][0];
            int py = spots[i][1];
            int pz = spots[i][2];
            int screenX = toScreenX(px, py);
            int screenY = toScreenY(px, py, pz);
            FrameAnimation sprite = Resources.getInstance().loadAnimation(327726);
            sprite.setFrameIndex(((-tick >>> 7) + i) % sprite.getFrameCount());
            sprite.paintAt(graphics, screenX, screenY);
        }
    }

    /**
     * Links each type 51 to the next later type 54 or 55, and each type 2 to the next later type
     * 3, in list order; objects with no later match keep their previous target.
     */
    private void linkEntities() {
        int size = entities.size();

        for (int i = 0; i < size; i++) {
            GameObject entity;
            if ((entity = (GameObject) entities.elementAt(i)).type == 51) {
                for (int j = i + 1; j < size; j++) {
                    GameObject other;
                    if ((other = (GameObject) entities.elementAt(j)).type == 55 || other.type == 54) {
                        entity.target = other;
                        break;
                    }
                }
            }

            if (entity.type == 2) {
                for (int j = i + 1; j < size; j++) {
                    GameObject other;
                    if ((other = (GameObject) entities.elementAt(j)).type == 3) {
                        entity.target = other;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the level in order: walls, bumpers, entities, zones, start cell, variant, origin,
     * limit and a 16-bit value. Counts and fields are single bytes. Any read error is printed and
     * the tables read so far are kept.
     */
    private final void readLevel(DataInputStream stream) {
        try {
            int wallCount;
            // Each wall is six bytes: kind, x1, y1, x2, y2, extra.
            walls = new byte[wallCount = stream.read()][6];

            for (int i = 0; i < wallCount; i++) {
                byte[] record;
                (record = new byte[6])[0] = (byte) stream.read();
                record[1] = (byte) stream.read();
                record[2] = (byte) stream.read();
                record[3] = (byte) stream.read();
                record[4] = (byte) stream.read();
                record[5] = (byte) stream.read();
                walls[i] = record;
            }

            int bumperCount;
            // Bumpers are five bytes stored into slots 1 to 5; slot 0 stays 0 for the length
            // moveEntity caches.
            bumpers = new byte[bumperCount = stream.read()][6];
            bumperHit = new int[bumperCount];

            for (int i = 0; i < bumperCount; i++) {
                byte[] record;
                (record = new byte[6])[1] = (byte) stream.read();
                record[2] = (byte) stream.read();
                record[3] = (byte) stream.read();
                record[4] = (byte) stream.read();
                record[5] = (byte) stream.read();
                bumpers[i] = record;
            }

            // Entities are five bytes each: x and y in half cells, a height, a parameter and a
            // type.
            int entityCount = stream.read();
            entities = new Vector();

            // Twenty placeholder objects start the list; findOrSpawn can reuse any entity found in
            // state 7.
            for (int i = 0; i < 20; i++) {
                entities.addElement(new GameObject(this));
            }

            for (int i = 0; i < entityCount; i++) {
                byte rawX = (byte) stream.read();
                byte rawY = (byte) stream.read();
                byte rawHeight = (byte) stream.read();
                byte rawParam = (byte) stream.read();
                byte rawType = (byte) stream.read();

                GameObject entity;
                // Type 24 takes the frame index given by setStage.
                switch ((entity = new GameObject(this, rawX << 9, rawY << 9, rawHeight, rawParam, rawType)).type) {
                    case 1:
                        entities.addElement(entity);
                        break;

                    case 24:
                        entity.frameIndex = bonusLevel;
                        entities.addElement(entity);
                        break;

                    // Type 48 objects are kept only when setStage enabled the bonus.
                    case 48:
                        if (bonusEnabled) {
                            entities.addElement(entity);
                        }
                        break;

                    default:
                        entities.addElement(entity);
                        break;
                }
            }

            linkEntities();

            int zoneCount;
            // Zones store their bytes in slot order 1, 2, 3, 4, 0, 5, so the rectangle comes first
            // and the target cell lands in slots 0 and 5.
            zones = new byte[zoneCount = stream.read()][6];

            for (int i = 0; i < zoneCount; i++) {
                byte[] record;
                (record = new byte[6])[1] = (byte) stream.read();
                record[2] = (byte) stream.read();
                record[3] = (byte) stream.read();
                record[4] = (byte) stream.read();
                record[0] = (byte) stream.read();
                record[5] = (byte) stream.read();
                zones[i] = record;
            }

            // The start is given in half cells; the +512 and -512 shift it within the cell, and
            // player, preview and companion all begin there at height 512.
            byte startCellX = (byte) stream.read();
            byte startCellY = (byte) stream.read();
            params[7] = (startCellX << 9) + 512;
            params[8] = (startCellY << 9) - 512;
            player = new GameObject(this, params[7], params[8], 512, 0, 52);
            preview = new GameObject(this, params[7], params[8], 512, 0, 100);
            companion = new GameObject(this, params[7], params[8], 512, 0, 70);
            // Player and companion are appended last, so they join the draw sort after the level's
            // entities.
            entities.addElement(player);
            entities.addElement(companion);
            variant = stream.read();
            // Origin cell for the projection, read as a signed byte and halved.
            params[5] = (byte) stream.read() >> 1;
            params[6] = (byte) stream.read() >> 1;
            limit = (byte) stream.read();
            int high;
            // Two bytes combined big-endian.
            int packed = ((high = (byte) stream.read() & 0xff) << 8 | (byte) stream.read() & 0xff);
            params[9] = packed;
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Kind 0 tiles pick one of these sixteen frames by a 4 by 4 cell pattern.
        shadeIds = new int[]{
                327744, 327760, 327744, 327760, 327762, 327738, 327762, 327738,
                327744, 327760, 327744, 327760, 327762, 327738, 327762, 327738
        };

        // Each terrain variant has its own table of frame ids indexed by tile kind; kinds past the
        // table end fall back to kind 0 in tileFrame.
        switch (variant) {
            case 0:
                tileIds = new int[]{
                        327738, 327764, 327748, 327754, 327729, 327732, 327736, 327739, 327750, 327727, 327757, 327763, 327759, 327761,
                        327746, 327735, 327751, 327728, 327741, 327745, 327731, 327736, 327759, 327734, 327788, 327810, 327791, 327784,
                        327804, 327794, 327761
                };
                break;

            case 1:
                tileIds = new int[]{
                        327738, 327758, 327753, 327747, 327743, 327740, 327736, 327739, 327765, 327742, 327752, 327737, 327759, 327761,
                        327746, 327735, 327751, 327728, 327741, 327745, 327731, 327736, 327759, 327734, 327786, 327816, 327782, 327799,
                        327787, 327809, 327761
                };
                break;

            case 2:
                tileIds = new int[]{
                        327738, 327756, 327815, 327781, 327733, 327797, 327736, 327739, 327755, 327812, 327749, 327730, 327759, 327761,
                        327746, 327735, 327751, 327728, 327741, 327745, 327731, 327736, 327759, 327734, 327798, 327808, 327802, 327805,
                        327790, 327795, 327761
                };
                break;

            case 3:
                tileIds = new int[]{
                        327738, 327807, 327785, 327796, 327793, 327800, 327736, 327739, 327801, 327813, 327789, 327806, 327759, 327761,
                        327746, 327735, 327751, 327728, 327741, 327745, 327731, 327736, 327759, 327734, 327783, 327792, 327814, 327811,
                        327817, 327803, 327761
                };
                break;
        }
    }

    /**
     * Reuses the first entity in state 7 by configuring it at the given point and type, or appends
     * a new one; either way the returned object is in the list.
     */
    private GameObject findOrSpawn(int x, int y, int z, int type) {
        GameObject found = null;
        int size = entities.size();

        for (int i = 0; i < size; i++) {
            GameObject entity;
            if ((entity = (GameObject) entities.elementAt(i)).state == 7) {
                entity.configure(x, y, z, type);
                found = entity;
                break;
            }
        }

        if (found == null) {
            found = new GameObject(this, x, y, z, 0, type);
            entities.addElement(found);
        }

        return found;
    }

    /**
     * Draws one frame: the ground image, animated wall lines, bumpers, the predicted path while
     * aiming or charging, then every entity in list order.
     */
    @Override
    public final void paint(Graphics graphics) {
        // No bumper table means no level is loaded, so nothing is drawn.
        if (bumpers == null) {
            return;
        }

        int width = mapW;

        int height = mapH;

        // The prerendered ground is one image, shifted by the scroll and skipped if it lies fully
        // off screen.
        for (int i = 0; i <= 0; i++) {
            for (int j = 0; j <= 0; j++) {
                int imageX = width * 0 - viewX;
                int imageY = height * 0 - viewY;

                if (imageX + width <= 0 || imageY + height <= 0 || params[0] <= imageX || params[1] <= imageY
                        || mapBuffer[0][0] == null) {
                    continue;
                }

                graphics.drawImage(mapBuffer[0][0], imageX, imageY, 0);
            }
        }

        Graphics wallCanvas = graphics;
        int length = walls.length;
        // The scroll is negated so the adds below subtract it; it is restored after the walls.
        viewX = -viewX;
        viewY = -viewY;

        for (int i = 0; i < length; i++) {
            byte[] wall;
            byte kind;

            // Only wall kinds 16 to 19 get overlays: three stacked one-pixel lines every two
            // cells, sliding with the tick and lifted to the ramp height.
            if ((kind = (wall = walls[i])[0]) == 16 || kind == 18 || kind == 17 || kind == 19) {
                int minX = wall[1] - params[5];

                int minY = wall[2] - params[6] + 1;

                int maxX = wall[3] - params[5];

                int maxY = wall[4] - params[6] + 1;

                byte extra = wall[5];

                int phase;
                // Phase runs from 0 to 2047 every 683 ticks; offset is four times phase, the
                // matching rise in height units.
                int offset = (phase = tick * 3 & 0x7ff) << 2;

                switch (kind) {
                    case 16:
                        int accum = 0;

                        int spanA = minY << 10;

                        int spanB = maxY << 10;

                        // Kind 16 lines run across y and step along x; each next line sits 8 units
                        // (two cells of ramp) higher.
                        for (int line = minX; line < maxX; line += 2) {
                            int base = (line << 10) + phase;

                            // Height in 1024 units along the ramp, turned into pixels at unitH/4
                            // per unit as on the ground.
                            int lift = (accum + extra << 10) + offset;
                            accum += 8;

                            int liftPx = lift * unitH >> 2 >> 10;

                            // The same isometric projection as the ground, computed in 1024 fixed
                            // point.
                            int p1 = (base + spanA) * halfW >> 10;

                            int p2 = (base + spanB) * halfW >> 10;

                            int q1 = (base - spanA) * unitH >> 10;

                            int q2 = (base - spanB) * unitH >> 10;

                            int r1 = q1 + unitH;

                            int r2 = q2 + unitH;

                            int x1 = p1 + viewX;

                            int y1 = r1 + viewY;

                            int x2 = p2 + viewX;

                            int y2 = r2 + viewY;

                            wallCanvas.setColor(13678079);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx - 2, x2 - halfW, y2 - liftPx - 2);

                            wallCanvas.setColor(9064167);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx - 1, x2 - halfW, y2 - liftPx - 1);

                            wallCanvas.setColor(3276926);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx, x2 - halfW, y2 - liftPx);
                        }
                        break;

                    case 17:
                        accum = 0;

                        spanA = minX << 10;

                        spanB = maxX << 10;

                        for (int line = minY; line < maxY; line += 2) {
                            int base = (line << 10) + phase;

                            int lift = (accum + extra << 10) + offset;
                            accum += 8;

                            int liftPx = lift * unitH >> 2 >> 10;

                            int p1 = (spanA + base) * halfW >> 10;

                            int p2 = (spanB + base) * halfW >> 10;

                            int q1 = (spanA - base) * unitH >> 10;

                            int q2 = (spanB - base) * unitH >> 10;

                            int r1 = q1 + unitH;

                            int r2 = q2 + unitH;

                            int x1 = p1 + viewX;

                            int y1 = r1 + viewY;

                            int x2 = p2 + viewX;

                            int y2 = r2 + viewY;

                            wallCanvas.setColor(13678079);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx - 2, x2 - halfW, y2 - liftPx - 2);

                            wallCanvas.setColor(9064167);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx - 1, x2 - halfW, y2 - liftPx - 1);

                            wallCanvas.setColor(3276926);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx, x2 - halfW, y2 - liftPx);
                        }
                        break;

                    case 18:
                        accum = 0;

                        spanA = minX << 10;

                        spanB = maxX << 10;

                        // Kinds 18 and 19 fall the other way, so they start at the top of the ramp
                        // and drop 8 per line while scrolling the opposite way.
                        int start = extra + (maxY - minY - 2 << 2);

                        for (int pos = minY + 2; pos < maxY + 2; pos += 2) {
                            int base = (pos << 10) - phase;

                            int lift = (accum + start << 10) + offset;
                            accum -= 8;

                            int liftPx = lift * unitH >> 2 >> 10;

                            int p1 = (spanA + base) * halfW >> 10;

                            int p2 = (spanB + base) * halfW >> 10;

                            int q1 = (spanA - base) * unitH >> 10;

                            int q2 = (spanB - base) * unitH >> 10;

                            int r1 = q1 + unitH;

                            int r2 = q2 + unitH;

                            int x1 = p1 + viewX;

                            int y1 = r1 + viewY;

                            int x2 = p2 + viewX;

                            int y2 = r2 + viewY;

                            wallCanvas.setColor(13678079);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx - 2, x2 - halfW, y2 - liftPx - 2);

                            wallCanvas.setColor(9064167);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx - 1, x2 - halfW, y2 - liftPx - 1);

                            wallCanvas.setColor(3276926);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx, x2 - halfW, y2 - liftPx);
                        }
                        break;

                    case 19:
                        accum = 0;

                        spanA = minY << 10;

                        spanB = maxY << 10;

                        start = extra + (maxX - minX - 2 << 2);

                        for (int pos = minX + 2; pos < maxX + 2; pos += 2) {
                            int base = (pos << 10) - phase;

                            int lift = (accum + start << 10) + offset;
                            accum -= 8;

                            int liftPx = lift * unitH >> 2 >> 10;

                            int p1 = (base + spanA) * halfW >> 10;

                            int p2 = (base + spanB) * halfW >> 10;

                            int q1 = (base - spanA) * unitH >> 10;

                            int q2 = (base - spanB) * unitH >> 10;

                            int r1 = q1 + unitH;

                            int r2 = q2 + unitH;

                            int x1 = p1 + viewX;

                            int y1 = r1 + viewY;

                            int x2 = p2 + viewX;

                            int y2 = r2 + viewY;

                            wallCanvas.setColor(13678079);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx - 2, x2 - halfW, y2 - liftPx - 2);

                            wallCanvas.setColor(9064167);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx - 1, x2 - halfW, y2 - liftPx - 1);

                            wallCanvas.setColor(3276926);

                            wallCanvas.drawLine(x1 - halfW, y1 - liftPx, x2 - halfW, y2 - liftPx);
                        }
                        break;
                }
            }
        }

        viewX = -viewX;
        viewY = -viewY;

        byte[][] bumperTable = bumpers;
        Graphics bumperCanvas = graphics;
        byte[][] bumperRows = bumperTable;

        if (bumperRows != null) {
            int angleIdx;

            // angleIdx is a 0..1023 triangle wave that pulses the colour of type 1 bumpers.
            if ((angleIdx = tick << 1 & 0x7ff) > 1023) {
                angleIdx = 2047 - angleIdx;
            }

            // Each bumper is drawn as unitH stacked lines, one per pixel of height, shading from
            // colorA at the base to colorB at the top.
            for (int band = 0; band < unitH; band++) {
                int spareA = 0;

                int spareB = 0;

                int bumperCount = bumperRows.length;

                for (int index = 0; index < bumperCount; index++) {
                    int colorA;
                    int colorB;

                    switch (bumperRows[index][5]) {
                        case 0:
                            colorA = 14786560;
                            colorB = 14810880;
                            break;

                        case 1:
                            // Type 1 shows a fixed flash for 200 ticks after a hit, then goes back
                            // to pulsing.
                            if (tick - bumperHit[index] <= 200) {
                                colorA = 234880362;
                                colorB = 16775403;
                                break;
                            }

                            colorA = MathUtil.blendColor(7733248, 7753472, 1024, angleIdx);
                            colorB = MathUtil.blendColor(16712194, 16755456, 1024, angleIdx);
                            break;

                        case 2:
                            colorA = 1638400;
                            colorB = 14745600;
                            break;

                        case 3:
                            colorA = 7864320;
                            colorB = 14745600;
                            break;

                        // Consumed bumpers (type 4) are not drawn.
                        default:
                            continue;
                    }

                    bumperCanvas.setColor(MathUtil.blendColor(colorA, colorB, unitH - 1, band));

                    byte[] bumper;
                    int x1 = (bumper = bumpers[index])[1] << 9;

                    int y1 = bumper[2] << 9;

                    int x2 = bumper[3] << 9;

                    int y2 = bumper[4] << 9;

                    // Endpoints are projected like entities: a height unit of 1024 lifts unitH/4
                    // pixels.
                    int h1 = heightAt(x1, y1) * unitH >> 12;

                    int rx1 = x1 - (params[5] << 10);

                    int ry1 = y1 - (params[6] << 10);

                    int sx1 = ((rx1 + ry1) * halfW >> 10) - viewX;

                    int sy1 = ((rx1 - ry1) * unitH >> 10) - h1 - viewY;

                    int h2 = heightAt(x2, y2) * unitH >> 12;

                    int rx2 = x2 - (params[5] << 10);

                    int ry2 = y2 - (params[6] << 10);

                    int sx2 = ((rx2 + ry2) * halfW >> 10) - viewX;

                    int sy2 = ((rx2 - ry2) * unitH >> 10) - h2 - viewY;

                    // A zero-length segment is nudged by one pixel so it still shows.
                    if (sx2 == sx1 && sy2 == sy1) {
                        sx2++;
                        sy2++;
                    }

                    bumperCanvas.drawLine(sx1, sy1 - band, sx2, sy2 - band);
                    // The second line, one pixel to the right, makes the edge two pixels wide.
                    bumperCanvas.drawLine(sx1 + 1, sy1 - band, sx2 + 1, sy2 - band);
                }
            }
        }

        // While aiming, the preview starts at the player with a velocity of 1360 along the aim and
        // is stepped through moveEntity to find ten points.
        if (state == 0) {
            preview.x = player.x;
            preview.y = player.y;
            preview.z = player.z;
            preview.offsetX = 1360 * MathUtil.sin(companion.heading) >> 9;
            preview.offsetY = 1360 * MathUtil.cos(companion.heading) >> 9;
            preview.offsetZ = 0;

            for (int i = 0; i < 10; i++) {
                int tries = 0;

                // Each point takes up to two physics steps, reset to speed 1360 before each, and
                // stops early when a bumper or object is hit.
                while (tries < 2) {
                    tries++;
                    preview.setScale(1360);

                    int hit = moveEntity(preview);

                    if (tries == 2 || hit == 1) {
                        spots[i][0] = preview.x;
                        spots[i][1] = preview.y;
                        spots[i][2] = preview.z;
                        break;
                    }
                }
            }

            drawPreview(graphics);
        }

        // While charging, the points saved during aiming are drawn again.
        if (state == 1) {
            drawPreview(graphics);
        }

        Graphics entityCanvas = graphics;

        for (int i = 0; i < entities.size(); i++) {
            GameObject entity;
            (entity = (GameObject) entities.elementAt(i)).draw(entityCanvas);
        }
    }

    /**
     * Draws value in decimal with digits from the animation's frames, centred on x. For example,
     * 305 with digit width w places 3 at x-w, 0 at x and 5 at x+w.
     */
    public final void drawNumber(Graphics graphics, int resId, int value, int x, int y) {
        FrameAnimation sprite = Resources.getInstance().loadAnimation(resId);
        int count = 0;

        // Digits are collected least significant first as absolute values, so negatives show no
        // sign; at most 10 are kept.
        do {
            digits[count] = Math.abs(value % 10);
            value /= 10;
            count++;
        } while (value != 0 && count < digits.length);

        int digitWidth;

        int totalWidth = (digitWidth = sprite.getWidth()) * count;

        for (int i = 0; i < count; i++) {
            sprite.setFrameIndex(digits[i]);
            sprite.paintAt(graphics, x + totalWidth / 2 - digitWidth / 2 - i * digitWidth, y);
        }
    }

    /**
     * Maps a tile kind to a frame id; kind 0 and out-of-range kinds use the pattern set. For
     * example, x=5 and y=2 give index 1+8 = 9.
     */
    private static int tileFrame(int tile, int x, int y) {
        if (tile >= tileIds.length) {
            tile = 0;
        }

        int frame;
        if (tile == 0) {
            frame = shadeIds[(x & 3) + (y << 2) & 0xf];
        } else {
            frame = tileIds[tile];
        }

        return frame;
    }

    /**
     * Converts a screen point to a blockMap cell and reports it blocked when the stored value
     * exceeds the height above floor plus 1, counted in 1024 units; off-grid points count as
     * clear.
     */
    public final boolean isClear(int x, int y, int z, int floor) {
        boolean clear = true;

        int cellX = (x + viewX) / halfW;

        int cellY = (y + viewY) / unitH;

        if (cellX >= 0 && cellY >= 0 && cellX < blockMap[0].length && cellY < blockMap.length
                && blockMap[cellY][cellX] > (z - floor >> 10) + 1) {
            clear = false;
        }

        return clear;
    }

    /**
     * Screen column of a world point: (x+y) times halfW over 1024, minus the origin and the
     * scroll.
     */
    public static int toScreenX(int x, int y) {
        int origin = (params[5] + params[6]) * halfW;

        int screen;
        return (screen = (x + y) * halfW >> 10) - origin - viewX;
    }

    /**
     * Screen row: (x-y) times unitH over 1024, minus the origin and the scroll, and lifted by
     * z*unitH/4096 pixels.
     */
    public static int toScreenY(int x, int y, int z) {
        int origin = (params[5] - params[6]) * unitH;

        int lift = z * unitH >> 12;

        int projected;
        return (projected = (x - y) * unitH >> 10) - origin - viewY - lift;
    }

    /**
     * Maps keypad codes 35 (#) and 48 to 57 (0 to 9) to inputFlags bits; action 0 sets the bits
     * and action 1 clears them, and other actions are ignored.
     */
    public final void handleKey(int action, int key) {
        if (action == 0 || action == 1) {
            int mask = 0;

            // Keys 1, 3, 7 and 9 pan; 4 and 6 turn (0x40, 0x80); 2 and 8 nudge (0x100, 0x200); 5
            // charges (0x400); 0 sets 0x800; # sets 0x1000 only when the cheat is on. Some masks
            // carry extra bits.
            switch (key) {
                case 35:
                    if (cheatOn) {
                        mask = 4096;
                    }
                    break;

                case 48:
                    mask = 2048;
                    break;

                case 49:
                    mask = 1;
                    break;

                case 50:
                    mask = 272;
                    break;

                case 51:
                    mask = 2;
                    break;

                case 52:
                    mask = 4194368;
                    break;

                case 53:
                    mask = 1024;
                    break;

                case 54:
                    mask = 8388736;
                    break;

                case 55:
                    mask = 4;
                    break;

                case 56:
                    mask = 544;
                    break;

                case 57:
                    mask = 8;
                    break;
            }

            if (action == 0) {
                inputFlags |= mask;
            } else {
                inputFlags &= ~mask;
            }
        }
    }

    /**
     * Drops all held keys; a charge in progress goes back to aiming.
     */
    @Override
    public final void cancelCharge() {
        inputFlags = 0;

        if (state == 1) {
            setState(0);
        }
    }

    /**
     * Drops all held keys without changing the state.
     */
    @Override
    public final void clearKeys() {
        inputFlags = 0;
    }

    public final void setCheat(boolean active) {
        cheatOn = active;
    }

    public final void setListener(MenuListener newListener) {
        listener = newListener;
    }
}
