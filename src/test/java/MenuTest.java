/*
 * Drives the menus from a fresh start with Phone key presses and frames, checking scene numbers
 * and private fields such as the per-level cursors, option flags, and world and stage unlock bits.
 * The helpers chain: toMainMenu reaches scene 12, and choose walks the cursor to an item. Settings
 * and unlocks are checked again on a new start after an exit, which shows they were saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs before the race, driven from the start with the player's keys. */
public class MenuTest {
    /**
     * These are the Canvas key codes for the arrows, fire and back; keypad keys are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6;

    static Object get(Object game, String field) {
        return Phone.get(game, field);
    }

    static int cursor(Object game) {
        // menuCursors keeps one cursor per menu level and menuDepth picks the live one, so this
        // reads the main menu, help pages and lists alike.
        return ((int[]) get(game, "menuCursors"))[((Integer) get(game, "menuDepth")).intValue()];
    }

    /** From the start, with sound off, to the main menu. */
    static Object toMainMenu() {
        Object game = Phone.start();
        // Waits for scene 10, then fire leads to 11; five frames pass there before the fire that
        // reaches the main menu, 12.
        Phone.until(game, 10, 400);
        Phone.press(game, FIRE);
        Phone.until(game, 11, 50);
        Phone.frames(game, 5);
        Phone.press(game, FIRE);
        Phone.until(game, 12, 50);
        return game;
    }

    /** The cheat sequence on the main menu: keypad 7 3 9 1. */
    static void cheatsOn(Object game) {
        int[] code = {'7', '3', '9', '1'};
        for (int i = 0; i < code.length; i++)
            Phone.press(game, code[i]);
    }

    /** On the options screen: reset progress, and yes on its confirmation. */
    static void resetProgress(Object game) {
        // Down until item 2, then fire opens the confirmation, scene 37; down then fire answers it
        // and returns to options, 14.
        while (cursor(game) != 2)
            Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        assertEquals(37, Phone.scene(game));
        Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        assertEquals(14, Phone.scene(game));
    }

    /** Moves the main menu's cursor to the item and chooses it. */
    static void choose(Object game, int item) {
        // Only down is pressed, so items above the cursor are reached through the wrap from the
        // last item to 0.
        while (cursor(game) != item)
            Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
    }

    @Test
    public void theMainMenuMovesWithWrapAndBackLeavesEachScreen() {
        Object game = toMainMenu();
        // The main menu wraps both ways: up from 0 gives 5, and down gives 0 again.
        Phone.press(game, UP);
        assertEquals(5, cursor(game));
        Phone.press(game, DOWN);
        assertEquals(0, cursor(game));
        choose(game, 3);
        assertEquals(15, Phone.scene(game));
        Phone.press(game, BACK);
        Phone.frames(game, 2);
        assertEquals(12, Phone.scene(game));
        Phone.press(game, BACK);
        assertEquals(12, Phone.scene(game));
    }

    @Test
    public void optionsToggleSoundAndMessagesAndResetProgressAfterItsConfirmation() {
        Object game = toMainMenu();
        choose(game, 2);
        assertEquals(14, Phone.scene(game));
        // Fire on option 0 toggles sound, which toMainMenu left off, so it now reads true.
        Phone.press(game, FIRE);
        assertTrue(((Boolean) get(game, "soundEnabled")).booleanValue());
        Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        assertFalse(((Boolean) get(game, "messagesEnabled")).booleanValue());
        int[] worlds = (int[]) get(game, "raceFlags");
        // 2 << 3 is stage 1's bit, as keypad 3 sets it in the last test; setting it by hand lets
        // the reset be seen to clear it.
        worlds[0] |= 2 << 3;
        resetProgress(game);
        assertEquals(0, ((int[]) get(game, "raceFlags"))[0] & 2 << 3);
    }

    @Test
    public void helpPagesTurnWithLeftAndRightAndWrap() {
        Object game = toMainMenu();
        choose(game, 3);
        // Left from page 0 wraps to 11, and two rights go 11 → 0 → 1.
        Phone.press(game, LEFT);
        assertEquals(11, cursor(game));
        Phone.press(game, RIGHT);
        Phone.press(game, RIGHT);
        assertEquals(1, cursor(game));
    }

    static int scrollStep(Object game) {
        int before = ((Integer) get(game, "scrollPixel")).intValue();
        Phone.frames(game, 1);
        // Adding 192 before the modulo keeps a step across the wrap positive: from 190 to 0 gives
        // (0 - 190 + 192) % 192 = 2.
        return (((Integer) get(game, "scrollPixel")).intValue() - before + 192) % 192;
    }

