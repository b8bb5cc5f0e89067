/*
 * Full-screen canvas that paints a given image at the top-left corner, forcing one paint during
 * construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas {
	private Image image;
	
	public SplashScreen(Image img) {
		image = img;
		
		this.setFullScreenMode(true); 
		repaint();
		serviceRepaints();	
	}
	
	public final void paint(Graphics g) {
		g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
	}	
}
