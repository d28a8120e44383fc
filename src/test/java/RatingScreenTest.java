import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The result rating (state 22): the time trial (Extras) is played to its end with the
 * keys; its stats screen leads to the rating, whose left soft key plays the trial again.
 */
public class RatingScreenTest {
    @Test
    public void timeTrialEndsOnTheRatingAndReplays() {
        GameDriver.toMainMenu(0, false);
        // as if the player had earned achievement 1 (200 kills), which opens the time trial
        GameDriver.set(Game.class, "unlockMask", 2);
        Menus.choose(333);
        assertTrue("extras", Menus.reach(23));
        Menus.choose(331);
        LevelPlay.passLoading();
        assertEquals("time trial level", 17, Game.currentLevel);

        LevelPlay.fightUntil(() -> Game.activeIndex != 14, 40000);
        assertTrue("stats screen", GameDriver.waitState(19, 5000));
        int time = GameCanvas.elapsedTime;
        int best = GameDriver.getInt("bestCount");
        assertTrue("first time is the best: " + best + " of " + time, best > 0 && best <= time);
        GameDriver.sleep(500);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("rating screen", GameDriver.waitState(22, 5000));
        assertTrue("rating drawn", LevelPlay.litWithin(0, 110, 240, 90, 3000) > 100);

        GameDriver.press(GameDriver.SOFT_LEFT);
        LevelPlay.passLoading();
        assertEquals("the trial again", 17, Game.currentLevel);
        assertEquals("a new clock", true, GameCanvas.elapsedTime < time);
    }
}
