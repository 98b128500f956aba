/*
 * Plays the three mini-games of launcher item 1 through their career, quick play, marathon and
 * all-games modes, with the pause menu and in-game cheat codes. It does this by polling the
 * running scene's fields and pressing keys. startSuite answers the start-up questions and enters
 * #000* before any other code, and h_ does the same after its restart. Each test runs in name
 * order on that suite, starting and ending on the home menu. intro and result bracket every level:
 * intro closes the level panel, a play helper or a cheat ends the level, and result closes the end
 * panel and waits for the results menu.
 */
package game;

import static game.MenuJobsTest.canvas;
import static game.MenuJobsTest.field;
import static game.MenuJobsTest.flags;
import static game.MenuJobsTest.home;
import static game.MenuJobsTest.key;
import static game.MenuJobsTest.keys;
import static game.MenuJobsTest.screen;
import static game.MenuJobsTest.state;
import static game.MenuJobsTest.text;
import static harness.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: the three mini-games and their modes, played through launcher item 1. Runs in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesTest {
	/**
	 * Maps target cell 0 to 8 of the three-by-three grid, row by row, to an arrow key: top middle
	 * UP, middle left LEFT, centre FIRE, middle right RIGHT, bottom middle DOWN. The corners have
	 * 0 and always use a digit key.
	 */
	static final int[] ARROW = {0, UP, 0, LEFT, FIRE, RIGHT, 0, DOWN, 0};

	@BeforeClass
	public static void startSuite() {
		start();
		boot();
		// The check runs inside the wait. While the language choice (0x1000) shows, FIRE takes its
		// first row, until the sound question (0x2000) is up. SOFT1 then answers it.
		assertTrue("sound question", waitFor(() -> {
			if ((flags() & 0x1000) != 0) {
				key(FIRE);
				waitFor(() -> (flags() & 0x1000) == 0, 4000);
			}
			return (flags() & 0x2000) != 0;
		}, 25000));
		key(SOFT1);
		assertTrue(home());
		cheat(0, 0, 0);
	}

	/** Starts Game-2 from the launcher and waits for its first question (language or sound). */
	static void boot() {
		startGame(1);
		// Mask 0x3000 accepts either question, because the first one shown depends on whether a
		// language was stored.
		assertTrue(waitFor(() -> state() == 2 && (flags() & 0x3000) != 0, 20000));
	}

	static Object scene() {
		return get("game.MainCanvas", "scene");
	}

	static int num(Object o, String name) {
		// A String O names a class in the game package whose static field is read, and any other O
		// is an instance. Any Number is narrowed to int.
		return ((Number) (o instanceof String ? get("game." + o, name) : get(o, name))).intValue();
	}

	static int gs(String name) {
		return num("GameScene", name);
	}

	static String string(String array, int i) {
		return ((String[]) get("game.UpgradeScreen", array))[i];
	}

	/** The rows of a menu as text. */
	static String rows(Object menu) {
		StringBuilder b = new StringBuilder();
		for (Object item : (Vector<?>) get(menu, "items")) {
			Object c = get(item, "content");
			b.append(c instanceof String[] ? String.join(" ", (String[]) c) : String.valueOf(c)).append('\n');
		}
		return b.toString();
	}

	static boolean shows(String text) {
		// Whitespace is removed on both sides, so a text matches across row breaks and across
		// joined String[] rows.
		return waitFor(() -> rows(screen()).replaceAll("\\s", "").contains(text.replace(" ", "")), 5000);
	}

	static String panel() {
		return String.join("", (String[]) get("game.GameScene", "lines")).replace(" ", "");
	}

	/**
	 * Unlike key, press does not wait for the loop to take each key. '0' + d gives the MIDP digit
	 * key codes 48 to 57, so cheat(5, 6) presses #, 53, 54 and *.
	 */
	static void cheat(int... digits) {
		press(POUND);
		for (int d : digits) {
			press('0' + d);
		}
		press(STAR);
	}

	/** Selects the current menu's row that holds the canvas field ITEM and presses fire. */
	static void open(String item) {
		int index = ((Vector<?>) get(screen(), "items")).indexOf(field(item));
		assertTrue(item, index >= 0);
		for (int i = 0; i < 12 && (Integer) get(screen(), "selectedIndex") != index; i++) {
			key((Integer) get(screen(), "selectedIndex") < index ? DOWN : UP);
		}
		key(FIRE);
	}

	/** From the home menu: game SLOT's mode menu, then the mode item. */
	static void mode(int slot, String item) {
		open(new String[] {"gridGameItem", "stackGameItem", "fightGameItem", "allGamesItem"}[slot]);
		if (item != null) {
			open(item);
		}
	}

	/** Waits for the level intro panel of a started game, checks its title and closes it with fire. */
	static void intro(int level, int playState) {
		assertTrue("game runs", waitFor(() -> state() == 4 && scene() != null && gs("state") != 0, 8000));
		// Level 0 skips the title check, and a negative level uses the scene's itemIndex + 1, for
		// modes that pick the level themselves. playState is the play phase: 2 for game 0, 5 for
		// game 1 and 8 for game 2.
		assertTrue(panel(), level == 0 || panel().startsWith(text(39) + (level < 0 ? gs("itemIndex") + 1 : level)));
		pause(600);
		key(FIRE);
		assertTrue("play", waitFor(() -> gs("phase") == playState, 3000));
	}

	/** Waits for the end panel (result 1 won, 2 lost) and closes it; returns when the results are shown. */
	static void result(int won, int endState) {
		assertTrue("end", waitFor(() -> gs("phase") == endState, 60000));
		assertEquals(won, gs("result"));
		// Text 34 marks a won panel and text 35 a lost one. The results menu is recognised by
		// state 2, no scene, and text 39.
		assertTrue(waitFor(() -> panel().contains(text(won == 1 ? 34 : 35).replace(" ", "")), 5000));
		press(FIRE);
		assertTrue("results", waitFor(() -> state() == 2 && scene() == null && shows(text(39)), 10000));
	}

	/** Game 0: presses the key of each lit cell (arrows for the middle row and column) until the level ends. */
	static void playGrid(int rounds) {
		Object s = scene();
		// Each poll presses the key of every cell with bit 8 set whose target is not yet in
		// hitMask, and each press uses up one of ROUNDS. Even polls use the arrow and odd polls
		// the digit, so target 4 gives FIRE on one poll and key 5 on the next.
		for (int i = 0; i < 400 && gs("phase") == 2 && rounds > 0; i++) {
			int[] lit = (int[]) get("game.LevelScreen", "cellFlags");
			int[] target = (int[]) get("game.LevelScreen", "cellTargets");
			for (int c = 0; c < 9; c++) {
				if ((lit[c] & 8) != 0 && (num(s, "hitMask") & 1 << target[c]) == 0) {
					int t = target[c];
					press(i % 2 == 0 && ARROW[t] != 0 ? ARROW[t] : KEY_1 + t);
					rounds--;
				}
			}
			pause(30);
		}
	}

	static int playStack(int drops) {
		return playStack(drops, 0);
	}

	/** Game 1: drops the ball when it falls AIM pixels right of the top of the stack, until the level ends. */
	static int playStack(int drops, int aim) {
		Object s = scene();
		int aero = 0;
		for (int i = 0; i < 2000 && gs("phase") == 5 && drops > 0; i++) {
			// A drop is only tried while the ball is on the ground, not in the air, not launched,
			// and the stack has not collapsed.
			boolean free = (Boolean) get(s, "onGround") && !(Boolean) get(s, "inAir") && !(Boolean) get(s, "ballLaunched")
					&& !(Boolean) get(s, "collapsed");
			boolean plane = (Boolean) get(s, "aeroActive");
			if (plane) {
				aero++;
			}
			int top = num(s, "stackSize") - 1;
			// The top's screen x is its world x minus both scroll values. The ball's x is the
			// player's x, or the active plane's, plus 24 plus the stack radius. A drop fires when
			// these are within 2 pixels of AIM apart, so aim 60 drops beside the stack. The return
			// value counts polls with the plane active, not planes.
			int topX = ((int[]) get(s, "stackX"))[top] - num(s, "scrollX") - num(s, "scrollBias");
			int x = (plane ? num(s, "aeroX") : num(s, "playerX")) + 24 + num(s, "stackRadius");
			if (free && Math.abs(x - topX - aim) <= 2 && (plane || num(s, "playerY") >= 0)) {
				press(FIRE);
				drops--;
			}
			pause(20);
		}
		return aero;
	}

	/** Game 1: drops onto the stack until 5 high, then beside it, until the event in FIELD starts; whether it shows. */
	static boolean event(String field, int rgb) {
		Object s = scene();
		// Each of at most 20 tries waits 2.5 seconds for the event field to become non-zero, and
		// otherwise drops one more ball. The ball lands on the stack while it is under 5 high, and
		// 60 pixels right of it after that.
		for (int i = 0; i < 20 && !waitFor(() -> num(s, field) != 0, 2500); i++) {
			playStack(1, num(s, "stackSize") < 5 ? 0 : 60);
		}
		boolean seen = waitFor(() -> box(rgb)[0] >= 0, 3000);
		shot("game1-" + field);
		return seen;
	}

	/** Game 2: walks to a standing enemy and throws, until the level ends. */
	static void playFight() {
		Object s = scene();
		for (int i = 0; i < 2000 && gs("phase") == 8; i++) {
			byte[] health = (byte[]) get(s, "enemyHealth");
			byte[] st = (byte[]) get(s, "enemyState");
			byte[] row = (byte[]) get(s, "enemyRow");
			for (int e = 0; e < health.length; e++) {
				// The first enemy with health and a state from 2 to 5 is the target. LEFT or RIGHT
				// moves the current row toward the enemy's row, and KEY_5 throws once the rows
				// match. One key is pressed per 60 ms poll.
				if (health[e] > 0 && st[e] >= 2 && st[e] <= 5) {
					int cur = num(s, "currentRow");
					press(row[e] < cur ? LEFT : row[e] > cur ? RIGHT : KEY_5);
					if (num(s, "hitCount") == 1) {
						shot("game2-mid");
					}
					break;
				}
			}
			pause(60);
		}
	}

	@Test
	public void a_game0CareerWinThenWrongPressAndTimeOut() throws Exception {
		mode(0, "careerItem");
		open("newGameItem");
		assertTrue(shows(string("levelNames", 0).split(" ")[0]));
		key(SOFT1);
		intro(1, 2);
		assertTrue(panel().contains(string("hintStrings", 0).replace(" ", "")));
		playGrid(8);
		shot("game0-mid");
		int[] rated = (int[]) get("game.GameScene", "resultValues");
		// After eight hits, at least one rating counter must be non-zero.
		assertTrue("ratings", rated[0] + rated[1] + rated[2] > 0);
		playGrid(200);
		result(1, 3);
		String results = rows(screen());
		shot("game0-results");
		// The career results must show these strings and text 41, which quick play in d_ lacks,
		// and slot 0 must be saved at level 1. A good rank puts reward screens before the continue
		// command.
		for (int i : new int[] {8, 9, 10, 11, 12, 14}) {
			assertTrue(results, results.contains(string("strings", i)));
		}
		assertTrue(results.contains(text(41)));
		assertEquals(1, ((int[]) get("game.UpgradeScreen", "slotLevels"))[0]);
		// the next level from the results (through the reward screen when the rank is good)
		while (get(screen(), "leftCommand") != field("continueSlotItem")) {
			assertEquals(field("rewardItem"), get(screen(), "leftCommand"));
			key(SOFT1);
			shot("game0-reward");
		}
		key(SOFT1);
		intro(2, 2);
		Object s = scene();
		int[] pressed = {-1};
		assertTrue("an extra cell", waitFor(() -> {
			int[] lit = (int[]) get("game.LevelScreen", "cellFlags");
			for (int c = 0; c < 9; c++) {
				// Bit 4 marks a cell that must not be pressed. Pressing it within 400 ms of the
				// round start must add at least 1000 ms to elapsed, and its sprite must then stop
				// on its last frame.
				if ((lit[c] & 4) != 0 && GameLoop.totalTimeMs - num(s, "playStartTick") < 400) {
					int before = num(s, "elapsed");
					press(KEY_1 + c);
					pressed[0] = c;
					return num(s, "elapsed") >= before + 1000;
				}
			}
			return false;
		}, 30000));
		Sprite light = ((Sprite[]) get(s, "cellSprites"))[pressed[0]];
		assertTrue("the wrong-press light goes out after its animation",
				waitFor(() -> light.finished && light.animFrame == light.getFrameCount(0) - 1, 2000));
		// key 1 pressed in a later round where no cell asks for it counts as a miss
		int[] misses = {0};
		assertTrue(waitFor(() -> {
			int[] lit = (int[]) get("game.LevelScreen", "cellFlags");
			int[] target = (int[]) get("game.LevelScreen", "cellTargets");
			for (int c = 0; c < 9; c++) {
				// Waits for the first 300 ms of a round in which no lit cell (bit 4 or 8) targets
				// key 1, then presses key 1. Once the next round starts, totalMisses must have
				// grown by one. The level is then lost and slot 0 stays at level 1.
				if ((lit[c] & 12) != 0 && target[c] == 0 || GameLoop.totalTimeMs - num(s, "playStartTick") > 300) {
					return false;
				}
			}
			misses[0] = num("LevelScreen", "totalMisses");
			press(KEY_1);
			return true;
		}, 20000));
		int round = num(s, "playStartTick");
		assertTrue(waitFor(() -> num(s, "playStartTick") != round, 5000));
		assertEquals(misses[0] + 1, num("LevelScreen", "totalMisses"));
		result(2, 3);
		assertEquals(1, ((int[]) get("game.UpgradeScreen", "slotLevels"))[0]);
		key(SOFT2);
		assertTrue(home());
	}

	/** Career of the current slot: from the results through the reward screen to the next level. */
	static void nextLevel() {
		while (get(screen(), "leftCommand") != field("continueSlotItem")) {
			assertEquals(field("rewardItem"), get(screen(), "leftCommand"));
			key(SOFT1);
		}
		key(SOFT1);
	}

	@Test
	public void b_game1CareerWinThenPlaneWindSliderAndTimeOut() {
		mode(1, "careerItem");
		open("newGameItem");
		assertTrue(shows(string("levelNames", 2).split(" ")[0]));
		key(SOFT1);
		intro(1, 5);
		assertTrue(panel().contains(string("tipStrings", 0).replace(" ", "")));
		// Up to four single drops are made, with no plane, until the stack has a second element.
		// The rest of level 1 must also pass without the plane.
		for (int i = 0; i < 4 && num(scene(), "stackSize") <= 1; i++) {
			assertEquals(0, playStack(1));
		}
		assertTrue("stack grows", num(scene(), "stackSize") > 1);
		shot("game1-mid");
		assertEquals(0, playStack(100));
		result(1, 6);
		shot("game1-results");
		// At least four drops must have been rated perfect, good or ok.
		assertTrue(num("SkiRunScreen", "perfectHits") + num("SkiRunScreen", "goodHits") + num("SkiRunScreen", "okHits") >= 4);
		assertTrue(rows(screen()).contains(string("strings", 12)));
		assertEquals(1, ((int[]) get("game.UpgradeScreen", "slotLevels"))[1]);
		nextLevel();
		intro(2, 5);
		playStack(1);
		// In level 2 the plane's grey box must span rows 0 to 15 and the carrier's blue box rows
		// 16 to 47, with the carrier lying horizontally inside the plane. The next drop must then
		// see the plane active.
		assertTrue("the plane at the top, the carrier under it", waitFor(() -> {
			int[] plane = box(0x777777), carrier = box(0x2222CC, 0x6666EE);
			return plane[1] == 0 && plane[3] == 15 && carrier[1] == 16 && carrier[3] == 47 && plane[0] < carrier[0]
					&& carrier[2] < plane[2];
		}, 20000));
		shot("game1-plane");
		assertTrue("the plane of level 2", playStack(1) > 0);
		assertTrue("the wind", event("windPhase", 0x99CCEE));
		// Code 56 ends the level won and 54 ends it lost, as result checks in these tests.
		cheat(5, 6);
		result(1, 6);
		nextLevel();
		intro(3, 5);
		// Level 3 must show the slider, and is then lost.
		assertTrue("the slider", event("sliderState", 0x996633));
		result(2, 6);
		key(SOFT2);
		assertTrue(home());
	}

	@Test
	public void c_game2CareerWinThenPowerZero() {
		mode(2, "careerItem");
		open("newGameItem");
		assertTrue(shows(string("levelNames", 4).split(" ")[0]));
		key(SOFT1);
		intro(1, 8);
		assertTrue(panel().contains(string("messageStrings", 0).replace(" ", "")));
		playFight();
		result(1, 9);
		shot("game2-results");
		String results = rows(screen());
		for (int i : new int[] {14, 40, 12, 39}) {
			assertTrue(results, results.contains(string("strings", i)));
		}
		assertEquals(1, ((int[]) get("game.UpgradeScreen", "slotLevels"))[2]);
		nextLevel();
		// the three enemies turned into the kind that keeps off lane 0 and held back while a raider or bonus takes a lane
		assertTrue(waitFor(() -> state() == 4 && scene() != null && gs("state") != 0, 8000));
		// These codes are entered while the level panel shows. Code 78 changes the enemies' type
		// (enemyType[0] becomes 5, as g_ checks) and 23 sets fastActive. Code 23 is entered again
		// once a raider or bonus holds a lane other than 0.
		cheat(7, 8);
		cheat(2, 3);
		intro(2, 8);
		Object s = scene();
		assertEquals(3, num(s, "enemyCount"));
		assertTrue(waitFor(() -> (Boolean) get(s, "raiderActive") && num(s, "raiderLane") != 0
				|| (Boolean) get(s, "bonusActive") && num(s, "bonusLane") != 0, 60000));
		cheat(2, 3);
		int[] arrived = {0};
		assertTrue("each enemy comes in once a lane is free", waitFor(() -> {
			byte[] st = (byte[]) get(s, "enemyState");
			for (int e = 0; e < 3; e++) {
				// Each enemy that reaches state 2 or above sets its bit, so 7 (bits 0, 1 and 2)
				// means all three came in.
				arrived[0] |= st[e] >= 2 ? 1 << e : 0;
			}
			return arrived[0] == 7;
		}, 30000));
		// Power below 12 shows the player was hit, and the level is then lost.
		assertTrue("hit by a snowball", waitFor(() -> num(s, "power") < 12, 30000));
		result(2, 9);
		key(SOFT2);
		assertTrue(home());
	}

	static boolean at(String item) {
		return waitFor(() -> screen() == field(item), 5000);
	}

	@Test
	public void d_quickPlayResultsRetry() {
		mode(0, "quickPlayItem");
		intro(-1, 2);
		// itemIndex counts from zero, so intro(level + 1) checks that play again starts the same
		// level in a new scene.
		int level = gs("itemIndex");
		cheat(5, 6);
		result(1, 3);
		// Quick play results lack text 41. After any reward screens the left command is play
		// again, and it is also offered after a loss.
		assertFalse(rows(screen()).contains(text(41)));
		while (get(screen(), "leftCommand") == field("rewardItem")) {
			key(SOFT1);
		}
		assertEquals(field("playAgainItem"), get(screen(), "leftCommand"));
		Object played = scene();
		key(SOFT1);
		intro(level + 1, 2);
		assertNotSame(played, scene());
		cheat(5, 4);
		result(2, 3);
		assertEquals(field("playAgainItem"), get(screen(), "leftCommand"));
		key(SOFT2);
		assertTrue(home());
	}

	@Test
	public void e_marathonMovesStraightOn() {
		mode(1, "marathonItem");
		intro(0, 5);
		assertTrue(panel().contains(string("levelNames", 12).replace(" ", "")));
		Object s = scene();
		// The marathon's time limit is 2 × animDelay[0] seconds, in ms. Winning level 0 moves to
		// itemIndex 1 in the same scene and state 4, with the limit unchanged and elapsed time
		// above zero. The final results name level 2.
		int limit = 2 * ((int[]) get("game.GameScene", "animDelay"))[0] * 1000;
		assertEquals(limit, num(s, "timeLimit"));
		cheat(5, 6);
		assertTrue("next level", waitFor(() -> gs("itemIndex") == 1 && gs("phase") == 5, 15000));
		assertSame(s, scene());
		assertEquals(4, state());
		assertEquals(limit, num(s, "timeLimit"));
		assertTrue(num(s, "elapsedTime") > 0);
		cheat(5, 4);
		result(2, 6);
		assertTrue(rows(screen()).contains(text(39) + " 2"));
		key(SOFT2);
		assertTrue(home());
	}

	@Test
	public void f_pauseMenu() throws Exception {
		mode(2, "quickPlayItem");
		intro(-1, 8);
		// SOFT1 during play opens secondaryScreen and pauses the game loop. Each pause menu entry
		// below returns to that screen.
		key(SOFT1);
		assertTrue("paused", at("secondaryScreen"));
		assertTrue((Boolean) get("game.GameLoop", "isPaused"));
		open("resumeItem");
		assertTrue(waitFor(() -> state() == 4 && !(Boolean) get("game.GameLoop", "isPaused"), 5000));
		key(SOFT1);
		assertTrue(at("secondaryScreen"));
		open("optionsItem");
		assertTrue(waitFor(() -> ((Vector<?>) get(screen(), "items")).contains(field("soundToggleItem")), 3000));
		key(SOFT2);
		assertTrue(at("secondaryScreen"));
		open("aboutItem");
		assertTrue(shows(": 1.2.1"));
		key(SOFT1);
		assertTrue(at("secondaryScreen"));
		Object played = scene();
		open("playAgainItem");
		intro(-1, 8);
		assertNotSame(played, scene());
		// Showing another Displayable and then the canvas again must leave the game on the pause
		// menu.
		javax.microedition.lcdui.Display display = GMIDlet.display;
		display.setCurrent(new javax.microedition.lcdui.Form("call"));
		pause(500);
		display.setCurrent((javax.microedition.lcdui.Displayable) canvas());
		assertTrue("hiding pauses", at("secondaryScreen"));
		// Quit shows a confirmation with text 11, and SOFT1 confirms it.
		open("quitItem");
		assertTrue(shows(text(11)));
		key(SOFT1);
		assertTrue(home());
	}

	@Test
	public void g_cheatsInGame() {
		mode(0, "quickPlayItem");
		intro(-1, 2);
		cheat(8, 8);
		// Code 88 sets the low three bits of shownFlags, and 19 sets the first result value to 4.
		// In game 2, 21 freezes the player, so a crash leaves power at maxPower, and 19 raises the
		// score to at least 10000.
		assertTrue(waitFor(() -> (gs("shownFlags") & 7) == 7, 3000));
		cheat(1, 9);
		assertEquals(4, ((int[]) get("game.GameScene", "resultValues"))[0]);
		cheat(5, 4);
		result(2, 3);
		key(SOFT2);
		assertTrue(home());
		mode(2, "quickPlayItem");
		intro(-1, 8);
		Object s = scene();
		cheat(2, 1);
		assertTrue("hit while frozen", waitFor(() -> num(s, "crashCount") > 0, 30000));
		assertEquals(num(s, "maxPower"), num(s, "power"));
		String[] powers = {"doubleActive", "fastActive", "pierceActive", "airstrikeActive", "godMode"};
		// Each code pair switches on the power in the same position in powers.
		int[][] codes = {{2, 2}, {2, 3}, {2, 4}, {2, 7}, {4, 6}};
		for (int i = 0; i < codes.length; i++) {
			cheat(codes[i]);
			assertTrue(powers[i], (Boolean) get(s, powers[i]));
		}
		cheat(7, 8);
		assertEquals(5, ((byte[]) get(s, "enemyType"))[0]);
		cheat(1, 9);
		assertTrue(num(s, "score") >= 10000);
		cheat(5, 6);
		result(1, 9);
		// SOFT1 on these results opens rewardMenu.
		key(SOFT1);
		assertTrue(at("rewardMenu"));
		key(SOFT2);
		assertTrue(home());
	}

	@Test
	public void h_careerAfterRestartCompletesAndUnlocksBonus() throws Exception {
		restart();
		boot();
		// SOFT1 follows boot at once, so the language must have been stored before the restart.
		// #000* is entered again, as in startSuite.
		key(SOFT1);
		assertTrue(home());
		cheat(0, 0, 0);
		mode(0, "careerItem");
		// Slot 0 continues from the level 1 saved in a_, so level 2 starts. Winning it completes
		// the career, whose screen names levelNames[1] and offers the link dialog.
		open("continueSlotItem");
		intro(2, 2);
		cheat(5, 6);
		result(1, 3);
		assertEquals(field("rewardItem"), get(screen(), "leftCommand"));
		key(SOFT1);
		shot("game0-career-done");
		assertTrue(shows(string("levelNames", 1)));
		assertEquals(field("linkDialogItem"), get(screen(), "leftCommand"));
		key(SOFT1);
		assertTrue(shows(string("strings", 4).split(" ")[0]));
		key(SOFT2);
		assertTrue(home());
		// Completing the career adds the link entry to the home menu.
		assertTrue(((Vector<?>) get(screen(), "items")).contains(field("linkItem")));
		mode(0, "careerItem");
		open("statsItem");
		assertTrue(shows(text(32)));
		String stats = rows(screen());
		// The statistics must show level 2 reached and levelNames[11] with 2.
		assertTrue(stats, stats.contains(text(39) + " 2") && stats.contains(string("levelNames", 11) + " 2"));
		key(SOFT2);
		// A new game on the finished career asks first with text 42. SOFT2 cancels, and slot 0
		// stays at level 2.
		open("newGameItem");
		assertTrue(shows(text(42).split(" ")[0]));
		key(SOFT2);
		assertEquals(2, ((int[]) get("game.UpgradeScreen", "slotLevels"))[0]);
		key(SOFT2);
		assertTrue(home());
		// The all-games entry opens its slot menu directly. Its levels chain the games: level 1 is
		// a LevelScreen and level 2 a SkiRunScreen.
		mode(3, null);
		open("newGameItem");
		intro(1, 2);
		assertEquals("game.LevelScreen", scene().getClass().getName());
		cheat(5, 6);
		result(1, 3);
		while (get(screen(), "leftCommand") != field("continueSlotItem")) {
			key(SOFT1);
		}
		key(SOFT1);
		intro(2, 5);
		assertEquals("game.SkiRunScreen", scene().getClass().getName());
		cheat(5, 4);
		result(2, 6);
		key(SOFT2);
		assertTrue(home());
	}
}
