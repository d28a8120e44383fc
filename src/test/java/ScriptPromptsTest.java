import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2, what a level's script starts: a dialog line (script op 60 = command 111) and a
 * quick-time prompt (op 39 with command 127). The level data has neither yet, so the test runs
 * the two commands as the script would, then answers them with the keys.
 */
public class ScriptPromptsTest {
    private static void script(int op, int p0, int p1, int p2) {
        synchronized (GameDriver.get(MathUtil.class, "frameLock")) {
            Game.runCommand(op, p0, p1, p2, -1);
        }
    }

    @Test
    public void dialogPagesOnFireAndQuickTimeTakesItsKey() {
        LevelPlay.startNewGame();
        GameCanvas.cheatToggle = true; // the enemies may not end the level meanwhile

        // a dialog line in the overlay box: text 407
        script(111, 0, 0, 0);
        assertEquals("dialog mode", 1, Game.cameraMode);
        assertEquals(MathUtil.getText(407), LevelPlay.field("cinematicName"));
        assertTrue("box open", GameDriver.waitFor(() -> ((Integer) LevelPlay.field("dialogStep")).intValue() == 0, 3000));
        assertTrue("line drawn", LevelPlay.litWithin(0, 0, 240, 320, 2000) > 0);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("fire closes the last page", GameDriver.waitFor(() -> Game.cameraMode == 0, 3000));

        // a quick-time prompt on key 5 (fire): the player is hidden until the script's 128
        script(127, 5, 0, 0);
        assertTrue(Game.focusActor2.hidden);
        assertTrue((Boolean) LevelPlay.field("cinematicRunning"));
        GameDriver.press(GameDriver.LEFT);
        assertTrue("a wrong key does not pass", (Boolean) LevelPlay.field("cinematicRunning"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the right key passes", GameDriver.waitFor(() -> !((Boolean) LevelPlay.field("cinematicRunning")), 2000));
        assertTrue("success recorded", (Boolean) LevelPlay.field("cinematicFlag"));
        script(128, 77, 78, 0);
        assertFalse("player back", Game.focusActor2.hidden);
    }
}
