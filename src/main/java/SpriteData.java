import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite definition: modules (image pieces), frames built from placed modules, animations built from
 * frames, and palettes. Sprites that share one definition hold the same instance. A font is a
 * definition whose modules are its glyphs.
 */
final class SpriteData {
    // Per module: size, and the source pixels as palette indices (null once the source is released,
    // and null for a module without pixels).
    short[] imageWidths;
    short[] imageHeights;
    byte[][] indexedImages;
    // paletteImages[palette][module]: the module drawn in that palette; a palette not built yet is null,
    // and so is a module without pixels.
    Image[][] paletteImages;
    int paletteCount;
    // palettes[palette][index]: ARGB colours; index 0 is transparent.
    int[][] palettes;
    // Per frame: how many placements it has and where they start in the placement arrays.
    byte[] frameModuleCounts;
    int[] frameModuleOffsets;
    // Per placement: the module (read as & 0xFF), its position relative to the frame origin, and its
    // flip flags (bit 0 flip x, bit 1 flip y).
    byte[] moduleIndices;
    short[] moduleX;
    short[] moduleY;
    byte[] moduleFlags;
    // Animation a's entries are frameStart[a] .. frameStart[a + 1] - 1 of the animation-frame table,
    // which holds per entry a frame id, draw flags (bit 0 flip x, bit 1 flip y) and how many game
    // frames it shows (at least 1).
    int[] frameStart;
    short[] frameIds;
    byte[] frameFlags;
    byte[] frameTimes;
    // The palette this definition draws in, set through Sprite.setPalette.
    int palette;
    // How many sprites use this definition; the last one to be released drops the source pixels.
    int users;

    // Font metrics and glyph lookup: charMap[character code] = glyph (module) index.
    private byte[] charMap;
    private int spaceWidth;
    private int charSpacing;
    private int lineSpacing;
    private int lineHeight;

