import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private static int mapCols;
    private static int cellHeight;
    private static int rowCount;
    private static int startPos;
    private static int endPos;
    private static int midPos;
    private static int lapCount;
    private static int itemCount;
    private static int blockedMask;
    private static short[][] segmentData;
    private static short[][] altSlotPairs;
    private static int[] segmentLenA;
    private static int[] segmentLenB;
    private static byte[] segmentFlags2;
    private static int[] segmentKind;
    private static Sprite[] entityPool;
    private static int objectCount;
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
    private static int selectedIndex;
    static int baseTime;
    static int gameSpeed;
    private static StringBuffer textBuffer;
    private static int eventCount;
    static Sprite[] sprites;
    private static short[][] rowCache;
    static Image[][] digitImages;
    private static int[][] columnCache;
    private static byte[][] tileFlags;
    private static int[][][] mapLayerA;
    private static int[][][] mapLayerB;
    private static byte[] tileCodes;
    private static byte[] tileBitmask;
    private static Sprite[] fonts;
    private static Sprite carSprite;
    private static Sprite cursorSprite;
    private static int loadStep;
    private static int animStep;
    private static int menuStep;
    static int cameraX3;
    static int cameraOffset;
    static int baseX;
    static int clipRight;
    static int clipBottom;

    static int areaIndex;
    private static int carTypeId;
    private static int[] eventIds;
    private static int[] frameBuffer;
    private static Image cachedImage;
    private static int colorA;
    private static int colorB;
    private static int fadeThreshold;
    private static Image[][] frameImages;
    static int fallbackValue;
    static int gearCount;
    private static int markerColorA;
    private static int markerColorB;
    private static int panelColor;
    static byte turnDivisor;
    static int maxTurn;
    static short[][] gridData;
    static int carIndex;
    static short[][][] levelData;
    static int[][][] cellTimes;
    private static int[][] lapCounts;
    static int difficulty;
    private static int markerCount;
    private static int[] layerWidths;
    private static int[][] layerColors;
    private static byte[] layerFlags;
    private static int colorCount;
    static int[] colorTable;
    private static int paletteSize;
    private static int[] paletteRgb;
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
    private static Actor[][] effectGrid;
    private static int[] distances;
    private static int[] hudValueB;
    private static int[] hudValueC;
    private static int[] hudValueD;
    private static int[] hudValueE;
    private static int[] hudValueF;
    private static int menuIndex;
    private static int menuItem;
    private static int offsetY2;
    private static int spriteWidthHalf;
    private static int angleScale;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxCenter;
    private static int lastStart;
    private static int roadColor;
    private static int mainMenuId;
    private static int resultCount;
    private static boolean[] pendingFlags;
    private static Image backBuffer;
    private static Graphics graphics;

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
                GameCanvas.tickLoading();
                break;

            case 2:
                GameCanvas.openResource("/5");
                GameScreen.fonts[1] = null;
                GameScreen.loadTileSet(3, 1);
                GameScreen.setTileFrame(1, 0);
                GameScreen.setTileFrame(1, 1);
                GameCanvas.tickLoading();
                break;

            case 3:
                try {
                    GameCanvas.openResource("/4");
                    // The fields below are read in a fixed order from one entry of the stream.
                    // Adding, removing or reordering any read shifts every value that follows it.
                    GameCanvas.selectEntry(GameScreen.areaIndex);
                    // The count is masked to an unsigned byte, so it ranges from 0 to 255. A count
                    // of 0 leaves eventIds empty, and steps 19 and 20 then build no image sets.
                    int count = GameCanvas.readByte() & 255;
                    int[] ids = new int[count];
                    GameScreen.eventIds = ids;
                    int length = ids.length;
                    for (int k = 0; k < length; k++) {
                        GameScreen.eventIds[k] = GameCanvas.readByte() & 255;
                    }
                    GameScreen.fallbackValue = GameCanvas.readShort();
                    GameScreen.gearCount = GameCanvas.readShort();
                    // The divisor comes from the high nibble of the byte, giving a value from 0 to
                    // 15. A nibble of 0 makes the division on the next line throw
                    // ArithmeticException, which the catch below swallows, leaving the rest of
                    // this entry unread.
                    GameScreen.turnDivisor = (byte) ((GameCanvas.readByte() & 240) >> 4);
                    // maxTurn is twice fallbackValue divided by the divisor. For example, a
                    // fallbackValue of 30 with a divisor of 4 gives 60 / 4 = 15.
                    GameScreen.maxTurn = (GameScreen.fallbackValue << 1) / GameScreen.turnDivisor;
                    GameScreen.mapCols = GameCanvas.readByte() & 255;
                    GameScreen.cellHeight = GameCanvas.readShort();
                    GameCanvas.readShort();
                    GameCanvas.readShort();
                    GameScreen.rowCount = GameCanvas.readShort();
                    GameCanvas.readByte();
                    GameScreen.startPos = readArgbColor();
                    GameScreen.endPos = readArgbColor();
                    GameScreen.midPos = readArgbColor();
                    readArgbColor();
                    GameScreen.lapCount = readArgbColor();
                    readArgbColor();
                    GameScreen.markerColorA = readArgbColor();
                    GameScreen.markerColorB = readArgbColor();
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
                                GameScreen.segmentData[seg][2] = (short) drawFlags;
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
                                    GameScreen.layerGrid[slot][obj][0] = (short) kind;
                                    GameScreen.layerGrid[slot][obj][1] = (short) (GameCanvas.readByte() & 255);
                                    GameScreen.layerGrid[slot][obj][2] = (short) (GameCanvas.readByte() & 255);
                                    GameScreen.layerGrid[slot][obj][3] = (short) (GameCanvas.readByte() & 255);
                                } else if (kind == 1) {
                                    GameScreen.layerGrid[slot][obj] = new short[6];
                                    GameScreen.layerGrid[slot][obj][0] = (short) kind;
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
                                    GameScreen.layerGrid[slot][obj][0] = (short) kind;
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
                                    if ((GameScreen.layerGrid[slot][obj][1] & 4096) == 0 &&
                                            (GameScreen.layerGrid[slot][obj][1] & 1024) != 0) {
                                    }
                                } else if (kind == 3) {
                                    GameScreen.layerGrid[slot][obj] = new short[8];
                                    GameScreen.layerGrid[slot][obj][0] = (short) kind;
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
                                    GameScreen.layerGrid[slot][obj][0] = (short) kind;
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
                        GameScreen.paletteRgb = new int[GameScreen.paletteSize * 3];
                        for (int entry = 0; entry < GameScreen.paletteSize; entry++) {
                            GameScreen.paletteRgb[entry * 3] = GameCanvas.readByte() & 255;
                            GameScreen.paletteRgb[entry * 3 + 1] = GameCanvas.readByte() & 255;
                            GameScreen.paletteRgb[entry * 3 + 2] = GameCanvas.readByte() & 255;
                        }
                    }
                    GameScreen.colorCount = GameCanvas.readByte() & 255;
                    if (GameScreen.colorCount > 0) {
                        // Each color record takes four ints at index col*4: the color, a second
                        // color or byte, and two unsigned bytes. For example, record 3 starts at
                        // index 12.
                        GameScreen.colorTable = new int[GameScreen.colorCount << 2];
                        for (int col = 0; col < GameScreen.colorCount; col++) {
                            GameScreen.colorTable[col << 2] = readArgbColor();
                            // this marker color is followed by a single byte instead of a second color
                            if (GameScreen.colorTable[col << 2] == -65281) {
                                GameScreen.colorTable[(col << 2) + 1] = GameCanvas.readByte() & 255;
                            } else {
                                GameScreen.colorTable[(col << 2) + 1] = readArgbColor();
                            }
                            GameScreen.colorTable[(col << 2) + 2] = GameCanvas.readByte() & 255;
                            GameScreen.colorTable[(col << 2) + 3] = GameCanvas.readByte() & 255;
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
                    new StringBuffer().append(e).append(": loadTrack(").append(GameScreen.areaIndex).append(":").append(GameScreen.carTypeId).append(")").toString();
                    break;
                }
            case 4:
                GameScreen.loadCarType(GameScreen.carTypeId);
                GameScreen.applyCarType();
                break;

            case 5:
                GameCanvas.tickLoading();
                break;

            case 7:
                // Copies the parsed track colors and row count into the working fields used during
                // play.
                roadColor = lastStart = GameScreen.startPos;
                colorA = GameScreen.midPos;
                colorB = GameScreen.lapCount;
                fadeThreshold = GameScreen.rowCount;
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
                GameScreen.digitImages = new Image[152 + extra][];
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
                GameScreen.effectGrid = new Actor[7][10];
                GameScreen.hudValueD = new int[8];
                GameScreen.hudValueE = new int[8];
                GameScreen.hudValueF = new int[8];
                GameScreen.distances = new int[8];
                GameScreen.hudValueB = new int[7];
                GameScreen.hudValueC = new int[7];
                GameScreen.textBuffer = new StringBuffer();
                GameScreen.mainMenuId = SelectionTable.entries[GameScreen.selectedIndex][1];
                GameScreen.resultCount = 0;
                GameScreen.frameBuffer = new int[1024];
                // Allocates one set of 63 frames per event id. Step 20 fills each set by index.
                GameScreen.frameImages = new Image[GameScreen.eventIds.length][63];
                if (GameScreen.difficulty == 5) {
                    allocCells();
                }
                GameScreen.animStep = 0;
                break;

            case 8:
                allocateCars();
                buildCars();
                GameCanvas.releaseMemory();
                break;

            case 13:
                GameCanvas.openResource("/8");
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
                    GameCanvas.releaseMemory();
                    buildRoadImages(GameScreen.frameBuffer, GameScreen.frameImages[frameSet], 22, 518, 200, 220, GameScreen.cellHeight, 8);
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
                GameCanvas.releaseMemory();
                GameCanvas.tickLoading();
                break;

            case 25:
                markPendingSprites();
                GameScreen.animStep = 0;
                GameCanvas.openResource("/7");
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
                GameCanvas.openResource("/7");
                loadTileLayer(GameScreen.menuIndex, true);
                GameScreen.sprites[GameScreen.menuIndex].setAction(0);
                GameCanvas.tickLoading();
                int[] bounds = new int[4];
                GameScreen.sprites[GameScreen.menuIndex].getBounds(bounds, GameScreen.menuItem, 0, 0, 0);
                GameScreen.spriteWidthHalf = bounds[2] - bounds[0];
                GameScreen.offsetY2 = bounds[3] - bounds[1];
                // The first box dimension is the bounds width and the second is the bounds height.
                // Note that boxHeight is set from the width and boxWidth from the height.
                GameScreen.angleScale = GameCanvas.computeScale(GameScreen.spriteWidthHalf) / 360;
                GameScreen.boxHeight = bounds[2] - bounds[0];
                GameScreen.boxWidth = bounds[3] - bounds[1];
                GameScreen.boxCenter = GameCanvas.computeScale(GameScreen.boxHeight);
                break;

            case 30:
                // Each sprite must be prepared before its cache is built. The difficulty checks
                // here mirror the ones in markPendingSprites, so only sprites that were loaded in
                // step 26 get prepared.
                GameScreen.sprites[43].prepare(0, 0, -1, -1);
                GameScreen.sprites[43].buildCache();
                GameScreen.sprites[GameScreen.mainMenuId].prepare(0, 0, -1, -1);
                GameScreen.sprites[GameScreen.mainMenuId].buildCache();
                GameScreen.sprites[19].prepare(0, 0, -1, -1);
                GameScreen.sprites[19].buildCache();
                if (GameScreen.difficulty == 4 || GameScreen.difficulty == 9) {
                    GameScreen.sprites[20].prepare(0, 0, -1, -1);
                    GameScreen.sprites[20].buildCache();
                }
                if (GameScreen.difficulty == 5 || GameScreen.difficulty == 3) {
                    GameScreen.sprites[27].prepare(0, 0, -1, -1);
                    GameScreen.sprites[27].buildCache();
                    GameScreen.sprites[23].prepare(0, 0, -1, -1);
                    GameScreen.sprites[23].buildCache();
                }
                if (GameScreen.difficulty == 15) {
                    GameScreen.sprites[25].prepare(0, 0, -1, -1);
                    GameScreen.sprites[25].buildCache();
                    GameScreen.sprites[23].prepare(0, 0, -1, -1);
                    GameScreen.sprites[23].buildCache();
                }
                if (GameScreen.difficulty == 10) {
                    GameScreen.sprites[23].prepare(0, 0, -1, -1);
                    GameScreen.sprites[23].buildCache();
                }
                if (GameScreen.difficulty == 0 || GameScreen.difficulty == 1 || GameScreen.difficulty == 3 || GameScreen.difficulty == 4 ||
                        GameScreen.difficulty == 5 || GameScreen.difficulty == 9 || GameScreen.difficulty == 15 || GameScreen.difficulty == 10) {
                    GameScreen.sprites[22].prepare(0, 0, -1, -1);
                    GameScreen.sprites[22].buildCache();
                }
                GameScreen.sprites[19].prepare(0, 0, -1, -1);
                GameScreen.sprites[19].buildCache();
                GameScreen.carSprite = GameScreen.sprites[19];
                GameScreen.sprites[32].prepare(0, 0, -1, -1);
                GameScreen.sprites[32].buildCache();
                GameScreen.cursorSprite = GameScreen.sprites[32];
                GameScreen.sprites[34].prepare(0, 0, -1, -1);
                GameScreen.sprites[34].buildCache();
                // The shared actor sprite is assigned before it is prepared, so Actor sees the
                // same object that gets cached.
                Actor.sharedSprite = GameScreen.sprites[42];
                Actor.selectedSprite = GameScreen.sprites[GameScreen.mainMenuId];
                Actor.sharedSprite.prepare(0, 0, -1, -1);
                Actor.sharedSprite.buildCache();
                break;

            case 31:
                flushSlotTiles();
                GameCanvas.tickLoading();
                break;

            case 33:
                preloadTiles();
                break;

            case 35:
                GameScreen.sprites[GameScreen.mainMenuId].setAction(0);
                break;

            case 36:
                showSelected();
                break;

            case 37:
                GameScreen.animStep = 0;
                break;

            case 38:
                // Builds one sprite per placed object from its segment's sprite, action and frame.
                // This step needs segmentData to be non-null for every segment that an object
                // refers to.
                GameScreen.entityPool = new Sprite[GameScreen.objectCount];
                for (int obj = 0; obj < GameScreen.objectCount; obj++) {
                    byte segment = GameScreen.objectSegment[obj];
                    short offset = GameScreen.objectOffset[obj];
                    short spriteId = GameScreen.segmentData[segment][0];
                    short action = GameScreen.segmentData[segment][1];
                    short frame = GameScreen.segmentData[segment][4];
                    short flags = GameScreen.segmentData[segment][2];
                    GameScreen.entityPool[obj] = new Sprite(GameScreen.sprites[spriteId].data, offset, 0);
                    GameScreen.entityPool[obj].setActionFrame(action, frame);
                    GameScreen.entityPool[obj].drawFlags = flags;
                }
                if (GameScreen.altSlotPairs != null) {
                }
                break;

            case 39:
                // Queues the track's own resource first, followed by a fixed list of resources.
                // Entries of -1 are queued as-is.
                int trackResource = TrackTable.resourceIds[GameScreen.areaIndex];
                ResourceCache.preload("/6", trackResource);
                ResourceCache.preload("/6", 5);
                ResourceCache.preload("/6", 10);
                ResourceCache.preload("/6", 9);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", 2);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                ResourceCache.preload("/6", -1);
                // Each lap entry spans two ints: a type at entry*2 and a sprite id at entry*2+1.
                // For example, entry 3 uses indices 6 and 7.
                for (int entry = 0; entry < lapCounts[areaIndex][carIndex]; entry++) {
                    switch (cellTimes[areaIndex][carIndex][entry << 1]) {
                        case 1:
                            ResourceCache.preload("/6", -1);
                            break;
                        case 2:
                            ResourceCache.preload("/6", -1);
                            break;
                        case 9:
                            ResourceCache.preload("/6", -1);
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.tickLoading();
                break;

            case 40:
                unloadTileLayer(52);
                GameCanvas.releaseMemory();
                // This final step replaces frame data that is no longer needed with a 100 by 40
                // back buffer, then reports that loading is complete.
                GameScreen.backBuffer = Image.createImage(100, 40);
                GameScreen.graphics = GameScreen.backBuffer.getGraphics();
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
        int selected = SelectionTable.entries[selectedIndex][1];
        pendingFlags[selected] = true;
        pendingFlags[43] = true;
        pendingFlags[42] = true;
        for (int entry = 0; entry < lapCounts[areaIndex][carIndex]; entry++) {
            int spriteId = cellTimes[areaIndex][carIndex][(entry << 1) + 1];
            pendingFlags[spriteId] = true;
        }
        pendingFlags[19] = true;
        pendingFlags[32] = true;
        // These conditions on levelData[...][0] have to stay in step with the difficulty checks in
        // step 30, which prepares exactly these sprites.
        if (levelData[areaIndex][carIndex][0] == 4 || levelData[areaIndex][carIndex][0] == 9) {
            pendingFlags[20] = true;
        }
        if (levelData[areaIndex][carIndex][0] == 5 || levelData[areaIndex][carIndex][0] == 3) {
            pendingFlags[27] = true;
            pendingFlags[23] = true;
        }
        if (levelData[areaIndex][carIndex][0] == 15) {
            pendingFlags[25] = true;
            pendingFlags[23] = true;
        }
        if (levelData[areaIndex][carIndex][0] == 10) {
            pendingFlags[23] = true;
        }
        if (levelData[areaIndex][carIndex][0] == 0 || levelData[areaIndex][carIndex][0] == 1 ||
                levelData[areaIndex][carIndex][0] == 3 || levelData[areaIndex][carIndex][0] == 4 ||
                levelData[areaIndex][carIndex][0] == 5 || levelData[areaIndex][carIndex][0] == 9 ||
                levelData[areaIndex][carIndex][0] == 15 || levelData[areaIndex][carIndex][0] == 10) {
            pendingFlags[22] = true;
        }
    }

    /**
     * Starts the matching animation for each lap entry whose type is 5, 6, 7 or 9, and caches its
     * sprite.
     */
    private static void showSelected() {
        int spriteId = 0;
        for (int entry = 0; entry < lapCounts[areaIndex][carIndex]; entry++) {
            switch (cellTimes[areaIndex][carIndex][entry << 1]) {
                case 5:
                    spriteId = cellTimes[areaIndex][carIndex][(entry << 1) + 1];
                    sprites[spriteId].setAction(0);
                    queueAnimation(73, spriteId, 4, -1, -1, 4);
                    break;
                case 6:
                    spriteId = cellTimes[areaIndex][carIndex][(entry << 1) + 1];
                    sprites[spriteId].setAction(0);
                    queueAnimation(75, spriteId, 4, -1, -1, 4);
                    break;
                case 7:
                    spriteId = cellTimes[areaIndex][carIndex][(entry << 1) + 1];
                    sprites[spriteId].setAction(0);
                    queueAnimation(77, spriteId, 4, -1, -1, 4);
                    break;
                case 9:
                    spriteId = cellTimes[areaIndex][carIndex][(entry << 1) + 1];
                    sprites[spriteId].setAction(0);
                    queueAnimation(79, spriteId, 4, -1, -1, 4);
                    break;
                default:
                    break;
            }
            // spriteId keeps its last value across entries, so an entry of any other type
            // re-caches the previous entry's sprite, or sprite 0 if no earlier entry matched.
            sprites[spriteId].buildCache();
        }
        sprites[mainMenuId].buildCache();
    }
}
