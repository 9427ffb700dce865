import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build-time tool, not part of the game: turns the readable data in src/data into the packs "/0".."/8"
 * that GameCanvas reads. Run by the build as `java src/build/PackBuilder.java src/data target/classes`.
 *
 * A pack file is a big-endian u16 entry count, count+1 u32 offsets of the entries from the end of that
 * table (the last one is the end of the data), then the entries' bytes.
 *
 * texts.txt gives pack 0, the texts: lines "id text"; a line "== c" starts chunk c (1, 2, ... in
 * order; the lines before the first one are chunk 0); entry c is chunk c: a u16 count, then count times u16 id, u16 length, UTF-8 bytes.
 * N.txt, then any N-name.txt, give pack N: whitespace-separated tokens, '#' starts a comment to the
 * end of the line.
 *   entry [id]        starts the next entry (the one after the previous entry), or entry
 *                     id; skipped ids are empty entries, which a later file of the pack may give
 *                     (an entry given twice is an error)
 *   u8 / s8 / u16 / s16 / s32 v...   values of that size, until the next keyword
 *   rgb RRGGBB...     three bytes each
 *   png W H RRGGBB    a PNG image of one colour
 *   note KEY MS       a MIDI file of one note (MIDI key number, 0 for a rest) lasting MS milliseconds
 *   fontmetrics FILE SPACE SPACING LINEGAP HEIGHT
 *                     a font's metrics: s16 glyph count, s16 highest code, the four s16 values, then
 *                     the s16 character code of each glyph of FILE, in order
 *   sprite ... end    a sprite definition in SpriteData's format, made of these lines:
 *     palette C...    one palette: colours RRGGBB or AARRGGBB, index 0 is transparent
 *     box W H C       a module W x H filled with colour index C (0: no pixels, it draws nothing)
 *     glyphs FILE [C [S]]
 *                     one module per glyph of FILE, ink in colour index C (default 1), each pixel
 *                     of the glyph an S x S block (default 1)
 *     frame P...      a frame of placements P = module,x,y or module,x,y,flags
 *     frames N P...   N such frames
 *     anim E...       an animation of entries E = frame,duration or frame,duration,flags
 * A font FILE holds glyphs: a line "=c" names the character c ("=space" the blank), and the rows
 * below it draw the glyph with '#' for ink and '.' for none; a row's length is the glyph's width.
 * Lines starting with ';' are comments.
 */
