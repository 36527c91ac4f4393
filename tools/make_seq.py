#!/usr/bin/env python3
"""Writes /seq.bin, the records Engine.loadShortArray("/seq.bin", i) reads.

Records 0..30 are menu screens (GameBase.enterState): a header of 7 shorts
  [screen id, type, title text, left soft key, right soft key, item count, default item]
then 4 shorts per item [text id, kind (= handleCommand code), param, flag (filterAvailable)].
Types: 0 list, 1 text box of item 0's text, 3 local score table, 5 level select, 6 text entry.
Soft keys: 3 = OK, 0 = Back, -1 = none. Kinds: 0 go to screen, 1 setState, 2 sound toggle,
4 resume, 5 quit to menu, 6 text box, 8 heading, 9 slider (param = slot), 10-19 online
(GameScreen), 20 more games, 21 back, 22 submit score yes/no.
Records 31, 32, 33 are image lists: 31 splash (GameBase.startSequence), 32 menu images
(GameBase.exitSequence, also preloaded at start), 33 board images (LevelBoard constructor).

Container: 4 header bytes (the record count), one big-endian int per record counted from just
after that table entry to the record, then per record a big-endian byte length and the shorts,
each low byte first.
Usage: python3 tools/make_seq.py [outfile]"""
import os, struct, sys

FILLER = [0, -1, 3, 0, 1, 0,   13, 21, 1, 0]          # never entered: a list with "Back"
ONLINE = [0, 32, 3, 0, 4, 0,                           # operator menus 17, 18, 25, 26
          48, 19, 0, 0,                                # ranking
          49, 0, 19, 0,                                # rate this game -> 19
          50, 12, 0, 0,                                # recommend
          51, 10, 0, 0]                                # game lobby

