import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator without a window (record store in memory). device() gives the phone
 * for the code that draws; start() runs the MIDlet as the phone runs it, and the keys go in
 * through GameMain as the phone's keys do. One MIDlet a test JVM (each test class forks its own).
 */
final class Phone {
    /**
     * These are the codes the soft keys and the clear key send; back() presses the right soft key.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int CLEAR = -8;
    static String lastRequest;
    private static Common common;

    /**
     * Builds the emulator once a JVM; later calls reuse it.
     */
    static synchronized void device() {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            // No URL is opened: the request is kept in lastRequest and reported as not handled.
            public boolean platformRequest(String url) {
                lastRequest = url;
                return false;
            }
        };
        common = new Common(context);
        ArrayList args = new ArrayList();
        // With the record store in memory, every forked JVM starts with no profiles.
        args.add("--rms");
        args.add("memory");
        // The system class loader loads CMIDlet, so the static fields the tests read are the ones
        // the MIDlet uses.
        args.add("--usesystemclassloader");
        args.add("CMIDlet");
        args.add("--propertiesjad");
        args.add("numerology.jad");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    // Starts the MIDlet and waits for the start-up sound-level screen.
    static void start() {
        device();
        common.initMIDlet(true);
        waitFor(1);
    }

    static GameCanvas loop() {
        return CMIDlet.gameLoop;
    }

    // As a player does, waits (at most 10 s) until nothing opens before pressing.
    static void key(int keyCode) {
        for (int i = 0; i < 400 && Stage.flashing; i++) {
            sleep(25);
        }
        GameMain.getInstance().keyPressed(keyCode);
        // Two frames with the key down and two after release let the game loop see both before the
        // next key.
        frames(2);
        GameMain.getInstance().keyReleased(keyCode);
        frames(2);
    }

    static void game(int action) {
        key(GameMain.getInstance().getKeyCode(action));
    }

    static void fire() {
        game(Canvas.FIRE);
    }

    static void back() {
        key(RIGHT_SOFT);
    }

    // Digits and '#' (space) typed on the keypad; the same key again after the commit time.
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            if (c == ',') {
                // Waits past the multi-tap commit time, so the same key pressed again starts a new
                // letter.
                sleep(1200);
                continue;
            }
            // A digit is its own key code: KEY_NUM0 to KEY_NUM9 are 48 to 57, the codes of '0' to
            // '9'.
            key(c == '#' ? Canvas.KEY_POUND : c == '*' ? Canvas.KEY_STAR : c);
        }
        sleep(1200);
    }

    static void frames(int n) {
        // Counts 25 ms a frame plus a 10 ms margin, so frames(4) sleeps 110 ms.
        sleep(25 * n + 10);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Waits (at most 10 s) until the screen is current, no switch is pending and nothing opens
    // (keys are not taken while a slot opens).
    static void waitFor(int screen) {
        for (int i = 0; i < 400; i++) {
            if (loop() != null && loop().currentScreen == screen && !EventBus.isLocked(45) && !Stage.flashing) {
                frames(4);
                return;
            }
            sleep(25);
        }
        throw new AssertionError("screen " + screen + " not reached; at " + (loop() == null ? -1 : loop().currentScreen));
    }
}
