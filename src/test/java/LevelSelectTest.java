import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the level select (mission mode) starts only reached levels, or any after the cheat. */
public class LevelSelectTest {
    @Test
    public void onlyReachedOrUnlockedLevelsStart() {
        Menus.toMainMenu();
        assertTrue(Menus.choose(45));
        assertTrue("level select", Menus.reach(7));
        // no progress: only the first level is open, the others are greyed out
        int[] items = Menus.items();
        assertEquals(Game.stateCodes.length, items.length);
        assertEquals(130 + Game.stateCodes[0], items[0]);
        for (int i = 1; i < items.length; i++) {
            assertTrue("level " + i + " locked", items[i] < 0);
        }
        // the locked next level cannot be chosen: the cursor stays on the first one
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.getInt("cursor"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back to the main menu", Menus.reach(6));

        Menus.type("287833");
        assertEquals(MathUtil.getText(72), Menus.message());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(Menus.waitReady());
        assertTrue(Menus.choose(45));
        assertTrue(Menus.reach(7));
        assertTrue("all open after the cheat", Menus.items()[1] > 0);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.getInt("cursor"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("loading", GameDriver.waitState(4, 3000));
        assertEquals(Game.stateCodes[1], Game.currentLevel);
        assertEquals(14, GameDriver.getInt("loadingTarget"));
        // the loaded level waits for 5 or fire
        long end = System.currentTimeMillis() + 30000;
        while (Game.activeIndex == 4 && System.currentTimeMillis() < end) {
            GameDriver.sleep(500);
            GameDriver.press('5');
        }
        assertEquals("gameplay", 14, Game.activeIndex);
        assertEquals(Game.stateCodes[1], Game.currentLevel);
        assertTrue("mission mode", (Boolean) GameDriver.get(Game.class, "fastMode"));
    }
}
