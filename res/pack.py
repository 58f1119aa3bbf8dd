#!/usr/bin/env python3
"""Packs the game's text sources into the resources it loads.

res/help, res/scene, res/dialog -> src/main/resources/help.bin, scene.bin, dialog.bin
(ResourceReader's layout: 8 bytes skipped, then little-endian ints: entry count; per entry id,
name length, name, data offset from the file start, data size; then the data).
res/map/NAME.txt (rows of tile numbers) -> src/main/resources/map/NAME (byte cols, byte rows,
then the tiles row by row). Run from anywhere: python3 res/pack.py
"""
import os, struct

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, "..", "src", "main", "resources")

for package in ("help", "scene", "dialog"):
    names = sorted(os.listdir(os.path.join(here, package)))
    datas = [open(os.path.join(here, package, n), "rb").read() for n in names]
    paths = [(package + "/" + n).encode() for n in names]
    offset = 8 + 4 + sum(16 + len(p) for p in paths)
    head, body = struct.pack("<8xi", len(names)), b""
    for i, (path, data) in enumerate(zip(paths, datas)):
        head += struct.pack("<ii", i, len(path)) + path + struct.pack("<ii", offset + len(body), len(data))
        body += data
    open(os.path.join(out, package + ".bin"), "wb").write(head + body)

os.makedirs(os.path.join(out, "map"), exist_ok=True)
for name in sorted(os.listdir(os.path.join(here, "map"))):
    rows = [[int(t) for t in line.split()] for line in open(os.path.join(here, "map", name)) if line.strip()]
    data = bytes([len(rows[0]), len(rows)]) + b"".join(bytes(r) for r in rows)
    open(os.path.join(out, "map", name[:-4]), "wb").write(data)
