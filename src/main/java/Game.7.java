// Cinematic track logic: steps each track's script, runs its commands on
// objects and the camera, and updates the track's per-step offsets.
// Used here, declared in other parts of this class:
//   updateUnit(int, int, int, int)
//   runCommand(int, int, int, int, int)
public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable {
    private static int[] iconIds = new int[]{130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};

    private static byte[] cinematicData;
    /**
     * Per-track step count, indexed by track number like every per-track array here.
     */
    private static int[] trackState;

    /**
     * 1 eases the camera layer, 2 objects[t] and 3 altObjects[t]; any other value only runs
     * commands.
     */
    private static byte[] trackType;

    /**
     * Bit 0 turns on easing between keyframes.
     */
    private static byte[] trackFlags;

    /**
     * A is the offset of the last keyframe run, B the offset of the pending keyframe or -1 once
     * the track has ended, and C the end of the track's script.
     */
    private static int[] cinematicIdsA;
    private static int[] cinematicIdsB;
    private static int[] cinematicIdsC;

    /**
     * Per-step deltas in fixed point: trackOffsetX holds X and trackCounter holds Y. They are set
     * when a keyframe starts a move and cleared at every keyframe.
     */
    private static int[] trackOffsetX;
    private static int[] trackCounter;

    /**
     * Indexed by the same track number t as the per-track arrays.
     */
    private static GameCanvas[] objects;
    private static GameCanvas[] altObjects;
    private static GameCanvas cinematicTarget;
    /**
     * Set whenever a command or the easing moves the camera layer.
     */
    private static boolean cameraReset;
    public static GameCanvas camera;
    public static int screenWidth2;
    public static int screenHeight2;
    /**
     * Read by commands 57 and 59.
     */
    private static boolean conditionResult;

    /**
     * Advances track t by one step. It runs the pending keyframe's commands when its tag is
     * reached; otherwise it applies the per-step deltas, but only if bit 0 of trackFlags[t] is
     * set. The track type picks the target: 1 is the camera layer, 2 is objects[t], 3 is
     * altObjects[t].
     */
    private static boolean updateTrack(int t) {
        // -1 marks a finished track; it returns true here without advancing trackState. The call
        // that runs the last keyframe still returns false.
        if (Game.cinematicIdsB[t] == -1) {
            return true;
        }
        // Steps since the track began, compared against each keyframe's tag.
        Game.trackState[t]++;

        // 16-bit little-endian time tag of the next keyframe
        short timeTag = (short) (((Game.cinematicData[Game.cinematicIdsB[t] + 1] & 0xff) << 8) | (Game.cinematicData[Game.cinematicIdsB[t]] & 0xff));
        // A keyframe fires only on the step that equals its tag exactly. trackState has already
        // been advanced, so a tag of 1 fires on the first call. On every other step the track can
        // only ease.
        if (Game.trackState[t] == timeTag) {
            int pos = Game.cinematicIdsB[t] + 2;
            int cmdCount = Game.cinematicData[pos++] & 0xff;
            for (int cmd = 0; cmd < cmdCount; cmd++) {
                // Each command is one opcode byte followed by its arguments. Every case must
                // advance pos by exactly its argument size, or the later commands in this keyframe
                // and the next tag are misread. The default case consumes no bytes.
                switch (Game.cinematicData[pos++] & 0xff) {
                    case 11: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        Animation.setLayerPos(1, val1, val2);
                        // The camera is re-read from the layer rather than taken from the
                        // arguments, so it always matches the layer's stored position in fixed
                        // point.
                        Game.camera.posX = Animation.layerInfo[1][12] << GameFlags.scaleShift;
                        Game.camera.posY = Animation.getLayerY(1) << GameFlags.scaleShift;
                        GameCanvas.updateActors();
                        Game.cameraReset = true;
                        Game.cinematicTarget = null;
                        break;
                    }
                    case 12: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        // 12 takes the point to centre on, so half of screenWidth2 and
                        // screenHeight2 is subtracted. Example: with screenWidth2 240, an x of 500
                        // puts the layer at 380.
                        Animation.setLayerPos(1, val1 - (Game.screenWidth2 / 2), val2 - (Game.screenHeight2 / 2));
                        Game.camera.posX = Animation.layerInfo[1][12] << GameFlags.scaleShift;
                        Game.camera.posY = Animation.getLayerY(1) << GameFlags.scaleShift;
                        // Unlike 11, this neither calls updateActors nor sets cameraReset.
                        Game.cinematicTarget = null;
                        break;
                    }
                    case 13:
                        // arguments are skipped
                        pos++;
                        pos += 2;
                        pos += 2;
                        break;
                    case 21: {
                        new StringBuffer().append("Object Track Index ").append(t);
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        new StringBuffer().append("Object SetPos ").append(t).append(", ").append(val1).append(", ").append(val2);
                        // Script coordinates are whole pixels; positions are stored shifted by
                        // scaleShift.
                        Game.objects[t].posX = val1 << GameFlags.scaleShift;
                        Game.objects[t].posY = val2 << GameFlags.scaleShift;
                        break;
                    }
                    case 22: {
                        int animID = Game.cinematicData[pos++] & 0xff;
                        new StringBuffer().append("Object ").append(Game.objects[t].spriteId).append(" SetAnim ").append(animID);
                        Game.objects[t].sprite.setAnimation(animID, -1);
                        break;
                    }
                    case 23: {
                        int tmp = ((Game.cinematicData[pos + 3] & 0xff) << 24) | ((Game.cinematicData[pos + 2] & 0xff) << 16)
                                | ((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff);
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(Game.objects[t].action).append(" mmap ").append(Game.objects[t].timer).append(" Object AddFlags ").append(tmp);
                        // Bits 0x800000 and 0x20000000 also drive the dead and animLocked fields,
                        // keeping them in step with the flag word.
                        if ((tmp & 0x800000) != 0) {
                            Game.objects[t].dead = true;
                        }
                        if ((tmp & 0x20000000) != 0) {
                            new StringBuffer().append("Stop the Object Anim at Index = ").append(t);
                            Game.objects[t].animLocked = true;
                        }
                        // 23 replaces the whole flag word with the argument, while 43 for
                        // altObjects ORs it in.
                        Game.objects[t].flags = tmp;
                        break;
                    }
                    case 24: {
                        int tmp = ((Game.cinematicData[pos + 3] & 0xff) << 24) | ((Game.cinematicData[pos + 2] & 0xff) << 16)
                                | ((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff);
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(Game.objects[t].action).append(" mmap ").append(Game.objects[t].timer).append(" Object RemoveFlags ").append(tmp);
                        if ((tmp & 0x800000) != 0) {
                            Game.objects[t].dead = false;
                        }
                        if ((tmp & 0x20000000) != 0) {
                            new StringBuffer().append("Resume the Object Anim  at Index = ").append(t);
                            Game.objects[t].animLocked = false;
                        }
                        // 24 clears only the given bits, and resets dead and animLocked when their
                        // bits are among them.
                        Game.objects[t].flags &= ~tmp;
                        break;
                    }
                    // 31 carries four argument bytes and 32 carries two; both are skipped.
                    case 31:
                        pos += 2;
                        pos += 2;
                        break;
                    case 32:
                        pos += 2;
                        break;
                    case 34: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        updateUnit(val1, val2, -1, -1);
                        break;
                    }
                    case 35: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        updateUnit(val1, val2, val3, -1);
                        break;
                    }
                    case 36: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val4 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        updateUnit(val1, val2, val3, val4);
                        break;
                    }
                    case 37: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(val1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(val1, val2, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(val1, val2, val3, -1, -1);
                        break;
                    }
                    case 41: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        Game.altObjects[t].posX = val1 << GameFlags.scaleShift;
                        Game.altObjects[t].posY = val2 << GameFlags.scaleShift;
                        break;
                    }
                    case 42: {
                        int animID = Game.cinematicData[pos++] & 0xff;
                        Game.altObjects[t].sprite.setAnimation(animID, -1);
                        break;
                    }
                    case 43: {
                        int tmp = ((Game.cinematicData[pos + 3] & 0xff) << 24) | ((Game.cinematicData[pos + 2] & 0xff) << 16)
                                | ((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff);
                        pos += 4;
                        // Here bit 0x800000 sets dead and leaves before the flags are touched, so
                        // no other bit in that argument is applied.
                        if ((tmp & 0x800000) != 0) {
                            Game.altObjects[t].dead = true;
                            break;
                        }
                        Game.altObjects[t].flags |= tmp;
                        break;
                    }
                    case 44: {
                        int tmp = ((Game.cinematicData[pos + 3] & 0xff) << 24) | ((Game.cinematicData[pos + 2] & 0xff) << 16)
                                | ((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff);
                        pos += 4;
                        // Likewise for 44: with 0x800000 present, only dead is cleared and no flag
                        // bits are removed.
                        if ((tmp & 0x800000) != 0) {
                            Game.altObjects[t].dead = false;
                            break;
                        }
                        Game.altObjects[t].flags &= ~tmp;
                        break;
                    }
                    case 50: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(val1).append("   ").append(val2);
                        new StringBuffer().append("Starting ").append(val2);
                        // Commands 50 and up map to a fixed runCommand opcode, followed by their
                        // arguments and padded with -1.
                        runCommand(0x64, val1, val2, -1, -1);
                        break;
                    }
                    case 51: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x68, val1, val2, -1, -1);
                        break;
                    }
                    case 52: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x69, val1, val2, -1, -1);
                        break;
                    }
                    case 53: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x67, val1, -1, -1, -1);
                        break;
                    }
                    case 54: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x6A, val1, -1, -1, -1);
                        break;
                    }
                    case 55: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val4 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val5 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        // Arguments are not passed in read order: the first pair goes with 0x68,
                        // the fourth and fifth with 0x69, and the third alone with 0x6A.
                        runCommand(0x68, val1, val2, -1, -1);
                        runCommand(0x69, val4, val5, -1, -1);
                        runCommand(0x6A, val3, -1, -1, -1);
                        break;
                    }
                    case 56: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x6B, val1, val2, -1, -1);
                        break;
                    }
                    case 57: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val4 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        // conditionResult is set elsewhere. 57 runs the opcode given as its first
                        // argument only when it is true; 59 runs 0x6E only when it is false.
                        if (Game.conditionResult) {
                            runCommand(val1, val2, val3, val4, -1);
                        }
                        break;
                    }
                    case 58: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x6D, val1, val2, -1, -1);
                        break;
                    }
                    case 59: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val4 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        if (!Game.conditionResult) {
                            runCommand(0x6E, val1, val2, val3, val4);
                        }
                        break;
                    }
                    case 60: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x6F, val1, val2, val3, -1);
                        break;
                    }
                    case 61: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x70, val1, val2, val3, -1);
                        break;
                    }
                    case 62: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x71, val1, -1, -1, -1);
                        break;
                    }
                    case 63: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val4 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        // 63 passes its first argument straight through as the runCommand opcode.
                        runCommand(val1, val2, val3, val4, -1);
                        break;
                    }
                    case 64: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x74, val1, -1, -1, -1);
                        break;
                    }
                    case 65: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x76, val1, val2, val3, -1);
                        break;
                    }
                    case 66: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x77, val1, val2, val3, -1);
                        break;
                    }
                    case 67: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x79, val1, val2, -1, -1);
                        break;
                    }
                    case 68: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x7A, val1, val2, val3, -1);
                        break;
                    }
                    case 69: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x7B, val1, -1, -1, -1);
                        break;
                    }
                    case 70: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x7C, val1, -1, -1, -1);
                        break;
                    }
                    case 71: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x81, val1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x86, val1, val2, val3, -1);
                        break;
                    }
                    case 73: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x87, val1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        runCommand(0x88, val1, val2, -1, -1);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Deltas are cleared at every keyframe, so a track whose next keyframe does not open
            // with its move opcode stands still until that keyframe fires.
            Game.trackOffsetX[t] = 0;
            Game.trackCounter[t] = 0;
            // Records where the keyframe just run begins before B moves on to the next one.
            Game.cinematicIdsA[t] = Game.cinematicIdsB[t];
            // C is the end of this track's script; reaching or passing it ends the track, and the
            // next call returns true.
            if (pos >= Game.cinematicIdsC[t]) {
                Game.cinematicIdsB[t] = -1;
            } else {
                Game.cinematicIdsB[t] = pos;
                int oldState = Game.trackState[t];

                // next keyframe: time tag (2 bytes), command count (1 byte), first command and its arguments
                short nextStateDelta = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                switch (Game.trackType[t]) {
                    case 1:
                        // Looks ahead into the next keyframe: pos+2 is its command count, pos+3
                        // its first opcode, and pos+4 and pos+6 its two coordinates. Only a first
                        // command of 11 (or 12 below) sets up easing; a move placed later in that
                        // keyframe snaps without easing.
                        if (Game.cinematicData[pos + 3] == 11) {
                            short destX = (short) (((Game.cinematicData[pos + 4 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 4] & 0xff));
                            short destY = (short) (((Game.cinematicData[pos + 6 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 6] & 0xff));
                            // Per-step camera delta in fixed point: the distance from the layer's
                            // current pixel position to the target, divided by the steps until the
                            // next tag. Both sides are shifted so the quotient keeps its fraction.
                            // Example: layer x 100, target 200, state 20, next tag 40 gives 100 px
                            // over 20 steps, 5 px per step. The next tag must be above the current
                            // state or the divisor is zero or negative.
                            Game.trackOffsetX[t] = MathUtil.div((destX - Animation.layerInfo[1][12]) << GameFlags.scaleShift, (nextStateDelta - oldState) << GameFlags.scaleShift);
                            Game.trackCounter[t] = MathUtil.div((destY - Animation.getLayerY(1)) << GameFlags.scaleShift, (nextStateDelta - oldState) << GameFlags.scaleShift);
                            break;
                        }
                        if (Game.cinematicData[pos + 3] == 12) {
                            // Same centring as command 12, so the eased path ends where the snap
                            // at the keyframe will put the layer.
                            int destX = (short) (((Game.cinematicData[pos + 4 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 4] & 0xff)) - Game.screenWidth2 / 2;
                            int destY = (short) (((Game.cinematicData[pos + 6 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 6] & 0xff)) - Game.screenHeight2 / 2;
                            Game.trackOffsetX[t] = MathUtil.div((destX - Animation.layerInfo[1][12]) << GameFlags.scaleShift, (nextStateDelta - oldState) << GameFlags.scaleShift);
                            Game.trackCounter[t] = MathUtil.div((destY - Animation.getLayerY(1)) << GameFlags.scaleShift, (nextStateDelta - oldState) << GameFlags.scaleShift);
                        }
                        break;
                    case 2:
                        if (Game.cinematicData[pos + 3] == 21) {
                            short destX = (short) (((Game.cinematicData[pos + 4 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 4] & 0xff));
                            short destY = (short) (((Game.cinematicData[pos + 6 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 6] & 0xff));
                            // Objects keep fixed-point positions, so only the target is shifted
                            // here; the camera branch above shifts the layer's pixel position
                            // instead.
                            Game.trackOffsetX[t] = MathUtil.div(MathUtil.sub(destX << GameFlags.scaleShift, Game.objects[t].posX), (nextStateDelta - oldState) << GameFlags.scaleShift);
                            Game.trackCounter[t] = MathUtil.div(MathUtil.sub(destY << GameFlags.scaleShift, Game.objects[t].posY), (nextStateDelta - oldState) << GameFlags.scaleShift);
                        }
                        break;
                    case 3:
                        if (Game.cinematicData[pos + 3] == 41) {
                            short destX = (short) (((Game.cinematicData[pos + 4 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 4] & 0xff));
                            short destY = (short) (((Game.cinematicData[pos + 6 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 6] & 0xff));
                            Game.trackOffsetX[t] = MathUtil.div(MathUtil.sub(destX << GameFlags.scaleShift, Game.altObjects[t].posX), (nextStateDelta - oldState) << GameFlags.scaleShift);
                            Game.trackCounter[t] = MathUtil.div(MathUtil.sub(destY << GameFlags.scaleShift, Game.altObjects[t].posY), (nextStateDelta - oldState) << GameFlags.scaleShift);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((Game.trackFlags[t] & 1) != 0) {
            switch (Game.trackType[t]) {
                case 1:
                    // The delta is added to the layer's pixel position in fixed point and
                    // converted back with toInt for setLayerPos. The camera is then re-read from
                    // the layer.
                    Game.camera.posX = (Animation.layerInfo[1][12] << GameFlags.scaleShift) + Game.trackOffsetX[t];
                    Game.camera.posY = (Animation.getLayerY(1) << GameFlags.scaleShift) + Game.trackCounter[t];
                    Animation.setLayerPos(1, MathUtil.toInt(Game.camera.posX), MathUtil.toInt(Game.camera.posY));
                    Game.camera.posX = Animation.layerInfo[1][12] << GameFlags.scaleShift;
                    Game.camera.posY = Animation.getLayerY(1) << GameFlags.scaleShift;
                    GameCanvas.updateActors();
                    Game.cameraReset = true;
                    break;
                case 2:
                    Game.objects[t].posX += Game.trackOffsetX[t];
                    Game.objects[t].posY += Game.trackCounter[t];
                    // Objects refresh their screen position each step; altObjects are moved
                    // without this call.
                    Game.objects[t].updateScreenPos();
                    break;
                case 3:
                    Game.altObjects[t].posX += Game.trackOffsetX[t];
                    Game.altObjects[t].posY += Game.trackCounter[t];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

}
