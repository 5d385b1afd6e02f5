/*
 * Runs a bubble arithmetic game in which a launcher slides along the top of the play area and
 * drops a ball carrying a signed digit; the digit is added to the first bubble the ball meets, and
 * the bubble bursts when its value reaches zero. getDirtyRegion is the per-frame step: it moves
 * the launcher, moves the ball in 10-bit fixed point, calls checkHits and advances the queue of
 * upcoming digits through three phases. paint only draws that state, and handleKey changes
 * acceleration, sign and launch flags between steps. After each shot resetBall takes the next
 * digit from columns[0], and the queue shifts before the ball moves again.
 */
import javax.microedition.lcdui.Graphics;

public final class CountGame
        extends RefreshingView {

    /**
     * The ball stays frozen at the top while column 0 slides down and out of bounds.
     */
    private static final int PHASE_INITIAL = 1;
    /**
     * Columns 1 to 3 slide left, and then the queue shifts by one.
     */
    private static final int PHASE_GROWING = 2;
    /**
     * Only the ball and launcher move; the queue is idle.
     */
    private static final int PHASE_NORMAL = 0;

    /**
     * All three are in 10-bit fixed point: the top speed is 40 px per frame, acceleration adds 1
     * px per frame each frame, and gravity adds half a pixel per frame each frame.
     */
    private static final int PLAYER_SPEED_H = 40960;
    private static final int PLAYER_ACCEL = 1024;
    private static final int GRAVITY = 512;

    // x position
    private static final int COLUMN_X = 0;

    // y position
    private static final int COLUMN_Y = 1;

    // value
    private static final int COLUMN_VALUE = 2;

    // score value for destroying a bubble
    private static final int SCORE = 28;

    // frames a bubble stays highlighted after a hit that would overflow it
    private final static int HIGHLIGHT_FRAMES = 150;

    // column movement per frame
    private static final int INTERVAL = 2;

    /**
     * Odd rows are shifted half a step and use only the first four entries, so 5 + 4 + 5 = 14
     * bubbles are in play.
     */
    private static final int BUBBLES_HORIZONTAL = 5;

    private static final int BUBBLES_VERTICAL = 3;

    // per bubble: x, y, value, highlight timer
    private int[][][] bubbles = new int[3][5][4];

    // horizontal space between bubbles
    private int bubbleGap;

    private int TILE_BUBBLE_TEXT_Y;
    private int TILE_BUBBLE_TEXT_X;
    private int TILE_BUBBLE_TEXT_X1;
    private int TILE_BUBBLE_ARROW_X;
    private int TILE_BUBBLE_ARROW_Y;

    // launcher x position, fixed point with 10 fraction bits
    private int launcherX;
    /**
     * Launcher speed in fixed-point units per frame, changed by accel each frame.
     */
    private int velocity;
    private int accel;
    private int iconSize;
    /**
     * minScroll and maxScroll are the launcher's pixel limits, which leave room for the sign
     * indicator on either side.
     */
    private int minScroll;
    private int maxScroll;
    private int swipe;
    // true when the ball value is added to a bubble, false when it is subtracted
    private boolean positive;
    /**
     * Ball x in whole pixels; it follows the launcher until the ball is launched.
     */
    private int playerX;
    // ball y position, fixed point with 10 fraction bits
    private int ballY;
    /**
     * The y at which a falling ball comes to rest on the launcher.
     */
    private int touchLimit;
    /**
     * Ball vertical speed in fixed point; gravity is set to zero while the ball rests.
     */
    private int vy;
    private int gravity;

    // bubble tile size
    private int bubbleSize;

    // value carried by the ball
    private int pending;
    /**
     * Set by the launch key; it lets the ball fall past the launcher into the bubbles.
     */
    private boolean launched;
    /**
     * True from a reset until the ball lands on the launcher; the ball cannot be launched while it
     * is set.
     */
    private boolean falling;
    /**
     * Counts the bubbles still in play; it drops on each burst, and zero ends the game once the
     * spark is idle.
     */
    private int bubblesRemaining;
    private SparkEffect dirty;
    private Rect bounds;

    // x offset of column text
    private int COLUMN_TEXT_X;
    // x offset of column text showing 1
    private int COLUMN_TEXT_X1;
    // y offset of column text
    private int COLUMN_TEXT_Y;

    // upcoming values: x, y, value
    public int[][] columns = new int[4][4];
    public int phase;
    private Rect area;

    public CountGame(Rect parent, Rect area, Rect rect) {
        super(parent);

        this.bounds = rect;
        this.area = area;

        // The same seven keys are removed in dispose(), so the two lists must be kept in step.
        bindKey((byte)65);
        bindKey((byte)14);
        bindKey((byte)15);
        bindKey((byte)35);
        bindKey((byte)36);
        bindKey((byte)12);
        bindKey((byte)13);

        bubbleSize = Resources.getWidth(114, Resources.getFrameIndex(65650));
        // The gap shares the leftover width among five bubbles: with a width of 240 and bubbles of
        // 40, the gap is (240 - 200) / 5 = 8.
        bubbleGap = (area.width - 5 * bubbleSize) / 5;
        // difference between bubble tile area and bubble size
        int margin = area.width - 5 * (bubbleSize + bubbleGap) + bubbleGap;
        TILE_BUBBLE_TEXT_Y = (bubbleSize - TextPainter.fontHeight(6)) / 2;
        TILE_BUBBLE_TEXT_X = (bubbleSize - TextPainter.charWidth('0', 6)) / 2;
        TILE_BUBBLE_TEXT_X1 = (bubbleSize - TextPainter.charWidth('1', 6)) / 2;
        TILE_BUBBLE_ARROW_X = TILE_BUBBLE_TEXT_X - Resources.getWidth(114, Resources.getFrameIndex(393330)) - 1;
        TILE_BUBBLE_ARROW_Y = (bubbleSize - Resources.getHeight(114, Resources.getFrameIndex(393330))) / 2;
        iconSize = Resources.getWidth(114, Resources.getFrameIndex(196722));
        // The shift binds looser than the addition, so the whole centred pixel position is
        // converted to fixed point.
        launcherX = area.x + (area.width - iconSize) / 2 << 10;
        swipe = Resources.getWidth(114, Resources.getFrameIndex(262258));
        // The limits keep the indicator (swipe wide) drawn beside the launcher inside the area.
        minScroll = area.x + swipe;
        maxScroll = area.x + area.width - iconSize - swipe;
        touchLimit = area.y + Resources.getHeight(114, Resources.getFrameIndex(196722));
        for (int i = 0;i < columns.length;i++) {
            // Columns sit at thirds of rect, so index 3 starts at the right edge, just outside the
            // clip, ready to slide in.
            columns[i][COLUMN_X] = rect.x + i * rect.width / (columns.length - 1);
            columns[i][COLUMN_Y] = rect.y;
            columns[i][COLUMN_VALUE] = RandomSource.nextInt(9) + 1;
        }
        // The digit is centred in one column cell using the width of '0', and of '1' when the
        // value is 1; this holds because values are single digits.
        COLUMN_TEXT_X = (rect.width / (columns.length - 1) - TextPainter.charWidth('0', 6)) / 2;
        COLUMN_TEXT_Y = (rect.height - TextPainter.fontHeight(6)) / 2;
        COLUMN_TEXT_X1 = (rect.width / (columns.length - 1) - TextPainter.charWidth('1', 6)) / 2;
        resetBall();
        dirty = new SparkEffect(new Rect(0, 0, bubbleSize, bubbleSize));
        dirty.speed = 50;
        for (int row = 0;row < BUBBLES_VERTICAL;row++) {
            for (int col = 0;col < BUBBLES_HORIZONTAL;col++) {
                // A nonzero value from -9 to 9 with a random sign.
                bubbles[row][col][2] = (RandomSource.nextBool() ? 1 : -1) * (RandomSource.nextInt(9) + 1);
                // With the numbers above, margin is 240 - 5 * 48 + 8 = 8, so row 0 starts at x +
                // 4, and odd rows move a further 24 to the right.
                bubbles[row][col][0] = area.x + margin / 2 + (row % 2) * (bubbleSize + bubbleGap) / 2 + col * (bubbleSize + bubbleGap);
                // Row 0 sits highest, at three steps above the bottom, and row 2 sits one step
                // above it.
                bubbles[row][col][1] = area.y + area.height -
                        (3 - row) * (bubbleSize + bubbleGap);
                bubbles[row][col][3] = 0;
            }
            bubblesRemaining += 5 - row % 2;
        }
    }

    public final void update() {
        CMIDlet.canvas.setSoftKeys(82, 79);
    }

    public final void paint(Graphics g) {
        // save screen state
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.clipRect(area.x, area.y, area.width, area.height);
        // A ball resting on the launcher is drawn with the larger frame, moved 3 px up and left to
        // stay centred.
        if (!launched && !falling) {
            SpriteRenderer.draw(g, Resources.getImage(114), Resources.frames[114][Resources.getFrameIndex(131186)], playerX - 3,
                    (ballY >> 10) - 3);
        } else {
            SpriteRenderer.draw(g, Resources.getImage(114), Resources.frames[114][Resources.getFrameIndex(65650)], playerX, ballY >> 10);
        }
        // The magnitude is printed, and the sign is shown by the arrow drawn below when the value
        // is negative.
        TextPainter.drawText(Glyphs.intToDecimal(RandomSource.abs(pending)),
                playerX + (pending != 1 && pending != -1 ? TILE_BUBBLE_TEXT_X :
                        TILE_BUBBLE_TEXT_X1), (ballY >> 10) + TILE_BUBBLE_TEXT_Y, g,
                6);
        if (!positive) {
            SpriteRenderer.draw(g, Resources.getImage(114), Resources.frames[114][Resources.getFrameIndex(393330)],
                    playerX + TILE_BUBBLE_ARROW_X, (ballY >> 10) + TILE_BUBBLE_ARROW_Y);
        }

        for (int row = 0;row < BUBBLES_VERTICAL;row++) {
            // Bubbles with value 0 have burst and are skipped; highlighted bubbles use the larger
            // frame.
            for (int col = 0;col < BUBBLES_HORIZONTAL - row % 2;col++) {
                if (bubbles[row][col][2] != 0) {
                    if (bubbles[row][col][3] == 0) {
                        SpriteRenderer.draw(g, Resources.getImage(114), Resources.frames[114][Resources.getFrameIndex(65650)],
                                bubbles[row][col][0], bubbles[row][col][1]);
                    } else {
                        SpriteRenderer.draw(g, Resources.getImage(114), Resources.frames[114][Resources.getFrameIndex(131186)],
                                bubbles[row][col][0] - 3, bubbles[row][col][1] - 3);
                    }
                    TextPainter.drawText(Glyphs.intToDecimal(RandomSource.abs(bubbles[row][col][2])),
                            bubbles[row][col][0] + (bubbles[row][col][2] != 1 && bubbles[row][col][2] !=
                                    -1 ? TILE_BUBBLE_TEXT_X : TILE_BUBBLE_TEXT_X1),
                            bubbles[row][col][1] + TILE_BUBBLE_TEXT_Y, g,
                            6);
                    if (bubbles[row][col][2] < 0) {
                        SpriteRenderer.draw(g, Resources.getImage(114), Resources.frames[114][Resources.getFrameIndex(393330)],
                                bubbles[row][col][0] + TILE_BUBBLE_ARROW_X,
                                bubbles[row][col][1] + TILE_BUBBLE_ARROW_Y);
                    }
                }
            }
        }
        // The sign indicator appears on the left of the launcher for addition and on the right for
        // subtraction.
        SpriteRenderer.draw(g, Resources.getImage(114), Resources.frames[114][Resources.getFrameIndex(196722)], launcherX >> 10, area.y);
        if (positive) {
            SpriteRenderer.draw(g, Resources.getImage(114), Resources.frames[114][Resources.getFrameIndex(262258)],
                    (launcherX >> 10) - swipe, area.y);
        } else {
            SpriteRenderer.draw(g, Resources.getImage(114), Resources.frames[114][Resources.getFrameIndex(327794)],
                    (launcherX >> 10) + iconSize, area.y);
        }

        if (!dirty.idle) {
            dirty.paint(g);
        }

        // The play-area clip is replaced with the original clip narrowed to bounds, so the queue
        // digits are clipped separately.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

        for (int i = 0;i < columns.length;i++) {
            TextPainter.drawText(Glyphs.intToDecimal(columns[i][COLUMN_VALUE]),
                    columns[i][COLUMN_X] + (columns[i][COLUMN_VALUE] != 1 ? COLUMN_TEXT_X : COLUMN_TEXT_X1),
                    columns[i][COLUMN_Y] + COLUMN_TEXT_Y, g,
                    6);
        }
    }

    /**
     * Puts the ball back on the launcher carrying the first column value
     */
    private void resetBall() {
        phase = PHASE_INITIAL;
        // Centres the ball under the launcher icon.
        playerX = (launcherX >> 10) + (iconSize - bubbleSize) / 2;
        // The ball restarts at y 0 and falls back onto the launcher once the phase leaves
        // PHASE_INITIAL.
        ballY = 0;
        gravity = GRAVITY;
        falling = true;
        launched = false;
        // The ball always takes the front value of the queue, and PHASE_GROWING shifts the queue after
        // each shot.
        pending = columns[0][COLUMN_VALUE];
    }

    private void checkHits(int startY) {
        // A ball that passes the bottom of the area misses every bubble and is simply reset.
        if (ballY >> 10 > area.y + area.height) {
            resetBall();
            return;
        }
        // Every pixel row from the previous y to the new y is tested, so a fast ball, which moves
        // many pixels a frame under gravity, cannot skip over a bubble.
        for (int y = startY;y < ballY;y += 1 << 10) {
            for (int row = 0;row < BUBBLES_VERTICAL;row++) {
                for (int col = 0;col < BUBBLES_HORIZONTAL -
                        row % 2;col++) {
                    // The test compares top-left corners; a hit needs their squared distance to be
                    // less than bubbleSize squared.
                    if ((playerX - bubbles[row][col][0]) *
                            (playerX - bubbles[row][col][0]) +
                            ((y >> 10) - bubbles[row][col][1]) *
                                    ((y >> 10) - bubbles[row][col][1]) < bubbleSize *
                            bubbleSize) {
                        // Burst bubbles are passed through, while a highlighted bubble stops the
                        // ball without changing.
                        if (bubbles[row][col][2] != 0) {
                            if (bubbles[row][col][3] == 0) {
                                int mod = (positive ? 1: -1) * pending;
                                // Bubble values must stay within -9..9. A bubble at 7 hit with +5
                                // would reach 12, so it is left unchanged and highlighted for
                                // HIGHLIGHT_FRAMES frames instead. A bubble at -3 hit with +3
                                // reaches 0 and is destroyed.
                                if (RandomSource.abs(bubbles[row][col][2]
                                        + mod) < 10) {
                                    bubbles[row][col][2] += mod;
                                    if (bubbles[row][col][2] == 0) {
                                        RefreshingView.addScore(SCORE);
                                        bubblesRemaining--;
                                        dirty.bounds = new Rect(bubbles[row][col][0],
                                                bubbles[row][col][1], bubbleSize, bubbleSize);
                                        // The spark burst is placed over the burst bubble, with
                                        // its size scaled to the bubble tile.
                                        dirty.initParticles(100);
                                        dirty.buildPalette(65535, 65280);
                                        dirty.power = 36;
                                        dirty.velocityScale = bubbleSize / 5;
                                        dirty.scale = bubbleSize >> 1;
                                        dirty.setLifeTimer(1);
                                    }
                                } else {
                                    bubbles[row][col][3] =
                                            HIGHLIGHT_FRAMES;
                                }
                            }
                            // Any nonzero bubble ends the shot, whether its value changed or not.
                            resetBall();
                            return;
                        }
                    }
                }
            }
        }
    }

    public final Rect getDirtyRegion() {
        boolean redraw = false;
        // A held direction key gains 1024 per frame from a stop, so it reaches the 40960 cap after
        // 40 frames.
        velocity += accel;
        if (velocity > PLAYER_SPEED_H) {
            velocity = PLAYER_SPEED_H;
        }
        if (velocity < -PLAYER_SPEED_H) {
            velocity = -PLAYER_SPEED_H;
        }
        launcherX += velocity;
        // The position is clamped in pixels and then converted back to fixed point, which drops
        // any fraction.
        if (launcherX >> 10 < minScroll) {
            launcherX = minScroll << 10;
        }
        if (launcherX >> 10 > maxScroll) {
            launcherX = maxScroll << 10;
        }
        // The y before this frame's movement is kept so that checkHits can sweep the distance just
        // travelled.
        int ballYPrev = ballY;
        if (!launched) {
            playerX = (launcherX >> 10) + (iconSize - bubbleSize) / 2;
        }
        // In PHASE_INITIAL the ball does not move, so a new shot cannot start before column 0 has
        // left.
        if (phase != PHASE_INITIAL) {
            vy += gravity;
            ballY += vy;
        }
        // A falling ball is stopped and held at touchLimit until the launch key gives it gravity
        // again.
        if (falling && ballY >> 10 > touchLimit) {
            ballY = touchLimit << 10;
            vy = 0;
            gravity = 0;
            falling = false;
            redraw = true;
        }
        checkHits(ballYPrev);

        switch (phase) {
            case PHASE_INITIAL:
                columns[0][COLUMN_Y] += INTERVAL;
                // Column 0 moves down 2 px per frame until its y passes the bottom of bounds.
                if (columns[0][COLUMN_Y] > bounds.y + bounds.height) {
                    phase = PHASE_GROWING;
                }
                redraw = true;
                break;
            case PHASE_GROWING:
                for (int i = 1; i < columns.length;i++) {
                    columns[i][COLUMN_X] -= INTERVAL;
                }
                // Once column 1 has crossed the left edge, every column snaps back to its slot,
                // each takes the next value, and the last slot receives a new random digit.
                if (columns[1][COLUMN_X] < bounds.x) {
                    for (int i = 0; i < columns.length - 1; i++) {
                        columns[i][COLUMN_X] =
                                bounds.x + i * bounds.width /
                                        (columns.length - 1);
                        columns[i][COLUMN_Y] = bounds.y;
                        columns[i][COLUMN_VALUE] = columns[i+1][COLUMN_VALUE];
                    }
                    columns[columns.length-1][COLUMN_X] = bounds.x + (columns.length-1)*bounds.width /
                            (columns.length - 1);
                    columns[columns.length-1][COLUMN_Y] = bounds.y;
                    columns[columns.length-1][COLUMN_VALUE] = RandomSource.nextInt(9) + 1;
                    phase = PHASE_NORMAL;
                }
                redraw = true;
                invalidate((byte)50);
                break;
        }

        // The end needs no bubbles left, a finished spark and a settled queue.
        if (bubblesRemaining == 0 && dirty.idle && phase == PHASE_NORMAL) {
            EventBus.markUsed(77);
        }

        // Each highlight timer counts down by one per frame, and the frame on which it reaches
        // zero is redrawn.
        for (int row = 0; row < BUBBLES_VERTICAL;row++) {
            for (int col = 0; col < BUBBLES_HORIZONTAL;col++) {
                if (bubbles[row][col][3] > 0) {
                    bubbles[row][col][3]--;
                    if (bubbles[row][col][3] == 0) {
                        redraw = true;
                    }
                }
            }
        }
        // A moving ball or launcher needs a redraw on every frame.
        if (launched || falling || velocity != 0) {
            redraw = true;
        }

        // Returning null tells the caller that this frame needs no repaint.
        if (redraw || dirty.dirty) {
            return super.bounds;
        } else {
            return null;
        }
    }

    public final void handleKey(byte key) {
        switch (key) {
            // A shot is allowed only while the ball rests on the launcher.
            case 65:
                if (!launched && !falling) {
                    gravity = GRAVITY;
                    launched = true;
                }
                break;
            // Direction keys restart from zero speed, so a reversal does not carry the old
            // velocity.
            case 14:
                accel = -PLAYER_ACCEL;
                velocity = 0;
                break;
            case 15:
                accel = PLAYER_ACCEL;
                velocity = 0;
                break;
            // Key 35 stops the launcher only when it is moving left or is still, and key 36 does
            // so only when it is moving right or is still; the other direction's motion is left
            // untouched.
            case 35:
                if (velocity <= 0) {
                    velocity = 0;
                    accel = 0;
                }
                break;
            case 36:
                if (velocity >= 0) {
                    velocity = 0;
                    accel = 0;
                }
                break;
            // The sign can still be changed while the ball falls onto the launcher, but not once
            // it has been fired.
            case 12:
            case 13:
                if (!launched) {
                    positive = !positive;
                }
                break;
        }
        // Every handled key, even one that changes nothing, asks for the layer to be redrawn.
        invalidate(super.layer);
    }

    public final void dispose() {
        unbindKey((byte)65);
        unbindKey((byte)14);
        unbindKey((byte)15);
        unbindKey((byte)35);
        unbindKey((byte)36);
        unbindKey((byte)12);
        unbindKey((byte)13);
        // The null check lets dispose() run more than once.
        if (dirty != null) {
            dirty.dispose();
            dirty = null;
        }
    }
}
