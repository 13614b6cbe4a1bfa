/*
 * Checks the Play menu (state 9). Without a save, New game goes through the story (state 10) into
 * level index 2. With a save, Continue comes first and New game asks before clearing it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayMenuTest {
    @Test
    public void newGameGoesThroughTheStoryIntoTheFirstDay() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        Emulator.press(16);
        assertEquals(9, game.menu.state);
        // no save: the rows are New game, Tutorial
        Emulator.press(16);
        assertEquals(10, game.menu.state);
        // Select is pressed at most five times to turn the story pages until the menu leaves state
        // 10.
        for (int i = 0; i < 5 && game.menu.state == 10; i++) {
            Emulator.press(16);
        }
        Emulator.loaded();
        assertEquals(2, game.state);
        assertEquals(2, game.levelIndex);
        assertNotNull(game.panel);
    }

    @Test
    public void withASaveContinueComesFirstAndNewGameAsksBeforeClearingIt() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        // After markIntroSeen, hasSavedGame reports true, so the Play menu's first row is Continue
        // and New game is the second.
        GameCanvas.markIntroSeen();
        Emulator.press(16);
        assertEquals(9, game.menu.state);
        Emulator.press(18);
        Emulator.press(16);
        assertTrue(game.menu.messageShown);
        assertTrue(GameCanvas.hasSavedGame());
        Emulator.press(16);
        assertFalse(GameCanvas.hasSavedGame());
        assertEquals(10, game.menu.state);
    }
}
