public final class GameScreen extends GameCanvas {
	private static short[][] segmentData; // Map segment data (sprite, frame pairs)
	private static short[][] altSlotPairs;
	private static int[] vertexBuf = new int[12];
	private static int[] currentVals = new int[12];
	private static int[] lastVals = new int[12];
	private static int deltaX1, deltaX2, deltaY1, deltaY2, deltaU1, deltaU2, scaleRemainder, colorValue, fadeAmount;
	private static int screenX0, screenX1, screenX2, screenY0, screenY1, screenY2;
	private static int bestTime;
	private static int[] bestTimes;
	private static boolean anyCellSet = false;
	private static boolean anyLayerSet = false;
	private static boolean dirtyFlag = false;
	private static int lastIndex = 0;
	static short[] cellValues;
	private static int runCount;
	private static int runKey;
	static int maxLevel;
	private static byte flagBits;
	private static boolean initFlag;
	private static int selectedIndex;
	static int baseTime;
	private static int backdropIndex;
	static int gameSpeed;
	private static int[] bestValues;
	static Sprite[] sprites; // Main sprite array
	private static Sprite[] extraSprites; // Additional sprites
	static int[] pixelBuffer;
	private static short[][] rowCache; // Tile dimensions {w, h, ox, oy}
    // Draw-call cache: either packed sprite image data or (sprite index, frame index)
	private static int[][] columnCache;
	private static byte[][] tileFlags;
	private static int[][][] mapLayerA;
	private static int[][][] mapLayerB;
	private static byte[] tileCodes;
	private static byte[] tileBitmask;
	static int cameraX3;
	static int cameraOffset;
	static int baseX;
	static int clipRight;
	static int clipBottom;
	static int angleBase;
	static int laneStart;
	static int actionCounter;
	static int areaIndex;
	private static int fadeThreshold;
	static int fallbackValue;
	static int gearCount;
	static byte bitsPerRow;
	static int maxTurn;
	static int cellColumns;
	static int carIndex;
	static int[][][] cellTimes;
	private static int[][] lapCounts;
	static int difficulty;
	static Actor[] actors;
	static Actor player;
	private static boolean configured;

