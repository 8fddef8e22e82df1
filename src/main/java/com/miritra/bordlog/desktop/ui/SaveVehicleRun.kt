/*
 * Turns the eleven form values into a save: each invoke wraps them in a SaveVehicleAction and
 * passes it to fuehreAus with ClearEditForSave, the write job, the open windows and the reload
 * callback.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an fuehreAus(...). */
class SaveVehicleRun(
  private val bearbeiten: MutableState<Pair<Vehicle, Boolean>?>,
  private val aktuell: Vehicle?,
  private val auftrag: Schreibauftrag,
  private val offeneFenster: List<String>,
  private val onReload: () -> Unit,
) : (String, String, String, Long, Boolean, String, String, Set<String>, Boolean, Boolean, String) -> Unit {
    /**
     * Parameter order must match the function type in the class header and the constructor of
     * SaveVehicleAction; swapping two strings or booleans would still compile but store values in
     * the wrong fields.
     */
    override fun invoke(
        kz: String,
        name: String,
        fuel: String,
        tachoKm: Long,
        tachoUnv: Boolean,
        faktor: String,
        bt: String,
        fahrer: Set<String>,
        fahrerGeaendert: Boolean,
        gobdAus: Boolean,
        regime: String,
    ) {
        fuehreAus(
            auftrag,
            offeneFenster,
            onReload,
            ClearEditForSave(bearbeiten),
            SaveVehicleAction(
                aktuell,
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
            ),
        )
    }
}
