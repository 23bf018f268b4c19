/**
 * Receives the frame time of each tick.
 */
interface Ticker
{
    /**
     * Advances by one tick.
     * @param dt Frame time, in milliseconds.
     */
    void tick(int dt);
}
