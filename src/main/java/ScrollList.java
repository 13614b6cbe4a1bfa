/**
 * Keeps a fixed-capacity list of text entries, each enabled or not, and draws a window of up to
 * visibleCount enabled rows from topIndex down, with cursor marking the highlighted entry. moveUp
 * and moveDown wrap around the ends; the AndSelect moves stop at them, record the move for
 * consumeScrollUp or consumeScrollDown, and flag a scroll when the window shifts. setScrollSteps
 * builds the offset table that drawItems uses one step per call, so a scroll advances with each
 * draw. A separate animating mode draws rows around the cursor with wrap-around instead.
 */
public class ScrollList {
    public int originY;
    public int height;
    public int itemSize;
    public int capacity;
    public int visibleCount;
    public int font;
    public int itemColor;
    public int highlightColor;
    public int itemCount;
    public String[] labels;
    public boolean[] enabled;
    /**
     * Index into labels of the highlighted entry, disabled entries included; getSelectedIndex
     * turns it into a position among enabled ones.
     */
    public int cursor;
    public int topIndex;
    private boolean animating;
    private int animationStep;
    private int scrollSteps;
    private int stepIndex;

    private boolean scrolling;
    private boolean settled;
    private boolean scrollingDown;
    private boolean scrollingUp;
    /**
     * Pixel offset per scroll step, built by setScrollSteps; drawItems reads them from index 0,
     * the largest, to the last, which is 0.
     */
    private int[] offsets;
    /**
     * Set by the AndSelect moves and cleared by consumeScrollUp and consumeScrollDown.
     */
    private boolean moved;
    private boolean movedUp;
    private boolean movedDown;

    public ScrollList(int originY, int totalSize, int itemSize, int font,
            int itemColor, int highlightColor, int capacity) {
        this.originY = originY;
        this.height = totalSize;
        this.itemColor = itemColor;
        this.highlightColor = highlightColor;

        this.font = font;
        if (itemSize <= 0) {
            // A non-positive item size falls back to the height of that font, so the
            // division below never sees zero from this path.
            this.itemSize = ByteUtils.measureHeight(font);
        } else {
            this.itemSize = itemSize;
        }

        // Rows in the window, remainder dropped: totalSize 100 and itemSize 20 give 5.
        visibleCount = totalSize / this.itemSize;

        this.capacity = capacity;
        // With capacity 0 or less the arrays stay null and addItem returns at once.
        if (this.capacity > 0) {
            labels = new String[this.capacity];
            enabled = new boolean[this.capacity];
        }

        itemCount = 0;
        animating = false;
        scrollSteps = 0;
        stepIndex = 0;
        scrolling = false;
        settled = true;
        scrollingDown = false;
        scrollingUp = false;
        moved = false;
        movedUp = false;
        movedDown = false;
    }

    public final void addItem(String label, boolean enabled) {
        // Entries past capacity are dropped silently; enabled is fixed here, since setItem only
        // replaces the label.
        if (itemCount >= capacity) {
            return;
        }

        labels[itemCount] = label;
        this.enabled[itemCount] = enabled;
        ++itemCount;
    }

    public final void setItem(String label, int index) {
        labels[index] = label;
    }

    public final void moveUp() {
        // While animating, the cursor steps back over every entry, enabled or not, wrapping to the
        // end; a scroll already marked settled ignores the move, and one not yet settled is marked
        // settled and restarted at step 0.
        if (animating) {
            if (scrolling) {
                if (settled) {
                    return;
                }

                if (!settled) {
                    settled = true;
                    stepIndex = 0;
                }
            }

            --cursor;
            if (cursor < 0) {
                cursor = itemCount - 1;
            }
            return;
        }
        
        int prev = cursor - 1;
        skipLabel:
        if (prev < 0) {
            // Wrapping to the end: scroll back so the last page is shown.
            prev = itemCount - 1;
            // Walks back from the last entry, counting enabled ones, until one row is left to
            // fill: 10 enabled entries and 4 rows stop at topIndex 6, showing 6 to 9. Running past
            // 0 sets topIndex to 0.
            topIndex = itemCount - 1;

            int remaining = visibleCount;
            if (itemCount < visibleCount) {
                remaining = itemCount;
            }

            do {
                if (remaining <= 1) {
                    break skipLabel;
                }

                if (enabled[topIndex]) {
                    --remaining;
                }
                --topIndex;
            } while (topIndex >= 0);
            topIndex = 0;
        }

        // Steps backward past disabled entries, wrapping; it requires itemCount above zero and at
        // least one enabled entry.
        for (int index = (prev + itemCount) % itemCount; !enabled[index];
                index = (prev + itemCount) % itemCount) {
            prev = (prev - 1 + itemCount) % itemCount;
        }

        cursor = prev;
        if (cursor < topIndex) {
            topIndex = cursor;
        }
    }

