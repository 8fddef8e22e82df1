package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller owns the four range states; this row only writes them.
 */
internal class OverviewSteuerZeileContent(
    private val jahre: List<Int>,
    private val vonJahr: MutableState<Int?>,
    private val vonMonat: MutableState<Int?>,
    private val bisJahr: MutableState<Int?>,
    private val bisMonat: MutableState<Int?>,
) {
    @Composable
    operator fun ZeilenBereich.invoke() {
        Text(
            text = I18n.t("ov.from"),
            modifier = Modifier.mittig(),
            color = fgMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        JahrWahl(
            jahre = jahre,
            gewaehlt = vonJahr.value,
            onGewaehlt = remember {
                { jahr: Int? ->
                    vonJahr.value = jahr
                    // Ohne Jahr ist auch kein Monat wählbar
                    if (jahr == null) vonMonat.value = null
                }
            },
        )
        // Hidden until a from-year is chosen, so the from-month only exists alongside a year.
        MonatWahl(
            monat = vonMonat.value,
            aktiv = vonJahr.value != null,
            onGewaehlt = remember { { monat: Int? -> vonMonat.value = monat } },
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = I18n.t("ov.to"),
            modifier = Modifier.mittig(),
            color = fgMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        JahrWahl(
            jahre = jahre,
            gewaehlt = bisJahr.value,
            onGewaehlt = remember {
                { jahr: Int? ->
                    bisJahr.value = jahr
                    // Ohne Jahr ist auch kein Monat wählbar
                    if (jahr == null) bisMonat.value = null
                }
            },
        )
        // Shown only with a to-year; with the reset above, a to-month is never left set without
        // its year.
        MonatWahl(
            monat = bisMonat.value,
            aktiv = bisJahr.value != null,
            onGewaehlt = remember { { monat: Int? -> bisMonat.value = monat } },
        )
    }
}
