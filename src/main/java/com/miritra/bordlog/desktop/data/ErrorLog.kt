package com.miritra.bordlog.desktop.data

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ein einfaches Fehlerprotokoll in einer Datei, gekürzt auf höchstens [MAX_BYTES].
 */
object ErrorLog {

    /**
     * This is 262144 bytes. Trimming keeps the newest 131072 bytes plus a short notice, so the
     * file does not need trimming again right away.
     */
    private const val MAX_BYTES = 256 * 1024L
    private const val MAX_TRACE_LINES = 40
    private val lock = Any()
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)

    fun file(): File = File(Ablage.ordner("logs"), "bordlog-fehler.log")

    /** Eintrag zu einer Ausnahme, samt gekürztem Stacktrace. */
    fun log(tag: String, t: Throwable) = write(tag, t.message ?: t.javaClass.simpleName, t)

    /** Kurze Meldung ohne dazugehörige Ausnahme. */
    fun log(tag: String, message: String) = write(tag, message, null)

    private fun write(tag: String, message: String, t: Throwable?) {
        // Ein Fehler beim Protokollieren darf nie nach außen dringen.
        runCatching {
            // Append and trim run under one lock, so a trim in one thread cannot overwrite an
            // entry being added by another.
            synchronized(lock) {
                val f = file()
                val head = "=== ${stamp.format(Date())} | v1.01.007 (Windows) | " +
                    "${osLine()} | ${runCatching { Settings.pcKennung }.getOrDefault("?")} ==="
                val trace = if (t != null) "\n" + traceOf(t) else ""
                f.appendText("$head\n[$tag] $message$trace\n\n")
                trim(f)
            }
        }
    }

    /** Betriebssystem-Zeile für den Kopf jedes Eintrags. */
    fun osLine(): String =
        "${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
            "(${System.getProperty("os.arch")})"

    /** Name und Version der Java-Laufzeit. */
    fun javaLine(): String =
        "${System.getProperty("java.vm.name")} ${System.getProperty("java.version")}"

    /**
     * Kompakte Übersicht des Betriebszustands, ohne Geheimwerte.
     */
    fun diagnostics(): String {
        // Schlägt eine Abfrage fehl, kommt statt der Übersicht ein kurzer Ersatztext.
        return runCatching {
        buildString {
            appendLine("----- DIAGNOSE -----")
            line("Erstellt", synchronized(lock) { stamp.format(Date()) })
            line("App", "BordLog Administration 1.01.007 (Windows)")
            line("OS", osLine())
            line("Java", javaLine())
            line("Sprache", Settings.language.ifBlank { Locale.getDefault().toString() })
            appendLine("--- Betriebsart ---")
            line("Freigeschaltet", Settings.isUnlocked)
            line("Schreiben erlaubt", Settings.darfSchreiben)
            line("Konto laeuft bis", Settings.pcLicenseUntil.takeIf { it > 0 }
                ?.let { SimpleDateFormat("dd.MM.yyyy").format(Date(it)) } ?: "-")
            line("Bindung beendet (Register)",
                if (Settings.pcRevoked) "ja (${Settings.pcRevokedCode})" else "nein")
            line("Edition", Settings.pcEdition.ifBlank { "-" })
            line("Sitz gesetzt", Settings.pcSeat.isNotBlank())
            line("PC-Kennung", Settings.pcKennung)
            line("Lease bis", Settings.pcLease.takeIf { it > 0 }?.let { synchronized(lock) { stamp.format(Date(it)) } } ?: "-")
            line("WebDAV eingerichtet", Settings.isConfigured)
            line("Basisordner gesetzt", Settings.base.isNotBlank())
            line("Passwort gemerkt", Settings.rememberPassword)
            line("Einladung hinterlegt", Settings.inviteSeatId.isNotBlank())
            line("Fehler protokolliert", this@ErrorLog.count())
            appendLine("--------------------")
        }
        }.getOrElse { "----- DIAGNOSE nicht verfuegbar -----\n" }
    }

    /** Eine Zeile „Schlüssel: Wert“ der Diagnose. */
    private fun StringBuilder.line(k: String, v: Any) { append(k).append(": ").append(v).append('\n') }

    /** Schreibt Diagnose und Protokoll in [target]; `false`, wenn das misslingt. */
    fun saveReport(target: File): Boolean = runCatching {
        val log = file()
        val logText = if (log.exists()) log.readText() else ""
        target.writeText(diagnostics() + "\n" + logText, Charsets.UTF_8)
        true
    }.getOrDefault(false)

    /** Stacktrace, auf [MAX_TRACE_LINES] Zeilen gekürzt. */
    private fun traceOf(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        // The first line holds the exception and its message, so at most 39 frames follow.
        return sw.toString().lineSequence().take(MAX_TRACE_LINES).joinToString("\n")
    }

    /** Kürzt die Datei auf ihre zweite Hälfte, beginnend mit dem ersten vollständigen Eintrag. */
    private fun trim(f: File) {
        if (f.length() <= MAX_BYTES) return
        // Keeps only the last 128 KiB of bytes. A multi-byte UTF-8 character split at the start
        // decodes as a replacement character, but that text sits before the first header and is
        // dropped on the next line.
        val tail = f.readBytes().takeLast((MAX_BYTES / 2).toInt()).toByteArray().toString(Charsets.UTF_8)
        // Cuts to the first header so the kept text starts with a whole entry. With no header in
        // the tail, the whole tail is kept.
        val cut = tail.indexOf("=== ").let { if (it >= 0) it else 0 }
        f.writeText("… (ältere Einträge gekürzt)\n\n" + tail.substring(cut))
    }

    /** Anzahl protokollierter Einträge. */
    fun count(): Int {
        val f = file(); if (!f.exists()) return 0
        // Each header starts with a timestamp digit right after "=== ". The leading empty piece
        // and the trim notice start otherwise and are not counted.
        return runCatching { f.readText().split("=== ").count { it.isNotBlank() && it.first().isDigit() } }.getOrDefault(0)
    }

    /** Zeitpunkt der letzten Änderung am Protokoll, sofern es Inhalt hat. */
    fun lastTs(): Long? = file().takeIf { it.exists() && it.length() > 0 }?.lastModified()

    /**
     * Das Ende der Datei mit höchstens [maxChars] Zeichen; ist vorn gekürzt, steht dort „…“.
     */
    fun tail(maxChars: Int = 4000): String {
        val f = file(); if (!f.exists()) return ""
        val t = runCatching { f.readText() }.getOrDefault("")
        // The newest text is kept. The result can be two characters longer than maxChars.
        return if (t.length <= maxChars) t else "…\n" + t.takeLast(maxChars)
    }

    /** Löscht das Protokoll. */
    fun clear() = synchronized(lock) {
        runCatching { file().delete() }
        Unit
    }

    /** Protokolliert unbehandelte Ausnahmen und reicht sie an den bisherigen Handler weiter. */
    fun installCrashHandler() {
        // The current handler is taken before it is replaced, so crashes are still passed on to
        // it.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { log("Absturz", e) }
            prev?.uncaughtException(thread, e)
        }
    }
}
