/*
 * Draws every screen of a 128x128 game on a MIDP Graphics and loads or releases the images,
 * sprites and fonts those screens need, each picked by a numeric id. The draw methods read nearly
 * all their input from the GameCanvas passed to the constructor (menu state, texts, scores, the
 * player car), and write back only a few values such as textScroll, blinkCounter and the slide and
 * fade counters. A race starts with newGame, which builds a fresh LevelMap, loads a fixed list of
 * 17 ids through loadAsset and then creates the player car from the loaded sprites and map points;
 * unloadGameAssets walks the same list backwards through unloadAsset. Each load or unload step
 * advances progressCount and forces a repaint, so drawLoadingProgress can show the bar while the
 * batch is running. Many draw methods change the clip and leave it set, which is why setFullClip
 * is called before most drawing steps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every asset as a nullable field, so a screen may only draw once its ids have been loaded,
 * and a later unload can free each field on its own.
 */
public final class GameScreenRenderer
{

    //------------ Constants ------------
    /**
     * These are icon frame numbers in iconSprite and indices into canvas.itemCounts and
     * canvas.itemStock at the same time. Together they use 0 to 8 exactly once, which matches
     * STAT_COUNT. They are static and not final, so changing one at runtime moves the item layout
     * for every instance.
     */
    public static byte STAT_ROW1_LEFT = 0;
    public static byte STAT_ROW1_RIGHT = 8;
    public static byte STAT_ROW2_LEFT = 1;
    public static byte STAT_ROW2_RIGHT = 2;
    public static byte STAT_ROW3_RIGHT = 3;
    public static byte STAT_ROW5_LEFT = 7;
    public static byte STAT_ROW3_LEFT = 4;
    public static byte STAT_ROW4_LEFT = 6;
    public static byte STAT_ROW4_RIGHT = 5;
    public static byte STAT_COUNT = 9;

    //------------ Instance fields ------------
    private GameCanvas canvas;
    /**
     * Number of steps in the current load or unload batch, used as the divisor of the progress bar
     * width; setProgressTotal sets it and resets progressCount.
     */
    private int progressTotal = 0;
    /**
     * Steps finished in the current batch; loadAsset and unloadAsset each add one, whatever the
     * id.
     */
    private int progressCount = 0;
    private Image splashImage = null;
    private Image coverImage = null;
    private SpriteAnimation wheelsSprite = null;
    /**
     * Unlike most fields here it is rebuilt on every loadAsset(2), so changing canvas.selectedCar
     * and loading id 2 again swaps the car.
     */
    private SpriteAnimation carSprite = null;
    private Image backgroundImage = null;
    private Image backdropImage = null;
    public Image logoImage = null;
    private Image cursorImage = null;
    /**
     * Ten images indexed by car number minus one; drawTransition and drawCarStats index it by
     * selectedItem, drawUnlockScreen by unlockedCar - 1.
     */
    private Image[] carImages = null;
    private Image[] titleImages = null;
    private Image carBarsImage = null;
    private SpriteAnimation menuIconSprite = null;
    public SpriteAnimation iconSprite = null;
    private Image bottomBarImage = null;
    private Image gridImage = null;
    private Image healthBarImage = null;
    private Image preloadImage = null;
    private Image arrowsImage = null;
    private Image flagImage = null;
    private Image headerImage = null;
    private BitmapFont menuFont = null;
    private BitmapFont smallFont = null;

    //------------ Gameplay Sprites ------------
    public SpriteAnimation collisionSprite = null;
    public SpriteAnimation truckSprite = null;
    public SpriteAnimation carsSprite = null;
    public SpriteAnimation distanceIconSprite = null;
    public SpriteAnimation particleSprite = null;

    /**
     * Built by newGame and required by loadAsset(3), unloadAsset(3), drawRace, drawRaceOver and
     * the distance bar; it is null until newGame runs.
     */
    public LevelMap levelMap;
    /**
     * Step counter for the blinking type-9 rows in drawRankingTable; it keeps its value across
     * frames, so the blink continues from where the last frame left it.
     */
    public byte blinkCounter;
    public ResourceLoader resourceLoader;
    public static int[] levelOffsets = new int[]{20, 30, 50, -10, 20, -20, 50, 20, 20};

    /**
     * When set, drawIntro writes the result text under the shaking logo, but only once 400 ms have
     * passed since canvas.resultTime.
     */
    public boolean showResult = false;
    /**
     * Static, so the logo slide-in position is shared by every renderer and kept across screens;
     * nothing in this class sets it back to 0.
     */
    public static int slideX = 0;

    //------------ State fields ------------
    /** Slide offset for car-bar entrance animation (incremented by 20 in drawTransition). */
    public int slideOffset = 0;
    /** Current fade frame index in fade-to-white/sunburst transition. */
    public int fadeFrames = 0;
    /** Scroll threshold used by drawRaceOver; grows by 192 each time it is exceeded. */
    public int scrollLimit = 64;

    //------------ Methods ------------

    public GameScreenRenderer(final GameCanvas canvas)
    {
        // The renderer keeps the canvas for its whole life and reads input state from it on every
        // draw call.
        this.canvas = canvas;
        // Data files go through this instance (loadData), while images use the static
        // ResourceLoader.loadImage.
        this.resourceLoader = new ResourceLoader();
    }

    /**
     * Loads the asset for one id, usually only if its field is still null, then counts the step
     * and repaints at once so the loading bar can show progress during a long batch. Ids with no
     * case load nothing but still count as a step, so a batch sized by setProgressTotal fills the
     * bar even if some of its ids do nothing here.
     */
    public final void loadAsset(final int id)
    {
        switch (id)
        {
            case 0:
                if (splashImage == null)
                {
                    splashImage = ResourceLoader.loadImage("splash.png");
                }
                break;

            case 1:
                // Cached: a second loadAsset(1) keeps the sprite already in memory.
                if (wheelsSprite == null)
                {
                    wheelsSprite = new SpriteAnimation(this.resourceLoader.loadData("ruedas.lqa"));
                }
                break;

            case 2:
                // selectedCar is 1-based here (1 to 10 map to car1 to car10); any other value
                // leaves the previous carSprite in place.
                switch (this.canvas.selectedCar)
                {
                    case 1:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car1.lqa"));
                        break;

                    case 2:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car2.lqa"));
                        break;

                    case 3:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car3.lqa"));
                        break;

                    case 4:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car4.lqa"));
                        break;

                    case 5:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car5.lqa"));
                        break;

                    case 6:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car6.lqa"));
                        break;

                    case 7:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car7.lqa"));
                        break;

                    case 8:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car8.lqa"));
                        break;

                    case 9:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car9.lqa"));
                        break;

                    case 10:
                        carSprite = new SpriteAnimation(this.resourceLoader.loadData("car10.lqa"));
                        break;
                }
                break;

            case 3:
                // The tile and background images are cached, but tiles and objects are reloaded
                // for the current level on every call. loadTiles needs both images.
                if (levelMap.tileImage == null)
                {
                    // Tile and stadium images are only loaded once and survive later calls, unless
                    // unloadAsset(3) clears the tile image.
                    levelMap.tileImage = ResourceLoader.loadImage("mockupterreno.png");
                }
                if (levelMap.backgroundImage == null)
                {
                    levelMap.backgroundImage = ResourceLoader.loadImage("estadio.png");
                }
                // Tiles come before the level data, and both use currentLevel, so the level number
                // must be set before id 3 is loaded.
                levelMap.loadTiles(this.canvas.currentLevel);
                levelMap.loadLevel(this.canvas.currentLevel);
                break;

            case 5:
                if (this.menuFont == null)
                {
                    // The second argument gives the menu font a colour-set table; the small font
                    // below gets null instead.
                    this.menuFont = new BitmapFont(this.resourceLoader.loadData("font_menu.ssf"), new int[][]
                    {
                        {
                            0x1FFB500
                        }
                    });
                }
                break;

            case 6:
                if (smallFont == null)
                {
                    smallFont = new BitmapFont(this.resourceLoader.loadData("font_small.ssf"), null);
                }
                break;

            case 7:
                // Not cached: every loadAsset(7) reads the cover image again.
                this.coverImage = ResourceLoader.loadImage("cover.png");
                break;

            case 9:
                if (logoImage == null)
                {
                    logoImage = ResourceLoader.loadImage("logo.png");
                }
                break;

            case 11:
                if (carImages == null)
                {
                    // Both image arrays are filled in one go, so a non-null array always holds all
                    // ten images that loadImage returned.
                    carImages = new Image[10];
                    for (int i = 1; i <= 10; i++)
                    {
                        carImages[i - 1] = ResourceLoader.loadImage("coche" + i + ".png");
                    }
                }
                break;

            case 12:
                if (titleImages == null)
                {
                    titleImages = new Image[10];
                    // Loads l1.png to l10.png, one per truck. File numbers are 1-based and stored
                    // at n - 1.
                    for (int i = 1; i <= 10; i++)
                    {
                        titleImages[i - 1] = ResourceLoader.loadImage("l" + i + ".png");
                    }
                }
                break;

            case 13:
                if (carBarsImage == null)
                {
                    carBarsImage = ResourceLoader.loadImage("car_bars.png");
                }
                break;

            case 16:
                if (collisionSprite == null)
                {
                    collisionSprite = new SpriteAnimation(this.resourceLoader.loadData("obj_colision.lqa"));
                }
                break;

            case 17:
                if (truckSprite == null)
                {
                    truckSprite = new SpriteAnimation(this.resourceLoader.loadData("camioneta.lqa"));
                }
                break;

            case 18:
                if (carsSprite == null)
                {
                    carsSprite = new SpriteAnimation(this.resourceLoader.loadData("coches.lqa"));
                }
                break;

            case 19:
                if (iconSprite == null)
                {
                    iconSprite = new SpriteAnimation(this.resourceLoader.loadData("iconos.lqa"));
                }
                break;

            case 23:
                if (gridImage == null)
                {
                    this.gridImage = ResourceLoader.loadImage("malla.png");
                }
                break;

            case 27:
                if (flagImage == null)
                {
                    flagImage = ResourceLoader.loadImage("bandera.png");
                }
                break;

            case 28:
                if (distanceIconSprite == null)
                {
                    distanceIconSprite = new SpriteAnimation(this.resourceLoader.loadData("icono_distancia.lqa"));
                }
                break;

            case 29:
                if (healthBarImage == null)
                {
                    healthBarImage = ResourceLoader.loadImage("barra_salud.png");
                }
                break;

            case 32:
                if (preloadImage == null)
                {
                    this.preloadImage = ResourceLoader.loadImage("preloading.png");
                }
                break;

            case 33:
                if (particleSprite == null)
                {
                    particleSprite = new SpriteAnimation(this.resourceLoader.loadData("particula.lqa"));
                }
                break;

            case 34:
                if (this.arrowsImage == null)
                {
                    this.arrowsImage = ResourceLoader.loadImage("flechas.png");
                }
                break;
        }

        // Runs after the switch for every id, known or not, so each call is one progress step.
        ++progressCount;
        // Only loading notifies the loading monitor; unloadAsset counts its steps without this
        // call.
        canvas.loadingMonitor.onAssetLoaded();
        // serviceRepaints blocks until the pending paint has run, so the bar is redrawn between
        // two asset loads rather than only at the end.
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }

