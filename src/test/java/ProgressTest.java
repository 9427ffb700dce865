/*
 * Plays career and free play through the menus of a fresh game per test, checking how progress is
 * kept in the game's static fields: per-world stage bits in raceFlags, open worlds in worldFlags,
 * unlocked cars in carFlags and best results in bestValues. The helpers chain together. career or
 * toStageSelect reach a world's car or stage select, race starts the race, win ends it at the
 * results with the cheat key, and leave confirms the results' option and follows the scenes to a
 * stop. The in-memory record store outlives each start, so forgetProgress removes the saved record
 * around every test, and one test starts the game again to read back what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The swing stage, career progression and saved progress. */
public class ProgressTest {
    /**
     * Key codes as in PauseTest; digits and '*' are sent as their char values.
     */
    static final int DOWN = -2, RIGHT = -4, FIRE = -5;

    /** Progress is saved: each test starts from no record (others may leave one) and leaves none. */
    @Before
    @After
    public void forgetProgress() throws Exception {
        // Looked up through the emulator's class loader and not a game loader, so the static call
        // reaches the shared in-memory store.
        Class store = Class.forName("javax.microedition.rms.RecordStore", true, Phone.screen.getClass().getClassLoader());
        try {
            // With no store to delete the call throws, and that arrives wrapped in
            // InvocationTargetException and is ignored.
            store.getMethod("deleteRecordStore", String.class).invoke(null, "TopGear");
        } catch (java.lang.reflect.InvocationTargetException none) {
        }
    }

    static int number(Object game, String name) {
        return ((Integer) Phone.get(game, name)).intValue();
    }

    /** Closes the hint bubble, if one shows. */
    static void closeHint(Object game) {
        Phone.frames(game, 2);
        // A negative dialogTextId means no bubble shows; the loop runs for as long as fire leaves
        // one showing.
        while (number(game, "dialogTextId") >= 0)
            Phone.press(game, FIRE);
        Phone.frames(game, 2);
    }

    /** Career (item 0) or free play (1), cheats on, everything unlocked (keypad 7), to the world's stage select. */
    static Object toStageSelect(int item, int world) {
        Object game = MenuTest.toMainMenu();
        MenuTest.cheatsOn(game);
        // The key code sent is the char's value, 55.
        Phone.press(game, '7');
        MenuTest.choose(game, item);
        assertEquals(67, Phone.scene(game));
        // Scene 67 is the world select; a world the cursor never reaches would keep this loop
        // going for ever.
        while (MenuTest.cursor(game) != world)
            Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        closeHint(game);
        // Career goes on to the world's current stage; back leads to the stage select
        if (Phone.scene(game) == 69) {
            Phone.press(game, MenuTest.BACK);
            closeHint(game);
        }
        // Scene 70 is the stage select.
        assertEquals(70, Phone.scene(game));
        return game;
    }

