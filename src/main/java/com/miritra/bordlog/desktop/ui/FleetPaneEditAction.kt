/*
 * Turns an edit click into a write of the vehicle, paired with false, into the shared edit state,
 * unless busy; the function and the class behave alike.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.data.Vehicle

/** Bearbeiten-Klick → Bearbeiten-Panel. */
internal fun fleetPaneEditAction(
    busy: Boolean, v: Vehicle,
    bearbeiten: MutableState<Pair<Vehicle, Boolean>?>,
): () -> Unit = { if (!busy) bearbeiten.value = v to false }

internal class FleetPaneEditAction(
    private val busy: Boolean,
    private val v: Vehicle,
    private val bearbeiten: MutableState<Pair<Vehicle, Boolean>?>
) : () -> Unit {
    override fun invoke() {
        // The busy value is fixed when the handler is built.
        if (!busy) bearbeiten.value = v to false
    }
}
