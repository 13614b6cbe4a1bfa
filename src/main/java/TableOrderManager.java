/*
 * Keeps a fixed array of tables, each an array of order Pieces with its own countdown, and the
 * per-type queues a player chooses from. In mode 1, update counts ticks toward game.tableInterval
 * and then spawns a table through newDishes (a weighted random pick) and addTable. It also ages
 * every table and removes expired ones, and it steps the phase value that drawTimers animates. In
 * other modes it ticks one chair per table and tightens the countdowns of chairs that accept a
 * chair that has run out. addTable and removeTable keep tables, timeLeft, rankList and
 * occupiedCount in step, and both end by rebuilding the buckets and counts.
 */
import java.util.Vector;

public final class TableOrderManager {
	private GameScreen3 game;
	private GameCanvas keyState;
	private Renderer renderer;
	/**
	 * occupiedCount tracks non-null tables. activeCount is overwritten by updateCounts, so the
	 * increment in addTable only matters until that call.
	 */
	public int occupiedCount,activeCount;
	public int servedCount;
	
	public boolean paused;
	/**
	 * Copied from panel.touched on each mode 1 update; updatePaused only lets paused become true
	 * while this is set.
	 */
	private boolean ready;
	private int tickCounter;
	private int mode;
	/**
	 * One row per pattern; each entry plus 3 is the Piece type created. The rows hold 2, 4 and 9
	 * slots.
	 */
	private byte plates[][]={{0,3},{0,3,6,7},{0,1,2,3,4,5,6,7,8} };
	private int weights[],weightCount;
	/**
	 * Set when a chair's countdown runs out. While it is non-null, the non-mode-1 branch of update
	 * skips all ticking.
	 */
	private Piece pendingDish;
	public Piece tables[][];
	/**
	 * Counted in update ticks, 16 per second as levelOf reads them.
	 */
	public int timeLeft[];
	public CellBoard panel;
	private int patternIndex;
	public int slotCount;
	/**
	 * 0 means idle. A positive value counts up after newDishes and a negative one counts down
	 * after a table expires; drawTimers uses the magnitude as a frame index.
	 */
	public int phase;
	public boolean closed;
	public Vector sortedBuckets;
	/**
	 * Holds one int[]{tableId} per table in the order the tables were added; refreshSortedList
	 * walks it in that order.
	 */
	private Vector rankList;
	private Vector buckets;
	public TableOrderManager(final GameScreen3 game, final CellBoard panel, final int mode, final int tableCount, final int n2, final int n3) {
		this.phase = 0;
		this.game = game;
		this.keyState = game.canvas;
		this.panel = panel;
		this.renderer = Renderer.getInstance();
		this.mode = mode;
		this.tables = new Piece[tableCount][];
		this.timeLeft = new int[tableCount];
		this.rankList = new Vector();
		this.occupiedCount = 0;
		this.keyState = game.canvas;
		this.paused = false;
		this.ready = false;
		this.pendingDish = null;
		// Only the first weightCount-1 shares are stored. With weightCount 4 they are 25, 25 and
		// 25, leaving the last slot the 24 values 75..99 of the roll.
		this.weightCount = Piece.SHAPES.length - 3;
		this.weights = new int[this.weightCount];
		for (int i = 0; i < this.weightCount - 1; ++i) {
			this.weights[i] = 100 / this.weightCount;
		}
	}
	
	public final void setPattern(final int patternIndex) {
		this.patternIndex = patternIndex;
		// Only mode 1 resizes weights to the chosen pattern's slot count; other modes keep the
		// constructor's weights.
		if (this.mode == 1) {
			this.weightCount = this.plates[this.patternIndex].length;
			this.weights = new int[this.weightCount];
			for (int i = 0; i < this.weightCount - 1; ++i) {
				this.weights[i] = 100 / this.weightCount;
			}
		}
	}
	
