/*
 * Stores an in-memory BufferedImage for one field of the vehicle with the given uuid through
 * Fahrzeug.setzeBildAusSpeicher, returning its Kader.Fehler or null.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Kader
import java.awt.image.BufferedImage

/** Delegiert an Fahrzeug.setzeBildAusSpeicher(...). */
class SetImageFromMemoryAction(
  private val uuid: String,
  private val feld: String,
  private val bild: BufferedImage,
) : () -> Kader.Fehler? {
    override fun invoke(): Kader.Fehler? = Fahrzeug.setzeBildAusSpeicher(uuid, feld, bild)
}
