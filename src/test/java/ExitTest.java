/*
 * On the first start, select on the language prompt leads to the sound question, where key 13 ends
 * the program.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void backOnTheSoundQuestionEndsTheProgram() throws Exception {
        GameCanvas canvas = Emulator.start(null);
        Emulator.frames(1);
        Emulator.press(16);
        assertEquals(1001, canvas.state);
        assertFalse(Emulator.ended());
        Emulator.pressToEnd(13);
        assertTrue(Emulator.ended());
    }
}
