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
    # maps, story and dialogue art
    "player.png": (48, 128, 0x2060E0), "npc.png": (64, 128, 0xE08020), "tre.png": (32, 16, 0xC0A000),
    "tile_1.png": (32, 32, 0x3C8C3C), "tile_2.png": (32, 32, 0x8C6C4C),
    "dialog.png": (240, 92, 0xE8D8B0), "head.png": (120, 44, 0xB07050), "key.png": (28, 22, 0x804020),
    "world.png": (240, 320, 0x507090), "world_index.png": (32, 32, 0xFF3030),
    "movie_bk1.png": (240, 320, 0x405080), "movie_bk2.png": (240, 320, 0x604080),
    "role_1.png": (80, 120, 0x2060E0), "role_2.png": (80, 120, 0xE06080),
    # battle art: fight.png holds 48x48 cells, 5 across, one row per player
    "tile_3.png": (32, 16, 0x4A7A3A),
    "fight_bk.png": (240, 228, 0x3A5A7A),
    "fight.png": (240, 144, 0xC09060),
    "fight_s.png": (64, 64, 0xA0A0C0),
    "number_1.png": (100, 14, 0xFFFFFF),
    "number_2.png": (100, 14, 0x80FF80),
    "property.png": (96, 32, 0xE0E060),
    "skill_1.png": (192, 48, 0xFF8040),
    "skill_2.png": (192, 48, 0xC0C040),
    "skill_3.png": (192, 48, 0xFF3030),
    "skill_4.png": (192, 48, 0x60C0FF),
    "enemy_1.png": (48, 96, 0x40C040),
    "enemy_2.png": (48, 80, 0x807060),
    "enemy_3.png": (64, 128, 0x803030),
}
MUSIC = ["scene_1.mid", "scene_2.mid", "world.mid", "menu.mid", "fight.mid"]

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
