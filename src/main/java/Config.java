/** Engine and screen constants, and the game's timing and HUD values. */
final class Config {
    /**
     * Shares GameCanvas's 10 fraction bits, so 1 << fixedShift below is 1024, one second as
     * GameCanvas.oneSecond counts it.
     */
    static final int fixedShift = GameCanvas.FIXED_SHIFT;
    static final int screenWidth = 176;
    static final int screenHeight = 208;
    /**
     * Config2 starts its horizon here and clips to horizonY minus Layout.viewTop.
     */
    static final int horizonY = 166;
    static final String[] textPacks = {"/0"};
    static final int[] trackMusic = {0, 1, 3, 6, 7, 8};
    static final int raceLimit = 1;
    static final int bannerFade = 1 << fixedShift;
    /**
     * 3 << 10 = 3072, three seconds in those units.
     */
    static final int bannerDuration = 3 << fixedShift;
    static final int bannerX = 176;
    static final int gaugeX = 160;
    static final int gaugeY = 200;
    static final int hintDelay = 1 << fixedShift;
    static final int[] worldSpriteIds = {57, 58, 59, 60, 57, 57};
    static final int creditsHeight = 192;
    static final int[] creditsNoGapLines = {20, 24, 28, 31, 42, 49, 53, 101, 120, 121, 123};
    static final int creditsExtraLines = 13;
}
