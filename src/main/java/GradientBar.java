/*
 * Draws a rectangular control either as a single-colour shape or with two colours. A color2 of
 * 0xFFFFFFFF selects the single-colour path, where style chooses a fill, outline, rounded,
 * striped, layered or corner-mark shape. Any other color2 either splits the bar at percent or
 * draws a banded gradient. setBounds always resets color2 to that marker, so the bar paints in one
 * colour until setColors supplies a second.
 */
import javax.microedition.lcdui.Graphics;

public final class GradientBar extends ControlSprite {

	public int	color1;
	public int	color2;
	/**
	 * 1 lays the split and gradient top to bottom; in split mode any other value goes left to
	 * right.
	 */
	public byte	direction = 1;
	// gradient
	public byte	percent;
	/**
	 * When true, the two colours divide the bar at percent per cent of its height or width instead
	 * of blending.
	 */
	public boolean split = false;
	/**
	 * Height in pixels of each gradient band; 1 draws single lines.
	 */
	public byte	step = 3;
	// style
	public byte	radius = 6;
	/* if color 2 is set filled styles not supported
		0 - fill
		1 - outline
		2 - round fill
		3 - round outline
		4 - mirror lines cornered
		5 - rectangular chamfer
		6 - outline cornered
	*/
	public byte	style = 0;

	public GradientBar(int x, int y, int width, int height, int color1)
	{
		super(new Rect(x, y, width, height));
		kind = 4;
		// Goes through the same path as later calls, which also puts the bar into solid mode.
		setBounds(x, y, width, height, color1);
	}

	public final boolean setBounds(int x, int y, int width, int height, int color1)
	{
		return updateBounds(x, y, width, height, color1, -1, (byte)1);
	}

	/**
	 * Returns true only when the geometry changed; colours and direction are always overwritten,
	 * and layer is reset to 0.
	 */
	private boolean updateBounds(int x, int y, int width, int height, int color1, int color2, byte direction)
	{
		boolean dirty = false;
		layer = 0;
		if(bounds.x != x || bounds.y != y || bounds.width != width || bounds.height != height) {
			bounds.set(x, y, width, height);
			dirty = true;
		}
		setColors(color1, color2, direction);
		return dirty;
	}

	public final void setColors(int color1, int color2, byte direction)
	{
		this.color1 = color1;
		this.color2 = color2;
		this.direction = direction;
	}

	public final void setSolidColor(int color)
	{
		color1 = color;
		// 0xFFFFFFFF marks the single-colour path in paint.
		color2 = 0xFFFFFFFF;
		invalidate((byte)50);
	}

	public final void handleKey(byte key){}

