/*
 * Runs the game as a numbered state machine on one canvas. The constructor loads the text lines,
 * the saved progress and the ranking, then starts loading the menu assets under the loading
 * monitor. Each update() takes at most one queued key action, advances the current state, repaints
 * synchronously and sleeps out the rest of a 50 ms frame. paint() picks the renderer screen and
 * soft key labels for the same state. Key events arrive on the UI thread: each press is queued for
 * update(), and during the race presses and releases also set the held directions that RaceCar
 * reads. A finished or wrecked race is folded into the totals, the ranking and the record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import com.raldania.monsterjam.GameMIDlet;

/**
 * The game's screen and state machine: GameMIDlet's loop calls update() once a frame, and the
 * renderer draws the screen of the current state from the fields here.
 */
public class GameCanvas extends Canvas
{
    public static final int BACK = -7;
    private static final int FRAME_MS = 50;
    /**
     * Tied to the renderer's level offset table, so bestTimes and bestScores always have one slot
     * per level.
     */
    private static final int LEVELS = GameScreenRenderer.levelOffsets.length;
    private static final int TRUCKS = 10;
    // Lines of texts.txt that only the canvas uses.
    private static final int TEXT_MENU = 7;
    private static final int TEXT_SELECT = 12;
    private static final int TEXT_BACK = 13;
    private static final int TEXT_YES = 14;
    private static final int TEXT_NO = 15;
    private static final int TEXT_PAUSE = 16;
    private static final int TEXT_PAUSED = 17;
    private static final int TEXT_EXIT = 18;
    private static final int TEXT_NEXT = 19;
    // Main menu items: Play, Ranking, Help, About, Exit.
    private static final int[] MENU_STATES = {10, 15, 3, 13, 16};
    /**
     * Asset ids loaded at startup; their count is also the total the loading monitor waits for.
     */
    private static final int[] MENU_ASSETS = {0, 5, 6, 7, 9, 11, 12, 13, 16, 19, 23, 32, 34};

    public int state;
    public int stateTimer;
    public boolean paused;
    public DriveControls world = new DriveControls();
    public KeyQueue input = new KeyQueue();
    public GameAudio audio = new GameAudio();
    public LoadingMonitor loadingMonitor = new LoadingMonitor(this);
    public RaceTimer raceTimer = new RaceTimer();
    public GameScreenRenderer renderer;
    public int selectedCar = 1;
    public int currentLevel = 1;
    public int firstVisibleItem;
    public int visibleItemCount;
    public int selectedItem;
    public String[] menuItems = new String[MENU_STATES.length];
    public String[] texts;
    public int textScroll;
    public Random random = new Random();
    /**
     * Holds x, y pairs; renewExplosions steps by two, so only the even slots of explosionTimes are
     * used.
     */
    public int[] explosionPositions = new int[8];
    public long[] explosionTimes = new long[8];
    public long resultTime;
    public int resultType;
    public int unlockedLevels = 1;
    public int unlockedCar = 1;
    public String[] bestTimes = new String[LEVELS];
    public int[] bestScores = new int[LEVELS];
    public boolean optionEnabled;
    public String messageText;
    public int[][] rankingEntries = new int[10][];
    public int[] itemCounts = new int[GameScreenRenderer.STAT_COUNT];
    public int[] itemStock = new int[GameScreenRenderer.STAT_COUNT];
    public int balance;
    public int score;
    public int damage;
    public int pageCount;
    public int loadingState;
    public RaceCar playerCar;
    public boolean raceFinished;
    private GameMIDlet midlet;
    private boolean truckUnlocked;

    public GameCanvas(GameMIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        texts = loadTexts();
        System.arraycopy(texts, TEXT_MENU, menuItems, 0, menuItems.length);
        messageText = texts[TEXT_EXIT];
        for (int type = 0; type < 9; type++) {
            // The rivals: type, levels, objects, trucks, best score, value.
            rankingEntries[type] = new int[] {type, type, 20 * type, 1 + type / 2, 400 * type, 600 * (type + 1)};
        }
        // The type 9 row is the player's, starting with no progress and zero value.
        rankingEntries[9] = new int[] {9, 0, 0, 1, 0, 0};
        // Must run before sortRanking, because loadProgress writes the player's fields into index
        // 9 by position, which holds only until the sort moves rows.
        loadProgress();
        sortRanking();
        renderer = new GameScreenRenderer(this);
        // expect() resets the counter before any load starts, so every onAssetLoaded call counts
        // against this total.
        loadingMonitor.expect(MENU_ASSETS.length);
        for (int i = 0; i < MENU_ASSETS.length; i++) {
            renderer.loadAsset(MENU_ASSETS[i]);
        }
    }

