package renmetro;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class OptionsStore {
	private Alert alert;
	private RecordStore store;
	private GameCore2 game = null;

	OptionsStore(GameCore2 game) {
		this.game = game;
		alert = new Alert("Warning");
	}

	// Opens the record store and writes the options record; slot 1 stores level 0 instead of the current level.
	public final void saveOptions(int slot) {
		openStore();
		writeOptions(slot);
		closeStore();
	}

	// Opens the record store and loads gameplay options into memory.
	public final void loadOptions() {
		openStore();
		readOptions();
		closeStore();
	}

	// Opens the record store and persists the progress record.
	public final void saveProgress() {
		openStore();
		writeProgress();
		closeStore();
	}

	// Loads progress data from the RMS store.
	public final void loadProgress() {
		openStore();
		readProgress();
		closeStore();
	}

	// Opens the persistent record store and creates it if it does not yet exist.
	final void openStore() {
		try {
			this.store = RecordStore.openRecordStore("SpaceMarines2", true);
		} catch (RecordStoreException e) {
			this.alert.setString("Could not access options storage");
			// Only this failure is shown on screen. Later errors only set the alert text.
			wwMain.display.setCurrent(this.alert);
			this.store = null;
		}

	}

	// Writes the options record (level + score + inventory counters).
	final void writeOptions(int slot) {
		if(this.store != null) {
			// Layout: [0] level, [1..4] score big-endian, [5..16] six inventory rows of two bytes.
			// For example, a score of 300 is stored as 0, 0, 1, 44.
			byte[] entryData = new byte[17];
			if(slot == 1) {
				entryData[0] = 0;
			} else {
				entryData[0] = (byte)GameCore2.levelIndex;
			}

			entryData[1] = (byte)(GameCore2.score >> 24 & 255);
			entryData[2] = (byte)(GameCore2.score >> 16 & 255);
			entryData[3] = (byte)(GameCore2.score >> 8 & 255);
			entryData[4] = (byte)(GameCore2.score >> 0 & 255);
			int i = 5;

			for(byte row = 0; row < 6; ++row) {
				entryData[i++] = this.game.savedInventory[row][0];
				entryData[i++] = this.game.savedInventory[row][1];
			}

			try {
				if(this.store.getNumRecords() == 0) {
					// RMS assigns IDs in order from 1, so progress must be added first for options
					// to land in record 2.
					this.writeProgress();
					this.store.addRecord(entryData, 0, entryData.length);
				} else if(this.store.getNumRecords() == 1) {
					this.store.addRecord(entryData, 0, entryData.length);
				} else {
					this.store.setRecord(2, entryData, 0, entryData.length);
				}
			} catch (RecordStoreException e) {
				this.alert.setString("Could not save options");
			}

		}
	}

	// Reads the options record (level + score + inventory counters) and applies it to the session.
	final void readOptions() {
		if(this.store != null) {
			try {
				if(this.store.getNumRecords() == 0) {
					this.writeProgress();
				}

				if(this.store.getNumRecords() == 1) {
					// Fills in record 2 from the current session level before it is read back.
					this.writeOptions(0);
				}

				byte[] record = this.store.getRecord(2);
				// A record of the wrong size is ignored and session values stay unchanged.
				if(record.length != 17) {
					return;
				}

				// The level comes back as a signed byte, so values above 127 read as negative.
				GameCore2.levelIndex = GameCore2.savedLevel = record[0];
				GameCore2.score = (record[1] & 255) << 24 | (record[2] & 255) << 16 | (record[3] & 255) << 8 | record[4] & 255;
				int i = 5;

				for(byte row = 0; row < 6; ++row) {
					this.game.savedInventory[row][0] = record[i++];
					this.game.savedInventory[row][1] = record[i++];
				}
			} catch (RecordStoreException e) {
				;
			}

		}
	}

	// Writes high scores and options using a fixed 15-byte layout.
	final void writeProgress() {
		if(this.store != null) {
			byte[] data = new byte[15];
			// Difficulty, music and effects are each truncated to one byte.
			data[0] = (byte)GameCore2.difficulty;
			data[1] = (byte)GameCore2.musicOn;
			data[2] = (byte)GameCore2.effectsOn;
			data[3] = (byte)(game.bestEasy >> 24 & 255);
			data[4] = (byte)(game.bestEasy >> 16 & 255);
			data[5] = (byte)(game.bestEasy >> 8 & 255);
			data[6] = (byte)(game.bestEasy >> 0 & 255);
			data[7] = (byte)(game.bestMedium >> 24 & 255);
			data[8] = (byte)(game.bestMedium >> 16 & 255);
			data[9] = (byte)(game.bestMedium >> 8 & 255);
			data[10] = (byte)(game.bestMedium >> 0 & 255);
			data[11] = (byte)(game.bestHard >> 24 & 255);
			data[12] = (byte)(game.bestHard >> 16 & 255);
			data[13] = (byte)(game.bestHard >> 8 & 255);
			data[14] = (byte)(game.bestHard >> 0 & 255);

			try {
				if(this.store.getNumRecords() == 0) {
					// On an empty store this creates record 1.
					this.store.addRecord(data, 0, data.length);
				} else {
					this.store.setRecord(1, data, 0, data.length);
				}
			} catch (RecordStoreException e) {
				this.alert.setString("Could not save options");
			}

		}
	}

	// Reads high scores and options from the fixed 15-byte storage format.
	final void readProgress() {
		if(this.store != null) {
			try {
				if(this.store.getNumRecords() == 0) {
					this.writeProgress();
				}

				byte[] record = this.store.getRecord(1);
				if(record.length != 15) {
					return;
				}

				GameCore2.difficulty = record[0];
				GameCore2.musicOn = record[1];
				GameCore2.effectsOn = record[2];
				game.bestEasy = (record[3] & 255) << 24 | (record[4] & 255) << 16 | (record[5] & 255) << 8 | record[6] & 255;
				game.bestMedium = (record[7] & 255) << 24 | (record[8] & 255) << 16 | (record[9] & 255) << 8 | record[10] & 255;
				game.bestHard = (record[11] & 255) << 24 | (record[12] & 255) << 16 | (record[13] & 255) << 8 | record[14] & 255;
			} catch (RecordStoreException e) {
				;
			}

		}
	}

	// Closes the store handle, flushing the data to persistent memory.
	final void closeStore() {
		if(this.store != null) {
			try {
				this.store.closeRecordStore();
				this.store = null;
			} catch (RecordStoreException e) {
				this.alert.setString("Could not close options storage");
			}

		}
	}
}
