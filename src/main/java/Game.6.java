public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable {

    private static int[] valueBuffer = new int[30];
    private static int[] codeTable = {130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};
    private static int[] lookupTable;

    /**
     * This has the same effect as flushPending. Both update sound only while sound is enabled.
     */
    static void flush() {
        if (isSoundEnabled()) {
            SoundBank.update();
        }
    }

    private static void flushPending() {
        if (isSoundEnabled()) {
            SoundBank.update();
        }
    }

    /**
     * Flag 8 marks passable tiles. The result is the inverse of that flag.
     */
    public static boolean isBlocked(int x, int y) {
        // Division truncates toward zero, so coordinates from -15 to -1 still fall in column or
        // row 0 and count as inside the map.
        if (hasTileFlag(x / 16, y / 16, 8)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isDangerous(int x, int y) {
        return hasTileFlag(x / 16, y / 16, 2);
    }

    private static boolean hasTileFlag(int i, int j, int i1) {
        // Outside the map, only masks containing bit 4 or 8 report true. This makes isBlocked
        // false and isDangerous false off the map.
        if (i < 0 || j < 0 || i >= Animation.layers[1][2] || j >= Animation.layers[1][3]) {
            if ((12 & i1) != 0) {
                return true;
            } else {
                return false;
            }
        }
        int i2;
        // Tile values of 255 or more have no physics entry. They match only a zero mask, so
        // isBlocked reports true for them.
        if ((i2 = Animation.getTile(1, i, j)) >= 255) {
            if (i1 == 0) {
                return true;
            } else {
                return false;
            }
        }
        if ((_m_phyMap[i2] & i1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void repaintArea(int[] screenRect, boolean force) {
        int sx = screenRect[0];
        int sy = screenRect[1];
        int sw = screenRect[2];
        int sh = screenRect[3];
        // Only tiles whose physics flags include bit 1 are redrawn here.
        repaintRegion(sx, sy, sw, sh, true);
    }

    private static void repaintRegion(int i, int j, int k, int l, boolean flag) {
        int xo_ = Animation.layers[1][12];
        int yo_ = Animation.getLayerOffsetY(1);
        // Elements 2 and 3 of the rectangle are converted like coordinates, not sizes. For
        // example, with xo_ = 40 and x from 0 to 100, columns 2 to 8 are covered.
        int minX = ((i + xo_) >> 4);
        int minY = ((j + yo_) >> 4);
        int maxX = ((k + xo_) >> 4);
        int maxY = ((l + yo_) >> 4);
        // These lines clamp each tile bound into 0..width-1 or 0..height-1. For example, minX = -3
        // becomes 0, and maxX = 90 on a 64-wide map becomes 63.
        int j2 = 0 > (Animation.layers[1][2] - 1 < minX ? Animation.layers[1][2] - 1 : minX) ? 0 : Animation.layers[1][2] - 1 < minX ? Animation.layers[1][2] - 1 : minX;
        int k2 = 0 > (Animation.layers[1][3] - 1 < minY ? Animation.layers[1][3] - 1 : minY) ? 0 : Animation.layers[1][3] - 1 < minY ? Animation.layers[1][3] - 1 : minY;
        int l2 = 0 > (Animation.layers[1][2] - 1 < maxX ? Animation.layers[1][2] - 1 : maxX) ? 0 : Animation.layers[1][2] - 1 < maxX ? Animation.layers[1][2] - 1 : maxX;
        int i3 = 0 > (Animation.layers[1][3] - 1 < maxY ? Animation.layers[1][3] - 1 : maxY) ? 0 : Animation.layers[1][3] - 1 < maxY ? Animation.layers[1][3] - 1 : maxY;
        int j3 = Animation.layers[1][2];
        for (int k3 = k2; k3 <= i3; k3++) {
            // i4 is the row-major index of tile (j2, k3) in the physics map.
            int i4 = j2 + k3 * j3;
            for (int tile, i1 = j2; i1 <= l2; i1++) {
                int j1 = 0;
                int k1 = 0;
                // Tile flag bits 1 and 2 shift the drawn module by one tile (16 px) in x and y.
                if (((tile = Animation.getTileFlags(1, i1, k3)) & 1) != 0) {
                    j1 = 16;
                }
                if ((tile & 2) != 0) {
                    k1 = 16;
                }
                if (i4 > phyDataLength) {
                    new StringBuffer().append("index out of bounds in repaint physics map! index: ").append(i4).append("  map_phyData.length : ").append(phyDataLength);
                    // This ends the whole repaint, not just the current tile.
                    return;
                }
                if (!flag || hasTileFlag(i1, k3, 1)) {
                    try {
                        int tileIndex = Animation.getTile(1, i1, k3);
                        int i5 = cinematicSprites.frameModuleCount[tileIndex] & 255;
                        for (int l1 = 0; l1 < i5; l1++) {
                            int j5 = cinematicSprites.frameModuleStart[tileIndex] + l1;
                            int k5 = cinematicSprites.moduleIds[j5] & 255;
                            // Modules of type 2 are never painted here.
                            if (cinematicSprites.moduleTypes[k5] != 2) {
                                cinematicSprites.paintModule(MathUtil.graphics, tileIndex, l1, (i1 << 4) - xo_ + j1, (k3 << 4) - yo_ + k1, tile, 0, 0);
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one tile is swallowed, and the loop continues with the next
                        // tile.
                        new StringBuffer().append("Exception ").append(e);
                    }
                }
                i4++;
            }

        }

    }

    // ===================== CINEMATIC SYSTEM =====================
    private static int cinematicCount, cinematicCount2;
    private static short[] cinematicIds;
    private static byte[] trackCounts;
    private static short[] trackOffsets;
    private static byte[] cinematicData;
    private static boolean[] cinematicActive;
    private static int[] trackState;
    private static byte[] trackType;
    private static byte[] trackFlags;
    private static int[] cinematicIdsA;
    private static int[] cinematicIdsB;
    private static int[] cinematicIdsC;
    private static int[] trackOffsetX;
    private static int[] trackCounter;
    private static GameCanvas[] objects;
    private static GameCanvas[] altObjects;
    private static int currentTrackCount, currentTrackStart;
    private static boolean cinematicLooping;
    private static GameCanvas cinematicTarget;
    private static int cinematicTimer;
    private static Sprite cinematicSprites;

    private static void loadCinematics(byte[] data) {
        cinematicCount2 = 0;
        short pos = 1;
        // Layout: byte 0 is the cinematic count (0 to 255). Each cinematic then has a
        // little-endian 16-bit id and one track-count byte. All track bodies follow after that.
        cinematicIds = new short[cinematicCount = data[0] & 0xFF];
        trackCounts = new byte[cinematicCount];
        new StringBuffer().append("_nCinematicsCount=").append(cinematicCount);
        for (int i = 0; i < cinematicCount; i++) {
            cinematicIds[i] = (short) (((data[pos + 1] & 0xFF) << 8) | (data[pos] & 0xFF));
            pos += 2;
            trackCounts[i] = data[pos++];
            cinematicCount2 += trackCounts[i];
        }
        new StringBuffer().append("total tracks: ").append(cinematicCount2);
        // One extra slot holds the end position, so the bytes of track t run from trackOffsets[t]
        // up to trackOffsets[t + 1].
        trackOffsets = new short[cinematicCount2 + 1];
        cinematicActive = new boolean[cinematicCount2];
        trackState = new int[cinematicCount2];
        trackType = new byte[cinematicCount2];
        trackFlags = new byte[cinematicCount2];
        cinematicIdsA = new int[cinematicCount2];
        cinematicIdsB = new int[cinematicCount2];
        cinematicIdsC = new int[cinematicCount2];
        trackOffsetX = new int[cinematicCount2];
        trackCounter = new int[cinematicCount2];
        objects = new GameCanvas[cinematicCount2];
        altObjects = new GameCanvas[cinematicCount2];
        cinematicData = data;
        int track = 0;
        // Walk every track, skipping each command's operands, to record where each track starts
        for (int c = 0; c < cinematicCount; c++) {
            for (int t = 0; t < trackCounts[c]; t++) {
                trackOffsets[track] = pos;
                byte type = data[pos];
                trackType[track] = type;
                trackFlags[track] = data[pos + 1];
                short afterHeader = (short) (pos + 2);
                // Types 2 and 3 carry a 2-byte field before the entry count. For type 2,
                // startTrack reads this field as the actor id.
                if (type == 2 || type == 3) {
                    afterHeader += 2;
                }

                // The entry count is a little-endian 16-bit value. Positions are held in shorts,
                // so this walk assumes the cinematic data stays within 32767 bytes.
                short entries = (short) (((data[afterHeader + 1] & 0xFF) << 8) | (data[afterHeader] & 0xFF));
                pos = (short) (afterHeader + 2);
                for (int e = 0; e < entries; e++) {
                    pos += 2;
                    byte count = data[pos++];
                    byte op;
                    for (int k = 0; k < count; k++) {
                        // Operand sizes per opcode must match the command format exactly. An
                        // opcode missing here is treated as having no operands, which shifts the
                        // recorded start of every later track.
                        switch (op = data[pos++]) {
                            case 12:
                            case 31:
                            case 21:
                            case 11:
                            case 41:
                            case 43:
                            case 24:
                            case 34:
                            case 56:
                            case 58:
                            case 23:
                            case 52:
                            case 67:
                            case 44:
                            case 38:
                            case 50:
                            case 51:
                                pos += 4;
                                break;
                            case 74:
                                pos += 4;
                                break;
                            case 59:
                            case 57:
                                pos += 8;
                                break;
                            case 69:
                            case 37:
                            case 54:
                            case 62:
                            case 53:
                            case 64:
                            case 73:
                            case 71:
                            case 70:
                            case 32:
                                pos += 2;
                                break;
                            case 22:
                            case 42:
                                pos++;
                                break;
                            case 13:
                                pos += 5;
                                break;
                            case 39:
                            case 65:
                            case 66:
                            case 60:
                            case 61:
                            case 68:
                            case 72:
                                pos += 6;
                                break;
                            case 63:
                                pos += 8;
                                break;
                            case 35:
                                pos += 6;
                                break;
                            case 36:
                                pos += 8;
                                break;
                            case 55:
                                pos += 10;
                                break;
                            default:
                                break;
                        }
                    }
                }
                track++;
            }
        }
        trackOffsets[cinematicCount2] = pos;
    }

    private static void startTrack(int indexMask, boolean flag) {
        new StringBuffer().append("Starting track ").append(indexMask);
        // Stopping first sends event 23 to any actor still held by this track, before the slot is
        // reused.
        stopTrack(indexMask);
        cinematicActive[indexMask] = true;
        trackState[indexMask] = -1;
        cinematicIdsA[indexMask] = -1;
        // cinematicIdsC holds the end offset of this track's bytes.
        cinematicIdsC[indexMask] = trackOffsets[indexMask + 1];
        trackOffsetX[indexMask] = 0;
        trackCounter[indexMask] = 0;
        int offset = trackOffsets[indexMask] + 2;
        switch (trackType[indexMask]) {
            case 2:
                short spriteId = (short) ((cinematicData[offset + 1] & 0xFF) << 8);
                spriteId |= cinematicData[offset] & 0xFF;
                offset += 2;
                GameCanvas actor = GameCanvas.findSpriteById(spriteId);
                new StringBuffer().append("Getting actor = ").append(spriteId);
                if (actor != null) {
                    objects[indexMask] = actor;
                    if (actor.kind == 3 || actor.kind == 1 || actor.kind == 6 || actor.kind == 5 || actor.kind == 2
                            || GameCanvas.isAirborneState(actor.kind)) {
                        // Only these actor kinds receive event 22 when a track takes control of
                        // them.
                        actor.onTriggerEvent(22, -1);
                    }
                }
                break;
        }
        // Skips the 16-bit entry count. cinematicIdsB is where the entries start being read.
        offset += 2;
        cinematicIdsB[indexMask] = offset;
        // Bit 0x2 of the track flags follows the argument. clearLooping clears it for every track
        // of a cinematic.
        if (flag) {
            trackFlags[indexMask] |= 0x2;
        } else {
            trackFlags[indexMask] &= ~0x2;
        }
    }

    private static void stopTrack(int track) {
        cinematicActive[track] = false;
        GameCanvas actor;
        if ((actor = objects[track]) != null) {
            // Kind 6 actors with stats[29] == 1 are released without event 23.
            if (actor.kind != 6 || actor.stats[29] != 1) {
                actor.onTriggerEvent(23, -1);
            }
        }
        objects[track] = null;
        altObjects[track] = null;
    }

    private static boolean applyCinematicMode(int id, int mode) {
        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == id) {
                int modeValue = mode;
                int index = i;
                int first = 0;
                // Tracks are stored contiguously per cinematic. The first track of cinematic i is
                // the sum of the track counts before it.
                for (int k = 0; k < index; k++) {
                    first += trackCounts[k];
                }
                // This overwrites the range that endCinematic stops.
                currentTrackStart = first;
                currentTrackCount = trackCounts[index];
                for (int k = 0; k < currentTrackCount; k++) {
                    // Mode 0 stops the track and releases its actor. Mode 1 pauses it but keeps
                    // the actor. Mode 2 resumes it. Any other mode changes nothing, but the method
                    // still returns true.
                    switch (modeValue) {
                        case 0:
                            stopTrack(currentTrackStart + k);
                            break;
                        case 1:
                            cinematicActive[currentTrackStart + k] = false;
                            break;
                        case 2:
                            cinematicActive[currentTrackStart + k] = true;
                            break;
                    }
                }
                new StringBuffer().append("Stop Cinematic Track ").append(i);
                return true;
            }
        }
        return false;
    }

    private static boolean clearLooping(int id) {
        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == id) {
                int index = i;
                int first = 0;
                for (int k = 0; k < index; k++) {
                    first += trackCounts[k];
                }
                for (int k = 0; k < trackCounts[index]; k++) {
                    trackFlags[first + k] &= ~2;
                }
                return true;
            }
        }
        return false;
    }

    private static boolean startCinematic(int id, boolean looping) {
        // The looping flag and setLastPosition apply even when no cinematic has this id.
        cinematicLooping = looping;
        if (looping) {
            setLastPosition(-2, 5, false);
        }
        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == id) {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(id);
                beginCinematic(i);
                return true;
            }
        }
        new StringBuffer().append("Fail to Start Cinematic  : ").append(id);
        return false;
    }

    private static void beginCinematic(int index) {
        // Actors in list 1 get their cinematic arguments reset before the tracks start.
        for (GameCanvas actor = GameCanvas.actorLists[1]; actor != null; actor = actor.next) {
            actor.actorArgA = -1;
            actor.actorArgB = 0;
        }

        // Only cinematics started this way switch to mode 2 and set the range that endCinematic
        // stops. Background cinematics do neither.
        setCurrentMode(2);
        // Counts how many cinematics have been started.
        cinematicTimer++;
        new StringBuffer().append("Set Game State to Cinematic ").append(cinematicTimer);
        cinematicTarget = null;
        if (focusActor2 != null) {
            focusActor2.hidden = true;
            if (focusActor2.target != null) {
                focusActor2.setState(0);
                focusActor2.stopChasing();
            }
        }
        int first = 0;
        for (int i = 0; i < index; i++) {
            first += trackCounts[i];
        }
        currentTrackStart = first;
        currentTrackCount = trackCounts[index];
        for (int i = 0; i < currentTrackCount; i++) {
            startTrack(currentTrackStart + i, false);
        }
    }

    private static void startBackgroundCinematic(int id, boolean looping) {
        new StringBuffer().append("_nCinematicsCount = ").append(cinematicCount);
        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == id) {
                new StringBuffer().append("StartBackGroundCinematicID ").append(id);
                startCinematicTracks(i, looping);
                return;
            }
        }
    }

    private static void startCinematicTracks(int index, boolean looping) {
        int first = 0;
        for (int i = 0; i < index; i++) {
            first += trackCounts[i];
        }
        new StringBuffer().append("Num of tracks in : ").append(index).append(" = ").append(trackCounts[index]);
        for (int i = 0; i < trackCounts[index]; i++) {
            startTrack(first + i, looping);
        }
    }

    private static void endCinematic() {
        // focusActor2 must be non-null here, because it is dereferenced without a check.
        focusActor2.onTriggerEvent(23, -1);
        for (int i = 0; i < currentTrackCount; i++) {
            stopTrack(currentTrackStart + i);
        }

        // Mode 3 is set only after every track in the current range has been stopped.
        setCurrentMode(3);
    }

    // ===================== TILE / PHYSICS MAP =====================
    private static int phyDataLength;

    private static byte[] _m_phyMap;

    public static int actorArgA;
    public static int actorArgB;

    public static GameCanvas focusActor2;
}
