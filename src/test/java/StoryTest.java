/*
 * Checks the story scenes around play. A new game's first day shows its opening message, then
 * story pages in the HUD, and only after those does the clock run. A saved day at level index 7
 * opens with the scene for day 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
    @Test
    public void theFirstDayOpensWithItsStoryPagesThenPlayBegins() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        Emulator.press(16);
        Emulator.press(16);
        for (int i = 0; i < 5 && game.menu.state == 10; i++) {
            Emulator.press(16);
        }
        Emulator.loaded();
        assertEquals(2, game.levelIndex);
        // the day's opening message first, then the story
        assertTrue(game.panel.dialogOpen);
        Emulator.press(16);
        assertFalse(game.panel.dialogOpen);
        Emulator.frames(1);
        assertTrue(game.hudActive);
        // One select does not finish the story; the loop turns up to ten more pages until the HUD
        // closes.
        Emulator.press(16);
        assertTrue(game.hudActive);
        for (int i = 0; i < 10 && game.hudActive; i++) {
            Emulator.press(16);
        }
        assertFalse(game.hudActive);
        assertEquals(1, game.currentCode);
        int time = game.elapsedTicks;
        Emulator.frames(5);
        // Only after the story does elapsedTicks advance.
        assertTrue(game.elapsedTicks > time);
    }

    @Test
    public void daySixOpensWithTheThirdStoryScene() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        // level 7 started the way Continue starts a saved day
        game.levelIndex = 7;
        // levelStartPending makes the next frame start levelIndex the way Continue does.
        game.levelStartPending = true;
        Emulator.frames(1);
        Emulator.loaded();
        // Day numbers run one below the level index, as index 2 is the first day, so index 7 shows
        // Day 6.
        assertTrue(Emulator.screen(), Emulator.screen().contains("Day 6. "));
        Emulator.press(16);
        Emulator.frames(1);
        assertTrue(game.hudActive);
        assertTrue(Emulator.screen(), Emulator.screen().contains("The last week."));
    }
}
