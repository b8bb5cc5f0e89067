/*
 * Shows a scrollable, word-wrapped game description on the shared menu background. paint wraps the
 * text into lines no wider than textWidth, treats '%' as a forced line break and records
 * lineCount. handleKey uses that count to limit scrolling. Up and down scroll by five pixels, 1
 * toggles sound, and any other key returns to the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//ekran informacji o grze
public final class InfoScreen extends Canvas {
	private GameMain game; //uchwyt do main classy
	/**
	 * '%' marks a line break for paint; "%%" yields an empty line.
	 */
	private String text = "When the dragon was a little dragon-child, evil people killed his family. But he has grown up and wants to take revenge (also to grab an  opportunity to collect some gold and other valuables - it\u2019s common knowledge that not only dragons like it). He uses unconventional and very effective weapon... bicycle pump :)%"
		+ "%Controlls:%%Moving: joystick (or keys 2,4,6,8)%Pumping: 5 or SELECT%Exit to menu: # (pound)%Sound On/Off: 1%Pause: * (star)";
	/**
	 * scrollY is the y of the first line; it starts at startY and scrolling only moves it up from
	 * there.
	 */
	private int startY = 16, textLength = text.length(), textX = 18, scrollY = startY, textWidth = 0, lineCount = 0, visibleBottom = 0, lineHeight = 0;
	
	public InfoScreen (GameMain gmain) {
		System.gc(); //uruchomienie garbage collecting'a -> ma zwolnic pamiec
		game = gmain;
		lineHeight = game.tekstFont.getHeight()+1;
		
		// Leaves an 18-pixel margin on each side, matching textX.
		textWidth = this.getWidth()-36;
		// Equals getHeight()-14, the lower edge of the text clip.
		visibleBottom = this.getHeight()-28+14;
		
		this.setFullScreenMode(true); 
		repaint();
		serviceRepaints(); //repaint od razu!!
	}
	
	public final void paint(Graphics g) {
		//wyczyszczenie ekranu i rysowanie tła
		g.setClip(0,0,this.getWidth(),this.getHeight());
		g.drawImage(game.menu, 0, 0, Graphics.TOP|Graphics.LEFT);
		g.setClip(11,12,getWidth()-22,getHeight()-21);
		g.drawImage(game.panel, 13, 14, Graphics.TOP|Graphics.LEFT);
	    g.setColor(0x2acb2e);
	    g.drawRect(12 ,13 ,getWidth()-25 ,getHeight()-24);
	    g.drawRect(11 ,12 ,getWidth()-23 ,getHeight()-22);

		g.setColor(0x000000);
		g.setFont(game.tekstFont);

		// liniabegin is the start of the current line, w the last break point known to fit, and
		// linianum the number of lines drawn so far.
		int liniabegin=0, linianum=0, liniaend=0, i=0, w=0;
		g.setClip(13,14,game.panel.getWidth(),game.panel.getHeight());
		g.setClip(textX,startY,textWidth,visibleBottom-startY);
		
		for (i=0; i<textLength; ++i) {
	    	if (text.charAt(i)=='\n' && game.tekstFont.stringWidth(text.substring(liniabegin, i)) <= textWidth) {
				liniaend = i;
				g.drawString(text.substring(liniabegin, liniaend), textX, scrollY+linianum*lineHeight, Graphics.TOP|Graphics.LEFT);
				liniabegin=liniaend; //nowa linia
				linianum++; //zmienic rysowanymi liniami
			} else if (text.charAt(i)==' ' || i==textLength-1 || text.charAt(i)=='%') {
				liniaend=i;
				if (game.tekstFont.stringWidth(text.substring(liniabegin, liniaend)) > textWidth) { //gdy szerokosc tekstu od liniabegin do liniaend jest wieksze niz szerokosc pola tekstu
					liniaend=w;
					i=w;
					g.drawString(text.substring(liniabegin, liniaend), textX, scrollY+linianum*lineHeight, Graphics.TOP|Graphics.LEFT);
					linianum++;
					liniabegin=liniaend;
					liniabegin++;
				} else if (text.charAt(i)=='%') {
					w=liniaend;
					g.drawString(text.substring(liniabegin, liniaend), textX, scrollY+linianum*lineHeight, Graphics.TOP|Graphics.LEFT);
					linianum++;
					liniabegin=liniaend;
					liniabegin++;
			    } else w=liniaend;
			}
	    }

		lineCount = linianum;
		
	    // Draws the remainder that never reached a break and counts it as a line.
	    if (liniabegin <= textLength-1) {
	    	g.drawString(text.substring(liniabegin, textLength), textX, scrollY+linianum*lineHeight, Graphics.TOP|Graphics.LEFT);
	    	++lineCount;
	    }
	    
	    if (!game.soundOn) {
	    	short x = (short)(this.getWidth()-game.mute.getWidth());
	    	g.setClip(x, 0, game.mute.getWidth(), game.mute.getHeight());
	    	g.drawImage(game.mute, x, 0, Graphics.TOP|Graphics.LEFT);
	    }	    
	}
	
	private void handleKey(int keyCode) {
		int action;
		
		if (keyCode == Canvas.KEY_NUM1) {
			game.soundOn = !game.soundOn;			
			if (game.soundOn) game.grajDzwiek(GameMain.INTRO);
			else game.dzwiekStop();
		}

		else if ((action = this.getGameAction(keyCode)) == Canvas.UP || keyCode == Canvas.KEY_NUM2)
			scrollY = Math.min(startY, scrollY+5);
		else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			// Scrolls down only while the text's bottom, scrollY+lineCount*lineHeight, is at or
			// below visibleBottom; lineCount comes from the last paint.
			if (scrollY+lineCount*lineHeight>=visibleBottom) scrollY-=5;
		}
		else game.startMenu();
		
		repaint();
	}
	
	public final void keyPressed(int key) { handleKey(key); }
	public final void keyRepeated(int key) {handleKey(key); }
	
	public final int getWidth() {return GameMain.X;}
	public final int getHeight() {return GameMain.Y;}
}
