/*
 * Shows the high-score table and, when a finished game's score qualifies, a three-letter name
 * entry first. Scores persist in an RMS record store with one record per score: an int followed by
 * a UTF name. ScoreComparator orders these records by the int. The owner must call updateFrame
 * after construction; it picks entry mode (state 0) or table mode (state 1) and draws into an
 * off-screen buffer that paint copies to the screen. When the name is confirmed, saving, reloading
 * and trimming the store all happen together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//ekran Hall of Fame: lista wyników & wpisywanie nowego
public final class HighScoreScreen extends Canvas {
	private GameMain game;
	
	/**
	 * Index 0 is a space, so a fresh name of all zeros reads as three spaces, which currentName
	 * turns into "no name".
	 */
	private String charset = " ABCDEFGHIJKLMNOPQRSTUWVXYZ0123456789.,\'?!\"-()@/:_;+&*=<>$[]{}\\~^#";
	/**
	 * Cached as a byte; all letter arithmetic wraps modulo this value.
	 */
	private final byte charsetLength = (byte)charset.length();

	private int score = 0;
	/**
	 * Holds at most six formatted lines "name - score", filled by loadScores in descending score
	 * order; savedCount tells how many are valid.
	 */
	private String[] savedEntries = new String[6];
	
	/**
	 * Indices into charset, one per name position; only the first three are read or edited, since
	 * cursor cycles over 0..2.
	 */
	private int[] letters = new int[] {0,0,0,0,0};
	private byte savedCount = 0;
	/**
	 * -1 before updateFrame, 0 while entering a name, 1 while the table is shown; paint and
	 * handleKey branch on it.
	 */
	private byte state = -1;
	private byte cursor = 0; 
	
	private RecordStore store;
	
	/**
	 * Screen-sized off-screen image; the draw methods render into it through bufferGraphics and
	 * paint only copies it, so a table drawn once stays visible across repaints.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	
	public HighScoreScreen(GameMain gmain, int points) {
		System.gc();
		game = gmain;
		score = points;
		// Sized from the overridden getWidth/getHeight, that is GameMain.X and GameMain.Y, not
		// from the device canvas.
		buffer = Image.createImage(this.getWidth(),this.getHeight());
		bufferGraphics =  buffer.getGraphics();
		this.setFullScreenMode(true);
		repaint();
		serviceRepaints();
	}
	
	public final void updateFrame() {
		boolean loadOnly = true;
		
		// Only positive scores can be entered; zero or a negative score (the menu passes -1) goes
		// straight to the table.
		if (score > 0 && isHighScore()) {
			loadOnly = false;
			state = 0;
			drawEntryScreen(bufferGraphics);
		}
		
		if (loadOnly) {
			loadScores();
			drawScoresScreen(bufferGraphics);
		}
		
		repaint();
	}
	
	
	/**
	 * Opens the store, creating it if absent, and sorts records ascending so the first id is the
	 * lowest score. The score qualifies unless the table holds exactly six records and that lowest
	 * score is equal to or higher than it, so a tie does not qualify. Any exception leaves the
	 * result true.
	 */
	private boolean isHighScore() {
		boolean result = true;
		
		if (score > 0) {
			try {
				store = RecordStore.openRecordStore("digdug314", true);
				RecordEnumeration e;
				
				if ((e = store.enumerateRecords(null, new ScoreComparator(false), true)).numRecords() == 6) {
					int id = e.nextRecordId();
					byte [] r = store.getRecord(id);
					int minscore;
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(r));
					minscore = dis.readInt();
					if (minscore >= score) result = false;				
				}
				
				store.closeRecordStore();				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return result;
		
	}
	
	/**
	 * Appends writeInt(score) then writeUTF(name); the int must come first because ScoreComparator
	 * and the readers parse it first. Nonpositive scores are not stored, and failures are only
	 * printed.
	 */
	private void saveScore(int sc, String name) {
		if (sc > 0) {
			try {
				if (name == null) name = "no name";
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
				dos.writeInt(sc);
				dos.writeUTF(name);
				
				byte[] data = baos.toByteArray();
				baos.close();
				dos.close();
			
				store = RecordStore.openRecordStore("digdug314", true);
				store.addRecord(data, 0, data.length);
				store.closeRecordStore();		
			} catch (Exception ex) {
				ex.printStackTrace();
			}		
		}
	}
	
	
	private void loadScores() {
		// Set before reading, so the screen switches to table mode even if the store cannot be
		// opened.
		state = 1;
		
		try {
			store = RecordStore.openRecordStore("digdug314", true);
			RecordEnumeration e = store.enumerateRecords(null, new ScoreComparator(true), true);
			
			// Walking forwards through the descending enumeration yields the highest scores first.
			while (e.hasNextElement() && savedCount < 6) {
				int id  = e.nextRecordId();
				byte [] save = store.getRecord(id);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(save));
				int sc = dis.readInt();
				String name = dis.readUTF();
				
				// Example: a record with 1500 and "ABC" becomes "ABC - 1500".
				savedEntries[savedCount++] = name+" - "+sc;
			}
			
			boolean remove = true;
			
			// A fresh ascending enumeration is built each pass, so its first element is always the
			// current lowest score; deleting it one at a time stops at exactly six records.
			while (remove) {
				RecordEnumeration r;
				
				if ((r = store.enumerateRecords(null, new ScoreComparator(false), false)).numRecords() > 6) {
					if (r.hasNextElement()) {
						int id  = r.nextRecordId();
						store.deleteRecord(id);
					}
				}
				else remove = false;
			}
			
			store.closeRecordStore();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Adding charsetLength before the modulo also wraps small negative positions, e.g. -1 gives
	 * the last character of charset.
	 */
	private char letterAt(int pos) {
		return charset.charAt((pos+charsetLength)%charsetLength);
	}
	/**
	 * Builds the name from the first three letters only; three spaces become "no name", so no
	 * blank name is saved from here.
	 */
	private String currentName() {
		String result = "";
		
		for (byte i=0; i<3; i++) 
			result += letterAt(letters[i]);
		
		if (result.compareTo("   ") == 0) 
			return "no name";
		
		return result;
	}
	
	
	private void drawEntryScreen(Graphics g) {
		g.setClip(0,0,this.getWidth(),this.getHeight());
		g.drawImage(game.menu, 0, 0, Graphics.TOP|Graphics.LEFT);
		
		g.setClip(11,12,getWidth()-22,getHeight()-21);
		g.drawImage(game.panel, 13, 14, Graphics.TOP|Graphics.LEFT);
	    g.setColor(0x2acb2e);
	    g.drawRect(12 ,13 ,getWidth()-25 ,getHeight()-24);
	    g.drawRect(11 ,12 ,getWidth()-23 ,getHeight()-22);

	    g.setColor(0x000000);
	    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	    g.setFont(f);
	    g.drawString("Scores", 14, 15, Graphics.TOP|Graphics.LEFT);
	    
	    f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	    g.setFont(f);
	    g.drawString("Enter name:", 14, 35, Graphics.TOP|Graphics.LEFT);
	    
	    f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	    g.setFont(f);
	    
		// Boxes sit at x = 24, 54 and 84; the one under the cursor gets an extra red frame one
		// pixel outside its 20x20 box.
		for (byte i=0; i<3; ++i) {
			int x = 24 + i*30;
			
			if (i == cursor) {
				g.setColor(0xff0000);
				g.drawRect(x-1, 56, 22, 22);
			} else g.setColor(0x2acb2e);
	    	g.drawRect(x, 57, 20, 20);
	    	
	    	g.setColor(0x000000);
	    	if (i < letters.length)
	    		g.drawString(""+letterAt(letters[i]), x+10, 67-f.getHeight()/2, Graphics.TOP|Graphics.HCENTER);
		}
		
	    f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	    g.setFont(f);
	    g.drawString("Change lett: 2, 8", 14, 85, Graphics.TOP|Graphics.LEFT);
	    g.drawString("Change pos: 4, 6", 14, 85+f.getHeight()+2, Graphics.TOP|Graphics.LEFT);
	    g.drawString("Save: 5", 14, 85+2*f.getHeight()+4, Graphics.TOP|Graphics.LEFT);
	}
	
	
	private void drawScoresScreen(Graphics g) {
		g.setClip(0,0,this.getWidth(),this.getHeight());
		g.drawImage(game.menu, 0, 0, Graphics.TOP|Graphics.LEFT);
		
		g.setClip(11,12,getWidth()-22,getHeight()-21);
		g.drawImage(game.panel, 13, 14, Graphics.TOP|Graphics.LEFT);
	    g.setColor(0x2acb2e);
	    g.drawRect(12 ,13 ,getWidth()-25 ,getHeight()-24);
	    g.drawRect(11 ,12 ,getWidth()-23 ,getHeight()-22);

	    g.setColor(0x000000);
	    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	    g.setFont(f);
	    g.drawString("Scores", 14, 15, Graphics.TOP|Graphics.LEFT);
	    
	    f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	    g.setFont(f);
	    
	    String entry = null;
		// Always draws six rows; rows past savedCount show "<empty>".
		for (byte i=0; i<6; ++i) {
			entry = (i!=9?" ":"")+(i+1)+". ";
			entry = (i < savedCount) ? entry+savedEntries[i] : entry+"<empty>";
			
	    	g.drawString(entry, 17, 40+15*i, Graphics.TOP|Graphics.LEFT);
		}

	}
	
	public final void paint(Graphics g) {
		// Redrawn on every paint in entry mode so letter and cursor changes from handleKey reach
		// the buffer; in table mode the buffer stays as drawn.
		if (state == 0) drawEntryScreen(bufferGraphics);
		
		g.setClip(0,0,this.getWidth(),this.getHeight());
		g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
		// The mute icon is drawn over the buffer, not into it, so toggling sound needs no buffer
		// redraw.
		if (!game.soundOn) g.drawImage(game.mute, this.getWidth() - game.mute.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
	}
	
	public final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}
	public final void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}
	
	private void handleKey(int keyCode) {		
		// Sound toggling works in every state and changes nothing else on screen.
		if (keyCode == Canvas.KEY_NUM1) {
			game.soundOn = !game.soundOn;
			
			if (game.soundOn) game.grajDzwiek(GameMain.INTRO);
			else game.dzwiekStop();				
		}
		
		else if (state == 1) game.startMenu();
		else {
		// Up/2 and down/8 step the current letter backwards or forwards through charset with
		// wraparound, e.g. index 0 stepped up becomes charsetLength-1; left/4 and right/6 move the
		// cursor cyclically over positions 0..2.
		int action = this.getGameAction(keyCode);		
					
			if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2)
				letters[cursor] = ((letters[cursor]+charsetLength-1)%charsetLength);
			else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
				letters[cursor] = ((letters[cursor]+1)%charsetLength);
			else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
				cursor = (byte)((cursor+3-1)%3);
			else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
				cursor = (byte)((cursor+1)%3);
			else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				// Switches to table mode before saving, so the next key returns to the menu;
				// loadScores then reads the new record and trims the store to six.
				state = 1;
				saveScore(score, currentName());
				loadScores();
				drawScoresScreen(bufferGraphics);
			}
		}

		repaint();	
	}
	/**
	 * These fixed GameMain sizes replace the canvas size for all layout here.
	 */
	public final int getWidth() {return GameMain.X;}
	public final int getHeight() {return GameMain.Y;}
}
