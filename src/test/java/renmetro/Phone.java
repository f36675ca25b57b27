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

	// From the start, through the logo, credits, loading and title; later, from any screen.
	static GameCore2 toMainMenu() {
		GameCore2 game = start();
		if(game.screenState == 13) {
			press(SELECT);
		}
		if(game.screenState == 12) {
			press(SELECT);
			waitForScreen(0);
		}
		if(game.screenState == 0) {
			press(SELECT);
		} else {
			game.setScreen(4);
		}
		waitForScreen(4);
		game.menuSelection = 1;
		return game;
	}

	// Starts a level from the main menu as a player would: New game for the first, else Continue
	// from the saved level.
	static GameCore2 playLevel(int index) {
		GameCore2 game = toMainMenu();
		if(index > 0) {
			GameCore2.levelIndex = index;
			game.saveProgress(0);
			game.loadRecords();
			game.menuSelection = 2;
		}
		press(SELECT);
		waitForScreen(5);
		press(SELECT);
		waitFor("the level to start", new Condition() {
			public boolean holds() {
				return GameCore2.instance.gameMode == wwMain.initialState;
			}
		});
		return game;
	}

	// Frees every creature but the player and the hosts, so that only what a test places acts.
	static Sprite alone(GameCore2 game) {
		for(int i = 0; i < 120; i++) {
			if(i != GameCore2.playerIndex && game.actors[i].kind > 1) {
				game.actors[i].life = 0;
			}
		}
		return game.actors[GameCore2.playerIndex];
	}

	static byte find(GameCore2 game, int kind) {
		for(byte i = 0; i < 120; i++) {
			if(game.actors[i].life > 0 && game.actors[i].kind == kind) {
				return i;
			}
		}
		return -1;
	}

	static int count(GameCore2 game, int kind) {
		int n = 0;
		for(int i = 0; i < 120; i++) {
			if(game.actors[i].life > 0 && game.actors[i].kind == kind) {
				n++;
			}
		}
		return n;
	}

	// Loads a level's map and creatures while the main menu shows, so nothing else moves them.
	static GameCore2 loadLevel(int index) {
		GameCore2 game = toMainMenu();
		GameCore2.levelIndex = index;
		game.startLevel();
		return game;
	}

	static short[][] tiles(GameCore2 game) {
		try {
			java.lang.reflect.Field field = GameCore2.class.getDeclaredField("tiles");
			field.setAccessible(true);
			return (short[][])field.get(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Bounds box(int x, int y, int width, int height) {
		Bounds box = new Bounds();
		box.x = x;
		box.y = y;
		box.width = width;
		box.height = height;
		return box;
	}

	static void waitFor(String what, Condition condition) {
		long deadline = System.currentTimeMillis() + 20000L;
		while(!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10L);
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

	// Waits out the state machine's input delay.
	static void ready() {
		waitFor("the input delay", new Condition() {
			public boolean holds() {
				return GameCore2.instance.nextActionTime < System.currentTimeMillis();
			}
		});
	}

	static void press(int keyCode) {
		ready();
		keyDown(keyCode);
		keyUp(keyCode);
	}

	// Holds the key until the condition holds, as a player holds a key down.
	static void hold(int keyCode, String what, Condition condition) {
		keyDown(keyCode);
		try {
			waitFor(what, condition);
		} finally {
			keyUp(keyCode);
		}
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
