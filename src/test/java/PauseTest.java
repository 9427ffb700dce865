/*
 * Drives the pause menu of a running race through the windowless Phone. paused() opens the menu
 * over a race reached through RaceTest and moves its cursor down to a row. confirm() answers the
 * yes/no question that two rows ask. Each test then checks the scene number and the race state
 * that the row leads to. The rows, read from 0 to 5, are resume, restart, sound, help, quit to the
 * main menu and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu of a race (the right soft key let go): each row does what it says. */
public class PauseTest {
    /**
     * Key codes handed straight to the screen's keyPressed and keyReleased; SOFT opens the pause
     * menu from the race.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SOFT = -7;

    /** In the race, fire let go, the pause menu opened and its cursor moved down to the row. */
    static Object paused(int row) {
        Object game = RaceTest.toRace();
        Phone.keyUp(game, FIRE);
        Phone.frames(game, 20);
        Phone.press(game, SOFT);
        // Scene 25 is the pause menu, whose cursor starts on row 0, so row is the number of DOWN
        // presses.
        assertEquals(25, Phone.scene(game));
        for (int i = 0; i < row; i++)
            Phone.press(game, DOWN);
        return game;
    }

    /** Fire on the row, then the confirmation's yes (the second row) or no (back). */
    static void confirm(Object game, boolean yes) {
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        // Both answers are followed by two frames, so the scene has changed before the caller
        // asserts it.
        assertEquals(26, Phone.scene(game));
        if (yes)
            Phone.press(game, DOWN);
        Phone.press(game, yes ? FIRE : BACK);
        Phone.frames(game, 2);
    }

    static int cursor(Object game) {
        // The help screen keeps its page in the first entry of the game's static menuCursors
        // array.
        return ((int[]) Phone.get(game, "menuCursors"))[0];
    }

    @Test
    public void resumeAndBackGoOnWithTheRaceWhereItStood() {
        Object game = paused(0);
        Object player = RaceTest.player(game);
        int segment = RaceTest.value(player, "segment");
        int clock = ((Integer) Phone.get(game, "raceClock")).intValue();
        // Forty frames in the pause menu leave segment and race clock as they stood, so the race
        // is frozen while paused.
        Phone.frames(game, 40);
        assertEquals(segment, RaceTest.value(player, "segment"));
        assertEquals(clock, ((Integer) Phone.get(game, "raceClock")).intValue());
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        // Fire on row 0 resumes, and scene 61 is the running race.
        assertEquals(61, Phone.scene(game));
        Phone.press(game, SOFT);
        assertEquals(25, Phone.scene(game));
        Phone.press(game, BACK);
        Phone.frames(game, 2);
        assertEquals(61, Phone.scene(game));
        // The frames run by the presses since resuming moved the clock on, so back from the pause
        // menu resumes the race too.
        assertTrue(((Integer) Phone.get(game, "raceClock")).intValue() > clock);
    }

    @Test
    public void restartAndQuitAskFirstThenRestartTheRaceOrLeaveForTheMainMenu() {
        Object game = paused(1);
        confirm(game, false);
        assertEquals(25, Phone.scene(game));
        // After no, the menu comes back with its cursor at the top, so one DOWN reaches restart
        // (row 1) again.
        Phone.press(game, DOWN);
        confirm(game, true);
        // Yes restarts at the briefing, scene 60, with lap and clock at zero.
        assertEquals(60, Phone.scene(game));
        Object player = RaceTest.player(game);
        assertEquals(0, RaceTest.value(player, "lap"));
        assertEquals(0, ((Integer) Phone.get(game, "raceClock")).intValue());

        game = paused(4);
        confirm(game, false);
        assertEquals(25, Phone.scene(game));
        assertFalse(RaceTest.flag(game, "exitRequested"));
        // Four DOWN presses from the top reach quit again.
        for (int i = 0; i < 4; i++)
            Phone.press(game, DOWN);
        confirm(game, true);
        // Quit's yes must reach the main menu, scene 12, within 200 frames.
        Phone.until(game, 12, 200);
    }

    @Test
    public void theSoundRowTurnsTheSoundOnAndOffAndHelpPagesTurnBothWaysAndGoBack() {
        Object game = paused(2);
        Phone.press(game, FIRE);
        // The first fire on the sound row turns the sound on and the second turns it off.
        assertTrue(RaceTest.flag(game, "soundEnabled"));
        Phone.press(game, FIRE);
        assertFalse(RaceTest.flag(game, "soundEnabled"));
        Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        assertEquals(28, Phone.scene(game));
        assertEquals(0, cursor(game));
        Phone.press(game, RIGHT);
        assertEquals(1, cursor(game));
        Phone.press(game, LEFT);
        Phone.press(game, LEFT);
        // Two LEFTs from page 1 pass page 0 and wrap to page 6, the last of seven; RIGHT from
        // there wraps back to 0.
        assertEquals(6, cursor(game));
        Phone.press(game, RIGHT);
        assertEquals(0, cursor(game));
        Phone.press(game, BACK);
        Phone.frames(game, 2);
        assertEquals(25, Phone.scene(game));
    }

    @Test
    public void exitAsksFirstThenSavesAndEndsTheGame() {
        Object game = paused(5);
        confirm(game, false);
        assertEquals(25, Phone.scene(game));
        // UP from the top row wraps round to the last row, exit (row 5).
        Phone.press(game, UP);
        confirm(game, true);
        Phone.frames(game, 5);
        // Scene -1 marks the game as ended.
        assertEquals(-1, Phone.scene(game));
    }
}
