import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Job 13, the GameLevel fight of level 6: keys against the blinking items, hits, knockout, loss. */
public class FightTest {

	/** The key that answers each item kind (UP, RIGHT, DOWN, LEFT, FIRE) and a clean wave's damage. */
	static final int[] KEY = { QuizTest.UP, 54, QuizTest.DOWN, QuizTest.LEFT, QuizTest.FIRE }, DAMAGE = { 3, 8, 12, 15, 20 };

	/** Leaves no MIDlet running for the next test (see stop). */
	@After
	public void end() throws Exception {
		QuizTest.stop();
	}

	@Test
	public void matchingKeysWinBothLevelsThenTheBonusQuizCountsItsRightAnswers() throws Throwable {
		// first a quiz lost after its first set, whose bonus flag must not pass to the fight
		final Phone p = QuizTest.start(QuizTest.levelSelect(), 7, 11);
		for (int n = 0; n < 10; n++) {
			QuizTest.answer(p, n < 6);
			QuizTest.next(p);
		}
		assertFalse(p.b("won"));
		Phone.sleep(500);
		QuizTest.keys(p, QuizTest.FIRE);
		p.waitFor("level select", () -> p.i("gameState") == 2 && p.i("menu.screenState") == 2, 5000);
		QuizTest.start(p, 6, 10);
		final Object level = p.get("selectionScreen");
		int health = 100, kind = -1;
		while (p.i("gameState") == 10) {
			final int enemy = field(level, "state");
			if (enemy < 5) {
				// a clean wave: the enemy takes the blow of the wave's kind
				assertEquals(field(level, "currentRound"), enemy);
				kind = enemy;
			}
			final int healthB = field(level, "healthB");
			if (healthB < health) {
				assertEquals(DAMAGE[kind], health - healthB);
				health = healthB;
				if (health < 20) {
					// the last wave of a level that has taken over two minutes
					p.set("ticker.elapsedMs", 125000L);
				}
			}
			final Object item = blinking(level);
			if (item != null) {
				QuizTest.keys(p, KEY[field(item, "stage")]);
				assertEquals("answered", 1, field(item, "state"));
			}
			if (field(level, "phase") == 0) {
				// the knockout: level 2 starts afresh; level 1 scored 4 (limits 120 s and 150 s)
				assertEquals(2, field(level, "levelNumber"));
				assertEquals(100, field(level, "healthA"));
				assertEquals(100, field(level, "healthB"));
				assertEquals(4, p.i("gameOverScreen.pendingScore"));
				health = 100;
				Phone.sleep(1000);
				QuizTest.keys(p, QuizTest.FIRE);
			}
		}
		// level 2 scored 3 (limits 90 s, 120 s and 150 s); now the bonus quiz of level 6
		p.waitFor("bonus quiz", () -> p.i("gameState") == 14 && p.get("choiceScreen") != null && p.i("choiceScreen.state") == 1, 10000);
		assertTrue(p.b("won"));
		assertEquals(7, p.i("gameOverScreen.pendingScore"));
		assertTrue(p.b("choiceScreen.easyMode"));
		assertEquals(6, p.i("choiceScreen.difficulty"));
		Phone.sleep(1000);
		QuizTest.keys(p, QuizTest.FIRE);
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
	public void missedItemsHitThePlayerUntilTheResults() throws Throwable {
		final Phone p = QuizTest.start(QuizTest.levelSelect(), 6, 10);
		final Object level = p.get("selectionScreen");
		p.waitFor("a blinking item", () -> blinking(level) != null, 20000);
		final Object item = blinking(level);
		QuizTest.keys(p, KEY[(field(item, "stage") + 1) % 5]);
		assertEquals("a wrong key misses", 2, field(item, "state"));
		for (int health = 80; health > 0; health -= 20) {
			final int h = health;
			p.waitFor("hit to " + h, () -> field(level, "healthA") == h, 20000);
			assertEquals(100, field(level, "healthB"));
		}
		p.waitFor("results", () -> p.i("gameState") == 15, 25000);
		assertFalse(p.b("won"));
		assertEquals(0, ((int[]) p.get("saveData.scores"))[6]);
		assertEquals(257, p.i("gameOverScreen.messageCode"));
	}

	/**
	 * Plays both levels of the fight with the matching keys; each level's clock is put back to 0 on
	 * its last wave, so that both score their top 5 however slow the machine runs.
	 */
	static void win(final Phone p) throws Throwable {
		final Object level = p.get("selectionScreen");
		boolean putBack = false;
		while (p.i("gameState") == 10) {
			if (!putBack && field(level, "healthB") < 20) {
				p.set("ticker.elapsedMs", 0L);
				putBack = true;
			}
			final Object item = blinking(level);
			if (item != null) {
				QuizTest.keys(p, KEY[field(item, "stage")]);
			}
			if (field(level, "phase") == 0) {
				Phone.sleep(1000);
				QuizTest.keys(p, QuizTest.FIRE);
				putBack = false;
			}
		}
	}

	static Object blinking(final Object level) {
		final Vector<?> items = (Vector<?>) get(level, "items");
		synchronized (items) {
			for (final Object item : items) {
				if (field(item, "state") == 3) {
					return item;
				}
			}
		}
		return null;
	}

	static int field(final Object o, final String name) {
		return (Integer) get(o, name);
	}

	static Object get(final Object o, final String name) {
		try {
			final Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(name, e);
		}
	}
}
