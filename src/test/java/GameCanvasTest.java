/*
 * Checks GameCanvas's static services: keys latched between frames, big-endian reads from pack
 * files written beside the test classes, UTF-8 texts, replaced records and fixed-point maths. The
 * canvas's runFrame is empty, so each paint call counts as one frame for the key state, which is
 * static and carries over between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class GameCanvasTest {
    private final Object phone = Phone.screen;
    private final GameCanvas canvas = new GameCanvas(null, null) {
        void runFrame() {
        }
    };

    @Test
    public void aPressAndReleaseInOneFrameAreBothSeenByTheNextFrameOnly() {
        GameCanvas.clearKeys();
        // Key code -7 is game key 18. The press and release both arrive before any frame, so
        // neither shows until paint. After it, the key reads as pressed and released but not held,
        // and pollKey hands it out once.
        canvas.keyPressed(-7);
        canvas.keyReleased(-7);
        assertFalse(GameCanvas.isKeyPressed(18));
        canvas.paint(Phone.screen.getGraphics());
        assertTrue(GameCanvas.isKeyPressed(18));
        assertTrue(GameCanvas.wasReleased(18));
        assertFalse(GameCanvas.isKeyHeld(18));
        assertEquals(18, GameCanvas.pollKey());
        // The next frame drops both edges, and pollKey's -1 means there is no key.
        canvas.paint(Phone.screen.getGraphics());
        assertFalse(GameCanvas.isKeyPressed(18));
        assertFalse(GameCanvas.wasReleased(18));
        assertEquals(-1, GameCanvas.pollKey());
    }

    @Test
    public void heldLastsUntilReleaseAndClearKeysDropsTheEdgesAndTheComingRelease() {
        canvas.keyPressed(Canvas.KEY_NUM0 + 3);
        canvas.paint(Phone.screen.getGraphics());
        canvas.paint(Phone.screen.getGraphics());
        assertTrue(GameCanvas.isKeyHeld(9));
        canvas.keyPressed(Canvas.KEY_POUND);
        canvas.paint(Phone.screen.getGraphics());
        // clearKeys drops the pound press (17) already seen and the release still to come for key
        // 9 (KEY_NUM0 + 3): afterwards the key stops being held, but wasReleased stays false.
        GameCanvas.clearKeys();
        assertFalse(GameCanvas.isKeyPressed(17));
        assertEquals(-1, GameCanvas.pollKey());
        canvas.keyReleased(Canvas.KEY_NUM0 + 3);
        canvas.paint(Phone.screen.getGraphics());
        assertFalse(GameCanvas.isKeyHeld(9));
        assertFalse("the release of a key whose press was used", GameCanvas.wasReleased(9));
    }

    /**
     * Writes a pack next to Phone.class as a short count, then count + 1 int offsets, then the
     * entries' bytes; for entries of 2 and 9 bytes the offsets are 0, 2 and 11.
     */
    private static void writePack(String name, byte[][] entries) throws Exception {
        File file = new File(new File(GameCanvasTest.class.getResource("/Phone.class").toURI()).getParentFile(), name);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(entries.length);
        int offset = 0;
        // The extra pass writes the closing offset, the total length, and adds nothing to it.
        for (int i = 0; i <= entries.length; i++) {
            out.writeInt(offset);
            offset += i < entries.length ? entries[i].length : 0;
        }
        for (int i = 0; i < entries.length; i++)
            out.write(entries[i]);
        out.close();
    }

    @Test
    public void entriesAreReadBigEndianAcrossEntriesAndPacks() throws Exception {
        writePack("t1", new byte[][] {{1, 2}, {(byte) 0xFF, (byte) 0xFE, 0, 0, 1, 0, (byte) 0x80, 5, 6}});
        writePack("t2", new byte[][] {{0, 1, 0, 1, 0, 5, 'c', 'a', 'f', (byte) 0xC3, (byte) 0xA9},
                {0, 1, 0, 1, 0, 3, 't', 'e', 'a'}});
        GameCanvas.openPack("/t1");
        GameCanvas.selectEntry(1);
        // Entry 1 starts FF FE, 00 00 01 00, 80: a short read unsigned as 65534, an int of 256,
        // then a byte read signed as -128.
        assertEquals(0xFFFE, GameCanvas.readShort());
        assertEquals(256, GameCanvas.readInt());
        assertEquals(-128, GameCanvas.readByte());
        // loadEntry(0) leaves the read position in entry 1 where it was: skipping 05 leaves 06
        // next.
        assertArrayEquals(new byte[] {1, 2}, GameCanvas.loadEntry(0));
        GameCanvas.skipBytes(1);
        assertEquals(6, GameCanvas.readByte());
        GameCanvas.openPack("/t2");
        GameCanvas.selectEntry(1);
        assertEquals(1, GameCanvas.readShort());
        GameCanvas.loadTexts("/t2");
        // The bytes C3 A9 decode as é, so texts are read as UTF-8.
        assertEquals("caf\u00e9", GameCanvas.getText(1));
        // After loadRaceTexts, text 1 is entry 1's string instead of entry 0's.
        GameCanvas.loadRaceTexts("/t2", 1, 1);
        assertEquals("tea", GameCanvas.getText(1));
    }

    @Test
    public void aMissingPackFailsOnReading() {
        // Opening a missing pack does not throw; the first read does. If it returned instead, the
        // AssertionError, which is no RuntimeException, would fail the test.
        GameCanvas.openPack("/none");
        try {
            GameCanvas.readByte();
            throw new AssertionError();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void theRecordIsReplacedAndAMissingOneIsNull() {
        assertNull(GameCanvas.loadRecord("absent"));
        // A second save under the same name replaces the whole record, so the longer first one
        // leaves no trailing 3.
        GameCanvas.saveRecord("save", new byte[] {1, 2, 3});
        GameCanvas.saveRecord("save", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, GameCanvas.loadRecord("save"));
    }

    @Test
    public void fixedPointAndAngles() {
        assertEquals(3, GameCanvas.fromFixed(GameCanvas.toFixed(3)));
        assertEquals(GameCanvas.toFixed(6), GameCanvas.fixedMul(GameCanvas.toFixed(2), GameCanvas.toFixed(3)));
        assertEquals(GameCanvas.fixedHalf, GameCanvas.fixedDiv(GameCanvas.toFixed(1), GameCanvas.toFixed(2)));
        // sin takes fixed-point degrees, with toFixed(90) giving fixedOne. SIN_PERIOD is a whole
        // turn: half of it gives a cosine of -fixedOne, and an eighth converts to 45 degrees.
        assertEquals(GameCanvas.fixedOne, GameCanvas.sin(GameCanvas.toFixed(90)));
        assertEquals(-GameCanvas.fixedOne, GameCanvas.cos(GameCanvas.SIN_PERIOD / 2));
        assertEquals(0, GameCanvas.sin(GameCanvas.SIN_PERIOD));
        assertEquals(45, GameCanvas.toDegrees(GameCanvas.SIN_PERIOD / 8));
        assertEquals(GameCanvas.toFixed(2), GameCanvas.scale(2000) / 1000);
        for (int i = 0; i < 200; i++) {
            // random's upper bound is excluded: (3, 5) gives only 3 or 4 across 200 draws.
            int r = GameCanvas.random(3, 5);
            assertTrue(r == 3 || r == 4);
        }
    }
}
