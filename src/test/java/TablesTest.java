import static org.junit.Assert.*;

import org.junit.Test;

public class TablesTest {
    @Test
    public void partiesArriveOnTheScheduleOrderAndLeaveWhenTheirPatienceRunsOut() throws Exception {
        Day.start();
        GameScreen3 game = Day.game;
        TableOrderManager tables = Day.panel.tableManager;
        // day 1: parties of 1, 2 and 1 at minutes 1, 4 and 7 after opening, 40 ticks a minute
        assertEquals(3, game.segmentCount);
        while (tables.occupiedCount == 0) {
            Day.ticks(1);
        }
        // That is minute 1 at 40 ticks a minute; the delta of 2 allows for the tick that seats the
        // party.
        assertEquals(40, game.elapsedTicks, 2);
        assertEquals(1, tables.tables[0].length);
        assertTrue(tables.tables[0][0].type == 3 || tables.tables[0][0].type == 6);
        // the tick that seated the party has already counted its countdown down once
        int drawn = tables.timeLeft[0] + 1;
        // Patience is drawn from 60 to 100 units of 16 ticks: 960 to 1599.
        assertTrue(drawn + "", drawn >= 60 * 16 && drawn < 100 * 16);
        // 40 + 120 = 160 ticks is minute 4, when the party of two sits.
        Day.ticks(120);
        assertEquals(2, tables.occupiedCount);
        assertEquals(2, tables.tables[1].length);
        assertEquals(2, tables.activeCount);

        // A countdown of 1 runs out on the next tick, so the party leaves.
        tables.timeLeft[0] = 1;
        Day.ticks(1);
        assertNull(tables.tables[0]);
        assertEquals(1, tables.occupiedCount);
        assertTrue(tables.phase < 0);
    }
}