    public final void moveDown() {
        if (animating) {
            if (scrolling) {
                if (settled) {
                    return;
                }

                if (!settled) {
                    settled = true;
                    stepIndex = 0;
                }
            }

            ++cursor;
            if (cursor > itemCount - 1) {
                cursor = 0;
            }
            return;
        }

        int next = cursor;
        // next can run past itemCount and the modulo wraps it, so moving down from the last
        // enabled entry lands on the first.
        for (++next; !enabled[next % itemCount]; ++next) {
        }

        cursor = next % itemCount;
        int visibleBefore = 0;
        for (int index = 0; index < cursor; ++index) {
            if (enabled[index]) {
                ++visibleBefore;
            }
        }

        // No enabled entries before the cursor means it sits on the first enabled one, so the
        // window jumps back to it.
        if (visibleBefore == 0) {
            topIndex = cursor;
        }

        int visibleAfter = 0;
        for (int index = cursor; index < itemCount; ++index) {
            if (enabled[index]) {
                ++visibleAfter;
            }
        }

        int visibleTotal = 0;
        for (int index = topIndex; index < itemCount; ++index) {
            if (enabled[index]) {
                ++visibleTotal;
            }
        }

        // visibleTotal - visibleAfter + 1 counts enabled rows from topIndex through the cursor;
        // above visibleCount the cursor is below the window. With 10 enabled entries, 4 rows,
        // topIndex 0 and the cursor moving to 4, that is 10 - 6 + 1 = 5 > 4, so topIndex moves on
        // by one enabled entry, to 1.
        boolean hasVisibleItems = (visibleTotal - visibleAfter + 1)
                > visibleCount;
        if (visibleBefore >= visibleCount && visibleTotal > visibleCount
                && (visibleAfter >= 1) && hasVisibleItems) {
            for (++topIndex; !enabled[topIndex]; ++topIndex) {
            }
        }

    }

    public final void moveUpAndSelect() {
        if (animating) {
            if (scrolling) {
                if (settled) {
                    return;
                }

                if (!settled) {
                    settled = true;
                    stepIndex = 0;
                    scrollingDown = false;
                }
            }

            --cursor;
            if (cursor < 0) {
                cursor = itemCount - 1;
            }
            return;
        }

        int prev = cursor - 1;
        while (prev >= 0 && !enabled[prev]) {
            --prev;
        }
        // No enabled entry above: nothing changes and no flags are set.
        if (prev < 0) {
            return;
        }

        moved = true;
        movedUp = true;
        movedDown = false;
        int prevTop = topIndex;

        cursor = prev;
        if (cursor < topIndex) {
            topIndex = cursor;
        }

        // A shifted window restarts the scroll at step 0 with scrollingDown set, which drawItems
        // then plays out.
        if (prevTop != topIndex) {
            stepIndex = 0;
            scrollingUp = false;
            scrollingDown = true;
        }
    }

