/** The pixel buffer sprite modules are decoded into (palette indices, 0 = transparent), row by row. */
final class RenderBuffer {
    /**
     * Must hold width * height ints for any module decoded into it; SpriteData.decodeImage does
     * not grow it.
     */
    static int[] pixels;
}
