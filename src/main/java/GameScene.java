import javax.microedition.lcdui.Graphics;

public final class GameScene extends RefreshingView {
	/**
	 * Rows inform which positions (in order of: left, middle-left, middle,
	 * middle-right, right) will be filled with a brick and which ones stay
	 * empty (-1).
	 */
	private static final int[][] patterns = {
			{ -1, -1, -1, -1, -1 }, //empty row (index 0)
			{ -1, 131184, -1, -1, -1 }, 
			{ -1, -1, -1, 131184, -1 }, 
			{ -1, 131184, -1, 131184, -1 }, 
			{ 196720, -1, 131184, -1, 262256 }, 
			{ 196720, -1, 131184, -1, -1 }, 
			{ -1, -1, 131184, -1, 262256 },
			{ -1, -1, 131184, -1, -1 }, 
			{ 196720, -1, -1, -1, -1 }, 
			{ -1, -1, -1, -1, 262256 }, 
			{ 196720, -1, -1, -1, 262256 }, 
			};
	private int[] lanes = new int[5]; //x position of each column
	private byte[] layout = new byte[70]; //which pattern each row of the table uses
	private int rowSpacing; //vertical distance between two rows

	private int viewTop; //screen y where the brick table starts; moves up while the view scrolls
	private int scrollFloor; //lowest value viewTop may scroll to
	private int playerX;
	private int playerY; //player position, fixed point (<< 10)

	private int playerWidth;
	private int playerHeight; //player sprite size

	private int velocityX; //the X axis velocity
	private int velocityY; //the Y axis velocity
	private int accelX; //the horizontal acceleration

	private int gravity; //the vertical acceleration

	public int steer; //horizontal drag against velocityX
	private int tilt; //horizontal push from the pressed key
	private int scrollThreshold; //player y below which the view scrolls
	private boolean stunned;

	private int[][] enemies = new int[10][7]; //x, y, w, h, initialX, velX and frame id (-1 = free slot)
	private int[][] platforms = new int[2][7]; //same layout as enemies
	private int frameCount; //for timing and periodic spawning enemies

	private boolean gameOver; //set once the round has ended
	private int basketX;
	private int basketOffset; //distance from viewTop to the basket
	private int basketWidth, basketHeight; //basket sprite size
	
