import javax.microedition.lcdui.Graphics;

// Memory pairs - turn face-down cards two at a time to find the eight matching pairs (4x4 grid)
public final class PairSprite extends RefreshingView {
    // Face of each card, frame 1..8 of sheet 116; frame 0 is the card's back.
    private int[] faces = new int[16];
    private boolean[] faceUp = new boolean[16];
    private int[] cardX = new int[16];
    private int[] cardY = new int[16];
    private int cardWidth, cardHeight;
    private int cursor;
    // Cards turned in the current try; second is set only while a wrong pair is showing.
    private int first = -1;
    private int second = -1;
    private int waitTick;
    private int pairsLeft = 8;

    public PairSprite(Rect rect, Rect board) {
        super(rect);

        // Keys registered here must match the ones unregistered in dispose.
        bindKey((byte)12);  // Up
        bindKey((byte)13);  // Down
        bindKey((byte)14);  // Left
        bindKey((byte)15);  // Right
        bindKey((byte)65);  // Fire

        cardWidth = Resources.getWidth(116, 0);
        cardHeight = Resources.getHeight(116, 0);
        // The cards are centred in the board with 2-pixel gaps.
        int startX = board.x + (board.width + 2 - (cardWidth + 2) * 4) / 2;
        int startY = board.y + (board.height + 2 - (cardHeight + 2) * 4) / 2;

        // Two cards of each face 1..8, shuffled.
        byte[] deck = new byte[16];
        for (int i = 0; i < 16; i++) {
            // i / 2 + 1 gives 1, 1, 2, 2, ... 8, 8.
            deck[i] = (byte)(i / 2 + 1);
        }
        deck = GameConfig.shuffleBytes(deck);
        for (int i = 0; i < 16; i++) {
            faces[i] = deck[i];
            cardX[i] = startX + (cardWidth + 2) * (i % 4);
            cardY[i] = startY + (cardHeight + 2) * (i / 4);
        }
    }

    public final void update() {
        CMIDlet.canvas.setSoftKeys(71, 79);
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < 16; i++) {
            // Frame 0 shows the back; a face-up card shows its face frame.
            SpriteRenderer.draw(g, Resources.getImage(116), Resources.frames[116][faceUp[i] ? faces[i] : 0],
                    cardX[i], cardY[i]);
        }
        if (pairsLeft > 0) {
            g.setColor(65280);
            // Two nested rectangles give a 2-pixel cursor border inside the card.
            g.drawRect(cardX[cursor], cardY[cursor], cardWidth - 1, cardHeight - 1);
            g.drawRect(cardX[cursor] + 1, cardY[cursor] + 1, cardWidth - 3, cardHeight - 3);
        }
    }

    public final Rect getDirtyRegion() {
        // A wrong pair stays up for 40 frames before both cards turn back.
        if (second != -1 && ++waitTick == 40) {
            faceUp[first] = false;
            faceUp[second] = false;
            first = -1;
            second = -1;
            // The whole board is repainted so both cards show their backs again.
            return bounds;
        }
        // Once every pair is found the board stays on view for 50 frames, then the round ends.
        if (pairsLeft == 0 && ++waitTick == 50) {
            // The count goes on past 50, so the event is posted once; the 50 frames run from the
            // last card turned, since Fire reset waitTick.
            EventBus.markUsed(77);
        }
        return null;
    }

    public final void handleKey(byte key) {
        // No input while a wrong pair is showing or once the board is solved.
        if (second != -1 || pairsLeft == 0) {
            return;
        }

        switch (key) {
        case 12: // Up, wrapping from row 0 to row 3
            // Adding 12 modulo 16 steps back one row: cursor 2 goes to 14.
            cursor = (cursor + 12) % 16;
            break;

        case 13: // Down
            cursor = (cursor + 4) % 16;
            break;

        case 14: // Left, wrapping within the row
            // cursor / 4 * 4 is the row's first card, and adding 3 modulo 4 steps one column left,
            // so cursor 4 goes to 7.
            cursor = cursor / 4 * 4 + (cursor + 3) % 4;
            break;

        case 15: // Right
            cursor = cursor / 4 * 4 + (cursor + 1) % 4;
            break;

        case 65: // Fire
            // A card already face up cannot be turned again.
            if (!faceUp[cursor]) {
                faceUp[cursor] = true;
                waitTick = 0;
                if (first == -1) {
                    first = cursor;
                } else if (faces[first] == faces[cursor]) {
                    // A match leaves both cards face up and starts a new try.
                    first = -1;
                    RefreshingView.addScore(10);
                    pairsLeft--;
                    if (pairsLeft == 0) {
                        GameMain.notifySolved();
                    }
                } else {
                    // A miss keeps both cards up; second blocks input until getDirtyRegion turns
                    // them back.
                    second = cursor;
                }
            }
            break;
        }

        // Every key that gets this far repaints the layer, even one that changed nothing.
        invalidate(super.layer);
    }

    public final void dispose() {
        unbindKey((byte)12);  // Up
        unbindKey((byte)13);  // Down
        unbindKey((byte)14);  // Left
        unbindKey((byte)15);  // Right
        unbindKey((byte)65);  // Fire
    }
}
