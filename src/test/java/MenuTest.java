/*
 * Checks the menu reached after the splash screens, its sliding and wrapping keys, the sound
 * toggle and the scrolling of the info screen. The first screen, item and state are captured right
 * after start, because later tests slide the menu and JUnit gives the tests no fixed order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the sliding menu and the info screen. */
public class MenuTest {
	private static GameMain game;
	private static Object firstScreen;
	private static byte firstItem, firstState;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
		firstScreen = Phone.screen();
		firstItem = game.menuPosition;
		firstState = game.stanGry;
	}

	@Test
	public void splashScreensLeadToTheMenuOnItsFirstItem() throws Exception {
		assertTrue(firstScreen instanceof MenuScreen);
		assertEquals(0, firstItem);
		assertEquals(GameMain.MENU, firstState);
	}

	@Test
	public void keysSlideWrapAndToggleSound() throws Exception {
		Phone.slideTo(0);
		// From item 0, key 6 wraps back to the last item, 4. Key 4 then wraps forward to 0 and
		// steps on to 1, the info item that 5 opens.
		slide('6', 4);
		slide('4', 0);
		slide('4', 1);
		Phone.press('1');
		Phone.waitFor("sound off", 2000, () -> !game.soundOn);
		Phone.press('1');
		Phone.waitFor("sound on", 2000, () -> game.soundOn);
		Phone.press('5');
		Phone.waitForScreen(InfoScreen.class);
	}

	private static void slide(char key, int to) throws Exception {
		int from = game.menuPosition;
		Phone.press(key);
		Phone.waitFor("the menu to slide from " + from + " to " + to, 5000, () -> game.menuPosition == to);
	}

	@Test
	public void infoScrollsToTheEndOfTheTextAndBack() throws Exception {
		Phone.open(1);
		Phone.waitForScreen(InfoScreen.class);
		InfoScreen info = (InfoScreen) Phone.screen();
		// Key 8 scrolls down, which makes scrollY smaller. Each loop ends when a press no longer
		// moves the text.
		int top = Phone.get(info, "scrollY");
		while (scroll(info, '8')) ;
		int end = Phone.get(info, "scrollY");
		int lines = Phone.get(info, "lineCount"), lineHeight = Phone.get(info, "lineHeight");
		assertTrue("scrolled down", end < top);
		assertTrue("the last line is in view", end + lines * lineHeight < (Integer) Phone.get(info, "visibleBottom"));
		while (scroll(info, '2')) ;
		assertEquals(top, (int) Phone.get(info, "scrollY"));
		Phone.press('0');
		Phone.waitForScreen(MenuScreen.class);
	}

	/** Presses a key once and tells whether the text moved. */
	private static boolean scroll(InfoScreen info, char key) throws Exception {
		int before = Phone.get(info, "scrollY");
		Phone.press(key);
		// waitFor reports its timeout through fail, so the AssertionError caught below only means
		// the press moved nothing within 300 ms.
		try {
			Phone.waitFor("a scroll", 300, () -> (int) Phone.get(info, "scrollY") != before);
			return true;
		} catch (AssertionError stopped) {
			return false;
		}
	}
}
