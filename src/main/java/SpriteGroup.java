/**
 * Holds Sprites read one after another: load reads a count byte, then each sprite's data, and
 * leaves sprites null when the count is zero. size, getExtent and draw treat a null or empty array
 * as holding nothing. draw wraps its index modulo the count, so index 7 of 3 sprites draws sprite
 * 1, while getExtent uses its index as given.
 */
public final class SpriteGroup {
   public Sprite[] sprites;

   public final void load(DataReader reader) {
      int count;
      if ((count = reader.readByte() & 255) > 0) {
         this.sprites = new Sprite[count];

         for(int i = 0; i < count; ++i) {
            Sprite sprite;
            (sprite = new Sprite()).load(reader);
            this.sprites[i] = sprite;
         }
      }

   }

   public final void release() {
      if (this.sprites == null) {
         return;
      } else {
         for(int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i].release();
         }

         this.sprites = null;
      }
   }

   public final int size() {
      return this.sprites == null ? 0 : this.sprites.length;
   }

   public final int getExtent(int index, int which) {
      return this.sprites != null && this.sprites.length != 0 ? this.sprites[index].getExtent(which) : 0;
   }

   public final void draw(GraphicsWrapper g, int index, int x, int y) {
      if (this.sprites != null && this.sprites.length != 0) {
         index %= this.sprites.length;
         this.sprites[index].draw(g, x, y);
      }
   }
}
