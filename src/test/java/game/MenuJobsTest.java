/*
 * Walks the game started from launcher item 1 through its loading, home menu entries, record
 * pages, links, cheat codes, demo gate, saved options and exit, using key presses from the
 * harness. Every field is read by name, so the helpers keep working after g_ restarts the suite.
 * The tests run in name order on one suite started in startSuite. a_ must answer the start-up
 * questions first, each later test begins and ends on the home menu, and h_ ends the suite.
 */
package game;

import static harness.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 7: the menu jobs of Snowy Days, started as a user starts it (launcher item 1). Runs in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	@BeforeClass
	public static void startSuite() {
		start();
		startGame(1);
	}

	// The fields are read by reflection, so that they also work on the classes of a restarted suite.
	static Object canvas() {
		return get("game.MainCanvas", "instance");
	}

	static Object field(String name) {
		return get(canvas(), name);
	}

	static Object screen() {
		return field("currentScreen");
	}

	/**
	 * The current screen's flag bits: 0x1000 marks the language choice and 0x2000 the sound
	 * question, as a_'s assertion messages name them.
	 */
	static int flags() {
		return (Integer) get(screen(), "flags");
	}

	static int state() {
		return (Integer) field("state");
	}

	static Vector<?> items(Object menu) {
		return (Vector<?>) get(menu, "items");
	}

	static String text(int i) {
		return ((String[]) get("game.MainCanvas", "texts"))[i];
	}

	static boolean at(Object menu) {
		return waitFor(() -> screen() == menu, 3000);
	}

	/**
	 * Home counts as reached only when state is 2 and the current screen is defaultScreen, waited
	 * for up to 15 seconds.
	 */
	static boolean home() {
		return waitFor(() -> state() == 2 && screen() == field("defaultScreen"), 15000);
	}

	/** Selects the current menu's row that holds the canvas field ITEM, presses fire and waits for the next screen. */
	static void open(String item) {
		// The row is found by the identity of the canvas field's object, and at most twelve UP or
		// DOWN presses move selectedIndex onto it. The wait after FIRE does not fail on a timeout,
		// so callers check the reached screen themselves.
		int index = items(screen()).indexOf(field(item));
		assertTrue(item, index >= 0);
		for (int i = 0; i < 12 && (Integer) get(screen(), "selectedIndex") != index; i++) {
			key((Integer) get(screen(), "selectedIndex") < index ? DOWN : UP);
		}
		Object menu = screen();
		key(FIRE);
		waitFor(() -> screen() != menu, 3000);
	}

	/**
	 * listRecordStores gives null when no store exists, hence the null check.
	 */
	static boolean stored(String name) throws Exception {
		String[] names = RecordStore.listRecordStores();
		return names != null && Arrays.asList(names).contains(name);
	}

	/** Presses a key and waits until the game's loop has taken it (a second key would replace it). */
	static void key(int code) {
		// The wait ends when pendingKey is back to 0. A timeout is not reported.
		press(code);
		waitFor(() -> (Integer) get("game.MainCanvas", "pendingKey") == 0, 3000);
	}

	static void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	@Test
	public void a_loadingLanguageSoundWelcome() {
		assertTrue("logo", waitFor(() -> MainCanvas.mode == 3, 5000));
		assertTrue("splash", waitFor(() -> MainCanvas.mode == 2, 5000));
		assertTrue("language choice", waitFor(() -> state() == 2 && (flags() & 0x1000) != 0, 15000));
		assertEquals(2, items(screen()).size());
		// DOWN then FIRE picks the second language row, which makes text entry 0 "Deutsch". In
		// this game SOFT1 on the sound question leaves sound off and shows the welcome panel in
		// state 3.
		keys(DOWN, FIRE);
		assertTrue("sound question", waitFor(() -> (flags() & 0x2000) != 0, 3000));
		assertEquals("Deutsch", text(0));
		key(SOFT1);
		assertTrue("welcome panel", waitFor(() -> state() == 3, 3000));
		assertFalse(SoundPlayer.soundEnabled);
		assertTrue(home());
		shot("game-home");
	}

	@Test
	public void b_homeMenuEntries() {
		Object home = screen();
		key(DOWN);
		assertEquals(1, get(home, "selectedIndex"));
		key(UP);
		assertEquals(0, get(home, "selectedIndex"));
		// Each pair names a home entry and the menu it must open. The first three entries select
		// slots 0 to 2 and the last two select slot 3, so min(i, 3) gives 0, 1, 2, 3, 3.
		String[][] entries = {{"gridGameItem", "levelMenu"}, {"stackGameItem", "levelMenu"},
				{"fightGameItem", "levelMenu"}, {"allGamesItem", "slotMenu"}, {"recordsItem", "slotsMenu"}};
		for (int i = 0; i < entries.length; i++) {
			open(entries[i][0]);
			assertTrue(entries[i][1], at(field(entries[i][1])));
			assertEquals(Math.min(i, 3), UpgradeScreen.selectedSlot);
			key(SOFT2);
			assertTrue(at(home));
		}
		open("optionsItem");
		assertTrue(waitFor(() -> items(screen()).contains(field("soundToggleItem")), 3000));
		key(SOFT2);
		assertTrue(at(home));
		open("aboutItem");
		assertTrue("About", waitFor(() -> items(screen()).stream().anyMatch(
				i -> String.valueOf(get(i, "content")).endsWith(": 1.2.1")), 3000));
		key(SOFT1);
		assertTrue(at(home));
		open("helpItem");
		Object help = screen();
		// Help has two pages, and RIGHT and LEFT move pageIndex between them.
		assertEquals(2, ((Vector[]) get(help, "itemGroups")).length);
		key(RIGHT);
		assertEquals(1, get(help, "pageIndex"));
		key(LEFT);
		assertEquals(0, get(help, "pageIndex"));
		key(SOFT1);
		assertTrue(at(home));
	}

	@Test
	public void c_recordsPages() {
		open("recordsItem");
		Object records = screen();
		// Pages 0 to 3 each show UpgradeScreen.strings[page] first. After the fourth RIGHT, LEFT
		// gives page 2, so RIGHT on the last page stays on page 3.
		for (int page = 0; page < 4; page++) {
			assertEquals(page, get(records, "pageIndex"));
			assertEquals(UpgradeScreen.strings[page], get(items(records).get(0), "content"));
			key(RIGHT);
		}
		key(LEFT);
		assertEquals(2, get(records, "pageIndex"));
		key(SOFT2);
		assertTrue(home());
	}

	@Test
	public void d_shareAndBonusLinks() {
		open("shareItem");
		assertEquals(text(25), get(items(screen()).get(0), "content"));
		key(SOFT1);
		assertTrue(waitFor(() -> urls().contains("http://localhost/winterpack/portal"), 3000));
		assertTrue(home());
		// The link entry is missing until #000* followed by #77* adds it to the home menu.
		assertFalse(items(screen()).contains(field("linkItem")));
		keys(POUND, KEY_0, KEY_0, KEY_0, STAR, POUND, KEY_7, KEY_7, STAR);
		open("linkItem");
		assertEquals(UpgradeScreen.strings[6], get(items(screen()).get(0), "content"));
		key(SOFT1);
		assertTrue(waitFor(() -> urls().contains("http://localhost/winterpack/bonus"), 3000));
		assertTrue(home());
	}

	@Test
	public void e_cheatCodes() throws Exception {
		open("gridGameItem");
		key(SOFT2);
		// After #901*, slot 0 is at level 0. #59* raises it to 1 and creates the named record
		// store, and #55* removes that store again.
		keys(POUND, KEY_0, KEY_0, KEY_0, STAR, POUND, KEY_9, KEY_0, KEY_1, STAR);
		assertEquals(0, UpgradeScreen.slotLevels[0]);
		keys(POUND, KEY_5, KEY_9, STAR);
		assertEquals(1, UpgradeScreen.slotLevels[0]);
		assertTrue(stored("b_WinterFun_op"));
		keys(POUND, KEY_5, KEY_5, STAR);
		assertFalse(stored("b_WinterFun_op"));
	}

	@Test
	public void f_demoGate() {
		MainCanvas.demoMode = true;
		MainCanvas.demoMessages[MainCanvas.languageIndex] = "Demo\n\nFull version";
		// In demo mode every slot reports one level. Slot 0 is set to level 1 so the grid game can
		// start, and #54* ends that level. FIRE is pressed at each poll to step through the panels
		// until the demo message shows.
		for (int slot = 0; slot < 4; slot++) {
			assertEquals(1, UpgradeScreen.getLevelCount(slot));
		}
		UpgradeScreen.slotLevels[0] = 1;
		open("gridGameItem");
		key(FIRE);
		assertTrue(waitFor(() -> MainCanvas.scene != null && state() == 4, 5000));
		assertEquals(0, GameScene.itemIndex);
		keys(POUND, KEY_5, KEY_4, STAR);
		assertTrue("demo message", waitFor(() -> {
			key(FIRE);
			return screen() != null && "Demo".equals(get(items(screen()).get(0), "content"));
		}, 15000));
		// The message's lines become rows: "Demo" first, and the line after the empty one last.
		assertEquals("a text's lines after an empty one stay", "Full version", get(items(screen()).lastElement(), "content"));
		key(SOFT2);
		assertTrue(home());
	}

	@Test
	public void g_optionsSavedOverRestart() throws Exception {
		open("optionsItem");
		// Each RIGHT steps the focused option: sound on, vibration giving eventOffset 4, English
		// texts, and hint flag 0x20 cleared.
		key(RIGHT);
		assertTrue(waitFor(() -> SoundPlayer.soundEnabled, 3000));
		keys(DOWN, RIGHT);
		assertTrue("vibration", waitFor(() -> SoundPlayer.eventOffset == 4, 3000));
		keys(DOWN, RIGHT);
		assertTrue("language", waitFor(() -> "English".equals(text(0)), 3000));
		keys(DOWN, RIGHT);
		assertTrue("hints", waitFor(() -> (GMIDlet.flagMask & 0x20) == 0, 3000));
		shot("game-options");
		key(SOFT2);
		assertTrue(home());
		restart();
		startGame(1);
		// After the restart the sound question comes first, with the stored language. The options
		// must have been kept, and here SOFT2 answers yes.
		assertTrue("sound question", waitFor(() -> state() == 2 && (flags() & 0x2000) != 0, 20000));
		assertEquals("English", text(0));
		assertEquals(4, get("game.SoundPlayer", "eventOffset"));
		assertEquals(0, (Byte) get("game.GMIDlet", "flagMask") & 0x20);
		key(SOFT2);
		assertTrue(waitFor(() -> (Boolean) get("game.SoundPlayer", "soundEnabled"), 3000));
		assertTrue(home());
	}

	@Test
	public void h_exit() {
		open("exitItem");
		// The exit entry shows text 33. SOFT1 confirms, the goodbye panel shows in state 6, and
		// the suite must then end.
		assertEquals(text(33), get(items(screen()).get(0), "content"));
		key(SOFT1);
		assertTrue("goodbye panel", waitFor(() -> state() == 6, 3000));
		assertTrue(waitFor(() -> destroyed(), 15000));
	}
}
