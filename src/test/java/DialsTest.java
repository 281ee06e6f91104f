import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: StageScreen, the spinning dials of level 2. */
public class DialsTest {

	/** Angle (0..255) of dial i's orbiter ("sprinklesA") or of its mark ("sprinklesB"). */
	static int angle(final Phone p, final String set, final int i) {
		return p.i("dialsScreen." + set + "." + i + ".startY");
	}

	/** FIRE on a text once the game takes it (after its timeout). */
	static void confirm(final Phone p) {
		p.waitFor("timeout over", () -> ((Number) p.get("timeout")).longValue() < System.currentTimeMillis(), 5000);
		p.press(p.fire());
	}

	/**
	 * Plays one round from its text: FIRE, then stops each dial once its orbiter is near its mark
	 * (or once it is far, wrapped past half a turn), checking the points each stop adds.
	 */
	static void round(final Phone p, final boolean near) {
		p.waitFor("round text", () -> p.i("dialsScreen.stageCommand") != 2 && p.i("dialsScreen.stageCommand") != 3
				&& p.i("dialsScreen.pendingCommand") == 0 && p.i("textIndex") != 292, 10000);
		confirm(p);
		p.waitFor("dials spinning", () -> p.i("dialsScreen.stageCommand") == 2 && p.ready(), 5000);
		for (int i = 0; i < p.i("dialsScreen.cellCount"); i++) {
			final int k = i;
			p.waitFor("the moment to stop dial " + k, () -> {
				final int raw = angle(p, "sprinklesB", k) - angle(p, "sprinklesA", k) & 0xff;
				return near ? Math.min(raw, 256 - raw) <= 5 : raw > 150 && raw < 200;
			}, 25000);
			final int before = p.i("dialsScreen.tickCounter");
			p.press(p.fire());
			int diff = Math.abs(angle(p, "sprinklesB", k) - angle(p, "sprinklesA", k));
			diff = diff > 128 ? 256 - diff : diff;
			assertEquals(100 - diff * 100 / 128, p.i("dialsScreen.tickCounter") - before);
		}
	}

	@Test
	public void fourPassedStepsGoToTheBonusQuizWithPointsByTime() throws Exception {
		final Phone p = Phone.level(2);
		final int[] bases = { 20, 22, 24, 27 }; // the rows prepareScroll lists for round steps 0..3
		int pending = 0;
		while (p.i("gameState") == 6 && !p.b("won")) {
			final int step = p.i("dialsScreen.roundStep");
			round(p, true);
			assertEquals(3 + step, p.i("dialsScreen.cellCount"));
			final long ms = (Long) p.get("ticker.elapsedMs");
			final int sum = p.i("dialsScreen.tickCounter");
			p.waitFor("round judged", () -> p.i("dialsScreen.stageCommand") >= 4, 5000);
			if (sum / (3 + step) >= 93) {
				pending += PuzzleTest.points(p, bases[step], ms);
				assertEquals(step + 1, p.i("dialsScreen.roundStep"));
			}
			assertEquals(pending, p.i("gameOverScreen.pendingScore"));
		}
		assertEquals(5, p.i("dialsScreen.stageCommand"));
		confirm(p);
		p.waitFor("bonus quiz", () -> p.i("gameState") == 14, 3000);
		assertTrue(p.b("won"));
	}

	@Test
	public void aFailedRoundReplaysItsDials() throws Exception {
		final Phone p = Phone.level(2);
		round(p, false);
		p.waitFor("round failed", () -> p.i("dialsScreen.stageCommand") == 6, 5000);
		assertEquals(0, p.i("dialsScreen.roundStep"));
		assertEquals(0, p.i("gameOverScreen.pendingScore"));
		confirm(p);
		p.waitFor("replay", () -> p.i("dialsScreen.stageCommand") == 2, 5000);
		assertEquals(3, p.i("dialsScreen.cellCount"));
		assertEquals(0, p.i("dialsScreen.tickCounter"));
	}
}
