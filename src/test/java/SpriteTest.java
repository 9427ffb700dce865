/*
 * Tests a sprite used as a font: text wrapping and measuring, anchored drawing, palette escapes,
 * animation loops and the release of a shared definition. Each test gets a fresh sprite loaded
 * from the bytes that data() writes, draws onto the phone screen's graphics, and reads single
 * pixels back to check the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, WHITE = 0xFFFFFF;

    /**
     * One solid 3x5 module (colour index 1), frame 0 showing it, animation 0 = frame 0 for 1 game frame
     * then for 2, and two palettes: index 1 red, then green. As a font every character is that glyph.
     */
    static byte[] data() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(3);
        out.writeShort(5);
        out.writeByte(1);
        for (int i = 0; i < 15; i++)
            out.writeByte(1);
        out.writeShort(1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(2);
        out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 2});
        out.writeByte(2);
        out.writeShort(2);
        out.writeInt(0);
        out.writeInt(0xFF000000 | RED);
        out.writeInt(0);
        out.writeInt(0xFF000000 | GREEN);
        return bytes.toByteArray();
    }

    Sprite font;
    Graphics g = Phone.screen.getGraphics();

    @Before
    public void setUp() throws IOException {
        font = new Sprite();
        font.load(data(), 0);
        // An all-zero map sends every character to glyph 0, so any letter draws the solid 3x5
        // block.
        font.layout.setCharMap(new byte[128]);
        font.layout.setSpaceWidth(2);
        font.layout.setCharSpacing(1);
        font.layout.setLineSpacing(1);
        font.layout.setLineHeight(5);
        // Clearing to white lets each test tell untouched pixels from drawn ones.
        g.setColor(WHITE);
        g.fillRect(0, 0, 176, 208);
    }

    @Test
    public void wrapBreaksAfterSpacesAndGivesEndsAndWidths() {
        // "aa" is 3+1+3 = 7 wide; "aa aa" (18) does not fit in 12.
        assertArrayEquals(new short[] {3, 3, 7, 6, 7, 9, 11}, font.layout.wrapText("aa aa aaa", 12));
    }

    @Test
    public void measureGivesWidestLineAndLineHeights() {
        font.layout.measure("aa\naaa");
        // The widest line is "aaa" at 11 wide, and the height is two lines of 5 plus one line
        // spacing.
        assertEquals(11, TextRange.width());
        assertEquals(5 + 1 + 5, TextRange.height());
    }

    @Test
    public void rightAnchorEndsTheTextAtX() {
        // "aa" is 7 wide, so its right edge at 20 puts it on columns 13 to 19.
        font.drawString(g, "aa", 20, 0, Graphics.TOP | Graphics.RIGHT);
        assertEquals(WHITE, Phone.pixel(12, 0));
        assertEquals(RED, Phone.pixel(13, 0));
        assertEquals(RED, Phone.pixel(19, 4));
        assertEquals(WHITE, Phone.pixel(20, 0));
    }

    @Test
    public void escapeSwitchesPaletteForTheRestOfTheText() {
        // The second glyph starts at x 4 (3 wide plus 1 spacing); the palette is back to 0 after
        // drawing.
        font.drawString(g, "a\\1a", 0, 0, 0);
        assertEquals(RED, Phone.pixel(0, 0));
        assertEquals(GREEN, Phone.pixel(4, 0));
        assertEquals(0, font.getPalette());
    }

    @Test
    public void animationEndsAfterItsLoops() {
        // One loop takes 1+2 = 3 updates, so two loops finish on the sixth update and rest on
        // entry 1.
        font.setAnimation(0, 2);
        for (int i = 0; i < 5; i++)
            font.update();
        assertFalse(font.isFinished());
        font.update();
        assertTrue(font.animationDone);
        assertEquals(1, font.frame);
    }

    @Test
    public void sharedDefinitionSurvivesOneUsersRelease() {
        // The second sprite shares the first's layout, so releasing it must leave the images that
        // the first still draws with.
        Sprite other = new Sprite(font.layout, 0, 0);
        other.release();
        font.setPalette(1);
        font.drawFrame(g, 0, 5, 5);
        assertEquals(GREEN, Phone.pixel(5, 5));
        font.release();
        assertNull(font.layout.indexedImages);
    }
}
