package renmetro;

import static org.junit.Assert.*;

import org.junit.Test;

public class CreatureTest {
	private static boolean shotOf(GameCore2 game, int kind, int side) {
		for(int i = 0; i < 80; i++) {
			if(game.projectiles[i].elapsed > 0 && game.projectiles[i].kind == kind && game.projectiles[i].startKind == side) {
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
		enemy.posY = player.posY + 80;
		enemy.velocityX = player.velocityX;
		enemy.moveX = 25;
		enemy.state = 9;
		final int health = player.elapsed;
		Phone.waitFor("the enemy's shot", new Phone.Condition() {
			public boolean holds() {
				return shotOf(game, 24, 1);
			}
		});
		Phone.waitFor("the enemy to close in and hurt", new Phone.Condition() {
			public boolean holds() {
				return Math.abs(enemy.posY - player.posY) < 20 && player.elapsed < health;
			}
		});
	}

	@Test
	public void theLeaderSpawnsYoungOnesAndDropsTheKeyWhenItDies() {
		GameCore2 game = Phone.loadLevel(4);
		byte leader = Phone.find(game, 7);
		int young = Phone.count(game, 4);
		for(int i = 0; i < 5000 && Phone.count(game, 4) == young; i++) {
			game.steerCreature(leader);
		}
		assertEquals(young + 1, Phone.count(game, 4));
		Sprite l = game.actors[leader];
		int shot = game.spawnProjectile(l.posY, l.velocityX - 5, 2, (byte)10, (byte)9);
		game.projectiles[shot].state = GameCore2.playerIndex;
		game.projectiles[shot].startKind = 0;
		GameCore2.score = 0;
		game.damageActor(leader, 100000, 1, shot, 0);
		assertEquals(0, l.elapsed);
		assertEquals(70, GameCore2.score);
		boolean key = false;
		for(int i = 0; i < 80; i++) {
			Sprite p = game.projectiles[i];
			key |= p.elapsed > 0 && p.kind == 98 && p.posY == l.posY && p.velocityX == l.velocityX - 32;
		}
		assertTrue(key);
	}

	@Test
	public void zeroBoardsAHostThatFiresBothGunsRamsAndThrowsThePlayerOutUnderTwenty() {
		final GameCore2 game = Phone.playLevel(2);
		final Sprite player = Phone.alone(game);
		int hp = player.elapsed;
		// the host stands at column 7, row 11
		final byte host = Phone.find(game, 1);
		player.posY = game.actors[host].posY;
		player.velocityX = game.actors[host].velocityX + 20;
		Phone.press(48);
		Phone.waitFor("boarding", new Phone.Condition() {
			public boolean holds() {
				return GameCore2.playerIndex == host;
			}
		});
		assertEquals(1, game.actors[host].layer);
		assertEquals(0, player.elapsed);
		Phone.hold(Phone.SELECT, "both guns", new Phone.Condition() {
			public boolean holds() {
				return shotOf(game, 13, 0) && shotOf(game, 14, 0);
			}
		});
		final Sprite enemy = game.actors[game.spawnCreature((byte)3, 1)];
		enemy.state = 0;
		enemy.elapsed = 100;
		enemy.posY = game.actors[host].posY;
		enemy.velocityX = game.actors[host].velocityX;
		Phone.waitFor("the ram", new Phone.Condition() {
			public boolean holds() {
				enemy.posY = game.actors[host].posY;
				enemy.velocityX = game.actors[host].velocityX;
				return enemy.elapsed < 100;
			}
		});
		enemy.elapsed = 0;
		Phone.press(48);
		Phone.waitFor("leaving", new Phone.Condition() {
			public boolean holds() {
				return GameCore2.playerIndex != host;
			}
		});
		assertEquals(0, game.actors[host].layer);
		assertEquals(2, game.actors[GameCore2.playerIndex].kind);
		assertEquals(hp, game.actors[GameCore2.playerIndex].elapsed);
		game.actors[GameCore2.playerIndex].velocityX = game.actors[host].velocityX + 20;
		Phone.press(48);
		Phone.waitFor("boarding again", new Phone.Condition() {
			public boolean holds() {
				return GameCore2.playerIndex == host;
			}
		});
		game.actors[host].elapsed = 21;
		final Sprite biter = game.actors[game.spawnCreature((byte)4, 1)];
		biter.state = 9;
		Phone.waitFor("the throw", new Phone.Condition() {
			public boolean holds() {
				biter.posY = game.actors[host].posY;
				biter.velocityX = game.actors[host].velocityX;
				return game.actors[GameCore2.playerIndex].kind == 2;
			}
		});
		assertEquals(hp, game.actors[GameCore2.playerIndex].elapsed);
	}
}
