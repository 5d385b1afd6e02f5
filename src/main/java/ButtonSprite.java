/*
 * Shows a byte string wrapped to the control's width, with inline images, and scrolls it one line
 * at a time when it is taller than the control. setText wraps the text through
 * TextPainter.wrapText into lineOffsets and lineSegments. It then either trims bounds to whole
 * lines and binds keys 12 and 13 for scrolling, or centres the block vertically. handleKey and
 * scrollToLine move scrollOffset, and updateArrows keeps canScrollUp, canScrollDown and the
 * optional arrow widgets in step. paint draws visibleLines lines starting at the one scrollOffset
 * has reached, and focus changes bind or release the scroll keys through setVisibleFlag.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 文本按钮（支持多行结构化文本渲染和滚动）。
 */
public final class ButtonSprite extends ControlSprite {

    /**
     * Whether the scroll keys should be live; setVisibleFlag does nothing while the requested
     * value equals this one, so it starts true to match the keys setText binds when the text
     * overflows.
     */
    private boolean visibleFlag = true;

    /**
     * Own copy of the shown bytes, filled by arraycopy in setText, so later edits to the caller's
     * array do not reach it.
     */
    public byte[] text;

    public byte align;

    public byte fontSize;

    /**
     * Inline image entries passed to wrapText and read by paint: [0] resource id for the sprite
     * and frame, [1] line number, [2] text index where the image sits, [3] horizontal pixels it
     * takes, [4] text bytes skipped after [2]. paint stops at the first null or after 10 entries,
     * and it expects the entries of one line to be adjacent.
     */
    public int[][] lineSegments = null;

    /**
     * Start index of each line in text plus one end index, so {0, 12, 20} means two lines, the
     * second being bytes 12 to 19.
     */
    public int[] lineOffsets;

    /**
     * Pixel shift added to every line's y: zero or negative while scrolling (the lines above are
     * hidden), positive when a short text is centred.
     */
    public int scrollOffset;

    public boolean canScrollUp;

    public boolean canScrollDown;

    /**
     * Resource id the text came from, or -1 when the text was set directly; updateBounds compares
     * against it to decide whether to reload.
     */
    public int currentIndex = -1;

    public ImageWidget upArrow;

    public ImageWidget downArrow;

    /**
     * How many lines paint draws: the whole line count when all lines fit, otherwise the number of
     * whole lines that fit the height.
     */
    public int visibleLines;

    public ButtonSprite(int x, int y, int w, int h, byte[] text, byte fontSize, byte align) {
        super(new Rect(x, y, w, h));
        kind = 5;
        this.fontSize = fontSize;
        this.currentIndex = -1;
        this.align = align;
        layer = 0;
        // setText runs last because wrapping needs fontSize and bounds already set.
        setText(text);
    }

    public ButtonSprite(int x, int y, int w, int h, int resId, byte fontSize, byte align) {
        super(new Rect(x, y, w, h));
        kind = 5;
        // With resId -1, updateBounds never calls setText, so text stays null and paint draws
        // nothing until text is set.
        updateBounds(x, y, w, h, resId, fontSize, align);
    }

    public boolean updateBounds(int x, int y, int w, int h, int resId, byte fontSize, byte align) {
        boolean changed = false;
        boolean textChanged = false;
        // This comparison runs before fontSize and align are overwritten below; any change to
        // size, font, alignment or resource means the text layout must be redone.
        if (bounds.width != w || bounds.height != h || this.fontSize != fontSize || this.align != align || this.currentIndex != resId) {
            textChanged = true;
        }
        if (bounds.x != x || bounds.y != y || bounds.width != w || bounds.height != h) {
            changed = true;
            // Resetting bounds also undoes any shrink and shift that setText applied for
            // scrolling, so the following setText recomputes that layout from the full box.
            bounds.set(x, y, w, h);
        }
        this.fontSize = fontSize;
        this.align = align;
        if (textChanged || changed) {
            // Layout is rebuilt only for resource text; with -1 the new bounds and font are stored
            // but the current lines are kept. The method returns true for a move or resize, and
            // also whenever resource text was re-applied.
            if (resId != -1) {
                changed = true;
                this.currentIndex = resId;
                setCurrentIndex(resId);
            }
        }
        layer = 0;
        boundsChanged = changed;
        return changed;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        if (index == -1) {
            // -1 clears to an empty array rather than null, so setText still runs its layout
            // steps.
            setText(new byte[0]);
        } else {
            setText(Resources.getText(index));
        }
    }

