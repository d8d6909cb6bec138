/*
 * Walks through the menus on one canvas started once, and checks each screen by the state number
 * it reaches. The tests run in name order, and each starts where the last one stopped. Tests a to
 * d end on the main menu in state 1, e ends in level select in state 11, and f starts there and
 * ends in a running race in state 4.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = Phone.start();
    }

    @Test
    public void a_splashCoverAndIntroLeadToTheMenu() throws Exception
    {
        Phone.reach(canvas, 0);
        Phone.reach(canvas, 2);
        Phone.press(canvas, Canvas.FIRE, 6);
        Phone.waitFor(() -> canvas.explosionTimes[0] > 0 && GameScreenRenderer.slideX > 0);
        Phone.frames(canvas, 30);
        assertEquals("the logo halves meet at the centre", 128 - canvas.renderer.logoImage.getWidth() / 2, GameScreenRenderer.slideX);
        Phone.press(canvas, Canvas.FIRE, 1);
        assertEquals("Play", canvas.menuItems[0]);
    }

    @Test
    public void b_menuSelectionMovesAndScrolls() throws Exception
    {
        // Six presses stop at item 4, so the selection clamps at the last item instead of
        // wrapping, and the list has scrolled by one row.
        for (int i = 0; i < 6; i++) {
            Phone.press(canvas, Canvas.DOWN);
        }
        Phone.waitFor(() -> canvas.selectedItem == 4);
        assertEquals(1, canvas.firstVisibleItem);
        for (int i = 0; i < 6; i++) {
            Phone.press(canvas, Canvas.UP);
        }
        Phone.waitFor(() -> canvas.selectedItem == 0 && canvas.firstVisibleItem == 0);
        int[] screens = {10, 15, 3, 13};
        for (int item = 0; item < screens.length; item++) {
            // Each pass presses DOWN item times from the top, so it relies on BACK leaving the
            // menu on item 0. If the selection were kept, the pass for item 2 would start on item
            // 1 and land on item 3.
            for (int i = 0; i < item; i++) {
                Phone.press(canvas, Canvas.DOWN);
            }
            // The -6 soft key opens the same screens that FIRE opens from these items.
            Phone.press(canvas, -6, screens[item]);
            Phone.press(canvas, GameCanvas.BACK, 1);
        }
    }

    @Test
    public void c_helpAndAboutTextScrolls() throws Exception
    {
        for (int item = 2; item <= 3; item++) {
            for (int i = 0; i < item; i++) {
                Phone.press(canvas, Canvas.DOWN);
            }
            Phone.press(canvas, Canvas.FIRE, item == 2 ? 3 : 13);
            // No key is pressed while waiting, so the text must scroll on its own.
            Phone.waitFor(() -> canvas.textScroll > 10);
            Phone.press(canvas, GameCanvas.BACK, 1);
        }
    }

    @Test
    public void d_rankingIsSortedAndPagesWithinBounds() throws Exception
    {
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.FIRE, 15);
        int players = 0;
        for (int i = 0; i < canvas.rankingEntries.length; i++) {
            // A row with 9 in column 0 is the player's entry, and each row's column 5 must be no
            // smaller than the one above it.
            players += canvas.rankingEntries[i][0] == 9 ? 1 : 0;
            assertTrue(i == 0 || canvas.rankingEntries[i - 1][5] <= canvas.rankingEntries[i][5]);
        }
        assertEquals(1, players);
        assertEquals(6, canvas.pageCount);
        // Eight presses stop on page 5, the last of the six pages, and the eight UP presses below
        // bring it back to page 0.
        for (int i = 0; i < 8; i++) {
            Phone.press(canvas, Canvas.DOWN);
        }
        Phone.waitFor(() -> canvas.selectedItem == 5);
        Phone.reach(canvas, 15);
        for (int i = 0; i < 8; i++) {
            Phone.press(canvas, Canvas.UP);
        }
        Phone.waitFor(() -> canvas.selectedItem == 0);
        Phone.press(canvas, GameCanvas.BACK, 1);
    }

    @Test
    public void e_truckSelectOffersOnlyUnlockedTrucks() throws Exception
    {
        Phone.press(canvas, Canvas.FIRE, 10);
        Phone.press(canvas, Canvas.RIGHT);
        Phone.press(canvas, Canvas.LEFT);
        Phone.frames(canvas, 3);
        assertEquals(0, canvas.selectedItem);
        assertEquals("the last stat label shows below the bars", 0xFFFFFF, Phone.pixel(canvas, 67, 105));
        // With unlockedCar at 3, RIGHT stops at index 2 however often it is pressed.
        canvas.unlockedCar = 3;
        for (int i = 0; i < 4; i++) {
            Phone.press(canvas, Canvas.RIGHT);
        }
        Phone.waitFor(() -> canvas.selectedItem == 2);
        Phone.press(canvas, Canvas.LEFT);
        Phone.press(canvas, Canvas.FIRE, 12);
        // Truck index 1 is stored as selectedCar 2, one above the index.
        assertEquals(2, canvas.selectedCar);
        assertEquals("the transition shows the chosen truck", 1, canvas.selectedItem);
        Phone.reach(canvas, 11);
    }

    @Test
    public void f_levelSelectOffersOnlyUnlockedLevelsAndLoadsTheRace() throws Exception
    {
        // Levels are numbered from 1 here, so with two levels unlocked, RIGHT stops at level 2.
        canvas.unlockedLevels = 2;
        for (int i = 0; i < 3; i++) {
            Phone.press(canvas, Canvas.RIGHT);
        }
        Phone.waitFor(() -> canvas.currentLevel == 2);
        Phone.reach(canvas, 11);
        Phone.press(canvas, Canvas.LEFT);
        Phone.waitFor(() -> canvas.currentLevel == 1);
        assertEquals("the level title shows beside the arrow", 0xFFFFFF, Phone.pixel(canvas, 64, 42));
        Phone.press(canvas, Canvas.FIRE, 14);
        assertNotNull(canvas.playerCar);
        assertFalse(canvas.optionEnabled);
        Phone.press(canvas, Canvas.FIRE, 4);
    }
}
