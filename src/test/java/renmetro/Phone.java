package renmetro;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless, as the phone would, and sends
 * keys through the canvas the game chose. The ticker thread drives GameCore2 as on a phone.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6;

	interface Condition {
		boolean holds();
	}

	static synchronized GameCore2 start() {
		if(GameCore2.instance == null) {
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "renmetro.wwMain"});
		}
		waitFor("the MIDlet to start", new Condition() {
			public boolean holds() {
				return GameCore2.instance != null && GameCore.canvas != null && GameCore.canvas.isShown();
			}
		});
		return GameCore2.instance;
	}

	static void waitFor(String what, Condition condition) {
		long deadline = System.currentTimeMillis() + 20000L;
		while(!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void waitForScreen(final int state) {
		waitFor("screen " + state, new Condition() {
			public boolean holds() {
				return GameCore2.instance.screenState == state;
			}
		});
	}

	// Waits out the state machine's input delay, then presses and releases the key.
	static void press(int keyCode) {
		waitFor("the input delay", new Condition() {
			public boolean holds() {
				return GameCore2.instance.nextActionTime < System.currentTimeMillis();
			}
		});
		keyDown(keyCode);
		keyUp(keyCode);
	}

	static void keyDown(int keyCode) {
		if(GameCore.canvas instanceof k) {
			((k)GameCore.canvas).keyPressed(keyCode);
		} else {
			((a)GameCore.canvas).keyPressed(keyCode);
		}
	}

	static void keyUp(int keyCode) {
		if(GameCore.canvas instanceof k) {
			((k)GameCore.canvas).keyReleased(keyCode);
		} else {
			((a)GameCore.canvas).keyReleased(keyCode);
		}
	}
}
