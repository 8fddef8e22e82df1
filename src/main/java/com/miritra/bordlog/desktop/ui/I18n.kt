package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.miritra.bordlog.desktop.data.Settings
import java.util.Locale

/**
 * Winziges Übersetzungssystem (Compose-State → UI rekomponiert beim Sprachwechsel).
 * Sprachen: 14 wählbare Sprachen (ISO). Start = gespeicherte Wahl oder Systemsprache,
 * sofern unterstützt, sonst Englisch. Fehlende Keys fallen auf Deutsch zurück.
 *
 * Hinzufügen einer neuen Sprache: Tabelle in tables[...] mit denselben Keys wie
 * 'de'. Fehlende Keys fallen auf Deutsch zurück.
 */
object I18n {
    /** Alle wählbaren Sprachen (ISO 639-1). */
    val locales = listOf("de", "en", "bg", "cs", "es", "fr", "hu", "it", "nl", "pl", "pt", "ro", "sl", "uk")
    val localeNames = mapOf("de" to "Deutsch", "en" to "English",
        "bg" to "Български", "cs" to "Čeština", "es" to "Español", "fr" to "Français",
        "hu" to "Magyar", "it" to "Italiano", "nl" to "Nederlands", "pl" to "Polski",
        "pt" to "Português", "ro" to "Română", "sl" to "Slovenščina", "uk" to "Українська")

    /**
     * A non-blank saved setting wins; otherwise the system language is used only if it is listed
     * in locales, else English. Compose state makes readers recompose on change.
     */
    var lang: String by mutableStateOf(
        Settings.language.ifBlank { Locale.getDefault().language.takeIf { it in locales } ?: "en" })
        /**
         * Writes go only through switch_, which also persists them.
         */
        private set

    private val tables: Map<String, Map<String, String>> = mapOf(
        "de" to tabelleDe(),
        "en" to tabelleEn(),
        "bg" to tabelleBg(),
        "cs" to tabelleCs(),
        "es" to tabelleEs(),
        "fr" to tabelleFr(),
        "hu" to tabelleHu(),
        "it" to tabelleIt(),
        "nl" to tabelleNl(),
        "pl" to tabellePl(),
        "pt" to tabellePt(),
        "ro" to tabelleRo(),
        "sl" to tabelleSl(),
        "uk" to tabelleUk())

    /**
     * Unknown codes are ignored, so lang and the saved setting stay in step.
     */
    fun switch_(code: String) { if (code in locales) { lang = code; Settings.language = code } }

    /**
     * Lookup order is the current language's table, then German, then the key itself, so a missing
     * entry shows a key rather than failing.
     */
    fun t(key: String): String =
        tables[lang]?.get(key) ?: tables.getValue("de")[key] ?: key

    /** Übersetzung mit String.format-Platzhaltern (%s/%d). Schützt gegen fehlende/falsche
     *  Platzhalter in Übersetzungen – Sprache bricht nie zusammen. */
    fun f(key: String, vararg args: Any?): String =
        runCatching { t(key).format(*args) }.getOrElse { t(key) }
}
