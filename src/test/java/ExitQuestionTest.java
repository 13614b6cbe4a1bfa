/*
 * Checks the exit question reached from the main menu: the right soft key moves between the
 * question and the menu, and select on the question ends the program.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitQuestionTest {
    @Test
    public void noReturnsAndYesEndsTheProgram() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        Emulator.press(15);
        assertEquals(6, game.menu.state);
        Emulator.press(15);
        assertEquals(3, game.menu.state);
        Emulator.press(15);
        assertEquals(6, game.menu.state);
        Emulator.pressToEnd(16);
        assertTrue(Emulator.ended());
    }
}