	public final Piece[] newDishes(final int count) {
		Piece[] dishes;
		if (this.game.tutorialMode) {
			(dishes = new Piece[1])[0] = new Piece(this.game, 3, 1);
		} else {
			dishes = new Piece[count];
			for ( int s=0;s < count;s++) {
				// Picks a weighted slot from the current pattern; the +3 skips the first three
				// Piece.SHAPES entries, matching weightCount = SHAPES.length - 3 in the constructor.
				final int index = this.plates[this.patternIndex][this.pickWeightedIndex()] + 3;
				dishes[s] = new Piece(this.game, index, 1);
			}
		}
		// Starts the positive phase animation that update advances and drawTimers shows.
		this.phase = 1;
		return dishes;
	}
	
	/**
	 * Roulette pick over weights[], then rebalances so the picked slot becomes less likely and the
	 * others more likely. The last slot has no stored weight; it takes whatever of 0..99 the first
	 * weightCount-1 weights leave over.
	 */
	private int pickWeightedIndex() {
		int i = GameCanvas.randomInt(100);
		int j=0;
		int total = 0;
		// If the roll passes every stored share, j ends at weightCount-1 and total holds the sum
		// of the stored shares. For example, weights {25,25,25} with a roll of 80 give j 3 and
		// total 75.
		for (; j < this.weightCount - 1; ++j) {
			total += this.weights[j];
			if (i < total) {
				break;
			}
		}
		int change = 0;
		// The shift amount is 100/weightCount/weightCount, raised to at least weightCount. With weightCount 4: 100/4/4
		// = 6, which already exceeds 4, so it stays 6.
		if ((change = 100 / this.weightCount / this.weightCount) < this.weightCount) {
			change = this.weightCount;
		}
		// k is the chosen slot's current share. For the last slot it is derived as 99 minus the
		// running total, because weights[weightCount-1] is never written.
		int k = (j == this.weightCount - 1) ? (99 - total) : this.weights[j];
		// A large share loses at least half of itself. With weightCount 4 and k 25, change grows
		// from 6 to 12, so the picked weight becomes 13 and each other stored weight gains 12/3 =
		// 4.
		if (k / 2 > change) {
			change = k / 2;
		}
		if (k > 0) {
			
			// The taken amount is spread over the other weightCount-1 stored slots, at least 1 each, so
			// the weights can drift above 100 in total. With weightCount 1 the loop below does nothing.
			int bonus=(this.weightCount == 1) ? change : (change / (this.weightCount - 1));
			if (bonus<=0) {
				bonus=1;
			}
			for ( int s=0;s < this.weightCount - 1;s++) {
				if (s == j) {
					// When the last slot was picked, s never equals j, so every stored weight
					// grows and the last slot's leftover share shrinks.
					this.weights[s] = (k>change?(k - change):0);
				} else {
					this.weights[s] += bonus;
				}
			}
		}
		// Prints the new weights to standard output.
		for (i = 0; i < this.weightCount - 1; ++i) {
			System.out.print("  " + this.weights[i]);
		}
		return j;
	}
	
	public final void addTable(final Piece[] orders) {
		// The first free index takes the table. If none is free, the orders are dropped, but the
		// refresh and count steps below still run.
		for (int i = 0; i < this.tables.length; ++i) {
			if (this.tables[i] == null) {
				++this.occupiedCount;
				++this.activeCount;
				this.tables[i] = orders;
				this.rankList.addElement(new int[] {i});
				// Gives 60 to 99 seconds; for example, a roll of 15 gives 75 * 16 = 1200 ticks.
				final int duration = GameCanvas.randomInt(40) + 60;
				this.timeLeft[i] = duration * 16;
				// Each chair records its table and chair index; assignTable and the sorted buckets
				// look tables up through tableId.
				for (int j = 0; j < this.tables[i].length; ++j) {
					this.tables[i][j].setSeat(i, j);
				}
				break;
			}
		}
		this.refreshSortedList();
		this.game.panel.actor.reselectForm();
		this.updateCounts();
		this.game.advanceStop();
	}
	
	/**
	 * A table counts as active while at least one chair is neither served nor claimed.
	 */
	public final void updateCounts() {
		this.activeCount = 0;
		for (int i = 0; i < this.tables.length; ++i) {
			if (this.tables[i] != null) {
				int openChair = 0;
				for (int j = 0; j < this.tables[i].length; ++j) {
					if (this.tables[i][j] != null && !this.tables[i][j].served && !this.tables[i][j].claimed) {
						openChair = 1;
					}
				}
				if (openChair != 0) {
					++this.activeCount;
				}
			}
		}
		// Shows the panel and uses the active-table count as its frame.
		this.panel.reveal();
		this.panel.setFrame(this.activeCount);
	}
	
