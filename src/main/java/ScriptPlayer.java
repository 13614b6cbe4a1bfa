/**
 * Runs a script of short rows, each an opcode followed by arguments, against a GameScreen3 and its
 * dialog. execute starts the current row once and finishes instant opcodes on the spot. tick then
 * polls the waiting rows (dialog text, camera follow, item checks, delays), update pages dialog
 * text, and render draws what the current opcode needs. tick, update and render act on the opcode
 * field, which only execute changes. Stepping past the last row resets to row 0, so the script
 * starts over.
 */
public final class ScriptPlayer {
    private GameScreen3 game;
    private Renderer engine;
    private DialogView dialog;

    /**
     * waitFrames is the number of ticks the path markers wait after the camera arrives. frameCount
     * counts those ticks and is also the markers' animation frame.
     */
    private int waitFrames;
    private int frameCount;

    /**
     * lastIndex is the row execute last started. While it equals index, execute does nothing, so
     * each row is started only once.
     */
    private int lastIndex;
    private int index;
    private int opcode;

    private int delayLimit;
    private int delayCounter;

    /**
     * Filled by initPath. offsetX and offsetY hold the first point shifted by the camera offset.
     */
    private int[] pathX;
    private int[] pathY;
    private int offsetX;
    private int offsetY;

    private short[][] script;

    private boolean pathVisible;
    private boolean ready;

    private Piece order;

    public ScriptPlayer(GameScreen3 parent, short[][] script) {
        game = parent;
        this.script = script;
        engine = Renderer.getInstance();
        dialog = parent.dialogView;
        reset();
    }

