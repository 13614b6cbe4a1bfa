/**
 * Turns placeables into animation frames through LookupTables. load reads a short count of tables,
 * stores them on the receiver, and gives the new layer it returns the same array. draw looks the
 * placeable up in the chosen table and has the Renderer's animation for the high half draw the
 * low-half group at the given position and frame. resolve uses the placeable's type code as the
 * table index and returns the packed entry.
 */
public final class SpriteLayer implements Loadable {
   private LookupTable[] groups;

   public final Loadable load(DataReader reader, int size, Loadable previous) {
      SpriteLayer layer = new SpriteLayer();
      this.groups = new LookupTable[reader.readShort()];

      for(int i = 0; i < this.groups.length; ++i) {
         LookupTable table;
         (table = new LookupTable()).load(reader);
         this.groups[i] = table;
      }

      layer.groups = this.groups;
      return layer;
   }

   public final void release() {
      this.groups = null;
   }

   public final void draw(GraphicsWrapper g, int x, int y, int frame, int group, Placeable placeable) {
      int entry;
      // high half selects the animation, low half the group in it
      short animationId = (short)((entry = this.groups[group].lookup(placeable)) >>> 16);
      ((Animation)Renderer.getInstance().getResource(animationId)).draw(g, (short)(entry & '\uffff'), x, y, frame);
   }

   public final int resolve(Placeable placeable) {
      int entry = placeable.getTypeCode();
      short animationId = (short)((entry = this.groups[entry].lookup(placeable)) >>> 16);
      return animationId << 16 | (entry & '\uffff');
   }
}
