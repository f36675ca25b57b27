/*
 * Calls GameCore2's rule methods directly on level 0, loaded behind the main menu. It checks
 * pickups and inventory limits, what saveInventory keeps, how damage becomes kills and score, and
 * the screen state machine's steps. Shots and pickups come from spawnProjectile. A shot's owner is
 * set through state (the actor's index) and startKind (0 for the player's side, 1 for the
 * enemy's).
 */
package renmetro;

import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
	/**
	 * Places an item of the given kind on the player and runs the hit check at once. It returns
	 * the projectile slot so the caller can see whether the item was taken.
	 */
	private static int pickup(GameCore2 game, int kind, Sprite player) {
		int slot = game.spawnProjectile(player.x, player.y - 5, 0, (byte)kind, (byte)0);
		game.checkActorHit(Phone.box(player.x, player.y - 5, 14, 8), (byte)slot, 0);
		return slot;
	}

	@Test
	public void pickupsGoToTheFirstFreeSlotAndStayWhenTheInventoryIsFull() {
		GameCore2 game = Phone.loadLevel(0);
		Sprite player = Phone.alone(game);
		// Slots 0 and 2 are filled first, so 92 goes to slot 1, the first free one, and 93 to 95
		// fill slots 3, 4 and 5. With all six full, the key 98 stays live on the map and hasItem
		// returns 0.
		player.frames[0][0] = 95;
		player.frames[2][0] = 91;
		pickup(game, 92, player);
		assertEquals(92, player.frames[1][0]);
		assertEquals(TextStrings.getText(133), game.captionLine2);
		for(int kind = 93; kind < 96; kind++) {
			pickup(game, kind, player);
		}
		assertEquals(95, player.frames[5][0]);
		int left = pickup(game, 98, player);
		assertTrue(game.projectiles[left].life > 0);
		assertEquals(0, game.hasItem(98, GameCore2.playerIndex));
	}

	@Test
	public void theKeyIsKeptOutOfTheSavedInventory() {
		GameCore2 game = Phone.loadLevel(0);
		Sprite player = game.actors[GameCore2.playerIndex];
		player.frames[0][0] = 98;
		player.frames[1][0] = 96;
		game.saveInventory();
		// The key's slot is saved as 0 and the other slots are copied.
		assertEquals(0, game.savedInventory[0][0]);
		assertEquals(96, game.savedInventory[1][0]);
	}

	@Test
	public void damageKillsAndScoreFollowWhoWasHitAndHow() {
		GameCore2 game = Phone.loadLevel(0);
		Sprite player = Phone.alone(game);
		GameCore2.score = 0;
		GameCore2.kills = 0;
		byte enemy = game.spawnCreature((byte)5, 1);
		int health = game.actors[enemy].life;
		// A 3-point hit lowers life by exactly 3 and adds no kill. Killing a kind-5 enemy by
		// contact then scores 5 times 10 = 50.
		game.damageActor(enemy, 3, 0, 0, 1);
		assertEquals(health - 3, game.actors[enemy].life);
		assertEquals(0, GameCore2.kills);
		// a contact kill: one kill, kind * 10 points
		game.damageActor(enemy, 1000, 0, 0, 1);
		assertEquals(1, GameCore2.kills);
		assertEquals(50, GameCore2.score);
		// a host destroyed by the player's shot: two kills, 50 points
		byte host = game.spawnCreature((byte)1, 1);
		int shot = game.spawnProjectile(0, 0, 0, (byte)10, (byte)9);
		game.projectiles[shot].state = GameCore2.playerIndex;
		game.projectiles[shot].startKind = 0;
		game.damageActor(host, 1000, 1, shot, 0);
		assertEquals(3, GameCore2.kills);
		assertEquals(100, GameCore2.score);
		// an enemy's shot on a friend scores nothing
		byte healer = game.spawnCreature((byte)8, 0);
		game.projectiles[shot].state = enemy;
		game.projectiles[shot].startKind = 1;
		game.damageActor(healer, 1000, 1, shot, 0);
		assertEquals(3, GameCore2.kills);
		assertEquals(100, GameCore2.score);
		// hits from a shot go only to the other side
		game.projectiles[shot].kind = 24;
		assertEquals(-1, game.checkTileCollision(Phone.box(player.x, player.y - 5, 14, 8), (byte)shot, 1, 0));
		health = player.life;
		game.projectiles[shot].level = 5;
		game.projectiles[shot].life = 10;
		assertEquals(2, game.checkActorHit(Phone.box(player.x, player.y - 5, 14, 8), (byte)shot, 0));
		assertEquals(health - 5, player.life);
		game.projectiles[shot].kind = 10;
		game.checkActorHit(Phone.box(player.x, player.y - 5, 14, 8), (byte)shot, 0);
		assertEquals(health - 5, player.life);
	}

	@Test
	public void theStateMachineStepsThroughItsScreens() {
		GameCore2 game = Phone.toMainMenu();
		game.setScreen(0);
		Phone.press(Phone.SELECT);
		// SELECT on screen 0 leads to main menu screen 4.
		assertEquals(4, game.screenState);
		// past the last level the briefing step goes to the finish
		GameCore2.levelIndex = 6;
		game.setScreen(5);
		Phone.press(Phone.SELECT);
		assertEquals(2, game.screenState);
		// the last level's end goes to the finish rather than a briefing
		GameCore2.levelIndex = 4;
		game.setScreen(11);
		Phone.press(Phone.SELECT);
		assertEquals(2, game.screenState);
		// The last level's stats set savedLevel to 5, and leaving the finish screen sets it back
		// to 0.
		assertEquals(5, GameCore2.savedLevel);
		Phone.press(Phone.SELECT);
		assertEquals(4, game.screenState);
		assertEquals(0, GameCore2.savedLevel);
	}
}