	/**
	 * Takes one tick off each live table per mode 1 update. An expiry removes the table and starts
	 * the negative phase animation.
	 */
	private void tickTimers() {
		for (int length = this.tables.length, i = 0; i < length; ++i) {
			if (this.tables[i] != null && --this.timeLeft[i] <= 0) {
				this.removeTable(i);
				this.phase = -1;
				if (this.game.tutorialMode) {
					this.tickCounter = 0;
					this.game.computeTableInterval();
				}
			}
		}
	}
	
	public final void removeTable(final int tableId) {
		if (this.tables[tableId] != null) {
			// In mode 1, holders pointing at claimed chairs are cleared first, and the actor's
			// current form is detached if it was seated here.
			if (this.mode == 1) {
				this.releaseClaimed(tableId);
				if (this.game.panel.actor!= null && this.game.panel.actor.currentForm != null && this.game.panel.actor.currentForm.tableId == tableId) {
					this.game.panel.actor.currentForm.setSeat(-1, -1);
				}
			}
			this.tables[tableId] = null;
			--this.occupiedCount;
			for (int i = 0; i < this.rankList.size(); ++i) {
				if (( (int[])this.rankList.elementAt(i))[0] == tableId) {
					this.rankList.removeElementAt(i);
				}
			}
			System.out.println("orderForms delete" + " tableID " + tableId);
		}
		// This runs even when the slot was already empty, so the buckets and counts are rebuilt on
		// every call in mode 1.
		if (this.mode == 1 && this.game.panel.actor != null) {
			this.game.panel.tableManager.refreshSortedList();
			this.game.panel.actor.reselectForm();
			this.game.panel.tableManager.updateCounts();
			
		}
	}
	
	public final void removeServedTables() {
		int i = 0;
		int j = 0;
		while (i < this.tables.length) {
			if (this.tables[i] != null) {
				final int length = this.tables[i].length;
				j = 0;
				// j counts served chairs, and the table goes only when every chair is served.
				for (int k = 0; k < length; ++k) {
					if (this.tables[i][k].served) {
						++j;
					}
				}
				if (j == length) {
					this.removeTable(i);
				}
			}
			++i;
		}
	}
	
	public final int levelOf(final int tableId) {
		int level = 2;
		final int secondsLeft;
		// Whole seconds left decide the level: under 30 gives 0, under 60 gives 1, otherwise 2.
		// For example, 800 ticks is 50 seconds, which gives 1.
		if ((secondsLeft = this.timeLeft[tableId] / 16) < 30) {
			level = 0;
		} else if (secondsLeft < 60) {
			level = 1;
		}
		return level;
	}
	
	public final int getTableCount() {
		return this.tables.length;
	}
	
	public final int getChairCount(final int tableId) {
		return this.tables[tableId].length;
	}
	
	public final void updatePaused() {
		if (!this.ready) {
			this.paused = false;
			return;
		}
		if (this.keyState.isActionPressed()) {
			if (this.ready) {
				this.paused = true;
			}
		} else if (this.keyState.isKeyPressed(32768)) {
			this.paused = false;
		}
	}
	
