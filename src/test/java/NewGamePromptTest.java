import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: New game. With saved progress it first asks prompt 71 (start over); Yes wipes the
 * progress in the saved record and asks the tutorial prompt 389, whose No starts the first level
 * (stateCodes[12]). Without progress prompt 389 comes at once; backing out of it stays in the
 * menu, and Yes starts the tutorial (stateCodes[14]).
 */
public class NewGamePromptTest {
    @Test
    public void newGameAsksTheRightPromptsAndStartsTheChosenLevel() {
        Lvl1Kit.toMainMenu(2);
        assertTrue("Continue listed with progress", Menus.moveTo(77));

        Lvl1Kit.choose(33, 9);
        Lvl1Kit.waitPrompt(71);
        Menus.answer(true);
        Lvl1Kit.waitPrompt(389);
        assertEquals("progress wiped in the record", 0, Menus.record()[9]);
        Menus.answer(false);
        Lvl1Kit.enterLevel();
        assertEquals("No: the first level", Game.stateCodes[12], Game.currentLevel);

        Lvl1Kit.pause();
        Lvl1Kit.quitToMenu();
        assertFalse("no Continue without progress", Menus.moveTo(77));

        // backing out of prompt 389 leaves the menu as it was
        Lvl1Kit.choose(33, 9);
        Lvl1Kit.waitPrompt(389);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.sleep(800);
        assertEquals(6, Game.activeIndex);
        assertEquals(33, Menus.cursorItem());

        Lvl1Kit.choose(33, 9);
        Lvl1Kit.waitPrompt(389);
        Menus.answer(true);
        Lvl1Kit.enterLevel();
        assertEquals("Yes: the tutorial", Game.stateCodes[14], Game.currentLevel);
    }
}
