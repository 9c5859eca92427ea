#!/usr/bin/env python3
"""The 26 stages: maps /res/data/newbig<n>.bin and the per-stage tables in /res/SpData.

Python 3 stdlib only. gen.py (the other resources) calls write(outdir) with outdir = the /res
folder; run alone, `python3 tools/resgen/stages.py [outdir]` writes the same files.

Every stage is described by one small dict in STAGES (section 4): the terrain in map cells
(16 px), and the things that stand in it. The writers (section 5) turn those into the two file
formats, and check() (section 6) walks each map with the player's jump limits to make sure the
spawn stands on floor and that the exit and every star, enemy, box and switch can be reached.

Where each kind of thing stands (besides the few enemies and stars every ordinary stage has):
    tutorial jump, box + plate, double jump, 4 gold stars   stage 0 (at GameCanvas.hintAreas)
    enemy variants 0-5                                     all ordinary stages (mixed)
    shielded guard (variant 2, width 1)                    2, 6, 23, 24
    mode-3 creature (creatureData)                         14
    guardians (enemyData of the boss arenas)               3, 25
    boxes + floor plates (camera events 1, 3, 5, 6)        0, 9, 19, 22
    attack switch -> platform (group 1, event 2)           5 (starts a stopped lift)
    attack switch -> conveyor (group 2, event 4 / none)    10, 14
    doors (trapData pairs)                                 6, 16 (into a closed room)
    kind-1 gate (hazardData) + kind-2 press (spikeData)    12
    fire strips (itemData)                                 2, 8, 20, 24
    waypoint platforms / lifts                             2, 5, 19, 24
    crumbling platforms, swinging blade                    9; 16
    conveyors (movingPlatformData + mapItem)               10, 14
    slopes (mapFlags)                                      4, 12, 19
    decorations (decorData)                                most ordinary stages
    kind-7 auto-save markers, traps of stageObjects        from the code's own tables

Map cells (GameCanvas.drawMapLayer / tileAt):
    cell value c (1-based) -> pair c of cellAttrs = (tile id, attribute)
    tile id t -> tileset cell tileImageIds[t] (t < 0: mirrored)
Attributes used: 1 air, -2 solid (floor, wall, ceiling), 5 one-way platform (can be jumped through
from below and dropped through with DOWN). Slopes are not tiles: they are the packed mapFlags
entries, and their cells are air drawn with a slope picture.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources', 'res')
sys.path.insert(0, HERE)
import fmt  # noqa: E402


# =============================================================================================
# 1. Tables from the code this data has to agree with (copied, the code is the source)
# =============================================================================================
# GameLoader.stageInfo: {map file, chapter, rows, cols}
STAGE_INFO = [
    (0, 0, 22, 90), (1, 0, 60, 15), (2, 0, 20, 92), (3, 0, 20, 15), (4, 1, 21, 84),
    (5, 1, 21, 80), (6, 1, 21, 88), (7, 1, 20, 18), (8, 2, 21, 90), (9, 2, 20, 85),
    (10, 2, 20, 80), (11, 2, 20, 16), (12, 3, 21, 80), (13, 3, 76, 22), (14, 3, 21, 80),
    (15, 3, 62, 16), (16, 3, 21, 80), (17, 3, 20, 21), (18, 4, 21, 80), (19, 4, 21, 80),
    (20, 4, 21, 80), (21, 4, 20, 21), (22, 0, 22, 90), (23, 0, 60, 15), (24, 0, 20, 92),
    (25, 0, 20, 15)]
# GameCanvas.arrowPositions (the blinking exit arrow; empty on boss stages)
ARROWS = [(1369, 49), (134, 56), (1408, 105), None, (1265, 37), (29, 54), (25, 187), None,
          (1369, 14), (1295, 186), (1211, 98), None, (1237, 274), (25, 1092), (28, 228),
          (205, 898), (1204, 104), None, (1220, 226), (1216, 242), (1203, 48), None,
          (1369, 49), (134, 56), (1408, 105), None]
# GameLoader.stageStartPoints: the chapter starts (also the kind-7 auto-save markers)
START_POINTS = {0: (96, 304), 4: (80, 272), 8: (96, 208), 12: (96, 304), 18: (80, 304),
                22: (96, 304)}
BOSS_STAGES = (3, 7, 11, 17, 21, 25)
# Ordinary stages lead on to the next one; boss stages lead on by script after the boss.
NEXT = {s: s + 1 for s in range(25) if s not in BOSS_STAGES}

# =============================================================================================
# 2. Tiles
# =============================================================================================
AIR, SOLID, PLAT, SLOPE_EDGE, SLOPE_EDGE_M, SLOPE_FILL = 1, 2, 3, 4, 5, 6   # cell values
# cellAttrs pairs 1..6: (tile id, attribute)
CELL_ATTRS = [(0, 1), (1, -2), (2, 5), (3, 1), (-3, 1), (4, 1)]
# tileImageIds: tile id t -> tileset cell (1-based); ids 1..4 use cells 1..4 (solid, plank,
# "/" slope edge, slope fill). Length 5, so no tile id is a layered one.
TILE_IMAGE_IDS = [0, 1, 2, 3, 4]
ATTR = {v: a for v, (t, a) in enumerate(CELL_ATTRS, 1)}

# =============================================================================================
# 3. Object rows (section numbers are the SpData sections, names the GameLoader fields)
# =============================================================================================
T = 16                                  # cell size


def px(col):
    """x of the middle of a cell column."""
    return col * T + T // 2


def py(row):
    """y of the top of a cell row: where feet stand on that row."""
    return row * T


# Regular enemies (BossEnemy mode 2): enemyData row {x, y, hp, width (shield), formation,
# subState, dropTable row, spriteKind, variant}. subState = variant (enemyDemo row, gen.py),
# spriteKind = 3 + variant, formation = BossEnemy.hitBoxTable row that starts the near-player
# track (3 = none).
# Variants (column 8): 0 walking shooter (fires every 3rd attack), 1 melee walker, 2 guard that
# shoots every attack (width 1 = shield: hits do not make it flinch), 3 flyer (homes in at the end
# of each attack, passes walls), 4 shooter (every 12th attack), 5 patrolling shooter (every 12th).
FORMATION = {0: 1, 1: 0, 2: 2, 3: 4, 4: 5, 5: 1}


def enemy(col, row, variant, span=3, hp=6, shield=0, drop=0, kind=None, fly=None):
    """An enemy standing on row `row` at column `col` (flyers: `fly` = y in pixels). Its patrol
    (suitPatterns row, track 3) walks `span` cells either way, so that run must be flat floor.
    Steps: {3, x} walk to x, {1} attack animation (shooters fire at its end), {8, t} wait,
    {101, f} face. Variant 4 gets no jump step {5}: its jump has no gravity and no end
    (BossEnemy.update ends action 5 only for other variants), so it would rise forever."""
    x = px(col)
    y = py(row) if fly is None else fly
    d = span * T
    pattern = {
        0: [[3, x - d], [1], [3, x + d], [1]],
        1: [[3, x - d], [8, 12], [3, x + d], [8, 12]],
        2: [[1], [8, 20], [101, 0], [1], [8, 20], [101, 1]],
        3: [[8, 20], [1]],
        4: [[8, 15], [1], [101, 0], [8, 20], [1], [101, 1]],   # no {5}, see above
        5: [[3, x - d], [1], [3, x + d], [1]],
    }[variant]
    return dict(row=[x, y, hp, shield, FORMATION[variant], variant, drop,
                     3 + variant if kind is None else kind, variant],
                pattern=pattern, col=col, srow=row, span=span if variant in (0, 1, 5) else 0,
                flying=fly is not None)


def stars(col, row, n=1, step=2, gold=False):
    """n stars over row `row` from column `col`, `step` cells apart. switchData {x, y, variant}:
    variant 0 gold (26x27), 1 red (16x17); both boxes are bottom-centred on x, y."""
    lift = 10 if gold else 6
    return [[px(col + i * step), py(row) - lift, 0 if gold else 1] for i in range(n)]


def gold(col, row):
    return stars(col, row, 1, gold=True)


def box(col, row):
    """npcData {x, y, animSet}: a 32x32 pushable box on cols col, col+1 (x = centre, y = feet)."""
    return [col * T + T, py(row), 0]


def plate(col, row, event):
    """propData {x, y, tileX, tileY, switchId}: a 32x25 floor plate on cols col, col+1; a box on
    it fires camera event `event` (OtherData cameraEvents row event-1)."""
    return [col * T + T, py(row), 0, 0, event]


def switch(col, row, group, index, event=-1):
    """mapDecor {x, y, group, index, switchId}: an attack switch; hitting it calls
    GameCanvas.toggleObject(group, index) (1 platformData row: start/stop, 2 movingPlatformData
    row: reverse the conveyor) and fires camera event `event` (-1 none)."""
    return [px(col), py(row), group, index, event]


def door_pair(a, b):
    """Two trapData doors {x, y, w, h, facing, spawnX, spawnY} (x, y top-left, 32x48) standing on
    cells a = (col, row) and b; UP at one moves the player to the other."""
    (ca, ra), (cb, rb) = a, b
    return [[ca * T, py(ra) - 48, 32, 48, 1 if cb * T > ca * T else 0, cb * T + T, py(rb)],
            [cb * T, py(rb) - 48, 32, 48, 1 if ca * T > cb * T else 0, ca * T + T, py(ra)]]


def lift(x, y0, y1, speed=2, stopped=0, anim=0):
    """platformData waypoint platform (subtype 3) {animSet, 3, variant, x, y, step, stopped, 0,
    waypoints...}: a 48x16 platform, top at y, going y0 -> y1 -> y0 at x (or x0 -> x1 when
    given as tuples)."""
    if isinstance(x, tuple):
        (xa, xb), ya, yb = x, y0, y0
    else:
        xa = xb = x
        ya, yb = y0, y1
    return [anim, 3, 0, xa, ya, speed, stopped, 0, xa, ya, xb, yb]


def blade(x, y, size=64):
    """platformData ellipse (subtype 2) with animSet 2: a swinging blade that hurts on touch."""
    return [2, 2, 0, x, y, 0, 0, 0, size, size]


def crumble(col, row):
    """platformData subtype 11, animSet 1: a platform that blinks away when stood on and comes
    back 10 ticks later. Top at row `row`, centred on cols col, col+1, col+2."""
    return [1, 11, 0, col * T + 24, py(row), 0, 0, 0]


def conveyor(c0, c1, row, direction, speed=2):
    """movingPlatformData {x, y, w, h-1, direction, speed, piece types...} + its mapItem row (the
    16x16 pieces' positions). It lies on the floor top of row `row` from column c0 to c1;
    direction 0 pushes a rider left, 1 right."""
    n = c1 - c0 + 1
    types = [20] + [1] * (n - 2) + [10]
    mover = [c0 * T, py(row), n * T, 7, direction, speed] + types
    points = []
    for i in range(n):
        points += [(c0 + i) * T, py(row)]
    return mover, points


def gate(col, row, width=32):
    """hazardData {x, y, w, h, spriteKind, animSet, delay, 4 points}: a kind-1 gate; its 21 px
    hit strip at the bottom of the box stands on the floor and pushes the player back (jump it).
    """
    x, h = col * T, 32
    return [x, py(row) - h, width, h, 16, 0, 10, x, py(row) - h, x + width, py(row)]


def press(col, row):
    """spikeData {x, y, w, h}: a kind-2 press (the controller that keeps the kind-1 gates on)."""
    return [col * T, py(row) - 32, 32, 32]


def fire(c0, c1, row):
    """itemData {x, y, w, h, value}: a burning strip on the floor (4 damage on touch)."""
    return [c0 * T, py(row) - 24, (c1 - c0 + 1) * T, 24, 0]


def decor(col, row, anim=0):
    """decorData {x, y, animSet}: a harmless decoration (sprite kind 9)."""
    return [px(col), py(row), anim]


def slope(col, top_row, cells, orient):
    """mapFlags entry x << 21 | top << 10 | length << 1 | orient (ActorPlayer.checkPlatforms).
    orient 0 rises to the right from (col, top_row + cells) to (col + cells, top_row), orient 1
    falls to the right. The covered cells stay air and get the slope picture."""
    return dict(col=col, top=top_row, cells=cells, orient=orient)


# =============================================================================================
# 4. The stages
# =============================================================================================
# Keys (cells are (col, row); rows count down from the top; ranges are inclusive):
#   floor   first solid row of the ground (the ground runs to the bottom of the map)
#   solid   [(c0, c1, r0, r1)] solid blocks     plat   [(c0, c1, r)] one-way platforms
#   air     [(c0, c1, r0, r1)] cut back to air (holes in shelves)
#   slopes  [slope()]           spawn  [(x, y, facing)] (facing 1 = right)
#   exit    (x, y, w, h) pixel rectangle that leads to NEXT[stage], spawn point 0
#   links   [((x, y), (x, y))] extra ways for the reachability check (lifts)
# and the object lists named after their SpData sections.

def boss_arena(stage, guardians=()):
    cols = STAGE_INFO[stage][3]
    return dict(floor=17, plat=[(1, 3, 13), (cols - 4, cols - 2, 13)],
                spawn=[(48, 272, 1)], exit=None,
                enemies=[enemy(c, 17, 1, span=1, hp=4, kind=4) for c in guardians])


def stage0_terrain():
    return dict(
        floor=19,
        solid=[(12, 13, 17, 18),            # the jump at the start (hint 0 "press 3 to jump")
               (57, 65, 11, 11),            # solid walkway end: plate and box (hint 2)
               (66, 80, 13, 18),            # ledge before the last wall (hint 3 "double jump")
               (81, 89, 9, 18)],            # exit block, 4 rows above the ledge
        plat=[(8, 11, 15), (4, 7, 13), (0, 3, 11), (3, 7, 9),     # to the gold stars (hint 6)
              (19, 22, 17), (23, 26, 15), (27, 30, 13),           # up to the walkway (hint 5)
              (31, 56, 11),                                       # walkway under the blades
              (24, 30, 9),                                        # boomerang ledge (hint 4)
              (52, 55, 17), (48, 51, 15), (52, 55, 13)],          # back up from the floor
        spawn=[(96, 304, 1)],
        exit=(1392, 0, 48, 144))


def stage1_terrain():
    # A climb: 60 rows x 15 cols, from the bottom to the ledge under the arrow at the top.
    plats = []
    r, left = 56, False
    while r >= 16:
        if r in (46, 34, 24):
            plats.append((0, 10, r) if left else (4, 14, r))      # wider landings
        else:
            plats.append((1, 6, r) if left else (8, 13, r))
        left = not left
        r -= 2
    plats += [(5, 10, 14), (11, 14, 12), (12, 14, 10)]             # under the falling rocks
    return dict(floor=58, plat=plats, solid=[(6, 11, 8, 8)],       # exit ledge (top y 128)
                spawn=[(56, 928, 1)], exit=(96, 64, 96, 48))


def stage2_terrain():
    return dict(
        floor=16,
        solid=[(86, 91, 12, 15), (88, 91, 10, 11)],                # steps up to the exit
        plat=[(44, 47, 14), (48, 50, 12), (50, 57, 10),             # over the pendulum
              (82, 85, 14)],
        spawn=[(48, 256, 1)],
        exit=(1440, 64, 32, 96))


STAGES = {}

# ---- chapter 0 -----------------------------------------------------------------------------
STAGES[0] = dict(stage0_terrain(),
    enemies=[enemy(36, 19, 0), enemy(44, 19, 1), enemy(41, 11, 5, span=2),
             enemy(73, 13, 1, span=4)],
    switchData=(stars(20, 17, 4, 1) + stars(26, 19, 5) + stars(33, 11, 4, 2) + stars(67, 13, 5)
                + stars(4, 9, 4, 1, gold=True)),                   # hint 6: 4 gold = a life
    npcData=[box(62, 11)], propData=[plate(58, 11, 1)],          # hint 2: push it back left
    decorData=[decor(2, 19), decor(60, 19)])

STAGES[1] = dict(stage1_terrain(),
    enemies=[enemy(6, 46, 1, span=3), enemy(9, 34, 2), enemy(9, 24, 0, span=3),
             enemy(7, 0, 3, fly=700)],
    switchData=(stars(3, 56, 3) + stars(9, 52, 3, 1) + stars(2, 46, 4) + stars(10, 34, 3)
                + stars(2, 28, 3, 1) + stars(6, 24, 3) + gold(13, 10) + stars(8, 8, 3)))

STAGES[2] = dict(stage2_terrain(),
    enemies=[enemy(20, 16, 0), enemy(31, 16, 2, shield=1), enemy(62, 16, 4), enemy(72, 16, 5),
             enemy(53, 0, 3, fly=100)],
    platformData=[lift((600, 780), 224, None, speed=2)],         # ferry over the fire
    itemData=[fire(39, 46, 16)],
    links=[((584, 256), (796, 256))],
    switchData=(stars(8, 16, 4) + stars(40, 13, 5, 1) + stars(51, 10, 6, 1) + gold(54, 10)
                + stars(66, 16, 4) + stars(88, 10, 3, 1)),
    decorData=[decor(26, 16), decor(78, 16)])

STAGES[3] = boss_arena(3, guardians=(6, 9))

# ---- chapter 1 -----------------------------------------------------------------------------
STAGES[4] = dict(
    floor=17,
    solid=[(64, 70, 13, 16),                 # ledge at the top of the slope
           (72, 83, 5, 5)],                  # exit ledge under the piston (1200, 80)
    plat=[(12, 15, 15), (16, 19, 13), (16, 24, 11),                # past the spinner (320, 175)
          (68, 71, 11), (64, 67, 9), (68, 71, 7)],
    slopes=[slope(60, 13, 4, 0)],
    spawn=[(80, 272, 1)],
    exit=(1296, 0, 48, 80),
    enemies=[enemy(30, 17, 1), enemy(41, 17, 0), enemy(52, 17, 5, span=2),
             enemy(67, 13, 2), enemy(45, 0, 3, fly=150)],
    switchData=(stars(17, 11, 5, 1) + stars(26, 17, 6) + stars(56, 17, 3) + stars(65, 9, 3, 1)
                + gold(74, 5) + stars(77, 5, 3)),
    decorData=[decor(8, 17), decor(48, 17)])

STAGES[5] = dict(
    floor=18,
    plat=[(0, 43, 6),                        # upper path to the exit (spinner at 545, 91)
          (44, 47, 16), (40, 43, 14), (44, 47, 12), (40, 43, 10), (44, 47, 8),
          (57, 62, 8)],                      # alcove the lift reaches
    spawn=[(1224, 288, 0)],
    exit=(0, 0, 32, 96),
    enemies=[enemy(66, 18, 1), enemy(30, 18, 4), enemy(20, 6, 2), enemy(9, 6, 0, span=2),
             enemy(30, 0, 3, fly=200)],
    platformData=[lift(872, 272, 128, speed=2, stopped=1)],      # stopped until the switch
    mapDecor=[switch(60, 18, 1, 0, event=2)],
    links=[((872, 288), (872, 128)), ((872, 128), (920, 128))],
    switchData=(stars(70, 18, 4) + stars(50, 18, 4) + stars(58, 8, 4, 1) + gold(62, 8)
                + stars(25, 6, 6) + stars(44, 12, 3, 1)),
    decorData=[decor(74, 18), decor(4, 6)])

STAGES[6] = dict(
    floor=19,
    solid=[(0, 5, 15, 18)],                  # exit ledge under the arrow (25, 187)
    plat=[(7, 9, 17), (24, 40, 6)],          # upper room past the spinner (529, 96)
    spawn=[(1352, 304, 0)],
    exit=(0, 128, 32, 112),
    trapData=door_pair((70, 19), (30, 6)),
    enemies=[enemy(60, 19, 0), enemy(45, 19, 2, shield=1), enemy(20, 19, 5), enemy(35, 6, 1),
             enemy(40, 0, 3, fly=180)],
    switchData=(stars(75, 19, 4) + stars(52, 19, 5) + stars(26, 6, 4) + gold(38, 6)
                + stars(12, 19, 4) + stars(2, 15, 3, 1)),
    decorData=[decor(80, 19), decor(26, 19)])

STAGES[7] = boss_arena(7)

# ---- chapter 2 -----------------------------------------------------------------------------
STAGES[8] = dict(
    floor=16,
    solid=[(0, 21, 13, 15),                  # start shelf (96, 208); beam at 272
           (22, 28, 14, 15),                 # step down; beam at 398
           (74, 89, 4, 4)],                  # exit ledge under the arrow (1369, 14)
    plat=[(51, 61, 14), (51, 61, 12),        # saw tiers (saws at y 206 and 153)
          (62, 65, 10), (66, 69, 8), (70, 73, 6)],
    spawn=[(96, 208, 1)],
    exit=(1392, 0, 48, 64),
    itemData=[fire(35, 39, 16)],
    enemies=[enemy(17, 13, 1, span=2), enemy(45, 16, 1), enemy(31, 16, 4), enemy(78, 4, 2),
             enemy(68, 0, 3, fly=120)],
    switchData=(stars(10, 13, 3) + stars(24, 14, 3) + stars(42, 16, 4) + stars(53, 12, 4, 2)
                + gold(64, 10) + stars(80, 4, 4)),
    decorData=[decor(3, 13), decor(47, 16)])

STAGES[9] = dict(
    floor=17,
    solid=[(81, 84, 15, 16)],                # exit step (arrow 1295, 186)
    plat=[(32, 35, 15), (36, 39, 13), (32, 35, 11), (36, 39, 9), (32, 35, 7),
          (37, 45, 5)],                      # saw ledge (saw at 650, 61)
    spawn=[(48, 272, 1)],
    exit=(1312, 144, 32, 96),
    npcData=[box(48, 17)], propData=[plate(44, 17, 3)],
    platformData=[crumble(55, 15), crumble(59, 13)],              # to a gold star
    links=[((888, 272), (904, 240)), ((904, 240), (968, 208))],
    enemies=[enemy(16, 17, 5), enemy(56, 17, 1), enemy(41, 5, 2), enemy(72, 17, 4),
             enemy(25, 0, 3, fly=140)],
    switchData=(stars(6, 17, 4) + stars(38, 5, 4) + gold(44, 5) + stars(55, 15, 3, 1)
                + gold(60, 13) + stars(66, 17, 4) + stars(82, 15, 2, 1)))

STAGES[10] = dict(
    floor=14,
    solid=[(76, 79, 8, 13)],                 # exit block (arrow 1211, 98)
    plat=[(72, 75, 12), (73, 75, 10)],
    spawn=[(48, 224, 1)],
    exit=(1248, 32, 32, 96),
    movingPlatformData=[conveyor(20, 31, 14, 0, 3)],             # pushes left until hit
    mapDecor=[switch(35, 14, 2, 0, event=4)],
    enemies=[enemy(17, 14, 0), enemy(40, 14, 1), enemy(45, 14, 2), enemy(60, 14, 4),
             enemy(55, 0, 3, fly=120)],
    switchData=(stars(6, 14, 3) + stars(22, 14, 5) + stars(48, 14, 5) + stars(56, 14, 6, 3)
                + gold(74, 10) + stars(77, 8, 3, 1)),
    decorData=[decor(36, 14), decor(70, 14)])

STAGES[11] = boss_arena(11)

# ---- chapter 3 -----------------------------------------------------------------------------
STAGES[12] = dict(
    floor=19,
    solid=[(37, 40, 15, 18)],                # hilltop between two slopes
    slopes=[slope(33, 15, 4, 0), slope(41, 15, 4, 1)],
    plat=[(46, 49, 17), (46, 49, 15), (50, 54, 13), (57, 62, 11)],  # blades at 840, 950
    spawn=[(96, 304, 1)],
    exit=(1248, 160, 32, 144),
    hazardData=[gate(68, 19)], spikeData=[press(64, 19)],
    enemies=[enemy(22, 19, 0), enemy(38, 15, 5, span=0), enemy(58, 19, 1), enemy(73, 19, 4),
             enemy(30, 0, 3, fly=160)],
    switchData=(stars(14, 19, 4) + stars(34, 17, 2, 2) + stars(38, 15, 3, 1) + stars(50, 13, 3)
                + stars(57, 11, 3) + gold(62, 11) + stars(70, 19, 4, 1)),
    decorData=[decor(8, 19), decor(44, 19)])

STAGES[13] = dict(
    # A descent: shelves with a hole at alternate ends, exit at the bottom left.
    floor=72,
    solid=[(3, 21, 19, 20),                  # A: blade 278, swinger 103; hole left
           (0, 17, 27, 28),                  # B: hole right
           (4, 21, 35, 36),                  # C: hole left
           (0, 18, 43, 44),                  # D: blades 191, 224, 285; hole right
           (3, 21, 51, 52),                  # E: hole left
           (0, 18, 58, 59),                  # F: swinger 196, 928; hole right
           (3, 21, 65, 66)],                 # G: hole left
    spawn=[(320, 304, 0)],
    exit=(0, 1056, 32, 96),
    enemies=[enemy(9, 27, 0), enemy(12, 35, 1), enemy(8, 51, 5), enemy(12, 65, 2),
             enemy(10, 72, 1, span=4), enemy(11, 0, 3, fly=800)],
    switchData=(stars(14, 19, 3) + stars(4, 27, 4) + stars(15, 35, 3) + stars(2, 43, 4)
                + gold(1, 43) + stars(10, 51, 4) + stars(4, 58, 3) + stars(8, 65, 4)
                + stars(14, 72, 3)),
    decorData=[decor(18, 19), decor(15, 72)])

STAGES[14] = dict(
    floor=17,
    plat=[(33, 36, 15), (29, 32, 13), (33, 36, 11), (22, 31, 9),   # spinner at 433, 140
          (10, 19, 8)],                                            # spinner at 248, 122
    spawn=[(1256, 272, 0)],
    exit=(0, 160, 32, 112),
    movingPlatformData=[conveyor(40, 50, 17, 1, 2)],            # pushes right, against you
    mapDecor=[switch(52, 17, 2, 0)],
    creatureData=[[600, 120, 20, 0, 0, 0, 0, 9]],
    enemies=[enemy(60, 17, 4), enemy(36, 17, 0), enemy(20, 17, 2), enemy(8, 17, 1),
             enemy(45, 0, 3, fly=140)],
    switchData=(stars(70, 17, 4) + stars(42, 17, 5, 2) + stars(24, 9, 4) + gold(11, 8)
                + stars(14, 8, 3) + stars(4, 17, 3)),
    decorData=[decor(76, 17), decor(28, 17)])

STAGES[15] = dict(
    # A descent: 62 rows x 16 cols, exit at the bottom right (arrow 205, 898).
    floor=60,
    solid=[(0, 12, 7, 8),                    # A: blade 112, 112; hole right
           (3, 15, 15, 16),                  # B: hole left
           (0, 12, 23, 24),                  # C: turret 43, 368
           (3, 15, 31, 32),                  # D
           (0, 12, 39, 40),                  # E
           (3, 15, 47, 48),                  # F: blades 112, 176 at 752; hole left
           (0, 12, 54, 55)],                 # G: hole right
    spawn=[(40, 112, 1)],
    exit=(224, 880, 32, 80),
    enemies=[enemy(8, 15, 1), enemy(6, 23, 0, span=2), enemy(10, 31, 5, span=2),
             enemy(6, 39, 2), enemy(6, 54, 1, span=2), enemy(8, 0, 3, fly=600)],
    switchData=(stars(4, 7, 3) + stars(6, 15, 4) + stars(3, 23, 4) + stars(7, 31, 4)
                + stars(2, 39, 4) + gold(14, 47) + stars(5, 47, 3) + stars(3, 54, 4)
                + stars(13, 60, 2, 1)))

STAGES[16] = dict(
    floor=19,
    solid=[(8, 18, 3, 3), (8, 18, 8, 8), (8, 8, 4, 7), (18, 18, 4, 7),   # closed room
           (74, 79, 9, 9)],                  # exit ledge (arrow 1204, 104)
    plat=[(66, 69, 17), (70, 73, 15), (66, 69, 13), (70, 73, 11),  # swinger 1060, 259
          (62, 65, 11), (57, 61, 9)],                              # swinger 986, 113
    spawn=[(48, 304, 1)],
    exit=(1248, 48, 32, 96),
    trapData=door_pair((24, 19), (12, 8)),
    platformData=[blade(600, 240)],
    enemies=[enemy(30, 19, 5), enemy(45, 19, 1), enemy(55, 19, 0), enemy(20, 19, 2),
             enemy(76, 9, 4), enemy(40, 0, 3, fly=150)],
    switchData=(stars(4, 19, 3) + stars(10, 8, 4) + gold(16, 8) + stars(34, 19, 5)
                + stars(58, 9, 3) + stars(67, 17, 3, 1) + stars(75, 9, 3, 1)),
    decorData=[decor(20, 19), decor(50, 19)])

STAGES[17] = boss_arena(17)

# ---- chapter 4 -----------------------------------------------------------------------------
STAGES[18] = dict(
    floor=19,
    solid=[(76, 79, 17, 18)],                # exit step (arrow 1220, 226)
    plat=[(30, 33, 17), (34, 36, 15), (30, 33, 13), (34, 36, 11), (30, 33, 9),
          (37, 44, 8),                       # swinger 648, 114
          (47, 55, 9), (58, 62, 9), (63, 70, 9)],                  # thorns 1031..1117
    spawn=[(80, 304, 1)],
    exit=(1248, 160, 32, 112),
    enemies=[enemy(12, 19, 1), enemy(40, 19, 0), enemy(52, 19, 2), enemy(66, 19, 4),
             enemy(50, 0, 3, fly=150), enemy(51, 9, 5, span=2)],
    switchData=(stars(6, 19, 3) + stars(22, 17, 4, 2) + stars(39, 8, 4) + gold(44, 8)
                + stars(60, 9, 3) + stars(64, 9, 4, 2) + stars(72, 19, 3)),
    decorData=[decor(3, 19), decor(57, 19)])

STAGES[19] = dict(
    floor=19,
    solid=[(24, 27, 15, 18)],                # hilltop
    slopes=[slope(20, 15, 4, 0), slope(28, 15, 4, 1)],
    plat=[(37, 44, 8)],                      # swinger 648, 114; reached by the lift
    spawn=[(48, 304, 1)],
    exit=(1248, 160, 32, 144),
    npcData=[box(54, 19)], propData=[plate(50, 19, 5)],
    platformData=[lift(560, 288, 128, speed=2)],
    links=[((560, 304), (560, 128)), ((560, 128), (600, 128))],
    enemies=[enemy(16, 19, 0), enemy(40, 19, 1), enemy(25, 15, 5, span=0), enemy(65, 19, 2),
             enemy(72, 19, 4), enemy(60, 0, 3, fly=150)],
    switchData=(stars(6, 19, 3) + stars(21, 17, 2, 2) + stars(25, 15, 3, 1) + stars(38, 8, 4)
                + gold(43, 8) + stars(60, 19, 4) + stars(74, 19, 3)),
    decorData=[decor(16, 19), decor(68, 19)])

STAGES[20] = dict(
    floor=19,
    solid=[(22, 38, 15, 18),                 # block under the swingers (400..570, 227)
           (72, 79, 6, 6)],                  # exit ledge (arrow 1203, 48)
    plat=[(19, 21, 17), (39, 44, 13), (45, 60, 12),                # zones 852..940, 146..189
          (62, 65, 10), (66, 69, 8)],
    spawn=[(48, 304, 1)],
    exit=(1248, 0, 32, 96),
    itemData=[fire(62, 68, 19)],
    enemies=[enemy(17, 19, 0), enemy(30, 15, 1), enemy(48, 19, 4), enemy(55, 12, 2),
             enemy(70, 19, 5, span=1), enemy(35, 0, 3, fly=120)],
    switchData=(stars(6, 19, 3) + stars(24, 15, 6, 2) + stars(46, 12, 4, 3) + gold(67, 8)
                + stars(74, 6, 3) + stars(52, 19, 4)),
    decorData=[decor(14, 19), decor(64, 19)])

STAGES[21] = boss_arena(21)

# ---- chapter 5: the chapter-0 maps again, harder --------------------------------------------
STAGES[22] = dict(stage0_terrain(),
    enemies=[enemy(30, 19, 4), enemy(44, 19, 1), enemy(40, 11, 0, span=2), enemy(47, 19, 2),
             enemy(73, 13, 5, span=4), enemy(60, 0, 3, fly=100)],
    switchData=(stars(20, 17, 4, 1) + stars(26, 19, 5) + stars(33, 11, 4, 2) + stars(67, 13, 5)
                + gold(5, 9)),
    npcData=[box(62, 11)], propData=[plate(58, 11, 6)])

STAGES[23] = dict(stage1_terrain(),
    enemies=[enemy(6, 46, 0, span=3), enemy(9, 34, 2, shield=1), enemy(9, 24, 1, span=3),
             enemy(7, 0, 3, fly=700), enemy(3, 0, 3, fly=300)],
    switchData=(stars(3, 56, 3) + stars(2, 46, 4) + stars(10, 34, 3) + stars(6, 24, 3)
                + gold(13, 10)))

STAGES[24] = dict(stage2_terrain(),
    enemies=[enemy(20, 16, 1), enemy(31, 16, 2, shield=1), enemy(62, 16, 0), enemy(72, 16, 4),
             enemy(80, 16, 5), enemy(53, 0, 3, fly=100)],
    platformData=[lift((600, 780), 224, None, speed=3)],
    itemData=[fire(39, 46, 16)],
    links=[((584, 256), (796, 256))],
    switchData=(stars(8, 16, 4) + stars(51, 10, 6, 1) + gold(54, 10) + stars(66, 16, 4)))

STAGES[25] = boss_arena(25, guardians=(6, 9))

# finalBossDemo (SpData section 19, global): the mode-3 creature's tracks 0 -> 1 -> 2 (2 loops).
# Steps (BossEnemy.reset mode 3): {100, t} hover t ticks, {50} aim at the player, {60} dash along
# the aim, {3} attack (an aimed shot at its end), {5} lunge 6 px toward the player.
FINAL_BOSS_DEMO = [
    [[100, 20]],
    [[50], [60], [100, 15]],
    [[3], [100, 15], [5], [5], [5], [100, 10], [50], [60], [100, 20]],
]


# =============================================================================================
# 5. Writers
# =============================================================================================
def build_map(stage):
    """Returns the cell grid (list of rows of cell values) of a stage."""
    spec = STAGES[stage]
    rows, cols = STAGE_INFO[stage][2], STAGE_INFO[stage][3]
    g = [[AIR] * cols for _ in range(rows)]

    def fill(c0, c1, r0, r1, v):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                assert 0 <= r < rows and 0 <= c < cols, (stage, c, r)
                g[r][c] = v

    fill(0, cols - 1, spec['floor'], rows - 1, SOLID)
    for c0, c1, r0, r1 in spec.get('solid', []):
        fill(c0, c1, r0, r1, SOLID)
    for c0, c1, r in spec.get('plat', []):
        fill(c0, c1, r, r, PLAT)
    for c0, c1, r0, r1 in spec.get('air', []):
        fill(c0, c1, r0, r1, AIR)
    for s in spec.get('slopes', []):
        # cells the slope line crosses get the edge picture, cells under it the fill picture
        for i in range(s['cells']):
            c = s['col'] + i
            edge_row = s['top'] + (s['cells'] - 1 - i if s['orient'] == 0 else i)
            assert g[edge_row][c] == AIR, (stage, c, edge_row)
            g[edge_row][c] = SLOPE_EDGE if s['orient'] == 0 else SLOPE_EDGE_M
            for r in range(edge_row + 1, s['top'] + s['cells']):
                g[r][c] = SLOPE_FILL
    return g


def map_bytes(grid):
    cells = bytes(v for row in grid for v in row)
    attrs = b''.join(struct.pack('>bb', t, a) for t, a in CELL_ATTRS)
    ids = bytes(TILE_IMAGE_IDS)
    return (struct.pack('>i', len(cells)) + cells
            + struct.pack('>i', 0)                                  # linkTable: none
            + struct.pack('>i', len(ids)) + ids                     # block 3: tileImageIds
            + struct.pack('>i', len(attrs)) + attrs)                # block 4: cellAttrs


def pack_spawn(x, y, facing):
    v = (x << 21) | (y << 10) | facing
    return v - (1 << 32) if v >= 1 << 31 else v


def pack_slope(s):
    x = s['col'] * T
    length = s['cells'] * T
    v = (x << 21) | (py(s['top']) << 10) | (length << 1) | s['orient']
    return v - (1 << 32) if v >= 1 << 31 else v


def stage_tables(stage):
    """The 19 per-stage SpData tables of a stage, by section number (None = absent)."""
    spec = STAGES[stage]
    t = {}
    enemies = spec.get('enemies', [])
    t[0] = ('m', [e['row'] for e in enemies]) if enemies else None
    t[1] = ('i', [pack_spawn(*p) for p in spec['spawn']])
    t[2] = ('m', spec['creatureData']) if spec.get('creatureData') else None
    # suitPatterns: one track-3 step list per enemyData row (BossEnemy reads it at construction)
    t[3] = ('c', [e['pattern'] for e in enemies]) if enemies else None
    names = {4: 'propData', 5: 'itemData', 6: 'decorData', 7: 'switchData', 9: 'trapData',
             10: 'hazardData', 11: 'spikeData', 12: 'platformData', 15: 'npcData',
             18: 'mapDecor'}
    for sec, name in names.items():
        t[sec] = ('m', spec[name]) if spec.get(name) else None
    conv = spec.get('movingPlatformData')
    t[13] = ('m', [m for m, _ in conv]) if conv else None
    t[14] = ('m', [p for _, p in conv]) if conv else None
    if stage in NEXT:
        x, y, w, h = spec['exit']
        t[16] = ('m', [[x, y, w, h, NEXT[stage], 0]])
    else:
        t[16] = ('m', [])                    # boss stage: present and empty (never null)
    # mapFlags present (may be empty) on every stage: ActorPlayer.checkPlatforms clears the
    # player's `blocked` (set by a finished floor plate) only when it is not null.
    t[17] = ('i', [pack_slope(s) for s in spec.get('slopes', [])])
    return t


def body(kind, value):
    return {'m': fmt.short_matrix, 'i': fmt.int_array, 'c': fmt.short_cube}[kind](value)


def per_stage_section(sec):
    """u8 N, N presence bytes, N int32 offsets (from the end of the offset table), bodies
    (GameLoader.beginSection)."""
    n = len(STAGE_INFO)
    bodies, offsets, present = b'', [], []
    for s in range(n):
        entry = stage_tables(s)[sec] if sec != 8 else None
        if entry is None:
            present.append(0)
            offsets.append(0)
        else:
            present.append(1)
            offsets.append(len(bodies))
            bodies += body(*entry)
    return (struct.pack('>B', n) + bytes(present)
            + b''.join(struct.pack('>i', o) for o in offsets) + bodies)


def spdata_bytes():
    sections = [per_stage_section(sec) for sec in range(19)]
    sections.append(fmt.short_cube(FINAL_BOSS_DEMO))     # 19: global, read without a header
    pos = 4 * 20
    offsets = []
    for b in sections:
        offsets.append(pos)
        pos += len(b)
    return b''.join(struct.pack('>i', o) for o in offsets) + b''.join(sections)


def write(outdir=OUT):
    problems = check()
    for p in problems:
        print('stages.py check:', p)
    os.makedirs(os.path.join(outdir, 'data'), exist_ok=True)
    for stage, info in enumerate(STAGE_INFO):
        with open(os.path.join(outdir, 'data', 'newbig%d.bin' % info[0]), 'wb') as f:
            f.write(map_bytes(build_map(stage)))
    with open(os.path.join(outdir, 'SpData'), 'wb') as f:
        f.write(spdata_bytes())
    return problems


# =============================================================================================
# 6. Check: the spawn stands on floor; the exit, stars, enemies, boxes and switches are reached
# =============================================================================================
# Player limits the maps are built for (ActorPlayer; DrawData from gen.py): body 40 px tall
# (3 cells of headroom), a jump rises ~45 px (2 cells), a double jump ~90 px (4 cells).
HEAD, JUMP, DOUBLE = 3, 2, 4


def check():
    problems = []
    for stage in range(len(STAGE_INFO)):
        problems += ['stage %d: %s' % (stage, p) for p in check_stage(stage)]
    return problems


def check_stage(stage):
    spec = STAGES[stage]
    g = build_map(stage)
    rows, cols = len(g), len(g[0])
    out = []

    def attr(c, r):
        return ATTR[g[r][c]] if 0 <= c < cols and 0 <= r < rows else 0

    def standable(c, r):
        return attr(c, r) in (-2, 2, 5)

    def passable(c, r):
        return r < 0 and 0 <= c < cols or attr(c, r) not in (0, -1, -2)

    def surface(c, r):
        return standable(c, r) and all(passable(c, r - k) for k in range(1, HEAD + 1))

    slope_nodes = {}
    for s in spec.get('slopes', []):
        low = (s['col'] - 1, s['top'] + s['cells']) if s['orient'] == 0 else \
            (s['col'] + s['cells'], s['top'] + s['cells'])
        high = (s['col'] + s['cells'], s['top']) if s['orient'] == 0 else \
            (s['col'] - 1, s['top'])
        slope_nodes.setdefault(low, []).append(high)
        slope_nodes.setdefault(high, []).append(low)

    def fall(c, r):
        for r2 in range(r, rows):
            if not passable(c, r2 - 1):
                return None
            if standable(c, r2):
                return (c, r2) if surface(c, r2) else None
        return None

    def moves(node, double):
        c, r = node
        limit = DOUBLE if double else JUMP
        for d in (-1, 1):
            if surface(c + d, r):
                yield c + d, r
            elif all(passable(c + d, r - k) for k in range(1, HEAD + 1)):
                n = fall(c + d, r + 1)
                if n:
                    yield n
        if attr(c, r) == 5:                                   # drop through (DOWN)
            n = fall(c, r + 1)
            if n:
                yield n
        for n in slope_nodes.get(node, []):
            yield n
        # jumps: rise straight up in column c, then move across at the top
        for up in range(0, limit + 1):
            top = r - up
            if not all(passable(c, top - k) for k in range(1, HEAD + 1)) or \
                    not all(passable(c, rr) for rr in range(top, r) if attr(c, rr) != 5):
                break
            for d in (-1, 1):
                for dist in range(1, 6 if up <= 1 else 4):
                    c2 = c + d * dist
                    if not all(passable(c2, top - k) for k in range(1, HEAD + 1)):
                        break
                    if surface(c2, top):
                        yield c2, top
                    n = fall(c2, top + 1)
                    if n:
                        yield n

    def to_cell(x, y):
        return x // T, (y + T - 1) // T

    def reach(start, double):
        seen, todo = {start}, [start]
        links = {}
        for a, b in spec.get('links', []):
            links.setdefault(to_cell(*a), []).append(to_cell(*b))
        for d in spec.get('trapData', []):
            links.setdefault(to_cell(d[0] + 8, d[1] + 48), []).append(to_cell(d[5], d[6]))
        while todo:
            node = todo.pop()
            for n in list(moves(node, double)) + links.get(node, []):
                if n not in seen and 0 <= n[0] < cols:
                    seen.add(n)
                    todo.append(n)
        return seen

    sx, sy, _ = spec['spawn'][0]
    start = to_cell(sx, sy)
    if sy % T or not surface(*start):
        out.append('spawn %r does not stand on floor' % ((sx, sy),))
        return out
    if stage in START_POINTS and START_POINTS[stage] != (sx, sy):
        out.append('spawn %r is not the code start point %r' % ((sx, sy), START_POINTS[stage]))
    single = reach(start, False)
    full = reach(start, True)

    def body_rect(node):
        c, r = node
        return (c * T, r * T - 40, T, 40)

    def hits(a, b):
        return a[0] < b[0] + b[2] and a[0] + a[2] > b[0] and a[1] < b[1] + b[3] and \
            a[1] + a[3] > b[1]

    if stage in NEXT:
        ex = spec['exit']
        if hits(body_rect(start), ex):
            out.append('spawn inside the exit')
        if not any(hits(body_rect(n), ex) for n in full):
            out.append('exit %r not reached' % (ex,))
        arrow = ARROWS[stage]
        if abs(arrow[0] - (ex[0] + ex[2] // 2)) > 120 or \
                not ex[1] - 120 <= arrow[1] <= ex[1] + ex[3] + 60:
            out.append('exit %r is far from its arrow %r' % (ex, arrow))
    nxt = NEXT.get(stage)
    if nxt is not None and STAGES[nxt].get('exit'):
        x, y, _ = STAGES[nxt]['spawn'][0]
        if hits((x - 10, y - 40, 20, 40), STAGES[nxt]['exit']):
            out.append('next stage spawn lies in its exit')

    def near(x, y, reach_px):
        c = x // T
        return any(abs(n[0] - c) <= 1 and 0 <= n[1] * T - y <= reach_px for n in full)

    for st in spec.get('switchData', []):
        if not near(st[0], st[1], 80):
            out.append('star at %r not reachable' % (st[:2],))
    for e in spec.get('enemies', []):
        if e['flying']:
            continue
        c, r = e['col'], e['srow']
        for cc in range(c - e['span'] - 1, c + e['span'] + 2):
            if not surface(cc, r):
                out.append('enemy at %r has no flat floor for its patrol (col %d)' % ((c, r), cc))
                break
        if stage not in BOSS_STAGES and (c, r) not in full:
            out.append('enemy at %r not reachable' % ((c, r),))
    for name in ('npcData', 'propData', 'mapDecor'):
        for o in spec.get(name, []):
            node = to_cell(o[0], o[1])
            if not surface(*node) or node not in full:
                out.append('%s at %r not on reachable floor' % (name, o[:2]))
    for b, p in zip(spec.get('npcData', []), spec.get('propData', [])):
        r, lo, hi = b[1] // T, min(b[0], p[0]) // T - 1, max(b[0], p[0]) // T + 1
        if p[1] != b[1] or any(attr(c, r) != -2 for c in range(lo, hi)):
            out.append('box %r cannot be pushed onto its plate' % (b[:2],))
    return out


def show(stage):
    """Text picture of a stage: # solid, = one-way, / \\ slope, X exit, @ spawn, digits enemy
    variants, * red star, $ gold star, b box, p plate, s switch, d door, ~ fire, ^ gate/press."""
    spec = STAGES[stage]
    pic = [[{SOLID: '#', PLAT: '=', SLOPE_EDGE: '/', SLOPE_EDGE_M: '\\', SLOPE_FILL: ':'}
            .get(v, '.') for v in row] for row in build_map(stage)]
    rows, cols = len(pic), len(pic[0])

    def put(x, y, ch):
        c, r = x // T, (y - 1) // T
        if 0 <= r < rows and 0 <= c < cols:
            pic[r][c] = ch
    if spec.get('exit'):
        x, y, w, h = spec['exit']
        for yy in range(y, y + h, T):
            for xx in range(x, x + w, T):
                put(xx, yy + 1, 'X')
    for o in spec.get('itemData', []):
        for xx in range(o[0], o[0] + o[2], T):
            put(xx, o[1] + o[3], '~')
    for st in spec.get('switchData', []):
        put(st[0], st[1], '$' if st[2] == 0 else '*')
    for e in spec.get('enemies', []):
        put(e['row'][0], e['row'][1], str(e['row'][8]))
    for name, ch in (('npcData', 'b'), ('propData', 'p'), ('mapDecor', 's'),
                     ('hazardData', '^'), ('spikeData', '^')):
        for o in spec.get(name, []):
            put(o[0], o[1] + (o[3] if name in ('hazardData', 'spikeData') else 0), ch)
    for d in spec.get('trapData', []):
        put(d[0], d[1] + d[3], 'd')
    x, y, _ = spec['spawn'][0]
    put(x, y, '@')
    return '\n'.join(''.join(r) for r in pic)


if __name__ == '__main__':
    if len(sys.argv) > 2 and sys.argv[1] == '--show':
        print(show(int(sys.argv[2])))
        sys.exit(0)
    dest = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else OUT)
    problems = write(dest)
    print('stages written to', dest, '(%d problems)' % len(problems))
