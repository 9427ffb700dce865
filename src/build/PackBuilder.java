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
 * texts.txt gives pack 0: lines "id text", entry id = the text in UTF-8.
 * N.txt gives pack N: whitespace-separated tokens, '#' starts a comment to the end of the line.
 *   entry [id]        starts the next entry (or entry id; skipped ids are empty entries)
 *   u8 / s8 / u16 / s16 / s32 v...   values of that size, until the next keyword
 *   rgb RRGGBB...     three bytes each
 *   png W H RRGGBB    a PNG image of one colour
 *   note KEY MS       a MIDI file of one note (MIDI key number, 0 for a rest) lasting MS milliseconds
 */
public class PackBuilder {
    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File target = new File(args[1]);
        target.mkdirs();
        write(new File(target, "0"), texts(new File(source, "texts.txt")));
        for (int pack = 1; pack <= 8; pack++) {
            File file = new File(source, pack + ".txt");
            if (file.exists())
                write(new File(target, String.valueOf(pack)), entries(file));
        }
    }

    static List<byte[]> texts(File file) throws IOException {
        List<byte[]> entries = new ArrayList<byte[]>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            if (id != entries.size())
                throw new IOException("text " + entries.size() + " is missing before " + id);
            entries.add(line.substring(space + 1).getBytes(StandardCharsets.UTF_8));
        }
        return entries;
    }

    static List<byte[]> entries(File file) throws IOException {
        List<String> tokens = new ArrayList<String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            for (String token : (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+"))
                if (!token.isEmpty())
                    tokens.add(token);
        }
        List<byte[]> entries = new ArrayList<byte[]>();
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        String type = null;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (token.equals("entry")) {
                if (bytes != null)
                    entries.add(bytes.toByteArray());
                if (i + 1 < tokens.size() && tokens.get(i + 1).matches("\\d+")) {
                    int id = Integer.parseInt(tokens.get(++i));
                    while (entries.size() < id)
                        entries.add(new byte[0]);
                }
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                type = null;
            } else if (token.equals("png")) {
                out.write(png(Integer.parseInt(tokens.get(++i)), Integer.parseInt(tokens.get(++i)),
                        Integer.parseInt(tokens.get(++i), 16)));
                type = null;
            } else if (token.equals("note")) {
                out.write(note(Integer.parseInt(tokens.get(++i)), Integer.parseInt(tokens.get(++i))));
                type = null;
            } else if (token.matches("u8|s8|u16|s16|s32|rgb")) {
                type = token;
            } else if (type == null) {
                throw new IOException(file + ": unexpected " + token);
            } else if (type.equals("rgb")) {
                int rgb = Integer.parseInt(token, 16);
                out.writeByte(rgb >> 16);
                out.writeByte(rgb >> 8);
                out.writeByte(rgb);
            } else {
                int value = Integer.parseInt(token);
                if (type.endsWith("8"))
                    out.writeByte(value);
                else if (type.endsWith("16"))
                    out.writeShort(value);
                else
                    out.writeInt(value);
            }
        }
        if (bytes != null)
            entries.add(bytes.toByteArray());
        return entries;
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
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
        track.write(new byte[] {0, (byte) 0x90, (byte) key, (byte) (key == 0 ? 0 : 100)});
        for (int shift = 21; shift > 0; shift -= 7)
            if (millis >> shift != 0)
                track.write(0x80 | millis >> shift & 0x7F);
            else if (track.size() > 4)
                track.write(0x80);
        track.write(millis & 0x7F);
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
