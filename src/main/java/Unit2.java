/**
 * A placeable station on a 24-pixel tile grid that links to a ready tile from the player and
 * counts down a five-slot queue of timers. Stage 0 is idle, 1 is linked and animating, and 2 is
 * busy, where update can deliver pieces to the player. Mode changes the behaviour: mode 2 flushes
 * the player when idle and moves the player every tick, and mode 1 consumes queue entries as their
 * timers finish. attach must run before update, tick or render, because those use the board, the
 * player and the world. render draws the body, the board and, while timers exist, a progress bar
 * and item count.
 */
public final class Unit2 implements Placeable {


    public int itemCount;
    public boolean finished;

    private int mode;
    private int stage;
    /**
     * Null until the first link. timers[0] is the head entry, compared against duration.
     */
    private int[] timers;
    private Placeable target;

    private int frame;
    private int age;
    private int tileX;
    private int tileY;
    private int pixelX;
    private int pixelY;
    private int[] bounds;
    private int[][] shape;

    private GameScreen3 world;
    private Player2 player;

    public int duration;
    public CellBoard board;

    public final Placeable copy() {
        // copy and newInstance both return null.
        return null;
    }

    public final Placeable newInstance() {
        return null;
    }

    /**
     * camera[6] and camera[7] are subtracted as the view origin. The unit body is drawn only when it is
     * on screen, but its board is always drawn.
     */
    public final void render(GraphicsWrapper g, int[] camera) {
        int drawX = this.pixelX - camera[6];
        int drawY = this.pixelY - camera[7];
        if (!GameCanvas.isOutside(this.pixelX, this.pixelY, this.shape, camera)) {
            Renderer.getInstance().draw(g, this.frame, drawX, drawY, this);
        }
        this.board.draw(g, camera);
        // In modes 0 and 1 age is cleared on each render, so it counts ticks since the last frame
        // drawn.
        if (this.mode == 0 || this.mode == 1) {
            this.age = 0;
        }

        if (this.timers != null) {
            if (this.mode == 0) {
                int offsetX = 1 - camera[6];
                int offsetY = 15 - camera[7];
                ((TileUnit)this.target).draw(g, this.pixelX + 12 + offsetX, this.pixelY - 12 + offsetY);
            }
            this.world.panel.drawProgressBar(g, drawX - 6, drawY - 10, 30, this.timers[0], this.duration, 58, 5);
            g.setColor(16711680);
            // The queued item count is drawn 10 pixels right of and 18 pixels above the unit's
            // pixel position.
            ByteUtils.drawLabel(0, "" + this.itemCount, this.pixelX - camera[6] + 10, this.pixelY - 18 - camera[7], 33);
        }
    }

    public final int getTypeCode() {
        // The type code is 2. Its two values are mode at index 0 and stage at index 1, read by
        // getProperty and written by setValue.
        return 2;
    }

    public final int getValueCount() {
        return 2;
    }

