package unnamed;

/**
 * The race clock: it counts only the time that passes between ticks while it runs.
 */
public final class RaceTimer
{
    public boolean running;
    private long elapsed;
    private long lastTick;

    public void reset()
    {
        elapsed = 0;
        lastTick = System.currentTimeMillis();
    }

    public void tick()
    {
        long now = System.currentTimeMillis();
        if (running) {
            elapsed += now - lastTick;
        }
        lastTick = now;
    }

    /** The time as digit pairs joined by colons, seconds last: format(4) gives "mm:ss". */
    public String format(int digits)
    {
        long value = elapsed / 1000;
        String text = "";
        for (int i = 0; i < digits; i += 2) {
            long part = i + 2 < digits ? value % 60 : value;
            value /= 60;
            text = (part < 10 ? "0" : "") + part + (i > 0 ? ":" : "") + text;
        }
        return text;
    }
}
