package com.miritra.bordlog.desktop.ui

import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlin.io.readBytes
import kotlin.math.PI

// Holt ein Bild in die Ansicht: es LIEST die EXIF-Drehung und stellt das Bild
// entsprechend stehend/liegend. Ohne zu rotieren bliebe jedes Hochkantbild seitlich.
object BildAnsicht {
    // null, wenn die Datei kein lesbares Bild ist oder das Lesen scheitert.
    fun lade(datei: File): BufferedImage? {
        return try {
            val original = ImageIO.read(datei) ?: return null
            drehe(original, exifDrehung(datei))
        } catch (e: Throwable) {
            null
        }
    }

    // Eigenes, winziges JPEG-EXIF-Lesen (ohne Zusatz-Bibliothek): liest die Orientierung und übersetzt
    // sie in Grad. Gelingt das nicht, kommt 0 zurück.
    fun exifDrehung(datei: File): Int {
        return try {
            val b = datei.readBytes()
            if (b.size < 4 || (b[0].toInt() and 0xFF) != 0xFF || (b[1].toInt() and 0xFF) != 0xD8) return 0
            var i = 2
            while (i + 4 < b.size) {
                if ((b[i].toInt() and 0xFF) != 0xFF) return 0
                val marker = b[i + 1].toInt() and 0xFF
                val laenge = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
                if (marker == 0xE1 && i + 10 < b.size &&
                    String(b, i + 4, 4, Charsets.US_ASCII) == "Exif") {
                    // The TIFF header begins 10 bytes into the segment: 2 for the marker, 2 for
                    // the length and 6 for "Exif" plus two padding bytes.
                    val tiff = i + 10
                    val gross = String(b, tiff, 2, Charsets.US_ASCII) == "MM"
                    fun u16(p: Int) = if (gross) ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF)
                                      else ((b[p + 1].toInt() and 0xFF) shl 8) or (b[p].toInt() and 0xFF)
                    fun u32(p: Int) = if (gross) (u16(p) shl 16) or u16(p + 2) else (u16(p + 2) shl 16) or u16(p)
                    // The offset to the first IFD counts from the TIFF header, not from the start
                    // of the file.
                    val start = tiff + u32(tiff + 4)
                    if (start + 2 > b.size) return 0
                    val anzahl = u16(start)
                    for (n in 0 until anzahl) {
                        // Each IFD entry is 12 bytes: tag, type, count, value. A short orientation
                        // value sits in the first two bytes of the value field, at +8.
                        val e = start + 2 + n * 12
                        if (e + 12 > b.size) return 0
                        if (u16(e) == 0x0112) {
                            return when (u16(e + 8)) {
                                3 -> 180
                                6 -> 90
                                8 -> 270
                                else -> 0
                            }
                        }
                    }
                    return 0
                }
                // Start of scan: image data follows, so no EXIF segment is searched for after it.
                if (marker == 0xDA) return 0
                // The segment length counts its own two bytes but not the marker, hence 2 +
                // laenge.
                i += 2 + laenge
            }
            0
        } catch (e: Throwable) {
            0
        }
    }

    fun drehe(img: BufferedImage, grad: Int): BufferedImage {
        // Brings any angle into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
        val g = ((grad % 360) + 360) % 360
        if (g == 0) return img
        val quer = g == 90 || g == 270
        val breite = if (quer) img.height else img.width
        val hoehe = if (quer) img.width else img.height
        val ziel = BufferedImage(breite, hoehe, BufferedImage.TYPE_INT_RGB)
        val gfx = ziel.createGraphics()
        val t = AffineTransform()
        when (g) {
            // Shifts by the new width so the rotated image lands in positive coordinates.
            90 -> { t.translate(img.height.toDouble(), 0.0); t.rotate(PI / 2) }
            180 -> { t.translate(img.width.toDouble(), img.height.toDouble()); t.rotate(PI) }
            270 -> { t.translate(0.0, img.width.toDouble()); t.rotate(-PI / 2) }
        }
        gfx.drawImage(img, t, null)
        gfx.dispose()
        return ziel
    }
}
