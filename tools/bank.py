"""Writes a sprite bank in the format Sprite.load(byte[], int) reads.

Format (big-endian; u8/u16/u32 unsigned, s16 signed):
  u8  P                 palette count
  P x { u8 C; C x u32 }  palettes: C colours 0xAARRGGBB each. Colour 0 fills
                        every placeholder frame built for that palette and is
                        the text colour of a font bank; colour 1 (black if
                        absent) is the font's 1-px text outline.
  u16 R                 frame run count
  R x { u16 n; u16 w; u16 h; s16 ox; s16 oy }
                        n identical frames of w x h pixels, origin (ox, oy)
                        from their top-left corner (the draw point). Frame
                        indexes count through the runs in order.
  u16 A                 animation count
  A x { u16 L; L x u16 } animation = list of frame indexes.

A frame set is the frames built for one palette: frames[palette][frame].
A tile sheet is one big frame (e.g. 128 x 512 holds tiles 0..255 of 16 x 16);
a tile bank is 255 frames of 16 x 16, written as one run (tiles=255).
"""
import struct


def bank(frames, anims=(), palettes=((0xFFFFFF,),), tiles=0):
    """frames: list of (w, h, ox, oy) or (w, h, ox, oy, repeat);
    anims: lists of frame indexes; palettes: tuples of 0xAARRGGBB or
    0xRRGGBB ints (no alpha byte = opaque); tiles: number of 16x16 frames
    (origin 0, 0) appended after frames."""
    out = bytearray(struct.pack('>B', len(palettes)))
    for pal in palettes:
        out += struct.pack('>B', len(pal))
        for c in pal:
            out += struct.pack('>I', c if c > 0xFFFFFF else c | 0xFF000000)
    runs = [tuple(f) + (1,) if len(f) == 4 else tuple(f) for f in frames]
    if tiles:
        runs.append((16, 16, 0, 0, tiles))
    out += struct.pack('>H', len(runs))
    for w, h, ox, oy, n in runs:
        out += struct.pack('>HHHhh', n, w, h, ox, oy)
    out += struct.pack('>H', len(anims))
    for a in anims:
        out += struct.pack('>H%dH' % len(a), len(a), *a)
    return bytes(out)


if __name__ == '__main__':
    print(bank([(8, 4, 4, 2), (16, 16, 0, 0, 3)], [[0, 1, 2]], ((0xFF0000, 0x80FFFFFF),)).hex())
