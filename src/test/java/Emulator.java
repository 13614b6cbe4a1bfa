import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game in MicroEmulator's headless mode (one program run per test JVM,
 * records in memory), stops the game's own frame thread and lets the test run frames one by one.
 */
public final class Emulator {

    /**
     * The game's JAD, with extra "Name: value" lines added when given.
     */
    public static GameCanvas start(String extraJad) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/restaurant.jad")), "UTF-8");
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad + (extraJad == null ? "" : extraJad));
        out.close();
        // 240x320 matches the picture size screen() draws into.
        final String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "PlatformMIDlet", "--propertiesjad", file.getPath()};
        // Headless.main runs on a thread of its own so the test goes on while the emulator runs.
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }.start();
        // This waits up to 200 x 20 ms = 4 s for the scene to exist.
        for (int i = 0; i < 200 && Display2.scene == null; i++) {
            Thread.sleep(20);
        }
        // Display2.start sets its loop running just after the scene appears: stop it after that
        Thread.sleep(300);
        // This stops the game's loop, so only the test runs frames from now on.
        Display2.instance.release();
        // This gives the loop thread time to finish its current frame.
        Thread.sleep(300);
        return Display2.scene;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Display2.scene.runFrame();
        }
    }

    /**
     * Each edge is followed by a frame, so the scene sees both the press and the release.
     */
    public static void press(int code) {
        Display2.scene.onKeyPressed(code);
        Display2.scene.runFrame();
        Display2.scene.onKeyReleased(code);
        Display2.scene.runFrame();
    }

    /**
     * From a fresh start: English, no sound, past the logos and the title, into the main menu.
     * When the game already runs (a second test of a class), back to the main menu with the
     * records cleared.
     */
    public static GameScreen3 toMainMenu() throws Exception {
        if (Display2.scene != null) {
            // The records are cleared before the main menu (state 3) is rebuilt.
            GameCanvas.resetStorage();
            game().showMenuScreen(3);
            loaded();
            return game();
        }
        start(null);
        frames(1);
        press(16);
        press(15);
        loaded();
        press(16);
        return game();
    }

    /**
     * Runs frames until the game screen is up and nothing is loading.
     */
    public static void loaded() {
        // This runs at most 1000 frames until state 1 is reached and the engine is no longer
        // loading.
        for (int i = 0; i < 1000 && !(Display2.scene.state == 1 && !Display2.scene.engine.loading); i++) {
            frames(1);
        }
    }

    /**
     * A new start of the program as the game sees it: the stored records stay, the game is built
     * again from the start states (the language is known, no sound) and left in the main menu.
     */
    public static GameScreen3 restart() throws Exception {
        // State -1 and a null game make the next frame rebuild the game from its start states.
        Display2.scene.changeState(-1);
        gameField().set(Display2.scene, null);
        frames(1);
        press(15);
        loaded();
        press(16);
        return game();
    }

    /**
     * What the last screen() drew.
     */
    public static java.awt.image.BufferedImage picture;

    /**
     * The texts one repaint of the current screen draws, in order, each followed by '|'.
     */
    public static String screen() {
        final StringBuffer texts = new StringBuffer();
        picture = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D screen = picture.createGraphics();
        screen.setClip(0, 0, 240, 320);
        // Only drawString is overridden, to collect the texts; other drawing goes into picture.
        AppUtil.graphicsWrapper.graphics = new org.microemu.device.j2se.J2SEDisplayGraphics(screen, null) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append('|');
            }
        };
        Display2.scene.onPaint();
        return texts.toString();
    }

    public static GameScreen3 game() throws Exception {
        return (GameScreen3) gameField().get(Display2.scene);
    }

    private static java.lang.reflect.Field gameField() throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("game");
        // The field is private, so access must be opened.
        field.setAccessible(true);
        return field;
    }

    /**
     * A key that ends the program: only the frame's input step runs, since the rest of a frame
     * (its repaint) would wait on the ended display.
     */
    public static void pressToEnd(int code) {
        // The key is never released and no frame runs after it.
        Display2.scene.onKeyPressed(code);
        Display2.scene.saveMasks();
        Display2.scene.updateScene();
    }

    public static boolean ended() {
        // A destroyed MIDlet has no context left.
        return MIDletBridge.getMIDletContext(PlatformMIDlet.instance) == null;
    }
}
