/*
 * Checks that starting launcher menu item 1 brings up an UpgradeScreen.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

public class StartTest {
	@Test
	public void launcherItemOneShowsTheUpgradeScreen() {
		Phone.start();
		assertTrue(Phone.startGame(1) instanceof UpgradeScreen);
	}
}
