import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: MemoryGame, the sliding puzzle of level 1 (points serves DialsTest and CardsTest too). */
public class PuzzleTest {

	/** The points a row of GameTables.scoreBounds gives for a time: the top score, less one a limit passed. */
	static int points(final Phone p, final int base, final long ms) {
		final int[] b = (int[]) p.table("GameTables.scoreBounds");
		int t = b[base];
		for (int i = 1; ms > b[base + i] && t > 1; i++) {
			t--;
		}
		return t;
	}

	/** The board as a player sees it: the tile number in each cell, 15 for the blank. */
	static int[] board(final Phone p) {
		final int[] b = new int[16];
		for (int i = 0; i < 16; i++) {
			final int t = p.i("puzzleScreen.tiles." + i / 4 + "." + i % 4 + ".row");
			b[i] = t == 255 ? 15 : t;
		}
		return b;
	}

	static int blank(final int[] b) {
		int i = 0;
		while (b[i] != 15) {
			i++;
		}
		return i;
	}

	// the blank's steps down, up, right, left; the keys (up, down, left, right) slide that tile in
	static final int[] STEP = { 4, -4, 1, -1 };

	static int[] keys(final Phone p) {
		return new int[] { p.up(), p.down(), p.left(), p.right() };
	}

	static int distance(final int[] b) {
		int s = 0;
		for (int i = 0; i < 16; i++) {
			s += b[i] == 15 ? 0 : Math.abs(i / 4 - b[i] / 4) + Math.abs(i % 4 - b[i] % 4);
		}
		return s;
	}

	/** Iterative deepening: the blank's steps that solve the board, -1 after the last. */
	static boolean search(final int[] b, final int at, final int g, final int bound, final int last, final int[] path) {
		final int h = distance(b);
		if (g + h > bound) {
			return false;
		}
		path[g] = -1;
		if (h == 0) {
			return true;
		}
		for (int d = 0; d < 4; d++) {
			final int to = at + STEP[d];
			if ((d ^ 1) != last && to >= 0 && to < 16 && (d < 2 || to / 4 == at / 4)) {
				b[at] = b[to];
				b[to] = 15;
				path[g] = d;
				final boolean found = search(b, to, g + 1, bound, d, path);
				b[to] = b[at];
				b[at] = 15;
				if (found) {
					return true;
				}
			}
		}
		return false;
	}

	/** Solves the picture on show with the arrow keys, each slide waited out. */
	static void solve(final Phone p) {
		final int[] b = board(p);
		final int[] path = new int[80];
		for (int bound = distance(b); !search(b, blank(b), 0, bound, -1, path); bound++) {
		}
		for (int g = 0; path[g] >= 0; g++) {
			p.waitFor("the player's turn", () -> p.i("screenType") == 3 && p.i("subState") == 0, 5000);
			p.press(keys(p)[path[g]]);
		}
	}

	/** From the intro: FIRE, FIRE again on the next screen, then the scramble. */
	static void scramble(final Phone p) {
		p.press(p.fire());
		p.waitFor("next screen", () -> p.i("screenType") == 9, 5000);
		p.press(p.fire());
		p.waitFor("scrambled", () -> p.i("screenType") == 3, 25000);
	}

	@Test
	public void twoPicturesSolvedGoToTheBonusQuizWithPointsByTime() throws Exception {
		final Phone p = Phone.level(1);
		scramble(p);
		assertNotEquals(0, distance(board(p)));
		solve(p);
		p.waitFor("second picture", () -> p.i("screenType") == 6 && p.i("puzzleScreen.level") == 1, 8000);
		final int first = points(p, 10, (Long) p.get("ticker.elapsedMs"));
		assertEquals(first, p.i("gameOverScreen.pendingScore"));
		scramble(p);
		solve(p);
		p.waitFor("the end", () -> p.i("screenType") == 5, 8000);
		assertTrue(p.b("won"));
		assertEquals(first + points(p, 15, (Long) p.get("ticker.elapsedMs")), p.i("gameOverScreen.pendingScore"));
		p.press(p.fire());
		p.waitFor("bonus quiz", () -> p.i("gameState") == 14, 3000);
	}

	@Test
	public void onlyATileNextToTheBlankSlides() throws Exception {
		final Phone p = Phone.level(1);
		scramble(p);
		// the blank goes right to the edge, then down to the corner; one more step each way is refused
		for (final int d : new int[] { 2, 0 }) {
			for (int moves = 0; moves < 4; moves++) {
				final int[] b = board(p);
				final int at = blank(b);
				p.press(keys(p)[d]);
				p.waitFor("slid", () -> p.i("screenType") == 3 && p.i("subState") == 0, 5000);
				Phone.sleep(300);
				final int[] after = board(p);
				if (d == 2 ? at % 4 == 3 : at / 4 == 3) {
					assertArrayEquals(b, after);
					break;
				}
				assertEquals(b[at + STEP[d]], after[at]);
				assertEquals(at + STEP[d], blank(after));
			}
		}
	}

	@Test
	public void peekLastsFiveSecondsAlsoAfterAPauseAndPoundMenuResumesOrGivesUp() throws Exception {
		final Phone p = Phone.level(1);
		scramble(p);
		final int[] b = board(p);
		p.press(Phone.STAR);
		assertTrue(p.b("puzzleScreen.animating"));
		p.press(p.up(), p.down(), p.left(), p.right());
		assertArrayEquals(b, board(p));
		p.waitFor("peek over", () -> !p.b("puzzleScreen.animating"), 8000);
		// resumed by the pause menu's first item, then by the back key
		for (final int resume : new int[] { p.fire(), Phone.RIGHT_SOFT }) {
			p.press(Phone.STAR);
			p.press(Phone.RIGHT_SOFT);
			p.waitFor("pause menu", () -> p.i("gameState") == 3, 3000);
			p.press(resume);
			p.waitFor("back in the game", () -> p.i("gameState") == 5, 3000);
			p.waitFor("peek over after the pause", () -> !p.b("puzzleScreen.animating"), 9000);
		}
		p.press(Phone.POUND);
		p.waitFor("# menu", () -> p.i("screenType") == 10, 3000);
		p.press(p.fire());
		p.waitFor("resumed", () -> p.i("screenType") == 3 && p.b("ticker.running"), 3000);
		p.press(Phone.POUND, p.down(), p.fire());
		p.waitFor("results", () -> p.i("gameState") == 15, 3000);
		assertFalse(p.b("won"));
	}
}
