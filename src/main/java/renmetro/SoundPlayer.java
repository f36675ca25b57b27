/*
 * Plays short sound clips built from the byte arrays in soundData, one array per sound id,
 * creating each clip on first use and keeping it in clips at the same index. play2 starts a clip
 * only when the game's musicOn setting is nonzero, and it lets at most one clip start within any
 * 100 ms window, using activeVoices and lastPlayTime as a gate; stopAll reopens that gate.
 */
package renmetro;

import com.nokia.mid.sound.Sound;

final class SoundPlayer {
	private GameCore2 game;
	/**
	 * Indexed by the same sound id as soundData; a slot stays null until play2 first plays that
	 * id.
	 */
	Sound[] clips = new Sound[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
	int maxVoices = 0;
	int activeVoices = 0;
	long lastPlayTime;
	/**
	 * Some entries are empty arrays; if building a clip from one fails, play2 swallows the
	 * exception and that id plays nothing.
	 */
	byte[][] soundData = new byte[][]{{2, 74, 58, 64, 4, 0, 13, 36, -125, 48, 53, 2, -16, 49, 0, 0}, {2, 74, 58, 64, 4, 0, 13, 36, -125, 48, 53, 2, -16, 49, 0, 0}, {2, 74, 58, -128, 64, 1, 119, -27, -100, -77, -112, 37, 3, -112, 35, 3, 80, 39, 2, 80, 0}, {2, 74, 58, -128, 64, 0, -9, -26, 20, 114, 4, 32, 66, 4, 96, 0}, {2, 74, 58, -128, 64, 0, -110, -86, -66, 77, -128, 0}, {2, 74, 58, -128, 64, 1, -110, -88, 113, 26, 18, -95, 42, 19, -95, 74, 21, -95, 106, 24, -95, -102, 0, 0}, new byte[0], {2, 74, 58, -128, 64, 1, 23, -26, -108, -30, 52, 37, 67, 52, 35, 64, 0}, {2, 74, 58, -128, 64, 2, -41, -26, -112, -30, 52, 35, 66, 52, 39, 66, -76, 45, 67, 20, 51, 67, 20, 51, 73, 51, 20, 45, 66, -76, 39, 66, 52, 35, 66, 52, 0}, new byte[0], {2, 74, 58, -128, 64, 2, 55, -28, -100, -93, 20, 49, 67, 20, 49, 67, 116, 55, 67, 84, 35, 66, 52, 35, 66, 52, 33, 66, 20, 0}, {2, 74, 58, -128, 64, 1, 81, -9, -36, -121, 17, -95, -102, 17, -95, 90, 17, -96, 0}, {2, 74, 58, -128, 64, 1, 23, -26, -108, -30, 52, 37, 67, 52, 35, 64, 0}, new byte[0], {2, 74, 58, -128, 64, 2, -47, -9, -44, -62, 32, -98, 32, 66, 4, 34, 66, 4, 34, 66, 4, 38, 66, 4, -101, 34, 66, 4, -102, 38, 66, 4, -114, 42, 0, 0}, new byte[0], {2, 74, 58, -128, 64, 1, -110, -88, 113, 26, 18, -95, 42, 19, -95, 74, 21, -95, 106, 24, -95, -102, 0, 0}, {2, 74, 58, -128, 64, 2, -105, -28, 20, -62, 52, 33, 66, 20, 33, 66, 20, 39, 66, 20, 33, 66, 20, 33, 66, -76, 33, 66, 20, 33, 66, 20, 45, 64, 0}, new byte[0], {2, 74, 58, -128, 64, 3, -45, 73, 113, 42, 18, -95, 42, 18, -95, 42, 18, -95, 42, 18, -95, 42, 24, -95, -118, 24, -95, -118, 24, -95, -118, 24, -95, -118, 24, -95, -118, 24, -95, 10, 16, -95, 10, 16, -95, 10, 16, -95, 10, 0, 0}, {2, 74, 58, -128, 64, 1, 50, 87, -56, 49, 38, 8, 88, -123, 72, 76, -124, 64, 0}, {2, 74, 58, -128, 64, 1, -14, -106, 20, 105, 6, -112, 105, -122, -104, 65, -122, -112, 105, 6, -104, 105, 6, -112, 105, -122, -104, 0}};

	// Captures the game reference and queries how many sounds the device can play at once.
	public SoundPlayer(GameCore2 game) {
		this.game = game;
		this.maxVoices = Sound.getConcurrentSoundCount(1);
		System.out.println("Max Number We Can Play " + this.maxVoices);
	}

	// Attempts to play a sound effect, silently ignoring any failure.
	public final void play2(int soundId) {
		if(GameCore2.musicOn != 0) {
			try {
				// Only the first element is read: 1 means the clip is not built yet or its state
				// is something other than 0.
				int[] needsPlay = new int[]{0, 0};
				if(this.clips[soundId] == null) {
					needsPlay[0] = 1;
				} else if(this.clips[soundId].getState() != 0) {
					needsPlay[0] = 1;
				}

				// The gate reopens once more than 100 ms have passed since the last start; a call
				// 150 ms after a play resets activeVoices and may play, while one 40 ms after is
				// dropped.
				if(System.currentTimeMillis() - lastPlayTime > 100L) {
					activeVoices = 0;
				}

				if(needsPlay[0] == 1 && activeVoices == 0) {
					if(this.clips[soundId] == null) {
						this.clips[soundId] = new Sound(this.soundData[soundId], 1);
						this.clips[soundId].init(this.soundData[soundId], 1);
					}

					this.clips[soundId].play(1);
					// Closing the gate here makes every later call within 100 ms skip playing.
					activeVoices = 1;
					lastPlayTime = System.currentTimeMillis();
				}

			} catch (Exception e) {
			}
		}
	}

	// Stops the first eleven clips and resets the voice counter.
	public final void stopAll() {
		try {
			activeVoices = 0;

			for(int i = 0; i < 11; ++i) {
				if(this.clips[i] != null) {
					this.clips[i].stop();
				}
			}

		} catch (Exception e) {
		}
	}
}
