// Selection state helper class
final class Selection
{

    // Selection class constructor - initializes the two tweens
    Selection()
    {
        // Both tweens exist from construction, so buffers never holds null.
        buffers = new Tween[2];
        buffers[0] = new Tween();
        buffers[1] = new Tween();
    }

    int index;

    Tween[] buffers;
}
