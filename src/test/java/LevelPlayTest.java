import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a level: the first story level started from the main menu (New game, "no" to
 * the training prompt), played with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {
    @BeforeClass
    public static void startLevel() {
        LevelPlay.startNewGame();
    }

    @Test
    public void b_fightAndKillReachTheHud() {
        GameCanvas p = Game.heroActor;
        // the HUD (health gauge, lives, points) is on screen, not a cleared frame
        assertTrue("HUD drawn", LevelPlay.litWithin(0, 0, 240, 40, 3000) > 20);

        // the enemies come for the player and fight back
        assertTrue("enemies hurt the player", GameDriver.waitFor(() -> p.health < p.maxHealth, 8000));

        int points = Game.statPoints;
        final boolean[] comboShown = {false};
        GameCanvas first = LevelPlay.nearestEnemy();
        boolean killed = LevelPlay.fightUntil(() -> {
            if (GameCanvas.comboCount > 2 && GameCanvas.comboTimer > 0 && LevelPlay.lit(150, 95, 90, 30) > 0) {
                comboShown[0] = true;
            }
            return GameCanvas.levelKills > 0;
        }, 20000);
        assertTrue("a kill", killed);
        assertTrue("struck enemy lost health", first.health < first.maxHealth);
        assertTrue("combo shown on the HUD", comboShown[0]);
        // the kill's points reach the HUD's counter and the kill reaches the achievement checks
        assertEquals("10 points a kill", points + 10 * GameCanvas.levelKills, Game.statPoints);
        assertTrue("first-kill achievement pop-up",
                GameDriver.waitFor(() -> ((String[]) GameDriver.get(Game.class, "achievementTitles"))[0].length() > 0, 2000));
        int firstAchievement = GameDriver.getInt("firstAchievementId");
        assertTrue("achievement saved", (GameDriver.getInt("unlockMask") & 1 << firstAchievement) != 0);
        assertTrue("pop-up drawn", LevelPlay.litWithin(0, 50, 240, 35, 2000) > 100);
    }

    @Test
    public void a_walkingRightScrollsTheCamera() {
        assertEquals("battle zone entered", 20, Game.battleZoneId);
        GameCanvas p = Game.heroActor;
        int x0 = p.posX >> 8;
        GameDriver.hold(GameDriver.RIGHT, 2500);
        int x = p.posX >> 8;
        assertTrue("player walked right: " + x0 + " -> " + x, x > x0 + 100);
        int view = Animation.layerInfo[1][12];
        assertTrue("camera scrolled", view > 0);
        assertTrue("player kept in view: " + p.screenX, p.screenX > 40 && p.screenX < 200);
        assertEquals("view follows the player", x - view, p.screenX);
    }
}
