import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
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

	/** The unlock code, typed on the logos. */
	static final int[] CODE = { 52, 50, 56, 54, 50, 54 };

	private static boolean emulatorStarted;

	/** The game thread of the last MIDlet started, ended before the next one starts. */
	private static Thread gameThread;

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

	/**
	 * Boots; types the unlock code on the first logo when code is set; lets the logos' timers run
	 * out (StartTest waits them out); answers the sound question with FIRE (music on): the main menu.
	 */
	static Phone mainMenu(final boolean code) throws Exception {
		final Phone phone = boot();
		if (code) {
			phone.press(CODE);
		}
		phone.toSoundQuestion();
		phone.press(phone.fire());
		phone.waitFor("main menu", () -> phone.i("menu.screenState") == 1, 3000);
		return phone;
	}

	/** The level select (with the unlock code unless n is 0), then level n started and taking keys. */
	static Phone level(final int n) throws Exception {
		final Phone phone = mainMenu(n > 0);
		phone.press(phone.fire());
		for (int i = 0; i < n; i++) {
			phone.press(phone.right());
		}
		phone.press(phone.fire());
		phone.waitFor("level " + n, () -> phone.i("gameState") > 3 && phone.ready(), 15000);
		return phone;
	}

	/** Lets the timer of each logo run out until the sound question shows. */
	void toSoundQuestion() {
		waitFor("sound question", () -> {
			final int state = i("gameState");
			if ((state == 19 || state == 16 || state == 0) && get("logoImage") != null) {
				set("timeout", 0L);
			}
			return state == 2 && i("menu.screenState") == 0;
		}, 15000);
	}

	/** Ends the MIDlet and starts it again from the .jad; the record stores stay. */
	void restart() throws Exception {
		stopCurrent();
		launch();
		attach();
	}

	/**
	 * Ends the running MIDlet, and its game thread before anything else starts, as on a phone:
	 * the thread's run loop ends with notifyDestroyed, which MicroEmulator would apply to the next
	 * MIDlet. The interrupt frees it from a serviceRepaints that no paint of the old canvas answers.
	 */
	private void stopCurrent() throws Exception {
		final MIDlet current = MIDletBridge.getCurrentMIDlet();
		if (isGodfather(current)) {
			MIDletBridge.getMIDletAccess(current).destroyApp(true);
		}
		for (int i = 0; gameThread != null && gameThread.isAlive() && i < 200; i++) {
			gameThread.interrupt();
			gameThread.join(100);
		}
		if (gameThread != null && gameThread.isAlive()) {
			throw new AssertionError("the last MIDlet's game thread still runs");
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
		waitFor("game thread", () -> get(midlet, "gameThread") != null, 5000);
		gameThread = (Thread) get(midlet, "gameThread");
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

	/**
	 * Releases each key in turn as a user would, once the game takes keys (see ready), and waits
	 * until the run loop has taken it, drawn a frame and takes keys again.
	 */
	void press(final int... keys) {
		for (final int key : keys) {
			waitFor("keys taken", this::ready, 15000);
			call("keyReleased", key);
			waitFor("key " + key + " taken", () -> i("lastKey") == 0, 5000);
			sleep(150);
		}
		waitFor("keys taken again", this::ready, 15000);
	}

	/**
	 * The game takes keys: no lockout (ignoreKeysUntil), no loading screen (canDraw), no menu
	 * intro or slide; or its run loop has ended.
	 */
	boolean ready() {
		return !b("running") || ((Number) get("ignoreKeysUntil")).longValue() < 0 && b("canDraw")
				&& (i("gameState") != 2 || i("screenType") == 2 && i("subState") == 0);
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

	/** Sets a field reached from the canvas: lets a long timer run out or hands a game's end to ResultPanel. */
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

	/** A field reached from o (a class for its static fields), or an element where a name is a number. */
	static Object get(Object o, final String path) {
		for (final String name : path.split("\\.")) {
			if (o == null) {
				return null;
			}
			final boolean isClass = o instanceof Class;
			o = Character.isDigit(name.charAt(0)) ? Array.get(o, Integer.parseInt(name)) : field(isClass ? (Class<?>) o : o.getClass(), isClass ? null : o, name);
		}
		return o;
	}

	/** An int field reached from o. */
	static int i(final Object o, final String path) {
		return ((Number) get(o, path)).intValue();
	}

	/** A static field of a game class as the MIDlet's class loader has it, e.g. "GameTables.scoreBounds". */
	Object table(final String path) {
		final int dot = path.indexOf('.');
		try {
			return get(canvas.getClass().getClassLoader().loadClass(path.substring(0, dot)), path.substring(dot + 1));
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException(path, e);
		}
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
