import javax.microedition.lcdui.Graphics;

/**
 * A car in the race: the player (controlType 0, steered by GameScreen.applyPhysics from the keys) or
 * an opponent (controlType 1, which drives itself). A car is on the looping track at a segment, an
 * offset 0..1023 into it (a segment is 1024 units long, 10 m, so a metre is 102.4 units), a lap (0 on
 * the grid behind the line of segment 0, 1 once over it) and a lateral position across the road (0 its
 * middle, plus to the right, in the same units; the road's half-width is GameScreen.roadHalfWidth). Speeds
 * are fixed-point m/s and times fixed-point seconds; the car record (pack 2, GameScreen.loadCarData)
 * gives each car its values.
 */
final class Actor {
    // The finishing order: the next car over the finish line gets this place (0 the winner).
    static int rankCounter;
    // The player's hard knocks against a side of the road, and knocks with another car.
    static int crashCount;
    static int collisionCount;
    // The keys drive the player's car (initRace sets it; GameScreen clears it at the finish).
    static boolean controlsEnabled;
    // Set at GO when the revs were in the band: the player's car then leaves at its launch speed with
    // a boost.
    static boolean perfectStart;
    // 42: the cars' shadows; the player's car sprite.
    static Sprite shadowSprite;
    static Sprite selectedSprite;
    // The part data of the player's car record (loadCarData).
    static byte[][] partData;
    // int[slot][frame]: the widths of a car sprite's frames; int[segment]: the share (fixed point) of
    // its top speed an opponent takes into a segment, for the bends just ahead. The race keeps
    // nothing in offsetCache, which GameScreen releases with the others.
    static Object frameCache;
    static Object speedShares;
    static Object offsetCache;

    // A car's size on the road, in road units.
    private static final int CAR_WIDTH = 240;
    private static final int CAR_LENGTH = 460;
    // Nearest depth a car is drawn at, and how far the wheels may reach past the road's edge.
    private static final int NEAR = 100;
    private static final int SIDE_MARGIN = 40;
    // A crest this steep (a drop of pitch between two segments) throws a fast car into the air.
    private static final int CREST = 6 << GameCanvas.FIXED_SHIFT;
    // Twice the earth's: units a second, a second.
    private static final int GRAVITY = 2007;
    // The frame of GameCanvas in which updateAll ran: the cars are on the grid, before GO.
    private static int holdFrame = -1;

    int index;
    int controlType;
    int kind;
    int carType;
    int variant;
    int segment;
    int segOffset;
    int lap;
    // The lap a car is on once it has finished (GameScreen leaves that lap out of the best lap).
    int finishLap;
    int lateralPos;
    int startLane;
    // Height above the road (units) and its speed upward (units a second) while in the air.
    int height;
    int lift;
    // Where the car was drawn: its depth from the camera and the screen y of its top.
    int viewZ;
    int screenY;
    int speed;
    int maxSpeed;
    // {reverse speed, top speed}; the grid's revs go up to [1].
    int[] speedLimits;
    int gear;
    // Boost time left (fixed-point seconds).
    int boost;
    // -fixedOne (full brake) .. fixedOne (full throttle); this frame's acceleration (fixed m/s a
    // second); -fixedOne (full left) .. fixedOne (full right).
    int throttle;
    int accel;
    int steering;
    // The rev gauge: distance within thresholds[gaugeBand - 1] .. thresholds[gaugeBand].
    int distance;
    int[] thresholds;
    int gaugeBand;
    int rank;
    // 1 once finished (stops the race clock).
    int state;
    int status;
    int action;
    int score;
    // What is left of the car after the finish (GameScreen drains it before the results).
    int energy;
    boolean racing;
    boolean active;
    boolean stopped;
    boolean enabled;
    boolean damaged;
    // The car this one is touching.
    Actor target;
    int mass, grip, fuelCapacity, fuelUse, topSpeed, durability, brakeForce, armor, shiftTime, damage, reverseSpeed,
            reverseShiftTime, ramDamage, boostTime, boostCount, boostPower, boostDuration, turnSpeed, driftSpeed,
            launchSpeed, nitroSpeed, jumpSpeed;
    int[] gearSpeeds;
    int[] gearTimes;
    int[] stats;

