/**
 * Scrolling text panel: a rectangle with an optional 9-tile image frame (setImage) or a plain
 * colour panel (filled + setColors), holding wrapped text that scrolls by lines or pages.
 */
public final class Box {
    public int x;
    public int y;
    public int width;
    public int height;
    // left and right text insets, used for the wrap width
    public int marginLeft;
    public int marginRight;
    // top and bottom text inset
    public int margin;
    // without a style image: fill the box with the background colour from setColors
    public boolean filled;
    // first visible line
    public int firstLine;
    public int lineCount;
    public int linesPerPage;
    // true while the last line is visible
    public boolean atEnd;

    private String[] lines = new String[0];
    private int font;
    private int spacing;
    private int lastLine;
    private int bgColor;
    // text drawn through the box is white unless setColors gives another colour
    private int textColor = 16777215;
    private int image = -1;
    private int cellW;
    private int cellH;
    private boolean fillAll;

    private Box() {
    }

    public static Box create(int x, int y, int width, int height, boolean filled) {
        Box box = new Box();
        box.x = x;
        box.y = y;
        box.width = width;
        box.height = height;
        box.filled = filled;
        return box;
    }

    public final void setColors(int background, int text) {
        this.bgColor = background;
        this.textColor = text;
    }

    /**
     * Frames the box with the 9-tile border animation res. A negative cell size means the size of
     * the first tile.
     */
    public final void setImage(int res, int cellW, int cellH, boolean fillAll) {
        this.image = res;
        this.cellW = cellW;
        this.cellH = cellH;
        this.fillAll = fillAll;
    }

    /**
     * Wraps text inside the side margins and goes back to the first line. spacing is the number
     * of extra pixels between lines; a negative font is the system font.
     */
    public final void setText(String text, int spacing, int font) {
        this.font = font;
        this.spacing = spacing;
        // The wrap width loses both side margins, each at least one frame cell wide when framed.
        // For example, width 200 with margins 4 and a cell 10 wide gives 200 - 10 - 10 = 180.
        this.lines = ByteUtils.wrapText(text, this.width - this.frameInset(this.marginLeft, 2) - this.frameInset(this.marginRight, 2), font);
        this.lineCount = this.lines.length;
        // Adding one spacing on top allows for no gap after the last line. For example, height
        // 100, inset 10, spacing 2 and font height 14 give (100 - 20 + 2) / 16 = 5 lines, which
        // take 5*14 + 4*2 = 78 of the 80 pixels.
        this.linesPerPage = (this.height - this.frameInset(this.margin, 3) * 2 + spacing) / (ByteUtils.measureHeight(font) + spacing);
        // A box too short for one line still shows one, so scroll and scrollPage always move by at
        // least a line.
        if (this.linesPerPage < 1) {
            this.linesPerPage = 1;
        }
        this.firstLine = 0;
        // This sets lastLine and atEnd for the new text; without it they would keep the old text's
        // values.
        this.scroll(0);
    }

    // Moves the view by whole lines, keeping a full page in view where the text allows it.
    public final void scroll(int delta) {
        int first = this.firstLine + delta;
        if (first > this.lineCount - this.linesPerPage) {
            first = this.lineCount - this.linesPerPage;
        }
        if (first < 0) {
            first = 0;
        }
        this.setVisibleRange(first, first + this.linesPerPage);
    }

    public final void scrollPage(int pages) {
        this.scroll(pages * this.linesPerPage);
    }

    // Shows lines first to end - 1, e.g. only what is left on a last partial page.
    public final void setVisibleRange(int first, int end) {
        this.firstLine = first;
        // An end past the text is cut to lineCount, so a last page can hold fewer than
        // linesPerPage lines.
        this.lastLine = (end < this.lineCount) ? end : this.lineCount;
        this.atEnd = this.lastLine >= this.lineCount;
    }

    public final boolean isAtTop() {
        return this.firstLine == 0;
    }

    public final boolean fitsOnePage() {
        return this.lineCount <= this.linesPerPage;
    }

    public final void draw(GraphicsWrapper g, int anchor) {
        this.draw(g, anchor, this.marginLeft);
    }

    /**
     * Draws the frame or panel, then the visible lines placed by anchor (1 centre, 8 right,
     * otherwise left; 2 middle, 32 bottom, otherwise top) and inset from the sides by inset.
     */
    public final void draw(GraphicsWrapper g, int anchor, int inset) {
        if (this.image >= 0) {
            ByteUtils.drawBorder(g, this.x, this.y, this.width, this.height, this.image, this.frameInset(0, 2), this.frameInset(0, 3), true, this.fillAll);
        } else if (this.filled) {
            g.setClipRect(this.x, this.y, this.width, this.height);
            g.setColor(this.bgColor);
            g.fillRect(this.x, this.y, this.width, this.height);
        }
        int lineH = ByteUtils.measureHeight(this.font) + this.spacing;
        // There is no spacing after the last line. With no visible lines this is -spacing.
        int blockH = (this.lastLine - this.firstLine) * lineH - this.spacing;
        int top = this.frameInset(this.margin, 3);
        int lineY = this.y + top;
        if ((anchor & 2) != 0) {
            // The middle anchor centres in the whole height and ignores the top and bottom margin.
            lineY = this.y + (this.height - blockH) / 2;
        } else if ((anchor & 32) != 0) {
            lineY = this.y + this.height - top - blockH;
        }
        // In a framed box the inset is raised to at least one cell width.
        inset = this.frameInset(inset, 2);
        int lineX = this.x + inset;
        // In MIDP anchor values, 20 is TOP|LEFT, 17 TOP|HCENTER and 24 TOP|RIGHT. Vertical
        // placement is done through lineY.
        int lineAnchor = 20;
        if ((anchor & 1) != 0) {
            // Centred lines ignore the inset.
            lineX = this.x + this.width / 2;
            lineAnchor = 17;
        } else if ((anchor & 8) != 0) {
            lineX = this.x + this.width - inset;
            lineAnchor = 24;
        }
        g.setColor(this.textColor);
        for (int i = this.firstLine; i < this.lastLine; i++) {
            // drawLabel resets the clip after bitmap text, so it is set again for every line
            g.setClipRect(this.x, this.y, this.width, this.height);
            ByteUtils.drawLabel(this.font, this.lines[i], lineX, lineY, lineAnchor);
            lineY += lineH;
        }
        g.resetClip();
    }

    /**
     * A margin of a framed box, at least one frame cell (metric 2 its width, 3 its height), so
     * the text stays inside the frame; a negative cell size means the size of the first tile.
     */
    private int frameInset(int margin, int metric) {
        if (this.image < 0) {
            return margin;
        }
        int cell = (metric == 2) ? this.cellW : this.cellH;
        if (cell < 0) {
            // The size is taken from frame 0 of group 0, so the image entry must be loaded before
            // text is set or drawn.
            cell = Renderer.getInstance().getFrameMetric(this.image, 0, 0, metric);
        }
        return Math.max(margin, cell);
    }
}
