/*
 * Stores an image file for one field of a vehicle via Fahrzeug.setzeBild, keyed by the vehicle's
 * uuid, and returns its Kader.Fehler or null.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Vehicle
import java.io.File

/** Delegiert an Fahrzeug.setzeBild(...). */
class SetImageFileAction(
  private val fz: Vehicle,
  private val feld: String,
  private val datei: File,
) : () -> Kader.Fehler? {
    override fun invoke(): Kader.Fehler? = Fahrzeug.setzeBild(fz.uuid, feld, datei)
}
