import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J16: episode 1's end spot moves the story on to the first gate only with 1500 points. */
public class EpisodeEndTest {
    @Test
    public void theEndSpotNeedsEnoughPoints() {
        Story.start();
        // Points as a won game or a riddle pays them, one short of the 1500 needed.
        GameConfig.addPoints(1499, true);
        // The end spot 846 is column 0, row 18.
        Story.walk(42, 16);
        Story.walk(0, 16);
        Story.walk(0, 18);
        Games.scene(87);
        Phone.fire();
        Story.board(23);
        // Without enough points the progress stays at 1 and the token is set back to row 17, one
        // row above the spot.
        assertEquals(1, GameConfig.slotProgress[0]);
        assertEquals(17, GameConfig.board.eventY);
        // The missing point is added, and stepping down onto the spot again must now pass.
        GameConfig.addPoints(1, true);
        Phone.game(Canvas.DOWN);
        Games.scene(86);
        Phone.fire();
        // The gate after episode 1: the pipe puzzle (mode 3) opens with its instructions.
        Games.scene(GameConfig.keyCodeFor(3));
        assertEquals(2, GameConfig.slotProgress[0]);
        assertEquals(27, GameState2.scrollX);
    }
}
