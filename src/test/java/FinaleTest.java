/*
 * Plays the close of the last day with enough guests to pass it, then follows the results screen.
 * The total counts up, a few pages of messages follow, the bonus is unlocked and the save is
 * cleared, and the flow ends back on the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinaleTest {
    @Test
    public void passingTheLastDayCountsTheDaysUpThenUnlocksTheBonusBeyondTheSaveReset() throws Exception {
        Day.game = Emulator.toMainMenu();
        GameScreen3 game = Day.game;
        // the last day, started the way Continue starts a saved one
        game.levelIndex = game.levelCount - 1;
        game.levelStartPending = true;
        Emulator.frames(1);
        Day.enter();
        Day.toClosingTime();
        Day.player.steps = 20;
        // The bonus shown on the results screen is the first value in the last level's row, and
        // the same value is handed to Day.leave.
        int target = game.levels[game.levelCount - 1][0];
        Day.leave(target);
        Day.fire();
        Emulator.loaded();
        assertEquals(13, game.menu.state);
        assertTrue(GameCanvas.isBonusUnlocked());
        assertFalse(GameCanvas.hasSavedGame());

        // the total counts the last day's guests up by one to 10, then by five
        StringBuffer counts = new StringBuffer();
        // Forty frames give the count time to finish; each frame that still shows the Total row
        // adds its current figure to the list.
        for (int i = 0; i < 40; i++) {
            Emulator.frames(1);
            String screen = Emulator.screen();
            if (screen.startsWith("Day 10| X 20|Total|")) {
                // Offset 19 is just past "Day 10| X 20|Total|", so the figure runs from there to
                // the next bar.
                counts.append(screen.substring(19, screen.indexOf('|', 19))).append(',');
            }
        }
        assertTrue(counts.toString(), counts.toString().contains(" X9, X10, X15, X20,"));
        assertTrue(Emulator.screen(), Emulator.screen().startsWith("Day 10| X 20|Total| X20|Bonus $" + target + "|"));

        // Each select turns one page: the success message, the thanks, the note about the bonus
        // mode, and then the main menu (state 3).
        Emulator.press(16);
        assertTrue(Emulator.screen(), Emulator.screen().contains("success"));
        Emulator.press(16);
        assertTrue(Emulator.screen(), Emulator.screen().contains("Thank you for playing!"));
        Emulator.press(16);
        assertTrue(Emulator.screen(), Emulator.screen().contains("Crazy mode is now open"));
        Emulator.press(16);
        Emulator.loaded();
        assertEquals(3, game.menu.state);
    }
}
