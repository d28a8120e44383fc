import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import java.io.InputStream;

/**
 * All state here is static, so every reference to Game shares one copy. Because Game extends
 * MathUtil, the JVM initializes MathUtil before the static block below runs.
 */
public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable {
    private static int savedLevel;
    public static int activeIndex;
    private static int nextState;
    private static boolean stateChangePending;
    private static boolean stateEnterPending;
    public static int blinkPhase;
    private static int elapsedTicks;
    private static int loadPhase;
    private static int menuSubState;
    private static int progressTotal;       // steps of the loading bar
    public static int    nextScreen;
    public static int loadingTarget;
    private static boolean loadTargetPending;
    private static boolean loadDone;
	private static boolean loadScreenActive;
	private static boolean clearLoadScreen;
    static boolean dirty = false;
    private static String statusText = "";
    private static int pendingAction = -1;
    private static int pendingValue = -1;
    private static boolean lightningActive = false;
    /**
     * This holds a cursor per list id, written in phase 3 (ids 6, 8 and 9 here), so ids must stay
     * below 11.
     */
    private static int[] savedIndices = new int[11];
	private static int[] slotValues = new int[30];
    private static int cursor;
    private static int listOffset;
    private static int itemCount;
    private static int visibleRows;
    private static int listTop;
    private static int listBottom;
    private static int listStep;
    private static int menuTimer = 0;
    private static int menuFrame = 0;
    /**
     * The menu lists and label tables below hold plain int ids that are passed elsewhere
     * unchanged. Keep their order, because position in the array is what gets selected.
     */
    private static int[] mainMenuItems = {77, 33, 45, 333, 34, 38, 39, 41, 43};
    /**
     * stateList and menuIcons are parallel arrays of 17 entries. Each icon equals 130 plus the
     * state at the same index, for example state 7 maps to 137. Change both arrays together or
     * they fall out of step.
     */


    /**
     * indexOfId returns the position of an id here. Unknown ids give 0, the same position as id 0.
     */

    /**
     * Each iconIds entry is 130 plus the stateCodes entry at the same index, so the two arrays
     * must change together.
     */


    /**
     * stateCodes and iconIds are parallel tables. Each iconIds entry is the stateCodes entry at the
     * same index plus 130, e.g. 7 → 137, so reordering one table means reordering the other.
     */
    /**
     * iconIds[i] is always stateCodes[i] + 130. Both tables must stay the same length and in the
     * same order.
     */
    public static final int stateCodes[] = {
            0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18
        };
    /**
     * Runs parallel to stateCodes: iconIds[i] is always stateCodes[i] + 130, so stateCodes[4],
     * which is 7, pairs with 137.
     */

    /**
     * Each entry is 130 plus the stateCodes entry at the same index (130+2=132, 130+7=137), so
     * edit both tables together and keep their lengths equal.
     */
    private static int[] iconIds = {130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};
	private static int[] pauseMenuItems = {
		78, 14, 39, 31, 43
	};
	private static int[] appearanceItems;
	private static int[] onOffItems;
	private static int[] optionsItems;
	private static int[] optionsItemsNoReset;

  // 每个成就对应的文字ID

    private static int[] achievementNameIds;
	private static int[] achievementDetailIds;
	private static int[] extrasDescriptionIds;
	private static int[] extrasMenuItems;
    public static final int[] flagIcons;
	private static int[] buttonWidths;
	private static int[] buttonHeights;
    private static boolean dialogOpen;
    private static boolean busy = false;
    private static boolean promptAnswered;
    private static int menuIndex;
    private static int promptTextId;
    private static String dialogText;
    private static int promptChoice;
    private static boolean allowSpecialKey;
    private static int lineHeight;
    private static int defaultOption;
    private static int[] fillBuffer;
	private static boolean freshStart;
    private static boolean soundToggle;
    private static int transitionLength;
    private static int transitionArg;
    private static short[] cinematicIds;
    private static byte[] trackCounts;
    private static int cinematicCount;
    private static short[] trackOffsets;
    private static byte[] cinematicData;
    private static boolean[] trackActive;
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
     * Per-step deltas in fixed point: trackDeltaX holds X and trackDeltaY holds Y. They are set
     * when a keyframe starts a move and cleared at every keyframe.
     */
    private static int[] trackDeltaX;
    private static int[] trackDeltaY;

    /**
     * Indexed by the same track number t as the per-track arrays.
     */
    private static GameCanvas[] objects;
    private static GameCanvas[] altObjects;
    private static int currentTrackCount;
    private static int currentTrackStart;
	private static boolean cinematicSkippable;
    private static int skipCinematicId;

  // 用于摄像机跟随角色
  static GameCanvas cameraTarget;
    public static GameCanvas targetActor;
    static int delayTimer;
    static int resetTimer;
    private static int targetX;
    private static int targetY;
    static int targetTimer;
    private static boolean targetLocked;
    static boolean cameraActive;
    private static int offsetA;
    private static int offsetB;
    private static int levelOffset;
    private static int[] killThresholds;
    private static int[] comboThresholds;
    private static int[] scoreThresholds;
    private static int killTarget;
    private static int achievementIdA;
    private static int achievementIdB;
    private static int scoreAttackNotice;
    private static int timeTrialNotice;
    private static int levelUpNotice;
    private static int achievementBase;
    private static int comboBase;
    private static int comicsAchievement;
    private static int noUpgradesAchievement;
    private static int maxPowerAchievement;
    private static int maxHealthAchievement;
    private static int maxSpecialAchievement;
    private static int firstAchievementId;
    private static int levelKillsAchievement;
    public static int bitIndex;
    private static int scoreBase;
    private static int achievementCount;
    public static int lastKey;
    private static String[] achievementTitles;
    private static String[] achievementDetails;
    private static int[] achievementTypes;
    private static int[] achievementParams;
    private static int[] achievementTimers;
    private static int[] achievementStates;
    private static int[] achievementAnimX;
    private static int[] achievementAnimY;
    private static int[] achievementStartX;
    private static int[] achievementOffsets;
    private static int[] achievementEndX;
    private static int[] achievementBaseY;
    private static int rainMaxX;
    private static int rainMaxY;
    private static int[] rainX;
    private static int[] rainY;
    private static int[] rainSpeed;
    private static int[] panelColors;
    private static int[] lightningColors;
    private static boolean overlayShown;
    private static int lastFacing;
    private static int unlockMask;
    private static int dataVersion;
	private static int[][] lightningTiles;
    private static boolean cheatAHit;
    private static int cheatAIndex;
    private static int[] cheatCodeA;
    public static boolean cheatUnlocked;
    private static int cheatBIndex;
    private static int[] cheatCodeB;
    private static int cheatCIndex;
    private static int[] cheatCodeC;
    private static int cheatDIndex;
    private static int[] cheatCodeD;
    private static int cheatEIndex;
    private static int[] cheatCodeE;
    private static int cheatFIndex;
    private static int[] cheatCodeF;
    private static Image splashLogo;
    private static Image quitImage;
    private static boolean musicPlaying;
    private static int splashFrame;
    private static int splashDuration;
    private static int creditsFrames;
    private static Sprite splashSprite;
    private static Player musicPlayer;
    static boolean drawing;
    static boolean textStripped;
    private static int bannerFrames;
    private static int levelIndex;
    private static int bannerTimer;
	private static boolean pauseTriggered;
    private static boolean panelOpen;
    private static boolean helpFromMainMenu;
    public static boolean confirmFlag;
    private static boolean allowBack;
    private static byte saveFlags;
    private static boolean centredDialog;
    private static Image fadeTop;
    private static Image fadeBottom;
    public static boolean resourcesLoaded;
    private static String loadingText;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    public static int battleZoneId;
    public static int scoreB;
    private static boolean needsRedraw;
    public static int toggleStep;
    private static boolean fastMode;
    public static boolean bossAlive;
    public static int messageTimer;
    private static boolean blinkOn;
    private static boolean loadFinished;
    /**
     * Set whenever a command or the easing moves the camera layer.
     */
    private static boolean cameraReset;
    private static int blinkTimer;
    private static boolean hintShown;
    public static boolean cameraFollow;
    private static int cinematicTimer;
    private static int unlockedAchievements;
    private static int comicCount;
	private static int[] clipBounds;
	private static Image[] images;
    public static Sprite[] fonts;
    private static Sprite levelTileset;
    private static byte[] tilePhysics;
    private static Animation dialog; // dialog box

    private static Animation bannerSprite;
    public static Animation cornerSprite;
    public static Animation portrait;
    private static Animation badgeSprite;
    public static Animation mapSprite;
    public static Animation iconSprite;
    public static boolean endRequested;
    public static boolean toggleA;
    public static boolean hasPartnerSet;
    public static boolean toggleC;
    public static boolean strikeWavesOn;
    public static boolean strikeCountdownOn;
    public static boolean        flagP;
    private static int targetX2;
    public static GameCanvas nearestTarget;
    private static int strikeCountdown;
    private static int delayTimer2;
    public static int currentScore;
    public static int bestCount;
    public static int randomDelay;
    public static int bonusA;
    public static int statPoints;
    public static int powerStat;
    public static int healthStat;
    private static int selectedStat;
    public static GameCanvas[] entityPool;
    private static boolean dimPending;
    public static String titleText;
    public static int creditsLineHeight;
    private static int dirtyFlag;
    private static int dialogActorId;
    private static int fadeState;
    private static int fadeStep;
    public static int paletteFadeTarget;
    public static int paletteFadeInterval;
    public static int paletteFadeMaxStep;
    public static int comicBits;
    private static int shakeAmount;
    private static int shakeCount;
    static         int     rightLimit;
    static         int     leftLimit;
    private static int backdropStep;
	private static int animTimer;
    private static boolean shakeActive;
    public static GameCanvas focusActor;
    public static GameCanvas heroActor;
    private static boolean focusLocked;
    public static int pendingCommand;
    private static int[] soundIds;
    private static boolean soundQueued;
    private static String[] levelPackPaths;
    private static String[] mmapPaths;
    private static int[] mmapCounts;
    private static int[] levelComicIds;
    private static int[] levelSpriteIds;
    private static int[] levelTileBits;
    private static int[] stageWeather;
    private static int dialogStep;
    public static int effectIndex = -1;
	static int[][] loadingScreens;

    static short[][] levelParams;
    private static Animation levelMenu;
    static boolean cameraMoving;
    static int cameraTargetX;
    static int cameraTargetY;
    private static boolean endFlag;
    private static int animPhase;
    public static int levelViewWidth;
    public static int levelViewHeight;
    private static boolean loadingStarted;
    public static boolean qteActive;
    private static boolean pauseShown;
    private static boolean resumePending;
	public static int qteKey;
    public static GameCanvas playerActor;
    public static GameCanvas partnerActor;
    public static int nextLevel;
    public static int bestLevel;
    public static byte[] configData;
    /**
     * Read by commands 57 and 59.
     */
    private static boolean conditionResult;
    private static boolean conditionOrMode;
	public static int currentLevel;
    private static int     conditionValue2;
	public static Animation effectSprite;
	private static int firstVisibleLine;
	private static int textLineCount;
    public static String          shownText;
    private static short[]                shortBuffer;
    public static short[]                 lineBreaks;
    public static int             linesPerPage;
    private static int collisionHeight;
    public static GameCanvas[] effectActors;
    static int entityCount;
    static int scrollLimit;
    static short killCount;
    private static int lastSoundId;
    private static int soundTimer;
    private static int soundVolume;
    private static int soundRepeat;
    private static int[] soundQueue;
    static long elapsedMillis;
    static         long              timeB;
    static int frameCount;
    private static int frameSkip;
    private static int frameDelay;
    public static Animation loadingSprite;
    public static int loadingProgress;
    public static boolean paused;
    public static boolean resumed;
    private static Animation arrowSprite;
    private static int arrowFrame;
  
  private static int[][] rankThresholds;
	private static int menuState;
	private static int subMode;
	public static boolean hintEnabled;
	public static int battleSequence;
    private static boolean letterboxOn;
	public static int statCounter;
	private static boolean showHints;
	private static boolean blinkPending;
	private static boolean levelActive;
	private static int spawnColumn;
	private static int spawnTimer;
	public static int specialStat;
	private static int savedStatPoints;
	private static int savedPowerStat;
	private static int savedHealthStat;
	private static int savedSpecialStat;
	private static int[] stateTable;
	private static int stateIndex;
	private static Animation objectAnimator;

    static         boolean flagQ;
	private static int accumTicks;
	public static int cameraMode;
	public static GameCanvas camera;
	private static Animation overlaySprite;
    public static boolean qteSucceeded;
	private static int qteHoldTime;
    private static int rightSoftKey = -1;
    private static int leftSoftKey = -1;

    // ===================== TILE / PHYSICS MAP =====================
    private static int phyDataLength;

    private static int textOverflow = 0, scrollDelta = 0;
    private static int[] currentList;
    private static int levelScroll;
    private static int[] lookupTable;
    private static int totalTracks;

    private static int[] valueTable;
    private static boolean forceLoad;
    private static boolean flagAb;
    private static int[] transitionTable;
    private static int     conditionValue1;

    private static boolean hasBonus;
    private static boolean showHint;
    private static boolean pauseInput;
    private static boolean fullRedraw;
    private static boolean showAllLabels;
    private static int[] effectFrames;
	public static int sceneIndex;
	private static int[] fadeBuffer;
  public static int score;
    private static String extraText;
    private static boolean extraFlag;
    private static int[] extraValues;
    private static boolean inputLocked;
  private static String scoreText;

    static {
        int[] altLabelIds = {19, 20};
        // Fields with initializers above, such as dirty, statusText and savedIndices, are set
        // before this block runs. Assignments here happen in textual order.
        appearanceItems = new int[]{392, 393};
        effectFrames = new int[]{6, 7};
        onOffItems = new int[]{19, 20};
        optionsItems = new int[]{14, 66};
        optionsItemsNoReset = new int[]{14};
        // buttonImages and buttonPressedImages have 14 entries each, and every pressed id is the
        // normal id plus 1 (184 to 185, 214 to 215). Keep both lengths equal so one index works
        // for both.
        achievementNameIds = new int[]{184, 186, 188, 190, 192, 194, 196, 198, 200, 204, 206, 210, 212, 214};
        achievementDetailIds = new int[]{185, 187, 189, 191, 193, 195, 197, 199, 201, 205, 207, 211, 213, 215};
        extrasDescriptionIds = new int[]{394, 395, 396, 397, 398, 399, 400, 401, 402};
        extrasMenuItems = new int[]{334, 46, 47, 331, 332, 351};
        // flagIcons is final, so this is its only assignment. It runs 218 to 245 (28 ids) and
        // flagShadows runs 246 to 273. Each shadow is its icon plus 28.
        flagIcons = new int[]{218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236,
                237, 238, 239, 240, 241, 242, 243, 244, 245};
        buttonWidths = new int[]{246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264,
                265, 266, 267, 268, 269, 270, 271, 272, 273};
        buttonHeights = new int[]{0};
        dialogOpen = false;
        promptAnswered = false;
        freshStart = false;
        soundToggle = false;
        transitionLength = 0;
        cinematicSkippable = false;
        targetLocked = false;
        int[] spawnOffsetsX = {0, -(ScreenSize.SCREEN_WIDTH / 8) << 8, ScreenSize.SCREEN_WIDTH / 8 << 8, 0,
                -(ScreenSize.SCREEN_WIDTH / 8) << 8, ScreenSize.SCREEN_WIDTH / 8 << 8,
                -(ScreenSize.SCREEN_WIDTH / 3) << 8, -(ScreenSize.SCREEN_WIDTH / 4) << 8,
                -(ScreenSize.SCREEN_WIDTH / 4) << 8, ScreenSize.SCREEN_WIDTH / 3 << 8,
                ScreenSize.SCREEN_WIDTH / 4 << 8, ScreenSize.SCREEN_WIDTH / 4 << 8};
        int[] spawnOffsetsY = {-(ScreenSize.SCREEN_HEIGHT / 3) << 8, -(ScreenSize.SCREEN_HEIGHT / 4) << 8,
                -(ScreenSize.SCREEN_HEIGHT / 4) << 8, ScreenSize.SCREEN_HEIGHT / 3 << 8,
                ScreenSize.SCREEN_HEIGHT / 4 << 8, ScreenSize.SCREEN_HEIGHT / 4 << 8,
                0, -(ScreenSize.SCREEN_HEIGHT / 8) << 8, ScreenSize.SCREEN_HEIGHT / 8 << 8, 0,
                -(ScreenSize.SCREEN_HEIGHT / 8) << 8, ScreenSize.SCREEN_HEIGHT / 8 << 8};
        cameraActive = false;
        offsetA = 0;
        offsetB = 0;
        levelOffset = 1;
        // These arrays must exist before the chained assignment below reads their lengths. Moving
        // that chain above them would throw a NullPointerException during class initialization.
        // With lengths 2, 2 and 2 the chain gives comboBase 2, comicsAchievement 4,
        // noUpgradesAchievement 5, maxPowerAchievement 6, maxHealthAchievement 7,
        // maxSpecialAchievement 8, firstAchievementId 9, levelKillsAchievement 10, bitIndex 11,
        // scoreBase 12, and achievementCount = lastKey = 14. Growing any threshold array
        // shifts every later slot.
        killThresholds = new int[]{100, 200};
        comboThresholds = new int[]{25, 50};
        scoreThresholds = new int[]{100, 200};
        killTarget = 20;
        // These ids run from -5 to -1, just below achievementBase 0. They can never equal a slot
        // numbered from 0 in the chain below.
        achievementIdA = -5;
        achievementIdB = -4;
        scoreAttackNotice = -3;
        timeTrialNotice = -2;
        levelUpNotice = -1;
        achievementBase = 0;
        // consecutive achievement slots: kill, combo, single ones, then score
        lastKey = achievementCount = (scoreBase = (bitIndex = (levelKillsAchievement = (firstAchievementId = (maxSpecialAchievement = (maxHealthAchievement
                = (maxPowerAchievement = (noUpgradesAchievement = (comicsAchievement = (comboBase = 0 + killThresholds.length)
                + comboThresholds.length) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + scoreThresholds.length;
        // The twelve achievement arrays are parallel with 5 slots each. A slot index is only valid
        // below 5 for every one of them.
        achievementTitles = new String[5];
        achievementDetails = new String[5];
        achievementTypes = new int[5];
        achievementParams = new int[5];
        achievementTimers = new int[5];
        achievementStates = new int[5];
        achievementAnimX = new int[5];
        achievementAnimY = new int[5];
        achievementStartX = new int[5];
        achievementOffsets = new int[5];
        achievementEndX = new int[5];
        achievementBaseY = new int[5];
        // These are copied once, when Game is initialized. MathUtil is initialized first as the
        // superclass, so the values are already set, but later changes to MathUtil.rangeMin or
        // rangeMax are not seen here.
        rainMaxX = MathUtil.rangeMin;
        rainMaxY = MathUtil.rangeMax;
        rainX = new int[3];
        rainY = new int[3];
        rainSpeed = new int[3];
        // These are 0xRRGGBB greys with equal channels: 0xA4A4A4, 0x5C5C5C, 0x3E3E3E and 0x242424,
        // lightest first.
        panelColors = new int[]{10790052, 6052956, 4079166, 2368548};
        // These are ARGB values, white with alpha 0x88 and 0xAA (0x88FFFFFF and 0xAAFFFFFF). They
        // are written negative because the alpha byte sets the sign bit of the int.
        lightningColors = new int[]{-1996488705, -1426063361};
        overlayShown = false;
        lastFacing = 0;
        unlockMask = 0;
        dataVersion = 0;
        cheatAHit = false;
        cheatAIndex = 0;
        cheatCodeA = new int[]{8, 14, 13, 14, 9, 9};
        cheatUnlocked = false;
        cheatBIndex = 0;
        cheatCodeB = new int[]{12, 8, 10, 10, 8};
        cheatCIndex = 0;
        cheatCodeC = new int[]{8, 9, 8, 14, 10, 14};
        cheatDIndex = 0;
        cheatCodeD = new int[]{13, 12, 15, 9, 13};
        cheatEIndex = 0;
        cheatCodeE = new int[]{12, 12, 9, 10, 10, 14};
        cheatFIndex = 0;
        cheatCodeF = new int[]{8, 12, 12, 10, 8, 13};
        splashLogo = null;
        quitImage = null;
        musicPlaying = false;
        splashFrame = 0;
        splashDuration = 20;
        creditsFrames = 0;
        splashSprite = null;
        musicPlayer = null;
        drawing = false;
        textStripped = false;
        levelIndex = 0;
        bannerTimer = 0;
        saveFlags = 0;
        centredDialog = false;
        battleZoneId = -1;
        scoreB = 0;
        needsRedraw = true;
        fastMode = false;
        cameraFollow = false;
        tilePhysics = null;
        randomDelay = 50;
        paletteFadeTarget = 0;
        paletteFadeInterval = 1;
        paletteFadeMaxStep = 1;
        comicBits = 0;
        shakeAmount = 0;
        shakeCount = 0;
        focusActor = null;
        heroActor = null;
        focusLocked = false;
        pendingCommand = -1;
        soundIds = new int[]{85, 86, 87};
        soundQueued = false;
        levelPackPaths = new String[]{"/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26",
                "/27", "/28", "/29", "/30", "/31", "/32"};
        // introPaths and introFrameCounts are paired by index, 4 entries each. The entry "/10"
        // goes with count 8.
        mmapPaths = new String[]{"/10", "/11", "/12", "/13"};
        mmapCounts = new int[]{8, 3, 6, 3};
        // This table has 37 entries. Its non-negative values stay between 0 and 14.
        levelComicIds = new int[]{0, 1, -1, 2, 10, 5, 6, 7, 8, 9, 10, 14, -1, -1, 7, 11, -1, -1, 7, -1, 12, 10, -1, 7, 3, 3, 4,
                0, 4, -1, -1, 13, -1, -1, -1, -1, -1};
        // stageBackgrounds, stageLayers and stageWeather each hold 19 entries. Any index valid for
        // one is valid for all three, and adding a stage means extending all of them.
        levelSpriteIds = new int[]{0, 3, 9, 2, -1, -1, 8, 10, 4, 10, 7, 0, 6, 3, 4, 5, 1, 1, 1};
        levelTileBits = new int[]{1, 3, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 0, 1, 1};
        stageWeather = new int[]{0, 0, 2, 0, 0, 0, 1, 2, 0, 2, 1, 1, 3, 0, 0, 0, 0, 0, 0};
        stateTable = new int[]{2, 5, 0, 3, 2, 1, 4, 0, 5, 0, 6, 0, 5, 0, 0, 0, 0, 0, 0};
        endFlag = false;
        loadingStarted = false;
        qteActive = false;
        pauseShown = false;
        resumePending = false;
        qteKey = 0;
        shownText = null;
        // The 100-entry capacity is fixed here, and nothing in this class resizes the array.
        shortBuffer = new short[100];
        lineBreaks = null;
        scrollLimit = -50000;
        lastSoundId = -1;
        soundTimer = 0;
        soundVolume = 0;
        soundRepeat = 0;
        loadingSprite = null;
        arrowSprite = null;
        rankThresholds = new int[][]{{10, 20, 30, 40, 50}, {360, 330, 300, 270, 240}};
    }

    /**
     * Stopping sound is wrapped so that any exception from SoundBank cannot skip the quit flag.
     * quitRequested is set on every path that returns normally.
     */
    static void shutdown() {
        try {
            SoundBank.stopAll();
        } catch (Exception exception) {
            // failures while releasing sound are ignored
        }
        MathUtil.quitRequested = true;
    }

    /**
     * Queuing a state always turns stateChangePending on. Nothing here turns it off again.
     */
    public static void changeState(int state) {
        nextState = state;
        stateChangePending = true;
    }

	// phase: 0 = enter, 1 = update, 2 = paint, 3 = leave
	private void handleState(int phase) {
		switch (activeIndex) {
		case 1:
			if (phase == 0) {
				MathUtil.openPack("/1");
				MathUtil.charset = "UTF-8";
				images = new Image[1];
				fonts = new Sprite[14];
				pauseTriggered = false;
			}
			if (phase == 2) {
				try {
					drawSplash();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		case 2:
			if (phase == 0) {
				needsRedraw = true;
				clipBounds = new int[4];
				MathUtil.openPack("/1");
			}
			// If loading has not finished after 3000 ticks, the loading screen (type 0) takes
			// over, with state 3 as its destination.
			if (phase == 1 && elapsedTicks > 3000 && !finishPendingLoad()) {
				loadingTarget = 3;
				nextScreen = 0;
				changeState(4);
			}
			if (phase == 2) {
				// Painting is staged by elapsedTicks. Below 1000 the save and the config resource
				// are loaded; the path is built from configData, so loadSave must run first. From
				// 1000 to 2000 font sprite 3 is built. After that only the wait screen is redrawn.
				if (elapsedTicks < 1000) {
					resetSave();
					loadSave();
					setSoundEnabled(false);
					try {
						MathUtil.loadTextPack(new StringBuffer().append("/").append(MathUtil.getLanguageFolder(configData[0])).toString(), 0);
					} catch (Exception e) {
					}
					clearAchievements();
					System.gc();
					needsRedraw = false;
				} else if (elapsedTicks < 2000) {
					MathUtil.screen.setColor(-1);
					MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					MathUtil.screen.setColor(16711680);
					MathUtil.screen.drawString("\u8bf7\u7a0d\u5019", 85, 200, 0);
					MathUtil.openPack("/2");
					// fonts[3] is the font used by drawText(3, ...) and the menus on every later
					// screen. After this block its effective style is 7 and its spacing 4.
					fonts[3] = loadSprite(2, 1, true, true);
					fonts[3] = fonts[3];
					fonts[3] = fonts[3];
					short[] points = MathUtil.readShorts(0);
					fonts[3].setPoints(points);
					fonts[3].setPoints(points);
					fonts[3].setPoints(points);
					fonts[3].style = 8;
					fonts[3].style = 8;
					fonts[3].style = 7;
					fonts[3].spacing = 3;
					fonts[3].spacing = 4;
					fonts[3].spacing = 4;
					MathUtil.closePack();
				} else {
					MathUtil.screen.setColor(-1);
					MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					MathUtil.screen.setColor(16711680);
					MathUtil.screen.drawString("\u8bf7\u7a0d\u5019", 85, 200, 0);
				}
			}
			if (phase == 3) {
				fonts[0] = null;
				fonts[12] = null;
			}
			return;
		case 3:
			if (phase == 0) {
				dialog.play(9, -1);
				needsRedraw = true;
			}
			if (phase == 1) {
				if (musicPlaying) {
					setSoundEnabled(true);
					playSound(0, true);
				} else if (!musicPlaying) {
					setSoundEnabled(false);
				}
				int key;
				if ((key = MathUtil.getPressedKey()) == 5 || key == 11) {
					changeState(6);
				}
			}
			if (phase == 2) {
				MathUtil.screen.drawImage(images[0], 0, 0, 0);
				if ((GameCanvas.currentTime() & 0x200L) != 0L) {
					drawText(3, 0, lookupText(24), MathUtil.screenWidth >> 1, MathUtil.screenHeight - 75, 3);
					drawText(3, 0, lookupText(29), MathUtil.screenWidth >> 1, MathUtil.screenHeight - 53, 3);
				}
			}
			return;
		case 4:
			if (phase == 0) {
				setSoftKeys(-1, -1, false);
				// nextScreen selects the loading type, and progressTotal is the step count the bar
				// divides by: 21 for type 0, 60 for type 1 (a level intro, which drops the title
				// image), and 4 for type 2. Any other type keeps the previous progressTotal.
				int loadType = nextScreen;
				loadDone = false;
				loadTargetPending = true;
				menuSubState = 0;
				loadPhase = loadType;
				statusText = "";
				switch (loadPhase) {
				case 0:
					fonts[12] = null;
					progressTotal = 21;
					clearLoadScreen = true;
					break;
				case 1:
					images[0] = null;
					progressTotal = 60;
					clearLoadScreen = false;
					break;
				case 2:
					progressTotal = 4;
					clearLoadScreen = true;
					break;
				default:
					break;
				}
				loadScreenActive = true;
				pauseSound();
				pauseSound();
				// Level intros also play that level's loading animation. objectAnimator is created
				// on first use with fonts[7] and reused afterwards.
				if (nextScreen == 1 || loadPhase == 1) {
					if (objectAnimator == null) {
						objectAnimator = new Animation(fonts[7], 0, 0);
					}
					objectAnimator.play(loadingScreens[currentLevel][0], 1);
				}
				fonts[3].setPalette(0);
			}
			if (phase == 3) {
				// On leaving, nextScreen is set to 4 so a stale loading type does not match the
				// checks for 1 or 3 on other screens.
				nextScreen = 4;
			}
			if (phase == 1) {
				runLoadStep();
				int key;
				// level intro screens wait for a confirm key before leaving
				if ((nextScreen == 1 || loadPhase == 1) && (key = MathUtil.getPressedKey()) != 5 && key != 11) {
					return;
				}
				// A pending forceRedraw holds back completion for a frame.
				if (loadDone && !MathUtil.forceRedraw) {
					finishPendingLoad();
				}
			}
			if (phase == 2 && loadScreenActive) {
				MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				if (clearLoadScreen || MathUtil.forceRedraw) {
					MathUtil.screen.setColor(0);
					MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				}
				if (nextScreen != 1 && loadPhase != 1) {
					if (loadScreenActive && nextScreen != 3) {
						new StringBuffer().append(" loading_Type ").append(nextScreen);
						int barWidth;
						// The bar is 180 px wide. Multiplying before dividing keeps small
						// fractions from truncating to zero: 7 of 21 steps gives 180 * 7 / 21 = 60
						// px. The width is clamped in case loadProgress overshoots progressTotal.
						if ((barWidth = 180 * menuSubState / progressTotal) > 180) {
							barWidth = 180;
						}
						fillGradient(30, 294, 180, 12, 5616851, 5616851, 8, 1);
						fillGradient(31, 295, 177, 10, 0, 0, 8, 1);
						if (barWidth > 12) {
							fillGradient(30, 294, barWidth, 12, 10034432, 10034432, 8, 1);
						}
						// The solid core stops 42 px short of the fill's end, and a 41 px gradient
						// glow starts just past it. With barWidth 60 the core spans x 31..47 and
						// the glow spans 47..88, ending 2 px inside the fill. The clip keeps the
						// glow within the frame's inner area.
						MathUtil.screen.setColor(16743201);
						MathUtil.fillRect(31, 295, barWidth - 42 - 2, 10);
						int glowX = 30 + (barWidth - 42 - 1);
						MathUtil.setClip(31, 294, 177, 12);
						fillGradient(glowX, 295, 41, 10, 16743201, 16766243, 8, 1);
						MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					}
				} else {
					int[] frame = { 0, 0, 0, 0 };
					MathUtil.screen.setColor(0);
					MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					textStripped = true;
					fonts[3].drawString(MathUtil.screen, lookupText(130 + currentLevel), MathUtil.screenWidth >> 1, 85, 3, true);
					textStripped = false;
					String description = fonts[3].wrapText(lookupText(274 + currentLevel), 185);
					fonts[3].drawString(MathUtil.screen, description, (MathUtil.screenWidth >> 1) + 3 - 3,
							(MathUtil.screenHeight >> 1) + 10 + 22, 3);
					if (loadTargetPending && loadDone) {
						if ((GameCanvas.currentTime() & 0x100L) != 0L) {
							drawText(3, 0, lookupText(48), MathUtil.screenWidth >> 1, 282, 17);
							break;
						}
					}
					if (!loadDone) {
						int percent;
						int shown;
						// The percentage is shown in steps of 10 and jumps straight to 100 above
						// 95: 47 shows 40, and 96 shows 100.
						if ((percent = 100 * menuSubState / progressTotal) > 95) {
							shown = 100;
						} else {
							shown = percent / 10 * 10;
						}
						drawText(3, 0, new StringBuffer().append(lookupText(22)).append(" ").append(shown).append("%")
								.toString(), MathUtil.screenWidth >> 1, 282, 17);
						break;
					}
				}
			}
			return;
		case 6:
			if (phase == 0) {
				initMenu();
				setSoftKeys(-1, 0, false);
				if (loadFinished) {
					playSound(0, true);
					loadFinished = false;
				}
				dirtyFlag = 1;
				needsRedraw = true;
			}
			if (phase == 3) {
				// Each menu stores its cursor in its own savedIndices slot on leaving.
				savedIndices[0] = cursor;
			}
			if (phase == 1) {
				if (promptAnswered) {
					promptAnswered = false;
					dirtyFlag = 1;
					// Each showPrompt(n, ...) in this method is answered here with promptTextId n.
					// promptChoice 1 takes the main path; 389 also uses 0 and 2.
					if (promptTextId == 25 && promptChoice == 1) {
						changeState(200);
						break;
					}
					if (promptTextId == 71 && promptChoice == 1) {
						menuState = 5;
						showPrompt(389, 0, true);
						savedStatPoints = 0;
						statPoints = 0;
						savedPowerStat = 0;
						powerStat = 0;
						savedHealthStat = 0;
						healthStat = 0;
						savedSpecialStat = 0;
						GameCanvas.specialMeter = 0;
						specialStat = 0;
						configData[36] = 3;
						GameCanvas.livesLeft = 3;
						configData[9] = 0;
						// The four accumulators are stored big-endian, four bytes each, at
						// configData[20..35] in the order A, B, C, D. configData[9] holds the
						// level index used by "continue", and configData[36] holds the battle
						// count.
						configData[20] = (byte) (savedStatPoints >> 24);
						configData[21] = (byte) (savedStatPoints >>> 16);
						configData[22] = (byte) (savedStatPoints >>> 8);
						configData[23] = (byte) savedStatPoints;
						configData[24] = (byte) (savedPowerStat >> 24);
						configData[25] = (byte) (savedPowerStat >>> 16);
						configData[26] = (byte) (savedPowerStat >>> 8);
						configData[27] = (byte) savedPowerStat;
						configData[28] = (byte) (savedHealthStat >> 24);
						configData[29] = (byte) (savedHealthStat >>> 16);
						configData[30] = (byte) (savedHealthStat >>> 8);
						configData[31] = (byte) savedHealthStat;
						configData[32] = (byte) (savedSpecialStat >> 24);
						configData[33] = (byte) (savedSpecialStat >>> 16);
						configData[34] = (byte) (savedSpecialStat >>> 8);
						configData[35] = (byte) savedSpecialStat;
						writeSave();
					} else if (promptTextId == 389 && promptChoice == 1) {
						currentLevel = stateCodes[14];
						pauseSound();
						loadingTarget = 14;
						nextScreen = 1;
						changeState(4);
					} else if (promptTextId == 389 && promptChoice == 0) {
						currentLevel = stateCodes[12];
						pauseSound();
						loadingTarget = 14;
						nextScreen = 1;
						changeState(4);
					}
					if (promptTextId == 389 && promptChoice == 2) {
						initMenu();
					}
				} else {
					// key sequences that unlock cheats
					boolean cheatEntered = false;
					// Each sequence keeps its own index. A matching key advances it, any other
					// real key resets it to 0, and -1 (no key) leaves it as it is. A completed
					// sequence returns before normal menu handling, so that key does not also
					// select a menu item.
					checkCheats: {
						int key;
						if ((key = MathUtil.getPressedKey()) == cheatCodeA[cheatAIndex]) {
							if (++cheatAIndex == cheatCodeA.length) {
								cheatAIndex = 0;
								cheatAHit = true;
								menuState = 2;
								setMessage(lookupText(72));
								cheatEntered = true;
								break checkCheats;
							}
						} else if (key != -1) {
							cheatAIndex = 0;
						}
						if (key == cheatCodeB[cheatBIndex]) {
							if (++cheatBIndex == cheatCodeB.length) {
								cheatBIndex = 0;
								cheatUnlocked = true;
								menuState = 2;
								setMessage(lookupText(73));
								cheatEntered = true;
								break checkCheats;
							}
						} else if (key != -1) {
							cheatBIndex = 0;
						}
						if (key == cheatCodeF[cheatFIndex]) {
							if (++cheatFIndex == cheatCodeF.length) {
								cheatFIndex = 0;
								comicBits = 268435455;
								menuState = 2;
								setMessage(lookupText(74));
								cheatEntered = true;
							}
						} else if (key != -1) {
							cheatFIndex = 0;
						}
					}
					if (cheatEntered) {
						return;
					}
					updateMenu();
					// After endFlag is set, a selection is only accepted once no direction is
					// held, so a key still down from the previous screen is not taken as a choice.
					if (MathUtil.getHeldKey() == -1 && endFlag) {
						endFlag = false;
						MathUtil.clearInput();
					}
					int key;
					if (((key = MathUtil.getPressedKey()) == 18 || key == 5 || key == 11) && !endFlag) {
						// Selection is ignored until the dialog animation reaches state 9.
						if (dialog.animId != 9) {
							return;
						}
						// Item codes are compared on their low 28 bits; the top four bits of each
						// slot are masked off.
						if ((slotValues[cursor] & 0xfffffff) == 33) {
							savedIndices[0] = cursor;
							fastMode = false;
							// With no saved progress the 389 prompt is asked. Otherwise prompt 71
							// asks before progress is reset.
							if (configData[9] == 0) {
								menuState = 5;
								showPrompt(389, 0, true);
							} else {
								menuState = 5;
								showPrompt(71, 0, true);
							}
						} else if ((slotValues[cursor] & 0xfffffff) == 77) {
							fastMode = false;
							// Continue resumes at the level saved in configData[9].
							currentLevel = stateCodes[configData[9]];
							pauseSound();
							MathUtil.setRandomSeed(blinkPhase);
							loadingTarget = 14;
							nextScreen = 1;
							changeState(4);
						} else if ((slotValues[cursor] & 0xfffffff) == 45) {
							fastMode = true;
							// The state does not change here. loadingTarget records the
							// destination while dialog animation 10 closes the menu.
							savedIndices[6] = 0;
							menuState = 4;
							loadingTarget = 7;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 38) {
							savedIndices[2] = 0;
							menuState = 4;
							loadingTarget = 8;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 333) {
							savedIndices[9] = 0;
							menuState = 4;
							loadingTarget = 23;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 39) {
							helpFromMainMenu = true;
							menuState = 4;
							loadingTarget = 24;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 41) {
							menuState = 4;
							loadingTarget = 15;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 43) {
							menuState = 5;
							showPrompt(25, 0, true);
						} else if ((slotValues[cursor] & 0xfffffff) == 44) {
							pauseSound();
							loadingTarget = 18;
							nextScreen = 1;
							changeState(4);
						} else if ((slotValues[cursor] & 0xfffffff) == 34) {
							pauseSound();
							MathUtil.runState = -1;
							try {
								((MIDlet) GloftSPDN.instance).platformRequest("http://wap.portal.example");
							} catch (Exception e) {
							}
						} else if ((slotValues[cursor] & 0xfffffff) == 46) {
							menuState = 4;
							loadingTarget = 13;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 47) {
							menuState = 4;
							loadingTarget = 21;
							dialog.play(10, 1);
						}
					}
				}
				processPending(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				MathUtil.screen.drawImage(images[0], 0, 0, 0);
				if (!dialogOpen) {
					drawMenu(MathUtil.screen, -2135944429, -1);
					if (dialog.animId == 9 || dialog.animId == 8 && dialog.frameIndex > 3) {
						drawItems(MathUtil.screen, Updatable.listAreaTop + (Updatable.listAreaHeight >> 1));
					}
				}
				needsRedraw = false;
			}
			return;
		case 7:
			handleLevelSelect(phase);
			return;
		case 8:
			if (phase == 0) {
				if (configData[9] != 0) {
					freshStart = false;
				} else {
					freshStart = true;
				}
				freshStart = false;
				if (false) {
					setList(2, optionsItemsNoReset, 7);
				} else {
					setList(2, optionsItems, 7);
				}
				setSoftKeys(2, 0, false);
				disableItem(21, true);
				dirtyFlag = 1;
				needsRedraw = true;
			}
			if (phase == 3) {
				savedIndices[2] = cursor;
			}
			if (phase == 1) {
				if (promptAnswered) {
					promptAnswered = false;
					dirtyFlag = 1;
					// Confirming 69 clears score and progress, saves, and shows message 70 in
					// place of the menu, since skipMenuDraw is set.
					if (promptTextId == 69 && promptChoice == 1) {
						killCount = 0;
						resetAndSave();
						writeSave();
						freshStart = true;
						savedIndices[0] = 3;
						freshStart = false;
						if (false) {
							setList(2, optionsItemsNoReset, 7);
						} else {
							setList(2, optionsItems, 7);
						}
						setMessage(lookupText(70));
						dialogOpen = true;
					}
				} else {
					updateMenu();
					int key;
					if ((key = MathUtil.getPressedKey()) != 18 && key != 5 && key != 11) {
						if (key == 19) {
							menuState = 4;
							loadingTarget = 6;
							dialog.play(10, 1);
						}
					} else if ((slotValues[cursor] & 0xfffffff) == 14) {
						// Preselects the current sound setting: 0 when sound is on, 1 when it is
						// off.
						savedIndices[3] = isSoundEnabled() ? 0 : 1;
						subMode = 1;
						menuState = 4;
						loadingTarget = 9;
						dialog.play(10, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 66) {
						menuState = 5;
						showPrompt(69, 0, true);
					} else if ((slotValues[cursor] & 0xfffffff) == 21) {
						savedIndices[10] = confirmFlag ? 1 : 0;
						menuState = 4;
						loadingTarget = 26;
						dialog.play(10, 1);
						allowBack = true;
					}
				}
				processPending(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				MathUtil.screen.drawImage(images[0], 0, 0, 0);
				setFillColor(-1879048192);
				fillAlphaRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				if (!dialogOpen && !promptAnswered) {
					drawMenu(MathUtil.screen, -2135944429, -1);
					fonts[3].drawString(MathUtil.screen, lookupText(38), MathUtil.screenWidth >> 1, Updatable.titleY, 3, true);
					if (dialog.animId == 9 || dialog.animId == 8 && dialog.frameIndex > 3) {
						drawItems(MathUtil.screen, Updatable.listAreaTop + (Updatable.listAreaHeight >> 1));
					}
					MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				} else {
					drawDialogSoftKeys(MathUtil.screen);
				}
				needsRedraw = false;
			}
			return;
		case 9:
			if (phase == 0) {
				setList(3, onOffItems, 7);
				setSoftKeys(2, 0, false);
				dirtyFlag = 1;
				needsRedraw = true;
			}
			if (phase == 1) {
				updateMenu();
				int key = MathUtil.getPressedKey();
				int confirmKey;
				if ((confirmKey = MathUtil.getPressedKey()) != 18 && confirmKey != 5 && confirmKey != 11) {
					if (key == 19) {
						menuState = 4;
						loadingTarget = 8;
						dialog.play(10, 1);
					}
				} else {
					if ((slotValues[cursor] & 0xfffffff) == 19) {
						// Only subMode 1 (sound) acts here. Both choices store the setting with
						// setSaveSlot and return to state 8.
						switch (subMode) {
						case 1:
							setSoundEnabled(true);
							setSaveSlot(1, 1);
							playSound(0, true);
							break;
						default:
							break;
						}
					} else if ((slotValues[cursor] & 0xfffffff) == 20) {
						switch (subMode) {
						case 1:
							pauseSound();
							setSoundEnabled(false);
							setSaveSlot(1, 0);
							break;
						default:
							break;
						}
					}
					menuState = 4;
					loadingTarget = 8;
					dialog.play(10, 1);
				}
				processPending(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				MathUtil.screen.drawImage(images[0], 0, 0, 0);
				setFillColor(-1879048192);
				fillAlphaRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				drawMenu(MathUtil.screen, -2135944429, -1);
				if (dialog.animId == 9 || dialog.animId == 8 && dialog.frameIndex > 3) {
					drawItems(MathUtil.screen, Updatable.listAreaTop + (Updatable.listAreaHeight >> 1));
				}
				MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				switch (subMode) {
				case 1:
					fonts[3].drawString(MathUtil.screen, lookupText(14), MathUtil.screenWidth >> 1, Updatable.titleY, 3, true);
					break;
				default:
					break;
				}
				needsRedraw = false;
			}
			return;
		case 10:
			if (phase == 0) {
				// Waiting and then clearing input keeps the key that opened the pause menu from
				// choosing an item.
				System.out.println("Sleep for a bit");
				try {
					Thread.sleep(250L);
				} catch (Exception e) {
				}
				MathUtil.clearInput();
				setListAt(4, pauseMenuItems, 3, 2);
				dialog.play(17, 1);
				setSoftKeys(2, 0, false);
				pauseSound();
				pauseSound();
				dirtyFlag = 1;
				needsRedraw = true;
				setFillColor(-1946157056);
				hintEnabled = true;
				pendingAction = -1;
				pendingValue = 0;
			}
			if (phase == 3) {
				savedIndices[4] = 0;
			}
			if (phase == 1) {
				if (promptAnswered) {
					promptAnswered = false;
					dirtyFlag = 1;
					// Confirming 80 leaves to the main menu through loading type 2, and confirming
					// 25 goes to the exit state.
					if (promptTextId == 80 && promptChoice == 1) {
						nextScreen = 2;
						loadingTarget = 6;
						levelActive = false;
						changeState(4);
						break;
					}
					if (promptTextId == 25 && promptChoice == 1) {
						changeState(200);
						break;
					}
				} else {
					updateMenu();
					int key;
					if ((key = MathUtil.getPressedKey()) != 18 && key != 5 && key != 11) {
						if (key == 19) {
							menuState = 4;
							loadingTarget = 14;
							dialog.play(19, 1);
							hintEnabled = true;
						}
					} else if ((slotValues[cursor] & 0xfffffff) == 78) {
						menuState = 4;
						loadingTarget = 14;
						dialog.play(19, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 14) {
						menuState = 4;
						loadingTarget = 12;
						savedIndices[3] = isSoundEnabled() ? 0 : 1;
						dialog.play(19, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 39) {
						menuState = 4;
						loadingTarget = 24;
						helpFromMainMenu = false;
						dialog.play(19, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 31) {
						menuState = 5;
						showPrompt(80, 0, true);
					} else if ((slotValues[cursor] & 0xfffffff) == 43) {
						menuState = 5;
						showPrompt(25, 0, true);
					}
					processPending(true);
				}
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				paintLevel();
				if (!dialogOpen) {
					drawMenu(MathUtil.screen, -2135944429, -1);
					if (dialog.animId == 18 || dialog.animId == 17 && dialog.frameIndex > 0) {
						fonts[3].drawString(MathUtil.screen, lookupText(75), MathUtil.screenWidth >> 1,
								Updatable.contentY + 10, 17, true);
						drawItems(MathUtil.screen, Updatable.listAreaTop + (Updatable.listAreaHeight >> 1));
					}
					MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				}
				needsRedraw = false;
			}
			return;
		case 11:
			if (phase == 0) {
				setListAt(2, optionsItems, 3, 2);
				disableItem(66, true);
				disableItem(21, true);
				setSoftKeys(2, 0, false);
				dirtyFlag = 1;
				cursor = 0;
				listOffset = 0;
				needsRedraw = true;
			}
			if (phase == 3) {
				savedIndices[2] = cursor;
			}
			if (phase == 1) {
				updateMenu();
				int key;
				if ((key = MathUtil.getPressedKey()) != 18 && key != 5 && key != 11) {
					if (key == 19) {
						menuState = 4;
						loadingTarget = 10;
						dialog.play(19, 1);
					}
				} else if ((slotValues[cursor] & 0xfffffff) == 14) {
					savedIndices[3] = isSoundEnabled() ? 0 : 1;
					subMode = 1;
					menuState = 4;
					loadingTarget = 12;
					dialog.play(19, 1);
				}
				processPending(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				paintLevel();
				MathUtil.screen.setColor(0);
				MathUtil.fillRect(0, 0, MathUtil.screenWidth, 40);
				MathUtil.fillRect(0, MathUtil.screenHeight - 40, MathUtil.screenWidth, 40);
				drawMenu(MathUtil.screen, -2135944429, -1);
				if (dialog.animId == 18 || dialog.animId == 17 && dialog.frameIndex > 0) {
					fonts[3].drawString(MathUtil.screen, lookupText(38), MathUtil.screenWidth >> 1,
							Updatable.contentY + 10, 3, true);
					drawItems(MathUtil.screen, Updatable.listAreaTop + (Updatable.listAreaHeight >> 1));
				}
				MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				needsRedraw = false;
			}
			return;
		case 12:
			if (phase == 0) {
				setListAt(3, onOffItems, 3, 2);
				setSoftKeys(2, 0, false);
			}
			if (phase == 1) {
				updateMenu();
				int key;
				if ((key = MathUtil.getPressedKey()) != 18 && key != 5 && key != 11) {
					if (key == 19) {
						menuState = 4;
						loadingTarget = 10;
						dialog.play(19, 1);
					}
				} else {
					if ((slotValues[cursor] & 0xfffffff) == 19) {
						setSoundEnabled(true);
						setSaveSlot(1, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 20) {
						pauseSound();
						setSoundEnabled(false);
						setSaveSlot(1, 0);
					}
					playSound(10, false);
					menuState = 4;
					loadingTarget = 10;
					dialog.play(19, 1);
				}
				processPending(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				paintLevel();
				MathUtil.screen.setColor(0);
				MathUtil.fillRect(0, 0, MathUtil.screenWidth, 40);
				MathUtil.fillRect(0, MathUtil.screenHeight - 40, MathUtil.screenWidth, 40);
				drawMenu(MathUtil.screen, -2135944429, -1);
				fonts[3].drawString(MathUtil.screen, lookupText(14), MathUtil.screenWidth >> 1,
						Updatable.contentY + 10, 3, true);
				drawItems(MathUtil.screen, Updatable.listAreaTop + (Updatable.listAreaHeight >> 1));
				MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				needsRedraw = false;
			}
			return;
		case 13:
			handleAchievementsMenu(phase);
			return;
		case 14:
			if (phase == 0) {
				GameCanvas.frozen = false;
				setSoftKeys(-2, -1, false);
				nextScreen = 4;
				fadeStep = 0;
				cinematicTimer = 0;
				fadeState = 0;
				// When savedLevel is 10, stateIndex keeps its previous value. Otherwise it comes
				// from stateTable for this level, and that track starts playing.
				if (savedLevel == 10) {
					if (isSoundEnabled()) {
						Animation.setMusicTime(0);
					}
				} else {
					stateIndex = stateTable[currentLevel];
				}
				playSound(stateIndex, true);
				pauseTriggered = false;
				GameCanvas.scrolling = false;
				cameraTarget = heroActor;
				if (cinematicSkippable && (cameraMode == 2 || cameraMode == 1 && pendingCommand == 2)) {
					setSoftKeys(-2, 5, false);
				}
				if (savedLevel == 4) {
					pendingAction = 1;
				}
				letterboxOn = true;
			}
			if (phase == 1) {
				// every paletteFadeInterval frames, move each value toward paletteFadeTarget by at most
				// paletteFadeMaxStep
				for (int slot = 0; slot < 44; slot++) {
					if (GameCanvas.objectLoaded[slot] && GameCanvas.isSpecial[slot]) {
						int current = GameCanvas.objectSprites[slot].getFadeLevel();
						if (paletteFadeInterval == 0) {
							GameCanvas.objectSprites[slot].setFadeLevel(current);
						} else if (blinkPhase % paletteFadeInterval == 0) {
							int diff;
							// The step is |paletteFadeTarget - current| capped at paletteFadeMaxStep. With current 10,
							// target 25 and paletteFadeMaxStep 4, the value becomes 14; with current 27 it
							// becomes 25. When paletteFadeInterval is 0 the layer is rebuilt with its current
							// value every frame.
							int step = ((diff = paletteFadeTarget - current) < 0 ? -diff : diff) > paletteFadeMaxStep ? paletteFadeMaxStep
									: diff < 0 ? -diff : diff;
							if (diff > 0) {
								GameCanvas.objectSprites[slot].setFadeLevel(current + step);
							} else if (diff < 0) {
								GameCanvas.objectSprites[slot].setFadeLevel(current - step);
							}
						}
					}
				}
				boolean qtePassed = false;
				// This is a quick-time check. If qteHoldTime is positive, the matching direction
				// must be held until the time runs out, and any frame without it restarts the hold
				// at 250 ms. Otherwise a single matching key press is enough. A key matches if its
				// code is 6 + qteKey, or through the fixed pairs 2/1, 6/4, 4/3, 8/2 and 5/5.
				if (qteKey > -1 && qteActive) {
					if (qteHoldTime > 0) {
						int held;
						if ((held = MathUtil.getHeldKey()) != 6 + qteKey && (qteKey != 2 || held != 1)
								&& (qteKey != 6 || held != 4) && (qteKey != 4 || held != 3)
								&& (qteKey != 8 || held != 2) && (qteKey != 5 || held != 5)) {
							qteHoldTime = 250;
						} else {
							qteHoldTime -= MathUtil.frameTime;
							new StringBuffer().append("HOLDING QTEkey. Time left = ").append(qteHoldTime);
						}
						if (qteHoldTime <= 0) {
							qtePassed = true;
						}
					} else {
						int pressed;
						if ((pressed = MathUtil.getPressedKey()) == 6 + qteKey || qteKey == 2 && pressed == 1
								|| qteKey == 6 && pressed == 4 || qteKey == 4 && pressed == 3
								|| qteKey == 8 && pressed == 2 || qteKey == 5 && pressed == 5) {
							qtePassed = true;
						}
					}
					// On success the effect animation 32 + qteKey plays, delayTimer is set to
					// 1500, and input is cleared so the same press is not read again this frame.
					if (qtePassed) {
						qteSucceeded = true;
						effectSprite.play(32 + qteKey, -1);
						delayTimer = 1500;
						qteActive = false;
						MathUtil.clearInput();
					}
				}
				boolean tick = false;
				// Play time advances in fixed 66 ms ticks, and frameTime is halved while
				// slowMotionTimer is positive, so ticks come half as often. The remainder carries
				// over: 60 + 20 = 80 gives a tick and keeps 14. However long the frame, at most
				// one tick fires per frame.
				if ((accumTicks += MathUtil.frameTime >> (GameCanvas.slowMotionTimer > 0 ? 1 : 0)) >= 66) {
					accumTicks %= 66;
					tick = true;
				}
				// On the level at stateCodes[10], in modes 0 and 2, startLightning runs again after a
				// random 50 to 150 frames. This is counted in frames, not ms.
				if (currentLevel == stateCodes[10] && (cameraMode == 0 || cameraMode == 2)) {
					if (randomDelay > 0) {
						randomDelay--;
					} else {
						startLightning();
						randomDelay = MathUtil.randomRange(50, 150);
					}
				}
				switch (cameraMode) {
				case 0:
					if (tick) {
						updateBackgroundCinematics();
					}
					updateCamera();
					break;
				case 1:
					// A positive dialogActorId means an actor's line is on screen. Key 19 may skip
					// it only when pendingCommand is 2 and the cinematic is skippable. Holding 11
					// or 5 closes the line: the speaker's bonus and actionIndex are cleared before
					// the mode changes.
					if (dialogActorId > 0) {
						if (pendingCommand == 2 && cinematicSkippable && MathUtil.wasKeyPressed(19)) {
							GameCanvas speaker;
							(speaker = GameCanvas.findActor(dialogActorId)).bonus = 0;
							speaker.actionIndex = -1;
							setCurrentMode(pendingCommand);
							endCinematic();
							resetPlayerState();
							startCinematic(skipCinematicId, false);
							break;
						}
						if (!MathUtil.keyHeld(11) && !MathUtil.keyHeld(5)) {
							break;
						}
						GameCanvas speaker;
						(speaker = GameCanvas.findActor(dialogActorId)).bonus = 0;
						speaker.actionIndex = -1;
						MathUtil.clearInput();
						new StringBuffer().append("Goto to State = ").append(pendingCommand);
						// pendingCommand 1 is forced to 0 so that closing a dialog cannot switch
						// back into dialog mode.
						if (1 == pendingCommand) {
							pendingCommand = 0;
							new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
									.append(pendingCommand);
						}
						setCurrentMode(pendingCommand);
						if (currentLevel == stateCodes[14]) {
							heroActor.setState(0);
						}
						break;
					}
					overlaySprite.update(MathUtil.frameTime);
					// In step 0, each confirm press advances firstVisibleLine by linesPerPage. Reaching
					// textLineCount steps back one page, plays animation 14 and moves to step 2. Step
					// 2 waits for that animation before leaving the mode. Step 1 waits for an
					// opening animation and then loops animation 13.
					switch (dialogStep) {
					case 0:
						if (MathUtil.wasKeyPressed(11) || MathUtil.wasKeyPressed(5)) {
							firstVisibleLine += linesPerPage;
						}
						if (firstVisibleLine >= textLineCount) {
							firstVisibleLine -= linesPerPage;
							dialogStep = 2;
							overlaySprite.play(14, 1);
						}
						break;
					case 1:
						if (overlaySprite.isFinished()) {
							dialogStep = 0;
							overlaySprite.play(13, -1);
						}
						break;
					case 2:
						if (overlaySprite.isFinished()) {
							setCurrentMode(pendingCommand);
							if (currentLevel == stateCodes[14]) {
								heroActor.setState(0);
							}
						}
						break;
					default:
						break;
					}
					break;
				case 2:
					if (tick) {
						updateBackgroundCinematics();
						if (cinematicSkippable && MathUtil.wasKeyPressed(19)) {
							endCinematic();
							resetPlayerState();
							startCinematic(skipCinematicId, false);
						} else if (areCinematicsFinished()) {
							endCinematic();
						}
						// shake the camera around its anchor point
						if (shakeCount > 0) {
							shakeCount--;
							camera.posX = Animation.layerInfo[1][12] << GameFlags.scaleShift;
							camera.posY = Animation.getLayerY(1) << GameFlags.scaleShift;
							// Both axes use independent random offsets.
							int offsetX = (MathUtil.randomRange(0, shakeAmount << 1) - shakeAmount) << GameFlags.scaleShift;
							int offsetY = (MathUtil.randomRange(0, shakeAmount << 1) - shakeAmount) << GameFlags.scaleShift;
							camera.posX = camera.posX + offsetX;
							camera.posY = camera.posY + offsetY;
							Animation.setLayerPosition(1, MathUtil.fromFixed(camera.posX), MathUtil.fromFixed(camera.posY));
						}
					}
					break;
				case 3:
					if (tick) {
						if (currentLevel == stateCodes[14]) {
							resetPlayerState();
							break;
						}
						new StringBuffer().append("Ending cinematic, ").append(cinematicTimer);
						// cinematicTimer counts ticks. At zero the camera fires trigger 23, the
						// player is made visible and unlocked, and play returns to mode 0. If the
						// player sprite is in state 110 or 111 at that moment, endRequested is
						// set.
						if (--cinematicTimer <= 0) {
							cinematicTimer = 0;
							camera.onTriggerEvent(23, -1);
							GameCanvas.updateActors();
							setSoftKeys(-2, -1, false);
							if (cinematicTimer <= 0) {
								if (currentLevel == stateCodes[0] && !hasPartnerSet) {
									heroActor.setState(0);
								}
								heroActor.hidden = false;
								heroActor.animLocked = false;
								heroActor.inCinematic = false;
								setCurrentMode(0);
							} else {
								new StringBuffer().append("GPS = ").append(cameraMode);
							}
							heroActor.hidden = false;
							if (heroActor.sprite.animId != 110 && heroActor.sprite.animId != 111) {
								break;
							}
							endRequested = true;
						}
					}
					break;
				case 5:
					if (tick) {
						updateBackgroundCinematics();
					}
					updateCamera();
					break;
				case 6:
					if (tick) {
						updateBackgroundCinematics();
					}
					break;
				default:
					break;
				}
				// In cinematic modes 2 and 3 actors, waypoints and spawns are not updated; only
				// the camera logic above runs.
				if (cameraMode != 2 && cameraMode != 3) {
					GameCanvas.redrawAll = false;
					GameCanvas.unlinkRemoved();
					GameCanvas.updateActors();
					if (strikeCountdownOn) {
						updateTimer();
					}
					if (strikeWavesOn) {
						// Every spawnInterval ms a wave spawns below the player, across three
						// columns starting at spawnColumn. Its start height is 40 px past the
						// screen bottom plus the player's altitude. From 1300 ms before the wave,
						// command 123 runs and spawnColumn follows player.screenX while nothing is
						// pending.
						if ((spawnTimer -= MathUtil.frameTime) <= 0) {
							GameCanvas.dropRandomStrike(1, MathUtil.fromFixed(heroActor.posY) + 100,
									MathUtil.fromFixed(heroActor.posY + 2) + 100, spawnColumn, spawnColumn + 2,
									MathUtil.screenHeight + 40 + MathUtil.fromFixed(heroActor.altitude));
							spawnTimer = resetTimer;
						} else if (spawnTimer <= 1300 && GameCanvas.strikeWarningTimer <= 0) {
							runCommand(123, 1300, -1, -1, -1);
							spawnColumn = heroActor.screenX;
						}
					}
				}
				GameCanvas.sortByDepth(1);
				updateActorBounds();
				if (flagQ || bannerTimer > 0) {
					bannerSprite.update(MathUtil.frameTime);
				}
				updateAchievementTimers();
				if (lightningActive) {
					switch (animPhase) {
					case 0:
						if ((animTimer += MathUtil.frameTime) >= 50) {
							animTimer = 0;
							animPhase = 1;
						}
						break;
					case 1:
						if ((animTimer += MathUtil.frameTime) >= 50) {
							// The intro backdrop waits 50 ms, then widens by one entry every 50 ms
							// until it covers frameTable, after which the animation stops.
							if (++backdropStep >= lightningTiles.length) {
								lightningActive = false;
							}
							animTimer = 0;
						}
						break;
					default:
						break;
					}
				}
				int pauseKey;
				// Key 18 pauses, and so does a pending forceRedraw, but the latter only once per
				// level because pauseTriggered stays set. pauseLocked blocks both. savedIndices[4]
				// is reset so the pause menu opens on its first item.
				if (((pauseKey = MathUtil.getPressedKey()) == 18 || MathUtil.forceRedraw && !pauseTriggered) && !stateChangePending) {
					pauseTriggered = true;
					pauseLevelSound();
					pauseLevelSound();
					MathUtil.clearInput();
					savedIndices[4] = 0;
					changeState(10);
				}
				// in-game cheat key sequences
				boolean cheatEntered = false;
				checkCheats: {
					int key;
					if ((key = MathUtil.getPressedKey()) == cheatCodeC[cheatCIndex]) {
						if (++cheatCIndex == cheatCodeC.length) {
							cheatCIndex = 0;
							// This jumps to the level that follows the current one in stateCodes
							// order.
							if (indexOfId(currentLevel) + 1 < stateCodes.length) {
								runCommand(114, stateCodes[indexOfId(currentLevel) + 1], -1, -1, -1);
							}
							cheatEntered = true;
							break checkCheats;
						}
					} else if (key != -1) {
						cheatCIndex = 0;
					}
					// Once the whole cheatCodeD sequence is entered, the next real key picks the
					// preset: 7, 8 or 9 set specialMeter 1000/2000/3000. Any other key only resets the
					// sequence, but it still counts as a cheat entry and skips the rest of the
					// frame.
					if (cheatDIndex == cheatCodeD.length) {
						if (key != -1) {
							cheatDIndex = 0;
							if (key == 7) {
								GameCanvas.specialMeter = 1000;
								specialStat = 100;
							} else if (key == 8) {
								GameCanvas.specialMeter = 2000;
								specialStat = 200;
							} else if (key == 9) {
								GameCanvas.specialMeter = 3000;
								specialStat = 300;
							}
							cheatEntered = true;
						}
					} else {
						if (key == cheatCodeD[cheatDIndex]) {
							new StringBuffer().append("Cheat code: ").append(cheatCIndex);
							cheatDIndex++;
						} else if (key != -1) {
							cheatDIndex = 0;
						}
						if (key == cheatCodeE[cheatEIndex]) {
							if (++cheatEIndex == cheatCodeE.length) {
								cheatEIndex = 0;
								if (GameCanvas.invincible) {
									GameCanvas.invincible = false;
								} else {
									GameCanvas.invincible = true;
								}
								cheatEntered = true;
							}
						} else if (key != -1) {
							cheatEIndex = 0;
						}
					}
				}
				if (cheatEntered) {
					return;
				}
				if (MathUtil.wasKeyPressed(17)) {
					// Key 17 cycles toggleStep 0 → 1 → 2 → 3 → 0. soundToggle is on only at step
					// 1, and showHints only at step 3.
					switch (toggleStep) {
					case 0:
						toggleStep = 1;
						soundToggle = true;
						showHints = false;
						break;
					case 1:
						toggleStep = 2;
						soundToggle = false;
						showHints = false;
						break;
					case 2:
						showHints = true;
						toggleStep = 3;
						soundToggle = false;
						break;
					case 3:
						toggleStep = 0;
						soundToggle = false;
						showHints = false;
						break;
					default:
						break;
					}
				}
			}
			if (phase == 2) {
				paintLevel();
			}
			return;
		case 15:
			handleCredits(phase);
			return;
		case 19:
			handleStatsScreen(phase);
			return;
		case 20:
			if (phase == 0) {
				setSoftKeys(7, 6, false);
				needsRedraw = true;
				dimPending = true;
				blinkTimer = 0;
				blinkOn = true;
				// Entering this screen resets the battle count to 3 and saves it. Confirm goes to
				// loading type 3, and 19 returns to the main menu through type 2.
				configData[36] = 3;
				GameCanvas.livesLeft = 3;
				writeSave();
			}
			if (phase == 1) {
				int key;
				if ((key = MathUtil.getPressedKey()) != 18 && key != 5 && key != 11) {
					if (key == 19) {
						dialog.play(10, 1);
						savedIndices[0] = 0;
						nextScreen = 2;
						loadingTarget = 6;
						changeState(4);
					}
				} else {
					nextScreen = 3;
					changeState(4);
				}
			}
			if (phase == 2) {
				// Text 26 blinks with a 500 ms period. On the hidden half, the next paint redraws
				// the whole frame and the overlay to erase it.
				if (blinkPending) {
					blinkPending = false;
					paintLevel();
					dimPending = true;
					needsRedraw = true;
				}
				if (dimPending) {
					setFillColor(1342177280);
					fillAlphaRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					dimPending = false;
				}
				if (needsRedraw) {
					drawText(3, 0, lookupText(30), MathUtil.screenWidth >> 1, 230, 3);
					needsRedraw = false;
				}
				if (blinkTimer <= 0) {
					blinkOn = !blinkOn;
					blinkTimer = 500;
					if (blinkOn) {
						drawText(3, 0, lookupText(26), MathUtil.screenWidth >> 1, 55, 3);
						break;
					}
					blinkPending = true;
					break;
				}
				blinkTimer -= MathUtil.frameTime;
			}
			return;
		case 21:
			handleComicsMenu(phase);
			return;
		case 22:
			runRatingStage(phase);
			return;
		case 23:
			handleExtrasMenu(phase);
			return;
		case 24:
			handleHelpScreen(phase);
			return;
		case 25:
			runRecordsStage(phase);
			return;
		case 26:
			runAppearanceStage(phase);
			return;
		case 200:
			showQuitScreen();
			return;
		default:
			// An unknown state does nothing in any phase.
			new StringBuffer().append("State [").append(activeIndex).append("] is undefined.");
			break;
		}
	}

    /**
     * Handles one frame. When a dialog is up (dialogOpen), it reads keys and redraws the dialog.
     * Otherwise it updates and draws the game state.
     */
    private void updateFrame() {
        if(stateEnterPending) {
            stateEnterPending = false;
            blinkPhase = 0;
            elapsedTicks = 0;
            handleState(0);
        }
        if(dialogOpen) {
            int key = MathUtil.getPressedKey();
            // In menu 1, any of these four keys toggles between options 0 and 1.
            if(menuIndex == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                promptChoice = (promptChoice + 1) % 2;
                needsRedraw = true;
            }
            if(key == 18 || key == 5 || key == 11) {
                menuState = 3;
                promptAnswered = true;
                switch(menuIndex) {
                case 0:
                    dialog.play(7, 1);
                    break;
                case 1:
                    dialog.play(4, 1);
                    break;
                }
            }
            // Key 19 is accepted only in menu 1 and only when allowSpecialKey is set. It selects
            // the third option, 2, which the two-key toggle never reaches.
            if(menuIndex == 1 && allowSpecialKey && key == 19) {
                promptAnswered = true;
                menuState = 3;
                promptChoice = 2;
                switch(menuIndex) {
                case 0:
                    dialog.play(7, 1);
                    break;
                case 1:
                    dialog.play(4, 1);
                    break;
                }
            }
            processPending(true);
            // A repaint request resets the selection to defaultOption, discarding any toggle made
            // earlier in this frame.
            if(MathUtil.forceRedraw)
                promptChoice = defaultOption;
            if(needsRedraw || MathUtil.forceRedraw) {
                handleState(2);
                needsRedraw = false;
                if(dialogOpen) {
                    Graphics gfx = MathUtil.screen;
                    MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                    needsRedraw = true;
                    int baseY = Updatable.dialogY;
                    int panelHeight = lineHeight + 24;
                    setFillColor(0x90000000);
                    fillAlphaRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                    dialog.draw();
                    if(needsRedraw) {
                        if(menuIndex == 0) {
                            fonts[3].drawString(gfx, titleText, MathUtil.screenWidth >> 1, baseY, 3);
                        } else if(menuIndex == 1 && (dialog.animId == 3 || dialog.animId == 2 && dialog.frameIndex > 3)) {
                            panelHeight += 78;
                            int rowY = baseY - (panelHeight >> 1) + 12 - 2 + (lineHeight >> 1);
                            fonts[3].setPalette(0);
                            fonts[3].drawString(gfx, titleText, MathUtil.screenWidth >> 1, rowY + 15 + 9, 3);
                            int optionY = rowY + ((lineHeight >> 1) + 16 + 23);
                            fonts[3].measure(MathUtil.getText(6), null);
                            int lineH = Sprite.textHeight;
                            MathUtil.screen.setColor(0x75d0ff);
                            // For option 0 the highlight sits 23 pixels lower. That matches the
                            // 23-pixel step between the two text rows, so the bar, frame and icon
                            // must all use the same offset.
                            MathUtil.fillRect(23, (optionY + 8 - 2) - lineH + (promptChoice == 0 ? 23 : 0), 194, lineH + 1);
                            MathUtil.fillRect(23, (optionY + 8 - 2) - lineH + (promptChoice == 0 ? 23 : 0), 194, lineH + 2);
                            fonts[5].drawFrame(MathUtil.screen, 72, 22, (optionY + 8 - 2) - lineH + (promptChoice == 0 ? 23 : 0), 0, 0, 0);
                            iconSprite.x = 218;
                            iconSprite.y = (optionY + 8 - 2) - lineH + (promptChoice == 0 ? 23 : 0);
                            iconSprite.update(MathUtil.frameTime);
                            iconSprite.draw();
                            fonts[3].setPalette(0);
                            fonts[3].drawString(gfx, MathUtil.getText(6), GameConstants.HALF_SCREEN_W, optionY + 1, 3, true);
                            optionY += 23;
                            fonts[3].setPalette(0);
                            fonts[3].drawString(gfx, MathUtil.getText(7), GameConstants.HALF_SCREEN_W, optionY + 1, 3, true);
                        }
                    }
                    drawDialogSoftKeys(MathUtil.screen);
                }
            }
            if(!dialogOpen) {
                MathUtil.clearInput();
                handleState(1);
            }
        } else {
            handleState(1);
            if(!dialogOpen) {
                handleState(2);
                drawSoftKeys(MathUtil.screen);
            }
        }
        // Saves the current activeIndex in savedLevel and makes the hovered index active.
        // nextState becomes -1 so the swap happens only once.
        if(stateChangePending) {
            handleState(3);
            stateChangePending = false;
            stateEnterPending = true;
            savedLevel = activeIndex;
            activeIndex = nextState;
            nextState = -1;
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
            GameCanvas entry = new GameCanvas();
            entry.init(fields);
            GameCanvas.add(entry, 5);
        }
    }

    private static void loadInstances(byte[] data) {
        int pos = 0;
        int[] values;
        entityCount = 0;
        // The camera is created before any instance record is read, so it always exists even when
        // the tile data is empty.
        camera = GameCanvas.createFromData(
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
            GameCanvas.createFromData(values);
        }
    }

    /**
     * Each byte becomes two entries, high nibble first: 0xA7 gives 10 and then 7. The mask removes
     * the sign bits that >> copies in from negative bytes.
     */
    private static void expandNibbles(byte[] data) {
        tilePhysics = new byte[data.length << 1];
        int out = 0;
        for(int src = 0; src < data.length; src++) {
            tilePhysics[out++] = (byte) (data[src] >> 4 & 0xF);
            tilePhysics[out++] = (byte) (data[src] & 0xF);
        }
    }

    private static boolean finishPendingLoad() {
        // Starts the queued target only when both flags are set. loadingTarget is cleared to -1 so
        // the same target is not started twice.
        if(loadTargetPending && loadDone) {
            changeState(loadingTarget);
            loadTargetPending = false;
            loadingTarget = -1;
            return true;
        }
        return false;
    }

    /**
     * Runs one loading step per call and advances menuSubState, setting loadDone once it reaches
     * progressTotal. loadPhase picks the phase: 0 loads shared data, 1 loads a level, 2 unloads,
     * and 3 unloads then goes straight on to a level load.
     */
    private void runLoadStep() {
        if(loadPhase == 0) {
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
                fonts[7] = loadSprite(3, 1, true, true);
                fonts[8] = loadSprite(4, 3, true, true);
                fonts[9] = loadSprite(5, 1, true, true);
                fonts[10] = loadSprite(6, 1, true, true);
                fonts[11] = loadSprite(7, 1, true, true);
                break;

            case 3: // load particle table
                statusText = "PARTICLES TABLE --";
                effectSprite = new Animation(
                        fonts[10], MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                levelMenu = new Animation(
                        fonts[10], MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                loadLevelParams(MathUtil.readPackEntry(9));
                EntityPool.loadTables(MathUtil.readPackEntry(10));
                break;

            case 4: // close system pack
                statusText = "CLOSE SYSTEM PACK --";
                MathUtil.closePack();
                dialog = new Animation(fonts[5],
                        MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                iconSprite = new Animation(fonts[5],
                        MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                iconSprite.play(15, -1);
                badgeSprite = new Animation(fonts[5],
                        MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                badgeSprite.play(20, -1);
                overlaySprite = new Animation(fonts[5],
                        MathUtil.screenWidth >> 1,
                        MathUtil.screenHeight >> 1);
                cornerSprite = new Animation(fonts[5], 0, 0);
                cornerSprite.play(11, -1);
                // the hero on the stats panel (fonts[6] frame 0 at 170,150); its palette is the costume
                portrait = new Animation(fonts[6], 170, 150);
                portrait.play(0, -1);
                break;

            case 5: // load sound engine
                statusText = "-- LOAD SOUND ENGINE --";
                try {
                    MathUtil.openPack("/0");
                    int streamCount = 15;
                    SoundBank.activeClip = -1;
                    SoundBank.streams = new ByteArrayInputStream[streamCount];
                    SoundBank.streamSizes = new int[streamCount];
                    // Each stream is read inside its own try block. An entry that fails leaves its
                    // slot null and its size 0, and the remaining streams still load.
                    for(int i2 = 0; i2 < streamCount; i2++) {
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
                    Animation.loadSound("/3", menuSubState - 5);
                    break;
                } catch(Exception unused) {
                    break;
                }
            }
        } else
        if(loadPhase == 1) {
            switch(menuSubState) {
            case 0:
                GameCanvas.resetAll();
                break;

            case 1: // level tileset sprite
                MathUtil.openPack("/7");
                // Passing the mask 1 << bits builds only the palette numbered bits, which
                // setPalette then selects. For example, bits 2 gives mask 4, so only palette 2 is
                // built.
                levelTileset = loadSprite(
                        levelSpriteIds[currentLevel],
                        1 << levelTileBits[currentLevel],
                        true, false);
                levelTileset.setPalette(levelTileBits[currentLevel]);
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
                MathUtil.openPack(levelPackPaths[currentLevel]);
                try {
                    levelViewWidth = MathUtil.screenWidth;
                    levelViewHeight = MathUtil.screenHeight;
                    // Half the screen size expressed in the scaled coordinate space. For example,
                    // a 240-pixel width with a shift of 8 gives 120 << 8 = 30720.
                    cameraOffsetX = (levelViewWidth >> 1) << GameFlags.scaleShift;
                    cameraOffsetY = (levelViewHeight >> 1) << GameFlags.scaleShift;

                    // The clip starts 5 pixels in and is 10 pixels smaller than the screen, which
                    // leaves a 5-pixel margin on every side.
                    clipBounds[0] = 5;
                    clipBounds[1] = 5;
                    clipBounds[2] = levelViewWidth - 10;
                    clipBounds[3] = levelViewHeight - 10;

                    Animation.setViewport(
                            ScreenSize.SCREEN_WIDTH,
                            ScreenSize.SCREEN_HEIGHT, 16, 16);
                    if(isFinalState()) {
                        Animation.loadLayer(1, MathUtil.readPackEntry(0), MathUtil.readPackEntry(1), MathUtil.readPackEntry(2),
                                levelTileset,
                                sticky,

                                16, 1, 0);
                        Animation.setLayerPosition(1, 0, 0);
                    } else {
                        Animation.loadLayer(1, MathUtil.readPackEntry(0), MathUtil.readPackEntry(1), MathUtil.readPackEntry(2),
                                levelTileset,
                                sticky,

                                16, 0, 0);
                        Animation.setLayerPosition(1, 0, 0);
                    }
                    expandNibbles(MathUtil.readPackEntry(3));
                    // Sized as (layerInfo[1][2] + 1) * (layerInfo[1][3] + 1). For example, values
                    // of 19 and 14 give 20 * 15 = 300.
                    phyDataLength = (Animation.layerInfo[1][2] + 1)
                        * (Animation.layerInfo[1][3] + 1);
                    break;
                } catch(Exception exception) {
                    break;
                }

            case 3: // load instance layer
                heroActor = null;
                loadInstances(MathUtil.readPackEntry(4));
                break;

            case 4: // load cinematic script
                loadCinematics(MathUtil.readPackEntry(5));
                MathUtil.closePack();
                break;

            case 5: // load miscellaneous sprites
                bannerSprite = new Animation(fonts[4], Updatable.bannerX, 70);
                bannerSprite.play(29, -1);
                break;

            // Step 6 opens the object pack once. The default branch loads the remaining object
            // sprites from it without reopening.
            case 6:
                MathUtil.openPack("/8");
                new StringBuffer().append("load obj sprite step ").append(
                        menuSubState - 6);
                GameCanvas.loadObjectSprite(menuSubState - 6);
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
                GameCanvas.loadCharSprite(menuSubState - 50);
                break;

            // Step 54 closes "/9" before any per-character pack is opened. Steps 54 to 57 map to
            // characters 0 to 3. Steps 58 and 59 are caught by their own cases before the default
            // range check is reached.
            case 54: {
                MathUtil.closePack();
                int idx = menuSubState - 54;
                new StringBuffer().append("load char mmap step ").append(idx);
                if(GameCanvas.charLoaded[idx] && GameCanvas.charHasMap[idx]) {
                    MathUtil.openPack(mmapPaths[idx]);
                    for(int i2 = 0; i2 < mmapCounts[idx]; i2++) {
                        GameCanvas.charSprites[idx].setModuleMap(i2, MathUtil.readPackEntry(i2));
                    }
                    MathUtil.closePack();
                }
                break;
            }

            case 58: // set default values
                GameCanvas.prepareLevel();
                GameCanvas.resetLevelState();
                qteKey = 0;
                qteSucceeded = false;
                qteActive = false;
                delayTimer = 0;
                GameCanvas.levelKills = 0;
                statPoints = savedStatPoints;
                // Fast mode forces collision flags to 3. Otherwise the value comes from config
                // byte 36.
                if(fastMode) {
                    GameCanvas.livesLeft = 3;
                } else {
                    GameCanvas.livesLeft = configData[36];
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
                effectActors = EntityPool.createActors();
                entityPool = new GameCanvas[8];
                initStormEffects();
                setCurrentMode(0);
                break;

            // Reached only for sub-states that have no case of their own: 7..49 for object
            // sprites, 51..53 for character sprites, and 55..57 for character module maps.
            default:
                if(menuSubState > 6 && menuSubState < 50) {
                    new StringBuffer().append("load obj sprite step ").append(
                            menuSubState - 6);
                    GameCanvas.loadObjectSprite(menuSubState - 6);
                    break;
                }
                if(menuSubState > 50 && menuSubState < 54) {
                    new StringBuffer().append("*load char sprite step ").append(
                            menuSubState - 50);
                    GameCanvas.loadCharSprite(menuSubState - 50);
                    break;
                }
                if(menuSubState > 54 && menuSubState < 59) {
                    int idx = menuSubState - 54;
                    new StringBuffer().append("load char mmap step ").append(idx);
                    if(!GameCanvas.charLoaded[idx] || !GameCanvas.charHasMap[idx]) {
                        break;
                    }
                    MathUtil.openPack(mmapPaths[idx]);
                    for(int i2 = 0; i2 < mmapCounts[idx]; i2++) {
                        GameCanvas.charSprites[idx].setModuleMap(i2, MathUtil.readPackEntry(i2));
                    }
                    MathUtil.closePack();
                    break;
                }
                break;
            }
        } else
        if(loadPhase == 2 || loadPhase == 3) {
            // Read once before the switch, so the splash reload in step 2 and the finish flags in
            // step 3 agree on whether this was target 6.
            boolean returningToMenu = loadingTarget == 6;
            switch(menuSubState) {
            case 0: // entities
                statusText = "ENTITIES --";
                try {
                    // The whole teardown is inside one try block. If destroying the actors throws,
                    // the pool is neither cleared nor released.
                    GameCanvas.destroyAll();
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
                GameCanvas.freeSprites();
                bannerSprite = null;
                break;

            case 2: // tilesets
                statusText = "TILESETS --";
                levelTileset.release();
                levelTileset = null;
                Animation.freeLayer(1);
                mapSprite = null;

                if(loadPhase == 3) {
                    // Setting the sub-state to -1 lets the increment at the end of this call start
                    // the level load at step 0. The entity and sprite teardown in steps 0 and 1
                    // has already run by this point.
                    loadPhase = 1;
                    menuSubState = -1;
                }

                // The splash image is reloaded after the tilesets are freed, but only when the
                // target is 6.
                if(returningToMenu) { // reload splash image
                    MathUtil.openPack("/6");
                    byte[] data = MathUtil.readPackEntry(0);
                    images[0] = Image.createImage(data, 0, data.length);
                    MathUtil.closePack();
                }
                break;

            // The finish flags are set only for target 6. Other targets rely on loadDone alone.
            case 3: // done
                if(returningToMenu) {
                    pauseTriggered = false;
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

    static Sprite loadSprite(int id, int mask, boolean loadAll, boolean freeModules) {
        return loadSpriteFull(id, mask, 0, 0, loadAll, freeModules, false);
    }

    /**
     * Each set bit of mask names a palette. That palette is adjusted (mode 1, using arg) or
     * derived (mode 2) before its images are built. For example, mask 5 visits bits 0 and 2. The
     * loop stops once no higher set bits remain.
     */
    private static Sprite loadSpriteFull(int id, int mask, int mode, int arg, boolean loadAll, boolean freeModules,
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
        if(loadAll && freeModules) {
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

    private static void setSoftKeys(int rightLabel, int leftLabel, boolean flag) {
        leftSoftKey = leftLabel;
        rightSoftKey = rightLabel;
        busy = flag;
    }

    private static void drawSoftKeys(Graphics graphics) {
        drawing = true;
        if (fonts != null && fonts[3] != null && fonts[5] != null && fonts[3] != null) {
            fonts[3].setPalette(0);
            if (leftSoftKey != -1) {
                if (leftSoftKey == -2) {
                    fonts[5].drawFrame(MathUtil.screen, 61, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 0, 0);
                } else if (MathUtil.getText(leftSoftKey).equals("\u8df3\u8fc7")) {
                    // A label equal to this fixed string is drawn at the right edge instead of the
                    // left.
                    fonts[3].drawString(graphics, MathUtil.getText(leftSoftKey), MathUtil.screenWidth - 4, MathUtil.screenHeight, 40, true);
                } else {
                    fonts[3].drawString(graphics, MathUtil.getText(leftSoftKey), 4, MathUtil.screenHeight, 36, true);
                }
            }

            if (rightSoftKey != -1) {
                if (rightSoftKey == -2) {
                    // This frame sits 5 pixels lower than the one drawn for leftSoftKey.
                    fonts[5].drawFrame(MathUtil.screen, 61, MathUtil.screenWidth >> 1, (MathUtil.screenHeight >> 1) + 5, 0, 0, 0);
                } else {
                    fonts[3].drawString(graphics, MathUtil.getText(rightSoftKey), MathUtil.screenWidth - 4, MathUtil.screenHeight, 40, true);
                }
            }
        }

        drawing = false;
    }

    private static void setList(int savedSlot, int[] items, int rows) {
        setListAt(savedSlot, items, rows, 0);
    }

    private static void setListAt(int savedSlot, int[] items, int rows, int style) {
        currentList = items;
        itemCount = items.length;
        levelScroll = style;
        int slot = 0;

        // The left index is evaluated before slot++, so each entry lands at the same position in
        // slotValues; the copy lets entries be flagged without touching the caller's array.
        while (slot < itemCount) {
            slotValues[slot] = items[slot++];
        }

        listOffset = 0;
        visibleRows = rows;
        // A negative savedSlot starts at the top. Otherwise the cursor is restored from
        // savedIndices and scrolled onto the last visible row. For example, cursor 11 with 9 rows
        // gives listOffset 3.
        cursor = savedSlot < 0 ? 0 : savedIndices[savedSlot];
        if (cursor >= itemCount) {
            cursor = 0;
        }

        if (cursor > visibleRows - 1) {
            listOffset = cursor - (visibleRows - 1);
        }
    }

    private static void initMenu() {
        setListAt(0, mainMenuItems, 9, 0);
        // When configData[9] is 0, entry 77 is flagged and removed. Entry 47 is flagged only when
        // comicBits is 0.
        if (configData[9] == 0) {
            disableItem(77, true);
        }

        if (comicBits == 0) {
            disableItem(47, false);
        }

    }

    // Marks the entry as disabled (high bit); when remove is set, the entries after it are shifted down.
    private static void disableItem(int itemId, boolean remove) {
        boolean removed = false;

        for (int slot = 0; slot < itemCount; ++slot) {
            if (slotValues[slot] == itemId) {
                slotValues[slot] |= Integer.MIN_VALUE;
                if (remove) {
                    removed = true;
                }
            }

            // Once a removed entry is found, every later slot takes its successor's value, so the
            // list closes up by one and the flagged value itself is overwritten.
            if (removed) {
                slotValues[slot] = slotValues[slot + 1];
            }
        }

        if (removed) {
            --itemCount;
            if (cursor >= itemCount) {
                cursor = 0;
            }

            if (cursor > visibleRows - 1) {
                listOffset = cursor - (visibleRows - 1);
            }
        }

    }

    private static void updateMenu() {
        if (textOverflow > 0) {
            // The scroll advances by (100 * frameTime) >> 10. For example, frameTime 50 gives 5000
            // >> 10 = 4.
            scrollDelta += 100 * MathUtil.frameTime >> 10;
            if (scrollDelta > textOverflow + 100) {
                // Restarting at -100 gives a pause before the label scrolls again, because scrollX
                // stays clamped to 0 while scrollDelta is negative.
                scrollDelta = -100;
            }

            needsRedraw = true;
        } else {
            scrollDelta = 0;
        }

        // && binds tighter than ||, so ids 4 and 7 switch at once while the others wait for their
        // animation to finish. The one-shot opening animation is chosen by levelScroll, and values
        // above 5 leave it unchanged.
        if (dialog.animId == 4 || dialog.animId == 10 && dialog.isFinished()
                || dialog.animId == 19 && dialog.isFinished()
                || dialog.animId == 23 && dialog.isFinished()
                || dialog.animId == 7
                || dialog.animId == 26 && dialog.isFinished()
                || dialog.animId == 29 && dialog.isFinished()) {
            switch (levelScroll) {
            case 0:
                if (promptTextId == 389) {
                    dialog.play(2, 1);
                } else {
                    dialog.play(8, 1);
                }
                break;
            case 1:
                dialog.play(5, 1);
                break;
            case 2:
                dialog.play(17, 1);
                break;
            case 3:
                dialog.play(21, 1);
                break;
            case 4:
                dialog.play(24, 1);
                break;
            case 5:
                dialog.play(27, 1);
            }
        } else if (dialog.animId == 2 || dialog.animId == 8 || dialog.animId == 5 || dialog.animId == 21 || dialog.animId == 17 || dialog.animId == 24 || dialog.animId == 27) {
            // When the opening finishes, the looping animation for the same levelScroll starts
            // (count -1).
            if (dialog.isFinished()) {
                switch (levelScroll) {
                case 0:
                    dialog.play(9, -1);
                    break;
                case 1:
                    dialog.play(6, -1);
                    break;
                case 2:
                    dialog.play(18, -1);
                    break;
                case 3:
                    dialog.play(22, -1);
                    break;
                case 4:
                    dialog.play(25, -1);
                    break;
                case 5:
                    dialog.play(28, -1);
                }
            }

            needsRedraw = true;
        }

        int key = MathUtil.getPressedKey();
        if (activeIndex != 7 && (key == 1 || key == 8) || activeIndex == 7 && (key == 3 || key == 10)) {
            if (activeIndex != 24) {
                playSound(5, false);
            }

            // The newly selected label restarts its scroll from the start pause.
            scrollDelta = -100;

            // This loop skips entries whose high bit is set and wraps around at both ends. At
            // least one entry must be enabled or it never ends.
            do {
                if (--cursor < listOffset) {
                    --listOffset;
                }

                if (cursor < 0) {
                    cursor = itemCount - 1;
                    // After wrapping to the last item, the final page is shown. For example, 12
                    // items and 9 rows give listOffset 3.
                    listOffset = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
                }
            } while ((slotValues[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            needsRedraw = true;
        }

        if (activeIndex != 7 && (key == 2 || key == 14) || activeIndex == 7 && (key == 4 || key == 12)) {
            scrollDelta = -100;
            if (activeIndex != 24) {
                playSound(5, false);
            }

            do {
                if (++cursor > listOffset + visibleRows - 1) {
                    ++listOffset;
                }

                if (cursor == itemCount) {
                    cursor = 0;
                    listOffset = 0;
                }
            } while ((slotValues[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            needsRedraw = true;
        }

    }

    private static boolean processPending(boolean flag) {
        // A non-zero menuState with dirtyFlag 0 sets dirtyFlag to -1, which forces the transition
        // below without waiting for the dialog to finish. This method always returns false.
        if (menuState != 0 && dirtyFlag == 0) {
            dirtyFlag = -1;
        }

        dialog.update(MathUtil.frameTime);
        if (dialog.isFinished() || dirtyFlag == -1) {
            if (menuState == 4) {
                changeState(loadingTarget);
                menuState = 0;
            } else if (menuState == 1) {
                changeState(4);
                menuState = 0;
            } else if (menuState == 2) {
                new StringBuffer().append(" gameMenus.GetAnim() ").append(dialog.animId);
                // Opening animations 10 and 4 keep menuState at 2, so a later call replaces them
                // with the looping animation for menuIndex.
                if (dialog.animId == 10 || dialog.animId == 4) {
                    dialogOpen = true;
                    switch (menuIndex) {
                    case 0:
                        dialog.play(5, 1);
                        break;
                    case 1:
                        dialog.play(2, 1);
                    }

                    dirtyFlag = 1;
                    return false;
                }

                dialogOpen = true;
                switch (menuIndex) {
                case 0:
                    dialog.play(6, -1);
                    break;
                case 1:
                    dialog.play(3, -1);
                }

                dirtyFlag = 1;
                menuState = 0;
            } else if (menuState == 3) {
                dialogOpen = false;
                dirtyFlag = 1;
                needsRedraw = true;
                menuState = 0;
            }

            return false;
        } else {
            needsRedraw = true;
            return false;
        }
    }

    private static void drawMenu(Graphics graphics, int x, int y) {
        placeMenu(GameConstants.HALF_SCREEN_W_THIRD, MenuConstants.MENU_Y);
    }

    private static void placeMenu(int x, int y) {
        MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        dialog.x = x;
        dialog.y = y;
        dialog.draw();
    }

    private static void drawItems(Graphics graphics, int y) {
        drawItemList(graphics, 0, y, 3);
    }

    private static void drawItemList(Graphics graphics, int x, int y, int anchor) {
        // The block of rows is centred on y. For example, 9 rows move it up (8 * 23) >> 1 = 92.
        y -= ((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 23 >> 1;

        for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); ++row) {
            int index;
            if ((index = (listOffset + row) % itemCount) >= 0) {
                // The top four bits, including the disabled flag, are masked off before the text
                // lookup.
                String label = MathUtil.getText(slotValues[index] & 0xfffffff);
                fonts[3].measure(label.toUpperCase(), null);
                int labelWidth = Sprite.textWidth;
                int rowHeight = Sprite.textHeight + 3;
                if ((slotValues[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    fonts[3].setPalette(1);
                } else if (row + listOffset == cursor) {
                    // How far the selected label overflows the 154-pixel text area; positive makes it scroll.
                    textOverflow = labelWidth + 5 - 154;
                    if (textOverflow > 0) {
                        // For example, a label 160 wide gives 160 + 5 - 154 = 11, and then 21 with
                        // the extra 10.
                        textOverflow += 10;
                    }

                    fonts[3].setPalette(0);
                    // The highlight bar and icon are drawn only while one of the looping
                    // animations is running.
                    if (dialog.animId == 3 || dialog.animId == 6 || dialog.animId == 9 || dialog.animId == 22 || dialog.animId == 25 || dialog.animId == 28 || dialog.animId == 18) {
                        MathUtil.screen.setColor(7721215);
                        MathUtil.fillRect(27, y + 8 - rowHeight, 191, rowHeight - 1);
                        fonts[5].drawFrame(MathUtil.screen, 72, 26, y + 8 - rowHeight, 0, 0, 0);
                        iconSprite.x = 218;
                        iconSprite.y = y + 8 - rowHeight;
                        iconSprite.update(MathUtil.frameTime);
                        iconSprite.draw();
                    }
                } else {
                    fonts[3].setPalette(0);
                }

                // Under activeIndex 23, rows 2 to 5 are drawn in palette 1, the same palette used
                // for disabled entries, when their unlock conditions are not met.
                if (activeIndex == 23 && (index == 2 && countComics() == 0 || index == 3 && (unlockMask >> 1 & 1) == 0 || index == 4 && (unlockMask >> scoreBase + 1 & 1) == 0 || index == 5 && (unlockMask >> scoreBase + 1 & 1) == 0 && (unlockMask >> 1 & 1) == 0)) {
                    fonts[3].setPalette(1);
                }

                if (activeIndex == 13 && (unlockMask & 1 << index) == 0) {
                    fonts[3].setPalette(1);
                }

                // scrollX is clamped to the range 0..textOverflow, so the label holds still at
                // both ends of its scroll.
                int scrollX = Math.max(0, Math.min(textOverflow, scrollDelta));
                // Labels are clipped to the 154-pixel area that starts at x 45.
                MathUtil.setClip(45, 0, 154, MathUtil.screenHeight);
                // In the flag and empty lists, rows set to palette 1 are switched back to palette
                // 0 before drawing.
                if (currentList == flagIcons || currentList == achievementNameIds) {
                    if (fonts[3].getPalette() == 1) {
                        fonts[3].setPalette(0);
                        if (row + listOffset == cursor) {
                            if (textOverflow > 0) {
                                fonts[3].drawString(graphics, label.toUpperCase(), 55 - scrollX, y, 6, true);
                            } else {
                                fonts[3].drawString(graphics, label.toUpperCase(), (MathUtil.screenWidth >> 1) + 1, y, 3, true);
                            }
                        } else if (labelWidth + 5 - 154 > 0) {
                            // Unselected overflowing labels are cut to 10 characters plus "...",
                            // or to 9 when the tenth character is a space.
                            int cut = 10;
                            if (label.charAt(9) == 32) {
                                cut = 9;
                            }

                            String shortLabel = label.substring(0, cut) + "...";
                            fonts[3].drawString(graphics, shortLabel.toUpperCase(), 55, y, 6, true);
                        } else {
                            fonts[3].drawString(graphics, label.toUpperCase(), (MathUtil.screenWidth >> 1) + 1, y, 3, true);
                        }
                    } else {
                        drawing = true;
                        if (row + listOffset == cursor) {
                            if (textOverflow > 0) {
                                fonts[3].drawString(graphics, label.toUpperCase(), 55 - scrollX, y, 6, true);
                            } else {
                                fonts[3].drawString(graphics, label.toUpperCase(), (MathUtil.screenWidth >> 1) + 1, y, 3, true);
                            }
                        } else if (labelWidth + 5 - 154 > 0) {
                            int cut = 10;
                            if (label.charAt(9) == 32) {
                                cut = 9;
                            }

                            String shortLabel = label.substring(0, cut) + "...";
                            fonts[3].drawString(graphics, shortLabel.toUpperCase(), 55, y, 6, true);
                        } else {
                            fonts[3].drawString(graphics, label.toUpperCase(), (MathUtil.screenWidth >> 1) + 1, y, 3, true);
                        }

                        drawing = false;
                    }
                } else {
                    if (row + listOffset == cursor) {
                        if (textOverflow > 0) {
                            fonts[3].drawString(graphics, label.toUpperCase(), 55 - scrollX, y, 6, true);
                        } else {
                            fonts[3].drawString(graphics, label.toUpperCase(), (MathUtil.screenWidth >> 1) + 1, y, 3, true);
                        }
                    } else if (labelWidth + 5 - 154 > 0) {
                        int cut = 10;
                        if (label.charAt(9) == 32) {
                            cut = 9;
                        }

                        String shortLabel = label.substring(0, cut) + "...";
                        fonts[3].drawString(graphics, shortLabel.toUpperCase(), 55, y, 6, true);
                    } else {
                        fonts[3].drawString(graphics, label.toUpperCase(), (MathUtil.screenWidth >> 1) + 1, y, 3, true);
                    }
                }

                MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
            }
            // This 23-pixel row pitch must match the centring step above.
            y += 23;
        }

    }

    private static void drawBubble(int textId, int direction, int x, int y) {
        int sourceId = textId;
        String wrapped;
        String text = MathUtil.getText(textId);
        wrapped = "";
        int shift = 0;

        try {
            fonts[3].measure(text, null);
            int width = Sprite.textWidth + 24;
            int height = Sprite.textHeight + 24;
            // Padded widths under 80 are raised to 80. Widths over 180 are wrapped at 180 and
            // measured again.
            if (width < 80) {
                width = 80;
                wrapped = text;
            } else if (width > 180) {
                wrapped = fonts[3].wrapText(text, 180);
                fonts[3].measure(wrapped, null);
                width = Sprite.textWidth + 24;
                height = Sprite.textHeight + 24;
            }

            // shift moves the bubble back inside the screen when it would cross either edge.
            if (x - (width >> 1) < 0) {
                shift = -(x - (width >> 1));
            }

            if (x + (width >> 1) > MathUtil.screenWidth) {
                shift = MathUtil.screenWidth - (x + (width >> 1));
            }

            MathUtil.screen.setColor(16777215);
            MathUtil.fillRoundRect(x - (width >> 1) + shift, y - height, width + 4, height, 16, 16);
            MathUtil.screen.setColor(0);
            MathUtil.drawRoundRect(x - (width >> 1) + shift, y - height, width + 4, height, 16, 16);
            int flip = 0;
            int tailLeft = x;
            int tailX = x;
            if (direction == 1) {
                tailLeft -= 28;
                flip = 1;
            }

            // The tail is kept at least 6 pixels from the left edge and within 234 on the right.
            // For example, x 10 with direction 1 gives tailLeft -18 and tailX 34.
            if (tailLeft < 6) {
                tailX = x + (-tailLeft + 6);
            }

            if (x + (1 - direction) * 28 > 234) {
                tailX = 234 - (1 - direction) * 28;
            }

            fonts[5].drawFrame(MathUtil.screen, 0, tailX, y, flip, 0, 0);
            // Only text whose padded width is between 80 and 180 reaches here unassigned, and it
            // is drawn unwrapped.
            if (wrapped == "") {
                wrapped = text;
            }

            drawing = true;
            drawText(3, 1, wrapped, x + shift + 2, y - (height >> 1), 3);
            drawing = false;
        } catch (Exception exception) {
            new StringBuffer().append("Bubble Draw Failed ").append(exception);
        }

    }

    public static int indexOfId(int id) {
        for (int index = 0; index < stateCodes.length; ++index) {
            if (stateCodes[index] == id) {
                return index;
            }
        }

        return 0;
    }

    private static void setMessage(String text) {
        menuIndex = 0;
        promptTextId = -1;
        dialogText = text;
        // Text is wrapped to 32 pixels less than the panel width.
        titleText = fonts[3].wrapText(dialogText, SCREEN_WIDTH - 32);
        fonts[3].measure(titleText, null);
        lineHeight = Sprite.textHeight;
        switch (menuState) {
        case 2:
            dialog.play(2, 1);
            break;
        case 5:
            dialog.play(10, 1);
            // State 5 plays opening 10 and then continues as state 2, so processPending later
            // starts the opening for menuIndex.
            menuState = 2;
        }

        needsRedraw = true;
    }

	private static void showPrompt(int textId, int mode, boolean flag) {
		menuIndex = 1;
		allowSpecialKey = true;
		promptTextId = textId;
		dialogText = MathUtil.getText(textId);
		promptChoice = 0;
		defaultOption = 0;
		// The text is wrapped to 32 pixels less than half the screen before it is shown.
		titleText = fonts[3].wrapText(dialogText, SCREEN_WIDTH - 32);
		fonts[3].measure(titleText, null);
		lineHeight = Sprite.textHeight;
		switch(menuState) {
		case 2:
			dialog.play(2, 1);
			break;
		case 5:
			if(textId == 389) {
				dialog.play(4, 1);
			} else {
				dialog.play(10, 1);
			}

			// State 5 is turned into 2 once the dialog state is chosen. Text 389 selects dialog
			// state 4 instead of 10.
			menuState = 2;
		}

		needsRedraw = true;
	}

	private static void drawDialogSoftKeys(Graphics graphics) {
		int savedRightKey = rightSoftKey;
		int savedLeftKey = leftSoftKey;
		boolean savedBusy = busy;
		if(menuIndex == 1) {
			if(allowSpecialKey) {
				setSoftKeys(2, 0, true);
			} else {
				setSoftKeys(-1, 0, true);
			}

			if(dialog.animId == 4 || dialog.animId == 7) {
				setSoftKeys(-1, -1, false);
			}
		} else {
			setSoftKeys(-1, 1, true);
		}

		drawSoftKeys(graphics);
		// The three values read at entry are handed back after the soft keys are drawn.
		setSoftKeys(savedRightKey, savedLeftKey, savedBusy);
	}

	// Replaces every "%sN" (N a single digit) in the pattern with args[N]
	public static String formatText(String pattern, String[] args) {
		String result = "";
		if(pattern.indexOf('%') < 0) {
			return pattern;
		}

		int start = 0;
		int pos = 0;
		do {
			if((pos = pattern.indexOf('%', pos)) >= 0 && pos != pattern.length() - 1) {
				if(pattern.charAt(pos + 1) != 's') {
					new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'");
				}

				int index;
				if((index = pattern.charAt(pos + 2) - '0') >= 0 && index <= 9) {
					String head = new StringBuffer().append(result).append(pattern.substring(start, pos)).toString();
					result = new StringBuffer().append(head).append(args[index]).toString();
					pos = start = pos + 3;
				} else {
					pos++;
				}
			} else {
				result = new StringBuffer().append(result).append(pattern.substring(start)).toString();
				pos = -1;
			}
		} while(pos >= 0);

		return result;
	}

	static String lookupText(int textId) {
		return MathUtil.getText(textId);
	}

	public static boolean isActionHeld(int action) {
		boolean held = false;
		switch(action) {
		case 2:
			if(MathUtil.keyHeld(7)) {
				held = true;
			}

			return held;
		case 8:
			if(MathUtil.keyHeld(9)) {
				held = true;
			}

			return held;
		case 128:
			if(MathUtil.keyHeld(13)) {
				held = true;
			}

			return held;
		case 512:
			if(MathUtil.keyHeld(15)) {
				held = true;
			}

			return held;
		case 1028:
			if(MathUtil.keyHeld(1) || MathUtil.keyHeld(8)) {
				held = true;
			}

			return held;
		case 2304:
			if(MathUtil.keyHeld(2) || MathUtil.keyHeld(14)) {
				held = true;
			}

			return held;
		case 4112:
			if(MathUtil.keyHeld(3) || MathUtil.keyHeld(10)) {
				held = true;
			}

			// Key 7 also counts for action 4112, as it does for action 2.
			if(MathUtil.keyHeld(7)) {
				held = true;
			}

			return held;
		case 8256:
			if(MathUtil.keyHeld(4) || MathUtil.keyHeld(12)) {
				held = true;
			}

			return held;
		default:
			return held;
		}
	}

	/**
	 * Multiplying before dividing keeps precision: divisor 4, value 3, offset 1, factor 10 gives
	 * 30/4+1 = 8. value*factor must fit in an int.
	 */
	static int scaleOffset(int divisor, int value, int offset, int factor) {
		return value * factor / divisor + offset;
	}

	private static void setFillColor(int color) {
		if(fillBuffer == null) {
			// 256 entries form one 16x16 tile for drawRGB.
			fillBuffer = new int[256];
		}

		// The buffer is refilled only when the colour changes, judged by its first entry.
		if(fillBuffer[0] != color) {
			for(int i = 0; i < fillBuffer.length; i++) {
				fillBuffer[i] = color;
			}
		}
	}

	private static void fillAlphaRect(int x, int y, int width, int height) {
		int clipX = MathUtil.screen.getClipX();
		int clipY = MathUtil.screen.getClipY();
		int clipWidth = MathUtil.screen.getClipWidth();
		int clipHeight = MathUtil.screen.getClipHeight();
		// The clip is narrowed to at most width by height, so the last partial 16-pixel tile does
		// not spill. The caller's clip is restored afterwards.
		MathUtil.setClip(clipX < 0 ? 0 : clipX, clipY < 0 ? 0 : clipY,
				(width < clipX + clipWidth ? width : clipX + clipWidth) - (clipX < 0 ? 0 : clipX),
				(height < clipY + clipHeight ? height : clipY + clipHeight) - (clipY < 0 ? 0 : clipY));
		// Tile the 16x16 color buffer over the area, blending with alpha
		for(int tileX = 0; tileX < width; tileX += 16) {
			for(int tileY = 0; tileY < height; tileY += 16) {
				// The top byte of each colour is used as alpha, so the fill blends with what is
				// already drawn.
				MathUtil.drawRGB(fillBuffer, 0, 16, tileX, tileY, 16, 16, true);
			}
		}

		MathUtil.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void resetSave() {
		// The array is 50 bytes so that every offset up to 49 used by writeSave and loadSave
		// exists. buttonHeights must already be set.
		configData = new byte[50];
		configData[7] = 1;
		configData[6] = 0;
		configData[9] = 0;
		configData[0] = (byte)buttonHeights[0];
		configData[38] = 0;
		configData[44] = 0;
		configData[40] = 0;
		configData[49] = 0;
		comicBits = 0;
		unlockMask = 0;
		dataVersion = 0;
		bestCount = 0;
		currentScore = 0;
		confirmFlag = false;
		savedStatPoints = 0;
		statPoints = 0;
		savedPowerStat = 0;
		powerStat = 0;
		savedHealthStat = 0;
		healthStat = 0;
		configData[36] = 3;
		GameCanvas.livesLeft = 3;
		savedSpecialStat = 0;
		GameCanvas.specialMeter = 0;
		healthStat = 0;
		configData[37] = 1;
	}

	public static void writeSave() {
		// Any exception, including a storage failure, is discarded, and the caller gets no signal.
		try {
			configData[2] = 0;
			// Each int is split big-endian into four bytes: comicBits at 10-13, unlockMask 14-17,
			// savedStatPoints 20-23, savedPowerStat 24-27, savedHealthStat 28-31,
			// savedSpecialStat 32-35, bestCount 40-43,
			// currentScore 44-47. dataVersion at 18 and saveFlags at 38 take one byte each, so
			// loadSave must read the same offsets.
			configData[10] = (byte)(comicBits >> 24);
			configData[11] = (byte)(comicBits >>> 16);
			configData[12] = (byte)(comicBits >>> 8);
			configData[13] = (byte)comicBits;
			configData[14] = (byte)(unlockMask >> 24);
			configData[15] = (byte)(unlockMask >>> 16);
			configData[16] = (byte)(unlockMask >>> 8);
			configData[17] = (byte)unlockMask;
			configData[18] = (byte)dataVersion;
			configData[38] = saveFlags;
			configData[20] = (byte)(savedStatPoints >> 24);
			configData[21] = (byte)(savedStatPoints >>> 16);
			configData[22] = (byte)(savedStatPoints >>> 8);
			configData[23] = (byte)savedStatPoints;
			configData[24] = (byte)(savedPowerStat >> 24);
			configData[25] = (byte)(savedPowerStat >>> 16);
			configData[26] = (byte)(savedPowerStat >>> 8);
			configData[27] = (byte)savedPowerStat;
			configData[28] = (byte)(savedHealthStat >> 24);
			configData[29] = (byte)(savedHealthStat >>> 16);
			configData[30] = (byte)(savedHealthStat >>> 8);
			configData[31] = (byte)savedHealthStat;
			configData[32] = (byte)(savedSpecialStat >> 24);
			configData[33] = (byte)(savedSpecialStat >>> 16);
			configData[34] = (byte)(savedSpecialStat >>> 8);
			configData[35] = (byte)savedSpecialStat;
			configData[44] = (byte)(currentScore >> 24);
			configData[45] = (byte)(currentScore >>> 16);
			configData[46] = (byte)(currentScore >>> 8);
			configData[47] = (byte)currentScore;
			configData[40] = (byte)(bestCount >> 24);
			configData[41] = (byte)(bestCount >>> 16);
			configData[42] = (byte)(bestCount >>> 8);
			configData[43] = (byte)bestCount;
			configData[49] = 0;
			MathUtil.storeRecord("Spidey5", configData);
		} catch (Exception e) {
		}

	}

	private static void loadSave() {
		if((configData = MathUtil.loadRecord("Spidey5")) == null) {
			// No stored record yet: defaults are built and written at once, so the next load finds
			// a record.
			freshStart = true;
			resetSave();
			writeSave();
		} else {
			// Bytes are stored big-endian and each is masked with 255 before shifting, because a
			// stored byte of -1 would otherwise sign-extend and set all upper bits. For example,
			// bytes 0, 0, 1, 0x80 read back as 384.
			comicBits = (configData[10] & 255) << 24 | (configData[11] & 255) << 16 | (configData[12] & 255) << 8 | configData[13] & 255;
			unlockMask = (configData[14] & 255) << 24 | (configData[15] & 255) << 16 | (configData[16] & 255) << 8 | configData[17] & 255;
			// This single byte is read without a mask, so dataVersion comes back signed, in
			// -128..127.
			dataVersion = configData[18];
			saveFlags = configData[38];
			savedStatPoints = (configData[20] & 255) << 24 | (configData[21] & 255) << 16 | (configData[22] & 255) << 8 | configData[23] & 255;
			// The loaded totals are copied into statPoints, powerStat, healthStat and specialStat. resetSave
			// does not set these copies, which is why resetAndSave reloads after writing.
			statPoints = savedStatPoints;
			savedPowerStat = (configData[24] & 255) << 24 | (configData[25] & 255) << 16 | (configData[26] & 255) << 8 | configData[27] & 255;
			powerStat = savedPowerStat;
			savedHealthStat = (configData[28] & 255) << 24 | (configData[29] & 255) << 16 | (configData[30] & 255) << 8 | configData[31] & 255;
			healthStat = savedHealthStat;
			savedSpecialStat = (configData[32] & 255) << 24 | (configData[33] & 255) << 16 | (configData[34] & 255) << 8 | configData[35] & 255;
			specialStat = savedSpecialStat;
			bestCount = (configData[40] & 255) << 24 | (configData[41] & 255) << 16 | (configData[42] & 255) << 8 | configData[43] & 255;
			currentScore = (configData[44] & 255) << 24 | (configData[45] & 255) << 16 | (configData[46] & 255) << 8 | configData[47] & 255;
			GameCanvas.livesLeft = configData[36];
			confirmFlag = false;
			configData[37] = 1;
		}

		boolean valid = false;

		int i;
		// configData[0] must equal one of the buttonHeights entries. Any other stored value falls
		// back to buttonHeights[0].
		for(i = 0; i < buttonHeights.length; ++i) {
			if(buttonHeights[i] == configData[0]) {
				valid = true;
				break;
			}
		}

		if(!valid) {
			configData[0] = (byte)buttonHeights[0];
		}

	}

	private static void setSaveSlot(int slot, int value) {
		byte[] record;
		(record = MathUtil.loadRecord("Spidey5"))[1] = (byte)value;
		MathUtil.storeRecord("Spidey5", record);
	}

	private static void resetAndSave() {
		try {
			// The first six bytes, including the sound flag at index 1 and the value at index 0,
			// survive the reset. Everything else returns to defaults.
			byte[] header = new byte[6];

			int i;
			for(i = 0; i < 6; ++i) {
				header[i] = configData[i];
			}

			resetSave();

			for(i = 0; i < 6; ++i) {
				configData[i] = header[i];
			}

			writeSave();
			// Reloading fills the mirrored fields from the freshly written record.
			loadSave();
		} catch (Exception e) {
		}

	}

	private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int direction, int shape) {
		int fromRed = fromColor >> 16 & 255;
		int fromGreen = fromColor >> 8 & 255;
		int fromBlue = fromColor & 255;
		int toRed = toColor >> 16 & 255;
		int toGreen = toColor >> 8 & 255;
		int toBlue = toColor & 255;
		int deltaRed = toRed - fromRed;
		int deltaGreen = toGreen - fromGreen;
		int deltaBlue = toBlue - fromBlue;
		int right = x + width - 1;
		int bottom = y + height - 1;
		int steps = right - x;
		int step;
		int line;
		int red;
		// Direction 4 sweeps right to left, 8 left to right, 16 bottom to top, and 32 top to
		// bottom.
		if(direction == 4) {
			// A one-pixel span would give zero steps. Forcing 1 avoids dividing by zero.
			if(steps == 0) {
				steps = 1;
			}

			step = 0;

			for(line = right - 1; line >= x; --line) {
				// Linear interpolation per line: from 0 to 255 over 4 steps gives 127 at step 2.
				red = fromRed + deltaRed * step / steps;
				int green = fromGreen + deltaGreen * step / steps;
				int blue = fromBlue + deltaBlue * step / steps;
				screen.setColor(red, green, blue);
				if(shape == 2 && line - x < height) {
					y = bottom - (line - x);
				}

				screen.drawLine(line, y, line, bottom);
				++step;
			}

		} else {
			int green;
			if(direction == 8) {
				if(steps == 0) {
					steps = 1;
				}

				step = 0;

				for(line = x; line < right; ++line) {
					int offset = 0;
					red = fromRed + deltaRed * step / steps;
					green = fromGreen + deltaGreen * step / steps;
					int blue = fromBlue + deltaBlue * step / steps;
					screen.setColor(red, green, blue);
					if(shape == 1) {
						if(right - line < height) {
							--bottom;
						}
					} else if(shape == 3) {
						if(bottom - y < 0) {
							offset = -(bottom - y);
						} else {
							offset = bottom - y;
						}
					}

					screen.drawLine(line + offset, y, line, bottom);
					++step;
				}
			} else if(direction == 16) {
				steps = bottom - y;
				if(steps == 0) {
					steps = 1;
				}

				step = 0;

				for(line = bottom - 1; line >= y; --line) {
					red = fromRed + deltaRed * step / steps;
					green = fromGreen + deltaGreen * step / steps;
					int blue = fromBlue + deltaBlue * step / steps;
					screen.setColor(red, green, blue);
					screen.drawLine(x, line, right, line);
					++step;
				}
			} else if(direction == 32) {
				steps = bottom - y;
				if(steps == 0) {
					steps = 1;
				}

				step = 0;

				for(line = y; line < bottom; ++line) {
					red = fromRed + deltaRed * step / steps;
					green = fromGreen + deltaGreen * step / steps;
					int blue = fromBlue + deltaBlue * step / steps;
					screen.setColor(red, green, blue);
					screen.drawLine(x, line, right, line);
					++step;
				}
			}

		}
	}
	public static void drawText(int id, int palette, String text, int x, int y, int anchor) {
		fonts[3].setPalette(palette);
		fonts[3].drawString(screen, text, x, y, anchor, true);
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void wipeBlocksIn(Graphics graphics) {
		int progress = pendingValue;
		if(pendingAction == 16) {
			progress = pendingValue;
		} else {
			progress = transitionLength - pendingValue;
		}

		// With transitionLength 10, action 15 and pendingValue 10, progress is 0 and width is
		// 0*screenWidth/9.
		int width = progress * screenWidth / (transitionLength - (pendingAction == 15 ? 1 : 0));
		if(pendingAction == 16 && pendingValue == transitionLength || pendingAction == 15 && pendingValue == 1) {
			clearScreen(graphics);
		} else {
			// Eight 40-pixel bands grow alternately from the left and the right edge.
			for(int row = 0; row < 8; ++row) {
				graphics.setColor(0);
				if(row % 2 == 0) {
					graphics.fillRect(0, row * 40, width, 40);
				} else {
					graphics.fillRect(screenWidth - width, row * 40, width, 40);
				}
			}
		}

		// Each call uses up one frame. At zero, pendingAction becomes -1 and the transition ends.
		--pendingValue;
		if(pendingValue == 0) {
			pendingAction = -1;
		}

	}

	private static void mosaicIn(Graphics graphics) {
		int progress = pendingValue;
		if(pendingAction == 20) {
			progress = pendingValue;
		} else {
			progress = transitionLength - pendingValue;
		}

		int width = progress * screenWidth / (transitionLength - (pendingAction == 19 ? 1 : 0));
		int height = progress * screenHeight / (transitionLength - (pendingAction == 19 ? 1 : 0));
		int blockWidth = width / 6;
		int blockHeight = height / 8;
		if(pendingAction == 20 && pendingValue == transitionLength || pendingAction == 19 && pendingValue == 1) {
			clearScreen(graphics);
		} else {
			graphics.setColor(0);

			for(int column = 0; column < 6; ++column) {
				for(int row = 0; row < 8; ++row) {
					// A 6 by 8 grid of 40-pixel cells, each block growing from its cell centre at
					// +20.
					graphics.fillRect(column * 40 + 20 - (blockWidth >> 1), row * 40 + 20 - (blockHeight >> 1), blockWidth, blockHeight);
				}
			}
		}

		--pendingValue;
		if(pendingValue == 0) {
			pendingAction = -1;
		}

	}

	private static void diagonalIn(Graphics graphics) {
		if(pendingAction == 24 && pendingValue == transitionLength || pendingAction == 23 && pendingValue == 1) {
			clearScreen(graphics);
		} else {
			graphics.setColor(0);

			// Columns fill in as pendingValue counts down. Even and odd rows advance from opposite
			// sides.
			for(int column = 0; column <= transitionLength - pendingValue; ++column) {
				int row;
				if(column < transitionLength / 2) {
					for(row = 0; row < 8; row += 2) {
						graphics.fillRect((column << 1) * 40, row * 40, 40, 40);
						graphics.fillRect(((transitionLength / 2 - column << 1) - 1) * 40, (row + 1) * 40, 40, 40);
					}
				} else {
					for(row = 0; row < 8; row += 2) {
						graphics.fillRect(((column - transitionLength / 2 << 1) + 1) * 40, row * 40, 40, 40);
						graphics.fillRect((transitionLength - column - 1 << 1) * 40, (row + 1) * 40, 40, 40);
					}
				}
			}
		}

		--pendingValue;
		if(pendingValue == 0) {
			pendingAction = -1;
		}

	}

	public static void checkCollisions(int left, int top, int right, int bottom, boolean flag, GameCanvas actor) {
		int[] rect = new int[] { left, top, right, bottom };
		collideRect(rect, false, actor);
	}

	public static boolean collideRect(int[] rect, boolean solid, GameCanvas actor) {
		boolean blocked = false;
		GameCanvas other;
		if(solid) {
			other = GameCanvas.actorLists[8];
		} else {
			other = GameCanvas.actorLists[6];
		}

		// Only the first overlapping actor is handled and then the method returns. When the actor
		// is heroActor, the scan goes on through the whole list.
		while(other != null) {
			// For non-solid checks, the bottom edge of rect must lie within the other actor's
			// vertical span, and the horizontal ranges must overlap.
			if(solid || rect[3] <= other.bounds[3] && rect[3] >= other.bounds[1] && rect[0] <= other.bounds[2] && rect[2] >= other.bounds[0]) {
				if(solid && (GameCanvas.isStandardLevel() && (actor.kind == 5 || actor.kind == 13 || actor.kind == 24) && GameCanvas.playerGround != null && GameCanvas.playerGround.stats[0] == 0 || actor.kind == 6 && actor.state != 86) || rect[1] > other.bounds[3] || rect[3] < other.bounds[1] || rect[0] > other.bounds[2] || rect[2] < other.bounds[0] || rect[0] < other.bounds[0] && currentLevel != stateCodes[10] && currentLevel != stateCodes[15]) {
					other = other.next;
					continue;
				}

				if(currentLevel == stateCodes[10] && solid && (other.scriptId == 335 || other.scriptId == 316 || other.scriptId == 334) && !GameCanvas.dying) {
					other = other.next;
					continue;
				}

				int left = rect[0] > other.bounds[0] ? rect[0] : other.bounds[0];
				int top = rect[1] > other.bounds[1] ? rect[1] : other.bounds[1];
				int right = rect[2] < other.bounds[2] ? rect[2] : other.bounds[2];
				int bottom = rect[3] < other.bounds[3] ? rect[3] : other.bounds[3];
				if(actor.kind != 13 && actor.kind != 24) {
					if(solid && other.bounds[2] - rect[0] > 26 && actor.screenY - MathUtil.fromFixed(actor.altitude) - 44 > other.bounds[1] + MathUtil.fromFixed(actor.posX - other.posX) / 2 && (top - bottom < 0 ? -(top - bottom) : top - bottom) > 40 && right > 0 && actor.kind == 5 && actor.screenX < other.bounds[2]) {
						blocked = true;
					}
				} else if(right > 0) {
					blocked = true;
				}

				// The intersection is inclusive, so its far edges are passed as right-1 and
				// bottom-1.
				repaintRegion(left, top, right - 1, bottom - 1, false);
				if(actor == heroActor) {
					other = other.next;
					continue;
				}

				other = null;
				return blocked;
			}

			other = other.next;
		}

		return blocked;
	}

	private static void updateActorBounds() {
		GameCanvas actor = GameCanvas.actorLists[6];
		int offsetX = Animation.layerInfo[1][12];
		int offsetY = Animation.getLayerY(1);

		while(true) {
			while(actor != null) {
				// Bounds are frame coordinates shifted by the frame-cache offsets. collideRect
				// reads these arrays, so they hold whatever the last call here stored.
				actor.bounds[0] = actor.frameData[0] - offsetX;
				actor.bounds[1] = actor.frameData[1] - offsetY;
				actor.bounds[2] = actor.frameData[2] - offsetX;
				actor.bounds[3] = actor.frameData[3] - offsetY;
				actor = actor.next;
			}

			actor = GameCanvas.actorLists[8];

			while(actor != null) {
				actor.bounds[0] = actor.frameData[0] - offsetX;
				actor.bounds[1] = actor.frameData[1] - offsetY;
				actor.bounds[2] = actor.frameData[2] - offsetX;
				actor.bounds[3] = actor.frameData[3] - offsetY;
				actor = actor.next;
			}

			return;
		}
	}

	public static void fillRegion(int x, int y, int width, int height, int color, boolean flag, int mode) {
		screen.setColor(color);

		for(int pass = 0; pass <= 0; ++pass) {
			MathUtil.fillRect(x, y, width, height);
		}

	}

	private static void setSoundEnabled(boolean enabled) {
		configData[1] = (byte)(enabled?1:0);
	}

	private static boolean isSoundEnabled() {
		// Only an exact 1 counts as enabled, so any other byte value means sound is off.
		return configData[1] == 1;
	}

	static void playSound(int soundId, boolean flag) {
		if(soundId >= 0) {
			if(isSoundEnabled()) {
				// Resume the clip that is already loaded; on failure it is created anew below
				if(SoundBank.activeClip == soundId) {
					try {
						SoundBank.player.start();
						return;
					} catch (Exception e) {
					}
				}

				String mimeType = "";
				if(SoundBank.player != null && SoundBank.activeClip >= 0) {
					// State 400 is Player.STARTED. While one of clips 0-4 is still playing, a new
					// request is dropped instead of cutting it off.
					if(SoundBank.activeClip <= 4 && SoundBank.player.getState() == 400) {
						return;
					}

					SoundBank.stop();
				}

				switch(SoundBank.types[soundId]) {
				case 0:
					mimeType = "audio/x-wav";
					break;
				case 1:
					mimeType = "audio/midi";
					break;
				case 2:
					mimeType = "audio/amr";
					break;
				case 3:
					// Type 3 clips are never played.
					return;
				}

				try {
					// The clip stream is reset so the new player reads it from its mark again.
					SoundBank.streams[soundId].reset();
					SoundBank.player = Manager.createPlayer(SoundBank.streams[soundId], mimeType);
					if(currentLevel == 14) {
						// A loop count of -1 repeats the clip until it is stopped.
						SoundBank.player.setLoopCount(-1);
					}

					SoundBank.player.start();
					// activeClip changes only after start() returns, so a failed start leaves it
					// unchanged.
					SoundBank.activeClip = soundId;
				} catch (Exception e) {
				}
			}
		}
	}

    /**
     * This has the same effect as pauseLevelSound. Both pause the clip only while sound is enabled.
     */
    static void pauseSound() {
        if (isSoundEnabled()) {
            SoundBank.pauseClip();
        }
    }

    private static void pauseLevelSound() {
        if (isSoundEnabled()) {
            SoundBank.pauseClip();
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

    private static boolean hasTileFlag(int column, int row, int mask) {
        // Outside the map, only masks containing bit 4 or 8 report true. This makes isBlocked
        // false and isDangerous false off the map.
        if (column < 0 || row < 0 || column >= Animation.layerInfo[1][2] || row >= Animation.layerInfo[1][3]) {
            if ((12 & mask) != 0) {
                return true;
            } else {
                return false;
            }
        }
        int tile;
        // Tile values of 255 or more have no physics entry. They match only a zero mask, so
        // isBlocked reports true for them.
        if ((tile = Animation.getTile(1, column, row)) >= 255) {
            if (mask == 0) {
                return true;
            } else {
                return false;
            }
        }
        if ((tilePhysics[tile] & mask) != 0) {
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

    static void repaintRegion(int left, int top, int right, int bottom, boolean foregroundOnly) {
        int offsetX = Animation.layerInfo[1][12];
        int offsetY = Animation.getLayerY(1);
        // Elements 2 and 3 of the rectangle are converted like coordinates, not sizes. For
        // example, with offsetX = 40 and x from 0 to 100, columns 2 to 8 are covered.
        int minX = ((left + offsetX) >> 4);
        int minY = ((top + offsetY) >> 4);
        int maxX = ((right + offsetX) >> 4);
        int maxY = ((bottom + offsetY) >> 4);
        // These lines clamp each tile bound into 0..width-1 or 0..height-1. For example, minX = -3
        // becomes 0, and maxX = 90 on a 64-wide map becomes 63.
        int firstColumn = 0 > (Animation.layerInfo[1][2] - 1 < minX ? Animation.layerInfo[1][2] - 1 : minX) ? 0 : Animation.layerInfo[1][2] - 1 < minX ? Animation.layerInfo[1][2] - 1 : minX;
        int firstRow = 0 > (Animation.layerInfo[1][3] - 1 < minY ? Animation.layerInfo[1][3] - 1 : minY) ? 0 : Animation.layerInfo[1][3] - 1 < minY ? Animation.layerInfo[1][3] - 1 : minY;
        int lastColumn = 0 > (Animation.layerInfo[1][2] - 1 < maxX ? Animation.layerInfo[1][2] - 1 : maxX) ? 0 : Animation.layerInfo[1][2] - 1 < maxX ? Animation.layerInfo[1][2] - 1 : maxX;
        int lastRow = 0 > (Animation.layerInfo[1][3] - 1 < maxY ? Animation.layerInfo[1][3] - 1 : maxY) ? 0 : Animation.layerInfo[1][3] - 1 < maxY ? Animation.layerInfo[1][3] - 1 : maxY;
        int mapWidth = Animation.layerInfo[1][2];
        for (int row = firstRow; row <= lastRow; row++) {
            // mapIndex is the row-major index of tile (firstColumn, row) in the physics map.
            int mapIndex = firstColumn + row * mapWidth;
            for (int flipFlags, column = firstColumn; column <= lastColumn; column++) {
                int shiftX = 0;
                int shiftY = 0;
                // Tile flag bits 1 and 2 shift the drawn module by one tile (16 px) in x and y.
                if (((flipFlags = Animation.getTileFlags(1, column, row)) & 1) != 0) {
                    shiftX = 16;
                }
                if ((flipFlags & 2) != 0) {
                    shiftY = 16;
                }
                if (mapIndex > phyDataLength) {
                    new StringBuffer().append("index out of bounds in repaint physics map! index: ").append(mapIndex).append("  map_phyData.length : ").append(phyDataLength);
                    // This ends the whole repaint, not just the current tile.
                    return;
                }
                if (!foregroundOnly || hasTileFlag(column, row, 1)) {
                    try {
                        int tileIndex = Animation.getTile(1, column, row);
                        int moduleCount = levelTileset.frameModuleCount[tileIndex] & 255;
                        for (int module = 0; module < moduleCount; module++) {
                            int entry = levelTileset.frameModuleStart[tileIndex] + module;
                            int moduleId = levelTileset.moduleIds[entry] & 255;
                            // Modules of type 2 are never painted here.
                            if (levelTileset.moduleTypes[moduleId] != 2) {
                                levelTileset.paintModule(MathUtil.screen, tileIndex, module, (column << 4) - offsetX + shiftX, (row << 4) - offsetY + shiftY, flipFlags, 0, 0);
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one tile is swallowed, and the loop continues with the next
                        // tile.
                        new StringBuffer().append("Exception ").append(e);
                    }
                }
                mapIndex++;
            }

        }

    }

    private static void loadCinematics(byte[] data) {
        totalTracks = 0;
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
            totalTracks += trackCounts[i];
        }
        new StringBuffer().append("total tracks: ").append(totalTracks);
        // One extra slot holds the end position, so the bytes of track t run from trackOffsets[t]
        // up to trackOffsets[t + 1].
        trackOffsets = new short[totalTracks + 1];
        trackActive = new boolean[totalTracks];
        trackState = new int[totalTracks];
        trackType = new byte[totalTracks];
        trackFlags = new byte[totalTracks];
        cinematicIdsA = new int[totalTracks];
        cinematicIdsB = new int[totalTracks];
        cinematicIdsC = new int[totalTracks];
        trackDeltaX = new int[totalTracks];
        trackDeltaY = new int[totalTracks];
        objects = new GameCanvas[totalTracks];
        altObjects = new GameCanvas[totalTracks];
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
        trackOffsets[totalTracks] = pos;
    }

    private static void startTrack(int track, boolean looping) {
        new StringBuffer().append("Starting track ").append(track);
        // Stopping first sends event 23 to any actor still held by this track, before the slot is
        // reused.
        stopTrack(track);
        trackActive[track] = true;
        trackState[track] = -1;
        cinematicIdsA[track] = -1;
        // cinematicIdsC holds the end offset of this track's bytes.
        cinematicIdsC[track] = trackOffsets[track + 1];
        trackDeltaX[track] = 0;
        trackDeltaY[track] = 0;
        int offset = trackOffsets[track] + 2;
        switch (trackType[track]) {
            case 2:
                short spriteId = (short) ((cinematicData[offset + 1] & 0xFF) << 8);
                spriteId |= cinematicData[offset] & 0xFF;
                offset += 2;
                GameCanvas actor = GameCanvas.findActor(spriteId);
                new StringBuffer().append("Getting actor = ").append(spriteId);
                if (actor != null) {
                    objects[track] = actor;
                    if (actor.kind == 3 || actor.kind == 1 || actor.kind == 6 || actor.kind == 5 || actor.kind == 2
                            || GameCanvas.isBossKind(actor.kind)) {
                        // Only these actor kinds receive event 22 when a track takes control of
                        // them.
                        actor.onTriggerEvent(22, -1);
                    }
                }
                break;
            case 3:
                // A type-3 track binds its actor as altObjects[t] in the same way.
                altObjects[track] = GameCanvas.findActor((short) ((cinematicData[offset + 1] & 0xFF) << 8
                        | cinematicData[offset] & 0xFF));
                offset += 2;
                break;
        }
        // Skips the 16-bit entry count. cinematicIdsB is where the entries start being read.
        offset += 2;
        cinematicIdsB[track] = offset;
        // Bit 0x2 of the track flags follows the argument. clearLooping clears it for every track
        // of a cinematic.
        if (looping) {
            trackFlags[track] |= 0x2;
        } else {
            trackFlags[track] &= ~0x2;
        }
    }

    private static void stopTrack(int track) {
        trackActive[track] = false;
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
                // The range that endCinematic stops is left as it is.
                for (int k = 0; k < trackCounts[index]; k++) {
                    // Mode 0 stops the track and releases its actor. Mode 1 pauses it but keeps
                    // the actor. Mode 2 resumes it. Any other mode changes nothing, but the method
                    // still returns true.
                    switch (modeValue) {
                        case 0:
                            stopTrack(first + k);
                            break;
                        case 1:
                            trackActive[first + k] = false;
                            break;
                        case 2:
                            trackActive[first + k] = true;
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

    private static boolean startCinematic(int id, boolean skippable) {
        // The skippable flag and setSoftKeys apply even when no cinematic has this id.
        cinematicSkippable = skippable;
        if (skippable) {
            setSoftKeys(-2, 5, false);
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
            actor.actionIndex = -1;
            actor.bonus = 0;
        }

        // Only cinematics started this way switch to mode 2 and set the range that endCinematic
        // stops. Background cinematics do neither.
        setCurrentMode(2);
        // Counts how many cinematics have been started.
        cinematicTimer++;
        new StringBuffer().append("Set Game State to Cinematic ").append(cinematicTimer);
        cameraTarget = null;
        if (heroActor != null) {
            heroActor.hidden = true;
            if (heroActor.target != null) {
                heroActor.setState(0);
                heroActor.stopChasing();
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
        // heroActor must be non-null here, because it is dereferenced without a check.
        heroActor.onTriggerEvent(23, -1);
        for (int i = 0; i < currentTrackCount; i++) {
            stopTrack(currentTrackStart + i);
        }

        // Mode 3 is set only after every track in the current range has been stopped.
        setCurrentMode(3);
    }

    // Cinematic track logic: steps each track's script, runs its commands on
    // objects and the camera, and updates the track's per-step offsets.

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
                        Animation.setLayerPosition(1, val1, val2);
                        // The camera is re-read from the layer rather than taken from the
                        // arguments, so it always matches the layer's stored position in fixed
                        // point.
                        Game.camera.posX = Animation.layerInfo[1][12] << GameFlags.scaleShift;
                        Game.camera.posY = Animation.getLayerY(1) << GameFlags.scaleShift;
                        GameCanvas.updateActors();
                        Game.cameraReset = true;
                        Game.cameraTarget = null;
                        break;
                    }
                    case 12: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        // 12 takes the point to centre on, so half of levelViewWidth and
                        // levelViewHeight is subtracted. Example: with levelViewWidth 240, an x of 500
                        // puts the layer at 380.
                        Animation.setLayerPosition(1, val1 - (Game.levelViewWidth / 2), val2 - (Game.levelViewHeight / 2));
                        Game.camera.posX = Animation.layerInfo[1][12] << GameFlags.scaleShift;
                        Game.camera.posY = Animation.getLayerY(1) << GameFlags.scaleShift;
                        GameCanvas.updateActors();
                        Game.cameraReset = true;
                        Game.cameraTarget = null;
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
                        new StringBuffer().append("Object ").append(Game.objects[t].scriptId).append(" SetAnim ").append(animID);
                        Game.objects[t].sprite.play(animID, -1);
                        break;
                    }
                    case 23: {
                        int flagBits = ((Game.cinematicData[pos + 3] & 0xff) << 24) | ((Game.cinematicData[pos + 2] & 0xff) << 16)
                                | ((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff);
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(Game.objects[t].action).append(" mmap ").append(Game.objects[t].timer).append(" Object AddFlags ").append(flagBits);
                        // Bits 0x800000 and 0x20000000 also drive the dead and animLocked fields,
                        // keeping them in step with the flag word.
                        if ((flagBits & 0x800000) != 0) {
                            Game.objects[t].dead = true;
                        }
                        if ((flagBits & 0x20000000) != 0) {
                            new StringBuffer().append("Stop the Object Anim at Index = ").append(t);
                            Game.objects[t].animLocked = true;
                        }
                        // 23 adds the given bits, as 43 does for altObjects.
                        Game.objects[t].flags |= flagBits;
                        break;
                    }
                    case 24: {
                        int flagBits = ((Game.cinematicData[pos + 3] & 0xff) << 24) | ((Game.cinematicData[pos + 2] & 0xff) << 16)
                                | ((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff);
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(Game.objects[t].action).append(" mmap ").append(Game.objects[t].timer).append(" Object RemoveFlags ").append(flagBits);
                        if ((flagBits & 0x800000) != 0) {
                            Game.objects[t].dead = false;
                        }
                        if ((flagBits & 0x20000000) != 0) {
                            new StringBuffer().append("Resume the Object Anim  at Index = ").append(t);
                            Game.objects[t].animLocked = false;
                        }
                        // 24 clears only the given bits, and resets dead and animLocked when their
                        // bits are among them.
                        Game.objects[t].flags &= ~flagBits;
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
                        sendTriggerEvent(val1, val2, -1, -1);
                        break;
                    }
                    case 35: {
                        short val1 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val2 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        short val3 = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
                        pos += 2;
                        sendTriggerEvent(val1, val2, val3, -1);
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
                        sendTriggerEvent(val1, val2, val3, val4);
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
                        Game.altObjects[t].sprite.play(animID, -1);
                        break;
                    }
                    case 43: {
                        int flagBits = ((Game.cinematicData[pos + 3] & 0xff) << 24) | ((Game.cinematicData[pos + 2] & 0xff) << 16)
                                | ((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff);
                        pos += 4;
                        // Here bit 0x800000 sets dead and leaves before the flags are touched, so
                        // no other bit in that argument is applied.
                        if ((flagBits & 0x800000) != 0) {
                            Game.altObjects[t].dead = true;
                            break;
                        }
                        Game.altObjects[t].flags |= flagBits;
                        break;
                    }
                    case 44: {
                        int flagBits = ((Game.cinematicData[pos + 3] & 0xff) << 24) | ((Game.cinematicData[pos + 2] & 0xff) << 16)
                                | ((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff);
                        pos += 4;
                        // Likewise for 44: with 0x800000 present, only dead is cleared and no flag
                        // bits are removed.
                        if ((flagBits & 0x800000) != 0) {
                            Game.altObjects[t].dead = false;
                            break;
                        }
                        Game.altObjects[t].flags &= ~flagBits;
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
            Game.trackDeltaX[t] = 0;
            Game.trackDeltaY[t] = 0;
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
                short nextTag = (short) (((Game.cinematicData[pos + 1] & 0xff) << 8) | (Game.cinematicData[pos] & 0xff));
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
                            Game.trackDeltaX[t] = MathUtil.div((destX - Animation.layerInfo[1][12]) << GameFlags.scaleShift, (nextTag - oldState) << GameFlags.scaleShift);
                            Game.trackDeltaY[t] = MathUtil.div((destY - Animation.getLayerY(1)) << GameFlags.scaleShift, (nextTag - oldState) << GameFlags.scaleShift);
                            break;
                        }
                        if (Game.cinematicData[pos + 3] == 12) {
                            // Same centring as command 12, so the eased path ends where the snap
                            // at the keyframe will put the layer.
                            int destX = (short) (((Game.cinematicData[pos + 4 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 4] & 0xff)) - Game.levelViewWidth / 2;
                            int destY = (short) (((Game.cinematicData[pos + 6 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 6] & 0xff)) - Game.levelViewHeight / 2;
                            Game.trackDeltaX[t] = MathUtil.div((destX - Animation.layerInfo[1][12]) << GameFlags.scaleShift, (nextTag - oldState) << GameFlags.scaleShift);
                            Game.trackDeltaY[t] = MathUtil.div((destY - Animation.getLayerY(1)) << GameFlags.scaleShift, (nextTag - oldState) << GameFlags.scaleShift);
                        }
                        break;
                    case 2:
                        if (Game.cinematicData[pos + 3] == 21) {
                            short destX = (short) (((Game.cinematicData[pos + 4 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 4] & 0xff));
                            short destY = (short) (((Game.cinematicData[pos + 6 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 6] & 0xff));
                            // Objects keep fixed-point positions, so only the target is shifted
                            // here; the camera branch above shifts the layer's pixel position
                            // instead.
                            Game.trackDeltaX[t] = MathUtil.div(MathUtil.subtract(destX << GameFlags.scaleShift, Game.objects[t].posX), (nextTag - oldState) << GameFlags.scaleShift);
                            Game.trackDeltaY[t] = MathUtil.div(MathUtil.subtract(destY << GameFlags.scaleShift, Game.objects[t].posY), (nextTag - oldState) << GameFlags.scaleShift);
                        }
                        break;
                    case 3:
                        if (Game.cinematicData[pos + 3] == 41) {
                            short destX = (short) (((Game.cinematicData[pos + 4 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 4] & 0xff));
                            short destY = (short) (((Game.cinematicData[pos + 6 + 1] & 0xff) << 8) | (Game.cinematicData[pos + 6] & 0xff));
                            Game.trackDeltaX[t] = MathUtil.div(MathUtil.subtract(destX << GameFlags.scaleShift, Game.altObjects[t].posX), (nextTag - oldState) << GameFlags.scaleShift);
                            Game.trackDeltaY[t] = MathUtil.div(MathUtil.subtract(destY << GameFlags.scaleShift, Game.altObjects[t].posY), (nextTag - oldState) << GameFlags.scaleShift);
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
                    Game.camera.posX = (Animation.layerInfo[1][12] << GameFlags.scaleShift) + Game.trackDeltaX[t];
                    Game.camera.posY = (Animation.getLayerY(1) << GameFlags.scaleShift) + Game.trackDeltaY[t];
                    Animation.setLayerPosition(1, MathUtil.fromFixed(Game.camera.posX), MathUtil.fromFixed(Game.camera.posY));
                    Game.camera.posX = Animation.layerInfo[1][12] << GameFlags.scaleShift;
                    Game.camera.posY = Animation.getLayerY(1) << GameFlags.scaleShift;
                    GameCanvas.updateActors();
                    Game.cameraReset = true;
                    break;
                case 2:
                    Game.objects[t].posX += Game.trackDeltaX[t];
                    Game.objects[t].posY += Game.trackDeltaY[t];
                    // Objects refresh their screen position each step; altObjects are moved
                    // without this call.
                    Game.objects[t].updateScreenPos();
                    break;
                case 3:
                    Game.altObjects[t].posX += Game.trackDeltaX[t];
                    Game.altObjects[t].posY += Game.trackDeltaY[t];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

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
    private static void updateBackgroundCinematics()
    {
        for (int i = 0; i < totalTracks; i++)
        {
            if (!trackActive[i])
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
                sendTriggerEvent(p0, opcode, -1, -1);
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
                    // remainder kept, e.g. 1005 stores skipCinematicId 5.
                    skipCinematicId = p0 % 1000;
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
                        conditionOrMode = false;
                        return;
                    case 1:
                        conditionResult = false;
                        conditionOrMode = true;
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
                        if (conditionOrMode)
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
                        if (conditionOrMode)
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
                        if (conditionOrMode)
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
                        if (conditionOrMode)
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
                        if (conditionOrMode)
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
                        if (conditionOrMode)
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
                        skipCinematicId = p0 % 1000;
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
                    skipCinematicId = p0 % 1000;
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
                centredDialog = false;
                // A positive p1 attaches text to that actor. Otherwise the text is laid out on the
                // shared overlay. In both cases the text id is 407 + p0 % 1000, e.g. p0 16018 →
                // 425.
                if (p1 > 0)
                {
                    if (GameCanvas.findActor(p1) == null)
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
                            act.actionIndex =  - 1;
                            act.bonus = 0;
                        }
                    }
                    GameCanvas actor = GameCanvas.findActor(p1);
                    actor.actionIndex = 407 + p0 % 1000;
                    actor.bonus = p2;
                    dialogActorId = actor.scriptId;
                }
                else
                {
                    dialogActorId = 0;
                    StringBuffer sb = new StringBuffer();
                    sb.append("param2 = ");
                    sb.append(p0);
                    sb.append(" ");
                    sb.append(currentLevel);
                    shownText = MathUtil.getText(407 + p0 % 1000);
                    linesPerPage = 3;
                    // The text is wrapped with font 3 at width 175. shortBuffer[0] is then read as
                    // the first line's end index.
                    lineBreaks = fonts[linesPerPage].getLineBreaks(shownText, 175);
                    splitLines(shownText, lineBreaks, shortBuffer, linesPerPage);
                    textLineCount = shortBuffer[0];
                    firstVisibleLine = 0;
                    dialogStep = 1;
                    overlaySprite.play(12, 1);
                    // Only these two text ids on the level at stateCodes[11] set centredDialog.
                    if (currentLevel == stateCodes[11] && (p0 == 16018 || p0 == 16019))
                    {
                        centredDialog = true;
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
                if (p2 == 19 && indexOfId(configData[p2]) > configData[9] && indexOfId(configData[p2]) < 11)
                {
                    configData[9] = (byte) indexOfId(configData[p2]);
                    writeSave();
                    return;

                }
                break;

            case 113:

                // The lookup is repeated below, so p0 must resolve on both calls.
                if (GameCanvas.findActor(p0) == null)
                {
                    return;
                }
                GameCanvas actor2 = GameCanvas.findActor(p0);
                if (actor2 != null)
                {
                    int x = MathUtil.fromFixed(actor2.posX);
                    int y = MathUtil.fromFixed(actor2.posY);
                    // Centres layer 1 on the actor by subtracting half the screen size from its
                    // pixel position.
                    Animation.setLayerPosition(1, x - levelViewWidth / 2, y - levelViewHeight / 2);
                    // The camera takes the layer's position as read back after setting it, not the
                    // computed value. It is shifted back into fixed point.
                    int sx = Animation.layerInfo[1][12];
                    camera.posX = sx << GameFlags.scaleShift;
                    int sy = Animation.getLayerY(1);
                    camera.posY = sy << GameFlags.scaleShift;
                    cameraTarget = null;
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
                    configData[36] = (byte) GameCanvas.livesLeft;
                    sb = new StringBuffer();
                    sb.append("TRACE SET SPIDEY LIVES ");
                    sb.append(GameCanvas.livesLeft);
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
                    if ((bestCount == 0 || GameCanvas.elapsedTime < bestCount) && heroActor.health > 0)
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
                    savedStatPoints = statPoints;
                    writeSave();
                    savedIndices[0] = 0;
                    nextScreen = 2;
                    loadingTarget = 6;
                    changeState(4);
                    dialog.play(10, 1);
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
                            changeState(19);
                            panelOpen = false;
                            return;
                        }
                        if (p1 ==  1)
                        {
                            panelOpen = true;
                            currentLevel = p0;
                            loadingTarget = 14;
                            nextScreen = 3;
                            changeState(19);
                            return;
                        }
                        if (p1 ==  0)
                        {
                            currentLevel = p0;
                            loadingTarget = 14;
                            nextScreen = 3;
                            changeState(4);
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
                            savedStatPoints = statPoints;
                            writeSave();
                        }
                        savedIndices[0] = 0;
                        nextScreen = 2;
                        loadingTarget = 6;
                        changeState(4);
                        dialog.play(10, 1);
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

                if (GameCanvas.findActor(p1) == null)
                {
                    return;
                }
                GameCanvas speaker = GameCanvas.findActor(p1);
                // Sets the same text id as command 111 (407 + p0 % 1000) but does not clear other
                // actors or change mode.
                speaker.actionIndex = 407 + p0 % 1000;
                speaker.bonus = p2;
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
                GameCanvas battleZone = GameCanvas.findInBucket(battleZoneId, 4);
                if (battleZone != null)
                {
                    if (battleZone.stats[0] != -1 && battleZone.stats[0] != 65535)
                    {
                        runCommand(100, battleZone.stats[1], battleZone.stats[0],  - 1,  - 1);
                    }
                    battleZone.unlink();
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
                                pendingAction = 12;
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
                GameCanvas.strikeWarningTimer = p0;
                break;

            case 124:
                if (GameCanvas.findActor(p0) == null)
                {
                    return;
                }
                GameCanvas.findActor(p0).setAnimState(1);
                break;
            case 125:
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Setting ground, ");
                sb.append(p0);
                sb.append(" ");
                sb.append(p1);
                if (GameCanvas.findActor(p0) == null || GameCanvas.findActor(p1) == null)
                {
                    return;
                }
                GameCanvas zone = GameCanvas.findActor(p0);
                GameCanvas ground = GameCanvas.findActor(p1);
                // A zone with no ground yet (groundId 0) treats the new ground as the old one, so
                // deltaY and the shift below are zero.
                GameCanvas oldGround;
                if (zone.groundId == 0)
                {
                    oldGround = ground;
                }
                else
                {
                    oldGround = GameCanvas.findActor(zone.groundId);
                }
                // Keeps the zone's offset from the ground top (bounds[1]). With old top 100, new
                // top 140 and zone at 120: diff 20, newY 160, deltaY 40, diff2 40.
                int deltaY = ground.bounds[1] - oldGround.bounds[1];
                int diff = zone.posY - oldGround.bounds[1];
                int newY = ground.bounds[1] + diff;
                int diff2 = newY - zone.posY;
                zone.groundId = ground.scriptId;
                // For kind 5 in state 84, a negative diff2 is added to altitude and a non-negative
                // one replaces it. GameCanvas.current also gets diff2 added.
                if (zone.kind == 5 && zone.state == 84)
                {
                    sb = new StringBuffer();
                    sb.append(ground.scriptId);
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
                GameCanvas.playerGround = ground;
                break;
            }
            case 126:
            {
                GameCanvas spider = GameCanvas.findActor(p0);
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
                qteActive = true;
                qteSucceeded = false;
                qteKey = p0;
                effectSprite.play(p0 + ((p1 ==  1) ? 21 : 0),  - 1);
                // The player stays hidden until command 128 shows it again.
                heroActor.hidden = true;
                if (p1 ==  1)
                {
                    qteHoldTime = 250;
                    break;
                }
                qteHoldTime = 0;
                break;
            case 128:
                heroActor.hidden = false;
                qteActive = false;
                if (cameraMode ==  2)
                {
                    endCinematic();
                    resetPlayerState();
                }
                // qteSucceeded chooses which of the two ids starts next: p0 when set, p1
                // otherwise. The flag is consumed.
                if (qteSucceeded)
                {
                    runCommand(100, 0, p0,  - 1,  - 1);
                    qteSucceeded = false;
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
                if (GameCanvas.findActor(p0) == null)
                {
                    return;
                }
                GameCanvas ground = GameCanvas.findActor(p0);
                heroActor.altitude = 0;
                GameCanvas.playerGround = ground;
                heroActor.groundId = ground.scriptId;
                break;
            }
            case 130:
                toggleA =  ! toggleA;
                // Altitude is folded out of posY before aiming.
                heroActor.posY -= heroActor.altitude;
                heroActor.aimAtTarget();
                GameCanvas.effectHitsLeft = 2;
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
                    heroActor.setState(101);
                    break;
                }
                // Turning the partner off also drops the player to altitude 0 and anim state 0.
                heroActor.altitude = 0;
                heroActor.setAnimState(0);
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
                    focusActor = GameCanvas.findActor(p0);

                    break;
                }
                focusActor = null;
                break;

            case 133:
                resetTimer = 3000;
                value =  !  strikeWavesOn;
                strikeWavesOn = value;
                // Hiding the bottom bar also clears summons. Showing it does not.
                if (value)
                {
                    break;
                }
                GameCanvas.clearSummons();
                break;

            case 134:
                paletteFadeTarget = p0;
                paletteFadeInterval = p1;
                paletteFadeMaxStep = p2;
                if (paletteFadeTarget > 255)
                {
                    paletteFadeTarget = 255;
                }
                break;

            case 135:
                targetActor = GameCanvas.findActor(p0);
                if (targetActor != null)
                {
                    setCurrentMode(5);
                }
                break;

            case 136:

                startShake();
                break;

            case 137:
                heroActor.stopChasing();
                heroActor.cancelAttack();
                // Damage is capped at health - 1 and marks the player defeated. With health 5 and
                // p0 9, 4 is applied.
                if (p0 >= heroActor.health)
                {
                    p0 = heroActor.health - 1;
                    GameCanvas.defeated = true;
                    // p1 1 skips recording the position and ground, and instead sets state 102
                    // with delay 200. p1 2 enrages. p1 4 uses takeHit in place of takeDamage.
                    if (p1 !=  1)
                    {
                        GameCanvas.respawnX = heroActor.posX;
                        GameCanvas.respawnY = heroActor.posY;
                        GameCanvas.respawnGround = GameCanvas.playerGround;
                    }
                }
                if (p1 ==  2)
                {
                    GameCanvas.enraged = true;
                }
                if (p1 ==  4)
                {
                    heroActor.takeHit(p0, 0, 0, true);
                }
                else
                {
                    heroActor.takeDamage(p0);
                }
                if (p1 ==  1)
                {
                    heroActor.setState(102);
                    heroActor.delay = 200;
                }
                heroActor.aiTimer = 500;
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
                        sb.append(MathUtil.fromFixed(heroActor.posX));
                    }
                }
                leftLimit = 0;
                // Both transitions reset the limits: left becomes 0 and right becomes layer 1's
                // value times 16 in fixed point, e.g. 40 → 640 before the shift.
                int bgScreen = Animation.layerInfo[1][2] << 4;
                rightLimit = bgScreen << GameFlags.scaleShift;
                break;

            }
            case 140:
                resetTimer = 3000;
                delayTimer2 = 3000;
                // Unlike 133, this sets the flag from p0 rather than toggling it. Clearing it
                // resets cooldowns.
                value = p0 ==  1;
                strikeCountdownOn = value;
                if (value)
                {
                    break;
                }
                GameCanvas.stopStrikeCountdown();
                break;

            case 141:
                if (p0 ==  1)
                {
                    letterboxOn = true;
                    break;
                }
                letterboxOn = false;
                break;

            case 142:
            {
                GameCanvas enemy = GameCanvas.findActor(p0);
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
                heroActor.altitude = 0;
                break;

            case 144:
                flagP = true;
                break;

            case 145:

                // p0 0 hides both waypoints and the bottom bar without touching resetTimer. Any
                // other value only sets resetTimer.
                if (p0 ==  0)
                {
                    strikeCountdownOn = false;
                    strikeWavesOn = false;
                    break;
                }

                resetTimer = p0;
                break;

            case 146:
                break;

            case 147:
                // Each achievement id owns one bit of unlockMask. Here the bit must still be clear
                // and at least 15 items must be collected.
                if ((unlockMask & 1 << comicsAchievement) == 0 && countComics() >= 15)
                {
                    unlockAchievement(comicsAchievement, comicsAchievement, findFreeSlot());
                }
                if (powerStat == 0 && healthStat == 0 && specialStat == 0 && (unlockMask & 1 << noUpgradesAchievement) == 0)
                {
                    unlockAchievement(noUpgradesAchievement, noUpgradesAchievement, findFreeSlot());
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
                GameCanvas ground = GameCanvas.findActor(p0);
                if (ground != null && ground.kind ==  19)
                {
                    sb = new StringBuffer();
                    sb.append("ground : ");
                    sb.append(ground.scriptId);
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
                GameCanvas.drainSpeed =  MathUtil.minFrameTime;
                // The speed setting is used only within 40..80. Anything outside falls back to 60.
                if (GameCanvas.drainSpeed < 40 || GameCanvas.drainSpeed > 80)
                {
                    GameCanvas.drainSpeed = 60;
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
                GameCanvas rats = GameCanvas.findActor(p0);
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
                GameCanvas.damageBonus++;
                StringBuffer sb = new StringBuffer();
                sb.append("Level = ");
                sb.append(GameCanvas.damageBonus);
                unlockAchievement(levelUpNotice, 0, findFreeSlot());
                break;
            }
            case 153:
                bannerTimer = p0;
                break;
            case 154:
                heroActor.facing = p0;
                break;
            case 155:
            {
                GameCanvas shadow = GameCanvas.findActor(p0);
                if (shadow == null)
                {
                    break;
                }
                // p1 0 sets showShadow true, and any other value clears it.
                shadow.showShadow = p1 ==  0;
                StringBuffer sb = new StringBuffer();
                sb.append("Hide Shadow = ");
                sb.append(shadow.showShadow);
                break;
            }
            case 156:
            {
                GameCanvas drone = GameCanvas.findActor(p0);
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
                    GameCanvas.attackersLimited = true;
                    // maxAttackers is written only when the limit is switched on; switching it off keeps it.
                    GameCanvas.maxAttackers = p1;
                    break;
                }
                GameCanvas.attackersLimited = false;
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

    private static void resetPlayerState() {
        // The camera gets event 23 before the focus actor is put back to state 0 and mode 0 and
        // made visible and animatable again.
        camera.onTriggerEvent(23, -1);
        setSoftKeys(-2, -1, false);
        heroActor.setState(0);
        setCurrentMode(0);
        heroActor.hidden = false;
        heroActor.animLocked = false;
    }

    static void sendTriggerEvent(int id, int event, int eventArg, int arg3) {
        GameCanvas actor;
        // Does nothing when no actor has this id. arg3 is not used.
        if ((actor = GameCanvas.findActor(id)) != null) {
            actor.onTriggerEvent(event, eventArg);
        }
    }

    private static void drawTargetMarkers() {
        MathUtil.screen.setColor(0);
        MathUtil.fillRect(5, MathUtil.screenHeight - 35, SCREEN_W_MINUS_60, 6);
        MathUtil.screen.setColor(5616851);
        MathUtil.drawRect(5, MathUtil.screenHeight - 35, SCREEN_W_MINUS_60, 4);
        int tileDim;
        // Scales world x onto the strip. tileWidth is Animation.layerInfo[1][2] * 16 shifted by
        // scaleShift, and a marker sits at posX * SCREEN_W_MINUS_60 / tileWidth.
        int tileWidth = (tileDim = Animation.layerInfo[1][2] << 4) << GameFlags.scaleShift;
        // The player marker never sits left of x 10.
        int playerMarkerX = 10 > heroActor.posX * SCREEN_W_MINUS_60 / tileWidth ? 10 : heroActor.posX * SCREEN_W_MINUS_60 / tileWidth;
        int nearestDist = Integer.MAX_VALUE;
        // Recomputed on every call. It stays null when no kind 24 actor has stats[1] == 3.
        nearestTarget = null;
        for (GameCanvas actor = GameCanvas.actorLists[1]; actor != null; actor = actor.next) {
            if (actor.kind == 24 && actor.stats[1] == 3) {
                int dx = actor.screenX - heroActor.screenX;
                // The vertical gap is measured from the player's raised on-screen position, so
                // height above ground counts toward the distance.
                int dy = actor.screenY - (heroActor.screenY - MathUtil.fromFixed(heroActor.altitude));
                int dist;
                if ((dist = MathUtil.squareRoot(dx * dx + dy * dy)) < nearestDist) {
                    nearestTarget = actor;
                    nearestDist = dist;
                }
                int markerX = actor.posX * SCREEN_W_MINUS_60 / tileWidth;

                // marker frame alternates with blinkPhase
                fonts[5].drawFrame(MathUtil.screen, 67 + blinkPhase % 2, markerX, MathUtil.screenHeight - 35, 0, 0, 0);
            }
        }

        // Drawn after the target markers so the player marker stays on top.
        fonts[5].drawFrame(MathUtil.screen, 66, playerMarkerX, MathUtil.screenHeight - 35, 0, 0, 0);
    }

    /**
     * With showAllLabels set, every actor with an actionIndex gets a bubble. Otherwise only actors
     * whose bonus timer is still running get one, and that timer is counted down here.
     */
    private static void drawUnitLabels() {
        GameCanvas actor = GameCanvas.actorLists[1];
        if (showAllLabels) {
            for (; actor != null; actor = actor.next) {
                int labelOffset = 90;
                // Taller kinds (27, 18, and kind 2 in action 16 or 9) get their bubble 25 px
                // higher, on top of the altitude lift.
                if (actor.kind == 27 || actor.kind == 18 || (actor.kind == 2 && (actor.action == 16 || actor.action == 9))) {
                    labelOffset += 25;
                }
                if (actor.kind == 2 && actor.action == 15) {
                }
                if (actor.kind == 5) {
                }
                if (actor.actionIndex >= 0) {
                    drawBubble(actor.actionIndex, actor.facing, actor.screenX, actor.screenY - labelOffset - MathUtil.fromFixed(actor.altitude));
                }
            }
        } else {
            for (; actor != null; actor = actor.next) {
                // bonus is the bubble's remaining time in frameTime units. It is reduced before
                // drawing, so the bubble still draws once on the frame it reaches zero or below.
                if (actor.bonus > 0) {
                    actor.bonus -= MathUtil.frameTime;
                    int labelOffset = 90;
                    if (actor.kind == 27 || actor.kind == 18) {
                        labelOffset += 25;
                    }
                    if (actor.kind == 5) {
                    }
                    drawBubble(actor.actionIndex, actor.facing, actor.screenX, actor.screenY - labelOffset - MathUtil.fromFixed(actor.altitude));
                    // In camera mode 1 an expiring bubble ends the current step. The bubble is
                    // cleared and the mode switches to pendingCommand.
                    if (cameraMode == 1 && actor.bonus <= 0) {
                        actor.actionIndex = -1;
                        setCurrentMode(pendingCommand);
                    }
                }
            }
        }
    }

    /**
     * Paints the in-game HUD: player and target health, timers, warnings and one-shot effects. The
     * main HUD waits until any camera fade has finished.
     */
    private void paintHud() {
        MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        if (cameraMode == 2 || cameraMode == 1 || cameraMode == 5) {
            // fadeState 0 means the HUD is shown, 1 means fading in and 2 means fading out. Modes
            // 2, 1 and 5 drive fadeStep up to 5. Mode 0 runs it back to 0 before fadeState returns
            // to 0, and any other mode freezes both.
            if (fadeState == 0) {
                fadeState = 1;
            }
            if (fadeState == 1 && fadeStep < 5) {
                fadeStep++;
            }
        } else if (cameraMode == 0) {
            if (fadeState == 1) {
                fadeState = 2;
            }
            if (fadeState == 2) {
                if (fadeStep > 0) {
                    fadeStep--;
                } else {
                    fadeState = 0;
                }
            }
        }
        // The HUD is drawn only while no fade is running.
        if (fadeState == 0) {
            if (isFinalState()) {
                fonts[3].drawString(MathUtil.screen, MathUtil.getText(341), 25, 25, 36, true);
                fonts[5].drawFrame(MathUtil.screen, 124, 148, 17, 0, 0, 0);
                fonts[3].drawString(MathUtil.screen, "x " + GameCanvas.livesLeft, 160, 25, 36, true);
            } else {
                drawing = true;
                fonts[3].drawString(MathUtil.screen, MathUtil.getText(340), 50, 17, 36, true);
                drawing = false;
                // The battle count is hidden on levels stateCodes[16] and stateCodes[15].
                if (currentLevel != stateCodes[16] && currentLevel != stateCodes[15]) {
                    fonts[3].drawString(MathUtil.screen, "x" + GameCanvas.livesLeft, 171, 17, 36, true);
                }
            }
            // Integer division steps these values. healthStat 0..99 gives maxHealth 120 and a 40 px
            // gauge, 100..199 gives 180 and 60 px, and 200..299 gives 240 and 80 px.
            heroActor.maxHealth = 120 + 60 * (healthStat / 100);
            int barW = 40 + 20 * (healthStat / 100);
            // With healthStat 150 and health 90 this is 90 * 60 / 180 = 30. Health above 180 or 240
            // adds one or two whole gauge widths, so drawGauge gets a fill past barW in those
            // ranges.
            int barFill = heroActor.health * barW / heroActor.maxHealth;
            if (heroActor.health > 240) {
                barFill += barW << 1;
            } else if (heroActor.health > 180) {
                barFill += barW;
            }
            if (isFinalState()) {
                drawGauge(25, 25, barW, barFill, true);
            } else {
                drawGauge(50, 17, barW, barFill, true);
            }

            fonts[11].drawFrame(MathUtil.screen, 14, MathUtil.screenWidth - 25, 17, 33, 0, 0);
            fonts[3].drawString(MathUtil.screen, statPoints + "", MathUtil.screenWidth - 25, 25, 17, true);
            battleBlock:
            {
                if (GameCanvas.battleTarget != null && GameCanvas.battleTarget.kind != -1) {
                    if (GameCanvas.battleTarget.health <= 0) {
                        Object placeholder1 = null;
                        long placeholder2 = 0L;
                        Object placeholder3 = null;
                        // a defeated target's panel blinks
                        if ((GameCanvas.currentTime() & 64L) == 0L) {
                            break battleBlock;
                        }
                    }

                    targetSwitch:
                    {
                        String targetLabel;
                        switch (GameCanvas.battleTarget.kind) {
                            case 6:
                                targetLabel = MathUtil.getText(156 + GameCanvas.battleTarget.stats[2]);
                                break;
                            case 18: {
                                targetLabel = MathUtil.getText(179);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.drawFrame(screen4, 54, x2, py, 0, 0, 0);
                                break;
                            }
                            case 25: {
                                targetLabel = MathUtil.getText(178);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.drawFrame(screen4, 87, x2, py, 0, 0, 0);
                                break;
                            }
                            case 27: {
                                targetLabel = MathUtil.getText(177);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.drawFrame(screen4, 102, x2, py, 0, 0, 0);
                                break;
                            }
                            case 28: {
                                targetLabel = MathUtil.getText(176);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.drawFrame(screen4, 132, x2, py, 0, 0, 0);
                                break;
                            }
                            case 30: {
                                targetLabel = MathUtil.getText(180);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.drawFrame(screen4, 73, x2, py, 0, 0, 0);
                                break;
                            }
                            case 31:
                                targetLabel = MathUtil.getText(166);
                                break;
                            case 32: {
                                targetLabel = MathUtil.getText(165);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.drawFrame(screen4, 260, x2, py, 0, 0, 0);
                                break;
                            }
                            case 33: {
                                targetLabel = MathUtil.getText(181);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.drawFrame(screen4, 0, x2, py, 0, 0, 0);
                                break;
                            }
                            default:
                                // Unlisted kinds get no name, but the health display below is
                                // still drawn for them.
                                break targetSwitch;
                        }
                        drawing = true;
                        // Kinds 6 and 31 use a left-anchored name at x 135 and a plain gauge.
                        // Other kinds are right-anchored at x 166, beside the layered bar.
                        if (GameCanvas.battleTarget.kind != 6 && GameCanvas.battleTarget.kind != 31) {
                            fonts[3].drawString(MathUtil.screen, targetLabel, 166, 302, 40, true);
                        } else {
                            fonts[3].drawString(MathUtil.screen, targetLabel, 135, 302, 36, true);
                        }
                        drawing = false;
                    }
                    if (GameCanvas.battleTarget.kind != 6 && GameCanvas.battleTarget.kind != 31) {
                        if (GameCanvas.isBossKind(GameCanvas.battleTarget.kind)) {
                            int maxHp = GameCanvas.battleTarget.maxHealth;
                            int curHp = GameCanvas.battleTarget.health;
                            int zero = 0;
                            int hpShown = curHp;
                            int maxShown = maxHp;
                            int barTop = 302;
                            int barLeft = 166;
                            // Health beyond three times maxHealth is drawn as if it were exactly
                            // three times.
                            if (hpShown > maxShown * 3) {
                                hpShown = maxShown * 3;
                            }
                            int maxClamped = maxShown;
                            int fullW = Math.min(100, maxShown) * 100 / 100;
                            int partW;
                            if (maxShown == 0) {
                                partW = 0;
                            } else {
                                // Wraps health into the layer being drained. With maxHealth 80 and
                                // health 200, (199 % 80) + 1 gives 40. An exact multiple such as
                                // 160 shows a full 80 rather than 0. Health 0 gives (-1 % 80) + 1
                                // = 0, because Java's remainder keeps the sign of the dividend.
                                partW = ((hpShown - 1) % Math.min(100, maxClamped) + 1) * 100 / 100;
                            }
                            int barX;
                            // The bar's right end is fixed at x 166, the x the target's name is
                            // anchored to, so a smaller maxHealth only shortens the bar from the
                            // left.
                            int barX2 = barX = 166 - fullW;
                            fillGradient(barX + 1, 303, fullW, 12, 0, 0, 4, 2);
                            int fillX;
                            int solidX = (fillX = barX + (fullW - partW)) + 42;
                            int c1;
                            int c2;
                            // bar colours follow the target's stats[8] tier
                            if (GameCanvas.battleTarget.stats[8] < 2) {
                                if (partW > 12) {
                                    fillGradient(fillX, 302, partW, 12, 1808640, 1808640, 4, 2);
                                }
                                MathUtil.screen.setColor(2359082);
                                MathUtil.fillRect(solidX, 303, partW - 42 - 2, 10);
                                c1 = 2359082;
                                c2 = 2359295;
                            } else if (GameCanvas.battleTarget.stats[8] == 2) {
                                if (partW > 12) {
                                    fillGradient(fillX, 302, partW, 12, 10049280, 10049280, 4, 2);
                                }
                                MathUtil.screen.setColor(16764451);
                                MathUtil.fillRect(solidX, 303, partW - 42 - 2, 10);
                                c1 = 16764451;
                                c2 = 7641635;
                            } else {
                                if (partW > 12) {
                                    fillGradient(fillX, 302, partW, 12, 10034432, 10034432, 4, 2);
                                }
                                MathUtil.screen.setColor(16743201);
                                MathUtil.fillRect(solidX, 303, partW - 42 - 2, 10);
                                c1 = 16743201;
                                c2 = 16766243;
                            }
                            int glowX = fillX + 2;
                            MathUtil.setClip(barX2 + 1, 302, fullW - 3, 12);
                            // Once there is any fill, the 41 px highlight never starts right of x
                            // 153. The clip set above keeps it inside the bar.
                            if (partW > 0 && glowX > 153) {
                                glowX = 153;
                            }
                            fillGradient(glowX, 303, 41, 10, c1, c2, 4, 2);
                            MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                        }
                    } else {
                        drawGauge(135, 302, GameCanvas.battleTarget.maxHealth, GameCanvas.battleTarget.health, true);
                    }
                }
            }
            if (isCheckpointLevel()) {
                drawTargetMarkers();
                try {
                    int totalSec;
                    // Formats minutes:seconds with two-digit seconds, so 65000 ms gives "1:05" and
                    // 75000 gives "1:15".
                    int secs = (totalSec = (int) (elapsedMillis / 1000L)) % 60;
                    int mins = totalSec / 60;
                    String clock = new StringBuffer().append("").append(mins).append(":").toString();
                    String clockText;
                    if (secs < 10) {
                        clockText = new StringBuffer().append(clock).append("0").append(secs).toString();
                    } else {
                        clockText = new StringBuffer().append(clock).append(secs).toString();
                    }
                    drawText(3, 0, clockText, MathUtil.screenWidth - 5, MathUtil.screenHeight - 30, 40);
                } catch (Exception e) {
                }
            } else if (currentLevel != stateCodes[9]) {
                drawSegmentedMeter(50, 32, GameCanvas.specialMeter);
            }
            if (currentLevel == stateCodes[15]) {
                try {
                    int totalSec;
                    // Same format as the checkpoint clock, taken from GameCanvas.elapsedTime and
                    // divided by 1000 the same way.
                    int secs = (totalSec = GameCanvas.elapsedTime / 1000) % 60;
                    int mins = totalSec / 60;
                    String clock = new StringBuffer().append("").append(mins).append(":").toString();
                    String clockText;
                    if (secs < 10) {
                        clockText = new StringBuffer().append(clock).append("0").append(secs).toString();
                    } else {
                        clockText = new StringBuffer().append(clock).append(secs).toString();
                    }
                    drawText(3, 0, clockText, MathUtil.screenWidth >> 1, MathUtil.screenHeight - 20, 33);
                } catch (Exception e) {
                }
            }
            Object placeholder1 = null;
            long placeholder2 = 0L;
            Object placeholder3 = null;
            // Warns of a hidden boss on alternating 64-unit time slices. It is suppressed while
            // the player is in state 101, 102 or 4.
            if ((GameCanvas.currentTime() & 64L) != 0L && GameCanvas.isStandardLevel() && GameCanvas.playerGround != null && GameCanvas.playerGround.hidden && heroActor.state != 101 && heroActor.state != 102 && heroActor.state != 4) {
                MathUtil.screen.setColor(16776960);
                if (!isCheckpointLevel()) {
                    int bossX = GameConstants.HALF_SCREEN_W;
                    MathUtil.screen.setColor(16776960);
                    MathUtil.screen.fillTriangle(bossX, 183, bossX - 10, 200, bossX + 10, 200);
                    try {
                        drawText(3, 0, "!", bossX - 2 + 3, 187, 17);
                    } catch (Exception e) {
                    }
                } else {
                    int halfHeight;
                    // On checkpoint levels a row of warning triangles, one every 24 px and ending
                    // 80 px short of the right edge, shows only while the player's altitude is
                    // below half the screen height in scaled units.
                    if (heroActor.altitude < (halfHeight = MathUtil.screenHeight >> 1) << GameFlags.scaleShift) {
                        for (int bx = 0; bx < MathUtil.screenWidth - 80; bx += 24) {
                            int triX = bx + 12;
                            MathUtil.screen.setColor(16776960);
                            MathUtil.screen.fillTriangle(triX, 183, triX - 10, 200, triX + 10, 200);
                            try {
                                drawText(3, 0, "!", triX - 2 + 3, 187, 17);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            if (currentLevel == stateCodes[9]) {
                Animation anim;
                Sprite spr = (anim = heroActor.sprite).sprite;
                Graphics screen4 = MathUtil.screen;
                int cx = MathUtil.screenWidth >> 1;
                int cy = MathUtil.screenHeight >> 1;
                int x2 = cx;
                spr.drawFrame(screen4, 50, x2, cy, 0, 0, 0);
            } else {
                if (currentLevel == stateCodes[16] || currentLevel == stateCodes[15]) {
                    MathUtil.setClip(0, 0, 60, 60);
                }
                fonts[5].drawFrame(MathUtil.screen, 59, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 0, 0);
                MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
            }
        }
        if (messageTimer > 0) {
            // Counts down on every level, but the message itself only shows on the stateCodes[1]
            // level.
            messageTimer -= MathUtil.frameTime;
            if (currentLevel == stateCodes[1]) {
                try {
                    int msgId = 404;
                    drawText(3, 0, MathUtil.getText(404), MathUtil.screenWidth >> 1, 140, 3);
                } catch (Exception e) {
                }
            }
        }
        // Plays effectFrames backwards from effectIndex, one frame per paint, and stops once the
        // index drops to -1.
        if (effectIndex > -1) {
            fonts[5].drawFrame(MathUtil.screen, effectFrames[effectIndex], MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 0, 0);
            effectIndex--;
        }
        if (isFinalStateLocked()) {
            heroActor.drawHealthBar();
        }
    }

    /**
     * Caps at 300, so the result is 0..3. A value of 250 gives 2, and 300 or anything above gives
     * 3.
     */
    private static int toStatLevel(int value) {
        if (value > 300) {
            value = 300;
        }
        return value / 100;
    }

    /**
     * Paints the stats screen: the three stat levels with their gauges, the portrait frame for the
     * current level, and one icon per collected flag.
     */
    private void paintStats() {
        Graphics screen = MathUtil.screen;
        int y = 240;
        Graphics gfx = screen;
        drawItemList(screen, 0, y, 3);
        fonts[6].drawFrame(MathUtil.screen, 0, 170, 150, 0, 0, 0);
        // Frame 3 is used when confirmFlag is set, except on levels stateCodes[13], [2] and [11],
        // which always use frame 1. Otherwise the level stateCodes[10] uses frame 2 and other
        // levels use 0. The stateCodes[9] level leaves the frame unchanged.
        if (currentLevel == stateCodes[10]) {
            if (confirmFlag) {
                Animation anim;
                (anim = portrait).sprite.setPalette(3);
            } else {
                Animation anim;
                (anim = portrait).sprite.setPalette(2);
            }
        } else if (currentLevel != stateCodes[13] && currentLevel != stateCodes[2] && currentLevel != stateCodes[11]) {
            if (currentLevel != stateCodes[9]) {
                if (confirmFlag) {
                    Animation anim;
                    (anim = portrait).sprite.setPalette(3);
                } else {
                    Animation anim;
                    (anim = portrait).sprite.setPalette(0);
                }
            }
        } else {
            Animation anim;
            (anim = portrait).sprite.setPalette(1);
        }
        portrait.update(MathUtil.frameTime);
        portrait.draw();
        try {
            drawText(3, 0, MathUtil.getText(52), 33, 70, 6);
            drawText(3, 0, "" + toStatLevel(powerStat), 145, 70, 10);
            drawText(3, 0, MathUtil.getText(53), 33, 100, 6);
            drawText(3, 0, "" + toStatLevel(healthStat), 145, 100, 10);
            drawText(3, 0, MathUtil.getText(54), 33, 130, 6);
            drawText(3, 0, "" + toStatLevel(specialStat), 145, 130, 10);
        } catch (Exception e) {
        }
        // A stat of 100 fills the 80 px gauge.
        drawGauge(33, 79, 80, powerStat * 80 / 100, true);
        drawGauge(33, 109, 80, healthStat * 80 / 100, true);
        drawGauge(33, 139, 80, specialStat * 80 / 100, true);

        fonts[11].drawFrame(MathUtil.screen, 14, MathUtil.screenWidth - 25 - 8 - 2, 77, 33, 0, 0);
        fonts[3].drawString(MathUtil.screen, statPoints + "", MathUtil.screenWidth - 25 - 8 - 2, 85, 17, true);
        // one icon per bit set in comicBits
        for (int flag = 0; flag < flagIcons.length; flag++) {
            if ((comicBits & 1 << flag) != 0) {
                Sprite sprite4 = fonts[5];
                Graphics screen4 = MathUtil.screen;
                int cx = MathUtil.screenWidth >> 1;
                int cy = MathUtil.screenHeight >> 1;
                int x2 = cx;
                int iconId = flag + 93;
                Graphics gfx3 = screen4;
                sprite4.drawFrame(gfx3, iconId, x2, cy, 0, 0, 0);
            }
        }
    }

	private static void drawGauge(int x, int y, int total, int value, boolean flag) {
		// The gauge shows at most three laps; the colour chosen below tells which lap is showing.
		if(value > total * 3) {
			value = total * 3;
		}
		int lapSize = Math.min(100, total);
		int gaugeWidth = lapSize * 100 / 100;
		// Part of the value inside the current lap, 1..min(100, total), or 0 when value is 0. For
		// example, total 80 and value 170 give 169 % 80 + 1 = 10. The total == 0 check avoids a
		// modulo by zero.
		int lapValue = total == 0 ? 0 : (value - 1) % Math.min(100, lapSize) + 1;
		int fillWidth = lapValue * 100 / 100;
		fillGradient(x + 1, y + 1, gaugeWidth, 12, 0, 0, 8, 1);
		int startColor;
		int endColor;
		// the bar colour shows how many times the value fills the gauge
		if(value > Math.min(100, total) << 1) {
			if(fillWidth > 12) {
				fillGradient(x, y, fillWidth, 12, 0x1b9900, 0x1b9900, 8, 1);
			}
			screen.setColor(0x23ff2a);
			// The solid part ends where the 41-pixel gradient tip starts, so the bar plus tip end
			// at x + fillWidth - 2. A negative width draws nothing for short bars.
			fillRect(x + 1, y + 1, fillWidth - 42 - 2, 10);
			startColor = 0x23ff2a;
			endColor = 0x23ffff;
		} else
		if(value > Math.min(100, total)) {
			if(fillWidth > 12) {
				fillGradient(x, y, fillWidth, 12, 0x995700, 0x995700, 8, 1);
			}
			screen.setColor(0xffce23);
			fillRect(x + 1, y + 1, fillWidth - 42 - 2, 10);
			startColor = 0xffce23;
			endColor = 0x749a23;
		} else
		{
			if(fillWidth > 12) {
				fillGradient(x, y, fillWidth, 12, 0x991d00, 0x991d00, 8, 1);
			}
			screen.setColor(0xff7b21);
			fillRect(x + 1, y + 1, fillWidth - 42 - 2, 10);
			startColor = 0xff7b21;
			endColor = 0xffd523;
		}
		int gradientX = x + (fillWidth - 42 - 1);
		// The clip hides any part of the tip gradient left of the gauge start.
		setClip(x + 1, y, gaugeWidth, 12);
		// Only at these fixed gauge positions, and only while the actor is alive, the tip start is
		// held at a floor.
		if(heroActor != null && heroActor.health > 0 && gradientX < 12 && x == 50 && (y == 17 || y == 25)) {
			gradientX = 12;
		}
		if(GameCanvas.battleTarget != null && GameCanvas.battleTarget.health > 0 && gradientX < -26 && x == 135 && y == 302) {
			new StringBuffer().append("enemy gradientX = ").append(gradientX);
			gradientX = -26;
		}
		fillGradient(gradientX, y + 1, 41, 10, startColor, endColor, 8, 1);
		setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawSegmentedMeter(int x, int y, int k) {
		// One segment per 100 of specialStat, capped at three segments.
		int segmentCount = specialStat / 100;
		boolean flashOn = (System.currentTimeMillis() & 512L) != 0L;
		if(segmentCount > 3) {
			segmentCount = 3;
		}
		for(int segment = 0; segment < segmentCount; segment++) {
			int segmentFill;
			if((segment + 1) * 1000 <= k) {
				segmentFill = 1000;
			} else
			if((segmentFill = k - segment * 1000) < 0) {
				segmentFill = 0;
			}
			int segmentSize = 1000;
			// Each segment holds up to 1000 of k and maps it to 0..40 pixels. For example, k 2500
			// gives segment 2 a fill of 500 and a width of 20.
			int fillWidth = ((segmentFill - 1) % segmentSize + 1) * 40 / segmentSize;
			int shape = 1;
			if(segment > 0) {
				shape = 3;
			}
			setClip(0, 0, screenWidth, screenHeight);
			fillGradient(x, 32, 40, 6, 0x656a, 0x656a, 8, shape);
			// Full segments flash white while bit 512 of the millisecond clock is set.
			fillGradient(x + 1, 33, 37, 4, segmentFill < segmentSize || !flashOn ? 0 : 0xffffff, segmentFill < segmentSize || !flashOn ? 0 : 0xffffff, 8, shape);
			if(fillWidth > 6) {
				fillGradient(x, 32, fillWidth, 6, segmentFill < segmentSize || !flashOn ? 0x888888 : 0xffffff, segmentFill < segmentSize || !flashOn ? 0x888888 : 0xffffff, 8, shape);
			}
			int startColor = 0xc9d2;
			int endColor = 0xcf5ff;
			if(segment == 0) {
				screen.setColor(0xc9d2);
				fillRect(x + 1, 33, fillWidth - 42 - 2, 4);
				int gradientX = x + (fillWidth - 42 - 1);
				setClip(x + 1, 32, 40, 6);
				fillGradient(gradientX, 33, 41, 4, startColor, endColor, 8, shape);
			} else {
				fillGradient(x + 2, 33, fillWidth - 2 - 1, 4, startColor, endColor, 8, shape);
			}
			// The first segment advances 38 pixels and later segments 43, so their spacing
			// differs.
			if(segment > 0) {
				x += 40 + 3;
			} else {
				x += 40 - 2;
			}
		}

		setClip(0, 0, screenWidth, screenHeight);
	}

	private void paintLevel() {
		setClip(0, 0, screenWidth, screenHeight);
		GameCanvas.renderEntities();
		if(currentLevel == stateCodes[10]) {
			Graphics g = screen;
			g.setColor(0x7f969c);
			for(int j = 0; j < 3; j++) {
				// A streak that passed rainMaxY restarts at a random x, one streak length
				// above the top edge.
				if(rainY[j] > rainMaxY) {
					rainX[j] = randomRange(0, rainMaxX + 1);
					rainY[j] = 0 - rainSpeed[j];
				} else {
					rainY[j] += rainSpeed[j] << 2;
					int ai[] = rainX;
					ai[j] = ai[j];
				}
				if(rainX[j] > rainMaxX) {
					rainX[j] = 0;
				} else
				if(rainX[j] < 0) {
					rainX[j] = rainMaxX;
				}
				g.drawLine(rainX[j], rainY[j], rainX[j], rainY[j] + rainSpeed[j]);
			}

		}
		if(lightningActive && animPhase == 1) {
			// tile the current backdrop frame over the screen, clipped to the current clip
			int frame = backdropStep >> 1;
			Graphics g = screen;
			int clipX = screen.getClipX();
			int clipY = screen.getClipY();
			int clipWidth = screen.getClipWidth();
			int clipHeight = screen.getClipHeight();
			// The current clip is cut to the screen while tiling, then restored.
			setClip(clipX < 0 ? 0 : clipX, clipY < 0 ? 0 : clipY,
					(screenWidth < clipX + clipWidth ? screenWidth : clipX + clipWidth) - (clipX < 0 ? 0 : clipX),
					(screenHeight < clipY + clipHeight ? screenHeight : clipY + clipHeight) - (clipY < 0 ? 0 : clipY));
			for(int tx = 0; tx < screenWidth; tx += 64) {
				for(int ty = 0; ty < screenHeight; ty += 64) {
					drawRGB(lightningTiles[frame], 0, 64, tx, ty, 64, 64, true);
				}
			}
			setClip(clipX, clipY, clipWidth, clipHeight);
		}
		if(effectSprite != null && qteActive) {
			effectSprite.x = screenWidth >> 1;
			effectSprite.y = screenHeight >> 1;
			effectSprite.update(frameTime);
			effectSprite.draw();
			// Zeroing delayTimer stops the next block from updating and drawing the same sprite a
			// second time this frame.
			delayTimer = 0;
		}
		if(effectSprite != null && delayTimer > 0) {
			delayTimer -= frameTime;
			effectSprite.x = screenWidth >> 1;
			effectSprite.y = screenHeight >> 1;
			effectSprite.update(frameTime);
			effectSprite.draw();
		}
		if(cameraFollow) {
			mapSprite.x = screenWidth >> 1;
			mapSprite.y = screenHeight >> 1;
			mapSprite.update(frameTime);
			mapSprite.draw();
			heroActor.sprite.draw();
			for(GameCanvas actor = GameCanvas.actorLists[1]; actor != null; actor = actor.next) {
				if(actor == null || !GameCanvas.isBossKind(actor.kind) || actor.dead || actor.hidden) {
					continue;
				}
				actor.sprite.draw();
			}

			// Follow drawing ends by itself once the map animation finishes.
			if(mapSprite.isFinished()) {
				cameraFollow = false;
			}
		}
		if((cameraMode == 0 || cameraMode == 2 || cameraMode == 1 || cameraMode == 5) && activeIndex == 14) {
			new StringBuffer().append("gameLevel = ").append(currentLevel);
			paintHud();
		}
		// off-screen target: draw an arrow at the screen edge pointing towards it
		if(nearestTarget != null && !GameCanvas.pointInRect(nearestTarget.screenX, nearestTarget.screenY - fromFixed(nearestTarget.altitude), clipBounds)) {
			int dx = nearestTarget.screenX - heroActor.screenX;
			int dy = (nearestTarget.screenY - fromFixed(nearestTarget.altitude)) - (heroActor.screenY - fromFixed(heroActor.altitude));
			int frameId = -1;
			int arrowX = -1;
			int arrowY = -1;
			// Precedence makes this (screenWidth - 200) >> 1: a 200-pixel central column.
			// Off-screen targets inside it get an up or down arrow, those inside the 180-pixel
			// central row get left or right, and the rest get a corner arrow, so frameId is always
			// set.
			if(nearestTarget.screenX >= screenWidth - 200 >> 1 && nearestTarget.screenX <= screenWidth + 200 >> 1) {
				if(dy < 0) {
					frameId = 89;
					arrowX = nearestTarget.screenX;
					arrowY = LayoutConstants.TOP_CENTER_Y;
				} else {
					frameId = 93;
					arrowX = nearestTarget.screenX;
					arrowY = LayoutConstants.BOTTOM_Y;
				}
			} else
			if(nearestTarget.screenY - fromFixed(nearestTarget.altitude) >= screenHeight - 180 >> 1 && nearestTarget.screenY - fromFixed(nearestTarget.altitude) <= screenHeight + 180 >> 1) {
				if(dx < 0) {
					frameId = 95;
					arrowX = LayoutConstants.MIDDLE_LEFT_X;
					arrowY = nearestTarget.screenY - fromFixed(nearestTarget.altitude);
				} else {
					frameId = 91;
					arrowX = LayoutConstants.MIDDLE_RIGHT_X;
					arrowY = nearestTarget.screenY - fromFixed(nearestTarget.altitude);
				}
			} else
			if(nearestTarget.screenX < screenWidth - 200 >> 1 && nearestTarget.screenY - fromFixed(nearestTarget.altitude) < screenHeight - 180 >> 1) {
				frameId = 96;
				arrowX = LayoutConstants.TOP_LEFT_X;
				arrowY = LayoutConstants.TOP_LEFT_Y;
			} else
			if(nearestTarget.screenX > screenWidth + 200 >> 1 && nearestTarget.screenY - fromFixed(nearestTarget.altitude) < screenHeight - 180 >> 1) {
				frameId = 90;
				arrowX = LayoutConstants.TOP_RIGHT_X;
				arrowY = LayoutConstants.TOP_RIGHT_Y;
			} else
			if(nearestTarget.screenX < screenWidth - 200 >> 1 && nearestTarget.screenY - fromFixed(nearestTarget.altitude) > screenHeight + 180 >> 1) {
				frameId = 94;
				arrowX = LayoutConstants.BOTTOM_LEFT_X;
				arrowY = LayoutConstants.BOTTOM_LEFT_Y;
			} else
			if(nearestTarget.screenX > screenWidth + 200 >> 1 && nearestTarget.screenY - fromFixed(nearestTarget.altitude) > screenHeight + 180 >> 1) {
				frameId = 92;
				arrowX = LayoutConstants.BOTTOM_RIGHT_X;
				arrowY = LayoutConstants.BOTTOM_RIGHT_Y;
			}
			fonts[10].drawFrame(screen, frameId, arrowX, arrowY, 0, 0, 0);
			if(GameCanvas.isBossKind(nearestTarget.kind) || nearestTarget.kind == 13 || nearestTarget.kind == -9 || isFinalStateLocked()) {
				// The highlight frame blinks on bit 256 of the clock and is not drawn in mode 0.
				if((GameCanvas.currentTime() & 256L) != 0L && cameraMode != 0) {
					fonts[10].drawFrame(screen, 97, arrowX, arrowY, 0, 0, 0);
				}
			}
		}
		if(fadeState != 0 && letterboxOn) {
			// Letterbox bars grow 8 pixels per fadeStep, reaching 40 at step 5, when the prompt
			// appears.
			int barHeight = (40 * fadeStep) / 5;
			screen.setColor(0);
			fillRect(0, 0, screenWidth, barHeight);
			fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
			if(cameraMode == 1 && dialogActorId > 0 && fadeStep == 5) {
				drawText(3, 0, getText(24), screenWidth >> 1, screenHeight - 20, 17);
			}
		}
		if(cameraMode == 1 && dialogActorId == 0) {
			if(!centredDialog) {
				overlaySprite.draw();
			}
			if(dialogStep == 0) {
				if(centredDialog) {
					Sprite sprRef = fonts[3];
					String s = shownText;
					sprRef.measure(s, null);
					drawText(3, 0, shownText, screenWidth >> 1, screenHeight >> 1, 3);
					drawText(3, 0, getText(24), screenWidth >> 1, screenHeight - 20, 17);
				} else
				{
					int y = MenuConstants.MENU_Y;
					fonts[3].setPalette(0);
					Sprite sprRef = fonts[3];
					sprRef.drawWrapped(screen, shownText, shortBuffer, 20, y, firstVisibleLine, linesPerPage, 20, -1);
				}
			}
		}
		if(cameraMode == 2) {
			GameCanvas.comboCount = 0;
			GameCanvas.comboTimer = 0;
		}
		if(GameCanvas.comboTimer > 0 && GameCanvas.comboCount > 2) {
			// Tier 0..4 from combo thresholds above 6, 8, 10 and 12.
			int comboTier = GameCanvas.comboCount > 12 ? 4 : GameCanvas.comboCount > 10 ? 3 : GameCanvas.comboCount > 8 ? 2 : GameCanvas.comboCount > 6 ? 1 : 0;
			getText(comboTier + 125);
			Sprite sprRef = fonts[3];
			String s = getText(403);
			sprRef.measure(s, null);
			// measure() leaves the label width in Sprite.lastWidth, which right-aligns the
			// counter.
			int labelX = screenWidth - (Sprite.textWidth + 10);
			drawing = true;
			if(GameCanvas.comboCount > 99) {
				drawText(3, 0, getText(403), labelX, 110, 6);
				drawText(3, 0, "100+", labelX - 4, 110, 10);
			} else
			{
				drawText(3, 0, getText(403), labelX, 104, 6);
				int tens = (GameCanvas.comboCount % 100) / 10;
				int ones = GameCanvas.comboCount % 10;
				if(tens > 0) {
					// Each digit has four frames; comboDigitFrame steps through them and stops at the
					// last. The tens digit is left out when zero.
					fonts[5].drawFrame(screen, 17 + (tens << 2) + GameCanvas.comboDigitFrame, labelX - 21 - 14 - 6, 110, 8, 0, 0);
				}
				fonts[5].drawFrame(screen, 17 + (ones << 2) + GameCanvas.comboDigitFrame, labelX - 21, 110, 8, 0, 0);
			}
			drawText(3, 0, getText(comboTier + 125), screenWidth - 10, 120, 10);
			drawing = false;
			if(++GameCanvas.comboDigitFrame > 3) {
				GameCanvas.comboDigitFrame = 3;
			}
		}
		// Reads as (flagQ && battleZoneId == -1) || bannerTimer > 0. Mode 6 cancels the banner
		// instead.
		if(flagQ && battleZoneId == -1 || bannerTimer > 0) {
			if(cameraMode != 6) {
				if((bannerTimer -= frameTime) < 0) {
					bannerTimer = 0;
				}
				bannerSprite.x = bossAlive ? Updatable.bannerX : 35;
				bannerSprite.y = 70;
				bannerSprite.draw();
			} else
			{
				bannerTimer = 0;
				flagQ = false;
			}
		}

		drawUnitLabels();

		// screen transition effects
		switch(pendingAction) {
			default:
				break;

			case 0:
				pendingAction = -1;
				break;

			case 1:
				clearScreen(screen);
				break;

			case 3:
			case 4:
			case 14:
			{
				// Action 4 starts fully covered and opens; 3 and 14 close. Action 3 then stays on
				// a cleared screen.
				int progress = pendingAction == 4 ? pendingValue : transitionLength - pendingValue;
				int barHeight = (progress * (screenHeight >> 1)) / transitionLength;
				screen.setColor(0);
				screen.fillRect(0, 0, screenWidth, barHeight);
				screen.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
				if(--pendingValue == 0) {
					if(pendingAction == 3) {
						pendingAction = 1;
					} else {
						pendingAction = -1;
					}
				}
				break;
			}

			case 5:
			case 6:
			{
				// Alpha from 0 to 255. For example, length 10 and pendingValue 5 give 127.
				int alpha = 255 * (pendingAction == 6 ? transitionLength - pendingValue : pendingValue) / transitionLength;
				pendingValue--;
				int fadeColor = alpha << 24;
				if(fadeBuffer == null) {
					// One 8-row strip buffer, allocated once and reused for every strip.
					fadeBuffer = new int[screenWidth << 3];
				}
				for(int i = 0; i < screenWidth << 3; i++) {
					fadeBuffer[i] = fadeColor;
				}

				for(int stripY = 0; stripY < screenHeight; stripY += 8) {
					drawRGB(fadeBuffer, 0, screenWidth, 0, stripY, screenWidth, 8, true);
				}

				if(pendingValue == 0) {
					pendingAction = -1;
				}

				new StringBuffer().append("ROOM_SPECIALEFFECT_DRAW = ").append(pendingAction);
				break;
			}

			case 9:
			case 10:
			{
				int progress = pendingAction == 10 ? pendingValue : transitionLength - pendingValue;
				// Dividing by length - 1 for action 9 makes the wipe reach full width on its last
				// frame: with length 10, pendingValue 1 gives 9 * screenWidth / 9. Action 9
				// therefore needs transitionLength above 1.
				int wipeWidth = (progress * screenWidth) / (transitionLength - (pendingAction == 9 ? 1 : 0));
				screen.setColor(0);
				screen.fillRect(0, 0, wipeWidth, screenHeight);
				if(--pendingValue == 0) {
					pendingAction = -1;
				}
				break;
			}

			case 11:
			{
				// At the midpoint the screen stays black while transitionArg counts down, and
				// pendingValue is not decremented, so each unit of transitionArg holds the black
				// screen one more frame.
				int holdBlack = (pendingValue == transitionLength >> 1) && transitionArg > 0 ? 1 : 0;
				if(holdBlack != 0) {
					clearScreen(screen);
					transitionArg--;
				} else
				{
					int barHeight;
					if(pendingValue > transitionLength >> 1) {
						int i4 = transitionLength - pendingValue;
						barHeight = (i4 * (screenHeight >> 1)) / (transitionLength >> 1);
					} else
					{
						int j4 = pendingValue;
						barHeight = (j4 * (screenHeight >> 1)) / (transitionLength >> 1);
					}
					screen.setColor(0);
					screen.fillRect(0, 0, screenWidth, barHeight);
					screen.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
					if(--pendingValue == 0) {
						pendingAction = -1;
						transitionArg = 0;
					}
				}
				break;
			}

			case 12:
			case 13:
			{
				int progress = pendingAction == 13 ? pendingValue : transitionLength - pendingValue;
				int diameter = (progress * screenHeight) / (transitionLength - (pendingAction == 12 ? 1 : 0));
				// The circle's diameter never exceeds screenHeight, so it cannot cover the
				// corners; the fully covered frame clears the screen instead.
				if(pendingAction == 13 && pendingValue == transitionLength || pendingAction == 12 && pendingValue == 1) {
					clearScreen(screen);
				} else
				{
					screen.setColor(0);
					screen.fillRoundRect((screenWidth >> 1) - (diameter >> 1), (screenHeight >> 1) - (diameter >> 1), diameter, diameter, diameter, diameter);
				}
				if(--pendingValue == 0) {
					pendingAction = -1;
				}
				break;
			}

			case 15:
			case 16:
				wipeBlocksIn(screen);
				break;

			case 17:
			case 18:
			{
				int progress = pendingAction == 18 ? pendingValue : transitionLength - pendingValue;
				int width = (progress * screenWidth) / (transitionLength - (pendingAction == 17 ? 1 : 0));
				int height = (progress * screenHeight) / (transitionLength - (pendingAction == 17 ? 1 : 0));
				// The triangle's long edge only passes through the far corner, so the fully
				// covered frame is a plain clear.
				if(pendingAction == 18 && pendingValue == transitionLength || pendingAction == 17 && pendingValue == 1) {
					clearScreen(screen);
				} else
				{
					screen.setColor(0);
					screen.fillTriangle(0, 0, width << 1, 0, 0, height << 1);
				}
				if(--pendingValue == 0) {
					pendingAction = -1;
				}
				break;
			}

			case 19:
			case 20:
				mosaicIn(screen);
				break;

			case 21:
			case 22:
			{
				int progress = pendingAction == 22 ? pendingValue : transitionLength - pendingValue;
				int width = (progress * screenWidth) / (transitionLength - (pendingAction == 21 ? 1 : 0));
				int height = (progress * screenHeight) / (transitionLength - (pendingAction == 21 ? 1 : 0));
				// Four corner rectangles that together cover the screen when each reaches half
				// size.
				int halfWidth = width >> 1;
				int halfHeight = height >> 1;
				if(pendingAction == 22 && pendingValue == transitionLength || pendingAction == 21 && pendingValue == 1) {
					clearScreen(screen);
				} else
				{
					screen.setColor(0);
					screen.fillRect(0, 0, halfWidth, halfHeight);
					screen.fillRect(screenWidth - halfWidth, 0, halfWidth, halfHeight);
					screen.fillRect(0, screenHeight - halfHeight, halfWidth, halfHeight);
					screen.fillRect(screenWidth - halfWidth, screenHeight - halfHeight, halfWidth, halfHeight);
				}
				if(--pendingValue == 0) {
					pendingAction = -1;
				}
				break;
			}

			case 23:
			case 24:
				diagonalIn(screen);
				break;
		}
		drawAchievements(screen);
		if(activeIndex != 14) {
			fillAlphaRect(0, 0, screenWidth, screenHeight);
		}
	}

	static void setCurrentMode(int mode) {
		// The previous mode is kept in pendingCommand, except when entering mode 3 or re-entering
		// the same mode.
		if(mode != 3 && cameraMode != mode) {
			pendingCommand = cameraMode;
		}
		switch(mode) {
			case 2:
				camera.onTriggerEvent(22, -1);
				break;
		}

		// Assigned after the trigger so the mode-2 event runs while cameraMode still holds the old
		// mode.
		cameraMode = mode;
	}

  // 整理换行数据：遇到连续两个换行时，把行数补齐到 step 的整数倍
  private static void splitLines(String text, short[] src, short[] dst, int step) {
    int lineCount = src[0];
    short prevPos = 0;
    int dstPos = 0;

    // Layout of src and dst: slot 0 is the line count, then for line i, 2i+1 is its start offset
    // and 2i+2 its width.
    for (int srcPos = 0; srcPos < src[0]; ++srcPos) {
      short width = src[srcPos*2 + 2];

      if (width != 0) {
        dst[dstPos*2 + 1] = src[srcPos*2 + 1];
        dst[dstPos*2 + 2] = src[srcPos*2 + 2];
        dstPos++;
      } else if (text.charAt(prevPos) == '\n' && text.charAt(prevPos + 1) == '\n') { // 连续换行
        // The previous kept line is moved two characters on to skip the double newline, and the
        // blank entry is dropped. This needs at least one kept line already in dst, or it indexes
        // below the array.
        dst[2 * (dstPos - 1) + 1] += 2;
        lineCount--;

        // Pads with empty lines until the count is a multiple of step. With step 4 and five lines
        // kept, three entries are added, making 8. dst must have room for 2 * padded count + 1
        // shorts.
        while(dstPos % step != 0) {
          dst[dstPos*2 + 1] = (short) (prevPos + 2);
          dst[dstPos*2 + 2] = 0;
          dstPos++;
          lineCount++;
        }
      }

      // prevPos holds the start offset of the entry just processed, so the next blank entry tests
      // for "\n\n" where the previous line began.
      prevPos = src[srcPos*2 + 1];
    }

    dst[0] = (short) lineCount;
  }

  // 更新摄像机坐标
  private static void updateCamera() {
    // Cleared when the fall offset is applied; the camera is then scrolled again at the end, after
    // the blocker push.
    boolean pivotCorrected = true;
    if (cameraTarget == null) {
      return;
    }
    // The camera moves only while active or while a shake is still running.
    if (!cameraActive && shakeCount <= 0) {
      return;
    }

    int camX = MathUtil.subtract(cameraTarget.posX, cameraOffsetX);
    int camY = MathUtil.subtract(cameraTarget.posY, cameraOffsetY);

    if (cameraTarget == heroActor) {
      camY = MathUtil.subtract(camY - cameraTarget.altitude, GameConstants.altitudeOffset);

      // 高处下落时加上纵向偏移
      if (heroActor.altitude > 180 << GameFlags.scaleShift && heroActor.state != 99 && heroActor.state != 101 && !GameCanvas.autoPlay) {
        if (!isCheckpointLevel()) {
          if (heroActor.verticalSpeed < 0) {
            camY += GameConstants.fallOffset;
            pivotCorrected = false;
          }
        }
      }

      // 先找摄像机跟随目标
      GameCanvas track = null;
      // Finds the first living actor of the listed kinds in list 1. track is left null if none is
      // found, which selects the single-actor logic below.
      for(track = GameCanvas.actorLists[1]; track != null; track = track.next) {
        if (track.dead || track.hidden || track.health <= 0) {
          continue;
        }
        if (track.kind == 18 || track.kind == 25 ||
            track.kind == 30 || track.kind == 32 ||
            track.kind == 27 || track.kind == 33) {
          break;
        }
      }

      if (track != null) {
        // 镜头取两者中点，并保证角色留在画面内
        camX = MathUtil.subtract(cameraTarget.posX + track.posX >> 1, cameraOffsetX);
        // Clamps camX into [posX - screenWidth + 20, posX - 20] in fixed point, so the followed
        // actor stays at least 20 pixels inside either screen edge.
        camX = camX + (MathUtil.screenWidth << GameFlags.scaleShift) - (20 << GameFlags.scaleShift) < cameraTarget.posX
            ? cameraTarget.posX - (MathUtil.screenWidth << GameFlags.scaleShift) + (20 << GameFlags.scaleShift)
            : (camX + (20 << GameFlags.scaleShift) > cameraTarget.posX
                ? cameraTarget.posX - (20 << GameFlags.scaleShift) : camX);
      } else if((heroActor.state != 101 && heroActor.state != 102)) {
        if (isFinalStateLocked()) {
          if (GameCanvas.playerAction == 3) {
            camX = MathUtil.add(camX, GameConstants.lockedAttackShift);
          } else {
            camX = MathUtil.add(camX, GameConstants.lockedShift);
          }

        } else {
          // 未隐藏
          if (!heroActor.hidden) {
            // 朝向改变时延迟一段时间再转动镜头
            if(heroActor.facing != lastFacing) {
              // 剩余时间 > 0
              if(targetTimer > 0) {
                targetTimer -= MathUtil.frameTime;
                targetLocked = true;
              } else {
                lastFacing = heroActor.facing;
                targetLocked = false;
              }
            } else {
              targetTimer = 300;
              targetLocked = false;
            }

            if(!targetLocked) {
              if(lastFacing == 1) {
                targetX = MathUtil.add(camX, GameConstants.lookAhead);
              } else {
                targetX = MathUtil.subtract(camX, GameConstants.lookAhead);
              }
            }
            // While locked, targetX keeps its old value, so the camera does not swing with a brief
            // turn.
            camX = targetX;
          }
        }
      }
    }

    GameCanvas limit;
    // An id of -1 means no bounding sprite. While the boss lives only the left limit applies,
    // otherwise only the right one.
    if (battleZoneId == -1) {
      if (bossAlive && camX < leftLimit) {
        camX = leftLimit;
      } else if (!bossAlive && camX > rightLimit - (MathUtil.screenWidth << GameFlags.scaleShift)) {
        camX = rightLimit - (MathUtil.screenWidth << GameFlags.scaleShift);
      }
    } else {
      // bounds holds left, top, right, bottom. Right and bottom are applied last, so they win when
      // the area is smaller than the view.
      if ((limit = GameCanvas.findActor(battleZoneId)) != null) {
        // Limit the camera position
        if (camX < limit.bounds[0]) {
          camX = limit.bounds[0];
        }

        if (camX + (levelViewWidth << GameFlags.scaleShift) > limit.bounds[2]) {
          camX = limit.bounds[2] - (levelViewWidth << GameFlags.scaleShift);
        }

        if (camY < limit.bounds[1]) {
          camY = limit.bounds[1];
        }

        if (camY + (levelViewHeight << GameFlags.scaleShift) > limit.bounds[3]) {
          camY = limit.bounds[3] - (levelViewHeight << GameFlags.scaleShift);
        }
      }
    }

    int shakeX;
    int shakeY;
    if (shakeCount > 0) {
      // 抖动镜头
      --shakeCount;
      // The offset is centred on zero, about ±shakeAmount pixels, then converted to fixed point.
      shakeX = (MathUtil.randomRange(0, shakeAmount * 2) - shakeAmount) << GameFlags.scaleShift;
      shakeY = (MathUtil.randomRange(0, shakeAmount * 2) - shakeAmount) << GameFlags.scaleShift;
    } else {
      shakeX = shakeY = 0;
    }

    if (isFinalStateLocked()) {
      camera.scrollTo(camX + shakeX, camY + shakeY, GameConstants.followSpeedLocked);
    } else if (heroActor != null && heroActor.state == 84 || isCheckpointLevel()) {
      camera.scrollTo(camX + shakeX, camY + shakeY, GameConstants.followSpeedFast);
    } else {
      camera.scrollTo(camX + shakeX, camY + shakeY, GameConstants.followSpeed);
    }

    // 镜头不能进入阻挡区域
    for(limit = GameCanvas.actorLists[9]; limit != null; limit = limit.next) {
      if (limit.hidden || limit.dead) {
        continue;
      }

      if (limit.bounds[0] < camera.posX + (MathUtil.screenWidth << GameFlags.scaleShift) && limit.bounds[2] > camera.posX &&
          limit.bounds[1] < camera.posY + (MathUtil.screenHeight << GameFlags.scaleShift) && limit.bounds[3] > camera.posY) {
        if (limit.bounds[2] - limit.bounds[0] > limit.bounds[3] - limit.bounds[1]) {
          if (limit.bounds[1] < camera.posY + (MathUtil.screenHeight >> 1 << GameFlags.scaleShift)) {
            camera.posY = limit.bounds[3];
          } else {
            camera.posY = limit.bounds[1] - (MathUtil.screenHeight << GameFlags.scaleShift);
          }
        } else {
          if (limit.bounds[0] < camera.posX + (MathUtil.screenWidth >> 1 << GameFlags.scaleShift)) {
            camera.posX = limit.bounds[2];
          } else {
            camera.posX = limit.bounds[0] - (MathUtil.screenWidth << GameFlags.scaleShift);
          }
        }
      }
    }

    if (!pivotCorrected) {
      camera.scrollTo(camX + shakeX, camY + shakeY, GameConstants.followSpeed);
    }

    // Converts the fixed-point camera position to pixels for view layer 1.
    Animation.setLayerPosition(1,
                MathUtil.fromFixed(camera.posX),
                MathUtil.fromFixed(camera.posY));
  }

  /**
   * Shakes by up to 4 pixels for 7 updates of the camera.
   */
  static void startShake() {
    shakeAmount = 4;
    shakeCount = 7;
  }

  static void unlockAchievement(int index, int subIndex, int slot) {
    // The special ids and the numbered entries only fill a message slot and never set a mask
    // bit, so with no free slot (-1) they have nothing to record.
    if (slot < 0 && (index < 0 || index >= achievementCount)) {
      return;
    }

    if (index == levelUpNotice) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      if (GameCanvas.damageBonus == 1) {
        achievementTitles[slot] = "  ";
      } else {
        achievementTitles[slot] = MathUtil.getText(303);
      }

      buildAchievementText(slot);
      return;
    }

    if (index == timeTrialNotice) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getText(385);
      buildAchievementText(slot);
      return;
    }

    if (index == scoreAttackNotice) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getText(386);
      buildAchievementText(slot);
      return;
    }

    if (index == achievementIdB) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getText(387);
      buildAchievementText(slot);
      return;
    }

    if (index == achievementIdA) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getText(388);
      buildAchievementText(slot);
      return;
    }

    if (index < 0) {
      return;
    }

    if (index >= achievementCount) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      // Numbered entry; with columnCount 10 and index 12 the label ends in "3".
      achievementTitles[slot] = MathUtil.getText(217) + " " + (index + 1 - achievementCount);
      buildAchievementText(slot);
      return;
    }

    // The mask path returns here without recording anything when slot is 5 or more.
    if (slot >= 5) {
      return;
    }

    // unlockMask is an int, so achievement indices must stay below 32. The bit is saved even when
    // slot is -1; the unlock is then recorded but not shown.
    unlockMask |= 1 << index;
    writeSave();

    if (slot >= 0) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getText(achievementNameIds[index]);
      buildAchievementText(slot);
    }

    // Chained unlocks: index 1 adds timeTrialNotice, scoreBase + 1 adds scoreAttackNotice, and
    // comicsAchievement adds achievementIdA, each in its own free slot.
    if (index == 1) {
      unlockAchievement(timeTrialNotice, 0, findFreeSlot());
    }

    if (index == scoreBase + 1) {
      unlockAchievement(scoreAttackNotice, 0, findFreeSlot());
    }

    if (index == comicsAchievement) {
      unlockAchievement(achievementIdA, 0, findFreeSlot());
    }
  }

  static boolean checkKillAchievements() {
    boolean unlocked = false;
    int slot = -1;
    int achievementIndex = -1;

    if ((unlockMask & 1) == 0 && killCount >= killThresholds[0]) {
      new StringBuffer().append("---- KILL ACHIEVEMENT LVL 1!!! Killed ").append(killThresholds[0]).append(" enemies");
      achievementIndex = 0;
      slot = findFreeSlot();
      unlocked = true;
    }

    // Parses as 1 << (0 + levelOffset), so the mask bit and the threshold index are both
    // levelOffset.
    if ((unlockMask & 1 << 0 + levelOffset) == 0 && killCount >= killThresholds[levelOffset]) {
      new StringBuffer().append("---- KILL ACHIEVEMENT LVL 2!!! Killed ").append(killThresholds[levelOffset]).append(" enemies");
      achievementIndex = 0 + levelOffset;
      slot = findFreeSlot();
      unlocked = true;
    }

    if ((unlockMask & 1 << levelKillsAchievement) == 0 && GameCanvas.levelKills >= killTarget) {
      achievementIndex = levelKillsAchievement;
      slot = findFreeSlot();
      unlocked = true;
    }

    // Each met check overwrites achievementIndex and slot, so at most one achievement (the last
    // met) unlocks per call. The rest stay unset and fire on later calls.
    if (achievementIndex >= 0 && unlocked) {
      unlockAchievement(achievementIndex, 0, slot);
    }

    return unlocked;
  }

  static boolean checkComboAchievements() {
    boolean unlocked = false;
    int slot = 0;
    int achievementIndex = -1;

    if ((unlockMask & 1 << comboBase) == 0 && GameCanvas.comboCount >= comboThresholds[0]) {
      new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 1!!! Combo of ").append(comboThresholds[0]).append(" hits");
      achievementIndex = comboBase;
      slot = findFreeSlot();
      unlocked = true;
    }

    if ((unlockMask & 1 << comboBase + levelOffset) == 0 && GameCanvas.comboCount >= comboThresholds[levelOffset]) {
      new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 2!!! Combo of ").append(comboThresholds[levelOffset]).append(" hits");
      achievementIndex = comboBase + levelOffset;
      slot = findFreeSlot();
      unlocked = true;
    }

    if (achievementIndex >= 0) {
      unlockAchievement(achievementIndex, comboBase, slot);
    }

    return unlocked;
  }

  static boolean checkScoreAchievements() {
    boolean unlocked = false;
    int slot = 0;
    int achievementIndex = -1;

    if ((unlockMask & 1 << scoreBase) == 0 && score >= scoreThresholds[0]) {
      achievementIndex = scoreBase;
      slot = findFreeSlot();
      unlocked = true;
    }

    if ((unlockMask & 1 << scoreBase + levelOffset) == 0 && score >= scoreThresholds[levelOffset]) {
      achievementIndex = scoreBase + levelOffset;
      slot = findFreeSlot();
      unlocked = true;
    }

    if (achievementIndex >= 0) {
      unlockAchievement(achievementIndex, comboBase, slot);
    }

    return unlocked;
  }

  static boolean checkFirstAchievement() {
    if ((unlockMask & 1 << firstAchievementId) == 0) {
      unlockAchievement(firstAchievementId, firstAchievementId, findFreeSlot());
      return true;
    }

    return false;
  }

  static void clearAchievements() {
    for(int i = 0; i < 5; ++i) {
      achievementTitles[i] = "";
      achievementDetails[i] = "";
      achievementTypes[i] = -1;
      achievementParams[i] = -1;
      achievementTimers[i] = 0;
      achievementStates[i] = -1;
    }
  }

  /**
   * Returns -1 when all five slots are busy. Callers pass that on as "record but do not show".
   */
  static int findFreeSlot() {
    for(int i = 0; i < 5; ++i) {
      if (achievementStates[i] == -1) {
        return i;
      }
    }

    return -1;
  }

  private static void buildAchievementText(int slot) {
    if (achievementTypes[slot] == levelUpNotice) {
      achievementDetails[slot] = MathUtil.getText(304) + GameCanvas.damageBonus;
    } else if (achievementTypes[slot] >= achievementCount) {
      achievementDetails[slot] = MathUtil.getText(216);
    } else {
      achievementDetails[slot] = MathUtil.getText(183);
    }

    achievementTitles[slot] = fonts[3].wrapText(achievementTitles[slot], MathUtil.screenWidth);
    fonts[3].setPalette(0);
    fonts[3].measure(achievementTitles[slot], null);

    achievementStates[slot] = 0;
    achievementStartX[slot] = 0;
    // Slots stack downward from 50: each earlier slot adds 6 plus its text height plus 4. One
    // earlier entry with 10 + 10 + 2 gives 50 + 6 + 26 = 82.
    achievementOffsets[slot] = 50;

    // 按前面各条提示的高度依次向下排列
    for(int i = 0; i < slot; ++i) {
      int entryHeight;
      if (i < 0) {
        entryHeight = 0;
      } else {
        fonts[3].measure(achievementDetails[i], null);
        int detailHeight = Sprite.textHeight;
        fonts[3].measure(achievementTitles[i], null);
        entryHeight = detailHeight + Sprite.textHeight + fonts[3].getLineSpacing() + 4;
      }
      achievementOffsets[slot] += 6 + entryHeight;
    }

    achievementEndX[slot] = 135;
    achievementBaseY[slot] = achievementOffsets[slot];
    achievementTimers[slot] = 500;
  }

  private static void updateAchievementTimers() {
    for(int i = 0; i < 5; ++i) {
      int slot = i;
      if (achievementStates[slot] != -1) {
        achievementTimers[slot] -= MathUtil.frameTime;
        if (achievementTimers[slot] <= 0) {
          // Each slot runs state 0 (slide in, 500 ms), then 1 (hold, 2000 ms), then 2 (slide out,
          // 500 ms), then becomes free (-1).
          switch(achievementStates[slot]) {
          case 0 :
            achievementStates[slot] = 1;
            achievementTimers[slot] = 2000;
            break;
          case 1 :
            achievementStates[slot] = 2;
            achievementTimers[slot] = 500;
            break;
          case 2 :
            achievementStates[slot] = -1;
            achievementTimers[slot] = 0;
            achievementTypes[slot] = -1;
            achievementParams[slot] = -1;
            achievementTitles[slot] = "";
            achievementDetails[slot] = "";
            break;
          default :
            achievementStates[slot] = -1;
            achievementTimers[slot] = 0;
            break;
          }
        } else {
          switch(achievementStates[slot]) {
          case 0 :
            // The percentage is taken first so the product stays in int range. With timer 250 the
            // slot is at 50%, so 0 to 135 gives 67.
            achievementAnimX[slot] = achievementStartX[slot] + (achievementEndX[slot] - achievementStartX[slot]) * ((500 - achievementTimers[slot]) * 100 / 500) / 100;
            achievementAnimY[slot] = achievementBaseY[slot];
            break;
          case 1 :
            achievementAnimX[slot] = achievementEndX[slot];
            achievementAnimY[slot] = achievementBaseY[slot];
            break;
          case 2 :
            achievementAnimX[slot] = achievementStartX[slot] + (achievementEndX[slot] - achievementStartX[slot]) * (achievementTimers[slot] * 100 / 500) / 100;
            achievementAnimY[slot] = achievementBaseY[slot];
            break;
          default :
            break;
          }
        }
      }
    }
  }

  private static boolean drawAchievements(Graphics g) {
    boolean drewAny = false;

    for(int i = 0; i < 5; ++i) {
      int slot = i;
      boolean allowDraw = false;
      if (achievementStates[slot] == -1) {
        allowDraw = false;
      } else {
        fonts[3].measure(achievementDetails[slot], null);
        int detailHeight = Sprite.textHeight;
        fonts[3].measure(achievementTitles[slot], null);
        int boxHeight = detailHeight + Sprite.textHeight + fonts[3].getLineSpacing();
        g.setColor(16777215);
        // The first rectangle is one pixel taller at top and bottom than the second, leaving a
        // border line.
        g.fillRect(0, achievementAnimY[slot] - 1, MathUtil.screenWidth, boxHeight + 2);
        g.setColor(2264278);
        g.fillRect(0, achievementAnimY[slot], MathUtil.screenWidth, boxHeight + 2 - 2);
        fonts[3].setPalette(0);
        // Anchor 17 is HCENTER | TOP, so the text is centred on the screen midline.
        fonts[3].drawString(g, achievementDetails[slot], MathUtil.screenWidth >> 1, achievementAnimY[slot] + 2, 17, true);
        fonts[3].setPalette(0);
        fonts[3].drawString(g, achievementTitles[slot], MathUtil.screenWidth >> 1, achievementAnimY[slot] + 2 + detailHeight - 4 + 4, 17, true);
        fonts[5].drawFrame(MathUtil.screen, 127, 0, achievementAnimY[slot] + 4, 0, 0, 0);
        fonts[5].drawFrame(MathUtil.screen, 128, MathUtil.screenWidth, achievementAnimY[slot] + 4, 0, 0, 0);
        allowDraw = true;
      }

      if (allowDraw && !drewAny) {
        drewAny = true;
      }
    }

    return drewAny;
  }

  private static int countComics() {
    int unlockedCount = 0;

    // Only the low 28 bits of comicBits are counted.
    for(int i = 0; i < 28; ++i) {
      if ((comicBits >> i & 1) == 1) {
        ++unlockedCount;
      }
    }

    comicCount = unlockedCount;
    new StringBuffer().append("Comic Count: ").append(unlockedCount);
    return unlockedCount;
  }

  private static void initStormEffects() {
    for(int i = 0; i < 3; ++i) {
      rainX[i] = MathUtil.randomRange(0, rainMaxX + 1);
      rainY[i] = MathUtil.randomRange(0, rainMaxY + 1);
      rainSpeed[i] = MathUtil.randomRange(5, 18);
    }

    // Two tables of 4096 entries, each filled with its own initial value. initialValues needs at
    // least two entries and the lane arrays at least three.
    lightningTiles = new int[2][];

    for(int i = 0; i < 2; ++i) {
      lightningTiles[i] = new int[4096];

      for(int j = 0; j < 4096; ++j) {
        lightningTiles[i][j] = lightningColors[i];
      }
    }
  }

  static void startLightning() {
    backdropStep = 0;
    animTimer = 0;
    lightningActive = true;
    animPhase = 1;
  }

  private static void showQuitScreen() {
    setSoftKeys(-1, -1, false);
    MathUtil.screen.setColor(0);
    MathUtil.screen.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);

    // Release failures are printed and ignored so the quit screen is still drawn.
    try {
      GameCanvas.destroyAll();
      entityPool = null;
      statusText = "SPRITES --";
      GameCanvas.freeSprites();
      bannerSprite = null;
      Animation.freeLayer(1);
      if (loadPhase == 3) {
        loadPhase = 1;
        menuSubState = -1;
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }

    try {
      pauseSound();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The image is loaded once and reused on later calls.
    if (quitImage == null) {
      try {
        quitImage = Image.createImage("/last.png");
      } catch (Exception e) {
        ;
      }
    }

    MathUtil.screen.setColor(0);
    MathUtil.screen.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
    MathUtil.screen.drawImage(quitImage, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 3);
    int key = MathUtil.getPressedKey();
    if (key == 19) {
      MathUtil.runState = -1;
    }

    if (key == 18) {
      // platformRequest asks the device to handle the request; any failure is ignored, and
      // runState is already set to -1.
      try {
        MathUtil.runState = -1;
        ((MIDlet) GloftSPDN.instance).platformRequest("http://wap.portal.example");
      } catch (Exception e) {
        ;
      }
    }

  }

    /**
     * Screen handlers take a phase: 0 sets up, 1 reads input, 2 paints, 3 stores the list cursor or
     * releases images.
     */

    /**
     * splashFrame drives the splash: the logo shows until splashDuration, then it waits for the
     * music choice, plays creditsFrames frames of animation 0, cleans up and goes to screen 2.
     */
    private void drawSplash() throws Exception {
        // 设置填充背景
        screen.setColor(0x000000);
        screen.fillRect(0, 0, screenWidth, screenHeight);

        // 背景动画资源对象
        if (splashSprite == null) {
            // This is assigned before loading so that splashSprite is not null if loading throws, and
            // the frame count below is still read from an object.
            splashSprite = new Sprite();

            try {
                // 加载动画资源
                openPack("/4");
                splashSprite = loadSprite(2, 1, true, true);
                closePack();
            } catch (Exception e) {
                e.printStackTrace();
            }

            creditsFrames = splashSprite.getAnimFrameCount(0);
        }

        // 加载背景资源
        if (splashLogo == null) {
            openPack("/6");
            byte[] resourceBuf = readPackEntry(0);
            splashLogo = Image.createImage(resourceBuf, 0, resourceBuf.length);
        }

        // 阶段 - 0
        if (splashFrame < splashDuration) {
            // The clip keeps the logo in a 98-pixel band at y=4 with 25-pixel side margins. The
            // next clip restores the full screen for the animation.
            screen.setClip(25, 4, screenWidth - 50, 98);
            // Anchor 3 is HCENTER|VCENTER.
            screen.drawImage(splashLogo, (screenWidth >> 1) - 4, screenHeight >> 1, 3);

            screen.setClip(0, 0, screenWidth, screenHeight);
            splashSprite.drawFrame(screen, 0, screenWidth >> 1, (screenHeight >> 1) + 10, 0, 0, 0);

            // 加载背景音乐
            if (musicPlayer == null) {
                musicPlayer = Manager.createPlayer(GameCanvas.openResource(
                        "".getClass(), "/sound.mid"), "audio/midi");
                // The player is realized and prefetched here so that start() after the music
                // choice does not wait on loading.
                musicPlayer.realize();
                musicPlayer.prefetch();
            }

            splashFrame++;
        // 阶段 - 1
        } else if (splashFrame == splashDuration) {
            screen.setClip(25, 4, screenWidth - 50, 98);
            screen.drawImage(splashLogo, (screenWidth >> 1) - 4, screenHeight >> 1, 3);

            screen.setClip(0, 0, screenWidth, screenHeight);
            splashSprite.drawFrame(screen, 0, screenWidth >> 1, (screenHeight >> 1) + 10, 0, 0, 0);
            splashSprite.drawFrame(screen, 14, screenWidth >> 1, screenHeight - 20, 0, 0, 0);

            int key = getPressedKey();// 按键状态
            if (key == 19) {
                musicPlaying = false;

                if (musicPlayer != null) {
                    // The player is set to null on both paths, so later code never touches a
                    // closed player.
                    try {
                        musicPlayer.close();
                        musicPlayer = null;
                    } catch (Exception e) {
                        musicPlayer = null;
                    }
                }

                splashFrame++;
            } else if (key == 18) {
                musicPlaying = true;

                if (musicPlayer != null) {
                    try {
                        musicPlayer.start();
                    } catch (Exception e) {
                        // A player that fails to start is closed here, so the close when leaving
                        // is skipped.
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                }

                splashFrame++;
            }

        } else if (splashFrame > splashDuration && splashFrame <= splashDuration + creditsFrames) {
            screen.setColor(0x000000);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            // The frame index runs from 0 to creditsFrames-1 as splashFrame goes from
            // splashDuration+1 to splashDuration+creditsFrames.
            splashSprite.drawFrame(screen, 0, (splashFrame - splashDuration
                    - 1), screenWidth >> 1, 157, 0, 0, 0);
            // Sleeping blocks the calling thread to show each frame for 150 ms, and the last frame
            // is held another 250 ms.
            Thread.sleep(150L);

            if (splashFrame == splashDuration + creditsFrames) {
                Thread.sleep(250L);
            }

            splashFrame++;
        } else {
            screen.setColor(0xffffff);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            screen.setColor(0xff0000);
            screen.drawString("请稍候", 85, 200, 0);

            if (musicPlayer != null) {
                try {
                    musicPlayer.close();
                    musicPlayer = null;
                } catch (Exception e) {
                    musicPlayer = null;
                }
            }

            // Dropping these references lets them be collected, and the null checks above reload
            // them if the splash runs again.
            splashSprite = null;
            quitImage = null;
            splashLogo = null;
            changeState(2);
        }
    }

    private void handleLevelSelect(int phase) {
        if (phase == 0) {
            setListAt(6, iconIds, 1, 3);
            // Without cheatAHit, every entry whose index exceeds configData[9] is disabled;
            // configData[9]=2 leaves entries 0 to 2 enabled.
            if (!cheatAHit) {
                int k = 0;
                do {
                    if (k >= iconIds.length)
                        break;
                    if (k > configData[9])
                        disableItem(iconIds[k], false);
                    k++;
                } while (true);
            }
            setSoftKeys(2, 0, false);
            levelMenu.play(44, -1);
            levelMenu.x = (screenWidth >> 1) + 3;
            levelMenu.y = 75;
            needsRedraw = true;
        }
        if (phase == 3)
            savedIndices[6] = cursor;
        if (phase == 1) {
            updateMenu();
            switch (getPressedKey()) {
            case 18:
            case 5:
            case 11:
                currentLevel = stateCodes[cursor];
                pauseSound();
                loadingTarget = 14;
                nextScreen = 1;
                changeState(4);
                break;
            case 19:
                menuState = 4;
                loadingTarget = 6;
                dialog.play(23, 1);
                break;
            }
            processPending(true);
        }

        if (phase == 2 && (needsRedraw || forceRedraw)) {
            screen.drawImage(images[0], 0, 0, 0);
            setFillColor(-0x70000000);

            fillAlphaRect(0, 0, screenWidth, screenHeight);
            if (!dialogOpen) {
                placeMenu(levelSelectX, levelSelectY);
                // && binds first: kind 22 always passes, and kind 21 passes only while count is
                // positive.
                if (dialog.animId == 22 || dialog.animId == 21 && dialog.frameIndex > 0) {
                    fonts[3].drawString(screen, getText(45), screenWidth >> 1, 75, 17, true);

                    // The level strip is laid out only when more than one entry is unlocked.
                    if ((configData[9] + 1) > 1) {
                        levelMenu.update(frameTime);
                        levelMenu.draw();
                    }

                    if (cheatAHit) {
                        // With cheatAHit the total is every item; otherwise it is the unlocked
                        // count, configData[9]+1.
                        fonts[3].drawString(screen, new StringBuffer().append(cursor + 1).append("/")
                                .append(itemCount).toString(), Updatable.counterX, 50, 24, true);
                    } else {
                        fonts[3].drawString(screen, new StringBuffer().append(cursor + 1).append("/")
                                .append(configData[9] + 1).toString(), Updatable.counterX, 50, 24, true);
                    }

                    String s;
                    // The mask keeps the low 28 bits as the text id; the top four bits of a slot
                    // value are not part of it.
                    s = getText(0xfffffff & slotValues[cursor]);
                    fonts[3].setPalette(0);
                    fonts[3].drawString(screen, s, (screenWidth >> 1) + 1, 88, 17, true);
                    // The description text id is 305 plus the level code.
                    s = fonts[3].wrapText(getText(305 + stateCodes[cursor]), screenWidth - 60);
                    fonts[3].drawString(screen, s, screenWidth >> 1, 224, 3);
                    setClip(0, 0, screenWidth, screenHeight);
                }
            }

            needsRedraw = false;
        }
    }

    private void handleExtrasMenu(int phase) {
        if (phase == 0) {
            setListAt(9, extrasMenuItems, 5, 3);
            setSoftKeys(2, 0, false);
            dirtyFlag = 1;
            needsRedraw = true;
        }
        if (phase == 3)
            savedIndices[9] = cursor;
        if (phase == 1) {
            // A pending action uses up one update, so input is skipped for that frame.
            if (promptAnswered) {
                promptAnswered = false;
                dirtyFlag = 1;
            } else {
                updateMenu();
                // k1 stays 1 only when the selected entry is usable: 47 needs at least one comic,
                // 331 needs bit 1 of unlockMask, 332 needs bit 1+scoreBase, and 351 needs either
                // bit.
                int k1 = 1;
                if ((0xfffffff & slotValues[cursor]) == 47) {
                    if (countComics() == 0)
                        k1 = 0;
                } else if ((0xfffffff & slotValues[cursor]) == 331) {
                    if ((1 & unlockMask >> 1) == 0)
                        k1 = 0;
                } else if ((0xfffffff & slotValues[cursor]) == 332) {
                    if ((1 & unlockMask >> (1 + scoreBase)) == 0)
                        k1 = 0;
                } else if ((0xfffffff & slotValues[cursor]) == 351
                        && (1 & unlockMask >> (1 + scoreBase)) == 0
                        && (1 & unlockMask >> 1) == 0)
                    k1 = 0;
                if (k1 != 0)
                    setSoftKeys(2, 0, false);
                else
                    setSoftKeys(2, -1, false);
                switch (getPressedKey()) {
                case 18:
                case 5:
                case 11:
                    // A locked entry matches no branch below, so selecting it does nothing.
                    if ((0xfffffff & slotValues[cursor]) == 334) {
                        forceLoad = true;
                        currentLevel = stateCodes[14];
                        pauseSound();
                        loadingTarget = 14;
                        nextScreen = 1;
                        changeState(4);
                    } else if ((0xfffffff & slotValues[cursor]) == 46) {
                        menuState = 4;
                        loadingTarget = 13;
                        dialog.play(23, 1);
                    } else if ((0xfffffff & slotValues[cursor]) == 47) {
                        if (countComics() != 0) {
                            menuState = 4;
                            loadingTarget = 21;
                            dialog.play(23, 1);
                        }
                    } else if ((0xfffffff & slotValues[cursor]) == 331) {
                        if ((1 & unlockMask >> 1) != 0) {
                            currentLevel = stateCodes[15];
                            pauseSound();
                            loadingTarget = 14;
                            nextScreen = 1;
                            dialog.play(23, 1);
                            changeState(4);
                        }
                    } else if ((0xfffffff & slotValues[cursor]) == 332) {
                        if ((1 & unlockMask >> (1 + scoreBase)) != 0) {
                            currentLevel = stateCodes[16];
                            pauseSound();
                            loadingTarget = 14;
                            nextScreen = 1;
                            dialog.play(23, 1);
                            changeState(4);
                        }
                    } else if ((0xfffffff & slotValues[cursor]) == 351
                            && ((1 & unlockMask >> (1 + scoreBase)) != 0 || (1 & unlockMask >> 1) != 0)) {
                        menuState = 4;
                        loadingTarget = 25;
                        dialog.play(23, 1);
                    }
                    break;
                case 19:
                    menuState = 4;
                    loadingTarget = 6;
                    dialog.play(23, 1);
                    break;
                }
            }
            processPending(true);
        }

        if (phase == 2 && (needsRedraw || forceRedraw)) {
            screen.drawImage(images[0], 0, 0, 0);
            setFillColor(-0x70000000);

            fillAlphaRect(0, 0, screenWidth, screenHeight);
            if (!dialogOpen) {
                drawMenu(screen, -2135944429, -1);
                fonts[3].drawString(screen, getText(333), screenWidth >> 1, Updatable.contentY + 10,
                        3, true);
                drawItemList(screen, 0, 123, 3);
                fonts[3].setPalette(0);
                int k = 0;
                switch (cursor) {
                case 3:
                    if ((1 & unlockMask >> 1) == 0)
                        k = 3;
                    break;

                case 4:
                    if ((1 & unlockMask >> (1 + scoreBase)) == 0)
                        k = 3;
                    break;

                case 5:
                    if ((1 & unlockMask >> 1) == 0
                            && (1 & unlockMask >> (1 + scoreBase)) == 0)
                        k = 3;
                    break;

                default:
                    k = 0;
                    break;
                }
                // This assumes list positions 3, 4 and 5 hold the entries gated as 331, 332 and
                // 351 above. When that entry is locked, k=3 picks the description three slots
                // further on, so extrasDescriptionIds needs at least nine entries.
                String s = fonts[3].wrapText(getText(extrasDescriptionIds[cursor + k]), screenWidth - 60);
                fonts[3].drawString(screen, s, (screenWidth >> 1) + 3, 227, 3);
                setClip(0, 0, screenWidth, screenHeight);
            } else {
                drawDialogSoftKeys(screen);
            }
            needsRedraw = false;
        }
    }

    private void handleAchievementsMenu(int phase) {
        if (phase == 0) {
            setListAt(8, achievementNameIds, 6, 4);
            unlockedAchievements = 0;
            // This counts set bits in the low achievementCount bits of unlockMask; 0b1011 with
            // achievementCount=4 gives 3.
            for (int k = 0; k < achievementCount; k++)
                if ((1 & unlockMask >> k) == 1)
                    unlockedAchievements++;

            new StringBuffer().append("Count: ").append(unlockedAchievements);
            setSoftKeys(2, -1, false);
            needsRedraw = true;
        }
        if (phase == 3)
            savedIndices[8] = cursor;
        if (phase == 1) {
            updateMenu();
            switch (getPressedKey()) {
            // Selecting an entry does nothing on this screen; only key 19 leaves.
            case 18:
            case 5:
            case 11:
                break;

            case 19:
                menuState = 4;
                loadingTarget = 23;
                dialog.play(26, 1);
                break;
            }
            processPending(true);
        }

        if (phase == 2 && (needsRedraw || forceRedraw)) {
            screen.drawImage(images[0], 0, 0, 0);
            setFillColor(-0x70000000);
            fillAlphaRect(0, 0, screenWidth, screenHeight);
            if (!dialogOpen) {
                placeMenu(achievementsX, achievementsY);
                fonts[3].drawString(screen, getText(46), screenWidth >> 1, Updatable.contentY + 10, 3, true);
                drawItemList(screen, 20, 125, 3);
                fonts[3].setPalette(0);
                String s;
                s = fonts[3].wrapText(getText(achievementDetailIds[cursor]), labelWidth);
                fonts[3].drawString(screen, s, (screenWidth >> 1) + 4, 224, 3);
                // The gauge uses six pixels per column, so 3 of 10 columns fills 18 of 60 pixels.
                drawGauge(67, 272, achievementCount * 6, unlockedAchievements * 6, true);
                fonts[3].drawString(screen, new StringBuffer().append(
                        100 * unlockedAchievements / achievementCount).append("%").toString(), 32, 276, 6, true);
                setClip(0, 0, screenWidth, screenHeight);
            }
            needsRedraw = false;
        }
    }

    private static void handleCredits(int phase) {
        if (phase == 0) {
            titleText = getText(122);
            titleText = formatText(titleText, new String[] {
                    midlet.getAppProperty("MIDlet-Version"), getText(28)
            });
            setSoftKeys(2, -1, false);
            fonts[3].measure(titleText, null);
            creditsLineHeight = fonts[3].getLineHeight() + 4;
            shownText = titleText;
            linesPerPage = 9999;
            lineBreaks = fonts[3].getLineBreaks(shownText, screenWidth - 30);
            // The first element is used below as the number of wrapped lines.
            textLineCount = lineBreaks[0];
            // This is the fixed-point scroll offset, and the text starts at the bottom edge of the
            // screen.
            menuSubState = screenHeight << GameFlags.scaleShift;
            // Vertical alpha gradients used to fade the scrolling text at the top and bottom
            int[] topPixels = new int[screenWidth * 40];
            int[] bottomPixels = new int[screenWidth * 40];
            int idx = 0;
            for (int a = 0; a < 40; a++) {
                // Row a gets alpha 255-a*255/40 in the top fade and the inverse in the bottom
                // fade. a=0 gives 255/0, a=20 gives 128/127 and a=39 gives 7/248. The colour bits
                // stay zero, so both fades are black.
                int val = (a * 255) / 40;
                // Subtraction binds tighter than shift, so this is (255-val)<<24. The int is
                // negative for alpha above 127 but still holds the right ARGB bits.
                int alpha = 255 - val << 24;
                int invAlpha = val << 24;
                for (int p = 0; p < screenWidth; p++) {
                    topPixels[idx + p] = alpha;
                    bottomPixels[idx + p] = invAlpha;
                }
                idx += screenWidth;
            }

            fadeTop = Image.createRGBImage(topPixels, screenWidth, 40, true);
            fadeBottom = Image.createRGBImage(bottomPixels, screenWidth, 40, true);
        }
        if (phase == 3) {
            fadeTop = null;
            fadeBottom = null;
        }
        if (phase == 1) {
            int key = getPressedKey();
            int step = GameConstants.creditsScrollSpeed;
            // Exit
            if (key == 19) {
                // Holding 11 or 5 while leaving also sets endFlag.
                if (keyHeld(11) || keyHeld(5))
                    endFlag = true;
                changeState(6);
            } else if (keyHeld(11) || keyHeld(5)) { // Pause
                step = 0;
            } else if (keyHeld(14) || keyHeld(2)) { // Speed up
                step <<= 2;
            } else if ((keyHeld(8) || keyHeld(1))) { // Reverse
                step = -step;
            }

            // Shift binds looser than multiply, so this is (step*frameTime)>>10. For example,
            // step*frameTime=2048 moves the text 2 fixed-point units.
            menuSubState -= step * frameTime >> 10;
            // Once the text has scrolled up past its full height (line height times line count),
            // it restarts from the bottom. Scrolling backwards stops at the bottom edge.
            if (menuSubState < -(creditsLineHeight * textLineCount) << GameFlags.scaleShift) {
                menuSubState = screenHeight << GameFlags.scaleShift;
            } else if (menuSubState > screenHeight << GameFlags.scaleShift) {
                menuSubState = screenHeight << GameFlags.scaleShift;
            }
        }

        if (phase == 2) {
            screen.setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
            setClip(0, 0, screenWidth, 300);
            fonts[3].drawWrapped(screen, shownText, lineBreaks, screenWidth >> 1,
                    fromFixed(menuSubState), 0, linesPerPage, 17, -1);
            setClip(0, 0, screenWidth, screenHeight);
            setClip(0, 62, screenWidth, 40);
            screen.drawImage(fadeTop, 0, 62, 20);
            setClip(0, 0, screenWidth, screenHeight);
            screen.drawImage(fadeBottom, 0, 260, 20);
            screen.setColor(0);
            // This is filled after the text and fades so that text scrolled above y=62 is hidden
            // before the title is drawn on top.
            fillRect(0, 0, screenWidth, 62);
            fonts[3].drawString(screen, getText(41), screenWidth >> 1, 37, 3, true);
        }
    }

    // ev: 0 init, 1 input, 2 paint, 3 close
    private void handleStatsScreen(int ev) {
        if (ev == 0) {
            setSoftKeys(-1, 1, true);
            dimPending = true;
            needsRedraw = true;
            blinkTimer = 0;
            blinkOn = true;
        }
        if (ev == 3) {
            panelOpen = false;
        }
        if (ev == 1) {
            int key;
            if ((key = MathUtil.getPressedKey()) == 18 ||
                    key == 5 ||
                    key == 11) {
                // Both paths end on screen 3. Only when fire was released does it detour through
                // screen 22 with loadingTarget 14, and the flag is cleared so the detour happens
                // once.
                if (GameCanvas.fireReleased) {
                    GameCanvas.fireReleased = false;
                    loadingTarget = 14;
                    nextScreen = 3;
                    changeState(22);
                } else {
                    nextScreen = 3;
                    changeState(4);
                }
                // The current values are snapshotted before saving. The refund branches below only
                // lower a stat while it is above its snapshot, so points confirmed here can no
                // longer be taken back.
                savedStatPoints = statPoints;
                savedPowerStat = powerStat;
                savedHealthStat = healthStat;
                savedSpecialStat = specialStat;
                writeSave();
            } else {
                // Returning here also skips postInput(), so while the panel is closed every key
                // except the three exit keys is dropped entirely.
                if (!panelOpen) {
                    return;
                }
                if (key == 8 || key == 1) {
                    // Previous stat
                    selectedStat = (selectedStat + 2) % 3;
                    needsRedraw = true;
                } else if (key == 14 || key == 2) {
                    // Next stat
                    selectedStat = (selectedStat + 1) % 3;
                    needsRedraw = true;
                } else if (MathUtil.wasKeyPressed(10) || MathUtil.wasKeyPressed(3)) {
                    switch (selectedStat) {
                        case 0:
                            // The refund floor is savedPowerStat, the value of powerStat at the last save.
                            // With savedPowerStat 40 and powerStat 42, two presses refund a point each and
                            // the third does nothing.
                            if (powerStat > 0 && powerStat > savedPowerStat) {
                                // Refund points
                                powerStat--;
                                statPoints++;
                            }
                            break;
                        case 1:
                            if (healthStat > 0 && healthStat > savedHealthStat) {
                                // Refund points
                                healthStat--;
                                statPoints++;
                            }
                            break;
                        case 2:
                            if (specialStat > 0 && specialStat > savedSpecialStat) {
                                // Refund points
                                specialStat--;
                                statPoints++;
                            }
                            break;
                    }
                    needsRedraw = true;
                } else if (MathUtil.wasKeyPressed(12) || MathUtil.wasKeyPressed(4)) {
                    if (statPoints > 0) {
                        switch (selectedStat) {
                            case 0:
                                if (powerStat < 300) {
                                    powerStat++;
                                    statPoints--;
                                    // Reaching the 300 cap awards the achievement once, guarded by
                                    // its bit in unlockMask. It also saves at once, which raises
                                    // the refund floor to 300, so a maxed stat stays maxed.
                                    if (powerStat == 300) {
                                        if (((unlockMask >> maxPowerAchievement) & 1) == 0) {
                                            unlockAchievement(maxPowerAchievement, maxPowerAchievement, findFreeSlot());
                                        }
                                        savedStatPoints = statPoints;
                                        savedPowerStat = powerStat;
                                        savedHealthStat = healthStat;
                                        savedSpecialStat = specialStat;
                                        writeSave();
                                    }
                                }
                                break;
                            case 1:
                                if (healthStat < 300) {
                                    healthStat++;
                                    statPoints--;
                                    if (healthStat == 300) {
                                        if (((unlockMask >> maxHealthAchievement) & 1) == 0) {
                                            unlockAchievement(maxHealthAchievement, maxHealthAchievement, findFreeSlot());
                                        }
                                        savedStatPoints = statPoints;
                                        savedPowerStat = powerStat;
                                        savedHealthStat = healthStat;
                                        savedSpecialStat = specialStat;
                                        writeSave();
                                    }
                                }
                                break;
                            case 2:
                                if (specialStat < 300) {
                                    specialStat++;
                                    statPoints--;
                                    if (specialStat == 300) {
                                        if (((unlockMask >> maxSpecialAchievement) & 1) == 0) {
                                            unlockAchievement(maxSpecialAchievement, maxSpecialAchievement, findFreeSlot());
                                        }
                                        savedStatPoints = statPoints;
                                        savedPowerStat = powerStat;
                                        savedHealthStat = healthStat;
                                        savedSpecialStat = specialStat;
                                        writeSave();
                                    }
                                }
                                break;
                        }
                    }
                    needsRedraw = true;
                }
            }
            updateAchievementTimers();
        }
        if (ev == 2) {
            if (blinkPending) {
                blinkPending = false;
                paintLevel();
                dimPending = true;
            }
            // Dims and retiles the whole background once, after init or a pending blink, rather
            // than on every paint.
            if (dimPending) {
                setFillColor(0x50000000);
                fillAlphaRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                dimPending = false;
            }
            needsRedraw = true;
            if (true != needsRedraw) return;
            paintLevel();

            if (panelOpen) {
                MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                MathUtil.screen.setColor(0x00);
                MathUtil.fillRect(0, MathUtil.screenHeight - 30, MathUtil.screenWidth, 30);

                fonts[5].drawFrame(MathUtil.screen, 122, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 0, 0);
            }
            String msg = MathUtil.getText(300);
            // gameOver wins over bossDefeated when both are set; text 300 is the fallback.
            if (GameCanvas.gameOver) {
                msg = MathUtil.getText(302);
            }
            else if(GameCanvas.defeated){
                msg = MathUtil.getText(301);
            }
            if (panelOpen) {
                fonts[6].drawFrame(MathUtil.screen, 0, 170, 150, 0, 0, 0);
                // Levels at stateCodes 3, 5, 7 and 8 show portrait frame 1 with text 405.
                // stateCodes 10 shows text 405 but leaves the portrait frame as it was. Every
                // other level shows msg, with frame 3 or 0 depending on confirmFlag.
                if (currentLevel != stateCodes[5] && currentLevel != stateCodes[8] && currentLevel != stateCodes[3] && currentLevel != stateCodes[7]) {
                    if (currentLevel != stateCodes[10]) {
                        if (confirmFlag) {
                            portrait.sprite.setPalette(3);
                        } else {
                            portrait.sprite.setPalette(0);
                        }
                        drawText(3, 0, msg, MathUtil.screenWidth >> 1, lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
                        needsRedraw = false;
                    } else if (currentLevel == stateCodes[10]) {
                        drawText(3, 0, MathUtil.getText(405), MathUtil.screenWidth >> 1, lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
                        needsRedraw = false;
                    }
                } else {
                    portrait.sprite.setPalette(1);
                    drawText(3, 0, MathUtil.getText(405), MathUtil.screenWidth >> 1, lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
                    needsRedraw = false;
                }
                portrait.update(MathUtil.frameTime);
                portrait.draw();
                // Any exception from the stat labels is swallowed, so the gauges, selector and
                // hints below are still drawn.
                try {
                    drawText(3, 0, MathUtil.getText(52), 33, 70, Graphics.LEFT | Graphics.VCENTER);
                    drawText(3, 0, ("" + toStatLevel(powerStat)), 145, 70, Graphics.RIGHT | Graphics.VCENTER);
                    drawText(3, 0, MathUtil.getText(53), 33, 100, Graphics.LEFT | Graphics.VCENTER);
                    drawText(3, 0, ("" + toStatLevel(healthStat)), 145, 100, Graphics.RIGHT | Graphics.VCENTER);
                    drawText(3, 0, MathUtil.getText(54), 33, 130, Graphics.LEFT | Graphics.VCENTER);
                    drawText(3, 0, ("" + toStatLevel(specialStat)), 145, 130, Graphics.RIGHT | Graphics.VCENTER);
                }catch(Exception e){}

                drawGauge(33,79,80,powerStat * 80 / 100,true);
                drawGauge(33 ,79+30,80,healthStat * 80 / 100,true);
                drawGauge(33 ,79+60,80,specialStat * 80 / 100,true);

                //3 stat selecter
                fonts[11].drawFrame(MathUtil.screen, 14, MathUtil.screenWidth - 37, 77, Graphics.HCENTER | Graphics.BOTTOM, 0, 0);
                //stat point left
                fonts[3].drawString(MathUtil.screen,statPoints + "", MathUtil.screenWidth - 37, 85, Graphics.HCENTER|Graphics.TOP,true);
                // Each stat has its own description text, 348 to 350, in the same order as
                // selectedStat.
                msg = fonts[3].wrapText(MathUtil.getText(348+selectedStat),Updatable.descriptionWidth);
                fonts[3].drawString(MathUtil.screen,msg,MathUtil.screenWidth >> 1,224,Graphics.HCENTER|Graphics.VCENTER);
                //plus minus
                final int rowy = 83+selectedStat*30;
                // Bit 9 of currentTime() flips every 512 time units, alternating icons 132 and 133
                // as the selection blink.
                if (((GameCanvas.currentTime()) & 512) != 0) {
                    fonts[5].drawFrame(MathUtil.screen,132,29,rowy, 0, 0, 0);
                } else {
                    fonts[5].drawFrame(MathUtil.screen,133,29,rowy, 0, 0, 0);
                }
                boolean achievementsShown = drawAchievements(MathUtil.screen);
                // Keeps the screen repainting while drawAchievements reports it still has
                // something to show.
                needsRedraw = needsRedraw | achievementsShown;
            } else {
                drawText(3, 0, msg, MathUtil.screenWidth >> 1, lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
                needsRedraw = false;
            }
            if (((GameCanvas.currentTime()) & 256) != 0 && panelOpen) {
                drawText(3, 0, MathUtil.getText(24), MathUtil.screenWidth >> 1, 168, Graphics.HCENTER | Graphics.VCENTER);
                drawText(3, 0, MathUtil.getText(29), MathUtil.screenWidth >> 1, 180, Graphics.HCENTER | Graphics.VCENTER);
            }

            // With the panel closed, the hint blinks on bit 9 of the time. On those frames
            // blinkTimer is reset to 500 and the method returns before frameTime is subtracted.
            if (!panelOpen && ((GameCanvas.currentTime()) & 512) != 0) {
                blinkOn = !blinkOn;
                blinkTimer = 500;

                drawText(3, 0, MathUtil.getText(24), MathUtil.screenWidth >> 1, 225, Graphics.HCENTER | Graphics.VCENTER);
                drawText(3, 0, MathUtil.getText(29), MathUtil.screenWidth >> 1, 247, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            blinkTimer -= MathUtil.frameTime;
        }
    }

    // ev: 0 init, 1 input, 2 paint
    private void handleComicsMenu(int ev) {
        if (ev == 0) {
            setListAt(7, flagIcons, 4, 5);
            boolean firstUnlocked = true;
            // Bit i of comicBits unlocks flagIcons[i]. Java masks int shift counts to 5 bits, so
            // this holds only while flagIcons has at most 32 entries.
            for (int i = 0; i < flagIcons.length; i++) {
                if ((comicBits & (1 << i)) == 0) {
                    disableItem(flagIcons[i],false);
                } else if (firstUnlocked) {
                    firstUnlocked = false;
                    cursor = i;
                    savedIndices[7] = cursor;
                    // Scrolls so the cursor lands on the last visible row. With visibleRows 5 and
                    // cursor 7, listOffset becomes 3.
                    if (cursor > visibleRows - 1) {
                        listOffset = cursor - (visibleRows - 1);
                    }
                }
            }
            countComics();
            setSoftKeys(2, -1, false);
            needsRedraw = true;
        } else if (ev == 1) {
            updateMenu();
            int key;
            // The three exit keys have no effect on this screen; only key 19 leaves it.
            // processPending still runs either way.
            if ((key = MathUtil.getPressedKey()) == 18 ||
                    key == 5 ||
                    key == 11) {
            } else if (key == 19) {
                menuState = 4;
                loadingTarget = 23;
                dialog.play(29, 1);
            }
            processPending(true);
        } else if (ev == 2) {
            if (needsRedraw || MathUtil.forceRedraw) {
                MathUtil.screen.drawImage(images[0], 0, 0, 0);
                setFillColor(0x90000000);
                fillAlphaRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);

                if (!dialogOpen) {
                    placeMenu(MathUtil.screenWidth>>1, GameConstants.menuY);
                    fonts[3].drawString(MathUtil.screen,MathUtil.getText(47),MathUtil.screenWidth>>1,Updatable.contentY+10,Graphics.HCENTER|Graphics.VCENTER,true);

                    drawItemList(MathUtil.screen,0,105,Graphics.HCENTER|Graphics.VCENTER);
                    fonts[3].setPalette(0);
                    String msg = fonts[3].wrapText(MathUtil.getText(buttonWidths[cursor]),GameConstants.wrapWidth);
                    fonts[3].drawString(MathUtil.screen,msg,(MathUtil.screenWidth>>1)+4,204,Graphics.HCENTER|Graphics.VCENTER);
                    // The gauge is 84 pixels for 28 comics, 3 pixels each, so a full set fills it
                    // exactly.
                    drawGauge(67,272,84,comicCount * 3,true);

                    // Integer percentage of 28 comics, rounded down: 14 gives 50% and 1 gives 3%.
                    fonts[3].drawString(MathUtil.screen,(100 * comicCount / 28)+"%",32,274,Graphics.LEFT | Graphics.VCENTER,true);
                    MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                }
                needsRedraw = false;
            }
        }
    }

    // ev: 0 init, 1 input, 2 paint
    private void handleHelpScreen(int ev) {
        if (ev == 0) {
            levelScroll = 0;
            setSoftKeys(2, -1, false);
            needsRedraw = true;
            levelIndex = 0;
            final Animation anim = levelMenu;
            anim.play(44,-1);
            anim.x = MathUtil.screenWidth >> 1;
            anim.y = 59 + 16;
        } else if (ev == 1) {
            updateMenu();
            int key;
            if ((key = MathUtil.getPressedKey()) == 18 ||
                    key == 5 ||
                    key == 11) {
            } else if (key == 19) {
                // helpFromMainMenu picks the return target here and the background in paint: a dimmed image
                // when set, plain black otherwise.
                if (helpFromMainMenu) {
                    loadingTarget = 6;
                } else {
                    loadingTarget = 10;
                }
                menuState = 4;
                dialog.play(10, 1);
            } else if (key == 3 || key == 10) {
                needsRedraw = true;
                // Adding 13 steps back one place in the ring of 14 levels without going negative.
                // For example, 0 becomes 13.
                levelIndex = (levelIndex + 13) % 14;
                playSound(5,false);
            } else if (key == 4 || key == 12) {
                needsRedraw = true;
                levelIndex = (levelIndex + 1) % 14;
                playSound(5,false);
            }
            processPending(true);
        } else if (ev == 2) {
            if (needsRedraw || MathUtil.forceRedraw) {

                if (helpFromMainMenu) {
                    MathUtil.screen.drawImage(images[0], 0, 0, 0);
                    setFillColor(0x90000000);
                    fillAlphaRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                } else {
                    MathUtil.screen.setColor(0);
                    MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                }
                if (!dialogOpen) {
                    placeMenu(MathUtil.screenWidth>>1, MathUtil.screenHeight>>1);
                    // && binds tighter than ||, so this reads as state 9, or state 8 with the
                    // timer still above zero. Level details are drawn only then.
                    if (dialog.animId == 9 || dialog.animId == 8 && dialog.frameIndex > 0) {
                        fonts[3].drawString(MathUtil.screen,MathUtil.getText(39),MathUtil.screenWidth>>1,Updatable.contentY+10+63,Graphics.HCENTER|Graphics.VCENTER,true);
                        // Each level owns two consecutive texts, the title at 355 + 2 * levelIndex
                        // and the description right after. Level 13 uses 381 and 382.
                        fonts[3].drawString(MathUtil.screen,MathUtil.getText(355+(levelIndex<<1)),(MathUtil.screenWidth>>1)+3,100,Graphics.HCENTER|Graphics.VCENTER);
                        fonts[3].setPalette(0);
                        String description = MathUtil.getText(356+(levelIndex<<1));
                        description = fonts[3].wrapText(description,GameConstants.itemWrap);
                        fonts[3].drawString(MathUtil.screen,description,GameConstants.itemX,135,Graphics.HCENTER|Graphics.TOP);

                        // The cases map to levelIndex 8 to 11, the only levels that draw extra
                        // icons. Level 9 draws three icons side by side.
                        switch (levelIndex-2) {
                            case 6:
                                fonts[11].drawFrame(MathUtil.screen, 14, MathUtil.screenWidth >> 1, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                break;
                            case 8:
                                fonts[11].drawFrame(MathUtil.screen, 6, MathUtil.screenWidth >> 1, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                break;
                            case 9:
                                fonts[11].drawFrame(MathUtil.screen, 22, MathUtil.screenWidth >> 1, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                break;
                            case 7:
                                fonts[11].drawFrame(MathUtil.screen, 25, (MathUtil.screenWidth >> 1) - 20, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                fonts[11].drawFrame(MathUtil.screen, 0, (MathUtil.screenWidth >> 1), 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                fonts[11].drawFrame(MathUtil.screen, 10, (MathUtil.screenWidth >> 1) + 23, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                break;
                        }
                        // Shown one-based, so levelIndex 0 reads "1/14".
                        fonts[3].drawString(MathUtil.screen,(levelIndex + 1) + "/" + 14, 210, 260, Graphics.RIGHT | Graphics.BOTTOM,true);
                        levelMenu.update(MathUtil.frameTime);
                        levelMenu.draw();
                    }
                    MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                }
                needsRedraw = false;
            }
        }
    }
  

  
  Game(Object midletObject, Object displayObject) {
     super(midletObject, displayObject);
     

    
     // the created player is discarded; any error is ignored
     try {
       
       InputStream iconStream = GameCanvas.openResource("".getClass(), "/icon.png");
       Manager.createPlayer(iconStream, "audio/midi");

     } 
     catch (Exception e) 
     {    	
     }
     
    
     
     MathUtil.setKeyMap(false, 50, 8);
     MathUtil.setKeyMap(false, 52, 10);
     MathUtil.setKeyMap(false, 54, 12);
     MathUtil.setKeyMap(false, 56, 14);
     MathUtil.setKeyMap(false, 53, 11);
     savedLevel = -1;
     nextState = -1;
     stateChangePending = false;
     stateEnterPending = true;
     blinkPhase = 0;
     elapsedTicks = 0;
     activeIndex = 1;
  }


  /**
   * Runs one stage of the level result screen: mode 0 sets it up, mode 1 reads keys, mode 2 draws.
   */
  private static void runRatingStage(int mode)
  {
    if (mode == 0)
    {
      setSoftKeys(31, 9, false);
      needsRedraw = true;
      clearAchievements();
      // Makes the first mode 2 call fill and tile the background once.
      dimPending = true;
    }
    if (mode == 1)
    {
      int key = MathUtil.getPressedKey();
      // Both keys go through screen 4 with nextScreen recording where to go after it; only key 19
      // also sets loadingTarget.
      if (key == 18)
      {
        nextScreen = 3;
        changeState(4);
      }
      else if (key == 19)
      {
        nextScreen = 2;
        loadingTarget = 6;
        changeState(4);
      }
    }
    if (mode == 2)
    {
      if (dimPending)
      {
        setFillColor(1342177280);
        fillAlphaRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        dimPending = false;
      }
      // Set just before the test, so the panel is redrawn on every mode 2 call, not only when
      // something changed.
      needsRedraw = true;
      if (needsRedraw)
      {
        MathUtil.screen.setColor(0);
        MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        needsRedraw = false;
        String topText = null;
        // Level stateCodes[16] is rated by points; every other level is rated by time in
        // milliseconds.
        if (currentLevel == stateCodes[16]) {
          topText = MathUtil.getText(332);
        } else {
          topText = MathUtil.getText(331);
        }
        fonts[5].drawFrame(MathUtil.screen, 5, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 0, 0);
        drawText(3, 0, topText, GameConstants.HALF_SCREEN_W, 125, 17);
        int x = GameConstants.HALF_SCREEN_W - 60;
        int starCount = 0;
        int i = 0;
        int score;
        if (currentLevel == stateCodes[16]) {
          score = GameCanvas.levelScore;
        } else {
          score = GameCanvas.elapsedTime;
        }
        while (i < 5) {
          int starFrame = 31;
          // Star i is earned by points at or above rankThresholds[0][i] on the stateCodes[16]
          // level, or by whole seconds at or below rankThresholds[1][i] on the stateCodes[15]
          // level; other levels also need heroActor alive. Frame 6 is an earned star, 31 an
          // empty one.
          if ((currentLevel != stateCodes[16]) || (score >= rankThresholds[0][i])) {
            if (((currentLevel != stateCodes[15]) || (score / 1000 <= rankThresholds[1][i]))
                && ((currentLevel == stateCodes[16]) || (heroActor.health > 0))) {
              starCount++;
              starFrame = 6;
            }
          }
          // Five stars 30 px apart, starting 60 px left of the panel centre.
          fonts[11].drawFrame(MathUtil.screen, starFrame, x, 154, 33, 0, 0);
          x += 30;
          i++;
        }
        if (currentLevel == stateCodes[16])
        {  scoreText = "" + currentScore;

          fonts[3].drawString(MathUtil.screen, MathUtil.getText(335) + " " + scoreText, 50, 164, 20, true);
          fonts[3].drawString(MathUtil.screen, MathUtil.getText(336) + " " + score, 50, 177, 20, true);
        }
        else
        {
          
          // This divides score itself, turning milliseconds into whole seconds; 125000 gives
          // "2:05", with seconds always padded to two digits.
          int seconds = (score /= 1000) % 60;
          int minutes = score / 60; 
          String timeText = minutes + ":";
          if (seconds < 10) {
            timeText += "0" + seconds; 
          } else {
            timeText += seconds;
          }
         
          // score now holds bestCount in seconds, so from here on it no longer holds the level
          // time.
          seconds = (score = bestCount / 1000) % 60; 

          minutes = score / 60;
          scoreText = "" + minutes + ":";
          if (seconds < 10) {
            scoreText += "0" + seconds;
          } else {
            scoreText += seconds;
          }
          // With heroActor dead, text 339 replaces both time lines, and the rank line below is
          // skipped.
          if (heroActor.health <= 0) {
            fonts[3].drawString(MathUtil.screen, MathUtil.getText(339), MathUtil.screenWidth >> 1, 177, 17, true);
          } else {
            fonts[3].drawString(MathUtil.screen, MathUtil.getText(337) + " " + scoreText, 50, 164, 20, true);
            fonts[3].drawString(MathUtil.screen, MathUtil.getText(338) + " " + timeText, 50, 177, 20, true);
          }
        }
        if ((heroActor.health > 0) || (currentLevel == stateCodes[16])) {
          // starCount is 0 to 5, so this picks one of texts 342 to 347.
          fonts[3].drawString(MathUtil.screen, MathUtil.getText(342 + starCount), MathUtil.screenWidth >> 1, 190, 17, true);
        }
        // Draw again next frame while drawAchievements reports more to show.
        boolean needMore = drawAchievements(MathUtil.screen);
        if (needMore) {
          needsRedraw = true;
        }
      }
    }
  }
  
  /**
   * Shows the best time and best points ranks; mode 0 sets up, mode 1 handles keys, mode 2 draws.
   */
  private static void runRecordsStage(int mode) {
    if (mode == 0)
    {
      levelScroll = 0;
      setSoftKeys(2, -1, true);
      needsRedraw = true;
    }
    if (mode == 1)
    {
      int key = MathUtil.getPressedKey();
      if (key == 19)
      {
        menuState = 4;
        loadingTarget = 23;
        dialog.play(10, 1);
      }
      processPending(true);
    }
    if (mode == 2) {
      needsRedraw = true;
      if ((needsRedraw) || (MathUtil.forceRedraw)) {
        MathUtil.screen.setColor(0);
        MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        drawSoftKeys(MathUtil.screen);
        needsRedraw = false;
        fonts[5].drawFrame(MathUtil.screen, 13, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 0, 0);
        fonts[3].drawString(MathUtil.screen, MathUtil.getText(351), MathUtil.screenWidth >> 1, Updatable.contentY + 10 + 20 - 20, 3, true);
        fonts[3].drawString(MathUtil.screen, MathUtil.getText(331), MathUtil.screenWidth >> 1, Updatable.contentY + 10 + 75 - 15, 3, true);
        int x = (MathUtil.screenWidth >> 1) - 60;
        int score = bestCount;
        for (int i = 0; i < 5; i++) {
          // A best time of 0 earns no star, even though 0 is below every threshold.
          int starFrame = (score / 1000 <= rankThresholds[1][i]) && (score != 0) ? 6 : 31;
          fonts[11].drawFrame(MathUtil.screen, starFrame, x, 100, 33, 0, 0);
          x += 30;
        }
        // Reset so the points row lines up under the time row.
        x = (MathUtil.screenWidth >> 1) - 60;
        // score becomes whole seconds here; 65000 gives "1:05".
        int seconds = (score /= 1000) % 60;
        int minutes = score / 60;
        String timeText = minutes + ":";
        if (seconds < 10) {
          timeText += "0" + seconds;
        } else {
          timeText += seconds;
        }
        drawText(3, 0, MathUtil.getText(337) + " " + timeText, MathUtil.screenWidth >> 1, 112, 17);
        
        fonts[3].drawString(MathUtil.screen, MathUtil.getText(332), MathUtil.screenWidth >> 1, 155, 3, true);
        
        score = currentScore;
        for (int i = 0; i < 5; i++) {
          int starFrame = score < rankThresholds[0][i] ? 31 : 6;
          fonts[11].drawFrame(MathUtil.screen, starFrame, x, 181, 33, 0, 0);
          x += 30;
        }
        scoreText = "" + score;
        drawText(3, 0, MathUtil.getText(335) + " " + scoreText, MathUtil.screenWidth >> 1, 191, 17);
      }
    }
  }
  
  /**
   * Mode 0 builds the list, 1 handles keys, 2 draws, and 3 keeps the cursor position in
   * savedIndices[2].
   */
  private void runAppearanceStage(int mode) {
    if (mode == 0) {
      setListAt(10, appearanceItems, 2, 0);
      setSoftKeys(2, 0, false);
      dirtyFlag = 1;
      needsRedraw = true;
      // Item 393 stays enabled only when bit bitIndex of unlockMask is set.
      if ((unlockMask >> bitIndex & 0x1) == 0) {
        disableItem(393, false);
      }
    }
    if (mode == 3) {
      savedIndices[2] = cursor;
    }
    if (mode == 1)
    {
      updateMenu();
      int key = MathUtil.getPressedKey();
      // Keys 18, 5 and 11 all confirm the selection.
      if ((key == 18) || (key == 5) || (key == 11)) {
        // Only the low 28 bits of a slot value are compared; the top four bits are ignored.
        if ((slotValues[cursor] & 0xFFFFFFF) == 392) {
          confirmFlag = false;
        } else {
          confirmFlag = true;
        }
        // confirmFlag is set before writeSave() runs, so the choice is in place when the save is
        // written.
        writeSave();
        menuState = 4;
        loadingTarget = 8;
        dialog.play(10, 1);
      } else if ((key == 19) && (allowBack)) {
        menuState = 4;
        loadingTarget = 8;
        dialog.play(10, 1);
      }
      processPending(true);
    }
    // The options screen is drawn only when a redraw is flagged or forced.
    if ((mode == 2) && ((needsRedraw) || (MathUtil.forceRedraw))) {
      MathUtil.screen.drawImage(images[0], 0, 0, 0);
      setFillColor(-1879048192);
      fillAlphaRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
      if ((!dialogOpen) && (!promptAnswered)) {
        drawMenu(MathUtil.screen, -2135944429, -1);
        fonts[3].drawString(MathUtil.screen, MathUtil.getText(390), MathUtil.screenWidth >> 1, Updatable.contentY + 10, 3, true);
        fonts[3].drawString(MathUtil.screen, MathUtil.getText(391), MathUtil.screenWidth >> 1, Updatable.contentY + 10 + 22, 3, true);
        Animation anim = dialog;
        if (anim.animId == 9) drawItemList(MathUtil.screen, 0, Updatable.listAreaTop + (Updatable.listAreaHeight >> 1), 3);
        MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
      } else {
        drawDialogSoftKeys(MathUtil.screen);
      }
      needsRedraw = false;
    }
  }
  
  
  /**
   * On an exception the frame is retried once after a collection; a second failure propagates, and
   * the first trace is printed only if the retry succeeds.
   */
  final void updateSafely() {
    try {
      updateFrame();
    } catch (Exception e) {
      System.gc();
      updateFrame();
      e.printStackTrace();
    }
  }
  
  /**
   * Counts down only while heroActor is alive.
   */
  private static void updateTimer() {
    if (heroActor.health > 0) {
      strikeCountdown -= MathUtil.frameTime;
      // When the countdown reaches zero, summons wake and the countdown restarts from resetTimer.
      if (strikeCountdown <= 0) {
        GameCanvas.wakeSummons();
        strikeCountdown = resetTimer;
      } else if ((strikeCountdown <= 1300) && (GameCanvas.strikeWarningTimer <= 0)) {
        runCommand(123, 1300, -1, -1, -1);
        Sprite p = null;
        GameCanvas actor = GameCanvas.actorLists[1];
        // Takes the sprite parent of the first kind 25 actor in list 1; p stays null if there is
        // none or it has no sprite.
        while (actor != null) {
          if (actor.kind == 25) {
            if (actor.sprite != null) {
              p = actor.sprite.sprite;
            }
            break;
          }
          actor = actor.next;
        }
        // new actor at the focus actor, with a target two screen heights above it
        GameCanvas sky = new GameCanvas();
        sky.posX = heroActor.posX;
        // Starts at the focus actor's position with altitude subtracted.
        sky.posY = (heroActor.posY - heroActor.altitude);
        sky.layer = heroActor.layer;
        sky.sprite = new Animation(p, 0, 0);
        sky.sprite.play(33, -1);
        sky.updateScreenPos();
        sky.state = 0;
        sky.kind = -7;
        sky.target = new GameCanvas();
        // Two screen heights converted to fixed point by shifting left by scaleShift.
        sky.target.posY = (sky.posY - (MathUtil.screenHeight << 1 << GameFlags.scaleShift));
        sky.target.posX = sky.posX;
        sky.target.updateScreenPos();
        sky.target.kind = -9;
        GameCanvas.add(sky, 1);
      }
    }
  }
  
  public static boolean isFinalState() {
    return currentLevel == stateCodes[9];
  }
  
  /**
   * Same as isFinalState() but always false while flagP is false.
   */
  public static boolean isFinalStateLocked() {
    if (!flagP) {
      return false;
    }
    return currentLevel == stateCodes[9];
  }
}
