import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int horizonY;
    private static int cameraHeight;
    private static int cameraDepth;
    private static int cameraOffset;
    private static int roadWidth;
    private static short[][] segmentPoints;
    private static short[][] segmentProjections;
    private static int[] projectedX;
    private static int[] projectedY;
    private static byte[] segmentFlags;
    private static int[] projectedScale;
    private static GameObject[] roadsideObjects;
    private static int roadsideCount;
    private static byte[] spriteKinds;
    private static byte[] spriteLanes;
    private static short[] spritePositions;
    private static int[] spriteOffsets;
    private static short[] segmentCells;
    private static byte[] cellTypes;
    private static int cellCount;
    private static short[] cellIndices;
    private static short[][][] cellGeometry;
    private static short[][] cellOutlines;
    private static int outlineCount;
    private static byte[] outlineColors;
    private static byte[] outlineWidths;
    /**
     * The strip arrays have fixed room for 12 entries, so stripCount must stay at 12 or below.
     */
    private static int[] stripLeft = new int[12];
    private static int[] stripRight = new int[12];
    private static int[] stripTop = new int[12];
    private static int[] stripBottom = new int[12];
    private static int stripCount;
    private static int scrollOffset;
    private static int scrollSpeed;
    private static int drawStart;
    private static int drawEnd;
    private static int drawDistance;
    private static int visibleSegments;
    private static int firstSegment;
    private static int lastSegment;
    private static int currentSegment;
    private static int segmentProgress;
    private static int curveAccumulator;
    private static int slopeAccumulator;
    private static int skyOffset;
    private static int hillOffset;
    private static int backgroundOffset;
    private static int backgroundLayer;
    private static int[] backgroundColors;
    private static boolean paused = false;
    private static boolean menuOpen = false;
    private static boolean dialogShown = false;
    private static int dialogTimer = 0;
    private static int messageX;
    private static int messageY;
    private static String messageText;
    private static int titleX;
    private static int titleY;
    private static String titleText;
    private static boolean textDirty = false;
    static short[] sharedBuffer;
    private static int frameCounter;
    private static int tickCounter;
    private static int inputKeys;
    private static int previousKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int repeatTimer;
    private static int repeatKey;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTop;
    private static int menuHeight;
    private static int itemHeight;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int scrollBarY;
    private static int scrollBarHeight;
    private static int transitionStep = 0;
    private static Animator playerAnimation;
    private static Animator effectAnimation;
    private static int animationFrame;
    private static int animationTimer;
    private static int selectedItem = -1;
    /**
     * Each row starts with one number followed by zero or more others, with -1 used as an entry in
     * some rows; the rows given as new int[0] are empty and must be allowed for by any code that
     * reads the first element.
     */
    private static int[][] menuStructure = {{12, 6, 6, 14, 15, 16, 17, 18}, {12, 6, 6, 15, 16, 17, 18}, {63}, {64, 4},
            {65, 5, 6, 7}, {66}, {67, 9}, {68}, {69, -1, 7, 7}, {70, 8}, {71, 11, 13, 7}, {57}, {72}, {73, 12}, {3},
            {14, 15, 15, 30}, {15}, {16}, {13, -1, 19}, {0}, {76}, {77, 20, 9}, new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], {37}};
    private static int menuLevel;
    static int gameState;
    private static byte stateFlags;
    private static int stateTimer = 0;
    private static boolean loading = false;
    private static boolean loadFinished = false;
    private static boolean firstFrame = true;
    private static int[] loadProgress = {0, 0};
    private static boolean redrawAll = false;
    public static final int[] speedFactors;
    private static int baseFactor;
    private static boolean boosting;
    private static int boostTimer;
    static int score;
    private static int bonusScore;
    private static int displayedScore;
    private static int lapCount;
    private static int currentLap;
    private static int raceTime;
    private static String timeText;
    private static long lastTickTime;
    private static boolean timerRunning;
    private static short[] boundaryProfile;
    private static int profileMin;
    private static int profileMax;
    private static int trackLength;
    private static int trackStart;
    private static byte trackType;
    private static boolean finished;
    private static boolean crashed;
    private static boolean offRoad;
    private static boolean braking;
    static int position;
    private static int positionTimer;
    private static int positionChange;
    private static Image hudImage;
    private static Image digitsImage;
    private static Image iconsImage;
    private static String statusText;
    private static int[] statusColors;
    private static boolean statusVisible;
    private static boolean statusBlink;
    private static boolean[] visibleFlags;
    private static int[] lapTimes;
    private static int bestLap;
    private static int bestTime;
    private static int lastLapTime;
    private static int splitTime;
    static byte[] saveData;
    static int difficulty;
    private static int opponentCount;
    private static int opponentIndex;
    private static int opponentTimer;
    private static int[] opponentOrder;
    private static boolean overtaking;
    private static boolean overtaken;
    private static boolean finishShown;
    private static StringBuffer textBuffer;
    private static int textWidth;
    private static int textHeight;
    private static int textTimer;
    static boolean demoMode;
    private static int demoTimer;
    private static int demoStep;
    private static int demoSpeed;
    private static boolean demoActive;
    static boolean replayMode;
    static int[] replayData;
    static int replayLength;
    static int replayPosition;
    static GameObject[] opponents;
    private static GameObject[] traffic;
    static int[] opponentSpeeds;
    private static short[][] opponentPaths;
    static Image[][] vehicleImages;
    private static int[][] vehicleFrames;
    private static byte[][] vehicleSizes;
    private static int[][][] vehicleOffsets;
    private static int[][][] vehicleHitboxes;
    private static byte[] trafficKinds;
    private static byte[] trafficLanes;
    private static GameObject[] activeObjects;
    private static GameObject playerObject;
    private static GameObject leaderObject;
    private static int objectCount;
    private static boolean objectsDirty;
    private static byte[][] sceneryKinds;
    private static short[][] sceneryPositions;
    private static int sceneryCount;
    private static int sceneryStart;
    private static int sceneryEnd;
    private static int sceneryScroll;
    private static int sceneryTimer;
    private static String trackName;
    static int playerX;
    static int playerY;
    static int playerZ;
    static int playerSpeed;
    static int playerAngle;
    private static int steerAmount;
    private static int steerTarget;
    private static int accelerationValue;
    private static int brakeValue;
    private static int gripValue;
    static int maxSpeed;
    static int acceleration;
    static int handling;
    static int stageIndex;
    private static int stageTimer;
    private static int[] stageScores;
    private static int[] stageTimes;
    private static Image backgroundImage;
    private static int backgroundX;
    private static int backgroundY;
    private static int backgroundWidth;
    private static Image[][] sceneryImages;
    static int cameraX;
    static int cameraY;
    private static int cameraZ;
    private static int cameraTarget;
    private static int cameraShake;
    static byte weather;
    static int timeOfDay;
    static int segmentCount;
    private static int lanesPerSegment;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static byte[] segmentTypes;
    static short[][] edgeX;
    static short[][] edgeY;
    static short[][] edgeZ;
    static int trackIndex;
    static short[][][] trackPaths;
    static int[][][] trackWaypoints;
    private static int[][] stageTrackCounts;
    private static int[][][] stageStartPoints;
    private static int[][] stageObjectCounts;
    private static int[][][] stageMarkers;
    private static int[][] stageMarkerCounts;
    private static int[][][] stageCheckpoints;
    private static int[][] stageCheckpointCounts;
    static int[][][] stageRewards;
    static int[][] stageRequirements;
    private static int checkpointIndex;
    private static boolean checkpointPassed;
    private static int checkpointTimer;
    private static int checkpointBonus;
    private static int checkpointDistance;
    static int distance;
    private static int distanceStep;
    private static int distanceRemaining;
    static int totalDistance;
    private static int fuel;
    private static int fuelUsage;
    static int damage;
    static int maxDamage;
    private static int repairCost;
    private static int[] partLevels;
    static int money;
    static int experience;
    static int level;
    static int nextLevel;
    private static int earnedMoney;
    private static int earnedExperience;
    private static int[] upgradePrices;
    private static int[][] upgradeEffects;
    private static byte[] upgradeStates;
    private static int upgradeIndex;
    static int[] unlockedTracks;
    static byte[] segmentLighting;
    private static int unlockCount;
    private static int[] unlockCosts;
    private static byte[] segmentSurfaces;
    private static byte[] segmentScenery;
    private static byte[] segmentObjects;
    static int[] screenLeft;
    static int[] screenRight;
    static int[] screenTop;
    static int[] screenBottom;
    static int[] screenScale;
    static int[] screenWidths;
    static int[] screenClipTop;
    static int[] screenClipBottom;
    private static int[] laneLeft;
    private static int[] laneRight;
    private static int[] laneCenter;
    private static int[] laneWidth;
    private static short[] laneColors;
    private static Piece[][] tileGrid;
    private static int tileCount;
    private static int[] tileX;
    private static int[] tileY;
    private static int[] tileWidth;
    private static int[] tileHeight;
    private static int[] tileFrames;
    private static int[] tileFlags;
    private static int roadColor;
    private static int grassColor;
    private static int skyColor;
    private static int fogColor;
    private static int fogDistance;
    private static int fogStart;
    private static int fogEnd;
    private static int lightLevel;
    private static int lightTarget;
    private static int gridPosition;
    private static int finishSegment;
    private static int spawnDistance;
    private static int spawnCounter;
    private static int spawnTimer;
    private static int spawnLane;
    private static int spawnSpeed;
    private static int spawnType;
    private static int spawnLimit;
    static int trafficDensity;
    private static int trafficTimer;
    private static int trafficIndex;
    static Piece[] pieces;
    static Piece currentPiece;
    private static Animator hudAnimation;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int[][] hudPositions;
    private static int hudCount;
    private static int hudTimer;
    private static boolean hudVisible;
    private static boolean hudBlink;
    static int speedometerValue;
    private static int[] speedHistory;
    static int screenWidth;
    static int screenHeight;
    private static int viewportX;
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;
    static int centerX;
    static int clipX;
    static int clipY;
    static int clipRight;
    private static int footerSize;
    static int softKeyHeight;
    static int headerHeight;
    private static boolean[] keyStates;
    public static int keyCode;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferOffset;
    private static boolean bufferValid;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static boolean flashing;
    private static boolean flashOn;
    private boolean painting = false;
    private boolean sizeChanged;
    private boolean shown;
    private static int frameTime;
    private static int frameDelay;
    private static boolean slowMotion;
    private static int messageTimer;
    private static int messageKind;
    private static int messageValue;
    private static boolean messageVisible;
    private static boolean messageQueued;
    private static Animator messageAnimation;
    private static int countdownValue;
    private static int countdownTimer;
    private static int goDelay;
    static int introDuration;
    private static int introTimer;
    private static int introStep;
    public static boolean exitRequested;
    private static boolean restartRequested;
    private static boolean resumeRequested;
    private static boolean pauseRequested;
    private static int pauseIndex;
    private static int pauseCount;
    private static int resultIndex;
    private static int resultTimer;
    private static int[] medalForRank;
    private static boolean resultShown;
    private static int resultScroll;
    private static boolean recordBroken;
    private static boolean lapRecord;
    private static boolean newBest;
    private static int recordTime;
    private static int recordLap;
    private static int recordStage;
    static int totalRaces;
    static int totalWins;
    static int totalTime;
    private static boolean statsLoaded;
    private static int statsPage;
    private static int statsCount;
    private static int statsScroll;
    private static boolean tutorialActive;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int hintIndex;
    private static boolean hintVisible;
    private static int hintTimer;
    private static int hintCount;
    private static boolean vibrating;
    private static boolean vibrationEnabled;
    private static byte[][][] keyLayouts;
    private static byte[][][] keyMappings;
    private static byte[][][] keyDefaults;
    private int textLength;
    private String textValue;
    private short[] textIndices;
    private static boolean usingBuffer;
    private static Graphics screenGraphics;
    private static Image screenImage;
    private static Graphics overlayGraphics;

    static {
        int[] fadeSteps = {4, 3, 2, 1, 0, 0, 1, 2, 3, 4};
        // Each factor is scaled per mille through GameCanvas.scale, so the three values stay in
        // the ratio 4:3:2 whatever the scale. Integer division rounds each one down.
        speedFactors = new int[]{GameCanvas.scale(400) / 1000, GameCanvas.scale(300) / 1000, GameCanvas.scale(200) / 1000};
        baseFactor = GameCanvas.scale(200) / 1000;
        textBuffer = new StringBuffer();
        fogStart = 0;
        hudPositions = new int[5][2];
        hudCount = 0;
        speedHistory = new int[10];
        screenWidth = Screen.width;
        screenHeight = Screen.height;
        viewportX = 0;
        viewportY = 0;
        viewportWidth = Screen.width;
        viewportHeight = Screen.height;
        clipX = 0;
        clipY = 0;
        // The clip spans the full viewport width starting at clipX 0.
        clipRight = 0 + viewportWidth;
        footerSize = Layout.footerHeight;
        headerHeight = 0;
        keyStates = null;
        keyCode = 0;
        frameTime = 0;
        frameDelay = 0;
        countdownValue = 0;
        countdownTimer = 0;
        int[][] paletteColors = {{16316664, 16316664, 15790320, 15790320, 13164776, 13164776, 10531000, 11053248, 11053232},
                {16304128, 16304128, 16304128, 16304128, 16304128, 16304128, 16310288, 16310288, 16310288},
                {51200, 51200, 51200, 51200, 51200, 51200, 57360, 57360, 57360}};
        goDelay = 390;
        introDuration = 1200;
        int[] shapeOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        int[][] neighborIndices = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        introStep = 0;
        exitRequested = false;
        restartRequested = false;
        resumeRequested = false;
        pauseRequested = false;
        resultIndex = 0;
        resultTimer = 0;
        // Finishing ranks 0-1 map to medal 0, 2-3 to medal 1 and 4-6 to medal 2; ranks beyond 6
        // would index past this array.
        medalForRank = new int[]{0, 0, 1, 1, 2, 2, 2};
        resultShown = false;
        resultScroll = 0;
        hintIndex = 0;
        hintVisible = false;
        hintTimer = 0;
        hintCount = 0;
        vibrating = false;
        vibrationEnabled = false;
        keyLayouts = new byte[4][4][5];
        keyMappings = new byte[4][4][5];
        keyDefaults = new byte[4][4][5];
        overlayGraphics = null;
    }

    /**
     * Reads one track from the current GameCanvas stream. Field order matters: header, optional
     * outline polygon, packed segment words with edge coordinates, then per-segment surface,
     * lighting, lane cells, scenery and objects. Every per-segment array is reallocated to
     * segmentCount, so an earlier track's arrays are replaced.
     */
    private static final void readTrackData() {
        segmentCount = GameCanvas.readUnsignedShort();
        lanesPerSegment = GameCanvas.readByte() & 0xff;
        trafficDensity = GameCanvas.readByte() & 0xff;
        roadWidth = GameCanvas.readByte() & 0xff;
        gridPosition = GameCanvas.readByte() & 0xff;
        // The same value seeds both the spawn distance and the running spawn counter, so spawning
        // restarts from a full distance on each track load.
        spawnDistance = spawnCounter = readValue();
        roadColor = GameCanvas.readByte() & 0xff;
        grassColor = GameCanvas.readByte() & 0xff;
        skyColor = readValue();
        int pointCount = GameCanvas.readUnsignedShort();
        short[] points = null;
        if (pointCount != 0) {
            // Each point is an x,y pair, so the array holds twice pointCount shorts. Values are
            // narrowed to short, so words above 32767 come out negative.
            points = new short[pointCount << 1];
            for (int k = 0; k < pointCount << 1; k++) {
                points[k] = (short) GameCanvas.readUnsignedShort();
            }
        }
        short[] outline = points;
        // At least two points (four shorts) are needed to form an edge; with fewer, or no points,
        // boundaryProfile stays null and callers must allow for that.
        if (points != null && outline.length >= 4) {
            // Rasterize the closed outline polygon into a per-segment profile
            boundaryProfile = new short[segmentCount];
            int length = outline.length;
            // length now indexes the last point, so the loop joins each point to the next and the
            // closing edge from the last point back to the first is drawn after it.
            length -= 2;
            for (int k = 0; k < length; k += 2) {
                short startX = outline[k];
                short startY = outline[k + 1];
                short endX = outline[k + 2];
                short endY = outline[k + 3];
                rasterizeEdge(boundaryProfile, startX, endX, startY, endY);
            }
            short startX = outline[length];
            short startY = outline[length + 1];
            short endX = outline[0];
            short endY = outline[1];
            rasterizeEdge(boundaryProfile, startX, endX, startY, endY);
        } else {
            boundaryProfile = null;
        }
        segmentCurves = new int[segmentCount];
        segmentSlopes = new int[segmentCount];
        segmentTypes = new byte[segmentCount];
        edgeX = new short[2][segmentCount];
        edgeY = new short[2][segmentCount];
        edgeZ = new short[2][segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            int packed;
            int curve;
            // Two signed 5-bit fields and a 6-bit type packed in one word
            if ((curve = (packed = GameCanvas.readUnsignedShort()) >> 11 & 0x1f) > 15) {
                curve -= 32;
            }
            // The curve is multiplied by 3 before fixed-point conversion, so stored curves run
            // from -48 to 45 in whole units; slopes are not scaled.
            segmentCurves[k] = GameCanvas.toFixed(curve * 3);
            int slope;
            if ((slope = packed >> 6 & 0x1f) > 15) {
                slope -= 32;
            }
            segmentSlopes[k] = GameCanvas.toFixed(slope);
            segmentTypes[k] = (byte) (packed & 0x3f);
            // Side 0 and side 1 are read interleaved per segment, x then y then z for each side,
            // and the reads must keep this order to stay aligned with the stream.
            for (int side = 0; side < 2; side++) {
                int xValue;
                // Edge coordinates are stored as unsigned 16-bit words and turned back into signed
                // shorts, so 65535 reads as -1.
                if ((xValue = GameCanvas.readUnsignedShort()) > 32767) {
                    xValue -= 65536;
                }
                edgeX[side][k] = (short) xValue;
                int yValue;
                if ((yValue = GameCanvas.readUnsignedShort()) > 32767) {
                    yValue -= 65536;
                }
                edgeY[side][k] = (short) yValue;
                int zValue;
                if ((zValue = GameCanvas.readUnsignedShort()) > 32767) {
                    zValue -= 65536;
                }
                edgeZ[side][k] = (short) zValue;
            }
        }
        segmentSurfaces = new byte[segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            segmentSurfaces[k] = (byte) GameCanvas.readByte();
        }
        segmentLighting = new byte[segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            segmentLighting[k] = (byte) GameCanvas.readByte();
        }
        int cellTotal;
        // The cell grid is row-major, one row of lanesPerSegment cells per segment, so cell index
        // = segment * lanesPerSegment + lane.
        segmentCells = new short[cellTotal = segmentCount * lanesPerSegment];
        for (int k = 0; k < cellTotal; k++) {
            segmentCells[k] = (short) GameCanvas.readUnsignedShort();
        }
        segmentScenery = new byte[segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            segmentScenery[k] = (byte) GameCanvas.readByte();
        }
        segmentObjects = new byte[segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            segmentObjects[k] = (byte) GameCanvas.readByte();
        }
        // Put each stage marker into the last lane cell of its segment that is not already a marker
        for (int k = 0; k < stageMarkerCounts[stageIndex][trackIndex]; k++) {
            int segment = stageMarkers[stageIndex][trackIndex][k << 1];
            for (int lane = lanesPerSegment - 1; lane >= 0; lane--) {
                int cell = segment * lanesPerSegment + lane;
                // Cells whose top three bits are 101 (0xe000 mask equals 40960, 0xa000) already
                // hold a marker; the scan runs from the last lane down, so a marker lands in the
                // highest lane not yet taken, and if every lane of the segment is a marker the
                // entry is dropped.
                if ((segmentCells[cell] & 0xe000) != 40960) {
                    // The marker value from the odd slot is added to 40960, so it must stay below
                    // 8192 or it spills into the tag bits; for example a value of 5 gives 40965.
                    segmentCells[cell] = (short) (40960 + stageMarkers[stageIndex][trackIndex][(k << 1) + 1]);
                    break;
                }
            }
        }
    }

    /**
     * Advances the stream past count entries without keeping them. The byte counts here must match
     * the entry layout exactly, or every later read goes out of step.
     */
    private static final void skipEntries(int count) {
        for (int k = 0; k < count; k++) {
            int frames = GameCanvas.readUnsignedShort();
            int parts = GameCanvas.readByte() & 0xff;
            GameCanvas.skipBytes(9);
            int extra;
            if ((extra = GameCanvas.readUnsignedShort()) > 0) {
                // The optional block holds extra four-byte records; zero means no block follows.
                GameCanvas.skipBytes(extra * 4);
            }
            // Each frame takes 16 bytes, plus 2 per part, plus 2 more; for example 3 frames with 4
            // parts skip 3 * (16 + 8 + 2) = 78 bytes.
            GameCanvas.skipBytes(frames * (16 + (parts << 1) + 1 + 1));
        }
    }
}
