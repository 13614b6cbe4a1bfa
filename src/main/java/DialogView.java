/**
 * Shows paged text from string tables in a framed box and draws an animated marker near the
 * frame's bottom-right corner. The Renderer singleton supplies the string tables and frame art.
 * setBounds gives a box a quarter of the screen high, with a five-line minimum, placed by
 * alignment. relayout instead sizes the frame to the measured text and anchors it to the bottom.
 * setBounds must run first, because it records width and height and relayout reads them. load sets
 * tableId for showTextAt, while showRecordText takes its table directly. advancePage scrolls one
 * page per action press and sets finished, incrementTick drives the marker animation, and draw
 * paints frame, text and marker in that order.
 */
public final class DialogView {

    private GameCanvas screen = null;

    private Renderer resources;

    private String currentText = null;
    public int width = 0;
    public int height = 0;

    /**
     * currentPage is 1-based. totalPages is the ceiling of lines over lines per page: 7 lines at 3
     * per page gives 3.
     */
    private int currentPage;
    private int totalPages;

    public boolean finished;
    public Box textBox;
    public Box frameBox;

    public int tableId;

    private int tick;
    private int alignment;
    /**
     * Both layout methods reset this to 0 before using it, so alignment 2 places the box at the
     * top of the screen.
     */
    private int anchorY;
    private int closeX;
    private int closeY;
    public int textHeight;

    public DialogView(GameScreen3 gameScreen) {
        this.screen = gameScreen.canvas;
        this.resources = Renderer.getInstance();
        this.currentText = null;
        this.tableId = 0;
        this.tick = 0;
        this.alignment = 0;
    }

    public final void setBounds(int screenWidth, int screenHeight) {
        this.frameBox = null;
        this.textBox = null;
        this.anchorY = 0;

        this.width = screenWidth;
        this.height = screenHeight;

        int boxWidth = screenWidth;

        // On a 240x320 screen with 15-pixel lines, minHeight is 75 and boxHeight is 80. Alignment
        // 0 puts startY at 240, alignment 1 at 120, and alignment 2 at 0. Any other alignment
        // leaves startY at 0 and closeX unchanged.
        int minHeight = ByteUtils.measureHeight(0) * 5;
        int boxHeight = screenHeight / 4;
        if (boxHeight < minHeight) {
            boxHeight = minHeight;
        }

        int startY = 0;
        switch (this.alignment) {
            case 0:
                startY = screenHeight - boxHeight;
                break;
            case 1:
                startY = (screenHeight - boxHeight) / 2;
                break;
            case 2:
                startY = this.anchorY;
                break;
            default:
                break;
        }

        this.frameBox = Box.create(0, startY, boxWidth, boxHeight, false);
        this.frameBox.filled = false;
        this.frameBox.setImage(81, -1, -1, false);

        switch (this.alignment) {
            case 0:
                this.closeX = this.frameBox.x + boxWidth - 6;
                break;
            case 1:
            case 2:
                this.closeX = this.frameBox.x + this.frameBox.width - 6;
                break;
            default:
                break;
        }
        // The close marker sits 6 pixels in from the frame's right and bottom edges.
        this.closeY = this.frameBox.y + this.frameBox.height - 6;

        // The text box is inset 12 pixels on every side of the frame.
        this.textBox = Box.create(12, startY + 12, boxWidth - 24, boxHeight - 24, false);
    }

