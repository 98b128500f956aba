/*
 * Runs a MIDP game's main thread and its screen. One loop thread loads resources, then switches
 * between menu handling and in-game frames, while the UI thread delivers key, show/hide and paint
 * events. The state field drives the loop (0 start, 1 loading, 2 menus, 3 game, 4 exit), and the
 * static phase tells paint and keyPressed what is on screen. Menu keys pass through pendingKey
 * under the class lock; game keys go straight to currentScreen. Each frame the loop calls
 * forceRepaint, which blocks until paint has run, so a frame's drawing (and currentScreen.update
 * in phase 3) finishes before the loop goes on.
 */
package app.game;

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

import wrapper.WrapperMIDlet;

/**
 * Base canvas that subclasses complete by supplying createMainMenu and onMenuAction. enterGame
 * works only when createScreen is overridden, because the base version throws.
 */
public abstract class AppCanvas
extends Canvas
implements Runnable {
    /**
     * Set by the constructor. Static helpers such as forceRepaint, createPanel and tickIfLoading
     * reach the canvas through it, so they act on the most recently constructed canvas.
     */
    public static AppCanvas instance = null;
    /**
     * Loop state read by gameLoop: 0 start, 1 loading, 2 menu, 3 game, 4 exit; finish sets 4,
     * which ends the loop at its next check.
     */
    public int state = 0;
    /**
     * Tells paint what to draw and keyPressed where keys go: 1 init, 2 menu, 3 game (keys go
     * directly to currentScreen), 4 loading screen.
     */
    public static int phase = 0;
    private static Thread loopThread;
    public static GameLoop currentScreen;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Latest menu key not yet handled. keyPressed writes it and the loop takes and zeroes it, both
     * under the AppCanvas class lock. A key arriving before the loop polls replaces the previous
     * one, and 0 means none.
     */
    public static int pendingKey;
    /**
     * Number of usable locales after loadLocales filtered the list; -1 before that.
     */
    public static int localeCount;
    /**
     * Index into localeCodes that selects the string resource. Out of range (initially -1) means
     * not chosen, which makes loadLocales pick one from the device locale.
     */
    public static int selectedLocale;
    /**
     * After loadLocales only the first localeCount entries are meaningful; later entries are
     * leftovers of the in-place compaction.
     */
    public static String[] localeCodes;
    /**
     * Localized message table indexed by number; mergeMessages overwrites it in place on each
     * reloadStrings.
     */
    public static String[] messages;
    /**
     * Resolved from the "portalURL" entry of the locale list by resolveUrl; it stays null when
     * that entry is absent.
     */
    public static String portalUrl;
    public static boolean demoMode;
    /**
     * Indexed like localeCodes and filled from keys of the form "demoMsg__" plus a two-character
     * locale code.
     */
    public static String[] demoMessages;
    /**
     * Indexed like localeCodes and filled from "demoURL__" keys after resolveUrl.
     */
    public static String[] demoUrls;
    /**
     * True when listRecordStores returned null, meaning the application has no record stores yet.
     * This picks the first-launch path during loading, which also saves slot 0.
     */
    public static boolean noRecords;
    /**
     * Digits typed after '#', packed four bits per digit with the first digit highest; typing 1,
     * 2, 5 gives 0x125.
     */
    private int codeValue;
    /**
     * Number of digits typed so far, at most 4.
     */
    private int codeDigits;
    /**
     * Toggled by typing '#', 0, 0, 0, '*'. While on, paint draws a code line at the top-left, and
     * a typed code is passed to handleCheat.
     */
    public boolean debugOverlay;
    /**
     * True between '#' and the key that ends entry; while set, keyPressed consumes every key.
     */
    private boolean enteringCode;
    /**
     * Set on the UI thread and consumed by the loop, so handleCheat runs on the loop thread rather
     * than inside a key callback.
     */
    private boolean codeSubmitted;
    private boolean codeLocked;
    public static final int[] soundChoices;
    public static final int[] tutorialChoices;
    public ItemList screen;
    public ItemList startMenu;
    public ItemList gameMenu;
    /**
     * Held by reloadStrings while resources are replaced and by drawMenu for lists with flag 0x40,
     * so such lists never paint during a string reload.
     */
    private final Object drawLock = new Object();
    /**
     * Written by showNotify and hideNotify on the UI thread and polled by the loop thread, hence
     * volatile.
     */
    private volatile boolean visible;
    /**
     * Stays set until the loop handles it, even if the canvas is shown again in the meantime, so
     * no hide goes unnoticed.
     */
    private volatile boolean hidden;
    /**
     * Grows by one on each pollReady call, that is, once per loading step.
     */
    public static int progressSteps;
    /**
     * Handshake between forceRepaint and paint: set before a repaint is requested and cleared at
     * the end of paint. While it is clear, paint draws nothing.
     */
    private static volatile boolean repaintPending;

    /**
     * Registers this canvas as the shared instance, sets GMIDlet flags 32 and 64, and starts with
     * sound disabled.
     */
    public AppCanvas() {
        instance = this;
        new Random(System.currentTimeMillis());
        GMIDlet.setFlag(32, 1);
        GMIDlet.setFlag(64, 1);
        SoundManager.enabled = false;
    }

    /**
     * Truncates the clock to int. Subtracting two such values still gives the right interval
     * across the wrap (two's-complement arithmetic) as long as the interval stays under about 24
     * days.
     */
    public static final int timeMillis() {
        return (int)System.currentTimeMillis();
    }

    /**
     * The new thread calls run, which drives gameLoop until state becomes 4.
     */
    public final void startLoop() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Stops sound and ends the loop at its next state check; run then reports destruction to the
     * wrapper.
     */
    public final void finish() {
        this.state = 4;
        SoundManager.stopCurrent();
    }

    public final void showNotify() {
        this.visible = true;
    }

    /**
     * Pauses a running game right away on the UI thread. The loop thread later sees hidden and
     * waits until showNotify marks the canvas visible.
     */
    public final void hideNotify() {
        this.hidden = true;
        this.visible = false;
        SoundManager.stopCurrent();
        if (currentScreen != null) {
            currentScreen.pause();
        }
    }

    /**
     * Blocks the loop thread while the canvas is hidden. It clears hidden, sleeps 100 ms at a time
     * until visible is set, and repeats if another hide arrived during the wait. It returns true
     * when a hide happened, so callers can restart the menu sound or drop out of the game.
     */
    private boolean handleHidden() {
        if (this.hidden) {
            while (this.hidden) {
                this.hidden = false;
                do {
                    MathUtil.sleep(100);
                } while (!this.visible);
            }
            return true;
        }
        return false;
    }

    public final void keyPressed(int key) {
        // Negative codes are made positive before any comparison, so the key tables below only
        // hold positive values.
        if (key < 0) {
            key = -key;
        }
        if (this.enteringCode) {
            if (key == 42) {
                // Exactly three zero digits toggle the overlay. Any other code counts as submitted
                // only while the overlay is already on.
                if (this.codeValue == 0 && this.codeDigits == 3) {
                    this.debugOverlay = !this.debugOverlay;
                } else {
                    this.codeSubmitted = this.debugOverlay;
                }
                this.enteringCode = false;
            } else if (this.codeDigits == 4 || key < 48 || key > 57) {
                this.enteringCode = false;
            } else {
                // Shifts the new digit in: after 1 and then 2 the value is 0x1 << 4 | 2 = 0x12.
                this.codeValue = this.codeValue << 4 | key - 48;
                ++this.codeDigits;
            }
            return;
        }
        // '#' starts code entry only when the overlay is on or no game is running; otherwise it is
        // swallowed.
        if (key == 35 && !this.codeLocked) {
            if (this.debugOverlay || currentScreen == null) {
                this.codeDigits = 0;
                this.codeValue = 0;
                this.enteringCode = true;
            }
            return;
        }
        // In a game the key reaches the screen at once on the UI thread; elsewhere it waits for
        // the loop to poll pendingKey.
        if (phase == 3) {
            currentScreen.setKey(key);
            return;
        } else {
            synchronized (AppCanvas.class) {
                pendingKey = key;
            }
        }
    }

    public final void keyReleased(int key) {
        if (key < 0) {
            key = -key;
        }
        // Only the game tracks key releases; menus react to presses alone.
        if (phase == 3) {
            currentScreen.clearKey(key);
        }
    }

    /**
     * Maps a key code to an action number, or -1 when the code is not listed; 48 is the MIDP code
     * of the 0 key.
     */
    public static final int keyToAction(int key) {
        switch (key) {
            case 1: {
                return 7;
            }
            case 21: {
                return 0;
            }
            case 22: {
                return 1;
            }
            case 20: {
                return 3;
            }
            case 6: {
                return 8;
            }
            case 5: {
                return 10;
            }
            case 2: {
                return 9;
            }
            case 48: {
                return 14;
            }
        }
        return -1;
    }

    /**
     * Maps a key to a slot from 1 to 7, or 0 for none. The digit keys 2, 4, 5, 6 and 8 (codes 50
     * to 56) map directly to 4, 2, 1, 3 and 5. Other keys go through keyToAction: key 1 gives
     * action 7 and so slot 4, the same slot as the 2 key.
     */
    public static final int keyToSlot(int key) {
        switch (key) {
            case 50: {
                return 4;
            }
            case 52: {
                return 2;
            }
            case 53: {
                return 1;
            }
            case 54: {
                return 3;
            }
            case 56: {
                return 5;
            }
        }
        switch (AppCanvas.keyToAction(key)) {
            case 3: {
                return 1;
            }
            case 9: {
                return 2;
            }
            case 10: {
                return 3;
            }
            case 7: {
                return 4;
            }
            case 8: {
                return 5;
            }
            case 0: {
                return 6;
            }
            case 1: {
                return 7;
            }
        }
        return 0;
    }

    /**
     * An exception in the loop ends it silently; either way the wrapper is then told the
     * application is destroyed.
     */
    public final void run() {
        try {
            this.gameLoop();
        }
        catch (Exception exception) {
        }
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

    private void gameLoop() {
        // Makes this canvas the current displayable before its width and height are read.
        if (GMIDlet.display.getCurrent() != this) {
            GMIDlet.display.setCurrent(this);
        }
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames != null) {
            for (int i = 0; i < storeNames.length; ++i) {
                if (!storeNames[i].startsWith("a_")) continue;
                storeNames[i] = storeNames[i].substring(2);
            }
        }
        // Only whether the store list was null matters from here on.
        noRecords = storeNames == null;
        ItemList.display = this;
        // Each pass handles one state. Cases 2 and 3 run their own inner loops and come back here
        // when state changes.
        while (this.state != 4) {
            switch (this.state) {
                case 0: {
                    this.state = 1;
                    phase = 1;
                    break;
                }
                case 1: {
                    // Saved data is read before the locale list, so a selectedLocale restored by
                    // onLoadState is kept: loadLocales chooses a locale only when the index is out
                    // of range.
                    if (!noRecords) {
                        this.loadState(0);
                    }
                    boolean hasLocaleChoice = this.loadLocales();
                    // pollReady marks the step between loading stages. The base version always
                    // returns true, so the wait loop below ends at once unless a subclass reports
                    // not ready.
                    this.pollReady();
                    this.loadLayout();
                    this.pollReady();
                    this.loadSprites();
                    this.loadFont();
                    this.pollReady();
                    this.reloadStrings();
                    this.pollReady();
                    while (!this.pollReady()) {
                        MathUtil.sleep(200);
                    }
                    this.onReady();
                    // startMenu is built before the first menu because createDefaultMenu links
                    // back to it.
                    this.startMenu = this.createMainMenu();
                    // A first launch with several locales opens the language menu, and a first
                    // launch with one locale opens createStartMenu. Later launches open
                    // createDefaultMenu.
                    if (noRecords) {
                        if (hasLocaleChoice) {
                            this.setMenu(this.createLanguageMenu());
                        } else {
                            this.setMenu(this.createStartMenu());
                        }
                    } else {
                        this.setMenu(this.createDefaultMenu());
                    }
                    this.onStart();
                    if (noRecords) {
                        // Writing slot 0 on the first launch creates a record store, so the next
                        // launch takes the saved-state path.
                        this.saveState(0);
                    }
                    this.state = 2;
                    phase = 2;
                    // Discards any key pressed while loading.
                    pendingKey = 0;
                    break;
                }
                case 2: {
                    while (this.state == 2) {
                        // After a hide, sound 0 restarts unless the in-game menu is the one shown.
                        if (this.handleHidden() && this.screen != this.gameMenu) {
                            SoundManager.play(0);
                        }
                        if (this.codeSubmitted) {
                            this.codeSubmitted = false;
                            this.handleCheat(this.codeValue, this.codeDigits);
                        }
                        int key;
                        // The key is read and cleared under the same lock keyPressed uses, so a
                        // key cannot arrive between the read and the reset and be lost.
                        synchronized (AppCanvas.class) {
                            key = pendingKey;
                            pendingKey = 0;
                        }
                        if (key != 0) {
                            this.dispatchKey(this.screen, key);
                            // A key may have started the game or ended the app. The inner loop
                            // exits at once so the new state's case runs without waiting a frame.
                            if (this.state != 2) break;
                        }
                        this.frameWait();
                    }
                    break;
                }
                case 3: {
                    while (this.state == 3) {
                        // During phase 3 keys go straight to the game, so anything left in
                        // pendingKey is dropped.
                        pendingKey = 0;
                        boolean wasHidden = this.handleHidden();
                        boolean paused = GameLoop.paused;
                        if (!wasHidden && !paused) {
                            if (this.codeSubmitted) {
                                this.codeSubmitted = false;
                                this.handleCheat(this.codeValue, this.codeDigits);
                            }
                            // a true result ends the game
                            if (currentScreen.waitFrame()) {
                                this.leaveGame();
                            }
                            continue;
                        }
                        // A hide or a pause leads to the game menu. A pause raised by the game is
                        // passed to the screen here, because hideNotify already paused it on a
                        // hide and already stopped the sound.
                        if (paused) {
                            currentScreen.pause();
                        }
                        this.state = 2;
                        this.gameMenu.reset();
                        // setMenu also lowers phase from 3 to 2, so the next paint draws this
                        // menu.
                        this.setMenu(this.gameMenu);
                        if (!wasHidden) {
                            SoundManager.stopCurrent();
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }

    public void onStart() {
    }

    /**
     * Paces the loop at about 83 ms per frame. After the forced paint it sleeps for the rest of
     * that budget, or only yields when 10 ms or less remain: a 30 ms paint sleeps 53 ms, while a
     * 78 ms paint just yields.
     */
    public final void frameWait() {
        int start = AppCanvas.timeMillis();
        AppCanvas.forceRepaint();
        int remaining = 83 - (AppCanvas.timeMillis() - start);
        if (remaining > 10) {
            MathUtil.sleep(Math.min(100, remaining));
            return;
        } else {
            Thread.yield();
        }
    }

    public void onInit() {
    }

    public void onReady() {
    }

    /**
     * Loading-step hook; the base version counts the step and reports ready.
     */
    public boolean pollReady() {
        ++progressSteps;
        return true;
    }

    /**
     * Lets code running during loading (state 1) advance the step count; it does nothing in other
     * states or before a canvas exists.
     */
    public static final void tickIfLoading() {
        if (instance != null && instance.state == 1) {
            instance.pollReady();
        }
    }

    /**
     * Skips loading when BitmapFont.selectFont returns false. Otherwise it opens the chosen font
     * under "/a", joining with "/a" or "/a/" depending on whether the path starts with a slash,
     * and ignores read errors.
     */
    public final void loadFont() {
        if (!BitmapFont.selectFont()) {
            return;
        }
        InputStream inputStream = this.getClass().getResourceAsStream(BitmapFont.currentFontPath.startsWith("/") ? new StringBuffer().append("/a").append(BitmapFont.currentFontPath).toString() : new StringBuffer().append("/a/").append(BitmapFont.currentFontPath).toString());
        new StringBuffer().append("missing font file: ").append(BitmapFont.currentFontPath).toString();
        try {
            BitmapFont.load(new DataInputStream(inputStream));
        }
        catch (Exception exception) {
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception exception) {
            }
        }
    }

    private boolean loadLocales() {
        // Opens "/a/lang": a string array of locale codes, followed by key/value entries up to the
        // end of the stream. The return value tells the caller whether to offer a language menu,
        // and a missing resource gives zero locales and false.
        InputStream inputStream = this.getClass().getResourceAsStream('/' != "/lang".charAt(0) ? new StringBuffer().append("/a/").append("/lang").toString() : new StringBuffer().append("/a").append("/lang").toString());
        if (inputStream == null) {
            localeCount = 0;
            localeCodes = null;
            return false;
        }
        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            AppCanvas.localeCodes = MathUtil.readStringArray(dataInputStream);
            // Compacts in place: with codes en, fr, de and no resource for fr, the array ends as
            // en, de, de and localeCount is 2.
            localeCount = 0;
            // keep only locales whose string resource exists
            for (int i = 0; i < AppCanvas.localeCodes.length; ++i) {
                String path = "/l18n__".concat(AppCanvas.localeCodes[i]);
                InputStream localeStream = this.getClass().getResourceAsStream('/' != path.charAt(0) ? new StringBuffer().append("/a/").append(path).toString() : new StringBuffer().append("/a").append(path).toString());
                if (localeStream == null) {
                    AppCanvas.localeCodes[i] = null;
                    continue;
                }
                try {
                    localeStream.close();
                }
                catch (Exception exception) {
                }
                AppCanvas.localeCodes[localeCount] = AppCanvas.localeCodes[i];
                ++localeCount;
            }
            // Sized to the kept locales, so index i matches localeCodes[i].
            demoUrls = new String[localeCount];
            demoMessages = new String[localeCount];
            // key/value pairs are read until the end of the stream
            while (true) {
                String key = dataInputStream.readUTF();
                // "demo" is a flag with no value; every other key is followed by one UTF value.
                if ("demo".equals(key)) {
                    demoMode = true;
                    continue;
                }
                String value = dataInputStream.readUTF();
                int length = key.length();
                if ("portalURL".equals(key)) {
                    portalUrl = AppCanvas.resolveUrl(value);
                }
                if ("bonusURL".equals(key)) {
                    AppCanvas.resolveUrl(value);
                }
                if ("communityURL".equals(key)) {
                    AppCanvas.resolveUrl(value);
                }
                // The last two characters of a key such as "demoURL__fr" are compared with each
                // kept locale code.
                if (key.startsWith("demoURL__") && length == "demoURL__".length() + 2) {
                    for (int i = 0; i < localeCount; ++i) {
                        if (!key.startsWith(localeCodes[i], length - 2)) continue;
                        demoUrls[i] = AppCanvas.resolveUrl(value);
                    }
                }
                if (!key.startsWith("demoMsg__") || length != "demoMsg__".length() + 2) continue;
                for (int i = 0; i < localeCount; ++i) {
                    if (!key.startsWith(localeCodes[i], length - 2)) continue;
                    demoMessages[i] = value;
                }
            }
        }
        catch (Exception exception) {
            // Reached when readUTF hits the end of the stream, which ends the entry list. An index
            // already in range is kept, and no language menu is needed.
            if (selectedLocale >= 0 && selectedLocale < localeCount) {
                return false;
            }
            // A device locale such as "fr-FR" selects the first code it starts with. No match, or
            // no property, falls back to index 0.
            String locale = System.getProperty("microedition.locale");
            if (locale == null) {
                selectedLocale = 0;
            } else {
                selectedLocale = 0;
                while (selectedLocale < localeCount && !locale.startsWith(localeCodes[selectedLocale])) {
                    ++selectedLocale;
                }
                if (selectedLocale >= localeCount) {
                    selectedLocale = 0;
                }
            }
            // True only when the locale was chosen here and more than one locale is usable.
            return localeCount > 1;
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Reads the key table, the frame images and the sound data from "/l".
     */
    public final void loadLayout() {
        InputStream inputStream = this.getClass().getResourceAsStream('/' != "/l".charAt(0) ? new StringBuffer().append("/a/").append("/l").toString() : new StringBuffer().append("/a").append("/l").toString());
        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // The leading short is read and not used. The key table fills GMIDlet.keyCodes to its
            // full length.
            dataInputStream.readShort();
            dataInputStream.readFully(GMIDlet.keyCodes);
            this.pollReady();
            dataInputStream.readByte();
            // Read as an unsigned byte, so 0 to 255 images.
            int imageCount = dataInputStream.readByte() & 255;
            // Always allocates 22 image slots, whatever imageCount says.
            GMIDlet.allocateImages(22);
            int index = 0;
            while (index < imageCount) {
                GMIDlet.readFrame(dataInputStream, GMIDlet.images, GMIDlet.imageFlags, index, -1);
                // The flag of the slot just read holds a frame count. Above 1, that many extra
                // frames follow and are read with slot 0 as the target, while index jumps by the
                // count: count 3 at index 5 reads two more frames and continues at 8. A count of 0
                // still advances by 1.
                int frames = GMIDlet.imageFlags[index];
                index += Math.max(1, frames);
                while (frames > 1) {
                    GMIDlet.readFrame(dataInputStream, GMIDlet.images, GMIDlet.imageFlags, 0, -1);
                    --frames;
                }
                this.pollReady();
            }
            // Sound data follows the images, and the subclass then reads its own data from the
            // same stream, so the order of these reads must match the resource layout.
            SoundManager.load(dataInputStream);
            this.onReadData(dataInputStream);
        }
        catch (Exception exception) {
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception exception) {
            }
        }
    }

    public void onReadData(DataInputStream dataInputStream) throws Exception {
    }

    public final void loadSprites() {
        // Opens "/a/spr": an image slot count, fragment data, a sprite count, then one sprite
        // record per template index. A read error stops loading silently, leaving later templates
        // unset.
        InputStream inputStream = this.getClass().getResourceAsStream('/' != "/spr".charAt(0) ? new StringBuffer().append("/a/").append("/spr").toString() : new StringBuffer().append("/a").append("/spr").toString());
        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            short slotCount = dataInputStream.readShort();
            Sprite.allocateImageSlots(slotCount);
            Sprite.readFragments(dataInputStream);
            short spriteCount = dataInputStream.readShort();
            Sprite.allocateSprites(spriteCount);
            Sprite shared = null;
            int index = 0;
            while (index < spriteCount) {
                Sprite sprite = new Sprite();
                sprite.spriteIndex = index;
                sprite.readFrom(dataInputStream);
                // sprites without animations share the first such instance
                if (sprite.animations.length == 0) {
                    // The sprite without animations has still consumed its bytes, so the stream
                    // stays aligned and only the stored object changes. If sprites 2 and 5 both
                    // lack animations, templates[5] is the same object as templates[2].
                    sprite = shared == null ? (shared = sprite) : shared;
                }
                Sprite.templates[index] = sprite;
                ++index;
            }
        }
        catch (Exception exception) {
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Draws the loading screen before the game is built. phase becomes 3 last, so keys reach
     * currentScreen only after it has started.
     */
    public void enterGame() {
        SoundManager.stopCurrent();
        this.showLoading();
        currentScreen = this.createScreen();
        currentScreen.init();
        currentScreen.start();
        this.state = 3;
        this.setMenu(null);
        phase = 3;
    }

    public GameLoop createScreen() {
        // Base version always throws, so enterGame needs a subclass override of this method.
        throw new IllegalArgumentException();
    }

    /**
     * Called by the loop when waitFrame returns true. It returns to menu state, lets the screen
     * clean up in onHide, drops it and restarts sound 0; the current menu is not changed here.
     */
    public void leaveGame() {
        SoundManager.stopCurrent();
        this.state = 2;
        phase = 2;
        currentScreen.onHide();
        currentScreen = null;
        SoundManager.play(0);
    }

    /**
     * Continues the existing screen without init. The menu is cleared first and phase 3 is set
     * last, so keys reach the screen only once it runs.
     */
    public final void resumeGame() {
        this.setMenu(null);
        currentScreen.start();
        this.state = 3;
        phase = 3;
    }

    /**
     * Synchronized so two paints never overlap, and it stores the Graphics for the BitmapFont and
     * GMIDlet helpers. Paints not requested through forceRepaint draw nothing. Drawing errors are
     * swallowed and repaintPending is cleared anyway, so forceRepaint stops waiting even after a
     * failed frame.
     */
    public final synchronized void paint(Graphics graphics) {
        BitmapFont.graphics = graphics;
        GMIDlet.graphics = graphics;
        if (!repaintPending) {
            return;
        }
        try {
            Graphics g = GMIDlet.graphics;
            // Removes any translation left by earlier drawing so everything starts at the top-left
            // corner.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            switch (phase) {
                case 1: {
                    // During phase 1 the size is read again on every paint before the onInit hook
                    // draws.
                    screenWidth = this.getWidth();
                    screenHeight = this.getHeight();
                    this.onInit();
                    break;
                }
                case 3: {
                    // In a game, update runs inside paint, using the Graphics just stored.
                    currentScreen.update();
                    break;
                }
                case 2: {
                    this.drawMenu(this.screen);
                    break;
                }
                case 4: {
                    this.paintLoading();
                }
            }
            if (this.debugOverlay) {
                int length = 0;
                char[] chars = GameLoop.charBuffer;
                chars[length] = 'C';
                ++length;
                if (this.enteringCode) {
                    chars[length] = '#';
                    length++;
                    // the code is packed one digit per four bits
                    int shift = 4 * this.codeDigits - 4;
                    for (int i = 0; i < this.codeDigits; ++i) {
                        int digit = this.codeValue >> shift & 0xF;
                        chars[length++] = (char)(48 + digit);
                        shift -= 4;
                    }
                }
                // A full-screen clip keeps the overlay from being cut by a clip the screen left
                // set.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(65280);
                g.drawChars(chars, 0, length, 0, 0, 0);
            }
        }
        catch (Exception exception) {
        }
        repaintPending = false;
    }

    public final void setMenu(ItemList itemList) {
        // Setting the list already shown does nothing, so its labels are not refreshed.
        if (this.screen == itemList) {
            return;
        }
        ItemList previous = this.screen;
        // screen stays null while onMenuHide and onMenuShow run, so a paint or key dispatch in
        // between sees no menu.
        this.screen = null;
        if (previous != null) {
            this.onMenuHide(previous);
        }
        if (itemList != null) {
            this.onMenuShow(itemList);
            this.screen = itemList;
            // A non-null menu drops phase 3 to 2 so paint draws it. Passing null only hides the
            // old menu and leaves phase alone.
            if (phase == 3) {
                phase = 2;
            }
            this.screen.updateLabels();
        }
    }

    public void onMenuHide(ItemList itemList) {
    }

    public void onMenuShow(ItemList itemList) {
    }

    public static final ItemList createPanel() {
        // Centred list 64 pixels narrower than the screen with 60-pixel margins above and below; a
        // 240x320 screen gives 176x200 at y 60. Anchor 17 is Graphics.HCENTER|TOP, so offsetX is
        // the centre. Because fixedLimit equals the height, drawMenu never re-lays it out.
        int height = screenHeight - 60 - 60;
        ItemList itemList = new ItemList(screenWidth - 64, height);
        itemList.offsetX = screenWidth / 2;
        itemList.offsetY = 60;
        itemList.fixedLimit = itemList.height;
        itemList.anchor = 17;
        itemList.flags = 32;
        itemList.listener = instance;
        return itemList;
    }

    public static final DisplayItem createChoice(int id, String[] strings) {
        DisplayItem displayItem = new DisplayItem(0, id);
        displayItem.initialAnchor = 0;
        displayItem.defaultAnchor = 1;
        displayItem.strings = strings;
        return displayItem;
    }

    public static final DisplayItem createLabel(String string) {
        DisplayItem displayItem = new DisplayItem(0, string);
        displayItem.initialAnchor = 0;
        displayItem.defaultAnchor = 1;
        return displayItem;
    }

    public final ItemList createSoundMenu(ItemList itemList) {
        // The left command is a type-3 item with id 9 and state 1 linked to itemList. The screen
        // shows messages[37], gets a back command to itemList and adds flag 0x2000.
        DisplayItem displayItem = new DisplayItem(3, 9, itemList);
        displayItem.state = 1;
        ItemList menu = this.createButton(displayItem, itemList, messages[37]);
        menu.flags |= 0x2000;
        return menu;
    }

    public final ItemList createButtonMenu(String string, DisplayItem leftCommand, DisplayItem rightCommand) {
        // One text item in a list 64 pixels narrower than the screen, from y 30 with 60 pixels
        // left below; a 320-pixel-tall screen gives height 230. This canvas receives its actions.
        int height = screenHeight - 30 - 60;
        ItemList itemList = new ItemList(screenWidth - 64, height);
        itemList.flags |= 16;
        itemList.offsetX = screenWidth >> 1;
        itemList.offsetY = 30;
        itemList.anchor = 17;
        itemList.appendItem(2, string, 2);
        itemList.leftCommand = leftCommand;
        itemList.rightCommand = rightCommand;
        itemList.reset();
        itemList.listener = this;
        return itemList;
    }

    public final ItemList createButton(DisplayItem displayItem, ItemList itemList, String string) {
        // The right command is a type-3 item with id 10 leading to itemList, or none when itemList
        // is null.
        DisplayItem backCommand = null;
        if (itemList != null) {
            backCommand = new DisplayItem(3, 10, itemList);
        }
        return this.createButtonMenu(string, displayItem, backCommand);
    }

    public final ItemList createLinkButton(DisplayItem displayItem, ItemList itemList, String string) {
        // Same as createButton, except that the right command carries id 5.
        DisplayItem backCommand = null;
        if (itemList != null) {
            backCommand = new DisplayItem(3, 5, itemList);
        }
        return this.createButtonMenu(string, displayItem, backCommand);
    }

    public final ItemList createBlankMenu() {
        // Left-aligned text area at x 32, y 30 (anchor 20 is Graphics.TOP|LEFT), the same size as
        // createButtonMenu.
        int height = screenHeight - 30 - 60;
        ItemList itemList = new ItemList(screenWidth - 64, height);
        itemList.flags = 264;
        itemList.anchor = 20;
        itemList.offsetX = 32;
        itemList.offsetY = 30;
        return itemList;
    }

    public final ItemList loadHelpMenu(DataInputStream dataInputStream, DisplayItem displayItem) {
        // Help text comes from the given stream, or from section 0 of the current locale's string
        // resource; displayItem becomes the right command.
        ItemList itemList = this.createBlankMenu();
        itemList.rightCommand = displayItem;
        if (dataInputStream != null) {
            return this.readMenuItems(itemList, dataInputStream, 1);
        }
        return this.loadMenuFromResource(itemList, 0, 1);
    }

    public final ItemList loadAboutMenu(DataInputStream dataInputStream, DisplayItem displayItem) {
        // Builds the about text: an optional "DEMO" line, section 1 of the text, a blank line,
        // then a version line labelled by messages[15].
        ItemList itemList = this.createBlankMenu();
        itemList.rightCommand = displayItem;
        if (demoMode) {
            itemList.appendItem(2, "DEMO");
        }
        if (dataInputStream != null) {
            this.readMenuItems(itemList, dataInputStream, 1);
        } else {
            itemList = this.loadMenuFromResource(itemList, 1, 1);
        }
        itemList.appendItem(2, "");
        itemList.appendItem(2, messages[15].concat(": ").concat("1.0.2"));
        return itemList;
    }

    public final ItemList loadMenuFromResource(ItemList itemList, int sectionIndex, int groupCount) {
        // Falls back to "/a/l18n" when no locale list was loaded.
        String string = "/l18n";
        if (localeCodes != null) {
            string = "/l18n__".concat(localeCodes[selectedLocale]);
        }
        InputStream inputStream = this.getClass().getResourceAsStream('/' != string.charAt(0) ? new StringBuffer().append("/a/").append(string).toString() : new StringBuffer().append("/a").append(string).toString());
        new StringBuffer().append("missing ").append(string).toString();
        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Three length-prefixed blocks open the resource, followed by sectionIndex more
            // sections, so sectionIndex 1 skips four blocks. The wanted section's length is then
            // read and ignored. A read error leaves whatever lines were already added.
            dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
            dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
            dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
            int skipped = 0;
            while (skipped < sectionIndex) {
                dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
                ++skipped;
            }
            dataInputStream.readUnsignedShort();
            this.readMenuItems(itemList, dataInputStream, groupCount);
        }
        catch (Exception exception) {
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception exception) {
            }
        }
        return itemList;
    }

    public final ItemList readMenuItems(ItemList itemList, DataInputStream dataInputStream, int groupCount) {
        try {
            // One group appends lines to the list. Several groups become pages in itemGroups,
            // starting on page 0 with only the lower arrow set.
            if (groupCount == 1) {
                int count = dataInputStream.readShort();
                while (count-- > 0) {
                    this.addLine(itemList, dataInputStream.readUTF());
                }
            } else {
                Vector[] groups = new Vector[groupCount];
                int group = 0;
                while (group < groupCount) {
                    int count = dataInputStream.readShort();
                    while (count-- > 0) {
                        this.addLine(itemList, dataInputStream.readUTF());
                    }
                    // The first page reuses the list's original items vector, so lines already in
                    // the list, such as "DEMO", land on page 0.
                    groups[group] = itemList.items;
                    if (group + 1 < groupCount) {
                        itemList.items = new Vector();
                    }
                    ++group;
                }
                itemList.itemGroups = groups;
                itemList.groupIndex = 0;
                itemList.arrowTop = false;
                itemList.arrowBottom = true;
                itemList.items = groups[0];
            }
        }
        catch (Exception exception) {
        }
        itemList.reset();
        return itemList;
    }

    /**
     * Lines starting with "@I" and a one- or two-digit index add the item built by makeItem,
     * followed by an optional label; other lines are added as text.
     */
    public final void addLine(ItemList itemList, String line) {
        if (line.startsWith("@I")) {
            int position = 2;
            int length = line.length();
            if (2 >= length) {
                return;
            }
            // "@I7 Ski" gives index 7 and label "Ski", "@I12Go" gives 12 and "Go", and "@I3" gives
            // 3 with no label. A line that is just "@I", or whose third character is not a digit,
            // is dropped.
            int index = line.charAt(2) - 48;
            if (index < 0 || index > 9) {
                return;
            }
            ++position;
            if (3 < length) {
                char c = line.charAt(3);
                if (c == ' ') {
                    ++position;
                } else if (c >= '0' && c <= '9') {
                    index = 10 * index + c - 48;
                    ++position;
                }
            }
            DisplayItem displayItem;
            if (position < length) {
                String label = line.substring(position);
                // With a label, the made item and a type-1 label item are combined into one type-9
                // item.
                displayItem = itemList.appendItem(9, new DisplayItem[]{this.makeItem(itemList, index), new DisplayItem(1, -1, label)});
            } else {
                displayItem = this.makeItem(itemList, index);
                itemList.addItem(displayItem);
            }
            // Items added from "@I" lines start hidden.
            displayItem.visible = false;
            return;
        }
        itemList.appendItem(2, line);
    }

    public final DisplayItem makeItem(ItemList itemList, int index) {
        throw new IllegalArgumentException();
    }

    public final ItemList createLanguageMenu() {
        // One entry per usable locale: the "/lp__" plus code image when loadImage returns one,
        // otherwise the code as text. An entry whose creation throws is skipped.
        int height = screenHeight - 60 - 60;
        ItemList itemList = new ItemList(screenWidth - 64, height);
        itemList.flags |= 4640;
        itemList.anchor = 20;
        itemList.offsetX = screenWidth / 8;
        itemList.offsetY = 60;
        int maxHeight = 0;
        for (int i = 0; i < localeCount; ++i) {
            try {
                DisplayItem displayItem;
                Image image = MathUtil.loadImage("/lp__".concat(localeCodes[i]));
                if (image != null) {
                    maxHeight = Math.max(maxHeight, image.getHeight());
                    displayItem = itemList.appendItem(0, image, 0);
                } else {
                    displayItem = itemList.appendItem(0, localeCodes[i], 0);
                }
                // The locale index is stored in the item state so a selection maps back to
                // localeCodes.
                displayItem.state = (byte)i;
            }
            catch (Exception exception) {
            }
        }
        // The left command shows the "lpok" image.
        itemList.leftCommand = new DisplayItem(4, null, MathUtil.loadImage("lpok"));
        itemList.listener = this;
        itemList.reset();
        return itemList;
    }

    public ItemList createStartMenu() {
        // Menu for a first launch with a single locale; the base version shows createDefaultMenu.
        return this.createDefaultMenu();
    }

    public final void showAboutMenu(DisplayItem displayItem) {
        this.setMenu(this.loadAboutMenu(null, displayItem));
    }

    public final void showHelpMenu(DisplayItem displayItem) {
        this.setMenu(this.loadHelpMenu(null, displayItem));
    }

    public void drawMenu(ItemList itemList) {
        if (itemList == null) {
            return;
        }
        // Lays the list out on its first draw, when fixedLimit is still negative.
        if (itemList.fixedLimit < 0) {
            this.layoutMenu(itemList);
        }
        this.paintBackground(itemList, false);
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Lists with flag 0x40 paint under drawLock, so they wait while reloadStrings replaces
        // messages and images.
        if ((itemList.flags & 0x40) != 0) {
            synchronized (this.drawLock) {
                itemList.paint(graphics);
            }
        } else {
            itemList.paint(graphics);
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    public void layoutMenu(ItemList itemList) {
        // Limits the list to its height minus its top offset before resetting it.
        itemList.fixedLimit = itemList.height - itemList.offsetY;
        itemList.reset();
    }

    public void paintBackground(ItemList itemList, boolean full) {
        // The base version fills the whole screen with one colour and ignores both arguments.
        Graphics graphics = GMIDlet.graphics;
        graphics.setColor(8897534);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void showAppTitle() {
        MathUtil.showText("Disney Snow Sports");
    }

    public final void loadState(int slot) {
        // The store name is the title text followed by the slot number. Without a record,
        // onLoadState receives null and must accept it; exceptions it throws are swallowed.
        byte[] data = MathUtil.readRecord(new StringBuffer().append("Disney Snow Sports").append(slot).toString(), 0);
        DataInputStream dataInputStream = null;
        if (data != null) {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        }
        try {
            this.onLoadState(slot, dataInputStream);
        }
        catch (Exception exception) {
        }
    }

    public final void saveState(int slot) {
        // Collects onSaveState output in memory and writes it as that slot's record; any failure
        // discards the save.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(150);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            this.onSaveState(slot, dataOutputStream);
            byte[] data = byteArrayOutputStream.toByteArray();
            MathUtil.writeRecord(new StringBuffer().append("Disney Snow Sports").append(slot).toString(), data, 0);
        }
        catch (Exception exception) {
        }
    }

    public void onLoadState(int slot, DataInputStream dataInputStream) throws Exception {
    }

    public void onSaveState(int slot, DataOutputStream dataOutputStream) throws Exception {
    }

    public final void reloadStrings() {
        // Chooses "/a/l18n__" plus the selected code, for example "/a/l18n__fr", or "/a/l18n" when
        // no locales exist.
        String string = "/l18n";
        if (localeCodes != null) {
            string = "/l18n__".concat(localeCodes[selectedLocale]);
        }
        InputStream inputStream = this.getClass().getResourceAsStream('/' != string.charAt(0) ? new StringBuffer().append("/a/").append(string).toString() : new StringBuffer().append("/a").append(string).toString());
        new StringBuffer().append("missing ").append(string).toString();
        try {
            // Holds drawLock so lists with flag 0x40 never paint half-replaced text.
            synchronized (this.drawLock) {
                this.readResources(new DataInputStream(inputStream));
            }
        }
        catch (Exception exception) {
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception exception) {
            }
        }
        // Refreshes the current menu's labels so a language change shows at once.
        ItemList current = this.screen;
        if (current != null) {
            current.updateLabels();
        }
    }

    public final void readResources(DataInputStream dataInputStream) throws Exception {
        // Reads a short, an image count, the images, a short, the message array, a short, then the
        // subclass data, in that order.
        dataInputStream.readShort();
        int imageCount = dataInputStream.readUnsignedShort();
        // The alternate image arrays are created by the first call. Later calls clear and refill
        // the same arrays, so earlier references remain valid.
        if (GMIDlet.altImages == null) {
            GMIDlet.altImages = new Image[imageCount];
            GMIDlet.altImageFlags = new byte[imageCount];
        }
        for (int i = 0; i < imageCount; ++i) {
            GMIDlet.altImages[i] = null;
            GMIDlet.altImageFlags[i] = 0;
        }
        MathUtil.loadImages(dataInputStream, GMIDlet.altImages, GMIDlet.altImageFlags, imageCount);
        dataInputStream.readShort();
        messages = AppCanvas.mergeMessages(messages, dataInputStream);
        dataInputStream.readShort();
        this.onReadResources(dataInputStream);
    }

    public void onReadResources(DataInputStream dataInputStream) throws Exception {
    }

    public static final String[] mergeMessages(String[] current, DataInputStream dataInputStream) throws Exception {
        String[] loaded = MathUtil.readStringArray(dataInputStream);
        // The first load adopts the new array. Later loads overwrite entries in place, keeping the
        // array shared: switching locale with 40 messages overwrites indices 0 to 39 of the same
        // array.
        if (current == null) {
            current = loaded;
        } else {
            new StringBuffer().append("illegal messages: old=").append(current.length).append(" new=").append(loaded.length).toString();
            for (int i = 0; i < loaded.length; ++i) {
                current[i] = loaded[i];
            }
        }
        return current;
    }

    public static final void forceRepaint() {
        // Requests a paint and blocks, polling every 10 ms, until paint clears repaintPending;
        // serviceRepaints usually makes the wait short.
        repaintPending = true;
        Canvas canvas = instance;
        canvas.repaint();
        canvas.serviceRepaints();
        while (repaintPending) {
            MathUtil.sleep(10);
        }
    }

    public void dispatchKey(ItemList itemList, int key) {
        if (itemList == null) {
            return;
        }
        if (itemList.itemGroups != null) {
            // Paged lists handle page keys here and pass every other key to handleKey.
            if (key != GMIDlet.keyCodes[10] && key != GMIDlet.keyCodes[9] && key != 52 && key != 54) {
                itemList.handleKey(key);
                return;
            }
            // these keys page through the item groups
            if (key != GMIDlet.keyCodes[10] && key != 54) {
                if (itemList.arrowTop) {
                    itemList.arrowBottom = true;
                    itemList.arrowTop = --itemList.groupIndex != 0;
                }
            } else if (itemList.arrowBottom) {
                itemList.arrowTop = true;
                itemList.arrowBottom = ++itemList.groupIndex != itemList.itemGroups.length - 1;
            }
            itemList.items = itemList.itemGroups[itemList.groupIndex];
            itemList.reset();
            return;
        }
        itemList.handleKey(key);
    }

    public final void showLoading() {
        // Switches phase to 4 for one forced paint so paintLoading draws, then restores the
        // previous phase.
        int previousPhase = phase;
        phase = 4;
        AppCanvas.forceRepaint();
        phase = previousPhase;
    }

    public void paintLoading() {
    }

    /**
     * Receives a code typed after '#'; the base version ignores it and returns true.
     */
    public boolean handleCheat(int code, int digits) {
        return true;
    }

    public final ItemList createDefaultMenu() {
        // Sound screen whose left and back commands both link to startMenu.
        return this.createSoundMenu(this.startMenu);
    }

    public abstract ItemList createMainMenu();

    public abstract void onMenuAction(DisplayItem item, ItemList menu);

    public void onMenuItem(ItemList itemList, DisplayItem displayItem, int anchor) {
    }

    public final void setSoundState(int option) {
        // Starts sound 0 when this option has just enabled sound outside a game.
        boolean wasEnabled = SoundManager.enabled;
        SoundManager.setOption(option);
        if (!wasEnabled && SoundManager.enabled && currentScreen == null) {
            SoundManager.play(0);
        }
    }

    public final void platformRequest(String url) {
        // Stops sound and hands the url to the platform through the wrapper, ignoring failures. It
        // then waits 300 ms and returns to startMenu.
        SoundManager.stopCurrent();
        try {
            WrapperMIDlet.getInstance().handlePlatformRequest(url);
        }
        catch (Exception exception) {
        }
        MathUtil.sleep(300);
        this.setMenu(this.startMenu);
    }

    /**
     * A value prefixed with "jad:" names an application property; in the form "key|prefix"
     * the encoded property value is appended to prefix as its url parameter.
     */
    private static String resolveUrl(String string) {
        // A value without "jad:" is returned unchanged. "jad:K" or "jad:K|" returns property K, or
        // null when K is absent. "jad:K|P" returns P plus "&url=" plus the encoded value, or the
        // bare value when that would exceed 128 characters. lastIndexOf lets K itself contain
        // bars.
        if (!string.startsWith("jad:")) {
            return string;
        }
        string = string.substring("jad:".length());
        int separator = string.lastIndexOf(124);
        if (separator == -1 || string.substring(separator + 1).trim().length() == 0) {
            String key = separator == -1 ? string : string.substring(0, separator);
            return WrapperMIDlet.getInstance().handleGetAppProperty(key);
        }
        String key = string.substring(0, separator);
        String prefix = string.substring(separator + 1);
        String value = WrapperMIDlet.getInstance().handleGetAppProperty(key);
        if (value == null) {
            return null;
        }
        String url = prefix.concat("&url=".concat(AppCanvas.urlEncode(value)));
        if (url.length() > 128) {
            return value;
        }
        return url;
    }

    private static String urlEncode(String string) {
        // A space becomes '+', ASCII letters, digits, '-', '_' and '.' are kept, and anything else
        // becomes '%' plus the uppercase hex of its character code: '/' (47) gives "%2F".
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < string.length(); ++i) {
            int c = string.charAt(i);
            if (c == 32) {
                stringBuffer.append("+");
                continue;
            }
            if (c >= 48 && c <= 57 || c >= 65 && c <= 90 || c >= 97 && c <= 122) {
                stringBuffer.append((char)c);
                continue;
            }
            if (c == 45 || c == 95 || c == 46) {
                stringBuffer.append((char)c);
                continue;
            }
            stringBuffer.append("%");
            stringBuffer.append(Integer.toHexString(c).toUpperCase());
        }
        return stringBuffer.toString();
    }

    static {
        // -1 marks both as not yet set until loadLocales fills the count and picks an index.
        localeCount = -1;
        selectedLocale = -1;
        soundChoices = new int[]{8, 7};
        tutorialChoices = new int[]{8, 7};
    }
}
