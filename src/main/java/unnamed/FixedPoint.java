package unnamed;

/**
 * Fixed point values with 10 fraction bits, as the level coordinates are stored.
 */
public final class FixedPoint
{
    public static int toInt(long value)
    {
        return (int) (value >> 10);
    }
}
