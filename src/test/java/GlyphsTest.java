/*
 * Checks the byte-string helpers of Glyphs by round trips. Numbers go to decimal text and back,
 * tokens are substituted in byte arrays, and letters are classified and upper-cased. Each
 * assertion builds its input with toBytes and reads the result back with bytesToString, so these
 * two conversions are assumed to mirror each other.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GlyphsTest {
    @Test
    public void numbersBecomeDecimalTextAndBack() {
        assertEquals("0", Glyphs.bytesToString(Glyphs.intToDecimal(0)));
        assertEquals("1987", Glyphs.bytesToString(Glyphs.intToDecimal(1987)));
        assertEquals("07", Glyphs.bytesToString(Glyphs.intToPaddedDecimal(7, 2)));
        // The width counts digits only and the sign comes in front: -7 with width 3 pads to "007"
        // and then becomes "-007".
        assertEquals("-007", Glyphs.bytesToString(Glyphs.intToPaddedDecimal(-7, 3)));
        assertEquals(1987, Glyphs.decimalToInt(Glyphs.toBytes("1987")));
        assertEquals(7, Glyphs.decimalToInt(Glyphs.toBytes("07")));
    }

    @Test
    public void tokenIsReplacedEverywhereOrTheTextIsReturnedAsItIs() {
        byte[] text = Glyphs.toBytes("a$b$c");
        assertEquals("aYYbYYc", Glyphs.bytesToString(Glyphs.replaceBytes(text, Glyphs.toBytes("$"), Glyphs.toBytes("YY"))));
        assertEquals("12 points", Glyphs.bytesToString(
                Glyphs.replaceBytes(Glyphs.toBytes("$ points"), Glyphs.toBytes("$"), Glyphs.intToDecimal(12))));
        // Adjacent tokens are each matched, so "a$$b" with an empty replacement loses both and
        // gives "ab".
        assertEquals("ab", Glyphs.bytesToString(Glyphs.replaceBytes(Glyphs.toBytes("a$$b"), Glyphs.toBytes("$"), new byte[0])));
        byte[] plain = Glyphs.toBytes("abc");
        // When the token does not occur, the same array comes back, not a copy.
        assertSame(plain, Glyphs.replaceBytes(plain, Glyphs.toBytes("$"), Glyphs.toBytes("x")));
    }

    @Test
    public void lettersAreRecognisedAndUpperCased() {
        assertArrayEquals(Glyphs.toBytes("ANNA-MARIA 1"), Glyphs.toUpperBytes(Glyphs.toBytes("Anna-maria 1")));
        assertEquals(true, Glyphs.isLetter((byte) 'q'));
        assertEquals(false, Glyphs.isLetter((byte) '1'));
        assertEquals(true, Glyphs.isVowel((byte) 'E'));
    }
}
