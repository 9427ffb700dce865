/** The worlds, their stages, the cars and the menus' text lists. */
final class GameData {
    static final int columnCount = 4;
    static final int raceCount = 4;
    static final int[][][] stageTable = new int[4][4][5];
    static final int[][] carTable = new int[7][7];
    static final int[] carOrder = {0, 1, 2, 3, 4, 5, 6};
    static final int[] worldNameTexts = new int[4];
    static final int[] variants = {346, 347};
    static final int[] iconFrames = new int[5];
    static final int[] introTexts = {0};
    static final int[] soundOptions = {10, 9};
    static final int[] optionItems = {351, 352, 353};
    static final int[] pauseItems = new int[6];
    static final int[] menuItems = {0};
    static final int[] rootHints = {0};
    static final int[] subHints = {0};
}
