package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

/** Lückengrund ändern und eine alte Meldung löschen. */
internal class GrundChangeHandler(
    private val grund: MutableState<String>,
    private val meldung: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Editing the reason clears the message from the last save attempt.
     */
    override fun invoke(it: String) { grund.value = it; meldung.value = null }
}
