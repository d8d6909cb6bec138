/*
 * Tests the race physics and the end-of-race screens on one canvas, which the class setup brings
 * to the mission box of level 1. Tests a to d reset the race with fresh() and call the car's
 * update directly, steering through the world's move flags. Tests e to h use key presses and state
 * numbers, and each of f to h starts where the previous test stopped. Positions are fixed point
 * with 10 fractional bits, so 20 << 10 is 20 level units.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
    static GameCanvas canvas;
    static RaceCar car;
    static LevelMap map;

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = Phone.start();
        Phone.toMenu(canvas);
        Phone.toMission(canvas);
    }

    /** A new race on level 1 that the test drives itself, while the game waits in the mission box. */
    static void fresh()
    {
        canvas.renderer.newGame();
        car = canvas.playerCar;
        map = canvas.renderer.levelMap;
    }

    static long drive(int frames)
    {
        // Returns the change in posX over the last frame only, which is the speed at the end of
        // the run; with zero frames it returns 0.
        long last = car.posX;
        long step = 0;
        for (int i = 0; i < frames; i++) {
            car.update();
            step = car.posX - last;
            last = car.posX;
        }
        return step;
    }

    static long flag()
    {
        // The finish line is the last terrain point less two of the truck's body lengths.
        return map.coordX[map.coordX.length - 1] - 2 * car.bodyLength;
    }

    /** Puts the truck on the ground where it touches an object at level x. */
    static void moveTo(int objectX)
    {
        car.posX = (long) (objectX + 50) << 10;
        car.posY = 0;
    }

    @Test
    public void a_truckAcceleratesBrakesReversesAndJumps() throws Exception
    {
        fresh();
        canvas.world.moveRight = true;
        long early = drive(3);
        long top = drive(57);
        assertTrue(early < top);
        // One more frame gives the same step, so top speed is reached within the first 60 frames.
        assertEquals(top, drive(1));
        assertTrue(car.lastCheckpoint > 2);
        canvas.world.moveRight = false;
        canvas.world.moveLeft = true;
        long back = drive(80);
        // Reversing moves backward, at no more than a quarter of top speed.
        assertTrue(back < 0 && -back <= top / 4);
        canvas.world.moveLeft = false;
        canvas.world.moveDown = true;
        // Braking for 20 frames brings the truck to a full stop.
        assertEquals(0, drive(20));
        canvas.world.moveDown = false;
        long ground = car.posY;
        canvas.world.moveUp = true;
        drive(5);
        canvas.world.moveUp = false;
        // posY grows upward, so a jump raises it, and 60 frames later the truck lands at exactly
        // the same height.
        assertTrue(car.posY > ground);
        drive(60);
        assertEquals(ground, car.posY);
    }

    @Test
    public void b_topSpeedFollowsTheTrucksRating() throws Exception
    {
        fresh();
        canvas.world.moveRight = true;
        long slow = drive(40);
        fresh();
        // selectedCar changes after fresh(), so the faster run shows that update reads the rating
        // on each frame. It is set back to 1 for the later tests.
        canvas.selectedCar = 10;
        canvas.world.moveRight = true;
        long fast = drive(40);
        canvas.selectedCar = 1;
        canvas.world.moveRight = false;
        assertTrue(fast > slow);
    }

    @Test
    public void c_everyKindOfObjectIsCrushedAndCounted() throws Exception
    {
        fresh();
        canvas.world.moveRight = true;
        canvas.world.moveUp = true;
        // Holds RIGHT and UP until update returns true at the finish, or until 2000 frames have
        // passed.
        for (int i = 0; i < 2000 && !car.update(); i++) {
        }
        canvas.world.moveRight = false;
        canvas.world.moveUp = false;
        for (int kind = 0; kind < 9; kind++) {
            assertTrue("kind " + kind, canvas.itemCounts[kind] > 0);
        }
        assertTrue(canvas.score >= 1300);
        // The first object of each list must end in the state the test expects once it is crushed;
        // hits and pickups are instead marked -1.
        assertEquals(10, map.enemyStates[0]);
        assertEquals(10, map.flyerStates[0]);
        assertEquals(20, map.walkerStates[0]);
        assertEquals(40, map.turretStates[0]);
        assertEquals(-1, map.hitPositions[0]);
        assertTrue(map.hitTimes[0] > 0 && map.hitOrigins[0] > 0);
        assertTrue(map.popupTimes[0] > 0 && map.sparkTimes[0] > 0 && map.explosionTimes[0] > 0);
        assertEquals(-1, map.pickupPositions[0]);
        assertTrue(map.pickupOffsets[0] > 0 && map.pickupBaseY[0] > 0);
    }

    @Test
    public void d_explosionsAndFiringTurretsHurtButNotWhileBlinking() throws Exception
    {
        fresh();
        moveTo(map.explosionPositions[0]);
        drive(1);
        assertEquals(15, canvas.damage);
        assertTrue(car.blinkUntil > System.currentTimeMillis());
        // State 25 is set by hand so that the turret fires. While the truck blinks the contact
        // does nothing, and once blinkUntil is cleared the same contact adds 10 damage.
        map.turretStates[0] = 25;
        moveTo(map.turretPositions[0]);
        drive(1);
        assertEquals(15, canvas.damage);
        car.blinkUntil = 0;
        drive(1);
        assertEquals(25, canvas.damage);
        assertTrue(map.turretStates[0] < 40);
    }

    @Test
    public void e_passingTheFlagCompletesTheLevelAndSavesProgress() throws Exception
    {
        fresh();
        // The truck starts 20 units short of the flag, so the first frame does not finish and the
        // loop runs until it does.
        car.posX = flag() - (20 << 10);
        canvas.world.moveRight = true;
        assertFalse(car.update());
        for (int i = 0; i < 100 && !car.update(); i++) {
        }
        canvas.world.moveRight = false;
        assertTrue(car.posX >= flag());
        Phone.press(canvas, Canvas.FIRE);
        Phone.reach(canvas, 5);
        assertEquals(1, canvas.resultType);
        assertTrue(canvas.raceFinished);
        Phone.reach(canvas, 7);
        Phone.press(canvas, Canvas.FIRE, 8);
        Phone.press(canvas, Canvas.FIRE, 9);
        // Saving turns the collected items into the stock and the score into the balance.
        assertArrayEquals(canvas.itemCounts, canvas.itemStock);
        assertEquals(canvas.score, canvas.balance);
        Phone.press(canvas, Canvas.FIRE, 18);
        assertTrue(canvas.optionEnabled);
        int[] player = player(canvas);
        // The player's ranking row holds 9, level 1, the stock total, 2, the score and the
        // balance.
        assertArrayEquals(new int[] {9, 1, sum(canvas.itemStock), 2, canvas.score, canvas.balance}, player);
        Phone.press(canvas, Canvas.FIRE, 19);
        assertEquals(2, canvas.unlockedCar);
        assertEquals(2, canvas.unlockedLevels);
        Phone.press(canvas, Canvas.FIRE, 11);
        assertNull(canvas.playerCar);

        GameCanvas again = new GameCanvas(Phone.midlet);
        assertEquals(2, again.unlockedLevels);
        assertEquals(2, again.unlockedCar);
        assertEquals(canvas.balance, again.balance);
        assertArrayEquals(canvas.itemStock, again.itemStock);
        assertArrayEquals(canvas.bestTimes, again.bestTimes);
        assertArrayEquals(canvas.bestScores, again.bestScores);
        assertArrayEquals(player, player(again));
        assertEquals("2", TrialGateTest.trials());
        assertEquals(1, RecordStore.openRecordStore("PROGRESS", false).getNumRecords());
    }

    static int[] player(GameCanvas game)
    {
        int[] player = null;
        for (int i = 0; i < game.rankingEntries.length; i++) {
            player = game.rankingEntries[i][0] == 9 ? game.rankingEntries[i] : player;
        }
        return player;
    }

    static int sum(int[] values)
    {
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        return sum;
    }

    @Test
    public void f_aSecondCompletionUnlocksNothingButKeepsTheBetterScore() throws Exception
    {
        Phone.press(canvas, Canvas.FIRE, 14);
        car = canvas.playerCar;
        map = canvas.renderer.levelMap;
        // Placing the truck on the flag and forcing the score to 5000 finishes level 1 a second
        // time with a higher score.
        car.posX = flag();
        canvas.score = 5000;
        Phone.press(canvas, Canvas.FIRE);
        Phone.reach(canvas, 7);
        Phone.press(canvas, Canvas.FIRE, 8);
        Phone.press(canvas, Canvas.FIRE, 9);
        Phone.press(canvas, Canvas.FIRE, 18);
        Phone.press(canvas, Canvas.FIRE, 11);
        assertEquals(2, canvas.unlockedCar);
        assertEquals(2, canvas.unlockedLevels);
        assertTrue(canvas.bestScores[0] >= 5000);
    }

    @Test
    public void g_pauseFreezesTheRaceAndItsClock() throws Exception
    {
        Phone.press(canvas, Canvas.FIRE, 14);
        Phone.press(canvas, Canvas.FIRE, 4);
        // The key is only pressed, never released, so RIGHT stays held through the pause and
        // drives the truck again once the race resumes.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        Phone.waitFor(() -> canvas.raceTimer.format(4).equals("00:01"));
        Phone.press(canvas, GameCanvas.BACK);
        Phone.waitFor(() -> canvas.paused);
        long x = canvas.playerCar.posX;
        // stateTimer keeps counting while the game is paused, so 25 frames pass while neither the
        // truck nor the clock moves.
        Phone.frames(canvas, 25);
        assertEquals(x, canvas.playerCar.posX);
        assertEquals("00:01", canvas.raceTimer.format(4));
        Phone.reach(canvas, 4);
        Phone.press(canvas, GameCanvas.BACK);
        Phone.waitFor(() -> canvas.playerCar.posX > x);

        // Pausing the MIDlet lets go of RIGHT but keeps the game in race state 4.
        Phone.midlet.pauseApp();
        assertFalse(canvas.world.moveRight);
        assertEquals(4, canvas.state);
        Phone.midlet.startApp();
        assertSame(canvas, Phone.screen());
    }

    @Test
    public void h_damageAtTheArmorLimitWrecksTheTruck() throws Exception
    {
        // This damage is the value the test treats as the armor limit of the first truck, and it
        // ends the race with result type 2.
        canvas.damage = RaceCar.armorRatings[0] * 100 / 7;
        Phone.reach(canvas, 5);
        assertEquals(2, canvas.resultType);
        String best = canvas.bestTimes[0];
        Phone.reach(canvas, 7);
        Phone.press(canvas, Canvas.FIRE, 8);
        Phone.press(canvas, Canvas.FIRE, 9);
        Phone.press(canvas, Canvas.FIRE, 18);
        assertFalse(canvas.optionEnabled);
        Phone.press(canvas, Canvas.FIRE, 11);
        // A wreck saves no time: the level 1 best time is still the same object, and level 2 still
        // has none.
        assertSame(best, canvas.bestTimes[0]);
        assertNull(canvas.bestTimes[1]);
    }
}
