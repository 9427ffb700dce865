import javax.microedition.lcdui.Graphics;

/** A sprite: a definition (modules, frames, animations, palettes) and the state of one user of it. */
final class Sprite {
    SpriteData layout;
    int animation;
    int frame;
    boolean animationDone;
    int offset;
    int state;
    boolean triggered;
    int drawFlags;

    Sprite() {
    }

    Sprite(SpriteData layout, int x, int y) {
        this.layout = layout;
        offset = x;
    }

    void load(byte[] data, int offset) {
    }

    void setPalette(int palette) {
    }

    int getPalette() {
        return 0;
    }

    void drawFrame(Graphics g, int frame, int x, int y) {
    }

    void drawFrame(Graphics g, int animation, int animFrame, int x, int y, int flags) {
    }

    void drawFrameAligned(Graphics g, int frame, int x, int y, int flags) {
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
    }

    int frameCount(int animation) {
        return 0;
    }

    void resetAnimation(int animation) {
    }

    int getFrameWidth(int frame) {
        return 0;
    }

    int getFrameHeight(int frame) {
        return 0;
    }

    int getModuleX(int frame, int index) {
        return 0;
    }

    int getModuleY(int frame, int index) {
        return 0;
    }

    void getBounds(int[] out, int frame, int x, int y, int flags) {
    }

    void prepare(int palette, int a, int b, int c) {
    }

    void buildCache() {
    }

    int prepareFrame(int animation, int animFrame) {
        return 0;
    }

    void releaseImages() {
    }

    void decodeImage(int module) {
    }

    void release() {
    }

    void setAction(int animation) {
    }

    void setAnimation(int animation, int loops) {
    }

    void setLooping(boolean looping) {
    }

    void update() {
    }

    boolean isFinished() {
        return animationDone;
    }

    void setPosition(int x, int y) {
    }

    void setVisible(boolean visible) {
    }

    void paint() {
    }

    void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }
}
