/*
 * Runs the game's main loop on its own thread as a state machine. It loads level data, sprites,
 * settings, languages, font and texts while a timed logo, splash and progress bar are shown, then
 * moves between menu screens, a running GameScene and a result dialog until quit() sets state 5.
 * Key events arrive on the event thread and either go straight to the scene or are stored in
 * pendingKey under the MainCanvas.class lock for the loop to pick up. paint() only draws after
 * repaintAndWait() has set repaintPending, and mode decides what it draws. Subclasses supply the
 * home and language screens, the scene and the item and command handlers.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public abstract class MainCanvas extends Canvas implements Runnable
{
	// Anzeige-Modi (mode)
	private static final int DIALOG_NONE = 0;
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_SPLASH = 2;
	private static final int DIALOG_LOADING = 3;
	private static final int DIALOG_SCREEN = 4;
	private static final int DIALOG_PANEL = 5;
	private static final int DIALOG_MENU = 6;

	public static MainCanvas instance = null;
	
	/**
	 * Loop state read by runLoop: 0 start, 1 loading, 2 menu screens, 3 and 6 result dialog, 4
	 * scene running, 5 quit. quit(), startGame(), closeScene(), onScreenEnter() and gameOver()
	 * change it from outside the loop's own cases.
	 */
	public int state;
	
	/**
	 * Selects what paint() draws. It starts at DIALOG_NONE, so the first advanceLoading() call
	 * loads the logo. Setting a null screen switches it to DIALOG_MENU, where key presses go
	 * straight to the scene.
	 */
	public static int mode;
	
	private static Thread thread;
	
	/**
	 * Null outside a running game; keyPressed and keyReleased only reach it in DIALOG_MENU mode.
	 */
	public static GameScene scene;
	
	// Sperre für das Laden der Texte und für synchronisiert gemalte Screens.
	private final Object lock = new Object();
	
	/**
	 * Read at loop start and again whenever the logo or splash is painted; halfWidth is
	 * screenWidth shifted right by one, so a width of 240 gives 120.
	 */
	public static int screenWidth, screenHeight, halfWidth;

	/**
	 * Last key pressed, written by the event thread and taken and cleared by the loop thread, both
	 * under the MainCanvas.class lock. A second press before the loop reads it replaces the first,
	 * and 0 means no key.
	 */
	public static int pendingKey;
	
	/**
	 * Result of loadLanguages(); false skips the language menu after loading.
	 */
	private boolean languageLoaded;
	
	/**
	 * Stays -1 until loadLanguages() runs; afterwards it is the number of languages whose text
	 * file exists, and only that many leading entries of languageCodes are meaningful.
	 */
	public static int languageCount = -1;
	
	/**
	 * Index into languageCodes. It can come from the saved settings, which loadSettings() reads
	 * before loadLanguages() checks whether it is still valid.
	 */
	public static int languageIndex = -1;
	
	/** Suffixe der Daten, die in den Lokalisierungs-Dateinamen "text__*.txt" 
	 * vorkommen. **/
	public static String[] languageCodes;
	
	/**
	 * Localized strings, replaced by loadText() and looked up by fixed index, for example
	 * texts[38] in the sound menu.
	 */
	public static String[] texts;
	
	public static String bonusUrl;
	
	public static String portalUrl;
	
	/**
	 * Set when the language list contains the key "demo"; it adds a suffix to the about-screen
	 * title.
	 */
	public static boolean demoMode;
	
	/**
	 * Indexed like languageCodes and sized to languageCount; slots without a matching key stay
	 * null.
	 */
	public static String[] demoMessages;
	
	public static String[] demoUrls;

	/** Bisher eingegebene Cheat-Ziffern (je ein Byte) und deren Anzahl. */
	private int cheatCode;
	/**
	 * Number of digits entered so far, at most 4, so four one-byte digits fill the int.
	 */
	private int cheatDigits;
	/**
	 * Once true, '#' starts an entry at any time and paint() shows the green overlay.
	 */
	private boolean cheatActive;
	/**
	 * True from '#' until '*' or an abort; while it is set, every key goes to the entry.
	 */
	private boolean cheatEntering;

	/**
	 * Menu painted in DIALOG_SCREEN and fed keys in state 2; it is null while the scene is drawn.
	 */
	public Menu currentScreen;
	
	/**
	 * Built by createHomeScreen() after loading. Entering it plays sound 0 and may open the result
	 * panel.
	 */
	public Menu defaultScreen;
	
	/** Leerer Screen, der von showHomeScreen() angezeigt wird. */
	public Menu menuScreen;
	
	/**
	 * Shown when the scene loop is left by the pause key or after the canvas was hidden.
	 */
	public Menu secondaryScreen;
	
    private boolean shown, hidden;
    
    /**
     * Time at which the current loading phase started; advanceLoading compares it with now().
     */
    private static int stateTimer;
    
	/**
	 * Counts advanceLoading() calls and drives how far the progress bar is filled.
	 */
	private static int frameCounter;
	
	/**
	 * Both images come from "/lm" and are held only while the splash is shown.
	 */
	private Image splashImage, tileImage;
	
	private Image loadingImage;
	/**
	 * Frame and fill colors for the progress bar, blended from red through yellow to green as
	 * loading advances.
	 */
	private static final int[] dimBarColors = {0x7F0000, 0x7F7F00, 0x007F00};
	private static final int[] brightBarColors = {0xFF0000, 0xFFFF00, 0x00FF00};
	
	/**
	 * Set by repaintAndWait() and cleared at the end of paint(). It is volatile because the loop
	 * thread polls it while the event thread paints.
	 */
	private static volatile boolean repaintPending;
	
    public MainCanvas()
    {
    	// The static instance is used by repaintAndWait() and loadImage(), so those always refer
    	// to the last canvas constructed.
    	instance = this;
        new Random(System.currentTimeMillis());
    }
    
    public final static int now()
    {
        // Milliseconds truncated to int. Differences between two calls stay correct across the
        // wrap as long as they are shorter than about 24 days.
        return (int) System.currentTimeMillis();
    }
    
    public final void startThread()
    {
    	(thread = new Thread(this)).start();
    }
    
    public final void quit()
    {
    	// State 5 ends the while loop in runLoop, after which run() destroys the MIDlet.
    	state = 5;
        SoundPlayer.stopSound();
    }
    
    public final void showNotify()
    {
        shown = true;
        now();
    }
    
    public final void hideNotify()
    {
        // hidden makes the loop thread wait in waitForResume() until the canvas is visible again;
        // sound and scene are stopped right away on the event thread.
        hidden = true;
        shown = false;
        now();
        SoundPlayer.stopSound();
        if (scene != null) {
            scene.pause();
        }
    }
    
    /** Wartet nach hideNotify(), bis der Canvas wieder sichtbar ist.
     * @return true, wenn gewartet wurde. */
    private boolean waitForResume()
    {
        if (!hidden) {
            return false;
        } else {
            // Cleared before waiting, so each hide is reported once.
            hidden = false;
            
            try {
                // Polls every 100 ms. An interrupt ends the wait early, and the method still
                // returns true.
                while (!isShown()) {
                    Thread.sleep(100L);
                }
            } catch (Exception ex1) {
            }
            
            return true;
        }
    }
    
    public final void keyPressed(int arg0)
    {
        // Negative codes are turned into their absolute value, so comparisons with '*', '#' and
        // the keyCodes table work either way.
        if (arg0 < 0) {
            arg0 = -arg0;
        }

        // While a code is being entered, every key is consumed here. '*' ends the entry: with
        // cheats active the packed code goes to handleCheat(); otherwise exactly three zero digits
        // turn cheats on.
        if (cheatEntering)
        {
            if (arg0 == '*')
            {
            	if (cheatActive)
            	{
            		handleCheat(cheatCode, cheatDigits);
            	}
            	else if (cheatCode == 0 && cheatDigits == 3)
            	{
        			cheatActive = true;
            	}
            	cheatEntering = false;
            }
            else if (cheatDigits == 4 || arg0 < '0' || arg0 > '9')
            {
            	// Abbruch
            	cheatEntering = false;
            }
            else
            {
            	// Each digit takes one byte, with the newest digit lowest: keys 1, 2, 3 give
            	// cheatCode 0x010203 and cheatDigits 3. A fifth digit or any non-digit aborts the
            	// entry.
            	cheatCode <<= 8;
            	cheatCode |= arg0 - '0';
            	cheatDigits++;
            }
            return;
        }
        else if (arg0 == '#')
        {
        	// '#' opens an entry only when cheats are active or no scene runs. It is swallowed in
        	// either case, so it never reaches a screen or the scene.
        	if (cheatActive || scene == null)
        	{
        		cheatCode = 0;
        		cheatDigits = 0;
        		cheatEntering = true;
        	}
			return;
        }
        
        // In scene mode keys go straight to the scene on the event thread. The keyCodes[11] key,
        // and every key outside scene mode, is queued for the loop thread instead.
        if (mode == DIALOG_MENU && arg0 != GMIDlet.keyCodes[11]) // Softkey
        {
            scene.pressKey(arg0);
        }
        else
        {
        	synchronized (MainCanvas.class)
        	{
        		pendingKey = arg0;
        	}
        }
    }
    
    public final void keyReleased(int arg0)
    {
        if (arg0 < 0) {
            arg0 = -arg0;
        }

        // Releases only matter to the scene; in other modes they are dropped.
        if (mode == DIALOG_MENU)
        {
            scene.releaseKey(arg0);
        }
    }
    
    public final void run()
    {
        // Any exception ends the loop, and the MIDlet is destroyed either way.
        try {
            runLoop();
        } catch (Exception ex) {
        }
        
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }
    
    private void runLoop()
    {
    	// The canvas is made current before its size is read.
    	if (GMIDlet.display.getCurrent() != this)
    	{
    		GMIDlet.display.setCurrent(this);
    	}
    	
        MainCanvas.screenWidth = getWidth();
        MainCanvas.screenHeight = getHeight();
    	halfWidth = screenWidth >> 1;
    	
    	// Menu.canvas is set before any Menu is created or painted.
    	Menu.canvas = this;
    	
        while (this.state != 5)
        {
            int keyCode;
            
            switch (state)
            {
            case 0:
                // State 0 only moves on to loading on the next pass.
                state = 1;
                break;
                
            case 1: // load all
                // Each advanceLoading() call here also paints and moves the logo and splash on by
                // time, so the loading steps interleave with the logo display.
                advanceLoading();
                loadLevelData();
                
                advanceLoading();
                loadSprites();
                loadSettings();
                advanceLoading();
                languageLoaded = loadLanguages();
                advanceLoading();
                loadFont();
                advanceLoading();
                loadText();

                advanceLoading();
                // Warten, bis die Warndauer vorbei ist.
                while (!advanceLoading())
                {
                	try {
                    	Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                
                // The default screen is built only after texts and font are loaded.
                defaultScreen = createHomeScreen();
                // The language menu only appears when a language list with more than one existing
                // language was read and no valid saved languageIndex was found.
                if (!languageLoaded || languageCount <= 1)
                {
                	setScreen(getFirstScreen());
                }
                else
                {
                	setScreen(createLanguageMenu());
                }

                state = 2;
                mode = DIALOG_SCREEN;
                // Keys pressed during loading are discarded.
                pendingKey = 0;
                break;
                
            case 2: // allgemein, spiel
            	while(state == 2)
            	{

            		// After the canvas was hidden, sound 0 restarts unless the secondary screen is
            		// showing.
            		if (waitForResume())
            		{
            			if (this.currentScreen != secondaryScreen)
            			{
	            			SoundPlayer.playSound(0);
            			}
            		}

            		// pendingKey is taken and cleared under the same lock that keyPressed uses.
            		synchronized (MainCanvas.class)
            		{
            			keyCode = MainCanvas.pendingKey;
            			MainCanvas.pendingKey=0;
            		}
                    if(keyCode!=0)
                    	handleKey(this.currentScreen, keyCode);
                    
            		// Paints the current screen and sleeps 100 ms, which paces the menu loop.
            		yieldFrame();
            	}
                break;
                
            case 4: // menü
            	while (this.state == 4) 
                {
            		synchronized (MainCanvas.class)
            		{
            			keyCode = MainCanvas.pendingKey;
            			MainCanvas.pendingKey=0;
            		}
                    boolean resumed = waitForResume();
                    
            		// The keyCodes[11] key pauses the game; keyPressed queues it even in scene
            		// mode, so it arrives here.
            		boolean pauseKey = (keyCode == GMIDlet.keyCodes[11]);
            		
                    if (!resumed && !pauseKey)
                    {
                    	// A true result from scene.waitFrame() ends the game; closeScene() sets
                    	// state 2, which ends this loop.
                    	if(scene.waitFrame())
                    	{
                    		closeScene();
                    	}
                    }
	                else
	                {
		                // Reached after the pause key or after a resume. The scene is paused only
		                // for the key, since hideNotify() has already paused it otherwise, and
		                // then the secondary screen is shown.
		                if(pauseKey)
		                {
		                	scene.pause();
		                }
		                
		                state = 2;
		                secondaryScreen.updateSelection();
		                setScreen(secondaryScreen);
		                
	                    // Sound is stopped only for the key; after a resume hideNotify() has
	                    // already stopped it.
	                    if (!resumed) 
	                    {
		                	SoundPlayer.stopSound();
	                    }
	                	 
                        // Leaves the while loop; state is 2 by now.
                        break;
	                }
                }
            	break;

            case 3:
            case 6: // Ergebnis-Dialog
                // Result dialog opened by gameOver() (state 6) or onScreenEnter() (state 3). A
                // true result from GameScene.updateDialog() means the dialog was closed.
                if (GameScene.updateDialog())
                {
                	// Releases sprite 39, which was loaded when the panel opened.
                	Sprite.unload(39);
                	// Gameover oder Restart
                	if (state == 6)
                	{
                		quit();
                	}
                	else
                	{
                		mode = DIALOG_SCREEN;
                		state = 2;
                	}
                }
                
                // The dialog is repainted about every 100 ms while it stays open.
                repaintAndWait();
                
                try {
                    Thread.sleep(100);
                } catch (Exception ex1) {
                }
                break;
            }
        }
    }
    
    public final void yieldFrame()
    {
    	// Paints one frame synchronously, then sleeps 100 ms.
    	repaintAndWait();

    	try
        {
            Thread.sleep(100);
        } 
        catch (Exception ex1)
        {
        }
    }
    
	/**
	 * Schreitet die Ladeanzeige (Logo, Warn-Dialog) fort.
	 * @return true, wenn die Ladeanzeige beendet ist.
	 */
	public final boolean advanceLoading()
	{
		frameCounter++;
		// Time spent in the current phase; it only matters for the logo and splash cases.
		final int t = now() - stateTimer;
		
		switch (mode)
        {
        // First call: loads the "/br" logo, shows it and starts its 2-second timer.
        case DIALOG_NONE: // Start
            loadLoadingImage();
            mode = DIALOG_LOADING;
            repaintAndWait();
            stateTimer = now();
            break;
            
        // After 2 s of splash, its images are dropped, the progress bar mode starts and loading is
        // reported as done.
        case DIALOG_SPLASH: // Warn-Dialog
            repaintAndWait();
            if (t > 2000)
            {
            	mode = DIALOG_PROGRESS;
            	unloadSplash();
            	return true;
            }
            break;
            
        // After 2 s of logo, the logo is swapped for the splash and the timer restarts.
        case DIALOG_LOADING: // Logo
            if (t > 2000)
            {
            	unloadLoadingImage();
                loadSplash();
                mode = DIALOG_SPLASH;
                repaintAndWait();
                stateTimer = now();
            }
            break;
            
        // In progress bar mode or any later mode, each call just paints and reports done.
        default:
        	repaintAndWait();
        	return true;
        }
        return false;
	}
	
	 public final void loadFont() 
	 {
		// A false result from Font.switchLocale() leaves the current font in place.
		if (!Font.switchLocale()) {
			return;
		}
		String path = Font.fontPath;
		// Resource paths are mapped under /b: "/x" becomes "/b/x", and a relative "x" also becomes
		// "/b/x".
		InputStream stream = getClass().getResourceAsStream(new StringBuffer(path.startsWith("/")?"/b":"/b/").append(path).toString());

		DataInputStream dataStream;
		try 
		{
			dataStream = new DataInputStream(stream);
			Font.loadFont(dataStream);
        }
        catch (Exception ex)
        {
        }
        finally 
        {
        	// A null stream throws here, and the exception is ignored.
        	try
        	{
        		// Quelle schliessen, damit Verbindung frei wird.
        		stream.close();
        	}
        	catch (Exception ex)
        	{
        	}
        }	
        
	 }

    /** Lädt die vorhandenen Lokalisierungen sowie Demo- und URL-Einstellungen.
     * 
     * @return false, wenn keine Sprachliste vorhanden oder bereits eine gültige Sprache gewählt ist, sonst true.
     */
	private boolean loadLanguages()
	{
		String path = "/lang";
        DataInputStream dataStream;
        InputStream stream = MainCanvas.this.getClass().getResourceAsStream(new StringBuffer(path.startsWith("/")?"/b":"/b/").append(path).toString());

        // Without a list, languageCodes stays null, so loadText() and loadTextPage() fall back to
        // "/text.txt".
        if(stream == null)
        {
        	languageCodes = null;
        	languageCount = 0;
        	return false;
        }
        
        try 
        {
        	dataStream = new DataInputStream(stream);

        	// Daten einlesen.
        	languageCodes = GMIDlet.readStringArray(dataStream);
        	
        	// Wirklich vorhandene Übersetzungen ermitteln, indem versucht wird, diese Dateien zu öffnen.
        	languageCount = 0;
        	// Compacts languageCodes in place to the codes whose text file exists. For example,
        	// {de, en, fr} with no en file leaves de and fr in the first two slots and
        	// languageCount 2, while the third slot keeps its old value.
        	for (int i = 0; i < languageCodes.length; i++)
        	{
        		String langPath = new StringBuffer().append("/text__").append(languageCodes[i]).append(".txt").toString();
        		InputStream langStream = MainCanvas.this.getClass().getResourceAsStream(new StringBuffer(langPath.startsWith("/")?"/b":"/b/").append(langPath).toString());
        		if (langStream == null)
        		{
        			languageCodes[i] = null;
        		}
        		else
        		{
            		try
            		{
            			langStream.close();
            		}
            		catch (Exception e)
            		{
            		}
            		languageCodes[languageCount] = languageCodes[i];
            		languageCount++;
            	}
        	}
        	
        	// Sized to the compacted count, so index i lines up with languageCodes[i].
        	demoUrls = new String[languageCount];
        	demoMessages = new String[languageCount];
        	
        	// Nun alle Daten einlesen, bis das Dateiende erreicht ist
            String key;
        	// readUTF() never yields null. The loop ends when it throws at the end of the stream,
        	// and the catch below treats that as a normal return.
        	while ((key = dataStream.readUTF()) != null)
        	{
        		// "demo" has no value; every other key is followed by one UTF value.
        		if ("demo".equals(key))
        		{
    				demoMode = true;
    			}
        		else
        		{
        			String val = dataStream.readUTF();
        			int s = key.length();

        			if ("portalURL".equals(key))
        			{
        				portalUrl = val;
        			}
        			if ("bonusURL".equals(key))
        			{
        				bonusUrl = val;
        			}

            		// Per-language keys are a prefix plus exactly two characters, which are
            		// compared with each code at the last two positions: "demoURL__fr" stores its
            		// value at the index of "fr".
            		if (key.startsWith("demoURL__") && s == "demoURL__".length() + 2)
            		{
            			for (int i = 0; i < languageCount; i++)
            			{
            				if (key.startsWith(languageCodes[i], s-2))
            				{
            					demoUrls[i] = val;
            				}
            			}
            		}

            		if (key.startsWith("demoMsg__") && s == "demoMsg__".length() + 2)
            		{
            			for (int i = 0; i < languageCount; i++)
            			{
            				if (key.startsWith(languageCodes[i], s-2))
            				{
            					demoMessages[i] = val;
            				}
            			}
            		}
        		}
        	}
        }
        catch (Exception ex)
        {
        	// Ganz normale Rückkehr
        } 
        finally
        {
        	try
        	{
        		// Quelle schliessen, damit Verbindung frei wird.
        		stream.close();
        	}
        	catch (Exception ex)
        	{
        	}
        }
		
        // A saved index that is still inside the compacted list wins, and false tells runLoop to
        // skip the language menu.
        if (languageIndex >= 0 && languageIndex < languageCount)
        {
        	return false;
        }

        // Standard-Sprache: von Emulator oder erste Sprache von lang
		String locale = System.getProperty("microedition.locale");
		if (locale == null)
		{
			// Erste Sprache in der Liste
			languageIndex = 0;
		}
		else
		{
			// Versuche die Sprache zu finden
			for (languageIndex = 0;
				languageIndex < languageCount && !locale.startsWith(languageCodes[languageIndex]);
				languageIndex++)
			{
				
			}
			if (languageIndex >= languageCount)
			{
				languageIndex = 0;
			}
		}
        return true;
	}
	
    private void loadLevelData()
    {
        String path = "/l";
        InputStream dataStream = getClass().getResourceAsStream(
                new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
        DataInputStream is;

        try {
            is = new DataInputStream(dataStream);
            // Reads in a fixed order. The first short, and the byte after the key table, are
            // skipped.
            is.readShort();
            // Reads exactly as many bytes as GMIDlet.keyCodes holds.
            is.readFully(GMIDlet.keyCodes);
            advanceLoading();
            is.readByte();
            // Masked to 0..255, so a count byte of 0x80 means 128, not -128.
            final int imgCount = is.readByte() & 0xFF; // max. 255
            GMIDlet.allocateImages(9);
            // The step is imageFlags[i] after loadFrames has run for i. Math.max keeps it at least
            // 1, so the loop always advances.
            for (int i = 0; i < imgCount; i += Math.max(1, GMIDlet.imageFlags[i]))
            {
                GMIDlet.loadFrames(is, GMIDlet.images, GMIDlet.imageFlags, i, -1);
                advanceLoading();
            }
            // Sound data follows the images. readExtraData() comes last so that subclasses can
            // read trailing data.
            SoundPlayer.load(is);
            readExtraData(is);
        } 
        catch (Exception ex2) 
        {
        }
        finally 
        {
        	try
        	{
        		// Quelle schliessen, damit Verbindung frei wird.
        		dataStream.close();
        	}
        	catch (Exception ex)
        	{
        	}
        }
    }

    /**
     * Wird nach dem Laden der l-Daten aufgerufen.
     * 
     * @param dataStream
     * @throws Exception
     */
    public void readExtraData(DataInputStream dataStream) throws Exception
    {
    }

    public final void loadSprites()
    {
        String path = "/spr";
        InputStream dataStream = getClass().getResourceAsStream(
                new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
        DataInputStream is;

        try 
        {
            is = new DataInputStream(dataStream);
            // Sprite file order: type count byte, the types, a short sprite count, then each
            // sprite.
            final int typeCount = is.readByte() & 0xFF;
            Sprite.setTypeCount(typeCount);
            Sprite.readTypes(is);
            final short count = is.readShort();
            Sprite.allocate(count);
            
            // Sprites are read in order, and each gets its index as id.
            for (int i = 0; i < count; i++)
            {
                Sprite texture = new Sprite();
                texture.id = i;
                texture.read(is);
                Sprite.sprites[i] = texture;
            }
        } 
        catch (Exception ex2) 
        {
        }
        finally 
        {
        	try
        	{
        		// Quelle schliessen, damit Verbindung frei wird.
        		dataStream.close();
        	}
        	catch (Exception ex)
        	{
        	}
        }
    }
	
	public final void startGame()
	{
		SoundPlayer.stopSound();
		
		// Shows the empty home screen first, so the old menu is left and painted over.
		showHomeScreen();

		// createScene() must be overridden; the base version throws.
		scene = createScene();
		scene.reset();
		scene.resume();
		
		// State 4 makes runLoop enter the scene loop, and setScreen(null) switches paint() to
		// drawing the scene.
		this.state = 4;
		
		setScreen(null);
	}
	
	public GameScene createScene()
	{
		throw new IllegalArgumentException();
	}
	
	public void closeScene()
	{
    	SoundPlayer.stopSound();
		
		// Returns to menu state; scene.onPause() runs before the reference is dropped.
		state = 2;
		mode = DIALOG_SCREEN;
		scene.onPause();
		scene = null;
		
		SoundPlayer.playSound(0);
	}
    
    public final void resumeScene()
    {
    	// Like startGame() without reset, for a scene that was paused.
    	setScreen(null);
    	scene.resume();
    	this.state = 4;
    }
    
    public final synchronized void paint(Graphics g)
    {
    	// Both graphics references are updated before the flag check.
    	Font.graphics = g;
    	GMIDlet.graphics = g;
    	
    	// Repaints that repaintAndWait() did not request draw nothing, so the screen is only drawn
    	// in step with the loop thread.
    	if (!repaintPending)
    	{
    		return;
    	}
    	
        try {
            g = GMIDlet.graphics;
            // Clears any translation left by earlier drawing.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            
        	switch (mode)
            {
            case DIALOG_SCREEN:
                paintScreen(currentScreen);
                break;

            case DIALOG_PANEL:
                paintBackground(currentScreen, false);
                GameScene.drawResult();
                break;
                
            case DIALOG_MENU:
            	// Each requested paint calls scene.tick(), so scene updates happen on the paint
            	// path once per repaintAndWait().
            	MainCanvas.scene.tick();
                break;
                
            case DIALOG_SPLASH:
            	MainCanvas.screenWidth = getWidth();
                MainCanvas.screenHeight = getHeight();
                // The splash falls through to draw the progress bar over it.
                drawSplash();
            	// no break
				
			case DIALOG_PROGRESS:
				drawProgressBar();
                break;

            case DIALOG_LOADING:
            	MainCanvas.screenWidth = getWidth();
                MainCanvas.screenHeight = getHeight();
                drawLoading();
                break;
            }

            if (cheatActive)
            {
            	int l = 0;
            	try
            	{
            		// Builds "C", plus "#" and the digits while an entry is open, in the shared
            		// GameScene buffer.
            		char[] buf = GameScene.charBuffer;

            		buf[l++] = 'C';

            		if (cheatEntering)
            		{
            			buf[l++] = '#';

            			final int n = cheatDigits;
            			// Digits are unpacked from the highest byte: cheatDigits 2 with cheatCode
            			// 0x0107 gives shift 8 and then 0, and shows "C#17".
            			int shift = cheatDigits * 8 - 8;
            			for (int i = 0; i < n; i++)
            			{
            				int ch = (cheatCode >> shift) & 0xFF;
							buf[l++] = (char) ('0' + ch);
							shift -= 8;
	            		}
	                }
	            	g.setClip(0, 0, screenWidth, screenHeight);
	            	
	            	g.setColor(0xFF00);
	            	g.drawChars(buf, 0, l, 0, 0, 0);
            	}
            	catch (Exception ex)
            	{
            	}
            }
        } catch (Exception ex) {
        }
        // Cleared even after an exception, so repaintAndWait() still returns.
        repaintPending = false;
    }
    
	private void loadSplash() 
	{
		DataInputStream dataStream;
		String path = "/lm";
		InputStream stream = getClass().getResourceAsStream(
				new StringBuffer(path.startsWith("/") ? "/b" : "/b/")
						.append(path).toString());
		try {
			dataStream = new DataInputStream(stream);
			// The two images are read in this order from one stream.
			splashImage = GMIDlet.readImage(dataStream, -1);
			tileImage = GMIDlet.readImage(dataStream, -1);
        }
        catch (Exception ex)
        {
        }
        finally 
        {
        	try
        	{
        		// Quelle schliessen, damit Verbindung frei wird.
        		stream.close();
        	}
        	catch (Exception ex)
        	{
        	}
        }
	}

	private void unloadSplash()
	{
		splashImage = null;
		tileImage = null;
	}

	private void drawSplash()
	{
		// Draws a white background, the centered splash, and tileImage repeated along the top and
		// bottom edges.
		if (splashImage == null)
		{
			return;
		}
		final Graphics g = GMIDlet.graphics;
		
		g.setColor(255, 255, 255);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		GMIDlet.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		
		int ty = 0;
		int tw = tileImage.getWidth();
		int th = tileImage.getHeight();
		// Tiles start at x 0 and step by the tile width until past the right edge; the last tile
		// may be cut off.
		for (int x = 0; x < screenWidth; x += tw)
		{
			g.drawImage(tileImage, x, ty, 0);
		}
		ty = screenHeight - th;
		for (int x = 0; x < screenWidth; x += tw)
		{
			g.drawImage(tileImage, x, ty, 0);
		}
	}
	
	private void drawLoading()
	{
		if (loadingImage == null)
		{
			return;
		}
		final Graphics g = GMIDlet.graphics;
		
		g.setColor(255, 255, 255);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// Centered on a white background, without the progress bar.
		g.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	private void loadLoadingImage()
	{
		loadingImage = loadImage("/br");
	}
	
	private void unloadLoadingImage()
	{
		loadingImage = null;
	}
	
	private void drawProgressBar()
	{
		final Graphics g = GMIDlet.graphics;
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		final int x = screenWidth / 2;
		// The bar sits 10% of the height above the bottom and is 60% of the width, centered:
		// 240x320 gives y 288, w 144 and x1 48.
		final int y = screenHeight - 10 * screenHeight / 100;
		final int w = screenWidth * 60 / 100;
		
		// p runs from 0 to 256 as the frame count goes from 10 to 30; a clamped value of 20 gives
		// 256*10/20 = 128, half full.
		final int p = 256 * (MathUtil.clamp(frameCounter, 10, 30) - 10) / 20;
		
		final int x1 = x - w/2;
		g.setColor(interpolateColor(dimBarColors, p));
		g.drawRect(x1 - 1, y - 1, w + 2, 2);
		g.setColor(interpolateColor(brightBarColors, p));
		// The fill length is w*p/256, so at p 256 the line ends at x1 + w - 1.
		g.drawLine(x1, y, x1 + w * p / 256 -1, y);
	}
	
	private static int interpolateColor(int[] c, final int val)
	{
		// val 0..256 is spread over the color list. With three colors, val 128 gives vs 256, c1i 1
		// and p 0, which is exactly the middle color; val 256 clamps both indexes to the last
		// color.
		final int last = c.length - 1;
		final int vs = val * last;
		final int c1i = Math.min(last, vs/256);
		final int c2i = Math.min(last, c1i + 1);
		final int c1 = c[c1i];
		final int c2 = c[c2i];
		
		// p is the position between c1 and c2 in 256ths.
		final int p = vs - 256 * c1i;
		// Each 8-bit channel is blended separately and shifted back into place.
		return (lerp(c1 & 0xFF, c2 & 0xFF, p) << 0x00)
			| (lerp((c1 >> 8) & 0xFF, (c2 >> 8) & 0xFF, p) << 0x08)
			| (lerp((c1 >> 16) & 0xFF, (c2 >> 16) & 0xFF, p) << 0x10);
	}

	public static final int lerp(int v1, int v2, int p)
	{
		// p is a fraction of 256: lerp(0, 255, 128) = 127.
		return v1 + ((p * (v2 - v1)) / 256);
	}
	
	public static final Image loadImage(String path)
	{
		Image image;
		
		// Returns null when the resource is missing or cannot be decoded. It needs a constructed
		// canvas in instance.
		InputStream stream = instance.getClass().getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/b" : "/b/")
				.append(path).toString());
		if (stream == null) {
			return null;
		}
		
		try {
			image = Image.createImage(stream);
			try
			{
			    Thread.sleep(50L);
			}
			catch (InterruptedException ie)
			{
			}
		} catch (Exception e) {
			image = null;
		}
		finally {
			try {
				stream.close();
			} catch (Exception e) {
				stream = null;
			}
        }
		return image;
	}

	/**
     * Zeichnet einen Bildausschnitt in Graphics g. 
     */
    public static final void drawImageRegion(Graphics g, Image imgRef, int x,
    		int y, int w, int h, int dstX, int dstY)
    {
        // The clip stays set to the destination rectangle after the call.
        g.setClip(dstX, dstY, w, h);
        g.drawRegion(imgRef, x, y, w, h, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }

	public static final void tileImage(int offX, int offY, int w, int h,
			Image image)
	{
		// Tiles the whole image, starting at the area's own corner.
		tileImageRegion(offX, offY, offX, offY, w, h, image, 0, 0, image
				.getWidth(), image.getHeight());
	}

	public static final void tileImageRegion(int offX, int offY, int x, int y,
			int w, int h, Image image, int srcX, int srcY, int srcW, int srcH)
	{
		final Graphics g = GMIDlet.graphics;
		// Tiles start at offX and offY and step by srcW and srcH until past the clipped area.
		// Parts of the area left of offX or above offY stay undrawn.
		g.setClip(x, y, w, h);
		int x2 = x + w;
		int y2 = y + h;
		for (int cy = offY; cy < y2; cy += srcH)
		{
			for (int cx = offX; cx < x2; cx += srcW)
			{
				g.drawRegion(image, srcX, srcY, srcW, srcH, 0, cx, cy,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

    public final void setScreen(Menu menu)
    {
    	// Setting the same screen again runs no callbacks and no relabeling.
    	if (currentScreen == menu)
    	{
    		return;
    	}
    	
        // Clears Menu.thread and waits until Menu.running is false before any screen is swapped.
        Menu.thread = null;
        try {
            while (Menu.running) {
                Thread.sleep(10L);
            }
        } catch (Exception ex) {
        }
        
        final Menu c = this.currentScreen;
        // currentScreen is null while onScreenLeave and onScreenEnter run.
        this.currentScreen = null;
        if (c != null) {
            onScreenLeave(c);
        }
        if (menu != null) {
            onScreenEnter(menu);
            this.currentScreen = menu;
            // A menu replaces scene drawing.
            if (mode == DIALOG_MENU) {
            	mode = DIALOG_SCREEN;
            }
            
            if (currentScreen != null) 
            {
            	currentScreen.updateLabels();
            	// Entering the default screen plays sound 0.
            	if (menu == defaultScreen) 
            	{
            		SoundPlayer.playSound(0);
            	}
            }
        } else {
            currentScreen = null;
            // A null screen switches paint() and key handling to the scene.
            mode = DIALOG_MENU;
        }
    }

    public void onScreenLeave(Menu screen)
    {
	}

    public void onScreenEnter(Menu screen)
    {
        // When the default screen is entered while GameScene.state is negative, the result panel
        // opens on top with levelNames[15]. State 3 keeps runLoop in the dialog case until the
        // panel is closed.
        if (screen == defaultScreen && GameScene.state < 0) 
        {
        	Sprite.load(39);
        	
			Sprite.loadImages();
			GameScene.screenTop = MainCanvas.screenHeight;
			GameScene.openPanel(39);
			GameScene.showResult(null, UpgradeScreen.levelNames[15]);
			state = 3; // wait, bis Fenster geschlossen ist.
	        mode = DIALOG_PANEL;
		} 
    }
    
	public final Menu createSoundMenu(Menu content, int font)
	{
		Menu menu = new Menu(screenWidth - 4, screenHeight, -1, -1);
		menu.offsetX = screenWidth / 2;
		menu.alignment = Graphics.HCENTER|Graphics.TOP;
		menu.flags |= 0x2001;
		// texts[38] is wrapped to the menu width, one text item per line in the given font.
		String[] msg = Menu.wrapText(texts[38], screenWidth - 4, font);
		for (int i = 0; i < msg.length; i++)
		{
			FormItem itm = new FormItem(1, null, msg[i]);
			itm.fontType = (byte) font;
			itm.offsetY = 2;
			menu.addItem(itm);
		}
		
		FormItem r = new FormItem(3, 9, content);
		// Both commands carry content; only the right one gets value 1.
		r.value = 1;
		menu.rightCommand = r;
		
		menu.leftCommand = new FormItem(3, 10, content);
		
		menu.listener = this;
		
		// The selection is computed after all items are added.
		menu.updateSelection();
		
		return menu;
	}

	public final Menu createHelpScreen(DataInputStream in,
		FormItem back)
	{
		final Menu menu = new Menu(screenWidth - 20, screenHeight, -1, -1);
		menu.leftCommand = back;
		menu.flags = 280;
		menu.alignment = Graphics.TOP | Graphics.LEFT;
		menu.offsetX = 10;
        
        // Text comes from the given stream, or else from text block 6 of the language file, split
        // into two pages.
        if (in != null)
        {
        	readTextItems(menu, in, 2);
        }
        else
        {
        	loadTextPage(menu, 6, 2);
        }
        
        return menu;
	}
	
	public final Menu createAboutScreen(DataInputStream in,
			FormItem back)
		{
			final Menu menu = new Menu(MainCanvas.screenWidth - 20, MainCanvas.screenHeight, -1, -1);
			menu.leftCommand = back;
			menu.flags = 280;
			menu.alignment = Graphics.TOP | Graphics.LEFT;
			menu.offsetX = 10;
			
			String title = "Snowy Days";
			// Demo builds add a suffix to the title item.
			if (demoMode)
			{
				title += " DEMO";
			}
			menu.createItem(2, title);
	        
	        // Text comes from the stream or from text block 8, as one page, followed by a version
	        // line prefixed by texts[15].
	        if (in != null)
	        {
	        	readTextItems(menu, in, 1);
	        }
	        else
	        {
	        	loadTextPage(menu, 8, 1);
	        }
			
			menu.createItem(2, texts[15] + ": " + "1.2.1");
			
	        return menu;
		}

    /** Lädt die Textseite index aus der Textdatei der aktuellen Sprache in menu.
     */
	public final Menu loadTextPage(Menu menu, int index, int pages)
	{
		// Uses the selected language's file, or "/text.txt" when no language list was loaded.
		String path 
			= (languageCodes == null) 
			? "/text.txt" : new StringBuffer("/text__").append(languageCodes[languageIndex]).append(".txt").toString();
		InputStream stream = getClass().getResourceAsStream(
				new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
		
		DataInputStream dataStream;
		try 
		{
			dataStream = new DataInputStream(stream);
			// Zeile suchen
			for (int i = 0; i < index; i++)
			{
				// Skips index blocks, each a short count followed by that many UTF strings; index
				// 6 skips six blocks.
				int s = dataStream.readShort();
				for (int l = 0; l < s; l++)
				{
					dataStream.readUTF();
				}
			}
			
			 readTextItems(menu, dataStream, pages);
        } 
        catch (Exception ex) 
        {
        } 
        finally 
        {
        	try
        	{
        		// Quelle schliessen, damit Verbindung frei wird.
        		stream.close();
        	}
        	catch (Exception ex)
        	{
        	}
        }	
		return menu;
	}
	
	public final Menu readTextItems(Menu menu, DataInputStream stream, int pages)
	{
        try 
        {
            int l;
	        int i;
	
	        // A single page is one block added to the current items.
	        if (pages == 1)
	        {
	        	l = stream.readShort();
	        	while (l-- > 0)
	        	{
	                addTextItem(menu, stream.readUTF());
	        	}
	        }
	        else
	        {
        		// Each page is one block, added while menu.items is a fresh Vector and then kept
        		// in itemGroups. The last page's vector is not replaced, and menu.items is set
        		// back to page 0 afterwards.
        		Vector[] itemGroups = new Vector[pages];
	            for (i = 0; i < pages; i++)
	            {
	            	l = stream.readShort();
		            while (l-- > 0)
		            {
		            	addTextItem(menu, stream.readUTF());
		            }
		            itemGroups[i] = menu.items;
		            if (i + 1 < pages)
	                {
		            	menu.items = new Vector();
	                }
		        }
	            
		        menu.itemGroups = itemGroups;
		        menu.pageIndex = 0;
		        // Paging starts on the first page, with only forward paging allowed.
		        menu.pageLeft = false;
		        menu.pageRight = true;
		        menu.items = itemGroups[0];
	        }
        }
        catch (Exception ex)
        {
        }
        
        // The selection is refreshed even after a failed read.
        menu.updateSelection();
        return menu;
	}

	public final void addTextItem(Menu menu, String value)
	{
        // Lines starting with "@I" carry a one- or two-digit number that is passed to
        // createItem(); every other line becomes a plain item of type 2.
        if (value.startsWith("@I")) {
	        int len = value.length();
	        int val = 0;
	        int c;
	        int pos = 2;
	        
	        // A line with no digit right after "@I" is dropped.
	        if ((pos < len) && ((c = (value.charAt(pos) - '0')) >= 0) && (c <= 9)) {
	        	val = c;
	        	c = 0;
	        	pos++;
	        } else {
	        	return;
	        }
	        
	        // A second digit extends the number; a space is skipped instead, so "@I7 Text" gives 7
	        // and "Text". After two digits no space is skipped: "@I12 A" keeps " A".
	        if (pos < len) {
	        	c = value.charAt(pos);
	        	if (c == ' ') {
	        		pos++;
	        		c = 0;
	        	} else if ((c >= '0') && (c <= '9')) {
	        		val *= 10;
	        		val += (c - '0');
	        		pos++;
	        		c = 0;
	        	}
	        }
	        
	        FormItem item;
	        // If text remains, a non-focusable type 9 item combines the numbered item and a text
	        // item; otherwise the numbered item is added alone.
	        if (pos < len) {
		        value = value.substring(pos);
	            item = menu.createItem(9, new FormItem[] { createItem(menu, val),
	                    new FormItem(1, -1, value) });
	            item.focusable = false;
	        } else {
	            item = createItem(menu, val);
	            menu.addItem(item);
	            item.focusable = false;
	        }
        } else {
            menu.createItem(2, value);
        }
	}
	
	public final FormItem createItem(Menu menu, int l)
    {
    	throw new IllegalArgumentException();
    }
	
    public void paintScreen(Menu screen)
    {
    	if (screen == null) {
            return;
        }
        // Hintergrund malen
        final Graphics g = GMIDlet.graphics;
        final int imgHeight = paintBackground(screen, false);

        if ((screen.flags & 0x10) != 0) {
            // A negative offsetY marks a screen not yet positioned, and it is placed once from the
            // bottom edge using fontType as a height. Without flag 1, fontType becomes 10 and
            // offsetY becomes screenHeight - 10.
            if (screen.offsetY < 0) {
                if ((screen.flags & 1) != 0) {
                    screen.fontType += imgHeight;
                } else {
                    screen.fontType = 10;
                }
                screen.offsetY = screenHeight - screen.fontType;
                screen.updateSelection();
            }
            // Screens with flag 0x40 paint under lock, which loadText() holds while texts are
            // replaced, so the two do not overlap.
            if ((screen.flags & 0x40) != 0) {
                synchronized (lock) {
                    screen.paint(g);
                }
            } else {
                screen.paint(g);
            }
        } else {
            if (screen.offsetY < 0) {
                // Same placement with 4 more pixels of margin: with fontType 30, a background
                // height of 0 and a screen height of 320, offsetY becomes 286.
                screen.fontType += imgHeight;
                screen.offsetY = screenHeight - screen.fontType - 4;
                screen.updateSelection();
            } 
            if ((screen.flags & 0x40) != 0) {
                synchronized (lock) {
                    screen.paint(g);
                }
            } else {
                screen.paint(g);
            }
        }

        // The translation is reset for the drawing that follows.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /** @return Bildhöhe des Hintergrundbildes. */
	public int paintBackground(Menu screen, boolean down)
	{
		final Graphics g = GMIDlet.graphics;
		
		// The base fills a solid color and reports an image height of 0; paintScreen adds that
		// height when placing screens.
		g.setColor(0x7DC5);
		g.fillRect(0, 0, screenWidth, screenHeight);
		return 0;
	}
	
    /**
     * Loescht die Recordstores.
     */
    public final void deleteRecords(boolean settings, boolean progress)
    {
    if(settings)
    	deleteRecordStore("WinterFun_op");
    if(progress)
    	deleteRecordStore("WinterFun_le");
    }
    
    private void deleteRecordStore(String s)
    {	
    	try
    	{
    		// All stores are named with the "b_" prefix; a missing store is ignored.
    		RecordStore.deleteRecordStore("b_"+s);
    	}
    	catch (RecordStoreException e)
    	{
    	}
    }
    
    /**
     * Liest den ersten Datensatz des RecordStores name ein; bei einem Fehler
     * wird der RecordStore geloescht.
     */
    private byte[] readRecord(String name)
    {
    
    	RecordStore rs = null;
    	boolean error = false;
    	try
    	{
    		// Only record 1 is used. Opening without create throws when the store does not exist,
    		// which also sets error, and the delete attempt then fails silently.
    		rs = RecordStore.openRecordStore("b_" + name, false);
    		return rs.getRecord(1);
    	}
    	catch (Exception ex)
    	{
    		error = true;
    	}
    	finally
    	{
    		// Runs after the successful return too, so the store is always closed.
    		if (rs != null)
    		{
				try
				{
					rs.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
				}
    		}
    		if (error)
    		{
				try
				{
					RecordStore.deleteRecordStore("b_" + name);
				}
				catch (RecordStoreException e1)
				{
				}
    		}
	    }
    	return null;
    }

    /**
     * Schreibt den RecordStore Name mit Daten data
     */
    private void writeRecord(String name, byte[] data)
    {
		RecordStore rs = null;
		boolean error = false;
    	try
    	{
    		// The store is created if missing; record 1 is added to an empty store, and
    		// overwritten otherwise.
    		rs = RecordStore.openRecordStore("b_" + name, true);

    		if (rs.getNumRecords() == 0) 
    		{
                rs.addRecord(data, 0, data.length);
            }
            else 
            {
                rs.setRecord(1, data, 0, data.length);
            }
            
		    // Throws when record 1 does not exist, which then deletes the store.
		    rs.getRecordSize(1);
    	}
		catch (Exception ex)
		{
			error = true;
		}
		finally
		{
	    	try
	    	{
	    		if (rs != null)
	    		{
	    			rs.closeRecordStore();
	    		}
	    		// On any failure the store is deleted, so the next read finds nothing.
	    		if (error)
	    		{
	    			RecordStore.deleteRecordStore("b_" + name);
	    		}
	    	}
	    	catch (RecordStoreException ex)
	    	{
			}
		}
    	
	}
    
    public final void loadSettings()
    {
    	DataInputStream dataStream;
    	byte[] data = readRecord("WinterFun_op");
    	if (data != null)
    	{
    		dataStream = new DataInputStream(new ByteArrayInputStream(data));
    		
    		try
    		{
    			// Corrupt data deletes the settings store; missing data keeps the defaults.
    			readSettings(dataStream);
    		}
    		catch (Exception ex)
    		{
    			// Ungültiger Datensatz
    			deleteRecordStore("WinterFun_op");
    		}
    	}
    }
    
    public final void saveSettings()
    {
    	DataOutputStream dataStream;
    	// The 150-byte initial buffer grows as needed.
    	ByteArrayOutputStream output = new ByteArrayOutputStream(150);
    	dataStream = new DataOutputStream(output);
    	
		try
		{
			writeSettings(dataStream);
			writeRecord("WinterFun_op", output.toByteArray());
		}
		catch (Exception ex)
		{
		}
	}

    /**
     * Lese Einstellungen
     * @param is
     * @throws Exception 
     */
    public void readSettings(DataInputStream is) throws Exception
    {
    	// Two signed bytes, in the same order as writeSettings(): -1 for languageIndex is written
    	// as 0xFF and read back as -1.
    	GMIDlet.flagMask = is.readByte();
		languageIndex = is.readByte();
    }

    /**
     * Schreibe Einstellungen
     * @param os
     * @throws Exception 
     */
    public void writeSettings(DataOutputStream os) throws Exception
    {
    	os.writeByte(GMIDlet.flagMask);
    	os.writeByte(languageIndex);
    }
    
    public final void loadProgress()
    {
    	DataInputStream dataStream;
    	byte[] data = readRecord("WinterFun_le");
    	if (data != null)
    	{
    		dataStream = new DataInputStream(new ByteArrayInputStream(data));
    		
    		try
    		{
    			// Unlike settings, progress data that fails to parse is ignored and its store
    			// kept.
    			readProgress(dataStream);
    		}
    		catch (Exception ex)
    		{
    			// Ignorieren
    		}
    	}
    }

    public final void saveProgress()
    {
    	DataOutputStream dataStream;
    	ByteArrayOutputStream output = new ByteArrayOutputStream(150);
    	dataStream = new DataOutputStream(output);
    	
		try
		{
			writeProgress(dataStream);
			writeRecord("WinterFun_le", output.toByteArray());
		}
		catch (Exception ex)
		{
		}
	}
    
    /**
     * Lese den Spielstand
     * @param is
     * @throws Exception 
     */
    public void readProgress(DataInputStream is) throws Exception
    {
    }

    /**
     * Schreibe den Spielstand
     * @param os
     * @throws Exception 
     */
    public void writeProgress(DataOutputStream os) throws Exception
    {
    }

    public final void loadText()
    {
    	String path 
			= (languageCodes == null) 
			? "/text.txt" : new StringBuffer("/text__").append(languageCodes[languageIndex]).append(".txt").toString();
    	
		InputStream stream = getClass().getResourceAsStream(
				new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());

		DataInputStream dataStream;
		try 
		{
			dataStream = new DataInputStream(stream);
			// Texts are replaced under lock, so screens painting with flag 0x40 wait.
			synchronized(lock)
	    	{
				readTexts(dataStream);
	    	}
        } 
        catch (Exception ex) 
        {
        } 
        finally 
        {
        	try
        	{
        		// Quelle schliessen, damit Verbindung frei wird.
        		stream.close();
        	}
        	catch (Exception ex)
        	{
        	}
        }	
		Menu screen = currentScreen;
		if (screen != null)
		{
			// The current screen is relabeled so it shows the new strings.
			screen.updateLabels();
		}
    }

	public void readTexts(DataInputStream dataStream) throws Exception
	{
		texts = readStringArray(texts, dataStream);
	}

	public static final String[] readStringArray(String[] entries, DataInputStream dataStream) throws Exception
	{
		String[] newEntries = GMIDlet.readStringArray(dataStream);
		
		if (entries == null)
		{
			entries = newEntries;
		}
		else
		{
			// With an existing array, the new strings are copied into it, so references held
			// elsewhere see the update. Extra old entries stay, and a longer new list throws.
			for (int i = 0; i < newEntries.length; i++)
			{
				entries[i] = newEntries[i];
			}
		}
		return entries;
	}
    
    public static final void repaintAndWait()
	{
		// Sets the flag so paint() draws, requests an immediate repaint and polls every 10 ms
		// until paint() clears the flag, which keeps the loop thread one frame at a time.
		repaintPending = true;
		final Canvas canvas = MainCanvas.instance;
		canvas.repaint();
		canvas.serviceRepaints();
		// Warten, bis paint() das Flag zurückgesetzt hat.
		try {
			while (repaintPending)
			{
				Thread.sleep(10);
			}
		} catch (Exception e) {
		}
	}
    
    public final void handleKey(Menu screen, int key)
    {
    	if (screen == null) {
            return;
        }

        // Paged screens use keyCodes[10] or 6 for the next page and keyCodes[9] or 4 for the
        // previous page; all other keys go to the screen.
        if (screen.itemGroups != null) {
            if (key != GMIDlet.keyCodes[10] && key != GMIDlet.keyCodes[9]
                    && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6)  {
                screen.handleKey(key);
                return;
            } else {
                // Zwischen den Seiten blättern
            	if (key == GMIDlet.keyCodes[10]|| key == Canvas.KEY_NUM6) { // Klick rechts?
	                if (screen.pageRight) {
	                    screen.pageLeft = true;
	                    // With three pages, next goes from page 0 to 1, where both directions are
	                    // open, and then to 2, where pageRight turns false. At an edge the key
	                    // changes nothing, but the page is still refreshed.
	                    if (++screen.pageIndex == screen.itemGroups.length - 1) {
	                    	screen.pageRight = false;
	                    } else {
	                    	screen.pageRight = true;
	                    }
	                }
                } else {
                    // Links
                    if (screen.pageLeft) {
                    	screen.pageRight = true;
                        if (--screen.pageIndex == 0) {
                        	screen.pageLeft = false;
                        } else {
                        	screen.pageLeft = true;
                        }
                    }
                }
            }
            // Shows the chosen page's items and recomputes the selection.
            screen.items = screen.itemGroups[screen.pageIndex];
            screen.updateSelection();
        } else {
            screen.handleKey(key);
        }
    }
    
	/**
	 * Zeigt den leeren Home-Screen an.
	 */
	public final void showHomeScreen()
	{
		// The empty screen is created once and reused.
		if (menuScreen == null) {
			menuScreen = createEmptyScreen();
		}
        setScreen(menuScreen);
        // It is painted right away.
        repaintAndWait();
    }
    
    public static final int mapKeyCode(int keyCode)
	{
		// Maps the game actions UP, DOWN, LEFT and RIGHT, the raw codes 20 to 22 and KEY_NUM0 to
		// small indexes, and anything else to -1.
		switch (keyCode)
    	{
    	case Canvas.UP:
    		return 7;

    	case Canvas.LEFT:
    		return 9;

    	case Canvas.RIGHT:
    		return 10;

    	case Canvas.DOWN:
    		return 8;

    	case 20:
    		return 3;

    	case 21:
    		return 0;

    	case 22:
    		return 1;

    	case Canvas.KEY_NUM0:
    		return 14;
    	}
		return -1;
	}

	public boolean handleCheat(int code, int digits)
	{
		// The base accepts any code; subclasses react to it.
		return true;
	}

	public Menu getFirstScreen()
	{
		// Subclasses can start on another screen; the base starts on the default screen.
		return defaultScreen;
	}

	public abstract Menu createHomeScreen();

	public final Menu createEmptyScreen()
    {
    	// Full-screen menu with no items, used by showHomeScreen().
    	return new Menu(screenWidth, screenHeight, -1, -1);
    }

	public abstract Menu createLanguageMenu();

	public abstract void handleItem(FormItem menuItem, Menu menu);

	public abstract void handleCommand(Menu menu, FormItem menuItem, FormItem menuItem2);

    public final void gameOver()
    {
	    // Same panel as in onScreenEnter(), but with levelNames[16] and state 6, so closing it
	    // quits.
	    Sprite.load(39);
		
		Sprite.loadImages();
		GameScene.screenTop = MainCanvas.screenHeight;
		GameScene.openPanel(39);
		GameScene.showResult(null, UpgradeScreen.levelNames[16]);
		state = 6;
        mode = DIALOG_PANEL;
    }
}
