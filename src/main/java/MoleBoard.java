/*
 * Runs six falling pieces, each in its own column with its own number key, which the player knocks
 * back upward before they reach the bottom. update starts all six falling. Each getDirtyRegion
 * call is one physics step: it moves the pieces, bounces any that reach the top, swaps slots on
 * every third bounce, stops those at the bottom and adds score while EventBus lock 75 holds. Index
 * i ties key i+1, frame i of image 103 and row i of every array together.
 */
import javax.microedition.lcdui.Graphics;

public final class MoleBoard extends RefreshingView
{
    /**
     * Per piece: 0 is the column x, 1 is y within bounds, and 2 and 3 centre frame i of image 103
     * on image 99.
     */
    private int[][] positions;
    private int[] subPixel;
    /**
     * Vertical velocity, 1024 per pixel per step, positive downward.
     */
    private int[] speeds;
    /**
     * Terminal downward speed; each hit raises it by 20.
     */
    private int[] restY;
    /**
     * Acceleration per step: 150 when falling, -800 while braking after a bounce, and 0 before
     * update or once stopped at the bottom.
     */
    private int[] phases;
    private int[] flashTimers;
    private int imageHeight;

    /**
     * Counts top bounces by any piece; it resets after every third one.
     */
    private int hitCount = 0;
    private int flashOffset;

    public MoleBoard( Rect bounds )
    {
        super( bounds );
        init();
    }

    private void init()
    {
        subPixel = new int[6];
        speeds = new int[6];
        restY = new int[6];
        phases = new int[6];
        flashTimers = new int[6];
        positions = new int[6][4];
        byte[] order = new byte[6];
        for ( int i = 0; i < order.length; order[i] = (byte)i++ );
        order = GameConfig.shuffleBytes( order );
        // Columns sit 15 px in from each side at even spacing, and the shuffled order gives each
        // piece a distinct column.
        int pitch = ( bounds.width - 30 ) / 6;
        int imageWidth = Resources.getWidth( 99 );
        imageHeight = Resources.getHeight( 99 );
        for ( int i = 0; i < 6; i++ )
        {
            positions[i][0] = 15 + order[i] * pitch;
            positions[i][1] = 40;
            // Centres frame i of image 103 over image 99; >> binds looser than -, so this is
            // (imageWidth - frameWidth) / 2.
            positions[i][2] = imageWidth - Resources.getWidth( 103, i ) >> 1;
            positions[i][3] = imageHeight - Resources.getHeight( 103, i ) >> 1;
        }
        order = GameConfig.shuffleBytes( order );
        for ( int i = 0; i < 6; i++ )
            restY[i] = 250 + 30 * order[i];

        flashOffset = Resources.getWidth( 99 ) - Resources.getWidth( 102 ) >> 1;
        for ( int i = 0; i < 6; i++ ) bindKey( (byte)( 1 + i ) );
    }

    public final void update()
    {
        for ( int i = 0; i < 6; i++ )
            phases[i] = 150;
    }

    public final void paint( Graphics g )
    {
        for ( int i = 0; i < 6; i++ )
        {
            if ( flashTimers[i] > 0 )
            {
                // The flash runs down per paint rather than per step, so it lasts six repaints.
                --flashTimers[i];
                g.setColor( 14314024 );
                g.fillRect( bounds.x, bounds.y, bounds.width, 3 );
                g.drawImage( Resources.getImage( 102 ), bounds.x + positions[i][0] + flashOffset, bounds.y, 20 );
            }
            g.drawImage( Resources.getImage( 99 ), bounds.x + positions[i][0], bounds.y + 3 + positions[i][1], 20 );
            SpriteRenderer.draw( g, Resources.getImage( 103 ), Resources.frames[103][i], bounds.x + positions[i][0] + positions[i][2], bounds.y + 3 + positions[i][1] + positions[i][3] );
        }
    }

