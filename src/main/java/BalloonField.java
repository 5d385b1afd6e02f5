/*
 * Simulates a see-saw board that pivots at (centerX, 150) and carries up to five sprites, and
 * draws it. Each getDirtyRegion call is one simulation step. In it, key state from handleKey adds
 * torque, the angle is integrated and clamped, and moveSprites slides resting sprites along the
 * board and drops falling ones, feeding torque back through scrollForce. New sprites spawn only
 * while EventBus lock 75 holds. paint draws the board at the current angle from the same fields,
 * and dispose releases the four keys the constructor binds.
 */
import javax.microedition.lcdui.Graphics;

public final class BalloonField extends RefreshingView
{
    /**
     * Board angle, where 1024 is one degree; paint and moveSprites use its whole-degree part.
     */
    private int scrollOffset = 0;
    private int scrollSpeed = 0;
    private int centerX;
    /**
     * Torque that moveSprites gathers from the sprites; the next step adds it to the speed and
     * then resets it.
     */
    private int scrollForce = 0;
    private int spawnInterval;
    private int spawnTick;
    private int scoreTick;
    private int scorePerTick;
    /**
     * Five sprite slots, each int[8] or null when free. Index 0 is x, 1 is the bottom y, 2 is the
     * distance from the pivot along the board with 10 fractional bits, and 3 is the velocity along
     * the board. Index 4 is horizontal speed scaled by 2^20, 5 is vertical speed with 10
     * fractional bits, 6 is the resting flag and 7 is the frame of image 89.
     */
    private int[][] balloons = null;
    private int[] spriteSizes;
    private boolean turningLeft = false;
    private boolean turningRight = false;

    public BalloonField( Rect bounds )
    {
        super( bounds );
        spriteSizes = new int[Resources.frames[89].length];
        for ( int i = 0; i < Resources.frames[89].length; i++ )
            spriteSizes[i] = Resources.getWidth( 89, i );
        centerX = bounds.x + bounds.width / 2;
        balloons = new int[5][];
        balloons[0] = new int[8];
        // Slot 0 starts resting at the pivot with frame 0, a frame spawnSprite never picks.
        balloons[0][6] = 1;
        balloons[0][7] = 0;
        spawnInterval = 6;
        spawnTick = 0;
        scoreTick = 0;
        scorePerTick = 5;
        bindKey( (byte)14 );
        bindKey( (byte)15 );
        bindKey( (byte)35 );
        bindKey( (byte)36 );
    }

    public final void dispose()
    {
        unbindKey( (byte)14 );
        unbindKey( (byte)15 );
        unbindKey( (byte)35 );
        unbindKey( (byte)36 );
    }

    public final void paint( Graphics g )
    {
        Rect r = new Rect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
        bounds.setClip( g );
        paintBackground( bounds );
        int angle = scrollOffset >> 10;
        int dx = 65 * SparkEffect.cos( angle ) >> 10;
        int dy = 65 * SparkEffect.sin( angle ) >> 10;
        // Vertical thickness of the tilted board: 10240/1024 gives 10 px when level, and it grows
        // as cos shrinks.
        int h = 10240 / SparkEffect.cos( angle );
        g.setColor( 16750848 );
        // The sign alternates 1, -1, 1, -1 and pad runs 0, 0, 2, 2. The first two passes draw the
        // left and right half-discs, and the last two redraw them 2 px smaller in the second
        // colour, leaving a rim.
        for ( int i = 0, sign = 1, pad = 0; i < 4; pad = ( ++i / 2 ) * 2, sign *= -1 )
        {
            if ( i == 2 ) g.setColor( 13395456 );
            g.fillArc( centerX - sign * dx - h / 2 + pad, 150 + sign * dy + pad, h - 2 * pad, h - 2 * pad, 180 - sign * 90, 180 );
        }
        g.setColor( 16750848 );
        // One tilted line per row; the two rows at each edge keep the first colour to match the
        // end rims.
        for ( int j = 0; j < h; j++ )
        {
            if ( j == 2 ) g.setColor( 13395456 );
            else if ( j == h - 2 ) g.setColor( 16750848 );
            g.drawLine( centerX - dx, 150 + dy + j, centerX + dx, 150 - dy + j );
        }
        g.setColor( 13395456 );
        g.fillRect( centerX - 3, 153, 6, 30 );
        for ( int j = 0, color = 13395456; j <= 2; j += 2, color = 16750848 )
        {
            g.setColor( color );
            g.fillArc( centerX - 5 + j, 150 + j, 10 - j * 2, 10 - j * 2, 0, 359 );
        }
        for ( int i = 0; i < balloons.length; i++ )
        {
            if ( null != balloons[i] )
            {
                SpriteRenderer.draw( g, Resources.getImage( 89 ), Resources.frames[89][balloons[i][7]], balloons[i][0] - spriteSizes[balloons[i][7]] / 2, balloons[i][1] - spriteSizes[balloons[i][7]] + 1 );
            }
        }
        r.setClip( g );
    }

    public final void handleKey( byte keyName )
    {
        if ( 14 == keyName )
        {
            turningLeft = true;
            turningRight = false;
        }
        if ( 15 == keyName )
        {
            turningRight = true;
            turningLeft = false;
        }
        if ( 35 == keyName ) turningLeft = false;
        if ( 36 == keyName ) turningRight = false;
    }

    public final void update() {}

