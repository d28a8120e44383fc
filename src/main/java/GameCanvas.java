// The actor class: everything that lives in a level (player, enemies, zones, effects, the camera), and the MIDlet's first start.
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one actor built from an int record, linked into one of the static bucket lists
 * through next. Once per frame, updateActors walks every bucket except the templates and
 * dispatches on kind. renderEntities then paints the live bucket. Kinds, actions and states are
 * plain ints, so one class serves the player, enemies, zones, strikes, markers, effects, the
 * mini-game and the camera. Most per-level state is static and shared by every actor, so
 * resetLevelState and resetAll must run before a level starts.
 */
public class GameCanvas {
    // Record kinds (word 0 of an instance or template record)
    private static final int KIND_CAMERA = 3;
    private static final int KIND_PLAYER = 5;
    private static final int KIND_ENEMY = 6;
    private static final int KIND_STRIKE = 7;
    private static final int KIND_SPAWNER = 8;
    private static final int KIND_ZONE = 10;
    private static final int KIND_BLOCKER = 11;
    /**
     * Counts as an enemy in isEnemy, so drones are hit, counted as attackers and scored like
     * KIND_ENEMY.
     */
    private static final int KIND_DRONE = 31;
    /**
     * A removed actor stays linked until unlinkRemoved runs. Until then updateActors skips its
     * update and renderEntities neither paints it nor repaints its area.
     */
    private static final int KIND_REMOVED = -1;
    /**
     * An effect keeps its data in stats, which paint hands to EntityPool.renderEntity instead of
     * drawing a sprite.
     */
    private static final int KIND_EFFECT = -6;
    private static final int KIND_MARKER = -7;
    private static final int KIND_MINIGAME = -11;

    // Buckets of actorLists: 0 camera, 1 live actors (painted), 4 battle zones, 5 templates, 9 camera blockers
    private static final int LIST_SYSTEM = 0;
    /**
     * The only bucket that is painted, counted for attackers and searched for hit targets, zone
     * enemies and summons.
     */
    private static final int LIST_LIVE = 1;
    private static final int LIST_ZONES = 4;
    /**
     * Every whole-list pass except spriteUsed skips this bucket, so templates survive level resets
     * and are only reached through findInBucket when spawnFrom copies them.
     */
    private static final int LIST_TEMPLATES = 5;
    private static final int LIST_BLOCKERS = 9;

    // Actions; the animation played is 2 * action + facing
    private static final int ACT_IDLE = 0;
    private static final int ACT_WALK = 1;
    private static final int ACT_JUMP = 2;
    private static final int ACT_ATTACK = 3;
    private static final int ACT_HURT = 4;
    private static final int ACT_DIE = 5;
    private static final int ACT_SPECIAL = 6;
    /**
     * Not below ACT_SPECIAL, so playAnim maps it to the walk animation (2 + facing) while
     * updateEnemy walks the actor off screen.
     */
    private static final int ACT_LEAVE = 125;

    // States
    private static final int STATE_DYING = 4;
    /**
     * While the player is held, updatePlayer sets autoPlay and ignores input because state is not
     * 0.
     */
    private static final int STATE_HELD = 101;
    /**
     * A downed actor counts timer up from 0 until it reaches delay, then setState(0) stands it up
     * again.
     */
    private static final int STATE_DOWN = 102;

    // Physics in fixed point per second
    private static final int GRAVITY = 1000 << 8;
    private static final int JUMP_SPEED = 300 << 8;
    /**
     * updateStrike raises a falling strike's downward speed to at least this value before gravity
     * adds more.
     */
    private static final int FALL_SPEED = 400 << 8;

    /**
     * Each slot is the head of a singly linked list through next. add pushes at the head, so a
     * list holds its actors newest first until sortByDepth reorders it.
     */
    public static GameCanvas[] actorLists = new GameCanvas[10];

    // Sprite slots filled by the level loader: object sprites from "/8", character sprites from "/9"
    public static Sprite[] objectSprites = new Sprite[44];
    public static boolean[] objectLoaded = new boolean[44];
    public static boolean[] isSpecial = new boolean[44];
    public static Sprite[] charSprites = new Sprite[4];
    public static boolean[] charLoaded = new boolean[4];
    public static boolean[] charHasMap = new boolean[4];

    public static int livesLeft;       // lives, kept in save byte 36
    /**
     * hitEnemies adds 60 per hit, capped at min(specialStat / 100, 3) segments. The special move
     * spends exactly 1000.
     */
    public static int specialMeter;             // special meter, 1000 per segment
    public static int levelScore;        // points earned in this level
    public static int elapsedTime;       // ms played in this level
    public static int levelKills;      // kills in this level
    /**
     * Raised once per enemy hit. It is cleared when comboTimer runs out in updateActors, or when
     * the player takes a hit.
     */
    public static int comboCount;
    public static int comboDigitFrame;       // pop-in step of the combo digits
    public static int comboTimer;       // ms the combo stays up
    public static int strikeWarningTimer;       // ms left of a strike warning
    /**
     * While positive, updateActors halves the dt every actor sees, and counts the timer down by
     * the full dt.
     */
    public static int slowMotionTimer;
    public static int battlezoneTimer;   // ms spent in the current battle zone
    public static int effectHitsLeft;        // hits that still throw an effect
    /**
     * Compared with attackers, the count of enemies attacking this frame, before an enemy may
     * start a new attack.
     */
    public static int maxAttackers;     // attackers allowed at once while attackersLimited
    public static int playerAction;           // the player's action
    /**
     * Added to both the basic attack and the special attack damage.
     */
    public static int damageBonus;       // player level, added to his damage
    public static int drainSpeed;           // mini-game drain speed
    public static int respawnX;         // respawn point, fixed point
    public static int respawnY;
    /**
     * While set, update only refreshes screen positions for actors other than the hero and the
     * camera. die sets it for the player's death, and loseLife clears it.
     */
    public static boolean frozen;
    /**
     * scrollTo sets this while the camera is more than 32 pixels from its goal on either axis.
     * Enemies start no attack while it is set.
     */
    public static boolean scrolling;
    /**
     * When set, renderEntities repaints the whole screen. Otherwise it repaints only a box around
     * each visible actor.
     */
    public static boolean redrawAll;
    public static boolean dying;
    public static boolean gameOver;
    public static boolean defeated;
    /**
     * Doubles the damage of the player's basic attack only; the special attack is not doubled.
     */
    public static boolean enraged;
    public static boolean attackersLimited;
    public static boolean autoPlay;
    public static boolean invincible;
    public static boolean fireReleased;
    /**
     * The last enemy the player hit, or the last enemy whose blow reached the player.
     */
    public static GameCanvas battleTarget;
    public static GameCanvas playerGround;  // the ground the player stands on
    public static GameCanvas respawnGround; // ground to respawn on
    public static GameCanvas current;

    /**
     * Recounted at the start of each frame, then raised as enemies start attacks during the same
     * pass, so later enemies in the list see the earlier ones.
     */
    private static int attackers;
    /**
     * Cleared by resetLevelState, so the first updateActors of each level runs the opening
     * transition once.
     */
    private static boolean levelOpened;  // the level's first update has opened the screen
    /**
     * One {left, top, right, bottom} scratch box, refilled before each Game.repaintArea call in
     * renderEntities.
     */
    private static int[] repaintRect = new int[4];