    private String[] loadTexts()
    {
        byte[] data = new ResourceLoader().loadData("texts.txt");
        String all;
        try {
            // Falls back to the platform default encoding if UTF-8 decoding throws.
            all = new String(data, "UTF-8");
        } catch (Exception e) {
            all = new String(data);
        }
        // Lines are newline count plus one, so a trailing newline yields an empty last line; a
        // carriage return before a newline stays part of its line.
        int lines = 1;
        for (int i = 0; i < all.length(); i++) {
            if (all.charAt(i) == '\n') {
                lines++;
            }
        }
        String[] result = new String[lines];
        int start = 0;
        for (int i = 0; i < lines; i++) {
            int end = all.indexOf('\n', start);
            result[i] = all.substring(start, end < 0 ? all.length() : end);
            // On the last line end is -1, so start becomes 0, but the loop has already run its
            // final pass.
            start = end + 1;
        }
        return result;
    }

    public static int makeColor(int r, int g, int b)
    {
        // Packs 0 to 255 components into 0xRRGGBB; nothing is masked, so a larger value spills
        // into the next component.
        return (r << 16) | (g << 8) | b;
    }

    public static int scale(int from, int to, int step, int steps)
    {
        // Linear interpolation with integer division, e.g. scale(0, 100, 1, 3) gives 33; steps of
        // 0 throws ArithmeticException.
        return from + (to - from) * step / steps;
    }

