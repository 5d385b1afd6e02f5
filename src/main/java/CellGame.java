/*
 * Runs a number-typing game on ten cells in staggered rows, with each cell's state packed into one
 * int of cells. getDirtyRegion serves as the frame clock: every interval ticks spawnCell activates
 * a random empty cell with a value no other live cell holds, and a cell expires five intervals
 * after it spawns. handleKey collects up to two digits. The first digit flags the cells whose tens
 * digit matches, and the second pops the flagged cell whose ones digit matches, adding score and
 * moving the shared spark effect onto it.
 */
import javax.microedition.lcdui.Graphics;

public final class CellGame extends RefreshingView {

	private int[]		cells;
	private int			cellWidth;
	private int			cellHeight;

	/**
	 * Number of cells whose active bit is set; setActive changes it only on a real transition, so
	 * it stays exact.
	 */
	private int			activeCount = 0;

	private SparkEffect	popup;

	/**
	 * ASCII digits typed so far, one or two bytes; null when no entry is in progress.
	 */
	private byte[]		typed = null;
	/**
	 * Tick at which getDirtyRegion first saw a completed pair, or -1 while none is pending.
	 */
	private long		typedAt = -1L;

	/**
	 * Advanced once per getDirtyRegion call; spawn and expiry times are measured against it.
	 */
	private long		tick = 0L;

	/**
	 * Tick at which each cell last spawned; the cell expires at this tick plus interval * 5, which
	 * is 250 ticks at the starting interval of 50.
	 */
	private long[]		lastTick = { -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L };
	/**
	 * Ticks between spawns, moved in steps of 10 and held within 10..50 by the checks in handleKey
	 * and getDirtyRegion.
	 */
	private int			interval = 50;

	public CellGame(Rect bounds)
	{
		super(bounds);
		cells = new int[10];
		cellWidth = Resources.getWidth(96, 0);
		cellHeight = Resources.getHeight(96, 0);
		// Centres three cells and two 5-pixel gaps horizontally, and vertically centres two rows
		// plus the half-row stagger.
		int startX = bounds.x + (bounds.width - cellWidth * 3 - 10)/2;
		int startY = bounds.y + (bounds.height - cellHeight * 2 - 5 - ((cellHeight + 5)/2 * 1))/2;
		int nx = startX;
		int ny = startY;
		// Cells 0-2 and 5-7 form full rows, and cells 3-4 and 8-9 sit about half a cell right and
		// half a row down. With cellWidth + 5 = 30, the shift at i = 3 subtracts 75 and column 3
		// adds 90, a net +15; at i = 5 the shift is undone.
		for(int i = 0; i < cells.length; ++i) {
			if(0 == (i-3)%5) {
				nx -= (cellWidth + 5) * 5 / 2;
				ny += (cellHeight + 5)/2;
			}
			if(0 != i && 0 == i%5) {
				nx += (cellWidth + 5) * 5 / 2;
				ny -= (cellHeight + 5)/2;
			}
			setLeft(i, nx + (cellWidth + 5) * (i%5));
			setTop(i, ny + (cellHeight + 5) * (i/5));
		}
		// A single spark effect is shared by all cells and is moved onto whichever cell pops.
		popup = new SparkEffect(new Rect(0, 0, cellWidth, cellHeight));
		popup.speed = 50;
		// Digit keys 0-9 are bound here and must be unbound in dispose with the same range.
		for(byte i = 0; i <= 9; ++i)
			bindKey(i);
	}

	public final void dispose()
	{
		for(byte i = 0; i <= 9; ++i)
			unbindKey(i);
		if(null != popup) {
			popup.dispose();
			popup = null;
		}
	}

	public final void paint(Graphics g)
	{
		for(int i = 0; i < cells.length; ++i) {
			if(isActive(i)) {
				byte[] label = Glyphs.intToDecimal(getValue(i));
				int textX = getLeft(i);
				int textY = getTop(i);
				textX += (cellWidth - TextPainter.stringWidth(label, 5))/2;
				textY += (cellHeight - TextPainter.fontHeight(5))/2;
				// Frame 1 marks a flagged cell, frame 0 an unflagged one.
				SpriteRenderer.draw(g,
						Resources.getImage(96),
						Resources.frames[96][isFlagged(i)? 1: 0],
						getLeft(i),
						getTop(i));
				TextPainter.drawText(label, textX, textY, g, 5);
			}
		}
		if(!popup.idle)
			popup.paint(g);
	}

