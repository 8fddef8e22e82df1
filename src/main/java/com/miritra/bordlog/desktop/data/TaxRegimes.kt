/*
 * Holds a fixed table of country tax regimes and looks entries up by country code. ALL has one R
 * per code, with no duplicate codes, listed in alphabetical code order. The of function scans that
 * list linearly and returns the first matching entry or null. DEFAULT is a code that has its own
 * entry in ALL, so of(DEFAULT) returns a non-null regime.
 */
package com.miritra.bordlog.desktop.data

// Steuerregime je Ländercode: landesübliche Bezeichnung des Fahrtenbuchs, Anerkennung und
// Aufbewahrungsfrist in Jahren.
object TaxRegimes {
    /** Standard-Regime. */
    const val DEFAULT: String = "DE"

    /**
     * One table row: country code, the local name of the logbook, whether the regime recognizes
     * it, and the retention period in years.
     */
    data class R(
        val code: String,
        val localName: String,
        val recognized: Boolean,
        val retentionYears: Int,
    )

    /**
     * Exact, case-sensitive match on code, so null, a lower-case "de" or an unlisted "XX" all
     * yield null.
     */
    fun of(code: String?): R? = ALL.firstOrNull { it.code == code }

    /**
     * Filled when the object is first accessed, before of can run, so every lookup sees all 29
     * entries. Retention ranges from 3 years (BG, US) to 10 years. Only AR, BR and ES have
     * recognized set to false.
     */
    val ALL: List<R> = listOf(
        R("AR", "Libro de viajes / Bitácora del vehículo / Planilla de kilom…", recognized = false, retentionYears = 10),
        R("AT", "Fahrtenbuch", recognized = true, retentionYears = 7),
        R("AU", "Logbook (car logbook / motor vehicle logbook)", recognized = true, retentionYears = 5),
        R("BE", "rittenadministratie (NL, auch: rittenregistratie)", recognized = true, retentionYears = 10),
        R("BG", "пътен лист", recognized = true, retentionYears = 3),
        R("BR", "Livro-Caixa", recognized = false, retentionYears = 5),
        R("CA", "logbook / motor vehicle logbook / mileage log / trip log (E…", recognized = true, retentionYears = 6),
        R("CH", "Fahrtenbuch (DE) / carnet de bord (auch: carnet de route) (…", recognized = true, retentionYears = 10),
        R("CL", "Bitácora de vehículo / Bitácora de kilometraje (auch: libro…", recognized = true, retentionYears = 6),
        R("CO", "Bitácora de vehículo / Bitácora de kilometraje / Registro d…", recognized = true, retentionYears = 5),
        R("CZ", "kniha jízd", recognized = true, retentionYears = 10),
        R("DE", "Fahrtenbuch (ordnungsgemäßes Fahrtenbuch)", recognized = true, retentionYears = 10),
        R("ES", "Libro registro de kilómetros / hoja de control de kilometra…", recognized = false, retentionYears = 4),
        R("FR", "Relevé / registre kilométrique (carnet de bord, journal de…", recognized = true, retentionYears = 6),
        R("GB", "Mileage log / mileage records", recognized = true, retentionYears = 5),
        R("HU", "útnyilvántartás", recognized = true, retentionYears = 5),
        R("IE", "Mileage log / mileage logbook (motor travel log)", recognized = true, retentionYears = 6),
        R("IT", "Nota spese (di trasferta)", recognized = true, retentionYears = 10),
        R("LU", "carnet de bord (auch: livre de bord / journal de bord)", recognized = true, retentionYears = 10),
        R("MX", "Bitácora de kilometraje (auch: bitácora de viaje/de recorri…", recognized = true, retentionYears = 5),
        R("NL", "rittenregistratie", recognized = true, retentionYears = 7),
        R("NZ", "Logbook (vehicle logbook)", recognized = true, retentionYears = 7),
        R("PL", "ewidencja przebiegu pojazdu (EPP)", recognized = true, retentionYears = 5),
        R("PT", "Mapa de quilómetros / Boletim de itinerário (Impresso Model…", recognized = true, retentionYears = 10),
        R("RO", "foaie de parcurs", recognized = true, retentionYears = 5),
        R("SI", "evidenca voženj", recognized = true, retentionYears = 10),
        R("UA", "подорожній лист", recognized = true, retentionYears = 5),
        R("US", "Mileage log (auch: mileage logbook, vehicle log, car expens…", recognized = true, retentionYears = 3),
        R("ZA", "Travel Logbook (SARS eLogbook)", recognized = true, retentionYears = 5),
    )
}