    // The record's steering (m/s at full lock) as units a second, and its brake as an acceleration.
    private int steerRate;
    private int brakeRate;
    private int[] revRange;
    private int shiftTimer;
    /**
     * Bit 0 is the left side and bit 1 the right, as of the last move.
     */
    private int sides;
    /**
     * This stays -1 until the car crosses the line after its last lap.
     */
    private int finishOrder = -1;
    private boolean launched;
    // Opponents: the pack 7 slot they are drawn with, their share of their top speed, the lane they
    // head for and the wait before they pull away at GO.
    private int spriteSlot;
    private int skill = GameCanvas.fixedOne;
    private int laneTarget;
    private int startDelay;
    private int viewX;
    private int viewY;
    private int viewWidth;

    Actor() {
    }

    Actor(int kind) {
        this.kind = kind;
    }

    /** An opponent, the index-th car: pack 3 gives its sprite, its kind its record in pack 2 (open). */
    void setup(int index) {
        this.index = index;
        controlType = 1;
        // Not the player's car: its record's part data is skipped.
        variant = 1;
        spriteSlot = GameScreen.opponentEntries[GameScreen.areaIndex][GameScreen.eventIndex][(index << 1) + 1];
        GameScreen.loadCarData(kind, this);
        int level = GameScreen.levelData[GameScreen.areaIndex][GameScreen.eventIndex][6];
        // The share grows with the level and the index and is capped at fixedOne: level 2, index 3
        // gives 95/100, and level 5, index 0 would give 101.
        skill = GameCanvas.fixedOne * (86 + 3 * level + index) / 100;
        if (skill > GameCanvas.fixedOne)
            skill = GameCanvas.fixedOne;
    }

    /**
     * The record is read: the car takes its driving values from it and stands at (segment, offset,
     * lap, lateral) with speed and height.
     */
    void reset(int segment, int offset, int lap, int lateral, int speed, int height) {
        // This runs before place(), which zeroes steering. Here steering still holds the record's
        // value in m/s at full lock, and 1024/10 turns it into units a second.
        steerRate = steering * 1024 / 10;
        brakeRate = GameScreen.kmhToSpeed(brakeForce);
        speedLimits = new int[] {reverseSpeed, topSpeed};
        maxSpeed = topSpeed;
        revRange = new int[] {0, topSpeed};
        // A car finishes when its lap passes raceLaps: with 3 laps it is on lap 0 on the grid,
        // 1..3 while racing, and 4 once finished.
        finishLap = GameScreen.raceLaps + 1;
        place(segment, offset, lap, lateral);
        this.speed = speed;
        this.height = height;
    }

    private void place(int segment, int offset, int lap, int lateral) {
        this.segment = segment;
        segOffset = offset;
        this.lap = lap;
        lateralPos = startLane = laneTarget = lateral;
        speed = accel = throttle = steering = boost = height = lift = 0;
        gear = gaugeBand = 1;
        distance = 0;
        thresholds = revRange;
        shiftTimer = sides = state = 0;
        finishOrder = -1;
        launched = false;
        target = null;
        energy = GameCanvas.toFixed(durability);
        damaged = false;
    }

    void release() {
        target = null;
        thresholds = revRange = null;
    }

    /** One frame of driving; before GO (updateAll ran this frame) the car only revs on the grid. */
    void step(int dt) {
        // updateAll stamps the frame, so steps in that same frame only hold. Steps in any later
        // frame launch the car and drive it.
        if (holdFrame == GameCanvas.frameCounter) {
            hold();
            return;
        }
        if (!launched)
            launch();
        if (controlType != 0)
            drive(dt);
        move(dt);
    }