	public GameScene(Rect bounds, Rect tableBounds) {
		super(bounds);
		bindKey((byte) 4);
		bindKey((byte) 6);
		bindKey((byte) 25);
		bindKey((byte) 27);
		bindKey((byte) 14);
		bindKey((byte) 15);
		bindKey((byte) 35);
		bindKey((byte) 36);
		
		viewTop = tableBounds.y + tableBounds.height;
		
		int rightBrickWidth = Resources.getWidth(112, Resources.getFrameIndex(262256));
		int middleBrickWidth = Resources.getWidth(112, Resources.getFrameIndex(131184));
		lanes[0] = 0;
		lanes[1] = bounds.x + (bounds.width - middleBrickWidth) / 4;
		lanes[2] = bounds.x + (bounds.width - middleBrickWidth) / 2;
		lanes[3] = (bounds.x + bounds.width) - (bounds.width - middleBrickWidth) / 4 - middleBrickWidth;
		lanes[4] = (bounds.x + bounds.width) - rightBrickWidth;
		rowSpacing = Resources.getHeight(112, Resources.getFrameIndex(196720)) + 25;
		
		// player starts on the brick at the top right
		playerY = viewTop - 30 - Resources.getHeight(111, Resources.getFrameIndex(65647));
		playerY <<= 10;
		playerX = bounds.x + bounds.width - Resources.getWidth(112, Resources.getFrameIndex(65648)) / 2 - Resources.getWidth(111, Resources.getFrameIndex(65647)) / 2;
		playerX <<= 10;
		playerWidth = Resources.getWidth(111, Resources.getFrameIndex(65647));
		playerHeight = Resources.getHeight(111, Resources.getFrameIndex(65647));
		
		accelX = 0;
		gravity = 0;
		velocityX = 0;
		velocityY = 0;
		tilt = 0;
		scrollThreshold = bounds.y + ((bounds.height * 20) / 100);
		stunned = false;
		basketWidth = Resources.getWidth(113, Resources.getFrameIndex(65649));
		basketHeight = Resources.getHeight(113, Resources.getFrameIndex(65649));
		basketX = bounds.x + (bounds.width - basketWidth) / 2;
		basketOffset = 71 * rowSpacing; //the basket sits below the last row
		scrollFloor = -basketOffset + bounds.height - basketHeight + (rowSpacing - Resources.getHeight(112, Resources.getFrameIndex(131184))); //scrolling stops with the basket at the bottom of the view
		
		int row, col;
		clearEnemies();
		clearPlatforms();
		for (int i = 0; i < 2; i++) {
			// park platforms off screen
			platforms[i][0] = -1000;
			platforms[i][1] = -1000;
		}
		
		gameOver = false; 
		row = 0;
		// The generator fills layout[0..67] in groups of five rows plus one extra row. A group
		// holds at most one empty pattern (index 0), and every group is followed by an empty row
		// unless the group already had one. That keeps open gaps regularly spaced so the player
		// can keep dropping through.
		while(row < layout.length - 2) {
			boolean hadEmptyRow = false; // set once an empty row was placed in this group
			col = 0;
			while (col < 5 && row < layout.length - 2) {
				if (hadEmptyRow) { 
					// an empty row was already placed: pick a non-empty one
					layout[row] = (byte)(RandomSource.nextInt(patterns.length - 1) + 1);
					// The loop redraws until isValidRow accepts. A valid choice always exists
					// because the eleven patterns include several pairwise different ones, so the
					// loop always ends.
					while(!isValidRow(row)) {
						layout[row] = (byte)(RandomSource.nextInt(patterns.length - 1) + 1);
					}
					row++;
				} else { 
					// any pattern, the empty one included
					layout[row] = (byte)RandomSource.nextInt(patterns.length);
					while(!isValidRow(row)) {
						layout[row] = (byte)RandomSource.nextInt(patterns.length);
					}
					hadEmptyRow = layout[row] == 0;
					row++;
				} 
				col++;
			}
			if (row < layout.length - 2) {
				// after each group of five rows there is an empty row, unless the group already had one
				if (hadEmptyRow) {
					layout[row] = (byte)(RandomSource.nextInt(patterns.length - 1) + 1);					
					while(!isValidRow(row)) {											
						layout[row] = (byte)(RandomSource.nextInt(patterns.length - 1) + 1);
					}
					row++;
				} else {    
					layout[row] = 0;
					row++;
				}
			}
		}        
		// Rows 68 and 69 are always this fixed pair: index 10 has bricks at both edges and index 3
		// at middle-left and middle-right. The generator loop stops with row at 68 or less, so
		// these two writes stay inside the 70-entry layout.
		layout[row] = (byte)(patterns.length - 1); // row with bricks at both edges
		layout[row + 1] = 3; //row with two fixed positions
	}

	/**
	 * Only the row itself and the rows before it are checked, so rows must be generated in
	 * increasing order. A row is rejected when it repeats the previous pattern. It is also
	 * rejected when one column has the same non-empty brick frame three rows in a row, which would
	 * build a wall.
	 */
	private boolean isValidRow(int row) { // returns true if it can be added to the layout
		if (row > 0 && layout[row] == layout[row - 1]) {
			//two consecutive equal row/pattern, not accepted
			return false;
		}
		// The three-row check needs two earlier rows, so it starts at row 2. Rows 0 and 1 are
		// checked only against their direct predecessor.
		if (row > 1) {
			for (int col = 0; col < 5; col++) {
				if (patterns[layout[row]][col] != -1 && patterns[layout[row]][col] == patterns[layout[row - 1]][col] &&
						patterns[layout[row]][col] == patterns[layout[row - 2]][col]) {
					// three equal positions on the same column, not accepted
					return false;
				}
			}
		}        
		return true;
	}

