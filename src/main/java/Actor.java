/** A car in the race: the player or an opponent. */
final class Actor {
    static int rankCounter;
    static int crashCount;
    static int collisionCount;
    static boolean controlsEnabled;
    static boolean perfectStart;
    static Sprite sharedSprite;
    static Sprite selectedSprite;
    static byte[][] partData;
    static Object frameCache;
    static Object offsetCache;
    static Object levelCache;

    int index;
    int controlType;
    int kind;
    int carType;
    int variant;
    int segment;
    int segOffset;
    int lap;
    int lapCount;
    int lateralPos;
    int startLane;
    int height;
    int lift;
    int viewZ;
    int screenY;
    int speed;
    int maxSpeed;
    int[] speedLimits;
    int gear;
    int boost;
    int throttle;
    int accel;
    int steering;
    int distance;
    int[] thresholds;
    int segIndex;
    int rank;
    int state;
    int status;
    int action;
    int score;
    int energy;
    boolean racing;
    boolean active;
    boolean stopped;
    boolean enabled;
    boolean damaged;
    Actor target;
    int mass, grip, fuelCapacity, fuelUse, topSpeed, durability, brakeForce, armor, shiftTime, damage, reverseSpeed,
            reverseShiftTime, ramDamage, boostTime, boostCount, boostPower, boostDuration, turnSpeed, driftSpeed,
            launchSpeed, nitroSpeed, jumpSpeed;
    int[] gearSpeeds;
    int[] gearTimes;
    int[] stats;

    Actor() {
    }

    Actor(int kind) {
        this.kind = kind;
    }

    void setup(int index) {
    }

    void reset(int a, int b, int c, int d, int e, int f) {
    }

    void release() {
    }

    void step(int dt) {
    }

    int gapTo(Actor other) {
        return 0;
    }

    int distanceTo(Actor other) {
        return 0;
    }

    boolean isVisibleAt(int row) {
        return false;
    }

    void draw() {
    }

    boolean hasSide(int side) {
        return false;
    }

    boolean isGrounded() {
        return true;
    }

    boolean isAirborne() {
        return false;
    }

    boolean isIdle() {
        return false;
    }

    static void initRace() {
    }

    static void resetStatics() {
    }

    static void updateAll(int dt) {
    }

    static int distance(int lapA, int segmentA, int offsetA, int lapB, int segmentB, int offsetB) {
        return 0;
    }
}
