/*
 * Checks the more-games screen against the built JAD: product codes, buy and catalog URIs, which
 * lines show, and the wrap of the cursor. The other tests confirm a buy or a catalog line and wait
 * until its URI reaches the platform and the MIDlet ends. Requests are caught by one MicroEmulator
 * Message listener, set up once in the static block and shared by every test through a list locked
 * on itself.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 24: the more-games products from the .jad; an action hands its URI to the platform. */
public class MoreGamesTest {

	/**
	 * Shared by all tests; moreGames clears it, so each test sees only the requests it makes.
	 */
	private static final List<String> requests = new ArrayList<>();

	static {
		// MicroEmulator's headless platformRequest only reports the URL as a message.
		Message.addListener((level, title, text, e) -> {
			synchronized (requests) {
				requests.add(text);
			}
		});
	}

	private static Phone moreGames() throws Exception {
		final Phone phone = Phone.mainMenu(false);
		// Up from item 0 wraps to the last main item, more games (screen 13).
		MenusTest.to(phone, 13, phone.up(), phone.fire());
		synchronized (requests) {
			requests.clear();
		}
		return phone;
	}

	private static void requested(final Phone phone, final String uri) throws Exception {
		phone.waitFor("platformRequest", () -> {
			synchronized (requests) {
				// The headless platform reports a request as a message whose text ends with ": "
				// and the URI.
				return requests.stream().anyMatch(t -> t.endsWith(": " + uri));
			}
		}, 5000);
		// A handled request ends the run loop, which ended then checks.
		MenusTest.ended(phone);
	}

	@Test
	public void productsAreReadFromTheJadAsListed() throws Exception {
		final Properties jad = new Properties();
		// The JAD path comes from the godfather.jad system property, or target/Godfather.jad.
		jad.load(Files.newBufferedReader(new File(System.getProperty("godfather.jad", "target/Godfather.jad")).toPath()));
		final String[] codes = jad.getProperty("MG_PRODUCTS").split(",");
		final Phone phone = moreGames();
		assertEquals(codes.length, phone.i("moreGamesCount"));
		final int[] types = (int[]) phone.get("moreGamesTypes");
		final String[][] uris = (String[][]) phone.get("moreGamesUris");
		final boolean[] enabled = (boolean[]) phone.get("moreGamesEnabled");
		final boolean[][] show = (boolean[][]) phone.get("moreGamesShow");
		// An MG_Impl starting with "wap" turns on the buy line and shows the catalog line; the
		// first line shows in any case.
		final boolean wap = jad.getProperty("MG_Impl").startsWith("wap");
		for (int i = 0; i < codes.length; i++) {
			// Each type indexes the codes in order: 0 TET, 1 SIM, 2 SMC.
			assertEquals(codes[i], "TET SIM SMC".split(" ")[types[i]]);
			assertEquals(jad.getProperty("MG_BUYURI_" + codes[i]), uris[i][0]);
			assertEquals(jad.getProperty("MG_CATURI_" + codes[i]), uris[i][1]);
			assertEquals("buy line", wap, enabled[i]);
			assertTrue("first line", show[i][0]);
			assertEquals("catalog line", wap, show[i][1]);
		}
		assertFalse("wapstatic is not plain static", phone.b("staticMoreGames"));
		// Right steps through the products and wraps to 0 after the last; left from 0 wraps back
		// to the last.
		for (int i = 1; i <= codes.length; i++) {
			phone.press(phone.right());
			assertEquals(i % codes.length, phone.i("menu.selected"));
		}
		phone.press(phone.left());
		assertEquals(codes.length - 1, phone.i("menu.selected"));
	}

	@Test
	public void buyAsksThenHandsTheUriToThePlatformAndEnds() throws Exception {
		final Phone phone = moreGames();
		// FIRE on product 0 asks first (screen 15); the second FIRE sends its buy URI.
		MenusTest.to(phone, 15, phone.fire());
		phone.press(phone.fire());
		requested(phone, "http://localhost/moregames/buy/TET");
	}

	@Test
	public void secondLineOpensTheCatalogOfTheSameProduct() throws Exception {
		final Phone phone = moreGames();
		phone.press(phone.right());
		MenusTest.to(phone, 15, phone.fire());
		// BACK from the question keeps the same product; down moves to its second line, whose FIRE
		// asks on screen 16.
		MenusTest.to(phone, 13, Phone.RIGHT_SOFT);
		assertEquals("back on the same product", 1, phone.i("menu.selected"));
		phone.press(phone.down());
		assertEquals(1, phone.i("menu.subIndex"));
		MenusTest.to(phone, 16, phone.fire());
		phone.press(phone.fire());
		requested(phone, "http://localhost/moregames/catalog/SIM");
	}
}
