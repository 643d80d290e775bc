#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources/r/ (resource id = file name).

Run from the project root: python3 data/make_data.py
Formats are the ones DCAnswer, Animation and Platform read; see ../README.md. Texts are in texts.txt.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources", "r")

# --- screen table 131072 --------------------------------------------------------------
# action -> target screen (-1: stays); actions 1, 2, 4, 7, 10, 11, 12, 15, 20, 25, 29 also
# have side effects in DCAnswer.doAction, action 0 is the service's back event.
ACTIONS = {0: 0, 1: 28, 2: 28, 5: 24, 6: 36, 8: 37, 9: 4, 10: 0, 12: 36, 13: 11, 14: 3,
           16: 36, 17: 0, 18: 1, 19: 5, 21: 34, 22: 41, 23: 33, 24: 7, 26: 29, 27: 32,
           28: 40, 29: 4}
ACTION_COUNT = 30
MENU_COUNT, REDIRECT_COUNT, BRANCH_COUNT = 28, 12, 3
FIRST_SCREEN = 42
GROUPS = {0: 0, 1: 0, 3: 0, 4: 0, 5: 0, 11: 0, 37: 0, 24: 2, 36: 2, 28: 3, 29: 3}
SELECT, BACK, NO_KEY = 0, 5, -1   # soft-key command ids; their labels are texts 0 and 5
SERVICE_FRAME = 262165

# items: ("entry", text, action) | ("text", text) | ("choice", text, [options], action)
#        | ("hidden",) | ("service", text, action): an entry with the service's animation
MENUS = {
    0: dict(title=100, keys=(SELECT, NO_KEY), items=[
        ("service", 108, 21), ("entry", 101, 6), ("hidden",), ("entry", 49, 8),
        ("entry", 104, 9), ("hidden",), ("hidden",), ("entry", 105, 14),
        ("entry", 106, 18), ("entry", 107, 13)]),
    1: dict(title=106, keys=(NO_KEY, BACK), layout=1, align=0, items=[("text", 116)]),
    3: dict(title=105, keys=(NO_KEY, BACK), layout=1, align=0, items=[("text", 41)]),
    4: dict(title=104, keys=(SELECT, BACK), items=[
        ("choice", 109, [110, 111], 25), ("hidden",), ("hidden",), ("hidden",),
        ("entry", 112, 19)]),
    5: dict(title=113, type=4, keys=(SELECT, BACK), items=[("entry", 64, 29), ("entry", 65, 9)]),
    7: dict(title=115, keys=(SELECT, NO_KEY), items=[("entry", 64, 1), ("entry", 65, 2)]),
    11: dict(title=114, type=4, keys=(SELECT, BACK), items=[("entry", 64, 4), ("entry", 65, 11)]),
    24: dict(title=117, keys=(SELECT, BACK), items=[
        ("entry", 118, 16), ("choice", 109, [110, 111], 20), ("hidden",), ("entry", 36, 12),
        ("entry", 119, 17)]),
}
# redirects 28-39: the first target is followed with action -2
REDIRECTS = {28: [26], 29: [17], 32: [24], 33: [28], 34: [22]}
# branches 40-42: (target when the condition holds, target otherwise)
BRANCHES = {40: (None, 17), 41: (23, 17), 42: (27, 24)}


def image_ref(image_id=-1, kind=0):
    return struct.pack(">ib", image_id, kind)


def menu_record(m):
    items = m["items"]
    out = struct.pack(">bbbbi", len(items), m.get("layout", 0), m.get("align", 1),
                      m.get("type", 0), m.get("title", -1))
    out += image_ref() + bytes([1])
    for key in m["keys"]:
        out += struct.pack(">bB", key, 255)
    for item in items:
        kind = item[0]
        if kind in ("entry", "service"):
            refs = image_ref(SERVICE_FRAME, 2) * 3 if kind == "service" else image_ref() * 3
            out += struct.pack(">bi", 0, item[1]) + refs + bytes([item[2]])
        elif kind == "choice":
            out += struct.pack(">bi", 1, item[1]) + image_ref() * 4 + bytes([len(item[2])])
            out += b"".join(struct.pack(">i", o) for o in item[2]) + image_ref() * len(item[2])
            out += bytes([item[3]])
        else:  # text, or a hidden slot (never shown)
            out += struct.pack(">bi", 4, item[1] if kind == "text" else -1) + image_ref()
    return out


