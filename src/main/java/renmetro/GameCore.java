package renmetro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the ticker thread and the shared Graphics. Static helpers draw nothing outside paint(),
 * while graphics is still null.
 */
final class GameCore implements Runnable {
	private static Graphics graphics = null;
	public static Font font = null;
	public static int fontHeight = 8;
	public wwMain midlet = null;
	public static GameCore2 game = null;
	private boolean stopped = false;
	static boolean fullCanvasMode = false;
	static Canvas canvas = null;
	public static String platform = null;
	public static long frameCount = 0L;

	// Captures the platform string so higher-level code can reason about device capabilities.
	GameCore() {
		platform = System.getProperty("microedition.platform");
	}

	// Sets up the font and game state, then launches the background ticker thread.
	final void start2(wwMain mainMidlet, Canvas canvas1) {
		midlet = mainMidlet;
		canvas = canvas1;
		// The arguments are Font.FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
		font = Font.getFont(0, 1, 8);
		fontHeight = font.getHeight();
		game = new GameCore2(this);
		(new Thread(this)).start();
	}

	// Signals the engine loop to terminate cleanly.
	public final void stop() {
		this.stopped = true;
	}

	// Convenience accessor for the current canvas width in pixels.
	public final int canvasWidth() {
		return canvas.getWidth();
	}

	// Convenience accessor for the current canvas height in pixels.
	public final int canvasHeight() {
		return canvas.getHeight();
	}

	// Determines whether the renderer should draw on this frame (full canvas draws every frame, otherwise every other frame).
	static final boolean isRenderFrame() {
		if(!fullCanvasMode) {
			return (frameCount & 1L) == 0L;
		} else {
			return true;
		}
	}

	public final void run() {
		long nextDraw = System.currentTimeMillis();

		while(!this.stopped) {
			long now = System.currentTimeMillis();

			// One tick every 100 ms runs about 10 updates per second. A standard canvas repaints
			// on every second tick, about 5 per second.
			if(now >= nextDraw) {
				++frameCount;

				if(null != game) {
					game.updateScreenState();
				}

				if(isRenderFrame()) {
					canvas.repaint();
					canvas.serviceRepaints();
					System.currentTimeMillis();
				}

				// The next tick is scheduled from now, not from nextDraw, so a late tick does not
				// cause a burst of catch-up frames.
				nextDraw = now + 100L;
			}

			try {
				// The 10 ms poll means stop() takes effect within about one sleep plus one tick.
				Thread.sleep(10L);
			} catch (InterruptedException e) {
			}
		}

	}

	// Shared key-up handler used by both the standard and FullCanvas implementations.
	static final void keyUp(int keyCode) {
		int gameAction = canvas.getGameAction(keyCode);
		// These are the MIDP numeric key codes: 35 is '#', 42 is '*', and 48 to 57 are '0' to '9'.
		switch(keyCode) {
			case 35:
				GameCore2.walkHeld=false;
				GameCore2.keyReleased=true;
				break;
			case 42:
				GameCore2.actionKey = false;
				break;
			case 48:
				// Key '0' acts on release only; its press case does nothing.
				GameCore2.firePressed=true;
				break;
			case 49: case 51: case 55:
			default:
				break;
			case 50:
				GameCore2.keyUpAlt = false;
				break;
			case 52:
				GameCore2.keyLeftAlt = false;
				break;
			case 53:
				GameCore2.keyFiveHeld=false;
				break;
			case 54:
				GameCore2.keyRightAlt = false;
				break;
			case 56:
				GameCore2.keyDownAlt = false;
				break;
			case 57:
				GameCore2.useItem = false;
		}

		switch(gameAction) {
			// Game action 1 falls through into default, which only breaks.
			case 1:
				// In full canvas mode, k clears these flags from raw key codes instead.
				if(!fullCanvasMode) {
					GameCore2.keyUp = false;
				}
			default:
				break;
			case 2:
				if(!fullCanvasMode) {
					GameCore2.keyLeft = false;
				}
				break;
			case 5:
				if(!fullCanvasMode) {
					GameCore2.keyRight = false;
				}
				break;
			case 6:
				if(!fullCanvasMode) {
					GameCore2.keyDown = false;
				}
				break;
			case 8:
				GameCore2.fireKey = false;
		}

	}

