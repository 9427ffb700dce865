import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/** The race of world 0's first stage, driven from the car screen's START with the player's keys. */
public class RaceTest {
    static final int DOWN = -2, FIRE = -5;

    /** From the start to the first race's car screen, START pressed and fire held: the briefing (scene 60). */
    static Object toBriefing() {
        Object game = MenuTest.toMainMenu();
        MenuTest.choose(game, 1);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        // Each press clears one dialog page. The loop runs while a dialog text id is non-negative.
        while (((Integer) Phone.get(game, "dialogTextId")).intValue() >= 0)
            Phone.press(game, FIRE);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        assertEquals(69, Phone.scene(game));
        Phone.press(game, FIRE);
        Phone.frames(game, 30);
        while (((Integer) Phone.get(game, "dialogTextId")).intValue() >= 0)
            Phone.press(game, DOWN);
        Phone.keyDown(game, FIRE);
        Phone.until(game, 60, 400);
        return game;
    }

    /** Turns the briefing's two pages with fire; the countdown follows. */
    static void turnPages(Object game) {
        // Fire is still held from the way in. It must be up before a press can count.
        Phone.keyUp(game, FIRE);
        for (int page = 0; page < 2; page++) {
            // Two frames between presses let each page take its press before the next one comes.
            Phone.frames(game, 2);
            Phone.press(game, FIRE);
        }
    }

    /** Holds fire through the countdown into the race (scene 61). */
    static Object toRace() {
        Object game = toBriefing();
        turnPages(game);
        Phone.keyDown(game, FIRE);
        Phone.until(game, 61, 400);
        return game;
    }

    static Object player(Object game) {
        return Phone.get(game, "player");
    }

    static int value(Object object, String name) {
        return ((Integer) object(object, name)).intValue();
    }

