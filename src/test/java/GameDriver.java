import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Test helper: starts GloftSPDN in MicroEmulator in-process, as the host does, presses keys on
 * its canvas and reads Game's static state as frames go by.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device",
                "org/microemu/device/large/device.xml", "GloftSPDN", "--propertiesjad", "game.jad"});
    }

    /** Presses and releases a key, leaving a few frames for the game to read it. */
    static void press(int code) {
        hold(code, 120);
    }

    /**
     * Holds a key down for ms, then releases it. The game's canvas stays reachable after a key
     * that ends the MIDlet, so the release still has somewhere to go.
     */
    static void hold(int code, int ms) {
        GloftSPDN.game.keyPressed(code);
        sleep(ms);
        GloftSPDN.game.keyReleased(code);
        sleep(120);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    interface Cond {
        boolean ok();
    }

    /** Waits up to ms for the condition; true when it holds. */
    static boolean waitFor(Cond c, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return true;
            }
            sleep(20);
        }
        return c.ok();
    }

    /** Waits up to ms for Game to reach the screen state; true when it does. */
    static boolean waitState(int state, int ms) {
        return waitFor(() -> Game.activeIndex == state, ms);
    }

    /** Sets a static field of Game or another class, to stand for what a player would have done. */
    static void set(Class c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a static field of Game or another class by name, whatever its access. */
    static Object get(Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(String name) {
        return ((Integer) get(Game.class, name)).intValue();
    }

    /** Calls a static method of Game by name (the game's own code, e.g. resetSave, loadSave). */
    static Object call(String name) {
        try {
            Method m = Game.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Boots to the main menu and waits until it takes a choice. music answers the splash's music
     * prompt: yes (left soft key) or no. With progress > 0 the record store first gets the record
     * that an earlier run reaching that level index would have left: written at the splash, by the
     * game's own resetSave/writeSave, before the boot's loadSave reads it back as in a later run.
     */
    static void toMainMenu(int progress, boolean music) {
        start();
        // the splash state is set in Game's constructor, before the canvas is shown and takes keys
        if (!waitFor(() -> Game.activeIndex == 1 && Display.getDisplay(GloftSPDN.instance).getCurrent() instanceof Game,
                10000)) {
            throw new AssertionError("no splash, state " + Game.activeIndex);
        }
        if (progress > 0) {
            call("resetSave");
            Game.configData[9] = (byte) progress;
            Game.writeSave();
        }
        long end = System.currentTimeMillis() + 20000;
        while (Game.activeIndex != 3 && System.currentTimeMillis() < end) {
            press(music ? SOFT_LEFT : SOFT_RIGHT);
            sleep(200);
        }
        if (!waitState(3, 20000)) {
            throw new AssertionError("no title, state " + Game.activeIndex);
        }
        press(FIRE);
        if (!waitState(6, 10000) || !Menus.waitReady()) {
            throw new AssertionError("no main menu, state " + Game.activeIndex);
        }
    }
}
