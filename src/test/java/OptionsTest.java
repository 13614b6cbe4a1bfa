/*
 * Walks the options screen (state 7). Select on the first row switches sound on and off. The
 * language row opens a choice (16) and then a reload (17), which puts resource 318's strings and
 * the menu labels into German before returning to options.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundTogglesAndTheLanguageReloadsTheTexts() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        GameCanvas canvas = game.canvas;
        Emulator.press(18);
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(7, game.menu.state);
        assertFalse(canvas.soundPlaying);
        Emulator.press(16);
        assertTrue(canvas.soundPlaying);
        Emulator.press(16);
        assertFalse(canvas.soundPlaying);

        // The first string of resource 318 is the Play label, so its text shows which language is
        // loaded.
        assertEquals("Play", ((StringTable) canvas.engine.getResource(318)).strings[0]);
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(16, game.menu.state);
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(17, game.menu.state);
        // State 17 lasts until the texts are reloaded, so the loop waits up to forty frames
        // instead of a fixed count.
        for (int i = 0; i < 40 && game.menu.state == 17; i++) {
            Emulator.frames(1);
        }
        Emulator.loaded();
        assertEquals(7, game.menu.state);
        assertEquals("de", canvas.screen);
        assertEquals(1, canvas.getLevelChoice());
        assertEquals("Spielen", ((StringTable) canvas.engine.getResource(318)).strings[0]);
        assertEquals("Laden", canvas.menuOptions[0]);
    }
}
