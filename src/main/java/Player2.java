/*
 * Controls a board character that walks in half-cell steps, is pushed out of boxes and tiles, and
 * carries pieces packed into a small bed grid. It also draws itself with its load, a stepped meter
 * and floating score labels. Each frame, update turns input into setMode and step, and step keeps
 * the position inside the board. tryMove, moveBy and touchCell push the player back out of
 * obstacles. addPiece or countFit finds a spot with findSpot, placePiece writes slots, counts,
 * placements and occupancy together, and removeAt, removeCount and flushAll undo those writes.
 * attach must run before anything else, because it sets game, input, the geometry and every
 * storage array.
 */
import java.util.Vector;

public final class Player2 implements Placeable {

	// bed size in cells: [typeIndex][variant] = {columns, rows}
	private static final int[][][] BED_SIZES = { { { 5, 4 }, { 6, 4 } }, { { 6, 3 }, { 8, 3 } } };

	// movement modes
	private static final int NORMAL = 0;
	/**
	 * Mode values form pairs: 0 is idle and 1 is moving, and carrying adds 2, so 2 is idle while
	 * carrying and 3 is moving while carrying.
	 */
	private static final int CARRY_IDLE = 2;

	// directions
	private static final int UP = 0;
	private static final int DOWN = 1;
	private static final int LEFT = 2;
	private static final int RIGHT = 3;

	// meter modes
	private static final int IDLE = 0;
	/**
	 * meterMode takes the addMode passed to startMeter. IDLE makes render draw the full-width bar
	 * with every divider.
	 */
	private static final int ACTIVE = 1;

	private Renderer renderer;

	public int posX; // world position x
	public int posY; // world position y
	public int prevX; // previous position x
	public int prevY; // previous position y
	public int cellX; // tile column
	public int cellY; // tile row

	/**
	 * attach sets these to {-10, -8, 22, 16}. getBottom adds bounds[3] to posY.
	 */
	public int[] bounds; // {left, top, right, bottom} offsets from posX,posY
	/**
	 * tryMove, moveBy and touchCell do nothing unless currentTurn equals activeTurn. attach sets
	 * currentTurn to 2 only for a local player.
	 */
	public int currentTurn;
	public int activeTurn;
	public GameScreen3 game;
	private GameCanvas input;
	public boolean remote;
	public int direction; // UP, DOWN, LEFT, RIGHT
	public int mode; // NORMAL + 1 while moving, + 2 while carrying
	public int totalScore;

	public int points;
	public int spriteHeight;

	/**
	 * slots and counts run in parallel, and only the first slotCount entries are used. removeAt
	 * shifts later entries down, so the used entries stay packed from index 0.
	 */
	public Placeable[] slots; // stored pieces
	public int[] counts; // items count for each slot

	/**
	 * Stack limit per slot: 5 for a local player and 1 for a remote one. It is also the number of
	 * steps startMeter builds.
	 */
	public int maxStack;
	/**
	 * onEnter resets this to 0 and onServe adds 1.
	 */
	public int steps;
	private int lastDirection;
	/**
	 * -1 means no slide is in progress. tryMove sets it when a collision only clips an edge, step
	 * clears it on every move, and touchCell clears it after one slide.
	 */
	private int blockedSide = -1;

	public int pendingTicks;

	private int typeIndex; // 1 when remote, 0 otherwise
	public int variant; // selects the bed size

	private boolean carrying; // true while carrying pieces
	private int animFrame; // animation frame counter

	public int slotCount;

	public int[][] placements; // [slot][0]=colX, [slot][1]=rowY, [slot][2]=rotated flag

	/**
	 * Indexed [column][row], with 1 for a covered cell and 0 for a free one. placePiece and
	 * removeAt write it without bounds checks.
	 */
	private byte[][] occupancy; // occupied cells of the bed

	private int filledArea = 0; // Total squares occupied by items
	/**
	 * render draws it above the player and drops it after that frame unless popupVisible is true.
	 */
	private TileUnit popup; // Current info overlay
	private boolean popupVisible;

	public boolean ready;

	/**
	 * Counts up from 1 once the meter completes. advanceMeter resets the meter when it passes 5.
	 */
	private int delayTicks = 0;

	public boolean showMeter;

	private boolean meterDone;
	/**
	 * Ticks counted since startMeter. render scales it so that meterSteps[maxStack - 1] ticks fill
	 * 48 pixels.
	 */
	private int meterTicks;
	/**
	 * Cumulative tick thresholds from buildSteps, one for each stack place. It is null until
	 * startMeter runs and again after resetMeter.
	 */
	private int[] meterSteps;
	/**
	 * Number of thresholds passed so far. advanceMeter compares it to meterTotal to finish the
	 * meter.
	 */
	private int meterIndex;
	private int meterTotal;
	public boolean meterFlash;
	private int meterMode;
	public boolean meterActive;

	/**
	 * Score labels drawn from index 0 upward. tick removes index 0, the oldest label, every 20
	 * ticks.
	 */
	private Vector<FloatingLabel> messages;
	private int messageTimer;
	/**
	 * Set true only in attach. While it is false, step and update return at once.
	 */
	private boolean enabled;

	private int cellWidth;
	private int cellHeight;
	private int boardWidth;
	private int boardHeight;
	/**
	 * Half of a 24-pixel cell, so each step moves 12 pixels.
	 */
	private int halfCellWidth;
	private int halfCellHeight;

	private int placeX;
	private int placeY;
	/**
	 * Footprint in bed cells of the item being placed, set by addPiece or countFit before findSpot
	 * reads it.
	 */
	private int pieceW;
	private int pieceH;
	/**
	 * When true, findSpot also tries the swapped footprint at each free cell. countFit clears it.
	 */
	private boolean rotated;
	private int placeRotated;
	/**
	 * True while placeX, placeY and placeRotated hold a spot found by findSpot. The next addPiece
	 * uses that spot without searching again.
	 */
	private boolean pendingPlace = false;

