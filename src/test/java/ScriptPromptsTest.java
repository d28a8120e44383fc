import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the training level's own script shows: once the enemies of its battle zone are
 * beaten, a dialog line (script op 60 = command 111) that fire pages, then a quick-time prompt on
 * key 5 (command 127) that only its key passes; command 128 then shows the player again and the
 * level ends.
 */
public class ScriptPromptsTest {
    @Test
    public void trainingScriptShowsDialogThenQuickTimePrompt() {
        GameDriver.toMainMenu(0, false);
        LevelPlay.newGame(true);

        assertTrue("dialog mode", LevelPlay.fightUntil(() -> Game.cameraMode == 1, 60000));
        assertEquals(MathUtil.getText(407), GameDriver.get(Game.class, "shownText"));
        assertTrue("box open", GameDriver.waitFor(() -> GameDriver.getInt("dialogStep") == 0, 3000));
        assertTrue("line drawn", LevelPlay.litWithin(20, MenuConstants.MENU_Y, 175, 14, 2000) > 0);
        GameDriver.press(GameDriver.FIRE);

        assertTrue("the prompt follows", GameDriver.waitFor(() -> Game.qteActive, 3000));
        assertEquals("the line is closed", 0, Game.cameraMode);
        assertTrue(Game.heroActor.hidden);
        GameDriver.press(GameDriver.LEFT);
        assertTrue("a wrong key does not pass", Game.qteActive);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the right key passes", GameDriver.waitFor(() -> !Game.qteActive, 2000));
        assertTrue("success recorded", (Boolean) GameDriver.get(Game.class, "qteSucceeded"));
        assertTrue("player back", GameDriver.waitFor(() -> !Game.heroActor.hidden, 8000));
        assertFalse(Game.qteActive);
        assertTrue("the level ends", GameDriver.waitState(19, 10000));
    }
}