	public final void update() {
		// empty, nothing to do here
	}
	
	public final void paint(Graphics g) {
		if (viewTop > 0) {			
			// color of empty space above the table
			g.setColor(5885687);
			g.fillRect(bounds.x, bounds.y, bounds.width, viewTop - bounds.y);
			// background image above the table
			SpriteRenderer.draw(g, Resources.getImage(109), Resources.frames[109][Resources.getFrameIndex(131181)], 0, viewTop - Resources.getHeight(109, Resources.getFrameIndex(131181)));
			// starting brick at right
			SpriteRenderer.draw(g, Resources.getImage(112), Resources.frames[112][Resources.getFrameIndex(65648)], bounds.x + bounds.width - Resources.getWidth(112, Resources.getFrameIndex(65648)), viewTop - 30);
			// decoration at left
			SpriteRenderer.draw(g, Resources.getImage(119), Resources.frames[119][Resources.getFrameIndex(65655)], bounds.x, viewTop - Resources.getHeight(119, Resources.getFrameIndex(65655)));
		}

		// moving platforms, drawn behind the bricks
		for (int i = 0; i < 2; i++) {
			if (platforms[i][6] != -1) {
				SpriteRenderer.draw(g, Resources.getImage(110), Resources.frames[110][Resources.getFrameIndex(platforms[i][6])], platforms[i][0] >> 10, platforms[i][1] >> 10);                    
			}
		}     

		// brick rows
		for (int row = 0; row < 70; row++) {
			for (int col = 0; col < lanes.length; col++) {
				if (patterns[layout[row]][col] != -1) {
					SpriteRenderer.draw(g, Resources.getImage(112), Resources.frames[112][Resources.getFrameIndex(patterns[layout[row]][col])], lanes[col], viewTop + (row + 1) * rowSpacing);
				}
			}
		}

		// player sprite
		SpriteRenderer.draw(g, Resources.getImage(111), Resources.frames[111][Resources.getFrameIndex(65647)], playerX >> 10, playerY >> 10);
		if (stunned) {
			// overlay over the stunned player
			SpriteRenderer.draw(g, Resources.getImage(108), Resources.frames[108][Resources.getFrameIndex(65644)], playerX >> 10, playerY >> 10);
		}

		// basket, drawn over the bricks
		SpriteRenderer.draw(g, Resources.getImage(113), Resources.frames[113][Resources.getFrameIndex(65649)], basketX, viewTop + basketOffset);
		for (int i = 0; i < 10; i++) {
			if(enemies[i][6] != -1) {
				SpriteRenderer.draw(g, Resources.getImage(108), Resources.frames[108][Resources.getFrameIndex(enemies[i][6])], enemies[i][0] >> 10, enemies[i][1] >> 10);
			}
		}
	}
	
