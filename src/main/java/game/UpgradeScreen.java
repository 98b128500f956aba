/*
 * Drives the menu side of the game: it builds the home, pause, mode, career-slot, settings,
 * dialog, results and reward menus, and routes every selection through handleItem by comparing the
 * chosen item with fields created in createHomeScreen, so that method must run before any other
 * menu code. Progress for four slots is kept in parallel static arrays indexed by selectedSlot.
 * readProgress and writeProgress persist those arrays, and closeScene updates them after a run.
 * createScene turns the chosen slot into a game scene and swaps sprite sets through
 * selectSpriteSet. paintBackground and paintScreen draw the backdrop, falling particles, the
 * pointer sprite and the previews under each menu.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public final class UpgradeScreen extends MainCanvas
{
	/**
	 * Choice text ids handed to the scroll toggle's constructor in createHomeScreen; the chosen
	 * index is written to flag 0x20.
	 */
	private static final int scrollChoiceTexts[] = {8, 7};

	private int soundChoiceTexts[] = new int[] {8, 7};
	private static final int vibrationChoiceTexts[] = {16, 17};

	private FormItem gridGameItem;
	private FormItem stackGameItem;
	private FormItem fightGameItem;
	private FormItem allGamesItem;
	private FormItem exitItem;
	private FormItem aboutItem;
	private FormItem helpItem;
	private FormItem recordsItem;
	private FormItem playAgainItem;
	private FormItem backItem;
	private FormItem continueItem;
	private FormItem continueMenuItem;
	private Menu levelMenu;
	private FormItem practiceItem;
	private FormItem quickPlayItem;
	private FormItem careerItem;
	private FormItem marathonItem;
	private Menu slotMenu;
	private FormItem newGameItem;
	private FormItem confirmNewGameItem;
	private FormItem continueSlotItem;
	private FormItem statsItem;
	private FormItem slotBackItem;
	private FormItem slotDoneItem;
	private FormItem quitItem;
	private FormItem resumeItem;
	private FormItem confirmQuitItem;
	private FormItem confirmExitItem;
	private FormItem confirmLinkItem;
	private FormItem optionsItem;
	private FormItem savedItem;
	private FormItem soundToggleItem;
	private FormItem vibrationToggleItem;
	private FormItem musicToggleItem;
	private FormItem languageToggleItem;
	private FormItem scrollToggleItem;
	private Menu statsMenu;
	private Menu rewardMenu;
	private Menu slotsMenu;
	private FormItem rewardItem;
	private FormItem shareItem;
	private Menu dialogMenu;
	private FormItem linkItem;
	private FormItem linkDialogItem;
	private FormItem levelInfoItem;
	private FormItem demoLinkItem;

	private boolean settingsChanged;
	private boolean bonusUnlocked;

	public static String strings[];
	public static String levelNames[];
	public static String hintStrings[];
	public static String tipStrings[];
	public static String messageStrings[];

	public static int selectedSlot;
	public static int gameMode;

	private int volumeLevel = 1;
	/**
	 * Per-slot arrays, indexed 0..3: slots 0 to 2 each map to one game type in createScene, and
	 * slot 3 mixes all three. slotMedals keeps one 8-bit count per rank (rank r in byte r), and
	 * slotRanks is packed by updateRankStats.
	 */
	public static int slotHintFlags[] = new int[4];
	public static int slotLevels[] = new int[4];
	public static int slotStarted[] = new int[4];
	public static int slotTotals[] = new int[4];
	public static int slotMedals[] = new int[4];
	public static int slotRanks[] = new int[4];

	private Image backgroundImage;
	private Sprite particleSprite;
	private Sprite pointerSprite;
	private Sprite previewSprite;
	private Sprite rewardSprite;
	private Sprite starSprite;

	private int menuX;
	private int pointerHalfWidth;
	private int previewX;
	private int previewY;

	private String pendingUrl;
	private boolean savedScrollEnabled;
	/**
	 * Pool of 15 falling particles. A positive particleLife marks a live slot and is also its fall
	 * speed in pixels per frame. freeParticleSlots is a stack of free indices, and
	 * freeParticleCount is its size.
	 */
	private int particleX[] = new int[15];
	private int particleY[] = new int[15];
	private int particleFrame[] = new int[15];
	private int particleLife[] = new int[15];
	private int particleTimer;
	private int freeParticleSlots[] = new int[15];
	private int freeParticleCount;
	private int spriteSet;

	public UpgradeScreen()
	{
		// Flag 0x20 (32) is the one the scroll toggle writes and createScene reads, so scrolling
		// starts enabled.
		GMIDlet.setFlag(0x20, 1);
		SoundPlayer.soundEnabled = false;
	}

	private void initHome()
	{
		// Slots are zeroed before loadProgress, so any slot it does not fill starts empty.
		resetSlot(0);
		resetSlot(1);
		resetSlot(2);
		resetSlot(3);
		loadProgress();
		// The first call moves spriteSet from 0 to 1, which loads the menu sprites and flushes
		// their images.
		selectSpriteSet(1, true);
		backgroundImage = GMIDlet.images[0];
		starSprite = GameScene.getPanel(42);
		starSprite.setAnimation(0, false);
		particleSprite = GameScene.getPanel(5);
		particleSprite.setAnimation(0, false);
		initParticles();
		pointerSprite = GameScene.getPanel(0);
		pointerSprite.looping = true;
		pointerSprite.centered = true;
		pointerSprite.setAnimation(0, false);
		// Half of the pointer's drawn width. Example: width 20 with left 8 gives 6.
		pointerHalfWidth = pointerSprite.getWidth() - pointerSprite.getLeft();
		pointerHalfWidth /= 2;
		previewSprite = GameScene.getPanel(1);
		selectPreview(0);
		int width = backgroundImage.getWidth();
		// Menus start after room for the pointer, shifted by the left margin of the centred
		// background. Example: screen 176, background 160, half width 6 gives 12 + 8 = 20.
		menuX = 2 * pointerHalfWidth + (MainCanvas.screenWidth - width) / 2;
		GameScene.init();
		GameScene.loadBackground(0);
	}

	private void selectPreview(int slot)
	{
		// A negative slot would give a negative remainder, so the animation is clamped to 0. Slots
		// 0, 1 and 2 map to animations 0, 1 and 2.
		int anim = Math.max(0, slot % 3);
		if(previewSprite.animation != anim)
		{
			previewSprite.speed = 1;
			// The frame is set before the size is read, so the bottom-right position uses the new
			// animation's dimensions.
			previewSprite.setFrame(anim, 0);
			int spriteWidth = previewSprite.getWidth();
			int spriteHeight = previewSprite.getHeight();
			previewX = MainCanvas.screenWidth - spriteWidth;
			previewY = MainCanvas.screenHeight - spriteHeight;
			previewSprite.setAnimation(anim, false);
		}
	}

	public final boolean handleCheat(int code, int length)
	{
		// kind 9 carries a level number as two decimal digits in the low bytes
		if((code >>> 8 * length - 8) == 9)
		{
			// The low bytes hold two digits, tens then units, and the result is a zero-based
			// level. Example with length 3: digits 1 and 2 give 10*1 + 2 - 1 = 11, clamped into
			// 0..count-1. With length 2 the tens byte reads as 0.
			int low = code & (1 << 8 * length - 8) - 1;
			slotLevels[selectedSlot] = MathUtil.clamp(10 * (low >> 8 & 0xff) + (low & 0xff) - 1, 0, getLevelCount(selectedSlot) - 1);
			return true;
		}
		if(length != 2)
		{
			return false;
		}
		// Any two-byte code counts as handled, even one that matches no case below.
		switch (code)
		{
			case 513:
			case 514:
			case 515:
			case 516:
			case 265:
			case 1284:
			case 2056:
			case 1286:
			case 1800:
			case 519:
			case 1030:
				// These codes reach the running scene only while the base state is 4.
				if(super.state == 4)
				{
					MainCanvas.scene.onKey(code);
				}
				break;

			case 1799:
				// Unlocks the bonus link once and puts it into the home menu at once.
				if(!bonusUnlocked && MainCanvas.bonusUrl != null)
				{
					bonusUnlocked = true;
					addLinkItem();
				}
				break;

			case 1289:
				// Jumps the current slot's progress to its last level.
				slotLevels[selectedSlot] = getLevelCount(selectedSlot) - 1;
				break;

			case 1285:
				deleteRecords(true, true);
				MathUtil.reset();
				break;

			default:
				break;
		}
		return true;
	}

	public static final int getLevelCount(int slot)
	{
		// Demo mode exposes a single level for every slot. A slot outside 0..3 gets 0, so callers
		// that subtract 1 get -1.
		if(MainCanvas.demoMode)
		{
			return 1;
		}
		int count = 0;
		switch (slot)
		{
			case 0:
				count = GameScene.frameIds.length;
				break;

			case 1:
				count = GameScene.animIds.length;
				break;

			case 2:
				count = GameScene.mobIds.length;
				break;

			case 3:
				// The mixed slot lasts as long as the longest of the three level lists.
				count = Math.max(GameScene.frameIds.length, Math.max(GameScene.animIds.length, GameScene.mobIds.length));
				break;

			default:
				break;
		}
		return count;
	}

	public final void handleItem(FormItem item, Menu menu)
	{
		if(item == null)
		{
			return;
		}
		// The language menu carries 0x1000 (createLanguageMenu sets it). Each of its items holds
		// its language index in value, so the choice is saved and the text and font are reloaded
		// before returning to the first screen.
		if((menu.flags & 0x1000) != 0)
		{
			MainCanvas.languageIndex = item.value;
			saveSettings();
			loadText();
			loadFont();
			setScreen(getFirstScreen());
			return;
		}
		if((menu.flags & 0x2000) != 0)
		{
			// A positive value turns sound on at the stored volume, forced to at least 1. Zero
			// turns it off.
			if(item.value > 0)
			{
				volumeLevel = Math.max(1, volumeLevel);
				setVolume(volumeLevel);
				return;
			}
			setVolume(0);
			return;
		}
		if(item == rewardItem)
		{
			setScreen(rewardMenu);
			return;
		}
		if(item == playAgainItem)
		{
			if(gameMode == 4)
			{
				// Marathon always restarts from the first level. Other modes replay
				// GameScene.itemIndex as it stands.
				GameScene.itemIndex = 0;
			}
			startGame();
			return;
		}
		if(item == practiceItem)
		{
			gameMode = 1;
			GameScene.itemIndex = Math.min(slotLevels[selectedSlot], getLevelCount(selectedSlot) - 1);
			GameScene.shownFlags = slotHintFlags[selectedSlot];
			startGame();
		}
		if(item == quickPlayItem)
		{
			gameMode = 2;
			// Picks any level up to the slot's progress, capped at the last valid index. Demo mode
			// always uses level 0.
			GameScene.itemIndex = MathUtil.randomInt(0, Math.min(slotLevels[selectedSlot], getLevelCount(selectedSlot) - 1));
			if(MainCanvas.demoMode)
			{
				GameScene.itemIndex = 0;
			}
			GameScene.shownFlags = slotHintFlags[selectedSlot];
			startGame();
		}
		if(item == marathonItem)
		{
			gameMode = 4;
			GameScene.itemIndex = 0;
			GameScene.shownFlags = slotHintFlags[selectedSlot];
			startGame();
		}
		if(item == careerItem)
		{
			gameMode = 3;
			buildSlotMenu();
			setScreen(slotMenu);
			return;
		}
		if(item == statsItem)
		{
			buildCareerStats();
			statsMenu.leftCommand = null;
			statsMenu.rightCommand = slotBackItem;
			setScreen(statsMenu);
			return;
		}
		// A slot that has never been started needs no overwrite confirmation, so the item is
		// treated as already confirmed.
		if(item == newGameItem && slotStarted[selectedSlot] == 0)
		{
			item = confirmNewGameItem;
		}
		if(item == confirmNewGameItem)
		{
			resetSlot(selectedSlot);
			buildSlotMenu();
			// Slots 0 to 2 first show a dialog with levelNames[2*slot] and a continue button. The
			// mixed slot falls through and starts at once.
			if(selectedSlot != 3)
			{
				String levelName = levelNames[0 + 2 * selectedSlot];
				setScreen(createButtonMenu(continueSlotItem, null, levelName));
				return;
			}
			item = continueSlotItem;
		}
		// Career play resumes at the slot's stored level, with its saved hint flags.
		if(item == continueSlotItem)
		{
			gameMode = 3;
			GameScene.shownFlags = slotHintFlags[selectedSlot];
			GameScene.itemIndex = slotLevels[selectedSlot];
			startGame();
			return;
		}
		if(item == newGameItem)
		{
			// A started slot asks first; the dialog's back button returns to slotMenu.
			setScreen(createButtonMenu(confirmNewGameItem, slotMenu, MainCanvas.texts[42]));
			return;
		}
		if(item == this.gridGameItem)
		{
			selectedSlot = 0;
			setScreen(levelMenu);
			return;
		}
		if(item == stackGameItem)
		{
			selectedSlot = 1;
			setScreen(levelMenu);
			return;
		}
		if(item == fightGameItem)
		{
			selectedSlot = 2;
			setScreen(levelMenu);
			return;
		}
		// The mixed slot skips the mode menu and offers only career play.
		if(item == allGamesItem)
		{
			selectedSlot = 3;
			buildSlotMenu();
			setScreen(slotMenu);
			return;
		}
		if(item == levelInfoItem)
		{
			setScreen(createLevelMenu());
			return;
		}
		if(item == linkDialogItem)
		{
			setScreen(createHelpMenu());
			return;
		}
		if(item == linkItem)
		{
			// The URL is held in pendingUrl until the confirmation dialog's left command is
			// chosen. dialogMenu is kept so that choice can be recognised below.
			pendingUrl = MainCanvas.bonusUrl;
			dialogMenu = createButtonMenu(confirmLinkItem, super.defaultScreen, strings[6]);
			setScreen(dialogMenu);
			return;
		}
		if(item == shareItem)
		{
			pendingUrl = MainCanvas.portalUrl;
			dialogMenu = createButtonMenu(confirmLinkItem, super.defaultScreen, MainCanvas.texts[25]);
			setScreen(dialogMenu);
			return;
		}
		// Also serves the demo dialog from closeScene, whose left command is demoLinkItem. Sound
		// is stopped before the platform request, and any exception is swallowed so the menu still
		// returns home.
		if(menu == dialogMenu && item == dialogMenu.leftCommand)
		{
			SoundPlayer.stopSound();
			try
			{
				WrapperMIDlet.getInstance().handlePlatformRequest(pendingUrl);
			}
			catch(Exception ignored)
			{
			}
			setScreen(super.defaultScreen);
			return;
		}
		if(item == recordsItem)
		{
			buildAllStats();
			setScreen(slotsMenu);
			return;
		}
		if(item == resumeItem)
		{
			resumeScene();
			return;
		}
		if(item == helpItem)
		{
			// Help and About go back to the pause menu when opened from it, and to the home menu
			// otherwise.
			setScreen(createHelpScreen(null, menu != super.secondaryScreen ? continueItem : continueMenuItem));
			return;
		}
		if(item == aboutItem)
		{
			setScreen(createAboutScreen(null, menu != super.secondaryScreen ? continueItem : continueMenuItem));
			return;
		}
		if(item == exitItem)
		{
			setScreen(createButtonMenu(this.confirmExitItem, super.defaultScreen, MainCanvas.texts[33]));
			return;
		}
		if(item == this.confirmExitItem)
		{
			gameOver();
			return;
		}
		if(item == quitItem)
		{
			setScreen(createButtonMenu(confirmQuitItem, super.secondaryScreen, MainCanvas.texts[11]));
			return;
		}
		if(item == confirmQuitItem)
		{
			// Stop request 3 makes closeScene return straight to the home menu without results.
			GameLoop.stopRequest = 3;
			closeScene();
			return;
		}
		if(item == optionsItem)
		{
			// Cleared when the settings open, so that only toggles which set it cause a save on
			// leaving.
			settingsChanged = false;
			setScreen(createSettingsMenu());
			return;
		}
		if(item == soundToggleItem)
		{
			settingsChanged = true;
			setVolume(soundToggleItem.index);
			return;
		}
		if(item == vibrationToggleItem)
		{
			settingsChanged = true;
			setVibration(vibrationToggleItem.index);
			return;
		}
		if(item == musicToggleItem)
		{
			// The music flag changes without setting settingsChanged, so on its own it does not
			// trigger saveSettings.
			GMIDlet.setFlag(4, musicToggleItem.index);
			return;
		}
		if(item == languageToggleItem)
		{
			settingsChanged = true;
			MainCanvas.languageIndex = (byte) languageToggleItem.index;
			loadText();
			loadFont();
			return;
		}
		if(item == scrollToggleItem)
		{
			settingsChanged = true;
			GMIDlet.setFlag(32, scrollToggleItem.index);
			boolean scrollOn = GMIDlet.testFlag(32) == 1;
			// Turning scrolling on from off wipes the hint flags of all four slots and of the
			// current scene.
			if(!GameScene.scrollEnabled && scrollOn)
			{
				for(int i = 0; i < 4; i++)
				{
					slotHintFlags[i] = 0;
				}
				GameScene.shownFlags = 0;
			}
			GameScene.scrollEnabled = scrollOn;
			GameScene.resetScroll();
			return;
		}
		if(item == savedItem)
		{
			// savedItem is the settings menu's right command. Leaving saves only if a tracked
			// toggle changed, then drops the item so createSettingsMenu builds a new one next
			// time.
			if(settingsChanged)
			{
				saveSettings();
			}
			savedItem = null;
			if(languageToggleItem != null)
			{
				languageToggleItem.offsetY = 0;
			}
		}
	}

	public final void handleCommand(Menu menu, FormItem itemA, FormItem itemB)
	{
		// In menus flagged 0x200, itemA moves right by 4 and itemB moves left by 4. When both are
		// the same item, as onScreenEnter passes them, the shifts cancel out.
		if((menu.flags & 0x200) != 0)
		{
			if(itemA != null)
			{
				itemA.offsetX += 4;
			}
			if(itemB != null)
			{
				itemB.offsetX -= 4;
			}
		}
		if(menu == levelMenu)
		{
			// In the mode menu, the newly selected item (itemB) queues its description text.
			// Marathon uses a separate string for slot 2.
			GameScene.resetScroll();
			if(itemB == practiceItem)
			{
				GameScene.queueText(strings[41]);
				return;
			}
			if(itemB == quickPlayItem)
			{
				GameScene.queueText(strings[19]);
				return;
			}
			if(itemB == marathonItem)
			{
				if(selectedSlot == 2)
				{
					GameScene.queueText(strings[21]);
					return;
				}
				GameScene.queueText(strings[18]);
				return;
			}
			if(itemB == careerItem)
			{
				GameScene.queueText(strings[20]);
			}
		}
	}

	public static final void drawArrows(Menu menu, boolean down, boolean up, boolean left, boolean right)
	{
		if(!down && !up && !left && !right)
		{
			return;
		}
		// Arrows are drawn from image 1 at half its width and height. Down sits at the bottom
		// centre with a 2 pixel margin, up sits one arrow plus 2 pixels above it, and left and
		// right sit at the edges at mid-height.
		int width = GMIDlet.getImageWidth(1) >> 1;
		int height = GMIDlet.getImageHeight(1) >> 1;
		int x = (MainCanvas.screenWidth - width) / 2;
		int y = MainCanvas.screenHeight - 2 - height;
		if(down)
		{
			GMIDlet.drawFrame(1, x, y, 1, 2, 0, 1);
		}
		int y2 = y - (2 + height);
		if(up)
		{
			GMIDlet.drawFrame(1, x, y2, 1, 2, 0, 0);
		}
		int y3 = (MainCanvas.screenHeight - height) / 2;
		if(left)
		{
			GMIDlet.drawFrame(1, 0, y3, 2, 1, 0, 0);
		}
		int x2 = MainCanvas.screenWidth - width;
		if(right)
		{
			GMIDlet.drawFrame(1, x2, y3, 2, 1, 1, 0);
		}
	}

	private void setVibration(int option)
	{
		// Repeating the current option does nothing. Otherwise the flag and the sound event offset
		// (0 or 4) are updated, and sound 0 plays as feedback only outside a game scene.
		if(option == GMIDlet.testFlag(0x40))
		{
			return;
		}
		GMIDlet.setFlag(0x40, option);
		SoundPlayer.eventOffset = option == 0 ? 0 : 4;
		if(SoundPlayer.soundEnabled && MainCanvas.scene == null)
		{
			SoundPlayer.playSound(0);
		}
	}

	private void setVolume(int option)
	{
		boolean wasEnabled = SoundPlayer.soundEnabled;
		SoundPlayer.setSoundOption(option);
		// Sound 0 plays only when sound goes from off to on outside a game scene.
		if(!wasEnabled && SoundPlayer.soundEnabled && MainCanvas.scene == null)
		{
			SoundPlayer.playSound(0);
		}
	}

	private void resetSlot(int slot)
	{
		slotHintFlags[slot] = 0;
		slotLevels[slot] = 0;
		slotStarted[slot] = 0;
		slotTotals[slot] = 0;
		slotMedals[slot] = 0;
		slotRanks[slot] = 0;
	}

	private void buildSlotMenu()
	{
		slotMenu.items.removeAllElements();
		int started = slotStarted[selectedSlot];
		int count = getLevelCount(selectedSlot);
		// Continue is offered only for a started slot whose progress has not yet passed its last
		// level.
		if(started != 0 && slotLevels[selectedSlot] < count)
		{
			slotMenu.addItem(continueSlotItem);
		}
		slotMenu.addItem(newGameItem);
		slotMenu.addItem(statsItem);
		slotMenu.updateSelection();
	}

	public final Menu getFirstScreen()
	{
		// The first screen is a sound menu that leads on to the default screen.
		return createSoundMenu(super.defaultScreen, 6);
	}

	public final Menu createHomeScreen()
	{
		initHome();
		Menu homeMenu = newMenuPage();
		// Flag 1 draws the background image, 0x200 enables the item shift in handleCommand, and
		// 0x4000 enables the preview sprite in paintBackground.
		homeMenu.flags |= 0x4201;
		gridGameItem = newMenuItem(0, 0);
		stackGameItem = newMenuItem(1, 0);
		fightGameItem = newMenuItem(2, 0);
		allGamesItem = newMenuItem(3, 0);
		optionsItem = newMenuItem(18, 1);
		recordsItem = newMenuItem(32, 1);
		aboutItem = newMenuItem(2, 1);
		helpItem = newMenuItem(3, 1);
		exitItem = newMenuItem(1, 2);
		gridGameItem.labels = strings;
		stackGameItem.labels = strings;
		fightGameItem.labels = strings;
		allGamesItem.labels = strings;
		soundToggleItem = new FormItem(0, soundChoiceTexts, null);
		soundToggleItem.titleId = 21;
		vibrationToggleItem = new FormItem(0, vibrationChoiceTexts, null);
		vibrationToggleItem.titleId = 15;
		vibrationToggleItem.labels = strings;
		// Each language gets a zero entry, so the toggle holds one index per language.
		if(MainCanvas.languageCount > 1)
		{
			int languageValues[] = new int[MainCanvas.languageCount];
			for(int i = 0; i < MainCanvas.languageCount; i++)
			{
				languageValues[i] = 0;
			}

			languageToggleItem = new FormItem(0, languageValues, null);
			languageToggleItem.titleId = 19;
		}
		scrollToggleItem = new FormItem(0, scrollChoiceTexts, null);
		scrollToggleItem.titleId = 23;
		resumeItem = new FormItem(0, 14);
		quitItem = new FormItem(0, 4);
		// The three confirm items return to the home menu, and backItem and continueItem do the
		// same.
		confirmQuitItem = new FormItem(0, 9, homeMenu);
		confirmExitItem = new FormItem(0, 9, homeMenu);
		confirmLinkItem = new FormItem(0, 9, homeMenu);
		backItem = new FormItem(3, 17, homeMenu);
		continueItem = new FormItem(3, 5, homeMenu);
		playAgainItem = new FormItem(0, 37);
		homeMenu.addItem(gridGameItem);
		homeMenu.addItem(stackGameItem);
		homeMenu.addItem(fightGameItem);
		homeMenu.addItem(allGamesItem);
		homeMenu.addItem(createSeparator(0, 4));
		homeMenu.addItem(recordsItem);
		homeMenu.addItem(optionsItem);
		homeMenu.addItem(aboutItem);
		homeMenu.addItem(helpItem);
		homeMenu.addItem(createSeparator(1, 4));
		if(MainCanvas.portalUrl != null)
		{
			shareItem = newMenuItem(24, 2);
			homeMenu.addItem(shareItem);
		}
		// The link item is created whenever a bonus URL exists but is shown only once unlocked.
		// Until then linkDialogItem stands in: closeScene uses it, and handleItem opens the help
		// dialog with it.
		if(MainCanvas.bonusUrl != null)
		{
			linkItem = newMenuItem(5, 2);
			linkItem.labels = strings;
			if(bonusUnlocked)
			{
				homeMenu.addItem(linkItem);
			}
			else
			{
				linkDialogItem = newMenuItem(31, 1);
			}
		}
		homeMenu.addItem(exitItem);
		homeMenu.offsetX = 25;
		homeMenu.updateSelection();
		// The pause menu shown while a scene is running.
		super.secondaryScreen = newMenuPage();
		super.secondaryScreen.flags |= 0x201;
		super.secondaryScreen.addItem(resumeItem);
		super.secondaryScreen.addItem(playAgainItem);
		super.secondaryScreen.addItem(optionsItem);
		super.secondaryScreen.addItem(aboutItem);
		super.secondaryScreen.addItem(quitItem);
		super.secondaryScreen.updateSelection();
		continueMenuItem = new FormItem(3, 5, super.secondaryScreen);
		practiceItem = newMenuItem(26, 1);
		quickPlayItem = newMenuItem(29, 1);
		careerItem = newMenuItem(30, 1);
		marathonItem = newMenuItem(27, 1);
		levelMenu = newMenuPage();
		levelMenu.flags |= 0x4200;
		levelMenu.flags |= 1;
		levelMenu.rightCommand = new FormItem(3, 5, homeMenu);
		levelMenu.addItem(quickPlayItem);
		levelMenu.addItem(careerItem);
		levelMenu.addItem(marathonItem);
		levelMenu.updateSelection();
		// The stats and reward menus get plain assignments for their flags, so they draw neither
		// the pointer (0x20) nor the background image (1).
		statsMenu = new Menu(MainCanvas.screenWidth - 4, MainCanvas.screenHeight, -1, -1);
		statsMenu.offsetX = 0;
		statsMenu.offsetY = 4;
		statsMenu.flags = 0x10;
		statsMenu.alignment = 0x11;
		statsMenu.listener = this;
		rewardItem = newMenuItem(31, 1);
		rewardMenu = new Menu(MainCanvas.screenWidth - 4, MainCanvas.screenHeight, -1, -1);
		rewardMenu.offsetX = 0;
		rewardMenu.offsetY = 16;
		rewardMenu.flags = 0x10;
		rewardMenu.alignment = 0x11;
		rewardMenu.listener = this;
		slotsMenu = new Menu(MainCanvas.screenWidth - 4, MainCanvas.screenHeight, -1, -1);
		// 0x4000 makes paintBackground draw the star sprite behind the records pages.
		slotsMenu.flags |= 0x4010;
		slotsMenu.offsetX = 0;
		slotsMenu.offsetY = 4;
		slotsMenu.alignment = 0x11;
		slotsMenu.listener = this;
		slotsMenu.rightCommand = continueItem;
		slotMenu = newMenuPage();
		slotMenu.flags |= 0x4000;
		slotMenu.flags |= 1;
		slotMenu.rightCommand = backItem;
		slotMenu.listener = this;
		continueSlotItem = newMenuItem(31, 1);
		newGameItem = newMenuItem(28, 1);
		confirmNewGameItem = newMenuItem(9, 1);
		statsItem = newMenuItem(32, 1);
		slotBackItem = new FormItem(3, 5, slotMenu);
		slotDoneItem = new FormItem(3, 31, slotMenu);
		levelInfoItem = newMenuItem(31, 1);
		return homeMenu;
	}

	private Menu newMenuPage()
	{
		// Full-screen menu at the pointer-adjusted x. Flag 0x20 makes paintScreen draw the pointer
		// beside the selected item.
		Menu menu = new Menu(MainCanvas.screenWidth, MainCanvas.screenHeight, -1, -1);
		menu.offsetX = menuX;
		menu.alignment = 20;
		menu.flags = 0x20;
		menu.listener = this;
		return menu;
	}

	private static FormItem newMenuItem(int textId, int style)
	{
		FormItem item = new FormItem(0, textId);
		// Fonts come in pairs: style s uses font 3+s normally and font s when selected.
		item.normalFont = (byte) (3 + style);
		item.selectedFont = (byte) (0 + style);
		return item;
	}

	private FormItem createSeparator(int type, int align)
	{
		// Types above 1 are capped, so the index is always 3 or 4. Alignment 4 pins the separator
		// to x 0, and any other value centres it by the width of that image.
		int fontIndex = 3 + Math.min(1, type);
		byte[] bytes = { (byte) fontIndex, 0 };
		FormItem item = new FormItem(4, 0, bytes);
		item.focusable = false;
		item.offsetY = 0;
		if(align == 4)
		{
			item.offsetX = 0;
		}
		else
		{
			int width = GMIDlet.images[fontIndex].getWidth();
			item.offsetX = (short) ((MainCanvas.screenWidth - width) / 2);
		}
		return item;
	}

	public final Menu createLanguageMenu()
	{
		Menu screen = new Menu(MainCanvas.screenWidth - 4, MainCanvas.screenHeight, -1, -1);
		screen.flags |= 0x1220;
		screen.alignment = 20;
		screen.offsetY = 8;
		screen.offsetX = MainCanvas.screenWidth / 8;
		int maxHeight = 0;
		for(int i = 0; i < MainCanvas.languageCount; i++)
		{
			try
			{
				Image image;
				FormItem item;
				// Each language shows its image when one loads and falls back to its code text
				// otherwise. A failure for one language only skips that entry.
				if((image = MainCanvas.loadImage(new StringBuffer().append("/lp__").append(MainCanvas.languageCodes[i]).toString())) != null)
				{
					maxHeight = Math.max(maxHeight, image.getHeight());
					item = screen.createItem(0, image, 0);
				}
				else
				{
					item = screen.createItem(0, MainCanvas.languageCodes[i], 0);
				}
				// handleItem reads this value as the language index.
				item.value = (byte) i;
			}
			catch(Exception ignored)
			{
			}
		}
		screen.leftCommand = new FormItem(4, null, MainCanvas.loadImage("lpok"));
		screen.listener = this;
		screen.updateSelection();
		return screen;
	}

	private Menu createButtonMenu(FormItem leftCommand, Menu backTarget, String text)
	{
		FormItem item = null;
		if(backTarget != null)
		{
			// Without a back target the dialog has no right command, so only the left command
			// closes it.
			item = new FormItem(3, 10, backTarget);
		}
		Menu dialog = createDialog(text, leftCommand, item);
		dialog.flags |= 1;
		return dialog;
	}

	private Menu createDialog(String text, FormItem leftCommand, FormItem rightCommand)
	{
		// Dialogs are centred on half the screen width, with the text as one item in font 6.
		Menu dialog = new Menu(MainCanvas.screenWidth - 8, MainCanvas.screenHeight, -1, -1);
		dialog.offsetX = MainCanvas.screenWidth >> 1;
		dialog.alignment = 17;
		dialog.createItem(2, text, 6);
		dialog.leftCommand = leftCommand;
		dialog.rightCommand = rightCommand;
		dialog.updateSelection();
		dialog.listener = this;
		return dialog;
	}

	private Menu createSettingsMenu() 
	{
		Menu settings = newMenuPage();
		settings.flags |= 1;
		soundToggleItem.setIndex(SoundPlayer.getSoundOption());
		settings.addItem(soundToggleItem);
		vibrationToggleItem.setIndex(GMIDlet.testFlag(0x40));
		settings.addItem(vibrationToggleItem);
		// Language can be changed only outside a game and only when more than one language exists.
		// Flag 0x40 marks that case.
		if(MainCanvas.scene == null && MainCanvas.languageCount > 1)
		{
			languageToggleItem.setIndex(MainCanvas.languageIndex);
			settings.addItem(languageToggleItem);
			settings.flags |= 0x40;
		}
		scrollToggleItem.setIndex(GMIDlet.testFlag(0x20));
		settings.addItem(scrollToggleItem);
		if(MainCanvas.scene == null)
		{
			// Back leads to the home menu outside a game and to the pause menu during one.
			savedItem = new FormItem(3, 5, super.defaultScreen);
		}
		else
		{
			savedItem = new FormItem(3, 5, super.secondaryScreen);
		}
		settings.rightCommand = savedItem;
		settings.listener = this;
		settings.updateSelection();
		return settings;
	}

	private Menu createLevelMenu()
	{
		// Uses the odd entry of the slot's pair of level names; confirmNewGameItem uses the even
		// one.
		return createDialog(levelNames[1 + 2 * selectedSlot], null, backItem);
	}

	private Menu createHelpMenu()
	{
		return createDialog(strings[4], null, backItem);
	}

	public final void readSettings(DataInputStream in) throws Exception
	{
		super.readSettings(in);
		// One extra byte follows the base settings. It is written from getSoundOption and read
		// back into volumeLevel, so both sides must stay in the same order.
		volumeLevel = in.readByte();
		SoundPlayer.eventOffset = GMIDlet.testFlag(0x40) == 0 ? 0 : 4;
	}

	public final void writeSettings(DataOutputStream out) throws Exception
	{
		super.writeSettings(out);
		out.writeByte(SoundPlayer.getSoundOption());
	}

	public final void readProgress(DataInputStream in) throws Exception
	{
		if(MainCanvas.demoMode)
		{
			return;
		}
		// Progress records begin with version byte 14. Any other value leaves the slots as they
		// were.
		if(in.readUnsignedByte() != 14)
		{
			return;
		}
		// The bonus stays locked without a bonus URL, whatever was stored.
		bonusUnlocked = in.readBoolean() && MainCanvas.bonusUrl != null;
		bonusUnlocked = bonusUnlocked && !MainCanvas.demoMode;
		for(int i = 0; i < 4; i++)
		{
			slotHintFlags[i] = in.readInt();
			// Each slot takes 22 bytes in the order written by writeProgress: int, unsigned short,
			// then four ints.
			slotLevels[i] = in.readUnsignedShort();
			slotStarted[i] = in.readInt();
			slotTotals[i] = in.readInt();
			slotMedals[i] = in.readInt();
			slotRanks[i] = in.readInt();
		}
	}

	public final void writeProgress(DataOutputStream out) throws Exception
	{
		out.writeByte(14);
		out.writeBoolean(bonusUnlocked);
		for(int i = 0; i < 4; i++)
		{
			out.writeInt(slotHintFlags[i]);
			// The level is stored as 16 bits, so values above 65535 do not survive a save.
			out.writeShort(slotLevels[i]);
			out.writeInt(slotStarted[i]);
			out.writeInt(slotTotals[i]);
			out.writeInt(slotMedals[i]);
			out.writeInt(slotRanks[i]);
		}
	}

	public final void readTexts(DataInputStream in) throws Exception
	{
		super.readTexts(in);
		// The string arrays are read in a fixed order that must match the stream. Dropping
		// dialogMenu means the link-confirmation branch in handleItem matches nothing until a new
		// dialog is built.
		levelNames = MainCanvas.readStringArray(levelNames, in);
		strings = MainCanvas.readStringArray(strings, in);
		hintStrings = MainCanvas.readStringArray(hintStrings, in);
		tipStrings = MainCanvas.readStringArray(tipStrings, in);
		messageStrings = MainCanvas.readStringArray(messageStrings, in);
		dialogMenu = null;
	}

	public final void readExtraData(DataInputStream in) throws Exception
	{
		GameScene.readData(in);
	}

	public final void onScreenEnter(Menu menu)
	{
		super.onScreenEnter(menu);
		if(menu == levelMenu || menu == slotMenu)
		{
			// The mode and slot menus force scrolling text on and remember the previous setting
			// for onScreenLeave. The text baseline sits above a line of font 0 and image 5.
			savedScrollEnabled = GameScene.scrollEnabled;
			GameScene.scrollEnabled = true;
			GameScene.resetScroll();
			GameScene.scrollBaseY = MainCanvas.screenHeight - Font.getLineHeight(0) - 2 - GMIDlet.getImageHeight(5);
			if(menu == levelMenu && levelMenu.selectedItem != null)
			{
				// Passing the same item twice queues its description without shifting its
				// position.
				handleCommand(levelMenu, levelMenu.selectedItem, levelMenu.selectedItem);
			}
			if(menu == slotMenu && selectedSlot == 3)
			{
				GameScene.queueText(strings[41]);
			}
		}
	}

	public final void onScreenLeave(Menu menu)
	{
		if(menu == levelMenu || menu == slotMenu)
		{
			GameScene.scrollEnabled = savedScrollEnabled;
			GameScene.resetScroll();
		}
		if(menu == rewardMenu)
		{
			// Releases the reward animation that showReward acquired.
			Sprite.releaseAnimation(37, rewardSprite.animation);
		}
	}

	public final int paintBackground(Menu menu, boolean redraw)
	{
		// The returned value depends on the menu. It is 0 for the base menu screen and 4 for menus
		// flagged 8. Otherwise it is 8, plus the background height when flag 1 draws the centred
		// image.
		if(menu == super.menuScreen)
		{
			return 0;
		}
		GameScene.drawBackgroundLayers();
		int flags;
		if(((flags = menu.flags) & 8) != 0)
		{
			return 4;
		}
		int height = 8;
		if((flags & 1) != 0)
		{
			int width = backgroundImage.getWidth();
			height = 8 + backgroundImage.getHeight();
			Graphics graphics = GMIDlet.graphics;
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			graphics.drawImage(backgroundImage, (MainCanvas.screenWidth - width) / 2, 0, 0);
		}
		if((flags & 0x400) == 0)
		{
			drawParticles();
		}
		// In mode 5 no sprite is drawn. The records pages get the star sprite. The home menu shows
		// a preview only while one of its first three items is selected.
		if((flags & 0x4000) != 0 && MainCanvas.mode != 5)
		{
			if(menu == slotsMenu)
			{
				int dx = 0 - starSprite.getLeft();
				int dy = 0 - starSprite.getTop();
				starSprite.update();
				starSprite.draw(dx, dy);
			}
			else if(menu == super.defaultScreen && super.defaultScreen.selectedIndex < 3)
			{
				selectPreview(super.defaultScreen.selectedIndex);
				previewSprite.update();
				previewSprite.draw(previewX + 0, previewY + 0);
			}
		}
		return height;
	}

	private void initParticles()
	{
		// Every slot starts free, with index 14 on top of the stack.
		for(int i = 0; i < freeParticleSlots.length; i++)
		{
			freeParticleSlots[i] = i;
		}

		freeParticleCount = freeParticleSlots.length;
	}

	private void drawParticles()
	{
		int frame = particleSprite.getFrameCount(0);
		for(int i = 0; i < 15; i++)
		{
			if(particleLife[i] > 0)
			{
				int life = particleLife[i];
				int frameIndex = particleFrame[i];
				int x = particleX[i];
				int y = particleY[i];
				int shownFrame = frameIndex % frame;
				// Odd and even x pick animation 1 or 0, and frames cycle modulo the count in
				// animation 0. Each call moves a particle down by its life value; once it passes
				// the screen bottom it is marked -1 and its index goes back onto the free stack.
				particleSprite.setFrame(x & 1, shownFrame);
				particleSprite.draw(x, y);
				int newY = y + life;
				particleY[i] = newY;
				particleFrame[i] = frameIndex + 1;
				if(newY > MainCanvas.screenHeight)
				{
					particleLife[i] = -1;
					freeParticleSlots[freeParticleCount++] = i;
				}
			}
		}
		// spawn rate is kept in 1/256 units
		particleTimer += 30;
		// Adding 30 per call spawns about one particle every 8.5 calls. Example: after 9 calls the
		// timer reaches 270, giving 1 spawn and a remainder of 14.
		int spawnCount = particleTimer >> 8;
		particleTimer -= spawnCount << 8;
		while(true)
		{
			int remaining = spawnCount;
			spawnCount = remaining - 1;
			if(remaining <= 0)
			{
				return;
			}
			// Spawning stops early when all 15 slots are busy.
			if(freeParticleCount == 0)
			{
				return;
			}
			int slot = freeParticleSlots[--freeParticleCount];
			int px;
			int life;
			// New particles start at the top at a random x. Odd x gets a speed from randomInt(4,
			// 5) and even x from randomInt(5, 6).
			if(((px = MathUtil.randomInt(0, MainCanvas.screenWidth)) & 1) == 1)
			{
				life = MathUtil.randomInt(4, 5);
			}
			else
			{
				life = MathUtil.randomInt(5, 6);
			}
			particleLife[slot] = life;
			particleFrame[slot] = 0;
			particleX[slot] = px;
			particleY[slot] = 0;
		}
	}

	public final void paintScreen(Menu menu)
	{
		if(menu == null)
		{
			return;
		}
		if(menu == super.menuScreen)
		{
			drawSplash();
			return;
		}
		super.paintScreen(menu);
		if((menu.flags & 0x20) != 0 && menu.selectedItem != null)
		{
			FormItem item = menu.selectedItem;
			short left = item.boundsX;
			int top = item.boundsY - 1;
			short height = item.boundsHeight;
			pointerSprite.update();
			// The pointer sits at half the item's left x, centred on the item's height.
			pointerSprite.draw(left / 2, top + height / 2);
		}
		if(menu == levelMenu || menu == slotMenu)
		{
			GameScene.drawScroll();
		}
		if(menu == statsMenu && rewardSprite != null)
		{
			// The stats menu only advances the reward animation here; nothing else is drawn.
			rewardSprite.update();
			return;
		}
	}

	private void drawSplash() {
		Graphics graphics = GMIDlet.graphics;
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		String text = MainCanvas.texts[16];
		Font.drawString(6, text, 0, MainCanvas.screenHeight - Font.getLineHeight(6), 20);
	}

	private void buildResults()
	{
		statsMenu.items.removeAllElements();
		// The level is shown one-based, followed by the score.
		addLabel(statsMenu, MainCanvas.texts[39], Integer.toString(GameScene.itemIndex + 1), 10);
		addLabel(statsMenu, MainCanvas.texts[36], Integer.toString(GameScene.levelScore), 10);
		int count = GameScene.resultCount;
		int[] formats = GameScene.resultFormats;
		int[] values = GameScene.resultValues;
		String[] labels = GameScene.resultLabels;
		for(int i = 0; i < count; i++)
		{
			int value = values[i];
			String s = null;
			// Format 0 prints the raw value and format 1 uses MathUtil.formatNumber. Any other
			// format adds a separator, and entries with a null label are skipped.
			switch(formats[i])
			{
			case 0:
				s = Integer.toString(value);
				break;

			case 1:
				s = MathUtil.formatNumber(value);
				break;

			default:
				break;
			}
			if(s == null)
			{
				statsMenu.addItem(createSeparator(0, 1));
			}
			else if(labels[i] != null)
			{
				addLabel(statsMenu, labels[i], s, 10);
			}
		}
		if(gameMode == 3)
		{
			addLabel(statsMenu, MainCanvas.texts[41], Integer.toString(slotTotals[selectedSlot]), 10);
		}
		statsMenu.updateSelection();
	}

	private boolean showReward(boolean completed)
	{
		rewardMenu.items.removeAllElements();
		// The reward appears when the slot was completed, or when the stop request is 1 and the
		// rank is not 3. Otherwise the menu is left empty.
		if(!completed && (GameLoop.stopRequest != 1 || GameScene.rank == 3))
		{
			return false;
		}
		buildRewardMenu(rewardMenu);
		// Switching to set 1 unloads the game sprites without flushing. The reward animation is
		// acquired before the images are loaded in one pass.
		selectSpriteSet(1, false);
		Sprite.acquireAnimation(37, rewardSprite.animation);
		Sprite.loadImages();
		return true;
	}

	private void buildCareerStats() {
		statsMenu.items.removeAllElements();
		addTitle(statsMenu, MainCanvas.texts[32]);
		addLabel(statsMenu, MainCanvas.texts[39], Integer.toString(slotLevels[selectedSlot]), 10);
		addLabel(statsMenu, MainCanvas.texts[41], Integer.toString(slotTotals[selectedSlot]), 10);
		int packed = slotMedals[selectedSlot];
		// Byte r of slotMedals counts the levels finished with rank r. These counts are shown
		// under levelNames[11], [10] and [9] for ranks 0, 1 and 2.
		int rank0Count = packed >> 0 & 0xff;
		int rank1Count = packed >> 8 & 0xff;
		int rank2Count = packed >> 16 & 0xff;
		addLabel(statsMenu, levelNames[11], Integer.toString(rank0Count), 10);
		addLabel(statsMenu, levelNames[10], Integer.toString(rank1Count), 10);
		addLabel(statsMenu, levelNames[9], Integer.toString(rank2Count), 10);
		statsMenu.updateSelection();
	}

	private void buildRewardMenu(Menu menu)
	{
		Vector items = menu.items;
		items.removeAllElements();
		int value = GameScene.rank;
		int variant = 0;
		if(gameMode == 3)
		{
			int level = slotLevels[selectedSlot];
			int stats = slotRanks[selectedSlot];
			int lastRank = stats & 0xff;
			int blockRank = stats >> 8 & 0xff;
			int rankTotal = stats >> 24 & 0xff;
			// Rounded division of the accumulated block ranks by 5. Example: a total of 7 gives (7
			// + 2) / 5 = 1.
			int finalRank = (rankTotal + 2) / 5;
			value = lastRank;
			variant = 0;
			// slotLevels has already been advanced by closeScene. Finishing every level picks
			// variant 2 with the final rank, and ending a block of five levels picks variant 1
			// with the block rank.
			if(level >= getLevelCount(selectedSlot))
			{
				value = finalRank;
				variant = 2;
			}
			else if(level > 0 && level % 5 == 0)
			{
				value = blockRank;
				variant = 1;
			}
		}
		// The rank is clamped to 0..2 and used as the frame of the reward sprite's animation.
		int choice = MathUtil.clamp(value, 0, 2);
		rewardSprite = GameScene.getPanel(37);
		FormItem sprite = new FormItem(6, null, rewardSprite);
		sprite.offsetX = (short) (menu.width / 2);
		sprite.offsetY = 0;
		menu.addItem(sprite);
		rewardSprite.setAnimation(variant, false);
		rewardSprite.frame = choice;
		rewardSprite.update();
		int firstNew = items.size();
		if(variant != 2)
		{
			// Variants 0 and 1 show levelNames[8 - choice]. The final variant shows the slot's odd
			// level name, or strings[7] for the mixed slot.
			switch(choice)
			{
			default:
				break;

			case 0:
				menu.createItem(2, levelNames[8], 6);
				break;

			case 1:
				menu.createItem(2, levelNames[7], 6);
				break;

			case 2:
				menu.createItem(2, levelNames[6], 6);
				break;
			}
		}
		else
		if(selectedSlot != 3)
		{
			menu.createItem(2, levelNames[1 + 2 * selectedSlot], 6);
		}
		else
		{
			menu.createItem(2, strings[7], 6);
		}
		int count;
		// The first text item sits 20 pixels below the sprite. Only items added after the sprite
		// are re-centred and switched to font 6.
		if((count = items.size()) > 1)
		{
			((FormItem)items.elementAt(1)).offsetY = 20;
		}
		for(; firstNew < count; firstNew++)
		{
			FormItem next = (FormItem)items.elementAt(firstNew);
			next.offsetX = (short) (MainCanvas.screenWidth >> 1);
			next.fontType = 6;
		}

		menu.offsetX = -3;
		menu.updateSelection();
	}

	private FormItem addTitle(Menu menu, String text)
	{
		FormItem item = new FormItem(1, null, text);
		item.fontType = 1;
		item.offsetX = (short) (menu.width / 2);
		item.offsetY = 0;
		menu.addItem(item);
		return item;
	}

	private FormItem addLabel(Menu menu, String label, String value, int margin)
	{
		int width = MainCanvas.screenWidth - 2 * margin;
		// Type 7 pairs a label with a value across the screen width minus both margins.
		FormItem item = new FormItem(7, label, value, width);
		item.fontType = 0;
		item.offsetX = (short) margin;
		item.offsetY = 4;
		menu.addItem(item);
		return item;
	}

	public final GameScene createScene()
	{
		GameScene.scrollEnabled = GMIDlet.testFlag(0x20) == 1;
		GameScene scene = null;
		int mode;
		// The mixed slot picks its game type from itemIndex % 3 and caps the level at that game's
		// last one. Example: itemIndex 7 uses type 1 and level min(7, count - 1).
		if((mode = UpgradeScreen.selectedSlot) == 3)
		{
			int last = getLevelCount(mode = GameScene.itemIndex % 3) - 1;
			GameScene.itemIndex = Math.min(GameScene.itemIndex, last);
		}
		switch (mode)
		{
		case 0:
			scene = new LevelScreen();
			// Each game type loads its own sprite set and flushes the images before play.
			selectSpriteSet(2, true);
			break;

		case 1:
			scene = new SkiRunScreen();
			selectSpriteSet(3, true);
			break;

		case 2:
			scene = new GameLevel();
			selectSpriteSet(4, true);
			break;

		default:
			break;
		}
		return scene;
	}

	public final void closeScene()
	{
		// Practice runs (mode 1) do not keep the hints they showed.
		if(gameMode != 1)
		{
			slotHintFlags[selectedSlot] = GameScene.shownFlags;
		}
		int changed = 0;
		boolean completed = false;
		int newlyUnlocked = 0;
		if(gameMode == 3)
		{
			int rebuild = 0;
			// In career mode, a stop request of 1 advances the level, adds the score, and raises
			// the medal byte for the rank by one. For rank 2 that adds 1 << 16.
			if(GameLoop.stopRequest == 1)
			{
				changed = 1;
				slotLevels[selectedSlot]++;
				slotTotals[selectedSlot] += GameScene.levelScore;
				slotMedals[selectedSlot] += 1 << 8 * GameScene.rank;
				updateRankStats();
				// Completion happens when progress reaches the level count. With a bonus URL it
				// unlocks the link, and newlyUnlocked is 1 only the first time.
				if((completed = slotLevels[selectedSlot] >= getLevelCount(selectedSlot)) && MainCanvas.bonusUrl != null)
				{
					rebuild = 1;
					newlyUnlocked = !bonusUnlocked ? 1 : 0;
					bonusUnlocked = true;
				}
			}
			// The first career run of a slot marks it started, which adds Continue to the slot
			// menu.
			if(slotStarted[selectedSlot] == 0)
			{
				changed = 1;
				slotStarted[selectedSlot] = 1;
				rebuild = 1;
			}
			if(completed || rebuild != 0)
			{
				buildSlotMenu();
			}
		}
		super.closeScene();
		if(changed != 0)
		{
			// Progress is saved only when career data changed, and only after the base closeScene.
			saveProgress();
		}
		if(MainCanvas.demoMode)
		{
			// Demo mode always ends in a dialog in the current language, with a link button when a
			// URL exists.
			String url = MainCanvas.demoUrls[MainCanvas.languageIndex];
			String text = MainCanvas.demoMessages[MainCanvas.languageIndex];
			if(url != null)
			{
				if(demoLinkItem == null)
				{
					demoLinkItem = newMenuItem(31, 0);
				}
				pendingUrl = url;
				dialogMenu = createDialog(text, demoLinkItem, continueItem);
				dialogMenu.flags |= 1;
				setScreen(dialogMenu);
				return;
			}
			setScreen(createDialog(text, null, continueItem));
			return;
		}
		if(GameLoop.stopRequest == 3)
		{
			setScreen(super.defaultScreen);
			return;
		}
		buildResults();
		statsMenu.leftCommand = playAgainItem;
		statsMenu.rightCommand = backItem;
		// After a cleared career level the left command is Continue. After completion it becomes
		// the link dialog item on first unlock and the done item otherwise, with no back command.
		if(gameMode == 3 && GameLoop.stopRequest == 1)
		{
			if(!completed)
			{
				statsMenu.leftCommand = this.continueSlotItem;
				statsMenu.rightCommand = backItem;
			}
			else if(newlyUnlocked != 0)
			{
				statsMenu.leftCommand = linkDialogItem;
				statsMenu.rightCommand = null;
			}
			else
			{
				statsMenu.leftCommand = slotDoneItem;
				statsMenu.rightCommand = null;
			}
		}
		if(showReward(completed))
		{
			// When a reward is shown it takes the results' commands, and the results screen only
			// leads on to it.
			rewardMenu.rightCommand = statsMenu.rightCommand;
			rewardMenu.leftCommand = statsMenu.leftCommand;
			statsMenu.rightCommand = null;
			statsMenu.leftCommand = rewardItem;
		}
		setScreen(statsMenu);
		if(newlyUnlocked != 0 && MainCanvas.bonusUrl != null)
		{
			addLinkItem();
		}
	}

	private void addLinkItem() {
		Vector items = super.defaultScreen.items;
		int size = items.size();
		// The link goes just before Exit. If it is already present nothing changes, and without an
		// Exit item nothing is inserted.
		for(int i = 0; i < size; i++)
		{
			FormItem item;
			if((item = (FormItem)items.elementAt(i)) == linkItem)
			{
				return;
			}
			if(item == exitItem)
			{
				linkItem.parent = super.defaultScreen;
				items.insertElementAt(linkItem, i);
				break;
			}
		}

		super.defaultScreen.updateSelection();
	}

	// packs the last rank, the previous block's rank, the running sum of the current
	// block of five levels and the accumulated block ranks into one int
	private void updateRankStats()
	{
		// level is the value already advanced in closeScene. Each block of five levels averages
		// its ranks with rounding. Example: ranks 2, 2, 1, 2, 2 sum to 9, giving (9 + 2) / 5 = 2.
		int level = slotLevels[selectedSlot];
		int packed = slotRanks[selectedSlot];
		int blockRank = packed >> 8 & 0xff;
		int blockSum = packed >> 16 & 0xff;
		int total = packed >> 24 & 0xff;
		int value = GameScene.rank;
		int sum = blockSum + value;
		if(level > 0 && level % 5 == 0)
		{
			// total takes the block rank stored before this one replaces it, and the running sum
			// restarts at 0.
			total += blockRank;
			blockRank = (sum + 2) / 5;
			sum = 0;
		}
		slotRanks[selectedSlot] = value | blockRank << 8 | sum << 16 | total << 24;
	}

	private void buildAllStats()
	{
		Vector[] groups;
		// One item group per slot serves as one page. Groups are created on the first call and
		// cleared on later calls.
		if((groups = slotsMenu.itemGroups) == null)
		{
			groups = new Vector[4];
			slotsMenu.itemGroups = groups;
			for(int i = 0; i < groups.length; i++)
			{
				groups[i] = new Vector();
			}
		}
		else
		{
			for(int i = 0; i < groups.length; i++)
			{
				groups[i].removeAllElements();
			}
		}
		// Titles are centred between the star sprite's right edge and the menu width. Example:
		// width 172 and right edge 40 give 106.
		int labelX = (slotsMenu.width + starSprite.getRight()) / 2;
		int group = 0;
		for(int slot = 0; slot < 4; slot++)
		{
			slotsMenu.items = groups[group++];
			int packed = slotMedals[slot];
			int rank0Count = packed >> 0 & 0xff;
			int rank1Count = packed >> 8 & 0xff;
			int rank2Count = packed >> 16 & 0xff;
			FormItem title = addTitle(slotsMenu, strings[0 + slot]);
			FormItem subtitle = addTitle(slotsMenu, MainCanvas.texts[30]);
			title.offsetX = (short) labelX;
			subtitle.offsetX = (short) labelX;
			addLabel(slotsMenu, MainCanvas.texts[39], Integer.toString(slotLevels[slot]), 20).offsetY += 20;
			addLabel(slotsMenu, MainCanvas.texts[41], Integer.toString(slotTotals[slot]), 20);
			addLabel(slotsMenu, levelNames[11], Integer.toString(rank0Count), 20);
			addLabel(slotsMenu, levelNames[10], Integer.toString(rank1Count), 20);
			addLabel(slotsMenu, levelNames[9], Integer.toString(rank2Count), 20);
		}
		// Paging restarts on the first page. items is pointed back at group 0 because the loop
		// left it on group 3.
		slotsMenu.pageIndex = 0;
		slotsMenu.pageLeft = false;
		slotsMenu.pageRight = true;
		slotsMenu.animating = true;
		slotsMenu.items = groups[0];
	}

	private void selectSpriteSet(int next, boolean flush) {
		int previous = this.spriteSet;
		// Only the change from the previous set matters. Set 0 loads the menu sprites, which are
		// never unloaded. Sets 2 and 3 unload their own sprites when left. Sets 1 and 4 load
		// nothing extra here.
		if(next == previous)
		{
			return;
		}
		this.spriteSet = next;
		switch(previous)
		{
		case 0:
			Sprite.load(0);
			Sprite.load(1);
			Sprite.load(42);
			Sprite.load(40);
			Sprite.load(5);
			Sprite.load(38);
			break;

		case 2:
			Sprite.unload(2);
			Sprite.unload(3);
			Sprite.unload(4);
			Sprite.unload(6);
			Sprite.unload(10);
			Sprite.unload(33);
			Sprite.unload(13);
			break;

		case 3:
			Sprite.unload(2);
			Sprite.unload(11);
			Sprite.unload(36);
			Sprite.unload(34);
			Sprite.unload(12);
			Sprite.unload(13);
			Sprite.unload(14);
			Sprite.unload(15);
			Sprite.unload(16);
			Sprite.unload(17);
			Sprite.unload(35);
			Sprite.unload(41);
			break;

		default:
			break;
		}
		switch(next)
		{
		case 2:
			Sprite.load(2);
			Sprite.load(3);
			Sprite.load(4);
			Sprite.load(6);
			Sprite.load(10);
			Sprite.load(33);
			Sprite.load(13);
			break;

		case 3:
			Sprite.load(2);
			Sprite.load(11);
			Sprite.load(36);
			Sprite.load(34);
			Sprite.load(12);
			Sprite.load(13);
			Sprite.load(14);
			Sprite.load(15);
			Sprite.load(16);
			Sprite.load(17);
			Sprite.load(35);
			Sprite.load(41);
			break;

		default:
			break;
		}
		// Without flush, images wait for a later Sprite.loadImages call, as showReward makes.
		if(flush)
		{
			Sprite.loadImages();
		}
	}

}
