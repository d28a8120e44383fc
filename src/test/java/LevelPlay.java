import javax.microedition.lcdui.Image;

/**
 * Test helper for the level tests (no tests here): boots to the main menu, starts a level from the
 * menus, fights with the keys and reads the back buffer.
 */
final class LevelPlay {
    static Object field(String name) {
        return GameDriver.get(Game.class, name);
    }

    /** Boots as the host does (GameDriver) and waits until the main menu takes a choice. */
    static void toMainMenu() {
        GameDriver.toMainMenu();
        if (!menuReady()) {
            throw new AssertionError("main menu not ready, state " + Game.activeIndex);
        }
    }

    /** The menu takes a choice once its box is open (its looping animation 9). */
    static boolean menuReady() {
        return GameDriver.waitFor(() -> Game.activeIndex == 6 && ((Animation) field("dialog")).animId == 9, 10000);
    }

    /** Presses fire through a level intro screen (state 4) until the level plays (state 14). */
    static void passLoading() {
        long end = System.currentTimeMillis() + 30000;
        while (Game.activeIndex != 14 && System.currentTimeMillis() < end) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.sleep(150);
        }
        if (Game.activeIndex != 14) {
            throw new AssertionError("no gameplay, state " + Game.activeIndex);
        }
        GameDriver.sleep(300);
    }

    /** Main menu: New game, "no" to the training prompt: the first story level. */
    static void startNewGame() {
        toMainMenu();
        GameDriver.press(GameDriver.FIRE);
        if (!GameDriver.waitFor(() -> Game.activeIndex == 4, 10000)) {
            // the training prompt is up: fire takes its default answer, no
            GameDriver.sleep(800);
            GameDriver.press(GameDriver.FIRE);
        }
        if (!GameDriver.waitFor(() -> Game.activeIndex == 4, 10000)) {
            throw new AssertionError("no level loading, state " + Game.activeIndex);
        }
        passLoading();
    }

    static boolean isEnemy(GameCanvas a) {
        return a.kind == 6 || a.kind == 31 || GameCanvas.isAirborneState(a.kind);
    }

    static GameCanvas nearestEnemy() {
        GameCanvas p = Game.focusActor2;
        GameCanvas best = null;
        for (GameCanvas a = GameCanvas.actorLists[1]; a != null; a = a.next) {
            if (isEnemy(a) && a.health > 0 && !a.hidden && a.state != 4
                    && (best == null || Math.abs(a.posX - p.posX) < Math.abs(best.posX - p.posX))) {
                best = a;
            }
        }
        return best;
    }

    /** Walks to the nearest enemy, faces it and strikes, until done or ms pass. */
    static boolean fightUntil(GameDriver.Cond done, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.ok() && System.currentTimeMillis() < end) {
            GameCanvas p = Game.focusActor2;
            GameCanvas e = Game.activeIndex == 14 && p != null ? nearestEnemy() : null;
            if (e == null) {
                GameDriver.sleep(50);
                continue;
            }
            int dx = (e.posX - p.posX) >> 8;
            int dy = (e.posY - p.posY) >> 8;
            if (dy > 10) {
                GameDriver.hold(GameDriver.DOWN, 80);
            } else if (dy < -10) {
                GameDriver.hold(GameDriver.UP, 80);
            }
            if (dx > 30) {
                GameDriver.hold(GameDriver.RIGHT, 120);
            } else if (dx < -30) {
                GameDriver.hold(GameDriver.LEFT, 120);
            } else {
                if ((dx >= 0) != (p.facing == 1)) {
                    GameDriver.hold(dx >= 0 ? GameDriver.RIGHT : GameDriver.LEFT, 40);
                }
                GameDriver.press(GameDriver.FIRE);
            }
        }
        return done.ok();
    }

    static int[] pixels(int x, int y, int w, int h) {
        Image img = (Image) GameDriver.get(MathUtil.class, "buffer");
        int[] px = new int[w * h];
        // the frame loop draws under this lock: a whole frame, never half of one
        synchronized (GameDriver.get(MathUtil.class, "frameLock")) {
            img.getRGB(px, 0, w, x, y, w, h);
        }
        return px;
    }

    /** Pixels of the back buffer's rectangle that are not black. */
    static int lit(int x, int y, int w, int h) {
        int n = 0;
        for (int p : pixels(x, y, w, h)) {
            if ((p & 0xFFFFFF) != 0) {
                n++;
            }
        }
        return n;
    }

    /** Waits until the rectangle shows something (the frame may be caught half drawn). */
    static int litWithin(int x, int y, int w, int h, int ms) {
        long end = System.currentTimeMillis() + ms;
        int best = 0;
        while (System.currentTimeMillis() < end && best == 0) {
            best = Math.max(best, lit(x, y, w, h));
            GameDriver.sleep(30);
        }
        return best;
    }

}
