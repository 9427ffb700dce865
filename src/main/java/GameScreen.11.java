import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
   private static int playMode;
   private static int collectedCount;
   private static int pendingMenuAction = -1;
   private static int resultTextOffset;
   static int lapCount;
   private static int trackIndex = 0;
   private static boolean menuOverlay = false;
   private static boolean resultComputed = false;
   static int menuTicks;
   private static int currentCup;
   private static int dialogTextId;
   private static int dialogFaceId;
   private static int dialogPage;
   private static int dialogPageCount;
   private static String dialogText;
   private static long dialogTimer;
   private static boolean dialogOpening;
   private static int currentScene;
   private static int stageTheme;
   private static byte sceneStep;
   private static boolean sceneChanged;
   private static boolean atTitleMenu;
   private static boolean sceneStarted;
   static int frameTime;
   private static int stageIndex;
   private static Image loadingImage;
   private static Image backgroundImage;
   private static Image foregroundImage;
   private static int[] menuSelection;
   private static boolean menuActive;
   private static boolean menuSounds;
   private static boolean[] selectionChanged;
   private static int[] menuStack;
   private static int menuDepth;
   private static int menuNode;
   private static int scrollTop;
   private static int visibleRows;
   static int sceneParam;
   private static int bestLapTime;
   private static int resultTimer;
   private static int resultValue;
   private static int[] bestResults;
   private static boolean eventPassed;
   private static boolean bonusGranted;
   private static boolean bonusBlocked;
   private static StringBuffer textBuffer;
   static boolean raceFinished;
   private static int finishDelay;
   static boolean soundEnabled;
   static int[] carBaseTimes;
   static Sprite[] sprites;
   static Image[][] imageSets;
   private static Sprite[] fontSprites;
   private static int loadingStage;
   static int speedBoost;
   static int raceTimer;
   static int seriesIndex;
   static int startDelay;
   static byte difficulty;
   static int[] trackIds;
   static int[] carIds;
   static byte[] unlockStates;
   static short[][] trackData;
   static int eventIndex;
   static short[][][] eventParams;
   static int[][][] eventPoints;
   private static int[][] eventPointCounts;
   private static int[][][] eventValues;
   private static int[][] eventValueCounts;
   private static int[][][] eventRoutes;
   private static int[][] eventRouteCounts;
   private static int[][][] eventTriggers;
   private static int[][] eventTriggerCounts;
   static int[][][] eventGoals;
   static int[][] eventGoalCounts;
   static int goalIndex;
   static int eventType;
   static int timeLeft;
   static int cameraY;
   static int[] scoreTable;
   static int[] timeTable;
   static int[] rewardTable;
   static int rewardCount;
   static Actor[] actors;
   static Actor player;
   private static int cheatStep;
   private static boolean cheatMode;
   private static boolean forceWin;
   private static int[] lapTimes;
   static int bufferWidth;
   static int bufferHeight;
   private static boolean messageShown;
   public static boolean playerHit;
   private static int resultTitleId;
   private static int resultLabelId;
   private static int points;
   static int distance;
   static int targetDistance;
   static int maxDistance;
   private static boolean penalized;
   private static int currentRace;
   private static boolean careerSelected;
   private static Graphics bufferGraphics;
   private static Image bufferImage;

   private static void updateRaceResult() {
      if(raceFinished) {
         Actor.controlsEnabled = false;
         if(!resultComputed) {
            resultTimer = 0;
            switch(eventType) {
            case 0:
            case 15:
               // Both first place and having done more than lapCount laps are needed, so finishing
               // a lap short does not win.
               eventPassed = player.position == 0 && player.lap > lapCount;
               resultTitleId = 23;
               switch(resultValue = player.position + 1) {
               case 1:
                  resultLabelId = 36;
                  break;
               case 2:
                  resultLabelId = 37;
                  break;
               case 3:
                  resultLabelId = 38;
                  break;
               default:
                  break;
               }
               break;
            case 1:
               resultValue = points;
               resultTitleId = 26;
               resultLabelId = 33;
               // Each goal is three values, and the third (index goalIndex*3 + 2) is the score to
               // reach. The time must also remain and no penalty may apply.
               eventPassed = points >= eventGoals[seriesIndex][eventIndex][goalIndex * 3 + 2] && timeLeft > 0 && !penalized;
               break;
            case 3:
            case 5:
               int time;
               // The elapsed time is the event's time limit (param 11 shifted into timer units)
               // minus the time left. It is clamped to just below the car's base time, so a result
               // can never beat what the car can do.
               if((time = (eventParams[seriesIndex][eventIndex][11] << Config.timeShift) - timeLeft) < carBaseTimes[actors[0].carType]) {
                  time = carBaseTimes[actors[0].carType] - 1;
               }

               resultValue = time;
               resultTitleId = 132 + resultTextOffset;
               resultLabelId = -1;
               if(timeLeft >= 0) {
                  // The player passes only by finishing within 5 seconds of the car's base time,
                  // and only while time has not gone negative.
                  eventPassed = time - carBaseTimes[actors[0].carType] < GameCanvas.secondsToTime(5);
               } else {
                  eventPassed = false;
               }
               break;
            case 4:
            case 9:
               resultValue = distance / 1024;
               resultTitleId = 22;
               resultLabelId = -1;
               eventPassed = distance / 1024 >= eventParams[seriesIndex][eventIndex][13] && timeLeft > 0;
               break;
            case 10:
               resultValue = GameCanvas.toDisplayTime(timeLeft);
               resultTitleId = 27;
               resultLabelId = 34;
               eventPassed = timeLeft > 0;
               break;
            case 14:
               resultValue = GameCanvas.toDisplayTime(timeLeft);
               resultTitleId = 27;
               resultLabelId = 34;
               if(timeLeft > 0) {
                  eventPassed = true;
               } else {
                  eventPassed = false;
               }
               break;
            case 19:
               eventPassed = collectedCount >= eventParams[seriesIndex][eventIndex][1];
               resultTitleId = 30;
               resultValue = collectedCount;
               resultLabelId = -1;
               break;
            default:
               break;
            }

            if(forceWin) {
               eventPassed = true;
               raceFinished = true;
               forceWin = false;
            }

            // Whatever a case decided, a pass only counts when the race is marked finished. The
            // forced win above sets raceFinished so that it survives this check.
            eventPassed = eventPassed && raceFinished;
            // A won race may randomly grant a bonus, but never twice in a row
            if(eventType == 0 && eventPassed && !bonusBlocked) {
               // There is a 10% chance on a won race. A granted bonus turns the win into a fail
               // and sets bonusBlocked, so the next win cannot be taken this way. Any other
               // outcome clears the block.
               bonusGranted = GameCanvas.random(0, 100) < 10;
               eventPassed = eventPassed && !bonusGranted;
               bonusBlocked = bonusGranted;
            } else {
               bonusBlocked = false;
               bonusGranted = false;
            }

            // Score, distance and count events keep the highest value as the best result.
            if((eventType == 1 || eventType == 4 || eventType == 9 || eventType == 19 || eventType == 10) && bestResults[trackIndex] < resultValue) {
               bestResults[trackIndex] = resultValue;
            }

            // Placing and time events keep the lowest value, and a stored 0 means no record yet,
            // so the first result always replaces it.
            if((eventType == 0 || eventType == 15 || eventType == 14 || eventType == 3 || eventType == 5) && (bestResults[trackIndex] > resultValue || bestResults[trackIndex] == 0)) {
               bestResults[trackIndex] = resultValue;
            }

            if(eventPassed) {
               if(eventType == 1) {
                  showMessageForced(9, true);
               } else if(eventType != 19) {
                  showMessageForced(4, true);
               }
            } else if(eventType == 1) {
               showMessageForced(10, true);
            } else if(eventType != 19) {
               showMessageForced(5, true);
            }

            if(eventPassed && playMode == 0 && !isLocked(currentCup, currentRace)) {
               boolean allDone = true;

               // If every race in the cup is already flagged, the next cup is unlocked (cups past
               // index 3 are never unlocked). Otherwise the first race without the flag is opened.
               for(int race = DataTables.raceCount - 1; race >= 0; --race) {
                  if(!hasFlag(currentCup, race)) {
                     allDone = false;
                     break;
                  }
               }

               if(!allDone) {
                  int firstOpen = -1;

                  for(int race = 0; race < DataTables.raceCount; ++race) {
                     if(!hasFlag(currentCup, race)) {
                        firstOpen = race;
                        break;
                     }
                  }

                  // firstOpen cannot stay -1 here, because allDone being false means the loop
                  // above found an unflagged race.
                  setFlag(currentCup, firstOpen, true);
               } else if(currentCup < 3) {
                  setFlag(currentCup + 1, true);
                  advanceTo(currentCup);
               }

               // Locking the current race makes a replay of the same race give no further
               // progress.
               lockFlag(currentCup, currentRace);
            }

            for(int lap = 0; lap < lapCount; ++lap) {
               // A recorded time of zero is ignored unless no best lap exists yet. A best of zero
               // is still replaced by the first lap, even when that lap is zero.
               if(bestLapTime > lapTimes[lap] && lapTimes[lap] > 0 || bestLapTime == 0) {
                  bestLapTime = lapTimes[lap];
               }
            }

            // This guards the one-time computation, so results, unlocks and messages happen once
            // per finish while the rest of the method runs every frame.
            resultComputed = true;
         }

         if(messageShown && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
            resetMessage();
         }

         // For event 19 no win or lose message is shown, and the results scene opens right away
         // once no message is visible.
         if(eventType == 19) {
            if(!messageShown) {
               enterScene(75);
               Countdown.stopAll();
               pendingMenuAction = -1;
               playCue(0, 9 + (eventPassed?0:1), 1, 100, 0);
            }

            return;
         } else {
            // finishDelay is set to 1 on the first frame and counts down by frameTime after that.
            // It is never set larger here, so the penalty block runs on the next frame.
            if(finishDelay == 0) {
               finishDelay = 1;
            } else {
               if((finishDelay -= frameTime) <= 0) {
                  player.speed = 0;
                  speedBoost = 0;
                  player.state = Config2.respawnState;
                  player.steering = 0;
                  // Each pass takes 8000 energy and clamps at zero. The results scene opens only
                  // once energy reaches zero and no message is on screen.
                  player.energy -= 8000;
                  playerHit = true;
                  player.damaged = true;
                  if(player.energy < 0) {
                     player.energy = 0;
                  }

                  if(player.energy == 0 && !messageShown) {
                     finishDelay = 0;
                     enterScene(75);
                     Countdown.stopAll();
                     pendingMenuAction = -1;
                     playCue(0, 9 + (eventPassed?0:1), 1, 100, 0);
                  }
               }

            }
         }
      }
   }

   // Runs one loading step per call; returns true once loading is complete.
   private static boolean loadNextStep() {
      // Stages 4, 5, 10 and 16 have no work and fall through to the default, so they only advance
      // the counter. Each open in one stage is matched by a close in a later one.
      switch(loadingStage) {
      case 0:
         saveState();
         GameCanvas.openStage(Config2.stageResources[stageIndex], 0);
         break;
      case 1:
         // The offscreen buffer is created only once and reused across later loads.
         if(bufferImage == null) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
         }

         GameCanvas.openResource("/5");
         break;
      case 2:
         disposeFont(0);
         break;
      case 3:
         loadTileSet(3, 1);
         setTileFrame(1, 0);
         setTileFrame(1, 1);
         setTileFrame(1, 2);
         setTileFrame(1, 3);
         disposeFont(1);
         break;
      case 6:
         GameCanvas.closeResource();
         break;
      case 7:
         try {
            GameCanvas.loadTexts("/0");
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            Countdown.init(11);
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            Countdown.load("/6", 4);
            Countdown.load("/6", 2);
            Countdown.load("/6", -1);
            Countdown.load("/6", -1);
         } catch (Exception e) {
            e.printStackTrace();
         }
         break;
      case 8:
         GameCanvas.openResource("/8");
         break;
      case 9:
         if(stageTheme == 9) {
            backgroundImage = loadImage(9);
            foregroundImage = loadImage(10);
            // The background is drawn into the offscreen buffer once and then dropped, which frees
            // the image while the buffer keeps the picture.
            if(backgroundImage != null) {
               beginOffscreen();
               setClipRect(0, 0, bufferWidth, bufferHeight);
               GameCanvas.graphics.drawImage(backgroundImage, 0, 0, 0);
               endOffscreen();
               backgroundImage = null;
            }
         }
         break;
      case 11:
         GameCanvas.closeResource();
         break;
      case 12:
         GameCanvas.openResource("/7");
         break;
      case 13:
         loadTileLayer(49, true);
         loadTileLayer(57, false);
         loadTileLayer(58, false);
         loadTileLayer(59, false);
         loadTileLayer(60, false);
         break;
      case 14:
         // This layer survives across loads, so it is only loaded and cached the first time.
         if(sprites[10] == null) {
            loadTileLayer(10, false);
            sprites[10].setRegion(0, 0, -1, -1);
            sprites[10].data.cacheFrames();
         }
         break;
      case 15:
         loadTileLayer(52, true);
         if(stageTheme == 9) {
            loadTileLayer(56, true);
         }

         loadTileLayer(53, true);
         loadTileLayer(54, true);
         loadTileLayer(47, true);
         loadTileLayer(48, true);
         loadTileLayer(46, true);
         break;
      case 17:
         GameCanvas.closeResource();
         break;
      case 18:
         eventParams = new short[5][][];
         eventPoints = new int[5][][];
         eventPointCounts = new int[5][];
         eventValues = new int[5][][];
         eventValueCounts = new int[5][];
         eventRoutes = new int[5][][];
         eventRouteCounts = new int[5][];
         eventTriggers = new int[5][][];
         eventTriggerCounts = new int[5][];
         eventGoals = new int[5][][];
         eventGoalCounts = new int[5][];
         GameCanvas.openResource("/3");

         // Events are read for 5 series, each from its own section. Field reads must follow the
         // file layout exactly, since skipped records are jumped over by fixed byte sizes.
         for(int series = 0; series < 5; ++series) {
            GameCanvas.selectSection(series);
            int eventCount = GameCanvas.readByte() & 255;
            eventParams[series] = new short[eventCount][16];
            eventRoutes[series] = new int[eventCount][];
            eventPointCounts[series] = new int[eventCount];
            eventPoints[series] = new int[eventCount][];
            eventValueCounts[series] = new int[eventCount];
            eventValues[series] = new int[eventCount][];
            eventRouteCounts[series] = new int[eventCount];
            eventTriggers[series] = new int[eventCount][];
            eventTriggerCounts[series] = new int[eventCount];
            eventGoals[series] = new int[eventCount][];
            eventGoalCounts[series] = new int[eventCount];

            for(int event = 0; event < eventCount; ++event) {
               eventParams[series][event][0] = (short)(GameCanvas.readByte() & 255);
               eventParams[series][event][1] = (short)GameCanvas.readShort();
               eventParams[series][event][2] = (short)GameCanvas.readShort();
               eventParams[series][event][3] = (short)GameCanvas.readShort();
               eventParams[series][event][4] = (short)(GameCanvas.readByte() & 255);
               eventParams[series][event][5] = (short)(GameCanvas.readByte() & 255);
               eventParams[series][event][6] = (short)(GameCanvas.readByte() & 255);
               eventParams[series][event][7] = (short)GameCanvas.readShort();
               eventParams[series][event][8] = (short)(GameCanvas.readByte() & 255);
               // Field 9 is read as a signed byte, unlike the other byte fields, which are masked
               // to 0..255.
               eventParams[series][event][9] = (short)(byte)GameCanvas.readByte();
               eventParams[series][event][10] = (short)(GameCanvas.readByte() & 255);
               eventParams[series][event][11] = (short)GameCanvas.readShort();
               eventParams[series][event][12] = (short)GameCanvas.readShort();
               eventParams[series][event][13] = (short)GameCanvas.readShort();
               eventParams[series][event][14] = (short)GameCanvas.readShort();
               eventParams[series][event][15] = (short)GameCanvas.readShort();
               int skipCount = GameCanvas.readByte() & 255;

               for(int k = 0; k < skipCount; ++k) {
                  GameCanvas.skipBytes(5);
               }

               int pointCount = GameCanvas.readByte() & 255;
               eventPointCounts[series][event] = pointCount;
               // Points are stored as pairs, so entry 2p holds the first value and 2p + 1 the
               // second.
               eventPoints[series][event] = new int[pointCount << 1];

               for(int p = 0; p < pointCount; ++p) {
                  eventPoints[series][event][p << 1] = GameCanvas.readByte() & 255;
                  eventPoints[series][event][(p << 1) + 1] = GameCanvas.readByte() & 255;
               }

               int valueCount = GameCanvas.readByte() & 255;
               eventValueCounts[series][event] = valueCount;
               eventValues[series][event] = new int[valueCount];

               for(int v = 0; v < valueCount; ++v) {
                  eventValues[series][event][v] = GameCanvas.readShort();
               }

               int shortRecords = GameCanvas.readByte() & 255;

               for(int k = 0; k < shortRecords; ++k) {
                  GameCanvas.skipBytes(7);
               }

               int longRecords;
               if((longRecords = GameCanvas.readByte() & 255) > 0) {
                  for(int k = 0; k < longRecords; ++k) {
                     GameCanvas.skipBytes(19);
                  }
               }

               int moreRecords;
               if((moreRecords = GameCanvas.readByte() & 255) > 0) {
                  for(int k = 0; k < moreRecords; ++k) {
                     GameCanvas.skipBytes(7);
                  }
               }

               int groupCount;
               if((groupCount = GameCanvas.readByte() & 255) > 0) {
                  for(int group = 0; group < groupCount; ++group) {
                     int entryCount;
                     if((entryCount = GameCanvas.readByte() & 255) > 0) {
                        for(int k = 0; k < entryCount; ++k) {
                           GameCanvas.skipBytes(8);
                        }
                     }
                  }
               }

               int goalCount;
               // When the goal count is zero, the goal array stays null and its count stays 0.
               if((goalCount = GameCanvas.readByte() & 255) > 0) {
                  eventGoalCounts[series][event] = goalCount;
                  eventGoals[series][event] = new int[goalCount * 3];

                  for(int goal = 0; goal < goalCount; ++goal) {
                     eventGoals[series][event][goal * 3] = (short)GameCanvas.readShort();
                     eventGoals[series][event][goal * 3 + 1] = (short)GameCanvas.readShort();
                     eventGoals[series][event][goal * 3 + 2] = (short)GameCanvas.readShort();
                  }
               }

               int triggerCount;
               if((triggerCount = GameCanvas.readByte() & 255) > 0) {
                  eventTriggerCounts[series][event] = triggerCount;
                  eventTriggers[series][event] = new int[triggerCount * 5];

                  for(int trigger = 0; trigger < triggerCount; ++trigger) {
                     eventTriggers[series][event][trigger * 5] = GameCanvas.readByte() & 255;
                     eventTriggers[series][event][trigger * 5 + 1] = (short)GameCanvas.readShort();
                     eventTriggers[series][event][trigger * 5 + 2] = (short)GameCanvas.readShort();
                     eventTriggers[series][event][trigger * 5 + 3] = (short)GameCanvas.readShort();
                     eventTriggers[series][event][trigger * 5 + 4] = 0;
                  }
               }

               int extraCount;
               if((extraCount = GameCanvas.readByte() & 255) > 0) {
                  GameCanvas.skipBytes(extraCount * 7);
               }

               int blockCount;
               if((blockCount = GameCanvas.readByte() & 255) > 0) {
                  int blockSize;
                  // This skips a one-byte length plus 13 bytes per block: 10 from (blockCount*5)
                  // << 1 and 3 from blockCount*3.
                  GameCanvas.skipBytes((blockSize = GameCanvas.readByte() & 255) + (blockCount * 5 << 1) + blockCount * 3);
               }

               int routeCount = GameCanvas.readByte() & 255;
               eventRouteCounts[series][event] = routeCount;
               eventRoutes[series][event] = new int[routeCount << 1];

               for(int r = 0; r < routeCount; ++r) {
                  eventRoutes[series][event][r << 1] = (short)GameCanvas.readShort();
                  eventRoutes[series][event][(r << 1) + 1] = (short)GameCanvas.readShort();
               }
            }
         }

         GameCanvas.closeResource();
         break;
      case 19:
         textBuffer = new StringBuffer();
         break;
      case 20:
         if(loadingImage != null) {
            loadingImage = null;
         }

         // Returning true here leaves loadingStage at 20, so later calls keep reporting that
         // loading is complete.
         return true;
      default:
         break;
      }

      ++loadingStage;
      return false;
   }

   private static void loadMenuLayer() {
      GameCanvas.openResource("/7");
      loadTileLayer(52, true);
      GameCanvas.closeResource();
   }

   private static void moveToNode(int index, boolean isForward) {
      advanceDialogPage();
      int nextNode;
      // Column 0 of a menu row is its scene, and columns 1 and up are child nodes per item. A
      // child of -1 means the item goes back up a level.
      if((nextNode = menuTree[menuNode][index + 1]) == -1) {
         popStack();
      } else {
         int scene = menuTree[nextNode][0];
         // Going forward pushes the current node and raises the depth. Otherwise the scene is
         // swapped in place with the depth unchanged, so the saved entry is overwritten by the
         // next push.
         if(isForward) {
            menuStack[menuDepth] = menuNode;
            enterScene(scene);
            menuNode = nextNode;
            ++menuDepth;
         } else {
            menuStack[menuDepth] = menuNode;
            onSceneStart(scene);
            currentScene = scene;
            sceneStep = 0;
            sceneChanged = true;
            sceneStarted = true;
            menuNode = nextNode;
         }
      }

   }

   private static void popStack() {
      // Popping at the root does nothing, so the depth never goes negative.
      if(menuDepth > 0) {
         --menuDepth;
         menuNode = menuStack[menuDepth];
         menuActive = true;
         sceneChanged = true;
         enterScene(menuTree[menuNode][0]);
      }
   }

   private static boolean handleInput(int index, int totalItems, boolean enterKey, boolean confirmKey) {
      // A confirm key returns true before the up and down keys are read, so a selection never
      // moves and confirms in the same frame.
      if(menuActive && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
         if(menuSounds && soundEnabled) {
            try {
               if(!Countdown.isPlaying(0) && currentScene != 15 && currentScene != 28) {
                  playCue(1, 2, 1, 100, 7);
               }
            } catch (Exception e) {
            }
         }

         return true;
      } else {
         if(GameCanvas.isKeyPressed(enterKey?1:3)) {
            try {
               if(!Countdown.isPlaying(0)) {
                  playCue(1, -1, 1, 100, 0);
               }
            } catch (Exception e) {
            }

            if(menuSelection[index] == 0) {
               // Moving up from the first item wraps to the last, and the scroll window moves to
               // show the final rows.
               menuSelection[index] = totalItems - 1;
               if(visibleRows > 0) {
                  scrollTop = totalItems - visibleRows;
               }
            } else {
               --menuSelection[index];
               if(visibleRows > 0 && menuSelection[index] < scrollTop) {
                  scrollTop = menuSelection[index];
               }
            }

            selectionChanged[index] = true;
         }

         if(GameCanvas.isKeyPressed(enterKey?2:4)) {
            try {
               if(!Countdown.isPlaying(0)) {
                  playCue(1, -1, 1, 100, 0);
               }
            } catch (Exception e) {
            }

            if(menuSelection[index] == totalItems - 1) {
               menuSelection[index] = 0;
               if(visibleRows > 0) {
                  scrollTop = 0;
               }
            } else {
               ++menuSelection[index];
               // Moving down keeps the selection inside the visible window by scrolling so it
               // becomes the bottom row.
               if(visibleRows > 0 && menuSelection[index] >= scrollTop + visibleRows) {
                  scrollTop = menuSelection[index] + 1 - visibleRows;
               }
            }

            selectionChanged[index] = true;
         }

         return false;
      }
   }

   private static void showDialog(int dialogId) {
      // Dialog entries are stored as pairs, and a random pair is picked. Its first value is the
      // text id.
      int choice = GameCanvas.random(0, Layout2.dialogs[dialogId].length / 2);
      dialogTextId = Layout2.dialogs[dialogId][choice << 1];
      dialogFaceId = 0;
      dialogPage = 0;
      dialogText = GameCanvas.getText(dialogTextId);
      dialogOpening = true;
      dialogTimer = 0L;
      if(currentScene == 69) {
         sprites[48].setAnimation(3, 1);
      } else {
         sprites[48].setAnimation(0, 1);
      }

      sprites[48].setLooping(true);
      playCue(1, -1, 1, 100, 7);
      // dialogFaceId was set to 0 just above, so this branch is not reached from here.
      if(dialogFaceId == -1) {
         dialogFaceId = 0;
         (new StringBuffer()).append("newDialog(").append(dialogId).append(")!!!!!has no DialogFaceID!!!!!!").toString();
      }

   }

   private static void setDialogLine(int lineId) {
      dialogFaceId = lineId;
   }

   private static void advanceDialogPage() {
      // When the last page is passed, the dialog closes: a text id of -1 makes drawDialog draw
      // nothing.
      if(dialogPage < dialogPageCount - 1) {
         ++dialogPage;
         dialogTimer = 0L;
      } else {
         dialogTextId = -1;
         dialogTimer = 0L;
         dialogText = null;
         dialogPage = 0;
      }

   }

   private static void drawDialog(boolean confirmKey, boolean cancelKey) {
      if(dialogTextId < 0) {
         ;
      } else {
         int animation = sprites[48].animation;
         int frame = sprites[48].frame;
         sprites[48].data.drawFrame(GameCanvas.graphics, animation, frame, 22, 125, 0);
         int frameId = sprites[48].data.getFrameId(animation, frame);
         int flags = sprites[48].data.frameFlags[sprites[48].data.frameStart[animation] + frame] & 255;
         int[] box = new int[4];
         sprites[48].data.getBounds(frameId, 0, box, flags);
         box[0] += 22 + sprites[48].data.getOffsetX(frameId);
         box[1] += 125 + sprites[48].data.getOffsetY(frameId);
         int clipX = GameCanvas.graphics.getClipX();
         int clipY = GameCanvas.graphics.getClipY();
         int clipWidth = GameCanvas.graphics.getClipWidth();
         int clipHeight = GameCanvas.graphics.getClipHeight();
         // Drawing is clipped to the box of the dialog frame, and the earlier clip is restored
         // afterward.
         GameCanvas.graphics.setClip(box[0], box[1], box[2], box[3]);
         fontSprites[0].setPalette(0);
         int[] textArea = new int[4];
         int textFrame;
         if(currentScene == 69) {
            textFrame = sprites[48].data.getFrameId(5, 0);
         } else {
            textFrame = sprites[48].data.getFrameId(2, 0);
         }

         sprites[48].data.getBounds(textFrame, 0, textArea, 0);
         short[] lineBreaks = fontSprites[0].data.wrapText(dialogText, textArea[2]);
         int lineHeight = fontSprites[0].data.getFontHeight() + fontSprites[0].data.getLineGap();
         int linesPerPage = textArea[3] / lineHeight;
         // This is ceiling division of the line count by lines per page: 7 lines at 3 per page
         // gives (7 - 1) / 3 + 1 = 3 pages. A line height taller than the text area makes
         // linesPerPage zero, and this divides by it.
         dialogPageCount = (lineBreaks[0] - 1) / linesPerPage + 1;
         // The last page may hold fewer lines than a full page. With 7 lines and 3 per page, page
         // 2 shows 7 - 2*3 = 1 line.
         int linesOnPage = linesPerPage > lineBreaks[0] - dialogPage * linesPerPage?lineBreaks[0] - dialogPage * linesPerPage:linesPerPage;
         short start = 0;
         // Each wrapped line takes two entries after the count in lineBreaks[0], and the odd slot
         // (2*i + 1) is that line's end offset, so the page ends at the last line it shows. For
         // example, with 3 lines per page on page 1, start is the end of line 2 and end is the end
         // of line 5.
         short end = lineBreaks[(linesOnPage - 1 << 1) + 1];
         if(dialogPage > 0) {
            start = lineBreaks[(dialogPage * linesPerPage - 1 << 1) + 1];
            end = lineBreaks[(dialogPage * linesPerPage + linesOnPage - 1 << 1) + 1];
         }

         drawTextWrapped(dialogText.substring(start, end), 0, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), box[2], 5, 3, true);
         GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         // Pages turn by themselves every 8000 time units. On the final page the timer keeps
         // running, so a cancel key can close the dialog once it passes 8000.
         if((dialogTimer += (long)GameCanvas.frameDelta) >= 8000L && dialogPage < dialogPageCount - 1) {
            ++dialogPage;
            dialogTimer = 0L;
         }

         if(dialogTimer >= 8000L && cancelKey) {
            if(currentScene == 69) {
               sprites[48].setAnimation(4, 1);
            } else {
               sprites[48].setAnimation(1, 1);
            }

            sprites[48].update();
            if(sprites[48].animationDone) {
               advanceDialogPage();
               return;
            }
         } else if(dialogOpening) {
            sprites[48].update();
            if(sprites[48].animationDone) {
               dialogOpening = false;
               if(currentScene == 69) {
                  sprites[48].setAnimation(5, -1);
                  return;
               }

               sprites[48].setAnimation(2, -1);
               return;
            }
         }

      }
   }

   private static void drawFrame() {
      if(sceneChanged) {
         if(atTitleMenu) {
            // Entering the title menu clears the first 100 selection slots, so the arrays must
            // hold at least 100 entries.
            for(int item = 0; item < 100; ++item) {
               menuSelection[item] = 0;
               selectionChanged[item] = false;
            }

            menuDepth = 0;
            menuNode = 1;
            menuActive = true;
            GameCanvas.clearKeys();
            menuSelection[menuDepth] = 0;
            menuTicks = 0;
         }

         menuOverlay = false;
         careerSelected = false;
         sceneChanged = false;
         if(backgroundImage != null) {
            backgroundImage = null;
         }

         if(sprites[56] != null) {
            unloadTileLayer(56);
         }

         if(foregroundImage != null) {
            foregroundImage = null;
         }
      }

      int[] items = DataTables.menuItems;
      // Each matching key moves the cheat sequence forward, and any other key starts it over. A
      // full sequence switches cheat mode and clears the flags.
      if(GameCanvas.isKeyPressed(Config2.cheatCode[cheatStep])) {
         (new StringBuffer()).append("CHEAT: cheat state #").append(cheatStep).toString();
         ++cheatStep;
      } else if(GameCanvas.getKeyCode() != -1) {
         cheatStep = 0;
      }

      if(cheatStep == Config2.cheatCode.length) {
         cheatStep = 0;
         cheatMode = !cheatMode;
         clearFlags();
         (new StringBuffer()).append("CHEAT: cheat mode is ").append(cheatMode?"activated":"deactivated").toString();
      }

      int[] bounds = new int[4];
      if(atTitleMenu) {
         beginOffscreen();
         setClipRect(0, 0, bufferWidth, bufferHeight);
         sprites[52].paint(GameCanvas.graphics, 2, 0, 0);
         sprites[49].paint(GameCanvas.graphics, 30, 0, 0);
         sprites[49].data.getBounds(30, 0, bounds, 0);
         fontSprites[1].setPalette(2);
         drawText(GameCanvas.getText(126), 1, bounds[0], bounds[1], 20);
         sprites[48].paint(GameCanvas.graphics, 4, 92, 137);
         drawSoftKeys((String)null, GameCanvas.getText(7));
         endOffscreen();
      }

      drawBackBuffer();
      drawItemList(items, menuSelection[menuDepth]);
      sprites[48].data.getBounds(4, 0, bounds, 0);
      fontSprites[0].setPalette(0);
      int hintId;
      if(menuNode == 1) {
         hintId = DataTables.rootHints[menuSelection[menuDepth]];
      } else {
         hintId = DataTables.subHints[menuSelection[menuDepth]];
      }

      drawTextWrapped(GameCanvas.getText(hintId), 0, 92 + bounds[0], 137 + bounds[1] + (bounds[3] >> 1), bounds[2], 5, 6, true);
      if(cheatMode) {
         drawText("Cheat mode is enabled!", 0, Config.screenWidth - 95, 5, 20);
      }

      // The first root item picks play mode 0 and the second picks mode 1. Any item then moves
      // forward into its child node.
      if(handleInput(menuDepth, items.length, true, true)) {
         switch(menuSelection[menuDepth]) {
         case 0:
            playMode = 0;
            break;
         case 1:
            playMode = 1;
            careerSelected = true;
            break;
         default:
            break;
         }

         moveToNode(menuSelection[menuDepth], true);
      }

   }

}
