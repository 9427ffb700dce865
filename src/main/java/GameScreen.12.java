/**
 * Menu screens for choosing a world, a car and a stage. All state is static and shared between the
 * update methods, so each screen must reset what it uses when `screenInitPending` is set.
 */
public final class GameScreen extends GameCanvas {
    private static int selectMode;
    private static boolean showStageIntroHint = false;
    static int goalCount;
    private static int stageSlot = 0;
    private static boolean carConfirmed = false;
    private static int carIndex;
    static int variantIndex;
    private static int worldIndex;
    private static int hintId;
    private static int hintFrame;
    private static boolean screenInitPending;
    private static boolean fullRedraw;
    static int frameTime;
    private static int[] menuCursor;
    private static boolean canConfirm;
    private static int menuDepth;
    private static int scrollTop;
    private static int visibleRows;
    static int screenMode;
    private static int[] stageRecords;
    private static StringBuffer textBuffer;
    static AnimSprite[] sprites;
    private static AnimSprite[] fonts;
    static int worldId;
    private static int goalVariant;
    static int stageTimer;
    static int stageScore;
    static int stageBonus;
    static short[][] routeTable;
    static int levelId;
    static short[][][] levelTable;
    static int[][][] levelRecords;
    static int goalType;
    private static int specialStage;
    static int bonusCount;
    static Actor[] actors;
    static int actorCount;
    static int screenWidth;
    static int screenHeight;
    static int activeActor;
    static int cameraX;
    static int cameraY;
    static int cameraShake;
    private static int stageCursor;
    private static boolean stageInputEnabled;
    private static int carScreenStep;
    private static int carHintTimer;
    private static int stageCount;
    private static boolean carSelectable;
    private static int chosenStage;
    private static boolean panelDirty;

