import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Each race kind updateRaceResult rules on (but the swing stage), from stage select (all unlocked
 * by the cheat keys) to its result: pass or fail, the result's value and the stage's record.
 */
public class KindTest {
    static final int DOWN = -2, RIGHT = -4, FIRE = -5;

    static Object last;

    /** The races' passes are saved; the other tests expect the first world's progress only. */
    @After
    public void forgetProgress() throws Exception {
        // Looked up through the game's class loader, so the store deleted is the one the game
        // saved to.
        Class store = Class.forName("javax.microedition.rms.RecordStore", true, last.getClass().getClassLoader());
        try {
            // Deleting a store that does not exist throws; that arrives wrapped in
            // InvocationTargetException and is ignored.
            store.getMethod("deleteRecordStore", String.class).invoke(null, "TopGear");
        } catch (java.lang.reflect.InvocationTargetException none) {
        }
    }

    /** From the main menu, everything unlocked, to world's stage: its race running (scene 61), fire held. */
    static Object race(int world, int stage, int kind) {
        Object game = MenuTest.toMainMenu();
        last = game;
        // Cheats on and then keypad 7 unlock every world and stage, so any race can be reached.
        MenuTest.cheatsOn(game);
        Phone.press(game, '7');
        MenuTest.choose(game, 1);
        // DOWN is pressed once per world from the first; the dialogs shown on entering the world
        // are then dismissed.
        for (int i = 0; i < world; i++)
            Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        while (RaceEndTest.number(game, "dialogTextId") >= 0)
            Phone.press(game, FIRE);
        for (int i = 0; i < stage; i++)
            Phone.press(game, RIGHT);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        // Scene 69 is the car screen. Fire chooses the car, and 30 frames on, DOWN dismisses its
        // dialogs.
        assertEquals(69, Phone.scene(game));
        Phone.press(game, FIRE);
        Phone.frames(game, 30);
        while (RaceEndTest.number(game, "dialogTextId") >= 0)
            Phone.press(game, DOWN);
        // Fire is held until scene 60, for up to 400 frames. Presses then turn the briefing pages,
        // at most 8 tries, until the scene moves on.
        Phone.keyDown(game, FIRE);
        Phone.until(game, 60, 400);
        Phone.keyUp(game, FIRE);
        for (int i = 0; i < 8 && Phone.scene(game) == 60; i++) {
            Phone.frames(game, 2);
            Phone.press(game, FIRE);
        }
        // Fire stays held into the running race, scene 61.
        Phone.keyDown(game, FIRE);
        Phone.until(game, 61, 400);
        // World and kind are checked here, so a changed menu order fails at this point rather than
        // in the result.
        assertEquals(world, RaceEndTest.number(game, "areaIndex"));
        assertEquals(kind, RaceEndTest.number(game, "raceKind"));
        Phone.frames(game, 5);
        return game;
    }

    /** The player put just before the line on the last lap, the clock at seconds left: it crosses. */
    static void finish(Object game, int secondsLeft) {
        // timeLeft is fixed-point seconds: secondsLeft << shift.
        Phone.set(game, "timeLeft", Integer.valueOf(secondsLeft << shift(game)));
        RaceTest.crossTheLastLine(game);
    }

    static int shift(Object game) {
        return ((Integer) Phone.get(game, "FIXED_SHIFT")).intValue();
    }

    /** The clock runs out where the player is. */
    static void outOfTime(Object game) {
        // 1 is the smallest positive time left, so it runs out within the two frames; the race is
        // still active afterwards.
        Phone.set(game, "timeLeft", Integer.valueOf(1));
        Phone.frames(game, 2);
        assertTrue(RaceTest.flag(game, "active"));
    }

    /** On to the results (scene 75); the result as {passed 1/0, value, record}. */
    static int[] result(Object game) {
        // Fire is let go, and the results scene, 75, is waited for up to 400 frames.
        Phone.keyUp(game, FIRE);
        Phone.until(game, 75, 400);
        int[] records = (int[]) Phone.get(game, "bestValues");
        return new int[] {RaceTest.flag(game, "eventPassed") ? 1 : 0, RaceEndTest.number(game, "resultValue"),
                records[RaceEndTest.number(game, "trackIndex")]};
    }

