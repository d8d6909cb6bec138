package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations read from an .lqa file: a byte with the number of animations, then for each one a
 * byte frame count, a short frame time in ms, a short length and that many bytes of a PNG strip
 * that holds the frames side by side.
 */
public final class SpriteAnimation
{
    private Image[] strips;
    private int[] frameCounts;
    private int[] frameTimes;

    public SpriteAnimation(byte[] lqaData)
    {
        int count = lqaData[0] & 0xFF;
        strips = new Image[count];
        frameCounts = new int[count];
        frameTimes = new int[count];
        int offset = 1;
        for (int i = 0; i < count; i++) {
            frameCounts[i] = lqaData[offset] & 0xFF;
            frameTimes[i] = readShort(lqaData, offset + 1);
            int length = readShort(lqaData, offset + 3);
            strips[i] = Image.createImage(lqaData, offset + 5, length);
            offset += 5 + length;
        }
    }

    private static int readShort(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public int frameWidth(int animation)
    {
        return strips[animation].getWidth() / frameCounts[animation];
    }

    public int frameHeight(int animation)
    {
        return strips[animation].getHeight();
    }

    /**
     * The frame shown after time ms: a looping animation starts over, another stops on its last
     * frame.
     */
    int frameAt(int animation, long time, boolean loop)
    {
        long frame = time < 0 ? 0 : time / frameTimes[animation];
        if (loop) {
            return (int) (frame % frameCounts[animation]);
        }
        return (int) Math.min(frame, frameCounts[animation] - 1);
    }

    /**
     * Draws the frame for the given time with its top left corner at x, y; transform is a
     * javax.microedition.lcdui.game.Sprite TRANS_ value.
     */
    public void draw(Graphics g, int animation, long time, int x, int y, boolean loop, int transform)
    {
        int width = frameWidth(animation);
        g.drawRegion(strips[animation], frameAt(animation, time, loop) * width, 0, width, frameHeight(animation), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
