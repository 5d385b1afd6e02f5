import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and draws bitmap fonts, fontHeight, markers, and other misc. glyph info
 */
public final class TextPainter {

	/** The image codes for the different fonts. */
	public static final int[] fontImageCodes =

	{ 26, 28, 29, 27, 129, 30, 16777246, 16777244, 31, 16777245, 32, 33554462, 50331678,
			67108894, 83886110, 100663326, 117440542, 134217758, 3, 16777219, 33554435 };

	/** Index mapping of (logical) text font to real font (in the label font array) */
	public static final byte[] fontIndexes =

	{
	/* 0 */0, 
	/* 1 */1, /* 2 */2, /* 3 */3, /* 4 */4, 
	/* 5 */5, /* 6 */5, /* 7 */1, 
	/* 8 */6, /* 9 */2, 
	/* 10 */7, 
	/* 11 */5, /* 12 */5, /* 13 */5, /* 14 */5, /* 15 */5, /* 16 */5, /* 17 */5, 
	/* 18 */8, /* 19 */8, 
	/* 20 */8 };

	/** The space width for certain "font" styles (per font) */
	public static final byte[] spaceWidths =

	{
	/* 0 */5, /* 1 */5, /* 2 */5, /* 3 */5, /* 4 */5, 
	/* 5 */5, /* 6 */5, /* 7 */5, /* 8 */0, /* 9 */5, 
	/* 10 */0, /* 11 */5, /* 12 */5, /* 13 */5, /* 14 */5, 
	/* 15 */5, /* 16 */5, /* 17 */5, /* 18 */5, /* 19 */5, 
	/* 20 */5 };

	/** The letter spacing for certain "font" styles (per font) */
	public static final byte[] letterSpacing =

	{ 
	/* 0 */1, /* 1 */0, /* 2 */0, /* 3 */1, /* 4 */1, 
	/* 5 */1, /* 6 */1, /* 7 */0, /* 8 */0, /* 9 */0, 
	/* 10 */1, /* 11 */1, /* 12 */1, /* 13 */1, /* 14 */1, 
	/* 15 */1, /* 16 */1, /* 17 */1, /* 18 */0, /* 19 */0, 
	/* 20 */0 };

	/** The font heights for different font sizes */
	public static final int fontHeights[] = new int[9];

	/** Stores the index of the a glyph for a given character */
	public static final Hashtable charIndexMaps[] = new Hashtable[9]; 	

	/** Source data for particular fonts */
	private static byte glyphData[][][] = new byte[9][][];

	/**
	 * Loads a font from the supplied data
	 * 
	 * @param fontData		The source data
	 * @param whichFont		The font to load. If it is already loaded this does nothing and returns <code>true</code>
	 * @param pos 			The start position in the array
	 * @return A flag indicating the operation was completed successfully
	 */
	public static boolean loadFont(byte[] fontData, int whichFont, int pos) {
		// Several logical fonts share one real slot (5, 6 and 11 to 17 all map to 5), so loading
		// any of them loads them all, and later calls return at once without reading fontData.
		if (charIndexMaps[fontIndexes[whichFont]] != null) {
			return true;
		}

		// Create the hashtable

		int numChars = fontData[pos++];

		// The glyph count is one signed byte, so a font holds at most 127 glyphs.
		charIndexMaps[fontIndexes[whichFont]] = new Hashtable(numChars);

		glyphData[fontIndexes[whichFont]] = new byte[numChars][];

		fontHeights[fontIndexes[whichFont]] = fontData[pos++];

		String dbgStr="font: "+whichFont+" height: "+fontHeights[fontIndexes[whichFont]];

		int span = 0;
		for (int i = 0; i < numChars; i++) {
			// Indicates whether the coords fit in the default size or not

			int left = 0;

			int top = 0;

			int width = 0;

			int noGroups = 0;

			// A set first bit marks a 3-byte header (1+7+5+5+6 bits: width, top, left, region
			// count). Otherwise the header is 2 bytes (1+9+6 bits: width, region count) and top
			// and left stay 0.
			if (BinaryUtil.readBits(1, fontData, pos * 8) > 0) {
				width = BinaryUtil.readBits(7, fontData, pos * 8 + 1);
				top = BinaryUtil.readBits(5, fontData, pos * 8 + 8);

				// Five-bit two's complement: raw values 16 to 31 become -16 to -1, so 30 becomes
				// -2.
				if (top > 15) {
					top -= 32;
				}
				left = BinaryUtil.readBits(5, fontData, pos * 8 + 13);
				if (left > 15) {
					left -= 32;
				}
				noGroups = BinaryUtil.readBits(6, fontData, pos * 8 + 18);
				pos += 3;
			} else {
				width = BinaryUtil.readBits(9, fontData, pos * 8 + 1);
				noGroups = BinaryUtil.readBits(6, fontData, pos * 8 + 10);
				pos += 2;
			}

			// Get the char value itself

			int code = (fontData[pos] > 0 ? ((int) fontData[pos]) << 8 : (((int) fontData[pos]) + 256) << 8)

			+ (fontData[pos + 1] > 0 ? (int) fontData[pos + 1] : (int) fontData[pos + 1] + 256);
			// The glyph's character code takes two bytes, high byte first.
			pos += 2;
			
			// add values to the tables

			charIndexMaps[fontIndexes[whichFont]].put(new Character((char) code),
					new Integer(i));

			// Save the glyph data

			span = noGroups * 5;

			// Each glyph record holds 4 header bytes [region count, width, top, left], then 5
			// bytes (40 bits) per region, which drawGlyph decodes.
			glyphData[fontIndexes[whichFont]][i] = new byte[span + 4];

			glyphData[fontIndexes[whichFont]][i][0] = (byte) noGroups;

			glyphData[fontIndexes[whichFont]][i][1] = (byte) width;

			glyphData[fontIndexes[whichFont]][i][2] = (byte) top;

			glyphData[fontIndexes[whichFont]][i][3] = (byte) left;

			System.arraycopy(fontData, pos, glyphData[fontIndexes[whichFont]][i], 4, span);

			pos += span;
		}
		return true;
	}

