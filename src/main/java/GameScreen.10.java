import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
	private static short[][] segmentData = null;
	private static Sprite[] entityPool = null;
	private static int objectCount = 0;
	private static byte[] objectState;
	private static byte[] objectSegment;
	private static short[] objectOffset;
	private static byte[] cellFlags;
	private static int cursorRow;
	private static int cursorCol;
	private static String pendingName;
	private static int pendingCount;
	private static int pendingIndex;
	private static String pendingLabel;
	private static int phase;
	private static int hitCount;
	private static int coins;
	private static int carIndex2;
	private static int trailA;
	private static int trailB;
	private static int trailC;
	private static boolean exitRequested = false;
	static int baseTime;
	private static int frameCount;
	static int gameSpeed;
	private static int bestLapTime;
	private static int tick;
	private static int selectedItem;
	private static boolean autoSteer;
	private static boolean inMenu;
	private static StringBuffer textBuffer;
	private static int popupTimer;
	private static int popupDuration;
	static boolean active;
	static boolean debugMode;
	static int barFill;
	static int dirtyFlags;
	static Sprite[] sprites;
	static int[] pixelBuffer;
	private static short[][] rowCache;
	static Image[][] digitImages;
	private static int shakeTime;
	private static boolean flashEnabled;
	static int cameraX3;
	static int cameraOffset;
	static int baseX;
	static int clipRight;
	static int clipBottom;
	private static int heading;
	private static int lastRow;
	private static int angleDiff;
	private static int posY;
	private static int energy;
	static int angleBase;
	static int laneStart;
	static int actionCounter;
	static int areaIndex;
	static byte bitsPerRow;
	static int maxTurn;
	static int cellColumns;
	private static int laneCount;
	static int[] segmentLengths;
	static int[] segmentCurves;
	static short[][] gridData;
	static short[][] levelTable;
	static int carIndex;
	static short[][][] levelData;
	static int[][][] cellTimes;
	static int[][][] cellAngles;
	static int[][] cellLengths;
	private static int shakeCounter;
	private static boolean spawnPending;
	private static int checkpointA;
	private static int checkpointB;
	private static int countdownStart;
	static int itemStride;
	private static int eventTimer;
	private static int dangerTimer;
	static int carSpriteFrames;
	private static int pickupIndex;
	private static int pickupCounter;
	static int difficulty;
	private static int scoreSum;
	private static int[] lapTimes;
	static int lineStart;
	static int gaugeLevel;
	static int laneOffset;
	static int laneShift;
	static int[] colorTable;
	static byte[] imageIndex;
	static int[] checkpoints;
	static int[] itemCounts;
	static int[] itemX;
	static int[] itemY;
	static int[] gearTable;
	private static int baseY;
	private static int renderOffset;
	private static int renderY;
	private static int boostFlag;
	private static int offsetY2;
	private static int angleScale;
	private static int phaseShift;
	private static int spriteY;
	private static int spriteOffsetX;
	private static int boxHeight;
	private static int boxCenter;
	private static int defaultStart;
	private static int lastStart;
	static Actor[] actors;
	static Actor player;
	private static Countdown countdownWidget;
	private static int timerAccum;
	private static int phase2;
	private static int fixedPos;
	private static int fixedVel;
	private static int[][] markers;
	static int scrollOffset;
	private static int[] bestCosts;
	static int horizon;
	private static int frameCounter;
	static int listTop;
	static int raceTime;
	public static int sessionState;
	private static int elapsedTicks;
	private static boolean canCancel;
	private static int messageText;
	private static int messageAge;
	private static int messageY;
	private static boolean nearTarget;
	private static int nextStep;
	private static int pendingTarget;
	private static int targetLevel;
	private static boolean targetFound;
	private static boolean targetReached;
	private static Countdown effect;
	public static boolean dialogOpen;
	private static boolean musicPending;
	private static int offsetOverflow;
	private static int offsetY;
	private static boolean accelerate;
	private static boolean finishLatched;
	private static boolean suppressTimer;
	private static boolean crashStop;
	private static int lapStartMarker;
	private static int lapStartLap;
	private static int remainingCount;
	static int cursorX;
	static int frameTicks;
	private static boolean rerolled;

	/**
	 * Formats fixed-point time with Config.fixedBits fraction bits as MM:SS:hh, where the last
	 * pair is hundredths. Minutes of 100 or more give three minute digits. The shared textBuffer
	 * is cleared on every call.
	 */
	private static String formatTime(int time) {
		textBuffer.delete(0, textBuffer.length());
		int _min = ((time) >> Config.fixedBits) / 60;
		int _sec = ((time) >> Config.fixedBits) % 60;
		int _00 = (((time * 100) >> Config.fixedBits) % 100);
		textBuffer.append(_min / 10);
		textBuffer.append(_min % 10);
		textBuffer.append(":");
		textBuffer.append(_sec / 10);
		textBuffer.append(_sec % 10);
		textBuffer.append(":");
		textBuffer.append(_00 / 10);
		textBuffer.append(_00 % 10);
		return textBuffer.toString();
	}

	/**
	 * Difficulty 19 resets only its own counters and returns right after enterScene(61). None of
	 * the shared reset below runs for it.
	 */
	private static void resetLevel() {
		canCancel = false;
		messageText = 0;
		messageY = 0;
		messageAge = 0;
		nearTarget = false;
		if (difficulty == 19) {
			carIndex2 = (levelData[areaIndex][carIndex][3] << 2);
			hitCount = 0;
			phase = 0;
			coins = 0;
			randomizeCar();
			trailA = 0;
			trailB = 0;
			trailC = 0;
			musicPending = debugMode;
			enterScene(61);
			return;
		} else {
			horizon = Config2.startHorizon;
			for (int i = 0; i < 10; i++) {
				bestCosts[i] = 0;
			}
			
			gameSpeed = 0;
			bestLapTime = 0;
			tick = 0;
			selectedItem = 0;
			exitRequested = false;
			autoSteer = false;
			inMenu = false;
			cameraX3 = 200;
			active = false;
			if (frameCount != 61)
				countdownStart = 0x05;	
			itemStride = 0;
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
			phase2 = 0;
			energy = 0;
			clipBottom = 0;
			posY = player.startLane;
			actionCounter = frameCounter;
			clipRight = 0;

			// This uses fixedPos from before the reset, because fixedPos is set to -1024 only
			// further down. Java's % keeps the sign, so negative results are shifted into 0..1023
			// and 0..cellColumns-1.
			angleDiff = (fixedPos % 1024) ;			
			lastRow = (fixedPos / 1024) ;
			if (angleDiff < 0) angleDiff += 1024;
			if (lastRow < 0) lastRow += cellColumns;
			
			cameraOffset = 0;
		}
		int ANGLE = 0;
		// ANGLE is half the actor count times 1024, with odd counts rounding up by a half. For
		// example, 4 actors give 2 * 1024 and 5 actors give 2.5 * 1024.
		if ((actors.length & 0x01) == 0) {
			ANGLE = GameCanvas.fixedMul(GameCanvas.toFixed(actors.length >> 1), 1024);
		} else {
			ANGLE = GameCanvas.fixedMul((GameCanvas.toFixed(actors.length >> 1) + GameCanvas.fixedHalf), 1024);
		}
		fixedVel = GameCanvas.fixedDiv(ANGLE, -Config2.spreadFactor);
		fixedPos = -1024;
		phaseShift = 0;
		renderOffset = 0;
		initTrackBuffers();
		Actor.initRace();
		shakeTime = 0;
		flashEnabled = false;
		dirtyFlags = 0;
		setCameraOrigin(0, 0);
		scrollOffset = 0;
		Actor.crashCount = 0;
		layoutText(GameCanvas.getText(40), 0);
		layoutText(GameCanvas.getText(41), 0);
		lastStart = defaultStart;
		popupTimer = -1;
		popupDuration = 0;
		int len = cellColumns * laneCount;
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
		// frame [4]. objectSegment values must index segmentData.
		entityPool = new Sprite[objectCount];
		for (int i = 0; i < objectCount; i++) {
			byte __type = objectSegment[i];
			short _x = objectOffset[i];
			short __pole = segmentData[__type][0];
			short __pack = segmentData[__type][1];
			short _frame = segmentData[__type][4];
			short _layout = segmentData[__type][2];
			entityPool[i] = new Sprite(sprites[__pole].frameData, _x, 0);
			entityPool[i].setAnimation(__pack, _frame);
			entityPool[i].layer = _layout;
		}
		lineStart = 0;
		gaugeLevel = 0;
		laneShift = 0;
		laneOffset = 0;
		if (lapTimes != null)	lapTimes = null;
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
		remainingCount = 0;
		cursorX = 0;
		rerolled = false;
		frameTicks = 0;
		spawnPending = false;
		checkpointA = 0;
		checkpointB = 0;
		eventTimer = 0;
		dangerTimer = 0;
		carSpriteFrames = 0;
		pickupIndex = 0;
		pickupCounter = 0;
		elapsedTicks = 0;
		nextStep = 0;
		pendingTarget = 0;
		targetLevel = 0;
		targetFound = false;
		targetReached = false;
		effect = null;

		if (difficulty == 5) {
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
		int _num = digitImages[slot].length;
		int _index;
		// Progress is fixed-point and clamped to one. Then the index is fromFixed(count *
		// progress) - 1, floored at 0. With 4 frames, progress 0.5 gives frame 1 and progress 1.0
		// gives frame 3.
		if (progress > fixedOne) progress = fixedOne;
		if ((_index = fromFixed(_num * progress) - 1) < 0) _index = 0;

		_index = _index << 1;
		short[] _array = rowCache[slot];
		x += _array[_index];
		y += _array[_index + 1];
		Image _img = digitImages[slot][_index >> 1];

		if (transform == 0) {
			graphics.drawImage(_img, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawRegion(_img, 0, 0, _img.getWidth(), _img.getHeight(), TextRange.transforms[transform], x, y, Graphics.TOP | Graphics.LEFT);
		}
		_index = _index >> 1;
		
		return _index;
	}

	private static void cacheScaledSprite(int slot, int spriteId, int frame, int drawX, int drawY, int steps) {
		int[] _fram = new int[4];

		sprites[spriteId].getBounds(_fram, frame, 0, 0, 0);
		int _chW = _fram[0];
		int _chH = _fram[1];
		int _w = _fram[2] - _chW;
		int _h = _fram[3] - _chH;
		Image _img = Image.createImage(_w, _h);
		Graphics g = _img.getGraphics();
		// Reads the magenta key back as the device renders it, because a screen with fewer colour
		// bits can round it. Pixels of that rounded colour are written back as exact 0xFF00FF
		// below.
		int _cM = g.getDisplayColor(0xFF00FF) & 0x00FFFFFF;
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, _w, _h);

		sprites[spriteId].paint(g, frame, -_chW, -_chH, 0);
		// pixelBuffer must hold at least _w * _h ints.
		copyPixelRows(_img, pixelBuffer, 0, _w, 0, 0, _w, _h);
		System.gc();
		int[] _nl = new int[_w * _h];
		short[] _bl = new short[steps << 1];
		Image[] _bg = new Image[steps];
		for (int i = 0; i < steps; i++) {
			// Scale factor (i + 1) / steps, so the last step is full size. For steps = 4 the
			// factors are 1/4, 1/2, 3/4 and 1.
			int _fact = toFixed(i + 1) / steps;
			int _w2 = fromFixed(_w * _fact),
				_h2 = fromFixed(_h * _fact);
			// Keeps every image at least 1x1 so createRGBImage never gets a zero size.
			if (_w2 < 1) _w2 = 1;
			if (_h2 < 1) _h2 = 1;
			// Scaled bounds offsets are cast to byte, so they must stay within -128..127.
			_bl[i << 1] = (byte)fromFixed(_fram[0] * _fact);
			_bl[(i << 1) + 1] = (byte)fromFixed(_fram[1] * _fact);
			int _m, _n, _o, _p;
			for (_n = 0; _n < _h2; _n++) {
				for (_m = 0; _m < _w2; _m++) {
					_p = (_m - (_w2 >> 1));
					_o = (_n - (_h2 >> 1));
					// Maps each target pixel back to the source around both centres, then clamps
					// it to the edge. This is nearest-neighbour sampling without gaps.
					int _x = toFixed(_p) / _fact + (_w >> 1);
					int _y = toFixed(_o) / _fact + (_h >> 1);
					if (_x < 0) _x = 0;
					if (_x >= _w) _x = _w - 1;
					if (_y < 0) _y = 0;
					if (_y >= _h) _y = _h - 1;
					int _c = pixelBuffer[_x + _y * _w];
					if ((_c & 0x00FFFFFF) == _cM) _c = 0xFF00FF;
					_nl[_m + _n * _w2] = _c;
				}
			}
			_bg[i] = Image.createRGBImage(_nl, _w2, _h2, true);
		}
		// rowCache[slot] holds x,y pairs and digitImages[slot] holds the matching images.
		// drawFrame indexes both in step.
		rowCache[slot] = _bl;
		digitImages[slot] = _bg;
		releaseBuffers();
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
		int _gape = stride - width;
		int _size = _gape * height;
		// A stride equal to the width means the packed layout is already the final one.
		if (_size == 0)
			return;
		// Works from the last row upward because every row moves to a higher index. Going the
		// other way would overwrite rows that have not been read yet.
		for (int i = height - 1; i >= 0; i--) {
			_size -= _gape;
			int _base_2 = i * width;
			for (int j = 0; j < width; j++) {
				pixels[_base_2 + _size + j] = pixels[_base_2 + j];
				pixels[_base_2 + j] = 0;
			}
		}
	}

	/**
	 * Translates by the difference from the last origin, so repeated calls do not add up. The y
	 * offset is always returned to zero.
	 */
	private static void setCameraOrigin(int x, int y) {
		translate(x - offsetOverflow, 0 - offsetY);
		offsetOverflow = x;
		offsetY = 0;
	}

	private static void resetClip() {
		// setClipRect ignores its x argument and clips from the origin's left edge.
		setClipRect(0, 47 , Config2.clipWidth, Config2.clipHeight);
	}

	private static void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(0 - offsetOverflow, y - offsetY, width, height);
	}

	private static void intersectClipRect(int x, int y, int width, int height) {
		graphics.clipRect(x - offsetOverflow, y - offsetY, width, height);
	}

	/**
	 * Fills the part of the rectangle that lies inside the current clip.
	 */
	private static void clipAndFill(int x, int y, int width, int height) {
		int _clipX, _clipY, _clipRight, _clipBottom;
		_clipRight = (_clipX = graphics.getClipX()) + graphics.getClipWidth();
		_clipBottom = (_clipY = graphics.getClipY()) + graphics.getClipHeight();
		// Returns early when the rectangle lies entirely outside the clip. Otherwise each side is
		// trimmed to the clip before filling.
		if (x >= _clipRight || (x+width) < _clipX || y >= _clipBottom
				|| (y + height) < _clipY) return;
		if (x < _clipX) { int delta = _clipX-x; x += delta; width -= delta; }
		if ((x + width) >= _clipRight) { width -= ((x+width)-_clipRight); }
		if (y < _clipY) { int delta = _clipY-y; y += delta; height -= delta; }
		if ((y + height) >= _clipBottom) { height -= ((y+height)-_clipBottom); }
		fillArea(x, y, width, height);
	}

	private static void fillTriangleClamped(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Only difficulty 1 clamps the corners to the screen. Other modes pass the coordinates
		// through unchanged.
		if (difficulty == 1) {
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
			markers[i][0] = randomRange(0, viewWidth);
			markers[i][1] = randomRange(0, 50);
		}
	}

	// Reads a 16-bit value and sign-extends it.
	private static int readSignedShort() {
		int _i;
		// Sign-extends bit 15 by two's complement. 0xFFFE gives -2 and 0x7FFF stays 32767.
		if (((_i = readShort()) & 0x8000) >> 15 == 1) {
			_i = -((~_i & 0x7FFF) + 1);
		} else {
			_i = (_i & 0x7FFF);
		}
		return _i;
	}

	private static Image loadImageData(int resourceId) {
		byte[] _b;
		Image _1;
		_1 = Image.createImage(_b = loadData(resourceId), 0, _b.length);
		releaseBuffers();
		return _1;
	}

	/**
	 * Milliseconds to fixed-point seconds.
	 */
	static final int ticksToSeconds(int value) { return toFixed(value) / 1000; }

	/**
	 * Multiplies by 10/36, which is the same as dividing by 3.6. The result is fixed-point.
	 */
	static final int speedToKmh(int value) { return (toFixed(value) * 10) / 36; }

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
				(((readByte() & 0xFF) & 0xFF) << 8) |
				(((readByte() & 0xFF) & 0xFF)));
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
		int _camera;
		renderOffset = fromFixed(((GameCanvas.toDegrees(_camera = angleBase +
						((segmentLengths[player.segment] * player.segmentPos) >> 10) -
						(baseX << 1))) % 360) * angleScale);
		
		int _half = GameCanvas.toDegrees(laneStart) >> 1;
		if (boostFlag != 2) {
			renderY = baseY - offsetY2 + _half;
			boostFlag = 2;
		}

		// Folds phaseShift into (-boxHeight, 0]. boxHeight must be positive, or these loops never
		// end.
		if ((phaseShift = fromFixed(GameCanvas.fixedMul(_camera << 1, boxCenter))) > 0) {
			while (phaseShift > 0)
				phaseShift -= boxHeight;
		} else if (phaseShift < -boxHeight) {
			while (phaseShift < -boxHeight)
				phaseShift += boxHeight;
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
		if (player.speed == (byte) 0 && suppressTimer) {
			suppressTimer = false;
			crashStop = true;

			int _frame;
			// Distance is counted in tenths of a segment since the start marker, including whole
			// laps, and then scaled by 10000/10936.
			remainingCount = (_frame = (((player.lap -  lapStartLap) * cellColumns +
					player.segment - lapStartMarker) * 10 +
					(player.segmentPos * 10) / 1024)) * 10000 / 10936;
			rerolled = player.state == 2;
			active = true;
		} else if (suppressTimer) {
			int _frame;
			remainingCount = (_frame = (((player.lap -  lapStartLap) * cellColumns +
					player.segment - lapStartMarker) * 10 +
					(player.segmentPos * 10) / 1024)) * 10000 / 10936;
		}
		// Grid checks start only once the player is past the item's start plus its length from
		// cellAngles.
		int fence = cellAngles[areaIndex][carIndex][itemStride * 3] +
					cellAngles[areaIndex][carIndex][itemStride * 3 + 1];
		if (player.segment >= fence) {
			if (!player.isAirborne()) {
				if (gridData[0][player.segment] > 0 || gridData[1][player.segment] > 0) {
					rerolled = true;

					if (player.speed == (byte) 0) {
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
		int _v = segmentLengths[start];
		for (int i = start + 1; i < start + cellColumns; i++) {
			int _idx = wrapIndex(i);
			if (_v != 0) {
				if (segmentLengths[_idx] == 0) return _idx;
				if (segmentLengths[_idx] * _v < 0) return _idx;
			} else if (segmentLengths[_idx] != 0) {
				return _idx;
			}
		}
		return 0;
	}

	/**
	 * Wraps only once, so the index must lie in [-cellColumns, 2 * cellColumns).
	 */
	static int wrapIndex(int index) {
		if (index >= cellColumns) {
			index = index - cellColumns;
		} else if (index < 0) {
			index = index + cellColumns;
		}
		return index;
	}

	private static int nextIndexWrapped(int index) {
		index += 1;
		if (index >= cellColumns) {
			index -= cellColumns;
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
}
