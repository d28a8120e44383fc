import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: the pause menu of a level (left soft key, state 14 -> 10): Resume, Sound (state 12),
 * Help (state 24 and back), Quit with prompt 80 (No stays, Yes goes to the main menu) and Exit
 * with prompt 25 (to the quit screen, state 200).
 */
public class PauseMenuTest {
    private static void startFirstLevel() {
        Lvl1Kit.choose(33, 9);
        Lvl1Kit.waitPrompt(389);
        Menus.answer(false);
        Lvl1Kit.enterLevel();
    }

    @Test
    public void pauseMenuItemsDoTheirJobs() {
        Lvl1Kit.toMainMenu();
        startFirstLevel();
        int level = Game.currentLevel;

        Lvl1Kit.pause();
        Lvl1Kit.choose(78, 18);
        assertTrue("Resume", GameDriver.waitState(14, 3000));

        // sound: off since the music prompt was answered no; switch it on
        Lvl1Kit.pause();
        Lvl1Kit.choose(14, 18);
        assertTrue("sound menu", GameDriver.waitState(12, 3000));
        GameDriver.sleep(500);
        assertTrue(Menus.moveTo(19));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(10, 3000));
        assertEquals("sound on, saved", 1, Menus.record()[1]);
        assertEquals(1, Game.configData[1]);

        Lvl1Kit.choose(39, 18);
        assertTrue("help", GameDriver.waitState(24, 3000));
        GameDriver.sleep(500);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back from help to the pause menu", GameDriver.waitState(10, 3000));

        // quit, then No: still paused in the same level
        Lvl1Kit.choose(31, 18);
        Lvl1Kit.waitPrompt(80);
        Menus.answer(false);
        GameDriver.sleep(800);
        assertEquals(10, Game.activeIndex);
        Lvl1Kit.quitToMenu();
        GameDriver.sleep(800);

        startFirstLevel();
        assertEquals(level, Game.currentLevel);
        Lvl1Kit.pause();
        Lvl1Kit.choose(43, 18);
        Lvl1Kit.waitPrompt(25);
        Menus.answer(true);
        assertTrue("quit screen", GameDriver.waitState(200, 3000));
        GameDriver.sleep(300);
        Lvl1Kit.keyDown(GameDriver.SOFT_RIGHT);
        GameDriver.sleep(300);
        assertEquals("the MIDlet ends", -1, MathUtil.runState);
    }
}
