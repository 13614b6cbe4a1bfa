/**
 * Maps a placeable's properties to a packed int. load reads byte-counted short weights, then a
 * short-counted list of values, each built from two compact shorts as high and low halves. lookup
 * folds properties as mixed-radix digits; for example, weights {3, 4} with properties 2 and 1 give
 * index 2*4+1 = 9.
 */
public final class LookupTable {
   private short[] weights;
   private int[] values;

   public final void load(DataReader reader) {
      this.weights = new short[reader.readByte() & 255];

      int i;
      for(i = 0; i < this.weights.length; ++i) {
         this.weights[i] = reader.readShort();
      }

      this.values = new int[reader.readShort()];

      for(i = 0; i < this.values.length; ++i) {
         short high = ByteUtils.readCompactShort(reader);
         short low = ByteUtils.readCompactShort(reader);
         this.values[i] = high << 16 | low;
      }

   }

   public final int lookup(Placeable placeable) {
      int index = 0;

      // mixed-radix index built from the placeable's values
      for(int i = 0; i < this.weights.length; ++i) {
         index *= this.weights[i];
         index += placeable.getProperty(i);
      }

      return this.values[index];
   }
}
