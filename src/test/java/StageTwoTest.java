import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Jobs 12, 15 and 16 (levels 5, 8 and 9: GameScreen modes 4, 5 and 6 won, then StageScreen2 types
 * 2, 3 and 4): the banner, the bar kept balanced for its time, moving the aim to the targets and
 * firing with the countdown between shots, the closing message, then the bonus quiz or the results.
 */
public class StageTwoTest {

	static int s(final Phone p, final String field) {
		return p.i("stageTwoScreen." + field);
	}

	/** Starts level, wins its GameScreen mode with keys, and waits for the StageScreen2 banner. */
	static Phone stage(final int level, final int mode, final int type) throws Exception {
		final Phone p = Phone.level(level);
		assertEquals(mode, ShootingTest.g(p, "mode"));
		final String table = (String) p.get("scoreText");
		final long played = ShootingTest.win(p, mode, () -> p.i("gameState") != 9);
		assertEquals("mode " + mode + " won", 9, p.i("gameState"));
		p.waitFor("banner", () -> p.get("stageTwoScreen") != null && p.b("canDraw"), 10000);
		assertNull(p.get("gameScreen"));
		assertEquals(type, s(p, "levelType"));
		assertEquals(0, s(p, "phase"));
		ShootingTest.assertPoints(table, played, p.i("gameOverScreen.pendingScore"));
		return p;
	}

