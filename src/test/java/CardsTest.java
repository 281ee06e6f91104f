/*
 * Drives the level 4 card matching through a test Phone, reading board state by paths such as
 * "cardsScreen.cells.r.c.symbol.frame" and pressing keys. The helpers build on one another: card
 * reads one part of a cell, pick walks the cursor there, turn waits until the board takes picks
 * again, and playRound clears every pair and then picks the one unpaired card. The tests check
 * round points at score bases 40 and 45, a mismatch turning back, the STAR guess and the time-out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: GameBoard, the card matching of level 4. */
public class CardsTest {

	/** The card at place a (row a / 5, column a % 5), its part ("symbol", "flip", "mark") and field. */
	static Object card(final Phone p, final int a, final String part, final String field) {
		// The board is five columns wide, so place 7 is row 1, column 2; the tests scan places
		// 0..14, three rows.
		return p.get("cardsScreen.cells." + a / 5 + "." + a % 5 + "." + part + "." + field);
	}

	static int symbol(final Phone p, final int a) {
		// A matched card reads -1 here, so playRound treats a negative symbol as a card already
		// cleared.
		return (Integer) card(p, a, "symbol", "frame");
	}

	/** Moves the cursor to place a and presses the key there (0: none). */
	static void pick(final Phone p, final int a, final int key) {
		// Row first, then column, re-reading the cursor after each press so the walk stops exactly
		// on the target.
		while (p.i("cardsScreen.cursor.curY") != a / 5) {
			p.press(p.i("cardsScreen.cursor.curY") < a / 5 ? p.down() : p.up());
		}
		while (p.i("cardsScreen.cursor.curX") != a % 5) {
			p.press(p.i("cardsScreen.cursor.curX") < a % 5 ? p.right() : p.left());
		}
		// Key 0 only moves the cursor, which lets playRound read the clock before the last FIRE.
		if (key != 0) {
			p.press(key);
		}
	}

	/** Waits for the board to take picks (its keys' lockout after a text is closed is over). */
	static void turn(final Phone p) {
		p.waitFor("the player's turn", () -> p.i("screenType") == 3 && p.i("subState") == 0 && p.ready(), 6000);
	}

	/**
	 * From a round's text: FIRE, every pair, then the single card left (a guess without *).
	 * Returns the clock just before that last pick.
	 */
	static long playRound(final Phone p) {
		p.press(p.fire());
		turn(p);
		for (int a = 0; a < 15; a++) {
			for (int b = a + 1; b < 15; b++) {
				// The card whose symbol equals shuffleSeed has no pair and is skipped. Once a pair
				// is matched, symbol(a) turns -1, so the inner loop finds no second partner for a.
				if (symbol(p, a) >= 0 && symbol(p, a) == symbol(p, b) && symbol(p, a) != p.i("cardsScreen.shuffleSeed")) {
					final int before = p.i("cardsScreen.matchedCount");
					pick(p, a, p.fire());
					pick(p, b, p.fire());
					turn(p);
					assertEquals(before + 2, p.i("cardsScreen.matchedCount"));
					assertTrue((Boolean) card(p, a, "mark", "visible") && (Boolean) card(p, b, "mark", "visible"));
				}
			}
		}
		// After every pair is gone, the first card with a symbol of 0 or more is the single card.
		int a = 0;
		while (symbol(p, a) < 0) {
			a++;
		}
		pick(p, a, 0);
		// The clock can tick past a second before the round is judged, so the first test accepts
		// points for ms1 or for ms1 + 1000.
		final long ms = (Long) p.get("ticker.elapsedMs");
		p.press(p.fire());
		return ms;
	}

	static int single(final Phone p) {
		int a = 0;
		while (symbol(p, a) != p.i("cardsScreen.shuffleSeed")) {
			a++;
		}
		return a;
	}

