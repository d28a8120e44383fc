import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Progress, the stats, the achievements and the unlocked comics are kept in the 50-byte
 * save record and come back through loadSave.
 */
public class SaveRecordTest {
    private static int intAt(byte[] r, int i) {
        return (r[i] & 255) << 24 | (r[i + 1] & 255) << 16 | (r[i + 2] & 255) << 8 | r[i + 3] & 255;
    }

    @Test
    public void savedValuesSurviveInTheRecordAndComeBack() {
        GameDriver.toMainMenu(0, false);
        // comics as the comics cheat leaves them, progress and stats as a finished level and the
        // stats screen leave them
        Game.comicBits = 0x0FFFFFFF;
        Game.configData[9] = 4;
        Game.bestCount = 61000;
        GameDriver.set(Game.class, "currentScore", 4200);
        Game.configData[36] = 2;
        GameCanvas.livesLeft = 2;
        Game.statPoints = 7;
        Game.powerStat = 300;
        Game.healthStat = 12;
        Game.specialStat = 260;
        GameDriver.set(Game.class, "savedStatPoints", 7);
        GameDriver.set(Game.class, "savedPowerStat", 300);
        GameDriver.set(Game.class, "savedHealthStat", 12);
        GameDriver.set(Game.class, "savedSpecialStat", 260);
        // the achievement for a stat at 300, which saves at once
        int bit = GameDriver.getInt("maxPowerAchievement");
        Game.unlockAchievement(bit, bit, Game.findFreeSlot());

        byte[] r = Menus.record();
        assertEquals(50, r.length);
        assertEquals("progress", 4, r[9]);
        assertEquals("comics", 0x0FFFFFFF, intAt(r, 10));
        assertEquals("achievements", 1 << bit, intAt(r, 14));
        assertEquals("points", 7, intAt(r, 20));
        assertEquals("stat 1", 300, intAt(r, 24));
        assertEquals("stat 2", 12, intAt(r, 28));
        assertEquals("stat 3", 260, intAt(r, 32));
        assertEquals("lives", 2, r[36]);
        assertEquals("best time", 61000, intAt(r, 40));
        assertEquals("best points", 4200, intAt(r, 44));

        // a later run: defaults first, then the record read back
        GameDriver.call("resetSave");
        GameDriver.call("loadSave");
        assertEquals(4, Game.configData[9]);
        assertEquals(0x0FFFFFFF, Game.comicBits);
        assertEquals(1 << bit, GameDriver.getInt("unlockMask"));
        assertEquals(7, Game.statPoints);
        assertEquals(300, Game.powerStat);
        assertEquals(12, Game.healthStat);
        assertEquals(260, Game.specialStat);
        assertEquals(2, GameCanvas.livesLeft);
        assertEquals(61000, Game.bestCount);
        assertEquals(4200, GameDriver.getInt("currentScore"));

        // five pop-ups up at once: achievement 1 and the message it chains find no free slot, and
        // achievement 1 is still saved
        for (int b = bit + 1; b < bit + 5; b++) {
            Game.unlockAchievement(b, b, Game.findFreeSlot());
        }
        Game.unlockAchievement(1, 1, Game.findFreeSlot());
        assertEquals(2, intAt(Menus.record(), 14) & 2);
    }
}
