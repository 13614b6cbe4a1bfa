/**
 * Text helpers: string tables read as StringTable reads them, and numbers written as text.
 */
public final class TextUtil {

    /**
     * A signed byte count, then that many UTF strings; a count of 0 or less gives null.
     */
    public static final String[] readStrings(DataReader reader) {
        StringTable table = new StringTable();
        table.readStrings(reader);
        return table.strings;
    }

    public static final String intToString(int value, int radix) {
        // For example, intToString(255, 16) gives "ff".
        return Integer.toString(value, radix);
    }

    public static final String format(int value) {
        // Decimal; a negative value gets a leading '-'.
        return Integer.toString(value);
    }
}
