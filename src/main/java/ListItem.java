final class ListItem
{
    Tween clock;
    int state;
    int stage;

    // ListItem constructor - initializes scrolling list item
    ListItem(int i, int j, int k, long l)
    {
        System.currentTimeMillis();
        // Position is i shifted left 8, so 3 becomes 768. The target matches it, so the item
        // starts at rest.
        clock = new Tween(i << 8, 0);
        clock.targetX = clock.curX;
        state = 0;
        stage = k;
    }
}
