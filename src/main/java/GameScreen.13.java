import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
           extends GameCanvas
{

	private static boolean anyLayerSet = false;
	private static int lastIndex = 0;
	private static int currentTrack = -1;
	private static int selectedIndex;

	static int baseTime;

	private static int cursorIndex;
	private static String infoText;
	private static int lastSubIndex;
	private static boolean needsRedraw;
	static int gameSpeed;
	private static StringBuffer strBuf;
	private static int textAnchorX;
	private static int textAnchorY;
	static boolean debugMode;
	static Sprite[] sprites;
	private static Sprite[] fonts;
	private static int loadStep;
	static int screenWidth;
	static int screenHeight;
	private static int textInputIndex;
	private static int listScrollOffset2;

	private static int currentLevel;
	private static int currentNode;

	private static boolean exitRequested2;
	private static boolean awaitingInput;
	private static int listScrollSize;
	private static int scrollPixel;
	private static String appVersion;
	private int textOffset;
	private String currentText;
	private short[] textLayout;
	private static boolean enterFlag2;
	private static byte[][][] levelTable2;
	private static byte[][][] scoreTable;
	private static byte[][][] flagTable;
	private static int insertIndex;
	static int difficulty;
	static int itemStride;
	static short[][] levelTable;
	static int[][][] cellAngles;
	private static Graphics backGraphics;
	private static Image backBufferImage;
	private static Graphics savedGraphics;
	private static int loadState;
	static int titleX;
	private static int modeIndex;
	private static int rowValue;
	private static int[] bestTimes2;
	static int listTop;
	static int raceTime;
	public static int sessionState;
	private static int rowCursor;
	public static boolean dialogOpen;
	static int frameTicks;
	static int[] optionValues;
	static int menuState;
	static int menuOption;
	static int subMenuState;
	static int stateTimer;
	static int viewX;
	static int viewY;
	static int viewOffset;

	private static void drawUpgradePanel()
	{
		if(needsRedraw)
		{
			// Runs once on entry: the row shown is reset to modeIndex and insertIndex is cleared
			// before any new score is placed.
			bestTimes2[rowCursor] = modeIndex;
			insertIndex = 0;
			needsRedraw = false;
		}
		int xy[] = new int[4];
		sprites[52].paintFrame(GameCanvas.graphics, 4, 0, 0);
		sprites[10].paintFrame(GameCanvas.graphics, 12, 0, 52);
		sprites[49].paintFrame(GameCanvas.graphics, 29, 0, 0);
		sprites[49].layout.getFrameRect(29, 0, xy, 0);
		fonts[1].setPalette(2);
		drawText(GameCanvas.getString(163), 1, xy[0], xy[1], 20);
		sprites[10].layout.getFrameRect(12, 0, xy, 0);
		// Mode icons are spaced a quarter screen apart, starting at an eighth. Example: with
		// screenWidth 176, x is 22, 66, 110, 154.
		for(int i = 0; i < GameData.levelModes[currentLevel].length; i++)
		{
			int x = screenWidth / 8 + i * screenWidth / 4;
			int y = 52 + xy[1];
			int id = GameData.levelModes[currentLevel][i][3];
			if(bestTimes2[rowCursor] == i)
			{
				sprites[49].setPalette(0);
				sprites[49].paintFrame(GameCanvas.graphics, id, x, y);
				sprites[49].paintFrame(GameCanvas.graphics, 20, x, y);
			} else
			{
				sprites[49].setPalette(0);
				sprites[49].paintFrame(GameCanvas.graphics, id, x, y);
			}
		}

		sprites[10].layout.getFrameRect(12, 2, xy, 0);
		fonts[1].setPalette(1);
		drawText(GameCanvas.getString(163), 1, 0 + xy[0], 52 + xy[1], 17);
		drawText(GameCanvas.getString(349), 1, 0 + xy[0] + xy[2], 52 + xy[1], 17);
		sprites[10].layout.getFrameRect(12, 1, xy, 0);
		fonts[1].setPalette(0);
		drawTextBox(GameCanvas.getString(GameData.levelModes[currentLevel][bestTimes2[rowCursor]][2]), 1, 0 + xy[0], 52 + xy[1], true, true);

		switch(difficulty)
		{
		case 0: // '\0'
		case 3: // '\003'
		case 5: // '\005'
		case 10: // '\n'
		case 15: // '\017'
			// The awaitingInput latch makes the table insertion run once per entry into this
			// screen, even though this method runs every frame.
			if(!awaitingInput)
			{
				int count = 0;
				for(int i = 0; i < 5; i++)
				{
					if(scoreTable[currentLevel][lastSubIndex][i] != 0)
						count++;
				}

				if(count != 0)
				{
					for(int i = 0; i < count; i++)
					{
						// Scores are kept lowest-first for these modes: the first filled slot
						// holding a value not below rowValue takes it. Only the first count slots
						// are searched, so a value larger than every stored one is never inserted.
						if(rowValue > scoreTable[currentLevel][lastSubIndex][i])
							continue;
						insertIndex = i;
						// Shifts slots i..3 down by one, from the bottom up so no entry is
						// overwritten before it is copied; the old fifth entry is dropped. For i =
						// 4 the loop does not run.
						for(int j = 1; j <= 5 - i - 1; j++)
						{
							scoreTable[currentLevel][lastSubIndex][5 - j] = scoreTable[currentLevel][lastSubIndex][(5 - j) - 1];
							flagTable[currentLevel][lastSubIndex][5 - j] = flagTable[currentLevel][lastSubIndex][(5 - j) - 1];
							levelTable2[currentLevel][lastSubIndex][5 - j] = levelTable2[currentLevel][lastSubIndex][(5 - j) - 1];
						}

						// The score is narrowed to a byte, so values outside -128..127 wrap when
						// stored.
						scoreTable[currentLevel][lastSubIndex][insertIndex] = (byte)rowValue;
						flagTable[currentLevel][lastSubIndex][insertIndex] = 0;
						levelTable2[currentLevel][lastSubIndex][insertIndex] = (byte)GameData.characters[selectedIndex][0];
						if(insertIndex == 0);
						break;
					}

				} else
				if(count == 0)
				{
					scoreTable[currentLevel][lastSubIndex][0] = (byte)rowValue;
					flagTable[currentLevel][lastSubIndex][0] = 0;
					if(exitRequested2)
						levelTable2[currentLevel][lastSubIndex][0] = (byte)GameData.characters[selectedIndex][0];
					else
						levelTable2[currentLevel][lastSubIndex][0] = 0;
				}
				awaitingInput = true;
			}
			break;

		case 1: // '\001'
		case 4: // '\004'
		case 9: // '\t'
		case 14: // '\016'
			if(!awaitingInput)
			{
				for(int i = 0; i < 5; i++)
				{
					if(rowValue < scoreTable[currentLevel][lastSubIndex][i])
						continue;
					// Scores are kept highest-first here: the first slot whose value is not above
					// rowValue takes it. Example: [9,7,4,0,0] with rowValue 7 inserts at slot 1,
					// giving [9,7,7,4,0].
					insertIndex = i;
					for(int j = 1; j <= 5 - i - 1; j++)
					{
						scoreTable[currentLevel][lastSubIndex][5 - j] = scoreTable[currentLevel][lastSubIndex][(5 - j) - 1];
						flagTable[currentLevel][lastSubIndex][5 - j] = flagTable[currentLevel][lastSubIndex][(5 - j) - 1];
						levelTable2[currentLevel][lastSubIndex][5 - j] = levelTable2[currentLevel][lastSubIndex][(5 - j) - 1];
					}

					scoreTable[currentLevel][lastSubIndex][insertIndex] = (byte)rowValue;
					flagTable[currentLevel][lastSubIndex][insertIndex] = 0;
					levelTable2[currentLevel][lastSubIndex][insertIndex] = (byte)GameData.characters[selectedIndex][0];
					if(insertIndex == 0);
					break;
				}

				awaitingInput = true;
			}
			break;
		}
		fonts[1].setPalette(1);
		for(int i = 1; i <= 5; i++)
		{
			// Each of the five table rows uses two frame rectangles, score then name, so row i
			// uses rects 3+2(i-1) and the next one.
			sprites[10].layout.getFrameRect(12, 3 + ((i - 1) << 1), xy, 0);
			drawText(String.valueOf(scoreTable[currentLevel][bestTimes2[rowCursor]][i - 1]), 1, 0 + xy[0], 52 + xy[1], 17);
			if(flagTable[currentLevel][bestTimes2[rowCursor]][i - 1] == 0)
			{
				drawText("", 1, (0 + xy[0] + xy[2]), (52 + xy[1] + xy[3]), 17);
			} else
			{
				drawText(GameCanvas.getString(flagTable[currentLevel][bestTimes2[rowCursor]][i - 1]), 1, (0 + xy[0] + xy[2]), (52 + xy[1] + xy[3]), 17);
			}
			sprites[10].layout.getFrameRect(12, 3 + ((i - 1) << 1) + 1, xy, 0);
			if(levelTable2[currentLevel][bestTimes2[rowCursor]][i - 1] == 0)
				drawText("NONE", 1, 0 + xy[0], 52 + xy[1], 17);
			else
				drawText(GameCanvas.getString(levelTable2[currentLevel][bestTimes2[rowCursor]][i - 1]), 1, 0 + xy[0], 52 + xy[1], 17);
		}

		drawSoftKeys(GameCanvas.getString(8), (String) null);
		handleInput(rowCursor, 4, false, true);
		if(GameCanvas.isKeyPressed(19))
			popStack();
	}

	private static void drawSoftKeys(String s, String s1)
	{
		if(s != null)
			if(Layout.softKeysSwapped)
				sprites[46].paintFrame(GameCanvas.graphics, 1, Layout.softKeyX, Layout.softKeyY);
			else
				sprites[46].paintFrame(GameCanvas.graphics, 1, 0, Layout.softKeyY);
		if(s1 != null)
			if(Layout.softKeysSwapped)
				sprites[46].paintFrame(GameCanvas.graphics, 0, 0, Layout.softKeyY);
			else
				sprites[46].paintFrame(GameCanvas.graphics, 0, Layout.softKeyX, Layout.softKeyY);
	}

	private static void clearState(int param)
	{
	}

	private static boolean cursorPos(int arg, boolean flag)
	{
		// Toggles sound on or off; when it turns off, currentTrack is reset to -1 so the next
		// playCue is not treated as the track already playing.
		debugMode = !debugMode;
		if(debugMode)
			playCue(1, 2, 1, 100, 7);
		else
		{
			SoundPlayer.stop();
			currentTrack = -1;
		}
		try
		{
			refreshSound();
		}
		catch(Exception exception)
		{
			(new StringBuffer()).append("[!!] cGame.Menu_updateOptions: ").append(exception).toString();
		}
		return true;
	}

	private static void drawBackground()
	{
		GameCanvas.graphics.setColor(0xf8e027);
		clipAndFill(0, 0, screenWidth, screenHeight);
		drawTextPage();
	}

	private static void drawClearBackground()
	{
		GameCanvas.graphics.setColor(0xf8e027);
		clipAndFill(0, 0, screenWidth, screenHeight);
		drawTextPage();
	}

	private static void drawTextPage()
	{
		int xy[] = new int[4];
		sprites[52].paintFrame(GameCanvas.graphics, 7, 0, 0);
		sprites[48].paintFrame(GameCanvas.graphics, 5, 10, 40);
		sprites[48].layout.getFrameRect(5, 0, xy, 0);
		fonts[0].setPalette(0);
		short lineBreaks[] = fonts[0].layout.wrapText(infoText, xy[2]);
		int lineHeight = fonts[0].layout.getLineHeight() + fonts[0].layout.getLineSpacing();
		// lineBreaks[0] holds the line count and the end offset of line n sits at index 2n+1.
		int linesPerPage = xy[3] / lineHeight;
		// Ceiling division. Example: 7 lines at 3 per page gives (7-1)/3+1 = 3 pages.
		int pageCount = (lineBreaks[0] - 1) / linesPerPage + 1;
		// the current page follows the loading progress (0..42)
		int page = (loadStep * pageCount) / 42;
		// The last page may hold fewer lines than linesPerPage. Example: 7 lines, 3 per page, page
		// 2 shows 1 line.
		int lineCount = linesPerPage <= lineBreaks[0] - page * linesPerPage ? linesPerPage : lineBreaks[0] - page * linesPerPage;
		short start = 0;
		short end = lineBreaks[((lineCount - 1) << 1) + 1];
		if(page > 0)
		{
			// A later page starts where the last line of the previous page ended.
			start = lineBreaks[((page * linesPerPage - 1) << 1) + 1];
			end = lineBreaks[(((page * linesPerPage + lineCount) - 1) << 1) + 1];
		}
		drawTextWrapped(infoText.substring(start, end), 0, 0 + xy[0] + (xy[2] >> 1), 40 + xy[1] + (xy[3] >> 1), xy[2], -1, 3, true);
	}

	private static void drawProgressBar(int x, int y, int width, int progress, int total)
	{
		if(progress > 0)
		{
			int filled;
			// Filled width is clamped so progress beyond total never overdraws the bar.
			if((filled = progress * width / total) > width)
				filled = width;
			GameCanvas.graphics.setColor(0xff8a31);
			clipAndFill(17, 195, filled, 2);
			GameCanvas.graphics.setColor(0xe6e6e6);
			clipAndFill(17 + filled, 195, width - filled, 2);
		}
		// The loading caption is hidden only once loadState reaches 2.
		if(loadState != 2)
		{
			fonts[0].setPalette(0);
			fonts[0].drawString(GameCanvas.graphics, "loading...", 17, 180, 0);
		}
	}

	private static void drawMainMenu()
	{
		if(needsRedraw)
		{
			needsRedraw = false;
			strBuf.delete(0, strBuf.length());
			showDialog(16);
		}
		int xy[] = new int[4];
		// The static part of the screen is drawn into the back buffer only while enterFlag2 is
		// set; other frames just blit that buffer.
		if(enterFlag2)
		{
			beginOffscreen();
			setClipRect(0, 0, screenWidth, screenHeight);
			sprites[52].paintFrame(GameCanvas.graphics, 5, 0, 0);
			sprites[49].paintFrame(GameCanvas.graphics, 30, 0, 0);
			sprites[49].layout.getFrameRect(30, 0, xy, 0);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getString(168), 1, xy[0], xy[1], 20);
			sprites[10].layout.getFrameRect(15, 0, xy, 0);
			sprites[53].paintFrame(GameCanvas.graphics, 0, 8 + xy[0], 34 + xy[1]);
			sprites[54].paintFrame(GameCanvas.graphics, 0 + GameData.iconFrames[lastIndex], 8 + xy[0], 34 + xy[1]);
			sprites[10].paintFrame(GameCanvas.graphics, 16, 8, 34);
			drawMenuOverlay(false, false);
			endOffscreen();
		}
		drawBackBuffer();
		fonts[1].setPalette(1);
		// Blinks the prompt: the palette flips every 4 frames.
		if(GameCanvas.frameCounter / 4 % 2 == 0)
			fonts[1].setPalette(0);
		drawText(GameCanvas.getString(182), 1, 10, 110, 20);
		sprites[47].paintFrame(GameCanvas.graphics, 0 + cursorIndex, Layout.softKeyX, Layout.softKeyY);
		drawSoftKeys((String) null, GameCanvas.getString(7));
		if(GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))
		{
			// When every row is complete the game restarts at level 0 and mode 0.
			if(allRowsComplete())
			{
				currentLevel = 0;
				modeIndex = 0;
				enterScene(58);
			} else
			{
				enterScene(53);
			}
		}
	}

	private static void drawLevelMenu()
	{
		if(needsRedraw)
		{
			needsRedraw = false;
			strBuf.delete(0, strBuf.length());
			if(anyLayerSet)
			{
				anyLayerSet = false;
				showDialog(15);
			}
		}
		int xy[] = new int[4];
		if(enterFlag2)
		{
			beginOffscreen();
			setClipRect(0, 0, screenWidth, screenHeight);
			sprites[52].paintFrame(GameCanvas.graphics, 5, 0, 0);
			sprites[49].paintFrame(GameCanvas.graphics, 30, 0, 0);
			sprites[49].layout.getFrameRect(30, 0, xy, 0);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getString(169), 1, xy[0], xy[1], 20);
			sprites[10].paintFrame(GameCanvas.graphics, 31, Config.centerX, 39);
			sprites[10].layout.getFrameRect(31, 0, xy, 0);
			fonts[1].setPalette(0);
			drawText(GameCanvas.getString(328), 1, Config.centerX + xy[0], 39 + xy[1], 17);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getString(205 + currentLevel), 1, Config.centerX + xy[0], 39 + xy[1] + xy[3], 17);
			drawMenuOverlay(false, false);
			endOffscreen();
		}
		drawBackBuffer();
		fonts[1].setPalette(1);
		if(GameCanvas.frameCounter / 4 % 2 == 0)
			fonts[1].setPalette(0);
		drawText(GameCanvas.getString(182), 1, 88, 100, 17);
		sprites[47].paintFrame(GameCanvas.graphics, 0 + cursorIndex, Layout.softKeyX, Layout.softKeyY);
		drawSoftKeys((String) null, GameCanvas.getString(7));
		if(GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))
			enterScene(nodeScenes[currentNode][0]);
	}

	private static void drawMessageBox()
	{
		if(needsRedraw)
		{

			GameCanvas.graphics.setColor(0xebf2f5);
			clipAndFill(0, 0, screenWidth, screenHeight);
			sprites[52].paintFrame(GameCanvas.graphics, 1, 0, 0);
			int xy[] = new int[4];
			sprites[49].paintFrame(GameCanvas.graphics, 30, 0, 0);
			sprites[49].layout.getFrameRect(30, 0, xy, 0);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getString(182), 1, xy[0], xy[1], 20);
			sprites[48].paintFrame(GameCanvas.graphics, 5, 35, 90);
			sprites[48].layout.getFrameRect(5, 0, xy, 0);
			fonts[0].setPalette(0);
			int i = 35 + xy[0] + xy[2] / 2;
			int j = 90 + xy[1] + xy[3] / 2;
			int k = xy[2];
			drawTextWrapped(GameCanvas.getString(356), 0, i, j, k, 3, 3, true);
			drawSoftKeys((String) null, GameCanvas.getString(7));
			needsRedraw = false;
		}
		if(GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))
			enterScene(16);
	}

	private void drawScrollingText()
	{
		if(needsRedraw)
		{
			scrollPixel = 180;
			textInputIndex = 11;
			textOffset = 0;
			currentText = GameCanvas.getString(textInputIndex);
			textLayout = fonts[0].layout.wrapText(currentText, 160);
			// A missing or empty MIDlet-Version falls back to "0.0.0" so the version line always
			// has text.
			if((appVersion = ((MIDlet) GloftTOPG.instance).getAppProperty("MIDlet-Version")) == null || appVersion.length() == 0)
				appVersion = "0.0.0";
			beginOffscreen();
			setClipRect(0, 0, screenWidth, screenHeight);
			GameCanvas.graphics.setColor(0xffffff);
			clipAndFill(0, 0, screenWidth, screenHeight);
			endOffscreen();
			int xy[] = new int[4];
			sprites[52].paintFrame(GameCanvas.graphics, 1, 0, 0);
			sprites[49].paintFrame(GameCanvas.graphics, 30, 0, 0);
			sprites[49].layout.getFrameRect(30, 0, xy, 0);
			fonts[1].setPalette(2);
			drawText(GameCanvas.getString(170), 1, xy[0], xy[1], 20);
			drawSoftKeys(GameCanvas.getString(8), (String) null);
			needsRedraw = false;
		}
		if(GameCanvas.isKeyPressed(19))
		{
			if(loadState == 58)
			{
				currentLevel = 0;
				modeIndex = 0;
				enterScene(12);
			} else
			{
				popStack();
			}
		}
		int i;
		// Holding the key doubles scroll speed from 2 to 4 pixels per frame; the position wraps at
		// Config.creditsHeight.
		if(GameCanvas.isKeyHeld(2))
			i = (scrollPixel + 4) % Config.creditsHeight;
		else
			i = (scrollPixel + 2) % Config.creditsHeight;
		int j = i / 12;
		// a new 12-pixel row has scrolled into view
		if(scrollPixel / 12 != j)
		{
			// Moves to the next string only once the current one has been fully drawn.
			if(textOffset >= currentText.length())
			{
				textInputIndex++;
				int spacing = fonts[0].layout.getLineHeight();
				// The first credits string uses the second font's line height for its gap.
				if(textInputIndex - 1 == 11)
					spacing = fonts[1].layout.getLineHeight();
				// Lines listed in Config.creditsNoGapLines get no blank spacer after them.
				for(int idx = Config.creditsNoGapLines.length - 1; idx >= 0; idx--)
					if(textInputIndex - 1 == Config.creditsNoGapLines[idx])
						spacing = 0;

				if(textInputIndex <= 125)
				{
					// Before a spaced line, a single " " string is inserted and the index is
					// stepped back, so the real line follows one row later.
					if(spacing != 0 && !currentText.equals(" "))
					{
						textInputIndex--;
						currentText = " ";
					} else
					{
						currentText = null;
						String s = GameCanvas.getString(textInputIndex);
						// String 12 gets the application version appended.
						if(textInputIndex == 12)
							s = (new StringBuffer()).append(s).append(appVersion).toString();
						currentText = s;
					}
					textLayout = fonts[0].layout.wrapText(currentText, 160);
					textOffset = 0;
				}
			}
			beginOffscreen();
			int rowY = j * 12;
			GameCanvas.graphics.setColor(0xffffff);
			clipAndFill(0, rowY, screenWidth, 12);
			if(textInputIndex <= 125)
			{
				int start = textOffset;
				short lineStart = 0;
				// Finds the wrapped line starting at textOffset and advances textOffset to its
				// end, so each 12-pixel row draws one wrapped line.
				for(int line = 0; line < textLayout.length && line < textLayout[0]; line++)
				{
					if(lineStart == textOffset)
					{
						textOffset = textLayout[(line << 1) + 1];
						break;
					}
					lineStart = textLayout[(line << 1) + 1];
				}

				fonts[0].layout.setTextMode(0);
				// TextRange limits drawText to start..textOffset; it is reset to -1 afterwards so
				// later text draws in full.
				TextRange.start = start;
				TextRange.end = textOffset;
				currentText.substring(start, textOffset);
				drawText(currentText, 0, screenWidth >> 1, rowY + fonts[0].layout.getLineSpacing(), 17);
				TextRange.start = -1;
				TextRange.end = -1;
			}
			endOffscreen();
		}
		scrollPixel = i;
		// The back buffer is used as a ring: when the scroll position is below 150, the top part
		// of the window comes from the end of the buffer.
		if(i < 150)
		{
			setClipRect(0, 30, screenWidth, 150 - i);
			GameCanvas.graphics.drawImage(backBufferImage, 0, (30 - i) - (Config.creditsHeight - 150), 0);
		}
		int k = i < 150 ? i : 150;
		setClipRect(0, 180 - k, screenWidth, k);
		GameCanvas.graphics.drawImage(backBufferImage, 0, 180 - i, 0);
		// After the last string plus the extra lines, the credits restart from string 11 at scroll
		// position -1.
		if(textInputIndex > 125 + Config.creditsExtraLines + 1)
		{
			scrollPixel = -1;
			textInputIndex = 11;
			textOffset = 0;
			currentText = GameCanvas.getString(textInputIndex);
			textLayout = fonts[0].layout.wrapText(currentText, 160);
		}
	}

	private static boolean drawDialog(int selection, int textId, boolean flag)
	{
		if(needsRedraw)
		{
			needsRedraw = false;
			textAnchorX = screenWidth >> 1;
			// The button highlight starts at the button row, 2 pixels above its text, matching
			// what is stored at the end of each frame.
			textAnchorY = (screenHeight >> 1) + (112 >> 1) - 90 - 2;
		}
		int x = (screenWidth >> 1) - (95 >> 1);
		int y = (screenHeight >> 1) - (112 >> 1);
		GameCanvas.graphics.setColor(0x5f5f5f);
		clipAndFill(x, y, 95, 93);
		x += 2;
		y += 93;
		GameCanvas.graphics.setColor(0xa6a1a0);
		for(int i = 0; i < 2; i++)
			GameCanvas.graphics.drawLine(x, y + i, x + 95 - 1, y + i);

		x += 93;
		y = 2 + (screenHeight >> 1) - (112 >> 1);
		GameCanvas.graphics.setColor(0xa6a1a0);
		for(int i = 0; i < 2; i++)
			GameCanvas.graphics.drawLine(x + i, y, x + i, y + 93 - 1);

		int centerX = screenWidth >> 1;
		int textY = (screenHeight >> 1) - (112 >> 1) + 13 + 2;
		fonts[0].setPalette(0);
		drawTextWrapped(GameCanvas.getString(textId), 0, centerX, textY, 95, -1, 17, true);
		int anchorX = textAnchorX;
		int anchorY = textAnchorY;
		GameCanvas.graphics.setColor(0x222222);
		clipAndFill(anchorX - (95 >> 1) + 11, anchorY - 3, 70, 12);
		int buttonY = (screenHeight >> 1) + (112 >> 1) - 90;
		fonts[0].setPalette(0);
		drawText(GameCanvas.getString(6), 0, centerX, buttonY, 17);
		drawSoftKeys((String) null, GameCanvas.getString(13));
		textAnchorX = centerX;
		textAnchorY = buttonY - 2;
		// Key 18 confirms at once; otherwise handleInput decides over a single option.
		return GameCanvas.isKeyPressed(18) ? true : handleInput(selection, 1, true, true);
	}

	private static boolean drawOptionList(int index, int titleId, int secondOption, int firstOption, boolean flag)
	{
		if(needsRedraw)
		{
			// The selection resets to the first option on entry and whenever key 19 backs out.
			bestTimes2[index] = 0;
			needsRedraw = false;
		}
		drawSoftKeys(GameCanvas.getString(15), GameCanvas.getString(13));
		int rect[] = new int[4];
		(sprites[10]).paintFrame(GameCanvas.graphics, 6, 25, 71);
		(sprites[10]).layout.getFrameRect(6, 0, rect, 0);
		fonts[1].setPalette(1);
		drawText(GameCanvas.getString(titleId), 1, 25 + rect[0], 81 + rect[1], 17);
		int options[] = { firstOption, secondOption };
		for(int option = 0; option < options.length; option++)
		{
			(sprites[10]).layout.getFrameRect(6, option + 2, rect, 0);
			if(bestTimes2[index] == option)
				(sprites[10]).paintFrame(GameCanvas.graphics, 30, 25 + rect[0], ((71 + rect[1]) + 10));
			drawStringAt(GameCanvas.getString(options[option]), 0, 25 + rect[0], ((71 + rect[1]) + 10), 3);
		}

		if(GameCanvas.isKeyPressed(19))
		{
			bestTimes2[index] = 0;
			return true;
		} else
		{
			boolean result = handleInput(index, 2, true, true);
			return result;
		}
	}

	private static void drawItemList(int textIds[], int selected)
	{
		// At most three entries are visible at once.
		listScrollSize = 3 >= textIds.length ? textIds.length : 3;
		int rect[] = new int[4];
		// Drawn bottom-up so the selected entry, which is wider and shifted left, is painted after
		// the entry below it.
		for(int k = (listScrollOffset2 + listScrollSize) - 1; k >= listScrollOffset2; k--)
		{
			int slot = k - listScrollOffset2;
			if(selected != k)
			{
				(sprites[49]).paintFrame(GameCanvas.graphics, 34, 79, 50 + slot * 30);
				(sprites[49]).layout.getFrameRect(34, 0, rect, 0);
				fonts[1].setPalette(0);
				drawText(GameCanvas.getString(textIds[k]), 1, 79 + rect[0], (50 + slot * 30 + rect[1]), 20);
				continue;
			}
			(sprites[49]).paintFrame(GameCanvas.graphics, 31, 68, 50 + slot * 30);
			(sprites[49]).layout.getFrameRect(31, 0, rect, 0);
			fonts[1].setPalette(1);
			drawText(GameCanvas.getString(textIds[k]), 1, 68 + rect[0], (50 + slot * 30 + rect[1]), 20);
		}

		drawCursorPair(74, 47, 130);
	}

	private static void drawCursorPair(int x, int topY, int bottomY)
	{
		Sprite sprite = sprites[49];
		// The two arrows bob 0..2 pixels apart, moving every second frame.
		sprite.paintFrame(GameCanvas.graphics, 35, x, topY - GameCanvas.frameCounter / 2 % 3);
		sprite.paintFrame(GameCanvas.graphics, 36, x, bottomY + GameCanvas.frameCounter / 2 % 3);
	}

	private static void drawCenteredButton(int x, int y, int width, boolean flag)
	{
		drawArrowsAround(x, y, width, true);
	}

	private static void drawArrowsAround(int x, int y, int width, boolean animated)
	{
		int leftX = x - width / 2 - 8;
		int rightX = x + width / 2 + 8;
		int frames = 1;
		// When not animated, frames stays 1, so the modulo always picks frame 0.
		if(animated)
			frames = sprites[10].getAnimFrameCount(3);
		(sprites[10]).paintAnimFrame(GameCanvas.graphics, 3, GameCanvas.frameCounter / 2 % frames, rightX, y, 0);
		(sprites[10]).paintAnimFrame(GameCanvas.graphics, 2, GameCanvas.frameCounter / 2 % frames, leftX, y, 0);
	}

	private static void drawLocalizedText(int textId, int font, int x, int y, int anchor)
	{
		drawStringAt(GameCanvas.getString(textId), 1, x, y, 20);
	}

	private static void drawStringAt(String text, int font, int x, int y, int anchor)
	{
		drawText(text, font, x, y, anchor);
	}

	private static void drawOptionsRows(int textIds[], int selected)
	{
		int rect[] = new int[4];
		for(int k = 0; k < textIds.length; k++)
		{
			(sprites[10]).layout.getFrameRect(17, k + 1, rect, 0);
			if(selected == k)
			{
				fonts[1].setPalette(1);
				(sprites[10]).paintFrame(GameCanvas.graphics, 3, 11 + rect[0], (68 + rect[1]));
			} else
			{
				fonts[1].setPalette(0);
			}
			drawLocalizedText(textIds[k], 1, 11 + rect[0], (68 + rect[1]), 20);
		}

	}

	private static void drawTextBox(String text, int font, int x, int y, boolean arrows, boolean background)
	{
		drawTextWithBackground(text, font, x, y, arrows, false, background, 0xffdd00, 17);
	}

	private static void drawTextBoxCentered(String text, int font, int x, int y, boolean arrows, boolean forceArrows, boolean background)
	{
		drawTextWithBackground(text, 1, x, y, true, true, background, 0xffdd00, 17);
	}

	private static void drawTextWithBackground(String text, int font, int x, int y, boolean arrows, boolean forceArrows, boolean background, int color, int anchor)
	{
		int width = measureTextWidth(text, font);
		int height = measureTextHeight(text, font);
		if(background)
		{
			GameCanvas.graphics.setColor(color);
			// Anchor bit 1 centres the box on x; bit 4 aligns its left edge, padded by 5 pixels.
			// With neither bit no box is filled.
			if((anchor & 1) != 0)
				GameCanvas.graphics.fillRect(x - width / 2 - 5, y, width + 10, height + 1);
			else
			if((anchor & 4) != 0)
				GameCanvas.graphics.fillRect(x - 5, y, width + 10, height);
			drawStringAt(text, font, x, y, anchor);
		} else
		{
			drawStringAt(text, font, x, y, anchor);
		}
		if(arrows && (background || forceArrows))
			drawArrowsAround(x, y, width, background);
	}

	private static void beginOffscreen()
	{
		// Redirects all drawing into the back buffer; endOffscreen must follow or later frames
		// keep drawing offscreen.
		savedGraphics = GameCanvas.graphics;
		GameCanvas.graphics = backGraphics;
	}

	private static void endOffscreen()
	{
		GameCanvas.graphics = savedGraphics;
		savedGraphics = null;
	}

	private static void drawBackBuffer()
	{
		GameCanvas.graphics.drawImage(backBufferImage, 0, 0, 0);
	}
}
