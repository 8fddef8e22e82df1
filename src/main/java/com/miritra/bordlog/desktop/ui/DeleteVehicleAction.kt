/*
 * Deletes one vehicle by its uuid inside fuehreAus, handing over the write job, the open window
 * names and the reload callback.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an fuehreAus(...). */
class DeleteVehicleAction(
  private val v: Vehicle,
  private val auftrag: Schreibauftrag,
  private val offeneFenster: List<String>,
  private val onReload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        fuehreAus(auftrag, offeneFenster, onReload) { Fahrzeug.loesche(v.uuid) }
    }
}
