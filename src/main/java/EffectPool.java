/*
 * Keeps up to 30 short-lived effects at world positions and draws them with animations cached per
 * effect type. spawn loads or reuses one of five FrameAnimation instances for the type and stores
 * the effect in a free slot as type, elapsed time, total duration, x and y. tick ages every live
 * slot and frees it once its animation has run out. render reorders the slots by y and paints each
 * one at its own elapsed time, while reset frees the slots and releases the cached animations.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {
    /**
     * Cached animations, at most five; index i holds the animation for the effect type in
     * spriteTypes[i].
     */
    private static FrameAnimation[] sprites;
    /**
     * Effect slots of {type, elapsed, duration, x, y}; a type of -1 marks a free slot.
     */
    private static int[][] slots;
    private static int[] spriteTypes;

    public static final void init() {
        // Repeat calls keep the existing slots, so spawn can call init every time without losing
        // live effects.
        if (slots != null) {
            return;
        }
        slots = new int[30][5];
        for (int i = 0; i < 30; i++) {
            slots[i][0] = -1;
        }
    }

    public static final void reset() {
        clearSlots();
        if (sprites != null) {
            for (int i = 0; i < 5; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
                spriteTypes[i] = 0;
            }
        }
    }

    /**
     * When 5 different types are already loaded a new type finds no animation, and the effect is
     * dropped.
     */
    public static final void spawn(int effectType, int x, int y) {
        init();
        if (sprites == null) {
            sprites = new FrameAnimation[5];
            spriteTypes = new int[5];
        }
        FrameAnimation anim = null;
        int i = 0;
        while (i < 5) {
            // The first cached entry with a matching type is reused; otherwise the first empty
            // entry loads the type, so each type is loaded once until reset.
            if (spriteTypes[i] == effectType && sprites[i] != null) {
                anim = sprites[i];
                break;
            }
            if (sprites[i] == null) {
                sprites[i] = new FrameAnimation(Assets.load(effectType, true), false);
                spriteTypes[i] = effectType;
                anim = sprites[i];
                break;
            }
            i++;
        }
        if (anim == null) {
            return;
        }
        // With all 30 slots live, the new effect is dropped and no older effect is replaced.
        for (i = 0; i < 30; i++) {
            int[] slot = slots[i];
            if (slot[0] == -1) {
                slot[0] = effectType;
                slot[1] = 0;
                // The lifetime is the animation's full duration, so tick frees the slot after one
                // play-through.
                slot[2] = anim.getTotalDuration();
                slot[3] = x;
                slot[4] = y;
                return;
            }
        }
    }

    public static final void render(Graphics g, int cameraX, int cameraY) {
        if (slots == null) {
            return;
        }
        FrameAnimation current = null;
        // One bubble pass per frame: sorts by y and pushes free slots back
        for (int i = 0; i < 29; i++) {
            int[] a = slots[i];
            int[] b = slots[i + 1];
            // Swapping when a is free moves a free slot one step toward the end per frame, and
            // larger y values move later, so lower effects paint over higher ones as the order
            // settles over several frames.
            if (a[4] > b[4] || a[0] == -1) {
                slots[i] = b;
                slots[i + 1] = a;
            }
        }
        for (int i = 0; i < 30; i++) {
            int[] slot = slots[i];
            int type = slot[0];
            if (type == -1) {
                continue;
            }
            for (int j = 0; j < 5; j++) {
                if (spriteTypes[j] == type) {
                    current = sprites[j];
                    break;
                }
            }
            // Seeking to the slot's own elapsed time lets one shared animation serve several
            // effects of the same type at different stages.
            current.seekToTime(slot[1]);
            int x = slot[3] - cameraX;
            int y = slot[4] - cameraY;
            current.paintAt(g, x, y);
        }
    }

    public static final void tick(int dt) {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < 30; i++) {
            int[] slot = slots[i];
            if (slot[0] != -1) {
                slot[1] += dt;
                // Example: with a duration of 300 and dt of 50, the slot is freed on the sixth
                // tick, when elapsed reaches 300.
                if (slot[1] >= slot[2]) {
                    slot[0] = -1;
                }
            }
        }
    }

    public static final void clearSlots() {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < 30; i++) {
            slots[i][0] = -1;
        }
    }
}
