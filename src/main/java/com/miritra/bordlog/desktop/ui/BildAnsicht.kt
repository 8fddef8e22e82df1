/*
 * Loads a picture file, turns it upright from its EXIF orientation and shows it in a resizable
 * dialog window where it can be zoomed, panned and turned in quarter steps. BildAnsicht.lade reads
 * the pixels with ImageIO, exifDrehung reads the angle from the raw bytes, and drehe paints a
 * rotated copy. BildViewer loads the upright source once per file, applies the user's extra turn
 * through drehe again, and keeps zoom and offset as state that klemme holds inside the visible
 * area.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.readBytes
import kotlin.math.PI
import kotlin.math.max

// Holt ein Bild in die Ansicht: es LIEST die EXIF-Drehung und stellt das Bild
// entsprechend stehend/liegend. Ohne zu rotieren bliebe jedes Hochkantbild seitlich.
object BildAnsicht {
    // null, wenn die Datei kein lesbares Bild ist oder das Lesen scheitert.
    fun lade(datei: File): BufferedImage? {
        // The file is read twice, once by ImageIO for pixels and once as raw bytes for the
        // orientation; any Throwable, including running out of memory, yields null.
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
            // A JPEG must begin with the start-of-image bytes FF D8; anything else, such as a PNG,
            // counts as unrotated.
            if (b.size < 4 || (b[0].toInt() and 0xFF) != 0xFF || (b[1].toInt() and 0xFF) != 0xD8) return 0
            var i = 2
            // Walks the header segments in order; each starts with FF, a marker byte and a
            // big-endian length that counts its own two bytes but not the marker.
            while (i + 4 < b.size) {
                if ((b[i].toInt() and 0xFF) != 0xFF) return 0
                val marker = b[i + 1].toInt() and 0xFF
                val laenge = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
                // Only an APP1 segment whose payload starts with "Exif" is parsed, and the first
                // such segment decides the result.
                if (marker == 0xE1 && i + 10 < b.size &&
                    String(b, i + 4, 4, Charsets.US_ASCII) == "Exif") {
                    val tiff = i + 10
                    // "MM" marks big-endian byte order; any other value is read as little-endian,
                    // and u16 and u32 follow that choice.
                    val gross = String(b, tiff, 2, Charsets.US_ASCII) == "MM"
                    fun u16(p: Int) = if (gross) ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF)
                                      else ((b[p + 1].toInt() and 0xFF) shl 8) or (b[p].toInt() and 0xFF)
                    fun u32(p: Int) = if (gross) (u16(p) shl 16) or u16(p + 2) else (u16(p + 2) shl 16) or u16(p)
                    // Bytes 4 to 7 of the TIFF header hold the offset of the first IFD, counted
                    // from the TIFF header start.
                    val start = tiff + u32(tiff + 4)
                    if (start + 2 > b.size) return 0
                    val anzahl = u16(start)
                    // Each IFD entry is 12 bytes (tag, type, count, 4-byte value field); the
                    // orientation is a short stored in the first two bytes of the value field,
                    // hence u16(e + 8).
                    for (n in 0 until anzahl) {
                        val e = start + 2 + n * 12
                        if (e + 12 > b.size) return 0
                        if (u16(e) == 0x0112) {
                            // Orientation 3, 6 and 8 map to 180, 90 and 270 degrees; 1 and the
                            // mirrored values give 0, so mirroring is not undone.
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
                // Start-of-scan ends the header segments, so there is nothing left to search.
                if (marker == 0xDA) return 0
                // Skips marker plus segment: an APP0 at i = 2 with length 16 moves i to 20.
                i += 2 + laenge
            }
            0
        } catch (e: Throwable) {
            // Reads past the array end, for example from a truncated TIFF header, land here and
            // give 0.
            0
        }
    }

    fun drehe(img: BufferedImage, grad: Int): BufferedImage {
        // Normalizes any integer into 0..359: -90 becomes 270, 450 becomes 90.
        val g = ((grad % 360) + 360) % 360
        // A multiple of 360 returns the same instance, not a copy.
        if (g == 0) return img
        // Quarter turns swap width and height: 4000×3000 becomes 3000×4000.
        val quer = g == 90 || g == 270
        val breite = if (quer) img.height else img.width
        val hoehe = if (quer) img.width else img.height
        val ziel = BufferedImage(breite, hoehe, BufferedImage.TYPE_INT_RGB)
        val gfx = ziel.createGraphics()
        val t = AffineTransform()
        when (g) {
            // Rotating by π/2 maps (x, y) to (−y, x) and the shift by the height gives (h − y, x),
            // so the top-left pixel lands top-right: a clockwise turn on screen.
            90 -> { t.translate(img.height.toDouble(), 0.0); t.rotate(PI / 2) }
            180 -> { t.translate(img.width.toDouble(), img.height.toDouble()); t.rotate(PI) }
            270 -> { t.translate(0.0, img.width.toDouble()); t.rotate(-PI / 2) }
        }
        gfx.drawImage(img, t, null)
        gfx.dispose()
        return ziel
    }
}

/**
 * In-Window Bildbetrachter mit Zoom (Mausrad), Verschieben (Ziehen) und
 * 90°-Drehung. [onGedrehtSpeichern] (optional) schreibt bei gedrehtem Bild das
 * gedrehte Foto zurück.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BildViewer(
    titel: String,
    datei: File,
    onDismiss: () -> Unit,
    onGedrehtSpeichern: ((BufferedImage) -> Unit)?,
) {
    // The user's extra turn; keyed on datei, so another file starts at 0.
    var grad by remember(datei) { mutableStateOf(0) }
    val quelle = remember(datei) { BildAnsicht.lade(datei) }
    // The turn is applied to the already upright source, so EXIF and manual rotation add up.
    val bild = remember(quelle, grad) { quelle?.let { BildAnsicht.drehe(it, grad) } }
    // Zoom and offset reset whenever file or turn changes, since the proportions may change.
    var zoom by remember(datei, grad) { mutableStateOf(1f) }
    var versatz by remember(datei, grad) { mutableStateOf(Offset.Zero) }
    // Drawing area after padding, set by onSizeChanged, which also re-clamps the offset after a
    // resize.
    var feld by remember { mutableStateOf(IntSize.Zero) }

    // With ContentScale.Fit the image is drawn at scale s and graphicsLayer scales about the
    // centre, so each side may shift by half the overhang. Example: area 1000×800, image
    // 2000×1000, s = min(0.5, 0.8) = 0.5; at zoom 2 it is 2000×1000, giving mx = 500 and my = 100.
    fun klemme(o: Offset, z: Float): Offset {
        val img = bild ?: return Offset.Zero
        // Before the first layout there is nothing to clamp against, so the image stays centred.
        if (feld.width <= 0 || feld.height <= 0) return Offset.Zero
        val s = minOf(feld.width.toFloat() / img.width, feld.height.toFloat() / img.height)
        val gw = img.width * s * z
        val gh = img.height * s * z
        val mx = max(0f, (gw - feld.width) / 2f)
        val my = max(0f, (gh - feld.height) / 2f)
        return Offset(o.x.coerceIn(-mx, mx), o.y.coerceIn(-my, my))
    }

    // Closing the window frame calls onDismiss, like the close button.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = 1280.dp, height = 900.dp),
        title = titel,
        resizable = true,
    ) {
        BordLogTheme {
            Surface(modifier = Modifier.fillMaxSize(), color = Bg) {
                Column(Modifier.fillMaxSize()) {
                    // ── Bildfläche: Wheel = Zoom, Drag = Verschieben ───────────
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(12.dp)
                                .clipToBounds()
                                .onSizeChanged { feld = it; versatz = klemme(versatz, zoom) }
                                .onPointerEvent(PointerEventType.Scroll) { ev ->
                                    val dy = ev.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                                    if (dy == 0f) return@onPointerEvent
                                    // Scrolling up (negative dy) multiplies zoom by 1.2, down
                                    // divides by it, limited to 1..8: 1 → 1.2 → 1.44, and one step
                                    // down from 1.2 returns to 1.
                                    val neu = (zoom * (if (dy < 0f) 1.2f else 1f / 1.2f)).coerceIn(1f, 8f)
                                    zoom = neu
                                    // At zoom 1 the image fits, so the offset is centred;
                                    // otherwise it is re-clamped for the new zoom.
                                    versatz = if (neu <= 1f) Offset.Zero else klemme(versatz, neu)
                                }
                                .pointerInput(datei, grad) {
                                    // Restarts with file and turn; dragging pans only while zoomed
                                    // in, each move clamped.
                                    detectDragGestures { change, drag ->
                                        change.consume()
                                        if (zoom > 1f) versatz = klemme(versatz + drag, zoom)
                                    }
                                },
                        contentAlignment = Alignment.Center,
                    ) {
                        // bild is null when loading failed, and a warning text shows instead.
                        if (bild != null) {
                            Image(
                                bitmap = bild.toComposeImageBitmap(),
                                contentDescription = titel,
                                contentScale = ContentScale.Fit,
                                modifier =
                                    Modifier.fillMaxSize().graphicsLayer(
                                        scaleX = zoom,
                                        scaleY = zoom,
                                        translationX = versatz.x,
                                        translationY = versatz.y,
                                    ),
                            )
                        } else {
                            Text(I18n.t("veh_photo_fetch_failed"), color = Warn)
                        }
                    }
                    // ── Toolbar: drehen, ↺ speichern, schließen ────────────────
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Adding 270 turns a quarter left while keeping grad in 0..359: 0 becomes
                        // 270.
                        OutlinedButton(onClick = { grad = (grad + 270) % 360 }) { RotateLeftLabel() }
                        OutlinedButton(onClick = { grad = (grad + 90) % 360 }) { RotateRightLabel() }
                        // Saving is offered only with a callback, a non-zero user turn and a
                        // loaded image; it receives the image with EXIF and user rotation applied.
                        if (onGedrehtSpeichern != null && grad != 0 && bild != null) {
                            Button(onClick = { onGedrehtSpeichern(bild) }) { SaveLabel() }
                        }
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = onDismiss) { CloseLabel() }
                    }
                }
            }
        }
    }
}

/**
 * Each label helper shows one I18n string by key.
 */
@Composable
private fun RotateLeftLabel() = Text(I18n.t("med.rotate_left"))

@Composable
private fun RotateRightLabel() = Text(I18n.t("med.rotate_right"))

@Composable
private fun SaveLabel() = Text(I18n.t("med.rotate_save"))

@Composable
private fun CloseLabel() = Text(I18n.t("common_close"))
