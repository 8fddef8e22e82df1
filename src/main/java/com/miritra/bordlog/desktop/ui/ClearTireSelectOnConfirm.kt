/*
 * Clears the tire-selection state by handing null to setReifenFuer; SelectTiresAction sets that
 * state to a vehicle.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an setReifenFuer(...). */
class ClearTireSelectOnConfirm(
  private val reifenFuer: MutableState<Vehicle?>,
) : () -> Unit {
    override fun invoke() {
        setReifenFuer(reifenFuer, null)
    }
}
