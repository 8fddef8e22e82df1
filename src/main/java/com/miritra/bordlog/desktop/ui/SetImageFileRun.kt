/*
 * Sets an image from a file for the current vehicle by running Fahrzeug.setzeBild inside
 * fuehreAus.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Vehicle
import java.io.File

/** Delegiert an fuehreAus(...); ohne aktuelles Fahrzeug geschieht nichts. */
class SetImageFileRun(
  private val aktuell: Vehicle?,
  private val auftrag: Schreibauftrag,
  private val offeneFenster: List<String>,
  private val onReload: () -> Unit,
) : (String, File) -> Unit {
    override fun invoke(feld: String, datei: File) {
        // When aktuell is null the whole call is skipped, so fuehreAus is never entered.
        aktuell?.let { fz -> fuehreAus(auftrag, offeneFenster, onReload) { Fahrzeug.setzeBild(fz.uuid, feld, datei) } }
    }
}
