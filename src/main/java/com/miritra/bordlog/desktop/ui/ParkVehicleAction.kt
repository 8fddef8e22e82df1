/*
 * Calls Fahrzeug.legeStill with the vehicle's uuid and hands back its Kader.Fehler result, which
 * may be null.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an Fahrzeug.legeStill(...). */
class ParkVehicleAction(
  private val fz: Vehicle,
) : () -> Kader.Fehler? {
    override fun invoke(): Kader.Fehler? = Fahrzeug.legeStill(fz.uuid)
}
