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
        // the frame's input step only: a frame's repaint would wait on the ended display
        canvas.onKeyPressed(13);
        canvas.saveMasks();
        canvas.updateScene();
        assertTrue(Emulator.ended());
    }
}
