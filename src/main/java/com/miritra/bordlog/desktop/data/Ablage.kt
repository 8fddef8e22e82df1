package com.miritra.bordlog.desktop.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.io.OnErrorAction

/**
 * Ordner für die Dateien dieses Geräts: %LOCALAPPDATA%\BordLog\ (ohne LOCALAPPDATA unter dem
 * Home-Verzeichnis).
 *
 * Früher hieß der Ordner "BordLog Administration"; [Ablage.hole] kopiert daraus beim ersten Zugriff
 * auf [basis] fehlende Dateien in den neuen Ordner, ohne Vorhandenes zu überschreiben.
 */
object Ablage {
    private const val ALT = "BordLog Administration"
    private const val NEU = "BordLog"

    /** Unterordner, die aus dem alten Ordner übernommen werden. */
    private val DATEN = listOf("state", "media", "logs")

    internal fun wurzel(): File = File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"))

    val basis: File by lazy {
        val neu = File(wurzel(), NEU).apply { mkdirs() }
        // Migration failures are ignored, so the new folder is returned regardless.
        runCatching { hole(File(wurzel(), ALT), neu) }
        neu
    }

    /** Übernimmt die Daten aus [alt] nach [neu] und schreibt einen Bericht nach umzug.txt. */
    internal fun hole(alt: File, neu: File) {
        // Returns when the old folder is absent or resolves to the new one.
        if (!alt.isDirectory || alt.canonicalFile == neu.canonicalFile) return
        val bericht = StringBuilder()
        for (name in DATEN) {
            val quelle = File(alt, name)
            if (!quelle.isDirectory) continue
            val ziel = File(neu, name)
            val vorher = zaehle(ziel)
            // overwrite = false keeps existing files; conflicts and copy errors skip that file
            // instead of aborting.
            quelle.copyRecursively(ziel, overwrite = false) { _, _ -> OnErrorAction.SKIP }
            // Only newly copied files count: 3 before and 5 after reports 2.
            val dazu = zaehle(ziel) - vorher
            if (dazu > 0) bericht.append("$name: $dazu Datei(en) uebernommen\n")
        }
        // Top-level files named fehlberechnungen* are copied only when missing in the new folder;
        // other loose files stay behind.
        alt.listFiles()?.forEach { f ->
            if (f.isFile && f.name.startsWith("fehlberechnungen")) {
                val ziel = File(neu, f.name)
                if (!ziel.exists()) {
                    if (runCatching { f.copyTo(ziel) }.isSuccess) bericht.append("${f.name} uebernommen\n")
                }
            }
        }
        // umzug.txt is appended only when something was copied.
        if (bericht.isNotEmpty()) {
            runCatching {
                File(neu, "umzug.txt").appendText(
                    "=== ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())} ===\naus: ${alt.absolutePath}\n$bericht\n"
                )
            }
        }
    }

    /** Anzahl der Dateien unter [d], 0 wenn [d] kein Ordner ist. */
    private fun zaehle(d: File): Int =
        if (!d.isDirectory) 0 else d.walkTopDown().count { it.isFile }

    fun ordner(name: String): File = File(basis, name).apply { mkdirs() }
    fun datei(name: String): File = File(basis, name)
}
