/** The text limits and measures the bitmap font works with. */
final class TextRange {
    static int start = -1;
    static int end = -1;
    static int[] transforms = {0, 2, 1, 3};

    static int width() {
        return 0;
    }

    static int height() {
        return 0;
    }
}