SCREENS = {
    0: [0, 0, -1, 3, -1, 14, 0,                        # main menu (SelectorMenu carousel)
        20, 1, 52, 1,                                  # Continue (saved progress)
        29, 0, 16, 0,                                  # New game -> name entry
        30, 0, 9, 11,                                  # Select level (a level reached)
        31, 0, 14, 14,                                 # Enter code (not demo)
        32, 0, 18, 4,                                  # Online, operator 1
        32, 0, 17, 7,                                  # Online, operator 4
        32, 0, 25, 5,                                  # Online, operator 2
        32, 0, 26, 6,                                  # Online, operator 3
        22, 0, 5, 10,                                  # High scores (offline, operator 3, demo)
        33, 0, 2, 0,                                   # Options
        34, 6, 35, 0,                                  # Help
        36, 6, 37, 0,                                  # About (text 37 shows {4} = version)
        38, 20, 0, 8,                                  # More games (catalog URL set)
        39, 1, 6, 0],                                  # Exit, kept last
    2: [2, 0, 33, 3, 0, 4, 0,                          # options
        42, 8, 0, 0,                                   # Volume heading
        0, 9, 2, 0,                                    # volume slider, slot 2 (0..4)
        2, 2, 0, 0,                                    # sound on (2) / off (1) toggle
        41, 0, 4, 0],                                  # Language -> 4
    3: [3, 0, 40, 3, -1, 2, 0,                         # enable sound? (countdown text 140)
        17, 1, 70, 0,                                  # No
        18, 1, 70, 0],                                 # Yes (setState 70 tests text 18)
    4: [4, 0, 41, 3, 0, 5, 0,                          # language, texts 5..9 = EN FR IT DE ES
        5, 1, 71, 0, 6, 1, 71, 0, 7, 1, 71, 0, 8, 1, 71, 0, 9, 1, 71, 0],
    5: [5, 3, 22, -1, 0, 1, 0,                         # local high scores (drawScores)
        0, 21, 1, 0],                                  # fire goes back
    7: [7, 0, 16, 3, -1, 5, 0,                         # in-game pause menu
        43, 4, 0, 0,                                   # Resume
        42, 8, 0, 0,                                   # Volume heading
        0, 9, 2, 0,                                    # volume slider
        34, 6, 35, 0,                                  # Help
        44, 5, 0, 0],                                  # Main menu
    9: [9, 5, 30, 3, 0, 4, 0,                          # level select (practice game)
        45, 8, 0, 0,                                   # Level heading
        0, 9, 0, 0,                                    # level slider, slot 0
        46, 8, 0, 19,                                  # World heading (world 2 reached)
        0, 9, 1, 19],                                  # world slider, slot 1
    14: [14, 6, 31, -1, 0, 0, 0],                      # bonus code entry
    16: [16, 6, 47, -1, 0, 0, 0],                      # player name entry
    17: [17] + ONLINE,
    18: [18] + ONLINE,
    19: [19, 0, 49, 3, 0, 10, 0,                       # rate: item text = rating shown, param = value
         55, 11, 10, 0, 56, 11, 9, 0, 57, 11, 8, 0, 58, 11, 7, 0, 59, 11, 6, 0,
         60, 11, 5, 0, 61, 11, 4, 0, 62, 11, 3, 0, 63, 11, 2, 0, 64, 11, 1, 0],
    22: [22, 0, 79, 3, -1, 2, 0,                       # welcome (title 79: row 0 = 115 + nickname)
         115, 1, 1, 0,                                 # continue as this player -> splash
         52, 0, 23, 0],                                # Change player -> 23
    23: [23, 0, 32, 3, 0, 2, 0,                        # log in choice
         53, 17, 83, 0,                                # Log in / register (GameScreen state 83)
         54, 15, 0, 0],                                # Play as guest
    24: [24, 0, 32, 3, -1, 2, 0,                       # after a game, operators 2 and 3
         48, 19, 0, 0,                                 # ranking
         44, 1, 4, 0],                                 # Main menu
    25: [25] + ONLINE,
    26: [26] + ONLINE,
    28: [28, 1, 49, -1, 0, 1, 0,                       # rating thanks ({5} = rating given)
         10, 21, 2, 0],
    29: [29, 0, 101, 3, -1, 2, 0,                      # submit score? (title 101 / 102 by operator)
         18, 22, 1, 0,                                 # Yes
         17, 22, 0, 0],                                # No
    30: [30, 1, 38, -1, 0, 1, 0,                       # note shown when More games quits the app
         11, 21, 1, 0],
}

IMAGES = {
    31: [42, 88],                                      # iwin splash, title logo
    32: [43, 44, 45, 46, 53, 55, 56, 79],              # soft keys, box arrows, lrarrows, menuBg, selector
    33: [37, 35, 36, 38, 39, 40, 41, 10, 21, 22, 23, 24, 31, 32, 33, 52, 80, 81,
         43, 44, 45, 53, 79],                          # gems, cell overlays, cursor, hint, sparkle, keys
}


def records():
    out = []
    for i in range(34):
        if i in IMAGES:
            rec = IMAGES[i]
        else:
            rec = SCREENS.get(i, [i] + FILLER)
            assert rec[0] == i and len(rec) == 7 + 4 * rec[5], i
        out.append(rec)
    return out


def container(recs):
    blocks = [struct.pack(">i", 2 * len(r)) + b"".join(struct.pack("<h", v) for v in r) for r in recs]
    table, pos = b"", 4 + 4 * len(recs)
    for i, block in enumerate(blocks):
        table += struct.pack(">i", pos - (8 + 4 * i))  # the reader has read 8 + 4i bytes here
        pos += len(block)
    return struct.pack(">i", len(recs)) + table + b"".join(blocks)


if __name__ == "__main__":
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.normpath(os.path.join(os.path.dirname(__file__), "..",
                                                                              "src/main/resources/seq.bin"))
    data = container(records())
    with open(out, "wb") as f:
        f.write(data)
    print("wrote %s (%d bytes)" % (out, len(data)))