    static Object object(Object object, String name) {
        try {
            return field(object, name).get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object object, String name, int value) {
        try {
            field(object, name).set(object, Integer.valueOf(value));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * getDeclaredField sees only the runtime class's own fields, not inherited ones. A missing
     * name is rethrown unchecked.
     */
    static Field field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    static int gap(Object a, Object b) {
        try {
            // The method is looked up by the exact parameter type a.getClass(). Any failure,
            // including one thrown inside gapTo, is rethrown unchecked.
            Method method = a.getClass().getDeclaredMethod("gapTo", a.getClass());
            method.setAccessible(true);
            return ((Integer) method.invoke(a, b)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This is also called with a Class, for static flags such as controlsEnabled and perfectStart.
     */
    static boolean flag(Object game, String name) {
        return ((Boolean) Phone.get(game, name)).booleanValue();
    }

    /** Until GO, a player tapping fire to hold the revs at two thirds of the range, or holding it. */
    static void revUntilGo(Object game, boolean hold) {
        Object player = player(game);
        int top = ((int[]) object(player, "speedLimits"))[1];
        boolean down = false;
        while (Phone.scene(game) == 60) {
            // Multiplying before dividing keeps the integer result close. A top of 11 gives 7
            // here, not the 6 that 11 / 3 * 2 would give.
            boolean want = hold || value(player, "speed") < top * 2 / 3;
            // Key events go out only when the wanted state changes, so the game sees single
            // presses and releases.
            if (want != down) {
                if (want)
                    Phone.keyDown(game, FIRE);
                else
                    Phone.keyUp(game, FIRE);
                down = want;
            }
            Phone.frames(game, 1);
        }
    }

    /** The player put just before the line on the last lap: it crosses and the race is over. */
    static void crossTheLastLine(Object game) {
        Object player = player(game);
        set(player, "lap", ((Integer) Phone.get(game, "raceLaps")).intValue());
        set(player, "segment", ((Integer) Phone.get(game, "segmentCount")).intValue() - 1);
        set(player, "segOffset", 1000);
        // Up to 10 frames are allowed for the crossing before the assertion.
        for (int i = 0; i < 10 && !flag(game, "active"); i++)
            Phone.frames(game, 1);
        assertTrue(flag(game, "active"));
    }

    @Test
    public void holdingFireTheRaceRunsItsLapsToTheFinishAndTheResults() {
        Object game = toRace();
        Object player = player(game);
        int laps = ((Integer) Phone.get(game, "raceLaps")).intValue();
        int lap = 0;
        // The loop is capped at 6000 frames. The lap number must never go down from one frame to
        // the next.
        for (int frame = 0; frame < 6000 && !flag(game, "active"); frame++) {
            Phone.frames(game, 1);
            assertTrue(value(player, "lap") >= lap);
            lap = value(player, "lap");
        }
        assertTrue(flag(game, "active"));
        // At the end the lap count is one past raceLaps: the last lap is counted on the line.
        assertEquals(laps + 1, value(player, "lap"));
        assertTrue(((Integer) Phone.get(game, "timeLeft")).intValue() > 0);
        assertFalse(flag(player.getClass(), "controlsEnabled"));
        Phone.keyUp(game, FIRE);
        // Presses are capped at 100, so a results screen that never comes fails the assertion
        // instead of hanging.
        for (int i = 0; i < 100 && Phone.scene(game) != 75; i++)
            Phone.press(game, FIRE);
        assertEquals(75, Phone.scene(game));
        // Lost with the wheel left alone against the bends' walls: retry puts the cars back on the grid.
        assertFalse(flag(game, "eventPassed"));
        Phone.press(game, FIRE);
        assertEquals(60, Phone.scene(game));
        Object[] actors = (Object[]) Phone.get(game, "actors");
        // After a retry the player is last in actors. Every car's rank equals its index, and every
        // lap is back to 0.
        assertTrue(actors[actors.length - 1] == player);
        for (int i = 0; i < actors.length; i++) {
            assertEquals(0, value(actors[i], "lap"));
            assertEquals(i, value(actors[i], "rank"));
        }
    }

    @Test
    public void theRanksFollowTheGapsAndTheLastLapEndsTheRace() {
        Object game = toRace();
        Object player = player(game);
        Object[] actors = (Object[]) Phone.get(game, "actors");
        assertEquals(actors.length - 1, value(player, "rank"));
        Phone.frames(game, 60);
        // Three segments ahead of the leader: one frame of the ranking puts the player first.
        Object leader = actors[0];
        int segments = ((Integer) Phone.get(game, "segmentCount")).intValue();
        // Three segments on can run past the lap's end. The division carries whole laps and the
        // remainder keeps the segment. For example, with 20 segments and the leader on 18: segment
        // 21 becomes lap + 1, segment 1.
        int segment = value(leader, "segment") + 3;
        set(player, "lap", value(leader, "lap") + segment / segments);
        set(player, "segment", segment % segments);
        Phone.frames(game, 1);
        assertEquals(0, value(player, "rank"));
        assertTrue(actors[0] == player);
        for (int i = 0; i < actors.length; i++) {
            assertEquals(i, value(actors[i], "rank"));
            if (i > 0)
                assertTrue(gap(player, actors[i]) > 0);
        }
        // A lap is counted on the line; over it after the last lap, the race is over, the player first.
        int laps = ((Integer) Phone.get(game, "raceLaps")).intValue();
        set(player, "lap", laps - 1);
        set(player, "segment", segments - 1);
        // Thirty frames from the last segment cross the line once. That counts the last lap, but
        // the race is not over until the next crossing.
        Phone.frames(game, 30);
        assertEquals(laps, value(player, "lap"));
        assertFalse(flag(game, "active"));
        set(player, "segment", segments - 1);
        set(player, "segOffset", 1000);
        Phone.frames(game, 5);
        assertEquals(laps + 1, value(player, "lap"));
        assertTrue(flag(game, "active"));
        assertEquals(1, ((Integer) Phone.get(game, "resultValue")).intValue());
    }

    @Test
    public void revsKeptInTheMiddleAtGoGiveTheLaunchAndRevsAtTheTopDoNot() {
        // Band 0 taps fire to keep the revs at two thirds; band 1 holds fire at the top.
        for (int band = 0; band < 2; band++) {
            Object game = toBriefing();
            turnPages(game);
            Object player = player(game);
            revUntilGo(game, band == 1);
            boolean perfect = flag(player.getClass(), "perfectStart");
            assertEquals(band == 0, perfect);
            Phone.frames(game, 1);
            int launch = value(player, "launchSpeed");
            // Only a perfect start reaches launchSpeed on the first race frame and gives a boost.
            assertEquals(band == 0, value(player, "speed") >= launch);
            assertEquals(band == 0, value(player, "boost") > 0);
        }
    }

    /** Message 3 ("Too slow! Speed up!", text 266 or 267) on the screen. */
    static boolean tooSlow(Object game) {
        int text = RaceEndTest.number(game, "messageText");
        return flag(game, "messageShown") && (text == 266 || text == 267);
    }

    @Test
    public void tooSlowShowsOnceTheCarStaysUnderMinDistanceForLongerThanTheDangerDelayNotWhileDriving() throws Exception {
        // The briefing's first page read for 3 s, fire held through the countdown and 4.8 s of the race.
        Object game = toBriefing();
        Phone.frames(game, 50);
        turnPages(game);
        Object player = player(game);
        // Config2 is loaded through the game's own class loader, so its statics are the ones the
        // game reads.
        Class config = Class.forName("Config2", true, player.getClass().getClassLoader());
        int min = RaceEndTest.number(config, "minDistance");
        Phone.keyDown(game, FIRE);
        for (int frame = 0; frame < 80; frame++) {
            Phone.frames(game, 1);
            assertFalse(tooSlow(game));
            // While the briefing or countdown is still on, the count restarts. The 80 frames are
            // therefore all race frames.
            if (Phone.scene(game) == 60)
                frame = 0;
        }
        // Off the throttle and on the brake: the message once the car has been under minDistance
        // for longer than dangerDelay.
        Phone.keyUp(game, FIRE);
        Phone.keyDown(game, DOWN);
        int slow = 0;
        for (int frame = 0; frame < 300 && !tooSlow(game); frame++) {
            Phone.frames(game, 1);
            // Time under minDistance adds up only while the car stays below it. Any frame at or
            // above it resets the count to 0.
            slow = value(player, "speed") < min ? slow + RaceEndTest.number(game, "frameDelta") : 0;
        }
        assertTrue(tooSlow(game));
        // The message needs a slow stretch strictly longer than dangerDelay.
        assertTrue(slow > RaceEndTest.number(config, "dangerDelay"));
    }
}
