#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources: the archive chunk files s*, i*,
t*, l* and the sounds. The art is placeholder: every frame is one single-colour shape of the size
the code needs (digits and key marks are drawn as plain pixel glyphs so that numbers read).
Run from the project root: python3 tools/mkres.py"""
import math
import os
import struct
import zlib

OUT = 'src/main/resources/'

# ---------------------------------------------------------------- PNG pieces


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png_parts(w, h, pixels, palettes, alpha0=True):
    """pixels: rows of palette indices. Returns (header, [palette blocks], body)."""
    header = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    blocks = []
    n = max(len(p) for p in palettes)
    for pal in palettes:
        pal = list(pal) + [(0, 0, 0)] * (n - len(pal))
        plte = chunk(b'PLTE', b''.join(bytes(c) for c in pal))
        trns = chunk(b'tRNS', bytes([0] + [255] * (n - 1))) if alpha0 else b''
        blocks.append(plte + trns)
    raw = b''.join(b'\x00' + bytes(r) for r in pixels)
    body = chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    return header, blocks, body


def png(w, h, pixels, palette, alpha0=False):
    header, blocks, body = png_parts(w, h, pixels, [palette], alpha0)
    return header + blocks[0] + body

# ---------------------------------------------------------------- glyphs

FONT = {  # 3x5 pixel glyphs
    '0': ['111', '101', '101', '101', '111'], '1': ['010', '110', '010', '010', '111'],
    '2': ['111', '001', '111', '100', '111'], '3': ['111', '001', '111', '001', '111'],
    '4': ['101', '101', '111', '001', '001'], '5': ['111', '100', '111', '001', '111'],
    '6': ['111', '100', '111', '101', '111'], '7': ['111', '001', '010', '010', '010'],
    '8': ['111', '101', '111', '101', '111'], '9': ['111', '101', '111', '001', '111'],
    '-': ['000', '000', '111', '000', '000'], '+': ['000', '010', '111', '010', '000'],
    '!': ['010', '010', '010', '000', '010'], '>': ['100', '110', '111', '110', '100'],
    '<': ['001', '011', '111', '011', '001'], '^': ['000', '010', '111', '000', '000'],
    'v': ['000', '111', '010', '000', '000'], 'x': ['101', '010', '101', '000', '000'],
    'o': ['010', '101', '010', '000', '000'], '=': ['000', '111', '000', '111', '000'],
}


class Sheet:
    """Frames laid out left to right in one image; anims are lists of (frame, ticks)."""

    def __init__(self, palettes):
        self.palettes = palettes
        self.frames = []
        self.anims = {}

    def frame(self, w, h, ox, oy, shape='rect', color=1, points=(), text=None, scale=1):
        self.frames.append(dict(w=w, h=h, ox=ox, oy=oy, shape=shape, color=color, points=points,
                                text=text, scale=scale))
        return len(self.frames) - 1

    def anim(self, n, steps, loop=True):
        self.anims[n] = (loop, steps)

    def build(self):
        x = 0
        for f in self.frames:
            f['x'] = x
            x += f['w'] + 1
        w = max(x, 1)
        h = max([f['h'] for f in self.frames] + [1])
        pix = [[0] * w for _ in range(h)]
        for f in self.frames:
            draw(pix, f)
        d = struct.pack('<B', len(self.frames))
        for f in self.frames:
            d += struct.pack('<hhhhhh', f['x'], 0, f['w'], f['h'], f['ox'], f['oy'])
            d += struct.pack('<B', len(f['points']))
            for px, py in f['points']:
                d += struct.pack('<hh', px, py)
        count = max(self.anims) + 1 if self.anims else 0
        d += struct.pack('<B', count)
        for n in range(count):
            loop, steps = self.anims.get(n, (True, []))
            d += struct.pack('<BB', 1 if loop else 0, len(steps))
            for fr, t in steps:
                d += struct.pack('<BB', fr, t)
        header, blocks, body = png_parts(w, h, pix, self.palettes)
        image = struct.pack('<BH', len(blocks), len(blocks[0])) + b''.join(blocks)
        image += struct.pack('<H', len(header)) + header + struct.pack('<I', len(body)) + body
        return d, image


def draw(pix, f):
    x0, w, h, c = f['x'], f['w'], f['h'], f['color']
    if f['text']:
        s = f['scale']
        cx = 0
        for ch in f['text']:
            for r, row in enumerate(FONT[ch]):
                for k, bit in enumerate(row):
                    if bit == '1':
                        for dy in range(s):
                            for dx in range(s):
                                yy, xx = r * s + dy, x0 + cx + k * s + dx
                                if yy < h and xx < x0 + w:
                                    pix[yy][xx] = c
            cx += 4 * s
        return
    for y in range(h):
        for x in range(w):
            inside = True
            if f['shape'] == 'ellipse':
                inside = ((x + 0.5 - w / 2) / (w / 2)) ** 2 + ((y + 0.5 - h / 2) / (h / 2)) ** 2 <= 1
            elif f['shape'] == 'frame':
                inside = x < 2 or y < 2 or x >= w - 2 or y >= h - 2
            elif f['shape'] == 'tri':
                inside = abs(x + 0.5 - w / 2) <= (y + 1) * w / (2 * h)
            if inside:
                pix[y][x0 + x] = c


def simple(color, w, h, ox, oy, anims, shape='rect', extra=()):
    s = Sheet([[(0, 0, 0), color]])
    fr = s.frame(w, h, ox, oy, shape)
    for n in anims:
        s.anim(n, [(fr, 4)])
    return s

# ---------------------------------------------------------------- sheets


def characters(palettes):
    s = Sheet(palettes)
    body = s.frame(16, 16, 8, 16, 'ellipse', points=((8, 5),))
    low = s.frame(16, 11, 8, 11, 'ellipse', points=((8, 3),))
    icon = s.frame(14, 14, 0, 14, 'ellipse', points=((-2, 2), (28, 2)))
    piece = s.frame(10, 10, 5, 5, 'ellipse')
    small = s.frame(8, 8, 4, 4, 'ellipse')
    sep = s.frame(4, 8, 2, 4, 'rect', color=2)
    for n in range(0, 34):
        s.anim(n, [(body, 3), (low, 3)] if n in (2, 41) else [(body, 4)])
    s.anim(8, [(low, 6)], loop=True)
    s.anim(3, [(low, 8)], loop=False)
    s.anim(41, [(body, 2), (low, 2)])
    s.anim(42, [(small, 4)])
    for n in (34, 35, 36, 37):
        s.anim(n, [(icon, 4)])
    s.anim(40, [(piece, 4)])
    s.anim(44, [(sep, 4)])
    s.anim(43, [(body, 4)])
    return s


def digits():
    s = Sheet([[(0, 0, 0), (255, 255, 255), (255, 210, 40)]])
    for d in range(10):
        f = s.frame(11, 15, 5, 0, text=str(d), scale=3, color=2)
        s.anim(d, [(f, 4)])
    for d in range(10):
        f = s.frame(5, 6, 0, 0, text=str(d), color=1)
        s.anim(10 + d, [(f, 4)])
    s.anim(20, [(s.frame(5, 6, 0, 0, text='-'), 4)])
    s.anim(21, [(s.frame(5, 6, 0, 0, text='+'), 4)])
    bang = s.frame(11, 15, 5, 0, text='!', scale=3, color=2)
    s.anim(22, [(bang, 4)])
    go = s.frame(20, 20, 10, 10, 'ellipse', color=2)
    s.anim(23, [(go, 3), (bang, 3)], loop=False)
    return s


def keys():
    s = Sheet([[(0, 0, 0), (60, 40, 20), (255, 255, 255)]])
    left = s.frame(24, 11, 0, 11)
    mid = s.frame(24, 11, 12, 11)
    right = s.frame(24, 11, 24, 11)
    s.anim(0, [(left, 4)])
    s.anim(1, [(mid, 4)])
    s.anim(2, [(right, 4)])
    marks = {3: 'o', 4: '=', 5: '<', 6: '=', 8: '>', 9: 'o', 10: '>', 11: '>'}
    for n, ch in marks.items():
        s.anim(n, [(s.frame(4, 6, 2, 8, text=ch, color=2), 4)])
    # The fire key of the group panel (state 3): as tall as the key bar, which the panel sits above.
    s.anim(7, [(s.frame(4, 11, 2, 8, text='o', color=2), 4)])
    return s


def menu_ui():
    s = Sheet([[(0, 0, 0), (120, 60, 10), (200, 40, 40)]])
    s.anim(0, [(s.frame(5, 7, 5, 3, text='>'), 4), (s.frame(5, 7, 6, 3, text='>'), 4)])
    s.anim(1, [(s.frame(4, 6, 4, 3, text='<'), 4)])
    s.anim(2, [(s.frame(4, 6, 0, 3, text='>'), 4)])
    s.anim(3, [(s.frame(4, 4, 2, 4, text='^'), 4)])
    s.anim(4, [(s.frame(4, 4, 2, 0, text='v'), 4)])
    s.anim(5, [(s.frame(7, 8, 3, 4, color=2), 4)])
    return s


def board():
    s = Sheet([[(0, 0, 0), (255, 255, 180), (255, 80, 80), (120, 200, 255)]])
    dot = s.frame(4, 4, 2, 2, 'ellipse')
    big = s.frame(12, 12, 6, 6, 'ellipse', color=2)
    mid = s.frame(8, 8, 4, 4, 'ellipse', color=2)
    ring = s.frame(16, 16, 0, 0, 'frame', color=3)
    mark = s.frame(6, 6, 3, 10, 'tri', color=3)
    for n in range(14):
        s.anim(n, [(dot, 4)])
    # The house actions run when the animation reaches its middle frame, so each frame lasts
    # one tick.
    s.anim(8, [(mid, 1), (big, 1)] * 4, loop=False)
    s.anim(9, [(big, 1), (mid, 1)] * 4, loop=False)
    s.anim(11, [(mark, 3), (mark, 3)], loop=False)
    s.anim(12, [(ring, 4)])
    s.anim(13, [(ring, 3), (dot, 3)])
    return s


def houses():
    # palette 0: nobody's; palette c + 1: the house of character c
    pal = [[(0, 0, 0), c, (255, 255, 255)] for c in
           ((200, 200, 200), (255, 220, 0), (255, 70, 70), (80, 160, 255), (255, 140, 220), (110, 220, 110))]
    s = Sheet(pal)
    lot = s.frame(8, 10, 4, 12, color=2)
    sizes = [s.frame(10 + 2 * k, 8 + 3 * k, 5 + k, 12, color=1) for k in range(3)]
    s.anim(0, [(lot, 4)])
    for k in range(3):
        s.anim(1 + k, [(sizes[k], 4)])
    s.anim(4, [(s.frame(6, 6, 3, 10, 'ellipse', color=1), 4)])
    s.anim(5, [(s.frame(6, 6, 3, 10, text='!', color=2), 4)])
    s.anim(6, [(s.frame(6, 6, 3, 10, text='+', color=2), 4)])
    s.anim(7, [(s.frame(6, 12, 3, 14, color=2), 4)])
    return s


def slot_panel():
    s = Sheet([[(0, 0, 0), (90, 50, 20), (255, 230, 150)]])
    s.anim(1, [(s.frame(94, 38, 0, 0, 'frame'), 4)])
    s.anim(2, [(s.frame(24, 28, 0, 0, 'frame', color=2, points=((8, 5), (35, 5), (62, 5))), 4)])
    s.anim(3, [(s.frame(4, 4, 0, 0, color=2), 4)])
    s.anim(7, [(s.frame(2, 2, 0, 0, color=2), 4)])
    return s


def achievements():
    s = Sheet([[(0, 0, 0), (205, 127, 50), (192, 192, 192), (255, 215, 0), (90, 90, 90), (255, 255, 255)]])
    for n, c in enumerate((1, 2, 3, 4)):
        a = s.frame(14, 14, 7, 14, 'ellipse', color=c)
        b = s.frame(14, 14, 7, 14, 'ellipse', color=5 if n < 3 else 4)
        s.anim(n, [(a, 8), (b, 2)])
    return s


def sheets():
    chars_human = characters([[(0, 0, 0), (255, 220, 0), (60, 40, 20)]])
    chars_cpu = characters([[(0, 0, 0), c, (60, 40, 20)] for c in
                            ((255, 220, 0), (255, 70, 70), (80, 160, 255), (255, 140, 220), (110, 220, 110))])
    podium = Sheet([[(0, 0, 0), (170, 110, 50)]])
    podium.anim(0, [(podium.frame(90, 30, 45, 0, points=((45, -2), (15, 8), (75, 14))), 4)])
    splash = Sheet([[(0, 0, 0), (20, 30, 90), (255, 255, 255)]])
    splash.anim(0, [(splash.frame(64, 32, 32, 16, 'ellipse', color=2), 4)])
    title = simple((255, 220, 0), 100, 40, 50, 20, [0], 'ellipse')
    mg = {13: simple((240, 240, 240), 4, 120, 2, 0, [0, 1]),             # dash: finish line
          14: simple((150, 110, 80), 10, 10, 5, 5, [0], 'ellipse'),       # dodge: falling rock
          15: simple((230, 170, 90), 7, 7, 3, 3, [0], 'ellipse'),          # collect: cookie
          16: Sheet([[(0, 0, 0), (220, 40, 40), (40, 220, 60)]])}          # reaction: signal
    mg[16].anim(0, [(mg[16].frame(24, 24, 12, 12, 'ellipse', color=1), 4)])
    mg[16].anim(1, [(mg[16].frame(24, 24, 12, 12, 'ellipse', color=2), 4)])
    eyes = simple((255, 255, 255), 6, 3, 3, 1, [0])
    out = {0: title, 1: splash, 2: board(), 3: houses(), 7: chars_human, 8: chars_cpu, 9: eyes,
           10: menu_ui(), 11: keys(), 12: podium, 18: slot_panel(), 19: digits(), 20: achievements()}
    out.update(mg)
    for n in (4, 5, 6, 17):      # entries no code reads still hold a one-frame sheet
        out[n] = simple((255, 255, 255), 1, 1, 0, 0, [0])
    return out

# ---------------------------------------------------------------- boards


def board_data(n):
    """Tile map (entry 2n) and objects (entry 2n+1) of board n: a loop of squares 16 px apart."""
    W, H = 24, 22
    cells = bytearray()
    grass = n % 3
    for y in range(H):
        for x in range(W):
            cells.append(3 if (x in (0, W - 1) or y in (0, H - 1)) else grass)
    # The path runs clockwise from the start square (24, 40); its last point stops one square
    # short of the start, and the walk closes the loop. Boards 1 and 2 have a diagonal stretch
    # (16 px across for 8 down), where no object is placed.
    if n == 0:
        corners = [(24, 40), (168, 40), (168, 152), (24, 152), (24, 56)]
    elif n == 1:
        corners = [(24, 40), (120, 40), (168, 64), (168, 152), (24, 152), (24, 56)]
    else:
        corners = [(24, 40), (168, 40), (168, 104), (120, 128), (120, 152), (24, 152), (24, 56)]
    squares = []     # (x, y, on a straight stretch)
    for i in range(len(corners) - 1):
        (x0, y0), (x1, y1) = corners[i], corners[i + 1]
        steps = max(abs(x1 - x0), abs(y1 - y0)) // 16
        for k in range(steps):
            squares.append((x0 + (x1 - x0) * k // steps, y0 + (y1 - y0) * k // steps, x0 == x1 or y0 == y1))
    squares.append(corners[-1] + (True,))
    for (x, y, straight) in squares:
        tx, ty = x // 8, y // 8
        for dy in (-1, 0):
            for dx in (-1, 0):
                if 0 <= ty + dy < H and 0 <= tx + dx < W:
                    cells[(ty + dy) * W + tx + dx] = 4
    tiles = b'\x00\x00\x00\x00' + bytes([0]) + bytes([1])
    tiles += struct.pack('<BHHH', 0, W, H, 0) + bytes(cells)
    objs = []
    # kind 162 path: the first point is the start square; the last point stops short of it
    objs.append((162, corners[0][0], corners[0][1], 0, 0, 12, corners))
    kinds = {1: 160, 2: 161, 3: 163, 4: 164}
    plan = [4, 1, 2, 4, 1, 3, 4, 2, 1, 4, 3, 1, 4, 2]
    for i, (x, y, straight) in enumerate(squares[1:]):
        k = plan[i // 2 % len(plan)] if i % 2 == 1 and straight else 0
        if k == 0:
            continue
        kind = kinds[k]
        anim = {160: 4, 161: 5, 163: 6, 164: 0}[kind]
        objs.append((kind, x, y, 0, 1, anim, [(x, y)]))
    data = b'\x00' * 6 + struct.pack('<B', len(objs))
    for kind, x, y, param, slot, extra, points in objs:
        data += struct.pack('<Bhh', kind, x, y)
        data += struct.pack('<BBBB', param, slot, 0, extra)
        data += struct.pack('<b', len(points))
        for px, py in points:
            data += struct.pack('<hh', px, py)
    return bytes(tiles), data


def tileset(n):
    colours = [((60, 150, 60), (90, 170, 80), (70, 120, 170), (40, 90, 40), (220, 190, 120)),
               ((150, 120, 70), (170, 140, 90), (120, 90, 60), (90, 70, 40), (230, 210, 150)),
               ((70, 70, 120), (90, 90, 150), (60, 60, 100), (40, 40, 70), (200, 200, 230))][n]
    header = None
    tiles = []
    for t in range(5):
        pix = [[t] * 8 for _ in range(8)]
        if t == 4:
            pix = [[4 if 1 <= x <= 6 and 1 <= y <= 6 else 3 for x in range(8)] for y in range(8)]
        h, blocks, body = png_parts(8, 8, pix, [list(colours)], alpha0=False)
        header, block = h, blocks[0]
        tiles.append(body[:-12])        # the IDAT chunk; IEND is the shared footer
    data = bytes([1]) + struct.pack('<H', len(block)) + block + header + chunk(b'IEND', b'')
    data += bytes([len(tiles)])
    for t in tiles:
        data += struct.pack('<H', len(t)) + t
    return data

# ---------------------------------------------------------------- archives


def write_archive(prefix, offsets, entries):
    for c in range(len(offsets) - 1):
        ids = range(offsets[c], offsets[c + 1])
        if not ids:
            continue
        data = b''.join(struct.pack('<i', len(entries[i])) for i in ids) + b''.join(entries[i] for i in ids)
        open(OUT + prefix + str(c), 'wb').write(data)


def logo():
    w, h = 64, 40
    pix = [[1 if abs(x - 32) + abs(y - 20) < 18 else (2 if abs(x - 32) + abs(y - 20) < 20 else 0)
            for x in range(w)] for y in range(h)]
    return png(w, h, pix, [(0, 0, 0), (255, 200, 40), (255, 255, 255)])


def wav(name, notes, seconds):
    rate = 8000
    n = int(rate * seconds)
    per = n // len(notes)
    data = bytearray()
    for i in range(n):
        f = 440 * 2 ** ((notes[min(i // per, len(notes) - 1)] - 69) / 12)
        data.append(int(128 + 40 * math.sin(2 * math.pi * f * i / rate)))
    hdr = b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
    open(OUT + name, 'wb').write(hdr + b'data' + struct.pack('<I', len(data)) + bytes(data))


def main():
    os.makedirs(OUT, exist_ok=True)
    sh = sheets()
    s_entries, i_entries = [], []
    images = {}
    for k in range(21):
        d, img = sh[k].build()
        s_entries.append(d)
        images[k] = img
    for e in range(22):
        if e == 1:
            i_entries.append(logo())
        else:
            i_entries.append(images[0 if e == 0 else e - 1])
    write_archive('s', [0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 12, 13, 14, 15, 17, 18, 19, 20, 21], s_entries)
    write_archive('i', [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 13, 14, 15, 16, 18, 19, 20, 21, 22], i_entries)
    write_archive('t', [0, 1, 2, 3], [tileset(n) for n in range(3)])
    l_entries = []
    for n in range(3):
        l_entries += list(board_data(n))
    write_archive('l', [0, 6], l_entries)
    wav('menu.wav', [72, 76, 79, 76], 2.0)
    wav('board.wav', [67, 71, 74, 71], 2.0)
    wav('mini0.wav', [76, 79, 83, 79], 1.6)
    wav('mini23.wav', [69, 72, 76, 72], 1.6)
    wav('mini1.wav', [74, 77, 81, 77], 1.6)
    wav('start.wav', [72, 79], 0.5)
    wav('count.wav', [84, 84, 84, 96], 1.0)
    wav('jingle.wav', [79, 84], 0.5)
    wav('podium.wav', [72, 76, 79, 84], 1.0)


main()
