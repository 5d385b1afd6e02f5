/*
 * Pauses and restarts the MIDlet through MicroEmulator's MIDletAccess, once on the board and once
 * on a menu. On the board the game menu (screen 6) opens. Its first item returns to the same board
 * object, which still takes arrows; its fourth item, once confirmed, quits to the profile menu
 * with no board left. On the profile menu the restart opens the pause popup (screen 7), and Fire
 * goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * J22: the phone pauses and restarts the MIDlet: the game menu (6) over the board, the pause popup
 * (7) over a menu.
 */
public class PauseTest {
    // As MicroEmulator does when its window is minimised and restored.
    private static void interrupt() throws Exception {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(CMIDlet.instance);
        midlet.pauseApp();
        midlet.startApp();
    }

    private static void gameMenu() throws Exception {
        interrupt();
        Phone.waitFor(6);
        Player.until("the game menu's list", new Player.State() {
            public boolean reached() {
                // The game menu counts as ready only when slot 46's first sprite is an
                // AuxButtonSprite and the left soft-key value is 71.
                return GameMain.getSprite(46, 0) instanceof AuxButtonSprite && GameMain.softKeyBar.leftValue == 71;
            }
        });
    }

    @Test
    public void gameMenuResumesOrQuitsAnEpisodeAndThePopupPausesAMenu() throws Exception {
        Story.start();
        Story.walk(30, 5);
        ActiveEvent board = GameConfig.board;
        gameMenu();
        Phone.fire();
        Story.board(23);
        // assertSame proves that resuming kept the board object rather than building a new one.
        assertSame(board, GameConfig.board);
        Phone.game(Canvas.DOWN);
        // The walk ended on row 5, so reaching row 6 with one Down shows the board takes keys
        // again.
        assertEquals(6, GameConfig.board.eventY);
        gameMenu();
        for (int i = 0; i < 3; i++) {
            Phone.game(Canvas.DOWN);
        }
        // Three Downs from the first item land on index 3, the item that leads to the quit
        // question.
        assertEquals(3, ((AuxButtonSprite) GameMain.getSprite(46, 0)).index);
        Phone.fire();
        Player.until("the quit question", new Player.State() {
            public boolean reached() {
                return GameState2.columnCount == 4;
            }
        });
        Phone.fire();
        Phone.waitFor(10);
        // Quitting clears GameConfig.board, so the next interrupt happens on the profile menu and
        // not on a board.
        assertEquals(null, GameConfig.board);
        interrupt();
        Phone.waitFor(7);
        Phone.fire();
        Phone.waitFor(10);
        assertEquals(71, GameMain.softKeyBar.leftValue);
    }
}
