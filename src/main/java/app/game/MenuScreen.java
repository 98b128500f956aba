/*
 * Runs the front end of a program with two games: it builds the menu tree, turns menu choices into
 * navigation and game starts, and draws the screens that are not plain lists (character select,
 * scenes, name entry, score table, ceremony, splash). Persistent state is split into save records:
 * record 0 holds settings and the three profile names, record 1 holds the high-score tables, and
 * records 2 to 4 hold one profile's progress for every level. Progress and scores live in public
 * static arrays indexed by currentLevel. onReady must allocate those arrays before it loads any
 * record, because onLoadState writes into them. onMenuAction chooses the stage, character and
 * playMode before enterGame, and leaveGame folds the result back into progress and scores, saves,
 * and picks the next menu.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses the superclass for menu switching (setMenu, startMenu, gameMenu), record load and save, and
 * entering and leaving a game; the superclass calls the on… hooks and drawing methods below.
 */
public final class MenuScreen extends AppCanvas
{
    private DisplayItem playItem;

    private DisplayItem exitItem;

    private DisplayItem aboutItem;

    private DisplayItem helpItem;

    private DisplayItem scoresItem;

    private DisplayItem restartItem;

    private DisplayItem backToMainItem;

    private DisplayItem backToGameItem;

    private DisplayItem backToModeItem;

    private DisplayItem playersItem;

    private ItemList playerMenu;

    private ItemList playerOptionsMenu;

    private DisplayItem deletePlayerItem;

    private DisplayItem renamePlayerItem;

    private DisplayItem selectPlayerItem;

    private DisplayItem confirmDeleteItem;

    private ItemList gameSelectMenu;

    private DisplayItem firstGameItem;

    private DisplayItem secondGameItem;

    private ItemList playModeMenu;

    private DisplayItem randomStageItem;

    private DisplayItem practiceItem;

    private DisplayItem teamItem;

    private DisplayItem lastStageItem;

    private DisplayItem storyItem;

    private DisplayItem startItem;

    private DisplayItem storyStartItem;

    private ItemList storyMenu;

    private DisplayItem newStoryItem;

    private DisplayItem confirmNewStoryItem;

    private DisplayItem continueStoryItem;

    /**
     * Three high-score tables indexed [table][rank], three ranks each with the best first;
     * scoreTableIndex picks the table, and leaveGame sets it to currentLevel.
     */
    public static String[][] highScoreNames;

    /**
     * insertScore compares against the absolute values, and saving record 1 stops counting rows at
     * the first value that is not positive.
     */
    public static int[][] highScoreValues;

    /**
     * Cached decimal text of each score, so drawing does no formatting; every writer here updates
     * it together with the name and value.
     */
    public static String[][] highScoreTexts;

    private ItemList highScoreMenu;

    /**
     * Table that drawScoreTable shows and insertScore writes: 1 or 2 from the table menu, or
     * currentLevel after a story stage.
     */
    private int scoreTableIndex;

    private ItemList scoreTableMenu;

    private DisplayItem secondTableItem;

    private DisplayItem firstTableItem;

    private DisplayItem backToTablesItem;

    private DisplayItem quitItem;

    private DisplayItem resumeItem;

    private DisplayItem quitConfirmItem;

    private DisplayItem exitConfirmItem;

    private DisplayItem settingsItem;

    private ItemList settingsMenu;

    private ItemList gameSettingsMenu;

    private DisplayItem settingsBackItem;

    private DisplayItem soundItem;

    private DisplayItem languageItem;

    private DisplayItem musicItem;

    private DisplayItem tutorialItem;

    private DisplayItem portalItem;

    private ItemList messageScreen;

    private DisplayItem errorItem;

    private ItemList errorMenu;

    private DisplayItem upsellItem;

    /**
     * Set by any settings toggle and cleared when settings open; decides whether leaving settings
     * writes record 0.
     */
    private boolean settingsChanged;

    public static String[] labels;

    public static String[] extraLabels;

    /**
     * Selects the game (1 or 2), and with it the stage count, the game screen class, the character
     * table and the index into each level array.
     */
    public static int currentLevel = 2;

    /**
     * Values assigned here: 1 practice, 2 random stage, 3 story, 4 last stage, 5 team; leaveGame
     * and the start handler branch on them.
     */
    public static int playMode;

    /**
     * Incremented on every drawMenu call, even for a null menu; its bit of value 4 flips every
     * four frames and drives the blinking of focused labels.
     */
    public static int drawCount;

    /**
     * Volume read from record 0; when sound is switched on it is raised to at least 1 before use.
     */
    private int musicVolume = 1;

    public static TileMap backgroundMap;

    /**
     * Grows by one per advancing background frame and is never wrapped; drawBackground reduces it
     * modulo backgroundWidth for the tiles but passes the raw value to the sprites.
     */
    private static int backgroundScroll;

    /**
     * A quarter of the background map's pixel width, set in onReady; drawBackground divides by it,
     * so onReady must run before any background is drawn.
     */
    private static int backgroundWidth;

    private static int backgroundColor = 13096959;

    /**
     * URL opened when the left command of messageScreen is chosen; set by the portal entry and by
     * showNotice.
     */
    private String pendingUrl;

    /**
     * Zero-sized list that only serves as an identity for scene playback; drawMenu and dispatchKey
     * test for it to draw the dialog and route keys to the scene.
     */
    private ItemList sceneScreen = new ItemList(0, 0);

    /**
     * Menu shown once a scene on sceneScreen finishes; if null, the scene's left command is run
     * through onMenuAction instead.
     */
    private ItemList afterSceneMenu;

    private ItemList finaleScreen = new ItemList(0, 0);

    private ItemList teamMenu;

    /**
     * Number of team rows not set to the "-" choice, computed each time the team menu changes.
     */
    public static int teamSize;

    /**
     * Row captions for the team menu, rebuilt in onReadResources as a localized word plus 1, 2 or
     * 3.
     */
    public static String[] nameLabels = new String[3];

    public static int[] teamScores = new int[3];

    /**
     * The first teamSize entries hold the chosen character indices in row order, with "-" rows
     * skipped.
     */
    public static int[] teamCharacters = new int[3];

    /**
     * Scene shown by the scene browser, clamped between 0 and the last scene by handleSoftKey.
     */
    private int sceneBrowserIndex;

    private ItemList sceneBrowserScreen;

    private ItemList stageMenu;

    private DisplayItem backToTeamItem;

    private DisplayItem backToStartItem;

    /**
     * Stage chosen for the next game; the practice and start paths clamp it to
     * 0..getStageCount()-1, and the stage menu overwrites it with the chosen row.
     */
    private int stageIndex;

    /**
     * Profile slot last chosen in the player menu; rename, delete and select act on it, and it
     * stays 0 until a slot is chosen.
     */
    private int nameIndex;

    /**
     * Active profile; its progress lives in save record 2 + this value, so slots 0..2 map to
     * records 2..4.
     */
    private int selectedNameIndex;

    private String[] playerNames = new String[3];

    private ItemList nameEntryScreen;

    /**
     * Story progress per level: the stage the next Continue starts at; reaching getStageCount()
     * ends the story and starts the ceremony.
     */
    public static int[] levelStars;

    /**
     * Highest stage reached per level; the stage list offers this many stages plus one, capped by
     * the stage count, and resetScore keeps it.
     */
    public static int[] levelBestStage;

    /**
     * Set to 1 after a story game on that level; with unfinished progress it adds Continue to the
     * story menu.
     */
    public static int[] levelUnlocked;

    /**
     * Story score summed over stages, offered to the high-score table after each won stage.
     */
    public static int[] levelTotalScore;

    /**
     * Character chosen when the story started; Continue reuses it, and startCeremony uses it to
     * find the player among the competitors.
     */
    public static int[] levelCharacter;

    /**
     * Six counters per level, one per competitor; leaveGame adds place points to them and
     * startCeremony ranks competitors by them.
     */
    public static int[][] levelStats;

    /**
     * Four ints per character, as read by drawLevelSelect: label index, sprite id, normal
     * animation, selected animation; two characters for game 1.
     */
    private static final int[] jumpCharacters = {12, 16, 0, 1, 13, 17, 0, 1};

    /**
     * Same four-int layout for game 2's two characters.
     */
    private static final int[] channelCharacters = {15, 27, 2, 3, 14, 27, 0, 1};

    private ItemList characterScreen;

    /**
     * One of the two character tables, chosen with the game; length / 4 gives the character count
     * used by every loop over it.
     */
    private int[] characters;

    private int selectedCharacter;

    private static final int[] ceremonySpriteIds = {39};

    /**
     * Rows of three ints; startCeremony matches a competitor's first table value against the first
     * column to get the row index stored in podiumRows.
     */
    private static final int[] competitorSprites = {10, 10, 13, 11, 11, 13, 12, 16, 3, 13, 17, 3, 15, 27, 7, 14, 27, 6};

