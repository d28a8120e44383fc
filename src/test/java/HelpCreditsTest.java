import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages (left/right, wrapping round) and the scrolling credits. */
public class HelpCreditsTest {
    /** The text (white) pixels of the help screen's header band (rows 60..111), to compare
     * between visits; the animation behind it is left out. */
    private static int[] helpHeader() {
        int[] rows = LevelPlay.pixels(60, 60, 120, 52);
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (rows[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        return rows;
    }

    private static int creditsY() {
        return GameDriver.getInt("menuSubState");
    }

    @Test
    public void helpPagesAndCredits() {
        GameDriver.toMainMenu(0, false);
        Menus.choose(39);
        assertTrue("help", Menus.reach(24));
        assertEquals(0, GameDriver.getInt("levelIndex"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals("wraps to the last page", 13, GameDriver.getInt("levelIndex"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press('6');
        assertEquals(1, GameDriver.getInt("levelIndex"));
        GameDriver.press('4');
        assertEquals(0, GameDriver.getInt("levelIndex"));
        GameDriver.sleep(300);
        int[] header = helpHeader();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back to the main menu", Menus.reach(6));

        // a two-line prompt in between (New game over saved progress, backed out of) must not
        // move the help header
        Game.configData[9] = 3;
        Menus.choose(33);
        assertTrue(Menus.prompt(71));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.waitReady());
        Game.configData[9] = 0;
        Menus.choose(39);
        assertTrue(Menus.reach(24));
        GameDriver.sleep(300);
        assertArrayEquals("help header as before", header, helpHeader());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(6));

        // credits: the text starts at the bottom and scrolls up by itself
        Menus.choose(41);
        assertTrue("credits", Menus.reach(15));
        GameDriver.sleep(300);
        int y0 = creditsY();
        GameDriver.sleep(1000);
        int y1 = creditsY();
        assertTrue("scrolls up", y1 < y0);
        // down speeds it up, up runs it back
        GameDriver.hold(GameDriver.DOWN, 1000);
        int y2 = creditsY();
        assertTrue("faster: " + (y0 - y1) + " then " + (y1 - y2), y1 - y2 > 2 * (y0 - y1));
        GameDriver.hold(GameDriver.UP, 1000);
        assertTrue("back down", creditsY() > y2);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(6));
    }
}