	/**
	 * Outcome of the last addPiece. findSpot also clears it when nothing fits, so a countFit that
	 * fails leaves it false.
	 */
	public boolean pieceAdded;
	public boolean needsReload;

	/**
	 * Index chosen by select. commitSelection removes selectedCount items from it and then sets
	 * both fields to -1.
	 */
	public int selected;
	public int selectedCount;
	/**
	 * Filled by initShapes, which attach calls.
	 */
	public int[][] shape;

	public final Placeable newInstance() {
		return new Player2();
	}

	/**
	 * Matches the three keys, 0 to 2, that getProperty and setValue handle.
	 */
	public final int getValueCount() {
		return 3;
	}

	/**
	 * Key 0 reads variant, 1 reads direction and 2 reads mode. Any other key returns 0.
	 */
	public final int getProperty(int what) {
		int returnVal = 0;
		switch (what) {
		case 0:
			returnVal = variant;
			break;
		case 1:
			returnVal = direction;
			break;
		case 2:
			returnVal = mode;
			break;
		}
		return returnVal;
	}

	/**
	 * Unknown keys are ignored. Changing variant changes getWidth and getHeight at once, but
	 * occupancy keeps the size it got at attach or at the last flushAll.
	 */
	public final void setValue(int what, int data) {
		switch (what) {
		case 0:
			variant = data;
			return;

		case 1:
			direction = data;
			return;
		case 2:
			mode = data;
			return;
		}
	}

	public final int getTypeCode() {
		return 4;
	}

	/**
	 * For example, a local player (typeIndex 0) with variant 1 gets a bed 6 cells wide and 4 rows
	 * tall.
	 */
	public final int getWidth() {
		return BED_SIZES[typeIndex][variant][0];
	}

	public final int getHeight() {
		return BED_SIZES[typeIndex][variant][1];
	}

	/**
	 * Sets up only the renderer and the counters. The game, input, arrays and position all come
	 * from attach.
	 */
	public Player2() {
		renderer = Renderer.getInstance();

		variant = 0;
		typeIndex = 0;
		messageTimer = 0;
		points = 0;
	}

	/**
	 * typeIndex has to be set before occupancy is allocated, because getWidth and getHeight read
	 * it. A remote player gets the larger beds and stacks of one.
	 */
	public final void attach(GameScreen3 game, int width, int height, boolean remote) {

		this.game = game;
		this.remote = remote;

		if (remote) {
			maxStack = 1;
			typeIndex = 1;
		} else {
			maxStack = 5;
			currentTurn = 2;
			typeIndex = 0;
		}
		enabled = true;
		this.game = game;

		input = this.game.canvas;

		cellWidth = 24;
		cellHeight = 24;
		boardWidth = width;
		boardHeight = height;
		halfCellWidth = cellWidth / 2;
		halfCellHeight = cellHeight / 2;

		bounds = new int[4];

		bounds[0] = -5 * 2;
		bounds[1] = -4 * 2;
		bounds[2] = 11 * 2;
		bounds[3] = 8 * 2;

		// For a local player this gives posX 2*24+12 = 60 and posY 5*24+12-1 = 131, which is cell
		// (2, 5).
		setPosition(2, 5);

		direction = DOWN;
		lastDirection = direction;
		mode = NORMAL;

		carrying = false;
		animFrame = 0;

		slots = null;
		slots = new Placeable[6];

		placeX = 0;
		placeY = 0;

		counts = new int[slots.length];
		// For example, a remote player with variant 0 gets a 6 by 3 grid.
		occupancy = new byte[getWidth()][getHeight()];

		placeX = 0;
		placeY = 0;

		placements = new int[slots.length][3];
		slotCount = 0;

		messages = new Vector<FloatingLabel>();
		// A meter still running when the last day ended must not carry over into this one.
		resetMeter();

		// addMessage starts each label this many pixels above posY.
		spriteHeight = this.game.resources.getFrameValue(this, 0, 3);
		this.game.resources.getFrameValue(this, 0, 2);
		initShapes();

		ready = false;
	}

	/**
	 * Loads the saved total score and starts the served-step count from zero.
	 */
	public final void onEnter(boolean remote) {

		totalScore = GameCanvas.loadProgress();
		steps = 0;
	}

	/**
	 * Four rows of four values, each scaled by 4. For example, row 0 becomes {-48, -48, 96, 48}.
	 */
	public final void initShapes() {
		shape = new int[4][4];

		shape[0][0] = -12 * 4;
		shape[0][1] = -12 * 4;
		shape[0][2] = 24 * 4;
		shape[0][3] = 12 * 4;

		shape[1][0] = -12 * 4;
		shape[1][1] = 0 * 4;
		shape[1][2] = 12 * 4;
		shape[1][3] = 12 * 4;

		shape[2][0] = -12 * 4;
		shape[2][1] = -12 * 4;
		shape[2][2] = 12 * 4;
		shape[2][3] = 24 * 4;

		shape[3][0] = 0 * 4;
		shape[3][1] = -12 * 4;
		shape[3][2] = 12 * 4;
		shape[3][3] = 12 * 4;
	}

	public final void clearPointsAndTimer() {
		points = 0;
		messageTimer = 0;
	}

	public final void clearPoints() {
		points = 0;
	}

	// Sums the saved scores, using the current points for the current level.
	public final void sumAll() {
		totalScore = 0;

		int[] scores = GameCanvas.loadScores();
		int i = 0;
		while (i < scores.length) {

			// The saved score at index levelIndex - 2 is replaced by the live points. With
			// levelIndex 4, entry 2 uses points and every other entry uses its saved value.
			if (i == this.game.levelIndex - 2) {
				totalScore += points;
			} else {
				totalScore += scores[i];
			}
			i++;
		}
	}

	/**
	 * Resetting the timer gives the label list a fresh 20-tick window before tick removes the
	 * oldest label.
	 */
	public final void addMessage(String message) {

		messages.addElement(new FloatingLabel(message, posX, posY - spriteHeight, 1, 1, FloatingLabel.UP));
		messageTimer = 0;
	}

