import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J16/J17: a gate continued from the story menu pays as it does when played straight through. */
public class GateTest {
    @Test
    public void aGateContinuedFromTheStoryMenuKeepsItsEpisodesCap() {
        Story.start();
        Story.leave();
        // Episode 2 ended with 3000 points before its gate; the difficulty as a new run leaves it.
        GameConfig.slotProgress[0] = 4;
        GameConfig.slotScores[0] = 3000;
        GameConfig.difficulty = 0;
        Player.pick(0);
        Phone.waitFor(54);
        Player.pick(0);
        // Gate 31: the memory pairs (mode 7).
        Games.scene(GameConfig.keyCodeFor(7));
        Phone.fire();
        Games.matchPairs(Games.playing(7));
        assertTrue(Games.end());
        // The gate's points are added onto the 3000 the slot already held.
        assertEquals(3000 + GameConfig.points, GameConfig.slotScores[0]);
        // Passing the gate moves progress from 4 to 5.
        assertEquals(5, GameConfig.slotProgress[0]);
    }
}
