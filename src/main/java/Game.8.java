/**
 * stateCodes and iconIds are parallel tables. Each iconIds entry is the stateCodes entry at the
 * same index plus 130, e.g. 7 → 137, so reordering one table means reordering the other.
 */
public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable
{

    private static int[] savedIndices = new int[11];

    public static final int[] stateCodes=new int[]
    {
        0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18
    };

    private static int[] iconIds=new int[]
    {
        130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148
    };

    private static int[] valueTable;
    private static String pendingText;


    private static int   cinematicCount2;
    private static boolean[] cinematicActive;
    private static byte[]    trackFlags;       // bit1 = loop
    public static int    nextScreen;
    public static int    loadingTarget;
    private static int[] cinematicIdsA;
    private static int[] cinematicIdsB;
    private static int[] cinematicIdsC;
    private static int   currentTrackCount;
    private static int   currentTrackStart;
    private static int   savedState;

    private static GameCanvas cinematicTarget;
    static         int   delayTimer;
    static         int   resetTimer;
    private static int   pendingAchIdE;
    private static int   pendingAchIdF;
    private static int   conditionVarB;
    private static int   bannerTimer;
    private static boolean panelOpen;

    private static boolean cinematicLoading;
    public static int      battleZoneId;
    private static boolean flagT;
    private static boolean fastMode;

    public static boolean bossAlive;
    private static boolean forceLoad;

    public static Sprite[] fonts;
    private static Animation     dialog;
    public static boolean        toggleA;
    public static boolean        hasPartnerSet;
    public static boolean        toggleC;
    public static boolean        bottomBarVisible;
    public static boolean        hasWaypoints;
    public static boolean        flagP;
    public static GameCanvas focusActor;

    private static int delayTimer2;
    public static int      bestCount;
    public static int      bonusB;
    public static int      bonusC;
    public static int      actorArgA;
    public static int      actorArgB;
    private static int   countdownValue;
    public static int      bColorR;
    public static int      bColorG;
    public static int      bColorB;
    private static int   unlockMask;
    private static int   accumA;
    public static GameCanvas targetActor;
    private static boolean flagAb;
    private static int[] transitionTable;

    static         boolean flagQ;
    static         int     rightLimit;
    static         int     leftLimit;
    public static int      cameraMode;
    private static boolean cameraReset;
    public static int      currentLevel;
    public static GameCanvas camera;
    public static GameCanvas focusActor2;
    public static int      screenWidth2;
    public static int      screenHeight2;
    public static byte[]   configData;

    private static boolean conditionResult;
    private static boolean conditionMode;
    private static int     conditionValue1;
    private static int     conditionValue2;
    private static Animation overlaySprite;
    private static int            hudIndexA;
    private static int            hudIndexB;
    public static String          cinematicName;
    private static short[]                shortBuffer;
    public static short[]                 creditsLineWidths;
    public static int             cinematicTrack;
    private static int               dialogStep;
    private static int               pendingAction;
    private static int               pendingValue;
    private static int               transitionLength;
    private static int               transitionArg;
    static         long              elapsedMillis;
    static         long              timeB;
    public static  Animation         effectSprite;
    public static int                pendingFlags;
    public static boolean            cinematicRunning;
    public static boolean            cinematicFlag;
    private static int               qteHoldTime;

    // =========================================================================
    //  CINEMATIC TRACKS
    // =========================================================================


    private static boolean areCinematicsFinished()
    {
        // The finished flags are combined with &= rather than &&, so every foreground track is
        // still updated after one reports it is unfinished.
        boolean finished = true;
        // Cleared before the pass, so actors are updated below only when no track update in this
        // pass raised cameraReset.
        cameraReset = false;

        for (int i = 0; i < currentTrackCount; i++)
        {
            // Foreground tracks occupy the contiguous slot range currentTrackStart ..
            // currentTrackStart + currentTrackCount - 1. With no tracks, the result stays true.
            finished &= updateTrack(currentTrackStart + i);
        }
        if (!cameraReset)
        {
            GameCanvas.updateActors();
        }
        return finished;
    }

    /**
     * Advances every active track outside the foreground range. A finished track restarts when
     * trackFlags bit value 2 is set and is stopped otherwise.
     */
    private static void stopBackgroundCinematics()
    {
        for (int i = 0; i < cinematicCount2; i++)
        {
            if (!cinematicActive[i])
            {
                continue;
            }
            // Foreground slots are skipped because areCinematicsFinished already advances them.
            // With start 3 and count 2, slots 3 and 4 are left alone here.
            if (i >= currentTrackStart && i < currentTrackStart + currentTrackCount)
            {
                continue;
            }

            boolean done = updateTrack(i);
            if (!done)
            {
                continue;
            }

            if ((trackFlags[i] & 2) != 0)
            {
                startTrack(i, true);
            }
            else
            {
                stopTrack(i);
                StringBuffer sb = new StringBuffer();
                sb.append("Background Cinematic ");
                sb.append(i);
                sb.append(" Stopped");
            }
        }
    }

    // =========================================================================
    //  COMMAND EXECUTION
    // =========================================================================


    // Executes one script command: the opcode picks the action, p0..p3 are its arguments.
    static void runCommand(int opcode, int p0, int p1, int p2, int p3)
    {
        // Only cases 133 and 140 use this as scratch for the new toggle value.
        boolean value = false;
        // Opcodes with no case here do nothing.
        switch (opcode)
        {
            // These opcodes are forwarded with the opcode itself as the second argument. p1 to p3
            // are not passed on.
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                handleActorCommand(p0, opcode, -1, -1);
                break;

            case 100:
                // Cleared for every form value, including ones that start nothing below.
                flagQ = false;
                // p0 selects the form: 0 regular, 1 play-once background, 2 looping background,
                // 1000 and up skippable. Values 3 to 999 and negatives start nothing.
                if (p0 ==  0)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Start a Regular Cinematic form with cinematic Id = ");
                    sb.append(p1);
                    startCinematic(p1, false);
                    return;
                }
                if (p0 ==  1)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Start a play once Background Cinematic form with cinematic Id = ");
                    sb.append(p1);
                    startBackgroundCinematic(p1, false);
                    return;
                }
                if (p0 ==  2)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Start a loop Background Cinematic form with cinematic Id = ");
                    sb.append(p1);
                    startBackgroundCinematic(p1, true);
                    return;

                }
                if (p0 >= 1000)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Start a Regular Skippable Cinematic form with cinematic Id = ");
                    sb.append(p1);
                    // For the skippable form, the part of p0 above 1000 is dropped and the
                    // remainder kept, e.g. 1005 stores savedState 5.
                    savedState = p0 % 1000;
                    startCinematic(p1, true);
                    return;
                }
                break;

            case 101:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Hey Stop Cinematic ID ");
                sb.append(p0);
                sb.append(" cmd ");
                sb.append(p1);
                applyCinematicMode(p0, p1);

                return;
            }


            case 102:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Stop Cinematic when its finished running ID ");
                sb.append(p0);
                clearLooping(p0);
                return;
            }

            case 103:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("INIT CONDITION MODE ");
                sb.append(p0);
                // Mode 0 begins an AND chain, so the result starts true and any failed comparison
                // clears it. Mode 1 begins an OR chain, so it starts false and any passing
                // comparison sets it. Other values leave both unchanged.
                switch (p0)
                {
                    case 0:
                        conditionResult = true;
                        conditionMode = false;
                        return;
                    case 1:
                        conditionResult = false;
                        conditionMode = true;
                        break;
                }
                return;
            }

            case 104:
                // The p0 < 2 test also takes negative values, which are stored literally as the
                // operand.
                if (p0 < 2)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set false/true Condition Value 1 = ");
                    sb.append(p0);
                    conditionValue1 = p0;
                    return;

                }
                if (p0 == 2)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set variable Condition Value 1 = ");
                    sb.append(p1);
                    conditionValue1 = p1;
                    return;
                }
                // Copies the current condition result into the operand as 1 or 0, so an earlier
                // chain's outcome can feed a new comparison.
                if (p0 == 3)
                {
                    if (conditionResult)
                    {
                        conditionValue1 = 1;
                        return;
                    }
                    conditionValue1 = 0;
                    return;
                }
                // Reads the save byte at index p1, which must lie within configData.
                if (p0 == 4)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append(p1);
                    sb.append(" Set data Condition Value 1 = ");
                    sb.append(configData[p1]);
                    conditionValue1 = configData[p1];
                    return;
                }
                if (p0 == 5)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set temp Condition Value 1 = ");
                    sb.append(((int[]) null)[p1]);
                    conditionValue1 = ((int[]) null)[p1];
                    return;
                }
                // Sources above 5 are ignored and leave conditionValue1 unchanged.
                if (p0 > 5)
                {
                    return;
                }
                break;

            case 105:
                // Same operand sources as command 104, but they fill conditionValue2.
                if (p0 < 2)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set false/true Condition Value 2 = ");
                    sb.append(p0);
                    conditionValue2 = p0;
                    return;

                }
                if (p0 == 2)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set variable Condition Value 2 = ");
                    sb.append(p1);
                    conditionValue2 = p1;
                    return;
                }
                if (p0 == 3)
                {
                    if (conditionResult)
                    {
                        conditionValue2 = 1;
                        return;
                    }
                    conditionValue2 = 0;
                    return;
                }
                if (p0 == 4)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set data Condition Value 2 = ");
                    sb.append(configData[p1]);
                    conditionValue2 = configData[p1];
                    return;
                }
                if (p0 == 5)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set temp Condition Value 2 = ");
                    sb.append(((int[]) null)[p1]);
                    conditionValue2 = ((int[]) null)[p1];
                    return;
                }
                if (p0 > 5)
                {
                    return;
                }
                break;

            case 106:
            {
                // p0 picks the comparison: 0 ==, 1 !=, 2 <, 3 >, 4 >=, 5 <= of value1 against
                // value2. Unknown operators leave conditionResult unchanged.
                switch (p0)
                {
                    case 0:
                        // In OR mode a passing comparison sets the result and a failing one leaves
                        // it as it was. In AND mode the result stays true only if it already was
                        // and this comparison passes.
                        if (conditionMode)
                        {
                            if (conditionValue1 == conditionValue2)
                            {
                                conditionResult = true;
                            }
                            break;
                        }
                        if (conditionValue1 == conditionValue2 && conditionResult)
                        {
                            conditionResult = true;
                            break;

                        }
                        conditionResult = false;
                        break;

                    case 1:
                        if (conditionMode)
                        {
                            if (conditionValue1 != conditionValue2)
                            {
                                conditionResult = true;
                            }
                            break;
                        }
                        if (conditionValue1 != conditionValue2 && conditionResult)
                        {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;

                    case 2:
                        if (conditionMode)
                        {
                            if (conditionValue1 < conditionValue2)
                            {
                                conditionResult = true;
                            }
                            break;
                        }
                        if (conditionValue1 < conditionValue2 && conditionResult)
                        {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;

                    case 3:
                        if (conditionMode)
                        {
                            if (conditionValue1 > conditionValue2)
                            {
                                conditionResult = true;
                            }
                            break;
                        }
                        if (conditionValue1 > conditionValue2 && conditionResult)
                        {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;
                    case 4:
                        if (conditionMode)
                        {
                            if (conditionValue1 >= conditionValue2)
                            {
                                conditionResult = true;
                            }
                            break;
                        }
                        if (conditionValue1 >= conditionValue2 && conditionResult)
                        {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;
                    case 5:
                        if (conditionMode)
                        {
                            if (conditionValue1 <= conditionValue2)
                            {
                                conditionResult = true;
                            }
                            break;
                        }
                        if (conditionValue1 <= conditionValue2 && conditionResult)
                        {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;
                    default:
                        break;
                }
                StringBuffer sb = new StringBuffer();
                sb.append("New Condition Result = ");
                sb.append(conditionResult);
                return;
            }

            // Same forms as command 100, but applied only while conditionResult is true. Unlike
            // 100, it does not clear flagQ.
            case 107:
                if (conditionResult)
                {
                    if (p0 == 0)
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Conditions Regular Cinematic Id = ");
                        sb.append(p1);
                        startCinematic(p1, false);
                        return;
                    }
                    if (p0 == 1)
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Conditions play once Background Cinematic Id = ");
                        sb.append(p1);
                        startBackgroundCinematic(p1, false);
                        return;
                    }
                    if (p0 == 2)
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Conditions loop Background Cinematic Id = ");
                        sb.append(p1);
                        startBackgroundCinematic(p1, true);
                        return;
                    }
                    if (p0 >= 1000)
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ");
                        sb.append(p1);
                        savedState = p0 % 1000;
                        startCinematic(p1, true);
                        return;
                    }

                }
                break;
            // Runs a nested command when the result is true. The arguments shift down one place,
            // so p0 becomes the opcode and p1 to p3 become its first three arguments, and the
            // fourth is -1.
            case 108:
                if (conditionResult)
                {
                    runCommand(p0, p1, p2, p3, -1);
                    return;
                }
                break;
            // Inverse of 107: starts the cinematic only while conditionResult is false.
            case 109:
                if (conditionResult)
                {
                    break;
                }
                if (p0 == 0)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Conditions Regular Cinematic Id = ");
                    sb.append(p1);
                    startCinematic(p1, false);
                    return;
                }
                if (p0 == 1)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Conditions play once Background Cinematic Id = ");
                    sb.append(p1);
                    startBackgroundCinematic(p1, false);
                    return;
                }
                if (p0 == 2)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Conditions loop Background Cinematic Id = ");
                    sb.append(p1);
                    startBackgroundCinematic(p1, true);
                    return;
                }
                if (p0 >= 1000)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Conditions  Regular Skippable Cinematic form with cinematic Id = ");
                    sb.append(p1);
                    savedState = p0 % 1000;
                    startCinematic(p1, true);
                    return;
                }
                break;
            // Inverse of 108: runs the nested command only while conditionResult is false.
            case 110:
                if (conditionResult)
                {
                    break;
                }
                runCommand(p0, p1, p2, p3, -1);
                return;
            case 111:
                // Both flags are cleared before the branches, so a missing actor still leaves them
                // false.
                flagAb = false;
                cinematicLoading = false;
                // A positive p1 attaches text to that actor. Otherwise the text is laid out on the
                // shared overlay. In both cases the text id is 407 + p0 % 1000, e.g. p0 16018 →
                // 425.
                if (p1 > 0)
                {
                    if (GameCanvas.findSpriteById(p1) == null)
                    {
                        // This return also skips setCurrentMode(1) below.
                        return;
                    }
                    // With p2 == 0, every actor in list 1 has its text cleared (argA -1, argB 0)
                    // before this actor's is set, so only one actor carries text.
                    if (p2 == 0)
                    {
                        flagAb = true;
                        for (GameCanvas act = GameCanvas.actorLists[1]; act != null; act = act.next)
                        {
                            act.actorArgA =  - 1;
                            act.actorArgB = 0;
                        }
                    }
                    GameCanvas actor = GameCanvas.findSpriteById(p1);
                    actor.actorArgA = 407 + p0 % 1000;
                    actor.actorArgB = p2;
                    countdownValue = actor.spriteId;
                }
                else
                {
                    countdownValue = 0;
                    StringBuffer sb = new StringBuffer();
                    sb.append("param2 = ");
                    sb.append(p0);
                    sb.append(" ");
                    sb.append(currentLevel);
                    cinematicName = MathUtil.getText(407 + p0 % 1000);
                    cinematicTrack = 3;
                    // The text is wrapped with font 3 at width 175. shortBuffer[0] is then read as
                    // the first line's end index.
                    creditsLineWidths = fonts[cinematicTrack].getLineBreaks(cinematicName, 175);
                    splitLines(cinematicName, creditsLineWidths, shortBuffer, cinematicTrack);
                    hudIndexB = shortBuffer[0];
                    hudIndexA = 0;
                    dialogStep = 1;
                    overlaySprite.setAnimation(12, 1);
                    // Only these two text ids on the level at stateCodes[11] set cinematicLoading.
                    if (currentLevel == stateCodes[11] && (p0 == 16018 || p0 == 16019))
                    {
                        cinematicLoading = true;
                    }
                }
                setCurrentMode(1);
                return;
            case 112:
                // Writes into save byte p2. Sources match commands 104/105, but source 3 stores
                // the condition result as 1 or 0. Values are cast to byte, so 300 is stored as 44.
                if (p0 < 2)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set false/true RMS Value  = ");
                    sb.append(p0);
                    configData[p2] = (byte) p0;
                }
                else
                {
                    if (p0 == 2)

                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Set variable RMS");
                        sb.append(p2);
                        sb.append("Value  = ");
                        sb.append(p1);
                        configData[p2] = (byte) p1;
                    }
                    else
                    {
                        if (p0 == 3)

                        {
                            if (conditionResult)
                            {
                                configData[p2] = 1;
                            }
                            else
                            {
                                configData[p2] = 0;
                            }
                        }
                        else
                        {
                            if (p0 == 4)
                            {
                                StringBuffer sb = new StringBuffer();
                                sb.append("Set RMS data RMS Value = ");
                                sb.append(configData[p1]);
                                configData[p2] = configData[p1];
                            }
                            else
                            {
                                if (p0 == 5)
                                {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("Set RMS data temp value = ");
                                    sb.append(((int[]) null)[p1]);
                                    configData[p2] = (byte) ((int[]) null)[p1];
                                }
                            }
                        }
                    }
                }
                // Writing index 19 can also advance the saved furthest level in byte 9. It moves
                // only forward and only for level indices below 11, and a change triggers a save.
                if (p2 == 19 && indexOfId((int) configData[p2]) > (int) configData[9] && indexOfId((int) configData[p2]) < 11)
                {
                    configData[9] = (byte) indexOfId((int) configData[p2]);
                    writeSave();
                    return;

                }
                break;

            case 113:

                // The lookup is repeated below, so p0 must resolve on both calls.
                if (GameCanvas.findSpriteById(p0) == null)
                {
                    return;
                }
                GameCanvas actor2 = GameCanvas.findSpriteById(p0);
                if (actor2 != null)
                {
                    int x = MathUtil.fromFixed(actor2.posX);
                    int y = MathUtil.fromFixed(actor2.posY);
                    // Centres layer 1 on the actor by subtracting half the screen size from its
                    // pixel position.
                    Animation.setLayerPosition(1, x - screenWidth2 / 2, y - screenHeight2 / 2);
                    // The camera takes the layer's position as read back after setting it, not the
                    // computed value. It is shifted back into fixed point.
                    int sx = Animation.layers[1][12];
                    camera.posX = sx << GameFlags.scaleShift;
                    int sy = Animation.getLayerY(1);
                    camera.posY = sy << GameFlags.scaleShift;
                    cinematicTarget = null;
                    return;
                }
                break;

            case 114:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Load next level called ");
                sb.append(p0);


                sb = new StringBuffer();
                sb.append(" GetLevelIndex(param2) : ");
                sb.append(indexOfId(p0));
                sb.append(" gameRMSData[RMS.LAST_LEVEL] ");
                sb.append(configData[9]);
                sb.append(" gameMissionMode : ");
                sb.append(fastMode);
                // Progress is saved only outside fastMode, and only for a level index past the
                // saved one and below 11, or index 13. Index 13 saves the battle count to byte 36
                // but never overwrites byte 9.
                if ((indexOfId(p0) > configData[9] && indexOfId(p0) < 11 || indexOfId(p0) == 13) &&  !fastMode)
                {
                    if (indexOfId(p0) != 13)
                    {
                        configData[9] = (byte) indexOfId(p0);
                    }
                    configData[36] = (byte) GameCanvas.battleCount;
                    sb = new StringBuffer();
                    sb.append("TRACE SET SPIDEY LIVES ");
                    sb.append(GameCanvas.battleCount);
                    sb = new StringBuffer();
                    sb.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ");
                    sb.append(configData[9]);
                    writeSave();
                }
                sb = new StringBuffer();
                sb.append("tutorial from extras: ");
                sb.append(forceLoad);
                sb.append("  cActor.fromExtras: ");
                sb.append(GameCanvas.fireReleased);
                // On the level at stateCodes[15], a time counts as a new best only if no best is
                // recorded yet (0) or it is smaller, and only if the player is still alive. The
                // same level is then reloaded with p1 1.
                if (currentLevel == stateCodes[15])
                {
                    if ((bestCount == 0 || GameCanvas.elapsedTime < bestCount) && focusActor2.health > 0)
                    {
                        bestCount = GameCanvas.elapsedTime;
                        writeSave();
                    }
                    p1 = 1;
                    p0 = currentLevel;
                    GameCanvas.fireReleased = true;
                }
                if (p0 ==  51)
                {
                    accumA = bonusB;
                    writeSave();
                    savedIndices[0] = 0;
                    nextScreen = 2;
                    loadingTarget = 6;
                    setScreenMode(4);
                    dialog.setAnimation(10, 1);
                    return;
                }
                else
                {
                    // Precedence groups this as (p0 != 50 && !fastMode && !forceLoad) ||
                    // fireReleased. Setting fireReleased above therefore always takes the
                    // level-load path.
                    if (p0 != 50 && ! fastMode && ! forceLoad || GameCanvas.fireReleased)
                    {
                        // p1 selects how the level loads: -1 is mode 19 without the panel, 1 is
                        // mode 19 with the panel, and 0 is mode 4. Any other p1 falls through to
                        // break without changing currentLevel.
                        if (p1 ==  -1)
                        {
                            currentLevel = p0;
                            loadingTarget = 14;
                            nextScreen = 3;
                            setScreenMode(19);
                            panelOpen = false;
                            return;
                        }
                        if (p1 ==  1)
                        {
                            panelOpen = true;
                            currentLevel = p0;
                            loadingTarget = 14;
                            nextScreen = 3;
                            setScreenMode(19);
                            return;
                        }
                        if (p1 ==  0)
                        {
                            currentLevel = p0;
                            loadingTarget = 14;
                            nextScreen = 3;
                            setScreenMode(4);
                            return;
                        }
                    }
                    else
                    {
                        // forceLoad lasts for one load only. In fastMode the bonus is banked
                        // unless the game is over.
                        forceLoad = false;
                        if (fastMode &&  ! GameCanvas.gameOver)
                        {
                            accumA = bonusB;
                            writeSave();
                        }
                        savedIndices[0] = 0;
                        nextScreen = 2;
                        loadingTarget = 6;
                        setScreenMode(4);
                        dialog.setAnimation(10, 1);
                        loadingTarget = 6;
                        return;
                    }
                }
                break;
            }

            case 116:
                // p0 indexes transitionTable and must lie within it.
                playSound(transitionTable[p0], false);
                return;

            case 118:

                if (GameCanvas.findSpriteById(p1) == null)
                {
                    return;
                }
                GameCanvas actor3 = GameCanvas.findSpriteById(p1);
                // Sets the same text id as command 111 (407 + p0 % 1000) but does not clear other
                // actors or change mode.
                actor3.actorArgA = 407 + p0 % 1000;
                actor3.actorArgB = p2;
                return;

            case 119:
                if (p0 < 2)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set false/true TEMP Value  = ");
                    sb.append(p0);
                    ((int[]) null)[p2] = (byte) p0;
                    return;
                }
                if (p0 == 2)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set variable TEMP");
                    sb.append(p2);
                    sb.append("Value  = ");
                    sb.append(p1);
                    ((int[]) null)[p2] = (byte) p1;
                    return;

                }
                if (p0 == 3)
                {
                    if (conditionResult)
                    {
                        ((int[]) null)[p2] = 1;
                        return;
                    }
                    ((int[]) null)[p2] = 0;
                    return;
                }
                if (p0 == 4)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set TEMP data TEMP Value = ");
                    sb.append(((int[]) null)[p1]);
                    ((int[]) null)[p2] = (byte) ((int[]) null)[p1];
                    return;
                }
                if (p0 == 5)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Set TEMP data temp value = ");
                    sb.append(((int[]) null)[p1]);
                    ((int[]) null)[p2] = (byte) ((int[]) null)[p1];
                    return;
                }
                break;

            case 120:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Remove battlezone ");
                sb.append(battleZoneId);
                // Battle zones live in bucket 4. Both -1 and 65535 in stats[0] mean the zone
                // starts no cinematic. Otherwise stats[1] is the form and stats[0] the id passed
                // to command 100.
                GameCanvas ex = GameCanvas.findInBucket(battleZoneId, 4);
                if (ex != null)
                {
                    if (ex.stats[0] != -1 && ex.stats[0] != 65535)
                    {
                        runCommand(100, ex.stats[1], ex.stats[0],  - 1,  - 1);
                    }
                    ex.unlink();
                }
                // The zone id and timer are reset even when no zone was found.
                battleZoneId = -1;
                GameCanvas.battlezoneTimer = 0;
                return;
            }

            case 121:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("CALLING TRANSITION IN/OUT ? ");
                sb.append(p0);
                sb = new StringBuffer();
                sb.append("CALLING TRANSITION EFFECT ");
                sb.append(p1);
                // p0 is the direction (0 in, 1 out, 2 in/out). p1 picks the effect, and p2 is used
                // only by in/out. Effect 0 sets only pendingAction. Effect 8 sets pendingValue but
                // leaves transitionLength at its previous value.
                switch (p0)
                {
                    case 0:
                        switch (p1)
                        {
                            case 0:
                                pendingAction = 0;
                                return;
                            case 1:
                                pendingAction = 3;
                                pendingValue = 10;
                                transitionLength = 10;
                                return;
                            case 2:
                                pendingAction = 5;
                                pendingValue = 4;
                                transitionLength = 4;
                                return;
                            case 3:
                                pendingAction = 9;
                                pendingValue = 5;
                                transitionLength = 5;
                                return;
                            case 4:
                                pendingAction = 5;
                                pendingValue = 5;
                                transitionLength = 5;
                                return;
                            case 5:
                                pendingAction = 15;
                                pendingValue = 4;
                                transitionLength = 5;
                                return;
                            case 6:
                                pendingAction = 17;
                                pendingValue = 4;
                                transitionLength = 5;
                                return;
                            case 7:
                                pendingAction = 19;
                                pendingValue = 4;
                                transitionLength = 5;
                                return;
                            case 8:
                                pendingAction = 21;
                                pendingValue = 4;
                                return;
                            case 9:
                                pendingAction = 23;
                                pendingValue = 6;
                                transitionLength = 6;
                                return;
                            // Unknown effects return without touching any pending transition
                            // state.
                            default:
                                sb = new StringBuffer();
                                sb.append("INVALID EFFECT # SPECIFIED FOR TRANSITION IN ");
                                sb.append(p2);
                                return;
                        }
                    case 1:
                        switch (p1)
                        {
                            case 0:
                                pendingAction = 1;
                                return;
                            case 1:
                                pendingAction = 4;
                                pendingValue = 10;
                                transitionLength = 10;
                                return;
                            case 2:
                                pendingAction = 6;
                                pendingValue = 4;
                                transitionLength = 4;
                                return;
                            case 3:
                                pendingAction = 10;
                                pendingValue = 5;
                                transitionLength = 5;
                                return;
                            case 4:
                                pendingAction = 13;
                                pendingValue = 5;
                                transitionLength = 5;
                                return;
                            case 5:
                                pendingAction = 16;
                                pendingValue = 4;
                                transitionLength = 5;
                                return;
                            case 6:
                                pendingAction = 18;
                                pendingValue = 4;
                                transitionLength = 5;
                                return;
                            case 7:
                                pendingAction = 20;
                                pendingValue = 4;
                                transitionLength = 5;
                                return;
                            case 8:
                                pendingAction = 22;
                                pendingValue = 4;
                                return;
                            case 9:
                                pendingAction = 24;
                                pendingValue = 6;
                                transitionLength = 6;
                                return;
                            default:
                                sb = new StringBuffer();
                                sb.append("INVALID EFFECT # SPECIFIED FOR TRANSITION OUT ");
                                sb.append(p2);
                                return;
                        }
                    case 2:
                        pendingAction = 11;
                        pendingValue = 10;
                        transitionLength = 10;
                        transitionArg = p2;
                        return;
                    default:
                        sb = new StringBuffer();
                        sb.append("MUST BE IN (0), OUT (1) or IN/OUT (for transition IN/OUT ");
                        sb.append(p0);
                        return;
                }
            }


            case 122:
                // Script coordinates are whole pixels and are shifted into fixed point here.
                GameCanvas.spawnEffect(p0, p1 << GameFlags.scaleShift, p2 << GameFlags.scaleShift);
                break;

            case 123:
                playSound(12, false);
                GameCanvas.attackTimer = p0;
                break;

            case 124:
                if (GameCanvas.findSpriteById(p0) == null)
                {
                    return;
                }
                GameCanvas.findSpriteById(p0).setAnimState(1);
                break;
            case 125:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Setting ground, ");
                sb.append(p0);
                sb.append(" ");
                sb.append(p1);
                if (GameCanvas.findSpriteById(p0) == null || GameCanvas.findSpriteById(p1) == null)
                {
                    return;
                }
                GameCanvas zone = GameCanvas.findSpriteById(p0);
                GameCanvas ground = GameCanvas.findSpriteById(p1);
                // A zone with no ground yet (groundId 0) treats the new ground as the old one, so
                // deltaY and the shift below are zero.
                GameCanvas oldGround;
                if (zone.groundId == 0)
                {
                    oldGround = ground;
                }
                else
                {
                    oldGround = GameCanvas.findSpriteById(zone.groundId);
                }
                // Keeps the zone's offset from the ground top (bounds[1]). With old top 100, new
                // top 140 and zone at 120: diff 20, newY 160, deltaY 40, diff2 40.
                int deltaY = ground.bounds[1] - oldGround.bounds[1];
                int diff = zone.posY - oldGround.bounds[1];
                int newY = ground.bounds[1] + diff;
                int diff2 = newY - zone.posY;
                zone.groundId = ground.spriteId;
                // For kind 5 in state 84, a negative diff2 is added to altitude and a non-negative
                // one replaces it. GameCanvas.current also gets diff2 added.
                if (zone.kind == 5 && zone.state == 84)
                {
                    sb = new StringBuffer();
                    sb.append(ground.spriteId);
                    sb.append(" Set Y = ");
                    sb.append(MathUtil.fromFixed(newY));
                    sb.append(" Height = ");
                    sb.append(MathUtil.fromFixed(diff2));
                    zone.posY += deltaY;
                    if (diff2 < 0)
                    {
                        zone.altitude += diff2;
                    }
                    else
                    {
                        zone.altitude = diff2;
                    }
                }
                else
                {
                    zone.posY += deltaY;
                    zone.altitude += deltaY;
                }
                if (zone.kind == 5 && zone.state == 84)
                {
                    GameCanvas.current.altitude += diff2;
                }
                sb = new StringBuffer();
                sb.append("Y = ");
                sb.append(MathUtil.fromFixed(zone.posY));
                sb.append("  Min : ");
                sb.append(MathUtil.fromFixed(ground.stats[1]));
                sb.append("  max: ");
                sb.append(MathUtil.fromFixed(ground.stats[2]));
                // The ground's stats[1] and stats[2] clamp posY from below and above. A value of 0
                // means that side has no bound.
                if (ground.stats[1] != 0 && zone.posY < ground.stats[1])
                {
                    sb = new StringBuffer();
                    sb.append("Spidermans Y is too low! (Y = ");
                    sb.append(zone.posY);
                    sb.append("   Min : ");
                    sb.append(ground.stats[1]);
                    zone.posY = ground.stats[1];
                }
                if (ground.stats[2] != 0 && zone.posY > ground.stats[2])
                {
                    sb = new StringBuffer();
                    sb.append("Spidermans Y is too high! (Y = ");
                    sb.append(zone.posY);
                    sb.append("   Max : ");
                    sb.append(ground.stats[2]);
                    zone.posY = ground.stats[2];
                }
                GameCanvas.bossActor = ground;
                break;
            }
            case 126:
            {
                GameCanvas spider = GameCanvas.findSpriteById(p0);
                // Only kind 4 actors take p1 into stats[13]. Other kinds ignore the command.
                if (spider.kind == 4)
                {
                    spider.stats[13] = p1;
                    return;
                }
                break;
            }
            case 127:
                // Only variants 0 to 9 are accepted. p1 == 1 selects the second animation set at
                // p0 + 21, e.g. p0 3 → 24, with a hold time of 250.
                if (p0 < 0 || p0 > 9)
                {
                    return;
                }
                cinematicRunning = true;
                cinematicFlag = false;
                pendingFlags = p0;
                effectSprite.setAnimation(p0 + ((p1 ==  1) ? 21 : 0),  - 1);
                // The player stays hidden until command 128 shows it again.
                focusActor2.hidden = true;
                if (p1 ==  1)
                {
                    qteHoldTime = 250;
                    break;
                }
                qteHoldTime = 0;
                break;
            case 128:
                focusActor2.hidden = false;
                cinematicRunning = false;
                if (cameraMode ==  2)
                {
                    endCinematic();
                    resetPlayerState();
                }
                // cinematicFlag chooses which of the two ids starts next: p0 when set, p1
                // otherwise. The flag is consumed.
                if (cinematicFlag)
                {
                    runCommand(100, 0, p0,  - 1,  - 1);
                    cinematicFlag = false;
                }
                else
                {
                    runCommand(100, 0, p1,  - 1,  - 1);
                }
                delayTimer = 1500;
                break;

            case 129:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Setting ground, ");
                sb.append(p0);
                if (GameCanvas.findSpriteById(p0) == null)
                {
                    return;
                }
                GameCanvas ground2 = GameCanvas.findSpriteById(p0);
                focusActor2.altitude = 0;
                GameCanvas.bossActor = ground2;
                focusActor2.groundId = ground2.spriteId;
                break;
            }
            case 130:
                toggleA =  ! toggleA;
                // Altitude is folded out of posY before aiming.
                focusActor2.posY -= focusActor2.altitude;
                focusActor2.aimAtTarget();
                GameCanvas.spawnCount = 2;
                if (isCheckpointLevel())
                {
                    // On checkpoint levels, toggling restarts the timer at 90 000 ms.
                    elapsedMillis = 90000L;
                    timeB = 0L;
                }
                break;

            case 131:
                hasPartnerSet =  ! hasPartnerSet;
                if (hasPartnerSet)
                {
                    focusActor2.setState(101);
                    break;
                }
                // Turning the partner off also drops the player to altitude 0 and anim state 0.
                focusActor2.altitude = 0;
                focusActor2.setAnimState(0);
                break;

            case 132:
                toggleC =  ! toggleC;
                // p1 == 1 forces the focus off regardless of the previous toggle state.
                if (p1 ==  1)
                {
                    toggleC = false;
                }
                if (toggleC)
                {
                    // focusActor is null when p0 names no actor.
                    focusActor = GameCanvas.findSpriteById(p0);

                    break;
                }
                focusActor = null;
                break;

            case 133:
                resetTimer = 3000;
                value =  !  bottomBarVisible;
                bottomBarVisible = value;
                // Hiding the bottom bar also clears summons. Showing it does not.
                if (value)
                {
                    break;
                }
                GameCanvas.clearSummons();
                break;

            case 134:
                bColorR = p0;
                bColorG = p1;
                bColorB = p2;
                if (bColorR > 255)
                {
                    bColorR = 255;
                }
                break;

            case 135:
                targetActor = GameCanvas.findSpriteById(p0);
                if (targetActor != null)
                {
                    setCurrentMode(5);
                }
                break;

            case 136:

                startShake();
                break;

            case 137:
                focusActor2.stopChasing();
                focusActor2.cancelAttack();
                // Damage is capped at health - 1 and marks the player defeated. With health 5 and
                // p0 9, 4 is applied.
                if (p0 >= focusActor2.health)
                {
                    p0 = focusActor2.health - 1;
                    GameCanvas.defeated = true;
                    // p1 1 skips recording the position and ground, and instead sets state 102
                    // with delay 200. p1 2 enrages. p1 4 uses takeHit in place of takeDamage.
                    if (p1 !=  1)
                    {
                        GameCanvas.leftBound = focusActor2.posX;
                        GameCanvas.blockCount = focusActor2.posY;
                        GameCanvas.lastTarget = GameCanvas.bossActor;
                    }
                }
                if (p1 ==  2)
                {
                    GameCanvas.enraged2 = true;
                }
                if (p1 ==  4)
                {
                    focusActor2.takeHit(p0, 0, 0, true);
                }
                else
                {
                    focusActor2.takeDamage(p0);
                }
                if (p1 ==  1)
                {
                    focusActor2.setState(102);
                    focusActor2.delay = 200;
                }
                focusActor2.aiTimer = 500;
                break;

            case 138:
                // The wave is spawned in the vertical band from 10 to screenHeight - 10.
                GameCanvas.spawnWave(p0, p1, p2, 10, MathUtil.screenHeight - 10);
                break;

            case 139:
            {
                // A request for the state already in effect returns early, so limits are only
                // reset on an actual change.
                if (p0 ==  0 && bossAlive || ! bossAlive && p0 ==  1)
                {
                    return;
                }
                if (p0 ==  0)
                {
                    bossAlive = true;
                }
                else
                {
                    if (p0 ==  1)
                    {
                        bossAlive = false;
                        StringBuffer sb = new StringBuffer();
                        sb.append("Setting rightX : ");
                        sb.append(MathUtil.fromFixed(rightLimit));
                        sb.append("  spideyX = ");
                        sb.append(MathUtil.fromFixed(focusActor2.posX));
                    }
                }
                leftLimit = 0;
                // Both transitions reset the limits: left becomes 0 and right becomes layer 1's
                // value times 16 in fixed point, e.g. 40 → 640 before the shift.
                int bgScreen = Animation.layers[1][2] << 4;
                rightLimit = bgScreen << GameFlags.scaleShift;
                break;

            }
            case 140:
                resetTimer = 3000;
                delayTimer2 = 3000;
                // Unlike 133, this sets the flag from p0 rather than toggling it. Clearing it
                // resets cooldowns.
                value = p0 ==  1;
                hasWaypoints = value;
                if (value)
                {
                    break;
                }
                GameCanvas.resetCooldowns();
                break;

            case 141:
                if (p0 ==  1)
                {
                    flagT = true;
                    break;
                }
                flagT = false;
                break;

            case 142:
            {
                GameCanvas enemy = GameCanvas.findSpriteById(p0);
                if (enemy != null)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("removing ");
                    sb.append(enemy);
                    enemy.kind =  - 1;
                }
                else
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Enemy : ");
                    sb.append(p0);
                    sb.append(" does not exist. But..at least the game didnt crash, right?");
                }
                break;

            }
            case 143:
                focusActor2.altitude = 0;
                break;

            case 144:
                flagP = true;
                break;

            case 145:

                // p0 0 hides both waypoints and the bottom bar without touching resetTimer. Any
                // other value only sets resetTimer.
                if (p0 ==  0)
                {
                    hasWaypoints = false;
                    bottomBarVisible = false;
                    break;
                }

                resetTimer = p0;
                break;

            case 146:
                break;

            case 147:
                // Each achievement id owns one bit of unlockMask. Here the bit must still be clear
                // and at least 15 items must be collected.
                if ((unlockMask & 1 << pendingAchIdF) == 0 && getCollectedCount() >= 15)
                {
                    unlockAchievement(pendingAchIdF, pendingAchIdF, findFreeSlot());
                }
                if (bonusC == 0 && actorArgA == 0 && actorArgB == 0 && (unlockMask & 1 << conditionVarB) == 0)
                {
                    unlockAchievement(conditionVarB, conditionVarB, findFreeSlot());
                    break;

                }
                break;


            case 148:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Disable/enable ground: param2: ");
                sb.append(p0);
                sb.append(" pram3:");
                sb.append(p1);
                GameCanvas ground = GameCanvas.findSpriteById(p0);
                if (ground != null && ground.kind ==  19)
                {
                    sb = new StringBuffer();
                    sb.append("ground : ");
                    sb.append(ground.spriteId);
                    sb.append(" disabled? ");
                    sb.append(p1 ==  0);
                    // Only kind 19 markers are affected. p1 0 disables the marker and any other
                    // value enables it.
                    ground.disabled = p1 ==  0;
                    break;

                }
                sb = new StringBuffer();
                sb.append("Bad parameter sent to change groundMarker! ");
                sb.append(p0);
                sb.append(" is null or not a ground marker object");
                break;

            }
            case 149:
                GameCanvas.bColorG =  MathUtil.speedSetting;
                // The speed setting is used only within 40..80. Anything outside falls back to 60.
                if (GameCanvas.bColorG < 40 || GameCanvas.bColorG > 80)
                {
                    GameCanvas.bColorG = 60;
                }
                GameCanvas.createFromData(new int[] { -11, 0, 0, 0});
                setCurrentMode(6);
                break;

            case 150:
                // Alias for command 114 with the same p0 and p1.
                runCommand(114, p0, p1,  - 1,  - 1);
                break;

            case 151:
            {
                GameCanvas rats = GameCanvas.findSpriteById(p0);
                // Only kind 8 actors start a wave.
                if (rats != null && rats.kind ==  8)
                {
                    rats.startWave();
                    break;
                }
                break;

            }
            case 152:
            {
                GameCanvas.bColorB++;
                StringBuffer sb = new StringBuffer();
                sb.append("Level = ");
                sb.append(GameCanvas.bColorB);
                unlockAchievement(pendingAchIdE, 0, findFreeSlot());
                break;
            }
            case 153:
                bannerTimer = p0;
                break;
            case 154:
                focusActor2.facing = p0;
                break;
            case 155:
            {
                GameCanvas shadow = GameCanvas.findSpriteById(p0);
                if (shadow == null)
                {
                    break;
                }
                // p1 0 sets active2 true, and any other value clears it.
                shadow.active2 = p1 ==  0;
                StringBuffer sb = new StringBuffer();
                sb.append("Hide Shadow = ");
                sb.append(shadow.active2);
                break;
            }
            case 156:
            {
                GameCanvas drone = GameCanvas.findSpriteById(p0);
                // Only a live kind 31 actor is sent to leave.
                if (drone == null || drone.kind !=  31 || drone.health <= 0)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Object ");
                    sb.append(p0);
                    sb.append(" is null or not a drone!");
                    break;
                }
                StringBuffer sb = new StringBuffer();
                sb.append("Setting ");
                sb.append(p0);
                sb.append(" to leave");
                drone.setAnimState(125);
                break;
            }
            case 157:
                if (p0 ==  1)
                {
                    GameCanvas.paused2 = true;
                    // maxLevelIndex is written only when pausing. Unpausing keeps the last value.
                    GameCanvas.maxLevelIndex = p1;
                    break;
                }
                GameCanvas.paused2 = false;
                break;
            case 158:
            {
                // Removes the bucket 4 entry for p0 without touching battleZoneId or the
                // battlezone timer, unlike command 120.
                if (GameCanvas.findInBucket(p0, 4) != null)
                {
                    GameCanvas.findInBucket(p0, 4).unlink();
                    break;
                }
                StringBuffer sb = new StringBuffer();
                sb.append(p0);
                sb.append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
                break;
            }
        }
    }
}