    private void hold() {
        gaugeBand = 1;
        thresholds = revRange;
        distance = speed;
    }

    private void launch() {
        launched = true;
        thresholds = gearSpeeds;
        gear = gaugeBand = 1;
        speed = 0;
        if (controlType == 0) {
            if (perfectStart) {
                speed = launchSpeed;
                boost = boostDuration;
            }
        } else {
            // Each opponent waits a random time of up to about three tenths of a second before
            // pulling away.
            startDelay = GameCanvas.random(0, GameCanvas.fixedOne * 3 / 10);
        }
    }

    private void move(int dt) {
        int gearWas = gear;
        int boostWas = boost;
        int top = boost > 0 ? nitroSpeed : topSpeed;
        int a;
        if (isAirborne()) {
            a = 0;
        } else if (throttle > 0 && shiftTimer <= 0 && speed < top) {
            int g = gear < gearTimes.length ? gear : gearTimes.length - 1;
            // A gear gains its span of speed (its top less the one below) over its gear time,
            // scaled by the throttle. A gear past the end of gearTimes uses the last gear's rate.
            a = GameCanvas.fixedMul(GameCanvas.fixedDiv(gearSpeeds[g] - gearSpeeds[g - 1], gearTimes[g]), throttle);
            if (boost > 0)
                a += a >> 1;
        } else if (throttle < 0) {
            a = GameCanvas.fixedMul(brakeRate, throttle);
        } else {
            // Rolling: an eighth of the speed a second, and a metre a second a second.
            a = -(speed >> 3) - GameCanvas.fixedOne;
        }
        // Above the top speed, for example after a boost ends, the car sheds at least the excess
        // each second: 5 m/s over allows at most -5 m/s a second.
        if (speed > top && a > top - speed)
            a = top - speed;
        if (sides != 0)
            a -= speed >> 1;
        accel = a;
        speed += GameCanvas.fixedMul(a, dt);
        // Braking stops the car here; speed never goes below 0.
        if (speed < 0)
            speed = 0;
        shiftTimer -= dt;
        boost -= dt;
        if (boost < 0)
            boost = 0;
        int gears = gearSpeeds.length - 1;
        // Shifting up starts shiftTime, during which the throttle adds no speed.
        if (gear < gears && speed >= gearSpeeds[gear]) {
            gear++;
            shiftTimer = shiftTime;
        } else if (gear > 1 && speed < gearSpeeds[gear - 1] - (gearSpeeds[gear - 1] >> 4)) {
            gear--;
        }
        gaugeBand = gear;
        distance = speed;
        if (controlType == 0)
            showOnHud(gearWas, boostWas);

        if (isAirborne()) {
            height += GameCanvas.fixedMul(lift, dt);
            lift -= GameCanvas.fixedMul(GRAVITY, dt);
            if (height <= 0)
                height = lift = 0;
        } else {
            int sideways = GameCanvas.fixedMul(GameCanvas.fixedMul(steerRate, steering), steerPower());
            lateralPos += GameCanvas.fixedMul(sideways + push(), dt);
        }
        // The car's middle may reach the point where its outer side is SIDE_MARGIN past the edge:
        // a half-width of 600 gives 600 - 120 + 40 = 520.
        int limit = GameScreen.roadHalfWidth(segment) - CAR_WIDTH / 2 + SIDE_MARGIN;
        int touched = sides;
        sides = 0;
        if (lateralPos > limit) {
            lateralPos = limit;
            sides = 2;
        } else if (lateralPos < -limit) {
            lateralPos = -limit;
            sides = 1;
        }
        // A knock counts once per contact: only on the frame a side is first touched, only for the
        // player, and only above half the top speed.
        if (sides != 0 && touched == 0 && controlType == 0 && speed > topSpeed >> 1)
            crashCount++;

        // speed / 10 is road units a second (a metre is 102.4 units).
        segOffset += speed / 10 * dt >> GameCanvas.FIXED_SHIFT;
        // A fast frame may cross several segments, and each crossing runs nextSegment.
        while (segOffset >= 1024) {
            segOffset -= 1024;
            nextSegment();
        }
        knock();
    }

