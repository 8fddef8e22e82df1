/*
 * Resets reifenFuer to null through setReifenFuer, the same effect as ClearTireSelectOnConfirm
 * under its own type.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an setReifenFuer(...). */
class ClearTireSelectOnDismiss(
  private val reifenFuer: MutableState<Vehicle?>,
) : () -> Unit {
    override fun invoke() {
        setReifenFuer(reifenFuer, null)
    }
}
