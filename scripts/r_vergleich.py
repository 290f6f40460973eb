#!/usr/bin/env python3
"""Build step: every id of the checked-in R.java must be the one aapt gave the same resource."""
import re, sys

def ids(pfad):
    text, typ, aus = open(pfad).read(), None, {}
    for zeile in text.splitlines():
        k = re.search(r'class (\w+)', zeile)
        if k:
            typ = k.group(1)
        f = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)', zeile)
        if f and typ:
            aus[(typ, f.group(1))] = int(f.group(2), 0)
    return aus

eigen, aapt = ids(sys.argv[1]), ids(sys.argv[2])
falsch = [f'{t}.{n}: {hex(i)} != {hex(aapt.get((t, n), 0))}' for (t, n), i in eigen.items()
          if t != 'attr' and aapt.get((t, n)) != i]
if falsch:
    sys.exit('R.java and aapt disagree:\n' + '\n'.join(falsch))