def screen_table():
    screens = MENU_COUNT + REDIRECT_COUNT + BRANCH_COUNT
    head = bytes([ACTION_COUNT, 0])
    head += b"".join(struct.pack(">h", ACTIONS.get(i, -1)) for i in range(ACTION_COUNT))
    head += bytes([0, MENU_COUNT, REDIRECT_COUNT, BRANCH_COUNT])
    head += bytes(GROUPS.get(s, -1) & 0xff for s in range(screens))
    body, offsets = b"", []
    base = len(head) + 2 * screens + 1
    empty = None
    for s in range(screens):
        if s < MENU_COUNT:
            if s not in MENUS and empty is not None:
                offsets.append(empty)
                continue
            rec = menu_record(MENUS.get(s, dict(keys=(NO_KEY, NO_KEY), items=[])))
            if s not in MENUS:
                empty = base + len(body)
        elif s < MENU_COUNT + REDIRECT_COUNT:
            targets = REDIRECTS.get(s, [])
            rec = bytes([len(targets)] + targets)
        else:
            rec = bytes(255 if t is None else t for t in BRANCHES[s])
        offsets.append(base + len(body))
        body += rec
    return head + b"".join(struct.pack(">h", o) for o in offsets) + bytes([FIRST_SCREEN]) + body


# --- board 196608 and board texts 262144, from people.tsv -------------------------------
def board():
    cells, people = [], []
    with open(os.path.join(os.path.dirname(__file__), "people.tsv"), encoding="utf-8") as f:
        for line in f:
            parts = line.rstrip("\n").split("\t")
            if parts[0] in ("C", "Q"):
                cells.append(parts[1])
            elif parts[0] == "P":
                category = int(parts[2]) - 1
                answers = "".join("Y" if c == category else "N" for c in range(4)) + parts[3]
                people.append((parts[1], answers))
    # two bits a cell, bit 0 yes, bit 1 certain; four cells a byte, first in the top bits
    value = {"Y": 3, "y": 1, "N": 2, "n": 0}
    bits = [value[a] for _, answers in people for a in answers]
    packed = bytearray(1 + len(bits) // 4)
    for i, v in enumerate(bits):
        packed[i >> 2] |= v << ((3 - (i & 3)) * 2)
    data = struct.pack(">bhh", 0, len(cells), len(people)) + bytes(packed)

    def utf(s):
        # chars 0x80-0xff stand for bytes of the code page that DCAnswer.CODE_PAGE maps back
        b = s.encode("cp1253").decode("latin-1").encode("utf-8")
        return struct.pack(">H", len(b)) + b
    texts = b"\x01" + b"".join(utf(s) for s in cells) + b"".join(utf(n) for n, _ in people)
    return data, texts


# --- images, frames, music ---------------------------------------------------------------
def blank_png(width, height):
    def chunk(kind, payload):
        return struct.pack(">I", len(payload)) + kind + payload + struct.pack(">I", zlib.crc32(kind + payload))
    rows = b"".join(b"\x00" + b"\x00\x00\x00\x00" * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def image_table():
    entries = [(0, 327681, 327681, 0), (1, 327682, 327682, 0)]
    return bytes([len(entries)]) + b"".join(struct.pack(">biib", *e) for e in entries)


def frame_table():
    frames = [(i, [1000 if i == SERVICE_FRAME else 150, 1, 0, 0]) for i in range(262147, SERVICE_FRAME + 1)]
    out = struct.pack(">h", len(frames))
    for frame_id, shorts in frames:
        out += struct.pack(">ih", frame_id, len(shorts)) + b"".join(struct.pack(">h", s) for s in shorts)
    return out


def silent_midi():
    # one track that only ends, a second after it starts (96 ticks a beat, 120 beats a minute)
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x81\x40\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    board_data, board_texts = board()
    files = {131072: screen_table(), 196608: board_data, 262144: board_texts,
             262146: frame_table(), 327686: image_table(), 327681: blank_png(64, 48),
             327682: blank_png(5, 7), 65541: silent_midi()}
    for resource_id, data in files.items():
        with open(os.path.join(OUT, str(resource_id)), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
