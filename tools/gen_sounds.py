#!/usr/bin/env python3
"""Writes the nine sounds of SoundPlayer.soundPaths as short silent WAV files (PCM 8 kHz, 8 bit, mono,
0.1 s). SoundPlayer tries .amr, .awb, .wav, .mid in turn, so the .wav is found third.
Usage: python3 tools/gen_sounds.py [outdir]"""
import os, struct, sys

NAMES = ["music_menu", "music_cutscene_chapter0", "music_cutscene_chapter1", "music_cutscene_chapter3",
         "music_cutscene_chapter5", "gemclick", "hint", "match", "mismatch"]
RATE, SAMPLES = 8000, 800

def wav():
    data = b"\x80" * SAMPLES          # unsigned 8-bit silence
    fmt = struct.pack("<HHIIHH", 1, 1, RATE, RATE, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data)

out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src/main/resources")
os.makedirs(out, exist_ok=True)
for n in NAMES:
    with open(os.path.join(out, n + ".wav"), "wb") as f:
        f.write(wav())
