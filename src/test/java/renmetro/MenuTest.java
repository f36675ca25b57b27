/*
 * Drives main menu screen 4 with key presses and calls the record methods directly. It checks
 * cursor wrapping over items 1 to 6, help, best scores kept per difficulty, and options that
 * persist. initRecords followed by loadRecords reads back what saveProgress and recordBestScore
 * stored.
 */
package renmetro;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void cursorMovesUpAndDownWrapsAndConfirmPicks() {
		GameCore2 game = Phone.toMainMenu();
		Phone.press(Phone.UP);
		// UP from item 1 wraps to item 6, and DOWN wraps back to item 1. Item 3 opens help, screen
		// 8.
		assertEquals(6, game.menuSelection);
		Phone.press(Phone.DOWN);
		assertEquals(1, game.menuSelection);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(3, game.menuSelection);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(8);
	}

	@Test
	public void helpOpensFromTheMenuAndAnyKeyReturns() {
		GameCore2 game = Phone.toMainMenu();
		game.menuSelection = 3;
		// Key code 42, the '*' key, confirms the item just as SELECT does.
		Phone.press(42);
		Phone.waitForScreen(8);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(4);
	}

	@Test
	public void highScoresKeepTheBestScorePerDifficultyAcrossARestart() {
		GameCore2 game = Phone.toMainMenu();
		GameCore2.difficulty = 2;
		GameCore2.score = 120;
		// At difficulty 2 the best score goes to bestMedium: 120 then 50 leaves 120, and bestEasy
		// is unchanged. Item 5 shows the scores on screen 9.
		game.recordBestScore();
		GameCore2.score = 50;
		game.recordBestScore();
		int easy = game.bestEasy;
		game.bestMedium = 0;
		// what the game reads when it starts
		game.initRecords();
		assertEquals(120, game.bestMedium);
		assertEquals(easy, game.bestEasy);
		game.menuSelection = 5;
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(9);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(4);
	}

	@Test
	public void optionsCycleDifficultyToggleAndBackSavesThemForTheNextStart() {
		GameCore2 game = Phone.toMainMenu();
		GameCore2.levelIndex = 3;
		// Saving level 3 first shows that leaving options resets savedLevel to 0. In options, item
		// 1 moves difficulty from 3 to 1. Items 2 to 4 turn music, effects and captions to 0. Item
		// 5 returns to screen 4 and stores the values read back after the restart.
		game.saveProgress(0);
		game.loadRecords();
		assertEquals(3, GameCore2.savedLevel);
		GameCore2.difficulty = 3;
		GameCore2.musicOn = 1;
		GameCore2.effectsOn = 1;
		game.menuSelection = 4;
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(15);
		assertEquals(1, game.menuSelection);
		Phone.press(Phone.SELECT);
		assertEquals(1, GameCore2.difficulty);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(0, GameCore2.musicOn);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(0, GameCore2.effectsOn);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(0, GameCore2.captionsOn);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(4);
		assertEquals(0, GameCore2.savedLevel);
		GameCore2.difficulty = 2;
		GameCore2.musicOn = 1;
		GameCore2.effectsOn = 1;
		game.initRecords();
		game.loadRecords();
		assertEquals(1, GameCore2.difficulty);
		assertEquals(0, GameCore2.musicOn);
		assertEquals(0, GameCore2.effectsOn);
		assertEquals(0, GameCore2.savedLevel);
	}
}
