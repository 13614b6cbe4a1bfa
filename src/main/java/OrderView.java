/*
 * Runs an order-taking overlay as a state machine whose integer state picks what update does each
 * tick, what advance does with input and what render draws. setState resets tickCount and runs the
 * entry action for the new state, which may itself move on. In the usual path, touching the menu
 * board and pressing action grows the panel, then lists orders for browsing. Choosing one shrinks
 * the list into a three-column picker where menu units are spent row by row. The outcome slides
 * into a dialog, and clearOrder returns to idle.
 */
import java.util.Vector;

public final class OrderView {
	private int originX, originY;
	public int listWidth;
	private int scrollTop;
	private int popupX = -10;
	private int popupY = 120;
	private int popupWidth;
	private int popupHeight = 80;
	private int slotX;
	private int rowY;
	private int slotSpacing = 40;
	private int margin = 35;
	private int tickCount = 0;
	private int topMargin = 25;
	private GameScreen3 owner;
	private GameCanvas input;
	private Player2 player;
	private TableOrderManager orderData;
	public CellBoard menu;
	public CellBoard sideMenu;
	
	public Piece currentForm;
	private TileUnit[] formItems;
	private TileUnit[][] itemGrid;
	// values of 10 and above index into sideMenu (offset by 10)
	private int[][] itemIndexGrid;
	/**
	 * Indexed by the row and column properties of the form's blocks: -1 marks a slot the form
	 * still needs, 1 a slot already filled, 0 a slot the form does not use.
	 */
	private int[][] slotState;
	/**
	 * Remaining picks per block group, indexed by the order in which groups appear in the form's
	 * blocks; processPick decrements the entry for currentRow.
	 */
	private int[] rowCounts;
	private int[] rowTotals;
	
	public int state;
	private int selectedItem;
	private int selectedGroup;
	private int currentRow;
	private int currentCol;
	private int pendingCol;
	public boolean finished;
	private boolean placedOk;
	public boolean active;
	
	private int pauseTicks;
	/**
	 * Panel growth in 30-pixel steps, used by drawBadge and the list and item-row layout; state 2
	 * raises it to maxProgress and state 4 lowers it again.
	 */
	private int progress;
	private int hitCount;
	private int maxProgress;
	private int elapsed;
	private String message;

	private int gridLeft, gridTop;
	private int cellWidth, cellHeight;
	private int cols, rows;
	private Piece selectedForm;
	private int lastType;

	private int padding;
	private int innerWidth, innerHeight;
	private int headerHeight;
	/**
	 * Holds the picked units and the running price of this order; totalCost is taken from the
	 * player's points only when the order ends unfinished or is abandoned.
	 */
	private Placeable[] resultItems;
	private int totalCost;
	
	/**
	 * Counts down the flight of a picked unit: handleSelection sets it to stepDelay + 1,
	 * processPick lowers it each tick and commits the pick when it reaches 1.
	 */
	private int pendingTimer;
	private int stepDelay = 2;
	private int animFrame, animFrames;
	private int slideY, slideStep;
	private int dialogWidth = 100;
	private int dialogHeight = 80;
	public boolean showStars;
	
	/**
	 * Set only by findMatch; when true at the end of the exit animation, the next matching table
	 * order is served automatically.
	 */
	private boolean hasMatch = false;
	private int matchTable, matchChair;

