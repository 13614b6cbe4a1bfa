/**
 * Builds a fresh ImageLoader from a stream in one of two ways. A short id can name a PNG resource,
 * tried as "/<id>.png" and then "/<id>__<screen>.png". Otherwise, length raw bytes are read,
 * decoded into an image and kept until release. It first fills the CRC-32 table on the Renderer
 * singleton if that is still null, and any exception is printed and yields null.
 */
public final class ImageLoader extends ImageSprite {
    private byte[] rawBytes;

    public final void release() {
        super.release();
        rawBytes = null;
    }

    public final Loadable load(DataReader in, int length, Loadable previous) {
        ImageLoader sprite = new ImageLoader();

        if (Renderer.getInstance().crcTable == null) {
            initCrcTable();
        }
        try {
            if (useResourceName) {
                short id = in.readShort();
                // With shiftNames the stored id is shifted down by 0x36 before it is used in
                // the file name.
                id = ((Renderer.getInstance().shiftNames) ? (short) (id - 0x36) : id);
                StringBuffer sb = new StringBuffer("/");
                sb.append(id);
                sb.append(".png");
                sprite.image = AppUtil.loadImage(0, sb.toString());
                if (sprite.image == null) {
                    sb.setLength(0);
                    sb.append("/");
                    sb.append(id);
                    sb.append("__");
                    sb.append(GameCanvas.getInstance().screen);
                    sb.append(".png");
                    sprite.image = AppUtil.loadImage(0, sb.toString());
                }
            } else {
                sprite.rawBytes = new byte[length];
                in.readFully(sprite.rawBytes);
                sprite.image = AppUtil.createImageFromBytes(0, sprite.rawBytes, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sprite;
    }

    private static void initCrcTable() {
        Renderer engine = Renderer.getInstance();
        engine.crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long value = i;
            for (int j = 0; j < 8; j++) {
                // This is the reflected CRC-32 step with polynomial 0xEDB88320. Each entry ends up
                // holding the value left after the eighth step.
                value = ((value & 0x01L) == 1L) ? 0xEDB88320L ^ value >> 1 : value >> 1;
                engine.crcTable[i] = value;
            }
        }
    }
}
