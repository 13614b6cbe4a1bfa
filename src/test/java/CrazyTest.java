import static org.junit.Assert.*;

import org.junit.Test;

public class CrazyTest {
    @Test
    public void onceUnlockedTheBonusDayPlaysItsOwnLayoutAndSavesANewBest() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        // the last day's results unlock the bonus; the main menu is then built with its row
        GameCanvas.updateStats();
        game.showMenuScreen(3);
        Emulator.loaded();
        // Down to the bonus row, then fire.
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(11, game.menu.state);
        Emulator.press(16);
        Emulator.loaded();
        assertEquals(2, game.state);
        assertTrue(game.crazyMode);
        // The bonus day's text id is 343 plus its index.
        assertEquals(343 + game.crazyIndex, game.levelTextId);

        Day.game = game;
        Day.enter();
        // 19:00 to 19:25
        assertEquals(25 * 40, game.dayLength);
        Day.toClosingTime();
        Day.leave(50);
        assertTrue(Emulator.screen(), Emulator.screen().contains("$50|"));
        Day.fire();
        // 50 beats the record, since the records were cleared.
        assertTrue(Emulator.screen(), Emulator.screen().contains("New record!|"));
        Day.fire();
        Emulator.loaded();
        assertEquals(12, game.menu.state);
        assertTrue(Emulator.screen(), Emulator.screen().startsWith("Crazy day|0 : $50|"));
        assertFalse(game.canvas.exceedsLimit(game.crazyIndex, 50));

        // back to the main menu, then a new game: day 1 is on map 1 again
        Emulator.press(15);
        Emulator.press(15);
        assertEquals(3, game.menu.state);
        Day.newGame();
        // A new game clears crazy mode and resets the difficulty.
        assertEquals(2, game.levelIndex);
        assertFalse(game.crazyMode);
        assertEquals(0, Day.panel.difficulty);
    }
}