    public static int sqrt(int value)
    {
        // Counts up to the floor of the square root, e.g. 10 gives 3; zero or negative input gives
        // 0, and the loop runs once per unit of the root.
        int root = 0;
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    public int randomRange(int low, int high)
    {
        // Both bounds are inclusive, e.g. randomRange(0, 112) gives one of 113 values.
        return high <= low ? low : low + random.nextInt(high - low + 1);
    }

    public void setState(int newState)
    {
        // Timer, selection, list window and text scroll reset on every state change; the switch
        // then does per-state setup.
        state = newState;
        stateTimer = 0;
        selectedItem = 0;
        firstVisibleItem = 0;
        textScroll = 0;
        switch (newState) {
        case 1:
            visibleItemCount = 4;
            playMenuMusic();
            break;
        case 6:
        case 7:
            renderer.showResult = newState == 7;
            break;
        case 10:
        case 12:
            // selectedCar is 1-based, the list index 0-based.
            selectedItem = selectedCar - 1;
            break;
        case 11:
            playMenuMusic();
            break;
        case 15:
            visibleItemCount = 5;
            // Number of scroll positions for the ranking: 10 rows with 5 shown gives 6, positions
            // 0 to 5.
            pageCount = rankingEntries.length - visibleItemCount + 1;
            break;
        }
    }

    private void playMenuMusic()
    {
        // Starts the menu music only if it is not already playing, so going back to a menu does
        // not restart it.
        if (!audio.player.isPlaying(audio.soundId)) {
            audio.play(audio.soundId);
        }
    }

    /** Resets the race values; the renderer calls it before it builds the player's truck. */
    public void initRace()
    {
        score = 0;
        damage = 0;
        resultType = 0;
        paused = false;
        // Clears the held directions so a key still down from the previous race does not move the
        // new truck.
        world.moveLeft = world.moveRight = world.moveUp = world.moveDown = false;
        input.reset();
    }

    /** One frame: handles a pending key, advances the state, repaints and waits out the frame. */
    public void update()
    {
        // Taken before any work so the sleep below pads the whole frame to FRAME_MS.
        long frameStart = System.currentTimeMillis();
        // One action per frame; further presses wait in the queue for later frames.
        int key = input.next();
        stateTimer++;
        switch (state) {
        case 0:
            // 2000 / 50 = 40 frames, so the splash lasts about two seconds.
            if (stateTimer > 2000 / FRAME_MS) {
                setState(2);
            }
            break;
        case 2:
            if (key != KeyQueue.NONE) {
                setState(6);
            }
            break;
        case 6:
            renewExplosions();
            if (key != KeyQueue.NONE) {
                setState(1);
            }
            break;
        case 1:
            moveSelection(key, menuItems.length);
            // The highlighted item maps to a state through MENU_STATES, e.g. item 1 opens state
            // 15, the ranking.
            if (key == FIRE) {
                setState(MENU_STATES[selectedItem]);
            }
            break;
        case 3:
        case 13:
            if (key == BACK) {
                setState(1);
            }
            break;
        case 15:
            // Here selectedItem is the first ranking row shown, kept within 0 to pageCount - 1.
            if (key == DOWN && selectedItem < pageCount - 1) {
                selectedItem++;
            } else if (key == UP && selectedItem > 0) {
                selectedItem--;
            } else if (key == BACK) {
                setState(1);
            }
            break;
        case 16:
            if (key == FIRE) {
                // Clearing the MIDlet's running flag ends its game loop.
                midlet.running = false;
            } else if (key == BACK) {
                setState(1);
            }
            break;
        case 10:
            // Only unlocked trucks can be chosen: indices 0 to unlockedCar - 1.
            selectedItem = step(key, selectedItem, 0, unlockedCar - 1);
            if (key == FIRE) {
                selectedCar = selectedItem + 1;
                // Slide and fade counters restart for the 1500 ms transition, which lasts 30
                // frames.
                renderer.slideOffset = 0;
                renderer.fadeFrames = 0;
                setState(12);
            } else if (key == BACK) {
                setState(1);
            }
            break;
        case 12:
            if (stateTimer > 1500 / FRAME_MS) {
                setState(11);
            }
            break;
        case 11:
            // currentLevel is 1-based and limited to the unlocked levels.
            currentLevel = step(key, currentLevel, 1, unlockedLevels);
            if (key == FIRE) {
                // The counter is reset to 17 before newGame so the loads it starts are counted
                // from zero.
                loadingMonitor.expect(17);
                renderer.newGame();
                setState(14);
            } else if (key == BACK) {
                setState(10);
            }
            break;
        case 14:
            if (key == FIRE) {
                // Race music replaces the menu music and the timer restarts only when the player
                // confirms the mission.
                audio.player.stop(audio.soundId);
                audio.play(audio.musicId);
                raceTimer.reset();
                setState(4);
            }
            break;
        case 4:
            race(key);
            break;
        case 5:
            if (stateTimer > 2000 / FRAME_MS) {
                resultTime = System.currentTimeMillis();
                setState(7);
            }
            break;
        case 7:
            // The result screen ends after 40 frames or on any key, whichever comes first.
            if (stateTimer > 2000 / FRAME_MS || key != KeyQueue.NONE) {
                setState(8);
            }
            break;
        case 8:
        case 9:
            if (key != KeyQueue.NONE) {
                // Any key steps from 8 to 9 and from 9 to 18.
                setState(state == 8 ? 9 : 18);
            }
            break;
        case 18:
        case 19:
            if (key != KeyQueue.NONE) {
                // The unlock screen appears only when endRace unlocked a new truck; otherwise the
                // race assets are dropped and play returns to level select.
                if (state == 18 && truckUnlocked) {
                    setState(19);
                } else {
                    renderer.unloadGameAssets();
                    loadingState = 0;
                    setState(11);
                }
            }
            break;
        }
        // serviceRepaints blocks until paint has run, so the frame shows this update's state
        // before the sleep.
        repaint();
        serviceRepaints();
        // A frame that took longer than FRAME_MS gets no sleep; an interrupted sleep just ends the
        // frame early.
        long rest = FRAME_MS - (System.currentTimeMillis() - frameStart);
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
        }
    }

    private static int step(int key, int value, int low, int high)
    {
        // Moves value by one within low and high; any other key leaves it unchanged.
        if (key == LEFT && value > low) {
            return value - 1;
        }
        if (key == RIGHT && value < high) {
            return value + 1;
        }
        return value;
    }

    private void moveSelection(int key, int count)
    {
        if (key == UP && selectedItem > 0) {
            selectedItem--;
        } else if (key == DOWN && selectedItem < count - 1) {
            selectedItem++;
        }
        // Keeps the selection inside a window of visibleItemCount rows, e.g. 5 items with 4
        // visible: selecting index 4 makes row 1 the first shown.
        if (selectedItem < firstVisibleItem) {
            firstVisibleItem = selectedItem;
        } else if (selectedItem >= firstVisibleItem + visibleItemCount) {
            firstVisibleItem = selectedItem - visibleItemCount + 1;
        }
    }

    private void renewExplosions()
    {
        long now = System.currentTimeMillis();
        // Each x, y pair is moved once its age passes a random 500 to 1000 ms limit, drawn again
        // every frame, to a new spot in 0 to 112.
        for (int i = 0; i < explosionPositions.length; i += 2) {
            if (now - explosionTimes[i] > 500 + randomRange(0, 500)) {
                explosionPositions[i] = randomRange(0, 112);
                explosionPositions[i + 1] = randomRange(0, 112);
                explosionTimes[i] = now;
            }
        }
    }

