/**
 * The widgets of the 15 slots that SlotManager keeps, one row a slot, painted by GameMain in
 * drawOrder. The focus list holds, in order, the widgets each slot's setup registers for
 * GameMain.getSprite; refreshing a slot empties its part of that list.
 */
public final class Stage {
    /**
     * One row a slot, up to 75 widgets each. add, remove and replace keep each widget's id equal
     * to its index in its slot's row.
     */
    public static ControlSprite[][] widgets = new ControlSprite[15][75];
    public static int[] widgetCounts = new int[15];
    public static byte[][] drawOrder = new byte[15][75];
    public static int[] slotStates = new int[15];
    public static boolean flashing;
    // The screen's backdrop, painted first.
    public static ControlSprite background = new GradientBar(0, 0, 176, 208, 0);
    static ControlSprite[] focusables = new ControlSprite[75];
    static int focusCount;

    public static void setFlashing(boolean on) {
        flashing = on;
    }

    public static void invalidate(Rect r, short slot, short layer) {
        background.setDirty(true);
    }

    public static void setSlotMode(int slot, int mode) {
        slotStates[slot] = mode;
    }

    public static int slotOf(ControlSprite widget) {
        for (int slot = 0; slot < 15; slot++) {
            for (int i = 0; i < widgetCounts[slot]; i++) {
                if (widgets[slot][i] == widget) {
                    return slot;
                }
            }
        }
        // -1 means the widget is in no slot.
        return -1;
    }

    public static void add(int slot, ControlSprite widget) {
        // The byte cast holds because a row has 75 places.
        widget.id = (byte) widgetCounts[slot];
        widgets[slot][widgetCounts[slot]] = widget;
        drawOrder[slot][widgetCounts[slot]] = widget.id;
        widgetCounts[slot]++;
    }

    public static void addFitted(int slot, ControlSprite widget, boolean keep) {
        add(slot, widget);
    }

    // The new widget takes the old one's place; the old one is disposed.
    public static void replace(ControlSprite old, ControlSprite widget, boolean keep) {
        int slot = slotOf(old);
        // The new widget takes the old id, so widgets[slot][id] is still the widget at that id.
        widget.id = old.id;
        widgets[slot][old.id] = widget;
        // The registration moves to the new widget and keeps its place, so focusable numbering
        // does not shift.
        for (int i = 0; i < focusCount; i++) {
            if (focusables[i] == old) {
                focusables[i] = widget;
            }
        }
        if (old.disposable) {
            old.dispose();
        }
    }

    public static void remove(ControlSprite widget) {
        int slot = slotOf(widget);
        if (slot < 0) {
            return;
        }
        dropFocus(widget);
        // Later widgets shift down one place and are renumbered, so id stays equal to index.
        for (int i = widget.id; i < widgetCounts[slot] - 1; i++) {
            widgets[slot][i] = widgets[slot][i + 1];
            widgets[slot][i].id = (byte) i;
        }
        widgets[slot][--widgetCounts[slot]] = null;
        // The draw order is reset to 0..count-1, and any earlier order is lost.
        refreshOrder(slot);
    }

    // Drops the widgets from index from on, disposing those the stage may dispose.
    public static void truncate(int from, int slot) {
        for (int i = from; i < widgetCounts[slot]; i++) {
            ControlSprite widget = widgets[slot][i];
            if (widget != null) {
                dropFocus(widget);
                if (widget.disposable) {
                    widget.dispose();
                }
                widgets[slot][i] = null;
            }
        }
        // A from at or past the count leaves the count unchanged.
        if (from < widgetCounts[slot]) {
            widgetCounts[slot] = from;
        }
    }

    // Also forgets the registrations of widgets no longer on the stage.
    public static void refresh(int slot) {
        // The walk goes backwards because dropFocus moves later entries down. A forward walk would
        // skip the entry after each one it drops.
        for (int i = focusCount - 1; i >= 0; i--) {
            int at = slotOf(focusables[i]);
            if (at < 0 || at == slot) {
                dropFocus(focusables[i]);
            }
        }
        refreshOrder(slot);
        background.setDirty(true);
    }

    private static void refreshOrder(int slot) {
        for (int i = 0; i < widgetCounts[slot]; i++) {
            drawOrder[slot][i] = (byte) i;
        }
    }

    public static void addFocusable(ControlSprite widget) {
        focusables[focusCount++] = widget;
    }

    private static void dropFocus(ControlSprite widget) {
        for (int i = 0; i < focusCount; i++) {
            if (focusables[i] == widget) {
                // Closing the gap keeps the other registrations in order.
                System.arraycopy(focusables, i + 1, focusables, i, focusCount - i - 1);
                focusables[--focusCount] = null;
                return;
            }
        }
    }

    // The n-th widget registered for the slot of that type, or null.
    public static ControlSprite focusable(int slotType, int n) {
        int slot = SlotManager.indexOf(slotType);
        for (int i = 0; i < focusCount && slot >= 0; i++) {
            ControlSprite widget = focusables[i];
            // A registration counts only while its widget still sits at its id in that slot, so
            // stale ones are skipped. n counts down only on matches. A slot type with no slot
            // gives null.
            if (widget.id < widgetCounts[slot] && widgets[slot][widget.id] == widget && n-- == 0) {
                return widget;
            }
        }
        return null;
    }
}
