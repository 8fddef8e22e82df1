package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Dialog for recording a tyre change. The caller does the saving and sets busy while it runs,
 * which disables both buttons and outside dismissal. Values are handed over unvalidated, so the
 * name and either count may be empty.
 */
@Composable
private fun TyreChangeDialog(
    meldung: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (art: String, name: String, vorn: String, hinten: String) -> Unit,
) {
    // Starts as SUMMER. All four values survive recomposition and reset only when the dialog
    // leaves the composition.
    val art = remember { mutableStateOf("SUMMER") }
    val name = remember { mutableStateOf("") }
    val vorn = remember { mutableStateOf("") }
    val hinten = remember { mutableStateOf("") }
    // Bei einer neuen Meldung nach oben rollen, damit sie sichtbar ist.
    val rollen = rememberScrollState()
    // Keyed on the message, so the jump to the top repeats only when the text changes. The same
    // message again does not scroll, and a null message does nothing.
    LaunchedEffect(meldung) { if (meldung != null) rollen.animateScrollTo(0) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(I18n.t("tyres_change_title")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rollen),
            ) {
                DialogMeldung(meldung)
                Text(
                    I18n.t("tyres_change_hint"),
                    color = fgMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each key is both the value passed to onSave and, lowercased, the suffix of
                    // its label key, e.g. "ALL_SEASON" reads "tyres_art_all_season".
                    for (k in listOf("SUMMER", "WINTER", "ALL_SEASON")) {
                        FilterChip(
                            selected = art.value == k,
                            onClick = { art.value = k },
                            label = { Text(I18n.t("tyres_art_${k.lowercase()}")) },
                        )
                    }
                }
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { s -> name.value = s },
                    label = { Text(I18n.t("tyres_change_name")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Non-digits are dropped on every edit, so pasting "1.200 km" gives "1200". Signs
                // and decimals cannot be entered.
                OutlinedTextField(
                    value = vorn.value,
                    onValueChange = { s -> vorn.value = s.filter { it.isDigit() } },
                    label = { Text(I18n.t("tyres_change_vorn")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = hinten.value,
                    onValueChange = { s -> hinten.value = s.filter { it.isDigit() } },
                    label = { Text(I18n.t("tyres_change_hinten")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        art.value,
                        name.value,
                        vorn.value,
                        hinten.value,
                    )
                },
                enabled = !busy,
            ) { Text(I18n.t("tyres_change_save")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(I18n.t("cancel"))
            }
        },
    )
}