	private void moveEntities() {
		playerX += velocityX;
		playerY += velocityY;
		// The basket catch is tested on the fixed-point position before any collision correction,
		// in whole pixels. It needs the player's top to be within one player height of the basket,
		// and the horizontal centre offset to be within one player width.
		if ((playerY >> 10) >= (viewTop + basketOffset) - playerHeight && (playerX >> 10) >= (basketX + basketWidth / 2) - playerWidth && (playerX >> 10) <= (basketX + basketWidth / 2) + playerWidth) { 
			playerY = ((viewTop + basketOffset) - (playerHeight / 2));
			playerY <<= 10;
			playerX = (basketX + basketWidth / 2) - (playerWidth / 2); //centers the player in the basket
			playerX <<= 10;
			// 250 is the full score. It matches the cap used in updateScore, which stops at 249 so
			// that only reaching the basket gives 250 or more. The time bonus comes on top of
			// that.
			GameConfig.points = 250;
			
			// bonus for reaching the basket within 80 seconds
			if(GameConfig.ticks < 80) {
				int secondsLeft = 80 - GameConfig.ticks;
				if(secondsLeft <= 10) {
					GameConfig.points += 10;
				} else if(secondsLeft <= 20) {
					GameConfig.points += 25;
				} else {
					GameConfig.points += 35;
				}
			}
			
			EventBus.markUsed(76);
			EventBus.markUsed(77);
			gameOver = true;
		}
		// Leaving the view above or below ends the round with progress 0. This runs after the
		// basket check, so it overrides the basket result if both happen in the same frame.
		if (((playerY >> 10) > bounds.y + bounds.height || (playerY >> 10) < bounds.y - playerHeight)) {
			GameConfig.points = 0; //no progress when the player leaves the view
			EventBus.markUsed(76);
			EventBus.markUsed(77);
			gameOver = true;
		}
		
		for(int i = 0; i < 10; i++) {
			if(enemies[i][6] != -1) {
				enemies[i][0] = enemies[i][0] + enemies[i][5]; //updating movement x, y
				enemies[i][1] = enemies[i][1] - 1536;
				// Enemies swing back and forth: their horizontal speed flips once they drift more
				// than 10 px from their spawn x. Platforms do the same at 20 px.
				if(RandomSource.abs((enemies[i][0] >> 10) - (enemies[i][4] >> 10)) > 10) {
					enemies[i][5] = -enemies[i][5];
				}
				if((enemies[i][1] >> 10) < bounds.y - enemies[i][3]) { //free the slot once the enemy left the view
					enemies[i][6] = -1;
				}
			}
		}
		
		for (int i = 0; i < 2; i++) {
			if (platforms[i][6] != -1) {
				platforms[i][0] = platforms[i][0] + platforms[i][5]; //updating movement
				platforms[i][1] = platforms[i][1] - 307;
				if (RandomSource.abs((platforms[i][0] >> 10) - (platforms[i][4] >> 10)) > 20) {
					platforms[i][5] = -platforms[i][5];
				}
				// A platform that leaves the top is immediately replaced by a new one at the
				// bottom, so once spawning has started a platform is always present.
				if ((platforms[i][1] >> 10) < bounds.y - platforms[i][3]) {
					platforms[i][6] = -1;
					spawnPlatform();
				}
			}
		}
	}
	
	private void clampVelocity() {
		velocityX += accelX;
		if (!stunned) {
			velocityY += gravity;
		}
		// Steering always opposes velocityX. When no key is held and steer has the same sign as
		// the velocity after adding accelX, the drag has pushed past zero, so the speed is set to
		// 0 instead of reversing.
		if (tilt == 0 && ((steer < 0 && velocityX < 0) || (steer > 0 && velocityX > 0))) { //without input, stop once the drag would reverse the direction
			velocityX = 0;
		}
		// Above the table the fall is fast, with vertical speed capped at 6 px per frame. Inside
		// the table it is capped at 2.5 px per frame. The horizontal cap is 2 px per frame in both
		// places.
		if ((playerY >> 10) < viewTop) {
			if (velocityX > 2048) {
				velocityX = 2048;
			}
			if (velocityX < -2048) {
				velocityX = -2048;
			}
			// Vertical speed cap
			if (velocityY > 0x1800) {
				velocityY = 0x1800;
			}
		} else {
			// Horizontal velocity cap
			if (velocityX > 2048) {
				velocityX = 2048;
			}
			if (velocityX < -2048) {
				velocityX = -2048;
			}
			// Vertical velocity cap
			if (velocityY > 0xa00) {
				velocityY = 0xa00;
			} 
		}
	}

