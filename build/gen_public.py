#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each R.java resource that res/ defines to R.java's number."""
import re, os, sys, glob
root = sys.argv[1] if len(sys.argv) > 1 else '.'
rj = open(os.path.join(root, 'src/main/java/sollenia/sollenia/sp/R.java'), encoding='utf-8').read()
res = os.path.join(root, 'src/main/res')
entries = {}
for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rj, re.S):
    entries[m.group(1)] = re.findall(r'public static int (\w+) = (0x[0-9a-f]+);', m.group(2))
defined = {t: set() for t in entries}
for d in os.listdir(res):
    t = d.split('-')[0]
    if t in defined and t != 'values':
        for f in os.listdir(os.path.join(res, d)):
            defined[t].add(f.split('.')[0])
for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
    if f.endswith('public.xml'):
        continue
    s = open(f, encoding='utf-8').read()
    for t in ('color', 'string', 'style'):
        for n in re.findall(r'<%s\s+name="([^"]+)"' % t, s):
            defined[t].add(n.replace('.', '_'))
    for n in re.findall(r'<item\s+type="id"\s+name="([^"]+)"', s) + re.findall(r'<item\s+name="([^"]+)"\s+type="id"', s):
        defined['id'].add(n)
values_ids = set(defined['id'])
for f in glob.glob(os.path.join(res, 'layout*', '*.xml')):
    defined['id'].update(re.findall(r'@\+id/(\w+)', open(f, encoding='utf-8').read()))
out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Pins each resource of R.java (the app\'s R) to its number. -->', '<resources>']
for t, items in entries.items():
    for name, num in items:
        if name in defined.get(t, ()):
            rname = name.replace('_', '.') if t == 'style' and name.startswith('Theme_') else name
            out.append('    <public type="%s" name="%s" id="%s" />' % (t, rname, num))
# aapt (v1) reads public.xml before the layouts: declare the ids that only layouts define
for name, num in entries.get('id', []):
    if name in defined['id'] and name not in values_ids:
        out.append('    <item type="id" name="%s" />' % name)
out.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')
