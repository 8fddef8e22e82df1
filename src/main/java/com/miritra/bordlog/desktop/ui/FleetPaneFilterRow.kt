/*
 * Draws a control row above the vehicle list in which every control writes to state owned by the
 * caller and reads nothing else. Two chips switch a flag for the GoBD filter, four chips pick a
 * sort key string, and a button puts the new-vehicle marker, paired with true, into the same edit
 * state the edit handler writes with false. Reacting to these values happens wherever the states
 * are read.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.miritra.bordlog.desktop.data.Vehicle

/**
 * Steuerzeile über der Fahrzeugliste: GoBD-Filter, Sortierung und Aktionsknopf.
 */
@Composable
internal fun ZeilenBereich.FleetPaneFilterRow(
    busy: Boolean,
    nurOhneGobd: MutableState<Boolean>,
    sortierung: MutableState<String>,
    neuLauf: MutableState<Int>,
    bearbeiten: MutableState<Pair<Vehicle, Boolean>?>,
) {
    // GoBD-Filter + Sortierung
    FilterChip(selected = !nurOhneGobd.value,
        onClick = { nurOhneGobd.value = false }, label = { Text(I18n.t("flt.all")) })
    // Exactly one filter chip is always selected, since one shows the flag and the other its
    // negation; unlike the button, these chips stay clickable while busy.
    FilterChip(selected = nurOhneGobd.value,
        onClick = { nurOhneGobd.value = true }, label = { Text(I18n.t("veh.flt.mg")) })
    Spacer(Modifier.width(12.dp))
    Text(I18n.t("veh.sort"), color = fgMuted, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.mittig())
    // Sort keys are plain strings matched by equality, so a sort value other than these four
    // leaves every sort chip unselected.
    FilterChip(selected = sortierung.value == "plate", onClick = { sortierung.value = "plate" },
        label = { Text(I18n.t("veh_plate")) })
    FilterChip(selected = sortierung.value == "name", onClick = { sortierung.value = "name" },
        label = { Text(I18n.t("veh_model")) })
    FilterChip(selected = sortierung.value == "km_auf", onClick = { sortierung.value = "km_auf" },
        label = { Text(I18n.t("veh.sort.km_auf")) })
    FilterChip(selected = sortierung.value == "km_ab", onClick = { sortierung.value = "km_ab" },
        label = { Text(I18n.t("veh.sort.km_ab")) })
    Spacer(Modifier.width(12.dp))
    // Each click raises the counter first, so the new-vehicle dialog it opens gets a window key
    // that differs from the previous one. Disabled while busy.
    Button(onClick = {
        neuLauf.value = neuLauf.value + 1
        bearbeiten.value = NEUES_FAHRZEUG to true
    }, enabled = !busy) {
        Text(I18n.t("veh_new"))
    }
}
