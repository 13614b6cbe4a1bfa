/**
 * Represents one piece on a board screen: a shape type that indexes SHAPES and POINTS, its blocks,
 * a pixel position, and seat, served, claimed and active state. The constructor resolves the type,
 * builds blocks from that shape's cells, resets the state and calls setVariant last, which stores
 * the variant and recomputes shape from GameCanvas.getBounds. Through Placeable it exposes type
 * and variant as values 0 and 1, and render draws the piece only when GameCanvas.isOutside reports
 * false.
 */
public final class Piece implements Placeable {
    /**
     * Twelve shapes indexed by type; each cell is a value pair passed in order to TileUnit, so
     * types 0-2, 3-5, 6-8 and 9-11 have 1, 4, 5 and 6 blocks.
     */
    public static final int[][][] SHAPES = {
        {{4, 0}},
        {{4, 0}},
        {{4, 0}},

        {{0, 0}, {1, 0}, {2, 1}, {3, 0}},
        {{0, 1}, {1, 1}, {2, 0}, {3, 1}},
        {{0, 2}, {1, 2}, {2, 2}, {3, 2}},

        {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {3, 0}},
        {{0, 1}, {1, 1}, {2, 0}, {2, 2}, {3, 1}},
        {{0, 2}, {1, 2}, {2, 1}, {2, 2}, {3, 2}},

        {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {3, 0}},
        {{0, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 2}, {3, 1}},
        {{0, 2}, {1, 2}, {2, 0}, {2, 1}, {2, 2}, {3, 2}},
    };
    /**
     * Score indexed by type: 0, 5 and 5 for types 0-2, then 10, 12 and 15 for each later group of
     * three, so type 7 scores 12.
     */
    private static final int[] POINTS = {0, 5, 5, 10, 10, 10, 12, 12, 12, 15, 15, 15};
    private GameScreen3 board;
    public TileUnit[] blocks;
    private int rotation;
    public int type;
    private int x;
    private int y;
    public int countdown;
    private int[][] shape;
    private boolean showId;
    public int tableId;
    public int chairId;
    public boolean served;
    public boolean claimed;
    public boolean active;

    private int variant;

    public Piece(GameScreen3 board, int type, int variant) {
        this.board = board;

        int index;
        // A negative type picks a random shape, and the shape picked is the type stored.
        if (type < 0) {
            index = GameCanvas.randomRange(0, SHAPES.length);
        } else {
            // A given type is used unchecked and must be a SHAPES index, 0 to 11.
            index = type;
        }
        int[][] cells = SHAPES[index];
        // Blocks are built only when the board's player is not remote; for a remote one blocks
        // stays null.
        if (!board.player.remote) {
            this.blocks = new TileUnit[cells.length];
            for (int i = 0; i < cells.length; i++) {
                blocks[i] = new TileUnit(cells[i][0], cells[i][1]);
                blocks[i].displayState = 3;
            }

        }

        rotation = 0;
        countdown = 0;
        // tableId starts at -1 and changes only through setSeat.
        tableId = -1;
        chairId = 0;
        this.type = index;
        active = false;
        showId = false;
        unclaim();
        unserve();
        // Runs last so GameCanvas.getBounds is handed a piece whose type is already set.
        setVariant(variant);
    }

    public final int getPoints() {
        return POINTS[type];
    }

    public final int getCellWidth() {
        // Types 9 to 11 (the six-cell shapes) are 3 cells wide, and all others 2.
        return type == 9 || type == 10 || type == 11 ? 3 : 2;
    }

    public final int getCellHeight() {
        return 3;
    }

    public final void setVariant(int variant) {
        this.variant = variant;
        this.shape = GameCanvas.getBounds(this);
    }

    public final int getBlockCount() {
        return blocks.length;
    }

    public final void draw(GraphicsWrapper graphics, int x, int y) {
        board.resources.draw(graphics, rotation, x, y, this);
    }

    public final void setSeat(int tableId, int chairId) {
        this.tableId = tableId;
        this.chairId = chairId;
    }

    /**
     * Serving sets claimed too; unserve leaves claimed set.
     */
    public final void serve() {
        claim();
        served = true;
    }

    public final void unserve() {
        served = false;
    }

    public final void claim() {
        claimed = true;
    }

    public final void unclaim() {
        claimed = false;
    }

    public final void deactivate() {
        active = false;
    }

    public final void activate() {
        active = true;
    }

    /**
     * Gives a new piece with fresh blocks and the same seat; position, rotation and the served
     * and claimed flags are not carried over.
     */
    public final Placeable copy() {
        Piece piece = new Piece(board, type, variant);
        piece.setSeat(tableId, chairId);
        return piece;
    }

    public final Placeable newInstance() {
        return null;
    }

    public final void render(GraphicsWrapper graphics, int[] bounds) {
        // Screen position is the pixel centre minus bounds[6] and bounds[7], while isOutside gets
        // the unshifted centre, the shape and the whole bounds array.
        int x = this.x - bounds[6];
        int y = this.y - bounds[7];
        if (!GameCanvas.isOutside(this.x, this.y, this.shape, bounds)) {
            Renderer.getInstance().draw(graphics, 0, x, y, this);
        }

        // The type label is centred on that screen position: a white box as wide as the text and
        // one font line high, then red text drawn with anchor 3.
        if (this.showId) {
            String idString = "" + this.type;
            graphics.setColor(16777215);
            int boxWidth = ByteUtils.measureString(0, idString);
            graphics.fillRect(x - boxWidth / 2, y - ByteUtils.measureHeight(0) / 2, boxWidth, ByteUtils.measureHeight(0));
            graphics.setColor(16711680);
            ByteUtils.drawLabel(0, idString, x, y, 3);
        }

    }

    public final int getBottom() {
        return 0;
    }

    public final int getTypeCode() {
        return 11;
    }

    public final int getValueCount() {
        return 2;
    }

    public final int getTop() {
        return 0;
    }

    /**
     * Index 0 reads type and 1 reads variant, matching getValueCount of 2; other indices give 0
     * here and are ignored by setValue.
     */
    public final int getProperty(int which) {
        int result = 0;
        switch (which) {
            case 0:
                result = type;
                break;
            case 1:
                result = variant;
        }

        return result;
    }

    public final void update() {
    }

    public final boolean accepts(Placeable other) {
        // other must be a Piece, or the cast throws.
        return type == ((Piece) other).type;
    }

    public final void tick() {
        // No lower bound: ticking past zero makes countdown negative.
        --countdown;
    }

    public final void setPosition(int cellX, int cellY) {
        // Centres the piece in a 24-pixel cell: cell (2, 1) gives pixel (60, 36).
        int halfTile = 24 >> 1;
        x = cellX * 24 + halfTile;
        y = cellY * 24 + halfTile;
    }

    public final void setValue(int which, int value) {
        switch (which) {
            case 0:
                type = value;
                break;
            case 1:
                variant = value;
        }

    }
}
