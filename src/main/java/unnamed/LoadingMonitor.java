package unnamed;

/**
 * Counts the assets that a load brings in and ends the loading screen once all are there.
 */
public final class LoadingMonitor
{
    private GameCanvas canvas;
    private int expected;
    private int loaded;

    public LoadingMonitor(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public void expect(int assets)
    {
        expected = assets;
        loaded = 0;
    }

    public void onAssetLoaded()
    {
        if (++loaded >= expected) {
            canvas.loadingState = 0;
        }
    }
}
