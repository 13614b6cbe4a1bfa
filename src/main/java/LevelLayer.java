/**
 * Builds a tile grid from level data. load makes a fresh layer, has it read the header and cells,
 * then requests each trailing resource id from the Renderer. read takes the tileset id, one byte
 * each for columns, rows and extra-data length, and a layer count. Each cell byte then indexes
 * renderer.tileTypes: that prototype's newInstance makes the tile, and its getValueCount tells how
 * many shorts follow for setValue. tileTypes must therefore be set through setTileTypes before any
 * load, and a byte past its length throws, which load turns into null.
 */
public final class LevelLayer implements Loadable {
   public Placeable[][][] layers;
   private short tilesetId;
   private byte[] extraData;

   public final Loadable load(DataReader reader, int size, Loadable previous) {
      LevelLayer layer = null;

      // Any read error is printed and null is returned.
      try {
         layer = new LevelLayer();
         layer.read(reader);
         int resourceCount = reader.readByte() & 255;

         for(int i = 0; i < resourceCount; ++i) {
            Renderer.getInstance().request(reader.readShort());
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }

      return layer;
   }

   public final void release() {
   }

   public final void read(DataReader reader) {
      Renderer renderer = Renderer.getInstance();
      this.tilesetId = reader.readShort();
      // A negative tileset id means no tileset resource to register.
      if (this.tilesetId >= 0) {
         renderer.request(this.tilesetId);
      }

      int columns = reader.readByte() & 255;
      int rows = reader.readByte() & 255;
      int dataLength = reader.readByte() & 255;
      // A zero length leaves extraData null.
      if (dataLength > 0) {
         this.extraData = new byte[dataLength];
         reader.readFully(this.extraData);
      }

      int layerCount = reader.readByte() & 255;
      // Indexed as layer, column, row; empty cells stay null.
      this.layers = new Placeable[layerCount][columns][rows];

      for(int layer = 0; layer < layerCount; ++layer) {
         for(int column = 0; column < columns; ++column) {
            for(int row = 0; row < rows; ++row) {
               int tileIndex = reader.readByte() & 255;
               // 127 marks an empty cell
               if (tileIndex != 127) {
                  Placeable tile = renderer.tileTypes[tileIndex].newInstance();
                  this.layers[layer][column][row] = tile;
                  int valueCount = tile.getValueCount();

                  for(int i = 0; i < valueCount; ++i) {
                     tile.setValue(i, reader.readShort());
                  }
               }
            }
         }
      }

   }

   public static final void setTileTypes(Placeable[] tileTypes) {
      Renderer.getInstance().tileTypes = tileTypes;
   }
}
