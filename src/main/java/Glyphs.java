/**
 * String and byte array utility functions.
 */
public final class Glyphs {

	/**
	 * Converts a <code>java.lang.String</code> to a byte array.
	 * 
	 * @param str
	 *            The <code>java.lang.String</code> to convert.
	 * 
	 * @return The string as a byte array.
	 */
	public static byte[] toBytes(String str) {
		// Uses the platform default encoding.
		return str.getBytes();
	}

	/**
	 * Converts a byte array to a <code>java.lang.String</code>.
	 * 
	 * @param b
	 *            the byte array to convert.
	 * 
	 * @return A <code>java.lang.String</code> from the given byte array <code>b</code>
	 */
	public static String bytesToString(byte[] b) {
		return new String(b);
	}

	/**
	 * Converts a byte to its unsigned char value.
	 * 
	 * @param b
	 *            The byte value to convert
	 * @return The char version of <code>b</code>
	 */
	public static char byteToChar(byte b) {
		int t = b;
		// Maps negative bytes to 128 to 255, so -1 becomes 255.
		return (char) (t >= 0 ? t : 256 + t);
	}

	/**
	 * Converts an <code>int</code> to a base-10 byte array.
	 * 
	 * @param k
	 *            The decimal <code>int</code> to convert.
	 * 
	 * @return <code>k</code> as a decimal byte array.
	 */
	public static byte[] intToDecimal(int k) {
		return intToPaddedDecimal(k, 0);
	}

	/**
	 * Converts an <code>int</code> to a base-10 byte array, padded to a minimum number of digits if
	 * necessary.
	 * 
	 * @param k
	 *            The decimal <code>int</code> to convert.
	 * @param minDigits
	 *            The minimum length of the byte array. Padded with 0s if necessary.
	 * 
	 * @return <code>k</code> as a padded decimal byte array.
	 */
	public static byte[] intToPaddedDecimal(int k, int minDigits) {
		// Digits fill the 33-byte buffer from the end. minDigits must stay within 32, or 31 when k
		// is negative.
		byte[] tempStore = new byte[33];

		int pos = 33;
		
		boolean neg=false;
		
		if (neg=(k<0))
		{
			k=-k;
		}
		
		// The pos check forces one digit, so 0 gives "0".
		while (k > 0 || pos == 33) {
			tempStore[--pos] = (byte) (((k % 10)) + 48);
			k /= 10;
		}

		// Padding counts digits only, and the sign goes in front afterwards: k = -7 with minDigits
		// 3 gives "-007".
		while (33 - pos < minDigits) {
			tempStore[--pos] = '0';
		}
		
		if (neg)
		{
			tempStore[--pos] = '-';
		}

		byte[] returnStore = new byte[33 - pos];
		System.arraycopy(tempStore, pos, returnStore, 0, returnStore.length);

		return returnStore;
	}

	/**
	 * Converts a base-10 byte array into an <code>int</code>
	 * 
	 * @param k
	 *            The byte array to convert.
	 * 
	 * @return <code>k</code> as a <code>int</code>
	 */
	public static int decimalToInt(byte[] k) {
		int store = 0;

		for (int i = 0; i < k.length; i++) {
			// Each byte counts as a digit from the right, so "123" gives 3 + 20 + 100. No sign or
			// other characters are handled.
			int temp = (k[k.length - i - 1] - 48);
			for (int j = 0; j < i; j++) {
				temp *= 10;
			}
			store += temp;
		}
		return store;
	}

	/**
	 * Converts a character to a single-byte array.
	 * 
	 * @param c
	 *            The character to convert.
	 * @return <code>c</code> as a byte array.
	 */
	public static byte[] charToBytes(char c) {
		return (new byte[] { (byte) c });
	}

