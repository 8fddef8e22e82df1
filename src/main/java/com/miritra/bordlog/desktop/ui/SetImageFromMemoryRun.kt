/*
 * Unlike SetImageFileRun, it takes the uuid on each call instead of holding a vehicle, so there is
 * no null check before fuehreAus.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import java.awt.image.BufferedImage

/** Delegiert an fuehreAus(...). */
class SetImageFromMemoryRun(
  private val auftrag: Schreibauftrag,
  private val offeneFenster: List<String>,
  private val onReload: () -> Unit,
) : (String, String, BufferedImage) -> Unit {
    override fun invoke(uuid: String, feld: String, bild: BufferedImage) {
        fuehreAus(auftrag, offeneFenster, onReload) { Fahrzeug.setzeBildAusSpeicher(uuid, feld, bild) }
    }
}