    /**
     * competitorSprites row index for each of the first three places.
     */
    private static final int[] podiumRows = new int[3];

    /**
     * Competitor indices 0..5 reordered by startCeremony from their levelStats counters; the first
     * three entries form the podium.
     */
    private static final int[] standingOrder = new int[6];

    /**
     * Ceremony step: 0 while the podium scene plays, 1 while the winner scene plays, 3 when done
     * and returning to the start menu.
     */
    private static int ceremonyState;

    /**
     * 0 or 1 from the parity of the first-place row; picks which podium scene is looked up.
     */
    private static int podiumVariant;

    /**
     * 0..2 when the player's character finished on the podium, otherwise 5; only 0 triggers the
     * winner scene.
     */
    private static int playerPlace;

    private int animStartTime;

    /**
     * Splash step driven by pollReady: 0 loads the image, 1 shows it for four seconds, 2 shows the
     * progress bar for four seconds.
     */
    private int splashState;

    private Image splashImage;

    /**
     * One color per row of the four-row progress bar for the filled part; the shadow table below
     * gives the unfilled part.
     */
    private static final int[] progressColors = {13754623, 13754623, 11387111, 8824290};

    private static final int[] progressShadowColors = {0, 0, 4210752, 8421504};

    private static final int[] menuSpriteIds = {0, 2};

    /**
     * Allocates three 3x3 score tables and fills each with the same default names from labels and
     * scores 50, 40, 30. labels must already be loaded, and this must run before record 1 is
     * loaded, since the load only overwrites the rows it stores.
     */
    private void buildTables()
    {
        highScoreNames = new String[3][];
        highScoreValues = new int[3][];
        highScoreTexts = new String[3][];
        for(int i = 0; i < 3; i++)
        {
            highScoreNames[i] = new String[3];
            highScoreValues[i] = new int[3];
            highScoreTexts[i] = new String[3];
        }

        for(int i = 0; i < 3; i++)
        {
            highScoreNames[i][0] = labels[10];
            highScoreNames[i][1] = labels[11];
            highScoreNames[i][2] = labels[16];
            highScoreValues[i][0] = 50;
            highScoreValues[i][1] = 40;
            highScoreValues[i][2] = 30;
            for(int j = 0; j < 3; j++)
                highScoreTexts[i][j] = Integer.toString(1 * highScoreValues[i][j]);

        }

    }

    /**
     * Gives each empty profile name a default such as the uppercase word plus "0" for slot 0. It
     * then resets the tables and progress arrays, loads the high scores and the active profile's
     * progress over them, and sets up the scrolling menu background.
     */
    public final void onReady()
    {
        String upper = messages[49].toUpperCase();
        for(int i = 0; i < 3; i++)
        {
            String name;
            if((name = this.playerNames[i]) == null || name.length() == 0)
                this.playerNames[i] = new StringBuffer().append(upper).append(i).toString();
        }

        this.buildTables();
        this.initLevelArrays();
        // The loads must follow buildTables and initLevelArrays because onLoadState writes into
        // those arrays; entries a record does not hold keep their defaults.
        super.loadState(1);
        super.loadState(2 + this.selectedNameIndex);
        GameLoop.setSpriteReferences(menuSpriteIds, true);
        Sprite.loadPendingImages();
        // backgroundWidth is derived right after the map is loaded, so drawBackground's modulo has
        // a nonzero divisor once the map exists.
        backgroundMap = TileMap.load(screenWidth, screenHeight, GameLoop.backgroundMapId, 0);
        backgroundMap.setBounds(0, 0, 4, 1);
        backgroundMap.initSprites();
        backgroundWidth = backgroundMap.mapPixelWidth / 4;
    }

    /**
     * The code holds one digit per 4-bit nibble, with digits giving how many there are. A leading
     * 9 is a stage jump; otherwise only two-digit codes are matched, and any two-digit code
     * returns true even without a matching case.
     */
    public final boolean handleCheat(int code, int digits)
    {
        // A code whose leading digit is 9 jumps to the stage given by the two digits that follow
        if((code >>> 4 * digits - 4) == 9)
        {
            int low;
            // Reads the two nibbles below the leading 9 as a decimal stage number, then subtracts
            // one and clamps: for code 0x912 with digits 3, low is 0x12, giving 10*1+2-1 = 11,
            // limited to getStageCount()-1.
            int clamped = MathUtil.clamp(10 * ((low = code & (1 << 4 * digits - 4) - 1) >> 4 & 0xf) + (low & 0xf) - 1, 0, getStageCount() - 1);
            levelStars[currentLevel] = clamped;
            levelBestStage[currentLevel] = Math.max(levelBestStage[currentLevel], levelStars[currentLevel]);
            return true;
        }
        if(digits != 2)
            return false;
        switch(code)
        {
        case 17:
            super.showAppTitle();
            GMIDlet.playBeep();
            break;

        case 84:
        case 85:
        case 86:
        case 87:
        case 89:
            // Passed on to the running game screen only while the superclass state equals 3.
            if(super.state == 3)
                currentScreen.onCheat(code);
            break;

        case 121:
            // Moves story progress to the last stage and raises the best stage to match.
            levelStars[currentLevel] = getStageCount() - 1;
            levelBestStage[currentLevel] = Math.max(levelBestStage[currentLevel], levelStars[currentLevel]);
            break;

        case 136:
            // Replays the current scene-browser scene and shows the browser.
            if(this.sceneBrowserScreen != null)
            {
                GameLoop.startScene(this.sceneBrowserIndex);
                super.setMenu(this.sceneBrowserScreen);
            }
            break;

        case 137:
        {
            // Gives competitors 1 and 0 the top counts (1000 and 500) and jumps straight to the
            // ceremony.
            int[] counts;
            (counts = levelStats[currentLevel])[1] = 1000;
            counts[0] = 500;
            this.startCeremony();
            super.setMenu(this.finaleScreen);
            break;
        }

        default:
            break;
        }
        return true;
    }

    /**
     * Starts multi-tap text entry centered on screen with empty text, and points the left command
     * at a default menu from the superclass. If a scene with kind 6 exists, it is played first,
     * unskippable, and sceneScreen is returned with name entry queued as afterSceneMenu;
     * dispatchKey switches over when the scene finishes.
     */
    public final ItemList buildNameEntryScreen()
    {
        MultiTapEntry.start(messages[50], screenWidth / 2, screenHeight / 2, "");
        this.nameEntryScreen.rightCommand = null;
        this.nameEntryScreen.leftCommand = new DisplayItem(3, 20, super.createDefaultMenu());
        this.nameEntryScreen.appendItem(2, messages[51]);
        this.nameEntryScreen.reset();
        int found;
        if((found = GameLoop.findScene(6, 0, 0)) != -1)
        {
            GameLoop.startScene(found);
            GameLoop.skippable = false;
            this.sceneScreen.leftCommand = null;
            this.afterSceneMenu = this.nameEntryScreen;
            GameLoop.referenceCast(found);
            Sprite.loadPendingImages();
            return this.sceneScreen;
        }
        return this.nameEntryScreen;
    }