    @Test
    public void timeTrialsPassWithinFiveSecondsOfTheTargetAndKeepTheLowestTime() {
        // Kind 5 (world 1, stage 2: 120 s, target 27 s): 30 s passes, the time is the result.
        Object game = race(1, 1, 5);
        // 90 s left of 120 means 30 s driven. The result, shifted down to whole seconds, reads 30
        // or 29.
        finish(game, 120 - 30);
        int[] result = result(game);
        assertEquals(1, result[0]);
        int time = result[1] >> shift(game);
        assertTrue(time == 30 || time == 29);
        assertEquals(result[1], result[2]);
        // Kind 3 runs as 5 (world 1, stage 4: target 32 s): 38 s fails.
        game = race(1, 3, 5);
        finish(game, 120 - 38);
        result = result(game);
        assertEquals(0, result[0]);
        // 38 s is past the 32 s target plus 5 s, so it fails; the result still holds the time, 37
        // within 1.
        assertEquals(37, result[1] >> shift(game), 1);
    }

    @Test
    public void distanceRunsPassOnceTheirDistanceIsDriven() {
        // Kind 4 (world 1, stage 3: 100 segments, one lap of 140): the lap driven passes.
        Object game = race(1, 2, 4);
        finish(game, 30);
        int[] result = result(game);
        assertEquals(1, result[0]);
        // The value is the distance driven, at least the 100 segments needed.
        assertTrue(result[1] >= 100);
        assertEquals(result[1], result[2]);
        // Kind 9 (world 2, stage 3: 110 segments): out of time near the start fails.
        game = race(2, 2, 9);
        outOfTime(game);
        result = result(game);
        assertEquals(0, result[0]);
        assertTrue(result[1] < 110);
    }

    @Test
    public void againstTheClockPassesWithTimeLeftAndShowsIt() {
        // Kind 10 (world 2, stage 1): finished with 20 s left; the result is the time left (whole s).
        Object game = race(2, 0, 10);
        finish(game, 20);
        int[] result = result(game);
        assertEquals(1, result[0]);
        // 20 s left reads as 19, because the result holds the whole seconds left at the line.
        assertEquals(19, result[1]);
        assertEquals(result[1], result[2]);
        // Kind 14 (world 3, stage 1): out of time fails.
        game = race(3, 0, 14);
        outOfTime(game);
        result = result(game);
        assertEquals(0, result[0]);
        // Out of time, the result is 0 s left.
        assertEquals(0, result[1]);
    }

    @Test
    public void theDuelAndARaceInWorldThreeAreWonFirstOverTheLine() {
        // Kind 15 (world 2, stage 2), against its one rival.
        Object game = race(2, 1, 15);
        // A duel has only the player and one rival.
        assertEquals(2, ((Object[]) Phone.get(game, "actors")).length);
        finish(game, 60);
        int[] result = result(game);
        assertEquals(1, result[0]);
        // The value is the finishing place, 1 for first.
        assertEquals(1, result[1]);
        assertEquals(1, result[2]);
        // Kind 0 (world 3, stage 4), against four: won.
        game = race(3, 3, 0);
        finish(game, 60);
        result = result(game);
        assertEquals(1, result[0]);
        assertEquals(1, result[1]);
    }

    /** The long jump's panel before the jump: the metres to go to the take-off. */
    static int toGo(Object game) {
        String shown = Phone.get(game, "textBuffer").toString();
        // The metres are the panel text up to its first space.
        return Integer.parseInt(shown.substring(0, shown.indexOf(' ')));
    }

    @Test
    public void theLongJumpIsJumpedWithFireHeldThroughTheRunUpAndPassesOnceTheCarStopsPastItsLength() {
        // Kind 1 (world 1, stage 1: 100 m to reach). The panel counts the way to the take-off down
        // from the grid; with fire held the car leaves the ground from the crest there.
        Object game = race(1, 0, 1);
        Object player = RaceTest.player(game);
        assertTrue(toGo(game) > 300);
        // Frames run until the car leaves the ground, or until lap 2, so the loop ends even if it
        // never does.
        while (RaceTest.value(player, "height") == 0 && RaceTest.value(player, "lap") < 2)
            Phone.frames(game, 1);
        assertEquals(1, RaceTest.value(player, "lap"));
        assertEquals(0, toGo(game));
        // Fire let go in the air: the car lands and rolls on until it stops; the length from the landing.
        int[] result = result(game);
        assertEquals(1, result[0]);
        assertTrue(result[1] + " m", result[1] >= 100);
        assertEquals(result[1], result[2]);
        assertEquals("stopped before the lap's end", 1, RaceTest.value(player, "lap"));
        // Braked from the take-off on, the car stops short of the length: failed.
        game = race(1, 0, 1);
        player = RaceTest.player(game);
        while (RaceTest.value(player, "height") == 0 && RaceTest.value(player, "lap") < 2)
            Phone.frames(game, 1);
        // With fire let go and DOWN held from the take-off on, the car brakes.
        Phone.keyUp(game, FIRE);
        Phone.keyDown(game, DOWN);
        result = result(game);
        assertEquals(0, result[0]);
        assertTrue(result[1] > 0 && result[1] < 100);
    }
}
