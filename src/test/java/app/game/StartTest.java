/*
 * Checks that launcher item 0 starts the game and shows the shared canvas, a MenuScreen.
 */
package app.game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

public class StartTest {

	@Test
	public void launcherItemZeroShowsTheGameCanvas() {
		Phone.start();
		Object screen = Phone.startGame(0);
		assertTrue(screen instanceof MenuScreen);
		assertSame(AppCanvas.instance, screen);
	}
}