	/**
	 * Finds the index of the glyph for a given char
	 * 
	 * @param c
	 *            The char we want the glyph for
	 * @param whichFont
	 *            The font we want the glyph from
	 * @return The index of the glyph, or -1 if the given character was not found
	 */
	public static int glyphIndex(char c, int whichFont) {

		// The font must be loaded first, or its map slot is still null.
		Integer index = (Integer) charIndexMaps[fontIndexes[whichFont]]
				.get(new Character(c));

		if (index == null) {
			return -1;
		} else {
			return index.intValue();
		}
	}

	/**
	 * Returns the width of a given character in the supplied font
	 * 
	 * @param c
	 *            The character we want the width for
	 * @param whichFont
	 *            The font we want the width from
	 * @return The glyph width
	 */
	public static int charWidth(char c, int whichFont) {
		// Spaces need no glyph. Their width comes from spaceWidths, which is indexed by logical
		// font, not by fontIndexes.
		if (c==' ')
		{
			return spaceWidths[whichFont];
		}
		int index = glyphIndex(c, whichFont);

		if (index == -1) {
			// An unknown character counts as 5 pixels, the same advance drawTextAt gives its
			// placeholder box.
			return 5;
		} else {
			return glyphData[fontIndexes[whichFont]][index][1];
		}
	}

	/**
	 * Returns the width of a given string glyph in the supplied font
	 * 
	 * @param str
	 *            The string we want the width for
	 * @param whichFont
	 *            The font we want the width from
	 * @return The string glyph width
	 */
	public static int stringWidth(byte[] str, int whichFont) {
		return measureWidth(str, 0, str.length, whichFont);
	}

	/**
	 * Returns the calculated width of a portion of a given byte array string glyph in the
	 * supplied font
	 * 
	 * @param str
	 *            The string we want the calculated width for
	 * @param startPos
	 *            The 0-based char to start from
	 * @param endPos
	 *            The 0-based char to end at (exclusive)
	 * @param whichFont
	 *            The font we want the width from
	 * @return The string glyph width
	 */
	public static int measureWidth(byte[] str, int startPos, int endPos,
			int whichFont) {
		int totalWidth = 0;
		char tempChar;

		// The loop covers positions startPos to endPos - 1.
		for (int i = startPos - 1; ++i < endPos;) {

			tempChar = charAt(str, i);

			if (tempChar == ' ') {
				totalWidth += spaceWidths[whichFont];
			} else {
				int index = glyphIndex(tempChar , whichFont);

				if (index == -1) {
					// An unknown newline adds no width. Any other unknown character adds 5.
					if (tempChar != '\n') {
						totalWidth += 5;
						String dbgStr="!!! Char not found: "+tempChar+" !!!";
					}
					continue;
				}

				int width = totalWidth

				+ glyphData[fontIndexes[whichFont]][index][1];

				// If it goes left of 0

				if (glyphData[fontIndexes[whichFont]][index][2] < 0) {
					// Byte 2 is used here as a horizontal overlap: when negative it pulls the
					// glyph into the previous one.
					width += glyphData[fontIndexes[whichFont]][index][2];
				}

				// Negative right offset narrows the glyph

				if (glyphData[fontIndexes[whichFont]][index][3] < 0) {
					width += glyphData[fontIndexes[whichFont]][index][3];
				}

				// Spacing is added after every glyph, including the last, so the total carries one
				// trailing spacing.
				totalWidth = width + letterSpacing[whichFont];
			}
		}
		return totalWidth;
	}