	public final void update(final Player2 player) {
		if (this.mode != 1) {
			if (this.tables != null && this.pendingDish == null) {
				boolean expired = false;
				int i = 0;
				while (i < this.tables.length) {
					if (this.tables[i] != null) {
						// only the first remaining chair of each table is ticked
						for (int j = 0; j < this.tables[i].length; ++j) {
							if (this.tables[i][j] != null) {
								this.tables[i][j].tick();
								if (this.tables[i][j].countdown <= 0) {
									expired = true;
									this.pendingDish = this.tables[i][j];
									this.tables[i][j] = null;
								}
								break;
							}
						}
						if (expired) {
							break;
						}
					}
					++i;
				}
				if (this.pendingDish == null) {
					return;
				}
				// Each accepting chair whose countdown is above the next target is pulled down,
				// and the targets step by 15. With a pending countdown of 0, the first such chair
				// gets 15 and the next gets 30.
				int nextCountdown = this.pendingDish.countdown + 15;
				for (int k = 0; k < this.tables.length; ++k) {
					if (this.tables[k] != null) {
						for (int l = 0; l < this.tables[k].length; ++l) {
							if (this.tables[k][l] != null && this.tables[k][l].accepts(this.pendingDish) && nextCountdown < this.tables[k][l].countdown) {
								this.tables[k][l].countdown = nextCountdown;
								nextCountdown += 15;
							}
						}
					}
				}
				return;
			}
		} else {
			this.panel.update();
			this.ready = this.panel.touched;
			++this.tickCounter;
			// In the tutorial, a table spawns only when none are seated and the hint has not been
			// shown. Otherwise a table spawns while segments remain, sized by currentSegmentTime.
			// The counter restarts in every case.
			if (this.tickCounter >= this.game.tableInterval) {
				if (this.game.tutorialMode) {
					if (this.occupiedCount == 0 && !this.game.hintShown) {
						this.addTable(this.newDishes(1));
					} else {
						this.tickCounter = 0 ;
					}
				} else if (this.game.segmentIndex < this.game.segmentCount) {
					this.addTable(this.newDishes(this.game.currentSegmentTime()));
					this.game.advanceSegment();
					this.game.computeTableInterval();
				}
				this.tickCounter = 0;
			}
			this.tickTimers();
			if (this.phase > 0) {
				++this.phase;
				// In the tutorial, the animations also mark item 12 when success reaches frame 5
				// and item 13 when expiry reaches frame -2, setting tutorialDone to match.
				if (this.phase == 5 && this.game.tutorialMode) {
					this.game.markItem(12);
					this.game.tutorialDone = true;
				}
			}
			if (this.phase < 0) {
				--this.phase;
				if (this.phase == -2 && this.game.tutorialMode) {
					this.game.markItem(13);
					this.game.tutorialDone = false;
				}
			}
		}
	}
	
	public final void drawPanel(final GraphicsWrapper g, final int[] camera) {
		this.panel.draw(g, camera);
	}
	
	public final void drawTimers(final GraphicsWrapper g, final int x, final int y) {
		if (this.phase > 0) {
			// The phase value is reset to 0 here once it passes the last frame of animation 0
			// (success) or 1 (expiry) of sprite 61; update only moves it while it is non-zero.
			if (this.phase < this.renderer.getFrameCount(61, 0)) {
				this.renderer.drawFrame(g, 61, 0, this.phase, x, y);
			} else {
				this.phase = 0;
			}
		}
		if (this.phase < 0) {
			if (this.phase > -this.renderer.getFrameCount(61, 1)) {
				this.renderer.drawFrame(g, 61, 1, -this.phase, x, y);
			} else {
				this.phase = 0;
			}
		}
	}
	
	public final void assignTable(final Piece dish) {
		int bestTime = -1;
		int tableId = dish.tableId;
		int chairId = dish.chairId;
		// The dish keeps the seat it already names if that chair still exists and is neither
		// served nor claimed; otherwise every table is searched.
		if (tableId == -1 || this.tables[tableId] == null || this.tables[tableId][chairId] == null || this.tables[tableId][chairId].served || this.tables[tableId][chairId].claimed) {
			tableId = -1;
			for (int i = 0; i < this.tables.length; ++i) {
				if (this.tables[i] != null) {
					for (int j = 0; j < this.tables[i].length; ++j) {
						// The first match is taken unconditionally (bestTime == -1). After that, a chair
						// wins only on a strictly smaller timeLeft, so ties keep the earlier
						// table.
						if (this.tables[i][j] != null && !this.tables[i][j].served && !this.tables[i][j].claimed&& dish.accepts(this.tables[i][j])&&(bestTime == -1 || this.timeLeft[i] < this.timeLeft[tableId])) {
							tableId = i;
							chairId = j;
							bestTime = this.timeLeft[i];
						}
					}
				}
			}
		}
		// When no open chair accepts the dish, nothing is claimed and the dish's seat is left as
		// it was.
		if (tableId != -1) {
			System.out.println("--->>>  set Cooked" + " tableId " + tableId + " chairId " + chairId);
			this.tables[tableId][chairId].claim();
			dish.setSeat(tableId, chairId);
		}
	}
	
