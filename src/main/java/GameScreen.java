import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int projectionCenterY;
    private static int cameraHeight;
    static int cameraDepth;
    static int cameraOffset;
    private static int roadWidth;
    private static short[][] segmentPoints;
    private static short[][] segmentProjections;
    private static int[] projectedX;
    private static int[] projectedY;
    static byte[] segmentFlags;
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
    static int scrollOffset;
    private static int scrollSpeed;
    private static int drawStart;
    private static int drawEnd;
    static int drawDistance;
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
    private static boolean metricSpeed = false;
    private static boolean menuOpen = false;
    private static boolean dialogShown = false;
    private static int messageX;
    private static int messageFace;
    static int titleX;
    private static int titleY;
    private static String titleText;
    private static boolean textDirty = false;
    static short[] sharedBuffer;
    private static int startCenterY;
    private static int tickCounter;
    private static int inputKeys;
    private static int previousKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int repeatTimer;
    private static int repeatKey;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int panoramaSprite;
    static int menuCount;
    private static int menuScroll;
    static int menuTop;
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
    private static int resultValue = -1;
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
    static int stateTimer = 0;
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
    static int bonusScore;
    private static int displayedScore;
    static int loadedColorB;
    private static int currentLap;
    static int raceTime;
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
    static int[] lapTimes;
    private static int bestLap;
    private static int worldFlags;
    private static int lastLapTime;
    private static int splitTime;
    static byte[] saveData;
    static int raceKind;
    static int opponentCount;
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
    private static int objectCount = 0;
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
    static int ropeLengthPercent;
    static int acceleration;
    static int handling;
    static int areaIndex;
    static int stageTimer;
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
    static int cameraShake;
    static byte weather;
    static int timeOfDay;
    static int segmentCount;
    private static int lanesPerSegment;
    static int[] segmentCurves;
    static int[] segmentPitches;
    static byte[] segmentTypes;
    static short[][] edgeX;
    static short[][] edgeY;
    static short[][] edgeZ;
    static int eventIndex;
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
    private static short[] laneColors;
    private static Piece[][] tileGrid;
    private static int tileCount;
    private static int[] tileX;
    private static int[] tileY;
    private static int[] tileWidth;
    private static int[] tileHeight;
    private static int[] tileFrames;
    private static int roadColor;
    private static int grassColor;
    private static int skyColor;
    private static int fogColor;
    private static int fogDistance;
    private static int fadeThreshold;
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
    static int shakeX;
    static int shakeY;
    private static int shakeTimer;
    private static boolean flashing;
    private static boolean flashOn;
    private boolean painting = false;
    private boolean sizeChanged;
    private boolean shown;
    static int frameDelta;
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
    public static boolean exitRequested = false;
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
    private static int mapCols;
    private static int cellHeight;
    private static int loadedFadeThreshold;
    private static int loadedRoadColor;
    private static int endPos;
    private static int loadedFogColor;
    private static int itemCount;
    private static int blockedMask;
    private static short[][] segmentData = null;
    private static short[][] altSlotPairs;
    private static int[] segmentLenA;
    private static int[] segmentLenB;
    private static byte[] segmentFlags2;
    private static int[] segmentKind;
    private static Sprite[] entityPool = null;
    private static byte[] objectState;
    private static byte[] objectSegment;
    private static short[] objectOffset;
    private static int[] objectParam;
    private static int pathCount;
    private static short[] objectCounts;
    private static short[][][] layerGrid;
    private static short[][] layerRows;
    private static int routeCount;
    private static byte[] routeA;
    private static byte[] routeB;
    static int selectedIndex;
    static int baseTime;
    static int raceClock;
    private static int eventCount;
    static Sprite[] sprites;
    private static short[][] rowCache;
    static Image[][] scaledImages;
    private static int[][] columnCache;
    private static byte[][] tileFlags;
    private static int[][][] mapLayerA;
    private static int[][][] mapLayerB;
    private static byte[] tileCodes;
    private static byte[] tileBitmask;
    private static Sprite[] fonts;
    private static Sprite hudSprite;
    private static Sprite cursorSprite;
    private static int loadStep;
    private static int animStep;
    private static int menuStep;
    static int focalLength;
    static int baseX;
    static int clipBottom;
    private static int trackVariant;
    private static int[] eventIds;
    private static int[] frameBuffer;
    private static Image cachedImage;
    private static int colorB;
    private static Image[][] roadImages;
    static int defaultHalfWidth;
    static int gearCount;
    private static int speedLineColorA;
    private static int speedLineColorB;
    private static int panelColor;
    static byte turnDivisor;
    static int maxTurn;
    static short[][] gridData;
    static short[][][] levelData;
    static int[][][] opponentEntries;
    private static int[][] opponentCounts;
    private static int markerCount;
    private static int[] layerWidths;
    private static int[][] layerColors;
    private static byte[] layerFlags;
    private static int colorCount;
    static int[] roadStyles;
    private static int paletteSize;
    private static int[] textureInfo;
    static int[] checkpoints;
    static int[] itemCounts;
    static int[] itemX;
    static int[] itemY;
    static int[] gearTable;
    static int[] cooldowns;
    static int[] choiceSizes;
    static int[] bestScores;
    private static int[] laneOffsetA;
    private static int[] clipBottoms;
    private static int[] laneOffsetC;
    private static int[] cameraState;
    private static short[] laneSpeeds;
    private static Actor[][] rowActors;
    private static int[] distances;
    private static int[] hudValueB;
    private static int[] hudValueC;
    private static int[] hudValueD;
    private static int[] hudValueE;
    private static int[] hudValueF;
    private static int panoramaFrame;
    private static int panoramaHeight;
    private static int panoramaWidth;
    private static int angleScale;
    private static int boxHeight;
    private static int boxWidth;
    private static int boxCenter;
    private static int lastStart;
    private static int selectedCarSprite;
    private static int resultCount;
    private static boolean[] pendingFlags;
    private static Image backBuffer;
	private static int[] vertexBuf = new int[12];
	private static int[] currentVals = new int[12];
	private static int[] lastVals = new int[12];
	private static int deltaX1, deltaX2, deltaY1, deltaY2, deltaU1, deltaU2, scaleRemainder, colorValue, fadeAmount;
	private static int screenX0, screenX1, screenX2, screenY0, screenY1, screenY2;
	private static int[] raceFlags;
	private static boolean newStageUnlocked = false;
	private static boolean newWorldUnlocked = false;
	private static boolean newCarUnlocked = false;
	private static int lastIndex = 0;
	static short[] cellValues;
	private static int runCount;
	private static int runKey;
	static int raceLaps;
	private static byte carFlags;
	private static boolean initFlag;
	private static int textPackIndex;
	private static int[] bestValues;
 // Main sprite array
	private static Sprite[] extraSprites;
 // Additional sprites
	static int[] pixelBuffer;
	static int angleBase;
	static int laneStart;
	static byte bitsPerRow;
	static Actor[] actors;
	static Actor player;
	private static boolean messagesEnabled;
	private static final int PHASE_IDLE       = 0;
	private static final int PHASE_CAMERA_PAN = 1;
	private static final int PHASE_COUNTDOWN  = 2;
	private static final int PHASE_RACING     = 3;
	private static final int PHASE_CRASH      = 4;
	private static final int PHASE_RESULT     = 5;
	private static int phase;
	private static int hitCount;
	private static int coins;
	private static int lastBonus;
	private static int swingFrameBase;
	private static int swingAngle;
	private static int swingAcceleration;
	private static int swingSpeed;
	private static int offsetX;
	private static int offsetY;
	private static int velocityX;
	private static int velocityY;
	private static int flightX;
	private static int flightY;
	private static int bgX;
	private static int bgX2;
	private static int bgX3;
	private static int roundTicks;
	private static int ropeLength;
	static int startDelay;
	private static int bonusTime = 0;
	private static Countdown landingAnimation;
	private static Countdown landingEffect;
	private static int startAnglePercent;
	private static int currentTrack = -1;
	private static int langOffset;
	private static int currentScene;
	private static int previousScene;
	private static int returnSceneId;
	private static int returnState;
	private static byte fadeTimer;
	private static boolean needsRedraw;
	private static boolean enterFlag;
	private static boolean backtracked;
	private static int[] menuCursors;
	private static boolean canConfirm;
	private static boolean confirmClick;
	private static int menuDepth;
	private static int scrollTop;
	private static int visibleRows;
	static boolean active;
	static boolean soundEnabled;
	private static byte[][] fontData;
	private static short[][] fontWidths;
	static int[] rowStarts;
	static int[] rowEnds;
	static byte[] rowFlags;
	static short[][] segmentHills;
	static short[][] segmentWidths;
	static int[][][] levelScores;
	static int[][][] levelTimes;
	private static int messagePage;
	static int[] bestLapTimes;
	private static int sceneTimer;
     private static short[] cellObjects;
     private static byte[] cellFlags;
     static int screenState;
     static int[] segmentLengths;
     static short[][] colorMap;
     static short[][] levelTable;
     static int[][] trackTable;
     private static byte[] auxBytesA;
     private static byte[] auxBytesB;
     private static int scrollY;
     private static Countdown countdownWidget;
     private static Countdown targetCountdown;
    private static int popupTextId;
    private static int popupDuration;
    static int barFill;
    static int dirtyFlags;
    private static boolean flashEnabled;
    private static int energy;
    static byte marker;
    static int[][][] eventGoals;
    static int goalIndex;
    static int carSpriteFrames;
    static int lineStart;
    static int sectorLength;
    static int laneOffset;
    private static int viewportWidth;
    static int horizon;
    private static int elapsedTicks;
    private static int shownRank;
    private static int messageId;
    private static int bufferStep;
    private static boolean messageShown;
    private static int messageText;
    private static int messageAge;
    private static boolean nearTarget;
    private static int nextStep;
    private static int targetLap;
    private static int targetSegment;
    private static boolean targetFound;
    private static boolean targetReached;
    private static int gaugeValue;
    private static int shownBlips;
    private static int brakeTimer;
    private static boolean suppressTimer;
    private static int jumpDistance;
    static int raceDistance;
    private static int playMode;
    static int sceneValue;
    static int tickValue;
    private static boolean eventPassed;
    private static boolean inMenu;
    static int[] targetTimes;
    private static int heading;
    private static int lastRow;
    private static int rowOffset;
    private static int posY;
    private static int[][][] eventTriggers;
    private static int[][] eventTriggerCounts;
    static int overlayValue;
    private static int eventTimer;
    private static int dangerTimer;
    static int stateValue;
    static int timerValue;
    static int scoreValue;
    static int lapValue;
    static int positionValue;
    private static int accumulator;
    private static int baseY;
    private static int spriteOffsetX;
    private static int spriteY;
    private static int phaseShift;
    private boolean exitOnEnd = false;
    private boolean leftSelected;
    private boolean replayActive;
    private static int newRecordValue;
    private static boolean paused2;
    static int cameraDistance;
    private static int resultTitleId;
    private static int resultLabelId;
    private static int modeIndex;
    private static boolean isFullscreen;
    private static boolean recordInserted;
    private static boolean exitRequested2;
    private static short[][] objectTypeParams;
    private static int[] objectTypeHeights;
    private static Sprite[] roadObjects;
    private static byte[] roadObjectTypes;
    private static int[] roadObjectLaps;
    private static short[] modelShapeCounts;
    private static short[][][] modelShapes;
    private static byte[] sceneryModels;
    private static byte[] sceneryOffsets;
    private static int[] polygonBuffer = new int[12];
    static int selectedTrack;
    private static int lastTrackScene;
    static int selectedCar;
    private static int signIndex;
    private static int signTimer;
    static boolean hideSpeedLines;
    static Sprite[] backgroundLayers;
    static int cameraHeading;
    private static int cameraPitch;
    private static int cameraSegment;
    private static int cameraLift;
    static int[][][] trackLayout;
    static int raceState;
    private static byte[] sideFlags;
    static byte[] segmentRoadStyles;
    private static byte[] segmentTextures;
    static int[] rowSegments;
    static int[] rowX;
    static int[] rowZ;
    static int[] rowY;
    static int[] rowDirX;
    static int[] rowDirZ;
    static int[] rowDirY;
    private static int[] rowScales;
    private static int[] rowClipBottoms;
    private static int[] rowClipLefts;
    private static int[] rowClipWidths;
    private static short[] rowActorCounts;
    private static int currentClipBottom;
    private static int[] rowInverseDepths;
    private static int[] rowLeftLimits;
    private static int[] rowRightLimits;
    private static int[] rowScreenX;
    private static int[] rowScreenY;
    private static int[] rowScreenWidths;
    private static int backgroundIndex;
    private static int backgroundAnimation;
    private static int backgroundHeight;
    private static int[][] speedLines;
    private static int speedLineShift;
    static int animationTick;
    private static int roadClipWidth;
    private static int roadClipHeight;
    static int roadClipBottom;
    static int roadClipTop;
    static int roadClipLeft;
    private static int leaderGap;
    private static int scrollPhase;
    static int viewOffsetX;
    private static int trackIndex = 0;
    private static boolean retryPending = false;
    private static int cursorPos[] = {0, 0};
    private static int timeLimit;
    private static int currentLevel;
    private static Image logoImage;
    private static Image foregroundImage;
    private static String infoText;
    private static boolean selectionChanged[];
    private static int menuStack[];
    private static int menuNode;
    static byte tempFlags[];
    private static int bestLapTime;
    private static boolean lastRandomPick;
    static Image tileImages[][];
    private static int shakeTime;
    private static String appVersion;
    static int roadScale;
    private static int angleDiff;
    static int viewOffsetY;
    static int curveAccum;
    static int hillAccum;
    static int horizonShift;
    static byte raceType;
    static int bestLapIndex;
    static int eventGoalCounts[][];
    private static int bannerTimer;
    static int raceScore;
    private static int pickupIndex;
    static int timeLeft;
    static int opponentLead;
    static int playerRank;
    static int hudState;
    static int rankOrder[];
    static byte actorFlags[];
    static int lapSplits[];
    static int trackColors[];
    static int segmentStarts[];
    static int segmentEnds[];
    static int roadWidths[];
    static int sceneryIds[];
    private static int boostFlag;
    static int actorCount;
    private static int timerAccum;
    private static int startPhase;
    private static int fixedPos;
    private static int fixedVel;
    private static int cheatStep;
    private static boolean cheatOn;
    private static boolean forceReturn;
    private static int lapDurations[];
    static int hudTop;
    public static int sessionState;
    private static int finishTime;
    private static int finalTime;
    public static boolean soundReady;
    private static boolean musicPending;
    private static boolean accelerate;
    private static boolean crashStop;
    static int shakeAmount;
    private static int textIndex;
    private static Graphics backGraphics;
    private static Image backBufferImage;
	private static int cursorRow;
	private static int cursorCol;
	private static String pendingName;
	private static int pendingCount;
	private static int pendingIndex;
	private static String pendingLabel;
	private static int tick;
	private static int shakeCounter;
	private static boolean spawnPending;
	private static int checkpointA;
	private static int checkpointB;
	private static int countdownStart;
	private static int scoreSum;
	static int gaugeLevel;
	static int laneShift;
	static int[] colorTable;
	static byte[] imageIndex;
	private static int renderOffset;
	private static int renderY;
	private static int defaultStart;
	private static int[][] markers;
	static int listTop;
	public static boolean dialogOpen;
	private static int cameraOriginX;
	private static int originY;
	private static boolean finishLatched;
	private static int lapStartMarker;
	private static int lapStartLap;
	static int frameTicks;
	private static boolean jumpFault;
   private static int pendingMenuAction = -1;
   private static boolean menuOverlay = false;
   static int menuTicks;
   private static int dialogTextId;
   private static int dialogFaceId;
   private static int dialogPage;
   private static int dialogPageCount;
   private static String dialogText;
   private static long dialogTimer;
   private static boolean dialogOpening;
   static int sceneParam;
   private static boolean bonusGranted;
   private static boolean bonusBlocked;
   private static int finishDelay;
   static Image[][] imageSets;
   static int speedBoost;
   static int raceTimer;
   static int[] trackIds;
   static int[] carIds;
   static byte[] unlockStates;
   static short[][] trackData;
   private static int[][][] eventValues;
   private static int[][] eventValueCounts;
   private static int[][][] eventRoutes;
   private static int[][] eventRouteCounts;
   static int[] timeTable;
   static int[] rewardTable;
   static int rewardCount;
   public static boolean playerHit;
   static int targetDistance;
   static int maxDistance;
    private static boolean carConfirmed = false;
    static int variantIndex;
    static int screenMode;
    static int stageScore;
    static int stageBonus;
    static short[][] routeTable;
    static int[][][] levelRecords;
    static int bonusCount;
    static int activeActor;
    private static boolean stageInputEnabled;
    private static int carScreenStep;
    private static int carHintTimer;
    private static int stageCount;
    private static boolean carSelectable;
    private static int chosenStage;
    private static boolean panelDirty;
	private static int cursorIndex;
	private static int lastSubIndex;
	private static int textAnchorX;
	private static int textAnchorY;
	private static int creditsTextId;
	private static int scrollPixel;
	private int textOffset;
	private String currentText;
	private short[] textLayout;
	private static byte[][][] scoreCars;
	private static byte[][][] scoreTable;
	private static byte[][][] flagTable;
	private static int insertIndex;
	private static Graphics savedGraphics;
	static int[] optionValues;
	static int menuState;
	static int menuOption;
	static int subMenuState;
	static int viewOffset;


    static {
        // Each factor is scaled per mille through GameCanvas.scale, so the three values stay in
        // the ratio 4:3:2 whatever the scale. Integer division rounds each one down.
        speedFactors = new int[]{GameCanvas.scale(400) / 1000, GameCanvas.scale(300) / 1000, GameCanvas.scale(200) / 1000};
        baseFactor = GameCanvas.scale(200) / 1000;
        textBuffer = new StringBuffer();
        fadeThreshold = 0;
        hudPositions = new int[5][2];
        hudCount = 0;
        speedHistory = new int[10];
        screenWidth = Config.screenWidth;
        screenHeight = Config.screenHeight;
        viewportX = 0;
        viewportY = 0;
        viewportWidth = Config.screenWidth;
        viewportHeight = Config.screenHeight;
        clipX = 0;
        clipY = 0;
        // The clip spans the full viewport width starting at clipX 0.
        clipRight = 0 + viewportWidth;
        footerSize = Layout.footerHeight;
        headerHeight = 0;
        keyStates = null;
        keyCode = 0;
        frameDelta = 0;
        frameDelay = 0;
        countdownValue = 0;
        countdownTimer = 0;
        goDelay = 390;
        introDuration = 1200;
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
        segmentCount = GameCanvas.readShort();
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
        int pointCount = GameCanvas.readShort();
        short[] points = null;
        if (pointCount != 0) {
            // Each point is an x,y pair, so the array holds twice pointCount shorts. Values are
            // narrowed to short, so words above 32767 come out negative.
            points = new short[pointCount << 1];
            for (int k = 0; k < pointCount << 1; k++) {
                points[k] = (short) GameCanvas.readShort();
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
                fillSegment(boundaryProfile, startX, endX, startY, endY);
            }
            short startX = outline[length];
            short startY = outline[length + 1];
            short endX = outline[0];
            short endY = outline[1];
            fillSegment(boundaryProfile, startX, endX, startY, endY);
        } else {
            boundaryProfile = null;
        }
        segmentCurves = new int[segmentCount];
        segmentPitches = new int[segmentCount];
        segmentTypes = new byte[segmentCount];
        edgeX = new short[2][segmentCount];
        edgeY = new short[2][segmentCount];
        edgeZ = new short[2][segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            int packed;
            int curve;
            // Two signed 5-bit fields and a 6-bit type packed in one word
            if ((curve = (packed = GameCanvas.readShort()) >> 11 & 0x1f) > 15) {
                curve -= 32;
            }
            // The curve is multiplied by 3 before fixed-point conversion, so stored curves run
            // from -48 to 45 in whole units; slopes are not scaled.
            segmentCurves[k] = GameCanvas.toFixed(curve * 3);
            int slope;
            if ((slope = packed >> 6 & 0x1f) > 15) {
                slope -= 32;
            }
            segmentPitches[k] = GameCanvas.toFixed(slope);
            segmentTypes[k] = (byte) (packed & 0x3f);
            // Side 0 and side 1 are read interleaved per segment, x then y then z for each side,
            // and the reads must keep this order to stay aligned with the stream.
            for (int side = 0; side < 2; side++) {
                int xValue;
                // Edge coordinates are stored as unsigned 16-bit words and turned back into signed
                // shorts, so 65535 reads as -1.
                if ((xValue = GameCanvas.readShort()) > 32767) {
                    xValue -= 65536;
                }
                edgeX[side][k] = (short) xValue;
                int yValue;
                if ((yValue = GameCanvas.readShort()) > 32767) {
                    yValue -= 65536;
                }
                edgeY[side][k] = (short) yValue;
                int zValue;
                if ((zValue = GameCanvas.readShort()) > 32767) {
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
            segmentCells[k] = (short) GameCanvas.readShort();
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
        for (int k = 0; k < stageMarkerCounts[areaIndex][eventIndex]; k++) {
            int segment = stageMarkers[areaIndex][eventIndex][k << 1];
            for (int lane = lanesPerSegment - 1; lane >= 0; lane--) {
                int cell = segment * lanesPerSegment + lane;
                // Cells whose top three bits are 101 (0xe000 mask equals 40960, 0xa000) already
                // hold a marker; the scan runs from the last lane down, so a marker lands in the
                // highest lane not yet taken, and if every lane of the segment is a marker the
                // entry is dropped.
                if ((segmentCells[cell] & 0xe000) != 40960) {
                    // The marker value from the odd slot is added to 40960, so it must stay below
                    // 8192 or it spills into the tag bits; for example a value of 5 gives 40965.
                    segmentCells[cell] = (short) (40960 + stageMarkers[areaIndex][eventIndex][(k << 1) + 1]);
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
            int frames = GameCanvas.readShort();
            int parts = GameCanvas.readByte() & 0xff;
            GameCanvas.skipBytes(9);
            int extra;
            if ((extra = GameCanvas.readShort()) > 0) {
                // The optional block holds extra four-byte records; zero means no block follows.
                GameCanvas.skipBytes(extra * 4);
            }
            // Each frame takes 16 bytes, plus 2 per part, plus 2 more; for example 3 frames with 4
            // parts skip 3 * (16 + 8 + 2) = 78 bytes.
            GameCanvas.skipBytes(frames * (16 + (parts << 1) + 1 + 1));
        }
    }


    /**
     * Advances the level-loading state machine by one step per call and returns true only after
     * the final step has built the back buffer. Every path that does not return falls through to
     * the shared increment at the bottom, so a case that wants to repeat itself subtracts from
     * loadStep before breaking. Step numbers with no case still consume a call and count toward
     * menuStep.
     */
    private static boolean stepState() {
        switch (GameScreen.loadStep) {
            case 1:
                GameScreen.saveState();
                // Holds one flag per sprite slot, 64 in all. Step 25 sets the flags and step 26
                // reads them, so this array has to exist before either of them runs.
                GameScreen.pendingFlags = new boolean[64];
                GameCanvas.collectGarbage();
                break;

            case 2:
                GameCanvas.openPack("/5");
                GameScreen.fonts[1] = null;
                GameScreen.loadFont(3, 1);
                GameScreen.prepareFontPalette(1, 0);
                GameScreen.prepareFontPalette(1, 1);
                GameCanvas.collectGarbage();
                break;

            case 3:
                try {
                    GameCanvas.openPack("/4");
                    // The fields below are read in a fixed order from one entry of the stream.
                    // Adding, removing or reordering any read shifts every value that follows it.
                    GameCanvas.selectEntry(GameScreen.areaIndex);
                    // The count is masked to an unsigned byte. Every area gives at least one:
                    // step 19 reads the first id, and the road is drawn from these image sets.
                    int count = GameCanvas.readByte() & 255;
                    int[] ids = new int[count];
                    GameScreen.eventIds = ids;
                    int length = ids.length;
                    for (int k = 0; k < length; k++) {
                        GameScreen.eventIds[k] = GameCanvas.readByte() & 255;
                    }
                    GameScreen.defaultHalfWidth = GameCanvas.readShort();
                    GameScreen.gearCount = GameCanvas.readShort();
                    // The divisor comes from the high nibble of the byte, giving a value from 0 to
                    // 15. A nibble of 0 makes the division on the next line throw
                    // ArithmeticException, which the catch below swallows, leaving the rest of
                    // this entry unread.
                    GameScreen.turnDivisor = (byte) ((GameCanvas.readByte() & 240) >> 4);
                    // maxTurn is twice defaultHalfWidth divided by the divisor. For example, a
                    // defaultHalfWidth of 30 with a divisor of 4 gives 60 / 4 = 15.
                    GameScreen.maxTurn = (GameScreen.defaultHalfWidth << 1) / GameScreen.turnDivisor;
                    GameScreen.mapCols = GameCanvas.readByte() & 255;
                    GameScreen.cellHeight = GameCanvas.readShort();
                    GameCanvas.readShort();
                    GameCanvas.readShort();
                    GameScreen.loadedFadeThreshold = GameCanvas.readShort();
                    GameCanvas.readByte();
                    GameScreen.loadedRoadColor = readArgbColor();
                    GameScreen.endPos = readArgbColor();
                    GameScreen.loadedFogColor = readArgbColor();
                    readArgbColor();
                    GameScreen.loadedColorB = readArgbColor();
                    readArgbColor();
                    GameScreen.speedLineColorA = readArgbColor();
                    GameScreen.speedLineColorB = readArgbColor();
                    GameScreen.itemCount = readArgbColor();
                    readArgbColor();
                    GameScreen.panelColor = readArgbColor();
                    // Each event record is 4 bytes and is skipped here rather than stored. Only
                    // the count is kept.
                    GameScreen.eventCount = GameCanvas.readByte() & 255;
                    if (GameScreen.eventCount != 0) {
                        for (int k = 0; k < GameScreen.eventCount; k++) {
                            GameCanvas.skipBytes(4);
                        }
                    }
                    readArgbColor();
                    readArgbColor();
                    readArgbColor();
                    readArgbColor();
                    readArgbColor();
                    readArgbColor();
                    GameCanvas.readShort();
                    GameCanvas.readShort();
                    GameCanvas.readShort();
                    GameCanvas.readShort();
                    // When segmentTotal is 0 or negative, none of the segment arrays are allocated
                    // and they stay as they were. The reads that follow still expect the record
                    // layout to continue from this point.
                    int segmentTotal = GameCanvas.readShort();
                    if (segmentTotal > 0) {
                        GameScreen.segmentLenA = new int[segmentTotal];
                        GameScreen.segmentLenB = new int[segmentTotal];
                        GameScreen.segmentFlags2 = new byte[segmentTotal];
                        GameScreen.segmentKind = new int[segmentTotal];
                        GameScreen.segmentData = new short[segmentTotal][];
                        GameScreen.altSlotPairs = new short[segmentTotal][];
                        // Each segment record is 7 single bytes, then two shorts, then two bytes.
                        for (int seg = 0; seg < segmentTotal; seg++) {
                            // a raw value of 255 means "none"
                            int rawSprite = GameCanvas.readByte() & 255;
                            int spriteId = rawSprite == 255 ? -1 : rawSprite;
                            int rawAction = GameCanvas.readByte() & 255;
                            int actionId = rawAction == 255 ? -1 : rawAction;
                            byte drawFlags = (byte) GameCanvas.readByte();
                            int paramA = GameCanvas.readByte() & 255;
                            int paramB = GameCanvas.readByte() & 255;
                            int rawAltA = GameCanvas.readByte() & 255;
                            int altA = rawAltA == 255 ? -1 : rawAltA;
                            int rawAltB = GameCanvas.readByte() & 255;
                            int altB = rawAltB == 255 ? -1 : rawAltB;
                            // A segment gets its five-entry data row only when both its sprite and
                            // its action are present. Otherwise segmentData[seg] stays null, and
                            // step 38 would fail on any object that points at that segment.
                            if (spriteId >= 0 && actionId >= 0) {
                                GameScreen.segmentData[seg] = new short[5];
                                GameScreen.segmentData[seg][0] = (short) spriteId;
                                GameScreen.segmentData[seg][1] = (short) actionId;
                                GameScreen.segmentData[seg][2] = drawFlags;
                                GameScreen.segmentData[seg][3] = (short) paramA;
                                GameScreen.segmentData[seg][4] = (short) paramB;
                            }
                            // The alternate pair is stored only when both halves are present. A
                            // segment with just one half set keeps a null entry.
                            if (altA >= 0 && altB >= 0) {
                                GameScreen.altSlotPairs[seg] = new short[2];
                                GameScreen.altSlotPairs[seg][0] = (short) altA;
                                GameScreen.altSlotPairs[seg][1] = (short) altB;
                            }
                            GameScreen.segmentLenA[seg] = GameCanvas.readShort();
                            GameScreen.segmentLenB[seg] = GameCanvas.readShort();
                            GameScreen.segmentKind[seg] = (byte) GameCanvas.readByte();
                            GameScreen.segmentFlags2[seg] = (byte) (GameCanvas.readByte() & 255);
                        }
                    }
                    GameScreen.pathCount = GameCanvas.readShort();
                    if (GameScreen.pathCount > 0) {
                        GameScreen.objectCounts = new short[GameScreen.pathCount];
                        GameScreen.layerGrid = new short[GameScreen.pathCount][][];
                        GameScreen.layerRows = new short[GameScreen.pathCount][];
                        // Each path record starts with a header byte. The low 7 bits give the row
                        // count (0 to 127), and the top bit is not read here.
                        for (int path = 0; path < GameScreen.pathCount; path++) {
                            int slot = path;
                            int header = GameCanvas.readByte() & 255;
                            if ((header & 127) > 0) {
                                int rowTotal = header & 127;
                                GameScreen.layerRows[slot] = new short[rowTotal];
                                for (int row = 0; row < rowTotal; row++) {
                                    GameScreen.layerRows[slot][row] = (short) GameCanvas.readShort();
                                }
                            }
                            GameScreen.objectCounts[slot] = (short) (GameCanvas.readByte() & 255);
                            // The object count is an unsigned byte. The layout of each object
                            // depends on its leading kind byte.
                            GameScreen.layerGrid[slot] = new short[GameScreen.objectCounts[slot]][];
                            for (int obj = 0; obj < GameScreen.objectCounts[slot]; obj++) {
                                // Kinds 0, 1, 2, 3 and 6 have known layouts. Any other kind reads
                                // nothing more and leaves a null entry, so every byte after it is
                                // parsed out of step.
                                byte kind = (byte) GameCanvas.readByte();
                                if (kind == 0) {
                                    GameScreen.layerGrid[slot][obj] = new short[4];
                                    GameScreen.layerGrid[slot][obj][0] = kind;
                                    GameScreen.layerGrid[slot][obj][1] = (short) (GameCanvas.readByte() & 255);
                                    GameScreen.layerGrid[slot][obj][2] = (short) (GameCanvas.readByte() & 255);
                                    GameScreen.layerGrid[slot][obj][3] = (short) (GameCanvas.readByte() & 255);
                                } else if (kind == 1) {
                                    GameScreen.layerGrid[slot][obj] = new short[6];
                                    GameScreen.layerGrid[slot][obj][0] = kind;
                                    GameScreen.layerGrid[slot][obj][1] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][2] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][3] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][4] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][5] = (short) GameCanvas.readShort();
                                } else if (kind == 2) {
                                    // Kind 2 is stored in an 11-entry array. The shorts arrive in
                                    // the order 2,4,3,5,7,6,8,10,9 and then the flags into index
                                    // 1, so the write order has to match the stream exactly.
                                    GameScreen.layerGrid[slot][obj] = new short[11];
                                    GameScreen.layerGrid[slot][obj][0] = kind;
                                    GameScreen.layerGrid[slot][obj][2] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][4] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][3] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][5] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][7] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][6] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][8] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][10] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][9] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][1] = (short) GameCanvas.readShort();
                                } else if (kind == 3) {
                                    GameScreen.layerGrid[slot][obj] = new short[8];
                                    GameScreen.layerGrid[slot][obj][0] = kind;
                                    GameScreen.layerGrid[slot][obj][2] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][3] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][4] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][5] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][6] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][7] = (short) GameCanvas.readShort();
                                } else if (kind == 6) {
                                    // Kind 6 uses the same 11 slots as kind 2, but its stream
                                    // order begins with indices 8,10,9 and ends with the flags
                                    // into index 1.
                                    GameScreen.layerGrid[slot][obj] = new short[11];
                                    GameScreen.layerGrid[slot][obj][0] = kind;
                                    GameScreen.layerGrid[slot][obj][8] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][10] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][9] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][2] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][4] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][3] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][5] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][7] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][6] = (short) GameCanvas.readShort();
                                    GameScreen.layerGrid[slot][obj][1] = (short) GameCanvas.readShort();
                                }
                            }
                        }
                    }
                    GameScreen.markerCount = GameCanvas.readShort();
                    if (GameScreen.markerCount > 0) {
                        GameScreen.layerWidths = new int[GameScreen.markerCount];
                        GameScreen.layerFlags = new byte[GameScreen.markerCount];
                        // Each marker reads a width short, a flags byte and exactly two ARGB
                        // colors.
                        GameScreen.layerColors = new int[GameScreen.markerCount][2];
                        for (int marker = 0; marker < GameScreen.markerCount; marker++) {
                            GameScreen.layerWidths[marker] = GameCanvas.readShort();
                            GameScreen.layerFlags[marker] = (byte) GameCanvas.readByte();
                            for (int c = 0; c < 2; c++) {
                                GameScreen.layerColors[marker][c] = readArgbColor();
                            }
                        }
                    }
                    int paletteTotal = GameCanvas.readByte() & 255;
                    if (paletteTotal > 0) {
                        GameScreen.paletteSize = paletteTotal;
                        // The palette is packed as three unsigned bytes per entry, in the order r,
                        // g, b. For example, entry 2 occupies indices 6, 7 and 8.
                        GameScreen.textureInfo = new int[GameScreen.paletteSize * 3];
                        for (int entry = 0; entry < GameScreen.paletteSize; entry++) {
                            GameScreen.textureInfo[entry * 3] = GameCanvas.readByte() & 255;
                            GameScreen.textureInfo[entry * 3 + 1] = GameCanvas.readByte() & 255;
                            GameScreen.textureInfo[entry * 3 + 2] = GameCanvas.readByte() & 255;
                        }
                    }
                    GameScreen.colorCount = GameCanvas.readByte() & 255;
                    if (GameScreen.colorCount > 0) {
                        // Each color record takes four ints at index col*4: the color, a second
                        // color or byte, and two unsigned bytes. For example, record 3 starts at
                        // index 12.
                        GameScreen.roadStyles = new int[GameScreen.colorCount << 2];
                        for (int col = 0; col < GameScreen.colorCount; col++) {
                            GameScreen.roadStyles[col << 2] = readArgbColor();
                            // this marker color is followed by a single byte instead of a second color
                            if (GameScreen.roadStyles[col << 2] == -65281) {
                                GameScreen.roadStyles[(col << 2) + 1] = GameCanvas.readByte() & 255;
                            } else {
                                GameScreen.roadStyles[(col << 2) + 1] = readArgbColor();
                            }
                            GameScreen.roadStyles[(col << 2) + 2] = GameCanvas.readByte() & 255;
                            GameScreen.roadStyles[(col << 2) + 3] = GameCanvas.readByte() & 255;
                        }
                    }
                    GameScreen.routeCount = GameCanvas.readShort();
                    // These arrays are allocated even when routeCount is 0. A negative count would
                    // throw here and land in the catch.
                    GameScreen.routeA = new byte[GameScreen.routeCount];
                    GameScreen.routeB = new byte[GameScreen.routeCount];
                    for (int route = 0; route < GameScreen.routeCount; route++) {
                        GameScreen.routeA[route] = (byte) (GameCanvas.readByte() & 255);
                        GameScreen.routeB[route] = (byte) (GameCanvas.readByte() & 255);
                    }
                    GameScreen.objectCount = GameCanvas.readShort();
                    if (GameScreen.objectCount > 0) {
                        GameScreen.objectSegment = new byte[GameScreen.objectCount];
                        GameScreen.objectOffset = new short[GameScreen.objectCount];
                        GameScreen.objectParam = new int[GameScreen.objectCount];
                        GameScreen.objectState = new byte[GameScreen.objectCount];
                        for (int obj = 0; obj < GameScreen.objectCount; obj++) {
                            GameScreen.objectSegment[obj] = (byte) (GameCanvas.readByte() & 255);
                            GameScreen.objectOffset[obj] = (short) GameCanvas.readShort();
                            // The parameter byte is cast to a signed byte, so its stored value
                            // ranges from -128 to 127.
                            GameScreen.objectParam[obj] = (byte) GameCanvas.readByte();
                            GameScreen.objectState[obj] = 0;
                        }
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 4:
                GameScreen.loadTrackVariant(GameScreen.trackVariant);
                GameScreen.applyCarType();
                break;

            case 5:
                GameCanvas.collectGarbage();
                break;

            case 7:
                // Copies the parsed track colors and row count into the working fields used during
                // play.
                roadColor = lastStart = GameScreen.loadedRoadColor;
                fogColor = GameScreen.loadedFogColor;
                colorB = GameScreen.loadedColorB;
                fadeThreshold = GameScreen.loadedFadeThreshold;
                GameScreen.mapLayerA = new int[64][][];
                GameScreen.mapLayerB = new int[0][][];
                // Slot tables are sized as 152 fixed slots plus one per segment, and one more per
                // segment when alternate pairs exist. For example, 10 segments with pairs gives
                // 172 slots.
                int extra = 0;
                if (segmentData != null) {
                    extra = segmentData.length;
                }
                // This branch reads segmentData.length. It relies on segmentData being non-null
                // whenever altSlotPairs is, and both are allocated together in step 3.
                if (altSlotPairs != null) {
                    extra += segmentData.length;
                }
                GameScreen.scaledImages = new Image[152 + extra][];
                GameScreen.columnCache = new int[152 + extra][];
                GameScreen.rowCache = new short[152 + extra][];
                GameScreen.tileFlags = new byte[152 + extra][];
                GameScreen.tileCodes = new byte[152 + extra];
                // One bit per slot, rounded up to whole bytes. For example, 172 slots needs
                // (172+7)>>3 = 22 bytes.
                GameScreen.tileBitmask = new byte[(152 + extra + 7) >> 3];
                itemCounts = new int[7];
                itemX = new int[8];
                itemY = new int[8];
                gearTable = new int[8];
                cooldowns = new int[7];
                checkpoints = new int[7];
                choiceSizes = new int[7];
                bestScores = new int[7];
                laneOffsetA = new int[8];
                clipBottoms = new int[7];
                laneOffsetC = new int[8];
                cameraState = new int[8];
                laneSpeeds = new short[7];
                GameScreen.rowActors = new Actor[7][10];
                GameScreen.hudValueD = new int[8];
                GameScreen.hudValueE = new int[8];
                GameScreen.hudValueF = new int[8];
                GameScreen.distances = new int[8];
                GameScreen.hudValueB = new int[7];
                GameScreen.hudValueC = new int[7];
                GameScreen.textBuffer = new StringBuffer();
                GameScreen.selectedCarSprite = GameData.carTable[GameScreen.selectedIndex][1];
                GameScreen.resultCount = 0;
                GameScreen.frameBuffer = new int[1024];
                // Allocates one set of 63 frames per event id. Step 20 fills each set by index.
                GameScreen.roadImages = new Image[GameScreen.eventIds.length][63];
                if (GameScreen.raceKind == 5) {
                    allocCells();
                }
                GameScreen.animStep = 0;
                break;

            case 8:
                allocateCars();
                buildCars();
                GameCanvas.collectGarbage();
                break;

            case 13:
                GameCanvas.openPack("/8");
                GameScreen.animStep = 0;
                break;

            case 15:
                GameScreen.animStep = 0;
                break;

            case 19:
                // A set is skipped when its id is negative or its bit in blockedMask is set. This
                // only works for the first 32 sets, because the shift amount wraps modulo 32.
                if (GameScreen.eventIds[GameScreen.animStep] < 0 ||
                        (GameScreen.blockedMask & (1 << GameScreen.animStep)) != 0) {
                    GameScreen.cachedImage = null;
                    break;
                }
                GameScreen.cachedImage = loadImageData(GameScreen.eventIds[GameScreen.animStep]);
                break;

            case 20:
                int frameSet = GameScreen.animStep;
                if (GameScreen.cachedImage != null) {
                    // The image is copied as 64 pixels wide by 16 rows into a 1024-int buffer, and
                    // 64 × 16 = 1024. A larger copy would overflow the buffer.
                    copyPixelRows(GameScreen.cachedImage, GameScreen.frameBuffer, 0, 64, 0, 0, 64, 16);
                    GameScreen.cachedImage = null;
                    // The decoded image is dropped before the road images are built, which keeps
                    // the decoded image and the built frames from being held in memory at the same
                    // time.
                    GameCanvas.collectGarbage();
                    buildRoadImages(GameScreen.frameBuffer, GameScreen.roadImages[frameSet], 22, 518, 200, 220, GameScreen.cellHeight, 8);
                }
                GameScreen.animStep++;
                // go back to step 19 until every image set is built
                if (GameScreen.animStep < GameScreen.eventIds.length) {
                    // Subtracting 2 here, followed by the shared increment, returns the machine to
                    // step 19 for the next set.
                    GameScreen.loadStep -= 2;
                    break;
                }
                break;

            case 21:
                GameScreen.animStep = 0;
                break;

            case 24:
                GameScreen.frameBuffer = null;
                GameCanvas.collectGarbage();
                GameCanvas.collectGarbage();
                break;

            case 25:
                markPendingSprites();
                GameScreen.animStep = 0;
                GameCanvas.openPack("/7");
                break;

            case 26:
                // Skips forward over unflagged sprite slots. Each call loads at most one flagged
                // slot and then steps back so the next call repeats this step.
                while (GameScreen.animStep < 64 && !pendingFlags[GameScreen.animStep]) {
                    GameScreen.animStep++;
                }
                if (GameScreen.animStep < 64) {
                    loadTileLayer(GameScreen.animStep, false);
                    GameScreen.animStep++;
                    GameScreen.loadStep--;
                    break;
                }
                GameScreen.animStep = 0;
                // Once every slot has been checked the flags are no longer needed, and clearing
                // them allows the memory to be reclaimed.
                GameScreen.pendingFlags = null;
                break;

            case 28:
                GameCanvas.openPack("/7");
                loadTileLayer(GameScreen.panoramaSprite, true);
                GameScreen.sprites[GameScreen.panoramaSprite].setAction(0);
                GameCanvas.collectGarbage();
                int[] bounds = new int[4];
                GameScreen.sprites[GameScreen.panoramaSprite].getBounds(bounds, GameScreen.panoramaFrame, 0, 0, 0);
                GameScreen.panoramaWidth = bounds[2] - bounds[0];
                GameScreen.panoramaHeight = bounds[3] - bounds[1];
                GameScreen.angleScale = GameCanvas.computeScale(GameScreen.panoramaWidth) / 360;
                GameScreen.boxWidth = bounds[2] - bounds[0];
                GameScreen.boxHeight = bounds[3] - bounds[1];
                GameScreen.boxCenter = GameCanvas.computeScale(GameScreen.boxWidth);
                break;

            case 30:
                // Each sprite must be prepared before its cache is built. The raceKind checks
                // here mirror the ones in markPendingSprites, so only sprites that were loaded in
                // step 26 get prepared.
                GameScreen.sprites[43].prepare(0, 0, -1, -1);
                GameScreen.sprites[43].buildCache();
                GameScreen.sprites[GameScreen.selectedCarSprite].prepare(0, 0, -1, -1);
                GameScreen.sprites[GameScreen.selectedCarSprite].buildCache();
                GameScreen.sprites[19].prepare(0, 0, -1, -1);
                GameScreen.sprites[19].buildCache();
                if (GameScreen.raceKind == 4 || GameScreen.raceKind == 9) {
                    GameScreen.sprites[20].prepare(0, 0, -1, -1);
                    GameScreen.sprites[20].buildCache();
                }
                if (GameScreen.raceKind == 5 || GameScreen.raceKind == 3) {
                    GameScreen.sprites[27].prepare(0, 0, -1, -1);
                    GameScreen.sprites[27].buildCache();
                    GameScreen.sprites[23].prepare(0, 0, -1, -1);
                    GameScreen.sprites[23].buildCache();
                }
                if (GameScreen.raceKind == 15) {
                    GameScreen.sprites[25].prepare(0, 0, -1, -1);
                    GameScreen.sprites[25].buildCache();
                    GameScreen.sprites[23].prepare(0, 0, -1, -1);
                    GameScreen.sprites[23].buildCache();
                }
                if (GameScreen.raceKind == 10) {
                    GameScreen.sprites[23].prepare(0, 0, -1, -1);
                    GameScreen.sprites[23].buildCache();
                }
                if (GameScreen.raceKind == 0 || GameScreen.raceKind == 1 || GameScreen.raceKind == 3 || GameScreen.raceKind == 4 ||
                        GameScreen.raceKind == 5 || GameScreen.raceKind == 9 || GameScreen.raceKind == 15 || GameScreen.raceKind == 10) {
                    GameScreen.sprites[22].prepare(0, 0, -1, -1);
                    GameScreen.sprites[22].buildCache();
                }
                GameScreen.sprites[19].prepare(0, 0, -1, -1);
                GameScreen.sprites[19].buildCache();
                GameScreen.hudSprite = GameScreen.sprites[19];
                GameScreen.sprites[32].prepare(0, 0, -1, -1);
                GameScreen.sprites[32].buildCache();
                GameScreen.cursorSprite = GameScreen.sprites[32];
                GameScreen.sprites[34].prepare(0, 0, -1, -1);
                GameScreen.sprites[34].buildCache();
                // The shared actor sprite is assigned before it is prepared, so Actor sees the
                // same object that gets cached.
                Actor.shadowSprite = GameScreen.sprites[42];
                Actor.selectedSprite = GameScreen.sprites[GameScreen.selectedCarSprite];
                Actor.shadowSprite.prepare(0, 0, -1, -1);
                Actor.shadowSprite.buildCache();
                break;

            case 31:
                flushSlotTiles();
                GameCanvas.collectGarbage();
                break;

            case 33:
                preloadTiles();
                break;

            case 35:
                GameScreen.sprites[GameScreen.selectedCarSprite].setAction(0);
                break;

            case 36:
                showSelected();
                break;

            case 37:
                GameScreen.animStep = 0;
                break;

            case 38:
                // Builds one sprite per placed object from its segment's sprite, action and loop count.
                // This step needs segmentData to be non-null for every segment that an object
                // refers to.
                GameScreen.entityPool = new Sprite[GameScreen.objectCount];
                for (int obj = 0; obj < GameScreen.objectCount; obj++) {
                    byte segment = GameScreen.objectSegment[obj];
                    short offset = GameScreen.objectOffset[obj];
                    short spriteId = GameScreen.segmentData[segment][0];
                    short action = GameScreen.segmentData[segment][1];
                    short loops = GameScreen.segmentData[segment][4];
                    short flags = GameScreen.segmentData[segment][2];
                    GameScreen.entityPool[obj] = new Sprite(GameScreen.sprites[spriteId].layout, offset, 0);
                    GameScreen.entityPool[obj].setAnimation(action, loops);
                    GameScreen.entityPool[obj].drawFlags = flags;
                }
                break;

            case 39:
                // Queues the track's own resource first, followed by a fixed list of resources.
                // Entries of -1 are queued as-is.
                int trackResource = Config.trackMusic[GameScreen.areaIndex];
                Countdown.load("/6", trackResource);
                Countdown.load("/6", 5);
                Countdown.load("/6", 10);
                Countdown.load("/6", 9);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                Countdown.load("/6", 2);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                Countdown.load("/6", -1);
                // Each opponent entry spans two ints: a type at entry*2 and a sprite id at entry*2+1.
                // For example, entry 3 uses indices 6 and 7.
                for (int entry = 0; entry < opponentCounts[areaIndex][eventIndex]; entry++) {
                    switch (opponentEntries[areaIndex][eventIndex][entry << 1]) {
                        case 1:
                            Countdown.load("/6", -1);
                            break;
                        case 2:
                            Countdown.load("/6", -1);
                            break;
                        case 9:
                            Countdown.load("/6", -1);
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.collectGarbage();
                break;

            case 40:
                unloadTileLayer(52);
                GameCanvas.collectGarbage();
                // This final step replaces frame data that is no longer needed with a 100 by 40
                // back buffer, then reports that loading is complete.
                GameScreen.backBuffer = Image.createImage(100, 40);
                GameScreen.bufferGraphics = GameScreen.backBuffer.getGraphics();
                return true;

            default:
                break;
        }
        GameScreen.loadStep++;
        GameScreen.menuStep++;
        return false;
    }


    /**
     * Flags every sprite slot that step 26 must load for the current area and car. Slot ids must
     * be below 64.
     */
    private static void markPendingSprites() {
        pendingFlags[34] = true;
        int selected = GameData.carTable[selectedIndex][1];
        pendingFlags[selected] = true;
        pendingFlags[43] = true;
        pendingFlags[42] = true;
        for (int entry = 0; entry < opponentCounts[areaIndex][eventIndex]; entry++) {
            int spriteId = opponentEntries[areaIndex][eventIndex][(entry << 1) + 1];
            pendingFlags[spriteId] = true;
        }
        pendingFlags[19] = true;
        pendingFlags[32] = true;
        // These conditions on levelData[...][0] have to stay in step with the raceKind checks in
        // step 30, which prepares exactly these sprites.
        if (levelData[areaIndex][eventIndex][0] == 4 || levelData[areaIndex][eventIndex][0] == 9) {
            pendingFlags[20] = true;
        }
        if (levelData[areaIndex][eventIndex][0] == 5 || levelData[areaIndex][eventIndex][0] == 3) {
            pendingFlags[27] = true;
            pendingFlags[23] = true;
        }
        if (levelData[areaIndex][eventIndex][0] == 15) {
            pendingFlags[25] = true;
            pendingFlags[23] = true;
        }
        if (levelData[areaIndex][eventIndex][0] == 10) {
            pendingFlags[23] = true;
        }
        if (levelData[areaIndex][eventIndex][0] == 0 || levelData[areaIndex][eventIndex][0] == 1 ||
                levelData[areaIndex][eventIndex][0] == 3 || levelData[areaIndex][eventIndex][0] == 4 ||
                levelData[areaIndex][eventIndex][0] == 5 || levelData[areaIndex][eventIndex][0] == 9 ||
                levelData[areaIndex][eventIndex][0] == 15 || levelData[areaIndex][eventIndex][0] == 10 ||
                levelData[areaIndex][eventIndex][0] == 14) {
            pendingFlags[22] = true;
        }
    }


    /**
     * Starts the matching animation for each opponent entry whose type is 5, 6, 7 or 9, and caches its
     * sprite.
     */
    private static void showSelected() {
        int spriteId = 0;
        for (int entry = 0; entry < opponentCounts[areaIndex][eventIndex]; entry++) {
            switch (opponentEntries[areaIndex][eventIndex][entry << 1]) {
                case 5:
                    spriteId = opponentEntries[areaIndex][eventIndex][(entry << 1) + 1];
                    sprites[spriteId].setAction(0);
                    cacheScaledSprite(73, spriteId, 4, -1, -1, 4);
                    break;
                case 6:
                    spriteId = opponentEntries[areaIndex][eventIndex][(entry << 1) + 1];
                    sprites[spriteId].setAction(0);
                    cacheScaledSprite(75, spriteId, 4, -1, -1, 4);
                    break;
                case 7:
                    spriteId = opponentEntries[areaIndex][eventIndex][(entry << 1) + 1];
                    sprites[spriteId].setAction(0);
                    cacheScaledSprite(77, spriteId, 4, -1, -1, 4);
                    break;
                case 9:
                    spriteId = opponentEntries[areaIndex][eventIndex][(entry << 1) + 1];
                    sprites[spriteId].setAction(0);
                    cacheScaledSprite(79, spriteId, 4, -1, -1, 4);
                    break;
                default:
                    break;
            }
            // spriteId keeps its last value across entries, so an entry of any other type
            // re-caches the previous entry's sprite, or sprite 0 if no earlier entry matched.
            sprites[spriteId].buildCache();
        }
        sprites[selectedCarSprite].buildCache();
    }


    // Preloads all possible tile/slot sprites used in the map scene
	private static void preloadTiles() {
		// Only raceKind values 16 and 17 use these tiles.
		if (raceKind != 16) {
			if (raceKind != 17) {
				return;
			}
		}
		for (int tile = 0; tile < 6; ++tile) {
			int slot = tile + 105;
			int frameIndex = tile + 0;
			int frameCopy = frameIndex;
			int spriteIndex = 44;
			int slotIndex = slot;
			// Slots 152 and above store only a (sprite, frame) pair to draw later instead of a
			// pre-rendered image. Slots here run from 105 to 110, so they are always rendered.
			if (slot >= 152) {
				columnCache[slotIndex] = new int[2];
				columnCache[slotIndex][0] = spriteIndex;
				columnCache[slotIndex][1] = frameCopy;
			} else {
				Sprite sprite = sprites[spriteIndex];
				int paletteMode = 0;
				int[] bounds = new int[4];
				sprite.getBounds(bounds, frameCopy, 0, 0, 0);
				int minX = bounds[0];
				int minY = bounds[1];
				int width = bounds[2] - bounds[0];
				int height = bounds[3] - bounds[1];
                // Render all tile layers into a single pixel buffer
				GameCanvas.collectGarbage();
				int[] pixels = new int[width * height];
				byte layerCount = sprite.layout.frameModuleCounts[frameCopy];
				int layerOffset = sprite.layout.frameModuleOffsets[frameCopy];
				for (int layer = 0; layer < layerCount; ++layer) {
					int tileIdx = sprite.layout.moduleIndices[layerOffset] & 0xFF;
					int tileX = sprite.layout.moduleX[layerOffset] - minX;
					int tileY = sprite.layout.moduleY[layerOffset] - minY;
					byte flags = sprite.layout.moduleFlags[layerOffset];
					short tileW = sprite.layout.imageWidths[tileIdx];
					short tileH = sprite.layout.imageHeights[tileIdx];
					int flipX = (flags & 1) != 0 ? 1 : 0;
					int flipY = (flags & 2) != 0 ? 1 : 0;
					if (sprite.layout.indexedImages != null) {
						sprite.decodeImage(tileIdx);
						paletteMode = 1;
					} else if (sprite.layout.paletteImages != null) {
						if (sprite.layout.paletteImages[sprite.getPalette()] != null) {
							if (sprite.layout.paletteImages[sprite.getPalette()][tileIdx] != null) {
								copyPixelRows(sprite.layout.paletteImages[sprite.getPalette()][tileIdx], pixelBuffer, 0, tileW, 0, 0, tileW, tileH);
								paletteMode = 0;
							}
						}
					}
					int srcPos = 0;
					int row;
					short rowEnd;
					int rowStep;
					if (flipY != 0) {
						row = tileH - 1;
						rowEnd = -1;
						rowStep = -1;
					} else {
						row = 0;
						rowEnd = tileH;
						rowStep = 1;
					}
					// Flipping in Y changes the destination row order only. Source pixels are
					// always read forward, one tile row after another.
					for (; row != rowEnd; row += rowStep) {
						int dstPos = (tileY + row) * width + tileX;
						if (flipX == 0) {
							int pixelsLeft = tileW;
							while (true) {
								int remaining = pixelsLeft;
								pixelsLeft = remaining - 1;
								if (remaining <= 0) {
									break;
								}
								if (paletteMode != 0) {
									// Palette-decoded pixels count as transparent when their red
									// and blue bytes are both zero. Direct pixels use alpha
									// instead.
									if ((pixelBuffer[srcPos] & 0xFF00FF) != 0) {
										pixels[dstPos] = pixelBuffer[srcPos];
									}
								} else if ((pixelBuffer[srcPos] & 0xFF000000) != 0) {
									pixels[dstPos] = pixelBuffer[srcPos];
								}
								++srcPos;
								++dstPos;
							}
						} else {
							// For a mirrored row, start at the row's last source pixel and read
							// backwards. After the loop, srcPos points at the start of the next
							// row.
							srcPos += tileW - 1;
							for (int col = 0; col < tileW; ++col) {
								if (paletteMode != 0) {
									if ((pixelBuffer[srcPos - col] & 0xFF00FF) != 0) {
										pixels[dstPos] = pixelBuffer[srcPos - col];
									}
								} else if ((pixelBuffer[srcPos - col] & 0xFF000000) != 0) {
									pixels[dstPos] = pixelBuffer[srcPos - col];
								}
								++dstPos;
							}
							++srcPos;
						}
					}
					++layerOffset;
				}
				// Palette images keep only the low byte of each pixel as an index, plus a per-slot
				// copy of every palette of the sprite. Direct images store the ARGB pixels in
				// columnCache.
				if (paletteMode != 0) {
					tileFlags[slotIndex] = new byte[pixels.length];
					for (int px = 0; px < pixels.length; ++px) {
						tileFlags[slotIndex][px] = (byte) pixels[px];
					}
					for (int layerIdx = 0; layerIdx < sprite.layout.paletteCount; ++layerIdx) {
						int useAltBank = 0;
						int layerTarget = layerIdx;
						int targetSprite = spriteIndex;
						int targetSlot = slotIndex;
						Sprite source;
						if (useAltBank != 0) {
							source = extraSprites[targetSprite];
						} else {
							source = sprites[targetSprite];
						}
						tileCodes[targetSlot] = (byte) targetSprite;
						if (useAltBank != 0) {
							tileBitmask[targetSlot >> 3] |= 1 << (targetSlot & 7);
						} else {
							tileBitmask[targetSlot >> 3] &= ~(1 << (targetSlot & 7));
						}
						// Palette tables are created lazily per sprite and per palette, so a
						// palette already copied for a sprite is never replaced.
						if ((useAltBank == 0 && mapLayerA[targetSprite] == null) || (useAltBank != 0 && mapLayerB[targetSprite] == null)) {
							if (useAltBank != 0) {
								mapLayerB[targetSprite] = new int[source.layout.paletteCount][];
							} else {
								mapLayerA[targetSprite] = new int[source.layout.paletteCount][];
							}
						}
						if ((useAltBank == 0 && mapLayerA[targetSprite][layerTarget] == null) || (useAltBank != 0 && mapLayerB[targetSprite][layerTarget] == null)) {
							if (useAltBank != 0) {
								mapLayerB[targetSprite][layerTarget] = new int[source.layout.palettes[layerTarget].length];
								System.arraycopy(source.layout.palettes[layerTarget], 0, mapLayerB[targetSprite][layerTarget], 0, source.layout.palettes[layerTarget].length);
							} else {
								mapLayerA[targetSprite][layerTarget] = new int[source.layout.palettes[layerTarget].length];
								System.arraycopy(source.layout.palettes[layerTarget], 0, mapLayerA[targetSprite][layerTarget], 0, source.layout.palettes[layerTarget].length);
							}
						}
					}
				} else {
					columnCache[slotIndex] = pixels;
				}
				// The {w, h, ox, oy} entry lets the cached image be placed back at the frame's
				// original offset.
				rowCache[slotIndex] = new short[4];
				rowCache[slotIndex][0] = (short) width;
				rowCache[slotIndex][1] = (short) height;
				rowCache[slotIndex][2] = (short) minX;
				rowCache[slotIndex][3] = (short) minY;
			}
		}
	}


    // Creates the actors for the current area; the last one is the player
	private static void buildCars() {
		GameCanvas.openPack("/2");
		int length;
		int lastActor = (length = actors.length) - 1;
		for (int index = 0; index < length; ++index) {
			if (index < lastActor) {
				// Each opponent takes two entries in the table, and the even one selects the actor
				// kind. Kind 3 and unlisted kinds fall back to the default actor.
				switch (opponentEntries[areaIndex][eventIndex][index << 1]) {
					case 1:
						actors[index] = new Actor(5);
						break;
					case 2:
						actors[index] = new Actor(6);
						break;
					case 4:
						actors[index] = new Actor(8);
						break;
					case 5:
						actors[index] = new Actor(9);
						break;
					case 6:
						actors[index] = new Actor(10);
						break;
					case 7:
						actors[index] = new Actor(11);
						break;
					case 8:
						actors[index] = new Actor(12);
						break;
					case 9:
						actors[index] = new Actor(13);
						break;
					case 10:
						actors[index] = new Actor(14);
						break;
					case 11:
						actors[index] = new Actor(15);
						break;
					case 12:
						actors[index] = new Actor(16);
						break;
					default:
						actors[index] = new Actor();
						break;
				}
				actors[index].setup(index);
			} else {
				// The last slot reuses the actor created by allocateCars, so that must run first.
				actors[index].controlType = 0;
				loadCarData(GameData.carTable[selectedIndex][2], actors[index]);
				player = actors[index];
			}
			actors[index].index = index;
		}
	}


	private static void allocateCars() {
		int count = 1;
		// A zero lap count still yields one actor, which becomes the player alone.
		if (opponentCounts[areaIndex][eventIndex] != 0) {
			count = opponentCounts[areaIndex][eventIndex] + 1;
		}
		actors = new Actor[count];
		for (int i = 0; i < count; ++i) {
			actors[i] = new Actor();
		}
	}


    // Reloads the segment sprites and rebuilds their cached slot images
	private static void flushSlotTiles() {
		short altSprite = -1;
		short altFrame = -1;
		if (segmentData == null) {
			return;
		}
		for (int i = 0; i < segmentData.length; ++i) {
			if (segmentData[i] != null) {
				short trackSprite = segmentData[i][0];
				short trackFrame = segmentData[i][1];
				// altSprite and altFrame carry over from an earlier segment when this segment has
				// no alt pair.
				if (altSlotPairs[i] != null) {
					altSprite = altSlotPairs[i][0];
					altFrame = altSlotPairs[i][1];
				}
				// The track sprite is always dropped and loaded again, so every call re-reads it
				// from the resource.
				if (sprites[trackSprite] != null) {
					sprites[trackSprite] = null;
				}
				if (sprites[trackSprite] == null) {
					loadTileLayer(trackSprite, false);
				}
				if (altSprite >= 0) {
					if (sprites[altSprite] == null) {
						loadTileLayer(altSprite, false);
					}
					int count = sprites[altSprite].prepareFrame(altFrame, 0);
					// Alt images occupy the slots after all track slots: 152 + segment count + i.
					cacheScaledSprite(152 + segmentData.length + i, altSprite, count, -1, -1, 1);
					sprites[altSprite].releaseImages();
				}
				cacheScaledSprite(i + 152, trackSprite, sprites[trackSprite].prepareFrame(trackFrame, 0), -1, -1, 1);
				sprites[trackSprite].releaseImages();
			}
		}
		GameCanvas.collectGarbage();
	}


    // Transforms and renders a 3D triangle with perspective projection, clipping it at depth 100 and applying color changes.
	private static void applyTransform(int[] coords, boolean fit) {
		int x1 = coords[0];
		int x2 = coords[3];
		int x3 = coords[6];
		int y1 = coords[1];
		int y2 = coords[4];
		int y3 = coords[7];
		int u1 = coords[2];
		int u2 = coords[5];
		int u3 = coords[8];
		if (fit) {
			int low1 = y1 < 100 ? 1 : 0;
			int low2 = y2 < 100 ? 1 : 0;
			int low3 = y3 < 100 ? 1 : 0;
			// When two vertices lie in front of depth 100, both are slid along their edges to the
			// third vertex so they land exactly on y = 100. The triangle stays a triangle. If all
			// three are below 100, this first branch still runs, and deltaY1 or deltaY2 can be zero.
			if ((low1 != 0) && (low2 != 0)) {
				deltaX1 = x1 - x3;
				deltaX2 = x2 - x3;
				deltaY1 = y1 - y3;
				deltaY2 = y2 - y3;
				deltaU1 = u1 - u3;
				deltaU2 = u2 - u3;
				scaleRemainder = 100 - y3;
				// This is fixed-point interpolation: the slope (dx<<shift)/dy is scaled by the
				// depth still needed to reach 100, then shifted back down.
				x1 = x3 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				x2 = x3 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				u1 = u3 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				u2 = u3 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				y1 = 100;
				y2 = 100;
			} else if ((low2 != 0) && (low3 != 0)) {
				deltaX1 = x2 - x1;
				deltaX2 = x3 - x1;
				deltaY1 = y2 - y1;
				deltaY2 = y3 - y1;
				deltaU1 = u2 - u1;
				deltaU2 = u3 - u1;
				scaleRemainder = 100 - y1;
				x2 = x1 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				x3 = x1 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				u2 = u1 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				u3 = u1 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				y2 = 100;
				y3 = 100;
			} else if ((low1 != 0) && (low3 != 0)) {
				deltaX1 = x1 - x2;
				deltaX2 = x3 - x2;
				deltaY1 = y1 - y2;
				deltaY2 = y3 - y2;
				deltaU1 = u1 - u2;
				deltaU2 = u3 - u2;
				scaleRemainder = 100 - y2;
				x1 = x2 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				x3 = x2 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				u1 = u2 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				u3 = u2 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				y1 = 100;
				y3 = 100;
			} else if (low1 != 0) {
				deltaX1 = x2 - x1;
				deltaX2 = x3 - x1;
				deltaY1 = y2 - y1;
				deltaY2 = y3 - y1;
				deltaU1 = u2 - u1;
				deltaU2 = u3 - u1;
				scaleRemainder = 100 - y1;
				vertexBuf[0] = x1 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[3] = x1 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[6] = x3;
				vertexBuf[2] = u1 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[5] = u1 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[8] = u3;
				vertexBuf[1] = 100;
				vertexBuf[4] = 100;
				vertexBuf[7] = y3;
				vertexBuf[9] = coords[9];
				x1 = vertexBuf[0];
				y1 = vertexBuf[1];
				u1 = vertexBuf[2];
				// The recursion writes lastVals, so the cached projections that follow compare
				// against the sub-triangle.
				applyTransform(vertexBuf, false);
			} else if (low2 != 0) {
				deltaX1 = x1 - x2;
				deltaX2 = x3 - x2;
				deltaY1 = y1 - y2;
				deltaY2 = y3 - y2;
				deltaU1 = u1 - u2;
				deltaU2 = u3 - u2;
				scaleRemainder = 100 - y2;
				vertexBuf[0] = x2 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[3] = x2 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[6] = x3;
				vertexBuf[2] = u2 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[5] = u2 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[8] = u3;
				vertexBuf[1] = 100;
				vertexBuf[4] = 100;
				vertexBuf[7] = y3;
				vertexBuf[9] = coords[9];
				x2 = vertexBuf[0];
				y2 = vertexBuf[1];
				u2 = vertexBuf[2];
				applyTransform(vertexBuf, false);
			} else if (low3 != 0) {
				deltaX1 = x1 - x3;
				deltaX2 = x2 - x3;
				deltaY1 = y1 - y3;
				deltaY2 = y2 - y3;
				deltaU1 = u1 - u3;
				deltaU2 = u2 - u3;
				scaleRemainder = 100 - y3;
				vertexBuf[0] = x3 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[3] = x3 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[6] = x2;
				vertexBuf[2] = u3 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[5] = u3 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[8] = u2;
				vertexBuf[1] = 100;
				vertexBuf[4] = 100;
				vertexBuf[7] = y2;
				vertexBuf[9] = coords[9];
				x3 = vertexBuf[0];
				y3 = vertexBuf[1];
				u3 = vertexBuf[2];
				applyTransform(vertexBuf, false);
			}
		}
		// The fade is recomputed only when slot 11 changes, so fadeAmount keeps its last value
		// while that slot stays the same.
		if (currentVals[11] != lastVals[11]) {
			if (currentVals[11] > fadeThreshold) {
				// This maps depth above fadeThreshold onto 0..256. For example, with a threshold
				// of 5120 and a depth of 6144, (1024<<8)/2048 = 128. A threshold of 7168 would
				// divide by zero.
				fadeAmount = (currentVals[11] - fadeThreshold << 8) / (7168 - fadeThreshold);
			} else {
				fadeAmount = 0;
			}
			lastVals[11] = currentVals[11];
		}
		// The color is set again whenever a fade is active, even if the color value itself did not
		// change.
		if (currentVals[9] != lastVals[9] || fadeAmount != 0) {
			colorValue = currentVals[9];
			GameCanvas.graphics.setColor(colorValue);
		}
		// Each projection is redone only when its inputs differ from the previous triangle's
		// cached vertex. Otherwise the screen coordinate from the previous call is reused, so
		// lastVals must stay in step with screenX0..screenY2.
		if (x1 != lastVals[0] || y1 != lastVals[1]) {
			// Perspective divide by depth y. The clipping above keeps y at 100 or more when fit is
			// true; with fit false the caller must guarantee y is nonzero.
			screenX0 = Config2.centerX + x1 * focalLength / y1;
		}
		if (u1 != lastVals[2] || y1 != lastVals[1]) {
			screenY0 = projectionCenterY - u1 * focalLength / y1;
		}
		if (x2 != lastVals[3] || y2 != lastVals[4]) {
			screenX1 = Config2.centerX + x2 * focalLength / y2;
		}
		if (u2 != lastVals[5] || y2 != lastVals[4]) {
			screenY1 = projectionCenterY - u2 * focalLength / y2;
		}
		if (x3 != lastVals[6] || y3 != lastVals[7]) {
			screenX2 = Config2.centerX + x3 * focalLength / y3;
		}
		if (u3 != lastVals[8] || y3 != lastVals[7]) {
			screenY2 = projectionCenterY - u3 * focalLength / y3;
		}
		fillTriangleClamped(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
		// Only the first 10 coordinates are cached, then slots 9 and 10 are overwritten from
		// currentVals. The order matters.
		System.arraycopy(coords, 0, lastVals, 0, 10);
		lastVals[9] = currentVals[9];
		lastVals[10] = currentVals[10];
	}


	private static void clearFlags() {
		for (int index = 0; index < 4; ++index) {
			int shift = index;
			// Each cell uses two bits of worldFlags: bit 2 means set and bit 1 means marked. Cell 2,
			// for example, uses mask 0x30.
			worldFlags &= ~(2 << (shift << 1));
			worldFlags &= ~(1 << (shift << 1));
		}
		// Cell 0 ends up set but unmarked after clearing, and the second call returns early.
		unlockWorld(0, false);
		unlockWorld(0, false);
	}


	private static void unlockAllWorlds() {
		for (int cell = 0; cell < 4; ++cell) {
			unlockWorld(cell, true);
		}
	}


	private static void unlockWorld(int cell, boolean mark) {
		// A cell is written only once. Later calls, including ones with mark true, leave it
		// unchanged.
		if (isWorldUnlocked(cell)) {
			return;
		}
		worldFlags |= 2 << (cell << 1);
		if (mark) {
			newWorldUnlocked = true;
			worldFlags |= 1 << (cell << 1);
		}
		for (int i = 0; i < 1; ++i) {
			unlockStage(cell, 0, mark);
		}
	}


	private static boolean isWorldUnlocked(int cell) {
		if ((worldFlags & 2 << (cell << 1)) != 0) {
			return true;
		}
		return false;
	}


	private static boolean isWorldWon(int row) {
		for (int i = GameData.columnCount - 1; i >= 0; --i) {
			if (!isStageWon(row, i)) {
				return false;
			}
		}
		return true;
	}


	private static boolean allWorldsWon() {
		for (int row = 3; row >= 0; --row) {
			if (!isWorldWon(row)) {
				return false;
			}
		}
		return true;
	}


	private static void unlockStage(int row, int col, boolean mark) {
		if (isStageUnlocked(row, col)) {
			return;
		}
		// Each column uses three bits in raceFlags[row]: 2 means unlocked, 1 means marked, 4
		// means won. Column 3 therefore occupies bits 9 to 11.
		raceFlags[row] |= 2 << col * 3;
		if (mark) {
			newStageUnlocked = true;
			raceFlags[row] |= 1 << col * 3;
		}
	}


	private static boolean isStageUnlocked(int row, int col) {
		if ((raceFlags[row] & 2 << col * 3) != 0) {
			return true;
		}
		return false;
	}


	private static boolean isStageWon(int row, int col) {
		if ((raceFlags[row] & 4 << col * 3) != 0) {
			return true;
		}
		return false;
	}


	private static void markStageWon(int row, int col) {
		raceFlags[row] |= 4 << col * 3;
	}


	private static void markAllStagesWon() {
		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				markStageWon(row, col);
			}
		}
	}


	private static void unlockNextCar(int index) {
		// The index is stored shifted by one, and only bits 1 to 4 can be set this way.
		if (++index < 5) {
			if ((carFlags & 1 << index) == 0) {
				carFlags |= 1 << index;
				newCarUnlocked = true;
			}
			lastIndex = index;
		}
	}


	private static boolean isCarUnlocked(int index) {
		if ((carFlags & 1 << index) != 0) {
			return true;
		}
		return false;
	}


	private static void initState() {
		clearFlags();
		if ((textPackIndex = GameCanvas.defaultOptionIndex()) >= Config.textPacks.length) {
			textPackIndex = 0;
		}
		messagesEnabled = true;
		initFlag = true;
		saveState();
	}


	private static void saveState() {
		byte[] state;
		(state = new byte[90])[1] = (byte) textPackIndex;
		state[2] = 0;
		state[3] = (byte) (messagesEnabled ? 1 : 0);
		state[4] = (byte) (initFlag ? 1 : 0);
		byte[] buf = new byte[4];
		int offset = 5;
		writeInt(buf, worldFlags);
		System.arraycopy(buf, 0, state, 5, 4);
		for (int i = 0; i < 4; ++i) {
			offset += 4;
			writeInt(buf, raceFlags[i]);
			System.arraycopy(buf, 0, state, offset, 4);
		}
		state[25] = carFlags;
		int pos = 26;
		for (int i = 0; i < 16; ++i) {
			writeInt(buf, bestValues[i]);
			System.arraycopy(buf, 0, state, pos, 4);
			pos += 4;
		}
		GameCanvas.saveRecord("TopGear", state);
	}


	private static void resetState() {
		worldFlags = 0;
		for (int i = 0; i < 4; ++i) {
			raceFlags[i] = 0;
		}
		carFlags = 0;
		for (int i = 0; i < 16; ++i) {
			bestValues[i] = 0;
		}
		clearFlags();
		for (int i = 0; i < 1; ++i) {
			// After a reset, bit 0 of carFlags is always on.
			carFlags |= 1;
		}
		saveState();
	}


	private static int readInt(byte[] bytes) {
		// Big-endian: bytes 00 00 01 02 read as 258.
		return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
	}


	private static void writeInt(byte[] bytes, int value) {
		bytes[0] = (byte) (0xFF & value >> 24);
		bytes[1] = (byte) (0xFF & value >> 16);
		bytes[2] = (byte) (0xFF & value >> 8);
		bytes[3] = (byte) (0xFF & value);
	}


	/**
	 * Allocates the cell values array based on max levels and column count.
	 */
	private static void allocCells() {
		cellValues = new short[segmentCount * raceLaps];
		runCount = 0;
		runKey = 0;
	}


	/**
	 * Frees the cell values array.
	 */
	private static void freeCells() {
		cellValues = null;
		runCount = 0;
		runKey = 0;
	}


	/**
	 * Adds a sample to the running average for the specified level and column key.
	 * Automatically resets the run if the key changes.
	 * Ignores invalid levels.
	 *
	 * @param level Level (1-based, as used externally)
	 * @param key Column key
	 * @param value Value to add to the running total
	 */
	static void addSample(int level, int key, int value) {
		if (level < 1 || level > raceLaps) {
			return;
		}

		// Levels arrive 1-based and are stored 0-based, so level 1 maps to row 0. Out-of-range
		// levels were already dropped above.
		level--;

		if (key == runKey) {
			// With segmentCount 4, level 2 and key 3, the flat index is (2-1)*4+3 = 7. The short
			// total can wrap after many large samples.
			cellValues[level * segmentCount + key] += value;
			runCount++;
		} else {
			if (runCount > 1) {
				// When the key changes, only the previous run's cell is turned into an average.
				// The division uses the current level, not the level the previous run was recorded
				// at, so a run must end at the same level it began at. A run that is still open
				// stays a raw sum.
				cellValues[level * segmentCount + runKey] /= runCount;
			}

			cellValues[level * segmentCount + key] += value;

			// Reset running state
			runCount = 1;
			runKey = key;
		}
	}


	private static void drawScene()
	{
		int p0[] = new int[4];

		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		setCameraOrigin(bgX, 0);

		int groundY = screenHeight - sprites[36].getFrameHeight(0);
		int tileWidth = sprites[6].getFrameWidth(0);
		int tileRowTop = groundY - sprites[6].getFrameHeight(0);

		int i = 0;
		// The background tile is repeated across the screen; tiles wholly to the left are skipped.
		while (i * tileWidth + bgX < screenWidth) {
			if (i * tileWidth + bgX > -tileWidth)
				sprites[6].drawFrame(graphics, 0, i * tileWidth, tileRowTop - sprites[6].getModuleY(0, 0));

			i++;
		}

		setCameraOrigin(0, 0);

		setCameraOrigin(bgX2, 0);

		sprites[6].getFrameWidth(0);
		sprites[6].getFrameHeight(0);

		setCameraOrigin(0, 0);

		graphics.setColor(0x45b2d4);
		graphics.fillRect(0, 0, screenWidth, tileRowTop);

		setCameraOrigin(bgX3, 0);

		for (int i2 = 0; i2 * screenWidth + bgX3 < screenWidth; ++i2)
		{
			if (i2 * screenWidth + bgX3 > -screenWidth) {
				sprites[36].drawFrame(graphics, 1, i2 * screenWidth, groundY);
			}
		}

		setCameraOrigin(0, 0);

		if (currentScene != 75 && currentScene != 28)
			sprites[19].drawFrame(graphics, 33, 0, screenHeight - Layout.footerHeight);

		// Panel with the remaining tries and the score
		sprites[35].drawFrame(graphics, 1, 0, 176);
		sprites[35].layout.getRect(1, 2, p0, 0);
		sprites[61].drawFrame(graphics, Config2.carFrames[swingFrameBase + 1], 0 + p0[0], 176 + p0[1]);

		sprites[35].layout.getRect(1, 0, p0, 0);
		fonts[0].setPalette(0);
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append("x");
		// Three tries are available in total, so this shows the tries that remain.
		textBuffer.append(3 - hitCount);
		drawText(textBuffer.toString(), 0, 0 + p0[0], 176 + p0[1], 20);
		sprites[35].layout.getRect(1, 1, p0, 0);
		fonts[0].setPalette(0);
		drawText(GameCanvas.getText(30), 0, 0 + p0[0], 176 + p0[1], 20);

		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(coins);
		textBuffer.append("/");
		textBuffer.append(levelData[areaIndex][eventIndex][1]);
		drawText(textBuffer.toString(), 0, 0 + p0[0] + p0[2], 176 + p0[1], 24);

		setCameraOrigin(bgX3, 0);

		switch (phase)
		{
		case PHASE_IDLE:
		case PHASE_CAMERA_PAN:
		case PHASE_COUNTDOWN:
		{
			sprites[35].layout.getRect(0, 0, p0, 0);

			// Rope from the pivot to the swinging car
			graphics.setColor(0xffffff);
			graphics.drawLine(50 + p0[2], 163 + p0[1], 50 + p0[2] - offsetX, 163 + p0[1] + offsetY);

			sprites[35].drawFrame(graphics, 0, 50, 163);
			sprites[35].drawFrame(graphics, 2, 50 + p0[2], 163);
			sprites[61].drawFrame(graphics, Config2.carFrames[swingFrameBase], 50 + p0[2] - offsetX, 163 + p0[1] + offsetY);
		}
			break;
		case PHASE_RACING:
		{
			sprites[35].layout.getRect(0, 0, p0, 0);

			sprites[35].drawFrame(graphics, 0, 50, 163);
			sprites[35].drawFrame(graphics, 2, 50 + p0[2], 163);
			sprites[61].drawFrame(graphics, Config2.carFrames[swingFrameBase], 50 + p0[2] - offsetX, 163 + p0[1] + offsetY);
		}
			break;
		case PHASE_CRASH:
		case PHASE_RESULT:
		{
			sprites[35].layout.getRect(0, 0, p0, 0);
			sprites[35].drawFrame(graphics, 0, 50, 163);

			// The highlight alternates every two ticks while the effects run and is not shown for
			// a zero bonus.
			if (landingAnimation.isDone() && landingEffect.isDone() || GameCanvas.frameCounter / 2 % 2 != 0 || lastBonus <= 0)
			{
				sprites[35].drawFrame(graphics, 2, 50 + p0[2], 163);
			}
			else
			{
				// Blink the zone that was hit
				int frame = 4 - (lastBonus / 100) + 1;
				sprites[35].drawFrame(graphics, frame + 2, 50 + p0[2], 163);
			}
			if(landingAnimation != null && landingEffect != null)
			{
				int h = sprites[61].getFrameHeight(Config2.carFrames[swingFrameBase]);
				int swingCarX = (50 + p0[2] - offsetX);
				int swingCarY = (163 + p0[1] + offsetY) + h;

				if (landingAnimation.isDone() && landingEffect.isDone())
					sprites[61].drawFrame(graphics, Config2.carFrames[swingFrameBase + 3], swingCarX, swingCarY);
				else
				{
					landingAnimation.tick();
					if(!landingEffect.isDone())
						landingEffect.tick();

					// The text rectangle depends on the side of the pivot the car landed on.
					sprites[61].layout.getRect(Config2.carFrames[swingFrameBase + 3], offsetX < 0 ? 0 : 1, p0, 0);
					fonts[1].setPalette(1);
					// The bonus text rises with bonusTime, scaled by the rect height in fixed
					// point.
					drawText(String.valueOf(lastBonus), 1, swingCarX + p0[0], swingCarY + p0[1] - GameCanvas.fromFixed(p0[3] * bonusTime), 17);
				}
			}
		}
			break;
		}

		setCameraOrigin(0, 0);

		graphics.setClip(0, 0, screenWidth, screenHeight);

		sprites[35].drawFrame(graphics, 7, 0, 0);
		sprites[35].layout.getRect(7, 0, p0, 0);

		fonts[1].setPalette(0);
		drawText(GameCanvas.getText(57), 1, p0[0], p0[1], 20);
		fonts[1].setPalette(1);

		// Blinking messages in the middle of the screen
		if (phase == PHASE_COUNTDOWN && GameCanvas.frameCounter / 6 % 2 == 0 && startDelay > -1)
		{
			int msgId = 135 + langOffset;
			int cx = screenWidth >> 1;
			int cy = screenHeight >> 1;

			drawText(GameCanvas.getText(msgId), 1, cx, cy, 3);
		}
		else if (phase == PHASE_CRASH && landingAnimation.isDone() && landingEffect.isDone() && GameCanvas.frameCounter / 6 % 2 == 0)
		{
			int msgId = 136 + langOffset;
			int cx = screenWidth >> 1;
			int cy = screenHeight >> 1;

			drawText(GameCanvas.getText(msgId), 1, cx, cy, 3);
		}
		else if (phase == PHASE_IDLE)
		{
			updateOnScreenBuffer();

			drawMessage();
		}
	}


	private static void resetSwing()
	{
		// The starting angle is startAnglePercent percent of the configured maximum;
		// startAnglePercent comes from randomizeSwing in the range 100 to 130.
		swingAngle = GameCanvas.toFixed(Config2.maxSwingAngle) * startAnglePercent / 100;
		swingAcceleration = Config2.swingAccel * levelData[areaIndex][eventIndex][2] / 100;
		swingSpeed = 0;
		// This uses ropeLength before it is recomputed below, so the first frame after a reset
		// can place the car with the previous radius until updateSwing runs.
		offsetX = GameCanvas.fromFixed(ropeLength * GameCanvas.cos(GameCanvas.fromFixed(swingAngle)));
		offsetY = GameCanvas.fromFixed(ropeLength * GameCanvas.sin(GameCanvas.fromFixed(swingAngle)));
		velocityX = 0;
		velocityY = 0;
		flightX = 0;
		flightY = 0;
		// A ropeLengthPercent of 80 to 110 gives a rope length of 48 to 66 pixels.
		ropeLength = 60 * ropeLengthPercent / 100;
		startDelay = 0;
		bonusTime = 0;
		landingAnimation = null;
		landingEffect = null;

		lastBonus = 0;
	}


	private static void updateScene()
	{
		int p0[] = new int[4];

		switch (phase)
		{
		case PHASE_IDLE:
			if (needsRedraw)
			{
				needsRedraw = false;

				resetSwing();

				messagePage = 0;
				setMessage(39, messagePage, false);
			}

			updateSwing();

			// The message table holds two entries per page, so half its length is the page count.
			if (messagePage >= Config2.messageTable[39].length >> 1)
			{
				needsRedraw = true;
				phase = PHASE_CAMERA_PAN;
			}
			else
			{
				if (isKeyPressed(5))
				{
					resetMessage();

					// Advancing past the last page does not show a message; the next frame sees
					// the counter at the limit and moves to the camera pan.
					if(++messagePage < Config2.messageTable[39].length >> 1)
					{
						setMessage(39, messagePage, false);
					}
				}
			}
			break;

		case PHASE_CAMERA_PAN:
			if (needsRedraw)
			{
				needsRedraw = false;
			}

			updateSwing();

			// The three layers scroll at 1, 2 and 3 pixels per frame for parallax; bgX3 also
			// shifts the swing and car.
			bgX -= 1;
			bgX2 -= 2;
			bgX3 -= 3;

			sprites[35].layout.getRect(0, 0, p0, 0);

			// The pan stops once the far layer has scrolled the pivot to the horizontal middle of
			// the screen.
			if (bgX3 <= -(50 + p0[2] - (screenWidth >> 1)))
			{
				needsRedraw = true;
				phase = PHASE_COUNTDOWN;
			}
			break;

		case PHASE_COUNTDOWN:
			if (needsRedraw)
				needsRedraw = false;

			updateSwing();

			if (startDelay <= -1)
				startDelay += frameDelta;

			// Release the car with the swing's current velocity
			if (startDelay > -1 && (isKeyPressed(5) || isKeyPressed(18)))
			{
				// Launch velocity is the tangent of the circle: radius times angular speed (the
				// angle falls by swingSpeed), with -sin for x and cos for y, doubled and scaled by
				// fixedPi before the fixed-point shift, which would leave whole pixels otherwise.
				velocityX = GameCanvas.fromFixed(ropeLength * GameCanvas.fromFixed(swingSpeed) * GameCanvas.sin(GameCanvas.fromFixed(swingAngle)) / SIN_PERIOD * fixedPi) << 1;
				velocityY = -GameCanvas.fromFixed(ropeLength * GameCanvas.fromFixed(swingSpeed) * GameCanvas.cos(GameCanvas.fromFixed(swingAngle)) / SIN_PERIOD * fixedPi) << 1;

				// The integer offsets are converted to fixed point so the flight continues from
				// the exact swing position.
				flightX = GameCanvas.toFixed(offsetX);
				flightY = GameCanvas.toFixed(offsetY);

				needsRedraw = true;
				phase = PHASE_RACING;
			}
			break;

		case PHASE_RACING:
		{
			if (needsRedraw)
				needsRedraw = false;

			sprites[35].layout.getRect(0, 0, p0, 0);

			int h = sprites[61].getFrameHeight(Config2.carFrames[swingFrameBase]);
			// The landing line lies one car height above the pivot's offset, so the car's bottom
			// rests on the ground.
			int b = -p0[1] - h;

			if (offsetY < b)
			{
				flightX += GameCanvas.fromFixed(velocityX * frameDelta);
				flightY += GameCanvas.fromFixed(velocityY * frameDelta);

				velocityY += Config2.gravity;

				offsetX = GameCanvas.fromFixed(flightX);
				offsetY = GameCanvas.fromFixed(flightY);

				// Clamping keeps the car from sinking below the ground when a large step
				// overshoots it.
				if(offsetY > b) offsetY = b;
			}
			else
			{
				// Landed
				offsetY = b;
				velocityX = velocityY = 0;

				// The two effects are created only once per landing; they stay non-null until the
				// next resetSwing.
				if (landingAnimation == null)
				{
					landingAnimation = new Countdown(sprites[61].layout,
							50 + p0[2] - offsetX,
							163 + p0[1] + offsetY + h);
					landingAnimation.start(Config2.carFrames[swingFrameBase + 2], 1);
				}
				if (landingEffect == null)
				{
					landingEffect = new Countdown(sprites[61].layout,
							50 + p0[2] - offsetX,
							163 + p0[1] + offsetY + h);
					landingEffect.start(3, 1);
				}

				needsRedraw = true;
				phase = PHASE_CRASH;
				hitCount++;
				bonusTime = 0;

				int zone;

				int p1[] = new int[4];

				// Score by the target zone the car landed in
				for (zone = 0; zone < 4; zone++)
				{
					sprites[35].layout.getRect(2, zone, p1, 0);

					// The test treats each zone as centered on zero, with p1[0] being its negative
					// half width.
					if (-offsetX > 0 + p1[0] && -offsetX < 0 - p1[0])
					{
						lastBonus = (4 - zone) * 100;
						coins += lastBonus;
						break;
					}
				}

				playCue(1, -1, 1, 100, 0);
			}
		}
			break;

		case PHASE_CRASH:
			if (needsRedraw)
				needsRedraw = false;

			if (landingAnimation == null || landingAnimation.isDone())
			{
				// After the third landing the result is entered without waiting for a key.
				if(isKeyHeld(5) || isKeyHeld(18) || hitCount == 3)
				{
					needsRedraw = true;
					if (hitCount < 3) {
						randomizeSwing();
						resetSwing();
						updateSwing();
						phase = PHASE_COUNTDOWN;
					} else {
						active = true;
						updateRaceResult();
						phase = PHASE_RESULT;
					}
				}
			}
			else
			{
				landingAnimation.update();
				landingEffect.update();

				bonusTime += frameDelta;
			}
			break;

		case PHASE_RESULT:
			if (needsRedraw)
				needsRedraw = false;
			break;
		}

		drawScene();
	}


	private static void randomizeSwing()
	{
		roundTicks = 0;

		startAnglePercent = GameCanvas.random(100, 130);
		ropeLengthPercent  = GameCanvas.random(80, 110);
	}


	private static void updateSwing()
	{
		int dt = frameDelta;
		// The step is capped at an eighth of maxFrameTime so a long frame cannot fling the swing
		// past its limits in one update.
		if (dt > maxFrameTime >> 3)
			dt = maxFrameTime >> 3;

		// swingSpeed accumulates swingAcceleration each step and is then integrated into the angle,
		// giving a constant-acceleration swing.
		swingAngle -= GameCanvas.fromFixed((swingSpeed += swingAcceleration * dt) * dt);
		// Accelerate back towards the middle
		if (((swingAcceleration & 0x08000) ^ (GameCanvas.fromFixed(swingAngle) & 0x08000)) != 0)
			swingAcceleration = ~swingAcceleration + 1;

		// At the limit the angle is pinned to the maximum with the sign of the acceleration, and
		// the angular speed is dropped so the swing turns around.
		if (GameCanvas.abs(swingAngle) > GameCanvas.toFixed(Config2.maxSwingAngle)) {
			swingAngle = GameCanvas.toFixed(Config2.maxSwingAngle);
			if ((swingAcceleration & 0x08000) != 0) swingAngle = ~swingAngle + 1;
			swingSpeed = 0;
		}
		offsetX = GameCanvas.fromFixed(ropeLength * GameCanvas.cos(GameCanvas.fromFixed(swingAngle)));
		offsetY = GameCanvas.fromFixed(ropeLength * GameCanvas.sin(GameCanvas.fromFixed(swingAngle)));
	}


	public static void startRace(int time, int doubleSpeedEnd, int areaIndex, int index) {
		playCue(1, -1, 1, 100, 0);
	}


	private static void loadSound(String name, int loops)
	{
		Countdown.load(name, loops);
	}


	private static void initSoundSlots(int slot)
	{
		Countdown.init(slot);
	}


	private static void refreshSound()
	{
		Countdown.setVolume(soundEnabled ? 100 : 0);
	}


	private static void playCue(int type, int index, int loops, int volume, int flags)
	{
		// With sound turned off, no cue is played and currentTrack is not changed.
		if (!soundEnabled)
			return;

		if (type == 0)
		{
			boolean stopCurrent = true;
			if (currentTrack == index)
			{
				try {
					// When the requested track is already playing, it is left alone.
					if (Countdown.isPlaying(0))
						return;
					// Same track, no longer playing: start it again without stopping
					stopCurrent = false;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			if (stopCurrent)
			{
				Countdown.stopAll();
				currentTrack = -1;
			}
		}

		Countdown.play(type, index, loops, volume, flags);

		if(type == 0)
		{
			currentTrack = index;
		}
	}


	private static void stopCue()
	{
		Countdown.stopAll();

		currentTrack = -1;
	}


	/**
	 * Returns defaultHalfWidth while no cache is loaded.
	 */
	static final int roadHalfWidth(int segment)
	{
		if(boundaryProfile == null)
			return defaultHalfWidth;
		else
			return boundaryProfile[segment];
	}


	// Linear interpolation over a circular range of cells
	private static final void fillSegment(short[] segmentData, int from, int to, int value, int endValue)
	{
		int dx = to - from;
		if (dx < 0)
			dx += segmentCount;
		int i = from;
		int xx = endValue - value;
		for (int x = 0; x < dx; x++)
		{
			// Values step from value toward endValue, and endValue itself is never written.
			segmentData[i] = (short) (value + x * xx / dx);
			i++;
			if (i >= segmentCount) i = 0;
		}
	}


	GameScreen(Object midlet, Object display)
	{
		super(midlet, display);

		enterScene(1);

		previousScene = -1;
		returnSceneId = -1;
		returnState = -1;
		fadeTimer = 0;
	}


	private void updateFrame()
	{
		if (isPaused) return;

		enterFlag = backtracked;
		backtracked = false;

		if (soundEnabled)
			Countdown.updateSounds();
	}


	private static void onSceneStart(int sceneId)
	{
		switch (sceneId)
		{
		case 7:
		case 22:
			return;
		case 10:
		case 13:
		case 14:
		case 25:
		case 37:
		case 67:
			return;
		case 12:
			return;
		case 26:
			playCue(1, 2, 1, 100, 0);
			return;
		case 69:
			sceneTimer = 0;
			break;
		case 70:
			return;
		case 75:
			return;
		default:
			break;
		}
	}


	private static void enterScene(int sceneId)
	{
		// The wait text is drawn before scene setup, because loading may block for a while.
		if (sceneId == 23)
		{
			graphics.setColor(0xffffff);
			clipAndFill(0, 0, screenWidth, screenHeight);
			fonts[0].setPalette(0);
			fonts[0].drawString(graphics, "please wait...", screenWidth >> 1, screenHeight >> 1, 3);
		}

		onSceneStart(sceneId);

		// The current scene is kept in previousScene so restartScene can go back to it.
		previousScene = currentScene;
		confirmClick = true;
		currentScene = sceneId;

		fadeTimer = 0;
		needsRedraw = true;
		backtracked = true;

		scrollTop = 0;
		visibleRows = 0;
		canConfirm = true;

		if (sceneId == 15)
		{
			menuCursors[menuDepth] = 0;
		}

		GameCanvas.clearKeys();
	}


	private static void enterSceneWithReturn(int sceneId, int returnScene)
	{
		enterScene(sceneId);
		returnSceneId = returnScene;
	}


	private static void returnToScene()
	{
		enterScene(returnSceneId);
	}


	private static void restartScene()
	{
		enterScene(previousScene);
	}


	private static void drawText(String text, int id, int tx, int ty, int anchor)
	{
		fonts[id].drawString(graphics, text, tx, ty + 1, anchor);
	}


	private static void drawTextWrapped(String text, int id, int tx, int ty, int w, int h, int anchor, boolean convertEnterCode)
	{
		short lines[] = fonts[id].layout.wrapText(text, w);
		fonts[id].layout.drawWrapped(graphics, text, lines, tx, ty, 0, h, anchor);
	}


	private static int measureTextWidth(String text, int id)
	{
		fonts[id].layout.measure(text);
		return TextRange.width();
	}


	private static int measureTextHeight(String text, int id)
	{
		fonts[id].layout.measure(text);
		return TextRange.height();
	}


	/**
	 * The fields must be read in exactly this order because the record is a sequential stream.
	 * Several values are scaled by the level percentage in levelData[..][1], and time values are
	 * converted from milliseconds to fixed-point seconds.
	 */
	static final void loadCarData(int recordId, Actor car)
	{
		try
		{
			GameCanvas.selectEntry(recordId);

			car.mass = GameCanvas.toFixed(GameCanvas.readInt());
			GameCanvas.readInt();
			car.grip = GameCanvas.byteToFixed(GameCanvas.readByte() & 0xFF);
			car.fuelCapacity = GameCanvas.toFixed(GameCanvas.readInt()) / 1000;
			car.fuelUse = GameCanvas.toFixed(GameCanvas.readInt()) / 1000;
			car.topSpeed = kmhToSpeed(readSignedShort());
			car.accel = readSignedShort();
			car.durability = readSignedShort() * levelData[areaIndex][eventIndex][1] / 100;
			car.brakeForce = readSignedShort();
			car.armor = readSignedShort() * levelData[areaIndex][eventIndex][1] / 100;
			car.shiftTime = GameCanvas.toFixed(readSignedShort()) / 1000;
			car.damage = readSignedShort() * levelData[areaIndex][eventIndex][1] / 100;
			car.reverseSpeed = kmhToSpeed(readSignedShort());
			car.reverseShiftTime = GameCanvas.toFixed(readSignedShort()) / 1000;
			car.ramDamage = readSignedShort() * levelData[areaIndex][eventIndex][1] / 100;
			car.boostTime = GameCanvas.toFixed(readSignedShort()) / 1000 * levelData[areaIndex][eventIndex][1] / 100;
			car.boostCount = readSignedShort();
			car.boostPower = readSignedShort() * levelData[areaIndex][eventIndex][1] / 100;
			car.boostDuration = GameCanvas.toFixed(readSignedShort()) / 1000 * levelData[areaIndex][eventIndex][1] / 100;
			car.steering = readSignedShort();
			car.turnSpeed = kmhToSpeed(readSignedShort());
			car.driftSpeed = kmhToSpeed(readSignedShort());
			car.launchSpeed = kmhToSpeed(GameCanvas.readInt());
			car.nitroSpeed = kmhToSpeed(GameCanvas.readInt());
			car.jumpSpeed = kmhToSpeed(GameCanvas.readInt());

			GameCanvas.readInt();

			int count = GameCanvas.readByte() & 0xFF;
			// Index 0 is always zero so gear 1 maps to the first stored value.
			car.gearSpeeds = new int[count + 1];
			car.gearSpeeds[0] = 0;
			for (int i2 = 0; i2 < count; i2++)
			{
				int value = GameCanvas.readInt();
				car.gearSpeeds[i2 + 1] = kmhToSpeed(value);
			}

			count = GameCanvas.readByte() & 0xFF;
			car.gearTimes = new int[count + 1];
			car.gearTimes[0] = 0;
			for (int i2 = 0; i2 < count; i2++)
			{
				int value = GameCanvas.readInt();
				car.gearTimes[i2 + 1] = GameCanvas.toFixed(value) / 1000;
			}

			// On these race kinds the fuel tank is halved and consumption is multiplied by four.
			if (raceKind == 4 || raceKind == 9)
			{
				car.fuelCapacity >>= 1;
				car.fuelUse <<= 2;
			}

			car.stats = new int[12];
			car.stats[0] = GameCanvas.readByte() & 0xFF;
			car.stats[1] = GameCanvas.readByte() & 0xFF;
			car.stats[2] = GameCanvas.readByte() & 0xFF;
			car.stats[3] = GameCanvas.readByte() & 0xFF;
			car.stats[4] = GameCanvas.readByte() & 0xFF;
			car.stats[5] = GameCanvas.readByte() & 0xFF;
			car.stats[6] = GameCanvas.readByte() & 0xFF;
			car.stats[7] = GameCanvas.readByte() & 0xFF;
			car.stats[8] = GameCanvas.readByte() & 0xFF;
			car.stats[9] = GameCanvas.readByte() & 0xFF;
			car.stats[10] = GameCanvas.readByte() & 0xFF;
			// The last stat is stored divided by ten.
			car.stats[11] = (GameCanvas.readByte() & 0xFF) * 10;

			// The shared part table is only read for the first variant, otherwise skipped
			if (car.variant == 0)
			{
				Actor.partData = new byte[11][];
				for (int i2 = 0; i2 < 11; i2++)
				{
					int len = GameCanvas.readByte() & 0xFF;
					Actor.partData[i2] = new byte[len * 3];

					if (len > 0)
						GameCanvas.readBytes(Actor.partData[i2], 0, len * 3);
				}
			}
			else
			{
				for (int i2 = 0; i2 < 11; i2++)
				{
					int len = GameCanvas.readByte() & 0xFF;
					GameCanvas.skipBytes(len * 3);
				}
			}

			car.reset(0, 0, 0, 0, 0, 0);
		}
		catch (Exception e2)
		{
		}
	}


	private static void disposeFont(int id)
	{
		fonts[id].release();
	}


	private static void loadFont(int sprIndex, int id)
	{
		// A font that is already loaded is kept, so the same slot is never loaded twice.
		if (fonts[id] != null) return;

		fonts[id] = new Sprite();

		fonts[id].load(GameCanvas.loadEntry(sprIndex), 0);
		fonts[id].layout.setCharMap(fontData[id]);

		fonts[id].layout.setSpaceWidth(fontWidths[id][0]);
		fonts[id].layout.setCharSpacing(fontWidths[id][1]);
		fonts[id].layout.setLineSpacing(fontWidths[id][2]);
		fonts[id].layout.setLineHeight(fontWidths[id][3]);
	}


	// Builds one 2-pixel-high, mirrored road strip per width from 22 to 518
	private static void buildRoadImages(int[] pixels, Image[] stripImages, int originX, int originY, int areaWidth, int areaHeight, int depth, int roadWidth)
	{
		int i = 0;

		// Widths step by 8, giving 63 strips, so stripImages must hold at least 63 images.
		for (int stripWidth = 22; stripWidth <= 518; stripWidth += 8)
		{
			int add = 0;
			int areaFogColor = Config2.fogColors[areaIndex];
			int fogOpacity = 0;

			// Widths of 220 and above darken by up to 128 and take fog from the area's color.
			// Widths of 200 and below brighten by up to 64 toward the bottom. The band in between
			// is left unchanged.
			if (stripWidth >= 220)
			{
				add = -((stripWidth - 220 << 7) / 298);
				fogOpacity = (stripWidth - 220 << Config2.fogShifts[areaIndex]) / 298;
			}
			else if (stripWidth <= 200)
			{
				add = (stripWidth - 200 << 6) / -178;
			}

			// The texture row depends on distance (inverse width) and wraps at 16 rows. The
			// horizontal step is in 8.8 fixed point, so 256 texels span the width.
			int texRow = 256000 / stripWidth * 15 / depth % 16;
			int step = 32768 / stripWidth;

			for (int y = 0; y < 2; y++)
			{
				int row;
				for (row = texRow + y; row >= 16; row -= 16) {}
				int textureOffset = row * 64 << 8;
				int baseOffset = y * stripWidth;

				for (int x = 0; x < stripWidth >> 1; x++)
				{
					int color = pixels[textureOffset >> 8];
					// Neighbors are blended only inside a 64-texel row, so the last texel of a row
					// is never mixed with the next row.
					if (((textureOffset >> 8) + 1) % 64 != 0)
						color = blendColor(pixels[(textureOffset >> 8) + 1], color, textureOffset & 0xff);

					int red = (color >> 16 & 0xFF) + add;
					int green = (color >> 8 & 0xFF) + add;
					int blue = (color & 0xFF) + add;

					if (red < 0) red = 0;
					else if (red > 255) red = 255;

					if (green < 0) green = 0;
					else if (green > 255) green = 255;

					if (blue < 0) blue = 0;
					else if (blue > 255) blue = 255;

					int finalColor = blendColor(areaFogColor, 0xFF000000 + (red << 16) + (green << 8) + blue, fogOpacity);

					// Only the left half is sampled and then mirrored, so both road edges match.
					pixelBuffer[baseOffset + x] = finalColor;
					pixelBuffer[baseOffset + (stripWidth - x - 1)] = finalColor;

					textureOffset += step;
				}
			}

			stripImages[i++] = Image.createRGBImage(pixelBuffer, stripWidth, 2, false);
		}
	}


	// Mixes two opaque colors; factor 256 gives color1, 0 gives color2
	private static int blendColor(int color1, int color2, int factor)
	{
		int bit = 0xFF0000;
		int final_color = 0xFF000000;

		if (factor <= 0) return color2;
		if (factor >= 256) return color1;

		for (; bit > 0; bit >>= 8)
		{
			// Each channel is weighted in place and masked back to its own byte. Alpha is always
			// opaque.
			final_color |= (color1 & bit) * factor + (color2 & bit) * (256 - factor) >> 8 & bit;
		}

		return final_color;
	}


	private static void loadTileLayer(int sprIndex, boolean precache)
	{
		Sprite spr = new Sprite();
		spr.load(GameCanvas.loadEntry(sprIndex), 0);
		// When this is set, every palette's images are built and the source data is released, so
		// they cannot be rebuilt afterwards.
		if (precache)
		{
			for (int i = 0; i < spr.layout.paletteCount; i++)
			{
				spr.prepare(i, 0, -1, -1);
			}
			spr.layout.releaseSource();
		}
		sprites[sprIndex] = spr;
	}


	private static void unloadTileLayer(int sprIndex)
	{
		if (sprites[sprIndex] != null)
		{
			sprites[sprIndex].release();
		}
		sprites[sprIndex] = null;
	}


	private static void prepareFontPalette(int font, int palette)
	{
		fonts[font].setPalette(palette);
		fonts[font].prepare(palette, 0, -1, -1);
	}


     /**
 * Releases all transient resources.
 */
		 private static void releaseResources() {
        // Reset the countdown state and prepare it for the current area before anything below is
        // nulled, because this reads areaIndex and Config2.areaIds while the level is still set
        // up.
        Countdown.setState( 0 );
        Countdown.prepare( Config2.areaIds[ GameScreen.areaIndex ] );
        // free scratch buffers
        GameScreen.itemCounts = GameScreen.itemX = GameScreen.itemY = GameScreen.gearTable = GameScreen.cooldowns = GameScreen.checkpoints = GameScreen.choiceSizes = GameScreen.bestScores = GameScreen.laneOffsetA = GameScreen.clipBottoms = GameScreen.laneOffsetC = GameScreen.cameraState = null;
        GameScreen.laneSpeeds = null;
        GameScreen.distances = null;
        if ( GameScreen.rowActors != null ) {
            int i = 0;
            while ( i < GameScreen.rowActors.length )
                GameScreen.rowActors[ i++ ] = null;
            GameScreen.rowActors = null;
        }
        GameScreen.hudValueD = GameScreen.hudValueE = GameScreen.hudValueF = null;
        // free back buffer and graphics context
        GameScreen.backBuffer = null;
        GameScreen.bufferGraphics = null;
        GameScreen.textBuffer = null;
        // free track geometry arrays
        GameScreen.segmentLengths = GameScreen.segmentCurves = null;
        GameScreen.segmentFlags = null;
        GameScreen.gridData = GameScreen.colorMap = GameScreen.levelTable = null;
        GameScreen.segmentLenA = GameScreen.segmentLenB = null;
        GameScreen.segmentFlags2 = null;
        GameScreen.segmentKind = null;
        if ( GameScreen.segmentData != null ) {
            int i = 0;
            while ( i < GameScreen.segmentData.length )
                GameScreen.segmentData[ i++ ] = null;
            GameScreen.segmentData = null;
        }
        if ( GameScreen.altSlotPairs != null ) {
            int i = 0;
            while ( i < GameScreen.altSlotPairs.length )
                GameScreen.altSlotPairs[ i++ ] = null;
            GameScreen.altSlotPairs = null;
        }
        // free shared sprites
        if ( GameScreen.sprites[ 20 ] != null )
            GameScreen.sprites[ 20 ].release();
        GameScreen.sprites[ 20 ] = null;
        if ( GameScreen.sprites[ 27 ] != null )
            GameScreen.sprites[ 27 ].release();
        GameScreen.sprites[ 27 ] = null;
        if ( GameScreen.sprites[ 23 ] != null )
            GameScreen.sprites[ 23 ].release();
        GameScreen.sprites[ 23 ] = null;
        if ( GameScreen.sprites[ 25 ] != null )
            GameScreen.sprites[ 25 ].release();
        GameScreen.sprites[ 25 ] = null;
        if ( GameScreen.sprites[ 22 ] != null )
            GameScreen.sprites[ 22 ].release();
        GameScreen.sprites[ 22 ] = null;
        if ( GameScreen.hudSprite != null )
            GameScreen.hudSprite = null;
        // The pool array itself is kept and only its entries are released and cleared, unlike the
        // other arrays that are dropped whole.
        if ( GameScreen.entityPool != null ) {
            int i = 0;
            while ( i < GameScreen.entityPool.length ) {
                if ( GameScreen.entityPool[ i ] != null )
                    GameScreen.entityPool[ i ].release();
                GameScreen.entityPool[ i++ ] = null;
            }
        }
        // free per-cell object arrays
        GameScreen.objectSegment = null;
        GameScreen.objectOffset = null;
        GameScreen.objectState = null;
        GameScreen.cellObjects = null;
        GameScreen.auxBytesA = GameScreen.auxBytesB = null;
        GameScreen.cellFlags = null;
        if ( GameScreen.roadImages != null ) {
            int i = 0;
            while ( i < GameScreen.roadImages.length ) {
                if ( GameScreen.roadImages[ i ] != null ) {
                    int j = 0;
                    while ( j < GameScreen.roadImages[ i ].length )
                        GameScreen.roadImages[ i ][ j++ ] = null;
                }
                GameScreen.roadImages[ i++ ] = null;
            }
            GameScreen.roadImages = null;
        }
        GameScreen.objectCounts = null;
        GameScreen.layerRows = null;
        if ( GameScreen.layerGrid != null ) {
            int i = 0;
            while ( i < GameScreen.layerGrid.length ) {
                if ( GameScreen.layerGrid[ i ] != null ) {
                    int j = 0;
                    while ( j < GameScreen.layerGrid[ i ].length )
                        GameScreen.layerGrid[ i ][ j++ ] = null;
                    GameScreen.layerGrid[ i ] = null;
                }
                i++;
            }
            GameScreen.layerGrid = null;
        }
        // The layer ids are read from fields here, so selectedCarSprite, panoramaSprite and scrollY
        // must still hold their values when this runs.
        GameScreen.unloadTileLayer( GameScreen.selectedCarSprite );
        GameScreen.unloadTileLayer( 43 );
        GameScreen.unloadTileLayer( 42 );
        GameScreen.targetCountdown = null;
        GameScreen.unloadTileLayer( 34 );
        // free the layers loaded for the current area and car
        if ( GameScreen.areaIndex >= 0 && GameScreen.eventIndex >= 0 ) {
            int i = 0;
            while ( i < GameScreen.opponentCounts[ GameScreen.areaIndex ][ GameScreen.eventIndex ] ) {
                // opponentEntries holds a pair per opponent, and the odd slot of each pair is the layer id.
                // For example, opponentCounts of 3 unloads the ids at indices 1, 3 and 5.
                GameScreen.unloadTileLayer( GameScreen.opponentEntries[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ ( i << 1 ) + 1 ] );
                i++;
            }
            // The level kind in levelData[..][..][0] decides which extra layers were loaded. Kinds
            // 4 and 9 use layer 20.
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 4
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 9 )
                GameScreen.unloadTileLayer( 20 );
            // Kind 3 appears here and again in the list for layer 22, so it unloads layers 27, 23
            // and 22.
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 5
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 3 ) {
                GameScreen.unloadTileLayer( 27 );
                GameScreen.unloadTileLayer( 23 );
            }
            // Kinds 15, 10, 5 and 3 all unload layer 23, so adding a kind that shares it means
            // adding it to these lists.
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 15 ) {
                GameScreen.unloadTileLayer( 25 );
                GameScreen.unloadTileLayer( 23 );
            }
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 10 )
                GameScreen.unloadTileLayer( 23 );
            // Layer 22 goes with kinds 0, 1, 3, 4, 5, 9 and 15. It is the union of the kinds above
            // plus 0 and 1, but excludes 10.
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 0
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 1
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 3
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 4
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 5
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 9
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.eventIndex ][ 0 ] == 15 )
                GameScreen.unloadTileLayer( 22 );
        }
        GameScreen.unloadTileLayer( 19 );
        GameScreen.unloadTileLayer( 32 );
        GameScreen.countdownWidget = null;
        GameScreen.hudSprite = null;
        GameScreen.cursorSprite = null;
        GameScreen.unloadTileLayer( 35 );
        GameScreen.unloadTileLayer( 61 );
        GameScreen.unloadTileLayer( 36 );
        // Layer 6 is unloaded twice in a row, so unloadTileLayer must tolerate an id that is
        // already unloaded.
        GameScreen.unloadTileLayer( 6 );
        GameScreen.unloadTileLayer( 6 );
        GameScreen.landingAnimation = null;
        GameScreen.landingEffect = null;
        GameScreen.unloadTileLayer( GameScreen.panoramaSprite );
        GameScreen.unloadTileLayer( GameScreen.scrollY );
        // free per-actor shared data
        Actor.frameCache = null;
        Actor.offsetCache = null;
        // Only non-null actors are released. The array stays allocated with every slot null.
        if ( GameScreen.actors != null ) {
            int i = 0;
            while ( i < GameScreen.actors.length ) {
                if ( GameScreen.actors[ i ] != null ) {
                    GameScreen.actors[ i ].release();
                    GameScreen.actors[ i ] = null;
                }
                i++;
            }
        }
        if ( GameScreen.player != null ) {
            GameScreen.player.release();
            GameScreen.player = null;
        }
        if ( GameScreen.rowCache != null ) {
            int i = 0;
            while ( i < GameScreen.rowCache.length )
                GameScreen.rowCache[ i++ ] = null;
            GameScreen.rowCache = null;
        }
        if ( GameScreen.scaledImages != null ) {
            int i = 0;
            while ( i < GameScreen.scaledImages.length ) {
                if ( GameScreen.scaledImages[ i ] != null ) {
                    int j = 0;
                    while ( j < GameScreen.scaledImages[ i ].length )
                        GameScreen.scaledImages[ i ][ j++ ] = null;
                    GameScreen.scaledImages[ i ] = null;
                }
                i++;
            }
            GameScreen.scaledImages = null;
        }
        if ( GameScreen.columnCache != null ) {
            int i = 0;
            while ( i < GameScreen.columnCache.length )
                GameScreen.columnCache[ i++ ] = null;
            GameScreen.columnCache = null;
        }
        GameScreen.layerWidths = null;
        GameScreen.layerFlags = null;
        GameScreen.layerColors = null;
        Actor.speedShares = null;
        // freeCells runs only when raceKind is exactly 5. Any other value leaves whatever it
        // frees in place.
        if ( GameScreen.raceKind == 5 ) {
            GameScreen.freeCells();
        }
        // The base class shared resources are freed last, after every field of this class.
        GameCanvas.collectGarbage();
    }


    /**
 * Maps the distance from the centre to a discrete band index, using half
 * the view width as the reference.
 *
 * @param distance  signed distance from the centre in pixels
 * @return          band index: 0=far edge, 1=medium-far, 3=medium-near, 5=close to centre
 */
		public static int distanceBand(final int distance) {
        // The bands use half the view width. For example, a view width of 240 gives a half width
        // of 120, and the thresholds become 85, 51 and 17 pixels from integer division of 600/7,
        // 360/7 and 120/7.
        final int halfRoad = Layout.viewWidth >> 1;
        // Thresholds are checked from widest to narrowest, so a distance exactly on a boundary
        // falls into the outer band.
        if (Math.abs(distance) >= (halfRoad * 5) / 7) return 0;  // far edge: dist >= 5/7 hW
        if (Math.abs(distance) >= (halfRoad * 3) / 7) return 1;  // medium-far: dist >= 3/7 hW
        // Values 2 and 4 are never returned. With a view width below 14, halfRoad/7 is 0 and any
        // distance, including zero, returns 3 or lower.
        if (Math.abs(distance) >= halfRoad       / 7) return 3;  // medium-near: dist >= 1/7 hW
        return 5;                                                 // close to the centre
    }


    /**
     * Draws the in-race overlay. Each part is redrawn only when its bit in dirtyFlags is set: 1
     * lap, 2 rank, 32 speed, 256 gear, 512 clock, 1024 gauge, 2048 boost bar, 16384 rank frame,
     * 32768 static labels. A part clears its own bit once drawn, except 32768 and 512, which are
     * cleared together at the end.
     */
    private static void drawHud(){
        // mask starts at 63, which still includes bit 32 needed by the speedometer check. A full
        // redraw raises it to 127.
        int mask = 63;                    setCameraOrigin(0, 0);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The speed readout refreshes every fourth tick and the clock every tenth tick. This keeps
        // the HUD from redrawing text on every frame.
        if(GameCanvas.frameCounter % 4 == 0 && !suppressTimer){
            dirtyFlags |= 32;
        }
        dirtyFlags |= 8;

        if(GameCanvas.frameCounter % 10 == 0) {
            dirtyFlags |= 512;
        }

        // After a full repaint the backgrounds are filled and every HUD part is marked dirty, so
        // the whole overlay is rebuilt on this one pass.
        if(needsRedraw){
            mask = 127;

            graphics.setColor(roadColor);
            clipAndFill(0, 0, viewportWidth, Layout.viewTop);

            graphics.setColor(panelColor);
            clipAndFill(0, horizon, viewportWidth, screenHeight - horizon);

            dirtyFlags |= 1024;
            dirtyFlags |= 1;
            dirtyFlags |= 16384;
            dirtyFlags |= 32768;
            dirtyFlags |= 2048;
            dirtyFlags |= 512;
            dirtyFlags |= 32;
            dirtyFlags |= 256;
            dirtyFlags |= 2;
            needsRedraw = false;
        }

        int[] offsets = new int[4];

            fonts[0].setPalette(0);

        if(currentScene != 75 && raceKind != 0){
            if(raceKind == 15){

                    int panelFrame = 0;
                int textId = 0;
                Sprite sprite = hudSprite;

                if(opponentEntries[areaIndex][eventIndex][0] == 9){
                        panelFrame = 24;
                    textId = 56;
                    sprite = sprites[25];
                }

                int trackHeight = sprites[23].getFrameHeight(0);

                sprites[23].drawFrame(graphics, 0, 31, 90);

                int rivalY;
                // After the final lap the marker is pinned at the top, and before lap 1 at the
                // bottom. This keeps the progress formula within the height of the track sprite.
                if (actors[actors.length - player.rank - 1].lap > raceLaps) {
                    rivalY = 90;
                } else if (actors[actors.length - player.rank - 1].lap > 0) {
                    // The rival is the actor at index length - rank - 1 in the actors array. Its
                    // marker rises from the bottom of the track sprite toward y 90 in proportion
                    // to overall race progress. For example, with segmentCount 10, raceLaps 3, a
                    // height of 60 and lap 2, segment 5, the marker sits at 60 + 90 - 15 * 60 / 30
                    // = 120.
                    rivalY = trackHeight + 90 - (actors[actors.length - player.rank - 1].segment + (actors[actors.length - player.rank - 1].lap - 1) * segmentCount) * trackHeight / (segmentCount * raceLaps);
                } else {
                    rivalY = trackHeight + 90;
                }
                sprite.drawFrame(graphics, 0, 31, rivalY);

                    sprites[23].drawFrame(graphics, 2, 31, rivalY);

                    int playerY;
                    if (player.lap > raceLaps) {
                        playerY = 90;
                    } else {
                        if (player.lap > 0) {
                            playerY = trackHeight + 90 - (player.segment + (player.lap - 1) * segmentCount) * trackHeight / (segmentCount * raceLaps);
                        } else {
                            playerY = trackHeight + 90;
                        }
                    }
                sprites[23].drawFrame(graphics, 1, 31, playerY);

                if((dirtyFlags & 32768) != 0){
                    sprites[10].layout.getRect(panelFrame, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, panelFrame, Layout.duelPanelX, 20);
                    drawText(GameCanvas.getText(textId), 0, Layout.duelPanelX + offsets[0], 20 + offsets[1], 17);
                }
            }else if(raceKind == 1){
                            if(!suppressTimer){
                    if((dirtyFlags & 32768) != 0){
                        sprites[10].layout.getRect(22, 0, offsets, 0);
                        sprites[10].drawFrame(graphics, 22, Layout.distancePanelX, 10);
                        drawText(GameCanvas.getText(45), 0, Layout.distancePanelX + offsets[0], 10 + offsets[1], 17);
                        sprites[10].layout.getRect(22, 1, offsets, 0);
                        drawText(GameCanvas.getText(126 + langOffset), 0, Layout.distancePanelX + offsets[0], 10 + offsets[1], 20);
                    }

                    int segStart = eventGoals[areaIndex][eventIndex][goalIndex * 3];
                    int segEnd = eventGoals[areaIndex][eventIndex][goalIndex * 3 + 1];
                    // The target lies segStart + segEnd segments from the start of the race. The
                    // player's absolute position is segment + lap * segmentCount. The result is
                    // clamped at zero below once the player passes the target.
                    int remaining = segStart + segEnd - (player.segment + player.lap * segmentCount);
                    // player.segOffset counts 1024 sub-units per segment, so it lowers the
                    // distance by up to one segment's 10 units. The next line scales by 10000 /
                    // 10936. For example, 1000 becomes 914.
                    int meters = (remaining * 10) - (player.segOffset * 10 / 1024);
                    meters = (meters * 10000) / 10936;
                    if(meters < 0) meters = 0;

                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(meters);
                    textBuffer.append(" ");
                    textBuffer.append(GameCanvas.getText(33));

                    sprites[10].layout.getRect(22, 1, offsets, 0);
                    if((dirtyFlags & 32) != 0){
                        graphics.setColor(9619518);
                        clipAndFill(Layout.distancePanelX + offsets[0] + offsets[2] - 34, 10 + offsets[1], 34, 10);
                        drawText(textBuffer.toString(), 0, Layout.distancePanelX + offsets[0] + offsets[2], 10 + offsets[1], 24);
                    }
                } else {
                    sprites[10].layout.getRect(24, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, 24, Layout.countPanelX, 80);

                    int remainingNow = jumpDistance;
                    int lapsTotal = eventGoals[areaIndex][eventIndex][goalIndex * 3 + 2];

                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(remainingNow);
                    drawText(textBuffer.toString(), 0, Layout.countPanelX + offsets[0], 80 + offsets[1], 24);

                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append("/");
                    textBuffer.append(lapsTotal);
                    drawText(textBuffer.toString(), 0, Layout.countPanelX + offsets[0], 80 + offsets[1], 20);
                }
                        } else if(raceKind == 3 || raceKind == 5){
                if((dirtyFlags & 32768) != 0){
                    sprites[10].layout.getRect(23, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, 23, Layout.timerPanelX, 20);
                    drawText(GameCanvas.getText(46), 0, Layout.timerPanelX + offsets[0], 20 + offsets[1], 17);
                }

                sprites[10].layout.getRect(23, 1, offsets, 0);
                if((dirtyFlags & 32768) != 0){
                    drawText(GameCanvas.getText(133 + langOffset), 0, Layout.timerPanelX + offsets[0], 20 + offsets[1], 20);
                }

                if((dirtyFlags & 512) != 0){
                    graphics.setColor(9619518);
                    graphics.fillRect(Layout.timerPanelX + 25, 20 + offsets[1], 55, 10);
                    int savedPalette = fonts[0].getPalette();
                    // Once five seconds have passed, the palette goes back to 0. The palette saved
                    // before this is restored after the digits are drawn.
                    if(elapsedTicks >= GameCanvas.toFixed(5)){
                        fonts[0].setPalette(0);
                    }
                    int elapsed = elapsedTicks;
                                        int textX = Layout.timerPanelX + offsets[0] + offsets[2];
                                        int textY = 20 + offsets[1];
                    int gap = 4;
                    int digitWidth = 8;
                    int rowY = textY;
                    int colX = textX;
                    rowY++;
                    // elapsedTicks is fixed point with Config.fixedShift fraction bits. Minutes
                    // and seconds come from its integer part. Hundredths come from scaling by 100
                    // before the shift, so the fraction is not lost.
                    int minutes = (elapsed >> Config.fixedShift) / 60;
                    int seconds = (elapsed >> Config.fixedShift) % 60;
                    int hundredths = (elapsed * 100 >> Config.fixedShift) % 100;

                    // Draw the elapsed time as mm:ss:hh, right-aligned to the panel
                    colX -= 56;
                    fonts[0].layout.drawNumber(graphics, minutes / 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    fonts[0].layout.drawNumber(graphics, minutes % 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    drawText(":", 0, colX, rowY, 20);
                    colX += gap;
                    fonts[0].layout.drawNumber(graphics, seconds / 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    fonts[0].layout.drawNumber(graphics, seconds % 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    drawText(":", 0, colX, rowY, 20);
                    colX += gap;
                    fonts[0].layout.drawNumber(graphics, hundredths / 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    fonts[0].layout.drawNumber(graphics, hundredths % 10, 10, 1, colX, rowY, 20, false);
                    fonts[0].setPalette(savedPalette);
                }
            }else if(raceKind == 4 || raceKind == 9){

                if((dirtyFlags & 32768) != 0){
                    sprites[10].layout.getRect(22, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, 22, Layout.goalPanelX, 20);
                    if(raceKind == 9){
                        drawText(GameCanvas.getText(51), 0, Layout.goalPanelX + offsets[0], 20 + offsets[1], 17);
                    }else{
                        drawText(GameCanvas.getText(47), 0, Layout.goalPanelX + offsets[0], 20 + offsets[1], 17);
                    }
                }

                int cursorLap = raceDistance / 1024;
                short lapCount = levelData[areaIndex][eventIndex][13];

                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(cursorLap);
                textBuffer.append("/");
                textBuffer.append(lapCount);

                sprites[10].layout.getRect(22, 1, offsets, 0);
                if((dirtyFlags & 32768) != 0){
                    drawText(GameCanvas.getText(22), 0, Layout.goalPanelX + offsets[0], 20 + offsets[1], 20);
                }
                graphics.setColor(9619518);
                graphics.fillRect(Layout.goalPanelX + 25, 20 + offsets[1], 55, 10);
                drawText(textBuffer.toString(), 0, Layout.goalPanelX + offsets[0] + offsets[2], 20 + offsets[1], 24);

                        } else if(raceKind == 14){
                            if((dirtyFlags & 32768) != 0){
                    sprites[10].layout.getRect(21, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, 21, Layout.scorePanelX, 20);
                    drawText(GameCanvas.getText(55), 0, Layout.scorePanelX + offsets[0], 20 + offsets[1], 17);
                            }

                int earned = timeLeft >> Config.fixedShift;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(earned);
                textBuffer.append(GameCanvas.getText(34));

                sprites[10].layout.getRect(21, 1, offsets, 0);
                if((dirtyFlags & 32768) != 0){
                    drawText(GameCanvas.getText(40), 0, Layout.scorePanelX + offsets[0], 20 + offsets[1], 20);
                }
                if((dirtyFlags & 512) != 0){
                    graphics.setColor(9619518);
                    graphics.fillRect(Layout.scorePanelX + 25, 20 + offsets[1], 55, 10);
                    drawText(textBuffer.toString(), 0, Layout.scorePanelX + offsets[0] + offsets[2], 20 + offsets[1], 24);
                }
                        } else if(raceKind == 10){

                            if((dirtyFlags & 32768) != 0){
                                sprites[10].layout.getRect(20, 0, offsets, 0);
                                sprites[10].drawFrame(graphics, 20, Layout.checkpointPanelX, 7);
                                drawText(GameCanvas.getText(52), 0, Layout.checkpointPanelX + offsets[0], 7 + offsets[1], 17);
                            }

                            textBuffer.delete(0, textBuffer.length());
                            textBuffer.append(GameCanvas.fromFixed(timeLeft));
                            textBuffer.append(" ");
                            textBuffer.append(GameCanvas.getText(34));

                            sprites[10].layout.getRect(20, 1, offsets, 0);
                            drawText(GameCanvas.getText(40), 0, Layout.checkpointPanelX + offsets[0], 7 + offsets[1], 20);
                            // Redrawn every frame, the value's row is cleared first, as the other panels clear theirs.
                            graphics.setColor(9619518);
                            graphics.fillRect(Layout.checkpointPanelX + 25, 7 + offsets[1], 55, 10);
                            drawText(textBuffer.toString(), 0, Layout.checkpointPanelX + offsets[0] + offsets[2], 7 + offsets[1], 24);

                            int trackHeight = sprites[23].getFrameHeight(0);

                            // Draw the track sprite
                            sprites[23].drawFrame(graphics, 0, 31, 90);
                            for(int i=0; i<opponentCounts[areaIndex][eventIndex]; i++){
                                int carY = trackHeight + 90 - (actors[i].segment + (actors[i].lap - 1) * segmentCount) * trackHeight / (segmentCount * raceLaps);
                                sprites[23].drawFrame(graphics, 3, 31, carY);
                            }

                            // Draw the player car
                            int playerY;
                            if(player.lap > raceLaps){
                                playerY = 90;
                            }else{
                                if(player.lap > 0){
                                    playerY = trackHeight + 90 - (player.segment + (player.lap - 1) * segmentCount) * trackHeight / (segmentCount * raceLaps);
                                }else{
                                    playerY = trackHeight + 90;
                                }
                            }
                            sprites[23].drawFrame(graphics, 1, 31, playerY);

                        }
        }

        // Draw lap
        int playerLevel;
        // Lap 0 is shown as 1, and laps past raceLaps are capped. This keeps the lap digit within
        // range of the counter sprite.
        if((playerLevel = player.lap) == 0){
            playerLevel = 1;
        }else{
            if(player.lap > raceLaps){
                playerLevel = raceLaps;
            }
        }

        // The rank slot is repainted only when the shown rank changes.
        if(shownRank != player.rank + 1){
            dirtyFlags |= 2;
            shownRank = player.rank + 1;
        }
        int length = actors.length;
        if(raceKind == 0){
            if((dirtyFlags & 16384) != 0){
                sprites[22].drawFrame(graphics, 2, 3, 6);
                sprites[22].drawFrame(graphics, 16, 44, 6);
                sprites[22].drawFrame(graphics, length + 3, 51, 6);
                dirtyFlags &= ~16384;
            }

            if((dirtyFlags & 2) != 0){
                graphics.setColor(roadColor);
                clipAndFill(31, 6, 8, 10);
                sprites[22].drawFrame(graphics, 17 + shownRank, 31, 6);
                dirtyFlags &= ~2;
            }
        }

        if(raceKind != 1 && raceKind != 15){
            if((dirtyFlags & 32768) != 0){
                sprites[22].drawFrame(graphics, 1, 118, 6);
                sprites[22].drawFrame(graphics, 16, 157, 6);
                sprites[22].drawFrame(graphics, raceLaps + 3, 165, 6);
            }
            if((dirtyFlags & 1) != 0){
                graphics.setColor(roadColor);
                clipAndFill(146, 6, 8, 10);
                sprites[22].drawFrame(graphics, playerLevel + 17, 146, 6);
                dirtyFlags &= ~1;
            }
        }

        if(raceKind != 1){

            int barY;
            if(raceKind == 0){
                barY = 21;
            }else{
                barY = 6;
            }

            if((dirtyFlags & 32768) != 0){
                sprites[22].drawFrame(graphics, 13, 3, barY);
            }
            if((dirtyFlags & 512) != 0){
                graphics.setColor(roadColor);
                clipAndFill(33, barY, 44, 10);

                int minutes = (raceClock >> Config.fixedShift) / 60;
                int seconds = (raceClock >> Config.fixedShift) % 60;
                sprites[22].drawFrame(graphics, 3 + minutes / 10, 33, barY);
                sprites[22].drawFrame(graphics, 3 + minutes % 10, 42, barY);
                sprites[22].drawFrame(graphics, 15, 51, barY);
                sprites[22].drawFrame(graphics, 3 + seconds / 10, 54, barY);
                sprites[22].drawFrame(graphics, 3 + seconds % 10, 63, barY);
            }
        }

        // Draw the speedometer
        if((dirtyFlags & 32) != 0 && (mask & 96) != 0){
            int kmh;
            if(currentScene == 60){
                kmh = 0;
            }else{
                brakeTimer -= frameDelta;
                if(brakeTimer < 0) brakeTimer = 0;

                int rawSpeed;
                int displaySpeed;
                if((rawSpeed = player.speed) == 0){
                    displaySpeed = 0;
                }else{
                    int converted;
                    if(metricSpeed){
                        // Speed is a fixed-point value. This branch multiplies it by 3.6 before
                        // the integer part is taken.
                        converted = GameCanvas.fromFixed(rawSpeed * 36 / 10);
                    }else{
                        // metricSpeed picks the unit scale. Here the factor is 2.237 instead
                        // of 3.6, so the same raw speed reads about 0.62 times as large.
                        converted = GameCanvas.fromFixed(rawSpeed * 2237 / 1000);
                    }
                    displaySpeed = converted;
                }

                kmh = displaySpeed;

                if(frameDelta != 0){
                    // While brakeTimer is still counting down, the shown speed is cut in
                    // proportion to it. The cut is kmh * brakeTimer / frameDelta / 15. For
                    // example, with kmh 90, brakeTimer 30 and frameDelta 30, the cut is 90 / 15 =
                    // 6, so 84 is shown. The reading is clamped so it never goes below zero.
                    kmh -= kmh * brakeTimer / frameDelta / 15;
                    if(kmh < 0) kmh = 0;
                }
            }

            hudSprite.drawFrame(graphics, 11, 95, 189);

            int spacer = 0;
            // Three digits are drawn from hundreds down to ones, each placed one pixel past the
            // width of the glyph before it, so narrow glyphs pack tightly. A speed of 1000 or more
            // puts an out-of-range value into the hundreds digit.
            sprites[19].drawFrame(graphics, spacer + kmh / 100, 53, 191);
            int digitX1 = 53 + (sprites[19].getFrameWidth(spacer + kmh / 100) + 1);
            sprites[19].drawFrame(graphics, spacer + kmh % 100 / 10, digitX1, 191);
            int digitX2 = digitX1 + (sprites[19].getFrameWidth(spacer + kmh % 100 / 10) + 1);
            sprites[19].drawFrame(graphics, spacer + kmh % 10, digitX2, 191);

            dirtyFlags &= ~32;
        }

        // The target cue runs only on the target lap. It keeps ticking before the target segment,
        // starts once at the target segment, and after the segment it is cleared once the
        // countdown reports done. The else branch calls isDone without a null check.
        if(targetFound && targetLap == player.lap){
            if(player.segment < targetSegment){
                        if(targetCountdown != null){
                            targetCountdown.update();
                            targetCountdown.tick(GameCanvas.frameTime);
                        }
            }else if(player.segment == targetSegment && !targetReached){
                if(targetCountdown != null){
                    targetCountdown.start(nextStep + 1, 1);
                    targetCountdown.configure(0, 43);
                    targetCountdown.update();
                    targetCountdown.tick(GameCanvas.frameTime);
                    targetReached = true;
                }
            }else{
                if(targetCountdown.isDone()){

                    // Unset the target
                            targetFound = false;
                            targetLap = 0;
                            targetSegment = 0;
                            nextStep = 0;
                    targetCountdown = null;
                    targetReached = false;
                    nearTarget = false;
                }else{
                            if(targetCountdown != null){
                                targetCountdown.update();
                        targetCountdown.tick(GameCanvas.frameTime);
                            }
                        }
                    }
        }

        // The gauge is repainted whenever the number of lit blips differs from what was last
        // drawn.
        if(shownBlips != gaugeValue){
            dirtyFlags |= 1024;
        }
        if((dirtyFlags & 256) != 0){
            hudSprite.drawFrame(graphics, 10, 95, 189);
            // Gear frames start at 12, so gear 1 maps to frame 12.
            hudSprite.drawFrame(graphics, 12 + player.gear - 1, 59, 173);
            dirtyFlags &= ~256;
        }
        if((dirtyFlags & 1024) != 0){
            int blipX = Config.gaugeX - 6;
            int blipY = Config.gaugeY - 14;
            graphics.setColor(0);
            // All 13 slots are blanked first, stepping left by 5 pixels. The lit blips are then
            // drawn rightward, with the first 9 in white and any beyond that in red.
            for(int i=0; i<13; i++){
                graphics.drawRect(blipX, blipY, 2, 6);
                graphics.fillRect(blipX, blipY, 2, 6);
                blipX -= 5;
            }
            int startX = Config.gaugeX - 60 - 6;
            for(int i=0; i<gaugeValue; i++){
                if(i < 9){
                    graphics.setColor(16777215);
                }else{
                    graphics.setColor(16711680);
                }
                graphics.drawRect(startX, blipY, 2, 6);
                graphics.fillRect(startX, blipY, 2, 6);
                startX += 5;
            }

            shownBlips = gaugeValue;
            dirtyFlags &= ~1024;
        }

        if((dirtyFlags & 2048) != 0){
            int bottomY = screenHeight - 2;
            Sprite sprite = hudSprite;
            int laneShift = player.boost;
            sprite.drawFrame(graphics, 27, 0, bottomY);
            if(barFill != 0){
                int clipX = sprite.getModuleX(28, 0);
                int clipY = sprite.getModuleY(28, 0);
                int clipW = sprite.getFrameWidth(28);
                int clipH = sprite.getFrameHeight(28);
                // The outer bar shows barFill plus the player's boost, scaled from
                // Camera.unitScale units into boostScale units. The inner bar, drawn after it with
                // frame 28, shows barFill alone. Both widths are fractions of boostMax, and both
                // fill leftward from the right edge of the module.
                int fillWidthA = clipW * (barFill + Config2.boostScale * laneShift / Camera.unitScale) / Config2.boostMax;

                // The clip limits the frame to the filled part of the bar. The clip has to be
                // reset to the full screen after each partial draw, or every later draw in this
                // frame would be cut to the bar.
                graphics.setClip(clipX + clipW - fillWidthA, bottomY + clipY, fillWidthA, clipH);
                sprite.drawFrame(graphics, 29, 0, bottomY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int fillWidthB = clipW * barFill / Config2.boostMax;
                graphics.setClip(clipX + clipW - fillWidthB, bottomY + clipY, fillWidthB, clipH);
                sprite.drawFrame(graphics, 28, 0, bottomY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            dirtyFlags &= ~2048;
        }

        // The popup text id comes from popupTextId. The line after the draw only counts down
        // popupDuration and leaves popupTextId unchanged.
        if(popupTextId > 0 && popupDuration > 0){
            fonts[1].setPalette(0);
            int popupValue = popupTextId;
            int labelX = Layout.popupX;
            int labelY = Layout.popupY;
            drawText(GameCanvas.getText(popupValue), 1, labelX, labelY, 17);
            popupDuration -= frameDelta;
        }

        // Draw letterbox parts
        if(currentScene != 75){
            // The fade levels are checked from the later band downward. The first band found where
            // 0 lies past a level sets how much of the screen is covered. Both bands grow toward
            // the middle from the top and bottom edges.
            if(0 > Config2.fadeLevels[1]){
                // Fade band from fadeLevels[1] up to fadeLevels[2]: each black band covers
                // fadeLevels[2] / (fadeLevels[2] - fadeLevels[1]) of half the screen. For example,
                // with levels -10 and 10 over a height of 200, each band is 10 * 200 / 40 = 50
                // pixels. The two levels must differ, or this divides by zero.
                int halfHeight = (Config2.fadeLevels[2] * screenHeight / ((Config2.fadeLevels[2] - Config2.fadeLevels[1]) << 1));
                graphics.setColor(0);
                graphics.setClip( 0, 0, screenWidth, halfHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight / 2);
                graphics.setClip( 0, screenHeight - halfHeight, screenWidth, halfHeight);
                graphics.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);     // Bottom part
            } else if(0 > Config2.fadeLevels[0]){
                // Fade band from fadeLevels[0] up to fadeLevels[1]: the same split, with the
                // offset measured against fadeLevels[0]. At -fadeLevels[0] == 0 nothing is
                // covered, and at 0 == fadeLevels[1] each band reaches screenHeight / 2.
                int halfHeight = ((0 - Config2.fadeLevels[0]) * screenHeight / ((Config2.fadeLevels[1] - Config2.fadeLevels[0]) << 1));
                graphics.setColor(0);
                graphics.setClip( 0, 0, screenWidth, halfHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight / 2);
                graphics.setClip( 0, screenHeight - halfHeight, screenWidth, halfHeight);
                graphics.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
            }
        }

        // Black out the area above and below the view
        if(flashEnabled){
            if(energy > 0){
                if(player.viewZ >= 0 || player.screenY - Layout.viewTop <= 180){
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, Layout.viewTop);
                    graphics.fillRect(0, Layout.viewBottom, screenWidth, screenHeight);
                    if(raceKind == 1){
                        sprites[10].drawFrame(graphics, 26, 0, Layout.viewTop);
                    }
                }
            }
        }

        // The static-label bit and the clock bit are cleared only at the end of the frame. That
        // way every panel drawn in this pass could still see them.
        dirtyFlags = (dirtyFlags &= ~32768) & ~512;
        if(currentScene != 75){
            sprites[19].drawFrame(graphics, 33, 0, screenHeight - Layout.footerHeight);
        }
        }


    /**
     * Builds the message buffer over successive calls, with bufferStep counting down. Step 2 fills
     * the background and step 1 draws the wrapped text. Once bufferStep goes negative the buffer
     * is complete, and from then on drawMessage shows it.
     */
    private static void updateOnScreenBuffer(){
        if(bufferStep < 0) return;
        System.out.println("OnScreenBuffer_update( " + bufferStep);
        switch (bufferStep) {
            case 1: {
                short[] strips = fonts[0].layout.wrapText(GameCanvas.getText(messageId), 100);
                fonts[0].setPalette(0);
                fonts[0].layout.drawWrapped(bufferGraphics, GameCanvas.getText(messageId), strips, 50, 20, 0, -1, 3);
                break;
            }
            case 2:
                bufferGraphics.setColor(16768256);
                bufferGraphics.fillRect(0, 0, 100, 40);
                break;
        }
        bufferStep--;
    }


    private static void drawMessage() {
        int[] offsets = new int[4];

        if(!messageShown) return;

        int textWidth = measureTextWidth(GameCanvas.getText(messageText), 0);
        int textHeight = measureTextHeight(GameCanvas.getText(messageText), 0);
        int centerX, centerY;

        // In these states the message is drawn centred inside a sprite panel rather than from the
        // back buffer.
        if(currentScene == 60 || (raceKind == 19 && phase == PHASE_IDLE)){
            centerX = sprites[48].getFrameWidth(6);
            centerX = (screenWidth - centerX) >> 1;
            sprites[48].drawFrame(graphics, 6, centerX, 67);
            sprites[48].layout.getRect(6, 0, offsets, 0);
            fonts[0].setPalette(0);
            drawTextWrapped(GameCanvas.getText(messageText), 0, centerX + offsets[0] + (offsets[2] >> 1), 67 + offsets[1] + (offsets[3] >> 1), offsets[2], -1, 3, true);
            return;
        }else if(currentScene == 75){
            centerX = sprites[48].getFrameWidth(3);
            centerX = (screenWidth - centerX) >> 1;
            sprites[48].drawFrame(graphics, 3, centerX, 67);
            sprites[48].layout.getRect(3, 0, offsets, 0);
            fonts[0].setPalette(0);
            drawTextWrapped(GameCanvas.getText(messageText), 0, centerX + offsets[0] + (offsets[2] >> 1), 67 + offsets[1] + (offsets[3] >> 1), offsets[2], -1, 3, true);
            return;
        }

        centerX = Layout.messageX;

        // The back buffer is drawn only once updateOnScreenBuffer has finished every step.
        if(bufferStep < 0){
            cursorSprite.drawFrame(graphics, 4, centerX, 50);
            int bufferX = Layout.messageCenterX - 110;
            graphics.drawImage(backBuffer, bufferX, 50, Graphics.TOP | Graphics.HCENTER);
            cursorSprite.drawFrame(graphics, 0 + messageFace, centerX, 50);
        }
        }


    public static void showMessage(int index){
        // The table has two entries per variant, so the variant count is half the row length.
        setMessage(index, GameCanvas.random(0, Config2.messageTable[index].length / 2), false);
    }


    private static void showMessageForced(int index, boolean force){
        setMessage(index, GameCanvas.random(0, Config2.messageTable[index].length / 2), true);
    }


    private static void queueMessage(int index, int variant){
        setMessage(index, variant, false);
    }


    /**
     * In state 61, unless raceKind is 19, an unforced message is shown only about half the time.
     * It is also dropped when messages are disabled or a target cue is pending. In this branch
     * even a forced message obeys those last two checks.
     */
    private static void setMessage(int index, int variant, boolean force){
        if(currentScene == 61 && raceKind != 19){
            if(GameCanvas.random(0, 5) > 1 && !force){
                return;
            }
            if(!messagesEnabled) return;
            if(nearTarget) return;
        }
        // A new message replaces the current one only when none is showing or force is set. The
        // message table holds pairs of string id and y position, so variant v reads entries 2v and
        // 2v + 1.
        if(!messageShown || force){
            messageShown = true;
            messageAge = 0;
            int stringId = Config2.messageTable[index][variant << 1];
            int textIndex = stringId + langOffset;
            messageText = textIndex;
            int yPos = Config2.messageTable[index][(variant << 1) + 1];
            messageFace = yPos;
            int textId = messageText;
            // Starting at step 2 makes the buffer be redrawn from its background first.
            bufferStep = 2;
            messageId = textId;
            System.out.println("OnScreenBuffer_set(" + textId);
            playCue(1, -1, 1, 100, 7);
        }
    }


    /**
     * Messages time out after Config2.messageDuration. In state 60 the limit is -1, so the message
     * stays until it is reset.
     */
    private static void updateMessageTimer(){
        if(messageShown){
            messageAge += frameDelta;
            int limit;
            if(currentScene == 60){
                limit = -1;
            }else{
                limit = Config2.messageDuration;
            }
            if(limit >= 0 && messageAge >= limit){
                messageAge = 0;
                messageShown = false;
            }
        }
    }


    private static void resetMessage(){
        messageAge = 0;
        messageShown = false;
    }


    private void renderMenu() {
        if (needsRedraw) {
            if (isFullscreen) {
                // Fullscreen mode copies the selected item into newRecordValue and marks a pending exit
                // without waiting for input.
                newRecordValue = resultValue;
                recordInserted = false;
                exitRequested2 = true;
            }

            leftSelected = true;
            replayActive = true;
            // Cleared so the redraw block runs once; the non-19 branch below sets it again for
            // drawHud, which then draws every panel and clears it.
            needsRedraw = false;
            if (inMenu) {
                paused2 = false;
            }

            try {
                // Mode 19 draws only the scene. Every other mode redraws the track and the whole
                // HUD.
                if (raceKind == 19) {
                    drawScene();
                } else {
                    renderTrack();
                    needsRedraw = true;
                    drawHud();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            drawSoftKeys(null, GameCanvas.getText(7));
        }

        fonts[1].setPalette(0);

        // Offsets of the current panel slot: [0]=x, [1]=y, [2]=value column dx.
        int[] panelOffsets = new int[4];

        sprites[10].drawFrame(GameCanvas.graphics, 18, 11, 56);
        sprites[10].layout.getRect(18, 0, panelOffsets, 0);
        {
            int itemIconFrame = eventPassed ? 31 : 32;
            hudSprite.drawFrame(GameCanvas.graphics, itemIconFrame, 11 + panelOffsets[0], 56 + panelOffsets[1]);
        }

        sprites[10].layout.getRect(18, 1, panelOffsets, 0);

        // The shared buffer is cleared before reuse so text from the previous frame cannot carry
        // over.
        if (textBuffer.length() > 0) textBuffer.delete(0, textBuffer.length());
        textBuffer.append(resultValue);
        if (resultLabelId >= 0) {
            // Only modes 10, 1 and 20 put a space between the value and its label.
            if (raceKind == 10 || raceKind == 1 || raceKind == 20) {
                textBuffer.append(" ");
            }
            textBuffer.append(GameCanvas.getText(resultLabelId));
        }

        fonts[1].setPalette(0);
        if (resultTitleId >= 0) drawText(GameCanvas.getText(resultTitleId), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 20);
        // Modes 3 and 5 show times instead of the plain value.
        if (raceKind == 3 || raceKind == 5) {
            drawText(formatTime(resultValue), 1, 11 + panelOffsets[0] + panelOffsets[2], 56 + panelOffsets[1], 24);
            sprites[10].layout.getRect(18, 2, panelOffsets, 0);
            drawText(GameCanvas.getText(langOffset + 131), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 20);
            // The second time is read from the entry in targetTimes indexed by the leading actor's
            // carType.
            drawText(formatTime(targetTimes[actors[0].carType]), 1, 11 + panelOffsets[0] + panelOffsets[2], 56 + panelOffsets[1], 24);
        } else {
            drawText(textBuffer.toString(), 1, 11 + panelOffsets[0] + panelOffsets[2], 56 + panelOffsets[1], 24);
        }

        if (eventPassed) {
            sprites[10].layout.getRect(18, 5, panelOffsets, 0);
            fonts[1].setPalette(replayActive ? 0 : 1);
            if (!replayActive) {
                sprites[10].drawFrame(GameCanvas.graphics, 29, 11 + panelOffsets[0], 56 + panelOffsets[1]);
            }
            String label1 = GameCanvas.getText(18);
            // In mode index 3 with label variant 0, the first option uses text 103 instead of text
            // 18, and the second option is hidden.
            if (modeIndex == 3 && playMode == 0) {
                label1 = GameCanvas.getText(103);
            }
            drawStringAt(label1, 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 17);

            if (modeIndex != 3 && playMode == 0) {
                sprites[10].layout.getRect(18, 4, panelOffsets, 0);
                fonts[1].setPalette(replayActive ? 1 : 0);
                if (replayActive) {
                    sprites[10].drawFrame(GameCanvas.graphics, 29, 11 + panelOffsets[0], 56 + panelOffsets[1]);
                }
                drawStringAt(GameCanvas.getText(17), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 17);
            }

            // When the second option is hidden, replayActive is forced false, so the option that
            // stays visible is always the highlighted one.
            if (modeIndex != 3 && playMode == 0) {
                // Keys 1 and 2 toggle between the two options, but only while no message is open.
                if (!inMenu && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2))) {
                    replayActive = !replayActive;
                }
            } else {
                replayActive = false;
            }
        } else {
            sprites[10].layout.getRect(18, 5, panelOffsets, 0);
            fonts[1].setPalette(leftSelected ? 0 : 1);
            if (!leftSelected) {
                sprites[10].drawFrame(GameCanvas.graphics, 29, 11 + panelOffsets[0], 56 + panelOffsets[1]);
            }
            drawStringAt(GameCanvas.getText(18), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 17);

            sprites[10].layout.getRect(18, 4, panelOffsets, 0);
            fonts[1].setPalette(leftSelected ? 1 : 0);
            if (leftSelected) {
                sprites[10].drawFrame(GameCanvas.graphics, 29, 11 + panelOffsets[0], 56 + panelOffsets[1]);
            }
            drawStringAt(GameCanvas.getText(16), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 17);

            if (!inMenu && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2))) {
                leftSelected = !leftSelected;
            }
        }

        drawOverlayPanel();
        drawOverlay();
        drawMessage();

        // Keys 5 and 18 first open message 42. The second press, or any frame where messageShown is
        // false, closes it and leaves the menu. Keys are cleared after each change so one press is
        // not handled twice.
        if (inMenu) {
            if (!paused2 && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
                showMessageForced(42, true);
                paused2 = !paused2;
                GameCanvas.clearKeys();
            } else if (paused2 && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18) || !messageShown)) {
                resetMessage();
                paused2 = !paused2;
                inMenu = false;
                needsRedraw = true;
                GameCanvas.clearKeys();
            }
        }

        // This runs after the menu block, so the press that closes the menu can also set exitOnEnd
        // on the same frame, because the keys were already cleared there.
        if (!inMenu && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
            exitOnEnd = true;
        }
    }


    /**
     * Maps the player's progress through the current threshold interval onto a gauge from 0 to 13.
     * The base is 4, the fill is clamped to 0..65, and the sum is divided by 5. For example,
     * halfway through gives fill 32 and (4+32)/5 = 7.
     */
    private static void updateGauge() {
        accumulator = 4;
        int gaugeBand = player.gaugeBand;
        // gaugeBand is raised to at least 1 so that thresholds[gaugeBand - 1] stays in range.
        if (gaugeBand < 1) gaugeBand = 1;
        int segStart = player.thresholds[gaugeBand - 1];
        int segEnd = player.thresholds[gaugeBand];
        // If two consecutive thresholds are equal, this divides by zero.
        int fillPercent = (player.distance - segStart) * 65 / (segEnd - segStart);

        if (fillPercent > 65) {
            fillPercent = 65;
        } else if (fillPercent < 0) {
            fillPercent = 0;
        }

        accumulator += fillPercent;
        gaugeValue = accumulator / 5;
    }


    private static void updateActors(int elapsed) {
        player.step(elapsed);

        if (raceKind == 5) {
            if (player.segment == 20) {
                showMessage(19);
            }
        } else if (raceKind == 15) {
            if (player.rank != 0) {
                eventTimer += frameDelta;
                // The message repeats every eventDelay while the player is not in rank 0. Reaching
                // rank 0 resets the timer.
                if (eventTimer > Config2.eventDelay) {
                    showMessage(14);
                    eventTimer = 0;
                }
            } else {
                eventTimer = 0;
            }
        }
        if (player.distance < Config2.minDistance) {
            dangerTimer += frameDelta;
            // Once the limit is passed, dangerTimer is not reset, so message 3 is requested again
            // on every frame the player stays below minDistance.
            if (dangerTimer > Config2.dangerDelay) {
                showMessage(3);
            }
        } else {
            dangerTimer = 0;
        }
        int itemPhase;
        if (eventTriggers[areaIndex][eventIndex] != null) {
            // Each item is a record of five ints: phase, segment, step, level offset, and a fifth
            // field that is not read here.
            for (int k = 0; k < eventTriggerCounts[areaIndex][eventIndex]; ++k) {
                itemPhase = eventTriggers[areaIndex][eventIndex][k * 5];
                int itemSeg = eventTriggers[areaIndex][eventIndex][k * 5 + 1];
                // The gap is the distance in segments, with each phase counting as segmentCount
                // segments. Zero means the player is exactly on the item.
                int gap = (itemPhase - player.lap) * segmentCount + itemSeg - player.segment;
                if (gap == 0) {
                    targetFound = true;
                    nextStep = eventTriggers[areaIndex][eventIndex][k * 5 + 2];
                    targetSegment = player.segment + eventTriggers[areaIndex][eventIndex][k * 5 + 3];
                    targetLap = itemPhase;

                    // Every exact hit builds a new Countdown and replaces any countdown that is
                    // already running.
                    targetCountdown = new Countdown(sprites[34].layout, 0, 0x2b);
                    targetCountdown.start(nextStep, 1);
                    nearTarget = true;
                }

                // The player counts as near when the item is 0 to 9 segments ahead. nearTarget is
                // only ever set here and never cleared.
                if (gap < 10 && gap >= 0) {
                    nearTarget = true;
                }
            }
        }

        for (itemPhase = 0; itemPhase < actors.length; ++itemPhase) {
            if (actors[itemPhase] != player) {
                actors[itemPhase].step(elapsed);
            }
        }

        Actor prev;
        Actor leader;
        Actor trailer;
        if (!active) {
            // Swap neighbours when the actor behind has overtaken the one ahead.
            for (itemPhase = actors.length - 1; itemPhase > 0; --itemPhase) {
                prev = actors[itemPhase - 1];
                leader = actors[itemPhase];
                if (leader.racing && prev.racing && leader.rank > prev.rank && leader.gapTo(prev) > 0) {
                    leader.rank = itemPhase - 1;
                    prev.rank = itemPhase;
                    trailer = actors[itemPhase];
                    actors[itemPhase] = actors[itemPhase - 1];
                    actors[itemPhase - 1] = trailer;
                    // Kind 0 is checked after the swap: the actor now at itemPhase was the one
                    // overtaken, and the actor at itemPhase - 1 is the one that passed.
                    if (actors[itemPhase].kind == 0) {
                        if (soundEnabled) {
                            if (actors[itemPhase - 1].kind == 13) {
                                playCue(1, -1, 1, 100, 0);
                            } else if (actors[itemPhase - 1].kind == 5) {
                                playCue(1, -1, 1, 100, 7);
                            }
                        }

                        showMessage(1);
                    } else if (actors[itemPhase - 1].kind == 0) {
                        if (raceKind == 0) {
                            if (actors[itemPhase].kind == 11) {
                                showMessageForced(40, true);
                            } else if (actors[itemPhase].kind == 10) {
                                showMessageForced(41, true);
                            }
                        } else {
                            showMessage(0);
                        }
                    }
                }
            }
        }

        projectionCenterY = startCenterY;
        if (player.isGrounded()) {
            energy = player.throttle;
        } else if (player.accel > 0) {
            // The shift by 2 for positive accel and by 1 for negative accel means energy rises
            // twice as fast as it falls.
            energy -= GameCanvas.fromFixed(GameCanvas.fromFixed(player.accel) * (elapsed >> 2));
        } else if (player.accel < 0) {
            energy += GameCanvas.fromFixed(GameCanvas.fromFixed(player.accel) * (elapsed >> 1));
        } else if (player.accel == 0) {
            energy = player.throttle;
        }

        // Energy never goes below zero.
        if (energy < 0) energy = 0;

        // Height of the player's position within the current or previous segment.
        {
            lastRow = player.segment;
            rowOffset = player.segOffset - (cameraDistance + cameraOffset);
            // A negative offset means the camera point is in the previous segment. It is wrapped
            // by 1024 (one segment in these units) and the row is stepped back, wrapping past row
            // 0 to the last column.
            if (rowOffset < 0) {
                rowOffset += 1024;
                lastRow -= 1;
                if (lastRow < 0) lastRow += segmentCount;
                clipBottom = (-(segmentLengths[player.segment] * player.segOffset) >> 10) + baseX;

                posY = player.height - (GameCanvas.fromFixed(GameCanvas.toFixed(clipBottom) << 10));
                posY = posY - GameCanvas.fromFixed(GameCanvas.toFixed(clipBottom + segmentLengths[player.segment]) * (player.segOffset));
            } else {
                clipBottom = ((segmentLengths[player.segment] * (1024 - player.segOffset)) >> 10) + baseX;
                posY = player.height - GameCanvas.fromFixed(GameCanvas.toFixed(clipBottom) * player.segOffset);
            }
        }

        if (player.hasSide(0)) {
            // Heading is pulled toward the side's curve, with the step limited to elapsed*3 per
            // update.
            heading = clampRange(heading, segmentCurves[player.segment] + gridData[0][player.segment], elapsed * 3);
        } else if (player.hasSide(1)) {
            heading = clampRange(heading, segmentCurves[player.segment] + gridData[1][player.segment], elapsed * 3);
        } else if (player.throttle > 0) {
            int steer = (-Config2.steerBias - heading) >> 2;
            // Each steering correction is capped at 8 per update, so heading converges gradually.
            if (Math.abs(steer) > 8) {
                steer = (steer > 0) ? 8 : -8;
            }
            heading += steer;
        } else {
            int steer = (segmentCurves[player.segment] - heading) >> 1;
            if (Math.abs(steer) > 8) {
                steer = (steer > 0) ? 8 : -8;
            }
            heading += steer;
        }

        int offset = angleBase + ((segmentLengths[player.segment] * player.segOffset) >> 10) - (baseX << 1);
        // The offset is reduced modulo 360 before scaling. In Java, % keeps the sign, so negative
        // offsets stay negative.
        spriteOffsetX = GameCanvas.fromFixed(GameCanvas.toDegrees(offset) % 360 * angleScale);
        itemPhase = GameCanvas.toDegrees(laneStart) >> 1;
        spriteY = baseY - panoramaHeight + itemPhase;

        // Wrap the phase into the range (-boxWidth, 0].
        phaseShift = GameCanvas.fromFixed(GameCanvas.fixedMul(offset, boxCenter));
        // The loops run until phaseShift is in (-boxWidth, 0]. If boxWidth is 0 or less, they
        // never end.
        if (phaseShift > 0) {
            while (phaseShift > 0) {
                phaseShift -= boxWidth;
            }
        } else if (phaseShift < -boxWidth) {
            while (phaseShift < -boxWidth) {
                phaseShift += boxWidth;
            }
        }
    }


    /**
     * Projects the next seven road rows, then draws the background, the road surface with its edges,
     * the scenery and road objects, the actors and finally the speed lines.
     */
    private static void renderTrack() {
        int nextWidth = 0;
        int nextX = 0;
        int nextZ = 0;
        int nextY = 0;
        int segment = cameraSegment;
        int heading = cameraHeading;
        int pitch = segmentPitches[segment] - cameraPitch;
        int worldX = -cameraX;
        int worldZ = -cameraZ;
        int startY = -cameraY;
        // Vertical offset of the player within the current segment, from its progress along the
        // segment's slope relative to the camera pitch.
        int climb = GameCanvas.fromFixed(player.segOffset * GameCanvas.sin(segmentPitches[player.segment] - cameraPitch));
        if (player.segment != cameraSegment) {
            climb += GameCanvas.fromFixed(GameCanvas.sin(pitch) << 10);
        }
        // World height of the first row relative to the camera, after the player's climb and the
        // camera lift have been taken off.
        int worldY = startY - (climb + cameraLift);
        int dirZ = 0;
        int row;
        // Rows 0 to 6 each cover one segment. Every row's start is recorded, and the next
        // segment's half-width is carried forward so each segment's width is looked up only once.
        for (row = 0; row < 7; row++) {
            int width;
            if (nextWidth != 0) {
                width = nextWidth;
            } else {
                width = roadHalfWidth(segment);
            }
            int following;
            // The track is a loop, so the segment after the last one is segment 0.
            if ((following = segment + 1) >= segmentCount) {
                following = 0;
            }
            nextWidth = roadHalfWidth(following);
            int fullWidth = width << 1;
            rowActorCounts[row] = 0;
            int dirX = -GameCanvas.sin(heading);
            dirZ = GameCanvas.cos(pitch);
            int dirY = GameCanvas.sin(pitch);
            rowSegments[row] = segment;
            rowX[row] = worldX;
            rowZ[row] = worldZ;
            rowY[row] = worldY;
            rowDirX[row] = dirX;
            rowDirZ[row] = dirZ;
            rowDirY[row] = dirY;
            int nearX = worldX - width;
            int nearZ = worldZ;
            int nearY = worldY;
            worldX += shiftScale(dirX, Config.fixedShift, 10);
            worldZ += shiftScale(dirZ, Config.fixedShift, 10);
            worldY += shiftScale(dirY, Config.fixedShift, 10);
            nextX = worldX - nextWidth;
            nextZ = worldZ;
            nextY = worldY;
            rowScreenWidths[row] = 0;
            rowScales[row] = 0;
            if (nextZ >= 1000) {
                // clip the near edge of the row against the near plane
                if (nearZ < 1000) {
                    // Linear interpolation along the row toward its far end until z reaches the
                    // near plane at 1000. For example, nearZ 500, nextZ 1500 moves half way, so
                    // nearX becomes the midpoint of nearX and nextX and fullWidth the midpoint of
                    // the two widths.
                    nearX = (nextX - nearX) * (1000 - nearZ) / (nextZ - nearZ) + nearX;
                    nearY = (nextY - nearY) * (1000 - nearZ) / (nextZ - nearZ) + nearY;
                    fullWidth = ((nextWidth << 1) - fullWidth) * (1000 - nearZ) / (nextZ - nearZ) + fullWidth;
                    nearZ = 1000;
                }
                // Perspective scale in fixed point. nearZ is at least 1000 here, so the division
                // cannot be by zero.
                int scale = GameCanvas.toFixed(focalLength) / nearZ;
                int screenY = projectionCenterY - GameCanvas.fromFixed(nearY * scale);
                int screenX = Config2.centerX + GameCanvas.fromFixed(nearX * scale);
                int screenWidth = GameCanvas.fromFixed(fullWidth * scale);
                // Rounds screenY up to an even line, because the road is drawn in 2-pixel-tall
                // strips. For example, 101 becomes 102 and 100 stays 100.
                int evenY = screenY + 1 & ~1;
                // Very distant rows are widened to a minimum of 22 pixels and kept centred. For
                // example, width 10 shifts x by (10 - 22) >> 1 = -6.
                if (screenWidth < 22) {
                    screenX += screenWidth - 22 >> 1;
                    screenWidth = 22;
                } else if (screenWidth > 518) {
                    int excess = screenWidth - 518;
                    screenX += (excess >> 1) + excess * cameraX / fullWidth;
                    screenWidth = 518;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = evenY;
                rowScreenWidths[row] = screenWidth;
            }
            // The scale for actors and scenery uses a looser near limit of 100, so rows closer
            // than the road's near plane still get a scale.
            if (nextZ >= 100) {
                int depth;
                // The depth of the row's start is recovered by undoing this row's step. Zero is
                // forced to 1 so the inverse-depth division cannot fault.
                if ((depth = worldZ - shiftScale(dirZ, Config.fixedShift, 10)) == 0) {
                    depth = 1;
                }
                rowInverseDepths[row] = Math.abs(GameCanvas.toFixed(focalLength) / depth);
                // The inverse depth above keeps the raw depth, but the sprite scale clamps depth
                // to 100 so a nearby row cannot produce a huge scale.
                if (depth < 100) {
                    depth = 100;
                }
                int scale = GameCanvas.toFixed(focalLength) / depth;
                rowScales[row] = scale;
            }
            segment = following;
            heading += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        // Row 7 is the far end of the last stepped row. It is zeroed first, so it only counts as
        // visible when it is in front of the camera.
        rowScreenWidths[row] = 0;
        rowScales[row] = 0;
        // dirZ > 0 excludes the case where the road ahead turns back toward the camera, which
        // would project behind the viewer.
        if (nextZ >= 100 && dirZ > 0) {
            int scale = GameCanvas.toFixed(focalLength) / nextZ;
            int screenY = projectionCenterY - GameCanvas.fromFixed(nextY * scale);
            int screenX = Config2.centerX + GameCanvas.fromFixed(nextX * scale);
            int screenWidth = GameCanvas.fromFixed(nextWidth * scale << 1);
            int evenY = screenY + 1 & ~1;
            rowX[row] = worldX;
            rowZ[row] = worldZ;
            rowY[row] = worldY;
            if (screenWidth < 22) {
                screenX += screenWidth - 22 >> 1;
                screenWidth = 22;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = evenY;
            rowScreenWidths[row] = screenWidth;
            rowScales[row] = scale;
        }
        resetClip();
        // The sky and background are drawn only when the horizon row still has clip width left.
        // Row 7 holds the values left from the previous frame's road pass, which refills them at
        // the end.
        if (rowClipWidths[7] > 0) {
            setClipRect(0, 0, Config.screenWidth, Config.screenHeight);
            GameCanvas.graphics.setColor(skyColor);
            fillArea(roadClipLeft - viewOffsetX, Layout.viewTop, roadClipWidth, rowScreenY[7] - Layout.viewTop);
            setClipRect(rowClipLefts[7], roadClipTop, rowClipWidths[7], roadClipHeight);
            int groundTop;
            // The ground band runs from the bottom of the background image down to the horizon
            // row. When the image already reaches the horizon, no fog band is filled.
            if ((groundTop = backgroundY + backgroundHeight) > rowScreenY[7]) {
                groundTop = rowScreenY[7];
            }
            backgroundLayers[backgroundIndex].resetAnimation(0);
            int frames = backgroundLayers[backgroundIndex].frameCount(backgroundAnimation);
            // The background repeats horizontally. When the scroll position passes two widths
            // either way, the main copy is moved a further two widths in that direction, and a
            // second copy fills the gap on the open side.
            if (backgroundX > backgroundWidth << 1) {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX + (backgroundWidth << 1), backgroundY, 0);
            } else if (backgroundX < -(backgroundWidth << 1)) {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX - (backgroundWidth << 1), backgroundY, 0);
            } else {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX, backgroundY, 0);
            }
            if (backgroundX > 0) {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX - backgroundWidth, backgroundY, 0);
            } else if (backgroundX < 0) {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX + backgroundWidth, backgroundY, 0);
            }
            if (groundTop < rowScreenY[7]) {
                GameCanvas.graphics.setColor(fogColor);
                fillArea(0 - viewOffsetX, groundTop, roadClipWidth, rowScreenY[7] - groundTop + 1);
            }
        }
        int leftEdge = 0;
        int rightEdge = 0;
        int edgesReady = 0;
        int hasLeftEdge = 0;
        int hasRightEdge = 0;
        int drawSegment = cameraSegment;
        currentClipBottom = roadClipBottom;
        int clipBottom = roadClipBottom;
        int clipLeft = roadClipLeft - viewOffsetX;
        int clipWidth = roadClipWidth;
        int phaseWidth = 0;
        int tileWidth = 0;
        Image[] sideImages = null;
        // The scroll phase advances 10 units per frame and wraps once it reaches the width of the
        // first drawn row, so it stays within one road width.
        scrollPhase += 10;
        for (int r = 0; r < 7; r++) {
            // A strip is drawn only when both of its ends are projected. A zero width marks a row
            // that failed the near-plane test.
            if (rowScreenWidths[r] != 0 && rowScreenWidths[r + 1] != 0) {
                rowClipBottoms[r] = clipBottom;
                rowClipLefts[r] = clipLeft;
                rowClipWidths[r] = clipWidth;
                int nearX = rowScreenX[r];
                int nearY = rowScreenY[r];
                int nearWidth = rowScreenWidths[r];
                int farX = rowScreenX[r + 1];
                int farY = rowScreenY[r + 1];
                int farWidth = rowScreenWidths[r + 1];
                int nearLeft = nearX;
                int farLeft = farX;
                int nearSpan = nearWidth;
                int farSpan = farWidth;
                rowLeftLimits[r] = -defaultHalfWidth;
                rowRightLimits[r] = defaultHalfWidth;
                if (nearY >= roadClipTop && farY <= roadClipBottom) {
                    int leftDrawn = 0;
                    int rightDrawn = 0;
                    int depth;
                    int fog;
                    // Fog weight runs from 0 to 256, rising linearly from fadeThreshold to the far
                    // limit of 7168. For example, with fadeThreshold 3000 a depth of 5084 gives (2084
                    // << 8) / 4168 = 128, a half blend.
                    if ((depth = rowZ[r]) > fadeThreshold) {
                        fog = (depth - fadeThreshold << 8) / (7168 - fadeThreshold);
                    } else {
                        fog = 0;
                    }
                    int clipRight = clipLeft + clipWidth;
                    if (nearY >= farY && nearY >= farY) {
                        // clipBottom shrinks to the highest far edge seen so far, so a hill crest
                        // hides the rows drawn behind it.
                        if (farY < clipBottom) {
                            clipBottom = farY;
                        }
                        int scanY = nearY;
                        // Scanning starts two lines above the bottom already covered by nearer
                        // strips, so strips do not overdraw each other.
                        if (nearY >= currentClipBottom) {
                            scanY = currentClipBottom - 2;
                        } else if (scanY >= roadClipBottom) {
                            scanY = roadClipBottom - 2;
                        }
                        if (farY < roadClipTop) {
                            farY = roadClipTop;
                        }
                        if (scanY >= farY && clipWidth > 0) {
                            int texture = textureInfo[segmentTextures[drawSegment] * 3];
                            int sameTexture = 0;
                            int groundColor = roadStyles[segmentRoadStyles[drawSegment] << 2];
                            int groundAlt = roadStyles[(segmentRoadStyles[drawSegment] << 2) + 1];
                            int groundTextured;
                            // 0xFFFF00FF marks a textured ground whose image set index follows
                            if (groundColor == -65281) {
                                groundTextured = 1;
                                sideImages = roadImages[groundAlt];
                                if (groundAlt == texture) {
                                    sameTexture = 1;
                                }
                            } else {
                                groundTextured = 0;
                                // Untextured ground alternates colours on even and odd segments to
                                // give the stripes.
                                if ((drawSegment & 1) == 0) {
                                    groundColor = groundAlt;
                                }
                                groundColor = blendColor(fogColor, groundColor, fog);
                            }
                            // Edge strips are drawn only when the top two flag bits equal 01. The
                            // low four bits select the side style.
                            if ((segmentFlags[drawSegment] & 0xc0) == 64) {
                                int side = segmentFlags[drawSegment] & 0xf;
                                int edgeColor;
                                // 0xFF00FF marks a transparent edge colour
                                if (((edgeColor = layerColors[side][drawSegment & 1]) & 0xffffff) != 16711935) {
                                    edgeColor = blendColor(colorB, edgeColor, fog);
                                }
                                int sideWidth = layerWidths[side];
                                // The near edge positions are computed once and carried from row
                                // to row. Each row's far edge becomes the next row's near edge
                                // until a segment with flag 0x20 resets them.
                                if (edgesReady == 0) {
                                    hasLeftEdge = 0;
                                    hasRightEdge = 0;
                                    int halfWidth = sideWidth * nearWidth / defaultHalfWidth >> 1;
                                    if ((sideFlags[side] & 1) != 0) {
                                        leftEdge = nearLeft - halfWidth;
                                        hasLeftEdge = 1;
                                    }
                                    if ((sideFlags[side] & 2) != 0) {
                                        rightEdge = nearLeft + nearSpan + halfWidth;
                                        hasRightEdge = 1;
                                    }
                                    edgesReady = 1;
                                }
                                int farSideWidth = GameCanvas.fromFixed(sideWidth * rowScales[r + 1]);
                                int innerLimit = 0;
                                if (hasLeftEdge != 0) {
                                    int prevEdge = leftEdge;
                                    int newEdge;
                                    leftEdge = newEdge = farLeft - farSideWidth - 1;
                                    int color = edgeColor;
                                    int fill = groundColor;
                                    int left = clipLeft;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farInner = farLeft + 4;
                                    int nearInner = nearLeft + 4;
                                    int topEdge = newEdge;
                                    int bottomEdge = prevEdge;
                                    int cutY = bottom;
                                    int fillX;
                                    int fillY;
                                    int edgeX;
                                    // When the edge moves outward toward the far end, it is
                                    // clipped against the left of the view, and cutY is where the
                                    // slanted edge crosses it, found by interpolation.
                                    if (topEdge > bottomEdge) {
                                        if (bottomEdge < left) {
                                            cutY = top + (bottom - top) * (left - topEdge) / (bottomEdge - topEdge) + 1;
                                            bottomEdge = left;
                                        }
                                        cutY--;
                                        fillX = bottomEdge;
                                        fillY = cutY;
                                        edgeX = topEdge;
                                    } else {
                                        if (topEdge < left) {
                                            topEdge = left;
                                        }
                                        fillX = topEdge;
                                        fillY = top;
                                        edgeX = bottomEdge;
                                    }
                                    int innerX;
                                    if ((innerX = Math.max(nearInner, farInner)) > left) {
                                        if ((color & 0xffffff) != 16711935) {
                                            GameCanvas.graphics.setColor(color);
                                            if (edgeX > left) {
                                                fillArea(left, top, edgeX - left, bottom - top);
                                            }
                                        }
                                        GameCanvas.graphics.setColor(fill);
                                        if (edgeX > left) {
                                            fillTriangleClamped(edgeX, cutY, topEdge, top, bottomEdge, fillY);
                                            if (cutY != bottom) {
                                                fillArea(fillX, cutY, edgeX - fillX, bottom - cutY);
                                            }
                                        }
                                        if (innerX > edgeX) {
                                            fillArea(edgeX, top, innerX - edgeX, bottom - top);
                                        }
                                    }
                                    leftDrawn = 1;
                                    innerLimit = Math.max(nearLeft, farLeft);
                                }
                                if (hasRightEdge != 0) {
                                    int prevEdge = rightEdge;
                                    int newEdge;
                                    rightEdge = newEdge = farLeft + farSpan + farSideWidth;
                                    int color = edgeColor;
                                    int fill = groundColor;
                                    int right = clipRight;
                                    int limit = innerLimit;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farInner = farLeft + farSpan - 4;
                                    int nearInner = nearLeft + nearSpan - 4;
                                    int topEdge = newEdge;
                                    int bottomEdge = prevEdge;
                                    int cutY = bottom;
                                    int fillEnd;
                                    int edgeX;
                                    int fillY;
                                    // Mirror of the left-edge case: the edge moves outward toward
                                    // the right clip.
                                    if (topEdge < bottomEdge) {
                                        if (bottomEdge > right) {
                                            cutY = top + (bottom - top) * (right - topEdge) / (bottomEdge - topEdge) + 1;
                                            bottomEdge = right;
                                        }
                                        cutY--;
                                        fillEnd = bottomEdge;
                                        edgeX = topEdge;
                                        fillY = cutY;
                                    } else {
                                        if (topEdge > right) {
                                            topEdge = right;
                                        }
                                        fillEnd = topEdge;
                                        edgeX = bottomEdge;
                                        fillY = top;
                                    }
                                    int innerX;
                                    if ((innerX = Math.min(nearInner, farInner)) < right) {
                                        if ((color & 0xffffff) != 16711935) {
                                            GameCanvas.graphics.setColor(color);
                                            if (edgeX < right) {
                                                fillArea(edgeX, top, right - edgeX, bottom - top);
                                            }
                                        }
                                        GameCanvas.graphics.setColor(fill);
                                        if (edgeX < right) {
                                            fillTriangleClamped(edgeX, cutY, topEdge, top, bottomEdge, fillY);
                                            if (cutY != bottom) {
                                                fillArea(topEdge, cutY, fillEnd - edgeX, bottom - cutY);
                                            }
                                        }
                                        if (innerX < edgeX) {
                                            // The right-hand inner fill stops at the left edge's
                                            // inner limit, so the two fills do not overlap where
                                            // the road is narrow.
                                            if (innerX < limit) {
                                                innerX = limit;
                                            }
                                            fillArea(innerX, top, edgeX - innerX, bottom - top);
                                        }
                                    }
                                    rightDrawn = 1;
                                }
                            }
                            // A flat-coloured ground fills the whole strip width at once, and both
                            // sides are then marked as drawn so no side tiles are added.
                            if (groundTextured == 0) {
                                GameCanvas.graphics.setColor(groundColor);
                                fillArea(0, farY, Config.screenWidth, nearY - farY);
                                leftDrawn = 1;
                                rightDrawn = 1;
                            }
                            // 16.16 fixed-point steps per scanline
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int lineX = (nearX << 16) + (scanY - nearY) * xStep;
                            int lineWidth = (nearWidth << 16) + (scanY - nearY) * widthStep;
                            int xStepPerLine = xStep << 1;
                            int widthStepPerLine = widthStep << 1;
                            Image[] roadFrames = roadImages[texture];
                            if (phaseWidth == 0) {
                                phaseWidth = lineWidth >> 16;
                                if (scrollPhase >= phaseWidth) {
                                    scrollPhase -= phaseWidth;
                                }
                            }
                            int scrollingSide = roadStyles[(segmentRoadStyles[drawSegment] << 2) + 3] == 3 ? 1 : 0;
                            int scrollingRoad = textureInfo[segmentTextures[drawSegment] * 3 + 1] == 3 ? 1 : 0;
                            int markerWidth;
                            // The racing-line marker starts at half a unit and shrinks by an
                            // eighth of a unit on every drawn scanline, so it tapers toward the
                            // far end.
                            int markerShrink = (markerWidth = GameCanvas.fixedHalf) / 4;
                            while (scanY >= farY) {
                                int span = lineWidth >> 16;
                                int level;
                                // The image level grows with on-screen width, one level per 8
                                // pixels, and is capped at the last image in the set.
                                if ((level = span >> 3) > roadFrames.length - 1) {
                                    level = roadFrames.length - 1;
                                }
                                int imageWidth;
                                // The road image is centred on the interpolated centre, so a wider
                                // image overhangs the road equally on both sides.
                                int drawX = (lineX >> 16) - ((imageWidth = roadFrames[level].getWidth()) - span >> 1);
                                int srcX = 0;
                                int drawWidth = imageWidth;
                                // The scroll phase is rescaled from road width to this image's
                                // width.
                                int phase = scrollPhase * imageWidth / phaseWidth;
                                if (sameTexture == 0) {
                                    int overLeft;
                                    // The image is cropped to this row's clip. Cropping on the
                                    // left moves the source offset by the same amount.
                                    if ((overLeft = drawX - rowClipLefts[r]) < 0) {
                                        drawWidth += overLeft;
                                        srcX = 0 - overLeft;
                                        drawX = rowClipLefts[r];
                                    }
                                    int overRight;
                                    if ((overRight = rowClipLefts[r] + rowClipWidths[r] - (drawX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (groundTextured != 0) {
                                        tileWidth = sideImages[level].getWidth();
                                    }
                                } else {
                                    if (groundTextured != 0) {
                                        tileWidth = imageWidth;
                                    }
                                    if (scrollingSide != 0) {
                                        drawX += phase;
                                    }
                                }
                                if (rightDrawn == 0) {
                                    int tileX = drawX + drawWidth;
                                    if (scrollingSide != 0 && sameTexture == 0) {
                                        int roadRight = tileX;
                                        int pos;
                                        // The first loop puts the tile start left of the clip
                                        // width, and the second advances it toward the road edge.
                                        // The tiles are then drawn in both directions from that
                                        // start, right-anchored and left-anchored, so the
                                        // scrolling pattern lines up.
                                        for (pos = tileX + phase % tileWidth; pos > clipWidth; pos -= tileWidth) {}
                                        int next;
                                        for (; (next = pos + tileWidth) < roadRight; pos = next) {}
                                        int start = pos;
                                        for (; pos > roadRight; pos -= tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], pos, scanY, 24);
                                        }
                                        for (int tx = start; tx < clipWidth; tx += tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], tx, scanY, 20);
                                        }
                                    } else {
                                        for (; tileX < clipWidth; tileX += tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], tileX, scanY, 0);
                                        }
                                    }
                                }
                                if (leftDrawn == 0) {
                                    int tileX = drawX;
                                    if (scrollingSide != 0 && sameTexture == 0) {
                                        int roadLeft = tileX;
                                        int pos;
                                        for (pos = tileX + phase % tileWidth; pos < clipLeft; pos += tileWidth) {}
                                        int next;
                                        for (; (next = pos - tileWidth) > roadLeft; pos = next) {}
                                        int start = pos;
                                        for (; pos < roadLeft; pos += tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], pos, scanY, 20);
                                        }
                                        for (int tx = start; tx > clipLeft; tx -= tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], tx, scanY, 24);
                                        }
                                    } else {
                                        for (; tileX > clipLeft; tileX -= tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], tileX, scanY, 24);
                                        }
                                    }
                                }
                                if (drawWidth > 0) {
                                    if (scrollingRoad != 0) {
                                        if (sameTexture != 0) {
                                            GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                        } else {
                                            // The source offset is taken modulo the image width
                                            // after subtracting the phase. It is assumed to stay
                                            // within one width of the range.
                                            if ((srcX -= phase) < 0) {
                                                srcX += imageWidth;
                                            } else if (srcX >= imageWidth) {
                                                srcX -= imageWidth;
                                            }
                                            int srcEnd;
                                            // When the scrolled region wraps past the image end,
                                            // the first image piece is drawn, then whole copies,
                                            // then the remaining part.
                                            if ((srcEnd = srcX + drawWidth) > imageWidth) {
                                                if (srcX == 0) {
                                                    do {
                                                        GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                                        drawX += imageWidth;
                                                        drawWidth -= imageWidth;
                                                    } while (imageWidth < drawWidth);
                                                    if (drawWidth > 0) {
                                                        GameCanvas.graphics.drawRegion(roadFrames[level], 0, 0, drawWidth, 2, 0, drawX,
                                                                scanY, 20);
                                                    }
                                                } else {
                                                    GameCanvas.graphics.drawRegion(roadFrames[level], srcX, 0, imageWidth - srcX, 2, 0,
                                                            drawX, scanY, 20);
                                                    drawX += imageWidth - srcX;
                                                    int remaining;
                                                    for (remaining = drawWidth - (imageWidth - srcX); imageWidth < remaining;
                                                            remaining -= imageWidth) {
                                                        GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                                        drawX += imageWidth;
                                                    }
                                                    if (remaining > 0) {
                                                        GameCanvas.graphics.drawRegion(roadFrames[level], 0, 0, remaining, 2, 0, drawX,
                                                                scanY, 20);
                                                    }
                                                }
                                            } else if (srcEnd == imageWidth && srcX == 0) {
                                                GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                            } else {
                                                GameCanvas.graphics.drawRegion(roadFrames[level], srcX, 0, drawWidth, 2, 0, drawX,
                                                        scanY, 20);
                                            }
                                        }
                                    } else if (sameTexture == 0 && drawWidth != imageWidth) {
                                        GameCanvas.graphics.drawRegion(roadFrames[level], srcX, 0, drawWidth, 2, 0, drawX, scanY, 20);
                                    } else {
                                        GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                    }
                                    if (raceKind == 5) {
                                        int lineIndex;
                                        // The racing-line index counts segments across laps. A
                                        // segment not yet reached on this lap belongs to the
                                        // player's current lap. Markers are shown only up to the
                                        // lead actor's position and within the recorded line.
                                        if (drawSegment < player.segment) {
                                            lineIndex = player.lap * segmentCount + drawSegment;
                                        } else {
                                            lineIndex = (player.lap - 1) * segmentCount + drawSegment;
                                        }
                                        if (lineIndex >= 0 && lineIndex < (actors[0].lap - 1) * segmentCount + actors[0].segment
                                                && lineIndex < cellValues.length && nearY <= roadClipBottom) {
                                            int markerLength = GameCanvas.fromFixed((imageWidth >> 3) * markerWidth);
                                            markerWidth -= markerShrink;
                                            if (markerLength > 0) {
                                                // The marker is placed by mapping the racing-line
                                                // lateral value across the image width, which spans
                                                // the road's full width.
                                                int markerX = drawX - srcX + (imageWidth >> 1)
                                                        + cellValues[lineIndex] * imageWidth / (roadHalfWidth(drawSegment) << 1)
                                                        - (markerLength >> 1);
                                                int farColor = 10164740;
                                                int midColor = 16310312;
                                                int nearColor = 180240;
                                                int playerIndex;
                                                if ((playerIndex = (player.lap - 1) * segmentCount + player.segment) < 0) {
                                                    playerIndex = 0;
                                                }
                                                // colour shows how far the player is off the racing line
                                                if (GameCanvas.lateralGap(player.lateralPos - cellValues[playerIndex])
                                                        > (roadHalfWidth(player.segment) << 1) / 5) {
                                                    GameCanvas.graphics.setColor(farColor);
                                                } else if (GameCanvas.lateralGap(player.lateralPos - cellValues[playerIndex])
                                                        > (roadHalfWidth(player.segment) << 1) / 10) {
                                                    GameCanvas.graphics.setColor(midColor);
                                                } else {
                                                    GameCanvas.graphics.setColor(nearColor);
                                                }
                                                if (cellValues[lineIndex] != 0) {
                                                    GameCanvas.graphics.fillRect(markerX, scanY, markerLength, 2);
                                                }
                                            }
                                        }
                                    }
                                }
                                scanY -= 2;
                                lineX -= xStepPerLine;
                                lineWidth -= widthStepPerLine;
                            }
                            currentClipBottom = scanY + 2;
                        }
                    }
                }
                drawSegment = nextIndexWrapped(drawSegment);
                if ((segmentFlags[drawSegment] & 0x20) != 0) {
                    edgesReady = 0;
                }
            } else {
                drawSegment = nextIndexWrapped(drawSegment);
            }
        }
        rowClipLefts[7] = clipLeft;
        rowClipWidths[7] = clipWidth;
        // sort the visible actors into their rows, farthest first
        for (int index = 0; index < actors.length; index++) {
            Actor actor;
            if ((actor = actors[index]).active) {
                int rowIndex;
                // The row of an actor is its segment distance from the first row, wrapping around
                // the loop.
                if ((rowIndex = actor.segment - rowSegments[0]) < 0) {
                    rowIndex += segmentCount;
                }
                // Row 6 accepts only actors whose progress is below cameraZ, so the actors shown
                // in the last row stay within the projected range.
                if ((rowIndex < 6 || rowIndex == 6 && actor.segOffset < cameraZ) && actor.isVisibleAt(rowIndex)) {
                    short count = rowActorCounts[rowIndex];
                    Actor[] bucket = rowActors[rowIndex];
                    int insertAt = 0;
                    // Insertion sort by descending progress. When a bucket is full, further actors
                    // are dropped.
                    if (count < bucket.length) {
                        for (; insertAt < count && bucket[insertAt].segOffset >= actor.segOffset; insertAt++) {}
                        for (int k = count; k > insertAt; k--) {
                            bucket[k] = bucket[k - 1];
                        }
                        bucket[insertAt] = actor;
                        rowActorCounts[rowIndex]++;
                    }
                }
            }
        }
        // The speed lines lean with the road's lateral drift across the first three rows.
        speedLineShift = (rowX[3] - rowX[0]) / 10;
        int firstRow = 2;
        if (raceKind == 1) {
            firstRow = 0;
        }
        for (int r = 6; r >= firstRow; r--) {
            intersectClipRect(0, 0, Config.screenWidth, rowClipBottoms[r]);
            resetClip();
            int rowSegment = rowSegments[r];
            int originX = rowX[r];
            int originZ = rowZ[r];
            int originY = rowY[r];
            int rowScale = rowScales[r];
            // The clip bottom is applied only when this row is not hidden behind its neighbours'
            // clip.
            if (r >= 6 || rowClipBottoms[r + 1] >= rowClipBottoms[r] || r > 0 && rowClipBottoms[r - 1] <= rowClipBottoms[r]) {
                GameCanvas.graphics.setClip(0, 0, viewWidth, rowClipBottoms[r]);
            }
            intersectClipRect(0, 48, Config2.areaWidth, Config2.areaHeight - 2);
            for (int cell = 0; cell < lanesPerSegment; cell++) {
                short entry;
                if ((entry = segmentCells[rowSegment * lanesPerSegment + cell]) != 0) {
                    int scale = rowScale;
                    int cellY = originY;
                    int cellZ = originZ;
                    int cellX = originX;
                    int cellIndex = cell;
                    int drawRow = r;
                    int cellSegment = rowSegment;
                    short code = entry;
                    // The top three bits of a cell entry give its kind: 010 scenery, 101 road
                    // object, 100 sign. The low nine bits give the index.
                    if ((entry & 0xe000) == 16384 && drawRow <= 7) {
                        // scenery model made of coloured boxes, triangles and lines
                        int scenery = code & 0x1ff;
                        int model = sceneryModels[scenery] & 0xff;
                        int offset = sceneryOffsets[scenery] << 5;
                        int mirrorBits = code & 0x1e00;
                        int lateral = offset;
                        int projRow = drawRow;
                        int shapeModel = model;
                        int color = 0;
                        int[] xs = rowX;
                        int[] zs = rowZ;
                        int[] ys = rowY;
                        int[] segments = rowSegments;
                        int centerX = Config2.centerX;
                        int horizon = projectionCenterY;
                        int focal = focalLength;
                        int halfWidth = roadHalfWidth(segments[projRow]);
                        int mirrored = (mirrorBits & 0x800) != 0 ? 1 : 0;
                        int flipped = (mirrorBits & 0x200) != 0 ? 1 : 0;
                        int startOffset = 0 / 1024;
                        int endOffset = 0 / 1024;
                        int nearShift = shiftScale(startOffset, Config.fixedShift, 10);
                        int farShift = shiftScale(endOffset, Config.fixedShift, 10);
                        int nearX = nearShift + xs[projRow];
                        int farX = farShift + xs[projRow + 1];
                        int nearZ = zs[projRow];
                        int farZ = zs[projRow + 1];
                        int slopeX = GameCanvas.toFixed(farX - nearX) >> 10;
                        int slopeZ = GameCanvas.toFixed(farZ - nearZ) >> 10;
                        int slopeY = GameCanvas.toFixed(ys[projRow + 1] - ys[projRow]) >> 10;
                        // Shape records are interpreted by kind: 0 sets the colour, 1 is a box, 2
                        // is a triangle, and 3 is a line. Each is positioned along the row by
                        // interpolating with shape[5] or per-vertex depths.
                        for (int s = 0; s < modelShapeCounts[shapeModel]; s++) {
                            short[] shape;
                            if ((shape = modelShapes[shapeModel][s])[0] == 0) {
                                color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                            } else if (shape[0] == 1) {
                                if (nearZ + shape[5] >= 100) {
                                    int right;
                                    int left;
                                    if (mirrored != 0) {
                                        left = (right = -shape[1] - (-nearX - GameCanvas.fromFixed(slopeX * shape[5])) - lateral
                                                - halfWidth) - shape[3];
                                    } else {
                                        right = (left = shape[1] + nearX + GameCanvas.fromFixed(slopeX * shape[5]) + lateral
                                                + halfWidth) + shape[3];
                                    }
                                    int bottom;
                                    int top = (bottom = shape[2] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[5])) + shape[4];
                                    int boxScale = (focal << Config.fixedShift) / (nearZ + shape[5]);
                                    int screenLeft = centerX + GameCanvas.fromFixed(left * boxScale);
                                    int screenRight = centerX + GameCanvas.fromFixed(right * boxScale);
                                    int screenTop = horizon - GameCanvas.fromFixed(top * boxScale);
                                    int screenBottom = horizon - GameCanvas.fromFixed(bottom * boxScale);
                                    GameCanvas.graphics.setColor(color);
                                    fillArea(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                                }
                            } else if (shape[0] == 2) {
                                int hiddenU = (shape[1] & 0x1000) != 0 ? 1 : 0;
                                int hiddenV = (shape[1] & 0x400) != 0 ? 1 : 0;
                                int baseA;
                                int baseB;
                                int baseC;
                                if ((shape[1] & 0x4000) != 0) {
                                    baseA = halfWidth + lateral;
                                    if (mirrored != 0) {
                                        baseA = -baseA;
                                    }
                                    baseB = baseA;
                                    baseC = baseA;
                                } else {
                                    baseA = lateral;
                                    baseB = lateral;
                                    baseC = baseA;
                                }
                                int ax;
                                int bx;
                                int cx;
                                if (mirrored != 0) {
                                    ax = baseA + (-shape[2] - (-nearX - GameCanvas.fromFixed(slopeX * shape[3])));
                                    bx = baseB + (-shape[5] - (-nearX - GameCanvas.fromFixed(slopeX * shape[6])));
                                    cx = baseC + (-shape[8] - (-nearX - GameCanvas.fromFixed(slopeX * shape[9])));
                                } else {
                                    ax = baseA + (shape[2] + nearX + GameCanvas.fromFixed(slopeX * shape[3]));
                                    bx = baseB + (shape[5] + nearX + GameCanvas.fromFixed(slopeX * shape[6]));
                                    cx = baseC + (shape[8] + nearX + GameCanvas.fromFixed(slopeX * shape[9]));
                                }
                                int az = nearZ + GameCanvas.fromFixed(slopeZ * shape[3]);
                                int bz = nearZ + GameCanvas.fromFixed(slopeZ * shape[6]);
                                int cz = nearZ + GameCanvas.fromFixed(slopeZ * shape[9]);
                                int ay = shape[4] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[3]);
                                int by = shape[7] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[6]);
                                int cy = shape[10] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[9]);
                                // A triangle is kept when any vertex lies between the near limit
                                // 100 and the far limit 7168, and neither hidden bit is set.
                                if ((az >= 100 || bz >= 100 || cz >= 100)
                                        && (az <= 7168 || bz <= 7168 || cz <= 7168) && hiddenU == 0 && hiddenV == 0) {
                                    int flags = flipped != 0 ? shape[1] | 0x8000 : shape[1];
                                    polygonBuffer[0] = ax;
                                    polygonBuffer[1] = az;
                                    polygonBuffer[2] = ay;
                                    polygonBuffer[3] = bx;
                                    polygonBuffer[4] = bz;
                                    polygonBuffer[5] = by;
                                    polygonBuffer[6] = cx;
                                    polygonBuffer[7] = cz;
                                    polygonBuffer[8] = cy;
                                    currentVals[9] = color;
                                    currentVals[10] = flags;
                                    currentVals[11] = Math.max(Math.max(az, bz), cz);
                                    applyTransform(polygonBuffer, true);
                                }
                            } else if (shape[0] == 3) {
                                int startZ = nearZ + GameCanvas.fromFixed(slopeZ * shape[3]);
                                int endZ = nearZ + GameCanvas.fromFixed(slopeZ * shape[6]);
                                int farthest;
                                if ((farthest = Math.max(startZ, endZ)) >= 100) {
                                    int base = halfWidth + lateral;
                                    if (mirrored != 0) {
                                        base = -base;
                                    }
                                    int baseEnd = base;
                                    int startX;
                                    int endX;
                                    if (mirrored != 0) {
                                        startX = base + (-shape[2] - (-nearX - GameCanvas.fromFixed(slopeX * shape[3])));
                                        endX = baseEnd + (-shape[5] - (-nearX - GameCanvas.fromFixed(slopeX * shape[6])));
                                    } else {
                                        startX = base + (shape[2] + nearX + GameCanvas.fromFixed(slopeX * shape[3]));
                                        endX = baseEnd + (shape[5] + nearX + GameCanvas.fromFixed(slopeX * shape[6]));
                                    }
                                    int startY2 = shape[4] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[3]);
                                    int endY = shape[7] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[6]);
                                    // clip the line against the near plane
                                    if (startZ < 100) {
                                        startX += (100 - startZ) * (endX - startX) / (endZ - startZ);
                                        startY2 += (100 - startZ) * (endY - startY2) / (endZ - startZ);
                                        startZ = 100;
                                    } else if (endZ < 100) {
                                        endX += (100 - endZ) * (startX - endX) / (startZ - endZ);
                                        endY += (100 - endZ) * (startY2 - endY) / (startZ - endZ);
                                        endZ = 100;
                                    }
                                    int startScale = (focal << Config.fixedShift) / startZ;
                                    int endScale = (focal << Config.fixedShift) / endZ;
                                    int x1 = centerX + GameCanvas.fromFixed(startX * startScale);
                                    int x2 = centerX + GameCanvas.fromFixed(endX * endScale);
                                    int y1 = horizon - GameCanvas.fromFixed(startY2 * startScale);
                                    int y2 = horizon - GameCanvas.fromFixed(endY * endScale);
                                    GameCanvas.graphics.setColor(color);
                                    GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                                }
                            }
                        }
                    } else if ((code & 0xe000) == 40960) {
                        // road object sprite
                        int flip = (code & 0x800) != 0 ? 1 : 0;
                        int objectIndex = code & 0x1ff;
                        // Road objects appear only from their listed lap onwards.
                        if (roadObjectLaps[objectIndex] <= player.lap) {
                            Sprite object;
                            int objectOffset = (object = roadObjects[objectIndex]).offset;
                            int type = roadObjectTypes[objectIndex] & 0xff;
                            int triggerRange = objectTypeParams[type][3] * 100;
                            int distance;
                            // An object triggers once, when the player comes within 1000 units of
                            // its trigger range, in objectTypeParams' unit times 100.
                            if ((distance = Actor.distance(0, cellSegment, 0, 0, player.segment, player.segOffset)) > 0
                                    && object.state == 0 && objectTypeParams[type][4] == 1 && distance >= 1000
                                    && distance < triggerRange && !object.triggered) {
                                object.setTriggered(true);
                            }
                            int objectX = objectOffset + cellX;
                            int objectY = objectTypeHeights[type] + cellY;
                            int lateral = GameCanvas.lateralGap(objectX - player.lateralPos);
                            int absZ = cellZ;
                            int absX = lateral;
                            if (lateral < 0) {
                                absX = -absX;
                            }
                            if (absZ < 0) {
                                absZ = -absZ;
                            }
                            int minor = absX;
                            if (absZ < absX) {
                                minor = absZ;
                            }
                            // approximate distance without a square root
                            int approxDistance = absX + absZ - (minor >> 1) - (minor >> 2) + (minor >> 3);
                            if (distance > 0 && approxDistance >= 1200) {
                                // Within 2400, the distance is pulled toward 2400 so near objects
                                // grow more slowly. Beyond 1200 the size is 1.5 × 1200 / (d -
                                // 1200), so d 2400 gives 1.5.
                                if (approxDistance < 2400) {
                                    approxDistance = 2400 - (2400 - approxDistance) / 5;
                                }
                                int size;
                                int drawSize = (size = GameCanvas.toFixed(1200) / (approxDistance - 1200)) + (size >> 1);
                                int screenX = Config2.centerX + GameCanvas.fromFixed(objectX * scale);
                                int screenY = projectionCenterY - GameCanvas.fromFixed(objectY * scale);
                                if (lastTrackScene >= 61) {
                                    object.update();
                                }
                                drawFrame(type + 152, drawSize, screenX, screenY, flip != 0 ? 1 : 0);
                            } else if (cellFlags[cellSegment * lanesPerSegment + cellIndex] == 0) {
                                cellFlags[cellSegment * lanesPerSegment + cellIndex] = -1;
                            }
                        }
                    } else if ((code & 0xe000) == 32768 && player.segment == cellSegment && player.lap <= raceLaps) {
                        signIndex = code & 0x1ff;
                        signTimer = 10000;
                    }
                }
            }
            resetClip();
        }
        for (int r = 6; r >= 0; r--) {
            if (r <= 7) {
                Actor[] bucket = rowActors[r];
                short count = rowActorCounts[r];
                for (int k = 0; k < count; k++) {
                    bucket[k].draw();
                }
            }
        }
        if (actors[0].active && player.lap > 0 && player.lap <= raceLaps && (raceKind == 3 || raceKind == 5)) {
            // The time gap to the leader is distance over speed in m/s. speed × 3.6 converts to
            // km/h, and the speed is floored at speedLimits[1] so the division is never by zero or
            // by a crawl.
            int gap = -player.distanceTo(actors[0]) * 10 / 1024;
            int speed;
            if ((speed = player.speed) < player.speedLimits[1]) {
                speed = player.speedLimits[1];
            }
            int kmh = GameCanvas.fromFixed(speed * 36 / 10);
            int metresPerSecond = kmh * 1000 / 3600;
            leaderGap = GameCanvas.toFixed(gap) / metresPerSecond;
        }
        // Speed lines show at 55% or more of top speed, or with a boost above 3.
        if ((player.speed >= player.maxSpeed * 55 / 100 || player.boost > 3) && !hideSpeedLines) {
            intersectClipRect(0, 48, Config2.areaWidth, Config2.areaHeight - 2);
            setClipRect(1, 1, roadClipWidth - 2, roadClipHeight - 2);
            for (int k = 0; k < 5; k++) {
                int dx = GameCanvas.sin(speedLines[k][0]) << 4;
                int dy = GameCanvas.cos(speedLines[k][0]) << 4;
                int length = (Config2.speedLineLength + speedLines[k][1]) / 10;
                // Lines whose angle falls in the 624 to 1416 band use the first colour, and all
                // others use the second.
                if (speedLines[k][0] >= 624 && speedLines[k][0] <= 1416) {
                    GameCanvas.graphics.setColor(speedLineColorA);
                } else {
                    GameCanvas.graphics.setColor(speedLineColorB);
                }
                GameCanvas.graphics.drawLine(Config2.speedLineX + GameCanvas.fromFixed(dx * 20),
                        Config2.speedLineY + GameCanvas.fromFixed(dy * 20),
                        Config2.speedLineX + speedLineShift + GameCanvas.fromFixed(dx * length),
                        Config2.speedLineY + GameCanvas.fromFixed(dy * length));
            }
            GameCanvas.graphics.setClip(0, 0, viewWidth, viewHeight);
        }
    }

    // Advances and draws one frame of the current scene.
    final void runFrame()
    {
        // Each frame starts from a cleared full-screen background; scene cases draw over it in the
        // order below.
        drawClearBackground(0, 0, screenWidth, screenHeight);
        // While paused the frame clock is not advanced, so totalTime and frameTime stay where they
        // were and effects are held instead.
        if(!GameCanvas.isPaused)
        {
            // A scene is treated as just entered on the first frame after a resume, so its setup
            // branch runs again and redraws.
            firstFrame = GameCanvas.resumed;
            GameCanvas.resumed = false;
            GameCanvas.lastFrameTime = System.currentTimeMillis();
            // Caps one frame's elapsed time so a long stall cannot move the race forward in a
            // single jump; a timeLimit of zero or less turns the cap off.
            if(timeLimit > 0 && GameCanvas.frameTime > timeLimit)
                GameCanvas.frameTime = timeLimit;
            GameCanvas.totalTime += GameCanvas.frameTime;
        } else
        {
            Countdown.pauseAll(0);
        }
        if(firstFrame)
        {
            // On an entry frame there is no trustworthy elapsed time, so a fixed step derived from
            // the frame interval is used instead.
            frameDelta = GameCanvas.oneSecond / 12;
        } else
        {
            // Scaled elapsed milliseconds divided by 1000 give the step that all per-frame timers
            // and motion below add.
            frameDelta = GameCanvas.scale(GameCanvas.frameTime) / 1000;
        }
        // Only the two race scenes, 60 and 61, open the pause menu, either on re-entry or when key
        // 18 is released.
        if(currentScene >= 60 && currentScene <= 61)
        {
            if(firstFrame || GameCanvas.wasReleased(18))
            {
                // The running scene is kept so scene 24 can go back to it when the pause menu is
                // left.
                returnState = currentScene;
                enterScene(25);
                stopCue();
                GameCanvas.pauseAudio();
            }
        }
        if(firstFrame)
        {
            // Menu scenes that keep their cursor in menuCursors[menuDepth] start with the first row
            // selected every time they are entered.
            if(currentScene == 13 || currentScene == 37 || currentScene == 26 || currentScene == 27)
            {
                menuCursors[menuDepth] = 0;
            }
            // Setup blocks guarded by needsRedraw run once on the first frame of a scene and then
            // clear the flag.
            needsRedraw = true;
        }
        switch(currentScene)
        {
        case -1:
            GameCanvas.exitApp();
            break;

        case 0:
            // Three frames in sequence: black screen, save, then exit through scene -1. Splitting
            // them lets the black frame show before the save blocks.
            if(fadeTimer == 0)
            {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                fadeTimer++;
            } else
            if(fadeTimer == 1)
            {
                saveState();
                fadeTimer++;
            } else
            {
                // Scene -1 calls exitApp on the next frame.
                enterScene(-1);
            }
            break;

        case 1:
            GameCanvas.graphics.setColor(0);
            clipAndFill(0, 0, screenWidth, screenHeight);
            // All global tables are allocated once here. Every later scene indexes into these
            // arrays, so none of them may run before this block.
            if(fadeTimer == 1)
            {
                shakeTime = 0;
                flashEnabled = false;
                active = true;
                sprites = new Sprite[64];
                extraSprites = new Sprite[0];
                fonts = new Sprite[3];
                // The same array is shared as the render buffer's pixel store.
                RenderBuffer.pixels = pixelBuffer = new int[5456];
                tempFlags = new byte[3];
                menuCursors = new int[100];
                selectionChanged = new boolean[100];
                menuStack = new int[100];
                canConfirm = true;
                GameCanvas.openPack("/0");
                initSoundSlots(11);
                confirmClick = false;
                soundEnabled = false;
                bestValues = new int[16];
                tempFlags[1] = 0;
                tempFlags[0] = 0;
                tempFlags[2] = 0;
                metricSpeed = false;
                cheatStep = 0;
                cheatOn = false;
                worldFlags = 0;
                raceFlags = new int[4];
                // The loop runs once, so only bit 0 of carFlags is set by default; a saved record
                // can replace the value later.
                for(int i = 0; i < 1; i++)
                    carFlags |= 1;

                targetTimes = new int[10];
                lastRandomPick = false;
                // The logo is read from pack "/8", and the pack is closed straight away so it is
                // not held open during the intro.
                GameCanvas.openPack("/8");
                logoImage = loadImageData(7);
                GameCanvas.closePack();
                GameCanvas.collectGarbage();
                enterScene(2);
                // fadeTimer is set to 3 and then incremented to 4 below, but enterScene(2) has
                // already switched scenes.
                fadeTimer = 3;
            }
            fadeTimer++;
            break;

        case 2:
            if(firstFrame)
            {
                GameCanvas.graphics.setColor(0xffffff);
                clipAndFill(0, 0, screenWidth, screenHeight);
            }
            // The first pass through this scene zeroes the intro timer once.
            if(fadeTimer == 0)
            {
                GameCanvas.graphics.setColor(0xffffff);
                clipAndFill(0, 0, screenWidth, screenHeight);
                introTimer = 0;
                fadeTimer++;
            }
            GameCanvas.graphics.setColor(0xffffff);
            clipAndFill(0, 0, screenWidth, screenHeight);
            // Shifting by 1 halves the free space on each axis, which centres the logo; for
            // example a 240-wide screen and a 100-wide logo give x = 70.
            GameCanvas.graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 0);
            introTimer += frameDelta;
            // Loading is spread over frames so the logo keeps redrawing: each loadStep value does
            // one chunk of work per frame.
            switch(loadStep)
            {
            case 1:
                // Saved record: settings flags at 1..4, best time at 5, four times from 9, flag bits at 25, sixteen values from 26.
                try
                {
                    byte record[];
                    // A missing record counts as a first run and falls back to defaults.
                    if((record = GameCanvas.loadRecord("TopGear")) == null)
                    {
                        initState();
                        break;
                    }
                    textPackIndex = record[1];
                    soundEnabled = record[2] == 1;
                    messagesEnabled = record[3] == 1;
                    initFlag = record[4] == 1;
                    byte word[] = new byte[4];
                    // The best time is read from bytes 5..8, so the loop moves the offset on
                    // before each copy and reads the four times from bytes 9, 13, 17 and 21.
                    int offset = 5;
                    System.arraycopy(record, 5, word, 0, 4);
                    worldFlags = readInt(word);
                    for(int slot = 0; slot < 4; slot++)
                    {
                        offset += 4;
                        System.arraycopy(record, offset, word, 0, 4);
                        raceFlags[slot] = readInt(word);
                    }

                    carFlags = record[25];
                    int position = 26;
                    // Sixteen 4-byte values fill bytes 26..89, so a record shorter than 90 bytes
                    // throws and is handled below.
                    for(int slot = 0; slot < 16; slot++)
                    {
                        System.arraycopy(record, position, word, 0, 4);
                        bestValues[slot] = readInt(word);
                        position += 4;
                    }

                }
                catch(Exception exception)
                {
                    // A corrupt or short record is replaced by defaults and written back at once,
                    // so the next start reads a valid record.
                    initState();
                    saveState();
                }
                break;

            case 2:
                GameCanvas.loadPackRange("/1", 0, 1);
                GameCanvas.initResources(1, 1);
                break;

            case 3:
                GameCanvas.openPack("/5");
                break;

            case 4:
                fontData = new byte[3][];
                fontWidths = new short[3][4];
                int font = 0;
                try
                {
                    for(; font < 3; font++)
                    {
                        // Each font resource holds a glyph count, a maximum character code, four
                        // width values, and then one character code per glyph.
                        GameCanvas.selectEntry(font + 0);
                        int glyphCount = GameCanvas.readValue();
                        int maxCode = GameCanvas.readValue();
                        // The table maps a character code to a glyph index, so a code larger than
                        // maxCode would be out of range.
                        fontData[font] = new byte[maxCode + 1];
                        for(int j = 0; j < 4; j++)
                            fontWidths[font][j] = (short)GameCanvas.readValue();

                        // Codes that do not appear in the file map to glyph 0.
                        for(int j = 0; j < fontData[font].length; j++)
                            fontData[font][j] = 0;

                        for(int glyph = 0; glyph < glyphCount; glyph++)
                            fontData[font][GameCanvas.readValue()] = (byte)glyph;

                    }

                }
                catch(Exception exception)
                {
                    // A font that fails to load leaves its fontData entry partly filled or null,
                    // and loading moves on without stopping.
                }
                break;

            case 5:
                // The slot is cleared and memory collected before the tile set is loaded, so the
                // old and new data are never held together.
                fonts[0] = null;
                GameCanvas.collectGarbage();
                loadFont(2, 0);
                break;

            case 6:
                prepareFontPalette(0, 0);
                break;

            case 7:
                GameCanvas.closePack();
                break;
            }
            // loadStep keeps counting past the last real case, up to 14, which keeps the splash on
            // screen for a few frames beyond the actual loading.
            if(loadStep <= 13)
            {
                loadStep++;
            } else
            if(introTimer > 0)
            {
                // Loading goes through scene 7, then returns to scene 9 afterwards.
                enterSceneWithReturn(7, 9);
                // Picks one of four dialog lines and also stores the pick in finalTime.
                setDialogFace(finalTime = GameCanvas.random(0, 4));
            }
            break;

        case 5:
            if(firstFrame)
            {
                GameCanvas.collectGarbage();
                fadeTimer = 0;
            }
            // The backdrop is loaded in steps on separate frames, with collections in between, so
            // peak memory stays lower.
            if(fadeTimer == 0)
            {
                drawBackground();
                fadeTimer++;
            } else
            if(fadeTimer == 1)
            {
                GameCanvas.collectGarbage();
                fadeTimer++;
            } else
            if(fadeTimer == 2)
            {
                GameCanvas.loadTextChunk(Config.textPacks[textPackIndex], 3);
                fadeTimer++;
            } else
            if(fadeTimer == 3)
                enterSceneWithReturn(6, 14);
            // The bar fills in four steps, matching the fadeTimer stages above.
            drawProgressBar(17, 196, 120, fadeTimer, 4);
            break;

        case 7:
            // A new load sequence starts from step zero.
            if(enterFlag)
            {
                loadStep = 0;
                animStep = 0;
                needsRedraw = false;
            }
            // Page state 2 uses the logo splash with a bar scaled to Layout.loadingBarWidth; any
            // other value draws over the game background with a 140-wide bar.
            if(previousScene == 2)
            {
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                GameCanvas.graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 0);
                drawProgressBar(17, 196, Layout.loadingBarWidth, loadStep, 21);
            } else
            {
                drawBackground();
                drawProgressBar(17, 196, 140, loadStep, 20);
            }
            // loadNextStep returns true once the last load step has finished, and only then does the
            // scene switch.
            if(loadNextStep())
            {
                // Returning to the intro text needs the second logo, which is loaded only at that
                // point.
                if(returnSceneId == 9)
                {
                    logoImage = null;
                    GameCanvas.openPack("/8");
                    logoImage = loadImageData(8);
                    GameCanvas.closePack();
                }
                // Menu music plays only when sound is on (soundEnabled) and the return target is
                // neither the intro nor the options screen.
                if(returnSceneId != 9 && returnSceneId != 14 && soundEnabled)
                    playCue(0, 4, 1, 100, 0);
                if(returnSceneId != 10)
                    confirmClick = true;
                returnToScene();
            }
            break;

        case 8:
            // When the return target is scene 21, a random loading hint is built from text 59
            // followed by one of 41 tips starting at text 60.
            if(returnSceneId == 21)
            {
                if(fadeTimer == 0)
                {
                    loadStep = 0;
                    langOffset = 105;
                    GameCanvas.loadRaceTexts(Config.textPacks[textPackIndex], 1, 2);
                    infoText = null;
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(GameCanvas.getText(59));
                    buffer.append(GameCanvas.getText(60 + GameCanvas.random(0, 41)));
                    infoText = buffer.toString();
                }
                advanceDialogPage();
            } else
            {
                if(fadeTimer == 0)
                    loadStep = 0;
                drawBackground();
            }
            // Assets are freed on the second frame, so the first frame has already shown the
            // loading screen.
            if(fadeTimer == 1)
            {
                appVersion = null;
                backBufferImage = null;
                backGraphics = null;
                fonts[1] = null;
                unloadTileLayer(49);
                unloadTileLayer(53);
                unloadTileLayer(54);
                unloadTileLayer(47);
                unloadTileLayer(57);
                unloadTileLayer(58);
                unloadTileLayer(59);
                unloadTileLayer(60);
                textBuffer = null;
                GameCanvas.collectGarbage();
                returnToScene();
            } else
            {
                fadeTimer++;
            }
            break;

        case 9:
            if(needsRedraw)
            {
                textTimer = 0;
                needsRedraw = false;
            }
            textTimer += frameDelta;
            // Intro pages advance after Layout.introDelay of scaled time. Leaving the last page
            // frees the logo and opens the sound prompt.
            sprites[52].drawFrame(GameCanvas.graphics, 3, 0, 0);
            fonts[0].setPalette(0);
            if(textIndex == 0)
                GameCanvas.graphics.drawImage(logoImage, screenWidth >> 1, 20, 17);
            int textId = GameData.introTexts[textIndex];
            drawTextWrapped(GameCanvas.getText(textId), 0, screenWidth >> 1, screenHeight >> 1, (screenWidth << 2) / 5, -1, 3, true);
            if(textTimer > Layout.introDelay)
            {
                textTimer = 0;
                // textIndex is not reset here, so entering this scene again continues from the
                // page where it stopped.
                if(++textIndex >= GameData.introTexts.length)
                {
                    enterScene(10);
                    logoImage = null;
                }
            }
            break;

        case 10:
        {
            if(needsRedraw)
            {
                needsRedraw = false;
                menuCursors[0] = 0;
                fonts[1].setPalette(2);
            }
            int rect[] = new int[4];
            sprites[52].drawFrame(GameCanvas.graphics, 3, 0, 0);
            sprites[49].drawFrame(GameCanvas.graphics, 29, 0, 0);
            sprites[49].layout.getRect(29, 0, rect, 0);
            fonts[1].setPalette(2);
            drawText(GameCanvas.getText(250), 1, rect[0], rect[1], 20);
            sprites[10].drawFrame(GameCanvas.graphics, 17, 11, 68);
            sprites[10].layout.getRect(17, 0, rect, 0);
            fonts[1].setPalette(1);
            drawText(GameCanvas.getText(3), 1, 11 + rect[0], 68 + rect[1], 20);
            drawSoftKeys(null, GameCanvas.getText(7));
            // Row 1 turns sound on. The choice is stored in soundEnabled, which is the flag the rest
            // of the code checks before playing any cue.
            drawOptionsRows(GameData.soundOptions, menuCursors[0]);
            if(handleInput(0, GameData.soundOptions.length, true, true))
            {
                soundEnabled = menuCursors[0] == 1;
                try
                {
                    refreshSound();
                }
                catch(Exception exception) { }
                confirmClick = true;
                enterScene(11);
            }
            break;
        }

        case 11:
            if(needsRedraw)
            {
                if(soundEnabled)
                    playCue(0, 4, 1, 100, 0);
                if(sprites[56] != null)
                {
                    sprites[56].setAnimation(0, 1);
                    sprites[56].setPosition(0, screenHeight);
                    sprites[56].setVisible(true);
                }
                needsRedraw = false;
            }
            // Any key other than codes -1 and 0 leaves the title screen.
            if(GameCanvas.pollKey() != -1 && GameCanvas.pollKey() != 0)
            {
                GameCanvas.getText(251);
                enterScene(12);
            }
            GameCanvas.graphics.setColor(0xebf2f5);
            clipAndFill(0, 0, screenWidth, screenHeight);
            drawBackBuffer();
            if(sprites[56] != null && !sprites[56].isFinished())
            {
                sprites[56].update();
                sprites[56].paint();
            }
            // The prompt is shown for the second half of each two-second cycle, so it blinks.
            if(foregroundImage != null && GameCanvas.totalTime % 2000 > 1000)
                GameCanvas.graphics.drawImage(foregroundImage, screenWidth >> 1, 163, 17);
            break;

        case 12:
            if(cheatOn && GameCanvas.isKeyPressed(13))
            {
                unlockAll();
                resetSwing();
            }
            drawFrame();
            break;

        case 13:
            if(firstFrame)
            {
                needsRedraw = false;
                enterFlag = true;
                drawFrame();
                needsRedraw = true;
            }
            // A two-row confirmation; the chosen row picks the menu node to open.
            if(drawOptionList(menuDepth, 2, 5, 4, true))
                moveToNode(menuCursors[menuDepth], true);
            break;

        case 14:
        {
            if(needsRedraw)
            {
                needsRedraw = false;
                menuCursors[menuDepth] = 0;
            }
            int rect[] = new int[4];
            // The static parts of the screen are drawn once into the back buffer. Each frame then
            // copies that buffer and draws only the rows that change.
            if(enterFlag)
            {
                beginOffscreen();
                drawClearBackground(0, 0, screenWidth, screenHeight);
                sprites[52].drawFrame(GameCanvas.graphics, 2, 0, 0);
                sprites[10].drawFrame(GameCanvas.graphics, 7, 30, 50);
                sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
                sprites[49].layout.getRect(30, 0, rect, 0);
                fonts[1].setPalette(2);
                drawText(GameCanvas.getText(172), 1, rect[0], rect[1], 20);
                drawSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
                endOffscreen();
            }
            drawBackBuffer();
            sprites[10].layout.getRect(7, 0, rect, 0);
            // The row under the cursor is drawn with palette 1 and the other rows with palette 0.
            boolean firstSelected = menuCursors[menuDepth] == 0;
            fonts[1].setPalette(firstSelected ? 1 : 0);
            drawStringAt(GameCanvas.getText(351), 1, 30 + rect[0], 50 + rect[1], 20);
            drawText(GameCanvas.getText(soundEnabled ? 9 : 10), 1, 30 + rect[0] + rect[2], 50 + rect[1], 17);
            sprites[10].layout.getRect(7, 1, rect, 0);
            boolean secondSelected;
            secondSelected = menuCursors[menuDepth] == 1;
            fonts[1].setPalette(secondSelected ? 1 : 0);
            drawStringAt(GameCanvas.getText(352), 1, 30 + rect[0], 50 + rect[1], 20);
            drawText(GameCanvas.getText(messagesEnabled ? 9 : 10), 1, 30 + rect[0] + rect[2], 50 + rect[1], 17);
            sprites[10].layout.getRect(7, 2, rect, 0);
            boolean thirdSelected = menuCursors[menuDepth] == 2;
            fonts[1].setPalette(thirdSelected ? 1 : 0);
            drawStringAt(GameCanvas.getText(353), 1, 30 + rect[0], 50 + rect[1], 20);
            // confirmClick is false only while the first row is selected.
            confirmClick = menuCursors[menuDepth] != 0;
            if(handleInput(menuDepth, GameData.optionItems.length, true, true))
            {
                if(menuCursors[menuDepth] == 0)
                    toggleSound(0, false);
                else
                if(menuCursors[menuDepth] == 1)
                    messagesEnabled = !messagesEnabled;
                else
                if(menuCursors[menuDepth] == 2)
                    moveToNode(2, true);
            }
            // Settings are saved when leaving with key 19, and a failed save does not keep the
            // user from leaving.
            if(GameCanvas.wasReleased(19))
            {
                try
                {
                    saveState();
                }
                catch(Exception exception) { }
                advanceDialogPage();
                popStack();
            }
            break;
        }

        case 15:
        {
            if(needsRedraw)
                needsRedraw = false;
            int rect[] = new int[4];
            int centerX = screenWidth >> 1;
            int counterY = Layout.pageCounterY;
            if(enterFlag)
            {
                beginOffscreen();
                drawClearBackground(0, 0, screenWidth, screenHeight);
                sprites[52].drawFrame(GameCanvas.graphics, 1, 0, 0);
                sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
                sprites[49].layout.getRect(30, 0, rect, 0);
                fonts[1].setPalette(2);
                drawText(GameCanvas.getText(171), 1, rect[0], rect[1], 20);
                drawSoftKeys(GameCanvas.getText(8), null);
                fonts[0].setPalette(0);
                // Twelve help pages, texts 332..343, indexed by the cursor; the counter shows the
                // page as a 1-based number out of 12.
                drawTextWrapped(GameCanvas.getText(332 + menuCursors[menuDepth]), 0, screenWidth >> 1, Layout.textBoxY, Layout.textBoxWidth, -1, 3, true);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(menuCursors[menuDepth] + 1);
                textBuffer.append("/");
                textBuffer.append(12);
                drawText(textBuffer.toString(), 0, centerX, counterY, 17);
                endOffscreen();
            }
            drawBackBuffer();
            // The button is drawn using the counter text that was put in textBuffer when the back
            // buffer was redrawn.
            drawCenteredButton(centerX, counterY, measureTextWidth(textBuffer.toString(), 0), true);
            handleInput(menuDepth, 12, false, true);
            if(GameCanvas.wasReleased(3) || GameCanvas.wasReleased(4))
                backtracked = true;
            if(GameCanvas.isKeyPressed(19))
                popStack();
            break;
        }

        case 16:
            drawScrollingText();
            break;

        case 18:
            // The scene stack is popped until its top entry is scene 70. If scene 70 is not on the
            // stack, this loop never ends.
            for(; menuStructure[menuNode][0] != 70; popStack());
            enterScene(menuStructure[menuNode][0]);
            // Play mode 1 skips the progression steps below.
            if(playMode != 1)
                if(allWorldsWon())
                {
                    unlockNextCar(currentLevel);
                    newStageUnlocked = false;
                    if(newCarUnlocked)
                    {
                        newCarUnlocked = false;
                        enterScene(52);
                    }
                } else
                if(isWorldWon(currentLevel))
                {
                    popStack();
                    if(newCarUnlocked)
                    {
                        newCarUnlocked = false;
                        enterScene(52);
                    }
                    // currentLevel and modeIndex wrap over four values each, matching the 4x4 race
                    // table.
                    currentLevel = (currentLevel + 1) % 4;
                    modeIndex = 0;
                } else
                if(isStageWon(currentLevel, modeIndex))
                    modeIndex = (modeIndex + 1) % 4;
            break;

        case 21:
            stopCue();
            advanceDialogPage();
            animStep = 0;
            enterScene(22);
            break;

        case 22:
            if(firstFrame || needsRedraw)
            {
                fadeTimer = 0;
                animStep = 0;
                loadStep = 0;
                menuStep = 0;
                GameCanvas.closePack();
                releaseResources();
                loadMenuLayer();
                GameCanvas.collectGarbage();
                needsRedraw = false;
            }
            if(loadStep == 0)
            {
                advanceDialogPage();
                unloadTileLayer(52);
                GameCanvas.collectGarbage();
            }
            drawProgressBar(17, 196, 140, loadStep, 40);
            // Levels other than 19 load through stepState; only level 19 uses the fixed steps
            // below, which end at step 40.
            if(raceKind != 19)
            {
                if(stepState())
                    resetLevel();
                break;
            }
            GameCanvas.collectGarbage();
            boolean ready = false;
            switch(loadStep)
            {
            case 0:
                saveState();
                loadStep++;
                break;

            case 1:
                GameCanvas.openPack("/5");
                fonts[1] = null;
                loadFont(3, 1);
                loadFont(3, 1);
                prepareFontPalette(1, 0);
                prepareFontPalette(1, 1);
                GameCanvas.closePack();
                loadStep++;
                break;

            case 2:
                GameCanvas.openPack("/6");
                // Sounds are requested in a fixed order, so each one keeps the same slot; -1 keeps
                // a slot empty.
                loadSound("/6", Config.trackMusic[areaIndex]);
                loadSound("/6", 5);
                loadSound("/6", 10);
                loadSound("/6", 9);
                loadSound("/6", -1);
                loadSound("/6", -1);
                loadSound("/6", -1);
                loadSound("/6", -1);
                loadSound("/6", 2);
                loadSound("/6", -1);
                GameCanvas.closePack();
                loadStep++;
                break;

            case 3:
            // Step 3 and every step not listed simply count up, so after step 4 the sequence goes
            // on to reach 40.
            default:
                loadStep++;
                break;

            case 4:
                GameCanvas.openPack("/7");
                loadTileLayer(35, true);
                loadTileLayer(61, true);
                loadTileLayer(19, true);
                loadTileLayer(32, true);
                loadTileLayer(36, true);
                loadTileLayer(48, true);
                loadTileLayer(6, true);
                // hudSprite and cursorSprite refer to layers 19 and 32, so those layers have to be
                // loaded first.
                loadTileLayer(6, true);
                hudSprite = sprites[19];
                cursorSprite = sprites[32];
                GameCanvas.closePack();
                loadStep++;
                break;

            case 40:
                textBuffer = null;
                textBuffer = new StringBuffer();
                // The back buffer is made at the last step, after the large assets, and only then
                // does the level start.
                backBuffer = Image.createImage(100, 40);
                bufferGraphics = backBuffer.getGraphics();
                ready = true;
                break;
            }
            if(ready)
                resetLevel();
            break;

        case 23:
            if(fadeTimer == 0)
            {
                loadStep = 0;
                releaseResources();
                loadMenuLayer();
                setDialogFace(finalTime = GameCanvas.random(0, 4));
                infoText = null;
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(GameCanvas.getText(59));
                buffer.append(GameCanvas.getText(60 + GameCanvas.random(0, 41)));
                infoText = buffer.toString();
            }
            drawBackground();
            // fadeTimer 0 prepares the screen, and the decision below runs on the following frame.
            if(fadeTimer == 1)
            {
                if(exitRequested)
                {
                    enterSceneWithReturn(7, 12);
                    currentLevel = 0;
                    modeIndex = 0;
                    selectedIndex = 0;
                    baseTime = 0;
                    stopCue();
                } else
                if(eventPassed && replayActive && playMode == 0 && !allWorldsWon())
                {
                    if(isWorldWon(currentLevel) && modeIndex == 3)
                    {
                        unlockNextCar(currentLevel);
                        newCarUnlocked = false;
                        currentLevel = (currentLevel + 1) % 4;
                        modeIndex = 0;
                    } else
                    if(isStageWon(currentLevel, modeIndex))
                        modeIndex = (modeIndex + 1) % 4;
                    trackIndex = modeIndex;
                    // trackIndex = modeIndex + 4 * currentLevel; for example level 2, mode 3 gives
                    // 11.
                    trackIndex += currentLevel << 2;
                    eventIndex = GameData.stageTable[currentLevel][modeIndex][4];
                    areaIndex = GameData.stageTable[currentLevel][modeIndex][0];
                    selectedIndex = GameData.stageTable[currentLevel][modeIndex][1];
                    // A negative track or area entry marks a special race, and the raceKind is
                    // encoded as -eventIndex - 1; for example -3 gives 2.
                    if(eventIndex < 0 || areaIndex < 0)
                    {
                        trackVariant = -1;
                        raceLaps = -1;
                        raceKind = -eventIndex - 1;
                    } else
                    {
                        trackVariant = levelData[areaIndex][eventIndex][8];
                        raceLaps = levelData[areaIndex][eventIndex][10];
                        raceKind = levelData[areaIndex][eventIndex][0];
                    }
                    // Race kind 3 is played with the rules for race kind 5.
                    if(raceKind == 3)
                        raceKind = 5;
                    if(areaIndex == 5 && trackVariant == 0 || areaIndex == 4 && trackVariant == 2)
                        boostFlag = 1;
                    else
                        boostFlag = 0;
                    enterScene(21);
                } else
                {
                    enterSceneWithReturn(7, 18);
                    stopCue();
                }
            } else
            {
                fadeTimer++;
            }
            break;

        case 24:
            if(firstFrame)
            {
                enterScene(25);
                stopCue();
            } else
            {
                // On resume, the race countdown is rebuilt and its cue replayed, because the
                // countdown widget was paused while the menu was open.
                enterScene(returnState);
                if(returnState == 61)
                    musicPending = soundEnabled;
                else
                if(returnState == 60 && (startPhase == 4 || startPhase == 5))
                {
                    if(countdownWidget != null)
                        countdownWidget.release();
                    countdownWidget = new Countdown(sprites[19].layout, screenWidth / 2, screenHeight / 2 + 10);
                    countdownWidget.start(0, 1);
                    try
                    {
                        playCue(0, 5, 1, 100, 0);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
            break;

        case 25:
        {
            // The frozen race, or scene 19, is drawn once under the menu, with the road and panel
            // areas filled in.
            if(needsRedraw)
            {
                if(raceKind == 19)
                {
                    drawScene();
                } else
                {
                    renderTrack();
                    GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameCanvas.graphics.setColor(roadColor);
                    clipAndFill(0, 0, viewportWidth, Layout.viewTop);
                    GameCanvas.graphics.setColor(panelColor);
                    clipAndFill(0, horizon, viewportWidth, screenHeight - horizon);
                }
                // Clears input state bit 512 when the menu opens.
                clearState(512);
                drawSoftKeys(GameCanvas.getText(15), GameCanvas.getText(14));
                menuCursors[0] = 0;
                scrollTop = 0;
                selectionChanged[0] = false;
                needsRedraw = false;
            }
            int rect[] = new int[4];
            fonts[0].setPalette(0);
            sprites[10].drawFrame(GameCanvas.graphics, 6, 25, 71);
            sprites[10].layout.getRect(6, 0, rect, 0);
            fonts[1].setPalette(1);
            drawText(GameCanvas.getText(0), 1, 25 + rect[0], 71 + rect[1], 3);
            visibleRows = 6;
            // Six rows are shown, starting at scrollTop. Row 2 has the sound on/off state
            // added to its label.
            for(int row = scrollTop; row < scrollTop + visibleRows; row++)
            {
                sprites[10].layout.getRect(6, (row + 1) - scrollTop, rect, 0);
                String label = GameCanvas.getText(GameData.pauseItems[row]);
                if(row == 2)
                    label = (new StringBuffer()).append(label).append(GameCanvas.getText(soundEnabled ? 9 : 8)).toString();
                if(row == menuCursors[0])
                {
                    sprites[10].drawFrame(GameCanvas.graphics, 30, 25 + rect[0], 71 + rect[1]);
                }
                drawStringAt(label, 0, 25 + rect[0], 71 + rect[1], 3);
            }

            if(visibleRows < GameData.pauseItems.length)
                drawCursorPair(95, 70, 200);
            // confirmClick is true only while row 3 is selected.
            confirmClick = menuCursors[0] == 3;
            if(handleInput(0, GameData.pauseItems.length, true, true))
            {
                switch(menuCursors[0])
                {
                case 0:
                    confirmClick = true;
                    enterScene(24);
                    break;

                case 1:
                case 5:
                    enterScene(26);
                    break;

                case 2:
                    toggleSound(0, true);
                    break;

                case 3:
                    menuCursors[0] = 0;
                    enterScene(28);
                    break;

                case 4:
                    exitRequested = true;
                    enterScene(26);
                    break;
                }
            }
            if(GameCanvas.wasReleased(19))
                enterScene(24);
            break;
        }

        case 26:
            if(needsRedraw)
            {
                if(raceKind != 19)
                    renderTrack();
                if(raceKind != 19)
                {
                    GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameCanvas.graphics.setColor(roadColor);
                    clipAndFill(0, 0, viewportWidth, Layout.viewTop);
                    GameCanvas.graphics.setColor(panelColor);
                    clipAndFill(0, horizon, viewportWidth, screenHeight - horizon);
                }
                if(raceKind == 19)
                    drawScene();
            }
            // In the confirm dialog, row 1 means yes. The action depends on the row chosen earlier
            // in the pause menu and kept in menuCursors[0]: 4 quits, 5 exits the app, 1 restarts.
            if(drawOptionList(1, 10, 12, 11, true))
                if(menuCursors[1] == 1)
                {
                    confirmClick = true;
                    active = false;
                    if(menuCursors[0] == 4)
                    {
                        enterScene(23);
                        stopCue();
                    } else
                    if(menuCursors[0] == 5)
                        enterScene(0);
                    else
                    if(menuCursors[0] == 1)
                        resetLevel();
                } else
                {
                    enterScene(25);
                    exitRequested = false;
                    stopCue();
                }
            break;

        case 27:
            if(needsRedraw)
                renderTrack();
            // In the retry prompt, row 1 restarts the level; any other choice goes back through
            // scene 23.
            if(drawOptionList(1, 16, 12, 11, true))
            {
                exitOnEnd = false;
                retryPending = false;
                if(menuCursors[1] == 1)
                {
                    confirmClick = true;
                    resetLevel();
                } else
                {
                    enterScene(23);
                    stopCue();
                }
            }
            break;

        case 28:
        {
            if(needsRedraw)
            {
                if(raceKind == 19)
                {
                    drawScene();
                } else
                {
                    renderTrack();
                    GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameCanvas.graphics.setColor(roadColor);
                    clipAndFill(0, 0, viewportWidth, Layout.viewTop);
                    GameCanvas.graphics.setColor(panelColor);
                    clipAndFill(0, horizon, viewportWidth, screenHeight - horizon);
                }
                clearState(512);
                drawSoftKeys(GameCanvas.getText(15), null);
                needsRedraw = false;
            }
            int rect[] = new int[4];
            fonts[0].setPalette(0);
            sprites[10].drawFrame(GameCanvas.graphics, 6, 25, 71);
            sprites[10].layout.getRect(6, 0, rect, 0);
            fonts[1].setPalette(1);
            drawText(GameCanvas.getText(2), 1, 25 + rect[0], 71 + rect[1], 3);
            // Seven help pages are read starting at langOffset, so the page count is 7.
            int firstPage = 0 + langOffset;
            int lastPage = 6 + langOffset;
            int pageCount = (lastPage - firstPage) + 1;
            sprites[10].layout.getRect(6, 3, rect, 0);
            fonts[0].setPalette(0);
            drawTextWrapped(GameCanvas.getText(firstPage + menuCursors[0]), 0, 25 + rect[0], 71 + rect[1], 95, -1, 3, true);
            sprites[10].layout.getRect(6, 6, rect, 0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(menuCursors[0] + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawText(textBuffer.toString(), 0, 25 + rect[0], 71 + rect[1], 3);
            drawCenteredButton(25 + rect[0], 71 + rect[1] - 3, measureTextWidth(textBuffer.toString(), 0), true);
            handleInput(0, pageCount, false, true);
            if(GameCanvas.wasReleased(19))
            {
                menuCursors[0] = 0;
                restartScene();
            }
            break;
        }

        case 37:
            if(needsRedraw)
            {
                menuCursors[menuDepth] = 0;
                needsRedraw = false;
                drawBackBuffer();
            }
            if(drawOptionList(menuDepth, 2, 5, 4, true))
            {
                if(menuCursors[menuDepth] == 1)
                {
                    resetState();
                    saveState();
                }
                popStack();
            }
            break;

        case 52:
            drawMainMenu();
            break;

        case 53:
            drawLevelMenu();
            break;

        case 54:
            GameCanvas.graphics.setColor(0xebf2f5);
            clipAndFill(0, 0, screenWidth, screenHeight);
            GameCanvas.graphics.setColor(0xff00000);
            GameCanvas.drawString("To be implemented", screenWidth >> 1, screenHeight >> 1, 3);
            drawSoftKeys(GameCanvas.getText(8), null);
            if(GameCanvas.wasReleased(19))
                popStack();
            break;

        case 57:
            if(needsRedraw)
            {
                menuCursors[menuDepth] = 0;
                needsRedraw = false;
            }
            fonts[1].setPalette(0);
            drawText("TO BE CONTINUE...", 1, Config.screenWidth >> 1, 31, 17);
            handleInput(0, 1, false, true);
            if(GameCanvas.wasReleased(19))
                popStack();
            break;

        case 58:
            drawMessageBox();
            break;

        case 59:
            if(drawDialog(cursorPos[0], cursorPos[1], true))
                restartScene();
            break;

        case 60:
            // Phase 2 is the tutorial pause, and throttle input is ignored during it. Otherwise
            // holding key 5 adds 5000 per frame and releasing it takes off 8000.
            if(startPhase != 2)
            {
                if(GameCanvas.isKeyPressed(5))
                    accelerate = true;
                if(GameCanvas.wasReleased(5))
                    accelerate = false;
                if(accelerate)
                    player.speed += 5000;
                else
                    player.speed -= 8000;
            }
            // Speed is clamped to the range 0..speedLimits[1].
            if(player.speed < 0)
                player.speed = 0;
            if(player.speed > player.speedLimits[1])
                player.speed = player.speedLimits[1];
            updateGauge();
            if(startPhase >= 1)
                timerAccum += frameDelta;
            Actor.updateAll(frameDelta);
            switch(startPhase)
            {
            case 0:
                cameraState[7] = viewportWidth;
                timerAccum = 0;
                startPhase++;
                // fall through

            case 1:
                // Fixed-point position: the low 1024 units are the offset inside a row.
                angleDiff = (fixedPos = GameCanvas.fixedAdd(fixedPos, GameCanvas.fixedMul(fixedVel, frameDelta))) % 1024;
                lastRow = fixedPos / 1024;
                if(angleDiff < 0)
                    angleDiff += 1024;
                if(lastRow < 0)
                    lastRow += segmentCount;
                updateCameraAngle();
                Actor.collisionCount = 0;
                lastRow = player.segment;
                // The camera row is derived from the player segment minus cameraDistance. When the
                // difference goes below zero it borrows one segment, as a subtraction with carry.
                if((angleDiff = player.segOffset - cameraDistance) < 0)
                {
                    angleDiff += 1024;
                    if(--lastRow < 0)
                        lastRow += segmentCount;
                }
                cameraOffset = 0;
                posY = player.lateralPos;
                startCenterY = TrackInfo.startFrame;
                focalLength = 200;
                finishTime = 390;
                cameraDistance = 1200;
                horizon = Config.horizonY;
                timerAccum = 0;
                startPhase++;
                break;

            case 2:
            {
                int page = 20 + raceKind;
                // Each tutorial page holds pairs of entries, so the page count is half the array
                // length. Key 5 moves on to the next page, and the last page ends the phase.
                int pageCount = Config2.messageTable[page].length / 2;
                if(GameCanvas.wasReleased(5))
                {
                    resetMessage();
                    if(++messagePage == pageCount)
                    {
                        // The pages' time, with fire not revving, is no slow driving: message 3's
                        // clock (updateActors) starts with the countdown.
                        dangerTimer = 0;
                        startPhase++;
                        break;
                    }
                    pickupIndex = 0;
                }
                if(pickupIndex == 0)
                {
                    pickupIndex += frameDelta;
                    queueMessage(page, messagePage);
                }
                break;
            }

            case 3:
                startPhase++;
                break;

            case 4:
            case 5:
                // Only these race kinds show the start countdown; all others begin the race at
                // once.
                if(raceKind != 0 && raceKind != 4 && raceKind != 5 && raceKind != 1 && raceKind != 9 && raceKind != 10 && raceKind != 14 && raceKind != 15)
                {
                    startPhase = 6;
                    break;
                }
                if(countdownWidget == null)
                {
                    countdownWidget = new Countdown(sprites[19].layout, screenWidth / 2, screenHeight / 2 + 10);
                    countdownWidget.start(0, 1);
                    try
                    {
                        playCue(0, 5, 1, 100, 0);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    break;
                }
                if(countdownWidget.isDone())
                {
                    countdownWidget = null;
                    startPhase = 6;
                }
                break;

            case 6:
                enterScene(61);
                musicPending = soundEnabled;
                dirtyFlags |= 0x80;
                accelerate = false;
                brakeTimer = frameDelta * 15;
                // A perfect start is awarded when speed at launch is strictly between 50% and 80%
                // of speedLimits[1].
                if(player.speed < (player.speedLimits[1] << 3) / 10 && player.speed > (player.speedLimits[1] * 5) / 10)
                    Actor.perfectStart = true;
                break;
            }

            renderTrack();
            if(countdownWidget != null)
            {
                countdownWidget.paint();
                // The countdown animation advances at 1/14 of the frame step.
                countdownWidget.advance(frameDelta / 14);
            }
            updateActors(frameDelta);
            updateTrack();
            drawActors();
            updateLapStats();
            // Steering is moved back toward the centre by at most three frame steps each frame.
            player.steering = clampRange(player.steering, Physics.steerCenter, frameDelta * 3);
            break;

        case 61:
            if(musicPending)
            {
                playCue(0, Config.trackMusic[areaIndex], 0, 100, 0);
                musicPending = false;
            }
            // A warning cue plays while fewer than six shifted time units are left and more than
            // zero, and only when sound is on.
            if(timeLeft >> Config.fixedShift < 6 && timeLeft >> Config.fixedShift > 0 && soundEnabled)
                playCue(1, -1, 1, 100, 0);
            if(cheatOn)
            {
                if(GameCanvas.isKeyPressed(13) && player != null)
                    player.lap++;
                if(GameCanvas.isKeyPressed(15) && player != null)
                    player.lap--;
                if(GameCanvas.isKeyPressed(16))
                {
                    eventPassed = true;
                    active = true;
                    forceReturn = true;
                }
                if(GameCanvas.isKeyPressed(17))
                {
                    eventPassed = false;
                    active = true;
                    forceReturn = true;
                }
            }
            if(raceKind == 19)
            {
                updateScene();
                break;
            }
            if(fadeTimer == 0)
                fadeTimer++;
            // Once set, active stays set. It ends the race on passing raceLaps laps, when time
            // runs out, or when Config.raceLimit is not positive.
            active = active || player.lap > raceLaps || timeLeft <= 0 || 0 >= Config.raceLimit;
            if(shakeTime > 0)
            {
                // While the shake runs the race plays at half speed; it stops once the race has
                // ended or crashStop is set.
                if((shakeTime -= frameDelta) > 0 && !active && !crashStop)
                {
                    frameDelta /= 2;
                    flashEnabled = true;
                } else
                {
                    shakeTime = 0;
                    needsRedraw = true;
                    flashEnabled = false;
                }
            }
            if(!active)
            {
                int lap;
                // Lap is clamped to at least 1, so time before the first lap counts toward lap 1.
                if((lap = player.lap) <= 0)
                    lap = 1;
                lapDurations[lap - 1] += frameDelta;
                raceClock += frameDelta;
                // The kind 3/5 HUD's clock and the kind 4/9 distance (1024 a segment since the line).
                elapsedTicks += frameDelta;
                if (player.lap > 0)
                    raceDistance = ((player.lap - 1) * segmentCount + player.segment) * 1024 + player.segOffset;
                if(player.state != 1 && (timeLeft -= frameDelta) < 0)
                    timeLeft = 0;
                // Best lap starts as lap 1's time. Later finished laps replace it only when
                // faster, and the final lap is left out.
                if(player.lap > 1)
                    if(player.lap == 2)
                        bestLapTime = lapDurations[0];
                    else
                    if(player.lap != player.finishLap && bestLapTime > lapDurations[player.lap - 2])
                        bestLapTime = lapDurations[player.lap - 2];
            }
            if(!active && raceKind == 1)
                updateModeRules();
            updateTrack();
            applyPhysics(frameDelta);
            updateGauge();
            refreshSound();
            updateActors(frameDelta);
            renderTrack();
            drawActors();
            if(!active)
                fonts[1].setPalette(0);
            updateLapStats();
            drawHud();
            if(bannerTimer > 0)
            {
                bannerTimer -= frameDelta;
                int slideX = 0;
                int slideY = 0;
                // Banner motion: it slides down during the first Config.bannerFade of its time and
                // slides off sideways during the last Config.bannerFade.
                if(bannerTimer < Config.bannerFade)
                    slideX = ((Config.bannerFade - bannerTimer) * (Config.bannerX - 108)) / Config.bannerFade;
                else
                if(bannerTimer > Config.bannerDuration - Config.bannerFade)
                    slideY = ((bannerTimer - (Config.bannerDuration - Config.bannerFade)) * 117) / Config.bannerFade;
                GameCanvas.graphics.setColor(0xffffff);
                clipAndFill(slideX + 108, 60 - slideY + 100 + 4, 124, 16);
            }
            decayTimers(frameDelta);
            updateRaceResult();
            break;

        case 62:
            enterScene(61);
            musicPending = soundEnabled;
            break;

        case 63:
            areaIndex = GameData.stageTable[0][0][0];
            eventIndex = GameData.stageTable[0][0][4];
            selectedIndex = GameData.stageTable[0][0][1];
            trackVariant = levelData[areaIndex][eventIndex][8];
            raceKind = 0;
            raceLaps = levelData[areaIndex][eventIndex][10];
            setDialogFace(finalTime = GameCanvas.random(0, 4));
            enterSceneWithReturn(8, 21);
            break;

        case 64:
            moveToNode(0, false);
            break;

        case 67:
            if(cheatOn && GameCanvas.isKeyPressed(7))
                unlockWorld(currentLevel, true);
            updateWorldSelect();
            break;

        case 68:
            setDialogFace(finalTime = GameCanvas.random(0, 4));
            enterSceneWithReturn(8, 21);
            break;

        case 69:
            updateCarSelect();
            break;

        case 70:
            if(cheatOn && GameCanvas.isKeyPressed(9))
                unlockStage(currentLevel, modeIndex, true);
            updateStageSelect();
            break;

        case 75:
            renderMenu();
            // When the results screen ends, the level restarts only if the left choice was picked
            // and auto-steer is off; otherwise play returns through scene 23.
            if(exitOnEnd)
            {
                exitOnEnd = false;
                if(!eventPassed && leftSelected)
                {
                    retryPending = false;
                    confirmClick = true;
                    resetLevel();
                } else
                {
                    retryPending = false;
                    enterScene(23);
                }
            }
            break;

        case 76:
            drawRecordTable();
            break;
        }
        // scrollOffset counts every frame, in every scene.
        scrollOffset++;
        updateFrame();
    }


	/**
	 * Formats fixed-point time with Config.fixedShift fraction bits as MM:SS:hh, where the last
	 * pair is hundredths. Minutes of 100 or more give three minute digits. The shared textBuffer
	 * is cleared on every call.
	 */
	private static String formatTime(int time) {
		textBuffer.delete(0, textBuffer.length());
		int minutes = ((time) >> Config.fixedShift) / 60;
		int seconds = ((time) >> Config.fixedShift) % 60;
		int hundredths = (((time * 100) >> Config.fixedShift) % 100);
		textBuffer.append(minutes / 10);
		textBuffer.append(minutes % 10);
		textBuffer.append(":");
		textBuffer.append(seconds / 10);
		textBuffer.append(seconds % 10);
		textBuffer.append(":");
		textBuffer.append(hundredths / 10);
		textBuffer.append(hundredths % 10);
		return textBuffer.toString();
	}


	/**
	 * Race kind 19 resets only its own counters and returns right after enterScene(61). None of
	 * the shared reset below runs for it.
	 */
	private static void resetLevel() {
		messageShown = false;
		messageText = 0;
		messageFace = 0;
		messageAge = 0;
		nearTarget = false;
		if (raceKind == 19) {
			swingFrameBase = (levelData[areaIndex][eventIndex][3] << 2);
			hitCount = 0;
			phase = 0;
			coins = 0;
			randomizeSwing();
			bgX = 0;
			bgX2 = 0;
			bgX3 = 0;
			musicPending = soundEnabled;
			enterScene(61);
			return;
		} else {
			horizon = Config2.startHorizon;
			for (int i = 0; i < 10; i++) {
				lapDurations[i] = 0;
			}
			
			raceClock = 0;
			bestLapTime = 0;
			tick = 0;
			resultValue = 0;
			retryPending = false;
			exitRequested = false;
			eventPassed = false;
			inMenu = false;
			focalLength = 200;
			active = false;
			if (currentScene != 61)
				countdownStart = 0x05;	
			goalIndex = 0;
			Actor.resetStatics();
			sessionState = 0;
			accelerate = false;
			
			countdownWidget = null;
			dialogOpen = false;
			player.stopped = false;
			player.enabled = true;
			player.action = 1;
			Actor.rankCounter = 0;
			
			for (int i = 0; i < actors.length; i++) {
				actors[i].status = 0;
				actors[i].target = null;
			}
			
			barFill = 0;
			listTop = 0;
			heading = 0;
			angleBase = 0;
			laneStart = 0;
			timerAccum = 0;
			startPhase = 0;
			energy = 0;
			clipBottom = 0;
			posY = player.startLane;
			projectionCenterY = startCenterY;
			clipRight = 0;

			// This uses fixedPos from before the reset, because fixedPos is set to -1024 only
			// further down. Java's % keeps the sign, so negative results are shifted into 0..1023
			// and 0..segmentCount-1.
			angleDiff = (fixedPos % 1024) ;			
			lastRow = (fixedPos / 1024) ;
			if (angleDiff < 0) angleDiff += 1024;
			if (lastRow < 0) lastRow += segmentCount;
			
			cameraOffset = 0;
		}
		int gridLength = 0;
		// gridLength is half the actor count times 1024, with odd counts rounding up by a half. For
		// example, 4 actors give 2 * 1024 and 5 actors give 2.5 * 1024.
		if ((actors.length & 0x01) == 0) {
			gridLength = GameCanvas.fixedMul(GameCanvas.toFixed(actors.length >> 1), 1024);
		} else {
			gridLength = GameCanvas.fixedMul((GameCanvas.toFixed(actors.length >> 1) + GameCanvas.fixedHalf), 1024);
		}
		fixedVel = GameCanvas.fixedDiv(gridLength, -Config2.spreadFactor);
		fixedPos = -1024;
		phaseShift = 0;
		renderOffset = 0;
		initTrackBuffers();
		Actor.initRace();
		// The camera on the new track's grid before the briefing's first frame draws it.
		updateTrack();
		shakeTime = 0;
		flashEnabled = false;
		dirtyFlags = 0;
		setCameraOrigin(0, 0);
		scrollOffset = 0;
		Actor.crashCount = 0;
		measureTextWidth(GameCanvas.getText(40), 0);
		measureTextWidth(GameCanvas.getText(41), 0);
		lastStart = defaultStart;
		popupTextId = -1;
		popupDuration = 0;
		int len = segmentCount * lanesPerSegment;
		// Reuses the flag array when the grid size is unchanged, and allocates a new one only when
		// the size differs.
		if (cellFlags != null && len == cellFlags.length) {
			for (int i = 0; i < len; i++) {
				cellFlags[i] = 0;
			}
		} else {
			cellFlags = new byte[len];
		}
		if (objectState != null) {
			for (int i = 0; i < objectState.length; i++) {
				objectState[i] = 0;
			}
		}
		// Each object's segment entry gives its sprite index [0], animation [1], layer [2] and
		// loop count [4]. objectSegment values must index segmentData.
		entityPool = new Sprite[objectCount];
		for (int i = 0; i < objectCount; i++) {
			byte kind = objectSegment[i];
			short offset = objectOffset[i];
			short spriteIndex = segmentData[kind][0];
			short animation = segmentData[kind][1];
			short loops = segmentData[kind][4];
			short layer = segmentData[kind][2];
			entityPool[i] = new Sprite(sprites[spriteIndex].layout, offset, 0);
			entityPool[i].setAnimation(animation, loops);
			entityPool[i].drawFlags = layer;
		}
		lineStart = 0;
		gaugeLevel = 0;
		laneShift = 0;
		laneOffset = 0;
		lapTimes = new int[15];
		raceTime = 0;
		shakeCounter = 0;
		for (int i = 0; i < actors.length; i++) {
			actors[i].score = 0;
		}
		finishLatched = false;
		suppressTimer = false;
		crashStop = true;
		lapStartMarker = 0;
		lapStartLap = 0;
		jumpDistance = 0;
		raceDistance = 0;
		jumpFault = false;
		frameTicks = 0;
		spawnPending = false;
		checkpointA = 0;
		checkpointB = 0;
		eventTimer = 0;
		dangerTimer = 0;
		carSpriteFrames = 0;
		pickupIndex = 0;
		messagePage = 0;
		elapsedTicks = 0;
		// Kinds 3/5: the target time updateRaceResult and the results read (targetTimes by
		// actors[0].carType, which stays 0) is the event's first value, in seconds.
		if (eventValueCounts[areaIndex][eventIndex] > 0)
			targetTimes[0] = eventValues[areaIndex][eventIndex][0] << Config.fixedShift;
		nextStep = 0;
		targetLap = 0;
		targetSegment = 0;
		targetFound = false;
		targetReached = false;
		targetCountdown = null;

		if (raceKind == 5) {
			freeCells();
			allocCells();
			
		}
		enterScene(60);

		cursorCol = 0;
		cursorRow = 0;
		pendingName = null;
		pendingIndex = 0;
		pendingCount = 0;
		pendingLabel = null;
	}


	/**
	 * Picks one of the scaled frames by progress and draws it at its cached offset. Returns the
	 * frame index used.
	 */
	static int drawFrame(int slot, int progress, int x, int y, int transform) {
		int count = scaledImages[slot].length;
		int index;
		// Progress is fixed-point and clamped to one. Then the index is fromFixed(count *
		// progress) - 1, floored at 0. With 4 frames, progress 0.5 gives frame 1 and progress 1.0
		// gives frame 3.
		if (progress > fixedOne) progress = fixedOne;
		if ((index = fromFixed(count * progress) - 1) < 0) index = 0;

		index = index << 1;
		short[] offsets = rowCache[slot];
		x += offsets[index];
		y += offsets[index + 1];
		Image image = scaledImages[slot][index >> 1];

		if (transform == 0) {
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TextRange.transforms[transform], x, y, Graphics.TOP | Graphics.LEFT);
		}
		index = index >> 1;
		
		return index;
	}


	private static void cacheScaledSprite(int slot, int spriteId, int frame, int drawX, int drawY, int steps) {
		int[] bounds = new int[4];

		sprites[spriteId].getBounds(bounds, frame, 0, 0, 0);
		int left = bounds[0];
		int top = bounds[1];
		int width = bounds[2] - left;
		int height = bounds[3] - top;
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// Reads the magenta key back as the device renders it, because a screen with fewer colour
		// bits can round it. Pixels of that rounded colour are written back as exact 0xFF00FF
		// below.
		int keyColor = g.getDisplayColor(0xFF00FF) & 0x00FFFFFF;
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, width, height);

		sprites[spriteId].drawFrameAligned(g, frame, -left, -top, 0);
		// pixelBuffer must hold at least width * height ints.
		copyPixelRows(image, pixelBuffer, 0, width, 0, 0, width, height);
		System.gc();
		int[] scaledPixels = new int[width * height];
		short[] offsets = new short[steps << 1];
		Image[] images = new Image[steps];
		for (int i = 0; i < steps; i++) {
			// Scale factor (i + 1) / steps, so the last step is full size. For steps = 4 the
			// factors are 1/4, 1/2, 3/4 and 1.
			int factor = toFixed(i + 1) / steps;
			int scaledWidth = fromFixed(width * factor),
				scaledHeight = fromFixed(height * factor);
			// Keeps every image at least 1x1 so createRGBImage never gets a zero size.
			if (scaledWidth < 1) scaledWidth = 1;
			if (scaledHeight < 1) scaledHeight = 1;
			// Scaled bounds offsets are cast to byte, so they must stay within -128..127.
			offsets[i << 1] = (byte)fromFixed(bounds[0] * factor);
			offsets[(i << 1) + 1] = (byte)fromFixed(bounds[1] * factor);
			int x, y, dy, dx;
			for (y = 0; y < scaledHeight; y++) {
				for (x = 0; x < scaledWidth; x++) {
					dx = (x - (scaledWidth >> 1));
					dy = (y - (scaledHeight >> 1));
					// Maps each target pixel back to the source around both centres, then clamps
					// it to the edge. This is nearest-neighbour sampling without gaps.
					int sourceX = toFixed(dx) / factor + (width >> 1);
					int sourceY = toFixed(dy) / factor + (height >> 1);
					if (sourceX < 0) sourceX = 0;
					if (sourceX >= width) sourceX = width - 1;
					if (sourceY < 0) sourceY = 0;
					if (sourceY >= height) sourceY = height - 1;
					int color = pixelBuffer[sourceX + sourceY * width];
					if ((color & 0x00FFFFFF) == keyColor) color = 0xFF00FF;
					scaledPixels[x + y * scaledWidth] = color;
				}
			}
			images[i] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
		}
		// rowCache[slot] holds x,y pairs and scaledImages[slot] holds the matching images.
		// drawFrame indexes both in step.
		rowCache[slot] = offsets;
		scaledImages[slot] = images;
		GameCanvas.collectGarbage();
	}


	private static int shiftScale(int value, int fromBits, int toBits) {
		if (toBits > fromBits) {
			value = value << (toBits - fromBits);
		} else if (toBits < fromBits) {
			value = value >> (fromBits - toBits);
		}
		return value;
	}


	// Reads the image's pixels and spreads the rows out to the given stride.
	private static void copyPixelRows(Image image, int[] pixels, int offset,
			int stride, int x, int y, int width, int height) {
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		int gap = stride - width;
		int shift = gap * height;
		// A stride equal to the width means the packed layout is already the final one.
		if (shift == 0)
			return;
		// Works from the last row upward because every row moves to a higher index. Going the
		// other way would overwrite rows that have not been read yet.
		for (int i = height - 1; i >= 0; i--) {
			shift -= gap;
			int rowStart = i * width;
			for (int j = 0; j < width; j++) {
				pixels[rowStart + shift + j] = pixels[rowStart + j];
				pixels[rowStart + j] = 0;
			}
		}
	}


	/**
	 * Translates by the difference from the last origin, so repeated calls do not add up. The y
	 * offset is always returned to zero.
	 */
	private static void setCameraOrigin(int x, int y) {
		translate(x - cameraOriginX, 0 - originY);
		cameraOriginX = x;
		originY = 0;
	}


	private static void resetClip() {
		// setClipRect ignores its x argument and clips from the origin's left edge.
		setClipRect(0, Layout.viewTop, Config2.clipWidth, Config2.clipHeight);
	}


	private static void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(0 - cameraOriginX, y - originY, width, height);
	}


	private static void intersectClipRect(int x, int y, int width, int height) {
		graphics.clipRect(x - cameraOriginX, y - originY, width, height);
	}


	/**
	 * Fills the part of the rectangle that lies inside the current clip.
	 */
	private static void clipAndFill(int x, int y, int width, int height) {
		int left, top, right, bottom;
		right = (left = graphics.getClipX()) + graphics.getClipWidth();
		bottom = (top = graphics.getClipY()) + graphics.getClipHeight();
		// Returns early when the rectangle lies entirely outside the clip. Otherwise each side is
		// trimmed to the clip before filling.
		if (x >= right || (x+width) < left || y >= bottom
				|| (y + height) < top) return;
		if (x < left) { int delta = left-x; x += delta; width -= delta; }
		if ((x + width) >= right) { width -= ((x+width)-right); }
		if (y < top) { int delta = top-y; y += delta; height -= delta; }
		if ((y + height) >= bottom) { height -= ((y+height)-bottom); }
		fillArea(x, y, width, height);
	}


	private static void fillTriangleClamped(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Only raceKind 1 clamps the corners to the screen. Other modes pass the coordinates
		// through unchanged.
		if (raceKind == 1) {
			if (x1 < 0) x1 = 0;
			if (x2 < 0) x2 = 0;
			if (x3 < 0) x3 = 0;
			if (y1 < 0) y1 = 0;
			if (y2 < 0) y2 = 0;
			if (y3 < 0) y3 = 0;
			
			if (x1 > Config.screenWidth) x1 = Config.screenWidth;
			if (x2 > Config.screenWidth) x2 = Config.screenWidth;
			if (x3 > Config.screenWidth) x3 = Config.screenWidth;
			if (y1 > Config.screenHeight) y1 = Config.screenHeight;
			if (y2 > Config.screenHeight) y2 = Config.screenHeight;
			if (y3 > Config.screenHeight) y3 = Config.screenHeight;
		}
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}


	private static void initTrackBuffers() {
		for (int i = 0; i < 5; i++) {
			markers[i][0] = GameCanvas.random(0, viewWidth);
			markers[i][1] = GameCanvas.random(0, 50);
		}
	}


	// Reads a 16-bit value and sign-extends it.
	private static int readSignedShort() {
		int value;
		// Sign-extends bit 15 by two's complement. 0xFFFE gives -2 and 0x7FFF stays 32767.
		if (((value = readShort()) & 0x8000) >> 15 == 1) {
			value = -((~value & 0x7FFF) + 1);
		} else {
			value = (value & 0x7FFF);
		}
		return value;
	}


	private static Image loadImageData(int resourceId) {
		byte[] data;
		Image image;
		image = Image.createImage(data = GameCanvas.loadEntry(resourceId), 0, data.length);
		GameCanvas.collectGarbage();
		return image;
	}


	/**
	 * Milliseconds to fixed-point seconds.
	 */
	static final int ticksToSeconds(int value) { return toFixed(value) / 1000; }


	/**
	 * Multiplies by 10/36, which is the same as dividing by 3.6. The result is fixed-point.
	 */
	static final int kmhToSpeed(int value) { return (toFixed(value) * 10) / 36; }


	/**
	 * Linear interpolation from "from" to "to". The amount is clamped to the fixed-point range
	 * 0..fixedOne, so the result never passes either end.
	 */
	private static int clampRange(int from, int to, int amount) {
		return from + fixedMul(
				Math.min(Math.max(amount, 0), fixedOne), to - from);
	}


	private static int readArgbColor() {
		return ((0xFF << 24) |
				((readByte() & 0xFF) << 16) |
				((readByte() & 0xFF) << 8) |
				(readByte() & 0xFF));
	}


	/**
	 * lapTimes holds five entries of {id, value, lifetime}, newest first. Shifting 12 ints by 3
	 * drops the oldest entry.
	 */
	static void pushLapEntry(int id, int value) {
		System.arraycopy(lapTimes, 0, lapTimes, 3, 12);
		lapTimes[0] = id;
		lapTimes[1] = value;
		scoreSum += value;
		lapTimes[2] = Config2.entryLifetime;
		scoreSum += value;
	}


	/**
	 * A lifetime can end below zero when it is not a multiple of the amount. Only values above
	 * zero are decremented.
	 */
	private static void decayTimers(int amount) {
		for (int i = 0; i < 5; i++) {
			if (lapTimes[2 + (i * 3)] > 0)
				lapTimes[2 + (i * 3)] -= amount;
		}
	}


	/**
	 * renderY is taken only on the first call after boostFlag stops being 2.
	 */
	private static void updateCameraAngle() {
		int angle;
		renderOffset = fromFixed(((GameCanvas.toDegrees(angle = angleBase +
						((segmentLengths[player.segment] * player.segOffset) >> 10) -
						(baseX << 1))) % 360) * angleScale);
		
		int halfStart = GameCanvas.toDegrees(laneStart) >> 1;
		if (boostFlag != 2) {
			renderY = baseY - panoramaHeight + halfStart;
			boostFlag = 2;
		}

		// Folds phaseShift into (-boxWidth, 0]. boxWidth must be positive, or these loops never
		// end.
		if ((phaseShift = fromFixed(GameCanvas.fixedMul(angle << 1, boxCenter))) > 0) {
			while (phaseShift > 0)
				phaseShift -= boxWidth;
		} else if (phaseShift < -boxWidth) {
			while (phaseShift < -boxWidth)
				phaseShift += boxWidth;
		}
		
		spriteY = renderY + spriteOffsetX;
	}


	private static void updateLapStats() {
		// While the player is airborne the latch is set. Landing starts the measurement from the
		// current segment and lap.
		if (player.isAirborne() && crashStop) {
			finishLatched = true;
		}
		if (!player.isAirborne() && finishLatched) {
			finishLatched = false;
			suppressTimer = true;
			crashStop = false;
			lapStartMarker = player.segment;
			lapStartLap = player.lap;
			shakeTime = Config2.shakeDuration;
			flashEnabled = true;
		}
		if (player.speed == 0 && suppressTimer) {
			suppressTimer = false;
			crashStop = true;

			// Distance is counted in tenths of a segment since the start marker, including whole
			// laps, and then scaled by 10000/10936.
			jumpDistance = (((player.lap -  lapStartLap) * segmentCount +
					player.segment - lapStartMarker) * 10 +
					(player.segOffset * 10) / 1024) * 10000 / 10936;
			jumpFault = player.state == 2;
			active = true;
		} else if (suppressTimer) {
			jumpDistance = (((player.lap -  lapStartLap) * segmentCount +
					player.segment - lapStartMarker) * 10 +
					(player.segOffset * 10) / 1024) * 10000 / 10936;
		}
		// Grid checks start only once the player is past the item's start plus its length from
		// eventGoals.
		int fence = eventGoals[areaIndex][eventIndex][goalIndex * 3] +
					eventGoals[areaIndex][eventIndex][goalIndex * 3 + 1];
		if (player.segment >= fence) {
			if (!player.isAirborne()) {
				if (gridData[0][player.segment] > 0 || gridData[1][player.segment] > 0) {
					jumpFault = true;

					if (player.speed == 0) {
						active = true;
					}
				}
			}
		}
	}


	/**
	 * Scans one lap ahead for the next segment where the value changes from zero to non-zero,
	 * becomes zero, or changes sign. A negative product means opposite signs. Returns 0 if none is
	 * found.
	 */
	static int findNextNonZero(int start) {
		int value = segmentLengths[start];
		for (int i = start + 1; i < start + segmentCount; i++) {
			int index = wrapIndex(i);
			if (value != 0) {
				if (segmentLengths[index] == 0) return index;
				if (segmentLengths[index] * value < 0) return index;
			} else if (segmentLengths[index] != 0) {
				return index;
			}
		}
		return 0;
	}


	/**
	 * Wraps only once, so the index must lie in [-segmentCount, 2 * segmentCount).
	 */
	static int wrapIndex(int index) {
		if (index >= segmentCount) {
			index = index - segmentCount;
		} else if (index < 0) {
			index = index + segmentCount;
		}
		return index;
	}


	private static int nextIndexWrapped(int index) {
		index += 1;
		if (index >= segmentCount) {
			index -= segmentCount;
		}
		return index;
	}


	/**
	 * Folds the angle back once by the configured wrap step, then clamps it to [-limit, limit].
	 */
	static int clampSteering(int angle, int limit) {
		if (angle >= wrapLimitHigh) {
			angle -= wrapStepHigh;
		} else if (angle >= wrapLimitLow) {
			angle -= wrapStepLow;
		}
		if (angle > limit) {
			angle = limit;
		} else if (angle < -limit) {
			angle = -limit;
		}
		return angle;
	}


   private static void updateRaceResult() {
      if(active) {
         Actor.controlsEnabled = false;
         if(!retryPending) {
            resultTimer = 0;
            switch(raceKind) {
            case 0:
            case 15:
               // Both first place and having done more than raceLaps laps are needed, so finishing
               // a lap short does not win.
               eventPassed = player.rank == 0 && player.lap > raceLaps;
               resultTitleId = 23;
               switch(resultValue = player.rank + 1) {
               case 1:
                  resultLabelId = 36;
                  break;
               case 2:
                  resultLabelId = 37;
                  break;
               case 3:
                  resultLabelId = 38;
                  break;
               default:
                  resultLabelId = -1;
                  break;
               }
               break;
            case 1:
               resultValue = jumpDistance;
               resultTitleId = 26;
               resultLabelId = 33;
               // Each goal is three values, and the third (index goalIndex*3 + 2) is the score to
               // reach. The time must also remain and no penalty may apply.
               eventPassed = jumpDistance >= eventGoals[areaIndex][eventIndex][goalIndex * 3 + 2] && timeLeft > 0 && !jumpFault;
               break;
            case 3:
            case 5:
               int time;
               // The elapsed time is the event's time limit (param 11 shifted into timer units)
               // minus the time left. It is clamped to just below the car's base time, so a result
               // can never beat what the car can do.
               if((time = (levelData[areaIndex][eventIndex][11] << Config.fixedShift) - timeLeft) < targetTimes[actors[0].carType]) {
                  time = targetTimes[actors[0].carType] - 1;
               }

               resultValue = time;
               resultTitleId = 132 + langOffset;
               resultLabelId = -1;
               if(timeLeft >= 0) {
                  // The player passes only by finishing within 5 seconds of the car's base time,
                  // and only while time has not gone negative.
                  eventPassed = time - targetTimes[actors[0].carType] < GameCanvas.secondsToTime(5);
               } else {
                  eventPassed = false;
               }
               break;
            case 4:
            case 9:
               resultValue = raceDistance / 1024;
               resultTitleId = 22;
               resultLabelId = -1;
               eventPassed = raceDistance / 1024 >= levelData[areaIndex][eventIndex][13] && timeLeft > 0;
               break;
            case 10:
               resultValue = GameCanvas.toDisplayTime(timeLeft);
               resultTitleId = 27;
               resultLabelId = 34;
               eventPassed = timeLeft > 0;
               break;
            case 14:
               resultValue = GameCanvas.toDisplayTime(timeLeft);
               resultTitleId = 27;
               resultLabelId = 34;
               if(timeLeft > 0) {
                  eventPassed = true;
               } else {
                  eventPassed = false;
               }
               break;
            case 19:
               eventPassed = coins >= levelData[areaIndex][eventIndex][1];
               resultTitleId = 30;
               resultValue = coins;
               resultLabelId = -1;
               break;
            default:
               break;
            }

            if(forceReturn) {
               eventPassed = true;
               active = true;
               forceReturn = false;
            }

            // Whatever a case decided, a pass only counts when the race is marked finished. The
            // forced win above sets active so that it survives this check.
            eventPassed = eventPassed && active;
            // A won race may randomly grant a bonus, but never twice in a row
            if(raceKind == 0 && eventPassed && !bonusBlocked) {
               // There is a 10% chance on a won race. A granted bonus sets bonusBlocked, so the
               // next win cannot grant one. Any other outcome clears the block.
               bonusGranted = GameCanvas.random(0, 100) < 10;
               bonusBlocked = bonusGranted;
            } else {
               bonusBlocked = false;
               bonusGranted = false;
            }

            // Score, distance and count events keep the highest value as the best result.
            if((raceKind == 1 || raceKind == 4 || raceKind == 9 || raceKind == 19 || raceKind == 10) && bestValues[trackIndex] < resultValue) {
               bestValues[trackIndex] = resultValue;
            }

            // Placing and time events keep the lowest value, and a stored 0 means no record yet,
            // so the first result always replaces it.
            if((raceKind == 0 || raceKind == 15 || raceKind == 14 || raceKind == 3 || raceKind == 5) && (bestValues[trackIndex] > resultValue || bestValues[trackIndex] == 0)) {
               bestValues[trackIndex] = resultValue;
            }

            if(eventPassed) {
               if(raceKind == 1) {
                  showMessageForced(9, true);
               } else if(raceKind != 19) {
                  showMessageForced(4, true);
               }
            } else if(raceKind == 1) {
               showMessageForced(10, true);
            } else if(raceKind != 19) {
               showMessageForced(5, true);
            }

            if(eventPassed && playMode == 0 && !isStageWon(currentLevel, modeIndex)) {
               boolean allDone = true;

               // If every race in the cup is already flagged, the next cup is unlocked (cups past
               // index 3 are never unlocked). Otherwise the first race without the flag is opened.
               for(int race = GameData.raceCount - 1; race >= 0; --race) {
                  if(!isStageUnlocked(currentLevel, race)) {
                     allDone = false;
                     break;
                  }
               }

               if(!allDone) {
                  int firstOpen = -1;

                  for(int race = 0; race < GameData.raceCount; ++race) {
                     if(!isStageUnlocked(currentLevel, race)) {
                        firstOpen = race;
                        break;
                     }
                  }

                  // firstOpen cannot stay -1 here, because allDone being false means the loop
                  // above found an unflagged race.
                  unlockStage(currentLevel, firstOpen, true);
               } else if(currentLevel < 3) {
                  unlockWorld(currentLevel + 1, true);
                  unlockNextCar(currentLevel);
               }

               // Marking the current race won makes a replay of the same race give no further
               // progress.
               markStageWon(currentLevel, modeIndex);
            }

            for(int lap = 0; lap < raceLaps; ++lap) {
               // A recorded time of zero is ignored unless no best lap exists yet. A best of zero
               // is still replaced by the first lap, even when that lap is zero.
               if(bestLapTime > lapDurations[lap] && lapDurations[lap] > 0 || bestLapTime == 0) {
                  bestLapTime = lapDurations[lap];
               }
            }

            // This guards the one-time computation, so results, unlocks and messages happen once
            // per finish while the rest of the method runs every frame.
            retryPending = true;
         }

         if(messageShown && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
            resetMessage();
         }

         // For event 19 no win or lose message is shown, and the results scene opens right away
         // once no message is visible.
         if(raceKind == 19) {
            if(!messageShown) {
               enterScene(75);
               Countdown.stopAll();
               pendingMenuAction = -1;
               playCue(0, 9 + (eventPassed?0:1), 1, 100, 0);
            }

            return;
         } else {
            // finishDelay is set to 1 on the first frame and counts down by frameDelta after that.
            // It is never set larger here, so the penalty block runs on the next frame.
            if(finishDelay == 0) {
               finishDelay = 1;
            } else {
               if((finishDelay -= frameDelta) <= 0) {
                  player.speed = 0;
                  speedBoost = 0;
                  player.state = Config2.respawnState;
                  player.steering = 0;
                  // Each pass takes 8000 energy and clamps at zero. The results scene opens only
                  // once energy reaches zero and no message is on screen.
                  player.energy -= 8000;
                  playerHit = true;
                  player.damaged = true;
                  if(player.energy < 0) {
                     player.energy = 0;
                  }

                  if(player.energy == 0 && !messageShown) {
                     finishDelay = 0;
                     enterScene(75);
                     Countdown.stopAll();
                     pendingMenuAction = -1;
                     playCue(0, 9 + (eventPassed?0:1), 1, 100, 0);
                  }
               }

            }
         }
      }
   }


   // Runs one loading step per call; returns true once loading is complete.
   private static boolean loadNextStep() {
      // Stages 4, 5, 10 and 16 have no work and fall through to the default, so they only advance
      // the counter. Each open in one stage is matched by a close in a later one.
      switch(loadStep) {
      case 0:
         saveState();
         GameCanvas.loadMenuTexts(Config2.textPacks[textPackIndex], 0);
         break;
      case 1:
         // The offscreen buffer is created only once and reused across later loads.
         if(backBufferImage == null) {
            backBufferImage = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBufferImage.getGraphics();
         }

         GameCanvas.openPack("/5");
         break;
      case 2:
         disposeFont(0);
         break;
      case 3:
         loadFont(3, 1);
         prepareFontPalette(1, 0);
         prepareFontPalette(1, 1);
         prepareFontPalette(1, 2);
         prepareFontPalette(1, 3);
         disposeFont(1);
         break;
      case 6:
         GameCanvas.closePack();
         break;
      case 7:
         try {
            GameCanvas.loadTexts("/0");
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            Countdown.init(11);
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            Countdown.load("/6", 4);
            Countdown.load("/6", 2);
            Countdown.load("/6", -1);
            Countdown.load("/6", -1);
         } catch (Exception e) {
            e.printStackTrace();
         }
         break;
      case 8:
         GameCanvas.openPack("/8");
         break;
      case 9:
         if(returnSceneId == 9) {
            backgroundImage = loadImageData(9);
            foregroundImage = loadImageData(10);
            // The background is drawn into the offscreen buffer once and then dropped, which frees
            // the image while the buffer keeps the picture.
            if(backgroundImage != null) {
               beginOffscreen();
               setClipRect(0, 0, screenWidth, screenHeight);
               GameCanvas.graphics.drawImage(backgroundImage, 0, 0, 0);
               endOffscreen();
               backgroundImage = null;
            }
         }
         break;
      case 11:
         GameCanvas.closePack();
         break;
      case 12:
         GameCanvas.openPack("/7");
         break;
      case 13:
         loadTileLayer(49, true);
         loadTileLayer(57, false);
         loadTileLayer(58, false);
         loadTileLayer(59, false);
         loadTileLayer(60, false);
         break;
      case 14:
         // This layer survives across loads, so it is only loaded and cached the first time.
         if(sprites[10] == null) {
            loadTileLayer(10, false);
            sprites[10].prepare(0, 0, -1, -1);
            sprites[10].layout.cacheFrames();
         }
         break;
      case 15:
         loadTileLayer(52, true);
         if(returnSceneId == 9) {
            loadTileLayer(56, true);
         }

         loadTileLayer(53, true);
         loadTileLayer(54, true);
         loadTileLayer(47, true);
         loadTileLayer(48, true);
         loadTileLayer(46, true);
         break;
      case 17:
         GameCanvas.closePack();
         break;
      case 18:
         levelData = new short[5][][];
         opponentEntries = new int[5][][];
         opponentCounts = new int[5][];
         eventValues = new int[5][][];
         eventValueCounts = new int[5][];
         eventRoutes = new int[5][][];
         eventRouteCounts = new int[5][];
         eventTriggers = new int[5][][];
         eventTriggerCounts = new int[5][];
         eventGoals = new int[5][][];
         eventGoalCounts = new int[5][];
         GameCanvas.openPack("/3");

         // Events are read for 5 series, each from its own section. Field reads must follow the
         // file layout exactly, since skipped records are jumped over by fixed byte sizes.
         for(int series = 0; series < 5; ++series) {
            GameCanvas.selectEntry(series);
            int eventCount = GameCanvas.readByte() & 255;
            levelData[series] = new short[eventCount][16];
            eventRoutes[series] = new int[eventCount][];
            opponentCounts[series] = new int[eventCount];
            opponentEntries[series] = new int[eventCount][];
            eventValueCounts[series] = new int[eventCount];
            eventValues[series] = new int[eventCount][];
            eventRouteCounts[series] = new int[eventCount];
            eventTriggers[series] = new int[eventCount][];
            eventTriggerCounts[series] = new int[eventCount];
            eventGoals[series] = new int[eventCount][];
            eventGoalCounts[series] = new int[eventCount];

            for(int event = 0; event < eventCount; ++event) {
               levelData[series][event][0] = (short)(GameCanvas.readByte() & 255);
               levelData[series][event][1] = (short)GameCanvas.readShort();
               levelData[series][event][2] = (short)GameCanvas.readShort();
               levelData[series][event][3] = (short)GameCanvas.readShort();
               levelData[series][event][4] = (short)(GameCanvas.readByte() & 255);
               levelData[series][event][5] = (short)(GameCanvas.readByte() & 255);
               levelData[series][event][6] = (short)(GameCanvas.readByte() & 255);
               levelData[series][event][7] = (short)GameCanvas.readShort();
               levelData[series][event][8] = (short)(GameCanvas.readByte() & 255);
               // Field 9 is read as a signed byte, unlike the other byte fields, which are masked
               // to 0..255.
               levelData[series][event][9] = (byte)GameCanvas.readByte();
               levelData[series][event][10] = (short)(GameCanvas.readByte() & 255);
               levelData[series][event][11] = (short)GameCanvas.readShort();
               levelData[series][event][12] = (short)GameCanvas.readShort();
               levelData[series][event][13] = (short)GameCanvas.readShort();
               levelData[series][event][14] = (short)GameCanvas.readShort();
               levelData[series][event][15] = (short)GameCanvas.readShort();
               int skipCount = GameCanvas.readByte() & 255;

               for(int k = 0; k < skipCount; ++k) {
                  GameCanvas.skipBytes(5);
               }

               int pointCount = GameCanvas.readByte() & 255;
               opponentCounts[series][event] = pointCount;
               // Points are stored as pairs, so entry 2p holds the first value and 2p + 1 the
               // second.
               opponentEntries[series][event] = new int[pointCount << 1];

               for(int p = 0; p < pointCount; ++p) {
                  opponentEntries[series][event][p << 1] = GameCanvas.readByte() & 255;
                  opponentEntries[series][event][(p << 1) + 1] = GameCanvas.readByte() & 255;
               }

               int valueCount = GameCanvas.readByte() & 255;
               eventValueCounts[series][event] = valueCount;
               eventValues[series][event] = new int[valueCount];

               for(int v = 0; v < valueCount; ++v) {
                  eventValues[series][event][v] = GameCanvas.readShort();
               }

               int shortRecords = GameCanvas.readByte() & 255;

               for(int k = 0; k < shortRecords; ++k) {
                  GameCanvas.skipBytes(7);
               }

               int longRecords;
               if((longRecords = GameCanvas.readByte() & 255) > 0) {
                  for(int k = 0; k < longRecords; ++k) {
                     GameCanvas.skipBytes(19);
                  }
               }

               int moreRecords;
               if((moreRecords = GameCanvas.readByte() & 255) > 0) {
                  for(int k = 0; k < moreRecords; ++k) {
                     GameCanvas.skipBytes(7);
                  }
               }

               int groupCount;
               if((groupCount = GameCanvas.readByte() & 255) > 0) {
                  for(int group = 0; group < groupCount; ++group) {
                     int entryCount;
                     if((entryCount = GameCanvas.readByte() & 255) > 0) {
                        for(int k = 0; k < entryCount; ++k) {
                           GameCanvas.skipBytes(8);
                        }
                     }
                  }
               }

               int goalCount;
               // When the goal count is zero, the goal array stays null and its count stays 0.
               if((goalCount = GameCanvas.readByte() & 255) > 0) {
                  eventGoalCounts[series][event] = goalCount;
                  eventGoals[series][event] = new int[goalCount * 3];

                  for(int goal = 0; goal < goalCount; ++goal) {
                     eventGoals[series][event][goal * 3] = (short)GameCanvas.readShort();
                     eventGoals[series][event][goal * 3 + 1] = (short)GameCanvas.readShort();
                     eventGoals[series][event][goal * 3 + 2] = (short)GameCanvas.readShort();
                  }
               }

               int triggerCount;
               if((triggerCount = GameCanvas.readByte() & 255) > 0) {
                  eventTriggerCounts[series][event] = triggerCount;
                  eventTriggers[series][event] = new int[triggerCount * 5];

                  for(int trigger = 0; trigger < triggerCount; ++trigger) {
                     eventTriggers[series][event][trigger * 5] = GameCanvas.readByte() & 255;
                     eventTriggers[series][event][trigger * 5 + 1] = (short)GameCanvas.readShort();
                     eventTriggers[series][event][trigger * 5 + 2] = (short)GameCanvas.readShort();
                     eventTriggers[series][event][trigger * 5 + 3] = (short)GameCanvas.readShort();
                     eventTriggers[series][event][trigger * 5 + 4] = 0;
                  }
               }

               int extraCount;
               if((extraCount = GameCanvas.readByte() & 255) > 0) {
                  GameCanvas.skipBytes(extraCount * 7);
               }

               int blockCount;
               if((blockCount = GameCanvas.readByte() & 255) > 0) {
                  // This skips a one-byte length plus 13 bytes per block: 10 from (blockCount*5)
                  // << 1 and 3 from blockCount*3.
                  GameCanvas.skipBytes((GameCanvas.readByte() & 255) + (blockCount * 5 << 1) + blockCount * 3);
               }

               int routeCount = GameCanvas.readByte() & 255;
               eventRouteCounts[series][event] = routeCount;
               eventRoutes[series][event] = new int[routeCount << 1];

               for(int r = 0; r < routeCount; ++r) {
                  eventRoutes[series][event][r << 1] = (short)GameCanvas.readShort();
                  eventRoutes[series][event][(r << 1) + 1] = (short)GameCanvas.readShort();
               }
            }
         }

         GameCanvas.closePack();
         break;
      case 19:
         textBuffer = new StringBuffer();
         break;
      case 20:
         if(logoImage != null) {
            logoImage = null;
         }

         // Returning true here leaves loadStep at 20, so later calls keep reporting that
         // loading is complete.
         return true;
      default:
         break;
      }

      ++loadStep;
      return false;
   }


   private static void loadMenuLayer() {
      GameCanvas.openPack("/7");
      loadTileLayer(52, true);
      GameCanvas.closePack();
   }


   private static void moveToNode(int index, boolean isForward) {
      advanceDialogPage();
      int nextNode;
      // Column 0 of a menu row is its scene, and columns 1 and up are child nodes per item. A
      // child of -1 means the item goes back up a level.
      if((nextNode = menuStructure[menuNode][index + 1]) == -1) {
         popStack();
      } else {
         int scene = menuStructure[nextNode][0];
         // Going forward pushes the current node and raises the depth. Otherwise the scene is
         // swapped in place with the depth unchanged, so the saved entry is overwritten by the
         // next push.
         if(isForward) {
            menuStack[menuDepth] = menuNode;
            enterScene(scene);
            menuNode = nextNode;
            ++menuDepth;
         } else {
            menuStack[menuDepth] = menuNode;
            onSceneStart(scene);
            currentScene = scene;
            fadeTimer = 0;
            needsRedraw = true;
            backtracked = true;
            menuNode = nextNode;
         }
      }

   }


   private static void popStack() {
      // Popping at the root does nothing, so the depth never goes negative.
      if(menuDepth > 0) {
         --menuDepth;
         menuNode = menuStack[menuDepth];
         canConfirm = true;
         needsRedraw = true;
         enterScene(menuStructure[menuNode][0]);
      }
   }


   private static boolean handleInput(int index, int totalItems, boolean verticalKeys, boolean confirmKey) {
      // A confirm key returns true before the up and down keys are read, so a selection never
      // moves and confirms in the same frame.
      if(canConfirm && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
         if(confirmClick && soundEnabled) {
            try {
               if(!Countdown.isPlaying(0) && currentScene != 15 && currentScene != 28) {
                  playCue(1, 2, 1, 100, 7);
               }
            } catch (Exception e) {
            }
         }

         return true;
      } else {
         if(GameCanvas.isKeyPressed(verticalKeys?1:3)) {
            try {
               if(!Countdown.isPlaying(0)) {
                  playCue(1, -1, 1, 100, 0);
               }
            } catch (Exception e) {
            }

            if(menuCursors[index] == 0) {
               // Moving up from the first item wraps to the last, and the scroll window moves to
               // show the final rows.
               menuCursors[index] = totalItems - 1;
               if(visibleRows > 0) {
                  scrollTop = totalItems - visibleRows;
               }
            } else {
               --menuCursors[index];
               if(visibleRows > 0 && menuCursors[index] < scrollTop) {
                  scrollTop = menuCursors[index];
               }
            }

            selectionChanged[index] = true;
         }

         if(GameCanvas.isKeyPressed(verticalKeys?2:4)) {
            try {
               if(!Countdown.isPlaying(0)) {
                  playCue(1, -1, 1, 100, 0);
               }
            } catch (Exception e) {
            }

            if(menuCursors[index] == totalItems - 1) {
               menuCursors[index] = 0;
               if(visibleRows > 0) {
                  scrollTop = 0;
               }
            } else {
               ++menuCursors[index];
               // Moving down keeps the selection inside the visible window by scrolling so it
               // becomes the bottom row.
               if(visibleRows > 0 && menuCursors[index] >= scrollTop + visibleRows) {
                  scrollTop = menuCursors[index] + 1 - visibleRows;
               }
            }

            selectionChanged[index] = true;
         }

         return false;
      }
   }


   private static void showDialog(int dialogId) {
      // Dialog entries are stored as pairs, and a random pair is picked. Its first value is the
      // text id.
      int choice = GameCanvas.random(0, Layout2.dialogs[dialogId].length / 2);
      dialogTextId = Layout2.dialogs[dialogId][choice << 1];
      dialogFaceId = 0;
      dialogPage = 0;
      dialogText = GameCanvas.getText(dialogTextId);
      dialogOpening = true;
      dialogTimer = 0L;
      if(currentScene == 69) {
         sprites[48].setAnimation(3, 1);
      } else {
         sprites[48].setAnimation(0, 1);
      }

      sprites[48].setPlaying(true);
      playCue(1, -1, 1, 100, 7);
      // dialogFaceId was set to 0 just above, so this branch is not reached from here.
      if(dialogFaceId == -1) {
         dialogFaceId = 0;
      }

   }


   private static void setDialogFace(int lineId) {
      dialogFaceId = lineId;
   }


   private static void advanceDialogPage() {
      // When the last page is passed, the dialog closes: a text id of -1 makes drawDialog draw
      // nothing.
      if(dialogPage < dialogPageCount - 1) {
         ++dialogPage;
         dialogTimer = 0L;
      } else {
         dialogTextId = -1;
         dialogTimer = 0L;
         dialogText = null;
         dialogPage = 0;
      }

   }


   private static void drawDialog(boolean confirmKey, boolean cancelKey) {
      if(dialogTextId < 0) {
         ;
      } else {
         int animation = sprites[48].animation;
         int frame = sprites[48].frame;
         sprites[48].layout.drawFrame(GameCanvas.graphics, animation, frame, 22, 125, 0);
         int frameId = sprites[48].layout.getFrameId(animation, frame);
         int flags = sprites[48].layout.frameFlags[sprites[48].layout.frameStart[animation] + frame] & 255;
         int[] box = new int[4];
         sprites[48].layout.getRect(frameId, 0, box, flags);
         box[0] += 22 + sprites[48].layout.getOffsetX(frameId);
         box[1] += 125 + sprites[48].layout.getOffsetY(frameId);
         int clipX = GameCanvas.graphics.getClipX();
         int clipY = GameCanvas.graphics.getClipY();
         int clipWidth = GameCanvas.graphics.getClipWidth();
         int clipHeight = GameCanvas.graphics.getClipHeight();
         // Drawing is clipped to the box of the dialog frame, and the earlier clip is restored
         // afterward.
         GameCanvas.graphics.setClip(box[0], box[1], box[2], box[3]);
         fonts[0].setPalette(0);
         int[] textArea = new int[4];
         int textFrame;
         if(currentScene == 69) {
            textFrame = sprites[48].layout.getFrameId(5, 0);
         } else {
            textFrame = sprites[48].layout.getFrameId(2, 0);
         }

         sprites[48].layout.getRect(textFrame, 0, textArea, 0);
         short[] lineBreaks = fonts[0].layout.wrapText(dialogText, textArea[2]);
         int lineHeight = fonts[0].layout.getLineHeight() + fonts[0].layout.getLineSpacing();
         int linesPerPage = textArea[3] / lineHeight;
         // This is ceiling division of the line count by lines per page: 7 lines at 3 per page
         // gives (7 - 1) / 3 + 1 = 3 pages. A line height taller than the text area makes
         // linesPerPage zero, and this divides by it.
         dialogPageCount = (lineBreaks[0] - 1) / linesPerPage + 1;
         // The last page may hold fewer lines than a full page. With 7 lines and 3 per page, page
         // 2 shows 7 - 2*3 = 1 line.
         int linesOnPage = linesPerPage > lineBreaks[0] - dialogPage * linesPerPage?lineBreaks[0] - dialogPage * linesPerPage:linesPerPage;
         short start = 0;
         // Each wrapped line takes two entries after the count in lineBreaks[0], and the odd slot
         // (2*i + 1) is that line's end offset, so the page ends at the last line it shows. For
         // example, with 3 lines per page on page 1, start is the end of line 2 and end is the end
         // of line 5.
         short end = lineBreaks[(linesOnPage - 1 << 1) + 1];
         if(dialogPage > 0) {
            start = lineBreaks[(dialogPage * linesPerPage - 1 << 1) + 1];
            end = lineBreaks[(dialogPage * linesPerPage + linesOnPage - 1 << 1) + 1];
         }

         drawTextWrapped(dialogText.substring(start, end), 0, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), box[2], 5, 3, true);
         GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         // Pages turn by themselves every 8000 time units. On the final page the timer keeps
         // running, so a cancel key can close the dialog once it passes 8000.
         if((dialogTimer += GameCanvas.frameTime) >= 8000L && dialogPage < dialogPageCount - 1) {
            ++dialogPage;
            dialogTimer = 0L;
         }

         if(dialogTimer >= 8000L && cancelKey) {
            if(currentScene == 69) {
               sprites[48].setAnimation(4, 1);
            } else {
               sprites[48].setAnimation(1, 1);
            }

            sprites[48].update();
            if(sprites[48].animationDone) {
               advanceDialogPage();
               return;
            }
         } else if(dialogOpening) {
            sprites[48].update();
            if(sprites[48].animationDone) {
               dialogOpening = false;
               if(currentScene == 69) {
                  sprites[48].setAnimation(5, -1);
                  return;
               }

               sprites[48].setAnimation(2, -1);
               return;
            }
         }

      }
   }


   private static void drawFrame() {
      if(needsRedraw) {
         if(enterFlag) {
            // Entering the title menu clears the first 100 selection slots, so the arrays must
            // hold at least 100 entries.
            for(int item = 0; item < 100; ++item) {
               menuCursors[item] = 0;
               selectionChanged[item] = false;
            }

            menuDepth = 0;
            menuNode = 1;
            canConfirm = true;
            GameCanvas.clearKeys();
            menuCursors[menuDepth] = 0;
            menuTicks = 0;
         }

         menuOverlay = false;
         carSelectable = false;
         needsRedraw = false;
         if(backgroundImage != null) {
            backgroundImage = null;
         }

         if(sprites[56] != null) {
            unloadTileLayer(56);
         }

         if(foregroundImage != null) {
            foregroundImage = null;
         }
      }

      int[] items = GameData.menuItems;
      // Each matching key moves the cheat sequence forward, and any other key starts it over. A
      // full sequence switches cheat mode and clears the flags.
      if(GameCanvas.isKeyPressed(Config2.cheatCode[cheatStep])) {
         ++cheatStep;
      } else if(GameCanvas.pollKey() != -1) {
         cheatStep = 0;
      }

      if(cheatStep == Config2.cheatCode.length) {
         cheatStep = 0;
         cheatOn = !cheatOn;
         clearFlags();
      }

      int[] bounds = new int[4];
      if(enterFlag) {
         beginOffscreen();
         setClipRect(0, 0, screenWidth, screenHeight);
         sprites[52].drawFrame(GameCanvas.graphics, 2, 0, 0);
         sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
         sprites[49].layout.getRect(30, 0, bounds, 0);
         fonts[1].setPalette(2);
         drawText(GameCanvas.getText(126), 1, bounds[0], bounds[1], 20);
         sprites[48].drawFrame(GameCanvas.graphics, 4, 92, 137);
         drawSoftKeys(null, GameCanvas.getText(7));
         endOffscreen();
      }

      drawBackBuffer();
      drawItemList(items, menuCursors[menuDepth]);
      sprites[48].layout.getRect(4, 0, bounds, 0);
      fonts[0].setPalette(0);
      int hintId;
      if(menuNode == 1) {
         hintId = GameData.rootHints[menuCursors[menuDepth]];
      } else {
         hintId = GameData.subHints[menuCursors[menuDepth]];
      }

      drawTextWrapped(GameCanvas.getText(hintId), 0, 92 + bounds[0], 137 + bounds[1] + (bounds[3] >> 1), bounds[2], 5, 6, true);
      if(cheatOn) {
         drawText("Cheat mode is enabled!", 0, Config.screenWidth - 95, 5, 20);
      }

      // The first root item picks play mode 0 and the second picks mode 1. Any item then moves
      // forward into its child node.
      if(handleInput(menuDepth, items.length, true, true)) {
         switch(menuCursors[menuDepth]) {
         case 0:
            playMode = 0;
            break;
         case 1:
            playMode = 1;
            carSelectable = true;
            break;
         default:
            break;
         }

         moveToNode(menuCursors[menuDepth], true);
      }

   }

    /**
     * Menu screens for choosing a world, a car and a stage. All state is static and shared between the
     * update methods, so each screen must reset what it uses when `needsRedraw` is set.
     */


    private static void updateWorldSelect() {
        if (needsRedraw) {
            needsRedraw = false;
            menuCursors[menuDepth] = currentLevel;
            showDialog(5);
        }
        if (enterFlag) {
            beginOffscreen();
            drawClearBackground(0, 0, screenWidth, screenHeight);
            int[] rect = new int[4];
            sprites[52].drawFrame(GameCanvas.graphics, 1, 0, 0);
            sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
            sprites[49].layout.getRect(30, 0, rect, 0);
            fonts[1].setPalette(2);
            drawText(GameCanvas.getText(165), 1, rect[0], rect[1], 20);
            sprites[10].drawFrame(GameCanvas.graphics, 5, 10, 47);
            sprites[47].drawFrameAligned(GameCanvas.graphics, dialogFaceId, screenWidth, screenHeight, 0);
            drawSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
            endOffscreen();
        }
        drawBackBuffer();
        int[] itemTexts = GameData.worldNameTexts;
        int selected = menuCursors[menuDepth];
        visibleRows = 4;
        // The list only scrolls down here. With 4 visible rows and `selected` 5, `scrollTop`
        // becomes 2, so rows 2 to 5 are shown.
        if (selected >= scrollTop + visibleRows) {
            scrollTop = selected + 1 - visibleRows;
        }
        int[] rect = new int[4];
        for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
            sprites[10].layout.getRect(5, row - scrollTop, rect, 0);
            int itemX = 10 + rect[0];
            int itemY = 47 + rect[1] - 3;
            if (selected == row) {
                fonts[1].setPalette(1);
                sprites[10].drawFrame(GameCanvas.graphics, 2, itemX, itemY);
                drawLocalizedText(itemTexts[row], 1, itemX, itemY, 20);
            } else {
                fonts[1].setPalette(0);
                drawLocalizedText(itemTexts[row], 1, itemX, itemY, 20);
            }
            if (!isWorldUnlocked(row)) {
                sprites[49].drawFrame(GameCanvas.graphics, 37, itemX + rect[2], itemY + rect[3]);
            }
        }
        // lock icons are drawn again on top of all rows
        for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
            sprites[10].layout.getRect(5, row - scrollTop, rect, 0);
            int itemX = 10 + rect[0];
            int itemY = 47 + rect[1] - 3;
            if (!isWorldUnlocked(row)) {
                sprites[49].drawFrame(GameCanvas.graphics, 37, itemX + rect[2], itemY + rect[3]);
            }
        }
        if (visibleRows < itemTexts.length) {
            drawCursorPair(60, 47, 170);
        }
        drawDialog(false, true);
        // `currentLevel` follows the cursor every frame, even before confirm, so the stage screen
        // opens on the last highlighted world.
        currentLevel = menuCursors[menuDepth];
        // Confirm takes effect only when the world under the cursor is unlocked. A locked world
        // leaves the screen unchanged.
        if (handleInput(menuDepth, 4, true, true) && isWorldUnlocked(menuCursors[menuDepth])) {
            currentLevel = menuCursors[menuDepth];
            advanceDialogPage();
            moveToNode(0, true);
            // In `playMode` 0 the stage screen is skipped: a stage is picked automatically and
            // started right away.
            if (playMode == 0) {
                // In an unfinished world, `modeIndex` jumps to the first stage that is unlocked
                // and not completed. If no stage matches, it keeps its previous value.
                if (!isWorldWon(currentLevel)) {
                    // jump to the first unlocked stage that is not completed yet
                    for (int stage = 0; stage < GameData.raceCount; stage++) {
                        if (isStageUnlocked(currentLevel, stage) && !isStageWon(currentLevel, stage)) {
                            modeIndex = stage;
                            break;
                        }
                    }
                } else {
                    modeIndex = 0;
                }
                // Each world owns four consecutive record slots, e.g. world 2, stage 3 gives slot
                // 2*4+3 = 11. This matches the fixed four-stage search above.
                trackIndex = modeIndex + (currentLevel << 2);
                startSelectedStage();
            }
        }
        if (GameCanvas.isKeyPressed(19)) {
            // Going back resets the world so the next visit starts at the first world.
            currentLevel = 0;
            advanceDialogPage();
            popStack();
        }
    }


    /**
     * Car screen steps: 0 waits for any key, 1 waits `Config.hintDelay` and then shows the car
     * hint, 2 waits until the hint is closed, and 3 runs the option menu.
     */
    private static void updateCarSelect() {
        if (needsRedraw) {
            needsRedraw = false;
            // With a car choice the cursor starts on the start row (2 of 0..2). Without one it
            // starts on row 1, which maps to the same start row because of the +1 offset in
            // `drawCarOptions`.
            if (carSelectable) {
                menuCursors[menuDepth] = 2;
                selectedIndex = 0;
            } else {
                menuCursors[menuDepth] = 1;
            }
            variantIndex = 0;
            carConfirmed = false;
            carHintTimer = 0;
            carScreenStep = 0;
        }
        int[] rect = new int[4];
        // The cached background is rebuilt only on a full redraw or after the car changed
        // (`panelDirty`). Other frames just blit the cache.
        if (enterFlag || panelDirty) {
            beginOffscreen();
            drawClearBackground(0, 0, screenWidth, screenHeight);
            sprites[52].drawFrame(GameCanvas.graphics, 5, 0, 0);
            sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
            sprites[49].layout.getRect(30, 0, rect, 0);
            fonts[1].setPalette(2);
            drawText(GameCanvas.getText(167), 1, rect[0], rect[1], 20);
            sprites[10].layout.getRect(15, 0, rect, 0);
            sprites[53].drawFrame(GameCanvas.graphics, 0, 8 + rect[0], 34 + rect[1]);
            // While choosing, `selectedIndex` is a position in `GameData.carOrder`, not a `carTable`
            // index. That is why the table is read through `carOrder` here.
            if (carSelectable) {
                sprites[54].drawFrame(GameCanvas.graphics, GameData.carOrder[selectedIndex], 8 + rect[0], 34 + rect[1]);
                if (!isCarUnlocked(selectedIndex)) {
                    sprites[10].layout.getRect(15, 5, rect, 0);
                    fonts[0].setPalette(0);
                    drawText(GameCanvas.getText(212), 0, 8 + rect[0] + rect[2], 34 + rect[1], 24);
                }
            } else {
                sprites[54].drawFrame(GameCanvas.graphics, selectedIndex, 8 + rect[0], 34 + rect[1]);
            }
            sprites[10].drawFrame(GameCanvas.graphics, 15, 8, 34);
            // Even entries hold labels and odd entries hold the matching values. Row r draws
            // `lines[2r]` on the left and `lines[2r+1]` right-aligned.
            String[] lines = new String[8];
            if (carSelectable) {
                lines[1] = GameCanvas.getText(GameData.carTable[GameData.carOrder[selectedIndex]][3]);
                lines[3] = GameCanvas.getText(GameData.carTable[GameData.carOrder[selectedIndex]][4]);
                lines[5] = GameCanvas.getText(GameData.carTable[GameData.carOrder[selectedIndex]][5]);
                lines[7] = GameCanvas.getText(GameData.carTable[GameData.carOrder[selectedIndex]][6]);
            } else {
                lines[1] = GameCanvas.getText(GameData.carTable[selectedIndex][3]);
                lines[3] = GameCanvas.getText(GameData.carTable[selectedIndex][4]);
                lines[5] = GameCanvas.getText(GameData.carTable[selectedIndex][5]);
                lines[7] = GameCanvas.getText(GameData.carTable[selectedIndex][6]);
            }
            StringBuffer buffer = new StringBuffer();
            // The backslash and the digit 1 are prepended to each label as a prefix for
            // `drawTextWithBackground`.
            buffer.append('\\');
            buffer.append(1);
            buffer.append(GameCanvas.getText(257));
            lines[0] = buffer.toString();
            buffer.delete(0, buffer.length());
            buffer.append('\\');
            buffer.append(1);
            buffer.append(GameCanvas.getText(258));
            lines[2] = buffer.toString();
            buffer.delete(0, buffer.length());
            buffer.append('\\');
            buffer.append(1);
            buffer.append(GameCanvas.getText(259));
            lines[4] = buffer.toString();
            buffer.delete(0, buffer.length());
            buffer.append('\\');
            buffer.append(1);
            buffer.append(GameCanvas.getText(260));
            lines[6] = buffer.toString();
            buffer.delete(0, buffer.length());
            for (int row = 0; row < lines.length / 2; row++) {
                sprites[10].layout.getRect(15, row + 1, rect, 0);
                fonts[1].setPalette(0);
                drawTextWithBackground(lines[row << 1], 1, 8 + rect[0], 34 + rect[1], false, false, true, 16777215, 20);
                fonts[0].setPalette(0);
                drawText(lines[(row << 1) + 1], 0, 8 + rect[0] + rect[2], 34 + rect[1], 24);
            }
            endOffscreen();
            panelDirty = false;
        }
        drawBackBuffer();
        switch (carScreenStep) {
            case 0:
                sprites[10].layout.getRect(15, 6, rect, 0);
                fonts[1].setPalette(0);
                if (carSelectable) {
                    drawTextBoxCentered(GameCanvas.getText(GameData.carTable[GameData.carOrder[selectedIndex]][0]), 1, 8 + rect[0], 34 + rect[1], true, true, false);
                } else {
                    drawTextBox(GameCanvas.getText(GameData.carTable[selectedIndex][0]), 1, 8 + rect[0], 34 + rect[1], true, false);
                }
                sprites[10].layout.getRect(15, 8, rect, 0);
                fonts[1].setPalette(1);
                // Blinks by switching palette every 4 frames.
                if (GameCanvas.frameCounter / 4 % 2 == 0) {
                    fonts[1].setPalette(0);
                }
                drawTextBox(GameCanvas.getText(0), 1, 8 + rect[0], 34 + rect[1], false, false);
                drawSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
                // Both branches move to step 1 on any key. Step 1 then waits `Config.hintDelay`
                // before showing the hint.
                if (GameCanvas.pollKey() != -1) {
                    if (carSelectable) {
                        carScreenStep = 1;
                        break;
                    }
                    carScreenStep = 1;
                }
                break;
            case 1:
                drawCarOptions(false);
                // `carHintTimer` adds up frame times. It is reset only on screen init, so the hint
                // shows once per visit.
                if ((carHintTimer += frameDelta) > Config.hintDelay) {
                    int car = selectedIndex;
                    if (carSelectable) {
                        showDialog(7 + GameData.carOrder[car]);
                    } else {
                        showDialog(car + 7);
                    }
                    carScreenStep = 2;
                }
                break;
            case 2:
                drawCarOptions(false);
                if (dialogTextId < 0) {
                    carScreenStep = 3;
                } else {
                    sprites[47].drawFrame(GameCanvas.graphics, dialogFaceId, Popup.x, Popup.y);
                    drawDialog(false, true);
                    drawSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
                }
                if (GameCanvas.isKeyPressed(5)) {
                    advanceDialogPage();
                    // The menu advances only if closing the hint really cleared `dialogTextId`.
                    // Otherwise the key only dismisses.
                    if (dialogTextId < 0) {
                        if (carSelectable) {
                            // On confirm the `carOrder` position is turned into the real
                            // `carTable` index, so later screens read `selectedIndex` as a table index.
                            selectedIndex = GameData.carOrder[selectedIndex];
                        }
                        moveToNode(menuCursors[menuDepth], true);
                    }
                    break;
                }
                if (GameCanvas.pollKey() != -1) {
                    advanceDialogPage();
                }
                break;
            case 3:
                {
                    drawCarOptions(true);
                    int itemCount;
                    if (carSelectable) {
                        itemCount = 3;
                    } else {
                        itemCount = 2;
                    }
                    if (handleInput(menuDepth, itemCount, true, true)) {
                        if (carSelectable) {
                            // Same conversion as in step 2. It must happen exactly once, just
                            // before `moveToNode`.
                            selectedIndex = GameData.carOrder[selectedIndex];
                        }
                        moveToNode(menuCursors[menuDepth], true);
                    }
                    break;
                }
            default:
                break;
        }
        if (GameCanvas.isKeyPressed(19)) {
            // Resets the position to the first car so the next visit does not start from a
            // converted table index.
            if (carSelectable) {
                selectedIndex = 0;
            }
            variantIndex = 0;
            popStack();
        }
    }


    /**
     * Draws the car, variant and start rows. When `acceptInput` is true it also lets left and
     * right change the value on the selected row, and it sets `canConfirm` only on the start row.
     */
    private static void drawCarOptions(boolean acceptInput) {
        int[] rect = new int[4];
        int oldVariant = variantIndex;
        int oldCar = selectedIndex;
        if (carSelectable) {
            boolean carRowSelected = menuCursors[menuDepth] == 0;
            sprites[10].layout.getRect(15, 6, rect, 0);
            fonts[1].setPalette(0);
            drawTextBoxCentered(GameCanvas.getText(GameData.carTable[GameData.carOrder[selectedIndex]][0]), 1, 8 + rect[0], 34 + rect[1], true, true, carRowSelected);
            boolean variantRowSelected = menuCursors[menuDepth] == 1;
            sprites[10].layout.getRect(15, 7, rect, 0);
            fonts[0].setPalette(0);
            drawTextBox(GameCanvas.getText(346 + variantIndex), 0, 8 + rect[0], 34 + rect[1], true, variantRowSelected);
            int startRowSelected = menuCursors[menuDepth] == 2 ? 1 : 0;
            sprites[10].layout.getRect(15, 8, rect, 0);
            fonts[1].setPalette(startRowSelected != 0 ? 1 : 2);
            if (GameCanvas.frameCounter / 3 % 2 == 0) {
                fonts[1].setPalette(2);
            }
            drawTextBox(GameCanvas.getText(348), 1, 8 + rect[0], 34 + rect[1], false, false);
            if (menuCursors[menuDepth] == 0) {
                drawSoftKeys(GameCanvas.getText(8), null);
                canConfirm = false;
                int length = GameData.carTable.length;
                if (acceptInput && GameCanvas.isKeyPressed(4)) {
                    // Wraps around the table. Adding `length` before the modulo keeps the result
                    // non-negative, e.g. 0 with 5 cars gives 4.
                    selectedIndex = (selectedIndex + 1) % length;
                    panelDirty = true;
                } else if (acceptInput && GameCanvas.isKeyPressed(3)) {
                    selectedIndex = (selectedIndex - 1 + length) % length;
                    panelDirty = true;
                }
            } else if (menuCursors[menuDepth] == 1) {
                drawSoftKeys(GameCanvas.getText(8), null);
                canConfirm = false;
                int length = GameData.variants.length;
                if (acceptInput && GameCanvas.isKeyPressed(3)) {
                    // Same wrap rule for variants. Adding `length - 1` steps back one without
                    // going negative.
                    variantIndex = (variantIndex + length - 1) % length;
                } else if (acceptInput && GameCanvas.isKeyPressed(4)) {
                    variantIndex = (variantIndex + 1) % length;
                }
            } else if (menuCursors[menuDepth] == 2) {
                // On the start row, confirm is offered only for an available car. Otherwise the
                // right soft key is cleared.
                if (isCarUnlocked(selectedIndex)) {
                    canConfirm = true;
                    drawSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
                } else {
                    canConfirm = false;
                    drawSoftKeys(GameCanvas.getText(8), null);
                }
            }
        } else {
            // without car choice the rows start at the variant row
            int row = menuCursors[menuDepth] + 1;
            sprites[10].layout.getRect(15, 6, rect, 0);
            fonts[1].setPalette(0);
            drawTextBox(GameCanvas.getText(GameData.carTable[selectedIndex][0]), 1, 8 + rect[0], 34 + rect[1], true, false);
            boolean variantRowSelected = row == 1;
            sprites[10].layout.getRect(15, 7, rect, 0);
            fonts[0].setPalette(0);
            drawTextBox(GameCanvas.getText(346 + variantIndex), 0, 8 + rect[0], 34 + rect[1], true, variantRowSelected);
            // Without a car choice only rows 1 (variant) and 2 (start) exist. Cursor 0 and 1 map
            // to them.
            int startRowSelected = row == 2 ? 1 : 0;
            sprites[10].layout.getRect(15, 8, rect, 0);
            fonts[1].setPalette(startRowSelected != 0 ? 1 : 2);
            if (GameCanvas.frameCounter / 3 % 2 == 0) {
                fonts[1].setPalette(2);
            }
            drawTextBox(GameCanvas.getText(348), 1, 8 + rect[0], 34 + rect[1], false, false);
            if (row == 1) {
                drawSoftKeys(GameCanvas.getText(8), null);
                canConfirm = false;
                int length = GameData.variants.length;
                if (acceptInput && GameCanvas.isKeyPressed(3)) {
                    variantIndex = (variantIndex + length - 1) % length;
                } else if (acceptInput && GameCanvas.isKeyPressed(4)) {
                    variantIndex = (variantIndex + 1) % length;
                }
            } else if (row == 2) {
                drawSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
                canConfirm = true;
            }
        }
        // The click sounds only when a value changed and channel 0 is idle. Sound errors are
        // swallowed so the menu keeps running.
        if (oldVariant != variantIndex || selectedIndex != oldCar) {
            try {
                if (!Countdown.isPlaying(0)) {
                    playCue(1, -1, 1, 100, 0);
                }
            } catch (Exception e) {
            }
        }
    }


    private static void updateStageSelect() {
        if (needsRedraw) {
            menuCursors[menuDepth] = 0;
            // Same slot formula as in `updateWorldSelect`: four slots per world, so world 1, stage
            // 2 gives slot 6.
            trackIndex = modeIndex + (currentLevel << 2);
            // The intro hint is a one-shot flag and is cleared here, so later visits show hint 4.
            if (newStageUnlocked) {
                newStageUnlocked = false;
                showDialog(14);
            } else {
                showDialog(4);
            }
            // Left, right and confirm stay disabled until the opening hint is dismissed.
            stageInputEnabled = false;
            needsRedraw = false;
            // `stageCount` is set once per visit and is used as the modulus for cursor wrapping,
            // e.g. from 0 with 4 stages, left gives 3.
            stageCount = GameData.stageTable[currentLevel].length;
        }
        // The car is refreshed every frame from the stage under the cursor.
        selectedIndex = GameData.stageTable[currentLevel][modeIndex][1];
        int[] rect = new int[4];
        if (enterFlag || panelDirty) {
            beginOffscreen();
            drawClearBackground(0, 0, screenWidth, screenHeight);
            sprites[52].drawFrame(GameCanvas.graphics, 4, 0, 0);
            sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
            sprites[49].layout.getRect(30, 0, rect, 0);
            fonts[1].setPalette(2);
            drawText(GameCanvas.getText(166), 1, rect[0], rect[1], 20);
            int level = GameData.stageTable[currentLevel][modeIndex][4];
            int world = GameData.stageTable[currentLevel][modeIndex][0];
            int goal;
            // A negative level id encodes the goal directly, e.g. level -4 gives goal 3. Only
            // non-negative ids index `levelData`.
            if (level >= 0) {
                goal = levelData[world][level][0];
            } else {
                goal = -level - 1;
            }
            if (world >= 0) {
                sprites[10].layout.getRect(14, 0, rect, 0);
                sprites[Config.worldSpriteIds[world]].drawFrame(GameCanvas.graphics, 0, rect[0], 32 + rect[1]);
                sprites[10].layout.getRect(14, 1, rect, 0);
                fonts[1].setPalette(2);
                drawText(GameCanvas.getText(world + 252), 1, rect[0], 32 + rect[1], 17);
                sprites[49].drawFrame(GameCanvas.graphics, world + 23, rect[0] + rect[2], 32 + rect[1] + rect[3]);
            }
            sprites[10].drawFrame(GameCanvas.graphics, 14, 0, 32);
            int[] rowRect = new int[4];
            StringBuffer buffer = new StringBuffer();
            String[][] lines = new String[4][2];
            if (goal == 19) {
                buffer.append(GameCanvas.getText(174));
                buffer.append(GameCanvas.getText(197));
                lines[0][0] = buffer.toString();
                buffer.delete(0, buffer.length());
                buffer.append(GameCanvas.getText(176 + levelData[world][level][6]));
                lines[0][1] = buffer.toString();
                buffer.delete(0, buffer.length());
                buffer.append("\\");
                buffer.append(1);
                buffer.append(GameCanvas.getText(355));
                lines[1][0] = buffer.toString();
                buffer.delete(0, buffer.length());
            } else if (goal == 1) {
                buffer.append(GameCanvas.getText(174));
                buffer.append(GameCanvas.getText(197));
                lines[0][0] = buffer.toString();
                buffer.delete(0, buffer.length());
                buffer.append(GameCanvas.getText(176 + levelData[world][level][6]));
                lines[0][1] = buffer.toString();
                buffer.delete(0, buffer.length());
                buffer.append("\\");
                buffer.append(1);
                buffer.append(GameCanvas.getText(355));
                lines[1][0] = buffer.toString();
                buffer.delete(0, buffer.length());
            } else {
                buffer.append(GameCanvas.getText(173));
                buffer.append(GameCanvas.getText(197));
                lines[0][0] = buffer.toString();
                buffer.delete(0, buffer.length());
                // The target shown is the product of level fields 7 and 10.
                buffer.append(levelData[world][level][7] * levelData[world][level][10]);
                buffer.append(" ");
                buffer.append(GameCanvas.getText(198));
                lines[0][1] = buffer.toString();
                buffer.delete(0, buffer.length());
                buffer.append(GameCanvas.getText(174));
                buffer.append(GameCanvas.getText(197));
                lines[1][0] = buffer.toString();
                buffer.delete(0, buffer.length());
                buffer.append(GameCanvas.getText(176 + levelData[world][level][6]));
                lines[1][1] = buffer.toString();
                buffer.delete(0, buffer.length());
                buffer.append("\\");
                buffer.append(1);
                buffer.append(GameCanvas.getText(355));
                lines[2][0] = buffer.toString();
                buffer.delete(0, buffer.length());
            }
            // The loop shows filled rows in order, then puts the best record on the row right
            // after the last filled line.
            buffer.delete(0, buffer.length());
            int row = 0;
            for (int line = 0; line < lines.length; line++) {
                if (lines[line][0] != null) {
                    sprites[10].layout.getRect(14, 4 + row++, rowRect, 0);
                    fonts[1].setPalette(0);
                    drawText(lines[line][0], 1, rowRect[0], 32 + rowRect[1], 20);
                    if (lines[line][1] != null) {
                        fonts[1].setPalette(1);
                        drawText(lines[line][1], 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                    }
                } else if (line > 0 && lines[line - 1][0] != null) {
                    // the best record goes on the row after the last filled line
                    sprites[10].layout.getRect(14, 4 + row++, rowRect, 0);
                    int record = bestValues[trackIndex];
                    switch (goal) {
                        case 0:
                        case 15:
                            {
                                fonts[1].setPalette(0);
                                drawText(GameCanvas.getText(186), 1, rowRect[0], 32 + rowRect[1], 16);
                                fonts[1].setPalette(1);
                                String text;
                                // Records 1 to 3 pick a text directly. Any other value falls back
                                // to 194 for goal 0 and 193 for goal 15.
                                switch (record) {
                                    case 1:
                                        text = GameCanvas.getText(192);
                                        break;
                                    case 2:
                                        text = GameCanvas.getText(193);
                                        break;
                                    case 3:
                                        text = GameCanvas.getText(194);
                                        break;
                                    default:
                                        if (goal == 0) {
                                            text = GameCanvas.getText(194);
                                            break;
                                        }
                                        text = GameCanvas.getText(193);
                                        break;
                                }
                                drawText(text, 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                                break;
                            }
                        case 1:
                            fonts[1].setPalette(0);
                            drawText(GameCanvas.getText(196), 1, rowRect[0], 32 + rowRect[1], 16);
                            fonts[1].setPalette(1);
                            drawText(new StringBuffer().append(String.valueOf(record)).append(" ").append(GameCanvas.getText(198)).toString(), 1,
                                    rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                            break;
                        case 3:
                        case 5:
                            fonts[1].setPalette(0);
                            drawText(GameCanvas.getText(163), 1, rowRect[0], 32 + rowRect[1], 16);
                            fonts[1].setPalette(1);
                            drawText(formatTime(record), 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                            break;
                        case 4:
                        case 9:
                        case 14:
                            fonts[1].setPalette(0);
                            drawText(GameCanvas.getText(185), 1, rowRect[0], 32 + rowRect[1], 16);
                            fonts[1].setPalette(1);
                            drawText(String.valueOf(record), 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                            break;
                        case 10:
                            {
                                // `textBuffer` is shared static state, so it is emptied before
                                // reuse.
                                if (textBuffer.length() > 0) {
                                    textBuffer.delete(0, textBuffer.length());
                                }
                                textBuffer.append(record);
                                textBuffer.append(" ");
                                textBuffer.append(GameCanvas.getText(199));
                                fonts[1].setPalette(0);
                                drawText(GameCanvas.getText(187), 1, rowRect[0], 32 + rowRect[1], 16);
                                fonts[1].setPalette(1);
                                drawText(textBuffer.toString(), 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                                break;
                            }
                        case 19:
                            fonts[1].setPalette(0);
                            drawText(GameCanvas.getText(185), 1, rowRect[0], 32 + rowRect[1], 16);
                            fonts[1].setPalette(1);
                            drawText(String.valueOf(record), 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                            break;
                        default:
                            break;
                    }
                }
            }
            sprites[10].layout.getRect(14, 2, rect, 0);
            fonts[1].setPalette(0);
            drawTextBox(GameCanvas.getText(GameData.stageTable[currentLevel][modeIndex][2]), 1, rect[0], 32 + rect[1], true, true);
            endOffscreen();
            panelDirty = false;
        }
        drawBackBuffer();
        sprites[10].layout.getRect(14, 8, rect, 0);
        for (int stage = 0; stage < GameData.stageTable[currentLevel].length; stage++) {
            // Icons are centred in quarters of the screen width. For a width of 240 they sit at x
            // = 30, 90, 150 and 210.
            int iconX = screenWidth / 8 + stage * screenWidth / 4;
            int iconY = 32 + rect[1];
            int icon = GameData.stageTable[currentLevel][stage][3];
            // The cursor stage gets frame 22 when unlocked and 21 when locked. Other stages get
            // frame 20 only when unlocked.
            if (modeIndex == stage) {
                sprites[49].drawFrame(GameCanvas.graphics, icon, iconX, iconY);
                if (isStageUnlocked(currentLevel, stage)) {
                    sprites[49].drawFrame(GameCanvas.graphics, 22, iconX, iconY);
                } else {
                    sprites[49].drawFrame(GameCanvas.graphics, 21, iconX, iconY);
                }
            } else {
                sprites[49].drawFrame(GameCanvas.graphics, icon, iconX, iconY);
                if (isStageUnlocked(currentLevel, stage)) {
                    sprites[49].drawFrame(GameCanvas.graphics, 20, iconX, iconY);
                }
            }
        }
        if (dialogTextId >= 0) {
            sprites[47].drawFrame(GameCanvas.graphics, dialogFaceId, Popup.x, Popup.y);
            drawDialog(false, true);
            // Any key closes the hint and enables stage input; the key is used up by the hint.
            if (GameCanvas.pollKey() != -1) {
                stageInputEnabled = true;
                advanceDialogPage();
                GameCanvas.clearKeys();
            }
        } else {
            stageInputEnabled = true;
        }
        if (isStageUnlocked(currentLevel, modeIndex)) {
            drawSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
        } else {
            drawSoftKeys(GameCanvas.getText(8), null);
        }
        if (stageInputEnabled) {
            int oldCursor = modeIndex;
            if (GameCanvas.isKeyPressed(3)) {
                modeIndex = (modeIndex + stageCount - 1) % stageCount;
                panelDirty = true;
            } else if (GameCanvas.isKeyPressed(4)) {
                modeIndex = (modeIndex + 1) % stageCount;
                panelDirty = true;
            }
            if (oldCursor != modeIndex) {
                try {
                    if (!Countdown.isPlaying(0)) {
                        playCue(1, -1, 1, 100, 0);
                    }
                } catch (Exception e) {}
            }
        }
        // Recomputed every frame so the record slot always follows the cursor after left or right
        // moves.
        trackIndex = modeIndex + (currentLevel << 2);
        // Confirm is checked only once input is enabled, which keeps the key that closes the hint
        // from also starting a stage.
        if (stageInputEnabled && handleInput(menuDepth, 1, false, true)) {
            startSelectedStage();
        }
        // Back clears the chosen level, goal and car fields so the next selection starts from
        // zero.
        if (GameCanvas.isKeyPressed(19)) {
            eventIndex = 0;
            areaIndex = 0;
            trackVariant = 0;
            raceLaps = 0;
            raceKind = 0;
            modeIndex = 0;
            selectedIndex = 0;
            popStack();
        }
    }


    private static void startSelectedStage() {
        eventIndex = GameData.stageTable[currentLevel][modeIndex][4];
        areaIndex = GameData.stageTable[currentLevel][modeIndex][0];
        selectedIndex = GameData.stageTable[currentLevel][modeIndex][1];
        if (eventIndex >= 0 && areaIndex >= 0) {
            trackVariant = levelData[areaIndex][eventIndex][8];
            raceLaps = levelData[areaIndex][eventIndex][10];
            raceKind = levelData[areaIndex][eventIndex][0];
        } else {
            trackVariant = -1;
            raceLaps = -1;
            // A negative level id carries the goal type as -eventIndex-1, e.g. -6 gives goal type 5.
            // Variant and count are then -1 because no table row exists.
            raceKind = -eventIndex - 1;
        }
        // Goal type 3 is run as type 5. The stage panel shows both with the same time record.
        if (raceKind == 3) {
            raceKind = 5;
        }
        // `boostFlag` is set only for these two world and variant pairs. Every other stage
        // clears it, so no value carries over from the previous selection.
        if (areaIndex == 5 && trackVariant == 0 || areaIndex == 4 && trackVariant == 2) {
            boostFlag = 1;
        } else {
            boostFlag = 0;
        }
        // A locked stage does nothing on confirm, and `chosenStage` keeps its earlier value.
        if (isStageUnlocked(currentLevel, modeIndex)) {
            // Goal type 19 opens a dialog and returns before `chosenStage` is stored and before
            // the menu advances.
            if (raceKind == 19) {
                advanceDialogPage();
                enterSceneWithReturn(8, 21);
                return;
            }
            chosenStage = modeIndex;
            moveToNode(menuCursors[menuDepth], true);
        }
    }


	private static void drawRecordTable()
	{
		if(needsRedraw)
		{
			// Runs once on entry: the row shown is reset to modeIndex and insertIndex is cleared
			// before any new score is placed.
			menuCursors[menuDepth] = modeIndex;
			insertIndex = 0;
			needsRedraw = false;
		}
		int xy[] = new int[4];
		sprites[52].drawFrame(GameCanvas.graphics, 4, 0, 0);
		sprites[10].drawFrame(GameCanvas.graphics, 12, 0, 52);
		sprites[49].drawFrame(GameCanvas.graphics, 29, 0, 0);
		sprites[49].layout.getRect(29, 0, xy, 0);
		fonts[1].setPalette(2);
		drawText(GameCanvas.getText(163), 1, xy[0], xy[1], 20);
		sprites[10].layout.getRect(12, 0, xy, 0);
		// Mode icons are spaced a quarter screen apart, starting at an eighth. Example: with
		// screenWidth 176, x is 22, 66, 110, 154.
		for(int i = 0; i < GameData.stageTable[currentLevel].length; i++)
		{
			int x = screenWidth / 8 + i * screenWidth / 4;
			int y = 52 + xy[1];
			int id = GameData.stageTable[currentLevel][i][3];
			if(menuCursors[menuDepth] == i)
			{
				sprites[49].setPalette(0);
				sprites[49].drawFrame(GameCanvas.graphics, id, x, y);
				sprites[49].drawFrame(GameCanvas.graphics, 20, x, y);
			} else
			{
				sprites[49].setPalette(0);
				sprites[49].drawFrame(GameCanvas.graphics, id, x, y);
			}
		}

		sprites[10].layout.getRect(12, 2, xy, 0);
		fonts[1].setPalette(1);
		drawText(GameCanvas.getText(163), 1, 0 + xy[0], 52 + xy[1], 17);
		drawText(GameCanvas.getText(349), 1, 0 + xy[0] + xy[2], 52 + xy[1], 17);
		sprites[10].layout.getRect(12, 1, xy, 0);
		fonts[1].setPalette(0);
		drawTextBox(GameCanvas.getText(GameData.stageTable[currentLevel][menuCursors[menuDepth]][2]), 1, 0 + xy[0], 52 + xy[1], true, true);

		switch(raceKind)
		{
		case 0: // '\0'
		case 3: // '\003'
		case 5: // '\005'
		case 10: // '\n'
		case 15: // '\017'
			// The recordInserted latch makes the table insertion run once per entry into this
			// screen, even though this method runs every frame.
			if(!recordInserted)
			{
				int count = 0;
				for(int i = 0; i < 5; i++)
				{
					if(scoreTable[currentLevel][lastSubIndex][i] != 0)
						count++;
				}

				if(count != 0)
				{
					for(int i = 0; i < count; i++)
					{
						// Scores are kept lowest-first for these modes: the first filled slot
						// holding a value not below newRecordValue takes it. Only the first count slots
						// are searched, so a value larger than every stored one is never inserted.
						if(newRecordValue > scoreTable[currentLevel][lastSubIndex][i])
							continue;
						insertIndex = i;
						// Shifts slots i..3 down by one, from the bottom up so no entry is
						// overwritten before it is copied; the old fifth entry is dropped. For i =
						// 4 the loop does not run.
						for(int j = 1; j <= 5 - i - 1; j++)
						{
							scoreTable[currentLevel][lastSubIndex][5 - j] = scoreTable[currentLevel][lastSubIndex][(5 - j) - 1];
							flagTable[currentLevel][lastSubIndex][5 - j] = flagTable[currentLevel][lastSubIndex][(5 - j) - 1];
							scoreCars[currentLevel][lastSubIndex][5 - j] = scoreCars[currentLevel][lastSubIndex][(5 - j) - 1];
						}

						// The score is narrowed to a byte, so values outside -128..127 wrap when
						// stored.
						scoreTable[currentLevel][lastSubIndex][insertIndex] = (byte)newRecordValue;
						flagTable[currentLevel][lastSubIndex][insertIndex] = 0;
						scoreCars[currentLevel][lastSubIndex][insertIndex] = (byte)GameData.carTable[selectedIndex][0];
						break;
					}

				} else
				if(count == 0)
				{
					scoreTable[currentLevel][lastSubIndex][0] = (byte)newRecordValue;
					flagTable[currentLevel][lastSubIndex][0] = 0;
					if(exitRequested2)
						scoreCars[currentLevel][lastSubIndex][0] = (byte)GameData.carTable[selectedIndex][0];
					else
						scoreCars[currentLevel][lastSubIndex][0] = 0;
				}
				recordInserted = true;
			}
			break;

		case 1: // '\001'
		case 4: // '\004'
		case 9: // '\t'
		case 14: // '\016'
			if(!recordInserted)
			{
				for(int i = 0; i < 5; i++)
				{
					if(newRecordValue < scoreTable[currentLevel][lastSubIndex][i])
						continue;
					// Scores are kept highest-first here: the first slot whose value is not above
					// newRecordValue takes it. Example: [9,7,4,0,0] with newRecordValue 7 inserts at slot 1,
					// giving [9,7,7,4,0].
					insertIndex = i;
					for(int j = 1; j <= 5 - i - 1; j++)
					{
						scoreTable[currentLevel][lastSubIndex][5 - j] = scoreTable[currentLevel][lastSubIndex][(5 - j) - 1];
						flagTable[currentLevel][lastSubIndex][5 - j] = flagTable[currentLevel][lastSubIndex][(5 - j) - 1];
						scoreCars[currentLevel][lastSubIndex][5 - j] = scoreCars[currentLevel][lastSubIndex][(5 - j) - 1];
					}

					scoreTable[currentLevel][lastSubIndex][insertIndex] = (byte)newRecordValue;
					flagTable[currentLevel][lastSubIndex][insertIndex] = 0;
					scoreCars[currentLevel][lastSubIndex][insertIndex] = (byte)GameData.carTable[selectedIndex][0];
					break;
				}

				recordInserted = true;
			}
			break;
		}
		fonts[1].setPalette(1);
		for(int i = 1; i <= 5; i++)
		{
			// Each of the five table rows uses two frame rectangles, score then name, so row i
			// uses rects 3+2(i-1) and the next one.
			sprites[10].layout.getRect(12, 3 + ((i - 1) << 1), xy, 0);
			drawText(String.valueOf(scoreTable[currentLevel][menuCursors[menuDepth]][i - 1]), 1, 0 + xy[0], 52 + xy[1], 17);
			if(flagTable[currentLevel][menuCursors[menuDepth]][i - 1] == 0)
			{
				drawText("", 1, (0 + xy[0] + xy[2]), (52 + xy[1] + xy[3]), 17);
			} else
			{
				drawText(GameCanvas.getText(flagTable[currentLevel][menuCursors[menuDepth]][i - 1]), 1, (0 + xy[0] + xy[2]), (52 + xy[1] + xy[3]), 17);
			}
			sprites[10].layout.getRect(12, 3 + ((i - 1) << 1) + 1, xy, 0);
			if(scoreCars[currentLevel][menuCursors[menuDepth]][i - 1] == 0)
				drawText("NONE", 1, 0 + xy[0], 52 + xy[1], 17);
			else
				drawText(GameCanvas.getText(scoreCars[currentLevel][menuCursors[menuDepth]][i - 1]), 1, 0 + xy[0], 52 + xy[1], 17);
		}

		drawSoftKeys(GameCanvas.getText(8), null);
		handleInput(menuDepth, 4, false, true);
		if(GameCanvas.isKeyPressed(19))
			popStack();
	}


	private static void drawSoftKeys(String backLabel, String confirmLabel)
	{
		if(backLabel != null)
			if(Layout.softKeysSwapped)
				sprites[46].drawFrame(GameCanvas.graphics, 1, Layout.softKeyX, Layout.softKeyY);
			else
				sprites[46].drawFrame(GameCanvas.graphics, 1, 0, Layout.softKeyY);
		if(confirmLabel != null)
			if(Layout.softKeysSwapped)
				sprites[46].drawFrame(GameCanvas.graphics, 0, 0, Layout.softKeyY);
			else
				sprites[46].drawFrame(GameCanvas.graphics, 0, Layout.softKeyX, Layout.softKeyY);
	}


	private static void clearState(int param)
	{
	}


	private static boolean toggleSound(int arg, boolean flag)
	{
		// Toggles sound on or off; when it turns off, currentTrack is reset to -1 so the next
		// playCue is not treated as the track already playing.
		soundEnabled = !soundEnabled;
		if(soundEnabled)
			playCue(1, 2, 1, 100, 7);
		else
		{
			Countdown.stopAll();
			currentTrack = -1;
		}
		try
		{
			refreshSound();
		}
		catch(Exception exception)
		{
		}
		return true;
	}


	private static void drawBackground()
	{
		GameCanvas.graphics.setColor(0xf8e027);
		clipAndFill(0, 0, screenWidth, screenHeight);
		drawTextPage();
	}


	private static void drawClearBackground()
	{
		GameCanvas.graphics.setColor(0xf8e027);
		clipAndFill(0, 0, screenWidth, screenHeight);
		drawTextPage();
	}


	private static void drawTextPage()
	{
		int xy[] = new int[4];
		sprites[52].drawFrame(GameCanvas.graphics, 7, 0, 0);
		sprites[48].drawFrame(GameCanvas.graphics, 5, 10, 40);
		sprites[48].layout.getRect(5, 0, xy, 0);
		fonts[0].setPalette(0);
		short lineBreaks[] = fonts[0].layout.wrapText(infoText, xy[2]);
		int lineHeight = fonts[0].layout.getLineHeight() + fonts[0].layout.getLineSpacing();
		// lineBreaks[0] holds the line count and the end offset of line n sits at index 2n+1.
		int linesPerPage = xy[3] / lineHeight;
		// Ceiling division. Example: 7 lines at 3 per page gives (7-1)/3+1 = 3 pages.
		int pageCount = (lineBreaks[0] - 1) / linesPerPage + 1;
		// the current page follows the loading progress (0..42)
		int page = (loadStep * pageCount) / 42;
		// The last page may hold fewer lines than linesPerPage. Example: 7 lines, 3 per page, page
		// 2 shows 1 line.
		int lineCount = linesPerPage <= lineBreaks[0] - page * linesPerPage ? linesPerPage : lineBreaks[0] - page * linesPerPage;
		short start = 0;
		short end = lineBreaks[((lineCount - 1) << 1) + 1];
		if(page > 0)
		{
			// A later page starts where the last line of the previous page ended.
			start = lineBreaks[((page * linesPerPage - 1) << 1) + 1];
			end = lineBreaks[(((page * linesPerPage + lineCount) - 1) << 1) + 1];
		}
		drawTextWrapped(infoText.substring(start, end), 0, 0 + xy[0] + (xy[2] >> 1), 40 + xy[1] + (xy[3] >> 1), xy[2], -1, 3, true);
	}


	private static void drawProgressBar(int x, int y, int width, int progress, int total)
	{
		if(progress > 0)
		{
			int filled;
			// Filled width is clamped so progress beyond total never overdraws the bar.
			if((filled = progress * width / total) > width)
				filled = width;
			GameCanvas.graphics.setColor(0xff8a31);
			clipAndFill(17, 195, filled, 2);
			GameCanvas.graphics.setColor(0xe6e6e6);
			clipAndFill(17 + filled, 195, width - filled, 2);
		}
		// The loading caption is hidden only once previousScene reaches 2.
		if(previousScene != 2)
		{
			fonts[0].setPalette(0);
			fonts[0].drawString(GameCanvas.graphics, "loading...", 17, 180, 0);
		}
	}


	private static void drawMainMenu()
	{
		if(needsRedraw)
		{
			needsRedraw = false;
			textBuffer.delete(0, textBuffer.length());
			showDialog(16);
		}
		int xy[] = new int[4];
		// The static part of the screen is drawn into the back buffer only while enterFlag is
		// set; other frames just blit that buffer.
		if(enterFlag)
		{
			beginOffscreen();
			setClipRect(0, 0, screenWidth, screenHeight);
			sprites[52].drawFrame(GameCanvas.graphics, 5, 0, 0);
			sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
			sprites[49].layout.getRect(30, 0, xy, 0);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getText(168), 1, xy[0], xy[1], 20);
			sprites[10].layout.getRect(15, 0, xy, 0);
			sprites[53].drawFrame(GameCanvas.graphics, 0, 8 + xy[0], 34 + xy[1]);
			sprites[54].drawFrame(GameCanvas.graphics, 0 + GameData.iconFrames[lastIndex], 8 + xy[0], 34 + xy[1]);
			sprites[10].drawFrame(GameCanvas.graphics, 16, 8, 34);
			drawDialog(false, false);
			endOffscreen();
		}
		drawBackBuffer();
		fonts[1].setPalette(1);
		// Blinks the prompt: the palette flips every 4 frames.
		if(GameCanvas.frameCounter / 4 % 2 == 0)
			fonts[1].setPalette(0);
		drawText(GameCanvas.getText(182), 1, 10, 110, 20);
		sprites[47].drawFrame(GameCanvas.graphics, 0 + cursorIndex, Layout.softKeyX, Layout.softKeyY);
		drawSoftKeys(null, GameCanvas.getText(7));
		if(GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))
		{
			// When every row is complete the game restarts at level 0 and mode 0.
			if(allWorldsWon())
			{
				currentLevel = 0;
				modeIndex = 0;
				enterScene(58);
			} else
			{
				enterScene(53);
			}
		}
	}


	private static void drawLevelMenu()
	{
		if(needsRedraw)
		{
			needsRedraw = false;
			textBuffer.delete(0, textBuffer.length());
			if(newWorldUnlocked)
			{
				newWorldUnlocked = false;
				showDialog(15);
			}
		}
		int xy[] = new int[4];
		if(enterFlag)
		{
			beginOffscreen();
			setClipRect(0, 0, screenWidth, screenHeight);
			sprites[52].drawFrame(GameCanvas.graphics, 5, 0, 0);
			sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
			sprites[49].layout.getRect(30, 0, xy, 0);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getText(169), 1, xy[0], xy[1], 20);
			sprites[10].drawFrame(GameCanvas.graphics, 31, Config2.centerX, 39);
			sprites[10].layout.getRect(31, 0, xy, 0);
			fonts[1].setPalette(0);
			drawText(GameCanvas.getText(328), 1, Config2.centerX + xy[0], 39 + xy[1], 17);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getText(205 + currentLevel), 1, Config2.centerX + xy[0], 39 + xy[1] + xy[3], 17);
			drawDialog(false, false);
			endOffscreen();
		}
		drawBackBuffer();
		fonts[1].setPalette(1);
		if(GameCanvas.frameCounter / 4 % 2 == 0)
			fonts[1].setPalette(0);
		drawText(GameCanvas.getText(182), 1, Config2.centerX, 100, 17);
		sprites[47].drawFrame(GameCanvas.graphics, 0 + cursorIndex, Layout.softKeyX, Layout.softKeyY);
		drawSoftKeys(null, GameCanvas.getText(7));
		if(GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))
			enterScene(menuStructure[menuNode][0]);
	}


	private static void drawMessageBox()
	{
		if(needsRedraw)
		{

			GameCanvas.graphics.setColor(0xebf2f5);
			clipAndFill(0, 0, screenWidth, screenHeight);
			sprites[52].drawFrame(GameCanvas.graphics, 1, 0, 0);
			int xy[] = new int[4];
			sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
			sprites[49].layout.getRect(30, 0, xy, 0);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getText(182), 1, xy[0], xy[1], 20);
			sprites[48].drawFrame(GameCanvas.graphics, 5, 35, 90);
			sprites[48].layout.getRect(5, 0, xy, 0);
			fonts[0].setPalette(0);
			int i = 35 + xy[0] + xy[2] / 2;
			int j = 90 + xy[1] + xy[3] / 2;
			int k = xy[2];
			drawTextWrapped(GameCanvas.getText(356), 0, i, j, k, 3, 3, true);
			drawSoftKeys(null, GameCanvas.getText(7));
			needsRedraw = false;
		}
		if(GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))
			enterScene(16);
	}


	private void drawScrollingText()
	{
		if(needsRedraw)
		{
			scrollPixel = 180;
			creditsTextId = 11;
			textOffset = 0;
			currentText = GameCanvas.getText(creditsTextId);
			textLayout = fonts[0].layout.wrapText(currentText, 160);
			// A missing or empty MIDlet-Version falls back to "0.0.0" so the version line always
			// has text.
			if((appVersion = GloftTOPG.instance.getAppProperty("MIDlet-Version")) == null || appVersion.length() == 0)
				appVersion = "0.0.0";
			beginOffscreen();
			setClipRect(0, 0, screenWidth, screenHeight);
			GameCanvas.graphics.setColor(0xffffff);
			clipAndFill(0, 0, screenWidth, screenHeight);
			endOffscreen();
			int xy[] = new int[4];
			sprites[52].drawFrame(GameCanvas.graphics, 1, 0, 0);
			sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
			sprites[49].layout.getRect(30, 0, xy, 0);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getText(170), 1, xy[0], xy[1], 20);
			drawSoftKeys(GameCanvas.getText(8), null);
			needsRedraw = false;
		}
		if(GameCanvas.isKeyPressed(19))
		{
			if(previousScene == 58)
			{
				currentLevel = 0;
				modeIndex = 0;
				enterScene(12);
			} else
			{
				popStack();
			}
		}
		int i;
		// Holding the key doubles scroll speed from 2 to 4 pixels per frame; the position wraps at
		// Config.creditsHeight.
		if(GameCanvas.isKeyHeld(2))
			i = (scrollPixel + 4) % Config.creditsHeight;
		else
			i = (scrollPixel + 2) % Config.creditsHeight;
		int j = i / 12;
		// a new 12-pixel row has scrolled into view
		if(scrollPixel / 12 != j)
		{
			// Moves to the next string only once the current one has been fully drawn.
			if(textOffset >= currentText.length())
			{
				creditsTextId++;
				int spacing = fonts[0].layout.getLineHeight();
				// The first credits string uses the second font's line height for its gap.
				if(creditsTextId - 1 == 11)
					spacing = fonts[1].layout.getLineHeight();
				// Lines listed in Config.creditsNoGapLines get no blank spacer after them.
				for(int idx = Config.creditsNoGapLines.length - 1; idx >= 0; idx--)
					if(creditsTextId - 1 == Config.creditsNoGapLines[idx])
						spacing = 0;

				if(creditsTextId <= 125)
				{
					// Before a spaced line, a single " " string is inserted and the index is
					// stepped back, so the real line follows one row later.
					if(spacing != 0 && !currentText.equals(" "))
					{
						creditsTextId--;
						currentText = " ";
					} else
					{
						currentText = null;
						String s = GameCanvas.getText(creditsTextId);
						// String 12 gets the application version appended.
						if(creditsTextId == 12)
							s = (new StringBuffer()).append(s).append(appVersion).toString();
						currentText = s;
					}
					textLayout = fonts[0].layout.wrapText(currentText, 160);
					textOffset = 0;
				}
			}
			beginOffscreen();
			int rowY = j * 12;
			GameCanvas.graphics.setColor(0xffffff);
			clipAndFill(0, rowY, screenWidth, 12);
			if(creditsTextId <= 125)
			{
				int start = textOffset;
				short lineStart = 0;
				// Finds the wrapped line starting at textOffset and advances textOffset to its
				// end, so each 12-pixel row draws one wrapped line.
				for(int line = 0; line < textLayout.length && line < textLayout[0]; line++)
				{
					if(lineStart == textOffset)
					{
						textOffset = textLayout[(line << 1) + 1];
						break;
					}
					lineStart = textLayout[(line << 1) + 1];
				}

				fonts[0].layout.setTextMode(0);
				// TextRange limits drawText to start..textOffset; it is reset to -1 afterwards so
				// later text draws in full.
				TextRange.start = start;
				TextRange.end = textOffset;
				drawText(currentText, 0, screenWidth >> 1, rowY + fonts[0].layout.getLineSpacing(), 17);
				TextRange.start = -1;
				TextRange.end = -1;
			}
			endOffscreen();
		}
		scrollPixel = i;
		// The back buffer is used as a ring: when the scroll position is below 150, the top part
		// of the window comes from the end of the buffer.
		if(i < 150)
		{
			setClipRect(0, 30, screenWidth, 150 - i);
			GameCanvas.graphics.drawImage(backBufferImage, 0, (30 - i) - (Config.creditsHeight - 150), 0);
		}
		int k = i < 150 ? i : 150;
		setClipRect(0, 180 - k, screenWidth, k);
		GameCanvas.graphics.drawImage(backBufferImage, 0, 180 - i, 0);
		// After the last string plus the extra lines, the credits restart from string 11 at scroll
		// position -1.
		if(creditsTextId > 125 + Config.creditsExtraLines + 1)
		{
			scrollPixel = -1;
			creditsTextId = 11;
			textOffset = 0;
			currentText = GameCanvas.getText(creditsTextId);
			textLayout = fonts[0].layout.wrapText(currentText, 160);
		}
	}


	private static boolean drawDialog(int selection, int textId, boolean flag)
	{
		if(needsRedraw)
		{
			needsRedraw = false;
			textAnchorX = screenWidth >> 1;
			// The button highlight starts at the button row, 2 pixels above its text, matching
			// what is stored at the end of each frame.
			textAnchorY = (screenHeight >> 1) + (112 >> 1) - 90 - 2;
		}
		int x = (screenWidth >> 1) - (95 >> 1);
		int y = (screenHeight >> 1) - (112 >> 1);
		GameCanvas.graphics.setColor(0x5f5f5f);
		clipAndFill(x, y, 95, 93);
		x += 2;
		y += 93;
		GameCanvas.graphics.setColor(0xa6a1a0);
		for(int i = 0; i < 2; i++)
			GameCanvas.graphics.drawLine(x, y + i, x + 95 - 1, y + i);

		x += 93;
		y = 2 + (screenHeight >> 1) - (112 >> 1);
		GameCanvas.graphics.setColor(0xa6a1a0);
		for(int i = 0; i < 2; i++)
			GameCanvas.graphics.drawLine(x + i, y, x + i, y + 93 - 1);

		int centerX = screenWidth >> 1;
		int textY = (screenHeight >> 1) - (112 >> 1) + 13 + 2;
		fonts[0].setPalette(0);
		drawTextWrapped(GameCanvas.getText(textId), 0, centerX, textY, 95, -1, 17, true);
		int anchorX = textAnchorX;
		int anchorY = textAnchorY;
		GameCanvas.graphics.setColor(0x222222);
		clipAndFill(anchorX - (95 >> 1) + 11, anchorY - 3, 70, 12);
		int buttonY = (screenHeight >> 1) + (112 >> 1) - 90;
		fonts[0].setPalette(0);
		drawText(GameCanvas.getText(6), 0, centerX, buttonY, 17);
		drawSoftKeys(null, GameCanvas.getText(13));
		textAnchorX = centerX;
		textAnchorY = buttonY - 2;
		// Key 18 confirms at once; otherwise handleInput decides over a single option.
		return GameCanvas.isKeyPressed(18) ? true : handleInput(selection, 1, true, true);
	}


	private static boolean drawOptionList(int index, int titleId, int secondOption, int firstOption, boolean flag)
	{
		if(needsRedraw)
		{
			// The selection resets to the first option on entry and whenever key 19 backs out.
			menuCursors[index] = 0;
			needsRedraw = false;
		}
		drawSoftKeys(GameCanvas.getText(15), GameCanvas.getText(13));
		int rect[] = new int[4];
		(sprites[10]).drawFrame(GameCanvas.graphics, 6, 25, 71);
		(sprites[10]).layout.getRect(6, 0, rect, 0);
		fonts[1].setPalette(1);
		drawText(GameCanvas.getText(titleId), 1, 25 + rect[0], 81 + rect[1], 17);
		int options[] = { firstOption, secondOption };
		for(int option = 0; option < options.length; option++)
		{
			(sprites[10]).layout.getRect(6, option + 2, rect, 0);
			if(menuCursors[index] == option)
				(sprites[10]).drawFrame(GameCanvas.graphics, 30, 25 + rect[0], ((71 + rect[1]) + 10));
			drawStringAt(GameCanvas.getText(options[option]), 0, 25 + rect[0], ((71 + rect[1]) + 10), 3);
		}

		if(GameCanvas.isKeyPressed(19))
		{
			menuCursors[index] = 0;
			return true;
		} else
		{
			return handleInput(index, 2, true, true);
		}
	}


	private static void drawItemList(int textIds[], int selected)
	{
		// At most three entries are visible at once.
		visibleRows = 3 >= textIds.length ? textIds.length : 3;
		int rect[] = new int[4];
		// Drawn bottom-up so the selected entry, which is wider and shifted left, is painted after
		// the entry below it.
		for(int k = (scrollTop + visibleRows) - 1; k >= scrollTop; k--)
		{
			int slot = k - scrollTop;
			if(selected != k)
			{
				(sprites[49]).drawFrame(GameCanvas.graphics, 34, 79, 50 + slot * 30);
				(sprites[49]).layout.getRect(34, 0, rect, 0);
				fonts[1].setPalette(0);
				drawText(GameCanvas.getText(textIds[k]), 1, 79 + rect[0], (50 + slot * 30 + rect[1]), 20);
				continue;
			}
			(sprites[49]).drawFrame(GameCanvas.graphics, 31, 68, 50 + slot * 30);
			(sprites[49]).layout.getRect(31, 0, rect, 0);
			fonts[1].setPalette(1);
			drawText(GameCanvas.getText(textIds[k]), 1, 68 + rect[0], (50 + slot * 30 + rect[1]), 20);
		}

		drawCursorPair(74, 47, 130);
	}


	private static void drawCursorPair(int x, int topY, int bottomY)
	{
		Sprite sprite = sprites[49];
		// The two arrows bob 0..2 pixels apart, moving every second frame.
		sprite.drawFrame(GameCanvas.graphics, 35, x, topY - GameCanvas.frameCounter / 2 % 3);
		sprite.drawFrame(GameCanvas.graphics, 36, x, bottomY + GameCanvas.frameCounter / 2 % 3);
	}


	private static void drawCenteredButton(int x, int y, int width, boolean flag)
	{
		drawArrowsAround(x, y, width, true);
	}


	private static void drawArrowsAround(int x, int y, int width, boolean animated)
	{
		int leftX = x - width / 2 - 8;
		int rightX = x + width / 2 + 8;
		int frames = 1;
		// When not animated, frames stays 1, so the modulo always picks frame 0.
		if(animated)
			frames = sprites[10].frameCount(3);
		(sprites[10]).drawFrame(GameCanvas.graphics, 3, GameCanvas.frameCounter / 2 % frames, rightX, y, 0);
		(sprites[10]).drawFrame(GameCanvas.graphics, 2, GameCanvas.frameCounter / 2 % frames, leftX, y, 0);
	}


	private static void drawLocalizedText(int textId, int font, int x, int y, int anchor)
	{
		drawStringAt(GameCanvas.getText(textId), 1, x, y, 20);
	}


	private static void drawStringAt(String text, int font, int x, int y, int anchor)
	{
		drawText(text, font, x, y, anchor);
	}


	private static void drawOptionsRows(int textIds[], int selected)
	{
		int rect[] = new int[4];
		for(int k = 0; k < textIds.length; k++)
		{
			(sprites[10]).layout.getRect(17, k + 1, rect, 0);
			if(selected == k)
			{
				fonts[1].setPalette(1);
				(sprites[10]).drawFrame(GameCanvas.graphics, 3, 11 + rect[0], (68 + rect[1]));
			} else
			{
				fonts[1].setPalette(0);
			}
			drawLocalizedText(textIds[k], 1, 11 + rect[0], (68 + rect[1]), 20);
		}

	}


	private static void drawTextBox(String text, int font, int x, int y, boolean arrows, boolean background)
	{
		drawTextWithBackground(text, font, x, y, arrows, false, background, 0xffdd00, 17);
	}


	private static void drawTextBoxCentered(String text, int font, int x, int y, boolean arrows, boolean forceArrows, boolean background)
	{
		drawTextWithBackground(text, 1, x, y, true, true, background, 0xffdd00, 17);
	}


	private static void drawTextWithBackground(String text, int font, int x, int y, boolean arrows, boolean forceArrows, boolean background, int color, int anchor)
	{
		int width = measureTextWidth(text, font);
		int height = measureTextHeight(text, font);
		if(background)
		{
			GameCanvas.graphics.setColor(color);
			// Anchor bit 1 centres the box on x; bit 4 aligns its left edge, padded by 5 pixels.
			// With neither bit no box is filled.
			if((anchor & Graphics.HCENTER) != 0)
				GameCanvas.graphics.fillRect(x - width / 2 - 5, y, width + 10, height + 1);
			else
			if((anchor & Graphics.LEFT) != 0)
				GameCanvas.graphics.fillRect(x - 5, y, width + 10, height);
			drawStringAt(text, font, x, y, anchor);
		} else
		{
			drawStringAt(text, font, x, y, anchor);
		}
		if(arrows && (background || forceArrows))
			drawArrowsAround(x, y, width, background);
	}


	private static void beginOffscreen()
	{
		// Redirects all drawing into the back buffer; endOffscreen must follow or later frames
		// keep drawing offscreen.
		savedGraphics = GameCanvas.graphics;
		GameCanvas.graphics = backGraphics;
	}


	private static void endOffscreen()
	{
		GameCanvas.graphics = savedGraphics;
		savedGraphics = null;
	}


	private static void drawBackBuffer()
	{
		GameCanvas.graphics.drawImage(backBufferImage, 0, 0, 0);
	}

    // The race's track loading, camera, controls, car drawing, long-jump rules and results overlays.

    /**
     * Loads the stage's track: step 3 leaves the open pack "/4" just after the area's objects, where
     * the area's track records follow one another; the stage's track is the variant-th
     * (levelData[area][track][8]). Its stage markers are the event's routes (pack 3).
     */
    private static void loadTrackVariant(int variant) {
        stageMarkers = eventRoutes;
        stageMarkerCounts = eventRouteCounts;
        skipEntries(variant);
        readTrackData();
    }

    /**
     * Hands the loaded area and track to the road renderer, which reads them under its own names, and
     * makes the race view's rows and buffers. Which loaded byte of a segment gives its road texture
     * (surface), ground style (scenery) and side flags (objects) is this method's choice; pack 4's
     * data follows it. Nothing stands at an angle at the road's sides (gridData).
     */
    private static void applyCarType() {
        segmentLengths = segmentCurves;
        segmentTextures = segmentSurfaces;
        segmentRoadStyles = segmentScenery;
        segmentFlags = segmentObjects;
        sideFlags = layerFlags;
        modelShapes = layerGrid;
        modelShapeCounts = objectCounts;
        sceneryModels = routeA;
        sceneryOffsets = routeB;
        gridData = new short[2][segmentCount];
        viewWidth = Config.screenWidth;
        viewHeight = Config.screenHeight;
        viewOffsetX = 0;
        roadClipLeft = 0;
        roadClipTop = Layout.viewTop;
        roadClipWidth = Config2.clipWidth;
        roadClipHeight = Config2.clipHeight;
        roadClipBottom = Layout.viewBottom;
        rowSegments = new int[8];
        rowX = new int[8];
        rowZ = new int[8];
        rowY = new int[8];
        rowDirX = new int[8];
        rowDirZ = new int[8];
        rowDirY = new int[8];
        rowScales = new int[8];
        rowClipBottoms = new int[8];
        rowClipLefts = new int[8];
        rowClipWidths = new int[8];
        rowActorCounts = new short[7];
        rowInverseDepths = new int[8];
        rowLeftLimits = new int[8];
        rowRightLimits = new int[8];
        rowScreenX = new int[8];
        rowScreenY = new int[8];
        rowScreenWidths = new int[8];
        // resetLevel scatters the markers; updateTrack moves the speed lines. The laps' times.
        markers = new int[5][2];
        speedLines = new int[5][2];
        lapDurations = new int[10];
    }

    /**
     * The camera, the horizon and the animations of this frame's road. The camera follows the player
     * (cameraDistance + cameraOffset) behind it, 3/4 of its way across the road, cameraY above the road
     * under it, turning with the road as it goes along a segment and pitched as the road under the
     * player. The horizon panorama (sprite panoramaSprite, a full turn wide) turns with the camera.
     */
    private static void updateTrack() {
        int length = segmentCount << 10;
        int behind = cameraDistance + cameraOffset;
        int position = (player.segment << 10) + player.segOffset - behind;
        if (position < 0)
            position += length;
        cameraSegment = position >> 10;
        int along = position & 1023;
        int next = nextIndexWrapped(cameraSegment);
        cameraHeading = -(segmentCurves[next] * along >> 10);
        int pitch = segmentPitches[player.segment];
        cameraPitch = pitch + ((segmentPitches[nextIndexWrapped(player.segment)] - pitch) * player.segOffset >> 10);
        cameraX = (player.lateralPos * 3 >> 2) - (along * GameCanvas.sin(cameraHeading) >> 10);
        cameraZ = along * GameCanvas.cos(segmentPitches[cameraSegment] - cameraPitch) >> 10;
        cameraY = 340;
        // renderTrack climbs from the camera's segment to the player through one segment end: the
        // lift adds the rise of the segments between (and half the height of a jump).
        int lift = 0;
        if (player.segment != cameraSegment)
            for (int s = next; s != player.segment; s = nextIndexWrapped(s))
                lift += GameCanvas.sin(segmentPitches[s] - cameraPitch);
        cameraLift = lift + (player.height >> 1);

        int turn = 0;
        int before = 0;
        for (int s = 0; s < segmentCount; s++) {
            turn += segmentCurves[s];
            if (s <= cameraSegment)
                before += segmentCurves[s];
        }
        int lap = player.lap - ((player.segment << 10) + player.segOffset < behind ? 1 : 0);
        int view = lap * turn + before + (segmentCurves[next] * along >> 10);
        backgroundLayers = sprites;
        backgroundIndex = panoramaSprite;
        backgroundAnimation = 0;
        backgroundWidth = boxWidth;
        backgroundHeight = boxHeight;
        backgroundX = (int) ((long) view * backgroundWidth / GameCanvas.SIN_PERIOD % backgroundWidth);
        if (backgroundX > 0)
            backgroundX -= backgroundWidth;
        backgroundY = projectionCenterY - backgroundHeight + (focalLength * GameCanvas.sin(cameraPitch) >> 10);
        animationTick++;
        lastTrackScene = currentScene;
        // Speed lines: short streaks at the left and right edges, pointing at the road's vanishing
        // point a few degrees off the level (so they stay below the HUD band), new ones each frame.
        for (int k = 0; k < speedLines.length; k++) {
            speedLines[k][0] = ((k & 1) == 0 ? 90 : 270) + GameCanvas.random(-8, 9) << Config.fixedShift;
            speedLines[k][1] = GameCanvas.random(40, 56);
        }
    }

    /**
     * The player's controls while Actor.controlsEnabled: fire (5) the throttle, as scene 60 takes it
     * and as long as it is held (a key held through GO gives no new press); down (2) the brake; left
     * (3) and right (4) turn the wheel to full lock in a few frames, and it comes back to the middle
     * as scene 60 brings it.
     */
    private static void applyPhysics(int dt) {
        if (!Actor.controlsEnabled) {
            player.throttle = 0;
            return;
        }
        accelerate = GameCanvas.isKeyHeld(5) || GameCanvas.isKeyPressed(5);
        if (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyPressed(2))
            player.throttle = -fixedOne;
        else
            player.throttle = accelerate ? fixedOne : 0;
        int wheel = 0;
        if (GameCanvas.isKeyHeld(3) || GameCanvas.isKeyPressed(3))
            wheel -= fixedOne;
        if (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyPressed(4))
            wheel += fixedOne;
        if (wheel != 0)
            player.steering = clampRange(player.steering, wheel, dt * 4);
        else
            player.steering = clampRange(player.steering, Physics.steerCenter, dt * 3);
    }

    /**
     * What renderTrack leaves: the player's car, in front of the camera and over the road (opponents
     * are drawn in their rows), and again over it any opponent nearer the camera than the player.
     */
    private static void drawActors() {
        resetClip();
        player.draw();
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            int row = actor.segment - rowSegments[0];
            if (row < 0)
                row += segmentCount;
            if (actor.active && row <= 6 && actor.isVisibleAt(row) && actor.viewZ < player.viewZ)
                actor.draw();
        }
        // Over the road, the race's message (drawMessage): in scene 60 the briefing's page, which
        // stays until fire turns it; in 61 a race message, gone after Config2.messageDuration, as
        // the finish message is before the results (updateRaceResult waits while it shows).
        updateOnScreenBuffer();
        updateMessageTimer();
        drawMessage();
        // Before GO the HUD stands as in the race, at speed 0 (drawHud's own case for scene 60), its
        // rev gauge showing the revs for the start; scene 61 draws it after its lap stats.
        if (currentScene == 60)
            drawHud();
    }

    /**
     * Kind 1 (the long jump), while the run lasts: the goal the HUD shows and the result judges
     * (goalIndex, a triplet of eventGoals: the run-up's start, its length, the distance to reach)
     * moves on to the event's next goal once the player is past its take-off point (the end of the
     * run-up, as the HUD counts it) without having left the ground. The jump's measure
     * (jumpDistance) and its fault (jumpFault) are updateLapStats's.
     */
    private static void updateModeRules() {
        if (finishLatched || suppressTimer || goalIndex + 1 >= eventGoalCounts[areaIndex][eventIndex])
            return;
        int[] goals = eventGoals[areaIndex][eventIndex];
        if (player.segment + player.lap * segmentCount > goals[goalIndex * 3] + goals[goalIndex * 3 + 1])
            goalIndex++;
    }

    /**
     * The results screen's message: a message shown over it goes after Config2.messageDuration, as
     * in the race (renderMenu's message block closes once messageShown is cleared).
     */
    private static void drawOverlay() {
        updateMessageTimer();
    }

    /**
     * The result panel's row under the title for a race (kinds 0 and 15, which renderMenu leaves
     * free; kinds 3 and 5 have their target time there): the best lap, which updateRaceResult
     * works out at the finish for this screen; only when every lap was driven to its end.
     */
    private static void drawOverlayPanel() {
        if ((raceKind != 0 && raceKind != 15) || player.lap <= raceLaps || bestLapTime <= 0)
            return;
        int[] rect = new int[4];
        sprites[10].layout.getRect(18, 2, rect, 0);
        fonts[1].setPalette(0);
        drawText(GameCanvas.getText(41), 1, 11 + rect[0], 56 + rect[1], 20);
        drawText(formatTime(bestLapTime), 1, 11 + rect[0] + rect[2], 56 + rect[1], 24);
    }

    // The cheat's unlock of everything: each world and stage as the world and stage select cheats
    // unlock them one by one.
    private static void unlockAll() {
        for (int world = 0; world < 4; world++) {
            unlockWorld(world, true);
            for (int stage = 0; stage < GameData.columnCount; stage++)
                unlockStage(world, stage, true);
        }
    }
}
