import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {
    // fire until the script's dialog is done and the game runs again
    private static void readPages(GameScreen3 game) {
        // The dialog can open a few frames late, so frames run first; 40 bounds each wait.
        for (int i = 0; i < 40 && !game.hudActive; i++) {
            Emulator.frames(1);
        }
        assertTrue(game.hudActive);
        for (int i = 0; i < 40 && game.hudActive; i++) {
            Emulator.press(16);
        }
        assertFalse(game.hudActive);
    }

    @Test
    public void eachStepWaitsForItsConditionAndTheLastReturnsToThePlayMenu() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        Emulator.press(16);
        // With no save, row 1 of the Play menu is Tutorial.
        Emulator.press(18);
        Emulator.press(16);
        Emulator.loaded();
        assertEquals(2, game.state);
        assertTrue(game.tutorialMode);

        readPages(game);
        assertEquals(1, game.currentCode);
        // the steps follow what the player has done: a guest ordered, food on the stove, food on
        // the counter, a dish built
        int[] items = {12, 25, 28, 10};
        // The last item is marked after the loop, because it ends the tutorial instead of opening
        // pages.
        for (int i = 0; i < items.length - 1; i++) {
            // Three frames alone must not move the step on without its item.
            Emulator.frames(3);
            assertEquals(i + 1, game.currentCode);
            game.markItem(items[i]);
            readPages(game);
            assertEquals(i + 2, game.currentCode);
        }
        game.markItem(10);
        for (int i = 0; i < 40 && game.state == 2; i++) {
            Emulator.press(16);
        }
        Emulator.loaded();
        assertEquals(1, game.state);
        assertEquals(9, game.menu.state);
        // The tutorial ends in the Play menu with level index 1.
        assertEquals(1, game.levelIndex);
    }

    @Test
    public void anOrderTheCounterLacksMarksTheMeatBinsFromTheTileBesideThem() throws Exception {
        Day.game = Emulator.toMainMenu();
        Emulator.press(16);
        Emulator.press(18);
        Emulator.press(16);
        Day.enter();
        // Wait up to 400 ticks for the first guest to order.
        for (int i = 0; i < 400 && Day.panel.tableManager.activeCount == 0; i++) {
            Day.ticks(1);
        }
        // Dialogs are closed as they appear, and otherwise time runs, so the tutorial pages do not
        // block the counter.
        for (int i = 0; i < 40; i++) {
            if (Day.game.hudActive) {
                Emulator.press(16);
            } else {
                Day.ticks(1);
            }
        }
        // the order list, its form, and the message that the counter lacks the meat
        Day.at(5, 6, 0);
        for (int i = 0; i < 3; i++) {
            Day.fire();
            Day.ticks(10);
        }
        // The missing meat locks slot 0 of the form.
        assertTrue(Day.panel.slotZeroLocked);
        // (3,6) is the tile beside the meat bins, where the marker shows.
        Day.at(3, 6, 0);
        Emulator.screen();
        // the marker (10 px, magenta or white) is centred on the edge between the bin at (0,8)
        // and the tile right of it
        boolean marked = false;
        // Screen pixels are world pixels minus the camera offsets layout[6] and layout[7]; with 24
        // px tiles, row 8 spans y 192 to 215 and x 24 is the edge between columns 0 and 1.
        for (int y = 8 * 24 - Day.panel.layout[7]; y < 9 * 24 - Day.panel.layout[7]; y++) {
            int colour = Emulator.picture.getRGB(24 - Day.panel.layout[6], y) & 0xffffff;
            marked |= colour == 0xff00ff || colour == 0xffffff;
        }
        assertTrue(marked);
    }
}
