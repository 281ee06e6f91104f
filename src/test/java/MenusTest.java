import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3-6 and 21-23: main menu, exit, level select, unlock code, help, about, info. */
public class MenusTest {

	static final int[] CODE = { 52, 50, 56, 54, 50, 54 };

	/** Presses keys as a user would: each once the last one's lockout (and any intro) is over. */
	static void keys(final Phone phone, final int... keys) {
		settle(phone);
		for (final int key : keys) {
			phone.press(key);
			settle(phone);
		}
	}

	private static void settle(final Phone phone) {
		phone.waitFor("keys taken again", () -> ((Number) phone.get("ignoreKeysUntil")).longValue() < 0 && phone.b("canDraw")
				&& (phone.i("gameState") != 2 || phone.i("screenType") == 2 && phone.i("subState") == 0), 5000);
	}

	/** Presses keys and checks that the menu (gameState 2) then shows screen. */
	static void to(final Phone phone, final int screen, final int... k) {
		keys(phone, k);
		assertEquals(2, phone.i("gameState"));
		assertEquals(screen, phone.i("menu.screenState"));
	}

	/** A field of an object read from the phone, or an element when name is a number. */
	static Object of(final Object o, final String name) throws Exception {
		if (Character.isDigit(name.charAt(0))) {
			return java.lang.reflect.Array.get(o, Integer.parseInt(name));
		}
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				final java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e) {
				// the superclass
			}
		}
	}

	/** The run loop has ended: the MIDlet's game thread is gone and the MIDlet destroyed. */
	static void ended(final Phone phone) throws Exception {
		final Thread thread = (Thread) phone.get("app.gameThread");
		thread.join(5000);
		assertFalse("run loop ended", thread.isAlive());
		phone.waitFor("MIDlet destroyed", phone::destroyed, 5000);
	}

	/** Boots, keys in the unlock code on the first logo and answers the sound question. */
	static Phone unlocked() throws Exception {
		final Phone phone = Phone.boot();
		phone.press(CODE);
		assertEquals("still on the first logo", 19, phone.i("gameState"));
		phone.waitFor("sound question", () -> phone.i("gameState") == 2 && phone.i("menu.screenState") == 0, 15000);
		to(phone, 1, phone.fire());
		return phone;
	}

	@Test
	public void mainMenuOpensEachItemAndBackReturns() throws Exception {
		final Phone phone = Phone.mainMenu();
		keys(phone);
		assertEquals("six items with more-games products", 6, phone.i("menu.itemCount"));
		final int[] screens = { 2, 3, 4, 7, 6, 13 };
		for (int item = 0; item < 6; item++) {
			for (int k = 0; k < item; k++) {
				keys(phone, phone.down());
			}
			assertEquals(item, phone.i("menu.selected"));
			to(phone, screens[item], phone.fire());
			to(phone, 1, Phone.RIGHT_SOFT);
		}
		keys(phone, phone.up());
		assertEquals("the cursor wraps", 5, phone.i("menu.selected"));
	}

	@Test
	public void backAsksToExitBackStaysFireEnds() throws Exception {
		final Phone phone = Phone.mainMenu();
		keys(phone, Phone.RIGHT_SOFT);
		assertEquals("exit question", 3, phone.i("gameState"));
		assertEquals(1, phone.i("menu.screenState"));
		to(phone, 1, Phone.RIGHT_SOFT);
		assertTrue(phone.b("running"));
		keys(phone, Phone.RIGHT_SOFT, phone.fire());
		ended(phone);
	}

	@Test
	public void levelZeroStartsLockedLevelDoesNothing() throws Exception {
		final Phone phone = Phone.mainMenu();
		to(phone, 2, phone.fire());
		to(phone, 2, phone.right(), phone.fire());
		assertEquals("locked level 1 stays", 1, phone.i("menu.selected"));
		keys(phone, phone.left(), phone.fire());
		phone.waitFor("level 0 playing", () -> phone.i("gameState") == 4, 5000);
		assertEquals(0, phone.i("levelIndex"));
	}

	@Test
	public void levelSelectMovesByRowsAndWraps() throws Exception {
		final Phone phone = Phone.mainMenu();
		to(phone, 2, phone.fire());
		keys(phone, phone.up());
		assertEquals("up from 0 wraps to the second row", 5, phone.i("menu.selected"));
		keys(phone, phone.right(), phone.down());
		assertEquals(1, phone.i("menu.selected"));
		keys(phone, phone.left(), phone.left());
		assertEquals(9, phone.i("menu.selected"));
	}

	@Test
	public void unlockCodeOnTheLogosUnlocksEveryLevel() throws Exception {
		final Phone phone = unlocked();
		for (final boolean b : (boolean[]) phone.get("saveData.unlocked")) {
			assertTrue(b);
		}
		to(phone, 2, phone.fire());
		keys(phone, phone.left(), phone.fire());
		phone.waitFor("level 9 playing", () -> phone.i("gameState") == 9, 8000);
		assertEquals(9, phone.i("levelIndex"));
	}

	@Test
	public void unlockCodeOffTheLogosDoesNothing() throws Exception {
		final Phone phone = Phone.mainMenu();
		keys(phone, CODE);
		for (final boolean b : (boolean[]) phone.get("saveData.unlocked")) {
			assertFalse(b);
		}
	}

	@Test
	public void helpTurnsTenPagesAndScrollsLongText() throws Exception {
		final Phone phone = unlocked();
		to(phone, 3, phone.down(), phone.fire());
		keys(phone, phone.left());
		assertEquals("wraps to the last page", 9, phone.i("menu.selected"));
		for (int page = 0; page < 11; page++) {
			keys(phone, phone.right());
			assertEquals(page % 10, phone.i("menu.selected"));
		}
		final Object tween = of(phone.get("menu.scrollItems"), "0");
		final int y = (Integer) of(tween, "curY");
		phone.waitFor("the long first page scrolls up", () -> {
			try {
				return (Integer) of(of(phone.get("menu.scrollItems"), "0"), "curY") < y - (20 << 8);
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 8000);
	}

	@Test
	public void aboutShowsTheJadVersionOnPages() throws Exception {
		final Phone phone = Phone.mainMenu();
		to(phone, 7, phone.down(), phone.down(), phone.down(), phone.fire());
		final String text = (String) of(phone.get("menu.itemTexts"), "1");
		assertTrue(text, text.startsWith("Version 1.0.0|"));
		assertTrue(phone.i("menu.pageCount") >= 2);
		to(phone, 7, phone.down());
		assertEquals(2, phone.i("menu.currentPage"));
		to(phone, 7, phone.up());
		assertEquals(1, phone.i("menu.currentPage"));
	}

	@Test
	public void infoOpensHowToPlayLevelPagesAndMorePages() throws Exception {
		final Phone phone = Phone.mainMenu();
		to(phone, 6, phone.down(), phone.down(), phone.down(), phone.down(), phone.fire());
		to(phone, 9, phone.fire());
		to(phone, 6, Phone.RIGHT_SOFT);
		to(phone, 8, phone.down(), phone.fire());
		to(phone, 9, phone.down(), phone.down(), phone.fire());
		assertTrue(((String) of(phone.get("menu.itemTexts"), "1")).startsWith("The Safes"));
		to(phone, 8, Phone.RIGHT_SOFT);
		to(phone, 6, Phone.RIGHT_SOFT);
		to(phone, 18, phone.down(), phone.down(), phone.fire());
		to(phone, 19, phone.fire());
		to(phone, 18, Phone.RIGHT_SOFT);
	}
}
