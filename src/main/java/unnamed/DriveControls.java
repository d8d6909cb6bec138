package unnamed;

/**
 * The directions the player holds during the race.
 */
public final class DriveControls
{
    public boolean moveLeft;
    public boolean moveRight;
    public boolean moveUp;
    public boolean moveDown;
}