    public final void execute() {
        if (!isFinished()) {
            if (lastIndex == index) {
                return;
            }
            // Every newly started row first sets the canvas pair to (0, 3). The text rows 0 and 17
            // then switch it to (4, 3).
            game.canvas.setPair(0, 3);
            opcode = script[index][0];
            lastIndex = index;
            // Opcodes that advance here finish at once. The rest wait for tick, update or the
            // dialog to move them on.
            switch (opcode) {
                default:
                    return;
                case 0:
                    game.canvas.setPair(4, 3);
                    dialog.showTextAt(script[index][1], script[index][2]);
                    return;
                case 3:
                    game.advanceLevelIndex();
                    // In tutorial mode, reaching level index 1 sets pendingMenuState to 9 and
                    // skips levelStartPending. Outside tutorial mode, the intro is marked seen and
                    // the stage saved first. Neither execute nor tick advances this row.
                    if (game.tutorialMode) {
                        if (game.levelIndex == 1) {
                            game.pendingMenuState = 9;
                            return;
                        }
                    } else {
                        game.canvas.markIntroSeen();
                        game.canvas.saveStage();
                    }
                    game.levelStartPending = true;
                    return;
                case 4:
                    ready = false;
                    pathVisible = false;
                    waitFrames = 2;
                    frameCount = 0;
                    game.setSlowScroll();
                    // The row stays current until followCamera reports true, which tick checks
                    // again on every call.
                    ready = game.followCamera(script[index][1]);
                    return;
                case 5:
                    advance();
                    return;
                case 6:
                    return;
                case 7:
                    // Hands the panel a target from arguments 1 and 2 and a duration from argument
                    // 3, then activates it.
                    game.panel.targetX = script[index][1];
                    game.panel.targetY = script[index][2];
                    game.panel.duration = script[index][3];
                    game.panel.active = true;
                    advance();
                    return;
                case 8:
                    delayCounter = 0;
                    // tick counts up to this limit before advancing, so the row waits about
                    // delayLimit ticks.
                    delayLimit = script[index][1];
                    pathVisible = false;
                    return;
                case 9:
                    game.currentCode = script[index][1];
                    advance();
                    return;
                case 10:
                    ready = false;
                    pathVisible = false;
                    waitFrames = 2;
                    frameCount = 0;
                    game.setSlowScroll();
                    ready = game.followCamera(script[index][1]);
                    // Works like opcode 4, but once the camera is in place the path markers are
                    // built from game.followTarget and shown.
                    if (ready) {
                        pathVisible = true;
                        initPath();
                    }
                    return;
                case 11:
                    game.enableFlagF();
                    advance();
                    return;
                case 12:
                    game.disableFlagF();
                    advance();
                    return;
                case 13:
                    // Sets the target chosen by argument 1 to whether argument 2 is non-zero.
                    // Selectors that go to setItemState pass the selector itself as the id and
                    // argument 2 as a byte. Selectors with no case, such as 11 and 14, only
                    // advance.
                    boolean value = (script[index][2] != 0) ? true : false;
                    switch (script[index][1]) {
                        default:
                            advance();
                            return;
                        case 0:
                            game.cleared = value;
                            advance();
                            return;
                        case 1:
                            game.menuOpen = value;
                            advance();
                            return;
                        case 2:
                            game.bonusUnlocked = value;
                            advance();
                            return;
                        case 3:
                            game.flagA = value;
                            advance();
                            return;
                        case 4:
                            game.flagB = value;
                            advance();
                            return;
                        case 5:
                            game.flagC = value;
                            advance();
                            return;
                        case 6:
                            game.flagD = value;
                            advance();
                            return;
                        case 7:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 8:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 9:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 10:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 12:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 13:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 15:
                            game.flagE = value;
                            advance();
                            return;
                        case 16:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 17:
                            game.flagG = value;
                            advance();
                            return;
                        case 18:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 19:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 20:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 21:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 22:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 23:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 24:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 25:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 26:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 27:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 28:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 29:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                        case 30:
                            game.setItemState(script[index][1], (byte) script[index][2]);
                            advance();
                            return;
                    }
                case 14:
                    advance();
                    return;
                // Leaves the switch and falls into the order-form code below. The row then stays
                // open until tick sees the dialog finish.
                case 17:
                    break;
            }
        } else {
            return;
        }
        game.canvas.setPair(4, 3);
        // Builds the Piece with id argument 1 plus 3 and shows record text 359 with arguments 1
        // and 2.
        System.out.println(new StringBuffer().append("showOrderForm ").append(script[index][1]).toString());
        order = new Piece(game, script[index][1] + 3, 1);
        dialog.showRecordText(359, script[index][1], script[index][2]);
    }

    /**
     * For the text rows 0, 16 and 17, pages the dialog and, while markers are visible, steps their
     * animation frame.
     */
    public final void update() {
        if (!isFinished()) {
            switch (opcode) {
                default:
                    return;
                case 0:
                case 16:
                case 17:
                    if (pathVisible) {
                        frameCount++;
                    }
                    dialog.advancePage();
                    return;
            }
        }
    }

