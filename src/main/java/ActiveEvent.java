import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * The episode board (GameConfig.board), read from boards.txt: a map of cells that the player walks
 * with the arrows (12-15; a held arrow steps again every speed ms, its release is the id + 21).
 * Arriving on a spot posts 78 with the spot's id in eventId and stops the walk; leaving it posts 79.
 * An item cell is taken when it is entered and posts 81 (counted toward required) or 80 (toward
 * targetCount). The final episode's maze is the saved grid of GameConfig.getGrid/setGrid.
 */
public final class ActiveEvent extends ControlSprite {
    // Floor, wall, item counted by 81, item counted by 80.
    private static final int[] COLORS = {0x4A8F3A, 0x6B4A2B, 0xF2D22E, 0x3FA9F5};
    /**
     * The arrows 12-15 and their releases 33-36 (the arrow id + 21).
     */
    private static final byte[] KEYS = {12, 13, 14, 15, 33, 34, 35, 36};

    // The id of the spot the token stands on, -1 off the spots.
    public int eventId = -1;
    // The number of items counted by 81 (the bonus is paid when all are taken) and by 80.
    public int required;
    public int targetCount;
    // The time of the last step; held arrows step again speed ms after it.
    public long lastTime;
    // The token's cell.
    public int eventX;
    public int eventY;

    /**
     * The board size in cells and the side of a cell in pixels, from the board line.
     */
    private int columns;
    private int rows;
    private int cell;
    // One byte a cell: 0 floor, 1 wall, 2 item counted by 81, 3 item counted by 80.
    private byte[] cells;
    // The item number + 1 of each cell, 0 for none.
    private byte[] itemOf;
    // A spot's id is its cell index.
    private int[] spots = new int[0];
    /**
     * One flag a spot, set by advance; a passed spot is painted in another colour.
     */
    private boolean[] passed = new boolean[0];
    // One bit an item (at most 31 a board, numbered in reading order): set when it has been taken.
    private int takenItems;
    /**
     * Milliseconds between the repeated steps of a held arrow.
     */
    private int speed;
    /**
     * The cell before the last step; finish tries it first.
     */
    private int lastX;
    private int lastY;
    /**
     * The arrow being held, 0 for none.
     */
    private byte held;

    public ActiveEvent(Rect bounds, int episode) {
        super(bounds);
        load(episode);
        for (int i = 0; i < KEYS.length; i++) {
            bindKey(KEYS[i]);
        }
        lastTime = System.currentTimeMillis();
    }

    private void load(int episode) {
        String text = read("/boards.txt");
        // Only the lines after this episode's board line are taken, up to the next board line. A
        // row, spots or maze line needs its board line first, which makes the arrays.
        boolean mine = false;
        int row = 0;
        int items = 0;
        for (int at = 0, end; at < text.length(); at = end + 1) {
            end = text.indexOf('\n', at);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(at, end).trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int[] n = numbers(line);
            if (line.startsWith("board ")) {
                // board episode columns rows cell speed.
                mine = n[0] == episode;
                if (mine) {
                    columns = n[1];
                    rows = n[2];
                    cell = n[3];
                    speed = n[4];
                    cells = new byte[columns * rows];
                    itemOf = new byte[columns * rows];
                }
            } else if (mine && line.startsWith("row ")) {
                for (int c = 0; c < columns; c++) {
                    int i = row * columns + c;
                    // The cells start after "row ", one character each. A row shorter than columns
                    // throws; trim drops trailing blanks, so the last cell must not be written as
                    // a space.
                    char ch = line.charAt(4 + c);
                    if (ch == '#') {
                        cells[i] = 1;
                    } else if (ch == '@') {
                        // The start cell stays floor.
                        setPosition(c, row);
                    } else if (ch == 'a' || ch == 'b') {
                        cells[i] = (byte) (ch - 'a' + 2);
                        if (ch == 'a') {
                            required++;
                        } else {
                            targetCount++;
                        }
                        // Numbered from 1, so that 0 in itemOf means no item.
                        itemOf[i] = (byte) ++items;
                    }
                }
                row++;
            } else if (mine && line.startsWith("spots ")) {
                // Each number is a cell index, y * columns + x: with 10 columns, cell (3, 2) is
                // 23.
                spots = n;
                passed = new boolean[n.length];
            } else if (mine && line.startsWith("maze ")) {
                boolean[] grid = GameConfig.getGrid();
                if (grid == null || grid.length != n[2] * n[3]) {
                    GameConfig.setGrid(n[2], n[3], n[4], n[5]);
                    grid = GameConfig.getGrid();
                }
                for (int i = 0; i < grid.length; i++) {
                    // Grid index i lands at row n[1] + i / n[2], column n[0] + i % n[2]: with n[2]
                    // = 5, i = 7 is one row down and two columns in.
                    cells[(n[1] + i / n[2]) * columns + n[0] + i % n[2]] = (byte) (grid[i] ? 0 : 1);
                }
            }
        }
    }

