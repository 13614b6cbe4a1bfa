import java.io.File;
import java.io.FileWriter;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game in MicroEmulator's headless mode (one program run per test JVM,
 * records in memory), stops the game's own frame thread and lets the test run frames one by one.
 */
public final class Emulator {

    /**
     * jad: "Name: value" lines given to the MIDlet as its JAD properties, or null.
     */
    public static GameCanvas start(String jad) throws Exception {
        final String[] args;
        if (jad == null) {
            args = new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "PlatformMIDlet"};
        } else {
            File file = File.createTempFile("game", ".jad");
            file.deleteOnExit();
            FileWriter out = new FileWriter(file);
            out.write(jad);
            out.close();
            args = new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "PlatformMIDlet", "--propertiesjad", file.getPath()};
        }
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }.start();
        for (int i = 0; i < 200 && Display2.menuScreen == null; i++) {
            Thread.sleep(20);
        }
        Display2.instance.release();
        Thread.sleep(500);
        return Display2.menuScreen;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Display2.menuScreen.onHide();
        }
    }

    public static void press(int code) {
        Display2.menuScreen.onKeyPressed(code);
        Display2.menuScreen.onHide();
        Display2.menuScreen.onKeyReleased(code);
        Display2.menuScreen.onHide();
    }

    public static GameScreen3 game() throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("game");
        field.setAccessible(true);
        return (GameScreen3) field.get(Display2.menuScreen);
    }

    public static boolean ended() {
        return MIDletBridge.getMIDletContext(PlatformMIDlet.instance) == null;
    }
}
