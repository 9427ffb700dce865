import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The swing stage, career progression and saved progress. */
public class ProgressTest {
    static final int DOWN = -2, RIGHT = -4, FIRE = -5;

    static int number(Object game, String name) {
        return ((Integer) Phone.get(game, name)).intValue();
    }

    /** Closes the hint bubble, if one shows. */
    static void closeHint(Object game) {
        Phone.frames(game, 2);
        while (number(game, "dialogTextId") >= 0)
            Phone.press(game, FIRE);
        Phone.frames(game, 2);
    }

    /** Career (item 0) or free play (1), cheats on, everything unlocked (keypad 7), to the world's stage select. */
    static Object toStageSelect(int item, int world) {
        Object game = MenuTest.toMainMenu();
        MenuTest.cheatsOn(game);
        Phone.press(game, '7');
        MenuTest.choose(game, item);
        assertEquals(67, Phone.scene(game));
        while (MenuTest.cursor(game) != world)
            Phone.press(game, DOWN);
        Phone.press(game, FIRE);
        closeHint(game);
        // Career goes on to the world's current stage; back leads to the stage select
        if (Phone.scene(game) == 69) {
            Phone.press(game, MenuTest.BACK);
            closeHint(game);
        }
        assertEquals(70, Phone.scene(game));
        return game;
    }

    @Test
    public void theSwingStageGivesThreeTriesScoredByLandingZoneThenItsResult() {
        Object game = toStageSelect(0, 2);
        for (int i = 0; i < 3; i++)
            Phone.press(game, RIGHT);
        assertEquals(3, number(game, "modeIndex"));
        Phone.press(game, FIRE);
        Phone.until(game, 61, 400);
        assertEquals(19, number(game, "difficulty"));
        Phone.frames(game, 3);
        // Three instruction pages, one a press, then the camera pan
        for (int page = 0; page < 3; page++) {
            assertEquals(0, number(game, "phase"));
            assertEquals(page, number(game, "pickupCounter"));
            Phone.keyDown(game, FIRE);
            Phone.frames(game, 3);
            Phone.keyUp(game, FIRE);
            Phone.frames(game, 1);
        }
        Phone.frames(game, 2);
        assertEquals(1, number(game, "phase"));
        Phone.frames(game, 40);
        assertEquals(2, number(game, "phase"));
        int total = 0;
        for (int attempt = 1; attempt <= 3; attempt++) {
            int before = number(game, "steerAngle");
            Phone.frames(game, 5);
            assertTrue("the car swings", number(game, "steerAngle") != before);
            Phone.press(game, FIRE);
            assertEquals(3, number(game, "phase"));
            for (int i = 0; i < 60 && number(game, "phase") == 3; i++)
                Phone.frames(game, 1);
            assertEquals(4, number(game, "phase"));
            assertEquals(attempt, number(game, "hitCount"));
            int bonus = number(game, "lastBonus");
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
        assertEquals(total >= 600, RaceTest.flag(game, "eventPassed"));
    }
}