	/**
	 * Finds the height of a glyph in the selected font.
	 * 
	 * @param whichFont
	 *            The font.
	 * @return The font height
	 */
	public static int fontHeight(int whichFont) {
		return fontHeights[fontIndexes[whichFont]];
	}

	/**
	 * Wraps the given text and fills up with marker indexes.
	 * 
	 * @param text
	 *            The text to wrap
	 * @param markerIndexes
	 *            An array to store the information about each embedded image
	 * @param lineWidth
	 *            The max size in pixels of the line
	 * @param whichFont
	 *            The font to use
	 * @return The indexes of each line in the byte array
	 */
	public static int[] wrapText(byte[] text, int[][] markerIndexes,
			int lineWidth, int whichFont) {

		int length = text.length;

		int addedLines = 0;

		// Every line end is a byte position, so text.length entries (at least 3) leave room for
		// every added line.
		int[] lineEnds = (length < 3 ? new int[3] : new int[length]);

		addedLines++;

		lineEnds[0] = 0;

		int addedMarkers = 0;

		int lastMarker = 0;

		int lastMarkerNo = -1;

		char tempChar;

		int lastGap = 0;
		
		for (int i = -1; ++i < length;) {

			tempChar = charAt(text, i);

			// Markers have the form ^digits^. Only 11 are recorded (slots 0 to 10), so
			// markerIndexes needs at least 11 rows. After that, '^' is an ordinary character.
			if ('^' == tempChar && lastMarkerNo < 10) // This is start char

			{
				addedMarkers++;

				lastMarkerNo++;

				markerIndexes[lastMarkerNo] = new int[5];

				// Marker row layout: [0] number, [1] line, [2] position of the opening '^', [3]
				// pixel width, [4] length in bytes. Length starts at 2 for the carets, and each
				// digit adds 1, so "^12^" gives [0]=12, [4]=4.
				markerIndexes[lastMarkerNo][4] = 2;

				// The line from which the marker is measured
				markerIndexes[lastMarkerNo][1] = addedLines - 1;

				markerIndexes[lastMarkerNo][3] = 0;

				markerIndexes[lastMarkerNo][2] = i;

				markerIndexes[lastMarkerNo][0] = 0;

				int k = i;
				// A closing '^' is required, or the scan runs past the end of the text. The byte
				// after the opening caret is always taken as a digit.
				tempChar = charAt(text, ++k);

				do {
					markerIndexes[lastMarkerNo][4]++;

					// Accumulate the marker number
					markerIndexes[lastMarkerNo][0] = markerIndexes[lastMarkerNo][0]
							* 10 + (tempChar - 48);

					tempChar = charAt(text, ++k);
				} while ('^' != tempChar);

				Resources.setStyle(markerIndexes[lastMarkerNo][0], false);

				markerIndexes[lastMarkerNo][3] = Resources.getWidth(
						Resources.spriteOf(markerIndexes[lastMarkerNo][0]),
						Resources.getFrameIndex(markerIndexes[lastMarkerNo][0]));

				i = k;

				// Moves i past the closing caret so the next character is checked below, unless the
				// caret ends the text.
				if (i + 1 < length)
					tempChar = charAt(text, ++i);
				
			}
			
			if (// This is an upper case font
				fontIndexes[whichFont]==3 || fontIndexes[whichFont]==1 || fontIndexes[whichFont]==2)
			{
				// The caller's array is changed in place for real fonts 1, 2 and 3.
				tempChar=Character.toUpperCase(tempChar);
				setCharAt(text,tempChar,i);			
			}

			if (tempChar == '\n' || tempChar == ' ') { // If it's a space or line end

				int segmentStart = lineEnds[addedLines - 1];

				int totalWidth = 0;

				// Accounts for markers

				for (int j = 0; j < addedMarkers; j++) {
					// Measures the text between markers, skips each marker's bytes, and adds the
					// marker's pixel width instead.
					int[] marker = markerIndexes[lastMarker + j];
					totalWidth += measureWidth(text, segmentStart, marker[2], whichFont);
					segmentStart = marker[2] + marker[4];
					totalWidth += marker[3];
				}

				totalWidth += measureWidth(text, segmentStart, i, whichFont);

				// If it next word will go outside the bounds

				if (totalWidth > lineWidth) {
					if (0 != addedMarkers) { // If there any markers check if
												// all the markers fit on the
												// last line

						if (lastGap < markerIndexes[lastMarker + addedMarkers
								- 1][2]) {
							// When the last marker lies after the last space, the scan will parse
							// it again from lastGap, so its slot is given back.
							lastMarker += addedMarkers - 1;
							lastMarkerNo--;
						} else {
							lastMarker += addedMarkers;
						}
						addedMarkers = 0;
					}
					
					if (lastGap > lineEnds[addedLines - 1]) // if the last space > current line start
					{
						// Breaks at the last space. The loop increment resumes the scan at
						// lastGap.
						lineEnds[addedLines++] = lastGap; // That previous space is now the line end and set this line to end in the last space
						
						i = lastGap - 1;// this is the scan coord now
					} else // else the word is bigger than a linewidth
					{

						// The word is longer than a whole line, so it is split: i moves on until
						// the width reaches lineWidth, then steps back one so the line fits.
						i = lineEnds[addedLines - 1] + 1;

						// Gets the number of characters that fill a line

						while (true) {
							if (measureWidth(text, lineEnds[addedLines - 1], i, whichFont) < lineWidth) {
								i++;
							} else {
								break;
							}
						}

						i--;

						lineEnds[addedLines++] = i;

						// Sets the next line start

						i--;

					}

				} else {

					// A newline ends the line even when the text fits, and the next line counts
					// only its own markers.
					if (tempChar == '\n') {
						lineEnds[addedLines++] = i;
						lastMarker += addedMarkers;
						addedMarkers = 0;
					}
				}

				if (tempChar == ' ') {

					lastGap = i;

				}
			}

			// At the last byte the remaining text is flushed. If it fits, length becomes the final
			// end; otherwise i moves back and the scan continues.
			if (i == length - 1) // if is the lines end
			{
				// Measured as at a space, with each marker's pixel width in place of its bytes.
				int segmentStart = lineEnds[addedLines - 1];

				int totalWidth = 0;

				for (int j = 0; j < addedMarkers; j++) {
					int[] marker = markerIndexes[lastMarker + j];
					totalWidth += measureWidth(text, segmentStart, marker[2], whichFont);
					segmentStart = marker[2] + marker[4];
					totalWidth += marker[3];
				}

				totalWidth += measureWidth(text, segmentStart, length, whichFont);

				if (totalWidth > lineWidth) {
					if (0 != addedMarkers) {
						// As at a space: a marker after the last space is parsed again, so its
						// slot is given back.
						if (lastGap < markerIndexes[lastMarker + addedMarkers - 1][2]) {
							lastMarker += addedMarkers - 1;
							lastMarkerNo--;
						} else {
							lastMarker += addedMarkers;
						}
						addedMarkers = 0;
					}
					if (lastGap > lineEnds[addedLines - 1]) // if the last space > current line start
					{
						lineEnds[addedLines++] = lastGap; // That previous space is now the line end and set this line to end in the last space
						
						i = lastGap - 1;// this is the scan coord now
					} else // else the word is bigger than a line width

					{

						i = lineEnds[addedLines - 1] + 1;

						// Gets the number of characters that fill a line

						while (true) {
							if (measureWidth(text, lineEnds[addedLines - 1], i, whichFont) < lineWidth) {
								i++;
							} else {
								break;
							}
						}

						i--;

						// Sets the next line start

						lineEnds[addedLines++] = i;
						
						i--;

					}
				} else {
					lineEnds[addedLines++] = length;
				}

			}

		}

		// Trims the result to the lines actually added. The first entry is always 0.
		int[] returnVal = new int[addedLines];

		System.arraycopy(lineEnds, 0, returnVal, 0, addedLines);

		return returnVal;
	}

