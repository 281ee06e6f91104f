import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Jobs 7 and 10 (levels 0 and 3: GameScreen modes 0 then 1, 2 then 3; level 0 won without the
 * unlock code makes level 1 playable, for good) and the rules of the GameScreen modes: hits and
 * misses, ammo and reload per column, the bonus lane, five misses, and the time-to-points table
 * that prepareScroll shows and ResultPanel.addPending applies.
 */
public class ShootingTest {

	/** FIRE on the intro text: the mode starts. */
	static void start(final Phone p) {
		p.press(p.fire());
		assertNotEquals(0, g(p, "phase"));
	}

	static int g(final Phone p, final String field) {
		return p.i("gameScreen." + field);
	}

	/** The points of the row of prepareScroll's table ("- 0:30 = 5 points|- 0:31-0:40 = 4 ...") that holds ms. */
	static int tablePoints(final String table, final long ms) {
		final Matcher m = Pattern.compile("(\\d+):(\\d\\d)(?:-(\\d+):(\\d\\d))?(\\+)? = (\\d+)").matcher(table);
		while (m.find()) {
			final int up = m.group(3) != null ? 3 : 1;
			final long limit = m.group(5) != null ? Long.MAX_VALUE : (60 * Long.parseLong(m.group(up)) + Long.parseLong(m.group(up + 1))) * 1000;
			if (ms <= limit) {
				return Integer.parseInt(m.group(6));
			}
		}
		throw new AssertionError("no row for " + ms + " in " + table);
	}

