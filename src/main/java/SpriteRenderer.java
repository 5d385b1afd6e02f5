import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a sprite sheet; a frame is {x, y, width, height} in the sheet's image.
 */
public final class SpriteRenderer {
    public static void draw(Graphics g, Image image, short[] frame, int x, int y) {
        // Transform 0 draws the region unrotated and unmirrored, with its top-left corner at x, y.
        g.drawRegion(image, frame[0], frame[1], frame[2], frame[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
