/*
 * Drives the launcher through one emulator run, with tests taken in name order so each starts
 * where the last one left the screen, menu position and record store. State is read from the
 * running suite's static fields, and a restart reloads classes but keeps record stores. Most tests
 * end back on the menu (state 3), which the next one expects.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Phone;

/** The launcher's jobs, in one run of the suite (the tests follow each other in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {

	/**
	 * One boot serves every test, so t3 and later rely on the menu index the previous test leaves.
	 */
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/**
	 * Read afresh each time, so after Phone.restart it comes from the newly loaded classes.
	 */
	private static int state() {
		return (Integer) Phone.get("unnamed.MenuCanvas", "state");
	}

	private static Object canvas() {
		return Phone.get("unnamed.MainMIDlet", "canvas");
	}

	private static Object field(String name) {
		return Phone.get(canvas(), name);
	}

	/**
	 * Key handling runs on the emulator's own threads, so the state is polled for up to 10 s, not
	 * checked once.
	 */
	private static void inState(int state) {
		assertTrue("state " + state, Phone.waitFor(() -> state() == state, 10000));
	}

	@Test
	public void t1SplashThenLanguageChoiceSavedAndNotAskedAgain() throws Exception {
		// getRGB includes alpha, hence the mask before comparing with the plain RGB colour.
		assertTrue(Phone.waitFor(() -> (Phone.screen().getRGB(0, 0) & 0xFFFFFF) == 0x24469D, 5000));
		inState(2);
		Phone.shot("launcher-language");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		inState(3);
		RecordStore rs = RecordStore.openRecordStore("WinterPack", false);
		// Choosing the second language must leave exactly these five bytes in record 1 of the
		// WinterPack store.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 1 }, rs.getRecord(1));
		rs.closeRecordStore();

		Phone.restart();
		// Waiting only to leave states 0 and 1 lets a wrongly shown language screen (state 2) fail
		// the next assertion instead of timing out.
		assertTrue(Phone.waitFor(() -> state() != 0 && state() != 1, 15000));
		assertEquals(3, state());
		assertEquals(1, Phone.get("unnamed.MenuCanvas", "languageIndex"));
	}

	@Test
	public void t2MenuCarousel() {
		inState(3);
		// setState sets the state before the soft labels, the right one last
		assertTrue(Phone.waitFor(() -> "Info".equals(field("rightAction")), 5000));
		assertEquals("Wählen", field("leftAction"));
		int pos = (Integer) field("scrollPos");
		// The carousel scrolls without any key being pressed.
		assertTrue(Phone.waitFor(() -> (Integer) field("scrollPos") != pos, 2000));
		Phone.shot("launcher-menu");
		// From item 0, LEFT wraps to 3, RIGHT twice goes 3→0→1, and LEFT gives 0, so the four
		// items wrap both ways.
		Phone.press(Phone.LEFT);
		assertEquals(3, field("menuIndex"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(1, field("menuIndex"));
		Phone.press(Phone.LEFT);
		assertEquals(0, field("menuIndex"));
	}

	@Test
	public void t3PortalPageVisitAndReturn() {
		// t2 leaves item 0 selected, so two RIGHTs choose item 2, the portal.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		inState(4);
		assertTrue(((String[][]) field("pages")).length > 1);
		Phone.shot("launcher-portal");
		Phone.press(Phone.RIGHT);
		assertEquals(1, field("pageIndex"));
		// The harness proxy records platformRequest URLs and returns false instead of opening
		// them, after which the canvas must be current again.
		Phone.press(Phone.SOFT1);
		assertTrue(Phone.waitFor(() -> Phone.urls().contains("http://localhost/portal"), 5000));
		assertTrue(Phone.waitFor(() -> Phone.current() == canvas(), 5000));
		Phone.press(Phone.SOFT2);
		inState(3);
	}

	@Test
	public void t4VersionPage() {
		// The menu still has item 2 selected, so one RIGHT reaches item 3; after the version page,
		// RIGHT wraps back to 0.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		inState(5);
		assertEquals("WinterPack Version 1.0.0", ((String[][]) field("pages"))[0][0]);
		Phone.press(Phone.SOFT2);
		inState(3);
		Phone.press(Phone.RIGHT);
		assertEquals(0, field("menuIndex"));
	}

	private static void startsGame(int item, String className) throws Exception {
		inState(3);
		for (int i = 0; i < item; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		// State 0x12c is the launcher's launching state.
		assertTrue(Phone.waitFor(() -> state() == 0x12c, 5000));
		// the game runs, or (its package not built) the launcher's error screen shows why it could not
		assertTrue(Phone.waitFor(() -> {
			Object game = Phone.get(Phone.get("unnamed.MainMIDlet", "instance"), "executed");
			if (game != null) {
				return game.getClass().getName().equals(className);
			}
			return (Integer) field("errorCode") == 1 && field("error").toString().endsWith(": " + className);
		}, 10000));
		Phone.shot("launcher-game-" + item);
		// Restarting puts the next call back on the launcher menu.
		Phone.restart();
	}

	@Test
	public void t5MenuItemsStartGame1AndGame2() throws Exception {
		startsGame(0, "app.game.GMIDlet");
		startsGame(1, "game.GMIDlet");
	}

	@Test
	public void t6AboutReturnsAndQuits() {
		inState(3);
		Phone.press(Phone.SOFT2);
		// SOFT2 opens screen 0x65 and SOFT2 there goes back. On the second visit, FIRE quits,
		// which shows up through the proxied notifyDestroyed.
		inState(0x65);
		Phone.press(Phone.SOFT2);
		inState(3);
		Phone.press(Phone.SOFT2);
		inState(0x65);
		assertFalse(Phone.destroyed());
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(Phone::destroyed, 5000));
	}

	@Test
	public void t7GameWithoutItsJadStartsAndAFailedStartLeavesTheNextFree() throws Exception {
		// Game-1 names a JAD resource missing from the jar (the suite's properties serve), Game-2 a missing class
		String jad = "src/test/resources/unnamed/MissingParts.jad";
		// A different JAD gives the suite other properties for this run.
		Phone.restart(jad);
		startsGame(0, "app.game.GMIDlet");
		Phone.restart(jad);
		inState(3);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Object launcher = Phone.get("unnamed.MainMIDlet", "instance");
		// the launch thread ends after the error screen is set up
		assertTrue(Phone.waitFor(() -> (Integer) field("errorCode") == 1 && Phone.get(launcher, "executing") == null, 10000));
		assertTrue(field("error").toString().endsWith(": game.Missing"));
		// the launcher's next start, as its menu makes it
		launcher.getClass().getMethod("executeMIDlet", int.class).invoke(launcher, 0);
		assertTrue(Phone.waitFor(() -> Phone.get(launcher, "executed") != null, 10000));
	}
}
