import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A race's end: its result, the finish message and the results screen's choices. */
public class RaceEndTest {
    static final int DOWN = -2, FIRE = -5;

    static int number(Object game, String name) {
        return ((Integer) Phone.get(game, name)).intValue();
    }

    /** The clock runs out: the race is over, the player not first over the last line. */
    static void outOfTime(Object game) {
        // With one tick left, two frames are enough for the clock to run out and for the race to
        // count as over.
        Phone.set(game, "timeLeft", Integer.valueOf(1));
        Phone.frames(game, 2);
        assertTrue(RaceTest.flag(game, "active"));
    }

    /** The player put first, just before the line on the last lap: it crosses and the race is over. */
    static void firstOverTheLine(Object game) {
        RaceTest.crossTheLastLine(game);
        assertEquals(0, RaceTest.value(RaceTest.player(game), "rank"));
    }

    /** To the race, with the messages option as given (the tests share one record store). */
    static Object race(boolean messages) {
        Object game = RaceTest.toRace();
        Phone.set(game, "messagesEnabled", Boolean.valueOf(messages));
        return game;
    }

    /**
     * No key: with messages on, the finish message shows for a while (the results wait for it),
     * then the results come by themselves; with messages off they come once the car has stopped.
     */
    static void toResults(Object game) {
        // Fire is still held from the countdown, so it is released first. After that, no key is
        // down while the results arrive on their own.
        Phone.keyUp(game, FIRE);
        Phone.frames(game, 3);
        boolean messages = RaceTest.flag(game, "messagesEnabled");
        assertEquals(messages, RaceTest.flag(game, "messageShown"));
        if (messages) {
            Phone.frames(game, 30);
            assertEquals(61, Phone.scene(game));
        }
        // The wait allowed is longer with messages on, because the finish message holds the
        // results back.
        Phone.until(game, 75, messages ? 60 : 30);
        Phone.frames(game, 1);
        assertFalse(RaceTest.flag(game, "messageShown"));
    }

    /** Retry from the results: the briefing, the countdown, the race again. */
    static void retry(Object game) {
        Phone.press(game, FIRE);
        assertEquals(60, Phone.scene(game));
        RaceTest.turnPages(game);
        Phone.keyDown(game, FIRE);
        Phone.until(game, 61, 400);
    }

    @Test
    public void outOfTimeTheRaceIsLostAndItsResultsOfferRetryOrTheMenus() {
        Object game = race(false);
        outOfTime(game);
        assertFalse(RaceTest.flag(game, "eventPassed"));
        toResults(game);
        // The left choice (retry) is selected first. DOWN moves to the other choice, which leads
        // to the menus (scene 70).
        assertTrue(((Boolean) RaceTest.object(game, "leftSelected")).booleanValue());
        Phone.press(game, DOWN);
        assertFalse(((Boolean) RaceTest.object(game, "leftSelected")).booleanValue());
        Phone.press(game, FIRE);
        Phone.until(game, 70, 200);
    }

    @Test
    public void firstOverTheLastLineWinsEveryTimeAndARetriedRaceIsJudgedAfresh() {
        Object game = race(true);
        outOfTime(game);
        toResults(game);
        // A race lost on time gives a result above 1, which sets it apart from a win's 1.
        assertTrue(number(game, "resultValue") > 1);
        retry(game);
        // Won fifty times over, restarted from the pause menu after each: a pass every time.
        for (int race = 0; race < 50; race++) {
            firstOverTheLine(game);
            Phone.frames(game, 2);
            assertEquals(1, number(game, "resultValue"));
            assertTrue(RaceTest.flag(game, "eventPassed"));
            // The soft key pauses. DOWN and a confirmed choice then restart the race from the
            // briefing, so every pass is judged from a fresh start.
            Phone.press(game, PauseTest.SOFT);
            Phone.press(game, DOWN);
            PauseTest.confirm(game, true);
            RaceTest.turnPages(game);
            Phone.keyDown(game, FIRE);
            Phone.until(game, 61, 400);
        }
        firstOverTheLine(game);
        toResults(game);
        // A free race won: the one choice is back to the menus.
        Phone.press(game, FIRE);
        Phone.until(game, 70, 200);
    }
}
