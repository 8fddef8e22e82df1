package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

/** Schließt die Rückfrage, außer solange die Abmeldung läuft. */
internal class DismissFrageUnlessBusyAction(
    private val busy: MutableState<Boolean>,
    private val frage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // While a revoke is running the question stays open; RevokePcButton closes it when done.
        if (!busy.value) {
            frage.value = false
        }
    }
}
