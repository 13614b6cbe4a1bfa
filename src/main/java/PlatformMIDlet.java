/*
 * Links the MIDlet lifecycle to a Display2 canvas. The first startApp creates the canvas in
 * full-screen mode, shows it and starts it, and later startApp calls resume it through showNotify.
 * pauseApp forwards hideNotify, and destroyApp releases the canvas and stops the current scene.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class PlatformMIDlet extends MIDlet {
   public static PlatformMIDlet instance;
   public static Display display;
   public static Display2 canvas;

   public final void startApp() throws MIDletStateChangeException {
      instance = this;
      if (display == null) {
         display = Display.getDisplay(this);
         canvas = new Display2();
         canvas.setFullScreenMode(true);
         display.setCurrent(canvas);
         canvas.start();
      } else {
         canvas.showNotify();
      }
   }

   public final void pauseApp() {
      if (canvas != null) {
         canvas.hideNotify();
      }
   }

   public final void destroyApp(boolean unconditional) {
      // Assumes startApp already ran; canvas is null otherwise and this throws.
      canvas.release();
      Display2.scene.onStop();
   }
}
