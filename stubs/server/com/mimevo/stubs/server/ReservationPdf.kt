// Part of the stand-in server: writes a one-page PDF (PDF 1.4, Helvetica) of the given text lines.
package com.mimevo.stubs.server

import java.io.ByteArrayOutputStream

object ReservationPdf {
    fun render(lines: List<String>): ByteArray {
        val text = buildString {
            append("BT /F1 11 Tf 40 800 Td 14 TL\n")
            lines.flatMap { it.chunked(90) }.forEach { line ->
                val safe = line.filter { it.code in 32..126 }.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                append("($safe) Tj T*\n")
            }
            append("ET")
        }
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream"
        )
        val out = ByteArrayOutputStream()
        fun write(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            out.size().also { write("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.size()
        write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }
}
