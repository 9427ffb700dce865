import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite definition: modules (image pieces), frames built from placed modules, animations built from
 * frames, and palettes. Sprites that share one definition hold the same instance.
 */
final class SpriteData {
    short[] imageWidths;
    short[] imageHeights;
    byte[][] indexedImages;
    Image[][] imagePixels;
    int paletteCount;
    int[][] palettes;
    int frameTotal;
    byte[] frameModuleCounts;
    int[] frameModuleOffsets;
    byte[] moduleIndices;
    short[] moduleX;
    short[] moduleY;
    byte[] moduleFlags;
    int[] frameStart;
    byte[] frameFlags;

    void getRect(int frame, int index, int[] out, int flags) {
    }

    int getFrameId(int animation, int animFrame) {
        return 0;
    }

    int getOffsetX(int id) {
        return 0;
    }

    int getOffsetY(int id) {
        return 0;
    }

    void drawFrame(Graphics g, int animation, int animFrame, int x, int y, int flags) {
    }

    void cacheFrames() {
    }

    void releaseSource() {
    }

    void setCharMap(byte[] map) {
    }

    void setSpaceWidth(int width) {
    }

    void setCharSpacing(int spacing) {
    }

    void setLineSpacing(int spacing) {
    }

    void setLineHeight(int height) {
    }

    int getLineHeight() {
        return 0;
    }

    int getLineSpacing() {
        return 0;
    }

    void setTextMode(int mode) {
    }

    short[] wrapText(String text, int width) {
        return new short[] {0};
    }

    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
    }

    void measure(String text) {
    }

    void drawNumber(Graphics g, int value, int radix, int digits, int x, int y, int anchor, boolean pad) {
    }
}
