/**
 * Test helper for the level play: day 1 started from the main menu the way a new player does it,
 * and quick simulation ticks (one frame of GameCanvas without the frame delay).
 */
public final class Day {
    public static GameScreen3 game;
    public static GameScreen panel;
    public static Player2 player;

    /**
     * Starts the program to the main menu, then a new game.
     */
    public static void start() throws Exception {
        game = Emulator.toMainMenu();
        newGame();
    }

    /**
     * From the main menu: Play, New game, through the story into day 1; its opening texts are read.
     */
    public static void newGame() {
        Emulator.press(16);
        Emulator.press(16);
        // Story screens, menu state 10, are passed with fire, at most 5 presses.
        for (int i = 0; i < 5 && game.menu.state == 10; i++) {
            Emulator.press(16);
        }
        enter();
    }

    /**
     * Waits until a day is loaded and reads its opening texts.
     */
    public static void enter() {
        Emulator.loaded();
        // This waits up to 50 frames for the panel and its actor.
        for (int i = 0; i < 50 && (game.panel == null || game.panel.actor == null); i++) {
            Emulator.frames(1);
        }
        panel = game.panel;
        player = game.player;
        // Fire closes the opening dialogs and HUD, at most 10 presses.
        for (int i = 0; i < 10 && (panel.dialogOpen || game.hudActive); i++) {
            Emulator.press(16);
        }
    }

    /**
     * Runs the day until every party has come and the closing time is reached.
     */
    public static void toClosingTime() {
        // The day ends only when both are done: every segment has come and the clock has reached
        // dayLength. The extra tick lets the closing check run.
        while (game.segmentIndex < game.segmentCount || game.elapsedTicks < game.dayLength) {
            ticks(1);
        }
        ticks(1);
    }

    /**
     * With the given takings in the till, the waiting tables leave and the day's results show.
     */
    public static void leave(int points) {
        player.points = points;
        TableOrderManager tables = panel.tableManager;
        for (int i = 0; i < tables.tables.length; i++) {
            // With 1 tick left each table leaves at once. 42 ticks then cover the leaving and
            // bring up the results.
            tables.timeLeft[i] = 1;
        }
        ticks(42);
    }

    public static void ticks(int count) {
        GameCanvas canvas = Display2.scene;
        for (int i = 0; i < count; i++) {
            // The same steps as a frame, without painting.
            canvas.saveMasks();
            canvas.updateScene();
            canvas.updateAfter();
        }
    }

    /**
     * Puts the waiter on a tile, facing 0 up, 1 down, 2 left or 3 right.
     */
    public static void at(int col, int row, int direction) {
        player.setPosition(col, row);
        player.direction = direction;
        // One tick so the new position and direction take effect.
        ticks(1);
    }

    public static void fire() {
        Emulator.press(16);
    }

    public static TileUnit cooked(int column) {
        return new TileUnit(0, 2, column);
    }

    /**
     * A table for one guest ordering the dish of the given type (3..11).
     */
    public static Piece order(int type) {
        Piece dish = new Piece(game, type, 1);
        panel.tableManager.addTable(new Piece[] {dish});
        return dish;
    }
}