    /**
     * Taken from record word 0. It can change at run time, most often to KIND_REMOVED when an
     * actor ends.
     */
    public int kind;
    /**
     * Record word 1 is cast to short, so 65535 becomes -1. Copies made by spawnFrom get 0.
     */
    public int scriptId;
    /**
     * World position in fixed point (pixels << GameFlags.scaleShift). posY is also the depth used
     * to sort painting order.
     */
    public int posX;
    public int posY;
    /**
     * Height above the ground in the same fixed point. It is subtracted from screenY when drawing,
     * and hit checks compare it within ±40 pixels.
     */
    public int altitude;
    public int verticalSpeed;
    /**
     * Position in screen pixels: world pixels minus the layer 1 view position, as set by
     * updateScreenPos.
     */
    public int screenX;
    public int screenY;
    /**
     * 1 faces right, 0 faces left. It selects the odd or even animation and the side that attacks
     * reach.
     */
    public int facing;
    /**
     * The first sort key in sortByDepth; a lower layer paints first.
     */
    public int layer;
    public int state;
    public int action;
    /**
     * Shared countdown and count-up: attack and hurt time left, dying time left, time spent in
     * STATE_DOWN, and the mini-game's elapsed time.
     */
    public int timer;
    public int delay;
    /**
     * For enemies, the cooldown before the next attack. For the player, input is ignored while it
     * is positive.
     */
    public int aiTimer;
    /**
     * The mini-game actor uses this as its gauge, from 0 to 1000.
     */
    public int health;
    public int maxHealth;
    public int flags;
    public int groundId;
    public int actionIndex;
    public int bonus;
    public boolean hidden;
    public boolean dead;
    public boolean disabled;
    public boolean inCinematic;
    public boolean showShadow;
    /**
     * While set, playAnim changes nothing, so scripted frames stay on screen.
     */
    public boolean animLocked;
    /**
     * Record words from word 5 on, with at least 32 slots so reads by index stay in range. Uses
     * include 0 for the sprite ref, 1 health, 3 speed, 4 damage, 5 points, 6 facing and 7 hidden.
     * Zones use 2 and 3 for size and 4 to 6 for their wave.
     */
    public int[] stats;
    public int[] bounds;
    /**
     * A pixel rectangle {left, top, right, bottom}: a zone's area, or the body box on the ground
     * plane.
     */
    public int[] frameData;
    /**
     * The Animation that draws this actor. It stays null until bindSprite finds a loaded sprite.
     */
    public Animation sprite;
    public GameCanvas next;
    public GameCanvas target;

    /**
     * Kept so spawnFrom can build fresh copies from a template's record.
     */
    private int[] record;
    /**
     * Index of the bucket this actor is linked in, or -1 when it is not linked, which makes unlink
     * a no-op.
     */
    private int list = -1;
    /**
     * The animation id last started. -1 forces the next playAnim to restart even the same id.
     */
    private int animNow = -1;
    /**
     * Milliseconds left in which takeHit and takeDamage ignore the player. paint blinks the actor
     * meanwhile.
     */
    private int invulnerable;
    private int hazardTimer;
    /**
     * Set once the current attack's blow has been resolved, so updateEnemy lands it at most once.
     */
    private boolean hitDone;
    private GloftSPDN midlet;

    /**
     * Constructs an actor with empty scratch arrays. Only the MIDlet constructor also sets midlet,
     * which startGame needs.
     */
    public GameCanvas() {
        stats = new int[32];
        bounds = new int[4];
        frameData = new int[4];
        actionIndex = -1;
        showShadow = true;
    }

    public GameCanvas(GloftSPDN midlet) {
        this();
        this.midlet = midlet;
    }

    /**
     * The MIDlet's first start: register the instance, then build and run the game.
     */
    public void startGame() {
        // Rebuilds the game through the MIDlet, then resumes it so it starts running.
        midlet.reinit();
        midlet.resume();
    }

    /**
     * Words of a record: 0 kind, 1 script id, 2 x px, 3 y px, 4 count n, then n values (stats).
     * Short arrays built by the code leave the missing words 0.
     */
    public void init(int[] rec) {
        record = rec;
        kind = rec[0];
        // Words missing from a short array read as 0, so a 3-word record gets y 0.
        scriptId = rec.length > 1 ? (short) rec[1] : 0;
        posX = (rec.length > 2 ? rec[2] : 0) << GameFlags.scaleShift;
        posY = (rec.length > 3 ? rec[3] : 0) << GameFlags.scaleShift;
        // The count is taken from the array length, not from word 4. For a record shorter than 5
        // words n is negative, and stats stays 32 zeros.
        int n = rec.length - 5;
        stats = new int[n > 32 ? n : 32];
        for (int i = 0; i < n; i++) {
            stats[i] = rec[5 + i];
        }
        switch (kind) {
            case KIND_ZONE:
            case KIND_BLOCKER:
                // a rectangle from (x, y), stats[2] by stats[3] pixels
                frameData[0] = rec[2];
                frameData[1] = rec[3];
                frameData[2] = rec[2] + stats[2];
                frameData[3] = rec[3] + stats[3];
                for (int i = 0; i < 4; i++) {
                    bounds[i] = frameData[i] << GameFlags.scaleShift;
                }
                break;
            case KIND_EFFECT:
                stats[0] = -1; // no emitter linked yet
                break;
            case KIND_CAMERA:
            case KIND_SPAWNER:
            case KIND_MINIGAME:
                break;
            default:
                // Every other kind is a character: stats[6] sets the facing, stats[7] == 1 starts
                // it hidden, and stats[1] overrides the default health.
                facing = stats[6] != 0 ? 1 : 0;
                hidden = stats[7] == 1;
                if (stats[1] > 0) {
                    health = stats[1];
                } else if (kind == KIND_PLAYER) {
                    health = 120;
                } else {
                    // Boss kinds default to 150 health and other enemies to 30. prepareLevel later
                    // replaces the player's health.
                    health = isBossKind(kind) ? 150 : 30;
                }
                maxHealth = health;
                break;
        }
    }

    // ---------------------------------------------------------------- lists

    public static GameCanvas createFromData(int[] rec) {
        // Creates an actor from a level record. Sprites may not be loaded yet, so bindSprite can
        // fail here. prepareLevel binds again once they are.
        GameCanvas a = new GameCanvas();
        a.init(rec);
        add(a, a.kind == KIND_CAMERA ? LIST_SYSTEM : a.kind == KIND_ZONE ? LIST_ZONES
                : a.kind == KIND_BLOCKER ? LIST_BLOCKERS : LIST_LIVE);
        a.bindSprite();
        if (a.kind == KIND_PLAYER) {
            // The last player record read becomes the hero.
            Game.heroActor = a;
        }
        a.updateScreenPos();
        return a;
    }

    /**
     * Links an actor at the head of a bucket in constant time. It does not unlink the actor from a
     * bucket it is already in.
     */
    public static void add(GameCanvas a, int list) {
        a.next = actorLists[list];
        actorLists[list] = a;
        a.list = list;
    }

    /**
     * Walks the bucket to find the predecessor, so the cost grows with the list length.
     */
    public void unlink() {
        if (list < 0) {
            return;
        }
        if (actorLists[list] == this) {
            actorLists[list] = next;
        } else {
            for (GameCanvas a = actorLists[list]; a != null; a = a.next) {
                if (a.next == this) {
                    a.next = next;
                    break;
                }
            }
        }
        next = null;
        list = -1;
    }

