/*
 * Checks the kitchen stations during a day. Bread is taken at once, while vegetables come through
 * a timed meter that stops if the waiter walks away. Raw meat cooks in a pan before it is picked
 * up, the counter takes carried items, and the waste bin charges for what is thrown away.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StationsTest {
    @Test
    public void breadIsTakenAtOnceVegetablesThroughTheMeterAndAFullTraySaysSo() throws Exception {
        Day.start();
        Player2 player = Day.player;
        Day.at(10, 9, 0);
        Day.fire();
        assertEquals(1, player.slotCount);
        assertEquals(1, player.counts[0]);
        assertFalse(player.showMeter);

        Day.at(6, 11, 2);
        Day.fire();
        assertTrue(player.showMeter);
        // Eighty ticks let the meter run out and put a stack of five tomatoes in slot 1.
        Day.ticks(80);
        assertFalse(player.showMeter);
        assertEquals(5, player.counts[1]);
        assertEquals(1, ((TileUnit) player.slots[1]).column);

        // five tomatoes are a full stack, and bread and tomatoes fill the tray for a third kind
        Day.fire();
        // The stack is already full, so this fire opens a dialog instead of adding more.
        assertTrue(Day.panel.dialogOpen);
        // Fire closes the dialog before the waiter moves on.
        Day.fire();
        Day.at(4, 11, 2);
        Day.fire();
        // The tray already holds two kinds, bread and tomatoes, so a third kind is refused with a
        // dialog and slotCount stays 2.
        assertTrue(Day.panel.dialogOpen);
        assertEquals(2, player.slotCount);

        // after the failed search, an emptied tray takes the next item where it fits
        Day.fire();
        // The bin at (10, 5) empties the tray, after which bread fits again as the only kind.
        Day.at(10, 5, 3);
        Day.fire();
        Day.at(10, 9, 0);
        Day.fire();
        assertEquals(1, player.slotCount);
    }

    @Test
    public void walkingAwayFromARunningMeterStopsItAndTheDayGoesOn() throws Exception {
        Day.start();
        Player2 player = Day.player;
        Day.at(6, 11, 2);
        Day.fire();
        assertTrue(player.showMeter);
        for (int i = 0; i < 11; i++) {
            Emulator.press(17);
        }
        // Eleven up presses stop at row 6, below the counter, and walking away has stopped the
        // meter.
        assertEquals(6, player.cellY);
        assertFalse(player.showMeter);
        Day.ticks(80);
        // With the meter stopped, nothing arrives even after eighty ticks.
        assertEquals(0, player.slotCount);
        int y = player.posY;
        Emulator.press(18);
        Emulator.press(18);
        // The day still runs: the first down press only turns the waiter, and the second walks
        // half a tile, 12 px.
        assertEquals(y + 12, player.posY);
    }

    @Test
    public void rawMeatCooksInThePanAndIsPickedUpCookedFromTheStore() throws Exception {
        Day.start();
        Day.at(3, 8, 2);
        Day.fire();
        Day.fire();
        assertEquals(0, Day.player.slotCount);
        // After 45 ticks the meat is done, and picking it up gives a piece of variant 2.
        Day.ticks(45);
        Day.fire();
        assertEquals(1, Day.player.slotCount);
        assertEquals(2, ((TileUnit) Day.player.slots[0]).variant);
        Day.ticks(45);
        Day.fire();
        // Another 45 ticks cook a second piece, which stacks in slot 0 with a count of 2.
        assertEquals(2, Day.player.counts[0]);
    }

    @Test
    public void carriedItemsGoOnTheCounterAndTheWasteBinChargesWhatIsThrownAway() throws Exception {
        Day.start();
        Player2 player = Day.player;
        player.addPiece(Day.cooked(0));
        player.addPiece(new TileUnit(1, 0, 0));
        player.addPiece(new TileUnit(1, 0, 0));
        Day.at(6, 6, 0);
        Day.fire();
        Day.fire();
        Day.ticks(5);
        CellBoard counter = Day.panel.actor.menu;
        assertEquals(0, player.slotCount);
        assertTrue(((TileUnit) counter.occupants[0]).accepts(Day.cooked(0)));
        // The two bread pieces share one place on the counter with a count of 2.
        assertEquals(2, counter.primaryCounts[1]);

        player.addPiece(new TileUnit(1, 0, 1));
        player.addPiece(new TileUnit(2, 0, 0));
        Day.at(10, 5, 3);
        Day.fire();
        assertEquals(0, player.slotCount);
        // The bin charges 7 in total for the two items thrown away.
        assertEquals(-(6 + 1), player.points);
    }
}
