// Animation: an animated instance of a Sprite at x,y, plus the static tile-layer engine of the level.

/**
 * An instance plays one animation of its sprite at a time, advanced by time. The statics hold the
 * level's tile layers (level entries 0-2, read by loadLayer): size, tiles, tile flags and the view
 * position that the game scrolls and reads back.
 */
public class Animation {

    // ===================== TILE LAYERS =====================

    // One row per layer: [0] tile width, [1] tile height, [2] width and [3] height in tiles,
    // [12] view x and [13] view y in pixels (the map point at the screen's top-left). The other
    // slots stay 0. A row of zeros is a layer with no map.
    public static int[][] layerInfo = new int[2][14];
    private static byte[][] tiles = new byte[2][];
    private static byte[][] tileFlags = new byte[2][];
    // Size of the view in pixels, which keeps the view position inside the map.
    private static int viewWidth;
    private static int viewHeight;

    /**
     * Sets the view size in pixels. The tile size arguments repeat the one loadLayer is given and
     * are not used.
     */
    public static void setViewport(int width, int height, int tileWidth, int tileHeight) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Loads layer layer from the level's entries: header (width, height in tiles), tile ids and
     * tile flags, one byte per tile, row by row. Missing tile bytes are empty (255) and missing
     * flag bytes 0. The view goes to (0,0). The tileset, sticky, mode and last arguments are
     * accepted as the loader passes them; the engine does not need them.
     */
    public static void loadLayer(int layer, byte[] header, byte[] tileData, byte[] flagData,
            Sprite tileset, boolean sticky, int tileSize, int mode, int unused) {
        int width = (header[0] & 255) | (header[1] & 255) << 8;
        int height = (header[2] & 255) | (header[3] & 255) << 8;
        int n = width * height;
        byte[] t = new byte[n];
        byte[] f = new byte[n];
        for (int i = 0; i < n; i++) {
            t[i] = tileData != null && i < tileData.length ? tileData[i] : (byte) 255;
            f[i] = flagData != null && i < flagData.length ? flagData[i] : 0;
        }
        tiles[layer] = t;
        tileFlags[layer] = f;
        int[] info = layerInfo[layer];
        info[0] = tileSize;
        info[1] = tileSize;
        info[2] = width;
        info[3] = height;
        info[12] = 0;
        info[13] = 0;
    }

    /**
     * Moves the view of layer layer to (x,y) in pixels, kept inside the map: callers read the
     * position back from layerInfo[layer][12] and getLayerY.
     */
    public static void setLayerPosition(int layer, int x, int y) {
        int[] info = layerInfo[layer];
        int maxX = info[2] * info[0] - viewWidth;
        int maxY = info[3] * info[1] - viewHeight;
        if (x > maxX) {
            x = maxX;
        }
        if (y > maxY) {
            y = maxY;
        }
        info[12] = x < 0 ? 0 : x;
        info[13] = y < 0 ? 0 : y;
    }

    /**
     * The view y of layer layer in pixels.
     */
    public static int getLayerY(int layer) {
        return layerInfo[layer][13];
    }

    /**
     * The tile id (frame of the tileset sprite) at column col, row row; 255 = no tile, also off
     * the map or with no layer loaded.
     */
    public static int getTile(int layer, int col, int row) {
        int[] info = layerInfo[layer];
        if (tiles[layer] == null || col < 0 || row < 0 || col >= info[2] || row >= info[3]) {
            return 255;
        }
        return tiles[layer][row * info[2] + col] & 255;
    }

    /**
     * The flags of the tile at column col, row row: bit 0 mirrors it left to right, bit 1 top to
     * bottom. 0 off the map.
     */
    public static int getTileFlags(int layer, int col, int row) {
        int[] info = layerInfo[layer];
        if (tileFlags[layer] == null || col < 0 || row < 0 || col >= info[2] || row >= info[3]) {
            return 0;
        }
        return tileFlags[layer][row * info[2] + col] & 255;
    }

