# Stand-in asset maker: writes document.pdf, a one-page PDF with a few lines of text, by hand
# (objects, content stream, exact xref offsets). Run: python3 stubs/documents/make_pdf.py
import os
lines = ["Documento di prova dei server sostitutivi", "Febbre negli adulti: quando contattare il medico",
         "Se la febbre dura oltre 48-72 ore, contatta il medico."]
text = "BT /F1 16 Tf 72 720 Td 22 TL " + " ".join("(%s) '" % l for l in lines) + " ET"
objects = ["<< /Type /Catalog /Pages 2 0 R >>",
           "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
           "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
           "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
           "<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text)]
out = b"%PDF-1.4\n"
offsets = []
for number, body in enumerate(objects, 1):
    offsets.append(len(out))
    out += ("%d 0 obj\n%s\nendobj\n" % (number, body)).encode("latin-1")
xref = len(out)
out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)).encode()
out += b"".join(("%010d 00000 n \n" % o).encode() for o in offsets)
out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)).encode()
open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "document.pdf"), "wb").write(out)
