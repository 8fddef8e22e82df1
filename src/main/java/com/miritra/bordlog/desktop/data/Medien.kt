package com.miritra.bordlog.desktop.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Lokaler Cache für Fahrzeugbilder, Fahrzeugscheine und Tankbelege vom
 * WebDAV-Server, abgelegt im Ablage-Ordner „media". Was schon im Cache liegt,
 * wird nicht erneut geladen.
 */
object Medien {

    // Unterordner für Fahrzeugbilder und Fahrzeugscheine auf dem Server.
    private const val BILD_ORDNER  = "Fahrzeugbilder"
    private const val SCHEIN_ORDNER = "Fahrzeugscheine"

    private fun cacheDir() = Ablage.ordner("media")

    /**
     * Liefert eine lokale Kopie von [remotePath] — aus dem Cache oder frisch vom
     * Server. Der Cache-Dateiname ist nur der letzte Pfadteil der Quelle.
     * Probiert werden der gespeicherte Pfad und danach die [ausweichPfade].
     * @return lokale Datei oder null — Fehlschlag und leere Antwort ergeben
     *   beide null.
     */
    fun hole(remotePath: String?, receiptsFolder: String): File? {
        if (remotePath.isNullOrBlank()) return null
        // Only the last path segment names the cache file, so two remote paths with the same file
        // name share one cache entry.
        val ablage = File(cacheDir(), remotePath.substringAfterLast('/'))
        // A zero-length cache file counts as missing and is fetched again.
        if (ablage.exists() && ablage.length() > 0) return ablage

        val davPfad = remotePath.trim('/')
        val src = WebDavSource(Settings.url, Settings.user, PcSync.sessionPassword)
        // The stored path is tried first; distinct() drops a fallback equal to it.
        for (ziel in (listOf(davPfad) + ausweichPfade(remotePath, receiptsFolder)).distinct()) {
            // Any exception from getBytes counts as a miss and the next candidate is tried.
            val bytes = runCatching { src.getBytes(ziel) }.getOrNull()
            if (bytes != null && bytes.isNotEmpty()) {
                // Write to a ".teil" file first and then move it, so an interrupted write never
                // leaves a truncated file under the cache name.
                val teil = File(ablage.parentFile, "${ablage.name}.teil")
                val gespeichert = runCatching {
                    teil.writeBytes(bytes)
                    Files.move(
                        teil.toPath(), ablage.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }.isSuccess
                if (!gespeichert) runCatching { teil.delete() }
                // The first non-empty download ends the search; if saving it fails, the remaining
                // candidates are not tried.
                return if (gespeichert) ablage else null
            }
        }
        return null
    }

    /**
     * Lädt [datei] als Fahrzeugschein ([schein]) oder Fahrzeugbild hoch, unter
     *   `<Basisordner>/<Fahrzeugscheine|Fahrzeugbilder>/<doc|veh>_pc_<ts>.<endung>`,
     * und legt eine Kopie im lokalen Cache ab.
     * @return der WebDAV-Zielpfad. Fehler beim Hochladen werden weitergeworfen.
     */
    fun ladeHoch(datei: File, schein: Boolean): String {
        val endung = datei.extension.lowercase().ifBlank { "jpg" }
        // Example: base "sync", schein false, file "a.PNG" gives
        // "sync/Fahrzeugbilder/veh_pc_<ms>.png".
        val dateiname = "${if (schein) "doc" else "veh"}_" +
            "pc_${System.currentTimeMillis()}.$endung"
        val ordner = if (schein) SCHEIN_ORDNER else BILD_ORDNER
        val base = Settings.base.trim('/')
        val zielPfad = if (base.isBlank()) "$ordner/$dateiname" else "$base/$ordner/$dateiname"
        // Every other extension, including "jpeg", is sent as image/jpeg.
        val mime = when (endung) {
            "png" -> "image/png"
            "pdf" -> "application/pdf"
            else  -> "image/jpeg"
        }
        // Upload comes first: if it throws, nothing is cached.
        WebDavSource(Settings.url, Settings.user, PcSync.sessionPassword)
            .putMedia(zielPfad, datei.readBytes(), mime)
        // Gleich in den lokalen Cache legen: das eigene Foto ist sofort da,
        // ohne Neuabruf. Fehler hier werden ignoriert.
        runCatching {
            // The cache name equals the uploaded file name, so hole() on zielPfad finds this copy.
            val ablage = File(cacheDir(), dateiname)
            val teil = File(ablage.parentFile, "${ablage.name}.teil")
            datei.copyTo(teil, overwrite = true)
            Files.move(teil.toPath(), ablage.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }.onFailure {
            runCatching {
                File(cacheDir(), dateiname).let { File(it.parentFile, it.name + ".teil") }.delete()
            }
        }
        return zielPfad
    }

    /**
     * Holt einen Tankbeleg vom Server in den Cache. Probiert werden der
     * gespeicherte Pfad, der Dateiname im Belegordner [receiptsFolder] und
     * `<Basisordner>/Tankbelege/<Dateiname>`.
     * @return lokale Datei oder null, wenn nichts geladen werden konnte.
     */
    fun holeBeleg(remotePath: String?, receiptsFolder: String): File? {
        if (remotePath.isNullOrBlank()) return null
        val ablage = File(cacheDir(), remotePath.substringAfterLast('/'))
        if (ablage.exists() && ablage.length() > 0) return ablage

        val base = Settings.base.trim('/')
        val quelleOrt = receiptsFolder.trim('/')
        val quellName = remotePath.substringAfterLast('/')
        // Example: "x/r.jpg", receiptsFolder "/Belege/", empty base gives "x/r.jpg",
        // "Belege/r.jpg", "Tankbelege/r.jpg".
        val kandidaten = listOf(
            remotePath.trim('/'),
            if (quelleOrt.isBlank()) "" else "$quelleOrt/$quellName",
            if (base.isBlank()) "Tankbelege/$quellName" else "$base/Tankbelege/$quellName",
        ).filter { it.isNotBlank() }.distinct()

        val src = WebDavSource(Settings.url, Settings.user, PcSync.sessionPassword)
        for (ziel in kandidaten) {
            val bytes = runCatching { src.getBytes(ziel) }.getOrNull()
            if (bytes != null && bytes.isNotEmpty()) {
                val teil = File(ablage.parentFile, "${ablage.name}.teil")
                val gespeichert = runCatching {
                    teil.writeBytes(bytes)
                    Files.move(
                        teil.toPath(), ablage.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }.isSuccess
                if (!gespeichert) runCatching { teil.delete() }
                return if (gespeichert) ablage else null
            }
        }
        return null
    }

    /** Cache-Statistik: Anzahl der Dateien und ihre Gesamtgröße in Bytes. */
    fun stand(): Pair<Int, Long> {
        // listFiles() is null when the folder is unreadable, giving (0, 0).
        val dateien = cacheDir().listFiles()?.filter { it.isFile } ?: emptyList()
        return dateien.size to dateien.sumOf { it.length() }
    }

    /** Leert den Cache und liefert die Anzahl gelöschter Dateien. */
    fun leeren(): Int {
        var n = 0
        (cacheDir().listFiles()?.filter { it.isFile } ?: emptyList()).forEach {
            // Failed deletions are not counted; subfolders are skipped.
            if (runCatching { it.delete() }.getOrDefault(false)) n++
        }
        return n
    }

    /**
     * Weitere Abrufpfade für ein Fahrzeugbild oder einen Fahrzeugschein: der
     * Medien-Unterordner unter dem Sync-Basisordner, neben dem Belegordner und
     * unter dem Belegordner. Der gespeicherte Pfad selbst ist nicht enthalten.
     * Liegt [storedPath] in keinem der beiden Medien-Unterordner, ist die Liste leer.
     */
    private fun ausweichPfade(storedPath: String, receiptsFolder: String): List<String> {
        // Both slashes must be present, so a path starting with "Fahrzeugbilder/" yields no
        // fallbacks.
        val ordner = when {
            "/$BILD_ORDNER/" in storedPath  -> BILD_ORDNER
            "/$SCHEIN_ORDNER/" in storedPath -> SCHEIN_ORDNER
            else -> return emptyList()
        }
        val dateiname = storedPath.substringAfterLast('/')
        val base = Settings.base.trim('/')
        val belege = receiptsFolder.trim('/')
        // Übergeordneter Ordner des Belegordners (leer, wenn es keinen gibt).
        val alterElter = belege.lastIndexOf('/').let { if (it <= 0) "" else belege.substring(0, it) }

        fun ausweichPfad(ordner: String, dateiname: String, elter: String): String =
            if (elter.isBlank()) "$ordner/$dateiname" else "$elter/$ordner/$dateiname"

        return listOf(
            ausweichPfad(ordner, dateiname, base),
            if (belege.isBlank()) "" else ausweichPfad(ordner, dateiname, alterElter),
            if (belege.isBlank()) "" else ausweichPfad(ordner, dateiname, belege),
        ).filter { it.isNotBlank() }
            .filter { it != storedPath.trim('/') }
            .distinct()
    }
}
