/*
 * Drives the game from launch by SELECT presses through screens 13, 12 and 0 to screen 4, checking
 * the images each stage should have loaded by then.
 */
package renmetro;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughLogoCreditsAndLoadingToTheMainMenu() {
		GameCore2 game = Phone.start();
		Phone.waitForScreen(13);
		assertNotNull(game.legalImage);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(12);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(0);
		assertNotNull(game.titleHeading);
		assertNotNull(game.mapStrip);
		assertNotNull(game.effectFrames[16][0]);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(4);
	}
}
