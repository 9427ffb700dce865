import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The race's HUD and start, read off the screen. */
public class HudTest {
    static final int FIRE = -5;
    // The HUD's colours (pack 7 sprites 19 and 22) and the area's top band.
    static final int YELLOW = 0xFFD800, ORANGE = 0xFF7A10, BAR_EMPTY = 0x0A0E14, BAR_BORDER = 0x5A6878;
    static final int WHITE = 0xFFFFFF, BAND = 0x1C2430;

    /** A test that raced with everything unlocked (KindTest.race) forgets it. */
    @After
    public void forgetProgress() throws Exception {
        // last is static and never set back to null. After any race, every later test here deletes
        // the saved store.
        if (KindTest.last != null)
            new KindTest().forgetProgress();
    }

    /** The checkpoint panel's value row, x 98-175, y 31-41. */
    static int[] checkpointTime() {
        // 78 x 11 pixels cover x 98 to 175 and y 31 to 41.
        int[] rgb = new int[78 * 11];
        Phone.screen.getRGB(rgb, 0, 78, 98, 31, 78, 11);
        return rgb;
    }

    @Test
    public void beforeGoTheRevGaugeShowsTheRevsAndTheCountdownCountsThreeTwoOneGoAboutASecondEach() {
        Object game = RaceTest.toBriefing();
        RaceTest.turnPages(game);
        Phone.frames(game, 2);
        // The first blip of the gauge at (94, 186): dark at rest, lit while fire revs the engine.
        assertEquals(0, Phone.pixel(95, 189));
        Phone.keyDown(game, FIRE);
        Phone.frames(game, 3);
        assertEquals(WHITE, Phone.pixel(95, 189));
        int[] shown = new int[4];
        // Scene 60 is the countdown; each game frame counts toward the entry shown at that moment.
        while (Phone.scene(game) == 60) {
            Object countdown = Phone.get(game, "countdownWidget");
            if (countdown != null)
                shown[RaceTest.value(countdown, "frame")]++;
            Phone.frames(game, 1);
        }
        // 3, 2, 1 and GO, each an entry of animation 0: at 60 ms a frame, 1.0 to 1.5 s each.
        for (int entry = 0; entry < 4; entry++)
            assertTrue(shown[entry] + " frames", shown[entry] >= 16 && shown[entry] <= 25);
    }

    @Test
    public void theBoostBarFillsAtAPerfectStartWithinItsFrameAndEmptiesAsTheBoostRunsOut() {
        Object game = RaceTest.toBriefing();
        RaceTest.turnPages(game);
        Object player = RaceTest.player(game);
        RaceTest.revUntilGo(game, false);
        Phone.keyDown(game, FIRE);
        Phone.frames(game, 2);
        // The bar, x 94-157 at y 199, filled from its right end: barFill (the boost left) in yellow,
        // then as much again in orange, out of boostMax, twice the launch's boost: within the frame.
        int boost = RaceTest.value(player, "boost");
        assertEquals(boost, ((Integer) Phone.get(game, "barFill")).intValue());
        // This counts the pixels of the 64-pixel bar lit by twice the boost, out of 3 << 10 =
        // 3072. A boost of 1536 lights all 64.
        int lit = 64 * 2 * boost / (3 << 10);
        assertTrue(lit > 56 && lit <= 64);
        assertEquals(YELLOW, Phone.pixel(157, 199));
        // Yellow runs leftward from x 157 for half the lit length and orange for the other half;
        // the next pixel left is empty.
        assertEquals(YELLOW, Phone.pixel(158 - lit / 2, 199));
        assertEquals(ORANGE, Phone.pixel(158 - lit, 199));
        assertEquals(BAR_EMPTY, Phone.pixel(157 - lit, 199));
        assertEquals(BAR_BORDER, Phone.pixel(93, 199));
        while (RaceTest.value(player, "boost") > 0)
            Phone.frames(game, 1);
        // One more frame after the boost runs out lets the bar be drawn empty.
        Phone.frames(game, 1);
        assertEquals(BAR_EMPTY, Phone.pixel(157, 199));
        assertEquals(BAR_EMPTY, Phone.pixel(95, 199));
    }

    @Test
    public void theLapAndGearReadoutsChangeAsTheCarCrossesTheLineAndShifts() {
        Object game = RaceTest.toRace();
        Object player = RaceTest.player(game);
        // The lap's yellow digit at (146, 6) and the gear's at (59, 173): their top left pixel is
        // ink for 2 and not for 1.
        assertEquals(BAND, Phone.pixel(146, 6));
        assertEquals(BAR_EMPTY, Phone.pixel(59, 173));
        while (RaceTest.value(player, "gear") < 2)
            Phone.frames(game, 1);
        Phone.frames(game, 1);
        assertEquals(YELLOW, Phone.pixel(59, 173));
        int segments = ((Integer) Phone.get(game, "segmentCount")).intValue();
        for (int lap = 1; lap <= 2; lap++) {
            // The car is put at the far end of the last segment, so the next frames carry it over
            // the line into the next lap.
            RaceTest.set(player, "segment", segments - 1);
            RaceTest.set(player, "segOffset", 1000);
            Phone.frames(game, 2);
            assertEquals(lap, RaceTest.value(player, "lap"));
        }
        assertEquals(YELLOW, Phone.pixel(146, 6));
    }

    @Test
    public void theCheckpointRacesTimeLeftIsDrawnAloneOnItsRowEachSecond() {
        // Kind 10 (world 2, stage 1): 149 s left after the first frames, 147 s 2.4 s on; the clock
        // set back to 149 s shows the row as it was, with nothing left of 148 or 147.
        Object game = KindTest.race(2, 0, 10);
        int[] first = checkpointTime();
        Phone.frames(game, 40);
        assertFalse(java.util.Arrays.equals(first, checkpointTime()));
        // The clock is set back to 149 s. The row then matching the first capture shows that each
        // redraw clears the whole row.
        Phone.set(game, "timeLeft", Integer.valueOf((149 << KindTest.shift(game)) + 512));
        Phone.frames(game, 1);
        assertTrue(java.util.Arrays.equals(first, checkpointTime()));
    }

    @Test
    public void theDuelsBarShowsTheRivalsMarkerBesideThePlayers() {
        // Kind 15 (world 2, stage 2): at the start both cars are at the bar's foot (31, 157), the
        // rival's red marker left of the bar, the player's yellow one right of it.
        KindTest.race(2, 1, 15);
        // Red at x 24 sits left of the bar and yellow at x 37 right of it, both one row above the
        // foot at y 157.
        assertEquals(0xE02828, Phone.pixel(24, 156));
        assertEquals(YELLOW, Phone.pixel(37, 156));
    }
}
