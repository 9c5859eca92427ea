#!/usr/bin/env python3
"""Writes the game's placeholder resources under src/main/resources/res/.

Run from anywhere: python3 tools/resgen/gen.py [outdir]

Everything here is invented placeholder data, described in readable tables below and written by
fmt.py in the formats GameLoader reads:
  1. images   : one flat colour per file, masked as loadImageFromRes expects;
  2. texts    : /res/string (dialog lines) and /res/StringData (uiTexts, aboutLines);
  3. tables   : /res/DrawData, /res/OtherData, /res/PersonData, /res/MenuData.
The per-stage data (maps and /res/SpData) comes from stages.py, called at the end.
"""
import colorsys
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import fmt  # noqa: E402
import stages  # noqa: E402

OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources', 'res')


# =============================================================================================
# 1. Images: (path, width, height). Sizes are at least what the code draws from each file.
# =============================================================================================
IMAGES = (
    [('logo.png', 120, 60),                 # splash, drawn whole and centred
     ('menu/BG0.png', 160, 60),             # title logo at (10, 5)
     ('menu/BG1.png', 132, 108),            # title menu sheet: 12 cells of 66x18 (W >= 66)
     ('menu/BG2.png', 120, 238),            # title ground from y 82, tiled by its width
     ('menu/BG3.png', 120, 82)]             # title sky, tiled by BG2's width
    + [('act/%d.png' % i, 64, 64) for i in range(12)]      # actor frames (see ACTOR_* below)
    + [('t%d.png' % i, 80 if i == 6 else 64, 64) for i in range(16)]  # object frames; t6 >= 78x15
    + [('t16.png', 20, 20), ('t17.png', 20, 20)]           # HUD icons, drawn whole
    + [('%d.png' % i, 64, 64) for i in range(5)]            # chapter tilesets: 4x4 cells of 16
    + [('sta0.png', 93, 40),                # magic gauge: frame = rows 0..22 at (148, 290), fill =
                                            # rows 24..39, cols 0..82 (drawn at (154, 269))
       ('sta1.png', 32, 28),                # HUD, drawn whole at (2, 290)
       ('sta2.png', 33, 26),                # health icons / loading bar: 3 cells of 11x26
       ('sta3.png', 100, 20),               # digits 0-9, 10x20 each
       ('sta4.png', 171, 65),               # dialog box (also drawn mirrored)
       ('sta5.png', 10, 20),                # the '/' between HUD numbers
       ('goods.png', 20, 20),               # LockTrigger image, drawn whole
       ('key.png', 32, 16),                 # struggle-bar frames 0 and 1, 16x16
       ('tip.png', 39, 15),                 # exit arrow (also drawn mirrored)
       ('Loading.png', 120, 160),           # loading screen quarter, drawn 4 ways
       ('back.png', 120, 155)]              # pause background half
    + [('send/0.png', 100, 30),             # paid-item menu title, drawn whole
       ('send/1.png', 128, 32),             # four 32x32 item icons
       ('send/2.png', 120, 222),            # menu background half (also mirrored)
       ('send/3.png', 32, 32),              # item cursor
       ('send/4.png', 120, 40),             # "confirm" cursor
       ('send/5.png', 32, 32)])             # loaded, never drawn

# 0.png's one colour is GameLoader.sourcePalette[0], so stages 22-25 (which load 0.png with
# sourcePalette -> targetPalette) show it recoloured.
FIXED_COLOURS = {'0.png': (0x7B, 0x42, 0x42)}


def colour(i):
    """A distinct colour per file: hues spread by the golden ratio."""
    r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, 0.55, 0.85)
    return int(r * 255), int(g * 255), int(b * 255)


def image_size(path):
    for p, w, h in IMAGES:
        if p == path:
            return w, h
    raise KeyError(path)


