import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level select starts the levels up to the reached one, in mission mode; the rest are locked. */
public class LevelSelectTest {
    @Test
    public void onlyReachedLevelsStartInMissionMode() {
        // an earlier run reached the third level (index 2)
        GameDriver.toMainMenu(2, false);
        Menus.choose(45);
        assertTrue("level select", Menus.reach(7));
        int[] items = Menus.items();
        assertEquals(Game.stateCodes.length, items.length);
        assertEquals(130 + Game.stateCodes[2], items[2]);
        for (int i = 0; i < items.length; i++) {
            assertEquals("level " + i + " open", i <= 2, items[i] > 0);
        }
        // left from the first level skips the locked ones and wraps round to the reached one
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, GameDriver.getInt("cursor"));
        GameDriver.press(GameDriver.FIRE);
        LevelPlay.passLoading();
        assertEquals(Game.stateCodes[2], Game.currentLevel);
        assertTrue("mission mode", (Boolean) GameDriver.get(Game.class, "fastMode"));
    }
}
