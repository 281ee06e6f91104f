import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Job 13, the GameLevel fight of level 6: keys against the blinking items, hits, knockout, death blow, loss. */
public class FightTest {

	/** The key that answers each item kind (2, 6, 8, 4, 5: up, right, down, left, fire) and a clean wave's damage. */
	static final int[] KEY = { 50, 54, 56, 52, 53 }, DAMAGE = { 3, 8, 12, 15, 20 };

	@Test
	public void matchingKeysWinBothLevelsThenTheBonusQuizCountsItsRightAnswers() throws Exception {
		final Phone p = QuizTest.started(6);
		final Object level = p.get("fightScreen");
		int health = 100, kind = -1;
		boolean knockout = false;
		while (p.i("gameState") == 10) {
			final int enemy = Phone.i(level, "state");
			if (enemy < 5) {
				// a clean wave: the enemy takes the blow of the wave's kind
				assertEquals(Phone.i(level, "currentRound"), enemy);
				kind = enemy;
			}
			final int healthB = Phone.i(level, "healthB");
			if (healthB < health) {
				// the last blow takes what is left, down to 0
				assertEquals(Math.min(DAMAGE[kind], health), health - healthB);
				health = healthB;
				if (health < 20) {
					// the last wave of a level that has taken over two minutes
					p.set("ticker.elapsedMs", 125000L);
				}
			}
			knockout |= enemy == 5 && Phone.i(level, "pendingState") == 6;
			final Object item = blinking(level);
			if (item != null) {
				p.press(KEY[Phone.i(item, "stage")]);
				assertEquals("answered", 1, Phone.i(item, "state"));
			}
			if (Phone.i(level, "phase") == 0) {
				// the knockout: level 2 starts afresh; level 1 scored 4 (limits 120 s and 150 s)
				assertEquals(2, Phone.i(level, "levelNumber"));
				assertEquals(100, Phone.i(level, "healthA"));
				assertEquals(100, Phone.i(level, "healthB"));
				assertEquals(4, p.i("gameOverScreen.pendingScore"));
				assertTrue("the knockout blows", knockout);
				health = 100;
				p.press(p.fire());
			}
		}
		// level 2 scored 3 (limits 90 s, 120 s and 150 s); now the bonus quiz of level 6
		p.waitFor("bonus quiz", () -> p.i("gameState") == 14 && p.get("choiceScreen") != null && p.i("choiceScreen.state") == 1, 10000);
		assertTrue(p.b("won"));
		assertEquals(7, p.i("gameOverScreen.pendingScore"));
		assertTrue(p.b("choiceScreen.easyMode"));
		assertEquals(6, p.i("choiceScreen.difficulty"));
		p.press(p.fire());
		for (int q = 1; q <= 3; q++) {
			QuizTest.answer(p, q < 3);
			assertEquals(q, p.i("choiceScreen.questionNumber"));
			QuizTest.next(p);
		}
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		// two right add bonusTable[6][2] = 0 and earn no bonus mark (level 6 needs three)
		assertEquals(7, ((int[]) p.get("saveData.scores"))[6]);
		assertFalse(((boolean[]) p.get("saveData.cleared"))[6]);
		assertEquals(259, p.i("gameOverScreen.messageCode"));
	}

	@Test
	public void missedItemsHitThePlayerUntilTheResults() throws Exception {
		final Phone p = QuizTest.started(6);
		final Object level = p.get("fightScreen");
		p.waitFor("a blinking item", () -> blinking(level) != null, 20000);
		final Object item = blinking(level);
		p.press(KEY[(Phone.i(item, "stage") + 1) % 5]);
		assertEquals("a wrong key misses", 2, Phone.i(item, "state"));
		for (int health = 80; health > 0; health -= 20) {
			final int h = health;
			p.waitFor("hit to " + h, () -> Phone.i(level, "healthA") == h, 20000);
			assertEquals(100, Phone.i(level, "healthB"));
		}
		// the fifth hit takes the last 20: the enemy's death blow (state 8) ends the fight
		p.waitFor("death blow", () -> Phone.i(level, "state") == 8, 20000);
		p.waitFor("results", () -> p.i("gameState") == 15, 25000);
		assertFalse(p.b("won"));
		assertEquals(0, ((int[]) p.get("saveData.scores"))[6]);
		assertEquals(257, p.i("gameOverScreen.messageCode"));
	}

	/** The item that takes a key now (state 3), or null. */
	static Object blinking(final Object level) {
		final Vector<?> items = (Vector<?>) Phone.get(level, "items");
		synchronized (items) {
			for (final Object item : items) {
				if (Phone.i(item, "state") == 3) {
					return item;
				}
			}
		}
		return null;
	}
}