    public void setText(byte[] text) {
        boolean changed = false;
        canScrollDown = false;
        canScrollUp = false;
        // Snapshot of bounds so that a shrink or shift made below also triggers a redraw.
        Rect rect = bounds.copy();
        // Rewraps only when the bytes differ; the same text keeps its lines and its scroll
        // position, while new text starts back at the top.
        if (this.text == null || (this.text != null && !Glyphs.arraysEqual(this.text, text))) {
            changed = true;
            this.text = new byte[text.length];
            scrollOffset = 0;
            System.arraycopy(text, 0, this.text, 0, text.length);
            lineSegments = new int[10][];
            lineOffsets = TextPainter.wrapText(this.text, lineSegments, bounds.width, fontSize);
        }
        // Keys are released first so they end up bound only in the overflow branch.
        unbindKey((byte) 12);
        unbindKey((byte) 13);
        int availableHeight = bounds.height;
        // Whole lines that fit. Example: height 50 and font height 12 give 4 lines of 48 pixels,
        // so the box moves down (50 - 48) >> 1 = 1 pixel and its height becomes 48, hiding any
        // partial line.
        int maxVisible = availableHeight / TextPainter.fontHeight(fontSize);
        if (maxVisible < getLineCount()) {
            visibleLines = maxVisible;
            canScrollDown = true;
            int lineHeight = maxVisible * TextPainter.fontHeight(fontSize);
            if (lineHeight != availableHeight) {
                int topOffset = (availableHeight - lineHeight) >> 1;
                bounds.translate(0, topOffset);
                bounds.resize(-1, lineHeight);
            }
            bindKey((byte) 12);
            bindKey((byte) 13);
            visibleFlag = true;
        } else {
            // All lines fit. Example: 3 lines of 12 in height 50 give scrollOffset (50 - 36) >> 1
            // = 7, centring the block, and the arrows are hidden.
            visibleLines = getLineCount();
            centerText();
            if (upArrow != null) {
                upArrow.shown = false;
            }
            if (downArrow != null) {
                downArrow.shown = false;
            }
        }
        updateArrows();
        // Redraw when the content changed or the scroll layout moved or resized the box.
        if (changed || !rect.sameAs(bounds)) {
            invalidate((byte) 50);
        }
    }

    /**
     * Only the font size and a redraw; wrapping, visibleLines and the scroll limits keep the
     * values computed for the previous size until setText runs again.
     */
    public void setFontSize(byte size) {
        fontSize = size;
        invalidate((byte) 50);
    }

    private int getLineCount() {
        return lineOffsets.length - 1;
    }

    /**
     * True when the text is taller than the box; before any text has been wrapped it reports
     * false.
     */
    private boolean needsScroll() {
        if (lineOffsets == null) {
            return false;
        }
        return bounds.height < getLineCount() * TextPainter.fontHeight(fontSize);
    }

    /**
     * Keys are bound only when becoming visible with overflowing text; every other change releases
     * them.
     */
    private void setVisibleFlag(boolean visible) {
        if (visibleFlag == visible) {
            return;
        }
        visibleFlag = visible;
        if (visible) {
            int maxVisible = bounds.height / TextPainter.fontHeight(fontSize);
            if (maxVisible < getLineCount()) {
                bindKey((byte) 12);
                bindKey((byte) 13);
                return;
            }
        }
        unbindKey((byte) 12);
        unbindKey((byte) 13);
    }

    /**
     * Acts only when all lines fit, so a scrolled position is never replaced by a centred one.
     */
    private void centerText() {
        if (!needsScroll()) {
            int totalHeight = getLineCount() * TextPainter.fontHeight(fontSize);
            scrollOffset = (bounds.height - totalHeight) >> 1;
        }
    }

    /**
     * Inverse of getScrollLine: while scrolled the offset is negative, so the saved line is
     * negative too. For example, -36 with font height 12 gives -3, and scrollToLine(-3) restores
     * -36. When the text fits, centring overrides the requested line.
     */
    public void scrollToLine(int line) {
        scrollOffset = line * TextPainter.fontHeight(fontSize);
        updateArrows();
        if (!needsScroll()) {
            centerText();
        }
        repaint(bounds);
    }

    /**
     * Integer division; in scroll mode the offsets are whole multiples of the font height, because
     * the box height was trimmed to whole lines.
     */
    public int getScrollLine() {
        return scrollOffset / TextPainter.fontHeight(fontSize);
    }

    /**
     * Key 12 moves the text down one line toward the top, stopping at 0; key 13 moves it up one
     * line, stopping where the last line's bottom meets the box's bottom. Example: 6 lines of 12
     * in a 48-pixel box go 0, -12, -24 and stop there because 72 - 24 = 48.
     */
    public void handleKey(byte direction) {
        if (direction == 12) {
            canScrollUp = true;
            canScrollDown = true;
            scrollOffset += 1 * TextPainter.fontHeight(fontSize);
            if (scrollOffset >= 0) {
                scrollOffset = 0;
                canScrollUp = false;
            }
            updateArrows();
            invalidate((byte) 50);
        } else if (direction == 13) {
            canScrollUp = true;
            canScrollDown = true;
            scrollOffset -= 1 * TextPainter.fontHeight(fontSize);
            int totalHeight = getLineCount() * TextPainter.fontHeight(fontSize);
            if (totalHeight + scrollOffset <= bounds.height) {
                scrollOffset = bounds.height - totalHeight;
                canScrollDown = false;
            }
            updateArrows();
            invalidate((byte) 50);
        }
    }

