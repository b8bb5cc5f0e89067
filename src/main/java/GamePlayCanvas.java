/*
 * Runs a tile-based tunnel-digging game on a MIDP canvas. The run thread steps a small state
 * machine that builds a level from the GameMain tables. On each tick of about 100 ms, drawWorld
 * redraws the world into an off-screen image and updateActors advances every actor, while paint
 * copies that image to the screen and adds the HUD. All actors live in parallel 20-slot arrays,
 * with the player in slot 0 and enemyState choosing which update method runs each slot. The board
 * array map holds both dig state and content: 1 to 15 are tunnel opening bitmasks, 16 to 39
 * animated hazards and pickups, and 50 and up block movement.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run holds the game loop, while the key callbacks and paint only read or set shared fields that
 * the loop acts on in its next pass.
 */
public final class GamePlayCanvas extends Canvas implements Runnable{
	/**
	 * Off-screen frame that drawWorld and the actor update methods draw into each tick, and that
	 * paint copies to the screen. It is created in run, so nothing may draw into it before run
	 * starts.
	 */
	private Image buffer;
	private Image heroImage;
	private Image lifeImage;
	private Image castleImage;
	private Image tileImage;

	private Graphics bufferGraphics;
	private GameMain game;
	private Font font;

	/**
	 * Loop phase read by run: 0 builds the level, 1 plays, 2 moves to the next level, 3 and 4 end
	 * the game, 5 idles after that and 6 is paused. Values 2 to 4 are written by a state-15
	 * countdown actor from its enemyDir.
	 */
	public byte state = 0;	
	/**
	 * Canvas game action of the key being held, or -1 after release. movePlayer reads it every
	 * tick, so holding a direction keeps digging cell after cell.
	 */
	private byte keyAction;
	private byte level = 0;
	private byte lives = 3;
	/**
	 * Background copies needed across the map and screens needed down it, both rounded up in
	 * startLevel.
	 */
	private byte bgRepeat = 0;
	private byte vScreens = 0;
	private byte ghostCount = 0;
	/**
	 * Slot of the enemy currently held on the harpoon, or -1.
	 */
	private byte pumpedEnemy = -1;
	/**
	 * 0 while the player is alive, 1 during a death or crush, 2 once the last life is lost.
	 * movePlayer refuses input above 0, and moveEntity stops the player only above 1.
	 */
	private byte deathPhase = 0;
	private byte enemiesLeft = 0;
	private byte animatedCellCount = 0;
	/**
	 * Countdown for the flashing centre message. A value of -1 or 0 makes drawWorld restart it at
	 * 30.
	 */
	private byte textTimer = -1;
	/**
	 * World-to-screen margin: cell (c, r) is drawn at c*17+offsetX, r*17+offsetY before the camera
	 * is subtracted. offsetY leaves room for the surface strip above row 0.
	 */
	private short offsetX = 3;
	private short offsetY = 21;
	private short mapPixelWidth;
	private short mapPixelHeight;
	private short worldWidth;
	private short worldHeight;
	/**
	 * Rope length in pixels. A shot steps it through 4, 21, 38 and back through 21, 4, 0.
	 */
	private short harpoonLength = 0;
	private short playerCol = 0;
	private short playerRow = 0;
	/**
	 * Cell the player is in or moving into. drawWorld centres its redraw window on it, and
	 * movePlayer resolves pickups and hazards there.
	 */
	private short targetCol = 0;
	private short targetRow = 0;
	/**
	 * World pixel of the harpoon tip, or -1 when no rope is out.
	 */
	private short harpoonX = -1;
	private short harpoonY = -1;
	/**
	 * World pixel shown at the screen origin. Every draw helper subtracts it.
	 */
	private short cameraX = 0;
	private short cameraY = 0;
	private int score = 0;
	private boolean respawning = false;
	private boolean moving = false;
	private boolean firing = false;
	private boolean started = false;
	private boolean harpoonExtending = true;
	private boolean harpoonHit = false;
	/**
	 * Cleared at the start of each updateActors pass and set when a knight is hooked in that pass.
	 * This keeps a catch and a pump from happening in the same tick.
	 */
	private boolean enemyCaught = false;
	private boolean heroVisible = true;
	private boolean paused = false;
	private boolean showingMessage = false;
	/**
	 * Lets the paused loop render one more frame so the PAUSE text reaches the buffer.
	 */
	private boolean pauseFramePending = false;
	private Random random;
	/**
	 * Actor positions in pixels from the map origin; index 0 is the player.
	 */
	private short[] enemyX;
	private short[] enemyY;
	private short[] floatTextX;
	private short[] floatTextY;
	/**
	 * Destination of a ghosting knight, in the packing set by updateKnight, or -1 when it has
	 * none.
	 */
	private short[] ghostTarget;
	/**
	 * Actor kind per slot, with -1 for a free slot. 0 is the player and 2 and 3 are the two knight
	 * kinds. 4 is the player's death animation, 5 and 6 are hooked knights (2+3, 3+3) and 7 and 8
	 * ghosting knights (2+5, 3+5). 10 is a rock, 11 to 13 are actors pinned under a rock, and 15
	 * is a countdown that sets the loop state.
	 */
	private byte[] enemyState;
	/**
	 * Movement direction as a Canvas game action, -1 for none, or -3 for a knight just let go by
	 * the harpoon. Some states reuse the field: ticks since the last pump for hooked knights,
	 * phase for rocks, the crushing rock's slot for pinned actors, and the next loop state for the
	 * countdown.
	 */
	private byte[] enemyDir;
	private byte[] moveTicks;
	private byte[] enemyFrame;
	/**
	 * Per-slot counter whose meaning follows the state. It holds blink ticks for a respawning
	 * player and breath ticks for a state-3 knight (negative for a left breath, positive for a
	 * right one). For hooked knights it is the inflation level, and for ghosts, rocks, pinned
	 * actors and the countdown it is a timer.
	 */
	private byte[] enemyTimer;
	/**
	 * Decoration choice per column for the strip above the map; only values 0 to 6 draw anything.
	 */
	private byte[] surfaceTiles;
	/**
	 * Per-level copy of the board indexed [row][col], so digging and collecting change only this
	 * copy.
	 */
	private byte[][] map;
	private byte[] floatTextAge;
	/**
	 * One animation counter per cell valued 16 to 39. drawWorld indexes them in its
	 * column-by-column scan order, while startLevel only needs their count.
	 */
	private byte[] cellTimers;
	public String[] floatTexts;
	private String message = "";
	/**
	 * Image names under /pic/ that drawSprite looks up by index. drawSprite only accepts indices
	 * above 0.
	 */
	public static final String[] spriteFiles = new String[] {
		"tlo.png", "wdol.png", "wbok.png", "krzaki.png", "niedotykac.png", "linka.png", "linka2.png", "rycerz.png", "rycerz_b.png", "rycerz2.png", "rycerz2_b.png", "duchy.png", "ogien.png", "kamienie.png"
	};

	/**
	 * The platform calls this when the canvas is hidden, so the game pauses instead of running on
	 * unseen.
	 */
	public final void hideNotify() {
		pause();
	}

	/**
	 * Starts the centred flashing message, which drawWorld shows for about 29 ticks. If a message
	 * is already showing, the new text takes over the time it has left.
	 */
	private void showMessage(String text) {
		this.message = text;
		showingMessage = true;
	}

	/**
	 * Allocates 20 actor slots and 10 floating-text slots and keeps the level, lives and score
	 * passed in. Images and the buffer are created later in run, and state starts at 0 so the
	 * first loop pass builds the level.
	 */
	public GamePlayCanvas(GameMain game, byte level, byte lives, int score) {
		System.gc();
		this.game = game;
		random = new Random();
		enemyX = new short[20];
		enemyY = new short[20];
		enemyState = new byte[20];
		enemyDir = new byte[20];
		moveTicks = new byte[20];
		enemyFrame = new byte[20];
		enemyTimer = new byte[20];
		ghostTarget = new short[20];
		floatTextX = new short[10];
		floatTextY = new short[10];
		floatTextAge = new byte[10];
		floatTexts = new String[10];
		this.level = level;
		this.lives = lives;
		this.score = score;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		setFullScreenMode(true);
		// This repaint draws nothing of the game, because paint does nothing until started is set.
		repaint();
		serviceRepaints();
	}