    @Test
    public void theSwingStageGivesThreeTriesScoredByLandingZoneThenItsResult() {
        // Career on world 2, where three RIGHTs move to its fourth stage, modeIndex 3, the swing
        // stage.
        Object game = toStageSelect(0, 2);
        for (int i = 0; i < 3; i++)
            Phone.press(game, RIGHT);
        assertEquals(3, number(game, "modeIndex"));
        Phone.press(game, FIRE);
        Phone.until(game, 61, 400);
        assertEquals(19, number(game, "raceKind"));
        Phone.frames(game, 3);
        // Three instruction pages, one a press, then the camera pan
        for (int page = 0; page < 3; page++) {
            assertEquals(0, number(game, "phase"));
            assertEquals(page, number(game, "messagePage"));
            // Each page is held down for three frames and let go for one, and the page is checked
            // as 0, 1 and 2 before each press.
            Phone.keyDown(game, FIRE);
            Phone.frames(game, 3);
            Phone.keyUp(game, FIRE);
            Phone.frames(game, 1);
        }
        Phone.frames(game, 2);
        // Phase 1 is the pan, and forty frames later the car is swinging in phase 2.
        assertEquals(1, number(game, "phase"));
        Phone.frames(game, 40);
        assertEquals(2, number(game, "phase"));
        int total = 0;
        for (int attempt = 1; attempt <= 3; attempt++) {
            int before = number(game, "swingAngle");
            Phone.frames(game, 5);
            assertTrue("the car swings", number(game, "swingAngle") != before);
            // Released heading fast for the swing's middle, the car flies on outward (rope angle
            // below 9 degrees, fixed point twice over) and lands further from the pivot.
            int angle = Math.abs(number(game, "swingAngle"));
            for (int i = 0; i < 200; i++) {
                Phone.frames(game, 1);
                int now = Math.abs(number(game, "swingAngle"));
                // With no break in 200 frames, the release comes wherever the swing stands.
                if (now < angle && now < 9 << 20)
                    break;
                angle = now;
            }
            Phone.keyDown(game, FIRE);
            Phone.frames(game, 1);
            Phone.keyUp(game, FIRE);
            // One frame after fire the car is in flight (phase 3), and it must land (phase 4)
            // within 60 frames.
            assertEquals(3, number(game, "phase"));
            int released = number(game, "offsetX");
            for (int i = 0; i < 60 && number(game, "phase") == 3; i++)
                Phone.frames(game, 1);
            assertEquals(4, number(game, "phase"));
            assertTrue(released + " to " + number(game, "offsetX"), number(game, "offsetX") > released);
            assertEquals(attempt, number(game, "hitCount"));
            int bonus = number(game, "lastBonus");
            // Each landing scores a multiple of 100 up to 400 and adds it to coins at once, so
            // coins follows the running total.
            assertTrue(bonus % 100 == 0 && bonus <= 400);
            total += bonus;
            assertEquals(total, number(game, "coins"));
            Phone.frames(game, 30);
            if (attempt < 3) {
                Phone.keyDown(game, FIRE);
                Phone.frames(game, 3);
                Phone.keyUp(game, FIRE);
                assertEquals("a held key does not release the car at once", 2, number(game, "phase"));
            }
        }
        Phone.until(game, 75, 100);
        // The stage passes at 600 coins, so 200, 200 and 200 passes while 100, 200 and 200, making
        // 500, does not.
        assertEquals(total >= 600, RaceTest.flag(game, "eventPassed"));
    }

    @Test
    public void aRaceOnAShorterTrackAfterALongerOneInTheSameGameRuns() {
        // World 1's last stage (area 1, track 3), won, back to the menus
        Object game = toStageSelect(1, 1);
        // Free play on world 1, where three RIGHTs pick its fourth stage.
        for (int i = 0; i < 3; i++)
            Phone.press(game, RIGHT);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        race(game);
        // The segment count of this longer track is kept to compare with the next one.
        int longer = number(game, "segmentCount");
        win(game);
        // DOWN moves the results off 'next race', so leave goes back to the stage select.
        Phone.press(game, DOWN);
        leave(game, new int[] {70});
        closeHint(game);
        // World 2's first stage (area 2, track 0); the cup screen's hint goes with the first key
        Phone.press(game, MenuTest.BACK);
        Phone.frames(game, 2);
        for (int i = 0; i < 8 && MenuTest.cursor(game) != 2; i++)
            Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        closeHint(game);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        race(game);
        assertEquals(2, number(game, "areaIndex"));
        // The second track has fewer segments than the one loaded first in this game, and twenty
        // more frames must still leave the race running in scene 61.
        assertTrue(number(game, "segmentCount") < longer);
        Phone.frames(game, 20);
        assertEquals(61, Phone.scene(game));
    }

    // ---- career progression, next race, free play, saved progress

