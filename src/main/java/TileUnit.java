/**
 * A grid tile whose type, variant and column index static tables. setValue and getProperty use
 * indices 0 to 2 in that order, so level data and lookup tables agree. setPosition stores the cell
 * and derives pixels, so cell 2 gives 2*24+12-1 = 59. hitWidth, hitHeight and prepTicks return 0
 * for types above 2, and PREP_TIMES is indexed first by GameScreen3.playerVariant. render draws
 * through the Renderer relative to camera entries 6 and 7, skipping tiles that
 * GameCanvas.isOutside reports off camera. accepts compares only type and column, while matches
 * also compares variant.
 */
public final class TileUnit implements Placeable {
   /**
    * Tables are indexed by type and column, and PREP_TIMES first by player variant, so type and
    * column must stay within 0 to 2 for them.
    */
   public static final int[][][] TABLE_A = new int[][][]{{{0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}}};
   public static final int[][][][] PREP_TIMES = new int[][][][]{{{{40, 1}, {40, 1}, {40, 1}}, {{0, 0}, {0, 0}, {0, 0}}, {{15, 0}, {15, 0}, {15, 0}}}, {{{50, 1}, {50, 1}, {50, 1}}, {{0, 0}, {0, 0}, {0, 0}}, {{20, 0}, {20, 0}, {20, 0}}}};
   public static final int[][][] CELL_SIZES = new int[][][]{{{2, 4}, {2, 4}, {2, 4}}, {{2, 4}, {3, 4}, {2, 4}}, {{2, 4}, {3, 4}, {2, 4}}};
   /**
    * PRICES has a fourth row, so price accepts type 3 as well.
    */
   public static final int[][] PRICES = new int[][]{{2, 2, 2}, {5, 6, 7}, {1, 1, 1}, {1, 1, 1}};
   public int type;
   public int variant;
   public int column;
   public int displayState;
   public int pixelX;
   public int pixelY;
   public int frame = 0;
   private int cellX;
   private int cellY;
   private int[][] shape;

   public final Placeable newInstance() {
      return new TileUnit();
   }

   /**
    * Only type, variant and column are serialised; displayState, case 3, is never read from level data.
    */
   public final int getValueCount() {
      return 3;
   }

   public final int price() {
      return PRICES[this.type][this.column];
   }

   public final int getProperty(int index) {
      int value = 0;
      switch(index) {
      case 0:
         value = this.type;
         break;
      case 1:
         value = this.variant;
         break;
      case 2:
         value = this.column;
         break;
      case 3:
         value = this.displayState;
      }

      return value;
   }

   public final void setValue(int index, int value) {
      switch(index) {
      case 0:
         this.type = value;
         break;
      case 1:
         this.variant = value;
         break;
      case 2:
         this.column = value;
         break;
      case 3:
         this.displayState = value;
      }

   }

   public final int getTypeCode() {
      return 3;
   }

   public final Placeable copy() {
      return new TileUnit(this.type, this.variant, this.column);
   }

   public final boolean accepts(Placeable other) {
      TileUnit tile;
      return (tile = (TileUnit)other).type == this.type && this.column == tile.column;
   }

   public final boolean matches(Placeable other) {
      TileUnit tile;
      return (tile = (TileUnit)other).type == this.type && tile.variant == this.variant && this.column == tile.column;
   }

   public TileUnit() {
      this.displayState = 0;
   }

   public TileUnit(int type, int column) {
      this();
      this.type = type;
      this.column = column;
      this.displayState = 0;
      this.shape = GameCanvas.getBounds(this);
   }

   public TileUnit(int type, int variant, int column) {
      this();
      this.type = type;
      this.variant = variant;
      this.column = column;
      this.displayState = 0;
      this.shape = GameCanvas.getBounds(this);
   }

   public final void update() {
   }

   public final void tick() {
      ++this.frame;
   }

   public final void setPosition(int cellX, int cellY) {
      this.cellX = cellX;
      this.cellY = cellY;
      // centre of a 24-pixel cell
      this.pixelX = this.cellX * 24 + 12 - 1;
      this.pixelY = this.cellY * 24 + 12 - 1;
   }

   public final boolean isReady() {
      return this.type == 0 && this.variant == 0;
   }

   public final boolean isUsable() {
      // Types above 2 are always blocking; otherwise a flag in PREP_TIMES makes the tile passable
      // only for variant 2.
      if (this.type > 2) {
         return false;
      } else if (PREP_TIMES[GameScreen3.playerVariant][this.type][this.column][1] == 1) {
         return this.variant == 2;
      } else {
         return true;
      }
   }

   public final int hitWidth() {
      return this.type > 2 ? 0 : TABLE_A[this.type][this.column][0];
   }

   public final int hitHeight() {
      return this.type > 2 ? 0 : TABLE_A[this.type][this.column][1];
   }

   public final int prepTicks() {
      return this.type > 2 ? 0 : PREP_TIMES[GameScreen3.playerVariant][this.type][this.column][0];
   }

   public final int getCellWidth() {
      return CELL_SIZES[this.type][this.column][0];
   }

   public final int getCellHeight() {
      return CELL_SIZES[this.type][this.column][1];
   }

   public final void render(GraphicsWrapper g, int[] camera) {
      if (!GameCanvas.isOutside(this.pixelX, this.pixelY, this.shape, camera)) {
         Renderer.getInstance().draw(g, this.frame, this.pixelX - camera[6], this.pixelY - camera[7], this);
      }
   }

   public final void draw(GraphicsWrapper g, int x, int y) {
      Renderer.getInstance().draw(g, this.frame, x, y, this);
   }

   public final int getTop() {
      return 0;
   }

   public final int getBottom() {
      return 0;
   }
}
