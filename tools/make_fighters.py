#!/usr/bin/env python3
"""Writes the fighters' move data into src/main/resources (read by DataLoader and Fighter.loadData).

X defIndex.bin  short table, one row per action:
    id, anim, duration (0 = until stun/landing ends it), next action (0 = idle, or fall when airborne),
    flags, vx (px per tick, forward), vy (set at start when flags has SETVY), hurt box height.
    A row with id -1 holds the fighter's stats: (-1, damage percent).
X trigger.bin  one entry, one row per trigger, tried in order (own file first, then common):
    action, key edge mask, held mask, from (-1 free on the ground, -2 free in the air, else an
    action id), least stateTimer in that action, flags.
X data.bin     one entry per defIndex row of the same file, one row per timed event:
    HIT    t, 0, last t, box x, box y, w, h, damage, stun, push, launch
    MOVE   t, 1, vx, vy, mask (1 sets vx, 2 sets vy)
    SHOT   t, 2, effect anim, vx, damage, stun, height
    DUST   t, 3, effect anim, dx, dy
    GRAB   t, 4, reach, hold ticks, damage
    SCREEN t, 5, freeze ticks, flash ticks, rgb, shake ticks
    AURA   t, 6, effect anim, ticks
Box x is forward from the feet, box y is up from the feet (negative), as on the screen.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

FREE, AIR, HOVER, SETVY, KEEPV, ATK, HURT, INV = 1, 2, 4, 8, 16, 32, 64, 128
HIT, MOVE, SHOT, DUST, GRAB, SCREEN, AURA = range(7)
K_UP, K_JF, K_JB, K_ATK, K_SP1, K_SP2, K_DOWN = 0x201, 0x400, 0x100, 0x1000, 0x10000, 0x4000, 0x8002
V_FWD, V_BACK = 0x40000000, 0x20000000
T_LOW, T_BAR, T_CLOSE, T_JF, T_JB = 1, 2, 4, 8, 16
FX_SPARK, FX_GUARD, FX_SHOT, FX_DUST, FX_AURA = 1, 2, 3, 4, 5

# (id, anim, duration, next, flags, vx, vy, height), events
COMMON = [
    ((0, 0, 0, 0, FREE, 0, 0, 76), []),
    ((10, 1, 0, 0, FREE, 3, 0, 76), []),
    ((11, 2, 0, 0, FREE, -2, 0, 76), []),
    ((20, 3, 0, 0, FREE, 0, 0, 50), []),
    ((30, 7, 0, 0, 0, 0, 0, 76), []),
    ((41, 4, 0, 42, AIR | SETVY, 0, -12, 60), []),
    ((42, 5, 0, 42, AIR | KEEPV, 0, 0, 60), []),
    ((43, 6, 4, 0, 0, 0, 0, 60), [(0, DUST, FX_DUST, 0, 0)]),
    ((180, 26, 0, 180, INV, 0, 0, 76), []),
    ((185, 27, 0, 185, INV, 0, 0, 76), []),
    ((190, 28, 30, 0, INV, 0, 0, 76), []),
    ((1000, 10, 12, 0, ATK, 0, 0, 76), [(3, HIT, 5, 8, -68, 40, 22, 5, 10, 3, 0)]),
    ((1010, 11, 12, 0, ATK, 1, 0, 76), [(3, HIT, 5, 8, -60, 44, 24, 6, 12, 3, 0), (4, MOVE, 0, 0, 1)]),
    ((1020, 12, 16, 0, ATK, 0, 0, 76), [(2, MOVE, 3, 0, 1), (5, HIT, 8, 6, -74, 50, 40, 9, 16, 6, 0), (8, MOVE, 0, 0, 1)]),
    ((1200, 13, 12, 42, AIR | KEEPV | ATK, 0, 0, 60), [(2, HIT, 9, 0, -50, 44, 40, 7, 14, 3, 0)]),
    ((1250, 14, 10, 42, AIR | HOVER | ATK, 2, 0, 60), [(0, MOVE, 2, 0, 3), (1, HIT, 3, 4, -60, 42, 36, 4, 14, 1, 0)]),
    ((1251, 15, 16, 42, AIR | HOVER | ATK, 1, 0, 60), [(0, MOVE, 1, 0, 3), (2, HIT, 4, 4, -56, 44, 36, 5, 18, 1, 0)]),
    ((1252, 16, 16, 42, AIR | HOVER | ATK, 1, 0, 60), [(0, MOVE, 1, 0, 3), (2, HIT, 4, 4, -70, 44, 44, 5, 18, 1, 0)]),
    ((1255, 17, 20, 42, AIR | SETVY | ATK, 0, -2, 60), [(4, MOVE, 5, 9, 3), (4, HIT, 14, 0, -40, 46, 40, 10, 20, 4, 7)]),
    ((1280, 22, 0, 0, HURT | KEEPV, 0, 0, 76), []),
    ((1290, 23, 0, 1295, HURT | KEEPV, 0, 0, 60), []),
    ((1295, 24, 24, 1296, HURT | INV, 0, 0, 20), [(0, DUST, FX_DUST, 0, 0)]),
    ((1296, 25, 10, 0, INV, 0, 0, 60), []),
    ((1300, 20, 24, 0, ATK, 0, 0, 76), [(3, GRAB, 64, 16, 12)]),
    ((1310, 21, 0, 1290, HURT | INV, 0, 0, 60), []),
]
TRIGGERS = [
    (41, K_JF, 0, -1, 0, T_JF), (41, K_JB, 0, -1, 0, T_JB), (41, K_UP, V_FWD, -1, 0, T_JF),
    (41, K_UP, V_BACK, -1, 0, T_JB), (41, K_UP, 0, -1, 0, 0),
    (1300, K_ATK, V_FWD, -1, 0, T_CLOSE), (1000, K_ATK, 0, -1, 0, 0),
    (1010, K_ATK, 0, 1000, 5, 0), (1020, K_ATK, 0, 1010, 5, 0),
    (1200, K_ATK, 0, -2, 0, 0), (1250, K_DOWN, 0, -2, 0, 0), (1251, K_DOWN, 0, 1250, 4, 0),
    (1252, K_DOWN, 0, 1251, 10, 0), (1255, K_DOWN, 0, 1252, 10, 0),
]
OWN_TRIGGERS = [
    (4100, K_SP1, 0, 1020, 5, 0), (4100, K_SP1, 0, -1, 0, 0), (4200, K_SP2, 0, 4100, 12, 0),
    (4200, K_SP2, 0, -1, 0, T_BAR), (4900, K_DOWN, 0, -1, 0, T_LOW), (4900, K_DOWN, 0, 1020, 5, T_LOW),
]
# dir, walk, back walk, damage %, shot (anim, speed, damage, height), rush (speed, damage, launch)
FACTIONS = [
    ("/ShaoLin", 3, 2, 105, (FX_SHOT, 6, 9, 50), (6, 13, 8)),
    ("/WuDang", 3, 3, 95, (FX_SHOT, 8, 7, 56), (8, 11, 6)),
    ("/EMei", 4, 3, 90, (FX_SHOT, 9, 7, 44), (9, 10, 7)),
    ("/MingJiao", 3, 2, 110, (FX_SHOT, 6, 10, 52), (7, 13, 9)),
    ("/GaiBang", 4, 2, 100, (FX_SHOT, 7, 8, 40), (8, 12, 8)),
    ("/WuDu", 3, 3, 100, (FX_SHOT, 7, 8, 48), (7, 12, 7)),
]
MAD = ["/Shaolin_Mad", "/Wudang_Mad", "/Emei_Mad", "/Mingjiao_Mad", "/Gaibang_Mad", "/Wudu_Mad"]


def own_moves(walk, back, pct, shot, rush):
    anim, speed, dmg, height = shot
    rvx, rdmg, rlaunch = rush
    return [
        ((-1, pct, 0, 0, 0, 0, 0, 0), []),
        ((10, 1, 0, 0, FREE, walk, 0, 76), []),
        ((11, 2, 0, 0, FREE, -back, 0, 76), []),
        ((4100, 30, 26, 0, ATK, 0, 0, 76), [(8, SHOT, anim, speed, dmg, 16, height)]),
        ((4200, 31, 24, 0, ATK, rvx, 0, 76),
         [(3, HIT, 9, 4, -72, 46, 56, rdmg, 20, 4, rlaunch), (10, MOVE, 0, 0, 1)]),
        ((4900, 32, 48, 0, ATK, 0, 0, 76),
         [(0, SCREEN, 10, 4, 0xFFFFFF, 8), (0, AURA, FX_AURA, 48), (6, MOVE, rvx - 2, 0, 1)]
         + [(t, HIT, t + 2, 0, -72, 44, 60, 5, 20, 1, 0) for t in (8, 14, 20, 26)]
         + [(32, HIT, 34, 0, -76, 50, 70, 14, 24, 6, 9), (36, MOVE, 0, 0, 1)]),
    ]


def short_table(rows):
    out = struct.pack(">h", len(rows))
    for r in rows:
        out += struct.pack(">h", len(r)) + struct.pack(">%dh" % len(r), *r)
    return out


def int_tables(entries):
    out = struct.pack(">h", len(entries))
    for rows in entries:
        out += struct.pack(">h", len(rows))
        for r in rows:
            out += struct.pack(">h", len(r)) + struct.pack(">%di" % len(r), *r)
    return out


def write(base, moves, triggers):
    files = {"defIndex.bin": short_table([m[0] for m in moves]),
             "trigger.bin": int_tables([triggers]),
             "data.bin": int_tables([m[1] for m in moves])}
    for suffix, data in files.items():
        with open(os.path.join(OUT, base.lstrip("/") + suffix), "wb") as f:
            f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("/HuaShanCommon", COMMON, TRIGGERS)
    for (base, walk, back, pct, shot, rush), mad in zip(FACTIONS, MAD):
        write(base, own_moves(walk, back, pct, shot, rush), OWN_TRIGGERS)
        a, s, d, h = shot
        write(mad, own_moves(walk + 1, back, pct + 20, (a, s + 1, d + 2, h), (rush[0] + 1, rush[1] + 2, rush[2])),
              OWN_TRIGGERS)


if __name__ == "__main__":
    main()
