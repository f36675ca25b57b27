package renmetro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Standard canvas used when k cannot be loaded. CanvasFactory creates it by the name
 * "renmetro.a", so renaming this class breaks that fallback.
 */
final class a extends Canvas {
	// MIDP entry point that forwards key release events to the shared game core.
	protected final void keyReleased(int keyCode) {
		GameCore.keyUp(keyCode);
	}

	// MIDP entry point that forwards key press events to the shared game core.
	protected final void keyPressed(int keyCode) {
		GameCore.keyDown(keyCode);
	}

	// Key repeat uses the same path as an initial key press.
	protected final void keyRepeated(int keyCode) {
		GameCore.keyDown(keyCode);
	}

	// Canvas repaint callback hands drawing to the static game renderer.
	protected final void paint(Graphics graphics) {
		GameCore.paint(graphics);
	}
}
