import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The compatibility test from the profile menu: two names, two dates, two numbers, the three
 * meters, the final meter and the verdict; then the result saved under a label, overwritten, and
 * viewed among the saved results.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompatibilityTest {
    @BeforeClass
    public static void profile() {
        Player.toMainMenu();
        Player.newProfile(0, "5");
    }

    // A meter screen: its meter rises to the percent, which is written under it.
    private static void meter(int screen, final int percent) {
        Phone.waitFor(screen);
        // The meter's value is written under it as "percent%".
        Player.shows(4, percent + "%");
        Player.until("the meter at " + percent + "%", new Player.State() {
            public boolean reached() {
                ControlSprite meter = GameMain.getSprite(4, 0);
                // The clip follows integer division, so a height not divisible by 100 gives a
                // share rounded down.
                return meter.clip.height == meter.bounds.height * percent / 100;
            }
        });
        Phone.fire();
    }

    // Test menu -> the whole test -> the verdict. Jom Arp 1 + Aaa D 7 = 8 -> 80 %; 2007 -> 9 + 2021 -> 5
    // = 14 -> 5 -> 50 %; 1234 -> 1 + 5678 -> 8 = 9 -> 90 %; (80 + 50 + 90) / 3 = 73 %, band 51-75.
    private static void test() {
        Player.pick(0);
        Phone.waitFor(37);
        pair(1, "5666,6#2777,7", "2,2,2#3", 38, 80);
        Phone.waitFor(39);
        pair(5, "02151990", "12241985", 40, 50);
        Phone.waitFor(41);
        pair(1, "1234", "5678", 42, 90);
        meter(43, 73);
        Phone.waitFor(48);
    }

    // The two entries of a step (the field of the second comes down from the first), then its meter.
    private static void pair(int fields, String first, String second, int screen, int percent) {
        Player.field(4, fields);
        Phone.type(first);
        Phone.game(Canvas.DOWN);
        Phone.type(second);
        Phone.fire();
        meter(screen, percent);
    }

    // The list of results (save or view) is open.
    private static void list() {
        Player.until("the list of results", new Player.State() {
            public boolean reached() {
                return GameState2.menuScene != null && SlotManager.isPaused((byte) 4);
            }
        });
    }

    // Verdict -> "save?" yes -> the list of results -> its first entry.
    private static void save() {
        Phone.fire();
        Player.scene(56);
        Phone.fire();
        Phone.waitFor(44);
        list();
        Phone.fire();
    }

    // The label typed and confirmed -> "saved" -> the test menu.
    private static void label(String keys) {
        Player.field(4, 1);
        Phone.type(keys);
        Phone.fire();
        Player.scene(59);
        Phone.fire();
        Phone.waitFor(36);
    }

    /**
     * The names start a_ and b_ so NAME_ASCENDING runs this first. b_ starts on the verdict screen
     * this test leaves open.
     */
    @Test
    public void a_threeMetersFinalMeterAndVerdict() {
        Player.pick(2);
        Phone.waitFor(36);
        test();
        // The three meters' percents are kept in order.
        assertArrayEquals(new byte[] {80, 50, 90}, GameConfig.scratchBytes);
        // The verdict text for the band 51-75 is text 315 + 2.
        Player.shows(4, Player.text(315 + 2));
        Player.shows(4, "73%");
    }

    @Test
    public void b_resultSavedUnderALabelThenOverwrittenAndViewed() throws Exception {
        save();
        label("2,2,2");
        // Entry 1's label is kept at payload index 0.
        assertEquals("aaa", Glyphs.bytesToString(GameConfig.slotPayloads[0][0]));
        // The same test again, saved over entry 1 under another label.
        test();
        save();
        // This scene asks before overwriting entry 1, and Fire accepts.
        Player.scene(58);
        Phone.fire();
        Phone.waitFor(44);
        label("3");
        assertEquals("d", Glyphs.bytesToString(GameConfig.slotPayloads[0][0]));
        // In record 1 the entry sits after one leading byte and 431 more bytes. Its label starts
        // there and its meters start 10 bytes on.
        byte[] record = RecordStoreHolder.recordStore.getRecord(1);
        assertEquals('d', record[1 + 431]);
        assertEquals(80, record[1 + 431 + 10]);
        // Saved results: entry 1 opens its summary, one text a meter.
        Player.pick(1);
        Phone.waitFor(49);
        list();
        Phone.fire();
        // Each meter has four texts, from 293, 297 and 301, picked by its percent's band. 80 and
        // 90 take the fourth text and 50 the second.
        Player.shows(4, Player.text(293 + 3) + "\n\n" + Player.text(297 + 1) + "\n\n" + Player.text(301 + 3));
        Phone.back();
        Phone.sleep(600);
        Phone.back();
        Phone.waitFor(36);
    }
}
