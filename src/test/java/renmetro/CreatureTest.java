/*
 * Checks creature behaviour inside running levels: enemy steering, shots and contact damage, a
 * leader that spawns more creatures and drops a key, and boarding a host. Tests create creatures
 * with spawnCreature and set their fields directly. They then poll with Phone.waitFor while the
 * ticker thread advances the game, so each condition is reached by game frames rather than by
 * calls from the test.
 */
package renmetro;

import static org.junit.Assert.*;

import org.junit.Test;

public class CreatureTest {
	/**
	 * Scans all 80 projectile slots for a live shot of the given kind whose startKind matches
	 * side. The tests pass 1 for enemy shots and 0 for the player's.
	 */
	private static boolean shotOf(GameCore2 game, int kind, int side) {
		for(int i = 0; i < 80; i++) {
			if(game.projectiles[i].life > 0 && game.projectiles[i].kind == kind && game.projectiles[i].startKind == side) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void enemiesSteerTowardsThePlayerFireAndHurtByContact() {
		final GameCore2 game = Phone.playLevel(0);
		final Sprite player = Phone.alone(game);
		final Sprite enemy = game.actors[game.spawnCreature((byte)3, 1)];
		// The enemy starts 80 px to the right of the player on the same row. The waits below need
		// a kind-24 enemy shot first, then the enemy within 20 px and the player's life lowered.
		enemy.x = player.x + 80;
		enemy.y = player.y;
		enemy.moveX = 25;
		enemy.state = 9;
		final int health = player.life;
		Phone.waitFor("the enemy's shot", new Phone.Condition() {
			public boolean holds() {
				return shotOf(game, 24, 1);
			}
		});
		Phone.waitFor("the enemy to close in and hurt", new Phone.Condition() {
			public boolean holds() {
				return Math.abs(enemy.x - player.x) < 20 && player.life < health;
			}
		});
	}

	@Test
	public void theLeaderSpawnsYoungOnesAndDropsTheKeyWhenItDies() {
		GameCore2 game = Phone.loadLevel(4);
		byte leader = Phone.find(game, 7);
		int young = Phone.count(game, 4);
		// Calls steerCreature directly, up to 5000 times, until the number of live kind-4
		// creatures changes. The assert then requires exactly one more.
		for(int i = 0; i < 5000 && Phone.count(game, 4) == young; i++) {
			game.steerCreature(leader);
		}
		assertEquals(young + 1, Phone.count(game, 4));
		Sprite l = game.actors[leader];
		// This shot is marked as the player's: state holds the player's index and startKind is 0.
		// That makes the kill count for the player, worth kind 7 times 10 = 70 points.
		int shot = game.spawnProjectile(l.x, l.y - 5, 2, (byte)10, (byte)9);
		game.projectiles[shot].state = GameCore2.playerIndex;
		game.projectiles[shot].startKind = 0;
		GameCore2.score = 0;
		game.damageActor(leader, 100000, 1, shot, 0);
		assertEquals(0, l.life);
		assertEquals(70, GameCore2.score);
		boolean key = false;
		for(int i = 0; i < 80; i++) {
			Sprite p = game.projectiles[i];
			// The key is a live kind-98 projectile placed exactly 32 px above the leader's
			// position.
			key |= p.life > 0 && p.kind == 98 && p.x == l.x && p.y == l.y - 32;
		}
		assertTrue(key);
	}

	@Test
	public void zeroBoardsAHostThatFiresBothGunsRamsAndThrowsThePlayerOutUnderTwenty() {
		final GameCore2 game = Phone.playLevel(2);
		final Sprite player = Phone.alone(game);
		int hp = player.life;
		// the host stands at column 7, row 11
		final byte host = Phone.find(game, 1);
		player.x = game.actors[host].x;
		player.y = game.actors[host].y + 20;
		// Key code 48 is the '0' key. Pressed 20 px below the host, it makes the host the
		// controlled actor. The host's layer becomes 1 and the walking player's life becomes 0.
		Phone.press(48);
		Phone.waitFor("boarding", new Phone.Condition() {
			public boolean holds() {
				return GameCore2.playerIndex == host;
			}
		});
		assertEquals(1, game.actors[host].layer);
		assertEquals(0, player.life);
		// SELECT is held until live player-side shots of both kind 13 and kind 14 are in flight.
		Phone.hold(Phone.SELECT, "both guns", new Phone.Condition() {
			public boolean holds() {
				return shotOf(game, 13, 0) && shotOf(game, 14, 0);
			}
		});
		final Sprite enemy = game.actors[game.spawnCreature((byte)3, 1)];
		enemy.state = 0;
		enemy.life = 100;
		enemy.x = game.actors[host].x;
		enemy.y = game.actors[host].y;
		// Every poll moves the enemy back onto the host because the host keeps moving. The wait
		// ends once contact takes the enemy below the 100 life it was given.
		Phone.waitFor("the ram", new Phone.Condition() {
			public boolean holds() {
				enemy.x = game.actors[host].x;
				enemy.y = game.actors[host].y;
				return enemy.life < 100;
			}
		});
		enemy.life = 0;
		Phone.press(48);
		Phone.waitFor("leaving", new Phone.Condition() {
			public boolean holds() {
				return GameCore2.playerIndex != host;
			}
		});
		assertEquals(0, game.actors[host].layer);
		// After leaving, control returns to a kind-2 actor whose life is the same as before
		// boarding.
		assertEquals(2, game.actors[GameCore2.playerIndex].kind);
		assertEquals(hp, game.actors[GameCore2.playerIndex].life);
		game.actors[GameCore2.playerIndex].y = game.actors[host].y + 20;
		Phone.press(48);
		Phone.waitFor("boarding again", new Phone.Condition() {
			public boolean holds() {
				return GameCore2.playerIndex == host;
			}
		});
		// At 21 life, a bite from the kind-4 creature takes the host under twenty. The wait ends
		// when the controlled actor is kind 2 again, and its life is still unchanged.
		game.actors[host].life = 21;
		final Sprite biter = game.actors[game.spawnCreature((byte)4, 1)];
		biter.state = 9;
		Phone.waitFor("the throw", new Phone.Condition() {
			public boolean holds() {
				biter.x = game.actors[host].x;
				biter.y = game.actors[host].y;
				return game.actors[GameCore2.playerIndex].kind == 2;
			}
		});
		assertEquals(hp, game.actors[GameCore2.playerIndex].life);
	}
}
