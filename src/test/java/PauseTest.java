/*
 * Drives level 0 through Phone to check the pause menu (gameState 3), opened by RIGHT_SOFT in a
 * game or by hiding and showing the MIDlet. Each test boots afresh through Phone.level, and paused
 * checks both gameState and the menu screen after each group of keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 19: the pause menu, from BACK in a game and when the app is hidden and shown. */
public class PauseTest {

	/** Keys in the paused game (gameState 3) that must land on menu screen. */
	private static void paused(final Phone phone, final int screen, final int... keys) {
		// press returns only once the game takes keys again, so the reads below see the effect of
		// every key.
		phone.press(keys);
		assertEquals("paused", 3, phone.i("gameState"));
		assertEquals(screen, phone.i("menu.screenState"));
	}

	@Test
	public void backPausesTheGameAndFireResumesIt() throws Exception {
		final Phone phone = Phone.level(0);
		final Object game = phone.get("gameScreen");
		paused(phone, 10, Phone.RIGHT_SOFT);
		// savedState holds 4, the in-game state that FIRE restores below.
		assertEquals(4, phone.i("savedState"));
		assertFalse("the clock stops", phone.b("ticker.running"));
		phone.press(phone.fire());
		assertEquals("resumed", 4, phone.i("gameState"));
		assertFalse(phone.b("inSubState"));
		// Resuming must keep the same game object rather than rebuild the level.
		assertSame(game, phone.get("gameScreen"));
		paused(phone, 10, Phone.RIGHT_SOFT);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals("BACK resumes too", 4, phone.i("gameState"));
	}

	@Test
	public void soundSettingsAndInfoOpenFromThePause() throws Exception {
		final Phone phone = Phone.level(0);
		paused(phone, 11, Phone.RIGHT_SOFT, phone.down(), phone.down(), phone.fire());
		// Music was turned on at the sound question, so FIRE on this first item turns it off.
		paused(phone, 11, phone.fire());
		assertFalse("music off", ((boolean[]) phone.get("saveData.flags"))[0]);
		paused(phone, 11, phone.down(), phone.fire());
		assertTrue("vibration on", ((boolean[]) phone.get("saveData.flags"))[1]);
		paused(phone, 10, Phone.RIGHT_SOFT);
		paused(phone, 6, phone.down(), phone.down(), phone.down(), phone.fire());
		paused(phone, 9, phone.fire());
		paused(phone, 6, Phone.RIGHT_SOFT);
		paused(phone, 10, Phone.RIGHT_SOFT);
		phone.press(phone.fire());
		assertEquals("resumed", 4, phone.i("gameState"));
	}

	@Test
	public void restartAndReturnToMenuAskFirst() throws Exception {
		final Phone phone = Phone.level(0);
		final Object game = phone.get("gameScreen");
		// One DOWN on the pause list leads to confirmation screen 17, and BACK from it returns to
		// the list with the game kept.
		paused(phone, 17, Phone.RIGHT_SOFT, phone.down(), phone.fire());
		paused(phone, 10, Phone.RIGHT_SOFT);
		assertSame("BACK keeps the game", game, phone.get("gameScreen"));
		paused(phone, 17, phone.down(), phone.fire());
		phone.press(phone.fire());
		// Confirming builds a new gameScreen off the key path, hence the wait for a different
		// object.
		phone.waitFor("level 0 again", () -> phone.i("gameState") == 4 && phone.get("gameScreen") != game, 5000);
		assertEquals(0, phone.i("levelIndex"));
		paused(phone, 12, Phone.RIGHT_SOFT, phone.up(), phone.fire());
		paused(phone, 10, Phone.RIGHT_SOFT);
		paused(phone, 12, phone.up(), phone.fire());
		phone.press(phone.fire());
		phone.waitFor("main menu", () -> phone.i("gameState") == 2 && phone.i("menu.screenState") == 1, 5000);
		assertNull("the game is freed", phone.get("gameScreen"));
		assertEquals(-1, phone.i("levelIndex"));
		assertFalse(phone.b("inSubState"));
	}

	@Test
	public void hiddenAndShownInAGameOpensThePauseMenuButNotOnTheMenus() throws Exception {
		final Phone phone = Phone.level(0);
		phone.hide();
		phone.show();
		phone.waitFor("paused", () -> phone.i("gameState") == 3 && phone.i("menu.screenState") == 10, 5000);
		assertEquals(4, phone.i("savedState"));
		phone.press(phone.fire());
		assertEquals("resumed", 4, phone.i("gameState"));
		paused(phone, 12, Phone.RIGHT_SOFT, phone.up(), phone.fire());
		phone.press(phone.fire());
		phone.waitFor("main menu", () -> phone.i("gameState") == 2 && phone.i("menu.screenState") == 1, 5000);
		phone.hide();
		phone.show();
		// Showing the MIDlet on the menus sets a key lockout, so ready is awaited before checking
		// that no pause opened.
		phone.waitFor("shown again (keys taken after the lockout it sets)", phone::ready, 5000);
		assertEquals("no pause on the menu", 2, phone.i("gameState"));
		assertEquals(1, phone.i("menu.screenState"));
	}
}
