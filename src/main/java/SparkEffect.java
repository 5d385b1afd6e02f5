/*
 * Animates a burst of sparks around the centre of its bounds. initParticles allocates parallel
 * per-particle arrays and sets the default tuning, and setLifeTimer arms the burst and binds key
 * 0x53. Each handleKey call advances the shared time counter, fills dead slots while activeCount
 * allows and moves live particles in 10-bit fixed point. paint reads the same arrays to draw each
 * live particle as one pixel, plus a cross or an X when it is bright. Once no particle is alive
 * and none is spawned, handleKey sets idle and unbinds the key.
 */
import javax.microedition.lcdui.Graphics;

public final class SparkEffect extends ControlSprite {
	private int     activeCount;
	private int[]   alpha;
	public int      alphaFade;
	private boolean[] alive;
	private int     capacity;
	private int     colorIndex;
	public int      gravity;
	private int     lifeTimer;
	private int[]   palette;
	private int     paletteSize;
	public int      power;
	private int[]   posX;
	private int[]   posY;
	public int      velocityScale;
	private int[]   velX;
	private int[]   velY;
	public int      scale;
	public int      speed;
	private int[]   twinkle;
	private int     time;
	public boolean  idle;
	private int[]   shape;

	// Sine values for 0..90 degrees, in 10-bit fixed point (1024 = 1.0)
	private static final short[]	sineTable =
	{
		0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178,
		195, 213, 230, 248, 265, 282, 299, 316, 333, 350,
		367, 384, 400, 416, 433, 449, 465, 481, 496, 512,
		527, 543, 558, 573, 587, 602, 616, 630, 644, 658,
		672, 685, 698, 711, 724, 737, 749, 761, 773, 784,
		796, 807, 818, 828, 839, 849, 859, 868, 878, 887,
		896, 904, 912, 920, 928, 935, 943, 949, 956, 962,
		968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008,
		1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
	};

	public SparkEffect(Rect frame)
	{
		super(frame);
		initParticles(20);
	}

	public final void setLifeTimer(int time)
	{
		this.lifeTimer = time;
		// Spawning stays open while lifeTimer is non-negative: with time 3, the ticks leave it at
		// 2, 1 and 0, and the fourth tick drops it to -1 and zeroes activeCount.
		this.activeCount = this.capacity;
		this.idle = false;
		bindKey((byte) 0x53);
	}

	public final void initParticles(int count)
	{
		this.idle = true;
		this.lifeTimer = -1;
		this.time = 0;
		this.speed = 184;
		// Launch speeds scale with half the width, so wider effects spread further.
		this.velocityScale = (bounds.width >> 1);
		this.alphaFade = 952;
		this.activeCount = count;
		this.gravity = 0;
		this.power = 18;
		this.colorIndex = 0;
		this.scale = 1;
		this.paletteSize = 30;
		this.capacity = count;
		this.posX = new int[count];
		this.posY = new int[count];
		this.velX = new int[count];
		this.velY = new int[count];
		this.twinkle = new int[count];
		this.alpha = new int[count];
		this.alive = new boolean[count];
		this.shape = new int[count];

		for (int i = 0; i < count; i++)
		{
			this.alive[i] = false;
		}

		this.palette = new int[this.paletteSize];

		// Default palette: red fading towards yellow
		for (int i = 0; i < this.paletteSize; i++)
		{
			// Only green ramps with the index, so entry 15 is 0xFF0000 plus (255*15/30=127)<<8, an
			// orange.
			this.palette[i] = 0xFF0000 + ((0xFF * i / this.paletteSize) << 8);
		}
	}

	public final void buildPalette(int evenColor, int unevenColor)
	{
		int r1 = (evenColor & 0xFF0000) >> 0x10;
		int g1 = (evenColor & 0xFF00) >> 8;
		int b1 =  evenColor & 0xFF;
		int r2 = (unevenColor & 0xFF0000) >> 0x10;
		int g2 = (unevenColor & 0xFF00) >> 8;
		int b2 =  unevenColor & 0xFF;

		for (int i = 0; i < this.paletteSize; i++)
		{
			// The integer interpolation stops one step short, so unevenColor itself never appears;
			// the last entry is 29/30 of the way there.
			int rt = r1 + ((r2 - r1) * i / this.paletteSize);
			int gt = g1 + ((g2 - g1) * i / this.paletteSize);
			int bt = b1 + ((b2 - b1) * i / this.paletteSize);
			this.palette[i] = (rt << 0x10) | (gt << 8) | bt;
		}
	}

