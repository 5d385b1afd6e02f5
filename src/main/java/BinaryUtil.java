public final class BinaryUtil
{
	// Packs the lower `size` bits of `value` into `buf` starting at the given
	// bit offset. Most-significant bit written first.
	// For sizes > 9 negative values are stored as sign-magnitude: the magnitude
	// with the top bit set, so readBits() can recover the sign.
	public static void writeBits(int value, int size, byte[] buf, int offset)
	{
		// Only sizes above 9 carry a sign bit. For example, writeBits(-5, 12, ...) stores 0x805.
		// Smaller negative values keep just their low bits.
		if (size > 9 && value < 0)
			value = -value | 1 << size - 1;

		for (int i = offset; i < offset + size; i++)
		{
			// Bits are written MSB first within each byte. Bits outside the range are left
			// unchanged.
			if ((value & 1 << size - 1 - (i - offset)) != 0)
				buf[i >> 3] = (byte) (buf[i >> 3] | 1 << 7 - (i & 7));
			else
				buf[i >> 3] = (byte) (buf[i >> 3] & ~(1 << 7 - (i & 7)));
		}
	}

	// The round-trip partner of writeBits. Reads `size` bits starting at `offset`;
	// for sizes > 9 with the top (sign) bit set, masks it off and negates the result.
	public static int readBits(int size, byte[] buf, int offset)
	{
		int value = 0;

		for (int i = offset; i < offset + size; i++)
		{
			if ((buf[i >> 3] & 1 << 7 - (i & 7)) != 0)
				value |= 1 << size - 1 - (i - offset);
		}

		if ((size > 9) && ((value & 1 << size - 1) != 0))
			value = -(value & ~(1 << size - 1));
		
		return value;
	}

	// Same bit-extraction logic as readBits() but reads from a short[].
	public static int readBitsShort(int size, short[] buf, int offset)
	{
		int value = 0;

		for (int i = offset; i < offset + size; i++)
		{
			if ((buf[i >> 3] & 1 << 7 - (i & 7)) != 0)
				value |= 1 << size - 1 - (i - offset);
		}

		if ((size > 9) && ((value & 1 << size - 1) != 0))
			value = -(value & ~(1 << size - 1));
		
		return value;
	}

	// Reads 4 consecutive bytes starting at `start` into a 32-bit int.
	// `bigEndian` selects byte order within the group.
	public static int readIntAt(byte[] buffer, int start, boolean bigEndian)
	{
		int result = 0;

		for (int i = start; i < start + 4; i++)
			result += (buffer[i] & 0xFF) << 8 * (bigEndian ? start + 3 - i : i - start);

		return result;
	}

	// Splits a 32-bit int into 4 big-endian bytes (MSB at index 0, LSB at index 3)
	public static byte[] intToBytes(int value)
	{
		byte[] bytes = new byte[4];

		for (int i = bytes.length - 1; i >= 0; i--)
		{
			bytes[i] = (byte) (0xFF & value);
			value >>= 8;
		}

		return bytes;
	}

	// Splits a 16-bit short into 2 big-endian bytes (MSB at index 0, LSB at index 1)
	public static byte[] shortToBytes(short value)
	{
		byte[] bytes = new byte[2];
		bytes[0] = (byte) ((value >> 8) & 0xFF);
		bytes[1] = (byte) (value & 0xFF);

		return bytes;
	}

	// Reads 2 bytes big-endian: buf[start] is the high byte, buf[start+1] is the low byte
	public static short readShort(byte[] buf, int start)
	{
		return (short) ((buf[start] & 0xFF) << 8 | buf[start + 1] & 0xFF);
	}
	
	// Reads 2 bytes little-endian: buf[start] is the low byte, buf[start+1] is the high byte
	public static short readShortLe(byte[] buf, int start)
	{
		return (short) ((buf[start] & 0xFF) | (short) ((short) buf[start + 1] << 8));
	}
}
