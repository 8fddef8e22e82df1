/*
 * Builds the CSV logbook export for one vehicle as a single string, plus a matching file name.
 * `sammle` gathers the data: booked trips in the optional calendar year, synthetic GAP trips for
 * gap records that have no trip object, the audit entries of each trip, and the vehicle's GOBD_OFF
 * entry. `buildCsv` calls `sammle` and writes a BOM, `#` preamble lines and the column header. It
 * then writes one numbered row per trip, each followed by its change rows, and ends with the
 * GOBD_OFF row. Every data row passes through `row`, which checks the cell count against the
 * column list and escapes each cell with `esc`.
 */
package com.miritra.bordlog.desktop.data

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * CSV-Fahrtenbuch-Export (Desktop). Eine Zeile pro Fahrt, Änderungszeilen
 * darunter, damit Originalwert und Änderung sichtbar bleiben.
 *
 *   • UTF-8 mit BOM (Excel-tauglich), ";" als Trenner, CRLF
 *   • Bei abgeschaltetem GoBD-Modus: Warnkopf, Dateiname mit Präfix
 *     „NICHT-GoBD_" und eine eigene Zeile für den GOBD_OFF-Audit-Eintrag.
 *   • Änderungszeilen zählen erst ab der Übernahme ins Fahrtenbuch.
 *
 * Nicht aufgezeichnete Abschnitte sind `Trip`-Objekte mit `source = GAP` und
 * werden über `Kette.sortiert` mit den Fahrten verflochten — sie erscheinen als
 * eigene Zeilen mit der Art „AUFZEICHNUNGSLUECKE" und führen eine Nummer.
 */
object Export {

