public final class GameScreen extends GameCanvas {
    private static int labelVariant;
    private static int langOffset;
    static int sceneValue;
    private static boolean needsRedraw;
    static int frameDelta;
    static int tickValue;
    private static int selectedItem;
    private static boolean autoSteer;
    private static boolean inMenu;
    private static StringBuffer textBuffer;
    static boolean active;
    static boolean debugMode;
    static int[] itemIds;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    private static Sprite carSprite;
    static int cameraOffset;
    static int baseX;
    static int clipBottom;
    private static int heading;
    private static int lastRow;
    private static int rowOffset;
    private static int posY;
    private static int energy;
    static int angleBase;
    static int laneStart;
    static int actionCounter;
    static int areaIndex;
    static int cellColumns;
    static int[] segmentLengths;
    static int[] segmentCurves;
    static short[][] gridData;
    static short[][] colorMap;
    static short[][] levelTable;
    static int carIndex;
    private static int[][][] itemData;
    private static int[][] itemTotals;
    static int overlayValue;
    private static int eventTimer;
    private static int dangerTimer;
    static int stateValue;
    static int difficulty;
    static int timerValue;
    static int scoreValue;
    static int lapValue;
    static int positionValue;
    static int resultValue;
    private static int accumulator;
    private static int baseY;
    private static int spriteOffsetX;
    private static int spriteY;
    private static int offsetY2;
    private static int angleScale;
    private static int phaseShift;
    private static int boxHeight;
    private static int boxCenter;
    static Actor[] actors;
    static Actor player;
    private static int frameCounter;
    private static boolean canCancel;
    private static boolean nearTarget;
    private boolean exitOnEnd = false;
    private boolean leftSelected;
    private boolean replayActive;
    private static int rowValue;
    private static boolean paused2;
    private static int nextStep;
    private static int pendingTarget;
    private static int targetLevel;
    private static boolean targetFound;
    private static Countdown effect;
    private static int gaugeValue;
    static int cameraX2;
    private static int menuAnim;
    private static int bottomLabelIndex;
    private static int modeIndex;
    private static boolean isFullscreen;
    private static boolean awaitingInput;
    private static boolean exitRequested2;

    private void renderMenu() {
        if (needsRedraw) {
            if (isFullscreen) {
                // Fullscreen mode copies the selected item into rowValue and marks a pending exit
                // without waiting for input.
                rowValue = selectedItem;
                awaitingInput = false;
                exitRequested2 = true;
            }

            leftSelected = true;
            replayActive = true;
            // Cleared first so the redraw block runs once, but the non-19 branch below sets it
            // again, so the track and HUD are redrawn every frame.
            needsRedraw = false;
            if (inMenu) {
                paused2 = false;
            }

            try {
                // Mode 19 draws only the scene. Every other mode redraws the track and HUD and
                // leaves needsRedraw set.
                if (difficulty == 19) {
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

        fonts[1].setFrame(0);

        // Offsets of the current panel slot: [0]=x, [1]=y, [2]=value column dx.
        int[] panelOffsets = new int[4];

        sprites[10].drawAt(GameCanvas.graphics, 18, 11, 56);
        sprites[10].layout.getOffset(18, 0, panelOffsets, 0);
        {
            int itemIconFrame = autoSteer ? 31 : 32;
            carSprite.drawAt(GameCanvas.graphics, itemIconFrame, 11 + panelOffsets[0], 56 + panelOffsets[1]);
        }

        sprites[10].layout.getOffset(18, 1, panelOffsets, 0);

        // The shared buffer is cleared before reuse so text from the previous frame cannot carry
        // over.
        if (textBuffer.length() > 0) textBuffer.delete(0, textBuffer.length());
        textBuffer.append(selectedItem);
        if (bottomLabelIndex >= 0) {
            // Only modes 10, 1 and 20 put a space between the value and its label.
            if (difficulty == 10 || difficulty == 1 || difficulty == 20) {
                textBuffer.append(" ");
            }
            textBuffer.append(GameCanvas.getText(bottomLabelIndex));
        }

        fonts[1].setFrame(0);
        if (menuAnim >= 0) drawText(GameCanvas.getText(menuAnim), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 20);
        // Modes 3 and 5 show times instead of the plain value.
        if (difficulty == 3 || difficulty == 5) {
            drawText(formatTime(selectedItem), 1, 11 + panelOffsets[0] + panelOffsets[2], 56 + panelOffsets[1], 24);
            sprites[10].layout.getOffset(18, 2, panelOffsets, 0);
            drawText(GameCanvas.getText(langOffset + 131), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 20);
            // The second time is read from the entry in itemIds indexed by the leading actor's
            // typeIndex.
            drawText(formatTime(itemIds[actors[0].typeIndex]), 1, 11 + panelOffsets[0] + panelOffsets[2], 56 + panelOffsets[1], 24);
        } else {
            drawText(textBuffer.toString(), 1, 11 + panelOffsets[0] + panelOffsets[2], 56 + panelOffsets[1], 24);
        }

        if (autoSteer) {
            sprites[10].layout.getOffset(18, 5, panelOffsets, 0);
            fonts[1].setFrame(replayActive ? 0 : 1);
            if (!replayActive) {
                sprites[10].drawAt(GameCanvas.graphics, 29, 11 + panelOffsets[0], 56 + panelOffsets[1]);
            }
            String label1 = GameCanvas.getText(18);
            // In mode index 3 with label variant 0, the first option uses text 103 instead of text
            // 18, and the second option is hidden.
            if (modeIndex == 3 && labelVariant == 0) {
                label1 = GameCanvas.getText(103);
            }
            drawStringAt(label1, 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 17);

            if (modeIndex != 3 && labelVariant == 0) {
                sprites[10].layout.getOffset(18, 4, panelOffsets, 0);
                fonts[1].setFrame(replayActive ? 1 : 0);
                if (replayActive) {
                    sprites[10].drawAt(GameCanvas.graphics, 29, 11 + panelOffsets[0], 56 + panelOffsets[1]);
                }
                drawStringAt(GameCanvas.getText(17), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 17);
            }

            // When the second option is hidden, replayActive is forced false, so the option that
            // stays visible is always the highlighted one.
            if (modeIndex != 3 && labelVariant == 0) {
                // Keys 1 and 2 toggle between the two options, but only while no message is open.
                if (!inMenu && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2))) {
                    replayActive = !replayActive;
                }
            } else {
                replayActive = false;
            }
        } else {
            sprites[10].layout.getOffset(18, 5, panelOffsets, 0);
            fonts[1].setFrame(leftSelected ? 0 : 1);
            if (!leftSelected) {
                sprites[10].drawAt(GameCanvas.graphics, 29, 11 + panelOffsets[0], 56 + panelOffsets[1]);
            }
            drawStringAt(GameCanvas.getText(18), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 17);

            sprites[10].layout.getOffset(18, 4, panelOffsets, 0);
            fonts[1].setFrame(leftSelected ? 1 : 0);
            if (leftSelected) {
                sprites[10].drawAt(GameCanvas.graphics, 29, 11 + panelOffsets[0], 56 + panelOffsets[1]);
            }
            drawStringAt(GameCanvas.getText(16), 1, 11 + panelOffsets[0], 56 + panelOffsets[1], 17);

            if (!inMenu && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2))) {
                leftSelected = !leftSelected;
            }
        }

