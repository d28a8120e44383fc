import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** More games hands the link to the phone and ends the game. */
public class MoreGamesTest {
    @Test
    public void moreGamesRequestsLinkAndEnds() {
        List urls = Menus.requests();
        GameDriver.toMainMenu(0, false);
        assertTrue(Menus.moveTo(34));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.sleep(500);
        // the game ends (its frame loop stopping is ExitTest's)
        assertEquals(-1, MathUtil.runState);
        assertEquals("one link requested", 1, urls.size());
        assertEquals("http://wap.portal.example", urls.get(0));
    }
}