    /**
     * Dispatches a menu choice by comparing the source item with stored items, in order. Some
     * branches replace source and fall through to later checks: a stage row becomes the stage
     * menu's left command, and the story item or an unconfirmed new story becomes
     * confirmNewStoryItem. The order of the checks is therefore part of the logic.
     */
    public final void onMenuAction(DisplayItem source, ItemList menu)
    {
        if(source == null)
            return;
        // Language selection list
        if((menu.flags & 0x1000) != 0)
        {
            // The chosen item's state becomes the locale; record 0 is saved and strings and font
            // reloaded before name entry is built, so it appears in the new language.
            selectedLocale = source.state;
            super.saveState(0);
            super.reloadStrings();
            super.loadFont();
            super.setMenu(this.buildNameEntryScreen());
            return;
        }
        // Sound on/off question
        if((menu.flags & 0x2000) != 0)
        {
            // A positive answer turns sound on at the stored volume raised to at least 1; for
            // example, a stored 0 becomes 1. Any other answer sets the sound state to 0.
            if((source.state > 0 ? 1 : 0) != 0)
            {
                this.musicVolume = Math.max(1, this.musicVolume);
                super.setSoundState(this.musicVolume);
                return;
            }
            super.setSoundState(0);
            return;
        }
        if(source == this.portalItem)
        {
            this.pendingUrl = portalUrl;
            // messageScreen is remembered so the later left-command check below can tell this
            // screen's confirm button apart from other menus.
            this.messageScreen = super.createLinkButton(this.startItem, super.startMenu, messages[26]);
            super.setMenu(this.messageScreen);
            return;
        }
        if(source == this.errorItem)
        {
            super.setMenu(this.errorMenu);
            return;
        }
        if(menu == this.messageScreen && source == this.messageScreen.leftCommand)
        {
            super.platformRequest(this.pendingUrl);
            return;
        }
        if(source == this.resumeItem)
        {
            super.resumeGame();
            return;
        }
        if(source == this.helpItem)
        {
            // The back item returns to the in-game menu only when help was opened from it;
            // otherwise it returns to the main menu.
            super.showHelpMenu(menu != super.gameMenu ? this.backToMainItem : this.backToGameItem);
            return;
        }
        if(source == this.aboutItem)
        {
            super.showAboutMenu(menu != super.gameMenu ? this.backToMainItem : this.backToGameItem);
            return;
        }
        if(source == this.exitItem)
        {
            super.setMenu(super.createButton(this.exitConfirmItem, super.startMenu, messages[34]));
            return;
        }
        if(source == this.exitConfirmItem)
        {
            super.finish();
            return;
        }
        if(source == this.quitItem)
        {
            super.setMenu(super.createButton(this.quitConfirmItem, super.gameMenu, messages[11]));
            return;
        }
        if(source == this.quitConfirmItem)
        {
            // leaveGame treats exit code 3 as a return to the start menu, and only code 1 advances
            // story progress.
            GameLoop.exitCode = 3;
            this.leaveGame();
            return;
        }
        if(source == this.settingsItem)
        {
            // Loads the live settings into the toggles first. No current screen means no game is
            // running, which gets the menu with the language choice; a running game gets the
            // in-game version.
            this.syncSettings();
            this.settingsChanged = false;
            if(currentScreen == null)
            {
                super.setMenu(this.settingsMenu);
                return;
            }
            super.setMenu(this.gameSettingsMenu);
            return;
        }
        if(source == this.soundItem)
        {
            this.settingsChanged = true;
            // The toggle's index becomes the sound state directly.
            super.setSoundState(this.soundItem.index);
            return;
        }
        if(source == this.languageItem)
        {
            this.settingsChanged = true;
            // Applied at once so the settings menu itself redraws in the new language; it is only
            // saved when leaving settings.
            selectedLocale = (byte)this.languageItem.index;
            super.reloadStrings();
            super.loadFont();
            return;
        }
        if(source == this.musicItem)
        {
            this.settingsChanged = true;
            GMIDlet.setFlag(32, this.musicItem.index);
            return;
        }
        if(source == this.tutorialItem)
        {
            this.settingsChanged = true;
            GMIDlet.setFlag(64, this.tutorialItem.index);
            return;
        }
        if(source == this.settingsBackItem)
        {
            // Record 0 is written only if a toggle changed, and the one shared back item returns
            // to the start or in-game menu depending on whether a game is running.
            if(this.settingsChanged)
                super.saveState(0);
            if(this.languageItem != null)
                this.languageItem.posY = 0;
            if(currentScreen == null)
            {
                super.setMenu(super.startMenu);
                return;
            }
            super.setMenu(super.gameMenu);
            return;
        }
        if(source == this.scoresItem)
        {
            super.setMenu(this.scoreTableMenu);
            return;
        }
        if(source == this.secondTableItem)
        {
            this.scoreTableIndex = 2;
            super.setMenu(this.highScoreMenu);
            return;
        }
        if(source == this.firstTableItem)
        {
            this.scoreTableIndex = 1;
            super.setMenu(this.highScoreMenu);
            return;
        }
        if(menu == this.nameEntryScreen && source == this.nameEntryScreen.leftCommand)
        {
            // Stores the entered text in slot nameIndex and saves record 0; on the first-run path
            // from buildNameEntryScreen, nameIndex is still 0.
            this.playerNames[this.nameIndex] = MultiTapEntry.result;
            this.refreshNameList();
            super.saveState(0);
            return;
        }
        if(menu == this.playerMenu)
        {
            // The list rows are in slot order, so indexOf gives the slot 0..2; any other source,
            // such as the back command, gives -1 and falls through.
            this.nameIndex = this.playerMenu.items.indexOf(source);
            if(this.nameIndex >= 0)
            {
                this.buildNameOptions();
                super.setMenu(this.playerOptionsMenu);
                return;
            }
        }
        if(source == this.selectPlayerItem)
        {
            // Saves the new active slot in record 0, zeroes progress, then loads that profile's
            // record so entries it lacks stay at zero.
            this.selectedNameIndex = this.nameIndex;
            super.saveState(0);
            this.initLevelArrays();
            super.loadState(2 + this.selectedNameIndex);
            super.setMenu(super.startMenu);
            return;
        }
        if(source == this.renamePlayerItem)
        {
            // Rename pre-fills the entry with the current name, and the left command returns to
            // the player list. The prompt items are re-added if onReadResources cleared them.
            int y = this.nameEntryScreen.offsetY + (screenHeight - 120) / 2;
            MultiTapEntry.start(messages[50], screenWidth / 2, y, this.playerNames[this.nameIndex]);
            this.nameEntryScreen.rightCommand = null;
            this.nameEntryScreen.leftCommand = new DisplayItem(3, 20, this.playerMenu);
            if(this.nameEntryScreen.items.isEmpty())
            {
                this.nameEntryScreen.appendItem(2, messages[51]);
                this.nameEntryScreen.reset();
            }
            super.setMenu(this.nameEntryScreen);
            return;
        }
        if(source == this.deletePlayerItem)
        {
            super.setMenu(super.createButton(this.confirmDeleteItem, this.playerMenu, messages[34]));
            return;
        }
        if(source == this.confirmDeleteItem)
        {
            // The order matters. Using active slot 0 and deleting slot 2 as an example, it saves
            // the names, saves record 2, zeroes the arrays, writes those zeros over record 4, then
            // reloads record 2. If the deleted slot is the active one, the reload reads back the
            // zeros just written.
            this.playerNames[this.nameIndex] = "";
            super.saveState(0);
            super.saveState(2 + this.selectedNameIndex);
            this.initLevelArrays();
            super.saveState(2 + this.nameIndex);
            super.loadState(2 + this.selectedNameIndex);
            super.setMenu(super.startMenu);
            return;
        }
        if(source == this.playersItem)
        {
            this.refreshNameList();
            super.setMenu(this.playerMenu);
            return;
        }
        if(source == this.firstGameItem)
        {
            currentLevel = 1;
            // Game 1 uses its own character table, and fillPlayModeMenu adds the last-stage mode
            // only for level 1.
            this.characters = jumpCharacters;
            this.fillPlayModeMenu();
            super.setMenu(this.playModeMenu);
            return;
        }
        if(source == this.secondGameItem)
        {
            currentLevel = 2;
            this.characters = channelCharacters;
            this.fillPlayModeMenu();
            super.setMenu(this.playModeMenu);
            return;
        }
        if(source == this.playItem)
        {
            super.setMenu(this.gameSelectMenu);
            return;
        }
        if(source == this.restartItem)
        {
            this.enterGame();
            return;
        }
        if(source == this.practiceItem)
        {
            // In demo mode, practice, last-stage and team play show the upsell notice instead.
            if(demoMode)
            {
                this.showNotice(this.upsellItem, this.backToMainItem);
                return;
            }
            playMode = 1;
            // The last stage picked is kept between visits but clamped, since the stage count
            // differs between the two games.
            this.stageIndex = MathUtil.clamp(this.stageIndex, 0, getStageCount() - 1);
            this.characterScreen.leftCommand = this.startItem;
            super.setMenu(this.characterScreen);
            return;
        }
        if(source == this.randomStageItem)
        {
            playMode = 2;
            // Picks a random stage with MathUtil.randomRange over 0..current story progress.
            this.stageIndex = MathUtil.randomRange(0, levelStars[currentLevel]);
            this.characterScreen.leftCommand = this.startItem;
            super.setMenu(this.characterScreen);
            return;
        }
        if(source == this.lastStageItem)
        {
            if(demoMode)
            {
                this.showNotice(this.upsellItem, this.backToMainItem);
                return;
            }
            playMode = 4;
            this.stageIndex = getStageCount() - 1;
            this.characterScreen.leftCommand = this.startItem;
            super.setMenu(this.characterScreen);
            return;
        }
        if(menu == this.stageMenu)
        {
            // A stage row sets stageIndex and is turned into the stage menu's left command, so the
            // start branch below runs with menu == stageMenu and enters the game.
            this.stageIndex = this.stageMenu.items.indexOf(source);
            if(this.stageIndex == -1)
                return;
            source = this.stageMenu.leftCommand;
        }
        if(source == this.startItem)
        {
            // Game 1 in team or last-stage mode starts at stage 0 without a stage list. Choosing
            // start from any menu other than the stage list opens the list; its back command leads
            // to the team menu in team mode and to character select otherwise.
            if(currentLevel == 1 && (playMode == 5 || playMode == 4))
            {
                this.stageIndex = 0;
            } else
            if(menu != this.stageMenu)
            {
                this.stageIndex = MathUtil.clamp(this.stageIndex, 0, getStageCount() - 1);
                this.buildStageList();
                this.stageMenu.rightCommand = playMode == 5 ? this.backToTeamItem : this.backToStartItem;
                super.setMenu(this.stageMenu);
                return;
            }
            // Commits the stage and character to the game loop just before the game starts.
            GameLoop.stage = this.stageIndex;
            GameLoop.character = this.selectedCharacter;
            this.enterGame();
            return;
        }
        if(source == this.teamItem)
        {
            if(demoMode)
            {
                this.showNotice(this.upsellItem, this.backToMainItem);
                return;
            }
            playMode = 5;
            this.fillTeamMenu();
            super.setMenu(this.teamMenu);
            return;
        }
        if(menu == this.teamMenu)
        {
            // Collect the chosen team members; the last choice value means "none"
            int count = this.characters.length / 4;
            // With two characters, choice index 2 means "-": rows [0, 2, 1] give teamCharacters
            // [0, 1] and teamSize 2, and the start item is appended as a fourth row. Dropping
            // below two members removes that row again.
            int kept = 0;
            for(int k = 0; k < 3; k++)
            {
                short index;
                if((index = ((DisplayItem)this.teamMenu.items.elementAt(k)).index) != count)
                    teamCharacters[kept++] = index;
            }

            teamSize = kept;
            int size = this.teamMenu.items.size();
            if(kept < 2)
            {
                if(size > 3)
                {
                    this.teamMenu.items.removeElementAt(3);
                    this.teamMenu.computePage();
                }
            } else
            if(size == 3)
            {
                this.teamMenu.items.addElement(this.startItem);
                this.teamMenu.computePage();
            }
        }
        if(source == this.storyItem)
        {
            playMode = 3;
            this.buildStoryMenu();
            // More than one item means Continue is present, so the story menu is shown; otherwise
            // a new story starts without asking.
            if(this.storyMenu.items.size() > 1)
            {
                super.setMenu(this.storyMenu);
                return;
            }
            source = this.confirmNewStoryItem;
        }
        // Without Continue there is no progress to lose, so New Story skips its confirmation.
        if(source == this.newStoryItem && this.storyMenu.items.size() < 2)
            source = this.confirmNewStoryItem;
        if(source == this.confirmNewStoryItem)
        {
            // Clears this level's story progress; the best stage is kept. The story menu is
            // rebuilt, and character select's left command becomes the story start.
            this.resetScore(currentLevel);
            this.buildStoryMenu();
            this.characterScreen.leftCommand = this.storyStartItem;
            super.setMenu(this.characterScreen);
            return;
        }
        // Choices that match no branch end here; New Story with Continue present first asks for
        // confirmation.
        if(source != this.storyStartItem && source != this.continueStoryItem)
        {
            if(source == this.newStoryItem)
                super.setMenu(super.createButton(this.confirmNewStoryItem, this.storyMenu, messages[41]));
            return;
        }
        // Demo mode stops story play once progress passes stage 2.
        if(demoMode && levelStars[currentLevel] > 2)
        {
            this.showNotice(this.upsellItem, this.backToMainItem);
            return;
        }
        // Only a new story records the character; Continue reuses the stored one.
        if(source == this.storyStartItem)
            levelCharacter[currentLevel] = this.selectedCharacter;
        playMode = 3;
        GameLoop.stage = levelStars[currentLevel];
        GameLoop.character = levelCharacter[currentLevel];
        this.enterGame();
    }

