/*
 * Checks BinaryUtil's bit fields and byte orders by writing values into small buffers and reading
 * them back. Bit offsets count from the most significant bit of byte 0, and the asserts show both
 * the raw bytes and the decoded values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BinaryUtilTest {
    @Test
    public void bitsWrittenAtAnOffsetReadBackAndLeaveNeighboursAlone() {
        byte[] buf = new byte[4];
        buf[0] = (byte) 0xFF;
        // 5 is 101 in three bits; written at bit offset 2 of 0xFF it turns 11111111 into 11 101
        // 111, which is 0xEF, so the bits on either side keep their ones.
        BinaryUtil.writeBits(5, 3, buf, 2);
        assertEquals((byte) 0xEF, buf[0]);
        assertEquals(5, BinaryUtil.readBits(3, buf, 2));
        // The 9-bit field at offset 13 spans bytes 1 and 2, and it must not disturb the 3-bit
        // field read again below.
        BinaryUtil.writeBits(300, 9, buf, 13);
        assertEquals(300, BinaryUtil.readBits(9, buf, 13));
        assertEquals(5, BinaryUtil.readBits(3, buf, 2));
    }

    @Test
    public void widerFieldsKeepTheSignAndNarrowOnesOnlyTheLowBits() {
        byte[] buf = new byte[4];
        // -5 in 12 bits comes out as 0x80 then 0x50: the top bit is set and the remaining 11 bits
        // hold 5.
        BinaryUtil.writeBits(-5, 12, buf, 0);
        assertEquals(0x80, buf[0] & 0xFF);
        assertEquals(0x50, buf[1] & 0xFF);
        assertEquals(-5, BinaryUtil.readBits(12, buf, 0));
        // -1 in a 4-bit field keeps only its low bits, so it reads back as 15.
        BinaryUtil.writeBits(-1, 4, buf, 16);
        assertEquals(15, BinaryUtil.readBits(4, buf, 16));
    }

    @Test
    public void multiByteValuesAreBigEndian() {
        byte[] four = BinaryUtil.intToBytes(0x01020304);
        assertEquals(0x01020304, BinaryUtil.readIntAt(four, 0, true));
        assertEquals(0x04030201, BinaryUtil.readIntAt(four, 0, false));
        assertEquals((short) -2, BinaryUtil.readShort(BinaryUtil.shortToBytes((short) -2), 0));
        assertEquals((short) 0x0201, BinaryUtil.readShortLe(new byte[] {1, 2}, 0));
    }
}
