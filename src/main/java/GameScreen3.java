/**
 * Runs the game's two top-level states, 1 for the menus and 2 for play, and hands each enter,
 * exit, handle, tick and paint call to a MenuScreen or a GameScreen. Every move between states
 * goes through changeState, and tick runs any menu or level-start request queued during the
 * update. The class also keeps the level tables and the segment schedule that loadLevel reads. It
 * builds and animates the level and crazy result screens and the pause menu, and it paints the
 * HUD, progress bar and minimap. It moves the camera with the player or towards a tutorial target,
 * tracks the tutorial flags and item states, and matches the cheat key sequence.
 */
public final class GameScreen3 {
    /**
     * Written by showMenuScreen and read by initMenu, so it picks the menu screen shown when state
     * 1 is entered.
     */
    private int nextMenuState;
    public static int playerVariant = 0;
    /**
     * Created by initPanel and set to null by disposePanel and by updateLevelResult, so it can be
     * null outside play state 2.
     */
    public GameScreen panel;
    public boolean paintEnabled = true;
    /**
     * Cleared by startCrazyLevel and set by startLevel; when false, paintGame stops after the
     * panel has painted itself.
     */
    public boolean backgroundVisible = true;
    public boolean unitsVisible = true;
    public boolean keysEnabled = true;
    /**
     * Advanced by advanceStop and reset to 0 by loadLevel; isSegmentsDone compares it with
     * segmentCount.
     */
    public int stopIndex;
    /**
     * Column 0 of the current level row, compared with the player's points to decide the result.
     */
    public int targetScore;
    /**
     * Index into segments. Past the last row, computeTableInterval gives a very large interval and
     * currentSegmentTime returns 0.
     */
    public int segmentIndex;
    /**
     * Read from the layout grid as one number: the hundreds hold the hour and the remainder holds
     * the minute.
     */
    private int startTime;
    private int startHour;
    private int startMinute;
    public int elapsedTicks;
    /**
     * Ticks until the next segment: the gap between segment times multiplied by 40, or a fixed 15
     * in tutorial play.
     */
    public int tableInterval;
    private int endTime;
    private int endHour;
    private int endMinute;
    /**
     * Minutes from the start time to the end time, multiplied by 40.
     */
    public int dayLength;
    private int stepCount;
    private int loadedLevelIndex;
    public int levelIndex;
    public int selectedOption;
    public int levelTimer;
    /**
     * One row per segment: column 0 is the segment's time value and column 1 its count. Rebuilt by
     * each loadLevel.
     */
    public short[][] segments;
    public int segmentCount;

    public boolean crazyMode;

    /**
     * One row per level. Column 0 is the target score, column 1 the kind that startLevel switches
     * on, and column 3 the level timer.
     */
    public short[][] levels;
    public short[][] crazyLevels;
    public int crazyIndex;
    /**
     * True once a result screen has moved on to its dialog. The update and paint methods then take
     * their dialog branches.
     */
    public boolean waitingForInput;
    public int levelCount;
    /**
     * Reveal step of a result screen: the paint methods add rows as it grows, and the level result
     * counts up to 6.
     */
    private int phase;
    private int phaseTick;
    public int unusedF;
    public int countIconWidth;
    public int countIconHeight;
    public int bannerWidth;
    public int bannerHeight;
    public int fontHeight;
    public int smallFontHeight;
    /**
     * Count shown on a result screen. It climbs towards player.steps a little each tick rather
     * than jumping straight there.
     */
    public int displayedScore;
    public Box resultBox;
    private boolean hasScore;
    private String[] strings;
    public int countIconRes;
    public int countIconAnim;
    public int padding;
    /**
     * Set while a result screen is up and cleared when a level starts or a menu is shown; while
     * set, paintHud skips the minimap.
     */
    public boolean busy;
    public String[] menuLabels;
    /**
     * Phase at which the crazy result stops counting and accepts input; initCrazyResult sets it to
     * 2.
     */
    public int phaseLimit;
    public int selectedCrazy;
    public boolean crazyResultOpen;
    public ScrollList menuList;
    private int listHeight;
    private int listTop;
    private int panelX;
    private int blockHeight;
    private int blockY;
    /**
     * State that was active when the pause menu opened, or -1 when no pause menu is open.
     */
    public int returnState;
    public int unusedX;
    /**
     * False in tutorial or crazy play, where the pause list drops label 1 and indices at 1 and
     * above are shifted.
     */
    private boolean hasAltOption;
    public int unusedY;
    private int animTick;
    public int itemSpacing;
    public int selectedItem;
    private int panelWidth;
    private int iconSize;
    private int margin;
    public int scrollOffsetX;
    public int scrollOffsetY;
    public int scrollStepX;
    public int scrollStepY;
    public int cellSize;
    public int lowerBandInset;
    public int barHeight;
    public int pointsIconFrame;
    public int pointsIconWidth;
    public int softKeyBarHeight;
    public int hudPadding;
    public int hudPaddingV;
    public int spacing;
    public int arrowWidth;
    public int downArrowWidth;
    public int arrowHeight;
    public int arrowGap;
    public int arrowOffset;
    private int variantRes;
    private int lineWidth;
    public int usableWidth;
    private int displayX;
    private int animStep;
    private boolean animating;
    private int highlightColor;
    private int strokeWidth;
    public Box messageBox;
    private int messageAnchor;
    public boolean tutorialMode;
    public boolean hintShown;
    public boolean tutorialDone;
    public boolean cleared;
    public boolean menuOpen;
    public boolean bonusUnlocked;
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public boolean flagE;
    public boolean flagF;
    public boolean flagG;
    public int currentCode;
    private int followStepX;
    private int followStepY;
    private int scrollTick;
    /**
     * Point of {x, y} from panel.getCameraTarget; followCamera follows the player instead while it
     * is null.
     */
    public int[] followTarget;
    /**
     * Camera array: entries 2 and 3 are halved to centre the view, and entries 6 and 7 are read
     * back after clampScroll as the scroll position.
     */
    public int[] cameraRect;
    /**
     * One row per item: column 0 is the marked flag, column 1 a state value. markItem only marks
     * while the state is 0.
     */
    public byte[][] itemStates;
    public String[] messages;
    public int viewWidth;
    public int viewHeight;
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen shake offsets. paintPauseMenu takes them back out while it draws a message, and
     * resetViewport sets them to 0.
     */
    public int shakeX;
    public int shakeY;
    public boolean cheatActive;
    public int cheatStep;
    /**
     * Key masks that checkCheat must see pressed in this order; cheatStep indexes into it.
     */
    public static final int[] cheatSequence = {2048, 4096, 16, 128, 128, 256, 8, 512, 256, 4096};

    public Renderer resources;
    public GameCanvas canvas;
    public Player2 player;
    /**
     * When set, tick calls checkRestart after the per-state update and then clears it.
     */
    public boolean levelStartPending;
    /**
     * State that paint draws. It is -1 during changeState, so no frame is painted half-built.
     */
    public int drawnState;
    /**
     * 1 selects the menu and 2 play; the dispatch switches ignore any other value.
     */
    public int state;
    /**
     * Menu screen queued for tick to open; -1 means none is queued.
     */
    public int pendingMenuState;
    public MenuScreen menu;
    public DialogView dialogView;
    public GameSession session = new GameSession();
    public boolean directStart;
    public boolean gameActive;
    public int difficulty;
    public boolean hudActive;
    public int levelTextId;
    public int backgroundTileSize;
    public boolean resultsDone;
    public boolean introPending;

    /**
     * Sets the -1 "none" markers for selectedOption and returnState and the scroll steps used by
     * updateCamera. It creates the Player2 that all play logic uses and takes the shared Renderer
     * instance for resources.
     */
    public GameScreen3(GameCanvas canvas) {
        this.levelIndex = 0;
        this.selectedOption = -1;
        this.levelTimer = 0;
        this.busy = false;

        this.scrollOffsetX = 0;
        this.scrollOffsetY = 0;
        this.scrollStepX = 6;
        this.scrollStepY = 6;
        this.cellSize = 10;

        this.animStep = 0;
        this.highlightColor = 16776960;
        this.strokeWidth = 2;

        this.resources = Renderer.getInstance();
        this.canvas = canvas;
        this.player = new Player2();
        // The player reaches back to this screen through its game field.
        this.player.game = this;
        this.returnState = -1;

        canvas.needsRedraw = false;
        this.cheatActive = false;
        this.cheatStep = 0;
    }

