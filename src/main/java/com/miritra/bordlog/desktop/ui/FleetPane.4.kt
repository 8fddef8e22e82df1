package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Vehicle
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Oeffnet einen Waehl-Dialog fuer die Bild-/PDF-Quelle. null bei Abbruch. */
private fun waehleBild(): File? {
    val dialog = FileDialog(null as Frame?, "", FileDialog.LOAD)
    // Some platforms ignore this filter, so other file types can still be returned.
    dialog.setFilenameFilter { _, name ->
        listOf(".jpg", ".jpeg", ".png", ".pdf").any { name.lowercase().endsWith(it) }
    }
    // This blocks until the modal dialog closes. The file is null if the dialog was cancelled.
    dialog.isVisible = true
    val dateiname = dialog.file ?: return null
    return File(dialog.directory, dateiname)
}

/** Oeffnet einen Speichern-Dialog und kopiert [quelle] atomar an den gewaehlten Ort.
 *  @return false bei Fehler, true bei Erfolg oder Abbruch. */
private fun speichereKopie(quelle: File): Boolean {
    val dialog = FileDialog(null as Frame?, "", FileDialog.SAVE)
    // Suggests the source file's name as the default.
    dialog.file = quelle.name
    dialog.isVisible = true
    val name = dialog.file ?: return true // Abbruch kein Fehler
    val ziel = File(dialog.directory, name)
    // Atomar kopieren (.teil -> Move), damit keine halbgeschriebene Datei zurueckbleibt.
    val teil = File(ziel.parentFile, ziel.name + ".teil")
    return runCatching {
        // overwrite = true so a .teil file left by an earlier failed copy does not make this copy
        // fail.
        quelle.copyTo(teil, overwrite = true)
        Files.move(teil.toPath(), ziel.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }.onFailure {
        ErrorLog.log("Medien", it)
        // Cleanup errors are swallowed, so the result stays false from the original failure.
        runCatching { teil.delete() }
    }.isSuccess
}

/** Sortiert die Fahrzeugliste nach dem gewaehlten Kriterium; sonst nach Kennzeichen. */
private fun sortiere(liste: List<Vehicle>, sortierung: String): List<Vehicle> = when (sortierung) {
    "km_auf" -> liste.sortedBy { it.currentMileage }
    "km_ab" -> liste.sortedByDescending { it.currentMileage }
    "name" -> liste.sortedBy { it.name.lowercase() }
    else -> liste.sortedBy { it.numberplate.lowercase() }
}


/** Bereifungsart -> Ressourcen-Schluessel. */
fun artSchluessel(kind: String): String = when (kind) {
    "WINTER" -> "tyres_winter"
    "ALL_SEASON" -> "tyres_allseason"
    else -> "tyres_summer"
}
