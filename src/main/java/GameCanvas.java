import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The screen and its services: the frame loop, keys, fixed-point arithmetic, the data packs, the texts
 * and the record store. Everything but the loop is static, as GameScreen uses it.
 */
abstract class GameCanvas extends Canvas implements Runnable {
    // Fixed-point numbers keep FIXED_SHIFT fraction bits.
    static final int FIXED_SHIFT = 10;
    /**
     * 1 << 10 = 1024 is 1.0; fixedHalf, 512, is 0.5.
     */
    static final int fixedOne = 1 << FIXED_SHIFT;
    static final int fixedHalf = fixedOne >> 1;
    // Angles are fixed-point degrees: SIN_PERIOD is a full turn.
    static final int SIN_PERIOD = 360 << FIXED_SHIFT;
    // Pi in fixed point: doubled, it turns the swing's launch speed (GameScreen) from turns a second
    // into radians, and from pixels into the flight's fixed-point pixels.
    static final int fixedPi = 3217;
    /**
     * 270, 360, 90 and 180 degrees in fixed degrees: 276480, 368640 (SIN_PERIOD), 92160 and
     * 184320.
     */
    static final int wrapLimitHigh = SIN_PERIOD * 3 / 4;
    static final int wrapStepHigh = SIN_PERIOD;
    static final int wrapLimitLow = SIN_PERIOD / 4;
    static final int wrapStepLow = SIN_PERIOD / 2;
    // Milliseconds the loop aims to give each frame; one frame is never counted as longer than
    // maxFrameTime.
    static final int FRAME_MILLIS = 60;
    /**
     * A long stall counts as 250 ms, so one frame's update never takes a bigger jump.
     */
    static final int maxFrameTime = 250;

    static Graphics graphics;
    static boolean isPaused;
    static boolean resumed;
    static long lastFrameTime;
    static int frameTime;
    static int totalTime;
    // One second in the step's units; a twelfth of it is the step of a frame with no measured time.
    static int oneSecond = fixedOne;
    static int frameCounter;

    static GameCanvas instance;
    static Display display;
    private static Thread thread;
    private static boolean running;
    private static Image screen;
    private static Graphics screenGraphics;
    private static boolean screenLost;

    GameCanvas(Object midlet, Object display) {
        // The static services reach the canvas through this.
        instance = this;
        GameCanvas.display = (Display) display;
        // Set first, so getWidth and getHeight cover the whole display when the screen image is
        // made.
        setFullScreenMode(true);
    }

    /** One frame of the game: update and draw. */
    abstract void runFrame();

    void start() {
        running = true;
        lastFrameTime = System.currentTimeMillis();
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frameTime = (int) (start - lastFrameTime);
            if (frameTime > maxFrameTime)
                frameTime = maxFrameTime;
            // serviceRepaints waits for paint, so the frame is finished before the loop measures
            // and sleeps.
            repaint();
            serviceRepaints();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                // At least 1 ms even after an overrun, so the event thread gets to deliver keys.
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (screen == null) {
            // Made on the first paint, when the canvas size is known; it starts marked lost so
            // that the first clear happens.
            screen = Image.createImage(getWidth(), getHeight());
            screenLost = true;
        }
        graphics = screenGraphics = screen.getGraphics();
        // Latched once per frame, so every check in runFrame sees one key state.
        latchKeys();
        runFrame();
        frameCounter++;
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        isPaused = true;
        // Audio stops while the canvas is hidden.
        pauseAudio();
    }

    protected void showNotify() {
        if (isPaused) {
            isPaused = false;
            resumed = true;
            // The image may have lost its picture while hidden, so the next clear repaints it.
            screenLost = true;
            // The time spent hidden is not counted as a frame.
            lastFrameTime = System.currentTimeMillis();
        }
    }

