import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J20 and J21: a mini-game played from a story spot is won, which keeps its points as the best
 * of that game, adds them to the profile's total and unlocks the game in the free-play list.
 */
public class MiniGameJobTest {
    @Test
    public void aStoryWinUnlocksTheGameForFreePlay() {
        Player.toMainMenu();
        Player.newProfile(0, "22,2");
        Player.pick(3);
        // With no game won yet, the mini-games item opens only scene 85, which closes back to the
        // profile menu.
        Games.scene(85);
        Phone.fire();
        Phone.waitFor(10);
        Player.pick(0);
        Games.scene(211);
        Phone.fire();
        Phone.waitFor(23);
        // Spot 216 of episode 1 (column 28, row 4) starts CellGame (mode 4).
        while (GameConfig.board.eventX > 28) {
            Phone.game(Canvas.LEFT);
        }
        while (GameConfig.board.eventY < 4) {
            Phone.game(Canvas.DOWN);
        }
        assertEquals(216, GameConfig.board.eventId);
        Phone.fire();
        Games.scene(GameConfig.keyCodeFor(4));
        Phone.fire();
        Games.typeCells(Games.playing(4));
        Games.timeUp();
        assertTrue(Games.end());
        int points = GameConfig.points;
        Player.shows(45, Player.text(187).replace("$", String.valueOf(points)));
        // Bit 4 marks mode 4 as won in profile slot 0, and the total equals the points because the
        // profile is new.
        assertEquals(1 << 4, GameConfig.slotStars[0]);
        assertEquals(points, GameConfig.slotBests[0][4]);
        assertEquals(points, GameConfig.slotScores[0]);
        Phone.back();
        Phone.waitFor(23);
        Story.leave();
        Player.pick(3);
        Phone.waitFor(24);
        // The free-play list now holds one entry, for the one game won.
        assertArrayEquals(new int[] {172}, GameState2.frameIndexTable[5]);
        Phone.fire();
        Games.scene(GameConfig.keyCodeFor(4));
    }
}
