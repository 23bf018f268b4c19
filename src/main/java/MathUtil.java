/**
 * Fixed-point math helpers built on two lazily filled tables: a 256-entry square-root table and a
 * 1024-entry periodic table. The periodic table runs from 1023 at index 0 through 0 at 256 to
 * -1023 at 512. Angles are in 1024 units per turn, and sin and cos return entries of that table.
 * sqrt calls initTables when needed, but sin, cos and atan2 read sineTable directly and throw
 * NullPointerException if initTables has not run. atan2 combines sqrt with a search of sineTable,
 * while blendColor and approxDistance use neither table.
 */
public final class MathUtil
{
    private static short[] sqrtTable;
    private static short[] sineTable;
    
    
    public static final void initTables()
    {
        if (sqrtTable == null)
        {
            // Build sqrt table: sqrtTable[i] = floor(sqrt(i << 8))
            sqrtTable = new short[256];
            int i = 0;
            do
            {
                int target = i << 8;
                int root = 0;
                // Digit-by-digit root: each bit from 256 down is kept only if the square stays
                // within target, so i = 4 gives target 1024 and root 32.
                int bit = 256;
                do
                {
                    root ^= bit;
                    if (root * root > target)
                        root ^= bit;
                    bit >>= 1;
                } while (bit != 0);
                sqrtTable[i] = (short) root;
                i++;
            } while (i < 256);
        }
        
        if (sineTable == null)
        {
            // Build 1024-entry periodic table with amplitude 1023 by incremental rotation
            sineTable = new short[1024];
            int dval = 32768;
            int step = 0;
            for (int i = 1; i <= 256; i++)
            {
                // Each pass updates step from dval and dval from step with the same factor. step
                // >> 5, capped at 1023, is mirrored into each quarter of the table.
                step += (dval * 201) >> 15;
                dval -= (step * 201) >> 15;
                short v = (short) (step >> 5);
                if (v > 1023) v = 1023;
                sineTable[256 - i] = v;
                sineTable[i + 767] = v;
                sineTable[i + 255] = (short) -v;
                if (v > 1023) v = 1023;
                sineTable[256 - i] = v;
                sineTable[i + 767] = v;
                sineTable[i + 255] = (short) -v;
                sineTable[768 - i] = (short) -v;
            }
            // The four quarter points are then set exactly.
            sineTable[0] = 1023;
            sineTable[256] = 0;
            sineTable[512] = -1023;
            sineTable[768] = 0;
        }
    }
    
    public static final int cos(int angle)
    {
        return sineTable[256 - angle & 1023];
    }
    
    public static final int sin(int angle)
    {
        return sineTable[angle & 1023];
    }
    
    public static final int sqrt(int value)
    {
        if (value < 0)
            return 1;
        
        if (sqrtTable == null)
            initTables();
        
        short[] tbl = sqrtTable;
        
        int result;
        
        // Table entries are floor(16 * sqrt(i)), so larger inputs are shifted down to an 8-bit
        // index and the root shifted back up before Newton correction.
        if (value >= 65536)
        {
            if (value >= 16777216)
            {
                // Initial guess from the table, refined by two Newton steps
                int guess;
                if (value >= 268435456)
                {
                    if (value >= 1073741824)
                    {
                        guess = tbl[value >> 24] << 8;
                    }
                    else
                    {
                        guess = tbl[value >> 22] << 7;
                    }
                }
                else if (value >= 67108864)
                {
                    guess = tbl[value >> 20] << 6;
                }
                else
                {
                    guess = tbl[value >> 18] << 5;
                }
                
                // Inputs from 2^24 up get a coarser guess, so two Newton steps are taken before
                // the final downward check.
                result = (guess + 1 + value / guess) >> 1;
                result = (result + 1 + value / result) >> 1;
                if (result * result > value)
                    result--;
            }
            else
            {
                // Initial guess from the table, refined by one Newton step
                int guess;
                if (value >= 1048576)
                {
                    if (value >= 4194304)
                    {
                        guess = tbl[value >> 16] << 4;
                    }
                    else
                    {
                        guess = tbl[value >> 14] << 3;
                    }
                }
                else if (value >= 262144)
                {
                    guess = tbl[value >> 12] << 2;
                }
                else
                {
                    guess = tbl[value >> 10] << 1;
                }
                
                // For 100000 the guess is tbl[97] << 1 = 314. One step gives (314 + 1 + 318) >> 1
                // = 316, and 316 squared is 99856, so 316 stands.
                result = (guess + 1 + value / guess) >> 1;
                if (result * result > value)
                    result--;
            }
        }
        else
        {
            // Small values: scaled table lookup with a single correction
            if (value >= 256)
            {
                int guess;
                if (value >= 4096)
                {
                    if (value >= 16384)
                    {
                        guess = tbl[value >> 8] + 1;
                    }
                    else
                    {
                        guess = (tbl[value >> 6] >> 1) + 1;
                    }
                }
                else if (value >= 1024)
                {
                    guess = (tbl[value >> 4] >> 2) + 1;
                }
                else
                {
                    // For 1000, tbl[250] is 252, giving (252 >> 3) + 1 = 32; 32 squared exceeds
                    // 1000, so the result drops to 31.
                    guess = (tbl[value >> 2] >> 3) + 1;
                }
                
                result = guess;
                if (result * result > value)
                    result--;
            }
            else
            {
                // tbl[value] is floor(16 * sqrt(value)), so shifting by 4 yields the root: 100
                // gives 160 >> 4 = 10.
                result = tbl[value] >> 4;
            }
        }
        
        return result;
    }
    
    public static final int atan2(int dy, int dx)
    {
        // Compute dist = floor(sqrt(dy^2 + dx^2)), forced odd
        int dist = sqrt(dy * dy + dx * dx) | 1;
        
        // Normalize dy to units of radius: norm = dy * 1024 / dist (division by zero impossible)
        int norm = (dy << 10) / dist;
        
        // Binary search over the first quarter of the table
        int idx = 0;
        // Narrows idx over 0..511 bit by bit, keeping a bit only when the table entry there is not
        // below norm.
        int step = 256;
        do
        {
            idx ^= step;
            if (sineTable[idx] < norm)
                idx ^= step;
            step >>= 1;
        } while (step != 0);
        
        // Apply x sign to angle (negate if x is negative)
        if (dx < 0)
            idx = -idx;
        
        // The mask brings a negated index back into 0..1023.
        return idx & 1023;
    }
    
    public static int blendColor(int c0, int c1, int steps, int i)
    {
        int r0 = c0 >> 16 & 255, r1 = c1 >> 16 & 255;
        int g0 = c0 >> 8 & 255, g1 = c1 >> 8 & 255;
        int b0 = c0 & 255, b1 = c1 & 255;
        // Per-channel linear interpolation: i = 0 gives c0 and i = steps gives c1. A channel going
        // from 0 to 200 with steps 4 and i 1 gives 50. steps 0 throws ArithmeticException.
        int r = r0 + (r1 - r0) * i / steps;
        int g = g0 + (g1 - g0) * i / steps;
        int b = b0 + (b1 - b0) * i / steps;
        return r << 16 | g << 8 | b;
    }
    
    public static final int approxDistance(int dx, int dy)
    {
        // Take absolute values
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        
        // Order: lo = min, hi = max
        int lo, hi;
        if (dx < dy)
        {
            lo = dx;
            hi = dy;
        }
        else
        {
            lo = dy;
            hi = dx;
        }
        
        // (max * 248 + min * 96) / 256
        int result = (hi << 8) - (hi << 3) + (lo << 7) - (lo << 5);
        return result >> 8;
    }
}
