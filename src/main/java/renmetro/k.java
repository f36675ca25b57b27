package renmetro;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Used when FullCanvas exists. It is loaded only by name, so devices without the Nokia API never
 * link it.
 */
final class k extends FullCanvas {
	// Captures raw key release events for devices that support fullscreen canvas.
	protected final void keyReleased(int keyCode) {
		// GameCore.keyUp skips arrow flags in full canvas mode, so this switch clears them.
		GameCore.keyUp(keyCode);
		// Raw arrow key codes and the left soft key (-6).
		switch(keyCode) {
			case -2:
				GameCore2.keyDown=false;
				break;
			case -4:
				GameCore2.keyRight=false;
				break;
			case -3:
				GameCore2.keyLeft=false;
				break;
			case -1:
				GameCore2.keyUp=false;
				break;
			case -6:
				GameCore2.menuBackPressed=false;
				break;
		}
	}

	// Captures raw key press events so the game can handle extended keypresses.
	protected final void keyPressed(int ch) {
		// Raw flags are set before GameCore.keyDown, so its updateStateMachine call already sees
		// them.
		switch(ch) {
			case -2:
				GameCore2.keyDown=true;
				GameCore2.keyDownThird=true;
				break;
			case -4:
				GameCore2.keyRight=true;
				GameCore2.keyRightThird=true;
				break;
			case -3:
				GameCore2.keyLeft=true;
				GameCore2.keyLeftThird=true;
				break;
			case -1:
				GameCore2.keyUp=true;
				GameCore2.keyUpThird=true;
				break;
			case -6:
				GameCore2.menuBackPressed=true;
				break;
		}
		GameCore.keyDown(ch);
	}

	// Key repeat delegates to the same logic as a normal keypress.
	protected final void keyRepeated(int keyCode) {
		// Going through keyPressed re-asserts the raw direction flags on each repeat.
		this.keyPressed(keyCode);
	}

	// FullCanvas repaint callback defers to the static renderer.
	protected final void paint(Graphics graphics) {
		GameCore.paint(graphics);
	}
}
