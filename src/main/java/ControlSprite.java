import javax.microedition.lcdui.Graphics;

/**
 * Base of every widget and game on the stage. A widget listens for event ids (keys, timers,
 * the per-frame tick 83) by registering in EventBus.cache; GameMain.dispatchEvents hands each event of
 * the frame to handleKey of the widgets registered for it. The stage paints the whole frame anew
 * each time, so invalidating only marks the widget dirty.
 */
public abstract class ControlSprite {
    public Rect bounds;
    // The drawing clip; null while clipped is false.
    public Rect clip;
    public boolean clipped;
    // 3 icon, 4 bar, 5 body, 6 text field, 8 list; 0 for the rest.
    public byte kind;
    // Index in the slot's widget array, set by Stage.
    public byte id;
    public byte layer;
    public boolean shown = true;
    public boolean dirty;
    // The stage may dispose it when it clears the slots.
    public boolean disposable = true;
    public boolean boundsChanged;
    public boolean layoutValid;
    public Object cache;

    public ControlSprite(Rect bounds) {
        this.bounds = bounds;
    }

    public abstract void paint(Graphics g);

    public abstract void handleKey(byte id);

    public abstract void dispose();

    public final void bindKey(byte id) {
        ControlSprite[] list = EventBus.cache[id];
        int size = EventBus.cacheSizes[id];
        // A second bind of the same id is ignored.
        for (int i = 0; i < size; i++) {
            if (list[i] == this) {
                return;
            }
        }
        // A null list must come with a size of 0.
        if (list == null || size == list.length) {
            // The arrays only grow: EventBus.popState copies saved lists back into them.
            ControlSprite[] grown = new ControlSprite[size + 8];
            if (list != null) {
                System.arraycopy(list, 0, grown, 0, size);
            }
            EventBus.cache[id] = list = grown;
        }
        list[size] = this;
        EventBus.cacheSizes[id] = size + 1;
    }

    public final void unbindKey(byte id) {
        ControlSprite[] list = EventBus.cache[id];
        int size = EventBus.cacheSizes[id];
        for (int i = 0; i < size; i++) {
            if (list[i] == this) {
                // Later widgets shift down in order; dispatchEvents relies on this when a widget
                // unbinds itself.
                System.arraycopy(list, i + 1, list, i, size - i - 1);
                list[size - 1] = null;
                EventBus.cacheSizes[id] = size - 1;
                return;
            }
        }
    }

    /**
     * The layer is not used.
     */
    public void invalidate(byte layer) {
        dirty = true;
    }

    public void repaint(Rect r) {
        dirty = true;
    }

    /**
     * keep is not used.
     */
    public final void setClip(Rect r, boolean keep) {
        clip = r;
        clipped = r != null;
        dirty = true;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
        invalidate(layer);
    }

    public void setFocused(boolean focused) {
        // In the base class being focused means being shown.
        setShown(focused);
    }

    public final void translate(int dx, int dy) {
        bounds.translate(dx, dy);
        invalidate(layer);
    }

    public final void moveTo(int x, int y) {
        bounds.setPosition(x, y);
        invalidate(layer);
    }

    public final void slideBy(int dx, int dy) {
        translate(dx, dy);
    }

    public final void resize(int width, int height) {
        bounds.resize(width, height);
        invalidate(layer);
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    // What lies under this widget was painted before it in the same frame.
    public final void paintBackground(Rect r) {
    }
}
