/*
 * Abstract full-screen canvas base for game screens, plus a vibrate helper gated by a saved flag.
 */
import javax.microedition.lcdui.game.GameCanvas;

abstract class BaseGameCanvas extends GameCanvas implements Screen {

    BaseGameCanvas() {
        // False keeps key events delivered.
        super(false);
        setFullScreenMode(true);
    }

    // Vibrate
    static void vibrate(int duration)
    {
        // Vibrates only while saveData.flags[1] is set.
        if (MainCanvas.saveData.flags[1])
            Godfather.display.vibrate(duration);
    }

}
