/*
 * Scatters sparks at random screen points through EffectPool for the first 3000 ms after each
 * reset, and draws the pool at the origin. All state is static, and init must run before update
 * because update draws from the Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SparkEffects {

    private static final int[] sparkIds = new int[] {
            393400,
            393400,
            393400
    };

    private static Random random;


    private static int spawnBudget;
    private static int totalTime;

    public static final void init() {
        random = new Random();

    }

    public static final void shutdown() {
        random = null;
        EffectPool.reset();
    }

    public static final void reset() {
        EffectPool.clearSlots();
        spawnBudget = 0;
        totalTime = 0;
    }

    public static final void update(int delta) {
        EffectPool.tick(delta);
        spawnBudget += delta;
        // sparks are only spawned during the first 3000 ms after a reset
        if ((totalTime += delta) >= 3000) {
            return;
        }
        // One spark per full 40 ms; a 100 ms tick from an empty budget spawns two and keeps 20.
        while (spawnBudget > 40) {
            spawnBudget -= 40;
            int x = random.nextInt(Platform.getWidth());
            int y = random.nextInt(Platform.getHeight());
            int sparkId = sparkIds[random.nextInt(sparkIds.length)];
            EffectPool.spawn(sparkId, x, y);
        }
    }

    public static final void render(Graphics g) {
        EffectPool.render(g, 0, 0);
    }

}
