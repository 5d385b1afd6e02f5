/**
 * The timer pool: each entry posts its event id through EventBus when its time runs out, once or
 * again and again. The widgets' caret and commit timers, the 1 s game tick, the slots' step timers
 * (ids 50 + slot) and the overlays' timers all live here. A paused entry keeps the time it had
 * left and goes on from there when it is started again.
 */
public final class ResourcePool {
    /**
     * 32 entries fill the int of stoppedMask exactly; entry 31's bit is the sign bit, so the mask
     * can be negative.
     */
    public static final int slotCount = 32;

    private static final int FREE = 0;
    private static final int READY = 1;
    private static final int RUNNING = 2;
    private static final int PAUSED = 3;
    private static final int FINISHED = 4;

    private static int[] states = new int[slotCount];
    private static int[] periods = new int[slotCount];
    private static int[] eventIds = new int[slotCount];
    private static boolean[] repeats = new boolean[slotCount];
    private static long[] dueTimes = new long[slotCount];
    private static long[] leftTimes = new long[slotCount];

    // Returns the entry's handle, or -1 when all are in use.
    public static int allocate(int ms, int eventId, boolean repeat) {
        for (int h = 0; h < slotCount; h++) {
            if (states[h] == FREE) {
                // A READY entry is skipped by tick until start is called.
                states[h] = READY;
                periods[h] = ms;
                eventIds[h] = eventId;
                repeats[h] = repeat;
                return h;
            }
        }
        return -1;
    }

    // Runs the entry: a paused one goes on with the time it had left, any other starts afresh.
    public static void start(int h) {
        // h < 0 makes the -1 of a failed allocate do nothing.
        if (h < 0 || states[h] == FREE) {
            return;
        }
        long now = System.currentTimeMillis();
        // Paused with 300 ms of a 1000 ms period left, it becomes due 300 ms from now; a READY,
        // RUNNING or FINISHED entry gets the full 1000.
        dueTimes[h] = now + (states[h] == PAUSED ? leftTimes[h] : periods[h]);
        states[h] = RUNNING;
    }

    // true restarts the countdown from its full length, false pauses it.
    public static void setEnabled(int h, boolean on) {
        if (h < 0 || states[h] == FREE) {
            return;
        }
        if (on) {
            // Unlike start, this drops any time left from a pause.
            dueTimes[h] = System.currentTimeMillis() + periods[h];
            states[h] = RUNNING;
        } else {
            pause(h);
        }
    }

    // Pauses the entry; -1000 pauses every entry.
    public static void pause(int h) {
        if (h == -1000) {
            for (int i = 0; i < slotCount; i++) {
                pause(i);
            }
            return;
        }
        if (h >= 0 && states[h] == RUNNING) {
            // An entry paused when already overdue keeps 0 left and fires on the first tick after
            // it is started.
            leftTimes[h] = Math.max(0, dueTimes[h] - System.currentTimeMillis());
            states[h] = PAUSED;
        }
    }

    public static void release(int h) {
        if (h >= 0) {
            // The other fields keep their values until allocate overwrites them; getEventId
            // reports -1 meanwhile.
            states[h] = FREE;
        }
    }

    public static void clear() {
        for (int h = 0; h < slotCount; h++) {
            states[h] = FREE;
        }
    }

    public static void setEventId(int h, int eventId) {
        eventIds[h] = eventId;
    }

    public static int status(int h) {
        return states[h];
    }

    public static boolean isFinished(int status) {
        return status == FINISHED;
    }

    // The event id of the entry, or -1 when it is free.
    public static int getEventId(int h) {
        return states[h] == FREE ? -1 : eventIds[h];
    }

    // Bit h is set when entry h is not running.
    public static int stoppedMask() {
        int mask = 0;
        for (int h = 0; h < slotCount; h++) {
            if (states[h] != RUNNING) {
                // Free, ready, paused and finished entries all count as stopped.
                mask |= 1 << h;
            }
        }
        return mask;
    }

    // Once a frame: posts the event of every running entry whose time is up.
    public static void tick() {
        long now = System.currentTimeMillis();
        for (int h = 0; h < slotCount; h++) {
            if (states[h] == RUNNING && now >= dueTimes[h]) {
                EventBus.markUsed(eventIds[h]);
                if (repeats[h]) {
                    // The next due time counts from now, not from the missed one, so a late frame
                    // delays all later firings and several lapsed periods still give one event.
                    dueTimes[h] = now + periods[h];
                } else {
                    states[h] = FINISHED;
                }
            }
        }
    }
}
