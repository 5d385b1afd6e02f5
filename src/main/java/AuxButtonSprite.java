import javax.microedition.lcdui.Graphics;

/**
 * A list of text labels, one a row, with one row highlighted (kind 8). While the list is open,
 * 12 moves the highlight up and 13 down, and the up and down arrows show whether it can move
 * further that way. The list is open from the start.
 */
public final class AuxButtonSprite extends ControlSprite {

    // The colour behind the highlighted row.
    private static final int HIGHLIGHT = 0xD1B377;

    /**
     * The highlighted row.
     */
    public int index;

    public boolean active;

    public byte fontId;

    private byte[][] labels;

    // The first row shown when there are more labels than rows.
    private int top;

    private ImageWidget upArrow;

    private ImageWidget downArrow;

    public AuxButtonSprite(Rect r, byte[][] labels, byte fontId) {
        super(r);
        kind = 8;
        this.labels = labels;
        this.fontId = fontId;
        // The list starts with 12 and 13 bound.
        setOpen(true);
    }

    public void setSelected(int i) {
        index = i;
        refresh();
    }

    // An open list moves its highlight with 12 and 13.
    public void setOpen(boolean open) {
        active = open;
        if (open) {
            bindKey((byte) 12);
            bindKey((byte) 13);
        } else {
            unbindKey((byte) 12);
            unbindKey((byte) 13);
        }
    }

    public void setLabel(int i, byte[] label) {
        labels[i] = label;
        invalidate((byte) 50);
    }

    public void setArrows(ImageWidget up, ImageWidget down) {
        upArrow = up;
        downArrow = down;
        refresh();
    }

    /**
     * Keeps the highlighted row in view and shows each arrow while the list is shown and the
     * highlight can move that way.
     */
    public void refresh() {
        int rows = rowCount();
        // With 3 rows, top 0 and index 5, top becomes 3 so the highlight is the last row shown.
        if (index < top) {
            top = index;
        } else if (index >= top + rows) {
            top = index - rows + 1;
        }
        if (upArrow != null) {
            // The arrows follow shown, so setFocused refreshes after super has set it.
            upArrow.setFocused(shown && index > 0);
        }
        if (downArrow != null) {
            downArrow.setFocused(shown && index < labels.length - 1);
        }
        invalidate((byte) 50);
    }

    public void setFocused(boolean focused) {
        super.setFocused(focused);
        refresh();
    }

    // The screen rectangle of row i; a new Rect each time.
    public Rect getItemRect(int i) {
        return new Rect(bounds.x, rowY(i), bounds.width, TextPainter.fontHeight(fontId));
    }

    private int rowCount() {
        int rows = bounds.height / TextPainter.fontHeight(fontId);
        return rows < 1 ? 1 : rows;
    }

    // Rows that all fit are centred in the bounds.
    private int rowY(int i) {
        int h = TextPainter.fontHeight(fontId);
        int free = bounds.height - labels.length * h;
        // With more labels than rows the list starts at the top of the bounds, and rows before top
        // get a y above it.
        return bounds.y + (free > 0 ? free >> 1 : 0) + (i - top) * h;
    }

    public void handleKey(byte key) {
        if (key == 12 && index > 0) {
            index--;
        } else if (key == 13 && index < labels.length - 1) {
            index++;
        }
        // Refreshes even when the highlight is already at an end.
        refresh();
    }

    public void paint(Graphics g) {
        int h = TextPainter.fontHeight(fontId);
        int end = Math.min(labels.length, top + rowCount());
        for (int i = top; i < end; i++) {
            int y = rowY(i);
            if (i == index) {
                g.setColor(HIGHLIGHT);
                g.fillRect(bounds.x, y, bounds.width, h);
            }
            TextPainter.drawText(labels[i], bounds.x, y, g, fontId);
        }
    }

    public void dispose() {
        // Unbinding a key that is not bound does nothing, so this holds for a closed list too.
        unbindKey((byte) 12);
        unbindKey((byte) 13);
    }
}
