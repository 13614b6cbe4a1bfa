/*
 * Tests two rules of a day: when the counter holds enough for the hovered dish, and how serving
 * and clearing change the player's points.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test
    public void aDishCanBeMadeWhenEveryIngredientButThePlateIsOnTheCounterCookedOrNot() throws Exception {
        Day.start();
        GameScreen panel = Day.panel;
        CellBoard counter = panel.actor.menu;
        // dish 3: meat 0 (wanted as it comes in the order, uncooked), bread 0, tomato, plate 0
        panel.hoverTile = new Piece(Day.game, 3, 1);
        counter.add(Day.cooked(0));
        counter.add(new TileUnit(1, 0, 0));
        counter.add(new TileUnit(2, 0, 0));
        // A tomato with third argument 0 does not satisfy the dish, so only meat and bread are
        // flagged.
        assertFalse(panel.updateMatchFlags(false));
        assertTrue(panel.matchedSlots[0] && panel.matchedSlots[1] && !panel.matchedSlots[2]);
        // A tomato with third argument 1 completes the dish, so the two tomato pieces are told
        // apart by that argument.
        counter.add(new TileUnit(2, 0, 1));
        assertTrue(panel.updateMatchFlags(false));
        // There is one flag per ingredient other than the plate, so three here.
        assertEquals(3, panel.matchedSlots.length);
    }

    @Test
    public void servedDishesPayTheirValueUnwantedOnesAndClearedCounterItemsCost() throws Exception {
        Day.start();
        GameScreen panel = Day.panel;
        Player2 player = Day.player;
        Piece wanted = Day.order(6);
        panel.addHolder((Piece) wanted.copy());
        panel.addHolder(new Piece(Day.game, 9, 1));
        Day.ticks(1);
        assertTrue(wanted.served);
        // Dish 6 pays 12 and the unwanted dish 9 costs 15, so points stand at -3; steps counts the
        // one served dish.
        assertEquals(12 - 15, player.points);
        assertEquals(1, player.steps);
        assertEquals(0, panel.holderCount);

        panel.actor.menu.add(new TileUnit(1, 0, 2));
        panel.actor.menu.add(new TileUnit(1, 0, 2));
        Day.at(10, 6, 1);
        Day.fire();
        // Fire at this spot asks whether to clear the counter (panel state 7), and a second fire
        // confirms.
        assertEquals(7, panel.state);
        Day.fire();
        assertTrue(panel.actor.menu.isBoardEmpty());
        // Each of the two cleared items costs 7: -3 - 14 = -17.
        assertEquals(-3 - 2 * 7, player.points);
        Emulator.press(15);
        assertEquals(2, panel.state);
    }
}
