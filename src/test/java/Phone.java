import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test harness: runs the packaged MIDlet from target/Godfather.jad in MicroEmulator (headless, in
 * this JVM, record stores in memory) and drives its MainCanvas through keyReleased as a user's keys
 * would. The game's classes come from the jar through MicroEmulator's class loader, so the harness
 * reads and calls them by reflection, with paths such as "menu.screenState".
 */
final class Phone {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

	private static boolean emulatorStarted;

	private MIDlet midlet;
	private Object canvas;

	/** A fresh start: empty record stores, the MIDlet started from the .jad, the first logo on. */
	static Phone boot() throws Exception {
		final Phone phone = new Phone();
		if (!emulatorStarted) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { new File(System.getProperty("godfather.jad", "target/Godfather.jad")).getAbsolutePath() });
			emulatorStarted = true;
		}
		else {
			phone.stopCurrent();
			MIDletBridge.getRecordStoreManager().deleteStores();
			phone.launch();
		}
		phone.attach();
		return phone;
	}

	/** Boots and answers the sound question with FIRE (music on): the main menu is showing. */
	static Phone mainMenu() throws Exception {
		final Phone phone = boot();
		phone.waitFor("sound question", () -> phone.i("gameState") == 2 && phone.i("menu.screenState") == 0, 15000);
		phone.press(phone.fire());
		phone.waitFor("main menu", () -> phone.i("menu.screenState") == 1, 3000);
		return phone;
	}

	/** Ends the MIDlet and starts it again from the .jad; the record stores stay. */
	void restart() throws Exception {
		stopCurrent();
		launch();
		attach();
	}

	private void stopCurrent() throws Exception {
		final MIDlet current = MIDletBridge.getCurrentMIDlet();
		if (current != null && current.getClass().getName().equals("Godfather")) {
			// As on a phone, the old MIDlet's game thread is gone before the next one starts: its
			// run loop ends with notifyDestroyed, which MicroEmulator would apply to the new MIDlet.
			// The interrupt frees it from a serviceRepaints that no paint of the old canvas answers.
			final Thread thread = (Thread) get(current, "gameThread");
			MIDletBridge.getMIDletAccess(current).destroyApp(true);
			for (int i = 0; thread != null && thread.isAlive() && i < 50; i++) {
				thread.interrupt();
				thread.join(100);
			}
		}
		waitFor("MIDlet ended", () -> !isGodfather(MIDletBridge.getCurrentMIDlet()), 5000);
	}

	private void launch() throws Exception {
		final Object common = field(Common.class, null, "instance");
		Common.class.getMethod("initMIDlet", boolean.class).invoke(common, true);
	}

	private void attach() throws Exception {
		waitFor("MIDlet started", () -> isGodfather(MIDletBridge.getCurrentMIDlet()), 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("canvas made", () -> get(midlet.getClass(), "gameCanvas") != null, 10000);
		canvas = get(midlet.getClass(), "gameCanvas");
		waitFor("first logo", () -> i("gameState") != 17, 5000);
	}

	private static boolean isGodfather(final MIDlet m) {
		return m != null && m.getClass().getName().equals("Godfather");
	}

	/**
	 * The MIDlet is hidden as when a call comes in (another screen in front of the canvas, then
	 * pauseApp) and shown again (startApp). Were the canvas still current, MicroEmulator would
	 * answer startApp's setCurrent(canvas) with a late hideNotify to the canvas itself.
	 */
	void hide() {
		final Display display = Display.getDisplay(midlet);
		display.setCurrent(new Form(""));
		waitFor("canvas hidden", () -> b("hidden"), 3000);
		final boolean[] done = { false };
		display.callSerially(() -> done[0] = true);
		waitFor("hideNotify returned", () -> done[0], 3000);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	void show() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	boolean destroyed() {
		return !isGodfather(MIDletBridge.getCurrentMIDlet());
	}

	int up() {
		return code(Canvas.UP);
	}

	int down() {
		return code(Canvas.DOWN);
	}

	int left() {
		return code(Canvas.LEFT);
	}

	int right() {
		return code(Canvas.RIGHT);
	}

	int fire() {
		return code(Canvas.FIRE);
	}

	private int code(final int gameAction) {
		return (Integer) call("getKeyCode", gameAction);
	}

	/** Releases each key in turn and waits until the run loop has taken it and drawn a frame. */
	void press(final int... keys) {
		for (final int key : keys) {
			call("keyReleased", key);
			waitFor("key " + key + " taken", () -> i("lastKey") == 0, 3000);
			sleep(150);
		}
	}

	/** Calls a method of the canvas, or of an object reached from it ("menu.setScreen"). */
	Object call(final String path, final Object... args) {
		final int dot = path.lastIndexOf('.');
		final Object target = dot < 0 ? canvas : get(path.substring(0, dot));
		final String name = path.substring(dot + 1);
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (final Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						// Through a method handle: after 15 calls Method.invoke would make an accessor
						// class under the MIDlet's class loader, which cannot load its superclass.
						return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
					}
					catch (Throwable e) {
						throw new IllegalStateException(path, e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + path);
	}

	/** A field reached from the canvas, e.g. "saveData.unlocked" or "menu.screenState". */
	Object get(final String path) {
		return get(canvas, path);
	}

	int i(final String path) {
		return ((Number) get(path)).intValue();
	}

	boolean b(final String path) {
		return (Boolean) get(path);
	}

	/** Sets a field reached from the canvas (used only to let a long timer run out). */
	void set(final String path, final Object value) {
		final int dot = path.lastIndexOf('.');
		final Object owner = dot < 0 ? canvas : get(path.substring(0, dot));
		try {
			fieldOf(owner.getClass(), path.substring(dot + 1)).set(owner, value);
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException(path, e);
		}
	}

	private static Object get(Object o, final String path) {
		for (final String name : path.split("\\.")) {
			if (o == null) {
				return null;
			}
			final boolean isClass = o instanceof Class;
			o = field(isClass ? (Class<?>) o : o.getClass(), isClass ? null : o, name);
		}
		return o;
	}

	private static Object field(final Class<?> c, final Object owner, final String name) {
		try {
			return fieldOf(c, name).get(owner);
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static Field fieldOf(final Class<?> c, final String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				final Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + c.getName());
	}

	void waitFor(final String what, final BooleanSupplier condition, final long ms) {
		final long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
