/**
 * 资源锁定与控件缓存管理。
 *
 * <p>lockBits 位图记录被锁定的资源 ID，recentIds 按加入顺序保存最多 30 个锁定的 ID。
 * cache 按类型保存控件数组，cacheSizes 记录各类型中的数量。
 * pushState/popState 以栈的方式保存并恢复最近列表与缓存，最多 3 层。</p>
 */
public final class EventBus {

    /**
     * One bit per resource id in three 32-bit words, so ids 0 to 95 fit; resId >> 5 picks the word
     * and resId & 31 the bit, so id 40 is bit 8 of word 1.
     */
    private static int[] lockBits;

    private static int[] recentIds;

    private static int recentCount;

    /**
     * Read cursor for nextRecent; resetRecent rewinds it along with the count.
     */
    private static int recentReadPos;

    public static ControlSprite[][] cache;

    public static int[] cacheSizes;

    public static int[][] savedIds;

    public static int[] savedCounts;

    public static ControlSprite[][][] savedCache;

    public static int savedDepth;

    static {
        lockBits = new int[3];
        recentIds = new int[30];
        recentCount = 0;
        recentReadPos = 0;
        cache = new ControlSprite[92][];
        cacheSizes = new int[92];
    }

    public static void markUsed(int resId) {
        // Sets the lock bit every time, but adds the id to recentIds only when it is not already
        // there and fewer than 30 are listed. Past 30 ids, an id is locked yet unlisted.
        if (resId == -1) {
            return;
        }
        lockBits[resId >> 5] |= 1 << (resId & 31);
        if (recentCount < 30) {
            for (int i = 0; i < recentCount; i++) {
                if (recentIds[i] == resId) {
                    return;
                }
            }
            recentIds[recentCount++] = resId;
        }
    }

    public static void unlock(int resId) {
        if (!isLocked(resId)) {
            return;
        }
        // Clears the bit, then the loop shifts every entry from the matching one onward one place
        // to the left while lowering recentCount.
        lockBits[resId >> 5] &= ~(1 << (resId & 31));
        int idx = recentCount;
        for (int i = 0; i < recentCount; i++) {
            if (recentIds[i] == resId) {
                idx = i;
                recentCount--;
            }
            if (i >= idx && i + 1 < recentIds.length) {
                recentIds[i] = recentIds[i + 1];
            }
        }
    }

    public static boolean hasLocks() {
        for (int i = 0; i < lockBits.length; i++) {
            if (lockBits[i] != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLocked(int resId) {
        if (resId == -1) {
            return false;
        }
        if ((lockBits[resId >> 5] & (1 << (resId & 31))) != 0) {
            return true;
        }
        return false;
    }

    public static void resetRecent() {
        recentCount = 0;
        recentReadPos = 0;
    }

    public static boolean hasRecent() {
        if (recentCount > 0) {
            return true;
        }
        return false;
    }

    public static void clearCache() {
        // Nulls the used slots so their sprites can be collected, and zeroes the sizes; the
        // per-type arrays themselves are kept.
        for (byte eventType = 0; eventType < cache.length; eventType++) {
            for (int i = 0; i < cacheSizes[eventType]; i++) {
                cache[eventType][i] = null;
            }
            cacheSizes[eventType] = 0;
        }
    }

    public static ControlSprite getCached(byte eventType, int resId) {
        // Indexes the arrays directly, so the caller must keep eventType below 92 and resId inside
        // that type's array.
        return cache[eventType][resId];
    }

    public static int nextRecent() {
        // Hands out recent ids in insertion order, then -1 until resetRecent is called.
        if (recentReadPos >= recentCount) {
            return -1;
        }
        return recentIds[recentReadPos++];
    }

    public static boolean replaceLock(int oldResId, int newResId) {
        // The new id is locked only when the old one was.
        if (isLocked(oldResId)) {
            unlock(oldResId);
            markUsed(newResId);
            return true;
        }
        return false;
    }

    public static void unlockAll() {
        // Clears every lock bit but leaves the recent list, so hasLocks turns false while
        // hasRecent may stay true.
        for (int i = 0; i < 3; i++) {
            lockBits[i] = 0;
        }
    }

    public static void pushState() {
        // Stack storage is created on first use; a fourth push without a pop is ignored.
        if (savedIds == null) {
            savedIds = new int[3][];
            savedCache = new ControlSprite[3][][];
            savedCounts = new int[3];
            savedDepth = 0;
        }
        if (savedDepth >= 3) {
            return;
        }
        // Copies the recent ids and count, and for each type with an array, its first cacheSizes
        // entries. The sprites themselves are shared, and recentReadPos is not saved.
        savedIds[savedDepth] = new int[recentIds.length];
        System.arraycopy(recentIds, 0, savedIds[savedDepth], 0, recentIds.length);
        savedCounts[savedDepth] = recentCount;
        savedCache[savedDepth] = new ControlSprite[cache.length][];
        for (int i = 0; i < cache.length; i++) {
            if (cache[i] != null) {
                savedCache[savedDepth][i] = new ControlSprite[cacheSizes[i]];
                System.arraycopy(cache[i], 0, savedCache[savedDepth][i], 0, savedCache[savedDepth][i].length);
            }
        }
        savedDepth++;
    }

    public static void popState() {
        if (savedDepth - 1 < 0) {
            return;
        }
        savedDepth--;
        // Restores the recent list and count, and for each type that had an array when pushed, its
        // size and entries; slots past the restored size are left as they are.
        System.arraycopy(savedIds[savedDepth], 0, recentIds, 0, recentIds.length);
        savedIds[savedDepth] = null;
        recentCount = savedCounts[savedDepth];
        for (int i = 0; i < savedCache[savedDepth].length; i++) {
            if (savedCache[savedDepth][i] != null) {
                cacheSizes[i] = savedCache[savedDepth][i].length;
                System.arraycopy(savedCache[savedDepth][i], 0, cache[i], 0, savedCache[savedDepth][i].length);
            }
        }
        savedCache[savedDepth] = null;
    }
}