    /**
     * Reads a definition from data, starting at offset. All multi-byte values are big-endian; u8/u16
     * are unsigned, s16 is signed, u32 is a 32-bit ARGB colour.
     *
     * <pre>
     * u16 moduleCount                 at most 256: placements name a module with one byte
     * moduleCount times:
     *   u16 width, u16 height
     *   u8  hasPixels                 0: the module has no pixels and draws nothing;
     *                                 1: width * height pixel bytes follow
     *   [width * height u8]           palette indices, row by row from the top left; 0 = transparent
     * u16 frameCount
     * frameCount times:
     *   u8  placementCount            at most 127; drawn in this order, the first one lowest
     *   placementCount times:
     *     u8  module
     *     s16 x, s16 y                the module's top left, relative to the frame origin
     *     u8  flags                   bit 0 flip x, bit 1 flip y (the module mirrored in place)
     * u16 animationCount
     * animationCount times:
     *   u16 entryCount
     *   entryCount times:
     *     u16 frame
     *     u8  flags                   bit 0 flip x, bit 1 flip y (the frame mirrored about its origin)
     *     u8  duration                game frames the entry shows, 1 to 127
     * u8  paletteCount                at least 1; font 1 needs 3 or more
     * u16 colorCount                  colours per palette, the same for every palette; every pixel
     *                                 index is below it
     * paletteCount * colorCount u32   ARGB colours, palette 0 first; index 0 is transparent
     *                                 whatever colour it holds
     * </pre>
     *
     * A frame drawn at (x, y) draws each placement's module at (x + px, y + py). Drawn with flip x,
     * a placement of width w goes to (x - px - w, y + py) and its own flip x is toggled; flip y
     * likewise.
     */
    SpriteData(byte[] data, int offset) {
        try {
            // The stream reads from offset to the end of data; a definition that ends early fails
            // with an IOException.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            int modules = in.readUnsignedShort();
            imageWidths = new short[modules];
            imageHeights = new short[modules];
            indexedImages = new byte[modules][];
            for (int m = 0; m < modules; m++) {
                // Widths and heights are held as shorts, so sizes above 32767 read back negative.
                imageWidths[m] = (short) in.readUnsignedShort();
                imageHeights[m] = (short) in.readUnsignedShort();
                if (in.readUnsignedByte() != 0) {
                    byte[] pixels = new byte[imageWidths[m] * imageHeights[m]];
                    in.readFully(pixels);
                    // A module of zero width or height keeps no pixel array and so draws nothing,
                    // like one without pixels.
                    if (pixels.length > 0)
                        indexedImages[m] = pixels;
                }
            }
            int frames = in.readUnsignedShort();
            frameModuleCounts = new byte[frames];
            frameModuleOffsets = new int[frames];
            byte[] indices = new byte[256];
            short[] xs = new short[256];
            short[] ys = new short[256];
            byte[] flags = new byte[256];
            int placements = 0;
            for (int f = 0; f < frames; f++) {
                int count = in.readUnsignedByte();
                // Stored as a byte: a count above 127 reads back negative, and loops bounded by it
                // then visit no placement.
                frameModuleCounts[f] = (byte) count;
                frameModuleOffsets[f] = placements;
                if (placements + count > indices.length) {
                    // Grows to twice what is needed: 250 placements plus a frame of 10 gives 520.
                    int size = (placements + count) * 2;
                    indices = copyOf(indices, size);
                    xs = copyOf(xs, size);
                    ys = copyOf(ys, size);
                    flags = copyOf(flags, size);
                }
                for (int i = 0; i < count; i++, placements++) {
                    indices[placements] = in.readByte();
                    xs[placements] = in.readShort();
                    ys[placements] = in.readShort();
                    flags[placements] = in.readByte();
                }
            }
            moduleIndices = copyOf(indices, placements);
            moduleX = copyOf(xs, placements);
            moduleY = copyOf(ys, placements);
            moduleFlags = copyOf(flags, placements);
            int animations = in.readUnsignedShort();
            // One extra slot holds the total entry count, so animation a always ends at
            // frameStart[a + 1].
            frameStart = new int[animations + 1];
            short[] ids = new short[64];
            byte[] entryFlags = new byte[64];
            byte[] times = new byte[64];
            int entries = 0;
            for (int a = 0; a < animations; a++) {
                int count = in.readUnsignedShort();
                frameStart[a] = entries;
                if (entries + count > ids.length) {
                    int size = (entries + count) * 2;
                    ids = copyOf(ids, size);
                    entryFlags = copyOf(entryFlags, size);
                    times = copyOf(times, size);
                }
                for (int i = 0; i < count; i++, entries++) {
                    ids[entries] = (short) in.readUnsignedShort();
                    entryFlags[entries] = in.readByte();
                    // A signed byte: durations of 128 or more read back negative, hence the 1 to
                    // 127 range.
                    times[entries] = in.readByte();
                }
            }
            frameStart[animations] = entries;
            frameIds = copyOf(ids, entries);
            frameFlags = copyOf(entryFlags, entries);
            frameTimes = copyOf(times, entries);
            paletteCount = in.readUnsignedByte();
            int colors = in.readUnsignedShort();
            // Every palette has the same colour count; a pixel index at or above it makes building
            // that module's image throw.
            palettes = new int[paletteCount][colors];
            for (int p = 0; p < paletteCount; p++)
                for (int c = 0; c < colors; c++)
                    palettes[p][c] = in.readInt();
            // Each palette's images are created on first use, by buildImages.
            paletteImages = new Image[paletteCount][];
        } catch (IOException e) {
            // Truncated data ends in an EOFException, an IOException, and is reported as an
            // unchecked error.
            throw new IllegalArgumentException("bad sprite data: " + e);
        }
    }

