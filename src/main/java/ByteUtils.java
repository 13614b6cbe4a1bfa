/*
 * Static helpers used by the drawing and loading code: big-endian packing of ints and shorts, a
 * one-or-two-byte compact short reader, a tiled border painter, '|'-aware word wrapping measured
 * in the current font, anchored labels, and a scrolling camera. The camera is an int[8] built by
 * createCamera, kept inside the map by clampScroll and read by drawTileMap. drawTileMap also reads
 * the static scrollBounds, so initScrollBounds must run before it. Text with a non-negative font
 * id goes through MessageBox, while negative ids use font 0.
 */
import java.util.Vector;

public final class ByteUtils {
    /**
     * Tile width and height at 0 and 1, Integer.MAX_VALUE at 2 and 3, and at 4 and 5 the column
     * and row counts of the top-left block that drawTileMap leaves unpainted. It stays null until
     * initScrollBounds runs.
     */
    public static int[] scrollBounds;

    private ByteUtils() {
    }

    // Reads a value stored in one byte, or in two bytes when the first byte is negative
    public static final short readCompactShort(DataReader in) {
        short val = in.readByte();
        if (val < 0) {
            short b0 = in.readByte();
            // Bit 6 of the first byte picks the two-byte form. When it is clear, the low 6 bits
            // become the high byte of a value from 0 to 16383, so 0x81 then 0x02 give 258. When it
            // is set, the sign-extended first byte is shifted up and the result is negative, so
            // 0xFF then 0x10 give -240.
            int sign = val & 0x40;
            if (sign == 0) {
                val = (short) (((val & 0x7f) << 8) | (b0 & 0xff));
            } else {
                val = (short) ((val << 8) | (b0 & 0xff));
            }
        }
        return val;
    }