	/** Compares two arrays for equality. */
	public static boolean arraysEqual(byte[] first, byte[] second) {
		int l;

		// Lengths are compared first, so the loop index is valid in both arrays.
		if ((l = first.length) - second.length != 0) {
			return false;

		} else {
			int i = l;
			while (--i >= 0) {
				if (first[i] != second[i]) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Copies a range from the given byte array to a new byte array.
	 * 
	 * @param k
	 *            The byte array to take the range from.
	 * @param start
	 *            The index of the first element to copy (inclusive).
	 * @param end
	 *            The index of the last element to copy (exclusive).
	 * 
	 * @return The range as its own byte array re-indexed from 0, or <code>null</code> if the range
	 *         is invalid.
	 */
	public static byte[] copyRange(byte[] k, int start, int end) {
		// An empty range (start == end) also returns null.
		if (start < k.length && end <= k.length && start < end) {
			byte[] newArray = new byte[end - start];
			System.arraycopy(k, start, newArray, 0, end - start);
			return newArray;
		}
		return null;
	}

	/**
	 * Concatenates two byte arrays.
	 * 
	 * @param fst
	 *            The first byte array.
	 * @param snd
	 *            The second byte array, placed after the first.
	 * 
	 * @return A byte array containing the elements of the first byte array followed by the elements
	 *         of the second.
	 */
	public static byte[] concat(byte[] fst, byte[] snd) {
		// Returns null only when both inputs are null. Otherwise the result is always a new array.
		if (fst == null && snd == null) {
			return null;
		}
		if (fst == null) {
			byte[] newBS = new byte[snd.length];
			System.arraycopy(snd, 0, newBS, 0, snd.length);
			return newBS;
		}
		if (snd == null) {
			byte[] newBS = new byte[fst.length];
			System.arraycopy(fst, 0, newBS, 0, fst.length);
			return newBS;
		}
		byte[] newBS = new byte[fst.length + snd.length];
		System.arraycopy(fst, 0, newBS, 0, fst.length);
		System.arraycopy(snd, 0, newBS, fst.length, snd.length);
		return newBS;
	}

	/**
	 * Performs a search and replace on a byte array.
	 * 
	 * @param l
	 *            The byte array to carry out the replacement on.
	 * @param s
	 *            The byte sequence to replace.
	 * @param r
	 *            The byte sequence to replace it with.
	 * 
	 * @return A new byte array with occurences of <code>s</code> replaced with occurences of
	 *         <code>r</code>, or <code>l</code> itself if nothing was replaced
	 */
	public static byte[] replaceBytes(byte[] l, byte[] s, byte[] r) {

		if (l != null && s != null && r != null && s.length != 0) {
			int match = 0;
			// Non-overlapping matches number at most l.length / s.length, and one more slot holds
			// the sentinel set below.
			int[] qmatch = new int[l.length / s.length + 1];
			int fmatch = 0;

			for (int i = 0; i < l.length; i++) {
				if (l[i] == s[match]) {
					match++;

				} else {
					// Restart the search one byte after the start of the failed match
					i -= match;
					match = 0;
				}
				/*
				 * Start of the match in the output array, shifted by the length change of the
				 * earlier replacements
				 */
				if (match == s.length) {
					// With l="aXbXc", s="X", r="YY", each replacement shifts by -1: matches at 1
					// and 3 start at 1 and 4 in "aYYbYYc".
					qmatch[fmatch] = i - match + 1 - (fmatch * (s.length - r.length));
					match = 0;
					fmatch++;
				}
			}
			if (fmatch > 0) {
				int j = 0;
				byte[] dest = new byte[l.length - (fmatch * (s.length - r.length))];
				// The sentinel keeps qmatch[j] valid after the last match.
				qmatch[fmatch] = dest.length;

				for (int i = 0; i < dest.length; i++) {
					while (i - qmatch[j] == r.length) {
						j++;
					}

					if (i - qmatch[j] < r.length && i - qmatch[j] >= 0) {
						dest[i] = r[i - qmatch[j]];
					} else {
						// Source positions trail by j * (s.length - r.length): for i=3 in the
						// example, j=1 reads l[2]='b'.
						dest[i] = l[i + j * (s.length - r.length)];
					}
				}
				return dest;
			}
			// With no match, l itself is returned, not a copy.
			return l;
		}
		return l;
	}

	private static boolean isUpperAscii(char c) {
		return (c >= 'A' && c <= 'Z');
	}

	/**
	 * Returns whether the char is a lower case ascii char.
	 * 
	 * @param c
	 *            char to measure
	 * @return <code>true</code> if c is a lower case ascii char. <code>false</code> otherwise.
	 */
	public static boolean isLowerAscii(char c) {
		return (c >= 'a' && c <= 'z');
	}

	private static byte toUpperByte(byte b) {
		// Reads the byte as unsigned; only ASCII a to z change.
		char c = (char) (b & 0xFF);
		if (isLowerAscii(c)) {
			if (c >= 'a' && c <= 'z') {
				return (byte) (c - ('a' - 'A'));
			}
		}
		return b;
	}

	/**
	 * Converts an ascii byte to a lowercase byte if it represents a char
	 * 
	 * @param b
	 *            The byte to convert
	 * @return b in lower case
	 */
	public static byte toLowerByte(byte b) {
		char c = (char) (b & 0xFF);
		if (isUpperAscii(c)) {
			if (c >= 'A' && c <= 'Z') {
				return (byte) (c + ('a' - 'A'));
			}
		}
		return b;
	}

	public static boolean isVowel(byte b) {
		byte c = toLowerByte(b);
		if (c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u') {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isLetter(byte b) {
		// Bytes are signed, so values above 127 are negative and never count as letters.
		if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')) {
			return true;
		}
		return false;
	}

	// Letters and space have their own input mode bits (1 and 4).
	public static boolean isSpecial(byte b) {
		return isLetter(b) || b == ' ';
	}

	/**
	 * Converts a byte array to uppercase.
	 * 
	 * @param s
	 *            byte array to convert.
	 * @return A new array containing the uppercase representation of bytes in s
	 */
	public static byte[] toUpperBytes(byte[] s) {
		if (s == null) {
			return null;
		}
		// A new array is always returned, even when nothing changes.
		byte[] ao = new byte[s.length];
		int i = -1;

		while (++i < s.length) {
			ao[i] = toUpperByte(s[i]);
		}
		return ao;
	}
}
