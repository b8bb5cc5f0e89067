/*
 * Drives the running game to each of its ends and checks what follows: game over leads to the Hall
 * of Fame, a cleared level starts and saves the next one, clearing level index 9 ends in VICTORY,
 * and continue resumes the saved record. All tests share the one MIDlet that Phone.start launches,
 * and each new game or continue goes back to the menu first through Phone.open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** How a game ends or goes on: game over, the next level, victory and the saved game. */
public class EndTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void lastLifeEndsInGameOverAndTheHallOfFame() throws Exception {
		HighScoreScreen table = Phone.loseLastLife(150);
		assertEquals(150, (int) Phone.get(table, "score"));
		Phone.press('5');
		// Pressing 5 with no letters typed confirms the entry at once; state 1 is the table, which
		// then lists the score under the name no name.
		Phone.waitFor("the table", 3000, () -> (byte) Phone.get(table, "state") == 1);
		assertTrue("three blank letters", Arrays.asList((String[]) Phone.get(table, "savedEntries")).contains("no name - 150"));
		Phone.toMenu();
	}

	/** Lets the level's last enemy pop in the next frame. */
	private static void lastEnemyPops(GamePlayCanvas canvas) throws Exception {
		Phone.withoutEnemies(canvas, () -> {
			// With enemiesLeft at 1, the pop of slot 1 is the level's last, and that is what ends
			// the level.
			Phone.set(canvas, "enemiesLeft", (byte) 1);
			Phone.place(canvas, 1, 5, 85, 51, 0, 12);
		});
	}

	@Test
	public void clearingALevelStartsAndSavesTheNext() throws Exception {
		GamePlayCanvas canvas = Phone.newGame();
		lastEnemyPops(canvas);
		Phone.waitFor("NEXT LEVEL!", 3000, () -> "NEXT LEVEL!".equals(Phone.get(canvas, "message")));
		Phone.waitFor("level 2", 5000, () -> (byte) Phone.get(canvas, "level") == 1 && canvas.state == 1);
		// The save now holds level index 1, the 3 lives kept and 200, the points of the popped
		// enemy.
		assertArrayEquals(new int[] {1, 3, 200}, PlayTest.save());
		assertEquals(GameMain.levels[1][2], (byte) Phone.get(canvas, "enemiesLeft"));
	}

	@Test
	public void clearingTheLastLevelIsVictory() throws Exception {
		writeSave(9, 2, 5000);
		Phone.open(2);
		GamePlayCanvas canvas = Phone.playing();
		assertEquals(9, (byte) Phone.get(canvas, "level"));
		lastEnemyPops(canvas);
		Phone.waitFor("VICTORY!", 3000, () -> "VICTORY!".equals(Phone.get(canvas, "message")));
		Phone.waitForScreen(HighScoreScreen.class);
		assertEquals(5200, (int) Phone.get(Phone.screen(), "score"));
		Phone.toMenu();
	}

	@Test
	public void continueResumesTheSavedGameOrStartsAnew() throws Exception {
		writeSave(4, 2, 1234);
		assertArrayEquals(new int[] {4, 2, 1234}, continued());
		writeSave(10, 2, 1234);
		// 10 lies past level index 9, the last, so continue ignores the record and starts the way
		// a new game does: 0, 3 and 0.
		assertArrayEquals("a level past the last", new int[] {0, 3, 0}, continued());
		RecordStore.deleteRecordStore(GameMain.NAZWA_KONT);
		assertArrayEquals("no save", new int[] {0, 3, 0}, continued());
	}

	/** Picks continue in the menu and tells the level, lives and score it starts with. */
	private static int[] continued() throws Exception {
		Phone.open(2);
		GamePlayCanvas canvas = Phone.playing();
		int[] started = {(byte) Phone.get(canvas, "level"), (byte) Phone.get(canvas, "lives"), (int) Phone.get(canvas, "score")};
		Phone.toMenu();
		return started;
	}

	/** Replaces the saved game as startLevel writes it: level, lives and score. */
	private static void writeSave(int level, int lives, int score) throws Exception {
		Phone.refill(GameMain.NAZWA_KONT, out -> {
			out.writeInt(level);
			out.writeInt(lives);
			out.writeInt(score);
		});
	}
}
