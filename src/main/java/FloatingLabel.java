/**
 * Holds a text label at a world position and moves it on each move call: speed first grows by
 * acceleration, then the label shifts by the new speed along UP, DOWN, LEFT or RIGHT, while NONE
 * or any other direction leaves it in place. draw sets a fixed colour and subtracts camera entries
 * 6 and 7 from the position before drawing the text through ByteUtils.
 */
public final class FloatingLabel {
   public static int UP = 1;
   public static int DOWN = 2;
   public static int LEFT = 3;
   public static int RIGHT = 4;
   public static int NONE = 0;
   public static int LAST_INDEX = 3;
   public int x;
   public int y;
   private int speed;
   private int acceleration;
   private int direction;
   public String text;

   public FloatingLabel(String text, int x, int y, int speed, int acceleration, int direction) {
      this.text = text;
      this.x = x;
      this.y = y;
      this.speed = speed;
      this.acceleration = acceleration;
      this.direction = direction;
      GameCanvas.randomRange(NONE, LAST_INDEX + 1);
   }

   public final void move() {
      this.speed += this.acceleration;
      if (this.direction == DOWN) {
         this.y += this.speed;
      } else if (this.direction == UP) {
         this.y -= this.speed;
      } else if (this.direction == LEFT) {
         this.x -= this.speed;
      } else if (this.direction == RIGHT) {
         this.x += this.speed;
      }

   }

   public final void draw(GraphicsWrapper g, int[] camera, int anchor) {
      g.setColor(16711935);
      ByteUtils.drawLabel(0, this.text, this.x - camera[6], this.y - camera[7], anchor);
   }
}
