/*
 * Runs a full-screen menu in front of a game: run(), on its own thread, steps a state machine
 * through loading, a two-phase splash, an optional language picker, a game menu and paged text
 * screens. keyPressed on the event thread changes the shared static state and the per-screen
 * fields, and paint draws whatever the current state needs. Resources come from /menu.bin
 * (images), /lang (language codes plus key/value settings) and one text file per language, and the
 * chosen language is kept in a record store. Choosing a game frees the menu's images and text
 * renderer, then passes menuIndex to WrapperMIDlet.executeMIDlet.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

public final class MenuCanvas extends Canvas implements Runnable
{
	
	/**
	 * Language codes read from /lang; loadLanguages nulls codes whose flag or text resource fails,
	 * then moves the usable ones to the front, counted by validLangCount.
	 */
	public static String[] languages;
	
	public static int validLangCount;
	
	/**
	 * True when /lang lists more than one code, counted before unusable languages are dropped.
	 */
	public static boolean multiLang;
	
	/**
	 * One flag per raw language entry, loaded only when several languages exist and none was
	 * chosen yet; nulled again once a choice is made.
	 */
	public static Image[] flagImages = null;
	
	public static Image okImage = null;
	
	
	/**
	 * Read when the class is initialised, so MainMIDlet.instance must already exist; loadTexts
	 * puts it in place of the first '%' in texts[10].
	 */
	public static final String appVersion = MainMIDlet.instance.getAppProperty("MIDlet-Version");
	
	public static String communityUrl;
	
	
	/**
	 * Null means there is no portal item, and menu entry 2 then opens the version screen instead.
	 */
	public static String portalUrl;
	
	public static String demoUrl;
	
	
	public static boolean hasPortal;
	
	/**
	 * False during the first splash phase (image centred), true during the second (image at the
	 * top).
	 */
	public boolean splashShown = false;
	
	
	private Graphics canvasGraphics;
	
	/**
	 * Eight images from /menu.bin: 3 is drawn first at the top of every screen, 0 over it on the
	 * menu and as the text offset, 4 and 5 as arrows, and 1, 2, 6 and 7 as the picture of the
	 * selected item.
	 */
	private Image[] menuImages = null;
	
	/**
	 * Index into the compacted languages array; restored by loadSettings and saved by
	 * saveSettings.
	 */
	public static int languageIndex = 0;
	
	public static int langCount;
	
	public static String[] menuLabels = null;
	
	/**
	 * Saved with languageIndex; when true the language screen is skipped and no flags are loaded.
	 */
	private static boolean languageChosen = false;
	
	public static boolean demoMode = false;
	
	/**
	 * Row highlighted on the language screen; it only becomes languageIndex when fire is pressed.
	 */
	private int languageSelection = 0;
	
	private Image splashImage;
	
	
	private TextRenderer textRenderer = new TextRenderer();
	
	/**
	 * Three labels, or four when a portal exists, built by loadTexts; menuIndex selects one.
	 */
	private String[] menuItems;
	
	/**
	 * Any positive value makes paint cover the screen with the error text.
	 */
	private int errorCode;
	
	private Throwable error;
	
	private String debugMessage;
	
	/**
	 * Static and written by both the key thread and the run thread; run() exits once it equals
	 * STATE_QUIT.
	 */
	private static int state;
	
	/**
	 * Soft key labels drawn by drawSoftKeys; null hides a side.
	 */
	private String leftAction;
	
	private String rightAction;
	
	/**
	 * Zero until run() reads the canvas size, and the text screens in setState lay out pages from
	 * these values.
	 */
	public int width = 0;
	
	public int height = 0;
	
	/**
	 * Horizontal pixel offset of the scrolling menu label, advanced by scrollText and reset to 0
	 * on each item change.
	 */
	private int scrollPos = 0;
	
	
	/**
	 * Selected menu entry; entries 0 and 1, and any other that falls through to starting a game,
	 * are passed as is to executeMIDlet.
	 */
	private int menuIndex;
	
	/**
	 * Pages of the current text screen, each an array of lines from TextRenderer.splitPages.
	 */
	private String[][] pages;
	
	
	/**
	 * Nineteen slots, of which loadTexts fills 0 to 10; the others stay null.
	 */
	public static String[] texts;
	
	
	private int pageIndex = 0;
	
	
	/**
	 * Last left or right key on the menu; it shifts the matching arrow for one frame and
	 * drawScrollingItem then clears it.
	 */
	private int lastKey = 0;
	
	/**
	 * Set by the key handler and consumed by the run loop, so the URL open or quit happens on the
	 * run thread.
	 */
	private boolean firePressed = false;
	/**
	 * Cleared by refresh and set by paint so each refresh draws at most once; paints the system
	 * asks for between refreshes are skipped.
	 */
	private boolean painted = false;
	
	public MenuCanvas()
	{
		// Full screen mode, so the soft key labels are drawn by this canvas rather than by
		// Commands.
		setFullScreenMode(true);
	}
	/**
	 * Only stores the label; no Command is created and keys are matched through SOFT_LEFT and
	 * SOFT_RIGHT.
	 */
	private void setCommand(int softKey, String label)
	{
		if (SOFT_LEFT == softKey)
		{
			leftAction = label;
		}
		else if (SOFT_RIGHT == softKey)
		{
			rightAction = label;
		}
	}
	
	private void setCommands(String left, String right)
	{
		setCommand(SOFT_LEFT, left);
		setCommand(SOFT_RIGHT, right);
	}
	
	@Override
	public final void keyPressed(int keyCode)
	{		
		// Negative device codes are flipped so they can match the positive soft key and extra
		// codes tested below; getGameAction then receives the flipped value.
		if (keyCode < 0)
		{
			keyCode = -keyCode;
		}
		
		switch (state)
		{
		case STATE_LANGSEL:
			handleLanguageKey(keyCode);
			refresh();
			break;
		case STATE_GAMEMENU:
			if (isFireKey(keyCode))
			{
				// With no portal the third entry is the version screen; with a portal it is the
				// portal and entry 3 is the version screen, so only entries 0 and 1 start a game.
				if (2 == menuIndex)
				{
					if (null == portalUrl)
					{
						setState(STATE_VERSION);
					}
					else
					{
						setState(STATE_PORTAL);
					}
				}
				else
				{
					if (3 == menuIndex)
					{
						setState(STATE_VERSION);						
					}
					else
					{
						setState(STATE_START_GAME);					
					}
				}
				refresh();
			}
			else if (isLeftKey(keyCode))
			{
				// Wraps around, e.g. with four items index 0 moves to 3. No refresh here, since
				// scrollText repaints every period.
				int index = menuIndex - 1;
				
				if (index < 0)
				{
					index = menuItems.length - 1;
				}
				menuIndex = index;
				
				scrollPos = 0;
				lastKey = keyCode;
			}
			else if (isRightKey(keyCode))
			{
				int index = menuIndex + 1;
				
				if (index >= menuItems.length)
				{
					index = 0;
				}
				menuIndex = index;
				
				scrollPos = 0;
				lastKey = keyCode;
			}
			
			// Checked apart from the chain above, so the right soft key opens the about screen
			// whatever else matched.
			if (keyCode == SOFT_RIGHT)
			{
				setState(STATE_ABOUT);
			}
			break;
		case STATE_PORTAL:
			if (keyCode == SOFT_RIGHT)
			{				
				setState(STATE_GAMEMENU);
			}
			else if (isFireKey(keyCode))
			{
				// Opening the URL is left to the run loop, which sees this flag on its next pass.
				firePressed = true;
			}
			else
			{
				scrollPage(keyCode);
				refresh();
			}
			break;
		case STATE_VERSION:
			if (keyCode == SOFT_RIGHT)
			{				
				setState(STATE_GAMEMENU);
			}

			else
			{
				scrollPage(keyCode);
				refresh();			
			}
			break;
		case STATE_ABOUT:
			if (keyCode == SOFT_RIGHT)
			{
				setState(STATE_GAMEMENU);
				break;
			}
			
			if (isFireKey(keyCode))
			{
				// The run loop turns this into STATE_QUIT, which ends the MIDlet.
				firePressed = true;
				break;
			}
			
			scrollPage(keyCode);
			refresh();
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Accepts the listed codes, including the left soft key, then falls back to getGameAction;
	 * that throws IllegalArgumentException for codes it does not know, which counts as no match.
	 */
	private boolean isFireKey(int keyCode)
	{
		if (keyCode == Canvas.KEY_NUM5 || keyCode == SOFT_LEFT || keyCode == 20)
		{
			return true;
		}
		
		try
		{
			if (getGameAction(keyCode) == Canvas.FIRE)
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
		
	}
	
	private boolean isUpKey(int keyCode)
	{
		if (keyCode == Canvas.KEY_NUM2 || keyCode == 1)
		{
			return true;
		}
		
		try
		{
			if (getGameAction(keyCode) == Canvas.UP)
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private boolean isDownKey(int keyCode)
	{
		if (keyCode == Canvas.KEY_NUM8 || keyCode == 6)
		{
			return true;
		}
		
		try
		{
			if (getGameAction(keyCode) == Canvas.DOWN)
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
		
	}
	
	private boolean isLeftKey(int keyCode)
	{
		if (keyCode == Canvas.KEY_NUM4 || keyCode == 2)
		{
			return true;
		}
		
		try
		{
			if (getGameAction(keyCode) == Canvas.LEFT)
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private boolean isRightKey(int keyCode)
	{	
		if (keyCode == Canvas.KEY_NUM6 || keyCode == 5)
		{
			return true;
		}
		
		try
		{
			if (getGameAction(keyCode) == Canvas.RIGHT)
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public final void showError(int code, Throwable t)
	{
		errorCode = code;
		error = t;		
		// t must be non-null because toString is called on it.
		System.out.println(" t "  + t.toString());
		refresh();
	}
	
	public final void run()
	{
		 // The size is read once here; setState lays out text pages from it, so those screens need
		 // run() to have started.
		 width = getWidth();
		 height = getHeight();
		 boolean running = true;            
	  
		 // Ends on STATE_QUIT, or when running is cleared after a game has been handed control.
		 while (state != STATE_QUIT && running == true)
		 {
			 switch (state)
			 {
			 case STATE_INITIALIZATION:
				 
				 try
				 {
					 splashImage = Image.createImage("/disney_logo.png");			
				 }
				 catch (Exception e)
				 {
					 
				 }
				 // Loads the images, which also restores saved settings; settings must come before
				 // loadLanguages, which builds a demo key from languageIndex, and loadLanguages
				 // before loadTexts, which opens a file named by the chosen code.
				 loadMenuImages();

				 textRenderer.setFont(0);
				 textRenderer.getLineHeight();

             loadSettings();
             loadLanguages();
             
				 if (!languageChosen)
				 {            
					 if (languageIndex < 0)
					 {
						 languageIndex = 0;
					 }
					 loadTexts();
				 }
				 else
				 {
					 loadTexts();
				 }
            setState(STATE_SPLASH);
            refresh();
            break;
			 case STATE_SPLASH:

				 splashShown = false;
				 try
				 {
					 // Each splash phase lasts THREAD_PERIOD * 30 = 3000 ms.
					 Thread.sleep(THREAD_PERIOD * 30);
				 }
				 catch (InterruptedException ie)
				 {}
				 splashShown = true;
				 
				 splashImage = null; System.gc();			
				 try
				 {
					 splashImage = Image.createImage("/splash2.png");			
				 }
				 catch (Exception e)
				 {
					 
				 }
				 
				 refresh();
				 try
				 {
					 Thread.sleep(THREAD_PERIOD * 30);
				 }
				 catch (InterruptedException ie)
				 {}
				 
				 // The picker is shown only when more than one usable language remains and none
				 // was saved.
				 if (1 < langCount && !languageChosen)
				 {
					 setState(STATE_LANGSEL);
				 }
				 else
				 {
					 loadTexts();
					 setState(STATE_GAMEMENU);
					 refresh();
				 }
				 splashImage = null; System.gc();
				 break;
			 case STATE_LANGSEL:
				 
				 refresh();
				 try
				 {
					 Thread.yield();
					 Thread.sleep(THREAD_PERIOD);
				 }
				 catch (Exception e)
				 {}
				 break;
			 case STATE_GAMEMENU:
				 scrollText();
				 break;
			 case STATE_START_GAME:
				 // The text renderer is nulled here, so the only states painted afterwards just
				 // fill the screen white.
				 releaseImages();
				 setCommands(null, null);
				 // Clearing running ends the loop after this pass and stops notifyDestroyed from
				 // running, leaving the launched MIDlet to control the lifetime.
				 running = false;
				 WrapperMIDlet.getInstance().executeMIDlet(menuIndex);
				 setState(STATE_EXITED);
				 break;
			 case STATE_PORTAL:
				 
				 if (firePressed)
				 {
					 MainMIDlet.openUrl(portalUrl);
					 firePressed = false;
				 }
				 else
				 {
					 refresh();
					 try
					 {
						 Thread.yield();
						 Thread.sleep(THREAD_PERIOD);
					 }
					 catch (Exception e)
					 {}
				 }
				 break;
			 case STATE_VERSION:
				 refresh();
				 try
				 {
					 Thread.yield();
					 Thread.sleep(THREAD_PERIOD);
				 }
				 catch (Exception e)
				 {}	
				 
				 break;
			 case STATE_ABOUT:
				 if (firePressed)
				 {
					 setState(STATE_QUIT);
					 firePressed = false;
					 break;
				 }			 

				 refresh();
				 try
				 {
					 Thread.yield();
					 Thread.sleep(THREAD_PERIOD);
				 }
				 catch (Exception e)
				 {}
				 
				 break;
			 case STATE_EXITED:
				 refresh();
				 try
				 {
					 Thread.yield();
					 Thread.sleep(THREAD_PERIOD);
				 }
				 catch (Exception e)
				 {}
				 break;
			 default:
				 break;
			 }
		 }        
		 
		 // Reached with running still true only after STATE_QUIT, i.e. from the about screen.
		 if (running == true)
		 {
			 WrapperMIDlet.getInstance().notifyDestroyed();
		 }
	}
	
	/**
	 * serviceRepaints blocks until paint has run, so drawing is in step with the caller; the 10 ms
	 * sleep lets other threads run.
	 */
	private void refresh()
	{			
		painted = false;
		repaint();
		serviceRepaints();
		
		try
		{
			Thread.yield();
			Thread.sleep(THREAD_PERIOD / 10);
		}
		catch (Exception e){}
	}
	
	/**
	 * Also lays out each screen's pages and soft key labels, then paints once.
	 */
	public final void setState(int state)
	{
		MenuCanvas.state = state;
		switch (state)
		{        
		case STATE_LANGSEL:
			// A literal label, since a language's texts may not be loaded yet.
			setCommands("OK", null);
			break;
		case STATE_GAMEMENU:
			// Returns at once if the images are already loaded.
			loadMenuImages();   
			setCommands(MenuCanvas.getText(TEXT_SELECT), MenuCanvas.getText(TEXT_ABOUT));
			break;
		case STATE_PORTAL:
			pageIndex = 0;
			firePressed = false;
			// For a 240x320 screen the text area is 220x276, since scaleValue leaves 24 unchanged.
			int textWidth = width - 20;
			int textHeight = height - (scaleValue(24) + 20);
			
			pages = textRenderer.splitPages(texts[TEXT_GAME_INFO], textWidth, textHeight);
			setCommands(MenuCanvas.getText(TEXT_VISIT), MenuCanvas.getText(TEXT_RETURN));
			break;
		case STATE_VERSION:
			pageIndex = 0;
			String text = WrapperMIDlet.getInstance().getAppProperty("MIDlet-Version");
			// The version text is built from the MIDlet-Version property and the TEXT_VERSION_INFO
			// template.
			text = TextRenderer.formatText(text, MenuCanvas.getText(TEXT_VERSION_INFO));
			pages = textRenderer.splitPages(text, width - 20, height - (scaleValue(24) + 20));
			
			setCommands(null, MenuCanvas.getText(TEXT_RETURN));
			break;
		case STATE_START_GAME:
			break;
		case STATE_ABOUT:			
			pageIndex = 0;
			firePressed = false;
			pages = textRenderer.splitPages(texts[TEXT_ABOUT_INFO], width - 20, height - (scaleValue(24) + 20));
			setCommands(MenuCanvas.getText(TEXT_SELECT), MenuCanvas.getText(TEXT_RETURN));
			break;
		case STATE_QUIT:
			break;
		}
		refresh();
	}
	private static final int THREAD_PERIOD = 100;
	
	private static final int SOFT_LEFT = 21;
	
	private static final int SOFT_RIGHT = 22;
	
	private static final int TEXT_GAME_INFO = 0;
	
	private static final int TEXT_SELECT = 2;
	
	private static final int TEXT_ABOUT = 3;
	
	private static final int TEXT_RETURN = 4;
	
	private static final int TEXT_ABOUT_INFO = 6;
	
	private static final int TEXT_VISIT = 7;
	
	private static final int TEXT_VERSION_INFO = 10;
	
	private static final int STATE_INITIALIZATION = 0x0;
	
	private static final int STATE_SPLASH = 0x1;
	
	private static final int STATE_LANGSEL = 0x2;
	
	private static final int STATE_GAMEMENU = 0x3;
	
	private static final int STATE_PORTAL = 0x4;
	
	private static final int STATE_VERSION = 0x5;
	
	private static final int STATE_START_GAME = 0xc8;
	
	private static final int STATE_EXITED = 0x12c;
	
	private static final int STATE_ABOUT = 0x65;	
	
	
	private static final int STATE_QUIT = 0x64;
	
	public final void paint(Graphics g)
	{
		if (null == g)
		{
			// paint can be given a null Graphics; nothing is drawn then.
			return;
		}
		
		if (painted)
		{
			return;
		}
		
		painted = true;
		
		canvasGraphics = g;
		
		switch (state)
		{
		case STATE_SPLASH:
			drawSplash(canvasGraphics);
			break;
		case STATE_LANGSEL:
			drawLanguageMenu(canvasGraphics);
			break;
		case STATE_GAMEMENU:
			drawMenu(canvasGraphics);
			break;
		case STATE_ABOUT:
		case STATE_PORTAL:
		case STATE_VERSION:						
			// The version screen starts its text 16 px down; the others start 40 px above the
			// bottom of menu image 0.
			int offset = menuImages[0].getHeight();
			if (state == STATE_VERSION)
			{
				offset = 16;				
			}	
			else
			{
				offset = offset - scaleValue(40);				
			}		
			drawPagedText(canvasGraphics, pages, 10, offset, width - 20, height - offset - (scaleValue(24) + 20));
			// Resets the clip before the soft keys so nothing narrower left by earlier drawing
			// cuts them off.
			canvasGraphics.setClip(0, 0, width, height);
			drawSoftKeys(canvasGraphics);
			break;
		case STATE_START_GAME:
		case STATE_EXITED:
			canvasGraphics.setColor(0x00FFFFFF);
			canvasGraphics.fillRect(0, 0, width, height);
			break;
			
		default:
			break;
		}
		
		// Drawn last so the error covers whatever screen was painted.
		if (0 < errorCode)
		{
			canvasGraphics.setClip(0, 0, width, height);
			canvasGraphics.setColor(0x00FFFFFF);
			canvasGraphics.fillRect(0, 0, width, height);
			canvasGraphics.setColor(0x00FF0000);
			
			if (null != error)
			{
				canvasGraphics.drawString(error.toString(), 0, 20, Graphics.TOP | Graphics.LEFT);
			}
			if (null != debugMessage)
			{
				canvasGraphics.drawString(debugMessage, 0, 50, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	private void drawSplash(Graphics canvasGraphics)
	{
		// Nothing is drawn when the image failed to load.
		if (null != splashImage)
		{
			if (splashShown)
			{
				canvasGraphics.setColor(0x00FFFFFF);
				
				canvasGraphics.setColor(0x0024469D); 
				canvasGraphics.fillRect(0, 0, width, height);  
				canvasGraphics.drawImage(splashImage, width / 2, 0, Graphics.TOP | Graphics.HCENTER);			
			}
			else
			{
				
				canvasGraphics.setColor(0x0024469D); 
				canvasGraphics.fillRect(0, 0, width, height);  
				canvasGraphics.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}
	
	/**
	 * Returns value unchanged, so layout sizes passed through it are plain pixels.
	 */
	private int scaleValue(int value)
	{
		return value;
	}
	
	// Scales a layout value by a factor of 100/73
	private int scaleByHeight(int value)
	{
		// Integer steps, e.g. 220 gives 2200000 / 73 = 30136, then 301; 110 gives 150; 30 gives
		// 41; 3 gives 4.
		return (value * 10000 / 73) / 100;
	}
	
	private void drawMenu(Graphics g)
	{
		int canvasHeight = scaleByHeight(220);
		
		// The layout is based on a height of 301; e.g. with a 320 px screen the offset is -19, and
		// -19 / 3 truncates to -6, so the picture sits at 150 + 6 = 156.
		int menuHeightOffset = canvasHeight - height;
		
		
		int x = width >> 1;
		int imageY = scaleByHeight(110) - menuHeightOffset / 3;
		
		// The label goes 10 px below the picture, using image 2's height for every item.
		int y = imageY + menuImages[2].getHeight() + 10;
		
		g.setColor(0x00ACDBF7);
		g.fillRect(0, 0, width, height);
		
		// Keeps menuIndex within bounds if menuItems has been rebuilt with fewer entries.
		if (menuIndex < 0)
		{
			menuIndex = menuItems.length - 1;
		}
		
		if (menuIndex >= menuItems.length)
		{
			menuIndex = 0;
		}
		
		g.drawImage(menuImages[3], width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(menuImages[0], width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		
		if (0 == menuIndex)
		{
			drawImageAt(g, menuImages[1], x, imageY);
		}
		else if (1 == menuIndex)
		{
			drawImageAt(g, menuImages[2], x, imageY);
		}
		else if (2 == menuIndex)
		{
			// Entry 2 is the version item when no portal exists, so it shares image 7 with entry
			// 3.
			if (null == portalUrl)
			{
				drawImageAt(g, menuImages[7], x, imageY);
			}
			else
			{
				drawImageAt(g, menuImages[6], x, imageY);
			}
		}
		else if (3 == menuIndex)
		{
			drawImageAt(g, menuImages[7], x, imageY);
		}
		
		int itemHeight = scaleByHeight(30);
		
		int itemWidth = textRenderer.stringWidth(menuItems[menuIndex]);
		
		drawScrollingItem(g, menuItems[menuIndex], x, y, itemWidth, itemHeight);
		
		g.setClip(0, 0, width, height);
		drawSoftKeys(g);
	}
	
	private void scrollText()
	{
		// Advances 4 px per 100 ms tick; e.g. a 100 px label wraps at 160, so scrollPos resets
		// once it reaches 164.
		scrollPos += scaleByHeight(3);
		
		int textWidth = textRenderer.stringWidth(menuItems[menuIndex]);
		
		int wrapWidth = textWidth + scaleValue(60);
		
		if (wrapWidth < scrollPos)
		{
			scrollPos = 0;
		}
		
		refresh();
		try
		{
			Thread.sleep(THREAD_PERIOD);
		}
		catch (Exception e){}
		
	}
	
	private void drawSoftKeys(Graphics g)
	{
		if (null == leftAction && null == rightAction)
		{
			return;
		}
		
		int imgTextY = 0;
		int imgTextX = 0;
		
		if (null != leftAction)
		{
			drawTextAt(g, leftAction, imgTextX, height - imgTextY, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		if (null != rightAction)
		{
			drawTextAt(g, rightAction, width - imgTextX, height - imgTextY, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	private void drawImageAt(Graphics g, Image image, int x, int y)
	{
		g.drawImage(image, x, y, Graphics.TOP | Graphics.HCENTER);
	}
	
	// Draws the selected menu label as a horizontally scrolling ticker with arrows on both sides
	private void drawScrollingItem(Graphics g, String text, int x, int y, int itemWidth, int itemHeight)
	{
		// Text width narrowed by 3 px each side and 5 more by the clip, so the visible strip is
		// textWidth - 16 pixels wide.
		int left = x - (itemWidth >> 1);
		left += 3;
		itemWidth -= 6;
		int scrollY = y + (itemHeight / 2) + scaleValue(2);
		// Must match the wrap width in scrollText so the copies line up when scrollPos resets.
		int wrapWidth = textRenderer.stringWidth(menuItems[menuIndex]) + scaleValue(60);
		
		g.setClip(left + 5, y, itemWidth - 10, itemHeight);
		// Three copies spaced wrapWidth apart, so one slides into the clip as the previous one
		// leaves.
		textRenderer.drawString(g, menuItems[menuIndex], width / 2 - (scrollPos + wrapWidth), scrollY, Graphics.VCENTER | Graphics.LEFT);
		textRenderer.drawString(g, menuItems[menuIndex], width / 2 - scrollPos, scrollY, Graphics.VCENTER | Graphics.LEFT);
		textRenderer.drawString(g, menuItems[menuIndex], width / 2 - (scrollPos - wrapWidth), scrollY, Graphics.VCENTER | Graphics.LEFT);
		
		g.setClip(0, 0, width, height);
		
		// The arrow for the key just pressed is drawn 3 px further out; lastKey of 0 matches
		// neither test, since getGameAction(0) throws and is caught.
		if (isLeftKey(lastKey))
		{
			g.drawImage(menuImages[4], left - 13, scrollY, Graphics.VCENTER | Graphics.RIGHT);
		}
		else
		{
			g.drawImage(menuImages[4], left - 10, scrollY, Graphics.VCENTER | Graphics.RIGHT);
		}
		
		if (isRightKey(lastKey))
		{
			g.drawImage(menuImages[5], left + itemWidth + 15, scrollY, Graphics.VCENTER | Graphics.LEFT);
		}
		else
		{
			g.drawImage(menuImages[5], left + itemWidth + 12, scrollY, Graphics.VCENTER | Graphics.LEFT);
		}
		
		// Cleared so the nudge lasts one frame.
		lastKey = 0;
	}
	
	private void drawTextAt(Graphics g, String text, int x, int y, int anchor)
	{
		textRenderer.drawString(g, text, x, y, anchor);
	}
	
	public final DataInputStream openResource(String name) throws Exception
	{
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
		// Skips a leading int header in the resource.
		in.readInt(); 
		
		return in;
	}
	
	public final Image readImage(DataInputStream in) throws Exception
	{
		// Each image is stored as an int length followed by that many bytes in a format
		// Image.createImage accepts.
		int size = in.readInt();
		byte[] data = new byte[size];
		
		in.readFully(data);
		return Image.createImage(data, 0, size);
	}
	
	public final void closeStream(DataInputStream in) throws Exception
	{
		if (null == in)
		{
			return;
		}
		
		in.close();
	}
	
	public final void loadMenuImages()
	{
		System.gc();                        
		// Returns at once when already loaded; since the array is made before the file is read, a
		// failed load leaves null slots and is not retried.
		if (null != menuImages)
		{
			return;
		}
		
		// Restores languageIndex and languageChosen as a side effect.
		loadSettings();
		
		DataInputStream in = null;
		
		try
		{
			menuImages = new Image[8];            
			in = openResource("/menu.bin");
			for (int i = 0; i < menuImages.length; ++i)
			{
				menuImages[i] = readImage(in);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				closeStream(in);
			}
			catch (Exception e) {}
		}
	}
	
	public final void releaseImages()
	{
		// textRenderer is nulled afterwards, so no text can be drawn after this call.
		textRenderer.release();
		textRenderer = null;
		splashImage = null;
		
		if (null != menuImages)
		{
			for (int i = 0; i < menuImages.length; ++i)
			{
				if (null != menuImages[i])
				{
					menuImages[i] = null;
				}
			}
		}
		
		System.gc();
		
		menuImages = null;
		
		System.gc();
		
		try
		{
			Thread.sleep(THREAD_PERIOD);
		}
		catch (Exception e)
		{}
		
		System.gc();
	}
	
	public final void loadTexts()
	{
		try
		{
			// The file holds a short, eight UTF strings for slots 0 to 7, another short, and three
			// strings for slots 8 to 10.
			texts = new String[19];
			
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[languageIndex] + ".txt"));
			
			in.readShort();
			int i = 0;
			for (; i < 8; ++i)
			{
				texts[i] = in.readUTF();
			}
			
			in.readShort();
			for (; i < 11; ++i)
			{
				texts[i] = in.readUTF();
			}
			in.close();
			
			int pos;
			if (null != texts[10])
			{
				// Only the first '%' is replaced, e.g. "Version %" becomes "Version " followed by
				// appVersion.
				pos = texts[10].indexOf('%');
				if (0 <= pos)
				{
					texts[10] = texts[10].substring(0, pos) + appVersion + texts[10].substring(pos + 1);
				}
			}
			
			if (!hasPortal)
			{                
				menuItems = new String[3];
			}
			else
			{                
				menuItems = new String[4];
			}
			
			// Menu order is texts 8, 9, then 1 when a portal exists, then 5 last.
			pos = 0;
			menuItems[pos++] = texts[8];
			menuItems[pos++] = texts[9];
			if (hasPortal)
			{
				menuItems[pos++] = texts[1];
			}
			menuItems[pos] = texts[5];
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void handleLanguageKey(int keyCode)
	{
		// Fire commits the highlighted row, reloads texts in that language, saves the choice and
		// opens the menu; flags are dropped after the state change because the menu does not draw
		// them.
		if (isFireKey(keyCode))
		{
			languageIndex = languageSelection;
			languageChosen = true;
			
			textRenderer.setFont(0);
			loadTexts();
			
			saveSettings();
			
			setState(STATE_GAMEMENU);
						
			for (int i = 0; i < flagImages.length; ++i)
			{
				flagImages[i] = null;
			}
			okImage = null;
			
			return;
		}
		else if (isUpKey(keyCode))
		{
			// Wraps around, e.g. with three languages moving up from row 0 selects row 2.
			--languageSelection;
			
			if (languageSelection < 0)
			{
				languageSelection = langCount - 1;
				return;
			}
		}
		else if (isDownKey(keyCode))
		{
			++languageSelection;
			
			if (langCount <= languageSelection)
			{
				languageSelection = 0;
				return;
			}
		}        
	}
	
	private void drawLanguageMenu(Graphics g)
	{
		g.setClip(0, 0, width, height);
		g.setColor(0x00ACDBF7);
		g.fillRect(0, 0, width, height);
		g.drawImage(menuImages[3], width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		
		int flagX;
		// Top of a vertically centred stack of flags, sized by flag 0's height.
		int flagY = (height - langCount * flagImages[0].getHeight()) >> 1;
		
		for (int i = 0; i < langCount; ++i)
		{
			if (languageSelection == i)
			{
				flagX = (width / 2) - ((flagImages[i].getWidth() + 10) / 2);
				// The selected row gets image 5 on the left of its flag and image 4 on the right,
				// 5 px beyond the flag's edges.
				g.drawImage(menuImages[5], flagX, flagY + (flagImages[i].getHeight() * i), Graphics.VCENTER | Graphics.RIGHT);
				flagX = (width / 2) + ((flagImages[i].getWidth() + 10) / 2);
				g.drawImage(menuImages[4], flagX, flagY + (flagImages[i].getHeight() * i), Graphics.VCENTER | Graphics.LEFT);
			}
			g.drawImage(flagImages[i], width / 2, flagY + (flagImages[i].getHeight() * i), Graphics.VCENTER | Graphics.HCENTER);            
		}
		
		g.drawImage(okImage, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);     
	}
	
	public final void saveSettings()
	{
		try
		{
			// Record 1 holds languageIndex as an int followed by languageChosen as a boolean.
			RecordStore rs = RecordStore.openRecordStore("WinterPack", true);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buf);
			byte[] data = null;
			
			try
			{
				out.writeInt(languageIndex);
				out.writeBoolean(languageChosen);
				
				data = buf.toByteArray();
				rs.setRecord(1, data, 0, data.length);
			}
			catch (InvalidRecordIDException e)
			{
				// setRecord throws InvalidRecordIDException when record 1 does not exist yet; on a
				// new store addRecord then creates it as record 1.
				rs.addRecord(data, 0, data.length);
				
			}
			
			rs.closeRecordStore();
			out.close();
			buf.close();
			System.gc();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void loadSettings()
	{
		DataInputStream in = null;
		
		try
		{
			byte[] data = null;
			
			try
			{
				RecordStore rs = RecordStore.openRecordStore("WinterPack", true);
				try
				{
					data = rs.getRecord(1);
					
					if (null == data || data.length == 0)
					{
						throw new IllegalStateException();
					}
				}
				catch (Exception e)
				{
					// A missing or empty record is replaced by a zeroed buffer, so the reads below
					// give languageIndex 0 and languageChosen false.
					data = new byte[1024];
				}
				rs.closeRecordStore();
				System.gc();
				
			}
			catch (Exception e) {}
			
			try
			{
				in = new DataInputStream(new ByteArrayInputStream(data));
				
				languageIndex = in.readInt();            
				languageChosen = in.readBoolean();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (null != in)
				{					
					in.close();
				}
				System.gc();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the lines of the current page only, one line height apart from y; the width and height
	 * parameters are not used here.
	 */
	private void drawPagedText(Graphics g, String[][] text, int x, int y, int width, int height)
	{
		g.setColor(0x00ACDBF7);
		g.fillRect(0, 0, this.width, this.height);
		g.drawImage(menuImages[3], this.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		
		for (int i = 0; i < text[pageIndex].length; ++i)
		{            
			textRenderer.drawString(g, text[pageIndex][i], x, y, Graphics.TOP | Graphics.LEFT);
			y += textRenderer.getLineHeight();
		}
		
		if (1 < text.length)
		{
			// e.g. with three pages, page 0 gets only a right arrow and page 2 only a left one.
			drawPageArrows(g, 0 < pageIndex, pageIndex < text.length - 1);
		}
	}
	
	/**
	 * Steps one page without wrapping; any exception, such as pages still being null, is ignored.
	 */
	private void scrollPage(int keyCode)
	{
		try
		{
			if (isLeftKey(keyCode))
			{
				if (0 < pageIndex)
				{
					--pageIndex;
				}
			}
			
			if (isRightKey(keyCode))
			{
				if (pageIndex < pages.length - 1)
				{
					++pageIndex;
				}
			}
		}
		catch (Exception e) {}
	}
	
	private void drawPageArrows(Graphics g, boolean left, boolean right)
	{
		int halfWidth = width / 2;
		// Arrows sit 10 px either side of the centre, 3 px above the bottom edge.
		int y = height - 3;
		
		if (left)
		{
			g.drawImage(menuImages[4], halfWidth - 10, y, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (right)
		{
			g.drawImage(menuImages[5], halfWidth + 10, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	
	public static final String getText(int offset)
	{
		// No bounds check; slots 11 to 18 are always null.
		return texts[offset];
	}
	
	/**
	 * The stream holds a string array of language codes, then key/value UTF pairs up to its end.
	 */
	public final boolean loadLanguages()
	{
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lang"));
		
		try
		{
			languages = MainMIDlet.readStringArray(in);
			validLangCount = 0;
			
			if (languages.length > 1 && !languageChosen)
			{
				flagImages = new Image[languages.length];
				for (int i = 0; i < languages.length; ++i)
				{
					try
					{
						InputStream img = new DataInputStream(getClass().getResourceAsStream("/lp__" + languages[i]));
						
						flagImages[i] = Image.createImage(img);
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{}
						
						img.close();
					}
					catch (Exception e)
					{
						// A language whose flag fails is nulled; its flag slot stays null.
						languages[i] = null;
						continue;
					}
				}
				
				try
				{
					InputStream img = new DataInputStream(getClass().getResourceAsStream("/lpok"));
					
					okImage = Image.createImage(img);
					try
					{
					    Thread.sleep(50);
					}
					catch (InterruptedException e)
					{}
					
					img.close();
				}
				catch (Exception e)
				{
				}
			}
			
			// A language is kept only if opening and closing its text resource throws nothing;
			// kept codes are copied forward, e.g. en, fr, de with fr missing becomes en, de, de
			// and a count of 2.
			for (int i = 0; i < languages.length; ++i)
			{
				try
				{
					DataInputStream check = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[i] + ".txt"));
					
					check.close();
					System.gc();                        
				}
				catch (Exception e)
				{     				 
					languages[i] = null;
					continue;
				}                
				languages[validLangCount++] = languages[i];
			}
			
			multiLang = (languages.length > 1);
			
			String key, val = null;
			demoUrl = null;
			
			// The key/value pairs follow the language list; reading stops at the end of the stream
			try
			{
				while (true)
				{
					key = in.readUTF();
					
					// The demo key has no value after it.
					if (key.equals("demo"))
					{
						val = "";
					}
					else
					{
						val = in.readUTF();
					}
					
					if ("portalURL".equals(key))
					{
						portalUrl = MainMIDlet.instance.resolveUrl(val);
					}
					
					if ("visitURL".equals(key))
					{
						MainMIDlet.instance.resolveUrl(val);
					}
					
					// Demo URLs are per language, keyed by the code in lower case, so
					// languageIndex must already be valid here.
					if (("demoURL" + "__" + languages[languageIndex].toLowerCase()).equals(key))
					{
						demoUrl = MainMIDlet.instance.resolveUrl(val);                        
					}
					
					if ("communityURL".equals(key))
					{
						communityUrl = MainMIDlet.instance.resolveUrl(val);                        
					}
					
					("demoMsg" + "__" + languages[languageIndex].toLowerCase()).equals(key);
					
					if ("demo".equals(key))
					{
						demoMode = true;
					}
				}
			}
			catch (Exception e)
			{
				// The loop only ends through an exception, normally end of stream, so these
				// derived values are set only here; an earlier failure leaves them as they were.
				hasPortal = portalUrl != null;
				demoMode = demoUrl != null || demoMode;
				langCount = validLangCount;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				closeStream(in);
			}
			catch (Exception e) {}
		}
		
		// Always returns false.
		return false;
	}
}