    public final int getProperty(int index) {
        int value = 0;
        switch (index) {
            case 0:
                value = this.mode;
                break;
            case 1:
                value = this.stage;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Runs only when the board has been touched, and acts on the action key. An idle unit in mode
     * 2 flushes the player. Other idle units link to the first ready slot. A busy unit fills
     * with its item count once the fit count reaches maxStack, then resets.
     */
    public final void update() {
        if (!this.board.touched) {
            return;
        }
        if (this.world.canvas.isActionPressed()) {
            this.board.triggerSelected();
            if (this.isIdle()) {
                if (this.mode == 2) {
                    this.player.flushAll();
                    return;
                }

                // itemCount and timers are set before the slot lookup, so they hold even when no
                // ready slot exists and target stays null.
                this.itemCount = this.player.readyCount();
                if (this.timers == null) {
                    this.timers = new int[5];
                }

                this.target = (TileUnit)this.player.firstReadySlot();
                if (this.target != null) {
                    this.player.selectReady();
                    this.linkTo(this.target);
                    this.duration = ((TileUnit)this.target).prepTicks();
                }
            } else if (this.isBusy()) {
                int fitCount = this.player.countFit(this.getLinked());
                // Pieces are delivered only when the fit count equals maxStack exactly. One piece
                // is added per queued item, then the unit resets to idle.
                if (fitCount == this.player.maxStack) {
                    for(int i = 0; i < this.itemCount; ++i) {
                        this.player.addPiece(this.getLinked());
                    }
                    this.reset();
                }
            }
        }
    }

    /**
     * The first link creates the five-slot timer queue. Later links queue up to five entries, and
     * extra links call showDialog(18) on the panel instead.
     */
    public final void addLinkedUnit(Placeable tile) {
        if (this.itemCount == 0) {
            this.linkTo(tile.copy());
            this.duration = ((TileUnit)tile).prepTicks();
            if (this.timers == null) {
                this.timers = new int[5];
            }
            this.timers[this.itemCount] = 0;
            this.itemCount = 1;
        } else if (this.itemCount < 5) {
            this.timers[this.itemCount] = 0;
            ++this.itemCount;
        } else {
            this.world.panel.showDialog(18);
        }
    }

    public final boolean accepts(Placeable tile) {
        return false;
    }

    public final void tick() {
        this.board.update();
        // Frames advance only while linked (stage 1). In any other stage the frame stays at 0.
        if (this.stage == 1) {
            ++this.frame;
        } else {
            this.frame = 0;
        }
        ++this.age;
        if (this.mode == 2) {
            // In mode 2 the player is moved by this unit's tile coordinates on every tick.
            this.player.moveBy(this.tileX, this.tileY);
        }
        // Cleared on each tick, so finished is true only on a tick where the head timer has
        // reached duration.
        this.finished = false;
        if (this.mode == 1) {
            if (this.itemCount != 0) {
                ++this.timers[0];
                if (this.timers[0] >= this.duration) {
                    this.finished = true;
                }
                if (this.finished) {
                    // In mode 1 a finished head entry is consumed: timers[1..4] shift into [0..3]
                    // and timers[4] keeps its value.
                    --this.itemCount;
                    for(int i = 0; i < 4; ++i) {
                        this.timers[i] = this.timers[i + 1];
                    }
                }
            }
        } else if (this.mode == 0) {
            if (this.itemCount != 0) {
                ++this.timers[0];
                if (this.timers[0] >= this.duration) {
                    this.finished = true;
                }
            }
        } else {
            // Any mode other than 0, 1 or 2 returns here with finished false.
            if (this.mode != 2) {
                return;
            }
            if (this.itemCount != 0) {
                ++this.timers[0];
                if (this.timers[0] >= this.duration) {
                    this.finished = true;
                }
            }
        }

    }

    public final void setPosition(int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        // Tile 3 maps to pixel 84, the centre of that 24-pixel tile.
        this.pixelX = this.tileX * 24 + 12;
        this.pixelY = this.tileY * 24 + 12;
    }

    public final void setValue(int index, int val) {
        switch (index) {
            case 0:
                this.mode = val;
                break;
            case 1:
                this.stage = val;
            default:
                break;
        }
    }

    public Unit2(int mode, int stage, int x, int y) {
        this.mode = mode;
        this.stage = stage;
        this.timers = null;
        this.frame = 0;
        this.age = 0;
        this.target = null;
        this.setPosition(x, y);
        // shape and bounds are computed once from the starting position. Later setPosition calls
        // do not refresh them.
        this.shape = GameCanvas.getBounds(this);
        this.bounds = GameCanvas.readRect(this);
    }

    public final void attach(GameScreen3 gameScreen, Player2 player, CellBoard board) {
        this.world = gameScreen;
        this.player = player;
        this.board = board;
        if (this.mode == 2) {
            // Mode 2 uses 300 ticks and other modes 50. Linking later replaces this with the
            // tile's prepTicks.
            this.duration = 300;
        } else {
            this.duration = 50;
        }
    }

    public final void linkTo(Placeable tile) {
        // attachTo marks the tile's display state and sets stage 1, then the tile is given variant
        // 2.
        this.attachTo(tile);
        ((TileUnit)this.target).variant = 2;
    }

    public final void attachTo(Placeable tile) {
        this.target = tile;
        ((TileUnit)this.target).displayState = 1;
        this.stage = 1;
    }

    public final Placeable getLinked() {
        return (TileUnit)this.target;
    }

    public final void reset() {
        this.target = null;
        this.stage = 0;
        // Dropping the timers means the next link allocates a fresh, zeroed queue.
        this.timers = null;
        this.itemCount = 0;
    }

    public final boolean isIdle() {
        return this.stage == 0;
    }

    public final boolean isBusy() {
        return this.stage == 2;
    }

    public final int getTop() {
        return this.pixelY;
    }

    public final int getBottom() {
        // bounds[3] serves as the height below the top.
        return this.pixelY + this.bounds[3];
    }

}