    public final void onMenuItem(ItemList menu, DisplayItem item, int anchor)
    {
        // The focused item of a blinking list is hidden on every other blink phase
        if(((menu.flags & 0x20) != 0 && menu.selected == item ? 1 : 0) != 0 && (menu.flags & 0x1000) != 0 && (drawCount & 4) == 0)
            return;
        // Paints the item with the shared graphics context at the anchor supplied by the caller.
        Graphics graphics = GMIDlet.graphics;
        item.posX += 0;
        item.paint(graphics, anchor);
        item.posX -= 0;
    }

    /**
     * Takes image 0 as a strip of four equal frames. When right is set, frame 2 is drawn with its
     * right edge one pixel left of center (anchor 24, RIGHT|TOP). When left is set, frame 3 is
     * drawn with its left edge one pixel right of center (anchor 20, LEFT|TOP), at the bottom of
     * the screen.
     */
    public static final void drawArrows(ItemList menu, boolean left, boolean right, boolean up, boolean down)
    {
        if(!left && !right && !up && !down)
            return;
        Image image;
        int w = (image = GMIDlet.images[0]).getWidth() / 4;
        int height = image.getHeight();
        Graphics graphics = GMIDlet.graphics;
        int cx = screenWidth / 2;
        int y = screenHeight - height - 1;
        if(right)
            MathUtil.drawRegion(graphics, image, 2 * w, 0, w, height, cx - 1, y, 24);
        if(left)
            MathUtil.drawRegion(graphics, image, 3 * w, 0, w, height, cx + 1, screenHeight - height, 20);
    }

    /**
     * Allocates the five per-level arrays and the 3x6 stats once, then zeroes all three levels
     * including the best stage. It runs before a profile record is loaded, so data the record
     * lacks reads as zero.
     */
    private void initLevelArrays()
    {
        if(levelStars == null)
        {
            levelStars = new int[3];
            levelBestStage = new int[3];
            levelTotalScore = new int[3];
            levelCharacter = new int[3];
            levelUnlocked = new int[3];
            levelStats = new int[3][];
            for(int i = 0; i < 3; i++)
                levelStats[i] = new int[6];

        }
        for(int i = 0; i < 3; i++)
        {
            this.resetScore(i);
            levelBestStage[i] = 0;
        }

    }

    /**
     * Clears one level's story progress, score, character, started flag and stats; levelBestStage
     * is left alone, so stages already reached stay open in practice.
     */
    private void resetScore(int level)
    {
        levelStars[level] = 0;
        levelTotalScore[level] = 0;
        levelCharacter[level] = 0;
        levelUnlocked[level] = 0;
        for(int i = 0; i < 6; i++)
            levelStats[level][i] = 0;

    }

    /**
     * Continue is offered only after a story has started on this level and before its last stage
     * is passed. onMenuAction uses the item count to tell whether Continue is present.
     */
    private void buildStoryMenu()
    {
        this.storyMenu.items.removeAllElements();
        if(levelUnlocked[currentLevel] != 0 && levelStars[currentLevel] < getStageCount())
            this.storyMenu.addItem(this.continueStoryItem);
        this.storyMenu.addItem(this.newStoryItem);
        this.storyMenu.reset();
    }

