// Selection state helper class
final class Selection
{

    // Selection class constructor - initializes the two tweens
    Selection()
    {
        // Both tweens exist from construction, so picks never holds null.
        picks = new Tween[2];
        picks[0] = new Tween();
        picks[1] = new Tween();
    }

    int count;

    Tween[] picks;
}
