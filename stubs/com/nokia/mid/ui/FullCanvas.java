package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's own com.nokia.mid.ui.FullCanvas, which no package registry serves. It
 * is a Canvas shown full screen, so that the soft keys reach keyPressed and keyReleased as raw
 * key codes (-6 left, -7 right). It is not packed into the MIDlet jar: on a phone the phone gives
 * it.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
