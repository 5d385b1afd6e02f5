/*
 * Tests EventBus delivery through GameMain.dispatchEvents with widgets that record every id they
 * receive. Because the bus keeps its registrations, locks and recent keys in static state,
 * tearDown clears all three after each test. The first test shows that a widget can unbind in the
 * middle of a walk without the later widgets missing the event. The last test shows that key
 * presses become events only when the frame ends.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

public class EventsTest {
    // A widget that keeps the ids it gets; one that leaves stops listening for the id it gets.
    static class Listener extends ControlSprite {
        StringBuffer got = new StringBuffer();
        boolean leaves;

        Listener(boolean leaves) {
            super(new Rect(0, 0, 1, 1));
            this.leaves = leaves;
        }

        public void paint(Graphics g) {
        }

        public void handleKey(byte id) {
            got.append(id).append(' ');
            if (leaves) {
                unbindKey(id);
            }
        }

        public void dispose() {
        }
    }

    @After
    public void tearDown() {
        // The bus state is static, so without this the registrations from one test would still
        // receive events in the next.
        EventBus.clearCache();
        EventBus.unlockAll();
        EventBus.resetRecent();
    }

    /**
     * Gives the position of the widget among the registrations for an id, or -1 if it is not
     * registered.
     */
    private static int indexOf(ControlSprite widget, int id) {
        for (int i = 0; i < EventBus.cacheSizes[id]; i++) {
            if (EventBus.cache[id][i] == widget) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void registeredWidgetsGetTheirEventsUntilTheyUnregisterEvenMidWalk() {
        Listener first = new Listener(true);
        Listener second = new Listener(false);
        Listener third = new Listener(false);
        first.bindKey((byte) 75);
        second.bindKey((byte) 75);
        // The second bind of the same id adds nothing: three widgets give a cache size of 3, and
        // second stays at index 1.
        second.bindKey((byte) 75);
        third.bindKey((byte) 75);
        third.bindKey((byte) 76);
        assertEquals(3, EventBus.cacheSizes[75]);
        assertEquals(1, indexOf(second, 75));
        EventBus.markUsed(75);
        EventBus.markUsed(76);
        // first unbinds while 75 is being walked, yet second and third each still get 75 once.
        // third also gets 76.
        GameMain.dispatchEvents();
        assertEquals("75 ", first.got.toString());
        assertEquals("75 ", second.got.toString());
        assertEquals("75 76 ", third.got.toString());
        assertEquals(-1, indexOf(first, 75));
        assertEquals(2, EventBus.cacheSizes[75]);
        // Unbinding one id leaves the widget's other registrations alone. third stays at index 0
        // for 76.
        third.unbindKey((byte) 75);
        assertEquals(-1, indexOf(third, 75));
        assertEquals(0, indexOf(third, 76));
    }

    @Test
    public void aWidgetThatUnlocksAnEarlierEventEndsTheWalkAfterItsOwn() {
        Listener unlocking = new Listener(false) {
            public void handleKey(byte id) {
                super.handleKey(id);
                // 75 is unlocked while 76 is being delivered, and the listener still receives 76
                // only once.
                EventBus.unlock(75);
            }
        };
        unlocking.bindKey((byte) 76);
        EventBus.markUsed(75);
        EventBus.markUsed(76);
        GameMain.dispatchEvents();
        assertEquals("76 ", unlocking.got.toString());
    }

    @Test
    public void keyPressReachesTheWidgetsRegisteredForItsIdAndItsRelease() {
        Phone.device();
        GameMain phone = GameMain.getInstance();
        Listener leaving = new Listener(true);
        Listener staying = new Listener(false);
        leaving.bindKey((byte) 5);
        staying.bindKey((byte) 5);
        staying.bindKey((byte) 13);
        staying.bindKey((byte) 26);
        phone.keyPressed(Canvas.KEY_NUM5);
        // DOWN is sent as the device's key code for the game action, just as a real press would
        // arrive.
        phone.keyPressed(phone.getKeyCode(Canvas.DOWN));
        // The keys pressed during a frame are posted when the frame ends.
        assertEquals(false, EventBus.isLocked(5));
        GameMain.waitFrame(0);
        // Event 42 is posted after the frame together with the keys pressed during it.
        assertEquals(true, EventBus.isLocked(42));
        GameMain.dispatchEvents();
        // leaving unbound 5 when it got the press, so the events after the release reach only
        // staying.
        phone.keyReleased(Canvas.KEY_NUM5);
        GameMain.waitFrame(0);
        GameMain.dispatchEvents();
        assertEquals("5 ", leaving.got.toString());
        assertEquals("5 13 26 ", staying.got.toString());
    }
}
