/**
 * Scene lifecycle: start and stop bracket the scene, update and render run each frame, show and
 * hide follow visibility.
 */
public abstract class AbstractScene {
   public abstract void onStart();

   public abstract void onStop();

   public abstract void onUpdate();

   public abstract void onRender();

   public abstract void onKeyPressed(int keyCode);

   public abstract void onKeyReleased(int keyCode);

   public abstract void onShow();

   public abstract void onHide();
}