    /**
     * Must be called before a batch of loadAsset or unloadAsset calls: it sets the divisor the bar
     * uses and starts the count at 0. With n = 0 the bar width cannot be computed.
     */
    public final void setProgressTotal(final int n)
    {
        progressTotal = n;
        progressCount = 0;
    }

    /**
     * Draws the preload image twice: first its top 11 rows as the empty frame, then a five-row
     * strip (image rows 14 to 18, since the image is placed at y 75 and the clip starts at y 89)
     * cut to the filled part.
     */
    public final void drawLoadingProgress(final Graphics graphics)
    {
        drawBackdrop(graphics);
        graphics.setClip(64 - preloadImage.getWidth() / 2, 85, preloadImage.getWidth(), 11);
        graphics.drawImage(preloadImage, 64 - preloadImage.getWidth() / 2, 85, Graphics.TOP | Graphics.LEFT);
        // Fill width is (frame width - 8) / progressTotal * progressCount with integer division
        // first. For a 100-pixel image and 17 steps: 92 / 17 = 5, so each step adds 5 pixels and
        // all 17 steps fill 85 of the 92.
        graphics.setClip(64 - preloadImage.getWidth() / 2 + 4, 89, (preloadImage.getWidth() - 8) / progressTotal * progressCount, 5);
        graphics.drawImage(preloadImage, 64 - preloadImage.getWidth() / 2, 75, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the visible slice of canvas.menuItems under the logo, from firstVisibleItem for
     * visibleItemCount entries, with the selected entry in colour set 1 and an optional cursor at
     * the left edge.
     */
    public final void drawOptionList(final Graphics graphics)
    {
        drawBackdrop(graphics);

        if (logoImage != null)
        {
            graphics.drawImage(logoImage, 64, 5, Graphics.HCENTER | Graphics.TOP);
        }

        graphics.setColor(0xFF0000);
        // The loop reads menuItems up to firstVisibleItem + visibleItemCount - 1, so the canvas
        // must keep that range inside the array.
        for (int i = this.canvas.firstVisibleItem; i < this.canvas.firstVisibleItem + this.canvas.visibleItemCount; ++i)
        {
            // The clip is reset for each entry because BitmapFont drawing may leave its own clip.
            setFullClip(graphics);
            if (i == this.canvas.selectedItem)
            {
                // Colour set 1 marks the selection; it is set back to 0 right after, so later text
                // on other screens is drawn normally.
                this.menuFont.setColorSet(1);

                if (cursorImage != null)
                {
                    // Anchored at its left middle half a line below the text top, the cursor is
                    // centred vertically on the selected line.
                    graphics.drawImage(cursorImage, 0, logoImage.getHeight() + 10
                            + ((i + (i - this.canvas.firstVisibleItem)) * this.menuFont.lineHeight) + this.menuFont.lineHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                }

                this.menuFont.drawString(graphics, this.canvas.menuItems[i].toCharArray(), 64, logoImage.getHeight()
                        + 10 + ((i + (i - this.canvas.firstVisibleItem)) * this.menuFont.lineHeight), Graphics.HCENTER | Graphics.TOP);
                this.menuFont.setColorSet(0);
            } else
            {
                this.menuFont.drawString(graphics, this.canvas.menuItems[i].toCharArray(), 64, logoImage.getHeight()
                        + 10 + ((i + (i - this.canvas.firstVisibleItem)) * this.menuFont.lineHeight), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Shows the help title and a scrolling body text; the scroll value goes in and comes back
     * through canvas.textScroll, so the caller only changes canvas.textScroll to scroll.
     */
    public final void drawHelp(final Graphics graphics)
    {
        drawBackdrop(graphics);
        graphics.setColor(0xFF0000);
        this.menuFont.drawString(graphics, this.canvas.texts[6].toCharArray(), 64, this.menuFont.lineHeight, Graphics.HCENTER | Graphics.TOP);

        // The text window starts three font rows down and is 128 minus five rows tall; with line
        // height 10 and spacing 2 that is y 36 and height 68.
        this.canvas.textScroll = this.smallFont.drawScrolling(graphics, this.canvas.texts[24].toCharArray(),
                5, (this.menuFont.lineHeight + this.menuFont.lineSpacing) * 3, 108, 128 - (this.menuFont.lineHeight + this.menuFont.lineSpacing) * 5, Graphics.HCENTER | Graphics.TOP,
                this.canvas.textScroll, 8, 0xFFFFFF);
    }

    /**
     * Same layout as drawHelp with other text entries and a 118-pixel wide window instead of 108.
     */
    public final void drawAbout(final Graphics graphics)
    {
        drawBackdrop(graphics);
        graphics.setColor(0xFF0000);
        this.menuFont.drawString(graphics, this.canvas.texts[23].toCharArray(), 64, this.menuFont.lineHeight, Graphics.HCENTER | Graphics.TOP);

        this.canvas.textScroll = this.smallFont.drawScrolling(graphics, this.canvas.texts[25].toCharArray(),
                5, (this.menuFont.lineHeight + this.menuFont.lineSpacing) * 3, 118, 128 - (this.menuFont.lineHeight + this.menuFont.lineSpacing) * 5, Graphics.HCENTER | Graphics.TOP,
                this.canvas.textScroll, 8, 0xFFFFFF);
    }

    /**
     * Draws the selected car's title image and four labelled rating bars, each drawn as a full bar
     * frame plus a second pass that repaints the part beyond the rating.
     */
    public final void drawCarStats(final Graphics graphics)
    {
        drawBackdrop(graphics);
        setFullClip(graphics);
        // selectedItem is 0-based here, unlike canvas.selectedCar in loadAsset and drawHud.
        graphics.drawImage(titleImages[this.canvas.selectedItem], 64, 32, Graphics.HCENTER | Graphics.TOP);

        smallFont.drawString(graphics, this.canvas.texts[26].toCharArray(), 64 + 5, 66, Graphics.RIGHT | Graphics.VCENTER);

        // First pass: the bar image's top seven rows as the frame at y 63.
        graphics.setClip(64 + 8, 63, carBarsImage.getWidth(), 7);
        graphics.drawImage(carBarsImage, 64 + 8, 63, Graphics.TOP | Graphics.LEFT);
        // Second pass starts (bar width - 4) / 10 pixels per rating point right of x 74 and shows
        // image rows 6 to 8, as the image is shifted 4 pixels up. For a 44-pixel bar and rating 6
        // it starts at x 98 and covers up to the image's right edge at x 116.
        graphics.setClip(64 + 10 + (carBarsImage.getWidth() - 4) / 10
                * RaceCar.speedRatings[this.canvas.selectedItem], 65, (10 - RaceCar.speedRatings[this.canvas.selectedItem])
                * (carBarsImage.getWidth() - 4), 3);
        graphics.drawImage(carBarsImage, 64 + 8, 59, Graphics.TOP | Graphics.LEFT);

        // The bar above leaves its clip set, which would cut the label.
        setFullClip(graphics);
        smallFont.drawString(graphics, this.canvas.texts[27].toCharArray(), 64 + 5, 79, Graphics.RIGHT | Graphics.VCENTER);

        // The other three bars repeat the same pattern 13 pixels lower each time (63, 76, 89,
        // 102), with the second pass again 4 pixels above its frame.
        graphics.setClip(64 + 8, 76, carBarsImage.getWidth(), 7);
        graphics.drawImage(carBarsImage, 64 + 8, 76, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(64 + 10 + (carBarsImage.getWidth() - 4) / 10
                * RaceCar.armorRatings[this.canvas.selectedItem], 78, (10 - RaceCar.armorRatings[this.canvas.selectedItem])
                * (carBarsImage.getWidth() - 4), 3);
        graphics.drawImage(carBarsImage, 64 + 8, 72, Graphics.TOP | Graphics.LEFT);

        setFullClip(graphics);
        smallFont.drawString(graphics, this.canvas.texts[28].toCharArray(), 64 + 5, 92, Graphics.RIGHT | Graphics.VCENTER);

        graphics.setClip(64 + 8, 89, carBarsImage.getWidth(), 7);
        graphics.drawImage(carBarsImage, 64 + 8, 89, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(64 + 10 + (carBarsImage.getWidth() - 4) / 10
                * RaceCar.speedRatings[this.canvas.selectedItem], 91, (10 - RaceCar.speedRatings[this.canvas.selectedItem])
                * (carBarsImage.getWidth() - 4), 3);
        graphics.drawImage(carBarsImage, 64 + 8, 85, Graphics.TOP | Graphics.LEFT);

        setFullClip(graphics);
        smallFont.drawString(graphics, this.canvas.texts[29].toCharArray(), 64 + 5, 105, Graphics.RIGHT | Graphics.VCENTER);

        graphics.setClip(64 + 8, 102, carBarsImage.getWidth(), 7);
        graphics.drawImage(carBarsImage, 64 + 8, 102, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(64 + 10 + (carBarsImage.getWidth() - 4) / 10
                * RaceCar.handlingRatings[this.canvas.selectedItem], 104, (10 - RaceCar.handlingRatings[this.canvas.selectedItem])
                * (carBarsImage.getWidth() - 4), 3);
        graphics.drawImage(carBarsImage, 64 + 8, 98, Graphics.TOP | Graphics.LEFT);

        // The left arrow appears only when there is an earlier car to go back to; the 13x13 clip
        // on the image placed at x -24 shows the image's columns 24 to 36.
        if (this.canvas.selectedItem != 0)
        {
            graphics.setClip(0, 32 - 6, 13, 13);
            graphics.drawImage(arrowsImage, 0 - 24, 32, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Intro screen: the logo halves slide in from the sides; once they meet, the logo shakes over
     * explosion sprites, and after a delay a result message may appear under it.
     */
    public final void drawIntro(final Graphics graphics)
    {
        setFullClip(graphics);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);

        // The logo stays in the slide-in phase until slideX reaches 128 minus half the logo width,
        // where the two halves meet at the centre.
        if (slideX < 128 - logoImage.getWidth() / 2)
        {
            drawSlideIn(graphics);
            return;
        }

        // Java's remainder keeps the sign of nextInt, so jitterX falls in -5..5 and jitterY in
        // -9..9, shaking the logo both ways around its centre.
        final int jitterX = this.canvas.random.nextInt() % 6;
        final int jitterY = this.canvas.random.nextInt() % 10;

        // explosionPositions holds x,y pairs, and explosionTimes is read at the same even index as
        // each pair's x; the elapsed time since that start time selects the animation frame.
        for (int i = 0; i < this.canvas.explosionPositions.length; i += 2)
        {
            collisionSprite.draw(graphics, 6, System.currentTimeMillis() - this.canvas.explosionTimes[i],
                    this.canvas.explosionPositions[i], this.canvas.explosionPositions[i + 1], false, 0);
        }

        setFullClip(graphics);
        // Drawn after the explosions so the logo stays on top of them.
        graphics.drawImage(logoImage, 64 + jitterX, 51 + jitterY, Graphics.HCENTER | Graphics.VCENTER);

        // For the first 400 ms after resultTime the method stops here and only the shaking logo
        // shows.
        if (this.canvas.resultTime + 400L > System.currentTimeMillis() && showResult)
        {
            return;
        }

        if (showResult)
        {
            // Show results on screen
            this.menuFont.setColorSet(1);
            // Only resultType 2 and 1 have a message; any other value draws nothing even with
            // showResult set.
            if (this.canvas.resultType == 2)
            {
                this.menuFont.drawString(graphics, this.canvas.texts[3].toCharArray(), 64, 96, Graphics.HCENTER | Graphics.VCENTER);
            } else if (this.canvas.resultType == 1)
            {
                this.menuFont.drawString(graphics, this.canvas.texts[2].toCharArray(), 64, 96, Graphics.HCENTER | Graphics.VCENTER);
            }
            this.menuFont.setColorSet(0);
        }
    }

    /**
     * Moves slideX one step towards the meeting point and draws the left half of the logo at
     * slideX - 64 and the right half mirrored from the other side.
     */
    private void drawSlideIn(final Graphics graphics)
    {
        if (slideX < 128 - logoImage.getWidth() / 2)
        {
            // slideX grows as 1 + 4x/3, giving 0, 1, 2, 3, 5, 7, 10, 14, 19 and so on, so the
            // halves speed up as they close, and stops at the meeting point. The field is static,
            // so its value is kept between screens and shared by all renderers.
            slideX = Math.min(1 + 4 * slideX / 3, 128 - logoImage.getWidth() / 2);
        }

        // left half
        graphics.setClip(slideX - 64, 51 - logoImage.getHeight() / 2, logoImage.getWidth() / 2, logoImage.getHeight());
        // The clip is half the logo wide starting at the image's left edge, so only the left half
        // shows. With a 100-pixel logo at the final slideX of 78 it spans x 14 to 64.
        graphics.drawImage(logoImage, slideX - 64, 51, Graphics.LEFT | Graphics.VCENTER);

        // right half
        graphics.setClip((128 - slideX) - logoImage.getWidth() / 2 + 64, 51 - logoImage.getHeight() / 2, logoImage.getWidth() / 2, logoImage.getHeight());
        // Anchored by its right edge at 192 - slideX, with the clip covering the rightmost
        // half-width; at slideX 78 and width 100 this is x 64 to 114, so the halves touch at the
        // centre.
        graphics.drawImage(logoImage, 128 - slideX + 64, 51, Graphics.RIGHT | Graphics.VCENTER);
    }

    /**
     * Car-chosen transition: shows the chosen car and title, after which the screen flashes white
     * for three frames and then shows a sunburst behind the car.
     */
    public final void drawTransition(final Graphics graphics)
    {
        setFullClip(graphics);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);

        // slideOffset only grows here: from 0 it goes to 20 on the first call, then to 32 on the
        // second (20 + 20 is not below 32), after which it stays at 32.
        if (slideOffset + 20 < 32)
        {
            slideOffset += 20;
        } else
        {
            slideOffset = 32;

            // fadeFrames counts the white frames; after the third, each later call draws a new
            // random sunburst instead. This method never lowers it.
            if (fadeFrames < 3)
            {
                graphics.setColor(0xFFFFFF);
                ++fadeFrames;
                graphics.fillRect(0, 0, 128, 128);
            } else
            {
                drawSunburst(graphics, 0, 0, 128, 128);
            }
        }

        setFullClip(graphics);
        // Car and title are drawn over whichever background phase was chosen above.
        graphics.drawImage(carImages[this.canvas.selectedItem], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(titleImages[this.canvas.selectedItem], 64, 85, Graphics.HCENTER | Graphics.VCENTER);
        // The stat labels and bars show only while slideOffset is not 32, which starting from 0 is
        // just the first frame, at offset 20.
        if (slideOffset != 32)
        {
            // Rows step 14 pixels: bars at 85, 99, 113 and 127 plus slideOffset, each label 3
            // pixels below its bar's top.
            smallFont.drawString(graphics, this.canvas.texts[26].toCharArray(), 64 - 5, 85 + 3 + slideOffset, Graphics.RIGHT | Graphics.VCENTER);
            graphics.setClip(64, 85 + slideOffset, carBarsImage.getWidth(), 7);
            graphics.drawImage(carBarsImage, 64, 85 + slideOffset, Graphics.TOP | Graphics.LEFT);
            // The bar above leaves its clip set, which would cut the label.
            setFullClip(graphics);
            smallFont.drawString(graphics, this.canvas.texts[27].toCharArray(), 64 - 5, 85 + 10 + 7 + slideOffset, Graphics.RIGHT | Graphics.VCENTER);
            graphics.setClip(64, 85 + 7 + 7 + slideOffset, carBarsImage.getWidth(), 7);
            graphics.drawImage(carBarsImage, 64, 85 + 7 + 7 + slideOffset, Graphics.TOP | Graphics.LEFT);


            setFullClip(graphics);
            smallFont.drawString(graphics, this.canvas.texts[28].toCharArray(), 64 - 5, 85 + 10 + 7 + 7 + 7 + slideOffset, Graphics.RIGHT | Graphics.VCENTER);
            graphics.setClip(64, 85 + 7 + 7 + 7 + 7 + slideOffset, carBarsImage.getWidth(), 7);
            graphics.drawImage(carBarsImage, 64, 85 + 7 + 7 + 7 + 7 + slideOffset, Graphics.TOP | Graphics.LEFT);

            setFullClip(graphics);
            smallFont.drawString(graphics, this.canvas.texts[29].toCharArray(), 64 - 5, 85 + 10 + 7 + 7 + 7 + 7 + 7 + slideOffset, Graphics.RIGHT | Graphics.VCENTER);
            graphics.setClip(64, 85 + 7 + 7 + 7 + 7 + 7 + 7 + slideOffset, carBarsImage.getWidth(), 7);
            graphics.drawImage(carBarsImage, 64, 85 + 7 + 7 + 7 + 7 + 7 + 7 + slideOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Level select: arrows for the neighbouring levels that can be reached, the level number, and
     * the stored best time and score for that level.
     */
    public final void drawLevelSelect(final Graphics graphics)
    {
        drawBackdrop(graphics);

        // currentLevel is 1-based; the left arrow is hidden on level 1.
        if (this.canvas.currentLevel != 1)
        {
            graphics.setClip(0, 32 + 4, 13, 13);
            graphics.drawImage(arrowsImage, 0 - 24, 32 + 10, Graphics.LEFT | Graphics.VCENTER);
        }
        // The right arrow shows only while a higher level is already unlocked.
        if (this.canvas.currentLevel < this.canvas.unlockedLevels && this.canvas.unlockedLevels > 1)
        {
            graphics.setClip(128 - 12, 32 + 4, 13, 13);
            graphics.drawImage(arrowsImage, 80, 32 + 10, Graphics.LEFT | Graphics.VCENTER);
        }
        // The arrows leave their 13x13 clip, which would cut the texts below.
        setFullClip(graphics);

        // Display level number.
        int yOffset = 42;
        menuFont.drawString(graphics, (this.canvas.texts[53] + String.valueOf(this.canvas.currentLevel)).toCharArray(), 64, yOffset, Graphics.HCENTER | Graphics.VCENTER);

        String timeStr = this.canvas.texts[37] + ": ";
        String scoreStr = this.canvas.texts[38] + ": ";

        // Display time.
        if (this.canvas.bestTimes[this.canvas.currentLevel - 1] != null)
        {
            // Replacing each ':' with '0' turns a time string into digits only, so parseInt can
            // test whether any digit is non-zero. For "01:30" this gives 1030 and the time is
            // shown; for "00:00" it gives 0 and only the label is shown. A string with other
            // characters makes parseInt throw NumberFormatException.
            int time = Integer.parseInt(this.canvas.bestTimes[this.canvas.currentLevel - 1].replace(':', '0'));

            if (time > 0)
            {
                timeStr = timeStr.concat(this.canvas.bestTimes[this.canvas.currentLevel - 1]);
            }
        } else
        {
            // A missing time (null) shows " - " after the label.
            timeStr = timeStr.concat(" - ");
        }

        smallFont.drawString(graphics, timeStr.toCharArray(), 64, 85, Graphics.HCENTER | Graphics.TOP);

        // Display best score.
        if (this.canvas.bestScores[this.canvas.currentLevel - 1] > 0)
        {
            scoreStr = scoreStr.concat("" + this.canvas.bestScores[this.canvas.currentLevel - 1]);
        } else
        {
            scoreStr = scoreStr.concat(" - ");
        }
        // The score line sits two menu-font lines below the time line at y 85.
        smallFont.drawString(graphics, scoreStr.toCharArray(), 64, 85 + menuFont.lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
    }

    //------------ Menu Draw Methods ------------

    /**
     * Draw the mission screen: framed box with the level's goal, icon and text.
     */
    public final void drawMission(final Graphics graphics) {
        // Fills the screen with the grid image, stepping by its own size, so any tile size covers
        // the 128x128 area.
        setFullClip(graphics);
        for (int y = 0; y < 128; y += gridImage.getHeight()) {
            for (int x = 0; x < 128; x += gridImage.getWidth()) {
                graphics.drawImage(gridImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Header image if loaded, else a flat bar two menu lines tall at y 4.
        if (headerImage != null) {
            graphics.drawImage(headerImage, 0, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0x2C3C7C);
            graphics.fillRect(0, 4, 128, this.menuFont.lineHeight * 2);
        }


        if (this.bottomBarImage != null) {
            // Anchored at its bottom left, the bar sits on the screen bottom. The fallback
            // covers the same bottom 15 rows, 113 to 127.
            graphics.drawImage(this.bottomBarImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.setColor(0x20211A);
            graphics.fillRect(0, 128 - 15, 128, 15);
        }


        // Title centred on the header, one menu line below its top.
        this.menuFont.drawString(graphics, this.canvas.texts[43].toCharArray(), 64, 4 + this.menuFont.lineHeight, Graphics.HCENTER | Graphics.VCENTER);

        // Red box from 16,25 sized 96x76; it leaves the clip at the box's outer edge, which cuts
        // anything drawn later outside it.
        drawFramedBox(graphics, 16, 25, 96, 76, (byte) 0);
        // optionEnabled picks both the icon frame (2 or 1) and the text (texts[41] or texts[42]);
        // the text starts right of the icon when the icon sprite is loaded, else at x 24.
        if (this.canvas.optionEnabled) {
            if (this.menuIconSprite != null) {
                this.menuIconSprite.draw(graphics, 2, System.currentTimeMillis(), 4, 18, true, 0);
                this.smallFont.drawBox(graphics, this.canvas.texts[41].toCharArray(),
                        4 + this.menuIconSprite.frameWidth(0), 25 + this.smallFont.lineHeight, 64, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 6);
            } else {
                this.smallFont.drawBox(graphics, this.canvas.texts[41].toCharArray(), 24, (25 + this.smallFont.lineHeight), 64, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 6);
            }
        } else {
            if (this.menuIconSprite != null) {
                this.menuIconSprite.draw(graphics, 1, System.currentTimeMillis(), 4, 18, true, 0);
                this.smallFont.drawBox(graphics, this.canvas.texts[42].toCharArray(),
                        4 + this.menuIconSprite.frameWidth(0), 25 + this.smallFont.lineHeight, 64, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 7);
            } else {
                this.smallFont.drawBox(graphics, this.canvas.texts[42].toCharArray(), 24, (25 + this.smallFont.lineHeight), 64, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 7);
            }
        }
    }

    /**
     * Draw simple message menu with framed box and text item.
     */
    public final void drawMessageBox(final Graphics graphics) {
        // Same frame as drawMission, but the message comes from canvas.messageText and the title
        // from texts[55].
        setFullClip(graphics);
        // Steps by a fixed 16 pixels, so the grid image is expected to be 16x16. drawMission
        // steps by the image's own size.
        for (int y = 0; y < 128; y += 16) {
            for (int x = 0; x < 128; x += 16) {
                graphics.drawImage(gridImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (headerImage != null) {
            graphics.drawImage(headerImage, 0, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0x2C3C7C);
            graphics.fillRect(0, 4, 128, this.menuFont.lineHeight * 2);
        }


        if (this.bottomBarImage != null) {
            graphics.drawImage(this.bottomBarImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.setColor(0x20211A);
            graphics.fillRect(0, 128 - 15, 128, 15);
        }


        this.menuFont.drawString(graphics, this.canvas.texts[55].toCharArray(), 64, 4 + this.menuFont.lineHeight, Graphics.HCENTER | Graphics.VCENTER);

        drawFramedBox(graphics, 16, 25, 96, 76, (byte) 0);
        // With the icon the text starts at icon width + 5, else at x 25, in a 66-pixel wide box.
        if (this.menuIconSprite != null) {
            this.menuIconSprite.draw(graphics, 0, System.currentTimeMillis(), 4, 18, true, 0);
            this.smallFont.drawBox(graphics, this.canvas.messageText.toCharArray(),
                    this.menuIconSprite.frameWidth(0) + 5, 25 + this.smallFont.lineHeight, 66, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 6);
        } else {
            this.smallFont.drawBox(graphics, this.canvas.messageText.toCharArray(), 25, (25 + this.smallFont.lineHeight), 66, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 6);
        }
    }

    /**
     * Draw the level result with framed box, text items, and ranking info.
     */
    public final void drawLevelResult(final Graphics graphics) {
        // Builds the same framed mission box as drawMission, then adds a blue ranking panel under
        // it.
        setFullClip(graphics);
        for (int y = 0; y < 128; y += 16) {
            for (int x = 0; x < 128; x += 16) {
                graphics.drawImage(gridImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (headerImage != null) {
            graphics.drawImage(headerImage, 0, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0x2C3C7C);
            graphics.fillRect(0, 4, 128, this.menuFont.lineHeight * 2);
        }


        if (this.bottomBarImage != null) {
            graphics.drawImage(this.bottomBarImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.setColor(0x20211A);
            graphics.fillRect(0, 128 - 15, 128, 15);
        }


        this.menuFont.drawString(graphics, this.canvas.texts[43].toCharArray(), 64, 4 + this.menuFont.lineHeight, Graphics.HCENTER | Graphics.VCENTER);

        drawFramedBox(graphics, 16, 25, 96, 76, (byte) 0);
        if (this.canvas.optionEnabled) {
            if (this.menuIconSprite != null) {
                // Differs from drawMission only in the flag passed to the icon draw and in the
                // ranking panel below.
                this.menuIconSprite.draw(graphics, 2, System.currentTimeMillis(), 4, 18, false, 0);
                this.smallFont.drawBox(graphics, this.canvas.texts[41].toCharArray(),
                        4 + this.menuIconSprite.frameWidth(0), 25 + this.smallFont.lineHeight, 64, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 6);
            } else {
                this.smallFont.drawBox(graphics, this.canvas.texts[41].toCharArray(), 24, (25 + this.smallFont.lineHeight), 64, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 6);
            }
        } else {
            if (this.menuIconSprite != null) {
                this.menuIconSprite.draw(graphics, 1, System.currentTimeMillis(), 4, 18, false, 0);
                this.smallFont.drawBox(graphics, this.canvas.texts[42].toCharArray(),
                        4 + this.menuIconSprite.frameWidth(0), 25 + this.smallFont.lineHeight, 64, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 7);
            } else {
                this.smallFont.drawBox(graphics, this.canvas.texts[42].toCharArray(), 24, (25 + this.smallFont.lineHeight), 64, 76, Graphics.HCENTER | Graphics.VCENTER, 0, 7);
            }
        }
        // The blue box at y 76 is 42 tall and overlaps the red box's bottom, which ends at y 100,
        // so it is drawn after the mission text.
        drawFramedBox(graphics, 16, 76, 96, 42, (byte) 1);

        this.smallFont.drawString(graphics, this.canvas.texts[76].toCharArray(), 64, 76 + this.smallFont.lineHeight, Graphics.HCENTER | Graphics.TOP);

        // Only the first entry whose type is 9 is shown: four column headers from texts[70] to
        // texts[73] at x 40, 56, 72 and 88, and that entry's values at columns 1 to 4 one
        // small-font line below. Without a type-9 entry the panel holds just its title.
        for (byte b = 0; b < this.canvas.rankingEntries.length; ++b) {
            if (this.canvas.rankingEntries[b][0] == 9) {
                this.smallFont.drawString(graphics, this.canvas.texts[70].toCharArray(),
                        40, 76 + this.menuFont.lineHeight + this.smallFont.lineHeight * 2, Graphics.HCENTER | Graphics.VCENTER);
                this.smallFont.drawString(graphics, this.canvas.texts[71].toCharArray(),
                        56, 76 + this.menuFont.lineHeight + this.smallFont.lineHeight * 2, Graphics.HCENTER | Graphics.VCENTER);
                this.smallFont.drawString(graphics, this.canvas.texts[72].toCharArray(),
                        72, 76 + this.menuFont.lineHeight + this.smallFont.lineHeight * 2, Graphics.HCENTER | Graphics.VCENTER);
                this.smallFont.drawString(graphics, this.canvas.texts[73].toCharArray(),
                        88, 76 + this.menuFont.lineHeight + this.smallFont.lineHeight * 2, Graphics.HCENTER | Graphics.VCENTER);

                this.smallFont.drawString(graphics, ("" + this.canvas.rankingEntries[b][1]).toCharArray(),
                        40, 76 + this.menuFont.lineHeight + this.smallFont.lineHeight * 3, Graphics.HCENTER | Graphics.VCENTER);

                this.smallFont.drawString(graphics, ("" + this.canvas.rankingEntries[b][2]).toCharArray(),
                        56, 76 + this.menuFont.lineHeight + this.smallFont.lineHeight * 3, Graphics.HCENTER | Graphics.VCENTER);

                this.smallFont.drawString(graphics, ("" + this.canvas.rankingEntries[b][3]).toCharArray(),
                        72, 76 + this.menuFont.lineHeight + this.smallFont.lineHeight * 3, Graphics.HCENTER | Graphics.VCENTER);

                this.smallFont.drawString(graphics, ("" + this.canvas.rankingEntries[b][4]).toCharArray(),
                        88, 76 + this.menuFont.lineHeight + this.smallFont.lineHeight * 3, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }
    }

    /**
     * Draw the item counts screen: item icons in two columns with their counts.
     */
    public final void drawRaceTally(final Graphics graphics) {
        // Center static background
        drawBackdrop(graphics);
        // Icons draw at time 0, so each shows its first frame; the text positions are centred on
        // the icon's frame height.
        this.menuFont.drawString(graphics, this.canvas.texts[35].toCharArray(), 64, smallFont.lineHeight / 2, Graphics.HCENTER | Graphics.TOP);

        // Left column icons at x=15, right column icons at x=79
        int rowOffset = 0;
        // Each row places an icon at x 15 or 79 with its count at x 40 or 104. rowOffset grows by
        // 13 plus a line for the first two steps and 9 plus a line after that; with line height 8
        // the rows start at 0, 21, 42, 59 and 76 below y 24, and the score line at 93.
        iconSprite.draw(graphics, STAT_ROW1_LEFT, 0L, 15, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemCounts[STAT_ROW1_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW1_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        iconSprite.draw(graphics, STAT_ROW1_RIGHT, 0L, 79, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemCounts[STAT_ROW1_RIGHT]).toCharArray(),
                104, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW1_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 13 + smallFont.lineHeight;
        iconSprite.draw(graphics, STAT_ROW2_LEFT, 0L, 15, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemCounts[STAT_ROW2_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW2_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        iconSprite.draw(graphics, STAT_ROW2_RIGHT, 0L, 79, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemCounts[STAT_ROW2_RIGHT]).toCharArray(),
                104, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW2_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 13 + smallFont.lineHeight;
        iconSprite.draw(graphics, STAT_ROW3_LEFT, 0L, 15, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemCounts[STAT_ROW3_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW3_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        iconSprite.draw(graphics, STAT_ROW3_RIGHT, 0L, 79, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemCounts[STAT_ROW3_RIGHT]).toCharArray(),
                104, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW3_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 9 + smallFont.lineHeight;
        iconSprite.draw(graphics, STAT_ROW4_LEFT, 0L, 15, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemCounts[STAT_ROW4_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW4_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        iconSprite.draw(graphics, STAT_ROW4_RIGHT, 0L, 79, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemCounts[STAT_ROW4_RIGHT]).toCharArray(),
                104, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW4_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 9 + smallFont.lineHeight;
        iconSprite.draw(graphics, STAT_ROW5_LEFT, 0L, 15, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemCounts[STAT_ROW5_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW5_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 9 + smallFont.lineHeight;
        // The score line is offset with STAT_ROW4_RIGHT's frame height even though no icon sits on
        // that row.
        this.smallFont.drawString(graphics, (this.canvas.texts[46] + ": " + this.canvas.score).toCharArray(), 40,
                20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW4_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Draw the item stock screen: a balance line, then item icons in two columns with their stock.
     */
    public final void drawTotals(final Graphics graphics) {
        // Center static background
        drawBackdrop(graphics);
        // Same two-column layout as drawRaceTally, read from canvas.itemStock, with the rows
        // pushed down two lines to make room for the balance line.
        this.menuFont.drawString(graphics, this.canvas.texts[36].toCharArray(), 64, smallFont.lineHeight / 2, Graphics.HCENTER | Graphics.TOP);

        // The balance line is centred on the height of the first icon frame, matching the rows
        // below.
        this.smallFont.drawString(graphics, (this.canvas.texts[45] + ": " + this.canvas.balance).toCharArray(),
                15, 20 + smallFont.lineHeight / 2 + iconSprite.frameHeight(STAT_ROW1_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        // Item rows - two-column layout
        int rowOffset = smallFont.lineHeight * 2;
        iconSprite.draw(graphics, STAT_ROW1_LEFT, 0L, 15, 20 + rowOffset + smallFont.lineHeight / 2, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemStock[STAT_ROW1_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW1_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        iconSprite.draw(graphics, STAT_ROW1_RIGHT, 0L, 79, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemStock[STAT_ROW1_RIGHT]).toCharArray(),
                104, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW1_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 13 + smallFont.lineHeight;
        iconSprite.draw(graphics, STAT_ROW2_LEFT, 0L, 15, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemStock[STAT_ROW2_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW2_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        iconSprite.draw(graphics, STAT_ROW2_RIGHT, 0L, 79, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemStock[STAT_ROW2_RIGHT]).toCharArray(),
                104, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW2_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 13 + smallFont.lineHeight;
        iconSprite.draw(graphics, STAT_ROW3_LEFT, 0L, 15, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemStock[STAT_ROW3_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW3_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        iconSprite.draw(graphics, STAT_ROW3_RIGHT, 0L, 79, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemStock[STAT_ROW3_RIGHT]).toCharArray(),
                104, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW3_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 9 + smallFont.lineHeight;
        iconSprite.draw(graphics, STAT_ROW4_LEFT, 0L, 15, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemStock[STAT_ROW4_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW4_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        iconSprite.draw(graphics, STAT_ROW4_RIGHT, 0L, 79, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemStock[STAT_ROW4_RIGHT]).toCharArray(),
                104, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW4_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 9 + smallFont.lineHeight;
        iconSprite.draw(graphics, STAT_ROW5_LEFT, 0L, 15, 20 + smallFont.lineHeight / 2 + rowOffset, true, 0);
        this.smallFont.drawString(graphics, ("x " + this.canvas.itemStock[STAT_ROW5_LEFT]).toCharArray(),
                40, 20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW5_LEFT) / 2, Graphics.LEFT | Graphics.VCENTER);

        rowOffset += 9 + smallFont.lineHeight;
        this.smallFont.drawString(graphics, (this.canvas.texts[46] + ": " + this.canvas.score).toCharArray(), 40,
                20 + smallFont.lineHeight / 2 + rowOffset + iconSprite.frameHeight(STAT_ROW4_RIGHT) / 2, Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Draw ranking table.
     * Entries of type 9 blink, driven by blinkCounter.
     */
    public final void drawRankingTable(final Graphics graphics) {
        // Center static background
        drawBackdrop(graphics);

        // Title centered at top
        this.smallFont.drawString(graphics, this.canvas.texts[69].toCharArray(), 64, smallFont.lineHeight / 2, Graphics.HCENTER | Graphics.TOP);

        // First row y; each entry is drawn two small-font lines lower than the one before.
        int subtitleY = menuFont.lineHeight + smallFont.lineHeight * 2;

        // Right-aligned column header
        this.smallFont.drawString(graphics, this.canvas.texts[46].toCharArray(), (128 - smallFont.lineHeight), subtitleY,
                Graphics.TOP | Graphics.RIGHT);

        // Ranking entries
        int startIdx = this.canvas.rankingEntries.length - this.canvas.selectedItem - 1;
        int endIdx = this.canvas.rankingEntries.length - this.canvas.visibleItemCount - this.canvas.selectedItem;

        for (int i = startIdx; i >= endIdx; --i) {
            int valueMargin = smallFont.lineHeight * 2;
            subtitleY += smallFont.lineHeight * 2;
            // Type-9 rows blink: they are drawn only while blinkCounter is above 4. The counter
            // steps once per type-9 row drawn and wraps to 0 after passing 10. That gives an
            // 11-step cycle that shows the row on 6 steps (5 to 10).
            if (this.canvas.rankingEntries[i][0] != 9
                    || (this.canvas.rankingEntries[i][0] == 9 && this.blinkCounter > 4)) {
                // The label text is chosen by type (texts[59 + type]) and the value comes from
                // column 5.
                this.smallFont.drawString(graphics, this.canvas.texts[59 + this.canvas.rankingEntries[i][0]].toCharArray(),
                        15, subtitleY, Graphics.TOP | Graphics.LEFT);
                this.smallFont.drawString(graphics, ("" + this.canvas.rankingEntries[i][5]).toCharArray(),
                        128 - valueMargin, subtitleY, Graphics.TOP | Graphics.RIGHT);
            }
            if (this.canvas.rankingEntries[i][0] == 9 && ++this.blinkCounter > 10) {
                this.blinkCounter = 0;
            }
        }

        // One arrow shows when the window is not at its first position and the other when
        // selectedItem is not pageCount - 1; each uses its own 13x13 clip into the arrows image.
        if (this.canvas.selectedItem != 0) {
            graphics.setClip(58, 110, 13, 13);
            graphics.drawImage(this.arrowsImage, 46, 116, Graphics.LEFT | Graphics.VCENTER);
        }

        if (this.canvas.selectedItem != this.canvas.pageCount - 1) {
            graphics.setClip(58, 110 + 10, 13, 13);
            graphics.drawImage(this.arrowsImage, 58, 110 + 10, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Draw centered message text with background.
     * Renders a wrapped, vertically centered message using the menu font.
     */
    public final void drawCenteredText(final Graphics graphics, final char[] msg) {
        // Wraps the message to 118 pixels and centres the block around y 64.
        drawBackdrop(graphics);

        // Split text for display
        int lineCount = menuFont.wrap(msg, 118).length;
        // Height is (2n + 1) lines for n wrapped lines; with 2 lines and line height 10 that is
        // 50, so the block starts at y 39.
        int totalHeight = lineCount * menuFont.lineHeight + (lineCount + 1) * menuFont.lineHeight;
        this.menuFont.drawWrapped(graphics, msg, 5, 64 - totalHeight / 2,
                118, totalHeight, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draw a bordered box with fill.
     * Renders a white-bordered rectangle with a colored fill.
     *
     * @param graphics
     * @param x      x position of box
     * @param y      y position of box
     * @param width  width of box
     * @param height height of box
     * @param type   fill type: 0 = red fill, 1 = blue fill
     */
    private static void drawFramedBox(final Graphics graphics, int x, int y, int width, int height,
                                      final byte type) {
        // Paints a white rectangle one pixel larger on each side, then the fill inside it, leaving
        // a one-pixel white border. For 16,25,96,76 the border spans 15..112 by 24..101. Any type
        // other than 0 or 1 draws nothing and leaves the clip unchanged.
        if (type == 0) {
            graphics.setClip((x - 1), (y - 1), (width + 2), (height + 2));
            graphics.setColor(0xFFFFFF);
            graphics.fillRect((x - 1), (y - 1), (width + 2), (height + 2));
            graphics.setColor(0x920221);
            graphics.fillRect(x, y, width, height);
        } else if (type == 1) {
            graphics.setClip((x - 1), (y - 1), (width + 2), (height + 2));
            graphics.setColor(0xFFFFFF);
            graphics.fillRect((x - 1), (y - 1), (width + 2), (height + 2));
            graphics.setColor(0x2C3C7C);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Draw random rays radiating from the center of the given area.
     */
    private void drawSunburst(final Graphics graphics, int x, int y, int width, int height)
    {
        // Radius is half the larger side, so a 128x128 area gives 64 and a diameter of 128.
        int radius;
        if (width / 2 > height / 2)
        {
            radius = width / 2;
        } else
        {
            radius = height / 2;
        }
        graphics.setColor(GameCanvas.makeColor(44, 0, 100));
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        int diameter = radius * 2;
        graphics.setClip(x, y, width, height);
        // Each of five rays picks a random inner length and direction, then mirrors the line into
        // all four quadrants around the centre, giving 20 lines; a new call picks new rays, so the
        // burst changes every frame.
        for (int ray = 0; ray < 5; ray++)
        {
            int innerLength = canvas.randomRange(15, diameter / 2);
            int percent = canvas.randomRange(0, 100);
            // outerX and innerX are taken at the same percent of the two lengths so the inner and
            // outer ends of a ray lie on one line from the centre.
            int outerX = GameCanvas.scale(diameter, 0, percent, 100);
            int outerY = arcHeight(outerX, diameter, 0, 0);
            int innerX = GameCanvas.scale(innerLength, 0, percent, 100);
            int innerY = arcHeight(innerX, innerLength, 0, 0);
            graphics.drawLine(centerX - outerX, centerY - outerY, centerX - innerX, centerY - innerY);
            graphics.drawLine(centerX - outerX, centerY + outerY, centerX - innerX, centerY + innerY);
            graphics.drawLine(centerX + outerX, centerY - outerY, centerX + innerX, centerY - innerY);
            graphics.drawLine(centerX + outerX, centerY + outerY, centerX + innerX, centerY + innerY);
        }
    }

    // Integer square root of r^2 + 2*cx + 2*cy - cy^2 - cx^2 - x^2
    private int arcHeight(int x, int r, int cx, int cy)
    {
        // With cx and cy both 0, as drawSunburst passes, the argument reduces to r*r - x*x, so the
        // result is the height of the circle of radius r above offset x.
        return GameCanvas.sqrt(r * r + 2 * cx + 2 * cy - cy * cy - cx * cx - x * x);
    }

    /**
     * Common menu background: a dark fill over the whole screen, with the backdrop image centred
     * on it when one is set.
     */
    private void drawBackdrop(final Graphics graphics)
    {
        setFullClip(graphics);
        graphics.setColor(0x20211A);
        graphics.fillRect(0, 0, 128, 128);
        if (backdropImage != null)
        {
            graphics.drawImage(backdropImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Soft-key labels sit on the bottom edge, anchored just below it at y 129, left-aligned at x 2
     * and right-aligned at x 126; a null label is skipped.
     */
    public final void drawSoftKeys(final Graphics graphics, final String left, final String right)
    {
        if (left != null)
        {
            smallFont.drawString(graphics, left.toCharArray(), 2, 129, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null)
        {
            smallFont.drawString(graphics, right.toCharArray(), 126, 129, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Loads the 17 race assets as one progress batch and then creates the player car. levelMap
     * must exist before loadAsset(3), and the car and wheel sprites must be loaded before the
     * RaceCar constructor receives them.
     */
    private void initGameSession()
    {
        canvas.loadingState = 1;
        // 17 matches the number of loadAsset calls below, so the bar ends full.
        canvas.renderer.setProgressTotal(17);
        loadAsset(1);
        loadAsset(2);
        loadAsset(4);
        loadAsset(3);
        loadAsset(26);
        loadAsset(17);
        loadAsset(18);
        loadAsset(27);
        loadAsset(30);
        loadAsset(33);
        loadAsset(21);
        loadAsset(22);
        loadAsset(20);
        loadAsset(23);
        loadAsset(28);
        loadAsset(29);
        loadAsset(16);
        // initRace runs after all loads, so it sees the level map and sprites ready.
        canvas.initRace();
        // The car starts midway between map points 2 and 3 in x, at point 3's height; the sum is
        // halved as a long before FixedPoint.toInt.
        canvas.playerCar = new RaceCar(canvas, carSprite, wheelsSprite,
                FixedPoint.toInt((levelMap.coordX[3] + levelMap.coordX[2]) / 2L), FixedPoint.toInt(levelMap.coordY[3]), 0, levelMap);
    }

    /**
     * Releases the race assets with the same id list and progress count as initGameSession, then
     * drops the player car so the collector can reclaim it.
     */
    public final void unloadGameAssets()
    {
        canvas.loadingState = 1;
        canvas.renderer.setProgressTotal(17);
        unloadAsset(1);
        unloadAsset(2);
        unloadAsset(4);
        unloadAsset(3);
        unloadAsset(26);
        unloadAsset(17);
        unloadAsset(18);
        unloadAsset(27);
        unloadAsset(30);
        unloadAsset(33);
        unloadAsset(21);
        unloadAsset(22);
        unloadAsset(20);
        unloadAsset(23);
        unloadAsset(28);
        unloadAsset(29);
        unloadAsset(16);
        canvas.playerCar = null;
        System.gc();
    }

    /**
     * Clears the field for one id and counts a progress step; ids without a case only count the
     * step. carSprite has no case, so it stays in memory until the next loadAsset(2) replaces it.
     */
    public final void unloadAsset(final int id)
    {
        switch (id)
        {
            case 0:
                splashImage = null;
                break;

            case 1:
                wheelsSprite = null;
                break;

            case 3:
                // tileMap is cleared with the tile image, and loadAsset(3) rebuilds both.
                levelMap.tileImage = null;
                // The tile map is dropped too, because it is built from the tile image by
                // loadTiles.
                levelMap.tileMap = null;
                break;

            case 4:
                backgroundImage = null;
                break;

            case 5:
                menuFont = null;
                break;

            case 6:
                smallFont = null;
                break;

            case 7:
                coverImage = null;
                break;

            case 9:
                logoImage = null;
                break;

            case 10:
                cursorImage = null;
                break;

            case 11:
                // Each element is cleared before the array itself, so no image stays reachable
                // through an old reference to the array.
                if (carImages != null)
                {
                    for (int i = 0; i < carImages.length; i++)
                    {
                        carImages[i] = null;
                    }
                    carImages = null;
                }
                break;

            case 12:
                if (titleImages != null)
                {
                    for (int i = 0; i < titleImages.length; i++)
                    {
                        titleImages[i] = null;
                    }
                    titleImages = null;
                }
                break;

            case 16:
                collisionSprite = null;
                break;

            case 17:
                truckSprite = null;
                break;

            case 18:
                carsSprite = null;
                break;

            case 33:
                particleSprite = null;
                break;

            case 34:
                arrowsImage = null;
                break;
        }
        // Runs the collector after every id, so a long unload batch triggers one collection per
        // step.
        System.gc();
        ++progressCount;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }

    /**
     * Draws nothing at all while the splash image is not loaded, so the previous frame stays on
     * screen.
     */
    public final void drawSplash(final Graphics graphics)
    {
        setFullClip(graphics);
        if (splashImage != null)
        {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Requires loadAsset(7) first; coverImage is not checked for null.
     */
    public final void drawCover(final Graphics graphics)
    {
        setFullClip(graphics);
        graphics.drawImage(coverImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Race frame, back to front: background, foreground terrain, map sprites, flag, car, a second
     * flag copy, distance bar, bottom bar, then the HUD text on top.
     */
    public final void drawRace(final Graphics graphics, final RaceCar car)
    {
        setFullClip(graphics);
        drawRaceBackground(graphics, car);
        setFullClip(graphics);
        // Terrain scrolls with the car; the map is offset by 120 minus the car's x, while the flag
        // uses 64 minus the car's x.
        levelMap.renderForeground(graphics, -FixedPoint.toInt(car.posX) + 120, 0);
        setFullClip(graphics);
        levelMap.renderSprites(graphics, car.posX);
        setFullClip(graphics);
        // Adding scrollX to a world x gives a screen x, so a point at the car's own x lands at
        // screen x 64.
        int scrollX = -FixedPoint.toInt(car.posX) + 64;
        // The flag stands two car body lengths before the last map point. Map y counts up from the
        // screen bottom, hence 128 - y. Anchored at its bottom centre, the image rests on the
        // ground.
        graphics.drawImage(flagImage, FixedPoint.toInt(levelMap.coordX[levelMap.coordX.length - 1] - 2L * car.bodyLength) + scrollX,
                128 - FixedPoint.toInt(levelMap.coordY[levelMap.coordX.length - 1]) + 1, Graphics.HCENTER | Graphics.BOTTOM);
        // The car blinks (drawn every other frame) until its blink time has passed
        if (System.currentTimeMillis() > car.blinkUntil || car.frameCounter % 2 == 0)
        {
            car.draw(graphics);
        }
        // Counts every frame, blinking or not, so the even/odd test always has a fresh value.
        car.frameCounter++;
        setFullClip(graphics);
        // The second flag copy 16 pixels to the right is drawn after the car, so the car passes
        // between the two.
        graphics.drawImage(flagImage, FixedPoint.toInt(levelMap.coordX[levelMap.coordX.length - 1] - 2L * car.bodyLength) + scrollX + 16,
                128 - FixedPoint.toInt(levelMap.coordY[levelMap.coordX.length - 1]) + 1, Graphics.HCENTER | Graphics.BOTTOM);
        // The distance bar draws before the bottom bar and HUD, which cover it where they overlap.
        drawDistanceBar(graphics);
        setFullClip(graphics);
        if (bottomBarImage != null)
        {
            graphics.drawImage(bottomBarImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
        } else
        {
            graphics.setColor(0x20211A);
            graphics.fillRect(0, 113, 128, 15);
        }
        drawHud(graphics);
    }

    /**
     * Frame after the race ends: background, ground and car without the flag, HUD or blinking, and
     * the race-over message in colour set 1.
     */
    public final void drawRaceOver(final Graphics graphics, final RaceCar car)
    {
        setFullClip(graphics);
        drawRaceBackground(graphics, car);
        setFullClip(graphics);
        levelMap.renderGround(graphics, -FixedPoint.toInt(car.posX) + 120);
        setFullClip(graphics);
        int scrollX = -FixedPoint.toInt(car.posX) + 64;
        car.draw(graphics);
        // scrollLimit grows by at most 192 per frame once the car is more than the limit away from
        // x 64. With posX 300, scrollX is -236, so a limit of 64 becomes 256.
        if (Math.abs(scrollX) > scrollLimit)
        {
            scrollLimit += 192;
        }
        setFullClip(graphics);
        if (bottomBarImage != null)
        {
            graphics.drawImage(bottomBarImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
        } else
        {
            graphics.setColor(0x20211A);
            graphics.fillRect(0, 113, 128, 15);
        }
        // Colour set 1 is left selected on menuFont after this frame.
        menuFont.setColorSet(1);
        menuFont.drawBox(graphics, this.canvas.texts[74].toCharArray(), 5, 42, 118, 42, Graphics.HCENTER | Graphics.VCENTER, 0, 3);
    }

    /**
     * Top HUD: a label row at half a menu line and a value row at two lines, for the timer at x
     * 48, the score right-aligned at x 123, and the health label at x 8 with the bar under it.
     */
    private void drawHud(final Graphics graphics)
    {
        setFullClip(graphics);
        smallFont.drawString(graphics, this.canvas.texts[56].toCharArray(), 48, menuFont.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
        // raceTimer.format(4) gives the text for the timer value.
        smallFont.drawString(graphics, this.canvas.raceTimer.format(4).toCharArray(), 48, 2 * menuFont.lineHeight, Graphics.TOP | Graphics.LEFT);
        smallFont.drawString(graphics, this.canvas.texts[57].toCharArray(), 123, menuFont.lineHeight / 2, Graphics.TOP | Graphics.RIGHT);
        smallFont.drawString(graphics, String.valueOf(this.canvas.score).toCharArray(), 123, 2 * menuFont.lineHeight, Graphics.TOP | Graphics.RIGHT);
        smallFont.drawString(graphics, this.canvas.texts[58].toCharArray(), 8, menuFont.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
        setFullClip(graphics);
        // Health bar image at 2.5 menu lines, under the health label.
        graphics.drawImage(healthBarImage, 8, 5 * menuFont.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
        // Covers the lost part of the health bar
        graphics.fillRect(9 + this.canvas.damage * 32 / (RaceCar.armorRatings[this.canvas.selectedCar - 1] * 100 / 7),
                5 * menuFont.lineHeight / 2 + 1,
                32 - this.canvas.damage * 32 / (RaceCar.armorRatings[this.canvas.selectedCar - 1] * 100 / 7), 2);
    }

    /**
     * Progress bar under the HUD: a red strip with a black outline and a moving distance icon.
     */
    private void drawDistanceBar(final Graphics graphics)
    {
        // With menu line height 8 this gives y 36; the strip then covers y 34 to 37.
        int barY = 5 * menuFont.lineHeight / 2 + 1 + 15;
        setFullClip(graphics);
        graphics.setColor(0xFF0000);
        graphics.fillRect(25, barY - 2, 78, 4);
        graphics.setColor(0x000000);
        graphics.drawRect(24, barY - 2, 79, 4);
        // The marker is the car's x scaled into 76 pixels of map width segmentCount * 16. With 50
        // segments (800 units) and the car at 400, it sits 38 pixels in.
        int markerX = FixedPoint.toInt(this.canvas.playerCar.posX) * 76 / (levelMap.segmentCount * 16);
        distanceIconSprite.draw(graphics, 0, System.currentTimeMillis(), 25 + markerX, barY, true, 0);
    }

    /**
     * Unlock screen: the logo, an announcement text and the newly unlocked car with its title.
     * unlockedCar is 1-based.
     */
    public final void drawUnlockScreen(final Graphics graphics)
    {
        drawBackdrop(graphics);
        if (logoImage != null)
        {
            graphics.drawImage(logoImage, 64, 3, Graphics.HCENTER | Graphics.TOP);
        }
        setFullClip(graphics);
        menuFont.setColorSet(1);
        // The text box leaves smallFont.lineSpacing at the left and is 128 minus four line
        // spacings wide, four lines tall, starting just under the logo.
        smallFont.drawBox(graphics, this.canvas.texts[75].toCharArray(), smallFont.lineSpacing,
                logoImage.getHeight() + smallFont.lineSpacing, 128 - 2 * smallFont.lineSpacing * 2, smallFont.lineHeight * 4, Graphics.HCENTER | Graphics.TOP, 0,
                3);
        setFullClip(graphics);
        // The car sits two menu lines plus 10 below the logo, and the title three lines plus the
        // car's height below the logo, so the title follows the car image's actual height.
        graphics.drawImage(carImages[this.canvas.unlockedCar - 1], 64,
                logoImage.getHeight() + menuFont.lineSpacing + menuFont.lineHeight * 2 + 10, Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(titleImages[this.canvas.unlockedCar - 1], 64,
                logoImage.getHeight() + menuFont.lineSpacing + menuFont.lineHeight * 3 + carImages[this.canvas.unlockedCar - 1].getHeight(), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draw the race background image, or a plain fill if it is not loaded.
     */
    private void drawRaceBackground(final Graphics graphics, RaceCar car) {
        // The fallback fill covers the whole screen so no earlier frame shows through.
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0x4A608D);
            graphics.fillRect(0, 0, 128, 128);
        }
    }

    /**
     * Reset clip to full 128x128 screen region.
     * Used throughout draw methods to clear previous clip.
     */
    public static void setFullClip(final Graphics graphics) {
        // Every draw in this class assumes a 128x128 screen; this clip matches that size.
        graphics.setClip(0, 0, 128, 128);
    }

    // ============================================================
    // MISC HELPERS
    // ============================================================

    public final void newGame() {
        // The old map is dropped and the collector run before the new LevelMap is built, so both
        // never need to be in memory together.
        this.levelMap = null;
        System.gc();
        if (this.levelMap == null) {
            this.levelMap = new LevelMap(this);
        }
        // initGameSession needs levelMap to exist, which is why the map is created first.
        this.initGameSession();

        // Reset stats
        this.canvas.itemCounts = new int[STAT_COUNT];
        for (int i = 0; i < STAT_COUNT; ++i) {
            this.canvas.itemCounts[i] = 0;
        }

        // These flags are reset after initGameSession, which also calls canvas.initRace.
        this.canvas.raceFinished = false;
        this.canvas.optionEnabled = false;
        // playerCar is created inside initGameSession, so this line must come after it.
        this.canvas.playerCar.lastCheckpoint = -1;
    }
}