    /**
     * Entering either known state drops any queued menu or level-start request, so a request made
     * before the change cannot fire in the new state. Any other state value does nothing.
     */
    public final void enterState() {
        switch (this.state) {
            case 1:
                this.levelStartPending = false;
                this.pendingMenuState = -1;
                this.initMenu();
                return;
            case 2:
                this.levelStartPending = false;
                this.pendingMenuState = -1;
                this.initPanel();
                break;
            default:
                break;
        }
    }

    /**
     * Counterpart of enterState, called by changeState before the state field changes. The menu
     * keeps its MenuScreen object, but the play panel is dropped.
     */
    public final void exitState() {
        switch (this.state) {
            case 1:
                this.disposeMenu();
                return;
            case 2:
                this.disposePanel();
                break;
            default:
                break;
        }
    }

    /**
     * Hands one handle step to the menu or to the panel. Any other state value does nothing.
     */
    public final void handleState() {
        switch (this.state) {
            case 1:
                this.handleMenu();
                return;
            case 2:
                this.tickPanel();
                break;
            default:
                break;
        }
    }

    /**
     * A queued pendingMenuState and the levelStartPending flag are handled only after the per-state
     * update. Each is cleared after it runs, so it fires once per request.
     */
    public final void tick() {
        switch (this.state) {
            case 1:
                this.tickMenu();
                break;
            case 2:
                this.updatePanel();
                break;
            default:
                break;
        }
        if (this.pendingMenuState != -1) {
            this.showMenuScreen(this.pendingMenuState);
            this.pendingMenuState = -1;
        }
        if (this.levelStartPending) {
            this.checkRestart();
            this.levelStartPending = false;
        }
    }

    /**
     * This switches on drawnState rather than state, so frames painted during a changeState()
     * transition fall through to default and draw nothing.
     */
    public final void paint(GraphicsWrapper graphics) {
        switch (this.drawnState) {
            case 1:
                if (this.paintEnabled) {
                    this.drawMenuScreen(graphics);
                    return;
                }
                break;
            case 2:
                if (this.paintEnabled) {
                    this.paintGame(graphics);
                }
                break;
            default:
                break;
        }
    }

    /**
     * drawnState is set to -1 first, so paint() draws nothing while the old state is torn down
     * and the new one is built. It only takes the new value after enterState() has finished. A
     * garbage collection runs between the teardown and the rebuild.
     */
    public final void changeState(int newState) {
        this.drawnState = -1;
        this.exitState();
        AppUtil.runGc();
        this.state = newState;
        this.enterState();
        this.drawnState = newState;
    }

    /**
     * Asks the active screen to refresh: the menu prepares its transition and the panel reloads
     * its level.
     */
    public final void updateLogic() {
        switch (this.state) {
            case 1:
                this.menu.prepareTransition();
                return;
            case 2:
                this.panel.refreshLevel();
                break;
            default:
                break;
        }
    }

    /**
     * The MenuScreen is built once and reused on later visits. Only its starting screen changes,
     * taken from nextMenuState.
     */
    private void initMenu() {
        this.canvas.needsRedraw = false;
        if (this.menu == null) {
            this.menu = new MenuScreen(this);
        }
        this.menu.setState(this.nextMenuState);
    }

    /**
     * Updatable.updateAll() runs before the menu's resources are released. The menu object itself
     * stays for initMenu to reuse.
     */
    private void disposeMenu() {
        Updatable.updateAll();
        this.menu.releaseResources();
    }

    private void handleMenu() {
        this.menu.handleState();
    }

    private void tickMenu() {
        this.menu.advanceState();
    }

    private void drawMenuScreen(GraphicsWrapper graphics) {
        this.menu.render(graphics);
    }

    /**
     * After disposePanel the field is null, so each entry into play builds a new GameScreen and
     * starts it at its state 2.
     */
    private void initPanel() {
        if (this.panel == null) {
            this.panel = new GameScreen(this);
        }
        this.panel.setState(2);
    }

    /**
     * Leaving state 2 releases the level resources before the panel is dropped. The next initPanel()
     * then creates a fresh GameScreen.
     * The menus get the whole screen back as their view.
     */
    private void disposePanel() {
        Updatable.updateAll();
        if (this.panel != null) {
            this.panel.releaseResources();
            this.panel = null;
        }
        this.resetViewport();
    }

    private void tickPanel() {
        // Works like handleMenu, but for the play panel.
        this.panel.tickState();
    }

    /**
     * The player's activeTurn is 2 only while the panel processes its state, and 0 at every other time.
     */
    private void updatePanel() {
        this.player.activeTurn = 2;
        this.panel.processState();
        this.player.activeTurn = 0;
    }

    /**
     * The screen is cleared to colour 0 before the panel paints. The bottom bar and names are then
     * drawn on top, unless backgroundVisible is off, and the progress bar is added outside the
     * tutorial.
     */
    private void paintGame(GraphicsWrapper graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.panel.paint(graphics);
        if (!this.backgroundVisible) {
            return;
        }
        this.paintBackground(graphics);
        this.canvas.drawNames(graphics);
        if (!this.tutorialMode) {
            this.paintProgress(graphics);
        }
    }

    /**
     * Column 0 of the grid holds the start time (row 0) and end time (row 1), and the rest are
     * segment rows. Example: start 930 and end 115 give 9:30 and hour 1; the end hour becomes 13
     * and the end minute 15. Since 15 < 30, dayLength = ((13-9-1)*60 + 15 - 30 + 60) * 40 = 225 *
     * 40 = 9000.
     */
    public final void loadLevel(int layoutCode) {
        short[][] grid = ((GridReader) this.resources.getResource(layoutCode)).grid;
        int length = grid[0].length;
        // The target always comes from levels[levelIndex], even when a crazy level is being
        // played.
        this.targetScore = this.levels[this.levelIndex][0];
        this.loadedLevelIndex = this.levelIndex;
        this.segments = null;
        // One column of the grid holds the times, so the segments are all the other columns.
        this.segmentCount = length - 1;
        this.segments = new short[this.segmentCount][2];
        this.startTime = grid[0][0];
        this.startHour = this.startTime / 100;
        this.startMinute = this.startTime % 100;
        this.endTime = grid[1][0];
        this.endHour = this.endTime / 100;
        // An end hour earlier than the start hour is read as the afternoon of a 12-hour clock.
        if (this.startHour > this.endHour) {
            this.endHour += 12;
        }
        this.endMinute = this.endTime % 100;
        this.elapsedTicks = 0;
        if (this.endMinute >= this.startMinute) {
            this.dayLength = ((this.endHour - this.startHour) * 60 + this.endMinute - this.startMinute) * 40;
        } else {
            this.dayLength = ((this.endHour - this.startHour - 1) * 60 + this.endMinute - this.startMinute + 60) * 40;
        }
        int total = 0;
        for (int k2 = 0; k2 < this.segmentCount; k2++) {
            this.segments[k2][0] = grid[0][1 + k2];
            this.segments[k2][1] = grid[1][1 + k2];
            total += this.segments[k2][1];
        }
        // The sum of all segment counts becomes the player's pendingTicks. paintLevelResult later
        // compares displayedScore with it to choose the best status text.
        this.player.pendingTicks = total;
        this.segmentIndex = 0;
        this.displayX = 0;
        this.animating = false;
        this.animStep = 0;
        this.stopIndex = 0;
        this.stepCount = 0;
        // This must come after segmentIndex is reset to 0, so the first interval is the first
        // segment's time times 40.
        this.computeTableInterval();
    }

    /**
     * Starts the four-frame slide of the progress marker in paintProgress.
     */
    public final void advanceSegment() {
        this.segmentIndex++;
        this.animating = true;
        this.animStep = 0;
    }

    public final void advanceTime() {
        this.elapsedTicks++;
        this.stepCount++;
    }

    /**
     * For example, with segment times 5 then 12, segmentIndex 1 gives (12 - 5) * 40 = 280. Past
     * the last segment it gives 100000 * 40. In tutorialMode only state 2 sets the fixed 15,
     * without the * 40; in any other state the old value stays.
     */
    public final void computeTableInterval() {
        if (this.tutorialMode) {
            if (this.state == 2) {
                this.tableInterval = 15;
                return;
            }
        } else {
            if (this.segmentIndex == 0) {
                this.tableInterval = this.segments[this.segmentIndex][0];
            } else if (this.segmentIndex >= this.segmentCount) {
                this.tableInterval = 100000;
            } else {
                this.tableInterval = this.segments[this.segmentIndex][0] - this.segments[this.segmentIndex - 1][0];
            }
            this.tableInterval *= 40;
        }
    }

    /**
     * Returns column 1 of the current segment row, or 0 once every segment is used.
     */
    public final int currentSegmentTime() {
        if (this.segmentIndex >= this.segmentCount) {
            return 0;
        }
        return this.segments[this.segmentIndex][1];
    }