    /**
     * Writes value big-endian into buf[offset..offset+3], so 0x01020304 becomes 1, 2, 3, 4. Each
     * byte cast keeps only the low 8 bits, so the arithmetic shift of the top byte still yields
     * the right byte.
     */
    public static final void writeInt(int value, byte[] buf, int offset) {
        buf[offset + 3] = (byte) (value & 0xff);
        buf[offset + 2] = (byte) ((value & 0xff00) >> 8);
        buf[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        buf[offset] = (byte) ((value & 0xff000000) >> 24);
    }

    /**
     * Masking each byte with 0xff stops sign extension from spilling into the higher bytes. The
     * bytes are read back in the order writeInt stores them.
     */
    public static final int readInt(byte[] buf, int offset) {
        int b3 = buf[offset] & 0xff;
        int b2 = buf[offset + 1] & 0xff;
        int b1 = buf[offset + 2] & 0xff;
        int b0 = buf[offset + 3] & 0xff;
        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }

    public static final void writeShort(short value, byte[] buf, int offset) {
        buf[offset + 1] = (byte) (value & 0xff);
        buf[offset] = (byte) ((value & 0xff00) >> 8);
    }

    /**
     * Bytes 0xFF and 0xFE give -2, because the final cast to short restores the sign.
     */
    public static final short readShort(byte[] buf, int offset) {
        short h = (short) (buf[offset] & 0xff);
        short l = (short) (buf[offset + 1] & 0xff);
        return (short) (h << 8 | l);
    }

    /**
     * Paints a border from cellW by cellH tiles of image imageIdx, passing index 8 for the fill, 4
     * and 5 for the top and bottom edges, 6 and 7 for the left and right edges, and 0 to 3 for the
     * corners. Edge loops step whole cells, so each band is clipped to its span. With w 50 and
     * cellW 16, the top tiles sit at 16 and 32 and are cut at 34, where the right corner begins.
     */
    public static final void drawBorder(GraphicsWrapper g, int x, int y, int w, int h, int imageIdx, int cellW, int cellH, boolean drawBg, boolean fillAll) {
        Renderer engine = Renderer.getInstance();
        int frame = 0;

        // fillAll spreads the fill over the whole rectangle rather than only the area inside the
        // one-cell border. The edges are painted over the fill afterwards.
        if (drawBg) {
            g.setClipRect(x + ((fillAll) ? 0 : cellW), y + ((fillAll) ? 0 : cellH), (fillAll) ? w : w - cellW * 2, (fillAll) ? h : h - cellH * 2);
            for (int i = (fillAll) ? 0 : cellW; i < ((fillAll) ? w : w - cellW); i += cellW) {
                for (int e = (fillAll) ? 0 : cellH; e < ((fillAll) ? h : h - cellH); e += cellH) {
                    engine.drawFrame(g, imageIdx, 8, frame, x + i, y + e);
                }
            }
        }
        g.setClipRect(x + cellW, y, w - cellW * 2, cellH);
        for (int i = cellW; i < w - cellW; i += cellW) {
            engine.drawFrame(g, imageIdx, 4, frame, x + i, y);
        }
        g.setClipRect(x + cellW, y + h - cellH, w - cellW * 2, cellH);
        for (int i = cellW; i < w - cellW; i += cellW) {
            engine.drawFrame(g, imageIdx, 5, frame, x + i, y + h - cellH);
        }
        g.setClipRect(x, y + cellH, cellW, h - cellH * 2);
        for (int i = cellH; i < h - cellH; i += cellH) {
            engine.drawFrame(g, imageIdx, 6, frame, x, y + i);
        }
        g.setClipRect(x + w - cellW, y + cellH, cellW, h - cellH * 2);
        for (int i = cellH; i < h - cellH; i += cellH) {
            engine.drawFrame(g, imageIdx, 7, frame, x + w - cellW, y + i);
        }
        // The clip is set to the full screen, not back to its value on entry. The corners are
        // drawn last and unclipped, so they cover the ends of the edges.
        g.setClipRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        engine.drawFrame(g, imageIdx, 0, frame, x, y);
        engine.drawFrame(g, imageIdx, 1, frame, x + w - cellW, y);
        engine.drawFrame(g, imageIdx, 2, frame, x, y + h - cellH);
        engine.drawFrame(g, imageIdx, 3, frame, x + w - cellW, y + h - cellH);
    }

    // '|' marks a forced line break; each part is then wrapped at spaces to fit the width
    public static final String[] wrapText(String text, int width, int font) {
        int searchFrom = 0;
        int partStart = 0;
        int last = 0;
        Vector lineList = new Vector();
        // An empty text adds no lines, so the method returns an empty array.
        while (last < text.length()) {
            int bar = text.indexOf('|', searchFrom);
            if (bar == -1) {
                addWrappedLine(lineList, text.substring(partStart, text.length()), width, font);
                break;
            }
            String s = text.substring(partStart, bar);
            // addWrappedLine returns a position relative to s, so partStart is added to make it an index
            // into text.
            last = addWrappedLine(lineList, s, width, font) + partStart;
            // For a non-empty part, addWrappedLine returns its length, so last equals bar and the
            // next part starts just after the '|'. An empty part returns 1, which gives the same
            // next start because partStart equals bar. For example, "a||b" yields "a", "", "b".
            if (s.length() > 0) {
                partStart = last + 1;
                searchFrom = last + 1;
                continue;
            }
            partStart = last;
            searchFrom = last;
        }
        String[] lines = new String[lineList.size()];
        lineList.copyInto(lines);
        return lines;
    }

    /**
     * Adds the wrapped lines of one part to lines and returns how far it consumed. An empty part
     * adds one empty string and returns 1.
     */
    private static int addWrappedLine(Vector lines, String text, int width, int font) {
        int space = 0;
        int lineStart = 0;
        int searchFrom = 0;
        // lastFit is the last space that fit; below lineStart it means the line holds none yet
        int lastFit = -1;
        if (text.length() == 0) {
            lines.addElement(text);
            return 1;
        }
        while (lastFit < text.length()) {
            // If "aa bb" fits but "aa bb cc" does not, then "aa bb cc dd" first gives the line "aa
            // bb". Next, "cc" becomes lastFit, and the tail "cc dd" is added whole, or as "cc" and
            // "dd" if it is too wide.
            space = text.indexOf(0x20, searchFrom);
            if (space != -1) {
                String line = text.substring(lineStart, space);
                // When the text up to the next space is too wide, the line is cut at the last
                // space that still fit, lastFit.
                if (measureString(font, line) > width) {
                    // A single word wider than width has no fitting space before it. The cut
                    // therefore moves to this space, and the word gets a line of its own even
                    // though it overflows.
                    if (lineStart > lastFit) {
                        lastFit = space;
                    }
                    line = text.substring(lineStart, lastFit);
                    lines.addElement(line);
                    searchFrom = lastFit + 1;
                    lineStart = searchFrom;
                    continue;
                }

                lastFit = space;
                searchFrom = space + 1;
                continue;
            }
            // No spaces remain, so what is left becomes the last line, split once at lastFit if it is
            // still too wide and holds a space that fit.
            String line = text.substring(lineStart, text.length());
            if (lineStart <= lastFit && measureString(font, line) > width) {
                line = text.substring(lineStart, lastFit);
                lines.addElement(line);
                line = text.substring(lastFit + 1, text.length());
                lines.addElement(line);
            } else {
                lines.addElement(line);
            }
            // Setting lastFit to the length ends the loop and is also the value returned. As a
            // result, a non-empty part always reports its full length.
            lastFit = text.length();
        }
        return lastFit;
    }

    /**
     * The anchor bits move (x, y) to the text's top-left corner before drawing with anchor 20. Bit
     * 1 centers and bit 8 right-aligns horizontally, and bit 2 centers and bit 32 bottom-aligns
     * vertically. Any other combination leaves that coordinate as given. For example, a 40-pixel
     * text with anchor 1 at x 100 starts at 80.
     */
    public static final void drawLabel(int font, String text, int x, int y, int anchor) {
        int textW = measureString(font, text);
        int textH = measureHeight(font);
        switch (anchor & 0x0D) {
            case 1:
                x -= textW / 2;
                break;
            case 8:
                x -= textW;
                break;
        }
        switch (anchor & 0x32) {
            case 2:
                y -= textH / 2;
                break;
            case 32:
                y -= textH;
                break;
        }
        GraphicsWrapper g = AppUtil.getGraphicsWrapper();
        if (font < 0) {
            g.drawText(0, text, x, y, 20);
        } else {
            MessageBox.drawLabel(font, text, x, y, 20);
            g.setClipRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        }
    }

    public static final void showMessage(String language, int font) {
        MessageBox.showMessage(language, font);
    }

    public static final void releaseFonts() {
        MessageBox.releaseFonts();
    }

    public static final void releaseFont(int font) {
        MessageBox.releaseFont(font);
    }

    /**
     * A negative font measures with AppUtil font 0 rather than a MessageBox font.
     */
    public static final int measureString(int font, String text) {
        int fontIndex = wrapIndex(font);
        if (font < 0) {
            return AppUtil.getStringWidth(0, text);
        }
        return MessageBox.measureString(fontIndex, text);
    }

    public static final int measureHeight(int font) {
        int fontIndex = wrapIndex(font);
        if (font < 0) {
            return AppUtil.getFontHeight(0);
        }
        return MessageBox.measureHeight(fontIndex);
    }

    /**
     * Folds any font id into 0..MessageBox.count-1, mapping -n to (n-1) mod count. With count 3,
     * -1 gives 0 and -5 gives 1, while 5 gives 2.
     */
    public static final int wrapIndex(int index) {
        if (index < 0) {
            return (Math.abs(index) - 1) % MessageBox.count;
        }
        return index % MessageBox.count;
    }

    public static final void loadLanguage() {
        AppConfig.loadLanguage();
    }

    /**
     * Slots 0 and 1 hold x and y, 2 and 3 the viewport size, and 4 and 5 the map size. Slots 6 and
     * 7 hold the scroll offset, which starts at 0, is set by clampScroll and is read by
     * drawTileMap.
     */
    public static final int[] createCamera(int x, int y, int vw, int vh, int mapW, int mapH) {
        int[] data = new int[8];
        data[0] = x;
        data[1] = y;
        data[2] = vw;
        data[3] = vh;
        data[4] = mapW;
        data[5] = mapH;
        data[6] = 0;
        data[7] = 0;
        return data;
    }

    /**
     * Clamps each axis to the range 0 to map size minus viewport size and stores it in slot 6 or
     * 7. An axis whose viewport is not smaller than the map keeps its old offset. With map 320 and
     * viewport 240, x 100 becomes 80 and x -5 becomes 0.
     */
    public static final void clampScroll(int[] data, int x, int y) {
        int vw = data[2];
        int vh = data[3];
        int mapW = data[4];
        int mapH = data[5];

        if (vw < mapW) {
            int maxX = mapW - vw;
            x = ((x > maxX) ? maxX : x);
            x = ((x < 0) ? 0 : x);
            data[6] = x;
        }
        if (vh < mapH) {
            int maxY = mapH - vh;
            y = ((y > maxY) ? maxY : y);
            y = ((y < 0) ? 0 : y);
            data[7] = y;
        }
    }

    /**
     * Only tileWidth and tileHeight are read. The skip counts start at 0, so drawTileMap paints
     * every visible cell.
     */
    public static final void initScrollBounds(int tileWidth, int tileHeight, int[] data) {
        scrollBounds = null;
        scrollBounds = new int[6];
        scrollBounds[0] = tileWidth;
        scrollBounds[1] = tileHeight;
        scrollBounds[2] = Integer.MAX_VALUE;
        scrollBounds[3] = Integer.MAX_VALUE;
        scrollBounds[4] = 0;
        scrollBounds[5] = 0;
    }

    /**
     * Paints colored rectangles for each layer over the tiles the viewport covers. For example,
     * tileWidth 16, camX 20 and view width 100 give columns 1 to 7, seven in all. Layers are
     * indexed [column][row], and indices past the map end wrap around to its start.
     */
    public static final void drawTileMap(GraphicsWrapper g, int[] data, Placeable[][][] layers) {
        int camX = data[6];
        int camY = data[7];
        int tileWidth = scrollBounds[0];
        int tileHeight = scrollBounds[1];
        int skipCols = scrollBounds[4];
        int skipRows = scrollBounds[5];
        int startCol = camX / tileWidth;
        int startRow = camY / tileHeight;
        int endCol = (camX + data[2] - 1) / tileWidth;
        int endRow = (camY + data[3] - 1) / tileHeight;
        int colCount = endCol - startCol + 1;
        int rowCount = endRow - startRow + 1;
        for (int layer = 0; layer < layers.length; layer++) {
            Placeable[][] map = layers[layer];
            // maxRow is reset for each layer and raised only on layer 1. Once a filled cell is
            // seen at row r, later cells in rows above r are painted even when empty, including
            // cells in the following columns. On the other layers it stays 0, so only non-null
            // cells are painted.
            int maxRow = 0;
            for (int col = 0; col < colCount; col++) {
                for (int row = 0; row < rowCount; row++) {
                    boolean inSkipCols = (col < skipCols);
                    boolean inSkipRows = (row < skipRows);
                    // Cells inside the skipCols by skipRows block at the top left of the visible
                    // range are not painted.
                    if (inSkipCols && inSkipRows) {
                        continue;
                    }
                    int mapCol = (col + startCol + map.length) % map.length;
                    int mapRow = (row + startRow + map[mapCol].length) % map[mapCol].length;
                    int drawX = tileWidth * mapCol + tileWidth / 2 - camX;
                    int drawY = tileHeight * mapRow + tileHeight / 2 - camY;
                    if (map[mapCol][mapRow] != null | mapRow < maxRow) {
                        if (layer == 1) {
                            if ((mapCol & 0x01) == 1) {
                                g.setColor(8838142);
                            } else {
                                g.setColor(2600678);
                            }
                            maxRow = ((maxRow < mapRow) ? mapRow : maxRow);
                        } else {
                            if ((mapCol & 0x01) == 1) {
                                if ((mapRow & 0x01) == 1) {
                                    g.setColor(5592320);
                                } else {
                                    g.setColor(12303104);
                                }
                            } else if ((mapRow & 0x01) == 0) {
                                g.setColor(5592320);
                            } else {
                                g.setColor(12303104);
                            }
                        }
                        if (layer == 1) {
                            // Layer 1 rectangles start half a tile left of the cell; tileWidth 16
                            // with centre 40 fills 24 to 40. The last visible column therefore
                            // adds a rectangle from 40 to 56 in the other column color.
                            g.fillRect(drawX - tileWidth, drawY - tileHeight / 2, tileWidth, tileHeight);
                            if (col == colCount - 1) {
                                if ((mapCol & 0x01) != 1) {
                                    g.setColor(8838142);
                                } else {
                                    g.setColor(2600678);
                                }
                                g.fillRect(drawX, drawY - tileHeight / 2, tileWidth, tileHeight);
                            }
                        } else {
                            g.fillRect(drawX - tileWidth / 2, drawY - tileHeight / 2, tileWidth, tileHeight);
                        }
                    }
                }
            }
        }
    }
}
