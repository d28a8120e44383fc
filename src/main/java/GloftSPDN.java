/*
 * Handles the MIDlet lifecycle. The first startApp hands off to a new GameCanvas's startGame, and
 * later calls go through runGame, which builds and initializes Game once and then starts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Entry point of the program
public final class GloftSPDN extends MIDlet {
    static Game game = null;
    public static int startCount = 0;
    public static GloftSPDN instance;



    public final void startApp() {
        if (startCount == 0) {
            new GameCanvas(this).startGame();
            startCount++;
            return;
        }
        runGame();
    }

    public final void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    /**
     * Shutdown errors are swallowed, and runState becomes -1 only when a Game was built.
     */
    public final void destroyApp(boolean flag) {
        try {
            Game.shutdown();
        } catch (Exception ignored) {
        }
        if (game != null) {
            MathUtil.runState = -1;
        }
    }

    public void initInstance() {
        instance = this;
    }

    public void runGame() {
        if (game == null) {
            (game = new Game(this, Display.getDisplay(this))).initialize();
        }
        game.start();
    }

    public void reinit() {
        this.initInstance();
    }

    public void resume() {
        this.runGame();
    }
}
