/*
 * Formats distances, money, percentages and durations for display and provides small Compose
 * building blocks shared by the desktop screens. Money and percent build a formatter from
 * I18n.lang on every call, so they follow the language current at that moment. The composables
 * draw on colour values such as bgCard, fgMuted, accent and danger that are not declared here. The
 * two scrollbar overlays differ only in the scroll state they adapt.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.data.Units
import java.text.NumberFormat
import java.util.Locale

/** Formatierungs-Helfer für Anzeigewerte. */
fun km(v: Double): String = Units.fmt.distanceInt(v)
fun km1(v: Double): String = Units.fmt.distance1(v)
fun money(v: Double, cur: String): String {
    // A fresh NumberFormat is built on each call, so the current I18n.lang always applies. With
    // "de", money(1234.5, "EUR") gives "1.234,50 EUR", because both fraction limits force exactly
    // two digits.
    val f = NumberFormat.getNumberInstance(Locale.forLanguageTag(I18n.lang))
    f.minimumFractionDigits = 2; f.maximumFractionDigits = 2
    return "${f.format(v)} $cur"
}
fun pct(v: Double): String {
    val f = NumberFormat.getNumberInstance(Locale.forLanguageTag(I18n.lang))
    // Only the maximum is set, so the minimum stays at zero. 12.0 prints as "12 %" and 12.34 as
    // "12.3 %" (with "en").
    f.maximumFractionDigits = 1
    return "${f.format(v)} %"
}
fun hours(ms: Long): String {
    // Integer division truncates at each step and seconds are dropped. 5_430_000 ms gives h=1 and
    // m=30, which prints "1 h 30 min". 59_999 ms gives "0 min".
    val h = ms / 3_600_000; val m = (ms % 3_600_000) / 60_000
    return if (h > 0) "$h h $m min" else "$m min"
}

/** Sektionskarte. */
@Composable
fun SectionCard(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The title is always shown in upper case. The caller's content runs inside the same
            // Column, so its children get the 10 dp spacing too.
            Text(title.uppercase(), style = MaterialTheme.typography.labelSmall, color = fgMuted)
            content()
        }
    }
}

@Composable
fun DialogMeldung(text: String?) {
    // A null text draws nothing, so callers can pass an optional error message straight in.
    if (text != null) Text(text, style = MaterialTheme.typography.bodySmall, color = danger)
}

/** Kennzahl (Label klein, Wert groß). */
@Composable
fun Metric(label: String, value: String, emphasized: Boolean = false) {
    Column {
        Text(value, style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold, color = if (emphasized) accent else fgPrimary)
        Text(label, style = MaterialTheme.typography.bodySmall, color = fgMuted)
    }
}

/** Horizontaler Fortschrittsbalken (fraction 0..1). */
@Composable
fun Bar(fraction: Double, color: Color = accent, height: Int = 8) {
    // Clamping keeps the fill within the track, so 1.4 draws full width. At 0 the inner box is
    // skipped and only the bgCardElev track shows.
    val f = fraction.coerceIn(0.0, 1.0).toFloat()
    Box(Modifier.fillMaxWidth().height(height.dp).background(bgCardElev, RoundedCornerShape(4.dp))) {
        if (f > 0f) Box(Modifier.fillMaxWidth(f).height(height.dp).background(color, RoundedCornerShape(4.dp)))
    }
}

/** Vertikaler Balken (heightFraction 0..1 der Höhe von 120 dp, mindestens 2 dp). */
@Composable
fun BarColumn(heightFraction: Double, width: Int, color: Color = accent) {
    val f = heightFraction.coerceIn(0.0, 1.0)
    Box(Modifier.width(width.dp).height(120.dp), contentAlignment = androidx.compose.ui.Alignment.BottomCenter) {
        // The height is 120 dp times the clamped fraction, with a 2 dp floor, and BottomCenter
        // anchors the bar to the bottom. 0.5 gives 60 dp, and 0.0 still shows a 2 dp stub.
        Box(Modifier.width(width.dp).height((120 * f).dp.coerceAtLeast(2.dp))
            .background(color, RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)))
    }
}

/** Einfache Tabellenzeile. */
@Composable
fun TableRow(cells: List<String>, weights: List<Float>, header: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Cells without a matching weight get 1f. Three cells with weights [2f, 1f] split the
        // width 2:1:1. Weights beyond the cell count are ignored.
        cells.forEachIndexed { i, c ->
            Text(c, Modifier.weight(if (i in weights.indices) weights[i] else 1f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
                color = if (header) fgMuted else fgSecondary)
        }
    }
}

/** Rechter Rand für Inhalte neben der Laufleiste (breiter als die 10 dp der Leiste). */
val SCROLL_RAND: Dp = 14.dp

/** Füllt die Fläche mit [content] und legt rechts eine Laufleiste für [scroll] darüber. */
@Composable
fun MitLeiste(scroll: ScrollState, content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // The content is drawn first, so the scrollbar overlays it. The content gets no padding
        // here, so callers need their own right margin, such as SCROLL_RAND.
        content()
        VerticalScrollbar(rememberScrollbarAdapter(scroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/** Wie [MitLeiste], für Listen mit [LazyListState]. */
@Composable
fun MitLeiste(state: LazyListState, content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        content()
        // Uses the same layout as the ScrollState version, with the adapter built from the lazy
        // list's state.
        VerticalScrollbar(rememberScrollbarAdapter(state), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
