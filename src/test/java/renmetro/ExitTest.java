/*
 * Picks main menu item 6, reached by wrapping up from item 1, and expects frameCount to stop
 * changing afterwards.
 */
package renmetro;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void theMainMenusLastItemEndsTheMidlet() throws InterruptedException {
		GameCore2 game = Phone.toMainMenu();
		Phone.press(Phone.UP);
		assertEquals(6, game.menuSelection);
		Phone.press(Phone.SELECT);
		Thread.sleep(300L);
		long frames = GameCore.frameCount;
		Thread.sleep(500L);
		assertEquals("the ticker stopped", frames, GameCore.frameCount);
	}
}