	public final void paint(Graphics g)
	{
		if(0xFFFFFFFF == color2) {
			g.setColor(color1);
			switch(style) {
				case 0: // fill
					g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
					break;
				case 1: // outline
					// drawRect covers width + 1 by height + 1 pixels, so the -1 keeps the outline
					// inside the bounds.
					g.drawRect(bounds.x, bounds.y, bounds.width -1, bounds.height -1);
					break;
				case 2: // round fill
					g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, radius, radius);
					break;
				case 3: // round outline
					g.drawRoundRect(bounds.x, bounds.y, bounds.width -1, bounds.height -1, radius, radius);
					break;
				case 4: // mirror lines cornered
					int right = bounds.right();
					int bottom = bounds.bottom();
					// Each line runs at 45 degrees from top to bottom, moving right by the height.
					// Starting one height to the left covers the left corner, and the 2-pixel step
					// leaves a gap between stripes.
					for(int x = bounds.x - bounds.height; x < right; x += 2)
						g.drawLine(x, bounds.y, x + bounds.height, bottom);
					break;
				case 5: // rectangular chamfer
					// Four nested rounded rectangles in fixed colours, each inset further, form a
					// framed look; color1 is not used.
					g.setColor(0xA17B26);
					g.fillRoundRect(bounds.x, bounds.y, bounds.width -1, bounds.height -1, radius, radius);
					g.setColor(0x000000);
					g.fillRoundRect(bounds.x+1, bounds.y+1, bounds.width -3, bounds.height -3, radius, radius);
					g.setColor(0xD1B377);
					g.fillRoundRect(bounds.x+2, bounds.y+2, bounds.width -5, bounds.height -5, radius, radius);
					g.setColor(0xFAD481);
					g.fillRoundRect(bounds.x+3, bounds.y+3, bounds.width -6, bounds.height -6, radius, radius);
					break;
				case 6: // outline cornered
					// Draws six mirrored marks that rise from the bottom edge toward both corners.
					// At each step a mark grows a pixel wider and moves left by 2, 3, 4 and so on,
					// and the rise also grows. With a height of 56, shift is 5 and the marks sit
					// at offsets 25, 23, 20, rising 5, then 7, then 10 pixels. The last step fills
					// a 6 by 2 block.
					final int shift = (bounds.height -6) /5 -6 +1;
					int	horiz = shift;
					int	vertical = shift;
					int xx = 2;
					int yy = 2;
					int offset = horiz +20;
					int by = bounds.y + bounds.height -1;
					g.setColor(color1);
					for(int i = 0; i < 6; ++i) {
						if(5 == i) {
							g.fillRect(bounds.x + offset-1, by, i+1, 2);
							g.fillRect(bounds.x + bounds.width -(offset-1) -(i+1) -1, by, i+1, 2);
						}
						else {
							g.drawLine(bounds.x + offset, by, bounds.x + offset + i, by);
							g.drawLine(bounds.x + bounds.width - (offset + i) -1, by, bounds.x + bounds.width - offset -1, by);
						}
						offset -= xx++;
						by -= vertical;
						vertical += yy++;
					}
					break;
			}
		}
		else {
			if(split) {
				if(direction == 1) {
					g.setColor(color1);
					// For example, a height of 40 at percent 25 gives 10 pixels of color1 and 30
					// of color2.
					g.fillRect(bounds.x, bounds.y, bounds.width, (bounds.height * percent / 100));
					g.setColor(color2);
					g.fillRect(bounds.x, bounds.y + (bounds.height * percent / 100), bounds.width, bounds.height - (bounds.height * percent / 100));
				}
				else {
					g.setColor(color1);
					g.fillRect(bounds.x, bounds.y, (bounds.width * percent / 100), bounds.height);
					g.setColor(color2);
					g.fillRect(bounds.x + (bounds.width * percent / 100), bounds.y, bounds.width - (bounds.width * percent / 100), bounds.height);
				}
			}
			else {
				if(direction == 1) {
					// Each channel is interpolated on its own from color1 toward color2 by i /
					// height; because i stays below height, color2 itself is never reached.
					final int a_diff = (color2 >> 24) - (color1 >> 24);
					final int r_diff = ((color2 >> 16) & 0xFF) - ((color1 >> 16) & 0xFF);
					final int g_diff = ((color2 >> 8) & 0xFF) - ((color1 >> 8) & 0xFF);
					final int b_diff = (color2 & 0xFF) - (color1 & 0xFF);
					int a, r, gg, b;
					int right = bounds.right();
					for(int i = 0; i < bounds.height; i += step) {
						a = (color1 >> 24) + (a_diff * i / bounds.height);
						r = ((color1 >> 16) & 0xFF) + (r_diff * i / bounds.height);
						gg = ((color1 >> 8) & 0xFF) + (g_diff * i / bounds.height);
						b = (color1 & 0xFF) + (b_diff * i / bounds.height);
						g.setColor((a << 24) | (r << 16) | (gg << 8) | b);
						// The last band is cut to the remaining height so nothing spills below the
						// bar.
						if(step == 1)
							g.drawLine(bounds.x, bounds.y + i, right, bounds.y + i);
						else
							g.fillRect(bounds.x, bounds.y + i, bounds.width, (i + step > bounds.height? bounds.height - i: step));
					}
				}
			}
		}

	}

	public final String toString()
	{
		return "adr: " + this.hashCode() + "; type: " + this.getClass() + "; color1: " + color1 + "; color2: " + color2 + "; direction: " + direction + "; bounds: " + bounds;
	}

	public final void dispose(){}

}
