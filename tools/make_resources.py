#!/usr/bin/env python3
"""Writes every file of src/main/resources from the readable sources in tools/res.

Run from anywhere: python3 tools/make_resources.py   (Python 3 standard library only)
  res/texts/N.txt   text set N of /20, one line per index (line 1 = index 0); '^' breaks a line
  res/levels/N.txt  level or world-map pack /N: a character map plus an optional script (see LEGEND)
Packs ("/1" ...) are a big-endian length, then one LZMA "alone" block whose header holds the real
size; inside: u16 count, u16 chunks (1), u16 0, (count+1) u32 offsets, entries (1 skip byte each).
"""
import lzma, math, os, struct, sys, zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(TOOLS, 'res')
OUT = os.path.join(TOOLS, '..', 'src', 'main', 'resources')
sys.path.insert(0, TOOLS)
from bank import bank  # noqa: E402

LEVEL_TYPES = (0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2, 0, 0)  # enemyTypes, per level index
# map character -> collision cell, base tile (255 = none)
CELLS = {'#': (24, 0), '=': (25, 1), '^': (26, 2)}
# map character -> (type, variant); an actor stands with its feet on the bottom of its cell;
# 'f' (type 78, no behaviour) makes scanLevelSprites load bank 44, which levels 6..9 draw.
# Counted items (tools/records.md): K key 30, p potion 31, L life 32, g gold 34, x experience 36,
# m map 37 (opens the map overlay). Record ids follow the player, then columns left to right.
# A line 'drop COL ROW TYPE [AMOUNT]' before 'script' (COL, ROW: 0-based character and map row of
# an enemy or boss; TYPE: a pickup character above or a type number) sets its record values
# 8 and 9: the pickup dropped on death and its amount (0 = the type's default). A line
# 'scene COL ROW EVENT' sets a boss's record value 10: the script event its defeat starts. A line
# 'room INDEX' sets the room's value 6, its index (backgroundMode; -3 draws black for both layers).
LEGEND = {'P': (0, 0), 'w': (10, 0), 'c': (14, 0), '$': (35, 0), 'h': (48, 0), 's': (82, 0),
          'H': (82, 1), 'S': (82, 2), 'k': (23, 0), 'E': (28, 0), 'B': (90, 0), 'f': (78, 0),
          'K': (30, 0), 'p': (31, 0), 'L': (32, 0), 'g': (34, 0), 'x': (36, 0), 'm': (37, 0)}
PICKUPS = (30, 31, 32, 34, 35, 36, 37, 48, 82)
# script op -> operand struct format (little-endian), sizes as loadScripts/runOpcode read them
OPS = {11: 'hh', 12: 'hh', 21: 'hh', 31: 'hh', 41: 'hh', 22: 'B', 32: 'B', 42: 'B',
       23: 'I', 24: 'I', 43: 'I', 44: 'I', 34: 'HH', 35: 'HHH', 36: 'HHHH', 37: 'H', 38: 'HH',
       39: 'HHH', 100: 'hhh', 101: 'h', 102: 'hB', 103: '', 104: 'h', 105: 'B', 106: 'B',
       107: 'I', 108: 'I', 109: '', 110: '', 111: 'BBBBhh', 112: 'B', 113: '', 114: 'hh',
       115: '', 116: 'BBBB', 117: 'BB', 118: '', 119: '', 120: 'B', 121: ''}


def packed(raw):
    """The outer file: LZMA alone block with the size field set (the game reads no end marker)."""
    a = lzma.compress(raw, format=lzma.FORMAT_ALONE,
                      filters=[{'id': lzma.FILTER_LZMA1, 'preset': 9, 'lc': 3, 'lp': 0, 'pb': 2}])
    blk = a[:5] + struct.pack('<Q', len(raw)) + a[13:]
    return struct.pack('>i', len(blk)) + blk


def pack(entries):
    """One-chunk pack; an entry of None is a null entry (equal offsets)."""
    head = struct.pack('<HHH', len(entries), 1, 0)
    off, body, offs = len(head) + 4 * (len(entries) + 1), b'', []
    for e in entries:
        offs.append(off + len(body))
        if e is not None:
            body += b'\0' + e
    offs.append(off + len(body))
    return head + struct.pack('<%dI' % len(offs), *offs) + body


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def png(w, h, rgb):
    row = b'\0' + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def textset(lines):
    out = b'\0' * 6 + struct.pack('>h', len(lines))
    for s in lines:
        b = s.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


def texts():
    rows = []
    for n in range(13):
        with open(os.path.join(RES, 'texts', '%d.txt' % n), encoding='utf-8') as f:
            rows.append(textset(f.read().rstrip('\n').split('\n')))
    return rows


