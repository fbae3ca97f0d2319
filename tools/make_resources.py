#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources/ (python3, standard library only).

All art is a blank placeholder: each image is ONE flat colour (a 1-bit indexed PNG). The formats
are fixed by the Java code: Layer.load/selectVariant (sheets), GameCanvas.readAnimEntry
(/anim.bin), openPakEntry/loadPakImage/loadMusicData (.pak), loadStringTable (/Str_index),
applyPaletteMasks (/pbg masks). The move data come from tools/make_fighters.py. Output is deterministic.
Run: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG, sheets, pak, sound

def chunk(tag, data):
    return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))


def plte(rgb):
    return chunk(b'PLTE', bytes(rgb) * 2)  # two equal entries: enough for any 1-bit decoder


def png_parts(w, h, rgb):
    """A w x h PNG of one flat colour split as (signature + IHDR, PLTE, IDAT + IEND)."""
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
    rows = (b'\0' * (1 + (w + 7) // 8)) * h  # filter byte 0, every pixel palette index 0
    return head, plte(rgb), chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')


def png(w, h, rgb):
    return b''.join(png_parts(w, h, rgb))


def rgb(c):
    return (c >> 16, (c >> 8) & 255, c & 255)


def tint(c, v):
    """Colour c in variant v: 0 as is, 1 and 2 channels rotated, 3 darker (the rain variant)."""
    r, g, b = rgb(c)
    return [(r, g, b), (g, b, r), (b, r, g), (r // 2, g // 2, b // 2)][v]


def sheet(name, sizes, variants):
    """Layer sheet: u8 variantCount, u8 imageCount, then per variant per image u16 length + PNG."""
    out = bytearray([len(variants), len(sizes)])
    for colours in variants:
        for (w, h), c in zip(sizes, colours):
            p = png(w, h, c)
            out += struct.pack('>H', len(p)) + p
    write(name, bytes(out))


def pak(entries):
    """LE u16 N, N u32 offsets from the data start (the last one is the end sentinel), data."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return (struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets)
            + b''.join(entries))


def tile_entry(w, h, colours):
    """TILESET1 image entry: the PNG split at PLTE, one palette chunk per colour variant."""
    head, _, tail = png_parts(w, h, rgb(colours[0]))
    chunks = [plte(rgb(c)) for c in colours]
    return (struct.pack('<HHH', len(head), len(tail), len(chunks[0])) + head + tail
            + struct.pack('<H', len(chunks)) + b''.join(chunks))


def midi(notes, program):
    """Format-0 standard MIDI file playing notes (one beat each) on one channel."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, program])
    for n in notes:
        ev += bytes([0, 0x90, n, 100, 96, 0x80, n, 0])
    ev += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)


def wav(freq, rate=8000, seconds=0.2):
    """8 kHz 8-bit mono PCM square-wave tone."""
    n = int(rate * seconds)
    data = bytes(200 if (i * 2 * freq // rate) % 2 == 0 else 56 for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', n) + data)


# ---------------------------------------------------------------- /anim.bin

def R(img, x, y, w, h):
    """One part: image img's top-left w x h region drawn at (x + dx, y + dy)."""
    return (img, x, y, w, h)


def C(img, w, h, cx=0, cy=0):
    """A part centred on (cx, cy) relative to the draw point."""
    return (img, cx - w // 2, cy - h // 2, w, h)


def loop(*frames, t=8):
    return [(f, t, 0, 0) for f in frames]


def anim_record(sid, frames, anims):
    """One readAnimEntry record; returns it and the image sizes its rects need."""
    rects, parts = [], []
    for f in frames:
        for img, x, y, w, h in f:
            if (img, w, h) not in rects:
                rects.append((img, w, h))
            parts.append((rects.index((img, w, h)), x, y, 0))
    sizes = {}
    for img, w, h in rects:
        ow, oh = sizes.get(img, (1, 1))
        sizes[img] = (max(ow, w), max(oh, h))
    entries = [e for a in anims for e in a]
    out = struct.pack('>BH', sid, len(rects))
    out += b''.join(struct.pack('>5h', img, 0, 0, w, h) for img, w, h in rects)
    out += bytes([len(frames)]) + bytes(len(f) for f in frames)
    out += b''.join(struct.pack('>4h', *p) for p in parts)
    out += bytes(24 * len(frames))  # 12 s16 extra per frame, all zero for now
    out += bytes([len(anims)]) + bytes(len(a) for a in anims)
    out += bytes(e[0] for e in entries) + bytes(e[1] for e in entries)
    out += b''.join(struct.pack('>bb', e[2], e[3]) for e in entries)
    return out, sizes


FACTION = [0xC03020, 0x2060C0, 0xE060A0, 0xD0A020, 0x806040, 0x30A050]  # factionDirs order
SKIN = 0xF0C8A0


def set_logo():  # 0 /BJAlogo, anim 0 drawn at (160,120); state 0 waits for finished
    return [0x2040C0, 0xE0E0E0], {0: [C(0, 160, 60)], 1: [C(0, 160, 60), C(1, 120, 8, 0, 20)]}, \
        {0: loop(0, 1, t=15)}


def set_mainmenu():  # 1 /mainmenu, everything drawn at (160,120); anim 1 at (160 - x0, 110)
    f = {i: [R(1, -48, -79 + 16 * i, 6, 12), R(1, 42, -79 + 16 * i, 6, 12)] for i in range(12)}
    f[19] = [R(0, -50, -82, 100, 164)] + [R(2, -36, -77 + 16 * i, 40 + i * 13 % 36, 8) for i in range(10)]
    f[20] = [R(3, -60, -114, 120, 24)]
    f[21] = f[20] + [R(4, 40, -110, 12, 16)]
    f[22] = [R(4, -20, -104, 40, 10)]
    f[23] = [R(1, -54, -86, 4, 4), R(1, 50, 80, 4, 4)]
    f[24] = [R(1, 50, -86, 4, 4), R(1, -54, 80, 4, 4)]
    return [0x203060, 0xF0C020, 0x8090B0, 0xC03020, 0xE0E0F0], f, \
        {0: loop(20, 21, t=10), 1: [(22, 10, 0, 0), (22, 10, 0, 1)], 2: loop(23, 24)}


def grow(f, first, anchor_y, panel_y, height):
    """Frames first..first+3: the pause panel growing from its centre, all inside the final
    panel (drawn on top afterwards), so the restart of the looping animation stays hidden."""
    top = panel_y - 77
    for k in range(4):
        h = height * (k + 1) // 4
        f[first + k] = [R(0, -70, top + (height - h) // 2 - anchor_y, 140, h)]


def set_arrow():  # 2 /arrow: shared UI frames
    f = {0: [R(4, 4, -12, 312, 22)]}  # tutorial text box, at (0,75)
    f[1] = [R(0, -70, -77, 140, 131)] + [R(2, -40, -68 + 31 * b, 80, 18) for b in range(4)]
    f[2] = [R(0, -70, -77, 140, 193)] + [R(2, -40, -68 + 31 * b, 80, 18) for b in range(6)]
    f.update({17 + b: [R(6, -40, -68 + 31 * b, 80, 18)] for b in range(4)})
    f.update({21 + b: [R(6, -40, -68 + 31 * b, 80, 18)] for b in range(6)})
    f.update({4 + i: [C(5, 6 - 2 * i, 6 - 2 * i)] for i in range(3)})  # particles
    f[7], f[8] = [R(1, -90, -82, 10, 14)], [R(1, -88, -82, 10, 14)]  # option cursor
    f[9] = [R(1, -40, -50, 80, 2)]  # pause highlight
    f[10], f[11] = [R(1, -14, -89, 10, 10)], [R(1, -12, -89, 10, 10)]  # yes/no and pause arrow
    f[12] = [R(1, 60, 194, 8, 12), R(1, 252, 194, 8, 12)]  # select screen, at (0,0)
    f[13] = [R(1, 58, 194, 8, 12), R(1, 254, 194, 8, 12)]
    f[14] = [R(1, -4, -88, 8, 4), R(1, -4, 84, 8, 4)]  # main menu arrows
    f[15] = [R(1, -4, -90, 8, 4), R(1, -4, 86, 8, 4)]
    grow(f, 30, 268, 141, 131)
    grow(f, 45, 253, 120, 193)
    f[29] = [R(0, -95, -95, 190, 196)]  # options panel
    f.update({37 + i: [C(2, 10 + 3 * i, 10)] for i in range(6)})  # soft-key labels
    f[43], f[44] = [R(3, 0, 220, 50, 20)], [R(3, 270, 220, 50, 20)]  # soft-key panels, at (0,0)
    f[75] = [R(0, -100, -40, 200, 84)]  # dialog box, at (x,118)
    a = {0: [(0, 10, 0, 0)], 1: loop(10, 11, t=6), 3: loop(30, 31, 32, 33, t=5),
         4: loop(45, 46, 47, 48, t=5), 5: loop(14, 15), 7: loop(4, 5, 6, t=4),
         8: [(9, 8, 0, 0), (9, 8, 0, 1)], 9: loop(7, 8, t=6), 10: loop(12, 13)}
    return [0x302850, 0xF0D000, 0xC0C0C0, 0x506070, 0x101830, 0xFFA040, 0x60C060], f, a


def set_option():  # 3 /option: option rows r at y 30 + 39r, drawn at (160,120)
    def row(r):
        return -82 + 39 * r
    f = {1: [R(0, -85, row(r), 60, 14) for r in range(5)],
         2: [R(4, -98, -116, 196, 212)],  # help backdrop
         27: [R(5, 0, 0, 172, 30)]}  # greyed row, at (75,30) / (75,147)
    for v in range(3):
        f[3 + v] = [R(3, -10, row(0), 30 + 25 * v, 14)]
        f[10 + v] = [R(3, -10, row(3), 30 + 25 * v, 14)]
    for fr, r in ((6, 1), (8, 2), (13, 4)):
        f[fr], f[fr + 1] = [R(1, -10, row(r), 40, 14)], [R(2, -10, row(r), 20, 14)]
    return [0x8090B0, 0x40C040, 0xC04040, 0xE0B030, 0x283858, 0x404040], f, {0: [(0, 20, 0, 0)]}


def set_deciding():  # 4 /Deciding: role select (slot k centred at x 85 + 25k, y 200) and versus
    f = {0: [R(0, -90, 66, 180, 28)] + [R(1, -85 + 25 * k, 70, 20, 20) for k in range(7)]}
    f.update({6 + i: [R(3, 48, 60 + 19 * i, 53, 8)] for i in range(3)})
    f.update({10 + k: [R(2, 73 + 25 * k, 187, 24, 3), R(2, 73 + 25 * k, 210, 24, 3)] for k in range(7)})
    f[17] = [R(4, 60, 6, 200, 18)]
    f.update({18 + i: [C(0, 60 * (i + 1), 45 * (i + 1))] for i in range(4)})
    f[22], f[23] = [C(5, 40, 30)], [C(5, 44, 34)]
    f[24] = [R(0, -120, -20, 240, 40)]
    f.update({48 + p: [C(8 + p, 100, 100)] for p in range(6)})
    f[54], f[55], f[56] = [R(2, -79, 50, 8, 8)], [R(6, -81, 40, 12, 8)], [R(7, -81, 40, 12, 8)]
    f[57], f[58] = [R(5, -83, 96, 16, 6)], []
    f[64] = [R(0, -120, -66, 70, 62)]
    a = {0: loop(22, 23, t=6), 1: [(55, 10, 0, 0)], 3: loop(18, 19, 20, 21, t=6),
         4: loop(57, 58), 5: [(54, 6, 0, 0), (54, 6, 0, 2)], 6: [(56, 10, 0, 0)]}
    return [0x304070, 0x7080A0, 0xF0D020, 0x40D060, 0xC04040, 0xF08020, 0x4080F0, 0xF04080] + FACTION, f, a


def set_selectcolor():  # 5 /selectcolor: mode select, everything at (0,0)
    f = {4: [R(0, 30, 30, 260, 100)] + [R(1, 40 + 82 * i, 96, 74, 26) for i in range(3)]}
    f.update({i: [R(2, 40 + 82 * i, 96, 74, 26)] for i in range(3)})
    f[5], f[6] = [R(4, 100, 40, 120, 20)], [R(4, 98, 38, 124, 24)]
    f[7] = [R(3, 118, 172, 10, 16), R(3, 192, 172, 10, 16)]
    f[8] = [R(3, 116, 172, 10, 16), R(3, 194, 172, 10, 16)]
    return [0x283050, 0x6070A0, 0xF0C020, 0xE0E0E0, 0xC04040], f, {0: loop(5, 6), 1: loop(7, 8)}


BANNERS = [0xE04040, 0xE08040, 0xE0C040, 0x40C0E0, 0xF02020, 0x40E080, 0xF0E040, 0xA0A0A0, 0x8040C0]


def set_interface():  # 6 /interface: HUD drawn at (160,120) unless noted, banners, combo digits
    f = {d: [R(4, 0, 10 - d, 8, 4 + d)] for d in range(10)}  # clock digits at (154,32)/(164,32)
    f[10] = [R(0, -153, -96, 98, 14), R(0, 55, -96, 98, 14)]
    f[11] = [R(0, x, y, 85, 2) for x in (-140, 55) for y in (88, 102)]
    f[12], f[139] = [R(1, -151, -94, 94, 10)], [R(2, -151, -94, 94, 10)]  # life, clip (9,26,..)
    f[13], f[140] = [R(1, 57, -94, 94, 10)], [R(2, 57, -94, 94, 10)]  # clip (217..311,26,..)
    f[14], f[15] = [R(3, -138, 90, 81, 12)], [R(3, 57, 90, 81, 12)]  # power, y 210
    f[16], f[17] = [R(7, -151, -83, 94, 3)], [R(7, 57, -83, 94, 3)]  # hit flash
    f.update({19 + d: [R(4, 0, 16 - 2 * d, 18, 4 + 2 * d)] for d in range(10)})  # combo digits
    f[29], f[30] = [R(8, -26, 2, 50, 16)], [R(8, -28, 0, 54, 20)]
    f.update({31 + k: [R(4, -6, -4 - k, 12, 2 + k)] for k in range(10)})  # bar count at (19,212)
    f.update({41 + a: [C(9 + a, 100 + 10 * a, 30)] for a in range(9)})  # round banners
    f.update({56 + p: [R(6, -120, 20, 40 + 6 * p, 16)] for p in range(7)})  # winner name
    f[137] = [R(0, -10, -92, 26, 22)]  # clock box
    f[138] = [R(8, -45, 20, 40, 16)]  # "wins"
    a = {n: [(41 + n, 5, 0, -12), (41 + n, 5, 0, -6), (41 + n, 20, 0, 0)] for n in range(9)}
    a[19] = loop(29, 30, t=6)
    return [0x202840, 0xE0C020, 0xC03030, 0x3080F0, 0xF0F0F0, 0xE08020, 0x60C060, 0xFFFFFF,
            0xF08020] + BANNERS, f, a


def set_teach():  # 7 /teach: anim 0 at (160,185), hints 1-10 at (0,0)
    f = {0: [R(0, -10, 10, 24, 8)], 12: []}
    f.update({n + 1: [R(1 + n % 5, 240, 95, 30 + 3 * n, 30)] for n in range(1, 11)})
    a = {0: [(0, 6, 0, 0), (0, 6, 4, 0), (0, 6, 8, 0)]}
    a.update({n: [(n + 1, 10, 0, 0), (12, 4, 0, 0)] for n in range(1, 11)})
    return [0xF0D020, 0x40C0F0, 0xF06040, 0x60E060, 0xE040E0, 0xF0F0F0], f, a


def set_stage_back(sky):  # 8/10/12/14 *_NB at (0, scrollY): the fight's backdrop
    f = {i: [R(0, 0, 0, 320, 240), R(1, 40 + 10 * i, 30, 50, 14)] for i in range(4)}
    return [sky, 0xF0F0F0], f, {0: loop(0, 1, 2, 3)}


def set_stage_floor(ground):  # 9/11/13/15 *_NF at (scrollX, scrollY): floor strip and posts
    f = {0: [R(0, 160 * i, 185, 160, 55) for i in range(3)]
         + [R(1, 74 + 160 * i, 125, 12, 60) for i in range(3)]}
    return [ground, 0x603020], f, {0: [(0, 20, 0, 0)]}


def set_fighter(colour):  # 16-21: a figure about 40x80 anchored at the feet
    stand = [R(0, -20, -64, 40, 64), R(1, -10, -80, 20, 16)]
    f = {0: stand, 1: [R(0, -20, -62, 40, 62), R(1, -10, -78, 20, 16)],
         2: [R(0, -20, -40, 40, 40), R(1, -10, -56, 20, 16)],
         3: [R(0, -18, -100, 36, 56), R(1, -10, -116, 20, 16)],
         4: stand + [R(1, 20, -60, 28, 8)], 5: stand + [R(1, 20, -30, 32, 10)],
         6: [R(0, -28, -62, 40, 62), R(1, -22, -78, 20, 16)],
         7: [R(0, -40, -20, 64, 20), R(1, 24, -18, 16, 16)]}
    a = {n: [(2 + n % 6, 10, 0, 0), (0, 10, 0, 0)] for n in range(64)}
    a[0] = loop(0, 1)
    return [colour, SKIN], f, a


def set_effect():  # 22 /effect: sparks, streak band (anim 6), ground shadow frame 35
    f = {i: [C(0, 4 + 4 * i, 4 + 4 * i)] for i in range(4)}
    f.update({4 + i: [C(3, 6 + i % 5 * 4, 6 + i % 5 * 4)] for i in range(26)})
    f.update({30 + i: [R(1, (40 * i + 100 * k) % 260, 6 + 10 * k, 60, 2) for k in range(3)]
              for i in range(4)})
    f[34], f[35] = [], [R(2, -20, -3, 40, 6)]
    a = {0: loop(0, 1, 2, 3, t=3), 6: loop(30, 31, 32, 33, t=4)}
    a.update({n: loop(3 + n, 8 + n, t=4) for n in range(1, 6)})
    return [0xFFE060, 0x6040A0, 0x000000, 0xFF8040], f, a


def set_portrait(colour):  # 23-29 still frame 0 at (250,183) and (x,215): anchored bottom-centre
    return [colour], {0: [R(0, -50, -150, 100, 150)]}, {0: [(0, 20, 0, 0)]}


def set_swatch(colour):  # 30-35 /SelectColor_*: colour preview at (160,180)
    return [colour], {0: [C(0, 50, 40)], 1: [C(0, 54, 44)]}, {0: loop(0, 1)}


def set_splash():  # 36 /splash at (160, 120 + slide)
    return [0xD04020, 0xF0E0A0], {0: [C(0, 200, 60)], 1: [C(0, 200, 60), R(1, -90, 20, 180, 6)]}, \
        {0: loop(0, 1, t=10)}


def set_loading():  # 37 /loading frame 0 at (160,110): the track /LoadL slides down
    return [0x405080], {0: [R(0, -10, -60, 20, 160)]}, {0: [(0, 20, 0, 0)]}


def set_menu_figure(k):  # 38-41 /mainmenu_ren*: figures beside the menu, at (0,0)
    x = [10, 50, 234, 274][k]
    f = {0: [R(0, x, 140, 36, 70), R(1, x + 8, 124, 20, 16)],
         1: [R(0, x, 142, 36, 68), R(1, x + 8, 126, 20, 16)]}
    return [FACTION[k], SKIN], f, {0: loop(0, 1, t=10)}


STAGES = [('HuaShan', 0x6090D0, 0x507040), ('ShaoLinSi', 0xD0A070, 0x806040),
          ('Emeishan', 0x90C0E0, 0x608060), ('ZhuLin', 0x70B080, 0x405030)]
PORTRAITS = [('emei', FACTION[2]), ('gaibang', FACTION[4]), ('mingjiao', FACTION[3]), ('shaolin', FACTION[0]),
             ('wudang', FACTION[1]), ('wudu', FACTION[5]), ('random', 0x909090)]
SWATCHES = ['shaolin', 'Wudang', 'Emei', 'mingjiao', 'Gaibang', 'Wudu']

# set id -> (sheet file, number of colour variants, spec)
SETS = {0: ('BJAlogo', 1, set_logo()), 1: ('mainmenu', 1, set_mainmenu()), 2: ('arrow', 1, set_arrow()),
        3: ('option', 1, set_option()), 4: ('Deciding', 1, set_deciding()),
        5: ('selectcolor', 1, set_selectcolor()), 6: ('interface', 1, set_interface()),
        7: ('teach', 1, set_teach()), 22: ('effect', 1, set_effect()),
        36: ('splash', 1, set_splash()), 37: ('loading', 1, set_loading())}
for i, (stage, sky, ground) in enumerate(STAGES):
    SETS[8 + 2 * i] = (stage + '_NB', 4, set_stage_back(sky))
    SETS[9 + 2 * i] = (stage + '_NF', 4, set_stage_floor(ground))
for i, name in enumerate(['ShaoLin', 'WuDang', 'EMei', 'MingJiao', 'GaiBang', 'WuDu']):
    SETS[16 + i] = (name, 4, set_fighter(FACTION[i]))
    SETS[30 + i] = ('SelectColor_' + SWATCHES[i], 4, set_swatch(FACTION[i]))
for i, (name, colour) in enumerate(PORTRAITS):
    SETS[23 + i] = ('selectplayer_' + name, 1, set_portrait(colour))
for k in range(4):
    SETS[38 + k] = ('mainmenu_ren%d' % k, 1, set_menu_figure(k))
MASKED = (6, 16, 17, 18, 19, 20, 21, 22)  # sets whose sheet gets a /pbg<set> alpha mask
SHADOW = (22, 2)  # /pbg22 makes image 2 of /effect (the ground shadow) half transparent


def make_sheets_and_anim():
    records = b''
    for sid in range(42):
        name, nvar, (colours, frames, anims) = SETS[sid]
        frame_list = [frames.get(i, []) for i in range(max(frames) + 1)]
        anim_list = [anims.get(i, [(0, 20, 0, 0)]) for i in range(max(anims) + 1)]
        rec, need = anim_record(sid, frame_list, anim_list)
        records += rec
        sizes = [need.get(i, (8, 8)) for i in range(len(colours))]
        sheet(name, sizes, [[tint(c, v) for c in colours] for v in range(nvar)])
        if sid in MASKED:  # same image sizes, flat grey: the low byte becomes the alpha
            alphas = [0x80 if (sid, i) == SHADOW else 0xFF for i in range(len(sizes))]
            sheet('pbg%d' % sid, sizes, [[(a, a, a) for a in alphas]])
    write('anim.bin', records + b'\xff')


# ---------------------------------------------------------------- the other resources

GLYPHS = 16


def make_text():
    """/stringc: one 14x14 flat image per glyph; /Str_index: 48 placeholder glyph strings."""
    sheet('stringc', [(14, 14)] * GLYPHS, [[tint(0x80C0F0, g % 3) if g % 4 else (240, 240, 240)
                                            for g in range(GLYPHS)]])
    lengths = [1 + i * 7 % 18 for i in range(48)]
    glyphs = [(i + j) % GLYPHS for i, n in enumerate(lengths) for j in range(n)]
    write('Str_index', struct.pack('>h', len(lengths)) + struct.pack('>%db' % len(lengths), *lengths)
          + struct.pack('>%dh' % len(glyphs), *glyphs))


def make_paks():
    tiles = [(160, 240, 0x203040), (320, 200, 0x402820), (320, 240, 0x182838), (160, 240, 0x283048)]
    write('TILESET1.pak', pak([tile_entry(w, h, [c, 0x306040, 0x603040, 0x101010])
                               for w, h, c in tiles]))
    music = [midi([60 + e, 64 + e, 67 + e, 72 + e], e) for e in range(8)]
    sounds = [wav(300 + 100 * i) for i in range(10)]
    write('BGM.pak', pak(music + sounds + [midi([48, 55, 60], 18)]))


def make_images():
    for i, (w, h) in enumerate([(60, 30), (50, 24), (70, 34)]):
        write('fog%d.png' % i, png(w, h, (208, 208, 224)))
    for i, (w, h) in enumerate([(2, 12), (2, 10), (1, 14)]):
        write('rain%d.png' % i, png(w, h, (192, 208, 240)))
    write('buy', png(320, 240, (24, 32, 56)))  # purchase-screen backdrop
    write('GAME0', png(200, 120, (64, 96, 160)))  # ad picture, centred at (160,87)
    write('LoadL', png(40, 30, (240, 200, 64)))  # slides down the /loading track, centred x 160


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    make_sheets_and_anim()
    make_text()
    make_paks()
    make_images()
