#!/usr/bin/env python3
"""Writes blank placeholder PNGs (one solid colour each) for the images the code draws.

Ids and sizes follow ImagePaths.imagePaths and /work/shared/map/resources.md part 1 (tile size T = 28,
the height of item1m.png). Left out: the font glyph sheets 25, 54, 62, 82 (made by the font tool) and
34, 63, 89, 90, which no code draws. Usage: python3 tools/gen_placeholder_images.py [outdir]
"""
import colorsys, os, struct, sys, zlib

T = 28
LANG = ["", "DE", "ES", "FR", "IT"]
SIZES = {}
def put(names, w, h):
    for n in names:
        SIZES[n] = (w, h)

put(["bar%d" % i for i in range(5)], 120, 8)            # time bar
put(["bg%d" % i for i in range(5)], 64, 64)             # background, tiled on a 64 px grid
put(["cells%d" % i for i in range(5)], 2 * T, 2 * T)    # board backing, 2x2 cells
put(["buried", "dirt", "dirty", "hidden"], 4 * T, T)    # 4-frame strips
put(["cursedanim"], 3 * T, T)
put(["cursor"], 18, 18)
put(["gold", "silver"], T, T)
put(["hint"], 10 * T, T)
put(["item10m"] + ["item%dm" % i for i in range(1, 6)], 5 * T, T)   # gem strips, 5 frames
put(["item12m"], 14 * T, T)                             # 14 frames; also the bonus soft key (w/14)
put(["iwin"], 160, 80)
put(["key_neg", "key_pos", "key_sys"], 24, 24)          # soft keys: square
put(["less", "more"], 10, 8)
put(["lion_eye"], 5 * 30, 30)
put(["lrarrows"], 10, 9)
put(["menuBg"], 240, 320)
put(["panel%d" % i for i in range(5)], 240, 96)         # HUD panel, hudY = 320 - 96 = 224
put(["selector"], 240, 21)
put(["sparkle"], 6, 30)                                 # 5 frames of 6x6, stacked
put(["tst"], 200, 120)                                  # splash / title logo (id 88)
for base, w, h in (("complete", 200, 40), ("go", 120, 40), ("level", 160, 40), ("nomoves", 200, 40),
                   ("pause", 160, 40), ("ready", 120, 40), ("timesup", 200, 40)):
    put([base + l for l in LANG], w, h)

def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def paths():
    src = open(os.path.join(os.path.dirname(__file__), "..", "src/main/java/unnamed/ImagePaths.java")).read()
    body = src[src.index("{", src.index("imagePaths[]")) + 1:src.index("};")]
    return [p.strip().strip('"') for p in body.split(",") if p.strip()]

def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src/main/resources")
    os.makedirs(out, exist_ok=True)
    for i, p in enumerate(paths()):
        name = p[1:-4] if p.endswith(".png") else None
        if name not in SIZES:
            continue
        w, h = SIZES[name]
        r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, 0.55 + 0.4 * (i % 3) / 2, 0.95 - 0.25 * (i % 4) / 3)
        with open(os.path.join(out, p[1:]), "wb") as f:
            f.write(png(w, h, (int(r * 255), int(g * 255), int(b * 255))))
        print("%2d %-16s %dx%d" % (i, p, w, h))

if __name__ == "__main__":
    main()
