/**
 * Holds the point 176, 208, matching Layout.softKeyX and softKeyY.
 */
final class Popup {
    static final int x = 176;
    static final int y = 208;
}
