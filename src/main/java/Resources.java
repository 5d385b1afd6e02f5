/*
 * Parses each text file into static tables. images.txt gives frame rectangles laid side by side,
 * and every sheet image is then painted as flat colour blocks. fonts.txt renders the phone's
 * system font into glyph atlases, which overwrite some of those sheets, and hands TextPainter a
 * packed glyph table. texts.txt, slots.txt and stages.txt fill the arrays the getters index.
 * loadBase must run before any getter, since all of them but getImage index its arrays without a
 * null check, and fonts load after images so that the atlases are not painted over.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's data, read at load from the plain text files in src/main/resources: images.txt (the
 * sheets and their frames), fonts.txt (the glyph fonts), texts.txt, slots.txt (the slot scripts),
 * stages.txt (each screen's slot types and flags) and sound0.mid to sound4.mid. Everything is
 * loaded at once by loadBase and stays resident.
 */
public final class Resources {
    // [sheet][frame] = {x, y, width, height} in the sheet's image.
    public static short[][][] frames;
    // [sheet][variant] = the sheet to use instead.
    public static int[][] variantTable;
    // [slot type][step] = {low, high} byte of the step's length in ms; 0 = never advances.
    public static byte[][][] stepTimes;
    /**
     * Only loadBase sets these, and it leaves one item of one loaded and no bytes.
     */
    public static int loadedBytes;
    public static int loadedItems;
    public static int totalBytes;
    public static int totalItems;

    // Image ids 0..155; variants 0..8.
    private static final int SHEETS = 156;
    private static final int VARIANTS = 9;
    /**
     * Indexed by sheet id; a sheet whose id is the low 16 bits of a font's image code holds that
     * font's atlas once fonts load.
     */
    private static Image[] images;
    private static short[] imageWidths;
    private static short[] imageHeights;
    /**
     * Indexed by text id; an id missing from texts.txt stays null, and getText turns that into an
     * empty array.
     */
    private static byte[][] texts;
    /**
     * The raw bytes of sound0.mid to sound4.mid, indexed by sound id.
     */
    private static byte[][] sounds;
    // [slot type][step][index] = item.
    private static int[][][][] slotItems;
    // [screen] = slot types to add (record 0) and {flags} (record 2).
    private static short[][] stageSlots;
    /**
     * One single-value array for each listed screen; screens not listed stay null.
     */
    private static short[][] stageFlags;
    /**
     * Shared by every unlisted screen, so callers must not write into them.
     */
    private static final short[] NO_SLOTS = new short[0];
    private static final short[] NO_FLAGS = new short[1];

    // Image codes: sheet | (frame + 1) << 16 | variant << 24; frame -1 is the whole image.
    public static Image getImage(int code) {
        if (code < 0 || images == null) {
            return null;
        }
        // Code 0x02030005 decodes to sheet 5, frame 3 - 1 = 2 and variant 2.
        int sheet = code & 0xFFFF;
        int variant = variantOf(code);
        // Variant 0, or a sheet or variant out of range, keeps the sheet as coded; loadImages
        // fills every table entry with the sheet itself.
        if (variant > 0 && sheet < SHEETS && variant < VARIANTS) {
            sheet = variantTable[sheet][variant];
        }
        // A sheet id of 156 or more gives null.
        return sheet < SHEETS ? images[sheet] : null;
    }
    public static int spriteOf(int code) { return code & 0xFFFF; }
    /**
     * Frame bits of 0 give -1, the whole image, which getWidth and getHeight accept.
     */
    public static int getFrameIndex(int code) { return ((code >>> 16) & 0xFF) - 1; }
    public static int variantOf(int code) { return (code >>> 24) & 0xFF; }
    public static int getWidth(int sheet, int frame) {
        return frame < 0 ? getWidth(sheet) : frames[sheet][frame][2];
    }
    public static int getHeight(int sheet, int frame) {
        return frame < 0 ? getHeight(sheet) : frames[sheet][frame][3];
    }
    public static int getWidth(int sheet) { return imageWidths[sheet]; }
    public static int getHeight(int sheet) { return imageHeights[sheet]; }
    public static Image loadImage(int sheet, byte state) { return getImage(sheet); }
    public static void releaseImage(int sheet, byte state) { }
    public static void load(int sheet) { }
    public static void unload(int sheet) { }
    public static void setStyle(int code, boolean keep) { }
    public static void playClip(int sheet) { }

