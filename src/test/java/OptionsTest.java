/*
 * Drives the options screen with the menu helpers in two tests run in name order. The first
 * switches sound on and off, checking both configData[1] and byte 1 of the save record. The second
 * plants progress 3 in byte 9, then checks that No to prompt 69 keeps it and Yes clears it. Both
 * share the single boot, so each test must end in the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options: sound on/off kept in the save record, reset progress behind its prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void boot() {
        // Booted once for the class, so the second test chooses from wherever the first one stops.
        GameDriver.toMainMenu(0, false);
    }

    @Test
    public void a_soundOnOffIsSaved() {
        Menus.choose(38);
        assertTrue("options", Menus.reach(8));
        assertEquals(14, Menus.items()[0]);
        Menus.choose(14);
        assertTrue("sound", Menus.reach(9));
        // sound is off (the music prompt was answered no): Off is preselected
        assertEquals(20, Menus.cursorItem());
        // Off (20) was preselected, so 19 is On; choosing it stores 1.
        Menus.choose(19);
        assertTrue("back to options", Menus.reach(8));
        assertEquals(1, Game.configData[1]);
        assertEquals(1, Menus.record()[1]);

        // backing out of the sound menu keeps the setting
        Menus.choose(14);
        assertTrue(Menus.reach(9));
        // The cursor now opens on 19, so the preselection follows the stored setting.
        assertEquals(19, Menus.cursorItem());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(8));
        assertEquals(1, Menus.record()[1]);

        Menus.choose(14);
        assertTrue(Menus.reach(9));
        Menus.choose(20);
        assertTrue(Menus.reach(8));
        assertEquals(0, Game.configData[1]);
        assertEquals(0, Menus.record()[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(6));
    }

    @Test
    public void b_resetProgressAsksFirst() {
        // a saved game at the fourth level (as if played there)
        Game.configData[9] = 3;
        // Writes the planted value to the record, so the No case can check that byte 9 still holds
        // 3.
        Game.writeSave();
        Menus.choose(38);
        assertTrue(Menus.reach(8));
        Menus.choose(66);
        assertTrue("prompt 69", Menus.prompt(69));
        Menus.answer(false);
        assertTrue(Menus.waitReady());
        assertEquals(8, Game.activeIndex);
        assertEquals(3, Game.configData[9]);
        assertEquals(3, Menus.record()[9]);

        Menus.choose(66);
        assertTrue(Menus.prompt(69));
        Menus.answer(true);
        // Yes shows message 70 with byte 9 already zeroed; fire closes it.
        assertEquals(MathUtil.getText(70), Menus.message());
        assertEquals(0, Game.configData[9]);
        assertEquals(0, Menus.record()[9]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(Menus.waitReady());
        assertFalse((Boolean) GameDriver.get(Game.class, "dialogOpen"));
    }
}
