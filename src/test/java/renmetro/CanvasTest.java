/*
 * Checks which canvas class the game ends up with and how keys reach the game through it. There
 * are three cases: the canvas the running MIDlet already shows, one built by CanvasFactory when no
 * platform name is set, and one built by a second copy of CanvasFactory whose class loader hides
 * com.nokia classes. All tests share the one running game through GameCore's static fields. For
 * that reason the second test restores platform, canvas and fullCanvasMode in a finally block.
 */
package renmetro;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CanvasTest {
	@Test
	public void withFullCanvasTheGameRunsOnKWithSoftKeysAsRawKeyCodes() {
		GameCore2 game = Phone.toMainMenu();
		assertNotNull(GameCore.platform);
		assertTrue(GameCore.canvas instanceof k);
		assertTrue(GameCore.fullCanvasMode);
		// SOFT_LEFT (-6) goes straight to the canvas. menuBackPressed must be set while the key is
		// held and cleared again on release.
		Phone.keyDown(Phone.SOFT_LEFT);
		assertTrue(GameCore2.menuBackPressed);
		Phone.keyUp(Phone.SOFT_LEFT);
		assertFalse(GameCore2.menuBackPressed);
		// k takes the arrows from raw key codes, not from game actions
		GameCore.keyDown(Phone.UP);
		assertFalse(GameCore2.keyUp);
		GameCore.keyUp(Phone.UP);
		// The cursor must still be on item 1 after the raw -1 was fed to GameCore. MenuTest shows
		// that UP sent through the canvas wraps item 1 to item 6.
		Phone.waitForScreen(4);
		assertEquals(1, game.menuSelection);
	}

	@Test
	public void withoutAPlatformNameTheGameRunsOnAWithArrowsThroughGameActions() {
		GameCore2 game = Phone.toMainMenu();
		String platform = GameCore.platform;
		Canvas shown = GameCore.canvas;
		// The old values are saved first so the finally block can put them back. With platform
		// cleared, the new factory reports fullCanvasSupported as false.
		GameCore.platform = null;
		try {
			CanvasFactory factory = new CanvasFactory();
			assertFalse(factory.fullCanvasSupported);
			a canvas = (a)factory.createCanvas();
			GameCore.fullCanvasMode = false;
			GameCore.canvas = canvas;
			// Waits out the input delay so the DOWN press is not dropped.
			Phone.ready();
			canvas.keyPressed(Phone.DOWN);
			assertTrue(GameCore2.keyDown);
			canvas.keyReleased(Phone.DOWN);
			assertFalse(GameCore2.keyDown);
			// DOWN, delivered as a game action, moves the cursor from item 1 to item 2.
			assertEquals(2, game.menuSelection);
		} finally {
			GameCore.platform = platform;
			GameCore.canvas = shown;
			GameCore.fullCanvasMode = true;
		}
	}

	@Test
	public void withoutFullCanvasTheFactoryFallsBackToA() throws Exception {
		Phone.start();
		URL classes = GameCore.class.getProtectionDomain().getCodeSource().getLocation();
		// a phone without the Nokia UI API: the game's classes load where com.nokia is missing
		ClassLoader phone = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if(name.startsWith("com.nokia.")) {
					throw new ClassNotFoundException(name);
				}
				if(!name.startsWith("renmetro.")) {
					return super.loadClass(name, resolve);
				}
				Class loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
		};
		// The copied GameCore is a separate class with its own statics. The running game's
		// platform name is copied into it so that a false result comes from the missing com.nokia
		// classes, not from a missing name.
		java.lang.reflect.Field platform = phone.loadClass("renmetro.GameCore").getField("platform");
		platform.setAccessible(true);
		platform.set(null, GameCore.platform);
		// This CanvasFactory is a different class from the test's own, so a cast would fail and
		// reflection is used instead.
		Class factoryClass = phone.loadClass("renmetro.CanvasFactory");
		Constructor constructor = factoryClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object factory = constructor.newInstance();
		java.lang.reflect.Field supported = factoryClass.getField("fullCanvasSupported");
		supported.setAccessible(true);
		assertFalse(supported.getBoolean(factory));
		java.lang.reflect.Method create = factoryClass.getDeclaredMethod("createCanvas");
		create.setAccessible(true);
		// The class is compared by name because the returned object's class belongs to the other
		// loader.
		assertEquals("renmetro.a", create.invoke(factory).getClass().getName());
	}
}
