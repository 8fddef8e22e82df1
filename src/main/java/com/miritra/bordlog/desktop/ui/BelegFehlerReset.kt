/*
 * Callable that clears the shared belegFehler Compose state by setting it to false.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

// Setzt den Beleg-Fehlerhinweis zurück.
internal class BelegFehlerReset(
    private val belegFehler: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { belegFehler.value = false }
}
