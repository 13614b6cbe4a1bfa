public final class AnimatedSprite extends ScrollList {
   public SpriteImage[] frames;

   public AnimatedSprite(int x, int y, int width, int height, int itemCount, int visibleCount, int itemHeight) {
      super(x, y, width, height, itemCount, visibleCount, itemHeight);
   }

   public final void drawItem(GraphicsWrapper g, int index, int x, int y, int anchor) {
      g.drawImage(this.frames[index], x, y, anchor);
   }

   public final int getWidth() {
      // Returns the width of the frame at the cursor position, not an index.
      return this.frames[this.getSelectedIndex()].getWidth();
   }
}
