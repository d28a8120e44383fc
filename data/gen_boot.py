#!/usr/bin/env python3
"""Writes the data of the start, the title and the menus into src/main/resources.

Packs /0 (texts), /2 (font), /3 (sounds), /4 (splash sprite), /5 entries 0..7 (UI sprites),
/6 (title image), and /icon.png, /last.png, /sound.mid, in the formats that MathUtil, Sprite
and Animation read. Art and sound are blank placeholders. Run: python3 data/gen_boot.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    full = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- sprites

def sprite(modules, frames, anims, colors=(0xFFFFFFFF,)):
    """modules: [(w, h)]; frames: [[(module, x, y)]]; anims: [[(frame, ms)]]."""
    out = struct.pack("<H", len(colors))
    for c in colors:
        out += struct.pack("<I", c)
    out += struct.pack("<H", len(modules))
    for w, h in modules:
        out += struct.pack("<HHH", 0, w, h)
    out += struct.pack("<H", len(frames))
    for fr in frames:
        out += struct.pack("<H", len(fr))
        for m, x, y in fr:
            out += struct.pack("<Hhh", m, x, y)
    out += struct.pack("<H", len(anims))
    for an in anims:
        out += struct.pack("<H", len(an))
        for f, ms in an:
            out += struct.pack("<HH", f, ms)
    return out


def centred(modules, m):
    w, h = modules[m]
    return [(m, -(w // 2), -(h // 2))]


def frames_of(modules, count, special, default=0):
    """count frames, each one module centred on the anchor; special: {frame: module}."""
    return [centred(modules, special.get(f, default)) for f in range(count)]


# UI sprite (fonts[5], /5/1): panels, prompt box, bubble tail, combo digits, markers.
UI_MODULES = [(16, 16), (200, 260), (200, 120), (14, 20), (8, 18), (24, 16), (180, 60)]
UI_SPECIAL = {0: 5, 1: 1, 2: 1, 3: 1, 4: 1, 5: 1, 6: 2, 7: 2, 8: 2, 9: 6, 10: 6, 11: 6,
              13: 1, 72: 4, 122: 1}
for _f in range(17, 57):
    UI_SPECIAL[_f] = 3
UI_FRAMES = frames_of(UI_MODULES, 134, UI_SPECIAL)
UI_FRAMES[0] = [(5, 0, 0)]        # bubble tail: top-left at the anchor
UI_FRAMES[72] = [(4, 0, 0)]       # highlight bar cap: top-left at the anchor
OPEN = [(1, 100), (2, 100), (3, 100)]
LOOP = [(3, 200)]
CLOSE = [(2, 100), (1, 100)]
BOX_OPEN = [(6, 100), (7, 100), (8, 100)]
BOX_LOOP = [(8, 200)]
BOX_CLOSE = [(7, 100), (6, 100)]
UI_ANIMS = [
    [(61, 200)],                  # 0 spare
    [(61, 200)],                  # 1 spare
    BOX_OPEN, BOX_LOOP, BOX_CLOSE,  # 2-4 prompt open / loop / close
    BOX_OPEN, BOX_LOOP, BOX_CLOSE,  # 5-7 message open / loop / close
    OPEN, LOOP, CLOSE,            # 8-10 main menu panel
    [(61, 200), (59, 200)],       # 11 corner marker (loop)
    [(9, 100), (10, 100)],        # 12 cinematic text box open
    [(11, 200)],                  # 13 its loop
    [(10, 100), (9, 100)],        # 14 its close
    [(66, 200), (67, 200)],       # 15 selection icon (loop)
    [(61, 200)],                  # 16 spare
    OPEN, LOOP, CLOSE,            # 17-19 in-game panel
    [(127, 200), (128, 200)],     # 20 badge (loop)
    OPEN, LOOP, CLOSE,            # 21-23 level select panel
    OPEN, LOOP, CLOSE,            # 24-26 achievements panel
    OPEN, LOOP, CLOSE,            # 27-29 comics panel
]

# Banner sprite (fonts[4], /5/0): animation 29 is the level banner.
BANNER_MODULES = [(160, 32)]
BANNER = sprite(BANNER_MODULES, frames_of(BANNER_MODULES, 3, {}),
                [[(0, 150), (1, 150), (2, 150)] for _ in range(30)])

# Portrait (fonts[6], /5/2): frame 0.
PORTRAIT_MODULES = [(96, 128)]
PORTRAIT = sprite(PORTRAIT_MODULES, [[(0, -48, -128)]], [[(0, 200)]])

# Loading animations (fonts[7], /5/3): the loading-screen ids of /5/9 (level intros).
LOADING_MODULES = [(64, 64)]
LOADING = sprite(LOADING_MODULES, frames_of(LOADING_MODULES, 4, {}),
                 [[(0, 150), (1, 150), (2, 150), (3, 150)] for _ in range(20)])

# Particles (fonts[8] /5/4, fonts[9] /5/5): 16 animations of 4 frames each.
PARTICLE_MODULES = [(8, 8), (12, 12), (16, 16), (24, 24)]
PARTICLE_FRAMES = [centred(PARTICLE_MODULES, f) for f in range(4)]
PARTICLE_ANIMS = [[(f, 80) for f in range(4)] for _ in range(16)]
PARTICLES_A = sprite(PARTICLE_MODULES, PARTICLE_FRAMES, PARTICLE_ANIMS,
                     colors=(0xFFFFFFFF, 0xFFFFC040))
PARTICLES_B = sprite(PARTICLE_MODULES, PARTICLE_FRAMES, PARTICLE_ANIMS)

# Effects (fonts[10], /5/6): frames 0..97 (89-97 target pointers); animations 0-9 and 21-30
# (script effects), 32-41 (quick-time key prompts), 44 (level-select arrows).
EFFECT_MODULES = [(32, 32), (16, 16), (200, 24)]
EFFECT_FRAMES = frames_of(EFFECT_MODULES, 98, dict([(f, 1) for f in range(89, 98)] + [(88, 2)]))
EFFECT_ANIMS = [[(2 * (a % 40), 150), (2 * (a % 40) + 1, 150)] for a in range(44)]
EFFECT_ANIMS.append([(88, 300), (87, 300)])  # 44 level-select arrows

# HUD icons (fonts[11], /5/7): frames 0..31 (6 star, 31 empty star, 14, 0, 10, 22, 25 icons).
ICON_MODULES = [(16, 16), (24, 24)]
ICONS = sprite(ICON_MODULES, frames_of(ICON_MODULES, 32, {6: 1, 31: 1, 14: 1}), [[(0, 200)]])

# Splash (/4/2): frame 0 logo, frames 1-4 the intro (animation 0), frame 14 the music prompt.
SPLASH_MODULES = [(160, 60), (240, 200), (200, 40)]
SPLASH = sprite(SPLASH_MODULES, frames_of(SPLASH_MODULES, 15, {0: 0, 14: 2}, default=1),
                [[(1, 150), (2, 150), (3, 150), (4, 150)]])

# Font (/2/2): palette 0 normal text (white), palette 1 grey; no modules, frames or anims.
FONT = sprite([], [], [], colors=(0xFFFFFFFF, 0xFF808080))


# ---------------------------------------------------------------- texts

# Level names (text 130 + code) and descriptions (274 + code on the level intro, 305 + code in
# the level select), for level codes 0..18. Codes 4 and 5 are in no list the menus reach.
LEVELS = {
    0: ("Harbor", None), 1: ("Market", None), 2: ("Docks", None), 3: ("Old Town", None),
    4: ("Spare Stage A", None), 5: ("Spare Stage B", None), 6: ("Rooftops", None),
    7: ("Subway", None), 8: ("Factory", None), 9: ("Bridge", None), 10: ("Warehouse", None),
    11: ("Arena", None), 12: ("Highway", None), 13: ("Tower", None), 14: ("Back Alley", None),
    15: ("Final Showdown", "Beat the last boss to finish the game."),
    16: ("Training", "Learn the moves: walk, punch and jump."),
    17: ("Time Trial", "Clear the stage as fast as you can."),
    18: ("Score Attack", "Score as many points as you can."),
}
LEVEL_NAMES = dict((code, name) for code, (name, _) in LEVELS.items())

HELP = [
    ("Moving", "Use the arrows or 2, 4, 6 and 8 to walk."),
    ("Attack", "Press 5 or fire to punch. Keep pressing for a combo."),
    ("Jump", "Press 1, 3 or 0 to jump."),
    ("Special", "Press 7 or 9 for a special move. It uses one bar of power."),
    ("Combos", "Hit enemies without a break to raise the combo counter."),
    ("Health", "The bar at the top shows your health."),
    ("Lives", "When your health runs out you lose a life."),
    ("Battle zones", "The screen stops until every enemy in the zone is down."),
    ("Pointer", "An arrow at the edge points to the nearest enemy."),
    ("Stars", "Finish a challenge fast to earn stars."),
    ("Items", "Pick up items to heal and to score."),
    ("Power", "The power meter fills as you fight."),
    ("Stats", "Spend points between stages on power, speed and defense."),
    ("Pause", "Press the left soft key to pause the game."),
]

ACHIEVEMENTS = [  # in achievementNameIds order: name id, detail id
    (184, "Brawler", 185, "Defeat 100 enemies."),
    (186, "Fighter", 187, "Defeat 200 enemies."),
    (188, "Combo 25", 189, "Reach a combo of 25 hits."),
    (190, "Combo 50", 191, "Reach a combo of 50 hits."),
    (192, "Collector", 193, "Find 15 comics."),
    (194, "Bare Hands", 195, "Finish a stage with no stat points spent."),
    (196, "Full Power", 197, "Raise power to the top."),
    (198, "Full Speed", 199, "Raise speed to the top."),
    (200, "Full Defense", 201, "Raise defense to the top."),
    (204, "First Move", 205, "Use your first special move."),
    (206, "Stage Goal", 207, "Defeat enough enemies in one stage."),
    (210, "New Look", 211, "Unlock the alternate look."),
    (212, "Scorer", 213, "Score 100 points."),
    (214, "High Scorer", 215, "Score 200 points."),
]

ENEMIES = ["Thug", "Brawler", "Bruiser", "Knife Man", "Biker", "Guard", "Boxer", "Runner",
           "Heavy"]


def texts():
    t = {
        0: "Select", 1: "OK", 2: "Back", 5: "Skip", 6: "Yes", 7: "No", 9: "Next",
        14: "Sound", 19: "On", 20: "Off", 21: "Appearance",
        22: "Loading", 24: "Press 5", 25: "Exit the game?", 26: "CONTINUE?",
        28: "Thanks for playing!", 29: "to continue",
        30: "Yes: try again with full lives", 31: "Main Menu",
        33: "New Game", 34: "More Games", 38: "Options", 39: "Help", 41: "Credits",
        43: "Exit", 44: "Training", 45: "Level Select", 46: "Achievements", 47: "Comics",
        48: "Press 5 to start", 52: "Power", 53: "Speed", 54: "Defense",
        66: "Reset Progress", 69: "Reset all progress?", 70: "Progress reset.",
        71: "Start a new game? Saved progress will be lost.",
        72: "All levels unlocked!", 73: "Cheat on!", 74: "All comics unlocked!",
        75: "Paused", 77: "Continue", 78: "Resume",
        80: "Quit to the main menu?",
        122: "Version %s0\\n\\nGame design\\nThe team\\n\\nProgramming\\nThe team\\n\\n"
             "Art\\nThe team\\n\\nSound\\nThe team\\n\\n%s1",
        125: "Good!", 126: "Great!", 127: "Super!", 128: "Awesome!", 129: "Unstoppable!",
        183: "Achievement unlocked!", 216: "Bonus unlocked!", 217: "Bonus",
        300: "Stage clear!", 301: "Boss defeated!", 302: "Game over",
        303: "Level up!", 304: "Damage bonus x",
        331: "Time Trial", 332: "Score Attack", 333: "Extras", 334: "Training",
        335: "Best points:", 336: "Points:", 337: "Best time:", 338: "Time:",
        339: "You were defeated.", 340: "HP", 341: "Tries",
        342: "Rank: none", 343: "Rank: 1 star", 344: "Rank: 2 stars", 345: "Rank: 3 stars",
        346: "Rank: 4 stars", 347: "Rank: 5 stars",
        348: "Power: how hard your blows hit.",
        349: "Speed: how fast you walk and strike.",
        350: "Defense: how much a hit hurts you.",
        351: "Records",
        385: "Time Trial unlocked!", 386: "Score Attack unlocked!",
        387: "Bonus unlocked!", 388: "Extra unlocked!",
        389: "Play the training stage first?",
        390: "Appearance", 391: "Choose a look:", 392: "Classic", 393: "Alternate",
        394: "Practise the moves.", 395: "See your achievements.",
        396: "Read the comics you found.", 397: "Clear the stage as fast as you can.",
        398: "Score as many points as you can.", 399: "Your best time and points.",
        400: "Locked: defeat 200 enemies.", 401: "Locked: score 200 points.",
        402: "Locked: unlock Time Trial or Score Attack.",
        403: "Combo", 404: "Keep moving!", 405: "Training complete!",
    }
    for code, (name, about) in LEVELS.items():
        t[130 + code] = name
        t[274 + code] = about or "Beat every enemy in each battle zone."
        t[305 + code] = about or "Beat every enemy in each battle zone."
    for i in range(27):
        t[156 + i] = ENEMIES[i % len(ENEMIES)] + ("" if i < len(ENEMIES) else " %d" % (i // len(ENEMIES) + 1))
    t[165] = "Warlord"
    t[166] = "Drone"
    t.update({176: "Iron Fist", 177: "Twin Blades", 178: "Storm Caller", 179: "Big Boss",
              180: "Shadow", 181: "Final Boss"})
    for name_id, name, detail_id, detail in ACHIEVEMENTS:
        t[name_id] = name
        t[detail_id] = detail
    for i in range(28):
        t[218 + i] = "Comic %d" % (i + 1)
        t[246 + i] = "Page %d of the story." % (i + 1)
    for i, (title, body) in enumerate(HELP):
        t[355 + 2 * i] = title
        t[356 + 2 * i] = body
    # Dialog lines (ids 407 + n) that the level scripts show; the level tables can replace them.
    for n in range(100):
        t[407 + n] = "Dialog line %d." % n
    return t


def table(t, last=None):
    if last is None:
        last = max(t)
    return ("\n".join(t.get(i, "") for i in range(last + 1)) + "\n").encode("utf-8")


def level_table(code):
    """Level table 2 + code: only its own dialog lines 407..416; other lines empty."""
    name = LEVEL_NAMES[code]
    t = dict((407 + n, "%s, line %d." % (name, n + 1)) for n in range(10))
    return table(t)


def char_table(t):
    chars = set(chr(c) for c in range(0x21, 0x7F))
    for s in t.values():
        for c in s.replace("\\n", ""):
            if c not in " \n":
                chars.add(c)
    chars.update(c.upper() for c in list(chars))
    return b"".join(struct.pack("<H", ord(c)) for c in sorted(chars))


# ---------------------------------------------------------------- images and sound

def png(w, h, rgb):
    row = b"\x00" + bytes(rgb) * w
    raw = row * h

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def wav(samples=800, rate=8000):
    data = b"\x80" * samples
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


def main():
    t = texts()
    common = table(t)
    write("0/0", common)
    write("0/1", common)
    for code in LEVEL_NAMES:
        write("0/%d" % (2 + code), level_table(code))
    write("2/0", char_table(t))
    write("2/2", FONT)
    for i in range(15):
        write("3/%d" % i, wav())
    write("4/2", SPLASH)
    write("5/0", BANNER)
    write("5/1", sprite(UI_MODULES, UI_FRAMES, UI_ANIMS))
    write("5/2", PORTRAIT)
    write("5/3", LOADING)
    write("5/4", PARTICLES_A)
    write("5/5", PARTICLES_B)
    write("5/6", sprite(EFFECT_MODULES, EFFECT_FRAMES, EFFECT_ANIMS))
    write("5/7", ICONS)
    write("6/0", png(240, 320, (16, 20, 40)))
    write("icon.png", png(16, 16, (40, 60, 120)))
    write("last.png", png(160, 80, (40, 40, 48)))
    # the splash's music: a MIDI file with one empty track
    write("sound.mid", bytes.fromhex("4D546864000000060000000100604D54726B0000000400FF2F00"))


if __name__ == "__main__":
    main()
