/*
 * Opens the confirmation prompt by setting the shared frage flag to true.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

/** Öffnet die Rückfrage. */
internal class OpenFrageAction(
    private val frage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        frage.value = true
    }
}
