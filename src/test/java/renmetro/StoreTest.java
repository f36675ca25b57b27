/*
 * Checks the two records the game keeps in its record store: options as record 1 (15 bytes) and
 * progress as record 2 (17 bytes). It covers their byte layouts after a save, loading with a
 * wrong-sized record, save slot 1, and a save that must rebuild a deleted store.
 */
package renmetro;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoreTest {
	@Test
	public void aFirstRunCreatesTheOptionsRecordThenTheProgressRecordInTheirLayouts() throws Exception {
		GameCore2 game = Phone.toMainMenu();
		String name = RecordStore.listRecordStores()[0];
		RecordStore store = RecordStore.openRecordStore(name, false);
		assertEquals(2, store.getNumRecords());
		assertEquals(15, store.getRecord(1).length);
		assertEquals(17, store.getRecord(2).length);
		store.closeRecordStore();

		GameCore2.difficulty = 3;
		GameCore2.musicOn = 0;
		GameCore2.effectsOn = 1;
		game.bestEasy = 300;
		game.bestHard = 70000;
		game.releaseRecords();
		GameCore2.levelIndex = 2;
		GameCore2.score = 300;
		game.actors[GameCore2.playerIndex].frames[5][0] = 97;
		game.actors[GameCore2.playerIndex].frames[5][1] = 7;
		game.saveProgress(0);
		store = RecordStore.openRecordStore(name, false);
		byte[] options = store.getRecord(1);
		byte[] progress = store.getRecord(2);
		// Options bytes 0-2 hold difficulty, music and effects. Bytes 3-6 hold 300 big-endian as
		// 0,0,1,44, since 300 = 256 + 44. Bytes 11-14 hold 70000 as 0,1,17,112, since 70000 =
		// 65536 + 17*256 + 112.
		assertArrayEquals(new byte[] {3, 0, 1, 0, 0, 1, 44, 0, 0, 0, 0, 0, 1, 17, 112}, new byte[] {options[0], options[1], options[2],
			options[3], options[4], options[5], options[6], options[7], options[8], options[9], options[10], options[11], options[12], options[13], options[14]});
		// Progress byte 0 is the level and bytes 1-4 the score as a big-endian int, so 300 puts 1
		// in byte 3 and 44 in byte 4; bytes 15-16 take the two frame values.
		assertEquals(2, progress[0]);
		assertEquals(44, progress[4]);
		assertEquals(1, progress[3]);
		assertEquals(97, progress[15]);
		assertEquals(7, progress[16]);
		// a record of the wrong size is left unread
		store.setRecord(2, new byte[] {4}, 0, 1);
		store.closeRecordStore();
		game.loadRecords();
		assertEquals(2, GameCore2.levelIndex);
		// slot 1 stores the first level
		game.saveProgress(1);
		game.loadRecords();
		assertEquals(0, GameCore2.savedLevel);
		assertEquals(300, GameCore2.score);

		RecordStore.deleteRecordStore(name);
		GameCore2.levelIndex = 1;
		game.saveProgress(0);
		store = RecordStore.openRecordStore(name, false);
		assertEquals(15, store.getRecord(1).length);
		assertEquals(17, store.getRecord(2).length);
		store.closeRecordStore();
	}
}
