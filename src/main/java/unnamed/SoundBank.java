package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MMAPI player per sound id, made from the resource /sID.mid when first played.
 */
public final class SoundBank
{
    private Player[] players = new Player[16];

    public boolean isPlaying(int id)
    {
        return players[id] != null && players[id].getState() == Player.STARTED;
    }

    public void stop(int id)
    {
        try {
            if (players[id] != null) {
                players[id].stop();
            }
        } catch (Exception e) {
        }
    }

    /** Starts the sound from its beginning; loops -1 repeats it until stopped. */
    public void start(int id, int loops)
    {
        try {
            if (players[id] == null) {
                players[id] = Manager.createPlayer(getClass().getResourceAsStream("/s" + id + ".mid"), "audio/midi");
                players[id].realize();
            }
            players[id].stop();
            players[id].setMediaTime(0);
            players[id].setLoopCount(loops);
            players[id].start();
        } catch (Exception e) {
            // A device without sound plays nothing.
        }
    }
}