    private void race(int key)
    {
        if (key == BACK) {
            // BACK toggles pause; the timer's running flag follows the pause before each tick, and
            // while paused the truck is not updated.
            paused = !paused;
        }
        raceTimer.running = !paused;
        raceTimer.tick();
        if (paused) {
            return;
        }
        boolean finished = playerCar.update();
        // The damage limit is armor * 100 / 7 in integer division, e.g. armor 3 gives 42 and armor
        // 9 gives 128. Finishing is tested first, so finishing and wrecking in the same frame
        // counts as a finish.
        if (finished || damage >= RaceCar.armorRatings[selectedCar - 1] * 100 / 7) {
            resultType = finished ? 1 : 2;
            raceFinished = true;
            raceTimer.running = false;
            audio.player.stop(audio.musicId);
            endRace();
            setState(5);
        }
    }

    /**
     * Adds the race's tally to the totals; a completed level also keeps a better time and score,
     * and a first completion unlocks the next level and truck. Then the progress is saved.
     */
    private void endRace()
    {
        // currentLevel is 1-based; the arrays are 0-based.
        int level = currentLevel - 1;
        int crushed = 0;
        // itemStock accumulates over all races, and crushed is the new overall total, not this
        // race's.
        for (int i = 0; i < itemStock.length; i++) {
            itemStock[i] += itemCounts[i];
            crushed += itemStock[i];
        }
        balance += score;
        truckUnlocked = false;
        optionEnabled = resultType == 1;
        if (optionEnabled) {
            // A better time is decided by String.compareTo on the formatted text, the smaller
            // string winning.
            String time = raceTimer.format(4);
            // A null best time means the level was never completed, so only the first completion
            // unlocks anything.
            if (bestTimes[level] == null) {
                unlockedLevels = Math.min(LEVELS, unlockedLevels + 1);
                // Read before unlockedCar grows, so it is true only when a truck was still locked.
                truckUnlocked = unlockedCar < TRUCKS;
                unlockedCar = Math.min(TRUCKS, unlockedCar + 1);
            }
            if (bestTimes[level] == null || time.compareTo(bestTimes[level]) < 0) {
                bestTimes[level] = time;
            }
            // Scores count towards the best only for completed races.
            bestScores[level] = Math.max(bestScores[level], score);
        }
        int completed = 0;
        int bestScore = 0;
        for (int i = 0; i < LEVELS; i++) {
            completed += bestTimes[i] == null ? 0 : 1;
            bestScore = Math.max(bestScore, bestScores[i]);
        }
        for (int i = 0; i < rankingEntries.length; i++) {
            // The player's row is found by type, since sorting moves it.
            if (rankingEntries[i][0] == 9) {
                rankingEntries[i] = new int[] {9, completed, crushed, unlockedCar, bestScore, balance};
            }
        }
        sortRanking();
        saveProgress();
    }

    /** Orders the ranking by value, lowest first; the table shows it from the end. */
    private void sortRanking()
    {
        // Insertion sort on field 5, ascending; rows of equal value keep their order.
        for (int i = 1; i < rankingEntries.length; i++) {
            int[] entry = rankingEntries[i];
            int j = i;
            for (; j > 0 && rankingEntries[j - 1][5] > entry[5]; j--) {
                rankingEntries[j] = rankingEntries[j - 1];
            }
            rankingEntries[j] = entry;
        }
    }

