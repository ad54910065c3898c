#!/usr/bin/env python3
"""Builds src/main/assets/catalogo-iniziale.dat from scripts/catalogo-iniziale.json.

Fills each post's evidence with postID, revision and the contentDigest computed as the Catalog
constructor computes `edition`, gzips the JSON array, and writes one solid-colour PNG per media
path under stubs/portal/media for the portal stand-in.  Run from the repository root:
    python3 scripts/make-catalog.py
"""
import gzip, hashlib, json, struct, zlib
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
SOURCE = ROOT / "scripts" / "catalogo-iniziale.json"
TARGET = ROOT / "src" / "main" / "assets" / "catalogo-iniziale.dat"
MEDIA = ROOT / "stubs" / "portal" / "media"
COLOURS = [(0xC6, 0x28, 0x28), (0x15, 0x65, 0xC0), (0x8E, 0x6E, 0x2F), (0x00, 0x89, 0x7B),
           (0xF9, 0xA8, 0x25), (0x6A, 0x1B, 0x9A), (0x5D, 0x40, 0x37)]


def edition(post):
    """SHA-256 of title, description, caption, searchText and each media kind and url, every part
    fed as "<utf-8 byte length>:" followed by its bytes; lowercase hex."""
    parts = [post.get("title", ""), post.get("description", ""), post.get("caption", ""), post.get("searchText", "")]
    for item in post.get("media", []):
        parts += [item["kind"], item["url"]]
    digest = hashlib.sha256()
    for part in parts:
        data = part.encode("utf-8")
        digest.update(str(len(data)).encode("ascii") + b":")
        digest.update(data)
    return digest.hexdigest()


def png(colour, width=320, height=200):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b"\x00" + bytes(colour) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def main():
    posts = json.loads(SOURCE.read_text(encoding="utf-8"))
    MEDIA.mkdir(parents=True, exist_ok=True)
    for index, post in enumerate(posts):
        if "evidence" in post:
            post["evidence"].update(postID=post["id"], revision=post["revision"], contentDigest=edition(post))
        for item in post.get("media", []):
            name = item["url"].rsplit("/", 1)[1]
            (MEDIA / name).write_bytes(png(COLOURS[index % len(COLOURS)]))
    data = json.dumps(posts, ensure_ascii=False, indent=1).encode("utf-8")
    TARGET.parent.mkdir(parents=True, exist_ok=True)
    TARGET.write_bytes(gzip.compress(data, 9, mtime=0))
    print(f"{TARGET.relative_to(ROOT)}: {len(posts)} posts, {len(data)} bytes before gzip")


if __name__ == "__main__":
    main()
