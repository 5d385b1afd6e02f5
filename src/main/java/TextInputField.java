/*
 * Edits one line of text with phone-style multi-tap: digit keys map to groups of characters,
 * pressing the same key again replaces the pending character with the next choice, and a commit
 * timeout or another key fixes it. inputMode bits filter what a key offers (1 letters, 2 digits, 4
 * space, 8 other symbols) and turn on word capitalisation (16) and refusal of a leading '0' (32).
 * Fields chain through prevCtrl and nextCtrl: deleting at the start or typing into a full field
 * moves focus and forwards the key. Focus binds the keys and takes a repeating caret timer and a
 * one-shot commit timer from ResourcePool, released again when focus is lost or on dispose. paint
 * scrolls the visible range so the caret stays inside the bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInputField extends ControlSprite
{
    public TextInputField(Rect bounds, byte font, int maxLength, int keyMask, boolean showCaret, byte align)
    {
        super(bounds);
        inputMode = keyMask;
        this.showCaret = showCaret;
        length = 0;
        fontId = font;
        // Capacity is fixed at maxLength; length counts the characters in use.
        textBuffer = new byte[maxLength];
        alignment = align;
        kind = 6;
    }

    public TextInputField(Rect bounds, byte font, int maxLength, byte[] initialText, int keyMask, boolean showCaret, byte align)
    {
        super(bounds);
        inputMode = keyMask;
        this.showCaret = showCaret;
        length = 0;
        alignment = align;
        fontId = font;
        textBuffer = new byte[maxLength];
        kind = 6;
        // Text longer than maxLength is ignored entirely, leaving the field empty.
        if (initialText != null && initialText.length <= maxLength)
        {
            for (int i = 0; i < initialText.length; i++)
            {
                // Each byte is converted with Glyphs.byteToChar, unlike setText, which copies
                // bytes as they are.
                TextPainter.setCharAt(textBuffer, Glyphs.byteToChar(initialText[i]), i);
            }
            length = initialText.length;
            // charPos starts at 0, so the caret ends up after the initial text.
            charPos += length;
        }
    }

    /**
     * Binds the digit keys plus delete (14, 19), the case toggle (70), the caret blink and commit
     * codes (48, 49) and 11, which maps to the ' #' group.
     */
    private void bindKeys()
    {
        for (int i = 0; i <= 9; i++)
        {
            bindKey((byte) i);
        }
        bindKey((byte) 19);
        bindKey((byte) 14);
        bindKey((byte) 15);
        bindKey((byte) 49);
        bindKey((byte) 70);
        bindKey((byte) 48);
        bindKey((byte) 11);
    }

    private void unbindKeys()
    {
        for (int i = 0; i <= 9; i++)
        {
            unbindKey((byte) i);
        }
        unbindKey((byte) 19);
        unbindKey((byte) 14);
        unbindKey((byte) 15);
        unbindKey((byte) 49);
        unbindKey((byte) 70);
        unbindKey((byte) 48);
        unbindKey((byte) 11);
    }

    public final void setText(byte[] text)
    {
        // Null clears the field and longer text is cut to capacity, so 12 bytes into a 10-byte
        // field keep the first 10.
        length = text == null ? 0 : (text.length > textBuffer.length ? textBuffer.length : text.length);
        if (length > 0)
        {
            System.arraycopy(text, 0, textBuffer, 0, length);
        }
        // Both the caret and the end of the visible range move to the end of the new text, and the
        // range starts over from the first character.
        endPos = charPos = length;
        tailPos = 0;
        dirty = true;
    }

    public final byte[] getText()
    {
        // Returns a new array holding only the used part, so changing it leaves the field as it
        // is.
        byte[] text = new byte[length];
        if (length > 0)
        {
            System.arraycopy(textBuffer, 0, text, 0, length);
        }
        return text;
    }

    /**
     * Reads the text as an unsigned decimal, expecting every byte to be an ASCII digit; empty text
     * gives 0.
     */
    public final int getIntValue()
    {
        int value = 0;
        for (int i = 0; i < length; i++)
        {
            // Walks from the last character, multiplying each digit by 10 once per position: "305"
            // gives 5 + 0*10 + 3*100 = 305.
            int digit = textBuffer[length - i - 1] - 48; // '0'
            for (int j = 0; j < i; j++)
            {
                digit *= 10;
            }
            value += digit;
        }
        return value;
    }

    @Override
    public final void paint(Graphics g)
    {
        // Scroll the visible range [tailPos, endPos) so the caret stays inside the bounds
        caretOffset = TextPainter.measureWidth(textBuffer, tailPos, charPos, fontId);
        if (caretOffset + 2 <= bounds.width && endPos >= charPos)
        {
            // Caret left of the window, or a deletion left endPos past the text: step the start
            // back one and trim the end until the range fits and lies within the text.
            if (charPos < tailPos || endPos > length)
            {
                if (tailPos > 0)
                {
                    tailPos--;
                }
                while (TextPainter.measureWidth(textBuffer, tailPos, endPos, fontId) + 2 > bounds.width || endPos > length)
                {
                    endPos--;
                }
            }
            else if (TextPainter.measureWidth(textBuffer, 0, length, fontId) + 2 <= bounds.width)
            {
                tailPos = 0;
                endPos = length;
            }
        }
        else
        {
            // Caret past the right edge: pin the end at the caret and advance the start until it
            // fits. With 8-pixel characters, width 50 and the caret at 10 after 10 characters,
            // tailPos rises to 4, showing characters 4 to 9 in 48 + 2 pixels.
            if (endPos < length)
            {
                endPos = charPos;
            }
            while (TextPainter.measureWidth(textBuffer, tailPos, endPos, fontId) + 2 > bounds.width)
            {
                tailPos++;
            }
        }
        textWidth = TextPainter.measureWidth(textBuffer, tailPos, endPos, fontId);
        // Alignment 1 centres the visible text; any other value aligns it left.
        int textX = bounds.x + (alignment == 1 ? ((bounds.width - textWidth) >> 1) : 0);
        int caretX = textX + TextPainter.measureWidth(textBuffer, tailPos, charPos, fontId);
        // Centres the font vertically in the bounds.
        int fontOffY = (bounds.height - TextPainter.fontHeight(fontId)) >> 1;
        TextPainter.drawTextAt(textBuffer, tailPos, endPos, textX, bounds.y + fontOffY, g, fontId);
        // The caret shows only while focused, enabled and in the visible half of the blink.
        if (cursorVisible && showCaret && focused)
        {
            g.setColor(0);
            g.fillRect(caretX, bounds.y + fontOffY, 2, TextPainter.fontHeight(fontId));
        }
        dirty = false;
    }

    /**
     * Maps keys 1 to 9 to keyLetters rows 0 to 8, key 0 to row 10 and key 11 to row 11; any other
     * key gives -1. The result is also kept in index.
     */
    private int mapKeyToIndex(int keyCode)
    {
        index = -1;
        switch (keyCode)
        {
            case 0:
                index = 10;
                break;
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 3:
                index = 2;
                break;
            case 4:
                index = 3;
                break;
            case 5:
                index = 4;
                break;
            case 6:
                index = 5;
                break;
            case 7:
                index = 6;
                break;
            case 8:
                index = 7;
                break;
            case 9:
                index = 8;
                break;
            case 11:
                index = 11;
                break;
            default:
                index = -1;
                break;
        }
        return index;
    }

    /**
     * Keeps only the key's characters allowed by inputMode: for row 1 ("abc2") mode 1 gives "abc",
     * mode 2 gives "2" and mode 3 gives "abc2".
     */
    private String getLetters(int keyIndex)
    {
        String letters = "";
        if (keyIndex == -1)
        {
            return "";
        }
        int strLen;
        if ((strLen = keyLetters[keyIndex].length()) == 0)
        {
            return "";
        }
        for (int i = 0; i < strLen; i++)
        {
            char c = keyLetters[keyIndex].charAt(i);
            if ((inputMode & 1) != 0 && Glyphs.isLetter((byte) c))
            {
                letters = new StringBuffer().append(letters).append(c).toString();
            }
            if (c == ' ' && (inputMode & 4) != 0)
            {
                letters = new StringBuffer().append(letters).append(c).toString();
            }
            if ((inputMode & 2) != 0 && c >= 48 && c <= 57)
            {
                letters = new StringBuffer().append(letters).append(c).toString();
            }
            // Bit 8 admits characters that Glyphs does not class as special and that are not
            // digits.
            if ((inputMode & 8) != 0 && !Glyphs.isSpecial((byte) c) && (c < 48 || c > 57))
            {
                letters = new StringBuffer().append(letters).append(c).toString();
            }
        }
        return letters;
    }

    /**
     * Setting each handle to -1 after release keeps a later release from acting on a freed handle.
     */
    private void releaseTimers()
    {
        if (timerCommit >= 0)
        {
            ResourcePool.release(timerCommit);
            timerCommit = -1;
        }
        if (timer >= 0)
        {
            ResourcePool.release(timer);
            timer = -1;
        }
    }

    /**
     * Commits the pending character: newChar and the cleared lastIndex make the next press start a
     * new character even on the same key, the caret shows again and both timers run anew.
     */
    private void resetInput()
    {
        newChar = true;
        index = -1;
        lastIndex = -1;
        cursorVisible = true;
        ResourcePool.setEnabled(timer, true);
        restartCommitTimer();
        invalidate((byte) 50);
    }

    /**
     * Releases any pending commit timer before allocating a one-shot 1000 timer, so only one is
     * pending and each keystroke restarts the countdown; its 49 is the code handleKey treats as
     * commit.
     */
    private void restartCommitTimer()
    {
        if (timerCommit >= 0)
        {
            ResourcePool.release(timerCommit);
        }
        timerCommit = ResourcePool.allocate(1000, 49, false);
        ResourcePool.start(timerCommit);
    }

    @Override
    public final void handleKey(byte keyCode)
    {
        char ch;
        // An unfocused field only hides its caret.
        if (!focused)
        {
            cursorVisible = false;
            dirty = false;
        }
        else
        {
            // Key 70 flips manual uppercase unless bit 16 capitalises words; it then falls through
            // and maps to no key row.
            if (keyCode == 70 && (inputMode & 16) == 0)
            {
                uppercase = !uppercase;
            }
            // 48, the blink timer's code, toggles the caret.
            if (keyCode == 48)
            {
                cursorVisible = !cursorVisible;
                invalidate((byte) 50);
            }
            else if (keyCode == 49)
            {
                resetInput();
            }
            else if (keyCode == 14 || keyCode == 19)
            {
                dirty = true;
                // Deleting at the start commits, gives focus to prevCtrl with its caret at its
                // end, and forwards the key so the delete happens there.
                if (charPos <= 0)
                {
                    resetInput();
                    focusPrevious();
                    if (prevCtrl != null)
                    {
                        prevCtrl.handleKey(keyCode);
                    }
                    return;
                }
                // Deletion happens only in modes with letters or digits.
                if ((inputMode & 1) != 0 || (inputMode & 2) != 0)
                {
                    // In no-leading-zero mode, deleting the first character is refused when the
                    // second is '0', since '0' would then lead.
                    if ((inputMode & 32) != 0 && charPos == 1 && length > 1 && textBuffer[1] == 48)
                    {
                        return;
                    }
                    // With word capitalisation, deleting a space joins the next word to the
                    // previous one, so its capital is lowered first.
                    if ((inputMode & 16) != 0 && TextPainter.charAt(textBuffer, charPos - 1) == 32 && charPos < length)
                    {
                        ch = TextPainter.charAt(textBuffer, charPos);
                        TextPainter.setCharAt(textBuffer, Character.toLowerCase(ch), charPos);
                    }
                    // Shifts the tail left over the deleted character: "ab cd" with the caret at 3
                    // becomes "abcd" with the caret at 2.
                    for (int i = charPos; i != length; i++)
                    {
                        textBuffer[i - 1] = textBuffer[i];
                    }
                    charPos--;
                    length--;
                    // A character that now starts the text or follows a space is capitalised.
                    if ((inputMode & 16) != 0)
                    {
                        if (charPos == 0 || TextPainter.charAt(textBuffer, charPos - 1) == 32)
                        {
                            ch = TextPainter.charAt(textBuffer, charPos);
                            TextPainter.setCharAt(textBuffer, Character.toUpperCase(ch), charPos);
                        }
                    }
                    resetInput();
                }
            }
            else
            {
                if ((index = mapKeyToIndex(keyCode)) != -1)
                {
                    // The same key again while its character is pending cycles that character in
                    // place.
                    if (index == lastIndex)
                    {
                        if (letters.length() > 1)
                        {
                            if (!newChar)
                            {
                                // Same key pressed again: cycle through its letters
                                letterIndex = (letterIndex + 1) % letters.length();
                                char letter = letters.charAt(letterIndex);
                                // The pending character sits at charPos - 1, so it starts a word
                                // when charPos is 1 or the one before it is a space.
                                if ((uppercase || (inputMode & 16) != 0 && (charPos == 1 || TextPainter.charAt(textBuffer, charPos - 2) == 32))
                                    && letter >= 97 && letter <= 122)
                                {
                                    // Adding 65504 wraps char arithmetic to subtract 32, turning
                                    // 'a' (97) into 'A' (65).
                                    letter += 65504;
                                }
                                TextPainter.setCharAt(textBuffer, letter, charPos - 1);
                                // Cycling to a space starts a new word, so the following character
                                // is capitalised.
                                if (letter == 32 && (inputMode & 16) != 0 && charPos < length)
                                {
                                    ch = TextPainter.charAt(textBuffer, charPos);
                                    TextPainter.setCharAt(textBuffer, Character.toUpperCase(ch), charPos);
                                }
                                cursorVisible = false;
                                restartCommitTimer();
                                invalidate((byte) 50);
                                return;
                            }
                            // Committed or single-choice keys fall through and insert a new
                            // character, so in digits-only mode every press of key 2 adds another
                            // '2'.
                            letterIndex = 0;
                        }
                    }
                    else
                    {
                        // A different key ends the pending character just by switching lastIndex.
                        letters = getLetters(index);
                        lastIndex = index;
                        letterIndex = 0;
                        // Full field: a one-character field is overwritten by moving the caret to
                        // 0 and dropping the length so the insert below replaces it; a longer full
                        // field passes the key to nextCtrl when the caret is at the end and
                        // otherwise ignores it.
                        if (length == textBuffer.length)
                        {
                            if (textBuffer.length == 1 && letters.length() > 0)
                            {
                                if ((inputMode & 32) != 0 && letters.charAt(0) == 48)
                                {
                                    return;
                                }
                                invalidate(layer);
                                charPos = 0;
                                length--;
                            }
                            else
                            {
                                if (charPos == length)
                                {
                                    focusNext();
                                    if (nextCtrl != null)
                                    {
                                        nextCtrl.handleKey(keyCode);
                                    }
                                }
                                return;
                            }
                        }
                    }
                    if (length < textBuffer.length && letters.length() > 0)
                    {
                        if ((inputMode & 32) != 0 && charPos == 0 && letters.charAt(0) == 48)
                        {
                            return;
                        }
                        // The insert builds a buffer of the same capacity: prefix, new character,
                        // then the old tail shifted right by one, whose dropped last byte is past
                        // length.
                        byte[] tempBuffer = new byte[textBuffer.length];
                        System.arraycopy(textBuffer, 0, tempBuffer, 0, charPos);
                        ch = letters.charAt(0);
                        if (uppercase || (inputMode & 16) != 0 && (charPos == 0 || TextPainter.charAt(textBuffer, charPos - 1) == 32))
                        {
                            if (ch >= 97 && ch <= 122)
                            {
                                ch += 65504;
                            }
                            // Lowering the character at the caret must happen in textBuffer before
                            // the tail is copied, so the word's old first letter loses its
                            // capital.
                            if ((inputMode & 16) != 0 && length > charPos)
                            {
                                char next = TextPainter.charAt(textBuffer, charPos);
                                TextPainter.setCharAt(textBuffer, Character.toLowerCase(next), charPos);
                            }
                        }
                        TextPainter.setCharAt(tempBuffer, ch, charPos);
                        System.arraycopy(textBuffer, charPos, tempBuffer, charPos + 1, textBuffer.length - (charPos + 1));
                        length++;
                        textBuffer = tempBuffer;
                        // A typed space capitalises the character after it in word mode.
                        if (ch == 32 && (inputMode & 16) != 0)
                        {
                            if (charPos + 1 < length)
                            {
                                ch = TextPainter.charAt(textBuffer, charPos + 1);
                                TextPainter.setCharAt(textBuffer, Character.toUpperCase(ch), charPos + 1);
                            }
                        }
                        restartCommitTimer();
                        // newChar false lets the next press of the same key cycle this character
                        // until the commit timer or another key fixes it.
                        newChar = false;
                        ResourcePool.setEnabled(timer, true);
                        cursorVisible = false;
                        charPos++;
                        // Filling the last slot moves focus on without forwarding the key.
                        if (length == textBuffer.length)
                        {
                            focusNext();
                        }
                        invalidate((byte) 50);
                    }
                    else if (length == textBuffer.length)
                    {
                        focusNext();
                        if (nextCtrl != null)
                        {
                            nextCtrl.handleKey(keyCode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves focus to prevCtrl with its caret after its last character; this field gives up its
     * keys and timers.
     */
    private void focusPrevious()
    {
        if (prevCtrl != null)
        {
            setFocused(false);
            prevCtrl.charPos = prevCtrl.length;
            prevCtrl.setFocused(true);
        }
    }

    /**
     * Moves focus to nextCtrl with its caret at its start.
     */
    private void focusNext()
    {
        if (nextCtrl != null)
        {
            setFocused(false);
            nextCtrl.charPos = 0;
            nextCtrl.setFocused(true);
        }
    }

    /**
     * Focus owns the key bindings and both timers.
     */
    public final void setFocused(boolean active)
    {
        focused = active;
        if (active)
        {
            bindKeys();
            cursorVisible = true;
            if (timer < 0)
                timer = ResourcePool.allocate(512, 48, true);
            restartCommitTimer();
            ResourcePool.start(timer);
        }
        else
        {
            cursorVisible = false;
            unbindKeys();
            releaseTimers();
        }
        invalidate((byte) 50);
    }

    /**
     * Empties the field by resetting the counters; bytes left in the buffer lie past length and
     * are not shown.
     */
    public final void clear()
    {
        length = 0;
        charPos = 0;
        tailPos = 0;
        endPos = 0;
        caretOffset = 0;
        textWidth = 0;
    }

    @Override
    public final void dispose()
    {
        unbindKeys();
        releaseTimers();
        nextCtrl = null;
        prevCtrl = null;
        textBuffer = null;
        letters = null;
    }

    /**
     * Bit set checked in getLetters and handleKey; both constructors replace this default.
     */
    private int inputMode = 1;
    private byte[] textBuffer;
    public byte fontId;
    public int length;
    /**
     * Choices cycled by each key row from mapKeyToIndex.
     */
    private static final String[] keyLetters = new String[]
    {
        "1.,", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*", ".0", " #"
    };
    /**
     * Row of the key pressed last; -1 after a commit so the same key starts a new character.
     */
    private int lastIndex = -1;
    private int index = -1;
    public byte alignment;
    public boolean focused = false;
    public boolean showCaret = true;
    private String letters = "";
    private boolean cursorVisible = true;
    private boolean newChar = true;
    public boolean uppercase = false;
    /**
     * The visible text is [tailPos, endPos), kept by paint.
     */
    private int tailPos = 0;
    private int endPos = 0;
    private int caretOffset = 0;
    /**
     * Caret index from 0 to length; neighbouring fields set it when focus moves.
     */
    public int charPos = 0;
    private int textWidth = 0;
    public TextInputField nextCtrl = null;
    public TextInputField prevCtrl = null;
    private int letterIndex = 0;
    /**
     * ResourcePool handles for the blink and commit timers, -1 when not held.
     */
    public int timer = -1;
    public int timerCommit = -1;
}