    // A copy, because some callers upper-case the text in place.
    public static byte[] getText(int id) {
        // A negative, too large or unlisted id gives a new empty array, never null.
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return new byte[0];
        }
        byte[] text = new byte[texts[id].length];
        System.arraycopy(texts[id], 0, text, 0, text.length);
        return text;
    }
    public static byte[] getSoundData(byte type, int id) {
        // Only type 1 gives data; any other type, or an id outside 0..4, gives null.
        return type == 1 && id >= 0 && id < sounds.length ? sounds[id] : null;
    }

    // Slot scripts: steps of a slot type, items of a step, one item.
    public static int getCount(int type) {
        // Types outside the table give 0 steps; loadSlots makes at least 55 types, so every type
        // below 55 exists.
        return type >= 0 && type < slotItems.length ? slotItems[type].length : 0;
    }
    public static int getCount(int type, int step) {
        return step >= 0 && step < getCount(type) ? slotItems[type][step].length : 0;
    }
    /**
     * No bounds check: index must be below getCount(type, step), or the array access throws.
     */
    public static int[] getEntry(int type, int step, int index) { return slotItems[type][step][index]; }
    public static int itemType(int code) { return code; }
    public static ControlSprite create(int[] item) {
        // item[0] picks the kind: 3 comes from an L record, 4 from F and 5 from B. An E record
        // whose first number is 3, 4 or 5 is built the same way, and any other first number gives
        // null.
        switch (item[0]) {
            case 3:
                return new ImageWidget(item[1], item[2], item[3]);
            case 4:
                return new GradientBar(item[1], item[2], item[3], item[4], item[5]);
            case 5:
                return new ButtonSprite(item[1], item[2], item[3], item[4], item[5], (byte) item[6], (byte) item[7]);
        }
        return null;
    }
    public static boolean apply(ControlSprite widget, int[] item) {
        // The widget is cast to the class create builds for the same kind, so it must come from an
        // item of that kind or the cast throws; other kinds give false.
        switch (item[0]) {
            case 3:
                return ((ImageWidget) widget).setCell(item[1], item[2], item[3], (byte) -1);
            case 4:
                return ((GradientBar) widget).setBounds(item[1], item[2], item[3], item[4], item[5]);
            case 5:
                return ((ButtonSprite) widget).updateBounds(item[1], item[2], item[3], item[4], item[5], (byte) item[6], (byte) item[7]);
        }
        return false;
    }

    // Screen data: record 0 the slot types to add, record 2 {flags}.
    public static short[] getStageData(int screen, int record) {
        // A screen outside the table or absent from stages.txt gets the shared empty slots and the
        // single zero flag.
        boolean listed = screen >= 0 && screen < stageSlots.length && stageSlots[screen] != null;
        if (record == 0) {
            return listed ? stageSlots[screen] : NO_SLOTS;
        }
        // Any record other than 0 returns the flags, not only record 2.
        return listed ? stageFlags[screen] : NO_FLAGS;
    }

    /**
     * Loads everything: images, fonts, texts, sounds, slot scripts and stages, then sets up the
     * sound player. Runs once.
     */
    public static void loadBase() {
        // images is the first table loadImages creates, so any later call returns here.
        if (images != null) {
            return;
        }
        loadImages(readLines("/images.txt"));
        loadFonts(readLines("/fonts.txt"));
        loadTexts(readLines("/texts.txt"));
        // Exactly five sounds, sound0.mid to sound4.mid; a missing one throws from readFile.
        sounds = new byte[5][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = readFile("/sound" + i + ".mid");
        }
        loadSlots(readLines("/slots.txt"));
        loadStages(readLines("/stages.txt"));
        // Everything is in: the loading bar reads 100 %.
        loadedBytes = totalBytes = 0;
        loadedItems = totalItems = 1;

        new SoundPlayer();
        SoundPlayer.initVolumes();
        for (int i = 0; i < 5; i++) {
            SoundPlayer.loadClip(i);
        }
        // The default level until the saved one is applied.
        SoundPlayer.applyVolume(SoundPlayer.soundMode);
    }
    public static void loadExtra() { }
    public static void setChannel(int channel) { }
    public static void stopChannel(int channel) { }
    public static void clearChannels() { }
    public static void setMode(byte mode) { }
    public static void preload(int channel) { }
    public static void prepare(byte channel, int count) { }
    public static void stopAll() { }
    public static void startLoad() { }
    public static void endLoad() { }
    public static void resetFrame() { }
    public static boolean isFirstVisit(int screen) { return false; }
    public static boolean isBusy() { return false; }
    public static void selectStage(int episode) { }
    public static void enterStage(int episode) { }

    // ---- images.txt: "<sheet> <w>x<h>[*<count>] ..." = the sheet's frames, side by side ----

    private static void loadImages(String[] lines) {
        // Every table has one entry per sheet id 0..155.
        images = new Image[SHEETS];
        imageWidths = new short[SHEETS];
        imageHeights = new short[SHEETS];
        frames = new short[SHEETS][][];
        variantTable = new int[SHEETS][VARIANTS];
        // Identity mapping: each variant of a sheet resolves to the sheet itself.
        for (int sheet = 0; sheet < SHEETS; sheet++) {
            for (int v = 0; v < VARIANTS; v++) {
                variantTable[sheet][v] = sheet;
            }
        }
        // "7 20x10*3 8x8" gives frames (0,0,20,10), (20,0,20,10), (40,0,20,10) and (60,0,8,8) in a
        // 68x10 image.
        for (int n = 0; n < lines.length; n++) {
            String[] t = tokens(lines[n]);
            if (t.length == 0) {
                continue;
            }
            // The id must be 0..155 or the stores below throw; a later line for the same sheet
            // replaces the earlier one.
            int sheet = parseInt(t[0], "images.txt", n);
            Vector sizes = new Vector();
            for (int i = 1; i < t.length; i++) {
                String s = t[i];
                int count = 1;
                int star = s.indexOf('*');
                // Without a '*' the size counts once; "20x10*3" adds three frames.
                if (star >= 0) {
                    count = parseInt(s.substring(star + 1), "images.txt", n);
                    s = s.substring(0, star);
                }
                int x = s.indexOf('x');
                if (x < 0) {
                    throw new IllegalArgumentException("images.txt line " + (n + 1) + ": " + t[i]);
                }
                int[] size = { parseInt(s.substring(0, x), "images.txt", n), parseInt(s.substring(x + 1), "images.txt", n) };
                for (int c = 0; c < count; c++) {
                    sizes.addElement(size);
                }
            }
            short[][] f = new short[sizes.size()][];
            int width = 0;
            int height = 0;
            for (int i = 0; i < f.length; i++) {
                int[] size = (int[]) sizes.elementAt(i);
                // Every frame starts at y 0; the image is as tall as its tallest frame.
                f[i] = new short[] { (short) width, 0, (short) size[0], (short) size[1] };
                width += size[0];
                if (size[1] > height) {
                    height = size[1];
                }
            }
            frames[sheet] = f;
            imageWidths[sheet] = (short) width;
            imageHeights[sheet] = (short) height;
        }
        for (int sheet = 0; sheet < SHEETS; sheet++) {
            // Sheets not listed get one 16x16 frame.
            if (frames[sheet] == null || frames[sheet].length == 0) {
                frames[sheet] = new short[][] { { 0, 0, 16, 16 } };
                imageWidths[sheet] = 16;
                imageHeights[sheet] = 16;
            }
            // Every sheet is painted here, including those a font atlas later replaces.
            images[sheet] = drawSheet(sheet);
        }
    }

    // One flat colour a sheet, with a 1-pixel darker outline round each frame.
    private static Image drawSheet(int sheet) {
        Image image = Image.createImage(imageWidths[sheet], imageHeights[sheet]);
        Graphics g = image.getGraphics();
        int color = sheetColor(sheet);
        // Halves each channel; shifting first moves each channel's low bit into the next channel
        // down, and the mask clears it. 0xE62828 becomes 0x731414.
        int dark = (color >> 1) & 0x7F7F7F;
        for (int i = 0; i < frames[sheet].length; i++) {
            short[] f = frames[sheet][i];
            g.setColor(color);
            g.fillRect(f[0], f[1], f[2], f[3]);
            g.setColor(dark);
            // Width and height minus 1 keep the outline inside the frame.
            g.drawRect(f[0], f[1], f[2] - 1, f[3] - 1);
        }
        return image;
    }

    // Hues spread round the colour wheel by the sheet id, at full saturation and 90 % value.
    private static int sheetColor(int sheet) {
        // Consecutive ids step 137 degrees apart. Sheet 1 has hue 137, in sector 2 at 17 degrees,
        // so r = 40, g = 230 and b = 40 + 190 * 17 / 60 = 93, giving 0x28E65D.
        int hue = (sheet * 137) % 360;
        int max = 230;
        int min = 40;
        // rise climbs linearly from 40 to just under 230 across each 60-degree sector, and fall
        // drops the same way.
        int rise = min + (max - min) * (hue % 60) / 60;
        int fall = max - (max - min) * (hue % 60) / 60;
        int r, g, b;
        switch (hue / 60) {
            case 0: r = max; g = rise; b = min; break;
            case 1: r = fall; g = max; b = min; break;
            case 2: r = min; g = max; b = rise; break;
            case 3: r = min; g = fall; b = max; break;
            case 4: r = rise; g = min; b = max; break;
            default: r = max; g = min; b = fall; break;
        }
        return r << 16 | g << 8 | b;
    }

    // ---- fonts.txt: "<real font> <S|M|L> <plain|bold> <colour> <outline colour or -1>" ----

    private static void loadFonts(String[] lines) {
        for (int n = 0; n < lines.length; n++) {
            String[] t = tokens(lines[n]);
            if (t.length == 0) {
                continue;
            }
            // Blank and comment-only lines are skipped above, and any other line must have exactly
            // five words.
            if (t.length != 5) {
                throw new IllegalArgumentException("fonts.txt line " + (n + 1));
            }
            int real = parseInt(t[0], "fonts.txt", n);
            // Any size word other than L or M gives small, and any style other than bold gives
            // plain.
            int size = t[1].equals("L") ? Font.SIZE_LARGE : t[1].equals("M") ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
            int style = t[2].equals("bold") ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            // The first logical font of this real font names its atlas (always with variant 0).
            int logical = 0;
            // A real font id missing from TextPainter.fontIndexes runs the index past the end and
            // throws.
            while (TextPainter.fontIndexes[logical] != real) {
                logical++;
            }
            // The low 16 bits of the image code name the sheet whose flat image the atlas
            // replaces.
            buildFont(logical, TextPainter.fontImageCodes[logical] & 0xFFFF, Font.getFont(Font.FACE_SYSTEM, style, size),
                    parseInt(t[3], "fonts.txt", n), parseInt(t[4], "fonts.txt", n));
        }
    }

    /**
     * Draws the printable ASCII characters 33..126 with the phone's font into the atlas image of
     * the sheet, and loads the glyph table (TextPainter.loadFont's byte format, one region a glyph)
     * for the logical font. The atlas stays under 512 pixels each way.
     */
    private static void buildFont(int logical, int sheet, Font font, int color, int outlineColor) {
        int first = 33;
        int count = 94;
        // pad is the outline width: one pixel when there is an outline colour, else none.
        int pad = outlineColor != -1 ? 1 : 0;
        int fontHeight = font.getHeight();
        int maxWidth = 0;
        for (int i = 0; i < count; i++) {
            maxWidth = Math.max(maxWidth, font.charWidth((char) (first + i)));
        }
        // Each glyph is drawn black on white at (2, 1) in a scratch image; its ink becomes coverage.
        int sw = maxWidth + 4;
        // The glyph sits at x 2 and y 1, leaving free pixels on each side for the outline and for
        // the neighbour sampling below.
        int sh = fontHeight + 2;
        Image scratch = Image.createImage(sw, sh);
        Graphics sg = scratch.getGraphics();
        sg.setFont(font);
        int[] pixels = new int[sw * sh];
        int[][] coverage = new int[count][];
        int[] widths = new int[count];
        // top and bottom cover the ink of all glyphs together, so every cell shares one height and
        // one baseline.
        int top = sh;
        int bottom = -1;
        for (int i = 0; i < count; i++) {
            char c = (char) (first + i);
            widths[i] = font.charWidth(c);
            sg.setColor(0xFFFFFF);
            sg.fillRect(0, 0, sw, sh);
            sg.setColor(0);
            sg.drawChar(c, 2, 1, Graphics.TOP | Graphics.LEFT);
            scratch.getRGB(pixels, 0, sw, 0, 0, sw, sh);
            coverage[i] = new int[sw * sh];
            for (int p = 0; p < pixels.length; p++) {
                int px = pixels[p];
                // Ink is 255 minus the mean channel: white gives 0 and black 255; anything 16 or
                // below is dropped as background.
                int ink = 255 - (((px >> 16) & 0xFF) + ((px >> 8) & 0xFF) + (px & 0xFF)) / 3;
                if (ink > 16) {
                    coverage[i][p] = ink;
                    top = Math.min(top, p / sw);
                    bottom = Math.max(bottom, p / sw);
                }
            }
        }
        // Rows without ink in any glyph are cut off; the outline adds one pixel round the ink.
        top = Math.max(0, top - pad);
        // With fontHeight 12 (sh 14), ink on rows 2..11 and pad 1, top becomes 1 and the height
        // min(12, 13) - 1 + 1 = 12.
        int cellHeight = Math.min(bottom + pad, sh - 1) - top + 1;
        int[] cellX = new int[count];
        int[] cellY = new int[count];
        int x = 0;
        int y = 0;
        int atlasWidth = 0;
        for (int i = 0; i < count; i++) {
            int w = widths[i] + 2 * pad;
            // A glyph that would pass x 500 starts a new row one cell height down, which keeps x
            // within the 10-bit field written below.
            if (x + w > 500) {
                x = 0;
                y += cellHeight;
            }
            cellX[i] = x;
            cellY[i] = y;
            x += w;
            atlasWidth = Math.max(atlasWidth, x);
        }
        int atlasHeight = y + cellHeight;
        int[] atlas = new int[atlasWidth * atlasHeight];
        for (int i = 0; i < count; i++) {
            int w = widths[i] + 2 * pad;
            for (int row = 0; row < cellHeight; row++) {
                for (int col = 0; col < w; col++) {
                    // Cell column 0 maps to scratch column 2 with no outline, or to column 1, just
                    // left of the glyph, with one.
                    int sx = col + 2 - pad;
                    int sy = row + top;
                    int a = coverage[i][sy * sw + sx];
                    int o = 0;
                    if (pad > 0) {
                        // The outline coverage is the strongest coverage in the 3x3 block around
                        // the pixel, the pixel included, which widens the ink by one pixel.
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                int nx = sx + dx;
                                int ny = sy + dy;
                                if (nx >= 0 && ny >= 0 && nx < sw && ny < sh) {
                                    o = Math.max(o, coverage[i][ny * sw + nx]);
                                }
                            }
                        }
                    }
                    // The result goes into the atlas cell at (cellX, cellY), offset by row and
                    // column.
                    atlas[(cellY[i] + row) * atlasWidth + cellX[i] + col] = blend(color, a, outlineColor, o);
                }
            }
        }
        // The true flag keeps the alpha of each blended pixel, so the untouched background of the
        // atlas is transparent.
        images[sheet] = Image.createRGBImage(atlas, atlasWidth, atlasHeight, true);
        // One frame covers the whole atlas; the glyph table below holds each glyph's place in it.
        frames[sheet] = new short[][] { { 0, 0, (short) atlasWidth, (short) atlasHeight } };
        imageWidths[sheet] = (short) atlasWidth;
        imageHeights[sheet] = (short) atlasHeight;

        // u8 glyph count, u8 height; per glyph a 2-byte header (0, advance:9, regions:6), the char
        // code (u16), and one 40-bit region (x:10, y:10, w-1:5, h-1:5, dx:5, dy:5).
        byte[] data = new byte[2 + count * 9];
        data[0] = (byte) count;
        data[1] = (byte) cellHeight;
        // Starts at bit 16, after the count and height bytes.
        int bit = 16;
        for (int i = 0; i < count; i++) {
            int w = widths[i] + 2 * pad;
            BinaryUtil.writeBits(0, 1, data, bit);
            // The advance leaves the outline's right column under the next glyph's left one.
            BinaryUtil.writeBits(w - pad, 9, data, bit + 1);
            BinaryUtil.writeBits(1, 6, data, bit + 10);
            BinaryUtil.writeBits(first + i, 16, data, bit + 16);
            BinaryUtil.writeBits(cellX[i], 10, data, bit + 32);
            BinaryUtil.writeBits(cellY[i], 10, data, bit + 42);
            // The 5-bit fields store size minus 1, so they fit cells of 1 to 32 pixels.
            BinaryUtil.writeBits(w - 1, 5, data, bit + 52);
            BinaryUtil.writeBits(cellHeight - 1, 5, data, bit + 57);
            // Zero offsets place the region at the glyph's own origin.
            BinaryUtil.writeBits(0, 5, data, bit + 62);
            BinaryUtil.writeBits(0, 5, data, bit + 67);
            bit += 72;
        }
        TextPainter.loadFont(data, logical, 0);
    }

    // The glyph colour at coverage a over the outline colour at coverage o, as ARGB.
    private static int blend(int color, int a, int outlineColor, int o) {
        // The outline shows only where the glyph does not: a = 0, o = 255 gives pure outline
        // colour, and a = 128, o = 255 gives under = 127 and alpha 255.
        int under = o * (255 - a) / 255;
        int alpha = a + under;
        // No coverage at all gives a fully transparent pixel.
        if (alpha == 0) {
            return 0;
        }
        int argb = alpha << 24;
        // Shifts 0, 8 and 16 handle blue, green and red; each channel is the coverage-weighted
        // mean of the two colours, so it never exceeds 255.
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = ((color >> shift) & 0xFF) * a + ((outlineColor >> shift) & 0xFF) * under;
            argb |= (c / alpha) << shift;
        }
        return argb;
    }

    // ---- texts.txt: "<id> <text>", with \n for a line break and \\ for a backslash ----

    private static void loadTexts(String[] lines) {
        // Starts with room for ids 0..377 and grows when a higher id appears.
        texts = new byte[378][];
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            // Only a '#' at the start of a line makes a comment; a '#' later on stays in the text,
            // as this parser does not use tokens.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int space = line.indexOf(' ');
            // A line without a space is an id with an empty text.
            int id = parseInt(space < 0 ? line : line.substring(0, space), "texts.txt", n);
            String text = space < 0 ? "" : line.substring(space + 1);
            if (id >= texts.length) {
                byte[][] grown = new byte[id + 1][];
                System.arraycopy(texts, 0, grown, 0, texts.length);
                texts = grown;
            }
            // Escapes only shorten the text, so its length is enough.
            byte[] bytes = new byte[text.length()];
            int length = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // A backslash followed by anything other than n or a backslash, or one at the very
                // end, is kept as it is.
                if (c == '\\' && i + 1 < text.length()) {
                    char next = text.charAt(i + 1);
                    if (next == 'n' || next == '\\') {
                        c = next == 'n' ? '\n' : '\\';
                        i++;
                    }
                }
                // Keeps the low 8 bits; readLines builds chars from single bytes, so each byte
                // comes back unchanged.
                bytes[length++] = (byte) c;
            }
            texts[id] = new byte[length];
            System.arraycopy(bytes, 0, texts[id], 0, length);
        }
    }

    // ---- slots.txt: "slot <type>", "step <ms>", items "B x y w h text font align" (a body),
    // "F x y w h color" (a bar), "L x y sheet frame" (an icon), "E n ..." (raw), "repeat <n>" ----

    private static void loadSlots(String[] lines) {
        // [type] = Vector of steps; a step is Object[] { Integer ms, Vector items }.
        Vector types = new Vector();
        // steps stays null until the first slot line, and items until the first step line.
        Vector steps = null;
        Vector items = null;
        for (int n = 0; n < lines.length; n++) {
            String[] t = tokens(lines[n]);
            if (t.length == 0) {
                continue;
            }
            String key = t[0];
            // A repeated slot type replaces that type's earlier steps; types grows with null
            // entries for the ids skipped.
            if (key.equals("slot")) {
                int type = parseInt(t[1], "slots.txt", n);
                if (types.size() <= type) {
                    types.setSize(type + 1);
                }
                steps = new Vector();
                types.setElementAt(steps, type);
                // Item lines need a step line of the new slot first.
                items = null;
                continue;
            }
            if (steps == null) {
                throw new IllegalArgumentException("slots.txt line " + (n + 1) + ": no slot");
            }
            if (key.equals("step")) {
                items = new Vector();
                steps.addElement(new Object[] { new Integer(parseInt(t[1], "slots.txt", n)), items });
                continue;
            }
            if (key.equals("repeat")) {
                // The copies share the step's items, so the step ends here.
                if (items == null) {
                    throw new IllegalArgumentException("slots.txt line " + (n + 1) + ": no step");
                }
                // "repeat 2" after a step adds two more references to the same entry, giving three
                // steps.
                Object last = steps.lastElement();
                for (int i = parseInt(t[1], "slots.txt", n); i > 0; i--) {
                    steps.addElement(last);
                }
                items = null;
                continue;
            }
            if (items == null) {
                throw new IllegalArgumentException("slots.txt line " + (n + 1) + ": no step");
            }
            // Every field is a number, hex with 0x included.
            int[] v = new int[t.length - 1];
            for (int i = 0; i < v.length; i++) {
                v[i] = parseInt(t[i + 1], "slots.txt", n);
            }
            int[] item;
            // "L 10 20 7 2" becomes { 3, 10, 20, 0x30007 }: sheet 7 with frame 2 + 1 in bits 16
            // and up, which getFrameIndex reads back as 2; B and F keep their values in order
            // after the kind.
            if (key.equals("B") && v.length == 7) {
                item = new int[] { 5, v[0], v[1], v[2], v[3], v[4], v[5], v[6] };
            } else if (key.equals("F") && v.length == 5) {
                item = new int[] { 4, v[0], v[1], v[2], v[3], v[4] };
            } else if (key.equals("L") && v.length == 4) {
                item = new int[] { 3, v[0], v[1], v[2] | (v[3] + 1) << 16 };
            } else if (key.equals("E")) {
                // An E item keeps its numbers as given, the first being the kind that create and
                // apply read.
                item = v;
            } else {
                throw new IllegalArgumentException("slots.txt line " + (n + 1) + ": " + lines[n]);
            }
            items.addElement(item);
        }
        // Types without a slot line, and those below 55 that never appear, get zero steps.
        int typeCount = Math.max(55, types.size());
        slotItems = new int[typeCount][][][];
        stepTimes = new byte[typeCount][][];
        for (int type = 0; type < typeCount; type++) {
            Vector s = type < types.size() ? (Vector) types.elementAt(type) : null;
            int stepCount = s == null ? 0 : s.size();
            slotItems[type] = new int[stepCount][][];
            stepTimes[type] = new byte[stepCount][];
            for (int step = 0; step < stepCount; step++) {
                Object[] entry = (Object[]) s.elementAt(step);
                int ms = ((Integer) entry[0]).intValue();
                Vector v = (Vector) entry[1];
                // 1000 ms is stored as low byte 0xE8 and high byte 0x03; only 0..65535 survive the
                // two bytes.
                stepTimes[type][step] = new byte[] { (byte) ms, (byte) (ms >> 8) };
                slotItems[type][step] = new int[v.size()][];
                // Each step's items are copied into an array of its own, while repeated steps
                // share the same item arrays.
                v.copyInto(slotItems[type][step]);
            }
        }
    }

    // ---- stages.txt: "<screen> <flags> [slot type ...]" ----

    private static void loadStages(String[] lines) {
        // Room for screens 0..57, grown when a higher screen appears.
        stageSlots = new short[58][];
        stageFlags = new short[58][];
        for (int n = 0; n < lines.length; n++) {
            String[] t = tokens(lines[n]);
            if (t.length == 0) {
                continue;
            }
            if (t.length < 2) {
                throw new IllegalArgumentException("stages.txt line " + (n + 1));
            }
            int screen = parseInt(t[0], "stages.txt", n);
            if (screen >= stageSlots.length) {
                short[][] grown = new short[screen + 1][];
                System.arraycopy(stageSlots, 0, grown, 0, stageSlots.length);
                stageSlots = grown;
                grown = new short[screen + 1][];
                System.arraycopy(stageFlags, 0, grown, 0, stageFlags.length);
                stageFlags = grown;
            }
            // The flags are one value; a line with only a screen and flags gives an empty slot
            // list.
            stageFlags[screen] = new short[] { (short) parseInt(t[1], "stages.txt", n) };
            stageSlots[screen] = new short[t.length - 2];
            for (int i = 2; i < t.length; i++) {
                stageSlots[screen][i - 2] = (short) parseInt(t[i], "stages.txt", n);
            }
        }
    }

    // ---- reading ----

    private static byte[] readFile(String name) {
        // A resource missing from the class path throws.
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("missing resource " + name);
        }
        byte[] buffer = new byte[4096];
        int length = 0;
        try {
            // The buffer doubles as soon as it fills, so each read has room; the loop ends when
            // read returns -1 at the end of the stream.
            for (int read; (read = in.read(buffer, length, buffer.length - length)) > 0;) {
                length += read;
                if (length == buffer.length) {
                    byte[] grown = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
            }
            in.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read " + name);
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        return data;
    }

    // The file's lines, one byte a character, without the line ends.
    private static String[] readLines(String name) {
        byte[] data = readFile(name);
        Vector lines = new Vector();
        int start = 0;
        // Running i up to data.length ends a last line that has no newline.
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                int end = i;
                // Drops the carriage return of a CRLF line end.
                if (end > start && data[end - 1] == '\r') {
                    end--;
                }
                // An empty piece after the final newline is dropped, while blank lines in between
                // are kept: "a\nb\n" gives two lines and an empty file none.
                if (i < data.length || end > start) {
                    char[] chars = new char[end - start];
                    for (int j = 0; j < chars.length; j++) {
                        // Each byte becomes a char 0..255; no charset decoding.
                        chars[j] = (char) (data[start + j] & 0xFF);
                    }
                    lines.addElement(new String(chars));
                }
                start = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // The words of a line, split at spaces and tabs; '#' starts a comment.
    private static String[] tokens(String line) {
        // Unlike loadTexts, a '#' anywhere cuts off the rest of the line.
        if (line.indexOf('#') >= 0) {
            line = line.substring(0, line.indexOf('#'));
        }
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            // The end of the line counts as a blank, so the last word is closed.
            boolean blank = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (blank && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            } else if (!blank && start < 0) {
                start = i;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    // A decimal number, or hexadecimal after 0x; an optional leading minus.
    private static int parseInt(String s, String file, int line) {
        try {
            // "-0x10" parses as -16: the sign is taken off first, then the 0x prefix.
            boolean negative = s.startsWith("-");
            if (negative) {
                s = s.substring(1);
            }
            // Hex values above 0x7FFFFFFF overflow Integer.parseInt and fail like any bad number.
            int value = s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
            return negative ? -value : value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(file + " line " + (line + 1) + ": " + s);
        }
    }
}
