/*
 * Builds a fixed sample fleet in memory with one vehicle, one driver, seven trips and four log
 * entries, and passes it to Pdf.schreibe to render one PDF into the given file. The local helper
 * fahrt derives each trip's timestamps from a single base instant plus nr whole days, and derives
 * its distances from the two km values passed in. Trips and log entries refer to the vehicle,
 * driver and trips only through uuid strings, so those strings must match across the objects.
 */
package com.miritra.bordlog.desktop.data

import java.io.File
import java.util.Date

/**
 * Erzeugt über den [Pdf]-Generator ein Beispiel-Fahrtenbuch mit Fahrten verschiedener
 * Kategorien, einer Lückenfahrt, Emoji/CJK-Reisezweck, einer stornierten Fahrt und
 * Protokolleinträgen und schreibt es als PDF an [ziel].
 */
object PdfProbe {

    /**
     * Runs synchronously with no error handling here, so any failure while writing propagates to
     * the caller, and the path is printed only after Pdf.schreibe returns.
     */
    fun schreibe(ziel: File) {
        val fahrzeug = Vehicle(
            "veh-1", "R-DO 5584", "Bus", "Diesel", 100_000L, 142_000L, 0L,
            null, null, null, null, null, null, 1.0, 0,
            null, null, null, null, null, 1L, "",
        )
        val fahrer = Driver(
            "drv-1", "Max Mustermann", "0001", null, true,
            null, null, null, 1L, 1L, "",
        )
        // One day in milliseconds (24 × 3600 × 1000); every timestamp below is basisMs plus
        // multiples of this or of one hour (3_600_000).
        val tagMs = 86_400_000L
        // A fixed base keeps the sample's own timestamps independent of the current time.
        val basisMs = 1_750_000_000_000L

        // Gerade Nummern gelten als GPS-erfasst mit Route, ungerade als manuell erfasst.
        fun fahrt(
            nr: Int,
            kategorie: String,
            kmVon: Long,
            kmBis: Long,
            zweck: String,
            partner: String? = null,
            storno: String? = null,
        ): Trip = Trip(
            "trip-$nr",
            nr.toLong(),
            fahrzeug.uuid,
            fahrer.uuid,
            null,
            kategorie,
            zweck,
            partner,
            if (nr % 2 == 0) "A93 – Regensburg – A3" else null,
            (kmBis - kmVon).toDouble(),
            if (nr % 2 == 0) (kmBis - kmVon) * 0.97 else 0.0,
            if (nr % 2 == 0) 1.031 else 1.0,
            kmVon,
            kmBis,
            basisMs + nr * tagMs,
            "Werkstraße 1, 93055 Regensburg",
            basisMs + nr * tagMs + 2_700_000L,
            "Kundenweg 8, 93047 Regensburg",
            if (nr % 2 == 0) "GPS_AUTO" else "MANUAL",
            basisMs + nr * tagMs + 3_600_000L,
            1L,
            basisMs + nr * tagMs + 8 * tagMs,
            if (storno != null) basisMs + nr * tagMs + 2 * tagMs else null,
            storno,
            basisMs + nr * tagMs + 3_600_000L,
            false,
            if (nr == 5) basisMs + nr * tagMs + 1_200_000L else null,
        )

        // The odometer values chain without gaps: each trip starts where the previous one ended,
        // running from 141_000 to 141_642, and the gap entry covers the last span.
        val fahrten = buildList {
            // Odd number, so the helper sets no route, 0.0 for the second distance and MANUAL; the
            // first distance is 141_120 − 141_000 = 120.0.
            add(fahrt(1, "Business", 141_000, 141_120, "Kundentermin Montage",
                partner = "Beispiel GmbH"))
            // Even number, so a route is set, the distances are 18.0 and 18 × 0.97 = 17.46, and
            // the source is GPS_AUTO.
            add(fahrt(2, "H2W", 141_120, 141_138, ""))
            add(fahrt(3, "Private", 141_138, 141_190, "Privatfahrt 🚚 试验 mit Emoji"))
            add(fahrt(4, "W2H", 141_190, 141_208, ""))
            // Only nr 5 gets a non-null last argument, base + 5 days + 1_200_000 ms, and the long
            // purpose forces line wrapping.
            add(fahrt(5, "Business", 141_208, 141_420,
                "Auslieferung Sonderanfertigung mit sehr langem Reisezweck, der " +
                "ueber mehrere Zeilen umbrechen muss, damit der Umbruch der Kachel " +
                "geprueft ist",
                partner = "Muster & Söhne KG"))
            // A non-null storno also sets a cancel timestamp two days after the trip's base day.
            add(fahrt(6, "Business", 141_420, 141_500, "Stornierte Fahrt",
                partner = null, storno = "Doppelt erfasst"))
            // Lückenfahrt ohne Fahrer
            add(Trip(
                "gap-1",
                7L,
                fahrzeug.uuid,
                null,
                null,
                "",
                "Werkstattaufenthalt, Handy nicht dabei",
                null,
                null,
                0.0,
                0.0,
                1.0,
                141_500L,
                141_642L,
                basisMs + 7 * tagMs,
                "",
                basisMs + 9 * tagMs,
                "",
                "GAP",
                basisMs + 9 * tagMs,
                1L,
                null,
                null,
                null,
                basisMs + 9 * tagMs,
                false,
                null,
            ))
        }
        // The entries are not in time order (days 1, 13, 8 and 5 after base); a3 matches trip-6's
        // cancel instant and a4 matches trip-5's one-hour offset.
        val protokoll = listOf(
            AuditEintrag(
                "a1",
                basisMs + 1 * tagMs + 5 * 3_600_000L,
                "Trip",
                "trip-1",
                "UPDATE",
                "Reisezweck",
                "Montage",
                "Kundentermin Montage",
                "bluejay",
                null,
            ),
            AuditEintrag(
                "a2",
                basisMs + 1 * tagMs + 12 * tagMs,
                "Trip",
                "trip-1",
                "UPDATE",
                "Geschäftspartner",
                null,
                "Beispiel GmbH",
                "PC",
                "Nachtrag Verwaltung",
            ),
            AuditEintrag(
                "a3",
                basisMs + 6 * tagMs + 2 * tagMs,
                "Trip",
                "trip-6",
                "CANCEL",
                null, null, null,
                "husky",
                "Doppelt erfasst",
            ),
            AuditEintrag(
                "a4",
                basisMs + 5 * tagMs + 3_600_000L,
                "Trip",
                "trip-5",
                "BOOK",
                "Beanstandung",
                "Tachosprung 2 km", null,
                "bluejay",
                null,
            ),
        )
        val fleet = Fleet(
            vehicles = listOf(fahrzeug),
            drivers = listOf(fahrer),
            trips = fahrten,
            audit = protokoll,
            name = "Musterfirma",
        )
        // The report date lies 30 days after base, later than every timestamp above; the latest is
        // day 14, from trip 6 plus 8 days.
        Pdf.schreibe(fleet, fahrzeug, null, Date(basisMs + 30 * tagMs), ziel)
        println("PDF-Probe geschrieben: ${ziel.absolutePath}")
    }
}
