import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14, the ChoiceScreen quiz of level 7: answers, misses, time-up, streak bonus per set. */
public class QuizTest {

	static final int UP = 50, DOWN = 56, LEFT = 52, FIRE = 53;

	/** Leaves no MIDlet running for the next test (see stop). */
	@After
	public void end() throws Exception {
		stop();
	}

	@Test
	public void quizWonOverThreeSetsAddsTheStreakBonusOfEachSet() throws Throwable {
		final Phone p = start(levelSelect(), 7, 11);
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
		keys(p, FIRE);
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		assertTrue(p.b("won"));
		assertEquals(8, ((int[]) p.get("saveData.scores"))[7]);
	}

	@Test
	public void fourMissesEndTheQuizAndTimeUpIsAMiss() throws Throwable {
		final Phone p = start(levelSelect(), 7, 11);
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
		answer(p, false);
		keys(p, FIRE);
		p.waitFor("results", () -> p.i("gameState") == 15, 5000);
		assertFalse(p.b("won"));
		assertEquals(0, ((int[]) p.get("saveData.scores"))[7]);
		assertEquals(257, p.i("gameOverScreen.messageCode"));
	}

	/** Boots with the unlock code on the logos and opens the level select. */
	static Phone levelSelect() throws Throwable {
		stop();
		final Phone p = Phone.boot();
		keys(p, 52, 50, 56, 54, 50, 54);
		p.waitFor("sound question", () -> p.i("gameState") == 2 && p.i("menu.screenState") == 0, 30000);
		keys(p, FIRE);
		p.waitFor("main menu", () -> p.i("menu.screenState") == 1, 3000);
		Phone.sleep(1500);
		keys(p, FIRE);
		p.waitFor("level select", () -> p.i("menu.screenState") == 2, 3000);
		return p;
	}

	/** From the level select: LEFT to the level, FIRE, then FIRE on the intro once it shows. */
	static Phone start(final Phone p, final int level, final int state) throws Throwable {
		for (int i = 0; i < 12 && p.i("menu.selected") != level; i++) {
			Phone.sleep(600);
			keys(p, LEFT);
		}
		Phone.sleep(600);
		keys(p, FIRE);
		p.waitFor("game", () -> p.i("gameState") == state, 10000);
		Phone.sleep(1000);
		keys(p, FIRE);
		return p;
	}

	/** Picks the right answer, or the one after it, with DOWN, then FIRE; waits for the verdict. */
	static void answer(final Phone p, final boolean right) throws Throwable {
		p.waitFor("question", () -> p.i("choiceScreen.state") == 2, 5000);
		final int want = (rightSlot(p) + (right ? 0 : 1)) % 4;
		while (p.i("choiceScreen.selectedChoice") != want) {
			keys(p, DOWN);
		}
		keys(p, FIRE);
		p.waitFor("verdict", () -> p.i("choiceScreen.state") >= 3, 5000);
	}

	static void next(final Phone p) throws Throwable {
		Phone.sleep(300);
		keys(p, FIRE);
		p.waitFor("next question", () -> p.i("gameState") != 11 && p.i("gameState") != 14 || p.i("choiceScreen.state") == 2, 5000);
	}

	/** The slot showing the answer the tables call right. */
	static int rightSlot(final Phone p) {
		final int d = p.i("choiceScreen.difficulty"), q = p.i("choiceScreen.questionIndex");
		final int answer = p.b("choiceScreen.easyMode") ? ((int[][]) table(p, "altValues"))[d][q]
				: ((int[]) table(p, new String[] { "questionCounts", "category2Counts", "category3Counts" }[d]))[q];
		final int[] order = (int[]) p.get("choiceScreen.choiceOrder");
		for (int k = 0; k < 4; k++) {
			if (order[k] == answer) {
				return k;
			}
		}
		throw new AssertionError("answer not shown");
	}

	/** A table of Screen/GameTables as the MIDlet's class loader has it. */
	static Object table(final Phone p, final String name) {
		try {
			final Field f = p.get("menu").getClass().getClassLoader().loadClass("Screen").getField(name);
			f.setAccessible(true);
			return f.get(null);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(name, e);
		}
	}

	/**
	 * Ends the running MIDlet and waits for its game thread, which calls notifyDestroyed once more
	 * on its way out: run straight after, Phone.boot or restart would have that call end the new
	 * MIDlet (MicroEmulator destroys whichever MIDlet is current).
	 */
	static void stop() throws Exception {
		final MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m != null && m.getClass().getName().equals("Godfather")) {
			MIDletBridge.getMIDletAccess(m).destroyApp(true);
		}
		for (int i = 0; i < 200 && Thread.getAllStackTraces().values().stream().anyMatch(
				t -> Arrays.stream(t).anyMatch(f -> f.getClassName().equals("MainCanvas") && f.getMethodName().equals("run"))); i++) {
			Phone.sleep(50);
		}
	}

	private static MethodHandle release;

	/**
	 * Releases keys as Phone.press does, through a method handle: Phone.call's reflective calls
	 * fail after about 15 (NoClassDefFoundError jdk/internal/reflect/MethodAccessorImpl).
	 */
	static void keys(final Phone p, final int... codes) throws Throwable {
		final Object canvas = p.get("menu.game");
		if (release == null || release.type().parameterType(0) != canvas.getClass()) {
			final Method m = canvas.getClass().getMethod("keyReleased", int.class);
			m.setAccessible(true);
			release = MethodHandles.lookup().unreflect(m);
		}
		for (final int key : codes) {
			release.invoke(canvas, key);
			p.waitFor("key " + key + " taken", () -> p.i("lastKey") == 0, 3000);
			Phone.sleep(150);
		}
	}
}
