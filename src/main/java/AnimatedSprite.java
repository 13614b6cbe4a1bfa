/**
 * Draws list items as images, one frame per item index, and reports the width of the frame at the
 * selected index, so frames must hold an entry for every index the list uses.
 */
public final class AnimatedSprite extends ScrollList {
   public SpriteImage[] frames;

   public AnimatedSprite(int originY, int totalSize, int itemSize, int font, int itemColor, int highlightColor, int capacity) {
      super(originY, totalSize, itemSize, font, itemColor, highlightColor, capacity);
   }

   public final void drawItem(GraphicsWrapper g, int index, int x, int y, int anchor) {
      g.drawImage(this.frames[index], x, y, anchor);
   }

   public final int getWidth() {
      return this.frames[this.getSelectedIndex()].getWidth();
   }
}
