import javax.microedition.lcdui.Canvas;

/**
 * Test helper for the story: a new profile's story started from the profile menu, and the
 * token walked on the episode board with the arrows (on top of Phone and Player).
 */
final class Story {
    // Main menu -> new profile -> Story -> intro scene 211 closed -> episode 1's board.
    static void start() {
        Player.toMainMenu();
        Player.newProfile(0, "22,2");
        Player.pick(0);
        Games.scene(211);
        Phone.fire();
        Phone.waitFor(23);
    }

    // Back on the board, yes to the quit question (84): the profile menu.
    static void leave() {
        // Back on the board asks the quit question, scene 84.
        Phone.back();
        Games.scene(84);
        Phone.fire();
        Phone.waitFor(10);
    }

    // Up or down to the row, then left or right to the column.
    static void walk(int x, int y) {
        // Each loop runs until the token's coordinate matches, so x and y must be a place the
        // token can reach.
        while (GameConfig.board.eventY < y) {
            Phone.game(Canvas.DOWN);
        }
        while (GameConfig.board.eventY > y) {
            Phone.game(Canvas.UP);
        }
        while (GameConfig.board.eventX > x) {
            Phone.game(Canvas.LEFT);
        }
        while (GameConfig.board.eventX < x) {
            Phone.game(Canvas.RIGHT);
        }
    }

    // The board is back on the episode screen with no scene or switch pending.
    static void board(final int screen) {
        Player.until("the board of screen " + screen, new Player.State() {
            public boolean reached() {
                // pendingAction reads 1 only while the board itself takes keys.
                return Phone.loop().currentScreen == screen && GameConfig.board != null && GameState2.pendingAction == 1
                        && !EventBus.isLocked(45);
            }
        });
    }
}
