/*
 * Lets the mini-game tests play real rounds by reading the running game's private fields through
 * reflection (get, num, flag) and pressing keys through Phone. The per-game solvers turn those
 * fields into moves. A round is started with open or retry, which both end in playing. playing
 * sets the shared deadline, and over checks it on every loop of idle or of a solver. end then
 * waits for the result scene. hold keeps at most one key pressed and hands the pressed key back to
 * its caller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Test helper for the mini-games: a round from the free-play list (24) as a player plays it, on
 * top of Phone and Player (keys in through GameMain, states out). The players below look at the
 * board the game draws (its fields) and press the keys a player would.
 */
final class Games {
    // The screen of each mode (GameCanvas.handlePartMenu).
    static final int[] SCREEN = {25, 26, 22, 27, 28, 29, 30, 31, 32, 33, 34};

    // Boots, makes a profile and opens the free-play list with all eleven games unlocked.
    static void toList() {
        // With no game loop running, the game has not booted yet, so the profile is created once
        // per run.
        if (Phone.loop() == null) {
            Player.toMainMenu();
            Player.newProfile(0, "22,2");
        }
        if (Phone.loop().currentScreen != 24) {
            Phone.waitFor(10);
            // 0x7FF sets the low eleven bits of the current slot's stars, one for each of the
            // eleven entries in SCREEN.
            GameConfig.slotStars[GameConfig.currentSlot] = 0x7FF;
            Player.pick(3);
            Phone.waitFor(24);
        }
    }

    // List -> game: its instructions, then "get ready", then the round runs; returns the game.
    static RefreshingView open(final int mode) {
        toList();
        Player.pick(mode);
        // Before the Fire that dismisses it, the scene shown is the instruction text for the mode.
        scene(GameConfig.keyCodeFor(mode));
        Phone.fire();
        return playing(mode);
    }

    // The scene is open and takes keys (no slot is opening).
    static void scene(int text) {
        Player.scene(text);
        Player.until("the scene open", new Player.State() {
            public boolean reached() {
                return !Stage.flashing;
            }
        });
    }

    static RefreshingView playing(final int mode) {
        // 180000 ms is three minutes, the limit that over enforces for the round that starts here.
        deadline = System.currentTimeMillis() + 180000;
        Player.scene(180);
        Player.until("the round of mode " + mode, new Player.State() {
            public boolean reached() {
                // The round counts as running when the mode's screen is up, pendingAction is 2,
                // the game is not over, the overlay exists and no slot is flashing.
                return Phone.loop().currentScreen == SCREEN[mode] && GameState2.pendingAction == 2 && !GameState2.gameOver
                        && GameConfig.overlay != null && !Stage.flashing;
            }
        });
        // The overlay is the game object whose fields the solvers read.
        return GameConfig.overlay;
    }

    // Waits (at most a minute) for the result scene after event 77; true for a won round.
    static boolean end() {
        // This is at most 2400 × 25 ms, one minute. If the time runs out the loop just ends, and
        // the until below reports it.
        for (int i = 0; i < 2400 && !(Phone.loop().currentScreen == 5 && GameState2.pendingAction == 3); i++) {
            Phone.sleep(25);
        }
        Player.until("the result scene", new Player.State() {
            public boolean reached() {
                // The result scene is recognised by an elapsedTime between 181 and 196.
                return Phone.loop().currentScreen == 5 && GameState2.elapsedTime >= 181 && GameState2.elapsedTime <= 196 && !Stage.flashing;
            }
        });
        assertEquals(null, GameConfig.overlay);
        // Values 181 to 186 count as a win, and 187 to 196 as a loss.
        return GameState2.elapsedTime < 187;
    }

    // Play again (65): no instructions this time.
    static RefreshingView retry(int mode) {
        Phone.fire();
        return playing(mode);
    }

    static void leave() {
        Phone.back();
        Phone.waitFor(24);
    }

    // The time runs out at the next 1-s tick.
    static void timeUp() {
        // Setting the ticks one below the limit makes the next tick reach the limit.
        GameConfig.ticks = GameConfig.timeLimit - 1;
    }

