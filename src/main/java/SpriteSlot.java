// SpriteSlot - a positioned sprite instance
final class SpriteSlot {

    Sprite sprite;           // Reference to the shared sprite resource
    /**
     * Speed, frame total, tween and frame are kept per slot, not in the shared sprite.
     */
    int speed, frameTotal;
    Tween state = new Tween();
    int frame;
}
