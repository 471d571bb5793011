#!/usr/bin/env python3
"""Writes the plain placeholder sprite-tree libraries (AlroVio .bin + a solid .png) of the town,
the core actors and the airport planes into src/main/assets. Run from the project root."""
import os, struct, zlib

MAGIC, CONTAINER, IMAGE = 0x414C5256, 0, 1


def utf(s):
    b = s.encode()
    return struct.pack('>H', len(b)) + b


def node(kind, name, x=0, y=0, sx=1, sy=1, children=(), region='Solid'):
    out = struct.pack('>b', kind) + utf(name) + struct.pack('>8f', x, y, sx, sy, 0, 1, 0, 0)
    if kind == CONTAINER:
        out += struct.pack('>i', len(children)) + b''.join(children)
    else:
        out += utf(region)
    return out


def img(name, x=0, y=0, sx=1, sy=1, region='Solid'):
    return node(IMAGE, name, x, y, sx, sy, region=region)


def box(name, children, x=0, y=0):
    return node(CONTAINER, name, x, y, children=children)


def png(path, colours, side=8):
    # one solid square of each colour, side by side
    row = b''.join(bytes(c) + b'\xff' for c in colours for _ in range(side))
    w, h = side * len(colours), side
    raw = b''.join(b'\x00' + row for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)


def library(path, regions, symbols, colours=((255, 255, 255),)):
    # a region is a name (the first, white square) or (name, index of its colour's square)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    out = struct.pack('>ii', MAGIC, 1) + struct.pack('>i', len(regions))
    for r in regions:
        name, i = r if isinstance(r, tuple) else (r, 0)
        out += utf(name) + struct.pack('>4f', i * 8, 0, 8, 8)
    out += struct.pack('>i', len(symbols))
    for name, root in symbols:
        out += utf(name) + root
    open(path + '.bin', 'wb').write(out)
    png(path + '.png', colours)


def armature(figure, name):
    bones = ['Head', 'Body', 'HandLeft', 'HandRight', 'HandUmbrella', 'LegLeft', 'LegRight']
    pieces = {'HandUmbrella': [img('skin'), box('body', [img('plain', 0, -12, 3, 1)]), img('handle', 0, -8, 0.2, 1)]}
    return (figure + '_' + name, box(name, [box(b, pieces.get(b, [img('skin')]), 0, i * 4) for i, b in enumerate(bones)]))


def house(name, wall, w, h, windows, door=True):
    # a house from its top-left corner: a solid wall in its own colour, rows of windows, a door at its foot
    cols = w // 20
    kids = [img('wall', 0, 0, w / 8, h / 8, wall)]
    kids += [img('w%d' % (i + 1), 6 + i % cols * 20, 10 + i // cols * 24, 1, 1.5) for i in range(windows)]
    return (name, box(name, kids + ([img('door', w / 2 - 8, h - 24, 2, 3)] if door else [])))


town = [house('house', 'SmokeWall', 128, 96, 11), house('livingHouse', 'LivingWall', 160, 112, 10),
        house('smallHouse', 'SmallWall', 96, 64, 3, False), house('atticHouse', 'AtticWall', 144, 128, 11),
        house('twoRoomHouse', 'TwoRoomWall', 128, 104, 7),
        ('ClassicWindowBox', img('ClassicWindowBox', 0, 0, 1.2, 0.4)),
        ('Car', box('Car', [img('body', 0, 0, 6, 2), img('colorLayer', 0, 0, 6, 1), img('front'), img('back'),
                            box('wheel1', [img('rotated')], 4, 14), box('wheel2', [img('rotated')], 36, 14),
                            img('rear_light'), img('shadow', 0, 16, 6, 0.3)])),
        ('HeadLight', img('HeadLight')), ('GroundHeadLightMask', img('GroundHeadLightMask', 0, 0, 3, 1))]
for figure in ('gentleman', 'woman', 'boy', 'girl'):
    for name in ('Profile', 'Front', 'Back'):
        town.append(armature(figure, name))
library('src/main/assets/town/town', ['Solid', 'SmokePuff1', ('LivingWall', 1), ('SmallWall', 2), ('AtticWall', 3),
                                      ('TwoRoomWall', 4), ('SmokeWall', 5)], town,
        [(255, 255, 255), (217, 164, 65), (90, 154, 90), (181, 74, 58), (74, 111, 181), (128, 96, 150)])
library('src/main/assets/core/core_actors', ['Solid'], [('Heart', img('Heart'))])
library('src/main/assets/airport/planes', ['Solid'], [('Boing1', box('Boing1', [
    img('body_mc', 0, 0, 10, 2), img('top', 0, -4, 10, 0.5), img('topLight_mc', 40, -6),
    box('tailSpot_mc', [img('light_mc'), img('mask_mc')], 0, -8), img('cabinLight_mc', 10, 2, 6, 0.3),
    img('closeWingLight_mc', 30, 8), box('skin', [img('label', 20, 4), box('tailLabel', [img('label')], 2, -6)])]))])
