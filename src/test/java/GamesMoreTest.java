import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Modes 6-10 from the free-play list, as GamesTest: the game's own end rule (event 77) on the
 * input that ends it, the won or lost scene of GameConfig.tryComplete, play again and leave.
 */
public class GamesMoreTest {
    // GameScene: out of the view (stunned by the enemies, or past the basket) loses; the basket
    // wins. The enemies can still stun a careful player out of the view, so that round is played
    // again until it is won.
    @Test
    public void gameSceneEndsInTheBasketOrOutOfView() {
        // With both flags false the round has to end lost, before any winning round is tried.
        Games.dropThrough(Games.open(6), false, false);
        assertFalse(Games.end());
        boolean won = false;
        // Up to six more rounds, stopping at the first win, since a stun can still lose a careful
        // round.
        for (int i = 0; i < 6 && !won; i++) {
            Games.dropThrough(Games.retry(6), true, true);
            won = Games.end();
        }
        assertTrue(won);
        Games.leave();
    }

    // PairSprite (no target): the round ends once every pair is turned.
    @Test
    public void pairSpriteEndsWhenAllPairsAreFound() {
        Games.matchPairs(Games.open(7));
        assertTrue(Games.end());
        Games.leave();
    }

    // CountGame: the time limit, or the last bubble brought to 0.
    @Test
    public void countGameEndsWhenNoBubbleIsLeft() {
        Games.open(8);
        Games.timeUp();
        assertFalse(Games.end());
        Games.clearBubbles(Games.retry(8));
        assertTrue(Games.end());
        Games.leave();
    }

    // PlayerScreen: running off the first floor falls out of the map; the exit gives the bonus.
    @Test
    public void playerScreenEndsAtTheExitOrBelowTheMap() {
        Games.open(9);
        // hold returns what it pressed; passing that back with -1 releases the key before the end
        // is checked.
        int held = Games.hold(-1, Games.code(Canvas.RIGHT));
        Games.idle();
        Games.hold(held, -1);
        assertFalse(Games.end());
        Games.runToExit(Games.retry(9));
        assertTrue(Games.end());
        Games.leave();
    }

    // MemoryGame: picking the cell with the asked value (+10) until the 150 s run out.
    @Test
    public void memoryGameEndsWhenTheTimeRunsOut() {
        Games.open(10);
        Games.timeUp();
        assertFalse(Games.end());
        // Picking only adds points; the round still ends by the time limit, so time runs out again
        // before the end is read.
        Games.pickAsked(Games.retry(10));
        Games.timeUp();
        assertTrue(Games.end());
        Games.leave();
    }
}
