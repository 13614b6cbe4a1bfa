/*
 * Plays day 1 to a pass with 30 in the till, restarts the program and checks that Continue opens
 * day 3's map with that money.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void afterAPassedDayAndARestartContinueResumesTheNextDayWithTheSavedMoney() throws Exception {
        Day.start();
        Day.toClosingTime();
        Day.leave(30);
        Day.fire();
        Day.enter();
        assertEquals(3, Day.game.levelIndex);

        // Stored records survive the restart, while the rebuilt game starts at levelIndex 0.
        GameScreen3 game = Emulator.restart();
        assertEquals(0, game.levelIndex);
        Emulator.press(16);
        assertEquals(9, game.menu.state);
        // Continue is the first row
        Emulator.press(16);
        Day.game = game;
        Day.enter();
        assertEquals(2, game.state);
        assertEquals(3, game.levelIndex);
        assertEquals(30, game.player.totalScore);
    }
}
