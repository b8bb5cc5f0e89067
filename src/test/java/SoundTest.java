/*
 * Follows the MIDlet's player field as sound is switched with key 1. Switching off closes the
 * intro and keeps a game from making any new player. Switching back on starts a new intro, which a
 * game then closes for a MIDI player of its own. The playing helper counts a player as sounding
 * only when it is started and its sequencer runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound through the host's MIDI player, on the silent device of stubs/asound.conf. */
public class SoundTest {
	private static GameMain game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
	}

	@Test
	public void soundPlaysOnlyWhileSwitchedOn() throws Exception {
		Player intro = Phone.get(game, "player");
		Phone.waitFor("the intro to play", 5000, () -> playing(intro));
		Phone.press('1');
		Phone.waitFor("the intro to stop", 3000, () -> intro.getState() == Player.CLOSED);
		assertFalse(playing(intro));

		treasure();
		// The player field still holds the closed intro, so no new player was made while sound was
		// off.
		assertSame("nothing starts with sound off", intro, Phone.get(game, "player"));
		Phone.toMenu();
		assertSame(intro, Phone.get(game, "player"));

		Phone.press('1');
		Phone.waitFor("the intro again", 5000, () -> Phone.get(game, "player") != intro && playing(Phone.get(game, "player")));
		Player again = Phone.get(game, "player");
		treasure();
		assertEquals("the game stops the intro", Player.CLOSED, again.getState());
		Player picked = Phone.get(game, "player");
		assertNotSame(again, picked);
		// The player the game picks is the host's MidiAudioPlayer class.
		assertTrue(picked.getClass().getName().endsWith("MidiAudioPlayer"));
		assertTrue("its sequence opened on the device", ((Sequencer) Phone.get(picked, "sequencer")).isOpen());
		Phone.toMenu();
	}

	/** Starts a game and picks up a treasure one cell below the hero. */
	private static void treasure() throws Exception {
		GamePlayCanvas canvas = Phone.newGame();
		short[] y = Phone.get(canvas, "enemyY");
		// The test expects this cell, one below the hero's start, to give 100 points.
		Phone.withoutEnemies(canvas, () -> {
			((byte[][]) Phone.get(canvas, "map"))[1][0] = 28;
		});
		Phone.hold('8', "the treasure", () -> y[0] == 17);
		assertEquals(100, (int) Phone.get(canvas, "score"));
	}

	private static boolean playing(Player player) throws Exception {
		Sequencer sequencer = player == null ? null : Phone.get(player, "sequencer");
		return sequencer != null && player.getState() == Player.STARTED && sequencer.isRunning();
	}
}
