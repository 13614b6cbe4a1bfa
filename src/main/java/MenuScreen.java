/**
 * Menu controller: a state machine with separate enter, leave, input, update
 * and render handlers for the splash, main menu, options, language, help,
 * about, exit, level info, play, difficulty, records, results and link screens.
 */
public final class MenuScreen {

    /**
     * render switches on currentState while every other dispatcher switches on state. setState
     * parks this at -1 for the whole change, so no screen branch draws while one screen is being
     * left and the next entered; only the shell background and names are painted then.
     */
    public int currentState;   // state being rendered; -1 while switching
    public int state;          // state whose enter/leave/input/update handlers run
    private Renderer assets;
    private GameScreen3 shell;
    private GameCanvas canvas;
    private GameSession session;
    private int[] cameraRect;
    /**
     * Shared animation counter. enterState zeroes it after every enter handler, the update
     * handlers advance it once per tick, and the draw code passes it as the frame index to
     * drawFrame.
     */
    private int frame;
    /**
     * Splash stage: 0 runs the reveal animation, 1 runs a second animation, 2 shows the still logo
     * and the prompt and waits for a key.
     */
    private int splashPhase;
    /**
     * Width of the clip that uncovers the logo in splash phase 0, taken from a frame metric on
     * each update.
     */
    private int revealWidth;
    private String pressKeyText;
    private int logoX;
    private int logoY;
    private int logoBottom;
    private int pressKeyX;
    private int pressKeyY;
    /**
     * Set only by enterSplash and cleared by loadImages after it requests resource 107, so later
     * reloads (menus, language change) skip that resource.
     */
    private boolean loadIntroAnim;
    /**
     * Cleared by releaseResources and leaveResults; the enter handlers of states 2, 3, 9 and 12
     * call loadResources when it is false.
     */
    public boolean resourcesLoaded;
    /**
     * True while a confirmation box from openMessage covers a menu; back and action presses are
     * routed to the box first.
     */
    public boolean messageShown;
    /**
     * Pixel height of the visible list area, computed in buildMenus as (font height - 8) *
     * menuRows, so a 20 px font with one row gives 12.
     */
    private int menuHeight;
    private int menuTop;
    private ScrollList mainMenu;
    private ScrollList subMenu;
    private int decorWidth;
    private int decorHeight;
    private String[] optionLabels;
    private ScrollList optionsMenu;
    /**
     * Soft key pair captured by openMessage and put back by closeMessage.
     */
    private int savedLeftSoftKey;
    private int savedRightSoftKey;
    /**
     * Step counter for the language reload: updateLanguageReload runs one step per tick from 0 to
     * 10, and drawLanguageReload turns it into a progress bar.
     */
    private int loadStep;
    public Box messageBox;
    public Box infoBox;
    private String[] helpTitles;
    /**
     * Scroll flags for the credits page only; the help and controls pages ask infoBox instead.
     */
    private boolean canScrollUp;
    private boolean canScrollDown;
    /**
     * Index into helpPageOrder; wraps in both directions in handleHelp.
     */
    private int helpPage;
    /**
     * creditsTop and creditsBottom bound the visible credits window on screen, while
     * creditsScrollTop and creditsScrollBottom are the current screen positions of the first and
     * last content pixel.
     */
    private int creditsTop;
    private int creditsLeft;
    private int creditsHeight;
    private int creditsWidth;
    private int creditsBottom;
    /**
     * creditsStart and creditsEnd are the unscrolled extents of the credits content; entering the
     * credits page copies them into the scroll pair.
     */
    private int creditsStart;
    private int creditsScrollTop;
    private int creditsScrollBottom;
    private int creditsEnd;
    private int lineSpacing;
    private int lineHeight;
    /**
     * Heights reserved for section images, rounded up to whole lines. Only entries 0 and 1 are
     * ever set; the rest stay 0, so they add nothing in drawHelp.
     */
    private int[] sectionImageHeights;
    private int[] helpPageOrder;
    private int textFont;
    private String helpText;
    private String controlsText;
    /**
     * Wrapped text for the 14 credits sections. Excluded sections keep their empty arrays, so
     * drawHelp can loop over all of them without null checks.
     */
    private String[][] creditsLines;
    private Box levelInfoBox;
    /**
     * Set by beginGame; handleLevelInfo only requests a level start at the end of the text when it
     * is true.
     */
    private boolean showLevelIntro;
    private ScrollList playMenu;
    private int menuRows;
    private ScrollList difficultyMenu;
    /**
     * Overwritten with 1 by enterRecords before any use in handleRecords.
     */
    private int recordSlots = 3;
    private int recordCursor;
    private int recordWidth;
    private int recordHeight;
    private String[] recordLabels;
    private String[] resultLabels;
    /**
     * Results flow flags: after the counting and the text box, resultFinished waits for one more
     * press; showUnlockMessage then shows the unlock text when the bonus was locked at the start.
     */
    private boolean resultFinished;
    private boolean showUnlockMessage;
    private int[] bonusValues;
    /**
     * Per-row totals that the count-up animates towards; tallyIndex is the row on screen and
     * tallyTotal the running sum shown under the divider.
     */
    private int[] tallyTargets;
    private int tallyTotal;
    private int tallyIndex;
    private int resultBoxHeight;
    private int resultBoxTop;
    private Box resultBox;
    private int resultSpacing;
    private boolean bonusUnlocked;
    /**
     * Index into linkTexts opened by handleLinks; the main menu sets it to 1 or 2 before entering
     * state 14.
     */
    private int linkIndex;
    private String[] linkTexts;

    public MenuScreen(GameScreen3 shell) {
        assets = Renderer.getInstance();
        this.shell = shell;
        canvas = shell.canvas;
        session = shell.session;
        // Key repeat is switched off, so holding a key counts as one press in the menus.
        canvas.keyRepeat = false;
    }

    /**
     * Runs the enter handler for state after setState has assigned it. States 8 and 15 and
     * anything unknown do nothing, and frame is reset for every state afterwards, so values an
     * enter handler writes to frame are replaced by 0.
     */
    public final void enterState() {
        switch (state) {
            case 2:
                enterSplash();
                break;
            case 3:
                enterMainMenu();
                break;
            case 4:
                enterHelp();
                break;
            case 5:
                enterAbout();
                break;
            case 6:
                enterExitConfirm();
                break;
            case 7:
                enterOptionsMenu();
                break;
            case 9:
                enterPlayMenu();
                break;
            case 10:
                enterLevelInfo();
                break;
            case 11:
                enterDifficultyMenu();
                break;
            case 12:
                enterRecords();
                break;
            case 13:
                enterResults();
                break;
            case 14:
                enterLinks();
                break;
            case 16:
                enterLanguageMenu();
                break;
            case 17:
                enterLanguageReload();
                break;
            default:
                break;
        }
        frame = 0;
    }

    /**
     * Runs while state still holds the old screen. States 2, 3, 7, 16 and 17 have nothing to tear
     * down.
     */
    public final void leaveState() {
        switch (state) {
            case 2:
                return;
            case 3:
                return;
            case 4:
                leaveHelp();
                return;
            case 5:
                leaveAbout();
                return;
            case 6:
                leaveExitConfirm();
                return;
            case 7:
                return;
            case 9:
                leavePlayMenu();
                return;
            case 10:
                leaveLevelInfo();
                return;
            case 11:
                leaveDifficultyMenu();
                return;
            case 12:
                leaveRecords();
                return;
            case 13:
                leaveResults();
                return;
            case 14:
                leaveLinks();
                break;
            default:
                break;
        }
    }

