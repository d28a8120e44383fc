import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game. With saved progress it first asks prompt 71 (start over); Yes wipes the
 * progress in the saved record and asks the tutorial prompt 389, whose No starts the first level
 * (stateCodes[12]). Without progress prompt 389 comes at once; backing out of it stays in the
 * menu, and Yes starts the tutorial (stateCodes[14]).
 */
public class NewGamePromptTest {
    @Test
    public void newGameAsksTheRightPromptsAndStartsTheChosenLevel() {
        GameDriver.toMainMenu(2, false);
        Menus.choose(33);
        assertTrue("start over?", Menus.prompt(71));
        Menus.answer(true);
        assertTrue("then the tutorial prompt", Menus.prompt(389));
        assertEquals("progress wiped in the record", 0, Menus.record()[9]);
        Menus.answer(false);
        LevelPlay.passLoading();
        assertEquals("No: the first level", Game.stateCodes[12], Game.currentLevel);

        Menus.pause();
        Menus.quitToMenu();
        // no progress now: prompt 389 at once; backing out of it leaves the menu as it was
        Menus.choose(33);
        assertTrue(Menus.prompt(389));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.sleep(800);
        assertEquals(6, Game.activeIndex);
        assertFalse("prompt closed", (Boolean) GameDriver.get(Game.class, "dialogOpen"));
        assertEquals(33, Menus.cursorItem());

        Menus.choose(33);
        assertTrue(Menus.prompt(389));
        Menus.answer(true);
        LevelPlay.passLoading();
        assertEquals("Yes: the tutorial", Game.stateCodes[14], Game.currentLevel);
    }
}