	private void updateSteering() {
		if((playerY >> 10) < viewTop) {
			if(velocityX < 0) {
				steer = 512;
			} else if(velocityX > 0) {
				steer = -512;
			} else {
				steer = 0;
			}
		} else {
			if(velocityX < 0) {
				steer = 153;
			} else if(velocityX > 0) {
				steer = -153;
			} else {
				steer = 0;
			}
		}
		// A stunned player cannot steer, but drag still applies and brings horizontal motion to a
		// stop.
		accelX = (stunned ? 0 : tilt) + (steer);
		if ((playerY >> 10) < viewTop) {
			gravity = 2407;
		} else {
			gravity = 716;
		}
	}

	private void scrollView() {
		// scroll so that the player stays above scrollThreshold
		if ((playerY >> 10) > scrollThreshold && viewTop > scrollFloor) {
			int shift = (playerY >> 10) - scrollThreshold;
			if (viewTop - shift < scrollFloor) { // do not scroll past scrollFloor
				shift = viewTop - scrollFloor;
			}
			viewTop = viewTop - shift;
			playerY -= shift << 10;
			for (int i = 0; i < 10; i++) {
				if (enemies[i][6] != -1) {
					// shift enemies with the view
					enemies[i][1] -= shift << 10;
				}
			}
			for (int i = 0; i < 2; i++) {
				if (platforms[i][6] != -1) {
					// shift platforms with the view
					platforms[i][1] -= shift << 10;
				}
			}
		} 
	}
	
