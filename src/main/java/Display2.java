import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas. It owns the scene (the GameCanvas), runs its frame loop on a
 * thread of its own, paints it and turns key events into the scene's key codes: 1..10 the digits
 * 0..9, 11 '*', 12 '#', 13 clear (the phone's clear key -8, or Delete in MicroEmulator), 14 left
 * soft, 15 right soft, 16 fire, 17..20 up, down, left, right.
 */
public final class Display2 extends Canvas implements Runnable {
    public static int width;
    public static int height;
    public static Display2 instance;
    public static GameCanvas scene;

    /**
     * This is volatile so the frame thread sees release() called from another thread.
     */
    private volatile boolean running;

    public final void start() {
        instance = this;
        width = getWidth();
        height = getHeight();
        scene = new GameCanvas();
        scene.onStart();
        running = true;
        // The scene is created and started before the loop thread exists, so run() never sees it
        // null.
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            scene.runFrame();
        }
    }

    public static final void refresh() {
        instance.repaint();
        // serviceRepaints waits until the paint has run, so refresh returns after the frame is
        // drawn.
        instance.serviceRepaints();
    }

    /**
     * Ends the program; the scene asks for this when the user quits.
     */
    public final void exitApp() {
        // The loop is stopped before the MIDlet is destroyed.
        release();
        PlatformMIDlet.instance.notifyDestroyed();
    }

    public final void release() {
        running = false;
        Updatable.updateAll();
    }

    public final void hideNotify() {
        if (scene != null) {
            scene.onPause();
        }
    }

    protected final void showNotify() {
        if (scene != null) {
            scene.onResume();
        }
    }

    protected final void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    protected final void paint(Graphics g) {
        // paint can come before start() has built the scene.
        if (scene == null) {
            return;
        }
        // This is set on every paint, since the Graphics given to paint is only meant for that
        // call.
        AppUtil.graphicsWrapper.graphics = g;
        scene.onPaint();
    }

    protected final void keyPressed(int keyCode) {
        int code = toCode(keyCode);
        // A code of 0 means a key with no scene code; it is dropped.
        if (code != 0) {
            scene.onKeyPressed(code);
        }
    }

    protected final void keyReleased(int keyCode) {
        int code = toCode(keyCode);
        if (code != 0) {
            scene.onKeyReleased(code);
        }
    }

    private int toCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // The digits map to codes 1..10, so 0 gives 1 and 9 gives 10.
            return keyCode - KEY_NUM0 + 1;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 11;
            case KEY_POUND:
                return 12;
            // Raw codes are checked before game actions, so clear and the soft keys never reach
            // getGameAction.
            case -8:
            case 127:
                return 13;
            case -6:
                return 14;
            case -7:
                return 15;
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 16;
            case UP:
                return 17;
            case DOWN:
                return 18;
            case LEFT:
                return 19;
            case RIGHT:
                return 20;
        }
        return 0;
    }
}