    private void nextSegment() {
        int from = segment;
        if (++segment >= GameScreen.segmentCount) {
            segment = 0;
            lap++;
            if (controlType == 0)
                GameScreen.dirtyFlags |= 1;
            // finishOrder is set only once, so rankCounter counts each car a single time.
            if (lap > GameScreen.raceLaps && finishOrder < 0) {
                finishOrder = rankCounter++;
                if (controlType == 0)
                    state = 1;
            }
        }
        int drop = GameScreen.segmentPitches[from] - GameScreen.segmentPitches[segment];
        // The car must be on the ground, so a flying car is not thrown again. Height 1 puts it in
        // the air from the next frame.
        if (drop >= CREST && speed > jumpSpeed && isGrounded()) {
            lift = (speed / 10 * GameCanvas.sin(drop) >> GameCanvas.FIXED_SHIFT) >> 1;
            height = 1;
        }
    }

    /**
     * The player's car keeps the HUD's values that drawHud redraws only when told (dirtyFlags 1 the
     * lap, 256 the gear, 2048 the boost bar; GameScreen raises them only for a whole redraw): the
     * bar's barFill is the boost left, and the bar adds the boost again (Config2.boostMax holds twice
     * the longest), so the bar's two colours halve what is left.
     */
    private void showOnHud(int gearWas, int boostWas) {
        if (gear != gearWas)
            GameScreen.dirtyFlags |= 256;
        if (boost != boostWas)
            GameScreen.dirtyFlags |= 2048;
        GameScreen.barFill = boost;
    }

    /** Steering bites fully from the turn speed up, less below it, not at all at a standstill. */
    private int steerPower() {
        return speed >= turnSpeed ? GameCanvas.fixedOne : GameCanvas.fixedDiv(speed, turnSpeed);
    }

    /**
     * Units a second a bend pushes the car to its outside (a bend to the left, a positive curve, to
     * the right): above the drift speed, the part of the bend's turn (degrees / 60) the car does not
     * follow, less what the tyres grip (up to half).
     */
    private int push() {
        int curve = GameScreen.segmentCurves[segment];
        if (curve == 0 || speed <= driftSpeed)
            return 0;
        // The long keeps the product with the curve from overflowing an int.
        int p = (int) ((long) (speed - driftSpeed) / 10 * curve / 60 >> GameCanvas.FIXED_SHIFT);
        // Grip removes up to half the push: a grip of fixedOne takes half, and fixedOne/2 takes a
        // quarter. FIXED_SHIFT + 1 is evaluated first.
        return p - (p * grip >> GameCanvas.FIXED_SHIFT + 1);
    }

    /** Cars that touch: the one behind is held to the other's speed, and each moves aside half the overlap. */
    private void knock() {
        Actor[] all = GameScreen.actors;
        Actor hit = null;
        for (int i = 0; i < all.length; i++) {
            Actor other = all[i];
            if (other == this || !other.active || isAirborne() || other.isAirborne())
                continue;
            int gap = aheadOf(other);
            int side = lateralPos - other.lateralPos;
            if (gap >= CAR_LENGTH || gap <= -CAR_LENGTH || side >= CAR_WIDTH || side <= -CAR_WIDTH)
                continue;
            hit = other;
            // Only the faster car behind (gap below 0) is slowed, to fifteen sixteenths of the
            // speed of the car ahead.
            if (gap < 0 && speed > other.speed)
                speed = other.speed - (other.speed >> 4);
            int overlap = CAR_WIDTH - Math.abs(side);
            // Each car moves itself half the overlap in its own knock, so together the pair part
            // by the whole overlap. When exactly side by side, the higher index goes right and the
            // other goes left.
            lateralPos += (side > 0 || side == 0 && index > other.index ? overlap : -overlap) >> 1;
        }
        // A lasting contact counts once, when the touched car changes. target keeps the last car
        // touched this frame, or null when there is none.
        if (hit != null && hit != target && controlType == 0)
            collisionCount++;
        target = hit;
    }

