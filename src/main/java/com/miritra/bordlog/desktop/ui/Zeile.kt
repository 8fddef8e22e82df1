/*
 * Arranges controls in a full-width row that wraps onto further lines when space runs out, spacing
 * items by abstand and lines by zeilenAbstand.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Kleine Bedienzeile, die auf schmalen Fenstern automatisch umbricht.
 */
@Composable
fun SteuerZeile(
    modifier: Modifier = Modifier,
    abstand: Dp = 8.dp,
    zeilenAbstand: Dp = 6.dp,
    content: @Composable ZeilenBereich.() -> Unit,
) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(abstand),
        verticalArrangement = Arrangement.spacedBy(zeilenAbstand),
    ) {
        // Built inside the FlowRow scope so that mittig can call that scope's align.
        val bereich = object : ZeilenBereich {
            override fun Modifier.mittig(): Modifier = align(Alignment.CenterVertically)
        }
        // The content reaches mittig only through this receiver.
        bereich.content()
    }
}
