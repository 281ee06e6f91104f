// Constants and game data
interface Screen extends GameTables {

    /**
     * Hard-mode question string indices. ChoiceScreen reads this table at difficulty 0,
     * category2Ids at 1 and category3Ids at 2, and takes the four answer strings at offsets 1 to 4
     * after each question.
     */
    int[] questionIds = {29, 34, 39, 44, 54, 59, 64, 69, 74, 79, 84, 89, 94, 99};
    int[] questionCounts = {2, 2, 2, 0, 2, 1, 2, 1, 2, 1, 0, 2, 0, 3};
    int[] category2Ids = {124, 139, 154, 159, 164, 169, 174};
    int[] category2Counts = {2, 1, 2, 3, 2, 1, 2};
    int[] category3Ids = {184, 189, 204, 209, 219, 224, 229, 234, 239, 244, 249};
    int[] category3Counts = {0, 1, 1, 2, 1, 3, 2, 3, 2, 3, 1};
    /**
     * Hard mode selects the row by difficulty and the column by choiceCount % 4; easy mode reads
     * row 0, column 3 on question 3 and column 0 otherwise.
     */
    int answerIds[][] = {{21, 22, 21, 23}, {24, 21, 22, 23}, {21, 22, 24, 23}};
    /**
     * Message for a right answer on the final hard-mode question, indexed by difficulty.
     */
    int[] finalIds = {26, 27, 28};
    int[][] answerRanges = {{0, 2}, {3, 6}, {7, 11}, {12, 17}, {18, 24}};

    int[][] textRanges = {{0, 0}, {1, 200}, {2, 200}, {3, 0}, {2, 200}, {1, 200}, {2, 150}, {1, 0}, {0, 150}, {2, 200}, {2, 150}, {3, 150}, {0, 0}, {2, 150}, {3, 200}, {4, 150}, {0, 150}, {1, 150}, {3, 0}, {0, 125}, {1, 150}, {2, 125}, {0, 150}, {4, 125}, {2, 100}};
    int laneCounts[]   = {1, 1, 1, 2, 3, 1, 1, 1, 2, 2};
    int ammoDefaults[]   = {6, 3, 1};
    int reloadTimes[]  = {1000, 2000, 3000};
    int colors[] = {0x32220A, 0x4B3419, 0x3F290F, 0x32220A, 0x1E1406, 0x3F290F, 0x050505};
}
