import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's items and soft keys, and its three cheat key sequences. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void boot() {
        GameDriver.toMainMenu(0, false);
    }

    /** Opens the item, checks the screen it leads to, and comes back with the right soft key. */
    private static void visit(int item, int state) {
        Menus.choose(item);
        assertTrue("item " + item + " -> state " + state + ", is " + Game.activeIndex, Menus.reach(state));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back from state " + state, Menus.reach(6));
    }

    @Test
    public void a_itemsAndSoftKeys() {
        // no saved progress: Continue (77) is left out
        assertArrayEquals(new int[] {33, 45, 333, 34, 38, 39, 41, 43}, Menus.items());
        // soft keys: left "Select" (text 0), right hidden
        assertEquals(0, GameDriver.getInt("leftSoftKey"));
        assertEquals(-1, GameDriver.getInt("rightSoftKey"));
        // the right soft key does nothing here
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.sleep(500);
        assertEquals(6, Game.activeIndex);
        assertFalse((Boolean) GameDriver.get(Game.class, "dialogOpen"));

        // the left soft key selects like fire: Level select
        assertTrue(Menus.moveTo(45));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("level select", Menus.reach(7));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(Menus.reach(6));

        visit(333, 23); // Extras
        visit(38, 8); // Options
        visit(39, 24); // Help
        visit(41, 15); // Credits
    }

    @Test
    public void b_cheatSequences() {
        // a wrong key in the middle restarts the sequence
        Menus.type("2870833");
        GameDriver.sleep(300);
        assertFalse((Boolean) GameDriver.get(Game.class, "cheatAHit"));
        assertFalse((Boolean) GameDriver.get(Game.class, "dialogOpen"));

        // 2 8 7 8 3 3: all levels unlocked
        Menus.type("287833");
        assertEquals(MathUtil.getText(72), Menus.message());
        assertTrue((Boolean) GameDriver.get(Game.class, "cheatAHit"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(Menus.waitReady());
        assertEquals(6, Game.activeIndex);

        // 6 2 4 4 2: cheat on
        Menus.type("62442");
        assertEquals(MathUtil.getText(73), Menus.message());
        assertTrue(Game.cheatUnlocked);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(Menus.waitReady());

        // 2 6 6 4 2 7: all 28 comics unlocked
        assertEquals(0, Game.comicBits);
        Menus.type("266427");
        assertEquals(MathUtil.getText(74), Menus.message());
        assertEquals(0x0FFFFFFF, Game.comicBits);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(Menus.waitReady());
        assertEquals(6, Game.activeIndex);
    }
}
