/*
 * Covers the sound question at boot, the options screen's music, vibration and reset entries, what
 * survives a restart, and music stopping on hide. saveData.flags holds music at index 0 and
 * vibration at 1, and restart shows what was saved. One test puts a dynamic proxy in place of the
 * MicroEmulator device to record vibrate calls, and puts the real device back in a finally block.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Jobs 2, 20, 25 and 26: sound question, options, progress kept, sound. */
public class OptionsTest {

	private static boolean[] flags(final Phone phone) {
		return (boolean[]) phone.get("saveData.flags");
	}

	@Test
	public void soundQuestionSetsMusicSavesItAndOpensTheMenuWithItsIntro() throws Exception {
		final Phone phone = Phone.boot();
		phone.toSoundQuestion();
		MenusTest.to(phone, 1, phone.fire());
		assertTrue("FIRE: music on", flags(phone)[0]);
		// After either answer the menu's intro has run to frame 4.
		assertEquals("the intro ran", 4, phone.i("menu.animFrame"));
		phone.restart();
		assertTrue("saved", flags(phone)[0]);
		phone.toSoundQuestion();
		MenusTest.to(phone, 1, Phone.RIGHT_SOFT);
		assertFalse("BACK: music off", flags(phone)[0]);
		assertEquals(4, phone.i("menu.animFrame"));
		// With music off, no player is made.
		assertNull(phone.get("soundPlayer.player"));
		phone.restart();
		assertFalse("saved", flags(phone)[0]);
	}

	@Test
	public void optionsToggleMusicAndVibrationAndResetProgressForGood() throws Exception {
		final Phone phone = Phone.mainMenu(true);
		final List<Object> vibrations = new ArrayList<>();
		final Device device = DeviceFactory.getDevice();
		// Every call goes on to the real device; for vibrate the first argument, its length, is
		// recorded first.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, a) -> {
			if (m.getName().equals("vibrate")) {
				vibrations.add(a[0]);
			}
			return m.invoke(device, a);
		}));
		try {
			// Options is main item 2 (screen 4); its first entry toggles music, which starts on
			// here, so the first FIRE turns it off.
			MenusTest.to(phone, 4, phone.down(), phone.down(), phone.fire());
			MenusTest.to(phone, 4, phone.fire());
			assertFalse("music off", flags(phone)[0]);
			assertFalse(phone.b("soundPlayer.playing"));
			MenusTest.to(phone, 4, phone.fire());
			assertTrue("music on", flags(phone)[0]);
			phone.waitFor("music plays", () -> phone.b("soundPlayer.playing"), 3000);
			MenusTest.to(phone, 4, phone.down(), phone.fire());
			assertTrue("vibration on", flags(phone)[1]);
			// Turning vibration on vibrates once, for 200; turning it off does not.
			assertEquals("vibrates when turned on", List.of(200), vibrations);
			MenusTest.to(phone, 4, phone.fire());
			assertFalse("vibration off", flags(phone)[1]);
			assertEquals("not when turned off", 1, vibrations.size());
			// The reset asks first on screen 5, and BACK leaves every unlock as it was.
			MenusTest.to(phone, 5, phone.down(), phone.fire());
			MenusTest.to(phone, 4, Phone.RIGHT_SOFT);
			assertTrue("BACK keeps progress", ((boolean[]) phone.get("saveData.unlocked"))[9]);
			MenusTest.to(phone, 5, phone.down(), phone.down(), phone.fire());
			MenusTest.to(phone, 4, phone.fire());
			for (final boolean b : (boolean[]) phone.get("saveData.unlocked")) {
				assertFalse("reset clears unlocks", b);
			}
			// A confirmed reset clears the unlocks but keeps the music and vibration flags, and
			// both outcomes survive a restart.
			assertTrue("reset keeps the options", flags(phone)[0]);
			phone.restart();
			assertFalse("the reset is saved", ((boolean[]) phone.get("saveData.unlocked"))[0]);
			assertTrue(flags(phone)[0]);
		}
		finally {
			// Restores the real device even when an assert fails, so later tests do not run
			// through the proxy.
			DeviceFactory.setDevice(device);
		}
	}

	@Test
	public void progressAndOptionsComeBackAfterRestart() throws Exception {
		final Phone phone = Phone.mainMenu(true);
		MenusTest.to(phone, 4, phone.down(), phone.down(), phone.fire());
		// Music starts on, so only vibration needs turning on before the restart.
		MenusTest.to(phone, 4, phone.down(), phone.fire());
		phone.restart();
		assertTrue(flags(phone)[0]);
		assertTrue(flags(phone)[1]);
		for (final boolean b : (boolean[]) phone.get("saveData.unlocked")) {
			assertTrue("unlocks kept", b);
		}
	}

	@Test
	public void musicPlaysStopsWhenHiddenAndStartsAgainWhenShown() throws Exception {
		final Phone phone = Phone.mainMenu(false);
		phone.waitFor("music", () -> phone.b("soundPlayer.playing"), 3000);
		// Sound 3 plays on the menu; the listener is checked inside the MicroEmulator player's
		// vListeners.
		final Player player = (Player) phone.get("soundPlayer.player");
		assertEquals(Player.STARTED, player.getState());
		assertEquals(3, phone.i("soundPlayer.currentSound"));
		assertTrue("listener attached", ((List<?>) Phone.get(player, "vListeners")).contains(phone.get("soundPlayer.listener")));
		// Hiding closes the player; showing makes a new one, as assertNotSame checks.
		phone.hide();
		assertFalse(phone.b("soundPlayer.playing"));
		assertEquals(Player.CLOSED, player.getState());
		phone.show();
		phone.waitFor("music again", () -> phone.b("soundPlayer.playing"), 5000);
		final Player again = (Player) phone.get("soundPlayer.player");
		assertNotSame(player, again);
		assertEquals(Player.STARTED, again.getState());
		assertEquals(3, phone.i("soundPlayer.currentSound"));
		// A stop followed by DEVICE_AVAILABLE sent to the listener makes it start the player
		// again.
		again.stop();
		((PlayerListener) phone.get("soundPlayer.listener")).playerUpdate(again, PlayerListener.DEVICE_AVAILABLE, null);
		assertEquals("the listener restarts it", Player.STARTED, again.getState());
	}
}
