import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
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

    static Canvas canvas() {
        return (Canvas) Display.getDisplay(GloftSPDN.instance).getCurrent();
    }

    private static void key(String name, int code) {
        try {
            Method m = Canvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(canvas(), code);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, leaving a few frames for the game to read it. */
    static void press(int code) {
        key("keyPressed", code);
        sleep(120);
        key("keyReleased", code);
        sleep(120);
    }

    static void hold(int code, int ms) {
        key("keyPressed", code);
        sleep(ms);
        key("keyReleased", code);
        sleep(100);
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

    /** Waits up to ms for Game to reach the screen state; true when it does. */
    static boolean waitState(int state, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Game.activeIndex == state) {
                return true;
            }
            sleep(20);
        }
        return Game.activeIndex == state;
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

    /** Boots to the main menu: answers the music prompt with no and passes the title. */
    static void toMainMenu() {
        start();
        // state 1 is set in Game's constructor, before the canvas is shown
        long shown = System.currentTimeMillis() + 10000;
        while (!(GloftSPDN.instance != null && canvas() instanceof Game) && System.currentTimeMillis() < shown) {
            sleep(50);
        }
        if (!waitState(1, 10000)) {
            throw new AssertionError("no splash, state " + Game.activeIndex);
        }
        long end = System.currentTimeMillis() + 20000;
        while (Game.activeIndex != 3 && System.currentTimeMillis() < end) {
            press(SOFT_RIGHT);
            sleep(200);
        }
        if (!waitState(3, 20000)) {
            throw new AssertionError("no title, state " + Game.activeIndex);
        }
        press(FIRE);
        if (!waitState(6, 10000)) {
            throw new AssertionError("no main menu, state " + Game.activeIndex);
        }
    }
}
