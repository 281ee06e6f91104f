import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 18, the results (ResultPanel): best score, cap, total, rank, bonus mark, saved. */
public class ResultsTest {

	/** Leaves no MIDlet running for the next test (see stop). */
	@After
	public void end() throws Exception {
		QuizTest.stop();
	}

	@Test
	public void resultsKeepTheBestCappedScoreRankTheTotalAndSurviveARestart() throws Throwable {
		final Phone p = QuizTest.start(QuizTest.levelSelect(), 7, 11);
		quiz(p, 6);
		// a perfect quiz: 3 + 3 + 4 points, the first bonus mark of level 7; total 10, no rank yet
		assertEquals(10, scores(p)[7]);
		assertEquals(10, p.i("saveData.level"));
		assertEquals(-1, p.i("gameOverScreen.rankIndex"));
		assertEquals("", p.get("gameOverScreen.rankMessage"));
		assertEquals(256, p.i("gameOverScreen.messageCode"));
		toLevelSelect(p);

		QuizTest.start(p, 6, 10);
		FightTest.win(p);
		p.waitFor("bonus quiz", () -> p.get("choiceScreen") != null && p.i("choiceScreen.state") == 1, 10000);
		assertEquals(10, p.i("gameOverScreen.pendingScore"));
		Phone.sleep(1000);
		QuizTest.keys(p, QuizTest.FIRE);
		for (int q = 0; q < 3; q++) {
			QuizTest.answer(p, true);
			QuizTest.next(p);
		}
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		// 5 + 5 + 1 bonus point is capped at 10; the total 20 reaches the first rank
		assertEquals(10, scores(p)[6]);
		assertEquals(20, p.i("saveData.level"));
		assertEquals(0, p.i("gameOverScreen.rankIndex"));
		assertEquals(((String[]) p.get("strings"))[271], p.get("gameOverScreen.rankMessage"));
		toLevelSelect(p);

		QuizTest.start(p, 7, 11);
		quiz(p, 3);
		// a worse quiz (1 point a set) keeps the best 10; no new rank, no second bonus mark
		assertEquals(10, scores(p)[7]);
		assertEquals(20, p.i("saveData.level"));
		assertEquals("", p.get("gameOverScreen.rankMessage"));
		assertEquals(259, p.i("gameOverScreen.messageCode"));
		toLevelSelect(p);

		QuizTest.stop();
		p.restart();
		assertEquals(10, scores(p)[6]);
		assertEquals(10, scores(p)[7]);
		assertEquals(20, p.i("saveData.level"));
		assertTrue(((boolean[]) p.get("saveData.cleared"))[6]);
		assertTrue(((boolean[]) p.get("saveData.cleared"))[7]);
		assertTrue(((boolean[]) p.get("saveData.unlocked"))[7]);
		assertEquals(0, p.i("gameOverScreen.rankIndex"));
	}

	@Test
	public void addPendingLosesAPointForEachTimeLimitPassed() throws Exception {
		QuizTest.stop();
		final Phone p = Phone.boot();
		// level 1 of the fight: 5 points, limits 120, 150, 180 and 240 s
		assertEquals(5, pending(p, 55, 120000L));
		assertEquals(4, pending(p, 55, 120001L));
		assertEquals(1, pending(p, 55, 3600000L));
		// level 2: limits 90, 120, 150 and 210 s
		assertEquals(2, pending(p, 60, 200000L));
	}

	private static int pending(final Phone p, final int base, final long elapsed) {
		final int before = p.i("gameOverScreen.pendingScore");
		p.call("gameOverScreen.addPending", base, elapsed);
		return p.i("gameOverScreen.pendingScore") - before;
	}

	/** Answers each set's six questions, the first {@code right} of them rightly, to the results. */
	private static void quiz(final Phone p, final int right) throws Throwable {
		for (int n = 0; n < 18; n++) {
			QuizTest.answer(p, n % 6 < right);
			QuizTest.next(p);
		}
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		assertTrue(p.b("won"));
	}

	private static void toLevelSelect(final Phone p) throws Throwable {
		Phone.sleep(500);
		QuizTest.keys(p, QuizTest.FIRE);
		p.waitFor("level select", () -> p.i("gameState") == 2 && p.i("menu.screenState") == 2, 5000);
	}

	private static int[] scores(final Phone p) {
		return (int[]) p.get("saveData.scores");
	}
}
