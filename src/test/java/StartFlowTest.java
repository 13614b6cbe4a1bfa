/*
 * Follows the start. On the sound question, the right soft key refuses sound and key 14 accepts
 * it; either way the flow goes to the logos (1002). Loading then ends on the title (menu state 2),
 * and select there opens the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartFlowTest {
    @Test
    public void soundQuestionLogosTitleAndMainMenu() throws Exception {
        GameCanvas canvas = Emulator.start(null);
        Emulator.frames(1);
        Emulator.press(16);
        assertEquals(1001, canvas.state);
        assertFalse(canvas.trialMode);

        Emulator.press(15);
        assertEquals(1002, canvas.state);
        assertFalse(canvas.soundPlaying);
        canvas.changeState(1001);
        Emulator.press(14);
        assertEquals(1002, canvas.state);
        assertTrue(canvas.soundPlaying);

        Emulator.loaded();
        GameScreen3 game = Emulator.game();
        assertEquals(1, game.state);
        assertEquals(2, game.menu.state);
        Emulator.press(16);
        assertEquals(3, game.menu.state);
    }
}
