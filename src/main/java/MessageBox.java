/**
 * The game's fonts, behind ByteUtils: font n is AppUtil font n, a system font, so a language
 * needs nothing loaded beyond making sure the font exists.
 */
public final class MessageBox {
    /**
     * Number of fonts; ByteUtils wraps every font index by it.
     */
    public static int count = 1;

    public static final void drawLabel(int index, String text, int x, int y, int anchor) {
        // The index is wrapped by count before drawing.
        AppUtil.getGraphicsWrapper().drawText(ByteUtils.wrapIndex(index), text, x, y, anchor);
    }

    public static final int measureString(int index, String text) {
        return AppUtil.getStringWidth(index, text);
    }

    public static final int measureHeight(int index) {
        return AppUtil.getFontHeight(index);
    }

    /**
     * Makes font index ready for the texts of the given language.
     */
    public static final void showMessage(String language, int index) {
        // A font is set up only once; later calls keep the font already there.
        if (AppUtil.fonts[index] == null) {
            AppUtil.setFont(index, 0, 0, 8);
        }
    }

    /**
     * A system font holds nothing to release.
     */
    public static final void releaseFont(int index) {
    }

    public static final void releaseFonts() {
    }
}
