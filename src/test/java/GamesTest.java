import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Modes 0-5 from the free-play list. Each round ends by the game's own rule (event 77) on the
 * input that ends it, and GameConfig.tryComplete picks the won or the lost scene by the points
 * against the target; then play again (65) and leave (66) back to the list.
 */
public class GamesTest {
    // BalloonField: holding left tilts the seesaw until the main ball rolls off. The second round
    // starts with the points of a long balance (the target), added as the game adds them.
    @Test
    public void balloonFieldEndsWhenTheMainBallFalls() {
        Games.open(0);
        int held = Games.hold(-1, Games.code(Canvas.LEFT));
        assertFalse(Games.end());
        // Released before the retry so the key is not still down when the second round starts.
        Games.hold(held, -1);
        Games.retry(0);
        // With the target already reached, the same fall now ends in the won scene instead of the
        // lost one.
        RefreshingView.addScore(GameConfig.targetPoints);
        held = Games.hold(-1, Games.code(Canvas.LEFT));
        assertTrue(Games.end());
        Games.hold(held, -1);
        Games.leave();
    }

    // MoleBoard: moles that are not pushed back (keys 1-6) sink until at most two are left.
    @Test
    public void moleBoardEndsWhenTheMolesHaveSunk() {
        Games.open(1);
        Games.idle();
        assertFalse(Games.end());
        Games.retry(1);
        // The same idle that lost the first round wins here, because the points now reach the
        // target.
        RefreshingView.addScore(GameConfig.targetPoints);
        Games.idle();
        assertTrue(Games.end());
        Games.leave();
    }

    // FadeSprite: the key of a good item's spot catches it (+5); good items that fade away cost
    // the three lives.
    @Test
    public void fadeSpriteEndsWithTheLastLife() {
        RefreshingView game = Games.open(2);
        // These are the game's live arrays, so each check sees items appear and fade as frames
        // pass.
        final int[] ages = (int[]) Games.get(game, "ages");
        final boolean[] bad = (boolean[]) Games.get(game, "bad");
        Player.until("a good item", new Player.State() {
            public boolean reached() {
                for (int i = 0; i < 9; i++) {
                    // An age below 0 is an empty spot; bad items are skipped so the catch scores.
                    if (ages[i] >= 0 && !bad[i]) {
                        // Spots 0-8 are keys '1'-'9'.
                        Phone.key('1' + i);
                        return true;
                    }
                }
                return false;
            }
        });
        // One good item caught is exactly 5 points.
        assertEquals(5, GameConfig.points);
        // Left alone, the good items fade until the three lives are gone.
        Games.idle();
        assertFalse(Games.end());
        Games.retry(2);
        RefreshingView.addScore(GameConfig.targetPoints);
        Games.idle();
        assertTrue(Games.end());
        Games.leave();
    }

    // PuzzleBoard (no target): the pipes swapped into a route from the source to the target.
    @Test
    public void puzzleBoardEndsWhenThePipesConnect() {
        Games.solvePuzzle(Games.open(3));
        assertTrue(Games.end());
        Games.leave();
    }

    // CellGame: typing the two digits of cells (+6 each) until the 90 s run out.
    @Test
    public void cellGameEndsWhenTheTimeRunsOut() {
        Games.open(4);
        Games.timeUp();
        assertFalse(Games.end());
        Games.typeCells(Games.retry(4));
        Games.timeUp();
        assertTrue(Games.end());
        Games.leave();
    }

    // SumGrid: the walk onto the target with the total 0 ends it with the bonus; the time limit
    // ends it otherwise.
    @Test
    public void sumGridEndsOnTheTarget() {
        Games.walkToTarget(Games.open(5));
        assertTrue(Games.end());
        // Steps onto the target with a total other than 0 are blocked and use nothing up.
        RefreshingView grid = Games.retry(5);
        byte[] values = (byte[]) Games.get(grid, "cellValues");
        int target = Games.num(grid, "targetIndex");
        // Every step takes the total further from 0; cell 4, off the way, could bring it back.
        byte away = (byte) (Games.num(grid, "runningTotal") > 0 ? 1 : -1);
        java.util.Arrays.fill(values, away);
        values[target] = 0;
        // Cell 4 holds nine steps' worth back toward 0; the walk never passes it.
        values[4] = (byte) (-9 * away);
        // Down the first column, then right along the target's row, with two rights more than
        // needed. For target 13: 2 downs and 5 rights, so the step onto 13 is tried three times.
        int[] keys = new int[target / 5 + target % 5 + 2];
        java.util.Arrays.fill(keys, Canvas.RIGHT);
        java.util.Arrays.fill(keys, 0, target / 5, Canvas.DOWN);
        for (int i = 0; i < keys.length; i++) {
            Phone.game(keys[i]);
            // A couple of frames between keys so each step is taken before the next key.
            Phone.frames(2);
        }
        assertEquals(target - 1, Games.num(grid, "cursorIndex"));
        assertEquals(0, Games.num(grid, "completedCount"));
        Games.timeUp();
        // With nothing completed, only the time limit is left, and it ends the round lost.
        assertFalse(Games.end());
        Games.leave();
    }
}
