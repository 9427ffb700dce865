/*
 * The screen is first painted white; after Phone.start the game is in scene 1, and one frame turns
 * the centre of the 176×208 screen black.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void theScreenStartsInSceneOneWithABlackFrame() {
        Phone.screen.getGraphics().setColor(0xFFFFFF);
        Phone.screen.getGraphics().fillRect(0, 0, 176, 208);
        Object game = Phone.start();
        assertEquals(1, Phone.get(game, "currentScene"));
        Phone.frame(game);
        assertEquals(0, Phone.pixel(88, 104));
    }
}
