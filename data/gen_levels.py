#!/usr/bin/env python3
"""Writes the level data of the game into src/main/resources (Python 3, stdlib only).

Run from anywhere:  python3 data/gen_levels.py [resources folder]

What it writes (formats: as the parsing code reads them in Game.java,
EntityPool.java, GameCanvas.java, Sprite.java, Animation.java):

  /5/9          system params: type-16 loading-screen rows (one per level code) and the
                templates that waves and timed strikes copy
  /5/10         EntityPool's particle tables (0x16 stats rows, 0x17 extra rows)
  /7/0../7/10   level tilesets (sprites, frame k = tile k)
  /8/0../8/4    object sprites (enemies, strike, drone, crate, boss)
  /9/0../9/3    character sprites (player and three NPCs)
  /10../13      character module maps (8, 3, 6, 3 entries)
  /14../32      level packs of level codes 0..18: entry 0 layer header, 1 tiles, 2 tile flags,
                3 physics nibbles, 4 instance records, 5 cinematic script (the tutorial's
                shows a dialog line and a quick-time prompt once its enemies are beaten)

Everything else in the resources folder (/0../4, /6, /5 entries 0..8, icon.png, last.png)
belongs to another generator and is left alone. The art is blank placeholders: sprites have
modules of plausible sizes and no pixels.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'src', 'main', 'resources')

# ----------------------------------------------------------------------------------- tables
# Copies of Game's tables (Game.java static block) that the data must agree with.
STATE_CODES = [0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18]
LEVEL_SPRITE_IDS = [0, 3, 9, 2, -1, -1, 8, 10, 4, 10, 7, 0, 6, 3, 4, 5, 1, 1, 1]
LEVEL_TILE_BITS = [1, 3, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 0, 1, 1]
LEVEL_PACKS = ['/%d' % (14 + i) for i in range(19)]          # Game's levelPackPaths
MMAP_PACKS = ['/10', '/11', '/12', '/13']                     # Game's mmapPaths
MMAP_COUNTS = [8, 3, 6, 3]                                    # Game's mmapCounts

TUTORIAL = STATE_CODES[14]    # 16: "yes" to the new-game prompt 389 and Extras item 334
FIRST_LEVEL = STATE_CODES[12]  # 14: "no" to the new-game prompt
TIME_TRIAL = STATE_CODES[15]  # 17: Extras item 331, rated by time (command 114 replays it)
POINTS_TRIAL = STATE_CODES[16]  # 18: Extras item 332, rated by points

# What command 114 gets when a level's battle zone is cleared: (next level code, p1).
# p1 1 = stats screen (state 19) with the upgrade panel, then the next level (p1 -1 would skip
# the panel); next level 51 = game completed, back to the main menu; 50 = back to the main
# menu. In mission mode (level select) and for the tutorial started from Extras, Game's
# command 114 goes back to the menu whatever p0 is; on the time trial it always replays the
# level through the stats screen and the rating screen (state 22).
STORY = [TUTORIAL, FIRST_LEVEL, 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 15]
NEXT_LEVEL = {}
for _i in range(len(STORY) - 1):
    NEXT_LEVEL[STORY[_i]] = (STORY[_i + 1], 1)
NEXT_LEVEL[STORY[-1]] = (51, -1)
NEXT_LEVEL[TIME_TRIAL] = (TIME_TRIAL, -1)   # Game forces p1 1 and this level
NEXT_LEVEL[POINTS_TRIAL] = (50, -1)
# Level codes 4 and 5 have no tileset (levelSpriteIds -1) and no stateCodes entry: nothing
# reaches them. Their packs are still written so that /14../32 are complete.
NEXT_LEVEL[4] = (50, -1)
NEXT_LEVEL[5] = (50, -1)

# Sprite references (stats[0]): 0..43 = pack /8 entry, 100..103 = pack /9 entry.
OBJ_GRUNT, OBJ_STRIKE, OBJ_DRONE, OBJ_CRATE, OBJ_BOSS = 0, 1, 2, 3, 4
CHR_PLAYER, CHR_ALLY, CHR_GUIDE, CHR_CIVILIAN = 100, 101, 102, 103

# Template ids of /5/9 (1 is the strike that timed strikes drop; the others are wave enemies).
TPL_STRIKE, TPL_GRUNT, TPL_DRONE = 1, 3, 4

# Record kinds (GameCanvas)
K_NPC, K_PLAYER, K_ENEMY, K_STRIKE, K_ZONE, K_BOSS, K_DRONE = 1, 5, 6, 7, 10, 18, 31

TILE = 16
MAP_H = 20           # tiles; 320 px, the screen height
FLOOR_TOP = 13       # rows 13..19 (y 208..319) are the walkable floor


# ----------------------------------------------------------------------------------- helpers
def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def s16(v):
    return struct.pack('<h', v)


def write(pack, entry, data):
    folder = os.path.join(OUT, pack.strip('/'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, str(entry)), 'wb') as f:
        f.write(data)


def sprite(colours, modules, frames, anims):
    """Sprite entry, as Sprite.load reads it.
    colours: ARGB ints; modules: (type, w, h); frames: lists of (module, x, y);
    anims: lists of (frame, ms)."""
    b = bytearray(u16(len(colours)))
    for c in colours:
        b += struct.pack('<I', c & 0xFFFFFFFF)
    b += u16(len(modules))
    for t, w, h in modules:
        b += u16(t) + u16(w) + u16(h)
    b += u16(len(frames))
    for fr in frames:
        b += u16(len(fr))
        for m, x, y in fr:
            b += u16(m) + s16(x) + s16(y)
    b += u16(len(anims))
    for an in anims:
        b += u16(len(an))
        for f, ms in an:
            b += u16(f) + u16(ms)
    return bytes(b)


def record(kind, sid, x, y, values):
    """Word record, as GameCanvas.init reads it: kind, id, x, y, n, values."""
    words = [kind, sid & 0xFFFF, x, y, len(values)] + list(values)
    return b''.join(u16(w) for w in words)


def stats(**kw):
    """stats[] values by index name s0..s31, trailing zeros dropped."""
    vals = [0] * 32
    for k, v in kw.items():
        vals[int(k[1:])] = v & 0xFFFF
    n = 32
    while n > 0 and vals[n - 1] == 0:
        n -= 1
    return vals[:max(n, 1)]


# ----------------------------------------------------------------------------------- actors
ACTOR_FRAMES = 56      # frames 0..55: covers player frame 50 (HUD) and boss portrait 54
ACTOR_ANIMS = 34       # 0..13 actions x facing, 14..33 spare ids for scripts, 33 strike marker


def actor_sprite(w, h, colour):
    """A fighter or prop sprite of body size w x h, anchored at the feet (bottom centre)."""
    modules = [
        (0, w, h),                  # 0 body
        (0, w * 2 // 3, w * 2 // 3),  # 1 head
        (0, w, 8),                  # 2 arm / weapon
        (0, w // 2, h // 3),        # 3 leg
        (0, w + 8, 16),             # 4 hit flash
    ]
    head = w * 2 // 3
    frames = []
    for k in range(ACTOR_FRAMES):
        fr = [(0, -w // 2, -h), (1, -head // 2, -h - head + 4)]
        if k in (2, 4):              # walk: a leg forward
            fr.append((3, -w // 2, -h // 3))
        if k in (3, 5):
            fr.append((3, 0, -h // 3))
        if 8 <= k <= 10 or 16 <= k <= 18:   # attack / special: the arm out
            fr.append((2, 0, -h * 2 // 3))
        if k in (10, 18):
            fr.append((4, w // 2, -h * 2 // 3 - 4))
        frames.append(fr)
    base = [
        [(0, 200), (1, 200)],                          # idle (loop)
        [(2, 100), (3, 100), (4, 100), (5, 100)],      # walk (loop)
        [(6, 120), (7, 120)],                          # jump / in the air (loop)
        [(8, 100), (9, 100), (10, 100)],               # attack (once, 300 ms)
        [(11, 120), (12, 120)],                        # hurt (once, 240 ms)
        [(13, 300), (14, 300), (15, 400)],             # die (once, 1000 ms)
        [(16, 150), (17, 150), (18, 200)],             # special (once, 500 ms)
    ]
    anims = []
    for a in base:
        anims.append(a)          # facing left
        anims.append(list(a))    # facing right (same blank frames)
    for i in range(14, ACTOR_ANIMS):
        anims.append([(19 + i, 150), (19 + i + 1 if 19 + i + 1 < ACTOR_FRAMES else 0, 150)])
    return sprite([colour], modules, frames, anims)


def strike_sprite():
    modules = [(0, 24, 24), (0, 40, 12)]
    frames = [[(0, -12, -24)], [(1, -20, -6)]]
    frames += [[(0, -12, -24)] for _ in range(ACTOR_FRAMES - 2)]
    anims = [[(0, 100), (2, 100)]] * 14
    anims += [[(1, 100)] for _ in range(ACTOR_ANIMS - 14)]
    return sprite([0xFFFF8000], modules, frames, anims)


def crate_sprite():
    modules = [(0, 32, 32), (0, 32, 8)]
    frames = [[(0, -16, -32)], [(0, -16, -32), (1, -16, -40)]]
    anims = [[(0, 500)], [(1, 500)]]
    return sprite([0xFF806040], modules, frames, anims)


# ----------------------------------------------------------------------------------- tilesets
TILE_FLOOR, TILE_WALL, TILE_FLOOR2, TILE_POST, TILE_WALLTOP = 0, 1, 2, 3, 4
# Physics nibble per tile id: 8 passable, 2 dangerous, 1 foreground (painted over actors).
TILE_PHYSICS = {TILE_FLOOR: 8, TILE_WALL: 0, TILE_FLOOR2: 8, TILE_POST: 8 | 1, TILE_WALLTOP: 0}
TILE_COUNT = 5


def tileset(k):
    # 4 palettes: levelTileBits takes the values 0, 1 and 3, and the loader builds only that one.
    base = [0xFF404040, 0xFF305070, 0xFF507030, 0xFF703050]
    colours = [(c + 0x101010 * k) | 0xFF000000 for c in base]
    modules = [(0, TILE, TILE)] * TILE_COUNT
    frames = [[(m, 0, 0)] for m in range(TILE_COUNT)]
    return sprite(colours, modules, frames, [])


# ----------------------------------------------------------------------------------- levels
def level_layout(code):
    """Per-level variety: map width, enemies, an NPC, a wave on entry, a boss."""
    i = STATE_CODES.index(code) if code in STATE_CODES else code
    width = 30 + 2 * (i % 5)            # 30..38 tiles (480..608 px)
    enemies = 2 + (i % 2)
    wave = (TPL_GRUNT, 2, 2) if i % 3 == 1 else (TPL_DRONE, 1, 1) if i % 3 == 2 else (0, 0, 0)
    npc = {FIRST_LEVEL: CHR_ALLY, TUTORIAL: CHR_GUIDE, 0: CHR_CIVILIAN, 3: CHR_ALLY,
           8: CHR_CIVILIAN, 13: CHR_GUIDE}.get(code)
    boss = code in (12, 15)
    if code in (TUTORIAL, TIME_TRIAL):
        wave = (0, 0, 0)                # the tutorial and the time trial: just two enemies
        enemies = 2
    return width, enemies, wave, npc, boss


def layers(width):
    tiles = bytearray()
    flags = bytearray()
    for row in range(MAP_H):
        for col in range(width):
            if row < FLOOR_TOP - 1:
                t, f = TILE_WALL, 0
            elif row == FLOOR_TOP - 1:
                t, f = TILE_WALLTOP, 0
            elif row == FLOOR_TOP and col % 8 == 5:
                t, f = TILE_POST, 0          # posts along the back of the floor, painted over actors
            else:
                t = TILE_FLOOR2 if (row + col) % 3 == 0 else TILE_FLOOR
                f = 1 if (t == TILE_FLOOR2 and col % 2) else 0   # some mirrored tiles
            tiles.append(t)
            flags.append(f)
    header = u16(width) + u16(MAP_H)
    phys = bytearray()
    for k in range(0, TILE_COUNT, 2):
        hi = TILE_PHYSICS[k]
        lo = TILE_PHYSICS.get(k + 1, 0)
        phys.append(hi << 4 | lo)
    return header, bytes(tiles), bytes(flags), bytes(phys)


def instances(code, width):
    w_px = width * TILE
    _, enemies, wave, npc, boss = level_layout(code)
    recs = []
    # the player, id 1, facing right
    recs.append(record(K_PLAYER, 1, 40, 256, stats(s0=CHR_PLAYER, s6=1)))
    # enemies, ids 10..: two on the first screen, a third one further right (enemies come for
    # the player once they are on screen, so the player walks right and the camera follows)
    for e in range(enemies):
        x = 150 + 30 * e if e < 2 else 340
        y = 232 + (e * 23) % 64
        if e == 2:
            recs.append(record(K_DRONE, 10 + e, x, y,
                               stats(s0=OBJ_DRONE, s1=20, s3=60, s4=4, s5=15)))
        else:
            recs.append(record(K_ENEMY, 10 + e, x, y,
                               stats(s0=OBJ_GRUNT, s1=30, s2=e % 2, s3=50, s4=5, s5=10)))
    if boss:
        recs.append(record(K_BOSS, 30, w_px - 140, 262,
                           stats(s0=OBJ_BOSS, s1=80, s3=45, s4=8, s5=100, s8=2)))
    if npc is not None:
        recs.append(record(K_NPC, 40, 90, 222, stats(s0=npc, s6=1)))
    # a crate prop near the right edge
    recs.append(record(2, 41, w_px - 48, 230, stats(s0=OBJ_CRATE)))
    # one battle zone over the whole map: the player starts in it; when its enemies are beaten
    # it starts cinematic 1 (form 0), whose command 114 ends the level. On the tutorial it starts
    # cinematic 2 instead, in the background (form 1): the player goes on playing around its
    # dialog line and quick-time prompt, and it starts cinematic 1 at its end.
    tutorial = code == TUTORIAL
    recs.append(record(K_ZONE, 20, 0, 0,
                       stats(s0=2 if tutorial else 1, s1=1 if tutorial else 0, s2=w_px,
                             s3=MAP_H * TILE, s4=wave[0], s5=wave[1], s6=wave[2])))
    return b''.join(recs)


def cinematics(code):
    """Cinematic script (as Game.loadCinematics / updateTrack read it).
    Cinematic 1 has one command track (type 0): nothing at step 0, then at step 8 (about half a
    second later) command 114 (op 39: runCommand(114, next level, p1)). The tutorial also has
    cinematic 2: dialog line 407 at step 0 (op 60: command 111, which waits for fire), a
    quick-time prompt on key 5 at step 1 (command 127), its end at step 90, about six seconds
    later (command 128, which starts no cinematic for either outcome: -1), and at step 105
    command 100 starts cinematic 1. Cinematic 2 is the second track: a background track in the
    range of the last foreground cinematic would not be advanced."""
    nxt, p1 = NEXT_LEVEL[code]
    tutorial = code == TUTORIAL
    b = bytearray()
    b.append(2 if tutorial else 1)  # cinematic count
    b += u16(1) + bytes([1])       # id 1, 1 track
    if tutorial:
        b += u16(2) + bytes([1])   # id 2, 1 track
    b += bytes([0, 0])             # track type 0 (commands only), flags 0
    b += u16(2)                    # 2 keyframes
    b += u16(0) + bytes([0])       # tag 0: no command
    b += u16(8) + bytes([1])       # tag 8: one command
    b += bytes([39]) + s16(114) + s16(nxt) + s16(p1)
    if tutorial:
        b += bytes([0, 0]) + u16(4)
        b += u16(0) + bytes([1, 60]) + s16(0) + s16(0) + s16(0)
        b += u16(1) + bytes([1, 39]) + s16(127) + s16(5) + s16(0)
        b += u16(90) + bytes([1, 39]) + s16(128) + s16(-1) + s16(-1)
        b += u16(105) + bytes([1, 39]) + s16(100) + s16(0) + s16(1)
    return bytes(b)


# ----------------------------------------------------------------------------------- /5/9, /5/10
def system_params():
    recs = []
    # type 16: loading screen of each level code (word 5 = row = level code, word 6 = the
    # animation of fonts[7] = /5/3 that the level's loading screen plays once: animation k for
    # level k; columns 1..8 are not read). levelParams (type 17) is never read: no rows.
    for code in range(19):
        recs.append(record(16, 0, 0, 0, [code, code, 0, 0, 0, 0, 0, 0, 0, 0]))
    # templates (list 5): copied by waves (command 138, zones, kind-8 spawners) and strikes
    recs.append(record(K_STRIKE, TPL_STRIKE, 0, 0, stats(s0=OBJ_STRIKE, s4=12)))
    recs.append(record(K_ENEMY, TPL_GRUNT, 0, 0, stats(s0=OBJ_GRUNT, s1=20, s3=60, s4=5, s5=15)))
    recs.append(record(K_DRONE, TPL_DRONE, 0, 0, stats(s0=OBJ_DRONE, s1=15, s3=70, s4=4, s5=20)))
    return b''.join(recs)


def particle_tables():
    """EntityPool.loadTables: 0x16 n=10 stats row, 0x17 n=6 extra row, three templates
    (spawnEntity always uses template 2)."""
    rows = [
        # angle, spread, gravity, drag, speed, -, per burst, period ms, per emitter, life ms
        ([270, 60, 60, 20, 30, 0, 3, 100, 3, 300], [0, 0, 400, 25, 0, 0]),
        ([270, 90, 80, 20, 40, 0, 2, 150, 2, 300], [0, 0, 350, 20, 0, 0]),
        ([270, 120, 60, 30, 35, 0, 3, 80, 3, 240], [0, 0, 400, 25, 0, 0]),   # hit sparks
    ]
    b = bytearray()
    for st, ex in rows:
        b += bytes([0x16, len(st)]) + b''.join(s16(v) for v in st)
        b += bytes([0x17, len(ex)]) + b''.join(s16(v) for v in ex)
    return bytes(b)


# ----------------------------------------------------------------------------------- main
def main():
    write('/5', 9, system_params())
    write('/5', 10, particle_tables())

    for k in sorted(set(i for i in LEVEL_SPRITE_IDS if i >= 0)):
        write('/7', k, tileset(k))

    write('/8', OBJ_GRUNT, actor_sprite(24, 52, 0xFFC04040))
    write('/8', OBJ_STRIKE, strike_sprite())
    write('/8', OBJ_DRONE, actor_sprite(20, 40, 0xFF40C040))
    write('/8', OBJ_CRATE, crate_sprite())
    write('/8', OBJ_BOSS, actor_sprite(40, 72, 0xFF8040C0))

    char_sizes = [(24, 56), (24, 54), (22, 50), (22, 48)]
    for c, (w, h) in enumerate(char_sizes):
        write('/9', c, actor_sprite(w, h, 0xFF4080FF))

    # module maps: never drawn with; one byte per module of the character's sprite (identity)
    for c, pack in enumerate(MMAP_PACKS):
        for e in range(MMAP_COUNTS[c]):
            write(pack, e, bytes(range(5)))

    for code in range(19):
        width = level_layout(code)[0]
        header, tiles, flags, phys = layers(width)
        pack = LEVEL_PACKS[code]
        write(pack, 0, header)
        write(pack, 1, tiles)
        write(pack, 2, flags)
        write(pack, 3, phys)
        write(pack, 4, instances(code, width))
        write(pack, 5, cinematics(code))


if __name__ == '__main__':
    main()
