/** The worlds, their stages, the cars and the menus' text lists. */
final class GameData {
    static final int columnCount = 4;
    /**
     * Each world row of stageTable holds this many stages; a stage's last field is its place in
     * that row, 0 to 3.
     */
    static final int raceCount = 4;
    // {area, car, name text, icon frame of sprite 49, track of the area}
    static final int[][][] stageTable = {
        {{0, 0, 213, 0, 0}, {0, 0, 214, 1, 1}, {0, 0, 215, 2, 2}, {0, 0, 216, 3, 3}},
        {{1, 1, 217, 4, 0}, {1, 1, 218, 5, 1}, {1, 1, 219, 6, 2}, {1, 1, 220, 7, 3}},
        {{2, 2, 221, 8, 0}, {2, 2, 222, 9, 1}, {2, 2, 223, 10, 2}, {2, 2, 224, 11, 3}},
        {{3, 3, 225, 12, 0}, {3, 3, 226, 13, 1}, {3, 3, 227, 14, 2}, {3, 3, 228, 15, 3}}
    };
    // {name text, sprite slot in pack 7, record in pack 2, four stat texts}; car c is free once cup c-1 is won
    static final int[][] carTable = {
        {113, 11, 0, 188, 189, 190, 189},
        {114, 12, 1, 189, 190, 190, 189},
        {115, 13, 2, 189, 188, 188, 190},
        {116, 14, 3, 189, 189, 191, 189},
        {117, 15, 4, 190, 189, 190, 190}
    };
    /**
     * Indices into carTable in listing order: here all five cars, in table order.
     */
    static final int[] carOrder = {0, 1, 2, 3, 4};
    /**
     * One name text per stageTable row, indexed by world.
     */
    static final int[] worldNameTexts = {205, 206, 207, 208};
    static final int[] variants = {346, 347};
    static final int[] iconFrames = {0, 1, 2, 3, 4};
    static final int[] introTexts = {200, 201, 202};
    static final int[] soundOptions = {10, 9};
    static final int[] optionItems = {351, 352, 353};
    static final int[] pauseItems = {149, 150, 151, 152, 153, 154};
    static final int[] menuItems = {137, 138, 139, 140, 141, 142};
    static final int[] rootHints = {143, 144, 145, 146, 147, 148};
    static final int[] subHints = {143, 144, 145, 146, 147, 148};
}