	private void resolveCollisions() {
		int newX = playerX; //position being corrected by the collisions
		int newY = playerY;
		int[][] rectangles = null; //rectangle coordinates
		
		/* Collisions with the view borders */
		if (newX < bounds.x << 10) {
			newX = bounds.x << 10;
			velocityX = 0;
		}
		if (newX > (bounds.x << 10) + (bounds.width << 10) - (playerWidth << 10)) {
			newX = (bounds.x << 10) + (bounds.width << 10) - (playerWidth << 10);
			velocityX = 0;
		}

		if (playerY >> 10 < viewTop) {
			// above the table: only the starting brick
			rectangles = new int[1][];
			rectangles[0] = new int[4];
			rectangles[0][0] = (bounds.x + bounds.width - Resources.getWidth(112, Resources.getFrameIndex(65648))) << 10;
			rectangles[0][1] = (viewTop - 30) << 10;
			rectangles[0][2] = Resources.getWidth(112, Resources.getFrameIndex(65648)) << 10;
			rectangles[0][3] = Resources.getHeight(112, Resources.getFrameIndex(65648)) << 10;
		} else {
			// inside the table: bricks of the current and the next row
			int row = ((newY >> 10) - viewTop - rowSpacing) / rowSpacing;
			// The first pass only counts bricks so that the rectangles array gets its exact size.
			// The second pass must use the same conditions, or rectangles[n] would run out of
			// range or leave null entries.
			int count = 0;
			for (int col = 0; col < 5; col++) {
				if (row >= 0 && row < layout.length) {
					if (patterns[layout[row]][col] != -1) {
						++count;
					}
				}
				if (row >= -1 && row < layout.length - 1) {
					if (patterns[layout[row + 1]][col] != -1) {
						++count;
					}
				}
			}
			rectangles = new int[count][];
			int n = 0;
			for (int col = 0; col < 5; col++) {
				if (row >= 0 && row < layout.length && patterns[layout[row]][col] != -1) { 
					rectangles[n] = new int[4];
					rectangles[n][0] = lanes[col] << 10;
					rectangles[n][1] = (viewTop + (row + 1) * rowSpacing) << 10;
					rectangles[n][2] = Resources.getWidth(112, Resources.getFrameIndex(patterns[layout[row]][col])) << 10;
					rectangles[n][3] = Resources.getHeight(112, Resources.getFrameIndex(patterns[layout[row]][col])) << 10;
					n++;
				}
				if (row >= -1 && row < layout.length - 1 && patterns[layout[row + 1]][col] != -1) {
					rectangles[n] = new int[4];
					rectangles[n][0] = lanes[col] << 10;
					rectangles[n][1] = (viewTop + (row + 2) * rowSpacing) << 10;
					rectangles[n][2] = Resources.getWidth(112, Resources.getFrameIndex(patterns[layout[row + 1]][col])) << 10;
					rectangles[n][3] = Resources.getHeight(112, Resources.getFrameIndex(patterns[layout[row + 1]][col])) << 10;
					n++;
				}
			}
		}

		/* Overlap with each rectangle */
		int r = 0;
		do {
			if (r >= rectangles.length) {
				break;
			}
			
			// top-left corner of the overlap
			int overlapLeft;
			if (newX < rectangles[r][0]) {
				overlapLeft = rectangles[r][0];
			} else {
				overlapLeft = newX;
			}
			int overlapTop;
			if (newY < rectangles[r][1]) {
				overlapTop = rectangles[r][1];
			} else {
				overlapTop = newY;
			}
			// size of the overlap
			int overlapWidth;
			if (newX + (playerWidth << 10) > rectangles[r][0] + rectangles[r][2]) {
				overlapWidth = rectangles[r][0] + rectangles[r][2] - overlapLeft;
			} else {
				overlapWidth = newX + (playerWidth << 10) - overlapLeft;
			}
			int overlapHeight;
			if (newY + (playerHeight << 10) > rectangles[r][1] + rectangles[r][3]) {
				overlapHeight = rectangles[r][1] + rectangles[r][3] - overlapTop;
			} else {
				overlapHeight = newY + (playerHeight << 10) - overlapTop;
			}
			if (overlapWidth < 0) {
				overlapWidth = 0;
			}
			if (overlapHeight < 0) {
				overlapHeight = 0;
			}

			if (overlapWidth * overlapHeight == 0) {
				r++;
				continue;
			} // no collision, next rectangle
			
			// The player is pushed out along the axis with the smaller overlap. A wider-than-tall
			// overlap means a landing or a head bump, otherwise a side hit. Corrections build up
			// in newX/newY across rectangles, so later rectangles see the already-moved position.
			if (overlapTop == rectangles[r][1]) {
				// Top-side collision
				if (overlapLeft == rectangles[r][0]) { // top-left corner
					if (overlapWidth > overlapHeight) { // push out vertically
						newY -= overlapHeight;
						velocityY = 0;
						// When the player stands past the brick's left edge with no key held, a
						// fixed sideways speed is set so the player slides off instead of
						// balancing on the corner.
						if (newX + (playerWidth << 10) / 2 < rectangles[r][0] && tilt == 0) {
							velocityX = -1536;
						} // slide off the left edge
					} else { // push out horizontally
						newX -= overlapWidth;
						velocityX = 0;
					}
				} else if (overlapWidth == (playerWidth << 10)) { // inner collision at top
					newY -= overlapHeight;
					velocityY = 0;
				} else { // top-right corner, similar to left:
					if (overlapWidth > overlapHeight) {
						newY -= overlapHeight;
						velocityY = 0;
						if (newX + (playerWidth << 10) / 2 > rectangles[r][0] + rectangles[r][2] && tilt == 0) {
							velocityX = 1536;
						}
					} else {
						newX += overlapWidth;
						velocityX = 0;
					}
				}
			} else {
				// Below-side collision
				if (overlapHeight == (playerHeight << 10)) { // inner horizontal collision
					if (overlapLeft == rectangles[r][0]) { // adjust to left border of surface
						newX = newX - overlapWidth;
						velocityX = 0;
					} else { // adjust to right border
						newX = newX + overlapWidth;
						velocityX = 0;
					}
				} else if (overlapLeft == rectangles[r][0]) { // bottom-left corner
					if (overlapWidth > overlapHeight) {
						// Only a hit from below clears stunned. A stunned player therefore
						// recovers only after touching the underside of a brick.
						newY = newY + overlapHeight;
						velocityY = 0;
						stunned = false;
					} else {
						newX = newX - overlapWidth;
						velocityX = 0;
					}
				} else if (overlapWidth == (playerWidth << 10)) { // inner collision at bottom
					newY = newY + overlapHeight;
					velocityY = 0;
					stunned = false;
				} else { // bottom-right corner
					if (overlapWidth > overlapHeight) {
						newY = newY + overlapHeight;
						velocityY = 0;
						stunned = false;
					} else {
						newX += overlapWidth;
						velocityX = 0;
					}
				}
			}
			r++;
		} while (true);

		for (int i = 0; i < 10; i++) {
			int centerX;
			int centerY;
			int dx;
			int dy;
			if (enemies[i][6] != -1) {
				centerX = (enemies[i][0] >> 10) + (enemies[i][2] / 2);
				centerY = (enemies[i][1] >> 10) + (enemies[i][3] / 2);
				dx = centerX - (newX >> 10) - (playerWidth / 2);
				dy = centerY - (newY >> 10) - (playerHeight / 2);
				// This is a circle test in whole pixels. Both sides are compared as squares, so
				// neither needs a square root. The enemy's width stands in for both radii. For
				// example, an enemy 20 px wide and a player 16 px wide collide when dx²+dy² <
				// 36²/4 = 324, that is, when the centres are under 18 px apart.
				if (dx * dx + dy * dy < ((enemies[i][2] + playerWidth) * (enemies[i][2] + playerWidth)) / 4) { //the centers are closer than the sum of the half widths
					// A stunned player still removes the enemy on contact but gets no further
					// bounce or stun.
					if (!stunned) {
						if(enemies[i][6] == 131180) { //this enemy type bounces the player up without stunning
							velocityY = -5120; // jump up
						} else {                         
							velocityY = -2048; //jump up      
							stunned = true;
							velocityX = 0;
						}
					}					                   
					enemies[i][6] = -1; // remove the enemy that hit the player
				} 
			}
		}
		playerY = newY;
		playerX = newX; 
	}
	
