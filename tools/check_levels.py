#!/usr/bin/env python3
"""Checks the level data the way LevelBoard reads it. For each level it reads /L<n>.dat, and
separately the same level through the /levels.bin fallback (skip loops built on read(), as in
loadLevel), checks the header and the cursor search, then plays the level with LevelBoard's
rules (fillBoard, hasMove, clearMatches, collapseColumns, randomTile, bonus gems) and a greedy
player. Usage: python3 tools/check_levels.py [resdir] [games]"""
import io, os, random, sys

RES = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src/main/resources")
GAMES = int(sys.argv[2]) if len(sys.argv) > 2 else 100
PAT = [3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 3, 0, 2, 0, 1, 0, 0, 0, 2, 1, 2, 1, 2, 0, 0, 0, 1, 0, 2, 1, 1, 1, 1, 0,
       0, 0, 2, 0, 2, 1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1, 2, 1, 1, 0, 1, 1, 0, 1, 2, 1, 2, 1,
       2, 0, 2, 1, 0, 1, 1, 1]

class Stream:                                   # InputStream.read semantics: -1 at the end
    def __init__(self, data): self.f = io.BytesIO(data)
    def read(self, n=None):
        if n is None:
            b = self.f.read(1)
            return b[0] if b else -1
        return len(self.f.read(n)) or -1

def skip(s, remaining):                         # for (r = n; r > 0; r -= in.read(buf, 0, min(r, 1024)))
    while remaining > 0:
        got = s.read(min(remaining, 1024))
        if got < 0:
            raise SystemExit("skip loop would hang at EOF")
        remaining -= got

def read_level(s):
    vals = [s.read() for _ in range(67)]
    if -1 in vals:
        raise SystemExit("level data ends early")
    return bytes(vals)

def from_bin(file_index):
    s = Stream(open(os.path.join(RES, "levels.bin"), "rb").read())
    skip(s, 4 + (file_index << 2))
    off = (s.read() & 255) << 24 | (s.read() & 255) << 16 | (s.read() & 255) << 8 | s.read() & 255
    skip(s, off)
    for _ in range(4):
        s.read()
    return read_level(s)

