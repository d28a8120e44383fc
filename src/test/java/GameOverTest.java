import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lives: the enemies beat the player, a life goes and he comes back; with the last life
 * gone the continue screen (state 20) offers its two choices: play the level again, or the main
 * menu. To keep the test short the player's health is first lowered to one blow's worth.
 */
public class GameOverTest {
    private static void beatenOnce() {
        GameCanvas p = Game.heroActor;
        p.health = 1;
        assertTrue("enemies knock the player out", GameDriver.waitFor(() -> p.health <= 0, 15000));
    }

    @Test
    public void aLifeGoesThenContinueReplaysAndTheOtherChoiceQuits() {
        LevelPlay.startNewGame();
        GameCanvas p = Game.heroActor;
        assertEquals(3, GameCanvas.livesLeft);
        int startX = p.posX;

        beatenOnce();
        assertTrue("a life lost", GameDriver.waitFor(() -> GameCanvas.livesLeft == 2, 5000));
        assertEquals("still playing", 14, Game.activeIndex);
        assertEquals("back with full health", p.maxHealth, p.health);
        assertEquals("back on his feet", 0, p.state);
        assertEquals("back at the zone's start", startX, p.posX);

        // the last life: game over, the continue screen
        GameCanvas.livesLeft = 1;
        beatenOnce();
        assertTrue("continue screen", GameDriver.waitState(20, 5000));
        assertTrue("its text is drawn", LevelPlay.litWithin(0, 40, 240, 200, 3000) > 50);
        GameDriver.press(GameDriver.FIRE);
        LevelPlay.passLoading();
        assertEquals("same level", 14, Game.currentLevel);
        assertEquals("lives back to 3", 3, GameCanvas.livesLeft);
        assertTrue("a fresh player", Game.heroActor != p && Game.heroActor.health == Game.heroActor.maxHealth);

        GameCanvas.livesLeft = 1;
        beatenOnce();
        assertTrue("continue screen again", GameDriver.waitState(20, 5000));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("main menu", GameDriver.waitState(6, 10000));
    }
}
