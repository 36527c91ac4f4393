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
LOCK_COLS = [3, 4, 2, 5, 1, 6]
MARKERS = [(2, 3), (5, 3), (2, 6), (5, 6), (3, 1), (4, 1)]
BONUS_HOLES = [TOP6 + BOTTOM6, BOTTOM6, TOP6 + BOTTOM2, TOP2 + BOTTOM6, TOP6 + BOTTOM6]

def level(n):
    """n = 1..30 -> 67 bytes."""
    k = n if n <= 25 else 20 + (n - 25) * 4 // 5 + 1          # bonus levels play like 21..25
    max_tile = 3 if n <= 5 else 4 if n <= 15 else 5
    time = 4 if n <= 10 else 5
    special = 0 if n <= 5 else min(1 + (n - 6) // 6, 3)
    cells = [[1] * 8 for _ in range(8)]                          # cells[row][col]
    holes = BONUS_HOLES[n - 26] if n > 25 else [[], TOP2, BOTTOM2, TOP6][n % 4] if n >= 11 else []
    for c, r in holes:
        cells[r][c] = 0
    for i, c in enumerate(LOCK_COLS[:min(2 + (k - 4) // 4, 6)] if k >= 4 else []):
        r = max(r for r in range(8) if cells[r][c])
        cells[r][c] = (3 if k >= 12 and i % 2 else 2) | (8 if i % 2 else 0)
    for i, (c, r) in enumerate(MARKERS[:min(2 + (k - 7) // 4, 6)] if k >= 7 else []):
        cells[r][c] = 0x81 if k >= 14 and i % 2 else 0x41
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
    levels = [level(n) for n in range(1, 31)]
    for n, data in enumerate(levels, 1):
        with open(os.path.join(out, "L%d.dat" % n), "wb") as f:
            f.write(data)
    with open(os.path.join(out, "levels.bin"), "wb") as f:
        f.write(container(levels))

if __name__ == "__main__":
    main()
