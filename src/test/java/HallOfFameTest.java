/*
 * Checks the Hall of Fame against records written straight into its record store, each an int
 * score followed by a UTF name. The table shows the six best, highest first, and the store is cut
 * back to six. A score above the lowest of the six asks for a name, and a score equal to it does
 * not.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Hall of Fame: the table of the six best and the name entry after a game. */
public class HallOfFameTest {
	private static final String STORE = "digdug314";

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void listsTheSixBestHighestFirstAndKeepsOnlyThem() throws Exception {
		scores(300, 100, 800, 500, 200, 700, 400, 600);
		Phone.open(3);
		Phone.waitForScreen(HighScoreScreen.class);
		assertArrayEquals(new String[] {"P800 - 800", "P700 - 700", "P600 - 600", "P500 - 500", "P400 - 400", "P300 - 300"},
				(String[]) Phone.get(Phone.screen(), "savedEntries"));
		// Eight records went in, so the two lowest, 200 and 100, are no longer in the store.
		assertEquals(6, count());
		Phone.toMenu();
	}

	@Test
	public void aScoreThatBeatsTheLowestAsksForANameAndTakesItsPlace() throws Exception {
		scores(600, 500, 400, 300, 200, 100);
		HighScoreScreen screen = Phone.loseLastLife(350);
		assertEquals("name entry", 0, (byte) Phone.get(screen, "state"));
		// This key sequence followed by 5 enters the name AC#. 350 lands between 400 and 300, and
		// 100 drops off the end.
		for (char key : "86886248".toCharArray()) Phone.press(key);
		Phone.press('5');
		Phone.waitFor("the table", 3000, () -> (byte) Phone.get(screen, "state") == 1);
		assertArrayEquals(new String[] {"P600 - 600", "P500 - 500", "P400 - 400", "AC# - 350", "P300 - 300", "P200 - 200"},
				(String[]) Phone.get(screen, "savedEntries"));
		assertEquals(6, count());
		Phone.press('0');
		Phone.waitForScreen(MenuScreen.class);
	}

	@Test
	public void aScoreThatDoesNotBeatItGoesStraightToTheTable() throws Exception {
		scores(600, 500, 400, 300, 200, 100);
		HighScoreScreen screen = Phone.loseLastLife(100);
		// 100 only equals the lowest entry, which is not enough: there is no name entry, and the
		// old P100 keeps sixth place.
		assertEquals("the table", 1, (byte) Phone.get(screen, "state"));
		assertEquals("P100 - 100", ((String[]) Phone.get(screen, "savedEntries"))[5]);
		assertEquals(6, count());
		Phone.press('7');
		Phone.waitForScreen(MenuScreen.class);
	}

	/** Replaces the stored scores with these, each under the name P and its score. */
	private static void scores(int... scores) throws Exception {
		Phone.Record[] records = new Phone.Record[scores.length];
		for (int i = 0; i < scores.length; i++) {
			int score = scores[i];
			records[i] = out -> {
				out.writeInt(score);
				out.writeUTF("P" + score);
			};
		}
		Phone.refill(STORE, records);
	}

	private static int count() throws Exception {
		RecordStore store = RecordStore.openRecordStore(STORE, false);
		try {
			return store.getNumRecords();
		} finally {
			store.closeRecordStore();
		}
	}
}
