import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: MemoryGame, the sliding puzzle of level 1 (helpers here serve DialsTest and CardsTest too). */
public class PuzzleTest {

	/** Boots with the unlock code typed on the logos and starts level n from the level select. */
	static Phone level(final int n) throws Exception {
		stop();
		final Phone p = Phone.boot();
		p.press(52, 50, 56, 54, 50, 54);
		p.waitFor("sound question", () -> p.i("gameState") == 2 && p.i("menu.screenState") == 0, 15000);
		p.press(p.fire());
		p.waitFor("main menu", () -> p.i("menu.screenState") == 1 && p.i("screenType") != 1, 10000);
		slow(p, p.fire());
		p.waitFor("level select", () -> p.i("menu.screenState") == 2, 3000);
		for (int i = 0; i < n; i++) {
			slow(p, p.right());
		}
		slow(p, p.fire());
		p.waitFor("level " + n, () -> p.i("gameState") > 3 && p.b("inputLocked"), 15000);
		Phone.sleep(600);
		return p;
	}

	@After
	public void end() throws Exception {
		stop();
	}

	/**
	 * Ends a running MIDlet once any loading is over and waits for its game thread: a thread left
	 * behind calls notifyDestroyed at its end, which MicroEmulator takes as the next boot's MIDlet's.
	 */
	static void stop() throws Exception {
		for (final Thread t : Thread.getAllStackTraces().keySet()) {
			for (final StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run")) {
					Phone.sleep(1000);
					final MIDlet m = MIDletBridge.getCurrentMIDlet();
					if (m != null && m.getClass().getName().equals("Godfather")) {
						MIDletBridge.getMIDletAccess(m).destroyApp(true);
					}
					t.join(8000);
					assertFalse("game thread still running", t.isAlive());
					break;
				}
			}
		}
	}

	/** A key after the 250-500 ms in which the game drops keys that follow a menu key. */
	static void slow(final Phone p, final int key) {
		Phone.sleep(600);
		p.press(key);
	}

	static Object f(final Object o, final String name) throws Exception {
		final Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The points a row of GameTables.scoreBounds gives for a time: the top score, less one a limit passed. */
	static int points(final Phone p, final int base, final long ms) throws Exception {
		final Field table = p.get("ticker").getClass().getClassLoader().loadClass("GameTables").getField("scoreBounds");
		table.setAccessible(true);
		final int[] b = (int[]) table.get(null);
		int t = b[base];
		for (int i = 1; ms > b[base + i] && t > 1; i++) {
			t--;
		}
		return t;
	}

	/** The board as a player sees it: the tile number in each cell, 15 for the blank. */
	static int[] board(final Phone p) throws Exception {
		final int[] b = new int[16];
		for (int i = 0; i < 16; i++) {
			final int t = (Integer) f(Array.get(Array.get(p.get("puzzleScreen.tiles"), i / 4), i % 4), "row");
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
	static void solve(final Phone p) throws Exception {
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
		slow(p, p.fire());
		p.waitFor("scrambled", () -> p.i("screenType") == 3, 25000);
	}

	@Test
	public void twoPicturesSolvedGoToTheBonusQuizWithPointsByTime() throws Exception {
		final Phone p = level(1);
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
		final Phone p = level(1);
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
		final Phone p = level(1);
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
			slow(p, resume);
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
