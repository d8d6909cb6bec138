/*
 * Loads game resources through the running game's renderer and checks their layout. The tests
 * cover the level data, the bitmap fonts, scrolling text and sprite frame selection. They share
 * only the started canvas and do not depend on their order.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest
{
    static GameCanvas canvas;
    static ResourceLoader loader = new ResourceLoader();

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = Phone.start();
    }

    @Test
    public void everyLevelLoadsItsTerrainObjectsAndTiles() throws Exception
    {
        for (int level = 1; level <= 9; level++) {
            LevelMap map = new LevelMap(canvas.renderer);
            map.tileImage = ResourceLoader.loadImage("mockupterreno.png");
            map.backgroundImage = ResourceLoader.loadImage("estadio.png");
            map.loadTiles(level);
            map.loadLevel(level);
            // The tile map has 9 rows for each level column, and the terrain has one more point
            // than it has segments. The points are 16 units apart, in 10-bit fixed point.
            assertEquals(map.levelColumns * 9, map.tileMap.length);
            assertEquals(map.coordX.length - 1, map.segmentCount);
            assertEquals(16 << 10, map.coordX[1] - map.coordX[0]);
            int[][] lists = {map.enemyPositions, map.flyerPositions, map.walkerPositions, map.turretPositions, map.hitPositions,
                    map.popupPositions, map.sparkPositions, map.explosionPositions, map.pickupPositions};
            for (int[] list : lists) {
                assertTrue(list.length >= 2);
            }
            // Drawing the foreground at x 100 must not throw for any level.
            map.renderForeground(Image.createImage(128, 128).getGraphics(), 100, 0);
        }
    }

    @Test
    public void aSkippedSectionStaysEmptyAndTheNextOnesStillLoad() throws Exception
    {
        LevelMap map = new LevelMap(canvas.renderer);
        // Level 0 has three segments and no enemy section. enemyPositions stays null, while the
        // flyer and pickup sections after it still load, the pickups as an empty array.
        map.loadLevel(0);
        assertEquals(3, map.segmentCount);
        assertEquals(14L << 10, map.coordY[2]);
        assertNull(map.enemyPositions);
        assertArrayEquals(new int[] {70, 260}, map.flyerPositions);
        assertEquals(0, map.pickupPositions.length);
    }

    @Test
    public void fontWrapsAtSpacesAndHighlightsWithItsColourSet() throws Exception
    {
        BitmapFont font = new BitmapFont(loader.loadData("font_small.ssf"), null);
        char[][] lines = font.wrap("aaa bbb ccc".toCharArray(), 40);
        assertEquals("aaa bbb", new String(lines[0]));
        assertEquals("ccc", new String(lines[1]));
        // A word wider than the line is not split, so twelve letters on a 20 pixel line still give
        // one line.
        assertEquals(1, font.wrap("abcdefghijkl".toCharArray(), 20).length);

        BitmapFont menu = new BitmapFont(loader.loadData("font_menu.ssf"), new int[][] {{0x1FFB500}});
        Image image = Image.createImage(20, 20);
        int[] pixel = new int[1];
        menu.setColorSet(1);
        menu.drawString(image.getGraphics(), "A".toCharArray(), 0, 0, 20);
        // Pixel 2, 4 lies on the letter A: colour set 1 draws it in 0xFFB500 and set 0 draws it in
        // white.
        image.getRGB(pixel, 0, 1, 2, 4, 1, 1);
        assertEquals(0xFFB500, pixel[0] & 0xFFFFFF);
        menu.setColorSet(0);
        menu.drawString(image.getGraphics(), "A".toCharArray(), 0, 0, 20);
        image.getRGB(pixel, 0, 1, 2, 4, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void scrollingTextAdvancesAndStartsOverOnceItHasLeftTheBox() throws Exception
    {
        BitmapFont font = new BitmapFont(loader.loadData("font_small.ssf"), null);
        char[] text = "one two three four".toCharArray();
        Image image = Image.createImage(128, 128);
        int scroll = 0;
        int calls = 0;
        do {
            // drawScrolling returns the next scroll offset, which is 0 once the text has left the
            // box; the 1000-call limit stops the loop if it never does.
            scroll = font.drawScrolling(image.getGraphics(), text, 5, 36, 40, 30, 17, scroll, 8, 0xFFFFFF);
            calls++;
        } while (scroll != 0 && calls < 1000);
        // Three lines of 9 pixels have left the 30 pixel box after 30 + 27 pixels, one pixel a call.
        assertEquals(59, calls);
    }

    @Test
    public void spriteFramesLoopOrStopOnTheLast() throws Exception
    {
        SpriteAnimation sprite = new SpriteAnimation(loader.loadData("obj_colision.lqa"));
        // frameAt divides the time by the frame time, then wraps by the frame count or clamps to
        // the last frame. These results imply that animation 10 has five frames: 425 ms reaches
        // index 5, which wraps to 0 when looping and clamps to 4 when not, and a negative time
        // gives frame 0.
        assertEquals(2, sprite.frameAt(10, 200, true));
        assertEquals(0, sprite.frameAt(10, 425, true));
        assertEquals(4, sprite.frameAt(10, 425, false));
        assertEquals(4, sprite.frameAt(10, 10000, false));
        assertEquals(0, sprite.frameAt(10, -50, false));
    }
}
