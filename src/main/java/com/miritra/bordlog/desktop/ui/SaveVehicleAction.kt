/*
 * Captures every value of the vehicle form and, when invoked, passes them to Fahrzeug.speichere,
 * returning its Kader.Fehler or null.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an Fahrzeug.speichere(...). */
class SaveVehicleAction(
  private val aktuell: Vehicle?,
  private val kz: String,
  private val name: String,
  private val fuel: String,
  private val tachoKm: Long,
  private val tachoUnv: Boolean,
  private val faktor: String,
  private val bt: String,
  private val fahrer: Set<String>,
  private val fahrerGeaendert: Boolean,
  private val gobdAus: Boolean,
  private val regime: String,
) : () -> Kader.Fehler? {
    /**
     * If aktuell is null, speichere receives a null uuid; all other values go through in the order
     * they were captured.
     */
    override fun invoke(): Kader.Fehler? =
        Fahrzeug.speichere(
            aktuell?.uuid,
            kz,
            name,
            fuel,
            tachoKm,
            tachoUnv,
            faktor,
            bt,
            fahrer,
            fahrerGeaendert,
            gobdAus,
            regime,
        )
}
