import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas{
    private static int phase;
    private static int langOffset;
    static int maxLevel;
    static int baseTime;
    private static int frameCount;
    private static boolean needsRedraw;
    static int frameDelta;
    static int gameSpeed;
    private static StringBuffer textBuffer;
    private static int popupTimer;
    private static int popupDuration;
    private static boolean paused;
    static int barFill;
    static int dirtyFlags;
    static Sprite[] sprites;
    static Image[][] digitImages;
    private static Sprite[] fonts;
    private static Sprite carSprite;
    private static Sprite cursorSprite;
    private static boolean flashEnabled;
    static int cameraX3;
    static int cameraOffset;
    static int baseX;
    static int clipRight;
    static int clipBottom;
    private static int energy;
    static int angleBase;
    static int laneStart;
    static int actionCounter;
    static int areaIndex;
    private static int panelColor;
    static byte marker;
    static int maxTurn;
    static int cellColumns;
    static short[][] colorMap;
    static short[][] levelTable;
    static int carIndex;
    static short[][][] levelData;
    static int[][][] cellTimes;
    static int[][][] cellAngles;
    static int itemStride;
    static int carSpriteFrames;
    static int difficulty;
    static int points;
    static int lineStart;
    static int sectorLength;
    static int laneOffset;
    static int[] itemY;
    private static int roadColor;
    static Actor[] actors;
    static Actor player;
    static int screenWidth;
    static int screenHeight;
    private static int laneWidth;
    static int horizon;
    private static int elapsedTicks;
    private static int unitIndexShown;
    private static int messageId;
    private static Image backBuffer;
    private static Graphics bufferGraphics;
    private static int bufferStep;
    private static boolean canCancel;
    private static int messageText;
    private static int messageAge;
    private static int messageY;
    private static boolean messagesEnabled;
    private static boolean targetPending;
    private static int targetCue;
    private static int targetLap;
    private static int targetSegment;
    private static boolean targetSet;
    private static boolean targetReached;
    private static Countdown targetCountdown;
    private static int gaugeValue;
    private static int shownBlips;
    private static int brakeTimer;
    private static boolean suppressTimer;
    private static int remainingCount;
    static int cursorX;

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
        if(GameCanvas.frameTick % 4 == 0 && !suppressTimer){
            dirtyFlags |= 32;
        }
        dirtyFlags |= 8;

        if(GameCanvas.frameTick % 10 == 0) {
            dirtyFlags |= 512;
        }

        // After a full repaint the backgrounds are filled and every HUD part is marked dirty, so
        // the whole overlay is rebuilt on this one pass.
        if(needsRedraw){
            mask = 127;

            graphics.setColor(roadColor);
            clipAndFill(0, 0, laneWidth, 47);

            graphics.setColor(panelColor);
            clipAndFill(0, horizon, laneWidth, screenHeight - horizon);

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

        if(frameCount != 75 && difficulty != 0){
            if(difficulty == 15){

                    int offX = 0;
                int textId = 0;
                int spare = 0;
                Sprite sprite = carSprite;

                if(cellTimes[areaIndex][carIndex][0] == 9){
                        offX = 24;
                    textId = 56;
                    sprite = sprites[25];
                }

                int trackHeight = sprites[23].getFrameHeight(0);

                sprites[23].drawFrame(graphics, 0, 31, 90);

                int rivalY;
                // After the final lap the marker is pinned at the top, and before lap 1 at the
                // bottom. This keeps the progress formula within the height of the track sprite.
                if (actors[actors.length - player.rank - 1].lap > maxLevel) {
                    rivalY = 90;
                } else if (actors[actors.length - player.rank - 1].lap > 0) {
                    // The rival is the actor at index length - rank - 1 in the actors array. Its
                    // marker rises from the bottom of the track sprite toward y 90 in proportion
                    // to overall race progress. For example, with cellColumns 10, maxLevel 3, a
                    // height of 60 and lap 2, segment 5, the marker sits at 60 + 90 - 15 * 60 / 30
                    // = 120.
                    rivalY = trackHeight + 90 - (actors[actors.length - player.rank - 1].segment + (actors[actors.length - player.rank - 1].lap - 1) * cellColumns) * trackHeight / (cellColumns * maxLevel);
                } else {
                    rivalY = trackHeight + 90;
                }
                sprite.drawFrame(graphics, 0, 31, rivalY);

                    sprites[23].drawFrame(graphics, 2, 31, rivalY);

                    int playerY;
                    if (player.lap > maxLevel) {
                        playerY = 90;
                    } else {
                        if (player.lap > 0) {
                            playerY = trackHeight + 90 - (player.segment + (player.lap - 1) * cellColumns) * trackHeight / (cellColumns * maxLevel);
                        } else {
                            playerY = trackHeight + 90;
                        }
                    }
                sprites[23].drawFrame(graphics, 1, 31, playerY);

                if((dirtyFlags & 32768) != 0){
                    sprites[10].data.getRect(offX, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, offX, Layout.duelPanelX, 20);
                    drawText(GameCanvas.getString(textId), 0, Layout.duelPanelX + offsets[0], 20 + offsets[1], 17);
                }
            }else if(difficulty == 1){
                            if(!suppressTimer){
                    if((dirtyFlags & 32768) != 0){
                        sprites[10].data.getRect(22, 0, offsets, 0);
                        sprites[10].drawFrame(graphics, 22, Layout.distancePanelX, 10);
                        drawText(GameCanvas.getString(45), 0, Layout.distancePanelX + offsets[0], 10 + offsets[1], 17);
                        sprites[10].data.getRect(22, 1, offsets, 0);
                        drawText(GameCanvas.getString(126 + langOffset), 0, Layout.distancePanelX + offsets[0], 10 + offsets[1], 20);
                    }

                    int segStart = cellAngles[areaIndex][carIndex][itemStride * 3];
                    int segEnd = cellAngles[areaIndex][carIndex][itemStride * 3 + 1];
                    // The target lies segStart + segEnd segments from the start of the race. The
                    // player's absolute position is segment + lap * cellColumns. The result is
                    // clamped at zero below once the player passes the target.
                    int remaining = segStart + segEnd - (player.segment + player.lap * cellColumns);
                    // segmentOffset appears to count 1024 sub-units per segment, so it lowers the
                    // distance by up to one segment's 10 units. The next line scales by 10000 /
                    // 10936. For example, 1000 becomes 914.
                    int meters = (remaining * 10) - (player.segmentOffset * 10 / 1024);
                    meters = (meters * 10000) / 10936;
                    if(meters < 0) meters = 0;

                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(meters);
                    textBuffer.append(" ");
                    textBuffer.append(GameCanvas.getString(33));

                    sprites[10].data.getRect(22, 1, offsets, 0);
                    if((dirtyFlags & 32) != 0){
                        graphics.setColor(9619518);
                        clipAndFill(Layout.distancePanelX + offsets[0] + offsets[2] - 34, 10 + offsets[1], 34, 10);
                        drawText(textBuffer.toString(), 0, Layout.distancePanelX + offsets[0] + offsets[2], 10 + offsets[1], 24);
                    }
                } else {
                    sprites[10].data.getRect(24, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, 24, Layout.countPanelX, 80);

                    int remainingNow = remainingCount;
                    int lapsTotal = cellAngles[areaIndex][carIndex][itemStride * 3 + 2];

                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(remainingNow);
                    drawText(textBuffer.toString(), 0, Layout.countPanelX + offsets[0], 80 + offsets[1], 24);

                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append("/");
                    textBuffer.append(lapsTotal);
                    drawText(textBuffer.toString(), 0, Layout.countPanelX + offsets[0], 80 + offsets[1], 20);
                }
                        } else if(difficulty == 3 || difficulty == 5){
                if((dirtyFlags & 32768) != 0){
                    sprites[10].data.getRect(23, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, 23, Layout.timerPanelX, 20);
                    drawText(GameCanvas.getString(46), 0, Layout.timerPanelX + offsets[0], 20 + offsets[1], 17);
                }

                sprites[10].data.getRect(23, 1, offsets, 0);
                if((dirtyFlags & 32768) != 0){
                    drawText(GameCanvas.getString(133 + langOffset), 0, Layout.timerPanelX + offsets[0], 20 + offsets[1], 20);
                }

                if((dirtyFlags & 512) != 0){
                    graphics.setColor(9619518);
                    graphics.fillRect(Layout.timerPanelX + 25, 20 + offsets[1], 55, 10);
                    int savedFrame = fonts[0].getPalette();
                    // Once five seconds have passed, the palette goes back to 0. The palette saved
                    // before this is restored after the digits are drawn.
                    if(elapsedTicks >= GameCanvas.intToFixed(5)){
                        fonts[0].setPalette(0);
                    }
                    int elapsed = elapsedTicks;
                                        int textX = Layout.timerPanelX + offsets[0] + offsets[2];
                                        int textY = 20 + offsets[1];
                                        int pad = 0;
                                        int lineHeight = 24;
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
                    fonts[0].data.drawNumber(graphics, minutes / 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    fonts[0].data.drawNumber(graphics, minutes % 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    drawText(":", 0, colX, rowY, 20);
                    colX += gap;
                    fonts[0].data.drawNumber(graphics, seconds / 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    fonts[0].data.drawNumber(graphics, seconds % 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    drawText(":", 0, colX, rowY, 20);
                    colX += gap;
                    fonts[0].data.drawNumber(graphics, hundredths / 10, 10, 1, colX, rowY, 20, false);
                    colX += digitWidth;
                    fonts[0].data.drawNumber(graphics, hundredths % 10, 10, 1, colX, rowY, 20, false);
                    fonts[0].setPalette(savedFrame);
                }
            }else if(difficulty == 4 || difficulty == 9){

                if((dirtyFlags & 32768) != 0){
                    sprites[10].data.getRect(22, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, 22, Layout.goalPanelX, 20);
                    if(difficulty == 9){
                        drawText(GameCanvas.getString(51), 0, Layout.goalPanelX + offsets[0], 20 + offsets[1], 17);
                    }else{
                        drawText(GameCanvas.getString(47), 0, Layout.goalPanelX + offsets[0], 20 + offsets[1], 17);
                    }
                }

                int cursorLap = cursorX / 1024;
                short lapCount = levelData[areaIndex][carIndex][13];

                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(cursorLap);
                textBuffer.append("/");
                textBuffer.append(lapCount);

                sprites[10].data.getRect(22, 1, offsets, 0);
                if((dirtyFlags & 32768) != 0){
                    drawText(GameCanvas.getString(22), 0, Layout.goalPanelX + offsets[0], 20 + offsets[1], 20);
                }
                graphics.setColor(9619518);
                graphics.fillRect(Layout.goalPanelX + 25, 20 + offsets[1], 55, 10);
                drawText(textBuffer.toString(), 0, Layout.goalPanelX + offsets[0] + offsets[2], 20 + offsets[1], 24);

                        } else if(difficulty == 14){
                            if((dirtyFlags & 32768) != 0){
                    sprites[10].data.getRect(21, 0, offsets, 0);
                    sprites[10].drawFrame(graphics, 21, Layout.scorePanelX, 20);
                    drawText(GameCanvas.getString(55), 0, Layout.scorePanelX + offsets[0], 20 + offsets[1], 17);
                            }

                int earned = points >> Config.fixedShift;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(earned);
                textBuffer.append(GameCanvas.getString(34));

                sprites[10].data.getRect(21, 1, offsets, 0);
                if((dirtyFlags & 32768) != 0){
                    drawText(GameCanvas.getString(40), 0, Layout.scorePanelX + offsets[0], 20 + offsets[1], 20);
                }
                if((dirtyFlags & 512) != 0){
                    graphics.setColor(9619518);
                    graphics.fillRect(Layout.scorePanelX + 25, 20 + offsets[1], 55, 10);
                    drawText(textBuffer.toString(), 0, Layout.scorePanelX + offsets[0] + offsets[2], 20 + offsets[1], 24);
                }
                        } else if(difficulty == 10){

                            if((dirtyFlags & 32768) != 0){
                                sprites[10].data.getRect(20, 0, offsets, 0);
                                sprites[10].drawFrame(graphics, 20, Layout.checkpointPanelX, 7);
                                drawText(GameCanvas.getString(52), 0, Layout.checkpointPanelX + offsets[0], 7 + offsets[1], 17);
                            }

                            textBuffer.delete(0, textBuffer.length());
                            textBuffer.append(GameCanvas.fixedToInt(points));
                            textBuffer.append(" ");
                            textBuffer.append(GameCanvas.getString(34));

                            sprites[10].data.getRect(20, 1, offsets, 0);
                            drawText(GameCanvas.getString(40), 0, Layout.checkpointPanelX + offsets[0], 7 + offsets[1], 20);
                            drawText(textBuffer.toString(), 0, Layout.checkpointPanelX + offsets[0] + offsets[2], 7 + offsets[1], 24);

                            int trackHeight = sprites[23].getFrameHeight(0);

                            // Draw the track sprite
                            sprites[23].drawFrame(graphics, 0, 31, 90);
                            for(int i=0; i<((int[]) null)[carIndex]; i++){
                                int carY = trackHeight + 90 - (((int[]) null)[i * 11 + 1] + (((int[]) null)[i * 11] - 1) * cellColumns) * trackHeight / (cellColumns * maxLevel);
                                sprites[23].drawFrame(graphics, 3, 31, carY);
                            }

                            // Draw the player car
                            int playerY;
                            if(player.lap > maxLevel){
                                playerY = 90;
                            }else{
                                if(player.lap > 0){
                                    playerY = trackHeight + 90 - (player.segment + (player.lap - 1) * cellColumns) * trackHeight / (cellColumns * maxLevel);
                                }else{
                                    playerY = trackHeight + 90;
                                }
                            }
                            sprites[23].drawFrame(graphics, 1, 31, playerY);

                        }
        }

        // Draw lap
        int playerLevel;
        // Lap 0 is shown as 1, and laps past maxLevel are capped. This keeps the lap digit within
        // range of the counter sprite.
        if((playerLevel = player.lap) == 0){
            playerLevel = 1;
        }else{
            if(player.lap > maxLevel){
                playerLevel = maxLevel;
            }
        }

        // The rank slot is repainted only when the shown rank changes.
        if(unitIndexShown != player.rank + 1){
            dirtyFlags |= 2;
            unitIndexShown = player.rank + 1;
        }
        int length = actors.length;
        if(difficulty == 0){
            if((dirtyFlags & 16384) != 0){
                sprites[22].drawFrame(graphics, 2, 3, 6);
                sprites[22].drawFrame(graphics, 16, 44, 6);
                sprites[22].drawFrame(graphics, length + 3, 51, 6);
                dirtyFlags &= ~16384;
            }

            if((dirtyFlags & 2) != 0){
                graphics.setColor(roadColor);
                clipAndFill(31, 6, 8, 10);
                sprites[22].drawFrame(graphics, 17 + unitIndexShown, 31, 6);
                dirtyFlags &= ~2;
            }
        }

        if(difficulty != 1 && difficulty != 15){
            if((dirtyFlags & 32768) != 0){
                sprites[22].drawFrame(graphics, 1, 118, 6);
                sprites[22].drawFrame(graphics, 16, 157, 6);
                sprites[22].drawFrame(graphics, maxLevel + 3, 165, 6);
            }
            if((dirtyFlags & 1) != 0){
                graphics.setColor(roadColor);
                clipAndFill(146, 6, 8, 10);
                sprites[22].drawFrame(graphics, playerLevel + 17, 146, 6);
                dirtyFlags &= ~1;
            }
        }

        if(difficulty != 1){

            int unusedCount = 0;
            int barY;
            if(difficulty == 0){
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

                int zeroA = 0;
                int zeroB = 0;

                int minutes = (gameSpeed >> Config.fixedShift) / 60;
                int seconds = (gameSpeed >> Config.fixedShift) % 60;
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
            if(frameCount == 60){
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
                    if(paused){
                        // Speed is a fixed-point value. This branch multiplies it by 3.6 before
                        // the integer part is taken.
                        converted = GameCanvas.fixedToInt(rawSpeed * 36 / 10);
                    }else{
                        // The paused flag picks the unit scale. Here the factor is 2.237 instead
                        // of 3.6, so the same raw speed reads about 0.62 times as large.
                        converted = GameCanvas.fixedToInt(rawSpeed * 2237 / 1000);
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

            carSprite.drawFrame(graphics, 11, 95, 189);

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
        if(targetSet && targetLap == player.lap){
            if(player.segment < targetSegment){
                        if(targetCountdown != null){
                            targetCountdown.update();
                            targetCountdown.tick(GameCanvas.deltaTime);
                        }
            }else if(player.segment == targetSegment && !targetReached){
                if(targetCountdown != null){
                    targetCountdown.start(targetCue + 1, 1);
                    targetCountdown.configure(0, 43);
                    targetCountdown.update();
                    targetCountdown.tick(GameCanvas.deltaTime);
                    targetReached = true;
                }
            }else{
                if(targetCountdown.isDone()){

                    // Unset the target
                            targetSet = false;
                            targetLap = 0;
                            targetSegment = 0;
                            targetCue = 0;
                    targetCountdown = null;
                    targetReached = false;
                    targetPending = false;
                }else{
                            if(targetCountdown != null){
                                targetCountdown.update();
                        targetCountdown.tick(GameCanvas.deltaTime);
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
            carSprite.drawFrame(graphics, 10, 95, 189);
            // Gear frames start at 12, so gear 1 maps to frame 12.
            carSprite.drawFrame(graphics, 12 + player.gear - 1, 59, 173);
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
            Sprite sprite = carSprite;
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

        // The popup text id comes from popupTimer. The line after the draw only counts down
        // popupDuration and leaves popupTimer unchanged.
        if(popupTimer > 0 && popupDuration > 0){
            fonts[1].setPalette(0);
            int popupValue = popupTimer;
            int labelX = Layout.popupX;
            int labelY = Layout.popupY;
            drawText(GameCanvas.getString(popupValue), 1, labelX, labelY, 17);
            popupDuration -= frameDelta;
        }

        // Draw letterbox parts
        if(frameCount != 75){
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
                    if(difficulty == 1){
                        sprites[10].drawFrame(graphics, 26, 0, Layout.viewTop);
                    }
                }
            }
        }

        // The static-label bit and the clock bit are cleared only at the end of the frame. That
        // way every panel drawn in this pass could still see them.
        dirtyFlags = (dirtyFlags &= ~32768) & ~512;
        if(frameCount != 75){
            sprites[19].drawFrame(graphics, 33, 0, screenHeight - 8);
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
                short[] strips = fonts[0].data.wrapText(GameCanvas.getString(messageId), 100);
                fonts[0].setPalette(0);
                fonts[0].data.drawWrapped(bufferGraphics, GameCanvas.getString(messageId), strips, 50, 20, 0, -1, 3);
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

        if(!canCancel) return;

        int textWidth = measureTextWidth(GameCanvas.getString(messageText), 0);
        int textHeight = measureTextHeight(GameCanvas.getString(messageText), 0);
        int centerX, centerY;

        // In these states the message is drawn centred inside a sprite panel rather than from the
        // back buffer.
        if(frameCount == 60 || (difficulty == 19 && phase == 0)){
            centerX = sprites[48].getFrameWidth(6);
            centerX = (screenWidth - centerX) >> 1;
            sprites[48].drawFrame(graphics, 6, centerX, 67);
            sprites[48].data.getRect(6, 0, offsets, 0);
            fonts[0].setPalette(0);
            drawTextWrapped(GameCanvas.getString(messageText), 0, centerX + offsets[0] + (offsets[2] >> 1), 67 + offsets[1] + (offsets[3] >> 1), offsets[2], -1, 3, true);
            return;
        }else if(frameCount == 75){
            centerX = sprites[48].getFrameWidth(3);
            centerX = (screenWidth - centerX) >> 1;
            sprites[48].drawFrame(graphics, 3, centerX, 67);
            sprites[48].data.getRect(3, 0, offsets, 0);
            fonts[0].setPalette(0);
            drawTextWrapped(GameCanvas.getString(messageText), 0, centerX + offsets[0] + (offsets[2] >> 1), 67 + offsets[1] + (offsets[3] >> 1), offsets[2], -1, 3, true);
            return;
        }

        centerX = Layout.messageX;

        // The back buffer is drawn only once updateOnScreenBuffer has finished every step.
        if(bufferStep < 0){
            cursorSprite.drawFrame(graphics, 4, centerX, 50);
            int bufferX = Layout.messageCenterX - 110;
            int bufferY = 50;
            graphics.drawImage(backBuffer, bufferX, 50, Graphics.TOP | Graphics.HCENTER);
            cursorSprite.drawFrame(graphics, 0 + messageY, centerX, 50);
        }
        }

    public static void showMessage(int index){
        // The table has two entries per variant, so the variant count is half the row length.
        setMessage(index, GameCanvas.randomInt(0, Config2.messageTable[index].length / 2), false);
    }

    private static void showMessageForced(int index, boolean force){
        setMessage(index, GameCanvas.randomInt(0, Config2.messageTable[index].length / 2), true);
    }

    private static void queueMessage(int index, int variant){
        setMessage(index, variant, false);
    }

    /**
     * In state 61, unless difficulty is 19, an unforced message is shown only about half the time.
     * It is also dropped when messages are disabled or a target cue is pending. In this branch
     * even a forced message obeys those last two checks.
     */
    private static void setMessage(int index, int variant, boolean force){
        if(frameCount == 61 && difficulty != 19){
            if(GameCanvas.randomInt(0, 5) > 1 && !force){
                return;
            }
            if(!messagesEnabled) return;
            if(targetPending) return;
        }
        // A new message replaces the current one only when none is showing or force is set. The
        // message table holds pairs of string id and y position, so variant v reads entries 2v and
        // 2v + 1.
        if(!canCancel || force){
            canCancel = true;
            messageAge = 0;
            int stringId = Config2.messageTable[index][variant << 1];
            int textIndex = stringId + langOffset;
            messageText = textIndex;
            int yPos = Config2.messageTable[index][(variant << 1) + 1];
            messageY = yPos;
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
        if(canCancel){
            messageAge += frameDelta;
            int limit;
            if(frameCount == 60){
                limit = -1;
            }else{
                limit = Config2.messageDuration;
            }
            if(limit >= 0 && messageAge >= limit){
                messageAge = 0;
                canCancel = false;
            }
        }
    }

    private static void resetMessage(){
        messageAge = 0;
        canCancel = false;
    }
}
