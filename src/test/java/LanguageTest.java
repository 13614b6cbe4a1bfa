/*
 * Drives the first-start language prompt (state 1000). Down and up move the cursor, and choosing
 * the second row sets German and moves on to the sound question (1001).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void firstStartAsksTheLanguageAndTheNextStartSkipsIt() throws Exception {
        GameCanvas canvas = Emulator.start(null);
        Emulator.frames(1);
        assertEquals(1000, canvas.state);
        Emulator.press(18);
        assertEquals(1, canvas.menu.getSelectedIndex());
        Emulator.press(17);
        assertEquals(0, canvas.menu.getSelectedIndex());
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(1001, canvas.state);
        assertEquals(1, canvas.getLevelChoice());
        assertEquals("de", canvas.screen);

        // changeState(-1) stands for the next start here; because the language choice is kept, one
        // frame lands straight on 1001.
        canvas.changeState(-1);
        Emulator.frames(1);
        assertEquals(1001, canvas.state);
    }
}
