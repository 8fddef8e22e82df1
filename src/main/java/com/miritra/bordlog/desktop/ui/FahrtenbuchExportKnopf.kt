package com.miritra.bordlog.desktop.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.miritra.bordlog.desktop.data.Aufgaben
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Export
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Pdf
import com.miritra.bordlog.desktop.data.Vehicle
import java.io.File
import java.util.Date
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Knopf „Exportieren“: speichert das Fahrtenbuch von [vehicle] (Jahr [jahr], null = alles) als PDF
 * oder CSV. Ohne GoBD-Modus erst ein Warnhinweis. [onErgebnis] bekommt (Text, istFehler).
 */
@Composable
fun FahrtenbuchExportKnopf(
    fleet: Fleet,
    vehicle: Vehicle,
    jahr: Int?,
    enabled: Boolean = true,
    onErgebnis: (Pair<String, Boolean>) -> Unit,
) {
    var warnung by remember { mutableStateOf(false) }
    fun speichern() {
        val ziel = waehleExportZiel(vehicle, jahr) ?: return
        Aufgaben.bereich.launch {
            val ergebnis = exportiere(fleet, vehicle, jahr, ziel)
            withContext(Dispatchers.Main) { onErgebnis(ergebnis) }
        }
    }
    OutlinedButton(
        onClick = { if (vehicle.isGobd) speichern() else warnung = true },
        enabled = enabled,
    ) { Text(I18n.t("logbook_export")) }
    if (warnung) {
        AlertDialog(
            onDismissRequest = { warnung = false },
            title = { Text(I18n.t("logbook_no_gobd_title")) },
            text = { Text(I18n.t("logbook_export_no_gobd_text")) },
            confirmButton = {
                TextButton(onClick = { warnung = false; speichern() }) { Text(I18n.t("logbook_export_anyway")) }
            },
            dismissButton = { TextButton(onClick = { warnung = false }) { Text(I18n.t("common_cancel")) } },
        )
    }
}

/** Speichern-Dialog mit PDF- und CSV-Filter; null bei Abbruch. Ohne Endung zählt der gewählte Filter. */
private fun waehleExportZiel(vehicle: Vehicle, jahr: Int?): File? {
    val pdf = FileNameExtensionFilter("PDF", "pdf")
    val csv = FileNameExtensionFilter("CSV", "csv")
    val chooser = JFileChooser().apply {
        addChoosableFileFilter(pdf)
        addChoosableFileFilter(csv)
        fileFilter = pdf
        selectedFile = File(Pdf.dateiname(vehicle, jahr?.toString()))
        // Der vorgeschlagene Name folgt dem gewählten Format.
        addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY) {
            selectedFile = File(
                if (fileFilter == csv) Export.dateiname(vehicle, jahr?.toString())
                else Pdf.dateiname(vehicle, jahr?.toString())
            )
        }
    }
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
    val f = chooser.selectedFile ?: return null
    val name = f.name.lowercase()
    return when {
        name.endsWith(".csv") || name.endsWith(".pdf") -> f
        chooser.fileFilter == csv -> File(f.path + ".csv")
        else -> File(f.path + ".pdf")
    }
}

/** Schreibt den Export nach [ziel] (`.csv` → CSV, sonst PDF); Ergebnis als (Meldung, istFehler). */
internal fun exportiere(fleet: Fleet, vehicle: Vehicle, jahr: Int?, ziel: File): Pair<String, Boolean> =
    runCatching {
        if (ziel.name.lowercase().endsWith(".csv")) {
            ziel.writeText(Export.buildCsv(fleet, vehicle, jahr), Charsets.UTF_8)
        } else {
            Pdf.schreibe(fleet, vehicle, jahr, Date(), ziel)
        }
        I18n.f("exp.gespeichert", ziel.path) to false
    }.getOrElse { e ->
        ErrorLog.log("Export", e)
        I18n.t("exp.fehlgeschlagen") to true
    }