    /** How far this car is ahead of the other on the road, laps aside: within half a lap either way. */
    private int aheadOf(Actor other) {
        int length = GameScreen.segmentCount << 10;
        int gap = (segment - other.segment << 10) + segOffset - other.segOffset;
        // With 40 segments (40960 units), segment 1 against segment 39 gives -38912 and then 2048,
        // so this car is two segments ahead.
        if (gap >= length >> 1)
            gap -= length;
        else if (gap < -(length >> 1))
            gap += length;
        return gap;
    }

    /**
     * An opponent's driving: it aims at its share of its top speed, less into bends, easing off far
     * ahead of the player and pressing on far behind; it pulls out to pass a slower car ahead on the
     * side with room, or waits behind it; it steers for its lane against the bend's push.
     */
    private void drive(int dt) {
        if (startDelay > 0) {
            startDelay -= dt;
            throttle = steering = 0;
            return;
        }
        int want = GameCanvas.fixedMul(GameCanvas.fixedMul(topSpeed, skill), ((int[]) speedShares)[segment]);
        Actor player = GameScreen.player;
        if (finishOrder >= 0) {
            want -= want >> 2;
        } else if (player != null && player != this) {
            int lead = distanceTo(player);
            // More than three segments (about 30 m) ahead of the player, the car eases off by an
            // eighth. As far behind, it takes a sixteenth more, never above its top speed.
            if (lead > 3 << 10)
                want -= want >> 3;
            else if (lead < -(3 << 10))
                want = Math.min(topSpeed, want + (want >> 4));
        }
        Actor ahead = null;
        int aheadGap = 2600;
        Actor[] all = GameScreen.actors;
        for (int i = 0; i < all.length; i++) {
            Actor other = all[i];
            // The gap is positive when the other car is ahead. Only cars less than 2600 units
            // ahead and less than a car width plus 60 across count, and the nearest is kept.
            int gap = -aheadOf(other);
            if (other != this && gap > 0 && gap < aheadGap
                    && Math.abs(other.lateralPos - lateralPos) < CAR_WIDTH + 60) {
                ahead = other;
                aheadGap = gap;
            }
        }
        if (ahead != null && ahead.speed < want) {
            int room = GameScreen.roadHalfWidth(segment) - CAR_WIDTH / 2;
            int left = ahead.lateralPos - CAR_WIDTH - 100;
            int right = ahead.lateralPos + CAR_WIDTH + 100;
            // Passing lanes lie a car width plus 100 to either side of the slower car. The right
            // one is taken when it fits and the left does not, or when it is no farther.
            // laneTarget stays set after the pass, and with no room on either side the car follows
            // at the slower speed within two car lengths.
            if (right <= room && (left < -room || right - lateralPos <= lateralPos - left))
                laneTarget = right;
            else if (left >= -room)
                laneTarget = left;
            else if (aheadGap < CAR_LENGTH << 1)
                want = ahead.speed;
        }
        // Full throttle below the wanted speed, half brake more than 2 m/s above it, and coasting
        // in between.
        if (speed < want)
            throttle = GameCanvas.fixedOne;
        else
            throttle = speed > want + (2 << GameCanvas.FIXED_SHIFT) ? -GameCanvas.fixedOne / 2 : 0;
        int reach = GameCanvas.fixedMul(steerRate, steerPower());
        // The car aims for the sideways speed that closes the gap to its lane in half a second,
        // with the bend's push cancelled.
        int sideways = (laneTarget - lateralPos) * 2 - push();
        // At a standstill steerPower is 0, so reach is 0 and the division is skipped.
        steering = reach <= 0 ? 0 : GameCanvas.fixedDiv(sideways, reach);
        if (steering > GameCanvas.fixedOne)
            steering = GameCanvas.fixedOne;
        else if (steering < -GameCanvas.fixedOne)
            steering = -GameCanvas.fixedOne;
    }

