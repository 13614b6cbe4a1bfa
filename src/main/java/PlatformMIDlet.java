import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class PlatformMIDlet extends MIDlet {
   public static PlatformMIDlet instance;
   public static Display display;
   public static Display2 gameCanvas;

   public final void startApp() throws MIDletStateChangeException {
      instance = this;
      // Display is set up only on the first start, so a resume after pauseApp reuses the existing
      // canvas instead of building a second one.
      if (display == null) {
         display = Display.getDisplay(this);
         gameCanvas = new Display2();
         gameCanvas.setFullScreenMode(true);
         display.setCurrent(gameCanvas);
         gameCanvas.start();
      } else {
         gameCanvas.showNotify();
      }
   }

   public final void pauseApp() {
      if (gameCanvas != null) {
         gameCanvas.hideNotify();
      }
   }

   public final void destroyApp(boolean unconditional) {
      // Assumes startApp already ran; gameCanvas is null otherwise and this throws.
      gameCanvas.release();
      Display2.menuScreen.onStop();
   }
}
