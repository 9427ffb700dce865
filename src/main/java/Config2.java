/** The game's tables and tuning values. */
final class Config2 {
    static final int centerX = 88;
    static final int startHorizon = Config.horizonY;
    static final int clipWidth = 176;
    static final int clipHeight = startHorizon - 47;
    static final int areaWidth = 176;
    static final int areaHeight = clipHeight;
    static final int spreadFactor = 2 << Config.fixedShift;
    static final int entryLifetime = 2 << Config.fixedShift;
    static final int shakeDuration = 1 << Config.fixedShift;
    static final int respawnState = 0;
    static final String[] stageResources = {"/1"};
    static final int[] cheatCode = {1};
    static final int[] areaIds = new int[6];
    static final int boostScale = 1;
    static final int boostMax = 1;
    static final int[] fadeLevels = {0, 0, 0};
    static final int[][] messageTable = new int[43][];
    static final int messageDuration = 3 << Config.fixedShift;
    static final int eventDelay = 5 << Config.fixedShift;
    static final int dangerDelay = 2 << Config.fixedShift;
    static final int minDistance = 0;
    static final int steerBias = 0;
    static final int speedLineLength = 0;
    static final int speedLineX = 88;
    static final int speedLineY = 106;
    static final int[] carFrames = {0, 1, 2, 3};
    static final int maxSwingAngle = 45;
    static final int swingAccel = 1;
    static final int gravity = 1;
    static final int[] fogColors = new int[6];
    static final int[] fogShifts = new int[6];
}
