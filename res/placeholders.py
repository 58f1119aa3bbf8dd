#!/usr/bin/env python3
"""Writes the blank placeholder art and the minimal MIDI files into src/main/resources.
Each image is one flat colour of the size its drawing code reads. Run: python3 res/placeholders.py"""
import os, struct, zlib

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
IMAGES = {  # name: (width, height, rgb)
    "logo.png": (120, 60, 0x808080),
    "menu_bk.png": (240, 320, 0x203040),
    "menu_title.png": (224, 64, 0x405060),
    "menu_label.png": (64, 96, 0x607080),
    "menu_sub.png": (100, 16, 0x506070),
}
MUSIC = ["menu.mid"]

def png(w, h, rgb):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    row = b"\0" + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))

os.makedirs(os.path.join(out, "image"), exist_ok=True)
os.makedirs(os.path.join(out, "mid"), exist_ok=True)
for name, (w, h, rgb) in IMAGES.items():
    open(os.path.join(out, "image", name), "wb").write(png(w, h, rgb))
for name in MUSIC:
    # one track holding only its end
    open(os.path.join(out, "mid", name), "wb").write(
        b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")
