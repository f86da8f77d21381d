#!/usr/bin/env python3
"""Swaps two resource type ids of package 0x7f in an APK's resources and in generated R classes.

Debian's aapt (v1) insists that the type "attr" gets type id 0x01, while the app's R.java (kept as it
is) gives 0x01 to "anim". The resource step links with anim unpinned, then calls this script to swap
the type ids of attr and anim everywhere an id is stored: resources.arsc (type names, type chunks,
values, bag parents and keys), every compiled XML in the APK (resource maps and typed values) and
the libraries' R.java files. The swap keeps the order of the ids within each type, so sorted attr
lists stay sorted.

usage: swap_types.py APK TYPE_A TYPE_B R_JAVA_DIR
"""
import os
import re
import struct
import sys
import zipfile

REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap_id(value, a, b):
    if value >> 24 != 0x7f:
        return value
    t = (value >> 16) & 0xff
    if t == a:
        return (value & 0xff00ffff) | (b << 16)
    if t == b:
        return (value & 0xff00ffff) | (a << 16)
    return value


def fix_value(buf, off, a, b):
    """Res_value at off: size(2) res0(1) dataType(1) data(4)."""
    data_type = buf[off + 3]
    if data_type in REF_TYPES:
        data = struct.unpack_from('<I', buf, off + 4)[0]
        struct.pack_into('<I', buf, off + 4, swap_id(data, a, b))


def type_index(buf, pool_off, name):
    """Index of name in a string pool chunk (UTF-8 or UTF-16)."""
    _, header_size, _, count, _, flags, strings_start, _ = struct.unpack_from('<HHIIIIII', buf, pool_off)
    utf8 = flags & 0x100
    for i in range(count):
        s = pool_off + strings_start + struct.unpack_from('<I', buf, pool_off + header_size + 4 * i)[0]
        if utf8:
            n = buf[s] & 0x7f if not buf[s] & 0x80 else ((buf[s] & 0x7f) << 8) | buf[s + 1]
            s += 2 if buf[s] & 0x80 else 1
            n = buf[s] & 0x7f if not buf[s] & 0x80 else ((buf[s] & 0x7f) << 8) | buf[s + 1]
            s += 2 if buf[s] & 0x80 else 1
            text = bytes(buf[s:s + n]).decode('utf-8')
        else:
            n = struct.unpack_from('<H', buf, s)[0]
            text = bytes(buf[s + 2:s + 2 + 2 * n]).decode('utf-16-le')
        if text == name:
            return i
    raise SystemExit('type %s not found' % name)


def swap_pool_entries(buf, pool_off, i, j):
    header_size = struct.unpack_from('<H', buf, pool_off + 2)[0]
    oi, oj = pool_off + header_size + 4 * i, pool_off + header_size + 4 * j
    vi, vj = struct.unpack_from('<I', buf, oi)[0], struct.unpack_from('<I', buf, oj)[0]
    struct.pack_into('<I', buf, oi, vj)
    struct.pack_into('<I', buf, oj, vi)


def fix_arsc(buf, name_a, name_b):
    off = struct.unpack_from('<H', buf, 2)[0]  # after the table header: string pool, packages
    while off < len(buf):
        ctype, _, csize = struct.unpack_from('<HHI', buf, off)
        if ctype == 0x0200 and struct.unpack_from('<I', buf, off + 8)[0] == 0x7f:
            type_strings = off + struct.unpack_from('<I', buf, off + 268)[0]
            a = type_index(buf, type_strings, name_a) + 1
            b = type_index(buf, type_strings, name_b) + 1
            swap_pool_entries(buf, type_strings, a - 1, b - 1)
            fix_package(buf, off, a, b)
            return a, b
        off += csize
    raise SystemExit('package 0x7f not found')


def fix_package(buf, pkg, a, b):
    header_size, size = struct.unpack_from('<HI', buf, pkg + 2)
    off, end = pkg + header_size, pkg + size
    while off < end:
        ctype, chead, csize = struct.unpack_from('<HHI', buf, off)
        if ctype in (0x0201, 0x0202):  # type, type spec
            t = buf[off + 8]
            buf[off + 8] = b if t == a else a if t == b else t
        if ctype == 0x0201:
            count, entries_start = struct.unpack_from('<II', buf, off + 12)
            for i in range(count):
                eo = struct.unpack_from('<I', buf, off + chead + 4 * i)[0]
                if eo == 0xffffffff:
                    continue
                e = off + entries_start + eo
                esize, eflags = struct.unpack_from('<HH', buf, e)
                if eflags & 0x0001:  # complex: map entry
                    parent, n = struct.unpack_from('<II', buf, e + 8)
                    struct.pack_into('<I', buf, e + 8, swap_id(parent, a, b))
                    m = e + esize
                    for _ in range(n):
                        key = struct.unpack_from('<I', buf, m)[0]
                        struct.pack_into('<I', buf, m, swap_id(key, a, b))
                        fix_value(buf, m + 4, a, b)
                        m += 12
                else:
                    fix_value(buf, e + esize, a, b)
        off += csize


def fix_xml(buf, a, b):
    off = struct.unpack_from('<H', buf, 2)[0]
    while off < len(buf):
        ctype, chead, csize = struct.unpack_from('<HHI', buf, off)
        if ctype == 0x0180:  # resource map
            for p in range(off + chead, off + csize, 4):
                struct.pack_into('<I', buf, p, swap_id(struct.unpack_from('<I', buf, p)[0], a, b))
        elif ctype == 0x0102:  # start element
            ext = off + chead
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for k in range(attr_count):
                fix_value(buf, ext + attr_start + k * attr_size + 12, a, b)
        elif ctype == 0x0104:  # CDATA
            fix_value(buf, off + chead + 4, a, b)
        off += csize


def main():
    apk, name_a, name_b, r_dir = sys.argv[1:5]
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info.filename)) for info in z.infolist()]
    arsc = next(bytearray(d) for i, d in entries if i.filename == 'resources.arsc')
    a, b = fix_arsc(arsc, name_a, name_b)
    tmp = apk + '.tmp'
    with zipfile.ZipFile(tmp, 'w') as out:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = bytes(arsc)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                xml = bytearray(data)
                fix_xml(xml, a, b)
                data = bytes(xml)
            out.writestr(info, data)
    os.replace(tmp, apk)
    ids = re.compile(r'0x7f(%02x|%02x)' % (a, b))
    for root, _, files in os.walk(r_dir):
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding='utf-8').read()
            text = ids.sub(lambda m: '0x7f%02x' % (b if int(m.group(1), 16) == a else a), text)
            open(path, 'w', encoding='utf-8').write(text)


if __name__ == '__main__':
    main()
