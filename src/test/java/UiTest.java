/*
 * Runs UI widgets and text layout against the loaded base resources. load() sets up the device and
 * resources once for the class. post() plays one key event through the event bus and the game's
 * dispatcher, which is how the text field test drives input. The remaining tests check text
 * measuring and wrapping with inline image markers, restarting a spark effect, and how a packed
 * image code resolves to a sheet, frame and variant.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class UiTest {
    @BeforeClass
    public static void load() {
        Phone.device();
        Resources.loadBase();
    }

    /**
     * Each call marks the id, runs one dispatch round, then unlocks and resets the bus so the next
     * post starts from a cleared bus state.
     */
    private static void post(int id) {
        EventBus.markUsed(id);
        GameMain.dispatchEvents();
        EventBus.unlockAll();
        EventBus.resetRecent();
    }

    @Test
    public void textFieldTakesMultiTapLettersAndDeletesThem() {
        // The name field of a new profile: 10 letters (mask 1 lets letters in, mask 21 a name).
        TextInputField field = new TextInputField(new Rect(10, 10, 150, 16), (byte) 1, 10, 21, true, (byte) 0);
        field.setFocused(true);
        // Two presses of the same key cycle it to its second letter, giving "B".
        post(2);
        post(2);
        assertEquals("B", Glyphs.bytesToString(field.getText()));
        post(49);
        post(3);
        post(11);
        post(49);
        post(6);
        post(6);
        post(6);
        assertEquals("Bd O", Glyphs.bytesToString(field.getText()));
        // Two presses of 19 remove the last two characters, " O".
        post(19);
        post(19);
        assertEquals("Bd", Glyphs.bytesToString(field.getText()));
        // Once unfocused, the field ignores keys and the text stays "Bd".
        field.setFocused(false);
        post(2);
        assertEquals("Bd", Glyphs.bytesToString(field.getText()));
        field.dispose();
    }

    @Test
    public void loadedFontsMeasureAndWrapTextWithLineBreaksAndImages() {
        byte[] word = Glyphs.toBytes("Numbers");
        int width = TextPainter.stringWidth(word, 0);
        assertEquals(true, width > 7 * 3);
        // Widths add up with nothing between pieces, and a space adds spaceWidths[0].
        assertEquals(TextPainter.stringWidth(Glyphs.toBytes("Num"), 0) + TextPainter.stringWidth(Glyphs.toBytes("bers"), 0), width);
        assertEquals(2 * width + TextPainter.spaceWidths[0], TextPainter.stringWidth(Glyphs.toBytes("Numbers Numbers"), 0));
        int[][] markers = new int[11][];
        int[] lines = TextPainter.wrapText(Glyphs.toBytes("Numbers Numbers\nNumbers ^65536^ Numbers"), markers, width * 2, 0);
        // Broken at the space that overflows, at the line break, and before the word after the image.
        assertEquals(0, lines[0]);
        // The entries are start offsets: 0, then 7 at the overflowing space, then 15 at the line
        // break.
        assertEquals(7, lines[1]);
        assertEquals(15, lines[2]);
        assertEquals(65536, markers[0][0]);
        assertEquals(Resources.getWidth(0, 0), markers[0][3]);
        assertEquals(7, markers[0][4]);
        assertEquals(2, markers[0][1]);
        // A marker may end the text. After a line break only the new line's markers count, and the
        // last line is measured with its marker's width.
        markers = new int[11][];
        // The width fits exactly two words, two spaces and one image.
        lines = TextPainter.wrapText(Glyphs.toBytes("Numbers ^65536^\nNumbers Numbers ^65536^"), markers,
                2 * (width + TextPainter.spaceWidths[0]) + Resources.getWidth(0, 0), 0);
        assertEquals(3, lines.length);
        assertEquals(15, lines[1]);
        assertEquals(39, lines[2]);
        assertEquals(1, markers[1][1]);
    }

    @Test
    public void sparksBurstAgainWhenStartedAgain() {
        SparkEffect sparks = new SparkEffect(new Rect(0, 0, 40, 40));
        // Two rounds check that the effect bursts again after it has gone idle.
        for (int burst = 0; burst < 2; burst++) {
            sparks.setLifeTimer(1);
            sparks.handleKey((byte) 83);
            assertEquals(false, sparks.idle);
            // The test relies on the effect reaching idle, since this loop has no other exit.
            while (!sparks.idle) {
                sparks.handleKey((byte) 83);
            }
        }
    }

    @Test
    public void packedImageCodeResolvesToItsSheetFrameAndVariant() {
        // Image 154 with 3 packed above bit 16 yields frame 2.
        ImageWidget arrow = new ImageWidget(20, 30, 154 | 3 << 16);
        assertEquals(154, arrow.imageIndex);
        assertEquals(2, arrow.frame);
        assertEquals(Resources.getWidth(154, 2), arrow.bounds.width);
        assertEquals(Resources.getHeight(154, 2), arrow.bounds.height);
        // A bare code has frame -1 and the whole image's width.
        ImageWidget whole = new ImageWidget(0, 0, 85);
        assertEquals(-1, whole.frame);
        assertEquals(Resources.getWidth(85), whole.bounds.width);
        int glyphs = TextPainter.fontImageCodes[6];
        assertEquals(30, Resources.spriteOf(glyphs));
        assertEquals(Resources.variantTable[30][Resources.variantOf(glyphs)], new ImageWidget(0, 0, glyphs).imageIndex);
        assertNotNull(Resources.getImage(glyphs));
        // An image handed in is kept whatever the state.
        assertSame(Resources.getImage(85), new ImageWidget(0, 0, Resources.getImage(85), (byte) 1).image);
    }
}
