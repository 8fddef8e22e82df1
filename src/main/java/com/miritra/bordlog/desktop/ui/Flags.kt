/*
 * Draws a small 24 by 16 dp flag icon for a two-letter code, for use as a Compose element. Flagge
 * picks a private DrawScope helper by exact match on the code, and any other value, including an
 * empty or upper-case one, gets a plain gray rectangle. The helpers paint in call order, so later
 * shapes cover earlier ones. That order is what builds the layered designs.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

@Composable
fun Flagge(code: String, modifier: Modifier = Modifier) {
    // The clip comes before the border, so stripes and lines drawn past the rounded corners are
    // cut off and the border is drawn on top of the painted area.
    Canvas(
        modifier = modifier
            .size(width = 24.dp, height = 16.dp)
            .clip(RoundedCornerShape(2.dp))
            .border(0.5.dp, Border, RoundedCornerShape(2.dp))
    ) {
        when (code) {
            "de" -> hStripes(Color(0xFF000000), Color(0xFFDD0000), Color(0xFFFFCE00))
            "pt" -> portugal()
            "en" -> unionJack()
            "uk" -> hHalves(Color(0xFF0057B7), Color(0xFFFFD700))
            "fr" -> vStripes(Color(0xFF0055A4), Color(0xFFFFFFFF), Color(0xFFEF4135))
            "nl" -> hStripes(Color(0xFFAE1C28), Color(0xFFFFFFFF), Color(0xFF21468B))
            "hu" -> hStripes(Color(0xFFCE2939), Color(0xFFFFFFFF), Color(0xFF477050))
            "sl" -> hStripes(Color(0xFFFFFFFF), Color(0xFF005DA4), Color(0xFFED1C24))
            "it" -> vStripes(Color(0xFF009246), Color(0xFFFFFFFF), Color(0xFFCE2B37))
            "es" -> spain()
            "bg" -> hStripes(Color(0xFFFFFFFF), Color(0xFF00966E), Color(0xFFD62612))
            "ro" -> vStripes(Color(0xFF002B7F), Color(0xFFFCD116), Color(0xFFCE1126))
            "pl" -> hHalves(Color(0xFFFFFFFF), Color(0xFFDC143C))
            "cs" -> czech()
            else -> drawRect(Color.Gray)
        }
    }
}

private fun DrawScope.hStripes(oben: Color, mitte: Color, unten: Color) {
    // Splits the height into three equal bands. For a height of 16 px, h is about 5.33, so the
    // bands start at 0, 5.33 and 10.67 and together cover the full height.
    val h = size.height / 3f
    drawRect(oben, size = Size(size.width, h))
    drawRect(mitte, topLeft = Offset(0f, h), size = Size(size.width, h))
    drawRect(unten, topLeft = Offset(0f, 2 * h), size = Size(size.width, h))
}

/**
 * This is the same scheme as hStripes, but it splits the width into thirds and the bands run top
 * to bottom.
 */
private fun DrawScope.vStripes(links: Color, mitte: Color, rechts: Color) {
    val w = size.width / 3f
    drawRect(links, size = Size(w, size.height))
    drawRect(mitte, topLeft = Offset(w, 0f), size = Size(w, size.height))
    drawRect(rechts, topLeft = Offset(2 * w, 0f), size = Size(w, size.height))
}

private fun DrawScope.hHalves(oben: Color, unten: Color) {
    val h = size.height / 2f
    drawRect(oben, size = Size(size.width, h))
    drawRect(unten, topLeft = Offset(0f, h), size = Size(size.width, h))
}

/**
 * The halves are painted first, so the triangle drawn afterwards covers their left ends. Its tip
 * is at 45% of the width and half the height.
 */
private fun DrawScope.czech() {
    hHalves(Color(0xFFFFFFFF), Color(0xFFD7141A))
    val dreieck = Path().apply {
        moveTo(0f, 0f)
        lineTo(size.width * 0.45f, size.height / 2f)
        lineTo(0f, size.height)
        close()
    }
    drawPath(dreieck, Color(0xFF11457E))
}

private fun DrawScope.spain() {
    // Uses quarter heights to give bands in a 1:2:1 ratio. For a height of 16 px, the bands are 0
    // to 4, 4 to 12 and 12 to 16.
    val h = size.height / 4f
    drawRect(Color(0xFFAA151B), size = Size(size.width, h))
    drawRect(Color(0xFFF1BF00), topLeft = Offset(0f, h), size = Size(size.width, 2 * h))
    drawRect(Color(0xFFAA151B), topLeft = Offset(0f, 3 * h), size = Size(size.width, h))
}

private fun DrawScope.portugal() {
    // For a width of 24 px, the split falls at 9.6 px. The circle is centered on that boundary
    // with radius 0.22 × 16 = 3.52 px, so it overlaps both rectangles.
    val split = size.width * 0.4f
    drawRect(Color(0xFF006600), size = Size(split, size.height))
    drawRect(Color(0xFFFF0000), topLeft = Offset(split, 0f), size = Size(size.width - split, size.height))
    drawCircle(
        Color(0xFFF1BF00),
        radius = size.height * 0.22f,
        center = Offset(split, size.height / 2f),
    )
}

private fun DrawScope.unionJack() {
    val w = size.width; val h = size.height
    // Without a size, drawRect fills the whole canvas as the background.
    drawRect(Color(0xFF012169))
    // weiße Diagonalen
    drawLine(Color.White, Offset(0f, 0f), Offset(w, h), strokeWidth = h * 0.32f)
    drawLine(Color.White, Offset(w, 0f), Offset(0f, h), strokeWidth = h * 0.32f)
    // rote Diagonalen
    drawLine(Color(0xFFC8102E), Offset(0f, 0f), Offset(w, h), strokeWidth = h * 0.12f)
    drawLine(Color(0xFFC8102E), Offset(w, 0f), Offset(0f, h), strokeWidth = h * 0.12f)
    // weißes Kreuz
    drawRect(Color.White, topLeft = Offset(w / 2 - w * 0.14f, 0f), size = Size(w * 0.28f, h))
    drawRect(Color.White, topLeft = Offset(0f, h / 2 - h * 0.19f), size = Size(w, h * 0.38f))
    // rotes Kreuz
    drawRect(Color(0xFFC8102E), topLeft = Offset(w / 2 - w * 0.08f, 0f), size = Size(w * 0.16f, h))
    drawRect(Color(0xFFC8102E), topLeft = Offset(0f, h / 2 - h * 0.11f), size = Size(w, h * 0.22f))
}
