import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level's end: the battle zone is cleared with the keys, its cinematic runs command
 * 114, the stats screen (state 19) takes an upgrade and fire, then the next level loads and plays.
 */
public class LevelEndTest {
    @Test
    public void clearedZoneLeadsThroughStatsToTheNextLevel() {
        LevelPlay.startNewGame();
        GameCanvas player = Game.heroActor;
        final boolean[] cinematic = {false};
        LevelPlay.fightUntil(() -> {
            cinematic[0] |= Game.cameraMode == 2;
            return Game.activeIndex != 14;
        }, 40000);
        assertTrue("the zone's cinematic ran", cinematic[0]);
        assertEquals("zone gone", -1, Game.battleZoneId);
        assertTrue("stats screen", GameDriver.waitState(19, 5000));
        assertTrue("with its upgrade panel", (Boolean) GameDriver.get(Game.class, "panelOpen"));
        assertEquals("next level queued", 0, Game.currentLevel);
        assertTrue("stats drawn", LevelPlay.litWithin(0, 0, 240, 320, 3000) > 500);

        // the kills' points buy one point of the selected stat (power)
        int points = Game.statPoints;
        assertTrue("points earned", points >= 20);
        int power = Game.powerStat;
        GameDriver.sleep(500);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("a point spent", points - 1, Game.statPoints);
        assertEquals("power raised", power + 1, Game.powerStat);

        GameDriver.press(GameDriver.FIRE);
        LevelPlay.passLoading();
        assertEquals("next level plays", 0, Game.currentLevel);
        assertTrue("its own player", Game.heroActor != null && Game.heroActor != player);
        assertEquals("the upgrade kept", power + 1, Game.powerStat);
        assertTrue("new level's zone entered", GameDriver.waitFor(() -> Game.battleZoneId == 20, 3000));
        assertTrue("next level drawn", LevelPlay.litWithin(0, 0, 240, 40, 3000) > 20);
    }
}
