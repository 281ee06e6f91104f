import javax.microedition.lcdui.Image;

final class CellLayer {

    Image image;
    Sprite sprite; // Reference to shared sprite instance
    int frame;
    int maxFrame;
    boolean visible;

    /**
     * Fields start at defaults: null image and sprite, zero frame and maxFrame, not visible.
     */
    CellLayer()
    {
    }
}
