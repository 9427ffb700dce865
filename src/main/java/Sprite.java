import javax.microedition.lcdui.Graphics;

/**
 * A sprite: a definition (modules, frames, animations, palettes; see SpriteData for the data format)
 * and the state of one user of it: the animation it plays, where, and its road-object fields.
 */
final class Sprite {
    SpriteData layout;
    // The animation playing (-1 = none yet) and its current entry.
    int animation = -1;
    int frame;
    boolean animationDone;
    // Road objects: the lateral offset given to the constructor, and their game state.
    int offset;
    int state;
    boolean triggered;
    // Flip flags (bit 0 x, bit 1 y) paint() draws with.
    int drawFlags;
    private int time;
    private int loops;
    private boolean playing = true;
    private int x;
    private int y;
    private boolean visible = true;
    private boolean released;

    Sprite() {
    }

    /** A sprite sharing layout with other sprites, at (x, y); x is also its road offset. */
    Sprite(SpriteData layout, int x, int y) {
        this.layout = layout;
        // Counts this sprite among the definition's users; release() takes it off again, and the
        // last release drops the source pixels.
        layout.users++;
        offset = x;
        setPosition(x, y);
    }

    /** Reads the definition from data at offset; the format is described at SpriteData(byte[], int). */
    void load(byte[] data, int offset) {
        layout = new SpriteData(data, offset);
        // A freshly read definition has this sprite as its only user.
        layout.users = 1;
    }

    /** Selects the palette the definition draws in (shared by all its users). */
    void setPalette(int palette) {
        layout.palette = palette;
    }

    int getPalette() {
        return layout.palette;
    }

    // ---- Drawing ----

    void drawFrame(Graphics g, int frame, int x, int y) {
        layout.drawPaletteFrame(g, layout.palette, frame, x, y, 0);
    }

    void drawFrame(Graphics g, int animation, int animFrame, int x, int y, int flags) {
        layout.drawFrame(g, animation, animFrame, x, y, flags);
    }

    /** Draws frame with its origin at (x, y), mirrored by flags (bit 0 x, bit 1 y). */
    void drawFrameAligned(Graphics g, int frame, int x, int y, int flags) {
        layout.drawPaletteFrame(g, layout.palette, frame, x, y, flags);
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        layout.drawString(g, text, x, y, anchor);
    }

    int frameCount(int animation) {
        // frameStart has one more entry than there are animations, so animation + 1 is valid even
        // for the last one.
        return layout.frameStart[animation + 1] - layout.frameStart[animation];
    }

    // ---- Geometry ----

    int getFrameWidth(int frame) {
        int[] box = new int[4];
        layout.getBounds(box, frame, 0, 0, 0);
        // A frame without placements has an empty box, so its width is 0.
        return box[2] - box[0];
    }

    int getFrameHeight(int frame) {
        int[] box = new int[4];
        layout.getBounds(box, frame, 0, 0, 0);
        return box[3] - box[1];
    }

    int getModuleX(int frame, int index) {
        return layout.moduleX[layout.frameModuleOffsets[frame] + index];
    }

    int getModuleY(int frame, int index) {
        return layout.moduleY[layout.frameModuleOffsets[frame] + index];
    }

    /** out = {x1, y1, x2, y2} of frame drawn at (x, y) with flags. */
    void getBounds(int[] out, int frame, int x, int y, int flags) {
        layout.getBounds(out, frame, x, y, flags);
    }

    // ---- Images ----

    /** Builds the images of palette for modules first..last (last -1 = all); the last argument is unused (callers pass -1). */
    void prepare(int palette, int first, int last, int unused) {
        layout.buildImages(palette, first, last);
    }

    /** Builds the images of the current palette. */
    void buildCache() {
        layout.buildImages(layout.palette, 0, -1);
    }

    /** Builds the images the given animation entry needs in the current palette; returns its frame id. */
    int prepareFrame(int animation, int animFrame) {
        int id = layout.getFrameId(animation, animFrame);
        int p = layout.frameModuleOffsets[id];
        for (int i = 0; i < layout.frameModuleCounts[id]; i++, p++) {
            // Module numbers are stored as signed bytes; the mask reads 128..255 back as positive.
            int m = layout.moduleIndices[p] & 0xFF;
            layout.buildImages(layout.palette, m, m);
        }
        return id;
    }

    void releaseImages() {
        layout.releaseImages();
    }

    void decodeImage(int module) {
        layout.decodeImage(module);
    }

    /**
     * This sprite no longer needs its definition's source pixels: the last user to be released drops
     * them. The images already built stay, so the sprite (a font, say) can still draw them.
     */
    void release() {
        if (released || layout == null)
            return;
        released = true;
        if (--layout.users <= 0)
            layout.releaseSource();
    }

    // ---- Playing ----

    /** Plays animation forever from its first entry. */
    void setAction(int animation) {
        this.animation = animation;
        frame = 0;
        time = 0;
        // -1: the play count never reaches 0, so the animation repeats until changed.
        loops = -1;
        animationDone = false;
    }

    void resetAnimation(int animation) {
        setAction(animation);
    }

    /**
     * Plays animation loops times (1 once; -1, or any count below 1, forever). A call for the
     * animation already playing and not done changes nothing, so callers may repeat it every frame.
     */
    void setAnimation(int animation, int loops) {
        if (animation == this.animation && !animationDone)
            return;
        setAction(animation);
        this.loops = loops;
    }

    /** false holds the animation where it is; true lets update() play it on. */
    void setPlaying(boolean play) {
        playing = play;
    }

    /** Advances one game frame. At the end of its last play the animation stays on its last entry. */
    void update() {
        if (animation < 0 || animationDone || !playing)
            return;
        // An animation without entries has no entry to time, so it counts as done at once.
        if (frameCount(animation) == 0) {
            animationDone = true;
            return;
        }
        int entry = layout.frameStart[animation] + frame;
        // The entry shows for frameTimes game frames: with 3, the third update moves on. A stored
        // duration of 0 or below (a byte over 127) moves on every update.
        if (++time < layout.frameTimes[entry])
            return;
        time = 0;
        if (++frame < frameCount(animation))
            return;
        // Only a positive count ends: with 2, the first end of play restarts at entry 0 and the
        // second stops.
        if (loops > 0 && --loops == 0) {
            // frame has just passed the end; stepping back keeps the last entry shown.
            frame--;
            animationDone = true;
        } else {
            frame = 0;
        }
    }

    boolean isFinished() {
        return animationDone;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Draws the current animation entry at the position, with drawFlags, on GameCanvas.graphics. */
    void paint() {
        if (visible && animation >= 0)
            layout.drawFrame(GameCanvas.graphics, animation, frame, x, y, drawFlags);
    }

    void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }
}
