#!/usr/bin/env python3
"""Writes every resource the game loads, as plain placeholders, into src/main/resources.

Run from anywhere:  python3 tools/make_resources.py
Input: tools/strings.txt (446 lines, line i = string i, UTF-8, Latin-1 characters only).
Formats and constraints: the loaders in MainCanvas (loadBinImage, recolorPng, loadPalette, string
table), BitmapFont, Sprite, SpriteSheet. Images are indexed PNGs, each one plain colour but for the
plain marks that tell the player something (numbers, arrows, outlines, transparency); the font glyphs
are a pixel font of this generator's own.
"""
import os
import struct
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(TOOLS, '..', 'src', 'main', 'resources')

# Palettes in /18.bin (0-4 unused, kept empty). 5/6: item sprite tints, 7/8: fonts[0]/[1], 9: fonts[4].
PALETTES = [[], [], [], [], [], [0x40C0FF], [0xFF4040], [0xFFF0A0], [0xA0E0FF], [0xFFD040]]

# Sprite data /<id>.bin -> (pack 50 image, frameWidth, frameHeight, frames, sequences, colour).
SPRITES = {
    0: (3, 40, 40, 4, 1, 0xC08040), 2: (2, 40, 40, 4, 1, 0xA06030), 22: (1, 40, 40, 3, 1, 0x60E060),
    36: (30, 40, 40, 3, 1, 0xC08040), 1: (4, 12, 12, 2, 1, 0xFFFFFF), 5: (6, 16, 16, 4, 1, 0xFFA000),
    6: (20, 120, 24, 10, 1, 0x4070C0), 7: (18, 16, 16, 2, 1, 0xFF6060), 8: (21, 20, 20, 10, 1, 0x80C0FF),
    15: (5, 24, 12, 3, 1, 0xFFFF80), 19: (7, 16, 14, 6, 1, 0xD0D0D0), 20: (17, 20, 20, 2, 2, 0xFF80FF),
    21: (10, 16, 24, 3, 7, 0xFFD700), 23: (9, 40, 16, 2, 1, 0x60A0E0), 25: (8, 48, 12, 3, 1, 0xFF8040),
    26: (0, 16, 16, 5, 2, 0xF0F040), 27: (19, 120, 80, 4, 1, 0x8060C0), 28: (23, 32, 32, 4, 1, 0x60C080),
    29: (24, 32, 32, 2, 1, 0x80E0A0), 33: (27, 30, 40, 4, 1, 0x2060A0), 34: (28, 20, 20, 8, 1, 0xF0E0A0),
    35: (29, 30, 6, 4, 1, 0xFFFF00), 37: (31, 16, 16, 4, 3, 0xFF4080), 48: (42, 24, 24, 5, 1, 0x40E0E0),
    59: (45, 12, 12, 3, 1, 0xFFFFFF)}
SPRITES.update({38 + k: (32 + k, 24, 24, 2, 1, 0xE08080) for k in range(4)})
SPRITES.update({42 + k: (36 + k, 24, 24, 2, 1, 0x80E080) for k in range(6)})
# Free ids for the GameTables-driven StageScreen2 sprites: one shape fits every pairing.
GENERIC = (24, 24, 6, 2, 0x60C0C0)
FREE_DATA, FREE_IMAGES = [11, 12, 13, 14, 16, 17, 30, 31, 32], [11, 12, 13, 14, 15, 16, 22, 25, 26, 43, 44]
# Ink entries of pack 50 #0, recoloured by palettes 5 and 6 (marks(); pack 49 #2's five are written there).
PLTE_50_0 = max(len(PALETTES[5]), len(PALETTES[6]))

