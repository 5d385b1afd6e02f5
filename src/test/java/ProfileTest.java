/*
 * Runs three steps in name order on one booted MIDlet; the steps share state. First, profiles are
 * made in slots 0 and 2, chosen, and slot 2 is erased. Next, slot 0 gets its personal data after a
 * one-word name and an impossible date are refused. Last, the in-memory profile arrays are
 * emptied, and reopening the record store must rebuild them from the record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Profiles: created with a typed name, chosen, deleted; the personal data entered once; and the
 * whole of it written into the one record and found there again, as at the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
    @BeforeClass
    public static void boot() {
        Player.toMainMenu();
    }

    @Test
    public void a_profilesAreCreatedChosenAndDeleted() throws Exception {
        // "55,222" types k and then c; the comma waits out the multi-tap commit between two
        // presses of the same key.
        Player.newProfile(0, "55,222");
        assertEquals("kc", Glyphs.bytesToString(GameConfig.slotBytes[0]));
        Phone.back();
        Phone.waitFor(14);
        Player.pick(2);
        Player.field();
        Phone.type("3");
        Phone.fire();
        Phone.waitFor(10);
        assertEquals(2, GameConfig.currentSlot);
        Phone.back();
        Phone.waitFor(14);
        // The list shows each used slot's name, text 34 for an empty slot and text 35 for the last
        // item.
        assertEquals("[kc][" + Player.text(34) + "][d][" + Player.text(35) + "]", Player.texts(20));
        Player.pick(0);
        Phone.waitFor(10);
        assertEquals(0, GameConfig.currentSlot);
        Phone.back();
        Phone.waitFor(14);
        // The erase item, then the profile in slot 2, then yes.
        Player.pick(3);
        Phone.game(Canvas.UP);
        Phone.fire();
        Player.scene(36);
        Player.shows(45, Player.text(36).replace("$", "d"));
        Phone.fire();
        Player.scene(37);
        assertFalse(GameConfig.hasSlot(2));
        // Erasing also writes the record: the byte at 1 + 2 * 567 = 1135 of record 1 must read 0.
        assertEquals(0, RecordStoreHolder.recordStore.getRecord(1)[1 + 2 * 567]);
        Phone.waitFor(14);
        assertEquals("[kc][" + Player.text(34) + "][" + Player.text(34) + "][" + Player.text(35) + "]", Player.texts(20));
    }

    @Test
    public void b_personalDataNeedsTwoWordsAndADateThatExists() {
        Player.pick(0);
        Phone.waitFor(10);
        Player.pick(1);
        Player.scene(38);
        Phone.fire();
        Phone.waitFor(15);
        Player.field();
        // One word alone is refused: after Fire the name screen 15 stays open.
        Phone.type("5666,6");
        Phone.fire();
        assertEquals(15, Phone.loop().currentScreen);
        // '#' types the space, then 2 gives a, 777 gives r and 7 gives p, so the field reads "Jom
        // Arp".
        Phone.type("#2777,7");
        Phone.fire();
        Phone.waitFor(16);
        Player.field();
        // 02/30/1990 is not a real date, so scene 45 opens and Fire returns to the date screen.
        Phone.type("02301990");
        Phone.fire();
        Player.scene(45);
        Phone.fire();
        Phone.waitFor(16);
        // Six Clears leave "02" of "02301990"; typing "151990" then gives 02151990, February 15.
        for (int i = 0; i < 6; i++) {
            Phone.key(Phone.CLEAR);
        }
        Phone.type("151990");
        Phone.fire();
        Phone.waitFor(17);
        // The choice screen starts with pendingFlag true; Right turns it false, and that value is
        // saved as slotFlags[0].
        assertTrue(GameConfig.pendingFlag);
        Phone.game(Canvas.RIGHT);
        assertFalse(GameConfig.pendingFlag);
        Phone.fire();
        Phone.waitFor(18);
        assertEquals("Jom Arp", Glyphs.bytesToString(GameConfig.slotCodes[0]));
        assertArrayEquals(new int[] {15, 2, 1990}, GameConfig.slotDates[0]);
        assertFalse(GameConfig.slotFlags[0]);
    }

    @Test
    public void c_theRecordGivesTheProfilesBackAsAtTheNextStart() {
        // Empties every profile array and the sound mode, so only openStore's read of the record
        // can refill them.
        GameConfig.slotBytes = new byte[3][];
        GameConfig.slotCodes = new byte[3][];
        GameConfig.slotDates = new int[3][];
        GameConfig.slotFlags = new boolean[3];
        GameConfig.slotChecksums = new int[3][];
        SoundPlayer.soundMode = 0;
        RecordStoreHolder.openStore();
        assertEquals(2, SoundPlayer.soundMode);
        assertEquals("kc", Glyphs.bytesToString(GameConfig.slotBytes[0]));
        assertEquals("Jom Arp", Glyphs.bytesToString(GameConfig.slotCodes[0]));
        assertArrayEquals(new int[] {15, 2, 1990}, GameConfig.slotDates[0]);
        assertFalse(GameConfig.slotFlags[0]);
        // The stored numbers match "Jom Arp" born 02/15/1990: 9, 1, 3 and day 15.
        assertArrayEquals(new int[] {9, 1, 3, 15}, GameConfig.slotChecksums[0]);
        // Slot 1 was never used and slot 2 was erased, so both come back null.
        assertNull(GameConfig.slotBytes[1]);
        assertNull(GameConfig.slotBytes[2]);
    }
}
