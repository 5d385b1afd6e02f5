/*
 * Walks the main menu on one phone started once in boot. NAME_ASCENDING makes the a_ to z_
 * prefixes the run order. Each test ends by going back to scene 9, so the next test starts from
 * the main menu with the state left before it. Sound checks read the MIDI bytes of the loaded
 * clips and the first byte of record 1. z_ runs last because it quits the game and closes the
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs, in the order a player meets them: the sound level at start, help and
 * about, the volume in the settings, the links, erasing all data, quitting. One game for all.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() {
        Phone.start();
    }

    // The value of the first volume controller (Bn 07 vv) of a clip as it will be played.
    private static int clipVolume(int clip) {
        byte[] midi = SoundPlayer.soundClips[clip].outputBytes;
        for (int i = 0; i + 2 < midi.length; i++) {
            if ((midi[i] & 0xF0) == 0xB0 && midi[i + 1] == 7) {
                return midi[i + 2];
            }
        }
        return -1;
    }

    private static int savedLevel() throws Exception {
        // The first byte of record 1 holds the saved sound level.
        return RecordStoreHolder.recordStore.getRecord(1)[0];
    }

    @Test
    public void a_soundLevelAtStartIsAppliedAndSaved() throws Exception {
        assertEquals(2, SoundPlayer.soundMode);
        Phone.game(Canvas.RIGHT);
        Phone.fire();
        Phone.waitFor(8);
        assertEquals(3, SoundPlayer.soundMode);
        // Level 3 sets volume 50 in both clip 0 and clip 4, so the level reaches every clip
        // checked, not just one.
        assertEquals(50, clipVolume(0));
        assertEquals(50, clipVolume(4));
        assertEquals(3, savedLevel());
        Phone.fire();
        Phone.waitFor(9);
    }

    @Test
    public void b_helpAndAboutWithTheVersionOfTheAppProperties() {
        Player.pick(3);
        Phone.waitFor(11);
        Player.shows(52, Player.text(0));
        Phone.back();
        Phone.waitFor(9);
        Player.pick(4);
        Phone.waitFor(12);
        // The about text has a $ token that is replaced by the version "1.0.0".
        Player.shows(52, Player.text(1).replace("$", "1.0.0"));
        Phone.back();
        Phone.waitFor(9);
    }

    @Test
    public void c_volumeInTheSettingsIsAppliedAndSaved() throws Exception {
        Player.pick(1);
        Phone.waitFor(13);
        Player.pick(0);
        Phone.waitFor(52);
        Phone.game(Canvas.RIGHT);
        Phone.fire();
        Phone.waitFor(13);
        assertEquals(4, SoundPlayer.soundMode);
        assertEquals(70, clipVolume(2));
        assertEquals(4, savedLevel());
        Phone.back();
        Phone.waitFor(9);
    }

    @Test
    public void d_linksPageOpensTheChosenLinkOnThePhone() {
        Player.pick(2);
        Phone.waitFor(57);
        Phone.fire();
        assertEquals("http://localhost/1", Phone.lastRequest);
        Phone.game(Canvas.RIGHT);
        // RIGHT only starts the move. Firing before the selection reaches 1 and the menu stops
        // being busy would not request the second link.
        Player.until("the second link shown", new Player.State() {
            public boolean reached() {
                OptionsMenu menu = (OptionsMenu) Stage.widgets[SlotManager.indexOf(0)][0];
                return menu.selection == 1 && !menu.busy;
            }
        });
        Phone.fire();
        assertEquals("http://localhost/2", Phone.lastRequest);
        Phone.back();
        Phone.waitFor(9);
    }

    @Test
    public void e_eraseAllDataAfterYes() throws Exception {
        Player.newProfile(1, "55,222");
        Phone.back();
        Phone.waitFor(14);
        Phone.back();
        Phone.waitFor(9);
        assertTrue(GameConfig.hasSlot(1));
        Player.pick(1);
        Phone.waitFor(13);
        Player.pick(1);
        Player.scene(32);
        Phone.fire();
        Player.scene(33);
        assertFalse(GameConfig.hasSlot(1));
        // The erase reaches the stored record as well as the in-memory slot: the checked byte of
        // record 1 reads 0.
        assertEquals(0, RecordStoreHolder.recordStore.getRecord(1)[1 + 567]);
        Phone.fire();
        Phone.waitFor(13);
        Phone.back();
        Phone.waitFor(9);
    }

    @Test
    public void z_exitAfterYesEndsTheGameAndClosesTheStore() throws Exception {
        Player.pick(5);
        Player.scene(31);
        Phone.fire();
        Player.until("the end", new Player.State() {
            public boolean reached() {
                return CMIDlet.state == 2;
            }
        });
        // Gives the shutdown time to close the store. A closed store makes getNumRecords throw
        // RecordStoreNotOpenException, which is the only way this test passes.
        Phone.sleep(500);
        try {
            RecordStoreHolder.recordStore.getNumRecords();
            fail("the record store is still open");
        } catch (RecordStoreNotOpenException closed) {
        }
    }
}
