/*
 * Renders a vehicle's logbook into an A4 PDF with PDFBox. schreibe collects Export.Daten, loads
 * two fonts and an optional logo, and hands them to a Zeichner, which draws a cover page with a
 * usage donut and notices, then one card per trip, and finally footers on every page. Zeichner
 * keeps the open content stream and a vertical cursor y as shared state: the drawing helpers write
 * to cs at given coordinates, and layout steps read and lower y. Every drawn string passes through
 * sicher first, so characters a font cannot encode are substituted instead of aborting the export.
 * The footer pass has to run last because it needs the final page count.
 */
package com.miritra.bordlog.desktop.data

import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * PDF-Export des Fahrtenbuchs mit PDFBox: Deckblatt mit Nutzungsübersicht,
 * danach eine Kachel je Fahrt. Werte und Reihenfolge kommen aus Export.Daten.
 */
object Pdf {

    /**
     * Formatters for day, time of day, full timestamp and file-name stamp, all with German
     * conventions; every call of this object shares them.
     */
    private val df = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
    private val tf = SimpleDateFormat("HH:mm", Locale.GERMANY)
    private val dtf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY)
    private val fileStamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.GERMANY)

    // Farbpalette.
    private fun rgb(hex: Int): FloatArray =
        floatArrayOf(
            ((hex shr 16) and 0xFF) / 255f,
            ((hex shr 8) and 0xFF) / 255f,
            (hex and 0xFF) / 255f,
        )
    /**
     * Each colour is built by rgb, which splits a 0xRRGGBB integer into three channel fractions
     * between 0 and 1, as the PDFBox colour setters expect; for example 0xFF8000 gives 1.0, about
     * 0.502 and 0.0.
     */
    private val TINTE = rgb(0x1C2532)
    private val GEDECKT = rgb(0x64748B)
    private val KARTE = rgb(0xF1F5F9)
    private val KARTE_RAND = rgb(0xE2E8F0)
    private val AKZENT = rgb(0x4ADE80)
    private val AKZENT_DUNKEL = rgb(0x15803D)
    private val ROT = rgb(0xDC2626)
    private val ORANGE = rgb(0xD97706)
    /**
     * CAT_BUSINESS, CAT_H2W and CAT_PRIVATE colour the donut segments and legend, while CAT_W2H is
     * used only for tiles whose category is w2h.
     */
    private val CAT_BUSINESS = rgb(0xD3784E)
    private val CAT_H2W = rgb(0xC8B454)
    private val CAT_W2H = rgb(0x64C268)
    private val CAT_PRIVATE = rgb(0x4CAF2E)

    // A4 in Punkten, Ränder, Kopf-/Fußbereich.
    private const val SEITE_B = 595.28f
    /**
     * Page height in PDF points. All vertical positions count upward from the bottom edge, so the
     * top margin lies at SEITE_H - RAND, about 799.9.
     */
    private const val SEITE_H = 841.89f
    private const val RAND = 42f
    /**
     * Usable width between the two margins, 595.28 - 2 * 42 = 511.28 points; cards, rules and
     * wrapped text blocks are all laid out to this width.
     */
    private const val INHALT_B = SEITE_B - 2 * RAND
    private const val FUSS_H = 30f

    /**
     * Builds the suggested file name from the current time, the numberplate and an optional period
     * label, replacing every character outside A-Z, a-z and 0-9 with an underscore. A plate "AB-C
     * 12" and label "Q 1" give Fahrtenbuch_AB_C_12_Q_1_ followed by the yyyyMMdd_HHmm stamp and
     * .pdf; with a null label, that segment and its leading underscore are left out.
     */
    fun dateiname(vehicle: Vehicle, periodLabel: String?): String {
        val stamp = fileStamp.format(Date())
        val plate = vehicle.numberplate.replace(Regex("[^A-Za-z0-9]"), "_")
        val teil = periodLabel?.replace(Regex("[^A-Za-z0-9]"), "_")?.let { "_$it" } ?: ""
        // Vehicles outside GoBD mode get the NICHT-GoBD_ prefix, so the status shows in the name
        // alone.
        val praefix = if (vehicle.isGobd) "" else "NICHT-GoBD_"
        return "${praefix}Fahrtenbuch_$plate${teil}_$stamp.pdf"
    }

    /**
     * Writes the complete PDF to ziel. The document is created and closed inside use, so it is
     * released even when drawing or saving throws, while the exception still reaches the caller.
     * stand is the export time shown on the cover and in every footer; a null jahr means the whole
     * data set.
     */
    fun schreibe(
        fleet: Fleet,
        vehicle: Vehicle,
        jahr: Int?,
        stand: Date,
        ziel: File,
    ) {
        val daten = Export.sammle(fleet, vehicle, jahr)
        PDDocument().use { doc ->
            val schrift = ladeSchrift(doc, fett = false)
            val fett = ladeSchrift(doc, fett = true)
            // The logo is read from the classpath. A missing resource or any failure while
            // decoding it yields null, and each drawing site then skips the image.
            val logo = runCatching {
                val bytes = javaClass.getResourceAsStream("/bordlog.png")?.use { it.readBytes() }
                bytes?.let { PDImageXObject.createFromByteArray(doc, it, "bordlog") }
            }.getOrNull()

            // The order is required: deckblatt creates the first page, kacheln continues on new
            // pages, and fusszeilen closes the last stream and stamps page numbers that depend on
            // the final page count.
            val z = Zeichner(doc, schrift, fett, logo, vehicle, jahr, stand)
            z.deckblatt(fleet, daten)
            z.kacheln(fleet, daten)
            z.fusszeilen()

            // Missing parent folders are created first. The result of mkdirs is ignored, so a
            // failure to write surfaces from save.
            ziel.parentFile?.mkdirs()
            doc.save(ziel)
        }
    }

    /**
     * Returns a font bound to doc. PDType0Font.load embeds the TrueType file, which can cover a
     * wide character set. Any failure during loading selects a Standard 14 font instead, which
     * encodes far fewer characters, so sicher and kodierbar replace more text in that case.
     */
    private fun ladeSchrift(doc: PDDocument, fett: Boolean): PDFont {
        // Segoe UI aus dem Windows-Schriftordner; fehlt sie, Fallback auf Helvetica.
        val datei = if (fett) "segoeuib.ttf" else "segoeui.ttf"
        return runCatching {
            PDType0Font.load(doc, File("C:/Windows/Fonts/$datei"))
        }.getOrElse {
            PDType1Font(if (fett) Standard14Fonts.FontName.HELVETICA_BOLD else Standard14Fonts.FontName.HELVETICA)
        }
    }

    /**
     * Zeichnet das Dokument seitenweise: [neueSeite] legt eine neue Seite an und
     * setzt den Cursor nach oben; [fusszeilen] stempelt am Ende Fußlinie und
     * Seitenzahl auf alle Seiten.
     */
    private class Zeichner(
        val doc: PDDocument,
        val schrift: PDFont,
        val fett: PDFont,
        val logo: PDImageXObject?,
        val vehicle: Vehicle,
        val jahr: Int?,
        val stand: Date,
    ) {
        /**
         * Content stream of the page being drawn. It is null before the first page and after
         * fusszeilen, and the drawing helpers do nothing while it is null. neueSeite closes the
         * previous stream before opening the next.
         */
        var cs: PDPageContentStream? = null
        /**
         * Layout cursor in PDF points from the bottom edge. Sections draw relative to it and lower
         * it after each block; neueSeite resets it near the top.
         */
        var y = 0f

        /**
         * Starts a new A4 page and makes it the drawing target; the previous page's stream is
         * closed first, which finishes that page's content.
         */
        fun neueSeite() {
            cs?.close()
            val seite = PDPage(PDRectangle(SEITE_B, SEITE_H))
            doc.addPage(seite)
            cs = PDPageContentStream(doc, seite)
            // The cursor goes to the top margin, 841.89 - 42 = 799.89. On every page after the
            // first, kopfKlein draws the small header and moves the cursor down to 759.89, so the
            // cover is the only page without it.
            y = SEITE_H - RAND
            if (doc.numberOfPages > 1) kopfKlein()
        }

        // --- Messen -----------------------------------------------------------

        private val breiten = HashMap<PDFont, HashMap<Char, Float>>()
        /**
         * Per-font caches for glyph widths (breiten) and encodability. Both are filled lazily, one
         * entry per character on first use, so measuring long texts repeatedly does not query the
         * font again.
         */
        private val kodierbarkeit = HashMap<PDFont, HashMap<Char, Boolean>>()

        /**
         * Width of ch at a font size of 1 point. PDFBox reports widths in thousandths of the em,
         * hence the division by 1000: a glyph 500 units wide gives 0.5, which breite turns into 5
         * points at size 10. If measuring throws, 0.5 is assumed and cached.
         */
        fun zeichenBreite(font: PDFont, ch: Char): Float =
            breiten.getOrPut(font) { HashMap() }.getOrPut(ch) {
                runCatching { font.getStringWidth(ch.toString()) / 1000f }.getOrDefault(0.5f)
            }

        /**
         * True when the font can encode ch. The encode call is tried once per character and font,
         * and a thrown exception is cached as false.
         */
        fun kodierbar(font: PDFont, ch: Char): Boolean =
            kodierbarkeit.getOrPut(font) { HashMap() }.getOrPut(ch) {
                runCatching { font.encode(ch.toString()); true }.getOrDefault(false)
            }

        /**
         * Text, der [font] sicher rendern kann: Steuerzeichen zu Leerzeichen,
         * Zeichen außerhalb der Schrift zu "□" oder "?".
         * So darf ein unbekanntes Unicode-Zeichen den Export nie unterbrechen.
         */
        fun sicher(font: PDFont, text: String): String {
            // Line breaks and tabs become spaces, so the text draws as a single line, and
            // umbreche, which splits on spaces alone, treats them as word gaps.
            val sauber = text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ')
            // When every character is encodable, the cleaned string is returned without rebuilding
            // it.
            if (sauber.all { kodierbar(font, it) }) return sauber
            // The replacement must itself be encodable: the white square is used if the font has
            // it, otherwise a question mark.
            val ersatz = if (kodierbar(font, '\u25a1')) '\u25a1' else '?'
            return buildString(sauber.length) {
                for (ch in sauber) append(if (kodierbar(font, ch)) ch else ersatz)
            }
        }

        /**
         * Sums the cached per-character widths and scales by size; kerning is not considered.
         * umbreche and rechtsText measure already cleaned text, so replacement characters are
         * counted as they will be drawn.
         */
        fun breite(font: PDFont, size: Float, text: String): Float {
            var b = 0f
            for (ch in text) b += zeichenBreite(font, ch)
            return b * size
        }

        /** Bricht [text] am Leerzeichen um, so dass keine Zeile breiter als [maxB] wird. */
        fun umbreche(font: PDFont, size: Float, text: String, maxB: Float): List<String> {
            // Cleaning first makes the measured words match the drawn ones. Consecutive spaces
            // produce empty pieces, which the filter drops, so runs of spaces collapse to one.
            val clean = sicher(font, text)
            val worte = clean.split(' ').filter { it.isNotEmpty() }
            // Blank input gives an empty list, which adds no lines in kachelZeilen.
            if (worte.isEmpty()) return emptyList()
            // A minimum limit of 4 points keeps a zero or negative width from failing every check;
            // at worst, characters end up one per line.
            val max = if (maxB > 4f) maxB else 4f

            val zeilen = ArrayList<String>()
            val zeile = StringBuilder()
            var zeileB = 0f
            // Width of one space at this size, added between words that share a line.
            val leer = zeichenBreite(font, ' ') * size

            // Flushes the current line, if any, and resets its width. It runs before each new line
            // is started and once at the end.
            fun schliesse() {
                if (zeile.isNotEmpty()) {
                    zeilen.add(zeile.toString())
                    zeile.setLength(0)
                    zeileB = 0f
                }
            }

            for (w in worte) {
                val wB = breite(font, size, w)
                // Case 1: the word fits behind the current line with a space. With max 100, a line
                // of 70 points, a space of 3 and a word of 20, the total is 93, so the word is
                // appended; a word of 30 would reach 103 and falls through.
                if (zeile.isNotEmpty() && zeileB + leer + wB <= max) {
                    zeile.append(' ').append(w)
                    zeileB += leer + wB
                } else if (wB <= max) {
                    schliesse()
                    zeile.append(w)
                    zeileB = wB
                } else {
                    // Wort ist für sich schon zu breit: zeichenweise umbrechen.
                    schliesse()
                    // Each character is appended, and a new line starts whenever the next
                    // character would exceed max. The isNotEmpty check guarantees at least one
                    // character per line, so even a glyph wider than max advances. The last
                    // partial piece stays open for following words.
                    for (ch in w) {
                        val cB = zeichenBreite(font, ch) * size
                        if (zeileB + cB > max && zeile.isNotEmpty()) schliesse()
                        zeile.append(ch)
                        zeileB += cB
                    }
                }
            }
            // Flushes the final line.
            schliesse()
            return zeilen
        }

        // --- Elementare Zeichenfunktionen (Koordinaten im PDF-Raum, y = 0 unten) ---

        fun text(x: Float, yy: Float, font: PDFont, size: Float, farbe: FloatArray, t: String) {
            // Without an open content stream, nothing is drawn.
            val c = cs ?: return
            // The text is cleaned here as well, so callers may pass raw user data.
            val s = sicher(font, t)
            c.beginText()
            c.setFont(font, size)
            c.setNonStrokingColor(farbe[0], farbe[1], farbe[2])
            // Inside a fresh text object, newLineAtOffset places the baseline start at the
            // absolute page coordinates (x, yy).
            c.newLineAtOffset(x, yy)
            // If showText still throws, a second attempt puts question marks in place of
            // characters kodierbar rejects. If that also fails, the text is skipped, and endText
            // still closes the text object.
            runCatching { c.showText(s) }.onFailure {
                // Letzte Rettung: Zeichen für Zeichen prüfen und Unbekanntes durch '?' ersetzen.
                runCatching { c.showText(s.map { ch -> if (kodierbar(font, ch)) ch else '?' }.joinToString("")) }
            }
            c.endText()
        }

        fun rechtsText(xRechts: Float, yy: Float, font: PDFont, size: Float, farbe: FloatArray, t: String) {
            // Right-aligns text at xRechts by starting it one measured width to the left, using
            // the cleaned string that text will draw. A 40-point-wide text aligned at 553.28
            // starts at 513.28.
            text(xRechts - breite(font, size, sicher(font, t)), yy, font, size, farbe, t)
        }

        /**
         * Fills an axis-aligned rectangle whose lower-left corner is (x, yy). Rectangles 0.8 to 2
         * points high serve as rule lines.
         */
        fun flaeche(x: Float, yy: Float, b: Float, h: Float, farbe: FloatArray) {
            val c = cs ?: return
            c.setNonStrokingColor(farbe[0], farbe[1], farbe[2])
            c.addRect(x, yy, b, h)
            c.fill()
        }

        /** Abgerundete Fläche mit optionalem Rand. */
        fun rundKarte(x: Float, yy: Float, b: Float, h: Float, r: Float, fuellung: FloatArray?, rand: FloatArray?) {
            // The straight edges are well-formed only when 2·r fits into both b and h, since each
            // corner takes r from both of its edges.
            val c = cs ?: return
            // Kreis-Approximation per kubischer Bézier.
            val k = 0.5523f * r
            // The handle length k is 0.5523 of the radius, the factor for approximating a quarter
            // circle; with r = 6 it is about 3.3 points. The path starts after the bottom-left
            // corner and runs counter-clockwise, with each curveTo replacing one corner.
            c.moveTo(x + r, yy)
            c.lineTo(x + b - r, yy)
            c.curveTo(x + b - r + k, yy, x + b, yy + r - k, x + b, yy + r)
            c.lineTo(x + b, yy + h - r)
            c.curveTo(x + b, yy + h - r + k, x + b - r + k, yy + h, x + b - r, yy + h)
            c.lineTo(x + r, yy + h)
            c.curveTo(x + r - k, yy + h, x, yy + h - r + k, x, yy + h - r)
            c.lineTo(x, yy + r)
            c.curveTo(x, yy + r - k, x + r - k, yy, x + r, yy)
            c.closePath()
            // Fill only, border only, or both, depending on which colours are given; the border is
            // 0.7 points wide.
            when {
                fuellung != null && rand != null -> {
                    c.setNonStrokingColor(fuellung[0], fuellung[1], fuellung[2])
                    c.setStrokingColor(rand[0], rand[1], rand[2])
                    c.setLineWidth(0.7f)
                    c.fillAndStroke()
                }
                fuellung != null -> {
                    c.setNonStrokingColor(fuellung[0], fuellung[1], fuellung[2])
                    c.fill()
                }
                rand != null -> {
                    c.setStrokingColor(rand[0], rand[1], rand[2])
                    c.setLineWidth(0.7f)
                    c.stroke()
                }
            }
        }

        /** Torten-Segment (Grad im mathematischen Sinn: 0 = rechts, gegen Uhrzeigersinn). */
        fun tortenstueck(cx: Float, cy: Float, r: Float, start: Double, sweep: Double, farbe: FloatArray) {
            // A zero or negative sweep draws nothing, so empty categories leave no sliver.
            if (sweep <= 0.0) return
            val c = cs ?: return
            c.setNonStrokingColor(farbe[0], farbe[1], farbe[2])
            // The wedge starts at the centre, runs straight out to the rim at the start angle, and
            // then follows the arc.
            c.moveTo(cx, cy)
            var a = Math.toRadians(start)
            c.lineTo(cx + (r * cos(a)).toFloat(), cy + (r * sin(a)).toFloat())
            var rest = Math.toRadians(sweep)
            // The arc is split into pieces of at most 90 degrees, each approximated by one cubic
            // curve, so 270 degrees become three curves. The 1e-6 threshold stops the loop on
            // floating-point leftovers of the subtraction.
            while (rest > 1e-6) {
                val seg = minOf(rest, Math.PI / 2)
                val b = a + seg
                // Handle factor for an arc of seg radians is 4/3 · tan(seg/4). For a 90-degree
                // piece this is about 0.5523, the same factor rundKarte uses.
                val kappa = (4.0 / 3.0) * tan(seg / 4.0)
                // Kontrollpunkte entlang der Tangente des jeweiligen Winkels verschoben.
                val x1 = cx + r * cos(a)
                val y1 = cy + r * sin(a)
                val x2 = cx + r * cos(b)
                val y2 = cy + r * sin(b)
                // Handles lie on the tangents: at angle a the tangent direction is (-sin a, cos
                // a). The first handle moves forward along it from the start point, and the second
                // moves backward from the end point at angle b.
                val c1x = x1 - kappa * r * sin(a)
                val c1y = y1 + kappa * r * cos(a)
                val c2x = x2 + kappa * r * sin(b)
                val c2y = y2 - kappa * r * cos(b)
                c.curveTo(
                    c1x.toFloat(), c1y.toFloat(),
                    c2x.toFloat(), c2y.toFloat(),
                    x2.toFloat(), y2.toFloat(),
                )
                a = b
                rest -= seg
            }
            // Closing returns to the centre, so the filled region is the wedge.
            c.closePath()
            c.fill()
        }

        // --- Seitenkopf / Fuß ---------------------------------------------------

        fun kopfKlein() {
            // Kleiner Kopf auf Folgeseiten: Wortmarke links, Wiedererkennung rechts.
            logo?.let { cs?.drawImage(it, RAND, SEITE_H - RAND - 16f, 20f, 20f) }
            // Header for follow-on pages: the logo at the left margin, the product title, and on
            // the right the plate and name, plus the year when one is set. A 1-point rule 24
            // points below the margin separates it from the content.
            text(RAND + 26f, SEITE_H - RAND - 12f, fett, 9f, GEDECKT, "BordLog Fahrtenbuch")
            rechtsText(
                SEITE_B - RAND,
                SEITE_H - RAND - 12f,
                schrift, 9f, GEDECKT,
                "${vehicle.numberplate} – ${vehicle.name}" + (jahr?.let { " · $it" } ?: ""),
            )
            flaeche(RAND, SEITE_H - RAND - 24f, INHALT_B, 1f, KARTE_RAND)
            // Content starts 40 points below the top margin, 16 points below the rule.
            y = SEITE_H - RAND - 40f
        }

        /** Zweiter Pass: Fußlinien + Seitenzahl auf allen Seiten. */
        fun fusszeilen() {
            // The last page's stream is closed before pages are reopened in append mode, and cs is
            // cleared so that no helper writes to a closed stream.
            cs?.close()
            cs = null
            // n is read once, after all content exists, so every page shows the same total, e.g.
            // Seite 3 von 7.
            val n = doc.numberOfPages
            for (i in 0 until n) {
                val seite = doc.getPage(i)
                // APPEND adds the footer after the existing page content. The two true flags
                // compress the stream and reset the graphics state, so state left over from the
                // page cannot shift the footer. The stream is assigned to cs so the ordinary
                // helpers draw into it, and use closes it per page.
                PDPageContentStream(doc, seite, PDPageContentStream.AppendMode.APPEND, true, true).use { c ->
                    cs = c
                    // The footer rule sits 36 points and the footer texts 24 points above the
                    // bottom edge, inside the 48-point reserve that zeichneKachel keeps free.
                    flaeche(RAND, 36f, INHALT_B, 0.8f, KARTE_RAND)
                    text(
                        RAND, 24f, schrift, 8f, GEDECKT,
                        "BordLog · exportiert am ${dtf.format(stand)}" +
                            if (vehicle.isGobd) "" else " · NICHT GoBD-KONFORM",
                    )
                    rechtsText(SEITE_B - RAND, 24f, schrift, 8f, GEDECKT, "Seite ${i + 1} von $n")
                }
            }
            // Leaves cs null afterwards, so further drawing calls do nothing.
            cs = null
        }

        // --- Deckblatt ----------------------------------------------------------

        fun deckblatt(fleet: Fleet, daten: Export.Daten) {
            // Opens the first page. As page 1 it gets no small header, and y sits at the top
            // margin.
            neueSeite()
            // Logo 44 points square at the right margin, its top about 4 points above the cursor.
            // Title and subtitle are placed 16 and 34 points below y on the left.
            logo?.let { cs?.drawImage(it, SEITE_B - RAND - 44f, y - 40f, 44f, 44f) }
            text(RAND, y - 16f, fett, 21f, TINTE, "Fahrtenbuch")
            text(RAND, y - 34f, schrift, 12f, GEDECKT, "${vehicle.numberplate} – ${vehicle.name}")
            // After the title block, the cursor moves down 50 points, where a 2-point accent rule
            // spans the content width.
            y -= 50f
            flaeche(RAND, y, INHALT_B, 2f, AKZENT)
            y -= 16f

            // Zeitraum / exportiert / GoBD-Modus in einer Zeile.
            text(
                RAND, y, schrift, 9.5f, GEDECKT,
                "Zeitraum: " + (jahr?.toString() ?: "gesamter Bestand") +
                    "     Exportiert am: ${dtf.format(stand)}" +
                    "     GoBD-Modus: " + if (vehicle.isGobd) "AN" else "AUS",
            )
            // 22 points of space below the status line, before the notice cards or the usage
            // section.
            this.y -= 22f

            // Hinweis-Kachel, wenn sich Gerätepakete nicht lesen ließen.
            val fehlendePakete = fleet.unlesbarePakete
            // Card height is 14 points of padding plus 12 per wrapped line, so 3 lines give 50
            // points. The card's top sits at the cursor, the first baseline 16 points below it,
            // and afterwards the cursor drops by the height plus a 14-point gap. Text is wrapped
            // to the content width minus 20 for the 10-point inner margins.
            if (fehlendePakete.isNotEmpty()) {
                val warn =
                    "ACHTUNG: Dieser Auszug ist möglicherweise unvollständig. Beim Laden ließen " +
                        "sich ${fehlendePakete.size} Gerätepaket(e) nicht lesen (" +
                        fehlendePakete.joinToString(", ") +
                        "). Fahrten, die nur auf diesen Geräten liegen, fehlen hier."
                val zeilen = umbreche(schrift, 9f, warn, INHALT_B - 20f)
                val h = 14f + zeilen.size * 12f
                rundKarte(RAND, this.y - h, INHALT_B, h, 6f, rgb(0xFEE2E2), ROT)
                var ty = this.y - 16f
                for (it in zeilen) {
                    text(RAND + 10f, ty, schrift, 9f, ROT, it)
                    ty -= 12f
                }
                this.y -= h + 14f
            }

            // GoBD-Warnung nur, wenn der Modus abgeschaltet ist; der Zeitpunkt stammt aus dem Log.
            if (!vehicle.isGobd) {
                // The switch-off time is shown only when daten.gobdOffLog is present; otherwise
                // the sentence omits it.
                val am = daten.gobdOffLog?.let { " (am ${dtf.format(Date(it.timestamp))})" } ?: ""
                val warn = "ACHTUNG: Dieses Fahrtenbuch ist NICHT GoBD-konform. Der GoBD-Modus wurde abgeschaltet$am - " +
                    "Fahrten sind seitdem jederzeit änderbar. Zur Vorlage beim Finanzamt nicht geeignet."
                // Same card layout as the package notice above.
                val zeilen = umbreche(schrift, 9f, warn, INHALT_B - 20f)
                val h = 14f + zeilen.size * 12f
                rundKarte(RAND, this.y - h, INHALT_B, h, 6f, rgb(0xFEE2E2), ROT)
                var ty = this.y - 16f
                for (it in zeilen) {
                    text(RAND + 10f, ty, schrift, 9f, ROT, it)
                    ty -= 12f
                }
                this.y -= h + 14f
            }

            // Nutzungs-Donut mit Legende rechts daneben. Storno- und Lücken-
            // Einträge fließen nicht in die Summen.
            val echte = daten.trips.filter { it.cancelledAt == null && !it.isGap }
            var business = 0.0
            var pendel = 0.0
            var privat = 0.0
            for (t in echte) {
                // Category keys are compared in lower case. h2w, w2h and commute merge into one
                // commute total, and any other key counts as private, so the three sums always add
                // up to the total of the counted trips.
                when (t.categoryKey.lowercase(Locale.ROOT)) {
                    "business" -> business += t.distanceKm
                    "h2w", "w2h", "commute" -> pendel += t.distanceKm
                    else -> privat += t.distanceKm
                }
            }
            val gesamt = business + pendel + privat
            // The cancellation count includes cancelled gaps, while the gap count covers only gaps
            // that are still active.
            val stornos = daten.trips.count { it.cancelledAt != null }
            val luecken = daten.trips.count { it.isGap && it.cancelledAt == null }

            text(RAND, y, fett, 12f, TINTE, "Nutzung")
            y -= 10f
            // The donut centre sits 95 points right of the margin. With r = 78, the circle spans
            // from RAND + 17 to RAND + 173, and its top lies 12 points below the cursor.
            val cx = RAND + 95f
            val r = 78f
            val cy = y - r - 12f

            if (gesamt > 0.0) {
                // Segments start at 90 degrees (top) and continue counter-clockwise in the order
                // business, commute, private. Each sweep is its share of 360, so 30 of 120 km
                // takes 90 degrees, and empty categories give a zero sweep that tortenstueck
                // skips.
                var winkel = 90.0 // Start oben
                for ((wert, farbe) in listOf(business to CAT_BUSINESS, pendel to CAT_H2W, privat to CAT_PRIVATE)) {
                    val sweep = 360.0 * wert / gesamt
                    tortenstueck(cx, cy, r, winkel, sweep, farbe)
                    winkel += sweep
                }
                // Innenkreis (Donut) + Gesamtzahl in der Mitte.
                tortenstueck(cx, cy, r * 0.55f, 0.0, 360.0, floatArrayOf(1f, 1f, 1f))
                // The white disc drawn just before covers 55 % of the radius and turns the pie
                // into a ring. The total is centred on cx by right-aligning it at cx plus half its
                // measured width, so a 40-point number ends at cx + 20.
                val zahl = kmFmt(gesamt)
                rechtsText(cx + breite(fett, 13f, zahl) / 2f, cy + 2f, fett, 13f, TINTE, zahl)
                rechtsText(cx + breite(schrift, 8f, "gesamt") / 2f, cy - 11f, schrift, 8f, GEDECKT, "gesamt")
            } else {
                // With no counted distance, a note replaces the donut, while the legend still
                // lists all three categories with zero values.
                text(RAND, y - 24f, schrift, 10f, GEDECKT, "Keine Fahrten im Zeitraum.")
            }

            // Legende rechts vom Kreis.
            var ly = cy + r - 14f
            // The legend starts 36 points right of the circle, its first entry 14 points below the
            // circle's top; each entry moves down 20 points.
            val lx = cx + r + 36f
            // Percentages come from prozentMit100, so the three legend figures add up to 100 when
            // there is distance, and are all 0 otherwise.
            val prozente = prozentMit100(listOf(business, pendel, privat), gesamt)
            // Draws one legend row: a 9-point colour square, then name, distance, percentage and
            // trip count (1 Fahrt or n Fahrten). It then advances ly.
            fun legende(farbe: FloatArray, name: String, wert: Double, proz: Int, anzahl: Int) {
                flaeche(lx, ly - 1f, 9f, 9f, farbe)
                text(lx + 15f, ly, schrift, 10f, TINTE, "$name  ·  ${kmFmt(wert)}  ·  $proz %  ·  " +
                    if (anzahl == 1) "1 Fahrt" else "$anzahl Fahrten")
                ly -= 20f
            }
            // The counts repeat the category rules of the summation above.
            legende(CAT_BUSINESS, "Geschäftlich", business, prozente[0],
                echte.count { it.categoryKey.equals("business", true) })
            legende(CAT_H2W, "Arbeitsweg", pendel, prozente[1],
                echte.count {
                    it.categoryKey.lowercase(Locale.ROOT) in setOf("commute", "h2w", "w2h")
                })
            legende(CAT_PRIVATE, "Privat", privat, prozente[2],
                echte.count {
                    !it.categoryKey.equals("business", true) &&
                        it.categoryKey.lowercase(Locale.ROOT) !in setOf("commute", "h2w", "w2h")
                })
            ly -= 6f
            // Below the legend come the trip total, then the cancellation and gap counts only when
            // non-zero, then the span from the earliest start to the latest end of the counted
            // trips. Each line drawn moves ly down 15 points.
            text(lx, ly, schrift, 9.5f, GEDECKT, "Fahrten: ${echte.size}"); ly -= 15f
            if (stornos > 0) { text(lx, ly, schrift, 9.5f, ROT, "Stornierte Einträge: $stornos"); ly -= 15f }
            if (luecken > 0) { text(lx, ly, schrift, 9.5f, ORANGE, "Aufzeichnungslücken: $luecken"); ly -= 15f }
            if (echte.isNotEmpty()) {
                text(lx, ly, schrift, 9.5f, GEDECKT,
                    df.format(Date(echte.minOf { it.startTs })) + " – " + df.format(Date(echte.maxOf { it.endTs })))
            }

            // The cursor is placed 26 points below the donut, independent of how far the legend
            // reached.
            y = cy - r - 26f

            // Erklärblock zur Festschreibung und Haftungshinweis, klein gesetzt.
            val block =
                if (vehicle.isGobd)
                    "Festschreibung: Fahrten werden 7 Tage nach Fahrtende automatisch festgeschrieben. Eine Änderung danach ist nur über den Korrektur-Kanal des Verwalters möglich, wird als solche ausgewiesen und bleibt nachvollziehbar; der festgeschriebene Stand selbst wird nie überschrieben. Geänderte Fahrten führen ihre Änderungen als Log direkt in der jeweiligen Kachel."
                else
                    "Festschreibung: KEINE - der GoBD-Modus ist abgeschaltet; jede Fahrt bleibt änderbar. Geänderte Fahrten führen ihre Änderungen als Log direkt in der jeweiligen Kachel."
            val haftung =
                "BordLog ist ein Hilfsmittel und keine Steuer- oder Rechtsberatung. Keine Gewähr für die steuerliche Anerkennung; die Verantwortung für Richtigkeit, Vollständigkeit und Aufbewahrung liegt beim Nutzer."
            // The explanation and the disclaimer are wrapped to the full content width and joined
            // by an empty entry, which draws nothing but still advances 11 points as a paragraph
            // gap.
            val lines = umbreche(schrift, 8.5f, block, INHALT_B) +
                listOf("") +
                umbreche(schrift, 8.5f, haftung, INHALT_B)
            for (it in lines) {
                if (it.isNotEmpty()) text(RAND, this.y, schrift, 8.5f, GEDECKT, it)
                this.y -= 11f
            }
        }

        // --- Fahrten-Kacheln ----------------------------------------------------

        fun kacheln(fleet: Fleet, daten: Export.Daten) {
            // Trip cards start on a new page after the cover, under a section heading. They follow
            // the order of daten.trips and are numbered from 1, and that number also prefixes each
            // change entry.
            neueSeite()
            text(RAND, y, fett, 12f, TINTE, "Fahrten")
            y -= 20f
            for ((idx, t) in daten.trips.withIndex()) {
                zeichneKachel(fleet, daten, t, idx + 1)
            }
            // An empty list leaves only the heading and this note.
            if (daten.trips.isEmpty()) {
                text(RAND, y, schrift, 10f, GEDECKT, "Keine Fahrten im Zeitraum.")
            }
        }

        /**
         * Tile accent colour: gaps come first, whatever their category; then the known keys are
         * checked case-insensitively. commute shares the colour of h2w, and anything else counts
         * as private.
         */
        fun katFarbe(t: Trip): FloatArray = when {
            t.isGap -> ORANGE
            t.categoryKey.equals("business", true) -> CAT_BUSINESS
            t.categoryKey.equals("h2w", true) || t.categoryKey.equals("commute", true) -> CAT_H2W
            t.categoryKey.equals("w2h", true) -> CAT_W2H
            else -> CAT_PRIVATE
        }

        /**
         * Tile title label, with the same precedence as katFarbe; unlike the donut, h2w, w2h and
         * commute keep separate labels here.
         */
        fun katName(t: Trip): String = when {
            t.isGap -> "Aufzeichnungslücke"
            t.categoryKey.equals("business", true) -> "Geschäftlich"
            t.categoryKey.equals("h2w", true) -> "Arbeitsweg (hin)"
            t.categoryKey.equals("w2h", true) -> "Arbeitsweg (zurück)"
            t.categoryKey.equals("commute", true) -> "Arbeitsweg"
            else -> "Privat"
        }

        /**
         * Eine Zeile im Kachel-Inhalt: Text + Einzug (vom Kachel-Rand) + Zeilenabstand.
         * Getrennt vom Zeichnen erzeugt, damit die Kachel vorab messen kann, wie
         * viele Zeilen in die Seite passen, und den Rest fortsetzen kann.
         */
        data class Zeile(
            val t: String,
            val font: PDFont,
            val size: Float,
            val farbe: FloatArray,
            val einzug: Float,
            val abstand: Float,
        )

        /** Baut alle Zeilen einer Kachel - rein aus den Daten, ohne Malen. */
        fun kachelZeilen(
            fleet: Fleet, daten: Export.Daten, t: Trip, nr: Int, innenB: Float,
        ): List<Zeile> {
            /**
             * Lines are collected in drawing order; zeichneKachel later splits this list across
             * pages without re-wrapping.
             */
            val z = ArrayList<Zeile>()
            /**
             * Wraps one paragraph to the inner width minus its indent and adds one Zeile per
             * wrapped line; continuation lines get 8 extra points of indent.
             */
            fun add(
                text: String,
                font: PDFont = schrift,
                size: Float = 9f,
                farbe: FloatArray = TINTE,
                einzug: Float = 0f,
                abstand: Float = 12f,
            ) {
                val zeile = umbreche(font, size, text, innenB - einzug)
                // Folgezeilen eines umbrochenen Absatzes werden eingerückt.
                zeile.forEachIndexed { i, s ->
                    z.add(Zeile(s, font, size, farbe, einzug + if (i > 0) 8f else 0f, abstand))
                }
            }
            /**
             * Changes for this trip are looked up by its uuid and sorted by timestamp. A trip
             * without entries gets an empty list and no protocol section.
             */
            val aenderungen = (daten.changes[t.uuid] ?: emptyList()).sortedBy { it.timestamp }

            add(
                buildString {
                    append(df.format(Date(t.startTs))).append("  ").append(tf.format(Date(t.startTs)))
                    append(" – ")
                    // When the end falls on the same calendar day as the start, only its time is
                    // shown, otherwise date and time; gaps always show the full end date.
                    val ende = if (!t.isGap && df.format(Date(t.endTs)) == df.format(Date(t.startTs)))
                        tf.format(Date(t.endTs)) else "${df.format(Date(t.endTs))} ${tf.format(Date(t.endTs))}"
                    append(ende)
                    // Odometer readings use German grouping, e.g. 123456 becomes 123.456.
                    append("   ·   Tacho ").append(ganz(t.startMileage)).append(" → ").append(ganz(t.endMileage)).append(" km")
                    append("   ·   Quelle: ").append(t.source)
                },
                schrift, 9f, GEDECKT,
            )

            /**
             * Gap entries get a status line that depends on whether the gap report was withdrawn,
             * plus their purpose as the reason. Regular trips show the purpose in bold, then
             * driver and partner, route, and start and end addresses, each only when present.
             */
            if (t.isGap) {
                add(
                    if (t.cancelledAt == null) "Zeitraum nicht aufgezeichnet - für diesen Abschnitt nicht GoBD-konform"
                    else "Lückenmeldung zurückgenommen - der Abschnitt gilt wieder als nicht aufgezeichnet",
                    schrift, 9f, ORANGE,
                )
                if (t.purpose.isNotBlank()) add("Grund: ${t.purpose}")
            } else {
                if (t.purpose.isNotBlank()) add(t.purpose, fett, 10f)
                // Driver and partner share one line with a separator. The line is skipped if
                // neither exists.
                val leute = listOfNotNull(
                    Export.fahrerName(fleet, t)?.let { "Fahrer: $it" },
                    t.businessPartner?.takeIf { it.isNotBlank() }?.let { "Partner: $it" },
                ).joinToString("   ·   ")
                if (leute.isNotBlank()) add(leute)
                t.route?.takeIf { it.isNotBlank() }?.let { add("Route: $it") }
                val strecke = listOf(t.startAddress, t.endAddress).filter { it.isNotBlank() }
                if (strecke.isNotEmpty()) {
                    // If only one address is set, it appears alone, without an arrow.
                    add("  →  ".let { strecke.joinToString(it) }, schrift, 9f, GEDECKT)
                }
            }

            /**
             * Fact line: always the creation time, with the receipt uuid last. In between come the
             * lock time, a lifted-lock note when the vehicle is not in GoBD mode, the connection
             * loss, and, for non-gap trips, the km factor with three decimals and the GPS distance
             * when positive.
             */
            val fakten = buildString {
                append("Erfasst am ").append(dtf.format(Date(t.createdAt)))
                t.lockedAt?.let {
                    append("   ·   Festgeschrieben am ").append(dtf.format(Date(it)))
                    if (!vehicle.isGobd) append(" (Sperre aufgehoben)")
                }
                t.connectionGapAt?.let {
                    append("   ·   Verbindungsabriss ").append(dtf.format(Date(it)))
                }
                if (!t.isGap) {
                    append("   ·   km-Faktor ").append(String.format(Locale.GERMANY, "%.3f", t.appliedFactor))
                    if (t.gpsDistanceKm > 0.0) append("   ·   GPS ").append(km1g(t.gpsDistanceKm))
                }
                append("   ·   Beleg ").append(t.uuid)
            }
            add(fakten, schrift, 8f, GEDECKT)
            /**
             * A cancellation reason adds a red line only when it is not blank.
             */
            t.cancelledReason?.takeIf { it.isNotBlank() }?.let { add("Storno-Grund: $it", schrift, 9f, ROT) }

            if (aenderungen.isNotEmpty()) {
                add("Änderungsprotokoll", fett, 8.5f, GEDECKT, abstand = 13f)
                // Each entry is numbered by trip number and position, so the second change of trip
                // 7 is 7.2.
                for ((ci, a) in aenderungen.withIndex()) {
                    val lockTs = t.lockedAt
                    // Classification is checked in this order: BOOK actions first, then anything
                    // after the lock time, then entries for which Export.aendernd(a, t.bookedAt)
                    // returns false; the rest are plain changes. A BOOK after the lock therefore
                    // still shows as a BOOK.
                    val art = when {
                        a.action == "BOOK" -> "Übernahme trotz Beanstandung"
                        lockTs != null && a.timestamp > lockTs -> "Änderung NACH Festschreibung"
                        !Export.aendernd(a, t.bookedAt) -> "Eingabe vor Übernahme"
                        else -> "Änderung"
                    }
                    val teile = buildString {
                        append("$nr.${ci + 1}  ").append(dtf.format(Date(a.timestamp)))
                        append("  ").append(art)
                        a.fieldPath?.takeIf { it.isNotBlank() }?.let { append("  ·  ").append(it) }
                        val alt = a.oldValue?.takeIf { it.isNotBlank() }
                        // For BOOK entries, the new value is shown as stored. For other actions, a
                        // missing new value falls back to the user note, so a note-only entry
                        // still shows an old → new pair.
                        val neu = if (a.action == "BOOK") a.newValue else (a.newValue ?: a.userNote)
                        // The old → new part appears only when there is an old value or a
                        // non-blank new one; a missing side prints as a dash.
                        if (alt != null || !neu.isNullOrBlank()) {
                            append(":  ").append(alt ?: "—").append("  →  ").append(neu ?: "—")
                        }
                        // The note is appended separately only when it differs from what is
                        // already shown as the new value, so it is not printed twice.
                        a.userNote?.takeIf { it.isNotBlank() && it != neu }?.let { append("  ·  ").append(it) }
                        if (a.source.isNotBlank()) append("  ·  Quelle: ").append(a.source)
                    }
                    // Changes after the lock and CANCEL actions are printed in red.
                    val farbe = if (art.startsWith("Änderung NACH") || a.action == "CANCEL") ROT else TINTE
                    add(teile, schrift, 8f, farbe, einzug = 10f, abstand = 11f)
                }
            }
            return z
        }

        /**
         * Zeichnet eine Fahrt-Kachel - bei Bedarf über mehrere Seiten hinweg.
         * Was nicht mehr auf die Seite passt, wird auf der nächsten Seite als
         * Fortsetzung gezeichnet.
         */
        fun zeichneKachel(fleet: Fleet, daten: Export.Daten, t: Trip, nr: Int) {
            // The inner width leaves 16 points on the left for the colour bar and text indent, and
            // 10 on the right.
            val innenB = INHALT_B - 26f
            val zeilen = kachelZeilen(fleet, daten, t, nr, innenB)

            // Pagination loop: each pass fills the current page with as many lines as fit and
            // draws them as one card. The remainder continues on a new page, marked as a
            // continuation.
            var rest = zeilen
            var fortsetzung = false
            while (true) {
                val kopfH = 20f
                // 48 points above the bottom edge stay free for the footer, which fusszeilen draws
                // later at 36 and 24 points.
                val verfuegbar = y - 48f
                // Wie viele Zeilen passen noch auf diese Seite (Top-Padding + Fuß-Reserve)?
                val passt = ArrayList<Zeile>()
                // Height starts at 30 points for the title row and padding. A line is taken while
                // the running height plus its spacing stays within verfuegbar - 12. At y = 200,
                // verfuegbar is 152 and the limit 140, so nine 12-point lines fit (30 + 108 = 138)
                // and a tenth would need 150.
                var h = kopfH + 10f
                for (zl in rest) {
                    if (h + zl.abstand <= verfuegbar - 12f) {
                        passt.add(zl)
                        h += zl.abstand
                    } else break
                }
                // When not even the first line fits, nothing is drawn here, and the loop retries
                // on a fresh page with the cursor back near the top.
                if (passt.isEmpty() && rest.isNotEmpty()) {
                    // Hier passt keine Zeile mehr: auf einer neuen Seite beginnen.
                    neueSeite()
                    continue
                }
                // h is the height of exactly the chosen lines, so the box matches its content.
                male(fleet, t, nr, passt, h, fortsetzung)
                // The drawn lines are removed from the front, and the loop ends once none remain.
                rest = rest.drop(passt.size)
                if (rest.isEmpty()) break
                // Rest auf der nächsten Seite als Fortsetzung zeichnen.
                fortsetzung = true
                neueSeite()
            }
        }

        /** Malt die Kachel-Box samt den übergebenen Zeilen. */
        fun male(fleet: Fleet, t: Trip, nr: Int, zeilen: List<Zeile>, h: Float, fortsetzung: Boolean) {
            // Draws the card with its top at the cursor: a rounded box of height h, a 3-point
            // category bar inset 7 points at top and bottom, the title row 15 points below the
            // top, then the lines with their own indent and spacing.
            val x = RAND
            val oben = y
            rundKarte(x, oben - h, INHALT_B, h, 7f, KARTE, KARTE_RAND)
            flaeche(x + 5f, oben - h + 7f, 3f, h - 14f, katFarbe(t))
            var ty = oben - 15f
            val tx = x + 16f
            // Metakopf
            val titel = buildString {
                append("#").append(nr)
                append("  ").append(katName(t))
                if (fortsetzung) append("  (Fortsetzung)")
            }
            text(tx, ty, fett, 10.5f, TINTE, titel)
            // Cancelled trips get a STORNIERT tag placed 10 points after the measured title.
            if (t.cancelledAt != null) {
                text(tx + breite(fett, 10.5f, titel) + 10f, ty, fett, 9f, ROT, "STORNIERT")
            }
            // Gaps show the missing odometer distance, end minus start clamped at zero, so
            // readings of 120500 and 120620 give "120,0 km fehlen"; other trips show distanceKm.
            // The figure is grey when cancelled, orange for gaps and green otherwise.
            val strecke = if (t.isGap) ("${km1g((t.endMileage - t.startMileage).coerceAtLeast(0L).toDouble())} fehlen") else km1g(t.distanceKm)
            rechtsText(
                x + INHALT_B - 12f, ty, fett, 10.5f,
                if (t.cancelledAt != null) GEDECKT else if (t.isGap) ORANGE else AKZENT_DUNKEL, strecke,
            )
            ty -= 15f

            // Zeilen zeichnen - Reihenfolge und Texte stammen 1:1 aus kachelZeilen().
            for (zl in zeilen) {
                text(tx + zl.einzug, ty, zl.font, zl.size, zl.farbe, zl.t)
                ty -= zl.abstand
            }
            // The cursor moves 10 points below the card, ready for the next one.
            y = oben - h - 10f
        }

        // --- Zahlenformat -------------------------------------------------------

        fun km1g(v: Double): String {
            // German format with exactly one decimal: 12.34 becomes "12,3 km" and 1234.5 becomes
            // "1.234,5 km".
            val f = NumberFormat.getNumberInstance(Locale.GERMANY)
            f.minimumFractionDigits = 1
            f.maximumFractionDigits = 1
            return "${f.format(v)} km"
        }

        /**
         * Whole numbers with German thousands separators, e.g. 123456 becomes 123.456.
         */
        fun ganz(v: Long): String =
            NumberFormat.getIntegerInstance(Locale.GERMANY).format(v)

        /** Prozente, die summe-100-garantiert sind (größter-Rest), um 33/33/33 = 99 zu vermeiden. */
        fun prozentMit100(werte: List<Double>, gesamt: Double): List<Int> {
            // Largest-remainder rounding: every share is floored, then the missing points go to
            // the entries with the largest fractional parts. For 1, 1, 1 out of 3, each raw share
            // is 33.33 and the floors sum to 99. The one leftover point goes to the first entry,
            // because the stable sort keeps equal entries in order, giving 34, 33, 33. A
            // non-positive total yields zeros.
            if (gesamt <= 0.0) return werte.map { 0 }
            val roh = werte.map { it / gesamt * 100.0 }
            val basis = roh.map { floor(it).toInt() }.toIntArray()
            var rest = 100 - basis.sum()
            val reste = roh.withIndex().sortedByDescending { it.value - floor(it.value) }
            for (ri in reste) if (rest > 0) { basis[ri.index]++; rest-- }
            return basis.toList()
        }

        /**
         * Rounds to whole kilometres before grouping, e.g. 1234.5 becomes "1.235 km".
         */
        fun kmFmt(v: Double): String =
            "${NumberFormat.getIntegerInstance(Locale.GERMANY).format(Math.round(v))} km"
    }
}
