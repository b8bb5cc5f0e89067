import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The test harness: runs the real MIDlet in MicroEmulator's headless host (one per JVM, record
 * stores in memory) and drives it with the phone's keys, as a player would.
 */
public final class Phone {
	/**
	 * The MIDP key codes of * and #; the digit keys are their characters, '0' to '9'.
	 */
	public static final int STAR = 42, POUND = 35;
	private static GameMain game;

	private Phone() {
	}

	/** Starts GameMain once per JVM and waits until the two splash screens have passed. */
	public static synchronized GameMain start() throws Exception {
		// Only the first call starts the host; later calls, from any test class, get the same
		// MIDlet.
		if (game == null) {
			Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "GameMain"}), "host");
			// A daemon, so the host thread does not keep the JVM alive after the tests.
			host.setDaemon(true);
			host.start();
			waitFor("the menu after the splash screens", 30000, () -> screen() instanceof MenuScreen);
			game = (GameMain) MIDletBridge.getCurrentMIDlet();
		}
		return game;
	}

	public static Displayable screen() {
		// Null until the host has a MIDlet and a display, so waiting conditions see no screen yet.
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		DisplayAccess display = access == null ? null : access.getDisplayAccess();
		return display == null ? null : display.getCurrent();
	}

	public static void keyDown(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	public static void keyUp(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	public static void press(int key) {
		keyDown(key);
		keyUp(key);
	}

	/** Holds a key down until the condition holds, then lets it go. */
	public static void hold(int key, String what, Callable<Boolean> until) throws Exception {
		keyDown(key);
		try {
			waitFor(what, 10000, until);
		} finally {
			keyUp(key);
		}
	}

	public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 5 ms; fail throws an AssertionError, which MenuTest.scroll catches to tell a
		// stop.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	public static void waitForScreen(Class<?> type) throws Exception {
		waitFor(type.getName(), 15000, () -> type.isInstance(screen()));
	}

	/** Goes back to the menu from any screen, the way a player would. */
	public static void toMenu() throws Exception {
		Displayable now = screen();
		// A name entry still open is confirmed first with 5.
		if (now instanceof HighScoreScreen && (Byte) get(now, "state") == 0) press('5');
		// In a game # leaves; every other screen leaves with 0.
		if (!(now instanceof MenuScreen)) press(now instanceof GamePlayCanvas ? POUND : '0');
		waitForScreen(MenuScreen.class);
	}

	/** Slides the menu with 4 to the given item and opens it with 5. */
	public static void open(int item) throws Exception {
		// Items: 0 new game, 1 info, 2 continue, 3 Hall of Fame, 4 exit.
		slideTo(item);
		press('5');
	}

	public static void slideTo(int item) throws Exception {
		toMenu();
		// 4 moves to the next item and wraps from 4 to 0, so the loop reaches any of the five
		// items.
		while (game.menuPosition != item) {
			byte from = game.menuPosition;
			press('4');
			// Each press waits until the item has changed, so the next press starts from the new
			// item.
			waitFor("the menu to slide", 5000, () -> game.menuPosition != from);
		}
	}

	/** Starts a new game from the menu and waits until level 1 is played. */
	public static GamePlayCanvas newGame() throws Exception {
		open(0);
		return playing();
	}

	public static GamePlayCanvas playing() throws Exception {
		waitForScreen(GamePlayCanvas.class);
		// ekranGra is the canvas the game plays on; state 1 is a level in play.
		GamePlayCanvas canvas = game.ekranGra;
		waitFor("the level to start", 5000, () -> canvas.state == 1);
		return canvas;
	}

	/**
	 * Pauses with *, takes every enemy out of the level (slot 0 stays the hero), lets the test place
	 * its own actors while nothing moves, and resumes with *.
	 */
	public static void withoutEnemies(GamePlayCanvas canvas, Setup setup) throws Exception {
		press(STAR);
		// State 6 is the pause.
		waitFor("the pause", 2000, () -> canvas.state == 6 && !(Boolean) get(canvas, "pauseFramePending"));
		Thread.sleep(50); // the one frame drawn on pausing ends
		byte[] state = get(canvas, "enemyState");
		// Slot 0 is the hero. -1 marks a slot empty, the state a popped enemy ends in. Field.get
		// hands back the canvas's own array, so these writes reach the game.
		for (int i = 1; i < state.length; i++) state[i] = -1;
		setup.run();
		press(STAR);
		waitFor("the game to go on", 2000, () -> canvas.state == 1);
	}

	public interface Setup {
		void run() throws Exception;
	}

	/** Puts an actor into a slot, as spawnEnemy does. */
	public static void place(GamePlayCanvas canvas, int slot, int state, int x, int y, int dir, int timer) throws Exception {
		((byte[]) get(canvas, "enemyState"))[slot] = (byte) state;
		((short[]) get(canvas, "enemyX"))[slot] = (short) x;
		((short[]) get(canvas, "enemyY"))[slot] = (short) y;
		((byte[]) get(canvas, "enemyDir"))[slot] = (byte) dir;
		((byte[]) get(canvas, "enemyTimer"))[slot] = (byte) timer;
	}

	/** Moves the hero onto a cell while the game is paused. */
	public static void putHero(GamePlayCanvas canvas, int col, int row) throws Exception {
		((short[]) get(canvas, "enemyX"))[0] = (short) (col * 17);
		((short[]) get(canvas, "enemyY"))[0] = (short) (row * 17);
		set(canvas, "targetCol", (short) col);
		set(canvas, "targetRow", (short) row);
	}

	/** A game on its last life whose hero an enemy touches: GAME OVER, then the Hall of Fame. */
	public static HighScoreScreen loseLastLife(int score) throws Exception {
		GamePlayCanvas canvas = newGame();
		withoutEnemies(canvas, () -> {
			set(canvas, "lives", (byte) 1);
			set(canvas, "score", score);
			// A walking enemy, state 2, at 0, 0, where the hero of a new game stands.
			place(canvas, 1, 2, 0, 0, -1, -1);
		});
		waitFor("GAME OVER", 5000, () -> "GAME OVER".equals(get(canvas, "message")));
		waitForScreen(HighScoreScreen.class);
		return (HighScoreScreen) screen();
	}

	/** Empties a record store and fills it with these records, each written by the test. */
	public static void refill(String name, Record... records) throws Exception {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException none) {
			// nothing stored yet
		}
		// Created afresh, since the store was just deleted; records are added in the order given.
		RecordStore store = RecordStore.openRecordStore(name, true);
		for (Record record : records) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			record.write(new DataOutputStream(bytes));
			store.addRecord(bytes.toByteArray(), 0, bytes.size());
		}
		store.closeRecordStore();
	}

	public interface Record {
		void write(DataOutputStream out) throws Exception;
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object owner, String name) throws Exception {
		// The cast is unchecked: a wrong target type fails at the caller with a
		// ClassCastException.
		return (T) field(owner, name).get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		// getDeclaredField sees one class only, so the search climbs the superclasses;
		// setAccessible opens private fields.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