BG = 0x182838  # dark backgrounds
# Image packs: entry -> (width, height, colour[, PLTE entries]). Pack 50 is built from SPRITES.
PACKS = {
    49: [(52, 10, 0xE08030), (176, 24, 0x806040), (24, 24, 0xE0E040), (176, 220, 0x203050),
         (14, 14, 0x40E0E0), (20, 14, 0xE0E0E0), (14, 14, 0xFFD700), (1, 1, 0), (14, 14, 0xFF60FF),
         (8, 8, 0xFFD700), (52, 10, 0xE08030)],
    51: [(88, 60, 0x3060C0), (88, 60, 0xC03060), (120, 60, 0x30A060), (40, 80, 0x40C040),
         (40, 16, 0x80FF80), (176, 60, 0x305080), (82, 16, 0x404040), (100, 60, 0x3060C0),
         (170, 150, 0x405060), (1, 1, 0), (60, 22, 0x802020), (64, 26, 0xE06040), (150, 140, 0x405060),
         (176, 220, BG), (24, 46, 0x802020), (26, 48, 0xE06040), (134, 136, 0x405060), (80, 40, 0xA08030),
         (80, 60, 0x606090), (80, 60, 0x609060), (80, 60, 0x906060), (60, 40, 0x304050), (100, 120, 0x503060)],
    52: [(176, 220, 0x283020), (176, 220, 0x302818), (40, 30, 0x707030), (104, 16, 0x806040),
         (40, 30, 0xA0A0A0), (120, 16, 0xC0C0C0), (176, 220, 0x182830), (176, 220, 0x301830),
         (80, 12, 0x806040), (40, 30, 0xA0A0A0), (1, 1, 0), (52, 10, 0xE08030)],
    53: [(176, 180, 0x3A2A22), (80, 100, 0x506080), (80, 100, 0x508060), (80, 100, 0x805060),
         (160, 24, 0x604030), (60, 10, 0xE04040), (60, 10, 0x40E040)],
    54: [(16, 16, 0x40FF40), (30, 6, 0x101010), (30, 80, 0x205030), (16, 16, 0xE0E0E0)],
    55: [(120, 100, 0x405060), (128, 128, 0x6080A0), (128, 128, 0xA08060)],
    # 0, 2, 4, 5: backgrounds for GameTables.iconIds; 1: hub; 3: orbiting image.
    56: [(176, 220, 0x202040), (40, 40, 0xC0A040), (176, 220, 0x204020), (16, 16, 0xFFFFFF),
         (176, 220, 0x402020), (176, 220, 0x303030)],
}
PACKS[50] = [None] * 46
for img in FREE_IMAGES:
    PACKS[50][img] = (GENERIC[0] * GENERIC[2], GENERIC[1] * GENERIC[3], GENERIC[4])
for img, fw, fh, frames, seqs, col in SPRITES.values():
    PACKS[50][img] = (fw * frames, fh * seqs, col)
assert None not in PACKS[50]

# Fonts: id -> (advance, glyph height, colour, palettes laid on it). Glyph cells are 1 px apart.
FONTS = {3: (6, 8, 0xF0F0F0, []), 4: (6, 8, 0xFFFFFF, [7, 8]), 9: (7, 10, 0xFFE080, []),
         10: (6, 9, 0xE0E0E0, [9]), 24: (7, 10, 0xFF8080, []), 60: (8, 11, 0xFFFFA0, [])}
# Enemy /57.bin on /1.png and player /58.bin on /2.png: (size, colour, sequences per layer).
SHEETS = {57: (1, 64, 120, 0x8040A0, [6, 6, 6, 6, 6, 16, 6, 6, 6, 4, 4]),
          58: (2, 44, 70, 0x40A040, [4, 6, 6, 6, 6, 6, 3, 4])}
# The pixel font: 5x7 glyphs for GLYPH_CHARS, 7 rows each, a row's 5 pixels one base-32 digit (left pixel
# the high bit). Small letters leave row 0 blank. '{' and '}' are the left and right arrows of the menu
# page labels; the last two are the up and down arrows.
GLYPH_CHARS = ''.join(map(chr, range(33, 127))) + '\u2191\u2193'
GLYPHS = ('4444404aaa0000aavavaa4fke5u4op248j3cik8lid44800002488842842224804lel40044v4400000c48000v00000000cc'
          '01248g0ehjlphe4c4444eeh1248vv2421he26aiv22vgu11he68guhhev124888ehhehheehhf12c0cc0cc00cc0c48248g842'
          '00v0v008421248eh12404eh1dlleehhvhhhuhhuhhuehgggheuhhhhhuvgguggvvggugggehgnhhfhhhvhhhe44444e72222ic'
          'hikokihggggggvhrllhhhhhpljhhehhhhheuhhugggehhhliduhhukihfgge11uv444444hhhhhhehhhhha4hhhlllahha4ahh'
          'hha4444v1248gve88888e0g84210e22222e4ah0000000000v842000000e1fhf0gmphhu00egghe01djhhf00ehvge068u888'
          '00fhf1e0gmphhh040c44e02062ic0gikoki0c4444e00qlllh00mphhh00ehhhe00uhugg00fhf1100mpggg00fge1u08u8896'
          '00hhhjd00hhha400hhlla00ha4ah00hhf1e00v248v048v8400000000042v240008l2004el44444444le4')