    /** Ahead (positive) or behind in the race: laps, then the finishing order among finished cars. */
    int gapTo(Actor other) {
        // Between two finished cars, the earlier finisher is ahead. A finished car against a
        // running one is still compared by distance.
        if (finishOrder >= 0 && other.finishOrder >= 0)
            return other.finishOrder - finishOrder;
        return distanceTo(other);
    }

    /** How far ahead of the other this car is, laps counted, in road units. */
    int distanceTo(Actor other) {
        // This does not wrap: laps count, so a car one lap up is segmentCount x 1024 ahead.
        int segments = (lap - other.lap) * GameScreen.segmentCount + segment - other.segment;
        return (segments << 10) + segOffset - other.segOffset;
    }

    /** An opponent in row of GameScreen's road (renderTrack fills the rows) in front of the camera. */
    boolean isVisibleAt(int row) {
        // The player's car is never reported, and its view values are not updated here.
        return controlType != 0 && project(row);
    }

    /**
     * Where the car is on the screen, from the row's start, direction and heading: its depth
     * (viewZ), the road under it, its width in pixels and its top (screenY). False when too near.
     */
    private boolean project(int row) {
        int z = GameScreen.rowZ[row] + (segOffset * GameScreen.rowDirZ[row] >> 10);
        int x = GameScreen.rowX[row] + (segOffset * GameScreen.rowDirX[row] >> 10) + lateralPos;
        int y = GameScreen.rowY[row] + (segOffset * GameScreen.rowDirY[row] >> 10);
        viewZ = z;
        // viewZ is kept even when the car is too near to draw.
        if (z < NEAR)
            return false;
        int scale = GameCanvas.toFixed(GameScreen.focalLength) / z;
        viewX = Config2.centerX + GameCanvas.fromFixed(x * scale);
        viewY = GameScreen.projectionCenterY - GameCanvas.fromFixed(y * scale);
        viewWidth = GameCanvas.fromFixed(CAR_WIDTH * scale);
        screenY = viewY - GameCanvas.fromFixed(height * scale);
        return true;
    }

    /** The car, its shadow under it and a boost's flames, sized by its distance. */
    void draw() {
        // Only cars in the first seven rows are drawn, and the row count wraps past the track's
        // end.
        int row = segment - GameScreen.rowSegments[0];
        if (row < 0)
            row += GameScreen.segmentCount;
        if (row > 6 || !project(row))
            return;
        int slot = controlType == 0 ? GameData.carTable[GameScreen.selectedIndex][1] : spriteSlot;
        Sprite car = controlType == 0 ? selectedSprite : GameScreen.sprites[slot];
        if (car == null)
            return;
        int frame = frameFor(slot, car, viewWidth);
        Graphics g = GameCanvas.graphics;
        // The shadow stays on the road at viewY while the car rises by its height. A sprite with
        // fewer frames uses its last one.
        if (shadowSprite != null)
            shadowSprite.drawFrameAligned(g, Math.min(frame, frames(shadowSprite) - 1), viewX, viewY, 0);
        car.drawFrameAligned(g, frame, viewX, screenY, 0);
        Sprite flames = GameScreen.sprites[43];
        if (boost > 0 && flames != null)
            flames.drawFrameAligned(g, Math.min(frame, frames(flames) - 1), viewX, screenY, 0);
    }

    private static int frames(Sprite sprite) {
        return sprite.layout.frameModuleCounts.length;
    }

