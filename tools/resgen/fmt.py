"""Byte-level writers for the game's resource formats (Python 3 stdlib only).

All multi-byte values are big-endian, as java.io.DataInputStream and GameLoader.readInt/readShort
read them. Array lengths are one unsigned byte (GameLoader.readUByte), so no dimension may exceed
255. The table bodies below are what GameLoader.readX(sectionIndex = -1, offset) reads at offset;
a per-stage SpData section needs its own presence/offset header in front (see stages.py).
"""
import os
import struct
import zlib


def i8(v):
    return struct.pack('>b', v)


def u8(v):
    return struct.pack('>B', v)


def i16(v):
    return struct.pack('>h', v)


def i32(v):
    return struct.pack('>i', v)


def _len(n):
    if not 0 <= n <= 255:
        raise ValueError('array length %d does not fit the u8 length byte' % n)
    return u8(n)


def int_array(vals):
    return _len(len(vals)) + b''.join(i32(v) for v in vals)


def int_matrix(rows):
    return _len(len(rows)) + b''.join(int_array(r) for r in rows)


def short_array(vals):
    return _len(len(vals)) + b''.join(i16(v) for v in vals)


def byte_array(vals):
    return _len(len(vals)) + b''.join(i8(v) for v in vals)


def short_matrix(rows):
    return _len(len(rows)) + b''.join(short_array(r) for r in rows)


def byte_matrix(rows):
    return _len(len(rows)) + b''.join(byte_array(r) for r in rows)


def short_cube(cube):
    return _len(len(cube)) + b''.join(short_matrix(m) for m in cube)


def byte_cube(cube):
    return _len(len(cube)) + b''.join(byte_matrix(m) for m in cube)


def short_quad(quad):
    return _len(len(quad)) + b''.join(short_cube(c) for c in quad)


def sectioned(bodies):
    """A global data file: one int32 absolute offset per section, then the section bodies."""
    offsets = []
    pos = 4 * len(bodies)
    for body in bodies:
        offsets.append(pos)
        pos += len(body)
    return b''.join(i32(o) for o in offsets) + b''.join(bodies)


def utf(s):
    """DataOutputStream.writeUTF for text without NUL or non-BMP characters."""
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def string_array(strings):
    """GameLoader.readStringArray: a short count, then writeUTF strings."""
    return i16(len(strings)) + b''.join(utf(s) for s in strings)


def _chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def flat_png(w, h, rgb):
    """A complete PNG of one colour: 8-bit palette image with a one-entry PLTE."""
    raw = (b'\x00' + b'\x00' * w) * h           # filter 0, every pixel palette index 0
    return (b'\x89PNG\r\n\x1a\n'
            + _chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + _chunk(b'PLTE', bytes(rgb))
            + _chunk(b'IDAT', zlib.compress(raw, 9))
            + _chunk(b'IEND', b''))


def mask_png(png):
    """The form GameLoader.loadImageFromRes reads: int32 S = len(png), then png[8:] with the four
    bytes at S>>2 .. S>>2+3 XOR-ed with the big-endian bytes of S (the loader XORs them back and
    puts the signature in front)."""
    s = len(png)
    p = bytearray(png)
    j = s >> 2
    if j < 8:
        raise ValueError('PNG too small to mask')
    for k, m in enumerate(struct.pack('>I', s)):
        p[j + k] ^= m
    return i32(s) + bytes(p[8:])


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def masked_png(path, w, h, rgb):
    png = flat_png(w, h, rgb)
    # GameLoader.convertImageColors finds the palette by the first "PLTE" in the file.
    assert png.find(b'PLTE') == 37, path
    write(path, mask_png(png))