    static void exitApp() {
        running = false;
        // destroyApp cleans up first; notifyDestroyed then tells the platform the MIDlet has
        // ended.
        GloftTOPG.instance.destroyApp(true);
        GloftTOPG.instance.notifyDestroyed();
    }

    static void pauseAudio() {
        Countdown.stopAll();
    }

    static void collectGarbage() {
        System.gc();
    }

    // ---- Drawing helpers ----

    static void fillArea(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    /**
     * Clears the rectangle of the current graphics to white, as each frame starts. The screen keeps
     * its picture from frame to frame, as screens that draw their background once rely on, so on the
     * screen it is cleared only after it was hidden and its picture lost.
     */
    static void drawClearBackground(int x, int y, int w, int h) {
        if (graphics == screenGraphics) {
            if (!screenLost)
                return;
            screenLost = false;
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x, y, w, h);
    }

    /** System-font text; a vertical centre anchor is placed by hand, as Graphics takes none. */
    static void drawString(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP's drawString rejects VCENTER, so the text is lifted half a font height and
            // anchored at TOP instead.
            y -= Font.getDefaultFont().getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor);
    }

    // ---- Keys ----
    // Game keys: 1 up, 2 down, 3 left, 4 right, 5 fire, 6-15 keypad 0-9, 16 '*', 17 '#', 18 the confirm
    // soft key, 19 the back soft key. An event's edge is seen by the one frame that follows it.

    private static final int KEYS = 20;
    private static final boolean[] held = new boolean[KEYS];
    private static final boolean[] pressedNext = new boolean[KEYS];
    private static final boolean[] releasedNext = new boolean[KEYS];
    private static final boolean[] pressed = new boolean[KEYS];
    private static final boolean[] released = new boolean[KEYS];
    // A key held while the edges were dropped: its press was used, so its release is not an edge.
    private static final boolean[] pressUsed = new boolean[KEYS];
    private static int keyNext = -1;
    private static int keyNow = -1;

    private static void latchKeys() {
        // Key events arrive on another thread; held is the lock for every key array.
        synchronized (held) {
            for (int i = 0; i < KEYS; i++) {
                pressed[i] = pressedNext[i];
                released[i] = releasedNext[i];
                // Cleared once copied, so each edge is seen by one frame only.
                pressedNext[i] = releasedNext[i] = false;
            }
            keyNow = keyNext;
            keyNext = -1;
        }
    }