    private void saveProgress()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(unlockedLevels);
            out.writeInt(unlockedCar);
            out.writeInt(balance);
            for (int i = 0; i < itemStock.length; i++) {
                out.writeInt(itemStock[i]);
            }
            for (int i = 0; i < LEVELS; i++) {
                // An empty string stands for no time; loadProgress turns it back into null.
                out.writeUTF(bestTimes[i] == null ? "" : bestTimes[i]);
                out.writeInt(bestScores[i]);
            }
            for (int i = 0; i < rankingEntries.length; i++) {
                // Only fields 1 to 5 of the player's row are stored; the rivals are rebuilt by the
                // constructor.
                if (rankingEntries[i][0] == 9) {
                    for (int field = 1; field < 6; field++) {
                        out.writeInt(rankingEntries[i][field]);
                    }
                }
            }
            byte[] record = bytes.toByteArray();
            // The single record 1 is overwritten once it exists.
            RecordStore store = RecordStore.openRecordStore("PROGRESS", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed save is only printed; the game goes on with its values in memory.
            e.printStackTrace();
        }
    }

    private void loadProgress()
    {
        try {
            RecordStore store = RecordStore.openRecordStore("PROGRESS", false);
            // Without a saved store this throws and the catch keeps the defaults; a short record
            // leaves the fields read so far set and the rest at their defaults.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            unlockedLevels = in.readInt();
            unlockedCar = in.readInt();
            balance = in.readInt();
            for (int i = 0; i < itemStock.length; i++) {
                itemStock[i] = in.readInt();
            }
            for (int i = 0; i < LEVELS; i++) {
                bestTimes[i] = in.readUTF();
                bestTimes[i] = bestTimes[i].length() == 0 ? null : bestTimes[i];
                bestScores[i] = in.readInt();
            }
            // Writes row 9 by position, which is the player's only because this runs before the
            // first sortRanking.
            for (int field = 1; field < 6; field++) {
                rankingEntries[9][field] = in.readInt();
            }
        } catch (Exception e) {
            // No saved game yet: the first level and truck.
        }
    }

    protected void paint(Graphics g)
    {
        // While loading, the progress screen replaces every state's drawing.
        if (loadingState == 1) {
            renderer.drawLoadingProgress(g);
            return;
        }
        // -1 means no soft key label on that side.
        int left = -1;
        int right = -1;
        switch (state) {
        case 0:
            renderer.drawSplash(g);
            break;
        case 2:
            renderer.drawCover(g);
            break;
        case 6:
        case 7:
            renderer.drawIntro(g);
            break;
        case 1:
            renderer.drawOptionList(g);
            left = TEXT_SELECT;
            break;
        case 3:
            renderer.drawHelp(g);
            right = TEXT_BACK;
            break;
        case 13:
            renderer.drawAbout(g);
            right = TEXT_BACK;
            break;
        case 15:
            renderer.drawRankingTable(g);
            right = TEXT_BACK;
            break;
        case 16:
            renderer.drawMessageBox(g);
            left = TEXT_YES;
            right = TEXT_NO;
            break;
        case 10:
            renderer.drawCarStats(g);
            left = TEXT_SELECT;
            right = TEXT_BACK;
            break;
        case 12:
            renderer.drawTransition(g);
            break;
        case 11:
            renderer.drawLevelSelect(g);
            left = TEXT_SELECT;
            right = TEXT_BACK;
            break;
        case 14:
            renderer.drawMission(g);
            left = TEXT_SELECT;
            break;
        case 4:
        case 23:
            if (paused) {
                // While paused, the paused text is drawn instead of the race.
                renderer.drawCenteredText(g, texts[TEXT_PAUSED].toCharArray());
            } else {
                renderer.drawRace(g, playerCar);
            }
            right = TEXT_PAUSE;
            break;
        case 5:
            renderer.drawRaceOver(g, playerCar);
            break;
        case 8:
            renderer.drawRaceTally(g);
            left = TEXT_NEXT;
            break;
        case 9:
            renderer.drawTotals(g);
            left = TEXT_NEXT;
            break;
        case 18:
            renderer.drawLevelResult(g);
            left = TEXT_NEXT;
            break;
        case 19:
            renderer.drawUnlockScreen(g);
            left = TEXT_NEXT;
            break;
        }
        if (left >= 0 || right >= 0) {
            // The clip is reset to the full screen before the soft key labels are drawn, whatever
            // clip the screen left.
            GameScreenRenderer.setFullClip(g);
            renderer.drawSoftKeys(g, left < 0 ? null : texts[left], right < 0 ? null : texts[right]);
        }
    }

    /** Soft keys: the left one selects, the right one goes back (in the race it pauses). */
    private int action(int keyCode)
    {
        // Key codes -6 and -7 are matched directly; other codes go through getGameAction, and a
        // code it rejects with IllegalArgumentException becomes action 0.
        if (keyCode == -6) {
            return FIRE;
        }
        if (keyCode == BACK) {
            return BACK;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        int action = action(keyCode);
        // Presses set held directions only in the race state, while releases clear them in any
        // state.
        if (state == 4) {
            hold(action, true);
        }
        // Every press is queued too, including in the race, where BACK toggles pause through
        // update.
        input.add(action);
    }

    protected void keyReleased(int keyCode)
    {
        hold(action(keyCode), false);
    }

    private void hold(int action, boolean down)
    {
        // Actions that are not directions leave the held flags unchanged.
        if (action == LEFT) {
            world.moveLeft = down;
        } else if (action == RIGHT) {
            world.moveRight = down;
        } else if (action == UP) {
            world.moveUp = down;
        } else if (action == DOWN) {
            world.moveDown = down;
        }
    }
}
