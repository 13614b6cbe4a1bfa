public final class TileUnit implements Placeable {
   /**
    * Tables are indexed by type and column, and TABLE_B first by session counter, so type and
    * column must stay within 0 to 2 for them.
    */
   public static final int[][][] TABLE_A = new int[][][]{{{0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}}};
   public static final int[][][][] TABLE_B = new int[][][][]{{{{40, 1}, {40, 1}, {40, 1}}, {{0, 0}, {0, 0}, {0, 0}}, {{15, 0}, {15, 0}, {15, 0}}}, {{{50, 1}, {50, 1}, {50, 1}}, {{0, 0}, {0, 0}, {0, 0}}, {{20, 0}, {20, 0}, {20, 0}}}};
   public static final int[][][] TABLE_C = new int[][][]{{{2, 4}, {2, 4}, {2, 4}}, {{2, 4}, {3, 4}, {2, 4}}, {{2, 4}, {3, 4}, {2, 4}}};
   /**
    * TABLE_D has a fourth row, so weight accepts type 3 as well.
    */
   public static final int[][] TABLE_D = new int[][]{{2, 2, 2}, {5, 6, 7}, {1, 1, 1}, {1, 1, 1}};
   public int type;
   public int variant;
   public int column;
   public int health;
   public int pixelX;
   public int pixelY;
   public int hitCount = 0;
   private int cellX;
   private int cellY;
   private int[][] cellKey;

   public final Placeable newInstance() {
      return new TileUnit();
   }

   /**
    * Only type, variant and column are serialised; health, case 3, is never read from level data.
    */
   public final int getValueCount() {
      return 3;
   }

   public final int weight() {
      return TABLE_D[this.type][this.column];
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
         value = this.health;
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
         this.health = value;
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
      // Ignores variant, unlike matches.
      return (tile = (TileUnit)other).type == this.type && this.column == tile.column;
   }

   public final boolean matches(Placeable other) {
      TileUnit tile;
      return (tile = (TileUnit)other).type == this.type && tile.variant == this.variant && this.column == tile.column;
   }

   public TileUnit() {
      this.health = 0;
   }

   public TileUnit(int type, int column) {
      this();
      this.type = type;
      this.column = column;
      this.health = 0;
      this.cellKey = GameCanvas.getBounds(this);
   }

   public TileUnit(int type, int variant, int column) {
      this();
      this.type = type;
      this.variant = variant;
      this.column = column;
      this.health = 0;
      this.cellKey = GameCanvas.getBounds(this);
   }

   public final void update() {
   }

   public final void tick() {
      ++this.hitCount;
   }

   public final void setPosition(int cellX, int cellY) {
      this.cellX = cellX;
      this.cellY = cellY;
      // centre of a 24-pixel cell
      this.pixelX = this.cellX * 24 + 12 - 1;
      this.pixelY = this.cellY * 24 + 12 - 1;
   }

   public final boolean isReady() {
      // Column is ignored, so tiles differing only in column count as empty alike.
      return this.type == 0 && this.variant == 0;
   }

   public final boolean isUsable() {
      // Types above 2 are always blocking; otherwise a flag in TABLE_B makes the tile passable
      // only for variant 2.
      if (this.type > 2) {
         return false;
      } else if (TABLE_B[GameScreen3.playerVariant][this.type][this.column][1] == 1) {
         return this.variant == 2;
      } else {
         return true;
      }
   }

   public final int hitWidth() {
      return this.type > 2 ? 0 : TABLE_A[this.type][this.column][0] * 1;
   }

   public final int hitHeight() {
      return this.type > 2 ? 0 : TABLE_A[this.type][this.column][1] * 1;
   }

   public final int spriteFrame() {
      return this.type > 2 ? 0 : TABLE_B[GameScreen3.playerVariant][this.type][this.column][0] * 1;
   }

   public final int getCellWidth() {
      return TABLE_C[this.type][this.column][0];
   }

   public final int getCellHeight() {
      return TABLE_C[this.type][this.column][1];
   }

   public final void render(GraphicsWrapper g, int[] camera) {
      // Skipped when the tile lies outside the camera view.
      if (!GameCanvas.isOutside(this.pixelX, this.pixelY, this.cellKey, camera)) {
         Renderer.getInstance().draw(g, this.hitCount, this.pixelX - camera[6], this.pixelY - camera[7], this);
      }
   }

   public final void draw(GraphicsWrapper g, int x, int y) {
      Renderer.getInstance().draw(g, this.hitCount, x, y, this);
   }

   public final int getTop() {
      return 0;
   }

   public final int getBottom() {
      return 0;
   }
}