	private void clearEnemies() {
		for(int i = 0; i < 10; i++) {
			enemies[i][6] = -1;
		}
	}
	
	private void spawnEnemy() {
		int slot = 10;
		int i = 0;
		do {        
			if (i >= 10) {
				break;
			}
			if (enemies[i][6] == -1) {
				slot = i;
				break;
			}
			i++;
		} while (true);
		if (slot == 10) {
			return; //no free slot
		}
		int count = 0;
		for (i = 0; i < 10; i++) {
			if(enemies[i][6] == 65644) {
				count++; //count the enemies of type 65644
			}
		}
		if(count == 0) {
			enemies[slot][6] = 65644;
		} else {
			if(count <= 6) {
				if(RandomSource.nextInt(4) == 0) {
					enemies[slot][6] = 65644; //one in four
				} else {
					enemies[slot][6] = 131180;
				}
			} else {
				enemies[slot][6] = 131180;
			}
			
		}
		// The shift binds less tightly than the addition, so the whole bounds.x + random offset is
		// converted to fixed point.
		enemies[slot][4] = bounds.x + RandomSource.nextInt(bounds.width) << 10; // random start x
		enemies[slot][0] = enemies[slot][4];
		enemies[slot][1] = (bounds.y + bounds.height) << 10; //start at the bottom of the view, moving up
		enemies[slot][2] = Resources.getWidth(108, Resources.getFrameIndex(enemies[slot][6]));
		enemies[slot][3] = Resources.getHeight(108, Resources.getFrameIndex(enemies[slot][6]));        
		enemies[slot][5] = 512 + RandomSource.nextInt(1024);	//random X velocity
		enemies[slot][5] *= RandomSource.nextBool() ? 1 : -1; //random direction
	}
	
