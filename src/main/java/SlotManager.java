/*
 * Runs up to fifteen stepped sequences ("slots"), each showing one resource type whose widgets for
 * the current step live in the Stage's per-slot widget table. The addSlot variants claim the first
 * free slot, start a ResourcePool timer for the current step and build its widgets through
 * refreshSlot. refreshSlot reuses, replaces or adds widgets item by item and then runs a per-type
 * setup handler. updateSlots polls the timers and moves each finished slot forward or back by its
 * step size, jumping to a fallback step or stopping when it leaves the range. Per-slot flags are
 * bits in short masks, and occupied slots stay packed at indices 0 to count - 1, which removeSlot
 * keeps by shifting arrays and masks down. The body, icon and bar id lists are shared and describe
 * only the slot refreshed last, so setup handlers read them straight after refreshSlot fills them.
 */
import javax.microedition.midlet.MIDlet;

public final class SlotManager {
    /**
     * Screen handed to init. Setup handlers read its currentScreen, switch its screen state and
     * give it the date input fields.
     */
    public static GameCanvas canvas;
    /**
     * Current step of each slot, indexed by slot. setValueClamped only stores steps in 0 ..
     * maxValues - 1, while setValueRaw stores whatever it is given.
     */
    public static short[] values;
    /**
     * Number of steps in each slot's sequence, taken from Resources.getCount(type) when the slot
     * is added. A slot with one step or none never gets a timer.
     */
    public static short[] maxValues;
    /**
     * Pool handle of the timer for the slot's current step, or -10 when the slot has none. Its
     * event id is 50 plus the slot index.
     */
    public static byte[] handles;
    /**
     * Step to jump to when advancing would leave 0 .. maxValues - 1. The value -10 means the slot
     * is stopped instead.
     */
    public static short[] fallbackValues;
    /**
     * Resource type shown by each slot, or -10 for a free slot. indexOf stops at the first -10, so
     * free entries must follow all occupied ones.
     */
    public static byte[] slotTypes;
    /**
     * Horizontal shift added to every widget of the slot when it is built. setupScroll may store
     * it for index count before that slot is added.
     */
    public static short[] offsetX;
    /**
     * Vertical counterpart of offsetX, set and used in the same way.
     */
    public static short[] offsetY;
    /**
     * Steps moved per timer expiry. addSlotFull sets it to 1, and removeSlot only moves it down
     * with its slot.
     */
    public static byte[] stepSizes;
    /**
     * A set bit makes advanceSlot count that slot down instead of up. Bit n belongs to slot n, as
     * in every mask below.
     */
    public static short reverseMask;
    /**
     * A set bit makes updateSlots skip the slot, so its timer expiry is never acted on.
     */
    public static short pausedMask;
    /**
     * Set by stopSlot when a slot runs off the end of its sequence with no fallback. isDone
     * reports it.
     */
    public static short doneMask;
    /**
     * Set when a slot is added and cleared when it is removed.
     */
    public static short activeMask;
    /**
     * Tracks which slots have a started timer. Pausing clears the bit and resuming sets it again.
     */
    public static short handleMask;
    /**
     * isShown reports a slot as visible while its bit is clear. This class only clears these bits,
     * on removal.
     */
    public static short hiddenMask;
    /**
     * Slots that turn stage flashing on. Flashing stays on while at least one such slot is
     * unpaused.
     */
    public static short flashMask;
    /**
     * Ids of the kind-5 widgets (buttons) of the last refreshed slot, in item order. Element 0
     * holds the count, and elements 1 to 75 hold ids, matching the 75 widgets a slot row holds.
     */
    private static byte[] bodyIds;
    /**
     * Same layout as bodyIds, for kind-3 widgets (image labels).
     */
    private static byte[] iconIds;
    /**
     * Same layout as bodyIds, for kind-4 widgets (gradient bars).
     */
    private static byte[] barIds;
    /**
     * Number of occupied slots, which are exactly indices 0 to count - 1.
     */
    public static int count;

    /**
     * Allocates every table for fifteen slots and marks them all free. It must run before any
     * other method, since they all index these arrays.
     */
    public static void init(GameCanvas screen) {
        canvas = screen;
        values = new short[15];
        maxValues = new short[15];
        handles = new byte[15];
        fallbackValues = new short[15];
        slotTypes = new byte[15];
        offsetX = new short[15];
        offsetY = new short[15];
        stepSizes = new byte[15];
        bodyIds = new byte[76];
        iconIds = new byte[76];
        barIds = new byte[76];
        bodyIds[0] = 0;
        iconIds[0] = 0;
        barIds[0] = 0;
        reverseMask = (short) 0;
        pausedMask = (short) 0;
        hiddenMask = (short) 0;
        flashMask = (short) 0;
        doneMask = (short) 0;
        activeMask = (short) 0;
        handleMask = (short) 0;
        // -10 marks both a free slot type and an absent timer handle. indexOf and updateSlots test
        // for exactly this value.
        for (int i = 0; i < 15; i++) {
            slotTypes[i] = -10;
            handles[i] = -10;
        }
        count = 0;
    }

    /**
     * Starts the type at step 0 with no fallback, so the slot stops after its last step, and
     * without flashing. Returns the slot index, or -1 when all fifteen slots are taken.
     */
    public static final int addSlot(byte type) {
        return addSlotFull(type, 0, -10, false, false);
    }

    /**
     * Like addSlot but starts at the given step. The value is not range-checked here.
     */
    public static final int addSlotAtValue(byte type, int value) {
        return addSlotFull(type, value, -10, false, false);
    }

    /**
     * Like addSlot, and makes the slot turn stage flashing on while it runs, if it has more than
     * one step.
     */
    public static final int addSlotFlagged(byte type, boolean flash) {
        return addSlotFull(type, 0, -10, flash, false);
    }

    /**
     * Combines a start step with the flashing flag. There is no fallback, so the slot stops at the
     * end.
     */
    public static final int addSlotValueFlagged(byte type, int value, boolean flash) {
        return addSlotFull(type, value, -10, flash, false);
    }

    /**
     * Passing a fallback makes the slot jump to that step instead of stopping when it runs past
     * either end, which gives a repeating sequence.
     */
    public static final int addSlotRange(byte type, int value, int fallback, boolean flash) {
        return addSlotFull(type, value, fallback, flash, false);
    }

    /**
     * Claims a slot, records its sequence, starts a timer for the first step and builds its
     * widgets. Every caller shown passes false for reverse, so new slots run forward.
     */
    private static int addSlotFull(byte type, int value, int fallback, boolean flash, boolean reverse) {
        int slot = 0;
        // Linear search for the first free slot. While slots stay packed this is index count.
        while (true) {
            if (slot >= 15) {
                break;
            } else if (slotTypes[slot] == -10) {
                break;
            } else {
                slot++;
            }
        }
        if (slot >= 15) {
            return -1;
        }
        stepSizes[slot] = 1;
        slotTypes[slot] = type;
        // maxValues comes from the resource and bounds every later step change, so it is read
        // before values is set.
        maxValues[slot] = (short) Resources.getCount(type);
        values[slot] = (short) value;
        fallbackValues[slot] = (short) fallback;
        if (!reverse) {
            // (1 << slot) ^ -1 equals ~(1 << slot), so the AND clears only this slot's bit. The
            // same idiom clears bits throughout this class.
            reverseMask = (short) (reverseMask & ((1 << slot) ^ -1));
        } else {
            reverseMask = (short) (reverseMask | (1 << slot));
        }
        // A reused slot index may carry bits from an earlier occupant, so the new slot is
        // explicitly unpaused, not done and active.
        pausedMask = (short) (pausedMask & ((1 << slot) ^ -1));
        doneMask = (short) (doneMask & ((1 << slot) ^ -1));
        activeMask = (short) (activeMask | (1 << slot));
        // Single-step sequences never advance, so they get neither a timer nor flashing.
        if (maxValues[slot] > 1) {
            if (flash) {
                flashMask = (short) (flashMask | (1 << slot));
                Stage.setFlashing(true);
            } else {
                flashMask = (short) (flashMask & ((1 << slot) ^ -1));
            }
            // Length of the starting step. A zero or negative length leaves the slot without a
            // timer, so it stays on that step until something sets it.
            short stepTime = getStepTime(slot, value);
            if (stepTime > 0) {
                // Event id 50 + slot ties the pool entry to this index, for example 53 for slot 3.
                // removeSlot renumbers it when slots shift down.
                handles[slot] = (byte) ResourcePool.allocate(stepTime, 50 + slot, false);
                ResourcePool.start(handles[slot]);
                handleMask = (short) (handleMask | (1 << slot));
            } else {
                handles[slot] = -10;
            }
        } else {
            handles[slot] = -10;
        }
        // count is raised before refreshSlot so that setup handlers reach a complete slot. Loops
        // bounded by count, such as the one in setPaused, then include the new slot.
        count++;
        refreshSlot(slot, values[slot]);
        return slot;
    }

