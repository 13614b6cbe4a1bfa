/**
 * Scene lifecycle: start and stop bracket the scene, runFrame runs each frame, onPaint draws it,
 * and pause and resume follow visibility.
 */
public abstract class AbstractScene {
   public abstract void onStart();

   public abstract void onStop();

   public abstract void onPause();

   public abstract void onResume();

   public abstract void onKeyPressed(int keyCode);

   public abstract void onKeyReleased(int keyCode);

   public abstract void onPaint();

   public abstract void runFrame();
}
