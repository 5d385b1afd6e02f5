/*
 * Runs a side-view platform stage: the player is a rectangle in fixed point, 1024 units per pixel,
 * moving across layers laid out six per row, where each layer's type-119 entries become collision
 * sprites. handleKey only sets flags, and getDirtyRegion reads and clears them once per frame
 * while it advances physics, collisions, animation and layer changes. paint draws the state that
 * results. getDirtyRegion returns null once the exit is touched or the player falls below a layer
 * with none beneath it. update and dispose bind and unbind the same six keys.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerScreen extends RefreshingView
{
	public static int backgroundColor = 6677759;
	private int velocityX = 0;
	private int velocityY = 0;
	private int frameIndex = 0;
	private int baseFrame;
	/**
	 * Slot of the sprite that was landed on in the last collision pass, or -1 while airborne. It
	 * turns on ground friction, jumping and teleporting.
	 */
	private int selectedIndex = -1;
	/**
	 * Horizontal speed cap in fixed point: 3072 is 3 px per frame. Boost jumps raise it to 6144,
	 * and landing on any top face restores 3072.
	 */
	private int maxSpeed = 3072;
	/**
	 * One counter shared by every elevator sprite in the layer: the number of pixels they have
	 * been raised, up to 38.
	 */
	private int pushCount = 0;
	private boolean finished;
	private SparkEffect popup;
	
	private boolean leftHeld = false;
	private boolean rightHeld = false;
	private boolean pounceRequested = false;
	private boolean teleportRequested = false;
	public int animTick = 0;
	
	/**
	 * x, y, width and height in fixed point. The width is the 10 px collision width, while
	 * playerWidth holds the current frame image's width, used for centring.
	 */
	private int[] playerRect;
	/**
	 * Filled from the front, so trailing slots stay null. Each entry holds x, y, width, height,
	 * subtype and a counter used by crumbling platforms.
	 */
	private int[][] sprites;
	private int[] goalRect;
	/**
	 * Layer currently shown and collided against; -1 stands for an empty layer.
	 */
	private int startLayer;
	private int exitLayer;
	private int playerWidth;
	
	public PlayerScreen(Rect rect)
	{
		super(rect);

		finished = false;
		playerRect = new int[4];
		goalRect = new int[4];
		
		initLayout();
		loadSprites(startLayer);
		
		popup = new SparkEffect(new Rect(0, 0, playerRect[2], playerRect[3]));
		popup.speed = 50;
	}
	
	// Load all sprites of a given layer (except the exit) into collision slots
	private void loadSprites(int layerId)
	{
		if (-1 == layerId)
		{
			sprites = new int[0][];
			return;
		}
		
		sprites = new int[Resources.getCount(1, layerId)][];
		int spriteCount = 0;
		
		for (int i = 0; i < sprites.length; i++)
		{
			int[] entry = Resources.getEntry(1, layerId, i);
			// Exits (subtype 11) are left out here, because they are tested separately through
			// goalRect.
			if ((entry[3] != 119) || (entry[4] == 11))
				continue;
			
			sprites[spriteCount] = new int[6];
			sprites[spriteCount][0] = entry[1] << 10;
			sprites[spriteCount][1] = entry[2] << 10;
			sprites[spriteCount][4] = (byte) (entry[4]);
			
			// Subtypes 8, 9 and 10 keep zero width and height, so intersect never finds an
			// overlap: they are drawn but not solid.
			if ((sprites[spriteCount][4] != 8) && (sprites[spriteCount][4] != 9) && (sprites[spriteCount][4] != 10))
			{
				sprites[spriteCount][2] = Resources.getWidth(119, sprites[spriteCount][4]) << 10;
				sprites[spriteCount][3] = Resources.getHeight(119, sprites[spriteCount][4]) << 10;
			}
			
			// Crumbling platforms start at full strength 20; the countdown runs in getDirtyRegion.
			if ((sprites[spriteCount][4] == 3))
				sprites[spriteCount][5] = 20;
			
			spriteCount++;
		}
	}
	
	// Scan all levels for start points (120) and exit points (119 subtype 11)
	private void initLayout()
	{
		// Holds at most 6 start points and 10 exits, gathered across all layers.
		int[][] startPoints = new int[6][];
		int[][] goalPoints = new int[10][];
		int startCount = 0;
		int goalCount = 0;

		int levelCount = Resources.getCount(1);
		for (int i = 0; i < levelCount; i++)
		{
			int entryCount = Resources.getCount(1, i);
			for (int j = 0; j < entryCount; j++)
			{
				int[] entry = Resources.getEntry(1, i, j);
				if (entry[3] == 120)
				{
					startPoints[startCount] = new int[3];
					startPoints[startCount][0] = entry[1] << 10;
					startPoints[startCount][1] = entry[2] << 10;
					startPoints[startCount][2] = i;
					startCount++;
				}
				
				if ((entry[3] == 119) && (entry[4] == 11))
				{
					goalPoints[goalCount] = new int[3];
					goalPoints[goalCount][0] = entry[1] << 10;
					goalPoints[goalCount][1] = entry[2] << 10;
					goalPoints[goalCount][2] = i;
					goalCount++;
				}
			}
		}
		
		if (startCount > 0)
		{
			int startIdx = RandomSource.nextInt(startCount);
			playerWidth = Resources.getWidth(120, frameIndex) << 10;
			// Centres the 10 px hitbox on the start image: a 16 px wide frame puts the box 3 px to
			// the right.
			playerRect[0] = startPoints[startIdx][0] + ((playerWidth - (10 << 10)) / 2);
			playerRect[1] = startPoints[startIdx][1];
			playerRect[2] = 10 << 10;
			playerRect[3] = Resources.getHeight(120, frameIndex) << 10;
			startLayer = startPoints[startIdx][2];
		}
		
		if (goalCount > 0)
		{
			int goalIdx = RandomSource.nextInt(goalCount);
			exitLayer = goalPoints[goalIdx][2];
			goalRect[0] = goalPoints[goalIdx][0];
			goalRect[1] = goalPoints[goalIdx][1];
			goalRect[2] = Resources.getWidth(119, 11) << 10;
			goalRect[3] = Resources.getHeight(119, 11) << 10;
		}
	}
	
	public final void update()
	{
		bindKey((byte) 14);
		bindKey((byte) 15);
		bindKey((byte) 12);
		bindKey((byte) 13);
		bindKey((byte) 35);
		bindKey((byte) 36);
	}

	// Draw all sprites, exit, player, and particle popup effect
	public final void paint(Graphics g)
	{
		for (int i = 0; i < sprites.length; i++)
		{
			// Crumbled platforms have a negative counter and stay hidden until they rebuild.
			if ((sprites[i] == null) || (sprites[i][5] < 0))
				continue;
			
			SpriteRenderer.draw
			(
				g, Resources.getImage(119),
				Resources.frames[119][sprites[i][4]], sprites[i][0] >> 10, sprites[i][1] >> 10
			);
		}
		
		// The exit is drawn, and tested for collision, only while the player is in the layer that
		// holds it.
		if (exitLayer == startLayer)
		{
			SpriteRenderer.draw
			(
				g, Resources.getImage(119),
				Resources.frames[119][11], goalRect[0] >> 10, goalRect[1] >> 10
			);
		}
		
		if (!finished)
		{
			// Centres the frame image on the 10 px hitbox, the reverse of the offset used in
			// initLayout.
			int drawX = playerRect[0] + ((playerRect[2] - playerWidth) / 2);
			SpriteRenderer.draw
			(
				g, Resources.getImage(120),
				Resources.frames[120][frameIndex], drawX >> 10, playerRect[1] >> 10
			);
			
			if (!popup.idle)
				popup.paint(g);
		}
	}
	
	// Record key state: left/right movement, jump, teleport and key releases
	public final void handleKey(byte key)
	{
		// Pressing one direction cancels the other, and 35 and 36 release only their own side, so
		// left and right are never both held.
		if (14 == key)
		{
			leftHeld = true;
			rightHeld = false;
		}
		
		if (15 == key)
		{
			rightHeld = true;
			leftHeld = false;
		}
		
		if (12 == key)
		{
			pounceRequested = true;
		}
		
		if (13 == key)
		{
			teleportRequested = true;
		}
		
		if (35 == key)
		{
			leftHeld = false;
		}
		
		if (36 == key)
		{
			rightHeld = false;
		}
	}
	
	public final void dispose()
	{
		unbindKey((byte) 14);
		unbindKey((byte) 15);
		unbindKey((byte) 12);
		unbindKey((byte) 13);
		unbindKey((byte) 35);
		unbindKey((byte) 36);
	}

	// Core physics update: handle input, acceleration, collisions, animation, and level transitions
	public final Rect getDirtyRegion()
	{
		int accelX = 0;
		int accelY = 614;
		int friction = 204;
		int moveStep = 409;
		
		// Standing raises friction to 818 and the move step to 1024. From rest, holding right
		// gains 1024 - 818 = 206 per frame on the ground, against 409 - 204 = 205 in the air.
		if (-1 != selectedIndex)
		{
			friction += 614;
			moveStep = 1024;
		}
		
		if (rightHeld)
		{
			accelX += moveStep;
			baseFrame = 0;
		}
		else if (leftHeld)
		{
			accelX -= moveStep;
			baseFrame = 7;
		}
		
		// A jump adds -6963 on top of gravity, so velocityY becomes -6349 from a standing 0.
		// Subtype 5 adds a further -3481, and subtypes 6 and 7 push sideways and lift the cap only
		// when the player is already moving that way.
		if (pounceRequested && (-1 != selectedIndex))
		{
			accelY -= 6963;
			
			if (5 == sprites[selectedIndex][4])
			{
				accelY -= 3481;
			}
			else if ((6 == sprites[selectedIndex][4]) && (velocityX > 0))
			{
				maxSpeed = 6144;
				accelX += 3072;
			}
			else if ((7 == sprites[selectedIndex][4]) && (velocityX < 0))
			{
				maxSpeed = 6144;
				accelX -= 3072;
			}
		}
		else if (teleportRequested && (-1 != selectedIndex) && (2 == sprites[selectedIndex][4]))
		{
			popup.bounds = new Rect(playerRect[0] >> 10, playerRect[1] >> 10, playerRect[2] >> 10, playerRect[3] >> 10);
			popup.initParticles(100);
			popup.buildPalette(0xFFFF00, 0x38D1D);
			popup.power = 36;
			popup.velocityScale = playerRect[2] >> 10;
			popup.scale = playerRect[2] >> 12;
			popup.setLifeTimer(1);
			
			// Picks the first other subtype-2 sprite and stands the player centred on its top with
			// all motion cleared. The layer must contain a second such sprite.
			int slotIndex = 0;
			while ((sprites[slotIndex] == null) || (2 != sprites[slotIndex][4]) || (slotIndex == selectedIndex))
				slotIndex++;
			
			selectedIndex = slotIndex;
			
			playerRect[1] = sprites[selectedIndex][1] - playerRect[3];
			playerRect[0] = sprites[selectedIndex][0] + ((sprites[selectedIndex][2] - playerRect[2]) / 2);
			accelY = 0;
			velocityY = 0;
			accelX = 0;
			velocityX = 0;
		}

		// One-shot requests are cleared every frame, even when they went unused because the player
		// was airborne.
		teleportRequested = false;
		pounceRequested = false;
		
		velocityX += accelX;
		velocityY += accelY;
		velocityX = approach(velocityX, friction);

		if (velocityY > 8192)
		{
			velocityY = 8192;
		}

		int absVx = RandomSource.abs(velocityX);
		if (maxSpeed < absVx)
		{
			// Integer division gives -1 or 1, which keeps the sign: velocityX = -5000 with a cap
			// of 3072 becomes -3072.
			velocityX = (velocityX / absVx) * maxSpeed;
		}

		int[] nextRect = { playerRect[0] + velocityX, playerRect[1] + velocityY, playerRect[2], playerRect[3] };

		// Check goal collision
		if ((exitLayer == startLayer) && (sweepCollision(playerRect, nextRect, goalRect) != -1))
		{
			RefreshingView.addScore(GameConfig.bonusScore);
			EventBus.markUsed(77);
			return null;
		}

		// Gravity always pushes nextRect into the floor, so a standing player collides on top
		// again every frame, and this reset is filled in again.
		selectedIndex = -1;
		// Check collisions against all sprites
		for (int i = 0; i < sprites.length; i++)
		{
			if (sprites[i] == null)
				continue;

			int hitSide = -1;
			if ((sprites[i][4] != 3) || (sprites[i][5] >= 0))
				hitSide = sweepCollision(playerRect, nextRect, sprites[i]);

			// Resolve hit side for movement
			switch (hitSide)
			{
			case 0:
			case 2:
				velocityX = 0;
				break;
			// Landing on top records the sprite, restores the normal cap and stops a hard landing
			// from sliding when no key is held. It then falls through to clear vertical speed as
			// well.
			case 1:
				selectedIndex = i;
				
				maxSpeed = 3072;
				if ((velocityY > 614) && (0 == accelX))
					velocityX = 0;
			case 3:
				velocityY = 0;
				break;
			}

			// Per-sprite behavior
			if (3 == sprites[i][4])
			{
				// Crumbling platform — breaks while stood on, then respawns
				if (hitSide == 1)
				{
					// Each frame stood on costs one point, so a full platform collapses after 20
					// frames and sits at -20, hidden and not solid.
					sprites[i][5]--;
					if (sprites[i][5] == 0)
					{
						sprites[i][5] = -20;
					}
				}
				else if (sprites[i][5] < 20)
				{
					// Off the platform it regains one point per frame. On reaching 0 from below,
					// it returns to full only if the player doesn't overlap it; otherwise it drops
					// to -1 and tries again next frame.
					sprites[i][5]++;
					if (sprites[i][5] == 0)
					{
						if ((intersect(playerRect, sprites[i]) == null) && (intersect(nextRect, sprites[i]) == null))
						{
							sprites[i][5] = 20;
						}
						else
						{
							sprites[i][5]--;
						}
					}
				}
			}
			else if (4 == sprites[i][4])
			{
				// Elevator — push player upward as it rises
				if (hitSide == 1)
				{
					// Rises 1 px per frame for at most 38 frames, and moves the player's current
					// and next rectangles with it so the later tests stay consistent.
					if (pushCount < 38)
					{
						pushCount++;
						sprites[i][1] -= 1024;
						playerRect[1] -= 1024;
						nextRect[1] -= 1024;
					}
				}
				else if (pushCount > 0)
				{
					// Sinks 1 px per frame while pushCount lasts, and is removed once its top
					// reaches the bottom of the view.
					pushCount--;
					sprites[i][1] += 1024;
					if ((sprites[i][1] >> 10) >= (bounds.y + bounds.height))
					{
						sprites[i] = null;
					}
				}
			}
		}

		// Move selected sprite to slot 0 (player rides it)
		if (selectedIndex > 0)
		{
			// Swaps the sprite that was landed on into slot 0 so it is tested first in the next
			// pass. If slot 0 is empty, the sprite simply moves there.
			int[] tmp = new int[6];
			System.arraycopy(sprites[selectedIndex], 0, tmp, 0, 6);
			if (sprites[0] != null)
				System.arraycopy(sprites[0], 0, sprites[selectedIndex], 0, 6);
			else
			{
				sprites[selectedIndex] = null;
				sprites[0] = new int[6];
			}
			
			System.arraycopy(tmp, 0, sprites[0], 0, 6);
			selectedIndex = 0;
		}

		playerRect = nextRect;

		// Select animation frame based on state
		if (-1 != selectedIndex)
		{
			int absVxAnim = RandomSource.abs(velocityX);
			if (0 == velocityX)
			{
				frameIndex = baseFrame + 0;
				animTick = 0;
			}
			else if (2048 > absVxAnim)
			{
				frameIndex = baseFrame + 1;
				animTick = 0;
			}
			else if ((++animTick % 3) == 0)
			{
				animTick = 0;
				
				if (baseFrame + 2 == frameIndex)
					frameIndex = baseFrame + 3;
				else if (baseFrame + 3 == frameIndex)
					frameIndex = baseFrame + 1;
				else
					frameIndex = baseFrame + 2;
			}
		}
		else if (RandomSource.abs(velocityY) > 4096)
		{
			frameIndex = baseFrame + 4;
		}
		else
		{
			frameIndex = baseFrame + 5;
		}
		
		playerWidth = Resources.getWidth(120, frameIndex) << 10;
		int newHeight = Resources.getHeight(120, frameIndex) << 10;
		// Keeps the bottom edge fixed when the new frame's height differs, so the feet stay on the
		// platform.
		playerRect[1] += playerRect[3] - newHeight;
		playerRect[3] = newHeight;

		// Level transitions via screen edges
		int exitDir = -1;
		int newLayer = startLayer;
		// Leaving right adds 1 unless the layer is in column 5, left subtracts 1 unless it is in
		// column 0, up subtracts 6 from layer 6 or above, and down adds 6 below layer 12.
		// Otherwise the target is -1. The player reappears at the opposite edge.
		if ((bounds.x + bounds.width) < (playerRect[0] >> 10))
		{
			exitDir = 2;
			if ((startLayer % 6) != 5 && (-1 != startLayer))
				newLayer++;
			else
				newLayer = -1;
			playerRect[0] = bounds.x << 10;
		}
		else if (bounds.x > ((playerRect[0] + playerRect[2]) >> 10))
		{
			exitDir = 0;
			if ((startLayer % 6) != 0 && (-1 != startLayer))
				newLayer--;
			else
				newLayer = -1;
			playerRect[0] = ((bounds.x + bounds.width) << 10) - playerRect[2];
		}
		else if (bounds.y > ((playerRect[1] + playerRect[3]) >> 10))
		{
			exitDir = 1;
			if ((startLayer >= 6) && (-1 != startLayer))
				newLayer -= 6;
			else
				newLayer = -1;
			playerRect[1] = ((bounds.y + bounds.height) << 10) - playerRect[3];
		}
		else if ((bounds.y + bounds.height) < (playerRect[1] >> 10))
		{
			exitDir = 3;
			if ((startLayer < 12) && (-1 != startLayer))
				newLayer += 6;
			else
				newLayer = -1;
			playerRect[1] = bounds.y << 10;
		}

		if (-1 != exitDir)
		{
			selectedIndex = -1;
			pushCount = 0;

			// Falling with no layer beneath ends the run with no bonus; the other exits that lead
			// to -1 load an empty layer.
			if ((-1 == newLayer) && (3 == exitDir))
			{
				finished = true;
				EventBus.markUsed(77);
				return null;
			}

			// goalRect is kept, and it only counts again once startLayer equals exitLayer.
			popup.dispose();
			popup.idle = true;
			startLayer = newLayer;
			loadSprites(newLayer);
		}
		
		return bounds;
	}

	// Smoothly decelerate velocity toward zero by a fixed step
	private static int approach(int velocity, int step)
	{
		// Moves toward zero without overshooting: approach(500, 818) gives 0, and approach(-1000,
		// 204) gives -796.
		if (step > RandomSource.abs(velocity))
			return 0;
		
		if (0 > velocity)
			return velocity + step;
		
		if (0 < velocity)
			return velocity - step;
		
		return 0;
	}

	// Swept AABB collision test — walks from origin to destination in sub-steps
	private static int sweepCollision(int[] origin, int[] dest, int[] target)
	{
		int dx = dest[0] - origin[0];
		int dy = dest[1] - origin[1];
		int steps;
		
		// With no motion there is no hit (-1), even when the rectangles already overlap.
		if ((steps = Math.max(Math.abs(dx), Math.abs(dy))) == 0)
			return -1;
		
		// Each iteration advances 1 px along the major axis. For example dx = 3072 and dy = 0 give
		// stepX = 1024, and offsets 0 to 4 px are probed, one past the destination.
		int stepX = (dx << 10) / steps;
		int stepY = (dy << 10) / steps;
		int[] probe = { origin[0], origin[1], origin[2], origin[3] };
		
		for (int i = 0; (i - steps) <= (1 << 10); i += (1 << 10))
		{
			int[] overlap;
			if ((overlap = intersect(probe, target)) != null)
			{
				// A wider-than-tall overlap means vertical contact: 1 when the overlap's top is
				// the target's top, so dest is placed on it, else 3 with dest below it. Otherwise
				// the contact is sideways: 0 on the target's left, 2 on its right, with dest moved
				// flush against it.
				if (overlap[2] >= overlap[3])
				{
					if (overlap[1] == target[1])
					{
						dest[1] = target[1] - dest[3];
						return 1;
					}
					dest[1] = target[1] + target[3];
					return 3;
				}

				if (overlap[0] == target[0])
				{
					dest[0] = target[0] - dest[2];
					return 0;
				}
				dest[0] = target[0] + target[2];
				return 2;
			}

			probe[0] += stepX;
			probe[1] += stepY;
		}

		return -1;
	}

	// AABB intersection — returns overlap region or null
	private static int[] intersect(int[] a, int[] b)
	{
		int maxX = Math.max(a[0], b[0]);
		int maxY = Math.max(a[1], b[1]);
		int overlapW = Math.min(a[0] + a[2], b[0] + b[2]) - maxX;
		int overlapH = Math.min(a[1] + a[3], b[1] + b[3]) - maxY;

		if ((overlapW <= 0) || (overlapH <= 0))
			return null;
		
		return new int[] { maxX, maxY, overlapW, overlapH };
	}
}
