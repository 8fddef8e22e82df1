package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.ui.Gate
import java.io.File
import org.json.JSONArray

/**
 * Markierung von Verbrauchswerten als Fehlberechnung. Das Markieren schreibt die geteilte
 * Verbrauchsflagge, damit die Markierung fuer das ganze Team gilt.
 *
 * Die frueheren lokalen Ausnahmen (fehlberechnungen.json) werden einmalig in die geteilte
 * Verbrauchsflagge ueberfuehrt und anschliessend entwertet. Gesetzt werden nur Markierungen,
 * die noch nicht in der Flaggentabelle stehen. Nur nach erfolgreichem Schreiben wird die alte
 * Datei entwertet; bei einem Fehler bleibt sie unberuehrt.
 */
object Fehlberechnung {

    /**
     * Markiert einen Verbrauchswert als Fehlberechnung oder hebt die Markierung auf und laedt
     * danach hoch. Liefert null bei Erfolg, sonst den Fehler.
     */
    fun setze(fleet: Fleet, refuelingUuid: String, aktiv: Boolean): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        val fremd = fleet.consumptionFlags.filter { it.refuelingUuid == refuelingUuid }.maxByOrNull { it.updatedAt }
        val eigen = PcSync.eigeneFlaggeMitStempel(refuelingUuid)
        val bisher = when {
            eigen == null -> fremd?.active
            fremd == null -> eigen.second
            // On equal timestamps the own flag wins over the received one.
            eigen.first >= fremd.updatedAt -> eigen.second
            else -> fremd.active
        }
        // A missing flag counts as inactive, so clearing an unflagged value returns success
        // without writing or uploading.
        if ((bisher == true) == aktiv) return null // schon so - kein leerer Stempel-Upload
        // Stand = der Stempel der neuesten empfangenen Flagge, nicht die lokale Uhr.
        val stand = fremd?.updatedAt ?: 0L
        return try {
            PcSync.stapel {
                PcSync.setzeVerbrauchsflagge(refuelingUuid, aktiv, stand)
                // Schreibaktionen werden immer im Audit protokolliert.
                PcSync.audit(refuelingUuid, "UPDATE", if (aktiv) "Verbrauchswert als Fehlberechnung markiert (PC)" else "Fehlberechnungs-Markierung aufgehoben (PC)",
                    tabelle = "Refueling")
            }
            // The flag is already written at this point, so a failed upload gets its own error
            // instead of the save error.
            runCatching { PcSync.hochladen() }.exceptionOrNull()?.let { return Kader.Fehler("sync.upload_fail") }
            null
        } catch (e: Throwable) {
            ErrorLog.log("Flagge", e)
            Kader.Fehler("ref.speichern_fehl")
        }
    }

    /**
     * Serializes migrations so that two concurrent calls cannot set the same flags twice.
     */
    private val migLock = Any()

    /** Alte lokale Ausnahmedatei. */
    private fun alteDatei(): java.io.File = Ablage.datei("fehlberechnungen.json")

    /** Unlesbare alte Datei nur ein Mal melden. */
    @Volatile private var unlesbarGemeldet = false

    /**
     * Einmal-Ueberfuehrung: liest `fehlberechnungen.json`, setzt fuer jede darin stehende Uuid
     * eines vorhandenen Refuelings ohne bestehende Verbrauchsflagge die Flagge, entwertet danach
     * die abgedeckten Eintraege der Datei und laedt hoch, wenn etwas gesetzt wurde. Liefert die
     * neu gesetzten Uuids; bei einem Fehler eine leere Menge und die Datei bleibt unberuehrt.
     */
    fun migriere(fleet: Fleet): Set<String> = synchronized(migLock) {
        if (!Settings.darfSchreiben) return emptySet()
        val f = alteDatei(); if (!f.exists()) return emptySet()
        // Unlesbare Datei: einmal melden und beiseitelegen.
        val alle: Set<String> = runCatching {
            val arr = org.json.JSONArray(f.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotBlank) }.toSet()
        }.getOrElse { _ ->
            if (!unlesbarGemeldet) { unlesbarGemeldet = true
                ErrorLog.log("Flagge", "fehlberechnungen.json unlesbar - beiseitegelegt") }
            // The timestamp keeps earlier set-aside files from being overwritten. If the rename
            // fails, the file stays and later calls retry without logging again.
            runCatching { f.renameTo(java.io.File(f.parentFile, "fehlberechnungen-${System.currentTimeMillis()}.kaputt")) }
            return emptySet()
        }
        // Solange Pakete unlesbar sind, ist der Flaggenbestand unvollstaendig - dann nichts ueberfuehren.
        if (fleet.unlesbarePakete.isNotEmpty()) return emptySet()
        val bestand = fleet.refuelings.mapTo(HashSet()) { it.uuid }
        // Bereits vorhandene Flaggen (fremde und eigene) werden nie ueberschrieben.
        val schonDa = fleet.consumptionFlags.mapTo(HashSet()) { it.refuelingUuid } +
            runCatching { PcSync.eigeneFlaggen().keys }.getOrDefault(emptySet())
        // Example: file {a,b,c}, refuelings {a,b}, existing flags {b}: only a is set, b is dropped
        // without setting, and c stays in the file.
        val umzulegen = alle.filter { it in bestand && it !in schonDa }
        // Aus der Datei entfernt wird nur, was zu einem vorhandenen Refueling gehoert.
        val abgedeckt = alle.filterTo(HashSet()) { it in bestand }
        runCatching {
            umzulegen.forEach { uuid ->
                val stand = fleet.consumptionFlags.firstOrNull { it.refuelingUuid == uuid }?.updatedAt ?: 0L
                PcSync.setzeVerbrauchsflagge(uuid, true, stand)
            }
        }.getOrElse { e ->
            ErrorLog.log("Flagge", e); return emptySet()
        }
        // If no entry matches an existing refueling, the file is left as it is.
        if (abgedeckt.isNotEmpty()) {
            entwerte(f, alle - abgedeckt)
            // Upload errors are ignored here; the flags are already set.
            if (umzulegen.isNotEmpty()) runCatching { PcSync.hochladen() }
        }
        return umzulegen.toSet()
    }

    /** Entwertet die migrierte Datei: rest leer → .migriert umbenennen, sonst neu schreiben. */
    private fun entwerte(f: java.io.File, rest: Set<String>) {
        runCatching {
            when {
                rest.isNotEmpty() -> f.writeText(org.json.JSONArray(rest.sorted()).toString(), Charsets.UTF_8)
                else -> {
                    val ziel = java.io.File(f.parentFile, "fehlberechnungen-${System.currentTimeMillis()}.migriert")
                    // Rename, else delete, else overwrite with an empty array, so a later run
                    // finds nothing to migrate.
                    if (!f.renameTo(ziel) && !f.delete()) f.writeText("[]", Charsets.UTF_8)
                }
            }
        }
    }

}