    /**
     * Builds every list and shared item once; onMenuAction recognizes choices by these exact
     * instances. The main menu, game select, in-game menu, play modes, profiles, team, story,
     * score tables, stage list, settings and name entry are all wired together through their left
     * and right commands here.
     */
    public final ItemList createMainMenu()
    {
        ItemList menu = createPanel();
        menu.flags |= 0x201;
        this.playItem = createChoice(43, messages);
        this.scoresItem = createChoice(33, messages);
        this.settingsItem = createChoice(18, messages);
        this.playersItem = createChoice(48, messages);
        this.aboutItem = createChoice(2, messages);
        this.helpItem = createChoice(3, messages);
        this.exitItem = createChoice(1, messages);
        menu.rightCommand = this.exitItem;
        menu.addItem(this.playItem);
        menu.addItem(this.playersItem);
        menu.addItem(this.scoresItem);
        // The portal entry exists only when a portal URL is configured; onMenuAction compares
        // against portalItem, which stays null otherwise.
        if(portalUrl != null)
        {
            this.portalItem = createChoice(25, messages);
            menu.addItem(this.portalItem);
        }
        menu.addItem(this.settingsItem);
        menu.addItem(this.aboutItem);
        menu.addItem(this.helpItem);
        this.soundItem = new DisplayItem(0, soundChoices, null);
        this.soundItem.textIndex = 22;
        this.soundItem.initialAnchor = 0;
        this.soundItem.defaultAnchor = 1;
        // The language toggle is created only with more than one locale, with one entry per
        // locale; buildSettingsMenu and syncSettings check it for null.
        if(localeCount > 1)
        {
            int[] values = new int[localeCount];
            for(int i = 0; i < localeCount; i++)
                values[i] = 0;

            this.languageItem = new DisplayItem(0, values, null);
            this.languageItem.textIndex = 19;
            this.languageItem.initialAnchor = 0;
            this.languageItem.defaultAnchor = 1;
        }
        this.tutorialItem = new DisplayItem(0, tutorialChoices, null);
        this.tutorialItem.textIndex = 45;
        this.tutorialItem.initialAnchor = 0;
        this.tutorialItem.defaultAnchor = 1;
        this.resumeItem = createChoice(14, messages);
        this.restartItem = createChoice(36, messages);
        this.quitItem = createChoice(4, messages);
        this.quitConfirmItem = new DisplayItem(0, 9, menu);
        this.exitConfirmItem = new DisplayItem(0, 9, menu);
        new DisplayItem(0, 9, menu);
        new DisplayItem(3, 17, menu);
        this.backToMainItem = new DisplayItem(3, 5, menu);
        new DisplayItem(3, 32, menu);
        this.firstGameItem = createChoice(5, labels);
        this.secondGameItem = createChoice(3, labels);
        this.gameSelectMenu = createPanel();
        this.gameSelectMenu.flags |= 0x201;
        this.gameSelectMenu.rightCommand = this.backToMainItem;
        this.gameSelectMenu.addItem(this.secondGameItem);
        this.gameSelectMenu.addItem(this.firstGameItem);
        this.gameSelectMenu.reset();
        super.gameMenu = createPanel();
        super.gameMenu.flags |= 0x201;
        super.gameMenu.addItem(this.resumeItem);
        super.gameMenu.addItem(this.restartItem);
        super.gameMenu.addItem(this.settingsItem);
        super.gameMenu.addItem(this.aboutItem);
        super.gameMenu.addItem(this.quitItem);
        super.gameMenu.reset();
        this.backToGameItem = new DisplayItem(3, 5, super.gameMenu);
        this.practiceItem = createChoice(9, labels);
        this.randomStageItem = createChoice(30, messages);
        this.storyItem = createChoice(31, messages);
        this.teamItem = createChoice(7, labels);
        this.lastStageItem = createChoice(8, labels);
        this.playModeMenu = createPanel();
        this.playModeMenu.flags |= 0x201;
        this.playModeMenu.rightCommand = new DisplayItem(3, 5, this.gameSelectMenu);
        this.backToModeItem = new DisplayItem(3, 5, this.playModeMenu);
        this.playerMenu = createPanel();
        this.playerMenu.flags |= 0x10001;
        this.playerMenu.rightCommand = this.backToMainItem;
        this.playerMenu = createPanel();
        this.playerMenu.flags |= 0x10001;
        this.playerMenu.rightCommand = this.backToMainItem;
        this.deletePlayerItem = createChoice(53, messages);
        this.renamePlayerItem = createChoice(52, messages);
        this.selectPlayerItem = createChoice(12, messages);
        this.confirmDeleteItem = createChoice(9, messages);
        this.playerOptionsMenu = createPanel();
        this.playerOptionsMenu.flags |= 1;
        this.playerOptionsMenu.rightCommand = new DisplayItem(3, 5, this.playerMenu);
        this.playerOptionsMenu.addItem(this.selectPlayerItem);
        this.playerOptionsMenu.addItem(this.renamePlayerItem);
        this.playerOptionsMenu.addItem(this.deletePlayerItem);
        this.playerOptionsMenu.reset();
        this.teamMenu = createPanel();
        this.teamMenu.flags |= 0x10001;
        this.teamMenu.rightCommand = this.backToModeItem;
        this.backToTeamItem = new DisplayItem(3, 5, this.teamMenu);
        this.storyMenu = createPanel();
        this.storyMenu.flags |= 0x201;
        this.storyMenu.rightCommand = this.backToModeItem;
        this.storyMenu.listener = this;
        this.continueStoryItem = createChoice(32, messages);
        this.newStoryItem = createChoice(29, messages);
        this.confirmNewStoryItem = createChoice(9, messages);
        this.secondTableItem = createChoice(3, labels);
        this.firstTableItem = createChoice(5, labels);
        this.scoreTableMenu = createPanel();
        this.scoreTableMenu.flags |= 0x201;
        this.scoreTableMenu.rightCommand = this.backToMainItem;
        this.scoreTableMenu.listener = this;
        this.scoreTableMenu.addItem(this.secondTableItem);
        this.scoreTableMenu.addItem(this.firstTableItem);
        this.scoreTableMenu.reset();
        this.backToTablesItem = new DisplayItem(3, 5, this.scoreTableMenu);
        this.highScoreMenu = createPanel();
        this.highScoreMenu.flags |= 1;
        this.highScoreMenu.rightCommand = this.backToTablesItem;
        this.highScoreMenu.listener = this;
        this.highScoreMenu.reset();
        new DisplayItem(0, 20);
        this.startItem = createChoice(32, messages);
        this.storyStartItem = createChoice(32, messages);
        // Built after the sound, language and tutorial items exist, because both settings menus
        // add those same shared items.
        this.settingsMenu = this.buildSettingsMenu(false);
        this.gameSettingsMenu = this.buildSettingsMenu(true);
        this.sceneBrowserScreen = new ItemList(screenWidth, screenHeight);
        this.sceneBrowserScreen.listener = this;
        this.characterScreen = new ItemList(screenWidth, screenHeight);
        this.characterScreen.rightCommand = this.backToModeItem;
        this.characterScreen.leftCommand = this.startItem;
        this.characterScreen.listener = this;
        this.backToStartItem = new DisplayItem(3, 5, this.characterScreen);
        this.stageMenu = createPanel();
        this.stageMenu.flags |= 1;
        this.stageMenu.rightCommand = this.backToStartItem;
        this.stageMenu.leftCommand = this.startItem;
        this.stageMenu.listener = this;
        // Labels are hidden here; buildNameEntryScreen or the rename branch replaces the left
        // command before the screen is shown.
        this.nameEntryScreen = createPanel();
        this.nameEntryScreen.showLabels = false;
        this.nameEntryScreen.flags |= 0x10010;
        this.nameEntryScreen.rightCommand = null;
        this.nameEntryScreen.leftCommand = new DisplayItem(3, 17, menu);
        this.nameEntryScreen.listener = this;
        this.finaleScreen.leftCommand = this.backToMainItem;
        menu.reset();
        return menu;
    }

    /**
     * Creates the three rows on the first call, then sets each row's text to its slot's name, or
     * to a placeholder for an empty slot; row i always belongs to slot i.
     */
    private void refreshNameList()
    {
        if(this.playerMenu.items.isEmpty())
        {
            for(int i = 0; i < 3; i++)
            {
                DisplayItem item = createLabel("");
                this.playerMenu.addItem(item);
            }

        }
        for(int i = 0; i < 3; i++)
        {
            DisplayItem item = (DisplayItem)this.playerMenu.items.elementAt(i);
            String name;
            if((name = this.playerNames[i]) == null || name.length() == 0)
                name = messages[46];
            item.content = name;
        }

        this.playerMenu.reset();
    }

    /**
     * Select is left out for the slot that is already active, so that slot's menu lists only
     * rename and delete.
     */
    private void buildNameOptions()
    {
        this.playerOptionsMenu.items.removeAllElements();
        if(this.nameIndex != this.selectedNameIndex)
            this.playerOptionsMenu.addItem(this.selectPlayerItem);
        this.playerOptionsMenu.addItem(this.renamePlayerItem);
        this.playerOptionsMenu.addItem(this.deletePlayerItem);
        this.playerOptionsMenu.reset();
    }

    /**
     * Rebuilt on every game choice, because the last-stage mode belongs only to level 1.
     */
    private void fillPlayModeMenu()
    {
        this.playModeMenu.items.removeAllElements();
        this.playModeMenu.addItem(this.storyItem);
        this.playModeMenu.addItem(this.practiceItem);
        this.playModeMenu.addItem(this.teamItem);
        if(currentLevel == 1)
            this.playModeMenu.addItem(this.lastStageItem);
        this.playModeMenu.reset();
    }

    /**
     * Builds three choice rows over the character labels plus a trailing "-". With two characters
     * the choices are [label, label, "-"], and each row starts on index 2 ("-"). Each row gets
     * textIndex i with nameLabels as its string table, and the start item is added only once at
     * least two members are chosen.
     */
    private void fillTeamMenu()
    {
        this.teamMenu.items.removeAllElements();
        int count;
        String[] names = new String[(count = this.characters.length / 4) + 1];
        for(int i = 0; i < count; i++)
        {
            int label = this.characters[4 * i + 0];
            names[i] = labels[label];
        }

        names[count] = "-";
        for(int i = 0; i < 3; i++)
        {
            DisplayItem item;
            (item = new DisplayItem(0, -1, names)).textIndex = (short)i;
            item.strings = nameLabels;
            item.initialAnchor = 0;
            item.defaultAnchor = 1;
            item.setIndex(count);
            this.teamMenu.items.addElement(item);
        }

        this.teamMenu.leftCommand = null;
        this.teamMenu.reset();
    }

    /**
     * The in-game variant leaves out the language toggle. Both variants share one back item, so
     * onMenuAction picks the destination by whether a game is running.
     */
    private ItemList buildSettingsMenu(boolean inGame)
    {
        ItemList menu = createPanel();
        menu.flags |= 0x10001;
        menu.addItem(this.soundItem);
        if(!inGame && localeCount > 1)
        {
            menu.addItem(this.languageItem);
            menu.flags |= 0x40;
        }
        menu.addItem(this.tutorialItem);
        if(this.settingsBackItem == null)
            this.settingsBackItem = new DisplayItem(0, 5);
        menu.rightCommand = this.settingsBackItem;
        menu.listener = this;
        menu.reset();
        return menu;
    }

