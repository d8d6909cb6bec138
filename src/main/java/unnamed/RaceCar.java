package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player's truck: it drives along the level's terrain line, jumps, crushes the level objects
 * it touches and takes damage from firing turrets and explosions. Positions are fixed point with
 * 10 fraction bits, y counting up from the screen bottom.
 */
public final class RaceCar
{
    public static int[] speedRatings = {3, 4, 4, 5, 6, 6, 7, 8, 9, 10};
    public static int[] armorRatings = {3, 5, 4, 6, 5, 7, 6, 8, 7, 9};
    public static int[] handlingRatings = {3, 3, 5, 4, 6, 5, 7, 6, 8, 9};
    // Points for the object kinds, in the order of the stat slots 0 to 8.
    private static final int[] POINTS = {100, 150, 120, 300, 50, 60, 70, 200, 250};
    // Acceleration a frame at speed rating 3. It grows with the rating, which the truck stats
    // screen shows in its third bar.
    private static final int ACCELERATION = 96;
    private static final int BRAKING = 192;
    private static final int FRICTION = 16;
    private static final int GRAVITY = 128;
    private static final int BLINK_MS = 1500;

    public long posX;
    public long bodyLength;
    public long blinkUntil;
    public int frameCounter;
    public int lastCheckpoint = -1;
    long posY;
    private long speedX;
    long speedY;
    private GameCanvas canvas;
    private SpriteAnimation body;
    private SpriteAnimation wheels;
    private LevelMap map;

    public RaceCar(GameCanvas canvas, SpriteAnimation body, SpriteAnimation wheels, int x, int y, int speed, LevelMap map)
    {
        this.canvas = canvas;
        this.body = body;
        this.wheels = wheels;
        this.map = map;
        posX = (long) x << 10;
        posY = (long) y << 10;
        speedX = (long) speed << 10;
        bodyLength = (long) body.frameWidth(0) << 10;
    }

    /** The ground height under the truck; it also moves lastCheckpoint to the segment it is on. */
    private long groundY()
    {
        long[] xs = map.coordX;
        int segment = Math.max(lastCheckpoint, 0);
        while (segment < xs.length - 2 && posX >= xs[segment + 1]) {
            segment++;
        }
        while (segment > 0 && posX < xs[segment]) {
            segment--;
        }
        lastCheckpoint = segment;
        long[] ys = map.coordY;
        return ys[segment] + (ys[segment + 1] - ys[segment]) * (posX - xs[segment]) / (xs[segment + 1] - xs[segment]);
    }

    /** One frame of driving and collisions; true once the truck has passed the flag. */
    public boolean update()
    {
        int truck = canvas.selectedCar - 1;
        long topSpeed = (speedRatings[truck] * 3 / 4 + 1) << 10;
        DriveControls held = canvas.world;
        if (held.moveRight) {
            speedX = Math.min(speedX + ACCELERATION * speedRatings[truck] / 3, topSpeed);
        } else if (held.moveLeft) {
            speedX = speedX > 0 ? speedX - BRAKING : Math.max(speedX - ACCELERATION / 2, -topSpeed / 4);
        } else if (held.moveDown) {
            speedX = speedX > 0 ? Math.max(speedX - BRAKING, 0) : Math.min(speedX + BRAKING, 0);
        } else {
            speedX = speedX > 0 ? Math.max(speedX - FRICTION, 0) : Math.min(speedX + FRICTION, 0);
        }
        long[] xs = map.coordX;
        posX = Math.max(xs[0], Math.min(posX + speedX, xs[xs.length - 1] - 1));
        long ground = groundY();
        if (posY <= ground && speedY <= 0) {
            posY = ground;
            speedY = held.moveUp ? (handlingRatings[truck] + 8) * 192 : 0;
        }
        if (posY > ground || speedY > 0) {
            posY += speedY;
            speedY -= GRAVITY;
            if (posY < ground) {
                posY = ground;
                speedY = 0;
            }
        }
        collide();
        return posX >= xs[xs.length - 1] - 2 * bodyLength;
    }

    private boolean touches(int[] positions, int i, int width, int height)
    {
        // Objects are placed as LevelMap's renderSprites draws them, against the truck at x 64.
        int top = 128 - FixedPoint.toInt(posY) - height();
        return positions[i] != -1 && LevelMap.overlaps(120 - FixedPoint.toInt(posX) + positions[i], 320 - positions[i + 1], width,
                height, 64 - body.frameWidth(0) / 2, top, body.frameWidth(0), height());
    }

