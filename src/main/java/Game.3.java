import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends MathUtil
    implements GameConstants, ScreenSize, Updatable {

    private static Image[] images;
    
    public static Sprite[] fonts;
    private static Sprite cinematicSprites;
    private static AnimatedSprite dialog; // dialog box
    private static AnimatedSprite bannerSprite;
    public static AnimatedSprite cornerSprite;
    public static AnimatedSprite mapSprite;
    private static AnimatedSprite iconSprite;
    private static AnimatedSprite badgeSprite;

    public static Actor camera;
    public static Actor focusActor2;
    public static int screenWidth2, screenHeight2;
    private static int cameraOffsetX, cameraOffsetY;
    private static int[] clipBounds;
    private static boolean fastMode;

    public static byte[] configData;
    private static AnimatedSprite overlaySprite;

    public static Actor[] actorList;
    public static Actor[] entityPool;

    static int entityCount;

    static int[][] loadingScreens;
    public static int loadingTarget;
    public static int currentLevel;
    public static int activeIndex;

    static short[][] levelParams;
    public static AnimatedSprite effectSprite;
    public static int pendingFlags;
    public static boolean cinematicFlag;
    public static boolean cinematicRunning;

    public static int bonusB;

    private static int[] cinematicIdsB;
    private static Actor cinematicTarget;

    public static String titleText;

    private static int[] slotValues = new int[30];

    static int delayTimer;

    private static AnimatedSprite levelMenu;
    public static int blinkPhase;
    private static int elapsedTicks;
    private static int accumA;
    private static int[] mmapCounts;
    private static boolean inMenu;
    private static boolean needsRedraw;
    private static int menuState;
    private static int menuState2;
    private static int menuSubState;
    private static int progressTotal;
    private static boolean busyFlag;
    private static boolean loadDone;
    private static boolean cancelled;
    private static boolean loadFinished;
    private static byte[] nibbleBuffer;
    private static boolean actionPending;
    private static boolean allowSpecialKey;
    private static int actionSubId;
    private static boolean busy = false;
    private static int cameraX = -1;
    private static int cameraY = -1;
    private static int hoverIndex;
    private static boolean hudVisible;
    private static String statusText = "";
    private static int savedLevel;
    private static int lineHeight;
    private static int defaultOption;

    private static boolean hasCombo;
    private static int menuIndex;

    private static int physDataLength;

    /**
     * iconIds[i] is always stateCodes[i] + 130. Both tables must stay the same length and in the
     * same order.
     */
    public static final int stateCodes[] = {
            0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18
        };
    private static int iconIds[] = {
            130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148
        };
    private static int[] levelOffsets;
    private static String[] levelNames;
    private static String[] mmapPaths;
    private static int[] levelSpriteIds;
    private static int[] levelTileBits;

    /**
     * Handles one frame. When a menu is up (hasCombo), it reads keys and redraws the menu.
     * Otherwise it updates and draws the game state.
     */
    private void updateFrame() {
        if(inMenu) {
            inMenu = false;
            blinkPhase = 0;
            elapsedTicks = 0;
            handleState(0);
        }
        if(hasCombo) {
            int key = MathUtil.readKey();
            // In menu 1, any of these four keys toggles between options 0 and 1.
            if(menuIndex == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                actionSubId = (actionSubId + 1) % 2;
                needsRedraw = true;
            }
            if(key == 18 || key == 5 || key == 11) {
                menuState = 3;
                actionPending = true;
                switch(menuIndex) {
                case 0:
                    dialog.setAnim(7, 1);
                    break;
                case 1:
                    dialog.setAnim(4, 1);
                    break;
                }
            }
            // Key 19 is accepted only in menu 1 and only when allowSpecialKey is set. It selects
            // the third option, 2, which the two-key toggle never reaches.
            if(menuIndex == 1 && allowSpecialKey && key == 19) {
                actionPending = true;
                menuState = 3;
                actionSubId = 2;
                switch(menuIndex) {
                case 0:
                    dialog.setAnim(7, 1);
                    break;
                case 1:
                    dialog.setAnim(4, 1);
                    break;
                }
            }
            processPending(true);
            // A repaint request resets the selection to defaultOption, discarding any toggle made
            // earlier in this frame.
            if(MathUtil.repaintRequested)
                actionSubId = defaultOption;
            if(needsRedraw || MathUtil.repaintRequested) {
                handleState(2);
                needsRedraw = false;
                if(hasCombo) {
                    Graphics gfx = MathUtil.screenGraphics;
                    MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                    needsRedraw = true;
                    int baseY = Updatable.dialogY;
                    int panelY = lineHeight + 24;
                    fillBufferWith(0x90000000);
                    tileBackground(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                    dialog.draw();
                    if(needsRedraw) {
                        if(menuIndex == 0) {
                            fonts[3].drawString(gfx, titleText, MathUtil.screenWidth >> 1, baseY, 3);
                        } else if(menuIndex == 1 && (dialog.anim == 3 || dialog.anim == 2 && dialog.frame > 3)) {
                            panelY += 78;
                            int rowY = baseY - (panelY >> 1) + 12 - 2 + (lineHeight >> 1);
                            fonts[3].setPalette(0);
                            fonts[3].drawString(gfx, titleText, MathUtil.screenWidth >> 1, rowY + 15 + 9, 3);
                            int rowY2 = rowY + ((lineHeight >> 1) + 16 + 23);
                            fonts[3].measureText(MathUtil.getText(6), null);
                            int lineH = Sprite.lastTextHeight;
                            MathUtil.screenGraphics.setColor(0x75d0ff);
                            // For option 0 the highlight sits 23 pixels lower. That matches the
                            // 23-pixel step between the two text rows, so the bar, frame and icon
                            // must all use the same offset.
                            MathUtil.fillRect(23, (rowY2 + 8 - 2) - lineH + (actionSubId == 0 ? 23 : 0), 194, lineH + 1);
                            MathUtil.fillRect(23, (rowY2 + 8 - 2) - lineH + (actionSubId == 0 ? 23 : 0), 194, lineH + 2);
                            fonts[5].drawFrame(MathUtil.screenGraphics, 72, 22, (rowY2 + 8 - 2) - lineH + (actionSubId == 0 ? 23 : 0), 0, 0, 0);
                            iconSprite.x = 218;
                            iconSprite.y = (rowY2 + 8 - 2) - lineH + (actionSubId == 0 ? 23 : 0);
                            iconSprite.update(MathUtil.frameTime);
                            iconSprite.draw();
                            fonts[3].setPalette(0);
                            fonts[3].drawText(gfx, MathUtil.getText(6), GameConstants.menuTextX, rowY2 + 1, 3, true);
                            rowY2 += 23;
                            fonts[3].setPalette(0);
                            fonts[3].drawText(gfx, MathUtil.getText(7), GameConstants.menuTextX, rowY2 + 1, 3, true);
                        }
                    }
                    renderFrame(MathUtil.screenGraphics);
                }
            }
            if(!hasCombo) {
                MathUtil.resetKeys();
                handleState(1);
            }
        } else {
            handleState(1);
            if(!hasCombo) {
                handleState(2);
                drawSoftKeys(MathUtil.screenGraphics);
            }
        }
        // Saves the current activeIndex in savedLevel and makes the hovered index active.
        // hoverIndex becomes -1 so the swap happens only once.
        if(hudVisible) {
            handleState(3);
            hudVisible = false;
            inMenu = true;
            savedLevel = activeIndex;
            activeIndex = hoverIndex;
            hoverIndex = -1;
        }
        // blinkPhase counts frames, while elapsedTicks adds up frameTime. They can drift apart
        // when frame times vary.
        blinkPhase++;
        elapsedTicks += MathUtil.frameTime;
    }

    /**
     * Records are runs of 16-bit little-endian words. Word 4 (bytes 8 and 9) holds the count of
     * extra values after the 5-word header. For example, bytes 03 00 there give 8 words, which is
     * 16 bytes. Word 0 selects the record type.
     */
    private static void loadLevelParams(byte[] data) {
        int pos = 0;
        int[] fields;
        while(pos < data.length) {
            // word 4 of each record holds the number of values after the 5-word header
            int count = ((data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff) + 5;
            fields = new int[count];
            for(int k = 0; k < count; k++) {
                if(fields[0] == 23 || fields[0] == 22) {
                    new StringBuffer().append("Loading params for particle or emitter ").append(k);
                }
                fields[k] = (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
                pos += 2;
            }
            // For type 16, word 5 is the row and must be below 28. Words 6 to 14 fill the nine
            // columns.
            if(fields[0] == 16) { // loading screen
                if(loadingScreens == null) {
                    loadingScreens = new int[28][9];
                }
                loadingScreens[fields[5]][0] = fields[6];
                loadingScreens[fields[5]][1] = fields[7];
                loadingScreens[fields[5]][2] = fields[8];
                loadingScreens[fields[5]][3] = fields[9];
                loadingScreens[fields[5]][4] = fields[10];
                loadingScreens[fields[5]][5] = fields[11];
                loadingScreens[fields[5]][6] = fields[12];
                loadingScreens[fields[5]][8] = fields[14];
                loadingScreens[fields[5]][7] = fields[13];
                new StringBuffer().append("Loaded loading screen for level ")
                        .append(fields[5]);
                continue;
            }
            // For type 17, word 6 is the row and must be below 30. Words above 32767 become
            // negative when narrowed to short.
            if(fields[0] == 17) { // level params
                if(levelParams == null) {
                    levelParams = new short[30][11];
                }
                levelParams[fields[6]][0] = (short) fields[7];
                levelParams[fields[6]][1] = (short) fields[8];
                levelParams[fields[6]][2] = (short) fields[9];
                levelParams[fields[6]][3] = (short) fields[10];
                levelParams[fields[6]][4] = (short) fields[11];
                levelParams[fields[6]][5] = (short) fields[12];
                levelParams[fields[6]][6] = (short) fields[13];
                levelParams[fields[6]][7] = (short) fields[14];
                levelParams[fields[6]][8] = (short) fields[15];
                levelParams[fields[6]][9] = (short) fields[16];
                levelParams[fields[6]][10] = (short) fields[17];
                continue;
            }
            // Types 22 and 23 are skipped. Every other type becomes an Actor added with argument
            // 5.
            if(fields[0] == 23 || fields[0] == 22) {
                continue;
            }
            Actor entry = new Actor();
            entry.init(fields);
            Actor.add(entry, 5);
        }
    }

    private static void loadTileData(byte[] data) {
        int pos = 0;
        int[] values;
        entityCount = 0;
        // The camera is created before any instance record is read, so it always exists even when
        // the tile data is empty.
        camera = Actor.create(
                new int[] {
                    3, -1, 0, 0, 0
                });
        while(pos < data.length) {
            // word 4 of each record holds the number of values after the 5-word header
            int count = ((data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff) + 5;
            values = new int[count];
            for(int k = 0; k < count; k++) {
                values[k] = (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
                pos += 2;
            }

            // add character instance
            Actor.create(values);
        }
    }

    /**
     * Each byte becomes two entries, high nibble first: 0xA7 gives 10 and then 7. The mask removes
     * the sign bits that >> copies in from negative bytes.
     */
    private static void expandNibbles(byte[] data) {
        nibbleBuffer = new byte[data.length << 1];
        int out = 0;
        for(int src = 0; src < data.length; src++) {
            nibbleBuffer[out++] = (byte) (data[src] >> 4 & 0xF);
            nibbleBuffer[out++] = (byte) (data[src] & 0xF);
        }
    }

    private static boolean finishPendingLoad() {
        // Starts the queued target only when both flags are set. loadingTarget is cleared to -1 so
        // the same target is not started twice.
        if(busyFlag && loadDone) {
            startLoading(loadingTarget);
            busyFlag = false;
            loadingTarget = -1;
            return true;
        }
        return false;
    }

    /**
     * Runs one loading step per call and advances menuSubState, setting loadDone once it reaches
     * progressTotal. menuState2 picks the phase: 0 loads shared data, 1 loads a level, 2 unloads,
     * and 3 unloads then goes straight on to a level load.
     */
    private void runLoadStep() {
        if(menuState2 == 0) {
            switch(menuSubState) {
            case 0: // load text
                statusText = "COMMON TEXT --";
                try {
                    String path;
                    MathUtil.loadTextPack(path = new StringBuffer().append("/").append(
                            MathUtil.getLanguageFolder(configData[0])).toString(), 1);
                    break;
                } catch(Exception unused) {
                    break;
                }

            case 1: // open system pack
                statusText = "OPEN SYSTEM PACK --";
                MathUtil.openPack("/5");
                break;

            case 2: // load sprites
                statusText = "SPRITES --";
                fonts[4] = loadSprite(0, 1, true, true);
                fonts[5] = loadSprite(1, 1, true, true);
                fonts[6] = loadSpriteFull(2, 1, 1, 96, true, true, false);
                fonts[8] = loadSprite(4, 3, true, true);
                fonts[9] = loadSprite(5, 1, true, true);
                fonts[10] = loadSprite(6, 1, true, true);
                fonts[11] = loadSprite(7, 1, true, true);
                break;

            case 3: // load particle table
                statusText = "PARTICLES TABLE --";
                effectSprite = new AnimatedSprite(
                        fonts[10], MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                levelMenu = new AnimatedSprite(
                        fonts[10], MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                loadLevelParams(MathUtil.readPackEntry(9));
                ActorTable.load(MathUtil.readPackEntry(10));
                break;

            case 4: // close system pack
                statusText = "CLOSE SYSTEM PACK --";
                MathUtil.closePack();
                dialog = new AnimatedSprite(fonts[5],
                        MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                iconSprite = new AnimatedSprite(fonts[5],
                        MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                iconSprite.setAnim(15, -1);
                badgeSprite = new AnimatedSprite(fonts[5],
                        MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                badgeSprite.setAnim(20, -1);
                overlaySprite = new AnimatedSprite(fonts[5],
                        MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                cornerSprite = new AnimatedSprite(fonts[5], 0, 0);
                cornerSprite.setAnim(11, -1);
                break;

            case 5: // load sound engine
                statusText = "-- LOAD SOUND ENGINE --";
                try {
                    MathUtil.openPackIndex("/0");
                    int i1 = 15;
                    SoundBank.playingIndex = -1;
                    SoundBank.streams = new ByteArrayInputStream[i1];
                    SoundBank.streamSizes = new int[i1];
                    // Each stream is read inside its own try block. An entry that fails leaves its
                    // slot null and its size 0, and the remaining streams still load.
                    for(int i2 = 0; i2 < i1; i2++) {
                        int index = i2;
                        String path = "/3";
                        try {
                            MathUtil.openPack(path);
                            SoundBank.streams[index] = new ByteArrayInputStream(
                                    MathUtil.readPackEntry(index));
                            SoundBank.streamSizes[index] = MathUtil.lastEntrySize;
                            MathUtil.closePack();
                        } catch(Exception exception1) {
                        }
                    }

                    break;
                } catch(Exception exception2) {
                    break;
                }

            case 20: // load splash image
                statusText = "LOAD SPLASH IMAGE --";
                MathUtil.openPack("/6");
                byte[] data = MathUtil.readPackEntry(0);
                images[0] = Image.createImage(data, 0, data.length);
                MathUtil.closePack();
                break;

            // Sub-states 6 to 19 and 21 upward load sound number menuSubState - 5. For example,
            // step 6 loads sound 1. Step 20 is taken by the splash image.
            default:
                try {
                    new StringBuffer().append("********* LOAD SOUND ").append(
                            menuSubState - 5);
                    AnimatedSprite.loadSound("/3", menuSubState - 5);
                    break;
                } catch(Exception unused) {
                    break;
                }
            }
        } else
        if(menuState2 == 1) {
            switch(menuSubState) {
            case 0:
                Actor.resetAll();
                break;

            case 1: // level tileset sprite
                MathUtil.openPack("/7");
                // Passing the mask 1 << bits builds only the palette numbered bits, which
                // setPalette then selects. For example, bits 2 gives mask 4, so only palette 2 is
                // built.
                cinematicSprites = loadSprite(
                        levelSpriteIds[currentLevel],
                        1 << levelTileBits[currentLevel],
                        true, false);
                cinematicSprites.setPalette(levelTileBits[currentLevel]);
                new StringBuffer().append("Gamelevel is ").append(currentLevel);
                MathUtil.closePack();
                break;

            case 2: // load level layers
                boolean sticky = false;
                if(currentLevel == 0 || currentLevel == 1
                    || currentLevel == 4 || currentLevel == 5
                    || currentLevel == 8 || currentLevel == 15
                    || currentLevel == 16 || currentLevel == 17
                    || currentLevel == 18) {
                    sticky = true;
                }
                // Collection runs before the level pack is opened, so memory freed by the previous
                // level is returned before the layer data is read.
                System.gc();
                System.gc();
                MathUtil.openPack(levelNames[currentLevel]);
                try {
                    screenWidth2 = MathUtil.screenWidth;
                    screenHeight2 = MathUtil.screenHeight;
                    // Half the screen size expressed in the scaled coordinate space. For example,
                    // a 240-pixel width with a shift of 8 gives 120 << 8 = 30720.
                    cameraOffsetX = (screenWidth2 >> 1) << GameFlags.scaleShift;
                    cameraOffsetY = (screenHeight2 >> 1) << GameFlags.scaleShift;

                    // The clip starts 5 pixels in and is 10 pixels smaller than the screen, which
                    // leaves a 5-pixel margin on every side.
                    clipBounds[0] = 5;
                    clipBounds[1] = 5;
                    clipBounds[2] = screenWidth2 - 10;
                    clipBounds[3] = screenHeight2 - 10;

                    AnimatedSprite.setViewport(
                            ScreenSize.screenWidthRef,
                            ScreenSize.screenHeightRef, 16, 16);
                    if(isFinalState()) {
                        AnimatedSprite.loadLayer(1, MathUtil.readPackEntry(0), MathUtil.readPackEntry(1), MathUtil.readPackEntry(2),
                                cinematicSprites,
                                sticky,

                                16, 1, 0);
                        AnimatedSprite.setLayerPosition(1, 0, 0);
                    } else {
                        AnimatedSprite.loadLayer(1, MathUtil.readPackEntry(0), MathUtil.readPackEntry(1), MathUtil.readPackEntry(2),
                                cinematicSprites,
                                sticky,

                                16, 0, 0);
                        AnimatedSprite.setLayerPosition(1, 0, 0);
                    }
                    expandNibbles(MathUtil.readPackEntry(3));
                    // Sized as (layerInfo[1][2] + 1) * (layerInfo[1][3] + 1). For example, values
                    // of 19 and 14 give 20 * 15 = 300.
                    physDataLength = (AnimatedSprite.layerInfo[1][2] + 1)
                        * (AnimatedSprite.layerInfo[1][3] + 1);
                    break;
                } catch(Exception exception) {
                    break;
                }

            case 3: // load instance layer
                focusActor2 = null;
                loadTileData(MathUtil.readPackEntry(4));
                break;

            case 4: // load cinematic script
                loadCinematics(MathUtil.readPackEntry(5));
                MathUtil.closePack();
                break;

            case 5: // load miscellaneous sprites
                bannerSprite = new AnimatedSprite(fonts[4], Updatable.bannerX, 70);
                bannerSprite.setAnim(29, -1);
                break;

            // Step 6 opens the object pack once. The default branch loads the remaining object
            // sprites from it without reopening.
            case 6:
                MathUtil.openPack("/8");
                new StringBuffer().append("load obj sprite step ").append(
                        menuSubState - 6);
                Actor.loadObjectSprite(menuSubState - 6);
                break;

            // Only step 50 switches from the "/8" pack, opened at step 6 and read by steps 7 to
            // 49, to "/9". Steps 51 to 53 read character sprites from that open pack.
            case 50:
                System.gc();
                System.gc();
                MathUtil.closePack();
                MathUtil.openPack("/9");
                new StringBuffer().append("load char sprite step ").append(
                        menuSubState - 50);
                Actor.loadCharSprite(menuSubState - 50);
                break;

            // Step 54 closes "/9" before any per-character pack is opened. Steps 54 to 57 map to
            // characters 0 to 3. Steps 58 and 59 are caught by their own cases before the default
            // range check is reached.
            case 54: {
                MathUtil.closePack();
                int idx = menuSubState - 54;
                new StringBuffer().append("load char mmap step ").append(idx);
                if(Actor.charEnabled[idx] && Actor.charHasMap[idx]) {
                    MathUtil.openPack(mmapPaths[idx]);
                    for(int i2 = 0; i2 < mmapCounts[idx]; i2++) {
                        Actor.charMaps[idx].setModuleMap(i2, MathUtil.readPackEntry(i2));
                    }
                    MathUtil.closePack();
                }
                break;
            }

            case 58: // set default values
                Actor.prepareLevel();
                Actor.resetLevelState();
                pendingFlags = 0;
                cinematicFlag = false;
                cinematicRunning = false;
                delayTimer = 0;
                Actor.levelCounter = 0;
                bonusB = accumA;
                // Fast mode forces collision flags to 3. Otherwise the value comes from config
                // byte 36.
                if(fastMode) {
                    Actor.collisionFlags = 3;
                } else {
                    Actor.collisionFlags = configData[36];
                }
                break;

            case 59: // init actor setup
                try {
                    new StringBuffer().append("Lev : ").append(currentLevel);
                    String path;
                    MathUtil.loadLevelText(path = new StringBuffer().append("/").append(
                            MathUtil.getLanguageFolder(configData[0])).toString(), 1, 2 + currentLevel);
                } catch(Exception exception1) {
                }
                // The actor list is built only after level text has been attempted. A text load
                // failure is ignored and does not stop the actors from being created.
                actorList = ActorTable.createActors();
                entityPool = new Actor[8];
                initRandomTables();
                setCurrentMode(0);
                break;

            // Reached only for sub-states that have no case of their own: 7..49 for object
            // sprites, 51..53 for character sprites, and 55..57 for character module maps.
            default:
                if(menuSubState > 6 && menuSubState < 50) {
                    new StringBuffer().append("load obj sprite step ").append(
                            menuSubState - 6);
                    Actor.loadObjectSprite(menuSubState - 6);
                    break;
                }
                if(menuSubState > 50 && menuSubState < 54) {
                    new StringBuffer().append("*load char sprite step ").append(
                            menuSubState - 50);
                    Actor.loadCharSprite(menuSubState - 50);
                    break;
                }
                if(menuSubState > 54 && menuSubState < 59) {
                    int idx = menuSubState - 54;
                    new StringBuffer().append("load char mmap step ").append(idx);
                    if(!Actor.charEnabled[idx] || !Actor.charHasMap[idx]) {
                        break;
                    }
                    MathUtil.openPack(mmapPaths[idx]);
                    for(int i2 = 0; i2 < mmapCounts[idx]; i2++) {
                        Actor.charMaps[idx].setModuleMap(i2, MathUtil.readPackEntry(i2));
                    }
                    MathUtil.closePack();
                    break;
                }
                break;
            }
        } else
        if(menuState2 == 2 || menuState2 == 3) {
            // Read once before the switch, so the splash reload in step 2 and the finish flags in
            // step 3 agree on whether this was target 6.
            boolean isBoss = loadingTarget == 6;
            switch(menuSubState) {
            case 0: // entities
                statusText = "ENTITIES --";
                try {
                    // The whole teardown is inside one try block. If destroying the actors throws,
                    // the pool is neither cleared nor released.
                    Actor.destroyAll();
                    for(int i2 = 0; i2 < 8; i2++) {
                        entityPool[i2] = null;
                    }
                    entityPool = null;
                    break;
                } catch(Exception exception) {
                    break;
                }

            case 1: // sprites
                statusText = "SPRITES --";
                Actor.freeSprites();
                bannerSprite = null;
                break;

            case 2: // tilesets
                statusText = "TILESETS --";
                cinematicSprites.release();
                cinematicSprites = null;
                AnimatedSprite.freeLayer(1);
                mapSprite = null;

                if(menuState2 == 3) {
                    // Setting the sub-state to -1 lets the increment at the end of this call start
                    // the level load at step 0. The entity and sprite teardown in steps 0 and 1
                    // has already run by this point.
                    menuState2 = 1;
                    menuSubState = -1;
                }

                // The splash image is reloaded after the tilesets are freed, but only when the
                // target is 6.
                if(isBoss) { // reload splash image
                    MathUtil.openPack("/6");
                    byte[] data = MathUtil.readPackEntry(0);
                    images[0] = Image.createImage(data, 0, data.length);
                    MathUtil.closePack();
                }
                break;

            // The finish flags are set only for target 6. Other targets rely on loadDone alone.
            case 3: // done
                if(isBoss) {
                    cancelled = false;
                    loadFinished = true;
                }
                break;

            default:
                break;
            }
        }
        // This runs after every step. A phase that sets menuSubState to -1 is therefore resumed at
        // step 0 on the next call.
        if(!loadDone && ++menuSubState >= progressTotal) {
            loadDone = true;
        }
    }

    static Sprite loadSprite(int id, int flags, boolean loadAll, boolean keep) {
        return loadSpriteFull(id, flags, 0, 0, loadAll, keep, false);
    }

    /**
     * Each set bit of mask names a palette. That palette is adjusted (mode 1, using arg) or
     * derived (mode 2) before its images are built. For example, mask 5 visits bits 0 and 2. The
     * loop stops once no higher set bits remain.
     */
    private static Sprite loadSpriteFull(int id, int mask, int mode, int arg, boolean loadAll, boolean keep,
            boolean unused) {
        System.gc();
        Sprite sprite = new Sprite();
        sprite.load(MathUtil.readPackEntry(id), 0);
        for(int bit = 0; mask >> bit != 0; bit++) {
            if((mask >> bit & 1) != 0) {
                if(mode != 0) {
                    switch(mode) {
                    case 1:
                        sprite.adjustPalette(bit, arg);
                        break;

                    case 2:
                        sprite.derivePalette(bit);
                        break;
                    }
                }
                if(loadAll) {
                    sprite.buildImages(bit, 0, -1, -1);
                }
            }
        }
        // Module data is freed only after the images have been built. If it were freed without
        // loadAll, nothing would be left to build from later.
        if(loadAll && keep) {
            sprite.freeModuleData();
        }
        return sprite;
    }

    /**
     * True only for levels 2, 7 and 9, which are stateCodes entries 1, 4 and 6.
     */
    public static boolean isCheckpointLevel() {
        if(currentLevel != stateCodes[1]
            && currentLevel != stateCodes[4]
            && currentLevel != stateCodes[6]) {
            return false;
        }
        return true;
    }

    /**
     * True only for levels 6, 10 and 11, which are stateCodes entries 5, 8 and 9.
     */
    public static boolean isBonusLevel() {
        if(currentLevel != stateCodes[5]
            && currentLevel != stateCodes[8]
            && currentLevel != stateCodes[9]) {
            return false;
        }
        return true;
    }

    private static void setLastPosition(int x, int y, boolean flag) {
        cameraY = y;
        cameraX = x;
        busy = flag;
    }
}
