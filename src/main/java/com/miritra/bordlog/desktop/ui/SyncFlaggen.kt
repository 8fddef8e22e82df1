package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Fehlberechnung
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.PcSync
import kotlinx.coroutines.CoroutineScope

/**
 * Gleicht die gesetzten Flaggen ab: eigene Einträge (`refuelingUuid` →
 * Stempel und gesetzt/nicht gesetzt) zählen nur, wenn kein jüngerer fremder
 * Stempel aus [Fleet.consumptionFlags] vorliegt. Altfälle aus
 * [Fehlberechnung.migriere] kommen hinzu. Schlägt eine Quelle fehl, wird sie
 * als leer behandelt.
 */
internal suspend fun CoroutineScope.syncFlaggen(
    fleet: Fleet,
    flaggen: MutableState<Set<String>>,
) {
    // Eigene Stempel je uuid; fremd: der jüngste `updatedAt`-Stempel je uuid.
    val eigeneRoh = runCatching { PcSync.eigeneFlaggenMitStempel() }.getOrDefault(emptyMap())
    val fremdStempel = fleet.consumptionFlags
        .groupBy { it.refuelingUuid }
        .mapValues { (_, liste) -> liste.maxByOrNull { it.updatedAt }!! }
    val eigeneGefiltert = eigeneRoh.filter { (uuid, wert) ->
        val f = fremdStempel[uuid]
        // An equal stamp keeps the own entry; only a strictly newer foreign stamp drops it.
        f == null || wert.first >= f.updatedAt
    }
    val eigene = eigeneGefiltert.mapValues { it.value.second }
    val alt = runCatching { Fehlberechnung.migriere(fleet) }.getOrDefault(emptySet())
    // Removal runs last, so an own false entry wins over alt: {a} + {a} − {a} = {}.
    flaggen.value = flaggen.value + alt + eigene.filterValues { it }.keys - eigene.filterValues { !it }.keys
}