    /**
     * Copies the current locale, volume and tutorial flag into the toggles so they show live
     * values when settings open.
     */
    private void syncSettings()
    {
        if(this.languageItem != null)
            this.languageItem.setIndex(selectedLocale);
        this.soundItem.setIndex(SoundManager.getVolumeLevel());
        this.tutorialItem.setIndex(GMIDlet.hasFlag(64));
    }

    /**
     * Reads the layouts written by onSaveState; a null stream leaves everything as it is. Record 0
     * holds flags, locale, volume, active slot and three names. Record 1 holds, per table, a count
     * followed by that many name and score pairs. Records 2 to 4 each hold all three levels'
     * progress for one profile.
     */
    public final void onLoadState(int record, DataInputStream in) throws Exception
    {
        if(in == null)
            return;
        switch(record)
        {
        case 0:
            GMIDlet.flagMask = in.readByte();
            selectedLocale = in.readByte();
            this.musicVolume = in.readByte();
            this.selectedNameIndex = in.readUnsignedByte();
            for(int i = 0; i < 3; i++)
                this.playerNames[i] = in.readUTF();

            return;

        case 1:
            for(int i = 0; i < 3; i++)
            {
                short count = in.readShort();
                // Only the stored rows are replaced; the lower ranks keep the defaults from
                // buildTables.
                for(int j = 0; j < count; j++)
                {
                    highScoreNames[i][j] = in.readUTF();
                    highScoreValues[i][j] = in.readInt();
                    highScoreTexts[i][j] = Integer.toString(1 * Math.abs(highScoreValues[i][j]));
                }

            }

            break;

        case 2:
        case 3:
        case 4:
            for(int i = 0; i < 3; i++)
            {
                // Read unsigned, matching the short and byte written by onSaveState, so values
                // 0..65535 and 0..255 round-trip.
                levelStars[i] = in.readUnsignedShort();
                levelTotalScore[i] = in.readInt();
                levelCharacter[i] = in.readUnsignedByte();
                levelBestStage[i] = in.readInt();
                levelUnlocked[i] = in.readInt();
                for(int j = 0; j < 6; j++)
                    levelStats[i][j] = in.readInt();

            }

            return;

        default:
            break;
        }
    }

    /**
     * Mirrors onLoadState field for field; the two must change together or older saves will
     * misread.
     */
    public final void onSaveState(int record, DataOutputStream out) throws Exception
    {
        switch(record)
        {
        case 0:
            out.writeByte(GMIDlet.flagMask);
            out.writeByte(selectedLocale);
            // Saves the sound manager's current volume rather than musicVolume, so the level in
            // use is what gets restored.
            out.writeByte(SoundManager.getVolumeLevel());
            out.writeByte(this.selectedNameIndex);
            for(int i = 0; i < 3; i++)
            {
                String name;
                // A null name is written as the default word plus slot number; an empty name from
                // a deleted slot is written as empty.
                if((name = this.playerNames[i]) == null)
                    name = new StringBuffer().append(messages[49]).append(i).toString();
                out.writeUTF(name);
            }

            return;

        case 1:
            for(int i = 0; i < 3; i++)
            {
                int count = 0;
                // Counts leading positive scores only: values [50, 0, 30] store a count of 1, and
                // the third row is lost on reload.
                for(int j = 0; j < 3 && highScoreValues[i][j] > 0; j++)
                    count++;

                out.writeShort(count);
                for(int j = 0; j < count; j++)
                {
                    out.writeUTF(highScoreNames[i][j]);
                    out.writeInt(highScoreValues[i][j]);
                }

            }

            break;

        case 2:
        case 3:
        case 4:
            for(int i = 0; i < 3; i++)
            {
                out.writeShort(levelStars[i]);
                out.writeInt(levelTotalScore[i]);
                out.writeByte(levelCharacter[i]);
                out.writeInt(levelBestStage[i]);
                out.writeInt(levelUnlocked[i]);
                for(int j = 0; j < 6; j++)
                    out.writeInt(levelStats[i][j]);

            }

            return;

        default:
            break;
        }
    }

    /**
     * Merges both label tables from the stream, in this order. It drops messageScreen and the name
     * entry prompt so they are rebuilt with the new text, and recaptions the team rows.
     */
    public final void onReadResources(DataInputStream in) throws Exception
    {
        labels = mergeMessages(labels, in);
        extraLabels = mergeMessages(extraLabels, in);
        this.messageScreen = null;
        if(this.nameEntryScreen != null)
            this.nameEntryScreen.items.removeAllElements();
        for(int i = 0; i < 3; i++)
            nameLabels[i] = new StringBuffer().append(messages[47]).append(" ").append(i + 1).toString();

    }

    public final void onReadData(DataInputStream in) throws Exception
    {
        GameLoop.loadData(in);
    }

    public final void layoutMenu(ItemList menu)
    {
        // Fixes the panel's limit at the list's own height before laying it out.
        menu.fixedLimit = menu.height;
        menu.reset();
    }