# =============================================================================================
# 2. Texts
# =============================================================================================
# uiTexts = StringData section 0. Read by the code: 15/16 (game-over screen, gameState 1, via
# frameGroups[4]), 17/18/19 (interrupt screen 8: title, left soft key resumes, right soft key saves
# and quits; frameGroups[5]), 20 (stage 0 hint while a script or dialog runs), 31 (start button),
# 34 (page heading), 38 (side banner). The others are labels of the frameGroups groups.
UI_TEXTS = [
    '开始游戏', '继续游戏', '游戏帮助', '关于',            # 0-3   group 0: title menu
    '继续', '帮助', '返回菜单', '游戏秘籍',                 # 4-7   group 1: pause menu
    '生命', '攻击', '魔法', '防御', '购买', '返回',         # 8-13  group 2: shop
    '恭喜通关', '按任意键返回',                             # 14-15 group 3: ending
    '游戏结束',                                             # 16    group 4: game over (with 15)
    '游戏暂停', '继续', '退出',                             # 17-19 group 5: interrupt screen
    '按5键继续',                                            # 20    stage 0 script hint
    '第一章', '第二章', '第三章', '第四章', '第五章', '第六章',  # 21-26 chapter names
    '生命+1', '攻击+1', '魔法+1', '防御+1',                 # 27-30 pick-up notes
    '开始',                                                 # 31    start button
    '读取中', '保存中',                                     # 32-33
    '更多游戏',                                             # 34    page heading
    '是', '否', '确定',                                     # 35-37
    '自动保存',                                             # 38    side banner
    '容易', '普通', '困难', '确定', '取消',                 # 39-43 group 6: difficulty
]

# aboutLines = StringData section 1 (screen 3, scrolled).
ABOUT_LINES = [
    '关于游戏', '', '横版动作游戏', '版本 1.0', '',
    '本版本的图像和', '数据都是占位资源,', '由 tools/resgen', '生成。',
]

# StringData sections 2 and 3 are loaded but never read.
SPARE_STRINGS = ['未使用']

# /res/string: dialog lines "name:body", indexed by dialog id (script opcode -(id+1)).
# Ids 1-6 are tutorial lines: GameCanvas only lets the key in groupSizes[id] close them.
# The dialog box shows bodies in lines of 9 characters, 2 at a time; a longer body pages on.
DIALOG = [
    '骑士:出发吧!',                 # 0
    '提示:按5键攻击。',             # 1  closes with action 7 (key 5)
    '提示:按2键跳跃。',             # 2  action 1 (key 2)
    '提示:按8键下蹲。',             # 3  action 2 (key 8)
    '提示:再按8键下蹲。',           # 4  action 2 (key 8)
    '提示:按0键继续。',             # 5  action 8 (key 0)
    '提示:按左软键继续。',          # 6  action 5 (left soft key)
    '骑士:前面就是首领的房间了,一定要小心,准备战斗!',  # 7  stage 3 intro (3 lines: 2 pages)
    '首领:你休想通过这里!',         # 8
    '骑士:终于打倒它了。',          # 9  stage 3 beaten
    '骑士:传送阵出现了,走吧。',     # 10 on to the next chapter
    '骑士:这里又是哪里?',           # 11 stage 7 intro
    '首领:来者止步!',               # 12
    '骑士:这一关也通过了。',        # 13 stage 7 beaten
    '骑士:继续前进吧。',            # 14 on to the next chapter
    '骑士:又一个守关的首领。',      # 15 stage 17 intro
    '首领:到此为止了!',             # 16
    '骑士:胜利了,前往下一关。',     # 17 stage 17 beaten
    '骑士:巫师,你在哪里?',          # 18 stage 25 intro
    '首领:我就是最后的对手!',       # 19
    '骑士:巫师被打败了!',           # 20 stage 25 beaten (ending)
]


def dialog(i, side=0):
    """Player script step that opens dialog line i; side 0/1 picks the box position."""
    return [-(i + 1), side]


# =============================================================================================
# 3a. DrawData, actor kinds 0..39 (drawLayer1/2, drawMaskB/C/D, actorBoxOffsets, actorBoxSizes, drawPaletteC)
# Every kind: 32 animSets, 8 frame values (0/1 = standing rect with a 1 px bob, 2 = low rect),
# body box centred on posX with the feet at posY, which is also where the rect is drawn.
# =============================================================================================
N_KINDS, N_ANIMS = 40, 32
ACTOR_IMAGE = {0: 0, 2: 9, 10: 10, 11: 11, 13: 3}       # act/<n>.png; all others act/4.png
ACTOR_SIZE = {0: (24, 40), 2: (40, 56), 10: (40, 56), 11: (40, 56), 13: (40, 56)}  # else 24x32
ACTOR_LOW_ANIMS = {0: (2, 7, 16)}                        # crouching animSets use the low rect
# The player is wider than 20: running into a box puts posX 10 px from the box edge, and the push
# (state 6) starts only if the body then overlaps the box's 2 px edge strip (Walker.overlapsFeet).
ACTOR_ATTACK_ANIMS = {0: (8, 9, 10, 16)}                 # else (1, 2, 9, 19)
PLAYER_ANIM_LEN = {4: 10, 5: 10, 8: 4, 9: 4, 10: 4, 11: 4, 12: 6, 13: 4, 14: 8, 15: 6, 16: 4}
# Other kinds: enemies (BossEnemy mode 2, animSet = action) and bosses (mode 1, frameSet =
# actionMap[row][action]). Action 7 is a boss jump, long enough to land before it ends; frame 4 of
# action 8 is the stomp and frame 6 of action 9 the shake.
OTHER_ANIM_FRAMES = {1: [0, 1] * 2, 5: [0, 1] * 2, 7: [0, 1] * 12, 8: [0, 1, 4, 4],
                     9: [0, 1, 6, 6], 10: [0, 1] * 2, 11: [0, 1] * 2, 12: [0, 1] * 2, 19: [0, 1] * 2}


