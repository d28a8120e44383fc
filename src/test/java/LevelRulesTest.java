import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that playing a level rests on, checked on the first story level as loaded from its
 * data (30 x 20 tiles and up: walls on rows 0-11, a wall top on row 12, floor on rows 13-19 with
 * a post every 8 columns on row 13; the player id 1, enemies 10 and 11, the zone 20, the NPC 40).
 */
public class LevelRulesTest {
    @BeforeClass
    public static void startLevel() {
        LevelPlay.startNewGame();
        GameCanvas.invincible = true; // the player takes no damage while the rules are checked
    }

    @Test
    public void wallsBlockFloorPassesAndThePlayerStaysOnIt() {
        assertTrue("wall", Game.isBlocked(100, 50));
        assertTrue("wall top", Game.isBlocked(100, 200));
        assertFalse("floor", Game.isBlocked(100, 208));
        assertFalse("post", Game.isBlocked(5 * 16 + 3, 13 * 16 + 3));
        assertFalse("floor bottom", Game.isBlocked(100, 319));
        assertFalse("no dangerous tile in this map", Game.isDangerous(100, 250));
        assertTrue("wall is not dangerous either", !Game.isDangerous(100, 50));

        // with the keys: up stops at the wall, down at the bottom of the view
        GameCanvas p = Game.heroActor;
        GameDriver.hold(GameDriver.UP, 2000);
        assertEquals("stopped by the wall top", 13, (p.posY >> 8) / 16);
        GameDriver.hold(GameDriver.DOWN, 3000);
        int y = p.posY >> 8;
        assertTrue("feet on the map and in view: " + y, y < 320 && p.screenY < MathUtil.screenHeight);
    }

    @Test
    public void actorsFoundByScriptId() {
        assertSame("player", Game.heroActor, GameCanvas.findActor(1));
        assertEquals("enemy", 6, GameCanvas.findActor(10).kind);
        assertEquals("zone", 10, GameCanvas.findActor(20).kind);
        assertEquals("NPC", 1, GameCanvas.findActor(40).kind);
        assertSame("the camera (id -1)", Game.camera, GameCanvas.findActor(-1));
        // template 3 (the wave grunt) lives in the template list only
        assertNull("templates are not script actors", GameCanvas.findActor(3));
        assertNull(GameCanvas.findActor(999));
    }

    @Test
    public void damageAndDeathOfAnEnemy() throws Exception {
        // an enemy as the level data writes one: 30 health, 10 points
        GameCanvas e = new GameCanvas();
        e.init(new int[] {6, 12, 300, 250, 6, 0, 30, 0, 50, 5, 10});
        int kills = GameCanvas.levelKills;
        int points = Game.statPoints;

        e.takeHit(10, 6, 0, false);
        assertEquals(20, e.health);
        assertEquals("pushed", 306, e.posX >> 8);
        assertEquals("alive", 0, e.state);
        e.takeHit(25, 6, 0, false);
        assertEquals(0, e.health);
        assertEquals("dying", 4, e.state);
        assertEquals("kill counted", kills + 1, GameCanvas.levelKills);
        assertEquals("points", points + 10, Game.statPoints);

        e.takeHit(10, 6, 0, false);
        e.setState(0);
        assertEquals("the dead stay down", 4, e.state);
        assertEquals("counted once", kills + 1, GameCanvas.levelKills);

        // after its death animation it is gone
        Method update = GameCanvas.class.getDeclaredMethod("update", int.class);
        update.setAccessible(true);
        update.invoke(e, 100);
        update.invoke(e, 100);
        assertFalse(e.dead);
        for (int i = 0; i < 12; i++) {
            update.invoke(e, 100);
        }
        assertTrue("removed", e.dead && e.hidden && e.kind == -1);
    }

    @Test
    public void textWrappedAsTheScreensDoIt() {
        Sprite font = Game.fonts[3];
        // the level intro (185 px) and the script dialog lines (175 px)
        for (int id = 274; id < 274 + 19; id++) {
            String text = MathUtil.getText(id);
            for (int width = 175; width <= 185; width += 10) {
                String wrapped = font.wrapText(text, width);
                for (String line : wrapped.split("\n")) {
                    font.measure(line, null);
                    assertTrue(id + ": [" + line + "] fits " + width, Sprite.textWidth <= width);
                }
                assertEquals("words kept", text.replace('\n', ' '), wrapped.replace('\n', ' '));
            }
        }
        String longText = MathUtil.getText(274 + 14);
        font.measure(longText, null);
        assertTrue("a text wider than the panel", Sprite.textWidth > 185);
        assertTrue("is broken into lines", font.wrapText(longText, 185).indexOf('\n') > 0);
        // a word wider than the line is cut, not lost
        String word = "Mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm";
        assertEquals(word, font.wrapText(word, 60).replace("\n", ""));
        assertTrue(font.wrapText(word, 60).indexOf('\n') > 0);
    }
}
