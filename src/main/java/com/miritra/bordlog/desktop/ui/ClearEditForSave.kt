/*
 * Resets bearbeiten to null through setBearbeiten; SaveVehicleRun passes it to fuehreAus alongside
 * the save step.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an setBearbeiten(...). */
class ClearEditForSave(
  private val bearbeiten: MutableState<Pair<Vehicle, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        setBearbeiten(bearbeiten, null)
    }
}
