import javax.microedition.lcdui.Graphics;

/**
 * Nine spots in a 3x3 grid, one for each of the keys 1..9 as they lie on the keypad. Items fade
 * in at random spots, stay a while and fade out again; the spot's key catches the item. A good
 * item scores 5; catching a bad one, or letting a good one fade away, costs one of three lives,
 * and losing the last ends the round. Sheet 115 holds frames 0..3, the good item from faint to
 * full, and frames 4..7, the bad item the same way.
 */
public final class FadeSprite extends RefreshingView
{
    // Frames per fade step; an item takes four steps to fade in and four to fade out.
    private static final int STEP = 6;
    // Frames since each item appeared; -1 marks an empty spot.
    private int[] ages = new int[9];
    /**
     * Frames from appearing to the end of the fade out.
     */
    private int[] lifetimes = new int[9];
    private boolean[] bad = new boolean[9];
    private int[] spotX = new int[9];
    private int[] spotY = new int[9];
    private int cellWidth;
    private int cellHeight;
    private int spawnTick = 0;
    private int lives = 3;

    public FadeSprite( Rect bounds )
    {
        super( bounds );
        cellWidth = Resources.getWidth( 115, 0 );
        cellHeight = Resources.getHeight( 115, 0 );
        // Centres 3 cells with 4 px gaps; the + 4 removes the trailing gap.
        int startX = bounds.x + ( ( bounds.width + 4 ) - ( cellWidth + 4 ) * 3 >> 1 );
        int startY = bounds.y + ( ( bounds.height + 4 ) - ( cellHeight + 4 ) * 3 >> 1 );
        for ( int i = 0; i < 9; i++ )
        {
            ages[i] = -1;
            spotX[i] = startX + ( cellWidth + 4 ) * ( i % 3 );
            spotY[i] = startY + ( cellHeight + 4 ) * ( i / 3 );
        }
        // Keys 1..9 map to spots 0..8 in handleKey.
        for ( int i = 1; i <= 9; i++ ) bindKey( (byte)i );
    }

    public final void dispose()
    {
        for ( int i = 1; i <= 9; i++ ) unbindKey( (byte)i );
    }

    public final void update() {}

    public final void paint( Graphics g )
    {
        g.setColor( 8421504 );
        for ( int i = 0; i < 9; i++ )
        {
            g.drawRect( spotX[i] - 1, spotY[i] - 1, cellWidth + 1, cellHeight + 1 );
            if ( ages[i] >= 0 )
            {
                // Fade step 0..3: up over the first four steps of the item's life, down over the
                // last four.
                int step = Math.min( 3, Math.min( ages[i], lifetimes[i] - 1 - ages[i] ) / STEP );
                SpriteRenderer.draw( g, Resources.getImage( 115 ), Resources.frames[115][( bad[i] ? 4 : 0 ) + step], spotX[i], spotY[i] );
            }
        }
        // The lives left, as dots in the top left corner.
        g.setColor( 16711680 );
        for ( int i = 0; i < lives; i++ )
            g.fillArc( bounds.x + 2 + i * 8, bounds.y + 2, 6, 6, 0, 360 );
    }

    public final void handleKey( byte keyName )
    {
        // After the last life keys are ignored.
        if ( lives == 0 || keyName < 1 || keyName > 9 ) return;
        int i = keyName - 1;
        if ( ages[i] < 0 ) return;
        ages[i] = -1;
        if ( bad[i] ) loseLife();
        else RefreshingView.addScore( 5 );
        invalidate( layer );
    }

    public final Rect getDirtyRegion()
    {
        if ( lives == 0 ) return null;
        // Items stay shorter and come faster after 30 and after 60 seconds.
        int hold = GameConfig.ticks < 30 ? 50 : GameConfig.ticks < 60 ? 30 : 15;
        // New items come every 35, 25 or 17 frames and live 98, 78 or 63.
        if ( ++spawnTick >= hold / 2 + 10 )
        {
            spawnTick = 0;
            spawn( 8 * STEP + hold );
        }
        // Stops once the last life is lost, so the items left stay as they are.
        for ( int i = 0; i < 9 && lives > 0; i++ )
        {
            if ( ages[i] >= 0 && ++ages[i] >= lifetimes[i] )
            {
                ages[i] = -1;
                if ( !bad[i] ) loseLife();
            }
        }
        // The whole area is redrawn every frame.
        return bounds;
    }

    // Puts an item on a random empty spot; with every spot taken nothing appears.
    private void spawn( int lifetime )
    {
        int free = 0;
        for ( int i = 0; i < 9; i++ )
            if ( ages[i] < 0 ) ++free;
        if ( free == 0 ) return;
        // Picks the n-th empty spot, so every empty spot is equally likely.
        int n = RandomSource.nextInt( free );
        for ( int i = 0; i < 9; i++ )
        {
            if ( ages[i] < 0 && --n < 0 )
            {
                ages[i] = 0;
                lifetimes[i] = lifetime;
                // One item in three is bad.
                bad[i] = RandomSource.nextInt( 3 ) == 0;
                return;
            }
        }
    }

    private void loseLife()
    {
        // Lives never go below 0, since both callers stop at 0, so 77 is posted only once.
        if ( --lives == 0 ) EventBus.markUsed( 77 );
    }
}