    // The end of the round; a round that runs on past three minutes fails the test.
    static boolean over() {
        // pendingAction 3 is the same end-of-round mark that end waits for.
        assertTrue("the round ends", System.currentTimeMillis() < deadline);
        return GameState2.pendingAction == 3;
    }

    /**
     * Only playing sets this. Before the first round it is 0, so over would fail its assertion.
     */
    private static long deadline;

    static void idle() {
        while (!over()) {
            Phone.sleep(20);
        }
    }

    static Object get(Object o, String name) {
        try {
            // The search walks up the superclasses so that fields declared by a parent class are
            // found. A name that no class declares makes c null, and the next lookup throws a
            // NullPointerException.
            for (Class c = o.getClass();; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    // Needed because the fields read here are private to the game classes.
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException up) {
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object o, String name) {
        // Going through Number lets byte, short and int fields all be read the same way.
        return ((Number) get(o, name)).intValue();
    }

    static boolean flag(Object o, String name) {
        return ((Boolean) get(o, name)).booleanValue();
    }

    static int code(int action) {
        return GameMain.getInstance().getKeyCode(action);
    }

    // Holds the key (-1 none) instead of the one held before.
    static int hold(int held, int key) {
        // Pressing the key already held does nothing. Otherwise the old key is released before the
        // new one is pressed, so at most one key is down.
        if (held != key) {
            if (held != -1) {
                GameMain.getInstance().keyReleased(held);
            }
            if (key != -1) {
                GameMain.getInstance().keyPressed(key);
            }
        }
        return key;
    }

    // PuzzleBoard: a route of pieces from the source to the target among the pieces on the board,
    // then each piece of it fetched with two Fires (pick, swap).
    static void solvePuzzle(Object game) {
        // The board is 5 rows of 4 cells, with cell i at row i/4 and column i%4, and entry 4 of a
        // cell is its piece type.
        int[][][] cells = (int[][][]) get(game, "cells");
        int[] count = new int[16];
        for (int i = 0; i < 20; i++) {
            count[cells[i / 4][i % 4][4]]++;
        }
        int[] path = new int[20];
        int[] piece = new int[20];
        // The search starts at row 0 in the source column. in = -1 marks the cell as having no
        // neighbour it was entered from.
        int n = route(game, cells, count, 0, num(game, "startCol"), -1, new boolean[20], path, piece, 0);
        assertTrue("a route", n > 0);
        for (int i = 0; i < n && !flag(game, "solved"); i++) {
            // Cells that already hold the piece they need are left as they are.
            if (cells[path[i] / 4][path[i] % 4][4] != piece[i]) {
                int k = 0;
                // The search takes the piece from another cell, never from one filled earlier on
                // the route (done), so a placed piece is never taken away again.
                while (cells[k / 4][k % 4][4] != piece[i] || k == path[i] || done(path, i, k)) {
                    k++;
                }
                cursor(game, k);
                Phone.fire();
                cursor(game, path[i]);
                Phone.fire();
            }
        }
    }

    /**
     * Reports whether cell is one of the first n cells of the route.
     */
    private static boolean done(int[] path, int n, int cell) {
        for (int i = 0; i < n; i++) {
            if (path[i] == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search over the grid. Directions are 0 up, 1 down, 2 left and 3 right, and d^1
     * gives the opposite side (0↔1, 2↔3), which is the side the next cell is entered from. count
     * holds the pieces still free, and used marks the cells on the current route. Both are
     * restored when a branch fails, so a sibling branch sees the same board.
     */
    private static int route(Object game, int[][][] cells, int[] count, int r, int c, int in, boolean[] used, int[] path, int[] piece, int n) {
        boolean[][] con = (boolean[][]) get(game, "connections");
        int start = num(game, "startCol");
        int end = num(game, "endCol");
        used[r * 4 + c] = true;
        for (int t = 0; t < 15; t++) {
            int openings = 0;
            for (int d = 0; d < 4; d++) {
                openings += con[t][d] ? 1 : 0;
            }
            // The first cell must open upward, or toward the side wall of its column (left for
            // column 0, otherwise right). Every later cell must open on the side it is entered
            // from.
            if (count[t] == 0 || (in >= 0 ? !con[t][in] : !(con[t][0] || con[t][start == 0 ? 2 : 3]))) {
                continue;
            }
            path[n] = r * 4 + c;
            piece[n] = t;
            count[t]--;
            // The target is row 4 in the end column, and its piece must open downward or toward
            // that column's side wall.
            if (r == 4 && c == end) {
                if (con[t][1] || con[t][end == 0 ? 2 : 3]) {
                    return n + 1;
                }
            } else if (openings == 2) {
                for (int d = 0; d < 4; d++) {
                    int nr = r + (d == 0 ? -1 : d == 1 ? 1 : 0);
                    int nc = c + (d == 2 ? -1 : d == 3 ? 1 : 0);
                    // Cells holding type 15 are never stepped on, and t only runs up to 14, so 15
                    // is never placed either.
                    if (con[t][d] && d != in && nr >= 0 && nr < 5 && nc >= 0 && nc < 4 && !used[nr * 4 + nc] && cells[nr][nc][4] != 15) {
                        int m = route(game, cells, count, nr, nc, d ^ 1, used, path, piece, n + 1);
                        if (m > 0) {
                            return m;
                        }
                    }
                }
            }
            count[t]++;
        }
        used[r * 4 + c] = false;
        return 0;
    }

    private static void cursor(Object game, int cell) {
        // Only DOWN and RIGHT are pressed. A cell above or to the left is reached only if the
        // game's cursor wraps round.
        while (num(game, "cursorRow") != cell / 4) {
            Phone.game(Canvas.DOWN);
        }
        while (num(game, "cursorCol") != cell % 4) {
            Phone.game(Canvas.RIGHT);
        }
    }

    // SumGrid: a walk (at most 15 steps) to the target with the total 0, then walked.
    static void walkToTarget(Object game) {
        byte[] values = (byte[]) get(game, "cellValues");
        int target = num(game, "targetIndex");
        int[] steps = new int[16];
        int n = 0;
        // Iterative deepening: maximum lengths 1 to 15 are tried in turn, so the first walk found
        // is one of the shortest. Each try starts from a fresh copy of the game's used counts.
        for (int max = 1; max < 16 && n == 0; max++) {
            n = walk(values, (byte[]) ((byte[]) get(game, "cellUsed")).clone(), target, 0, num(game, "runningTotal"), steps, 0, max);
        }
        assertTrue("a walk", n > 0);
        // The array is indexed by step direction, so its order matches walk's: 0 up, 1 down, 2
        // left, 3 right.
        int[] keys = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        for (int i = 0; i < n; i++) {
            Phone.game(keys[steps[i]]);
            Phone.frames(2);
        }
    }

    /**
     * The grid is 5 × 5. From cell 7 the neighbours are 2 (up), 12 (down), 6 (left) and 8 (right).
     * Cell 4 has no right neighbour because 4 % 5 is 4.
     */
    private static int walk(byte[] values, byte[] used, int target, int at, int total, int[] steps, int n, int max) {
        if (at == target) {
            return n;
        }
        // A branch is cut off once it reaches max steps or once its total drifts beyond ±25.
        if (n == max || Math.abs(total) > 25) {
            return 0;
        }
        for (int d = 0; d < 4; d++) {
            int to = d == 0 ? (at >= 5 ? at - 5 : -1) : d == 1 ? (at < 20 ? at + 5 : -1) : d == 2 ? (at % 5 != 0 ? at - 1 : -1) : (at % 5 != 4 ? at + 1 : -1);
            // The target can only be entered with a running total of exactly 0.
            if (to < 0 || (to == target && total != 0)) {
                continue;
            }
            // A cell adds its value only while it has been counted fewer than three times. After
            // that it can still be crossed, but it adds nothing.
            boolean counts = used[to] < 3;
            if (counts) {
                used[to]++;
            }
            steps[n] = d;
            int m = walk(values, used, target, to, counts ? total + values[to] : total, steps, n + 1, max);
            if (m > 0) {
                return m;
            }
            if (counts) {
                used[to]--;
            }
        }
        return 0;
    }

    // CellGame: types the two digits of a shown cell until the points reach the target.
    static void typeCells(Object game) {
        while (GameConfig.points < GameConfig.targetPoints && !over()) {
            int[] cells = (int[]) get(game, "cells");
            for (int i = 0; i < 10; i++) {
                if ((cells[i] & 1) != 0) {
                    // Bit 0 marks a shown cell, and bits 1 to 7 hold its value. For example, 0x55
                    // is shown with value 42, so '4' then '2' are typed.
                    int value = (cells[i] & 0xFE) >> 1;
                    Phone.key('0' + value / 10);
                    Phone.key('0' + value % 10);
                    // Only one cell is typed per frame, and the loop then reads the cells again.
                    break;
                }
            }
            Phone.frames(1);
        }
    }

    // MemoryGame: moves to the cell with the asked value and picks it, until the target.
    static void pickAsked(Object game) {
        while (GameConfig.points < GameConfig.targetPoints && !over()) {
            int[][][] cells = (int[][][]) get(game, "cells");
            int asked = num(game, "askValue");
            // The board is 2 × 4. Moves are skipped while the game is revealing, and cells whose
            // entry 2 is -1 are skipped as well.
            for (int i = 0; i < 8 && !flag(game, "revealing"); i++) {
                if (cells[i / 4][i % 4][3] == asked && cells[i / 4][i % 4][2] != -1) {
                    while (num(game, "curRow") != i / 4) {
                        Phone.game(Canvas.DOWN);
                    }
                    while (num(game, "curCol") != i % 4) {
                        Phone.game(Canvas.RIGHT);
                    }
                    // The asked value can change while the cursor is moving, so it is read again
                    // before picking.
                    if (num(game, "askValue") == asked) {
                        Phone.fire();
                    }
                }
            }
            Phone.frames(1);
        }
    }

    // PairSprite: turns each card with its twin.
    static void matchPairs(Object game) {
        int[] faces = (int[]) get(game, "faces");
        boolean[] up = (boolean[]) get(game, "faceUp");
        for (int i = 0; i < 16; i++) {
            // The inner loop also stops once card i is face up, so a card already turned is not
            // paired again.
            for (int j = i + 1; j < 16 && !up[i]; j++) {
                if (faces[j] == faces[i]) {
                    turn(game, i);
                    turn(game, j);
                }
            }
        }
    }

    private static void turn(Object game, int card) {
        // Cards are laid out four to a row, so the cursor moves down to the row first and then
        // right to the index.
        while (num(game, "cursor") / 4 != card / 4) {
            Phone.game(Canvas.DOWN);
        }
        while (num(game, "cursor") != card) {
            Phone.game(Canvas.RIGHT);
        }
        Phone.fire();
    }

    // CountGame: each ball at a bubble that the ball reaches first, with the sign that brings the
    // bubble to 0 (or to the next ball's value), until no bubble is left.
    static void clearBubbles(Object game) {
        int size = num(game, "bubbleSize");
        // shift is half the difference between the icon and the bubble size, and is used to
        // convert a bubble's x into a launcher position. For example, an icon of 20 and a bubble
        // of 14 give a shift of 3.
        int shift = (num(game, "iconSize") - size) / 2;
        Rect area = (Rect) get(game, "area");
        while (!over()) {
            // The next shot is only chosen while no ball is in flight or falling and phase is 0.
            if (flag(game, "launched") || flag(game, "falling") || num(game, "phase") != 0) {
                Phone.sleep(10);
                continue;
            }
            int[][][] bubbles = (int[][][]) get(game, "bubbles");
            int ball = num(game, "pending");
            int next = ((int[][]) get(game, "columns"))[1][2];
            int best = -1;
            int bestScore = -99;
            int sign = 1;
            for (int b = 0; b < 15; b++) {
                int[] bubble = bubbles[b / 5][b % 5];
                int x = bubble[0] - shift;
                // Cell 9 (row 1, column 4) is never aimed at. The same goes for empty bubbles,
                // bubbles outside the launcher's scroll range, and bubbles that some other bubble
                // would catch first on the way down.
                if (b % 5 == 4 && b / 5 == 1 || bubble[2] == 0 || x < num(game, "minScroll") || x > num(game, "maxScroll")
                        || firstHit(bubbles, bubble[0], num(game, "touchLimit"), size, area.bottom()) != b) {
                    continue;
                }
                for (int s = -1; s <= 1; s += 2) {
                    int value = bubble[2] + s * ball;
                    // With bubble 7 and ball 3, subtracting gives 4, which scores 6 (or 50 if the
                    // next ball is 4), while adding gives 10, which scores -9. The minus sign
                    // wins.
                    int score = Math.abs(value) >= 10 ? -9 : value == 0 ? 100 : Math.abs(value) == next ? 50 : 10 - Math.abs(value);
                    if (score > bestScore) {
                        bestScore = score;
                        best = b;
                        sign = s;
                    }
                }
            }
            if (best < 0) {
                // With no usable bubble the ball is fired anyway, so the round keeps moving.
                Phone.fire();
                continue;
            }
            int to = bubbles[best / 5][best % 5][0] - shift;
            // launcherX has 10 fractional bits. The loop makes at most 40 pushes and stops once
            // the launcher is within one pixel of the target.
            for (int i = 0; i < 40 && Math.abs((num(game, "launcherX") >> 10) - to) > 1; i++) {
                boolean right = (num(game, "launcherX") >> 10) < to;
                int key = hold(-1, code(right ? Canvas.RIGHT : Canvas.LEFT));
                for (int j = 0; j < 100; j++) {
                    Phone.sleep(3);
                    int at = num(game, "launcherX") >> 10;
                    // The key is released early when the remaining distance is within 1.5 times
                    // the current speed plus one, or when the launcher has overshot. Letting go
                    // there gives it room to slow down.
                    if (Math.abs(at - to) <= Math.abs(num(game, "velocity") >> 10) * 3 / 2 + 1 || right != at < to) {
                        break;
                    }
                }
                hold(key, -1);
                Phone.frames(2);
            }
            // A single UP press switches the sign when it differs from the chosen one.
            if (flag(game, "positive") != sign > 0) {
                Phone.game(Canvas.UP);
            }
            Phone.fire();
        }
    }

    /**
     * Scans downward from top, one row at a time, and returns the first bubble whose circle of
     * radius size contains the point (x, y), or -1 if none does.
     */
    private static int firstHit(int[][][] bubbles, int x, int top, int size, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int b = 0; b < 15; b++) {
                int[] bubble = bubbles[b / 5][b % 5];
                if (!(b % 5 == 4 && b / 5 == 1) && bubble[2] != 0
                        && (x - bubble[0]) * (x - bubble[0]) + (y - bubble[1]) * (y - bubble[1]) < size * size) {
                    return b;
                }
            }
        }
        return -1;
    }

    // PlayerScreen: runs right, jumps at each edge and steers each jump onto the next tile.
    static void runToExit(Object game) {
        int held = -1;
        int ground = 999;
        int landX = 999;
        int landY = 0;
        while (!over()) {
            int[] me = (int[]) get(game, "playerRect");
            // The player's rectangle is stored in 1/1024 pixel, so >> 10 converts it to pixels.
            int x = me[0] >> 10;
            int y = me[1] >> 10;
            int w = me[2] >> 10;
            int h = me[3] >> 10;
            // A selectedIndex other than -1 means the player is standing on a tile.
            boolean standing = num(game, "selectedIndex") != -1;
            int key = Canvas.RIGHT;
            if (standing) {
                ground = y + h;
                landX = 999;
            } else if (landX == 999) {
                landX = 998;
                int[][] tiles = (int[][]) get(game, "sprites");
                for (int i = 0; i < tiles.length; i++) {
                    if (tiles[i] != null && tiles[i][2] != 0 && tiles[i][0] >> 10 >= x + w - 2 && tiles[i][0] >> 10 < landX
                            && tiles[i][1] >> 10 <= ground + 4 && tiles[i][1] >> 10 >= ground - 30) {
                        landX = tiles[i][0] >> 10;
                        landY = tiles[i][1] >> 10;
                    }
                }
            }
            if (!standing && landX < 998) {
                key = Canvas.LEFT;
                // Right, then no key, then left are simulated, and the first key whose landing
                // overlaps the tile wins. If even holding right falls short, right is kept. If
                // nothing fits, the key stays left.
                for (int k = 1; k >= -1; k--) {
                    int at = landing(me[0], me[1] + me[3], num(game, "velocityX"), num(game, "velocityY"), k, landY);
                    if (at + w >= landX + 3 && at <= landX + 6 || k == 1 && at + w < landX + 3) {
                        key = k == 1 ? Canvas.RIGHT : k == 0 ? 0 : Canvas.LEFT;
                        break;
                    }
                }
            }
            held = hold(held, key == 0 ? -1 : code(key));
            // While standing, a jump is made when there is no ground 2 pixels past the right edge,
            // or when a wall starts 3 pixels ahead of the player near foot level.
            if (standing && (!solid(game, x + w + 2, y + h + 1) || solid(game, x + w + 3, y + h - 3))) {
                Phone.game(Canvas.UP);
            }
            Phone.sleep(5);
        }
        hold(held, -1);
    }

    // Where the feet come down to the top y, holding right (1), nothing (0) or left (-1).
    private static int landing(int x, int feet, int vx, int vy, int key, int top) {
        // Steps one frame at a time in 1/1024 pixel: a push of 409, friction of 204, a horizontal
        // cap of 3072 and gravity of 614 up to 8192. The simulation ends at the first frame that
        // is falling with the feet at or below top, or after 200 frames.
        for (int i = 0; i < 200; i++) {
            vx += key * 409;
            // For example, holding right from rest gives vx = 409, and friction leaves 205.
            vx = Math.abs(vx) < 204 ? 0 : vx - (vx > 0 ? 204 : -204);
            vx = Math.max(-3072, Math.min(3072, vx));
            vy = Math.min(8192, vy + 614);
            x += vx;
            feet += vy;
            if (vy > 0 && feet >= top << 10) {
                break;
            }
        }
        return x >> 10;
    }

    private static boolean solid(Object game, int x, int y) {
        int[][] tiles = (int[][]) get(game, "sprites");
        for (int i = 0; i < tiles.length; i++) {
            // Tiles of width 0 are skipped. The right and bottom edges are exclusive.
            if (tiles[i] != null && tiles[i][2] != 0 && x >= tiles[i][0] >> 10 && x < (tiles[i][0] + tiles[i][2]) >> 10
                    && y >= tiles[i][1] >> 10 && y < (tiles[i][1] + tiles[i][3]) >> 10) {
                return true;
            }
        }
        return false;
    }

    // GameScene: steers through a gap of each brick row down to the basket (into it, or past
    // it on the left), keeping away from the enemies that stun, or (stun false) toward them.
    static void dropThrough(Object game, boolean intoBasket, boolean avoid) {
        int[][] patterns = (int[][]) get(game, "patterns");
        byte[] layout = (byte[]) get(game, "layout");
        int[] lanes = (int[]) get(game, "lanes");
        int spacing = num(game, "rowSpacing");
        int pw = num(game, "playerWidth");
        int ph = num(game, "playerHeight");
        // basket is the player x that centres the player over the basket.
        int basket = num(game, "basketX") + num(game, "basketWidth") / 2 - pw / 2;
        Rect view = ((ControlSprite) game).bounds;
        int held = -1;
        while (!over()) {
            int top = num(game, "viewTop");
            int x = num(game, "playerX") >> 10;
            int y = num(game, "playerY") >> 10;
            // The row whose bricks are level with or just below the player's feet.
            int row = Math.max(0, (y + ph - 1 - top) / spacing);
            int to = intoBasket ? basket : view.x + 2;
            // The last rows are passed at the gap nearest the basket (or the left edge), the others
            // at the gap nearest the player.
            int aim = row >= 66 ? to : x;
            if (row < 70) {
                boolean[] brick = new boolean[view.width];
                for (int c = 0; c < 5; c++) {
                    int code = patterns[layout[row]][c];
                    // Code -1 is a lane with no brick. The others fill their lane as wide as the
                    // brick's frame in resource 112.
                    for (int k = lanes[c]; code != -1 && k < lanes[c] + Resources.getWidth(112, Resources.getFrameIndex(code)); k++) {
                        brick[k] = true;
                    }
                }
                int best = 9999;
                // Each run of free columns is one gap. The empty inner loop finds where the run
                // ends, and k = e + 1 skips the brick that ends it.
                for (int k = 0, e; k < view.width; k = e + 1) {
                    for (e = k; e < view.width && !brick[e]; e++) {
                    }
                    // The player normally aims at the middle of the gap. On row 69 without the
                    // basket, the aim is 2 pixels inside the gap's left end instead.
                    int gap = row == 69 && !intoBasket ? k + 2 : (k + e) / 2 - pw / 2;
                    int far = Math.abs(gap - aim);
                    // Only gaps at least 4 pixels wider than the player count.
                    if (e - k >= pw + 4 && far < best) {
                        best = far;
                        to = gap;
                    }
                }
            }
            // Where the player stops once the key is let go (drag 153 a frame inside the table).
            int vx = num(game, "velocityX");
            // The braking distance is vx²/(2 × 153) in 1/1024 pixel. At vx = 3072 that is 3072 ×
            // 3072 / 313344, which gives 30 pixels.
            int stop = x + vx * Math.abs(vx) / (2 * 153 * 1024);
            // A one-pixel dead zone on each side stops the player from flipping between left and
            // right.
            int key = stop < to - 1 ? Canvas.RIGHT : stop > to + 1 ? Canvas.LEFT : 0;
            if (y + ph < top) {
                key = Canvas.LEFT;
            }
            int[][] enemies = (int[][]) get(game, "enemies");
            boolean standing = num(game, "velocityY") == 0;
            for (int i = 0; i < 10; i++) {
                int dx = (enemies[i][0] >> 10) + enemies[i][2] / 2 - x - pw / 2;
                int dy = (enemies[i][1] >> 10) - y - ph;
                // Only enemies with entry 6 equal to 65644 are considered, and those more than a
                // player height plus 4 pixels above the feet are ignored.
                if (enemies[i][6] != 65644 || dy < -ph - 4) {
                    continue;
                }
                if (!avoid && dy < 90) {
                    key = dx > 0 ? Canvas.RIGHT : Canvas.LEFT;
                } else if (avoid && dy < 60 && Math.abs(dx) < (enemies[i][2] + pw) / 2 + 8) {
                    // An enemy close below and in the way pushes the player to the other side, or
                    // away from a wall when the player is within 4 pixels of it.
                    key = x < view.x + 4 ? Canvas.RIGHT : x > view.x + view.width - pw - 4 ? Canvas.LEFT : dx > 0 ? Canvas.LEFT : Canvas.RIGHT;
                } else if (avoid && standing && dy > 0 && dy < 110 && Math.abs(dx + x - to) < 26 && Math.abs(dx) > 14 && key != 0) {
                    // While standing, if an enemy below is near the target but not yet in the way,
                    // the player waits with no key pressed.
                    key = 0;
                }
            }
            held = hold(held, key == 0 ? -1 : code(key));
            Phone.sleep(10);
        }
        // Releases whatever key is still held once the round is over.
        hold(held, -1);
    }
}