    /**
     * Drops layer layer's map; its row of the table goes back to zeros.
     */
    public static void freeLayer(int layer) {
        tiles[layer] = null;
        tileFlags[layer] = null;
        for (int i = 0; i < layerInfo[layer].length; i++) {
            layerInfo[layer][i] = 0;
        }
    }

    // ===================== ANIMATED INSTANCE =====================

    public Sprite sprite;
    public int x;
    public int y;
    // Current animation (-1 = none yet) and frame index within it.
    public int animId = -1;
    public int frameIndex;
    // Milliseconds already spent on the current frame.
    private int time;
    // Plays left of the current animation; -1 loops forever.
    private int loops;
    private boolean finished = true;

    public Animation(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /**
     * Starts animation anim from its first frame, played loops times (1 = once, -1 = forever).
     * An id the sprite does not have counts as an animation with no frames: played once it is
     * finished at once.
     */
    public void play(int anim, int loops) {
        animId = anim;
        frameIndex = 0;
        time = 0;
        this.loops = loops;
        finished = loops != -1 && getFrameCount() == 0;
    }

    /**
     * The number of frames of the current animation.
     */
    public int getFrameCount() {
        if (animId < 0 || animId >= sprite.animations.length) {
            return 0;
        }
        return sprite.animations[animId].length;
    }

    /**
     * Shows frame index of the current animation, kept within its frames.
     */
    public void setFrame(int index) {
        int count = getFrameCount();
        frameIndex = index >= count ? count - 1 : index;
        if (frameIndex < 0) {
            frameIndex = 0;
        }
    }

    /**
     * Advances by ms milliseconds, each frame shown for its own time. A once-played animation
     * stops on its last frame and is then finished; a looping one starts over.
     */
    public void update(int ms) {
        int count = getFrameCount();
        if (finished || count == 0) {
            return;
        }
        time += ms;
        while (true) {
            int frameTime = sprite.frameTimes[animId][frameIndex];
            // A frame time of 0 would never pass; it is shown for 1 ms.
            if (frameTime <= 0) {
                frameTime = 1;
            }
            if (time < frameTime) {
                break;
            }
            time -= frameTime;
            if (++frameIndex >= count) {
                if (loops != -1 && --loops <= 0) {
                    frameIndex = count - 1;
                    time = 0;
                    finished = true;
                    break;
                }
                frameIndex = 0;
            }
        }
    }

    /**
     * True once a played-once animation has passed its last frame (and before any play).
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Draws the current frame with its anchor at (x,y) on the screen.
     */
    public void draw() {
        if (getFrameCount() > 0) {
            sprite.drawFrame(MathUtil.screen, sprite.animations[animId][frameIndex], x, y, 0, 0, 0);
        }
    }

    /**
     * The loader's sound step: tells the audio type of clip id of pack "/3" from its header
     * (RIFF wav, MThd midi, #!AMR amr) into SoundBank.types, which playSound reads.
     */
    public static void loadSound(String pack, int id) {
        SoundBank.types[id] = 0;
        java.io.ByteArrayInputStream in = SoundBank.streams[id];
        if (in == null || SoundBank.streamSizes[id] < 4) {
            SoundBank.types[id] = 3;
            return;
        }
        byte[] head = new byte[4];
        in.reset();
        in.read(head, 0, 4);
        in.reset();
        String tag = new String(head);
        if (tag.equals("MThd")) {
            SoundBank.types[id] = 1;
        } else if (tag.equals("#!AM")) {
            SoundBank.types[id] = 2;
        }
    }

    /**
     * Puts the music back to the position given in ms, as the return from the pause menu does
     * before the level music starts again.
     */
    public static void setMusicTime(int ms) {
        try {
            if (SoundBank.player != null) {
                SoundBank.player.setMediaTime(ms * 1000L);
            }
        } catch (Exception e) {
        }
    }
}
