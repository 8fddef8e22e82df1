/*
 * Handles a rotated image for one vehicle field by clearing the gross preview state and handing
 * uuid, field and image to onGedreht.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle
import java.awt.image.BufferedImage
import java.io.File

internal class BildGedrehtHandler(
    private val onGedreht: (String, String, BufferedImage) -> Unit,
    private val fz: Vehicle,
    private val feld: String,
    private val gross: MutableState<Triple<String, File, String>?>
) : (BufferedImage) -> Unit {
    override fun invoke(bild: BufferedImage) {
        // Cleared first, so gross is already null when onGedreht runs.
        gross.value= null
        onGedreht(fz.uuid, feld, bild)
    }
}