	public final boolean needsDish() {
		if (this.game.tutorialMode) {
			return false;
		}
		// This is true only outside the tutorial, before closing, after the day length has elapsed
		// with all segments done, and when no table is seated or none has an open chair.
		if (!this.closed) {
			if (this.game.elapsedTicks >= this.game.dayLength) {
				if (this.game.isSegmentsDone()) {
					if (this.occupiedCount == 0 || this.activeCount == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public final void refreshSortedList() {
		System.out.println("*********  setUnCookedShowInforVector  **************");
		
		this.buckets=null;
	       this.buckets = new Vector();
			// There are nine buckets, indexed by Piece type minus 3, so chair types must fall in
			// 3..11.
			for (int j = 0; j < 9; ++j) {
				final Vector bucket = new Vector();
				this.buckets.addElement(bucket);
			}
		
		for (int k = 0; k <  this.rankList.size(); ++k) {
			int bucketIndex=0;
			final int[] ii = (int[]) this.rankList.elementAt(k);
			final int tableID = ii[0];
			System.out.println("rank " + k + " tableid " + tableID + " time " + this.timeLeft[tableID]);
			if (this.tables[tableID] != null) {
				for (int j = 0; j < this.tables[tableID].length; ++j) {
					final Piece p= this.tables[tableID][j];
					// Every chair gets variant 1, but only chairs that are neither served nor
					// claimed are queued; the others are only logged.
					p.setVariant(1);
					if (p.served || p.claimed) {
						bucketIndex= p.type - 3;
						if (p.served) {
							System.out.println("j: " + j + " << finish >>   swan id " + (bucketIndex + 3));
						} else {
							System.out.println("j: " + j + " [[ isCooked ]] swan id " + (bucketIndex + 3));
						}
					} else {
						bucketIndex= p.type - 3;
						final Vector bucket = (Vector) this.buckets.elementAt(bucketIndex);
						boolean inserted = false;
						
						
						// inserted stops further inserts, so a chair goes before the first queued
						// chair whose table has more time left. Each bucket therefore runs from
						// least to most time, and ties keep rankList order.
						for (int pos = 0; pos < bucket.size(); ++pos) {
							if (!inserted) {
								final Piece queued = (Piece) bucket.elementAt(pos);
								if (this.timeLeft[tableID] < this.timeLeft[queued.tableId]) {
									bucket.insertElementAt(p, pos);
									inserted = true;
								}
							}
						}
						if (!inserted) {
							bucket.addElement(p);
						}
						System.out.println("j: " + j + "   unCooked     swan id " + (bucketIndex + 3));
					}
				}
			}
		}
		this.sortedBuckets=null;
	    this.sortedBuckets = new Vector();
		// Empty buckets are dropped, so a position in sortedBuckets does not equal a type.
		for (int i = 0; i < 9; ++i) {
			final Vector bucket = (Vector) this.buckets.elementAt(i);
			if (bucket.size() != 0) {
				this.sortedBuckets.addElement(bucket);
			}
		}
	}
	
	private void retargetHolder(final Piece dish, final int tableId, final int newTableId, final int newChairId) {
		// At most one holder is moved per call: the first that accepts the dish and points at the
		// given table.
		for (int i = 0; i < this.game.panel.maxHolders; ++i) {
			final Piece holder;
			if ((holder = this.game.panel.holders[i]) != null && holder.accepts(dish) && holder.tableId == tableId) {
				holder.setSeat(newTableId, newChairId);
				break;
			}
		}
	}
	
	private void releaseClaimed(final int tableId) {
		for (int i = 0; i < this.tables[tableId].length; ++i) {
			// Each chair that is claimed but not served sends one matching holder to table -1,
			// chair 0.
			if (!this.tables[tableId][i].served && this.tables[tableId][i].claimed) {
				this.retargetHolder(this.tables[tableId][i], this.tables[tableId][i].tableId, -1, 0);
			}
		}
	}
}