    private int height()
    {
        return body.frameHeight(0) + wheels.frameHeight(0) / 2;
    }

    private void crush(int kind)
    {
        canvas.itemCounts[kind]++;
        canvas.score += POINTS[kind];
    }

    private void hurt(int amount, long now)
    {
        if (now >= blinkUntil) {
            canvas.damage += amount;
            blinkUntil = now + BLINK_MS;
        }
    }

    /** Moves the touched objects of one list to their crushed animation band and counts them. */
    private void crushMovers(int[] positions, byte[] states, int crushed, int width, int height, int kind)
    {
        for (int i = 0; i < positions.length; i += 2) {
            if (states[i / 2] < crushed && touches(positions, i, width, height)) {
                states[i / 2] = (byte) crushed;
                crush(kind);
            }
        }
    }

    /**
     * The effect objects of one list that the truck touches are counted as the kind and play their
     * effect at their origin from now; true when one was touched.
     */
    private boolean hitEffects(int[] positions, long[] times, int[] origins, int width, int height, int kind, long now)
    {
        boolean hit = false;
        for (int i = 0; i < positions.length; i += 2) {
            if (touches(positions, i, width, height)) {
                origins[i] = positions[i];
                origins[i + 1] = positions[i + 1];
                times[i] = now;
                positions[i] = -1;
                crush(kind);
                hit = true;
            }
        }
        return hit;
    }

    private void collide()
    {
        long now = System.currentTimeMillis();
        LevelMap m = map;
        crushMovers(m.enemyPositions, m.enemyStates, 10, 32, 32, 0);
        crushMovers(m.flyerPositions, m.flyerStates, 10, 32, 22, 1);
        crushMovers(m.walkerPositions, m.walkerStates, 20, 32, 39, 2);
        for (int i = 0; i < m.turretPositions.length; i += 2) {
            // A turret is idle for 20 frames, then fires for 20; crushed it stays at 40.
            if (m.turretStates[i / 2] < 40) {
                m.turretStates[i / 2] = (byte) ((m.turretStates[i / 2] + 1) % 40);
                if (touches(m.turretPositions, i, 79, 42)) {
                    if (m.turretStates[i / 2] >= 20) {
                        hurt(10, now);
                    } else {
                        m.turretStates[i / 2] = 40;
                        crush(3);
                    }
                }
            }
        }
        hitEffects(m.hitPositions, m.hitTimes, m.hitOrigins, 24, 21, 4, now);
        hitEffects(m.popupPositions, m.popupTimes, m.popupOrigins, 16, 18, 5, now);
        hitEffects(m.sparkPositions, m.sparkTimes, m.sparkOrigins, 18, 18, 6, now);
        if (hitEffects(m.explosionPositions, m.explosionTimes, m.explosionOrigins, 18, 18, 7, now)) {
            hurt(15, now);
        }
        for (int i = 0; i < m.pickupPositions.length; i += 2) {
            if (touches(m.pickupPositions, i, 16, 18)) {
                // The pickup drifts right and rises from where it was, a second sprite falls.
                m.pickupOffsets[i] = m.pickupFallY[i] = m.pickupPositions[i];
                m.pickupOffsets[i + 1] = m.pickupFallY[i + 1] = m.pickupBaseY[i / 2] = m.pickupPositions[i + 1];
                m.pickupTimes[i] = now;
                m.pickupPositions[i] = -1;
                crush(8);
            }
        }
    }

    /** Draws the truck at screen x 64, its body over its two wheels. */
    public void draw(Graphics g)
    {
        int width = body.frameWidth(0);
        int wheelSize = wheels.frameHeight(0);
        int bottom = 128 - FixedPoint.toInt(posY);
        long turn = FixedPoint.toInt(posX) * 8L;
        body.draw(g, 0, System.currentTimeMillis(), 64 - width / 2, bottom - height(), true, 0);
        wheels.draw(g, 0, turn, 64 - width / 2, bottom - wheelSize, true, 0);
        wheels.draw(g, 0, turn, 64 + width / 2 - wheels.frameWidth(0), bottom - wheelSize, true, 0);
    }
}