	private void clearPlatforms() {
		for(int i = 0; i < 2; i++) {
			platforms[i][6] = -1;
		}
	}

	private void spawnPlatform() {
		int slot = 2;
		int i = 0;
		do {        
			if (i >= 2) {
				break;
			}
			if (platforms[i][6] == -1) {
				slot = i;
				break;
			}
			i++;
		} while (true);
		if (slot == 2) {
			return; //no free slot
		}
		platforms[slot][6] = RandomSource.nextBool() ? 131182 : 65646;
		platforms[slot][4] = (((bounds.x + (bounds.width * 10) / 100) + RandomSource.nextInt((bounds.width * 60) / 100)) << 10); // start x around the middle of the view
		platforms[slot][0] = platforms[slot][4];
		platforms[slot][1] = (bounds.y + bounds.height) << 10; //start at the bottom of the view, moving up
		platforms[slot][2] = Resources.getWidth(110, Resources.getFrameIndex(platforms[slot][6]));
		platforms[slot][3] = Resources.getHeight(110, Resources.getFrameIndex(platforms[slot][6]));        
		platforms[slot][5] = 204 + RandomSource.nextInt(308); 
		platforms[slot][5] *= RandomSource.nextBool() ? 1 : -1; 
	}
	
	private void updateScore() {
		int progress;
		// Progress is the player's row inside the table scaled to 0..249. For example, row 35 of
		// 70 gives 35*250/70 = 125. The value only ever rises, and the event is posted only when
		// it does.
		progress = ((playerY >> 10) - viewTop) / rowSpacing;
		progress = (progress * 250) / (70);
		if (progress < 0) {
			progress = 0;
		}
		if (progress >= 250) {
			progress = 249;
		}
		if(progress > GameConfig.points) {
			GameConfig.points = progress;
			EventBus.markUsed(76);
		}
	}
	
	public final Rect getDirtyRegion() {        
		// move player, enemies and platforms
		moveEntities();
		// Once the round ends, moveEntities still runs each frame, but collisions, scrolling and
		// spawning stop.
		if(gameOver) { // don't compute game anymore
			return bounds;
		}
		resolveCollisions();
		
		updateSteering();

		//Velocity update: Velocity += acceleration
		clampVelocity();
		
		updateScore();

		//Camera scroll 
		scrollView();
		
		// spawn moving platform
		if(viewTop <= -50 && platforms[0][6] == -1) {
			spawnPlatform();
		}
		// The second platform is spawned only after the first has risen into the upper half of the
		// view, which keeps the two apart vertically.
		if(platforms[1][6] == -1 && platforms[0][6] != -1 && platforms[0][1] >> 10 <= bounds.y + bounds.height / 2) {
			spawnPlatform();
		}
		
		frameCount++; //count frames
		// Enemies spawn only after the view has started scrolling into the table (viewTop < 0).
		if(frameCount % 15 == 0 && viewTop < 0) { //spawn enemy every 15 frames
				spawnEnemy();
		}
		return bounds;
	}
	
	public final void handleKey(byte key) {
		switch(key) {
		case 4: // left pressed
		case 14:
			tilt = -1536;
			break;

		case 6: // right pressed
		case 15:
			tilt = 1536;
			break;

		case 25: // left released
		case 35:
			// A release clears tilt only if it points the same way. Releasing one key while the
			// other is still held therefore keeps the held direction.
			if (tilt < 0) {
				tilt = 0;
			}
			break;

		case 27: // right released
		case 36:
			if (tilt > 0) {
				tilt = 0;
			}
			break;
		}
	}
	
	public final void dispose() {
		unbindKey((byte) 4);
		unbindKey((byte) 6);
		unbindKey((byte) 25);
		unbindKey((byte) 27);
		unbindKey((byte) 14);
		unbindKey((byte) 15);
		unbindKey((byte) 35);
		unbindKey((byte) 36);
	}
}
