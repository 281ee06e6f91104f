/*
 * First startApp builds the MainCanvas, shows it and starts a thread running it. Later calls,
 * marked by the static gameStarted, show the canvas again and call showNotify. pauseApp forwards
 * to hideNotify. destroyApp clears the canvas's running flag and drops the canvas and thread
 * before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Godfather extends MIDlet implements Screen {
    static Display display;
    private static boolean gameStarted = false;
    static MainCanvas gameCanvas;
    private Thread gameThread;
    protected void startApp() {
        if(gameStarted) {
            Godfather.display.setCurrent(Godfather.gameCanvas);
            Godfather.gameCanvas.showNotify();
        }
        else {
            Godfather.gameCanvas = new MainCanvas(this);
            Godfather.display = Display.getDisplay(this);
            Godfather.display.setCurrent(Godfather.gameCanvas);
            gameThread = new Thread(gameCanvas);
            gameThread.start();
        }
        Godfather.gameStarted = true;
    }
    
    protected void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.running = false;
            gameCanvas = null;
        }
        gameThread = null;
        notifyDestroyed();
    }
}
