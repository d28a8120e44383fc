import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;

/** Test helper for the menu tests: boot to the main menu, move through lists and read the back buffer. */
final class Menus {
    /** GameDriver.toMainMenu, then waits for the menu panel to take a choice. */
    static void toMainMenu() {
        GameDriver.toMainMenu();
        if (!waitReady()) {
            throw new AssertionError("no menu panel");
        }
    }

    /** Presses a key on the given canvas, for a key that may end the MIDlet (GameDriver.press
     * would then look for a canvas that is gone). */
    static void pressOn(javax.microedition.lcdui.Canvas canvas, int code) {
        try {
            java.lang.reflect.Method down = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
            java.lang.reflect.Method up = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyReleased", int.class);
            down.setAccessible(true);
            up.setAccessible(true);
            down.invoke(canvas, code);
            GameDriver.sleep(120);
            up.invoke(canvas, code);
            GameDriver.sleep(120);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Collects the URLs the MIDlet hands to the emulator with platformRequest. */
    static java.util.List requests() {
        final java.util.List urls = new java.util.Vector();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("handle the following URL") >= 0) {
                    urls.add(text.substring(text.indexOf("URL:") + 4).trim());
                }
            }
        });
        return urls;
    }

    static Animation dialog() {
        return (Animation) GameDriver.get(Game.class, "dialog");
    }

    /** Waits until the menu panel runs its looping animation, when lists take a choice. */
    static boolean waitReady() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            int a = dialog().animId;
            if (a == 9 || a == 18 || a == 22 || a == 25 || a == 28 || a == 6 || a == 3) {
                GameDriver.sleep(100);
                return true;
            }
            GameDriver.sleep(20);
        }
        return false;
    }

    /** Waits for the screen state and, on a menu screen, for its panel. */
    static boolean reach(int state) {
        boolean panel = state != 15 && state != 25 && state != 200 && state != 4 && state != 14;
        return GameDriver.waitState(state, 8000) && (!panel || waitReady());
    }

    /** Item ids of the current list (low 28 bits), a disabled one negated. */
    static int[] items() {
        int[] slots = (int[]) GameDriver.get(Game.class, "slotValues");
        int[] ids = new int[GameDriver.getInt("itemCount")];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = slots[i] < 0 ? -(slots[i] & 0xfffffff) : slots[i] & 0xfffffff;
        }
        return ids;
    }

    static int cursorItem() {
        int[] slots = (int[]) GameDriver.get(Game.class, "slotValues");
        return slots[GameDriver.getInt("cursor")] & 0xfffffff;
    }

    /** Moves the cursor down to the item; false when it is not in the list. */
    static boolean moveTo(int id) {
        for (int i = 0; i < 20 && cursorItem() != id; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        return cursorItem() == id;
    }

    /** Moves the cursor down to the item and presses fire; false when it is not in the list. */
    static boolean choose(int id) {
        if (!moveTo(id)) {
            return false;
        }
        GameDriver.press(GameDriver.FIRE);
        return true;
    }

    /** Types digits on the keypad, e.g. "287833". */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            GameDriver.press(digits.charAt(i));
        }
    }

    /** Waits for the yes/no prompt with the text id to be up; false when it does not come. */
    static boolean prompt(int textId) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (GameDriver.getInt("actionId") == textId && Boolean.TRUE.equals(GameDriver.get(Game.class, "hasCombo"))
                    && dialog().animId == 3) {
                GameDriver.sleep(100);
                return true;
            }
            GameDriver.sleep(20);
        }
        return false;
    }

    /** Waits for a message box (menuIndex 0) to be up and returns its text, null if none comes. */
    static String message() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (GameDriver.getInt("menuIndex") == 0 && Boolean.TRUE.equals(GameDriver.get(Game.class, "hasCombo"))) {
                GameDriver.sleep(300);
                return (String) GameDriver.get(Game.class, "pendingText");
            }
            GameDriver.sleep(20);
        }
        return null;
    }

    /** Answers the open yes/no prompt. No is preselected; yes moves to the other row first. */
    static void answer(boolean yes) {
        if (yes) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /** The save record as stored (the game keeps one record store). */
    static byte[] record() {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        return MathUtil.loadRecord(names[0]);
    }

    static byte[] configData() {
        return (byte[]) GameDriver.get(Game.class, "configData");
    }

    /** Sets a static int of Game, to stand for progress a player would have earned. */
    static void setInt(String name, int value) {
        try {
            Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Colour (0xRRGGBB) of a back-buffer pixel. */
    static int pixel(int x, int y) {
        try {
            Field f = MathUtil.class.getDeclaredField("buffer");
            f.setAccessible(true);
            int[] argb = new int[1];
            // read between frames, so no frame is half drawn
            synchronized (GameDriver.get(MathUtil.class, "frameLock")) {
                ((Image) f.get(null)).getRGB(argb, 0, 1, x, y, 1, 1);
            }
            return argb[0] & 0xffffff;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