    /**
     * Paints the area below the map in the fill color when the screen is taller than the map. The
     * tiles are scrolled by backgroundScroll modulo backgroundWidth; with a width of 100, a scroll
     * of 250 paints from x 50. The sprites receive the unwrapped counter.
     */
    public static final void drawBackground(boolean advance, boolean flag)
    {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
        int rest;
        if((rest = screenHeight - (backgroundMap.mapPixelHeight - 0)) > 0)
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, backgroundMap.mapPixelHeight - 0, screenWidth, rest);
        }
        int scroll = backgroundScroll % backgroundWidth;
        backgroundMap.scrollTo(scroll, 0);
        backgroundMap.paintView(scroll, 0);
        backgroundMap.paintSpritesInColumn(backgroundScroll, 0, 0, 4000);
        if(advance)
            backgroundScroll++;
    }

    public final void paintBackground(ItemList menu, boolean flag)
    {
        Graphics graphics = GMIDlet.graphics;
        int flags;
        // Lists with any of bits 0x38 get a moving backdrop: the running game's next frame when a
        // game exists, otherwise the scrolling background. A panel is then drawn around the list.
        if(((flags = menu.flags) & 0x38) != 0)
        {
            if(currentScreen != null)
            {
                // Calling update here advances the game while its menu is open.
                currentScreen.update();
                currentScreen.draw();
            } else
            {
                drawBackground(true, false);
            }
            int top = menu.offsetY - 2;
            int width = menu.width;
            int bottom = menu.fixedLimit + 2;
            GameLoop.drawPanel((screenWidth - width) / 2, top, width, bottom, -1);
        }
        if((flags & 1) != 0)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Lists with bit 1 also get the title image centered at the top.
            graphics.drawImage(GMIDlet.altImages[0], screenWidth / 2, 7, 17);
        }
    }

    public final void drawMenu(ItemList menu)
    {
        // Counted before the null check so blink timing keeps running even with no menu.
        drawCount++;
        if(menu == null)
            return;
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        // Scene, ceremony and character screens are drawn entirely here and return before the
        // superclass list drawing.
        if(menu == this.sceneBrowserScreen)
        {
            drawBackground(false, true);
            GameLoop.drawDialog();
            MathUtil.drawSoftKeys(messages[6], messages[39]);
            return;
        }
        if(menu == this.finaleScreen)
        {
            this.drawCeremony();
            return;
        }
        if(menu == this.sceneScreen)
        {
            drawBackground(false, true);
            GameLoop.drawDialog();
            MathUtil.drawSoftKeys(messages[32], GameLoop.skippable ? messages[55] : null);
            return;
        }
        if(menu == this.characterScreen)
        {
            this.drawLevelSelect();
            MathUtil.drawSoftKeys(menu.leftLabel, menu.rightLabel);
            return;
        }
        super.drawMenu(menu);
        if(menu == this.gameSelectMenu)
        {
            int top = menu.offsetY - 2;
            int bottom = menu.fixedLimit + 2;
            int gap = BitmapFont.getAdvance(2);
            // Two lines at the bottom of the game-select panel, the caption and the active
            // player's name, anchored BOTTOM|HCENTER (33) one line apart.
            int y = top + (bottom - gap);
            BitmapFont.drawString(2, labels[47], screenWidth / 2, y, 33);
            BitmapFont.drawString(2, this.playerNames[this.selectedNameIndex], screenWidth / 2, y + gap, 33);
            return;
        }
        if(menu == this.highScoreMenu)
        {
            this.drawScoreTable();
            return;
        }
        if(menu == this.nameEntryScreen)
        {
            MultiTapEntry.paint(this.nameEntryScreen);
            MultiTapEntry.paintInput();
            return;
        }
    }

    /**
     * Draws the title, then each rank with the name left-aligned at the panel's left edge and the
     * score right-aligned at its right edge. Drawing stops at the first empty rank.
     */
    private void drawScoreTable()
    {
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        int top = super.screen.offsetY - 2;
        int width = super.screen.width;
        int x = (screenWidth - width) / 2;
        int titleY = top;
        BitmapFont.drawString(1, messages[33], screenWidth / 2, titleY, 17);
        int y = titleY + (BitmapFont.getAdvance(1) + 2);
        int nameX = x;
        int valueX = x + width;
        int lineH = BitmapFont.getAdvance(0) + 2;
        for(int row = 0; row < 3; row++)
        {
            String name = highScoreNames[this.scoreTableIndex][row];
            String value = highScoreTexts[this.scoreTableIndex][row];
            if(name == null)
                break;
            if(value == null)
                return;
            BitmapFont.drawString(0, name, nameX, y, 20);
            BitmapFont.drawString(0, value, valueX, y, 24);
            y += lineH;
        }

    }

    /**
     * Finds the first rank whose score is not above the new one, so ties go above the older entry.
     * It shifts the lower ranks down, dropping the last, and writes the active player's name. With
     * [50, 40, 30] and a score of 40, it returns 1 and the table becomes [50, 40 new, 40].
     */
    private int insertScore(int score)
    {
        if(score <= 0)
            return -1;
        for(int i = 0; i < 3; i++)
            if(score >= Math.abs(highScoreValues[this.scoreTableIndex][i]))
            {
                if(i != 2)
                {
                    System.arraycopy(highScoreNames[this.scoreTableIndex], i, highScoreNames[this.scoreTableIndex], i + 1, 3 - i - 1);
                    System.arraycopy(highScoreValues[this.scoreTableIndex], i, highScoreValues[this.scoreTableIndex], i + 1, 3 - i - 1);
                    System.arraycopy(highScoreTexts[this.scoreTableIndex], i, highScoreTexts[this.scoreTableIndex], i + 1, 3 - i - 1);
                }
                String name = this.playerNames[this.selectedNameIndex];
                highScoreNames[this.scoreTableIndex][i] = name;
                highScoreValues[this.scoreTableIndex][i] = score;
                highScoreTexts[this.scoreTableIndex][i] = Integer.toString(1 * score);
                return i;
            }

        return -1;
    }

    public final void paintLoading()
    {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        String text = messages[16];
        BitmapFont.drawString(1, text, 1, screenHeight - 1, 36);
    }

    /**
     * Keys go to the scene until it reports that it has finished. The cast is then released, and
     * either the queued menu opens or the scene's left command runs. Name entry consumes keys
     * until the entry is done, and only then does the superclass act on the soft keys.
     */
    public final void dispatchKey(ItemList menu, int key)
    {
        if(menu == this.sceneScreen)
        {
            if(GameLoop.handleInput(key))
                return;
            GameLoop.releaseCast();
            if(this.afterSceneMenu != null)
            {
                super.setMenu(this.afterSceneMenu);
                return;
            }
            this.onMenuAction(this.sceneScreen.leftCommand, this.sceneScreen);
            return;
        }
        if(menu == this.finaleScreen)
        {
            this.handleCeremonyKey(key);
            return;
        }
        if(menu == this.characterScreen && this.handleSelectKey(key))
            return;
        if(menu == this.sceneBrowserScreen && this.handleSoftKey(key))
            return;
        if(menu == this.nameEntryScreen)
        {
            MultiTapEntry.onKey(key);
            if(MultiTapEntry.done)
                super.dispatchKey(menu, key);
            return;
        }
        super.dispatchKey(menu, key);
    }

    /**
     * Key code slot 11 leaves the browser for the start menu. Slots 2 and 3 step back and forward
     * through the scene kinds, clamped to the list. A finished scene is treated as a forward step.
     */
    private boolean handleSoftKey(int key)
    {
        if(key == GMIDlet.keyCodes[11])
        {
            GameLoop.startScene(-1);
            super.setMenu(super.startMenu);
            return true;
        }
        int last = GameLoop.sceneKinds.length - 1;
        int cmd = keyToSlot(key);
        // When the scene has finished, any key moves on to the next one
        if(!GameLoop.handleInput(key))
            cmd = 3;
        switch(cmd)
        {
        case 2:
            this.sceneBrowserIndex = MathUtil.clamp(this.sceneBrowserIndex - 1, 0, last);
            GameLoop.startScene(this.sceneBrowserIndex);
            return true;

        case 3:
            this.sceneBrowserIndex = MathUtil.clamp(this.sceneBrowserIndex + 1, 0, last);
            GameLoop.startScene(this.sceneBrowserIndex);
            return true;

        default:
            return false;
        }
    }

    /**
     * Splits the width into one column per character and draws each sprite at its column center; a
     * width of 176 with two characters gives centers 44 and 132. The selected character uses its
     * selected animation and font 1, and its label blinks with drawCount.
     */
    private void drawLevelSelect()
    {
        drawBackground(false, true);
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        int cx = screenWidth / 2;
        BitmapFont.drawString(0, labels[42], cx, 2, 17);
        int count = this.characters.length / 4;
        int slotW;
        int step = (slotW = screenWidth / count) / 2;
        int y;
        // Sprites stand one font line plus an eighth of the screen above the bottom, with labels 4
        // pixels lower.
        int bottomY = (y = screenHeight - screenHeight / 8 - BitmapFont.getAdvance(0)) + 4;
        for(int i = 0; i < count; i++)
        {
            int selected = this.selectedCharacter == i ? 1 : 0;
            int label = this.characters[4 * i + 0];
            int sprite = this.characters[4 * i + 1];
            int normalFrame = this.characters[4 * i + 2];
            int selFrame = this.characters[4 * i + 3];
            int style = 0;
            int frame = normalFrame;
            if(selected != 0)
            {
                style = 1;
                frame = selFrame;
            }
            Sprite item;
            (item = GameLoop.getItem(sprite)).setAnimation(frame);
            item.update();
            item.draw(step, y);
            if(selected == 0 || (drawCount & 4) != 0)
                BitmapFont.drawString(style, labels[label], step, bottomY, 17);
            step += slotW;
        }

    }

    /**
     * Left and right move the selection, clamped to 0..count-1; other keys return false so the
     * superclass handles them.
     */
    private boolean handleSelectKey(int key)
    {
        int last = this.characters.length / 4 - 1;
        switch(keyToSlot(key))
        {
        case 2:
            this.selectedCharacter = Math.max(this.selectedCharacter - 1, 0);
            return true;

        case 3:
            this.selectedCharacter = Math.min(this.selectedCharacter + 1, last);
            return true;

        default:
            return false;
        }
    }

    private void buildStageList()
    {
        // Offers stages up to one past the best reached, capped at the stage count: a best of 3 in
        // a game of 10 stages gives 4 rows. The rows are rebuilt only when that count changes.
        int count = Math.min(levelBestStage[currentLevel] + 1, getStageCount());
        if(this.stageMenu.items.size() != count)
        {
            this.stageMenu.items.removeAllElements();
            for(int i = 0; i < count; i++)
            {
                DisplayItem item = createLabel(new StringBuffer().append(messages[54]).append(" ").append(i + 1).toString());
                this.stageMenu.items.addElement(item);
            }

        }
        this.stageMenu.selectedIndex = this.stageIndex;
        this.stageMenu.reset();
    }

    /**
     * Stage counts come from the game loop's map tables, and unknown levels report 0.
     */
    public static final int getStageCount()
    {
        switch(currentLevel)
        {
        case 1:
            return GameLoop.hillBackMaps.length;

        case 2:
            return GameLoop.channelMaps.length;

        default:
            return 0;
        }
    }

    /**
     * Orders competitors by their stats counters and reverses the result, taking the first three
     * as the podium. The player's place is found by matching the first competitor-table value
     * against the label of the player's story character, and each podium slot is mapped to a
     * competitorSprites row. The podium scene is then picked by the parity of the winner's row,
     * and the ceremony sprites are loaded.
     */
    private void startCeremony()
    {
        for(int i = 0; i < standingOrder.length; i++)
            standingOrder[i] = i;

        int[] counts = levelStats[currentLevel];
        MathUtil.sortByKeys(standingOrder, counts, 6);
        MathUtil.reverse(standingOrder, 6);
        int character = levelCharacter[currentLevel];
        int target = 0;
        int[] table = null;
        switch(currentLevel)
        {
        case 1:
            target = jumpCharacters[4 * character + 0];
            table = LevelScene.competitorTable;
            break;

        case 2:
            target = channelCharacters[4 * character + 0];
            table = PlayScreen.competitorTable;
            break;

        default:
            break;
        }
        // 5 marks "not on the podium" unless the loop below finds the player's value among the top
        // three.
        playerPlace = 5;
        for(int i = 0; i < 3; i++)
        {
            int value;
            if((value = table[3 * standingOrder[i] + 0]) == target)
                playerPlace = i;
            for(int j = 0; j < 6; j++)
                if(value == competitorSprites[3 * j])
                {
                    podiumRows[i] = j;
                    break;
                }

        }

        ceremonyState = 0;
        podiumVariant = 1 - (podiumRows[0] & 1);
        GameLoop.startScene(GameLoop.findScene(currentLevel, 99, podiumVariant));
        GameLoop.skippable = false;
        super.showLoading();
        GameLoop.setSpriteReferences(ceremonySpriteIds, true);
        Sprite.loadPendingImages();
    }

    private void stopCeremony()
    {
        GameLoop.setSpriteReferences(ceremonySpriteIds, false);
        Sprite.loadPendingImages();
    }

    private void handleCeremonyKey(int key)
    {
        switch(ceremonyState)
        {
        case 0:
        {
            // Character 0 gives winner scene variant 3 and character 1 gives variant 2.
            int delta = 1 - levelCharacter[currentLevel];
            // When the podium scene ends, a first place plays the winner scene; any other place
            // ends the ceremony.
            if(!GameLoop.handleInput(key))
            {
                if(playerPlace == 0)
                {
                    GameLoop.startScene(GameLoop.findScene(currentLevel, 99, 2 + delta));
                    GameLoop.skippable = false;
                    ceremonyState = 1;
                    break;
                }
                ceremonyState = 3;
            }
            break;
        }

        case 1:
            if(!GameLoop.handleInput(key))
                ceremonyState = 3;
            break;

        case 2:
            if(!GameLoop.handleInput(key))
                ceremonyState = 3;
            break;

        default:
            break;
        }
        if(ceremonyState == 3)
        {
            // Releases the ceremony sprites taken in startCeremony before returning to the start
            // menu.
            this.stopCeremony();
            super.setMenu(super.startMenu);
        }
    }

    private void drawCeremony()
    {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
        drawBackground(false, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameLoop.drawDialog();
        MathUtil.drawSoftKeys(messages[32], GameLoop.skippable ? messages[55] : null);
    }

    /**
     * Returns the game screen for the current level, or null for any other level.
     */
    public final GameLoop createScreen()
    {
        GameLoop screen = null;
        switch(currentLevel)
        {
        case 1:
            screen = new LevelScene();
            break;

        case 2:
            screen = new PlayScreen();
            break;

        default:
            break;
        }
        return screen;
    }

    /**
     * Paints the loading screen before the superclass starts the game.
     */
    public final void enterGame()
    {
        super.showLoading();
        super.enterGame();
    }

    /**
     * In story mode it marks the level as started. A won stage (exit code 1) advances progress and
     * the best stage, adds the bonus to the total, offers the total to the high-score table and
     * adds place points to the stats. After the superclass leaves the game, only the records that
     * changed are saved, and the next menu is chosen by exit code and mode.
     */
    public final void leaveGame()
    {
        int saved = 0;
        int changed = 0;
        if(playMode == 3)
        {
            if(levelUnlocked[currentLevel] == 0)
            {
                changed = 1;
                levelUnlocked[currentLevel] = 1;
            }
            if(GameLoop.exitCode == 1)
            {
                changed = 1;
                levelStars[currentLevel]++;
                levelBestStage[currentLevel] = Math.max(levelBestStage[currentLevel], levelStars[currentLevel]);
                this.scoreTableIndex = currentLevel;
                levelTotalScore[currentLevel] += GameLoop.scoreBonus;
                saved = this.insertScore(levelTotalScore[currentLevel]) != -1 ? 1 : 0;
                for(int i = 0; i < 6; i++)
                {
                    // choiceOrder[i] is the competitor that finished i-th, and placePoints(i)
                    // gives that place's points.
                    int key = GameLoop.choiceOrder[i];
                    levelStats[currentLevel][key] += GameLoop.placePoints(i);
                }

            }
        }
        super.leaveGame();
        if(saved != 0 || changed != 0)
        {
            if(saved != 0)
                super.saveState(1);
            if(changed != 0)
                super.saveState(2 + this.selectedNameIndex);
        }
        if(GameLoop.exitCode == 3)
        {
            super.setMenu(super.startMenu);
            return;
        }
        if(playMode == 1)
        {
            this.stageMenu.rightCommand = this.backToStartItem;
            super.setMenu(this.stageMenu);
            return;
        }
        // Passing the last story stage opens the ceremony.
        if((playMode == 3 && levelStars[currentLevel] >= getStageCount() ? 1 : 0) != 0)
        {
            this.startCeremony();
            super.setMenu(this.finaleScreen);
            return;
        }
        if(playMode == 3)
        {
            // Continue re-enters the story at the current progress. After a loss that is the same
            // stage again, and the demo limit check applies.
            this.onMenuAction(this.continueStoryItem, this.storyMenu);
            return;
        }
        super.setMenu(super.startMenu);
    }

    /**
     * With a localized link, shows the notice with a button that opens it plus a back button;
     * without one, only the back button.
     */
    private void showNotice(DisplayItem source, DisplayItem other)
    {
        String link = demoUrls[selectedLocale];
        String text = demoMessages[selectedLocale];
        if(link != null)
        {
            if(this.upsellItem == null)
                this.upsellItem = createChoice(32, messages);
            this.pendingUrl = link;
            this.messageScreen = super.createButtonMenu(text, this.upsellItem, this.backToMainItem);
            super.setMenu(this.messageScreen);
            return;
        }
        super.setMenu(super.createButtonMenu(text, null, this.backToMainItem));
    }

    public final void onStart()
    {
        this.splashImage = null;
    }

    /**
     * Splash sequence polled until it returns true. Step 0 loads the image, step 1 holds it for
     * 4000 ms, and step 2 adds a progress step and repaints on each poll for another 4000 ms.
     */
    public final boolean pollReady()
    {
        int elapsed = timeMillis() - this.animStartTime;
        switch(this.splashState)
        {
        case 0:
            this.splashState = 1;
            this.splashImage = MathUtil.loadImage("/br");
            forceRepaint();
            this.animStartTime = timeMillis();
            return false;

        case 1:
            if(elapsed > 4000)
            {
                this.splashState = 2;
                this.animStartTime = timeMillis();
            }
            return false;

        case 2:
            progressSteps++;
            forceRepaint();
            if(elapsed > 4000)
                return true;
            return false;

        default:
            return true;
        }
    }

    /**
     * Does nothing until the splash image is loaded. Step 1 paints a white screen with the image
     * centered (anchor 3, HCENTER|VCENTER). Step 2 draws a bar 80% of the screen wide that fills
     * after 20 polls; for example, a width of 176 gives a bar of 140 that is 70 full after 10
     * polls.
     */
    public final void onInit()
    {
        if(this.splashImage == null)
            return;
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
        switch(this.splashState)
        {
        case 1:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, 3);
            return;

        case 2:
        {
            int barW;
            int fill = Math.min(barW = 80 * screenWidth / 100, barW * progressSteps / 20);
            drawProgressBar(screenWidth / 2, screenHeight - 4, barW, fill);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Centers a four-row bar on x with its top six pixels above y, over a black border one pixel
     * wider on each side. Each row draws its filled part and its unfilled part in their own
     * colors: width 100 with fill 30 fills x..x+29 and shades x+30..x+99. A fill of 1 or less
     * draws no filled part.
     */
    public static final void drawProgressBar(int x, int y, int width, int fill)
    {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
        x -= (width + 2) / 2;
        y -= 6;
        graphics.setColor(0);
        graphics.fillRect(x - 1, y - 1, width + 2, 6);
        for(int i = 0; i < 4; i++)
        {
            if(fill > 1)
            {
                graphics.setColor(progressColors[i]);
                graphics.drawLine(x, y, x + fill - 1, y);
            }
            if(fill < width)
            {
                graphics.setColor(progressShadowColors[i]);
                graphics.drawLine(x + fill, y, x + width - 1, y);
            }
            y++;
        }

    }

    /**
     * Adds or releases one sprite reference per character in the current table; onMenuShow and
     * onMenuHide pair the calls so the counts stay balanced.
     */
    private void referenceCharacters(boolean add)
    {
        int count = this.characters.length / 4;
        for(int i = 0; i < count; i++)
        {
            int sprite = this.characters[4 * i + 1];
            if(add)
                Sprite.addReference(sprite);
            else
                Sprite.releaseReference(sprite);
        }

    }

    public final void onMenuShow(ItemList menu)
    {
        if(menu == this.characterScreen)
        {
            // Loads the character sprites while the loading screen shows, before character select
            // is first drawn.
            super.showLoading();
            this.referenceCharacters(true);
            Sprite.loadPendingImages();
        }
    }

    public final void onMenuHide(ItemList menu)
    {
        if(menu == this.characterScreen)
            this.referenceCharacters(false);
    }
}