    public final void moveDownAndSelect() {
        if (animating) {
            if (scrolling) {
                if (settled) {
                    return;
                }

                if (!settled) {
                    settled = true;
                    stepIndex = 0;
                    scrollingDown = true;
                }
            }

            ++cursor;
            if (cursor > itemCount - 1) {
                cursor = 0;
            }
            return;
        }

        int next = cursor + 1;
        while (next < itemCount && !enabled[next]) {
            ++next;
        }
        // Stops at the last enabled entry instead of wrapping.
        if (next >= itemCount) {
            return;
        }

        moved = true;
        movedUp = false;
        movedDown = true;
        int prevTop = topIndex;

        cursor = next;
        // From here the window update follows moveDown, including its row-count test.
        int cursorLabelCount = 0;
        for (int index = 0; index < cursor; ++index) {
            if (enabled[index]) {
                ++cursorLabelCount;
            }
        }

        if (cursorLabelCount == 0) {
            topIndex = cursor;
        }

        int remainingVisible = 0;
        for (int index = cursor; index < itemCount; ++index) {
            if (enabled[index]) {
                ++remainingVisible;
            }
        }

        int totalVisible = 0;
        for (int index = topIndex; index < itemCount; ++index) {
            if (enabled[index]) {
                ++totalVisible;
            }
        }

        boolean hasVisibleItems = (totalVisible - remainingVisible + 1)
                > visibleCount;
        if (cursorLabelCount >= visibleCount && totalVisible > visibleCount
                && (remainingVisible >= 1) && hasVisibleItems) {
            for (++topIndex; !enabled[topIndex]; ++topIndex) {
            }
        }

        // A shifted window sets scrollingUp, the opposite flag to moveUpAndSelect.
        if (prevTop != topIndex) {
            stepIndex = 0;
            scrollingDown = false;
            scrollingUp = true;
        }
    }

    public final String getItem(int index) {
        return labels[index];
    }