	public final void onServe() {
		steps += 1;

	}

	public final void addPoints(int points) {
		this.points += points;
		addMessage("+" + points);
	}

	public final void subtractPoints(int points) {
		this.points -= points;
		addMessage("-" + points);
	}

	/**
	 * While carrying, 2 is added so mode 1 becomes 3; NORMAL and CARRY_IDLE leave step() idle, every
	 * other value moves.
	 */
	public final void setMode(int mode) {
		// Example: setMode(1) while carrying stores 3, and setMode(NORMAL) while carrying stores
		// CARRY_IDLE.
		if (carrying) {
			this.mode = mode + 2;
		} else {
			this.mode = mode;
		}
	}

	/**
	 * Moves mode into the carrying range (+2) when carrying, or back out when not, leaving it
	 * unchanged if it is already in the right range.
	 */
	public final void toggleMode() {
		if (carrying) {
			// For example, mode 1 when the first piece is picked up becomes 3.
			if (mode < 2) {
				mode += 2;
			}
		} else {
			if (mode < 2) {
				return;
			}
			// For example, 3 becomes 1 and 2 becomes 0 once the bed is empty.
			mode -= 2;
		}
	}

	// Advances the player by half a cell in the current direction.
	public final void step() {

		if (!enabled) {
			return;
		}

		// Modes 0 and 2 are idle, so step does nothing when no movement key is active.
		if (mode != NORMAL && mode != CARRY_IDLE) {

			// A new step ends any slide, so the next collision is judged again from lastDirection.
			blockedSide = -1;
			// Saved so that restorePosition can undo exactly this one step.
			prevX = posX;
			prevY = posY;

			int dh = halfCellHeight, dw = halfCellWidth;

			switch (direction) {

			case UP:
				posY -= dh;
				break;

			case DOWN:
				posY += dh;
				break;

			case LEFT:
				posX -= dw;
				break;

			case RIGHT:
				posX += dw;
				break;
			}

			// Only the axis of the current direction is clamped, because only that axis changed.
			clampToBounds();
			updateCell();

			// A step blocked at the board edge leaves the position unchanged, so the local panel
			// highlight stays as it is.
			if (!remote && game.panel != null) {
				if (prevX != posX || prevY != posY) {
					game.panel.highlighted = false;
				}
			}
		}
	}

	/**
	 * Margins are 12 pixels at the top, left and right and 6 at the bottom. For example, on a
	 * 480-pixel board, moving down to posY 474 is clamped to 473.
	 */
	private void clampToBounds() {
		switch (direction) {
		case UP: // Constrain Y to the top boundary.
			if (posY < 12) {
				posY = 12;
			}
			break;

		case DOWN: // Constrain Y to the bottom boundary.
			if (posY >= boardHeight - 6) {
				posY = boardHeight - 6 - 1;
			}
			break;

		case LEFT: // Constrain X to the left boundary.
			if (posX < 12) {
				posX = 12;
			}
			break;

		case RIGHT: // Constrain X to the right boundary.
			if (posX >= boardWidth - 12) {
				posX = boardWidth - 12 - 1;
			}
			break;
		}
	}

	/**
	 * prevX and prevY change only in step and setPosition, so calling this twice in a row has no
	 * further effect.
	 */
	public final void restorePosition() {
		posX = prevX;
		posY = prevY;
		updateCell();

	}

	// Places the player at the centre of a tile.
	public final void setPosition(int tileX, int tileY) {

		// A remote player sits one pixel further left: tile 2 gives posX 59 instead of 60. posY is
		// always one pixel above the tile centre.
		if (remote)
			posX = tileX * cellWidth + cellWidth / 2 - 1;
		else
			posX = tileX * cellWidth + cellWidth / 2;
		posY = tileY * cellHeight + cellHeight / 2 - 1;
		prevX = posX;
		prevY = posY;
		updateCell();
	}

	// Pushes the player out of the box boxBounds placed at (boxX, boxY),
	// sliding along its edge when only slightly overlapping.

	public final void tryMove(int boxX, int boxY, int[] boxBounds) {
		// Ignore movement if it is not this player's turn
		if (currentTurn != activeTurn)
			return;

		// A null result means no overlap. Otherwise [0] and [1] are used as the horizontal and
		// vertical push amounts, and [2] and [3] are compared to 1 to choose the push sign.
		int[] intersection = GameCanvas.intersect(posX, posY, bounds, boxX, boxY, boxBounds);
		int adjX, adjY;

		if (intersection != null) {

			adjX = adjY = 0;

			if (blockedSide == -1) { // not yet sliding along an edge

				// A deep overlap across the direction of travel pushes straight back along it. For
				// example, moving UP with [0] = 20 and [1] = 5 gives adjY = +5.
				switch (lastDirection) {

				case UP:
					if (intersection[0] > 12) {
						adjY = intersection[1];
					}
					break;

				case DOWN:
					if (intersection[0] > 12) {
						adjY = -intersection[1];
					}
					break;

				case LEFT:
					if (intersection[1] > 8) {
						adjX = intersection[0];
					}
					break;
				case RIGHT:
					if (intersection[1] > 8) {
						adjX = -intersection[0];
					}
					break;
				}

				// A shallow overlap of at most 12 or 8 pixels pushes sideways instead and records
				// blockedSide, so the player slides around a corner. For example, moving UP with
				// [0] = 6 and [2] = 1 gives adjX = +6 and blockedSide RIGHT.
				switch (lastDirection) {

				case UP:
				case DOWN:
					if (intersection[0] <= 12) {
						if (intersection[2] == 1) {
							adjX = intersection[0];
							blockedSide = RIGHT;
						} else {
							adjX = -intersection[0];
							blockedSide = LEFT;
						}
					}
					break;

				case LEFT:
				case RIGHT:
					if (intersection[1] <= 8) {
						if (intersection[3] == 1) {
							adjY = intersection[1];
							blockedSide = DOWN;
						} else {
							adjY = -intersection[1];
							blockedSide = UP;
						}
					}
					break;
				}

				posX += adjX;
				posY += adjY;

				clampToBounds();
				updateCell();

			} else { // sliding along the blocked side

				// While sliding, the push stays on the recorded axis with no threshold, until step
				// clears blockedSide.
				adjX = adjY = 0;

				switch (blockedSide) {

				case UP:
				case DOWN:
					if (intersection[3] == 1) {
						adjY = intersection[1];
					} else {
						adjY = -intersection[1];
					}
					break;

				case LEFT:
				case RIGHT:
					if (intersection[2] == 1) {
						adjX = intersection[0];
					} else {
						adjX = -intersection[0];
					}
					break;
				}

				posX += adjX;
				posY += adjY;

				clampToBounds();
				updateCell();
			}
		} else {
			// lastDirection updates only when there is no overlap, so during contact it keeps the
			// direction the player came from.
			lastDirection = direction;
		}
	}

