import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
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
	private static int currentCarIndex;
	private static int steerAngle;
	private static int steerSpeed;
	private static int turnRate;
	private static int offsetX;
	private static int offsetY;
	private static int velocityX;
	private static int velocityY;
	private static int posX;
	private static int posY;
	private static int bgX;
	private static int bgX2;
	private static int bgX3;
	private static int roundTicks;
	private static int wheelRadius;
	private static int startDelay;
	private static int frameCount2 = 0;
	private static Countdown cacheA;
	private static Countdown cacheB;
	private static int maxSteer;
	private static int maxSpeed;
	private static int currentTrack = -1;
	private static int langOffset;
	static int baseTime;
	private static short[] scanlineCache;
	private static int frameCount;
	private static int pageState;
	private static int returnSceneId;
	private static int returnState;
	private static byte fadeTimer;
	private static boolean needsRedraw;
	private static boolean enterFlag;
	private static boolean backtracked;
	static int frameDelta;
	private static int[] bestTimes2;
	private static boolean hasDetail;
	private static boolean hasPrevious;
	private static int rowCursor;
	private static int roadOffset;
	private static int scrollSize;
	static int gameState;
	private static StringBuffer txtBuilder;
	static boolean active;
	static boolean debugMode;
	static Sprite[] sprites;
	static int[] pixelBuffer;
	static Image[][] roadImages;
	private static Sprite[] fonts;
	private static byte[][] fontData;
	private static short[][] fontWidths;
	static int selectedIndex;
	static int area;
	static int fallbackValue;
	static int cellColumns;
	static int[] rowStarts;
	static int[] rowEnds;
	static byte[] rowFlags;
	static short[][] segmentCurves;
	static short[][] segmentHills;
	static short[][] segmentWidths;
	static int levelIndex;
	static short[][][] levelData;
	static int[][][] levelScores;
	static int[][][] levelTimes;
	static int lapCount;
	private static int pickupCounter;
	static int difficulty;
	static int raceTime;
	static int[] lapTimes;
	static int[] bestLapTimes;
	static int screenWidth;
	static int screenHeight;
	private static int sceneTimer;

	private static void drawScene()
	{
		int p0[] = new int[4];

		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		setCameraOrigin(bgX, 0);

		int b = screenHeight - sprites[36].getFrameHeight(0);
		int w_1 = sprites[6].getFrameWidth(0);
		int b2 = b - sprites[6].getFrameHeight(0);

		int i = 0;
		// The background tile is repeated across the screen; tiles wholly to the left are skipped.
		while (i * w_1 + bgX < screenWidth) {
			if (i * w_1 + bgX > -w_1)
				sprites[6].drawFrame(graphics, 0, i * w_1, b2 - sprites[6].getAnchorY(0, 0));

			i++;
		}

		setCameraOrigin(0, 0);

		setCameraOrigin(bgX2, 0);

		sprites[6].getFrameWidth(0);
		sprites[6].getFrameHeight(0);

		setCameraOrigin(0, 0);

		graphics.setColor(0x45b2d4);
		graphics.fillRect(0, 0, screenWidth, b2);

		setCameraOrigin(bgX3, 0);

		for (int i2 = 0; i2 * screenWidth + bgX3 < screenWidth; ++i2)
		{
			if (i2 * screenWidth + bgX3 > -screenWidth) {
				sprites[36].drawFrame(graphics, 1, i2 * screenWidth, b);
			}
		}

		setCameraOrigin(0, 0);

		if (frameCount != 75 && frameCount != 28)
			sprites[19].drawFrame(graphics, 33, 0, screenHeight - 8);

		// Panel with the remaining tries and the score
		sprites[35].drawFrame(graphics, 1, 0, 176);
		sprites[35].layout.getRect(1, 2, p0, 0);
		sprites[61].drawFrame(graphics, Configs.carFrames[currentCarIndex + 1], 0 + p0[0], 176 + p0[1]);

		sprites[35].layout.getRect(1, 0, p0, 0);
		fonts[0].setPalette(0);
		txtBuilder.delete(0, txtBuilder.length());
		txtBuilder.append("x");
		// Three tries are available in total, so this shows the tries that remain.
		txtBuilder.append(3 - hitCount);
		drawText(txtBuilder.toString(), 0, 0 + p0[0], 176 + p0[1], 20);
		sprites[35].layout.getRect(1, 1, p0, 0);
		fonts[0].setPalette(0);
		drawText(getString(30), 0, 0 + p0[0], 176 + p0[1], 20);

		txtBuilder.delete(0, txtBuilder.length());
		txtBuilder.append(coins);
		txtBuilder.append("/");
		txtBuilder.append(levelData[area][levelIndex][1]);
		drawText(txtBuilder.toString(), 0, 0 + p0[0] + p0[2], 176 + p0[1], 24);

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
			sprites[61].drawFrame(graphics, Configs.carFrames[currentCarIndex], 50 + p0[2] - offsetX, 163 + p0[1] + offsetY);
		}
			break;
		case PHASE_RACING:
		{
			sprites[35].layout.getRect(0, 0, p0, 0);

			sprites[35].drawFrame(graphics, 0, 50, 163);
			sprites[35].drawFrame(graphics, 2, 50 + p0[2], 163);
			sprites[61].drawFrame(graphics, Configs.carFrames[currentCarIndex], 50 + p0[2] - offsetX, 163 + p0[1] + offsetY);
		}
			break;
		case PHASE_CRASH:
		case PHASE_RESULT:
		{
			sprites[35].layout.getRect(0, 0, p0, 0);
			sprites[35].drawFrame(graphics, 0, 50, 163);

			// The highlight alternates every two ticks while the effects run and is not shown for
			// a zero bonus.
			if (cacheA.isDone() && cacheB.isDone() || tickCount / 2 % 2 != 0 || lastBonus <= 0)
			{
				sprites[35].drawFrame(graphics, 2, 50 + p0[2], 163);
			}
			else
			{
				// Blink the zone that was hit
				int frame = 4 - (lastBonus / 100) + 1;
				sprites[35].drawFrame(graphics, frame + 2, 50 + p0[2], 163);
			}
			if(cacheA != null && cacheB != null)
			{
				int h = sprites[61].getFrameHeight(Configs.carFrames[currentCarIndex]);
				int car_x = (50 + p0[2] - offsetX);
				int car_y = (163 + p0[1] + offsetY) + h;

				if (cacheA.isDone() && cacheB.isDone())
					sprites[61].drawFrame(graphics, Configs.carFrames[currentCarIndex + 3], car_x, car_y);
				else
				{
					cacheA.tick();
					if(!cacheB.isDone())
						cacheB.tick();

					// The text rectangle depends on the side of the pivot the car landed on.
					sprites[61].layout.getRect(Configs.carFrames[currentCarIndex + 3], offsetX < 0 ? 0 : 1, p0, 0);
					fonts[1].setPalette(1);
					// The bonus text rises with frameCount2, scaled by the rect height in fixed
					// point.
					drawText(String.valueOf(lastBonus), 1, car_x + p0[0], car_y + p0[1] - GameCanvas.toInt(p0[3] * frameCount2), 17);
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
		drawText(getString(57), 1, p0[0], p0[1], 20);
		fonts[1].setPalette(1);

		// Blinking messages in the middle of the screen
		if (phase == PHASE_COUNTDOWN && tickCount / 6 % 2 == 0 && startDelay > -1)
		{
			int msgId = 135 + langOffset;
			int cx = screenWidth >> 1;
			int cy = screenHeight >> 1;

			drawText(getString(msgId), 1, cx, cy, 3);
		}
		else if (phase == PHASE_CRASH && cacheA.isDone() && cacheB.isDone() && tickCount / 6 % 2 == 0)
		{
			int msgId = 136 + langOffset;
			int cx = screenWidth >> 1;
			int cy = screenHeight >> 1;

			drawText(getString(msgId), 1, cx, cy, 3);
		}
		else if (phase == PHASE_IDLE)
		{
			updateOnScreenBuffer();

			drawMessage();
		}
	}

	private static void resetRace()
	{
		// The starting angle is maxSteer percent of the configured maximum; maxSteer comes from
		// randomizeCar in the range 100 to 130.
		steerAngle = GameCanvas.toFixed(Configs.maxSwingAngle) * maxSteer / 100;
		steerSpeed = Configs.swingAccel * levelData[area][levelIndex][2] / 100;
		turnRate = 0;
		// This uses wheelRadius before it is recomputed below, so the first frame after a reset
		// can place the car with the previous radius until applyPhysics runs.
		offsetX = GameCanvas.toInt(wheelRadius * GameCanvas.cos(GameCanvas.toInt(steerAngle)));
		offsetY = GameCanvas.toInt(wheelRadius * GameCanvas.sin(GameCanvas.toInt(steerAngle)));
		velocityX = 0;
		velocityY = 0;
		posX = 0;
		posY = 0;
		// A maxSpeed of 80 to 110 gives a rope length of 48 to 66 pixels.
		wheelRadius = 60 * maxSpeed / 100;
		startDelay = 0;
		frameCount2 = 0;
		cacheA = null;
		cacheB = null;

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

				resetRace();

				pickupCounter = 0;
				showMessage(39, pickupCounter, false);
			}

			applyPhysics();

			// The message table holds two entries per page, so half its length is the page count.
			if (pickupCounter >= Configs.messages[39].length >> 1)
			{
				needsRedraw = true;
				phase = PHASE_CAMERA_PAN;
			}
			else
			{
				if (isKeyHeld(5))
				{
					resetMessage();

					// Advancing past the last page does not show a message; the next frame sees
					// the counter at the limit and moves to the camera pan.
					if(++pickupCounter < Configs.messages[39].length >> 1)
					{
						showMessage(39, pickupCounter, false);
					}
				}
			}
			break;

		case PHASE_CAMERA_PAN:
			if (needsRedraw)
			{
				needsRedraw = false;
			}

			applyPhysics();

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

			applyPhysics();

			if (startDelay <= -1)
				startDelay += frameDelta;

			// Release the car with the swing's current velocity
			if (startDelay > -1 && (isKeyHeld(5) || isKeyHeld(18)))
			{
				// Launch velocity is the tangent of the circle: radius times angular speed, with
				// -sin for x and cos for y, doubled and scaled by speedScale.
				velocityX = (-GameCanvas.toInt(wheelRadius * GameCanvas.toInt(turnRate) * GameCanvas.sin(GameCanvas.toInt(steerAngle)) / SIN_PERIOD) << 1) * speedScale;
				velocityY = (GameCanvas.toInt(wheelRadius * GameCanvas.toInt(turnRate) * GameCanvas.cos(GameCanvas.toInt(steerAngle)) / SIN_PERIOD) << 1) * speedScale;

				// The integer offsets are converted to fixed point so the flight continues from
				// the exact swing position.
				posX = GameCanvas.toFixed(offsetX);
				posY = GameCanvas.toFixed(offsetY);

				needsRedraw = true;
				phase = PHASE_RACING;
			}
			break;

		case PHASE_RACING:
		{
			if (needsRedraw)
				needsRedraw = false;

			sprites[35].layout.getRect(0, 0, p0, 0);

			int h = sprites[61].getFrameHeight(Configs.carFrames[currentCarIndex]);
			// The landing line lies one car height above the pivot's offset, so the car's bottom
			// rests on the ground.
			int b = -p0[1] - h;

			if (offsetY < b)
			{
				posX += GameCanvas.toInt(velocityX * frameDelta);
				posY += GameCanvas.toInt(velocityY * frameDelta);

				velocityY += Configs.gravity;

				offsetX = GameCanvas.toInt(posX);
				offsetY = GameCanvas.toInt(posY);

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
				// next resetRace.
				if (cacheA == null)
				{
					cacheA = new Countdown(sprites[61].layout,
							50 + p0[2] - offsetX,
							163 + p0[1] + offsetY + h);
					cacheA.start(Configs.carFrames[currentCarIndex + 2], 1);
				}
				if (cacheB == null)
				{
					cacheB = new Countdown(sprites[61].layout,
							50 + p0[2] - offsetX,
							163 + p0[1] + offsetY + h);
					cacheB.start(3, 1);
				}

				needsRedraw = true;
				phase = PHASE_CRASH;
				hitCount++;
				frameCount2 = 0;

				int hiddenCoins;

				int p1[] = new int[4];

				// Score by the target zone the car landed in
				for (hiddenCoins = 0; hiddenCoins < 4; hiddenCoins++)
				{
					sprites[35].layout.getRect(2, hiddenCoins, p1, 0);

					// The test treats each zone as centered on zero, with p1[0] being its negative
					// half width.
					if (-offsetX > 0 + p1[0] && -offsetX < 0 - p1[0])
					{
						lastBonus = (4 - hiddenCoins) * 100;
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

			if (cacheA == null || cacheA.isDone())
			{
				// After the third landing the result is entered without waiting for a key.
				if(isKeyHeld(5) || isKeyHeld(18) || hitCount == 3)
				{
					needsRedraw = true;
					if (hitCount < 3) {
						needsRedraw = true;
						randomizeCar();
						resetRace();
						applyPhysics();
						phase = PHASE_COUNTDOWN;
					} else {
						active = true;
						updateState();
						phase = PHASE_RESULT;
					}
				}
			}
			else
			{
				cacheA.update();
				cacheB.update();

				frameCount2 += frameDelta;
			}
			break;

		case PHASE_RESULT:
			if (needsRedraw)
				needsRedraw = false;
			break;
		}

		drawScene();
	}

	private static void randomizeCar()
	{
		roundTicks = 0;

		maxSteer = GameCanvas.random(100, 130);
		maxSpeed  = GameCanvas.random(80, 110);
	}

	private static void applyPhysics()
	{
		int dt = frameDelta;
		// The step is capped at an eighth of maxFrameTime so a long frame cannot fling the swing
		// past its limits in one update.
		if (dt > maxFrameTime >> 3)
			dt = maxFrameTime >> 3;

		// turnRate accumulates steerSpeed each step and is then integrated into the angle, giving
		// a constant-acceleration swing.
		steerAngle -= GameCanvas.toInt((turnRate += steerSpeed * dt) * dt);
		// Accelerate back towards the middle
		if (((steerSpeed & 0x08000) ^ (GameCanvas.toInt(steerAngle) & 0x08000)) != 0)
			steerSpeed = ~steerSpeed + 1;

		// At the limit the angle is pinned to the maximum with the sign of the acceleration, and
		// the angular speed is dropped so the swing turns around.
		if (GameCanvas.abs(steerAngle) > GameCanvas.toFixed(Configs.maxSwingAngle)) {
			steerAngle = GameCanvas.toFixed(Configs.maxSwingAngle);
			if ((steerSpeed & 0x08000) != 0) steerAngle = ~steerAngle + 1;
			turnRate = 0;
		}
		offsetX = GameCanvas.toInt(wheelRadius * GameCanvas.cos(GameCanvas.toInt(steerAngle)));
		offsetY = GameCanvas.toInt(wheelRadius * GameCanvas.sin(GameCanvas.toInt(steerAngle)));
	}

	public static void startRace(int time, int doubleSpeedEnd, int area, int index) {
		playCue(1, -1, 1, 100, 0);
	}

	private static void playSoundNamed(String name, int loops)
	{
		Countdown.play(name, loops);
	}

	private static void stopSoundAt(int slot)
	{
		Countdown.stop(11);
	}

	private static void refreshSound()
	{
		Countdown.setVolume(debugMode ? 100 : 0);
	}

	private static void playCue(int type, int index, int loops, int volume, int flags)
	{
		// With sound turned off, no cue is played and currentTrack is not changed.
		if (!debugMode)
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
	 * Returns fallbackValue while no cache is loaded.
	 */
	static final int trackValue(int track_id)
	{
		if(scanlineCache == null)
			return fallbackValue;
		else
			return scanlineCache[track_id];
	}

	// Linear interpolation over a circular range of cells
	private static final void fillSegment(short[] segmentData, int from, int to, int value, int endValue)
	{
		int dx = to - from;
		if (dx < 0)
			dx += cellColumns;
		int i = from;
		int xx = endValue - value;
		for (int x = 0; x < dx; x++)
		{
			// Values step from value toward endValue, and endValue itself is never written.
			segmentData[i] = (short) (value + x * xx / dx);
			i++;
			if (i >= cellColumns) i = 0;
		}
	}

	GameScreen(Object p1, Object _state)
	{
		super(p1, _state);

		enterScene(1);

		pageState = -1;
		returnSceneId = -1;
		returnState = -1;
		fadeTimer = 0;
	}

	private void updateFrame()
	{
		if (paused) return;

		System.currentTimeMillis();

		enterFlag = backtracked;
		backtracked = false;

		if (debugMode)
			Countdown.updateSounds();
	}

	private static void onSceneStart(int scene_id2)
	{
		switch (scene_id2)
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

	private static void enterScene(int next_scene_id)
	{
		// The wait text is drawn before scene setup, because loading may block for a while.
		if (next_scene_id == 23)
		{
			graphics.setColor(0xffffff);
			clipAndFill(0, 0, screenWidth, screenHeight);
			fonts[0].setPalette(0);
			fonts[0].drawString(graphics, "please wait...", screenWidth >> 1, screenHeight >> 1, 3);
		}

		onSceneStart(next_scene_id);

		// The current scene is kept in pageState so restartScene can go back to it.
		pageState = frameCount;
		hasPrevious = true;
		frameCount = next_scene_id;

		fadeTimer = 0;
		needsRedraw = true;
		backtracked = true;

		roadOffset = 0;
		scrollSize = 0;
		hasDetail = true;

		if (next_scene_id == 15)
		{
			bestTimes2[rowCursor] = 0;
		}

		GameCanvas.clearKeys();
	}

	private static void enterSceneWithReturn(int typea, int typeb)
	{
		enterScene(typea);
		returnSceneId = typeb;
	}

	private static void returnToScene()
	{
		enterScene(returnSceneId);
	}

	private static void restartScene()
	{
		enterScene(pageState);
	}

	private static void drawText(String text, int id, int tx, int ty, int anchor)
	{
		fonts[id].drawString(graphics, text, tx, ty + 1, anchor);
	}

	private static void drawTextWrapped(String text, int id, int tx, int ty, int w, int h, int anchor, boolean convertEnterCode)
	{
		short strlen[] = fonts[0].layout.wrapText(text, w);
		fonts[0].layout.drawWrapped(graphics, text, strlen, tx, ty, 0, h, anchor);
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
	static final void loadCarData(int iClass, Actor dinuz)
	{
		try
		{
			GameCanvas.seekRecord(iClass);

			dinuz.mass = GameCanvas.toFixed(GameCanvas.readInt());
			GameCanvas.readInt();
			dinuz.grip = GameCanvas.byteToFixed(GameCanvas.readByte() & 0xFF);
			dinuz.fuelCapacity = GameCanvas.toFixed(GameCanvas.readInt()) / 1000;
			dinuz.fuelUse = GameCanvas.toFixed(GameCanvas.readInt()) / 1000;
			dinuz.topSpeed = speedToKmh(readSignedShort());
			dinuz.accel = readSignedShort();
			dinuz.durability = readSignedShort() * levelData[area][levelIndex][1] / 100;
			dinuz.brakeForce = readSignedShort();
			dinuz.armor = readSignedShort() * levelData[area][levelIndex][1] / 100;
			dinuz.shiftTime = GameCanvas.toFixed(readSignedShort()) / 1000;
			dinuz.damage = readSignedShort() * levelData[area][levelIndex][1] / 100;
			dinuz.reverseSpeed = speedToKmh(readSignedShort());
			dinuz.reverseShiftTime = GameCanvas.toFixed(readSignedShort()) / 1000;
			dinuz.ramDamage = readSignedShort() * levelData[area][levelIndex][1] / 100;
			dinuz.boostTime = GameCanvas.toFixed(readSignedShort()) / 1000 * levelData[area][levelIndex][1] / 100;
			dinuz.boostCount = readSignedShort();
			dinuz.boostPower = readSignedShort() * levelData[area][levelIndex][1] / 100;
			dinuz.boostDuration = GameCanvas.toFixed(readSignedShort()) / 1000 * levelData[area][levelIndex][1] / 100;
			dinuz.steering = readSignedShort();
			dinuz.turnSpeed = speedToKmh(readSignedShort());
			dinuz.driftSpeed = speedToKmh(readSignedShort());
			dinuz.launchSpeed = speedToKmh(GameCanvas.readInt());
			dinuz.nitroSpeed = speedToKmh(GameCanvas.readInt());
			dinuz.jumpSpeed = speedToKmh(GameCanvas.readInt());

			GameCanvas.readInt();

			int __len = GameCanvas.readByte() & 0xFF;
			// Index 0 is always zero so gear 1 maps to the first stored value.
			dinuz.gearSpeeds = new int[__len + 1];
			dinuz.gearSpeeds[0] = 0;
			for (int i2 = 0; i2 < __len; i2++)
			{
				int camera_scale = GameCanvas.readInt();
				dinuz.gearSpeeds[i2 + 1] = speedToKmh(camera_scale);
			}

			__len = GameCanvas.readByte() & 0xFF;
			dinuz.gearTimes = new int[__len + 1];
			dinuz.gearTimes[0] = 0;
			for (int i2 = 0; i2 < __len; i2++)
			{
				int camera_scale = GameCanvas.readInt();
				dinuz.gearTimes[i2 + 1] = GameCanvas.toFixed(camera_scale) / 1000;
			}

			// On these difficulties the fuel tank is halved and consumption is multiplied by four.
			if (difficulty == 4 || difficulty == 9)
			{
				dinuz.fuelCapacity >>= 1;
				dinuz.fuelUse <<= 2;
			}

			dinuz.stats = new int[12];
			dinuz.stats[0] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[1] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[2] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[3] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[4] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[5] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[6] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[7] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[8] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[9] = GameCanvas.readByte() & 0xFF;
			dinuz.stats[10] = GameCanvas.readByte() & 0xFF;
			// The last stat is stored divided by ten.
			dinuz.stats[11] = (GameCanvas.readByte() & 0xFF) * 10;

			// The shared part table is only read for the first variant, otherwise skipped
			if (dinuz.variant == 0)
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

			dinuz.reset(0, 0, 0, 0, 0, 0);
		}
		catch (Exception e2)
		{
			String s = String.valueOf(e2) + ": Load_carData(" + iClass + ")";
		}
	}

	private static void disposeFont(int id)
	{
		fonts[id].dispose();
	}

	private static void loadTileSet(int sprIndex, int id)
	{
		// A font that is already loaded is kept, so the same slot is never loaded twice.
		if (fonts[id] != null) return;

		fonts[id] = new Sprite();

		fonts[id].load(GameCanvas.loadSpriteData(sprIndex), 0);
		fonts[id].layout.setCharMap(fontData[id]);

		fonts[id].layout.setSpaceWidth(fontWidths[id][0]);
		fonts[id].layout.setCharSpacing(fontWidths[id][1]);
		fonts[id].layout.setLineSpacing(fontWidths[id][2]);
		fonts[id].layout.setLineHeight(fontWidths[id][3]);
	}

	// Builds one 2-pixel-high, mirrored road strip per width from 22 to 518
	private static void buildRoadImages(int[] pixels, Image[] ancad, int originX, int originY, int areaWidth, int areaHeight, int depth, int roadWidth)
	{
		int i = 0;

		// Widths step by 8, giving 63 strips, so ancad must hold at least 63 images.
		for (int bottomToTop = 22; bottomToTop <= 518; bottomToTop += 8)
		{
			int add = 0;
			int line_color = Configs.fogColors[area];
			int fog_opacity = 0;

			// Widths of 220 and above darken by up to 128 and take fog from the area's color.
			// Widths of 200 and below brighten by up to 64 toward the bottom. The band in between
			// is left unchanged.
			if (bottomToTop >= 220)
			{
				add = -((bottomToTop - 220 << 7) / 298);
				fog_opacity = (bottomToTop - 220 << Configs.fogShifts[area]) / 298;
			}
			else if (bottomToTop <= 200)
			{
				add = (bottomToTop - 200 << 6) / -178;
			}

			// The texture row depends on distance (inverse width) and wraps at 16 rows. The
			// horizontal step is in 8.8 fixed point, so 256 texels span the width.
			int texRow = 256000 / bottomToTop * 15 / depth % 16;
			int step = 32768 / bottomToTop;

			for (int y = 0; y < 2; y++)
			{
				int row;
				for (row = texRow + y; row >= 16; row -= 16) {}
				int textureOffset = row * 64 << 8;
				int baseOffset = y * bottomToTop;

				for (int x = 0; x < bottomToTop >> 1; x++)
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

					int final_color = blendColor(line_color, 0xFF000000 + (red << 16) + (green << 8) + blue, fog_opacity);

					// Only the left half is sampled and then mirrored, so both road edges match.
					pixelBuffer[baseOffset + x] = final_color;
					pixelBuffer[baseOffset + (bottomToTop - x - 1)] = final_color;

					textureOffset += step;
				}
			}

			ancad[i++] = Image.createRGBImage(pixelBuffer, bottomToTop, 2, false);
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

	private static void loadTileLayer(int sprIndex, boolean bool)
	{
		Sprite spr = new Sprite();
		spr.load(GameCanvas.loadSpriteData(sprIndex), 0);
		// When this is set, every frame is cached and the source data is released, so frames
		// cannot be rebuilt afterwards.
		if (bool)
		{
			for (int i = 0; i < spr.layout.frameTotal; i++)
			{
				spr.cacheFrame(i, 0, -1, -1);
			}
			spr.layout.releaseSource();
		}
		sprites[sprIndex] = spr;
	}

	private static void unloadTileLayer(int sprIndex)
	{
		if (sprites[sprIndex] != null)
		{
			sprites[sprIndex].dispose();
		}
		sprites[sprIndex] = null;
	}

	private static void setTileFrame(int sprIndex, int frameIndex)
	{
		fonts[sprIndex].setPalette(frameIndex);
		fonts[sprIndex].cacheFrame(frameIndex, 0, -1, -1);
	}
}
