/*
 * Renders the caller's trips as a lazily composed, selectable list and writes each checkbox change
 * back into the caller-owned set of selected trip UUIDs. Because the caller also owns the scroll
 * state, the selection and scroll position outlive this composable's recompositions.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Trip
import java.util.Date

/**
 * Zuordnungs-Liste: eine Zeile pro Fahrt mit Checkbox links ([gewaehlt], per UUID)
 * und Fahrt-Zeile (Datum · Kennzeichen · Zweck).
 */
@Composable
fun BoxScope.ZuordnungList(
    listState: LazyListState,
    fahrten: List<Trip>,
    fleet: Fleet,
    gewaehlt: MutableState<Set<String>>,
) {
    // The end padding leaves SCROLL_RAND free at the right edge of the row area.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(end = SCROLL_RAND),
        state = listState,
    ) {
        // Keying by UUID keeps row identity stable when the list changes; duplicate UUIDs would
        // make LazyColumn throw.
        items(
            fahrten,
            key = { it.uuid },
        ) { t ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The callback assigns a new set rather than mutating it, so the MutableState
                // registers the change and recomposes.
                Checkbox(
                    checked = t.uuid in gewaehlt.value,
                    onCheckedChange = { checked ->
                        gewaehlt.value = if (checked) gewaehlt.value + t.uuid else gewaehlt.value - t.uuid
                    },
                )
                // An unknown vehicle UUID shows "?" as the plate, and a blank purpose falls back
                // to the localized trip_no_purpose text.
                Text(
                    "${dateFmt.format(Date(t.startTs))}  ·  ${fleet.vehicleByUuid[t.vehicleUuid]?.numberplate ?: "?"}  ·  ${t.purpose.ifBlank { I18n.t("trip_no_purpose") }}",
                    color = fgSecondary,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