    public final boolean isScoreTargetReached() {
        if (this.player.points >= this.targetScore) {
            return true;
        }
        return false;
    }

    /**
     * True once advanceStop has been called at least segmentCount times since loadLevel.
     */
    public final boolean isSegmentsDone() {
        if (this.stopIndex >= this.segmentCount) {
            return true;
        }
        return false;
    }

    public final void advanceStop() {
        this.stopIndex++;
    }

    public final void startLevelState(int newState) {
        this.changeState(newState);
    }

    /**
     * Returns to the menu state and shows menu screen menuState. Player counts are cleared first.
     */
    public final void showMenuScreen(int menuState) {
        this.busy = false;
        // changeState(1) calls initMenu, which reads this value. It must therefore be set before
        // the state change.
        this.nextMenuState = menuState;
        this.player.clearPointsAndTimer();
        this.changeState(1);
    }

    public final void advanceLevelIndex() {
        this.levelIndex++;
    }

    /**
     * Starts levels[levelIndex]. Column 3 is the level timer and column 1 is the kind. Kinds 0, 1
     * and 4 enter play state 2, and kind 4 also turns on tutorialMode. Kinds 2 and 3, or any other
     * value, return without changing state. Past the last level the index is pinned to the last
     * one and menu screen 13 is opened.
     */
    public final void startLevel() {
        this.busy = false;
        this.crazyMode = false;
        this.backgroundVisible = true;
        this.difficulty = 0;
        this.player.clearPoints();
        // Pinning keeps levelIndex a valid row of levels once every level has been played.
        if (this.levelIndex >= this.levelCount) {
            this.levelIndex = this.levelCount - 1;
            this.showMenuScreen(13);
            return;
        }
        this.hasScore = false;
        this.tutorialMode = false;
        this.selectedOption = -1;
        // levelTimer is set before the kind is checked, so kinds 2 and 3 update it even though
        // they do not enter play.
        this.levelTimer = this.levels[this.levelIndex][3];
        if (this.levels[this.levelIndex][1] == 2) {
            return;
        }
        if (this.levels[this.levelIndex][1] == 0) {
            this.startLevelState(2);
            return;
        }
        if (this.levels[this.levelIndex][1] == 1) {
            this.startLevelState(2);
            return;
        }
        if (this.levels[this.levelIndex][1] == 3) {
            return;
        }
        if (this.levels[this.levelIndex][1] == 4) {
            this.tutorialMode = true;
            this.startLevelState(2);
        }
    }

    /**
     * Like startLevel, but for crazyLevels. Only kind 0 enters play, and the background is switched
     * off.
     */
    public final void startCrazyLevel() {
        this.busy = false;
        this.backgroundVisible = false;
        this.crazyMode = true;
        this.player.clearPoints();
        // Writes the chosen crazy index to standard output.
        System.out.println(new StringBuffer().append("selectCrazyMode ").append(this.crazyIndex).toString());
        this.hasScore = false;
        this.tutorialMode = false;
        this.selectedOption = -1;
        this.levelTimer = this.crazyLevels[this.crazyIndex][3];
        if (this.crazyLevels[this.crazyIndex][1] == 2) {
            return;
        }
        if (this.crazyLevels[this.crazyIndex][1] == 0) {
            this.startLevelState(2);
        }
    }

    /**
     * Does nothing while the canvas is loading, unless this is the tutorial (tutorialMode).
     * selectedOption is forced to -1, so startLevel() always follows.
     */
    public final void checkRestart() {
        if (!this.tutorialMode && this.canvas.loading) {
            return;
        }
        // Because this is set to -1 just before the test, the branch is always taken.
        this.selectedOption = -1;
        if (this.selectedOption == -1) {
            this.startLevel();
        }
    }

