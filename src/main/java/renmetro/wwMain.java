package renmetro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class wwMain extends MIDlet implements CommandListener {
	public static Display display;
	public static GameCore engine;
	public static CanvasFactory canvasFactory;
	public static int initialState = 0;
	public static int startState = 1;
	public static int maxState = 99;

	// Initializes the MIDlet, grabs the system Display, and boots the engine with a suitable canvas implementation.
	public wwMain() {
		// GameCore must exist before CanvasFactory, because the factory reads the platform
		// property that GameCore's constructor stores.
		display = Display.getDisplay(this);
		engine = new GameCore();
		canvasFactory = new CanvasFactory();
		// The ticker thread starts here, before startApp shows the canvas. createCanvas may return
		// null.
		engine.start2(this, canvasFactory.createCanvas());
	}

	// Called by MIDP when the application resumes; makes the game canvas the active display surface.
	public final void startApp() {
		display.setCurrent(GameCore.canvas);
	}

	/**
	 * The ticker keeps running while paused.
	 */
	public final void pauseApp() {
	}

	// Cleans up MIDP resources and notifies the platform that the MIDlet has been destroyed.
	public final void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		// The ticker thread sees the stop flag within about 10 ms.
		engine.stop();
		this.notifyDestroyed();
	}

	// No custom soft keys currently bound to visible actions.
	public final void commandAction(Command c, Displayable displayable) {
	}
}
