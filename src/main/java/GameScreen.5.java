import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

     private static short[][] segmentData;

     private static short[][] altSlotPairs;

     private static int[] segmentLenA;

     private static int[] segmentLenB;

     private static byte[] segmentFlags2;

     private static int[] segmentKind;

     private static Sprite[] entityPool;

     private static byte[] objectState;

     private static byte[] objectSegment;

     private static short[] objectOffset;

     private static short[] cellObjects;

     private static byte[] cellFlags;

     private static short[] objectCounts;

     private static short[][][] layerGrid;

     private static short[][] layerRows;

     private static Countdown cacheA;

     private static Countdown cacheB;

     static int screenState;

     private static StringBuffer textBuffer;

     static Sprite[] sprites;

     private static short[][] rowCache;

     static Image[][] digitImages;

     private static int[][] columnCache;

     private static Sprite carSprite;

     private static Sprite cursorSprite;

     static int areaIndex;

     private static Image[][] frameImages;

     static int selectedIndex;

     static int[] segmentLengths;

     static int[] segmentCurves;

     static byte[] segmentFlags;

     static short[][] gridData;

     static short[][] colorMap;

     static short[][] levelTable;

     static int carIndex;

     static short[][][] levelData;

     static int[][][] cellTimes;

     private static int[][] lapCounts;

     static int[][] trackTable;

     static int difficulty;

     private static int[] layerWidths;

     private static int[][] layerColors;

     private static byte[] layerFlags;

     private static byte[] auxBytesA;

     private static byte[] auxBytesB;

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

     private static short[] distances;

     private static Actor[][] laneSpeeds;

     private static int[] laneMarkers;

     private static int[] hudValueD;

     private static int[] hudValueE;

     private static int[] hudValueF;

     private static int menuIndex;

     private static int scrollY;

     private static int mainMenuId;

     static Actor[] actors;

     static Actor player;

     private static Countdown countdownWidget;

     private static Image backBuffer;

     private static Graphics graphics;

     private static Countdown effect;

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
        GameScreen.distances = null;
        GameScreen.laneMarkers = null;
        if ( GameScreen.laneSpeeds != null ) {
            int i = 0;
            while ( i < GameScreen.laneSpeeds.length )
                GameScreen.laneSpeeds[ i++ ] = null;
            GameScreen.laneSpeeds = null;
        }
        GameScreen.hudValueD = GameScreen.hudValueE = GameScreen.hudValueF = null;
        // free back buffer and graphics context
        GameScreen.backBuffer = null;
        GameScreen.graphics = null;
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
        if ( GameScreen.carSprite != null )
            GameScreen.carSprite = null;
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
        if ( GameScreen.frameImages != null ) {
            int i = 0;
            while ( i < GameScreen.frameImages.length ) {
                if ( GameScreen.frameImages[ i ] != null ) {
                    int j = 0;
                    while ( j < GameScreen.frameImages[ i ].length )
                        GameScreen.frameImages[ i ][ j++ ] = null;
                }
                GameScreen.frameImages[ i++ ] = null;
            }
            GameScreen.frameImages = null;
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
        // The menu layer ids are read from fields here, so mainMenuId, menuIndex and scrollY must
        // still hold their values when this runs.
        GameScreen.unloadTileLayer( GameScreen.mainMenuId );
        GameScreen.unloadTileLayer( 43 );
        GameScreen.unloadTileLayer( 42 );
        GameScreen.effect = null;
        GameScreen.unloadTileLayer( 34 );
        // free the layers loaded for the current area and car
        if ( GameScreen.areaIndex >= 0 && GameScreen.carIndex >= 0 ) {
            int i = 0;
            while ( i < GameScreen.lapCounts[ GameScreen.areaIndex ][ GameScreen.carIndex ] ) {
                // cellTimes holds pairs per lap, and the odd slot of each pair is the layer id.
                // For example, lapCounts of 3 unloads the ids at indices 1, 3 and 5.
                GameScreen.unloadTileLayer( GameScreen.cellTimes[ GameScreen.areaIndex ][ GameScreen.carIndex ][ ( i << 1 ) + 1 ] );
                i++;
            }
            // The level kind in levelData[..][..][0] decides which extra layers were loaded. Kinds
            // 4 and 9 use layer 20.
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 4
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 9 )
                GameScreen.unloadTileLayer( 20 );
            // Kind 3 appears here and again in the list for layer 22, so it unloads layers 27, 23
            // and 22.
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 5
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 3 ) {
                GameScreen.unloadTileLayer( 27 );
                GameScreen.unloadTileLayer( 23 );
            }
            // Kinds 15, 10, 5 and 3 all unload layer 23, so adding a kind that shares it means
            // adding it to these lists.
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 15 ) {
                GameScreen.unloadTileLayer( 25 );
                GameScreen.unloadTileLayer( 23 );
            }
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 10 )
                GameScreen.unloadTileLayer( 23 );
            // Layer 22 goes with kinds 0, 1, 3, 4, 5, 9 and 15. It is the union of the kinds above
            // plus 0 and 1, but excludes 10.
            if ( GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 0
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 1
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 3
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 4
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 5
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 9
                 || GameScreen.levelData[ GameScreen.areaIndex ][ GameScreen.carIndex ][ 0 ] == 15 )
                GameScreen.unloadTileLayer( 22 );
        }
        GameScreen.unloadTileLayer( 19 );
        GameScreen.unloadTileLayer( 32 );
        GameScreen.countdownWidget = null;
        GameScreen.carSprite = null;
        GameScreen.cursorSprite = null;
        GameScreen.unloadTileLayer( 35 );
        GameScreen.unloadTileLayer( 61 );
        GameScreen.unloadTileLayer( 36 );
        // Layer 6 is unloaded twice in a row, so unloadTileLayer must tolerate an id that is
        // already unloaded.
        GameScreen.unloadTileLayer( 6 );
        GameScreen.unloadTileLayer( 6 );
        GameScreen.cacheA = null;
        GameScreen.cacheB = null;
        GameScreen.unloadTileLayer( GameScreen.menuIndex );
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
        if ( GameScreen.digitImages != null ) {
            int i = 0;
            while ( i < GameScreen.digitImages.length ) {
                if ( GameScreen.digitImages[ i ] != null ) {
                    int j = 0;
                    while ( j < GameScreen.digitImages[ i ].length )
                        GameScreen.digitImages[ i ][ j++ ] = null;
                    GameScreen.digitImages[ i ] = null;
                }
                i++;
            }
            GameScreen.digitImages = null;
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
        Actor.levelCache = null;
        // releaseExtra runs only when difficulty is exactly 5. Any other value leaves whatever it
        // frees in place.
        if ( GameScreen.difficulty == 5 ) {
            GameScreen.releaseExtra();
        }
        // The base class shared resources are freed last, after every field of this class.
        GameCanvas.releaseShared();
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

}
