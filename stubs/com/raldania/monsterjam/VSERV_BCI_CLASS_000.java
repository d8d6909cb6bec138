package com.raldania.monsterjam;

/**
 * Stand-in for the ad SDK's wrapper class, which cannot be had: it shows no ads and only hands on
 * to the game at start and ends the MIDlet at exit.
 */
public class VSERV_BCI_CLASS_000
{
    private GameMIDlet midlet;

    public VSERV_BCI_CLASS_000(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        // A resume after pauseApp finds the loop still running and keeps the same canvas.
        if (!midlet.running) {
            midlet.VSERV_BCI_orgApp_Start_000();
        }
    }

    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