        drawOverlayPanel();
        drawOverlay();
        drawMessage();

        // Keys 5 and 18 first open message 42. The second press, or any frame where canCancel is
        // false, closes it and leaves the menu. Keys are cleared after each change so one press is
        // not handled twice.
        if (inMenu) {
            if (!paused2 && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
                showMessageForced(42, true);
                paused2 = !paused2;
                GameCanvas.clearKeys();
            } else if (paused2 && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18) || !canCancel)) {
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
        int segIndex = player.segIndex;
        // segIndex is raised to at least 1 so that thresholds[segIndex - 1] stays in range.
        if (segIndex < 1) segIndex = 1;
        int segStart = player.thresholds[segIndex - 1];
        int segEnd = player.thresholds[segIndex];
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

        if (difficulty == 5) {
            if (player.segment == 20) {
                showMessage(19);
            }
        } else if (difficulty == 15) {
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
        if (itemData[areaIndex][carIndex] != null) {
            // Each item is a record of five ints: phase, segment, step, level offset, and a fifth
            // field that is not read here.
            for (int k = 0; k < itemTotals[areaIndex][carIndex]; ++k) {
                itemPhase = itemData[areaIndex][carIndex][k * 5];
                int itemSeg = itemData[areaIndex][carIndex][k * 5 + 1];
                // The gap is the distance in segments, with each phase counting as cellColumns
                // segments. Zero means the player is exactly on the item.
                int gap = (itemPhase - player.sector) * cellColumns + itemSeg - player.segment;
                if (gap == 0) {
                    targetFound = true;
                    nextStep = itemData[areaIndex][carIndex][k * 5 + 2];
                    targetLevel = player.segment + itemData[areaIndex][carIndex][k * 5 + 3];
                    pendingTarget = itemPhase;

                    // Every exact hit builds a new Countdown and replaces any countdown that is
                    // already running.
                    effect = new Countdown(sprites[34].layout, 0, 0x2b);
                    effect.start(nextStep, 1);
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
                        if (debugMode) {
                            if (actors[itemPhase - 1].kind == 13) {
                                playCue(1, -1, 1, 100, 0);
                            } else if (actors[itemPhase - 1].kind == 5) {
                                playCue(1, -1, 1, 100, 7);
                            }
                        }

                        showMessage(1);
                    } else if (actors[itemPhase - 1].kind == 0) {
                        if (difficulty == 0) {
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

        actionCounter = frameCounter;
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
            rowOffset = player.segOffset - (cameraX2 + cameraOffset);
            // A negative offset means the camera point is in the previous segment. It is wrapped
            // by 1024 (one segment in these units) and the row is stepped back, wrapping past row
            // 0 to the last column.
            if (rowOffset < 0) {
                rowOffset += 1024;
                lastRow -= 1;
                if (lastRow < 0) lastRow += cellColumns;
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
        spriteOffsetX = GameCanvas.fromFixed(GameCanvas.fixedInt(offset) % 360 * angleScale);
        itemPhase = GameCanvas.fixedInt(laneStart) >> 1;
        spriteY = baseY - offsetY2 + itemPhase;

        // Wrap the phase into the range (-boxHeight, 0].
        phaseShift = GameCanvas.fromFixed(GameCanvas.fixedMul(offset, boxCenter));
        // The loops run until phaseShift is in (-boxHeight, 0]. If boxHeight is 0 or less, they
        // never end.
        if (phaseShift > 0) {
            while (phaseShift > 0) {
                phaseShift -= boxHeight;
            }
        } else if (phaseShift < -boxHeight) {
            while (phaseShift < -boxHeight) {
                phaseShift += boxHeight;
            }
        }
    }

}
