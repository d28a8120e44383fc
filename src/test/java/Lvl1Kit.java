import java.lang.reflect.Method;

/** Small helpers for the save, pause and host-lifecycle tests (on top of GameDriver). */
final class Lvl1Kit {
    /** Calls a static method of Game by name (the game's own code, e.g. writeSave, loadSave). */
    static Object call(String name) {
        try {
            Method m = Game.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the menu panel's looping animation, then picks the item with this text id. */
    static void choose(int id, int loopAnim) {
        final int a = loopAnim;
        if (!GameDriver.waitFor(new GameDriver.Cond() {
            public boolean ok() {
                return ((Animation) GameDriver.get(Game.class, "dialog")).animId == a;
            }
        }, 5000)) {
            throw new AssertionError("menu not open, anim " + ((Animation) GameDriver.get(Game.class, "dialog")).animId);
        }
        if (!Menus.moveTo(id)) {
            throw new AssertionError("no item " + id + " in the menu, cursor on " + Menus.cursorItem());
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /** Waits for the yes/no prompt with this text id to be up. */
    static void waitPrompt(int textId) {
        if (!Menus.prompt(textId)) {
            throw new AssertionError("no prompt " + textId + ", actionId " + GameDriver.getInt("actionId"));
        }
    }

    /**
     * GameDriver.toMainMenu, but it first waits for the game's canvas to be shown: the splash
     * state can be set before the canvas is current, and a key sent then hits no canvas.
     */
    static void toMainMenu() {
        toMainMenu(0);
    }

    /**
     * Boots to the main menu. With progress > 0 the record store first gets the record that an
     * earlier run reaching that level index would have left: written at the splash, before the
     * boot loads the save, by the game's own resetSave/writeSave. The boot's loadSave then reads
     * it back, as in a later run.
     */
    static void toMainMenu(int progress) {
        toMainMenu(progress, false);
    }

    /** As above; music true answers the splash's music prompt with yes (left soft key). */
    static void toMainMenu(int progress, boolean music) {
        GameDriver.start();
        if (!GameDriver.waitFor(new GameDriver.Cond() {
            public boolean ok() {
                return Game.activeIndex == 1 && GameDriver.canvas() instanceof Game;
            }
        }, 10000)) {
            throw new AssertionError("no splash, state " + Game.activeIndex);
        }
        if (progress > 0) {
            call("resetSave");
            Game.configData[9] = (byte) progress;
            Game.writeSave();
        }
        long end = System.currentTimeMillis() + 20000;
        while (Game.activeIndex != 3 && System.currentTimeMillis() < end) {
            GameDriver.press(music ? GameDriver.SOFT_LEFT : GameDriver.SOFT_RIGHT);
            GameDriver.sleep(200);
        }
        if (!GameDriver.waitState(3, 20000)) {
            throw new AssertionError("no title, state " + Game.activeIndex);
        }
        GameDriver.press(GameDriver.FIRE);
        if (!GameDriver.waitState(6, 10000)) {
            throw new AssertionError("no main menu, state " + Game.activeIndex);
        }
    }

    /** In a level (state 14): opens the pause menu with the left soft key and waits for its items. */
    static void pause() {
        GameDriver.press(GameDriver.SOFT_LEFT);
        if (!GameDriver.waitState(10, 3000)) {
            throw new AssertionError("no pause menu, state " + Game.activeIndex);
        }
    }

    /** From the pause menu: Quit (31), Yes to prompt 80, back to the main menu. */
    static void quitToMenu() {
        choose(31, 18);
        waitPrompt(80);
        Menus.answer(true);
        if (!GameDriver.waitState(6, 10000)) {
            throw new AssertionError("not back in the main menu, state " + Game.activeIndex);
        }
    }

    /** Presses a key without releasing it (for a key that ends the MIDlet). */
    static void keyDown(int code) {
        try {
            Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
            m.setAccessible(true);
            m.invoke(GameDriver.canvas(), new Integer(code));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From a loading screen (state 4) waits for the level intro to finish and starts the level. */
    static void enterLevel() {
        if (!GameDriver.waitState(4, 10000)) {
            throw new AssertionError("no loading screen, state " + Game.activeIndex);
        }
        if (!GameDriver.waitFor(new GameDriver.Cond() {
            public boolean ok() {
                return Boolean.TRUE.equals(GameDriver.get(Game.class, "loadDone"));
            }
        }, 30000)) {
            throw new AssertionError("level not loaded");
        }
        long end = System.currentTimeMillis() + 10000;
        while (Game.activeIndex == 4 && System.currentTimeMillis() < end) {
            GameDriver.press(GameDriver.FIRE);
        }
        if (!GameDriver.waitState(14, 5000)) {
            throw new AssertionError("no gameplay, state " + Game.activeIndex);
        }
    }
}
