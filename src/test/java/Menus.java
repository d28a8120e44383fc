/** Test helper for the menus: move through lists, answer prompts, pause a level, read the save record. */
final class Menus {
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

    private static Animation dialog() {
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
        return GameDriver.waitState(state, 10000) && (!panel || waitReady());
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

    /** Once the panel takes a choice, moves the cursor down to the item and presses fire. */
    static void choose(int id) {
        if (!waitReady() || !moveTo(id)) {
            throw new AssertionError("no item " + id + " to choose, state " + Game.activeIndex);
        }
        GameDriver.press(GameDriver.FIRE);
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
            if (GameDriver.getInt("promptTextId") == textId && Boolean.TRUE.equals(GameDriver.get(Game.class, "dialogOpen"))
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
            if (GameDriver.getInt("menuIndex") == 0 && Boolean.TRUE.equals(GameDriver.get(Game.class, "dialogOpen"))) {
                GameDriver.sleep(300);
                return (String) GameDriver.get(Game.class, "dialogText");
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

    /** In a level (state 14): opens the pause menu with the left soft key and waits for its items. */
    static void pause() {
        GameDriver.press(GameDriver.SOFT_LEFT);
        if (!GameDriver.waitFor(() -> Game.activeIndex == 10 && dialog().animId == 18, 3000)) {
            throw new AssertionError("no pause menu, state " + Game.activeIndex);
        }
    }

    /** From the pause menu: Quit (31), yes to prompt 80, back in the main menu. */
    static void quitToMenu() {
        choose(31);
        if (!prompt(80)) {
            throw new AssertionError("no prompt 80, promptTextId " + GameDriver.getInt("promptTextId"));
        }
        answer(true);
        if (!reach(6)) {
            throw new AssertionError("not back in the main menu, state " + Game.activeIndex);
        }
    }
}