	// Pushes the player out of the tile at (gridX, gridY).

	public final void moveBy(int gridX, int gridY) {
		// Ignore movement if it is not this player's turn
		if (currentTurn != activeTurn)
			return;

		// Treats the grid cell as a 24 by 24 box at pixel position (gridX*24, gridY*24).
		tryMove(gridX * 24, gridY * 24, new int[] { 0, 0, 24, 24 });
	}

	// Pushes the player out of the tile at (gridX, gridY) without sliding
	// along its edge.

	public final void touchCell(int gridX, int gridY) {
		// Ignore movement if it is not this player's turn
		if (currentTurn != activeTurn)
			return;

		int boxX = gridX * 24;
		int boxY = gridY * 24;

		int[] boxBounds = new int[] { 0, 0, 24, 24 };

		// Unlike tryMove, a fresh contact always pushes straight back along lastDirection however
		// small the overlap. A slide in progress runs once and then ends.
		int[] intersection = GameCanvas.intersect(posX, posY, bounds, boxX, boxY, boxBounds);
		int adjX, adjY;

		if (intersection != null) {

			adjX = adjY = 0;

			if (blockedSide == -1) { // not yet sliding along an edge

				switch (lastDirection) {

				case UP:
					adjY = intersection[1];
					break;

				case DOWN:
					adjY = -intersection[1];
					break;

				case LEFT:
					adjX = intersection[0];
					break;

				case RIGHT:
					adjX = -intersection[0];
					break;
				}

				posX += adjX;
				posY += adjY;

				clampToBounds();
				updateCell();

			} else { // sliding along the blocked side

				adjX = adjY = 0;

				switch (blockedSide) {

				case UP:
				case DOWN:
					if (intersection[3] == 1) {
						adjY = intersection[1];
					} else {
						adjY = -intersection[1];
					}
					break;

				case LEFT:
				case RIGHT:
					if (intersection[2] == 1) {
						adjX = intersection[0];
					} else {
						adjX = -intersection[0];
					}
					break;
				}

				posX += adjX;
				posY += adjY;

				clampToBounds();
				updateCell();

				blockedSide = -1;
			}
		} else {
			lastDirection = direction;
		}
	}

	public final boolean hasNoSlots() {

		if (slotCount == 0) {
			return true;
		}
		return false;
	}

	// Reads directional input each frame; a press turns the player or moves it
	// when already facing that way, a held key keeps moving it.

	public final void update() {
		// A local player ignores input while its panel is locked or a dialog is open. A remote
		// player skips both checks.
		if (!enabled)
			return;

		if (!remote) {
			if (game.panel.locked) {
				return;
			}
			if (game.panel.dialogOpen) {
				return;
			}
		}

		// Newly pressed keys are checked before held keys, in the order up, down, left, right, and
		// only one branch runs per frame. A press in a new direction only turns the player, while
		// a press in the current direction moves it. Every move first calls resetMeter, so walking
		// cancels a running meter.
		if (input.isJustPressed(131072)) { // up
			if (direction != UP) {
				direction = UP;
			} else {
				resetMeter();
				setMode(1);
				step();
			}

			if (!remote) {
				game.panel.highlighted = false;
			}
		} else if (input.isJustPressed(262144)) { // down
			if (direction != DOWN) {
				direction = DOWN;
			} else {
				resetMeter();
				setMode(1);
				step();
			}
			if (!remote) {
				game.panel.highlighted = false;
			}
		} else if (input.isJustPressed(524288)) { // left
			if (direction != LEFT) {
				direction = LEFT;
			} else {
				resetMeter();
				setMode(1);
				step();
			}
			if (!remote) {
				game.panel.highlighted = false;
			}
		} else if (input.isJustPressed(1048576)) { // right
			if (direction != RIGHT) {
				direction = RIGHT;
			} else {
				resetMeter();
				setMode(1);
				step();
			}
			if (!remote) {
				game.panel.highlighted = false;
			}
		} else if (input.isKeyPressed(131072)) { // up
			resetMeter();
			if (direction != UP) {
				direction = UP;
			}
			setMode(1);
			step();
			return;
		} else if (input.isKeyPressed(262144)) { // down
			resetMeter();
			if (direction != DOWN) {
				direction = DOWN;
			}
			setMode(1);
			step();
			return;
		} else if (input.isKeyPressed(524288)) { // left
			resetMeter();
			if (direction != LEFT) {
				direction = LEFT;
			}
			setMode(1);
			step();
			return;
		} else if (input.isKeyPressed(1048576)) { // right
			resetMeter();
			if (direction != RIGHT) {
				direction = RIGHT;
			}
			setMode(1);
			step();
			return;
		} else {
			// With no key down, the animation rewinds and setMode(NORMAL) gives 0, or CARRY_IDLE
			// while carrying.
			animFrame = 0;
			setMode(NORMAL);
		}
	}

