import javax.microedition.lcdui.Image;

final class levelIndex {

    Image image;
    Sprite sprite; // Reference to shared sprite instance
    int posX;
    int posY;
    boolean visible;

    /**
     * Fields start at defaults: null image and sprite, zero position, not visible.
     */
    levelIndex()
    {
    }
}
