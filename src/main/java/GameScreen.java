/*
 * Runs one level of the serving game as a state machine keyed by the integer state. setState calls
 * leaveState for the old state and enterState for the new one; tickState handles per-frame input
 * for the current state, processState advances its simulation, and paint draws according to
 * drawnState. startRound requests every asset once through loadResources, and initLevel then
 * builds the camera, the four steppers, the confirm mover, the table manager, the tiles and the
 * HUD, all of which the update methods read. While playing, updateTableSim ticks every unit,
 * decides which touched board wins, sorts units for drawing and serves held pieces to table orders
 * through autoServeHolders. States 8 and 12 hand their work to the owning GameScreen3.
 */
import java.util.Vector;

public final class GameScreen {

	/**
	 * Cleared by initLevel; while true, updateTableSim opens menu screen 4 instead of moving the
	 * camera.
	 */
	public boolean pendingExit;

	/**
	 * Copied from the owner and capped at 2 in loadResources, then used to index enabledSlots,
	 * tileIndexes and dealCounts.
	 */
	public int difficulty;

	/**
	 * Candidate {column, row} tile cells of the three side-0 slots; buildCells keeps only the
	 * enabled ones.
	 */
	private static final byte[][] slotGridA = { { 0, 8 }, { 0, 10 }, { 0, 12 } };

	/**
	 * Side-1 slot cells, used by buildCells in the same way as slotGridA.
	 */
	private static final byte[][] slotGridB = { { 10, 8 }, { 10, 10 }, { 10, 12 } };

	/**
	 * Side-2 slot cells; buildCells shifts their rows down by 2p-1 for difficulty p greater than
	 * 0.
	 */
	private static final byte[][] slotGridC = { { 3, 11 }, { 5, 11 }, { 7, 11 } };

	/**
	 * Counter board cells; dealCells hands out the first dealCounts[difficulty] rows.
	 */
	private int[][] dealPositions = new int[][] { { 5, 4 }, { 6, 4 }, { 7, 4 }, { 8, 4 },
		{ 5, 5 }, { 6, 5 }, { 7, 5 }, { 8, 5 } };

	/**
	 * Cells per difficulty; the largest, 8, equals the length of dealPositions, so the copy in
	 * dealCells stays in range.
	 */
	private int[] dealCounts = new int[] { 4, 6, 8 };

	private Renderer renderer;

	private GameScreen3 game;

	private GameCanvas input;

	/**
	 * While true, processState does nothing, the handlers route input through handleDialogInput,
	 * and paint adds the message overlay.
	 */
	public boolean dialogOpen;

	/**
	 * startRound calls loadResources only while this is false, so assets are requested once per
	 * instance.
	 */
	public boolean initialized;

	public boolean active;
	public boolean animating;
	public boolean highlighted;
	public boolean locked;
	public int targetX;
	public int targetY;
	public int duration;

	public int state;

	/**
	 * Held at -1 inside setState while the leave and enter hooks run; no paint case matches -1, so
	 * no state-specific content is drawn between the two states.
	 */
	public int drawnState;

	/**
	 * Never records state 1, so restorePreviousState returns to the state that was active before
	 * the pause menu opened.
	 */
	private int previousState;

	// Per level: which of the three slots of each side are enabled.
	private int[][][] enabledSlots = { { { 1, 0, 0 }, { 1, 0, 0 }, { 1, 1, 0 } },
		{ { 1, 1, 0 }, { 1, 1, 0 }, { 1, 1, 1 } },
		{ { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } } };

	public MapLayerLoader map;

	public int layout[];

	private Player2 player;

	public TableOrderManager tableManager;

	private CellBoard tableCluster;

	public OrderView actor;

	/**
	 * Every level unit, in drawing order; sortUnits reorders it each simulation frame.
	 */
	private Placeable[] units;

	/**
	 * Fixed order: side 0, side 2, side 1, then the counter; updateTableSim relies on index 2
	 * being the side-1 stepper when it compares it with the trigger.
	 */
	public Unit[] steppers;

	public Unit2 mover;

	// Resource id of the map chosen by difficulty.
	private int mapId;

	private int tickCounter;

	private int frameCounter;

	/**
	 * When set, updateDealing moves to the result state once no dialog is open.
	 */
	public boolean actionPending;

	private int cursorStartCol;

	private int cursorStartRow;

	private int cellCount;

	private int cursorIndex;

	private int panelWidth;

	private int panelHeight;

	private int padding;

	public int frameWidths[][];

	/**
	 * Result of the last checkTileMatch; updateMatchFlags can only clear it.
	 */
	private boolean allMatched;

	/**
	 * Capacity of holders and holderTimers, and also the number of drop-zone positions used by
	 * addHolder.
	 */
	public int maxHolders = 5;

	public int holderCount = 0;

	public CellBoard trigger;

	public CellBoard secondaryCluster;

	public Piece hoverTile;

	/**
	 * Holder slots, where null means empty; holderCount tracks how many are filled.
	 */
	public Piece holders[];

	public int holderTimers[];

	public CellBoard dropZone;

	public boolean loaded;

	public boolean followerPending;

	/**
	 * One flag per block of hoverTile, excluding its last block, set by updateMatchFlags.
	 */
	public boolean matchedSlots[];

	private int tileCount;

	public Piece tiles[];

	private byte[][] tileIndexes = {
		{ 0,
			3 },
			{ 0,
				3,
				6,
				7 },
				{ 0,
					1,
					2,
					3,
					4,
					5,
					6,
					7,
					8 }

	};

	/**
	 * Read by getCameraTarget for ids 0 to 3.
	 */
	private static final byte[][] cameraTargets = {
		{ 1,
			8 },
			{ 6,
				11 },
				{ 11,
					8 },
					{ 7,
						5 }

	};

	private ScreenController hud;

	private int dialogIndex;

	private String labels[];

	private int offsetX;

	private int offsetY;

	private int cellWidth;

	private int cellHeight;

	private int layoutCode;

	private int baseOffset;

	/**
	 * Soft-key indexes captured when the pause menu first opens and restored by
	 * restorePreviousState.
	 */
	private int savedLeftSoftKey;

	private int savedRightSoftKey;

	private boolean hasSaved;

	/**
	 * Tutorial lock flags; updateMatchFlags locks all three and unlocks each slot whose tile type
	 * matches an order.
	 */
	public boolean slotZeroLocked;

	public int slotZeroStep;

	public boolean slotTwoLocked;

	public boolean slotOneLocked;

	public boolean pendingRedraw;

	public int followerSlot;

	public int followerType;

	public int followerColumn;

	/**
	 * Caches the shared renderer and the owner's player and canvas; difficulty stays 0 until
	 * loadResources copies the owner's value.
	 */
	public GameScreen(GameScreen3 owner) {
		active = true;
		renderer = Renderer.getInstance();

		game = owner;
		player = game.player;

		input = game.canvas;
		player = game.player;
		dialogOpen = false;
		difficulty = 0;
	}

	/**
	 * Runs the setup hook of the new state. States 9 and 10, and numbers with no case, need no
	 * setup.
	 */
	public final void enterState() {
		switch (state) {
		case 1:
			openPauseMenu();
			break;
		case 2:
			startRound();
			break;
		case 4:
			enterOrder();
			break;
		case 7:
			enterSelection();
			break;
		case 8:
			startResults();
			break;
		case 9:
			break;
		case 10:
			break;
		case 12:
			startChallenge();
			break;

		}
	}

