/*
 * Calls GameCore2's map routines directly on levels loaded behind the main menu, where nothing
 * else moves the creatures. It checks tile values in the grid returned by Phone.tiles for doors, a
 * locked door, a light switch, hazard tiles, a bursting barrel, a healer and the radar's edge
 * markers. The grid is indexed tiles[column][row], and a tile's world position is its index times
 * 16.
 */
package renmetro;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapRulesTest {
	@Test
	public void doorsOpenForAnyActorAndCloseBehindThemWhenNobodyIsInTheWay() {
		GameCore2 game = Phone.loadLevel(0);
		short[][] tiles = Phone.tiles(game);
		Sprite player = Phone.alone(game);
		player.x = 40;
		player.y = 300;
		byte enemy = game.spawnCreature((byte)3, 1);
		game.actors[enemy].x = 40;
		game.actors[enemy].y = 340;
		// the door block stands at columns 7-8, rows 7-11; row 10 holds 20/21
		game.triggerTile(enemy, 7, 10);
		// The enemy's trigger switches the block to its open tiles: 18/19 on row 7, 6 on row 10
		// and 16 on row 11.
		assertEquals(18, tiles[7][7]);
		assertEquals(19, tiles[8][7]);
		assertEquals(6, tiles[7][10]);
		assertEquals(16, tiles[7][11]);
		// The player stands at (128, 156), column 8, row 9, inside the doorway, so the trigger
		// must leave the door open. At y 300 the player is clear of it, and the closed tiles 9, 60
		// and 20 return.
		player.x = 7 * 16 + 16;
		player.y = 9 * 16 + 12;
		game.triggerTile(GameCore2.playerIndex, 7, 7);
		assertEquals("kept open over the player", 18, tiles[7][7]);
		player.y = 300;
		game.triggerTile(GameCore2.playerIndex, 7, 7);
		assertEquals(9, tiles[7][7]);
		assertEquals(60, tiles[7][9]);
		assertEquals(20, tiles[7][10]);
		assertTrue(game.isBlocking(60, 120, 1));
	}

	@Test
	public void aLockedDoorOpensOnlyForThePlayerHoldingTheKey() {
		GameCore2 game = Phone.loadLevel(4);
		short[][] tiles = Phone.tiles(game);
		Sprite player = Phone.alone(game);
		byte enemy = game.spawnCreature((byte)4, 1);
		// The enemy carries the key 98 in slot 0, yet the tiles stay 48/20 both for the enemy and
		// for the player without the key. They open only for the player holding the key in slot 3,
		// and the key stays in the player's inventory.
		game.actors[enemy].frames[0][0] = 98;
		// the locked block: 48/49 on row 6 over 20/21 on row 7, columns 7-8
		game.triggerTile(GameCore2.playerIndex, 7, 7);
		game.triggerTile(enemy, 8, 7);
		assertEquals(48, tiles[7][6]);
		assertEquals(20, tiles[7][7]);
		player.frames[3][0] = 98;
		game.triggerTile(enemy, 7, 7);
		assertEquals(48, tiles[7][6]);
		game.triggerTile(GameCore2.playerIndex, 8, 7);
		assertEquals(41, tiles[7][6]);
		assertEquals(32, tiles[8][5]);
		game.triggerTile(GameCore2.playerIndex, 7, 7);
		assertEquals(18, tiles[7][4]);
		assertEquals(98, player.frames[3][0]);
	}

	@Test
	public void aShotOnASwitchTogglesTheLightsAboveIt() {
		GameCore2 game = Phone.loadLevel(3);
		short[][] tiles = Phone.tiles(game);
		// the switch 39 at column 3, row 3, under the light pair 52/28
		game.frameCounter = 10;
		// checkTileCollision returns the tile it hit. The box at (56, 60) is column 3, row 3, the
		// switch. The two hits use frameCounter 10 and then 20: the first turns the lights above
		// to 26/27, the second back to 52.
		assertEquals(39, game.checkTileCollision(Phone.box(56, 60, 14, 8), (byte)0, 1, 1));
		assertEquals(26, tiles[3][2]);
		assertEquals(27, tiles[4][2]);
		game.frameCounter = 20;
		game.checkTileCollision(Phone.box(56, 60, 14, 8), (byte)0, 1, 1);
		assertEquals(52, tiles[3][2]);
		// a wall stops the player; open floor does not
		assertEquals(37, game.checkTileCollision(Phone.box(20, 100, 18, 18), GameCore2.playerIndex, 0, 0));
		// The box at (20, 100) lies on column 1, row 6 and returns tile 37. At (100, 100), column
		// 6, it returns -1, no blocking tile.
		assertEquals(-1, game.checkTileCollision(Phone.box(100, 100, 18, 18), GameCore2.playerIndex, 0, 0));
	}

	@Test
	public void hazardTilesHurtAndTileFiftyEightAndBarrelsBurstAroundThem() {
		GameCore2 game = Phone.loadLevel(1);
		Sprite player = Phone.alone(game);
		int health = player.life;
		// tiles 56/57 at columns 3-4, rows 12-13
		game.checkTileCollision(Phone.box(56, 210, 18, 18), GameCore2.playerIndex, 0, 0);
		// The box at (56, 210) covers column 3, row 13, and each check there takes 2 life.
		assertEquals(health - 2, player.life);

		game = Phone.loadLevel(2);
		player = game.actors[GameCore2.playerIndex];
		Phone.alone(game);
		// tile 58 at column 11, row 7
		player.x = 176;
		player.y = 104;
		game.updateCamera(1);
		health = player.life;
		Graphics g = Image.createImage(176, 220).getGraphics();
		// Tile 58 acts while drawMap runs, so up to 40 frames are drawn, each with frameCounter
		// set to the frame number, until the player loses life. updateCamera first keeps the tile
		// on screen. The loss must be exactly 10.
		for(int frame = 0; frame < 40 && player.life == health; frame++) {
			game.frameCounter = frame;
			game.drawMap(g, 0);
		}
		assertEquals(health - 10, player.life);

		game = Phone.loadLevel(0);
		player = game.actors[GameCore2.playerIndex];
		Sprite barrel = game.actors[Phone.find(game, 9)];
		player.x = barrel.x + 30;
		player.y = barrel.y;
		health = player.life;
		int shot = game.spawnProjectile(barrel.x, barrel.y - 5, 2, (byte)10, (byte)9);
		game.projectiles[shot].state = GameCore2.playerIndex;
		// A player-owned shot on the barrel: checkActorHit returns 2, the barrel's life drops to
		// 0, and the burst takes 15 from the player standing 30 px away.
		assertEquals(2, game.checkActorHit(Phone.box(barrel.x, barrel.y - 5, 14, 8), (byte)shot, 0));
		assertEquals(0, barrel.life);
		assertEquals(health - 15, player.life);
	}

	@Test
	public void aFriendlyHealerRestoresHealthByTouchUpToTheMaximum() {
		GameCore2 game = Phone.loadLevel(0);
		Sprite player = game.actors[GameCore2.playerIndex];
		Sprite healer = game.actors[Phone.find(game, 8)];
		player.life = 50;
		// Contact checks repeat, up to 1000 times, until the player's life changes. One heal adds
		// 4 (50 to 54), and a heal from maxLife - 1 stops at maxLife.
		for(int i = 0; i < 1000 && player.life == 50; i++) {
			game.checkActorContact(Phone.box(healer.x, healer.y + 5, 18, 18), GameCore2.playerIndex);
		}
		assertEquals(54, player.life);
		player.life = player.maxLife - 1;
		for(int i = 0; i < 1000 && player.life < player.maxLife; i++) {
			game.checkActorContact(Phone.box(healer.x, healer.y + 5, 18, 18), GameCore2.playerIndex);
		}
		assertEquals(player.maxLife, player.life);
	}

	@Test
	public void theRadarMarksActorsOffTheScreenAtItsEdge() {
		GameCore2 game = Phone.loadLevel(0);
		Sprite player = Phone.alone(game);
		game.updateCamera(1);
		byte enemy = game.spawnCreature((byte)3, 1);
		game.actors[enemy].x = 100;
		game.actors[enemy].y = 20;
		Image screen = Image.createImage(176, 220);
		int[] pixel = new int[1];
		player.frames[0][0] = 95;
		GameCore2.selectedSlot = 0;
		// The enemy stands at world (100, 20). The pixel is read on row 1 at column 100 - cameraX,
		// its screen x. With kind 95 in slot 0 nothing is drawn there; with the radar, kind 90, a
		// 0xff2020 marker is. sparkFrame is set to 1 before each draw.
		game.sparkFrame = 1;
		game.drawAlerts(screen.getGraphics());
		screen.getRGB(pixel, 0, 1, 100 - game.cameraX, 1, 1, 1);
		assertEquals("no marker without the radar", 0xffffff, pixel[0] & 0xffffff);
		player.frames[0][0] = 90;
		game.sparkFrame = 1;
		game.drawAlerts(screen.getGraphics());
		screen.getRGB(pixel, 0, 1, 100 - game.cameraX, 1, 1, 1);
		assertEquals(0xff2020, pixel[0] & 0xffffff);
	}
}
