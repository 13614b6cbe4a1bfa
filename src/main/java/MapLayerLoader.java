public final class MapLayerLoader implements Loadable {
  public Placeable[][][] cells;
  private short tileset;
  private byte[] extraData;

  /**
   * The layer comes first, then an unsigned count of shorts naming extra resources to load.
   */
  public final Loadable load(DataReader reader, int size, Loadable previous) {
    MapLayerLoader loader = null;
    try {
      (loader = new MapLayerLoader()).readLayer(reader);
      int count = reader.readByte() & 255;
      for (int n = 0; n < count; n++) {
        Renderer.getInstance().request(reader.readShort());
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return loader;
  }

  public final void release() {
  }

  /**
   * Layout in order: a tileset short (negative means none), cols, rows, an optional extra block
   * with its length, a layer count, then one code per cell. Each code is followed by as many
   * shorts as its prototype reports in getValueCount.
   */
  public final void readLayer(DataReader reader) {
    Renderer renderer = Renderer.getInstance();
    tileset = reader.readShort();
    if (tileset >= 0) {
      renderer.request(tileset);
    }
    int cols = reader.readByte() & 255;
    int rows = reader.readByte() & 255;
    int extraLength;
    if ((extraLength = reader.readByte() & 255) > 0) {
      extraData = new byte[extraLength];
      reader.readFully(extraData);
    }
    int layers = reader.readByte() & 255;
    cells = new Placeable[layers][cols][rows];
    for (int layer = 0; layer < layers; layer++) {
      for (int col = 0; col < cols; col++) {
        for (int row = 0; row < rows; row++) {
          int code;
          // 127 marks an empty cell
          if ((code = reader.readByte() & 255) != 127) {
            // The code indexes renderer prototypes, and each cell gets its own copy.
            Placeable unit = renderer.tileTypes[code].newInstance();
            cells[layer][col][row] = unit;
            int valueCount = unit.getValueCount();
            for (int index = 0; index < valueCount; index++) {
              unit.setValue(index, reader.readShort());
            }
          }
        }
      }
    }
  }
}
