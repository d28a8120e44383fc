import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4: options: sound on/off kept in the save record, reset progress behind its prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void boot() {
        Menus.toMainMenu();
    }

    @Test
    public void a_soundOnOffIsSaved() {
        assertTrue(Menus.choose(38));
        assertTrue("options", Menus.reach(8));
        assertEquals(14, Menus.items()[0]);
        assertTrue(Menus.choose(14));
        assertTrue("sound", Menus.reach(9));
        // sound is off (the music prompt was answered no): Off is preselected
        assertEquals(20, Menus.cursorItem());
        assertTrue(Menus.choose(19));
        assertTrue("back to options", Menus.reach(8));
        assertEquals(1, Menus.configData()[1]);
        assertEquals(1, Menus.record()[1]);

        // backing out of the sound menu keeps the setting
        assertTrue(Menus.choose(14));
        assertTrue(Menus.reach(9));
        assertEquals(19, Menus.cursorItem());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(8));
        assertEquals(1, Menus.record()[1]);

        assertTrue(Menus.choose(14));
        assertTrue(Menus.reach(9));
        assertTrue(Menus.choose(20));
        assertTrue(Menus.reach(8));
        assertEquals(0, Menus.configData()[1]);
        assertEquals(0, Menus.record()[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(6));
    }

    @Test
    public void b_resetProgressAsksFirst() {
        // a saved game at the fourth level (as if played there)
        byte[] save = Menus.configData();
        save[9] = 3;
        MathUtil.storeRecord(javax.microedition.rms.RecordStore.listRecordStores()[0], save);
        assertTrue(Menus.choose(38));
        assertTrue(Menus.reach(8));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(6));
        assertEquals("Continue is offered", 77, Menus.items()[0]);

        assertTrue(Menus.choose(38));
        assertTrue(Menus.reach(8));
        assertTrue(Menus.choose(66));
        assertTrue("prompt 69", Menus.prompt(69));
        Menus.answer(false);
        assertTrue(Menus.waitReady());
        assertEquals(8, Game.activeIndex);
        assertEquals(3, Menus.configData()[9]);
        assertEquals(3, Menus.record()[9]);

        assertTrue(Menus.choose(66));
        assertTrue(Menus.prompt(69));
        Menus.answer(true);
        assertEquals(MathUtil.getText(70), Menus.message());
        assertEquals(0, Menus.configData()[9]);
        assertEquals(0, Menus.record()[9]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(Menus.waitReady());
        assertFalse((Boolean) GameDriver.get(Game.class, "hasCombo"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(6));
        assertEquals("Continue is gone", 33, Menus.items()[0]);
    }
}