def flips(n):
    return bytes((n + 3) // 4)


def dims(w, h):
    return struct.pack('<HH', w, h)


def script(lines):
    """event ID / block KIND [ACTOR] / at TICK op a b ..., op a b ...  ->  entry 1 bytes."""
    events = []
    for ln in lines:
        p = ln.replace(',', ' , ').split()
        if not p:
            continue
        if p[0] == 'event':
            events.append((int(p[1]), []))
        elif p[0] == 'block':
            events[-1][1].append((int(p[1]), int(p[2]) if len(p) > 2 else None, []))
        elif p[0] == 'at':
            ops, cur = [], []
            for t in p[2:] + [',']:
                if t == ',':
                    if cur:
                        op = int(cur[0])
                        ops.append(struct.pack('<b', op) + struct.pack('<' + OPS[op], *map(int, cur[1:])))
                    cur = []
                else:
                    cur.append(t)
            events[-1][1][-1][2].append(struct.pack('<hb', int(p[1]), len(ops)) + b''.join(ops))
    out = struct.pack('<b', len(events))
    for eid, blocks in events:
        out += struct.pack('<Hbxx', eid, len(blocks))
        for kind, actor, steps in blocks:
            out += struct.pack('<Bx', kind) + (struct.pack('<H', actor) if kind in (2, 3) else b'')
            out += struct.pack('<h', len(steps)) + b''.join(steps)
    return out


def level(n):
    """Pack /n: levels (alt layout, 17 entries) or world maps 11..15 (/14../18, 12 entries)."""
    with open(os.path.join(RES, 'levels', '%d.txt' % n)) as f:
        src = [ln.rstrip('\n') for ln in f if not ln.startswith(';')]
    cut = src.index('script') if 'script' in src else len(src)
    drops = {}
    for d in (r.split() for r in src[:cut] if r.startswith('drop ')):
        t = LEGEND[d[3]][0] if d[3] in LEGEND else int(d[3])
        drops[int(d[1]), int(d[2])] = (t, int(d[4]) if len(d) > 4 else 0)
    scenes = {(int(d[1]), int(d[2])): int(d[3]) for d in (r.split() for r in src[:cut] if r.startswith('scene '))}
    index = next((int(r.split()[1]) for r in src[:cut] if r.startswith('room ')), 0)
    rows = [r for r in src[:cut] if r and not r.startswith(('drop ', 'scene ', 'room '))]
    h, w = len(rows), max(map(len, rows))
    rows = [r.ljust(w, '.') for r in rows]
    idx = n - 3
    cells = bytes(CELLS.get(c, (0, 255))[0] for r in rows for c in r)
    base = bytes(CELLS.get(c, (0, 255))[1] for r in rows for c in r)
    # mid layer: 32 columns of hills 1..4 tiles above the ground; far layer: sky (sheet tile 0)
    ground = next(i for i, r in enumerate(rows) if set(r) == {'#'})
    mid = bytes(0 if row >= ground - 1 - col * 7 % 11 // 3 else 255 for row in range(h) for col in range(32))
    far = bytes(w * h)
    none = bytes([255]) * (w * h)
    if idx >= 11 and idx != 16:
        return pack([base, dims(w, h), flips(w * h), none, dims(w, h), flips(w * h),
                     mid, dims(32, h), flips(32 * h), far, dims(w, h), flips(w * h)])
    found = sorted((LEGEND[c][0] != 0, x, y, c) for y, r in enumerate(rows) for x, c in enumerate(r)
                   if c in LEGEND)  # the player first
    recs, ident = b'', 0
    for _, x, y, c in found:
        t, var = LEGEND[c]
        if t == 90 and LEVEL_TYPES[idx] == 3:
            t = 69
        ident += 1
        v = [t, ident, x * 16 + 8, y * 16 + 16, 0, 0, var]
        if (x, y) in drops:  # a drop shows only if bank 8 is loaded: the level needs a pickup
            assert t in (10, 14, 69, 90) and drops[x, y][0] in PICKUPS, (n, x, y, drops[x, y])
            assert any(LEGEND[d][0] in PICKUPS for _, _, _, d in found), n
            v += [0] + list(drops.pop((x, y)))
        if (x, y) in scenes:
            assert t in (69, 90), (n, x, y)
            v += [0] * (10 - len(v)) + [scenes.pop((x, y))]
        recs += struct.pack('<b%dh' % len(v), len(v), *v)
    assert not drops and not scenes, ('drop or scene without an enemy', n, drops, scenes)
    room = [22, ident + 1, 0, 0, 0, 0, index, 0, 0, 0, w * 16, h * 16]
    recs += struct.pack('<b12h', 12, *room)
    return pack([recs, script(src[cut + 1:]), cells, dims(w, h), b'', base, dims(w, h),
                 flips(w * h), none, dims(w, h), flips(w * h), mid, dims(32, h), flips(32 * h),
                 far, dims(w, h), flips(w * h)])


def sprite_banks():
    """/2: 52 placeholder banks; actor banks sized per tools/records.md, the rest small."""
    two = [[0, 1]] * 6
    actor = {0: (16, 32, 0x3080FF), 5: (16, 24, 0xE03030), 7: (16, 24, 0xB040E0),
             8: (12, 12, 0xFFD040), 9: (24, 32, 0x40E040), 12: (32, 48, 0x902020),
             13: (16, 24, 0xE08030), 21: (16, 24, 0xE08030)}
    out = []
    for i in range(52):
        if i == 12:  # bosses; animation 6: a mount's front piece over its rider (front half, above its back)
            w, h, c = actor[i]
            out.append(bank([(w, h, w // 2, h, 2), (12, 16, -4, 56)], two + [[2, 2]], ((c,), (c,), (c,))))
        elif i in actor:
            w, h, c = actor[i]
            out.append(bank([(w, h, w // 2, h, 2)], two, ((c,), (c,), (c,))))
        elif i == 17:  # effects: 9 melee, 16..21 bolts, 35 summon, 67 (frames 8..15; feet origin)
            anims = [list(range(7))] * 27 + [[]] * 41
            anims[9], anims[35], anims[67] = [8, 9], [12, 13], [14, 15]
            anims[16:22] = [[10, 11]] * 6
            out.append(bank([(8, 8, 4, 8, 8), (24, 16, 12, 16, 2), (12, 6, 6, 11, 2), (10, 10, 5, 13, 2),
                             (16, 16, 8, 16, 2)], anims, ((0xC0C0C0,), (0xFFFF80,), (0xFF8040,))))
        elif i == 33:  # HUD: digits 2..11, corners 25/26, map marker 39..41, path dot 44; 42, 71 blank;
            # a bank has one colour per palette, so the icons differ in shape, centred in their 8x8 slot:
            # 45 key 8x4, 46 potion 4x6, 47 life 8x8, 49 gold 6x6, 51 experience 4x4, 52 map 8x6,
            # magic 56..58 bars 2, 4, 6 wide
            out.append(bank([(8, 8, 0, 0, 2), (4, 7, 0, 0, 10), (8, 8, 0, 0, 13), (3, 3, 0, 0, 2),
                             (8, 8, 0, 0, 12), (8, 8, 4, 4, 3), (0, 0, 0, 0), (8, 8, 0, 0), (6, 6, 3, 3),
                             (8, 4, 0, -2), (4, 6, -2, -1), (8, 8, 0, 0, 2), (6, 6, -1, -1), (8, 8, 0, 0),
                             (4, 4, -2, -2), (8, 6, 0, -1), (8, 8, 0, 0, 3), (2, 8, -3, 0), (4, 8, -2, 0),
                             (6, 8, -1, 0), (8, 8, 0, 0, 12), (0, 0, 0, 0)],
                            [[22, 23, 24], [0, 1, 0, 1, 0], [44] * 8, [0], [0, 1], [0], [0, 1, 0]],
                            ((0xE0E0E0,),)))
        elif i == 42:  # dialog portraits
            out.append(bank([(32, 32, 0, 0, 3)], (), ((0x806040,),)))
        else:
            out.append(bank([(8, 8, 4, 8, 8)], [list(range(7))] * 27,
                            ((0xC0C0C0,), (0xFFFF80,), (0xFF8040,))))
    return out


def tile_banks():
    """/21: sheets 1, 5, 9 (far sky); 16x16 tile banks for mid, base and overlay layers."""
    colour = {2: 0x305030, 3: 0x806040, 4: 0x40A040, 6: 0x404070, 7: 0x707080, 8: 0x8080C0,
              10: 0x503030, 11: 0x905040, 12: 0xC07040, 15: 0x806040, 16: 0x40A040,
              19: 0x604060, 20: 0xA060A0}
    out = [None] * 21
    for i, c in ((1, 0x6090D0), (5, 0x202848), (9, 0x803020)):
        out[i] = bank([(128, 32, 0, 0)], (), ((c,), (c,)))
    for i, c in colour.items():
        out[i] = bank([], (), ((c,), (c,)), tiles=255)
    return out


def midi():
    return bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')


def main():
    os.makedirs(OUT, exist_ok=True)
    write('/logo.png', png(120, 40, 0x404040))
    write('/new.png', png(12, 12, 0xFFD040))
    font = bank([], (), ((0xFFFFFF,), (0xFFE040,), (0xFFA030,), (0x80E0FF,), (0x80FF80,),
                         (0xF0F0F0,)))
    write('/1', packed(pack([font, bank([(320, 213, 0, 0)], (), ((0x182040,),)),
                             bank([(100, 40, 0, 0)], (), ((0x903030,),))])))
    write('/2', packed(pack(sprite_banks())))
    for n in range(3, 20):
        write('/%d' % n, packed(level(n)))
    write('/20', packed(pack(texts())))
    write('/21', packed(pack(tile_banks())))
    sine = [round(256 * math.sin(2 * math.pi * i / 256)) for i in range(256)]
    write('/22', packed(pack([struct.pack('<256i', *sine)])))
    write('/23', packed(pack([struct.pack('>i', 0)])))
    write('/24', packed(pack([midi()] * 17)))


if __name__ == '__main__':
    main()
