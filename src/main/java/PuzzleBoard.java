/*
 * Runs a tile-swapping pipe puzzle on a grid of 5 rows by 4 columns. The constructor builds a
 * shuffled tile set and adjusts a few cells near the start and end. handleKey moves a wrapping
 * cursor and swaps two non-empty tiles picked with Fire. After each swap, traceFlow searches from
 * the top-row start cell for an open path to the bottom-row end cell. Once solved, getDirtyRegion
 * drives two animations on one tick counter: a wave that lights the traced cells outward from the
 * start, then a shrinking and regrowing disc on each lit cell.
 */
import javax.microedition.lcdui.Graphics;

// Pipe puzzle - swap pipe tiles to connect source to target (5x4 grid)
public final class PuzzleBoard extends RefreshingView {
    // Board state: [row][col][0=x,1=y,2=width,3=height,4=pieceType]
    private int[][][] cells = new int[5][4][5];
    // Flow tracking: [row][col][1=visited, 2=connected/lit]
    private int[][] litFlags = new int[5][4];
    /**
     * Cursor cell; both start at 0 and wrap around in handleKey.
     */
    private int cursorRow, cursorCol;
    /**
     * Cell picked by the first Fire press; it only matters while carrying is true.
     */
    private int selRow, selCol;
    private boolean carrying;
    /**
     * startCol is 0 or 3 and endCol is the other of the two, so the path runs between opposite
     * corners of the grid.
     */
    private int startCol, endCol;
    /**
     * Top-left pixel positions that centre the start and end sprites in their cells.
     */
    private int startX, startY;
    private int endX, endY;
    private boolean solved;
    /**
     * Frontier of the lighting wave in getDirtyRegion: up to 20 [row, col] pairs, of which the
     * first litCount are live.
     */
    private byte[][] litCells = new byte[20][2];
    private byte litCount;
    /**
     * flowing starts once the wave has no frontier; flowLevel is the inner disc diameter and
     * flowDelay counts pause steps while the level is below 0.
     */
    private boolean flowing;
    private int flowLevel;
    private int flowDelay;
    /**
     * Offset from 0 to 11 that shifts the dotted outline around the carried tile.
     */
    private int spinPhase;
    /**
     * One tick counter shared by all three animations in getDirtyRegion; each resets it to 0 when
     * it fires.
     */
    private int tickCount;
    
    // Sprite ids for each tile type, indexed like connections
    private static final int[] pieceImages = new int[] {
        65643, 131179, 196715, 262251, 327787, 393323, 458859, 524395, 589931, 655467,
        721003, 786539, 852075, 917611, 131178, 65642
    };
    
    // Connection flags: [up, down, left, right] for each tile type
    private static final boolean[][] connections = new boolean[][] {
        {true, true, false, false},   // 0: vertical
        {false, false, true, true},   // 1: horizontal
        {false, true, false, true},   // 2: down-right turn
        {false, true, true, false},   // 3: down-left turn
        {true, false, true, false},   // 4: up-left turn
        {true, false, false, true},   // 5: up-right turn
        {true, false, true, true},    // 6: T-junction (no down)
        {true, true, false, true},    // 7: T-junction (no left)
        {false, true, true, true},    // 8: T-junction (no up)
        {true, true, true, false},    // 9: T-junction (no right)
        {false, true, false, false},  // 10: end open down
        {false, false, true, false},  // 11: end open left
        {true, false, false, false},  // 12: end open up
        {false, false, false, true},  // 13: end open right
        {true, true, true, true},     // 14: cross junction
        {false, false, false, false}  // 15: empty tile
    };
    
    // Cells [row, col] that misplaced empty tiles are swapped to
    private static final int[][] swapTargets = new int[][] {
        {2, 0}, {4, 2}
    };
    