SOUNDS = [3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, colour, plte=1, rows=None, clear=None):
    """Indexed 8-bit PNG; all pixels index 0 unless rows is given. PLTE holds colour (one or a list),
    padded with its last entry to plte entries and past index clear, which is then transparent."""
    rows = rows or [bytes(w)] * h
    colours = colour if isinstance(colour, list) else [colour]
    colours = colours + colours[-1:] * (max(plte, (clear or 0) + 1) - len(colours))
    trns = b'' if clear is None else b'\xff' * clear + b'\x00'
    blob = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in colours))
            + (chunk(b'tRNS', trns) if trns else b'')
            + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + bytes(r) for r in rows), 9)) + chunk(b'IEND', b''))
    assert blob.find(b'PLTE') == 37  # createPng/recolorPng patch the first "PLTE" they find
    return blob


def canvas(w, h, fill):
    return [bytearray([fill]) * w for _ in range(h)]


def rect(c, x, y, w, h, ink, inside=None):
    """Fills a rectangle with ink; with inside given, a 1 px border of ink around inside."""
    for r in range(y, y + h):
        for q in range(x, x + w):
            edge = r in (y, y + h - 1) or q in (x, x + w - 1)
            c[r][q] = ink if inside is None or edge else inside


def ring(c, x, y, w, h, r0, r1, ink):
    """Paints the pixels of the w x h cell at (x, y) whose centres lie r0..r1 from the cell's centre."""
    for r in range(h):
        for q in range(w):
            if r0 <= ((q - (w - 1) / 2) ** 2 + (r - (h - 1) / 2) ** 2) ** 0.5 <= r1:
                c[y + r][x + q] = ink


def text(c, x, y, s, ink, scale=1):
    """Draws s in the pixel font with its top-left at (x, y), 6 px a character at scale 1."""
    for ch in s:
        i = GLYPH_CHARS.index(ch) * 7
        for r, bits in enumerate(GLYPHS[i:i + 7]):
            for q in range(5):
                if int(bits, 32) >> (4 - q) & 1:
                    rect(c, x + q * scale, y + r * scale, scale, scale, ink)
        x += 6 * scale