    // Templates are left out, so their ids never shadow a level's script ids.
    public static GameCanvas findActor(int id) {
        // Buckets are searched in index order, so a match in the camera bucket wins over one in
        // the live bucket.
        for (int b = 0; b < actorLists.length; b++) {
            if (b == LIST_TEMPLATES) {
                continue;
            }
            GameCanvas a = findInBucket(id, b);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /**
     * Returns the first match in list order, which is the most recently added actor unless the
     * list was sorted.
     */
    public static GameCanvas findInBucket(int id, int list) {
        for (GameCanvas a = actorLists[list]; a != null; a = a.next) {
            if (a.scriptId == id) {
                return a;
            }
        }
        return null;
    }

    // Before a level: empty every list but the templates loaded with the system pack.
    public static void resetAll() {
        // Only the list heads and ground links are dropped. The actors stay as they are, and
        // templates are kept for the next level.
        for (int b = 0; b < actorLists.length; b++) {
            if (b != LIST_TEMPLATES) {
                actorLists[b] = null;
            }
        }
        battleTarget = null;
        playerGround = null;
        respawnGround = null;
    }

    // On unload (and every frame of the quit screen): unlink and drop the level's actors.
    public static void destroyAll() {
        for (int b = 0; b < actorLists.length; b++) {
            if (b == LIST_TEMPLATES) {
                continue;
            }
            // Each link, sprite and target is cleared so the dropped actors no longer refer to
            // each other or to their animations.
            GameCanvas a = actorLists[b];
            while (a != null) {
                GameCanvas n = a.next;
                a.sprite = null;
                a.target = null;
                a.next = null;
                a.list = -1;
                a = n;
            }
        }
        resetAll();
    }

    // Drops actors marked removed (kind -1).
    public static void unlinkRemoved() {
        for (int b = 0; b < actorLists.length; b++) {
            if (b == LIST_TEMPLATES) {
                continue;
            }
            GameCanvas a = actorLists[b];
            while (a != null) {
                // next is saved first because unlink clears it.
                GameCanvas n = a.next;
                if (a.kind == KIND_REMOVED) {
                    a.unlink();
                }
                a = n;
            }
        }
    }

    // Sorts a list by layer, then by depth (posY), so it paints back to front.
    public static void sortByDepth(int list) {
        // An insertion sort into a new list. Ties keep their old order because insertion passes
        // over equal keys. For example, actors on one layer at posY 30, 10 and 20 come out as 10,
        // 20, 30.
        GameCanvas sorted = null;
        GameCanvas a = actorLists[list];
        while (a != null) {
            GameCanvas n = a.next;
            if (sorted == null || a.before(sorted)) {
                a.next = sorted;
                sorted = a;
            } else {
                GameCanvas s = sorted;
                while (s.next != null && !a.before(s.next)) {
                    s = s.next;
                }
                a.next = s.next;
                s.next = a;
            }
            a = n;
        }
        actorLists[list] = sorted;
    }

    /**
     * Strictly earlier: a lower layer, or the same layer with a smaller posY.
     */
    private boolean before(GameCanvas o) {
        return layer < o.layer || layer == o.layer && posY < o.posY;
    }

    // ---------------------------------------------------------------- sprites

    // Loads object sprite k from the open pack "/8" when an actor or template uses it.
    public static void loadObjectSprite(int k) {
        // Skipped when the slot is already filled or no actor or template refers to it. The
        // level's actors must therefore be created before loading.
        if (k < 0 || k >= objectSprites.length || objectLoaded[k] || !spriteUsed(k)) {
            return;
        }
        objectSprites[k] = Game.loadSprite(k, 1, true, true);
        objectLoaded[k] = true;
        isSpecial[k] = false;
    }

    // Loads character sprite c from the open pack "/9" when an actor or template uses it.
    public static void loadCharSprite(int c) {
        // Character sprite c is used by actors whose stats[0] is 100 + c.
        if (c < 0 || c >= charSprites.length || charLoaded[c] || !spriteUsed(100 + c)) {
            return;
        }
        charSprites[c] = Game.loadSprite(c, 1, true, true);
        charLoaded[c] = true;
        charHasMap[c] = false;
    }

    /**
     * Releases every loaded sprite and clears the loaded flags, so the next level loads its own
     * sprites again.
     */
    public static void freeSprites() {
        for (int k = 0; k < objectSprites.length; k++) {
            if (objectSprites[k] != null) {
                objectSprites[k].release();
                objectSprites[k] = null;
            }
            objectLoaded[k] = false;
        }
        for (int c = 0; c < charSprites.length; c++) {
            if (charSprites[c] != null) {
                charSprites[c].release();
                charSprites[c] = null;
            }
            charLoaded[c] = false;
        }
    }

    /**
     * Scans every bucket including the templates. A sprite used only by a template is still loaded
     * for later spawns.
     */
    private static boolean spriteUsed(int ref) {
        for (int b = 0; b < actorLists.length; b++) {
            for (GameCanvas a = actorLists[b]; a != null; a = a.next) {
                if (a.hasSprite() && a.stats[0] == ref) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Kinds with no picture of their own, including -9.
     */
    private boolean hasSprite() {
        return kind != KIND_CAMERA && kind != KIND_ZONE && kind != KIND_BLOCKER && kind != KIND_SPAWNER
                && kind != KIND_EFFECT && kind != KIND_MINIGAME && kind != KIND_MARKER && kind != KIND_REMOVED
                && kind != -9;
    }

    // stats[0]: 0..43 object sprite, 100..103 character sprite
    private void bindSprite() {
        // Does nothing if a sprite is already bound. If the slot is still empty, the actor stays
        // unbound for a later try.
        if (sprite != null || !hasSprite()) {
            return;
        }
        int ref = stats[0];
        Sprite s = null;
        if (ref >= 100 && ref < 100 + charSprites.length) {
            s = charSprites[ref - 100];
        } else if (ref >= 0 && ref < objectSprites.length) {
            s = objectSprites[ref];
        }
        if (s != null) {
            sprite = new Animation(s, 0, 0);
            // animNow is reset so playAnim starts the current action's animation on the new
            // Animation.
            animNow = -1;
            playAnim(action);
        }
    }

    // ---------------------------------------------------------------- level start

    // After the sprites are loaded: bind them, fill the player up, put the camera on him.
    public static void prepareLevel() {
        // Binds sprites and sets screen positions for all actors except templates, now that the
        // loader has filled the sprite slots.
        for (int b = 0; b < actorLists.length; b++) {
            if (b == LIST_TEMPLATES) {
                continue;
            }
            for (GameCanvas a = actorLists[b]; a != null; a = a.next) {
                a.bindSprite();
                a.updateScreenPos();
            }
        }
        GameCanvas p = Game.heroActor;
        if (p == null) {
            return;
        }
        // Health grows 60 per full 100 of the health stat, using integer division. A stat of 250
        // gives 120 + 60 * 2 = 240.
        p.maxHealth = p.health = 120 + 60 * (Game.healthStat / 100);
        respawnX = p.posX;
        respawnY = p.posY;
        for (GameCanvas c = actorLists[LIST_SYSTEM]; c != null; c = c.next) {
            if (c.kind == KIND_CAMERA) {
                // Centres the camera on the player. Speed 256 makes scrollTo jump straight there,
                // clamped to the map.
                c.posX = p.posX - (MathUtil.screenWidth >> 1 << GameFlags.scaleShift);
                c.posY = p.posY - (MathUtil.screenHeight >> 1 << GameFlags.scaleShift);
                c.scrollTo(c.posX, c.posY, 256);
            }
        }
    }

    /**
     * Clears the per-level counters and flags before a level. It sets redrawAll so the first paint
     * redraws everything, and clears levelOpened so the first update runs the opening transition.
     */
    public static void resetLevelState() {
        comboCount = 0;
        comboDigitFrame = 0;
        comboTimer = 0;
        strikeWarningTimer = 0;
        slowMotionTimer = 0;
        battlezoneTimer = 0;
        effectHitsLeft = 0;
        elapsedTime = 0;
        levelScore = 0;
        playerAction = 0;
        frozen = false;
        scrolling = false;
        dying = false;
        gameOver = false;
        defeated = false;
        enraged = false;
        attackersLimited = false;
        autoPlay = false;
        redrawAll = true;
        levelOpened = false;
        Game.battleZoneId = -1;
        Game.cameraActive = true;
        EntityPool.resetSlots();
    }

    // ---------------------------------------------------------------- per frame

    public static void updateActors() {
        int dt = MathUtil.frameTime;
        // Frame time is clamped to 0..100 ms, so a 500 ms stall moves actors by only 100 ms.
        if (dt > 100) {
            dt = 100;
        } else if (dt < 0) {
            dt = 0;
        }
        // slow motion halves the time the actors see
        if (slowMotionTimer > 0) {
            // The slow-motion timer runs on the full time. With dt 40 it loses 40 while actors,
            // the warning and the combo timer see 20.
            slowMotionTimer -= dt;
            dt >>= 1;
        }
        if (strikeWarningTimer > 0) {
            strikeWarningTimer -= dt;
        }
        if (comboTimer > 0 && (comboTimer -= dt) <= 0) {
            comboTimer = 0;
            comboCount = 0;
        }
        // Gameplay entered from loading starts on a cleared screen until a transition (command
        // 121) opens it; the level's first update runs the transition in.
        if (!levelOpened) {
            levelOpened = true;
            Game.runCommand(121, 0, 0, -1, -1);
        }
        GameCanvas p = Game.heroActor;
        // Play time is only counted while the hero is alive.
        if (p != null && p.health > 0) {
            elapsedTime += dt;
        }
        // Fresh count of enemies already attacking. Enemies that start an attack during this frame
        // add to it in updateEnemy.
        attackers = 0;
        for (GameCanvas a = actorLists[LIST_LIVE]; a != null; a = a.next) {
            if (a.action == ACT_ATTACK && a.kind != KIND_PLAYER) {
                attackers++;
            }
        }
        // Pooled entities are advanced before the actors.
        EntityPool.updateEntities();
        for (int b = 0; b < actorLists.length; b++) {
            if (b == LIST_TEMPLATES) {
                continue;
            }
            GameCanvas a = actorLists[b];
            while (a != null) {
                // next is read before update. Actors spawned during the pass go to the head of the
                // live list, ahead of the walk, so they first update next frame.
                GameCanvas n = a.next;
                if (a.kind != KIND_REMOVED) {
                    a.update(dt);
                }
                a = n;
            }
        }
    }

    private void update(int dt) {
        // While the player dies, every other actor except the camera stays still but keeps its
        // screen position in step with the view.
        if (frozen && this != Game.heroActor && kind != KIND_CAMERA) {
            updateScreenPos();
            return;
        }
        if (invulnerable > 0) {
            invulnerable -= dt;
        }
        switch (kind) {
            case KIND_PLAYER:
                updatePlayer(dt);
                break;
            case KIND_ZONE:
                updateZone(dt);
                break;
            case KIND_STRIKE:
                updateStrike(dt);
                break;
            case KIND_MARKER:
                updateMarker(dt);
                break;
            case KIND_MINIGAME:
                updateMiniGame(dt);
                break;
            default:
                if (isEnemy(kind)) {
                    updateEnemy(dt);
                }
                break;
        }
        // The animation advances after the behaviour, so an animation started this frame already
        // gets this frame's time.
        if (sprite != null) {
            sprite.update(dt);
        }
        updateScreenPos();
        if (kind != KIND_ZONE && kind != KIND_BLOCKER) {
            // body box on the ground plane, 24 by 12 pixels
            frameData[0] = (posX >> GameFlags.scaleShift) - 12;
            // For feet at (100, 60) pixels the body box is {88, 54, 112, 66}.
            frameData[1] = (posY >> GameFlags.scaleShift) - 6;
            frameData[2] = frameData[0] + 24;
            frameData[3] = frameData[1] + 12;
            for (int i = 0; i < 4; i++) {
                bounds[i] = frameData[i] << GameFlags.scaleShift;
            }
        }
    }

    /**
     * Converts the world position to screen pixels against the layer 1 view. The sprite is lifted
     * by the altitude: screenY 120 with altitude 30 pixels draws at 90.
     */
    public void updateScreenPos() {
        int sx = Animation.layerInfo[1][12];
        int sy = Animation.getLayerY(1);
        screenX = (posX >> GameFlags.scaleShift) - sx;
        screenY = (posY >> GameFlags.scaleShift) - sy;
        if (sprite != null) {
            sprite.x = screenX;
            sprite.y = screenY - (altitude >> GameFlags.scaleShift);
        }
    }

    private void updatePlayer(int dt) {
        // Publishes the player's action and cinematic state for code outside this class.
        playerAction = action;
        autoPlay = inCinematic || state == STATE_HELD;
        // Gravity runs before any state check, so the player lands even while dying or downed.
        fall(dt);
        if (state == STATE_DYING) {
            // timer was set to 1500 by die. gameOver stops loseLife from running again after the
            // last life is lost.
            if ((timer -= dt) <= 0 && !gameOver) {
                loseLife();
            }
            return;
        }
        if (state == STATE_DOWN) {
            if ((timer += dt) >= delay) {
                setState(0);
            }
            return;
        }
        if (aiTimer > 0) {
            aiTimer -= dt;
        }
        // dangerous tiles hurt every half second
        if (altitude == 0 && Game.isDangerous(posX >> GameFlags.scaleShift, posY >> GameFlags.scaleShift)) {
            if ((hazardTimer -= dt) <= 0) {
                hazardTimer = 500;
                takeDamage(5);
                if (health <= 0) {
                    return;
                }
            }
        } else {
            hazardTimer = 0;
        }
        // A running attack (300 ms) or hurt (250 ms) blocks input. When it ends the player returns
        // to idle, or to jumping while airborne.
        if (timer > 0) {
            if ((timer -= dt) > 0) {
                return; // attack or hurt still running
            }
            setAction(altitude > 0 ? ACT_JUMP : ACT_IDLE);
        }
        // Input is only read in state 0 and camera mode 0 or 5.
        if (state != 0 || inCinematic || hidden || disabled || aiTimer > 0
                || Game.cameraMode != 0 && Game.cameraMode != 5) {
            if (action == ACT_WALK) {
                setAction(ACT_IDLE);
            }
            return;
        }
        if (MathUtil.wasKeyPressed(5) || MathUtil.wasKeyPressed(11)) {
            setAction(ACT_ATTACK);
            timer = 300;
            // With powerStat 200 and damageBonus 2, the damage is 10 + 10 + 2 = 22, or 44 when
            // enraged, with 40 pixels of reach.
            int dmg = 10 + Game.powerStat / 20 + damageBonus;
            hitEnemies(enraged ? dmg << 1 : dmg, 40, false);
            return;
        }
        // '7' or '9' spends one meter segment on a hit all around
        if ((MathUtil.wasKeyPressed(13) || MathUtil.wasKeyPressed(15)) && specialMeter >= 1000) {
            specialMeter -= 1000;
            setAction(ACT_SPECIAL);
            timer = 500;
            slowMotionTimer = 600;
            spawnEffectFor(this);
            hitEnemies(40 + damageBonus, 100, true);
            return;
        }
        // '1', '3' or '0' jumps
        if (altitude == 0 && (MathUtil.wasKeyPressed(7) || MathUtil.wasKeyPressed(9) || MathUtil.wasKeyPressed(6))) {
            verticalSpeed = JUMP_SPEED;
            // altitude 1 makes the checks below treat the player as airborne in this same frame,
            // so the jump animation plays at once.
            altitude = 1;
        }
        int dx = 0;
        int dy = 0;
        // The checks run in order, so right overrides left when both are held, and down overrides
        // up.
        if (Game.isActionHeld(4112)) {
            dx = -1;
        }
        if (Game.isActionHeld(8256) || Game.isActionHeld(8)) {
            dx = 1;
        }
        if (Game.isActionHeld(1028)) {
            dy = -1;
        }
        if (Game.isActionHeld(2304)) {
            dy = 1;
        }
        if (dx != 0) {
            facing = dx > 0 ? 1 : 0;
        }
        // Speed in pixels per second from stats[3], 90 by default; depth moves at two thirds. With
        // dt 20, x moves 90 * 20 * 256 / 1000 = 460 units and y 60 * 20 * 256 / 1000 = 307.
        int speed = stats[3] > 0 ? stats[3] : 90;
        boolean moved = move(dx * speed * dt * 256 / 1000, dy * (speed * 2 / 3) * dt * 256 / 1000, true);
        setAction(altitude > 0 ? ACT_JUMP : moved ? ACT_WALK : ACT_IDLE);
    }

    // Hits the enemies in reach: in front of the player, or all around.
    private void hitEnemies(int dmg, int reach, boolean around) {
        for (GameCanvas a = actorLists[LIST_LIVE]; a != null; a = a.next) {
            if (!isEnemy(a.kind) || !a.canBeHit()) {
                continue;
            }
            // dx is mirrored so positive means in front. The window reaches from 8 pixels behind
            // to reach in front, with ±14 pixels of depth and ±40 of height. The around attack
            // uses the absolute distance.
            int dx = (a.posX - posX) >> GameFlags.scaleShift;
            int dy = (a.posY - posY) >> GameFlags.scaleShift;
            int dz = (a.altitude - altitude) >> GameFlags.scaleShift;
            if (around) {
                dx = dx < 0 ? -dx : dx;
            } else if (facing == 0) {
                dx = -dx;
            }
            if (dx < -8 || dx > reach || dy < -14 || dy > 14 || dz < -40 || dz > 40) {
                continue;
            }
            // Pushes the enemy 6 pixels the way the player faces and knocks it down only for the
            // around attack. Each enemy reached counts as its own combo hit.
            a.takeHit(dmg, facing == 1 ? 6 : -6, 0, around);
            battleTarget = a;
            comboCount++;
            comboDigitFrame = 0;
            comboTimer = 1500;
            Game.checkComboAchievements();
            // each hit fills the meter, up to one segment per 100 of the special stat
            int cap = Game.specialStat / 100;
            // With specialStat 250 the cap is 2 segments (2000). If the cap is 0, the meter is
            // held at 0.
            cap = (cap > 3 ? 3 : cap) * 1000;
            if ((specialMeter += 60) > cap) {
                specialMeter = cap > 0 ? cap : 0;
            }
            if (effectHitsLeft > 0) {
                effectHitsLeft--;
                spawnEffectFor(a);
            }
        }
    }

    /**
     * Dead, hidden, disabled, cinematic-held, dying or zero-health actors take no hits.
     */
    private boolean canBeHit() {
        return !dead && !hidden && !disabled && !inCinematic && state != STATE_DYING && health > 0;
    }

    private void updateEnemy(int dt) {
        fall(dt);
        // die set timer to 1200. When it runs out the enemy is hidden, marked dead and marked
        // removed.
        if (state == STATE_DYING) {
            if ((timer -= dt) <= 0) {
                hidden = true;
                dead = true;
                kind = KIND_REMOVED;
            }
            return;
        }
        if (state == STATE_DOWN) {
            if ((timer += dt) >= delay) {
                setState(0);
            }
            return;
        }
        if (dead || hidden || disabled || inCinematic) {
            return;
        }
        if (aiTimer > 0) {
            aiTimer -= dt;
        }
        GameCanvas p = Game.heroActor;
        if (timer > 0) {
            timer -= dt;
            // the blow lands half way through the attack
            if (action == ACT_ATTACK && !hitDone && timer <= 200) {
                hitDone = true;
                if (p != null && inReach(p, 36)) {
                    // Damage comes from stats[4], else 10 for bosses and 6 for others, with an
                    // 8-pixel push the way the enemy faces.
                    p.takeHit(stats[4] > 0 ? stats[4] : isBossKind(kind) ? 10 : 6, facing == 1 ? 8 : -8, 0, false);
                    battleTarget = this;
                }
            }
            if (timer <= 0) {
                setAction(ACT_IDLE);
            }
            return;
        }
        // Speed from stats[3] in pixels per second, 50 by default, turned into fixed-point units
        // for this frame.
        int speed = (stats[3] > 0 ? stats[3] : 50) * dt * 256 / 1000;
        if (action == ACT_LEAVE) {
            move(facing == 1 ? speed : -speed, 0, false);
            // A leaving enemy walks straight on until it is 40 pixels past either screen edge,
            // then removes itself.
            if (screenX < -40 || screenX > MathUtil.screenWidth + 40) {
                kind = KIND_REMOVED;
            }
            return;
        }
        if (p == null || p.hidden || p.health <= 0 || p.state == STATE_DYING) {
            target = null;
            setAction(ACT_IDLE);
            return;
        }
        // engage once on screen
        if (target == null) {
            // An enemy only takes the player as its target once it is within 16 pixels of the
            // screen.
            if (screenX < -16 || screenX > MathUtil.screenWidth + 16) {
                return;
            }
            target = p;
        }
        int dx = (target.posX - posX) >> GameFlags.scaleShift;
        int dy = (target.posY - posY) >> GameFlags.scaleShift;
        facing = dx >= 0 ? 1 : 0;
        if (inReach(target, 32)) {
            // An attack needs the cooldown finished, the camera settled, and room under
            // maxAttackers when the limit is on. The next attack waits 900 to 1411 ms.
            if (aiTimer <= 0 && !scrolling && (!attackersLimited || attackers < maxAttackers)) {
                attackers++;
                setAction(ACT_ATTACK);
                timer = 450;
                hitDone = false;
                aiTimer = 900 + (MathUtil.random.nextInt() & 511);
            } else {
                setAction(ACT_IDLE);
            }
            return;
        }
        // Enemies approach until within 24 pixels across and 4 in depth. For example, dx 30 and dy
        // 2 moves only along x. They then stand inside the 32-pixel reach.
        int mx = dx > 24 ? speed : dx < -24 ? -speed : 0;
        int my = dy > 4 ? speed * 2 / 3 : dy < -4 ? -speed * 2 / 3 : 0;
        setAction(move(mx, my, false) ? ACT_WALK : ACT_IDLE);
    }

    /**
     * Reach counts from 8 pixels behind to reach in front on x, with ±12 pixels of depth and ±40
     * of height. Facing right, a target 5 pixels behind still counts.
     */
    private boolean inReach(GameCanvas o, int reach) {
        int dx = (o.posX - posX) >> GameFlags.scaleShift;
        int dy = (o.posY - posY) >> GameFlags.scaleShift;
        int dz = (o.altitude - altitude) >> GameFlags.scaleShift;
        return (facing == 1 ? dx : -dx) >= -8 && (dx < 0 ? -dx : dx) <= reach
                && dy >= -12 && dy <= 12 && dz >= -40 && dz <= 40;
    }

    // A zone locks the camera when the player walks in, and ends once its enemies are gone.
    private void updateZone(int dt) {
        GameCanvas p = Game.heroActor;
        if (p == null || dead || hidden) {
            return;
        }
        if (Game.battleZoneId == -1) {
            int px = p.posX >> GameFlags.scaleShift;
            // A zone starts when the player's x alone enters its range; y is not checked. The
            // entry point becomes the respawn point.
            if (px >= frameData[0] && px < frameData[2]) {
                Game.battleZoneId = scriptId;
                battlezoneTimer = 0;
                respawnX = p.posX;
                respawnY = p.posY;
                respawnGround = playerGround;
                if (stats[4] != 0) {
                    // stats[4] is the template id, stats[5] the count and stats[6] the side of the
                    // zone's opening wave.
                    spawnWave(stats[4], stats[5], stats[6], 10, MathUtil.screenHeight - 10);
                }
            }
            return;
        }
        if (Game.battleZoneId != scriptId) {
            return;
        }
        battlezoneTimer += dt;
        // A 500 ms grace period after entry passes before the zone checks for living enemies.
        if (battlezoneTimer > 500 && !enemiesLeft()) {
            // runs the zone's cinematic, unlinks it and frees the camera
            Game.runCommand(120, -1, -1, -1, -1);
        }
    }

    private boolean enemiesLeft() {
        for (GameCanvas a = actorLists[LIST_LIVE]; a != null; a = a.next) {
            int x = a.posX >> GameFlags.scaleShift;
            if (isEnemy(a.kind) && a.health > 0 && !a.hidden && a.state != STATE_DYING
                    && x >= frameData[0] - 64 && x < frameData[2] + 64) {
                return true;
            }
        }
        return false;
    }

    // A falling strike hurts the player where it lands.
    private void updateStrike(int dt) {
        // A strike in the air falls at least 400 pixels per second from the start.
        if (altitude > 0 && verticalSpeed > -FALL_SPEED) {
            verticalSpeed = -FALL_SPEED;
        }
        fall(dt);
        if (altitude > 0) {
            return;
        }
        GameCanvas p = Game.heroActor;
        // Only a player lower than 40 pixels, within ±20 pixels across and ±12 in depth, is hit.
        // Damage is stats[4] or 15, and the hit knocks the player down.
        if (p != null && p.altitude < (40 << GameFlags.scaleShift)) {
            int dx = (p.posX - posX) >> GameFlags.scaleShift;
            int dy = (p.posY - posY) >> GameFlags.scaleShift;
            if (dx >= -20 && dx <= 20 && dy >= -12 && dy <= 12) {
                p.takeHit(stats[4] > 0 ? stats[4] : 15, 0, 0, true);
            }
        }
        // A strike acts once on landing, then turns into an effect and is removed.
        spawnEffectFor(this);
        kind = KIND_REMOVED;
    }

    // A strike marker rises to its target and waits there for wakeSummons.
    private void updateMarker(int dt) {
        if (target == null) {
            return;
        }
        // Rises 600 pixels per second towards its target's posY, then snaps to it and hides.
        int step = (600 << GameFlags.scaleShift) * dt / 1000;
        if (posY - step <= target.posY) {
            posY = target.posY;
            hidden = true;
        } else {
            posY -= step;
        }
    }

    // Fire fills the gauge (health, 0..1000), which drains at drainSpeed; full or 10 s ends the game.
    private void updateMiniGame(int dt) {
        if (MathUtil.wasKeyPressed(5) || MathUtil.wasKeyPressed(11)) {
            health += 100;
        }
        // With drainSpeed 50 and dt 20, the gauge loses 5 per frame, while each fire press adds
        // 100.
        if ((health -= drainSpeed * dt / 200) < 0) {
            health = 0;
        }
        if (health >= 1000 || (timer += dt) >= 10000) {
            kind = KIND_REMOVED;
            Game.setCurrentMode(0);
        }
    }

    private void fall(int dt) {
        if (altitude <= 0 && verticalSpeed <= 0) {
            altitude = 0;
            verticalSpeed = 0;
            return;
        }
        // Altitude changes by speed times time, and speed loses 256 per ms. Landing clears both
        // and ends a jump animation.
        altitude += verticalSpeed * dt / 1000;
        verticalSpeed -= GRAVITY / 1000 * dt;
        if (altitude <= 0) {
            altitude = 0;
            verticalSpeed = 0;
            if (action == ACT_JUMP) {
                setAction(ACT_IDLE);
            }
        }
    }

    // Moves by fixed-point steps unless the map blocks the new feet position.
    private boolean move(int fx, int fy, boolean keepOnScreen) {
        boolean moved = false;
        if (fx != 0) {
            int nx = posX + fx;
            if (keepOnScreen) {
                // + binds tighter than <<, so the view position plus 8 pixels is shifted as a
                // whole.
                int left = Animation.layerInfo[1][12] + 8 << GameFlags.scaleShift;
                int right = Animation.layerInfo[1][12] + MathUtil.screenWidth - 8 << GameFlags.scaleShift;
                nx = nx < left ? left : nx > right ? right : nx;
            }
            if (nx != posX && !Game.isBlocked(nx >> GameFlags.scaleShift, posY >> GameFlags.scaleShift)) {
                posX = nx;
                moved = true;
            }
        }
        if (fy != 0) {
            int ny = posY + fy;
            // off the map counts as open ground (Game.isBlocked): the player's feet stay in view
            if (keepOnScreen) {
                int top = Animation.getLayerY(1) + 8 << GameFlags.scaleShift;
                int bottom = Animation.getLayerY(1) + MathUtil.screenHeight - 8 << GameFlags.scaleShift;
                ny = ny < top ? top : ny > bottom ? bottom : ny;
            }
            if (ny != posY && !Game.isBlocked(posX >> GameFlags.scaleShift, ny >> GameFlags.scaleShift)) {
                posY = ny;
                moved = true;
            }
        }
        return moved;
    }

    // ---------------------------------------------------------------- states, events, damage

    public void setState(int s) {
        if (health <= 0 && (kind == KIND_PLAYER || isEnemy(kind))) {
            return; // the dead stay down
        }
        state = s;
        timer = 0;
        if (s == STATE_DOWN) {
            setAction(ACT_HURT);
        } else if (s == 0 || s == STATE_HELD) {
            setAction(altitude > 0 ? ACT_JUMP : ACT_IDLE);
        }
    }

    // 0 idle (and back to state 0), 1 engage, 125 leave; other values play that animation.
    public void setAnimState(int a) {
        if (a == ACT_IDLE) {
            state = 0;
        } else if (a == ACT_WALK) {
            target = Game.heroActor;
        } else if (a == ACT_LEAVE) {
            target = null;
        }
        timer = 0;
        setAction(a);
    }

    /**
     * Events: 22 a cinematic takes the actor, 23 releases it; 10 show, 11 hide, 12 hurt by arg
     * (kill when arg is not positive), 20 engage, 21 stop acting, 24 face left, 25 face right,
     * 26 leave.
     */
    public void onTriggerEvent(int event, int arg) {
        switch (event) {
            case 22:
                inCinematic = true;
                animNow = -1;
                stopChasing();
                // Taking the camera into a cinematic stops it following the player.
                if (kind == KIND_CAMERA) {
                    Game.cameraActive = false;
                }
                break;
            case 23:
                inCinematic = false;
                animNow = -1;
                if (kind == KIND_CAMERA) {
                    // follow the player again from where the cinematic left the view
                    Game.cameraActive = true;
                    if (Game.cameraTarget == null) {
                        Game.cameraTarget = Game.heroActor;
                    }
                    // The camera picks up from the view the cinematic left, so following resumes
                    // without a jump.
                    posX = Animation.layerInfo[1][12] << GameFlags.scaleShift;
                    posY = Animation.getLayerY(1) << GameFlags.scaleShift;
                } else if (state != STATE_DYING) {
                    setState(0);
                }
                break;
            case 10:
                hidden = false;
                break;
            case 11:
                hidden = true;
                break;
            case 12:
                // A damage equal to the current health kills, unless the player is invincible or
                // invulnerable.
                takeDamage(arg > 0 ? arg : health);
                break;
            case 20:
                disabled = false;
                setAnimState(ACT_WALK);
                break;
            case 21:
                disabled = true;
                stopChasing();
                break;
            case 24:
            case 25:
                // 24 gives facing 0 (left) and 25 gives 1 (right).
                facing = event - 24;
                playAnim(action);
                break;
            case 26:
                setAnimState(ACT_LEAVE);
                break;
        }
    }

    /**
     * Drops the target and stops any walk; other actions keep playing.
     */
    public void stopChasing() {
        target = null;
        if (action == ACT_WALK) {
            setAction(ACT_IDLE);
        }
    }

    public void cancelAttack() {
        if (action == ACT_ATTACK || action == ACT_SPECIAL) {
            timer = 0;
            // hitDone stops a pending enemy blow from landing after the cancel.
            hitDone = true;
            setAction(ACT_IDLE);
        }
    }

    // Turns towards the nearest enemy that can be hit.
    public void aimAtTarget() {
        int best = Integer.MAX_VALUE;
        target = null;
        for (GameCanvas a = actorLists[LIST_LIVE]; a != null; a = a.next) {
            if (isEnemy(a.kind) && a.canBeHit()) {
                int d = a.posX - posX;
                d = d < 0 ? -d : d;
                if (d < best) {
                    best = d;
                    target = a;
                }
            }
        }
        if (target != null) {
            facing = target.posX >= posX ? 1 : 0;
            playAnim(action);
        }
    }

    /**
     * Lowers health and calls die once it reaches 0. Nothing happens to the dead or dying, or to a
     * protected player.
     */
    public void takeDamage(int dmg) {
        if (health <= 0 || state == STATE_DYING) {
            return;
        }
        if (kind == KIND_PLAYER && (invincible || invulnerable > 0)) {
            return;
        }
        if ((health -= dmg) <= 0) {
            health = 0;
            die();
        }
    }

    // Damage with a push in pixels; knockDown floors the actor for 600 ms.
    public void takeHit(int dmg, int pushX, int pushY, boolean knockDown) {
        if (health <= 0 || state == STATE_DYING) {
            return;
        }
        if (kind == KIND_PLAYER) {
            if (invincible || invulnerable > 0) {
                return;
            }
            comboCount = 0; // a hit taken breaks the combo
            comboTimer = 0;
        }
        move(pushX << GameFlags.scaleShift, pushY << GameFlags.scaleShift, kind == KIND_PLAYER);
        takeDamage(dmg);
        if (health <= 0) {
            return;
        }
        hitDone = true;
        if (knockDown) {
            state = STATE_DOWN;
            timer = 0;
            delay = 600;
            setAction(ACT_HURT);
        } else {
            setAction(ACT_HURT);
            timer = 250;
        }
    }

    /**
     * Enemies vanish 1200 ms after death. The player instead gets 1500 ms and freezes the other
     * actors.
     */
    private void die() {
        state = STATE_DYING;
        verticalSpeed = 0;
        target = null;
        timer = 1200;
        setAction(ACT_DIE);
        if (kind == KIND_PLAYER) {
            dying = true;
            frozen = true;
            timer = 1500;
            return;
        }
        if (!isEnemy(kind)) {
            return;
        }
        // the kill goes to the HUD and the achievements
        int points = stats[5] > 0 ? stats[5] : 10;
        Game.statPoints += points;
        Game.score += points;
        levelScore += points;
        Game.killCount++; // kills for the achievements
        levelKills++;
        if (isBossKind(kind)) {
            slowMotionTimer = 1200;
        }
        spawnEffectFor(this);
        Game.checkKillAchievements();
        Game.checkScoreAchievements();
        Game.checkFirstAchievement();
    }

    // After the death animation: respawn while lives remain, else the continue screen.
    private void loseLife() {
        dying = false;
        frozen = false;
        if (--livesLeft > 0) {
            posX = respawnX;
            posY = respawnY;
            altitude = 0;
            verticalSpeed = 0;
            health = maxHealth;
            state = 0;
            timer = 0;
            aiTimer = 0;
            invulnerable = 2000;
            if (respawnGround != null) {
                playerGround = respawnGround;
            }
            setAction(ACT_IDLE);
            return;
        }
        livesLeft = 0;
        gameOver = true;
        Game.loadingTarget = 14;
        Game.changeState(20);
    }

    private void setAction(int a) {
        action = a;
        playAnim(a);
    }

    /**
     * Actions up to ACT_SPECIAL play 2 * action + facing, and other values play as raw ids. For
     * example, hurt facing left plays 8. Attack, hurt, die and special play once; the others loop.
     * The same id is not restarted.
     */
    private void playAnim(int a) {
        if (sprite == null || animLocked) {
            return;
        }
        int id = a == ACT_LEAVE ? (ACT_WALK << 1) + facing : a <= ACT_SPECIAL ? (a << 1) + facing : a;
        if (id == animNow) {
            return;
        }
        animNow = id;
        sprite.play(id, a == ACT_ATTACK || a == ACT_HURT || a == ACT_DIE || a == ACT_SPECIAL ? 1 : -1);
    }

    // ---------------------------------------------------------------- waves, strikes, effects

    // Spawns count copies of template id at the view's left (side 0), right (1) or both (2) edges,
    // between screen rows yMin and yMax; they come for the player at once.
    public static void spawnWave(int id, int count, int side, int yMin, int yMax) {
        GameCanvas t = findInBucket(id, LIST_TEMPLATES);
        if (t == null || Animation.layerInfo == null) {
            return;
        }
        int sx = Animation.layerInfo[1][12];
        int sy = Animation.getLayerY(1);
        for (int i = 0; i < count; i++) {
            boolean left = side == 0 || side == 2 && (i & 1) == 0;
            // Copies appear 24 pixels outside the view. Their row is tested at a column 8 pixels
            // inside it, up to 8 random tries.
            int x = left ? sx - 24 : sx + MathUtil.screenWidth + 24;
            int edge = left ? sx + 8 : sx + MathUtil.screenWidth - 8;
            int y = -1;
            for (int tries = 0; tries < 8 && y < 0; tries++) {
                int r = sy + yMin + randomBelow(yMax - yMin + 1);
                if (!Game.isBlocked(edge, r)) {
                    y = r;
                }
            }
            // If every try hit a blocked cell, the copy uses the player's row, or the middle of
            // the band without a player.
            if (y < 0) {
                GameCanvas p = Game.heroActor;
                y = p != null ? p.posY >> GameFlags.scaleShift : sy + (yMin + yMax >> 1);
            }
            GameCanvas a = spawnFrom(t, x << GameFlags.scaleShift, y << GameFlags.scaleShift);
            a.facing = left ? 1 : 0;
            a.target = Game.heroActor;
        }
    }

    /**
     * Drops one strike of template id at a random point: x between screen columns xMin and xMax,
     * y between yMin and yMax (world pixels plus the 100 the caller adds), from height pixels up.
     */
    public static void dropRandomStrike(int id, int yMin, int yMax, int xMin, int xMax, int height) {
        if (Animation.layerInfo == null) {
            return;
        }
        int x = Animation.layerInfo[1][12] + xMin + randomBelow(xMax - xMin + 1);
        // The random y is lowered by 100 to undo the 100 the caller adds.
        int y = yMin + randomBelow(yMax - yMin + 1) - 100;
        dropStrike(id, x << GameFlags.scaleShift, y << GameFlags.scaleShift, height);
    }

    // The strike countdown ran out: every marker turns into a strike where it was raised.
    public static void wakeSummons() {
        for (GameCanvas a = actorLists[LIST_LIVE]; a != null; a = a.next) {
            if (a.kind == KIND_MARKER) {
                // A marker with a target drops its strike two screen heights below the target's
                // posY, from screenHeight + 40 pixels up, always from template 1.
                int y = a.target != null ? a.target.posY + (MathUtil.screenHeight << 1 << GameFlags.scaleShift) : a.posY;
                dropStrike(1, a.posX, y, MathUtil.screenHeight + 40);
                a.kind = KIND_REMOVED;
            }
        }
    }

    // Strikes and markers go away (bottom-bar waves switched off).
    public static void clearSummons() {
        for (GameCanvas a = actorLists[LIST_LIVE]; a != null; a = a.next) {
            if (a.kind == KIND_STRIKE || a.kind == KIND_MARKER) {
                a.kind = KIND_REMOVED;
            }
        }
    }

    // The strike countdown is switched off: no warning pending, no marker left.
    public static void stopStrikeCountdown() {
        strikeWarningTimer = 0;
        for (GameCanvas a = actorLists[LIST_LIVE]; a != null; a = a.next) {
            if (a.kind == KIND_MARKER) {
                a.kind = KIND_REMOVED;
            }
        }
    }

    /**
     * A spawner's own stats give the template, count and side of its wave.
     */
    public void startWave() {
        spawnWave(stats[0], stats[1], stats[2], 10, MathUtil.screenHeight - 10);
    }

    public static void spawnEffect(int id, int x, int y) {
        EntityPool.spawnEntity(x, y, id, null);
    }

    /**
     * The effect appears 24 pixels above the actor's feet at its current altitude.
     */
    private static void spawnEffectFor(GameCanvas a) {
        spawnEffect(0, a.posX, a.posY - a.altitude - (24 << GameFlags.scaleShift));
    }

    private static void dropStrike(int id, int x, int y, int height) {
        GameCanvas t = findInBucket(id, LIST_TEMPLATES);
        if (t != null) {
            GameCanvas s = spawnFrom(t, x, y);
            s.altitude = height << GameFlags.scaleShift;
        }
    }

    /**
     * Copies get script id 0 and start visible, whatever the template record says.
     */
    private static GameCanvas spawnFrom(GameCanvas t, int x, int y) {
        GameCanvas a = new GameCanvas();
        a.init(t.record);
        a.scriptId = 0;
        a.hidden = false;
        a.posX = x;
        a.posY = y;
        add(a, LIST_LIVE);
        a.bindSprite();
        a.updateScreenPos();
        return a;
    }

    /**
     * The sign bit is masked before the modulo, so results stay in 0..n-1. An n of 0 or less
     * returns 0.
     */
    private static int randomBelow(int n) {
        return n > 0 ? (MathUtil.random.nextInt() & 0x7fffffff) % n : 0;
    }

    // ---------------------------------------------------------------- camera

    /**
     * Moves the camera (view top-left, fixed point) towards (x, y), kept inside the map. speed is
     * the share of the remaining distance covered per frame in fixed point: 256 jumps there.
     */
    public void scrollTo(int x, int y, int speed) {
        int maxX = (Animation.layerInfo[1][2] << 4) - MathUtil.screenWidth << GameFlags.scaleShift;
        int maxY = (Animation.layerInfo[1][3] << 4) - MathUtil.screenHeight << GameFlags.scaleShift;
        x = x > maxX ? maxX : x;
        y = y > maxY ? maxY : y;
        x = x < 0 ? 0 : x;
        y = y < 0 ? 0 : y;
        posX += scrollStep(x - posX, speed);
        posY += scrollStep(y - posY, speed);
        int far = 32 << GameFlags.scaleShift;
        scrolling = x - posX > far || posX - x > far || y - posY > far || posY - y > far;
    }

    /**
     * Takes speed / 256 of the distance, so d 1000 at speed 64 gives 250. When that rounds to 0
     * the step is at least 256 units, or all of d if d is smaller.
     */
    private static int scrollStep(int d, int speed) {
        if (speed <= 0 || speed >= 256) {
            return d;
        }
        int s = (int) ((long) d * speed >> 8);
        if (s == 0 && d != 0) {
            s = d > 256 ? 256 : d < -256 ? -256 : d; // at least a pixel
        }
        return s;
    }

    // ---------------------------------------------------------------- paint

    // Draws the map, then every live actor back to front, then the foreground tiles over them.
    public static void renderEntities() {
        Graphics g = MathUtil.screen;
        int w = MathUtil.screenWidth;
        int h = MathUtil.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        Game.repaintRegion(0, 0, w - 1, h - 1, false);
        GameCanvas a;
        for (a = actorLists[LIST_LIVE]; a != null; a = a.next) {
            if (!a.hidden && a.kind != KIND_REMOVED && a.kind != KIND_MINIGAME) {
                a.paint(g);
            }
        }
        // With redrawAll the whole screen is repainted. Otherwise each visible actor gets a box
        // from 32 pixels either side and 96 pixels above its top to 8 pixels below its feet.
        if (redrawAll) {
            repaintRect[0] = 0;
            repaintRect[1] = 0;
            repaintRect[2] = w - 1;
            repaintRect[3] = h - 1;
            Game.repaintArea(repaintRect, true);
        } else {
            for (a = actorLists[LIST_LIVE]; a != null; a = a.next) {
                if (!a.hidden && a.sprite != null && a.kind != KIND_REMOVED) {
                    int top = a.screenY - (a.altitude >> GameFlags.scaleShift);
                    repaintRect[0] = a.screenX - 32;
                    repaintRect[1] = top - 96;
                    repaintRect[2] = a.screenX + 32;
                    repaintRect[3] = a.screenY + 8;
                    Game.repaintArea(repaintRect, false);
                }
            }
        }
        // The mini-game gauge is painted last, over the foreground.
        for (a = actorLists[LIST_LIVE]; a != null; a = a.next) {
            if (a.kind == KIND_MINIGAME) {
                a.paint(g);
            }
        }
    }

    private void paint(Graphics g) {
        if (kind == KIND_EFFECT) {
            EntityPool.renderEntity(g, stats);
            return;
        }
        // The gauge is a black frame with a yellow bar scaled to health out of 1000.
        if (kind == KIND_MINIGAME) {
            int w = MathUtil.screenWidth - 40;
            g.setColor(0);
            g.fillRect(20, MathUtil.screenHeight - 60, w, 14);
            g.setColor(0xffce23);
            g.fillRect(22, MathUtil.screenHeight - 58, (w - 4) * (health > 1000 ? 1000 : health) / 1000, 10);
            return;
        }
        if (sprite == null) {
            return;
        }
        // The shadow is drawn at the feet even in the blink phase when the sprite is skipped.
        if (showShadow && (kind == KIND_PLAYER || isEnemy(kind))) {
            g.setColor(0x202020);
            g.fillArc(screenX - 12, screenY - 3, 24, 6, 0, 360);
        }
        // blink while invulnerable
        if (invulnerable > 0 && (invulnerable / 100 & 1) != 0) {
            return;
        }
        sprite.x = screenX;
        sprite.y = screenY - (altitude >> GameFlags.scaleShift);
        sprite.draw();
    }

    // A small bar over the actor's head.
    public void drawHealthBar() {
        Graphics g = MathUtil.screen;
        int x = screenX - 16;
        int y = screenY - (altitude >> GameFlags.scaleShift) - 72;
        // Fills 30 pixels in proportion to health; 45 of 120 fills 11.
        int fill = maxHealth > 0 ? health * 30 / maxHealth : 0;
        g.setColor(0);
        g.fillRect(x, y, 32, 5);
        g.setColor(0xff7b21);
        g.fillRect(x + 1, y + 1, fill < 0 ? 0 : fill > 30 ? 30 : fill, 3);
    }

    // ---------------------------------------------------------------- queries

    // Boss kinds: layered health bar, off-screen arrow highlight, taken by cinematics.
    public static boolean isBossKind(int kind) {
        return kind == 18 || kind == 25 || kind == 27 || kind == 28 || kind == 30 || kind == 32 || kind == 33;
    }

    private static boolean isEnemy(int kind) {
        return kind == KIND_ENEMY || kind == KIND_DRONE || isBossKind(kind);
    }

    public static boolean isStandardLevel() {
        return !Game.isBonusLevel();
    }

    // r is {x, y, width, height}
    public static boolean pointInRect(int x, int y, int[] r) {
        // The right and bottom edges are excluded.
        return x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static InputStream openResource(Class c, String path) {
        return c.getResourceAsStream(path);
    }
}
