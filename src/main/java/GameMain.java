/*
 * Runs a MIDlet that loads shared images once, shows two timed splash screens on first start, and
 * then moves between the menu, info, high-score and gameplay canvases. Each screen switch drops
 * the references to the other screens and requests garbage collection before it builds the new
 * canvas, so only one canvas stays referenced at a time. All sounds go through a single Player,
 * which is closed before each new sound starts. Continuing a game reads level, lives and score
 * from a record store and passes them to startGame, which runs the gameplay canvas on its own
 * thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds the level tables that other classes read by level index. It also holds the screen and
 * sound state that the screen-switching methods share.
 */
public class GameMain extends MIDlet {
	/**
	 * In each entry, the first two bytes equal the column count and row count of the plansze grid
	 * at the same index. For example, entry 2 starts 20, 11 and plansze[2] has 11 rows of 20. The
	 * third byte counts the three-byte groups that follow: entry 0 has 3, followed by nine bytes.
	 */
	public static final byte[][] levels =
        { 
	{10, 11, 3, 2, 1, 3, 2, 4, 8, 2, 8, 6},
	{10, 11, 3, 2, 1, 3, 3, 4, 9, 2, 8, 4},
        {20, 11, 6, 3, 4, 9, 2, 3, 4, 2, 7, 3, 2, 17, 5, 3, 17, 10, 3, 19, 0},
	{10, 11, 4, 3, 0, 5, 3, 9, 5, 2, 5, 1, 2, 5, 10},
	{10, 21, 7, 3, 3, 2, 2, 6, 4, 2, 2, 8, 3, 8, 6, 2, 8, 11, 3, 2, 14, 3, 2, 19},
	{20, 11, 6, 3, 8, 2, 2, 14, 2, 3, 0, 9, 3, 8, 9, 3, 14, 6, 2, 17, 3},
	{20, 19, 7, 3, 12, 2, 3, 8, 5, 2, 9, 6, 3, 14, 8, 2, 10, 11, 3, 1, 12, 3, 16, 18},
	{10, 11, 3, 3, 9, 0, 3, 3, 4, 3, 6, 7},
	{10, 21, 7, 3, 9, 0, 3, 8, 2, 3, 2, 4, 2, 4, 8, 3, 5, 10, 2, 1, 17, 3, 9, 20},
	{20, 15, 7, 3, 15, 0, 3, 2, 2, 3, 18, 2, 2, 15, 4, 3, 17, 11, 2, 2, 8, 3, 3, 14}
        };