	/**
	 * Every label moves on each tick. For example, three labels added together are removed at 20,
	 * 40 and 60 ticks.
	 */
	public final void tick() {
		animFrame += 1;
		messageTimer += 1;

		if (messages != null) {
			if (messages.size() > 0) {
				for (int i = 0; i < messages.size(); i++) {
					messages.elementAt(i).move();
				}
				if (messageTimer % 20 == 0) {
					messages.removeElementAt(0);
					messageTimer = 0;
				}
			}
		}
	}

	public final void clearPending() {
		popupVisible = false;
	}

	public final void render(GraphicsWrapper g, int[] cam) {
		int i, j, k, l, m, n;

		// cam[6] and cam[7] are subtracted to get the screen position used by every draw below.
		i = posX - cam[6];
		j = posY - cam[7];

		k = l = m = n = 0;

		renderer.drawFrame(g, 63, 23, 0, i, j);

		// pieces drawn behind the player
		if (carrying) {

			if (direction == UP) {
				k = -10;
				l = -35;
				m = 5;
				n = 0;

			} else if (direction == RIGHT) {
				k = 8;
				l = -35;
				m = 0;
				n = -5;
				if (variant == 1)
					l -= 3;
			}

			if (direction == RIGHT) {

				int spriteId;

				if (variant == 0)
					spriteId = 32;
				else
					spriteId = 33;

				// Setting animFrame to 0 freezes the carrying animation while idle. The body drawn
				// next uses the same frame.
				if (mode == CARRY_IDLE)
					animFrame = 0;

				game.resources.drawFrame(g, spriteId, 16, animFrame, i, j);
				// Each later slot is offset by stepX and stepY. Facing RIGHT, each next piece is
				// drawn 5 pixels higher.
				renderSlots(g, direction, i + k, j + l, m, n);
			}
		}

		Renderer.getInstance().draw(g, animFrame, i, j, this);

		// pieces drawn in front of the player
		if (carrying) {

			if (direction == DOWN) {

				k = 10;
				l = -30;
				m = -5;
				n = 0;
			} else if (direction == LEFT) {

				k = -8;
				l = -30;
				m = 0;
				n = -5;
			}

			if (direction == DOWN || direction == LEFT)
				renderSlots(g, direction, i + k, j + l, m, n);
		}

		// Moves the drawing origin 80 pixels up, so the meter and the popup sit above the head.
		j = j - 80;

		// The bar is 48 pixels wide for meterSteps[maxStack - 1] ticks. With stepTicks 4, maxStack
		// 5 and total 3, the grey width is 48*12/20 = 28, dividers fall at 9, 19 and 28, and after
		// 6 ticks the green fill is 14 pixels. showMeter is true only between startMeter and
		// resetMeter, so meterSteps is set whenever this runs.
		if (showMeter) {

			i -= 20;

			m = n = 0;

			int largest;

			if (meterMode == IDLE)
				largest = maxStack;
			else
				largest = meterTotal;

			g.setColor(0xaaaaaa);

			if (meterMode == IDLE)
				g.fillRect(i, j, 48, 10);
			else
				g.fillRect(i, j, 48 * meterSteps[largest - 1] / meterSteps[maxStack - 1], 10);
			g.setColor(0x00ff00);
			g.fillRect(i, j, meterTicks * 48 / meterSteps[maxStack - 1], 10);
			g.setColor(0x000000);

			for (int idx = 0; idx < largest; idx++) {
				m = meterSteps[idx] * 48 / meterSteps[maxStack - 1];
				g.drawLine(i + m, j, i + m, j + 10);
			}

			// The count label appears once at least one step has been passed.
			if (meterIndex != 0)
				ByteUtils.drawLabel(0, "" + meterIndex, i + 15, j - 14, 0);

			if (meterMode == IDLE) {
				g.drawRect(i, j, 48, 10);
			} else {
				g.drawRect(i, j, 48 * meterSteps[largest - 1] / meterSteps[maxStack - 1], 10);
			}
		}

		if (popup != null) {
			g.setColor(0xffffff);
			g.fillRect(i - 12, j - 10, 24, 20);
			popup.draw(g, i, j);
			g.setColor(0x000000);
			g.drawRect(i - 12, j - 10, 24, 20);
			// With popupVisible false, the popup is dropped after this one frame.
			if (!popupVisible)
				popup = null;
		}

		if (messages != null) {
			if (messages.size() > 0)
				for (int idx = 0; idx < messages.size(); idx++) {
					messages.elementAt(idx).draw(g, cam, 3);
				}
		}
	}

	/**
	 * Remote slots are drawn as Piece, and local slots as TileUnit with frame set to the facing
	 * direction. Facing DOWN, slot 0 is drawn first; facing LEFT or RIGHT, the slots are drawn in
	 * reverse, so slot 0 ends up on top. Facing UP draws nothing.
	 */
	private void renderSlots(GraphicsWrapper g, int direction, int baseX, int baseY, int stepX, int stepY) {
		if (direction == DOWN) {

			if (remote) {

				for (int i = 0; i < slotCount; i++) {
					((Piece) (this.slots[i])).draw(g, baseX + (i * stepX), baseY + (i * stepY));
				}
			} else {

				for (int i = 0; i < slotCount; i++) {
					((TileUnit) (this.slots[i])).frame = direction;
					((TileUnit) (this.slots[i])).draw(g, baseX + (i * stepX), baseY + (i * stepY));
				}
			}
		} else if (direction == LEFT) {

			if (remote) {

				for (int i = slotCount - 1; i >= 0; i--) {
					((Piece) (this.slots[i])).draw(g, baseX + (i * stepX), baseY + (i * stepY));
				}
			} else {

				for (int i = slotCount - 1; i >= 0; i--) {
					((TileUnit) (this.slots[i])).frame = direction;
					((TileUnit) (this.slots[i])).draw(g, baseX + (i * stepX), baseY + (i * stepY));
				}
			}
		} else if (direction == RIGHT) {

			if (remote) {

				for (int i = slotCount - 1; i >= 0; i--) {
					((Piece) (this.slots[i])).draw(g, baseX + (i * stepX), baseY + (i * stepY));
				}
			} else {

				for (int i = slotCount - 1; i >= 0; i--) {
					((TileUnit) (this.slots[i])).frame = direction;
					((TileUnit) (this.slots[i])).draw(g, baseX + (i * stepX), baseY + (i * stepY));
				}
			}
		}
	}

