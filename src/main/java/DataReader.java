/*
 * Wraps a DataInputStream so that no read throws. On any failure a read sets the error flag and
 * returns a default of 0, false or "". Callers read a whole sequence and then check error once,
 * because the flag is never cleared. After close the stream reference is null, so any later read
 * throws NullPointerException inside its try, sets error and returns the default.
 */
import java.io.DataInputStream;

public final class DataReader {
    /**
     * Sticky: set by any failed call and never reset by this class.
     */
    public boolean error;
    private DataInputStream input;

    /* Basic operation */

    public final void close() {
        try {
            this.input.close();
        } catch (Exception ignored) {
        }
        this.input = null;
    }

    public final void skipBytes(int cnt) {
        try {
            // skip may move fewer than cnt bytes without an exception, and the returned count is
            // ignored, so a short skip leaves error false.
            this.input.skip(cnt);
        } catch (Exception e) {
            this.error = true;
        }
    }

    /* Datatype based operation */

    public final boolean readBoolean() {
        try {
            return this.input.readBoolean();
        } catch (Exception e) {
            this.error = true;
            return false;
        }
    }

    public final byte readByte() {
        try {
            return this.input.readByte();
        } catch (Exception e) {
            this.error = true;
            return 0;
        }
    }

    /**
     * Yields 0 to 255, or 0 with error set on failure.
     */
    public final int readUnsignedByte() {
        try {
            return this.input.readUnsignedByte();
        } catch (Exception e) {
            this.error = true;
            return 0;
        }
    }

    public final short readShort() {
        try {
            return this.input.readShort();
        } catch (Exception e) {
            this.error = true;
            return 0;
        }
    }

    public final int readInt() {
        try {
            return this.input.readInt();
        } catch (Exception e) {
            this.error = true;
            return 0;
        }
    }

    /* Composite values operation */

    public final void readFully(byte[] arr, int off, int len) {
        try {
            // At end of stream EOFException sets error, and arr may already be partly filled.
            this.input.readFully(arr, off, len);
        } catch (Exception e) {
            this.error = true;
        }
    }

    public final void readFully(byte[] arr) {
        this.readFully(arr, 0, arr.length);
    }

    public final String readUtf() {
        try {
            // readUTF reads a two-byte length prefix and then modified UTF-8. A failure returns
            // "", which only the error flag tells apart from a real empty string.
            return this.input.readUTF();
        } catch (Exception e) {
            this.error = true;
            return "";
        }
    }


    public DataReader(DataInputStream reader) {
        this.input = reader;
    }

}
