/*
 * Renders a cancel button that closes the confirmation prompt by setting the shared frage flag to
 * false.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Baut den Abbrechen-Button der Rückfrage. */
@Composable
internal fun CancelFrageButton(
    busy: MutableState<Boolean>,
    frage: MutableState<Boolean>,
) {
    // The button is disabled while busy is true, so the prompt cannot be closed this way during a
    // running release.
    TextButton(
        onClick = remember {
            {
                frage.value = false
            }
        },
        enabled = !busy.value,
    ) { Text(I18n.t("common_cancel")) }
}