	/**
	 * Holds one tile grid per level, stored as rows of bytes, in the same order as levels. Ten
	 * grids match the ten entries there, which is why startContinue caps the level at 9.
	 */
	public static final byte[][][] plansze = {
        {
		{2, 3, 3, 3, 3, 3, 3, 3, 3, 1},
		{0, 0, 0, 0, 0, 50, 0, 0, 0, 0},
		{0, 8, 0, 0, 0, 0, 0, 22, 0, 0},
		{0, 12, 0, 0, 0, 2, 3, 1, 28, 0},
		{28, 12, 0, 50, 0, 0, 0, 0, 0, 0},
		{0, 4, 0, 28, 0, 0, 16, 0, 8, 0},
		{0, 16, 0, 8, 0, 0, 50, 0, 12, 0},
		{0, 2, 3, 13, 0, 0, 28, 0, 12, 0},
		{0, 28, 0, 6, 3, 3, 9, 22, 4, 0},
		{0, 0, 0, 0, 0, 0, 4, 0, 0, 0},
		{0, 22, 0, 2, 3, 1, 0, 0, 22, 0}
	},
        
        {
		{2, 9, 56, 2, 3, 3, 3, 3, 3, 1},
		{0, 12, 0, 0, 0, 0, 0, 0, 50, 0},
		{0, 12, 50, 0, 0, 22, 0, 0, 0, 0},
		{0, 12, 0, 0, 0, 0, 0, 0, 8, 0},
		{28, 14, 3, 1, 0, 0, 2, 3, 13, 16},
		{0, 12, 28, 0, 0, 0, 0, 28, 12, 0},
		{0, 4, 0, 22, 0, 0, 0, 0, 4, 0},
		{0, 0, 0, 0, 0, 0, 50, 0, 0, 0},
		{0, 0, 0, 0, 0, 22, 32, 57, 56, 0},
		{0, 16, 10, 3, 3, 3, 3, 1, 57, 57},
		{28, 2, 6, 0, 0, 0, 28, 0, 0, 28}
	},

        {
		{2, 3, 3, 9, 56, 1, 3, 3, 3, 3, 1, 28, 2, 3, 3, 3, 3, 3, 3, 1},
		{0, 0, 0, 12, 0, 0, 0, 50, 0, 0, 0, 22, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 12, 0, 0, 0, 19, 0, 0, 16, 0, 0, 0, 50, 0, 0, 28, 19, 0},
		{50, 0, 28, 12, 0, 0, 0, 8, 0, 50, 56, 0, 0, 0, 28, 0, 50, 0, 0, 0},
		{28, 10, 3, 5, 0, 22, 0, 12, 22, 31, 56, 56, 0, 0, 8, 0, 0, 8, 0, 0},
		{31, 12, 0, 0, 0, 0, 0, 12, 0, 8, 0, 0, 50, 0, 12, 0, 0, 12, 0, 0},
		{28, 12, 0, 0, 2, 3, 11, 7, 3, 13, 0, 0, 0, 28, 14, 3, 3, 7, 1, 0},
		{2, 7, 3, 3, 1, 16, 4, 31, 0, 12, 0, 28, 0, 0, 4, 0, 50, 28, 57, 0},
		{0, 22, 0, 28, 0, 0, 16, 0, 0, 12, 0, 0, 0, 22, 0, 0, 0, 19, 57, 56},
		{0, 0, 1, 3, 3, 3, 3, 3, 3, 7, 3, 3, 3, 1, 31, 0, 8, 56, 22, 50},
		{28, 0, 0, 0, 19, 0, 0, 0, 0, 28, 0, 0, 0, 0, 1, 3, 7, 3, 1, 31}
	},
	
        {
		{2, 3, 3, 3, 3, 3, 3, 3, 3, 1},
		{22, 0, 0, 0, 10, 9, 0, 50, 0, 22},
		{0, 0, 0, 50, 12, 12, 0, 28, 0, 0},
		{0, 0, 0, 0, 12, 12, 0, 0, 0, 0},
		{0, 0, 22, 10, 7, 7, 9, 22, 0, 0},
		{10, 3, 3, 13, 34, 31, 14, 3, 3, 9},
		{6, 3, 3, 13, 31, 34, 14, 3, 3, 5},
		{0, 0, 22, 6, 11, 11, 5, 22, 0, 0},
		{0, 0, 0, 0, 12, 12, 0, 0, 0, 0},
		{0, 28, 0, 0, 12, 12, 0, 28, 0, 0},
		{22, 0, 0, 0, 6, 5, 0, 0, 0, 22}
	},
        
	{
		{2, 3, 3, 3, 3, 3, 3, 3, 3, 1},
		{0, 0, 0, 0, 25, 0, 0, 0, 0, 0},
		{0, 2, 3, 3, 3, 3, 3, 3, 1, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 50, 10, 3, 3, 3, 1, 0, 50, 0},
		{22, 28, 12, 34, 25, 0, 0, 0, 28, 0},
		{0, 31, 12, 22, 0, 2, 3, 3, 1, 0},
		{19, 31, 12, 0, 0, 19, 0, 0, 16, 0},
		{0, 28, 4, 0, 0, 0, 0, 0, 8, 0},
		{0, 0, 0, 0, 0, 50, 0, 0, 12, 0},
		{0, 25, 0, 0, 0, 31, 0, 0, 12, 22},
		{0, 50, 0, 2, 3, 11, 3, 3, 13, 50},
		{0, 0, 0, 0, 0, 12, 0, 16, 12, 0},
		{16, 0, 0, 0, 0, 12, 0, 0, 12, 0},
		{0, 0, 10, 3, 3, 13, 0, 0, 12, 28},
		{0, 0, 4, 0, 0, 4, 0, 0, 12, 0},
		{19, 0, 0, 25, 0, 0, 19, 0, 12, 0},
		{0, 0, 10, 3, 9, 0, 0, 0, 12, 0},
		{0, 50, 12, 34, 12, 0, 22, 0, 4, 0},
		{0, 31, 6, 3, 5, 0, 28, 0, 25, 0},
		{0, 0, 0, 28, 0, 0, 0, 0, 0, 0}
        },
        
	{
		{2, 3, 3, 3, 1, 56, 2, 3, 3, 3, 11, 3, 3, 3, 1, 57, 2, 3, 3, 1},
		{0, 0, 0, 50, 0, 0, 0, 0, 0, 28, 12, 0, 0, 56, 56, 57, 0, 31, 0, 0},
		{0, 0, 0, 28, 16, 0, 0, 2, 3, 3, 7, 3, 3, 3, 1, 0, 0, 8, 50, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 50, 0, 0, 50, 0, 0, 0, 12, 31, 0},
		{50, 0, 56, 56, 57, 57, 56, 0, 0, 0, 28, 0, 19, 28, 2, 3, 3, 13, 0, 0},
		{0, 0, 50, 25, 50, 50, 0, 0, 10, 3, 3, 1, 0, 0, 0, 16, 34, 12, 0, 0},
		{0, 56, 0, 0, 0, 0, 0, 22, 12, 34, 0, 0, 0, 2, 3, 3, 3, 13, 50, 0},
		{8, 22, 0, 22, 0, 0, 2, 3, 13, 0, 25, 0, 0, 0, 0, 0, 25, 12, 0, 0},
		{12, 57, 37, 56, 0, 0, 0, 28, 12, 0, 0, 0, 50, 0, 10, 3, 3, 5, 0, 0},
		{12, 50, 8, 56, 0, 0, 2, 3, 7, 3, 3, 1, 34, 0, 4, 28, 0, 0, 28, 0},
		{6, 3, 5, 57, 0, 0, 0, 0, 0, 0, 0, 0, 19, 0, 31, 0, 0, 0, 0, 31}
        },
        
        {
		{2, 3, 3, 1, 25, 37, 2, 3, 3, 3, 3, 3, 3, 3, 3, 11, 3, 1, 28, 0},
		{0, 0, 0, 0, 56, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 12, 37, 0, 0, 0},
		{0, 0, 31, 0, 57, 56, 0, 0, 0, 0, 0, 0, 2, 3, 3, 7, 3, 11, 1, 0},
		{0, 0, 0, 50, 50, 50, 56, 56, 56, 57, 57, 0, 25, 0, 0, 0, 0, 12, 0, 0},
		{28, 0, 0, 0, 0, 0, 25, 10, 11, 19, 57, 0, 0, 0, 50, 0, 55, 12, 22, 0},
		{0, 0, 0, 0, 56, 0, 57, 6, 15, 15, 5, 22, 0, 0, 34, 0, 55, 14, 3, 1},
		{0, 28, 19, 0, 55, 31, 56, 14, 15, 14, 50, 55, 0, 0, 8, 0, 0, 12, 0, 0},
		{0, 0, 0, 0, 56, 0, 28, 6, 7, 5, 0, 50, 55, 0, 12, 0, 19, 4, 0, 0},
		{50, 56, 56, 56, 25, 56, 56, 22, 56, 57, 0, 34, 55, 2, 13, 31, 0, 0, 0, 0},
		{37, 34, 0, 0, 34, 0, 0, 0, 0, 57, 0, 56, 0, 0, 14, 1, 0, 0, 50, 0},
		{0, 10, 11, 11, 3, 3, 1, 56, 0, 57, 8, 57, 0, 0, 12, 0, 0, 0, 31, 0},
		{0, 14, 7, 4, 0, 0, 57, 50, 55, 57, 12, 56, 0, 0, 12, 16, 0, 0, 0, 0},
		{50, 4, 0, 0, 0, 0, 55, 31, 56, 56, 4, 50, 0, 0, 4, 0, 8, 0, 0, 0},
		{0, 50, 50, 50, 50, 0, 55, 8, 55, 56, 0, 0, 0, 0, 0, 0, 12, 0, 28, 0},
		{0, 34, 0, 0, 0, 50, 50, 12, 50, 50, 56, 56, 50, 50, 0, 0, 14, 9, 31, 0},
		{55, 55, 55, 55, 0, 55, 0, 12, 0, 0, 0, 0, 37, 56, 0, 28, 14, 7, 1, 0},
		{0, 22, 0, 0, 28, 55, 10, 5, 0, 0, 0, 0, 0, 50, 0, 0, 12, 0, 0, 0},
		{0, 0, 0, 0, 8, 31, 6, 15, 3, 3, 3, 1, 0, 31, 0, 0, 14, 9, 0, 0},
		{0, 2, 3, 3, 5, 56, 0, 4, 25, 0, 0, 0, 0, 28, 0, 2, 7, 7, 1, 37}
        },
        
	{
		{2, 3, 3, 1, 56, 2, 3, 3, 3, 1},
		{0, 0, 0, 0, 31, 31, 0, 0, 0, 0},
		{0, 0, 0, 22, 0, 0, 22, 0, 0, 0},
		{31, 22, 25, 55, 55, 31, 55, 25, 22, 31},
		{0, 55, 55, 10, 3, 3, 9, 55, 55, 0},
		{0, 0, 31, 12, 37, 34, 12, 22, 0, 0},
		{0, 0, 22, 12, 34, 37, 12, 31, 0, 0},
		{0, 55, 55, 6, 3, 3, 5, 55, 55, 0},
		{31, 55, 25, 55, 31, 55, 55, 25, 22, 31},
		{0, 0, 0, 22, 0, 0, 22, 0, 0, 0},
		{0, 0, 0, 0, 31, 31, 0, 0, 0, 0}
        },
	
        {
		{2, 8, 3, 3, 3, 3, 3, 3, 3, 1},
		{0, 12, 56, 50, 55, 55, 50, 50, 50, 56},
		{0, 6, 3, 3, 3, 3, 3, 3, 9, 22},
		{0, 56, 56, 55, 50, 55, 50, 25, 12, 16},
		{22, 10, 3, 3, 3, 3, 3, 3, 5, 19},
		{57, 12, 56, 55, 56, 56, 56, 56, 56, 56},
		{55, 4, 57, 0, 0, 0, 8, 50, 50, 37},
		{0, 0, 0, 28, 0, 0, 12, 34, 37, 8},
		{0, 28, 0, 0, 2, 3, 15, 3, 3, 13},
		{0, 0, 0, 0, 31, 0, 12, 22, 22, 12},
		{0, 16, 0, 2, 3, 3, 7, 3, 3, 5},
		{0, 50, 0, 0, 4, 31, 0, 12, 0, 0},
		{55, 28, 56, 0, 0, 50, 0, 12, 28, 0},
		{55, 8, 55, 22, 0, 28, 0, 4, 0, 0},
		{57, 12, 57, 8, 56, 8, 0, 22, 0, 0},
		{0, 14, 3, 7, 3, 7, 3, 3, 9, 0},
		{0, 12, 0, 0, 57, 57, 0, 0, 12, 31},
		{0, 12, 0, 57, 50, 50, 57, 0, 4, 0},
		{22, 12, 0, 57, 37, 34, 57, 0, 0, 0},
		{0, 4, 0, 0, 34, 37, 55, 55, 55, 55},
		{0, 0, 0, 0, 0, 0, 31, 2, 3, 1}
        },
        
	{
		{2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 11, 3, 3, 3, 3, 3, 3, 3, 3, 1},
		{25, 56, 56, 50, 50, 56, 50, 56, 50, 50, 12, 50, 50, 50, 50, 50, 50, 50, 50, 37},
		{56, 10, 3, 3, 3, 3, 3, 3, 3, 3, 7, 3, 3, 3, 3, 3, 3, 3, 9, 57},
		{56, 12, 57, 57, 57, 56, 50, 57, 56, 50, 56, 55, 55, 55, 55, 50, 55, 56, 12, 57},
		{0, 4, 0, 31, 0, 50, 50, 50, 0, 0, 57, 0, 0, 0, 0, 8, 0, 55, 12, 57},
		{0, 0, 0, 0, 0, 31, 34, 31, 0, 0, 57, 0, 0, 34, 10, 7, 1, 55, 12, 57},
		{0, 50, 50, 0, 56, 0, 0, 50, 0, 0, 57, 0, 0, 31, 12, 0, 0, 56, 12, 57},
		{28, 8, 50, 0, 0, 56, 0, 37, 0, 22, 56, 28, 0, 2, 15, 11, 3, 3, 5, 57},
		{0, 6, 11, 3, 3, 1, 55, 0, 25, 0, 57, 0, 0, 0, 6, 5, 0, 50, 31, 0},
		{0, 0, 12, 25, 0, 0, 0, 55, 0, 0, 57, 0, 0, 50, 0, 0, 0, 31, 0, 0},
		{22, 0, 6, 9, 0, 0, 0, 0, 4, 0, 57, 0, 0, 37, 0, 0, 0, 8, 16, 0},
		{0, 0, 0, 12, 28, 0, 8, 19, 12, 0, 31, 0, 0, 8, 0, 0, 0, 12, 0, 0},
		{0, 8, 0, 4, 0, 0, 6, 3, 13, 0, 57, 0, 0, 14, 3, 3, 3, 13, 22, 0},
		{0, 12, 25, 0, 31, 0, 0, 22, 12, 0, 57, 0, 0, 4, 0, 0, 0, 12, 0, 0},
		{0, 6, 3, 3, 3, 3, 3, 3, 5, 0, 55, 0, 28, 0, 0, 0, 0, 4, 0, 25}
        }
	};
	public Font tekstFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Names the record store that startContinue opens, creating it empty if it does not exist.
	 */
	public static final String NAZWA_KONT = "digdug_save";
	public Image menu;
	public Image napisy2;
	public Image panel;
	public Image pompka;
	public Image reklama;
        public Image mute;
        //--------------sound-----------//
        public boolean soundOn = true;
	private InputStream soundStream = null;
	private Player player = null;
	//---------threads---------------//
	public Thread gra;
        //--------------screens---------//
	public GamePlayCanvas ekranGra = null;
	public MenuScreen menuCanvas = null;
	public InfoScreen infoCanvas = null;
	public HighScoreScreen wynikiCanvas = null;
	public static final short X = 128;
	public static final short Y = 148;
	/**
	 * Starts at -1 before any screen exists. startMenu sets it to MENU and startGame sets it to
	 * GRA, while the info and high-score screens leave it unchanged.
	 */
	public byte stanGry = -1;
	public byte menuPosition = MENU;
	public static final byte MENU = 0;
	public static final byte OPCJE = 1;
	public static final byte INFO = 2;
	public static final byte HALL_OF_FAME = 30;
	public static final byte GRA = 4;
	public static final byte GAME_OVER = 5;

