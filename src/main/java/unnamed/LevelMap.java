/*
 * Holds one level: a foreground tile grid from /Level<n>.bin, a horizontally wrapping background
 * grid from /estadio1.bin, and a path plus object and effect positions from /Level<n>.mjm.
 * loadTiles needs tileImage and backgroundImage set beforehand, and renderSprites needs loadLevel
 * to have read every section. The render methods draw on a 240 by 320 screen. Tiles are drawn by
 * clipping a 32 by 32 cell and drawing the sheet offset beneath it, and objects through the
 * sprites held by the GameScreenRenderer, with stored y counted up from the bottom. Render calls
 * also advance effect timers and pickup motion, so they change state as they draw.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap
{
    /**
     * Path points as fixed-point values with 10 fraction bits, filled by loadLevel; segmentCount
     * is one less than their number.
     */
    public long[] coordX;
    public long[] coordY;
    /**
     * Each object kind keeps its positions as flat x,y pairs, so object k sits at indices 2k and
     * 2k+1, while its state, alive and turret fire-time arrays are indexed by k (i / 2 in the
     * loops).
     */
    public int[] enemyPositions;
    public byte[] enemyStates;
    public int[] flyerPositions;
    public byte[] flyerStates;
    public int[] walkerPositions;
    public byte[] walkerStates;
    public int[] turretPositions;
    public byte[] turretStates;
    public long[] turretFireTimes;
    /**
     * Effect positions use -1 in the x slot to mark an effect that is gone; the matching time
     * array then drives a short fading animation drawn at the origin x,y.
     */
    public int[] hitPositions;
    public int[] popupPositions;
    public int[] sparkPositions;
    public int[] explosionPositions;
    public int[] pickupPositions;
    public byte pendingKind = 0;

    public int selectedIndex = -1;

    /**
     * Timer arrays hold a start time in milliseconds at the even index of each pair, or -1 when no
     * fade is running; loadLevel sets both slots of every pair to -1.
     */
    public long[] popupTimes;
    public int[] popupOrigins;
    public long[] sparkTimes;
    public int[] sparkOrigins;
    public long[] explosionTimes;
    public int[] explosionOrigins;
    public long[] hitTimes;
    public int[] hitOrigins;
    public long[] pickupTimes;
    /**
     * Pickup animation state: pickupOffsets and pickupFallY are x,y pairs moved on each render
     * once the pickup's x is -1, pickupBaseY (one per pickup) sets the turn-around height, and
     * pickupRising, read at the even index, latches true at that turn.
     */
    public int[] pickupFallY;
    public int[] pickupOffsets;
    public int[] pickupBaseY;
    public boolean[] pickupRising;
    public boolean[] enemyAlive;
    public boolean[] flyerAlive;
    public boolean[] walkerAlive;
    public boolean[] turretAlive;
    public Image tileImage;
    public Image backgroundImage;
    public int levelColumns;
    private int levelRows;
    public int tileColumns;
    public int tileRows;
    /**
     * tileMap and backgroundMap hold one entry per cell in row-major order, and negative values
     * mean no tile.
     */
    public int[] tileMap;
    private int[] backgroundMap;
    /**
     * Tiles per row in each sheet, taken in loadTiles as the image width divided by 32.
     */
    private byte tileImageColumns;
    private byte backgroundImageColumns;
    /**
     * visibleColumns and firstColumn are rewritten by every render method, so they reflect
     * whichever method drew last.
     */
    public int visibleColumns;
    public int firstRow;
    public int firstColumn;
    public int segmentCount;
    private GameScreenRenderer game;

    public LevelMap(GameScreenRenderer game)
    {
        tileImage = null;

        backgroundImage = null;
        tileMap = null;

        backgroundMap = null;

        pendingKind = 0;

        selectedIndex = -1;

        // game supplies collisionSprite, carsSprite and particleSprite, which renderSprites draws
        // with.
        this.game = game;
    }

    /**
     * Strict comparisons mean rectangles that only share an edge do not overlap: the first at x 0
     * with width 10 against the second at x 10 gives 0 + 10 > 10, which is false. renderSprites
     * uses it with the second box at 0,0 and 240 by 320 to skip objects off screen.
     */
    static boolean overlaps(long firstX, long firstY, long firstWidth, long firstHeight, long secondX, long secondY, long secondWidth, long secondHeight)
    {
        return firstX + firstWidth > secondX && firstY + firstHeight > secondY && secondX + secondWidth > firstX && secondY + secondHeight > firstY;
    }

    // Object Y coordinates are stored bottom-up and flipped against the 320 pixel screen height.
    public final void renderSprites(Graphics g, long posX)
    {
        // World x posX is placed at screen x 120, the middle of the 240 pixel width. With posX at
        // 500 whole units, baseX is -380, so an object at x 400 draws at 20; an object at stored y
        // 100 draws at 320 - 100 = 220. Every position array is read, so none may be null.
        int baseX = 120 - FixedPoint.toInt(posX);

        for (int i = 0; i < hitPositions.length; i += 2) {

            // A live hit marker is drawn looping with the current time. Once its x is -1, or while
            // it is off screen, the else branch plays animation 10 from hitTimes for 425 ms at
            // hitOrigins and then sets the timer back to -1.
            if (hitPositions[i] != -1 && overlaps(baseX + hitPositions[i], 320 - hitPositions[i + 1], 24L, 21L, 0L, 0L, 240L, 320L)) {
                game.collisionSprite.draw(g, 3, System.currentTimeMillis(), baseX + hitPositions[i], 320 - hitPositions[i + 1], true, 0);
            } else if (hitTimes[i] != -1L) {
                if (425L > System.currentTimeMillis() - hitTimes[i]) {
                    game.collisionSprite.draw(g, 10, System.currentTimeMillis() - hitTimes[i], baseX + hitOrigins[i], 320 - hitOrigins[i + 1], false, 0);
                } else {
                    hitTimes[i] = -1L;
                }
            }
        }

        for (int i = 0; i < popupPositions.length; i += 2) {

            if (popupPositions[i] != -1 && overlaps(baseX + popupPositions[i], 320 - popupPositions[i + 1], 16L, 18L, 0L, 0L, 240L, 320L)) {
                // The popup is drawn with time 0, a fixed frame, and its fade plays animation 6
                // for 500 ms.
                game.collisionSprite.draw(g, 14, 0L, baseX + popupPositions[i], 320 - popupPositions[i + 1], false, 0);
            } else if (popupTimes[i] != -1L) {
                if (500L > System.currentTimeMillis() - popupTimes[i]) {
                    game.collisionSprite.draw(g, 6, System.currentTimeMillis() - popupTimes[i], baseX + popupOrigins[i], 320 - popupOrigins[i + 1], false, 0);
                } else {
                    popupTimes[i] = -1L;
                }
            }
        }

        // Sparks and explosions follow the hit pattern with an 18 by 18 box, looping animations 5
        // and 4, and the same 425 ms fade.
        for (int i = 0; i < sparkPositions.length; i += 2) {

            if (sparkPositions[i] != -1 && overlaps(baseX + sparkPositions[i], 320 - sparkPositions[i + 1], 18L, 18L, 0L, 0L, 240L, 320L)) {
                game.collisionSprite.draw(g, 5, System.currentTimeMillis(), baseX + sparkPositions[i], 320 - sparkPositions[i + 1], true, 0);
            } else if (sparkTimes[i] != -1L) {
                if (425L > System.currentTimeMillis() - sparkTimes[i]) {
                    game.collisionSprite.draw(g, 10, System.currentTimeMillis() - sparkTimes[i], baseX + sparkOrigins[i], 320 - sparkOrigins[i + 1], false, 0);
                } else {
                    sparkTimes[i] = -1L;
                }
            }
        }

        for (int i = 0; i < explosionPositions.length; i += 2) {

            if (explosionPositions[i] != -1 && overlaps(baseX + explosionPositions[i], 320 - explosionPositions[i + 1], 18L, 18L, 0L, 0L, 240L, 320L)) {
                game.collisionSprite.draw(g, 4, System.currentTimeMillis(), baseX + explosionPositions[i], 320 - explosionPositions[i + 1], true, 0);
            } else if (explosionTimes[i] != -1L) {
                if (425L > System.currentTimeMillis() - explosionTimes[i]) {
                    game.collisionSprite.draw(g, 10, System.currentTimeMillis() - explosionTimes[i], baseX + explosionOrigins[i], 320 - explosionOrigins[i + 1], false, 0);
                } else {
                    explosionTimes[i] = -1L;
                }
            }
        }

        for (int i = 0; i < pickupPositions.length; i += 2) {
            // A pickup whose x is not -1 is drawn in place. Once its x is -1, two pieces move from
            // pickupOffsets and pickupFallY by one step per call, so their speed follows the frame
            // rate.
            if (pickupPositions[i] != -1) {
                if (overlaps(baseX + pickupPositions[i], 320 - pickupPositions[i + 1], 16L, 18L, 0L, 0L, 240L, 320L)) {
                    game.collisionSprite.draw(g, 0, System.currentTimeMillis(), baseX + pickupPositions[i], 320 - pickupPositions[i + 1], true, 0);
                }
            } else {

                // The first piece moves 2 pixels right per call, but only while its screen x is
                // left of 240.
                if (baseX + pickupOffsets[i] < 240) {
                    game.collisionSprite.draw(g, 1, System.currentTimeMillis(), baseX + pickupOffsets[i], 320 - pickupOffsets[i + 1], true, 0);
                    pickupOffsets[i] += 2;
                }

                // Stored y grows by 3 per call, which moves up the screen, until it reaches
                // pickupBaseY + 64. Then pickupRising latches true and y drops by 3 per call from
                // then on. With a base of 100 the turn comes at 164.
                if (pickupOffsets[i + 1] < pickupBaseY[i / 2] + 64 && !pickupRising[i]) {
                    pickupOffsets[i + 1] += 3;
                } else {

                    pickupRising[i] = true;
                    pickupOffsets[i + 1] -= 3;
                }

                // The second piece moves up 3 per call until its stored y reaches 356, which is
                // screen y -36, above the top edge.
                if (pickupFallY[i + 1] < 356) {
                    game.collisionSprite.draw(g, 2, System.currentTimeMillis(), baseX + pickupFallY[i], 320 - pickupFallY[i + 1], true, 0);
                    pickupFallY[i + 1] += 3;
                }
            }
        }

        for (int i = 0; i < enemyPositions.length; i += 2) {

            if (overlaps(baseX + enemyPositions[i], 320 - enemyPositions[i + 1], 32L, 32L, 0L, 0L, 240L, 320L)) {
                // States map to frames in bands: 0 to 9 draw frame 3, 10 to 19 draw frame 4, and
                // so on. Flyers start at frame 6, and walkers use bands of 20 starting at frame 0.
                game.carsSprite.draw(g, 3 + enemyStates[i / 2] / 10, System.currentTimeMillis(), baseX + enemyPositions[i], 320 - enemyPositions[i + 1], true, 0);
            }
        }

        for (int i = 0; i < flyerPositions.length; i += 2) {

            if (overlaps(baseX + flyerPositions[i], 320 - flyerPositions[i + 1], 32L, 22L, 0L, 0L, 240L, 320L)) {
                game.carsSprite.draw(g, 6 + flyerStates[i / 2] / 10, System.currentTimeMillis(), baseX + flyerPositions[i], 320 - flyerPositions[i + 1], true, 0);
            }
        }

        for (int i = 0; i < walkerPositions.length; i += 2) {

            if (overlaps(baseX + walkerPositions[i], 320 - walkerPositions[i + 1], 32L, 39L, 0L, 0L, 240L, 320L)) {
                game.carsSprite.draw(g, 0 + walkerStates[i / 2] / 20, System.currentTimeMillis(), baseX + walkerPositions[i], 320 - walkerPositions[i + 1], true, 0);
            }
        }

        for (int i = 0; i < turretPositions.length; i += 2) {

            if (overlaps(baseX + turretPositions[i], 320 - turretPositions[i + 1], 79L, 42L, 0L, 0L, 240L, 320L))
            {
                // Turret bands of 20 work as follows. Band 0 draws idle frame 1 and zeroes the
                // fire time. Band 1 starts the fire animation at the first call in that band, with
                // 0 marking not yet started. Band 2 draws frame 2, and higher values draw nothing.
                switch (turretStates[i / 2] / 20) {
                case 0:
                    game.particleSprite.draw(g, 1, System.currentTimeMillis(), baseX + turretPositions[i], 320 - turretPositions[i + 1], false, 0);
                    turretFireTimes[i / 2] = 0L;
                    break;
                case 1:

                    if (turretFireTimes[i / 2] == 0L) {
                        turretFireTimes[i / 2] = System.currentTimeMillis();
                    }

                    game.particleSprite.draw(g, 0, System.currentTimeMillis() - turretFireTimes[i / 2], baseX + turretPositions[i], 320 - turretPositions[i + 1], false, 0);
                    break;
                case 2:
                    game.particleSprite.draw(g, 2, System.currentTimeMillis(), baseX + turretPositions[i], 320 - turretPositions[i + 1], false, 0);
                }
            }
        }
    }

    public final void renderForeground(Graphics g, int offsetX, int offsetY)
    {
        int startX = 0;
        int startY = 0;
        // Counts the columns needed at this scroll: offsetX -640 gives 880 / 32 + 1 = 28, clamped
        // to levelColumns, and firstColumn 28 - 9 = 19. Near the level start firstColumn clamps to
        // 0.
        visibleColumns = (240 - offsetX) / 32 + 1;

        if (visibleColumns > levelColumns) {
            visibleColumns = levelColumns;
        }
        // Drawing starts at map row 4, and that row is placed 32 pixels above offsetY.
        this.firstRow = 4;
        this.firstColumn = visibleColumns - 7 - 2;

        if (this.firstColumn < 0) {
            this.firstColumn = 0;
        }
        startY = 0 + offsetY - 32;

        for (int row = this.firstRow; row < levelRows; row++) {
            // startX advances only when the cell index is inside tileMap, so cells past the array
            // end shift nothing.
            startX = 0 + offsetX + this.firstColumn * 32;

            for (int col = this.firstColumn; col < visibleColumns + 2; col++) {

                if (row * levelColumns + col < tileMap.length) {
                    int tileIndex = 0;

                    if ((tileIndex = tileMap[row * levelColumns + col]) >= 0) {
                        // The clip is set to the 32 by 32 cell and the whole sheet is drawn
                        // shifted so the wanted tile lands in it; index 13 on an 8 column sheet is
                        // row 1, column 5. The clip is left on the last cell, so later drawing on
                        // g must set its own clip.
                        int tileRow = tileIndex / tileImageColumns;
                        int tileColumn = tileIndex % tileImageColumns;
                        g.setClip(startX, startY, 32, 32);
                        g.drawImage(tileImage, startX - tileColumn * 32, startY - tileRow * 32, Graphics.TOP | Graphics.LEFT);
                    }
                    startX += 32;
                }
            }
            startY += 32;
        }
    }

    public final void renderGround(Graphics g, int offsetX)
    {

        // Uses the same column math as renderForeground and overwrites visibleColumns and
        // firstColumn as well.
        visibleColumns = (240 - offsetX) / 32 + 1;
        if (visibleColumns > levelColumns) {
            visibleColumns = levelColumns;
        }

        firstColumn = visibleColumns - 7 - 2;
        if (firstColumn < 0) {
            firstColumn = 0;
        }

        for (int i = 0; i < 9; i++) {
            // Java's % keeps the sign, so the first strip starts between -31 and 0 pixels: offsetX
            // -650 with firstColumn 19 gives -42 % 32 = -10. Nine strips of 32 pixels cover 288,
            // enough for 240 plus that shift.
            int x = (offsetX + firstColumn * 32) % 32 + i * 32;
            g.setClip(x, 256, 32, 64);
            // Each strip shows the sheet area at x 128 to 159 and y 0 to 63 in the bottom 64
            // pixels of the screen.
            g.drawImage(tileImage, x - 128, 256, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void renderBackground(Graphics g, int offsetX, int offsetY)
    {
        int startX = 0;
        int startY = 0;

        visibleColumns = (240 - offsetX) / 32 + 2;
        // firstColumn is taken before the clamp and is never clamped at 0, so it can be negative;
        // the wrap below maps such columns back into range.
        firstColumn = visibleColumns - 7 - 3;

        if (visibleColumns > tileColumns) {
            visibleColumns = tileColumns;
        }
        // Rows start 64 pixels above offsetY, and each row draws visibleColumns + 3 cells.
        startY = 0 + offsetY - 32 - 32;

        for (int row = 0; row < tileRows; row++) {
            startX = 0 + offsetX + firstColumn * 32;

            // the background map wraps around horizontally
            for (int col = firstColumn; col < firstColumn + visibleColumns + 1 + 2; col++) {
                // Adding tileColumns before % makes small negative columns wrap: with 8 columns,
                // col -3 reads column 5 and col 10 reads column 2.
                if (row * tileColumns + (col + tileColumns) % tileColumns < backgroundMap.length)
                {
                    int tileIndex = 0;
                    if ((tileIndex = backgroundMap[row * tileColumns + (col + tileColumns) % tileColumns]) >= 0) {
                        int tileRow = tileIndex / backgroundImageColumns;
                        int tileColumn = tileIndex % backgroundImageColumns;
                        g.setClip(startX, startY, 32, 32);
                        g.drawImage(backgroundImage, startX - tileColumn * 32, startY - tileRow * 32, Graphics.TOP | Graphics.LEFT);
                    }
                    startX += 32;
                }
            }
            startY += 32;
        }
    }

    public final void loadTiles(int levelNumber)
    {
        try {
            // tileImage and backgroundImage must already be set, since their widths are read
            // below. A missing resource gives a null stream from getResourceAsStream, and the
            // first read then throws.
            DataInputStream readerFG = new DataInputStream(getClass().getResourceAsStream("/Level" + levelNumber + ".bin"));
            DataInputStream readerBG = new DataInputStream(getClass().getResourceAsStream("/estadio1.bin"));
            // Width and height are single unsigned bytes from 0 to 255, followed by one signed
            // byte per cell, row by row. A byte of 255 reads as -1, meaning empty. Any value from
            // 128 up is also negative and is skipped by the renderers, so only tile indices 0 to
            // 127 draw.
            levelColumns = readerFG.read();
            levelRows = readerFG.read();
            tileMap = new int[levelColumns * levelRows];

            for (int i = 0; i < tileMap.length; i++) {
                byte tile;
                if ((tile = readerFG.readByte()) != -1) {
                    tileMap[i] = tile;
                } else
                    tileMap[i] = -1;
            }

            tileColumns = readerBG.read();
            tileRows = readerBG.read();
            backgroundMap = new int[tileColumns * tileRows];

            for (int i = 0; i < backgroundMap.length; i++) {
                byte tile;
                if ((tile = readerBG.readByte()) != -1) {
                    backgroundMap[i] = tile;
                } else
                    backgroundMap[i] = -1;
            }

            // Sheet column counts are width / 32, so a 256 pixel wide sheet gives 8.
            backgroundImageColumns = (byte)(backgroundImage.getWidth() / 32);
            tileImageColumns = (byte)(tileImage.getWidth() / 32);
            readerFG.close();
            readerBG.close();
        }
        catch (Exception e) {
            // Any failure is only printed, and the fields keep whatever was set before it.
            e.printStackTrace();
        }
    }

    public final void loadLevel(int levelNumber)
    {
        // clearLevel nulls only the path and position arrays; states, alive flags, timers and
        // origins are replaced only when their section is read.
        clearLevel();

        try
        {
            DataInputStream reader;
            int i, tile, value;
            // The .mjm file is a fixed order of sections: path points, enemies, flyers, walkers,
            // turrets, hits, popups, sparks, explosions and pickups. Each section begins with a
            // signed short count of values, twice the number of items, followed by that many
            // shorts as x,y pairs. A count of -1 skips the section and leaves its position array
            // null.
            if ((tile = (reader = new DataInputStream(getClass().getResourceAsStream("/Level" + levelNumber + ".mjm"))).readShort()) != -1) {
                // A count of 20 gives 10 points and a segmentCount of 9.
                coordX = new long[tile / 2];
                coordY = new long[tile / 2];
                segmentCount = tile / 2 - 1;

                // coordinates are kept as fixed point values with 10 fraction bits
                for (i = 0; i < tile; i += 2) {

                    if ((value = reader.readShort()) != -1) {
                        // Shifting by 10 gives the fixed-point form, so 100 becomes 102400. A
                        // value of -1 is not stored, and that slot keeps 0.
                        coordX[i / 2] = value << 10;
                    }
                    if ((value = reader.readShort()) != -1) {
                        coordY[i / 2] = value << 10;
                    }
                }
            }

            if ((tile = reader.readShort()) != -1) {
                // Per-object arrays are sized count / 2, one entry per x,y pair; states and alive
                // flags start at 0 and false.
                enemyPositions = new int[tile];
                enemyStates = new byte[tile / 2];
                enemyAlive = new boolean[tile / 2];

                for (i = 0; i < tile; i += 2) {
                    int posX, posY;
                    if ((posX = reader.readShort()) != -1) {
                        enemyPositions[i] = posX;
                    }

                    if ((posY = reader.readShort()) != -1) {
                        enemyPositions[i + 1] = posY;
                    }
                }
            }

            if ((tile = reader.readShort()) != -1) {
                flyerPositions = new int[tile];
                flyerStates = new byte[tile / 2];
                flyerAlive = new boolean[tile / 2];

                for (i = 0; i < tile; i += 2) {
                    int posX, posY;
                    if ((posX = reader.readShort()) != -1) {
                        flyerPositions[i] = posX;
                    }

                    if ((posY = reader.readShort()) != -1) {
                        flyerPositions[i + 1] = posY;
                    }
                }
            }

            if ((tile = reader.readShort()) != -1) {
                walkerPositions = new int[tile];
                walkerStates = new byte[tile / 2];
                walkerAlive = new boolean[tile / 2];

                for (i = 0; i < tile; i += 2) {
                    int posX, posY;
                    if ((posX = reader.readShort()) != -1) {
                        walkerPositions[i] = posX;
                    }

                    if ((posY = reader.readShort()) != -1) {
                        walkerPositions[i + 1] = posY;
                    }
                }
            }

            if ((tile = reader.readShort()) != -1) {
                turretPositions = new int[tile];
                turretStates = new byte[tile / 2];
                turretFireTimes = new long[tile / 2];
                turretAlive = new boolean[tile / 2];

                for (i = 0; i < tile; i += 2) {
                    int posX, posY;
                    if ((posX = reader.readShort()) != -1) {
                        turretPositions[i] = posX;
                    }

                    if ((posY = reader.readShort()) != -1) {
                        turretPositions[i + 1] = posY;
                    }
                }
            }

            if ((tile = reader.readShort()) != -1) {
                hitPositions = new int[tile];
                hitTimes = new long[tile];
                hitOrigins = new int[tile];

                for (i = 0; i < tile; i += 2) {
                    int posX, posY;

                    if ((posX = reader.readShort()) != -1) {
                        hitPositions[i] = posX;
                    }
                    if ((posY = reader.readShort()) != -1) {
                        hitPositions[i + 1] = posY;
                    }

                    // Both slots start at -1 so no fade plays until a timer is set; renderSprites
                    // reads only the even slot.
                    hitTimes[i] = -1;
                    hitTimes[i + 1] = -1;
                }
            }

            if ((tile = reader.readShort()) != -1) {
                popupPositions = new int[tile];
                popupTimes = new long[tile];
                popupOrigins = new int[tile];

                for (i = 0; i < tile; i += 2) {
                    int posX, posY;

                    if ((posX = reader.readShort()) != -1) {
                        popupPositions[i] = posX;
                    }
                    if ((posY = reader.readShort()) != -1) {
                        popupPositions[i + 1] = posY;
                    }

                    popupTimes[i] = -1;
                    popupTimes[i + 1] = -1;
                }
            }

            if ((tile = reader.readShort()) != -1) {
                sparkPositions = new int[tile];
                sparkTimes = new long[tile];
                sparkOrigins = new int[tile];

                for (i = 0; i < tile; i += 2) {
                    int posX, posY;

                    if ((posX = reader.readShort()) != -1) {
                        sparkPositions[i] = posX;
                    }
                    if ((posY = reader.readShort()) != -1) {
                        sparkPositions[i + 1] = posY;
                    }

                    sparkTimes[i] = -1;
                    sparkTimes[i + 1] = -1;
                }
            }

            if ((tile = reader.readShort()) != -1) {
                explosionPositions = new int[tile];
                explosionTimes = new long[tile];
                explosionOrigins = new int[tile];

                for (i = 0; i < tile; i += 2) {
                    int posX, posY;
                    if ((posX = reader.readShort()) != -1) {
                        explosionPositions[i] = posX;
                    }
                    if ((posY = reader.readShort()) != -1) {
                        explosionPositions[i + 1] = posY;
                    }

                    explosionTimes[i] = -1;
                    explosionTimes[i + 1] = -1;
                }
            }

            if ((tile = reader.readShort()) != -1) {
                // Pickup timers, offsets, fall positions and base heights stay 0 here, and
                // pickupRising is cleared for every slot.
                pickupPositions = new int[tile];
                pickupTimes = new long[tile];
                pickupOffsets = new int[tile];
                pickupFallY = new int[tile];
                pickupBaseY = new int[tile / 2];
                pickupRising = new boolean[tile];

                for (i = 0; i < tile; i++)
                    pickupRising[i] = false;
                for (i = 0; i < tile; i += 2) {
                    int posX, posY;
                    if ((posX = reader.readShort()) != -1) {
                        pickupPositions[i] = posX;
                    }
                    if ((posY = reader.readShort()) != -1) {
                        pickupPositions[i + 1] = posY;
                    }
                }
            }
            // If the file ends early, the resulting exception is caught below and the sections
            // already read stay in place.
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulls the path and position arrays, so a section absent from the next file leaves null
     * rather than the old level's data.
     */
    private void clearLevel()
    {
        coordX = null;
        coordY = null;
        enemyPositions = null;
        flyerPositions = null;
        walkerPositions = null;
        turretPositions = null;
        hitPositions = null;
        popupPositions = null;
        sparkPositions = null;
        explosionPositions = null;
        pickupPositions = null;
    }
}