public class PackBuilder {
    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File target = new File(args[1]);
        target.mkdirs();
        write(new File(target, "0"), texts(new File(source, "texts.txt")));
        for (int pack = 1; pack <= 8; pack++) {
            List<String> tokens = new ArrayList<String>();
            String[] names = source.list();
            // Sorted so the token order, and with it the slots that bare "entry" lines take, does
            // not depend on the order the folder lists its names.
            java.util.Arrays.sort(names);
            for (String name : names)
                if (name.equals(pack + ".txt") || name.startsWith(pack + "-") && name.endsWith(".txt"))
                    tokens.addAll(tokens(new File(source, name)));
            // A pack with no tokens gets no file, while pack 0 is always written.
            if (!tokens.isEmpty())
                write(new File(target, String.valueOf(pack)), entries(source, tokens));
        }
    }

    static List<byte[]> texts(File file) throws IOException {
        List<byte[]> chunks = new ArrayList<byte[]>();
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(chunk);
        int count = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("== ")) {
                // The lines before the first "== " are chunk 0, added even when empty with count
                // 0. Adding it first makes chunks.size() the number the marker must give.
                chunks.add(withCount(count, chunk.toByteArray()));
                if (Integer.parseInt(line.substring(3).trim()) != chunks.size())
                    throw new IOException(file + ": " + line + " is out of order");
                // DataOutputStream writes straight through to chunk, so resetting chunk starts the
                // next chunk empty.
                chunk.reset();
                count = 0;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // The id is what comes before the first space, and the text is everything after
                // it, further spaces included. A line with no space fails to parse.
                int space = line.indexOf(' ');
                byte[] text = line.substring(space + 1).getBytes(StandardCharsets.UTF_8);
                // writeShort keeps the low 16 bits, so ids and byte lengths above 65535 wrap.
                out.writeShort(Integer.parseInt(line.substring(0, space)));
                out.writeShort(text.length);
                out.write(text);
                count++;
            }
        }
        chunks.add(withCount(count, chunk.toByteArray()));
        return chunks;
    }

    static byte[] withCount(int count, byte[] bytes) {
        byte[] all = new byte[bytes.length + 2];
        all[0] = (byte) (count >> 8);
        all[1] = (byte) count;
        System.arraycopy(bytes, 0, all, 2, bytes.length);
        return all;
    }

    static List<String> tokens(File file) throws IOException {
        List<String> tokens = new ArrayList<String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            // A '#' anywhere ends the line's tokens, so no token can contain one.
            for (String token : (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+"))
                if (!token.isEmpty())
                    tokens.add(token);
        }
        return tokens;
    }

    /** The entries of a pack from its files' tokens; file names in them are in the folder. */
    static List<byte[]> entries(File folder, List<String> tokens) throws IOException {
        List<byte[]> entries = new ArrayList<byte[]>();
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        int slot = -1;
        String type = null;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (token.equals("entry")) {
                if (bytes != null)
                    entries.set(slot, bytes.toByteArray());
                // A bare "entry" takes the slot after the previous one, and an id replaces it.
                // "entry 3 ... entry" fills slots 3 and 4 and leaves 0..2 empty for a later file
                // of the pack.
                slot++;
                // A digit token straight after "entry" can only be its id, because the type is
                // cleared below and a bare number there would otherwise be an error.
                if (i + 1 < tokens.size() && tokens.get(i + 1).matches("\\d+"))
                    slot = Integer.parseInt(tokens.get(++i));
                while (entries.size() <= slot)
                    entries.add(new byte[0]);
                // An entry counts as given only once it holds bytes, so an entry left empty may be
                // given again without an error.
                if (entries.get(slot).length > 0)
                    throw new IOException(folder + ": entry " + slot + " is given twice");
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                type = null;
            } else if (token.equals("png")) {
                out.write(png(Integer.parseInt(tokens.get(++i)), Integer.parseInt(tokens.get(++i)),
                        Integer.parseInt(tokens.get(++i), 16)));
                // Clearing the type makes bare numbers after a png, note, fontmetrics or sprite an
                // error until a size keyword.
                type = null;
            } else if (token.equals("note")) {
                out.write(note(Integer.parseInt(tokens.get(++i)), Integer.parseInt(tokens.get(++i))));
                type = null;
            } else if (token.equals("fontmetrics")) {
                List<Object[]> glyphs = font(new File(folder, tokens.get(++i)));
                int highest = 0;
                for (Object[] glyph : glyphs)
                    highest = Math.max(highest, (Character) glyph[0]);
                out.writeShort(glyphs.size());
                out.writeShort(highest);
                for (int k = 0; k < 4; k++)
                    out.writeShort(Integer.parseInt(tokens.get(++i)));
                for (Object[] glyph : glyphs)
                    out.writeShort((Character) glyph[0]);
                type = null;
            } else if (token.equals("sprite")) {
                i = sprite(folder, tokens, i + 1, out);
                type = null;
            } else if (token.matches("u8|s8|u16|s16|s32|rgb")) {
                type = token;
            } else if (type == null) {
                throw new IOException(folder + ": unexpected " + token);
            } else if (type.equals("rgb")) {
                int rgb = Integer.parseInt(token, 16);
                out.writeByte(rgb >> 16);
                out.writeByte(rgb >> 8);
                out.writeByte(rgb);
            } else {
                int value = Integer.parseInt(token);
                // There is no range check: writeByte and writeShort keep the low bits, so u8 255
                // and s8 -1 both give 0xFF.
                if (type.endsWith("8"))
                    out.writeByte(value);
                else if (type.endsWith("16"))
                    out.writeShort(value);
                else
                    out.writeInt(value);
            }
        }
        if (bytes != null)
            entries.set(slot, bytes.toByteArray());
        return entries;
    }

    /** Writes the sprite whose lines start at tokens[i]; returns the index of its "end". */
    static int sprite(File folder, List<String> tokens, int i, DataOutputStream out) throws IOException {
        List<int[]> palettes = new ArrayList<int[]>();
        List<int[]> modules = new ArrayList<int[]>();
        List<byte[]> pixels = new ArrayList<byte[]>();
        List<List<int[]>> frames = new ArrayList<List<int[]>>();
        List<List<int[]>> anims = new ArrayList<List<int[]>>();
        // Stops at the "end" token; a sprite without one runs off the token list. The index of
        // "end" is returned, and the caller's loop steps past it.
        for (; !tokens.get(i).equals("end"); i++) {
            String key = tokens.get(i);
            List<String> args = new ArrayList<String>();
            // A line's arguments are the tokens up to the next sprite keyword.
            while (!tokens.get(i + 1).matches("palette|box|glyphs|frame|frames|anim|end"))
                args.add(tokens.get(++i));
            if (key.equals("palette")) {
                int[] colours = new int[args.size()];
                for (int k = 0; k < colours.length; k++)
                    colours[k] = (int) Long.parseLong(args.get(k).length() == 6 ? "FF" + args.get(k) : args.get(k), 16);
                palettes.add(colours);
            } else if (key.equals("box")) {
                int w = Integer.parseInt(args.get(0)), h = Integer.parseInt(args.get(1));
                byte colour = (byte) Integer.parseInt(args.get(2));
                modules.add(new int[] {w, h});
                // Colour 0 draws nothing, so no pixels are stored and the module is written with
                // flag 0 and its size only.
                byte[] box = colour == 0 ? null : new byte[w * h];
                if (box != null)
                    java.util.Arrays.fill(box, colour);
                pixels.add(box);
            } else if (key.equals("glyphs")) {
                int colour = args.size() > 1 ? Integer.parseInt(args.get(1)) : 1;
                int size = args.size() > 2 ? Integer.parseInt(args.get(2)) : 1;
                for (Object[] glyph : font(new File(folder, args.get(0)))) {
                    int w = (Integer) glyph[1], h = (Integer) glyph[2];
                    byte[] ink = (byte[]) glyph[3];
                    byte[] block = new byte[w * size * h * size];
                    for (int y = 0; y < h * size; y++)
                        for (int x = 0; x < w * size; x++)
                            block[y * w * size + x] = (byte) (ink[y / size * w + x / size] * colour);
                    modules.add(new int[] {w * size, h * size});
                    pixels.add(block);
                }
            } else if (key.equals("frame") || key.equals("frames")) {
                int copies = key.equals("frames") ? Integer.parseInt(args.remove(0)) : 1;
                List<int[]> frame = new ArrayList<int[]>();
                for (String placement : args)
                    frame.add(numbers(placement, 4));
                for (int k = 0; k < copies; k++)
                    frames.add(frame);
            } else if (key.equals("anim")) {
                List<int[]> anim = new ArrayList<int[]>();
                for (String entry : args) {
                    int[] e = numbers(entry, 3);
                    // The entry is stored as {frame, flags, duration}, so the file holds the
                    // duration after the flags: "4,6,1" is written as frame 4, flags 1, duration
                    // 6.
                    anim.add(new int[] {e[0], e[2], e[1]});
                }
                anims.add(anim);
            } else {
                throw new IOException(folder + ": unexpected " + key + " in a sprite");
            }
        }
        out.writeShort(modules.size());
        for (int k = 0; k < modules.size(); k++) {
            out.writeShort(modules.get(k)[0]);
            out.writeShort(modules.get(k)[1]);
            out.writeByte(pixels.get(k) == null ? 0 : 1);
            if (pixels.get(k) != null)
                out.write(pixels.get(k));
        }
        out.writeShort(frames.size());
        for (List<int[]> frame : frames) {
            // The placement count and the module index are single bytes, so values above 255 wrap.
            out.writeByte(frame.size());
            for (int[] p : frame) {
                out.writeByte(p[0]);
                out.writeShort(p[1]);
                out.writeShort(p[2]);
                out.writeByte(p[3]);
            }
        }
        out.writeShort(anims.size());
        for (List<int[]> anim : anims) {
            out.writeShort(anim.size());
            for (int[] e : anim) {
                out.writeShort(e[0]);
                out.writeByte(e[1]);
                out.writeByte(e[2]);
            }
        }
        out.writeByte(palettes.size());
        // Only the first palette's length is written, so every palette should hold as many colours
        // as the first. A sprite with no palette line fails here.
        out.writeShort(palettes.get(0).length);
        for (int[] palette : palettes)
            for (int colour : palette)
                out.writeInt(colour);
        return i;
    }

    /** "a,b,c" as n numbers, the missing ones 0. */
    static int[] numbers(String text, int n) {
        String[] parts = text.split(",");
        int[] values = new int[n];
        // More parts than n fail, and missing ones stay 0: "3,10,-4" with n 4 gives {3, 10, -4,
        // 0}.
        for (int k = 0; k < parts.length; k++)
            values[k] = Integer.parseInt(parts[k]);
        return values;
    }

    /** The glyphs of a font file, each {character, width, height, pixels}. */
    static List<Object[]> font(File file) throws IOException {
        List<Object[]> glyphs = new ArrayList<Object[]>();
        List<String> rows = null;
        List<String> lines = new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        // The sentinel closes the last glyph as a following "=" line would. Its own glyph is
        // dropped below, so an empty file gives no glyphs.
        lines.add("=end");
        for (String line : lines) {
            if (line.startsWith(";"))
                continue;
            if (line.startsWith("=")) {
                if (rows != null) {
                    Object[] glyph = glyphs.get(glyphs.size() - 1);
                    // The first row sets the width. A glyph needs at least one row, and later rows
                    // must be at least that long; longer rows are cut.
                    int width = rows.get(0).length();
                    byte[] ink = new byte[width * rows.size()];
                    for (int y = 0; y < rows.size(); y++)
                        for (int x = 0; x < width; x++)
                            ink[y * width + x] = (byte) (rows.get(y).charAt(x) == '#' ? 1 : 0);
                    glyph[1] = width;
                    glyph[2] = rows.size();
                    glyph[3] = ink;
                }
                String name = line.substring(1);
                // Only "=space" is read as a name; any other line uses its first character, so
                // "=ab" names 'a'.
                glyphs.add(new Object[] {name.equals("space") ? ' ' : name.charAt(0), 0, 0, null});
                rows = new ArrayList<String>();
            } else if (!line.trim().isEmpty()) {
                rows.add(line.trim());
            }
        }
        glyphs.remove(glyphs.size() - 1);
        return glyphs;
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so only the low 24 bits of the colour count.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A type-0 MIDI file of one note at 120 beats a minute (480 ticks a beat, 1 ms a tick). */
    static byte[] note(int key, int millis) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then a note-on on channel 0 at velocity 100. A rest is key 0 at velocity 0,
        // which MIDI treats as a note-off, so nothing sounds.
        track.write(new byte[] {0, (byte) 0x90, (byte) key, (byte) (key == 0 ? 0 : 100)});
        // The length is written as a MIDI variable-length number: leading zero 7-bit groups are
        // skipped and the others carry the continuation bit, so 1000 gives 0x87 0x68 (7 x 128 +
        // 104).
        for (int shift = 21; shift > 0; shift -= 7)
            if (millis >> shift != 0)
                track.write(0x80 | millis >> shift & 0x7F);
            else if (track.size() > 4)
                track.write(0x80);
        track.write(millis & 0x7F);
        // The note-off comes millis ticks later, then a zero delta and the end-of-track meta
        // event.
        track.write(new byte[] {(byte) 0x80, (byte) key, 0, 0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }

    static void write(File file, List<byte[]> entries) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(entries.size());
        int offset = 0;
        // There are count+1 offsets from the end of the table: entries of 3, 0 and 5 bytes give 0,
        // 3, 3, 8, so an empty entry shows as two equal offsets.
        for (int i = 0; i <= entries.size(); i++) {
            out.writeInt(offset);
            if (i < entries.size())
                offset += entries.get(i).length;
        }
        for (byte[] entry : entries)
            out.write(entry);
        out.close();
    }
}
