import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu of a level (left soft key, state 14 -> 10): Resume, Sound (state 12),
 * Help (state 24 and back), Quit with prompt 80 (No stays, Yes goes to the main menu) and Exit
 * with prompt 25 (to the quit screen, state 200, whose right soft key ends the game; its link
 * key is ExitTest's).
 */
public class PauseMenuTest {
    @Test
    public void pauseMenuItemsDoTheirJobs() {
        LevelPlay.startNewGame();
        Menus.pause();
        Menus.choose(78);
        assertTrue("Resume", GameDriver.waitState(14, 3000));

        // sound: off since the music prompt was answered no; switch it on
        Menus.pause();
        Menus.choose(14);
        assertTrue("sound menu", Menus.reach(12));
        Menus.choose(19);
        assertTrue(Menus.reach(10));
        assertEquals("sound on", 1, Game.configData[1]);

        Menus.choose(39);
        assertTrue("help", Menus.reach(24));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back from help to the pause menu", Menus.reach(10));

        // quit, then No: still paused; then Yes: the main menu (quitToMenu fails otherwise)
        Menus.choose(31);
        assertTrue(Menus.prompt(80));
        Menus.answer(false);
        GameDriver.sleep(800);
        assertEquals(10, Game.activeIndex);
        Menus.quitToMenu();

        LevelPlay.newGame();
        Menus.pause();
        Menus.choose(43);
        assertTrue(Menus.prompt(25));
        Menus.answer(true);
        assertTrue("quit screen", GameDriver.waitState(200, 3000));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("its right soft key ends the game", GameDriver.waitFor(() -> MathUtil.runState == -1, 2000));
    }
}