    public void paint(Graphics g) {
        if (text == null) {
            return;
        }
        int fontH = TextPainter.fontHeight(fontSize);
        int startLine;
        if (scrollOffset >= 0) {
            startLine = 0;
        } else {
            startLine = -scrollOffset / fontH;
        }
        int endLine = startLine + visibleLines;
        // i runs from startLine through endLine - 1.
        for (int i = startLine - 1; ++i < endLine; ) {
            int segStart = 0;
            // Finds the first image entry for line i, then the run of adjacent entries for that
            // line; with none, segStart equals segEnd and the line is plain text.
            for (; segStart < 10 && null != lineSegments[segStart] && i != lineSegments[segStart][1]; segStart++) {}
            int segEnd = segStart;
            for (; segEnd < 10 && null != lineSegments[segEnd] && i == lineSegments[segEnd][1]; segEnd++) {}
            int lineStart = lineOffsets[i];
            int lineEnd = lineOffsets[i + 1];
            // Leading and trailing spaces (byte 32) are dropped so alignment measures only the
            // visible text.
            while (lineStart < lineEnd && text[lineStart] == 32) {
                lineStart++;
            }
            while (lineEnd > lineStart && text[lineEnd - 1] == 32) {
                lineEnd--;
            }
            int lineX = 0;
            // Centring adds each text piece before an image, each image's width, and the tail
            // text. Shift binds looser than minus, so a width of 100 and a total of 60 give lineX
            // 20.
            if (align == 1) {
                int textStart = lineStart;
                int totalWidth = 0;
                for (int k = segStart; k < segEnd; k++) {
                    int[] seg = lineSegments[k];
                    int beforeW = TextPainter.measureWidth(text, textStart, seg[2], fontSize);
                    totalWidth += beforeW;
                    totalWidth += seg[3];
                    textStart = seg[4] + seg[2];
                }
                totalWidth += TextPainter.measureWidth(text, textStart, lineEnd, fontSize);
                lineX = bounds.width - totalWidth >> 1;
            } else if (align == 0) {
                lineX = 0;
            } else if (align == 2) {
                lineX = bounds.width - TextPainter.measureWidth(text, lineStart, lineEnd, fontSize);
            }
            int textStart = lineStart;
            int offsetX = 0;
            for (int k = segStart; k < segEnd; k++) {
                int[] seg = lineSegments[k];
                int imgGroup = Resources.spriteOf(seg[0]);
                int imgIndex = Resources.getFrameIndex(seg[0]);
                TextPainter.drawTextAt(text, textStart, seg[2],
                        bounds.x + lineX + offsetX,
                        bounds.y + scrollOffset + TextPainter.fontHeight(fontSize) * i,
                        g, fontSize);
                int segWidth = TextPainter.measureWidth(text, textStart, seg[2], fontSize);
                int imgX = offsetX + segWidth;
                SpriteRenderer.draw(g,
                        Resources.getImage(imgGroup),
                        Resources.frames[imgGroup][imgIndex],
                        bounds.x + lineX + imgX,
                        bounds.y + scrollOffset + TextPainter.fontHeight(fontSize) * i);
                offsetX = imgX + seg[3];
                textStart = seg[4] + seg[2];
            }
            // Text after the last image, or the whole line when it has none.
            TextPainter.drawTextAt(text, textStart, lineEnd,
                    bounds.x + lineX + offsetX,
                    bounds.y + scrollOffset + TextPainter.fontHeight(fontSize) * i,
                    g, fontSize);
        }
    }

    public void replaceInText(byte[] target, byte[] replacement) {
        // Going through setText rewraps the result and redoes its layout.
        setText(Glyphs.replaceBytes(text, target, replacement));
    }

    public void setArrows(ImageWidget up, ImageWidget down) {
        upArrow = up;
        downArrow = down;
        // The arrows show the current scroll state right away.
        updateArrows();
    }

    private void updateArrows() {
        // Without wrapped text the flags keep their present values; an arrow is focused when the
        // text can still move that way.
        if (lineOffsets != null) {
            canScrollUp = true;
            canScrollDown = true;
            if (scrollOffset >= 0) {
                canScrollUp = false;
            }
            int totalHeight = getLineCount() * TextPainter.fontHeight(fontSize);
            if (totalHeight + scrollOffset <= bounds.height) {
                canScrollDown = false;
            }
        }
        if (upArrow != null) {
            upArrow.setFocused(canScrollUp);
        }
        if (downArrow != null) {
            downArrow.setFocused(canScrollDown);
        }
    }

    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Gaining focus refreshes the arrows and losing it dims both; setVisibleFlag then binds or
        // releases the scroll keys.
        if (focused) {
            updateArrows();
        } else {
            upArrow.setFocused(false);
            downArrow.setFocused(false);
        }
        setVisibleFlag(focused);
    }

    public void dispose() {
        // Releases the scroll keys so the control no longer receives them.
        unbindKey((byte) 12);
        unbindKey((byte) 13);
    }
}