    @Test
    public void creditsScrollTwiceAsFastWhileDownIsHeld() {
        Object game = toMainMenu();
        choose(game, 4);
        assertEquals(16, Phone.scene(game));
        assertEquals(2, scrollStep(game));
        Phone.keyDown(game, DOWN);
        assertEquals(4, scrollStep(game));
        Phone.keyUp(game, DOWN);
        Phone.press(game, BACK);
        assertEquals(12, Phone.scene(game));
    }

    @Test
    public void lockedWorldsAndStagesRefuseAndTheOpenOnesLeadToTheCarScreen() {
        Object game = toMainMenu();
        choose(game, 1);
        assertEquals(67, Phone.scene(game));
        // World 1 starts locked, so fire leaves the world list (scene 67) as it is; world 0 leads
        // on to its stage list, 70.
        Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        assertEquals(67, Phone.scene(game));
        Phone.press(game, UP);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        assertEquals(70, Phone.scene(game));
        // Fire clears the stage list's dialogs; stage 1 is refused and stage 0 goes on to 69.
        while (((Integer) get(game, "dialogTextId")).intValue() >= 0)
            Phone.press(game, FIRE);
        Phone.press(game, RIGHT);
        Phone.press(game, FIRE);
        assertEquals(70, Phone.scene(game));
        Phone.press(game, LEFT);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        assertEquals(69, Phone.scene(game));
        Phone.press(game, FIRE);
        // Thirty frames on, a dialog is up; down closes it here, and fire then reaches scene 21.
        Phone.frames(game, 30);
        assertTrue(((Integer) get(game, "dialogTextId")).intValue() >= 0);
        while (((Integer) get(game, "dialogTextId")).intValue() >= 0)
            Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        Phone.until(game, 21, 10);
    }

    @Test
    public void exitAsksFirstThenSavesAndEnds() {
        Object game = toMainMenu();
        choose(game, 5);
        assertEquals(13, Phone.scene(game));
        // Fire alone on the exit prompt (scene 13) goes back to the menu; down then fire ends the
        // game, which reads as scene -1.
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        assertEquals(12, Phone.scene(game));
        choose(game, 5);
        Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        Phone.frames(game, 5);
        assertEquals(-1, Phone.scene(game));
    }

    @Test
    public void settingsAreReadBackAtTheNextStart() {
        Object game = toMainMenu();
        boolean messages = ((Boolean) get(game, "messagesEnabled")).booleanValue();
        // Each pass flips the messages option, leaves, and starts anew, and the new game must read
        // the flipped value. Two passes bring it back to where it began.
        for (int i = 0; i < 2; i++) {
            choose(game, 2);
            Phone.press(game, DOWN);
            Phone.press(game, FIRE);
            Phone.press(game, BACK);
            game = toMainMenu();
            messages = !messages;
            assertEquals(Boolean.valueOf(messages), get(game, "messagesEnabled"));
        }
    }

    @Test
    public void theCheatSequenceThenKeypadSevenUnlocksEveryCupAndRaceAndTheExitSavesIt() {
        Object game = toMainMenu();
        cheatsOn(game);
        assertTrue(((Boolean) get(game, "cheatOn")).booleanValue());
        Phone.press(game, '7');
        // 0xAA is bits 1, 3, 5 and 7, one in each two-bit group of worldFlags across four worlds.
        assertEquals(0xAA, ((Integer) get(game, "worldFlags")).intValue() & 0xAA);
        choose(game, 5);
        Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        Phone.frames(game, 5);
        // A fresh start after the confirmed exit still has the bits, so the exit saved them.
        game = toMainMenu();
        assertEquals(0xAA, ((Integer) get(game, "worldFlags")).intValue() & 0xAA);
        int[] stages = (int[]) get(game, "raceFlags");
        for (int world = 0; world < 4; world++)
            assertEquals(01111 << 1, stages[world] & 01111 << 1);
    }

    @Test
    public void withCheatsOnKeypadOneOpensTheCupUnderTheCursorAndKeypadThreeTheRace() {
        Object game = toMainMenu();
        cheatsOn(game);
        choose(game, 1);
        Phone.press(game, DOWN);
        Phone.press(game, '1');
        // With the cursor on world 1, keypad 1 sets 2 << 2 (bit 3), that world's bit in the same
        // two-bit layout.
        assertEquals(2 << 2, ((Integer) get(game, "worldFlags")).intValue() & 2 << 2);
        Phone.press(game, FIRE);
        Phone.frames(game, 2);
        assertEquals(70, Phone.scene(game));
        while (((Integer) get(game, "dialogTextId")).intValue() >= 0)
            Phone.press(game, FIRE);
        Phone.press(game, RIGHT);
        Phone.press(game, '3');
        // On stage 1 of world 1, keypad 3 sets 2 << 3 (bit 4) of raceFlags[1], in the same
        // three-bit layout.
        assertEquals(2 << 3, ((int[]) get(game, "raceFlags"))[1] & 2 << 3);
    }
}
