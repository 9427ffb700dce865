/** The game's tables and tuning values. */
final class Config2 {
    static final int centerX = Config.screenWidth / 2;
    static final int startHorizon = Config.horizonY;
    static final int clipWidth = Config.screenWidth;
    /**
     * The view's height, from Layout.viewTop down to the horizon at 166; areaHeight repeats it.
     */
    static final int clipHeight = startHorizon - Layout.viewTop;
    static final int areaWidth = Config.screenWidth;
    static final int areaHeight = clipHeight;
    /**
     * 2 << 10 = 2048 is 2.0 in fixed point.
     */
    static final int spreadFactor = 2 << Config.fixedShift;
    static final int entryLifetime = 2 << Config.fixedShift;
    static final int shakeDuration = 1 << Config.fixedShift;
    static final int respawnState = 0;
    static final String[] textPacks = {"/0"};
    static final int[] cheatCode = {13, 9, 15, 7};
    static final int[] areaIds = new int[6];
    // The HUD's boost bar shows barFill (the boost left, fixed-point seconds) and barFill + boostScale
    // x the player's boost / Camera.unitScale (the same boost) out of boostMax: twice the perfect
    // start's 1.5 s (pack 2's boost duration) fills it.
    static final int boostScale = 1;
    /**
     * 3 << 10 = 3072, three seconds of boost.
     */
    static final int boostMax = 3 << Config.fixedShift;
    static final int[] fadeLevels = {0, 0, 0};
    // Pairs {text id, face 0..3}; the race adds langOffset 105 to each text id, so ids are stored minus
    // 105. Rows 20 + race kind: briefing pages; 39: rope swing pages.
    static final int[][] messageTable = {
        {261 - 105, 1, 262 - 105, 1, 263 - 105, 1},
        {264 - 105, 2, 265 - 105, 3},
        null,
        {266 - 105, 3, 267 - 105, 3},
        {268 - 105, 1, 269 - 105, 1},
        {270 - 105, 2, 271 - 105, 2},
        null,
        null,
        null,
        {272 - 105, 1},
        {273 - 105, 2},
        null,
        null,
        null,
        {274 - 105, 3, 275 - 105, 3},
        null,
        null,
        null,
        null,
        {276 - 105, 0},
        {280 - 105, 0, 281 - 105, 0},
        {282 - 105, 0},
        {283 - 105, 0},
        {284 - 105, 0},
        {285 - 105, 0},
        {284 - 105, 0},
        {283 - 105, 0},
        {283 - 105, 0},
        {283 - 105, 0},
        {286 - 105, 0},
        {287 - 105, 0},
        {283 - 105, 0},
        {283 - 105, 0},
        {283 - 105, 0},
        {288 - 105, 0},
        {289 - 105, 0},
        {283 - 105, 0},
        {283 - 105, 0},
        {283 - 105, 0},
        {290 - 105, 0, 291 - 105, 0, 292 - 105, 0},
        {277 - 105, 1},
        {278 - 105, 1},
        {279 - 105, 0}
    };
    /**
     * 3072, three seconds in fixed point.
     */
    static final int messageDuration = 3 << Config.fixedShift;
    static final int eventDelay = 5 << Config.fixedShift;
    /**
     * 2048, two seconds; a speed under minDistance must last past this before message 3 shows.
     */
    static final int dangerDelay = 2 << Config.fixedShift;
    // player.distance is the player's speed (fixed-point m/s, Actor.move): message 3 ("Too slow! Speed
    // up!") shows once it stays under minDistance, 50 km/h, for longer than dangerDelay. Every car's
    // first gear reaches 55-65 km/h within 1.7 s at full throttle (pack 2), so a start driven at full
    // throttle is past 50 km/h well within dangerDelay.
    static final int minDistance = (50 << Config.fixedShift) * 10 / 36;
    static final int steerBias = 0;
    static final int speedLineLength = 0;
    static final int speedLineX = 88;
    static final int speedLineY = 106;
    // The swing stage, per car type t (the event's p3): carFrames[4t..4t+3] = pack 7 sprite 61's
    // hanging frame, panel icon, landing animation and landed frame. The swing's amplitude in fixed
    // degrees: its angle is kept as toFixed of that and scaled by up to 130%, so 15 << 10 is the most
    // that fits in an int; its sign tests read bit 15, so both it and the acceleration (swingAccel x
    // the event's p2 %) stay under 32768. gravity: the flight's fall speed added per frame.
    static final int[] carFrames = {0, 1, 2, 3};
    /**
     * 15360; at 130% it is 19968, still under 32768.
     */
    static final int maxSwingAngle = 15 << Config.fixedShift;
    /**
     * With the event's p2 at 100 the acceleration is 32000, just under 32768.
     */
    static final int swingAccel = 32000;
    static final int gravity = 12000;
    static final int[] fogColors = new int[6];
    static final int[] fogShifts = new int[6];
}