    /** The game key of a phone key code; 0 for a key the game does not use. */
    int gameKey(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9)
            return 6 + code - KEY_NUM0;
        if (code == KEY_STAR)
            return 16;
        if (code == KEY_POUND)
            return 17;
        // Soft keys -6 and -7: unswapped, -7 is confirm (18) and -6 is back (19);
        // Layout.softKeysSwapped trades them.
        if (code == -6 || code == -7)
            return (code == -7) != Layout.softKeysSwapped ? 18 : 19;
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is no key; that leaves
            // action 0.
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 5;
        }
        return 0;
    }

    protected void keyPressed(int code) {
        int key = gameKey(code);
        synchronized (held) {
            // Unused keys all land on index 0, which the arrays count among their 20.
            held[key] = true;
            // A fresh press makes its release an edge again.
            pressUsed[key] = false;
            pressedNext[key] = true;
            keyNext = key;
        }
    }

    /** A held direction key repeats its press; a held fire or soft key does not. */
    protected void keyRepeated(int code) {
        int key = gameKey(code);
        if (key >= 1 && key <= 4)
            keyPressed(code);
    }

    protected void keyReleased(int code) {
        int key = gameKey(code);
        synchronized (held) {
            held[key] = false;
            // A key held through clearKeys gives no release edge.
            releasedNext[key] = !pressUsed[key];
        }
    }

    static boolean isKeyPressed(int key) {
        return pressed[key];
    }

    static boolean wasReleased(int key) {
        return released[key];
    }

    static boolean isKeyHeld(int key) {
        return held[key];
    }

    /** The game key pressed this frame (0 for an unused key), or -1. */
    static int pollKey() {
        return keyNow;
    }

    static void clearKeys() {
        synchronized (held) {
            for (int i = 0; i < KEYS; i++) {
                pressed[i] = released[i] = pressedNext[i] = releasedNext[i] = false;
                // Keys down now: their later release is not reported.
                pressUsed[i] = held[i];
            }
            keyNow = keyNext = -1;
        }
    }

    // ---- Fixed point and angles ----

    static int toFixed(int value) {
        return value << FIXED_SHIFT;
    }

    static int fromFixed(int value) {
        return value >> FIXED_SHIFT;
    }

    static int fixedMul(int a, int b) {
        // The product is taken in long: 100.0 x 100.0 is 102400 x 102400, past an int.
        // fixedMul(3072, 512) = 1536, that is 3 x 0.5 = 1.5.
        return (int) ((long) a * b >> FIXED_SHIFT);
    }

    static int fixedAdd(int a, int b) {
        return a + b;
    }

    static int fixedDiv(int a, int b) {
        // The dividend is shifted in long so large values keep their bits; a divisor of 0 throws
        // ArithmeticException. fixedDiv(1024, 3072) = 341, about 0.333.
        return (int) (((long) a << FIXED_SHIFT) / b);
    }

    /** Milliseconds to the scaled step: the caller divides by 1000 for the step of that time. */
    static int scale(int millis) {
        return millis << FIXED_SHIFT;
    }

    static int computeScale(int value) {
        return value << FIXED_SHIFT;
    }

    /** A byte 0..255 as a fixed-point fraction of one. */
    static int byteToFixed(int value) {
        // 255 gives 1024; 128 gives 131072 / 255 = 514.
        return (value << FIXED_SHIFT) / 255;
    }

    static int secondsToTime(int seconds) {
        return seconds << FIXED_SHIFT;
    }

    /** A race time in whole seconds. */
    static int toDisplayTime(int time) {
        // Rounds toward minus infinity: 3500, about 3.4 s, shows as 3.
        return time >> FIXED_SHIFT;
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** How far apart two lateral positions are. */
    static int lateralGap(int value) {
        return abs(value);
    }

    static int sin(int angle) {
        // Rounds half up: sin(90 << 10) = 1024, sin(30 << 10) = 512.
        return (int) Math.floor(Math.sin(Math.toRadians((double) angle / fixedOne)) * fixedOne + 0.5);
    }

    static int cos(int angle) {
        // A quarter turn ahead: cos(0) = sin(92160) = 1024.
        return sin(angle + SIN_PERIOD / 4);
    }

    static int toDegrees(int angle) {
        return angle >> FIXED_SHIFT;
    }

    private static final Random random = new Random();

    /** A random number from min up to, not including, max. */
    static int random(int min, int max) {
        // max must be above min, else nextInt throws IllegalArgumentException; random(0, 3) gives
        // 0, 1 or 2.
        return min + random.nextInt(max - min);
    }

    // ---- Packs ----
    // A pack is the resource "/N": a big-endian u16 entry count, then count+1 u32 offsets of the entries
    // from the end of that table (the last one is the end of the data), then the entries' bytes.

    private static byte[] pack;
    private static int dataStart;
    private static int position;

    static void openPack(String name) {
        closePack();
        try {
            // A missing resource gives null; the read then throws and the catch leaves pack null.
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            byte[] buffer = new byte[4096];
            int length = 0;
            // Reads until the end of the stream; a full buffer doubles first, so no read is ever
            // asked for 0 bytes.
            for (int n; (n = in.read(buffer, length, buffer.length - length)) > 0; ) {
                length += n;
                if (length == buffer.length) {
                    byte[] grown = new byte[length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
            }
            in.close();
            // The buffer may run past the data; entries are found by their offsets, not by its
            // length.
            pack = buffer;
            position = 0;
            // Two bytes of count, then count + 1 offsets: a count of 3 puts the data at 2 + 16 =
            // 18.
            dataStart = 2 + 4 * (readShort() + 1);
            position = dataStart;
        } catch (Exception e) {
            pack = null;
        }
    }

    static void closePack() {
        pack = null;
    }

    private static int entryOffset(int id) {
        int saved = position;
        // Offset id sits after the 2-byte count; position is put back, so reading continues where
        // it was.
        position = 2 + 4 * id;
        int offset = readInt();
        position = saved;
        return offset;
    }

    static void selectEntry(int id) {
        position = dataStart + entryOffset(id);
    }

    static byte[] loadEntry(int id) {
        int start = entryOffset(id);
        // An entry's length is the next offset minus its own, hence the extra offset at the
        // table's end.
        byte[] data = new byte[entryOffset(id + 1) - start];
        System.arraycopy(pack, dataStart + start, data, 0, data.length);
        return data;
    }

    static int readByte() {
        // Signed, -128..127; readShort masks each byte.
        return pack[position++];
    }

    static int readShort() {
        return (readByte() & 0xFF) << 8 | readByte() & 0xFF;
    }

    static int readInt() {
        // readShort is unsigned, so the low half is not sign-extended into the high one.
        return readShort() << 16 | readShort();
    }

    static int readValue() {
        // The u16 as signed: 0xFFFF reads as -1.
        return (short) readShort();
    }

    static void readBytes(byte[] out, int offset, int length) {
        System.arraycopy(pack, position, out, offset, length);
        position += length;
    }

    static void skipBytes(int count) {
        position += count;
    }

    // ---- Texts ----
    // A text pack holds chunks of texts, one chunk an entry: a u16 count, then count times a u16 text
    // id, a u16 byte length and the text in UTF-8. Chunk 0 holds every text; a later chunk replaces
    // the texts of its ids while a part of the game (a race) uses them in another sense.

    private static String[] texts = new String[0];

    /** Starts the texts afresh from chunk 0 of the pack. */
    static void loadTexts(String name) {
        // Texts from earlier chunks are dropped.
        texts = new String[0];
        loadChunks(name, 0, 0);
    }

    /** Reads chunks first to last of the pack over the texts. */
    private static void loadChunks(String name, int first, int last) {
        openPack(name);
        for (int chunk = first; chunk <= last; chunk++) {
            selectEntry(chunk);
            for (int count = readShort(); count > 0; count--) {
                int id = readShort();
                int length = readShort();
                // Ids may skip; the gaps stay null.
                if (id >= texts.length) {
                    String[] grown = new String[id + 1];
                    System.arraycopy(texts, 0, grown, 0, texts.length);
                    texts = grown;
                }
                try {
                    texts[id] = new String(pack, position, length, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    texts[id] = "";
                }
                // The String is built straight from the pack, so position is moved past the text
                // by hand.
                position += length;
            }
        }
        closePack();
    }

    static String getText(int id) {
        return texts[id];
    }

    static void loadPackRange(String name, int first, int last) {
        openPack(name);
    }

    static void initResources(int a, int b) {
        closePack();
    }

    /** The menus' texts: the chunk over the texts. */
    static void loadMenuTexts(String name, int chunk) {
        loadChunks(name, chunk, chunk);
    }

    static void loadTextChunk(String name, int chunk) {
        loadChunks(name, chunk, chunk);
    }

    /** The race's texts: chunks first to last over the texts. */
    static void loadRaceTexts(String name, int first, int last) {
        loadChunks(name, first, last);
    }

    static int defaultOptionIndex() {
        return 0;
    }

    // ---- Record store ----

    /** The record's bytes, or null when there is none. */
    static byte[] loadRecord(String name) {
        try {
            // With false, a store that doesn't exist throws, and the catch returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // RMS record ids start at 1; an empty store gives null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Creates or replaces the record; a failure is ignored. */
    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