	/**
	 * Drops the char from the byte array into a char
	 * 
	 * @param text
	 *            The byte array
	 * @param pos
	 *            The pos of the byte (0-based)
	 * @return The char itself
	 */
	public static char charAt(byte[] text, int pos) {
		// Reads the byte as unsigned, 0 to 255, so -23 becomes 233.
		return (text[pos] < 0 ? ((char) (text[pos] + 256)) : (char) text[pos]);
	}

	/**
	 * Sets the char enbeded in the byte array
	 * 
	 * @param text
	 *            The byte array
	 * @param c
	 *            The char
	 * @param i
	 *            The pos in the byte array
	 */
	public static void setCharAt(byte[] text, char c, int i) {
		// Keeps only the low 8 bits of c.
		text[i] = (byte)c;
	}
	
	/**
	 * Draws a glyph, or a placeholder box for a negative glyph index.
	 * 
	 * @param glyph
	 *            The index of the glyph
	 * @param startX
	 *            The X coord for this glyph
	 * @param startY
	 *            The Y coord for this glyph
	 * @param g
	 *            The graphics context
	 * @param whichFont
	 *            The font we want
	 */
	public static void drawGlyph(int glyph, int startX, int startY,
			Graphics g, int whichFont) {
		// A negative index draws a red box 4 pixels wide and one font height tall.
		if (glyph < 0) {
			g.setColor(0xff0000);
			g
					.fillRect(startX, startY, 4, TextPainter
							.fontHeight(whichFont));
		} else {
			Image fontImage = Resources
			.getImage(fontImageCodes[whichFont]);

			for (int i = -1; ++i < glyphData[fontIndexes[whichFont]][glyph][0];) {
				// Each region is packed into 40 bits after the 4-byte glyph header
				int offset = i * 8 * 5 + 32;

				// Region fields: source x (10 bits), source y (10), width - 1 (5), height - 1 (5),
				// dest x offset (5), dest y offset (5). Region sizes therefore run from 1 to 32.
				g.drawRegion(fontImage, 
						BinaryUtil.readBits(10, glyphData[fontIndexes[whichFont]][glyph], offset), 
						BinaryUtil.readBits(10, glyphData[fontIndexes[whichFont]][glyph], offset+10), 
						BinaryUtil.readBits(5, glyphData[fontIndexes[whichFont]][glyph], offset+20) + 1, 
						BinaryUtil.readBits(5, glyphData[fontIndexes[whichFont]][glyph], offset+25) + 1,  
						0,
						startX
								+ BinaryUtil.readBits(5, glyphData[fontIndexes[whichFont]][glyph], offset+30),
						startY
								+ BinaryUtil.readBits(5, glyphData[fontIndexes[whichFont]][glyph], offset+35),
								Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Draws a byte array int a graphics context.
	 * 
	 * @param text
	 *            The text
	 * @param x
	 *            The X coord
	 * @param y
	 *            The Y coord
	 * @param g
	 *            The graphics context
	 * @param whichFont
	 *            The font to use
	 */
	public static void drawText(byte[] text, int x, int y, Graphics g, int whichFont) {
		drawTextAt(text, 0, text.length, x, y, g, whichFont);
	}

	/**
	 * Draws the characters of a byte array between two positions.
	 */
	public static void drawTextAt(byte[] text, int start, int end, int x, int y,
			Graphics g, int whichFont) {
		
		Image fontImage = Resources
		.getImage(fontImageCodes[whichFont]);
		
		// Without a font image, only the literal "null" is drawn.
		if (fontImage==null)
		{
			g.drawString("null",x,y,Graphics.LEFT|Graphics.TOP);
			
			return;
		}
		int widthSoFar = 0;

		char tempChar;

		// Draws bytes from start to end - 1.
		for (int i = start - 1; ++i < end;) {

			tempChar = charAt(text, i);

			// A newline draws nothing and does not advance.
			if (tempChar == '\n') {
				continue;
			}

			if (tempChar == ' ') {
				widthSoFar += spaceWidths[whichFont];
			} else {

				int index = glyphIndex(tempChar, whichFont);

				if (index == -1) {

					drawGlyph(index, widthSoFar + x, y, g, whichFont);

					widthSoFar += 5;

					continue;
				}

				// The negative overlap is skipped for the first character so the text never starts
				// left of x.
				if (glyphData[fontIndexes[whichFont]][index][2] < 0 && i != start) {
					widthSoFar += glyphData[fontIndexes[whichFont]][index][2];
				}

				drawGlyph(index, widthSoFar + x, y, g, whichFont);

				widthSoFar += glyphData[fontIndexes[whichFont]][index][1];

				if (glyphData[fontIndexes[whichFont]][index][3] < 0) {
					widthSoFar += glyphData[fontIndexes[whichFont]][index][3];
				}

				widthSoFar += letterSpacing[whichFont];
			}
		}
	}
}
