import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void eachRowOpensItsScreenAndBackReturns() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        assertEquals(3, game.menu.state);
        // Play, the link row (the portal is on in /lang), Options, Help, About, Exit; no bonus row
        int[] screens = {9, 14, 7, 4, 5, 6};
        // The cursor stays on its row after back, so each row is one press below the last.
        for (int i = 0; i < screens.length; i++) {
            if (i > 0) {
                Emulator.press(18);
            }
            Emulator.press(16);
            assertEquals(screens[i], game.menu.state);
            Emulator.press(15);
            assertEquals(3, game.menu.state);
        }
        // After Exit the cursor wraps from the last row back to Play.
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(9, game.menu.state);
        Emulator.press(15);
        // Back from the Play menu, then back again on the main menu, opens the exit question.
        Emulator.press(15);
        assertEquals(6, game.menu.state);
    }
}
