import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
    @Test
    public void arrivingOnASpotPostsItsIdAndLeavingItPosts79() {
        // Episode 1's board as startEpisode builds it, over frame 0 of slot 15 (step 0). The token
        // starts at column 42, row 1; spot 102 is column 8, row 2. The arrows come in as GameMain
        // hands them to the widgets bound to them.
        ActiveEvent board = new ActiveEvent(new Rect(0, 26, 176, 170), 0);
        board.handleKey((byte) 13);
        while (board.eventX > 9) {
            board.handleKey((byte) 14);
        }
        // Events posted on the way are cleared, so only this step's events are checked.
        EventBus.unlockAll();
        board.handleKey((byte) 14);
        assertTrue(EventBus.isLocked(78));
        assertEquals(102, board.eventId);
        EventBus.unlockAll();
        // Stepping off posts 79, and 78 must not be posted again.
        board.handleKey((byte) 15);
        assertTrue(EventBus.isLocked(79));
        assertFalse(EventBus.isLocked(78));
        assertEquals(-1, board.eventId);
    }
}
