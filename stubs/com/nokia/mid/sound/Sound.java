package com.nokia.mid.sound;

/**
 * Stand-in for the phone's own com.nokia.mid.sound.Sound, which no package registry serves. It
 * holds the members SoundPlayer calls. getState() answers 0 only while a tone plays; these
 * machines have no audio device, so a tone makes no sound and ends as soon as play is called, and
 * the state is then 1 (stopped). It is not packed into the MIDlet jar: on a phone the phone gives
 * it.
 */
public class Sound {
	private int state = 3;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	// One tone at a time.
	public static int getConcurrentSoundCount(int type) {
		return 1;
	}

	public void init(byte[] data, int type) {
		if(data == null) {
			throw new NullPointerException();
		}
		this.state = 1;
	}

	// With no audio device the tone ends at once, so the state stays 1.
	public void play(int loop) {
	}

	public void stop() {
		this.state = 1;
	}

	public int getState() {
		return this.state;
	}
}
