/**
 * Holds a single constant, steerCenter, fixed at 0.
 */
final class Physics {
    static final int steerCenter = 0;
}
