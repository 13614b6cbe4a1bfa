/**
 * A loadable map layer. load builds a fresh layer and fills it from the stream, returning null if
 * reading throws. read takes column and row counts as signed bytes, then column by row ints in
 * column-major order, then the base Animation data.
 */
public final class MapLayer extends Animation {

    private int[][] grid;

    public final Loadable load(DataReader in, int bytesLen, Loadable previous) {
        try {
            MapLayer layer = new MapLayer();
            layer.read(in);
            return layer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void read(DataReader in) {
        byte col = in.readByte();
        byte row = in.readByte();
        this.grid = new int[col][row];

        for(int c = 0; c < col; ++c) {
            for(int r = 0; r < row; ++r) {
                this.grid[c][r] = in.readInt();
            }
        }

        super.read(in);
    }

    public final void release() {
        super.release();
        this.grid = null;
    }
}