	/**
	 * Only the pause menu (1) and the challenge result (12) need teardown when left.
	 */
	public final void leaveState() {
		switch (state) {
		case 1:
			closePauseMenu();
			break;
		case 2:
			break;
		case 4:
			break;
		case 7:
			break;
		case 8:
			break;
		case 9:
			break;
		case 10:
			break;
		case 12:
			endChallenge();
			break;

		}
	}

	/**
	 * Handles input for the current state; states without a case are ignored.
	 */
	public final void tickState() {
		switch (state) {
		case 1:
			updatePauseMenu();
			break;
		case 2:
			updatePlaying();
			break;
		case 4:
			handleOrder();
			break;
		case 7:
			updateMoveCursor();
			break;
		case 8:
			updateResults();
			break;
		case 9:
			break;
		case 10:
			break;
		case 12:
			updateCrazyResult();
			break;

		}
	}

	/**
	 * Advances the simulation for the current state, skipped entirely while a dialog is open.
	 */
	public final void processState() {
		if (dialogOpen) {
			return;
		}
		// activeTurn stays 2 only during this update, and updateTableSim advances game time only
		// when it sees 2, so time moves only on this path.
		player.activeTurn = 2;
		switch (state) {
		case 1:
			tickPauseMenu();
			break;
		case 2:
			updateDealing();
			break;
		case 4:
			updateOrder();
			break;
		case 7:
			updateCursorSelect();
			break;
		case 8:
			processResults();
			break;
		case 12:
			processChallenge();
			break;

		}
		player.activeTurn = 0;
	}

	/**
	 * Draws the current state with the scene offset by shakeX and shakeY, which loadMap sets to
	 * the map's centring offset. It then masks the margins and paints the HUD on top without the
	 * offset.
	 */
	public final void paint(GraphicsWrapper g) {

		g.setClipRect(0, 0, input.width, input.height);
		g.translate(game.shakeX, game.shakeY);

		switch (drawnState) {
		case 1:
			drawScene(g);
			paintPauseMenu(g);
			break;
		case 2:
			drawScene(g);
			drawActor(g);
			hud.render(g);
			break;
		case 4:
			drawScene(g);
			drawActor(g);
			hud.render(g);
			break;
		case 7:
			drawSelection(g);
			hud.render(g);
			break;
		case 8:
			drawResults(g);
			break;
		case 12:
			drawChallengePanel(g);
			break;

		}

		// The pause menu draws its own box, so the dialog overlay is skipped there.
		if (dialogOpen && drawnState != 1) {
			drawOverlay(g);
		}

		g.translate(-game.shakeX, -game.shakeY);
		g.setClipRect(0, 0, input.width, input.height);

		// When the map is narrower than the screen, shakeX is the side margin; both margins are
		// filled black so nothing drawn outside the map shows.
		if (game.shakeX > 0) {

			g.setColor(0);
			g.fillRect(0, 0, game.shakeX, input.height);
			g.fillRect(input.width - game.shakeX, 0, game.shakeX, input.height);

		}

		// Fills the strip above the map when its vertical offset exceeds the top bar, as when a
		// short map is centred.
		if (game.shakeY > game.barHeight) {

			g.setColor(0);
			g.setColor(0);
			g.fillRect(0, 0, input.width, game.shakeY);

		}

		game.paintHud(g);
		g.setClipRect(0, 0, input.width, input.height);

		// The name bar is drawn only while the owner's crazy result is open.
		if (!game.crazyResultOpen) {
			return;
		}
		game.canvas.drawNames(g);
	}

	/**
	 * Opens label item as a message. Labels come from string table 347, with entry 0 replaced by
	 * the level text outside the tutorial. Setting the player mode to 0 happens after the soft
	 * keys are switched.
	 */
	public final void showDialog(final int item) {
		dialogOpen = true;
		dialogIndex = item;
		showText(labels[dialogIndex]);
		player.setMode(0);
	}

