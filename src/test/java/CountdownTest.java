/*
 * Checks Countdown's animation looping on a SpriteData built from bytes, and its static sound
 * slots, whose private fields are read and set through Phone.get. The sound state is static and
 * outlives each test, so the @After sets the volume back to 100 and calls init(11) again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class CountdownTest {
    /** No modules or frames; animation 0: two entries shown for 1 and 2 game frames; one empty palette. */
    static Countdown player(int loops) {
        byte[] data = {0, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 1, 0, 0, 0, 2, 1, 0, 0};
        Countdown countdown = new Countdown(new SpriteData(data, 0), 0, 0);
        countdown.start(0, loops);
        return countdown;
    }

    @After
    public void soundBackToStart() {
        Countdown.setVolume(100);
        Countdown.init(11);
    }

    @Test
    public void anAnimationPlayedTwiceIsDoneAfterItsSecondLoop() {
        // Entries lasting 1 and 2 frames make a 3-update loop, so two loops end on update 6: five
        // updates leave it running and the sixth finishes it.
        Countdown countdown = player(2);
        for (int i = 0; i < 5; i++)
            countdown.update();
        assertFalse(countdown.isDone());
        countdown.update();
        assertTrue(countdown.isDone());
    }

    @Test
    public void anAnimationWithLoopsZeroOrMinusOnePlaysForever() {
        Countdown zero = player(0);
        Countdown minusOne = player(-1);
        // Both 0 and -1 mean endless play; the -1 player is stepped by advance with a full second
        // rather than by update, and neither ends after 100 steps.
        for (int i = 0; i < 100; i++) {
            zero.update();
            minusOne.advance(GameCanvas.oneSecond);
        }
        assertFalse(zero.isDone());
        assertFalse(minusOne.isDone());
    }

    @Test
    public void anEmptySlotUsesUpItsSlotAndPlaysNothing() {
        Countdown.init(2);
        Countdown.load("/6", -1);
        Countdown.load("/6", -1);
        // init(2) made room for two slots, and the third load leaves slotsUsed at 2.
        Countdown.load("/6", 2);
        assertEquals(2, Phone.get(Countdown.class, "slotsUsed"));
        // A play with first argument 1 and id -1 builds no player, so players[1] stays null.
        Countdown.play(1, -1, 1, 100, 0);
        assertNull(((Object[]) Phone.get(Countdown.class, "players"))[1]);
    }

    @Test
    public void noSoundPlaysAtVolumeZeroAndNoFailureReachesTheGame() {
        // A 1 ms wave file of silence, as entry 5 in the only slot.
        byte[] wave = {'R', 'I', 'F', 'F', 44, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
                1, 0, 1, 0, 64, 31, 0, 0, 64, 31, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a', 8, 0, 0, 0,
                -128, -128, -128, -128, -128, -128, -128, -128};
        Countdown.init(1);
        Countdown.load("/6", -1);
        ((int[]) Phone.get(Countdown.class, "soundIds"))[0] = 5;
        // Slot 0 gets sound id 5 and the silent wave as its bytes, so a play with id 5 finds them
        // with no pack behind it.
        byte[][] sounds = (byte[][]) Phone.get(Countdown.class, "sounds");
        sounds[0] = wave;
        Countdown.setVolume(0);
        // At volume 0, play makes no player and keeps the same array in the slot, which assertSame
        // checks by identity.
        Countdown.play(1, 5, 1, 100, 0);
        assertNull(((Object[]) Phone.get(Countdown.class, "players"))[1]);
        assertSame(wave, sounds[0]);
        // With the sound on, the phone's media API plays it, or fails quietly where there is no audio.
        Countdown.setVolume(100);
        Countdown.play(1, 5, 1, 100, 0);
        Countdown.updateSounds();
        // stopAll ends any player the play above started.
        Countdown.stopAll();
    }
}
