/*
 * With DemoMode set to ON in the descriptor, select on the language prompt opens the trial info
 * screen (1003) with its first item chosen. Painting sets the badge flag, and key 14 moves on to
 * the sound question.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TrialTest {
    @Test
    public void demoModeInTheJadOpensTheTrialInfoAndTheBadge() throws Exception {
        GameCanvas canvas = Emulator.start("DemoMode: ON\n");
        Emulator.frames(1);
        Emulator.press(16);
        assertTrue(canvas.trialMode);
        assertEquals(1003, canvas.state);
        assertEquals(0, canvas.menuChoice);

        // onPaint draws through the wrapper, so it is given a 240 by 320 image first.
        AppUtil.graphicsWrapper.graphics = Image.createImage(240, 320).getGraphics();
        canvas.onPaint();
        assertEquals(1, canvas.demoFlag);

        Emulator.press(14);
        assertEquals(1001, canvas.state);
    }
}
