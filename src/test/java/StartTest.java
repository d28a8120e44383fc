import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Boot, the music prompt, the shared data loading, the title, then the main menu. */
public class StartTest {
    @Test
    public void bootsThroughTitleToMainMenu() {
        GameDriver.start();
        assertTrue("splash", GameDriver.waitState(1, 10000));
        // the music prompt: the right soft key answers no
        GameDriver.sleep(1500);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("title", GameDriver.waitState(3, 30000));
        assertEquals(false, GameDriver.get(Game.class, "musicPlaying"));
        assertTrue("fonts loaded", Game.fonts[5] != null && Game.fonts[7] != null);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.waitState(6, 10000));
    }
}
