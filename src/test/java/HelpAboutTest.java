import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpPagesTurnAndAboutShowsTheVersion() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        // Three rows down from Play is Help.
        for (int i = 0; i < 3; i++) {
            Emulator.press(18);
        }
        Emulator.press(16);
        assertEquals(4, game.menu.state);
        // the page title is centred on arrowOffset, so half a line below the top keeps it on screen
        assertTrue(game.arrowOffset >= ByteUtils.measureHeight(0) / 2);
        Box first = game.menu.infoBox;
        // After three page turns, the first page's box object must be shown again.
        Emulator.press(20);
        Emulator.press(20);
        Emulator.press(20);
        assertSame(first, game.menu.infoBox);
        Emulator.press(15);
        // Back, then one row below Help, is About.
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(5, game.menu.state);
        assertEquals("1.0.0", AppUtil.getAppVersion());
        assertTrue(game.menu.messageBox.lineCount >= 2);

        // a one-letter part, and words wider than the width, stay whole
        int width = ByteUtils.measureString(0, "abc");
        assertArrayEquals(new String[] {"A", "abcdef", "gh", "abcdef"}, ByteUtils.wrapText("A|abcdef gh|abcdef", width, 0));
    }
}
