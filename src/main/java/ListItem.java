final class ListItem
{
    Tween tween;
    int state;
    int stage;

    // ListItem constructor - initializes scrolling list item
    ListItem(int i, int j, int k, long l)
    {
        // Position is i shifted left 8, so 3 becomes 768. The target matches it, so the item
        // starts at rest.
        tween = new Tween(i << 8, 0);
        tween.targetX = tween.curX;
        state = 0;
        stage = k;
    }
}
