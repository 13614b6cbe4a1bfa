/*
 * The right soft key pauses play with a five-row menu and stops the clock. From there the goal
 * screen opens, back returns to the pause, select resumes, and Quit asks first before going to the
 * main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void theRightSoftKeyPausesThePlayWithResumeGoalOptionsHelpAndQuit() throws Exception {
        Day.start();
        GameScreen3 game = Day.game;
        Emulator.press(15);
        assertEquals(1, Day.panel.state);
        assertEquals(5, game.menuList.itemCount);
        // elapsedTicks must stay put while the pause menu is open.
        int time = game.elapsedTicks;
        Day.ticks(5);
        assertEquals(time, game.elapsedTicks);

        // The second row, the goal, opens menu state 10 outside play (game state 1); the right
        // soft key then returns to the pause.
        Emulator.press(18);
        Day.fire();
        assertEquals(1, game.state);
        assertEquals(10, game.menu.state);
        Emulator.press(15);
        assertEquals(2, game.state);
        assertEquals(1, Day.panel.state);
        Day.fire();
        assertEquals(2, Day.panel.state);

        // quit asks first; its box fits the screen
        Emulator.press(15);
        // Up from the first row wraps to the last one, Quit.
        Emulator.press(17);
        Day.fire();
        assertTrue(game.menu.messageShown);
        Box question = game.menu.messageBox;
        assertTrue(question.x >= 0 && question.x + question.width <= game.canvas.width);
        Emulator.press(15);
        assertFalse(game.menu.messageShown);
        assertEquals(1, Day.panel.state);
        Day.fire();
        Day.fire();
        Emulator.loaded();
        assertEquals(1, game.state);
        assertEquals(3, game.menu.state);
        // Once play is left, the view is back to the full canvas width.
        assertEquals(game.canvas.width, game.viewWidth);
    }
}