def actor(k):
    img = ACTOR_IMAGE.get(k, 4)
    w, h = ACTOR_SIZE.get(k, (24, 32))
    low_h = h * 3 // 5
    rects = [[0, 0, w, h], [0, 0, w, low_h]]
    f0, f1, f2 = [img, 1, -(w // 2), -h], [img, 1, -(w // 2), -h - 1], [img, 2, -(w // 2), -low_h]
    frames = [f0, f1, f2, f1, f0, f1, f0, f1]
    low = ACTOR_LOW_ANIMS.get(k, ())
    attack = ACTOR_ATTACK_ANIMS.get(k, (1, 2, 9, 19))
    anims, body_xy, body_wh = [], [], []
    for a in range(N_ANIMS):
        if k == 0:
            n = PLAYER_ANIM_LEN.get(a, 2)
            seq = [2] * n if a in low else [0, 1] * (n // 2)
        else:
            seq = OTHER_ANIM_FRAMES.get(a, [0, 1])
        anims.append(seq)
        body_xy += [-(w // 2), -h]
        body_wh += [w, low_h if a in low else h]
    box = [w // 2 - 4, -h + 6, 30 if k == 0 else w, h - 12]     # in front of the body
    return dict(image=img, rects=rects, frames=frames, anims=anims,
                box_offsets=body_xy, box_sizes=body_wh,
                mask_b=[a if a in attack else -1 for a in range(N_ANIMS)],
                # maskC row a is read only while maskB selects it (attack anims), at frameIndex
                # 0..len(anim). The player's swing hits on frame 1 only (-1 = no box), so a
                # switch toggles and an enemy is hit once per swing.
                mask_c=[([a if i == 1 else -1 for i in range(32)] if k == 0 else [a] * 32)
                        if a in attack else [-1] for a in range(N_ANIMS)],
                # one row per box; all rows alike
                mask_d=[box] * N_ANIMS)


# =============================================================================================
# 3b. DrawData, object kinds 0..39 (drawLayer3/4, drawIndexA, spriteBoxSizes, spriteBoxOffsets)
# Every kind: 32 animSets of 2 frames, 17 frame values (kind 32 uses 16). A kind has one or more
# shapes (w, h, anchor); shape s is rect s+1 and frame values 2s, 2s+1 (other values use shape 0).
# The Sprite.getBounds box (spriteBoxOffsets, spriteBoxSizes) is the drawn rect. Anchors relative to
# posX,posY: 'tl' top-left, 'bc' bottom-centre, 'ct' centre-top, 'c' centre.
# =============================================================================================
OBJECT_SHAPES = {0: [(48, 16, 'ct'), (16, 16, 'c')],   # MovingSprite kind 0 platforms (anim 2 =
                                                       # swinging blade); Trigger type 2 zones
                 3: [(16, 24, 'bc')],                  # Trigger switch (mapDecor)
                 4: [(32, 32, 'bc')],                  # Walker (pushable box)
                 10: [(32, 48, 'tl')],                 # Trap door
                 12: [(32, 25, 'bc')],                 # Trigger floor plate (propData)
                 13: [(32, 32, 'tl')],                 # Trap press
                 14: [(16, 16, 'tl')],                 # MovingSprite kind 100 pieces
                 15: [(24, 40, 'bc')],                 # save points (stageStartPoints), Effect
                 22: [(16, 17, 'tl'), (26, 27, 'bc')],  # title/pause cursor + red star; gold star
                 32: [(16, 32, 'bc')]}                 # stageObjects traps
OBJECT_ANIM_SHAPE = {0: {2: 1}, 22: {1: 1}}            # animSet -> shape (default shape 0)
# The title and pause screens draw kind 22's frames 0 and 1 as the cursor, so shape 0 is drawn
# top-left; as a red star its box is bottom-centre like the gold one.
OBJECT_BOX_ANCHOR = {22: 'bc'}
N_OBJECT_FRAMES = 17
# Kind 32 animSets 3-5 are stage 0's built-in blades: Trap.animate gives them a hit box only on
# frame value 16. AnimSets 11, 12, 14, 15 are stage 8/9's beams (Trap mode 6): frame value -1
# switches a beam off (no hit box, nothing drawn).
BLADE = [0] * 6 + [16] * 6
BEAM = [0, 1] * 12 + [-1] * 24
OBJECT_ANIMS = {32: {3: BLADE, 4: BLADE, 5: BLADE, 11: BEAM, 12: BEAM, 14: BEAM, 15: BEAM}}


def anchor_offset(w, h, anchor):
    return {'tl': (0, 0), 'bc': (-(w // 2), -h), 'ct': (-(w // 2), 0), 'c': (-(w // 2), -(h // 2))}[anchor]


def obj(k):
    img = 9 if k == 22 else k % 16                      # t<n>.png; the title only has t9
    shapes = OBJECT_SHAPES.get(k, [(16, 16, 'bc')])
    rects = [[0, 0, w, h] for w, h, _ in shapes]
    frames = []
    for f in range(N_OBJECT_FRAMES):
        s = f // 2 if f // 2 < len(shapes) else 0
        w, h, anchor = shapes[s]
        frames.append([img, s + 1] + list(anchor_offset(w, h, anchor)))
    anims, box_sizes, box_offsets = [], [], []
    for a in range(N_ANIMS):
        s = OBJECT_ANIM_SHAPE.get(k, {}).get(a, 0)
        w, h, anchor = shapes[s]
        anims.append(OBJECT_ANIMS.get(k, {}).get(a, [2 * s, 2 * s + 1]))
        box_sizes += [w, h]
        box_offsets += anchor_offset(w, h, OBJECT_BOX_ANCHOR.get(k, anchor))
    return dict(image=img, rects=rects, frames=frames, anims=anims, box_sizes=box_sizes, box_offsets=box_offsets)


def check_frames(kinds, prefix, part_count, lowest=0):
    """Every part's rect must lie inside the image it names; every frame value must exist
    (objects may use -1: Trap draws nothing then)."""
    for k, d in enumerate(kinds):
        for frame in d['frames']:
            for p in range(len(frame) // 4):
                w, h = image_size(prefix % abs(frame[4 * p]))
                x, y, rw, rh = d['rects'][abs(frame[4 * p + 1]) - 1]
                assert 0 <= x and 0 <= y and x + rw <= w and y + rh <= h, (k, frame)
        for seq in d['anims']:
            assert all(lowest <= v < part_count for v in seq), (k, seq)


def draw_data():
    actors = [actor(k) for k in range(N_KINDS)]
    objects = [obj(k) for k in range(N_KINDS)]
    check_frames(actors, 'act/%d.png', 8)
    check_frames(objects, 't%d.png', N_OBJECT_FRAMES, lowest=-1)
    return fmt.sectioned([
        fmt.short_cube([a['frames'] for a in actors]),         # 0 drawLayer1
        fmt.short_cube([a['rects'] for a in actors]),          # 1 drawLayer2
        fmt.short_cube([o['frames'] for o in objects]),        # 2 drawLayer3
        fmt.short_cube([o['rects'] for o in objects]),         # 3 drawLayer4
        fmt.byte_cube([o['anims'] for o in objects]),          # 4 drawIndexA
        fmt.short_matrix([o['box_sizes'] for o in objects]),   # 5 spriteBoxSizes
        fmt.byte_matrix([o['box_offsets'] for o in objects]),  # 6 spriteBoxOffsets
        fmt.byte_matrix([a['mask_b'] for a in actors]),        # 7 drawMaskB
        fmt.byte_cube([a['mask_c'] for a in actors]),          # 8 drawMaskC
        fmt.byte_cube([a['mask_d'] for a in actors]),          # 9 drawMaskD
        fmt.byte_matrix([a['box_offsets'] for a in actors]),   # 10 actorBoxOffsets
        fmt.byte_matrix([a['box_sizes'] for a in actors]),     # 11 actorBoxSizes
        fmt.byte_cube([a['anims'] for a in actors]),           # 12 drawPaletteC
    ])


# =============================================================================================
# 4. OtherData
# =============================================================================================
# cameraEvents: row r belongs to switchId r + 1 (Trigger.triggerSwitch); saveFlags has 36 slots.
# {switchId, stepX, stepY (-1 = x only), first tick, last tick}: pan the camera right 40 px.
CAMERA_EVENTS = [[r + 1, 2, -1, 1, 20] for r in range(36)]

# otherShortsA (Effect rows {kind, -, x, y, animSet, variant}); nothing builds an Effect(int).
OTHER_SHORTS_A = [[0, 0, 0, 0, 0, 0] for _ in range(4)]

# Boss arenas (stages 3, 7, 11, 17, 21, 25; stages.py) share one layout: floor top at y 272,
# 240..336 px wide. Bosses start 64 px from the right wall; their demo tracks, shared by all six,
# walk and dash between x 64 and 176, rise to y 192 and teleport to (176, 272).
SPAWN_X, LEFT_X, FLOOR_Y, HOVER_Y = 176, 64, 272, 192

# bossTable: {x, y, first demo track, hp, hit step, damage, stage, intro script, spriteKind}.
# Six rows and no dummy: BossEnemy.reset checks rows 0..length-2 against actionLinks, which has
# five rows, so the stage-25 boss goes last. Column 7 is the script started on arrival; stage 11
# has none, because ActorPlayer.reset's stage-11 branch never returns to gameState 2 after one.
# Kind 2 (stages 3, 25) is attackType 2, whose action 8 wakes the guardians; kind 10 (7, 21) is
# attackType 10, whose step 8 drops bullets from above. Each kind draws from the act image the
# loader loads on its stages.
BOSS_TABLE = [
    [176, FLOOR_Y, 1, 60, 0, 2, 3, 2, 2],
    [224, FLOOR_Y, 1, 60, 0, 2, 7, 4, 10],
    [192, FLOOR_Y, 5, 60, 0, 2, 11, -1, 13],
    [272, FLOOR_Y, 1, 60, 0, 2, 17, 8, 11],
    [272, FLOOR_Y, 12, 60, 0, 2, 21, 14, 10],
    [176, FLOOR_Y, 8, 60, 0, 2, 25, 0, 2],
]
# actionMap: boss row -> action 0..17 -> frameSet (all actions available, frameSet = action).
ACTION_MAP = [list(range(18)) for _ in BOSS_TABLE]


# =============================================================================================
# 5. PersonData
# =============================================================================================
# bossDemo tracks (BossEnemy mode 1). Steps {action, args}: 1/2 dash/walk to x, 3 rise to y,
# 4 fall, 5/10/14 timed actions, 7 jump {7, speedX, speedY, gravity}, 8 stomp/rain, 9 melee,
# 11/12 vanish/appear, 13/16 other actions, 15 dash (after 63 aims), 17 blink, 50 volley, 51 face
# the player, 53 bullet fan {53, facing}, 54 strike beside the player, 55 aimed stream {55, ticks},
# 56 teleport {56, x, y}, 57 vanish to a random spot (or track 7), 58 bullet rain, 59/60/62 jump
# to another track, 100 wait {100, ticks}, 101 face {101, facing}.
WALK = [[101, 0], [2, LEFT_X], [101, 1], [2, SPAWN_X]]
ALL_STEPS = [
    [51], [9], [100, 10],                   # face the player, melee
    [1, LEFT_X], [1, SPAWN_X],              # dash there and back
    [51], [8], [100, 10],                   # stomp (kind 2) / bullets from above (kind 10)
    [7, 4, -14, 2],                         # jump forward
    [51], [50, 10], [100, 10],              # two-shot volley (stages 3, 17, 25)
    [53, 0],                                # fan of seven bullets
    [3, HOVER_Y], [5, 20], [4],             # rise, hover, fall
    [10, 20],                               # shake in place
    [14, 30],                               # home in on the player
    [56, SPAWN_X, FLOOR_Y],                 # back to the start point
    [54],                                   # strike beside the player, then return
    [58],                                   # bullet rain
    [63], [15],                             # aim, then dash
    [56, SPAWN_X, FLOOR_Y],
    [57], [4],                              # vanish to a random spot, fall
    [11], [12], [17], [13], [16], [100, 10],
] + WALK
# A mode-1 boss has no frames until its first action (its constructor never calls setMode), so a
# first track must open with an action. {5, 1} (hover one tick) is timed: it also ends while the
# boss is off screen, where frames do not advance.
START = [[5, 1]]
INTRO = START + [[100, 20]] + WALK
# Step 55's aimed shots (bullet kind 1, animSet 2) catch the player, whose struggle bar draws
# key.png, which the loader only loads on stages 3 and 25: only the kind-2 boss there uses it.
CATCH = [[51], [55, 15], [100, 10]]
BOSS_DEMO = [
    ALL_STEPS,                              # 0  (not used by a row)
    INTRO,                                  # 1  first track of rows 0, 1, 3
    CATCH + ALL_STEPS + [[59]],             # 2  row 0 (actionLinks 1 -> 2); 59: sector 0 -> 9
    ALL_STEPS + [[59]],                     # 3  row 1 (1 -> 3); 59: sector 1 -> 3
    ALL_STEPS + [[60]],                     # 4  row 2 (5 -> 4); 60 -> 10
    INTRO,                                  # 5  first track of row 2
    ALL_STEPS + [[60]],                     # 6  row 3 (1 -> 6); 60 -> 10
    [[51], [9], [100, 10], [56, SPAWN_X, FLOOR_Y], [60]],  # 7  after step 57's ambush
    START + CATCH + ALL_STEPS + [[59]],     # 8  first track of row 5; 59: sector 5 -> 9
    CATCH + ALL_STEPS,                      # 9  rows 0 and 5
    ALL_STEPS + [[62]],                     # 10 -> 13
    ALL_STEPS,                              # 11 (step 59 of sector 4; unused)
    INTRO,                                  # 12 first track of row 4
    ALL_STEPS,                              # 13 row 4 (12 -> 13); loops
]

# personSprites: player scripts by id (GameCanvas.pendingEvent). Steps: dialog(i, side),
# {100, ticks} wait. What follows a script's end is decided in ActorPlayer.reset by stage and id.
# Only stages 3, 7, 17 and 25 have a dialog layout row, so stages 11 and 21 get no dialog.
# Every script opens with a wait: a dialog as step 0 would be opened inside onGameEvent(4), which
# then sets gameState back to 4, so the line is skipped and its text length left behind.
WAIT = [[100, 10]]
PLAYER_SCRIPTS = [[[100, 5]] + script for script in [
    [dialog(18), dialog(19, 1)] + WAIT,     # 0  stage 25 arrival
    [dialog(20), [100, 20]],                # 1  stage 25 boss beaten -> ending
    [dialog(7), dialog(8, 1)] + WAIT,       # 2  stage 3 arrival
    [dialog(9)] + WAIT,                     # 3  stage 3 boss beaten -> script 16
    [dialog(11), dialog(12, 1)] + WAIT,     # 4  stage 7 arrival
    [dialog(13)] + WAIT,                    # 5  stage 7 boss beaten -> script 18
    WAIT,                                   # 6
    [[100, 30]],                            # 7  stage 11 boss beaten -> stage 12
    [dialog(15), dialog(16, 1)] + WAIT,     # 8  stage 17 arrival
    WAIT,                                   # 9
    WAIT,                                   # 10
    [[100, 30]],                            # 11 stage 21 boss beaten -> stage 22
    [dialog(17), [100, 20]],                # 12 stage 17 boss beaten -> stage 18
    [dialog(17), [100, 20]],                # 13 (same)
    [[100, 20]],                            # 14 stage 21 arrival
    WAIT,                                   # 15
    [dialog(10), [100, 20]],                # 16 stage 3 -> stage 4
    [dialog(10), [100, 20]],                # 17 (same)
    [dialog(14), [100, 20]],                # 18 stage 7 -> stage 8
    [dialog(14), [100, 20]],                # 19 (same)
]]

# enemyDemo[subState][track]; stages.py sets subState = mode2 = the enemy variant 0..5.
# BossEnemy mode 2 runs track 3 (the enemy's suitPatterns row, stages.py), then 1, then 0, then 3
# again; formations switch tracks 3 <-> 2 by distance, and variant 3 goes to track 4 after action
# 9. Track 3 here is never read. No absolute positions: {0} stand, {1} attack (variants 0, 2, 4, 5
# fire at its end, 3 swoops toward the player), {9} drop a shot (variant 3), {100, ticks} wait.
# No jump {5}: for variant 4 action 5 has no gravity and never ends (it would rise forever).
ENEMY_DEMO = [
    # track 0 (idle)       1 (attack)                        2 (near the player)  3     4
    [[[0], [100, 20]], [[1], [1], [1], [100, 10]], [[1], [100, 10]], WAIT, [[0], [100, 20]], WAIT],  # 0 turret
    [[[0], [100, 20]], [[1], [100, 10]], [[1], [100, 15]], WAIT, [[0], [100, 20]], WAIT],            # 1 melee
    [[[0], [100, 30]], [[1], [100, 20]], [[1], [100, 20]], WAIT, [[0], [100, 30]], WAIT],            # 2 shield
    [[[1], [100, 10]], [[1], [1], [9]], [[1], [100, 10]], WAIT, [[1], [100, 20], [1]], WAIT],        # 3 flyer
    [[[0], [100, 20]], [[1], [100, 10]], [[1], [100, 10]], WAIT, [[0], [100, 20]], WAIT],            # 4 shooter
    [[[0], [100, 20]], [[1], [1], [1], [1], [100, 10]], [[1], [100, 10]], WAIT, [[0], [100, 20]], WAIT],  # 5 shooter
]

# dropTable[enemy col 6]: {drop flag (-1 = none), experience}.
DROP_TABLE = [[0, 2], [-1, 1], [0, 3], [-1, 5], [0, 8], [-1, 10], [0, 20], [-1, 50]]

# personStatsC[equipment id]: {id, price, defence bonus %}; id 0 is the default equipment.
PERSON_STATS_C = [[0, 0, 0], [1, 0, 10], [2, 0, 20], [3, 0, 30]]


# =============================================================================================
# Writers
# =============================================================================================
def write_images(out):
    for i, (path, w, h) in enumerate(IMAGES):
        fmt.masked_png(os.path.join(out, path), w, h, FIXED_COLOURS.get(path, colour(i)))


def write_texts(out):
    fmt.write(os.path.join(out, 'string'), fmt.string_array(DIALOG))
    sections = [fmt.string_array(s) for s in (UI_TEXTS, ABOUT_LINES, SPARE_STRINGS, SPARE_STRINGS)]
    offsets = [0, 746, 1536, 2060]          # GameLoader.stringOffsets
    data = b''
    for off, body in zip(offsets, sections):
        assert len(data) <= off, 'StringData section before offset %d is too long' % off
        data += b'\0' * (off - len(data)) + body
    fmt.write(os.path.join(out, 'StringData'), data)


def write_tables(out):
    fmt.write(os.path.join(out, 'DrawData'), draw_data())
    fmt.write(os.path.join(out, 'OtherData'), fmt.sectioned([
        fmt.byte_matrix(CAMERA_EVENTS),     # 0 cameraEvents
        fmt.short_matrix(OTHER_SHORTS_A),   # 1 otherShortsA
        fmt.short_matrix(BOSS_TABLE),       # 2 bossTable
        fmt.byte_matrix(ACTION_MAP),        # 3 actionMap
    ]))
    fmt.write(os.path.join(out, 'PersonData'), fmt.sectioned([
        fmt.short_cube(BOSS_DEMO),          # 0 bossDemo
        fmt.int_matrix([]),                 # 1 unused
        fmt.short_cube(PLAYER_SCRIPTS),     # 2 personSprites
        fmt.short_quad(ENEMY_DEMO),         # 3 enemyDemo
        fmt.short_quad([]),                 # 4 unused
        fmt.short_matrix(DROP_TABLE),       # 5 dropTable
        fmt.short_matrix(PERSON_STATS_C),   # 6 personStatsC
        fmt.byte_matrix([]),                # 7-10 unused
        fmt.short_matrix([]),
        fmt.byte_matrix([]),
        fmt.short_matrix([]),
    ]))
    # MenuData: four short matrices that nothing reads.
    fmt.write(os.path.join(out, 'MenuData'), fmt.sectioned([fmt.short_matrix([[0]])] * 4))


def main():
    out = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else OUT)
    write_images(out)
    write_texts(out)
    write_tables(out)
    stages.write(out)
    print('resources written to', out)


if __name__ == '__main__':
    main()
