/*
 * Plays level 0 through the running MIDlet. It covers the briefing and level start, movement and
 * the camera, the inventory and its keys, the HUD, firing and scoring, and the pause menu. Most
 * tests reach play with Phone.playLevel and clear other creatures with Phone.alone. Tests that
 * change shared statics such as screenWidth or selectedSlot restore them in finally blocks,
 * because every test works on the same game instance.
 */
package renmetro;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {
	/**
	 * Looks for a live projectile of the given kind at exactly (x, y). Pickups lying on the map
	 * sit in projectile slots.
	 */
	private static boolean pickupAt(GameCore2 game, int kind, int x, int y) {
		for(int i = 0; i < 80; i++) {
			Sprite p = game.projectiles[i];
			if(p.life > 0 && p.kind == kind && p.x == x && p.y == y) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void newGameShowsTheBriefingThenLevelOneFromItsMarkers() {
		GameCore2 game = Phone.toMainMenu();
		Phone.press(Phone.SELECT);
		// Screen 5, the briefing, comes between the menu and the level, and levelIndex is still 0
		// there.
		Phone.waitForScreen(5);
		assertEquals(0, GameCore2.levelIndex);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(wwMain.maxState);
		Sprite player = game.actors[GameCore2.playerIndex];
		assertEquals(2, player.kind);
		assertEquals(0, player.startKind);
		// marker 70 at column 5, row 19
		assertEquals(5 * 16 + 4, player.x);
		assertEquals(19 * 16 + 4, player.y);
		assertEquals(3, Phone.count(game, 3));
		assertEquals(1, Phone.count(game, 8));
		assertEquals(1, Phone.count(game, 9));
		// Pickups sit at a tile's centre. Kind 95 at column 7, row 18 lies at (120, 296); kind 90
		// at column 7, row 5 lies at (120, 88).
		assertTrue(pickupAt(game, 95, 7 * 16 + 8, 18 * 16 + 8));
		assertTrue(pickupAt(game, 90, 7 * 16 + 8, 5 * 16 + 8));
	}

	@Test
	public void arrowsAndKeypadTurnToEightHeadingsWallsStopAndTheCameraFollows() {
		final GameCore2 game = Phone.playLevel(0);
		final Sprite player = Phone.alone(game);
		// Each key set is held until player.cooldown shows the expected heading with thrust 1. A
		// quarter turn is 4 and a diagonal adds 2: UP 0, RIGHT 4, DOWN 8, LEFT 12, UP+RIGHT 2.
		// Keypad codes 50, 54, 56 and 52 ('2', '6', '8', '4') give the same four headings.
		int[][] keys = {{Phone.UP}, {Phone.RIGHT}, {Phone.DOWN}, {Phone.LEFT}, {Phone.UP, Phone.RIGHT},
			{Phone.DOWN, Phone.RIGHT}, {Phone.DOWN, Phone.LEFT}, {Phone.UP, Phone.LEFT}, {50}, {54}, {56}, {52}, {50, 54}, {56, 52}};
		final int[] headings = {0, 4, 8, 12, 2, 6, 10, 14, 0, 4, 8, 12, 2, 10};
		for(int i = 0; i < keys.length; i++) {
			final int heading = headings[i];
			for(int j = 0; j < keys[i].length; j++) {
				Phone.keyDown(keys[i][j]);
			}
			Phone.waitFor("heading " + heading, new Phone.Condition() {
				public boolean holds() {
					return player.cooldown == heading && player.thrust == 1;
				}
			});
			for(int j = 0; j < keys[i].length; j++) {
				Phone.keyUp(keys[i][j]);
			}
		}
		Phone.hold(Phone.LEFT, "the left wall", new Phone.Condition() {
			public boolean holds() {
				return player.x < 30;
			}
		});
		// frameCounter is read once, when the condition object is built. LEFT is therefore held
		// ten frames longer against the wall.
		Phone.hold(Phone.LEFT, "more frames", new Phone.Condition() {
			int frames = game.frameCounter + 10;
			public boolean holds() {
				return game.frameCounter > frames;
			}
		});
		// the wall is column 0; the player's box is 18 wide
		assertTrue(player.x >= 16 + 9);
		assertEquals(0, game.cameraX);
		Phone.hold(Phone.RIGHT, "the camera", new Phone.Condition() {
			public boolean holds() {
				return game.cameraX > 0;
			}
		});
		// The camera has moved only once the player is past halfWidth.
		assertTrue(player.x > GameCore2.halfWidth);
	}

	@Test
	public void walkingOverPickupsFillsFreeSlotsZeroSelectsTheNextAndNineDrops() {
		final GameCore2 game = Phone.playLevel(0);
		final Sprite player = Phone.alone(game);
		// With captions on, picking up the rifle sets captionLine2 to text 136.
		GameCore2.captionsOn = 1;
		Phone.hold(Phone.RIGHT, "the rifle", new Phone.Condition() {
			public boolean holds() {
				return player.frames[0][0] == 95;
			}
		});
		assertEquals(TextStrings.getText(136), game.captionLine2);
		Phone.waitFor("the caption to show", new Phone.Condition() {
			public boolean holds() {
				return game.captionTimer < 45;
			}
		});
		// the radar pickup lies at column 7, row 5
		player.x = 7 * 16 + 8;
		player.y = 5 * 16 + 14;
		Phone.waitFor("the radar", new Phone.Condition() {
			public boolean holds() {
				return player.frames[1][0] == 90;
			}
		});
		// The radar went to slot 1 because the rifle already holds slot 0. The selection stays on
		// slot 0 until '0' (48) moves it on. '9' (57) then drops the selected radar back onto the
		// map at the player's position.
		assertEquals(95, player.frames[0][0]);
		assertEquals(0, GameCore2.selectedSlot);
		Phone.press(48);
		Phone.waitFor("the next slot", new Phone.Condition() {
			public boolean holds() {
				return GameCore2.selectedSlot == 1;
			}
		});
		Phone.press(57);
		Phone.waitFor("the drop", new Phone.Condition() {
			public boolean holds() {
				return player.frames[1][0] == 0;
			}
		});
		assertTrue(pickupAt(game, 90, player.x, player.y));
		assertEquals(95, player.frames[0][0]);
	}

	@Test
	public void theHudDrawsTheLastSlotSelectedOnAScreenWithRoomForEightIcons() {
		GameCore2 game = Phone.loadLevel(0);
		int width = GameCore2.screenWidth;
		// 240 px wide, the footer has room for eight icons
		GameCore2.screenWidth = 240;
		// Slot 5 is the last of the six inventory slots. The test passes if drawHud draws without
		// throwing.
		GameCore2.selectedSlot = 5;
		try {
			game.drawHud(Image.createImage(240, 220).getGraphics());
		} finally {
			GameCore2.screenWidth = width;
			GameCore2.selectedSlot = 0;
		}
	}

	@Test
	public void theSelectedWeaponFiresItsShotThatHurtsCountsTheKillAndScores() {
		final GameCore2 game = Phone.playLevel(0);
		final Sprite player = Phone.alone(game);
		// Slot 0 first holds kind 90, which fires nothing. It then holds kind 95, with heading 4
		// (right) so the shots travel toward the enemy kept 40 px to the right.
		player.frames[0][0] = 90;
		GameCore2.selectedSlot = 0;
		Phone.hold(Phone.SELECT, "a few frames", new Phone.Condition() {
			int end = game.frameCounter + 5;
			public boolean holds() {
				return game.frameCounter > end;
			}
		});
		assertEquals("the radar fires nothing", 0, GameCore2.shots);
		player.frames[0][0] = 95;
		player.cooldown = 4;
		final Sprite enemy = game.actors[game.spawnCreature((byte)3, 1)];
		int score = GameCore2.score;
		Phone.hold(Phone.SELECT, "the enemy to fall", new Phone.Condition() {
			public boolean holds() {
				// held in the line of fire
				enemy.x = player.x + 40;
				enemy.y = player.y;
				return enemy.life <= 0;
			}
		});
		assertTrue(GameCore2.shots >= 1);
		assertEquals(1, GameCore2.kills);
		// A kind-3 enemy is worth 3 times 10 = 30 points.
		assertEquals(score + 30, GameCore2.score);
	}

	@Test
	public void theLeftSoftKeyOrHidingPausesAndThePauseMenuTogglesResumesAndQuits() {
		final GameCore2 game = Phone.playLevel(0);
		Phone.hold(Phone.SOFT_LEFT, "the pause menu", new Phone.Condition() {
			public boolean holds() {
				return game.screenState == 1;
			}
		});
		// SOFT_LEFT opens pause screen 1 with the cursor on item 1.
		assertEquals(1, game.menuSelection);
		int sound = GameCore2.musicOn;
		// Item 2 toggles music. Item 3 is confirmed with no check. Item 4 leaves captionsOn at 0.
		// Three UPs return to item 1, which resumes play.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(1 - sound, GameCore2.musicOn);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(0, GameCore2.captionsOn);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the game", new Phone.Condition() {
			public boolean holds() {
				return game.gameMode == wwMain.initialState;
			}
		});
		// Showing another Displayable hides the canvas, which must put the game on pause screen 1.
		// Item 5 of the pause menu leads back to main menu screen 4.
		wwMain.display.setCurrent(new Form("elsewhere"));
		Phone.waitForScreen(1);
		wwMain.display.setCurrent(GameCore.canvas);
		game.menuSelection = 5;
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(4);
	}
}
