/*
 * Exercises ResourcePool timers that post event 75. A one-shot timer posts once, and a repeating
 * one keeps posting. A paused timer resumes with the time it had left, and re-enabling a timer
 * restarts its full countdown. tearDown empties the pool and the event locks after each test.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ResourcePoolTest {
    @After
    public void tearDown() {
        ResourcePool.clear();
        EventBus.unlockAll();
        EventBus.resetRecent();
    }

    /**
     * Unlocks all events first, so a true result means this tick itself posted event 75.
     */
    private static boolean tickAfter(long ms) throws InterruptedException {
        EventBus.unlockAll();
        Thread.sleep(ms);
        ResourcePool.tick();
        return EventBus.isLocked(75);
    }

    @Test
    public void oneShotTimerPostsItsEventOnceAndRepeatingOneAgain() throws Exception {
        int once = ResourcePool.allocate(50, 75, false);
        ResourcePool.start(once);
        // No time has passed, so the 50 ms timer cannot have fired yet.
        assertEquals(false, tickAfter(0));
        assertEquals(true, tickAfter(150));
        assertEquals(false, tickAfter(150));
        // After firing once, the one-shot timer reports finished, while the repeating timer below
        // never does.
        assertEquals(true, ResourcePool.isFinished(ResourcePool.status(once)));
        ResourcePool.release(once);

        int again = ResourcePool.allocate(50, 75, true);
        ResourcePool.start(again);
        assertEquals(true, tickAfter(150));
        assertEquals(true, tickAfter(150));
        assertEquals(false, ResourcePool.isFinished(ResourcePool.status(again)));
    }

    @Test
    public void pausedTimerGoesOnWithTheTimeItHadLeft() throws Exception {
        // The 600 ms timer is paused after about 300 ms and must stay silent through 600 ms of
        // pause. After the restart it must not fire within 50 ms but must fire by 450 ms, around
        // the 300 ms it had left.
        int h = ResourcePool.allocate(600, 75, false);
        ResourcePool.start(h);
        Thread.sleep(300);
        ResourcePool.pause(h);
        assertEquals(1 << h, ResourcePool.stoppedMask() & (1 << h));
        assertEquals(false, tickAfter(600));
        ResourcePool.start(h);
        assertEquals(false, tickAfter(50));
        assertEquals(true, tickAfter(400));
    }

    @Test
    public void restartingTheCountdownWaitsTheFullLengthAgain() throws Exception {
        // Re-enabling at 200 of 300 ms restarts the count: nothing has fired 150 ms later, and the
        // timer has fired by 400 ms.
        int h = ResourcePool.allocate(300, 75, true);
        ResourcePool.start(h);
        Thread.sleep(200);
        ResourcePool.setEnabled(h, true);
        assertEquals(false, tickAfter(150));
        assertEquals(true, tickAfter(250));
    }
}
