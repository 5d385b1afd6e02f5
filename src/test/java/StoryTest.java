import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J16/J17: an episode left through scene 84 and continued from the story menu is where it was. */
public class StoryTest {
    @Test
    public void aLeftEpisodeContinuesWhereItWas() {
        Story.start();
        // Across the item at column 23, row 2 (counted by 80) to column 20.
        Story.walk(20, 2);
        // Walking over the item counts it once in this slot level.
        assertEquals(1, GameConfig.slotLevels[0][0][4]);
        int phase = GameConfig.board.getTakenItems();
        ActiveEvent left = GameConfig.board;
        Story.leave();
        Player.pick(0);
        Phone.waitFor(54);
        Player.pick(0);
        Story.board(23);
        // Continuing builds a new board, yet it must keep the left position and the taken items.
        assertNotSame(left, GameConfig.board);
        assertEquals(20, GameConfig.board.eventX);
        assertEquals(2, GameConfig.board.eventY);
        assertEquals(phase, GameConfig.board.getTakenItems());
        // The item stays taken: walking over it again counts nothing.
        Story.walk(24, 2);
        assertEquals(1, GameConfig.slotLevels[0][0][4]);
        // The continued board still takes input: down moves it one row, from 2 to 3.
        Phone.game(Canvas.DOWN);
        assertEquals(3, GameConfig.board.eventY);
    }
}
