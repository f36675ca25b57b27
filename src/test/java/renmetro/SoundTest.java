package renmetro;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
	@Test
	public void eventsPlayTheirToneOnlyWhileSoundIsOnAndADeathStopsRunningTonesFirst() throws InterruptedException {
		GameCore2 game = Phone.loadLevel(0);
		SoundPlayer sound = game.soundPlayer;
		byte enemy = game.spawnCreature((byte)3, 1);
		game.actors[enemy].x = 40;
		game.actors[enemy].y = 340;
		GameCore2.musicOn = 0;
		Thread.sleep(150L);
		long last = sound.lastPlayTime;
		// opening the door at columns 7-8 plays tone 1
		game.triggerTile(enemy, 7, 10);
		assertNull(sound.clips[1]);
		assertEquals(last, sound.lastPlayTime);
		GameCore2.musicOn = 1;
		game.triggerTile(enemy, 7, 7);
		assertNotNull(sound.clips[0]);
		assertTrue(sound.lastPlayTime > last);
		// a tone has just started, so another is held back for 100 ms...
		game.triggerTile(enemy, 7, 10);
		assertNull(sound.clips[1]);
		// ...but a death stops the running tones, so its own plays
		game.damageActor(enemy, 1000, 0, 0, 1);
		assertNotNull(sound.clips[10]);
	}
}
