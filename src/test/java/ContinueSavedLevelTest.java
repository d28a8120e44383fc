import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Continue starts the level that was reached (save byte 9), here in a later run: the
 * record an earlier run left is read back by the boot's loadSave.
 */
public class ContinueSavedLevelTest {
    @Test
    public void continueStartsTheSavedLevelInALaterRun() {
        GameDriver.toMainMenu(3, false);
        Menus.choose(77);
        LevelPlay.passLoading();
        assertEquals(Game.stateCodes[3], Game.currentLevel);
        assertTrue("the player is in the level", Game.heroActor != null);
        assertEquals("not mission mode: progress still counts", false, GameDriver.get(Game.class, "fastMode"));
    }
}