    // Preloads all possible tile/slot sprites used in the map scene
	private static void preloadTiles() {
		// Only difficulty values 16 and 17 use these tiles.
		if (difficulty != 16) {
			if (difficulty != 17) {
				return;
			}
		}
		for (int tile = 0; tile < 6; ++tile) {
			int slot = tile + 105;
			int frameIndex = tile + 0;
			int unusedSpriteIndex = 44;
			int slotCopy = slot;
			int zeroInit = 0;
			Object unusedRef = null;
			int frameCopy = frameIndex;
			int spriteIndex = 44;
			int slotIndex = slot;
			// Slots 152 and above store only a (sprite, frame) pair to draw later instead of a
			// pre-rendered image. Slots here run from 105 to 110, so they are always rendered.
			if (slot >= 152) {
				columnCache[slotIndex] = new int[2];
				columnCache[slotIndex][0] = spriteIndex;
				columnCache[slotIndex][1] = frameCopy;
			} else {
				Sprite sprite = sprites[spriteIndex];
				int paletteMode = 0;
				int[] bounds = new int[4];
				sprite.getFrameBounds(bounds, frameCopy, 0, 0, 0);
				int minX = bounds[0];
				int minY = bounds[1];
				int width = bounds[2] - bounds[0];
				int height = bounds[3] - bounds[1];
                // Render all tile layers into a single pixel buffer
				GameCanvas.freeMemory();
				int[] pixels = new int[width * height];
				byte layerCount = sprite.data.frameModuleCounts[frameCopy];
				int layerOffset = sprite.data.frameModuleOffsets[frameCopy];
				for (int layer = 0; layer < layerCount; ++layer) {
					int tileIdx = sprite.data.moduleIndices[layerOffset] & 0xFF;
					int tileX = sprite.data.moduleX[layerOffset] - minX;
					int tileY = sprite.data.moduleY[layerOffset] - minY;
					byte flags = sprite.data.moduleFlags[layerOffset];
					short tileW = sprite.data.imageWidths[tileIdx];
					short tileH = sprite.data.imageHeights[tileIdx];
					int flipX = (flags & 1) != 0 ? 1 : 0;
					int flipY = (flags & 2) != 0 ? 1 : 0;
					if (sprite.data.indexedImages != null) {
						sprite.decodeImage(tileIdx);
						paletteMode = 1;
					} else if (sprite.data.imagePixels != null) {
						if (sprite.data.imagePixels[sprite.getPalette()] != null) {
							if (sprite.data.imagePixels[sprite.getPalette()][tileIdx] != null) {
								copyPixelRows(sprite.data.imagePixels[sprite.getPalette()][tileIdx], pixelBuffer, 0, tileW, 0, 0, tileW, tileH);
								paletteMode = 0;
							}
						}
					}
					int srcPos = 0;
					int row;
					short rowEnd;
					int rowStep;
					if (flipY != 0) {
						row = tileH - 1;
						rowEnd = -1;
						rowStep = -1;
					} else {
						row = 0;
						rowEnd = tileH;
						rowStep = 1;
					}
					// Flipping in Y changes the destination row order only. Source pixels are
					// always read forward, one tile row after another.
					for (; row != rowEnd; row += rowStep) {
						int dstPos = (tileY + row) * width + tileX;
						if (flipX == 0) {
							int pixelsLeft = tileW;
							while (true) {
								int remaining = pixelsLeft;
								pixelsLeft = remaining - 1;
								if (remaining <= 0) {
									break;
								}
								if (paletteMode != 0) {
									// Palette-decoded pixels count as transparent when their red
									// and blue bytes are both zero. Direct pixels use alpha
									// instead.
									if ((pixelBuffer[srcPos] & 0xFF00FF) != 0) {
										pixels[dstPos] = pixelBuffer[srcPos];
									}
								} else if ((pixelBuffer[srcPos] & 0xFF000000) != 0) {
									pixels[dstPos] = pixelBuffer[srcPos];
								}
								++srcPos;
								++dstPos;
							}
						} else {
							// For a mirrored row, start at the row's last source pixel and read
							// backwards. After the loop, srcPos points at the start of the next
							// row.
							srcPos += tileW - 1;
							for (int col = 0; col < tileW; ++col) {
								if (paletteMode != 0) {
									if ((pixelBuffer[srcPos - col] & 0xFF00FF) != 0) {
										pixels[dstPos] = pixelBuffer[srcPos - col];
									}
								} else if ((pixelBuffer[srcPos - col] & 0xFF000000) != 0) {
									pixels[dstPos] = pixelBuffer[srcPos - col];
								}
								++dstPos;
							}
							++srcPos;
						}
					}
					++layerOffset;
				}
				// Palette images keep only the low byte of each pixel as an index, plus a per-slot
				// copy of every palette of the sprite. Direct images store the ARGB pixels in
				// columnCache.
				if (paletteMode != 0) {
					tileFlags[slotIndex] = new byte[pixels.length];
					for (int px = 0; px < pixels.length; ++px) {
						tileFlags[slotIndex][px] = (byte) pixels[px];
					}
					for (int layerIdx = 0; layerIdx < sprite.data.paletteCount; ++layerIdx) {
						int useAltBank = 0;
						int layerTarget = layerIdx;
						int targetSprite = spriteIndex;
						int targetSlot = slotIndex;
						Sprite source;
						if (useAltBank != 0) {
							source = extraSprites[targetSprite];
						} else {
							source = sprites[targetSprite];
						}
						tileCodes[targetSlot] = (byte) targetSprite;
						if (useAltBank != 0) {
							tileBitmask[targetSlot >> 3] |= 1 << (targetSlot & 7);
						} else {
							tileBitmask[targetSlot >> 3] &= ~(1 << (targetSlot & 7));
						}
						// Palette tables are created lazily per sprite and per palette, so a
						// palette already copied for a sprite is never replaced.
						if ((useAltBank == 0 && mapLayerA[targetSprite] == null) || (useAltBank != 0 && mapLayerB[targetSprite] == null)) {
							if (useAltBank != 0) {
								mapLayerB[targetSprite] = new int[source.data.paletteCount][];
							} else {
								mapLayerA[targetSprite] = new int[source.data.paletteCount][];
							}
						}
						if ((useAltBank == 0 && mapLayerA[targetSprite][layerTarget] == null) || (useAltBank != 0 && mapLayerB[targetSprite][layerTarget] == null)) {
							if (useAltBank != 0) {
								mapLayerB[targetSprite][layerTarget] = new int[source.data.palettes[layerTarget].length];
								System.arraycopy(source.data.palettes[layerTarget], 0, mapLayerB[targetSprite][layerTarget], 0, source.data.palettes[layerTarget].length);
							} else {
								mapLayerA[targetSprite][layerTarget] = new int[source.data.palettes[layerTarget].length];
								System.arraycopy(source.data.palettes[layerTarget], 0, mapLayerA[targetSprite][layerTarget], 0, source.data.palettes[layerTarget].length);
							}
						}
					}
				} else {
					columnCache[slotIndex] = pixels;
				}
				// The {w, h, ox, oy} entry lets the cached image be placed back at the frame's
				// original offset.
				rowCache[slotIndex] = new short[4];
				rowCache[slotIndex][0] = (short) width;
				rowCache[slotIndex][1] = (short) height;
				rowCache[slotIndex][2] = (short) minX;
				rowCache[slotIndex][3] = (short) minY;
			}
		}
	}