    /**
     * Input dispatcher. States 17 and unknown values read no keys, so nothing can be pressed while
     * the language reload runs.
     */
    public final void handleState() {
        switch (state) {
            case 2:
                handleSplash();
                return;
            case 3:
                handleMainMenu();
                return;
            case 4:
                handleHelp();
                return;
            case 5:
                handleAbout();
                return;
            case 6:
                handleExitConfirm();
                return;
            case 7:
                handleOptionsMenu();
                return;
            case 9:
                handlePlayMenu();
                return;
            case 10:
                handleLevelInfo();
                return;
            case 11:
                handleDifficultyMenu();
                return;
            case 12:
                handleRecords();
                return;
            case 13:
                handleResults();
                return;
            case 14:
                handleLinks();
                return;
            case 16:
                handleLanguageMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Per-tick update dispatcher. The exit, level info, records and link screens have no animation
     * and do nothing here.
     */
    public final void advanceState() {
        switch (state) {
            case 2:
                updateSplash();
                return;
            case 3:
                updateMainMenu();
                return;
            case 4:
                updateHelp();
                return;
            case 5:
                updateAbout();
                return;
            case 6:
                return;
            case 7:
                updateOptionsMenu();
                return;
            case 9:
                updatePlayMenu();
                return;
            case 10:
                return;
            case 11:
                updateDifficultyMenu();
                return;
            case 12:
                return;
            case 13:
                updateResults();
                return;
            case 14:
                return;
            case 16:
                updateLanguageMenu();
                return;
            case 17:
                updateLanguageReload();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the screen for currentState, then, except for the splash and language reload, lets the
     * shell paint its background and the names on top. While setState runs, currentState is -1, so
     * only that shell layer is drawn.
     */
    public final void render(GraphicsWrapper g) {
        switch (currentState) {
            case 2:
                drawSplash(g);
                break;
            case 3:
                drawMainMenu(g);
                break;
            case 4:
                drawHelp(g);
                break;
            case 5:
                drawAbout(g);
                break;
            case 6:
                drawExitConfirm(g);
                break;
            case 7:
                drawOptionsMenu(g);
                break;
            case 9:
                drawPlayMenu(g);
                break;
            case 10:
                drawLevelInfo(g);
                break;
            case 11:
                drawDifficultyMenu(g);
                break;
            case 12:
                drawRecords(g);
                break;
            case 13:
                drawResults(g);
                break;
            case 14:
                drawLinks(g);
                break;
            case 16:
                drawLanguageMenu(g);
                break;
            case 17:
                drawLanguageReload(g);
                break;
            default:
                break;
        }
        if (currentState != 2 && currentState != 17) {
            shell.paintBackground(g);
            canvas.drawNames(g);
        }
    }

    /**
     * Order matters: hiding the screen first stops render from using objects that the leave
     * handler drops; leaveState runs with the old state; garbage collection runs between the two
     * screens; enterState runs with the new state; then the screen is shown. Example: setState(6)
     * from the main menu runs nothing on leave, builds the exit message box, zeroes frame, then
     * sets currentState to 6.
     */
    public final void setState(int nextState) {
        currentState = -1;
        leaveState();
        AppUtil.runGc();
        this.state = nextState;
        enterState();
        currentState = nextState;
    }

    /**
     * Builds what the screen in state needs before the regular loop starts. The splash first runs
     * initSplash and then falls through into the menu branch, because buildMenus places the lists
     * below logoBottom, which initSplash computes.
     */
    public final void prepareTransition() {
        switch (state) {
            case 2:
                initSplash();
                // fall through
            case 3:
            case 9:
            case 12:
                buildMenus();
                buildPlayMenu();
                // Music track 2 is started with -1 and musicPlaying is marked, so enterMainMenu
                // will not start it a second time.
                if (shell.canvas.soundPlaying) {
                    shell.canvas.playMusic(2, -1);
                    shell.canvas.musicPlaying = true;
                    return;
                }
                break;
            case 13:
                // The results screen gets its layout and counters from initResults, and the same
                // menu music is restarted when sound is on.
                initResults();
                if (shell.canvas.soundPlaying) {
                    shell.canvas.playMusic(2, -1);
                    shell.canvas.musicPlaying = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads resources only on the first entry; loadIntroAnim is set first so that this load also
     * requests the splash animation.
     */
    private void enterSplash() {
        frame = 0;
        loadIntroAnim = true;
        if (!resourcesLoaded) {
            loadResources();
            resourcesLoaded = true;
        }
    }

    private void initSplash() {
        // The names table and background tile size are shared with the shell, so they are set here
        // before any screen calls drawBackground.
        shell.canvas.names = ((StringTable) assets.getResource(324)).strings;
        shell.backgroundTileSize = assets.getFrameMetric(78, 0, 0, 2);
        canvas.clearKeys();
        revealWidth = 0;
        // The logo is anchored on the horizontal center 10 px from the top; logoBottom adds the
        // logo frame's height metric and is the upper limit for every menu list.
        logoX = canvas.width / 2;
        logoY = 10;
        logoBottom = logoY + assets.getFrameMetric(106, 0, 0, 3);
        pressKeyX = canvas.width / 2;
        pressKeyY = canvas.height * 4 / 5;
        pressKeyText = ((StringTable) assets.getResource(348)).strings[4];
        // The splash starts in phase 2, the still logo with the prompt.
        splashPhase = 2;
    }

    /**
     * Nothing reacts while assets are still loading. Key codes 65536 and 64 either leave for the
     * main menu in phase 2 or, in an earlier phase, jump straight to phase 2.
     */
    private void handleSplash() {
        if (assets.busy) {
            return;
        }
        if (canvas.isKeyPressed(65536) || canvas.isKeyPressed(64)) {
            if (splashPhase == 2) {
                setState(3);
                return;
            }
            splashPhase = 2;
            frame = 0;
        }
    }

    /**
     * Phase 0 plays animation 0 of resource 107, taking the clip width from each frame's metric
     * until the second-last frame, then switches to phase 1. Phase 1 plays animation 3 to its
     * second-last frame, then moves on to phase 2. With 12 frames in animation 0, frame 11 makes
     * the switch.
     */
    private void updateSplash() {
        if (assets.busy) {
            return;
        }
        if (splashPhase == 0) {
            if (frame >= assets.getFrameCount(107, 0) - 1) {
                splashPhase = 1;
                frame = 0;
                return;
            }
            revealWidth = assets.getFrameMetric(107, 0, frame, 0);
        } else if (splashPhase == 1 && frame >= assets.getFrameCount(107, 3) - 1) {
            splashPhase = 2;
            frame = 0;
            return;
        }
        frame++;
    }

    private void drawSplash(GraphicsWrapper g) {
        if (assets.busy) {
            return;
        }
        // Fills the whole screen with tiles of resource 78 sized by backgroundTileSize.
        ByteUtils.drawBorder(g, 0, 0, canvas.width, canvas.height, 78, shell.backgroundTileSize, shell.backgroundTileSize, true, false);
        if (splashPhase == 0) {
            assets.drawFrame(g, 107, 2, 1, logoX, logoY);
            // reveal the logo up to the current animation width
            g.setClipRect(0, 0, revealWidth + 20, canvas.height);
            assets.drawFrame(g, 107, 2, 0, logoX, logoY);
            g.setClipRect(0, 0, canvas.width, canvas.height);
            // Shifts the sparkle frames to the logo's left edge: logoX is the center, and half of
            // the logo frame's index-2 metric (the same metric read as a width elsewhere) is
            // subtracted.
            int sparkleX = logoX - assets.getFrameMetric(106, 0, 0, 2) / 2;
            assets.drawFrame(g, 107, 1, frame, sparkleX, logoY);
            assets.drawFrame(g, 107, 0, frame, sparkleX, logoY);
            return;
        }
        if (splashPhase == 1) {
            assets.drawFrame(g, 107, 3, frame, logoX, logoY);
            return;
        }
        if (splashPhase == 2) {
            drawLogo(g);
            // The prompt is drawn with anchor 17 at four fifths of the screen height.
            ByteUtils.drawLabel(0, pressKeyText, pressKeyX, pressKeyY, 17);
        }
    }

    private void drawLogo(GraphicsWrapper g) {
        assets.drawFrame(g, 106, 0, 0, logoX, logoY);
    }

    /**
     * Builds the main menu, the sub menu, shared texts and the help pages from loaded resources,
     * so loadResources must have run. The level grids are read only while the shell has none yet.
     */
    private void buildMenus() {
        shell.fontHeight = ByteUtils.measureHeight(0);
        if (shell.levels == null) {
            shell.levels = ((GridReader) assets.getResource(89)).grid;
            shell.levelCount = shell.levels.length;
        }
        if (shell.crazyLevels == null) {
            shell.crazyLevels = ((GridReader) assets.getResource(102)).grid;
        }
        shell.initHud();
        String[] mainLabels = ((StringTable) assets.getResource(318)).strings;
        // Slot 2 is overwritten with the last label, and the loop below stops before the last
        // index, so that label appears only in place of entry 2.
        mainLabels[2] = mainLabels[mainLabels.length - 1];
        // One row fewer than the labels for the skipped entry 3 and the unused last slot, plus one
        // if options are shown. With 8 labels: 5 rows, or 6 with options.
        int listRows = mainLabels.length - 2 - 1;
        if (AppConfig.SHOW_OPTIONS) {
            listRows++;
        }
        String[] filtered = new String[listRows];
        int fill = 0;
        // entry 3 is never listed, entry 2 only when enabled
        for (int i = 0; i < mainLabels.length - 1; i++) {
            if (i == 2) {
                if (AppConfig.SHOW_OPTIONS) {
                    filtered[fill] = mainLabels[i];
                    fill++;
                }
            } else if (i != 3) {
                filtered[fill] = mainLabels[i];
                fill++;
            }
        }
        String[] subLabels = ((StringTable) assets.getResource(323)).strings;
        shell.messages = ((StringTable) assets.getResource(322)).strings;
        menuRows = 1;
        menuHeight = (ByteUtils.measureHeight(0) - 8) * menuRows;
        decorWidth = assets.getFrameMetric(106, 2, 0, 2);
        decorHeight = assets.getFrameMetric(106, 2, 0, 3);
        if (decorHeight <= 0) {
            decorHeight = 20;
        }
        int listTop = logoBottom + decorHeight;
        int freeSpace;
        // Centers the list vertically between listTop and the soft key bar, leaving decorHeight
        // below it. Example: height 320, bar 20, listTop 100, menuHeight 12, decorHeight 20 gives
        // (320-20-100-12-20)/2 = 84, so menuTop = 184. If the space is negative the list starts
        // right at listTop.
        if ((freeSpace = (canvas.height - shell.softKeyBarHeight - listTop - menuHeight - decorHeight) / 2) < 0) {
            menuTop = listTop;
        } else {
            menuTop = listTop + freeSpace;
        }
        mainMenu = null;
        // Capacity is the full filtered count even when the bonus row is skipped below;
        // drawPlayMenu and drawDifficultyMenu compare itemCount with capacity, but the main menu
        // always draws its decorations.
        mainMenu = new ScrollList(menuTop, menuHeight, menuHeight / menuRows, 0, 0, 0, filtered.length);
        for (int i = 0; i < filtered.length; i++) {
            // Filtered row 1 is listed only after the bonus is unlocked; handleMainMenu shifts the
            // selected index to make up for the gap.
            if (i != 1 || GameCanvas.isBonusUnlocked()) {
                mainMenu.addItem(filtered[i].toUpperCase(), true);
            }
        }
        mainMenu.setScrollSteps(3);
        subMenu = new ScrollList(menuTop, menuHeight, menuHeight / menuRows, 0, 0, 0, subLabels.length);
        subMenu.setScrollSteps(3);
        for (int i = 0; i < subLabels.length; i++) {
            subMenu.addItem(subLabels[i], true);
        }
        // The menus were just rebuilt, so any open confirmation is closed.
        messageShown = false;
        linkTexts = ((StringTable) assets.getResource(361)).strings;
        buildHelp();
    }

    /**
     * After releaseResources or leaveResults this reloads everything; otherwise it only restarts
     * the menu music if sound is on but nothing is playing.
     */
    private void enterMainMenu() {
        if (!resourcesLoaded) {
            loadResources();
            resourcesLoaded = true;
        } else if (shell.canvas.soundPlaying && !shell.canvas.musicPlaying) {
            shell.canvas.playMusic(2, -1);
            shell.canvas.musicPlaying = true;
        }
        frame = 0;
        shell.directStart = false;
        shell.gameActive = false;
        // Setting returnState to -1 marks the menus as reached from the menu flow, and the
        // options, help, exit and level info screens test for that to pick their layout and back
        // action.
        shell.returnState = -1;
        shell.selectedCrazy = -1;
        canvas.clearKeys();
        canvas.setPair(5, 8);
    }

    /**
     * Select, the up and down keys and back are handled as alternatives, one per frame. The
     * cheat check runs on every frame regardless.
     */
    private void handleMainMenu() {
        if (canvas.isActionPressed()) {
            int choice;
            // map the visible row back to the full option list
            if ((choice = mainMenu.getSelectedIndex()) >= 1 && !GameCanvas.isBonusUnlocked()) {
                choice++;
            }
            // Without the options row, visible rows from 2 upward move up one more option.
            // Example, bonus unlocked and options hidden: rows hold labels 0,1,4,5,6, so row 2
            // becomes 3 here and 4 below.
            if (!AppConfig.SHOW_OPTIONS && choice >= 2) {
                choice++;
            }
            // Entry 3 is never listed, so every choice from 3 up moves one place. Example with
            // options shown and bonus locked: the rows are 0,2,4,5,6; row 2 becomes 3 above and 4
            // here, which opens the options screen.
            if (choice >= 3) {
                choice++;
            }
            switch (choice) {
                case 0:
                    setState(9);
                    break;
                case 1:
                    shell.directStart = true;
                    setState(11);
                    break;
                case 2:
                    linkIndex = 1;
                    if (AppConfig.SHOW_OPTIONS) {
                        setState(14);
                        break;
                    }
                    setState(14);
                    break;
                case 3:
                    linkIndex = 2;
                    if (AppConfig.SHOW_OPTIONS) {
                        setState(14);
                        break;
                    }
                    setState(14);
                    break;
                case 4:
                    setState(7);
                    break;
                case 5:
                    setState(4);
                    break;
                case 6:
                    setState(5);
                    break;
                case 7:
                    setState(6);
                    break;
                default:
                    break;
            }
        } else if (canvas.isKeyPressed(131072)) {
            mainMenu.moveUp();
        } else if (canvas.isKeyPressed(262144)) {
            mainMenu.moveDown();
        } else if (canvas.isKeyPressed(32768)) {
            // Key 32768 first closes an open confirmation and restores soft key pair (5, 0); only
            // without one does it open the exit confirmation.
            if (messageShown) {
                closeMessage();
                canvas.setPair(5, 0);
            } else {
                setState(6);
            }
        }
        // Marks the cheat as active only once the check succeeds, so it is reported once.
        if (!shell.cheatActive && shell.checkCheat()) {
            shell.cheatActive = true;
        }
    }

    private void updateMainMenu() {
        frame++;
    }

    /**
     * Draws the tiled background, a pointer frame on each side of the selected row, the items,
     * four decoration tiles above and below, the scroll arrows and the logo, with the confirmation
     * box on top when open.
     */
    private void drawMainMenu(GraphicsWrapper g) {
        drawBackground(g);
        // The pointers sit 15 px outside the list's edges and mirror around the center; on a 240
        // px screen with a 100 px list the left one is at 55 and the right one at 185.
        int arrowX = (canvas.width - mainMenu.getWidth()) / 2 - 15;
        int selectedY = mainMenu.getSelectedY();
        assets.drawFrame(g, 106, 1, frame, arrowX, selectedY + shell.arrowOffset / 2);
        assets.drawFrame(g, 106, 1, frame, canvas.width - arrowX, selectedY + shell.arrowOffset / 2);
        mainMenu.drawItems(g, canvas.width / 2, 17);
        int topY = mainMenu.originY - decorHeight;
        int bottomY = mainMenu.originY + mainMenu.height + 10;
        // Four decoration tiles are centered by starting two tile widths left of the middle; the
        // upper row ends where the list begins and the lower row starts 10 px below it.
        int decorX = canvas.width / 2 - decorWidth * 2;
        for (int i = 0; i < 4; i++) {
            assets.drawFrame(g, 106, 2, 0, decorX + decorWidth * i, topY);
            assets.drawFrame(g, 106, 2, 1, decorX + decorWidth * i, bottomY);
        }
        int upOffset = 10 - decorHeight / 2;
        drawUpArrow(g, mainMenu, upOffset);
        int downOffset = 10 + decorHeight / 2;
        drawDownArrow(g, mainMenu, downOffset);
        drawLogo(g);
        if (messageShown) {
            drawMessage(g);
        }
    }

    private void drawBackground(GraphicsWrapper g) {
        ByteUtils.drawBorder(g, 0, 0, canvas.width, canvas.height + shell.softKeyBarHeight, 78, shell.backgroundTileSize, shell.backgroundTileSize, true, false);
    }

    /**
     * Draws the up arrow only when the list can scroll up, or always when forced. When
     * consumeScrollUp returns true, animation 3 of resource 106 is drawn instead of animation 14
     * of resource 63.
     */
    public final void drawUpArrow(GraphicsWrapper g, ScrollList list, int offset, boolean force) {
        if (!list.isAtTop() || force) {
            if (list.consumeScrollUp()) {
                assets.drawFrame(g, 106, 3, frame, canvas.width / 2 + shell.arrowWidth / 2, list.originY + offset);
                return;
            }
            assets.drawFrame(g, 63, 14, frame, canvas.width / 2 + shell.arrowWidth / 2, list.originY + offset);
        }
    }

    public final void drawUpArrow(GraphicsWrapper g, ScrollList list, int offset) {
        drawUpArrow(g, list, offset, false);
    }

    /**
     * Same rule for the down arrow at the list's bottom edge, choosing animation 4 of resource 106
     * when consumeScrollDown returns true and animation 5 of resource 63 otherwise.
     */
    public final void drawDownArrow(GraphicsWrapper g, ScrollList list, int offset, boolean force) {
        if (!list.isAtBottom() || force) {
            if (list.consumeScrollDown()) {
                assets.drawFrame(g, 106, 4, frame, canvas.width / 2 + shell.arrowWidth / 2, list.originY + list.height + offset);
                return;
            }
            assets.drawFrame(g, 63, 5, frame, canvas.width / 2 + shell.arrowWidth / 2, list.originY + list.height + offset);
        }
    }

    public final void drawDownArrow(GraphicsWrapper g, ScrollList list, int offset) {
        drawDownArrow(g, list, offset, false);
    }

    /**
     * Queues images, grids and texts in batch mode, then loads them together. The fonts
     * load only after loading finishes.
     */
    private void loadResources() {
        assets.batchMode = true;
        loadImages();
        loadGrids();
        loadTexts();
        assets.loadAll();
        loadFonts();
    }

    /**
     * Requests the image set used by the menus; loadIntroAnim decides whether resource 107 is
     * added.
     */
    private void loadImages() {
        assets.request(81);
        assets.request(63);
        assets.request(55);
        assets.request(106);
        if (loadIntroAnim) {
            assets.request(107);
            loadIntroAnim = false;
        }
        assets.request(79);
        assets.request(84);
        assets.request(78);
        assets.request(87);
        assets.request(61);
    }

    private void loadGrids() {
        assets.request(89);
    }

    /**
     * Requests the string tables that the menus read through getResource, together with the crazy
     * level grid 102.
     */
    private void loadTexts() {
        assets.request(324);
        assets.request(318);
        assets.request(319);
        assets.request(350);
        assets.request(348);
        assets.request(331);
        assets.request(323);
        assets.request(321);
        assets.request(346);
        assets.request(320);
        assets.request(353);
        assets.request(351);
        assets.request(352);
        assets.request(322);
        assets.request(361);
        assets.request(362);
        assets.request(102);
    }

    /**
     * Font loading called four times in a row, matching steps 3 to 6 of the language reload.
     */
    private void loadFonts() {
        ByteUtils.showMessage(canvas.screen, 0);
        ByteUtils.showMessage(canvas.screen, 0);
        ByteUtils.showMessage(canvas.screen, 0);
        ByteUtils.showMessage(canvas.screen, 0);
    }

    /**
     * Releases seven image resources and font 0, then clears resourcesLoaded so the next menu,
     * play or records screen calls loadResources again.
     */
    public final void releaseResources() {
        assets.release(106);
        assets.release(84);
        assets.release(107);
        assets.release(87);
        assets.release(55);
        assets.release(63);
        assets.release(78);
        ByteUtils.releaseFont(0);
        resourcesLoaded = false;
    }

    /**
     * Builds the options list: the sound toggle is always there, and the language row is added
     * only when more than one language exists and the screen was opened from the menus.
     */
    private void enterOptionsMenu() {
        optionLabels = ((StringTable) assets.getResource(350)).strings;
        int rows = 1;
        if (AppConfig.strings.length != 1 && shell.returnState == -1) {
            rows = 2;
        }
        // Rows are one font height tall with half a font height between them; with a 16 px font
        // and two rows the list is 32 + 8 = 40 px.
        int listHeight = shell.fontHeight * rows + (rows - 1) * shell.fontHeight / 2;
        int listTop;
        // From the menus the list is centered in the space below the logo; opened from the game it
        // is centered in the whole view and moved by shakeY.
        if (shell.returnState == -1) {
            listTop = logoBottom + (shell.viewHeight - logoBottom - listHeight) / 2;
        } else {
            listTop = shell.shakeY + (shell.viewHeight - listHeight) / 2;
        }
        optionsMenu = new ScrollList(listTop, listHeight, listHeight / rows, 0, 0, 0, rows);
        // Label 1 is shown while sound is on and label 0 while it is off; handleOptionsMenu swaps
        // the same two labels.
        if (shell.canvas.soundPlaying) {
            optionsMenu.addItem(optionLabels[1], true);
        } else {
            optionsMenu.addItem(optionLabels[0], true);
        }
        if (AppConfig.strings.length != 1 && shell.returnState == -1) {
            optionsMenu.addItem(optionLabels[2], true);
        }
        optionsMenu.setScrollSteps(3);
        canvas.setPair(11, 2);
    }

    /**
     * Back, action and movement are all checked in one call. Any row other than 0 opens the
     * language menu.
     */
    private void handleOptionsMenu() {
        if (canvas.isKeyPressed(32768)) {
            if (shell.returnState != -1) {
                shell.restoreState();
            } else {
                setState(3);
            }
        }
        if (canvas.isActionPressed()) {
            if (optionsMenu.getSelectedIndex() != 0) {
                setState(16);
                return;
            }
            // Turning sound off stops the music. Turning it on from the menus loops track 2 and
            // marks it as playing; from the game it plays track 10 with 1 and leaves musicPlaying
            // false, so enterMainMenu starts the menu music later.
            if (shell.canvas.soundPlaying) {
                shell.canvas.soundPlaying = false;
                shell.canvas.stopMusic();
                optionsMenu.setItem(optionLabels[0], 0);
            } else {
                shell.canvas.soundPlaying = true;
                optionsMenu.setItem(optionLabels[1], 0);
                if (shell.returnState == -1) {
                    shell.canvas.playMusic(2, -1);
                    shell.canvas.musicPlaying = true;
                } else {
                    shell.canvas.playMusic(10, 1);
                    shell.canvas.musicPlaying = false;
                }
            }
        }
        if (canvas.isKeyPressed(131072)) {
            optionsMenu.moveUpAndSelect();
            return;
        }
        if (canvas.isKeyPressed(262144)) {
            optionsMenu.moveDownAndSelect();
        }
    }

    private void updateOptionsMenu() {
        frame++;
    }

    /**
     * Clears to black, then uses the decorated menu layout from the menus (adding the logo when
     * there is only one language) or a plain centered list with shell message 2 when opened from
     * the game.
     */
    private void drawOptionsMenu(GraphicsWrapper g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(16776960);
        if (shell.returnState == -1) {
            drawBackground(g);
            drawList(g, optionsMenu);
            if (AppConfig.strings.length == 1) {
                drawLogo(g);
                return;
            }
        } else {
            optionsMenu.drawItems(g, canvas.width / 2, 3);
            shell.paintMessage(g, 2);
        }
    }

    /**
     * Draws the list like the main menu but places the decoration rows and arrows by itemSize
     * instead of fixed offsets; force keeps both arrows on screen even at the ends of the list.
     */
    public final void drawList(GraphicsWrapper g, ScrollList list, boolean force) {
        list.drawItems(g, shell.viewWidth / 2, 3);
        int arrowX = (canvas.width - list.getWidth()) / 2 - 15;
        int selectedY = list.getSelectedY();
        assets.drawFrame(g, 106, 1, frame, arrowX, selectedY);
        assets.drawFrame(g, 106, 1, frame, canvas.width - arrowX, selectedY);
        int topY = list.originY - list.itemSize / 2 - decorHeight;
        int bottomY = list.originY + list.height + list.itemSize;
        int decorX = canvas.width / 2 - decorWidth * 2;
        for (int i = 0; i < 4; i++) {
            assets.drawFrame(g, 106, 2, 0, decorX + decorWidth * i, topY);
            assets.drawFrame(g, 106, 2, 1, decorX + decorWidth * i, bottomY);
        }
        drawUpArrow(g, list, -list.itemSize / 2, force);
        drawDownArrow(g, list, list.itemSize / 2, force);
    }

    public final void drawList(GraphicsWrapper g, ScrollList list) {
        drawList(g, list, false);
    }

    /**
     * Sizes a centered box for one text: text width plus 24 and three font heights. When that is
     * wider than the view minus 12, the box is clamped and gets four font heights for the wrapped
     * text. Example: a 180 px text in a 176 px view gives 204 > 164, so 164 px wide.
     */
    public final void showMessage(String text) {
        messageBox = null;
        int boxWidth = ByteUtils.measureString(0, text) + 24;
        int boxHeight = ByteUtils.measureHeight(0) * 3;
        if (shell.viewWidth - 12 < boxWidth) {
            boxWidth = shell.viewWidth - 12;
            boxHeight = ByteUtils.measureHeight(0) * 4;
        }
        int boxX = shell.shakeX + (shell.viewWidth - boxWidth) / 2;
        int boxY = shell.shakeY + (shell.viewHeight - boxHeight) / 2;
        int belowLogo;
        // on the exit screen keep the box below the logo
        if (6 == state && (belowLogo = assets.getFrameMetric(106, 0, 0, 3) + logoY) > boxY) {
            boxY = belowLogo;
        }
        messageBox = Box.create(boxX, boxY, boxWidth, boxHeight, false);
        messageBox.filled = false;
        messageBox.setImage(81, -1, -1, false);
        messageBox.setText(text, 0, 0);
    }

    /**
     * The current soft keys must be saved before setPair replaces them, or closeMessage could not
     * restore them.
     */
    public final void openMessage(String text) {
        savedLeftSoftKey = canvas.leftIndex;
        savedRightSoftKey = canvas.rightIndex;
        messageShown = true;
        showMessage(text);
        canvas.setPair(6, 7);
    }

    public final void closeMessage() {
        messageBox = null;
        messageShown = false;
        canvas.setPair(savedLeftSoftKey, savedRightSoftKey);
    }

    public final void drawMessage(GraphicsWrapper g) {
        messageBox.draw(g, 3, 6);
    }

    private void enterLanguageMenu() {
        canvas.buildLanguageMenu();
        canvas.setPair(5, 2);
    }

    /**
     * Touch zones are checked before the keys. Confirming the language that is already active
     * returns to options without a reload; any other index starts the reload state 17.
     */
    private void handleLanguageMenu() {
        canvas.checkTouchZones();
        if (canvas.isKeyPressed(262144)) {
            canvas.menu.moveDown();
            return;
        }
        if (canvas.isKeyPressed(131072)) {
            canvas.menu.moveUp();
            return;
        }
        if (canvas.isActionPressed()) {
            if (canvas.selectedLevel != canvas.menu.getSelectedIndex()) {
                setState(17);
                return;
            }
            setState(7);
            return;
        }
        if (canvas.isKeyPressed(32768)) {
            setState(7);
        }
    }

    private void updateLanguageMenu() {
        frame++;
    }

    private void drawLanguageMenu(GraphicsWrapper g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.width, canvas.height);
        if (shell.returnState == -1) {
            drawBackground(g);
        }
        drawList(g, canvas.menu, true);
    }

    /**
     * Stores the chosen index before step 0 saves it as the language choice.
     */
    private void enterLanguageReload() {
        loadStep = 0;
        canvas.selectedLevel = canvas.menu.getSelectedIndex();
    }

    // reloads fonts, texts and images one step per frame after a language change
    private void updateLanguageReload() {
        if (loadStep == 0) {
            // Fonts are released before the choice is saved so that later steps load them in the
            // new language.
            ByteUtils.releaseFonts();
            canvas.saveLanguageChoice(canvas.selectedLevel);
            loadStep++;
            return;
        }
        if (loadStep == 1) {
            canvas.loadLevelAssets();
            loadStep++;
            return;
        }
        if (loadStep == 2) {
            loadStep++;
            canvas.loadTexts();
            return;
        }
        if (loadStep == 3) {
            // Steps 3 to 6 each make the same font loading call as loadFonts, one per tick, so the
            // progress bar can move in between.
            ByteUtils.showMessage(canvas.screen, 0);
            loadStep++;
            return;
        }
        if (loadStep == 4) {
            ByteUtils.showMessage(canvas.screen, 0);
            loadStep++;
            return;
        }
        if (loadStep == 5) {
            ByteUtils.showMessage(canvas.screen, 0);
            loadStep++;
            return;
        }
        if (loadStep == 6) {
            ByteUtils.showMessage(canvas.screen, 0);
            loadStep++;
            return;
        }
        if (loadStep == 7) {
            // Drops all loaded assets and queues the full menu set again; resource 107 is left out
            // because loadIntroAnim is already false.
            assets.release();
            loadImages();
            loadGrids();
            loadTexts();
            loadStep++;
            return;
        }
        if (loadStep == 8) {
            assets.loadAll();
            loadStep++;
            return;
        }
        if (loadStep == 9) {
            loadStep++;
            // Reloads the names table, then rebuilds the menus and help pages from the reloaded
            // strings before returning to options at step 10; loadStep then stays at 11.
            reloadCommonTexts();
            buildMenus();
            buildPlayMenu();
            return;
        }
        if (loadStep == 10) {
            loadStep++;
            setState(7);
        }
    }

    /**
     * Turns batch mode off so that this request loads on its own; loadResources turns it back on
     * the next time it runs.
     */
    private final void reloadCommonTexts() {
        assets.batchMode = false;
        assets.request(324);
        assets.loadAll();
        shell.canvas.names = ((StringTable) assets.getResource(324)).strings;
    }

    /**
     * Draws a 6 px bar at four fifths of the screen height whose width comes from
     * GameCanvas.interpolate with loadStep in the range 0..9 and 0..canvas.width as the output
     * range, with the first menu option as a label above it.
     */
    private void drawLanguageReload(GraphicsWrapper g) {
        canvas.fillBackground(g, 0);
        int barWidth = GameCanvas.interpolate(loadStep, 0, 9, 0, canvas.width, false);
        g.setColor(255);
        int barY = canvas.height * 4 / 5;
        g.fillRect(0, barY, barWidth, 6);
        g.setColor(16777215);
        ByteUtils.drawLabel(-1, canvas.menuOptions[0], canvas.width / 2, barY - 10, 33);
    }

    private void enterHelp() {
        frame = 0;
        canvas.setPair(0, 2);
    }

    /**
     * Builds the three help pages: titles from strings 1, 31 and 51, the help page from strings 2,
     * 3 (plus a space), 7 and 9, and the controls page from strings 32, 33, 34, 39 and 50.
     */
    private void buildHelp() {
        textFont = 0;
        String[] texts = ((StringTable) assets.getResource(351)).strings;
        helpTitles = new String[3];
        for (int i = 0; i < helpTitles.length; i++) {
            switch (i) {
                case 0:
                    helpTitles[i] = texts[1];
                    break;
                case 1:
                    helpTitles[i] = texts[31];
                    break;
                case 2:
                    helpTitles[i] = texts[51];
                    break;
                default:
                    break;
            }
        }
        helpText = "";
        for (int line = 2; line <= 30; line++) {
            boolean include = true;
            boolean addSpace = false;
            if (line >= 3 && line <= 6) {
                include = false;
                if (line == 3) {
                    include = true;
                    addSpace = true;
                }
            }
            if (line >= 8 && line <= 9) {
                include = false;
                if (line == 9) {
                    include = true;
                }
            }
            if (line >= 10 && line <= 19) {
                include = false;
            }
            if (line >= 20 && line <= 30) {
                include = false;
            }
            if (include) {
                helpText = helpText + texts[line];
                if (addSpace) {
                    helpText = helpText + " ";
                }
            }
        }
        controlsText = "";
        for (int line = 32; line <= 50; line++) {
            boolean include = true;
            if (line >= 33 && line <= 35) {
                include = false;
                if (line == 33 || line == 34) {
                    include = true;
                }
            }
            if (line >= 36 && line <= 39) {
                include = false;
                if (line == 39) {
                    include = true;
                }
            }
            if (line >= 40 && line <= 41) {
                include = false;
            }
            if (line == 42) {
                include = false;
            }
            if (line >= 43 && line <= 46) {
                include = false;
            }
            if (line == 47) {
                include = false;
            }
            if (line == 48) {
                include = false;
            }
            if (line == 49) {
                include = false;
            }
            if (line == 50) {
                include = true;
            }
            if (include) {
                controlsText = controlsText + texts[line];
            }
        }
        // The help text box is created first because the credits window is measured from its
        // position, margins and lines per page.
        createInfoBox(helpText, 0, textFont);
        creditsTop = infoBox.y + infoBox.margin * 2;
        lineHeight = ByteUtils.measureHeight(textFont);
        // The visible credits window is a whole number of lines tall: linesPerPage lines of the
        // font height, starting two margins below the box top.
        creditsBottom = creditsTop + infoBox.linesPerPage * lineHeight;
        creditsHeight = creditsBottom - creditsTop;
        creditsLeft = infoBox.x + infoBox.marginLeft;
        creditsWidth = infoBox.width - infoBox.marginLeft - infoBox.marginRight;
        lineSpacing = 0;
        creditsStart = creditsTop;
        creditsLines = new String[14][0];
        int wrapWidth = infoBox.width - infoBox.marginLeft - infoBox.marginRight;
        creditsEnd = creditsStart;
        sectionImageHeights = new int[8];
        for (int section = 0; section < creditsLines.length; section++) {
            // the first two sections start with an image rounded up to whole lines
            switch (section) {
                case 0:
                    {
                        int imageHeight;
                        // Images are rounded up to whole lines so the text that follows stays on
                        // the line grid; a 30 px image with 14 px lines gives 30 % 14 = 2, so (2 +
                        // 1) * 14 = 42.
                        if ((imageHeight = assets.getFrameMetric(61, 0, 0, 3)) % lineHeight == 0) {
                            sectionImageHeights[section] = imageHeight;
                        } else {
                            sectionImageHeights[section] = (imageHeight / lineHeight + 1) * lineHeight;
                        }
                        creditsEnd += sectionImageHeights[section];
                        break;
                    }
                case 1:
                    {
                        int imageHeight;
                        if ((imageHeight = assets.getFrameMetric(61, 1, 0, 3)) % lineHeight == 0) {
                            sectionImageHeights[section] = imageHeight;
                        } else {
                            sectionImageHeights[section] = (imageHeight / lineHeight + 1) * lineHeight;
                        }
                        creditsEnd += sectionImageHeights[section];
                        break;
                    }
                default:
                    break;
            }
            boolean include = true;
            // This skips sections 2 to 7 (strings 54 to 59), and section 12 is skipped next, so
            // only strings 52, 53, 60 to 63 and 65 are wrapped.
            if (51 + section + 1 >= 54 && 52 + section <= 59) {
                include = false;
            }
            if (12 == section) {
                include = false;
            }
            if (include) {
                creditsLines[section] = ByteUtils.wrapText(texts[51 + section + 1], wrapWidth, textFont);
                // Each wrapped line adds one line height plus spacing to the content end; the last
                // spacing is removed after the loop.
                for (int line = 0; line < creditsLines[section].length; line++) {
                    creditsEnd += lineHeight + lineSpacing;
                }
            }
        }
        creditsEnd -= lineSpacing;
        // The page order is created once and then kept across rebuilds.
        if (helpPageOrder == null) {
            helpPageOrder = new int[3];
            helpPageOrder[0] = 0;
            helpPageOrder[1] = 1;
            helpPageOrder[2] = 2;
        }
        helpPage = 0;
        canScrollUp = false;
        if (creditsEnd > creditsTop) {
            canScrollDown = true;
        }
        creditsScrollTop = creditsStart;
        creditsScrollBottom = creditsEnd;
    }

    /**
     * Rebuilds the info box with the help text and resets the scroll state, so the next visit
     * starts on the first page.
     */
    private void leaveHelp() {
        createInfoBox(helpText, 0, textFont);
        creditsEnd -= lineSpacing;
        helpPage = 0;
        canScrollUp = false;
        if (creditsEnd > creditsTop) {
            canScrollDown = true;
        }
        creditsScrollTop = creditsStart;
        creditsScrollBottom = creditsEnd;
        frame = 0;
    }

    /**
     * Back returns to the game when the shell has a return state, otherwise to the main menu. The
     * up and down keys scroll the text pages through infoBox; on the credits page they move the
     * content one line at a time with clamping.
     */
    private void handleHelp() {
        if (canvas.isKeyPressed(32768)) {
            if (shell.returnState != -1) {
                shell.restoreState();
                return;
            }
            setState(3);
            return;
        }
        if (canvas.isKeyPressed(131072)) {
            if (helpPageOrder[helpPage] != 2) {
                infoBox.scroll(-1);
                return;
            }
            if (!canScrollUp) {
                return;
            }
            // Moving the content down: if its top passes the window top, both edges are pulled
            // back by the overshoot. Example: top 50, scroll top 40, 14 px line makes 54, so 4 px
            // are taken off and scrolling up stops.
            creditsScrollTop += lineHeight + lineSpacing;
            creditsScrollBottom += lineHeight + lineSpacing;
            if (creditsScrollTop > creditsTop) {
                int overshoot = creditsScrollTop - creditsTop;
                creditsScrollBottom -= overshoot;
                creditsScrollTop -= overshoot;
            }
            if (creditsScrollTop == creditsTop) {
                canScrollUp = false;
            }
            if (creditsScrollBottom != creditsBottom) {
                canScrollDown = true;
            }
            return;
        }
        if (canvas.isKeyPressed(262144)) {
            if (helpPageOrder[helpPage] != 2) {
                infoBox.scroll(1);
                return;
            }
            if (!canScrollDown) {
                return;
            }
            // Mirror case: the content moves up, and its bottom is never left above the window
            // bottom; reaching it turns off scrolling down.
            creditsScrollTop -= lineHeight + lineSpacing;
            creditsScrollBottom -= lineHeight + lineSpacing;
            if (creditsScrollBottom < creditsBottom) {
                int overshoot = creditsBottom - creditsScrollBottom;
                creditsScrollBottom += overshoot;
                creditsScrollTop += overshoot;
            }
            if (creditsScrollBottom == creditsBottom) {
                canScrollDown = false;
            }
            if (creditsScrollTop != creditsTop) {
                canScrollUp = true;
            }
            return;
        }
        if (canvas.isKeyPressed(524288)) {
            // Adding the length before subtracting keeps the modulo from going negative: page 0
            // goes to (3 + 0 - 1) % 3 = 2.
            helpPage = (helpPageOrder.length + helpPage - 1) % helpPageOrder.length;
        } else {
            if (!canvas.isKeyPressed(1048576)) {
                return;
            }
            helpPage = (helpPage + 1) % helpPageOrder.length;
        }
        if (helpPageOrder[helpPage] == 0) {
            infoBox.setText(helpText, 0, textFont);
            return;
        }
        if (helpPageOrder[helpPage] == 1) {
            infoBox.setText(controlsText, 0, textFont);
            return;
        }
        // The credits page empties the info box so only the frame is drawn, and resets scrolling
        // to the top.
        if (helpPageOrder[helpPage] == 2) {
            infoBox.setText("", 0, textFont);
            creditsScrollTop = creditsStart;
            creditsScrollBottom = creditsEnd;
            canScrollUp = false;
            canScrollDown = true;
        }
    }

    private void updateHelp() {
        frame++;
    }

    /**
     * Draws the page title with side arrows, then the info box, then on the credits page the
     * sections by hand inside the clip window, and finally the scroll arrows for whichever page is
     * active.
     */
    private void drawHelp(GraphicsWrapper g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.width, canvas.height);
        if (shell.returnState == -1) {
            drawBackground(g);
        }
        g.setClipRect(0, 0, canvas.width, canvas.height);
        int titleY = shell.arrowOffset;
        g.setColor(65535);
        ByteUtils.drawLabel(0, helpTitles[helpPageOrder[helpPage]], canvas.width / 2, titleY, 3);
        int titleWidth = ByteUtils.measureString(0, helpTitles[helpPageOrder[helpPage]]);
        drawLeftArrow(g, titleWidth, titleY);
        drawRightArrow(g, titleWidth, titleY);
        infoBox.draw(g, 20, 6);
        if (helpPageOrder[helpPage] == 2) {
            int lineY = creditsScrollTop;
            int imageX = infoBox.x + infoBox.marginLeft;
            boolean pastBottom = false;
            for (int section = 0; section < creditsLines.length; section++) {
                g.setClipRect(creditsLeft, creditsTop, creditsWidth, creditsHeight);
                if (section < sectionImageHeights.length) {
                    // Sections after 1 add their image height before their text, which is 0 for
                    // all of them, while sections 0 and 1 draw the image first and then step past
                    // it.
                    if (section != 0 && section != 1) {
                        lineY += sectionImageHeights[section];
                    }
                    switch (section) {
                        case 0:
                            assets.drawFrame(g, 61, 0, frame, imageX, lineY + 2);
                            break;
                        case 1:
                            assets.drawFrame(g, 61, 1, frame, imageX, lineY + 2);
                            break;
                        default:
                            break;
                    }
                    if (section == 0 || section == 1) {
                        lineY += sectionImageHeights[section];
                    }
                }
                for (int line = 0; line < creditsLines[section].length; line++) {
                    // A line is drawn only when at least half of it lies inside the window top and
                    // it starts more than a quarter line above the bottom; the clip cuts off any
                    // remaining overlap.
                    if (lineY + lineHeight >= creditsTop + lineHeight / 2 && lineY <= creditsBottom - lineHeight / 4) {
                        ByteUtils.drawLabel(textFont, creditsLines[section][line], creditsLeft, lineY, 20);
                    }
                    // Once a line starts at or below the window bottom, all later sections are
                    // skipped, because everything after it is lower still.
                    if (lineY >= creditsBottom) {
                        pastBottom = true;
                        break;
                    }
                    lineY += lineHeight + lineSpacing;
                }
                if (pastBottom) {
                    break;
                }
            }
        }
        g.setClipRect(0, 0, canvas.width, canvas.height);
        if (helpPageOrder[helpPage] != 2) {
            if (!infoBox.isAtTop()) {
                drawInfoUpArrow(g);
            }
            if (!infoBox.atEnd) {
                drawInfoDownArrow(g);
                return;
            }
        } else {
            if (canScrollUp) {
                drawInfoUpArrow(g);
            }
            if (canScrollDown) {
                drawInfoDownArrow(g);
            }
        }
    }

    /**
     * A negative boxFont gives a box full width minus 12 placed under a one-line title above the
     * soft keys. Otherwise the box is five sixths of the width (full width below 200 px) and
     * starts three half font heights plus spacing from the top; a 240 px screen gives 200 px.
     */
    private void createMessageBox(String text, int fontIndex, int boxFont) {
        messageBox = null;
        if (boxFont < 0) {
            int fontHeight = ByteUtils.measureHeight(fontIndex);
            int boxWidth = canvas.width - 12;
            int boxHeight = canvas.height - shell.spacing * 4 - fontHeight - shell.softKeyBarHeight;
            messageBox = Box.create((canvas.width - boxWidth) / 2, (canvas.height - fontHeight - boxHeight - shell.softKeyBarHeight) / 2 + fontHeight, boxWidth, boxHeight, false);
            messageBox.marginLeft = 6;
            messageBox.marginRight = 6;
            messageBox.margin = 6;
            messageBox.filled = false;
            messageBox.setImage(81, -1, -1, false);
        } else {
            int fontHeight = ByteUtils.measureHeight(fontIndex);
            if (fontIndex >= 0) {
                fontHeight /= 2;
            }
            int boxWidth = canvas.width * 5 / 6;
            if (canvas.width < 200) {
                boxWidth = canvas.width;
            }
            int boxHeight = canvas.height - shell.spacing * 3 - fontHeight * 4 - shell.softKeyBarHeight;
            messageBox = Box.create((canvas.width - boxWidth) / 2, fontHeight * 3 + shell.spacing * 3 / 2, boxWidth, boxHeight, false);
            messageBox.marginLeft = 6;
            messageBox.marginRight = 6;
            messageBox.margin = 6;
            messageBox.filled = false;
            messageBox.setImage(81, -1, -1, false);
        }
        messageBox.setText(text, 0, boxFont);
    }

    /**
     * Same layout as createMessageBox, but it fills infoBox and keeps five sixths of the width
     * even on narrow screens.
     */
    private void createInfoBox(String text, int fontIndex, int boxFont) {
        infoBox = null;
        if (boxFont < 0) {
            int fontHeight = ByteUtils.measureHeight(fontIndex);
            int boxWidth = canvas.width - 12;
            int boxHeight = canvas.height - shell.spacing * 4 - fontHeight - shell.softKeyBarHeight;
            infoBox = Box.create((canvas.width - boxWidth) / 2, (canvas.height - fontHeight - boxHeight - shell.softKeyBarHeight) / 2 + fontHeight, boxWidth, boxHeight, false);
            infoBox.marginLeft = 6;
            infoBox.marginRight = 6;
            infoBox.margin = 6;
            infoBox.filled = false;
            infoBox.setImage(81, -1, -1, false);
        } else {
            int fontHeight = ByteUtils.measureHeight(fontIndex);
            if (fontIndex >= 0) {
                fontHeight /= 2;
            }
            int boxWidth = canvas.width * 5 / 6;
            int boxHeight = canvas.height - shell.spacing * 3 - fontHeight * 4 - shell.softKeyBarHeight;
            infoBox = Box.create((canvas.width - boxWidth) / 2, fontHeight * 3 + shell.spacing * 3 / 2, boxWidth, boxHeight, false);
            infoBox.marginLeft = 6;
            infoBox.marginRight = 6;
            infoBox.margin = 6;
            infoBox.filled = false;
            infoBox.setImage(81, -1, -1, false);
        }
        infoBox.setText(text, 0, boxFont);
    }

    private void drawMessageBox(GraphicsWrapper g, int anchor) {
        messageBox.draw(g, anchor, 6);
    }

    /**
     * The page arrows sit arrowGap beyond each end of the centered title, so they move with its
     * width.
     */
    private void drawLeftArrow(GraphicsWrapper g, int titleWidth, int y) {
        assets.drawFrame(g, 63, 15, frame, canvas.width / 2 - titleWidth / 2 - shell.arrowGap, y);
    }

    private void drawRightArrow(GraphicsWrapper g, int titleWidth, int y) {
        assets.drawFrame(g, 63, 16, frame, canvas.width / 2 + titleWidth / 2 + shell.arrowGap, y);
    }

    private void drawInfoUpArrow(GraphicsWrapper g) {
        assets.drawFrame(g, 63, 14, frame, infoBox.x + infoBox.width / 2 + shell.arrowWidth / 2, infoBox.y - shell.spacing / 2 + 3);
    }

    private void drawInfoDownArrow(GraphicsWrapper g) {
        assets.drawFrame(g, 63, 5, frame, infoBox.x + infoBox.width / 2 + shell.arrowWidth / 2, infoBox.y + infoBox.height + shell.arrowHeight + shell.spacing / 2 - 3);
    }

    private void drawMessageUpArrow(GraphicsWrapper g) {
        assets.drawFrame(g, 63, 14, frame, messageBox.x + messageBox.width / 2 + shell.arrowWidth / 2, messageBox.y - shell.spacing / 2 + 3);
    }

    private void drawMessageDownArrow(GraphicsWrapper g) {
        assets.drawFrame(g, 63, 5, frame, messageBox.x + messageBox.width / 2 + shell.arrowWidth / 2, messageBox.y + messageBox.height + shell.arrowHeight + shell.spacing / 2 - 3);
    }

    private void enterAbout() {
        textFont = 0;
        StringTable aboutTable = (StringTable) assets.getResource(352);
        // The app version is placed between the two about strings before the box wraps the text.
        createMessageBox(aboutTable.strings[0] + AppUtil.getAppVersion() + aboutTable.strings[1], 0, textFont);
        canvas.setPair(0, 2);
        frame = 0;
    }

    private void leaveAbout() {
        messageBox = null;
    }

    private void handleAbout() {
        if (canvas.isKeyPressed(131072)) {
            messageBox.scrollPage(-1);
            return;
        }
        if (canvas.isKeyPressed(262144)) {
            messageBox.scrollPage(1);
            return;
        }
        if (canvas.isKeyPressed(32768)) {
            setState(3);
        }
    }

    private void updateAbout() {
        frame++;
    }

    /**
     * The up arrow shows once the text has scrolled; the down arrow only when the text needs more
     * than one page and the end is not yet shown.
     */
    private void drawAbout(GraphicsWrapper g) {
        drawBackground(g);
        messageBox.draw(g, 20, 6);
        g.setClipRect(0, 0, canvas.width, canvas.height);
        shell.paintMessage(g, 1);
        if (!messageBox.isAtTop()) {
            drawMessageUpArrow(g);
        }
        if (messageBox.fitsOnePage()) {
            return;
        }
        if (messageBox.atEnd) {
            return;
        }
        drawMessageDownArrow(g);
    }

    private void enterExitConfirm() {
        showMessage(((StringTable) assets.getResource(348)).strings[3]);
        canvas.setPair(6, 7);
    }

    private void leaveExitConfirm() {
        messageBox = null;
    }

    /**
     * Action is read before back, but back wins when both come in the same tick. Confirming calls
     * onStop when directExit is set, otherwise quit.
     */
    private void handleExitConfirm() {
        boolean selected = canvas.isActionPressed();
        if (canvas.isKeyPressed(32768)) {
            setState(3);
            return;
        }
        if (selected) {
            if (canvas.directExit) {
                canvas.onStop();
                return;
            }
            canvas.quit();
        }
    }

    private void drawExitConfirm(GraphicsWrapper g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.width, canvas.height);
        if (shell.returnState == -1) {
            drawBackground(g);
            drawLogo(g);
        }
        messageBox.draw(g, 3, 6);
    }

    /**
     * The box is kept until leaveLevelInfo drops it. From the menus the text is chosen by the
     * saved slot number; from the game it is string 0 of the table the shell names.
     */
    private void enterLevelInfo() {
        if (levelInfoBox == null) {
            int boxWidth = canvas.width - 12;
            int boxHeight = canvas.height * 3 / 4;
            levelInfoBox = Box.create((canvas.width - boxWidth) / 2, (canvas.height - boxHeight) / 2, boxWidth, boxHeight, false);
            levelInfoBox.filled = false;
            levelInfoBox.marginLeft = 6;
            levelInfoBox.marginRight = 6;
            levelInfoBox.margin = 6;
            levelInfoBox.firstLine = 0;
            levelInfoBox.setImage(81, -1, -1, false);
        }
        if (shell.returnState == -1) {
            String[] texts = ((StringTable) assets.getResource(331)).strings;
            levelInfoBox.setText(texts[GameCanvas.loadSlot()], 3, 0);
            canvas.setPair(4, 2);
            return;
        }
        String[] texts = ((StringTable) assets.getResource(shell.levelTextId)).strings;
        levelInfoBox.setText(texts[0], 3, 0);
        canvas.setPair(0, 2);
    }

    private void leaveLevelInfo() {
        levelInfoBox = null;
    }

    /**
     * From the menus each action press turns a page until the end, and a press at the end asks the
     * shell to start level index 2 if beginGame asked for the intro; back returns to the play
     * menu. From the game only back works, and it restores the shell.
     */
    private void handleLevelInfo() {
        if (shell.returnState == -1) {
            if (canvas.isActionPressed()) {
                if (levelInfoBox.atEnd) {
                    if (showLevelIntro) {
                        shell.levelIndex = 2;
                        shell.levelStartPending = true;
                    }
                } else {
                    levelInfoBox.scrollPage(1);
                }
            }
            if (canvas.isKeyPressed(32768)) {
                setState(9);
            }
            return;
        }
        if (canvas.isKeyPressed(32768)) {
            shell.restoreState();
        }
    }

    private void drawLevelInfo(GraphicsWrapper g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.width, canvas.height);
        levelInfoBox.draw(g, 5, levelInfoBox.marginLeft);
        if (shell.returnState != -1) {
            int titleY = levelInfoBox.y / 2;
            g.setColor(65535);
            ByteUtils.drawLabel(0, shell.messages[5], canvas.width / 2, titleY, 3);
        }
    }

    /**
     * With directStart (set by main menu entry 1) the level starts at once as a crazy level.
     * Otherwise storage is reset, the slot saved and the level info screen opened with the intro
     * flag set.
     */
    private void beginGame(int level) {
        if (shell.directStart) {
            shell.levelIndex = 0;
            shell.session.level = level;
            shell.startCrazyLevel();
            return;
        }
        canvas.resetStorage();
        shell.session.level = level;
        shell.canvas.saveSlot();
        showLevelIntro = true;
        setState(10);
    }

    /**
     * Label 0 is listed only when a saved game exists, so the menu has one row fewer without a
     * save.
     */
    private void buildPlayMenu() {
        String[] labels = ((StringTable) assets.getResource(319)).strings;
        playMenu = null;
        playMenu = new ScrollList(menuTop, menuHeight, menuHeight / menuRows, 0, 0, 0, labels.length);
        playMenu.setScrollSteps(3);
        for (int i = 0; i < labels.length; i++) {
            if (i != 0 || GameCanvas.hasSavedGame()) {
                playMenu.addItem(labels[i], true);
            }
        }
        messageShown = false;
    }

    private void enterPlayMenu() {
        if (!resourcesLoaded) {
            loadResources();
            resourcesLoaded = true;
        } else {
            buildPlayMenu();
        }
        shell.gameActive = false;
        canvas.setPair(5, 2);
    }

    private void leavePlayMenu() {
        messageBox = null;
    }

    private void handlePlayMenu() {
        if (canvas.isKeyPressed(32768)) {
            if (messageShown) {
                closeMessage();
                return;
            }
            setState(3);
            return;
        }
        if (canvas.isActionPressed()) {
            int choice;
            // Without a save every row moves up by one: visible row 0 then means label 1, the new
            // game entry.
            if ((choice = playMenu.getSelectedIndex()) >= 0 && !GameCanvas.hasSavedGame()) {
                choice++;
            }
            switch (choice) {
                case 0:
                    // Continuing reads the saved level and stage and starts without the intro, and
                    // only while the engine is not busy.
                    if (!canvas.engine.busy) {
                        shell.session.level = GameCanvas.loadSlot();
                        shell.levelIndex = GameCanvas.loadStage();
                        shell.introPending = false;
                        shell.levelStartPending = true;
                    }
                    break;
                case 1:
                    // The first press on new game with a save open asks for confirmation; a second
                    // action while that box is open clears storage, closes it and starts level 0.
                    if (messageShown) {
                        GameCanvas.resetStorage();
                        closeMessage();
                        beginGame(0);
                        break;
                    }
                    // ask before overwriting an existing save
                    if (GameCanvas.hasSavedGame()) {
                        openMessage(((StringTable) assets.getResource(348)).strings[1]);
                        break;
                    }
                    beginGame(0);
                    break;
                case 2:
                    // Entry 2 starts level 0 directly and clears the tutorial and hint flags.
                    shell.levelIndex = 0;
                    shell.session.level = 0;
                    shell.levelStartPending = true;
                    shell.tutorialDone = false;
                    shell.hintShown = false;
                    break;
                default:
                    break;
            }
            return;
        }
        if (canvas.isKeyPressed(131072)) {
            playMenu.moveUp();
            return;
        }
        if (canvas.isKeyPressed(262144)) {
            playMenu.moveDown();
        }
    }

    private void updatePlayMenu() {
        frame++;
    }

    /**
     * With a confirmation open only the logo and box are drawn. The decorations and scroll arrows
     * appear only when every label was added, so they are hidden while the continue row is
     * missing.
     */
    private void drawPlayMenu(GraphicsWrapper g) {
        drawBackground(g);
        if (messageShown) {
            drawLogo(g);
            drawMessage(g);
            return;
        }
        int arrowX = (canvas.width - playMenu.getWidth()) / 2 - 15;
        int selectedY = playMenu.getSelectedY();
        playMenu.drawItems(g, canvas.width / 2, 17);
        assets.drawFrame(g, 106, 1, frame, arrowX, selectedY + shell.arrowOffset / 2);
        assets.drawFrame(g, 106, 1, frame, canvas.width - arrowX, selectedY + shell.arrowOffset / 2);
        if (playMenu.itemCount < playMenu.capacity) {
            drawLogo(g);
            return;
        }
        int topY = playMenu.originY - decorHeight;
        int bottomY = playMenu.originY + playMenu.height + 10;
        int decorX = canvas.width / 2 - decorWidth * 2;
        for (int i = 0; i < 4; i++) {
            assets.drawFrame(g, 106, 2, 0, decorX + decorWidth * i, topY);
            assets.drawFrame(g, 106, 2, 1, decorX + decorWidth * i, bottomY);
        }
        int upOffset = 10 - decorHeight / 2;
        drawUpArrow(g, playMenu, upOffset);
        int downOffset = 10 + decorHeight / 2;
        drawDownArrow(g, playMenu, downOffset);
        drawLogo(g);
    }

    /**
     * Only labels 1 and 3 are listed; drawRecord later reads its title from this list, so records
     * depend on this menu having been built.
     */
    private void enterDifficultyMenu() {
        canvas.clearKeys();
        String[] labels = ((StringTable) assets.getResource(320)).strings;
        difficultyMenu = null;
        difficultyMenu = new ScrollList(menuTop, menuHeight, menuHeight / menuRows, 0, 0, 0, labels.length);
        for (int i = 0; i < labels.length; i++) {
            if (i != 0 && i != 2) {
                difficultyMenu.addItem(labels[i], true);
            }
        }
        difficultyMenu.setScrollSteps(3);
        messageShown = false;
        canvas.setPair(5, 2);
    }

    private void leaveDifficultyMenu() {
        messageBox = null;
    }

    private void handleDifficultyMenu() {
        if (canvas.isKeyPressed(32768)) {
            setState(3);
        }
        if (canvas.isActionPressed()) {
            int choice;
            // only entries 1 and 3 are listed
            if ((choice = difficultyMenu.getSelectedIndex()) == 0) {
                choice = 1;
            } else if (choice == 1) {
                choice = 3;
            }
            switch (choice) {
                case 0:
                    shell.difficulty = 0;
                    beginGame(0);
                    break;
                case 1:
                    shell.difficulty = 1;
                    beginGame(0);
                    break;
                case 2:
                    shell.difficulty = 2;
                    beginGame(0);
                    break;
                case 3:
                    setState(12);
                    break;
                default:
                    break;
            }
            return;
        }
        if (canvas.isKeyPressed(131072)) {
            difficultyMenu.moveUp();
            return;
        }
        if (canvas.isKeyPressed(262144)) {
            difficultyMenu.moveDown();
        }
    }

    private void updateDifficultyMenu() {
        frame++;
    }

    /**
     * Three decoration tiles are centered by starting one and a half tile widths left of the
     * middle.
     */
    private void drawDifficultyMenu(GraphicsWrapper g) {
        drawBackground(g);
        int arrowX = (canvas.width - difficultyMenu.getWidth()) / 2 - 15;
        int selectedY = difficultyMenu.getSelectedY();
        assets.drawFrame(g, 106, 1, frame, arrowX, selectedY + shell.arrowOffset / 2);
        assets.drawFrame(g, 106, 1, frame, canvas.width - arrowX, selectedY + shell.arrowOffset / 2);
        difficultyMenu.drawItems(g, canvas.width / 2, 17);
        if (difficultyMenu.itemCount < difficultyMenu.capacity) {
            drawLogo(g);
            return;
        }
        int decorX = canvas.width / 2 - decorWidth - decorWidth / 2;
        int topY = difficultyMenu.originY - decorHeight;
        int bottomY = difficultyMenu.originY + difficultyMenu.height + 10;
        for (int i = 0; i < 3; i++) {
            assets.drawFrame(g, 106, 2, 0, decorX + decorWidth * i, topY);
            assets.drawFrame(g, 106, 2, 1, decorX + decorWidth * i, bottomY);
        }
        int upOffset = 10 - decorHeight / 2;
        drawUpArrow(g, difficultyMenu, upOffset);
        int downOffset = 10 + decorHeight / 2;
        drawDownArrow(g, difficultyMenu, downOffset);
        drawLogo(g);
    }

    /**
     * Uses one record slot filling the screen below one font height, 10 px narrower than the
     * screen, and clears the keys both before and after setting the soft keys.
     */
    private void enterRecords() {
        if (!resourcesLoaded) {
            loadResources();
            resourcesLoaded = true;
        }
        shell.gameActive = false;
        recordSlots = 1;
        int fontHeight = ByteUtils.measureHeight(0);
        recordWidth = shell.canvas.width - 10;
        recordHeight = (shell.canvas.height - fontHeight - 0) / recordSlots;
        recordCursor = 0;
        messageShown = false;
        recordLabels = ((StringTable) assets.getResource(362)).strings;
        canvas.clearKeys();
        canvas.setPair(0, 2);
        canvas.clearKeys();
    }

    private void leaveRecords() {
        messageBox = null;
        shell.selectedCrazy = -1;
    }

    /**
     * Back returns to the difficulty menu. The cursor is clamped to 0..recordSlots-1, so with one
     * slot it stays 0.
     */
    private void handleRecords() {
        if (canvas.isKeyPressed(32768)) {
            setState(11);
            return;
        }
        if (canvas.isKeyPressed(131072)) {
            recordCursor--;
            if (recordCursor < 0) {
                recordCursor = 0;
                return;
            }
        } else if (canvas.isKeyPressed(262144)) {
            recordCursor++;
            if (recordCursor > recordSlots - 1) {
                recordCursor = recordSlots - 1;
            }
        }
    }

    private void drawRecords(GraphicsWrapper g) {
        int width = this.recordWidth;
        int height = this.recordHeight;
        int x = (shell.canvas.width - width) / 2;
        g.setColor(0);
        g.fillRect(0, 0, canvas.width, canvas.height);
        drawRecord(g, x, 0, width, height, shell.crazyIndex, shell.selectedCrazy);
    }

    /**
     * Draws a tiled frame, the difficulty label as title and, when the slot holds a score, the
     * entry with its score and a day/month/year line, each line font height minus 4 below the
     * last.
     */
    private void drawRecord(GraphicsWrapper g, int x, int y, int width, int height, int record, int highlight) {
        int textY = y + 4;
        int tileSize = assets.getFrameMetric(79, 0, 0, 2);
        ByteUtils.drawBorder(g, x, y, width, height, 79, tileSize, tileSize, true, false);
        g.setColor(65535);
        int centerX = x + width / 2;
        int contentBottom;
        // When the text block fits, the title moves down to (height - contentBottom) / 2; with
        // height 300 and a 16 px font, contentBottom is 52 and the title is at 124.
        if ((contentBottom = y + 4 + ByteUtils.measureHeight(0) * 3) < height) {
            textY = (height - contentBottom) / 2;
        }
        ByteUtils.drawLabel(0, difficultyMenu.getItem(record), centerX, textY, 17);
        int lineY = textY + (ByteUtils.measureHeight(0) - 4);
        // Each record takes recordSize ints; offsets 1 to 5 hold the entry, score, year, month and
        // day.
        int base = record * GameCanvas.recordSize;
        // a zero score means the slot is empty
        if (canvas.records[base + 2] != 0) {
            g.setColor(65280);
            int entryId = canvas.records[base + 1];
            int score = canvas.records[base + 2];
            int day = canvas.records[base + 5];
            int month = canvas.records[base + 4];
            int year = canvas.records[base + 3];
            ByteUtils.drawLabel(0, TextUtil.format(entryId) + " : $" + score, centerX, lineY, 17);
            int dateY = lineY + (ByteUtils.measureHeight(0) - 4);
            ByteUtils.drawLabel(0, recordLabels[2] + day + "/" + month + "/" + year, centerX, dateY, 17);
        }
    }

    /**
     * Requests go in before batch mode is turned on, and the font is loaded on both sides of the load.
     */
    private void loadResultResources() {
        assets.request(0);
        assets.request(346);
        assets.request(63);
        shell.backgroundVisible = false;
        assets.request(81);
        assets.request(82);
        ByteUtils.showMessage(canvas.screen, 0);
        assets.batchMode = true;
        assets.keepCache = true;
        assets.loadAll();
        ByteUtils.showMessage(canvas.screen, 0);
    }

    /**
     * Only one of two level image sets is released, chosen by whether the session level is 0.
     */
    public final void releaseLevelImages() {
        if (session.level == 0) {
            assets.release(32);
            return;
        }
        assets.release(33);
    }

    /**
     * Sets up the results screen: bonus state before the stats update, score and time lists, font
     * and icon sizes, a box sized to fit, and counters at zero in phase 1, the only phase in which
     * drawResults draws the tally.
     */
    private void initResults() {
        bonusUnlocked = GameCanvas.isBonusUnlocked();
        showUnlockMessage = false;
        GameCanvas.updateStats();
        resultLabels = ((StringTable) assets.getResource(346)).strings;
        bonusValues = GameCanvas.loadScores();
        tallyTargets = GameCanvas.loadTimes();
        tallyTotal = 0;
        tallyIndex = 0;
        shell.fontHeight = ByteUtils.measureHeight(0);
        shell.smallFontHeight = ByteUtils.measureHeight(0);
        shell.countIconWidth = assets.getFrameMetric(63, 11, 0, 2);
        shell.countIconHeight = assets.getFrameMetric(63, 11, 0, 3);
        shell.bannerWidth = assets.getFrameMetric(63, 6, 0, 2);
        shell.bannerHeight = assets.getFrameMetric(63, 6, 0, 3);
        resultSpacing = shell.padding * 2;
        int boxHeight;
        // halve the spacing until the result box fits on screen
        do {
            // The spacing is halved before the first test, so the first try uses padding. The box
            // needs 8.5 spacings plus the text and icon heights; padding 8 with 16 px fonts, 20 px
            // icons and a 10 px banner gives 68 + 98 = 166 px, and if that exceeds the space the
            // spacing drops to 4, then 2, down to 0.
            resultSpacing /= 2;
        } while ((boxHeight = resultSpacing * 2 + shell.fontHeight + resultSpacing + shell.countIconHeight + resultSpacing + shell.bannerHeight + resultSpacing + shell.smallFontHeight + resultSpacing / 2 + shell.countIconHeight + resultSpacing + shell.smallFontHeight + resultSpacing * 2)
                > canvas.height - shell.softKeyBarHeight && resultSpacing > 0);
        int boxY = (canvas.height - boxHeight - shell.softKeyBarHeight) / 2;
        resultBox = Box.create(0, boxY, canvas.width, boxHeight, false);
        resultBox.filled = false;
        resultBox.setImage(79, -1, -1, false);
        resultBox.firstLine = 0;
        shell.resultsDone = false;
        resultFinished = false;
        showUnlockMessage = false;
        shell.displayedScore = 0;
        session.phase = 1;
        session.setStage(0);
        resultBoxHeight = 0;
        // Both are 0, so the later text box is placed padding / 2 from the top and the finish
        // label is centered on the free space.
        resultBoxTop = resultBoxHeight / 2;
        canvas.setPair(1, 0);
        GameCanvas.resetStorage();
    }

    private void enterResults() {
        // Uses the shell's camera when one exists, otherwise a full-screen one above the soft key
        // bar.
        cameraRect = shell.cameraRect;
        if (cameraRect == null) {
            cameraRect = ByteUtils.createCamera(0, 0, canvas.width, canvas.height - shell.softKeyBarHeight, canvas.width, canvas.height - shell.softKeyBarHeight);
        }
        shell.countIconRes = 63;
        shell.countIconAnim = 11;
        loadResultResources();
    }

    /**
     * Releases the level images and clears resourcesLoaded, so the next menu entry reloads its
     * images; music resumes if sound is on.
     */
    private void leaveResults() {
        releaseLevelImages();
        resourcesLoaded = false;
        if (canvas.soundPlaying) {
            canvas.resumeMusic();
        }
    }

    /**
     * Presses move through the stages: count-up, then a scrolling text box, then a finish label,
     * then either the main menu or, if the bonus was locked when results began, a scrolling unlock
     * text that finally returns to the main menu.
     */
    private void handleResults() {
        if (showUnlockMessage) {
            if (canvas.isActionPressed()) {
                if (resultBox.atEnd) {
                    setState(3);
                    return;
                }
                resultBox.scroll(1);
            }
            return;
        }
        if (resultFinished) {
            if (canvas.isActionPressed()) {
                showUnlockMessage = !bonusUnlocked;
                if (!showUnlockMessage) {
                    setState(3);
                    return;
                }
                int boxHeight = canvas.height / 2;
                int boxY = (canvas.height - boxHeight - shell.softKeyBarHeight - shell.softKeyBarHeight) / 2;
                int boxWidth = canvas.width;
                resultBox = Box.create((canvas.width - boxWidth) / 2, boxY, boxWidth, boxHeight, false);
                resultBox.margin = shell.padding;
                resultBox.marginLeft = shell.padding;
                resultBox.marginRight = shell.padding;
                resultBox.filled = false;
                resultBox.setImage(81, -1, -1, false);
                resultBox.setText(resultLabels[11], 0, 0);
                resultBox.scroll(0);
            }
            return;
        }
        if (shell.resultsDone) {
            if (canvas.isActionPressed()) {
                if (resultBox.atEnd) {
                    resultFinished = true;
                    return;
                }
                resultBox.scroll(1);
            }
            return;
        }
        // The current row is fully counted. With rows left, action fills in every row at once; on
        // the last row action opens the text box with resultLabels[10] below the tally area and
        // marks the results as done.
        if (shell.displayedScore == tallyTargets[tallyIndex] && session.phase == 1) {
            if (tallyIndex + 1 < tallyTargets.length) {
                if (canvas.isActionPressed()) {
                    // skip the count-up and show all totals at once
                    tallyTotal = 0;
                    tallyIndex = 0;
                    shell.displayedScore = 0;
                    while (tallyIndex < tallyTargets.length) {
                        shell.displayedScore = tallyTargets[tallyIndex];
                        tallyTotal += tallyTargets[tallyIndex];
                        tallyIndex++;
                    }
                    canvas.setPair(1, 0);
                    tallyIndex--;
                }
                return;
            }
            if (canvas.isActionPressed()) {
                session.setStage(1);
                shell.resultsDone = true;
                resultBox = Box.create(resultBox.x, resultBoxTop + resultBoxHeight / 2 + shell.padding / 2, resultBox.width, canvas.height - (resultBoxTop + resultBoxHeight / 2 + shell.padding / 2) - shell.softKeyBarHeight, false);
                resultBox.margin = shell.padding;
                resultBox.marginLeft = shell.padding;
                resultBox.marginRight = shell.padding;
                resultBox.filled = false;
                resultBox.setImage(81, -1, -1, false);
                resultBox.setText(resultLabels[10], 0, 0);
                resultBox.scroll(0);
            }
            return;
        }
        // The same skip while a row is still counting.
        if (canvas.isActionPressed()) {
            tallyTotal = 0;
            tallyIndex = 0;
            shell.displayedScore = 0;
            while (tallyIndex < tallyTargets.length) {
                shell.displayedScore = tallyTargets[tallyIndex];
                tallyTotal += tallyTargets[tallyIndex];
                tallyIndex++;
            }
            canvas.setPair(1, 0);
            tallyIndex--;
        }
    }

    /**
     * Each tick raises the shown count by 1 below 10, then by 5 while that does not pass the
     * target, then snaps to it. A target of 23 counts 1..10, 15, 20, 23. A finished row moves to
     * the next one starting from 0. tallyTargets must have at least one entry, or indexing it
     * throws.
     */
    private void updateResults() {
        if (shell.resultsDone) {
            return;
        }
        if (shell.displayedScore < tallyTargets[tallyIndex]) {
            // count up by one below ten, then by five
            if (shell.displayedScore < 10) {
                shell.displayedScore++;
                tallyTotal++;
                return;
            }
            if (shell.displayedScore + 5 <= tallyTargets[tallyIndex]) {
                shell.displayedScore += 5;
                tallyTotal += 5;
                return;
            }
            tallyTotal += tallyTargets[tallyIndex] - shell.displayedScore;
            shell.displayedScore = tallyTargets[tallyIndex];
            return;
        }
        if (shell.displayedScore == tallyTargets[tallyIndex]) {
            if (tallyIndex + 1 < tallyTargets.length) {
                tallyIndex++;
                shell.displayedScore = 0;
                return;
            }
            canvas.setPair(1, 0);
        }
    }

    /**
     * Later stages draw on a cleared screen and return early, so the tally rows are drawn only
     * while counting in phase 1.
     */
    private void drawResults(GraphicsWrapper g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.width, canvas.height);
        if (showUnlockMessage) {
            resultBox.draw(g, 20, resultBox.marginLeft);
            return;
        }
        if (resultFinished) {
            g.setColor(65280);
            ByteUtils.drawLabel(0, resultLabels[15], canvas.width / 2, (canvas.height - resultBoxHeight - shell.softKeyBarHeight) / 2 + resultBoxTop + resultBoxHeight / 2, 3);
        }
        if (resultFinished) {
            return;
        }
        if (shell.resultsDone || session.phase == 1 || session.phase == 2) {
            resultBox.draw(g, 20, resultBox.marginLeft);
        }
        if (shell.resultsDone) {
            return;
        }
        if (session.phase != 1) {
            return;
        }
        int boxTop = resultBox.y;
        int centerX = resultBox.x + resultBox.width / 2;
        int titleY = boxTop + resultSpacing;
        ByteUtils.drawLabel(0, resultLabels[tallyIndex], centerX, titleY, 17);
        g.setColor(65280);
        int countY = titleY + (shell.fontHeight + resultSpacing);
        // The icon and the " X n" text are measured together so the row is centered as a whole.
        String countText = " X " + tallyTargets[tallyIndex];
        int countWidth = shell.countIconWidth + ByteUtils.measureString(0, countText);
        int countX = resultBox.x + (resultBox.width - countWidth) / 2;
        assets.drawFrame(g, shell.countIconRes, shell.countIconAnim, 0, countX, countY);
        int countTextX = countX + shell.countIconWidth;
        int countTextY = countY + shell.countIconHeight / 2;
        ByteUtils.drawLabel(0, countText, countTextX, countTextY, 6);
        int dividerY = countTextY + shell.countIconHeight / 2 + resultSpacing;
        int dividerX = resultBox.x + resultBox.width / 2;
        assets.drawFrame(g, 63, 6, 0, dividerX, dividerY);
        g.setColor(16777215);
        int labelX = resultBox.x + shell.padding * 2;
        int labelY = dividerY + (shell.bannerHeight + resultSpacing);
        ByteUtils.drawLabel(0, resultLabels[13], labelX, labelY, 20);
        g.setColor(65535);
        int totalY = labelY + (shell.smallFontHeight + resultSpacing / 2);
        String totalText = " X" + tallyTotal;
        int totalWidth = ByteUtils.measureString(0, totalText) + shell.countIconWidth;
        int totalX = resultBox.x + (resultBox.width - totalWidth) / 2;
        assets.drawFrame(g, 63, 11, 0, totalX, totalY);
        int totalTextX = totalX + shell.countIconWidth;
        int totalTextY = totalY + shell.countIconHeight / 2;
        ByteUtils.drawLabel(0, totalText, totalTextX, totalTextY, 6);
        int bonusY = totalTextY + shell.countIconHeight / 2;
        g.setColor(16776960);
        int bonus = 0;
        // The bonus sums the values for finished rows: before the last row only rows below
        // tallyIndex count, so at index 1 it is bonusValues[0]; on the last row, index 2 of 3, all
        // three are included.
        if (tallyIndex + 1 < tallyTargets.length) {
            for (int i = 0; i < tallyIndex; i++) {
                bonus += bonusValues[i];
            }
        } else {
            for (int i = 0; i <= tallyIndex; i++) {
                bonus += bonusValues[i];
            }
        }
        ByteUtils.drawLabel(0, resultLabels[14] + bonus, resultBox.x + shell.padding * 2, bonusY + resultSpacing, 20);
    }

    /**
     * The box text is linkTexts[0], and the action opens linkTexts[linkIndex] through
     * openUrlAndExit.
     */
    public final void enterLinks() {
        createMessageBox(linkTexts[0], 0, 0);
        canvas.setPair(1, 2);
    }

    public final void leaveLinks() {
        messageBox = null;
    }

    public final void handleLinks() {
        if (canvas.isKeyPressed(32768)) {
            setState(3);
            return;
        }
        if (canvas.isActionPressed()) {
            AppUtil.openUrlAndExit(linkTexts[linkIndex]);
        }
    }

    public final void drawLinks(GraphicsWrapper g) {
        drawBackground(g);
        drawMessageBox(g, 20);
    }
}
