/*
 * Drives the game end to end through the Phone harness: it launches the app, presses, holds and
 * releases keys, takes screenshots and reads fields by name to check state. The tests run in name
 * order against one running app, and each begins on the screen the previous one left. No test can
 * run alone, and changing where one ends breaks the next. Helpers poll with Phone.waitFor and fail
 * with the name of what never came; jump and pushOff play one run of each event, and cheat keys in
 * a code between # and *.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Phone;

/** app.game's events and modes, started from the launcher's item 0; the tests run in name order on one suite. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest {

	/** Reads through Phone so that the helpers also work after Phone.restart(). */
	static Object st(String type, String field) {
		// type is a simple class name inside app.game, looked up afresh on each call.
		return Phone.get("app.game." + type, field);
	}

	static Object get(String field) {
		// A field of the canvas object held in AppCanvas.instance.
		return Phone.get(st("AppCanvas", "instance"), field);
	}

	static Object play() {
		return st("AppCanvas", "currentScreen");
	}

	static boolean playing(String screen) {
		// Compared by simple class name, so null or any other screen gives false.
		return play() != null && play().getClass().getSimpleName().equals(screen);
	}

	static int in(String field) {
		// Unboxes an int field of the current screen; it throws if there is no screen or the field
		// is not an Integer.
		return (Integer) Phone.get(play(), field);
	}

	static Vector<?> items() {
		return (Vector<?>) Phone.get(get("screen"), "items");
	}

	static void expect(String menu) {
		// Identity test: within five seconds the canvas must show the very object held in field
		// menu.
		assertTrue(menu, Phone.waitFor(() -> get("screen") == get(menu), 5000));
	}

	static void until(String what, java.util.function.BooleanSupplier cond, long ms) {
		assertTrue(what, Phone.waitFor(cond, ms));
	}

	/** Moves the focus to each named item in turn and selects it. */
	static void open(String... fields) {
		for (String f : fields) {
			Object item = get(f);
			// Items are read afresh each time, since the menu may rebuild them; the named item
			// must appear before focus moves.
			until(f, () -> items().contains(item), 5000);
			for (int i = 0; i < 10 && Phone.get(get("screen"), "selected") != item; i++) {
				// Presses DOWN when the target lies below the focused item and UP otherwise, at
				// most ten times. FIRE follows even if focus never got there, leaving the next
				// expect or until to catch it.
				Phone.press(items().indexOf(item) > items().indexOf(Phone.get(get("screen"), "selected")) ? Phone.DOWN : Phone.UP);
			}
			Phone.press(Phone.FIRE);
		}
	}

	static void keys(int... codes) {
		for (int c : codes) {
			Phone.press(c);
		}
	}

	static void cheat(int... digits) {
		Phone.press(Phone.POUND);
		for (int d : digits) {
			// Digits are sent as character codes, so cheat(7, 9) presses #, '7', '9', *.
			Phone.press('0' + d);
		}
		Phone.press(Phone.STAR);
	}

	static String label(int i) {
		return ((String[]) st("MenuScreen", "labels"))[i];
	}

	static boolean toasted(String text) {
		return Arrays.asList((Object[]) st("GameLoop", "msgText")).contains(text);
	}

	/** The first screen row that shows the flat colour RGB, or -1. */
	static int rowOf(int rgb) {
		return Phone.box(rgb)[1];
	}

	static boolean shows(int rgb) {
		return rowOf(rgb) >= 0;
	}

	/** The colour of font 1, which draws the focused item of a list. */
	static final int FOCUS = 0xC8281E;

	static int[] judges() {
		// The three judges' marks of the latest event A run.
		return (int[]) st("LevelScene", "scores");
	}

	/** Event A: waits at the top, RIGHT runs, TRICKS are keyed in the air, FIRE is held to land when LAND; ends at the results. */
	static void jump(String shot, boolean land, int... tricks) {
		until("waiting", () -> playing("LevelScene") && in("mode") == 0 && in("subState") == 0, 10000);
		// RIGHT is pressed up to 40 times, stopping as soon as subState leaves 0.
		for (int i = 0; i < 40 && in("subState") == 0; i++) {
			Phone.press(Phone.RIGHT);
		}
		until("take-off", () -> in("subState") == 2, 15000);
		Phone.shot(shot);
		// Checks flat colours in the shot; the rider may show either of two colours.
		assertTrue("slope, backdrop, rider", shows(0xF8F8FF) && shows(0x9CCBF0) && (shows(0xE03030) || shows(0x30A030)));
		for (int t : tricks) {
			// Each key waits until the game has played every key sent so far, so presses are not
			// lost or merged.
			until("key taken", () -> in("playedCount") == in("inputCount"), 3000);
			Phone.press(t);
		}
		if (land) {
			// FIRE is held only after the combo has ended and all tricks are played, and it is
			// released once subState reaches 4 or more.
			until("combo done", () -> in("comboState") == 0 && in("playedCount") == tricks.length, 5000);
			Phone.hold(Phone.FIRE);
			until("landed", () -> in("subState") >= 4, 15000);
			Phone.release(Phone.FIRE);
		}
		until("results", () -> in("mode") == 2, 20000);
		int[] s = judges();
		// In every run the total must equal the sum of the three marks.
		assertEquals(s[0] + s[1] + s[2], st("LevelScene", "totalScore"));
	}

	/** Event B: waits out the countdown and pushes off with FIRE until the run goes down the channel. */
	static void pushOff() {
		until("push-off", () -> playing("PlayScreen") && in("riderState") == 1, 15000);
		// FIRE is pressed for as long as riderState stays 1, with no cap on presses.
		while (in("riderState") == 1) {
			Phone.press(Phone.FIRE);
		}
		until("channel", () -> in("riderState") == 3, 5000);
	}

	@Test
	public void a_eventA_startTakeOffTricksLandingResultsRanking() {
		Phone.start();
		Phone.startGame(0);
		// State 2 with a screen set means the menus are up; loading may take long.
		until("menus", () -> (Integer) get("state") == 2 && get("screen") != null, 40000);
		Phone.press(Phone.SOFT2);
		expect("startMenu");
		open("playItem", "firstGameItem", "practiceItem");
		expect("characterScreen");
		keys(Phone.FIRE, Phone.FIRE);
		// This trick sequence with a landing must earn toast label 21 and marks of 36 to 44.
		jump("a-air", true, Phone.LEFT, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT);
		assertTrue(toasted(label(21)));
		for (int s : judges()) {
			assertTrue(s >= 36 && s <= 44);
		}
		Phone.shot("a-results");
		Phone.press(Phone.FIRE);
		// FIRE on the results moves to mode 3, the ranking, where the player's row holds the run's
		// total.
		assertEquals(3, in("mode"));
		int row = in("playerRow");
		assertEquals(st("LevelScene", "totalScore"), ((int[]) st("GameLoop", "choiceResults"))[row]);
		Phone.shot("a-ranking");

		// SOFT2 on the ranking starts another run; a single DOWN with no landing must earn label
		// 41 and marks of 13 to 17.
		Phone.press(Phone.SOFT2);
		jump("a-retry", false, Phone.DOWN);
		assertTrue(toasted(label(41)));
		for (int s : judges()) {
			assertTrue(s >= 13 && s <= 17);
		}
		// Two FIREs leave results and ranking and end on stageMenu, where test b begins.
		keys(Phone.FIRE, Phone.FIRE);
		expect("stageMenu");
	}

	@Test
	public void b_eventB_countdownPushSteerBrakeFinishResultsRanking() {
		// Three SOFT2 presses go back up the menus to where secondGameItem is listed.
		keys(Phone.SOFT2, Phone.SOFT2, Phone.SOFT2);
		open("secondGameItem", "practiceItem");
		keys(Phone.FIRE, Phone.FIRE);
		// phase 3 with PlayScreen current is the countdown; the pause lets it draw before the
		// shot.
		until("countdown", () -> playing("PlayScreen") && (Integer) st("AppCanvas", "phase") == 3, 5000);
		Phone.pause(300);
		Phone.shot("b-countdown");
		pushOff();
		assertTrue(in("pushes") > 0);
		// The push-off must be rated with one of the toasts for labels 0, 1 or 21.
		until("quality toast", () -> toasted(label(0)) || toasted(label(1)) || toasted(label(21)), 5000);
		Phone.hold(Phone.LEFT);
		until("steer left", () -> in("tilt") < 0, 3000);
		// Holding LEFT steers until riderState 6, the crash. The rider then passes through 7
		// before riding again in 3.
		until("crash into the heavy obstacle on the left", () -> in("riderState") == 6, 15000);
		Phone.release(Phone.LEFT);
		until("crash over", () -> in("riderState") != 6, 5000);
		assertEquals("blinking recovery", 7, in("riderState"));
		until("riding again", () -> in("riderState") == 3, 5000);
		Phone.hold(Phone.RIGHT);
		until("steer right", () -> in("tilt") > 0, 3000);
		Phone.release(Phone.RIGHT);
		Phone.shot("b-run");
		assertTrue("channel, backdrop, rider", shows(0xEAF4FF) && shows(0xB8DCF8) && shows(0x2050C0));
		// Speed is sampled before braking so the drop can be checked.
		int speed = in("speed");
		Phone.hold(Phone.DOWN);
		until("brake", () -> in("speed") < speed, 3000);
		Phone.release(Phone.DOWN);
		until("finish", () -> in("state") == 2, 60000);
		assertTrue(in("coinCount") + in("hitCount") > 0);
		int[] ids = (int[]) st("GameLoop", "labelIds");
		String[] values = (String[]) st("GameLoop", "labelValues");
		int n = (Integer) st("GameLoop", "labelCount");
		// The result labels run from id 23, whose value is elapsedTicks / 1000 as text, to id 29
		// at labelCount - 1.
		assertEquals(23, ids[0]);
		assertEquals(String.valueOf(in("elapsedTicks") / 1000), values[0]);
		assertEquals(29, ids[n - 1]);
		Phone.shot("b-results");
		Phone.press(Phone.FIRE);
		assertEquals(3, in("state"));
		Phone.shot("b-ranking");
		Phone.press(Phone.FIRE);
		expect("stageMenu");
	}

	@Test
	public void c_practiceListsTheStagesReachedPlusOneAndReturnsToIt() {
		// Before the codes, the stage menu lists a single stage.
		assertEquals(1, items().size());
		keys(Phone.SOFT2, Phone.SOFT2);
		expect("playModeMenu");
		cheat(0, 0, 0);
		cheat(7, 9);
		open("practiceItem");
		keys(Phone.FIRE);
		expect("stageMenu");
		// After the two codes six stages are listed; DOWN then FIRE picks the second, stage index
		// 1.
		assertEquals(6, items().size());
		keys(Phone.DOWN, Phone.FIRE);
		until("stage 2", () -> playing("PlayScreen") && (Integer) st("GameLoop", "stage") == 1, 5000);
		pushOff();
		// After code 55, an UP press must set shieldUntil; after code 56, the finish must come
		// within fifteen seconds.
		cheat(5, 5);
		Phone.press(Phone.UP);
		assertTrue(in("shieldUntil") > 0);
		cheat(5, 6);
		until("finish", () -> in("state") == 2, 15000);
		keys(Phone.FIRE, Phone.FIRE);
		expect("stageMenu");
	}

	@Test
	public void d_multiplayerTwoPlayersBannersThenTheirRanking() {
		keys(Phone.SOFT2, Phone.SOFT2);
		open("teamItem");
		expect("teamMenu");
		Phone.press(Phone.FIRE);
		// The focused row is found by the focus font's colour, so the DOWN press is proven by that
		// row moving lower.
		int first = rowOf(FOCUS);
		Phone.press(Phone.DOWN);
		until("focus on row 2", () -> rowOf(FOCUS) > first, 3000);
		keys(Phone.FIRE, Phone.FIRE);
		// After the two FIREs the team menu lists four items.
		assertEquals(4, items().size());
		open("startItem");
		keys(Phone.FIRE);
		for (int p = 1; p <= 2; p++) {
			// A final copy of p for the lambda. Each player gets a state 5 banner titled with
			// their number before their run.
			int player = p;
			until("banner", () -> playing("PlayScreen") && in("state") == 5 && ("Player " + player).equals(Phone.get(play(), "title")), 10000);
			Phone.shot("d-banner" + p);
			Phone.press(Phone.FIRE);
			pushOff();
			cheat(5, 6);
			until("finish", () -> in("state") == 2, 15000);
			Phone.press(Phone.FIRE);
		}
		assertEquals(3, in("state"));
		// Both players appear among the first two ranking entries, in either order.
		assertEquals(2, st("GameLoop", "choiceCount"));
		List<String> names = Arrays.asList((String[]) st("GameLoop", "choiceNames")).subList(0, 2);
		assertTrue(names.contains("Player 1") && names.contains("Player 2"));
		Phone.shot("d-ranking");
		Phone.press(Phone.FIRE);
		expect("startMenu");
	}

	@Test
	public void da_multiplayerJumpRankingKeepsEachPlayersTotal() {
		open("playItem", "firstGameItem", "teamItem");
		expect("teamMenu");
		keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		open("startItem");
		int[] totals = new int[2];
		for (int p = 0; p < 2; p++) {
			until("banner", () -> playing("LevelScene") && in("mode") == 5, 10000);
			Phone.press(Phone.FIRE);
			// Only the first player lands; each total is read from that player's results.
			jump("da-air" + p, p == 0, Phone.DOWN, Phone.DOWN, Phone.UP);
			totals[p] = (Integer) st("LevelScene", "totalScore");
			Phone.press(Phone.FIRE);
		}
		assertEquals(3, in("mode"));
		int[] ranked = (int[]) st("GameLoop", "choiceResults");
		// Ranking entries are compared in play order with each player's own total.
		assertEquals(totals[0], ranked[0]);
		assertEquals(totals[1], ranked[1]);
		Phone.shot("da-ranking");
		Phone.press(Phone.FIRE);
		expect("startMenu");
	}

	@Test
	public void e_freeJumpHasNoTargetAndIsRatedByItsInput() {
		open("playItem", "firstGameItem", "lastStageItem");
		expect("characterScreen");
		Phone.press(Phone.FIRE);
		jump("e-air", true, Phone.UP, Phone.LEFT, Phone.RIGHT);
		// The last stage has no target sequence; its marks, from the keyed input alone, must fall
		// in 27 to 33.
		assertEquals(0, in("targetLength"));
		for (int s : judges()) {
			assertTrue(s >= 27 && s <= 33);
		}
		keys(Phone.FIRE, Phone.FIRE);
		expect("startMenu");
	}

	@Test
	public void f_tutorialScenesOnStageZeroOfASeasonSkipAndKeysMatchingTheStage() {
		// Flag 64 is set at this point; test g clears it through tutorialItem.
		assertEquals(1, GMIDlet.hasFlag(64));
		open("playItem", "firstGameItem", "storyItem");
		expect("characterScreen");
		Phone.press(Phone.FIRE);
		// Scene (4, 0, 0) is the first tip. It can be skipped, and SOFT2 returns to mode 0.
		until("first tip", () -> playing("LevelScene") && GameLoop.currentScene == GameLoop.findScene(4, 0, 0), 10000);
		assertTrue(GameLoop.skippable);
		Phone.shot("f-tip");
		Phone.press(Phone.SOFT2);
		until("skipped", () -> GameLoop.currentScene == -1 && in("mode") == 0, 3000);
		Phone.press(Phone.RIGHT);
		// Tip numbers are paired with the key pressed after each one. Every tip is shot, closed
		// with FIRE, then answered.
		int[] tips = { 1, 2, 3, 4, 6, 7 };
		int[] keys = { Phone.LEFT, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.FIRE };
		for (int i = 0; i < tips.length; i++) {
			int tip = tips[i];
			until("tip " + tip, () -> GameLoop.currentScene == GameLoop.findScene(4, tip, 0), 20000);
			Phone.shot("f-tip" + tip);
			Phone.press(Phone.FIRE);
			until("tip closed", () -> in("mode") == 0, 3000);
			Phone.press(keys[i]);
		}
		until("last tip", () -> GameLoop.currentScene == GameLoop.findScene(4, 8, 0), 20000);
		Phone.press(Phone.FIRE);
		until("results", () -> in("mode") == 2, 20000);
		// The tutorial run must earn label 21 and marks of 36 to 44.
		assertTrue(toasted(label(21)));
		for (int s : judges()) {
			assertTrue(s >= 36 && s <= 44);
		}
		keys(Phone.FIRE, Phone.FIRE);
		// In story play two FIREs after the results reach mode 4, the standings, and FIRE there
		// starts stage index 1.
		assertEquals(4, in("mode"));
		Phone.shot("f-standings");
		Phone.press(Phone.FIRE);
		until("stage 2", () -> playing("LevelScene") && (Integer) st("GameLoop", "stage") == 1, 10000);
	}

	@Test
	public void g_pauseMenu() {
		AppCanvas canvas = (AppCanvas) get("instance");
		// Runs inside the story stage test f left open; SOFT1 opens the pause menu.
		Phone.press(Phone.SOFT1);
		expect("gameMenu");
		open("settingsItem");
		expect("gameSettingsMenu");
		open("tutorialItem");
		assertEquals(0, GMIDlet.hasFlag(64));
		Phone.press(Phone.SOFT2);
		expect("gameMenu");
		open("aboutItem");
		until("about", () -> get("screen") != get("gameMenu"), 3000);
		Phone.press(Phone.SOFT2);
		expect("gameMenu");
		open("resumeItem");
		until("resumed", () -> AppCanvas.phase == 3 && !GameLoop.paused, 3000);
		// Hiding and showing the canvas must bring the pause menu back even after resuming.
		canvas.hideNotify();
		canvas.showNotify();
		expect("gameMenu");
		Object before = play();
		open("restartItem");
		// The restart shows as a new screen object in phase 3, with tutorialStep back at 0.
		until("restarted", () -> play() != before && AppCanvas.phase == 3, 5000);
		assertEquals(0, in("tutorialStep"));
		Phone.press(Phone.SOFT1);
		open("quitItem");
		// Quit first shows an item whose text is messages[11]; SOFT1 then leads to startMenu.
		assertEquals(AppCanvas.messages[11], ((DisplayItem) items().elementAt(0)).content);
		Phone.press(Phone.SOFT1);
		expect("startMenu");
	}

	@Test
	public void h_cheatCodesStageJumpAndCeremony() {
		cheat(9, 0, 2);
		// Code 902 sets the current level's stars to 1. Code 89 opens the finale, which up to
		// three FIREs leave.
		assertEquals(1, MenuScreen.levelStars[MenuScreen.currentLevel]);
		cheat(8, 9);
		expect("finaleScreen");
		Phone.shot("h-ceremony");
		for (int i = 0; i < 3 && get("screen") != get("startMenu"); i++) {
			Phone.press(Phone.FIRE);
		}
		expect("startMenu");
	}

	/** Per season stage of event A: the stage's key sequence in /a/l, then keys that end the combo and score enough to win. */
	static final int[][] WINS = { { Phone.LEFT, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.DOWN },
			{ Phone.LEFT, Phone.DOWN, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN },
			{ Phone.DOWN, Phone.LEFT, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN },
			{ Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN },
			{ Phone.RIGHT, Phone.DOWN, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP },
			{ Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN } };

	@Test
	public void i_seasonWonByKeysStandingsContinueAfterARestartCeremonyHighScore() throws Exception {
		open("playItem", "firstGameItem", "storyItem");
		expect("storyMenu");
		open("newStoryItem");
		// The first item's text must begin messages[41]; SOFT1 then moves on to the character
		// screen.
		assertTrue(AppCanvas.messages[41].startsWith((String) ((DisplayItem) items().elementAt(0)).content));
		Phone.press(Phone.SOFT1);
		expect("characterScreen");
		// RIGHT before FIRE changes the pick; after the restart levelCharacter[1] must still be 1.
		keys(Phone.RIGHT, Phone.FIRE);
		for (int stage = 0; stage < WINS.length; stage++) {
			int s = stage;
			until("stage " + s, () -> playing("LevelScene") && (Integer) st("GameLoop", "stage") == s, 10000);
			if (s == 1) {
				// At stage index 1 the app is restarted to check that the story was saved: the
				// story menu then lists two items, and continuing resumes that stage.
				Phone.restart();
				Phone.startGame(0);
				until("menus", () -> (Integer) get("state") == 2 && get("screen") != null, 40000);
				Phone.press(Phone.SOFT2);
				open("playItem", "firstGameItem", "storyItem");
				expect("storyMenu");
				assertEquals(2, items().size());
				open("continueStoryItem");
				until("stage 2", () -> play() != null && (Integer) st("GameLoop", "stage") == 1, 10000);
				assertEquals(1, ((int[]) st("MenuScreen", "levelCharacter"))[1]);
			}
			jump("i-air" + s, true, WINS[s]);
			keys(Phone.FIRE, Phone.FIRE);
			assertEquals(4, in("mode"));
			// Each winning run must rank first, scoreRank 0, on the standings.
			assertEquals(0, st("GameLoop", "scoreRank"));
			Phone.shot("i-standings" + s);
			Phone.press(Phone.FIRE);
		}
		expect("finaleScreen");
		Phone.shot("i-ceremony");
		for (int i = 0; i < 3 && get("screen") != get("startMenu"); i++) {
			Phone.press(Phone.FIRE);
		}
		expect("startMenu");
		// Six won stages give a season total of 30 in entry 1. It is stored as entry 2 of high
		// score table 1 under the first player name.
		assertEquals(30, ((int[]) st("MenuScreen", "levelTotalScore"))[1]);
		open("scoresItem", "firstTableItem");
		expect("highScoreMenu");
		assertEquals(30, ((int[][]) st("MenuScreen", "highScoreValues"))[1][2]);
		assertEquals(((String[]) get("playerNames"))[0], ((String[][]) st("MenuScreen", "highScoreNames"))[1][2]);
		Phone.shot("i-highscores");
	}
}
