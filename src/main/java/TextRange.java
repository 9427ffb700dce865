/** The text limits the bitmap font draws within, its last measure, and the flip transforms. */
final class TextRange {
    // Drawing and measuring use only text[start..end); -1 = from the start / to the end.
    static int start = -1;
    static int end = -1;
    // drawRegion transform per flip flags (bit 0 x, bit 1 y): none, mirror, flip y, both.
    static int[] transforms = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };
    // Set by SpriteData.measure.
    static int measuredWidth;
    static int measuredHeight;

    /**
     * Width and height return the size from the last SpriteData.measure call. Moving start or end
     * leaves them unchanged until measure runs again.
     */
    static int width() {
        return measuredWidth;
    }

    static int height() {
        return measuredHeight;
    }
}
