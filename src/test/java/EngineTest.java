/*
 * Drives the game from boot to the profile menu and then checks the order of a screen switch. A
 * watcher thread samples shared game state while the game thread runs. The samples are strings of
 * the screen, whether a name field is active, the pause flag and the stage index, and the order of
 * their first appearances is asserted afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class EngineTest {
    /**
     * Volatile so the watcher thread sees the stop request that the test thread writes.
     */
    private volatile boolean watching;

    // Leaves the start screens and makes a profile; ends on the profile menu (10).
    static void newProfile() {
        Phone.start();
        Phone.fire();
        Phone.waitFor(8);
        Phone.fire();
        Phone.waitFor(9);
        Phone.fire();
        Phone.waitFor(14);
        Phone.fire();
        // Typed into screen 14's name field; the Fire that follows confirms it and leads on to the
        // profile menu.
        Phone.type("2,66,66,2");
        Phone.fire();
        Phone.waitFor(10);
    }

    @Test
    public void queuedSwitchRunsTheExitHookThenTheLoaderThenTheEnterHook() throws Exception {
        newProfile();
        Phone.back();
        Phone.waitFor(14);
        assertNotNull(GameCanvas.activeField);
        // Each change of (screen, 14's name field gone, loader showing, menu built, screen) in order.
        final Vector seen = new Vector();
        watching = true;
        Thread watcher = new Thread() {
            public void run() {
                String last = "";
                while (watching) {
                    // The screen is read before and after the rest, as the game thread runs on.
                    String now = Phone.loop().currentScreen + " " + (GameCanvas.activeField == null) + " "
                            + GameState2.paused + " " + GameState2.stageIndex + " " + Phone.loop().currentScreen;
                    if (!now.equals(last)) {
                        seen.addElement(last = now);
                    }
                }
            }
        };
        watcher.start();
        // Fire on screen 14 queues the switch to 10, which the watcher records while it happens.
        Phone.fire();
        Phone.waitFor(10);
        watching = false;
        // Joining before the Vector is read means no sample is added while the loop below walks
        // it.
        watcher.join();
        int loader = -1;
        int built = -1;
        for (int i = 0; i < seen.size(); i++) {
            String[] s = ((String) seen.elementAt(i)).split(" ");
            // Each sample taken on screen 4 must already show the name field gone. The first of
            // those with the pause flag set is taken as the loader.
            if (s[0].equals("4")) {
                assertEquals("14's exit hook ran before the loader", "true", s[1]);
                if (s[2].equals("true") && loader < 0) {
                    loader = i;
                }
            }
            // The first sample with stage index 1 marks the menu as built, and the screen read
            // after it must already be 10.
            if (s[3].equals("1") && built < 0) {
                built = i;
                assertEquals("10 " + seen, "10", s[4]);
            }
        }
        assertTrue("the loader showed " + seen, loader >= 0);
        assertTrue("10's enter hook ran after the loader " + seen, built > loader);
    }
}
