/*
 * Tests the end of day 1 through the Day helpers: the clock stands still while a dialog is open, a
 * pass saves progress and moves on, and a miss offers a replay or the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndTest {
    /**
     * Runs day 1 until every party has come and the closing time is reached; the waiting tables
     * then leave with the given takings in the till, while the waiter fills the tray at a bin.
     */
    private static void closeTheDay(int points) {
        Day.toClosingTime();
        // Panel state 2 is play; after leave it must be 8, the results.
        assertEquals(2, Day.panel.state);
        Day.at(6, 11, 2);
        Day.fire();
        Day.leave(points);
        assertEquals(8, Day.panel.state);
    }

    @Test
    public void theClockRunsInPlayOnlyAndTheDayEndsAtClosingTimeOnceNoOrderIsOpen() throws Exception {
        Day.start();
        GameScreen3 game = Day.game;
        // 11:00 to 11:10, 40 ticks a game minute
        assertEquals(400, game.dayLength);
        int time = game.elapsedTicks;
        Day.ticks(10);
        assertEquals(time + 10, game.elapsedTicks);
        // With the dialog open, ten ticks leave elapsedTicks unchanged; the fire below closes it.
        Day.panel.showDialog(15);
        Day.ticks(10);
        assertEquals(time + 10, game.elapsedTicks);
        Day.fire();
        closeTheDay(0);
    }

    @Test
    public void aPassSavesTheDayAndGoesOnToTheNext() throws Exception {
        Day.start();
        closeTheDay(30);
        // A pass moves levelIndex from 2 to 3; record 4 keeps that index and score slot 0 keeps
        // the 30.
        assertEquals(3, Day.game.levelIndex);
        assertTrue(GameCanvas.hasSavedGame());
        assertEquals(30, GameCanvas.loadProgress());
        assertEquals(3, AppUtil.loadRecord(4)[0]);
        assertEquals(30, GameCanvas.loadScores()[0]);
        assertEquals(0, GameCanvas.loadTimes()[0]);
        Day.fire();
        Day.enter();
        assertEquals(2, Day.game.state);
        assertEquals(2, Day.panel.state);
        assertEquals(3, Day.game.levelIndex);
        assertEquals(0, Day.player.points);
        assertFalse(Day.player.showMeter);
    }

    @Test
    public void aMissedTargetAsksToPlayTheDayAgainOrGoToTheMainMenu() throws Exception {
        Day.start();
        // 29 misses the target, so levelIndex stays 2 and nothing is saved.
        closeTheDay(29);
        assertEquals(2, Day.game.levelIndex);
        assertFalse(GameCanvas.hasSavedGame());
        Day.fire();
        // The first fire leaves the results for the question; the second picks a replay of the
        // same day.
        assertTrue(Day.game.waitingForInput);
        Day.fire();
        Day.enter();
        assertEquals(2, Day.panel.state);
        assertEquals(2, Day.game.levelIndex);
        assertFalse(Day.player.showMeter);

        closeTheDay(0);
        Day.fire();
        // After the second miss, right soft key 15 chooses the main menu instead: game state 1,
        // menu state 3.
        Emulator.press(15);
        Emulator.loaded();
        assertEquals(1, Day.game.state);
        assertEquals(3, Day.game.menu.state);
    }
}
