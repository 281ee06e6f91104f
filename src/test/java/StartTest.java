/*
 * Boots the phone, then waits with a time limit for each game state in turn, from the first logo
 * through two more to the sound question.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 and 2: the boot logos, then the sound question. */
public class StartTest {

	@Test
	public void bootRunsTheLogosThenAsksAboutSound() throws Exception {
		final Phone phone = Phone.boot();
		assertEquals(19, phone.i("gameState"));
		phone.waitFor("second logo", () -> phone.i("gameState") == 16, 6000);
		phone.waitFor("third logo", () -> phone.i("gameState") == 0, 5000);
		// The sound question also needs the menu's screen state at 0, not just game state 2.
		phone.waitFor("sound question", () -> phone.i("gameState") == 2 && phone.i("menu.screenState") == 0, 6000);
	}
}
