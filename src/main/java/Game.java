import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All state here is static, so every reference to Game shares one copy. Because Game extends
 * MathUtil, the JVM initializes MathUtil before the static block below runs.
 */
public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable {
    private static int savedLevel;
    public static int activeIndex;
    private static int hoverIndex;
    private static boolean hudVisible;
    private static boolean inMenu;
    public static int blinkPhase;
    private static int elapsedTicks;
    private static int menuState2;
    private static int menuSubState;
    private static int progressTotal;
    public static int nextScreen;
    public static int loadingTarget;
    private static boolean busyFlag;
    private static boolean loadDone;
    private static boolean drawFlag;
    private static boolean dimBackground;
    static boolean dirty = false;
    private static String statusText = "";
    private static int pendingAction = -1;
    private static int pendingValue = -1;
    private static boolean animating = false;
    private static int[] levelOffsets = new int[11];
    private static int[] phaseIds;
    private static int[] scratchValues = new int[30];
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
    private static int[] mainMenuList = {77, 33, 45, 333, 34, 38, 39, 41, 43};
    /**
     * stateList and menuIcons are parallel arrays of 17 entries. Each icon equals 130 plus the
     * state at the same index, for example state 7 maps to 137. Change both arrays together or
     * they fall out of step.
     */
    public static final int[] stateList = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] menuIcons = {130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};
    private static int[] altMenuList = {78, 14, 39, 31, 43};
    private static int[] titleLabels;
    private static int[] confirmLabels;
    private static int[] backLabels;
    private static int[] okLabels;
    private static int[] buttonImages;
    private static int[] buttonPressedImages;
    private static int[] hintLabels;
    private static int[] optionLabels;
    public static final int[] flagIcons;
    private static int[] flagShadows;
    private static int[] emptyList;
    private static boolean hasCombo;
    private static boolean actionPending;
    private static int menuIndex;
    private static int actionId;
    private static String pendingText;
    private static int actionSubId;
    private static boolean allowSpecialKey;
    private static int lineHeight;
    private static int defaultOption;
    private static int[] fillBuffer;
    private static boolean pauseRequested;
    private static boolean soundToggle;
    private static int transitionLength;
    private static int transitionArg;
    private static short[] cinematicIds;
    private static byte[] trackCounts;
    private static int cinematicCount;
    private static short[] trackOffsets;
    private static byte[] cinematicData;
    private static boolean[] cinematicActive;
    private static int[] trackState;
    private static byte[] trackType;
    private static byte[] trackFlags;
    private static int[] trackStartX;
    private static int[] trackStartY;
    private static int[] trackEndX;
    private static int[] trackOffsetX;
    private static int[] trackCounter;
    private static GameCanvas[] trackActors;
    private static GameCanvas[] cinematicActors;
    private static int currentTrackCount;
    private static int currentTrackStart;
    private static boolean cinematicLooping;
    private static int savedState;
    private static GameCanvas currentActor;
    private static GameCanvas targetActor;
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
    private static int achievementIdC;
    private static int achievementIdD;
    private static int achievementIdE;
    private static int achievementBase;
    private static int comboBase;
    private static int achievementIdF;
    private static int conditionVarB;
    private static int bitIndexA;
    private static int bitIndexB;
    private static int bitIndexC;
    private static int firstAchievementId;
    private static int levelAchievementId;
    public static int bitIndex;
    private static int scoreBase;
    private static int columnCount2;
    public static int lastKey;
    private static String[] achievementTitles;
    private static String[] achievementDetails;
    private static int[] achievementTypes;
    private static int[] achievementParams;
    private static int[] achievementTimers;
    private static int[] achievementStates;
    private static int[] achievementAnimX;
    private static int[] achievementAnimY;
    private static int[] achievementStartY;
    private static int[] achievementOffsets;
    private static int[] achievementEndY;
    private static int[] achievementBaseY;
    private static int randomRangeA;
    private static int randomRangeB;
    private static int[] laneX;
    private static int[] laneY;
    private static int[] laneSpeed;
    private static int[] panelColors;
    private static int[] overlayColors;
    private static boolean overlayShown;
    private static int lastTargetType;
    private static int unlockMask;
    private static int dataVersion;
    private static int[][] frameTable;
    private static boolean cheatInputActive;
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
    private static Image imageA;
    private static Image imageB;
    private static boolean musicPlaying;
    private static int splashFrame;
    private static int splashDuration;
    private static int creditsFrames;
    private static Sprite fontSet;
    private static Player musicPlayer;
    static boolean drawing;
    static boolean textStripped;
    private static int bannerFrames;
    private static int levelIndex;
    private static int bannerTimer;
    private static boolean cancelled;
    private static boolean panelOpen;
    private static boolean hasItem;
    public static boolean confirmFlag;
    private static boolean allowBack;
    private static byte saveFlags;
    private static boolean cinematicLoading;
    private static Image backgroundImage;
    private static Image overlayImage;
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
    private static boolean cameraReset;
    private static int blinkTimer;
    private static boolean hintShown;
    public static boolean cameraFollow;
    private static int cinematicTimer;
    private static int selectedCount;
    private static int comicCount;
    private static int[] tileIds;
    private static Image[] tileImages;
    public static Sprite[] fonts;
    private static Sprite cinematicSprites;
    private static byte[] nibbleBuffer;
    private static Animation dialog;
    private static Animation bannerSprite;
    public static Animation cornerSprite;
    private static Animation portrait;
    private static Animation badgeSprite;
    public static Animation mapSprite;
    public static Animation iconSprite;
    public static boolean endRequested;
    public static boolean toggleA;
    public static boolean hasPartnerSet;
    public static boolean toggleC;
    public static boolean bottomBarVisible;
    public static boolean hasWaypoints;
    public static boolean waypointsVisible;
    private static int targetX2;
    public static GameCanvas nearestTarget;
    private static int countdownTicks;
    private static int delayTimer2;
    public static int currentScore;
    public static int bestCount;
    public static int randomDelay;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int actorArgA;
    private static int selectedStat;
    public static GameCanvas[] entityPool;
    private static boolean exitFlag;
    public static String titleText;
    public static int bonusF;
    private static int dirtyFlag;
    private static int countdownValue;
    private static int fadeState;
    private static int fadeStep;
    public static int bColorR;
    public static int bColorG;
    public static int bColorB;
    public static int comicBits;
    private static int shakeAmount;
    private static int shakeCount;
    private static int rightLimit;
    private static int leftLimit;
    private static int backdropWidth;
    private static int elapsedTicks2;
    private static boolean shakeActive;
    public static GameCanvas focusActor;
    public static GameCanvas focusActor2;
    private static boolean focusLocked;
    public static int pendingCommand;
    private static int[] soundIds;
    private static boolean soundQueued;
    private static String[] comicPaths;
    private static String[] introPaths;
    private static int[] introFrameCounts;
    private static int[] levelComicIds;
    private static int[] stageBackgrounds;
    private static int[] stageLayers;
    private static int[] stageWeather;
    private static int dialogStep;
    public static int effectIndex;
    static int[][] lineTable;
    static short[][] lineShorts;
    private static Animation levelMenu;
    static boolean cameraMoving;
    static int cameraTargetX;
    static int cameraTargetY;
    private static boolean endFlag;
    private static int animPhase;
    public static int screenWidth2;
    public static int screenHeight2;
    private static boolean loadingStarted;
    public static boolean cinematicRunning;
    private static boolean pauseShown;
    private static boolean resumePending;
    public static int pendingFlags;
    public static GameCanvas playerActor;
    public static GameCanvas partnerActor;
    public static int nextLevel;
    public static int bestLevel;
    public static byte[] configData;
    private static boolean physicsLoaded;
    private static boolean mapLoaded;
    private static int currentLevel;
    private static int levelCount;
    private static Animation effectSprite;
    private static int loadStep;
    private static int loadTotal;
    public static String levelName;
    private static short[] scoreHistory;
    public static short[] collisionData;
    public static int collisionWidth;
    private static int collisionHeight;
    public static GameCanvas[] actorList;
    static int entityCount;
    static int scrollLimit;
    static short scoreTotal;
    private static int lastSoundId;
    private static int soundTimer;
    private static int soundVolume;
    private static int soundRepeat;
    private static int[] soundQueue;
    static long elapsedMillis;
    static long startMillis;
    static int frameCount;
    private static int frameSkip;
    private static int frameDelay;
    public static Animation loadingSprite;
    public static int loadingProgress;
    public static boolean paused;
    public static boolean resumed;
    private static Animation arrowSprite;
    private static int arrowFrame;
    private static int[][] fadeSteps;

    static {
        int[] altLabelIds = {19, 20};
        // Fields with initializers above, such as dirty, statusText and levelOffsets, are set
        // before this block runs. Assignments here happen in textual order.
        titleLabels = new int[]{392, 393};
        int[] altFrames = {6, 7};
        confirmLabels = new int[]{19, 20};
        backLabels = new int[]{14, 66};
        okLabels = new int[]{14};
        // buttonImages and buttonPressedImages have 14 entries each, and every pressed id is the
        // normal id plus 1 (184 to 185, 214 to 215). Keep both lengths equal so one index works
        // for both.
        buttonImages = new int[]{184, 186, 188, 190, 192, 194, 196, 198, 200, 204, 206, 210, 212, 214};
        buttonPressedImages = new int[]{185, 187, 189, 191, 193, 195, 197, 199, 201, 205, 207, 211, 213, 215};
        hintLabels = new int[]{394, 395, 396, 397, 398, 399, 400, 401, 402};
        optionLabels = new int[]{334, 46, 47, 331, 332, 351};
        // flagIcons is final, so this is its only assignment. It runs 218 to 245 (28 ids) and
        // flagShadows runs 246 to 273. Each shadow is its icon plus 28.
        flagIcons = new int[]{218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236,
                237, 238, 239, 240, 241, 242, 243, 244, 245};
        flagShadows = new int[]{246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264,
                265, 266, 267, 268, 269, 270, 271, 272, 273};
        emptyList = new int[]{0};
        hasCombo = false;
        actionPending = false;
        pauseRequested = false;
        soundToggle = false;
        transitionLength = 0;
        cinematicLooping = false;
        targetLocked = false;
        int[] spawnOffsetsX = {0, -(GameConstants.SCREEN_WIDTH / 8) << 8, GameConstants.SCREEN_WIDTH / 8 << 8, 0,
                -(GameConstants.SCREEN_WIDTH / 8) << 8, GameConstants.SCREEN_WIDTH / 8 << 8,
                -(GameConstants.SCREEN_WIDTH / 3) << 8, -(GameConstants.SCREEN_WIDTH / 4) << 8,
                -(GameConstants.SCREEN_WIDTH / 4) << 8, GameConstants.SCREEN_WIDTH / 3 << 8,
                GameConstants.SCREEN_WIDTH / 4 << 8, GameConstants.SCREEN_WIDTH / 4 << 8};
        int[] spawnOffsetsY = {-(GameConstants.SCREEN_HEIGHT / 3) << 8, -(GameConstants.SCREEN_HEIGHT / 4) << 8,
                -(GameConstants.SCREEN_HEIGHT / 4) << 8, GameConstants.SCREEN_HEIGHT / 3 << 8,
                GameConstants.SCREEN_HEIGHT / 4 << 8, GameConstants.SCREEN_HEIGHT / 4 << 8,
                0, -(GameConstants.SCREEN_HEIGHT / 8) << 8, GameConstants.SCREEN_HEIGHT / 8 << 8, 0,
                -(GameConstants.SCREEN_HEIGHT / 8) << 8, GameConstants.SCREEN_HEIGHT / 8 << 8};
        cameraActive = false;
        offsetA = 0;
        offsetB = 0;
        levelOffset = 1;
        // These arrays must exist before the chained assignment below reads their lengths. Moving
        // that chain above them would throw a NullPointerException during class initialization.
        // With lengths 2, 2 and 2 the chain gives comboBase 2, achievementIdF 4, conditionVarB 5,
        // bitIndexA 6, bitIndexB 7, bitIndexC 8, firstAchievementId 9, levelAchievementId 10,
        // bitIndex 11, scoreBase 12, and columnCount2 = lastKey = 14. Growing any threshold array
        // shifts every later slot.
        killThresholds = new int[]{100, 200};
        comboThresholds = new int[]{25, 50};
        scoreThresholds = new int[]{100, 200};
        killTarget = 20;
        // These ids run from -5 to -1, just below achievementBase 0. They can never equal a slot
        // numbered from 0 in the chain below.
        achievementIdA = -5;
        achievementIdB = -4;
        achievementIdC = -3;
        achievementIdD = -2;
        achievementIdE = -1;
        achievementBase = 0;
        // consecutive achievement slots: kill, combo, single ones, then score
        lastKey = columnCount2 = (scoreBase = (bitIndex = (levelAchievementId = (firstAchievementId = (bitIndexC = (bitIndexB
                = (bitIndexA = (conditionVarB = (achievementIdF = (comboBase = 0 + killThresholds.length)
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
        achievementStartY = new int[5];
        achievementOffsets = new int[5];
        achievementEndY = new int[5];
        achievementBaseY = new int[5];
        // These are copied once, when Game is initialized. MathUtil is initialized first as the
        // superclass, so the values are already set, but later changes to MathUtil.rangeMin or
        // rangeMax are not seen here.
        randomRangeA = MathUtil.rangeMin;
        randomRangeB = MathUtil.rangeMax;
        laneX = new int[3];
        laneY = new int[3];
        laneSpeed = new int[3];
        // These are 0xRRGGBB greys with equal channels: 0xA4A4A4, 0x5C5C5C, 0x3E3E3E and 0x242424,
        // lightest first.
        panelColors = new int[]{10790052, 6052956, 4079166, 2368548};
        // These are ARGB values, white with alpha 0x88 and 0xAA (0x88FFFFFF and 0xAAFFFFFF). They
        // are written negative because the alpha byte sets the sign bit of the int.
        overlayColors = new int[]{-1996488705, -1426063361};
        overlayShown = false;
        lastTargetType = 0;
        unlockMask = 0;
        dataVersion = 0;
        cheatInputActive = false;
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
        imageA = null;
        imageB = null;
        musicPlaying = false;
        splashFrame = 0;
        splashDuration = 20;
        creditsFrames = 0;
        fontSet = null;
        musicPlayer = null;
        drawing = false;
        textStripped = false;
        levelIndex = 0;
        bannerTimer = 0;
        saveFlags = 0;
        cinematicLoading = false;
        battleZoneId = -1;
        scoreB = 0;
        needsRedraw = true;
        fastMode = false;
        cameraFollow = false;
        nibbleBuffer = null;
        randomDelay = 50;
        bColorR = 0;
        bColorG = 1;
        bColorB = 1;
        comicBits = 0;
        shakeAmount = 0;
        shakeCount = 0;
        focusActor = null;
        focusActor2 = null;
        focusLocked = false;
        pendingCommand = -1;
        soundIds = new int[]{85, 86, 87};
        soundQueued = false;
        comicPaths = new String[]{"/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26",
                "/27", "/28", "/29", "/30", "/31", "/32"};
        // introPaths and introFrameCounts are paired by index, 4 entries each. The entry "/10"
        // goes with count 8.
        introPaths = new String[]{"/10", "/11", "/12", "/13"};
        introFrameCounts = new int[]{8, 3, 6, 3};
        // This table has 37 entries. Its non-negative values stay between 0 and 14.
        levelComicIds = new int[]{0, 1, -1, 2, 10, 5, 6, 7, 8, 9, 10, 14, -1, -1, 7, 11, -1, -1, 7, -1, 12, 10, -1, 7, 3, 3, 4,
                0, 4, -1, -1, 13, -1, -1, -1, -1, -1};
        // stageBackgrounds, stageLayers and stageWeather each hold 19 entries. Any index valid for
        // one is valid for all three, and adding a stage means extending all of them.
        stageBackgrounds = new int[]{0, 3, 9, 2, -1, -1, 8, 10, 4, 10, 7, 0, 6, 3, 4, 5, 1, 1, 1};
        stageLayers = new int[]{1, 3, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 0, 1, 1};
        stageWeather = new int[]{0, 0, 2, 0, 0, 0, 1, 2, 0, 2, 1, 1, 3, 0, 0, 0, 0, 0, 0};
        int[] stageMusic = {2, 5, 0, 3, 2, 1, 4, 0, 5, 0, 6, 0, 5, 0, 0, 0, 0, 0, 0};
        endFlag = false;
        loadingStarted = false;
        cinematicRunning = false;
        pauseShown = false;
        resumePending = false;
        pendingFlags = 0;
        levelName = null;
        // The 100-entry capacity is fixed here, and nothing in this class resizes the array.
        scoreHistory = new short[100];
        collisionData = null;
        scrollLimit = -50000;
        lastSoundId = -1;
        soundTimer = 0;
        soundVolume = 0;
        soundRepeat = 0;
        loadingSprite = null;
        arrowSprite = null;
        fadeSteps = new int[][]{{10, 20, 30, 40, 50}, {360, 330, 300, 270, 240}};
    }

    /**
     * Stopping sound is wrapped so that any exception from SoundBank cannot skip the quit flag.
     * quitRequested is set on every path that returns normally.
     */
    protected final void shutdown() {
        try {
            SoundBank.stopAll();
        } catch (Exception exception) {
            // failures while releasing sound are ignored
        }
        MathUtil.quitRequested = true;
    }

    /**
     * Setting a hover index always turns hudVisible on. Nothing here turns it off again.
     */
    public static void setHoverIndex(int index) {
        hoverIndex = index;
        hudVisible = true;
    }
}
