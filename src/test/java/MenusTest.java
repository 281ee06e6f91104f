/*
 * Walks the menus through a test Phone: the main menu's items and BACK, the exit question, the
 * level grid, the unlock code, help, about and info pages. Most steps go through to, which presses
 * keys and then asserts gameState 2 and a given menu.screenState. ended checks that the run loop
 * is over by joining the MIDlet's game thread and waiting for its destruction. One test drives
 * Tween directly, with no Phone.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3-6 and 21-23: main menu, exit, level select, unlock code, help, about, info. */
public class MenusTest {

	/** Presses keys and checks that the menu (gameState 2) then shows screen. */
	static void to(final Phone phone, final int screen, final int... keys) {
		// All keys are pressed first; only the screen reached at the end is checked, not the ones
		// passed on the way.
		phone.press(keys);
		assertEquals(2, phone.i("gameState"));
		assertEquals(screen, phone.i("menu.screenState"));
	}

	/** The run loop has ended: the MIDlet's game thread is gone and the MIDlet destroyed. */
	static void ended(final Phone phone) throws Exception {
		final Thread thread = (Thread) phone.get("app.gameThread");
		// The join waits at most 5 s, so a loop that never ends fails the isAlive assert instead
		// of hanging the test.
		thread.join(5000);
		assertFalse("run loop ended", thread.isAlive());
		phone.waitFor("MIDlet destroyed", phone::destroyed, 5000);
	}

	@Test
	public void mainMenuOpensEachItemAndBackReturns() throws Exception {
		final Phone phone = Phone.mainMenu(false);
		assertEquals("six items with more-games products", 6, phone.i("menu.itemCount"));
		// Screen opened by FIRE on each main item in order: level select, help, options, about,
		// info, more games.
		final int[] screens = { 2, 3, 4, 7, 6, 13 };
		for (int item = 0; item < 6; item++) {
			// Pressing down item times lands on item only because BACK returns with the cursor on
			// item 0; the assert below checks this.
			for (int k = 0; k < item; k++) {
				phone.press(phone.down());
			}
			assertEquals(item, phone.i("menu.selected"));
			to(phone, screens[item], phone.fire());
			to(phone, 1, Phone.RIGHT_SOFT);
		}
		// The loop leaves the cursor on item 0, so up wraps to the last of six items, 5.
		phone.press(phone.up());
		assertEquals("the cursor wraps", 5, phone.i("menu.selected"));
	}

	@Test
	public void backAsksToExitBackStaysFireEnds() throws Exception {
		final Phone phone = Phone.mainMenu(false);
		// BACK on the main menu opens the exit question (gameState 3); BACK there returns to the
		// menu still running, while FIRE ends the game.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals("exit question", 3, phone.i("gameState"));
		assertEquals(1, phone.i("menu.screenState"));
		to(phone, 1, Phone.RIGHT_SOFT);
		assertTrue(phone.b("running"));
		phone.press(Phone.RIGHT_SOFT, phone.fire());
		ended(phone);
	}

	@Test
	public void levelZeroStartsLockedLevelDoesNothing() throws Exception {
		final Phone phone = Phone.mainMenu(false);
		to(phone, 2, phone.fire());
		// Level 1 is locked, so FIRE keeps the select screen with the cursor on it.
		to(phone, 2, phone.right(), phone.fire());
		assertEquals("locked level 1 stays", 1, phone.i("menu.selected"));
		phone.press(phone.left(), phone.fire());
		phone.waitFor("level 0 playing", () -> phone.i("gameState") == 4, 5000);
		assertEquals(0, phone.i("levelIndex"));
	}

	@Test
	public void levelSelectMovesByRowsAndWraps() throws Exception {
		final Phone phone = Phone.mainMenu(false);
		to(phone, 2, phone.fire());
		phone.press(phone.up());
		// Levels 0..9 sit five to a row: up from 0 gives 5, right gives 6, down wraps to 1, and
		// left twice goes 0 then wraps to 9.
		assertEquals("up from 0 wraps to the second row", 5, phone.i("menu.selected"));
		phone.press(phone.right(), phone.down());
		assertEquals(1, phone.i("menu.selected"));
		phone.press(phone.left(), phone.left());
		assertEquals(9, phone.i("menu.selected"));
	}

