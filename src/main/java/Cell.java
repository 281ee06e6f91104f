// Cell - five image slots and a tween
final class Cell {

    Cell()
    {
        // All five layers and the tween are created here, so none of these fields is null after
        // construction.
        flip = new CellLayer();
        symbol = new CellLayer();
        hint = new CellLayer();
        mark = new CellLayer();
        shadow = new CellLayer();
        tween = new Tween();
    }

    CellLayer flip;
    CellLayer symbol;
    CellLayer hint;
    CellLayer mark;
    CellLayer shadow;
    Tween tween;
}
