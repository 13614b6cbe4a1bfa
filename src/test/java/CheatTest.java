import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {
    @Test
    public void theMainMenuSequenceTurnsOnTheDebugKeyThatWinsTheDay() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        // * # 3 6 6 7 2 8 7 #, a digit's code being the digit plus one; a wrong key keeps the step
        int[] codes = {11, 12, 4, 7, 2, 7, 8, 3, 9, 8};
        for (int i = 0; i < codes.length; i++) {
            Emulator.press(codes[i]);
        }
        // Without the final '#' the sequence is not complete.
        assertFalse(game.cheatActive);
        Emulator.press(12);
        assertTrue(game.cheatActive);

        Day.start();
        // The debug key ends the day at once: panel state 8, as after closing, with 1001 points.
        Emulator.press(11);
        assertEquals(8, Day.panel.state);
        assertEquals(1001, Day.player.points);
    }
}
