package unnamed;

/**
 * The game's sounds: menu music (soundId), race music (musicId) and the cues played once.
 */
public final class GameAudio
{
    public SoundBank player = new SoundBank();
    public int soundId = 0;
    public int musicId = 1;

    public void play(int id)
    {
        player.start(id, id == soundId || id == musicId ? -1 : 1);
    }
}
