/*
 * Runs ParkVehicleAction through fuehreAus together with ClearEditForPark, so the edit reset and
 * the park step reach fuehreAus in one call.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an fuehreAus(...). */
class ParkVehicleRun(
  private val bearbeiten: MutableState<Pair<Vehicle, Boolean>?>,
  private val fz: Vehicle,
  private val auftrag: Schreibauftrag,
  private val offeneFenster: List<String>,
  private val onReload: () -> Unit,
) : () -> Unit {
    /**
     * Both callbacks are built anew on each invoke; when and in what order they run is decided by
     * fuehreAus.
     */
    override fun invoke(): Unit =
        fuehreAus(auftrag, offeneFenster, onReload, ClearEditForPark(bearbeiten), ParkVehicleAction(fz))
}
