/*
 * Drives the game started from launcher item 0 through its menus with simulated key presses, and
 * checks the screens and static state that result. The tests run in name order on one shared
 * suite. a_ starts it and answers the sound question, each later test begins and ends on the start
 * menu, h_ restarts the suite and i_ ends it, so running a test alone or out of order breaks the
 * chain. The helpers read the canvas and its current ItemList directly, except after the restart,
 * when fields are read by name through Phone.get.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Phone;

/** The menu jobs of app.game, started from the launcher's item 0; the tests run in name order on one suite. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

	/**
	 * Casts the shared canvas to MenuScreen, which StartTest checks is what launcher item 0 shows.
	 */
	static MenuScreen game() {
		return (MenuScreen) AppCanvas.instance;
	}

	static ItemList screen() {
		return AppCanvas.instance.screen;
	}

	static Object field(String name) {
		return Phone.get(game(), name);
	}

	/**
	 * Waits up to three seconds for MENU itself, compared by identity, to become the shown screen,
	 * and fails otherwise.
	 */
	static void expect(Object menu) {
		assertTrue(Phone.waitFor(() -> screen() == menu, 3000));
	}

	/** Moves the focus to ITEM and selects it. */
	static void open(Object item) {
		// Presses DOWN while ITEM lies below the focused row and UP while it lies above, at most
		// ten times. For example, with the focus on row 1 and the item on row 4, three DOWN
		// presses follow. No wait follows FIRE, so callers check the next screen with expect or
		// waitFor.
		for (int i = 0; i < 10 && screen().selected != item; i++) {
			Phone.press(screen().items.indexOf(item) > screen().items.indexOf(screen().selected) ? Phone.DOWN : Phone.UP);
		}
		assertSame(item, screen().selected);
		Phone.press(Phone.FIRE);
	}

	static void keys(int... codes) {
		for (int c : codes) {
			Phone.press(c);
		}
	}

	static String text(ItemList menu, int i) {
		return (String) ((DisplayItem) menu.items.elementAt(i)).content;
	}

	@Test
	public void a_loadingEndsInTheSoundQuestionAndYesTurnsSoundOn() {
		// Loading can be slow, so state 2 with a screen gets up to 40 seconds once phase 1 is
		// reached.
		Phone.start();
		Phone.startGame(0);
		assertTrue(Phone.waitFor(() -> AppCanvas.phase == 1, 5000));
		assertTrue(Phone.waitFor(() -> AppCanvas.instance.state == 2 && screen() != null, 40000));
		// Flag 0x2000 marks the sound question, and SOFT1 answers yes.
		assertTrue((screen().flags & 0x2000) != 0);
		assertEquals("Enable sound?", text(screen(), 0));
		Phone.press(Phone.SOFT1);
		expect(game().startMenu);
		assertTrue(SoundManager.enabled);
		Phone.pause(500);
	}

	@Test
	public void b_mainMenuItemsOpenTheirScreensAndBackReturns() {
		ItemList main = game().startMenu;
		// The menu must have seven rows. DOWN and then UP must move the focus away from row 0 and
		// back again before every row is walked.
		assertEquals(7, main.items.size());
		Phone.press(Phone.DOWN);
		assertSame(main.items.elementAt(1), main.selected);
		Phone.press(Phone.UP);
		assertSame(main.items.elementAt(0), main.selected);
		for (int i = 0; i < main.items.size(); i++) {
			open(main.items.elementAt(i));
			// Each row must replace the main menu, and SOFT2 there must lead back to the same main
			// menu object.
			assertTrue(Phone.waitFor(() -> screen() != main, 3000));
			ItemList page = screen();
			// Row 5's page ends with the version string, and row 6's page starts with the ski jump
			// text.
			if (i == 5) {
				assertEquals("Version: 1.0.2", text(page, page.items.size() - 1));
			}
			if (i == 6) {
				assertTrue(text(page, 0).startsWith("Ski jump"));
			}
			Phone.press(Phone.SOFT2);
			expect(main);
		}
	}

	@Test
	public void c_playersSelectRenameDelete() {
		open(field("playersItem"));
		ItemList players = (ItemList) field("playerMenu");
		expect(players);
		assertEquals(3, players.items.size());
		// Selecting row 1 of the three-row player menu sets selectedNameIndex to 1.
		open(players.items.elementAt(1));
		expect(field("playerOptionsMenu"));
		open(field("selectPlayerItem"));
		expect(game().startMenu);
		assertEquals(1, field("selectedNameIndex"));

		open(field("playersItem"));
		open(players.items.elementAt(1));
		open(field("renamePlayerItem"));
		expect(field("nameEntryScreen"));
		// Each LEFT removes one letter, as the second rename shows, so eight presses clear the old
		// name. Two presses of key 2 give B, the pause lets that letter settle so key 3 starts a
		// new letter D, and SOFT1 saves "BD".
		keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		keys(Phone.KEY_2, Phone.KEY_2);
		Phone.pause(1700);
		keys(Phone.KEY_3, Phone.SOFT1);
		expect(players);
		assertEquals("BD", ((String[]) field("playerNames"))[1]);
		open(players.items.elementAt(1));
		open(field("renamePlayerItem"));
		expect(field("nameEntryScreen"));
		// The entry opens on the saved name, so one LEFT turns "BD" into "B".
		keys(Phone.LEFT, Phone.SOFT1);
		expect(players);
		assertEquals("a new entry starts on the name's last letter", "B", ((String[]) field("playerNames"))[1]);

		// The middle code is typed between two #000* entries, which switch the debug overlay on
		// and off as f_ shows. The wait then sees the current level's stars reach 1.
		keys(Phone.POUND, Phone.KEY_0, Phone.KEY_0, Phone.KEY_0, Phone.STAR, Phone.POUND, Phone.KEY_9, Phone.KEY_0, Phone.KEY_2, Phone.STAR);
		keys(Phone.POUND, Phone.KEY_0, Phone.KEY_0, Phone.KEY_0, Phone.STAR);
		assertTrue(Phone.waitFor(() -> MenuScreen.levelStars[MenuScreen.currentLevel] == 1, 3000));
		// Deleting player 2, who is not the selected one, empties that name but leaves the
		// selected player's stars at 1.
		open(players.items.elementAt(2));
		open(field("deletePlayerItem"));
		Phone.press(Phone.SOFT1);
		expect(game().startMenu);
		assertEquals("", ((String[]) field("playerNames"))[2]);
		assertEquals("the selected player keeps his progress", 1, MenuScreen.levelStars[MenuScreen.currentLevel]);
	}

	@Test
	public void d_highScoresShowBothTablesWithDefaults() {
		open(field("scoresItem"));
		expect(field("scoreTableMenu"));
		// The second table item sets scoreTableIndex to 2 and the first sets it to 1. The second
		// table's top entry must hold its default of 50 points.
		open(field("secondTableItem"));
		expect(field("highScoreMenu"));
		assertEquals(2, field("scoreTableIndex"));
		assertEquals("Max", MenuScreen.highScoreNames[2][0]);
		assertEquals(50, MenuScreen.highScoreValues[2][0]);
		Phone.press(Phone.SOFT2);
		open(field("firstTableItem"));
		assertTrue(Phone.waitFor(() -> (Integer) field("scoreTableIndex") == 1, 3000));
		keys(Phone.SOFT2, Phone.SOFT2);
		expect(game().startMenu);
	}

	@Test
	public void e_moreGamesAsksThenOpensThePortal() {
		open(field("portalItem"));
		// The portal item first shows a message screen. SOFT1 confirms, the harness records the
		// opened address, and control returns to the start menu.
		assertTrue(Phone.waitFor(() -> screen() == field("messageScreen"), 3000));
		Phone.press(Phone.SOFT1);
		assertTrue(Phone.waitFor(() -> Phone.urls().contains("http://localhost/games"), 3000));
		expect(game().startMenu);
	}

	@Test
	public void f_cheatCodes() {
		keys(Phone.POUND, Phone.KEY_0, Phone.KEY_0, Phone.KEY_0, Phone.STAR);
		assertTrue(game().debugOverlay);
		keys(Phone.POUND, Phone.KEY_7, Phone.KEY_9, Phone.STAR);
		assertTrue(Phone.waitFor(() -> MenuScreen.levelStars[MenuScreen.currentLevel] == 5, 3000));
		keys(Phone.POUND, Phone.KEY_8, Phone.KEY_8, Phone.STAR);
		expect(field("sceneBrowserScreen"));
		Phone.press(Phone.SOFT1);
		expect(game().startMenu);
		keys(Phone.POUND, Phone.KEY_0, Phone.KEY_0, Phone.KEY_0, Phone.STAR);
		assertFalse(game().debugOverlay);
	}

	@Test
	public void g_demoBuildRefusesPracticeMultiplayerAndFreeJump() {
		// The demo message is set to a known text, so the refusal can be recognised by its first
		// row. The finally block turns demo mode off for the later tests.
		AppCanvas.demoMode = true;
		AppCanvas.demoMessages[AppCanvas.selectedLocale] = "Full version only";
		try {
			Object[][] paths = { { "secondGameItem", "practiceItem" }, { "secondGameItem", "teamItem" },
					{ "firstGameItem", "lastStageItem" } };
			for (Object[] path : paths) {
				open(field("playItem"));
				open(field((String) path[0]));
				open(field((String) path[1]));
				assertTrue(Phone.waitFor(() -> screen().items.size() > 0 && "Full version only".equals(text(screen(), 0)), 3000));
				Phone.press(Phone.SOFT2);
				expect(game().startMenu);
			}
		} finally {
			AppCanvas.demoMode = false;
		}
	}

	@Test
	public void h_settingsAreSavedAndSurviveARestart() throws Exception {
		open(field("settingsItem"));
		expect(field("settingsMenu"));
		int sound = EventsTest.rowOf(EventsTest.FOCUS);
		Phone.press(Phone.DOWN);
		assertTrue("focus moves down", Phone.waitFor(() -> EventsTest.rowOf(EventsTest.FOCUS) > sound, 3000));
		// Sound was switched on in a_, so FIRE on its row turns it off. RIGHT then steps the value
		// up and LEFT steps it down.
		open(field("soundItem"));
		assertTrue(Phone.waitFor(() -> !SoundManager.enabled, 3000));
		Phone.press(Phone.RIGHT);
		assertTrue("right steps the value up", Phone.waitFor(() -> SoundManager.enabled, 3000));
		Phone.press(Phone.LEFT);
		assertTrue("left steps it down", Phone.waitFor(() -> !SoundManager.enabled, 3000));
		// The language row switches the texts to German, and the tutorial row clears flag 64.
		open(field("languageItem"));
		assertTrue(Phone.waitFor(() -> "Deutsch".equals(AppCanvas.messages[0]), 3000));
		open(field("tutorialItem"));
		assertEquals(0, GMIDlet.hasFlag(64));
		Phone.press(Phone.SOFT2);
		expect(game().startMenu);

		// From here the fields are read by class name, so they come from the restarted suite.
		// Locale 1, the German sound question and the cleared flag 64 must have been saved, and
		// SOFT2 declines sound.
		Phone.restart();
		Phone.startGame(0);
		assertTrue(Phone.waitFor(() -> (Integer) Phone.get(Phone.get("app.game.AppCanvas", "instance"), "state") == 2, 40000));
		assertEquals(1, Phone.get("app.game.AppCanvas", "selectedLocale"));
		assertEquals("Ton einschalten?", ((String[]) Phone.get("app.game.AppCanvas", "messages"))[37]);
		assertEquals(0, (Byte) Phone.get("app.game.GMIDlet", "flagMask") & 64);
		Phone.press(Phone.SOFT2);
		assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get("app.game.SoundManager", "enabled"), 3000));
	}

	@Test
	public void i_exitAsksThenEndsTheSuite() {
		// SOFT2 on the start menu opens a confirmation screen, SOFT1 confirms it, and the suite
		// must then report itself destroyed.
		Object canvas = Phone.get("app.game.AppCanvas", "instance");
		Object main = Phone.get(canvas, "startMenu");
		assertTrue(Phone.waitFor(() -> Phone.get(canvas, "screen") == main, 3000));
		Phone.press(Phone.SOFT2);
		assertNotSame(main, Phone.get(canvas, "screen"));
		Phone.press(Phone.SOFT1);
		assertTrue(Phone.waitFor(Phone::destroyed, 5000));
	}
}
