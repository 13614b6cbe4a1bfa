import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
    @Test
    public void theDirectionKeysWalkHalfATileWallsAndStationsBlockAndTheCameraFollows() throws Exception {
        Day.start();
        Player2 player = Day.player;
        assertEquals(2, Day.game.state);
        assertEquals(2, Day.panel.state);
        assertEquals(1, player.direction);
        int y = player.posY;
        // Key 18 walks at once because the start direction 1 already faces that way.
        Emulator.press(18);
        // Half a tile is 12 px, as tiles are 24.
        assertEquals(y + 12, player.posY);
        // a new direction first turns the waiter, the next press walks
        int x = player.posX;
        Emulator.press(20);
        assertEquals(3, player.direction);
        assertEquals(x, player.posX);
        Emulator.press(20);
        assertEquals(x + 12, player.posX);

        // the wall row 0 and the counter (rows 4 and 5) stop the waiter
        Day.at(2, 1, 0);
        // One press turns and the next is blocked, so the waiter stays at row 1.
        Emulator.press(17);
        Emulator.press(17);
        assertEquals(1, player.cellY);
        Day.at(6, 7, 0);
        // Four presses up from row 7 stop at row 6, against the counter.
        for (int i = 0; i < 4; i++) {
            Emulator.press(17);
        }
        assertEquals(6, player.cellY);
        // walking right along a bin's top edge, the waiter is pushed up just clear of it
        Day.at(8, 8, 3);
        for (int i = 0; i < 3; i++) {
            Emulator.press(20);
        }
        // 8 * 24 + 4 = 196, the y just clear of the bin.
        assertEquals(8 * 24 + 4, player.posY);

        int cameraY = Day.panel.layout[7];
        Day.at(10, 13, 1);
        Emulator.press(18);
        // Walking down near the bottom scrolls the camera, so layout[7] grows.
        assertTrue(Day.panel.layout[7] > cameraY);
    }
}
