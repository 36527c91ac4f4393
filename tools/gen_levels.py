#!/usr/bin/env python3
"""Writes the level files LevelBoard.loadLevel reads: /L1.dat .. /L30.dat (L1-L25 the campaign,
used by both worlds; L26-L30 the bonus track) and /levels.bin, the same 30 levels in the container
format of its fallback (4 header bytes, a table of big-endian offsets counted from just after each
table entry, then per record a big-endian length and the 67 bytes).

Level = maxTile (3..5), time (x 720 frames), special chance (low nibble, /128), then 64 cells row
by row: 0 hole, 1 plain, 2..3 lock level (+8 = buried image), 0x41 dirty / 0x81 hidden marker.
Holes only cut the top or bottom ends of columns and locks sit in the lowest used cell of their
column, so every column keeps one run of cells and nothing is cut off from the refill.
Usage: python3 tools/gen_levels.py [outdir]; tools/check_levels.py verifies the result."""
import os, struct, sys

TOP2, BOTTOM2 = [(0, 0), (7, 0)], [(0, 7), (7, 7)]
TOP6 = [(0, 0), (1, 0), (0, 1), (7, 0), (6, 0), (7, 1)]
BOTTOM6 = [(0, 7), (1, 7), (0, 6), (7, 7), (6, 7), (7, 6)]
HOLES = {"": [], "t2": TOP2, "b2": BOTTOM2, "t6": TOP6, "b6": BOTTOM6, "t6b2": TOP6 + BOTTOM2,
         "t2b6": TOP2 + BOTTOM6, "t6b6": TOP6 + BOTTOM6}
LOCK_COLS = [3, 4, 2, 5, 1, 6]
MARKERS = [(2, 3), (5, 3), (2, 6), (5, 6), (3, 1), (4, 1)]

# maxTile, time (x 720 frames = 1 min at 83 ms), special chance, holes, locks (lowest cell of LOCK_COLS[i],
# odd ones buried), odd locks at level 3, markers (MARKERS[i]), even markers hidden (0x81) instead of dirty (0x41)
LEVELS = [
    (3, 3, 0, "", 0, 0, 0, 0), (3, 3, 0, "", 0, 0, 0, 0), (3, 3, 0, "", 0, 0, 0, 0),
    (3, 3, 0, "", 2, 0, 0, 0), (3, 3, 0, "", 3, 0, 0, 0),
    (4, 7, 1, "", 2, 0, 0, 0), (4, 7, 1, "", 2, 0, 2, 0), (4, 7, 1, "", 3, 0, 2, 0),
    (4, 7, 1, "", 3, 0, 3, 0), (4, 7, 1, "", 4, 0, 3, 0),
    (4, 10, 1, "t2", 4, 0, 3, 0), (4, 10, 1, "b2", 4, 1, 3, 0), (4, 10, 2, "t6", 4, 1, 4, 1),
    (4, 10, 2, "", 5, 1, 4, 1), (4, 10, 2, "t2", 5, 1, 4, 1),
    (5, 6, 0, "", 0, 0, 0, 0), (5, 7, 0, "", 2, 0, 0, 0), (5, 7, 0, "b2", 2, 0, 0, 0),
    (5, 7, 0, "t2", 2, 0, 1, 0), (5, 9, 0, "", 2, 1, 1, 0),
    (5, 9, 0, "t2", 2, 1, 2, 0), (5, 9, 0, "b2", 2, 1, 1, 1), (5, 9, 0, "t2", 2, 1, 1, 1),
    (5, 9, 0, "", 3, 1, 2, 1), (5, 9, 0, "t2", 2, 1, 2, 1),
    (4, 10, 1, "t6b6", 4, 1, 4, 1), (4, 10, 2, "b6", 5, 1, 4, 1), (4, 10, 2, "t6b2", 5, 1, 5, 1),
    (4, 10, 1, "t2b6", 4, 1, 4, 1), (4, 10, 1, "t6b6", 5, 1, 6, 1)]

def level(spec):
    """One LEVELS row -> the 67 bytes of an L file."""
    max_tile, time, special, holes, locks, lock3, markers, hidden = spec
    cells = [[1] * 8 for _ in range(8)]                          # cells[row][col]
    for c, r in HOLES[holes]:
        cells[r][c] = 0
    for i, c in enumerate(LOCK_COLS[:locks]):
        r = max(r for r in range(8) if cells[r][c])
        cells[r][c] = (3 if lock3 and i % 2 else 2) | (8 if i % 2 else 0)
    for i, (c, r) in enumerate(MARKERS[:markers]):
        cells[r][c] = 0x81 if hidden and i % 2 == 0 else 0x41
    return bytes([max_tile, time, special] + [v for row in cells for v in row])

def container(records):
    head = 4 + 4 * len(records)
    table, body = b"", b""
    for i, rec in enumerate(records):
        table += struct.pack(">i", head + len(body) - (8 + 4 * i))
        body += struct.pack(">i", len(rec)) + rec
    return struct.pack(">i", len(records)) + table + body

def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src/main/resources")
    os.makedirs(out, exist_ok=True)
    levels = [level(spec) for spec in LEVELS]
    for n, data in enumerate(levels, 1):
        with open(os.path.join(out, "L%d.dat" % n), "wb") as f:
            f.write(data)
    with open(os.path.join(out, "levels.bin"), "wb") as f:
        f.write(container(levels))

if __name__ == "__main__":
    main()
