/** Engine and screen constants, and the game's timing and HUD values. */
final class Config {
    static final int fixedShift = GameCanvas.FIXED_SHIFT;
    static final int screenWidth = 176;
    static final int screenHeight = 208;
    static final int horizonY = 166;
    static final String[] backdrops = {"/0"};
    static final int[] trackMusic = new int[6];
    static final int raceLimit = 1;
    static final int bannerFade = 1 << fixedShift;
    static final int bannerDuration = 3 << fixedShift;
    static final int bannerX = 176;
    static final int gaugeX = 160;
    static final int gaugeY = 200;
    static final int hintDelay = 1 << fixedShift;
    static final int[] worldSpriteIds = new int[6];
    static final int creditsHeight = 192;
    static final int[] creditsNoGapLines = {};
    static final int creditsExtraLines = 13;
}