    /**
     * Builds the level result screen. A reached target advances levelIndex. It also saves
     * progress, unless this is a replayed option or a tutorial level.
     */
    public final void initLevelResult() {
        this.busy = true;
        // Both heights come from measureHeight(0), so they are always equal here.
        this.fontHeight = ByteUtils.measureHeight(0);
        this.smallFontHeight = ByteUtils.measureHeight(0);
        this.countIconRes = 63;
        this.countIconAnim = 11;
        // Metric 2 of a frame is kept as a width and metric 3 as a height, here and at every other
        // getFrameMetric call.
        this.countIconWidth = this.resources.getFrameMetric(this.countIconRes, this.countIconAnim, 0, 2);
        this.countIconHeight = this.resources.getFrameMetric(this.countIconRes, this.countIconAnim, 0, 3);
        this.bannerWidth = this.resources.getFrameMetric(63, 6, 0, 2);
        this.bannerHeight = this.resources.getFrameMetric(63, 6, 0, 3);
        this.strings = ((StringTable) this.resources.getResource(349)).strings;
        this.phase = 0;
        this.phaseTick = 0;
        if (this.isScoreTargetReached()) {
            this.hasScore = true;
        } else {
            this.hasScore = false;
        }
        this.canvas.setPair(0, 3);
        if (this.hasScore) {
            this.player.sumAll();
            // selectedOption -1 marks normal progression, which moves to the next level. Any other
            // value saves progress with false and keeps the level index.
            if (this.selectedOption == -1) {
                this.advanceLevelIndex();
                if (!this.tutorialMode) {
                    this.canvas.saveSlot();
                    GameCanvas.markIntroSeen();
                    this.canvas.saveProgress(true);
                }
            } else {
                GameCanvas.markIntroSeen();
                this.canvas.saveProgress(false);
            }
        }
        int boxHeight = this.screenHeight;
        int boxWidth = this.screenWidth;
        this.padding = 4;
        // Width of the widest label, strings[1] followed by the points, is measured to fit the
        // side padding.
        String strLabel = new StringBuffer().append(this.strings[1]).append(" ").append(this.player.points).toString();
        // The do-while lowers scale before the first test, so it starts at 3 and goes no lower
        // than 2. Example: label 100 wide, cellSize 10, box 150: scale 3 needs 160, which is too
        // wide, so scale 2 needs 140, which fits.
        int scale = 4;
        int labelWidth = ByteUtils.measureString(0, strLabel);
        int neededWidth;
        // shrink the side padding until the label fits, but keep at least two cells
        do {
            scale--;
        } while ((neededWidth = labelWidth + this.cellSize * scale * 2) > boxWidth && scale > 2);
        if (neededWidth > boxWidth) {
            boxWidth = this.screenWidth;
        }
        // The box is the size of the screen, so its origin is (0, 0). Only the side margins from
        // scale frame the content.
        this.resultBox = Box.create((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth, boxHeight, false);
        this.resultBox.marginLeft = this.cellSize * scale;
        this.resultBox.marginRight = this.cellSize * scale;
        this.resultBox.filled = false;
        this.resultBox.setImage(79, -1, -1, false);
        this.waitingForInput = false;
        this.displayedScore = 0;
    }

    /**
     * Before phase 6 only the key check at the end has an effect. At phase 6, action either starts
     * the next level (target reached) or opens a dialog. Once the dialog is showing, action starts
     * the current level again and the other key returns to menu 3.
     */
    public final void updateLevelResult() {
        if (this.waitingForInput) {
            // levelIndex at or past levelCount here means the last level was just cleared, so only
            // the key that opens menu 3 is accepted.
            if (this.levelIndex >= this.levelCount) {
                if (this.canvas.isKeyPressed(16384)) {
                    this.showMenuScreen(3);
                    return;
                }
            } else {
                if (this.canvas.isActionPressed()) {
                    if (this.panel != null) {
                        this.panel.active = false;
                    }
                    this.startLevel();
                    return;
                }
                if (this.canvas.isKeyPressed(32768)) {
                    this.showMenuScreen(3);
                }
            }
            return;
        }
        if (!this.waitingForInput && this.phase >= 6) {
            if (this.canvas.isActionPressed()) {
                // A passed level with more to come drops the panel and restarts through
                // checkRestart, which then loads the already-advanced levelIndex.
                if (this.hasScore && this.levelIndex < this.levelCount) {
                    if (this.panel != null) {
                        this.panel.releaseResources();
                        this.panel = null;
                    }
                    this.checkRestart();
                    return;
                }
                // Any other outcome switches to the dialog stage. When every level is finished it
                // goes to menu 13; otherwise the failure text strings[5] is shown.
                this.waitingForInput = true;
                if (this.levelIndex >= this.levelCount) {
                    this.showMenuScreen(13);
                } else {
                    this.showMessage(this.strings[5], 3);
                    this.canvas.setPair(6, 7);
                }
            }
        }
        // This key is checked at every stage. In play state it sets the panel back to its state 1.
        if (this.canvas.isKeyPressed(32768)) {
            switch (this.state) {
                case 2:
                    this.panel.setState(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Example with 30 steps: the count rises by 1 up to 11, then by 5 to 16, 21 and 26, then jumps
     * to 30 because 31 would pass it. After that, phase rises once every third tick.
     * paintLevelResult also raises phase while it is below 4.
     */
    public final void updateLevelScore() {
        if (this.phase < 6) {
            if (this.displayedScore < this.player.steps) {
                if (this.displayedScore <= 10) {
                    this.displayedScore++;
                    return;
                }
                if (this.displayedScore + 5 <= this.player.steps) {
                    this.displayedScore += 5;
                    return;
                }
                this.displayedScore = this.player.steps;
                return;
            }
            this.phaseTick++;
            if (this.phaseTick % 3 == 0) {
                this.phase++;
                return;
            }
        } else if (!this.waitingForInput && this.phase >= 6) {
            // Once every row is shown, the soft key pair is set again on each tick until input
            // arrives.
            this.canvas.setPair(1, 3);
        }
    }

    /**
     * Rows appear in order: the count icon row, then points at phase 2, target at 3, the banner at
     * 4, status at 5 and total at 6. Each row is placed below the one before it.
     */
    public final void paintLevelResult(GraphicsWrapper graphics) {
        if (this.waitingForInput) {
            this.paintDialog(graphics);
            return;
        }
        this.resultBox.draw(graphics, 3);
        int rowY = this.resultBox.y + this.padding * 2;
        String strLabel = new StringBuffer().append(" X ").append(this.displayedScore).toString();
        int labelWidth = ByteUtils.measureString(0, strLabel) + this.countIconWidth;
        int labelX = (this.screenWidth - labelWidth) / 2;
        this.resources.drawFrame(graphics, this.countIconRes, this.countIconAnim, 0, labelX, rowY);
        int textX = labelX + this.countIconWidth;
        int textMidY = rowY + this.countIconHeight / 2;
        ByteUtils.drawLabel(0, strLabel, textX, textMidY, 6);
        if (this.phase < 2) {
            return;
        }
        graphics.setColor(65535);
        int rowNextY = textMidY + this.countIconHeight / 2;
        int rowTextY = rowNextY + (this.fontHeight + this.padding);
        int leftX = this.resultBox.x + this.resultBox.marginLeft;
        ByteUtils.drawLabel(0, this.strings[1], leftX, rowTextY, 36);
        int rightX = this.resultBox.x + this.resultBox.width - this.resultBox.marginRight;
        ByteUtils.drawLabel(0, new StringBuffer().append("$").append(this.player.points).toString(), rightX, rowTextY, 40);
        if (this.phase < 3) {
            return;
        }
        int row2Y = rowTextY + this.fontHeight;
        int leftX2 = this.resultBox.x + this.resultBox.marginLeft;
        ByteUtils.drawLabel(0, this.strings[2], leftX2, row2Y, 36);
        int rightX2 = this.resultBox.x + this.resultBox.width - this.resultBox.marginRight;
        ByteUtils.drawLabel(0, new StringBuffer().append("$").append(this.targetScore).toString(), rightX2, row2Y, 40);
        // Painting also moves the phase on here, so phases 3 and 4 are passed on both the paint
        // and the update path.
        if (this.phase < 4) {
            this.phase++;
        }
        int centerX = this.screenWidth / 2;
        int iconRowY = row2Y + this.fontHeight;
        this.resources.drawFrame(graphics, 63, 6, 0, centerX, iconRowY);
        if (this.phase < 5) {
            return;
        }
        int statusY = iconRowY + (this.bannerHeight + this.padding + this.smallFontHeight);
        String status;
        if (this.hasScore) {
            graphics.setColor(65280);
            // A status above the plain pass needs points at least 130% of the target, using
            // integer maths. For example, target 15 needs 195 / 10 = 19. The top text then also
            // needs the count to reach pendingTicks.
            if (this.player.points >= this.targetScore * 13 / 10) {
                if (this.displayedScore >= this.player.pendingTicks) {
                    status = this.strings[10];
                } else {
                    status = this.strings[9];
                }
            } else {
                status = this.strings[6];
            }
        } else {
            graphics.setColor(16711680);
            status = this.strings[7];
        }
        ByteUtils.drawLabel(0, status, centerX, statusY, 33);
        if (this.phase < 6) {
            return;
        }
        int bottomY = statusY + (this.fontHeight + this.padding);
        graphics.setColor(16776960);
        int bottomLeftX = this.resultBox.x + this.resultBox.marginLeft;
        ByteUtils.drawLabel(0, this.strings[3], bottomLeftX, bottomY, 36);
        int bottomRightX = this.resultBox.x + this.resultBox.width - this.resultBox.marginRight;
        ByteUtils.drawLabel(0, new StringBuffer().append(" $").append(this.player.totalScore).toString(), bottomRightX, bottomY, 40);
    }

    /**
     * Crazy mode counts as a success when canvas.exceedsLimit accepts the points for this crazy
     * index. A success stores them with saveRecord before the box is built.
     */
    public final void initCrazyResult() {
        this.busy = true;
        this.crazyResultOpen = true;
        this.phaseLimit = 2;
        this.fontHeight = ByteUtils.measureHeight(0);
        this.smallFontHeight = ByteUtils.measureHeight(0);
        this.countIconWidth = this.resources.getFrameMetric(63, 11, 0, 2);
        this.countIconHeight = this.resources.getFrameMetric(63, 11, 0, 3);
        this.bannerWidth = this.resources.getFrameMetric(63, 6, 0, 2);
        this.bannerHeight = this.resources.getFrameMetric(63, 6, 0, 3);
        this.strings = ((StringTable) this.resources.getResource(349)).strings;
        this.phase = 0;
        this.phaseTick = 0;
        if (this.canvas.exceedsLimit(this.crazyIndex, this.player.points)) {
            this.hasScore = true;
        } else {
            this.hasScore = false;
        }
        this.waitingForInput = false;
        if (this.hasScore) {
            this.selectedCrazy = this.crazyIndex;
            this.canvas.saveRecord(this.selectedCrazy, this.player.points);
        }
        this.countIconRes = 63;
        this.countIconAnim = 11;
        int boxHeight = this.screenHeight;
        int boxWidth = this.screenWidth;
        this.resultBox = Box.create((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth, boxHeight, false);
        // Equal side margins centre a column as wide as the banner inside the full-screen box.
        this.resultBox.marginLeft = (boxWidth - this.bannerWidth) / 2;
        this.resultBox.marginRight = (boxWidth - this.bannerWidth) / 2;
        this.resultBox.filled = false;
        this.resultBox.setImage(79, -1, -1, false);
        this.displayedScore = 0;
        this.canvas.setPair(0, 0);
    }

    public final void closeCrazyResult() {
        this.crazyResultOpen = false;
    }

    /**
     * Input is only taken once phase reaches phaseLimit. A success first shows the strings[8]
     * message and waits for a second press; both paths end at menu 12.
     */
    public final void updateCrazyResult() {
        boolean actionPressed = this.canvas.isActionPressed();
        if (this.waitingForInput && this.phase >= this.phaseLimit) {
            if (actionPressed) {
                this.showMenuScreen(12);
            }
            return;
        }
        if (!this.waitingForInput && this.phase >= this.phaseLimit && actionPressed) {
            if (this.hasScore) {
                this.waitingForInput = true;
                this.showMessage(this.strings[8], 3);
                return;
            }
            this.showMenuScreen(12);
        }
    }

    /**
     * Works the same way as updateLevelScore, but stops at phaseLimit. It also calls setPair(1, 0) on
     * every tick after the count is complete.
     */
    public final void updateCrazyScore() {
        if (this.phase < this.phaseLimit) {
            if (this.displayedScore < this.player.steps) {
                if (this.displayedScore <= 10) {
                    this.displayedScore++;
                    return;
                }
                if (this.displayedScore + 5 <= this.player.steps) {
                    this.displayedScore += 5;
                    return;
                }
                this.displayedScore = this.player.steps;
                return;
            }
            this.canvas.setPair(1, 0);
            this.phaseTick++;
            if (this.phaseTick % 3 == 0) {
                this.phase++;
            }
        }
    }

    /**
     * Shows only the count row and, from phase 2, the points row. The first row is kept at least
     * 10 pixels below the top.
     */
    public final void paintCrazyResult(GraphicsWrapper graphics) {
        if (this.waitingForInput) {
            this.paintDialog(graphics);
            return;
        }
        this.resultBox.draw(graphics, 3);
        int rowY;
        if ((rowY = this.resultBox.y + this.cellSize * 2) < 10) {
            rowY = 10;
        }
        String strLabel = new StringBuffer().append(" X ").append(this.displayedScore).toString();
        int labelWidth = ByteUtils.measureString(0, strLabel) + this.countIconWidth;
        int labelX = (this.screenWidth - labelWidth) / 2;
        this.resources.drawFrame(graphics, this.countIconRes, this.countIconAnim, 0, labelX, rowY);
        int textX = labelX + this.countIconWidth;
        int textY = rowY + this.countIconHeight;
        ByteUtils.drawLabel(0, strLabel, textX, textY, 36);
        if (this.phase < 2) {
            return;
        }
        // The points row sits three font lines below the count text.
        int rowTextY = textY + this.fontHeight * 3;
        int leftX = this.resultBox.x + this.resultBox.marginLeft;
        ByteUtils.drawLabel(0, this.strings[1], leftX, rowTextY, 36);
        int rightX = this.resultBox.x + this.resultBox.width - this.resultBox.marginRight;
        ByteUtils.drawLabel(0, new StringBuffer().append("$").append(this.player.points).toString(), rightX, rowTextY, 40);
        if (this.phase < 3) {
            return;
        }
    }

    /**
     * Remembers the interrupted state in returnState so resumeFromMenu and restoreState can return
     * to it. The second entry of the label table is hidden in tutorialMode or crazy play.
     */
    public final void openPauseMenu() {
        this.canvas.menuActive = true;
        if (this.canvas.soundPlaying) {
            this.canvas.pauseMusic();
        }
        this.itemSpacing = this.spacing;
        this.returnState = this.state;
        this.hasAltOption = true;
        if (this.tutorialMode || this.crazyMode) {
            this.hasAltOption = false;
        }
        // The panel takes five sixths of the screen width and is centred below at panelX.
        this.panelWidth = this.screenWidth * 5 / 6;
        this.iconSize = this.resources.getFrameMetric(63, 10, 0, 2);
        String[] labels = ((StringTable) this.resources.getResource(321)).strings;
        int length = labels.length;
        if (!this.hasAltOption) {
            length--;
        }
        // length counts only visible entries, so the height adjusts when label 1 is hidden.
        this.listHeight = this.itemSpacing * length;
        // shrink the spacing until the list fits on screen
        while (this.listHeight + this.itemSpacing * 2 >= this.screenHeight && this.itemSpacing > 0) {
            this.itemSpacing--;
            this.listHeight = this.itemSpacing * length;
        }
        // On screens under 200 pixels high with room to spare, spacing grows to fill the screen.
        // Example: height 160, spacing 10, five entries: 50 + 40 < 160, so spacing = (160 - 40) /
        // 5 = 24 and the list is 120 tall.
        if (this.listHeight + this.itemSpacing * 4 < this.screenHeight && this.screenHeight < 200) {
            this.itemSpacing = (this.screenHeight - this.itemSpacing * 4) / length;
            this.listHeight = this.itemSpacing * length;
        }
        this.margin = this.cellSize / 2;
        this.blockHeight = this.listHeight + this.itemSpacing * 3;
        this.blockY = (this.screenHeight - this.blockHeight) / 2;
        this.listTop = (this.screenHeight - this.listHeight + this.itemSpacing * 3 / 2) / 2;
        this.panelX = (this.screenWidth - this.panelWidth) / 2;
        this.menuList = null;
        // The list is sized for every label, with a row height of listHeight / length. Only the
        // visible labels are added below.
        this.menuList = new ScrollList(this.listTop, this.listHeight, this.listHeight / length, 0, 0, 0, labels.length);
        for (int index = 0; index < labels.length; index++) {
            if (index != 1 || this.hasAltOption) {
                this.menuList.addItem(labels[index], true);
            }
        }
        this.canvas.setPair(5, 2);
        this.animTick = 0;
    }

    public final void closePauseMenu() {
        this.returnState = -1;
        this.canvas.menuActive = false;
    }

    /**
     * animTick selects the frame of the cursor icon drawn in paintPauseMenu.
     */
    public final void tickPauseMenu() {
        this.animTick++;
    }

    /**
     * Music is paused again on every tick while this menu is open. Action runs the selected entry,
     * the two direction keys move the cursor, and the back key closes an open message or resumes
     * play.
     */
    public final void updatePauseMenu() {
        if (this.canvas.soundPlaying) {
            this.canvas.pauseMusic();
        }
        boolean actionPressed = this.canvas.isActionPressed();
        // This message is the one opened by entry 4. Confirming it leaves the game for menu 3 and
        // clears the pause bookkeeping.
        if (this.menu.messageShown && actionPressed) {
            this.menu.messageShown = false;
            this.menu.infoBox = null;
            this.returnState = -1;
            this.canvas.menuActive = false;
            this.showMenuScreen(3);
            return;
        }
        if (actionPressed) {
            int selected = this.menuList.getSelectedIndex();
            // the hidden second entry shifts all later indices by one
            if (!this.hasAltOption && selected >= 1) {
                selected++;
            }
            switch (selected) {
                case 0:
                    this.resumeFromMenu();
                    break;
                case 1:
                    // State is switched here without changeState, so exitState never runs and the
                    // play panel survives. restoreState can later return to it through
                    // returnState.
                    this.drawnState = 1;
                    this.state = 1;
                    this.menu.setState(10);
                    break;
                case 2:
                    this.drawnState = 1;
                    this.state = 1;
                    this.menu.setState(7);
                    break;
                case 3:
                    this.drawnState = 1;
                    this.state = 1;
                    this.menu.setState(4);
                    break;
                case 4:
                    {
                        this.menu.openMessage(((StringTable) this.resources.getResource(348)).strings[2]);
                        this.menu.messageShown = true;
                        this.canvas.setPair(6, 7);
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (this.canvas.isKeyPressed(131072)) {
            this.menuList.moveUp();
            return;
        }
        if (this.canvas.isKeyPressed(262144)) {
            this.menuList.moveDown();
            return;
        }
        if (this.canvas.isKeyPressed(32768)) {
            if (this.menu.messageShown) {
                this.menu.messageShown = false;
                this.canvas.setPair(5, 2);
                return;
            }
            this.resumeFromMenu();
        }
    }

    /**
     * Returns to play through the panel's restorePreviousState, then clears the pause bookkeeping.
     * No state change is needed, since pause options 1 to 3 were not taken.
     */
    private void resumeFromMenu() {
        this.canvas.setPair(0, 3);
        switch (this.returnState) {
            case 2:
                this.panel.restorePreviousState();
                break;
            default:
                break;
        }
        this.returnState = -1;
        this.canvas.menuActive = false;
    }

    /**
     * Puts back the state saved in returnState after a menu screen opened from the pause menu. A
     * play state restarts the panel at its state 1.
     */
    public final void restoreState() {
        this.drawnState = this.returnState;
        this.state = this.returnState;
        switch (this.returnState) {
            case 2:
                this.panel.setState(1);
                break;
            default:
                break;
        }
    }

    public final void paintPauseMenu(GraphicsWrapper graphics) {
        graphics.setClipRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.menu.messageShown) {
            // The origin is moved back by the shake offset while the message is drawn and restored
            // afterwards.
            graphics.translate(-this.shakeX, -this.shakeY);
            this.menu.drawMessage(graphics);
            graphics.translate(this.shakeX, this.shakeY);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // The cursor icon is placed left of the labels at the selected row's y; the labels start
        // one and a half icon widths into the panel.
        int cursorX = this.panelX + this.margin + this.iconSize * 3 / 4;
        this.resources.drawFrame(graphics, 63, 10, this.animTick, cursorX - 5, this.menuList.getSelectedY());
        graphics.setColor(16777215);
        this.menuList.drawItems(graphics, this.panelX + this.iconSize * 3 / 2, 6);
        graphics.setColor(65280);
        ByteUtils.drawLabel(0, this.messages[8], this.screenWidth / 2, this.blockY + this.itemSpacing, 3);
    }

    /**
     * Touches the player's own cell and its eight neighbours on tile layer 1. Only cells inside
     * the grid that hold a tile are touched. This happens only on the frame where activeTurn equals
     * currentTurn.
     */
    public final void touchNeighbors(Player2 player, Placeable[][][] tiles) {
        if (player.activeTurn == player.currentTurn) {
            int col = player.cellX;
            int row = player.cellY;
            // Columns are checked against tiles[1].length and rows against tiles[1][0].length. The
            // null test comes last, so it only runs once the indices are known to be in range.
            if (col >= 0 && row >= 0 && col < tiles[1].length && row < tiles[1][0].length && tiles[1][col][row] != null) {
                player.touchCell(col, row);
            }
            col = player.cellX + 1;
            row = player.cellY + 1;
            if (col >= 0 && row >= 0 && col < tiles[1].length && row < tiles[1][0].length && tiles[1][col][row] != null) {
                player.touchCell(col, row);
            }
            col = player.cellX - 1;
            row = player.cellY - 1;
            if (col >= 0 && row >= 0 && col < tiles[1].length && row < tiles[1][0].length && tiles[1][col][row] != null) {
                player.touchCell(col, row);
            }
            col = player.cellX - 1;
            row = player.cellY + 1;
            if (col >= 0 && row >= 0 && col < tiles[1].length && row < tiles[1][0].length && tiles[1][col][row] != null) {
                player.touchCell(col, row);
            }
            col = player.cellX + 1;
            row = player.cellY - 1;
            if (col >= 0 && row >= 0 && col < tiles[1].length && row < tiles[1][0].length && tiles[1][col][row] != null) {
                player.touchCell(col, row);
            }
            col = player.cellX;
            row = player.cellY - 1;
            if (col >= 0 && row >= 0 && col < tiles[1].length && row < tiles[1][0].length && tiles[1][col][row] != null) {
                player.touchCell(col, row);
            }
            col = player.cellX;
            row = player.cellY + 1;
            if (col >= 0 && row >= 0 && col < tiles[1].length && row < tiles[1][0].length && tiles[1][col][row] != null) {
                player.touchCell(col, row);
            }
            col = player.cellX + 1;
            row = player.cellY;
            if (col >= 0 && row >= 0 && col < tiles[1].length && row < tiles[1][0].length && tiles[1][col][row] != null) {
                player.touchCell(col, row);
            }
            col = player.cellX - 1;
            row = player.cellY;
            if (col >= 0 && row >= 0 && col < tiles[1].length && row < tiles[1][0].length && tiles[1][col][row] != null) {
                player.touchCell(col, row);
            }
        }
    }

    /**
     * Directions 0 and 1 move the vertical offset and directions 2 and 3 the horizontal one, while
     * the other axis eases back to 0 by its step. Direction 0 goes down to -height/4, direction 1
     * only back up to 0, and directions 2 and 3 go to -width/4 and +width/4. Example: height 160,
     * step 6: direction 0 reaches -36 after six ticks, and on the seventh -42 is clamped to -40.
     * Any other direction passes (0, 0) to clampScroll.
     */
    public final void updateCamera(Player2 player, int[] rect) {
        int left = 0;
        int top = 0;
        if (player.direction == 0) {
            if (this.scrollOffsetX != 0) {
                if (this.scrollOffsetX > 0) {
                    this.scrollOffsetX -= this.scrollStepX;
                    if (this.scrollOffsetX < 0) {
                        this.scrollOffsetX = 0;
                    }
                } else if (this.scrollOffsetX < 0) {
                    this.scrollOffsetX += this.scrollStepX;
                    if (this.scrollOffsetX > 0) {
                        this.scrollOffsetX = 0;
                    }
                }
            }
            left = player.posX - rect[2] / 2 + this.scrollOffsetX;
            this.scrollOffsetY -= this.scrollStepY;
            if (this.scrollOffsetY <= -rect[3] / 4) {
                this.scrollOffsetY = -rect[3] / 4;
            }
            top = player.posY - rect[3] / 2 + this.scrollOffsetY;
        } else if (player.direction == 1) {
            if (this.scrollOffsetX != 0) {
                if (this.scrollOffsetX > 0) {
                    this.scrollOffsetX -= this.scrollStepX;
                    if (this.scrollOffsetX < 0) {
                        this.scrollOffsetX = 0;
                    }
                } else if (this.scrollOffsetX < 0) {
                    this.scrollOffsetX += this.scrollStepX;
                    if (this.scrollOffsetX > 0) {
                        this.scrollOffsetX = 0;
                    }
                }
            }
            left = player.posX - rect[2] / 2 + this.scrollOffsetX;
            this.scrollOffsetY += this.scrollStepY;
            if (this.scrollOffsetY >= 0) {
                this.scrollOffsetY = 0;
            }
            top = player.posY - rect[3] / 2 + this.scrollOffsetY;
        } else if (player.direction == 2) {
            this.scrollOffsetX -= this.scrollStepX;
            if (this.scrollOffsetX <= -rect[2] / 4) {
                this.scrollOffsetX = -rect[2] / 4;
            }
            left = player.posX - rect[2] / 2 + this.scrollOffsetX;
            if (this.scrollOffsetY != 0) {
                if (this.scrollOffsetY > 0) {
                    this.scrollOffsetY -= this.scrollStepY;
                    if (this.scrollOffsetY < 0) {
                        this.scrollOffsetY = 0;
                    }
                } else if (this.scrollOffsetY < 0) {
                    this.scrollOffsetY += this.scrollStepY;
                    if (this.scrollOffsetY > 0) {
                        this.scrollOffsetY = 0;
                    }
                }
            }
            top = player.posY - rect[3] / 2 + this.scrollOffsetY;
        } else if (player.direction == 3) {
            this.scrollOffsetX += this.scrollStepX;
            if (this.scrollOffsetX >= rect[2] / 4) {
                this.scrollOffsetX = rect[2] / 4;
            }
            left = player.posX - rect[2] / 2 + this.scrollOffsetX;
            if (this.scrollOffsetY != 0) {
                if (this.scrollOffsetY > 0) {
                    this.scrollOffsetY -= this.scrollStepY;
                    if (this.scrollOffsetY < 0) {
                        this.scrollOffsetY = 0;
                    }
                } else if (this.scrollOffsetY < 0) {
                    this.scrollOffsetY += this.scrollStepY;
                    if (this.scrollOffsetY > 0) {
                        this.scrollOffsetY = 0;
                    }
                }
            }
            top = player.posY - rect[3] / 2 + this.scrollOffsetY;
        }
        ByteUtils.clampScroll(rect, left, top);
    }

    /**
     * The frame (85, 9) is drawn four times, each clipped to one corner, and the corners are
     * placed using the player's width and height at 5 pixels per cell. Each filled slot is then
     * drawn as a rectangle at its placement with its count on it.
     */
    public final void paintMiniMap(GraphicsWrapper graphics, int x, int y) {
        int originX = x;
        int originY = y;
        // The map is moved left when its width of getWidth() * 5 + 5 pixels would pass the
        // canvas's right edge.
        if (x + this.player.getWidth() * 5 + 5 >= this.canvas.width) {
            originX = x = this.canvas.width - this.player.getWidth() * 5 - 5;
        }
        graphics.setClipRect(0, 0, x + 25, y + 15);
        this.resources.drawFrame(graphics, 85, 9, 0, x, y);
        graphics.setClipRect(x + 25, 0, this.screenWidth, y + 15);
        this.resources.drawFrame(graphics, 85, 9, 0, x + (this.player.getWidth() - 5) * 5, y);
        graphics.setClipRect(0, y + 15, x + 25, this.screenHeight);
        this.resources.drawFrame(graphics, 85, 9, 0, x, y + (this.player.getHeight() - 3 - 1) * 5);
        graphics.setClipRect(x + 25, y + 15, this.screenWidth, this.screenHeight);
        this.resources.drawFrame(graphics, 85, 9, 0, x + (this.player.getWidth() - 5) * 5, y + (this.player.getHeight() - 3 - 1) * 5);
        graphics.setClipRect(0, 0, this.canvas.width, this.canvas.height);
        for (int index = 0; index < this.player.slotCount; index++) {
            if (this.player.slots[index] != null) {
                graphics.setColor(16711680);
                int cellsWide = ((TileUnit) this.player.slots[index]).getCellWidth();
                int cellsHigh = ((TileUnit) this.player.slots[index]).getCellHeight();
                int itemX = originX + this.player.placements[index][0] * 5;
                int itemY = originY + this.player.placements[index][1] * 5;
                int itemWidth = cellsWide * 5;
                int itemHeight = cellsHigh * 5;
                graphics.fillRect(itemX, itemY, itemWidth, itemHeight);
                graphics.setColor(1149629);
                graphics.drawRect(itemX, itemY, itemWidth, itemHeight);
                graphics.setColor(0);
                ByteUtils.drawLabel(0, new StringBuffer().append("").append(this.player.counts[index]).toString(), itemX + cellsWide * 5 / 2 - 3, itemY, 0);
            }
        }
        graphics.setClipRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Play-only icons are measured only outside the menu state. Results that are not stored are
     * still requested from the resources.
     */
    public final void initHud() {
        if (this.state != 1) {
            this.variantRes = 57;
            if (this.player.variant != 0) {
                this.variantRes = 56;
            }
            this.resources.getFrameMetric(this.variantRes, 1, 0, 2);
            this.resources.getFrameMetric(this.variantRes, 1, 0, 3);
            this.pointsIconWidth = this.resources.getFrameMetric(85, 8, 0, 2);
            this.resources.getFrameMetric(85, 8, 0, 3);
            this.resources.getFrameCount(85, 8);
            this.arrowWidth = this.resources.getFrameMetric(85, 7, 0, 2);
        }
        // initBottomBar zeroes barHeight, so it has to run before barHeight is set from the font
        // height below.
        this.initBottomBar();
        this.spacing = 10;
        this.lowerBandInset = this.strokeWidth;
        this.resources.getFrameMetric(55, 9, 0, 2);
        this.resources.getFrameMetric(55, 9, 0, 3);
        this.resources.getFrameMetric(55, 11, 3, 3);
        this.barHeight = 24;
        this.barHeight = ByteUtils.measureHeight(0) + 2;
        this.pointsIconFrame = 0;
        this.menuLabels = ((StringTable) this.resources.getResource(346)).strings;
        this.downArrowWidth = this.resources.getFrameMetric(63, 5, 0, 2);
        this.arrowHeight = this.resources.getFrameMetric(63, 5, 0, 3);
        this.arrowGap = this.resources.getFrameMetric(63, 15, 0, 2);
        this.resources.getFrameMetric(63, 15, 0, 3);
        if (this.state != 1) {
            ByteUtils.measureHeight(0);
            this.arrowOffset = ByteUtils.measureHeight(0);
            return;
        }
        ByteUtils.measureHeight(0);
        this.arrowOffset = ByteUtils.measureHeight(0);
    }

    /**
     * Example: a 176-pixel canvas with padding 52 leaves 176 - 104 = 72 pixels of usable width.
     */
    public final void initBottomBar() {
        this.barHeight = 0;
        this.softKeyBarHeight = ByteUtils.measureHeight(0);
        this.hudPadding = 52;
        this.hudPaddingV = 0;
        this.usableWidth = this.canvas.width - this.hudPadding * 2 - this.hudPaddingV * 2;
        this.lineWidth = 1;
    }

    /**
     * Fills a strip as tall as the soft key bar at the bottom of the canvas.
     */
    public final void paintBackground(GraphicsWrapper graphics) {
        graphics.setClipRect(0, 0, this.canvas.width, this.canvas.height);
        graphics.setColor(5579417);
        graphics.fillRect(0, this.canvas.height - this.softKeyBarHeight, this.canvas.width, this.softKeyBarHeight);
    }

    /**
     * Draws a bar with one cell per segment, filled up to segmentIndex, with a marker at the fill
     * edge. Example: 4 segments give cellWidth 30 / 4 = 7 and a bar 28 wide. Here segmentCount
     * must be at least 1.
     */
    public final void paintProgress(GraphicsWrapper graphics) {
        int trackWidth = this.usableWidth - this.lineWidth * 2;
        int target = GameCanvas.interpolate(this.segmentIndex, 0, this.segmentCount, 0, trackWidth, false);
        // slide the marker towards its target over four frames
        if (this.displayX < target && this.animating) {
            int stepSize = (target - this.displayX) / 4;
            this.animStep++;
            // Example: displayX 0, target 30: the step is 7, and on the fourth frame displayX
            // becomes 28, since the remainder of the division is dropped.
            int nextX = this.displayX + this.animStep * stepSize;
            if (this.animStep >= 4) {
                this.animStep = 0;
                this.animating = false;
                this.displayX = nextX;
            }
        }
        graphics.setClipRect(0, 0, this.canvas.width, this.canvas.height);
        // The fill colour changes only once every segment is passed and the marker slide has
        // finished.
        if (this.segmentIndex >= this.segmentCount && !this.animating) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(65535);
        }
        int cellWidth = 30 / this.segmentCount;
        int barWidth = this.segmentCount * cellWidth;
        int barInnerHeight = this.softKeyBarHeight - 2;
        int barX = this.canvas.width / 2 - barWidth / 2;
        int barY = this.canvas.height - this.softKeyBarHeight + 1;
        graphics.fillRect(barX, barY, this.segmentIndex * cellWidth, barInnerHeight);
        graphics.setColor(16776960);
        graphics.drawRect(barX, barY, barWidth - 1, barInnerHeight - 1);
        this.resources.drawFrame(graphics, 85, 1, 4, barX + this.segmentIndex * cellWidth, this.canvas.height);
    }

    /**
     * Draws the top HUD strip. A grid of lines 8 pixels apart is drawn with a highlight band at
     * the top and the bottom. The level label is shown unless the level is the tutorial or is
     * crazy mode, and the minimap is shown only while no menu or result screen is busy.
     */
    public final void paintHud(GraphicsWrapper graphics) {
        graphics.setColor(5903742);
        graphics.fillRect(0, 0, this.canvas.width, this.barHeight);
        graphics.setColor(5592405);
        // width / 8 + 1 columns are drawn, so the last grid line reaches the right edge.
        for (int column = 0; column < this.canvas.width / 8 + 1; column++) {
            graphics.drawLine(column * 8, 0, column * 8, this.barHeight - 1);
        }
        graphics.drawLine(0, this.barHeight / 2, this.canvas.width, this.barHeight / 2);
        graphics.setColor(this.highlightColor);
        graphics.fillRect(0, 0, this.canvas.width, this.strokeWidth);
        int lowerLineY = this.barHeight - this.lowerBandInset;
        graphics.setColor(this.highlightColor);
        graphics.fillRect(0, lowerLineY, this.canvas.width, this.strokeWidth);
        if (!this.tutorialMode && !this.crazyMode) {
            // Labels are indexed from loadedLevelIndex - 2, and at or beyond levelCount the index is one
            // lower again.
            int labelIndex = this.loadedLevelIndex - 2;
            if (this.loadedLevelIndex >= this.levelCount) {
                labelIndex--;
            }
            ByteUtils.drawLabel(0, this.menuLabels[labelIndex], this.canvas.width, this.barHeight / 2, 10);
            int labelWidth = ByteUtils.measureString(0, this.menuLabels[labelIndex]);
            this.resources.drawFrame(graphics, 85, 7, 0, this.canvas.width - labelWidth - this.arrowWidth / 2, this.barHeight / 2);
        }
        int midY = this.barHeight / 2;
        String strPoints = new StringBuffer().append("$ ").append(this.player.points).toString();
        // The points icon is drawn 3 pixels above the middle line; the text then goes back to the
        // middle line, two icon widths from the left.
        midY -= 3;
        this.resources.drawFrame(graphics, 85, 8, this.pointsIconFrame, 0, midY);
        int pointsX = this.pointsIconWidth * 2;
        midY += 3;
        ByteUtils.drawLabel(0, strPoints, pointsX, midY, 6);
        if (!this.player.isUnused() && !this.canvas.menuActive && !this.busy) {
            this.paintMiniMap(graphics, this.canvas.width - this.cellSize * 3, this.barHeight + this.cellSize / 2);
        }
    }

    /**
     * A negative index draws nothing; any other index draws messages[index] centred at
     * arrowOffset.
     */
    public final void paintMessage(GraphicsWrapper graphics, int index) {
        if (index >= 0) {
            graphics.setColor(65535);
            ByteUtils.drawLabel(0, this.messages[index], this.canvas.width / 2, this.arrowOffset, 3);
        }
    }

    /**
     * The box is 12 pixels narrower than the screen and seven font lines plus 24 pixels tall,
     * centred on the screen.
     */
    private void createMessageBox() {
        int boxWidth = this.screenWidth - 12;
        int boxHeight = ByteUtils.measureHeight(0) * 7 + 24;
        this.messageBox = Box.create((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth, boxHeight, false);
        this.messageBox.marginLeft = 6;
        this.messageBox.marginRight = 6;
        this.messageBox.margin = 12;
        this.messageBox.filled = false;
        this.messageBox.setImage(81, -1, -1, false);
    }

    public final void paintDialog(GraphicsWrapper graphics) {
        this.messageBox.draw(graphics, this.messageAnchor, 6);
    }

    public final void showMessage(String text) {
        this.messageAnchor = 6;
        this.createMessageBox();
        this.messageBox.setText(text, ByteUtils.measureHeight(0) / 8, 0);
    }

    /**
     * The anchor is set after showMessage(text), because that call resets it to 6.
     */
    public final void showMessage(String text, int messageAnchor) {
        this.showMessage(text);
        this.messageAnchor = messageAnchor;
    }

    /**
     * True once the message box has reached the end of its text; advanceMessage moves it one page
     * forward.
     */
    public final boolean isMessageDone() {
        return this.messageBox.atEnd;
    }

    public final void advanceMessage() {
        this.messageBox.scrollPage(1);
    }

    /**
     * Clears every tutorial flag and the code, and drops any camera target. It takes the camera
     * array from the panel and allocates 35 fresh item rows.
     */
    public final void resetTutorial() {
        this.cleared = false;
        this.menuOpen = false;
        this.bonusUnlocked = false;
        this.flagE = false;
        this.flagA = false;
        this.flagB = false;
        this.flagC = false;
        this.flagD = false;
        this.flagF = false;
        this.flagG = false;
        this.currentCode = 0;
        this.followTarget = null;
        this.cameraRect = this.getCameraRect();
        this.itemStates = new byte[35][2];
    }

    /**
     * Marking is ignored while the item's state column is non-zero.
     */
    public final void markItem(int index) {
        if (this.itemStates[index][1] == 0) {
            this.itemStates[index][0] = 1;
        }
    }

    /**
     * Storing a state also clears the item's mark.
     */
    public final void setItemState(int index, byte value) {
        this.itemStates[index][0] = 0;
        this.itemStates[index][1] = value;
    }

    public final boolean isItemMarked(int index) {
        if (this.itemStates[index][0] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isCode(short code) {
        if (this.currentCode == code) {
            return true;
        }
        return false;
    }

    public final boolean isCodeAtLeast(short code) {
        if (this.currentCode >= code) {
            return true;
        }
        return false;
    }

    public final void enableFlagF() {
        this.flagF = true;
    }

    public final void disableFlagF() {
        this.flagF = false;
    }

    /**
     * Resetting scrollTick restarts the acceleration in followCamera. The return value of
     * getCameraRect is not used, but the call refreshes cameraRect.
     */
    public final void setSlowScroll() {
        this.scrollTick = 0;
        this.followStepX = 5;
        this.followStepY = 5;
        this.getCameraRect();
    }

    /**
     * Same as setSlowScroll, but with a vertical step three times as large.
     */
    public final void setFastScroll() {
        this.scrollTick = 0;
        this.followStepX = 5;
        this.followStepY = 15;
        this.getCameraRect();
    }

    /**
     * Returns true when there is no target, or when both axes have reached the clamped destination
     * this tick. Example with followStepX 5: the x step is 2, then 10, 22, then 40, which is
     * capped at 30. With followStepY 15 the y step is 7, then 30.
     */
    public final boolean followCamera(int targetId) {
        // A remote player keeps the previous target instead of asking the panel.
        if (this.panel != null && !this.player.remote) {
            this.followTarget = this.panel.getCameraTarget(targetId);
        }
        if (this.followTarget == null) {
            this.updateCamera(this.player, this.cameraRect);
            return true;
        }
        int oldX = this.cameraRect[6];
        int oldY = this.cameraRect[7];
        int targetLeft = this.followTarget[0] - this.cameraRect[2] / 2;
        int targetTop = this.followTarget[1] - this.cameraRect[3] / 2;
        // The first clampScroll only works out the clamped destination, which is read back from
        // entries 6 and 7. The later call writes the partial move.
        ByteUtils.clampScroll(this.cameraRect, targetLeft, targetTop);
        int newX = this.cameraRect[6];
        int newY = this.cameraRect[7];
        this.scrollTick++;
        // accelerate quadratically, capped at 30 pixels per frame
        int stepX;
        if ((stepX = this.followStepX * (this.scrollTick * this.scrollTick) / 2) >= 30) {
            stepX = 30;
        }
        boolean doneX = true;
        boolean doneY = true;
        if (oldX > newX) {
            int movedX;
            if ((movedX = oldX - stepX) > newX) {
                doneX = false;
                newX = movedX;
            }
        } else {
            int movedX;
            if (oldX < newX && (movedX = oldX + stepX) < newX) {
                doneX = false;
                newX = movedX;
            }
        }
        int stepY;
        if ((stepY = this.followStepY * (this.scrollTick * this.scrollTick) / 2) >= 30) {
            stepY = 30;
        }
        if (oldY > newY) {
            int movedY;
            if ((movedY = oldY - stepY) > newY) {
                doneY = false;
                newY = movedY;
            }
        } else {
            int movedY;
            if (oldY < newY && (movedY = oldY + stepY) < newY) {
                doneY = false;
                newY = movedY;
            }
        }
        ByteUtils.clampScroll(this.cameraRect, newX, newY);
        if (doneX && doneY) {
            return true;
        }
        return false;
    }

    /**
     * After this call the field holds the same array object as panel.layout, not a copy.
     */
    public final int[] getCameraRect() {
        if (this.panel != null && !this.player.remote) {
            this.cameraRect = this.panel.layout;
        }
        return this.cameraRect;
    }

    public final boolean isItemBlocked(int index) {
        return false;
    }

    /**
     * In compact mode the last sprite is skipped and each sprite is drawn over a filled square,
     * with a marker when its panel slot is matched. Otherwise a band is drawn behind the row and
     * the items overlap by a third of a cell. Example: cellWidth 30 gives overlap -10, so items
     * are 20 pixels apart and alternate a quarter cell up and down.
     */
    public final void paintItemRow(GraphicsWrapper graphics, TileUnit[] sprites, int width, int cellWidth, int cellHeight, int rowWidth, int y, boolean compact) {
        int columns = rowWidth / cellWidth;
        int length = sprites.length;
        if (compact) {
            length--;
        }
        int startX = (width - columns * cellWidth) / 2 + 3;
        int rowY = y;
        boolean raise = true;
        int wave = cellHeight / 4;
        int overlap = 0;
        int frameSize = this.resources.getFrameMetric(86, 0, 0, 2);
        if (!compact) {
            graphics.setColor(16776960);
            graphics.fillRect(5, rowY - wave * 2, width - 10, cellHeight + wave * 2);
            rowY -= wave;
            overlap = -cellWidth / 3;
        }
        for (int index = 0; index < length; index++) {
            int itemX = startX + index * cellWidth + index * overlap;
            int itemY = rowY;
            if (compact) {
                graphics.setColor(16776960);
                graphics.fillRect(itemX, itemY, 3 * frameSize, 3 * frameSize);
                sprites[index].draw(graphics, itemX + cellWidth / 2, itemY + cellHeight / 2 + 3);
                if (this.panel.matchedSlots[index]) {
                    Renderer.getInstance().drawFrame(graphics, 58, 4, 0, itemX + 2, itemY);
                }
            } else {
                // alternate items up and down
                int shiftedY;
                if (raise) {
                    raise = false;
                    shiftedY = itemY - wave;
                } else {
                    raise = true;
                    shiftedY = itemY + wave;
                }
                sprites[index].draw(graphics, itemX + cellWidth / 2, shiftedY + cellHeight / 2 + 3);
            }
        }
    }

    /**
     * Makes the view and the screen match the whole canvas again and removes any shake offset.
     */
    public final void resetViewport() {
        this.viewWidth = this.canvas.width;
        this.viewHeight = this.canvas.height;
        this.screenWidth = this.canvas.width;
        this.screenHeight = this.canvas.height;
        this.shakeX = 0;
        this.shakeY = 0;
    }

    /**
     * Draws a 12-pixel frame around the view. The top and bottom edges appear only when the view
     * starts below the HUD bar, and the sides only when x is positive.
     */
    public final void paintBorder(GraphicsWrapper graphics, int x, int y) {
        graphics.setColor(3485988);
        if (y > this.barHeight) {
            graphics.fillRect(x - 12, y - 12, this.viewWidth + 24, 12);
            graphics.fillRect(x - 12, y + this.viewHeight, this.viewWidth + 24, 12);
        }
        if (x > 0) {
            graphics.fillRect(x - 12, y - 12, 12, this.viewHeight + 24);
            graphics.fillRect(x + this.viewWidth, y - 12, 12, this.viewHeight + 24);
        }
    }

    /**
     * Matches pressed keys against cheatSequence one step per call. Each call ends by setting keyBit
     * to the sentinel 536870912, so a single press is counted only once. A wrong key that equals
     * the first entry restarts the match at step 1. Any other wrong key leaves cheatStep where it
     * was. The method returns true once every entry has matched.
     */
    public final boolean checkCheat() {
        if (this.canvas.keyBit != 536870912) {
            if (this.canvas.isKeyPressed(cheatSequence[this.cheatStep])) {
                this.cheatStep++;
                System.out.println(new StringBuffer().append("AA cheatStep ").append(this.cheatStep).toString());
                if (this.cheatStep >= cheatSequence.length) {
                    return true;
                }
            } else if (this.canvas.isKeyPressed(cheatSequence[0])) {
                this.cheatStep = 1;
            }
        }
        this.canvas.keyBit = 536870912;
        return false;
    }
}