	// -----------DZWIEKI----------//
	public static final byte PEKNIECIE = 0;
	public static final byte ROZBICIE = 1;
	public static final byte ZEBRANO = 3;
	public static final byte SMIERC = 4;
	public static final byte LEVELUP = 5;
	public static final byte INTRO = 6;
	
	/**
	 * Stays true until the first startApp finishes the splash sequence, so a later startApp call,
	 * such as a resume after pause, does not replay the splashes.
	 */
	private boolean firstStart = true;
	public GameMain() {
		// All six loads share one try, so if one image fails, the images after it in this block
		// stay null.
		try {
			menu = Image.createImage("/pic/menu.png");
			napisy2 = Image.createImage("/pic/napisy-menu_en.png");
			panel = Image.createImage("/pic/panel.png");
			pompka = Image.createImage("/pic/menu-pompka.png");
			reklama = Image.createImage("/pic/rekl_128x148-sponsor.png");
                        mute = Image.createImage("/pic/mute.png");
		} catch (IOException err) {err.printStackTrace();}

	}

	public final void pauseApp() {
	}

	/**
	 * Runs on the calling thread, so the splash sequence blocks startApp for about eight seconds
	 * in total.
	 */
	public void startApp() {
		if(firstStart){
		Canvas splash = new SplashScreen(menu);
		Canvas splashAd = new SplashScreen(reklama);
		Display.getDisplay(this).setCurrent(splash);
		// Calls repaint and then serviceRepaints to force the splash to paint now, because the
		// thread then sleeps and would otherwise give the display no chance to draw.
		splash.repaint();
		splash.serviceRepaints();
		// The intro loops without end, and startMenu does not restart it while ekranGra is still
		// null, so the same music carries on from the splash into the menu.
		grajDzwiek(INTRO);
		delay(3000);
		Display.getDisplay(this).setCurrent(splashAd);
		splashAd.repaint();
		splashAd.serviceRepaints();
		delay(5000);
		startMenu();
		firstStart = false;
		}
	}