    private static void updateWorldSelect() {
        if (screenInitPending) {
            screenInitPending = false;
            menuCursor[menuDepth] = worldIndex;
            showHint(5);
        }
        if (fullRedraw) {
            beginBackgroundDraw();
            fillBackground(0, 0, screenWidth, screenHeight);
            int[] rect = new int[4];
            sprites[52].drawFrame(GameCanvas.graphics, 1, 0, 0);
            sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
            sprites[49].layout.getRect(30, 0, rect, 0);
            fonts[1].setPalette(2);
            drawString(GameCanvas.getText(165), 1, rect[0], rect[1], 20);
            sprites[10].drawFrame(GameCanvas.graphics, 5, 10, 47);
            sprites[47].drawFrameAligned(GameCanvas.graphics, hintFrame, screenWidth, screenHeight, 0);
            setSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
            endBackgroundDraw();
        }
        drawBackgroundCache();
        int[] itemTexts = GameData.worldNameTexts;
        int selected = menuCursor[menuDepth];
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
                drawTextById(itemTexts[row], 1, itemX, itemY, 20);
            } else {
                fonts[1].setPalette(0);
                drawTextById(itemTexts[row], 1, itemX, itemY, 20);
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
            drawScrollBar(60, 47, 170);
        }
        drawSoftKeyBar(false, true);
        // `worldIndex` follows the cursor every frame, even before confirm, so the stage screen
        // opens on the last highlighted world.
        worldIndex = menuCursor[menuDepth];
        // Confirm takes effect only when the world under the cursor is unlocked. A locked world
        // leaves the screen unchanged.
        if (handleMenuInput(menuDepth, 4, true, true) && isWorldUnlocked(menuCursor[menuDepth])) {
            worldIndex = menuCursor[menuDepth];
            closeHint();
            advanceMenu(0, true);
            // In `selectMode` 0 the stage screen is skipped: a stage is picked automatically and
            // started right away.
            if (selectMode == 0) {
                // In an unfinished world, `stageCursor` jumps to the first stage that is unlocked
                // and not completed. If no stage matches, it keeps its previous value.
                if (!isWorldCompleted(worldIndex)) {
                    // jump to the first unlocked stage that is not completed yet
                    for (int stage = 0; stage < 4; stage++) {
                        if (isStageUnlocked(worldIndex, stage) && !isStageCompleted(worldIndex, stage)) {
                            stageCursor = stage;
                            break;
                        }
                    }
                } else {
                    stageCursor = 0;
                }
                // Each world owns four consecutive record slots, e.g. world 2, stage 3 gives slot
                // 2*4+3 = 11. This matches the fixed four-stage search above.
                stageSlot = stageCursor + (worldIndex << 2);
                startSelectedStage();
            }
        }
        if (GameCanvas.isKeyHit(19)) {
            // Going back resets the world so the next visit starts at the first world.
            worldIndex = 0;
            closeHint();
            goBack();
        }
    }

    /**
     * Car screen steps: 0 waits for any key, 1 waits `Config.hintDelay` and then shows the car
     * hint, 2 waits until the hint is closed, and 3 runs the option menu.
     */
    private static void updateCarSelect() {
        if (screenInitPending) {
            screenInitPending = false;
            // With a car choice the cursor starts on the start row (2 of 0..2). Without one it
            // starts on row 1, which maps to the same start row because of the +1 offset in
            // `drawCarOptions`.
            if (carSelectable) {
                menuCursor[menuDepth] = 2;
                carIndex = 0;
            } else {
                menuCursor[menuDepth] = 1;
            }
            variantIndex = 0;
            carConfirmed = false;
            carHintTimer = 0;
        }
        int[] rect = new int[4];
        // The cached background is rebuilt only on a full redraw or after the car changed
        // (`panelDirty`). Other frames just blit the cache.
        if (fullRedraw || panelDirty) {
            beginBackgroundDraw();
            fillBackground(0, 0, screenWidth, screenHeight);
            sprites[52].drawFrame(GameCanvas.graphics, 5, 0, 0);
            sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
            sprites[49].layout.getRect(30, 0, rect, 0);
            fonts[1].setPalette(2);
            drawString(GameCanvas.getText(167), 1, rect[0], rect[1], 20);
            sprites[10].layout.getRect(15, 0, rect, 0);
            sprites[53].drawFrame(GameCanvas.graphics, 0, 8 + rect[0], 34 + rect[1]);
            // While choosing, `carIndex` is a position in `GameData.carOrder`, not a `carTable`
            // index. That is why the table is read through `carOrder` here.
            if (carSelectable) {
                sprites[54].drawFrame(GameCanvas.graphics, GameData.carOrder[carIndex], 8 + rect[0], 34 + rect[1]);
                if (!isCarAvailable(carIndex)) {
                    sprites[10].layout.getRect(15, 5, rect, 0);
                    fonts[0].setPalette(0);
                    drawString(GameCanvas.getText(212), 0, 8 + rect[0] + rect[2], 34 + rect[1], 24);
                }
            } else {
                sprites[54].drawFrame(GameCanvas.graphics, carIndex, 8 + rect[0], 34 + rect[1]);
            }
            sprites[10].drawFrame(GameCanvas.graphics, 15, 8, 34);
            // Even entries hold labels and odd entries hold the matching values. Row r draws
            // `lines[2r]` on the left and `lines[2r+1]` right-aligned.
            String[] lines = new String[8];
            if (carSelectable) {
                lines[1] = GameCanvas.getText(GameData.carTable[GameData.carOrder[carIndex]][3]);
                lines[3] = GameCanvas.getText(GameData.carTable[GameData.carOrder[carIndex]][4]);
                lines[5] = GameCanvas.getText(GameData.carTable[GameData.carOrder[carIndex]][5]);
                lines[7] = GameCanvas.getText(GameData.carTable[GameData.carOrder[carIndex]][6]);
            } else {
                lines[1] = GameCanvas.getText(GameData.carTable[carIndex][3]);
                lines[3] = GameCanvas.getText(GameData.carTable[carIndex][4]);
                lines[5] = GameCanvas.getText(GameData.carTable[carIndex][5]);
                lines[7] = GameCanvas.getText(GameData.carTable[carIndex][6]);
            }
            StringBuffer buffer = new StringBuffer();
            // The backslash and the digit 1 are prepended to each label as a prefix for
            // `drawTextStyled`.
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
                drawTextStyled(lines[row << 1], 1, 8 + rect[0], 34 + rect[1], false, false, true, 16777215, 20);
                fonts[0].setPalette(0);
                drawString(lines[(row << 1) + 1], 0, 8 + rect[0] + rect[2], 34 + rect[1], 24);
            }
            endBackgroundDraw();
            panelDirty = false;
        }
        drawBackgroundCache();
        switch (carScreenStep) {
            case 0:
                sprites[10].layout.getRect(15, 6, rect, 0);
                fonts[1].setPalette(0);
                if (carSelectable) {
                    drawSelectorText(GameCanvas.getText(GameData.carTable[GameData.carOrder[carIndex]][0]), 1, 8 + rect[0], 34 + rect[1], true, true, false);
                } else {
                    drawOptionText(GameCanvas.getText(GameData.carTable[carIndex][0]), 1, 8 + rect[0], 34 + rect[1], true, false);
                }
                sprites[10].layout.getRect(15, 8, rect, 0);
                fonts[1].setPalette(1);
                // Blinks by switching palette every 4 frames.
                if (GameCanvas.frameCount / 4 % 2 == 0) {
                    fonts[1].setPalette(0);
                }
                drawOptionText(GameCanvas.getText(0), 1, 8 + rect[0], 34 + rect[1], false, false);
                setSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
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
                if ((carHintTimer += frameTime) > Config.hintDelay) {
                    int car = carIndex;
                    if (carSelectable) {
                        showHint(7 + GameData.carOrder[car]);
                    } else {
                        showHint(car + 7);
                    }
                    carScreenStep = 2;
                }
                break;
            case 2:
                drawCarOptions(false);
                if (hintId < 0) {
                    carScreenStep = 3;
                } else {
                    sprites[47].drawFrame(GameCanvas.graphics, hintFrame, Popup.x, Popup.y);
                    drawSoftKeyBar(false, true);
                    setSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
                }
                if (GameCanvas.isKeyHit(5)) {
                    closeHint();
                    // The menu advances only if closing the hint really cleared `hintId`.
                    // Otherwise the key only dismisses.
                    if (hintId < 0) {
                        if (carSelectable) {
                            // On confirm the `carOrder` position is turned into the real
                            // `carTable` index, so later screens read `carIndex` as a table index.
                            carIndex = GameData.carOrder[carIndex];
                        }
                        advanceMenu(menuCursor[menuDepth], true);
                    }
                    break;
                }
                if (GameCanvas.pollKey() != -1) {
                    closeHint();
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
                    if (handleMenuInput(menuDepth, itemCount, true, true)) {
                        if (carSelectable) {
                            // Same conversion as in step 2. It must happen exactly once, just
                            // before `advanceMenu`.
                            carIndex = GameData.carOrder[carIndex];
                        }
                        advanceMenu(menuCursor[menuDepth], true);
                    }
                    break;
                }
            default:
                break;
        }
        if (GameCanvas.isKeyHit(19)) {
            // Resets the position to the first car so the next visit does not start from a
            // converted table index.
            if (carSelectable) {
                carIndex = 0;
            }
            variantIndex = 0;
            goBack();
        }
    }

    /**
     * Draws the car, variant and start rows. When `handleInput` is true it also lets left and
     * right change the value on the selected row, and it sets `canConfirm` only on the start row.
     */
    private static void drawCarOptions(boolean handleInput) {
        int[] rect = new int[4];
        int oldVariant = variantIndex;
        int oldCar = carIndex;
        if (carSelectable) {
            boolean carRowSelected = menuCursor[menuDepth] == 0;
            sprites[10].layout.getRect(15, 6, rect, 0);
            fonts[1].setPalette(0);
            drawSelectorText(GameCanvas.getText(GameData.carTable[GameData.carOrder[carIndex]][0]), 1, 8 + rect[0], 34 + rect[1], true, true, carRowSelected);
            boolean variantRowSelected = menuCursor[menuDepth] == 1;
            sprites[10].layout.getRect(15, 7, rect, 0);
            fonts[0].setPalette(0);
            drawOptionText(GameCanvas.getText(346 + variantIndex), 0, 8 + rect[0], 34 + rect[1], true, variantRowSelected);
            int startRowSelected = menuCursor[menuDepth] == 2 ? 1 : 0;
            sprites[10].layout.getRect(15, 8, rect, 0);
            fonts[1].setPalette(startRowSelected != 0 ? 1 : 2);
            if (GameCanvas.frameCount / 3 % 2 == 0) {
                fonts[1].setPalette(2);
            }
            drawOptionText(GameCanvas.getText(348), 1, 8 + rect[0], 34 + rect[1], false, false);
            if (menuCursor[menuDepth] == 0) {
                setSoftKeys(GameCanvas.getText(8), (String) null);
                canConfirm = false;
                int length = GameData.carTable.length;
                if (handleInput && GameCanvas.isKeyHit(4)) {
                    // Wraps around the table. Adding `length` before the modulo keeps the result
                    // non-negative, e.g. 0 with 5 cars gives 4.
                    carIndex = (carIndex + 1) % length;
                    panelDirty = true;
                } else if (handleInput && GameCanvas.isKeyHit(3)) {
                    carIndex = (carIndex - 1 + length) % length;
                    panelDirty = true;
                }
            } else if (menuCursor[menuDepth] == 1) {
                setSoftKeys(GameCanvas.getText(8), (String) null);
                canConfirm = false;
                int length = GameData.variants.length;
                if (handleInput && GameCanvas.isKeyHit(3)) {
                    // Same wrap rule for variants. Adding `length - 1` steps back one without
                    // going negative.
                    variantIndex = (variantIndex + length - 1) % length;
                } else if (handleInput && GameCanvas.isKeyHit(4)) {
                    variantIndex = (variantIndex + 1) % length;
                }
            } else if (menuCursor[menuDepth] == 2) {
                // On the start row, confirm is offered only for an available car. Otherwise the
                // right soft key is cleared.
                if (isCarAvailable(carIndex)) {
                    canConfirm = true;
                    setSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
                } else {
                    canConfirm = false;
                    setSoftKeys(GameCanvas.getText(8), (String) null);
                }
            }
        } else {
            // without car choice the rows start at the variant row
            int row = menuCursor[menuDepth] + 1;
            sprites[10].layout.getRect(15, 6, rect, 0);
            fonts[1].setPalette(0);
            drawOptionText(GameCanvas.getText(GameData.carTable[carIndex][0]), 1, 8 + rect[0], 34 + rect[1], true, false);
            boolean variantRowSelected = row == 1;
            sprites[10].layout.getRect(15, 7, rect, 0);
            fonts[0].setPalette(0);
            drawOptionText(GameCanvas.getText(346 + variantIndex), 0, 8 + rect[0], 34 + rect[1], true, variantRowSelected);
            // Without a car choice only rows 1 (variant) and 2 (start) exist. Cursor 0 and 1 map
            // to them.
            int startRowSelected = row == 2 ? 1 : 0;
            sprites[10].layout.getRect(15, 8, rect, 0);
            fonts[1].setPalette(startRowSelected != 0 ? 1 : 2);
            if (GameCanvas.frameCount / 3 % 2 == 0) {
                fonts[1].setPalette(2);
            }
            drawOptionText(GameCanvas.getText(348), 1, 8 + rect[0], 34 + rect[1], false, false);
            if (row == 1) {
                setSoftKeys(GameCanvas.getText(8), (String) null);
                canConfirm = false;
                int length = GameData.variants.length;
                if (handleInput && GameCanvas.isKeyHit(3)) {
                    variantIndex = (variantIndex + length - 1) % length;
                } else if (handleInput && GameCanvas.isKeyHit(4)) {
                    variantIndex = (variantIndex + 1) % length;
                }
            } else if (row == 2) {
                setSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
                canConfirm = true;
            }
        }
        // The click sounds only when a value changed and channel 0 is idle. Sound errors are
        // swallowed so the menu keeps running.
        if (oldVariant != variantIndex || carIndex != oldCar) {
            try {
                if (!Sound.isPlaying(0)) {
                    playSound(1, -1, 1, 100, 0);
                }
            } catch (Exception e) {
            }
        }
    }

    private static void updateStageSelect() {
        if (screenInitPending) {
            menuCursor[menuDepth] = 0;
            // Same slot formula as in `updateWorldSelect`: four slots per world, so world 1, stage
            // 2 gives slot 6.
            stageSlot = stageCursor + (worldIndex << 2);
            // The intro hint is a one-shot flag and is cleared here, so later visits show hint 4.
            if (showStageIntroHint) {
                showStageIntroHint = false;
                showHint(14);
            } else {
                showHint(4);
            }
            // Left, right and confirm stay disabled until the opening hint is dismissed.
            stageInputEnabled = false;
            screenInitPending = false;
            // `stageCount` is set once per visit and is used as the modulus for cursor wrapping,
            // e.g. from 0 with 4 stages, left gives 3.
            stageCount = GameData.stageTable[worldIndex].length;
        }
        // The car is refreshed every frame from the stage under the cursor.
        carIndex = GameData.stageTable[worldIndex][stageCursor][1];
        int[] rect = new int[4];
        if (fullRedraw || panelDirty) {
            beginBackgroundDraw();
            fillBackground(0, 0, screenWidth, screenHeight);
            sprites[52].drawFrame(GameCanvas.graphics, 4, 0, 0);
            sprites[49].drawFrame(GameCanvas.graphics, 30, 0, 0);
            sprites[49].layout.getRect(30, 0, rect, 0);
            fonts[1].setPalette(2);
            drawString(GameCanvas.getText(166), 1, rect[0], rect[1], 20);
            int level = GameData.stageTable[worldIndex][stageCursor][4];
            int world = GameData.stageTable[worldIndex][stageCursor][0];
            int goal;
            // A negative level id encodes the goal directly, e.g. level -4 gives goal 3. Only
            // non-negative ids index `levelTable`.
            if (level >= 0) {
                goal = levelTable[world][level][0];
            } else {
                goal = -level - 1;
            }
            if (world >= 0) {
                sprites[10].layout.getRect(14, 0, rect, 0);
                sprites[Config.worldSpriteIds[world]].drawFrame(GameCanvas.graphics, 0, rect[0], 32 + rect[1]);
                sprites[10].layout.getRect(14, 1, rect, 0);
                fonts[1].setPalette(2);
                drawString(GameCanvas.getText(world + 252), 1, rect[0], 32 + rect[1], 17);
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
                buffer.append(GameCanvas.getText(176 + levelTable[world][level][6]));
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
                buffer.append(GameCanvas.getText(176 + levelTable[world][level][6]));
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
                buffer.append(levelTable[world][level][7] * levelTable[world][level][10]);
                buffer.append(" ");
                buffer.append(GameCanvas.getText(198));
                lines[0][1] = buffer.toString();
                buffer.delete(0, buffer.length());
                buffer.append(GameCanvas.getText(174));
                buffer.append(GameCanvas.getText(197));
                lines[1][0] = buffer.toString();
                buffer.delete(0, buffer.length());
                buffer.append(GameCanvas.getText(176 + levelTable[world][level][6]));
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
                    drawString(lines[line][0], 1, rowRect[0], 32 + rowRect[1], 20);
                    if (lines[line][1] != null) {
                        fonts[1].setPalette(1);
                        drawString(lines[line][1], 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                    }
                } else if (line > 0 && lines[line - 1][0] != null) {
                    // the best record goes on the row after the last filled line
                    sprites[10].layout.getRect(14, 4 + row++, rowRect, 0);
                    int record = stageRecords[stageSlot];
                    switch (goal) {
                        case 0:
                        case 15:
                            {
                                fonts[1].setPalette(0);
                                drawString(GameCanvas.getText(186), 1, rowRect[0], 32 + rowRect[1], 16);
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
                                drawString(text, 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                                break;
                            }
                        case 1:
                            fonts[1].setPalette(0);
                            drawString(GameCanvas.getText(196), 1, rowRect[0], 32 + rowRect[1], 16);
                            fonts[1].setPalette(1);
                            drawString(new StringBuffer().append(String.valueOf(record)).append(" ").append(GameCanvas.getText(198)).toString(), 1,
                                    rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                            break;
                        case 3:
                        case 5:
                            fonts[1].setPalette(0);
                            drawString(GameCanvas.getText(163), 1, rowRect[0], 32 + rowRect[1], 16);
                            fonts[1].setPalette(1);
                            drawString(formatTime(record), 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                            break;
                        case 4:
                        case 9:
                        case 14:
                            fonts[1].setPalette(0);
                            drawString(GameCanvas.getText(185), 1, rowRect[0], 32 + rowRect[1], 16);
                            fonts[1].setPalette(1);
                            drawString(String.valueOf(record), 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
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
                                drawString(GameCanvas.getText(187), 1, rowRect[0], 32 + rowRect[1], 16);
                                fonts[1].setPalette(1);
                                drawString(textBuffer.toString(), 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                                break;
                            }
                        case 19:
                            fonts[1].setPalette(0);
                            drawString(GameCanvas.getText(185), 1, rowRect[0], 32 + rowRect[1], 16);
                            fonts[1].setPalette(1);
                            drawString(String.valueOf(record), 1, rowRect[0] + rowRect[2], 32 + rowRect[1], 24);
                            break;
                        default:
                            break;
                    }
                }
            }
            sprites[10].layout.getRect(14, 2, rect, 0);
            fonts[1].setPalette(0);
            drawOptionText(GameCanvas.getText(GameData.stageTable[worldIndex][stageCursor][2]), 1, rect[0], 32 + rect[1], true, true);
            endBackgroundDraw();
            panelDirty = false;
        }
        drawBackgroundCache();
        sprites[10].layout.getRect(14, 8, rect, 0);
        for (int stage = 0; stage < GameData.stageTable[worldIndex].length; stage++) {
            // Icons are centred in quarters of the screen width. For a width of 240 they sit at x
            // = 30, 90, 150 and 210.
            int iconX = screenWidth / 8 + stage * screenWidth / 4;
            int iconY = 32 + rect[1];
            int icon = GameData.stageTable[worldIndex][stage][3];
            // The cursor stage gets frame 22 when unlocked and 21 when locked. Other stages get
            // frame 20 only when unlocked.
            if (stageCursor == stage) {
                sprites[49].drawFrame(GameCanvas.graphics, icon, iconX, iconY);
                if (isStageUnlocked(worldIndex, stage)) {
                    sprites[49].drawFrame(GameCanvas.graphics, 22, iconX, iconY);
                } else {
                    sprites[49].drawFrame(GameCanvas.graphics, 21, iconX, iconY);
                }
            } else {
                sprites[49].drawFrame(GameCanvas.graphics, icon, iconX, iconY);
                if (isStageUnlocked(worldIndex, stage)) {
                    sprites[49].drawFrame(GameCanvas.graphics, 20, iconX, iconY);
                }
            }
        }
        if (hintId >= 0) {
            sprites[47].drawFrame(GameCanvas.graphics, hintFrame, Popup.x, Popup.y);
            drawSoftKeyBar(false, true);
            // Any key closes the hint and enables stage input.
            if (GameCanvas.pollKey() != -1) {
                stageInputEnabled = true;
                closeHint();
            }
        } else {
            stageInputEnabled = true;
        }
        if (isStageUnlocked(worldIndex, stageCursor)) {
            setSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
        } else {
            setSoftKeys(GameCanvas.getText(8), (String) null);
        }
        if (stageInputEnabled) {
            int oldCursor = stageCursor;
            if (GameCanvas.isKeyHit(3)) {
                stageCursor = (stageCursor + stageCount - 1) % stageCount;
                panelDirty = true;
            } else if (GameCanvas.isKeyHit(4)) {
                stageCursor = (stageCursor + 1) % stageCount;
                panelDirty = true;
            }
            if (oldCursor != stageCursor) {
                try {
                    if (!Sound.isPlaying(0)) {
                        playSound(1, -1, 1, 100, 0);
                    }
                } catch (Exception e) {}
            }
        }
        // Recomputed every frame so the record slot always follows the cursor after left or right
        // moves.
        stageSlot = stageCursor + (worldIndex << 2);
        // Confirm is checked only once input is enabled, which keeps the key that closes the hint
        // from also starting a stage.
        if (stageInputEnabled && handleMenuInput(menuDepth, 1, false, true)) {
            startSelectedStage();
        }
        // Back clears the chosen level, goal and car fields so the next selection starts from
        // zero.
        if (GameCanvas.isKeyHit(19)) {
            levelId = 0;
            worldId = 0;
            goalVariant = 0;
            goalCount = 0;
            goalType = 0;
            stageCursor = 0;
            carIndex = 0;
            goBack();
        }
    }

    private static void startSelectedStage() {
        levelId = GameData.stageTable[worldIndex][stageCursor][4];
        worldId = GameData.stageTable[worldIndex][stageCursor][0];
        carIndex = GameData.stageTable[worldIndex][stageCursor][1];
        if (levelId >= 0 && worldId >= 0) {
            goalVariant = levelTable[worldId][levelId][8];
            goalCount = levelTable[worldId][levelId][10];
            goalType = levelTable[worldId][levelId][0];
        } else {
            goalVariant = -1;
            goalCount = -1;
            // A negative level id carries the goal type as -levelId-1, e.g. -6 gives goal type 5.
            // Variant and count are then -1 because no table row exists.
            goalType = -levelId - 1;
        }
        // Goal type 3 is run as type 5. The stage panel shows both with the same time record.
        if (goalType == 3) {
            goalType = 5;
        }
        // `specialStage` is set only for these two world and variant pairs. Every other stage
        // clears it, so no value carries over from the previous selection.
        if (worldId == 5 && goalVariant == 0 || worldId == 4 && goalVariant == 2) {
            specialStage = 1;
        } else {
            specialStage = 0;
        }
        // A locked stage does nothing on confirm, and `chosenStage` keeps its earlier value.
        if (isStageUnlocked(worldIndex, stageCursor)) {
            // Goal type 19 opens a dialog and returns before `chosenStage` is stored and before
            // the menu advances.
            if (goalType == 19) {
                closeHint();
                showDialog(8, 21);
                return;
            }
            chosenStage = stageCursor;
            advanceMenu(menuCursor[menuDepth], true);
        }
    }
}
