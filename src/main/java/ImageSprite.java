/**
 * Holds one image and builds new sprites from resource data: load ignores the receiver and returns
 * a fresh sprite. When useResourceName is set, load reads a short id, subtracts 54 if the
 * renderer's shiftNames is set, loads "/id.png" and otherwise tries "/id__screen.png". When it is
 * not set, load decodes size bytes of image data. draw uses drawImage for transform 0 and a
 * full-image drawRegion otherwise, both anchored top-left.
 */
public class ImageSprite implements Resource {
   public SpriteImage image;
   public static boolean useResourceName;

   public void release() {
      this.image = null;
   }

   public final void draw(GraphicsWrapper g, int x, int y, int transform) {
      if (transform == 0) {
         g.drawImage(this.image, x, y, 20);
      } else {
         g.drawRegion(this.image, 0, 0, this.getWidth(), this.getHeight(), transform, x, y, 20);
      }

   }

   public final int getHeight() {
      return this.image.getHeight();
   }

   public final int getWidth() {
      return this.image.getWidth();
   }

   public Loadable load(DataReader reader, int size, Loadable previous) {
      ImageSprite sprite = new ImageSprite();
      if (useResourceName) {
         short imageId = reader.readShort();
         if (Renderer.getInstance().shiftNames) {
            imageId = (short)(imageId - 54);
         }

         StringBuffer path;
         (path = new StringBuffer("/")).append(imageId);
         path.append(".png");
         sprite.image = AppUtil.loadImage(0, path.toString());
         // fall back to the language-specific image
         if (sprite.image == null) {
            path.setLength(0);
            path.append("/");
            path.append(imageId);
            path.append("__");
            path.append(GameCanvas.getInstance().screen);
            path.append(".png");
            sprite.image = AppUtil.loadImage(0, path.toString());
         }
      } else {
         byte[] data = new byte[size];
         reader.readFully(data);
         sprite.image = AppUtil.createImageFromBytes(0, data, 0, size);
      }

      return sprite;
   }
}