	@Test
	public void twoRoundsGoToTheBonusQuizWithPointsByTime() throws Exception {
		final Phone p = Phone.level(4);
		final long ms1 = playRound(p);
		p.waitFor("round 2 text", () -> p.i("screenType") == 1 && p.i("cardsScreen.level") == 2, 5000);
		final int first = p.i("gameOverScreen.pendingScore");
		assertTrue(first == PuzzleTest.points(p, 40, ms1) || first == PuzzleTest.points(p, 40, ms1 + 1000));
		playRound(p);
		p.waitFor("won", () -> p.i("screenType") == 4 && p.b("won"), 5000);
		final long ms = (Long) p.get("ticker.elapsedMs");
		p.press(p.fire());
		p.waitFor("bonus quiz", () -> p.i("gameState") == 14, 3000);
		assertEquals(first + PuzzleTest.points(p, 45, ms), p.i("gameOverScreen.pendingScore"));
	}

	@Test
	public void aPairThatDiffersTurnsBackAndAMatchedCardStays() throws Exception {
		final Phone p = Phone.level(4);
		p.press(p.fire());
		turn(p);
		// If the single card sits at place 0, place 1 is taken instead, so a always has a pair.
		final int a = single(p) == 0 ? 1 : 0; // a card with a pair
		int b = a + 1;
		while (symbol(p, b) == symbol(p, a)) {
			b++;
		}
		pick(p, a, p.fire());
		pick(p, b, p.fire());
		// The second card shows face up at once and turns back only after the pause that turn
		// waits out.
		assertTrue((Boolean) card(p, b, "flip", "visible"));
		turn(p);
		assertFalse((Boolean) card(p, a, "flip", "visible") || (Boolean) card(p, b, "flip", "visible"));
		assertEquals(0, p.i("cardsScreen.matchedCount"));
		b = a + 1;
		while (symbol(p, b) != symbol(p, a)) {
			b++;
		}
		pick(p, a, p.fire());
		pick(p, b, p.fire());
		turn(p);
		assertEquals(-1, symbol(p, a));
		assertEquals(2, p.i("cardsScreen.matchedCount"));
		// A matched card takes no pick, so the selection stays empty.
		pick(p, a, p.fire());
		assertEquals(0, p.i("cardsScreen.selection.count"));
	}

	@Test
	public void starGuessesTheSingleCardAndAWonRoundOutlastsTheTimeLimit() throws Exception {
		final Phone p = Phone.level(4);
		p.press(p.fire());
		turn(p);
		final int single = single(p);
		// STAR on a card that has a pair is a miss, shown as text 4 on screen 5.
		pick(p, single == 0 ? 1 : 0, Phone.STAR);
		p.waitFor("missed", () -> p.i("screenType") == 5 && p.i("textIndex") == 4, 5000);
		p.press(p.fire());
		turn(p);
		pick(p, single(p), Phone.STAR);
		p.waitFor("round 2 text", () -> p.i("screenType") == 1 && p.i("cardsScreen.level") == 2, 5000);
		p.press(p.fire());
		turn(p);
		pick(p, single(p), Phone.STAR);
		p.waitFor("won", () -> p.i("screenType") == 4 && p.b("won"), 5000);
		// 299900 ms is 100 ms short of 300000; 1.5 s later the won screen (4) is still up, so a
		// won round is not timed out.
		p.set("ticker.elapsedMs", 299900L);
		Phone.sleep(1500);
		assertEquals(4, p.i("screenType"));
		p.press(p.fire());
		p.waitFor("bonus quiz", () -> p.i("gameState") == 14 && p.b("won"), 3000);
	}

	@Test
	public void fiveMinutesEndTheGameInTheResults() throws Exception {
		final Phone p = Phone.level(4);
		p.press(p.fire());
		turn(p);
		// One second before 300000 ms, the clock runs out on the player's turn: text 3 on screen
		// 6, then results with won false.
		p.set("ticker.elapsedMs", 299000L);
		p.waitFor("time out", () -> p.i("screenType") == 6 && p.i("textIndex") == 3, 5000);
		p.press(p.fire());
		p.waitFor("results", () -> p.i("gameState") == 15, 3000);
		assertFalse(p.b("won"));
	}
}
