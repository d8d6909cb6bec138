/*
 * Checks what the MIDlet does when it is paused, resumed and exited, using one canvas started once
 * for the class. The tests run in name order and build on each other: a leaves the game at the
 * main menu, b goes back there after refusing to exit, and c exits, so c has to run last.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest
{
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = Phone.start();
    }

    static int gameThreads()
    {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            // A thread counts when the second frame from the bottom of its stack is in a class
            // whose name ends in GameMIDlet.
            count += stack.length > 0 && stack[stack.length - 2].getClassName().endsWith("GameMIDlet") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void a_pauseDuringIntroGoesToMenuAndResumeKeepsTheGame() throws Exception
    {
        Phone.reach(canvas, 2);
        Phone.press(canvas, Canvas.FIRE, 6);
        Phone.midlet.pauseApp();
        assertEquals(1, canvas.state);
        Phone.midlet.startApp();
        assertSame(canvas, Phone.screen());
        // Resuming must not start a second game loop; the DOWN press below then shows that the one
        // loop still handles input.
        assertEquals(1, gameThreads());
        Phone.press(canvas, Canvas.DOWN);
        Phone.waitFor(() -> canvas.selectedItem == 1);
    }

    @Test
    public void b_exitAsksFirstAndNoGoesBack() throws Exception
    {
        // Four DOWN presses from item 0 select the fifth menu item, which opens the exit question
        // in state 16.
        for (int i = 0; i < 4; i++) {
            Phone.press(canvas, Canvas.DOWN);
        }
        Phone.press(canvas, Canvas.FIRE, 16);
        assertEquals(canvas.texts[18], canvas.messageText);
        Phone.press(canvas, GameCanvas.BACK, 1);
        assertTrue(Phone.midlet.running);
    }

    @Test
    public void c_exitYesEndsTheLoopAndTheMidlet() throws Exception
    {
        for (int i = 0; i < 4; i++) {
            Phone.press(canvas, Canvas.DOWN);
        }
        Phone.press(canvas, Canvas.FIRE, 16);
        Phone.press(canvas, -6);
        Phone.waitFor(() -> gameThreads() == 0);
        assertFalse(Phone.midlet.running);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
