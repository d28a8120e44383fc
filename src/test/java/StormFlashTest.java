import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level's look: on the storm level (level code 12, reached through the level select
 * with every level unlocked) lightning flashes the whole screen, its 64-px tiles running past the
 * 240-px edge, and the frame (HUD included) is still drawn whole.
 */
public class StormFlashTest {
    private static boolean lightningActive() {
        return (Boolean) GameDriver.get(Game.class, "lightningActive");
    }

    @Test
    public void lightningCoversTheScreenToItsRightEdge() {
        GameDriver.toMainMenu(0, false);
        // as the unlock cheat leaves it: every level can be chosen
        GameDriver.set(Game.class, "cheatAHit", true);
        Menus.choose(45);
        assertTrue("level select", Menus.reach(7));
        for (int i = 0; i < 10; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        LevelPlay.passLoading();
        assertEquals("storm level", 12, Game.currentLevel);

        boolean edgeLit = false;
        boolean hudLit = false;
        long end = System.currentTimeMillis() + 20000;
        while (!(edgeLit && hudLit) && System.currentTimeMillis() < end) {
            if (GameDriver.waitFor(StormFlashTest::lightningActive, 200)) {
                // a flash frame: the last tile column (x 192..239) and the HUD are drawn
                edgeLit |= LevelPlay.lit(200, 150, 40, 20) == 800;
                hudLit |= LevelPlay.lit(0, 0, 240, 40) > 20;
            }
        }
        assertTrue("flash reaches the right edge", edgeLit);
        assertTrue("HUD drawn in a flash frame", hudLit);
        assertEquals("still playing", 14, Game.activeIndex);
    }
}
