/*
 * Draws a one-line bar with a text label at its left and right edges, each given as a text id, or
 * a centred paused label while the game is paused. setState replaces all three id/kind pairs.
 * pushState and popState save and restore them on a stack of up to three snapshots. Each change
 * calls invalidate(50) so the bar repaints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoPanel extends ControlSprite {
  public int leftValue;
  public int rightValue;
  public int midValue;
  public byte leftKind;
  public byte rightKind;
  public byte midKind;
  public byte fontIndex;
  /**
   * Stack of snapshots, each an int[6] holding left value, left kind, mid value, mid kind, right
   * value and right kind in that order; it is allocated on the first push.
   */
  private int[][] history;
  private int historyCount;
  public boolean visible = true;
  private Image background = null;
  private int backgroundId = -1;

  public InfoPanel(short x, short y, short width, short height, byte fontIndex, int backgroundId) {
    super(new Rect(x, y, width, height));
    this.fontIndex = fontIndex;
    kind = 0;
    // A negative backgroundId keeps the default -1, so paint fills the bounds with black instead
    // of drawing an image.
    if (backgroundId >= 0) {
      this.backgroundId = backgroundId;
      this.background = Resources.getImage(this.backgroundId);
    }
  }

  public final void setState(int newLeftValue, byte newLeftKind, int newMidValue, byte newMidKind, int newRightValue, byte newRightKind) {
    this.leftValue = newLeftValue;
    this.leftKind = newLeftKind;
    this.midValue = newMidValue;
    this.midKind = newMidKind;
    this.rightValue = newRightValue;
    this.rightKind = newRightKind;
    invalidate((byte)50);
  }

  public final void pushState() {
    if (this.history == null) {
      this.history = new int[3][];
      this.historyCount = 0;
    }
    // Once three snapshots are held, further pushes are dropped without notice, so the next pop
    // restores the third saved state, not the latest one.
    if (this.historyCount >= this.history.length) {
      return;
    }
    this.history[this.historyCount] = new int[6];
    this.history[this.historyCount][0] = this.leftValue;
    this.history[this.historyCount][1] = this.leftKind;
    this.history[this.historyCount][2] = this.midValue;
    this.history[this.historyCount][3] = this.midKind;
    this.history[this.historyCount][4] = this.rightValue;
    this.history[this.historyCount][5] = this.rightKind;
    this.historyCount++;
  }

  public final void popState() {
    // Popping with nothing saved leaves the fields as they are and skips the repaint.
    if (this.history == null || this.historyCount - 1 < 0) {
      return;
    }
    this.historyCount--;
    this.leftValue = this.history[this.historyCount][0];
    this.leftKind = (byte)this.history[this.historyCount][1];
    this.midValue = this.history[this.historyCount][2];
    this.midKind = (byte)this.history[this.historyCount][3];
    this.rightValue = this.history[this.historyCount][4];
    this.rightKind = (byte)this.history[this.historyCount][5];
    this.history[this.historyCount] = null;
    invalidate((byte)50);
  }

  /**
   * A key only schedules a repaint; the panel keeps no key state.
   */
  public final void handleKey(byte key) {
    invalidate((byte)50);
  }

  public final void paint(Graphics graphics) {
    // The paused label takes priority over the shown flag, the background and the side labels.
    if (GameState2.paused) {
      graphics.setColor(0);
      graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
      byte[] label;
      // Shift binds after subtraction, so x is (right() - width) >> 1; with right() at 176 and a
      // label 40 wide this gives 68, which centres the label when the bar starts at x 0.
      TextPainter.drawText(label = Glyphs.toUpperBytes(Resources.getText(4)), bounds.right() - TextPainter.stringWidth(label, this.fontIndex) >> 1, bounds.y + 0, graphics, this.fontIndex);
      return;
    }
    if (!this.shown) {
      return;
    }
    if (this.backgroundId >= 0) {
      // Loads the image here if the load in the constructor left it null.
      if (this.background == null) {
        this.background = Resources.getImage(this.backgroundId);
      }
      // Clip and anchor use fixed screen coordinates rather than bounds: a strip 176 wide and 12
      // tall from y 196, with anchor 3 (HCENTER | VCENTER) centring the image on point (88, 202),
      // the middle of that strip.
      graphics.setClip(0, 196, 176, 12);
      graphics.drawRegion(this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), 0, 88, 202, 3);
    } else {
      graphics.setColor(0);
      graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    // Hiding through setVisible, or game over, keeps the background but drops both labels.
    if (!this.visible || GameState2.gameOver) {
      return;
    }
    // A negative text id means no label on that side.
    if (this.leftValue >= 0) {
      byte[] label;
      TextPainter.drawText(label = Glyphs.toUpperBytes(Resources.getText(this.leftValue)), bounds.x + 2, bounds.y + 0, graphics, this.fontIndex);
    }
    if (this.rightValue >= 0) {
      byte[] label;
      // The right label is right-aligned with a 2-pixel margin, the same as the left label's
      // offset.
      TextPainter.drawText(label = Glyphs.toUpperBytes(Resources.getText(this.rightValue)), bounds.right() - 2 - TextPainter.stringWidth(label, this.fontIndex), bounds.y + 0, graphics, this.fontIndex);
    }
  }

  public final void setVisible(boolean visible) {
    this.visible = visible;
    invalidate((byte)50);
  }

  public final void dispose() {
  }
}
