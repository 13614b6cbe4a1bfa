/**
 * Reads a grid of shorts from a DataReader. The stream holds an unsigned width byte, an unsigned
 * height byte, then width×height shorts filled column by column, so a 2 by 3 grid fills
 * grid[0][0..2] before grid[1]. load wraps this in a new instance, and release drops the array.
 */
public final class GridReader implements Loadable {

  public short[][] grid;

  public final Loadable load(DataReader reader, int size, Loadable previous) {
    Loadable received = null;
    try {
      received = new GridReader( );
      ( (GridReader) received ).readGrid( reader );
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return received;
  }

  public final void release( ) {
    grid = null;
  }

  public final void readGrid( DataReader reader ) {
    int width = reader.readByte() & 0xff;
    int height = reader.readByte() & 0xff;
    grid = new short[ width ][ height ];
    for (int col = 0; col < width; col++) {
      for (int row = 0; row < height; row++) {
        grid[ col ][ row ] = reader.readShort( );
      }
    }
  }

  public GridReader( ) {}
}
