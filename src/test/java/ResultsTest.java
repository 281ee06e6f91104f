import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 18, the results (ResultPanel): best score, cap, total, rank, bonus mark, messages, saved.
 * ShootingTest shows a won level unlocking the next one and FIRE back to the level select.
 */
public class ResultsTest {

	@Test
	public void resultsKeepTheBestCappedScoreRankTheTotalAndSurviveARestart() throws Exception {
		final Phone p = Phone.boot();
		// a first win of level 7 with its bonus: 10 points and the bonus mark; total 10, no rank yet
		assertEquals(256, result(p, 7, true, 10, true));
		assertEquals(10, scores(p)[7]);
		assertEquals(10, p.i("saveData.level"));
		assertEquals(-1, p.i("gameOverScreen.rankIndex"));
		assertEquals("", p.get("gameOverScreen.rankMessage"));
		// 11 points for level 6 are capped at 10; the total 20 reaches the first rank
		assertEquals(259, result(p, 6, true, 11, false));
		assertEquals(10, scores(p)[6]);
		assertEquals(20, p.i("saveData.level"));
		assertEquals(0, p.i("gameOverScreen.rankIndex"));
		assertEquals(((String[]) p.get("strings"))[271], p.get("gameOverScreen.rankMessage"));
		// a worse win of level 7 keeps the best 10 and earns no second bonus mark; no new rank
		assertEquals(259, result(p, 7, true, 3, true));
		assertEquals(10, scores(p)[7]);
		assertEquals(20, p.i("saveData.level"));
		assertEquals("", p.get("gameOverScreen.rankMessage"));
		// a loss where the bonus mark is held has its own message and keeps the score
		assertEquals(258, result(p, 7, false, 5, false));
		assertEquals(10, scores(p)[7]);
		p.restart();
		assertEquals(10, scores(p)[6]);
		assertEquals(10, scores(p)[7]);
		assertEquals(20, p.i("saveData.level"));
		assertFalse(((boolean[]) p.get("saveData.cleared"))[6]);
		assertTrue(((boolean[]) p.get("saveData.cleared"))[7]);
		assertEquals(0, p.i("gameOverScreen.rankIndex"));
	}

	@Test
	public void addPendingLosesAPointForEachTimeLimitPassed() throws Exception {
		final Phone p = Phone.boot();
		// level 1 of the fight: 5 points, limits 120, 150, 180 and 240 s
		assertEquals(5, pending(p, 55, 120000L));
		assertEquals(4, pending(p, 55, 120001L));
		assertEquals(1, pending(p, 55, 3600000L));
		// level 2: limits 90, 120, 150 and 210 s
		assertEquals(2, pending(p, 60, 200000L));
	}

	/**
	 * Hands ResultPanel a mission's end as the games do (levelIndex, won, pendingScore and
	 * bonusAwarded set, the panel active, then its update) and returns the message it picks.
	 */
	private static int result(final Phone p, final int level, final boolean won, final int points, final boolean bonus) {
		p.set("levelIndex", level);
		p.set("won", won);
		p.set("gameOverScreen.pendingScore", points);
		p.set("gameOverScreen.bonusAwarded", bonus);
		p.set("gameOverScreen.active", true);
		p.call("gameOverScreen.update", -1L);
		return p.i("gameOverScreen.messageCode");
	}

	private static int pending(final Phone p, final int base, final long elapsed) {
		final int before = p.i("gameOverScreen.pendingScore");
		p.call("gameOverScreen.addPending", base, elapsed);
		return p.i("gameOverScreen.pendingScore") - before;
	}

	private static int[] scores(final Phone p) {
		return (int[]) p.get("saveData.scores");
	}
}
