import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The game's resource engine. A pack is a numbered list of entries:
 *   s16 N, then N x {u8 type, s32 size}, then the N entries back to back;
 * an entry is read by loaders[type]. Entries are requested (each request counts), loaded at once
 * or one per frame behind the loading bar, kept until released, and drawn as animation frames
 * and placeables. The framework picks its pack with load(String); the game's own pack is used
 * otherwise. A pack named name__lang, for the language in use, is taken before name.
 */
public final class Renderer {
    private static final String GAME_PACK = "/g_d";

    private static Renderer instance;

    public Loadable[] loaders;
    // an incremental load is running; entries are left for tick while pending is set
    public boolean loading;
    public boolean pending;
    public boolean busy;
    // the directory of the selected pack has been read
    public boolean initialized;
    // the next loadAll loads one entry per frame, behind the loading bar
    public boolean batchMode;
    public boolean levelMode;
    public boolean keepCache;
    // stored image ids are 54 above the image file names
    public boolean shiftNames;
    public int loadedCount;
    public int baseCount;
    public int extraCount;
    public long[] crcTable;
    // the map prototypes, indexed by map cell code
    public Placeable[] tileTypes;

    private String packName;
    private byte[] data;
    private int[] types;
    private int[] offsets;
    private int[] sizes;
    private Loadable[] entries;
    private int[] counts;
    private boolean[] marked;

    public static final Renderer getInstance() {
        if (instance == null) {
            instance = new Renderer();
        }
        return instance;
    }

    /**
     * Selects a pack; entries of another pack are dropped.
     */
    public final void load(String pack) {
        // The same name keeps loaded entries. Any other name drops them all.
        if (!pack.equals(packName)) {
            release();
            packName = pack;
        }
        open();
    }

    private void open() {
        // The directory is read once, until release() clears initialized.
        if (initialized) {
            return;
        }
        String name = packName == null ? GAME_PACK : packName;
        DataReader reader = null;
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas != null && canvas.screen != null) {
            // The language pack is tried first, then the plain name.
            reader = AppUtil.openResource(name + "__" + canvas.screen);
        }
        if (reader == null) {
            reader = AppUtil.openResource(name);
        }
        int count = reader.readShort();
        types = new int[count];
        offsets = new int[count];
        sizes = new int[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            types[i] = reader.readUnsignedByte();
            sizes[i] = reader.readInt();
            // Offsets are running sums of the sizes. For example, sizes 10, 4, 7 give offsets 0,
            // 10, 14 and a total of 21.
            offsets[i] = total;
            total += sizes[i];
        }
        // The whole data block stays in memory; entries are read from slices of it.
        data = new byte[total];
        reader.readFully(data);
        reader.close();
        entries = new Loadable[count];
        counts = new int[count];
        marked = new boolean[count];
        initialized = true;
    }

    /**
     * Asks for an entry: it is loaded by the next loadAll, or by the running load when asked for
     * while another entry is read.
     */
    public final void request(int id) {
        open();
        // Every request is counted, even for a loaded entry, so each needs its own release(id).
        counts[id]++;
        // An entry is queued only once, and only while it is not loaded.
        if (entries[id] == null && !marked[id]) {
            marked[id] = true;
            if (loading) {
                // Requests made during a running load are counted apart from baseCount.
                extraCount++;
            }
        }
    }

    public final void loadAll() {
        open();
        loadedCount = 0;
        baseCount = 0;
        extraCount = 0;
        for (int i = 0; i < marked.length; i++) {
            if (marked[i]) {
                baseCount++;
            }
        }
        // Batch mode only raises the flags; tick() then loads one entry per call.
        if (batchMode) {
            loading = true;
            busy = true;
            pending = true;
            return;
        }
        // Otherwise all queued entries load now, including any queued while loading.
        while (loadNext()) {
        }
    }

    /**
     * One step of a batch load.
     */
    public final void tick() {
        if (!loadNext()) {
            pending = false;
            busy = false;
            batchMode = false;
        }
    }

    /**
     * Loads an entry now, if it is not loaded yet.
     */
    public final void load(int id) {
        open();
        // This load bypasses the request count, so release(id) never drops it.
        if (entries[id] == null) {
            loadEntry(id);
        }
    }

    private boolean loadNext() {
        // The lowest queued id always loads first.
        for (int i = 0; i < marked.length; i++) {
            if (marked[i]) {
                loadEntry(i);
                return true;
            }
        }
        return false;
    }

    private void loadEntry(int id) {
        // The entry is unmarked before its loader runs. It stays null meanwhile, so a request for
        // it during the load queues it again.
        marked[id] = false;
        DataReader reader = new DataReader(new DataInputStream(new ByteArrayInputStream(data, offsets[id], sizes[id])));
        // The loader gets the previous object, null on a first load, and returns the entry to
        // keep.
        entries[id] = loaders[types[id]].load(reader, sizes[id], entries[id]);
        loadedCount++;
    }

    public final Loadable getResource(int id) {
        if (entries == null || id < 0 || id >= entries.length) {
            return null;
        }
        return entries[id];
    }

    /**
     * Takes back one request; the entry goes when none is left. Ids never requested are ignored.
     */
    public final void release(int id) {
        if (counts == null || id >= counts.length || counts[id] == 0) {
            return;
        }
        counts[id]--;
        if (counts[id] == 0) {
            // This also takes the entry out of the queue if it was still waiting.
            marked[id] = false;
            if (entries[id] != null) {
                entries[id].release();
                entries[id] = null;
            }
        }
    }

    /**
     * Drops every entry and goes back to the game's pack. The objects themselves are left as they
     * are, so texts a caller still holds stay readable.
     */
    public final void release() {
        // The next open() reads the game's pack again.
        entries = null;
        counts = null;
        marked = null;
        data = null;
        packName = null;
        initialized = false;
    }

    public final void reset() {
        release();
        loading = false;
        pending = false;
        busy = false;
        batchMode = false;
        loadedCount = 0;
        baseCount = 0;
        extraCount = 0;
    }

    /**
     * Draws frame frame of group anim of the animation entry res.
     */
    public final void drawFrame(GraphicsWrapper g, int res, int anim, int frame, int x, int y) {
        ((Animation) getResource(res)).draw(g, anim, x, y, frame);
    }

    /**
     * which: 0 left, 1 top, 2 width, 3 height of the frame.
     */
    public final int getFrameMetric(int res, int anim, int frame, int which) {
        return ((Animation) getResource(res)).getFrameMetric(anim, frame, which);
    }

    public final int getFrameCount(int res, int anim) {
        return ((Animation) getResource(res)).getDuration(anim);
    }

    /**
     * Draws a placeable as the sprite layer (entry 0) maps it.
     */
    public final void draw(GraphicsWrapper g, int frame, int x, int y, Placeable p) {
        ((SpriteLayer) getResource(0)).draw(g, x, y, frame, p.getTypeCode(), p);
    }

    public final int getFrameValue(Placeable p, int frame, int which) {
        int value = ((SpriteLayer) getResource(0)).resolve(p);
        // resolve packs the resource in the high 16 bits and the group in the low 16. For example,
        // 0x00050002 gives resource 5, group 2.
        return getFrameMetric(value >>> 16, value & 0xFFFF, frame, which);
    }
}
