import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//ekran menu
public final class MenuScreen extends Canvas {
	public GameMain game; //uchwyt do classy main
	/**
	 * x and offx are changed by moveMenu during the slide animation and reset to 21 and 36 at its
	 * end.
	 */
	private short x = 21; //pozycja x obrazków
	private short offx = (short)(x+15); //pocz.x liter
	private short deltax = 10; //max. przesuniecie tekstu
	
	public MenuScreen(GameMain gmain) {
		System.gc(); //uruchomienie garbage collectora -> ma zwolnic pamiec
		game=gmain;
		this.setFullScreenMode(true); 
		repaint();
		serviceRepaints(); //od razu wywołaj repaint() !!
	}
	
	public final void paint(Graphics g) {
		g.setClip(0,0,this.getWidth(),this.getHeight());
		g.drawImage(game.menu, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		int p = this.getHeight() - game.pompka.getHeight() + 29;
		g.setClip(36-deltax, p, 57, 23);
		g.drawImage(game.pompka,21-deltax,p, Graphics.TOP | Graphics.LEFT);
		
		p = Math.max(35, x+95-23);
		g.setClip(p-deltax, this.getHeight() - game.pompka.getHeight() + 29, game.pompka.getWidth(), 27);
		g.drawImage(game.pompka,x-deltax,this.getHeight() - game.pompka.getHeight() + 29, Graphics.TOP | Graphics.LEFT);
		
		p = this.getHeight() - game.pompka.getHeight();
		g.setClip(-14-deltax, p+27, game.pompka.getWidth(), 30);
		g.drawImage(game.pompka,-14-deltax,p, Graphics.TOP | Graphics.LEFT);
		
		p = this.getHeight() - game.pompka.getHeight() + 29 + 5;
		g.setClip(36-deltax, p, 57, 18);
		// The label image holds one caption per position 20 px apart; the extra 5, 8 or 2 px
		// offsets align individual captions.
		g.drawImage(game.napisy2, offx-deltax, p-20*game.menuPosition+(game.menuPosition==0?5:8)+(game.menuPosition==4?2:0), Graphics.TOP | Graphics.LEFT);
		
		g.setClip(0, this.getHeight()-27, game.pompka.getWidth(), 27);
		g.drawImage(game.pompka,0,this.getHeight() - game.pompka.getHeight(), Graphics.TOP | Graphics.LEFT);
		
		if (!game.soundOn) {
	    	short xs = (short)(this.getWidth()-game.mute.getWidth());
	    	g.setClip(xs, 0, game.mute.getWidth(), game.mute.getHeight());
	    	g.drawImage(game.mute, xs, 0, Graphics.TOP|Graphics.LEFT);
	    }
	}	
		
	//przesuniecie calego menu
	private void moveMenu(byte move) {
		int tdeltax = 3, txold = 21, toffxold = 21;
		
		//przesuniecie pompki w lewo
		while (txold >= 0) {
			long timestart = System.currentTimeMillis(), diff; //tworzenie czasu w ms
			x=(short)txold;
			offx=(short)(toffxold+15);
			// Once the pump is near the edge the caption speeds up to 10 px per frame.
			if (x<=10) tdeltax=10;
			repaint();
			serviceRepaints();
			if ((diff=(System.currentTimeMillis()-timestart)) < 50) {
				game.delay((int)(50-diff)); //czyli 20FPS
			}
			txold-=3;
			toffxold-=tdeltax;
		}
		
		//dalsze przesuniecie samego napisu w lewo
		while (toffxold >= -35) {
			long timestart = System.currentTimeMillis(), diff; //tworzenie czasu w ms
			toffxold-=tdeltax;
			offx=(short)(toffxold+15);
			repaint();
			serviceRepaints();
			if ((diff=(System.currentTimeMillis()-timestart)) < 50) game.delay((int)(50-diff));
		}
		
		//powrot pompki w prawo z nowym napisem
		tdeltax=15; //tak dlaczego 15? a czemu nie? :)
		// move is 1 or 4; with modulo 5 a move of 4 steps one position back.
		game.menuPosition = (byte)((game.menuPosition+move)%5);
		int tx=0;
		
		while (tx <= 21) {
			long timestart = System.currentTimeMillis(), diff; //tworzenie czasu w ms
			x=(short)tx;
			offx=(short)(toffxold+15);
			// Once the caption catches up with the pump it is pinned to it and slows to 5 px per
			// frame.
			if (toffxold>=tx) {toffxold=tx; tdeltax=5;} //ominiecie sie
			repaint();
			serviceRepaints();
			if ((diff=(System.currentTimeMillis()-timestart)) < 50) game.delay((int)(50-diff));
			tx+=5;
			toffxold+=tdeltax;
		}
		
		// Restores the resting layout regardless of where the loops stopped.
		offx=35+1;
		x=21;
		repaint();
		serviceRepaints();
	}
	
	public final void keyPressed(int keyCode) {
		int action; //wybrana czynnosc
		
		if (keyCode == Canvas.KEY_NUM1) {
			game.soundOn = !game.soundOn;			
			
			if (game.soundOn) game.grajDzwiek(GameMain.INTRO);
			else game.dzwiekStop();
		} else if ((action = this.getGameAction(keyCode)) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
			moveMenu((byte)1);
		else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
			moveMenu((byte)4); //przesuniecie o 4 (w dol)
		else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
			activateItem(game.menuPosition);
			
		repaint();
	}
	
	//uruchomienie wybranego elementu menu
	private void activateItem(byte position) {
		switch (position) {
			case 0: game.startGame((byte)0, (byte)3, 0); break; //nowa gra - poziom 0, 3 zycia i 0 punktow
			case 1: game.startInfo(); break;
			case 2: game.startContinue(); break;
			case 3: game.startHallOfFame(-1); break;
			// destroyApp is called before notifyDestroyed so the MIDlet cleans up first.
			case 4: //wyjscie z gry
				game.destroyApp(false);
				game.notifyDestroyed();
				break;
		}
	}
	
	public final int getWidth() {return GameMain.X;}
	public final int getHeight() {return GameMain.Y;}
	
	
}