	/**
	 * Returns a copy of the first non-empty ready slot without removing anything, or null if no
	 * slot is ready.
	 */
	public final Placeable firstReadySlot() {

		for (int i = 0; i < slotCount; i++) {

			TileUnit s = (TileUnit) slots[i];

			if (counts[i] > 0 && s.isReady()) {

				return s.copy();
			}
		}
		return null;
	}

	/**
	 * Returns 0 when no slot qualifies, the same value as a ready slot 0.
	 */
	private int findReadyIndex() {

		for (int i = 0; i < slotCount; i++) {
			TileUnit unit = (TileUnit) slots[i];

			if (counts[i] > 0 && unit.isReady()) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Removes the whole ready slot, whatever its count.
	 */
	public final void selectReady() {

		removeAt(findReadyIndex());
	}

	/**
	 * Returns the stack size of the first ready slot only, not a total over all slots.
	 */
	public final int readyCount() {
		int count = 0;

		for (int i = 0; i < slotCount; i++) {
			TileUnit unit = (TileUnit) slots[i];

			if (counts[i] > 0 && unit.isReady()) {

				count = counts[i];
				break;
			}
		}
		return count;
	}

	// Empties the bed, subtracting the value of everything stored in it.
	public final void flushAll() {
		int total = 0;

		// A remote stack holds one piece, so one getPoints per slot is added. A local slot adds
		// its price once per stacked item: 3 items at price 4 give 12.
		if (remote)
			for (Piece s : getPieces()) {
				total += s.getPoints();
			}

		else
			for (int i = 0; i < slotCount; i++) {
				for (int k = 0; k < counts[i]; k++) {
					total += ((TileUnit) slots[i]).price();
				}
			}

		// An empty bed subtracts nothing and shows no label.
		if (slotCount != 0)
			subtractPoints(total);

		for (int i = 0; i < slotCount; i++) { // Remove items
			slots[i] = null;
			counts[i] = 0;
		}

		slotCount = 0; // Reset storage

		occupancy = null;
		occupancy = new byte[getWidth()][getHeight()];

		carrying = false;
	}

	public final boolean isUnused() {

		if (slotCount == 0) {
			return true;
		}
		return false;
	}

	// Returns copies of the stored pieces.

	public final Piece[] getPieces() {
		// The array length is slotCount, so an empty bed gives an empty array.
		Piece[] pieces = new Piece[slotCount];

		for (int i = 0; i < slotCount; i++) {
			pieces[i] = (Piece) slots[i].copy();
		}
		return pieces;
	}

	/**
	 * resetMeter sets meterDone but keeps meterMode, so an ACTIVE meter also reads as ready after
	 * a reset.
	 */
	public final boolean isChargeReady() {
		if (meterMode == ACTIVE && meterDone) {
			return true;
		}
		return false;
	}

	/**
	 * meterMode is left unchanged, and showMeter goes false so render stops drawing the bar.
	 */
	public final void resetMeter() {
		meterDone = true;
		showMeter = false;
		meterTicks = 0;
		meterSteps = null;
		meterIndex = 0;
		meterTotal = 0;
		meterActive = false;
		delayTicks = 0;
	}

	/**
	 * A zero total starts nothing; otherwise steps are spaced stepTicks ticks apart, maxStack of
	 * them.
	 */
	public final void startMeter(int addMode, int stepTicks, int total) {

		// meterTotal is the number of steps advanceMeter stops at, and render sizes the grey bar
		// from it.
		if (total == 0) {
			return;
		}
		showMeter = true;
		meterDone = false;
		meterFlash = false;
		meterMode = addMode;
		meterSteps = buildSteps(stepTicks, maxStack);
		meterTotal = total;
		meterIndex = 0;
		meterTicks = 0;
		meterActive = true;
	}

	/**
	 * Cumulative steps, e.g. stepTicks 4 and count 5 give {4,8,12,16,20}.
	 */
	private int[] buildSteps(int stepTicks, int count) {
		int steps[] = new int[count], val = 0;

		for (int k = 0; k < count; k++) {
			val = val + stepTicks;
			steps[k] = val;
		}
		return steps;
	}

	public final boolean isMeterIdle() {
		if (meterMode == IDLE) {
			return true;
		}
		return false;
	}

	/**
	 * Call once per tick after startMeter. meterFlash is true only on the tick a threshold is
	 * reached. For example, with steps {4, 8, 12} and total 2, the meter completes at tick 8 with
	 * delayTicks 1, then returns false for five calls and resets on the fifth, when delayTicks
	 * reaches 6.
	 */
	public final boolean advanceMeter() {
		if (delayTicks > 0) {
			delayTicks += 1;
			if (delayTicks > 5) {
				resetMeter();
			}
			return false;
		}

		meterTicks += 1;
		if (meterTicks == meterSteps[meterIndex]) {
			meterFlash = true;
			meterIndex += 1;
		} else {
			meterFlash = false;
		}
		if (meterIndex == meterTotal) {
			delayTicks = 1;
			meterDone = true;
		}
		return true;
	}

	/**
	 * Integer division by the cell size. For example, posY 131 gives row 5.
	 */
	private void updateCell() {
		cellX = posX / 24;
		cellY = posY / 24;
	}

	public final Placeable copy() {
		return null;
	}

	/**
	 * No item is ever stacked onto a player.
	 */
	public final boolean accepts(Placeable item) {

		return false;
	}

	/**
	 * The top is posY itself, while the bottom adds bounds[3], for example posY + 16.
	 */
	public final int getTop() {
		return posY;
	}

	public final int getBottom() {
		return posY + bounds[3];
	}

	/**
	 * Stacks item onto a partly filled slot that accepts it, otherwise places it in a new spot of
	 * the bed. pieceAdded stays true on success and is cleared when a local full stack matches or no
	 * spot is found.
	 */
	public final void addPiece(Placeable item) {

		pieceAdded = true;

		// All counts.length slots are scanned, but unused trailing slots hold 0 and match neither
		// branch. For a local player, the first full matching stack stops the pick-up with dialog
		// 15 rather than opening a new slot.
		for (int i = 0; i < counts.length; i++) {

			if (counts[i] > 0 && counts[i] < maxStack) {
				if ((this.slots[i].accepts(item))) {
					counts[i] += 1;
					return;
				}
			} else if (!remote && counts[i] == maxStack && slots[i].accepts(item)) {

				if (!remote)
					game.panel.showDialog(15);

				pieceAdded = false;
				return;
			}
		}

		// Sets the footprint that findSpot tests.
		if (remote) {
			pieceW = ((Piece) item).getCellWidth();
			pieceH = ((Piece) item).getCellHeight();
		} else {
			pieceW = ((TileUnit) item).getCellWidth();
			pieceH = ((TileUnit) item).getCellHeight();

			if (game.tutorialMode) {

				if (((TileUnit) item).type == 0) {
					game.panel.slotZeroLocked = false;
					game.panel.slotZeroStep = 3;

				} else if (((TileUnit) item).type == 1) {
					game.panel.slotOneLocked = false;

				} else if (((TileUnit) item).type == 2) {
					game.panel.slotTwoLocked = false;

				}
			}
		}

		// A spot left by an earlier countFit is reused without searching. pendingPlace is then
		// cleared, so the next add searches again.
		if (pendingPlace) {
			placePiece(item, placeX, placeY, placeRotated);
		} else if (findSpot()) {
			placePiece(item, placeX, placeY, placeRotated);
		}
		pendingPlace = false;
	}

	/**
	 * Returns the room left in the first partly filled slot that accepts the item. Otherwise it
	 * returns maxStack if a new spot exists, or 0. For example, a local stack of 2 leaves 3. A
	 * spot it finds stays pending for the next addPiece.
	 */
	public final int countFit(Placeable item) {
		for (int i = 0; i < counts.length; i++) {

			if (counts[i] > 0 && counts[i] < maxStack) {
				if ((this.slots[i].accepts(item))) {
					return maxStack - counts[i];
				}
			} else if (!remote && counts[i] == maxStack && slots[i].accepts(item)) {
				game.panel.showDialog(15);
				return 0;
			}
		}

		if (!remote) {
			pieceW = ((TileUnit) item).getCellWidth();
			pieceH = ((TileUnit) item).getCellHeight();
		} else {
			pieceW = ((Piece) item).getCellWidth();
			pieceH = ((Piece) item).getCellHeight();
		}
		rotated = false;

		if (findSpot())
			return maxStack;
		else
			return 0;
	}

	/**
	 * Stores item in the next free slot at bed cell (col, row); rotated non-zero means the
	 * footprint is swapped. Caller must
	 * have checked the footprint fits, since occupancy is written without bounds checks.
	 */
	private void placePiece(Placeable p, int col, int row, int rotated) {
		
		Placeable placing = p.copy();

		this.slots[slotCount] = placing;
		
		// The entry at slotCount is always 0 here, because removeAt, moveSlot and flushAll zero
		// freed entries, so the new stack starts at 1.
		this.counts[slotCount] += 1 ;

		placements[slotCount][0] = col;
		placements[slotCount][1] = row;
		placements[slotCount][2] = rotated;
		
		int width, height;
		
		if (remote) {
		width = ((Piece) placing).getCellWidth();
		height = ((Piece) placing).getCellHeight();
		((Piece) placing).setVariant(2);
		}
		else {
			width = ((TileUnit) placing).getCellWidth(); 
			height = ((TileUnit) placing).getCellHeight();
			((TileUnit) placing).displayState = 1;
			
		}
		// For example, a 3 by 2 piece placed rotated covers 2 columns and 3 rows.
		if (rotated != 0) {

			int tmp = width;
			width = height;
			height = tmp;
		}
		
		for (int x = col; x < col + width; x++) {
			for (int y = row; y < row + height; y++) {
				occupancy[x][y] = 1;
			}
		}

		// The first piece moves mode into the carrying range, for example from 1 to 3.
		slotCount += 1;
		carrying = true;
		toggleMode();
	}

	/**
	 * Scans columns left to right and rows top to bottom for the first free cell where the pieceW
	 * x pieceH footprint (or its rotation when rotated is set) lies inside the bed and over no
	 * occupied cell. A found spot is left in placeX, placeY, placeRotated with pendingPlace set;
	 * when none fits pendingPlace is cleared.
	 */
	private boolean findSpot() {
		boolean found = false;

		int x = 0;
		int y = 0;
		// Set at the start so that a successful return leaves it true.
		pendingPlace = true;

		while (x < getWidth()) {
			y = 0;

			while (y < getHeight()) {
				placeX = x;
				placeY = y;
				placeRotated = 0;

				if (occupancy[x][y] == 0) {

					found = true;
					// Once any footprint cell is outside the bed or occupied, found stays false
					// for the rest of the loops.
					for (int i = placeX; i < placeX + pieceW; i++) {
						for (int j = placeY; j < placeY + pieceH; j++) {

							if (found
									&& ((i >= getWidth() || j >= getHeight()) || occupancy[i][j] == 1)) {
								found = false;
							}
						}
					}
					if (found) {
						return true;
					}

					if (rotated) {
						placeRotated = 1;
						found = true;
						for (int i = placeX; i < placeX + pieceH; i++) {
							for (int j = placeY; j < placeY + pieceW; j++) {
								if (found
										&& ((i >= getWidth() || j >= getHeight()) || occupancy[i][j] == 1)) {
									found = false;
								}
							}
						}
						if (found) {
							return true;
						}
					}

					// skip rows covered by the piece's smaller side
					int smallerSide = 0;
					if (pieceW > pieceH) {
						smallerSide = pieceH;
					} else {
						smallerSide = pieceW;
					}
					// After a free cell fails, rows are skipped by the smaller side. For a 3 by 2
					// piece, the next row tested is y + 2. An occupied cell advances only one row.
					y += smallerSide - 1;
				}
				y++;
			}
			x++;
		}

		// Reached only when no cell fits; pieceAdded is cleared so the caller sees the pick-up
		// failed.
		if (!remote)
			game.panel.showDialog(15);
		// Only a local player sees the dialog. Both local and remote players get the failure
		// flags.
		pieceAdded = false;
		pendingPlace = false;
		return false;
	}
	
	public final boolean hasSlots() {
		if (this.slotCount <= 0)
			return false;
		return true;
	}

	/**
	 * selected must be a valid slot index.
	 */
	public final Placeable getSelected() {
		return slots[selected].copy();
	}

	/**
	 * If selectedCount equals the stack, the whole slot is removed and later slots shift down.
	 */
	public final void commitSelection() {
		removeCount(selected, selectedCount);
		clearSelection();
	
	}

	/**
	 * Returns -1 when no slot in range is selected.
	 */
	public final int getSelectedType() {
		if (selected < slotCount && selected >= 0)
			return (((TileUnit) slots[selected]).type);
		return -1;
	}

	public final int countAt(int idx) {
		return counts[idx];
	}

	/**
	 * Removing the whole stack frees its bed cells. A partial count only lowers the stack.
	 */
	public final void removeCount(int idx, int count) {
		if (count == this.counts[idx]) {
			removeAt(idx);
		} else {
			counts[idx] -= count;
		}
	}

	/**
	 * The footprint is recomputed from the stored piece and its rotation flag, so the cells
	 * cleared are the ones placePiece set. Later slots then shift down one place. For example,
	 * removing slot 1 of 3 moves slot 2 to index 1, so any stored index above idx now points one
	 * slot too far.
	 */
	private void removeAt(int idx) {

		int x = placements[idx][0];
		int y = placements[idx][1];
		int rotation = placements[idx][2];
		int w, h;

		if (remote) {
			w = ((Piece) slots[idx]).getCellWidth();
			h = ((Piece) slots[idx]).getCellHeight();

		} else {
			w = ((TileUnit) slots[idx]).getCellWidth();
			h = ((TileUnit) slots[idx]).getCellHeight();
		}

		if (rotation != 0) {

			int s = w;
			w = h;
			h = s;
		}

		filledArea -= (w * h);

		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				occupancy[i][j] = 0;
			}
		}

		for (int i = idx + 1; i < slotCount; i++) {
			moveSlot(i - 1, i);
		}

		slots[slotCount - 1] = null;
		counts[slotCount - 1] = 0;

		slotCount -= 1;

		// When the last piece goes, mode leaves the carrying range, for example from 3 to 1.
		if (slotCount == 0) {
			carrying = false;
			toggleMode();

		}
	}