class Board:
    def __init__(self, lvl, level_index, world, rnd):
        self.max, self.time, self.sc = lvl[0], lvl[1] * 720 + (1440 if world > 0 else 0), lvl[2]
        self.li, self.world, self.r = level_index, world, rnd
        self.data = [[0] * 8 for _ in range(8)]          # [col][row] like levelData / cellFlags
        self.flags = [[0] * 8 for _ in range(8)]
        for row in range(8):
            for col in range(8):
                cell = lvl[3 + row * 8 + col]
                self.data[col][row] = cell & 0xf0
                self.flags[col][row] = cell & 0x0f
        self.first = [next((r for r in range(8) if self.flags[c][r]), -1) for c in range(8)]
        self.last = [next((r for r in range(7, -1, -1) if self.flags[c][r]), -1) for c in range(8)]
        self.moves = self.combo = self.bonus = 0
        self.pending = False

    def random_tile(self):
        if self.sc & 15 and self.moves > 25 and self.r.randrange(128) < self.sc & 15:
            return 10
        if self.r.randrange(128) < 6 and (self.li >= 1 or self.world > 0):
            return 12
        return self.r.randrange(self.max) + 1

    def fill(self):
        d = self.data
        for row in range(8):
            for col in range(8):
                if not self.flags[col][row]:
                    d[col][row] = 0
                    continue
                while True:
                    tile = self.random_tile()
                    while row == self.last[col] and tile in (10, 12):
                        tile = self.random_tile()
                    run = 0
                    c = col - 1
                    while col >= 2 and c >= 0 and d[c][row] & 0x1f == tile:
                        run, c = run + 1, c - 1
                    if run == 2:
                        continue
                    run, r = 0, row - 1
                    while row >= 2 and r >= 0 and d[col][r] & 0x1f == tile:
                        run, r = run + 1, r - 1
                    if run == 2:
                        continue
                    d[col][row] |= tile
                    break

    def movable(self, c, r):
        return self.flags[c][r] & 7 == 1 and self.data[c][r] & 0xc0 == 0

    def has_move(self):
        d, found = self.data, False
        for row in range(7, -1, -1):
            for col in range(8):
                for p in range(8):
                    b = PAT[p * 10:p * 10 + 10]
                    for t in (0, 1):
                        w, h = (b[0], b[1]) if t == 0 else (b[1], b[0])
                        if col + w >= 8 or row + h >= 8:
                            continue
                        cells = [(col + b[i + t], row + b[i + 1 - t]) for i in (2, 4, 6, 8)]
                        (c1, r1), (c2, r2), (c3, r3), (c4, r4) = cells
                        ty = d[c1][r1] & 0x1f
                        if (self.movable(c1, r1) and self.movable(c2, r2) and (d[c1][r1] or d[c2][r2])
                                and ty and ty == d[c3][r3] & 0x1f == d[c4][r4] & 0x1f):
                            return True
                        if (bool(d[c1][r1]) != bool(d[c2][r2]) and self.movable(c1, r1)
                                and self.movable(c2, r2) and r1 == r2):
                            found = True
        return found

    def match_at(self, c, r):
        d = self.data
        ty = d[c][r] & 0x1f
        if not ty:
            return False
        for dc, dr in ((1, 0), (0, 1)):
            n, x, y = 0, c, r
            while 0 <= x and 0 <= y and d[x][y] & 0x1f == ty:
                n, x, y = n + 1, x - dc, y - dr
            x, y = c + dc, r + dr
            while x < 8 and y < 8 and d[x][y] & 0x1f == ty:
                n, x, y = n + 1, x + dc, y + dr
            if n >= 3:
                return True
        return False

    def lines(self, c, r):                      # cells of the runs of 3+ through (c, r)
        d, ty, out = self.data, self.data[c][r] & 0x1f, set()
        if not ty:
            return out
        for dc, dr in ((1, 0), (0, 1)):
            x, y = c, r
            while x - dc >= 0 and y - dr >= 0 and d[x - dc][y - dr] & 0x1f == ty:
                x, y = x - dc, y - dr
            run = []
            while x < 8 and y < 8 and d[x][y] & 0x1f == ty:
                run.append((x, y))
                x, y = x + dc, y + dr
            if len(run) >= 3:
                out.update(run)
        return out

    def explode(self, c, r):
        if not self.flags[c][r] & 0x80:
            self.moves += 1
            self.flags[c][r] |= 0xa0

    def has_matches(self):
        d, f = self.data, self.flags
        new = [col[:] for col in d]
        cleared = 0
        for row in range(8):
            for col in range(8):
                ty = d[col][row] & 0x1f
                if row == self.last[col] and ty in (10, 12):
                    new[col][row] = 0
                    cleared += 1
                elif ty and self.match_at(col, row):
                    cleared += 1
                    if f[col][row] & 7 != 1:             # a lock loses one level
                        f[col][row] = (f[col][row] - 1) & ~8
                    elif d[col][row] & 0x40:
                        new[col][row] = d[col][row] & ~0x40
                    elif d[col][row] & 0x80:
                        new[col][row] = d[col][row] & ~0x80 | 0x40
                    else:
                        new[col][row] = 0
                        if ty == 12:
                            self.pending = True
                            self.explode(col, row)
                        elif ty == 10 and self.combo == 0:
                            if f[col][row] & 0x80 and self.world >= 1:
                                self.moves -= 1
                            else:
                                f[col][row] &= ~0x20
                            f[col][row] &= ~0x80
                        elif not f[col][row] & 0x80:
                            if self.world >= 1 and not f[col][row] & 0x20:
                                f[col][row] |= 0x20
                            else:
                                self.explode(col, row)
        self.data = new
        if not cleared:
            self.combo = 0
            return False
        self.combo = min(self.combo + cleared - 2, 10)
        return True

    def collapse(self):
        d, f = self.data, self.flags
        gap = moved = False
        for row in range(7, 0, -1):
            for col in range(7, -1, -1):
                if d[col][row] == 0 and f[col][row] & 7 == 1 and f[col][row - 1] & 7 == 1:
                    if d[col][row - 1] == 0:
                        gap = True
                    else:
                        moved = True
                    d[col][row], d[col][row - 1] = d[col][row - 1], 0
        for col in range(7, -1, -1):
            r = self.first[col]
            if r != -1 and f[col][r] & 7 == 1 and d[col][r] == 0:
                d[col][r] = self.random_tile()
                moved = True
        return gap and moved

    def resolve(self, pending_empty):
        while True:
            if self.has_matches():
                pass
            elif pending_empty:
                pending_empty = False
            else:
                return
            if self.pending:
                self.bonus, self.pending = min(self.bonus + 1, 99), False
            while self.collapse():
                pass

    def cleared(self):
        return all(not f or f & 0x80 for col in self.flags for f in col)

    def pick(self):
        d, best, bscore = self.data, [], -1
        for c in range(8):
            for r in range(8):
                for c2, r2 in ((c + 1, r), (c, r + 1)):
                    if c2 > 7 or r2 > 7 or not (self.flags[c][r] and self.flags[c2][r2]):
                        continue
                    if not (self.movable(c, r) and self.movable(c2, r2)) or not (d[c][r] or d[c2][r2]):
                        continue
                    into_empty = not d[c][r] or not d[c2][r2]
                    d[c][r], d[c2][r2] = d[c2][r2], d[c][r]
                    lines = self.lines(c, r) | self.lines(c2, r2)
                    score = (sum(1 for x, y in lines if not self.flags[x][y] & 0x80)
                             if lines or into_empty else -1)
                    d[c][r], d[c2][r2] = d[c2][r2], d[c][r]
                    if score > bscore:
                        best, bscore = [], score
                    if score == bscore and score >= 0:
                        best.append((c, r, c2, r2, into_empty))
        return bscore, best

    def play(self, limit=400):
        self.fill()
        if not self.has_move():
            return "nomove-at-start", 0
        for turn in range(1, limit):
            score, best = self.pick()
            if score <= 0 and self.bonus:            # spend a bonus gem on an unexploded cell
                spots = [(c, r) for c in range(8) for r in range(8) if self.movable(c, r)
                         and self.data[c][r] and not self.flags[c][r] & 0x80]
                if spots:
                    c, r = self.r.choice(spots)
                    self.explode(c, r)
                    self.data[c][r] = 0
                    self.bonus -= 1
                    self.resolve(True)
                    best = None
            if best:
                c, r, c2, r2, empty = self.r.choice(best)
                self.data[c][r], self.data[c2][r2] = self.data[c2][r2], self.data[c][r]
                self.resolve(empty)
            if self.cleared():
                return "won", turn
            if not self.has_move():
                return "nomoves", turn
        return "stuck", limit

