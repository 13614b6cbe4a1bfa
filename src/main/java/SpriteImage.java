import javax.microedition.lcdui.Image;

public final class SpriteImage {
   public Image image;
   public boolean mutable;

   public SpriteImage(Image image) {
      this.image = image;
   }

   public final int getWidth() {
      return this.image.getWidth();
   }

   public final int getHeight() {
      return this.image.getHeight();
   }

   public final GraphicsWrapper getGraphics() {
      // Returns null until mutable is set, so callers must check before drawing.
      return !this.mutable ? null : new GraphicsWrapper(this);
   }
}