	/**
	 * Returns true whenever a dialog is open, so callers end their frame early. Action either
	 * advances a longer message or, once it is done, closes it. Closing during state 4 while the
	 * actor is in state 3 clears its form and moves it to state 4.
	 */
	public final boolean handleDialogInput() {
		if (dialogOpen) {

			if (input.isActionPressed()) {
				if (game.isMessageDone()) {
					input.setPair(1, 0);
					dialogOpen = false;
					if (state == 4 && 3 == actor.state) {
						actor.currentForm = null;
						actor.setState(4);
					}
				} else {
					game.advanceMessage();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The order matters. leaveState must still see the old state, and enterState the new one. For
	 * example, pausing from state 2 stores 2 in previousState, runs no leave hook for 2, then
	 * opens the pause menu.
	 */
	public final void setState(final int s) {
		if (state != 1) {
			previousState = state;
		}
		drawnState = -1;
		leaveState();
		AppUtil.runGc();
		state = s;
		enterState();
		drawnState = s;
	}

	/**
	 * Rebuilds the level and cursor only while in state 2.
	 */
	public final void refreshLevel() {
		switch (state) {
		case 2:
			initLevel(difficulty);
			initCursor();
			break;

		}
	}

	/**
	 * Installs a one-entry tile type table and requests the map chosen by difficulty: 1, 2 or 3.
	 */
	public final void prepareSession() {
		final Placeable[] layers = new Placeable[1];
		layers[0] = new IdleSlot();
		LevelLayer.setTileTypes(layers);
		input.clearKeys();
		renderer.levelMode = true;
		if (difficulty == 0) {
			mapId = 1;
		} else if (difficulty == 1) {
			mapId = 2;
		} else {
			mapId = 3;
		}
		renderer.request(mapId);
	}

	/**
	 * Queues every level asset, then loads them together in batch mode. The layout resource is
	 * 90+levelIndex, so levelIndex 3 gives 93, or 103+crazyIndex in crazy mode.
	 */
	public final void loadResources() {
		difficulty = game.difficulty;
		baseOffset = 9;
		// Difficulty is capped at 2 because enabledSlots, tileIndexes and dealCounts have three
		// entries.
		if (difficulty > 2) {
			difficulty = 2;
		}

		if (game.crazyMode) {
			layoutCode = 103 + game.crazyIndex;
		} else {
			layoutCode = 90 + game.levelIndex;
		}

		renderer.request(0);
		renderer.request(layoutCode);

		prepareSession();

		renderer.request(22);
		renderer.request(23);
		renderer.request(24);
		renderer.request(31);
		renderer.request(26);
		renderer.request(25);
		renderer.request(27);
		renderer.request(28);
		renderer.request(29);
		renderer.request(30);

		if (player.variant == 0) {
			renderer.request(32);
		} else {
			renderer.request(33);
		}

		renderer.request(49);
		renderer.request(50);
		renderer.request(51);
		renderer.request(52);
		renderer.request(53);
		renderer.request(54);
		renderer.request(58);
		renderer.request(61);
		renderer.request(60);
		renderer.request(62);
		renderer.request(63);
		renderer.request(85);
		renderer.request(55);
		renderer.request(86);
		renderer.request(81);
		renderer.request(82);
		renderer.request(80);

		renderer.request(79);
		renderer.request(76);
		renderer.request(75);
		if (game.player.variant == 0) {
			renderer.request(57);
		} else {
			renderer.request(56);
		}

		renderer.request(347);

		renderer.request(325);
		renderer.request(326);
		renderer.request(349);
		renderer.request(346);
		renderer.request(359);

		// Cleared first so that only the branches below can leave a dialog view, and levels 2, 4
		// and 7 replace any tutorial view.
		game.dialogView = null;
		if (game.tutorialMode) {
			renderer.request(88);

			renderer.request(5 + baseOffset);
			game.dialogView = new DialogView(game);
			game.dialogView.load(328, 1);

		} else {
			if (game.crazyMode) {

				game.levelTextId = 343 + game.crazyIndex;
			} else {

				// For example, levelIndex 2 gives text id 333 and levelIndex 5 gives 336.
				game.levelTextId = 333 + game.levelIndex - 2;
			}
			renderer.request(game.levelTextId);
		}

		if (game.levelIndex == 2) {
			renderer.request(88);
			renderer.request(19);

			game.dialogView = new DialogView(game);
			game.dialogView.load(358, 1);
		} else if (game.levelIndex == 4) {
			renderer.request(88);
			renderer.request(20);

			game.dialogView = new DialogView(game);
			game.dialogView.load(358, 1);
		} else if (game.levelIndex == 7) {
			renderer.request(88);
			renderer.request(21);

			game.dialogView = new DialogView(game);
			game.dialogView.load(358, 1);
		}

		// Nothing is loaded until loadAll, so every request above must come before it.
		renderer.batchMode = true;
		renderer.loadAll();

		ByteUtils.showMessage(input.screen, 0);
		ByteUtils.showMessage(input.screen, 0);
		ByteUtils.showMessage(input.screen, 0);
		ByteUtils.showMessage(input.screen, 0);
	}

	/**
	 * Releases the map, the layout, the level text or tutorial assets, the variant asset and a set
	 * of the ids requested in loadResources, then font 0.
	 */
	public final void releaseResources() {
		renderer.release(0);
		renderer.release(mapId);
		renderer.release(layoutCode);
		renderer.release(0);
		renderer.release(22);
		renderer.release(23);
		renderer.release(24);
		renderer.release(58);
		renderer.release(31);
		renderer.release(26);
		renderer.release(25);
		renderer.release(27);
		renderer.release(28);
		renderer.release(29);
		renderer.release(30);
		renderer.release(32);
		renderer.release(33);

		renderer.release(51);
		renderer.release(52);
		renderer.release(53);
		renderer.release(54);
		renderer.release(60);
		renderer.release(62);
		renderer.release(63);
		renderer.release(85);
		renderer.release(55);
		renderer.release(80);
		renderer.release(86);
		renderer.release(75);
		renderer.release(76);

		game.dialogView = null;
		if (game.tutorialMode) {
			renderer.release(5 + baseOffset);
			renderer.release(88);
		} else {
			renderer.release(game.levelTextId);
		}

		if (game.player.variant == 0) {
			renderer.release(57);
		} else {
			renderer.release(56);
		}

		ByteUtils.releaseFont(0);
	}

	/**
	 * Sizes the view from the map at 24 pixels per cell and centres it in the area between the
	 * bars. For example, with a 240-pixel screen and 8 columns the map is 192 wide, so bgX is 24.
	 * With a 320-pixel screen, 20-pixel bars and 10 rows, availH is 280, the map is 240 high, and
	 * bgY is 40.
	 */
	private void loadMap() {

		map = (MapLayerLoader) renderer.getResource(mapId);
		game.viewWidth = map.cells[0].length * 24;
		game.viewHeight = map.cells[0][0].length * 24;

		int availW = 0;
		int availH = 0;
		int bgX = 0;
		int bgY = 0;
		if (game.viewWidth >= input.width) {
			bgX = 0;
			availW = input.width;
		} else {
			bgX = (input.width - game.viewWidth) / 2;
			availW = game.viewWidth;
		}
		game.shakeX = bgX;

		bgY = game.barHeight;
		availH = input.height - game.barHeight - game.softKeyBarHeight;

		if (game.viewHeight >= availH) {
			availH = availH;
		} else {
			bgY += (availH - game.viewHeight) / 2;
			availH = game.viewHeight;
		}
		game.shakeY = bgY;

		game.screenWidth = availW;
		game.screenHeight = availH;
		layout = ByteUtils.createCamera(bgX, bgY, availW, availH, game.viewWidth,
				game.viewHeight);
		ByteUtils.initScrollBounds(24, 24, layout);
		frameCounter = 0;
		// The player is attached with the full map size, read before viewWidth and viewHeight are
		// narrowed below.
		player.attach(game, game.viewWidth, game.viewHeight, false);

		game.updateCamera(player, layout);
		// From here on the view is the part of the map on screen: the menus' message boxes (the
		// pause menu's quit question) are laid out in it.
		game.viewWidth = availW;
		game.viewHeight = availH;
		loaded = true;
	}

	/**
	 * Builds a level in a fixed order. loadMap must run before the units are created and before
	 * dialogView.setBounds reads layout. The units are added to levelUnits in the order player,
	 * steppers 0 to 3, then the confirm mover.
	 */
	private void initLevel(int difficulty) {

		AppUtil.runGc();
		game.initHud();
		clearRefs();
		actionPending = false;
		game.loadLevel(layoutCode);
		game.resetTutorial();

		labels = ((StringTable) renderer.getResource(347)).strings;

		if (!game.tutorialMode) {

			labels[0] = ((StringTable) renderer.getResource(game.levelTextId)).strings[0];
		}

		loadMap();

		player.onEnter(true);
		AppUtil.runGc();

		GameScreen3.playerVariant = player.variant;

		final Vector levelUnits = new Vector();
		levelUnits.addElement(player);
		steppers = new Unit[4];
		int[][] slots;
		int width;
		int ax;
		int ay;

		Unit2 idleMover = new Unit2(1, 0, 0, 6);
		pendingExit = false;
		CellBoard idleCluster = new CellBoard(new int[][] { { 2, 7, 2, 8 } });
		idleCluster.attach(player, false);
		idleMover.attach(game, player, idleCluster);

		// The fourth Unit argument depends on how many side-0 slots are enabled: one gives 6, two
		// give 5 and three give 2.
		slots = buildCells(0, slotGridA, enabledSlots[difficulty], 0);
		ax = 2;
		if (slots.length == 1) {
			ax = 6;
		} else if (slots.length == 2) {
			ax = 5;
		}
		steppers[0] = new Unit(1, 0, 6, ax);
		CellBoard cellA = new CellBoard(slots, buildEdges(slots, 2));
		cellA.attach(player, false);
		cellA.add(new TileUnit(0, 0, 0));
		cellA.add(new TileUnit(0, 0, 1));
		cellA.add(new TileUnit(0, 0, 2));
		steppers[0].mode = 0;
		// The side-0 and counter steppers get an extra Unit2 overlay; the other two steppers
		// attach without one.
		steppers[0].attachWithOverlay(game, cellA, idleMover, player);
		steppers[0].setEnabled(true, true);
		levelUnits.addElement(steppers[0]);

		// The side-2 slots are shifted down with the level. For difficulty p > 0 each row gains 2p-1,
		// so level 1 adds 1 and level 2 adds 3. The stepper's y follows the same rule.
		slots = buildCells(2, slotGridC, enabledSlots[difficulty], difficulty);

		if (difficulty == 0) {
			ay = 11;
		} else {
			ay = 11 + difficulty * 2 - 1;
		}

		steppers[1] = new Unit(2, 3, ay, 1);
		CellBoard cellC = new CellBoard(slots, buildEdges(slots, 1));
		cellC.attach(player, false);
		// In the tutorial the first side-2 tile kind is not offered.
		if (!game.tutorialMode) {
			cellC.add(new TileUnit(2, 0, 0));
		}
		cellC.add(new TileUnit(2, 0, 1));
		cellC.add(new TileUnit(2, 0, 2));
		steppers[1].mode = 2;
		steppers[1].attach(game, cellC, player);
		steppers[1].setEnabled(true, true);
		levelUnits.addElement(steppers[1]);

		// With one side-1 slot the fourth argument is 8, with two it is 7, and with three it is 3.
		slots = buildCells(1, slotGridB, enabledSlots[difficulty], 0);
		width = 3;
		if (slots.length == 1) {
			width = 8;
		} else if (slots.length == 2) {
			width = 7;
		}

		steppers[2] = new Unit(3, 10, 8, width);
		CellBoard cellB = new CellBoard(slots, buildEdges(slots, 3));
		cellB.attach(player, false);
		cellB.add(new TileUnit(1, 0, 0));
		cellB.add(new TileUnit(1, 0, 1));
		cellB.add(new TileUnit(1, 0, 2));
		steppers[2].mode = 1;
		steppers[2].attach(game, cellB, player);
		steppers[2].setEnabled(true, true);
		levelUnits.addElement(steppers[2]);

		steppers[3] = new Unit(4, 5, 4, 0);

		// The counter holds 4, 6 or 8 cells by difficulty, with three fixed edge cells on row 6.
		CellBoard counter = new CellBoard(dealCells(difficulty), new int[][] { { 5, 6 }, { 6, 6 },
				{ 7, 6 } }, 5);
		counter.attach(player, true);
		counter.setSprite(54, 0, 0, false);
		counter.reveal();

		steppers[3].mode = -1;

		Unit2 counterMover = new Unit2(0, 0, 9, 4);
		CellBoard counterMoveCell = new CellBoard(new int[][] { { 2, 7, 2, 8 } });
		counterMoveCell.attach(player, false);
		counterMover.attach(game, player, counterMoveCell);
		steppers[3].attachWithOverlay(game, counter, counterMover, player);
		// Unlike the slot steppers, the counter stepper is enabled with a second flag of false.
		steppers[3].setEnabled(true, false);
		levelUnits.addElement(steppers[3]);

		// The confirm mover owns the single cell {11,5}, which updateTableSim weighs against the
		// trigger.
		mover = new Unit2(2, 0, 11, 5);
		CellBoard confirmCell = new CellBoard(new int[][] { { 11, 5 } });
		confirmCell.attach(player, false);
		mover.attach(game, player, confirmCell);
		levelUnits.addElement(mover);

		units = new Placeable[levelUnits.size()];
		for (int i = 0; i < levelUnits.size(); i++) {
			units[i] = (Placeable) levelUnits.elementAt(i);
		}

		tableCluster = new CellBoard(new int[][] { { 4, 1, 4, 5 } });
		tableCluster.attach(player, true);
		tableCluster.setSprite(58, 1, 0, true);
		tableCluster.reveal();

		tableManager = new TableOrderManager(game, tableCluster, 1, 6, 4, 4);
		tableManager.setPattern(difficulty);

		trigger = new CellBoard(new int[][] { { 10, 6 } });
		trigger.attach(player, false);

		secondaryCluster = new CellBoard(new int[][] { { 2, 5 } });
		secondaryCluster.attach(player, false);

		// Six cells; addHolder places holder i at position i, so maxHolders must not exceed six.
		dropZone = new CellBoard(new int[][] { { 7, 1 }, { 8, 1 }, { 9, 1 }, { 7, 2 }, { 8, 2 }, { 9, 2 } }, null);
		dropZone.attach(player, false);

		// In the tutorial the last tile index of the level is dropped. For example, level 0
		// then gets one tile instead of two. Resource tile ids start at index+3.
		if (game.tutorialMode) {
			tileCount = tileIndexes[difficulty].length - 1;
			tiles = new Piece[tileCount];
			for (int i = 0; i < tileCount; i++) {
				tiles[i] = new Piece(game, tileIndexes[difficulty][i] + 3, 1);
			}
		} else {
			tileCount = tileIndexes[difficulty].length;
			tiles = new Piece[tileCount];
			for (int i = 0; i < tileCount; i++) {
				tiles[i] = new Piece(game, tileIndexes[difficulty][i] + 3, 1);
			}
		}

		actor = new OrderView(game, player, counter, tableManager);
		holders = new Piece[maxHolders];
		holderTimers = new int[maxHolders];
		holderCount = 0;

		// Stores the width metric of every frame of group 58, animation 5, in one row.
		int count = game.resources.getFrameCount(58, 5);
		frameWidths = new int[1][count];
		for (int i = 0; i < 1; i++) {
			for (int k = 0; k < count; k++) {
				frameWidths[i][k] = game.resources.getFrameMetric(58, 5 + i, k, 2);
			}
		}

		hud = new ScreenController(game);
		game.hudActive = false;
		// Levels 2, 4 and 7 start HUD sequences 14, 15 and 16.
		if (game.levelIndex == 2) {
			// These levels rely on loadResources having created dialogView for the same levelIndex.
			game.dialogView.setBounds(layout[2], game.screenHeight);
			hud.start(14);
		} else if (game.levelIndex == 4) {
			game.dialogView.setBounds(layout[2], game.screenHeight);
			hud.start(15);
		} else if (game.levelIndex == 7) {
			game.dialogView.setBounds(layout[2], game.screenHeight);
			hud.start(16);
		}

		// In the tutorial the HUD sequence at baseOffset replaces the opening text dialog.
		if (game.tutorialMode) {
			game.dialogView.setBounds(layout[2], game.screenHeight);
			hud.start(baseOffset);
		} else {
			showDialog(0);
		}

		AppUtil.runGc();

		// Music restarts only if sound is already playing.
		if (game.canvas.soundPlaying) {
			game.canvas.playMusic(4, -1);
		}
	}

	/**
	 * Drops the previous level's objects before initLevel rebuilds them.
	 */
	private void clearRefs() {
		actor = null;
		trigger = null;
		secondaryCluster = null;
		dropZone = null;
		tableManager = null;
		units = null;
		holders = null;
		holderTimers = null;
		hoverTile = null;
		holders = null;
	}

	/**
	 * Counts the enabled flags of one side and copies the matching grid cells in slot order,
	 * applying the row shift when shiftLevel is above 0. For example, difficulty 1 on side 2 with
	 * shift 1 turns rows 11 into 12, giving {3,12},{5,12},{7,12}. The tutorial uses its own flags
	 * instead, one slot per side. Returns null if a side has no slot.
	 */
	private int[][] buildCells(final int side, final byte[][] grid, final int[][] enabledDefaults, final int shiftLevel) {
		int count = 0;
		int[][] enabled = enabledDefaults;
		if (game.tutorialMode) {
			enabled = new int[][] { { 1, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 } };
		}
		for (int i = 0; i < enabled[side].length; i++) {
			count += enabled[side][i];
		}
		if (count == 0) {
			return null;
		}
		final int[][] cells = new int[count][2];
		int p = 0;
		for (int i = 0; i < enabled[side].length; i++) {
			if (enabled[side][i] == 1) {
				cells[p][0] = grid[i][0];
				if (shiftLevel == 0) {
					cells[p][1] = grid[i][1];
				} else {
					cells[p][1] = grid[i][1] + shiftLevel * 2 - 1;
				}
				p++;
			}
		}
		return cells;
	}

	/**
	 * Turns each slot cell into a pair of edge cells, four ints per slot. Facings 2 and 3 give a
	 * vertical pair in column c+dx at rows r+1 and r; for example, facing 2 with slot {0,8} gives
	 * {3,9,3,8}. Facings 0 and 1 give the horizontal pair (c,r) and (c+1,r); for example, {3,11}
	 * gives {3,11,4,11}.
	 */
	private int[][] buildEdges(final int[][] base, final int facing) {

		final int[][] shifted = new int[base.length][base[0].length * 2];
		int dx = 0;
		int dy = 0;
		switch (facing) {
		case 0:
			dx = 2;
			dy = 0;
			break;
		case 1:
			dx = 2;
			dy = 0;
			break;
		case 2:
			dx = 3;
			dy = 2;
			break;
		case 3:
			dx = 0;
			dy = 2;
			break;

		}
		for (int i = 0; i < base.length; i++) {
			if (dy == 2) {
				shifted[i][0] = base[i][0] + dx;
				shifted[i][1] = base[i][1] + 1;
				shifted[i][2] = base[i][0] + dx;
				shifted[i][3] = base[i][1];
			} else {
				shifted[i][0] = base[i][0];
				shifted[i][1] = base[i][1] + dy;
				shifted[i][2] = base[i][0] + 1;
				shifted[i][3] = base[i][1] + dy;
			}
		}
		return shifted;
	}

	/**
	 * Copies the first dealCounts[difficulty] position rows. For example, difficulty 1 gives all
	 * of row 4 and the first two cells of row 5. The rows are shared with dealPositions, since
	 * arraycopy copies references.
	 */
	private int[][] dealCells(final int difficulty) {
		final int[][] dealt = new int[dealCounts[difficulty]][2];
		System.arraycopy(dealPositions, 0, dealt, 0, dealt.length);
		return dealt;
	}

	/**
	 * On the first entry, loads assets. When the player asks for a reload, it restores the table
	 * panel and rebuilds the camera without rebuilding the level.
	 */
	private void startRound() {
		game.keysEnabled = true;
		if (!initialized) {
			player.needsReload = false;
			loadResources();
			initialized = true;
		}

		if (player.needsReload) {
			tableManager.panel = tableCluster;
			loadMap();
			if (game.canvas.soundPlaying) {
				game.canvas.playMusic(4, -1);
			}
		}
		tickCounter = 0;
	}

	/**
	 * Checks in priority order: the cheat key, the pause key, HUD sequences, dialogs, and a key
	 * that skips the frame. Only then do the table manager, actor, player and the other units take
	 * input.
	 */
	private void updatePlaying() {
		if (game.cheatActive && input.isKeyPressed(2048)) {

			// The cheat grants 1001 points and 15 total score and jumps straight to the result
			// state for the current mode.
			player.addPoints(1001);
			player.totalScore += 15;
			if (game.crazyMode) {
				setState(12);
			} else {
				setState(8);
			}
			return;
		}

		if (input.isKeyPressed(32768)) {
			setState(1);

			return;
		}
		hud.update();
		if (game.hudActive) {
			return;
		}

		if (handleDialogInput()) {
			return;
		}

		if (input.isKeyPressed(16384)) {
			return;
		}

		tableManager.updatePaused();
		actor.advance();
		player.update();
		for (int i = 0; i < units.length; i++) {
			// The units are sorted for drawing, so the player can sit anywhere; its input ran above.
			if (units[i] == player) {
				continue;
			}
			units[i].update();
		}
	}

	/**
	 * Simulation step for state 2. While a HUD sequence runs, only the player keeps ticking.
	 * Otherwise the table simulation runs, and the actor finishing moves to state 4, while action
	 * on the trigger with the tables unpaused opens the selection state 7.
	 */
	private void updateDealing() {
		hud.advance();

		if (game.hudActive) {
			if (loaded) {
				player.tick();
			}
			return;
		}

		updateTableSim();

		if (!loaded) {
			return;
		}
		tableManager.update(player);
		actor.update(player);

		if (actor.isDone()) {
			setState(4);
			// The reset comes after setState, so enterOrder runs before the actor is reset.
			actor.reset();
		} else if (!tableManager.paused && trigger.touched) {
			if (game.canvas.isActionPressed()) {
				setState(7);
			}
		}

		// setState above may already have left state 2, so the soft keys are set only if the state
		// is unchanged.
		if (state == 2 && !dialogOpen) {
			input.setPair(0, 3);
		}

		// Ending the level is deferred while a dialog is open and retried on later frames.
		if (tableManager.needsDish() || actionPending) {
			if (!dialogOpen) {
				transitionToNext();
			}
		}
	}

	private void transitionToNext() {
		if (game.crazyMode) {
			setState(12);
		} else {
			setState(8);
		}
	}

	private void drawScene(GraphicsWrapper g) {
		drawBoard(g);
	}

	/**
	 * One simulation frame shared by states 2, 4 and 7. It advances time, ticks units (type-4
	 * units pause while the player's meter is active), settles boards that are touched together,
	 * and after loading sorts units, moves the camera and serves holders.
	 */
	private void updateTableSim() {

		if (player.activeTurn == 2) {
			game.advanceTime();
		}

		frameCounter++;

		if (loaded) {
			game.touchNeighbors(player, map.cells);
		}
		tickCounter++;

		for (int i = 0; i < units.length; i++) {
			if (units[i].getTypeCode() != 4) {

				units[i].tick();
			} else {
				if (!player.meterActive) {
					units[i].tick();
				}
			}
		}

		trigger.update();

		// Only the active stepper with the lowest priority value keeps its cell.
		int lowest = 100;
		// A touched board with scanState 100 or more never wins, and then no board is cleared. On
		// a tie the lower index is kept because the test is strict; for example, steppers 0 and 2
		// touched with scanState 3 and 1 leave only stepper 2.
		int lowestIdx = -1;
		for (int i = 0; i < steppers.length; i++) {
			if (steppers[i].board.touched && lowest > steppers[i].board.scanState) {
				lowest = steppers[i].board.scanState;
				lowestIdx = i;
			}
		}

		for (int i = 0; i < steppers.length; i++) {
			if (lowestIdx != -1 && i != lowestIdx) {
				steppers[i].board.clear();
			}
		}

		// The mover keeps its cell when its scanState is less than or equal to the trigger's;
		// otherwise the trigger keeps it.
		if (mover.board.touched && trigger.touched) {
			if (mover.board.scanState <= trigger.scanState) {
				trigger.clear();
			} else {
				mover.board.clear();
			}
		}

		// Here the trigger wins ties against the side-1 stepper.
		if (trigger.touched && steppers[2].board.touched) {
			if (steppers[2].board.scanState >= trigger.scanState) {
				steppers[2].board.clear();
			} else {
				trigger.clear();
			}
		}

		if (!loaded) {
			return;
		}
		if (secondaryCluster != null) {
			secondaryCluster.update();
		}
		sortUnits();

		if (pendingExit) {
			game.showMenuScreen(4);
		} else {
			game.updateCamera(player, layout);
		}
		autoServeHolders();
	}

	/**
	 * Draws the tile map, the table panel, the units in sorted order, the timers 40 pixels above
	 * the bottom, and the hovered tile's blocks as a row.
	 */
	private void drawBoard(final GraphicsWrapper g) {
		g.setClipRect(0, 0, input.width, input.height);
		if (game.backgroundVisible) {
			ByteUtils.drawTileMap(g, layout, map.cells);
		}
		g.setClipRect(0, 0, input.width, input.height);
		tableManager.drawPanel(g, layout);

		if (game.unitsVisible) {
			for (int i = 0; i < units.length; i++) {
				units[i].render(g, layout);
			}
		}
		g.setClipRect(0, 0, input.width, input.height);
		tableManager.drawTimers(g, 0, game.screenHeight - 40);
		if (hoverTile != null) {
			game.paintItemRow(g, hoverTile.blocks, layout[2], 35, 35, layout[2], layout[3] - 35, true);
		}
	}

	// Orders units for drawing by their vertical extents.
	private void sortUnits() {
		// Compares every pair i<j and swaps when the earlier unit's bottom is below the later
		// one's top, or it sits lower at both ends. A third test applies only when the earlier
		// unit has type code 4. Units are then drawn in array order.
		Placeable temp = null;

		for (int i = 0; i < units.length; i++) {
			for (int j = i + 1; j < units.length; j++) {
				if (units[i].getBottom() > units[j].getTop()
						|| (units[i].getTop() > units[j].getTop() && units[i].getBottom() > units[j]
								.getBottom())
								|| ((units[j].getBottom() < units[i].getBottom()
										&& units[j].getTop() > units[i].getBottom() && units[i].getTypeCode() == 4))) {
					temp = units[i];
					units[i] = units[j];
					units[j] = temp;
				}
			}
		}
	}

	private void enterOrder() {
		input.setPair(1, 10);
	}

	/**
	 * Input for state 4. Pause is accepted only during a tutorial HUD sequence or while a dialog
	 * is open. Soft keys are reapplied each frame unless the actor is in state 8.
	 */
	private void handleOrder() {
		hud.update();
		if (game.hudActive) {
			if (game.tutorialMode) {
				if (input.isKeyPressed(32768)) {
					setState(1);
				}
			}
			return;
		} else if (handleDialogInput()) {
			if (input.isKeyPressed(32768)) {
				setState(1);
			}
			return;
		}

		if (state == 4 && !dialogOpen) {
			if (actor.state != 8) {
				input.setPair(1, 10);
			}
		}
		actor.advance();
	}

	/**
	 * Runs the same simulation as state 2 and returns to state 2 as soon as the actor is no longer
	 * done.
	 */
	private void updateOrder() {
		hud.advance();
		if (game.hudActive) {
			return;
		}
		updateTableSim();
		if (!loaded) {
			return;
		}
		tableManager.update(player);
		actor.update(player);

		if (!actor.isDone()) {
			setState(2);
		}
	}

	private void drawActor(GraphicsWrapper g) {
		actor.render(g);
	}

	private void openPauseMenu() {
		// Guarded so that a second opening before restorePreviousState cannot overwrite the keys
		// saved from play.
		if (!hasSaved) {
			savedLeftSoftKey = input.leftIndex;
			savedRightSoftKey = input.rightIndex;
			hasSaved = true;
		}

		game.gameActive = false;
		game.openPauseMenu();
	}

	private void closePauseMenu() {
		game.closePauseMenu();
	}

	private void updatePauseMenu() {
		game.updatePauseMenu();
	}

	private void tickPauseMenu() {
		game.tickPauseMenu();
	}

	private void paintPauseMenu(GraphicsWrapper g) {
		g.setClipRect(0, 0, input.width, input.height);
		game.paintPauseMenu(g);
	}

	/**
	 * Sets state and drawnState directly, so no leave or enter hook runs. It then restores the
	 * saved soft keys and clears the guard so the next pause saves again.
	 */
	public final void restorePreviousState() {
		state = previousState;
		drawnState = previousState;
		if (game.canvas.soundPlaying) {
			game.canvas.playMusic(4, -1);
		}
		hasSaved = false;
		input.setPair(savedLeftSoftKey, savedRightSoftKey);
		if (state == 12) {
			game.gameActive = true;
		}
	}

	/**
	 * Resets the cursor to the first cell and shows the soft keys for it: the first pair value is
	 * 0 when the cell is empty or its count is 0, otherwise 1.
	 */
	private void enterSelection() {
		initCursor();
		player.setMode(0);
		if (actor.menu.occupants[cursorIndex] == null || actor.menu.primaryCounts[cursorIndex] == 0) {
			input.setPair(0, 2);
		} else {
			input.setPair(1, 2);
		}
	}

	/**
	 * The panel is four 30-pixel columns by two rows plus 10 pixels of padding on each side, 140
	 * by 80. On a 240-wide view offsetX is 50. Grid coordinates are taken relative to the first
	 * cell position.
	 */
	private void initCursor() {

		padding = 10;
		cellWidth = 30;
		cellHeight = 30;

		panelWidth = cellWidth * 4 + padding * 2;
		panelHeight = cellHeight * 2 + padding * 2;

		offsetX = (game.screenWidth - panelWidth) / 2;
		offsetY = 30;

		cursorStartCol = actor.menu.cellPositions[0][0];
		cursorStartRow = actor.menu.cellPositions[0][1];
		cellCount = actor.menu.cellPositions.length;
		cursorIndex = 0;
	}

	/**
	 * Keeps the table simulation running behind the panel and refreshes the soft keys for the cell
	 * under the cursor.
	 */
	private void updateCursorSelect() {

		hud.advance();
		if (game.hudActive) {
			return;
		}

		updateTableSim();

		if (actor.menu.occupants[cursorIndex] == null || actor.menu.primaryCounts[cursorIndex] == 0) {
			input.setPair(0, 2);
		} else {
			input.setPair(1, 2);
		}
	}

	/**
	 * Moves the cursor in a four-column grid. Up and down step by 4 from the cell's grid position;
	 * for example, a cell one row and two columns from the start has position 6, so up goes to 2
	 * and down only if 10 is below cellCount. Left and right step by one, clamped to the cell
	 * range. Action on an occupied cell empties it.
	 */
	private void updateMoveCursor() {
		hud.update();
		if (game.hudActive) {
			if (input.isKeyPressed(32768)) {
				setState(1);
			}
			return;
		}
		if (input.isKeyPressed(32768)) {
			if (game.tutorialMode) {
				showDialog(16);
			}
			setState(2);
		}

		if (handleDialogInput()) {
			return;
		}

		if (input.isKeyPressed(131072)) {

			int idx = (actor.menu.cellPositions[cursorIndex][1] - cursorStartRow) * 4 + actor.menu.cellPositions[cursorIndex][0]
					- cursorStartCol;
			if (idx - 4 >= 0) {
				cursorIndex = idx - 4;
			}
		} else if (input.isKeyPressed(262144)) {

			int idx = (actor.menu.cellPositions[cursorIndex][1] - cursorStartRow) * 4 + actor.menu.cellPositions[cursorIndex][0]
					- cursorStartCol;
			if (idx + 4 < cellCount) {
				cursorIndex = idx + 4;
			}
		} else if (input.isKeyPressed(524288)) {

			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = 0;
			}
		} else if (input.isKeyPressed(1048576)) {

			cursorIndex++;
			if (cursorIndex >= cellCount) {
				cursorIndex = cellCount - 1;
			}
		}

		if (input.isActionPressed()) {

			if (actor.menu.occupants[cursorIndex] != null) {

				actor.menu.removeAllActive(cursorIndex);
				// Match flags are recomputed without tutorial hints after the cell is emptied.
				updateMatchFlags(false);

				boolean hasCharacters = false;

				for (int i = 0; i < actor.menu.occupants.length; i++) {
					if (actor.menu.occupants[i] != null) {
						hasCharacters = true;
						break;
					}
				}

				if (!hasCharacters) {

					input.setPair(0, 2);
				}

				// In the tutorial the first chair of table 0 is rechecked after the removal.
				if (game.tutorialMode) {
					if (game.panel.tableManager.occupiedCount != 0) {
						checkTileMatch(game.panel.tableManager.tables[0][0], false);
					}
				}
			}
		}

		if (input.isKeyPressed(32768)) {

			setState(2);
		}
	}

	/**
	 * Draws the board, a bordered panel starting 10 pixels up and left of the grid, a highlight
	 * frame under the cursor cell, and each occupant with a nonzero count centred in its cell.
	 */
	private void drawSelection(GraphicsWrapper graphics) {

		drawBoard(graphics);

		int i;

		ByteUtils.drawBorder(graphics, offsetX - 10, offsetY - 10, panelWidth, panelHeight, 80, 21, 21, true, false);

		for (i = 0; i < cellCount; i++) {

			int cellX;
			int cellY;
			cellX = (actor.menu.cellPositions[i][0] - cursorStartCol) * cellWidth + offsetX;
			cellY = (actor.menu.cellPositions[i][1] - cursorStartRow) * cellHeight + offsetY;

			if (cursorIndex == i) {
				game.resources.drawFrame(graphics, 58, 2, 0, cellX, cellY);
			}

			graphics.setColor(0xCCCCCC);
			graphics.drawRect(cellX, cellY, cellWidth, cellHeight);

			if (actor.menu.occupants[i] == null || actor.menu.primaryCounts[i] == 0) {
				continue;
			}

			((TileUnit) actor.menu.occupants[i]).draw(graphics, cellX + cellWidth / 2, cellY + cellHeight / 2);
		}
	}

	private void setDialogSoftKeys() {
		input.setPair(4, 3);
	}

	private void drawOverlay(GraphicsWrapper g) {
		game.paintDialog(g);
		input.drawNames(g);
	}

	private void showText(final String s) {
		setDialogSoftKeys();
		game.showMessage(s);
	}

	/**
	 * States 8 and 12 pass setup, input, simulation and drawing to the owner; their drawing keeps
	 * the board visible underneath.
	 */
	private void startResults() {
		game.initLevelResult();
	}

	private void updateResults() {
		game.updateLevelResult();
	}

	private void processResults() {
		game.updateLevelScore();
	}

	private void drawResults(GraphicsWrapper g) {
		drawScene(g);
		game.paintLevelResult(g);
	}

	private void startChallenge() {
		game.initCrazyResult();
	}

	private void endChallenge() {
		game.closeCrazyResult();
	}

	private void updateCrazyResult() {
		game.updateCrazyResult();
	}

	private void processChallenge() {
		game.updateCrazyScore();
	}

	private void drawChallengePanel(GraphicsWrapper g) {
		drawScene(g);
		game.paintCrazyResult(g);
	}

	public final boolean isFull() {
		if (holderCount == maxHolders) {
			return true;
		}

		return false;
	}

	/**
	 * Puts the piece in the first empty slot at the matching drop-zone position, resets its timer
	 * and assigns it a table. When no slot is empty nothing happens, so callers check isFull
	 * first.
	 */
	public final void addHolder(Piece p) {
		for (int i = 0; i < maxHolders; i++) {

			if (holders[i] == null) {

				holders[i] = p;
				holders[i].setVariant(3);
				dropZone.addActiveUnitAt(holders[i], i);
				holderTimers[i] = 0;
				tableManager.assignTable(holders[i]);
				holderCount++;

				return;
			}
		}
	}

	/**
	 * holderCount is decremented without a check, so index must hold a piece.
	 */
	public final void removeHolder(int index) {
		dropZone.removeActiveUnit(index);
		holders[index] = null;
		holderTimers[index] = 0;
		holderCount--;
	}

	/**
	 * For each held piece: if it has an assigned table, it is served only when that chair's order
	 * accepts it, is unserved and is claimed, and otherwise it stays held. Without an assigned
	 * table, it goes to the best unclaimed order, or its points are deducted and it is discarded.
	 * Points are read before removeHolder nulls the slot.
	 */
	private void autoServeHolders() {
		if (holderCount == 0) {
			return;
		}

		for (int i = 0; i < maxHolders; i++) {
			if (holders[i] != null) {
				int tableID = holders[i].tableId;
				if (tableID != -1 && tableManager.tables[tableID] != null) {

					int chairID = holders[i].chairId;
					if ((tableManager.tables[tableID][chairID] != null)
							&& tableManager.tables[tableID][chairID].accepts(holders[i])
							&& !tableManager.tables[tableID][chairID].served
							&& tableManager.tables[tableID][chairID].claimed) {

						System.out.println("auto send right -->> tableID "
								+ tableID + " chairID " + chairID);

						tableManager.tables[tableID][chairID].serve();

						player.addPoints(holders[i].getPoints());
						player.onServe();
						removeHolder(i);

						tableManager.removeServedTables();
						tableManager.servedCount++;
					}
				} else if (autoSendFromHolder(i)) {
					player.addPoints(holders[i].getPoints());
					player.onServe();

					removeHolder(i);
					tableManager.removeServedTables();
					tableManager.servedCount++;
				} else {
					player.subtractPoints(holders[i].getPoints());
					removeHolder(i);
				}
			}
		}
	}

	/**
	 * Scans every chair of every non-null table for an unserved, unclaimed order the held piece
	 * accepts, then serves the winner. For example, matches at tables with timeLeft 30 and 12 pick
	 * the 12. The holder is left in place for the caller to remove.
	 */
	public final boolean autoSendFromHolder(int holderIndex) {

		int lowestTimeLeft = -1;
		int tableID = 0;
		int chairID = 0;
		for (int i = 0; i < tableManager.getTableCount(); i++) {

			if (tableManager.tables[i] != null) {

				for (int j = 0; j < tableManager.getChairCount(i); j++) {

					Piece order = tableManager.tables[i][j];
					if (!order.served && !order.claimed
							&& holders[holderIndex].accepts(order)) {

						// Among matching unclaimed orders, the table with the smallest timeLeft
						// value wins. On a tie the first table scanned is kept.
						if (lowestTimeLeft == -1) {
							lowestTimeLeft = tableManager.timeLeft[i];
							tableID = i;
							chairID = j;
							System.out.println("first Order i " + i + " j "
									+ j);
						} else if (lowestTimeLeft > tableManager.timeLeft[i]) {
							lowestTimeLeft = tableManager.timeLeft[i];
							tableID = i;
							chairID = j;
							System.out.println("BBBB Order i " + i + " j " + j);
						}
					}
				}
			}
		}

		// A sentinel of -1 means no order matched. tableID and chairID are only meaningful when
		// lowestTimeLeft is not -1.
		if (lowestTimeLeft != -1) {
			System.out.println("auto check bar send right -->> tableID "
					+ tableID + " chairID " + chairID);
			tableManager.tables[tableID][chairID].serve();
			return true;
		}

		return false;
	}

	/**
	 * Marks each block of hoverTile, excluding the last, that some occupied main-menu order
	 * accepts, then tries the side menu for blocks still unmatched. Returns true when every block
	 * matched, and also when there are none. It clears allMatched on failure but never sets it.
	 */
	public final boolean updateMatchFlags(boolean updateHints) {

		if (hoverTile == null) {
			return false;
		}

		// In the tutorial every slot starts locked, and each kind found on the board unlocks
		// its slot.
		if (updateHints && game.tutorialMode) {
			slotZeroLocked = true;
			slotOneLocked = true;
			slotTwoLocked = true;
		}

		int tileCells = hoverTile.getBlockCount() - 1;

		int actorSlots = actor.menu.occupants.length;
		Placeable[] actorOrders = actor.menu.occupants;
		int[] actorOccupied = actor.menu.primaryCounts;

		matchedSlots = new boolean[tileCells];
		for (int k = 0; k < tileCells; k++) {
			TileUnit cell = hoverTile.blocks[k];
			for (int i = 0; i < actorSlots; i++) {
				if (actorOrders[i] != null && actorOccupied[i] != 0
						&& cell.accepts(actorOrders[i])) {

					matchedSlots[k] = true;

					if (updateHints && game.tutorialMode) {
						if (cell.type == 0) {
							slotZeroLocked = false;
							slotZeroStep = 0;
						} else if (cell.type == 1) {
							slotOneLocked = false;
						} else if (cell.type == 2) {
							slotTwoLocked = false;
						}
					}

					break;
				}
			}
		}

		if (actor.sideMenu != null) {
			int secSlots = actor.sideMenu.occupants.length;
			Placeable[] secOrders = actor.sideMenu.occupants;
			int[] secOccupied = actor.sideMenu.primaryCounts;

			for (int k = 0; k < tileCells; k++) {
				if (!matchedSlots[k]) {
					TileUnit cell = hoverTile.blocks[k];
					for (int i = 0; i < secSlots; i++) {
						if (secOrders[i] != null && secOccupied[i] != 0
								&& cell.accepts(secOrders[i])) {

							matchedSlots[k] = true;
							break;
						}
					}
				}
			}
		}

		boolean hasAllMatched = true;
		for (int k = 0; k < tileCells; k++) {
			if (!matchedSlots[k]) {
				hasAllMatched = false;
			}
		}

		if (!hasAllMatched) {

			allMatched = false;

			if (updateHints && game.tutorialMode) {
				showDialog(7);
			}
		} else if (updateHints && game.tutorialMode) {
		}

		return hasAllMatched;
	}

	/**
	 * Same test as updateMatchFlags against the main menu only, without hints, and records the
	 * result in allMatched either way.
	 */
	public final boolean checkTileMatch(Piece tile, boolean reportOnce) {
		// When reportOnce is true, an earlier full match short-circuits to false so the same tile is
		// not reported twice.
		if (tile == null || (reportOnce && allMatched)) {
			return false;
		}

		int cells = tile.getBlockCount() - 1;
		int totalSlots = actor.menu.occupants.length;
		Placeable[] orders = actor.menu.occupants;
		int[] occupied = actor.menu.primaryCounts;

		boolean[] matched = new boolean[cells];

		for (int k = 0; k < cells; k++) {
			TileUnit cell = tile.blocks[k];
			for (int i = 0; i < totalSlots; i++) {
				if (orders[i] != null && occupied[i] != 0
						&& cell.accepts(orders[i])) {

					matched[k] = true;
					break;
				}
			}
		}

		boolean result = true;
		for (int k = 0; k < cells; k++) {
			if (!matched[k]) {
				result = false;
			}
		}

		if (result) {
			allMatched = true;
		} else {
			allMatched = false;
		}

		return result;
	}

	/**
	 * Tiles frame 2 across the width as background, then frame 1 clipped to the filled width, with
	 * frame 0 as the left cap and frame 3 as the right cap. For example, width 100, icon width 10
	 * and progress 3 of 4 give a filled width of 75: seven whole icons plus an eighth clipped at
	 * 75. maxProgress must not be 0.
	 */
	public final void drawProgressBar(GraphicsWrapper graphics, int startX, int startY, int width, int progress, int maxProgress, int resGroup, int resId) {

		int iconW = game.resources.getFrameMetric(resGroup, resId, 0, 2);
		int iconH = game.resources.getFrameMetric(resGroup, resId, 0, 3);
		int topY = startY - iconH / 2;

		graphics.setClipRect(startX, topY, width, iconH);
		int backgroundIcons = width / iconW + 1;
		for (int i = 0; i < backgroundIcons; i++) {
			game.resources.drawFrame(graphics, resGroup, resId, 2, startX + i * iconW, startY);
		}

		int filledW = progress * width / maxProgress;
		int filledIcons = filledW / iconW;
		graphics.setClipRect(startX, topY, filledW, iconH);
		if (filledIcons == 0) {
			game.resources.drawFrame(graphics, resGroup, resId, 1, startX, startY);
		} else {

			int i;
			for (i = 0; i < filledIcons; i++) {
				game.resources.drawFrame(graphics, resGroup, resId, 1, startX + i * iconW, startY);
			}

			if (filledW % iconW != 0) {
				game.resources.drawFrame(graphics, resGroup, resId, 1, startX + i * iconW, startY);
			}
		}

		graphics.setClipRect(0, 0, input.width, input.height);

		game.resources.drawFrame(graphics, resGroup, resId, 0, startX - iconW, startY);

		game.resources.drawFrame(graphics, resGroup, resId, 3, startX + width, startY);
	}

	/**
	 * Returns a pixel point: ids 0 to 3 come from cameraTargets, 4 is the fixed point 24,168, 5 is
	 * the player's position, and any other id gives 0,0.
	 */
	public final int[] getCameraTarget(int targetId) {
		int[] result = new int[2];

		if (targetId == 0) {
			// The positions in cameraTargets are in tiles and are multiplied by the 24-pixel tile
			// size. For example, {6,11} gives the point 144, 264.
			result[0] = cameraTargets[targetId][0] * 24;
			result[1] = cameraTargets[targetId][1] * 24;
		} else if (targetId == 1) {
			result[0] = cameraTargets[targetId][0] * 24;
			result[1] = cameraTargets[targetId][1] * 24;
		} else if (targetId == 2) {
			result[0] = cameraTargets[targetId][0] * 24;
			result[1] = cameraTargets[targetId][1] * 24;
		} else if (targetId == 3) {
			result[0] = cameraTargets[targetId][0] * 24;
			result[1] = cameraTargets[targetId][1] * 24;
		} else if (targetId == 4) {
			result[0] = 24;
			result[1] = 168;
		} else if (targetId == 5) {
			result[0] = player.posX;
			result[1] = player.posY;
		}
		return result;
	}
}