    private static byte[] copyOf(byte[] a, int size) {
        byte[] b = new byte[size];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, size));
        return b;
    }

    private static short[] copyOf(short[] a, int size) {
        short[] b = new short[size];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, size));
        return b;
    }

    // ---- Geometry ----

    /** out = {x, y, w, h} of placement index of frame, relative to the frame origin, drawn with flags. */
    void getRect(int frame, int index, int[] out, int flags) {
        int p = frameModuleOffsets[frame] + index;
        int m = moduleIndices[p] & 0xFF;
        int w = imageWidths[m];
        int h = imageHeights[m];
        // Flipped, a placement is mirrored about the frame origin: x 2 with width 5 spans 2..7,
        // and -7..-2 flipped.
        out[0] = (flags & 1) != 0 ? -moduleX[p] - w : moduleX[p];
        out[1] = (flags & 2) != 0 ? -moduleY[p] - h : moduleY[p];
        out[2] = w;
        out[3] = h;
    }

    /** out = {x1, y1, x2, y2}, the box of all placements of frame drawn at (x, y) with flags. */
    void getBounds(int[] out, int frame, int x, int y, int flags) {
        // With no placements these keep their extremes, x1 above x2, and the check below collapses
        // the box to the point (x, y).
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;
        int[] r = new int[4];
        for (int i = 0; i < frameModuleCounts[frame]; i++) {
            getRect(frame, i, r, flags);
            x1 = Math.min(x1, r[0]);
            y1 = Math.min(y1, r[1]);
            x2 = Math.max(x2, r[0] + r[2]);
            y2 = Math.max(y2, r[1] + r[3]);
        }
        if (x1 > x2) {
            x1 = x2 = 0;
            y1 = y2 = 0;
        }
        out[0] = x + x1;
        out[1] = y + y1;
        out[2] = x + x2;
        out[3] = y + y2;
    }

    int getFrameId(int animation, int animFrame) {
        return frameIds[frameStart[animation] + animFrame];
    }

    /** Frames in this format have no origin offset of their own: they draw at the given position. */
    int getOffsetX(int frame) {
        return 0;
    }

    int getOffsetY(int frame) {
        return 0;
    }

    // ---- Images ----

    /** Builds the images of palette for modules first..last (last -1 = the last module); idempotent. */
    void buildImages(int palette, int first, int last) {
        if (palette < 0 || palette >= paletteCount)
            return;
        // A palette's image array is only created while source pixels remain; after releaseSource
        // an unbuilt palette stays null.
        if (paletteImages[palette] == null) {
            if (indexedImages == null)
                return;
            paletteImages[palette] = new Image[imageWidths.length];
        }
        // -1, or anything past the last module, means the last module; first is not clamped.
        if (last < 0 || last >= imageWidths.length)
            last = imageWidths.length - 1;
        Image[] images = paletteImages[palette];
        for (int m = first; m <= last; m++) {
            // Built images are kept, so repeated calls cost little; modules without pixels are
            // skipped.
            if (images[m] != null || indexedImages == null || indexedImages[m] == null)
                continue;
            byte[] source = indexedImages[m];
            int[] colors = palettes[palette];
            int[] argb = new int[source.length];
            for (int i = 0; i < source.length; i++) {
                int index = source[i] & 0xFF;
                // Index 0 becomes fully transparent whatever colour slot 0 holds; the other
                // colours keep their own alpha, as createRGBImage is asked to process it.
                argb[i] = index == 0 ? 0 : colors[index];
            }
            images[m] = Image.createRGBImage(argb, imageWidths[m], imageHeights[m], true);
        }
    }

    /** Builds the images of every palette. */
    void cacheFrames() {
        for (int p = 0; p < paletteCount; p++)
            buildImages(p, 0, -1);
    }

    /** Drops the built images; they are built again from the source when drawn. */
    void releaseImages() {
        // Once releaseSource has run, images dropped here cannot be rebuilt, and their modules
        // then draw nothing.
        for (int p = 0; p < paletteCount; p++)
            paletteImages[p] = null;
    }

    /** Drops the source pixels: from then on only the images already built can be drawn. */
    void releaseSource() {
        indexedImages = null;
    }

    /** Writes the palette indices of module (0 = transparent) into RenderBuffer.pixels, row by row. */
    void decodeImage(int module) {
        int size = imageWidths[module] * imageHeights[module];
        // A module without pixels decodes as all 0, transparent.
        byte[] source = indexedImages[module];
        for (int i = 0; i < size; i++)
            RenderBuffer.pixels[i] = source == null ? 0 : source[i] & 0xFF;
    }

    // ---- Drawing ----

    private void drawModule(Graphics g, int palette, int module, int x, int y, int flags) {
        if (palette < 0 || palette >= paletteCount)
            return;
        // Builds just this module on first use; the second check covers modules that have nothing
        // to build.
        if (paletteImages[palette] == null || paletteImages[palette][module] == null)
            buildImages(palette, module, module);
        if (paletteImages[palette] == null || paletteImages[palette][module] == null)
            return;
        Image image = paletteImages[palette][module];
        // The flip bits 0..3 pick the matching transform from TextRange.transforms; the image is
        // placed by its top left corner.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TextRange.transforms[flags & 3], x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws frame with its origin at (x, y), in palette, mirrored by flags (bit 0 x, bit 1 y). */
    void drawPaletteFrame(Graphics g, int palette, int frame, int x, int y, int flags) {
        int p = frameModuleOffsets[frame];
        for (int i = 0; i < frameModuleCounts[frame]; i++, p++) {
            int m = moduleIndices[p] & 0xFF;
            int px = moduleX[p];
            int py = moduleY[p];
            int f = moduleFlags[p];
            // Flipping the frame mirrors the placement's position about the origin and toggles its
            // own flip, so a flip in both cancels out.
            if ((flags & 1) != 0) {
                px = -px - imageWidths[m];
                f ^= 1;
            }
            if ((flags & 2) != 0) {
                py = -py - imageHeights[m];
                f ^= 2;
            }
            drawModule(g, palette, m, x + px, y + py, f);
        }
    }

    /** Draws entry animFrame of animation in the current palette; flags combine with the entry's. */
    void drawFrame(Graphics g, int animation, int animFrame, int x, int y, int flags) {
        int entry = frameStart[animation] + animFrame;
        // XOR: an entry flipped in x, drawn with flip x, comes out unflipped.
        drawPaletteFrame(g, palette, frameIds[entry], x, y, flags ^ frameFlags[entry]);
    }

    // ---- Text ----

    void setCharMap(byte[] map) {
        charMap = map;
    }

    void setSpaceWidth(int width) {
        spaceWidth = width;
    }

    void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    void setLineHeight(int height) {
        lineHeight = height;
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    /** Only mode 0, plain text, exists; the call selects it. */
    void setTextMode(int mode) {
    }

    private int glyph(char c) {
        // Characters past the end of the map use glyph 0; map bytes are read unsigned, so up to
        // 256 glyphs.
        return c < charMap.length ? charMap[c] & 0xFF : 0;
    }

    private static boolean isEscape(String text, int i, int to) {
        // A backslash followed by a digit inside the range is an escape; a backslash last in the
        // range is an ordinary character.
        return text.charAt(i) == '\\' && i + 1 < to && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9';
    }

    /**
     * Splits text[from..to) into lines of at most width pixels, breaking after spaces (a word wider
     * than a line is cut), and after '\n'. Returns [0] = line count (at least 1), then per line i
     * [2i + 1] = the offset where it ends (where the next line starts; the break's spaces or '\n'
     * belong to the line) and [2i + 2] = its width in pixels without trailing spaces. "\\" + digit
     * escapes are zero-width.
     */
    private short[] wrap(String text, int from, int to, int width) {
        // Every line takes at least one character, so there are at most (to - from) lines, or 1
        // for empty text; 5 characters need 11 slots, and this gives 13.
        short[] lines = new short[2 * (to - from) + 3];
        int count = 0;
        int pos = from;
        do {
            int x = 0;
            int visible = 0;
            int end = to;
            int lineWidth = -1;
            int breakAt = -1;
            int breakWidth = 0;
            while (pos < to) {
                char c = text.charAt(pos);
                if (c == '\n') {
                    end = pos + 1;
                    lineWidth = visible;
                    break;
                }
                if (isEscape(text, pos, to)) {
                    pos += 2;
                    continue;
                }
                if (c == ' ') {
                    breakAt = pos;
                    breakWidth = visible;
                    x += spaceWidth + charSpacing;
                    pos++;
                    continue;
                }
                int w = imageWidths[glyph(c)];
                // x > 0 lets the first glyph of a line overflow the width, so a line never ends
                // empty and the loop always advances.
                if (x + w > width && x > 0) {
                    if (breakAt >= 0) {
                        // Breaks after the last space: the spaces belong to this line, and its
                        // width stops before them.
                        end = breakAt + 1;
                        lineWidth = breakWidth;
                    } else {
                        end = pos;
                        lineWidth = visible;
                    }
                    // Further spaces also stay on this line, so the next one does not start with a
                    // space.
                    while (end < to && text.charAt(end) == ' ')
                        end++;
                    break;
                }
                visible = x + w;
                x += w + charSpacing;
                pos++;
            }
            if (lineWidth < 0)
                lineWidth = visible;
            // Offsets and widths are stored as shorts, so both must stay below 32768.
            lines[2 * count + 1] = (short) end;
            lines[2 * count + 2] = (short) lineWidth;
            count++;
            pos = end;
        } while (pos < to);
        lines[0] = (short) count;
        short[] result = new short[2 * count + 1];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /** Wraps the whole text into lines at most width pixels wide; see wrap for the table. */
    short[] wrapText(String text, int width) {
        return wrap(text, 0, text.length(), width);
    }

    /** TextRange.width()/height() = the size of the text (within the TextRange limits) unwrapped. */
    void measure(String text) {
        int from = rangeStart(text);
        short[] lines = wrap(text, from, rangeEnd(text, from), Integer.MAX_VALUE);
        int width = 0;
        for (int i = 0; i < lines[0]; i++)
            width = Math.max(width, lines[2 * i + 2]);
        TextRange.measuredWidth = width;
        // Spacing counts only between lines: 3 lines of height 10 with spacing 2 measure 34.
        TextRange.measuredHeight = lines[0] * (lineHeight + lineSpacing) - lineSpacing;
    }

    private static int rangeStart(String text) {
        return TextRange.start < 0 ? 0 : Math.min(TextRange.start, text.length());
    }

    private static int rangeEnd(String text, int from) {
        // A negative TextRange limit means no limit; both are clamped to the text, and the end
        // never falls before the start.
        return TextRange.end < 0 ? text.length() : Math.max(from, Math.min(TextRange.end, text.length()));
    }

    /**
     * Draws text at (x, y) with a Graphics anchor (HCENTER/RIGHT, else left; VCENTER/BOTTOM/BASELINE,
     * else top), within the TextRange limits; '\n' starts a new line.
     */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        int from = rangeStart(text);
        int to = rangeEnd(text, from);
        // A width of Integer.MAX_VALUE breaks lines only at '\n'.
        drawLines(g, text, from, wrap(text, from, to, Integer.MAX_VALUE), x, y, 0, -1, anchor);
    }

    /** Draws lines firstLine .. firstLine + maxLines - 1 (maxLines -1 = all) of a wrapText table. */
    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
        drawLines(g, text, 0, lines, x, y, firstLine, maxLines, anchor);
    }

    /**
     * Draws the lines of a wrap table (line 0 starts at from) as a block anchored at (x, y); each
     * line is aligned on its own width. A "\\" + digit escape draws the rest of the text in that
     * palette (the definition's palette itself does not change).
     */
    private void drawLines(Graphics g, String text, int from, short[] lines, int x, int y, int firstLine,
            int maxLines, int anchor) {
        int last = lines[0];
        if (maxLines >= 0 && firstLine + maxLines < last)
            last = firstLine + maxLines;
        int count = last - firstLine;
        if (count <= 0)
            return;
        int height = count * (lineHeight + lineSpacing) - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= height;
        int pal = palette;
        for (int line = 0; line < last; line++) {
            int start = line == 0 ? from : lines[2 * line - 1];
            int end = lines[2 * line + 1];
            int width = lines[2 * line + 2];
            int pen = x;
            if ((anchor & Graphics.HCENTER) != 0)
                pen -= width / 2;
            else if ((anchor & Graphics.RIGHT) != 0)
                pen -= width;
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                if (isEscape(text, i, end)) {
                    // The digit is the palette number, 0 to 9; drawModule draws nothing for one
                    // this definition lacks.
                    pal = text.charAt(++i) - '0';
                } else if (c == ' ') {
                    pen += spaceWidth + charSpacing;
                } else if (c != '\n') {
                    int m = glyph(c);
                    if (line >= firstLine)
                        drawModule(g, pal, m, pen, y, 0);
                    pen += imageWidths[m] + charSpacing;
                }
            }
            if (line >= firstLine)
                y += lineHeight + lineSpacing;
        }
    }

    /**
     * Draws value in radix at (x, y) with anchor; with pad, leading zeros fill it to digits digits.
     */
    void drawNumber(Graphics g, int value, int radix, int digits, int x, int y, int anchor, boolean pad) {
        StringBuffer text = new StringBuffer(Integer.toString(value, radix));
        while (pad && text.length() < digits)
            text.insert(value < 0 ? 1 : 0, '0');
        String s = text.toString();
        drawLines(g, s, 0, wrap(s, 0, s.length(), Integer.MAX_VALUE), x, y, 0, -1, anchor);
    }
}