    // Creates the actors for the current area; the last one is the player
	private static void buildCars() {
		GameCanvas.loadResource("/2");
		int length;
		int lastActor = (length = actors.length) - 1;
		for (int index = 0; index < length; ++index) {
			if (index < lastActor) {
				// Each opponent takes two entries in the table, and the even one selects the actor
				// kind. Kind 3 and unlisted kinds fall back to the default actor.
				switch (cellTimes[areaIndex][carIndex][index << 1]) {
					case 1:
						actors[index] = new Actor(5);
						break;
					case 2:
						actors[index] = new Actor(6);
						break;
					case 4:
						actors[index] = new Actor(8);
						break;
					case 5:
						actors[index] = new Actor(9);
						break;
					case 6:
						actors[index] = new Actor(10);
						break;
					case 7:
						actors[index] = new Actor(11);
						break;
					case 8:
						actors[index] = new Actor(12);
						break;
					case 9:
						actors[index] = new Actor(13);
						break;
					case 10:
						actors[index] = new Actor(14);
						break;
					case 11:
						actors[index] = new Actor(15);
						break;
					case 12:
						actors[index] = new Actor(16);
						break;
					default:
						actors[index] = new Actor();
						break;
				}
				actors[index].setup(index);
			} else {
				// The last slot reuses the actor created by allocateCars, so that must run first.
				actors[index].controlType = 0;
				loadCarData(DataTables.carTable[selectedIndex][2], actors[index]);
				player = actors[index];
			}
			actors[index].index = index;
		}
	}

	private static void allocateCars() {
		int count = 1;
		// A zero lap count still yields one actor, which becomes the player alone.
		if (lapCounts[areaIndex][carIndex] != 0) {
			count = lapCounts[areaIndex][carIndex] + 1;
		}
		actors = new Actor[count];
		for (int i = 0; i < count; ++i) {
			actors[i] = new Actor();
		}
	}