    /** Stage bits of a world: 2 open, 1 new, 4 completed, three bits a stage. */
    static int stageBits(Object game, int world, int stage) {
        // Shift binds before &. For raceFlags 06666 and stage 2, 06666 >> 6 is 066, and & 7 gives
        // 6, open and completed.
        return ((int[]) Phone.get(game, "raceFlags"))[world] >> stage * 3 & 7;
    }

    static boolean worldOpen(Object game, int world) {
        // Each world has two bits, with its open bit at 2 << world * 2: world 1 tests 8 and world
        // 3 tests 128.
        return (number(game, "worldFlags") & 2 << world * 2) != 0;
    }

    /** The results' highlighted option when passed: true = "next race" (an instance field of the screen). */
    static boolean option(Object game) {
        try {
            // Read from the screen object itself, because Phone.get only reads static fields.
            java.lang.reflect.Field field = game.getClass().getDeclaredField("replayActive");
            field.setAccessible(true);
            return field.getBoolean(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int record(Object game, int slot) {
        // bestValues holds one result per track index, and a reset leaves 0 there.
        return ((int[]) Phone.get(game, "bestValues"))[slot];
    }

    /** From the start, cheats on (for the race's win key) but nothing unlocked: career, the world chosen. */
    static Object career(int world) {
        // Unlike toStageSelect, no '7' is pressed, so only what progress has opened can be chosen;
        // the scene is left wherever the world's fire leads, 69 or 70.
        Object game = MenuTest.toMainMenu();
        MenuTest.cheatsOn(game);
        MenuTest.choose(game, 0);
        while (MenuTest.cursor(game) != world)
            Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        closeHint(game);
        return game;
    }

    /** From car select (69) or the race's briefing (60), the race running (61). */
    static void race(Object game) {
        // From car select, fire picks the car, DOWN presses go through any dialog, and fire is
        // held down until the briefing shows.
        if (Phone.scene(game) == 69) {
            Phone.press(game, FIRE);
            Phone.frames(game, 30);
            while (number(game, "dialogTextId") >= 0)
                Phone.press(game, DOWN);
            Phone.keyDown(game, FIRE);
            Phone.until(game, 60, 400);
            Phone.keyUp(game, FIRE);
        }
        Phone.until(game, 60, 400);
        // At most eight fire presses, two frames apart, to get past the briefing.
        for (int i = 0; i < 8 && Phone.scene(game) == 60; i++) {
            Phone.frames(game, 2);
            Phone.press(game, FIRE);
        }
        Phone.until(game, 61, 400);
    }

    /** The cheat win ('*'); to the results. */
    static void win(Object game) {
        // Needs cheats on, and the results (scene 75) must show within 600 frames with the event
        // passed.
        Phone.press(game, '*');
        Phone.until(game, 75, 600);
        assertTrue(RaceTest.flag(game, "eventPassed"));
        Phone.frames(game, 5);
    }

    /** Confirms the results' option; the scenes passed through until one of the stops shows. */
    static Vector leave(Object game, int[] stops) {
        // Holds the scenes in the order first seen, each once. The scene is checked before each
        // frame, so the one right after the press comes first and a stop already showing returns
        // at once.
        Vector seen = new Vector();
        Phone.press(game, FIRE);
        for (int i = 0; i < 600; i++) {
            int scene = Phone.scene(game);
            if (!seen.contains(Integer.valueOf(scene)))
                seen.addElement(Integer.valueOf(scene));
            for (int k = 0; k < stops.length; k++)
                if (scene == stops[k])
                    return seen;
            Phone.frames(game, 1);
        }
        // No stop within 600 frames fails with the scenes passed through.
        throw new AssertionError("stuck in scene " + Phone.scene(game) + " after " + seen);
    }

    @Test
    public void careerWinsOpenWorldZerosStagesOneByOneGoingStraightOnThenWorldOneWithNewCarAndNewWorld() {
        Object game = career(0);
        assertEquals("career goes straight to the world's first stage", 69, Phone.scene(game));
        for (int stage = 0; stage < 4; stage++) {
            // In world 0 the stage and track index match, so stage n is track n.
            assertEquals(stage, number(game, "modeIndex"));
            assertEquals(stage, number(game, "trackIndex"));
            if (stage < 3)
                assertEquals("the next stage is still locked", 0, stageBits(game, 0, stage + 1));
            race(game);
            win(game);
            assertEquals("passed: completed", 4, stageBits(game, 0, stage) & 4);
            assertTrue("a record is kept", record(game, stage) > 0);
            if (stage < 3) {
                assertEquals("the next stage opens, marked new", 3, stageBits(game, 0, stage + 1));
                assertFalse(worldOpen(game, 1));
                assertTrue("'next race' is the default option", option(game));
                // The extra stops end the wait early on a wrong path, so the next assertion names
                // the scene reached.
                Vector seen = leave(game, new int[] {60, 70, 67, 69});
                assertEquals("next goes straight to the next race", 60, Phone.scene(game));
                assertFalse(seen.contains(Integer.valueOf(7)) || seen.contains(Integer.valueOf(18)));
                assertTrue(seen.contains(Integer.valueOf(23)) && seen.contains(Integer.valueOf(21)));
            }
        }
        // The world's last stage: world 1 and car 1 open, no "next race"
        assertTrue(worldOpen(game, 1));
        // carFlags is a Byte with one bit per car, and & 2 tests car 1.
        assertEquals(2, ((Byte) Phone.get(game, "carFlags")).intValue() & 2);
        assertFalse(option(game));
        leave(game, new int[] {52, 70, 67});
        assertEquals("the new-car screen", 52, Phone.scene(game));
        assertEquals(1, number(game, "lastIndex"));
        Phone.frames(game, 2);
        assertEquals(306, number(game, "dialogTextId"));
        Phone.press(game, FIRE);
        assertEquals("the new-world screen", 53, Phone.scene(game));
        assertEquals(1, number(game, "currentLevel"));
        Phone.frames(game, 2);
        assertEquals(305, number(game, "dialogTextId"));
        Phone.press(game, FIRE);
        assertEquals("back at the world select, on world 1", 67, Phone.scene(game));
        // The world select's cursor stands on the world just opened.
        assertEquals(1, MenuTest.cursor(game));
        // The new car is free to choose in free play (car 1 unlocked by unlockNextCar)
        closeHint(game);
        Phone.press(game, FIRE);
        closeHint(game);
        assertEquals(69, Phone.scene(game));
        assertEquals(1, number(game, "currentLevel"));
        // Career in world 1 starts at its first stage, modeIndex 0.
        assertEquals(0, number(game, "modeIndex"));
    }

    @Test
    public void backToTheMenuAfterAWinShowsTheNewStageHintOnStageSelect() {
        Object game = career(0);
        race(game);
        win(game);
        Phone.press(game, DOWN);
        // One DOWN moves the results' option off 'next race', so fire goes back to the menus.
        assertFalse(option(game));
        leave(game, new int[] {70, 60});
        assertEquals(70, Phone.scene(game));
        // The stage select's cursor stands on the stage just opened.
        assertEquals(1, number(game, "modeIndex"));
        Phone.frames(game, 2);
        assertEquals("hint 14: a stage opened", 297, number(game, "dialogTextId"));
    }

    @Test
    public void freePlayUnlocksNothingButKeepsTheRecordOnStageSelect() {
        Object game = MenuTest.toMainMenu();
        MenuTest.cheatsOn(game);
        MenuTest.choose(game, 1);
        // Fire on world 0 at the world select leads to its stage select.
        Phone.press(game, FIRE);
        closeHint(game);
        assertEquals(70, Phone.scene(game));
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        race(game);
        win(game);
        assertEquals("stage 0 stays open but not completed", 2, stageBits(game, 0, 0));
        assertEquals(0, stageBits(game, 0, 1));
        int place = record(game, 0);
        assertTrue(place > 0);
        assertFalse("no 'next race' in free play", option(game));
        leave(game, new int[] {70, 60, 52});
        assertEquals(70, Phone.scene(game));
        assertEquals(2, stageBits(game, 0, 0));
        assertEquals(number(game, "trackIndex"), 0);
        // The stage select shows track 0 with the place kept from the race.
        assertEquals(place, record(game, number(game, "trackIndex")));
    }

    @Test
    public void progressSurvivesARestartAndResetProgressClearsIt() {
        Object game = career(0);
        race(game);
        win(game);
        int place = record(game, 0);
        Phone.press(game, DOWN);
        leave(game, new int[] {70});
        closeHint(game);

        // A new start has fresh statics, so these values come back from the saved record: stage 0
        // is 6 (open and completed) and stage 1 is 3 (open and new).
        game = MenuTest.toMainMenu();
        assertEquals(6, stageBits(game, 0, 0));
        assertEquals(3, stageBits(game, 0, 1));
        assertEquals(place, record(game, 0));
        // Career picks up at the opened stage
        MenuTest.choose(game, 0);
        Phone.press(game, FIRE);
        closeHint(game);
        assertEquals(69, Phone.scene(game));
        assertEquals(1, number(game, "modeIndex"));
        Phone.press(game, MenuTest.BACK);
        closeHint(game);
        // Back out from car select through the stage select and the world select to the main menu,
        // scene 12.
        Phone.press(game, MenuTest.BACK);
        Phone.press(game, MenuTest.BACK);
        Phone.frames(game, 2);
        assertEquals(12, Phone.scene(game));

        // Options, row 2: reset progress, yes
        MenuTest.choose(game, 2);
        MenuTest.resetProgress(game);
        // Reset clears the live state at once, leaving stage 0 only open and no record.
        assertEquals(2, stageBits(game, 0, 0));
        assertEquals(0, record(game, 0));

        // A further start shows the reset was saved too, with carFlags 1 leaving only car 0.
        game = MenuTest.toMainMenu();
        assertEquals(2, stageBits(game, 0, 0));
        assertEquals(0, stageBits(game, 0, 1));
        assertEquals(0, record(game, 0));
        assertEquals(1, ((Byte) Phone.get(game, "carFlags")).intValue());
    }

    @Test
    public void passingTheLastStageOfAllShowsTheLastCarTheEndMessageThenTheCreditsThenTheMainMenu() {
        Object game = MenuTest.toMainMenu();
        MenuTest.cheatsOn(game);
        // All done but world 3's last stage (open): worlds open, cars 0-3
        int[] stages = (int[]) Phone.get(game, "raceFlags");
        for (int world = 0; world < 4; world++)
            stages[world] = world < 3 ? 06666 : 02666;
        // 0xaa sets every world's open bit: 2 + 8 + 32 + 128.
        Phone.set(game, "worldFlags", Integer.valueOf(0xaa));
        Phone.set(game, "carFlags", Byte.valueOf((byte) 0x0f));
        MenuTest.choose(game, 0);
        while (MenuTest.cursor(game) != 3)
            Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        closeHint(game);
        // Career on world 3 goes straight to its open last stage, modeIndex 3.
        assertEquals(3, number(game, "modeIndex"));
        race(game);
        win(game);
        leave(game, new int[] {52, 70, 67});
        assertEquals(52, Phone.scene(game));
        assertEquals(4, number(game, "lastIndex"));
        Phone.press(game, FIRE);
        assertEquals("game completed", 58, Phone.scene(game));
        Phone.press(game, FIRE);
        assertEquals("the credits", 16, Phone.scene(game));
        // Twenty frames of credits run before BACK returns to the main menu, scene 12.
        Phone.frames(game, 20);
        Phone.press(game, MenuTest.BACK);
        assertEquals(12, Phone.scene(game));
    }
}
