/*
 * Packs a list of trips and a free-text name into a no-argument callback, which posts a new
 * Zuordnungsauftrag into the shared state each time it runs.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Trip

internal class ZuordnungAction(
    private val umzuhaengen: List<Trip>,
    private val freitextName: String,
    private val zuordnen: MutableState<Zuordnungsauftrag?>
): () -> Unit {
    override fun invoke() {
        zuordnen.value = Zuordnungsauftrag(umzuhaengen, freitextName)
    }
}
