import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** Exit asks first; the quit screen's left soft key hands the link to the phone and ends. */
public class ExitTest {
    @Test
    public void exitPromptThenQuitScreenLink() {
        List urls = Menus.requests();
        GameDriver.toMainMenu(0, false);
        Menus.choose(43);
        assertTrue("prompt 25", Menus.prompt(25));
        Menus.answer(false);
        assertTrue(Menus.waitReady());
        assertEquals("No stays", 6, Game.activeIndex);
        assertFalse((Boolean) GameDriver.get(Game.class, "dialogOpen"));

        Menus.choose(43);
        assertTrue(Menus.prompt(25));
        Menus.answer(true);
        assertTrue("quit screen", Menus.reach(200));
        assertTrue("soft keys hidden", GameDriver.waitFor(() -> GameDriver.getInt("rightSoftKey") == -1
                && GameDriver.getInt("leftSoftKey") == -1, 2000));
        assertEquals(0, MathUtil.runState);

        // the left soft key asks the phone to open the link; the headless emulator only logs it
        // and answers false, and the game ends either way
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.sleep(500);
        assertEquals(-1, MathUtil.runState);
        assertTrue("link requested: " + urls, urls.contains("http://wap.portal.example"));
        int ticks = GameDriver.getInt("elapsedTicks");
        GameDriver.sleep(500);
        assertEquals("frame loop ended", ticks, GameDriver.getInt("elapsedTicks"));
    }
}
