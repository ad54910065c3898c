# Stand-in asset maker: writes the extra post's slide (a 320x320 green card with a white cross)
# as a PNG using only zlib and struct. Run: python3 stubs/portal/make_png.py
import struct, zlib, os
W = H = 320
rows = []
for y in range(H):
    row = bytearray([0])
    for x in range(W):
        cross = (140 <= x < 180 and 80 <= y < 240) or (80 <= x < 240 and 140 <= y < 180)
        row += bytes((255, 255, 255) if cross else (21, 91, 67))
    rows.append(bytes(row))
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", W, H, 8, 2, 0, 0, 0)) \
    + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b"")
open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "media", "extra-post.png"), "wb").write(png)
