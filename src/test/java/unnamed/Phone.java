package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game from its JAD in MicroEmulator's Headless runner inside the test JVM, so tests
 * begin behind the trial gate and reach the running canvas.
 */
final class Phone
{
    static WrapperMidlet midlet;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static GameCanvas start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.WrapperMidlet", "--propertiesjad",
                System.getProperty("jad", "target/truckrace.jad")});
        midlet = (WrapperMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> screen() instanceof GameCanvas);
        return (GameCanvas) screen();
    }

    static Object screen()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key: a game action such as Canvas.FIRE, or a soft key code (-6, -7). */
    static void press(GameCanvas canvas, int key) throws Exception
    {
        int code = key < 0 ? key : canvas.getKeyCode(key);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Presses a key, waits until the game is in the given state and paints that screen. */
    static void press(GameCanvas canvas, int key, int state) throws Exception
    {
        press(canvas, key);
        reach(canvas, state);
    }

    static void reach(GameCanvas canvas, int state) throws Exception
    {
        waitFor(() -> canvas.state == state && canvas.loadingState == 0);
        canvas.paint(Image.createImage(128, 128).getGraphics());
    }

    /** Paints the current screen offscreen and returns the RGB of one pixel. */
    static int pixel(GameCanvas canvas, int x, int y)
    {
        Image screen = Image.createImage(128, 128);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static void frames(GameCanvas canvas, int count) throws Exception
    {
        int start = canvas.stateTimer;
        waitFor(() -> canvas.stateTimer >= start + count);
    }

    /** From the start to the main menu. */
    static void toMenu(GameCanvas canvas) throws Exception
    {
        reach(canvas, 2);
        press(canvas, Canvas.FIRE, 6);
        press(canvas, Canvas.FIRE, 1);
    }

    /** From the main menu through truck and level select to the mission box of a loaded race. */
    static void toMission(GameCanvas canvas) throws Exception
    {
        press(canvas, Canvas.FIRE, 10);
        press(canvas, Canvas.FIRE, 12);
        reach(canvas, 11);
        press(canvas, Canvas.FIRE, 14);
    }
}
