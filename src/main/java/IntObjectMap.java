/**
 * Hash map from int keys to objects, kept as one key array and one value array per bucket.
 */
public class IntObjectMap
{
    /**
     * Bucket b holds keys[b] and the matching values[b], with the same length and order; a bucket
     * stays null until its first put.
     */
    private int[][] keys;

    private Object[][] values;

    /**
     * size is the bucket count and must be at least 1, since hash reduces its result modulo that
     * count.
     */
    public IntObjectMap(int size)
    {
        this.keys = new int[size][];
        this.values = new Object[size][];
    }

    /**
     * Returns null both for a missing key and for a key that was stored with a null value.
     */
    public final Object get(int key)
    {
        if (this.keys == null || this.values == null) {
            this.keys = new int[0][];
            this.values = new Object[0][];
        }
        // A lookup hashes to one bucket and then scans that bucket linearly.
        int bucket = this.hash(key);
        int index;
        if ((index = this.findIndex(bucket, key)) < 0)
            return null;
        else
            return this.values[bucket][index];
    }

    /**
     * An existing key has its value replaced in place; a new key is appended to the end of its
     * bucket.
     */
    public final void put(int assetID, Object data)
    {
        if (this.keys == null || this.values == null) {
            this.keys = new int[0][];
            this.values = new Object[0][];
        }
        int bucket = this.hash(assetID);
        int index;
        if ((index = this.findIndex(bucket, assetID)) != -1)
            this.values[bucket][index] = data;
        else {
            int i;
            // An empty bucket gets one-element arrays holding just this pair.
            if (this.keys[bucket] == null) {
                this.keys[bucket] = new int[1];
                this.keys[bucket][0] = assetID;
                this.values[bucket] = new Object[1];
                this.values[bucket][0] = data;
            } else {
                boolean found = false;

                for (i = 0; i < this.keys[bucket].length; ++i) {
                    if (this.keys[bucket][i] == assetID) {
                        this.values[bucket][i] = data;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // Both arrays are copied one element longer and the new pair goes last, so
                    // each insert costs time proportional to the bucket's length.
                    int[] newKeys = new int[this.keys[bucket].length + 1];
                    Object[] newValues = new Object[this.values[bucket].length + 1];

                    for (i = 0; i < this.keys[bucket].length; ++i) {
                        newKeys[i] = this.keys[bucket][i];
                        newValues[i] = this.values[bucket][i];
                    }

                    newKeys[newKeys.length - 1] = assetID;
                    newValues[newValues.length - 1] = data;
                    this.keys[bucket] = newKeys;
                    this.values[bucket] = newValues;
                }
            }
        }
    }

    /**
     * Returns the position of the key inside the bucket, or -1 when the bucket is empty or lacks
     * the key.
     */
    private int findIndex(int bucket, int key)
    {
        if (this.keys[bucket] != null) {
            for (int index = 0; index < this.keys[bucket].length; ++index) {
                if (this.keys[bucket][index] == key) {
                    return index;
                }
            }
        }

        return -1;
    }

    // Mixes the key bits and reduces the result to a bucket index.
    private int hash(int key)
    {
        int h1 = key - 1644122275;
        int h2 = h1 * -1644122275 - 1644122275;
        int h3 = h2 * -1644122275 - 1644122275 + key;
        int h4 = h3 * -1644122275 - 1644122275;
        int h5 = h4 ^ h4 >> 10;
        int h6 = h5 * -1644122275 - 1644122275;
        // h6 >>> 16 lies between 0 and 65535, so the remainder is always a valid bucket index; for
        // example 1000 with 16 buckets gives bucket 8.
        return (h6 >>> 16) % this.keys.length;
    }

    /**
     * Calls release on every stored value, so each one must be a non-null FrameAnimation;
     * afterwards both arrays are dropped.
     */
    public final void release(boolean force)
    {
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.values[i] != null) {
                for (int j = 0; j < this.values[i].length; ++j) {
                    ((FrameAnimation) this.values[i][j]).release();
                    this.values[i][j] = null;
                }
            }
        }

        this.keys = null;
        this.values = null;
    }

    public IntObjectMap()
    {
    }
}
