public final class LevelLayer implements Loadable {
   public Placeable[][][] layers;
   private short mapId;
   private byte[] layerData;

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
         Exception error = e;
         e.printStackTrace();
         return null;
      }

      return layer;
   }

   public final void release() {
   }

   public final void read(DataReader reader) {
      Renderer renderer = Renderer.getInstance();
      this.mapId = reader.readShort();
      // A negative map id means no map resource to register.
      if (this.mapId >= 0) {
         renderer.request(this.mapId);
      }

      int rows = reader.readByte() & 255;
      int columns = reader.readByte() & 255;
      int dataLength = reader.readByte() & 255;
      // A zero length leaves layerData null.
      if (dataLength > 0) {
         this.layerData = new byte[dataLength];
         reader.readFully(this.layerData);
      }

      int layerCount = reader.readByte() & 255;
      // Indexed as layer, row, column; empty cells stay null.
      this.layers = new Placeable[layerCount][rows][columns];

      for(int layer = 0; layer < layerCount; ++layer) {
         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               int tileIndex = reader.readByte() & 255;
               // 127 marks an empty cell
               if (tileIndex != 127) {
                  // Each cell gets its own copy of the tile type, then reads one short per value
                  // the type declares.
                  Placeable tile = renderer.tileTypes[tileIndex].newInstance();
                  this.layers[layer][row][column] = tile;
                  int valueCount = tile.getLayer();

                  for(int i = 0; i < valueCount; ++i) {
                     tile.setValue(i, reader.readShort());
                  }
               }
            }
         }
      }

   }

   public static final void setLayerData(Placeable[] tileTypes) {
      Renderer renderer;
      (renderer = Renderer.getInstance()).tileTypes = tileTypes;
   }
}