	public final void paint(Graphics g)
	{
		if (!this.idle)
		{
			int px = bounds.x + (bounds.width >> 1);
			int py = bounds.y + (bounds.height >> 1);

			for (int i = 0; i < this.capacity; i++)
			{
				if (this.alive[i])
				{
					// sin gives -1024..1024, so the factor runs from 512 to 2560, scaling alpha by
					// 0.5 to 2.5 as time advances at the particle's twinkle rate.
					int a = this.alpha[i] * (1536 + sin((this.time * this.twinkle[i]) >> 10)) >> 10;
					int x = px + (this.posX[i] >> 10);
					int y = py + (this.posY[i] >> 10);

					if (a > 1536)
					{
						// The arm half-length is (a-512)>>10, so a=2560 gives 2 pixels.
						int exA = a - 512;
						// colorIndex is only scratch here; its value does not survive between
						// particles.
						this.colorIndex = (40 * a) >> 10;
						this.colorIndex %= this.paletteSize;
						g.setColor(this.palette[this.colorIndex]);
						int wh = (exA >> 10);

						if (this.shape[i] == 0)
						{
							g.fillRect(x - wh, y, 2 * wh, 1);
							g.fillRect(x, y - wh, 1, 2 * wh);
						}
						else
						{
							g.drawLine(x - wh, y - wh, x + wh, y + wh);
							g.drawLine(x + wh, y - wh, x - wh, y + wh);
						}
					}

					this.colorIndex = (100 * a);
					this.colorIndex %= this.paletteSize;
					g.setColor(this.palette[this.colorIndex]);
					g.fillRect(x, y, 1, 1);
				}
			}
		}
	}

	public final void handleKey(byte n)
	{
		this.time += this.speed;
		int activeParticles = 0;

		if (this.lifeTimer >= 0)
		{
			this.lifeTimer--;
		}

		// Once the timer runs out no new particles are spawned
		if (this.lifeTimer < 0 && this.activeCount > 0)
		{
			this.activeCount = 0;
		}

		if (!this.idle)
		{
			this.idle = true;

			for (int i = 0; i < this.capacity; i++)
			{
				if ((activeParticles < this.activeCount) && !this.alive[i])
				{
					// Masking to 24 bits keeps the random value non-negative before the modulo, so
					// th lies in 0..359 degrees.
					int th = (RandomSource.nextRandom() & 0xFFFFFF) % 360;
					int launchSpeed = this.velocityScale * (RandomSource.nextRandom() & 0xFFFFFF & 0x3FF);
					// Positions are fixed point with 1024 per pixel, so scale 1 starts a particle
					// less than one pixel from the centre.
					this.posX[i] = this.scale * cos(th);
					this.posY[i] = this.scale * sin(th);
					this.velX[i] = (launchSpeed * cos(th)) >> 10;
					this.velY[i] = (launchSpeed * sin(th)) >> 10;
					// With power 18 this is 1152 times (256..1279)/1024, so alpha starts between
					// 288 and 1438.
					this.alpha[i] = (this.power << 6) * (256 + ((RandomSource.nextRandom() & 0xFFFFFF) & 0x3FF)) >> 10;
					this.twinkle[i] = ((RandomSource.nextRandom() & 0xFFFFFF) & 0xF);
					// Values 0..1535 shifted by 10 give 0 for roughly two thirds of particles
					// (cross) and 1 for the rest (X).
					this.shape[i] = ((RandomSource.nextRandom() & 0xFFFFFF) % 1536) >> 10;
					this.alive[i] = true;
					activeParticles++;
					this.idle = false;
				}
				else if (this.alive[i])
				{
					this.idle = false;
					this.velY[i] += this.gravity;
					// Multiplying by 992/1024 removes about 3% of the velocity each tick, after
					// gravity is added.
					this.velX[i] = (this.velX[i] * 992) >> 10;
					this.velY[i] = (this.velY[i] * 992) >> 10;
					this.posX[i] += (this.speed * this.velX[i]) >> 10;
					this.posY[i] += (this.speed * this.velY[i]) >> 10;
					this.alpha[i] = this.alpha[i] * this.alphaFade >> 10;

					// A particle dies once its alpha falls below 512.
					if ((this.alpha[i] & 0xFFFFFE00) == 0)
					{
						this.alive[i] = false;
					}
				}
			}

			if (!this.idle)
			{
				// The effect repaints only while some particle is alive or has just spawned.
				repaint(this.bounds);
			}
			else
			{
				unbindKey((byte) 0x53);
			}
		}
	}

	/**
	 * Returns the sine of integer degrees scaled by 1024, folding each quadrant onto the 91-entry
	 * table; negative angles are first raised by whole turns.
	 */
	public static int sin(int a)
	{
		while (a < 0)
		{
			a += 360;
		}

		int mA = a % 360;

		if ((mA >= 0) && (mA < 90))
		{
			return sineTable[mA];
		}

		if ((mA >= 90) && (mA < 180))
		{
			return sineTable[180 - mA];
		}

		if ((mA >= 180) && (mA < 270))
		{
			return -sineTable[mA - 180];
		}

		return -sineTable[360 - mA];
	}

	public static int cos(int a)
	{
		// Negative results of 90-a are handled by the loop in sin.
		return sin(90 - a);
	}

	public final void dispose()
	{
		// Releases the key code that setLifeTimer bound.
		unbindKey((byte) 0x53);
	}
}
