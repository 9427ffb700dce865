/** A type that only GameScreen's unused fields name. */
final class GameObject {
}