    public final int getSelectedIndex() {
        // Counts enabled entries before the cursor: enabled {true, false, true, true} with cursor
        // 3 gives 2.
        int count = 0;
        for (int index = 0; index < itemCount; ++index) {
            if (index == cursor) {
                break;
            }

            if (enabled[index]) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Draws the visible rows starting at originY.
     */
    public final void drawItems(GraphicsWrapper graphics, int x, int anchor) {
        int yPos = originY;
        if (animating) {
            // Animating mode puts the cursor row animationStep rows below originY, draws earlier
            // entries up to originY and later ones until visibleCount rows are filled, wrapping at
            // both ends and including disabled entries.
            int steps = animationStep;
            int index = cursor;
            int y = originY + steps * itemSize;
            drawItem(graphics, index, x, y, anchor);
            while (steps > 0) {
                --steps;
                y -= itemSize;
                --index;
                if (index < 0) {
                    index = itemCount - 1;
                }

                drawItem(graphics, index, x, y, anchor);
            }

            steps = animationStep;
            index = cursor;
            y = originY + steps * itemSize;

            while (steps < visibleCount - 1) {
                ++steps;
                y += itemSize;
                ++index;
                if (index > itemCount - 1) {
                    index = 0;
                }

                drawItem(graphics, index, x, y, anchor);
            }

        } else {
            int offsetY = 0;

            // Each call uses one offset, moving rows down while scrollingUp and up while
            // scrollingDown; after scrollSteps calls the step count resets, both flags clear and
            // the rows sit at rest.
            if (scrolling) {
                if (scrollingUp) {
                    offsetY = offsets[stepIndex];
                    ++stepIndex;
                } else if (scrollingDown) {
                    offsetY = -offsets[stepIndex];
                    ++stepIndex;
                }

                if (stepIndex >= scrollSteps) {
                    settled = false;
                    stepIndex = 0;
                    scrollingUp = false;
                    scrollingDown = false;
                    offsetY = 0;
                }
            }

            // While scrollingUp the entry above the window is drawn from half a row above it,
            // moving further up as stepIndex rises: with offsets {15, 10, 5, 0} it is 0, 10 and
            // then 20 pixels higher.
            if (topIndex - 1 >= 0 && scrollingUp) {
                drawItem(graphics, topIndex - 1, x,
                         yPos - itemSize / 2 - offsets[scrollSteps - stepIndex]
                         * 2, anchor);
            }

            int visibleDrawn = 0;

            for (int index = topIndex; index < itemCount && visibleDrawn < visibleCount
                    && visibleDrawn < itemCount; ++index) {
                if (enabled[index]) {
                    // The window's last row while scrollingUp and its top row while scrollingDown
                    // move twice as far as offsetY in the same direction, using the offset
                    // consumed this call.
                    if (scrollingUp && index - topIndex == visibleCount - 1) {
                        drawItem(graphics, index, x,
                                 yPos + offsets[stepIndex - 1] * 2, anchor);
                    } else if (scrollingDown && index == topIndex) {
                        drawItem(graphics, index, x,
                                 yPos - offsets[stepIndex - 1] * 2, anchor);
                    } else {
                        drawItem(graphics, index, x, yPos + offsetY, anchor);
                    }

                    yPos += itemSize;
                    ++visibleDrawn;
                }
            }

            // While scrollingDown the entry below the window is drawn half a row above the next
            // free slot, shifted down by twice offsets[scrollSteps - stepIndex].
            if (topIndex + visibleCount < itemCount && scrollingDown) {
                drawItem(graphics, topIndex + visibleCount, x,
                         yPos - itemSize / 2 + offsets[scrollSteps - stepIndex]
                         * 2, anchor);
            }

        }

    }

    public void drawItem(GraphicsWrapper graphics, int index, int x, int
            y, int anchor) {
        int color = itemColor;
        if (index == cursor) {
            color = highlightColor;
        }

        int fillColor = color;
        // A negative font means a font that needs the graphics colour set, and it is passed
        // through instead of the item colour.
        if (font < 0) {
            graphics.setColor(color);
            fillColor = font;
        }

        ByteUtils.drawLabel(fillColor, labels[index], x, y, anchor);
    }

    public final boolean isAtTop() {
        if (topIndex == 0) {
            return true;
        }
        return false;
    }

    public final boolean isAtBottom() {
        // Counts raw entries, not enabled ones: true only when the window's last slot is the last
        // entry, e.g. topIndex 6 with 4 rows and 10 entries; a list shorter than the window is
        // never at the bottom.
        if (visibleCount > itemCount) {
            return false;
        }

        if (topIndex + visibleCount == itemCount) {
            return true;
        }
        return false;
    }

    public final boolean consumeScrollUp() {
        // Returns true once per upward AndSelect move; movedUp is cleared on every call but moved
        // only on success, so calling consumeScrollDown first does not lose the move.
        boolean wasMoved = moved;
        boolean wasMovedUp = movedUp;
        movedUp = false;
        if (wasMovedUp && wasMoved) {
            moved = false;
            return true;
        }
        return false;
    }

    public final boolean consumeScrollDown() {
        boolean wasMoved = moved;
        boolean wasMovedDown = movedDown;
        movedDown = false;
        if (wasMovedDown && wasMoved) {
            moved = false;
            return true;
        }
        return false;
    }

    public final int getSelectedY() {
        int pixel = originY;
        // If the cursor is not among the drawn rows, the y of the slot after the last drawn row is
        // returned, e.g. originY + 4 * itemSize for a full 4-row window.
        int visibleDrawn = 0;
        if (animating) {
            pixel += animationStep * itemSize;
        } else {
            for (int index = topIndex; index < itemCount && visibleDrawn < visibleCount
                    && visibleDrawn < itemCount; ++index) {
                if (enabled[index]) {
                    if (cursor == index) {
                        return pixel;
                    }

                    pixel += itemSize;
                    ++visibleDrawn;
                }
            }
        }

        return pixel;
    }

    public int getWidth() {
        // highlightColor is passed as the first argument, as drawItem does for the cursor row when
        // font is not negative.
        String currentItem = labels[cursor];
        return ByteUtils.measureString(highlightColor, currentItem);
    }

    public final void setScrollSteps(int steps) {
        scrollSteps = steps;
        // scrolling stays true after this; no method here clears it.
        stepIndex = 0;
        scrolling = true;
        settled = false;
        offsets = new int[scrollSteps];
        int offset = 0;
        // Offsets run from (steps - 1) * stride down to 0: itemSize 20 and 4 steps give stride 5
        // and {15, 10, 5, 0}. steps must be above zero, and a stride of 0 leaves the rows still.
        int stride = itemSize / scrollSteps;
        for (int index = 0; index < scrollSteps; ++index) {
            offsets[scrollSteps - 1 - index] = offset;
            offset += stride;
        }

    }
}
