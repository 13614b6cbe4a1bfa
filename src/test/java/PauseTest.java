/*
 * Pausing and resuming the MIDlet on the main menu puts the canvas on the interruption screen
 * (1004). It stays there over the following frames until the right soft key returns to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseAndResumeOpenTheInterruptionScreenAndTheRightSoftKeyReturns() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        GameCanvas canvas = game.canvas;
        assertEquals(1, canvas.state);

        PlatformMIDlet.instance.pauseApp();
        Emulator.frames(3);
        PlatformMIDlet.instance.startApp();
        assertEquals(1004, canvas.state);
        Emulator.frames(3);
        assertEquals(1004, canvas.state);
        Emulator.press(15);
        assertEquals(1, canvas.state);
        assertEquals(3, game.menu.state);
    }
}
