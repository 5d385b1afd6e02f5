/*
 * Checks that applyVolume rewrites only the value byte after a controller-7 status, keeps every
 * other byte, and sets a negative level to zero. It also checks that openStream exposes all the
 * bytes, and that applyVolume returns false when there is no input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

public class MidiVolumeFilterTest {
    @Test
    public void controllerSevenValuesAreRewrittenAndOtherBytesKept() throws Exception {
        // 0xB3 0x07 0x64 sets controller 7 on channel 3 to 100. 0xB0 0x0A 0x40 sets controller 10,
        // and 0x90 starts a note-on; these two events must come out unchanged.
        byte[] midi = {0x00, (byte) 0xB3, 0x07, 0x64, 0x00, (byte) 0xB0, 0x0A, 0x40, (byte) 0x90, 0x3C, 0x00};
        MidiVolumeFilter filter = new MidiVolumeFilter(midi);
        assertEquals(true, filter.applyVolume(32));
        byte[] expected = {0x00, (byte) 0xB3, 0x07, 0x20, 0x00, (byte) 0xB0, 0x0A, 0x40, (byte) 0x90, 0x3C, 0x00};
        assertArrayEquals(expected, filter.outputBytes);
        filter.applyVolume(-9);
        assertEquals(0, filter.outputBytes[3]);
        InputStream in = filter.openStream();
        assertEquals(midi.length, in.available());
    }

    @Test
    public void noInputGivesNoOutput() {
        assertEquals(false, new MidiVolumeFilter(null).applyVolume(10));
    }
}
