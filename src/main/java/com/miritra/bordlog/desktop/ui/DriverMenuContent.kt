/*
 * Fills a dropdown menu with one item per driver in kader; clicking an item stores that driver's
 * uuid in the caller-owned ziel and closes the menu through offen.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.miritra.bordlog.desktop.data.Driver

/** Kader-Einträge als Zeilen des Dropdown-Menüs im ZuordnungDialog. */
@Composable
internal fun ColumnScope.DriverMenuContent(
    kader: List<Driver>,
    ziel: MutableState<String>,
    offen: MutableState<Boolean>,
) {
    // Items appear in kader order, and an empty kader gives an empty menu.
    kader.forEach { d ->
        DropdownMenuItem(
            text = { driverRowContent(d) },
            onClick = remember(d) {
                {
                    ziel.value = d.uuid
                    offen.value = false
                }
            },
        )
    }
}