    public final Rect getDirtyRegion()
    {
        // A key adds 307, about 0.3 degrees. With 60% damping, holding it alone settles the speed
        // where s = (307 + s) * 0.6, so s ≈ 460 per step.
        int tilt = turningLeft ? 307 : turningRight ? -307 : 0;
        scrollSpeed = ( scrollForce + tilt + scrollSpeed ) * 60 / 100;
        scrollOffset = scrollSpeed + scrollOffset;
        // Tilt is limited to +/-30 degrees (10-bit fixed point).
        if ( 30720 < scrollOffset )
        {
            scrollOffset = 30720;
            scrollForce = 0;
            scrollSpeed = 0;
        }
        if ( -30720 > scrollOffset )
        {
            scrollOffset = -30720;
            scrollForce = 0;
            scrollSpeed = 0;
        }
        scrollForce = 0;
        moveSprites();
        if ( EventBus.isLocked( 75 ) )
        {
            // The interval drops to 4, and later to 2, only if a spawn lands on a step where
            // GameConfig.ticks is exactly 30 or 60.
            if ( 0 == ++spawnTick % spawnInterval )
            {
                spawnTick = 0;
                spawnSprite();
                if ( GameConfig.ticks == 30 ) spawnInterval = 4;
                else if ( GameConfig.ticks == 60 ) spawnInterval = 2;
            }
            // Any int modulo 1 is zero, so score is added on every step while lock 75 holds: 5 per
            // step until a step sees ticks equal to 60, then 2.
            if ( 0 == ++scoreTick % 1 )
            {
                scoreTick = 0;
                RefreshingView.addScore( scorePerTick );
                if ( GameConfig.ticks == 60 ) scorePerTick = 2;
            }
        }
        return bounds;
    }

    private void spawnSprite()
    {
        int slot;
        for ( slot = 0; slot < balloons.length && null != balloons[slot]; ++slot ) {}
        if ( slot < 5 )
        {
            balloons[slot] = new int[8];
            balloons[slot][6] = 0;
            balloons[slot][7] = RandomSource.nextInt( Resources.frames[89].length - 1 ) + 1;
            balloons[slot][1] = bounds.y;
            // Board's horizontal span at a 30-degree tilt minus the sprite width, so the sprite
            // fits inside it; nextInt needs this to be positive.
            int width = ( 130 * SparkEffect.cos( 30 ) >> 10 ) - spriteSizes[balloons[slot][7]];
            balloons[slot][0] = RandomSource.nextInt( width ) + centerX - width / 2;
        }
    }

    private void moveSprites()
    {
        int angle = scrollOffset >> 10;
        for ( int i = 0; i < balloons.length; i++ )
        {
            if ( null != balloons[i] )
            {
                // Index 6 marks a sprite resting on the board; otherwise it falls.
                if ( 1 == balloons[i][6] )
                {
                    int push;
                    // Slope push along the board: slot 0 gets 512, a quarter of the 2048 the
                    // others get. The push is doubled when it opposes the current velocity.
                    if ( ( push = SparkEffect.sin( -( scrollOffset >> 10 ) ) * 1 * ( 0 == i ? 512 : 2048 ) >> 10 ) > 0 && balloons[i][3] < 0 || push < 0 && balloons[i][3] > 0 )
                        push *= 2;
                    balloons[i][3] = ( push + balloons[i][3] ) * 96 / 100;
                    balloons[i][2] += balloons[i][3];
                    balloons[i][0] = centerX + ( balloons[i][2] * SparkEffect.cos( -angle ) >> 20 );
                    balloons[i][1] = 150 + ( balloons[i][2] * SparkEffect.sin( -angle ) >> 20 );
                    int halfSpan = 65 * SparkEffect.cos( angle ) >> 10;
                    // Past either end of the board the sprite starts falling, and its speed along
                    // the board becomes its horizontal speed.
                    if ( balloons[i][0] < centerX - halfSpan || balloons[i][0] > centerX + halfSpan )
                    {
                        balloons[i][4] = balloons[i][3] * SparkEffect.cos( -( scrollOffset >> 10 ) );
                        balloons[i][6] = 0;
                    }
                    else scrollForce -= 1 * balloons[i][2] >> 10;
                }
                else
                {
                    // Gravity adds 1024 before and after the x step, 2048 per step in all.
                    balloons[i][5] += 1024;
                    balloons[i][0] += balloons[i][4] >> 20;
                    balloons[i][5] += 1024;
                    balloons[i][1] += balloons[i][5] >> 10;
                    int floorY = 150 + ( balloons[i][0] - centerX ) * SparkEffect.sin( -angle ) / SparkEffect.cos( -angle );
                    int halfSpan = 65 * SparkEffect.cos( angle ) >> 10;
                    if ( balloons[i][1] >= floorY && balloons[i][0] >= centerX - halfSpan && balloons[i][0] <= centerX + halfSpan )
                    {
                        balloons[i][6] = 1;
                        balloons[i][1] = floorY;
                        balloons[i][2] = ( ( balloons[i][0] - centerX ) << 20 ) / SparkEffect.cos( -angle );
                        // Landing tips the board by vertical speed times distance from the pivot,
                        // so landings farther out tip it more.
                        scrollForce -= balloons[i][5] * balloons[i][2] / 353 >> 10;
                        balloons[i][5] = 0;
                    }
                }
                // Once a sprite's top passes below the field, slot 0 marks event 77 and ends the
                // pass, while other slots are freed for spawning.
                if ( balloons[i][1] - spriteSizes[balloons[i][7]] > bounds.y + bounds.height )
                {
                    if ( 0 == i )
                    {
                        EventBus.markUsed( 77 );
                        return;
                    }
                    balloons[i] = null;
                }
            }
        }
    }
}
