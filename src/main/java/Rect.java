/*
 * Holds one mutable integer rectangle that callers change in place through the setters, so anyone
 * keeping a Rect that another caller may move should hold a copy. right and bottom are exclusive
 * edges, and the overlap test compares them strictly.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rectangle on the 176x208 screen: the bounds and clips of every widget.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    /**
     * Takes the four ints as they are now, so later changes to other do not reach the new
     * rectangle.
     */
    public Rect(Rect other) {
        this(other.x, other.y, other.width, other.height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int right() {
        return x + width;
    }

    public final int bottom() {
        return y + height;
    }

    public final Rect copy() {
        return new Rect(this);
    }

    public final void copyFrom(Rect other) {
        set(other.x, other.y, other.width, other.height);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void moveTo(int x, int y) {
        setPosition(x, y);
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // -1 keeps that side as it is.
    public final void resize(int width, int height) {
        // Any other value, including zero or a negative one, is stored as given.
        if (width != -1) {
            this.width = width;
        }
        if (height != -1) {
            this.height = height;
        }
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void grow(int dw, int dh) {
        width += dw;
        height += dh;
    }

    public final boolean intersects(int x, int y, int width, int height) {
        // Edges are half-open, so rectangles that only touch do not intersect: this at x 0, width
        // 10 against x 10, width 10 gives 0 < 20 but 10 < 10 fails.
        return this.x < x + width && x < right() && this.y < y + height && y < bottom();
    }

    public final boolean intersects(Rect other) {
        return intersects(other.x, other.y, other.width, other.height);
    }

    /**
     * Runs the same test as intersects(Rect).
     */
    public final boolean overlaps(Rect other) {
        return intersects(other);
    }

    public final boolean sameAs(Rect other) {
        return x == other.x && y == other.y && width == other.width && height == other.height;
    }

    public final void setClip(Graphics g) {
        // Replaces the clip of g with this rectangle rather than narrowing the current one.
        g.setClip(x, y, width, height);
    }

    // The whole frame is painted anew each time, so the area left behind needs no work of its own.
    public final void animateFrom(Rect old, boolean slide) {
    }

    public String toString() {
        // x 4, y 8, width 20, height 10 gives "4,8 20x10".
        return x + "," + y + " " + width + "x" + height;
    }
}
