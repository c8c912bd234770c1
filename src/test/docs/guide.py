#!/usr/bin/env python3
"""Builds the tests' document from guide.json with ../shared/mkdoc.py; from the project's root:

    python3 src/test/docs/guide.py

It also writes two forms that mkdoc.py does not: a text chunk of 128 bytes or more takes the
two-byte length form (high bit set), and the labels record's length spans all of its blocks.
"""
import json
import struct
import sys

sys.path.insert(0, "../shared")
import mkdoc  # noqa: E402


def text_block(chunks):
    body = b""
    for c in chunks:
        if c == "\n":
            body += b"\x00"
            continue
        b = c.encode("utf-8")
        n = len(b) + 2
        body += (bytes([n]) if n < 128 else bytes([0x80 | n >> 8, n & 0xff])) + struct.pack(">H", len(b)) + b
    return bytes([25, 0]) + mkdoc.i32(len(body)) + body


mkdoc.text_block = text_block
with open("src/test/docs/guide.json") as f:
    spec = json.load(f)
document = bytearray(mkdoc.document(spec))
at = 0
for _ in range(3):  # the title, the property table, the metadata
    at += 5 + struct.unpack(">i", document[at + 1:at + 5])[0]
assert document[at] == 2
size = struct.unpack(">i", document[at + 1:at + 5])[0]
document[at + 1:at + 5] = mkdoc.i32(len(spec["labels"]) * (5 + size))
with open("src/test/resources/document", "wb") as f:
    f.write(document)