	/** FIRE on the banner; the bar kept near its mark with LEFT and RIGHT, then its clock let run out. */
	static void balance(final Phone p) {
		p.press(p.fire());
		assertEquals(2, s(p, "phase"));
		assertTrue(p.i("ticker.elapsedMs") > 25000);
		final long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			p.press(s(p, "barPos.curX") > s(p, "targetPos.curX") ? p.left() : p.right());
		}
		assertEquals("still balanced", 2, s(p, "phase"));
		p.set("ticker.elapsedMs", 0L);
		p.waitFor("moving, with a fresh clock", () -> s(p, "phase") == 1 && p.i("ticker.elapsedMs") > 1000, 3000);
	}

	/** The point the aim must reach: the current waypoint off its sprite (type 3 picks it by the sprite's frame). */
	static int[] target(final Phone p) {
		int row = s(p, "index");
		if (s(p, "levelType") == 3) {
			row = p.i("stageTwoScreen.sprites." + row + ".frameIndex");
		}
		final int[] way = ((int[][]) p.get("stageTwoScreen.waypoints"))[row];
		final int[] at = ((int[][]) p.get("stageTwoScreen.spritePositions"))[way[2]];
		return new int[] { at[0] + way[0], at[1] + way[1] };
	}

	/** Moves the aim with the arrows and fires while it is on the target, until done holds. */
	static void aimAndFire(final Phone p, final BooleanSupplier done) {
		final long end = System.currentTimeMillis() + 25000;
		while (!done.getAsBoolean()) {
			assertTrue("a target hit in time", System.currentTimeMillis() < end);
			if (s(p, "phase") != 1) {
				Phone.sleep(20);
				continue;
			}
			if (s(p, "hitState") == 2 && !p.b("stageTwoScreen.countdownRunning")) {
				p.press(p.fire());
				continue;
			}
			final int[] t = target(p);
			final int dx = t[0] - (s(p, "playerPos.curX") >> 8) - (s(p, "playerOffset.curX") >> 8);
			final int dy = t[1] - (s(p, "playerPos.curY") >> 8) - (s(p, "playerOffset.curY") >> 8);
			// the aim drifts right and down while it shakes: kept a little up and left of the target
			final int ahead = s(p, "swing") == 0 ? 9 : 16, behind = s(p, "swing") == 0 ? -9 : -4;
			final int key = dx < behind ? p.left() : dy < behind ? p.up() : dx > ahead ? p.right() : dy > ahead ? p.down() : 0;
			if (key != 0) {
				p.press(key);
				Phone.sleep(100);
			}
			else {
				Phone.sleep(20);
			}
		}
	}

	/** The stage won: its closing message, won, and 5 points more. */
	static void assertWon(final Phone p, final int message, final int pending) {
		p.waitFor("closing message", () -> s(p, "phase") == 6, 6000);
		assertEquals(message, p.i("textIndex"));
		assertTrue(p.b("won"));
		assertEquals(pending + 5, p.i("gameOverScreen.pendingScore"));
	}

	@Test
	public void levelFiveWinsModeFourThenBalancesMovesAndFiresToTheBonusQuiz() throws Exception {
		final Phone p = stage(5, 4, 2);
		assertEquals(265, p.i("textIndex"));
		balance(p);
		assertTrue(p.i("ticker.elapsedMs") > 25000);
		final int pending = p.i("gameOverScreen.pendingScore");
		// a shot starts the countdown, and FIRE again at once (the next frame) spends nothing
		aimAndFire(p, () -> s(p, "hitState") == 2 && !p.b("stageTwoScreen.countdownRunning"));
		for (int shots = 0; shots < 2; shots++) {
			p.call("keyReleased", p.fire());
			p.waitFor("FIRE taken", () -> p.i("lastKey") == 0, 3000);
		}
		assertEquals(5, s(p, "ammo"));
		aimAndFire(p, () -> s(p, "phase") >= 5);
		assertWon(p, 300, pending);
		p.press(p.fire());
		p.waitFor("bonus quiz", () -> p.i("gameState") == 14, 5000);
		assertTrue(p.b("won"));
	}

	@Test
	public void levelEightWinsModeFiveThenHitsTheTargetToTheBonusQuiz() throws Exception {
		final Phone p = stage(8, 5, 3);
		assertEquals(303, p.i("textIndex"));
		balance(p);
		final int pending = p.i("gameOverScreen.pendingScore");
		aimAndFire(p, () -> s(p, "phase") >= 5);
		assertWon(p, 302, pending);
		p.press(p.fire());
		p.waitFor("bonus quiz", () -> p.i("gameState") == 14, 5000);
	}

	@Test
	public void levelNineWinsModeSixThenTwoHitsAndGoesStraightToResultsWithItsBonusMark() throws Exception {
		final Phone p = stage(9, 6, 4);
		balance(p);
		assertTrue("type 4 has 15 s", p.i("ticker.elapsedMs") <= 15000);
		final int pending = p.i("gameOverScreen.pendingScore");
		aimAndFire(p, () -> p.b("stageTwoScreen.bonusStarted"));
		assertEquals(0, s(p, "swing"));
		aimAndFire(p, () -> s(p, "phase") >= 5);
		assertWon(p, 315, pending);
		p.press(p.fire());
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		assertTrue(((boolean[]) p.get("saveData.cleared"))[9]);
		assertEquals(256, p.i("gameOverScreen.messageCode"));
		assertEquals(Math.min(pending + 5, 10), ((int[]) p.get("saveData.scores"))[9]);
	}

	@Test
	public void barLeftToDriftEndsTheStageInTheResults() throws Exception {
		// mode 4, played to its end by the test of level 5, is won at once here: its hits made up
		final Phone p = Phone.level(5);
		ShootingTest.start(p);
		p.set("gameScreen.score", ShootingTest.g(p, "targetHits"));
		p.waitFor("banner", () -> p.get("stageTwoScreen") != null && p.ready(), 10000);
		p.press(p.fire());
		p.waitFor("bar off its mark", () -> s(p, "phase") == 6, 20000);
		assertEquals(299, p.i("textIndex"));
		p.press(p.fire());
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		assertFalse(p.b("won"));
		assertEquals(0, ((int[]) p.get("saveData.scores"))[5]);
	}

	/** The aim's shake (Tween.setTarget and step) takes a new target only once both axes reach the last one. */
	@Test
	public void aMoveAlongOneAxisGoesOnUntilItsTarget() {
		final Tween aim = new Tween(0, 0);
		aim.setTarget(10, 0, 256);
		aim.step();
		assertTrue("y is there, x is not", aim.moving);
		while (aim.moving) {
			aim.step();
		}
		assertEquals(10 << 8, aim.curX);
	}
}