    /**
     * positions must hold at least 20 rects in row-major order, 4 per row, giving each cell's
     * pixel bounds.
     */
    public PuzzleBoard(Rect rect, Rect[] positions) {
        super(rect);
        
        bindKey((byte)12);  // Up
        bindKey((byte)13);  // Down
        bindKey((byte)14);  // Left
        bindKey((byte)15);  // Right
        bindKey((byte)65);  // Fire
        
        // Random start/end alignment
        if (RandomSource.nextBool()) {
            startCol = 0;
        } else {
            startCol = 3;
        }
        // endCol is 3 - startCol: 0 gives 3 and 3 gives 0.
        endCol = 4 - startCol - 1;
        
        // Generate random pipe configuration
        byte[] tiles = new byte[20];
        int idx = 0;
        
        // Add base pipes
        for (int i = 0; i < 4; i++) {
            tiles[idx++] = 0;
        }
        for (int i = 4; i < 6; i++) {
            tiles[idx++] = 1;
        }
        // The bare idx++ steps keep idx in step with the explicit indices 6 to 9, so the two empty
        // tiles land at 10 and 11.
        idx++;
        tiles[6] = 2;
        idx++;
        tiles[7] = 3;
        idx++;
        tiles[8] = 4;
        idx++;
        tiles[9] = 5;
        
        // Add empty tiles
        for (int i = 0; i < 2; i++) {
            tiles[idx++] = 15;
        }
        
        // Fill rest randomly
        for (int i = 12; i < tiles.length - 1; i++) {
            // Indices 12 to 18 get random types bounded by 15, one less than the number of tile
            // types; index 19 is set below.
            tiles[i] = (byte)RandomSource.nextInt(pieceImages.length - 1);
        }
        
        // Place alignment piece
        if (startCol == 0) {
            // The last slot gets a down-right turn for a left start and a down-left turn for a
            // right start, before the shuffle moves it.
            tiles[tiles.length - 1] = 2;
        } else {
            tiles[tiles.length - 1] = 3;
        }
        
        // Shuffle
        tiles = GameConfig.shuffleBytes(tiles);
        
        // Ensure valid configuration
        boolean valid = false;
        int checkIdx = 0;
        // Scans from index 0 for the first tile that opens neither up nor toward the start side
        // (left when startCol is 0, right when it is 3). That tile is swapped into the end cell,
        // index 19 (row 4, col 3) or index 16 (row 4, col 0). The empty type opens on no side, so
        // an empty tile meets the test. A match already at the end index swaps with itself.
        while (!valid) {
            if (startCol == 0) {
                if (!connections[tiles[checkIdx]][2] && !connections[tiles[checkIdx]][0]) {
                    byte temp = tiles[checkIdx];
                    tiles[checkIdx] = tiles[tiles.length - 1];
                    tiles[tiles.length - 1] = temp;
                    valid = true;
                }
            } else if (!connections[tiles[checkIdx]][3] && !connections[tiles[checkIdx]][0]) {
                byte temp = tiles[checkIdx];
                tiles[checkIdx] = tiles[tiles.length - 4];
                tiles[tiles.length - 4] = temp;
                valid = true;
            }
            checkIdx++;
        }
        
        // Find and fix invalid empty tile positions
        int fixCount = 0;
        // Each of the two passes checks four layouts where empty tiles block the start or end. It
        // acts only on the last check that matches, because later checks overwrite invalidRow and
        // invalidCol. fixCount rises only on a swap, so it stays within the two entries of
        // swapTargets.
        for (int attempt = 0; attempt < 2; attempt++) {
            int invalidRow = -1;
            int invalidCol = -1;
            
            if (startCol == 0) {
                // For a left start, the checks are: start cell empty, end cell empty, both start
                // neighbours (indices 1 and 4) empty, or both end neighbours (indices 15 and 18)
                // empty. The last two cases move one of those neighbours.
                if (tiles[0] == 15) {
                    invalidRow = 0; invalidCol = 0;
                }
                if (tiles[tiles.length - 1] == 15) {
                    invalidRow = 4; invalidCol = 3;
                }
                if (tiles[1] == 15 && tiles[4] == 15) {
                    invalidRow = 1; invalidCol = 0;
                }
                if (tiles[tiles.length - 4 - 1] == 15 && tiles[tiles.length - 2] == 15) {
                    invalidRow = 3; invalidCol = 3;
                }
            } else {
                // For a right start, the same four cases use start 3, end 16, start neighbours 2
                // and 7, and end neighbours 12 and 17.
                if (tiles[3] == 15) {
                    invalidRow = 0; invalidCol = 3;
                }
                if (tiles[tiles.length - 4] == 15) {
                    invalidRow = 4; invalidCol = 0;
                }
                if (tiles[2] == 15 && tiles[7] == 15) {
                    invalidRow = 0; invalidCol = 2;
                }
                if (tiles[tiles.length - 4 + 1] == 15 && tiles[tiles.length - 8] == 15) {
                    invalidRow = 4; invalidCol = 1;
                }
            }
            
            if (invalidRow != -1 && invalidCol != -1) {
                // Swaps the flagged cell with the next target. For example, with startCol 0 and
                // tiles[0] == 15 on the first pass, index 0 swaps with index 8 (row 2, col 0); a
                // second fix would use index 18 (row 4, col 2).
                byte temp = tiles[invalidRow * 4 + invalidCol];
                tiles[invalidRow * 4 + invalidCol] = tiles[swapTargets[fixCount][0] * 4 + swapTargets[fixCount][1]];
                tiles[swapTargets[fixCount][0] * 4 + swapTargets[fixCount][1]] = temp;
                fixCount++;
            }
        }
        
        // Build grid
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 4; col++) {
                cells[row][col][0] = positions[row * 4 + col].x;
                cells[row][col][1] = positions[row * 4 + col].y;
                cells[row][col][2] = positions[row * 4 + col].width;
                cells[row][col][3] = positions[row * 4 + col].height;
                cells[row][col][4] = tiles[row * 4 + col];
            }
        }
        
        carrying = false;
        solved = false;
        flowing = false;
        // flowLevel starts at 8, so the first flowing phase shrinks the disc from 8 before it
        // grows to 10.
        flowLevel = 8;
        
        // Position source and target
        startX = cells[0][startCol][0] + (cells[0][startCol][2] - Resources.getWidth(106, Resources.getFrameIndex(196714))) / 2;
        startY = cells[0][startCol][1] + (cells[0][startCol][3] - Resources.getHeight(106, Resources.getFrameIndex(196714))) / 2;
        // Same centring for the end sprite in cell (4, endCol).
        endX = cells[4][endCol][0] + (cells[4][endCol][2] - Resources.getWidth(106, Resources.getFrameIndex(262250))) / 2;
        endY = cells[4][endCol][1] + (cells[4][endCol][3] - Resources.getHeight(106, Resources.getFrameIndex(262250))) / 2;
    }
    
    public final void update() {
        // Soft-key labels are set again on every update call.
        CMIDlet.canvas.setSoftKeys(71, 79);
    }
    
    public final void paint(Graphics g) {
        // Draw all pipe sprites
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 4; col++) {
                // Each tile is drawn in its own try block, so one failing sprite lookup only skips
                // that tile.
                try {
                    SpriteRenderer.draw(g, Resources.getImage(pieceImages[cells[row][col][4]]), 
                               Resources.frames[Resources.spriteOf(pieceImages[cells[row][col][4]])][Resources.getFrameIndex(pieceImages[cells[row][col][4]])], 
                               cells[row][col][0], cells[row][col][1]);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Draw cursor and carrying effect
        if (!solved) {
            // The cursor is two nested one-pixel rectangles: one over the full cell and one inset
            // by 1.
            g.setColor(65280);
            g.drawRect(cells[cursorRow][cursorCol][0], cells[cursorRow][cursorCol][1], 
                      cells[cursorRow][cursorCol][2] - 1, cells[cursorRow][cursorCol][3] - 1);
            g.drawRect(cells[cursorRow][cursorCol][0] + 1, cells[cursorRow][cursorCol][1] + 1, 
                      cells[cursorRow][cursorCol][2] - 3, cells[cursorRow][cursorCol][3] - 3);
            
            // The carried tile gets a dotted outline whose dashes shift with spinPhase. Each edge
            // line starts up to 12 pixels outside the cell, so shifting leaves no gap. The clip
            // keeps the lines inside the cell, and the previous clip is restored afterwards.
            if (carrying) {
                int sx = cells[selRow][selCol][0];
                int sy = cells[selRow][selCol][1];
                int sw = cells[selRow][selCol][2];
                int sh = cells[selRow][selCol][3];
                Rect oldClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                g.setClip(sx, sy, sw, sh);
                g.setColor(52219);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(sx + spinPhase - 12, sy, sx + sw, sy);
                g.drawLine(sx + spinPhase - 12, sy + 1, sx + sw, sy + 1);
                g.drawLine(sx + sw - 1, sy + spinPhase - 12, sx + sw - 1, sy + sh);
                g.drawLine(sx + sw - 2, sy + spinPhase - 12, sx + sw - 2, sy + sh);
                g.drawLine(sx - spinPhase, sy + sh - 2, sx + sw + 12, sy + sh - 2);
                g.drawLine(sx - spinPhase, sy + sh - 1, sx + sw + 12, sy + sh - 1);
                g.drawLine(sx, sy - spinPhase, sx, sy + sh + 12);
                g.drawLine(sx + 1, sy - spinPhase, sx + 1, sy + sh + 12);
                g.setStrokeStyle(Graphics.SOLID);
                g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
            }
        }
        
        // Draw solved state
        if (solved && !flowing) {
            g.setColor(14992554);
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 4; col++) {
                    if (litFlags[row][col] == 2) {
                        g.fillArc(cells[row][col][0] + (cells[row][col][2] - 10) / 2 - 1, 
                                 cells[row][col][1] + (cells[row][col][3] - 10) / 2 - 1, 12, 12, 0, 360);
                    }
                }
            }
            g.setColor(6047284);
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 4; col++) {
                    if (litFlags[row][col] == 2) {
                        g.fillArc(cells[row][col][0] + (cells[row][col][2] - 10) / 2, 
                                 cells[row][col][1] + (cells[row][col][3] - 10) / 2, 10, 10, 0, 360);
                    }
                }
            }
        }
        
        // Draw flowing state
        if (flowing) {
            // Each paint that finds the level at 10 or more clamps it to 10 and posts event 77.
            // getDirtyRegion keeps adding 2, so this repeats on later repaints.
            if (flowLevel >= 10) {
                flowLevel = 10;
                EventBus.markUsed(77);
            }
            g.setColor(14992554);
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 4; col++) {
                    if (litFlags[row][col] == 2) {
                        g.fillArc(cells[row][col][0] + (cells[row][col][2] - 10) / 2 - 1, 
                                 cells[row][col][1] + (cells[row][col][3] - 10) / 2 - 1, 12, 12, 0, 360);
                    }
                }
            }
            g.setColor(6047284);
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 4; col++) {
                    if (litFlags[row][col] == 2) {
                        // The inner disc has diameter flowLevel and is offset by (10 - flowLevel)
                        // / 2 to stay centred; for example, level 4 shifts it 3 pixels.
                        g.fillArc(cells[row][col][0] + (cells[row][col][2] - 10) / 2 + (10 - flowLevel) / 2, 
                                 cells[row][col][1] + (cells[row][col][3] - 10) / 2 + (10 - flowLevel) / 2, 
                                 flowLevel, flowLevel, 0, 360);
                    }
                }
            }
        }
        
        // Start and end sprites are drawn last, over tiles, cursor and discs.
        SpriteRenderer.draw(g, Resources.getImage(196714), 
                   Resources.frames[Resources.spriteOf(196714)][Resources.getFrameIndex(196714)], 
                   startX, startY);
        SpriteRenderer.draw(g, Resources.getImage(262250), 
                   Resources.frames[Resources.spriteOf(262250)][Resources.getFrameIndex(262250)], 
                   endX, endY);
    }
    
    // Recursively trace flow from tile - returns the sum of target hits along the paths, or -1 for a dead end
    private int traceFlow(int row, int col) {
        // Depth-first search. A cell is marked 1 on entry. Each open side whose neighbour opens
        // back and is not marked 1 is explored. Results of 0 or more add to flowCount, while -1
        // counts as blocked.
        int flowCount = 0;
        int blockedPaths = 0;
        // The mark stops cycles: a neighbour already marked 1 is neither explored nor counted as
        // blocked.
        litFlags[row][col] = 1;
        
        // Reached target
        if (row == 4 && col == endCol) {
            // The end cell counts only if its tile opens down or toward the outer edge (left for
            // column 0, right for column 3). It returns before exploring and keeps its mark, so
            // later branches skip it and the sum from the start is at most 1.
            if ((endCol == 0 && (connections[cells[row][col][4]][1] || connections[cells[row][col][4]][2])) || 
                (endCol == 3 && (connections[cells[row][col][4]][1] || connections[cells[row][col][4]][3]))) {
                return 1;
            }
        }
        
        // Check up
        if (connections[cells[row][col][4]][0]) {
            // An open side that meets the grid edge, or a neighbour that does not open back,
            // counts toward blockedPaths.
            if (row > 0 && connections[cells[row - 1][col][4]][1]) {
                if (litFlags[row - 1][col] != 1) {
                    int result;
                    if ((result = traceFlow(row - 1, col)) >= 0) {
                        flowCount += result;
                    } else {
                        blockedPaths++;
                    }
                }
            } else {
                blockedPaths++;
            }
        }
        
        // Check down
        if (connections[cells[row][col][4]][1]) {
            if (row < 4 && connections[cells[row + 1][col][4]][0]) {
                if (litFlags[row + 1][col] != 1) {
                    int result;
                    if ((result = traceFlow(row + 1, col)) >= 0) {
                        flowCount += result;
                    } else {
                        blockedPaths++;
                    }
                }
            } else {
                blockedPaths++;
            }
        }
        
        // Check left
        if (connections[cells[row][col][4]][2]) {
            if (col > 0 && connections[cells[row][col - 1][4]][3]) {
                if (litFlags[row][col - 1] != 1) {
                    int result;
                    if ((result = traceFlow(row, col - 1)) >= 0) {
                        flowCount += result;
                    } else {
                        blockedPaths++;
                    }
                }
            } else {
                blockedPaths++;
            }
        }
        
        // Check right
        if (connections[cells[row][col][4]][3]) {
            if (col < 3 && connections[cells[row][col + 1][4]][2]) {
                if (litFlags[row][col + 1] != 1) {
                    int result;
                    if ((result = traceFlow(row, col + 1)) >= 0) {
                        flowCount += result;
                    } else {
                        blockedPaths++;
                    }
                }
            } else {
                blockedPaths++;
            }
        }
        
        // Count connections
        int connCount = 0;
        for (int i = 0; i <= 3; i++) {
            if (connections[cells[row][col][4]][i]) {
                connCount++;
            }
        }
        
        // Dead end
        if (blockedPaths >= connCount - 1 && (row != 0 || col != startCol)) {
            litFlags[row][col] = 0;
            return -1;
        }
        
        // A cell that is no dead end but found no target returns 0 and stays marked 1, so the wave
        // may light it too.
        return flowCount;
    }
    
    /**
     * Runs before each trace so marks from the previous swap do not block the new search.
     */
    private void clearLitFlags() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 4; col++) {
                litFlags[row][col] = 0;
            }
        }
    }
    
    /**
     * Called by repaintRegion. It returns the whole bounds when an animation step happened, else
     * null. The three checks run in order, and the first one that fires returns.
     */
    public final Rect getDirtyRegion() {
        // Animation for carrying effect
        if (carrying) {
            tickCount++;
            // Every third call while carrying advances spinPhase, cycling from 0 to 11.
            if (tickCount % 3 == 0) {
                tickCount = 0;
                spinPhase = (spinPhase + 1) % 12;
                return bounds;
            }
        }
        
        // Animation for solved state flow
        if (solved && !flowing) {
            tickCount++;
            // Every tenth call, each frontier cell lights its neighbours that are marked 1 and
            // connect to it both ways. Setting them to 2 at once means no cell is added twice,
            // which keeps the new frontier within its 20 slots.
            if (tickCount % 10 == 0) {
                tickCount = 0;
                byte[][] newLitCells = new byte[20][2];
                byte newLitCount = 0;
                
                for (int i = 0; i < litCount; i++) {
                    // Check above
                    if (litCells[i][0] > 0 && litFlags[litCells[i][0] - 1][litCells[i][1]] == 1 && 
                        connections[cells[litCells[i][0] - 1][litCells[i][1]][4]][1] && 
                        connections[cells[litCells[i][0]][litCells[i][1]][4]][0]) {
                        newLitCells[newLitCount][0] = (byte)(litCells[i][0] - 1);
                        newLitCells[newLitCount][1] = litCells[i][1];
                        newLitCount++;
                        litFlags[litCells[i][0] - 1][litCells[i][1]] = 2;
                    }
                    // Check below
                    if (litCells[i][0] < 4 && litFlags[litCells[i][0] + 1][litCells[i][1]] == 1 && 
                        connections[cells[litCells[i][0] + 1][litCells[i][1]][4]][0] && 
                        connections[cells[litCells[i][0]][litCells[i][1]][4]][1]) {
                        newLitCells[newLitCount][0] = (byte)(litCells[i][0] + 1);
                        newLitCells[newLitCount][1] = litCells[i][1];
                        newLitCount++;
                        litFlags[litCells[i][0] + 1][litCells[i][1]] = 2;
                    }
                    // Check left
                    if (litCells[i][1] > 0 && litFlags[litCells[i][0]][litCells[i][1] - 1] == 1 && 
                        connections[cells[litCells[i][0]][litCells[i][1] - 1][4]][3] && 
                        connections[cells[litCells[i][0]][litCells[i][1]][4]][2]) {
                        newLitCells[newLitCount][0] = litCells[i][0];
                        newLitCells[newLitCount][1] = (byte)(litCells[i][1] - 1);
                        newLitCount++;
                        litFlags[litCells[i][0]][litCells[i][1] - 1] = 2;
                    }
                    // Check right
                    if (litCells[i][1] < 3 && litFlags[litCells[i][0]][litCells[i][1] + 1] == 1 && 
                        connections[cells[litCells[i][0]][litCells[i][1] + 1][4]][2] && 
                        connections[cells[litCells[i][0]][litCells[i][1]][4]][3]) {
                        newLitCells[newLitCount][0] = litCells[i][0];
                        newLitCells[newLitCount][1] = (byte)(litCells[i][1] + 1);
                        newLitCount++;
                        litFlags[litCells[i][0]][litCells[i][1] + 1] = 2;
                    }
                }
                
                litCount = newLitCount;
                litCells = newLitCells;
                // An empty frontier ends the wave and starts the disc animation with no pause
                // counted.
                if (litCount == 0) {
                    flowing = true;
                    flowDelay = 0;
                }
                return bounds;
            }
        }
        
        // Animation for flowing effect
        if (flowing) {
            tickCount++;
            if (tickCount % 2 == 0) {
                tickCount = 0;
                // Every second call: while the level is at or above 0 it shrinks by 2, so from 8
                // it runs 6, 4, 2, 0, -2. Then flowDelay counts 10 steps. Then the level grows by
                // 2 each step with no limit here; paint clamps it to 10.
                if (flowDelay >= 10) {
                    flowLevel += 2;
                } else if (flowLevel >= 0) {
                    flowLevel -= 2;
                } else {
                    flowDelay++;
                }
                return bounds;
            }
        }
        
        return null;
    }
    
    public final void handleKey(byte key) {
        // Once solved, keys change nothing and no repaint is requested.
        if (solved) {
            return;
        }
        
        switch (key) {
        case 12: // Up
            // Adding 5 before the modulo turns row 0 minus 1 into 4 instead of -1; columns wrap
            // the same way with 4.
            cursorRow = (cursorRow - 1 + 5) % 5;
            break;
            
        case 13: // Down
            cursorRow = (cursorRow + 1) % 5;
            break;
            
        case 14: // Left
            cursorCol = (cursorCol - 1 + 4) % 4;
            break;
            
        case 15: // Right
            cursorCol = (cursorCol + 1) % 4;
            break;
            
        case 65: // Fire
            // Fire on an empty tile neither picks it up nor drops onto it.
            if (cells[cursorRow][cursorCol][4] != 15) {
                if (!carrying) {
                    selRow = cursorRow;
                    selCol = cursorCol;
                } else {
                    // Swap tiles
                    int temp = cells[cursorRow][cursorCol][4];
                    cells[cursorRow][cursorCol][4] = cells[selRow][selCol][4];
                    cells[selRow][selCol][4] = temp;
                    
                    // Check for solution
                    if ((startCol == 0 && (connections[cells[0][startCol][4]][0] || connections[cells[0][startCol][4]][2])) || 
                        (startCol == 3 && (connections[cells[0][startCol][4]][0] || connections[cells[0][startCol][4]][3]))) {
                        clearLitFlags();
                        // traceFlow returns 1 exactly when a connected path reaches an end tile
                        // that opens the right way. The start cell then becomes the wave's only
                        // frontier cell, marked 2.
                        if (traceFlow(0, startCol) == 1) {
                            solved = true;
                            litFlags[0][startCol] = 2;
                            litCells[0][0] = 0;
                            litCells[0][1] = (byte)startCol;
                            litCount = 1;
                            GameMain.notifySolved();
                        }
                    }
                }
                // Toggling after a solving swap also ends carrying, so the outline stops.
                carrying = !carrying;
            }
            break;
        }
        
        // Every key that reaches the switch requests a repaint, even one that changes nothing.
        invalidate(super.layer);
    }

    public final void dispose() {
        // Releases the five keys bound in the constructor.
        unbindKey((byte)12);  // Up
        unbindKey((byte)13);  // Down
        unbindKey((byte)14);  // Left
        unbindKey((byte)15);  // Right
        unbindKey((byte)65);  // Fire
    }
}