    // Reloads the segment sprites and rebuilds their cached slot images
	private static void flushSlotTiles() {
		short altSprite = -1;
		short altFrame = -1;
		int unused = 0;
		if (segmentData == null) {
			return;
		}
		for (int i = 0; i < segmentData.length; ++i) {
			if (segmentData[i] != null) {
				short trackSprite = segmentData[i][0];
				short trackFrame = segmentData[i][1];
				// altSprite and altFrame carry over from an earlier segment when this segment has
				// no alt pair.
				if (altSlotPairs[i] != null) {
					altSprite = altSlotPairs[i][0];
					altFrame = altSlotPairs[i][1];
				}
				// The track sprite is always dropped and loaded again, so every call re-reads it
				// from the resource.
				if (sprites[trackSprite] != null) {
					sprites[trackSprite] = null;
				}
				if (sprites[trackSprite] == null) {
					loadTileLayer(trackSprite, false);
				}
				if (altSprite >= 0) {
					if (sprites[altSprite] == null) {
						loadTileLayer(altSprite, false);
					}
					int count = sprites[altSprite].prepareFrame(altFrame, 0);
					// Alt images occupy the slots after all track slots: 152 + segment count + i.
					cacheScaledSprite(152 + segmentData.length + i, altSprite, count, -1, -1, 1);
					sprites[altSprite].releaseImages();
				}
				cacheScaledSprite(i + 152, trackSprite, sprites[trackSprite].prepareFrame(trackFrame, 0), -1, -1, 1);
				sprites[trackSprite].releaseImages();
			}
		}
		GameCanvas.freeMemory();
	}