	public void destroyApp(boolean unconditional) {
		dzwiekStop();
	}

	/**
	 * Sleeps the calling thread. If the sleep is interrupted, the exception is printed and the
	 * method returns early.
	 */
	public static final void delay(int sleep) {
		try {
			Thread.sleep(sleep);
		} catch (Exception err) {err.printStackTrace();}
	}

	/**
	 * Calls stop only on a player that is not already closed, then always closes it. The player
	 * field is left non-null, so a second call just closes it again inside the try.
	 */
	public void dzwiekStop() {
		try {
			if(player != null){
				if(player.getState()!=Player.CLOSED) player.stop();
			player.close();
			}
		} catch (Exception err) {err.printStackTrace();}
	}

	/**
	 * Does nothing while soundOn is false. The AMR content type is the default, and the MIDI cases
	 * replace both the path and the type.
	 */
	public void grajDzwiek(byte dzwiek) {
		if(soundOn== true){
		String FULL_PATH = "/tun/";
		String sound = "audio/AMR";
		int count = 1;
		switch (dzwiek) {
			case PEKNIECIE:
				 FULL_PATH = FULL_PATH + "pekniecie.amr";
			break;
			case ROZBICIE:
				 FULL_PATH = FULL_PATH + "kamien_rozbity.amr";
			break;
			case ZEBRANO:
				 FULL_PATH = FULL_PATH + "zebrano.mid";
				 sound = "audio/midi";
				 break;
			case SMIERC:
				 FULL_PATH = FULL_PATH + "smierc.mid";
				 sound = "audio/midi";
				 break;
			case LEVELUP:
				 FULL_PATH = FULL_PATH + "nextlevel.mid";
				 sound = "audio/midi";
				 break;
			case INTRO:
				FULL_PATH = FULL_PATH + "intro.mid";
				 sound = "audio/midi";
				 // intro music loops until stopped
				 count = -1;
				 break;

			}
			try {
				// Closes the previous player first so that each new sound cuts off the one before
				// it. Clearing both references before gc lets the old stream and player be
				// reclaimed before a new one is created.
				dzwiekStop();
				soundStream = null;
				player=null;
				System.gc();
				soundStream = getClass().getResourceAsStream(FULL_PATH);
				player = Manager.createPlayer(soundStream, sound);
				// realize must come before getControl, because controls are not available on an
				// unrealized player.
				player.realize();
				VolumeControl volume = (VolumeControl) player
						.getControl("VolumeControl");
				volume.setLevel(100);
				// A loop count of 1 plays the sound once, while -1 (used for the intro) repeats it
				// until dzwiekStop closes the player.
				player.setLoopCount(count);
				player.start();
			} catch (Exception err) {err.printStackTrace();}
		}
	}

