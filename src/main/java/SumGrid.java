/*
 * Runs a 5x5 number puzzle: a cursor walks the grid and adds each cell's value to a running total,
 * aiming to reach a zero target cell with the total at zero. handleKey only buffers a key. Each
 * getDirtyRegion call first checks for an ended board, then applies one move, scores used-up
 * cells, and marks event 77 when the board ends. paint shows the cell values, the signed total at
 * the cursor and the target marker.
 */
import javax.microedition.lcdui.Graphics;

public final class SumGrid extends RefreshingView
{
    private int gridX;
    private int gridY;
    private int cellWidth;
    private int cellHeight;
    private int selectorWidth;
    private int selectorHeight;
    private int markerWidth;
    private int markerHeight;
    private int fontSize = 8;
    private byte pendingMove = -1;
    private byte runningTotal;
    private byte[] cellValues;
    /**
     * Times each cell was entered; at 3 the cell is used up and its text is hidden.
     */
    private byte[] cellUsed;
    private byte cursorIndex;
    private byte targetIndex;
    private byte completedCount = 0;

    public SumGrid( Rect bounds )
    {
        super( bounds );
        cursorIndex = 0;
        cellWidth = Resources.getWidth( 123, 0 );
        cellHeight = Resources.getHeight( 123, 0 );
        selectorWidth = Resources.getWidth( 123, 2 );
        selectorHeight = Resources.getHeight( 123, 2 );
        markerWidth = Resources.getWidth( 123, 3 );
        markerHeight = Resources.getHeight( 123, 3 );
        // Centres five cells with 2 px gaps: with a width of 176 and a cell width of 30, (178 -
        // 160) >> 1 places the grid 9 px in.
        gridX = bounds.x + ( ( bounds.width + 2 ) - ( cellWidth + 2 ) * 5 >> 1 );
        gridY = bounds.y + ( ( bounds.height + 2 ) - ( cellHeight + 2 ) * 5 >> 1 );
        shuffleValues();
        placeTarget();
        // The start cell's value counts once, but its use count stays 0.
        runningTotal = cellValues[0];
        bindKey( (byte)14 );
        bindKey( (byte)15 );
        bindKey( (byte)13 );
        bindKey( (byte)12 );
    }

    public final void dispose()
    {
        unbindKey( (byte)14 );
        unbindKey( (byte)15 );
        unbindKey( (byte)13 );
        unbindKey( (byte)12 );
    }

    public final void paint( Graphics g )
    {
        for ( int i = 0; i < 25; i++ )
        {
            int x = gridX + ( cellWidth + 2 ) * ( i % 5 );
            int y = gridY + ( cellHeight + 2 ) * ( i / 5 );
            SpriteRenderer.draw( g, Resources.getImage( 123 ), Resources.frames[123][0], x, y );
            byte[] txt;
            if ( i == cursorIndex )
            {
                SpriteRenderer.draw( g, Resources.getImage( 123 ), Resources.frames[123][1], x, y );
                // The selector is centred on the cell's top-left corner and shows the total's
                // sign, while the cell shows its magnitude.
                int sx = x - selectorWidth / 2;
                int sy = y - selectorHeight / 2;
                SpriteRenderer.draw( g, Resources.getImage( 123 ), Resources.frames[123][2], sx, sy );
                txt = Glyphs.intToDecimal( Math.abs( runningTotal ) );
                byte sign = (byte)( runningTotal >= 0 ? '+' : '-' );
                TextPainter.drawText( Glyphs.charToBytes( (char)sign ), sx + ( selectorWidth - TextPainter.charWidth( (char)sign, fontSize ) ) / 2, sy + ( selectorHeight - TextPainter.fontHeight( fontSize ) ) / 2, g, fontSize );
            }
            else txt = Glyphs.intToDecimal( cellValues[i] );
            if ( i == targetIndex )
                SpriteRenderer.draw( g, Resources.getImage( 123 ), Resources.frames[123][3], x + ( cellWidth - markerWidth ) / 2, y + ( cellHeight - markerHeight ) / 2 );
            else if ( 3 > cellUsed[i] || i == cursorIndex )
                TextPainter.drawText( txt, x + ( cellWidth - TextPainter.stringWidth( txt, fontSize ) ) / 2, y + ( cellHeight - TextPainter.fontHeight( fontSize ) ) / 2, g, fontSize );
        }
    }

