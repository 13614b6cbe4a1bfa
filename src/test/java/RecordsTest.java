/*
 * Saves a best score for the bonus day, restarts the program, and checks that the records screen
 * shows the score with the day it was saved.
 */
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void theBestBonusDayIsShownWithItsDateAfterARestart() throws Exception {
        GameScreen3 game = Emulator.toMainMenu();
        GameCanvas.updateStats();
        // what the bonus day's result screen saves for a new best
        game.canvas.saveRecord(game.crazyIndex, 80);
        // the date is taken eight hours ahead of UTC
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));

        // The restart proves the record outlives the running instance.
        game = Emulator.restart();
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(11, game.menu.state);
        Emulator.press(18);
        Emulator.press(16);
        assertEquals(12, game.menu.state);
        // The date has no zero padding, and one is added to the month because Calendar counts
        // months from zero.
        String date = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        assertTrue(Emulator.screen(), Emulator.screen().startsWith("Crazy day|0 : $80|Date: " + date + "|"));
        Emulator.press(15);
        assertEquals(11, game.menu.state);
    }
}