	@Test
	public void unlockCodeOnTheLogosUnlocksEveryLevel() throws Exception {
		final Phone phone = Phone.boot();
		// The code is taken on the first logo (gameState 19) without leaving it, and unlocks every
		// level.
		phone.press(Phone.CODE);
		assertEquals("still on the first logo", 19, phone.i("gameState"));
		phone.toSoundQuestion();
		to(phone, 1, phone.fire());
		for (final boolean b : (boolean[]) phone.get("saveData.unlocked")) {
			assertTrue(b);
		}
		to(phone, 2, phone.fire());
		// Left from level 0 wraps to 9, which runs in gameState 9.
		phone.press(phone.left(), phone.fire());
		phone.waitFor("level 9 playing", () -> phone.i("gameState") == 9, 8000);
		assertEquals(9, phone.i("levelIndex"));
	}

	@Test
	public void unlockCodeOffTheLogosDoesNothing() throws Exception {
		final Phone phone = Phone.mainMenu(false);
		phone.press(Phone.CODE);
		for (final boolean b : (boolean[]) phone.get("saveData.unlocked")) {
			assertFalse(b);
		}
	}

	@Test
	public void helpTurnsTenPagesAndScrollsLongText() throws Exception {
		final Phone phone = Phone.mainMenu(true);
		// Left from page 0 wraps to 9; eleven presses of right then give pages 0..9 and 0 again.
		to(phone, 3, phone.down(), phone.fire());
		phone.press(phone.left());
		assertEquals("wraps to the last page", 9, phone.i("menu.selected"));
		for (int page = 0; page < 11; page++) {
			phone.press(phone.right());
			assertEquals(page % 10, phone.i("menu.selected"));
		}
		// curY holds pixels shifted left by 8, so the wait asks for the first text to rise more
		// than 20 px.
		final int y = phone.i("menu.scrollItems.0.curY");
		phone.waitFor("the long first page scrolls up", () -> phone.i("menu.scrollItems.0.curY") < y - (20 << 8), 8000);
	}

	/** A page turned parks its text with a move of no time (startMove 0); the next frame's advance ends it there. */
	@Test
	public void aMoveOfNoTimeEndsAtItsTarget() {
		// The move to 2 takes no time, so one advance of any length sets curY to 2 << 8 and clears
		// moving.
		final Tween text = new Tween(88 << 8, 0);
		text.startMove(88, 2, 0);
		text.advance(1000L);
		assertEquals(2 << 8, text.curY);
		assertFalse(text.moving);
	}

	@Test
	public void aboutShowsTheJadVersionOnPages() throws Exception {
		final Phone phone = Phone.mainMenu(false);
		to(phone, 7, phone.down(), phone.down(), phone.down(), phone.fire());
		// The first text of the about screen begins with the version from the JAD; its pages are
		// counted from 1, so down then up goes 2, then 1.
		final String text = (String) phone.get("menu.itemTexts.1");
		assertTrue(text, text.startsWith("Version 1.0.0|"));
		assertTrue(phone.i("menu.pageCount") >= 2);
		to(phone, 7, phone.down());
		assertEquals(2, phone.i("menu.currentPage"));
		to(phone, 7, phone.up());
		assertEquals(1, phone.i("menu.currentPage"));
	}

	@Test
	public void infoOpensHowToPlayLevelPagesAndMorePages() throws Exception {
		final Phone phone = Phone.mainMenu(false);
		// Info is screen 6; FIRE opens how to play (9), and the level pages (8) lead to a page for
		// each level, such as the one beginning "The Safes".
		to(phone, 6, phone.down(), phone.down(), phone.down(), phone.down(), phone.fire());
		to(phone, 9, phone.fire());
		to(phone, 6, Phone.RIGHT_SOFT);
		to(phone, 8, phone.down(), phone.fire());
		to(phone, 9, phone.down(), phone.down(), phone.fire());
		assertTrue(((String) phone.get("menu.itemTexts.1")).startsWith("The Safes"));
		to(phone, 8, Phone.RIGHT_SOFT);
		to(phone, 6, Phone.RIGHT_SOFT);
		to(phone, 18, phone.down(), phone.down(), phone.fire());
		to(phone, 19, phone.fire());
		to(phone, 18, Phone.RIGHT_SOFT);
	}
}