    public final void handleKey( byte keyName )
    {
        // Keys arriving between steps overwrite each other, so only the last one moves the cursor.
        pendingMove = keyName;
    }

    public final void update() {}

    public final Rect getDirtyRegion()
    {
        // Reaching the target is detected on the step after the move, which then awards the bonus.
        if ( cursorIndex == targetIndex )
        {
            RefreshingView.addScore( GameConfig.bonusScore );
            EventBus.markUsed( 77 );
            return null;
        }
        else if ( completedCount == 24 && runningTotal != 0 )
        {
            EventBus.markUsed( 77 );
            return null;
        }
        int delta = 0;
        switch ( pendingMove )
        {
            case 12:
                if ( 5 <= cursorIndex ) delta = -5;
                break;
            case 13:
                if ( 20 > cursorIndex ) delta = 5;
                break;
            case 14:
                if ( 0 != cursorIndex % 5 ) delta = -1;
                break;
            case 15:
                // Blocks moving right from the last column: cursor 9 gives 5*(1+1)-1 = 9.
                if ( cursorIndex != 5 * ( cursorIndex / 5 + 1 ) - 1 ) delta = 1;
                break;
            default:
                break;
        }
        pendingMove = -1;
        if ( 0 != delta )
        {
            cursorIndex += delta;
            // A cell other than the target can be stepped on three times before it is used up.
            if ( 3 > cellUsed[cursorIndex] && cursorIndex != targetIndex )
            {
                ++cellUsed[cursorIndex];
                // Adding at most 9 after the ±99 check keeps the byte total within -108..108.
                runningTotal += cellValues[cursorIndex];
                if ( 3 == cellUsed[cursorIndex] )
                {
                    ++completedCount;
                    RefreshingView.addScore( 3 );
                }
            }
            // The target may only be entered with a total of zero.
            if ( cursorIndex == targetIndex && runningTotal != 0 )
            {
                // Entering the target added nothing, so stepping back needs no undo.
                cursorIndex -= delta;
                return null;
            }
            else if ( -99 > runningTotal || 99 < runningTotal )
            {
                EventBus.markUsed( 77 );
                return null;
            }
            else
            {
                // If the total has one sign and no unused cell of the other sign remains, the
                // total can't return to zero.
                int negatives = 0;
                int positives = 0;
                for ( int i = 0; i < 25; i++ )
                {
                    if ( cellUsed[i] < 3 )
                    {
                        if ( cellValues[i] > 0 ) ++positives;
                        else if ( cellValues[i] < 0 ) ++negatives;
                    }
                }
                if ( ( runningTotal > 0 && negatives == 0 ) || ( runningTotal < 0 && positives == 0 ) )
                    EventBus.markUsed( 77 );
                return bounds;
            }
        }
        return null;
    }

    private void shuffleValues()
    {
        cellUsed = new byte[25];
        cellValues = new byte[25];
        int negativeCount = 0;
        int positiveCount = 0;
        for ( int i = 0; i < cellValues.length; i++ )
        {
            cellValues[i] = (byte)( RandomSource.nextInt( 9 ) + 1 );
            byte sign;
            // Each sign is capped at 12 of 25 cells, so the split is always 12 and 13 before the
            // target is placed.
            if ( negativeCount == cellValues.length / 2 ) sign = 1;
            else if ( positiveCount == cellValues.length / 2 ) sign = 0;
            else sign = (byte)RandomSource.nextInt( 2 );
            if ( sign == 0 )
            {
                cellValues[i] *= -1;
                ++negativeCount;
            }
            else ++positiveCount;
        }
    }

    private void placeTarget()
    {
        // Target row and column are each 2 to 4; for example, draws of 0 and 1 give 5*2 + 2 + 1 =
        // 13.
        targetIndex = (byte)( 5 * ( RandomSource.nextInt( 3 ) + 2 ) + 2 + RandomSource.nextInt( 3 ) );
        cellValues[targetIndex] = 0;
    }
}
