// Cell - five image slots and a tween
final class Cell {

    Cell()
    {
        // All five slots and the tween are created up front, so none is null.
        primary = new levelIndex();
        secondary = new levelIndex();
        tertiary = new levelIndex();
        quaternary = new levelIndex();
        quinary = new levelIndex();
        clock = new Tween();
    }

    levelIndex primary;
    levelIndex secondary;
    levelIndex tertiary;
    levelIndex quaternary;
    levelIndex quinary;
    Tween clock;
}
