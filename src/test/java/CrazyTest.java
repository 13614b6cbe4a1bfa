import static org.junit.Assert.*;

import org.junit.Test;

public class CrazyTest {
    @Test
    public void onceUnlockedTheBonusDayPlaysItsOwnLayout() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        // the last day's results unlock the bonus; the main menu is then built with its row
        GameCanvas.updateStats();
        game.startLevelAt(3);
        Emulator.loaded();
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(11, game.menu.state);
        Emulator.press(16);
        Emulator.loaded();
        assertEquals(2, game.state);
        assertTrue(game.paused);
        assertEquals(343 + game.crazyIndex, game.levelTextId);
        Emulator.frames(3);
        assertEquals(2, game.state);
    }
}