	public final void handleKey(byte key)
	{
		if(0 > key || 9 < key)
			return;

		// A new entry begins on the first key or on any key after a completed pair; resetting
		// typedAt lets getDirtyRegion time the next pair.
		if(null == typed || 2 == typed.length) {
			typed = new byte[] { (byte)('0'+key) };
			typedAt = -1L;
		}
		else if(1 == typed.length)
			typed = new byte[] { typed[0], (byte)('0'+key) };

		for(int i = 0; i < cells.length; ++i) {
			if(isActive(i)) {
				int cur = getValue(i);
				// With one digit, a cell is flagged when its tens digit matches and unflagged
				// otherwise. Because live values are unique, at most one flagged cell can match a
				// second digit.
				if(1 == typed.length && cur/10 == typed[0] -'0') {
					setFlagged(i, true);
					dirty = true;
				}
				else if(2 == typed.length && cur%10 == typed[1] -'0' && isFlagged(i)) {
					popup.bounds = new Rect(getLeft(i), getTop(i), cellWidth, cellHeight);
					popup.initParticles(100);
					popup.buildPalette(0xFFFF, 0xFF00);
					popup.power = 36;
					popup.velocityScale = cellWidth/5;
					popup.scale = cellWidth >> 2;
					popup.setLifeTimer(1);
					setActive(i, false);
					RefreshingView.addScore(6);
					// Clearing the last live cell speeds up spawning by 10 ticks.
					if(0 == activeCount && 10 < interval)
						interval -= 10;
				}
				else {
					setFlagged(i, false);
					dirty = true;
				}
			}
		}

		GameConfig.timeText.setText(typed);
		GameConfig.timeText.invalidate(GameConfig.timeText.layer);
		GameConfig.timeText.dirty = true;
	}

	public final void update(){}

	public final Rect getDirtyRegion()
	{
		Rect rgn = null;
		for(int i = 0; i < cells.length; ++i) {
			if(!isActive(i))
				continue;
			// A cell expires on exactly the tick that is interval * 5 after its spawn.
			if(tick - lastTick[i] == interval * 5) {
				setActive(i, false);
				rgn = bounds;
			}
		}
		// If five cells are live after the spawn attempt, spawning slows by 10 ticks.
		if(0 == tick % interval) {
			if(spawnCell())
				rgn = bounds;
			if(5 == activeCount && 50 > interval)
				interval += 10;
		}
		// A completed pair stays on screen for 10 ticks, after which the text and the buffer are
		// cleared.
		if(-1L == typedAt && null != typed && 2 == typed.length)
			typedAt = tick;
		if(-1L != typedAt && 10L == tick - typedAt) {
			GameConfig.timeText.setCurrentIndex(-1);
			GameConfig.timeText.invalidate(GameConfig.timeText.layer);
			typed = null;
			typedAt = -1L;
		}
		++tick;
		if(popup.dirty)
			rgn = bounds;
		// Returns the whole bounds when anything changed, otherwise null.
		return rgn;
	}

	// cell bits: 0 active, 1-7 value, 8-19 top, 20-30 left, 31 flagged
	private boolean isActive(int i)
	{
		if(0 != (cells[i] &0x00000001))
			return true;
		return false;
	}

	private void setActive(int i, boolean v)
	{
		if(v != isActive(i)) {
			if(false == v) {
				setFlagged(i, false);
				--activeCount;
			}
			else
				++activeCount;
			// Bit 0 is set first and then masked away when v is false, so one expression handles
			// both directions.
			cells[i] = (cells[i] | 0x00000001) & (v? 0xFFFFFFFF: 0xFFFFFFFE);
		}
	}

	private int getValue(int i)
	{
		return (cells[i] &0x000000FE) >> 1;
	}

	private void setValue(int i, int n)
	{
		cells[i] = (cells[i] & ~0x000000FE) | ((n << 1) &0x000000FE);
	}

	private int getTop(int i)
	{
		return (cells[i] &0x000FFF00) >> 8;
	}

	private void setTop(int i, int n)
	{
		// top has 12 bits (0..4095) and left has 11 bits (0..2047); the masks keep every other
		// field intact.
		cells[i] = (cells[i] & ~0x000FFF00) | ((n << 8) &0x000FFF00);
	}

	private int getLeft(int i)
	{
		return (cells[i] &0x7FF00000) >> 20;
	}

	private void setLeft(int i, int n)
	{
		cells[i] = (cells[i] & 0x800FFFFF) | ((n << 20) &0x7FF00000);
	}

	private boolean isFlagged(int i)
	{
		// The arithmetic shift yields -1 for a set bit, which is still nonzero.
		if(0 != (cells[i] &0x80000000) >> 31)
			return true;
		return false;
	}

	private void setFlagged(int i, boolean v)
	{
		cells[i] = (cells[i] & 0x7FFFFFFF) | ((v? 1: 0) << 31 &0x80000000);
	}

	private void assignValue(int i)
	{
		int n, j;
		boolean ok;
		do {
			// Cell i is already active and still holds its old value, so the retry also rejects
			// that old value.
			n = (10 + RandomSource.nextInt(90-1));
			ok = true;
			for(j = 0; j < cells.length && ok; ++j)
				ok = !(isActive(j) && getValue(j) == n);
		} while(!ok);
		setValue(i, n);
	}

	private boolean spawnCell()
	{
		if(5 == activeCount)
			return false;
		// The loop counts inactive cells down until n drops below zero, which leaves i one past
		// the chosen cell. For example, n = 1 with cells 1 and 2 inactive ends at i = 3, and --i
		// selects cell 2.
		int n = RandomSource.nextInt(10 - activeCount);
		int i = 0;
		for(; 0 <= n; ++i) {
			if(!isActive(i))
				--n;
		}
		--i;
		setActive(i, true);
		assignValue(i);
		lastTick[i] = tick;
		// Flags the new cell right away if it matches a first digit already typed.
		if(null != typed && 1 == typed.length &&  getValue(i)/10 == typed[0] -'0')
			setFlagged(i, true);
		return true;
	}

}