	public void startMenu() {
		// Replays the intro only when a game canvas existed, that is, when returning from play.
		// startGame stopped the music when play began.
		if(ekranGra!=null)grajDzwiek(INTRO);
		ekranGra = null;
		infoCanvas = null;
		wynikiCanvas = null;
		java.lang.System.gc();
		stanGry = MENU;
		menuCanvas = new MenuScreen(this);
		Display.getDisplay(this).setCurrent(menuCanvas);
	}

	/**
	 * Shows the info screen without changing stanGry or the current sound.
	 */
	public void startInfo() {
		ekranGra = null;
		infoCanvas = null;
		wynikiCanvas = null;
		java.lang.System.gc();
		infoCanvas = new InfoScreen(this);
		Display.getDisplay(this).setCurrent(infoCanvas);

	}
	public void startContinue() {
		RecordStore kontStwora;
		// level[0] = level, level[2] = lives; record[0] = score
		byte level[] = {0, 0, 3};
		int record[] = {0, 0};
		try {
			kontStwora = RecordStore.openRecordStore(NAZWA_KONT, true);
			RecordEnumeration enStwora = kontStwora.enumerateRecords(null,
					null, true);
			// The saved state is used only when the store holds exactly one record. A fresh
			// enumeration's previousRecordId then returns that single record's id.
			if (enStwora.numRecords() == 1) {
				int zapiszNumerRekordu = kontStwora.enumerateRecords(null,
						null, true).previousRecordId();
				byte[] odczytRekordu = kontStwora
						.getRecord(zapiszNumerRekordu);
				DataInputStream odczytBajtow = new DataInputStream(
						new ByteArrayInputStream(odczytRekordu));
				// The record holds three ints in order: level, lives and score. Level and lives
				// are narrowed to byte, so a stored level of 300 becomes 44 and then fails the
				// range check below.
				level[0] = (byte) odczytBajtow.readInt();
				level[2] = (byte) odczytBajtow.readInt();
				record[0] = odczytBajtow.readInt();
			}
			kontStwora.closeRecordStore();
		} catch (Exception err) {
			err.printStackTrace();
			level[0] = 0;
			level[2] = 0;
			record[0] = 0;
		}
		// A saved state that fails these range checks, or a failed read (which leaves lives at 0),
		// restarts at level 0 with 3 lives and score 0. Level is capped at 9, the last entry of
		// levels, which holds 10 rows.
		if(level[2] <=0||level[0]<0||level[0]>9||record[0] < 0){
		  level[0]=0;
		  level[2] =3;
		  record[0] = 0 ;
		}
		// The checks above guarantee a level from 0 to 9, a positive lives count and a
		// non-negative score before play starts.
		startGame(level[0], level[2], record[0]);
	}
	/**
	 * A wynik of -1 opens the table without playing the intro. Any other value is passed to the
	 * screen and starts the looping intro after the screen is shown.
	 */
	public void startHallOfFame(int wynik){
		ekranGra = null;
		infoCanvas = null;
		wynikiCanvas = null;
		java.lang.System.gc();
		wynikiCanvas = new HighScoreScreen(this, wynik);
		// Calls updateFrame before setCurrent so the table is prepared by the time it first
		// appears.
		wynikiCanvas.updateFrame();
		Display.getDisplay(this).setCurrent(wynikiCanvas);
		if(wynik!=-1)grajDzwiek(INTRO);
	}
	/**
	 * Builds a fresh gameplay canvas from the given level, lives and score, then runs it on a new
	 * thread. The canvas must therefore be Runnable.
	 */
	public void startGame(byte level, byte lives, int score) {
		try {
			ekranGra=null;
			infoCanvas=null;
			wynikiCanvas=null;
			java.lang.System.gc();
			// stanGry is set before the canvas is created, so if construction throws, the
			// exception is printed and stanGry still reads GRA.
			stanGry = GRA;
			ekranGra = new GamePlayCanvas(this, level, lives, score);
			Display.getDisplay(this).setCurrent(ekranGra);
			gra = new Thread(ekranGra);
			// Stops any menu or intro music just before the game thread starts, so play begins in
			// silence.
			dzwiekStop();
			gra.start();
		} catch (Exception err) {err.printStackTrace();}
	}
}