    // Transforms and renders a 3D triangle with perspective projection, clipping it at depth 100 and applying color changes.
	private static void applyTransform(int[] coords, boolean fit) {
		int x1 = coords[0];
		int x2 = coords[3];
		int x3 = coords[6];
		int y1 = coords[1];
		int y2 = coords[4];
		int y3 = coords[7];
		int u1 = coords[2];
		int u2 = coords[5];
		int u3 = coords[8];
		if (fit) {
			int low1 = y1 < 100 ? 1 : 0;
			int low2 = y2 < 100 ? 1 : 0;
			int low3 = y3 < 100 ? 1 : 0;
			// When two vertices lie in front of depth 100, both are slid along their edges to the
			// third vertex so they land exactly on y = 100. The triangle stays a triangle. If all
			// three are below 100, this first branch still runs, and deltaY can be zero.
			if ((low1 != 0) && (low2 != 0)) {
				deltaX1 = x1 - x3;
				deltaX2 = x2 - x3;
				deltaY1 = y1 - y3;
				deltaY2 = y2 - y3;
				deltaU1 = u1 - u3;
				deltaU2 = u2 - u3;
				scaleRemainder = 100 - y3;
				// This is fixed-point interpolation: the slope (dx<<shift)/dy is scaled by the
				// depth still needed to reach 100, then shifted back down.
				x1 = x3 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				x2 = x3 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				u1 = u3 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				u2 = u3 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				y1 = 100;
				y2 = 100;
			} else if ((low2 != 0) && (low3 != 0)) {
				deltaX1 = x2 - x1;
				deltaX2 = x3 - x1;
				deltaY1 = y2 - y1;
				deltaY2 = y3 - y1;
				deltaU1 = u2 - u1;
				deltaU2 = u3 - u1;
				scaleRemainder = 100 - y1;
				x2 = x1 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				x3 = x1 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				u2 = u1 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				u3 = u1 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				y2 = 100;
				y3 = 100;
			} else if ((low1 != 0) && (low3 != 0)) {
				deltaX1 = x1 - x2;
				deltaX2 = x3 - x2;
				deltaY1 = y1 - y2;
				deltaY2 = y3 - y2;
				deltaU1 = u1 - u2;
				deltaU2 = u3 - u2;
				scaleRemainder = 100 - y2;
				x1 = x2 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				x3 = x2 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				u1 = u2 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				u3 = u2 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				y1 = 100;
				y3 = 100;
			} else if (low1 != 0) {
				deltaX1 = x2 - x1;
				deltaX2 = x3 - x1;
				deltaY1 = y2 - y1;
				deltaY2 = y3 - y1;
				deltaU1 = u2 - u1;
				deltaU2 = u3 - u1;
				scaleRemainder = 100 - y1;
				vertexBuf[0] = x1 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[3] = x1 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[6] = x3;
				vertexBuf[2] = u1 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[5] = u1 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[8] = u3;
				vertexBuf[1] = 100;
				vertexBuf[4] = 100;
				vertexBuf[7] = y3;
				vertexBuf[9] = coords[9];
				x1 = vertexBuf[0];
				y1 = vertexBuf[1];
				u1 = vertexBuf[2];
				// The recursion writes lastVals, so the cached projections that follow compare
				// against the sub-triangle.
				applyTransform(vertexBuf, false);
			} else if (low2 != 0) {
				deltaX1 = x1 - x2;
				deltaX2 = x3 - x2;
				deltaY1 = y1 - y2;
				deltaY2 = y3 - y2;
				deltaU1 = u1 - u2;
				deltaU2 = u3 - u2;
				scaleRemainder = 100 - y2;
				vertexBuf[0] = x2 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[3] = x2 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[6] = x3;
				vertexBuf[2] = u2 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[5] = u2 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[8] = u3;
				vertexBuf[1] = 100;
				vertexBuf[4] = 100;
				vertexBuf[7] = y3;
				vertexBuf[9] = coords[9];
				x2 = vertexBuf[0];
				y2 = vertexBuf[1];
				u2 = vertexBuf[2];
				applyTransform(vertexBuf, false);
			} else if (low3 != 0) {
				deltaX1 = x1 - x3;
				deltaX2 = x2 - x3;
				deltaY1 = y1 - y3;
				deltaY2 = y2 - y3;
				deltaU1 = u1 - u3;
				deltaU2 = u2 - u3;
				scaleRemainder = 100 - y3;
				vertexBuf[0] = x3 + ((deltaX1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[3] = x3 + ((deltaX2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[6] = x2;
				vertexBuf[2] = u3 + ((deltaU1 << Config.fixedShift) / deltaY1 * scaleRemainder >> Config.fixedShift);
				vertexBuf[5] = u3 + ((deltaU2 << Config.fixedShift) / deltaY2 * scaleRemainder >> Config.fixedShift);
				vertexBuf[8] = u2;
				vertexBuf[1] = 100;
				vertexBuf[4] = 100;
				vertexBuf[7] = y2;
				vertexBuf[9] = coords[9];
				x3 = vertexBuf[0];
				y3 = vertexBuf[1];
				u3 = vertexBuf[2];
				applyTransform(vertexBuf, false);
			}
		}
		// The fade is recomputed only when slot 11 changes, so fadeAmount keeps its last value
		// while that slot stays the same.
		if (currentVals[11] != lastVals[11]) {
			if (currentVals[11] > fadeThreshold) {
				// This maps depth above fadeThreshold onto 0..256. For example, with a threshold
				// of 5120 and a depth of 6144, (1024<<8)/2048 = 128. A threshold of 7168 would
				// divide by zero.
				fadeAmount = (currentVals[11] - fadeThreshold << 8) / (7168 - fadeThreshold);
			} else {
				fadeAmount = 0;
			}
			lastVals[11] = currentVals[11];
		}
		// The color is set again whenever a fade is active, even if the color value itself did not
		// change.
		if (currentVals[9] != lastVals[9] || fadeAmount != 0) {
			colorValue = currentVals[9];
			GameCanvas.graphics.setColor(colorValue);
		}
		// Each projection is redone only when its inputs differ from the previous triangle's
		// cached vertex. Otherwise the screen coordinate from the previous call is reused, so
		// lastVals must stay in step with screenX0..screenY2.
		if (x1 != lastVals[0] || y1 != lastVals[1]) {
			// Perspective divide by depth y. The clipping above keeps y at 100 or more when fit is
			// true; with fit false the caller must guarantee y is nonzero.
			screenX0 = Config2.centerX + x1 * cameraX3 / y1;
		}
		if (u1 != lastVals[2] || y1 != lastVals[1]) {
			screenY0 = actionCounter - u1 * cameraX3 / y1;
		}
		if (x2 != lastVals[3] || y2 != lastVals[4]) {
			screenX1 = Config2.centerX + x2 * cameraX3 / y2;
		}
		if (u2 != lastVals[5] || y2 != lastVals[4]) {
			screenY1 = actionCounter - u2 * cameraX3 / y2;
		}
		if (x3 != lastVals[6] || y3 != lastVals[7]) {
			screenX2 = Config2.centerX + x3 * cameraX3 / y3;
		}
		if (u3 != lastVals[8] || y3 != lastVals[7]) {
			screenY2 = actionCounter - u3 * cameraX3 / y3;
		}
		fillTriangleClamped(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
		// Only the first 10 coordinates are cached, then slots 9 and 10 are overwritten from
		// currentVals. The order matters.
		System.arraycopy(coords, 0, lastVals, 0, 10);
		lastVals[9] = currentVals[9];
		lastVals[10] = currentVals[10];
	}

	private static void clearFlags() {
		for (int index = 0; index < 4; ++index) {
			int shift = index;
			// Each cell uses two bits of bestTime: bit 2 means set and bit 1 means marked. Cell 2,
			// for example, uses mask 0x30.
			bestTime &= ~(2 << (shift << 1));
			bestTime &= ~(1 << (shift << 1));
		}
		// Cell 0 ends up set but unmarked after clearing, and the second call returns early.
		setCell(0, false);
		setCell(0, false);
	}

	private static void setAllCells() {
		for (int cell = 0; cell < 4; ++cell) {
			setCell(cell, true);
		}
	}

	private static void setCell(int cell, boolean mark) {
		// A cell is written only once. Later calls, including ones with mark true, leave it
		// unchanged.
		if (isCellSet(cell)) {
			return;
		}
		bestTime |= 2 << (cell << 1);
		if (mark) {
			anyLayerSet = true;
			bestTime |= 1 << (cell << 1);
		}
		for (int i = 0; i < 1; ++i) {
			setFlag(cell, 0, mark);
		}
	}

	private static boolean isCellSet(int cell) {
		if ((bestTime & 2 << (cell << 1)) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isRowComplete(int row) {
		for (int i = DataTables.columnCount - 1; i >= 0; --i) {
			if (!isLocked(row, i)) {
				return false;
			}
		}
		return true;
	}

	private static boolean allRowsComplete() {
		for (int row = 3; row >= 0; --row) {
			if (!isRowComplete(row)) {
				return false;
			}
		}
		return true;
	}

	private static void setFlag(int row, int col, boolean mark) {
		if (hasFlag(row, col)) {
			return;
		}
		// Each column uses three bits in bestTimes[row]: 2 means set, 1 means marked, 4 means
		// locked. Column 3 therefore occupies bits 9 to 11.
		bestTimes[row] |= 2 << col * 3;
		if (mark) {
			anyCellSet = true;
			bestTimes[row] |= 1 << col * 3;
		}
	}

	private static boolean hasFlag(int row, int col) {
		if ((bestTimes[row] & 2 << col * 3) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isLocked(int row, int col) {
		if ((bestTimes[row] & 4 << col * 3) != 0) {
			return true;
		}
		return false;
	}

	private static void lockFlag(int row, int col) {
		bestTimes[row] |= 4 << col * 3;
	}

	private static void lockAll() {
		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				lockFlag(row, col);
			}
		}
	}

	private static void advanceTo(int index) {
		// The index is stored shifted by one, and only bits 1 to 4 can be set this way.
		if (++index < 5) {
			if ((flagBits & 1 << index) == 0) {
				flagBits |= 1 << index;
				dirtyFlag = true;
			}
			lastIndex = index;
		}
	}

	private static boolean isTriggered(int index) {
		if ((flagBits & 1 << index) != 0) {
			return true;
		}
		return false;
	}

	private static void initState() {
		clearFlags();
		if ((backdropIndex = GameCanvas.defaultOptionIndex()) >= Config2.backdrops.length) {
			backdropIndex = 0;
		}
		configured = true;
		initFlag = true;
		saveState();
	}

	private static void saveState() {
		byte[] state;
		(state = new byte[90])[1] = (byte) backdropIndex;
		state[2] = 0;
		state[3] = (byte) (configured ? 1 : 0);
		state[4] = (byte) (initFlag ? 1 : 0);
		byte[] buf = new byte[4];
		int offset = 5;
		writeInt(buf, bestTime);
		System.arraycopy(buf, 0, state, 5, 4);
		for (int i = 0; i < 4; ++i) {
			offset += 4;
			writeInt(buf, bestTimes[i]);
			System.arraycopy(buf, 0, state, offset, 4);
		}
		state[25] = flagBits;
		int pos = 26;
		for (int i = 0; i < 16; ++i) {
			writeInt(buf, bestValues[i]);
			System.arraycopy(buf, 0, state, pos, 4);
			pos += 4;
		}
		GameCanvas.saveRecord("TopGear", state);
	}

	private static void resetState() {
		bestTime = 0;
		for (int i = 0; i < 4; ++i) {
			bestTimes[i] = 0;
		}
		flagBits = 0;
		for (int i = 0; i < 16; ++i) {
			bestValues[i] = 0;
		}
		clearFlags();
		for (int i = 0; i < 1; ++i) {
			// After a reset, bit 0 of flagBits is always on.
			flagBits |= 1;
		}
		saveState();
	}

	private static int readInt(byte[] bytes) {
		int unusedInit = 0;
		int value;
		// Big-endian: bytes 00 00 01 02 read as 258.
		return value = (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
	}

	private static void writeInt(byte[] bytes, int value) {
		bytes[0] = (byte) (0xFF & value >> 24);
		bytes[1] = (byte) (0xFF & value >> 16);
		bytes[2] = (byte) (0xFF & value >> 8);
		bytes[3] = (byte) (0xFF & value);
	}

	/**
	 * Allocates the cell values array based on max levels and column count.
	 */
	private static void allocCells() {
		cellValues = new short[cellColumns * maxLevel];
		runCount = 0;
		runKey = 0;
	}

	/**
	 * Frees the cell values array.
	 */
	private static void freeCells() {
		cellValues = null;
		runCount = 0;
		runKey = 0;
	}

	/**
	 * Adds a sample to the running average for the specified level and column key.
	 * Automatically resets the run if the key changes.
	 * Ignores invalid levels.
	 *
	 * @param level Level (1-based, as used externally)
	 * @param key Column key
	 * @param value Value to add to the running total
	 */
	static void addSample(int level, int key, int value) {
		if (level < 1 || level > maxLevel) {
			return;
		}

		// Levels arrive 1-based and are stored 0-based, so level 1 maps to row 0. Out-of-range
		// levels were already dropped above.
		level--;

		if (key == runKey) {
			// With cellColumns 4, level 2 and key 3, the flat index is (2-1)*4+3 = 7. The short
			// total can wrap after many large samples.
			cellValues[level * cellColumns + key] += value;
			runCount++;
		} else {
			if (runCount > 1) {
				// When the key changes, only the previous run's cell is turned into an average.
				// The division uses the current level, not the level the previous run was recorded
				// at, so a run must end at the same level it began at. A run that is still open
				// stays a raw sum.
				cellValues[level * cellColumns + runKey] /= runCount;
			}

			cellValues[level * cellColumns + key] += value;

			// Reset running state
			runCount = 1;
			runKey = key;
		}
	}

}
