import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private static short[][] objectTypeParams;
    private static int[] objectTypeHeights;
    private static Sprite[] roadObjects;
    private static byte[] roadObjectTypes;
    private static int[] roadObjectLaps;
    private static short[] segmentCells;
    private static byte[] cellMarks;
    private static short[] modelShapeCounts;
    private static short[][][] modelShapes;
    private static byte[] sceneryModels;
    private static byte[] sceneryOffsets;
    private static int[] polygonBuffer = new int[12];
    private static int[] polygonAttributes = new int[12];
    static short[] racingLine;
    static int lapCount;
    static int selectedTrack;
    private static int elapsedFrames;
    static int selectedCar;
    private static int signIndex;
    private static int signTimer;
    static boolean hideSpeedLines;
    static Sprite[] backgroundLayers;
    static int focalLength;
    static int cameraHeading;
    private static int cameraPitch;
    private static int cameraSegment;
    private static int cameraZ;
    private static int cameraX;
    private static int cameraLift;
    static int horizonY;
    private static int fogColor;
    private static int sideFogColor;
    private static int fogStart;
    private static Image[][] roadImages;
    static int roadWidthUnit;
    private static int speedLineColorA;
    private static int speedLineColorB;
    static int segmentCount;
    private static int cellsPerSegment;
    static int[] segmentCurves;
    static int[] segmentPitches;
    static int[][][] trackLayout;
    static int gameMode;
    static int raceState;
    private static int[] sideWidths;
    private static int[][] sideColors;
    private static byte[] sideFlags;
    static int[] roadStyles;
    static byte[] segmentRoadStyles;
    private static int[] textureInfo;
    private static byte[] segmentTextures;
    private static byte[] segmentFlags;
    static int[] rowHeadings;
    static int[] rowSegments;
    static int[] rowX;
    static int[] rowZ;
    static int[] rowY;
    static int[] rowDirX;
    static int[] rowDirZ;
    static int[] rowDirY;
    private static int[] rowScales;
    private static int[] rowClipBottoms;
    private static int[] rowClipLefts;
    private static int[] rowClipWidths;
    private static short[] rowActorCounts;
    private static Actor[][] rowActors;
    private static int currentClipBottom;
    private static int[] rowInverseDepths;
    private static int[] rowLeftLimits;
    private static int[] rowRightLimits;
    private static int[] rowScreenX;
    private static int[] rowScreenY;
    private static int[] rowScreenWidths;
    private static int backgroundIndex;
    private static int backgroundAnimation;
    private static int backgroundX;
    private static int backgroundY;
    private static int backgroundHeight;
    private static int backgroundWidth;
    private static int skyColor;
    static Actor[] actors;
    static Actor player;
    private static int[][] speedLines;
    private static int speedLineShift;
    static int animationTick;
    static int viewWidth;
    static int viewHeight;
    private static int roadClipWidth;
    private static int roadClipHeight;
    static int roadClipBottom;
    static int roadClipTop;
    static int roadClipLeft;
    private static int leaderGap;
    private static int cameraY;
    private static int scrollPhase;
    private static int viewOffsetX;

    /**
     * Projects the next seven road rows, then draws the background, the road surface with its edges,
     * the scenery and road objects, the actors and finally the speed lines.
     */
    private static void renderTrack() {
        int nextWidth = 0;
        int nextX = 0;
        int nextZ = 0;
        int nextY = 0;
        int segment = cameraSegment;
        int heading = cameraHeading;
        int pitch = segmentPitches[segment] - cameraPitch;
        int worldX = -cameraX;
        int worldZ = -cameraZ;
        int startY = -cameraY;
        // Vertical offset of the player within the current segment, from its progress along the
        // segment's slope relative to the camera pitch.
        int climb = GameCanvas.fromFixed(player.progress * GameCanvas.sin(segmentPitches[player.segment] - cameraPitch));
        if (player.segment != cameraSegment) {
            climb += GameCanvas.fromFixed(GameCanvas.sin(pitch) << 10);
        }
        if (gameMode == 1 && !player.isIdle()) {
            int lift = player.lift;
        }
        // World height of the first row relative to the camera, after the player's climb and the
        // camera lift have been taken off.
        int worldY = startY - (climb + cameraLift);
        int dirZ = 0;
        int row;
        // Rows 0 to 6 each cover one segment. Every row's start is recorded, and the next
        // segment's half-width is carried forward so each segment's width is looked up only once.
        for (row = 0; row < 7; row++) {
            int width;
            if (nextWidth != 0) {
                width = nextWidth;
            } else {
                width = segmentHalfWidth(segment);
            }
            int following;
            // The track is a loop, so the segment after the last one is segment 0.
            if ((following = segment + 1) >= segmentCount) {
                following = 0;
            }
            nextWidth = segmentHalfWidth(following);
            int fullWidth = width << 1;
            rowActorCounts[row] = 0;
            int dirX = -GameCanvas.sin(heading);
            rowHeadings[row] = heading;
            dirZ = GameCanvas.cos(pitch);
            int dirY = GameCanvas.sin(pitch);
            rowSegments[row] = segment;
            rowX[row] = worldX;
            rowZ[row] = worldZ;
            rowY[row] = worldY;
            rowDirX[row] = dirX;
            rowDirZ[row] = dirZ;
            rowDirY[row] = dirY;
            int nearX = worldX - width;
            int nearZ = worldZ;
            int nearY = worldY;
            worldX += scaleStep(dirX, Config.fixedShift, 10);
            worldZ += scaleStep(dirZ, Config.fixedShift, 10);
            worldY += scaleStep(dirY, Config.fixedShift, 10);
            nextX = worldX - nextWidth;
            nextZ = worldZ;
            nextY = worldY;
            rowScreenWidths[row] = 0;
            rowScales[row] = 0;
            if (nextZ >= 1000) {
                // clip the near edge of the row against the near plane
                if (nearZ < 1000) {
                    // Linear interpolation along the row toward its far end until z reaches the
                    // near plane at 1000. For example, nearZ 500, nextZ 1500 moves half way, so
                    // nearX becomes the midpoint of nearX and nextX and fullWidth the midpoint of
                    // the two widths.
                    nearX = (nextX - nearX) * (1000 - nearZ) / (nextZ - nearZ) + nearX;
                    nearY = (nextY - nearY) * (1000 - nearZ) / (nextZ - nearZ) + nearY;
                    fullWidth = ((nextWidth << 1) - fullWidth) * (1000 - nearZ) / (nextZ - nearZ) + fullWidth;
                    nearZ = 1000;
                }
                // Perspective scale in fixed point. nearZ is at least 1000 here, so the division
                // cannot be by zero.
                int scale = GameCanvas.toFixed(focalLength) / nearZ;
                int screenY = horizonY - GameCanvas.fromFixed(nearY * scale);
                int screenX = Config2.centerX + GameCanvas.fromFixed(nearX * scale);
                int screenWidth = GameCanvas.fromFixed(fullWidth * scale);
                // Rounds screenY up to an even line, because the road is drawn in 2-pixel-tall
                // strips. For example, 101 becomes 102 and 100 stays 100.
                int evenY = screenY + 1 & ~1;
                // Very distant rows are widened to a minimum of 22 pixels and kept centred. For
                // example, width 10 shifts x by (10 - 22) >> 1 = -6.
                if (screenWidth < 22) {
                    screenX += screenWidth - 22 >> 1;
                    screenWidth = 22;
                } else if (screenWidth > 518) {
                    int excess = screenWidth - 518;
                    screenX += (excess >> 1) + excess * cameraX / fullWidth;
                    screenWidth = 518;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = evenY;
                rowScreenWidths[row] = screenWidth;
            }
            // The scale for actors and scenery uses a looser near limit of 100, so rows closer
            // than the road's near plane still get a scale.
            if (nextZ >= 100) {
                int depth;
                // The depth of the row's start is recovered by undoing this row's step. Zero is
                // forced to 1 so the inverse-depth division cannot fault.
                if ((depth = worldZ - scaleStep(dirZ, Config.fixedShift, 10)) == 0) {
                    depth = 1;
                }
                rowInverseDepths[row] = Math.abs(GameCanvas.toFixed(focalLength) / depth);
                // The inverse depth above keeps the raw depth, but the sprite scale clamps depth
                // to 100 so a nearby row cannot produce a huge scale.
                if (depth < 100) {
                    depth = 100;
                }
                int scale = GameCanvas.toFixed(focalLength) / depth;
                rowScales[row] = scale;
            }
            segment = following;
            heading += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        // Row 7 is the far end of the last stepped row. It is zeroed first, so it only counts as
        // visible when it is in front of the camera.
        rowScreenWidths[row] = 0;
        rowScales[row] = 0;
        // dirZ > 0 excludes the case where the road ahead turns back toward the camera, which
        // would project behind the viewer.
        if (nextZ >= 100 && dirZ > 0) {
            int scale = GameCanvas.toFixed(focalLength) / nextZ;
            int screenY = horizonY - GameCanvas.fromFixed(nextY * scale);
            int screenX = Config2.centerX + GameCanvas.fromFixed(nextX * scale);
            int screenWidth = GameCanvas.fromFixed(nextWidth * scale << 1);
            int evenY = screenY + 1 & ~1;
            rowX[row] = worldX;
            rowZ[row] = worldZ;
            rowY[row] = worldY;
            if (screenWidth < 22) {
                screenX += screenWidth - 22 >> 1;
                screenWidth = 22;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = evenY;
            rowScreenWidths[row] = screenWidth;
            rowScales[row] = scale;
        }
        resetClip();
        // The sky and background are drawn only when the horizon row still has clip width left.
        // Row 7 holds the values left from the previous frame's road pass, which refills them at
        // the end.
        if (rowClipWidths[7] > 0) {
            setViewClip(0, 0, Config.screenWidth, Config.screenHeight);
            GameCanvas.graphics.setColor(skyColor);
            fillArea(roadClipLeft - viewOffsetX, 47, roadClipWidth, rowScreenY[7] - 47);
            setViewClip(rowClipLefts[7], roadClipTop, rowClipWidths[7], roadClipHeight);
            int groundTop;
            // The ground band runs from the bottom of the background image down to the horizon
            // row. When the image already reaches the horizon, no fog band is filled.
            if ((groundTop = backgroundY + backgroundHeight) < rowScreenY[7]) {
                groundTop = rowScreenY[7];
            }
            backgroundLayers[backgroundIndex].resetAnimation(0);
            int frames = backgroundLayers[backgroundIndex].frameCount(backgroundAnimation);
            // The background repeats horizontally. When the scroll position passes two widths
            // either way, the main copy is moved a further two widths in that direction, and a
            // second copy fills the gap on the open side.
            if (backgroundX > backgroundWidth << 1) {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX + (backgroundWidth << 1), backgroundY, 0);
            } else if (backgroundX < -(backgroundWidth << 1)) {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX - (backgroundWidth << 1), backgroundY, 0);
            } else {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX, backgroundY, 0);
            }
            if (backgroundX > 0) {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX - backgroundWidth, backgroundY, 0);
            } else if (backgroundX < 0) {
                backgroundLayers[backgroundIndex].drawFrame(GameCanvas.graphics, backgroundAnimation, animationTick % frames,
                        backgroundX + backgroundWidth, backgroundY, 0);
            }
            if (groundTop < rowScreenY[7]) {
                GameCanvas.graphics.setColor(fogColor);
                fillArea(0 - viewOffsetX, groundTop, roadClipWidth, rowScreenY[7] - groundTop + 1);
            }
        }
        int leftEdge = 0;
        int rightEdge = 0;
        int edgesReady = 0;
        int hasLeftEdge = 0;
        int hasRightEdge = 0;
        int drawSegment = cameraSegment;
        currentClipBottom = roadClipBottom;
        int clipBottom = roadClipBottom;
        int clipLeft = roadClipLeft - viewOffsetX;
        int clipWidth = roadClipWidth;
        int phaseWidth = 0;
        int tileWidth = 0;
        Image[] sideImages = null;
        // The scroll phase advances 10 units per frame and wraps once it reaches the width of the
        // first drawn row, so it stays within one road width.
        scrollPhase += 10;
        for (int r = 0; r < 7; r++) {
            // A strip is drawn only when both of its ends are projected. A zero width marks a row
            // that failed the near-plane test.
            if (rowScreenWidths[r] != 0 && rowScreenWidths[r + 1] != 0) {
                rowClipBottoms[r] = clipBottom;
                rowClipLefts[r] = clipLeft;
                rowClipWidths[r] = clipWidth;
                int nearX = rowScreenX[r];
                int nearY = rowScreenY[r];
                int nearWidth = rowScreenWidths[r];
                int farX = rowScreenX[r + 1];
                int farY = rowScreenY[r + 1];
                int farWidth = rowScreenWidths[r + 1];
                int nearLeft = nearX;
                int farLeft = farX;
                int nearSpan = nearWidth;
                int farSpan = farWidth;
                rowLeftLimits[r] = -roadWidthUnit;
                rowRightLimits[r] = roadWidthUnit;
                if (nearY >= roadClipTop && farY <= roadClipBottom) {
                    int leftDrawn = 0;
                    int rightDrawn = 0;
                    int depth;
                    int fog;
                    // Fog weight runs from 0 to 256, rising linearly from fogStart to the far
                    // limit of 7168. For example, with fogStart 3000 a depth of 5084 gives (2084
                    // << 8) / 4168 = 128, a half blend.
                    if ((depth = rowZ[r]) > fogStart) {
                        fog = (depth - fogStart << 8) / (7168 - fogStart);
                    } else {
                        fog = 0;
                    }
                    int clipRight = clipLeft + clipWidth;
                    if (nearY >= farY && nearY >= farY) {
                        // clipBottom shrinks to the highest far edge seen so far, so a hill crest
                        // hides the rows drawn behind it.
                        if (farY < clipBottom) {
                            clipBottom = farY;
                        }
                        int scanY = nearY;
                        // Scanning starts two lines above the bottom already covered by nearer
                        // strips, so strips do not overdraw each other.
                        if (nearY >= currentClipBottom) {
                            scanY = currentClipBottom - 2;
                        } else if (scanY >= roadClipBottom) {
                            scanY = roadClipBottom - 2;
                        }
                        if (farY < roadClipTop) {
                            farY = roadClipTop;
                        }
                        if (scanY >= farY && clipWidth > 0) {
                            int texture = textureInfo[segmentTextures[drawSegment] * 3];
                            int sameTexture = 0;
                            int groundColor = roadStyles[segmentRoadStyles[drawSegment] << 2];
                            int groundAlt = roadStyles[(segmentRoadStyles[drawSegment] << 2) + 1];
                            int groundTextured;
                            // 0xFFFF00FF marks a textured ground whose image set index follows
                            if (groundColor == -65281) {
                                groundTextured = 1;
                                sideImages = roadImages[groundAlt];
                                if (groundAlt == texture) {
                                    sameTexture = 1;
                                }
                            } else {
                                groundTextured = 0;
                                // Untextured ground alternates colours on even and odd segments to
                                // give the stripes.
                                if ((drawSegment & 1) == 0) {
                                    groundColor = groundAlt;
                                }
                                groundColor = blendColor(fogColor, groundColor, fog);
                            }
                            // Edge strips are drawn only when the top two flag bits equal 01. The
                            // low four bits select the side style.
                            if ((segmentFlags[drawSegment] & 0xc0) == 64) {
                                int side = segmentFlags[drawSegment] & 0xf;
                                int edgeColor;
                                // 0xFF00FF marks a transparent edge colour
                                if (((edgeColor = sideColors[side][drawSegment & 1]) & 0xffffff) != 16711935) {
                                    edgeColor = blendColor(sideFogColor, edgeColor, fog);
                                }
                                int sideWidth = sideWidths[side];
                                // The near edge positions are computed once and carried from row
                                // to row. Each row's far edge becomes the next row's near edge
                                // until a segment with flag 0x20 resets them.
                                if (edgesReady == 0) {
                                    hasLeftEdge = 0;
                                    hasRightEdge = 0;
                                    int halfWidth = sideWidth * nearWidth / roadWidthUnit >> 1;
                                    if ((sideFlags[side] & 1) != 0) {
                                        leftEdge = nearLeft - halfWidth;
                                        hasLeftEdge = 1;
                                    }
                                    if ((sideFlags[side] & 2) != 0) {
                                        rightEdge = nearLeft + nearSpan + halfWidth;
                                        hasRightEdge = 1;
                                    }
                                    edgesReady = 1;
                                }
                                int farSideWidth = GameCanvas.fromFixed(sideWidth * rowScales[r + 1]);
                                int innerLimit = 0;
                                if (hasLeftEdge != 0) {
                                    int prevEdge = leftEdge;
                                    int newEdge;
                                    leftEdge = newEdge = farLeft - farSideWidth - 1;
                                    int color = edgeColor;
                                    int fill = groundColor;
                                    int left = clipLeft;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farInner = farLeft + 4;
                                    int nearInner = nearLeft + 4;
                                    int topEdge = newEdge;
                                    int bottomEdge = prevEdge;
                                    int cutY = bottom;
                                    int fillX;
                                    int fillY;
                                    int edgeX;
                                    // When the edge moves outward toward the far end, it is
                                    // clipped against the left of the view, and cutY is where the
                                    // slanted edge crosses it, found by interpolation.
                                    if (topEdge > bottomEdge) {
                                        if (bottomEdge < left) {
                                            cutY = top + (bottom - top) * (left - topEdge) / (bottomEdge - topEdge) + 1;
                                            bottomEdge = left;
                                        }
                                        cutY--;
                                        fillX = bottomEdge;
                                        fillY = cutY;
                                        edgeX = topEdge;
                                    } else {
                                        if (topEdge < left) {
                                            topEdge = left;
                                        }
                                        fillX = topEdge;
                                        fillY = top;
                                        edgeX = bottomEdge;
                                    }
                                    int innerX;
                                    if ((innerX = Math.max(nearInner, farInner)) > left) {
                                        if ((color & 0xffffff) != 16711935) {
                                            GameCanvas.graphics.setColor(color);
                                            if (edgeX > left) {
                                                fillArea(left, top, edgeX - left, bottom - top);
                                            }
                                        }
                                        GameCanvas.graphics.setColor(fill);
                                        if (edgeX > left) {
                                            fillTriangle(edgeX, cutY, topEdge, top, bottomEdge, fillY);
                                            if (cutY != bottom) {
                                                fillArea(fillX, cutY, edgeX - fillX, bottom - cutY);
                                            }
                                        }
                                        if (innerX > edgeX) {
                                            fillArea(edgeX, top, innerX - edgeX, bottom - top);
                                        }
                                    }
                                    leftDrawn = 1;
                                    innerLimit = Math.max(nearLeft, farLeft);
                                }
                                if (hasRightEdge != 0) {
                                    int prevEdge = rightEdge;
                                    int newEdge;
                                    rightEdge = newEdge = farLeft + farSpan + farSideWidth;
                                    int color = edgeColor;
                                    int fill = groundColor;
                                    int right = clipRight;
                                    int limit = innerLimit;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farInner = farLeft + farSpan - 4;
                                    int nearInner = nearLeft + nearSpan - 4;
                                    int topEdge = newEdge;
                                    int bottomEdge = prevEdge;
                                    int cutY = bottom;
                                    int fillEnd;
                                    int edgeX;
                                    int fillY;
                                    // Mirror of the left-edge case: the edge moves outward toward
                                    // the right clip.
                                    if (topEdge < bottomEdge) {
                                        if (bottomEdge > right) {
                                            cutY = top + (bottom - top) * (right - topEdge) / (bottomEdge - topEdge) + 1;
                                            bottomEdge = right;
                                        }
                                        cutY--;
                                        fillEnd = bottomEdge;
                                        edgeX = topEdge;
                                        fillY = cutY;
                                    } else {
                                        if (topEdge > right) {
                                            topEdge = right;
                                        }
                                        fillEnd = topEdge;
                                        edgeX = bottomEdge;
                                        fillY = top;
                                    }
                                    int innerX;
                                    if ((innerX = Math.min(nearInner, farInner)) < right) {
                                        if ((color & 0xffffff) != 16711935) {
                                            GameCanvas.graphics.setColor(color);
                                            if (edgeX < right) {
                                                fillArea(edgeX, top, right - edgeX, bottom - top);
                                            }
                                        }
                                        GameCanvas.graphics.setColor(fill);
                                        if (edgeX < right) {
                                            fillTriangle(edgeX, cutY, topEdge, top, bottomEdge, fillY);
                                            if (cutY != bottom) {
                                                fillArea(topEdge, cutY, fillEnd - edgeX, bottom - cutY);
                                            }
                                        }
                                        if (innerX < edgeX) {
                                            // The right-hand inner fill stops at the left edge's
                                            // inner limit, so the two fills do not overlap where
                                            // the road is narrow.
                                            if (innerX < limit) {
                                                innerX = limit;
                                            }
                                            fillArea(innerX, top, edgeX - innerX, bottom - top);
                                        }
                                    }
                                    rightDrawn = 1;
                                }
                            }
                            // A flat-coloured ground fills the whole strip width at once, and both
                            // sides are then marked as drawn so no side tiles are added.
                            if (groundTextured == 0) {
                                GameCanvas.graphics.setColor(groundColor);
                                fillArea(0, farY, Config.screenWidth, nearY - farY);
                                leftDrawn = 1;
                                rightDrawn = 1;
                            }
                            // 16.16 fixed-point steps per scanline
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int lineX = (nearX << 16) + (scanY - nearY) * xStep;
                            int lineWidth = (nearWidth << 16) + (scanY - nearY) * widthStep;
                            int xStepPerLine = xStep << 1;
                            int widthStepPerLine = widthStep << 1;
                            Image[] roadFrames = roadImages[texture];
                            if (phaseWidth == 0) {
                                phaseWidth = lineWidth >> 16;
                                if (scrollPhase >= phaseWidth) {
                                    scrollPhase -= phaseWidth;
                                }
                            }
                            int scrollingSide = roadStyles[(segmentRoadStyles[drawSegment] << 2) + 3] == 3 ? 1 : 0;
                            int scrollingRoad = textureInfo[segmentTextures[drawSegment] * 3 + 1] == 3 ? 1 : 0;
                            int markerWidth;
                            // The racing-line marker starts at half a unit and shrinks by an
                            // eighth of a unit on every drawn scanline, so it tapers toward the
                            // far end.
                            int markerShrink = (markerWidth = GameCanvas.toFixed(1) >> 1) / 4;
                            while (scanY >= farY) {
                                int span = lineWidth >> 16;
                                int level;
                                // The image level grows with on-screen width, one level per 8
                                // pixels, and is capped at the last image in the set.
                                if ((level = span >> 3) > roadFrames.length - 1) {
                                    level = roadFrames.length - 1;
                                }
                                int imageWidth;
                                // The road image is centred on the interpolated centre, so a wider
                                // image overhangs the road equally on both sides.
                                int drawX = (lineX >> 16) - ((imageWidth = roadFrames[level].getWidth()) - span >> 1);
                                int srcX = 0;
                                int drawWidth = imageWidth;
                                // The scroll phase is rescaled from road width to this image's
                                // width.
                                int phase = scrollPhase * imageWidth / phaseWidth;
                                if (sameTexture == 0) {
                                    int overLeft;
                                    // The image is cropped to this row's clip. Cropping on the
                                    // left moves the source offset by the same amount.
                                    if ((overLeft = drawX - rowClipLefts[r]) < 0) {
                                        drawWidth += overLeft;
                                        srcX = 0 - overLeft;
                                        drawX = rowClipLefts[r];
                                    }
                                    int overRight;
                                    if ((overRight = rowClipLefts[r] + rowClipWidths[r] - (drawX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (groundTextured != 0) {
                                        tileWidth = sideImages[level].getWidth();
                                    }
                                } else {
                                    if (groundTextured != 0) {
                                        tileWidth = imageWidth;
                                    }
                                    if (scrollingSide != 0) {
                                        drawX += phase;
                                    }
                                }
                                if (rightDrawn == 0) {
                                    int tileX = drawX + drawWidth;
                                    if (scrollingSide != 0 && sameTexture == 0) {
                                        int roadRight = tileX;
                                        int pos;
                                        // The first loop puts the tile start left of the clip
                                        // width, and the second advances it toward the road edge.
                                        // The tiles are then drawn in both directions from that
                                        // start, right-anchored and left-anchored, so the
                                        // scrolling pattern lines up.
                                        for (pos = tileX + phase % tileWidth; pos > clipWidth; pos -= tileWidth) {}
                                        int next;
                                        for (; (next = pos + tileWidth) < roadRight; pos = next) {}
                                        int start = pos;
                                        for (; pos > roadRight; pos -= tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], pos, scanY, 24);
                                        }
                                        for (int tx = start; tx < clipWidth; tx += tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], tx, scanY, 20);
                                        }
                                    } else {
                                        for (; tileX < clipWidth; tileX += tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], tileX, scanY, 0);
                                        }
                                    }
                                }
                                if (leftDrawn == 0) {
                                    int tileX = drawX;
                                    if (scrollingSide != 0 && sameTexture == 0) {
                                        int roadLeft = tileX;
                                        int pos;
                                        for (pos = tileX + phase % tileWidth; pos < clipLeft; pos += tileWidth) {}
                                        int next;
                                        for (; (next = pos - tileWidth) > roadLeft; pos = next) {}
                                        int start = pos;
                                        for (; pos < roadLeft; pos += tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], pos, scanY, 20);
                                        }
                                        for (int tx = start; tx > clipLeft; tx -= tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], tx, scanY, 24);
                                        }
                                    } else {
                                        for (; tileX > clipLeft; tileX -= tileWidth) {
                                            GameCanvas.graphics.drawImage(sideImages[level], tileX, scanY, 24);
                                        }
                                    }
                                }
                                if (drawWidth > 0) {
                                    if (scrollingRoad != 0) {
                                        if (sameTexture != 0) {
                                            GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                        } else {
                                            // The source offset is taken modulo the image width
                                            // after subtracting the phase. It is assumed to stay
                                            // within one width of the range.
                                            if ((srcX -= phase) < 0) {
                                                srcX += imageWidth;
                                            } else if (srcX >= imageWidth) {
                                                srcX -= imageWidth;
                                            }
                                            int srcEnd;
                                            // When the scrolled region wraps past the image end,
                                            // the first image piece is drawn, then whole copies,
                                            // then the remaining part.
                                            if ((srcEnd = srcX + drawWidth) > imageWidth) {
                                                if (srcX == 0) {
                                                    do {
                                                        GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                                        drawX += imageWidth;
                                                        drawWidth -= imageWidth;
                                                    } while (imageWidth < drawWidth);
                                                    if (drawWidth > 0) {
                                                        GameCanvas.graphics.drawRegion(roadFrames[level], 0, 0, drawWidth, 2, 0, drawX,
                                                                scanY, 20);
                                                    }
                                                } else {
                                                    GameCanvas.graphics.drawRegion(roadFrames[level], srcX, 0, imageWidth - srcX, 2, 0,
                                                            drawX, scanY, 20);
                                                    drawX += imageWidth - srcX;
                                                    int remaining;
                                                    for (remaining = drawWidth - (imageWidth - srcX); imageWidth < remaining;
                                                            remaining -= imageWidth) {
                                                        GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                                        drawX += imageWidth;
                                                    }
                                                    if (remaining > 0) {
                                                        GameCanvas.graphics.drawRegion(roadFrames[level], 0, 0, remaining, 2, 0, drawX,
                                                                scanY, 20);
                                                    }
                                                }
                                            } else if (srcEnd == imageWidth && srcX == 0) {
                                                GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                            } else {
                                                GameCanvas.graphics.drawRegion(roadFrames[level], srcX, 0, drawWidth, 2, 0, drawX,
                                                        scanY, 20);
                                            }
                                        }
                                    } else if (sameTexture == 0 && drawWidth != imageWidth) {
                                        GameCanvas.graphics.drawRegion(roadFrames[level], srcX, 0, drawWidth, 2, 0, drawX, scanY, 20);
                                    } else {
                                        GameCanvas.graphics.drawImage(roadFrames[level], drawX, scanY, 20);
                                    }
                                    if (gameMode == 5) {
                                        int lineIndex;
                                        // The racing-line index counts segments across laps. A
                                        // segment not yet reached on this lap belongs to the
                                        // player's current lap. Markers are shown only up to the
                                        // lead actor's position and within the recorded line.
                                        if (drawSegment < player.segment) {
                                            lineIndex = player.lap * segmentCount + drawSegment;
                                        } else {
                                            lineIndex = (player.lap - 1) * segmentCount + drawSegment;
                                        }
                                        if (lineIndex >= 0 && lineIndex < (actors[0].lap - 1) * segmentCount + actors[0].segment
                                                && lineIndex < racingLine.length && nearY <= roadClipBottom) {
                                            int markerSpan = imageWidth;
                                            int markerLength = GameCanvas.fromFixed((imageWidth >> 3) * markerWidth);
                                            markerWidth -= markerShrink;
                                            if (markerLength > 0) {
                                                // The marker is placed by mapping the racing-line
                                                // lateral value across the image width, which spans
                                                // the road's full width.
                                                int markerX = drawX - srcX + (markerSpan >> 1)
                                                        + racingLine[lineIndex] * markerSpan / (segmentHalfWidth(drawSegment) << 1)
                                                        - (markerLength >> 1);
                                                int farColor = 10164740;
                                                int midColor = 16310312;
                                                int nearColor = 180240;
                                                int playerIndex;
                                                if ((playerIndex = (player.lap - 1) * segmentCount + player.segment) < 0) {
                                                    playerIndex = 0;
                                                }
                                                // colour shows how far the player is off the racing line
                                                if (GameCanvas.wrapLateral(player.lateralPos - racingLine[playerIndex])
                                                        > (segmentHalfWidth(player.segment) << 1) / 5) {
                                                    GameCanvas.graphics.setColor(farColor);
                                                } else if (GameCanvas.wrapLateral(player.lateralPos - racingLine[playerIndex])
                                                        > (segmentHalfWidth(player.segment) << 1) / 10) {
                                                    GameCanvas.graphics.setColor(midColor);
                                                } else {
                                                    GameCanvas.graphics.setColor(nearColor);
                                                }
                                                if (racingLine[lineIndex] != 0) {
                                                    GameCanvas.graphics.fillRect(markerX, scanY, markerLength, 2);
                                                }
                                            }
                                        }
                                    }
                                }
                                scanY -= 2;
                                lineX -= xStepPerLine;
                                lineWidth -= widthStepPerLine;
                            }
                            currentClipBottom = scanY + 2;
                        }
                    }
                }
                drawSegment = nextSegment(drawSegment);
                if ((segmentFlags[drawSegment] & 0x20) != 0) {
                    edgesReady = 0;
                }
            } else {
                drawSegment = nextSegment(drawSegment);
            }
        }
        rowClipLefts[7] = clipLeft;
        rowClipWidths[7] = clipWidth;
        // sort the visible actors into their rows, farthest first
        for (int index = 0; index < actors.length; index++) {
            Actor actor;
            if ((actor = actors[index]).active) {
                int rowIndex;
                // The row of an actor is its segment distance from the first row, wrapping around
                // the loop.
                if ((rowIndex = actor.segment - rowSegments[0]) < 0) {
                    rowIndex += segmentCount;
                }
                // Row 6 accepts only actors whose progress is below cameraZ, so the actors shown
                // in the last row stay within the projected range.
                if ((rowIndex < 6 || rowIndex == 6 && actor.progress < cameraZ) && actor.isVisibleAt(rowIndex)) {
                    short count = rowActorCounts[rowIndex];
                    Actor[] bucket = rowActors[rowIndex];
                    int insertAt = 0;
                    // Insertion sort by descending progress. When a bucket is full, further actors
                    // are dropped.
                    if (count < bucket.length) {
                        for (; insertAt < count && bucket[insertAt].progress >= actor.progress; insertAt++) {}
                        for (int k = count; k > insertAt; k--) {
                            bucket[k] = bucket[k - 1];
                        }
                        bucket[insertAt] = actor;
                        rowActorCounts[rowIndex]++;
                    }
                }
            }
        }
        // The speed lines lean with the road's lateral drift across the first three rows.
        speedLineShift = (rowX[3] - rowX[0]) / 10;
        int firstRow = 2;
        if (gameMode == 1) {
            firstRow = 0;
        }
        for (int r = 6; r >= firstRow; r--) {
            clipRect(0, 0, Config.screenWidth, rowClipBottoms[r]);
            resetClip();
            int rowSegment = rowSegments[r];
            int originX = rowX[r];
            int originZ = rowZ[r];
            int originY = rowY[r];
            int rowScale = rowScales[r];
            // The clip bottom is applied only when this row is not hidden behind its neighbours'
            // clip.
            if (r >= 6 || rowClipBottoms[r + 1] >= rowClipBottoms[r] || r > 0 && rowClipBottoms[r - 1] <= rowClipBottoms[r]) {
                GameCanvas.graphics.setClip(0, 0, viewWidth, rowClipBottoms[r]);
            }
            clipRect(0, 48, Config2.areaWidth, Config2.areaHeight - 2);
            for (int cell = 0; cell < cellsPerSegment; cell++) {
                short entry;
                if ((entry = segmentCells[rowSegment * cellsPerSegment + cell]) != 0) {
                    int scale = rowScale;
                    int cellY = originY;
                    int cellZ = originZ;
                    int cellX = originX;
                    int cellIndex = cell;
                    int drawRow = r;
                    int cellSegment = rowSegment;
                    short code = entry;
                    // The top three bits of a cell entry give its kind: 010 scenery, 101 road
                    // object, 100 sign. The low nine bits give the index.
                    if ((entry & 0xe000) == 16384 && drawRow <= 7) {
                        // scenery model made of coloured boxes, triangles and lines
                        int scenery = code & 0x1ff;
                        int model = sceneryModels[scenery] & 0xff;
                        int offset = sceneryOffsets[scenery] << 5;
                        int mirrorBits = code & 0x1e00;
                        int lateral = offset;
                        int projRow = drawRow;
                        int shapeModel = model;
                        int color = 0;
                        int[] xs = rowX;
                        int[] zs = rowZ;
                        int[] ys = rowY;
                        int[] segments = rowSegments;
                        int[] headings = rowHeadings;
                        int[] curves = segmentCurves;
                        int count = segmentCount;
                        int centerX = Config2.centerX;
                        int horizon = horizonY;
                        int focal = focalLength;
                        int halfWidth = segmentHalfWidth(segments[projRow]);
                        int mirrored = (mirrorBits & 0x800) != 0 ? 1 : 0;
                        int flipped = (mirrorBits & 0x200) != 0 ? 1 : 0;
                        int nextIndex;
                        // The next segment wraps around the loop to find the curve that applies at
                        // the far end.
                        if ((nextIndex = projRow + segments[0]) >= count) {
                            nextIndex -= count;
                        }
                        int dirNear = -GameCanvas.sin(headings[projRow]);
                        int startOffset = 0 / 1024;
                        int dirFar = -GameCanvas.sin(headings[projRow] + curves[nextIndex]);
                        int endOffset = 0 / 1024;
                        int nearShift = scaleStep(startOffset, Config.fixedShift, 10);
                        int farShift = scaleStep(endOffset, Config.fixedShift, 10);
                        int nearX = nearShift + xs[projRow];
                        int farX = farShift + xs[projRow + 1];
                        int nearZ = zs[projRow];
                        int farZ = zs[projRow + 1];
                        int slopeX = GameCanvas.toFixed(farX - nearX) >> 10;
                        int slopeZ = GameCanvas.toFixed(farZ - nearZ) >> 10;
                        int slopeY = GameCanvas.toFixed(ys[projRow + 1] - ys[projRow]) >> 10;
                        // Shape records are interpreted by kind: 0 sets the colour, 1 is a box, 2
                        // is a triangle, and 3 is a line. Each is positioned along the row by
                        // interpolating with shape[5] or per-vertex depths.
                        for (int s = 0; s < modelShapeCounts[shapeModel]; s++) {
                            short[] shape;
                            if ((shape = modelShapes[shapeModel][s])[0] == 0) {
                                color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                            } else if (shape[0] == 1) {
                                if (nearZ + shape[5] >= 100) {
                                    int right;
                                    int left;
                                    if (mirrored != 0) {
                                        left = (right = -shape[1] - (-nearX - GameCanvas.fromFixed(slopeX * shape[5])) - lateral
                                                - halfWidth) - shape[3];
                                    } else {
                                        right = (left = shape[1] + nearX + GameCanvas.fromFixed(slopeX * shape[5]) + lateral
                                                + halfWidth) + shape[3];
                                    }
                                    int bottom;
                                    int top = (bottom = shape[2] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[5])) + shape[4];
                                    int boxScale = (focal << Config.fixedShift) / (nearZ + shape[5]);
                                    int screenLeft = centerX + GameCanvas.fromFixed(left * boxScale);
                                    int screenRight = centerX + GameCanvas.fromFixed(right * boxScale);
                                    int screenTop = horizon - GameCanvas.fromFixed(top * boxScale);
                                    int screenBottom = horizon - GameCanvas.fromFixed(bottom * boxScale);
                                    GameCanvas.graphics.setColor(color);
                                    fillArea(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                                }
                            } else if (shape[0] == 2) {
                                int hiddenU = (shape[1] & 0x1000) != 0 ? 1 : 0;
                                int hiddenV = (shape[1] & 0x400) != 0 ? 1 : 0;
                                int baseA;
                                int baseB;
                                int baseC;
                                if ((shape[1] & 0x4000) != 0) {
                                    baseA = halfWidth + lateral;
                                    if (mirrored != 0) {
                                        baseA = -baseA;
                                    }
                                    baseB = baseA;
                                    baseC = baseA;
                                } else {
                                    baseA = lateral;
                                    baseB = lateral;
                                    baseC = baseA;
                                }
                                int ax;
                                int bx;
                                int cx;
                                if (mirrored != 0) {
                                    ax = baseA + (-shape[2] - (-nearX - GameCanvas.fromFixed(slopeX * shape[3])));
                                    bx = baseB + (-shape[5] - (-nearX - GameCanvas.fromFixed(slopeX * shape[6])));
                                    cx = baseC + (-shape[8] - (-nearX - GameCanvas.fromFixed(slopeX * shape[9])));
                                } else {
                                    ax = baseA + (shape[2] + nearX + GameCanvas.fromFixed(slopeX * shape[3]));
                                    bx = baseB + (shape[5] + nearX + GameCanvas.fromFixed(slopeX * shape[6]));
                                    cx = baseC + (shape[8] + nearX + GameCanvas.fromFixed(slopeX * shape[9]));
                                }
                                int az = nearZ + GameCanvas.fromFixed(slopeZ * shape[3]);
                                int bz = nearZ + GameCanvas.fromFixed(slopeZ * shape[6]);
                                int cz = nearZ + GameCanvas.fromFixed(slopeZ * shape[9]);
                                int ay = shape[4] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[3]);
                                int by = shape[7] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[6]);
                                int cy = shape[10] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[9]);
                                // A triangle is kept when any vertex lies between the near limit
                                // 100 and the far limit 7168, and neither hidden bit is set.
                                if ((az >= 100 || bz >= 100 || cz >= 100)
                                        && (az <= 7168 || bz <= 7168 || cz <= 7168) && hiddenU == 0 && hiddenV == 0) {
                                    int flags = flipped != 0 ? shape[1] | 0x8000 : (int) shape[1];
                                    polygonBuffer[0] = ax;
                                    polygonBuffer[1] = az;
                                    polygonBuffer[2] = ay;
                                    polygonBuffer[3] = bx;
                                    polygonBuffer[4] = bz;
                                    polygonBuffer[5] = by;
                                    polygonBuffer[6] = cx;
                                    polygonBuffer[7] = cz;
                                    polygonBuffer[8] = cy;
                                    polygonAttributes[9] = color;
                                    polygonAttributes[10] = flags;
                                    polygonAttributes[11] = Math.max(Math.max(az, bz), cz);
                                    drawPolygon(polygonBuffer, true);
                                }
                            } else if (shape[0] == 3) {
                                int startZ = nearZ + GameCanvas.fromFixed(slopeZ * shape[3]);
                                int endZ = nearZ + GameCanvas.fromFixed(slopeZ * shape[6]);
                                int farthest;
                                if ((farthest = Math.max(startZ, endZ)) >= 100) {
                                    int base = halfWidth + lateral;
                                    if (mirrored != 0) {
                                        base = -base;
                                    }
                                    int baseEnd = base;
                                    int startX;
                                    int endX;
                                    if (mirrored != 0) {
                                        startX = base + (-shape[2] - (-nearX - GameCanvas.fromFixed(slopeX * shape[3])));
                                        endX = baseEnd + (-shape[5] - (-nearX - GameCanvas.fromFixed(slopeX * shape[6])));
                                    } else {
                                        startX = base + (shape[2] + nearX + GameCanvas.fromFixed(slopeX * shape[3]));
                                        endX = baseEnd + (shape[5] + nearX + GameCanvas.fromFixed(slopeX * shape[6]));
                                    }
                                    int startY2 = shape[4] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[3]);
                                    int endY = shape[7] + ys[projRow] + GameCanvas.fromFixed(slopeY * shape[6]);
                                    // clip the line against the near plane
                                    if (startZ < 100) {
                                        startX += (100 - startZ) * (endX - startX) / (endZ - startZ);
                                        startY2 += (100 - startZ) * (endY - startY2) / (endZ - startZ);
                                        startZ = 100;
                                    } else if (endZ < 100) {
                                        endX += (100 - endZ) * (startX - endX) / (startZ - endZ);
                                        endY += (100 - endZ) * (startY2 - endY) / (startZ - endZ);
                                        endZ = 100;
                                    }
                                    int startScale = (focal << Config.fixedShift) / startZ;
                                    int endScale = (focal << Config.fixedShift) / endZ;
                                    int x1 = centerX + GameCanvas.fromFixed(startX * startScale);
                                    int x2 = centerX + GameCanvas.fromFixed(endX * endScale);
                                    int y1 = horizon - GameCanvas.fromFixed(startY2 * startScale);
                                    int y2 = horizon - GameCanvas.fromFixed(endY * endScale);
                                    GameCanvas.graphics.setColor(color);
                                    GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                                }
                            }
                        }
                    } else if ((code & 0xe000) == 40960) {
                        // road object sprite
                        int flip = (code & 0x800) != 0 ? 1 : 0;
                        int objectIndex = code & 0x1ff;
                        // Road objects appear only from their listed lap onwards.
                        if (roadObjectLaps[objectIndex] <= player.lap) {
                            Sprite object;
                            int objectOffset = (object = roadObjects[objectIndex]).offset;
                            int type = roadObjectTypes[objectIndex] & 0xff;
                            int triggerRange = objectTypeParams[type][3] * 100;
                            int distance;
                            // An object triggers once, when the player comes within 1000 units of
                            // its trigger range, in objectTypeParams' unit times 100.
                            if ((distance = Actor.distance(0, cellSegment, 0, 0, player.segment, player.progress)) > 0
                                    && object.state == 0 && objectTypeParams[type][4] == 1 && distance >= 1000
                                    && distance < triggerRange && !object.triggered) {
                                object.setTriggered(true);
                            }
                            int objectX = objectOffset + cellX;
                            int objectY = objectTypeHeights[type] + cellY;
                            int lateral = GameCanvas.wrapLateral(objectX - player.lateralPos);
                            int absZ = cellZ;
                            int absX = lateral;
                            if (lateral < 0) {
                                absX = -absX;
                            }
                            if (absZ < 0) {
                                absZ = -absZ;
                            }
                            int minor = absX;
                            if (absZ < absX) {
                                minor = absZ;
                            }
                            // approximate distance without a square root
                            int approxDistance = absX + absZ - (minor >> 1) - (minor >> 2) + (minor >> 3);
                            if (distance > 0 && approxDistance >= 1200) {
                                // Within 2400, the distance is pulled toward 2400 so near objects
                                // grow more slowly. Beyond 1200 the size is 1.5 × 1200 / (d -
                                // 1200), so d 2400 gives 1.5.
                                if (approxDistance < 2400) {
                                    approxDistance = 2400 - (2400 - approxDistance) / 5;
                                }
                                int size;
                                int drawSize = (size = GameCanvas.toFixed(1200) / (approxDistance - 1200)) + (size >> 1);
                                int screenX = Config2.centerX + GameCanvas.fromFixed(objectX * scale);
                                int screenY = horizonY - GameCanvas.fromFixed(objectY * scale);
                                if (elapsedFrames >= 61) {
                                    object.update();
                                }
                                drawScaledImage(type + 152, drawSize, screenX, screenY, flip != 0 ? 1 : 0);
                            } else if (cellMarks[cellSegment * cellsPerSegment + cellIndex] == 0) {
                                cellMarks[cellSegment * cellsPerSegment + cellIndex] = -1;
                            }
                        }
                    } else if ((code & 0xe000) == 32768 && player.segment == cellSegment && player.lap <= lapCount) {
                        signIndex = code & 0x1ff;
                        signTimer = 10000;
                    }
                }
            }
            resetClip();
        }
        for (int r = 6; r >= 0; r--) {
            if (r <= 7) {
                Actor[] bucket = rowActors[r];
                short count = rowActorCounts[r];
                for (int k = 0; k < count; k++) {
                    bucket[k].draw();
                }
            }
        }
        if (actors[0].active && player.lap > 0 && player.lap <= lapCount && (gameMode == 3 || gameMode == 5)) {
            // The time gap to the leader is distance over speed in m/s. speed × 3.6 converts to
            // km/h, and the speed is floored at speedLimits[1] so the division is never by zero or
            // by a crawl.
            int gap = -player.distanceTo(actors[0]) * 10 / 1024;
            int speed;
            if ((speed = player.speed) < player.speedLimits[1]) {
                speed = player.speedLimits[1];
            }
            int kmh = GameCanvas.fromFixed(speed * 36 / 10);
            int metresPerSecond = kmh * 1000 / 3600;
            leaderGap = GameCanvas.toFixed(gap) / metresPerSecond;
        }
        // Speed lines show at 55% or more of top speed, or with a boost above 3.
        if ((player.speed >= player.maxSpeed * 55 / 100 || player.boost > 3) && !hideSpeedLines) {
            clipRect(0, 48, Config2.areaWidth, Config2.areaHeight - 2);
            setViewClip(1, 1, roadClipWidth - 2, roadClipHeight - 2);
            for (int k = 0; k < 5; k++) {
                int dx = GameCanvas.sin(speedLines[k][0]) << 4;
                int dy = GameCanvas.cos(speedLines[k][0]) << 4;
                int length = (Config2.speedLineLength + speedLines[k][1]) / 10;
                // Lines whose angle falls in the 624 to 1416 band use the first colour, and all
                // others use the second.
                if (speedLines[k][0] >= 624 && speedLines[k][0] <= 1416) {
                    GameCanvas.graphics.setColor(speedLineColorA);
                } else {
                    GameCanvas.graphics.setColor(speedLineColorB);
                }
                GameCanvas.graphics.drawLine(Config2.speedLineX + GameCanvas.fromFixed(dx * 20),
                        Config2.speedLineY + GameCanvas.fromFixed(dy * 20),
                        Config2.speedLineX + speedLineShift + GameCanvas.fromFixed(dx * length),
                        Config2.speedLineY + GameCanvas.fromFixed(dy * length));
            }
            GameCanvas.graphics.setClip(0, 0, viewWidth, viewHeight);
        }
    }
}
