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
 *   tone HZ MS        a WAV sound: a square tone (HZ 0 is silence)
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
            } else if (token.equals("tone")) {
                out.write(tone(Integer.parseInt(tokens.get(++i)), Integer.parseInt(tokens.get(++i))));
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

    /** A mono 8-bit 8 kHz WAV file holding a square tone. */
    static byte[] tone(int hertz, int millis) throws IOException {
        int rate = 8000;
        int samples = rate * millis / 1000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++)
            out.writeByte(hertz == 0 ? 128 : (i * 2 * hertz / rate) % 2 == 0 ? 160 : 96);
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
