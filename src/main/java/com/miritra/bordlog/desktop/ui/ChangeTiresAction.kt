/*
 * Wraps a tire change for one vehicle as a no-argument function that returns a Kader.Fehler, or
 * null.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an Fahrzeug.wechsleReifen(...). */
class ChangeTiresAction(
  private val v: Vehicle,
  private val art: String,
  private val name: String,
  private val vorn: String,
  private val hinten: String,
) : () -> Kader.Fehler? {
    /**
     * Only the vehicle's uuid is passed on; art, name, vorn and hinten go through unchanged.
     */
    override fun invoke(): Kader.Fehler? =
        Fahrzeug.wechsleReifen(v.uuid, art, name, vorn, hinten)
}
