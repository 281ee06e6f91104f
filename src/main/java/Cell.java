// Cell - five image slots and a tween
final class Cell {

    Cell()
    {
        // All five slots and the tween are created up front, so none is null.
        flip = new levelIndex();
        symbol = new levelIndex();
        hint = new levelIndex();
        mark = new levelIndex();
        shadow = new levelIndex();
        clock = new Tween();
    }

    levelIndex flip;
    levelIndex symbol;
    levelIndex hint;
    levelIndex mark;
    levelIndex shadow;
    Tween clock;
}
