import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Extras: the comics gallery locked and unlocked, the records, the achievements gauge. */
public class ExtrasTest {
    private static final int GAUGE_X = 70, GAUGE_Y = 278; // inside the first 18 px of the gauge

    @Test
    public void comicsRecordsAchievements() {
        GameDriver.toMainMenu(0, false);
        Menus.choose(333);
        assertTrue("extras", Menus.reach(23));

        // no comic found yet: Comics cannot be opened and its Select key is hidden
        Menus.choose(47);
        GameDriver.sleep(800);
        assertEquals(23, Game.activeIndex);
        assertEquals(-1, GameDriver.getInt("leftSoftKey"));
        // no time trial or score attack record yet: Records stays shut too
        Menus.choose(351);
        GameDriver.sleep(800);
        assertEquals(23, Game.activeIndex);

        // achievements: none yet, an empty gauge
        Menus.choose(46);
        assertTrue("achievements", Menus.reach(13));
        assertEquals(14, Menus.items().length);
        assertEquals(0, GameDriver.getInt("unlockedAchievements"));
        assertTrue("empty gauge", GameDriver.waitFor(() -> LevelPlay.lit(GAUGE_X, GAUGE_Y, 1, 1) == 0, 3000));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(23));

        // as if the player had earned achievements 0, 1 and 3 (bit 1 also opens the records)
        GameDriver.set(Game.class, "unlockMask", 0xB);
        Menus.choose(46);
        assertTrue(Menus.reach(13));
        assertEquals(3, GameDriver.getInt("unlockedAchievements"));
        assertTrue("gauge filled", GameDriver.waitFor(() -> LevelPlay.lit(GAUGE_X, GAUGE_Y, 1, 1) > 0, 3000));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(23));

        Menus.choose(351);
        assertTrue("records", Menus.reach(25));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back from records", Menus.reach(23));

        // as if the player had found all 28 comics (or typed the comics cheat): the gallery opens
        Game.comicBits = 0x0FFFFFFF;
        Menus.choose(47);
        assertTrue("comics", Menus.reach(21));
        assertEquals(28, Menus.items().length);
        assertEquals(28, GameDriver.getInt("comicCount"));
        for (int i = 0; i < 28; i++) {
            assertTrue("comic " + i + " open", Menus.items()[i] > 0);
        }
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.getInt("cursor"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(23));
    }
}
