import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 7: More games hands the link to the phone and ends the game. */
public class MoreGamesTest {
    @Test
    public void moreGamesRequestsLinkAndEnds() {
        List urls = Menus.requests();
        Menus.toMainMenu();
        assertTrue(Menus.moveTo(34));
        Canvas canvas = GameDriver.canvas();
        Menus.pressOn(canvas, GameDriver.FIRE);
        GameDriver.sleep(500);
        assertEquals(-1, MathUtil.runState);
        assertTrue("link requested: " + urls, urls.contains("http://wap.portal.example"));
        assertEquals(1, urls.size());
        int ticks = GameDriver.getInt("elapsedTicks");
        GameDriver.sleep(500);
        assertEquals("frame loop ended", ticks, GameDriver.getInt("elapsedTicks"));
    }
}
