package renmetro;

import javax.microedition.lcdui.Canvas;

final class CanvasFactory {
	public boolean fullCanvasSupported = false;

	// Detects whether the device exposes `com.nokia.mid.ui.FullCanvas`.
	CanvasFactory() {
		// The FullCanvas check runs only when the platform property is set. GameCore must
		// therefore be constructed before this factory.
		if(GameCore.platform != null) {
			try {
				Class.forName("com.nokia.mid.ui.FullCanvas");
				this.fullCanvasSupported = true;
			} catch (Throwable e) {
				;
			}

		}
	}

	// Instantiates the best available canvas implementation, falling back to the standard canvas.
	final Canvas createCanvas() {
		if(this.fullCanvasSupported) {
			try {
				Class canvasClass = Class.forName("renmetro.k");
				// The flag is set before the instance exists. This tells GameCore key handling to
				// leave arrow flags to k.
				GameCore.fullCanvasMode = true;
				return (Canvas)canvasClass.newInstance();
			} catch (Throwable e) {
				;
			}
		}

		try {
			Class canvasClass = Class.forName("renmetro.a");
			return (Canvas)canvasClass.newInstance();
		} catch (Throwable e) {
			return null;
		}
	}
}
