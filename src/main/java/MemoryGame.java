/*
 * Runs a timed round on a two-by-four grid: each cell shows a picture and a value, and the player
 * moves a cursor and selects cells, scoring when the selected value equals askValue, which is
 * named by the text Resources.getText(305 + askValue). The constructor computes all layout once
 * from sprite and font sizes, and refresh() deals each round by shuffling values and pictures into
 * the cells. getDirtyRegion advances a tick counter that deals a new round after 100 ticks, or 10
 * ticks after a selection, while handleKey moves the cursor and marks cells selected. paint draws
 * unselected cells as picture and value and selected ones as a mark.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryGame extends RefreshingView
{
    public MemoryGame(Rect area)
    {
        super(area);
        // Binds select (65) and the four direction keys handled in handleKey; dispose unbinds the
        // same five.
        bindKey((byte) 65);
        bindKey((byte) 14);
        bindKey((byte) 15);
        bindKey((byte) 12);
        bindKey((byte) 13);
        gameTime = 0;

        // Every cell has the size of the frame decoded from 65654, the first entry of
        // cellImgFrames.
        cellWidth = Resources.getWidth(118, Resources.getFrameIndex(65654));
        cellHeight = Resources.getHeight(118, Resources.getFrameIndex(65654));

        int textWidth = Resources.getWidth(117, Resources.getFrameIndex(65653));
        // The prompt sprite is centred horizontally, and its height pushes the cue picture down
        // below it.
        promptX = bounds.x + (bounds.width - textWidth) / 2;
        promptY = Resources.getHeight(117, Resources.getFrameIndex(65653));

        int boardWidth = cellWidth * 4;
        int startXOffset = bounds.width - boardWidth - 0;
        // Centres the four-cell board: with width 176 and cells 40 wide the board spans 160 and
        // starts 8 pixels in.
        startXOffset >>= 1;
        int rowGap = 4;

        // Two rows of four cells, laid out from the bottom of the region upwards
        for (int row = 0; row < 2; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                cells[row][col][IDX_X] = bounds.x + startXOffset + cellWidth * col + 0 * col;
                // Row 0 sits two cell heights plus one rowGap above the bottom and row 1 one cell
                // height above it; with cells 30 high and bottom 200 the rows start at y 136 and
                // 170, leaving a 4 pixel gap.
                cells[row][col][IDX_Y] = bounds.bottom() - cellHeight * (2 - row) - rowGap * (2 - row - 1);
            }
        }

        // The cue picture is centred just under the prompt, and askY centres the font 9 question
        // text in a cell-high band at that spot.
        cueX = bounds.x + (bounds.width - cellWidth) / 2;
        cueY = bounds.y + promptY;
        askY = cueY + (cellHeight - TextPainter.fontHeight(9)) / 2;

        // Offsets centre a value in a cell: hOff vertically for font 5, zOff by the width of '0'
        // and oOff by the width of '1', which paint uses for value 1.
        hOff = (cellHeight - TextPainter.fontHeight(5)) / 2;
        zOff = (cellWidth - TextPainter.charWidth('0', 5)) / 2;
        oOff = (cellWidth - TextPainter.charWidth('1', 5)) / 2;

        // signOff and imgOff centre the two selected-cell marks inside a cell.
        signOffX = (cellWidth - Resources.getWidth(Resources.spriteOf(262182), Resources.getFrameIndex(262182))) / 2;
        signOffY = (cellHeight - Resources.getHeight(Resources.spriteOf(262182), Resources.getFrameIndex(262182))) / 2;

        imgOffX = (cellWidth - Resources.getWidth(88)) / 2;
        imgOffY = (cellHeight - Resources.getHeight(88)) / 2;

        refresh();
    }

    /**
     * Deals a round: resets the cursor, shuffles values onto the eight cells, shuffles again for
     * the pictures, picks the asked value and restarts the round timer.
     */
    private void refresh()
    {
        curRow = curCol = 0;
        byte[] vals = new byte[10];
        for (byte i = 0; i < 10; i++)
        {
            vals[i] = i;
        }
        // Only the first eight of the ten shuffled values reach the board, so two are left out
        // each round.
        byte[] shuffledVals = GameConfig.shuffleBytes(vals);
        for (int row = 0; row < 2; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                cells[row][col][IDX_VALUE] = shuffledVals[row * 4 + col];
            }
        }
        // Index 8 of the picture array is placed in no cell and becomes the cue picture.
        byte[] shuffledImgs = GameConfig.shuffleBytes(shuffledVals);
        for (int row = 0; row < 2; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                cells[row][col][IDX_IMG] = shuffledImgs[row * 4 + col];
            }
        }
        // The asked value is read from a cell of the grid, so the matching cell is on the board.
        askValue = cells[RandomSource.nextInt(2)][RandomSource.nextInt(4)][IDX_VALUE];
        cueImg = cellImgFrames[shuffledImgs[8]];

        // The question text is centred within a cell width starting at cueX.
        askX = cueX + (cellWidth - TextPainter.stringWidth(Resources.getText(305 + askValue), 9)) / 2;
        // Restarts the 100-tick round timeout checked in getDirtyRegion.
        lastTime = gameTime;
    }

    @Override
    public final void update()
    {
        CMIDlet.canvas.setSoftKeys(71, 79);
    }

    @Override
    public final void paint(Graphics g)
    {
        for (int row = 0; row < 2; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                // IDX_IMG -1 marks a cell already selected.
                if (cells[row][col][IDX_IMG] != -1)
                {
                    SpriteRenderer.draw(g, Resources.getImage(118), Resources.frames[118][Resources.getFrameIndex(cellImgFrames[cells[row][col][IDX_IMG]])], cells[row][col][IDX_X], cells[row][col][IDX_Y]);
                    // The value is offset by oOff for 1 and zOff otherwise; the picture's
                    // cellImgCharCounts entry goes in drawText's last argument, the slot where the
                    // question text passes font 9.
                    TextPainter.drawText(Glyphs.intToDecimal(RandomSource.abs(cells[row][col][IDX_VALUE])),
                            cells[row][col][IDX_X] + (cells[row][col][IDX_VALUE] != 1 ? zOff : oOff), cells[row][col][IDX_Y] + hOff, g, cellImgCharCounts[cells[row][col][IDX_IMG]]);
                }
                else
                {
                    // Selected cells show the sign sprite when they held the asked value and image
                    // 88 otherwise.
                    if (cells[row][col][IDX_VALUE] == askValue)
                    {
                        SpriteRenderer.draw(g, Resources.getImage(Resources.spriteOf(262182)), Resources.frames[Resources.spriteOf(262182)][Resources.getFrameIndex(262182)],
                                cells[row][col][IDX_X] + signOffX, cells[row][col][IDX_Y] + signOffY);
                    }
                    else
                    {
                        g.drawImage(Resources.getImage(88), cells[row][col][IDX_X] + imgOffX, cells[row][col][IDX_Y] + imgOffY, 20);
                    }
                }
            }
        }
        g.setColor(16774656);
        // Two nested rectangles make a 2-pixel cursor; width and height drop by one because
        // drawRect covers width plus one pixels.
        for (int i = 0; i < 2; i++)
        {
            g.drawRect(cells[curRow][curCol][IDX_X] + i, cells[curRow][curCol][IDX_Y] + i, cellWidth - (i << 1) - 1, cellHeight - (i << 1) - 1);
        }
        // Prompt, cue picture and question text are drawn after the board.
        SpriteRenderer.draw(g, Resources.getImage(117), Resources.frames[117][Resources.getFrameIndex(65653)], promptX, bounds.y);
        SpriteRenderer.draw(g, Resources.getImage(118), Resources.frames[118][Resources.getFrameIndex(cueImg)], cueX, cueY);
        TextPainter.drawText(Resources.getText(305 + askValue), askX, askY, g, 9);
    }

    @Override
    public final Rect getDirtyRegion()
    {
        // Each call is one tick; the whole area is returned, so every tick repaints.
        gameTime++;
        // After 100 ticks a new round is dealt unless a result is showing; refresh resets
        // lastTime, so this fires once per round.
        if (gameTime - lastTime >= 100)
        {
            if (!revealing)
            {
                refresh();
            }
        }
        // A selection shows its result for 10 ticks before the next round.
        if (revealing)
        {
            revealTimer--;
            if (revealTimer == 0)
            {
                refresh();
                revealing = false;
            }
        }
        return bounds;
    }

    @Override
    public final void handleKey(byte keyCode)
    {
        // Keys are ignored while a result is shown, but the view still repaints.
        if (!revealing)
        {
            switch (keyCode)
            {
                case 12: // up
                {
                    // Adding rows minus one then taking the modulus moves up with wrap-around: row
                    // 0 goes to 1.
                    curRow += 2 - 1;
                    curRow %= 2;
                    break;
                }
                case 13: // down
                {
                    curRow += 1;
                    curRow %= 2;
                    break;
                }
                case 14: // left
                {
                    // Same wrap for columns: column 0 goes to 3.
                    curCol += 4 - 1;
                    curCol %= 4;
                    break;
                }
                case 15: // right
                {
                    curCol += 1;
                    curCol %= 4;
                    break;
                }
                case 65:
                {
                    // Marks the cursor cell selected and starts the 10-tick reveal; a matching
                    // value scores 10.
                    cells[curRow][curCol][IDX_IMG] = -1;
                    revealing = true;
                    revealTimer = 10;
                    if (cells[curRow][curCol][IDX_VALUE] == askValue)
                    {
                        addScore(10);
                    }
                    break;
                }
            }
        }
        invalidate(layer);
    }

    @Override
    public final void dispose()
    {
        unbindKey((byte) 65);
        unbindKey((byte) 14);
        unbindKey((byte) 15);
        unbindKey((byte) 12);
        unbindKey((byte) 13);
    }

    /**
     * Picture codes indexed by a cell's IDX_IMG slot and by the cue picture.
     */
    private static final int[] cellImgFrames = new int[]
    {
        65654, 131190, 196726, 262262, 327798, 393334, 458870, 524406, 589942, 655478
    };
    /**
     * Passed per picture to drawText when a cell's value is drawn.
     */
    private static final int[] cellImgCharCounts = new int[]
    {
        12, 15, 17, 17, 15, 13, 16, 11, 12, 14
    };
    private int signOffX;
    private int signOffY;
    private int imgOffX;
    private int imgOffY;
    private int hOff;
    private int oOff;
    private int zOff;
    // Per-cell slots: screen position, image index (-1 once revealed) and value
    private static final int IDX_IMG = 2;
    private static final int IDX_X = 0;
    private static final int IDX_Y = 1;
    private static final int IDX_VALUE = 3;
    /**
     * Indexed by row, column and one of the IDX slots.
     */
    private int[][][] cells = new int[2][4][4];
    private int cellWidth;
    private int cellHeight;
    private int promptX;
    private int promptY;
    /**
     * Ticks counted in getDirtyRegion; lastTime holds the tick of the last refresh.
     */
    private int gameTime;
    private int lastTime;
    private int curRow;
    private int curCol;
    private boolean revealing;
    private int revealTimer;
    private int askValue;
    private int cueImg;
    private int cueX;
    private int cueY;
    private int askX;
    private int askY;
}