	/**
	 * Plays the GameScreen with keys until done holds: starts it, aims at active lanes that are not
	 * the bonus and fires with column 0, or with column 2 or 1 (up to maxColumn) where one shot takes
	 * two lanes; reloads an empty column with DOWN.
	 */
	static void shoot(final Phone p, final BooleanSupplier done, final int maxColumn, final long ms) {
		final long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("played for " + ms + " ms", System.currentTimeMillis() < end);
			try {
				shootOnce(p, maxColumn);
			}
			catch (NullPointerException e) {
				Phone.sleep(50); // the screen changed under the reads
			}
		}
	}

	private static void shootOnce(final Phone p, final int maxColumn) {
		if (g(p, "phase") == 0) {
			p.press(p.fire());
			return;
		}
		final int round = g(p, "round"), column = g(p, "column"), lane = g(p, "lane");
		final int columns = Math.min(g(p, "columnCount"), maxColumn + 1);
		final int[] ammo = (int[]) p.get("gameScreen.ammo");
		final boolean[] reloading = (boolean[]) p.get("gameScreen.reloading");
		final boolean[] active = ((boolean[][]) p.get("gameScreen.laneActive"))[round];
		final int[] slots = (int[]) p.get("gameScreen.laneSlots");
		int targets = 0, first = -1;
		boolean bonus = false;
		for (int i = 2; i >= 0; --i) {
			if (active[i] && slots[i] != 3) {
				++targets;
				first = i;
			}
			bonus |= active[i] && slots[i] == 3;
		}
		if (g(p, "phase") != 1 || targets == 0) {
			for (int c = 0; c < columns; ++c) {
				if (ammo[c] == 0 && !reloading[c]) {
					toColumn(p, c);
					p.press(p.down());
					return;
				}
			}
			Phone.sleep(30);
			return;
		}
		int c = 0, aim = first;
		if (columns == 3 && targets >= 2 && !bonus && ammo[2] > 0 && !reloading[2]) {
			c = 2;
			aim = lane;
		}
		else if (columns >= 2 && targets >= 2 && ammo[1] > 0 && !reloading[1]) {
			for (int i = 0; i < 3; ++i) {
				final int next = i != 1 ? 1 : active[0] ? 0 : 2;
				if (active[i] && slots[i] != 3 && active[next] && slots[next] != 3) {
					c = 1;
					aim = i;
				}
			}
		}
		if (c == 0 && (ammo[0] == 0 || reloading[0])) {
			if (!reloading[0]) {
				toColumn(p, 0);
				p.press(p.down());
			}
			Phone.sleep(30);
			return;
		}
		final int at = aim;
		toColumn(p, c);
		aimAt(p, at);
		if (g(p, "mode") == 0) {
			p.waitFor("panel up", () -> ((int[][]) p.get("gameScreen.laneOffsets"))[round][at] <= 0, 3000);
		}
		p.press(p.fire());
	}

	static void toColumn(final Phone p, final int c) {
		while (g(p, "column") != c) {
			p.press(p.up());
		}
	}

	static void aimAt(final Phone p, final int target) {
		while (g(p, "lane") != target) {
			p.press((target - g(p, "lane") + 3) % 3 == 1 ? p.right() : p.left());
		}
	}

	/** Plays a GameScreen mode to its end; returns the last play time seen, so the points it gave can be checked. */
	static long win(final Phone p, final int mode, final BooleanSupplier over) {
		final AtomicLong played = new AtomicLong();
		shoot(p, () -> {
			try {
				if (p.get("gameScreen") == null || g(p, "mode") != mode || over.getAsBoolean()) {
					return true;
				}
			}
			catch (NullPointerException e) {
				return true; // the screen ended between the reads
			}
			played.set(p.i("ticker.elapsedMs"));
			return false;
		}, 2, 120000);
		return played.get();
	}

	/** The lane holding the bonus (slot 3) in the current round, or -1. */
	static int bonusLane(final Phone p) {
		final int[] slots = (int[]) p.get("gameScreen.laneSlots");
		for (int i = 0; i < 3; ++i) {
			if (slots[i] == 3) {
				return i;
			}
		}
		return -1;
	}

	static boolean[] active(final Phone p) {
		return ((boolean[][]) p.get("gameScreen.laneActive"))[g(p, "round")];
	}

	/** Presses FIRE until the shot is taken (column 0 waits for its coin animation). */
	static void fire(final Phone p) {
		final int column = g(p, "column"), ammo = ((int[]) p.get("gameScreen.ammo"))[column];
		p.waitFor("coin back", () -> !p.b("gameScreen.firing"), 3000);
		p.press(p.fire());
		assertEquals(ammo - 1, ((int[]) p.get("gameScreen.ammo"))[column]);
	}

	static void assertPoints(final String table, final long played, final int points) {
		// the mode ends a moment after the last time seen
		assertTrue(points + " points for " + played + " ms by " + table, points == tablePoints(table, played) || points == tablePoints(table, played + 1500));
	}

	@Test
	public void levelZeroPlaysModeZeroThenModeOneAndItsWinUnlocksLevelOneForGood() throws Exception {
		final Phone p = Phone.level(0); // no unlock code typed
		assertEquals(4, p.i("gameState"));
		assertEquals(0, g(p, "mode"));
		final String table0 = (String) p.get("scoreText");
		start(p);
		// mode 0 counts no misses: its first round is let time out
		p.waitFor("first round over", () -> g(p, "round") >= 1, 10000);
		assertEquals(0, g(p, "remaining"));
		shoot(p, () -> {
			assertEquals("no bonus lane in mode 0", -1, bonusLane(p));
			return g(p, "hitCount") >= 15;
		}, 0, 90000);
		p.set("ticker.elapsedMs", 45000L); // as if the player had taken 45 s
		p.waitFor("mode 1", () -> g(p, "mode") == 1 && p.b("canDraw"), 5000);
		final int modeZero = p.i("gameOverScreen.pendingScore");
		assertEquals(tablePoints(table0, 46000), modeZero);
		final String table1 = (String) p.get("scoreText");
		assertNotEquals(table0, table1);
		assertEquals(2, g(p, "columnCount"));
		final long played = win(p, 1, () -> false);
		p.waitFor("bonus quiz", () -> p.i("gameState") == 14, 5000);
		assertTrue(p.b("won"));
		assertPoints(table1, played, p.i("gameOverScreen.pendingScore") - modeZero);
		// the bonus quiz answered as it comes; the results unlock level 1, which then starts
		final boolean[] unlocked = (boolean[]) p.get("saveData.unlocked");
		assertFalse(unlocked[0]);
		while (p.i("gameState") == 14) {
			p.press(p.fire());
		}
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		assertTrue(unlocked[0]);
		p.press(p.fire());
		while (p.i("menu.selected") != 1) {
			p.press(p.right());
		}
		p.press(p.fire());
		p.waitFor("level 1", () -> p.i("gameState") == 5, 15000);
		p.restart();
		assertTrue("saved", ((boolean[]) p.get("saveData.unlocked"))[0]);
	}

	@Test
	public void levelThreePlaysModeTwoThenModeThreeAndFiveMissesEndIt() throws Exception {
		final Phone p = Phone.level(3);
		assertEquals(7, p.i("gameState"));
		assertEquals(2, g(p, "mode"));
		final String table2 = (String) p.get("scoreText");
		final long played = win(p, 2, () -> false);
		p.waitFor("mode 3", () -> g(p, "mode") == 3 && p.b("canDraw"), 5000);
		assertPoints(table2, played, p.i("gameOverScreen.pendingScore"));
		assertEquals(35, g(p, "targetHits"));
		assertEquals(0, g(p, "hitCount"));
		assertNotEquals(table2, p.get("scoreText"));
		// mode 3 let alone: each round's lanes time out as misses, and the fifth ends the game
		start(p);
		p.waitFor("results", () -> p.i("gameState") == 15, 30000);
		assertFalse(p.b("won"));
		assertEquals(0, ((int[]) p.get("saveData.scores"))[3]);
	}

	@Test
	public void shotsHitActiveLanesAndSpendAmmoThatDownReloadsPerColumn() throws Exception {
		final Phone p = Phone.level(3);
		start(p);
		p.waitFor("a round of one lane, not the bonus", () -> g(p, "phase") == 1 && bonusLane(p) < 0 && g(p, "round") < 3, 10000);
		int target = 0;
		while (!active(p)[target]) {
			++target;
		}
		// a shot at an empty lane costs a coin and counts nothing
		final boolean[] lanes = active(p);
		aimAt(p, (target + 1) % 3);
		fire(p);
		assertEquals(0, g(p, "hitCount"));
		assertEquals(0, g(p, "remaining"));
		assertTrue(lanes[target]);
		// a shot at the active lane is a hit, scored when its popup lands
		aimAt(p, target);
		fire(p);
		assertEquals(1, g(p, "hitCount"));
		assertFalse(lanes[target]);
		p.waitFor("popup landed", () -> g(p, "score") == 1, 3000);
		// column 0 holds six coins; with none left FIRE does nothing
		while (((int[]) p.get("gameScreen.ammo"))[0] > 0) {
			int at = (bonusLane(p) + 1) % 3;
			for (int i = 0; i < 3; ++i) {
				at = active(p)[i] && i != bonusLane(p) ? i : at;
			}
			aimAt(p, at);
			fire(p);
		}
		final int hits = g(p, "hitCount");
		p.press(p.fire());
		assertEquals(0, ((int[]) p.get("gameScreen.ammo"))[0]);
		assertEquals(hits, g(p, "hitCount"));
		// DOWN reloads the column in its own time: 1, 2, 3 s for columns 0, 1, 2
		final int[] size = { 6, 3, 1 }, reload = { 1000, 2000, 3000 };
		for (int c = 0; c < 3; ++c) {
			if (c > 0) {
				shoot(p, () -> g(p, "phase") == 1 && bonusLane(p) < 0 && active(p)[0] && active(p)[1], 0, 40000);
				toColumn(p, c);
				assertEquals(size[c], ((int[]) p.get("gameScreen.ammo"))[c]);
				// column 1 takes the aimed lane and a neighbour, column 2 every lane
				final int before = g(p, "hitCount");
				aimAt(p, 1);
				final boolean[] two = active(p);
				fire(p);
				assertTrue(g(p, "hitCount") >= before + 2);
				assertFalse(two[0] || two[1]);
				for (int i = 1; i < size[c]; ++i) {
					fire(p);
				}
			}
			final long before = p.i("ticker.elapsedMs");
			p.press(p.down());
			assertTrue(((boolean[]) p.get("gameScreen.reloading"))[c]);
			final long took = ((long[]) p.get("gameScreen.reloadEnd"))[c] - before;
			assertTrue(took + " ms", took >= reload[c] && took < reload[c] + 1500);
			final int column = c;
			shoot(p, () -> ((int[]) p.get("gameScreen.ammo"))[column] == size[column], 0, reload[c] + 5000);
		}
		toColumn(p, 0);
		assertTrue(g(p, "remaining") < 5);
	}

	@Test
	public void lanesLeftToTimeOutAndAShotAtTheBonusCountAsMisses() throws Exception {
		final Phone p = Phone.level(3);
		start(p);
		// the first round let alone: each active lane but the bonus is a miss when its time is up
		final boolean[] up = active(p);
		final int bonus = bonusLane(p);
		int lanes = 0;
		for (int i = 0; i < 3; ++i) {
			lanes += up[i] && i != bonus ? 1 : 0;
		}
		p.waitFor("round timed out", () -> g(p, "phase") == 2 || g(p, "round") > 0, 8000);
		assertEquals(lanes, g(p, "remaining"));
		// the bonus comes up on one of its round's active lanes, and a shot at it is a miss,
		// whatever the column (tried again if its round runs out before the shot)
		for (int tries = 0;; ++tries) {
			shoot(p, () -> g(p, "phase") == 1 && bonusLane(p) >= 0, 2, 60000);
			final int at = bonusLane(p), round = g(p, "round"), misses = g(p, "remaining");
			assertTrue(active(p)[at]);
			aimAt(p, at);
			if (!ready(p)) {
				p.press(p.up());
			}
			if (ready(p) && g(p, "phase") == 1 && g(p, "round") == round) {
				p.press(p.fire());
				assertEquals(misses + 1, g(p, "remaining"));
				return;
			}
			assertTrue(tries < 3);
		}
	}

	/** The column can shoot now: ammo, no reload, and (column 0) its coin back. */
	static boolean ready(final Phone p) {
		final int c = g(p, "column");
		return ((int[]) p.get("gameScreen.ammo"))[c] > 0 && !((boolean[]) p.get("gameScreen.reloading"))[c] && (c > 0 || !p.b("gameScreen.firing"));
	}
}