	private void moveSlot(int to, int from) {
		slots[to] = null;
		counts[to] = 0;

		slots[to] = slots[from];
		counts[to] = counts[from];

		// Copied element by element, so each placements row keeps its own array.
		System.arraycopy(placements[from], 0, placements[to], 0, placements[from].length);

		slots[from] = null;
		counts[from] = 0;
	}

	/**
	 * Returns the index of the first non-empty usable slot, or -1 if there is none.
	 */
	public final int firstCharged() {

		for (int i = 0; i < slotCount; i++) {

			if (counts[i] > 0 && ((TileUnit) slots[i]).isUsable()) {

				return i;
			}
		}
		return -1;
	}

	/**
	 * Like firstCharged, but skips slots whose type is 2.
	 */
	public final int firstUsable() {
		for (int i = 0; i < slotCount; i++) {

			if (counts[i] > 0 && ((TileUnit) slots[i]).isUsable() && ((TileUnit) slots[i]).type!=2) {

				return i;
			}
		}
		return -1;
	}

	/**
	 * A remote player returns the first non-empty stack size without checking usability. A local
	 * player returns the size of the first usable stack.
	 */
	public final int firstCount() {
		for (int i = 0; i < slotCount; i++) {

			if (remote) {
				if (counts != null) {
					if (counts[i] > 0)
						return counts[i];
				}
			} else {
				if (counts[i] > 0 && ((TileUnit) slots[i]).isUsable()) {

					return counts[i];
				}
			}
		}
		return 0;
	}

	/**
	 * Stack size of the slot that firstUsable would return, or 0 if there is none.
	 */
	public final int firstUsableCount() {
		for (int i = 0; i < slotCount; i++) {

			if (counts[i] > 0 && ((TileUnit) slots[i]).isUsable() && ((TileUnit) slots[i]).type!=2) {

				return counts[i];
			}
		}
		return 0;
	}

	/**
	 * -1 clears selected but leaves selectedCount as it was. The count is clamped to the stack, so
	 * asking for 4 from a stack of 3 selects 3.
	 */
	public final void select(int idx, int count) {
		if (idx == -1) {
			this.selected = -1;
			return;
		}

		selected = idx;
		if (count > counts[idx])
			selectedCount = counts[idx];
		else
			selectedCount = count;
	}

	private void clearSelection() {
		selected = -1;
		selectedCount = -1;
	}

	/**
	 * Sums the stack sizes of every matching slot. For example, matching stacks of 2 and 3 give 5.
	 */
	public final int countMatching(Placeable t) {
		int count = 0;

		for (int i = 0; i < slotCount; i++) {
			if (slots[i] != null) {
				if (((TileUnit) slots[i]).matches(t))
					count += counts[i];
			}
		}
		return count;
	}
}
