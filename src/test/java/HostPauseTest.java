import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The host pauses the MIDlet in the middle of a level and starts it again (pauseApp, then
 * startApp, as MicroEmulator does): the frame loop stops, then runs again in the same level with
 * the player where he was (behind the pause menu). destroyApp ends the loop and releases the
 * sound.
 */
public class HostPauseTest {
    private static int frames() {
        return GameDriver.getInt("blinkPhase");
    }

    @Test
    public void hostPauseResumesTheLevelAndDestroyEndsTheLoop() {
        GameDriver.toMainMenu(0, true);
        LevelPlay.newGame();
        GameDriver.hold(GameDriver.RIGHT, 600);
        int level = Game.currentLevel;

        GloftSPDN.instance.pauseApp();
        GameDriver.sleep(300);
        int x = Game.heroActor.posX, y = Game.heroActor.posY, f = frames();
        GameDriver.sleep(500);
        assertEquals("the loop stopped", f, frames());

        GloftSPDN.instance.startApp();
        // the repaint the host asks for on resume opens the pause menu
        assertTrue("the pause menu is up", GameDriver.waitState(10, 3000));
        GameDriver.sleep(500);
        f = frames();
        GameDriver.sleep(300);
        assertTrue("the loop runs again", frames() > f);
        assertEquals(level, Game.currentLevel);
        assertEquals(x, Game.heroActor.posX);
        assertEquals(y, Game.heroActor.posY);
        Menus.choose(78);
        assertTrue(GameDriver.waitState(14, 3000));
        GameDriver.sleep(800);

        // sound on and its clips loaded (with no audio line on the host no player is ever made)
        assertTrue("sound on, clips loaded", Game.configData[1] == 1 && SoundBank.streams != null);
        GloftSPDN.instance.destroyApp(true);
        assertTrue(MathUtil.quitRequested);
        assertEquals(-1, MathUtil.runState);
        GameDriver.sleep(300);
        f = frames();
        GameDriver.sleep(500);
        assertEquals("the loop ended", f, frames());
        assertNull("clips released", SoundBank.streams);
        assertFalse("loop thread over", ((Thread) GameDriver.get(MathUtil.class, "loopThread")).isAlive());
    }
}
