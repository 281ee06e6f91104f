import javax.microedition.lcdui.Image;

final class levelIndex {

    Image image;
    Sprite sprite; // Reference to shared sprite instance
    int frame;
    int maxFrame;
    boolean visible;

    /**
     * Fields start at defaults: null image and sprite, zero frame and maxFrame, not visible.
     */
    levelIndex()
    {
    }
}
