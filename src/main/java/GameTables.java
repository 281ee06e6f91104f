// Game tables read as GameTables.x (Screen extends it)
interface GameTables {

    /**
     * Sine of i/256 of a full turn, scaled to 256 (MainCanvas.sinValue; cosValue reads it a
     * quarter turn on as the cosine).
     */
    int[] sineTable = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
        98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
        181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
        237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
        256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239,
        237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185,
        181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104,
        98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6,
        0, -6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92,
        -98, -104, -109, -115, -121, -126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177,
        -181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223, -226, -229, -231, -234,
        -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254, -255, -255, -256, -256,
        -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239,
        -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185,
        -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104,
        -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6
    };

    /**
     * Score tables, one group per game at the base its callers use: the top score, then ascending
     * time limits in ms. Each limit passed costs a point (ResultPanel.addPending) and prepareScroll
     * lists the rows. The GameScreen modes 2-6 list three limits and end at 2 points, so their
     * fourth limit is never passed.
     */
    int[] scoreBounds = {
        5, 30000, 40000, 50000, 60000,                      //  0: GameScreen mode 0
        5, 50000, 65000, 80000, 100000,                     //  5: GameScreen mode 1
        5, 60000, 120000, 180000, 240000,                   // 10: MemoryGame level 0
        5, 90000, 150000, 210000, 300000,                   // 15: MemoryGame level 1
        2, 20000,                                           // 20: StageScreen, 3 dials
        2, 25000,                                           // 22: StageScreen, 4 dials
        3, 25000, 35000,                                    // 24: StageScreen, 5 dials
        3, 30000, 40000,                                    // 27: StageScreen, 6 dials
        5, 50000, 65000, 80000, Integer.MAX_VALUE,          // 30: GameScreen mode 2
        5, 70000, 90000, 110000, Integer.MAX_VALUE,         // 35: GameScreen mode 3
        5, 60000, 90000, 120000, 180000,                    // 40: GameBoard level 1
        5, 90000, 120000, 180000, 240000,                   // 45: GameBoard level 2
        5, 60000, 75000, 90000, Integer.MAX_VALUE,          // 50: GameScreen mode 4
        5, 120000, 150000, 180000, 240000,                  // 55: GameLevel level 1
        5, 90000, 120000, 150000, 210000,                   // 60: GameLevel level 2
        5, 70000, 90000, 110000, Integer.MAX_VALUE,         // 65: GameScreen mode 5
        5, 80000, 100000, 120000, Integer.MAX_VALUE         // 70: GameScreen mode 6
    };

    /** Total score (0..100) needed for each rank; below the first, the rank is -1. */
    int[] rankThresholds = {20, 40, 60, 80};

    /** StageScreen: intro string id for each of the four round steps. */
    int[] introTexts = {15, 16, 17, 18};

    /** StageScreen: pack 56 background entry for each round step. */
    int[] backgroundIds = {0, 2, 4, 5};

    /** StageScreen: angle step per paint of each dial's orbiter (256 is a full turn). */
    int[] stepCounts = {3, -3, 4, -4, 5, -5};

    /** StageScreen: orbit radii in px; n dials use the last n entries. */
    int[] orbitRadii = {80, 68, 56, 44, 32, 20};

    /** GameLevel: round kind (0..4) of each wave; the enemy goes down on the last one. */
    int[] roundKinds = {0, 1, 2, 3, 4, 0, 1, 2, 3, 4};

    /**
     * Bonus quiz: three question string ids per level (answers follow at id+1..id+4). Rows 7
     * and 9 are never read: level 7 is the main quiz and level 9 goes straight to the results.
     */
    int[][] questionStrings = {
        {49, 104, 109}, {114, 119, 129}, {134, 144, 149}, {179, 194, 199}, {214, 330, 335},
        {340, 345, 350}, {355, 360, 365}, {49, 104, 109}, {114, 119, 129}, {134, 144, 149}
    };

    /** Bonus quiz: the right answer of each question above, as an offset 0..3 from id+1. */
    int[][] altValues = {
        {2, 0, 3}, {1, 2, 1}, {3, 0, 2}, {1, 3, 0}, {2, 1, 0},
        {3, 2, 1}, {0, 3, 1}, {2, 0, 3}, {1, 2, 1}, {3, 0, 2}
    };

    /** Bonus quiz: points added per level for 0..3 right answers. */
    int[][] bonusTable = {
        {0, 1, 2, 3}, {0, 1, 2, 3},
        {0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 1, 2},
        {0, 0, 0, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}
    };

    /** StageScreen2 type 2: decor rows {x, y, image index}, drawn top-left. */
    int[][] decorTable = {{0, 0, 0}};

    /** StageScreen2 type 2: targets in order, {dx, dy, sprite index}. */
    int[][] waypointTable = {{0, 0, 0}, {0, 0, 2}, {0, 0, 2}};

    /** StageScreen2 type 2: sprites {pack 50 image, data file, frames, x, y, token or -1}. */
    int[][] spriteTable = {
        {11, 11, 2, 50, 100, 0}, {12, 12, 1, 50, 130, -1},
        {13, 13, 3, 126, 100, 1}, {14, 14, 1, 126, 130, -1}
    };

    /** StageScreen2 type 2: tokens shown for a hit sprite, {pack 50 image, data file, x, y}. */
    int[][] tokenTable = {{15, 16, 50, 115}, {16, 17, 126, 115}};

    /** StageScreen2 type 3: target point for each live frame of sprite 0, {dx, dy, sprite}. */
    int[][] waypointTable2 = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};

    /** StageScreen2 type 3: sprites, as spriteTable (frames 3 and 4 follow the live ones). */
    int[][] spriteTable2 = {{22, 32, 3, 88, 100, -1}};

    /** StageScreen2 type 4: first and second target, {dx, dy, sprite}. */
    int[][] waypointTable3 = {{30, -60, 0}, {20, 20, 1}};

    /** StageScreen2 type 4: sprites, as spriteTable (sprite 0 is drawn bottom-left at 53, 220). */
    int[][] spriteTable3 = {{25, 30, 2, 53, 220, -1}, {26, 31, 2, 11, 56, -1}};
}