    /**
     * The four formatters are shared by every call, use the German locale and format in the JVM's
     * default time zone; `df` and `tf` fill the date and time cells, `dtf` the full timestamps.
     */
    private val df = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
    private val tf = SimpleDateFormat("HH:mm", Locale.GERMANY)
    private val dtf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY)
    private val fileStamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.GERMANY)

    /**
     * Null becomes an empty cell. Quotes are doubled first, and the cell is wrapped in quotes only
     * if the result contains `;`, `"` or a newline. Example: `a"b` becomes `a""b`, which contains
     * a quote, so the output is `"a""b"`. `abc` stays as it is.
     */
    private fun esc(v: Any?): String {
        val s = v?.toString() ?: ""
        val q = s.replace("\"", "\"\"")
        return if (q.contains(';') || q.contains('"') || q.contains('\n')) "\"$q\"" else q
    }

    /**
     * Eine Zeile in einem Befehl: Null-Wert → leere Zelle. Weicht die Zellenzahl
     * von der Spaltenzahl ab, wird eine IllegalArgumentException geworfen.
     */
    private fun row(cols: List<String>, sb: StringBuilder, vararg cells: Any?) {
        // `cols` has 29 names, so each call must pass exactly 29 cells in column order. Adding a
        // column means adding a cell to all five `row` calls (gap, cancelled gap, trip, change and
        // GOBD_OFF rows), or the export throws.
        require(cells.size == cols.size) { "Spaltenzahl weicht ab" }
        sb.append(cells.joinToString(";") { esc(it) }).append("\r\n")
    }

    /** Dateiname des Exports; ohne GoBD-Modus mit Präfix „NICHT-GoBD_". */
    fun dateiname(vehicle: Vehicle, periodLabel: String?): String {
        // The timestamp is taken from the current clock to the minute, so two exports of the same
        // vehicle and period in the same minute get the same name.
        val stamp = fileStamp.format(Date())
        // Every character outside ASCII letters and digits becomes `_`, umlauts included. Example:
        // `M-AB 123` becomes `M_AB_123`.
        val kennzeichen = vehicle.numberplate.replace(Regex("[^A-Za-z0-9]"), "_")
        // A null label adds no period segment at all. A label such as `2024` adds `_2024`.
        val zeitraum = periodLabel?.let { "_" + it.replace(Regex("[^A-Za-z0-9]"), "_") } ?: ""
        val praefix = if (vehicle.isGobd) "" else "NICHT-GoBD_"
        return "${praefix}Fahrtenbuch_${kennzeichen}${zeitraum}_$stamp.csv"
    }

    // ─── Sammlung ───

    private const val GAP_SOURCE = "GAP"

    /**
     * Zeitraum-Ansicht als Rohmaterial: die übernommenen Fahrten plus
     * synthetische [Trip]-Objekte mit `source = GAP` aus alten
     * [LogbookGap]-Einträgen ohne eigenes Trip-Objekt. Beide Quellen laufen
     * gemeinsam über `Kette.sortiert`, dazu die Änderungen je Fahrt und der
     * GOBD_OFF-Eintrag des Fahrzeugs.
     */
    data class Daten(
        val trips: List<Trip>,
        val changes: Map<String, List<AuditEintrag>>,
        val gobdOffLog: AuditEintrag?,
    )

    /**
     * Collects everything that `buildCsv` renders. The result holds the ordered trips, the audit
     * entries keyed by trip uuid, and the vehicle's GOBD_OFF entry, or null if it has none.
     */
    fun sammle(fleet: Fleet, vehicle: Vehicle, jahr: Int?): Daten {
        val zone = ZoneId.systemDefault()
        /**
         * For a year Y, the window runs from local midnight on 1 January Y (inclusive) to local
         * midnight on 1 January Y+1 (exclusive). With `jahr == null`, both bounds are null and
         * every timestamp counts as inside.
         */
        val von = jahr?.let {
            LocalDate.of(it, 1, 1).atStartOfDay(zone).toInstant().toEpochMilli()
        }
        val bis = jahr?.let {
            LocalDate.of(it + 1, 1, 1).atStartOfDay(zone).toInstant().toEpochMilli()
        }

        /**
         * Trips are tested by `startTs` and gaps by `fromTs`. A trip that starts on 31 December
         * and ends on 1 January therefore belongs to the earlier year.
         */
        fun inZeitraum(ts: Long): Boolean =
            von == null || bis == null || (ts >= von && ts < bis)

        /**
         * Only trips with `bookedAt` set are taken, so trips that were never booked are left out.
         * Cancelled trips are kept and later rendered as STORNIERT rows.
         */
        val echteTrips = fleet.trips.asSequence()
            .filter { it.vehicleUuid == vehicle.uuid && it.bookedAt != null }
            .filter { inZeitraum(it.startTs) }
            .toList()
        /**
         * The set covers every trip in the fleet, whatever its vehicle or booking state. A gap
         * whose uuid matches any trip is never turned into a synthetic one, which prevents the
         * same section from appearing twice.
         */
        val tripUuids = fleet.trips.asSequence().map { it.uuid }.toHashSet()
        // Alte Lückeneinträge ohne eigenes Trip-Objekt werden als synthetische
        // GAP-Fahrten ergänzt.
        val altLuecken = fleet.gaps.asSequence()
            .filter { it.vehicleUuid == vehicle.uuid && it.uuid !in tripUuids }
            .filter { inZeitraum(it.fromTs) }
            .map { g ->
                // Ohne Erfassungszeit (0) gilt der Beginn der Lücke.
                val erfasstAm = g.createdAt.takeIf { it > 0L } ?: g.fromTs
                // Argumente in der Reihenfolge des Trip-Konstruktors.
                Trip(
                    g.uuid, 0L, g.vehicleUuid, null, null, "", g.reason, null, null,
                    0.0, 0.0, 1.0,
                    g.mileageFrom, g.mileageTo,
                    g.fromTs, "", g.toTs, "",
                    GAP_SOURCE,
                    erfasstAm, 0L, null, null, null, erfasstAm,
                    false, null,
                )
            }
            .toList()

        /**
         * Real trips and synthetic gaps are ordered together here. The running row number in
         * `buildCsv` follows exactly this order.
         */
        val trips = Kette.sortiert(echteTrips + altLuecken)

        /**
         * Keeps UPDATE and CANCEL entries, plus BOOK entries only when their field is the
         * Beanstandung field. No vehicle or period filter is applied. Entries are read later only
         * by trip uuid, so those of other trips are simply never looked up.
         */
        val changes = fleet.audit
            .filter {
                it.entityType == "Trip" &&
                    (it.action == "UPDATE" || it.action == "CANCEL" ||
                        (it.action == "BOOK" && it.fieldPath == BEANSTANDUNG_FELD))
            }
            .groupBy { it.entityUuid }

        /**
         * Only the first matching entry in `fleet.audit` order is used; any further GOBD_OFF
         * entries for the vehicle are ignored.
         */
        val gobdOffLog = fleet.audit.firstOrNull {
            it.entityType == "Vehicle" && it.entityUuid == vehicle.uuid && it.action == "GOBD_OFF"
        }
        return Daten(trips, changes, gobdOffLog)
    }

    /** Fahrername: aktueller Fahrer → in der Fahrt gespeicherter Name → Name eines gelöschten Fahrers. */
    fun fahrerName(fleet: Fleet, t: Trip): String? =
        t.driverUuid?.let { fleet.driverByUuid[it]?.name }
            ?: t.driverName
            ?: t.driverUuid?.let { fleet.deletedDriverNames[it] }

    /**
     * Baut die CSV als String. [stand] ist der Zeitpunkt, der unter
     * „Exportiert am" ausgewiesen wird.
     */
    @Suppress("LongMethod")
    fun buildCsv(fleet: Fleet, vehicle: Vehicle, jahr: Int?, stand: Date = Date()): String {
        val periodLabel = jahr?.toString()
        val daten = sammle(fleet, vehicle, jahr)
        val trips = daten.trips
        val changes = daten.changes
        val gobdOffLog = daten.gobdOffLog
        val gobd = vehicle.isGobd

        // The position of each name fixes the cell order for every `row` call below. There are 29
        // names, and `row` enforces that count.
        val cols = listOf(
            "Nr", "Art", "Datum", "Start", "Ende", "Tacho Start (km)", "Tacho Ende (km)", "Strecke (km)",
            "Kategorie", "Fahrer", "Reisezweck", "Geschäftspartner", "Reiseroute", "Start-Adresse",
            "Ziel-Adresse", "Quelle", "Erfasst am", "Festgeschrieben am", "Änderungen",
            "Feld", "Alter Wert", "Neuer Wert", "Beleg-UUID", "GoBD-Modus",
            "Verbindungsabriss", "Grund", "GPS-Strecke (km)", "km-Faktor", "Übernommen am",
        )
        val sb = StringBuilder()
        // The BOM is written before anything else, so the warning lines come after it and are
        // still read as UTF-8.
        sb.append('\uFEFF') // BOM → Excel erkennt CSV-UTF-8

        // The warning lines are written only when GoBD mode is off. They come before the regular
        // header, so they are the first lines a reader sees.
        if (!gobd) {
            // If there is no GOBD_OFF entry, the date suffix is simply left out of the sentence.
            val am = gobdOffLog?.let { " (am ${dtf.format(Date(it.timestamp))})" } ?: ""
            sb.append("# ").append(esc("ACHTUNG: DIESES FAHRTENBUCH IST NICHT GoBD-KONFORM")).append("\r\n")
            sb.append("# ").append(esc("Der GoBD-Modus wurde für dieses Fahrzeug abgeschaltet$am. Fahrten sind seitdem jederzeit und unbegrenzt änderbar - auch rückwirkend und auch bereits festgeschriebene. Diese Aufzeichnung ist zur Vorlage beim Finanzamt NICHT geeignet.")).append("\r\n")
        }
        // Lists the device packages that could not be read, by count and by name. This warns only
        // and does not stop the export.
        val unlesbar = fleet.unlesbarePakete
        if (unlesbar.isNotEmpty()) {
            sb.append("# ").append(esc("ACHTUNG: DIESER AUSZUG IST MOEGLICHERWEISE UNVOLLSTAENDIG")).append("\r\n")
            sb.append("# ").append(esc("Beim Laden liessen sich ${unlesbar.size} Gerätepaket(e) nicht lesen (${unlesbar.joinToString(", ")}). Fahrten, die nur auf diesen Geräten liegen, fehlen in dieser Datei. Der Auszug ist zur Vorlage beim Finanzamt erst geeignet, wenn alle Geräte gelesen werden konnten.")).append("\r\n")
        }
        sb.append("# BordLog Fahrtenbuch\r\n")
        sb.append("# Fahrzeug;").append(esc("${vehicle.numberplate} – ${vehicle.name}")).append("\r\n")
        sb.append("# Zeitraum;").append(esc(periodLabel ?: "gesamter Bestand")).append("\r\n")
        // The timestamp is written without `esc`, because the `dtf` pattern yields no separator or
        // quote.
        sb.append("# Exportiert am;").append(dtf.format(stand)).append("\r\n")
        // The GoBD text contains quotes, so `esc` doubles them and wraps the whole cell in quotes.
        sb.append("# Festschreibung;").append(esc(
            if (gobd) "Fahrten werden $LOCK_AFTER_DAYS Tage nach Fahrtende automatisch festgeschrieben. Eine Änderung danach ist nur über den Korrektur-Kanal des Verwalters möglich, wird als eigene Zeile \"Änderung NACH Festschreibung\" ausgewiesen und bleibt damit nachvollziehbar - der festgeschriebene Stand selbst wird nie überschrieben."
            else "KEINE. Für dieses Fahrzeug ist der GoBD-Modus abgeschaltet; es findet keine Festschreibung statt und jede Fahrt bleibt änderbar."
        )).append("\r\n")
        val aendersuffix = when {
            !gobd -> " Änderungen sind hier auch nach Ablauf der Frist und an bereits festgeschriebenen Fahrten möglich."
            else -> ""
        }
        // The text explains the change row types. The labels named in it must stay in step with
        // the `when` branches in the change row below.
        sb.append("# Änderungen;").append(esc("Geänderte Fahrten führen ihre Änderungen als eigene Zeilen (Art = Änderung) direkt unter der Fahrt mit altem und neuem Wert. Korrekturen aus der Zwischenspeicher-Phase - also VOR der Übernahme ins Fahrtenbuch (Spalte \"Übernommen am\") - tragen die Art \"Eingabe vor Übernahme\"; sie sind keine nachträglichen Änderungen und zählen in der Spalte Änderungen ebenfalls nicht mit. Zusätzlich kann dort die Art \"Übernahme trotz Beanstandung\" stehen: die Fahrt wurde ins Fahrtenbuch übernommen, obwohl ein Prüfhinweis an ihr hing (Grund in \"Alter Wert\"). Das ist keine nachträgliche Änderung und zählt in der Spalte Änderungen nicht mit.$aendersuffix")).append("\r\n")
        sb.append("# Haftungsausschluss;").append(esc("BordLog ist ein Hilfsmittel und keine Steuer- oder Rechtsberatung. Keine Gewähr für die steuerliche Anerkennung, landesspezifische Konformität, Aktualität oder Vollständigkeit und keine Garantie für die Korrektheit der erfassten Daten. Die Verantwortung für Richtigkeit, Vollständigkeit und Aufbewahrung liegt beim Nutzer; im Zweifel Steuerberater hinzuziehen.")).append("\r\n")
        // An empty line separates the preamble from the column header.
        sb.append("\r\n")
        // The header is joined without `esc`, since no column name contains `;` or a quote.
        sb.append(cols.joinToString(";")).append("\r\n")

        // Every trip gets the next number, including gaps and cancelled trips. Change rows reuse
        // it as `nr.i`, so trip 3 with two changes gives rows 3, 3.1 and 3.2.
        var nr = 0
        for (t in trips) {
            nr++
            val aenderungen = changes[t.uuid].orEmpty().sortedBy { it.timestamp }
            // Counts only entries for which `aendernd` holds. Example: booked at time B, with
            // UPDATEs at B-1 and B+5 and a BOOK at B+6, gives a count of 1. A count of 0 is shown
            // as an empty cell through `takeIf`.
            val anz = aenderungen.count { aendernd(it, t.bookedAt) }
            // Aufzeichnungslücke als eigene Zeile: Kilometerstände und Sprung
            // sichtbar, Begründung in „Neuer Wert".
            if (t.source == GAP_SOURCE && t.cancelledAt == null) {
                // A falling odometer across the gap is shown as 0 rather than a negative jump. The
                // value is written with one German decimal, so 12 becomes `12,0`.
                val kmSprung = (t.endMileage - t.startMileage).coerceAtLeast(0)
                // For a gap, "Reisezweck" holds a fixed notice. The gap reason, kept in `purpose`
                // (for synthetic gaps taken from `g.reason`), goes into "Neuer Wert" with "Grund"
                // as the field name.
                row(cols, sb,
                    nr, "AUFZEICHNUNGSLUECKE", df.format(Date(t.startTs)),
                    tf.format(Date(t.startTs)),
                    "${df.format(Date(t.endTs))} ${tf.format(Date(t.endTs))}", t.startMileage, t.endMileage,
                    String.format(Locale.GERMANY, "%.1f", kmSprung.toDouble()),
                    null, null,
                    "Zeitraum nicht aufgezeichnet - fuer diesen Abschnitt nicht GoBD-konform",
                    null, null, null, null, t.source,
                    dtf.format(Date(t.createdAt)),
                    t.lockedAt?.let { dtf.format(Date(it)) + (if (gobd) "" else " (Sperre aufgehoben)") },
                    anz.takeIf { it > 0 }, "Grund", null, t.purpose, t.uuid,
                    if (gobd) "AN" else "AUS", null, null, null, null,
                    t.bookedAt?.let { dtf.format(Date(it)) },
                )
            } else if (t.source == GAP_SOURCE) {
                // Stornierte Lückenmeldung: bleibt mit Stornogrund dokumentiert.
                val kmSprung = (t.endMileage - t.startMileage).coerceAtLeast(0)
                // Same layout as an open gap, but the "Grund" column carries the cancellation
                // reason.
                row(cols, sb,
                    nr, "AUFZEICHNUNGSLUECKE (STORNIERT)", df.format(Date(t.startTs)),
                    tf.format(Date(t.startTs)),
                    "${df.format(Date(t.endTs))} ${tf.format(Date(t.endTs))}", t.startMileage, t.endMileage,
                    String.format(Locale.GERMANY, "%.1f", kmSprung.toDouble()),
                    null, null,
                    "Lueckenmeldung zurueckgenommen - der Abschnitt gilt wieder als nicht aufgezeichnet",
                    null, null, null, null, t.source,
                    dtf.format(Date(t.createdAt)),
                    t.lockedAt?.let { dtf.format(Date(it)) + (if (gobd) "" else " (Sperre aufgehoben)") },
                    anz.takeIf { it > 0 }, "Grund", null, t.purpose, t.uuid,
                    if (gobd) "AN" else "AUS", null, t.cancelledReason, null, null,
                    t.bookedAt?.let { dtf.format(Date(it)) },
                )
            } else {
            // "Ende" shows only the time when the trip ends on its start day, and date plus time
            // otherwise. A GPS distance of 0 or less leaves the cell empty. The km factor always
            // has three decimals, so 1.0 becomes `1,000`.
            row(
                cols, sb,
                nr,
                if (t.cancelledAt != null) "STORNIERT" + (t.cancelledReason?.let { ": $it" } ?: "") else "Fahrt",
                df.format(Date(t.startTs)),
                tf.format(Date(t.startTs)),
                if (df.format(Date(t.endTs)) == df.format(Date(t.startTs)))
                    tf.format(Date(t.endTs))
                else "${df.format(Date(t.endTs))} ${tf.format(Date(t.endTs))}",
                t.startMileage,
                t.endMileage,
                String.format(Locale.GERMANY, "%.1f", t.distanceKm),
                t.categoryKey,
                fahrerName(fleet, t),
                t.purpose,
                t.businessPartner,
                t.route,
                t.startAddress,
                t.endAddress,
                t.source,
                dtf.format(Date(t.createdAt)),
                t.lockedAt?.let { dtf.format(Date(it)) + (if (gobd) "" else " (Sperre aufgehoben)") },
                anz.takeIf { it > 0 },
                null, null, null, t.uuid,
                if (gobd) "AN" else "AUS", // GoBD-Modus des Fahrzeugs zum Exportzeitpunkt
                t.connectionGapAt?.let { dtf.format(Date(it)) },
                null,
                t.gpsDistanceKm.takeIf { it > 0 }?.let { String.format(Locale.GERMANY, "%.1f", it) },
                String.format(Locale.GERMANY, "%.3f", t.appliedFactor),
                t.bookedAt?.let { dtf.format(Date(it)) },
            )
            }
            // Änderungszeilen: Originalwert UND dokumentierte Geschichte bleiben ersichtlich.
            aenderungen.forEachIndexed { i, a ->
                val nachFestschreibung = t.lockedAt?.let { a.timestamp > it } == true
                // The type is chosen in order: BOOK first, then after-lock, then before-booking,
                // then a plain change. A change after `lockedAt` is therefore labelled as
                // after-lock even if it also predates `bookedAt`. Equal timestamps do not count as
                // after the lock. "Neuer Wert" falls back to the user note for non-BOOK entries
                // only.
                row(
                    cols, sb,
                    "$nr.${i + 1}",
                    when {
                        a.action == "BOOK" -> "Übernahme trotz Beanstandung"
                        nachFestschreibung -> "Änderung NACH Festschreibung"
                        !aendernd(a, t.bookedAt) -> "Eingabe vor Übernahme"
                        else -> "Änderung"
                    },
                    df.format(Date(a.timestamp)),
                    tf.format(Date(a.timestamp)),
                    null, null, null, null, null, null, null,
                    null, null, null, null, a.source,
                    dtf.format(Date(a.timestamp)),
                    null, null,
                    a.fieldPath, a.oldValue,
                    if (a.action == "BOOK") a.newValue else (a.newValue ?: a.userNote),
                    t.uuid, if (gobd) "AN" else "AUS",
                    null, a.userNote, null, null, t.bookedAt?.let { dtf.format(Date(it)) },
                )
            }
        }
        // Abschaltung des GoBD-Modus als eigene Zeile am Ende des Auszugs.
        gobdOffLog?.let { a ->
            row(
                cols, sb,
                "-", "GoBD-Modus abgeschaltet",
                df.format(Date(a.timestamp)),
                tf.format(Date(a.timestamp)),
                null, null, null, null, null, null, null,
                null, null, null, null, a.source,
                dtf.format(Date(a.timestamp)),
                null, null,
                "GoBD-Modus", "AN", "AUS", vehicle.uuid, if (gobd) "AN" else "AUS",
                null, null, null, null, null,
            )
        }
        // The string includes the BOM. Writing it to a file as UTF-8 is left to the caller.
        return sb.toString()
    }

    /**
     * Zählt als nachträgliche Änderung: kein BOOK-Eintrag und nicht vor der
     * Übernahme ins Fahrtenbuch entstanden (ohne Übernahmezeit zählt jeder Eintrag).
     */
    fun aendernd(a: AuditEintrag, gebuchtAm: Long?): Boolean =
        a.action != "BOOK" && (gebuchtAm == null || a.timestamp >= gebuchtAm)

    /**
     * This object uses the value only for the wording of the lock text in the header; it does no
     * locking itself.
     */
    const val LOCK_AFTER_DAYS = 7L

    /** Feldname der BOOK-Audit-Einträge für Übernahmen trotz Beanstandung. */
    private const val BEANSTANDUNG_FELD = "Beanstandung"

}
