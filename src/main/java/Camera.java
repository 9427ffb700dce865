/**
 * Holds the boost scale only; 1 keeps the player's boost and the HUD bar in one unit.
 */
final class Camera {
    // The player's boost (Actor.boost) to the HUD's boost bar (Config2.boostScale / boostMax): the
    // same units, fixed-point seconds.
    static final int unitScale = 1;
}
