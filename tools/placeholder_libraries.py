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


def png(path, w=8, h=8):
    raw = b''.join(b'\x00' + b'\xff' * (w * 4) for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)


def library(path, regions, symbols):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    out = struct.pack('>ii', MAGIC, 1) + struct.pack('>i', len(regions))
    for r in regions:
        out += utf(r) + struct.pack('>4f', 0, 0, 8, 8)
    out += struct.pack('>i', len(symbols))
    for name, root in symbols:
        out += utf(name) + root
    open(path + '.bin', 'wb').write(out)
    png(path + '.png')


def armature(figure, name):
    bones = ['Head', 'Body', 'HandLeft', 'HandRight', 'HandUmbrella', 'LegLeft', 'LegRight']
    pieces = {'HandUmbrella': [img('skin'), box('body', [img('plain', 0, -12, 3, 1)]), img('handle', 0, -8, 0.2, 1)]}
    return (figure + '_' + name, box(name, [box(b, pieces.get(b, [img('skin')]), 0, i * 4) for i, b in enumerate(bones)]))


town = [('house', box('house', [img('wall', 0, 0, 16, 12)] + [img('w%d' % i, 8 + i * 10, 20, 1, 1.5) for i in range(1, 12)]
                      + [img('door', 60, 70, 2, 3)])),
        ('ClassicWindowBox', img('ClassicWindowBox', 0, 0, 1.2, 0.4)),
        ('Car', box('Car', [img('body', 0, 0, 6, 2), img('colorLayer', 0, 0, 6, 1), img('front'), img('back'),
                            box('wheel1', [img('rotated')], 4, 14), box('wheel2', [img('rotated')], 36, 14),
                            img('rear_light'), img('shadow', 0, 16, 6, 0.3)])),
        ('HeadLight', img('HeadLight')), ('GroundHeadLightMask', img('GroundHeadLightMask', 0, 0, 3, 1))]
for figure in ('gentleman', 'woman', 'boy', 'girl'):
    for name in ('Profile', 'Front', 'Back'):
        town.append(armature(figure, name))
library('src/main/assets/town/town', ['Solid', 'SmokePuff1'], town)
library('src/main/assets/core/core_actors', ['Solid'], [('Heart', img('Heart'))])
library('src/main/assets/airport/planes', ['Solid'], [('Boing1', box('Boing1', [
    img('body_mc', 0, 0, 10, 2), img('top', 0, -4, 10, 0.5), img('topLight_mc', 40, -6),
    box('tailSpot_mc', [img('light_mc'), img('mask_mc')], 0, -8), img('cabinLight_mc', 10, 2, 6, 0.3),
    img('closeWingLight_mc', 30, 8), box('skin', [img('label', 20, 4), box('tailLabel', [img('label')], 2, -6)])]))])
