/*
 * Wraps a MIDP Graphics so that drawing goes through one object: the no-argument constructor needs
 * graphics assigned later, and the image constructor draws into that image. drawRegion with no
 * transform imitates the platform call by clipping to the destination rectangle and drawing the
 * whole image offset beneath it, then resets the clip to the full Display2 size; other transforms
 * go straight to Graphics.drawRegion.
 */
import javax.microedition.lcdui.Graphics;

public final class GraphicsWrapper {
   public Graphics graphics;

   public GraphicsWrapper() {
   }

   public GraphicsWrapper(SpriteImage image) {
      this.graphics = image.image.getGraphics();
   }

   public final void drawImage(SpriteImage image, int x, int y, int anchor) {
      this.graphics.drawImage(image.image, x, y, anchor);
   }

   public final void drawRegion(SpriteImage image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      if (transform == 0) {
         // untransformed regions are drawn through a clip, applying the anchor by hand
         if ((anchor & 1) != 0) {
            x -= width / 2;
         } else if ((anchor & 8) != 0) {
            x -= width;
         }

         // 2 is VCENTER and 32 is BOTTOM; any other vertical anchor leaves y unchanged, as TOP
         // does.
         if ((anchor & 2) != 0) {
            y -= height / 2;
         } else if ((anchor & 32) != 0) {
            y -= height;
         }

         this.drawClipped(image, srcX, srcY, width, height, x, y);
         // drawClipped leaves the clip set to the region, so the clip is reset to the full screen,
         // and any clip the caller had set is lost.
         this.resetClip();
      } else {
         this.graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
      }
   }

   private final void drawClipped(SpriteImage image, int srcX, int srcY, int width, int height, int x, int y) {
      this.graphics.setClip(x, y, width, height);
      // Anchor 20 is TOP|LEFT, and shifting the image by the source offset puts source pixel
      // (srcX, srcY) at (x, y); for example, srcX 16 and x 100 draw the image at 84, and the clip
      // shows only the width by height window.
      this.graphics.drawImage(image.image, x - srcX, y - srcY, 20);
   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   public final void drawRect(int x, int y, int width, int height) {
      this.graphics.drawRect(x, y, width, height);
   }

   public final void fillRect(int x, int y, int width, int height) {
      this.graphics.fillRect(x, y, width, height);
   }

   public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public final void setClipRect(int x, int y, int width, int height) {
      this.graphics.setClip(x, y, width, height);
   }

   public final void resetClip() {
      this.graphics.setClip(0, 0, Display2.width, Display2.height);
   }

   public final void translate(int x, int y) {
      this.graphics.translate(x, y);
   }

   public final void drawText(int fontIndex, String text, int x, int y, int anchor) {
      // fontIndex indexes AppUtil.fonts, and the font stays set on the Graphics after the call.
      this.graphics.setFont(AppUtil.fonts[fontIndex]);
      this.graphics.drawString(text, x, y, anchor);
   }
}
