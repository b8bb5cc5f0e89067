import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's exit, in a JVM of its own: it ends the MIDlet for good. */
public class ExitTest {
	@Test
	public void exitItemDestroysTheMIDlet() throws Exception {
		// Phone.start keeps this one MIDlet for the whole JVM, so once it is destroyed no other
		// test could run in this JVM.
		GameMain game = Phone.start();
		Player intro = Phone.get(game, "player");
		Phone.open(4);
		Phone.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
		// The intro's player is closed along with the MIDlet.
		assertEquals(Player.CLOSED, intro.getState());
		// the host shows nothing or its own launcher list, no longer one of the game's canvases
		assertFalse(Phone.screen() instanceof Canvas);
	}
}
