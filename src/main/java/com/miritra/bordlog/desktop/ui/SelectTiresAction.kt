package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an setReifenFuer(...); ohne aktuelles Fahrzeug geschieht nichts. */
class SelectTiresAction(
  private val aktuell: Vehicle?,
  private val reifenFuer: MutableState<Vehicle?>,
) : () -> Unit {
    override fun invoke() {
        // A null aktuell leaves reifenFuer as it was instead of clearing it.
        aktuell?.let { v -> setReifenFuer(reifenFuer, v) }
    }
}