	// Shared key-down handler converting MIDP key events into game action flags.
	static final void keyDown(int keyCode) {
		int gameAction = canvas.getGameAction(keyCode);
		switch(keyCode) {
			case 35:
				GameCore2.walkHeld=true;
				break;
			case 42:
				GameCore2.actionKey = true;
				GameCore2.actionQueued = true;
				break;
			case 48:
				break;
			case 49: case 51: case 55:
			default:
				break;
			case 50:
				GameCore2.keyUpAlt = true;
				GameCore2.keyUpFourth = true;
				break;
			case 52:
				GameCore2.keyLeftAlt = true;
				GameCore2.keyLeftFourth = true;
				break;
			case 53:
				GameCore2.keyFiveHeld=true;
				GameCore2.keyFivePressed=true;
				break;
			case 54:
				GameCore2.keyRightAlt = true;
				GameCore2.keyRightFourth = true;
				break;
			case 56:
				GameCore2.keyDownAlt = true;
				GameCore2.keyDownFourth = true;
				break;
			case 57:
				GameCore2.useItem = true;
				GameCore2.useItemQueued = true;
		}

		switch(gameAction) {
			case 1:
				if(!fullCanvasMode) {
					GameCore2.keyUp = true;
					GameCore2.keyUpThird = true;
				}
			default:
				break;
			case 2:
				// The numeric switch above has already set the Alt and Fourth flags for this key.
				// If they are set, the game-action Right is suppressed.
				if(!fullCanvasMode && !GameCore2.keyLeftAlt && !GameCore2.keyLeftFourth) {
					GameCore2.keyLeft = true;
					GameCore2.keyLeftThird = true;
				}
				break;
			case 5:
				if(!fullCanvasMode) {
					GameCore2.keyRight = true;
					GameCore2.keyRightThird = true;
				}
				break;
			case 6:
				if(!fullCanvasMode) {
					GameCore2.keyDown = true;
					GameCore2.keyDownThird = true;
				}
				break;
			case 8:
				GameCore2.fireKey = true;
		}

		if(null != game) {
			// Runs on the key event thread, not the ticker thread, after all flags for this key
			// are set.
			game.updateStateMachine();
		}

	}

	// Entry point used by both Canvas implementations to draw the game scene.
	static final void paint(Graphics g) {
		graphics = g;
		g.setFont(font);
		if(null != game) {
			game.render(g);
		}

	}

	// Draws text twice (shadow + foreground) for legibility on cluttered backgrounds.
	static final void drawShadowText(String s, int x1, int y1, int color, int shadeColor, int flags) {
		if(null != graphics) {
			graphics.setColor(shadeColor);
			graphics.drawString(s, x1+1, y1+1, flags);
			graphics.setColor(color);
			graphics.drawString(s, x1, y1, flags);
		}

	}

	// Draws text with a TOP|LEFT anchor and shadow offset for HUD labels.
	static final void drawText(String s, int x1, int y1, int color, int shadowColor) {
		if(null != graphics) {
			graphics.setColor(shadowColor);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
			graphics.drawString(s, x1+1, y1+1, 20);
			graphics.setColor(color);
			graphics.drawString(s, x1, y1, 20);
		}

	}

	// Renders horizontally centered text with shadow for HUD messages and menus.
	static final void drawCenteredText(String s, int y, int color, int shadowColor) {
		if(null != graphics) {
			if(null != font) {
				int textWidth = font.stringWidth(s);
				// Shift binds looser than minus, giving (screenWidth - textWidth) / 2. For
				// example, (176 - 60) >> 1 = 58.
				int x = GameCore2.screenWidth - textWidth >> 1;
				graphics.setColor(shadowColor);
				graphics.drawString(s, x+1, y+1, 20);
				graphics.setColor(color);
				graphics.drawString(s, x, y, 20);
			}
		}

	}

	// Wrapper around `Graphics.fillRect` that sets the fill color first.
	static final void fillRect(int x, int y, int width, int height, int color) {
		if(null != graphics) {
			graphics.setColor(color);
			graphics.fillRect(x, y, width, height);
		}

	}

	// Draws a three-line bar whose length is value/maxValue of the full width.
	public static final void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int topColor, int middleColor, int bottomColor) {
		if(value > 0 && maxValue > 0) {
			int barWidth;
			// Example: width 40, max 100, value 25 gives 40 * 1000000 / 100 = 400000, then 25 *
			// 400000 / 1000000 = 10 pixels. A value above maxValue makes barWidth exceed width, so
			// nothing is drawn. width * 1000000 fits in an int only up to a width of 2147.
			if((barWidth = value * (width * 1000000 / maxValue) / 1000000) > 0 && barWidth <= width) {
				fillRect(x, y, barWidth, 1, topColor);
				fillRect(x, y + 1, barWidth, 1, middleColor);
				fillRect(x, y + 2, barWidth, 1, bottomColor);
			}
		}
	}

	// Centralized sprite draw hook.
	public static final void drawImage(Image image, int x, int y, int anchor) {
		if(null != graphics) {
			graphics.drawImage(image, x, y, anchor);
		}

	}
}
