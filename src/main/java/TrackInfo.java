/**
 * Holds a single constant, a start frame of 100, and nothing else.
 */
final class TrackInfo {
    static final int startFrame = 100;
}
