/*
 * Select on the main menu's link row opens the link screen (state 14), and select there ends the
 * program.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LinksTest {
    @Test
    public void selectAsksThePlatformToOpenTheLinkAndEnds() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(14, game.menu.state);
        Emulator.pressToEnd(16);
        assertTrue(Emulator.ended());
    }
}