    public final void tick() {
        if (!isFinished()) {
            switch (opcode) {
                default:
                    return;
                case 0:
                case 16:
                case 17:
                    dialog.incrementTick();
                    // The text row ends when the dialog reports finished. pathVisible is cleared
                    // unless the next row is another text row.
                    if (dialog.finished) {
                        advance();
                        if (isFinished() || script[index][0] != 0) {
                            pathVisible = false;
                            return;
                        }
                    }
                    return;
                case 4:
                case 10:
                    // Polls followCamera until it reports true. Opcode 10 then builds and shows
                    // the path.
                    if (!ready) {
                        ready = game.followCamera(script[index][1]);
                        if (ready && 10 == opcode) {
                            pathVisible = true;
                            initPath();
                        }
                        return;
                    }
                    // Opcode 4 never shows a path, so it advances on the first tick after the
                    // camera is ready.
                    if (!pathVisible) {
                        advance();
                        return;
                    }
                    // The post-increment makes the test see 0, 1, 2, so with waitFrames 2 the row
                    // advances on the third tick after the path appears.
                    if (frameCount++ >= waitFrames) {
                        advance();
                        if (isFinished() || script[index][0] != 0) {
                            pathVisible = false;
                            return;
                        }
                        // This point is reached only when the next row is text. pathVisible stays
                        // true, so that row keeps drawing the markers.
                        if (10 == opcode) {
                            pathVisible = true;
                            return;
                        }
                    }
                    return;
                case 6:
                    // Waits until game.isItemBlocked reports true for argument 1.
                    if (game.isItemBlocked(script[index][1])) {
                        advance();
                    }
                    return;
                case 8:
                    delayCounter++;
                    // delayCounter rises from 0 by one per tick, so a delayLimit of 3 advances on
                    // the third tick. A limit of 0 or less advances on the first tick.
                    if (delayCounter >= delayLimit) {
                        advance();
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Opcodes 0 and 16 draw the markers beneath the dialog, while 4 and 10 draw only the markers.
     * Opcode 17 adds the order piece and its item row below the dialog text.
     */
    public final void render(GraphicsWrapper g) {
        if (!isFinished()) {
            switch (opcode) {
                default:
                    return;
                case 0:
                case 16:
                    if (pathVisible) {
                        renderPath(g);
                    }
                    dialog.draw(g);
                    return;
                case 4:
                case 10:
                    if (pathVisible) {
                        renderPath(g);
                        return;
                    }
                    return;
                case 17:
                    if (pathVisible) {
                        renderPath(g);
                    }
                    dialog.draw(g);
                    // The clip covers the whole canvas for the piece and item row, both positioned
                    // from the dialog's frame box and text height.
                    g.setClipRect(0, 0, game.canvas.width, game.canvas.height);
                    order.draw(g, dialog.frameBox.x + 12 + 17, dialog.frameBox.y + dialog.textHeight + 8);
                    game.paintItemRow(g, order.blocks, game.panel.layout[2], 35, 35, dialog.frameBox.width + 4, dialog.frameBox.y + dialog.textHeight + 43, false);
                    return;
            }
        }
    }

    /**
     * Reads followTarget as a flat list. Entries 2 and 3 are the start point, made relative to
     * slots 6 and 7 of the camera array. Each pair from entry 4 onward fills one path slot, stored
     * as it is; for example, 8 entries give the two slots (d[4], d[5]) and (d[6], d[7]).
     */
    private void initPath() {
        int[] cameraData = game.getCameraRect();
        int[] dataPath = game.followTarget;
        int pi = 0;

        // one slot for each pair after the start point
        pathX = new int[(dataPath.length - 3) / 2];
        pathY = new int[(dataPath.length - 3) / 2];
        pi = ((dataPath.length > 2) ? 2 : pi);
        offsetX = dataPath[pi++] - cameraData[6];
        offsetY = dataPath[pi++] - cameraData[7];
        for (; pi < dataPath.length; pi += 2) {
            pathX[(pi - 4) / 2] = dataPath[pi];
            pathY[(pi - 4) / 2] = dataPath[pi + 1];
        }
    }

    public final void renderPath(GraphicsWrapper g) {
        engine.drawFrame(g, 85, 10, frameCount, offsetX, offsetY);
        for (int i = 0; i < pathX.length; i++) {
            engine.drawFrame(g, 85, 10, frameCount, pathX[i], pathY[i]);
        }
    }

    /**
     * An opcode of -1 keeps update, tick and render idle until execute starts a row. A lastIndex
     * of -1 lets execute start row 0.
     */
    public final void reset() {
        index = 0;
        opcode = -1;
        lastIndex = -1;
        pathVisible = false;
        game.canvas.setPair(0, 3);
    }

    /**
     * Because of the reset, isFinished stays true afterwards only for an empty script.
     */
    private void advance() {
        index++;
        if (isFinished()) {
            reset();
        }
    }

    private boolean isFinished() {
        if (index >= script.length) {
            return true;
        }
        return false;
    }

}
