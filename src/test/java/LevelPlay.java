import javax.microedition.lcdui.Image;

/**
 * Test helper for the level tests: starts a level from the menus, fights with the keys and reads
 * the back buffer.
 */
final class LevelPlay {
    /** From a level's loading screen (state 4): fire through its intro until the level plays (state 14). */
    static void passLoading() {
        if (!GameDriver.waitState(4, 10000)) {
            throw new AssertionError("no level loading, state " + Game.activeIndex);
        }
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

    /** From the main menu: New game, "no" to the training prompt (389): the first story level. */
    static void newGame() {
        newGame(false);
    }

    /** From the main menu: New game, then the training prompt (389) answered: yes plays the tutorial. */
    static void newGame(boolean training) {
        Menus.choose(33);
        if (!Menus.prompt(389)) {
            throw new AssertionError("no training prompt, promptTextId " + GameDriver.getInt("promptTextId"));
        }
        Menus.answer(training);
        passLoading();
    }

    /** Boots to the main menu (music off, no progress) and plays the first story level. */
    static void startNewGame() {
        GameDriver.toMainMenu(0, false);
        newGame();
    }

    static boolean isEnemy(GameCanvas a) {
        return a.kind == 6 || a.kind == 31 || GameCanvas.isBossKind(a.kind);
    }

    static GameCanvas nearestEnemy() {
        GameCanvas p = Game.heroActor;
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
            GameCanvas p = Game.heroActor;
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