def main():
    ok = True
    for n in range(1, 31):
        lvl = open(os.path.join(RES, "L%d.dat" % n), "rb").read()
        lvl2 = from_bin(n - 1)
        if len(lvl) != 67 or lvl != read_level(Stream(lvl)) or lvl2 != lvl:
            print("L%d: L file and levels.bin differ" % n); ok = False
        if not (3 <= lvl[0] <= 5 and lvl[1] >= 1) or any(b & 0x30 or (b and not b & 7) for b in lvl[3:]):
            print("L%d: bad header or cell" % n); ok = False
        if not any(lvl[3 + 4 * 8 + c] & 0x0f for c in range(4, 8)):
            print("L%d: cursor search on row 4 runs off the board" % n); ok = False
        li = (n - 1) if n <= 25 else n - 26
        for world in ((0, 1) if n <= 25 else (2,)):
            res = {}
            turns = []
            rnd = random.Random(n * 7 + world)
            for g in range(GAMES):
                out, t = Board(lvl, li, world, rnd).play()
                res[out] = res.get(out, 0) + 1
                if out == "won":
                    turns.append(t)
            turns.sort()
            p90 = turns[len(turns) * 9 // 10] if turns else 0
            secs = (lvl[1] * 720 + (1440 if world else 0)) * 83 // 1000
            print("L%-2d w%d tiles %d time %3ds special %d  %s  moves median %s p90 %s (%.1f s/move at p90)"
                  % (n, world, lvl[0], secs, lvl[2], dict(sorted(res.items())),
                     turns[len(turns) // 2] if turns else "-", p90, secs / p90 if p90 else 0))
            if res.get("nomove-at-start"):
                ok = False
    starts = 0
    for n in range(1, 31):                               # first fill alone, many times
        lvl = open(os.path.join(RES, "L%d.dat" % n), "rb").read()
        rnd = random.Random(n)
        for g in range(2000):
            b = Board(lvl, (n - 1) % 25, 0, rnd)
            b.fill()
            starts += not b.has_move()
    print("first fills without a move: %d of %d" % (starts, 30 * 2000))
    print("OK" if ok and not starts else "PROBLEMS")

if __name__ == "__main__":
    main()