def centred(c, x, y, w, h, s, ink, scale=1):
    """text() centred in the w x h cell at (x, y)."""
    text(c, x + (w - (6 * len(s) - 1) * scale) // 2, y + (h - 7 * scale) // 2, s, ink, scale)


def paint(w, h, colours, draw, fill=None):
    """An indexed PNG drawn by draw(canvas) on index fill, by default the transparent index that
    follows colours."""
    clear = len(colours)
    c = canvas(w, h, clear if fill is None else fill)
    draw(c)
    return png(w, h, colours, 1, c, clear)


def over(p, n, colours, draw, fill=None):
    """Entry n of pack p, at its size, drawn by draw(canvas, w, h)."""
    w, h = PACKS[p][n][:2]
    PACKS[p][n] = paint(w, h, colours, lambda c: draw(c, w, h), fill)


def frames(n, colours, draw):
    """Pack 50's image for sprite data /n, each frame cell drawn by draw(canvas, x, y, frame, sequence)."""
    img, fw, fh, nf, ns = SPRITES[n][:5]
    PACKS[50][img] = paint(fw * nf, fh * ns, colours,
                           lambda c: [draw(c, f * fw, s * fh, f, s) for s in range(ns) for f in range(nf)])


def shades(col, n):
    """n shades from col most of the way to white."""
    return [sum((ch + (255 - ch) * k * 3 // (5 * n - 5)) << b for b in (16, 8, 0) for ch in [col >> b & 255])
            for k in range(n)]


def marks():
    """Plain marks where a picture tells the player something; every size and frame stays."""
    # Fight items: the key each asks for, tinted by palettes 5 and 6 (GameLevel, MainCanvas key checks).
    frames(26, [SPRITES[26][5]] * PLTE_50_0, lambda c, x, y, f, s: centred(c, x, y, 16, 16, '\u2191}\u2193{'[f], 0, 2)
           if f < 4 else ring(c, x, y, 16, 16, 0, 4, 0))
    over(53, 4, [0xC0A060], lambda c, w, h: (rect(c, 0, 0, w, h, 0, 1), rect(c, 1, 1, w - 2, h - 2, 0, 1)))
    # Cards: the back, then the face with a window where the symbol sits; eight numbered symbols.
    frames(33, [0x2060A0, 0xF0F0E0], lambda c, x, y, f, s: rect(c, x, y, 30, 40, 1, 0) if f == 0 else
           (rect(c, x, y, 30, 40, 1), rect(c, x + 5, y, 20, 20, 2)))
    frames(34, [0xE03030, 0xF08020, 0xF0E040, 0x40C040, 0x40E0E0, 0x9050E0, 0xF070C0, 0xA06030, 0],
           lambda c, x, y, f, s: (rect(c, x, y, 20, 20, f), centred(c, x, y, 20, 20, str(f + 1), 8, 2)))
    # Sliding puzzle: each 32 px tile its own shade and number.
    for n in 1, 2:
        over(55, n, shades(PACKS[55][n][2], 16) + [0], lambda c, w, h: [
            (rect(c, k % 4 * 32, k // 4 * 32, 32, 32, k), centred(c, k % 4 * 32, k // 4 * 32, 32, 32, str(k + 1), 16, 2))
            for k in range(16)])
    # Ammo: sequence 0 an outline, sequence s the s-th pip.
    frames(21, [0x806000, 0xFFD700], lambda c, x, y, f, s: rect(c, x, y, 16, 24, 0, 2) if s == 0 else
           rect(c, x + 2 + (s - 1) % 2 * 7, y + 2 + (s - 1) // 2 * 7, 5, 6, 1))
    # StageScreen2: type 2 targets (waypointTable's sprites 0 and 2); type 4's first hit point,
    # GameTables.waypointTable3[0] (30, -60) off spriteTable3[0] at (53, 220), marked on its scene.
    for n in 11, 13:
        PACKS[50][n] = PACKS[50][n][:2] + (0xFF8000,)
    over(52, 7, [PACKS[52][7][2], 0xFF8000], lambda c, w, h: (ring(c, 75, 152, 17, 17, 0, 1.5, 1),
         ring(c, 75, 152, 17, 17, 5, 7, 1)), 0)
    # Crosshair: a ring and cross in the five entries the reloading palette replaces, centre clear.
    over(49, 2, [0xFF4040] * 5, lambda c, w, h: (ring(c, 0, 0, w, h, 9, 11.5, 1), rect(c, 11, 0, 2, 7, 2),
         rect(c, 11, 17, 2, 7, 2), rect(c, 0, 11, 7, 2, 2), rect(c, 17, 11, 7, 2, 2)))
    # Balance bar: a notch at its centre where the indicator /7 shows.
    over(52, 5, [PACKS[52][5][2]], lambda c, w, h: rect(c, (w - SPRITES[7][1]) // 2, 0, SPRITES[7][1], h, 1), 0)
    # Dials: a centre dot for the hub; each dial's ring, the current one bright; small target marks.
    over(56, 1, [0xFFFFFF], lambda c, w, h: rect(c, w // 2 - 1, h // 2 - 1, 2, 2, 0))
    for n, col, count in (38, 0x607080, 4), (42, 0xFFFF60, 6):
        for k in range(count):
            frames(n + k, [col], lambda c, x, y, f, s: ring(c, x, y, 24, 24, 1 + 2 * k, 2 + 2 * k, 0))
    frames(48, [SPRITES[48][5]], lambda c, x, y, f, s: rect(c, x + 8, y + 8, 8, 8, 0))
    # Options toggle: off and on halves; level select: locked and playable frames.
    over(51, 4, [0x804040, 0x40C040], lambda c, w, h: rect(c, w // 2, 0, w // 2, h, 1), 0)
    frames(1, [0xC03030, 0x40E040], lambda c, x, y, f, s: rect(c, x, y, 12, 12, f))


def pack(blobs):
    """u16 count, K+1 24-bit big-endian offsets from the file start, then the blobs."""
    offs = [2 + 3 * (len(blobs) + 1)]
    for b in blobs:
        offs.append(offs[-1] + len(b))
    assert offs[-1] < 1 << 24
    return struct.pack('>H', len(blobs)) + b''.join(struct.pack('>I', o)[1:] for o in offs) + b''.join(blobs)


def sprite(fw, fh, frames, seqs):
    """Frame f of sequence s is the cell at (f*fw, s*fh); offsets 0 (stored Y then X)."""
    return bytes([fw, fh, frames, seqs]) + b''.join(struct.pack('>HHBBBB', f * fw, s * fh, fw, fh, 0, 0)
                                                    for s in range(seqs) for f in range(frames))


def sheet(w, h, layers):
    """u8, s16 originX, s16 originY, u8 layers; per layer u8 sequences; per sequence one part."""
    out = struct.pack('>BhhB', 0, w, h, len(layers))
    for n in layers:
        out += bytes([n]) + b''.join(b'\1' + struct.pack('>hhhhBB', 0, -2 * (s % 2), 0, 0, w, h) for s in range(n))
    return out


def font(charset, adv, gh, colour, plte):
    """readUTF charset, baseline, 5 bytes a glyph, then a glyph sheet (16 cells a row): each cell the
    pixel font's glyph in index 0 on transparent index 1, its last column the gap."""
    cols, rows = 16, (len(charset) + 15) // 16
    assert (cols - 1) * adv < 256 and (rows - 1) * gh < 256
    glyphs = b''
    sheet_rows = canvas(cols * adv, rows * gh, 1)
    for i, ch in enumerate(charset):
        x, y, top = i % cols * adv, i // cols * gh, gh // 3
        text(sheet_rows, x + (adv - 6) // 2, y + top - 1, ch, 0)  # small letters' row 1 at the top they show from
        top = top if ch.islower() else 0  # lower case drawn shorter
        glyphs += bytes([x, y + top, adv, gh - top, top])
    sheet_png = png(cols * adv, rows * gh, colour, plte, sheet_rows, 1)
    name = charset.encode('utf-8')
    return struct.pack('>H', len(name)) + name + bytes([gh]) + glyphs + sheet_png


def load_strings():
    path = os.path.join(TOOLS, 'strings.txt')
    if not os.path.exists(path):
        print('tools/strings.txt missing: using placeholder strings')
        return ['S%d' % i + (' %' if i == 395 else '') for i in range(446)]
    with open(path, encoding='utf-8') as f:
        lines = f.read().split('\n')
    if lines[-1] == '':
        lines.pop()
    lines = [s.rstrip('\r') for s in lines]
    assert len(lines) == 446 and '%' in lines[395], 'strings.txt: need 446 lines, % in line 395'
    return lines


def string_table(strings):
    """447 little-endian u16 offsets (from the text start), then the ISO-8859-1 text."""
    texts = [s.encode('iso-8859-1') for s in strings]
    offs = [0]
    for t in texts:
        offs.append(offs[-1] + len(t))
    assert offs[-1] < 65536
    return b''.join(struct.pack('<H', o) for o in offs) + b''.join(texts)


MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 15)
        + b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\x80\x3c\x00' + b'\x60\xff\x2f\x00')  # tempo, note-off, end


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    strings = load_strings()
    files['es-co.bin'] = string_table(strings)
    marks()
    used = set(''.join(strings)) | set(map(chr, range(33, 127)))
    charset = ''.join(sorted(used - set(' |')))
    assert all(32 < ord(c) < 256 for c in charset), 'strings must be printable Latin-1'
    files['18.bin'] = b''.join(bytes([len(p)]) + b''.join(struct.pack('>I', c)[1:] for c in p) for p in PALETTES)
    for n, entries in PACKS.items():
        files['%d.bin' % n] = pack([e if isinstance(e, bytes) else png(*e) for e in entries])
    for n, (img, fw, fh, frames, seqs, col) in SPRITES.items():
        files['%d.bin' % n] = sprite(fw, fh, frames, seqs)
    for n in FREE_DATA:
        files['%d.bin' % n] = sprite(*GENERIC[:4])
    for n, (adv, gh, col, pals) in FONTS.items():
        files['%d.bin' % n] = font(charset, adv, gh, col, max([len(PALETTES[p]) for p in pals] or [0]))
    for n, (pngid, w, h, col, layers) in SHEETS.items():
        files['%d.bin' % n] = sheet(w, h, layers)
        files['%d.png' % pngid] = png(w, h, col)
    for n in SOUNDS:
        files['%d.mid' % n] = MIDI
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('wrote %d files to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
