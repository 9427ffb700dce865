/** Plays one animation of a sprite definition at a position; its statics are the sound engine. */
final class Countdown {
    Countdown(SpriteData layout, int x, int y) {
    }

    void start(int animation, int loops) {
    }

    void configure(int x, int y) {
    }

    boolean isDone() {
        return true;
    }

    void update() {
    }

    void advance(int dt) {
    }

    void tick() {
    }

    void tick(int dt) {
    }

    void paint() {
    }

    void release() {
    }

    static void pauseAll(int unused) {
    }

    static void init(int slots) {
    }

    static void load(String pack, int id) {
    }

    static void play(int channel, int id, int loops, int volume, int priority) {
    }

    static boolean isPlaying(int channel) {
        return false;
    }

    static void stopAll() {
    }

    static void setVolume(int volume) {
    }

    static void updateSounds() {
    }

    static void setState(int state) {
    }

    static void prepare(int id) {
    }
}
