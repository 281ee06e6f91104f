// SpriteSlot - a positioned sprite instance
final class SpriteSlot {

    Sprite sprite;           // Reference to the shared sprite resource
    /**
     * Position, tween and frame are kept per slot, not in the shared sprite.
     */
    int posX, posY;
    Tween state = new Tween();
    int frame;
}