    /** The widest frame of the car's sprite that is no wider than width (its narrowest at least). */
    private static int frameFor(int slot, Sprite car, int width) {
        if (frameCache == null)
            frameCache = new int[64][];
        int[][] cache = (int[][]) frameCache;
        // A slot's widths are read once and kept while frameCache lives, so each slot is taken to
        // keep its sprite.
        if (cache[slot] == null) {
            cache[slot] = new int[frames(car)];
            for (int f = 0; f < cache[slot].length; f++)
                cache[slot][f] = car.getFrameWidth(f);
        }
        int[] widths = cache[slot];
        // Among equal widths the first is kept, and frame 0 is used when none fits.
        int frame = 0;
        for (int f = 1; f < widths.length; f++)
            if (widths[f] <= width && widths[f] > widths[frame])
                frame = f;
        return frame;
    }

    /** Touching the left (0) or right (1) side of the road. */
    boolean hasSide(int side) {
        return (sides >> side & 1) != 0;
    }

    boolean isGrounded() {
        return height <= 0;
    }

    boolean isAirborne() {
        return height > 0;
    }

    /**
     * The grid: the cars in their own order (the player last), two abreast a segment apart behind
     * the line, the right one of a row a quarter segment further back; and the race's clock.
     */
    static void initRace() {
        Actor[] all = GameScreen.actors;
        for (int i = 1; i < all.length; i++)
            for (int k = i; k > 0 && all[k - 1].index > all[k].index; k--) {
                Actor swap = all[k];
                all[k] = all[k - 1];
                all[k - 1] = swap;
            }
        int segments = GameScreen.segmentCount;
        for (int i = 0; i < all.length; i++) {
            Actor actor = all[i];
            // Rows are a segment apart, starting one segment behind the line, and odd cars sit a
            // quarter segment further back: car 3 is 2304 back, at segment count - 3, offset 768.
            int back = (i / 2 + 1 << 10) + (i % 2 << 8);
            int position = (segments << 10) - back;
            int half = GameScreen.roadHalfWidth(position >> 10) >> 1;
            // Even cars start at minus half the road's half-width, odd cars at plus it. All are on
            // lap 0 until they cross into segment 0.
            actor.place(position >> 10, position & 1023, 0, i % 2 == 0 ? -half : half);
            actor.rank = i;
            actor.racing = true;
            actor.active = true;
        }
        int[] share = new int[segments];
        for (int s = 0; s < segments; s++) {
            int bend = 0;
            // Each segment takes the sharpest curve among itself and the next four, wrapping past
            // the end. Each whole unit of that curve costs 40 of fixedOne.
            for (int k = 0; k < 5; k++)
                bend = Math.max(bend, Math.abs(GameScreen.segmentCurves[(s + k) % segments]));
            share[s] = GameCanvas.fixedOne - (GameCanvas.fromFixed(bend) * 40);
        }
        speedShares = share;
        rankCounter = 0;
        perfectStart = false;
        controlsEnabled = true;
        // The race clock: the event's time limit (p11, seconds).
        int limit = GameScreen.levelData[GameScreen.areaIndex][GameScreen.eventIndex][11];
        GameScreen.timeLeft = limit << Config.fixedShift;
    }

    static void resetStatics() {
        rankCounter = 0;
        crashCount = 0;
        collisionCount = 0;
        perfectStart = false;
        controlsEnabled = false;
        holdFrame = -1;
    }

    /** Before GO: every car stays on the grid this frame (the player's revs are GameScreen's). */
    static void updateAll(int dt) {
        holdFrame = GameCanvas.frameCounter;
        Actor[] all = GameScreen.actors;
        for (int i = 0; i < all.length; i++)
            all[i].hold();
    }

    /** Road units from B to A on the looping track (A - B), within half a lap either way. */
    static int distance(int lapA, int segmentA, int offsetA, int lapB, int segmentB, int offsetB) {
        int length = GameScreen.segmentCount << 10;
        int gap = ((lapA - lapB) * GameScreen.segmentCount + segmentA - segmentB << 10) + offsetA - offsetB;
        // Java's % keeps the sign, so any lap difference first lands within one lap either way
        // before the half-lap wrap.
        gap %= length;
        if (gap >= length >> 1)
            gap -= length;
        else if (gap < -(length >> 1))
            gap += length;
        return gap;
    }
}