    public final void relayout() {
        this.frameBox = null;
        this.textBox = null;
        this.anchorY = 0;
        int boxWidth = this.width;
        int boxX = 12;
        int boxY = this.height - 105 + 12;
        int textW = boxWidth - 24;
        int textH = 81;
        int font = 0;

        // measure the text first to size the frame around it
        Box probeBox;
        (probeBox = Box.create(boxX, boxY, textW, textH, false)).setText(this.currentText, 0, font);
        int lines = probeBox.lineCount;
        int lineHeight = ByteUtils.measureHeight(font);
        // With 3 lines of 15 pixels, textHeight is 69 and boxHeight is 174. The frame then starts
        // 174 pixels above the bottom edge.
        this.textHeight = lines * lineHeight + 24;

        int boxHeight = 105 + this.textHeight;
        int startY = this.height - boxHeight;
        this.frameBox = Box.create(0, startY, boxWidth, boxHeight, false);
        this.frameBox.filled = false;
        this.frameBox.setImage(textH, -1, -1, false);

        switch (this.alignment) {
            case 0:
                this.closeX = this.frameBox.x + boxWidth - 6;
                break;
            case 1:
            case 2:
                this.closeX = this.frameBox.x + this.frameBox.width - 6;
                break;
            default:
                break;
        }
        this.closeY = this.frameBox.y + this.frameBox.height - 6;

        // boxX doubles as the 12-pixel vertical inset, and the text box height leaves 24 pixels of
        // padding.
        this.textBox = Box.create(boxX, startY + boxX, textW, boxHeight - 24, false);
    }

    /**
     * A negative tableId selects nothing and loads no resource. The second parameter is not used.
     */
    public final void load(int tableId, int ignored) {
        this.tableId = tableId;
        if (this.tableId >= 0) {
            this.resources.load(this.tableId);
        }
    }

    public final void showTextAt(int recordIndex, int alignment) {
        this.alignment = alignment;
        // Re-lays out with the stored screen size, so width and height must already hold real
        // values from an earlier setBounds.
        this.setBounds(this.width, this.height);

        this.currentText = ((StringTable)this.resources.getResource(this.tableId)).strings[recordIndex];

        // The scroll position, end state and paging are reset so that each new text starts at page
        // 1.
        this.textBox.setText(this.currentText, 0, 0);
        this.textBox.atEnd = false;
        this.finished = false;
        this.textBox.scroll(0);

        this.currentPage = 1;
        int lineCount = this.textBox.lineCount;
        int pageSize = this.textBox.linesPerPage;
        this.totalPages = (lineCount + pageSize - 1) / pageSize;
    }

    public final void showRecordText(int tableIndex, int recordIndex, int alignment) {
        this.alignment = alignment;

        // The text is fetched before relayout because relayout measures currentText to size the
        // frame.
        this.currentText = ((StringTable)this.resources.getResource(tableIndex)).strings[recordIndex];

        this.relayout();
        this.textBox.setText(this.currentText, 0, 0);
        this.textBox.atEnd = false;
        this.finished = false;
        this.textBox.scroll(0);

        this.currentPage = 1;
        int pageSize = this.textBox.linesPerPage;
        int lineCount = this.textBox.lineCount;
        this.totalPages = (lineCount + pageSize - 1) / pageSize;
    }

    /**
     * finished records whether the previous page was already the last. On the final partial page,
     * the visible range is clamped to the remaining lines. Example: 7 lines, 3 per page, page 3
     * shows lines 6 to 7.
     */
    public final void advancePage() {
        if (this.screen.isActionPressed()) {
            // finished takes atEnd as it was before this scroll, so it turns true only on the
            // press after the last page was shown.
            this.finished = this.textBox.atEnd;
            this.textBox.scroll(this.textBox.linesPerPage);
            this.currentPage++;
            if (this.currentPage > this.totalPages) {
                this.currentPage = this.totalPages;
            }
            if (this.currentPage * this.textBox.linesPerPage > this.textBox.lineCount) {
                int offset = this.textBox.lineCount - (this.currentPage - 1) * this.textBox.linesPerPage;
                this.textBox.setVisibleRange(this.textBox.lineCount - offset, this.textBox.lineCount);
            }
        }
    }

    public final void incrementTick() {
        // Passed to drawFrame as the animation frame for the close marker.
        this.tick++;
    }

    public final void draw(GraphicsWrapper g) {
        // The marker is drawn last so it appears over the text. A layout method must have run
        // first, or frameBox is null.
        this.frameBox.draw(g, 0, 0);
        this.textBox.draw(g, 0, 0);
        this.resources.drawFrame(g, 63, 5, this.tick, this.closeX, this.closeY);
    }
}
