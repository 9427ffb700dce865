import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
    // Advances and draws one frame of the current scene.
    final void wave()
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
            AnimatedEffect.pauseAll(0);
        }
        if(firstFrame)
        {
            // On an entry frame there is no trustworthy elapsed time, so a fixed step derived from
            // the frame interval is used instead.
            frameDelta = GameCanvas.frameInterval / 12;
        } else
        {
            // Scaled elapsed milliseconds divided by 1000 give the step that all per-frame timers
            // and motion below add.
            frameDelta = GameCanvas.scaleTime(GameCanvas.frameTime) / 1000;
        }
        // Only the two race scenes, 60 and 61, open the pause menu, either on re-entry or when key
        // 18 is released.
        if(frameCount >= 60 && frameCount <= 61)
        {
            if(firstFrame || GameCanvas.wasReleased(18))
            {
                // The running scene is kept so scene 24 can go back to it when the pause menu is
                // left.
                returnState = frameCount;
                enterScene(25);
                stopCue();
                GameCanvas.pauseAudio();
            }
        }
        if(firstFrame)
        {
            // Menu scenes that keep their cursor in bestTimes2[rowCursor] start with the first row
            // selected every time they are entered.
            if(frameCount == 13 || frameCount == 37 || frameCount == 26 || frameCount == 27)
            {
                bestTimes2[rowCursor] = 0;
            }
            // Setup blocks guarded by needsRedraw run once on the first frame of a scene and then
            // clear the flag.
            needsRedraw = true;
        }
        switch(frameCount)
        {
        case -1:
            GameCanvas.exitApp();
            break;

        case 0:
            // Three frames in sequence: black screen, save, then exit through scene -1. Splitting
            // them lets the black frame show before the save blocks.
            if(fadeTimer == 0)
            {
                GameCanvas.canvasGraphics.setColor(0);
                GameCanvas.canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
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
            GameCanvas.canvasGraphics.setColor(0);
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
                bestTimes2 = new int[100];
                itemEnabled = new boolean[100];
                itemValues = new int[100];
                hasDetail = true;
                GameCanvas.openResource("/0");
                stopSoundAt(11);
                hasPrevious = false;
                debugMode = false;
                bestValues = new int[16];
                tempFlags[1] = 0;
                tempFlags[0] = 0;
                tempFlags[2] = 0;
                paused = false;
                cheatStep = 0;
                cheatOn = false;
                bestTime = 0;
                bestTimes = new int[4];
                // The loop runs once, so only bit 0 of flagBits is set by default; a saved record
                // can replace the value later.
                for(int i = 0; i < 1; i++)
                    flagBits |= 1;

                itemIds = new int[10];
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
                GameCanvas.canvasGraphics.setColor(0xffffff);
                clipAndFill(0, 0, screenWidth, screenHeight);
            }
            // The first pass through this scene zeroes the intro timer once.
            if(fadeTimer == 0)
            {
                GameCanvas.canvasGraphics.setColor(0xffffff);
                clipAndFill(0, 0, screenWidth, screenHeight);
                introTimer = 0;
                fadeTimer++;
            }
            GameCanvas.canvasGraphics.setColor(0xffffff);
            clipAndFill(0, 0, screenWidth, screenHeight);
            // Shifting by 1 halves the free space on each axis, which centres the logo; for
            // example a 240-wide screen and a 100-wide logo give x = 70.
            GameCanvas.canvasGraphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 0);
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
                    backdropIndex = record[1];
                    debugMode = record[2] == 1;
                    configured = record[3] == 1;
                    initFlag = record[4] == 1;
                    byte word[] = new byte[4];
                    // The best time is read from bytes 5..8, so the loop moves the offset on
                    // before each copy and reads the four times from bytes 9, 13, 17 and 21.
                    int offset = 5;
                    System.arraycopy(record, 5, word, 0, 4);
                    bestTime = readInt(word);
                    for(int slot = 0; slot < 4; slot++)
                    {
                        offset += 4;
                        System.arraycopy(record, offset, word, 0, 4);
                        bestTimes[slot] = readInt(word);
                    }

                    flagBits = record[25];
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
                        GameCanvas.openData(font + 0);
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
                    new StringBuffer().append("Error LoadFonts: ").append(exception).toString();
                }
                break;

            case 5:
                // The slot is cleared and memory collected before the tile set is loaded, so the
                // old and new data are never held together.
                fonts[0] = null;
                GameCanvas.collectGarbage();
                loadTileSet(2, 0);
                break;

            case 6:
                setTileFrame(0, 0);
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
                setDialogLine(finalTime = GameCanvas.random(0, 4));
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
                GameCanvas.loadBackground(Config.backdrops[backdropIndex], 3);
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
            if(pageState == 2)
            {
                GameCanvas.canvasGraphics.setColor(0xffffff);
                GameCanvas.canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                GameCanvas.canvasGraphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 0);
                drawProgressBar(17, 196, Layout.loadingBarWidth, loadStep, 21);
            } else
            {
                drawBackground();
                drawProgressBar(17, 196, 140, loadStep, 20);
            }
            // runStep returns true once the last load step has finished, and only then does the
            // scene switch.
            if(runStep())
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
                // Menu music plays only when sound is on (debugMode) and the return target is
                // neither the intro nor the options screen.
                if(returnSceneId != 9 && returnSceneId != 14 && debugMode)
                    playCue(0, 4, 1, 100, 0);
                if(returnSceneId != 10)
                    hasPrevious = true;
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
                    GameCanvas.loadBackdrop(Config.backdrops[backdropIndex], 1, 2);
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
                backBufferImage2 = null;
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
            sprites[52].draw(GameCanvas.canvasGraphics, 3, 0, 0);
            fonts[0].setPalette(0);
            if(textIndex == 0)
                GameCanvas.canvasGraphics.drawImage(logoImage, screenWidth >> 1, 20, 17);
            int textId = DataTables.introTexts[textIndex];
            drawTextWrapped(GameCanvas.getText(textId), 0, screenWidth >> 1, screenHeight >> 1, (screenWidth << 2) / 5, -1, 3, true);
            if(textTimer > Layout.introDelay)
            {
                textTimer = 0;
                // textIndex is not reset here, so entering this scene again continues from the
                // page where it stopped.
                if(++textIndex >= DataTables.introTexts.length)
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
                bestTimes2[0] = 0;
                fonts[1].setPalette(2);
            }
            int rect[] = new int[4];
            sprites[52].draw(GameCanvas.canvasGraphics, 3, 0, 0);
            sprites[49].draw(GameCanvas.canvasGraphics, 29, 0, 0);
            sprites[49].frames.getRect(29, 0, rect, 0);
            fonts[1].setPalette(2);
            drawText(GameCanvas.getText(250), 1, rect[0], rect[1], 20);
            sprites[10].draw(GameCanvas.canvasGraphics, 17, 11, 68);
            sprites[10].frames.getRect(17, 0, rect, 0);
            fonts[1].setPalette(1);
            drawText(GameCanvas.getText(3), 1, 11 + rect[0], 68 + rect[1], 20);
            drawSoftKeys(null, GameCanvas.getText(7));
            // Row 1 turns sound on. The choice is stored in debugMode, which is the flag the rest
            // of the code checks before playing any cue.
            drawOptionsRows(DataTables.soundOptions, bestTimes2[0]);
            if(handleInput(0, DataTables.soundOptions.length, true, true))
            {
                debugMode = bestTimes2[0] == 1;
                try
                {
                    applySoundSetting();
                }
                catch(Exception exception) { }
                hasPrevious = true;
                enterScene(11);
            }
            break;
        }

        case 11:
            if(needsRedraw)
            {
                if(debugMode)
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
            if(GameCanvas.pendingKey() != -1 && GameCanvas.pendingKey() != 0)
            {
                GameCanvas.getText(251);
                enterScene(12);
            }
            GameCanvas.canvasGraphics.setColor(0xebf2f5);
            clipAndFill(0, 0, screenWidth, screenHeight);
            drawBackBuffer();
            if(sprites[56] != null && !sprites[56].isFinished())
            {
                sprites[56].update();
                sprites[56].paint();
            }
            // The prompt is shown for the second half of each two-second cycle, so it blinks.
            if(blinkImage != null && GameCanvas.totalTime % 2000 > 1000)
                GameCanvas.canvasGraphics.drawImage(blinkImage, screenWidth >> 1, 163, 17);
            break;

        case 12:
            if(cheatOn && GameCanvas.wasPressed(13))
            {
                unlockAll();
                resetRace();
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
            if(handleConfirm(rowCursor, 2, 5, 4, true))
                moveToNode(bestTimes2[rowCursor], true);
            break;

        case 14:
        {
            if(needsRedraw)
            {
                needsRedraw = false;
                bestTimes2[rowCursor] = 0;
            }
            int rect[] = new int[4];
            // The static parts of the screen are drawn once into the back buffer. Each frame then
            // copies that buffer and draws only the rows that change.
            if(enterFlag)
            {
                beginOffscreen();
                drawClearBackground(0, 0, screenWidth, screenHeight);
                sprites[52].draw(GameCanvas.canvasGraphics, 2, 0, 0);
                sprites[10].draw(GameCanvas.canvasGraphics, 7, 30, 50);
                sprites[49].draw(GameCanvas.canvasGraphics, 30, 0, 0);
                sprites[49].frames.getRect(30, 0, rect, 0);
                fonts[1].setPalette(2);
                drawText(GameCanvas.getText(172), 1, rect[0], rect[1], 20);
                drawSoftKeys(GameCanvas.getText(8), GameCanvas.getText(7));
                endOffscreen();
            }
            drawBackBuffer();
            sprites[10].frames.getRect(7, 0, rect, 0);
            // The row under the cursor is drawn with palette 1 and the other rows with palette 0.
            boolean firstSelected = bestTimes2[rowCursor] == 0;
            fonts[1].setPalette(firstSelected ? 1 : 0);
            drawStringAt(GameCanvas.getText(351), 1, 30 + rect[0], 50 + rect[1], 20);
            drawText(GameCanvas.getText(debugMode ? 9 : 10), 1, 30 + rect[0] + rect[2], 50 + rect[1], 17);
            sprites[10].frames.getRect(7, 1, rect, 0);
            boolean secondSelected;
            secondSelected = bestTimes2[rowCursor] == 1;
            fonts[1].setPalette(secondSelected ? 1 : 0);
            drawStringAt(GameCanvas.getText(352), 1, 30 + rect[0], 50 + rect[1], 20);
            drawText(GameCanvas.getText(configured ? 9 : 10), 1, 30 + rect[0] + rect[2], 50 + rect[1], 17);
            sprites[10].frames.getRect(7, 2, rect, 0);
            boolean thirdSelected = bestTimes2[rowCursor] == 2;
            fonts[1].setPalette(thirdSelected ? 1 : 0);
            drawStringAt(GameCanvas.getText(353), 1, 30 + rect[0], 50 + rect[1], 20);
            // hasPrevious is false only while the first row is selected.
            hasPrevious = bestTimes2[rowCursor] != 0;
            if(handleInput(rowCursor, DataTables.optionItems.length, true, true))
            {
                if(bestTimes2[rowCursor] == 0)
                    toggleOptions(0, false);
                else
                if(bestTimes2[rowCursor] == 1)
                    configured = !configured;
                else
                if(bestTimes2[rowCursor] == 2)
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
                closeSubMenu();
                popStack();
            }
            break;
        }

        case 15:
        {
            GameScreen screen = this;
            if(needsRedraw)
                needsRedraw = false;
            int rect[] = new int[4];
            int centerX = screenWidth >> 1;
            int counterY = Layout.pageCounterY;
            if(enterFlag)
            {
                beginOffscreen();
                drawClearBackground(0, 0, screenWidth, screenHeight);
                sprites[52].draw(GameCanvas.canvasGraphics, 1, 0, 0);
                sprites[49].draw(GameCanvas.canvasGraphics, 30, 0, 0);
                sprites[49].frames.getRect(30, 0, rect, 0);
                fonts[1].setPalette(2);
                drawText(GameCanvas.getText(171), 1, rect[0], rect[1], 20);
                drawSoftKeys(GameCanvas.getText(8), (String)null);
                fonts[0].setPalette(0);
                // Twelve help pages, texts 332..343, indexed by the cursor; the counter shows the
                // page as a 1-based number out of 12.
                drawTextWrapped(GameCanvas.getText(332 + bestTimes2[rowCursor]), 0, screenWidth >> 1, Layout.textBoxY, Layout.textBoxWidth, -1, 3, true);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(bestTimes2[rowCursor] + 1);
                textBuffer.append("/");
                textBuffer.append(12);
                drawText(textBuffer.toString(), 0, centerX, counterY, 17);
                endOffscreen();
            }
            drawBackBuffer();
            // The button is drawn using the counter text that was put in textBuffer when the back
            // buffer was redrawn.
            drawCenteredButton(centerX, counterY, measureTextWidth(textBuffer.toString(), 0), true);
            handleInput(rowCursor, 12, false, true);
            if(GameCanvas.wasReleased(3) || GameCanvas.wasReleased(4))
                backtracked = true;
            if(GameCanvas.wasPressed(19))
                popStack();
            break;
        }

        case 16:
            drawScrollingText();
            break;

        case 18:
            // The scene stack is popped until its top entry is scene 70. If scene 70 is not on the
            // stack, this loop never ends.
            for(; sceneStack[currentNode][0] != 70; popStack());
            enterScene(sceneStack[currentNode][0]);
            // Play mode 1 skips the progression steps below.
            if(playMode != 1)
                if(allRowsComplete())
                {
                    advanceTo(currentLevel);
                    anyCellSet = false;
                    if(dirtyFlag)
                    {
                        dirtyFlag = false;
                        enterScene(52);
                    }
                } else
                if(isRowComplete(currentLevel))
                {
                    popStack();
                    if(dirtyFlag)
                    {
                        dirtyFlag = false;
                        enterScene(52);
                    }
                    // currentLevel and modeIndex wrap over four values each, matching the 4x4 race
                    // table.
                    currentLevel = (currentLevel + 1) % 4;
                    modeIndex = 0;
                } else
                if(isLocked(currentLevel, modeIndex))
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
                showOpening();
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
            if(difficulty != 19)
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
                loadTileSet(3, 1);
                loadTileSet(3, 1);
                setTileFrame(1, 0);
                setTileFrame(1, 1);
                GameCanvas.closePack();
                loadStep++;
                break;

            case 2:
                GameCanvas.openPack("/6");
                // Sounds are requested in a fixed order, so each one keeps the same slot; -1 keeps
                // a slot empty.
                playSoundNamed("/6", Config.trackMusic[areaIndex]);
                playSoundNamed("/6", 5);
                playSoundNamed("/6", 10);
                playSoundNamed("/6", 9);
                playSoundNamed("/6", -1);
                playSoundNamed("/6", -1);
                playSoundNamed("/6", -1);
                playSoundNamed("/6", -1);
                playSoundNamed("/6", 2);
                playSoundNamed("/6", -1);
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
                // carSprite and cursorSprite refer to layers 19 and 32, so those layers have to be
                // loaded first.
                loadTileLayer(6, true);
                carSprite = sprites[19];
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
                graphics = backBuffer.getGraphics();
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
                showOpening();
                setDialogLine(finalTime = GameCanvas.random(0, 4));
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
                if(autoSteer && replayActive && playMode == 0 && !allRowsComplete())
                {
                    if(isRowComplete(currentLevel) && modeIndex == 3)
                    {
                        advanceTo(currentLevel);
                        dirtyFlag = false;
                        currentLevel = (currentLevel + 1) % 4;
                        modeIndex = 0;
                    } else
                    if(isLocked(currentLevel, modeIndex))
                        modeIndex = (modeIndex + 1) % 4;
                    itemIndex = modeIndex;
                    // itemIndex = modeIndex + 4 * currentLevel; for example level 2, mode 3 gives
                    // 11.
                    itemIndex += currentLevel << 2;
                    trackIndex = DataTables.raceTable[currentLevel][modeIndex][4];
                    areaIndex = DataTables.raceTable[currentLevel][modeIndex][0];
                    selectedIndex = DataTables.raceTable[currentLevel][modeIndex][1];
                    // A negative track or area entry marks a special race, and the difficulty is
                    // encoded as -trackIndex - 1; for example -3 gives 2.
                    if(trackIndex < 0 || areaIndex < 0)
                    {
                        carTypeId = -1;
                        maxLevel = -1;
                        difficulty = -trackIndex - 1;
                    } else
                    {
                        carTypeId = levelData[areaIndex][trackIndex][8];
                        maxLevel = levelData[areaIndex][trackIndex][10];
                        difficulty = levelData[areaIndex][trackIndex][0];
                    }
                    // Difficulty 3 is played with the rules for difficulty 5.
                    if(difficulty == 3)
                        difficulty = 5;
                    if(areaIndex == 5 && carTypeId == 0 || areaIndex == 4 && carTypeId == 2)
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
                    musicPending = debugMode;
                else
                if(returnState == 60 && (phase2 == 4 || phase2 == 5))
                {
                    if(countdownWidget != null)
                        countdownWidget.release();
                    countdownWidget = new AnimatedEffect(sprites[19].frames, screenWidth / 2, screenHeight / 2 + 10);
                    countdownWidget.setAnimation(0, 1);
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
                if(difficulty == 19)
                {
                    drawScene();
                } else
                {
                    renderTrack();
                    GameCanvas.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    GameCanvas.canvasGraphics.setColor(roadColor);
                    clipAndFill(0, 0, laneWidth, 47);
                    GameCanvas.canvasGraphics.setColor(panelColor);
                    clipAndFill(0, horizon, laneWidth, screenHeight - horizon);
                }
                // Clears input state bit 512 when the menu opens.
                clearState(512);
                drawSoftKeys(GameCanvas.getText(15), GameCanvas.getText(14));
                bestTimes2[0] = 0;
                scrollOffset2 = 0;
                itemEnabled[0] = false;
                needsRedraw = false;
            }
            int rect[] = new int[4];
            fonts[0].setPalette(0);
            sprites[10].draw(GameCanvas.canvasGraphics, 6, 25, 71);
            sprites[10].frames.getRect(6, 0, rect, 0);
            fonts[1].setPalette(1);
            drawText(GameCanvas.getText(0), 1, 25 + rect[0], 71 + rect[1], 3);
            scrollSize = 6;
            int highlight = 0;
            // Six rows are shown, starting at scrollOffset2. Row 2 has the sound on/off state
            // added to its label.
            for(int row = scrollOffset2; row < scrollOffset2 + scrollSize; row++)
            {
                sprites[10].frames.getRect(6, (row + 1) - scrollOffset2, rect, 0);
                String label = GameCanvas.getText(DataTables.pauseItems[row]);
                if(row == 2)
                    label = (new StringBuffer()).append(label).append(GameCanvas.getText(debugMode ? 9 : 8)).toString();
                if(row == bestTimes2[0])
                {
                    highlight = 0;
                    sprites[10].draw(GameCanvas.canvasGraphics, 30, 25 + rect[0], 71 + rect[1]);
                }
                drawStringAt(label, 0, 25 + rect[0], 71 + rect[1], 3);
            }

            if(scrollSize < DataTables.pauseItems.length)
                drawCursorPair(95, 70, 200);
            // hasPrevious is true only while row 3 is selected.
            hasPrevious = bestTimes2[0] == 3;
            boolean confirmed;
            if(confirmed = handleInput(0, DataTables.pauseItems.length, true, true))
            {
                switch(bestTimes2[0])
                {
                case 0:
                    hasPrevious = true;
                    enterScene(24);
                    break;

                case 1:
                case 5:
                    enterScene(26);
                    // This if statement does nothing; rows 1 and 5 lead to the same confirmation.
                    if(bestTimes2[0] == 5);
                    break;

                case 2:
                    toggleOptions(0, true);
                    break;

                case 3:
                    bestTimes2[0] = 0;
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
                if(difficulty != 19)
                    renderTrack();
                if(difficulty != 19)
                {
                    GameCanvas.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    GameCanvas.canvasGraphics.setColor(roadColor);
                    clipAndFill(0, 0, laneWidth, 47);
                    GameCanvas.canvasGraphics.setColor(panelColor);
                    clipAndFill(0, horizon, laneWidth, screenHeight - horizon);
                }
                if(difficulty == 19)
                    drawScene();
            }
            // In the confirm dialog, row 1 means yes. The action depends on the row chosen earlier
            // in the pause menu and kept in bestTimes2[0]: 4 quits, 5 exits the app, 1 restarts.
            if(handleConfirm(1, 10, 12, 11, true))
                if(bestTimes2[1] == 1)
                {
                    hasPrevious = true;
                    active = false;
                    if(bestTimes2[0] == 4)
                    {
                        enterScene(23);
                        stopCue();
                    } else
                    if(bestTimes2[0] == 5)
                        enterScene(0);
                    else
                    if(bestTimes2[0] == 1)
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
            if(handleConfirm(1, 16, 12, 11, true))
            {
                exitOnEnd = false;
                retryPending = false;
                if(bestTimes2[1] == 1)
                {
                    hasPrevious = true;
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
                if(difficulty == 19)
                {
                    drawScene();
                } else
                {
                    renderTrack();
                    GameCanvas.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    GameCanvas.canvasGraphics.setColor(roadColor);
                    clipAndFill(0, 0, laneWidth, 47);
                    GameCanvas.canvasGraphics.setColor(panelColor);
                    clipAndFill(0, horizon, laneWidth, screenHeight - horizon);
                }
                clearState(512);
                drawSoftKeys(GameCanvas.getText(15), (String)null);
                needsRedraw = false;
            }
            int rect[] = new int[4];
            fonts[0].setPalette(0);
            sprites[10].draw(GameCanvas.canvasGraphics, 6, 25, 71);
            sprites[10].frames.getRect(6, 0, rect, 0);
            fonts[1].setPalette(1);
            drawText(GameCanvas.getText(2), 1, 25 + rect[0], 71 + rect[1], 3);
            // Seven help pages are read starting at langOffset, so the page count is 7.
            int firstPage = 0 + langOffset;
            int lastPage = 6 + langOffset;
            int pageCount = (lastPage - firstPage) + 1;
            sprites[10].frames.getRect(6, 3, rect, 0);
            fonts[0].setPalette(0);
            drawTextWrapped(GameCanvas.getText(firstPage + bestTimes2[0]), 0, 25 + rect[0], 71 + rect[1], 95, -1, 3, true);
            sprites[10].frames.getRect(6, 6, rect, 0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(bestTimes2[0] + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawText(textBuffer.toString(), 0, 25 + rect[0], 71 + rect[1], 3);
            drawCenteredButton(25 + rect[0], 71 + rect[1] - 3, measureTextWidth(textBuffer.toString(), 0), true);
            handleInput(0, pageCount, false, true);
            if(GameCanvas.wasReleased(19))
            {
                bestTimes2[0] = 0;
                restartScene();
            }
            break;
        }

        case 37:
            if(needsRedraw)
            {
                bestTimes2[rowCursor] = 0;
                needsRedraw = false;
                drawBackBuffer();
            }
            if(handleConfirm(rowCursor, 2, 5, 4, true))
            {
                if(bestTimes2[rowCursor] == 1)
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
            GameCanvas.canvasGraphics.setColor(0xebf2f5);
            clipAndFill(0, 0, screenWidth, screenHeight);
            GameCanvas.canvasGraphics.setColor(0xff00000);
            GameCanvas.drawString("To be implemented", screenWidth >> 1, screenHeight >> 1, 3);
            drawSoftKeys(GameCanvas.getText(8), (String)null);
            if(GameCanvas.wasReleased(19))
                popStack();
            break;

        case 57:
            if(needsRedraw)
            {
                bestTimes2[rowCursor] = 0;
                needsRedraw = false;
            }
            fonts[1].setPalette(0);
            drawText("TO BE CONTINUE...", 1, Settings.width >> 1, 31, 17);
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
            if(phase2 != 2)
            {
                if(GameCanvas.wasPressed(5))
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
            if(phase2 >= 1)
                timerAccum += frameDelta;
            Car.updateAll(frameDelta);
            switch(phase2)
            {
            case 0:
                cameraState[7] = laneWidth;
                timerAccum = 0;
                phase2++;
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
                Car.collisionCount = 0;
                lastRow = player.segment;
                // The camera row is derived from the player segment minus cameraX2. When the
                // difference goes below zero it borrows one segment, as a subtraction with carry.
                if((angleDiff = player.segmentOffset - cameraX2) < 0)
                {
                    angleDiff += 1024;
                    if(--lastRow < 0)
                        lastRow += segmentCount;
                }
                cameraX3 = 0;
                posY = player.lane;
                frameCounter = TrackInfo.startFrame;
                cameraOffset = 200;
                finishTime = 390;
                cameraX2 = 1200;
                horizon = Config.horizonY;
                timerAccum = 0;
                phase2++;
                timerAccum = 0;
                break;

            case 2:
            {
                int page = 20 + difficulty;
                // Each tutorial page holds pairs of entries, so the page count is half the array
                // length. Key 5 moves on to the next page, and the last page ends the phase.
                int pageCount = Config.tutorialPages[page].length / 2;
                if(GameCanvas.wasReleased(5))
                {
                    resetMessage();
                    if(++pickupCounter == pageCount)
                    {
                        phase2++;
                        break;
                    }
                    pickupIndex = 0;
                }
                if(pickupIndex == 0)
                {
                    pickupIndex += frameDelta;
                    showSelected(page, pickupCounter);
                }
                break;
            }

            case 3:
                phase2++;
                break;

            case 4:
            case 5:
                // Only these difficulties show the start countdown; all others begin the race at
                // once.
                if(difficulty != 0 && difficulty != 4 && difficulty != 5 && difficulty != 1 && difficulty != 9 && difficulty != 10 && difficulty != 14 && difficulty != 15)
                {
                    phase2 = 6;
                    break;
                }
                if(countdownWidget == null)
                {
                    countdownWidget = new AnimatedEffect(sprites[19].frames, screenWidth / 2, screenHeight / 2 + 10);
                    countdownWidget.setAnimation(0, 1);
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
                if(countdownWidget.isFinished())
                {
                    countdownWidget = null;
                    phase2 = 6;
                }
                break;

            case 6:
                enterScene(61);
                musicPending = debugMode;
                dirtyFlags |= 0x80;
                accelerate = false;
                brakeTimer = frameDelta * 15;
                // A perfect start is awarded when speed at launch is strictly between 50% and 80%
                // of speedLimits[1].
                if(player.speed < (player.speedLimits[1] << 3) / 10 && player.speed > (player.speedLimits[1] * 5) / 10)
                    Car.perfectStart = true;
                break;
            }

            renderTrack();
            if(countdownWidget != null)
            {
                countdownWidget.paint();
                // The countdown animation advances at 1/14 of the frame step.
                countdownWidget.advance(frameDelta / 14);
            }
            updateActors();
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
            if(timeLeft >> Settings.timeShift < 6 && timeLeft >> Settings.timeShift > 0 && debugMode)
                playCue(1, -1, 1, 100, 0);
            if(cheatOn)
            {
                if(GameCanvas.wasPressed(13) && player != null)
                    player.lap++;
                if(GameCanvas.wasPressed(15) && player != null)
                    player.lap--;
                if(GameCanvas.wasPressed(16))
                {
                    autoSteer = true;
                    active = true;
                    forceReturn = true;
                }
                if(GameCanvas.wasPressed(17))
                {
                    autoSteer = false;
                    active = true;
                    forceReturn = true;
                }
            }
            if(difficulty == 19)
            {
                updateScene();
                break;
            }
            if(fadeTimer == 0)
                fadeTimer++;
            // Once set, active stays set. It ends the race on passing maxLevel laps, when time
            // runs out, or when Config.raceLimit is not positive.
            active = active || player.lap > maxLevel || timeLeft <= 0 || 0 >= Config.raceLimit;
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
                bestCosts[lap - 1] += frameDelta;
                gameSpeed += frameDelta;
                if(player.state != 1 && (timeLeft -= frameDelta) < 0)
                    timeLeft = 0;
                // Best lap starts as lap 1's time. Later finished laps replace it only when
                // faster, and the final lap is left out.
                if(player.lap > 1)
                    if(player.lap == 2)
                        bestLapTime = bestCosts[0];
                    else
                    if(player.lap != player.lapCount && bestLapTime > bestCosts[player.lap - 2])
                        bestLapTime = bestCosts[player.lap - 2];
            }
            if(!active && difficulty == 1)
                updateModeRules();
            updateTrack();
            applyPhysics(frameDelta);
            updateGauge();
            refreshSound();
            updateActors();
            System.currentTimeMillis();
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
                GameCanvas.canvasGraphics.setColor(0xffffff);
                clipAndFill(slideX + 108, 60 - slideY + 100 + 4, 124, 16);
            }
            decayTimers(frameDelta);
            finishRaceFrame();
            break;

        case 62:
            enterScene(61);
            musicPending = debugMode;
            break;

        case 63:
            areaIndex = DataTables.raceTable[0][0][0];
            trackIndex = DataTables.raceTable[0][0][4];
            selectedIndex = DataTables.raceTable[0][0][1];
            carTypeId = levelData[areaIndex][trackIndex][8];
            difficulty = 0;
            maxLevel = levelData[areaIndex][trackIndex][10];
            setDialogLine(finalTime = GameCanvas.random(0, 4));
            enterSceneWithReturn(8, 21);
            break;

        case 64:
            moveToNode(0, false);
            break;

        case 67:
            if(cheatOn && GameCanvas.wasPressed(7))
                setCell(currentLevel, true);
            updateMainMenu();
            break;

        case 68:
            setDialogLine(finalTime = GameCanvas.random(0, 4));
            enterSceneWithReturn(8, 21);
            break;

        case 69:
            updateItemMenu();
            break;

        case 70:
            if(cheatOn && GameCanvas.wasPressed(9))
                setFlag(currentLevel, modeIndex, true);
            updateSubMenu();
            break;

        case 75:
            renderMenu();
            // When the results screen ends, the level restarts only if the left choice was picked
            // and auto-steer is off; otherwise play returns through scene 23.
            if(exitOnEnd)
            {
                exitOnEnd = false;
                if(!autoSteer && leftSelected)
                {
                    retryPending = false;
                    hasPrevious = true;
                    resetLevel();
                } else
                {
                    retryPending = false;
                    enterScene(23);
                }
            }
            break;

        case 76:
            drawUpgradePanel();
            break;
        }
        // scrollOffset counts every frame, in every scene.
        scrollOffset++;
        updateFrame();
    }

    private static int playMode;
    private static int bestTime;
    private static int bestTimes[];
    private static boolean anyCellSet = false;
    private static boolean dirtyFlag = false;
    private static int langOffset;
    static int maxLevel;
    private static byte flagBits;
    private static int itemIndex = 0;
    private static boolean exitRequested = false;
    private static boolean retryPending = false;
    private static int cursorPos[] = {0, 0};
    private static int timeLimit;
    private static boolean initFlag;
    private static int selectedIndex;
    static int baseTime;
    private static int currentLevel;
    private static int frameCount;
    private static int pageState;
    private static int returnSceneId;
    private static int returnState;
    private static byte fadeTimer;
    private static boolean needsRedraw;
    private static boolean firstFrame;
    private static boolean enterFlag;
    private static boolean backtracked;
    static int frameDelta;
    private static int backdropIndex;
    private static int introTimer;
    private static Image logoImage;
    private static Image blinkImage;
    private static String infoText;
    private static int bestTimes2[];
    private static boolean hasDetail;
    private static boolean hasPrevious;
    private static boolean itemEnabled[];
    private static int itemValues[];
    private static int rowCursor;
    private static int currentNode;
    private static int scrollOffset2;
    private static int scrollSize;
    static byte tempFlags[];
    static int gameSpeed;
    private static int bestLapTime;
    private static int bestValues[];
    private static boolean autoSteer;
    private static boolean lastRandomPick;
    private static StringBuffer textBuffer;
    static boolean active;
    private static boolean paused;
    static boolean debugMode;
    static int itemIds[];
    static int dirtyFlags;
    static Sprite sprites[];
    private static Sprite extraSprites[];
    static int pixelBuffer[];
    static Image tileImages[][];
    private static Sprite fonts[];
    private static Sprite carSprite;
    private static Sprite cursorSprite;
    private static int shakeTime;
    private static boolean flashEnabled;
    private static byte fontData[][];
    private static short fontWidths[][];
    private static int loadStep;
    private static int animStep;
    private static int menuStep;
    private static String appVersion;
    static int cameraOffset;
    static int cameraDepth;
    static int roadScale;
    static int viewOffsetX;
    static int cameraX3;
    private static int lastRow;
    private static int angleDiff;
    private static int posY;
    static int viewOffsetY;
    static int curveAccum;
    static int hillAccum;
    static int areaIndex;
    private static int carTypeId;
    static int drawDistance;
    static int horizonShift;
    private static int panelColor;
    static byte raceType;
    static int bestLapIndex;
    static int segmentCount;
    static int segmentLengths[];
    static int segmentCurves[];
    static byte segmentFlags[];
    static short gridData[][];
    static short colorMap[][];
    static short levelTable[][];
    static int trackIndex;
    static short levelData[][][];
    static int cellTimes[][][];
    static int cellAngles[][][];
    static int cellLengths[][];
    private static int bannerTimer;
    static int raceScore;
    static int bonusScore;
    private static int pickupIndex;
    private static int pickupCounter;
    static int difficulty;
    static int timeLeft;
    static int opponentCount;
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
    static int sceneryOffsets[];
    private static int cameraState[];
    private static int boostFlag;
    private static int roadColor;
    static int actorCount;
    static Car actors[];
    static Car player;
    private static AnimatedEffect countdownWidget;
    private static int timerAccum;
    private static int phase2;
    private static int fixedPos;
    private static int fixedVel;
    private static int cheatStep;
    private static boolean cheatOn;
    private static boolean forceReturn;
    static int scrollOffset;
    private static int bestCosts[];
    static int screenWidth;
    static int screenHeight;
    private static int laneWidth;
    static int horizon;
    static int menuTop;
    static int menuCount;
    static int menuSelection;
    private static int frameCounter;
    static int hudTop;
    public static int sessionState;
    private static Image backBuffer;
    private static Graphics graphics;
    private static boolean configured;
    private boolean exitOnEnd = false;
    private boolean leftSelected;
    private boolean replayActive;
    private static int finishTime;
    static int cameraX2;
    private static int finalTime;
    public static boolean soundReady;
    private static boolean musicPending;
    private static boolean accelerate;
    private static int brakeTimer;
    private static boolean crashStop;
    static int shakeX;
    static int shakeY;
    static int shakeAmount;
    private static int modeIndex;
    private static int textTimer;
    private static int textIndex;
    private static Graphics backGraphics;
    private static Image backBufferImage2;

}