	/**
	 * Entry actions for each state; called from setState after state changes, so an entry that
	 * calls setState again chains states within one call.
	 */
	private void enterState() {
		switch (state) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			// Marks the order data as closed so isDone reports true while the panel grows and
			// stays open.
			orderData.closed = true;
			break;
		case 3:
			initOrder();
			break;
		case 4:
			break;
		case 5:
			beginSummary();
			break;
		case 6:
			break;
		case 7:
			// checkComplete ends by calling setState(8), so entering state 7 passes straight to
			// state 8 within the same setState call.
			checkComplete();
			break;
		case 8:
			prepareSlide();
			break;
		}
	}

	/**
	 * Input handling per state; update and advance are separate entry points, and only states 1, 3
	 * and 5 react to keys here.
	 */
	public final void advance() {
		switch (state) {
		case 0:
			break;
		case 1:
			handleIdle();
			return;
		case 2:
			break;
		case 3:
			handleMenuInput();
			return;
		case 4:
			break;
		case 5:
			handleSelection();
			return;
		}
	}

	public final void update(Player2 player) {
		tickCount++;
		switch (state) {
		case 0:
			// States 0 and 1 follow the board's touched flag: touching it enters state 1, where an
			// action press can open the list, and losing it goes back to 0.
			active = menu.touched;
			if (active) {
				setState(1);
				return;
			}
			break;
		case 1:
			active = menu.touched;
			if (!active) {
				setState(0);
				return;
			}
			break;
		case 2:
			// Grows the panel one 30-pixel step per tick; with maxProgress 10 the list opens on
			// the tenth tick.
			progress++;
			if (progress >= maxProgress) {
				setState(3);
				return;
			}
			break;
		case 3:
			return;
		case 4:
			// Shrinks the panel one step per tick, floored at 0; without a started form the
			// overlay closes once fully shrunk.
			progress--;
			if (progress <= 0)
				progress = 0;
			if (currentForm == null) {
				if (progress <= 0)
					clearOrder();
				return;
			}
			// With the panel active, progress is bumped back to 1 whenever it reaches 0. Otherwise
			// it is held at 2 or 3 until hitCount reaches 5, and then it runs down to 0.
			if (owner.panel.active) {
				if (progress <= 0) {
					hitCount++;
					progress++;
				}
			} else if (progress <= 2) {
				hitCount++;
				if (hitCount < 5)
					progress++;
			}
			// pauseTicks reaches 5 after five such ticks, and the picker opens only while progress
			// is at most 2.
			if (progress == 0 || owner.panel.active) {
				if (pauseTicks < 5)
					pauseTicks++;
				if (pauseTicks >= 5 && progress <= 2) {
					setState(5);
					hitCount=0;
					return;
				}
			}
			break;
		case 5:
			processPick();
			return;
		case 6:
			if(owner.panel.active)
			{
				progress--;
				if (progress <= 0)
					progress = 0;
			}
			// Counts pauseTicks back down, five ticks after state 4 left it at 5, which also
			// shrinks the popup drawn by drawPanel.
			pauseTicks--;
			if(pauseTicks<=0)
			{
				setState(7);
				return;
			}
				break;
		case 7:
			waitTick();
			return;
		case 8:
			animateExit();
			return;
		}
	}

	/**
	 * Draws the current state; the badge and popup sizes come from progress and pauseTicks, so the
	 * drawing animates as update changes them.
	 */
	public final void render(GraphicsWrapper graphics) {
		switch (state) {
		case 0:
			break;
		case 1:
			drawPanel(graphics, pauseTicks);
			drawBadge(graphics, progress);
			return;
		case 2:
			drawPanel(graphics, pauseTicks);
			drawBadge(graphics, progress);
			return;
		case 3:
			drawPanel(graphics, pauseTicks);
			drawBadge(graphics, progress);
			drawOrderList(graphics);

			// The chosen form's item row is drawn below the list while state 3 still has a
			// selection, positioned by the current progress.
			if (selectedForm != null) {
				owner.paintItemRow(graphics, selectedForm.blocks,
						owner.panel.layout[2], 33, 35
								, listWidth,
						progress * 30 - 46, false);
			}
			return;
		case 4:
			drawPanel(graphics, pauseTicks);
			
			drawBadge(graphics, progress);
			if (progress == 0) {
				return;
			} else if (currentForm == null) {
				
				if(owner.panel.hoverTile != null)
					owner.paintItemRow(graphics, owner.panel.hoverTile.blocks, owner.panel.layout[2] ,35,  35
							, listWidth, progress * 30 - 46, false);
				return;
			}

			owner.paintItemRow(graphics, currentForm.blocks, owner.panel.layout[2] ,35,  35
					, listWidth, progress * 30 - 46, false);
			return;
		case 5:
			// The item row is drawn before the popup so the popup covers it, and its y is kept at
			// no less than 17 while the panel shrinks.
			if(owner.panel.active  && currentForm != null)
			{
				int itemY = progress * 30 - 46;
				if (itemY < 17) 
					itemY = 17;
				owner.paintItemRow(graphics, currentForm.blocks, owner.panel.layout[2],  
					35,  35	, listWidth, itemY, false);
			}
			drawPanel(graphics, pauseTicks);
			
			drawPicker(graphics);
			return;
		
		case 6:
			drawBadge(graphics, progress);
			
			drawPanel(graphics, pauseTicks);
			return;
		case 7:
			drawMessage(graphics);
			return;
		case 8:
			drawSlideIn(graphics);
			return;
			
		}
	}

	/**
	 * Draws the growing white box with a red outline and two corner frames at its lower edge. Its
	 * height is topMargin plus 30 per step, so index 3 gives 115, and index 0 gives 18 after the
	 * 7-pixel trim.
	 */
	private void drawBadge(GraphicsWrapper graphics, int index) {
		graphics.setClipRect( 0, 0,
				owner.panel.layout[2] , owner.panel.layout[3] );
		int badgeHeight = topMargin + 30 * index;
		if (index == 0)
			badgeHeight -= 7;

		graphics.setColor(0xffffff);
		graphics.fillRect(originX, originY, listWidth, badgeHeight);
		graphics.setColor(0xff0000);
		graphics.drawRect(originX, originY, listWidth, badgeHeight);

		owner.resources.drawFrame(graphics, 58, 3, 0,
				originX, originY + badgeHeight);
		owner.resources.drawFrame(graphics, 58, 3, 1,
				originX + listWidth, originY + badgeHeight);

	}

	private void drawPanel(GraphicsWrapper graphics, int index) {
		graphics.setClipRect( 0, 0,
				owner.panel.layout[2] , owner.panel.layout[3] );
		// Also caches slotX, rowY and popupWidth for drawPicker, so drawPanel must run before
		// drawPicker in the same frame.
		slotX = popupX + topMargin + 30 * index - slotSpacing - 10;
		rowY = popupY -margin ;
		popupWidth = topMargin + 30 * index;
		popupWidth = topMargin + 30 * index;
		// At index 0 the width becomes 10, just enough to reach x = 0 from popupX -10.
		if (index == 0)
			popupWidth = -popupX;

		graphics.setColor(0xffffff);
		graphics.fillRect( popupX, popupY, popupWidth, popupHeight);
		graphics.setColor(0xff0000);
		graphics.drawRect(popupX, popupY, popupWidth, popupHeight);
	}

	/**
	 * Sizes the list from the panel layout: a width of 240 gives listWidth 230, and a height of
	 * 320 gives maxProgress 10 and popupY 95. Starts in state 0 with the order data open.
	 */
	public OrderView(GameScreen3 game, Player2 player, CellBoard cell, TableOrderManager orders) {
		owner = game;
		this.player = player;
		this.orderData = orders;
		menu = cell;
		input = owner.canvas;
		orders.closed = false;
		setState(0);
		originX = 5;
		originY = -10;
		listWidth = owner.panel.layout[2] - originX * 2;
		cellWidth = 45;
		cellHeight = 50;
		maxProgress = owner.panel.layout[3] / 30 ;
		popupY = (owner.panel.layout[3]- margin)/3 ;
		
	}

	/**
	 * Removing the side board while picking rebuilds the grid at once, so no side-menu unit stays
	 * selectable.
	 */
	public final void setSideMenu(CellBoard board) {
		sideMenu = board;
		if (sideMenu == null && state == 5)
			rebuildItems();
	}

	/**
	 * Clears the per-order picking data; clearOrder clears the panel state, so abandoning an order
	 * calls both.
	 */
	public final void reset() {
		active = false;
		finished = false;
		placedOk = true;
		formItems = null;
		message = "";
		itemGrid = null;
		itemIndexGrid = null;
		slotState = null;
		currentForm = null;
		currentRow = 0;
		currentCol = 0;
		elapsed = 0;
	}

	/**
	 * Returns the overlay to idle: zeroes the animation counters, reopens the order data, drops
	 * the form and grids, and resets the canvas's left and right indices before entering state 0.
	 */
	public final void clearOrder() {
		pauseTicks = 0;
		progress = 0;
		hitCount = 0;
		orderData.closed = false;
		currentForm = null;
		itemGrid = null;
		formItems = null;
		resultItems = null;
		input.leftIndex = 0;
		input.rightIndex = 0;
		setState(0);
	}

	/**
	 * Works on form.copy() rather than the listed form, switched to variant 1.
	 */
	public final void startForm(Piece form) {
		currentForm = (Piece) form.copy();
		currentForm.setVariant(1);
	}

	public final void setState(int newState) {
		state = newState;
		tickCount = 0;
		enterState();
	}

	/**
	 * True from the moment the panel starts opening until clearOrder runs.
	 */
	public final boolean isDone() {
		return orderData.closed;
	}

	/**
	 * An action press is accepted only while active and while player reports no slots. A full
	 * panel or zero active orders shows a menu item instead of opening the list.
	 */
	private void handleIdle() {
		// A second action press is ignored unless player still reports no slots.
		if (!active || !player.hasNoSlots())
			return;
		boolean pressed = false;
		if ((pressed = owner.canvas.isActionPressed())) {
			if(owner.panel.isFull()){
				owner.panel.showDialog( 5);
				return;
			}
			if (!active || orderData.activeCount <= 0) {
				owner.panel.showDialog( 19 );
				return;
			}
			if (pressed) {
				// In the tutorial the list opens only after tutorialDone is set. Until then,
				// menu item 19 is shown.
				if (owner.tutorialMode) {
					if (owner.tutorialDone) {
						owner.player.setMode(0);
						setState(2);
					} else {
						owner.panel.showDialog( 19);
					}
				} else {
					owner.player.setMode(0);
					setState(2);
				}
			}
		}
	}

	/**
	 * Lays out the order grid for the fully grown panel. With listWidth 230 there are 190 / 45 = 4
	 * columns and gridLeft (240 - 180) / 2 + 4 = 34. With progress 10, scrollTop is 230,
	 * innerHeight 210 and rows 210 / 50 = 4.
	 */
	public final void initOrder() {
		padding = 8;
		headerHeight = 20;
		innerWidth = listWidth - headerHeight * 2;
		cols = innerWidth / cellWidth;
		gridLeft = (owner.panel.layout[2] - (cols * cellWidth)) / 2 + 4;
		gridTop = 15;
		if (gridTop < ByteUtils.measureHeight(0))
			gridTop = ByteUtils.measureHeight(0);
		scrollTop = progress * 30 - 70;
		innerHeight = scrollTop - headerHeight;
		rows = innerHeight / cellHeight;
		showStars = false;
		// The sorted list is rebuilt before reselectForm, so the selection is found again in the
		// fresh buckets.
		orderData.refreshSortedList();
		reselectForm();
		orderData.updateCounts();

		// In the tutorial the match flags are evaluated with a temporary hoverTile, which is
		// then cleared. currentForm always ends up null here.
		if (owner.tutorialMode) {
			
			owner.panel.hoverTile = (Piece) selectedForm.copy();
			if( owner.panel.updateMatchFlags(false))
			{ 
				startForm(selectedForm);
				owner.panel.hoverTile = null;
				owner.panel.matchedSlots = null;
				// In the tutorial a matching first order also marks item 18.
				owner.markItem(18);
			}
			else
			{
				currentForm = null;
			}
			currentForm = null;

			owner.panel.hoverTile = null;
			owner.panel.matchedSlots = null;
		}
	}

	/**
	 * Clamps selectedGroup and selectedItem into the sorted buckets and selects that form. The
	 * previous form is deactivated only when neither index needed clamping. An empty list clears
	 * the selection and, in states 3 to 5, shows menu item 19.
	 */
	public final void clampSelection() {
		if (orderData.sortedBuckets == null) {
			selectedForm = null;
			return;
		}
		boolean valid = true;
		if (selectedGroup < 0) {
			selectedGroup = 0;
			valid = false;
		}
		if (selectedItem < 0) {
			selectedItem = 0;
			valid = false;
		}
		int size = orderData.sortedBuckets.size();
		if (size == 0) {
			selectedForm = null;
			if (state > 2 && state < 6)
				owner.panel.showDialog( 19);
			return;
		}
		if (selectedGroup >= size) {
			selectedGroup = size - 1;
			valid = false;
		}
		int groupSize = ((Vector) orderData.sortedBuckets.elementAt(selectedGroup)).size();
		if (selectedItem >= groupSize) {
			selectedItem = groupSize - 1;
			valid = false;
		}
		if (valid && selectedForm != null) {
			selectedForm.deactivate();
		}
		selectedForm = (Piece) ((Vector) orderData.sortedBuckets.elementAt(selectedGroup))
				.elementAt(selectedItem);
		selectedForm.activate();
		lastType = selectedForm.type;
		System.out.println("selectOrderForm tableiD "
				+ selectedForm.tableId + " chairID " + selectedForm.chairId);
	}

	/**
	 * Restores the selection after the list changes. First, when a form was selected, it takes the
	 * first form still flagged active and updates both indices. Otherwise it takes the first
	 * bucket whose first form has lastType, clamping selectedItem to that bucket. Failing both,
	 * clampSelection decides.
	 */
	public final void reselectForm() {
		if (orderData.sortedBuckets == null) {
			selectedForm = null;
			return;
		}
		if (selectedGroup < 0) {
			selectedGroup = 0;
		}
		if (selectedItem < 0) {
			selectedItem = 0;
		}
		int size = orderData.sortedBuckets.size();
		if (size == 0) {
			selectedForm = null;
			if (state > 2 && state < 6)
				owner.panel.showDialog( 19);
			return;
		}
		if (selectedGroup >= size) {
			selectedGroup = size - 1;
		}
		int groupSize = ((Vector) orderData.sortedBuckets.elementAt(selectedGroup)).size();
		if (selectedItem >= groupSize) {
			selectedItem = groupSize - 1;
		}
		if (selectedForm != null) {
			for (int i = 0; i < size; i++) {
				int bucketSize = ((Vector) orderData.sortedBuckets.elementAt(i)).size();
				for (int j = 0; j < bucketSize; j++) {
					Vector bucket = (Vector) orderData.sortedBuckets
							.elementAt(i);
					if (((Piece) bucket.elementAt(j)).active) {
						selectedForm = (Piece) bucket.elementAt(j);
						selectedForm.activate();
						lastType = selectedForm.type;
						System.out.println("selectOrderForm exist tableiD "
								+ selectedForm.tableId + " chairID " + selectedForm.chairId);
						selectedItem = j;
						selectedGroup = i;
						return;
					}
				}
			}
		}
		// no active form left: pick one of the same type as before
		for (int i = 0; i < size; i++) {
			int bucketSize = ((Vector) orderData.sortedBuckets.elementAt(i)).size();
			Vector bucket = (Vector) orderData.sortedBuckets
					.elementAt(i);
			// Only each bucket's first form is compared, so a bucket counts as having this type by
			// its leading entry.
			if (((Piece) bucket.elementAt(0)).type == lastType) {
				if (selectedItem >= bucketSize) {
					selectedItem = bucketSize - 1;

				}
				selectedForm = (Piece) bucket.elementAt(selectedItem);
				selectedForm.activate();
				lastType = selectedForm.type;
				System.out.println("selectOrderForm ->> one type  tableiD "
						+ selectedForm.tableId + " chairID " + selectedForm.chairId);
				selectedGroup = i;
				return;
			}
		}

		clampSelection();
	}

	/**
	 * Draws the visible window of the sorted buckets, one bucket per row and one form per cell,
	 * with rows and columns scrolled so the selection stays visible. Ends by restoring the
	 * full-screen clip.
	 */
	public final void drawOrderList(GraphicsWrapper graphics) {
		int selectBg = 0x84cac8;
		int cellBg = 0xf9d090;
		int lineColor = 0xa66506;
		int borderColor = 0xfffdde;
		if (orderData.sortedBuckets == null)
			return;
		int gridWidth = cols * cellWidth;
		int startRow = 0;
		ByteUtils.drawLabel( 0 ,
				owner.messages[7], gridLeft, gridTop,
				36);
		if (selectedGroup >= rows) {
			owner.resources.drawFrame(graphics, 85, 3, 4, gridLeft
					+ gridWidth, gridTop);
			// Scrolls so the selected group is the last visible row: with 4 rows and selectedGroup
			// 5, rows 2 to 5 are drawn, shifted up by 2 cell heights.
			startRow = selectedGroup - rows + 1;
		}
		// A second frame is drawn at the bottom edge while more buckets exist than rows and the
		// selection is not on the last bucket.
		if (orderData.sortedBuckets.size() > rows
				&& selectedGroup != orderData.sortedBuckets.size() - 1) {
			owner.resources.drawFrame(graphics, 85, 3, 5, gridLeft
					+ gridWidth, gridTop + innerHeight);
		}

		int endRow = startRow + rows;
		if (endRow > orderData.sortedBuckets.size())
			endRow = orderData.sortedBuckets.size();
		for (int i = startRow; i < endRow; i++) {
			Vector bucket = (Vector) orderData.sortedBuckets.elementAt(i);
			int rowY = gridTop + i * cellHeight;
			if (selectedGroup >= rows) {
				rowY = rowY - (selectedGroup - rows + 1) * cellHeight;
			}

			if (selectedGroup == i) {

				graphics.setColor(selectBg);
			} else {

				graphics.setColor(cellBg);
			}
			graphics.fillRect(originX + padding, rowY, listWidth - padding * 2,
					cellHeight);
			// In the selected row the cells shift left so the selected item stays in the last
			// column; with 4 columns and selectedItem 5 they move 2 cell widths.
			if (selectedItem >= cols && i == selectedGroup) {
				owner.resources.drawFrame(graphics, 85, 3, 1, gridLeft,
						rowY + cellHeight / 2);
			}
			if (bucket.size() > cols) {
				if (i == selectedGroup) {
					if (selectedItem != bucket.size() - 1) {
						owner.resources.drawFrame(graphics, 85, 3, 0, gridLeft + gridWidth,
								rowY + cellHeight / 2);
					}
				} else {
					owner.resources.drawFrame(graphics, 85, 3, 2, gridLeft + gridWidth,
							rowY + cellHeight / 2);
				}
			}

			for (int j = 0; j < bucket.size(); j++) {
				int x = gridLeft + j * cellWidth;
				int y = gridTop + i * cellHeight;
				if (selectedItem >= cols && i == selectedGroup) {
					x = x - (selectedItem - cols + 1) * cellWidth;
				}

				if (selectedGroup >= rows) {
					y = y - (selectedGroup - rows + 1) * cellHeight;
				}
			
				// The highlight frame is drawn before the visibility test, so it is centred on the
				// selected cell's shifted position.
				if (i == selectedGroup && j == selectedItem) {
					int w = owner.resources.getFrameMetric( 58,
							2, 2, 2);
					int h = owner.resources.getFrameMetric( 58,
							2, 2, 3);
					owner.resources.drawFrame(graphics, 58,
							2, 2, x + cellWidth / 2 - w / 2, y + cellHeight / 2
									- h / 2);
				}
				// Only cells whose shifted position lies inside the cols-by-rows grid are drawn,
				// together with a level frame taken from orderData.levelOf for the form's table.
				if (x >= gridLeft && x <= gridLeft + (cols - 1) * cellWidth
						&& y >= gridTop
						&& y <= gridTop + (rows - 1) * cellHeight) {
					int cx = x + cellWidth / 2;
					int cy = y + cellHeight / 2;
					Piece form = (Piece) bucket.elementAt(j);
					form.draw(graphics, cx, cy);
					owner.resources.drawFrame( graphics, 85, 5,
							orderData.levelOf(form.tableId), cx,
							cy);
				}
			}
		}

		int count = 0;
		// Separators go between visible rows only. Each is a light line over the row width plus a
		// dashed line of 2-pixel dashes every 4 pixels across the grid.
		for (int i = startRow; i < endRow - 1; i++) {
			count = count + 1;
			int yLine = gridTop + count * cellHeight;
			graphics.setColor(borderColor);
			graphics.drawLine(originX + padding, yLine,
					listWidth - padding * 2, yLine);
			int x1 = gridLeft - 6;
			graphics.setColor(lineColor);
			while (x1 < gridLeft + gridWidth) {
				x1 += 4;
				graphics.drawLine(x1, yLine, x1 + 2, yLine);
			}
		}
		graphics.setClipRect( 0, 0,
				owner.screenWidth, owner.screenHeight);
	}

	/**
	 * Draws the three units of currentRow with a cursor frame, plus any unit in flight. Needs
	 * itemGrid, which beginSummary builds on entering state 5.
	 */
	private void drawPicker(GraphicsWrapper graphics) {
		if (currentForm == null)
			return;
		int centerX = slotX + slotSpacing / 2;
		int labelY = popupY + (popupHeight - owner.resources.getFrameMetric(58,
				2, 0, 3)) / 2;
		// Three slots share the popup width minus 26. For example, popupWidth 115 gives a step of 29.
		int slotStep = (popupWidth -26)/3;
		// If the cursor sits on an empty column it steps right, wrapping, at most twice, so it
		// rests on a filled column when one exists in this row.
		if (currentCol >= 3 || itemGrid[currentRow][currentCol] == null) {
			currentCol++;
			if (currentCol >= 3)
				currentCol = 0;
			if (itemGrid[currentRow][currentCol] == null)
				currentCol++;
			if (currentCol >= 3)
				currentCol = 0;
			if (itemGrid[currentRow][currentCol] == null)
				currentCol++;
		}
		owner.resources.drawFrame( graphics, 58,
				2, 0, 13 + slotStep * currentCol - 2, labelY - 2);

		for (int i = 0; i < 3; i++) {
			if (itemGrid[currentRow][i] != null) {
				itemGrid[currentRow][i].draw(graphics,
						13 + slotStep * i + 12, labelY + 12);
			}
		}

		// item flying from its slot towards the panel
		if (pendingTimer > 0) {
			// Offsets scale with pendingTimer / stepDelay: at 2 the unit is drawn on its slot, and
			// at 1 it is halfway to the point near slotX and rowY.
			int offsetX = (centerX - (13 + slotStep * pendingCol + 12))
					* pendingTimer / stepDelay;
			int targetY = rowY + 5;
			int offsetY = (targetY - (labelY + 12)) * pendingTimer / stepDelay;
			itemGrid[currentRow][pendingCol].draw(graphics, centerX
					- offsetX, targetY - offsetY);
		}
	}

	/**
	 * Fills a bar whose width grows 10 pixels per elapsed tick behind the message text.
	 */
	private void drawMessage(GraphicsWrapper graphics) {
		graphics.setColor(0xaa00aa);
		graphics.fillRect(20, 120, elapsed * 10, 100);
		graphics.setColor(0xff);
		ByteUtils.drawLabel( 0, message, 20, 120, 0);
	}

	/**
	 * Sets up a 10-frame slide: slideStep is 80 / 2 / 9 = 4, and slideY starts a quarter dialog
	 * above mid-panel. A finished order is handed to the panel as a copy, and the counts are
	 * refreshed.
	 */
	private void prepareSlide() {
		dialogWidth = 100;
		dialogHeight = 80;
		animFrame = 0;
		animFrames = 10;
		slideStep = dialogHeight / 2 / (animFrames - 1);
		slideY = owner.panel.layout[3] / 2 - dialogHeight / 4
				+ animFrame * slideStep;
		if (finished) {
			owner.panel.addHolder( (Piece) currentForm.copy());
			orderData.updateCounts();
			if (owner.tutorialMode)
				owner.hintShown = true;
		}
		input.setPair(0, 0);
	}

	/**
	 * Ends the slide after animFrames ticks. An earlier match chains into the next order, or
	 * closes when none remains. An unfinished order charges totalCost, and a finished one warns
	 * when the panel is full. All outcomes except the chained match go through clearOrder.
	 */
	private void animateExit() {
		animFrame++;
		if (animFrame >= animFrames) {
			if(hasMatch)
			{ 
				
				if(findMatch())
				{
					applyMatch();
					return;
				}
				else
				{
					clearOrder();
					showStars= false;
					return;
				}
			}
			if (!finished) {
				if (totalCost > 0) {
					player.subtractPoints(totalCost);
				}
				
				if (owner.tutorialMode) {
					owner.markItem(9);
				}
			} else {
				if (owner.tutorialMode)
					owner.markItem(10);
				if(owner.panel.isFull()){
					owner.panel.showDialog( 5);
				}
			}
			clearOrder();
		}
	}

	private void drawSlideIn(GraphicsWrapper graphics) {
		int centerX = owner.screenWidth / 2;
		// slideY grows by animFrame * slideStep on each render, so the form accelerates. For a
		// finished form it is capped at screen mid-height.
		slideY += animFrame * slideStep;
		ByteUtils.drawBorder(graphics, (owner.screenWidth - dialogWidth) / 2,(owner.screenHeight - dialogHeight) / 2 + 5, dialogWidth, dialogHeight , 0x50, 0x15, 0x15, true, false);
		if (finished) {
			graphics.setClipRect(
					(owner.screenWidth - dialogWidth) / 2,
					(owner.screenHeight - dialogHeight) / 2, dialogWidth,
					dialogHeight);
			int maxY = owner.screenHeight / 2;
			if (slideY > maxY)
				slideY = maxY;
			currentForm.draw(graphics, centerX, slideY);
			graphics.setClipRect( 0, 0,
					owner.screenWidth, owner.screenHeight);
			if (showStars) {
				Renderer.getInstance().drawFrame(graphics, 75, 0, animFrame,
						(owner.screenWidth - dialogWidth) / 2,
						(owner.screenHeight - dialogHeight) / 2);
				Renderer.getInstance().drawFrame(graphics, 75, 1, animFrame,
						(owner.screenWidth + dialogWidth) / 2,
						(owner.screenHeight - dialogHeight) / 2);
				Renderer.getInstance().drawFrame(graphics, 75, 2, animFrame,
						(owner.screenWidth - dialogWidth) / 2,
						(owner.screenHeight + dialogHeight) / 2);
				Renderer.getInstance().drawFrame(graphics, 75, 3, animFrame,
						(owner.screenWidth + dialogWidth) / 2,
						(owner.screenHeight + dialogHeight) / 2);
			}
		} else {
			// An unfinished form is clipped to the top three quarters of the dialog.
			graphics.setClipRect(
					(owner.screenWidth - dialogWidth) / 2,
					(owner.screenHeight - dialogHeight) / 2, dialogWidth,
					dialogHeight*3/4);
			currentForm.draw(graphics, centerX, slideY);
			graphics.setClipRect( 0, 0,
					owner.screenWidth, owner.screenHeight);
		}
	}

	/**
	 * Marks the slots the current form needs. Blocks sharing property 0 form one row group, and a
	 * change of that property starts the next group. Each block sets slotState at its row and
	 * column properties to -1. The grid is then rebuilt from the menus.
	 */
	private void buildGrid() {
		finished = false;
		placedOk = true;
		rowCounts = new int[4];
		rowTotals = new int[4];

		int row = 0;
		formItems = currentForm.blocks;

		slotState = new int[4][3];

		// Reads formItems[0], so the form needs at least one block.
		int i = formItems[0].getProperty(0);
		for (int j = 0; j < formItems.length; j++) {
			if (i == formItems[j].getProperty(0)) {
				slotState[i][formItems[j].getProperty(2)] = -1;
				rowCounts[row]++;
				rowTotals[row]++;
			} else {
				i = formItems[j].getProperty(0);
				slotState[i][formItems[j].getProperty(2)] = -1;
				row++;
				rowCounts[row]++;
				rowTotals[row]++;
			}
		}
		rebuildItems();
	}

	/**
	 * Rebuilds the 4-by-3 picker grid. Row 3 holds three new units, one per column. Main menu
	 * units with a nonzero count go to the cell given by properties 0 and 2, and itemIndexGrid
	 * records their index. When two units share a cell, the one with the lower count is kept.
	 */
	private void rebuildItems() {
		Placeable[] items = menu.occupants;
		int[] counts = menu.primaryCounts;

		itemGrid = new TileUnit[4][3];
		itemIndexGrid = new int[4][3];

		itemGrid[3][0] = new TileUnit(3, 0);
		itemGrid[3][1] = new TileUnit(3, 1);
		itemGrid[3][2] = new TileUnit(3, 2);

		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && counts[i] != 0) {
				int row = items[i].getProperty(0);
				int col = items[i].getProperty(2);
				if (itemGrid[row][col] == null) {
					itemGrid[row][col] = (TileUnit) items[i];
					itemIndexGrid[row][col] = i;
				} else {
					// A cell held by a side-menu unit (index 10 or more) gives way to the
					// main-menu unit.
					if (itemIndexGrid[row][col] >= 10) {
						itemGrid[row][col] = (TileUnit) items[i];
						itemIndexGrid[row][col] = i;
					} else if (counts[itemIndexGrid[row][col]] == 0) {
						itemGrid[row][col] = null;
					} else if (counts[i] < counts[itemIndexGrid[row][col]]) {
						itemGrid[row][col] = (TileUnit) items[i];
						itemIndexGrid[row][col] = i;
					}
				}
			}
		}

		if (sideMenu == null)
			return;
		Placeable[] sideItems = sideMenu.occupants;
		int[] sideCounts = sideMenu.primaryCounts;
		// Side-menu units are placed after the main menu. They replace any main-menu unit in their
		// cell, and among side units the lower count wins. Indices are stored with 10 added.
		for (int i = 0; i < sideItems.length; i++) {
			if (sideItems[i] != null && sideCounts[i] != 0) {
				int row = sideItems[i].getProperty(0);
				int col = sideItems[i].getProperty(2);
				if (itemGrid[row][col] == null) {
					itemGrid[row][col] = (TileUnit) sideItems[i];
					itemIndexGrid[row][col] = i + 10;
				} else {
					if (itemIndexGrid[row][col] - 10 < 0) {
						itemGrid[row][col] = (TileUnit) sideItems[i];
						itemIndexGrid[row][col] = i + 10;
					} else if (sideCounts[i] < sideCounts[itemIndexGrid[row][col] - 10]) {
						itemGrid[row][col] = (TileUnit) sideItems[i];
						itemIndexGrid[row][col] = i + 10;
					}
				}
			}
		}
	}

	/**
	 * Finds the first unserved, unclaimed table order whose blocks, except the last, each match
	 * a main menu unit that no earlier block took. The position is stored in matchTable and matchChair.
	 */
	public final boolean findMatch() {
		hasMatch = false;
		if(owner.panel.isFull())
		{
			owner.panel.showDialog( 5);
			return hasMatch;
		}
		if (orderData.activeCount == 0)
			return hasMatch;
		
		for (int t = 0; t < orderData.tables.length; t++) {
			if (orderData.tables[t] == null)
				continue;
			for (int i = 0; i < orderData.tables[t].length; i++) {
				if(orderData.tables[t][i].served || orderData.tables[t][i].claimed )
					continue;
				
				int itemsCount = orderData.tables[t][i].getBlockCount() - 1;
				boolean[] matched = null;
				matched = new boolean[itemsCount];
				int menuCount = menu.occupants.length;
				
				Placeable[] items = menu.occupants;
				int[] counts = menu.primaryCounts;
				// units already given to earlier blocks of this order
				int[] used = new int[menuCount];
				
				for (int j = 0; j < itemsCount; j++) {
					TileUnit target = orderData.tables[t][i].blocks[j];
					for (int k = 0; k < menuCount; k++) {
						if(items[k] == null)
							continue;
						if(counts[k] <= used[k] )
							continue;
						if (target.accepts(items[k])) {
							used[k]++;
							matched[j] = true;
							break;
						}
					}
				}
				boolean all = true;
				for (int m = 0; m < itemsCount; m++) {

					if (!matched[m]) {
						all = false;
					}
				}
				if (all) {
					matchTable = t;
					matchChair= i;
					hasMatch = true;
					return hasMatch;
				}
			}
		}
		return hasMatch;
	}
	
	/**
	 * Serves the order found by findMatch by removing one accepting main-menu unit per block
	 * except the last. The table order itself becomes currentForm and is shown finished in state
	 * 8. Needs matchTable and matchChair from a successful findMatch.
	 */
	public final void applyMatch()
	{

		int itemsCount = orderData.tables[matchTable][matchChair].getBlockCount() - 1;

		int menuCount = menu.occupants.length;
		
		Placeable[] items = menu.occupants;
		int[] counts = menu.primaryCounts;
		
		for (int j = 0; j < itemsCount; j++) {
			TileUnit target = orderData.tables[matchTable][matchChair].blocks[j];
			for (int k = 0; k < menuCount; k++) {
				if(items[k] == null)
					continue;
				// Unlike findMatch, this loop tracks no per-order usage; it relies on the count
				// checked here for each unit.
				if(counts[k] ==0 )
					continue;
				if (target.accepts(items[k])) {
					
					menu.removeActiveUnit(k);
					break;
				}
			}
		}
		
		finished = true;
		currentForm = orderData.tables[matchTable][matchChair];
		currentForm.setVariant(1);
		setState(8);
	}

	/**
	 * Each of four key codes moves the group or the item by one, and clampSelection then keeps
	 * both in range and selects the form under them.
	 */
	public final void handleNav() {
		if (input.isKeyPressed( 131072)) {
			selectedGroup--;
			clampSelection();
			return;
		}
		if (input.isKeyPressed( 262144)) {
			selectedGroup++;
			clampSelection();
			return;
		}
		if (input.isKeyPressed( 524288)) {
			selectedItem--;
			clampSelection();
			return;
		}
		if (input.isKeyPressed( 1048576)) {
			selectedItem++;
			clampSelection();
			return;
		}

	}

	/**
	 * Runs on entering state 5: builds the slot grid, then starts a new order with eight empty
	 * result slots and zero cost.
	 */
	private void beginSummary() {
		buildGrid();
		resultItems = new Placeable[8];
		totalCost = 0;
		if (owner.tutorialMode)
			owner.markItem(19);
	}

	/**
	 * Moves the picker cursor between filled columns, starts a pick on action, or abandons the
	 * order. Moving left stops at column 0 first and wraps to 2 only while skipping empty cells;
	 * moving right mirrors this.
	 */
	private void handleSelection() {
		if (input.isKeyPressed( 524288)) {
			currentCol--;
			if (currentCol < 0)
				currentCol = 0;
			if (itemGrid[currentRow][currentCol] == null) {
				currentCol--;
				if (currentCol < 0)
					currentCol = 2;
				if (itemGrid[currentRow][currentCol] == null)
					currentCol--;
				if (currentCol < 0)
					currentCol = 2;
				if (itemGrid[currentRow][currentCol] == null)
					currentCol--;
			}
		} else if (input.isKeyPressed( 1048576)) {
			currentCol++;
			if (currentCol >= 3)
				currentCol = 2;
			if (itemGrid[currentRow][currentCol] == null) {
				currentCol++;
				if (currentCol >= 3)
					currentCol = 0;
				if (itemGrid[currentRow][currentCol] == null)
					currentCol++;
				if (currentCol >= 3)
					currentCol = 0;
				if (itemGrid[currentRow][currentCol] == null)
					currentCol++;
			}
		}
		if (input.isActionPressed()) {
			// A new pick starts only when none is in flight, so repeated presses cannot queue
			// picks.
			if (formItems != null && pendingTimer == 0) {
				pendingTimer = stepDelay + 1;
				pendingCol = currentCol;
				return;
			}
		} else if (input.isKeyPressed( 32768)) {
			// Abandoning charges what was already picked, refreshes the panel's match flags, and
			// re-checks the first table in the tutorial before returning the panel to state 2.
			if (totalCost > 0) {
				player.subtractPoints(totalCost);
				owner.panel.updateMatchFlags(false);
				if (owner.tutorialMode &&  owner.panel.tableManager.occupiedCount != 0) {
					owner.panel.checkTileMatch(owner.panel.tableManager.tables[0][0], false) ;
				}
			}
			clearOrder();
			reset();
			owner.panel.setState(2);
		}
	}

	/**
	 * Browses the order list. Action on a selected form tries it against the panel's match flags
	 * and moves to state 4 either way. Without a match, currentForm is null and state 4 closes the
	 * overlay once it has shrunk.
	 */
	private void handleMenuInput() {
		handleNav();
		if (input.isActionPressed()) {
			

			if (selectedForm != null) {
				
				owner.panel.hoverTile = (Piece) selectedForm.copy();
				
				if( owner.panel.updateMatchFlags(true))
				{ 
					startForm(selectedForm);
					selectedForm = null;
					owner.panel.hoverTile = null;
					owner.panel.matchedSlots = null;
				}
				else
				{
					currentForm = null;
				}
				setState(4);
				selectedItem = 0;
				selectedItem = 0;
				return;
			}
		}

		if (input.isKeyPressed( 32768)) {
			clearOrder();
			reset();
			owner.panel.setState(2);
		}
	}

	/**
	 * Commits a pick when pendingTimer reaches 1. The pick counts as placed only if the chosen
	 * column is a still-needed slot in currentRow. Rows 0 to 2 consume the unit from its menu, and
	 * row 3 uses the fixed price table. The price is added even for a wrong pick.
	 */
	private void processPick() {
		if (pendingTimer == 1) {
			pendingTimer = 0;
			placedOk = false;
			if (itemGrid[currentRow][pendingCol] == null) {
				placedOk = false;
			} else {
				for (int i = 0; i < 3; i++) {
					if (slotState[currentRow][i] == -1 && pendingCol == i)
						placedOk = true;
				}
				if (placedOk) {
					slotState[currentRow][pendingCol] = 1;
				}
				if (currentRow != 3) {
					if (itemGrid[currentRow][pendingCol] != null) {
						int index = itemIndexGrid[currentRow][pendingCol];
						if (index >= 10) {
							totalCost += ((TileUnit) sideMenu.occupants[index - 10]).price();
							sideMenu.removeActiveUnit(index - 10);
							// Once the side board is emptied it is dropped, so rebuildItems uses
							// only the main menu.
							if (sideMenu.isBoardEmpty())
								sideMenu = null;
						} else {
							totalCost += ((TileUnit) menu.occupants[index]).price();
							menu.removeActiveUnit(index);
						}
						rebuildItems();
					}
				} else {
					totalCost += TileUnit.PRICES [3][pendingCol];
				}
			}
			if (placedOk) {
				// When a row's picks are done the cursor moves to the next row and shifts right to
				// a filled column if needed. Finishing row 3 goes to state 6. A wrong pick goes to
				// state 6 at once, leaving -1 slots that checkComplete reports as unfinished.
				rowCounts[currentRow]--;
				if (rowCounts[currentRow] <= 0) {
					currentRow++;
					if (currentRow < 4 && itemGrid[currentRow][currentCol] == null) {
						currentCol++;
						if (currentCol >= 3)
							currentCol = 0;
						if (itemGrid[currentRow][currentCol] == null)
							currentCol++;
						if (currentCol >= 3)
							currentCol = 0;
					}
					if (owner.tutorialMode) {
						if (currentRow == 1)
							owner.markItem(21);
						else if (currentRow == 2)
							owner.markItem(22);
						else if (currentRow == 3)
							owner.markItem(23);
					}
					if (currentRow >= 4) {
						setState(6);
						return;
					}
				}
			} else {
				setState(6);
				if (owner.tutorialMode)
					owner.markItem(24);
			}
		} else if (pendingTimer > 0) {
			pendingTimer--;
		}
		
	}

	/**
	 * The order is finished only if no slot is still -1. Either way the overlay moves on to the
	 * exit slide.
	 */
	private void checkComplete() {
		finished = true;
		for (int i = 0; i < slotState.length; i++) {
			for (int j = 0; j < slotState[0].length; j++)
				if (slotState[i][j] == -1)
					finished = false;
		}

		setState(8);
	}

	/**
	 * Counts ticks while the message shows and moves to the exit slide on tick 21.
	 */
	private void waitTick() {
		elapsed++;
		if (elapsed > 20)
			setState(8);
	}
}
