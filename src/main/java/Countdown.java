import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one animation of a sprite definition at a position: the race start countdown, the target cue
 * and the swing stage's landing effects. Its statics are the game's sound engine.
 */
final class Countdown {
    private SpriteData layout;
    private int x;
    private int y;
    private int animation;
    // The entry on show (0 is the animation's first) and how long it has been shown, in the units of
    // the frame step (GameScreen.frameDelta: GameCanvas.oneSecond is one second).
    private int frame;
    private int shown;
    // Loops still to play; 0 or less plays forever.
    private int loops;
    private boolean done = true;

    Countdown(SpriteData layout, int x, int y) {
        this.layout = layout;
        this.x = x;
        this.y = y;
    }

    /** Plays the animation from its first entry, loops times (0 or less: forever). */
    void start(int animation, int loops) {
        this.animation = animation;
        this.loops = loops;
        frame = 0;
        shown = 0;
        // An animation with no entries is done at once, so advance and paint do nothing for it.
        done = entries() == 0;
    }

    void configure(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** True once the loops are over, and before any start; the last entry stays on show. */
    boolean isDone() {
        return done;
    }

    /** Advances one default step, the step of a frame with no measured time. */
    void update() {
        // With oneSecond at 1024 the default step is 1024 / 12 = 85 units.
        advance(GameCanvas.oneSecond / 12);
    }

    /** Advances by dt frame-step units. An entry shows for frameTimes[entry] default steps. */
    void advance(int dt) {
        // Time only moves forward; a zero or negative step changes nothing.
        if (done || dt <= 0)
            return;
        shown += dt;
        int first = layout.frameStart[animation];
        while (!done) {
            // The byte is read unsigned, 0..255: a frameTimes of 3 shows the entry for 85 x 3 =
            // 255 units. The floor of 1 keeps a time of 0 from spinning this loop forever.
            int time = Math.max(1, GameCanvas.oneSecond / 12 * (layout.frameTimes[first + frame] & 0xFF));
            if (shown < time)
                return;
            // The leftover carries into the next entry, so a long step skips entries instead of
            // drifting.
            shown -= time;
            // Past the last entry, loops 2 plays the animation twice and then stays on its last
            // entry; 0 or less never counts down to done.
            if (frame < entries() - 1)
                frame++;
            else if (loops > 0 && --loops == 0)
                done = true;
            else
                frame = 0;
        }
    }

    /** Draws the entry on show; dt is not used. */
    void tick(int dt) {
        paint();
    }

    /** Draws the entry on show. */
    void tick() {
        paint();
    }

    /** Draws the entry on show at the position, on the current target. */
    void paint() {
        if (entries() > 0)
            layout.drawFrame(GameCanvas.graphics, animation, frame, x, y, 0);
    }

    /** Lets go of the sprite definition: the player is done and draws nothing. */
    void release() {
        layout = null;
        done = true;
    }

    private int entries() {
        // frameStart needs one more element than there are animations: the count is the next start
        // minus this one.
        return layout == null ? 0 : layout.frameStart[animation + 1] - layout.frameStart[animation];
    }

    // ---- Sound ----
    // Channel 0 plays music and channel 1 effects, each with one Player at a time. Slot i holds the
    // sound read by the i-th load since init (or since setState(0)): its entry id in the pack and its
    // bytes, a whole audio file; a load of -1, or of an entry that can't be read, leaves its slot empty.
    // Loads past the last slot are ignored. play looks a sound up by its id, not by its slot.

    private static final int CHANNELS = 2;
    private static final Player[] players = new Player[CHANNELS];
    private static final int[] priorities = new int[CHANNELS];
    private static int[] soundIds = new int[0];
    private static byte[][] sounds = new byte[0][];
    private static int slotsUsed;
    private static int masterVolume = 100;

    /** Called every frame while the game is paused: keeps the sound off. */
    static void pauseAll(int unused) {
        stopAll();
    }

    /** Stops the sound and sets up that many empty slots. */
    static synchronized void init(int slots) {
        stopAll();
        soundIds = new int[slots];
        sounds = new byte[slots][];
        slotsUsed = 0;
    }

    /**
     * Reads entry id of the pack into the next slot. It opens the pack itself and closes it after, so
     * a pack GameScreen had open is closed too.
     */
    static void load(String pack, int id) {
        // A load past the last slot takes no slot.
        if (slotsUsed >= sounds.length)
            return;
        // The slot is taken even when id is -1 or the read fails, so the i-th load stays in slot
        // i.
        int slot = slotsUsed++;
        soundIds[slot] = id;
        sounds[slot] = null;
        if (id < 0)
            return;
        try {
            GameCanvas.openPack(pack);
            sounds[slot] = GameCanvas.loadEntry(id);
        } catch (Exception e) {
        }
        // Runs after a failed read as well.
        GameCanvas.closePack();
    }

    /**
     * Plays the loaded sound id on the channel, loops times (0: forever), at volume percent of the
     * master volume. It does nothing for a sound not loaded, at volume 0, or while the channel plays a
     * sound of higher priority.
     */
    static synchronized void play(int channel, int id, int loops, int volume, int priority) {
        int slot = -1;
        // With two loads of one id, the earlier slot that has bytes plays.
        for (int i = 0; i < slotsUsed && slot < 0; i++) {
            if (soundIds[i] == id && sounds[i] != null)
                slot = i;
        }
        // Volume 80 at master 50 plays at level 40.
        int level = volume * masterVolume / 100;
        if (slot < 0 || level <= 0 || channel < 0 || channel >= CHANNELS)
            return;
        // Equal or higher priority takes the channel over; a sound that has ended counts as not
        // playing.
        if (isPlaying(channel) && priority < priorities[channel])
            return;
        // Runs before the new Player is made, so a channel never holds two.
        stopChannel(channel);
        byte[] sound = sounds[slot];
        // "RIFF" starts a wave file; "MThd" a MIDI file, the default.
        String type = sound.length >= 4 && sound[0] == 'R' && sound[1] == 'I' && sound[2] == 'F'
                && sound[3] == 'F' ? "audio/x-wav" : "audio/midi";
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sound), type);
        } catch (Throwable e) {
        }
        // No player for it (MicroEmulator without audio output hands back a closed one): this phone
        // can't play the sound, so it is dropped rather than tried again.
        if (player == null || player.getState() == Player.CLOSED) {
            sounds[slot] = null;
            return;
        }
        // Stored before realize, so a failure below closes it through stopChannel.
        players[channel] = player;
        priorities[channel] = priority;
        try {
            player.realize();
            player.prefetch();
            // MMAPI takes -1 for forever and rejects 0, so loops of 0 becomes -1.
            player.setLoopCount(loops > 0 ? loops : -1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
                control.setLevel(level);
            player.start();
        } catch (Throwable e) {
            // Busy or failing now: this time nothing plays.
            stopChannel(channel);
        }
    }

    static synchronized boolean isPlaying(int channel) {
        try {
            return players[channel] != null && players[channel].getState() == Player.STARTED;
        } catch (Throwable e) {
            return false;
        }
    }

    static synchronized void stopAll() {
        for (int i = 0; i < CHANNELS; i++)
            stopChannel(i);
    }

    private static void stopChannel(int channel) {
        Player player = players[channel];
        // The channel is emptied first, so a close that throws still leaves it free.
        players[channel] = null;
        priorities[channel] = 0;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
        }
    }

    /** The master volume, 0 (sound off: everything stops) to 100. */
    static synchronized void setVolume(int volume) {
        masterVolume = volume;
        if (volume <= 0)
            stopAll();
    }

    /** Each frame: frees the players of sounds that have ended. */
    static synchronized void updateSounds() {
        for (int i = 0; i < CHANNELS; i++) {
            if (players[i] != null && !isPlaying(i))
                stopChannel(i);
        }
    }

    /** State 0, the only one the game sets: silent, every slot empty, the next load fills slot 0. */
    static synchronized void setState(int state) {
        if (state != 0)
            return;
        stopAll();
        // The ids stay, but with slotsUsed at 0 play finds none of them.
        for (int i = 0; i < sounds.length; i++)
            sounds[i] = null;
        slotsUsed = 0;
    }

    /**
     * Nothing to prepare ahead: a sound's Player is made when it plays. GameScreen calls this with the
     * area's music just after setState(0) has emptied the slots.
     */
    static void prepare(int id) {
    }
}
