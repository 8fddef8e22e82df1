package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

// A labelled selector: a button that shows the current option and opens
// a dropdown menu of the available options.
@Composable
private fun AuswahlFeld(
    label: String,
    optionen: List<Pair<String, String>>,
    aktuell: String,
    onSelect: (String) -> Unit,
) {
    // Menu starts closed; remember keeps the open flag across recompositions.
    val offen = remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = fgMuted)
        // The Box anchors the dropdown to the button's position.
        Box {
            OutlinedButton(onClick = { offen.value = true }) {
                // Shows the display text of the first option whose code matches; if no option
                // matches, the raw code itself is shown.
                Text(optionen.firstOrNull { it.first == aktuell }?.second ?: aktuell)
            }
            DropdownMenu(expanded = offen.value, onDismissRequest = { offen.value = false }) {
                optionen.forEach { (code, text) ->
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = { onSelect(code); offen.value = false },
                    )
                }
            }
        }
    }
}
