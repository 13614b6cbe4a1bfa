/*
 * Static helpers over the MIDP platform. They cover pausing, reading application properties,
 * opening a URL and then shutting down, loading resource streams and images, persisting byte
 * arrays in record stores, and keeping an indexed font table. One GraphicsWrapper is built when
 * the class loads and is shared through getGraphicsWrapper. The fonts array is null until
 * allocateFonts runs, so setFont, getFontHeight and getStringWidth depend on that call coming
 * first. Each saved slot lives in its own record store named "RMS" plus the slot number, as record
 * id 1.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AppUtil {

    public static Graphics graphics;

    public static final GraphicsWrapper graphicsWrapper;

    /**
     * Null until allocateFonts. Each slot stays null until setFont fills it.
     */
    public static Font fonts[];

    static {
        // Built once at class initialisation, so every caller of getGraphicsWrapper shares the
        // same instance.
        graphicsWrapper = new GraphicsWrapper();
    }

    // System

    public static final void clearCaches() {
        Display2.instance.exitApp();
    }

    public static final void runGc() {
        System.gc();
    }

    public static final void sleep(int millis) {
        // A zero or negative delay only yields the thread. An interrupt ends the sleep early
        // without any signal to the caller.
        if (millis <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            return;
        }
    }

    public static final long timeMillis() {
        return System.currentTimeMillis();
    }

    public static final void copyArray(Object src, int srcOff,
            Object dst, int dstOff, int cnt) {
        System.arraycopy(src, srcOff, dst, dstOff, cnt);
    }

    public static final boolean isDemoMode() {
        // Demo mode is on if the compile-time flag is set, or if the DemoMode application property
        // is "ON" in any letter case. "on" gives true, "yes" gives false, and a missing property
        // gives false.
        if (AppConfig.demoMode) {
            return true;
        }
        String demoMode = ((MIDlet) PlatformMIDlet.instance).getAppProperty("DemoMode");
        if (demoMode == null) {
            return false;
        }
        return demoMode.toUpperCase().compareTo("ON") == 0;
    }

    public static final String getAppVersion() {
        return PlatformMIDlet.instance.getAppProperty("MIDlet-Version");
    }

    public static final boolean isEnabled(int feature) {
        // The feature argument is ignored, so every feature reports enabled.
        return true;
    }

    public static final void openUrlAndExit(final String address) {
        // Updatables are refreshed first, then the platform request runs on its own thread.
        // Failures there are swallowed, and the app is destroyed whether or not the request
        // succeeded.
        Updatable.updateAll();
        try {
            (new Thread() {
                private final String url;
                {
                    // The final parameter is copied into a field of the anonymous thread, so run
                    // reads the address captured at call time.
                    this.url = address;
                }
                public final void run() {
                    try {
                        PlatformMIDlet.instance.platformRequest(this.url);
                    } catch (Exception e) {
                        ;
                    }
                }
            }).start();
        } catch (Exception e) {
            ;
        }
        // The short pause lets the request thread start before destroyApp is called.
        AppUtil.sleep(300);
        PlatformMIDlet.instance.destroyApp(true);
    }

    // Resources

    public static final DataReader openResource(String fileName) {
        // Looked up relative to the MIDlet class. A missing resource returns null instead of a
        // reader, so callers must check for null.
        InputStream stream = PlatformMIDlet.instance.getClass().getResourceAsStream(fileName);
        if (stream == null) {
            return null;
        }
        return new DataReader(new DataInputStream(stream));
    }

    public static final byte[] loadRecord(int index) {
        // Slot 3 reads store "RMS3". The result is null when the store is missing, when it has no
        // record, or when any error occurs.
        return AppUtil.readRecord("RMS" + index, 0);
    }

    public static final void saveRecord(int index, byte[] data, int dataLen) {
        // Only the first dataLen bytes are stored. Any failure is dropped silently, both here and
        // inside writeRecord.
        try {
            writeRecord("RMS" + index, 0, data, dataLen);
        } catch (Exception e) {
            return;
        }
    }

    private static byte[] readRecord(String recordName, int index) {
        RecordStore rs = null;
        try {
            // The store is opened without creating it, so a slot never saved throws here and the
            // caught exception returns null.
            rs = RecordStore.openRecordStore(recordName, false);
            // Record ids start at 1, so index 0 maps to record id 1. A store holding fewer than
            // index+1 records yields null.
            if (rs.getNumRecords() < index + 1)
                return null;
            return rs.getRecord(index + 1);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every exit path, so the store is closed whenever it was opened, including
            // after getRecord throws.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                ;
            }
        }
    }

    private static void writeRecord(String recordName, int index,
            byte[] data, int dataLen)
    {
        RecordStore rs = null;
        try {
            // open the RMS (create if not exists)
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() < index + 1)
            {
                // For index 2 in an empty store, dummyRecs is 2+1-0-1, which is 2. Two pads are
                // added, then data becomes id 3. For index 0, as saveRecord uses it, no padding
                // occurs.
                int dummyRecs = index + 1 - rs.getNumRecords() - 1;
                for (int i = 0; i < dummyRecs; ++i) {
                    // need dummy since first rec is 1
                    rs.addRecord(data, 0, 1);
                }
                rs.addRecord(data, 0, dataLen);
            } else {
                // first rec is 1
                rs.setRecord(index + 1, data, 0, dataLen);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                ;
            }
        }
    }

    // Instantiation

    public static final Updatable createSound(int formatIndex, String resourcePath) {
        return new SoundPlayer(formatIndex, resourcePath);
    }

    // Canvas

    public static final GraphicsWrapper getGraphicsWrapper() {
        return graphicsWrapper;
    }

    public static final int getScreenWidth() {
        return Display2.width;
    }

    public static final int getScreenHeight() {
        return Display2.height;
    }

    // Images

    public static final SpriteImage createImageFromBytes(int startTick, byte[] data, int off, int len) {
        // startTick is ignored. The image decoded from a byte range is immutable.
        return new SpriteImage(Image.createImage(data, off, len));
    }

    public static final SpriteImage loadImage(int startTick, String filename) {
        Image i;
        // A missing resource and an image that fails to decode both return null.
        if ((i = getResourceImage(filename)) == null) {
            return null;
        }

        return new SpriteImage(i);
    }

    private static Image getResourceImage(String name) {
        InputStream in = PlatformMIDlet.instance.getClass().getResourceAsStream(name);
        if (in == null)
            return null;

        return readImage(in);
    }

    private static Image readImage(InputStream in) {
        try {
            // The stream is closed in the finally block, whether decoding succeeds or not. A 50 ms
            // pause follows each successful decode.
            Image res = Image.createImage(in);
            AppUtil.sleep(50);
            return res;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marked mutable, so its graphics can be drawn on at once.
     */
    public static final SpriteImage createMutableImage(int w, int h) {
        Image image = Image.createImage(w, h);
        SpriteImage spriteImage = new SpriteImage(image);
        spriteImage.mutable = true;
        return spriteImage;
    }

    // Graphics

    public static final void refresh() {
        Display2.refresh();
    }

    public static final void allocateFonts(int cnt) {
        // Replaces the whole table, so fonts set earlier are discarded.
        fonts = new Font[cnt];
    }

    public static final void setFont(int idx, int typeface, int style, int size) {
        // idx must be below the count given to allocateFonts, or the array store throws.
        fonts[idx] = Font.getFont(typeface, style, size);
    }

    public static final int getFontHeight(int idx) {
        // Throws if the slot was never filled by setFont.
        return fonts[idx].getHeight();
    }

    public static final int getStringWidth(int idx, String str) {
        return fonts[idx].stringWidth(str);
    }
}
