import static org.junit.Assert.*;

import org.junit.Test;

public class OrderTest {
    /**
     * Meat, bread and a tomato on the counter, a guest who wants dish 3 (those and plate 0),
     * the waiter empty-handed at the counter with the order list and then the pick grid open.
     */
    private static Piece openPickGrid() throws Exception {
        Day.start();
        Piece dish = Day.order(3);
        Day.player.addPiece(Day.cooked(0));
        Day.player.addPiece(new TileUnit(1, 0, 0));
        Day.at(6, 6, 0);
        // Each fire and wait unloads at the counter; the tomato is added only once the tray has
        // room.
        for (int i = 0; i < 3; i++) {
            // the tray holds two kinds
            if (i == 2) {
                Day.player.addPiece(new TileUnit(2, 0, 1));
            }
            Day.fire();
            Day.ticks(8);
        }
        assertEquals(0, Day.player.slotCount);
        // With empty hands, the next fire at the counter opens the order list (panel state 4).
        Day.fire();
        assertEquals(4, Day.panel.state);
        // The actor must reach state 3 before the fire that opens the pick grid (state 5).
        while (Day.panel.actor.state != 3) {
            Day.ticks(1);
        }
        Day.fire();
        while (Day.panel.actor.state == 4) {
            Day.ticks(1);
        }
        assertEquals(5, Day.panel.actor.state);
        // Three fires pick the three counter items, one row each.
        for (int i = 0; i < 3; i++) {
            Day.fire();
            Day.ticks(2);
        }
        return dish;
    }

    private static void finish() {
        // Bounded, so a stuck actor fails the assertion instead of looping.
        for (int i = 0; i < 40 && Day.panel.actor.state != 0; i++) {
            Day.ticks(1);
        }
        Day.ticks(2);
        assertEquals(2, Day.panel.state);
    }

    @Test
    public void aDishBuiltAtTheCounterIsServedToItsTableForItsValue() throws Exception {
        Piece dish = openPickGrid();
        // the plate row: the cursor stays on column 1 after the tomato, the dish wants plate 0
        Emulator.press(19);
        Day.fire();
        finish();
        assertTrue(dish.served);
        assertNull(Day.panel.tableManager.tables[dish.tableId]);
        // Dish 3 pays 10, and one served guest counts one step.
        assertEquals(10, Day.player.points);
        assertEquals(1, Day.player.steps);
        assertEquals(0, Day.panel.holderCount);
        assertTrue(Day.panel.actor.menu.isBoardEmpty());
    }

    @Test
    public void aWrongPickFailsTheDishAndCostsWhatWasPicked() throws Exception {
        Piece dish = openPickGrid();
        // Firing on column 1 picks a plate the dish does not want.
        Day.fire();
        finish();
        assertFalse(dish.served);
        // Every picked item's cost, 2 + 5 + 1 + 1, comes off the points; the failed dish pays
        // nothing.
        assertEquals(-(2 + 5 + 1 + 1), Day.player.points);
        // A failed dish adds no step.
        assertEquals(0, Day.player.steps);
        assertTrue(Day.panel.actor.menu.isBoardEmpty());
    }
}
