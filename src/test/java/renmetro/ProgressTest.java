/*
 * Plays levels to their exits and to the player's death. It checks stats screen 11, the move to
 * the next level, the finish after the fifth level, game over, and the saved level, score and
 * inventory that loadRecords reads back. Tests that check a best score set difficulty first, so
 * the score lands in the matching bestMedium or bestHard field.
 */
package renmetro;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest {
	// Walks the player up into the exit above (x, y) and waits for the level's stats.
	private static void walkIntoTheExit(GameCore2 game, Sprite player, int x, int y) {
		player.x = x;
		player.y = y;
		Phone.hold(Phone.UP, "the level's stats", new Phone.Condition() {
			public boolean holds() {
				return GameCore2.instance.screenState == 11;
			}
		});
		// gameMode is 1 once the stats show, as it is again at game over.
		assertEquals(1, game.gameMode);
	}

	@Test
	public void theExitShowsTheStatsThenTheNextLevelWithTheInventoryButNotTheKeyAndSavesProgress() {
		GameCore2 game = Phone.playLevel(0);
		Sprite player = Phone.alone(game);
		player.frames[0][0] = 95;
		// The key 98 in slot 1 must not carry over: the next level starts with 95 in slot 0 and
		// slot 1 empty.
		player.frames[1][0] = 98;
		// the exit 101/102 at columns 6-7, row 1
		walkIntoTheExit(game, player, 112, 56);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(5);
		assertEquals(1, GameCore2.levelIndex);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(wwMain.maxState);
		player = game.actors[GameCore2.playerIndex];
		assertEquals(95, player.frames[0][0]);
		assertEquals(0, player.frames[1][0]);
		// savedLevel is cleared so that the 1 must come from storage.
		GameCore2.savedLevel = 0;
		game.loadRecords();
		assertEquals(1, GameCore2.savedLevel);
	}

	@Test
	public void afterTheFifthLevelTheFinishTextResetsTheSavedLevelAndKeepsTheBestScore() {
		GameCore2.difficulty = 2;
		GameCore2 game = Phone.playLevel(4);
		Sprite player = Phone.alone(game);
		GameCore2.score = 777;
		// the exit 101/102 at columns 7-8, row 1
		walkIntoTheExit(game, player, 128, 56);
		Phone.press(Phone.SELECT);
		// After level index 4 the stats lead to screen 2 with levelIndex 5. The finish text clears
		// savedLevel. At difficulty 2 the 777 is kept in bestMedium, and it survives initRecords
		// and loadRecords.
		Phone.waitForScreen(2);
		assertEquals(5, GameCore2.levelIndex);
		Phone.waitFor("the finish text", new Phone.Condition() {
			public boolean holds() {
				return GameCore2.savedLevel == 0;
			}
		});
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(4);
		assertEquals(777, game.bestMedium);
		game.bestMedium = 0;
		GameCore2.savedLevel = 4;
		game.initRecords();
		game.loadRecords();
		assertEquals(777, game.bestMedium);
		assertEquals(0, GameCore2.savedLevel);
	}

	@Test
	public void thePlayersDeathShowsGameOverKeepsTheBestScoreThenTheMainMenu() {
		GameCore2.difficulty = 3;
		final GameCore2 game = Phone.playLevel(0);
		final Sprite player = Phone.alone(game);
		GameCore2.score = 555;
		player.life = 1;
		final Sprite enemy = game.actors[game.spawnCreature((byte)4, 1)];
		enemy.state = 9;
		// The kind-4 creature is moved onto the player every poll until the player, at 1 life,
		// dies and screen 2 shows. At difficulty 3 the score goes to bestHard.
		Phone.waitFor("the player's death", new Phone.Condition() {
			public boolean holds() {
				enemy.x = player.x;
				enemy.y = player.y;
				return game.screenState == 2;
			}
		});
		assertEquals(1, game.gameMode);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(4);
		assertEquals(555, game.bestHard);
	}

	@Test
	public void continueStartsTheSavedLevelWithTheSavedScoreAndInventoryAfterARestart() {
		GameCore2 game = Phone.toMainMenu();
		GameCore2.levelIndex = 2;
		GameCore2.score = 345;
		game.actors[GameCore2.playerIndex].frames[0][0] = 93;
		game.saveProgress(0);
		// a new start reads the records again
		GameCore2.score = 0;
		GameCore2.savedLevel = 0;
		// Score, savedLevel and the first saved slot are cleared so the asserts prove they were
		// reloaded.
		game.savedInventory[0][0] = 0;
		game.initRecords();
		game.loadRecords();
		// DOWN from item 1 picks item 2, Continue, which starts level 2 with score 345 and kind 93
		// in slot 0.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(5);
		assertEquals(2, GameCore2.levelIndex);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(wwMain.maxState);
		assertEquals(2, GameCore2.levelIndex);
		assertEquals(345, GameCore2.score);
		assertEquals(93, game.actors[GameCore2.playerIndex].frames[0][0]);
	}
}