    private String read(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            // One byte is one char, so the file must be single-byte text.
            for (int ch; (ch = in.read()) >= 0;) {
                text.append((char) ch);
            }
            in.close();
        } catch (Exception e) {
            // A missing resource (a null stream) ends here as well.
            throw new IllegalArgumentException("cannot read " + name);
        }
        return text.toString();
    }

    // The numbers of a line, in order.
    private static int[] numbers(String line) {
        // Numbers are separated by at least one other character, so a line of length L holds at
        // most L / 2 + 1. A minus sign counts as a separator, never as a sign.
        int[] n = new int[line.length() / 2 + 1];
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch >= '0' && ch <= '9') {
                if (i == 0 || line.charAt(i - 1) < '0' || line.charAt(i - 1) > '9') {
                    count++;
                }
                n[count - 1] = n[count - 1] * 10 + ch - '0';
            }
        }
        int[] out = new int[count];
        System.arraycopy(n, 0, out, 0, count);
        return out;
    }

    // The index of the spot on that cell, or -1.
    private int spotAt(int x, int y) {
        for (int i = 0; i < spots.length; i++) {
            if (spots[i] == y * columns + x) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walls and cells off the board are closed; items and spots are open.
     */
    private boolean open(int x, int y) {
        return x >= 0 && y >= 0 && x < columns && y < rows && cells[y * columns + x] != 1;
    }

    private void move(int x, int y) {
        if (!open(x, y)) {
            return;
        }
        // Leaving a spot posts 79 before any other event of the step.
        if (spotAt(eventX, eventY) >= 0) {
            EventBus.markUsed(79);
        }
        eventId = -1;
        lastX = eventX;
        lastY = eventY;
        eventX = x;
        eventY = y;
        int i = y * columns + x;
        // The shift is 1 << (itemOf[i] - 1). The taken bit keeps a re-entered cell from posting
        // again.
        if (itemOf[i] > 0 && (takenItems & 1 << itemOf[i] - 1) == 0) {
            takenItems |= 1 << itemOf[i] - 1;
            EventBus.markUsed(cells[i] == 2 ? 81 : 80);
        }
        int spot = spotAt(x, y);
        if (spot >= 0) {
            eventId = spots[spot];
            // Clearing held stops a held arrow on the spot instead of walking past it.
            held = 0;
            EventBus.markUsed(78);
        }
        invalidate(layer);
    }

    private void walk(int key) {
        switch (key) {
            case 12:
                move(eventX, eventY - 1);
                break;
            case 13:
                move(eventX, eventY + 1);
                break;
            case 14:
                move(eventX - 1, eventY);
                break;
            case 15:
                move(eventX + 1, eventY);
                break;
        }
    }

    // Called each frame with -1: a held arrow steps again once speed ms have passed.
    public void step(byte key) {
        // The key argument is not used.
        long now = System.currentTimeMillis();
        if (held != 0 && now - lastTime >= speed) {
            lastTime = now;
            walk(held);
        }
    }

    public void handleKey(byte id) {
        if (id >= 12 && id <= 15) {
            held = id;
            // The first repeat comes speed ms after the press.
            lastTime = System.currentTimeMillis();
            walk(id);
        } else if (id - 21 == held) {
            held = 0;
        }
    }

    // The current spot is closed: the token steps back to the cell it came from (or to another
    // free cell beside it that is no spot), which leaves the spot.
    public void finish() {
        // (dx, dy) pairs: back towards the last cell first, then up, down, left, right.
        int[] d = {lastX - eventX, lastY - eventY, 0, -1, 0, 1, -1, 0, 1, 0};
        for (int i = 0; i < d.length; i += 2) {
            int x = eventX + d[i];
            int y = eventY + d[i + 1];
            // A zero offset, as after setPosition, is skipped. With no free cell the token stays
            // on the spot.
            if ((d[i] != 0 || d[i + 1] != 0) && open(x, y) && spotAt(x, y) < 0) {
                move(x, y);
                break;
            }
        }
        held = 0;
    }

    // The spot the token stands on is passed and shown as such.
    public void advance() {
        int spot = spotAt(eventX, eventY);
        if (spot >= 0) {
            passed[spot] = true;
        }
    }

    public void setPosition(int x, int y) {
        // The last cell becomes this cell, so finish's first try is skipped. No event is posted
        // here; reset posts them.
        eventX = lastX = x;
        eventY = lastY = y;
        invalidate(layer);
    }

    // Settles the token on its cell after a load: posts 78 when it stands on a spot.
    public void reset() {
        held = 0;
        lastTime = System.currentTimeMillis();
        int spot = spotAt(eventX, eventY);
        eventId = spot >= 0 ? spots[spot] : -1;
        if (spot >= 0) {
            EventBus.markUsed(78);
        }
    }

    public int getTakenItems() {
        return takenItems;
    }

    /**
     * No events are posted for bits set here.
     */
    public void setTakenItems(int takenItems) {
        this.takenItems = takenItems;
        invalidate(layer);
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    // The board's left (top) edge: centred when it fits, else scrolled to keep the token in view.
    private static int origin(int start, int view, int size, int token) {
        if (size <= view) {
            return start + (view - size) / 2;
        }
        // Clamped so no edge leaves a gap: view 176, size 300, token 250 gives min(124, 162) =
        // 124, so the board starts 124 px left of start.
        return start - Math.max(0, Math.min(size - view, token - view / 2));
    }

    public void paint(Graphics g) {
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(0x1B3A14);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        int left = origin(bounds.x, bounds.width, columns * cell, eventX * cell + cell / 2);
        int top = origin(bounds.y, bounds.height, rows * cell, eventY * cell + cell / 2);
        int inset = cell / 4;
        // Only the rows and columns that reach the bounds are drawn.
        for (int y = Math.max(0, (bounds.y - top) / cell); y < rows && top + y * cell < bounds.bottom(); y++) {
            for (int x = Math.max(0, (bounds.x - left) / cell); x < columns && left + x * cell < bounds.right(); x++) {
                int i = y * columns + x;
                g.setColor(COLORS[cells[i] == 1 ? 1 : 0]);
                g.fillRect(left + x * cell, top + y * cell, cell, cell);
                if (itemOf[i] > 0 && (takenItems & 1 << itemOf[i] - 1) == 0) {
                    // The item colour is COLORS[2] or COLORS[3] by the cell type, inset over the
                    // floor.
                    g.setColor(COLORS[cells[i]]);
                    g.fillRect(left + x * cell + inset, top + y * cell + inset, cell - 2 * inset, cell - 2 * inset);
                }
            }
        }
        for (int i = 0; i < spots.length; i++) {
            int x = left + spots[i] % columns * cell;
            int y = top + spots[i] / columns * cell;
            g.setColor(passed[i] ? 0xF28C28 : 0xC8342C);
            g.fillRect(x + 1, y + 1, cell - 2, cell - 2);
            g.setColor(0x000000);
            g.drawRect(x + 1, y + 1, cell - 3, cell - 3);
        }
        g.setColor(0xFFFFFF);
        g.fillArc(left + eventX * cell + 1, top + eventY * cell + 1, cell - 2, cell - 2, 0, 360);
        g.setColor(0x000000);
        g.drawArc(left + eventX * cell + 1, top + eventY * cell + 1, cell - 3, cell - 3, 0, 360);
    }

    public void dispose() {
        for (int i = 0; i < KEYS.length; i++) {
            unbindKey(KEYS[i]);
        }
    }
}
