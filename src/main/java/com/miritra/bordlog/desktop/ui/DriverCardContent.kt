/*
 * Draws one row of a driver card, with the name and a trip hint on the left and a restore button
 * and a delete icon on the right. Restore runs FahrerAufnehmenAktion with the write job and the
 * reload callback. The delete icon writes nothing. It only puts this driver into the shared
 * loeschen holder, which ConfirmDelete and ClearDeletion later reset. Both buttons are disabled
 * while busy is true.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.data.Driver

/**
 * Acts as a Composable lambda over ColumnScope, so an instance can fill a ColumnScope content slot
 * directly.
 */
internal class DriverCardContent(
    private val busy: Boolean,
    private val onReload: () -> Unit,
    private val d: Driver,
    private val fahrten: Int,
    private val auftrag: Schreibauftrag,
    private val loeschen: MutableState<Driver?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(
        scope: ColumnScope,
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A weight of 1f gives the text column all the width the buttons leave, which pushes
            // the buttons to the right edge.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank name, whether empty or only whitespace, shows a dash instead of an empty
                // title.
                Text(
                    if (d.name.isBlank()) "—" else d.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = fgMuted,
                )
                // For example, fahrten = 3 formats drivers_former_hint_trips with 3. A count of
                // zero or less uses the plain hint.
                val hinweis =
                    if (fahrten > 0) {
                        I18n.f("drivers_former_hint_trips", fahrten)
                    } else {
                        I18n.t("drivers_former_hint")
                    }
                Text(
                    hinweis,
                    color = fgMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Click handlers are cached per driver (and reload callback), not per write job.
            OutlinedButton(
                onClick = remember(onReload, d) { FahrerAufnehmenAktion(d, auftrag, onReload) },
                enabled = !busy,
                content = { Text(I18n.t("drivers_restore")) },
            )
            Spacer(Modifier.width(8.dp))
            // Marks the driver only, so the permanent delete waits for ConfirmDelete.
            IconButton(
                onClick = remember(d) { MarkForDeletion(d, loeschen) },
                enabled = !busy,
                content = { Icon(Icons.Default.Delete, contentDescription = null) },
            )
        }
    }
}
