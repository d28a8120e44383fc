// Base class of Game: the full-screen canvas, frame loop, keys, packs, texts and math helpers.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class MathUtil extends Canvas implements Runnable {
    /**
     * Screen size. The constant interfaces copy it when they are initialised, so it holds
     * 240x320 from the start.
     */
    public static int screenWidth = GameFlags.screenWidth;
    public static int screenHeight = GameFlags.screenHeight;
    // x and y extent of the rain streaks: the screen width and height (Game copies them)
    public static int rangeMin = screenWidth;
    public static int rangeMax = screenHeight;

    static MIDlet midlet;
    private static Display display;
    // back buffer; everything is drawn on its Graphics and paint copies it to the screen
    private static Image buffer;
    static Graphics screen;

    // ms taken by the last frame
    static int frameTime;
    /**
     * A full repaint is needed this frame: set for one frame after hideNotify, showNotify or
     * pause. In gameplay it also opens the pause menu.
     */
    static boolean forceRedraw;
    private static boolean redrawPending;
    // ms a frame lasts at least; the frame loop sleeps out the rest
    static int minFrameTime = 50;

    // -1 ends the frame loop and the MIDlet
    static int runState;
    // set by Game.shutdown when the host destroys the MIDlet; ends the frame loop
    static boolean quitRequested;

    private static Thread loopThread;
    private static final Object frameLock = new Object();

    // keys: game key ids (1 up, 2 down, 3 left, 4 right, 5 fire, 6+digit, 17 * or #,
    // 18 left soft key, 19 right soft key), one bit per id
    private static final Object keyLock = new Object();
    private static Hashtable keyMap = new Hashtable();
    private static int pendingKey = -1;
    private static int pendingPressed;
    private static int currentKey = -1;
    private static int pressedKeys;
    private static int heldKeys;
    private static int lastHeld = -1;

    static Random random = new Random();
    // angle units of cos: a full turn and a quarter turn
    static final int fullAngle = 360;
    static final int quarterAngle = 90;
    private static int[] cosTable = new int[fullAngle];

    // the open pack ("/N"), the byte size of the last entry read and the loaded texts
    private static String packName;
    static int lastEntrySize;
    static String charset = "UTF-8";
    private static String[] texts;

    static {
        for (int a = 0; a < fullAngle; a++) {
            double c = Math.cos(a * Math.PI * 2 / fullAngle) * (1 << GameFlags.scaleShift);
            cosTable[a] = (int) (c < 0 ? c - 0.5 : c + 0.5);
        }
    }

    MathUtil(Object midlet, Object display) {
        MathUtil.midlet = (MIDlet) midlet;
        MathUtil.display = (Display) display;
        setFullScreenMode(true);
        buffer = Image.createImage(screenWidth, screenHeight);
        screen = buffer.getGraphics();
    }

    // Game's per-frame update
    abstract void updateSafely();

    public void initialize() {
        display.setCurrent(this);
    }

    // Starts the frame loop, or restarts it after pause.
    public void start() {
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    // Ends the frame loop after its current frame, pauses the sound and asks for a full repaint.
    public void pause() {
        loopThread = null;
        redrawPending = true;
        try {
            SoundBank.pauseClip();
        } catch (Exception e) {
        }
    }

    /**
     * The frame loop: measure the frame time, latch the keys, update and draw the frame on the
     * back buffer, show it, then sleep out the rest of minFrameTime ms.
     */
    public void run() {
        Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (loopThread == self && runState != -1 && !quitRequested) {
            long frameStart = System.currentTimeMillis();
            // A loop restarted right after pause waits here for the old one's last frame.
            synchronized (frameLock) {
                frameTime = (int) (frameStart - last);
                last = frameStart;
                synchronized (keyLock) {
                    currentKey = pendingKey;
                    pressedKeys = pendingPressed;
                    pendingKey = -1;
                    pendingPressed = 0;
                    forceRedraw = redrawPending;
                    redrawPending = false;
                }
                try {
                    updateSafely();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            repaint();
            serviceRepaints();
            long wait = minFrameTime - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        if (runState == -1 || quitRequested) {
            try {
                SoundBank.stopAll();
            } catch (Exception e) {
            }
            // With quitRequested the host is already destroying the MIDlet.
            if (!quitRequested) {
                midlet.notifyDestroyed();
            }
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void hideNotify() {
        redrawPending = true;
    }

    protected void showNotify() {
        redrawPending = true;
    }

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        if (key < 0) {
            return;
        }
        synchronized (keyLock) {
            heldKeys |= 1 << key;
            pendingPressed |= 1 << key;
            if (pendingKey == -1) {
                pendingKey = key;
            }
            lastHeld = key;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key < 0) {
            return;
        }
        synchronized (keyLock) {
            heldKeys &= ~(1 << key);
        }
    }

    // MIDP key code -> game key id, -1 for keys the game does not use
    private static int gameKey(int keyCode) {
        Integer mapped = (Integer) keyMap.get(new Integer(keyCode));
        if (mapped != null) {
            return mapped.intValue();
        }
        if (keyCode == GameFlags.keyUp) {
            return 1;
        }
        if (keyCode == GameFlags.keyDown) {
            return 2;
        }
        if (keyCode == GameFlags.keyLeft) {
            return 3;
        }
        if (keyCode == GameFlags.keyRight) {
            return 4;
        }
        if (keyCode == GameFlags.keyFire) {
            return 5;
        }
        if (keyCode == GameFlags.keySoftLeft) {
            return 18;
        }
        if (keyCode == GameFlags.keySoftRight) {
            return 19;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return 17;
        }
        return -1;
    }

    /**
     * Maps a MIDP key code to a game key id ahead of the default mapping. clear first empties the
     * table; Game's constructor passes false.
     */
    static void setKeyMap(boolean clear, int keyCode, int key) {
        synchronized (keyLock) {
            if (clear) {
                keyMap.clear();
            }
            keyMap.put(new Integer(keyCode), new Integer(key));
        }
    }

    // Game key pressed this frame, -1 if none; the same value all through the frame.
    static int getPressedKey() {
        return currentKey;
    }

    // Game key held down (the last one pressed while several are), -1 if none.
    static int getHeldKey() {
        synchronized (keyLock) {
            if (lastHeld >= 0 && (heldKeys >> lastHeld & 1) != 0) {
                return lastHeld;
            }
            for (int key = 0; key < 32; key++) {
                if ((heldKeys >> key & 1) != 0) {
                    return key;
                }
            }
            return -1;
        }
    }

    static boolean wasKeyPressed(int key) {
        return key >= 0 && key < 32 && (pressedKeys >> key & 1) != 0;
    }

    static boolean keyHeld(int key) {
        return key >= 0 && key < 32 && (heldKeys >> key & 1) != 0;
    }

    // Drops this frame's key and all held keys, so a press is not read again.
    static void clearInput() {
        synchronized (keyLock) {
            currentKey = -1;
            pressedKeys = 0;
            heldKeys = 0;
            pendingKey = -1;
            pendingPressed = 0;
            lastHeld = -1;
        }
    }

    // drawing on the back buffer
    static void fillRect(int x, int y, int w, int h) {
        screen.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        screen.drawRect(x, y, w, h);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        screen.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        screen.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    static void setClip(int x, int y, int w, int h) {
        screen.setClip(x, y, w, h);
    }

    /**
     * drawRGB on the back buffer as a phone does it: cut to the current clip and, with alpha,
     * blended over what is drawn. MicroEmulator's drawRGB on an image copies the pixels as they
     * are, ignoring clip and alpha, and throws ArrayIndexOutOfBoundsException past the image.
     */
    static void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        int x0 = Math.max(Math.max(x, screen.getClipX()), 0);
        int y0 = Math.max(Math.max(y, screen.getClipY()), 0);
        int x1 = Math.min(Math.min(x + w, screen.getClipX() + screen.getClipWidth()), buffer.getWidth());
        int y1 = Math.min(Math.min(y + h, screen.getClipY() + screen.getClipHeight()), buffer.getHeight());
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int cw = x1 - x0;
        int[] out = new int[cw * (y1 - y0)];
        if (alpha) {
            buffer.getRGB(out, 0, cw, x0, y0, cw, y1 - y0);
        }
        for (int i = 0, r = y0; r < y1; r++) {
            for (int c = x0; c < x1; c++, i++) {
                int src = rgb[offset + (r - y) * scan + (c - x)];
                int a = alpha ? src >>> 24 : 255;
                int dst = out[i];
                out[i] = a == 255 ? src : a == 0 ? dst
                        : 0xFF000000 | blend(src >> 16, dst >> 16, a) << 16 | blend(src >> 8, dst >> 8, a) << 8 | blend(src, dst, a);
            }
        }
        screen.drawRGB(out, 0, cw, x0, y0, cw, y1 - y0, false);
    }

    private static int blend(int src, int dst, int a) {
        return ((src & 255) * a + (dst & 255) * (255 - a)) / 255;
    }

    // random int with lo <= r < hi; lo when the range is empty
    static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + (random.nextInt() >>> 1) % (hi - lo);
    }

    static void setRandomSeed(int seed) {
        random.setSeed(seed);
    }

    // fixed point (GameFlags.scaleShift fraction bits) to whole pixels
    static int fromFixed(int v) {
        return v >> GameFlags.scaleShift;
    }

    static int add(int a, int b) {
        return a + b;
    }

    static int subtract(int a, int b) {
        return a - b;
    }

    // fixed-point a / b
    static int div(int a, int b) {
        return (int) (((long) a << GameFlags.scaleShift) / b);
    }

    // fixed-point cosine of an angle in fullAngle units; cos(quarterAngle - a) is the sine
    static int cos(int angle) {
        angle %= fullAngle;
        if (angle < 0) {
            angle += fullAngle;
        }
        return cosTable[angle];
    }

    // integer square root, e.g. a distance from dx*dx + dy*dy
    static int squareRoot(int squared) {
        if (squared <= 0) {
            return 0;
        }
        int root = 0;
        int bit = 1 << 30;
        while (bit > squared) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (squared >= root + bit) {
                squared -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Resource packs: pack "/N" is the folder N with one file per entry, named by its index.
     * Opening only records the name; an entry is read whole.
     */
    static void openPack(String name) {
        packName = name;
    }

    static void closePack() {
        packName = null;
    }

    static byte[] readPackEntry(int entry) {
        String path = packName + "/" + entry;
        try {
            byte[] data = readResource(path);
            lastEntrySize = data.length;
            return data;
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + path);
        }
    }

    // an entry as little-endian 16-bit values
    static short[] readShorts(int entry) {
        byte[] data = readPackEntry(entry);
        short[] values = new short[data.length >> 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) (data[2 * i] & 0xFF | data[2 * i + 1] << 8);
        }
        return values;
    }

    private static byte[] readResource(String path) throws IOException {
        InputStream in = MathUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // Language pack folder for the saved language code: the code in decimal (0 -> "/0").
    static String getLanguageFolder(byte code) {
        return String.valueOf(code);
    }

    // Makes text table `table` of the language pack the current texts.
    static void loadTextPack(String pack, int table) throws IOException {
        texts = readTable(pack, table);
    }

    // Loads the common table, then lays the level table's non-empty lines over it.
    static void loadLevelText(String pack, int common, int level) throws IOException {
        texts = readTable(pack, common);
        String[] levelTexts = readTable(pack, level);
        String[] merged = texts;
        if (levelTexts.length > merged.length) {
            merged = new String[levelTexts.length];
            System.arraycopy(texts, 0, merged, 0, texts.length);
            for (int i = texts.length; i < merged.length; i++) {
                merged[i] = "";
            }
        }
        for (int i = 0; i < levelTexts.length; i++) {
            if (levelTexts[i].length() > 0) {
                merged[i] = levelTexts[i];
            }
        }
        texts = merged;
    }

    // Text by id (its line number), "" when there is none.
    static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    // A table is one text per line; the two characters \n inside a line are a line break.
    private static String[] readTable(String pack, int table) throws IOException {
        String all = new String(readResource(pack + "/" + table), charset);
        int start = all.length() > 0 && all.charAt(0) == '\uFEFF' ? 1 : 0;
        int count = 0;
        for (int i = start; i < all.length(); i++) {
            if (all.charAt(i) == '\n') {
                count++;
            }
        }
        if (all.length() > start && all.charAt(all.length() - 1) != '\n') {
            count++;
        }
        String[] lines = new String[count];
        int line = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = start; i < all.length(); i++) {
            char c = all.charAt(i);
            if (c == '\n') {
                lines[line++] = sb.toString();
                sb.setLength(0);
            } else if (c == '\\' && i + 1 < all.length() && all.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        if (line < count) {
            lines[line] = sb.toString();
        }
        return lines;
    }

    // The single record of a record store, null if there is none.
    static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    // Writes data as the single record of a record store, creating it if needed.
    static void storeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
