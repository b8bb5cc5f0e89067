/*
 * Plays level 1 through the harness and reshapes it while paused: map cells are written by
 * [row][col], the hero is moved and enemies are placed. Direction keys are then held until the
 * hero's pixel position shows the step taken, at 17 pixels a cell. The tests check the resulting
 * score, lives, enemy counts and map cells, and read the single saved-game record through save,
 * which EndTest uses too.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a level: its start, digging, treasure, rocks, the pump, dying and the keys. */
public class PlayTest {
	private static GameMain game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
	}

	@Test
	public void newGameStartsLevelOneAndSavesIt() throws Exception {
		GamePlayCanvas canvas = Phone.newGame();
		assertEquals(0, (byte) Phone.get(canvas, "level"));
		assertEquals(3, (byte) Phone.get(canvas, "lives"));
		assertEquals(0, (int) Phone.get(canvas, "score"));
		assertArrayEquals(new int[] {0, 3, 0}, save());
	}

	@Test
	public void diggingOpensTunnelsAndTreasureScores() throws Exception {
		GamePlayCanvas canvas = Phone.newGame();
		byte[][] map = Phone.get(canvas, "map");
		short[] y = Phone.get(canvas, "enemyY");
		Phone.withoutEnemies(canvas, () -> {
			// Row 2, column 0 is two cells below the hero's start. The test expects this value to
			// give 400 points when the hero reaches it.
			map[2][0] = 37;
		});
		Phone.hold('8', "the hero one cell down", () -> y[0] == 17);
		// One step down opens the start cell's lower side (bit 8) and the new cell's upper side
		// (bit 4).
		assertTrue("open downwards", (map[0][0] & 8) != 0);
		assertTrue("open upwards", (map[1][0] & 4) != 0);
		assertEquals(0, (int) Phone.get(canvas, "score"));
		Phone.hold('8', "the hero on the treasure", () -> y[0] == 34);
		assertEquals(400, (int) Phone.get(canvas, "score"));
		assertTrue("the treasure is gone", map[2][0] < 16);
	}

	@Test
	public void enteringAThornBushCostsALife() throws Exception {
		GamePlayCanvas canvas = Phone.newGame();
		Phone.withoutEnemies(canvas, () -> {
			((byte[][]) Phone.get(canvas, "map"))[1][0] = 16;
		});
		Phone.hold('8', "the hero to die in the bush", () -> (byte) Phone.get(canvas, "lives") == 2);
		assertEquals(0, (int) Phone.get(canvas, "score"));
	}

	/** The hero, put on cell (4, 2), steps right under the rock on (5, 1) and, when told, back. */
	private static GamePlayCanvas underTheRock(boolean stepBack, Phone.Setup more) throws Exception {
		GamePlayCanvas canvas = Phone.newGame();
		byte[][] map = Phone.get(canvas, "map");
		short[] x = Phone.get(canvas, "enemyX");
		Phone.withoutEnemies(canvas, () -> {
			// The hero is put at pixel 68, 34. Stepping right to x 85 brings it to column 5, row
			// 2, right below the rock cell.
			map[2][4] = 3;
			Phone.putHero(canvas, 4, 2);
			more.run();
		});
		assertEquals(50, map[1][5]);
		Phone.hold('6', "the hero under the rock", () -> x[0] == 85);
		assertEquals("the rock comes loose", 51, map[1][5]);
		if (stepBack) Phone.hold('4', "the hero out from under the rock", () -> x[0] == 68);
		return canvas;
	}

	@Test
	public void fallingRockCrushesEnemiesForTheirPoints() throws Exception {
		GamePlayCanvas canvas = underTheRock(true, () -> {
			// The canvas is not returned yet inside this setup, so the actors go in through
			// game.ekranGra, the same canvas. Both stand at 85, 34, the cell the hero then leaves.
			Phone.place(game.ekranGra, 1, 5, 85, 34, 0, 6);
			Phone.place(game.ekranGra, 2, 6, 85, 34, 0, 6);
		});
		// enemiesLeft counts from the level's start, not the slots the harness emptied, so 3 falls
		// to 1 once both enemies are crushed.
		Phone.waitFor("both enemies crushed", 8000, () -> (byte) Phone.get(canvas, "enemiesLeft") == 1);
		assertEquals(400 + 600, (int) Phone.get(canvas, "score"));
		assertEquals(3, (byte) Phone.get(canvas, "lives"));
		// The fallen rock leaves nothing at its old cell.
		assertEquals(0, ((byte[][]) Phone.get(canvas, "map"))[1][5]);
	}

	@Test
	public void fallingRockCrushesTheHeroWhoLosesALife() throws Exception {
		GamePlayCanvas canvas = underTheRock(false, () -> {});
		Phone.waitFor("the hero crushed", 8000, () -> (byte) Phone.get(canvas, "lives") == 2);
		assertEquals(0, (int) Phone.get(canvas, "score"));
	}

	@Test
	public void enemyTouchCostsALifeAndTheHeroComesBackTopLeft() throws Exception {
		GamePlayCanvas canvas = Phone.newGame();
		short[] x = Phone.get(canvas, "enemyX"), y = Phone.get(canvas, "enemyY");
		Phone.withoutEnemies(canvas, () -> {
			Phone.putHero(canvas, 3, 0);
			// The enemy stands on the hero's own spot: column 3 at 17 pixels a cell is x 51.
			Phone.place(canvas, 1, 2, 51, 0, -1, -1);
		});
		Phone.waitFor("the hero to die", 3000, () -> (byte) Phone.get(canvas, "lives") == 2);
		Phone.waitFor("the hero back at the top left", 5000, () -> (byte) Phone.get(canvas, "deathPhase") == 0);
		assertEquals(0, x[0]);
		assertEquals(0, y[0]);
		assertTrue((Boolean) Phone.get(canvas, "respawning"));
	}

	@Test
	public void keysPauseSwitchSoundAndLeave() throws Exception {
		GamePlayCanvas canvas = Phone.newGame();
		Phone.press(Phone.STAR);
		Phone.waitFor("the pause", 2000, () -> canvas.state == 6 && "PAUSE".equals(Phone.get(canvas, "message")));
		Phone.press(Phone.STAR);
		Phone.waitFor("the game to go on", 2000, () -> canvas.state == 1);
		Phone.press('1');
		Phone.waitFor("SOUND OFF", 2000, () -> !game.soundOn && "SOUND OFF".equals(Phone.get(canvas, "message")));
		Phone.press('1');
		Phone.waitFor("SOUND ON", 2000, () -> game.soundOn && "SOUND ON".equals(Phone.get(canvas, "message")));
		// The thread is kept before # is pressed, so the test can join the very thread that ran
		// this game.
		Thread thread = game.gra;
		Phone.press(Phone.POUND);
		Phone.waitForScreen(MenuScreen.class);
		assertEquals(GameMain.MENU, game.stanGry);
		thread.join(2000);
		assertFalse("the game loop has ended", thread.isAlive());
	}

	/** An enemy walking left in the top tunnel, two cells right of the hero, who faces it. */
	private static GamePlayCanvas enemyAhead() throws Exception {
		GamePlayCanvas canvas = Phone.newGame();
		Phone.withoutEnemies(canvas, () -> {
			Phone.place(canvas, 1, 2, 40, 0, 2, -1);
		});
		return canvas;
	}

	@Test
	public void pumpedEnemyPopsAndScores() throws Exception {
		GamePlayCanvas canvas = enemyAhead();
		byte[] state = Phone.get(canvas, "enemyState");
		// keyDown without keyUp keeps the pump going across both waits. The finally block releases
		// the key, so a failed wait does not leave 5 held for the next test in this shared game.
		Phone.keyDown('5');
		try {
			Phone.waitFor("the harpoon to catch the enemy", 3000, () -> state[1] == 5);
			Phone.waitFor("the floating 200", 5000, () -> "200".equals(canvas.floatTexts[0]));
		} finally {
			Phone.keyUp('5');
		}
		assertEquals(-1, state[1]);
		assertEquals(200, (int) Phone.get(canvas, "score"));
		assertEquals(2, (byte) Phone.get(canvas, "enemiesLeft"));
		assertEquals(3, (byte) Phone.get(canvas, "lives"));
	}

	@Test
	public void caughtEnemyLeftAloneShrinksBackAndWalks() throws Exception {
		GamePlayCanvas canvas = enemyAhead();
		byte[] state = Phone.get(canvas, "enemyState");
		short[] x = Phone.get(canvas, "enemyX");
		// Here 5 is let go as soon as the enemy is caught, so the enemy is never pumped further.
		Phone.hold('5', "the harpoon to catch the enemy", () -> state[1] == 5);
		short caughtAt = x[1];
		Thread.sleep(1000);
		// A full second later the enemy is still held and has not moved.
		assertEquals("still caught", 5, state[1]);
		assertEquals(caughtAt, x[1]);
		Phone.waitFor("the enemy to recover", 5000, () -> state[1] == 2);
		Phone.waitFor("the enemy to walk", 3000, () -> x[1] != caughtAt);
		assertEquals(0, (int) Phone.get(canvas, "score"));
		assertEquals(3, (byte) Phone.get(canvas, "enemiesLeft"));
	}

	/** The level, lives and score of the saved game. */
	static int[] save() throws Exception {
		// The store is opened without create, so a missing save throws. Exactly one record is
		// expected, and it is read as level index, lives and score, the order writeSave also uses.
		RecordStore store = RecordStore.openRecordStore(GameMain.NAZWA_KONT, false);
		try {
			assertEquals(1, store.getNumRecords());
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
			return new int[] {in.readInt(), in.readInt(), in.readInt()};
		} finally {
			store.closeRecordStore();
		}
	}
}
