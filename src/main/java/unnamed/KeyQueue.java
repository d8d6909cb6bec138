package unnamed;

/**
 * Key presses, as game actions, that the game loop has not yet handled.
 */
public final class KeyQueue
{
    public static final int NONE = -1;
    private int[] keys = new int[8];
    private int count;

    public synchronized void add(int key)
    {
        if (count < keys.length) {
            keys[count++] = key;
        }
    }

    /** The oldest pending key, or NONE. */
    public synchronized int next()
    {
        if (count == 0) {
            return NONE;
        }
        int key = keys[0];
        System.arraycopy(keys, 1, keys, 0, --count);
        return key;
    }

    public synchronized void reset()
    {
        count = 0;
    }
}