	/**
	 * Game loop: loads the shared images, then each pass runs one step of the state machine and
	 * repaints. It pads play passes to 100 ms and stops once game.stanGry differs from
	 * GameMain.GRA. An exception in a pass is printed and the loop carries on.
	 */
	public final void run() {
		System.gc();
		// The buffer takes the overridden getWidth and getHeight, so it measures GameMain.X by
		// GameMain.Y.
		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();
		try {
			heroImage = Image.createImage("/pic/bohater.png");
			lifeImage = Image.createImage("/pic/zycie.png");
			castleImage = Image.createImage("/pic/tlo-zamek.png");
			tileImage = Image.createImage("/pic/t.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		while (game.stanGry == GameMain.GRA) {
			long currentTimeMillis = System.currentTimeMillis();
			try {
				switch (state) {
				// started is set first so paint begins copying the buffer. The LEVEL message
				// counts levels from 1.
				case 0:
					started = true;
					startLevel();
					drawWorld();
					state = 1;
					showMessage("LEVEL " + (level + 1));
					break;

				case 1:
					drawWorld();
					updateActors();
					break;

				// The next level is built by going through state 0, which rebuilds the board and
				// saves progress.
				case 2:
					++level;
					state = 0;
					break;

				// Both end states drop the images before handing the score to the hall of fame.
				// State 5 has no case, so later passes only repaint until game.stanGry changes.
				case 3:
				case 4:
					heroImage = null;
					lifeImage = null;
					castleImage = null;
					tileImage = null;
					System.gc();
					game.startHallOfFame(score);
					state = 5;
					break;

				// Paused: the first pass after pause draws and updates one frame so PAUSE lands in
				// the buffer. Later passes wait until the star key clears paused, then play
				// resumes in state 1.
				case 6:
					if (pauseFramePending) {
						pauseFramePending = false;
						drawWorld();
						updateActors();
					}

					if (!paused) {
						state = 1;
						paused = false;
					}
				}

				repaint();
				serviceRepaints();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Pacing: a play pass shorter than 100 ms sleeps for the rest, giving about ten ticks
			// a second; for example, a 35 ms pass sleeps 65 ms. Passes in other states run without
			// this delay.
			if ((currentTimeMillis = System.currentTimeMillis() - currentTimeMillis) < 100L && state == 1) {
				GameMain.delay((int) (100L - currentTimeMillis));
			}
		}
	}

	/**
	 * Copies the off-screen frame, then draws the level and score on the top line and one life
	 * icon per remaining life at the right edge.
	 */
	public final void paint(Graphics graphics) {
		if (started) {
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.drawImage(buffer, 0, 0, 0);
			bufferGraphics.setFont(font);
			// On boards taller than one screen, a solid band is drawn under the HUD once the
			// player's bottom edge is at least offsetY below mid-screen. The band is at least 11
			// pixels high.
			if (enemyY[0] + 17 >= getHeight() / 2 + offsetY && vScreens > 1) {
				byte bannerH = (byte) Math.max(11, font.getHeight() + 1);
				graphics.setColor(0x6699ff);
				graphics.fillRect(0, 0, getWidth(), bannerH);
				graphics.setColor(0xffff00);
				graphics.drawLine(0, bannerH, getWidth(), bannerH);
			}

			graphics.setFont(font);
			graphics.setColor(0xffff00);
			graphics.drawString("L: ", 1, 1, 0);
			short levelX = (short) (font.stringWidth("L: ") + 1);
			// The score label starts after the width of "L: 000", which leaves room for a
			// three-digit level number.
			short pLabelX = (short) (font.stringWidth("L: 000") + 2);
			graphics.drawString("P: ", pLabelX, 1, 0);
			short scoreX = (short) (pLabelX + font.stringWidth("P: "));
			graphics.setColor(0xffffff);
			graphics.drawString("" + (level + 1), levelX, 1, 0);
			graphics.drawString("" + score, scoreX, 1, 0);
			for (byte i = 0; i < lives; ++i) {
				// Icons are 10 pixels apart, starting 30 pixels left of the right edge. With 3
				// lives they sit at width-30, width-20 and width-10.
				graphics.drawImage(lifeImage, getWidth() - (3 - i) * 10, 1, 0);
			}
		}
	}

	/**
	 * Resets the player and harpoon fields, saves progress, copies the board, sizes the world and
	 * spawns the player and the level's enemies. All slots are freed before the player spawns, so
	 * the player lands in slot 0.
	 */
	private void startLevel() {
		pumpedEnemy = -1;
		deathPhase = 0;
		harpoonLength = 0;
		playerCol = 0;
		playerRow = 0;
		targetCol = 0;
		targetRow = 0;
		harpoonX = -1;
		harpoonY = -1;
		cameraX = 0;
		cameraY = 0;
		ghostCount = 0;
		moving = false;
		firing = false;
		harpoonExtending = true;
		harpoonHit = false;
		enemyCaught = false;
		heroVisible = true;
		paused = false;
		message = "";
		textTimer = -1;
		showingMessage = false;
		pauseFramePending = false;
		try {
			// Progress is kept as a single record of three ints: level, lives, score. If exactly
			// one record exists, it is deleted before the new one is added.
			RecordStore store = RecordStore.openRecordStore(GameMain.NAZWA_KONT, true);
			if (store.enumerateRecords(null, null, true).numRecords() == 1) {
				store.deleteRecord(store.enumerateRecords(null, null, true).previousRecordId());
			}

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(level);
			dataStream.writeInt(lives);
			dataStream.writeInt(score);
			byte[] data = byteStream.toByteArray();
			byteStream.close();
			dataStream.close();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		for (short idx = 0; idx < 20; ++idx) {
			enemyState[idx] = -1;
			enemyTimer[idx] = -1;
		}

		animatedCellCount = 0;
		// GameMain.levels[level] holds the column count at 0, the row count at 1 and the enemy
		// count at 2. From index 3 it holds one (state, column, row) triple per enemy. The cells
		// come from GameMain.plansze[level][row][col].
		map = new byte[GameMain.levels[level][1]][GameMain.levels[level][0]];
		for (byte row = 0; row < GameMain.levels[level][1]; ++row) {
			for (byte col = 0; col < GameMain.levels[level][0]; ++col) {
				map[row][col] = GameMain.plansze[level][row][col];
				// Only cells valued 16 to 39 animate, and each of them needs a timer.
				if (map[row][col] > 15 && map[row][col] < 40) {
					++animatedCellCount;
				}
			}
		}

		cellTimers = new byte[animatedCellCount];
		for (byte idx = 0; idx < animatedCellCount; ++idx) {
			// Each counter starts at a random phase, so equal cells do not animate in step.
			cellTimers[idx] = (byte) (Math.abs(random.nextInt()) % 32);
		}

		// Ceiling divisions: 25 columns give 25/10 + 1 = 3 background copies, and 22 rows give
		// exactly 2 screens.
		bgRepeat = (byte) (GameMain.levels[level][0] / 10 + (GameMain.levels[level][0] % 10 > 0 ? 1 : 0));
		vScreens = (byte) (GameMain.levels[level][1] / 11 + (GameMain.levels[level][1] % 11 > 0 ? 1 : 0));
		// World sizes include the drawing margins: 20 columns give 20*17 + 6 = 346 pixels. The
		// map-only sizes below are the bounds movePlayer checks.
		worldWidth = (short) (GameMain.levels[level][0] * 17 + 2 * offsetX);
		worldHeight = (short) (GameMain.levels[level][1] * 17 + offsetY);
		mapPixelWidth = (short) (GameMain.levels[level][0] * 17);
		mapPixelHeight = (short) (GameMain.levels[level][1] * 17);
		surfaceTiles = new byte[GameMain.levels[level][0]];
		// Fills surfaceTiles[0] to surfaceTiles[cols-2], either with -1 (no tile) or with
		// nextInt() % 7. Loop columns 6 and 8 always take the random tile. Because % keeps the
		// sign, the random tile ranges from -6 to 6, and only 0 to 6 draw anything.
		for (short idx = 1; idx < GameMain.levels[level][0]; ++idx) {
			if (random.nextInt() % 15 * GameMain.levels[level][0] / 10 % 2 != 0 && idx != 6 && idx != 8) {
				surfaceTiles[idx - 1] = -1;
			} else {
				surfaceTiles[idx - 1] = (byte) (random.nextInt() % 7);
			}
		}

		// The player spawns first, at cell (0, 0), facing right with frame 9.
		spawnEnemy((byte) 0, (short) 0, (short) 0, (byte) Canvas.RIGHT, (byte) 9, (byte) -1);
		// The level ends when this table count reaches 0, whatever the number of triples.
		enemiesLeft = GameMain.levels[level][2];
		// Each triple gives a cell, converted to pixels here.
		for (short idx = 3; idx < GameMain.levels[level].length; idx += 3) {
			spawnEnemy(GameMain.levels[level][idx], (short) (GameMain.levels[level][idx + 1] * 17), (short) (GameMain.levels[level][idx + 2] * 17), (byte) -1, (byte) 0, (byte) -1);
		}

		System.gc();
	}

	/**
	 * Redraws the whole frame into the buffer each tick: background, surface, tunnels and animated
	 * cells near the player, then the hero, the rope and the centre message. It also advances cell
	 * animations. It runs before updateActors in each play pass, so actors are drawn on top.
	 */
	private void drawWorld() {
		// The redraw window spans about 12 columns around targetCol, slid inward at the map edges.
		// For example, targetCol 3 gives columns 0 to 12, and targetCol 20 on a 30-column map
		// gives 14 to 26.
		byte left = (byte) Math.max(0, targetCol - 6);
		byte right = (byte) Math.min(GameMain.levels[level][0], targetCol + 6);
		if (targetCol < 6) {
			left = 0;
			right = (byte) Math.min(GameMain.levels[level][0], 12);
		} else if (targetCol > GameMain.levels[level][0] - 6) {
			left = (byte) Math.max(GameMain.levels[level][0] - 12, 0);
			right = GameMain.levels[level][0];
		}

		// Rows span about 10 around targetRow and start at 1; row 0 cells are let through
		// separately for the animated cells.
		byte top = (byte) Math.max(targetRow - 5, 1);
		byte bottom = (byte) Math.min(GameMain.levels[level][1], targetRow + 5);
		if (targetRow < 5) {
			top = 1;
			bottom = (byte) Math.min(GameMain.levels[level][1], 10);
		} else if (targetRow > GameMain.levels[level][1] - 5) {
			top = (byte) Math.max(1, GameMain.levels[level][1] - 10);
			bottom = GameMain.levels[level][1];
		}

		// The camera puts the player's bottom-right corner at the screen centre, capped at the far
		// world edge. For example, with a 176-pixel screen and the player at x 200 it gives 200 +
		// 17 - 88 = 129. While the player is near the origin the conditional keeps it at 0.
		cameraX = (short) Math.min(worldWidth - getWidth(), enemyX[0] + 17 >= getWidth() / 2 ? enemyX[0] + 17 - getWidth() / 2 : 0);
		cameraY = (short) Math.min(worldHeight - getHeight(), enemyY[0] + 17 >= getHeight() / 2 ? enemyY[0] + 17 - getHeight() / 2 : 0);
		bufferGraphics.setClip(0, 0, getWidth(), getHeight());
		// Earth tiles fill the window one row lower than its cells, from row top+1 through
		// bottom+1.
		for (byte col = left; col <= right; ++col) {
			for (byte row = (byte) (Math.max(1, top) + 1); row <= bottom + 1; ++row) {
				bufferGraphics.drawImage(tileImage, col * 17 - cameraX, row * 17 - cameraY, 0);
			}
		}

		try {
			// bgRepeat + 1 copies of the background are laid in a row, each getHeight() pixels
			// right of the last.
			Image image = Image.createImage("/pic/tlo.png");
			for (byte col = 0; col <= bgRepeat; ++col) {
				bufferGraphics.drawImage(image, col * getHeight() - cameraX, 0 - cameraY, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		bufferGraphics.setClip(0, 0, getWidth(), getHeight());
		// The castle image is drawn at the world origin after the background, so it covers it.
		bufferGraphics.drawImage(castleImage, 0 - cameraX, 0 - cameraY, 0);
		short startCol = left;
		short endCol = right;
		// Surface decorations skip the first and last columns.
		if (startCol == 0) {
			startCol = 1;
		}

		if (endCol == GameMain.levels[level][0]) {
			endCol = (short) (GameMain.levels[level][0] - 1);
		}

		// Each decoration value picks a different source rectangle of sprite 3. Values 0 and 1 are
		// taller and start 2 pixels above offsetY; the others start 2 pixels below.
		for (; startCol < endCol; ++startCol) {
			switch (surfaceTiles[startCol]) {
			case 0:
				drawSprite(bufferGraphics, (byte) 3, (short) (startCol * 17), (short) (offsetY - 2), (short) 0, (short) 0, (short) 14, (short) 20);
				break;
			case 1:
				drawSprite(bufferGraphics, (byte) 3, (short) (startCol * 17), (short) (offsetY - 2), (short) 14, (short) 0, (short) 13, (short) 20);
				break;
			case 2:
				drawSprite(bufferGraphics, (byte) 3, (short) (startCol * 17), (short) (offsetY + 2), (short) 27, (short) 0, (short) 26, (short) 16);
				break;
			case 3:
				drawSprite(bufferGraphics, (byte) 3, (short) (startCol * 17), (short) (offsetY + 2), (short) 55, (short) 0, (short) 8, (short) 17);
				break;
			case 4:
				drawSprite(bufferGraphics, (byte) 3, (short) (startCol * 17), (short) (offsetY + 2), (short) 64, (short) 0, (short) 10, (short) 15);
				break;
			case 5:
				drawSprite(bufferGraphics, (byte) 3, (short) (startCol * 17), (short) (offsetY + 2), (short) 74, (short) 0, (short) 13, (short) 15);
				break;
			case 6:
				drawSprite(bufferGraphics, (byte) 3, (short) (startCol * 17), (short) (offsetY + 2), (short) 87, (short) 0, (short) 14, (short) 15);
				break;
			}
		}

		// The 37-pixel ground strip repeats every 36 pixels across the world, so neighbouring
		// pieces overlap by one pixel.
		for (short x = 0; x < worldWidth; x += 36) {
			drawSprite(bufferGraphics, (byte) 3, x, (short) (offsetY + 17), (short) 64, (short) 15, (short) 37, (short) 5);
		}

		// Tunnel cells: bits 1/2/4/8 mark openings to the left/right/up/down
		byte col;
		for (col = left; col < right; ++col) {
			for (byte row = top; row < bottom; ++row) {
			 	if (map[row][col] > 0 && map[row][col] < 16 && row > 0) {
					// Cells below 4 have only left or right openings and use the horizontal piece,
					// sprite 2. Any up or down bit selects the vertical piece, sprite 1.
					if (map[row][col] < 4) {
						drawSprite(bufferGraphics, (byte) 2, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 0, (short) 0, (short) 17, (short) 17);
					} else {
						drawSprite(bufferGraphics, (byte) 1, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 0, (short) 0, (short) 17, (short) 17);
					}

					// Each opening adds another piece shifted about half a cell toward that
					// neighbour, so adjacent open cells join into one passage. The upward piece is
					// not shifted in columns 0 and 1.
					if ((map[row][col] & 1) > 0) {
						drawSprite(bufferGraphics, (byte) 2, (short) (col * 17 + offsetX - 8), (short) (row * 17 + offsetY), (short) 0, (short) 0, (short) 17, (short) 17);
					}

					if ((map[row][col] & 2) > 0) {
						drawSprite(bufferGraphics, (byte) 2, (short) (col * 17 + offsetX + 9), (short) (row * 17 + offsetY), (short) 0, (short) 0, (short) 17, (short) 17);
					}

					if ((map[row][col] & 4) > 0) {
						drawSprite(bufferGraphics, (byte) 1, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY - (col < 2 ? 0 : 8)), (short) 0, (short) 0, (short) 17, (short) 17);
					}

					if ((map[row][col] & 8) > 0) {
						drawSprite(bufferGraphics, (byte) 1, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY + 8), (short) 0, (short) 0, (short) 17, (short) 17);
					}
				}
			}
		}

		int count = 0;
		for (col = 0; col < GameMain.levels[level][0]; ++col) {
			for (byte row = 0; row < GameMain.levels[level][1]; ++row) {
				// Only cells in the window animate; cells outside it keep their value and timer.
				// Row 0 is allowed whatever top is, so cells on the surface row animate too.
				if (col >= left && col < right && (row >= top || row == 0) && row < bottom && map[row][col] > 15) {
					switch (map[row][col]) {
					// Each animated group is three consecutive values. The value minus the group
					// base times 17 gives the frame's y in sprite 4, and the group picks the
					// column, 17 pixels apart.
					case 16:
					case 17:
					case 18:
						byte frameOff = (byte) ((map[row][col] - 16) * 17);
						drawSprite(bufferGraphics, (byte) 4, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 0, (short) frameOff, (short) 17, (short) 17);
						// The same counter order as startLevel is needed, because count indexes
						// cellTimers by the position of each cell in the 16..39 range, scanned
						// column by column.
						cellTimers[count] = (byte) ((cellTimers[count] + 1) % 12);
						if (cellTimers[count] % 3 == 0) {
							// The timer cycles 0 to 11 and changes the cell every 3 ticks. t/3
							// runs 0, 1, 2, 3 and 3 maps back to 1, so the cell cycles 16, 17, 18,
							// 17.
							map[row][col] = (byte) (16 + (cellTimers[count] / 3 == 3 ? 1 : cellTimers[count] / 3));
						}
						break;
					case 19:
					case 20:
					case 21:
						frameOff = (byte) ((map[row][col] - 19) * 17);
						drawSprite(bufferGraphics, (byte) 4, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 17, (short) frameOff, (short) 17, (short) 17);
						cellTimers[count] = (byte) ((cellTimers[count] + 1) % 20);
						if (cellTimers[count] % 5 == 0) {
							// Same pattern over 20 ticks, with a change every 5: 19, 20, 21, 20.
							map[row][col] = (byte) (19 + ((cellTimers[count] / 5 == 3) ? 1 : cellTimers[count] / 5));
						}
						break;
					case 22:
					case 23:
					case 24:
						frameOff = (byte) ((map[row][col] - 22) * 17);
						drawSprite(bufferGraphics, (byte) 4, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 34, (short) frameOff, (short) 17, (short) 17);
						cellTimers[count] = (byte) ((cellTimers[count] + 1) % 12);
						if (cellTimers[count] % 3 == 0) {
							map[row][col] = (byte) (22 + (cellTimers[count] / 3 == 3 ? 1 : cellTimers[count] / 3));
						}
						break;
					case 25:
					case 26:
					case 27:
						frameOff = (byte) ((map[row][col] - 25) * 17);
						drawSprite(bufferGraphics, (byte) 4, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 51, (short) frameOff, (short) 17, (short) 17);
						// Animates only during the first 16 of 64 ticks. t = 0, 2, ..., 14 gives
						// t/2%4 = 0, 1, 2, 3 twice, mapped to 25, 26, 27, 26, and then the cell
						// rests for 48 ticks.
						cellTimers[count] = (byte) ((cellTimers[count] + 1) % 64);
						if (cellTimers[count] % 2 == 0 && cellTimers[count] < 16) {
							map[row][col] = (byte) (25 + (cellTimers[count] / 2 % 4 == 3 ? 1 : cellTimers[count] / 2 % 4));
						}
						break;
					case 28:
					case 29:
					case 30:
						frameOff = (byte) ((map[row][col] - 28) * 17);
						drawSprite(bufferGraphics, (byte) 4, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 68, (short) frameOff, (short) 17, (short) 17);
						// Ticks 0, 3, 6 and 9 of a 66-tick cycle give 28, 29, 30, 29; the rest of
						// the cycle leaves the cell as it is.
						cellTimers[count] = (byte) ((cellTimers[count] + 1) % 66);
						if (cellTimers[count] % 3 == 0 && cellTimers[count] < 12) {
							map[row][col] = (byte) (28 + (cellTimers[count] / 3 == 3 ? 1 : cellTimers[count] / 3));
						}
						break;
					case 31:
					case 32:
					case 33:
						frameOff = (byte) ((map[row][col] - 31) * 17);
						drawSprite(bufferGraphics, (byte) 4, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 85, (short) frameOff, (short) 17, (short) 17);
						cellTimers[count] = (byte) ((cellTimers[count] + 1) % 64);
						// Two bursts per 64 ticks, each running 31 + t%3. Ticks 0 to 3 give 31,
						// 32, 33, 31, and ticks 9 to 12 give the same four frames.
						if ((cellTimers[count] < 4) || (cellTimers[count] >= 9 && cellTimers[count] <= 12)) {
							map[row][col] = (byte) (31 + cellTimers[count] % 3);
						}
						break;
					case 34:
					case 35:
					case 36:
						frameOff = (byte) ((map[row][col] - 34) * 17);
						drawSprite(bufferGraphics, (byte) 4, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 102, (short) frameOff, (short) 17, (short) 17);
						cellTimers[count] = (byte) ((cellTimers[count] + 1) % 18);
						if (cellTimers[count] % 3 == 0) {
							// Every 3 ticks of 18 the value becomes 34 + t/6: t = 0 and 3 give 34,
							// t = 6 and 9 give 35, and t = 12 and 15 give 36.
							map[row][col] = (byte) (34 + cellTimers[count] / 6);
						}
						break;

					case 37:
					case 38:
					case 39:
						frameOff = (byte) ((map[row][col] - 37) * 17);
						drawSprite(bufferGraphics, (byte) 4, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 119, (short) frameOff, (short) 17, (short) 17);
						cellTimers[count] = (byte) ((cellTimers[count] + 1) % 15);
						if (cellTimers[count] % 3 == 0) {
							// Over a 15-tick cycle, t = 0 and 3 give 37, t = 6 and 9 give 38, and
							// t = 12 gives 39.
							map[row][col] = (byte) (37 + cellTimers[count] / 5);
						}
						break;

					// 50 is a rock still in place. Once placeRock turns it into 51, this switch no
					// longer draws it and the rock actor draws it instead.
					case 50:
						drawSprite(bufferGraphics, (byte) 13, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 0, (short) 0, (short) 17, (short) 17);
						break;

					// Values 55 to 57 draw from sprite 4 at x 136 without animating, and they use
					// no cellTimers slot.
					case 55:
					case 56:
					case 57:
						frameOff = (byte) ((map[row][col] - 55) * 17);
						drawSprite(bufferGraphics, (byte) 4, (short) (col * 17 + offsetX), (short) (row * 17 + offsetY), (short) 136, (short) frameOff, (short) 17, (short) 17);
						break;
					}
				}

				// Counted for every cell in the 16..39 range, on screen or not, so each cell keeps
				// its own cellTimers slot.
				if (map[row][col] < 40 && map[row][col] > 15) {
					++count;
				}
			}
		}

		// A second, 3-pixel strip is laid at the surface line after the cells, so it covers their
		// tops.
		for (short x = 0; x < worldWidth; x += 36) {
			drawSprite(bufferGraphics, (byte) 3, x, (short) (offsetY + 17 - 3), (short) 28, (short) 17, (short) 36, (short) 3);
		}

		// Hero frames are 17 pixels apart in the preloaded sheet. heroVisible is false on blink
		// ticks and while the player is pinned.
		if (heroVisible) {
			drawImageAt(bufferGraphics, heroImage, (short) (enemyX[0] + offsetX), (short) (enemyY[0] + offsetY), (short) (enemyFrame[0] * 17), (short) 0, (short) 17, (short) 17);
		}

		// The rope is drawn from the stored tip. For up and left the tip is its top or left end;
		// for right and down the rope reaches back from the tip by harpoonLength. A length of 0
		// gives an empty clip, so nothing shows.
		switch (enemyDir[0]) {
		case Canvas.UP:
			drawSprite(bufferGraphics, (byte) 6, (short) (harpoonX + offsetX), (short) (harpoonY + offsetY), (short) 0, (short) 0, (short) 4, harpoonLength);
			break;
		case Canvas.LEFT:
			drawSprite(bufferGraphics, (byte) 5, (short) (harpoonX + offsetX), (short) (harpoonY + offsetY), (short) 0, (short) 0, harpoonLength, (short) 4);
			break;
		case Canvas.RIGHT:
			drawSprite(bufferGraphics, (byte) 5, (short) (harpoonX - harpoonLength + offsetX), (short) (harpoonY + offsetY), (short) 0, (short) 0, harpoonLength, (short) 4);
			break;
		case Canvas.DOWN:
			drawSprite(bufferGraphics, (byte) 6, (short) (harpoonX + offsetX), (short) (harpoonY - harpoonLength + offsetY), (short) 0, (short) 0, (short) 4, harpoonLength);
		}

		// Placement adds the camera back because drawTextAt subtracts it, so the text stays
		// centred on the screen.
		if (showingMessage) {
			Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			bufferGraphics.setFont(messageFont);
			if (textTimer <= 0) {
				textTimer = 30;
			}

			--textTimer;
			// The colour switches between white and green every two ticks.
			if (textTimer % 4 < 2) {
				bufferGraphics.setColor(0xffffff);
			} else {
				bufferGraphics.setColor(0x00ff00);
			}

			drawTextAt(
				bufferGraphics,
				message,
				(short) (cameraX + getWidth() / 2 - messageFont.stringWidth(message) / 2),
				(short) (cameraY + getHeight() / 2 - messageFont.getHeight() / 2),
				(short) messageFont.stringWidth(message),
				(short) messageFont.getHeight()
			);

			// The message ends when the countdown reaches 1, about 29 ticks after it started at
			// 30.
			if (textTimer == 1) {
				textTimer = -1;
				showingMessage = false;
			}
		}
	}

	/**
	 * Copies a width by height region at (srcX, srcY) of a sprite sheet so that it lands at world
	 * point (x, y). The clip limits drawing to the destination, and the sheet is shifted by the
	 * source offset. The sheet is loaded by name on each call; an index outside 1 to 13 or a load
	 * error draws nothing. The clip is left set afterwards.
	 */
	private void drawSprite(Graphics graphics, byte spriteIndex, short x, short y, short srcX, short srcY, short width, short height) {
		if (spriteIndex > 0 && spriteIndex < spriteFiles.length) {
			try {
				Image image = Image.createImage("/pic/" + spriteFiles[spriteIndex]);
				graphics.setClip(x - cameraX, y - cameraY, width, height);
				graphics.drawImage(image, x - srcX - cameraX, y - srcY - cameraY, 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Same region copy as drawSprite for an image already loaded. A null image, as after the end
	 * states release the images, draws nothing.
	 */
	private void drawImageAt(Graphics graphics, Image image, short x, short y, short srcX, short srcY, short width, short height) {
		if (image != null) {
			graphics.setClip(x - cameraX, y - cameraY, width, height);
			graphics.drawImage(image, x - srcX - cameraX, y - srcY - cameraY, 0);
		}
	}

	/**
	 * Clips to the text's box and draws it at world point (x, y) less the camera. Callers that
	 * want text fixed on screen add the camera first.
	 */
	private void drawTextAt(Graphics graphics, String text, short x, short y, short width, short height) {
		graphics.setClip(x - cameraX, y - cameraY, width, height);
		graphics.drawString(text, x - cameraX, y - cameraY, 0);
	}

	/**
	 * Turns the cell into 51, so the check in movePlayer that tests for 50 cannot release it
	 * again. It also spawns a rock actor in phase 0 with a 30-tick wobble timer.
	 */
	private void placeRock(short col, short row) {
		map[row][col] = 51;
		spawnEnemy((byte) 10, (short) (col * 17), (short) (row * 17), (byte) 0, (byte) 0, (byte) 30);
	}

	/**
	 * Starts a death. It blocks input with deathPhase 1, takes a life, retracts the rope and
	 * clears the hook, then spawns a state-4 actor at the player's spot for the rising animation.
	 * Passing true keeps the current hero frame, as the crush path does.
	 */
	private void playerDied(boolean resetFrame) {
		System.gc();
		deathPhase = 1;
		harpoonLength = 0;
		firing = false;
		pumpedEnemy = -1;
		--lives;
		enemyDir[0] = -1;
		if (!resetFrame) {
			enemyFrame[0] = 16;
		}

		moving = false;
		harpoonHit = false;
		enemyCaught = false;
		spawnEnemy((byte) 4, enemyX[0], enemyY[0], (byte) 1, (byte) -1, (byte) -1);
		game.grajDzwiek(GameMain.SMIERC);
	}

	/**
	 * Runs when enemiesLeft reaches 0. If the player still has lives, it shows the result and
	 * spawns a state-15 countdown whose direction carries the next loop state: 2 for the next
	 * level, or 3 after the last one.
	 */
	private void onLevelClear() {
		if (lives > 0) {
			int code = 2;
			if (level == GameMain.levels.length - 1) {
				showMessage("VICTORY!");
				code = 3;
			} else {
				showMessage("NEXT LEVEL!");
				game.grajDzwiek(GameMain.LEVELUP);
			}

			// The frame value 1 is subtracted from the timer each tick, so the state changes about
			// 20 ticks later.
			spawnEnemy((byte) 15, (short) 0, (short) 0, (byte) code, (byte) 1, (byte) 20);
		}
	}

	/**
	 * Steps every occupied slot in index order, so the player in slot 0 moves before any enemy
	 * tests collisions against it. Each update method both moves and draws its actor. Afterwards
	 * it draws and ages the floating score texts.
	 */
	private void updateActors() {
		enemyCaught = false;
		for (byte idx = 0; idx < 20; ++idx) {
			switch (enemyState[idx]) {
			case 0:
				movePlayer();
				break;

			case 2:
			case 3:
				updateKnight(idx);
				break;

			case 4:
				updateDeath(idx);
				break;

			case 5:
			case 6:
				updateInflating(idx);
				break;

			case 7:
			case 8:
				updateGhost(idx);
				break;

			case 10:
				updateRock(idx);
				break;

			case 11:
			case 12:
			case 13:
				updateFallingEnemy(idx);
				break;

			// The countdown holds the player still by keeping moving set and the direction
			// cleared. It then writes its stored state into the loop and frees its slot.
			case 15:
				moving = true;
				enemyDir[0] = -1;
				enemyTimer[idx] -= enemyFrame[idx];
				if (enemyTimer[idx] <= 0) {
					state = enemyDir[idx];
					enemyState[idx] = -1;
					enemyTimer[idx] = -1;
				}
			}
		}

		// Floating texts drift 2 pixels up and 2 left each tick and disappear once they have risen
		// a font height.
		Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE);
		bufferGraphics.setFont(labelFont);
		for (byte idx = 0; idx < 10; ++idx) {
			if (floatTexts[idx] != null) {
				if (floatTextAge[idx] % 8 == 0) {
					bufferGraphics.setColor(0xffffff);
				} else {
					bufferGraphics.setColor(0x00ff00);
				}

				drawTextAt(
					bufferGraphics,
					floatTexts[idx],
					(short) (floatTextX[idx] + offsetX - floatTextAge[idx]),
					(short) (floatTextY[idx] + offsetY - floatTextAge[idx]),
					(short) labelFont.stringWidth(floatTexts[idx]),
					(short) labelFont.getHeight()
				);

				floatTextAge[idx] += 2;
				if (floatTextAge[idx] >= labelFont.getHeight()) {
					floatTexts[idx] = null;
				}
			}
		}
	}

	/**
	 * Turns the held key into a one-cell move, a shot or a pump, then resolves the target cell and
	 * the respawn blink, and finally advances the rope and the player. A move starts only when the
	 * player is idle, alive and exactly on a cell. The next cell must also be inside the map and
	 * below 50.
	 */
	private void movePlayer() {
		playerRow = (short) (enemyY[0] / 17);
		playerCol = (short) (enemyX[0] / 17);
		switch (keyAction) {
		case Canvas.UP:
			if (enemyY[0] - 17 >= 0 && !moving && deathPhase == 0 && enemyX[0] % 17 == 0 && enemyY[0] % 17 == 0 && map[enemyY[0] / 17 - 1][enemyX[0] / 17] < 50) {
				targetRow = (short) (playerRow - 1);
				targetCol = playerCol;
				// Digging: the cell being left gets the opening toward the move, and further down
				// the target gets the opposite opening. Moving right from column 2 sets bit 2 here
				// and bit 1 on column 3.
				map[playerRow][playerCol] = (byte) (map[playerRow][playerCol] | 4);
				moving = true;
				enemyDir[0] = Canvas.UP;
				// Starting a move drops any rope at once.
				harpoonX = -1;
				harpoonY = -1;
				harpoonLength = 0;
				harpoonExtending = false;
				harpoonHit = false;
			}
			break;

		case Canvas.LEFT:
			if (enemyX[0] - 17 >= 0 && !moving && deathPhase == 0 && enemyX[0] % 17 == 0 && enemyY[0] % 17 == 0 && map[enemyY[0] / 17][enemyX[0] / 17 - 1] < 50) {
				targetRow = playerRow;
				targetCol = (short) (playerCol - 1);
				map[playerRow][playerCol] = (byte) (map[playerRow][playerCol] | 1);
				moving = true;
				enemyDir[0] = Canvas.LEFT;
				harpoonX = -1;
				harpoonY = -1;
				harpoonLength = 0;
				harpoonExtending = false;
				harpoonHit = false;
			}
			break;

		case Canvas.RIGHT:
			if (enemyX[0] + 17 < mapPixelWidth && !moving && deathPhase == 0 && enemyX[0] % 17 == 0 && enemyY[0] % 17 == 0 && map[enemyY[0] / 17][enemyX[0] / 17 + 1] < 50) {
				targetRow = playerRow;
				targetCol = (short) (playerCol + 1);
				map[playerRow][playerCol] = (byte) (map[playerRow][playerCol] | 2);
				moving = true;
				enemyDir[0] = Canvas.RIGHT;
				harpoonX = -1;
				harpoonY = -1;
				harpoonLength = 0;
				harpoonExtending = false;
				harpoonHit = false;
			}
			break;

		case Canvas.DOWN:
			if (enemyY[0] + 17 < mapPixelHeight && !moving && deathPhase == 0 && enemyX[0] % 17 == 0 && enemyY[0] % 17 == 0 && map[enemyY[0] / 17 + 1][enemyX[0] / 17] < 50) {
				targetRow = (short) (playerRow + 1);
				targetCol = playerCol;
				map[playerRow][playerCol] = (byte) (map[playerRow][playerCol] | 8);
				moving = true;
				enemyDir[0] = Canvas.DOWN;
				harpoonX = -1;
				harpoonY = -1;
				harpoonLength = 0;
				harpoonExtending = false;
				harpoonHit = false;
			}
			break;

		// Fire either launches the harpoon or, with an enemy hooked, pumps it. A pump resets the
		// enemy's slack counter to 0 and raises its inflation by one, while the hero cycles frames
		// 12, 13, 14. enemyCaught blocks a pump in the same tick the hook landed.
		case Canvas.FIRE:
			if (!moving && deathPhase == 0) {
				if (!harpoonHit) {
					firing = true;
				} else if (!enemyCaught) {
					if (pumpedEnemy != -1) {
						enemyDir[pumpedEnemy] = 0;
						enemyTimer[pumpedEnemy]++;
					}

					enemyFrame[0] = (byte) ((enemyFrame[0] + 1) % 3 + 12);
				}
			}
		}

		// A rock cell right above the target cell is released. Because the target row must be at
		// least 2, rocks in row 0 never fall.
		if (targetRow - 1 > 0 && map[targetRow - 1][targetCol] == 50) {
			placeRock(targetCol, (short) (targetRow - 1));
		}

		// Target values 16 to 27 kill the player. Values 28 to 39 are pickups worth 100 per group
		// of three, for example 31 gives ((31-28)/3+1)*100 = 200, and the cell is then set to 0.
		// Values from 40 up do nothing here.
		if (map[targetRow][targetCol] > 15) {
			if (map[targetRow][targetCol] < 28) {
				if (deathPhase == 0) {
					playerDied(false);
				}
			} else if (map[targetRow][targetCol] < 40) {
				int points = ((map[targetRow][targetCol] - 28) / 3 + 1) * 100;
				score += points;
				game.grajDzwiek(GameMain.ZEBRANO);
				addFloatText(enemyX[0], enemyY[0], "" + points);
				map[targetRow][targetCol] = 0;
			}
		} else {
			// Any other target gets the opening that faces where the player came from. Repeating
			// it each tick leaves the cell unchanged.
			switch (enemyDir[0]) {
			case Canvas.UP:
				map[targetRow][targetCol] = (byte) (map[targetRow][targetCol] | 8);
				break;
			case Canvas.LEFT:
				map[targetRow][targetCol] = (byte) (map[targetRow][targetCol] | 2);
				break;
			case Canvas.RIGHT:
				map[targetRow][targetCol] = (byte) (map[targetRow][targetCol] | 1);
				break;
			case Canvas.DOWN:
				map[targetRow][targetCol] = (byte) (map[targetRow][targetCol] | 4);
			}
		}

		// Respawn blink: the timer counts down from 30 and the hero is hidden on odd values, so it
		// flickers every tick until the timer runs out.
		if (respawning) {
			--enemyTimer[0];
			if (enemyTimer[0] > 0 && enemyTimer[0] % 2 == 1) {
				heroVisible = false;
			} else {
				heroVisible = true;
			}

			if (enemyTimer[0] <= 0) {
				enemyTimer[0] = -1;
				respawning = false;
			}
		}

		// The rope is updated before moveEntity, so its tip is placed from the player's position
		// at the start of the tick.
		updateHarpoon();
		moveEntity((byte) 0);
	}

	/**
	 * While an enemy is hooked, keeps the tip pinned at the current length in front of the player.
	 * While firing, it steps the length and places the tip 8 pixels into the player's side, on the
	 * lane the player faces. A tip off the map or on a cell closed that way stops the extension.
	 */
	private void updateHarpoon() {
		if (harpoonHit) {
			switch (enemyDir[0]) {
			case Canvas.UP:
				harpoonY = (short) (enemyY[0] - harpoonLength + 6);
				harpoonX = (short) (enemyX[0] + 8);
				break;
			case Canvas.LEFT:
				harpoonX = (short) (enemyX[0] - harpoonLength + 6);
				harpoonY = (short) (enemyY[0] + 8);
				break;
			case Canvas.RIGHT:
				harpoonX = (short) (enemyX[0] + 17 + harpoonLength - 6);
				harpoonY = (short) (enemyY[0] + 8);
				break;
			case Canvas.DOWN:
				harpoonY = (short) (enemyY[0] + 17 + harpoonLength - 6);
				harpoonX = (short) (enemyX[0] + 8);
			}
		} else if (firing) {
			if (harpoonExtending) {
				if (harpoonLength <= 0) {
					harpoonLength = 4;
				} else if (harpoonLength >= 38) {
					harpoonLength = 21;
					harpoonExtending = false;
				} else {
					harpoonLength = (short) (harpoonLength + 17);
				}
			} else if (harpoonLength <= 4) {
				harpoonLength = 0;
				harpoonExtending = true;
				firing = false;
			} else {
				harpoonLength = (short) (harpoonLength - 17);
			}

			// mask is the opening bit for the firing direction, the same bit movePlayer sets when
			// digging that way.
			int mask = -1;
			switch (enemyDir[0]) {
			case Canvas.UP:
				harpoonY = (short) (enemyY[0] - harpoonLength + 6);
				harpoonX = (short) (enemyX[0] + 8);
				mask = 4;
				break;
			case Canvas.LEFT:
				harpoonX = (short) (enemyX[0] - harpoonLength + 6);
				harpoonY = (short) (enemyY[0] + 8);
				mask = 1;
				break;
			case Canvas.RIGHT:
				harpoonX = (short) (enemyX[0] + 17 + harpoonLength - 6);
				harpoonY = (short) (enemyY[0] + 8);
				mask = 2;
				break;
			case Canvas.DOWN:
				harpoonY = (short) (enemyY[0] + 17 + harpoonLength - 6);
				harpoonX = (short) (enemyX[0] + 8);
				mask = 8;
			}

			int blocked = 1;
			// The tip may go on only while its cell is at most 15 and has the mask bit. Firing
			// right into a cell of 3 passes, but a cell of 4 stops it.
			if (harpoonX >= 0 && harpoonX / 17 < GameMain.levels[level][0] && harpoonY >= 0 && harpoonY / 17 < GameMain.levels[level][1] && (map[harpoonY / 17][harpoonX / 17] >= 15 || (map[harpoonY / 17][harpoonX / 17] & mask) != 0) && map[harpoonY / 17][harpoonX / 17] <= 15) {
				blocked = 0;
			}

			// A stopped shot retracts from then on, and a rope shorter than one cell is dropped at
			// once.
			if (blocked != 0) {
				harpoonExtending = false;
				if (harpoonLength < 17) {
					harpoonLength = 0;
				}
			}
		}
	}

	/**
	 * Moves one actor a step along enemyDir and snaps it to the grid near a cell boundary: 4
	 * pixels for the player, 3 for enemies. A knight going right passes 3, 6, 9, 12, 15 and jumps
	 * to 17; the player passes 4, 8, 12, 16 and jumps to 17. The player's step ends its move, and
	 * it moves only while moving is set and deathPhase is at most 1.
	 */
	private void moveEntity(byte idx) {
		// moveTicks cycles 0 to 3 and is shown as walk frames 0, 1, 2, 1.
		moveTicks[idx] = (byte) ((moveTicks[idx] + 1) % 4);
		int snap = 2;
		int snapEdge = 15;
		int step = 3;
		int frameBias = 0;
		if (idx == 0) {
			if (!moving || deathPhase > 1) {
				return;
			}

			snap = 1;
			snapEdge = 16;
			step = 4;
			frameBias = 3;
		}

		// Frame ranges: enemies use 0 to 2 for up and down, 3 to 5 for left and 6 to 8 for right.
		// The player uses 0 to 2 up, 3 to 5 down, 6 to 8 left and 9 to 11 right. tryFireBreath
		// reads the enemy's left and right ranges.
		switch (enemyDir[idx]) {
		case Canvas.UP:
			enemyY[idx] -= step;
			if (enemyY[idx] % 17 == snap) {
				enemyY[idx] -= snap;
				if (idx == 0) {
					moving = false;
				}
			}

			enemyFrame[idx] = moveTicks[idx] == 3 ? 1 : moveTicks[idx];
			break;
		case Canvas.LEFT:
			enemyX[idx] -= step;
			if (enemyX[idx] % 17 == snap) {
				enemyX[idx] -= snap;
				if (idx == 0) {
					moving = false;
				}
			}

			enemyFrame[idx] = (byte) ((moveTicks[idx] == 3 ? 1 : moveTicks[idx]) + 3 + frameBias);
			break;
		case Canvas.RIGHT:
			enemyX[idx] += step;
			if (enemyX[idx] % 17 == snapEdge) {
				enemyX[idx] += snap;
				if (idx == 0) {
					moving = false;
				}
			}

			enemyFrame[idx] = (byte) ((moveTicks[idx] == 3 ? 1 : moveTicks[idx]) + 6 + frameBias);
			break;
		case Canvas.DOWN:
			enemyY[idx] += step;
			if (enemyY[idx] % 17 == snapEdge) {
				enemyY[idx] += snap;
				if (idx == 0) {
					moving = false;
				}
			}

			enemyFrame[idx] = (byte) ((moveTicks[idx] == 3 ? 1 : moveTicks[idx]) + frameBias);
		}
	}

	/**
	 * Handles a walking knight, state 2 or 3. It kills the player on contact and becomes hooked if
	 * the rope tip is inside it. Otherwise, at a decision point, it may breathe fire (state 3
	 * only), turn into a ghost, or choose a new open direction. Unless it has just become a ghost,
	 * it then moves and draws itself.
	 */
	private void updateKnight(byte enemy) {
		// The sprite is chosen from the state read at the start, before any change this tick.
		int sprite = enemyState[enemy] == 2 ? 7 : 9;
		if (rectsOverlap(enemyX[enemy], enemyY[enemy], enemyX[0], enemyY[0]) && !respawning && deathPhase == 0) {
			playerDied(false);
		}

		int moved = 1;
		// Hooking caps the rope at 34 pixels and adds 3 to the state, so 2 becomes 5 and 3 becomes
		// 6. It also clears the player's moving flag.
		if (isInside(enemyX[enemy], enemyY[enemy], harpoonX, harpoonY) && firing && !harpoonHit && !enemyCaught) {
			pumpedEnemy = enemy;
			enemyCaught = true;
			switch (enemyDir[0]) {
			case Canvas.UP:
				harpoonLength = (short) Math.min(34, Math.abs(enemyY[0] - (enemyY[enemy] - 10)));
				break;
			case Canvas.LEFT:
				harpoonLength = (short) Math.min(34, Math.abs(enemyX[enemy] - 10 - enemyX[0]));
				break;
			case Canvas.RIGHT:
				harpoonLength = (short) Math.min(34, Math.abs(enemyX[enemy] - 10 - enemyX[0]));
				break;
			case Canvas.DOWN:
				harpoonLength = (short) Math.min(34, Math.abs(enemyY[enemy] - 10 - enemyY[0]));
				break;
			}

			harpoonHit = true;
			firing = false;
			moving = false;
			enemyState[enemy] += 3;
		} else {
			boolean canMove = true;
			// Decisions happen only on exact cell positions, or at once after release from the
			// harpoon, which enemyDir -3 marks.
			if (((enemyX[enemy] % 17 == 0) && (enemyY[enemy] % 17 == 0)) || enemyDir[enemy] == -3) {
				if (enemyState[enemy] == 3) {
					canMove = tryFireBreath(enemy);
				}

				// Ghosting needs the absolute remainder of nextInt() % 1000 below 50, the player's
				// target cell more than 4 cells away on either axis, no rope hook, fewer than two
				// ghosts and no breath this tick. It adds 5 to the state (2 to 7, 3 to 8) and
				// skips the move.
				if (Math.abs(random.nextInt() % 1000) < 50 && enemyX[0] >= 0 && targetCol < GameMain.levels[level][0] && enemyY[0] >= 0 && targetRow < GameMain.levels[level][1] && (Math.abs(enemyX[enemy] / 17 - targetCol) > 4 || Math.abs(enemyY[enemy] / 17 - targetRow) > 4) && !harpoonHit && ghostCount < 2 && canMove && enemyDir[enemy] != -3) {
					enemyState[enemy] += 5;
					moved = 0;
					++ghostCount;
					enemyFrame[enemy] = 0;
					enemyTimer[enemy] = 10;
					// Target cell packed as column * 64 + row
					ghostTarget[enemy] = (short) (targetCol * 64 + targetRow);
					// For the tick it changes, the ghost sprite is drawn in place of the knight.
					drawSprite(bufferGraphics, (byte) 11, (short) (enemyX[enemy] + offsetX), (short) (enemyY[enemy] + offsetY), (short) 0, (short) 0, (short) 17, (short) 17);
				} else if (canMove) {
					if (enemyDir[enemy] == -3) {
						enemyDir[enemy] = -1;
					}

					// A remainder below 7, negatives included, first tries to turn toward the
					// player through a side opening.
					if (random.nextInt() % 10 < 7) {
						chooseDirection(enemy);
					}

					checkDirectionBlocked(enemy);
					// While the direction is blocked, random draws retry. Draws of 0, -1 and -2
					// are not directions, so checkDirectionBlocked rejects them.
					while (enemyDir[enemy] == -1) {
						enemyDir[enemy] = (byte) (random.nextInt() % 4 + 1);
						switch (enemyDir[enemy]) {
						case 1:
							enemyDir[enemy] = Canvas.UP;
							break;
						case 2:
							enemyDir[enemy] = Canvas.DOWN;
							break;
						case 3:
							enemyDir[enemy] = Canvas.LEFT;
							break;
						case 4:
							enemyDir[enemy] = Canvas.RIGHT;
						}

						checkDirectionBlocked(enemy);
					}
				}
			}
		}

		// A new ghost is neither moved nor drawn here; updateGhost handles it from the next tick.
		if (moved != 0) {
			moveEntity(enemy);
			drawSprite(bufferGraphics, (byte) sprite, (short) (enemyX[enemy] + offsetX), (short) (enemyY[enemy] + offsetY), (short) (enemyFrame[enemy] * 17), (short) 0, (short) 17, (short) 17);
		}
	}

	/**
	 * Lets a state-3 knight breathe a flame along its row and returns false while it does, so the
	 * caller neither moves nor steers it. The timer's sign keeps the side: a left breath counts up
	 * from -10 and a right one down from 10. It goes on while the magnitude stays above 1, which
	 * is 9 ticks.
	 */
	private boolean tryFireBreath(byte enemy) {
		boolean free = true;
		// A new breath needs the player within 51 pixels sideways, the player's target row equal
		// to the knight's row, the knight moving sideways or stopped, and nextInt() % 100 below
		// 20.
		if (Math.abs(enemyTimer[enemy]) > 1 || (Math.abs(enemyX[0] - enemyX[enemy]) <= 51 && targetRow == enemyY[enemy] / 17 && (enemyDir[enemy] == Canvas.LEFT || enemyDir[enemy] == Canvas.RIGHT || enemyDir[enemy] == -1) && random.nextInt() % 100 < 20 && enemyDir[enemy] != -3)) {
			// A left breath also needs the player to the left, the knight facing left (frames 3 to
			// 5) and its own cell open on the left.
			if (enemyX[0] < enemyX[enemy] && enemyFrame[enemy] >= 3 && enemyFrame[enemy] <= 5 && (map[enemyY[enemy] / 17][enemyX[enemy] / 17] & 1) != 0 && map[enemyY[enemy] / 17][enemyX[enemy] / 17] < 15) {
				if (enemyTimer[enemy] >= -1) {
					enemyTimer[enemy] = -10;
				}

				++enemyTimer[enemy];
				// The flame starts at one cell. Each of the next two cells to the left that is a
				// tunnel open on its left adds a cell, up to 51 pixels.
				int reach = 17;
				if (enemyX[enemy] / 17 > 0 && (map[enemyY[enemy] / 17][enemyX[enemy] / 17 - 1] & 1) != 0 && map[enemyY[enemy] / 17][enemyX[enemy] / 17 - 1] < 16) {
					reach = 34;
					if (enemyX[enemy] / 17 > 1 && (map[enemyY[enemy] / 17][enemyX[enemy] / 17 - 2] & 1) != 0 && map[enemyY[enemy] / 17][enemyX[enemy] / 17 - 2] < 16) {
						reach = 51;
					}
				}

				// The flame frame alternates with timer parity, and the flame ends at the knight's
				// left edge.
				drawSprite(bufferGraphics, (byte) 12, (short) (enemyX[enemy] + offsetX - reach), (short) (enemyY[enemy] + offsetY), (short) ((enemyTimer[enemy] % 2 == 0 ? 204 : 153) - reach), (short) 0, (short) reach, (short) 17);
				enemyDir[enemy] = -1;
				free = false;
				// Kills the player when it is on the knight's row and overlaps the flame span.
				if (enemyX[enemy] - reach < enemyX[0] + 17 && enemyX[0] < enemyX[enemy] && deathPhase == 0 && targetRow == enemyY[enemy] / 17 && !respawning) {
					playerDied(false);
				}
			} else if (enemyX[0] > enemyX[enemy] && enemyFrame[enemy] >= 6 && enemyFrame[enemy] <= 8 && (map[enemyY[enemy] / 17][enemyX[enemy] / 17] & 2) != 0 && map[enemyY[enemy] / 17][enemyX[enemy] / 17] < 15) {
				if (enemyTimer[enemy] <= 1) {
					enemyTimer[enemy] = 10;
				}

				--enemyTimer[enemy];
				int reach = 17;
				if (enemyX[enemy] / 17 + 1 < GameMain.levels[level][0] && (map[enemyY[enemy] / 17][enemyX[enemy] / 17 + 1] & 2) != 0 && map[enemyY[enemy] / 17][enemyX[enemy] / 17 + 1] < 16) {
					reach = 34;
					if (enemyX[enemy] / 17 + 2 < GameMain.levels[level][0] && (map[enemyY[enemy] / 17][enemyX[enemy] / 17 + 2] & 2) != 0 && map[enemyY[enemy] / 17][enemyX[enemy] / 17 + 2] < 16) {
						reach = 51;
					}
				}

				// The right flame starts at the knight's right edge, and the kill test mirrors the
				// left one.
				drawSprite(bufferGraphics, (byte) 12, (short) (enemyX[enemy] + offsetX + 17), (short) (enemyY[enemy] + offsetY), (short) (enemyTimer[enemy] % 2 == 0 ? 0 : 51), (short) 0, (short) reach, (short) 17);
				enemyDir[enemy] = -1;
				free = false;
				if (enemyX[enemy] < enemyX[0] && enemyX[0] < enemyX[enemy] + reach + 17 && deathPhase == 0 && targetRow == enemyY[enemy] / 17 && !respawning) {
					playerDied(false);
				}
			}
		}

		return free;
	}

	/**
	 * Tries to turn a moving knight through a side opening of its current cell. Moving sideways,
	 * it takes up if the player is higher and up is open, otherwise down if that is open. Moving
	 * vertically, it takes left if the player is to the left and left is open, otherwise right.
	 * With no opening, or when the knight is stopped, the direction stays.
	 */
	private void chooseDirection(byte enemy) {
		int upOrLeftOpen = 0;
		int downOrRightOpen = 0;
		if (enemyDir[enemy] != Canvas.UP && enemyDir[enemy] != Canvas.DOWN) {
			if (enemyDir[enemy] == Canvas.LEFT || enemyDir[enemy] == Canvas.RIGHT) {
				if ((map[enemyY[enemy] / 17][enemyX[enemy] / 17] & 4) != 0 && enemyY[enemy] / 17 > 0) {
					upOrLeftOpen = 1;
				}

				if ((map[enemyY[enemy] / 17][enemyX[enemy] / 17] & 8) != 0 && enemyY[enemy] / 17 + 1 < GameMain.levels[level][1]) {
					downOrRightOpen = 1;
				}

				if (enemyY[0] < enemyY[enemy] && upOrLeftOpen != 0) {
					enemyDir[enemy] = Canvas.UP;
				} else if (downOrRightOpen != 0) {
					enemyDir[enemy] = Canvas.DOWN;
				}
			}
		} else {
			if ((map[enemyY[enemy] / 17][enemyX[enemy] / 17] & 1) != 0 && enemyX[enemy] / 17 > 0) {
				upOrLeftOpen = 1;
			}

			if ((map[enemyY[enemy] / 17][enemyX[enemy] / 17] & 2) != 0 && enemyX[enemy] / 17 + 1 < GameMain.levels[level][0]) {
				downOrRightOpen = 1;
			}

			if (enemyX[0] < enemyX[enemy] && upOrLeftOpen != 0) {
				enemyDir[enemy] = Canvas.LEFT;
			} else if (downOrRightOpen != 0) {
				enemyDir[enemy] = Canvas.RIGHT;
			}
		}
	}

	/**
	 * Sets enemyDir to -1 unless the step is possible. The neighbour must be on the map and a
	 * tunnel valued 1 to 15 that is open back toward the knight, and the knight's own cell must be
	 * open toward it. Moving right from a cell of 2 into a cell of 1 keeps the direction; into a
	 * cell of 4 it is cleared.
	 */
	private void checkDirectionBlocked(byte enemy) {
		short col = (short) (enemyX[enemy] / 17);
		short row = (short) (enemyY[enemy] / 17);
		if (enemyDir[enemy] == -1) {
			return;
		}

		int mask = 0;
		int opposite = 0;
		switch (enemyDir[enemy]) {
		case Canvas.UP:
			mask = 4;
			opposite = 8;
			row = (short) (row - 1);
			break;

		case Canvas.LEFT:
			mask = 1;
			opposite = 2;
			col = (short) (col - 1);
			break;

		case Canvas.RIGHT:
			mask = 2;
			opposite = 1;
			col = (short) (col + 1);
			break;

		case Canvas.DOWN:
			mask = 8;
			opposite = 4;
			row = (short) (row + 1);
		}

		int blocked = 1;
		if (col >= 0 && col < GameMain.levels[level][0] && row >= 0 && row < GameMain.levels[level][1] && (map[row][col] & opposite) != 0 && map[row][col] < 16 && map[row][col] > 0 && (map[enemyY[enemy] / 17][enemyX[enemy] / 17] & mask) != 0) {
			blocked = 0;
		}

		if (blocked != 0) {
			enemyDir[enemy] = -1;
		}
	}

	/**
	 * Shows the death as a hero frame rising 5 pixels per tick. With lives left, once it passes
	 * the top of the view it puts the player back at cell (0, 0) facing right, blinking for 30
	 * ticks, and frees its own slot. With none left it shows GAME OVER once and starts a 20-tick
	 * countdown to state 4, and deathPhase 2 keeps this from repeating.
	 */
	private void updateDeath(byte idx) {
		drawImageAt(bufferGraphics, heroImage, (short) (enemyX[idx] + offsetX), (short) (enemyY[idx] + offsetY), (short) 255, (short) 0, (short) 17, (short) 17);
		enemyY[idx] = (short) (enemyY[idx] - 5);
		if (lives == 0) {
			if (deathPhase < 2) {
				showMessage("GAME OVER");
				spawnEnemy((byte) 15, (short) 0, (short) 0, (byte) 4, (byte) 1, (byte) 20);
				deathPhase = 2;
			}
		} else if (enemyY[idx] + offsetY <= cameraY) {
			respawning = true;
			enemyTimer[0] = 30;
			enemyDir[0] = Canvas.RIGHT;
			enemyState[idx] = -1;
			enemyTimer[idx] = -1;
			enemyX[0] = 0;
			enemyY[0] = 0;
			targetCol = 0;
			targetRow = 0;
			deathPhase = 0;
			enemyFrame[0] = 10;
			heroVisible = true;
			moving = false;
		}
	}

	/**
	 * Handles a hooked knight, state 5 or 6. enemyTimer is its inflation, raised by pumps in
	 * movePlayer, and selects one of four growing frames; at 12 the knight pops for 200 or 300
	 * points. enemyDir counts ticks since the last pump. At 25 the knight loses 3 inflation and
	 * the rope retracts, and if inflation would fall below 0 it walks again.
	 */
	private void updateInflating(byte enemy) {
		int sprite = enemyState[enemy] == 5 ? 8 : 10;
		// An inflated knight can be hooked again, keeping its inflation.
		if (isInside(enemyX[enemy], enemyY[enemy], harpoonX, harpoonY) && firing && !harpoonHit && !enemyCaught) {
			harpoonHit = true;
			firing = false;
			enemyCaught = true;
			pumpedEnemy = enemy;
		}

		// The counter can still hold -1 or -3 from walking, so it is reset to 0 before counting.
		if (enemyDir[enemy] < 0) {
			enemyDir[enemy] = 0;
		}

		++enemyDir[enemy];
		if (enemyTimer[enemy] < 3 && enemyTimer[enemy] >= 0) {
			drawSprite(bufferGraphics, (byte) sprite, (short) (enemyX[enemy] + offsetX), (short) (enemyY[enemy] + offsetY), (short) 0, (short) 0, (short) 17, (short) 17);
		} else if (enemyTimer[enemy] < 6) {
			drawSprite(bufferGraphics, (byte) sprite, (short) (enemyX[enemy] + offsetX), (short) (enemyY[enemy] + offsetY), (short) 17, (short) 0, (short) 23, (short) 22);
		} else if (enemyTimer[enemy] < 9) {
			drawSprite(bufferGraphics, (byte) sprite, (short) (enemyX[enemy] + offsetX), (short) (enemyY[enemy] + offsetY), (short) 40, (short) 0, (short) 27, (short) 26);
		} else if (enemyTimer[enemy] < 12) {
			drawSprite(bufferGraphics, (byte) sprite, (short) (enemyX[enemy] + offsetX), (short) (enemyY[enemy] + offsetY), (short) 67, (short) 0, (short) 28, (short) 26);
		} else {
			// Popping frees the slot, adds the points, clears the rope and counts the enemy off.
			// The last one calls onLevelClear.
			game.grajDzwiek(GameMain.PEKNIECIE);
			short points = (short) (enemyState[enemy] == 5 ? 200 : 300);
			enemyState[enemy] = -1;
			score += points;
			harpoonLength = 0;
			harpoonX = -1;
			harpoonY = -1;
			firing = false;
			harpoonHit = false;
			harpoonExtending = false;
			if (pumpedEnemy == enemy) {
				pumpedEnemy = -1;
			}

			addFloatText(enemyX[enemy], enemyY[enemy], "" + points);
			--enemiesLeft;
			if (enemiesLeft == 0) {
				onLevelClear();
			}
		}

		// 25 ticks without a pump is about 2.5 seconds at the 100 ms tick. Setting firing with
		// extending off makes updateHarpoon retract from the current length.
		if (enemyDir[enemy] == 25) {
			enemyTimer[enemy] -= 3;
			enemyDir[enemy] = 0;
			harpoonExtending = false;
			firing = true;
			harpoonHit = false;
			if (enemyTimer[enemy] < 0) {
				enemyTimer[enemy] = 0;
				if (pumpedEnemy == enemy) {
					pumpedEnemy = -1;
				}

				harpoonX = -1;
				harpoonY = -1;
				// -3 makes updateKnight choose a direction at once, even off the grid, and
				// subtracting 3 returns the state to 2 or 3.
				enemyDir[enemy] = -3;
				enemyState[enemy] -= 3;
			}
		}
	}

	/**
	 * Handles a ghosting knight, state 7 or 8. It waits 10 ticks, then drifts one pixel per axis
	 * per tick straight toward the stored cell, ignoring tunnels, drawn with frame 1. On arrival
	 * it waits 10 more ticks as its timer runs from 21 to 11. Then it walks again and frees a
	 * ghost place.
	 */
	private void updateGhost(byte idx) {
		if (ghostTarget[idx] == -1) {
			if (enemyState[idx] == 7) {
				enemyState[idx] = 2;
			} else if (enemyState[idx] == 8) {
				enemyState[idx] = 3;
			}
		}

		if (enemyTimer[idx] > 0) {
			--enemyTimer[idx];
		}

		if (enemyTimer[idx] == 0) {
			// Unpacks the cell: 5*64 + 3 = 323 gives x = 5*17 = 85 and y = 3*17 = 51. The packing
			// only holds rows below 64.
			short tx = (short) (ghostTarget[idx] / 64 * 17);
			short ty = (short) (ghostTarget[idx] % 64 * 17);
			if (tx >= 0 && tx / 17 < GameMain.levels[level][0] && ty >= 0 && ty / 17 < GameMain.levels[level][1]) {
				if (enemyX[idx] < tx) {
					++enemyX[idx];
				} else if (enemyX[idx] > tx) {
					--enemyX[idx];
				}

				if (enemyY[idx] < ty) {
					++enemyY[idx];
				} else if (enemyY[idx] > ty) {
					--enemyY[idx];
				}

				if (enemyX[idx] == tx && enemyY[idx] == ty) {
					enemyTimer[idx] = 21;
					enemyFrame[idx] = 0;
				} else {
					enemyFrame[idx] = 1;
				}
			} else {
				// A target off the map ends the ghost at once.
				if (enemyState[idx] == 7) {
					enemyState[idx] = 2;
				} else if (enemyState[idx] == 8) {
					enemyState[idx] = 3;
				}

				ghostTarget[idx] = -1;
			}
		}

		if (enemyTimer[idx] == 11) {
			enemyTimer[idx] = -1;
			ghostTarget[idx] = -1;
			if (enemyState[idx] == 7) {
				enemyState[idx] = 2;
			} else if (enemyState[idx] == 8) {
				enemyState[idx] = 3;
			}

			--ghostCount;
		}

		drawSprite(bufferGraphics, (byte) 11, (short) (enemyX[idx] + offsetX), (short) (enemyY[idx] + offsetY), (short) (enemyFrame[idx] * 17 + 1), (short) 0, (short) 17, (short) 17);
	}

	/**
	 * Drives a rock through three phases kept in enemyDir. In phase 0 it wobbles while the timer
	 * falls from 30 by 2, then clears its board cell and starts falling. Phase 1 falls 8 pixels a
	 * tick, pinning the player or any knight it overlaps. When the rock cannot go on it snaps down
	 * a cell and enters phase 2, which shows two break frames and frees the slot.
	 */
	private void updateRock(byte idx) {
		switch (enemyDir[idx]) {
		case 0:
			if (enemyTimer[idx] > 0) {
				enemyTimer[idx] -= 2;
			} else {
				enemyDir[idx] = 1;
				map[enemyY[idx] / 17][enemyX[idx] / 17] = 0;
			}

			// As the even timer steps 30, 28, 26, ..., frames 0 and 1 alternate: 30 % 4 = 2 gives
			// 0 and 28 % 4 = 0 gives 1.
			enemyFrame[idx] = (byte) (enemyTimer[idx] % 4 == 2 ? 0 : 1);
			break;
		case 1:
			short next;
			// A position 16 pixels into a cell is pushed to the next cell top. From 17 the rock
			// goes to 25, then 33 becomes 34.
			if ((next = (short) (enemyY[idx] + 8)) % 17 == 16) {
				next = (short) (next + 1);
			}

			// Between cell tops the fall goes on. At a cell top it goes on only into a tunnel cell
			// below 16 with a downward opening, and never past the last row.
			if (next >= 0 && next / 17 < GameMain.levels[level][1] && (map[next / 17][enemyX[idx] / 17] < 16 && (map[next / 17][enemyX[idx] / 17] & 8) != 0 || next % 17 != 0)) {
				enemyY[idx] = next;
			}

			// A refused step snaps the rock to the next cell top below its position, for example
			// from 42 to 51, and phase 2 begins.
			if (enemyY[idx] != next) {
				enemyDir[idx] = 2;
				enemyTimer[idx] = 5;
				enemyY[idx] = (short) ((enemyY[idx] / 17 + 1) * 17);
			} else {
				// Crushing turns slot 0 into a state-13 pinned actor that follows this rock, with
				// enemyDir[0] holding the rock's slot.
				if (rectsOverlap(enemyX[idx], enemyY[idx], enemyX[0], enemyY[0]) && deathPhase == 0) {
					deathPhase = 1;
					enemyState[0] = 13;
					enemyDir[0] = idx;
					enemyTimer[0] = -1;
				}

				byte other;
				// Knights in states 2, 3, 5 or 6 under the rock become pinned: 11 for 2 or 5, 12
				// for 3 or 6, each following the rock through enemyDir. Ghosts are not caught.
				for (other = 1; other < 20; ++other) {
					if ((enemyState[other] == 2 || enemyState[other] == 3 || enemyState[other] == 5 || enemyState[other] == 6) && rectsOverlap(enemyX[idx], enemyY[idx], enemyX[other], enemyY[other])) {
						if (enemyState[other] != 2 && enemyState[other] != 5) {
							enemyState[other] = 12;
						} else {
							enemyState[other] = 11;
						}

						enemyY[other] = (short) (enemyY[idx] + 17);
						enemyDir[other] = idx;
						enemyTimer[other] = -1;
					}
				}
			}
			break;
		case 2:
			// Timer 5 shows frame 4 and timer 3 shows frame 5; on the next tick the rock breaks.
			if (enemyTimer[idx] > 2) {
				enemyFrame[idx] = (byte) (enemyTimer[idx] == 5 ? 4 : 5);
				enemyTimer[idx] -= 2;
			} else {
				game.grajDzwiek(GameMain.ROZBICIE);
				// Pinned actors treat a y of -2 in the rock's slot as the sign that the rock is
				// gone.
				enemyY[idx] = -2;
				enemyFrame[idx] = 6;
				enemyState[idx] = -1;
			}
		}

		drawSprite(bufferGraphics, (byte) 13, (short) (enemyX[idx] + offsetX), (short) (enemyY[idx] + offsetY), (short) (enemyFrame[idx] * 17), (short) 0, (short) 17, (short) 17);
	}

	/**
	 * Handles an actor under a rock: states 11 and 12 for knights and 13 for the player. While the
	 * rock in slot enemyDir exists, the actor rides 16 pixels below the rock's top. Once the rock
	 * breaks, it flattens and blinks for 15 ticks, then either kills the player or scores the
	 * knight: 400 for state 11, 600 for 12.
	 */
	private void updateFallingEnemy(byte idx) {
		enemyFrame[idx] = 9;
		int srcY = 0;
		if (enemyY[enemyDir[idx]] != -2) {
			enemyY[idx] = (short) (enemyY[enemyDir[idx]] + 16);
			if ((enemyY[idx] + 11) / 17 < GameMain.levels[level][1]) {
				// The actor is held with its top 10 pixels above the cell holding y+11 when that
				// cell is 0, 16 or higher, or a tunnel not open upward entered from the row above.
				// Below the map it is held the same way.
				if (map[(enemyY[idx] + 11) / 17][enemyX[idx] / 17] >= 16 || map[(enemyY[idx] + 11) / 17][enemyX[idx] / 17] == 0 || ((map[(enemyY[idx] + 11) / 17][enemyX[idx] / 17] & 4) == 0 && enemyY[idx] / 17 != (enemyY[idx] + 11) / 17)) {
					enemyY[idx] = (short) ((enemyY[idx] + 11) / 17 * 17 - 10);
				}
			} else {
				enemyY[idx] = (short) ((enemyY[idx] + 11) / 17 * 17 - 10);
			}
		} else {
			// srcY 11 draws only the lower 7 pixels of the frame, and the first tick here also
			// moves the actor down 5.
			srcY = 11;
			if (enemyTimer[idx] == -1) {
				enemyTimer[idx] = 15;
				enemyY[idx] = (short) (enemyY[idx] + 5);
			} else {
				--enemyTimer[idx];
				if (enemyTimer[idx] == 0) {
					enemyDir[idx] = -1;
					enemyTimer[idx] = -1;
					if (enemyState[idx] == 13) {
						enemyState[idx] = 0;
						playerDied(true);
					} else {
						int points = 400;
						if (enemyState[idx] == 12) {
							points = 600;
						}

						score += points;
						// The score text's x is shifted by nextInt() % 11 - 5, which is between
						// -15 and 5 pixels.
						addFloatText((short) (enemyX[idx] + random.nextInt() % 11 - 5), enemyY[idx], "" + points);
						enemyState[idx] = -1;
						--enemiesLeft;
						if (enemiesLeft == 0) {
							onLevelClear();
						}
					}
				}
			}
		}

		// Drawing happens only while the timer is -1, riding the rock, or even, so the countdown
		// blinks.
		if (enemyTimer[idx] == -1 || enemyTimer[idx] % 2 == 0) {
			int spriteId = 7;
			if (enemyState[idx] == 12) {
				spriteId = 9;
			} else if (enemyState[idx] == 13 || enemyState[idx] == 0) {
				// The pinned player uses the hero frame at source x 289 and hides the normal hero
				// drawing.
				drawImageAt(bufferGraphics, heroImage, (short) (enemyX[idx] + offsetX), (short) (enemyY[idx] + offsetY), (short) 289, (short) srcY, (short) 17, (short) (srcY == 11 ? 7 : 11));
				heroVisible = false;
			}

			if (enemyState[idx] != -1) {
				drawSprite(bufferGraphics, (byte) spriteId, (short) (enemyX[idx] + offsetX), (short) (enemyY[idx] + offsetY), (short) (enemyFrame[idx] * 17), (short) srcY, (short) 17, (short) (srcY == 11 ? 7 : 11));
			}
		}
	}

	/**
	 * Tests whether two 17-by-17 boxes with these top-left corners overlap on both axes; boxes
	 * that only touch at an edge do not. Boxes at x 0 and 16 overlap, while boxes at 0 and 17 do
	 * not.
	 */
	private static boolean rectsOverlap(short ax, short ay, short bx, short by) {
		if (((ay < by && by < ay + 17) || (ay < by + 17 && by < ay) || ay == by) && ((ax < bx && bx < ax + 17) || (ax < bx + 17 && bx < ax) || ax == bx)) {
			return true;
		}

		return false;
	}

	/**
	 * Tests whether (px, py) lies in the box at (x, y) with its borders included, which spans 18
	 * pixels per axis.
	 */
	private static boolean isInside(short x, short y, short px, short py) {
		if (y <= py && py <= y + 17 && x <= px && px <= x + 17) {
			return true;
		}

		return false;
	}

	/**
	 * Puts the text in the first free of 10 slots; when all are in use the text is dropped.
	 */
	private void addFloatText(short x, short y, String text) {
		byte slot;
		for (slot = 0; slot < 10 && floatTexts[slot] != null; ++slot);

		if (slot < 10) {
			floatTextX[slot] = x;
			floatTextY[slot] = y;
			// The age starts at 0 and goes up by two a tick; the text rises with it and flashes white
			// whenever the age is a multiple of 8.
			floatTextAge[slot] = 0;
			floatTexts[slot] = text;
		}
	}

	/**
	 * Fills the first free of 20 slots with the given state, position, direction, frame and timer,
	 * and resets its walk counter. Nothing happens when all slots are taken. After startLevel the
	 * player keeps slot 0, so later spawns use slots 1 to 19.
	 */
	private void spawnEnemy(byte state, short x, short y, byte dir, byte frame, byte timer) {
		short slot;
		for (slot = 0; slot < 20 && enemyState[slot] != -1; ++slot);

		if (slot < 20) {
			enemyState[slot] = state;
			enemyX[slot] = x;
			enemyY[slot] = y;
			enemyDir[slot] = dir;
			moveTicks[slot] = 0;
			enemyFrame[slot] = frame;
			enemyTimer[slot] = timer;
		}
	}

	public final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}

	/**
	 * Releasing any key clears the action, so the player stops after the current cell and pumping
	 * stops.
	 */
	public final void keyReleased(int keyCode) {
		keyAction = -1;
	}

	/**
	 * Freezes play in state 6 with PAUSE as the message. The 3-tick timer keeps the text in the
	 * one paused frame; it is drawn once more after play resumes and then cleared.
	 */
	private void pause() {
		paused = true;
		Font pauseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		bufferGraphics.setFont(pauseFont);
		bufferGraphics.setColor(0x00ff00);
		message = "PAUSE";
		showingMessage = true;
		pauseFramePending = true;
		textTimer = 3;
		state = 6;
	}

	/**
	 * The # key opens the menu and * toggles pause during play or pause. Key 1 toggles sound and
	 * shows the new setting, and digits 2, 4, 5, 6, 8 stand for up, left, fire, right and down.
	 * Other keys go through getGameAction. Unpausing only clears paused; run sees that and returns
	 * to state 1.
	 */
	private void handleKey(int keyCode) {
		if (keyCode == Canvas.KEY_POUND) {
			game.startMenu();
		} else if (keyCode == Canvas.KEY_STAR) {
			if (state == 1 || state == 6) {
				paused = !paused;
			}

			if (paused) {
				pause();
			}
		} else if (keyCode == Canvas.KEY_NUM1) {
			game.soundOn = !game.soundOn;
			String label = "SOUND OFF";
			if (game.soundOn) {
				label = "SOUND ON";
			} else {
				game.dzwiekStop();
			}

			showMessage(label);
		} else {
			switch (keyCode) {
			case Canvas.KEY_NUM2:
				keyAction = Canvas.UP;
				break;
			case Canvas.KEY_NUM4:
				keyAction = Canvas.LEFT;
				break;
			case Canvas.KEY_NUM5:
				keyAction = Canvas.FIRE;
				break;
			case Canvas.KEY_NUM6:
				keyAction = Canvas.RIGHT;
				break;
			case Canvas.KEY_NUM8:
				keyAction = Canvas.DOWN;
				break;
			default:
				keyAction = (byte) getGameAction(keyCode);
			}
		}
	}

	/**
	 * Both sizes are fixed at GameMain.X and GameMain.Y, so the buffer, camera and layout all use
	 * those values instead of the canvas's real size.
	 */
	public final int getWidth() {
		return GameMain.X;
	}

	public final int getHeight() {
		return GameMain.Y;
	}
}
