/*
 * Keeps an mm:ss timer drawn beside a clock image. reset() loads the image on first use and clears
 * the state; callers then set elapsedMs and the running and paused flags. Time advances only
 * inside draw(), which applies the real time since the previous draw, so the timer moves only
 * while painted. release() drops the image, so reset() must run before drawing again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScreenTicker implements Screen {
    private MainCanvas game;
    private String timeText;

    long elapsedMs;
    boolean paused;
    boolean running;
    boolean finished;
    boolean countUp;
    Image clockImage;
    long lastTickMs;

    ScreenTicker(MainCanvas game) {
        this.game = game;
    }

    final void reset() {
        if (this.clockImage == null) {
            this.clockImage = MainCanvas.loadBinImage(6, 51);
        }
        this.finished = false;
        this.running = false;
        this.countUp = false;
        this.paused = true;
        this.elapsedMs = 0L;
        // At -1 the first draw only records the time and applies no delta.
        this.lastTickMs = -1L;
        return;
    }

    final void draw(Graphics g) {
        int minutes, seconds;

        seconds = 0;
        minutes = 0;
        long nowMs = System.currentTimeMillis();

        if (running && (lastTickMs > 0L)) {
            int dt = (int)(nowMs - lastTickMs);
            // Gaps of a second or more between draws are dropped; draws 40 ms apart take 40 from a
            // 10000 ms countdown.
            if (dt < 1000) {
                if (paused || countUp) {
                    this.elapsedMs += dt;
                } else {
                    this.elapsedMs -= dt;
                }
            }
            lastTickMs = nowMs;
        } else {
            lastTickMs = nowMs;
        }

        long timeMs = elapsedMs;

        if (timeMs < 0L) {
            timeText = "00:00";
        } else {
            int totalSec = (int)(timeMs / 1000L);
            seconds = totalSec % 60;
            minutes = totalSec / 60;
            String mmStr = Integer.toString(minutes);
            String ssStr = Integer.toString(seconds);
            if (seconds < 10) {
                ssStr = (new StringBuffer()).append("0").append(ssStr).toString();
            }
            if (minutes < 10) {
                mmStr = (new StringBuffer()).append("0").append(mmStr).toString();
            }
            this.timeText = (new StringBuffer()).append(mmStr).append(":").append(ssStr).toString();

            if (minutes == 999 && seconds == 59) {
                this.elapsedMs = 0L;
            }
        }

        // Once under 1000 ms remain, as with 999 ms giving 0 seconds, finished is set and stays
        // set until reset().
        if (((timeMs / 1000L) <= 0L) || ((minutes == 59) && (seconds >= 58))) {
            this.finished = true;
        }

        g.drawImage(this.clockImage, 0, 2, Graphics.LEFT | Graphics.TOP);
        game.fonts[3].drawText(g, timeText, 41, 2 + (clockImage.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        return;
    }

    final void release() {
        this.clockImage = null;
        System.gc();
    }
}
