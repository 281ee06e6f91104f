import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14, the ChoiceScreen quiz of level 7: answers, misses, time-up, streak bonus per set. */
public class QuizTest {

	@Test
	public void quizWonOverThreeSetsAddsTheStreakBonusOfEachSet() throws Exception {
		final Phone p = started(7);
		// per set: 4, 5 and 6 right of 6 give 2, 2 and 4 points (thresholds 5/4, 6/5, 6/5/4)
		final String[] sets = { "RWRWRR", "RRRWRR", "RRRRRR" };
		final int[] pending = { 2, 4, 8 };
		for (int set = 0; set < 3; set++) {
			for (int q = 0; q < 6; q++) {
				assertEquals(set, p.i("choiceScreen.difficulty"));
				final boolean right = sets[set].charAt(q) == 'R';
				answer(p, right);
				assertEquals(right ? 3 : 4, p.i("choiceScreen.state"));
				if (q < 5 || set < 2) {
					next(p);
				}
			}
			if (set < 2) {
				assertEquals(pending[set], p.i("gameOverScreen.pendingScore"));
			}
		}
		p.press(p.fire());
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		assertTrue(p.b("won"));
		assertEquals(8, ((int[]) p.get("saveData.scores"))[7]);
	}

	@Test
	public void fourMissesInASetEndTheQuizTimeUpIsAMissAndTheNextMissionStartsWithoutTheBonusFlag() throws Exception {
		final Phone p = started(7);
		answer(p, false);
		next(p);
		final long asked = System.currentTimeMillis();
		p.waitFor("time up", () -> p.i("choiceScreen.state") == 5, 15000);
		assertTrue(System.currentTimeMillis() - asked > 8000);
		next(p);
		answer(p, true);
		next(p);
		answer(p, false);
		next(p);
		assertEquals(3, p.i("choiceScreen.choiceCount"));
		assertEquals(1, p.i("choiceScreen.answered"));
		// three misses let the set end: its point, the bonus flag, and the misses counted afresh
		for (int q = 0; q < 2; q++) {
			answer(p, true);
			next(p);
		}
		assertEquals(1, p.i("gameOverScreen.pendingScore"));
		assertTrue(p.b("gameOverScreen.bonusAwarded"));
		for (int q = 0; q < 4; q++) {
			answer(p, false);
			if (q < 3) {
				next(p);
			}
		}
		p.press(p.fire());
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		assertFalse(p.b("won"));
		assertEquals(0, ((int[]) p.get("saveData.scores"))[7]);
		assertEquals(257, p.i("gameOverScreen.messageCode"));
		// the quiz again from the level select: no bonus flag passes to it
		p.press(p.fire());
		while (p.i("menu.selected") != 7) {
			p.press(p.right());
		}
		p.press(p.fire());
		p.waitFor("level 7 again", () -> p.i("gameState") == 11 && p.ready(), 15000);
		assertFalse(p.b("gameOverScreen.bonusAwarded"));
	}

	/** Level n started and its intro closed with FIRE: the quiz (7) or the fight (6) under way. */
	static Phone started(final int n) throws Exception {
		final Phone p = Phone.level(n);
		p.press(p.fire());
		return p;
	}

	/** Picks the right answer, or the one after it, with DOWN, then FIRE; waits for the verdict. */
	static void answer(final Phone p, final boolean right) {
		p.waitFor("question", () -> p.i("choiceScreen.state") == 2, 5000);
		final int want = (rightSlot(p) + (right ? 0 : 1)) % 4;
		while (p.i("choiceScreen.selectedChoice") != want) {
			p.press(p.down());
		}
		p.press(p.fire());
		p.waitFor("verdict", () -> p.i("choiceScreen.state") >= 3, 5000);
	}

	static void next(final Phone p) {
		p.press(p.fire());
		p.waitFor("next question", () -> p.i("gameState") != 11 && p.i("gameState") != 14 || p.i("choiceScreen.state") == 2, 5000);
	}

	/** The slot showing the answer the tables call right. */
	static int rightSlot(final Phone p) {
		final int d = p.i("choiceScreen.difficulty"), q = p.i("choiceScreen.questionIndex");
		final int answer = p.b("choiceScreen.easyMode") ? ((int[][]) p.table("GameTables.altValues"))[d][q]
				: ((int[]) p.table("Screen." + new String[] { "questionCounts", "category2Counts", "category3Counts" }[d]))[q];
		final int[] order = (int[]) p.get("choiceScreen.choiceOrder");
		for (int k = 0; k < 4; k++) {
			if (order[k] == answer) {
				return k;
			}
		}
		throw new AssertionError("answer not shown");
	}
}