    /**
     * True while the slot's hidden bit is clear. No range check is made on slot.
     */
    public static boolean isShown(int slot) {
        if ((hiddenMask & (1 << slot)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the -10 that indexOf returns for a missing type and does nothing then. Pausing also
     * may turn stage flashing off. Unpausing restarts the existing timer and may turn it back on.
     */
    public static void setPaused(int slot, boolean paused) {
        if (slot < 0) {
            return;
        }
        if (paused) {
            pausedMask = (short) (pausedMask | (1 << slot));
            // The timer is paused, not released, so unpausing can restart the same handle. The
            // check uses the step-0 time, as written, together with whether a handle exists.
            if (maxValues[slot] > 1) {
                short stepTime = getStepTime(slot, 0);
                if (stepTime > 0 && handles[slot] >= 0) {
                    ResourcePool.pause(handles[slot]);
                    handleMask = (short) (handleMask & ((1 << slot) ^ -1));
                }
            }
            // remaining starts as every flashing slot except this one and then drops the other
            // paused slots. Flashing stops only when nothing is left. For example, flashMask 0b101
            // with slot 0 being paused and slot 2 unpaused leaves 0b100, so flashing continues.
            short remaining = (short) (flashMask & ((1 << slot) ^ -1));
            for (int other = 0; other < count; other++) {
                if (other != slot && (pausedMask & (1 << other)) != 0) {
                    remaining = (short) (remaining & ((1 << other) ^ -1));
                }
            }
            if (remaining == 0) {
                Stage.setFlashing(false);
            }
            // Posts event 63 on each pause, including pauses made from setup handlers and
            // stopSlot.
            EventBus.markUsed(63);
            return;
        }
        // Resume path. The paused bit is cleared even when the slot has no timer, so updateSlots
        // considers it again.
        pausedMask = (short) (pausedMask & ((1 << slot) ^ -1));
        if (maxValues[slot] > 1) {
            short stepTime = getStepTime(slot, 0);
            // A slot whose timer finished without a replacement holds -10, so there is nothing to
            // restart.
            if (stepTime > 0 && handles[slot] >= 0) {
                ResourcePool.start(handles[slot]);
                // Enabling after start re-arms the handle that pause stopped.
                ResourcePool.setEnabled(handles[slot], true);
                handleMask = (short) (handleMask | (1 << slot));
            }
            // Flashing is switched back on only for slots that asked for it. A slot with one step
            // or fewer never does.
            if ((flashMask & (1 << slot)) != 0) {
                Stage.setFlashing(true);
            }
        }
    }

    /**
     * Looks the slot up by type, not by index. It sets the reverse bit and then replays the step
     * before the current one. On step 0 the target is -1, which setValueClamped rejects, so
     * nothing happens.
     */
    public static void stepBack(int type) {
        int indexOf = indexOf(type);
        if (indexOf < 0) {
            return;
        }
        setForward(indexOf, false);
        setValueClamped(indexOf, values[indexOf] - 1);
    }

    /**
     * A slot below zero, as when indexOf found nothing, is ignored. Forward clears the reverse bit
     * and backward sets it.
     */
    public static void setForward(int slot, boolean forward) {
        if (slot < 0) {
            return;
        }
        if (forward) {
            reverseMask = (short) (reverseMask & ((1 << slot) ^ -1));
            return;
        }
        reverseMask = (short) (reverseMask | (1 << slot));
    }

    /**
     * A type with no slot counts as running forward.
     */
    public static boolean runsForward(int type) {
        int indexOf = indexOf(type);
        if (indexOf < 0) {
            return true;
        }
        if ((reverseMask & (1 << indexOf)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same test as runsForward, but by slot index, for setup handlers that already hold the index.
     */
    private static boolean isForward(int slot) {
        if ((reverseMask & (1 << slot)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the index-th button of the slot through bodyIds. This is valid only for the slot
     * that refreshSlot filled last, and an index at or beyond bodyIds[0] reads stale ids.
     */
    private static ButtonSprite getButton(int slot, int index) {
        return (ButtonSprite) Stage.widgets[slot][bodyIds[1 + index]];
    }

    /**
     * Bar counterpart of getButton, resolved through barIds with the same limits.
     */
    private static GradientBar getFrame(int slot, int index) {
        return (GradientBar) Stage.widgets[slot][barIds[1 + index]];
    }

    /**
     * Label counterpart of getButton, resolved through iconIds with the same limits.
     */
    private static ImageWidget getLabel(int slot, int index) {
        return (ImageWidget) Stage.widgets[slot][iconIds[1 + index]];
    }

    /**
     * Rebuilds the slot's widgets for the given step from the resource item list, then runs the
     * type's setup handler. Widgets at the same position are updated in place when their kind
     * matches and are replaced otherwise. Extra items are appended and leftover widgets are
     * truncated.
     */
    private static void refreshSlot(int slot, int step) {
        // The three counters are reset first so that the id lists describe only this slot and
        // step. Any earlier slot's ids become unusable.
        bodyIds[0] = 0;
        iconIds[0] = 0;
        barIds[0] = 0;
        int itemCount = Resources.getCount(slotTypes[slot], step);
        int index = 0;
        while (index < itemCount) {
            int[] item = Resources.getEntry(slotTypes[slot], step, index);
            ControlSprite controlSprite;
            // Position index lines up item index with the existing widget index, so a step whose
            // layout matches the previous one reuses its widgets.
            if (index < Stage.widgetCounts[slot]) {
                ControlSprite existing = Stage.widgets[slot][index];
                // Same kind: the existing widget is updated in place rather than replaced.
                if (existing.kind == Resources.itemType(item[0])) {
                    // Copies are taken before apply because apply may change bounds and clip on
                    // the same objects.
                    Rect oldBounds = existing.bounds.copy();
                    boolean clipped = existing.clipped;
                    Rect oldClip = null;
                    if (clipped) {
                        oldClip = existing.clip.copy();
                    }
                    boolean applied = Resources.apply(existing, item);
                    // The old area is invalidated only when apply reported a change and the old
                    // bounds touched the 176 by 208 area that the full-area overlays use. For a
                    // clipped widget, the old bounds must also have overlapped its clip. In other
                    // words, only when the old picture could have been on view.
                    if (applied && oldBounds.intersects(0, 0, 176, 208) && (!clipped || oldBounds.overlaps(oldClip))) {
                        Stage.invalidate(oldBounds, (short) slot, (short) 75);
                    }
                    controlSprite = existing;
                    // The slot offset from setupScroll is added after the item is applied.
                    if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
                        controlSprite.bounds.translate(getOffsetX(slot), getOffsetY(slot));
                    }
                    // Reused widgets are forced visible, so a widget hidden by an earlier step's
                    // handler shows again.
                    controlSprite.shown = true;
                    if (applied) {
                        controlSprite.invalidate((byte) itemCount);
                    }
                } else {
                    // Kind mismatch: a new widget is created from the item and takes the old one's
                    // place in the slot row.
                    controlSprite = Resources.create(item);
                    if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
                        controlSprite.bounds.translate(getOffsetX(slot), getOffsetY(slot));
                    }
                    Stage.replace(existing, controlSprite, false);
                }
            } else {
                // This step has more items than the slot currently has widgets, so the new widget
                // is appended.
                controlSprite = Resources.create(item);
                if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
                    controlSprite.bounds.translate(getOffsetX(slot), getOffsetY(slot));
                }
                Stage.add(slot, controlSprite);
            }
            // Ids are recorded by kind so handlers can address widgets by kind and order. For
            // example, items of kinds 5, 4, 3, 4 give bodyIds {1, a}, barIds {2, b, d} and iconIds
            // {1, c}. Other kinds are not recorded.
            switch (controlSprite.kind) {
                case 3:
                    iconIds[++iconIds[0]] = controlSprite.id;
                    break;
                case 4:
                    barIds[++barIds[0]] = controlSprite.id;
                    break;
                case 5:
                    bodyIds[++bodyIds[0]] = controlSprite.id;
                    break;
                default:
                    break;
            }
            index++;
        }
        // Drops widgets left over from a longer previous step. For example, 6 widgets and 4 items
        // keep 0 to 3 and remove 4 and 5.
        Stage.truncate(index, slot);
        Stage.refresh(slot);
        // The setup handler runs last, so it sees the complete widget row and fresh id lists.
        setupSlot(slot, step);
    }

    /**
     * Returns the first slot holding the type, so the lowest index wins for a duplicated type. It
     * returns -10 when the type is absent. It stops at the first free slot, relying on slots
     * staying packed.
     */
    public static int indexOf(int type) {
        for (int slot = 0; slot < 15; slot++) {
            if (slotTypes[slot] == type) {
                return slot;
            }
            if (slotTypes[slot] == -10) {
                return -10;
            }
        }
        return -10;
    }

    /**
     * Returns 0 for a negative slot. Otherwise it returns the stored offset.
     */
    private static int getOffsetX(int slot) {
        if (slot < 0) {
            return 0;
        }
        return offsetX[slot];
    }

    private static int getOffsetY(int slot) {
        if (slot < 0) {
            return 0;
        }
        return offsetY[slot];
    }

    // The step's length in ms, stored as two little-endian bytes.
    private static short getStepTime(int slot, int step) {
        byte type = slotTypes[slot];
        // High byte from element 1 and low byte from element 0. For example, {44, 1} gives 1 * 256
        // + 44 = 300. The short cast turns lengths of 32768 and above negative, which callers
        // treat as no timer.
        return (short) (((short) ((Resources.stepTimes[type][step][1] & 255) << 8)) | ((short) (Resources.stepTimes[type][step][0] & 255)));
    }

    /**
     * The type must have a slot, because indexOf's -10 is used directly as an array index.
     */
    public static short getValue(int type) {
        int indexOf = indexOf(type);
        return values[indexOf];
    }

    /**
     * Each call checks every occupied slot once and advances those whose timers have finished.
     */
    public static void updateSlots() {
        for (int slot = 0; slot < count; slot++) {
            if (slot >= 0 && (pausedMask & (1 << slot)) == 0 && handles[slot] != -10 && ResourcePool.isFinished(ResourcePool.status(handles[slot]))) {
                // The handle is released and cleared before advancing, so that the pool entry can
                // be used again and a slot stopped by advanceSlot is not picked up on the next pass.
                ResourcePool.release(handles[slot]);
                handles[slot] = -10;
                // advanceSlot returns -10 when the slot stopped. Its handle then stays -10, so
                // this branch skips it from then on.
                if (advanceSlot(slot) != -10) {
                    // Flashing is turned back on for flashing slots each time they advance, since
                    // a pause elsewhere may have turned it off.
                    if ((flashMask & (1 << slot)) != 0) {
                        Stage.setFlashing(true);
                    }
                    // Timer for the new step. A zero-length step leaves the slot without a timer,
                    // so it rests there until set again.
                    short stepTime = getStepTime(slot, values[slot]);
                    if (stepTime > 0) {
                        handles[slot] = (byte) ResourcePool.allocate(stepTime, 50 + slot, false);
                        ResourcePool.start(handles[slot]);
                        handleMask = (short) (handleMask | (1 << slot));
                    } else {
                        handles[slot] = -10;
                        handleMask = (short) (handleMask & ((1 << slot) ^ -1));
                    }
                    // The refresh comes after the new timer is stored, so that a setup handler
                    // that calls setPaused finds and pauses this handle. In the other order, the
                    // pause would miss the timer and the slot would keep running.
                    refreshSlot(slot, values[slot]);
                }
            }
        }
    }

    /**
     * Computes the next step and stores it, returning 0. When the step leaves 0 .. maxValues - 1
     * it uses the fallback, or stops the slot and returns -10 without changing values. For
     * example, with maxValues 5, step 4 forward gives 5, which is out of range, so fallback 2
     * makes the next step 2. A reversed slot at 0 gives -1 and also takes the fallback.
     */
    private static int advanceSlot(int slot) {
        short next;
        if ((reverseMask & (1 << slot)) == 0) {
            next = (short) (values[slot] + stepSizes[slot]);
        } else {
            next = (short) (values[slot] - stepSizes[slot]);
        }
        if (next >= maxValues[slot] || next < 0) {
            if (fallbackValues[slot] == -10) {
                // stopSlot works by type, so it looks the slot up again. With a duplicated type,
                // that lookup finds the lowest index holding it.
                stopSlot(slotTypes[slot]);
                return -10;
            }
            next = fallbackValues[slot];
        }
        values[slot] = next;
        return 0;
    }

    /**
     * Empties every slot at once. It does nothing when no slot is occupied.
     */
    public static void clearAll() {
        if (count <= 0) {
            return;
        }
        for (int slot = 0; slot < count; slot++) {
            // Widgets marked disposable are disposed before being dropped from the table. The
            // others are only unreferenced.
            for (int index = 0; index < Stage.widgetCounts[slot]; index++) {
                if (Stage.widgets[slot][index] != null) {
                    if (Stage.widgets[slot][index].disposable) {
                        Stage.widgets[slot][index].dispose();
                    }
                    Stage.widgets[slot][index] = null;
                }
            }
            Stage.widgetCounts[slot] = 0;
        }
        // The stage refresh runs only after every row is emptied.
        for (int slot = 0; slot < count; slot++) {
            Stage.refresh(slot);
        }
        // All fifteen types are reset, not only the first count, so no stale entry survives beyond
        // count.
        for (int slot = 0; slot < 15; slot++) {
            slotTypes[slot] = -10;
        }
        for (int slot = 0; slot < count; slot++) {
            // Timers of the occupied slots are returned to the pool.
            if (handles[slot] >= 0) {
                ResourcePool.release(handles[slot]);
                handles[slot] = -10;
            }
        }
        count = 0;
        hiddenMask = (short) 0;
        flashMask = (short) 0;
        pausedMask = (short) 0;
        doneMask = (short) 0;
        activeMask = (short) 0;
        handleMask = (short) 0;
        // reverseMask is not reset here. addSlotFull sets each new slot's reverse bit. Offsets are
        // cleared for all fifteen indices, including any preset for the next slot.
        for (int slot = 0; slot < offsetX.length; slot++) {
            offsetX[slot] = 0;
            offsetY[slot] = 0;
        }
        // Marks the background dirty so it repaints now that the slot widgets are gone.
        Stage.background.setDirty(true);
    }

    /**
     * Removes the amount highest-indexed slots, which keeps the rest packed. Zero does nothing,
     * and amount at least count falls back to clearAll.
     */
    public static void removeLast(int amount) {
        if (amount == 0) {
            return;
        }
        if (amount >= count) {
            clearAll();
            return;
        }
        // For example, count 5 with amount 2 frees slots 3 and 4.
        for (int slot = count - amount; slot < count; slot++) {
            slotTypes[slot] = -10;
            offsetX[slot] = 0;
            offsetY[slot] = 0;
            if (handles[slot] >= 0) {
                ResourcePool.release(handles[slot]);
            }
            activeMask = (short) (activeMask & ((1 << slot) ^ -1));
            doneMask = (short) (doneMask & ((1 << slot) ^ -1));
            pausedMask = (short) (pausedMask & ((1 << slot) ^ -1));
            hiddenMask = (short) (hiddenMask & ((1 << slot) ^ -1));
            flashMask = (short) (flashMask & ((1 << slot) ^ -1));
            handleMask = (short) (handleMask & ((1 << slot) ^ -1));
            Stage.refresh(slot);
            Stage.truncate(0, slot);
        }
        count -= amount;
        // Flashing stays on only if some remaining slot is flashing and unpaused.
        if (Stage.flashing) {
            boolean anyFlashing = false;
            for (int slot = 0; slot < count; slot++) {
                if ((flashMask & (1 << slot)) != 0 && (pausedMask & (1 << slot)) == 0) {
                    anyFlashing = true;
                    break;
                }
            }
            if (!anyFlashing) {
                Stage.setFlashing(false);
            }
        }
    }

    /**
     * Removes the first slot holding the type and shifts every higher slot down one index, so the
     * rest stay packed. A missing type is ignored.
     */
    public static void removeSlot(int type) {
        int indexOf = indexOf(type);
        if (indexOf == 15 || indexOf == -10) {
            return;
        }
        // The timer is released before the arrays shift, so the handle freed belongs to the
        // removed slot.
        if (handles[indexOf] >= 0) {
            ResourcePool.release(handles[indexOf]);
            handles[indexOf] = -10;
            handleMask = (short) (handleMask & ((1 << indexOf) ^ -1));
        }
        // The removed slot's widgets are cleared from the stage before its row is overwritten.
        Stage.refresh(indexOf);
        Stage.truncate(0, indexOf);
        if (indexOf < count - 1) {
            // Each higher slot moves down one, together with its widget row, widget count, draw
            // order and stage state, so the slot keeps its picture and timer under the new index.
            for (int slot = indexOf; slot < count - 1; slot++) {
                slotTypes[slot] = slotTypes[slot + 1];
                handles[slot] = handles[slot + 1];
                if (handles[slot] >= 0) {
                    // The pool event id follows the new index. For example, a slot moving from 4
                    // to 3 gets event 53 instead of 54.
                    ResourcePool.setEventId(handles[slot], (byte) (50 + slot));
                }
                Stage.widgets[slot] = Stage.widgets[slot + 1];
                Stage.widgetCounts[slot] = Stage.widgetCounts[slot + 1];
                stepSizes[slot] = stepSizes[slot + 1];
                maxValues[slot] = maxValues[slot + 1];
                values[slot] = values[slot + 1];
                fallbackValues[slot] = fallbackValues[slot + 1];
                offsetX[slot] = offsetX[slot + 1];
                offsetY[slot] = offsetY[slot + 1];
                // Each draw-order row has 75 entries, one per widget position.
                for (int index = 0; index < 75; index++) {
                    Stage.drawOrder[slot][index] = Stage.drawOrder[slot + 1][index];
                }
                Stage.slotStates[slot] = Stage.slotStates[slot + 1];
            }
        } else {
            // The last slot has nothing above it to shift down, so only its offsets are cleared.
            offsetX[indexOf] = 0;
            offsetY[indexOf] = 0;
        }
        // Drop the removed slot's bit and shift the higher bits down by one.
        activeMask = (short) (((activeMask & (((1 << (indexOf + 1)) - 1) ^ -1)) >> 1) | (activeMask & ((1 << indexOf) - 1)));
        // Worked case, removing slot 2 from 0b10111: the bits above it, 0b10000, shift down to
        // 0b1000 and the bits below, 0b11, stay, giving 0b1011. Every mask here is shifted the
        // same way.
        handleMask = (short) (((handleMask & (((1 << (indexOf + 1)) - 1) ^ -1)) >> 1) | (handleMask & ((1 << indexOf) - 1)));
        doneMask = (short) (((doneMask & (((1 << (indexOf + 1)) - 1) ^ -1)) >> 1) | (doneMask & ((1 << indexOf) - 1)));
        reverseMask = (short) (((reverseMask & (((1 << (indexOf + 1)) - 1) ^ -1)) >> 1) | (reverseMask & ((1 << indexOf) - 1)));
        pausedMask = (short) (((pausedMask & (((1 << (indexOf + 1)) - 1) ^ -1)) >> 1) | (pausedMask & ((1 << indexOf) - 1)));
        flashMask = (short) (((flashMask & (((1 << (indexOf + 1)) - 1) ^ -1)) >> 1) | (flashMask & ((1 << indexOf) - 1)));
        hiddenMask = (short) (((hiddenMask & (((1 << (indexOf + 1)) - 1) ^ -1)) >> 1) | (hiddenMask & ((1 << indexOf) - 1)));
        // After the shift, the top row still holds the same widget array as the row below it. It
        // is cleared and given a fresh 75-entry array so the two indices no longer share widgets.
        count--;
        slotTypes[count] = -10;
        handles[count] = -10;
        Stage.widgetCounts[count] = 0;
        Stage.widgets[count] = null;
        Stage.widgets[count] = new ControlSprite[75];
        // Flashing is re-evaluated over the remaining slots, with the same rule as removeLast.
        if (Stage.flashing) {
            boolean anyFlashing = false;
            for (int slot = 0; slot < count; slot++) {
                if ((flashMask & (1 << slot)) != 0 && (pausedMask & (1 << slot)) == 0) {
                    anyFlashing = true;
                    break;
                }
            }
            if (!anyFlashing) {
                Stage.setFlashing(false);
            }
        }
    }

    /**
     * Sets the slot's absolute offset. Existing widgets move by the difference from the old
     * offset, either animated by slideBy or at once by translation. For example, going from 12 to
     * 20 moves widgets by 8.
     */
    public static void setupScroll(int type, int x, int y, boolean slide) {
        int indexOf = indexOf(type);
        if (indexOf < 0) {
            // With no slot for the type, the offset is stored at index count. The next addSlot
            // takes that index while slots are packed, and its refreshSlot then applies the
            // offset.
            indexOf = count;
        } else {
            for (int index = 0; index < Stage.widgetCounts[indexOf]; index++) {
                if (slide) {
                    Stage.widgets[indexOf][index].slideBy(x - offsetX[indexOf], y - offsetY[indexOf]);
                } else {
                    Stage.widgets[indexOf][index].bounds.translate(x - offsetX[indexOf], y - offsetY[indexOf]);
                    // An immediate move invalidates each widget with value 50 so it is redrawn at
                    // its new place.
                    Stage.widgets[indexOf][index].invalidate((byte) 50);
                }
            }
        }
        offsetX[indexOf] = (short) x;
        offsetY[indexOf] = (short) y;
    }

    /**
     * Ends a slot whose sequence ran out. It pauses it, marks it done and drops its flashing.
     */
    private static void stopSlot(int type) {
        int indexOf = indexOf(type);
        setPaused(indexOf, true);
        doneMask = (short) (doneMask | (1 << indexOf));
        flashMask = (short) (flashMask & ((1 << indexOf) ^ -1));
        // The flashing bit is cleared before counting, so this slot no longer keeps stage flashing
        // on. Flashing stops when no unpaused flashing slot remains.
        short remaining = flashMask;
        for (int slot = 0; slot < count; slot++) {
            if ((pausedMask & (1 << slot)) != 0) {
                remaining = (short) (remaining & ((1 << slot) ^ -1));
            }
        }
        if (remaining == 0) {
            Stage.setFlashing(false);
        }
        // Posts event 64 each time a slot stops.
        EventBus.markUsed(64);
    }

    /**
     * Runs the type's extra setup after each refresh. Types returning at once need none. Handlers
     * that call setValueClamped or setValueRaw re-enter refreshSlot for the new step, and they
     * return straight after because the id lists then describe that step.
     */
    private static void setupSlot(int slot, int step) {
        switch (slotTypes[slot]) {
            case 0:
                setupOverlay(slot);
                return;
            case 1:
                return;
            case 2:
                setupLevelList(slot, step);
                return;
            case 3:
                setupIntro(slot, step);
                return;
            case 4:
                setupPanel(slot, step);
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                setupEdgeSlot(slot, step);
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                return;
            case 15:
                pauseSlot(slot);
                return;
            case 16:
                return;
            case 17:
                return;
            case 18:
                styleFrameB(slot, step);
                return;
            case 19:
                styleFrameA(slot, step);
                return;
            case 20:
                layoutRow(slot);
                return;
            case 21:
                bindLabelText(slot);
                return;
            case 22:
                refreshLabelCellK(slot);
                return;
            case 23:
                refreshLabelCellG(slot);
                return;
            case 24:
                refreshLabelCell(slot);
                return;
            case 25:
                refreshLabelCellB(slot);
                return;
            case 26:
                refreshLabelCellF(slot);
                return;
            case 27:
                refreshLabelCellC(slot);
                return;
            case 28:
                refreshLabelCellI(slot);
                return;
            case 29:
                refreshLabelCellD(slot);
                return;
            case 30:
                refreshLabelCellH(slot);
                return;
            case 31:
                refreshLabelCellE(slot);
                return;
            case 32:
                refreshLabelCellJ(slot);
                return;
            case 33:
                setupScene(slot);
                return;
            case 34:
                setupWatcher(slot);
                return;
            case 35:
                setupPlayerScreen(slot);
                return;
            case 36:
                setupPairs(slot);
                return;
            case 37:
                setupSoundSlot(slot);
                return;
            case 38:
                setupCountGame(slot);
                return;
            case 39:
                setupSumGrid(slot);
                return;
            case 40:
                setupToggle(slot);
                return;
            case 41:
                setupCounter(slot);
                return;
            case 42:
                setupPuzzle(slot);
                return;
            case 43:
                setupChoiceGame(slot);
                return;
            case 44:
                setupBranch(slot, step);
                return;
            case 45:
                layoutTextRow(slot, step);
                return;
            case 46:
                setupAuxButton(slot);
                return;
            case 47:
                setupResultSlot(slot, step);
                return;
            case 48:
                setupStatusSlot(slot, step);
                return;
            case 49:
                setupScoreText(slot, step);
                return;
            case 50:
                clearHighlights(slot);
                return;
            case 51:
                styleHeader(slot, step);
                return;
            case 52:
                layoutChoiceRow(slot, step);
                return;
            case 53:
                setupBars(slot);
                return;
            case 54:
                setupMenuButtons(slot, step);
                break;
            default:
                break;
        }
    }

    /**
     * A type with no slot reads as not paused.
     */
    public static boolean isPaused(byte type) {
        int indexOf = indexOf(type);
        if (indexOf < 0) {
            return false;
        }
        if ((pausedMask & (1 << indexOf)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A type with no slot reads as done, so a removed slot looks finished to callers.
     */
    public static boolean isDone(byte type) {
        int indexOf = indexOf(type);
        if (indexOf < 0) {
            return true;
        }
        if ((doneMask & (1 << indexOf)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Jumps the type's slot to a step. A missing type is ignored.
     */
    public static void setSlotValue(int type, int value) {
        int indexOf = indexOf(type);
        if (indexOf < 0) {
            return;
        }
        setValueClamped(indexOf, value);
    }

    /**
     * Moves the slot to a step and restarts its timer. An out-of-range value is ignored; for
     * example, with maxValues 5, a value of 5 or -1 does nothing.
     */
    public static void setValueClamped(int slot, int value) {
        if (value < 0 || value >= maxValues[slot]) {
            return;
        }
        values[slot] = (short) value;
        // The old timer is released before a new one is allocated, so a jump never leaves two
        // timers for one slot.
        if (handles[slot] != -10) {
            ResourcePool.release(handles[slot]);
        }
        if ((flashMask & (1 << slot)) != 0) {
            Stage.setFlashing(true);
        }
        short stepTime = getStepTime(slot, values[slot]);
        // Only a step with a timer unpauses the slot. A step without one leaves the paused bit as
        // it was.
        if (stepTime > 0) {
            handles[slot] = (byte) ResourcePool.allocate(stepTime, 50 + slot, false);
            ResourcePool.start(handles[slot]);
            handleMask = (short) (handleMask | (1 << slot));
            setPaused(slot, false);
        } else {
            handles[slot] = -10;
            handleMask = (short) (handleMask & ((1 << slot) ^ -1));
        }
        // The refresh follows the timer change, for the same reason as in updateSlots.
        refreshSlot(slot, value);
    }

    /**
     * Sets the step with no range check and no timer change. The old step's timer keeps running,
     * and its expiry advances from this value.
     */
    public static void setValueRaw(int type, int value) {
        int indexOf = indexOf(type);
        if (indexOf < 0) {
            return;
        }
        values[indexOf] = (short) value;
        refreshSlot(indexOf, value);
    }

    /**
     * Rebuilds the type's current step. The type must have a slot, because the not-found index is
     * used directly.
     */
    public static void reloadValue(int type) {
        int indexOf = indexOf(type);
        setValueRaw(type, values[indexOf]);
    }

    /**
     * Scans only the occupied slots and reports whether any holds the type.
     */
    public static boolean containsType(int type) {
        for (int slot = 0; slot < count; slot++) {
            if (slotTypes[slot] == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * First label of the last refreshed slot showing this image id, or null. getLabelA and
     * getLabelB supply the pair passed to setArrows.
     */
    private static ImageWidget getLabelA(int slot) {
        return findLabel(slot, 196762);
    }

    private static ImageWidget getLabelB(int slot) {
        return findLabel(slot, 262298);
    }

    /**
     * Hands the button the two arrow labels of the slot. Either may be null when the step lacks
     * it.
     */
    private static void bindButton(ButtonSprite buttonSprite, int slot) {
        buttonSprite.setArrows(getLabelA(slot), getLabelB(slot));
    }

    /**
     * Same binding for the auxiliary button type.
     */
    private static void bindAuxButton(AuxButtonSprite auxButtonSprite, int slot) {
        auxButtonSprite.setArrows(getLabelA(slot), getLabelB(slot));
    }

    private static ImageWidget findLabel(int slot, int imageId) {
        return findLabelAt(slot, imageId, 0);
    }

    // Returns the skip-th label of this slot that shows the given image, or null.
    private static ImageWidget findLabelAt(int slot, int imageId, int skip) {
        for (int index = 0; index < iconIds[0]; index++) {
            ImageWidget label = getLabel(slot, index);
            if (label.imageIndex == Resources.spriteOf(imageId) && label.frame == Resources.getFrameIndex(imageId) && --skip < 0) {
                return label;
            }
        }
        return null;
    }

    /**
     * Holds the slot at step 0. On every step it sets the first button's text index and the first
     * bar's color.
     */
    private static void styleFrameA(int slot, int step) {
        if (step == 0) {
            setPaused(slot, true);
        }
        getButton(slot, 0).setCurrentIndex(3);
        getFrame(slot, 0).color1 = 16777215;
    }

    /**
     * Holds the slot at step 0. It also sets slot mode 1 and makes the first button focusable.
     */
    private static void styleFrameB(int slot, int step) {
        if (step == 0) {
            setPaused(slot, true);
        }
        getFrame(slot, 0).color1 = 16777215;
        Stage.setSlotMode(slot, 1);
        Stage.addFocusable(getButton(slot, 0));
        getButton(slot, 1).setCurrentIndex(2);
    }

    /**
     * Colors the header bars. Below step 2, the second bar is restyled, and step 0 also hides one
     * label. From step 2 on, every bar after the first gets one color.
     */
    private static void styleHeader(int slot, int step) {
        getFrame(slot, 0).color1 = 14825984;
        if (step < 2) {
            GradientBar frame = getFrame(slot, 1);
            frame.color1 = 0;
            frame.style = 4;
            if (step == 0) {
                ImageWidget label = findLabel(slot, 140);
                label.shown = false;
            }
        } else {
            for (int index = 1; index < barIds[0]; index++) {
                getFrame(slot, index).color1 = 16566280;
            }
        }
        // At step 65 with no pending action, the slot jumps to step 34 after the screen state
        // changes. The jump comes last because it rebuilds the widgets.
        if (step == 65 && GameState2.pendingAction == 0) {
            canvas.setScreenState((byte) 1);
            setValueClamped(slot, 34);
        }
    }

    /**
     * On screen 14 with pending action 1 or 2, the button is swapped for the active input field.
     * Otherwise the table entry chooses between raw map text (negative entry) and a text index.
     */
    private static void bindLabelText(int slot) {
        if (canvas.currentScreen == 14 && (GameState2.pendingAction == 2 || GameState2.pendingAction == 1) && GameCanvas.activeField != null) {
            Stage.replace(getButton(slot, 0), GameCanvas.activeField, true);
        } else if (GameState2.frameIndexTable[GameState2.stageIndex][GameState2.subStageIndex] < 0) {
            ButtonSprite buttonSprite = getButton(slot, 0);
            buttonSprite.setText(GameState2.mapData[GameState2.subStageIndex]);
            if (canvas.currentScreen == 14 && (GameState2.pendingAction == 3 || GameState2.pendingAction == 4)) {
                buttonSprite.fontSize = (byte) 7;
            }
        } else {
            ButtonSprite buttonSprite = getButton(slot, 0);
            buttonSprite.setCurrentIndex(GameState2.frameIndexTable[GameState2.stageIndex][GameState2.subStageIndex]);
            if (canvas.currentScreen == 14 && (GameState2.pendingAction == 3 || GameState2.pendingAction == 4)) {
                buttonSprite.fontSize = (byte) 7;
            }
        }
        // On screen 14 with pending action 3 or 4, the label with image 81 is set to item 82, and
        // the fontSize is set to 7 in both text cases above.
        if (canvas.currentScreen == 14 && (GameState2.pendingAction == 3 || GameState2.pendingAction == 4)) {
            findLabel(slot, 81).setItem(82, false);
        }
    }

    /**
     * Turns a one-row template into a clipped list with one button and one label per table entry.
     * Row pitch is the vertical gap between the two template labels. The frame becomes the shared
     * clip area.
     */
    private static void layoutRow(int slot) {
        ControlSprite frame = getFrame(slot, 0);
        GradientBar frame2 = getFrame(slot, 1);
        Rect rect = frame2.bounds;
        ControlSprite label = findLabelAt(slot, 85, 0);
        ControlSprite label2 = findLabelAt(slot, 85, 1);
        ButtonSprite button = getButton(slot, 0);
        // clipArea is shared with the refreshLabelCell handlers, which clip their label to it.
        GameState2.clipArea = frame.bounds;
        // Row pitch, stored in GameState2.canvasWidth. For example, labels at y 40 and 58 give 18.
        GameState2.canvasWidth = label2.bounds.y - label.bounds.y;
        int length = GameState2.frameIndexTable[GameState2.stageIndex].length;
        // The list height is trimmed to whole rows. For example, 100 with pitch 18 becomes 90,
        // which is five rows.
        rect.height -= rect.height % GameState2.canvasWidth;
        // When every entry fits, for example five entries in five rows, both arrow labels are
        // hidden.
        if (length <= rect.height / GameState2.canvasWidth) {
            getLabelA(slot).setShown(false);
            getLabelB(slot).setShown(false);
        }
        // The templates are removed and added back below so that they take fresh layer numbers in
        // row order.
        Stage.remove(frame);
        Stage.remove(frame2);
        Stage.remove(label);
        Stage.remove(label2);
        Stage.remove(button);
        // Layer numbering starts at the widget count left after the removals. Each row uses two
        // consecutive layers, button then label.
        byte order = (byte) Stage.widgetCounts[slot];
        for (int row = 0; row < length; row++) {
            // A negative table entry selects raw map text for the row. Otherwise the entry is a
            // text resource index.
            byte[] text = GameState2.frameIndexTable[GameState2.stageIndex][row] < 0 ? GameState2.mapData[row] : Resources.getText(GameState2.frameIndexTable[GameState2.stageIndex][row]);
            byte next;
            // Row 0 reuses the template button. Later rows get new buttons copied from its size,
            // font and alignment.
            if (row == 0) {
                button.setText(text);
                button.setClip(rect, false);
                next = (byte) (order + 1);
                button.layer = order;
                Stage.add(slot, button);
            } else {
                // Row n sits n pitches below the template. For example, row 3 with pitch 18 is 54
                // below.
                ControlSprite buttonSprite = new ButtonSprite(button.bounds.x, button.bounds.y + (row * GameState2.canvasWidth), button.bounds.width, button.bounds.height, text, button.fontSize, button.align);
                next = (byte) (order + 1);
                buttonSprite.layer = order;
                Stage.add(slot, buttonSprite);
                buttonSprite.setClip(rect, false);
            }
            // Rows 0 and 1 reuse the two template labels. Later rows get new labels with image 85.
            if (row == 0) {
                order = (byte) (next + 1);
                label.layer = next;
                Stage.add(slot, label);
                label.setClip(rect, false);
            } else if (row == 1) {
                order = (byte) (next + 1);
                label2.layer = next;
                Stage.add(slot, label2);
                label2.setClip(rect, false);
            } else {
                ControlSprite imageWidget = new ImageWidget(label.bounds.x, label.bounds.y + (row * GameState2.canvasWidth), 85);
                order = (byte) (next + 1);
                imageWidget.layer = next;
                Stage.add(slot, imageWidget);
                imageWidget.setClip(rect, false);
            }
        }
    }

    /**
     * Clips the slot's first label to the shared clip area, which layoutRow or setupStatusSlot set
     * last. Types 22 to 32 each use a handler with this same body.
     */
    private static void refreshLabelCell(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    private static void refreshLabelCellB(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    private static void refreshLabelCellC(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    private static void refreshLabelCellD(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    private static void refreshLabelCellE(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    private static void refreshLabelCellF(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    private static void refreshLabelCellG(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    private static void refreshLabelCellH(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    private static void refreshLabelCellI(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    private static void refreshLabelCellJ(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    /**
     * Same clipping as refreshLabelCell, for type 22.
     */
    private static void refreshLabelCellK(int slot) {
        getLabel(slot, 0).setClip(GameState2.clipArea, false);
    }

    /**
     * Between step 11 and the last step, the two stored scenes replace the first two bars. At step
     * 11 or the last step, the slot pauses and shows either plain text or the menu scene in place
     * of the button.
     */
    private static void layoutChoiceRow(int slot, int step) {
        if (step != 11 && step != maxValues[slot] - 1) {
            if (step > 11 && step < maxValues[slot] - 1) {
                ControlSprite frame = getFrame(slot, 0);
                GameState2.menuScene.bounds.setPosition(frame.bounds.x, frame.bounds.y);
                Stage.replace(frame, GameState2.menuScene, true);
                ControlSprite frame2 = getFrame(slot, 1);
                GameState2.gameScene.bounds.setPosition(frame2.bounds.x, frame2.bounds.y);
                Stage.replace(frame2, GameState2.gameScene, true);
            }
            return;
        }
        setPaused(slot, true);
        ButtonSprite button = getButton(slot, 0);
        // With no level data, the button shows the text for currentSound. For entry 1, "$" is
        // replaced by the MIDlet-Version property, or by text 94 when the property is absent.
        if (GameState2.levelData == null) {
            bindButton(button, slot);
            byte[] text = Resources.getText(GameState2.currentSound);
            if (GameState2.currentSound == 1) {
                String appProperty = ((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version");
                text = Glyphs.replaceBytes(text, Glyphs.toBytes("$"), appProperty != null ? Glyphs.toBytes(appProperty) : Resources.getText(94));
            }
            button.setText(text);
            return;
        }
        // Step 11 creates the menu scene if it is missing and discards any game scene. The last
        // step discards the menu scene and promotes the game scene in its place.
        if (step == 11) {
            if (GameState2.menuScene == null) {
                GameState2.menuScene = GameCanvas.createSprite(GameState2.score, button.bounds, slot);
            }
            if (GameState2.gameScene != null) {
                GameState2.gameScene.dispose();
                GameState2.gameScene = null;
            }
        } else {
            GameState2.menuScene.dispose();
            GameState2.menuScene = null;
            GameState2.menuScene = GameState2.gameScene;
            GameState2.gameScene = null;
        }
        GameState2.menuScene.bounds.setPosition(button.bounds.x, button.bounds.y);
        // An entry with no second element gets a plain button and one soft key. Otherwise it gets
        // the auxiliary button and both soft keys.
        if (GameState2.levelData[GameState2.score][1] == null) {
            bindButton((ButtonSprite) GameState2.menuScene, slot);
            CMIDlet.canvas.setSoftKeys(-1, 68);
        } else {
            AuxButtonSprite auxButtonSprite = (AuxButtonSprite) GameState2.menuScene;
            bindAuxButton(auxButtonSprite, slot);
            CMIDlet.canvas.setSoftKeys(71, 68);
        }
        // The scene is clipped to its own bounds before it takes the button's place.
        GameState2.menuScene.setClip(new Rect(GameState2.menuScene.bounds), false);
        Stage.replace(button, GameState2.menuScene, true);
    }

    /**
     * Acts only on the final step, which it pauses, binding the arrows to the button. On screen 7
     * the button shows text 30 and nothing more.
     */
    private static void layoutTextRow(int slot, int step) {
        if (step == maxValues[slot] - 1) {
            setPaused(slot, true);
            ButtonSprite button = getButton(slot, 0);
            bindButton(button, slot);
            if (canvas.currentScreen == 7) {
                button.setCurrentIndex(30);
                return;
            }
            button.setCurrentIndex(GameState2.elapsedTime);
            // For elapsedTime 181 to 186, with the menu open and something gained, a line is
            // appended with "$" replaced by the gain. It uses text 190 when the gain is below
            // points and text 187 otherwise. For example, gained 3 and points 5 picks 190.
            if (GameState2.elapsedTime >= 181 && GameState2.elapsedTime < 187 && GameState2.menuOpen && GameConfig.gained > 0) {
                button.setText(Glyphs.concat(Glyphs.concat(button.text, Glyphs.toBytes("\n\n")), Glyphs.replaceBytes(Resources.getText(GameConfig.gained < GameConfig.points ? 190 : 187), Glyphs.charToBytes('$'), Glyphs.intToDecimal(GameConfig.gained))));
            }
            // Texts 36 and 37 take the pending bytes in place of "$". Text 65 appends the gain
            // line when the menu is open.
            switch (GameState2.elapsedTime) {
                case 36:
                case 37:
                    button.replaceInText(Glyphs.toBytes("$"), GameConfig.pendingBytes);
                    return;
                case 65:
                    if (GameState2.menuOpen) {
                        button.setText(Glyphs.concat(Glyphs.concat(button.text, Glyphs.toBytes("\n\n")), Glyphs.replaceBytes(Resources.getText(187), Glyphs.charToBytes('$'), Glyphs.intToDecimal(GameConfig.gained))));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives every bar the same solid color and sets style 6 on the first. It does nothing when the
     * step has no bars.
     */
    private static void setupBars(int slot) {
        if (barIds[0] > 0) {
            GradientBar frame = getFrame(slot, 0);
            frame.setSolidColor(15357696);
            frame.style = 6;
            for (int index = 1; index < barIds[0]; index++) {
                getFrame(slot, index).setSolidColor(15357696);
            }
        }
    }

    /**
     * Menu steps of type 54. Step 11 either opens a text field on screen 15 or moves on to step 14
     * or 12. Steps 12 to 14 set up date fields, blank buttons or toggles depending on step and
     * screen.
     */
    private static void setupMenuButtons(int slot, int step) {
        if (step == 11) {
            if (canvas.currentScreen == 15) {
                setPaused(slot, true);
                getButton(slot, 0).setCurrentIndex(39);
                ControlSprite frame = getFrame(slot, 0);
                TextInputField textInputField = new TextInputField(frame.bounds, (byte) 0, 60, 21, true, (byte) 1);
                if (GameConfig.pendingBytes != null) {
                    textInputField.setText(GameConfig.pendingBytes);
                }
                textInputField.setFocused(true);
                Stage.replace(frame, textInputField, true);
                Stage.addFocusable(textInputField);
                GameCanvas.activeField = textInputField;
                return;
            } else if (GameConfig.isPlayMode(GameConfig.extraCount)) {
                setValueRaw(54, 14);
                return;
            } else {
                setValueRaw(54, 12);
                return;
            }
        }
        if (step == 12) {
            getButton(slot, 0).setCurrentIndex(43);
            getButton(slot, 1).setCurrentIndex(42);
            getButton(slot, 2).setCurrentIndex(44);
            if (canvas.currentScreen == 16) {
                ControlSprite frame2 = getFrame(slot, 0);
                // Month, day and year fields are prefilled from pendingDates elements 1, 0 and 2,
                // skipping values of zero or less, and linked next and back in that order.
                TextInputField monthField = new TextInputField(frame2.bounds, (byte) 0, 2, 2, true, (byte) 0);
                if (GameConfig.pendingDates != null && GameConfig.pendingDates[1] > 0) {
                    monthField.setText(Glyphs.intToDecimal(GameConfig.pendingDates[1]));
                }
                GameCanvas.activeField = monthField;
                Stage.replace(frame2, monthField, true);
                ControlSprite frame3 = getFrame(slot, 1);
                TextInputField dayField = new TextInputField(frame3.bounds, (byte) 0, 2, 2, true, (byte) 0);
                if (GameConfig.pendingDates != null && GameConfig.pendingDates[0] > 0) {
                    dayField.setText(Glyphs.intToDecimal(GameConfig.pendingDates[0]));
                }
                Stage.replace(frame3, dayField, true);
                ControlSprite frame4 = getFrame(slot, 2);
                TextInputField yearField = new TextInputField(frame4.bounds, (byte) 0, 4, 2, true, (byte) 0);
                if (GameConfig.pendingDates != null && GameConfig.pendingDates[2] > 0) {
                    yearField.setText(Glyphs.intToDecimal(GameConfig.pendingDates[2]));
                }
                Stage.replace(frame4, yearField, true);
                monthField.nextCtrl = dayField;
                dayField.nextCtrl = yearField;
                dayField.prevCtrl = monthField;
                yearField.prevCtrl = dayField;
                // Focus goes to the last prefilled field, checking year, then day, then month. For
                // example, an empty year and a filled day focus the day.
                if (yearField.length > 0) {
                    yearField.setFocused(true);
                } else if (dayField.length > 0) {
                    dayField.setFocused(true);
                } else {
                    monthField.setFocused(true);
                }
                // The canvas keeps the three fields so it can read the entered date later.
                canvas.dayInput = dayField;
                canvas.monthInput = monthField;
                canvas.yearInput = yearField;
                return;
            } else if (canvas.currentScreen == 19) {
                setPaused(slot, true);
                ControlSprite frame5 = getFrame(slot, 0);
                ButtonSprite buttonSprite = new ButtonSprite(frame5.bounds.x, frame5.bounds.y, frame5.bounds.width, frame5.bounds.height, -1, (byte) 0, (byte) 0);
                Stage.replace(frame5, buttonSprite, true);
                Stage.addFocusable(buttonSprite);
                ControlSprite frame6 = getFrame(slot, 1);
                ButtonSprite buttonSprite2 = new ButtonSprite(frame6.bounds.x, frame6.bounds.y, frame6.bounds.width, frame6.bounds.height, -1, (byte) 0, (byte) 0);
                Stage.replace(frame6, buttonSprite2, true);
                Stage.addFocusable(buttonSprite2);
                ControlSprite frame7 = getFrame(slot, 2);
                ButtonSprite buttonSprite3 = new ButtonSprite(frame7.bounds.x, frame7.bounds.y, frame7.bounds.width, frame7.bounds.height, -1, (byte) 0, (byte) 0);
                Stage.replace(frame7, buttonSprite3, true);
                Stage.addFocusable(buttonSprite3);
                canvas.setScreenState((byte) 1);
                return;
            }
        } else if (step == 13) {
            ButtonSprite button = getButton(slot, 0);
            button.setCurrentIndex(GameConfig.pendingFlag ? 46 : 47);
            Stage.addFocusable(button);
            getButton(slot, 1).setCurrentIndex(41);
            ImageWidget label = findLabel(slot, 65690);
            label.setShown(!GameConfig.pendingFlag);
            Stage.addFocusable(label);
            ImageWidget label2 = findLabel(slot, 131226);
            label2.setShown(GameConfig.pendingFlag);
            Stage.addFocusable(label2);
            return;
        } else if (step == 14) {
            ControlSprite button2 = getButton(slot, 0);
            Stage.addFocusable(button2);
            button2.setClip(new Rect(button2.bounds), false);
            setPaused(slot, true);
            canvas.setScreenState((byte) 1);
        }
    }

    /**
     * Colors the first three bars. Step 0 pauses and sets the fallback to maxValues - 3, so
     * running past the end replays the last three steps. For example, with maxValues 10 it loops
     * over 7, 8 and 9.
     */
    private static void setupStatusSlot(int slot, int step) {
        getFrame(slot, 0).color1 = 10629376;
        getFrame(slot, 1).color1 = 10629376;
        getFrame(slot, 2).color1 = 10629376;
        if (step == 0) {
            setPaused(slot, true);
            fallbackValues[slot] = (short) (maxValues[slot] - 3);
            // The label may be absent. clipArea is replaced only when it is found.
            ControlSprite label = findLabel(slot, 65663);
            if (label != null) {
                GameState2.clipArea = new Rect(label.bounds);
            }
        }
    }

    /**
     * Colors the first bar one way and every later bar another.
     */
    private static void clearHighlights(int slot) {
        getFrame(slot, 0).color1 = 10629376;
        for (int index = 1; index < barIds[0]; index++) {
            getFrame(slot, index).color1 = 16776705;
        }
    }

    /**
     * On the final step, the button shows the rank text for the current slot and count, and the
     * screen state switches. The bar colors follow on every step.
     */
    private static void setupLevelList(int slot, int step) {
        if (step == maxValues[slot] - 1) {
            ButtonSprite button = getButton(slot, 0);
            button.setText(GameConfig.rankText(GameConfig.slotChecksums[GameConfig.currentSlot][GameConfig.extraCount], GameConfig.extraCount));
            bindButton(button, slot);
            canvas.setScreenState((byte) 1);
        }
        for (int index = 0; index < barIds[0]; index++) {
            if (index == 0) {
                getFrame(slot, 0).color1 = 13789470;
            } else if (index == 1) {
                getFrame(slot, 1).color1 = 0;
            } else {
                getFrame(slot, index).color1 = 16776960;
            }
        }
    }

    /**
     * From step 15 on, the button shows the stored checksum value for the current slot and count
     * as a decimal number.
     */
    private static void setupScoreText(int slot, int step) {
        if (step >= 15) {
            getButton(slot, 0).setText(Glyphs.intToDecimal(GameConfig.slotChecksums[GameConfig.currentSlot][GameConfig.extraCount]));
        }
    }

    /**
     * Publishes the first button as the time text, starting at 0, and puts a fade overlay in place
     * of the first bar.
     */
    private static void setupSoundSlot(int slot) {
        GameConfig.timeText = getButton(slot, 0);
        GameConfig.timeText.setText(Glyphs.intToDecimal(0));
        ControlSprite frame = getFrame(slot, 0);
        GameConfig.overlay = new FadeSprite(frame.bounds);
        Stage.replace(frame, GameConfig.overlay, true);
    }

    /**
     * Pauses on every step and hides the unlock icon at first. Step 0 sets up two meters, step 1
     * one meter and the score text, and step 2 the full points display. A spark effect then
     * replaces one bar.
     */
    private static void setupEdgeSlot(int slot, int step) {
        setPaused(slot, true);
        getFrame(slot, 0).color1 = 14575375;
        ImageWidget unlockIcon = findLabel(slot, 262182);
        unlockIcon.setShown(false);
        GameConfig.toggle = unlockIcon;
        int frameIndex = 0;
        if (step == 0) {
            ImageWidget left = findLabel(slot, 327718);
            left.setClip(new Rect(left.bounds), false);
            // Each meter keeps its original bounds as clip and is then shifted one width left or
            // right, so it starts out of view within that clip.
            left.bounds.x -= left.bounds.width;
            GameConfig.mainMeter = left;
            ImageWidget right = findLabel(slot, 393254);
            right.setClip(new Rect(right.bounds), false);
            right.bounds.x += right.bounds.width;
            GameConfig.secondaryMeter = right;
            frameIndex = 1;
        } else if (step == 1) {
            ImageWidget left = findLabel(slot, 327718);
            left.setClip(new Rect(left.bounds), false);
            left.bounds.x -= left.bounds.width;
            GameConfig.mainMeter = left;
            GameConfig.scoreText = getButton(slot, 0);
            GameConfig.scoreText.setText(Glyphs.intToDecimal(0));
            frameIndex = 1;
        } else if (step == 2) {
            getFrame(slot, 1).color1 = 14583808;
            getFrame(slot, 2).color1 = 14583808;
            frameIndex = 3;
            ImageWidget marker = findLabel(slot, 458790);
            marker.setClip(new Rect(marker.bounds), false);
            marker.bounds.x -= marker.bounds.width;
            GameConfig.mainMeter = marker;
            // Points come from the current slot's score, and the target from bonusThreshold. The
            // unlock icon shows once points reach the target.
            GameConfig.points = GameConfig.slotScores[GameConfig.currentSlot];
            GameConfig.targetPoints = GameConfig.bonusThreshold();
            if (!GameConfig.toggle.shown && GameConfig.points >= GameConfig.targetPoints) {
                GameConfig.toggle.setShown(true);
            }
            int points = GameConfig.points;
            // Points are capped at the target, so the marker never passes the end of its track.
            if (points > GameConfig.targetPoints) {
                points = GameConfig.targetPoints;
            }
            // Place the marker proportionally along its track.
            marker.moveTo(marker.clip.x - marker.clip.width + ((marker.clip.width * points) / GameConfig.targetPoints), marker.bounds.y);
            ButtonSprite scoreLabel = getButton(slot, 0);
            GameConfig.scoreText = scoreLabel;
            scoreLabel.setText(Glyphs.intToDecimal(GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][5]));
            getButton(slot, 1).setText(Glyphs.concat(Glyphs.charToBytes('/'), Glyphs.intToDecimal(GameConfig.board.required)));
            ButtonSprite statusLabel = getButton(slot, 2);
            GameConfig.timeText = statusLabel;
            statusLabel.setText(Glyphs.intToDecimal(GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][4]));
            getButton(slot, 3).setText(Glyphs.concat(Glyphs.charToBytes('/'), Glyphs.intToDecimal(GameConfig.board.targetCount)));
            ButtonSprite pointsLabel = getButton(slot, 4);
            Stage.addFocusable(pointsLabel);
            pointsLabel.setText(Glyphs.intToDecimal(GameConfig.slotScores[GameConfig.currentSlot]));
            getButton(slot, 5).setText(Glyphs.concat(Glyphs.charToBytes('/'), Glyphs.intToDecimal(GameConfig.bonusThreshold())));
        }
        // Steps 0 and 1 use bar 1, step 2 uses bar 3 and any other step bar 0 as the area for the
        // spark effect.
        ControlSprite frame = getFrame(slot, frameIndex);
        GameConfig.fireworks = new SparkEffect(frame.bounds);
        Stage.replace(frame, GameConfig.fireworks, true);
        // The unlock callback fires only once, after the fireworks exist.
        if (step == 2 && GameConfig.toggle.shown && !GameConfig.bonusDone) {
            GameConfig.startRound();
            GameConfig.bonusDone = true;
        }
    }

    /**
     * Publishes the first button as time text in font size 5 and puts a cell game overlay in place
     * of the first bar.
     */
    private static void setupCounter(int slot) {
        GameConfig.timeText = getButton(slot, 0);
        GameConfig.timeText.setFontSize((byte) 5);
        ControlSprite frame = getFrame(slot, 0);
        GameConfig.overlay = new CellGame(frame.bounds);
        Stage.replace(frame, GameConfig.overlay, true);
    }

    /**
     * Puts a mole board in place of the first bar and publishes the first button as time text
     * starting at 0.
     */
    private static void setupToggle(int slot) {
        ControlSprite frame = getFrame(slot, 0);
        GameConfig.overlay = new MoleBoard(frame.bounds);
        // A sunk mole's hole reaches below the frame: the board is clipped to it.
        GameConfig.overlay.setClip(new Rect(frame.bounds), false);
        Stage.replace(frame, GameConfig.overlay, true);
        GameConfig.timeText = getButton(slot, 0);
        GameConfig.timeText.setText(Glyphs.intToDecimal(0));
    }

    /**
     * The balloon field starts at the second bar and is as tall as the first three bars together.
     * The three bars keep gradient and solid colors behind it.
     */
    private static void setupWatcher(int slot) {
        GradientBar frame = getFrame(slot, 0);
        GradientBar frame2 = getFrame(slot, 1);
        GradientBar frame3 = getFrame(slot, 2);
        GameConfig.overlay = new BalloonField(new Rect(frame2.bounds.x, frame2.bounds.y, frame2.bounds.width, frame2.bounds.height + frame.bounds.height + frame3.bounds.height));
        frame2.setColors(16773995, 16761918, (byte) 1);
        frame2.step = 1;
        frame3.setColors(16761918, 16773995, (byte) 1);
        frame3.step = 1;
        frame.setSolidColor(16761918);
        Stage.addFitted(slot, GameConfig.overlay, true);
    }

    /**
     * Steps through a multi-part input and results sequence. It pauses at each step that needs
     * input, fills meters from scratchBytes, and at step 51 or the last step performs the same
     * scene swap as layoutChoiceRow.
     */
    private static void setupPanel(int slot, int step) {
        // Step 4 on screen 49 jumps straight to step 51.
        if (step == 4) {
            if (canvas.currentScreen == 49) {
                setValueClamped(slot, 51);
                return;
            }
        } else {
            if (step == 5) {
                setPaused(slot, true);
                getButton(slot, 0).setCurrentIndex(51);
                getButton(slot, 1).setCurrentIndex(54);
                getButton(slot, 2).setCurrentIndex(55);
                ControlSprite frame = getFrame(slot, 0);
                TextInputField textInputField = new TextInputField(frame.bounds, (byte) 0, 30, 21, true, (byte) 0);
                Stage.replace(frame, textInputField, true);
                textInputField.setFocused(true);
                Stage.addFocusable(textInputField);
                ControlSprite frame2 = getFrame(slot, 1);
                TextInputField textInputField2 = new TextInputField(frame2.bounds, (byte) 0, 30, 21, true, (byte) 0);
                Stage.replace(frame2, textInputField2, true);
                Stage.addFocusable(textInputField2);
                // Bars 2 and 3 get style 5 next to the two fields.
                getFrame(slot, 2).style = 5;
                getFrame(slot, 3).style = 5;
                return;
            }
            // Steps 6 to 13 only keep the first button's text index.
            if (step > 5 && step < 14) {
                getButton(slot, 0).setCurrentIndex(48);
                return;
            }
            if (step == 14) {
                setPaused(slot, true);
                getButton(slot, 0).setCurrentIndex(48);
                // Step 14 shows the first percentage, starts its meter at 0 and makes it
                // focusable.
                getButton(slot, 1).setText(Glyphs.concat(Glyphs.intToDecimal(GameConfig.scratchBytes[0]), Glyphs.charToBytes('%')));
                ImageWidget bar = findLabel(slot, 262168);
                GameConfig.adjustMeter(bar, 0, false);
                Stage.addFocusable(bar);
                return;
            }
            if (step == 15) {
                getButton(slot, 0).setCurrentIndex(48);
                GameConfig.adjustMeter(findLabel(slot, 262168), GameConfig.scratchBytes[0], false);
                return;
            }
            if (step > 15 && step < 18) {
                getButton(slot, 0).setCurrentIndex(48);
                return;
            }
            if (step == 18) {
                setPaused(slot, true);
                getButton(slot, 0).setCurrentIndex(52);
                getButton(slot, 1).setCurrentIndex(54);
                getButton(slot, 2).setCurrentIndex(55);
                getButton(slot, 3).setCurrentIndex(43);
                getButton(slot, 4).setCurrentIndex(42);
                getButton(slot, 5).setCurrentIndex(44);
                ControlSprite frame = getFrame(slot, 0);
                // Step 18 builds two groups of three linked fields, with two, two and four
                // characters. Each group is chained next and back, and the first field takes
                // focus.
                TextInputField field = new TextInputField(frame.bounds, (byte) 10, 2, 2, true, (byte) 0);
                Stage.replace(frame, field, true);
                field.setFocused(true);
                Stage.addFocusable(field);
                ControlSprite frame1 = getFrame(slot, 1);
                TextInputField field1 = new TextInputField(frame1.bounds, (byte) 10, 2, 2, true, (byte) 0);
                Stage.replace(frame1, field1, true);
                Stage.addFocusable(field1);
                ControlSprite frame2 = getFrame(slot, 2);
                TextInputField field2 = new TextInputField(frame2.bounds, (byte) 10, 4, 2, true, (byte) 0);
                Stage.replace(frame2, field2, true);
                Stage.addFocusable(field2);
                field.nextCtrl = field1;
                field1.nextCtrl = field2;
                field1.prevCtrl = field;
                field2.prevCtrl = field1;
                ControlSprite frame3 = getFrame(slot, 3);
                TextInputField field3 = new TextInputField(frame3.bounds, (byte) 10, 2, 2, true, (byte) 0);
                Stage.replace(frame3, field3, true);
                Stage.addFocusable(field3);
                ControlSprite frame4 = getFrame(slot, 4);
                TextInputField field4 = new TextInputField(frame4.bounds, (byte) 10, 2, 2, true, (byte) 0);
                Stage.replace(frame4, field4, true);
                Stage.addFocusable(field4);
                ControlSprite frame5 = getFrame(slot, 5);
                TextInputField field5 = new TextInputField(frame5.bounds, (byte) 10, 4, 2, true, (byte) 0);
                Stage.replace(frame5, field5, true);
                Stage.addFocusable(field5);
                field3.nextCtrl = field4;
                field4.nextCtrl = field5;
                field4.prevCtrl = field3;
                field5.prevCtrl = field4;
                getFrame(slot, 6).style = 5;
                getFrame(slot, 7).style = 5;
                return;
            }
            // Step 19 shows the first meter at its stored value.
            if (step == 19) {
                getButton(slot, 0).setCurrentIndex(49);
                GameConfig.adjustMeter(findLabel(slot, 262168), GameConfig.scratchBytes[0], false);
                return;
            }
            if (step > 19 && step < 27) {
                getButton(slot, 0).setCurrentIndex(49);
                return;
            }
            if (step == 27) {
                setPaused(slot, true);
                getButton(slot, 0).setCurrentIndex(49);
                // Step 27 shows the second percentage and starts the second meter at 0 beside the
                // filled first one.
                getButton(slot, 1).setText(Glyphs.concat(Glyphs.intToDecimal(GameConfig.scratchBytes[1]), Glyphs.charToBytes('%')));
                GameConfig.adjustMeter(findLabel(slot, 262168), GameConfig.scratchBytes[0], false);
                ImageWidget bar2 = findLabel(slot, 327704);
                GameConfig.adjustMeter(bar2, 0, false);
                Stage.addFocusable(bar2);
                return;
            }
            if (step == 28) {
                getButton(slot, 0).setCurrentIndex(49);
                GameConfig.adjustMeter(findLabel(slot, 262168), GameConfig.scratchBytes[0], false);
                GameConfig.adjustMeter(findLabel(slot, 327704), GameConfig.scratchBytes[1], false);
                return;
            }
            if (step > 28 && step < 31) {
                getButton(slot, 0).setCurrentIndex(49);
                return;
            }
            // Step 31 opens two text fields with focus on the first.
            if (step == 31) {
                setPaused(slot, true);
                getButton(slot, 0).setCurrentIndex(53);
                getButton(slot, 1).setCurrentIndex(54);
                getButton(slot, 2).setCurrentIndex(55);
                ControlSprite frame = getFrame(slot, 0);
                TextInputField field = new TextInputField(frame.bounds, (byte) 0, 4, 34, true, (byte) 0);
                Stage.replace(frame, field, true);
                field.setFocused(true);
                Stage.addFocusable(field);
                ControlSprite frame1 = getFrame(slot, 1);
                TextInputField field1 = new TextInputField(frame1.bounds, (byte) 0, 4, 34, true, (byte) 0);
                Stage.replace(frame1, field1, true);
                Stage.addFocusable(field1);
                getFrame(slot, 2).style = 5;
                getFrame(slot, 3).style = 5;
                return;
            }
            if (step == 32) {
                getButton(slot, 0).setCurrentIndex(50);
                GameConfig.adjustMeter(findLabel(slot, 262168), GameConfig.scratchBytes[0], false);
                GameConfig.adjustMeter(findLabel(slot, 327704), GameConfig.scratchBytes[1], false);
                return;
            }
            if (step > 32 && step < 40) {
                getButton(slot, 0).setCurrentIndex(50);
                return;
            }
            // Step 40 shows the third percentage and starts the third meter at 0.
            if (step == 40) {
                setPaused(slot, true);
                getButton(slot, 0).setCurrentIndex(50);
                getButton(slot, 1).setText(Glyphs.concat(Glyphs.intToDecimal(GameConfig.scratchBytes[2]), Glyphs.charToBytes('%')));
                GameConfig.adjustMeter(findLabel(slot, 262168), GameConfig.scratchBytes[0], false);
                GameConfig.adjustMeter(findLabel(slot, 327704), GameConfig.scratchBytes[1], false);
                ImageWidget bar3 = findLabel(slot, 393240);
                GameConfig.adjustMeter(bar3, 0, false);
                Stage.addFocusable(bar3);
                return;
            }
            // Steps 41 to 44 drain the three meters in quarters. For example, a stored 80 shows
            // 80, 60, 40 and 20.
            if (step > 40 && step < 45) {
                getButton(slot, 0).setCurrentIndex(20);
                GameConfig.adjustMeter(findLabel(slot, 262168), (GameConfig.scratchBytes[0] * (45 - step)) / 4, true);
                GameConfig.adjustMeter(findLabel(slot, 327704), (GameConfig.scratchBytes[1] * (45 - step)) / 4, true);
                GameConfig.adjustMeter(findLabel(slot, 393240), (GameConfig.scratchBytes[2] * (45 - step)) / 4, true);
                return;
            }
            if (step == 45) {
                getButton(slot, 0).setCurrentIndex(20);
                return;
            }
            if (step == 46) {
                setPaused(slot, true);
                getButton(slot, 0).setCurrentIndex(20);
                getButton(slot, 1).setText(Glyphs.concat(Glyphs.intToDecimal(GameConfig.points), Glyphs.charToBytes('%')));
                ImageWidget bar3 = findLabel(slot, 393240);
                GameConfig.adjustMeter(bar3, 0, false);
                Stage.addFocusable(bar3);
                return;
            }
            // Step 47 shows the overall points and a summary chosen by resultMessage, with arrows
            // bound and the summary focusable.
            if (step == 47) {
                setPaused(slot, true);
                getButton(slot, 0).setCurrentIndex(20);
                getButton(slot, 1).setText(Glyphs.concat(Glyphs.intToDecimal(GameConfig.points), Glyphs.charToBytes('%')));
                ButtonSprite summary = getButton(slot, 2);
                summary.setCurrentIndex(GameConfig.resultMessage(GameConfig.scratchBytes));
                bindButton(summary, slot);
                Stage.addFocusable(summary);
                return;
            }
            if (step > 47 && step < 51) {
                getButton(slot, 0).setCurrentIndex(20);
                getButton(slot, 1).setCurrentIndex(GameConfig.resultMessage(GameConfig.scratchBytes));
                getButton(slot, 1).setFontSize(GameState2.resultStyle);
                return;
            }
            if (step == 51 || step == maxValues[slot] - 1) {
                setPaused(slot, true);
                ControlSprite frame = getFrame(slot, 0);
                if (step == 51) {
                    if (GameState2.menuScene == null) {
                        GameState2.menuScene = GameCanvas.createSprite(GameState2.score, frame.bounds, slot);
                    }
                    if (GameState2.gameScene != null) {
                        GameState2.gameScene.dispose();
                        GameState2.gameScene = null;
                    }
                } else {
                    GameState2.menuScene.dispose();
                    GameState2.menuScene = null;
                    GameState2.menuScene = GameState2.gameScene;
                    GameState2.gameScene = null;
                }
                GameState2.menuScene.bounds.setPosition(frame.bounds.x, frame.bounds.y);
                Stage.replace(frame, GameState2.menuScene, true);
                if (GameState2.levelData[GameState2.score][1] == null) {
                    bindButton((ButtonSprite) GameState2.menuScene, slot);
                    CMIDlet.canvas.setSoftKeys(-1, 68);
                } else {
                    AuxButtonSprite auxButtonSprite = (AuxButtonSprite) GameState2.menuScene;
                    bindAuxButton(auxButtonSprite, slot);
                    Stage.addFocusable(GameState2.menuScene);
                    // Off screen 49 both soft keys are offered. On screen 49 the first appears
                    // only when the canvas reports the entry enabled.
                    if (canvas.currentScreen != 49 || canvas.isChildEnabled(auxButtonSprite.index)) {
                        CMIDlet.canvas.setSoftKeys(71, 68);
                    } else {
                        CMIDlet.canvas.setSoftKeys(-1, 68);
                    }
                }
                GameState2.menuScene.setClip(new Rect(GameState2.menuScene.bounds), false);
                return;
            }
            // Steps between 51 and the last place both stored scenes over the first two bars.
            if (step > 51 && step < maxValues[slot] - 1) {
                ControlSprite frame = getFrame(slot, 0);
                GameState2.menuScene.bounds.setPosition(frame.bounds.x, frame.bounds.y);
                Stage.replace(frame, GameState2.menuScene, true);
                ControlSprite frame1 = getFrame(slot, 1);
                GameState2.gameScene.bounds.setPosition(frame1.bounds.x, frame1.bounds.y);
                Stage.replace(frame1, GameState2.gameScene, true);
            }
        }
    }

    /**
     * Collects twenty piece rectangles from the slot's second bar, removing a bar after each read,
     * colors the remaining second bar and puts a puzzle board in place of the first.
     */
    private static void setupPuzzle(int slot) {
        Rect[] pieces = new Rect[20];
        for (int index = 0; index < 20; index++) {
            pieces[index] = getFrame(slot, 1).bounds;
            Stage.remove(getFrame(slot, 1));
        }
        getFrame(slot, 1).setSolidColor(0);
        ControlSprite frame = getFrame(slot, 0);
        GameConfig.overlay = new PuzzleBoard(frame.bounds, pieces);
        Stage.replace(frame, GameConfig.overlay, true);
    }

    /**
     * The game scene takes the second bar's place and the third bar's bounds. The third bar is
     * then removed, and the first gets a solid color.
     */
    private static void setupScene(int slot) {
        ControlSprite frame = getFrame(slot, 1);
        GameConfig.overlay = new GameScene(frame.bounds, getFrame(slot, 2).bounds);
        Stage.remove(getFrame(slot, 2));
        Stage.replace(frame, GameConfig.overlay, true);
        getFrame(slot, 0).setSolidColor(49872);
    }

    /**
     * At step 9, running forward with the menu closed, the slot jumps to 12 or 13 depending on
     * play mode. From step 10 on it pauses and fills texts for the step.
     */
    private static void setupResultSlot(int slot, int step) {
        if (step == 9 && !GameState2.menuOpen && isForward(slot)) {
            if (GameConfig.isPlayMode(GameConfig.extraCount)) {
                setValueClamped(slot, 12);
                return;
            } else {
                setValueClamped(slot, 13);
                return;
            }
        } else if (step >= 10) {
            setPaused(slot, true);
            switch (step) {
                case 10:
                    ButtonSprite button = getButton(slot, 0);
                    if (canvas.currentScreen == 50) {
                        button.setCurrentIndex(212);
                    } else {
                        switch (GameConfig.extraCount) {
                            case 0:
                                button.setCurrentIndex(95);
                                break;
                            case 1:
                                button.setCurrentIndex(105);
                                break;
                            case 2:
                                button.setCurrentIndex(115);
                                break;
                            default:
                                break;
                        }
                    }
                    bindButton(button, slot);
                    break;
                case 11:
                    ButtonSprite rankButton = getButton(slot, 0);
                    GameConfig.selectedIndex = GameConfig.pickFreeBit();
                    // Text index is 233 plus twice the chosen bit. For example, bit 3 gives 239.
                    rankButton.setCurrentIndex(233 + (GameConfig.selectedIndex << 1));
                    bindButton(rankButton, slot);
                    break;
                case 12:
                    getButton(slot, 0).setCurrentIndex(GameConfig.extraCount == 2 ? 61 : 62);
                    if (GameConfig.pendingBytes == null) {
                        GameConfig.pendingBytes = GameConfig.buildHeader();
                    }
                    getButton(slot, 1).setText(GameConfig.pendingBytes);
                    break;
                case 13:
                    getButton(slot, 0).setCurrentIndex(60);
                    // A date is generated only once and reused on later visits. It is shown as
                    // two-digit month and day and a plain year.
                    if (GameConfig.pendingDates == null) {
                        GameConfig.pendingDates = GameConfig.randomDate();
                    }
                    getButton(slot, 1).setCurrentIndex(43);
                    getButton(slot, 2).setCurrentIndex(42);
                    getButton(slot, 4).setText(Glyphs.intToPaddedDecimal(GameConfig.pendingDates[1], 2));
                    getButton(slot, 5).setText(Glyphs.intToPaddedDecimal(GameConfig.pendingDates[0], 2));
                    getButton(slot, 3).setCurrentIndex(44);
                    getButton(slot, 6).setText(Glyphs.intToDecimal(GameConfig.pendingDates[2]));
                    break;
                default:
                    break;
            }
            // Steps after 10 replace the first bar with a focused field. Step 11's field allows
            // five characters and the others two.
            if (step != 10) {
                ControlSprite frame = getFrame(slot, 0);
                TextInputField field = step != 11 ? new TextInputField(frame.bounds, (byte) 0, 2, 2, true, (byte) 1) : new TextInputField(frame.bounds, (byte) 0, 5, 2, true, (byte) 1);
                field.setFocused(true);
                Stage.replace(frame, field, true);
                Stage.addFocusable(field);
            }
        }
    }

    private static void setupChoiceGame(int slot) {
        ControlSprite frame = getFrame(slot, 0);
        GameConfig.overlay = new MemoryGame(frame.bounds);
        Stage.replace(frame, GameConfig.overlay, true);
    }

    /**
     * On first arrival at step 4 moving forward, the slot jumps by menuIndex and then pauses. The
     * pause comes after the jump because setValueClamped unpauses a slot that has a timer.
     */
    private static void setupBranch(int slot, int step) {
        if (step == 4 && isForward(slot) && (pausedMask & (1 << slot)) == 0) {
            if (GameState2.menuIndex != 0) {
                setValueClamped(slot, 4 + GameState2.menuIndex);
            }
            setPaused(slot, true);
        }
        // Steps after 4 give every bar one color.
        if (step > 4) {
            for (int index = 0; index < barIds[0]; index++) {
                getFrame(slot, index).color1 = 16773015;
            }
        }
    }

    /**
     * The bounds of the first two bars are read before those bars are removed. The count game
     * takes the third bar's place, and the button gets font size 1 and text 67.
     */
    private static void setupCountGame(int slot) {
        GradientBar first = getFrame(slot, 0);
        Rect firstBounds = first.bounds;
        GradientBar second = getFrame(slot, 1);
        Rect secondBounds = second.bounds;
        ControlSprite frame = getFrame(slot, 2);
        GameConfig.overlay = new CountGame(frame.bounds, firstBounds, secondBounds);
        Stage.replace(frame, GameConfig.overlay, true);
        ButtonSprite button = getButton(slot, 0);
        button.fontSize = (byte) 1;
        button.setCurrentIndex(67);
        Stage.remove(first);
        Stage.remove(second);
    }

    /**
     * The first bar takes the player screen's background color, and the player screen replaces the
     * second.
     */
    private static void setupPlayerScreen(int slot) {
        getFrame(slot, 0).setSolidColor(PlayerScreen.backgroundColor);
        ControlSprite frame = getFrame(slot, 1);
        GameConfig.overlay = new PlayerScreen(frame.bounds);
        Stage.replace(frame, GameConfig.overlay, true);
    }

    /**
     * Type 15 pauses on every step it shows.
     */
    private static void pauseSlot(int slot) {
        setPaused(slot, true);
    }

    /**
     * The pair sprite takes the second bar's place and the third bar's bounds. The third bar is
     * then removed.
     */
    private static void setupPairs(int slot) {
        getFrame(slot, 0).color1 = 1203474;
        ControlSprite frame19 = getFrame(slot, 1);
        ControlSprite frame20 = getFrame(slot, 2);
        GameConfig.overlay = new PairSprite(frame19.bounds, frame20.bounds);
        Stage.replace(frame19, GameConfig.overlay, true);
        Stage.remove(frame20);
    }

    /**
     * The sum grid replaces the first bar.
     */
    private static void setupSumGrid(int slot) {
        ControlSprite frame22 = getFrame(slot, 0);
        GameConfig.overlay = new SumGrid(frame22.bounds);
        Stage.replace(frame22, GameConfig.overlay, true);
    }

    /**
     * Replaces the first button with an auxiliary button over pauseItems in the same font size,
     * binds arrows to all three and makes all three focusable.
     */
    private static void setupAuxButton(int slot) {
        ButtonSprite button = getButton(slot, 0);
        ButtonSprite button2 = getButton(slot, 1);
        ButtonSprite button3 = getButton(slot, 2);
        AuxButtonSprite auxButtonSprite = new AuxButtonSprite(button.bounds, GameState2.pauseItems, button.fontSize);
        bindAuxButton(auxButtonSprite, slot);
        bindButton(button2, slot);
        bindButton(button3, slot);
        Stage.replace(button, auxButtonSprite, true);
        Stage.addFocusable(auxButtonSprite);
        Stage.addFocusable(button2);
        Stage.addFocusable(button3);
    }

    /**
     * Steps 3 to 14 show text 92. Step 9 pauses for a one-character input. The last step pauses
     * and shows the currentSound text.
     */
    private static void setupIntro(int slot, int step) {
        if (step >= 3 && step <= 14) {
            getButton(slot, 0).setCurrentIndex(92);
        }
        if (step == 9) {
            setPaused(slot, true);
            bindButton(getButton(slot, 0), slot);
            ControlSprite frame = getFrame(slot, 0);
            TextInputField textInputField = new TextInputField(frame.bounds, (byte) 0, 1, 34, true, (byte) 1);
            textInputField.setFocused(true);
            Stage.replace(frame, textInputField, true);
            Stage.addFocusable(textInputField);
            return;
        }
        if (step == maxValues[slot] - 1) {
            setPaused(slot, true);
            ButtonSprite button = getButton(slot, 0);
            bindButton(button, slot);
            button.setCurrentIndex(GameState2.currentSound);
        }
    }

    /**
     * Type 0 adds at most one full-area overlay, the options menu when available or else the hint
     * when showing.
     */
    private static void setupOverlay(int slot) {
        if (OptionsMenu.isAvailable()) {
            Stage.add(slot, new OptionsMenu(new Rect(0, 0, 176, 208)));
            return;
        }
        if (HintSprite.isShowing()) {
            Stage.add(slot, new HintSprite(new Rect(0, 0, 176, 208)));
        }
    }
}