    public final Rect getDirtyRegion()
    {
        boolean dirty = false;
        for ( int i = 0; i < 6; i++ )
        {
            if ( phases[i] != 0 )
            {
                // At terminal speed the piece just advances. Otherwise acceleration applies and is
                // capped at restY, and braking hands back to falling once speed drops to restY.
                if ( speeds[i] == restY[i] )
                    subPixel[i] += speeds[i];
                else
                {
                    int oldSpeed = speeds[i];
                    speeds[i] += phases[i];
                    if ( speeds[i] <= restY[i] && phases[i] == -800 )
                    {
                        phases[i] = 150;
                        speeds[i] = restY[i];
                    }
                    else if ( speeds[i] > restY[i] && phases[i] == 150 )
                        speeds[i] = restY[i];
                    // Averages the old and new speed for this step's distance.
                    subPixel[i] += speeds[i] + oldSpeed >> 1;
                }
                // The piece moves only after a whole pixel has built up downward, while any
                // negative total passes. The shift floors, so -300 moves it up 1 px and leaves
                // 724.
                if ( subPixel[i] > 0 && ( subPixel[i] & 0xFFFFFC00 ) != 0 || subPixel[i] < 0 && ~( subPixel[i] & 0x3FF ) != 0 )
                {
                    positions[i][1] += subPixel[i] >> 10;
                    subPixel[i] &= 1023;
                    if ( positions[i][1] <= 0 )
                    {
                        flashTimers[i] = 6;
                        positions[i][1] = 0;
                        subPixel[i] = 0;
                        // The bounce sends the piece down at 8000, and braking of -800 per step
                        // brings it to restY within ten steps.
                        speeds[i] = 8000;
                        phases[i] = -800;
                        ++hitCount;
                        if ( hitCount == 3 )
                        {
                            hitCount = 0;
                            // Every third hit this mole trades places with another slot.
                            int r = 6 - countActive();
                            // Picks a random stopped slot if one exists; otherwise it picks a
                            // random slot other than i.
                            int j = -1;
                            if ( r > 0 )
                            {
                                r = RandomSource.nextInt( r );
                                for ( int k = 0; k < 6; k++ )
                                    if ( phases[k] == 0 && --r < 0 )
                                    {
                                        j = k;
                                        break;
                                    }
                            }
                            else
                            {
                                if ( ( r = RandomSource.nextInt( 5 ) ) >= i ) ++r;
                                j = r;
                            }
                            // Exchanges every per-slot value, so key j+1 and frame j now drive the
                            // piece that just bounced.
                            int[] position = positions[i];
                            positions[i] = positions[j];
                            positions[j] = position;
                            r = subPixel[i];
                            subPixel[i] = subPixel[j];
                            subPixel[j] = r;
                            r = speeds[i];
                            speeds[i] = speeds[j];
                            speeds[j] = r;
                            r = restY[i];
                            restY[i] = restY[j];
                            restY[j] = r;
                            r = phases[i];
                            phases[i] = phases[j];
                            phases[j] = r;
                            r = flashTimers[i];
                            flashTimers[i] = flashTimers[j];
                            flashTimers[j] = r;
                        }
                    }
                    else if ( positions[i][1] >= bounds.height - 3 )
                    {
                        phases[i] = 0;
                        // Event 77 fires once two or fewer pieces are still moving.
                        if ( countActive() <= 2 ) EventBus.markUsed( 77 );
                    }
                    dirty = true;
                }
            }
        }
        if ( EventBus.isLocked( 75 ) )
        {
            int k = countActive();
            // In the first 40 seconds two fewer points are given per moving mole, which can give
            // zero or a negative amount.
            if ( GameConfig.ticks <= 40 )
                RefreshingView.addScore( k - 2 );
            else RefreshingView.addScore( k );
        }
        if ( dirty ) return bounds;
        else return null;
    }

    private int countActive()
    {
        int count = 0;
        for ( int i = 0; i < 6; i++ )
            if ( phases[i] != 0 ) ++count;
        return count;
    }

    public final void handleKey( byte keyName )
    {
        if ( keyName < 1 || keyName >= 7 ) return;
        int j = keyName - 1;
        // Only a falling piece, with acceleration 150 and downward speed, can be hit; a braking or
        // rising piece is ignored.
        if ( phases[j] <= 0 || speeds[j] <= 0 ) return;
        else
        {
            // Acceleration is 150 here, so the kick is -3000, which gravity cancels in 20 steps.
            speeds[j] = -20 * phases[j];
            restY[j] += 20;
            return;
        }
    }

    public final void dispose()
    {
        for ( int i = 0; i < 6; i++ ) unbindKey( (byte)( 1 + i ) );
    }
}
