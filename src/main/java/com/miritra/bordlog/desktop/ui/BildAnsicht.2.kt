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
import java.awt.image.BufferedImage
import java.io.File
import kotlin.math.max

/**
 * In-Window Bildbetrachter mit Zoom (Mausrad), Verschieben (Ziehen) und
 * 90°-Drehung. [onGedrehtSpeichern] (optional) schreibt bei gedrehtem Bild das
 * gedrehte Foto zurück.
 */
@Composable
fun BildViewer(
    titel: String,
    datei: File,
    onDismiss: () -> Unit,
    onGedrehtSpeichern: ((BufferedImage) -> Unit)?,
) {
    var grad by remember(datei) { mutableStateOf(0) }
    val quelle = remember(datei) { BildAnsicht.lade(datei) }
    // The rotated copy is rebuilt only when the source or the angle changes, not on every zoom or
    // drag.
    val bild = remember(quelle, grad) { quelle?.let { BildAnsicht.drehe(it, grad) } }
    // Keyed on grad so that rotating resets zoom and offset, which depend on the rotated
    // dimensions.
    var zoom by remember(datei, grad) { mutableStateOf(1f) }
    var versatz by remember(datei, grad) { mutableStateOf(Offset.Zero) }
    var feld by remember { mutableStateOf(IntSize.Zero) }

    // Limits the pan offset so the scaled image cannot be dragged past the panel edges. s is the
    // ContentScale.Fit factor, and the bounds are symmetric because graphicsLayer scales around
    // the centre. Example: a 1000×800 panel and a 2000×1000 image give s = 0.5. At zoom 2 that
    // makes 2000×1000, so x stays within ±500 and y within ±100. The panel's size handler
    // re-clamps after a resize, since the bounds shrink with it.
    fun klemme(o: Offset, z: Float): Offset {
        val img = bild ?: return Offset.Zero
        // Before the first layout the panel size is zero, so no panning is allowed.
        if (feld.width <= 0 || feld.height <= 0) return Offset.Zero
        val s = minOf(feld.width.toFloat() / img.width, feld.height.toFloat() / img.height)
        val gw = img.width * s * z
        val gh = img.height * s * z
        val mx = max(0f, (gw - feld.width) / 2f)
        val my = max(0f, (gh - feld.height) / 2f)
        return Offset(o.x.coerceIn(-mx, mx), o.y.coerceIn(-my, my))
    }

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
                                    // Each wheel notch multiplies or divides zoom by 1.2, with
                                    // scrolling up zooming in. The result is kept between 1× and
                                    // 8×.
                                    val neu = (zoom * (if (dy < 0f) 1.2f else 1f / 1.2f)).coerceIn(1f, 8f)
                                    zoom = neu
                                    // At 1× the fitted image fills no more than the panel, so the
                                    // offset is reset rather than clamped.
                                    versatz = if (neu <= 1f) Offset.Zero else klemme(versatz, neu)
                                }
                                .pointerInput(datei, grad) {
                                    detectDragGestures { change, drag ->
                                        change.consume()
                                        // Dragging only pans while zoomed in. At 1× the offset
                                        // stays zero.
                                        if (zoom > 1f) versatz = klemme(versatz + drag, zoom)
                                    }
                                },
                        contentAlignment = Alignment.Center,
                    ) {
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
                        // Adding 270 turns left by 90° and keeps grad in 0, 90, 180 or 270 without
                        // going negative.
                        OutlinedButton(onClick = { grad = (grad + 270) % 360 }) { RotateLeftLabel() }
                        OutlinedButton(onClick = { grad = (grad + 90) % 360 }) { RotateRightLabel() }
                        // Saving is offered only for a loaded image that is actually rotated.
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
