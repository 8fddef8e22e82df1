package com.miritra.bordlog.desktop.data

/**
 * Der zusammengeführte Flottenzustand aus allen importierten Geräten.
 */
data class Fleet(
    val vehicles: List<Vehicle> = emptyList(),
    val drivers: List<Driver> = emptyList(),
    val trips: List<Trip> = emptyList(),
    val refuelings: List<Refueling> = emptyList(),
    val gaps: List<LogbookGap> = emptyList(),
    val tyreSets: List<TyreSet> = emptyList(),
    val consumptionFlags: List<VerbrauchsFlagge> = emptyList(),
    val audit: List<AuditEintrag> = emptyList(),
    val name: String = "",
    val receiptsFolder: String = "",
    val deviceCount: Int = 0,
    val exportedAt: Long = 0L,
    /** Alle importierten Pakete mit Gerätekennung und Exportzeitpunkt. */
    val packages: List<PaketStand> = emptyList(),
    /** UUID gelöschter Fahrer → letzter Anzeigename. */
    val deletedDriverNames: Map<String, String> = emptyMap(),
    /** Kennungen importierter Pakete, die nicht gelesen werden konnten. */
    val unlesbarePakete: List<String> = emptyList(),
    /** Fahrzeuge, auf die sich Fahrten aus allen importierten Paketen beziehen. */
    val alleFahrtFahrzeuge: Set<String> = emptySet(),
) {
    /**
     * On duplicate UUIDs the last vehicle in the list wins. Built once per instance; copy() gives
     * a fresh map.
     */
    val vehicleByUuid: Map<String, Vehicle> by lazy { vehicles.associateBy { it.uuid } }
    /**
     * On duplicate UUIDs the last driver wins; driverLabel relies on this map before any fallback.
     */
    val driverByUuid: Map<String, Driver> by lazy { drivers.associateBy { it.uuid } }

    /** UUIDs der Tankvorgänge, deren Verbrauchs-Flagge aktiv ist. */
    val fehlberechnungen: Set<String> by lazy {
        // Inactive flags are ignored; several flags for one refueling collapse into a single
        // entry.
        consumptionFlags.filter { it.active }.map { it.refuelingUuid }.toSet()
    }

    /** Gebuchte, nicht stornierte Fahrten ohne Lücken-Einträge. */
    val bookedTrips: List<Trip> by lazy { trips.filter { it.bookedAt != null && !it.isCancelled && !it.isGap } }

    /** Geräte ohne ihre Paket-Suffixe ("-p…"), je mit ihrem jüngsten Exportzeitpunkt,
     *  neueste zuerst. Leer, wenn [packages] leer ist. */
    val geraeteStaende: List<Pair<String, Long>> by lazy {
        // Cuts at the first "-p", so "tab1-p2" and "tab1-p3" merge into "tab1"; an id without "-p"
        // stays whole. Each device then counts once, with its newest export.
        packages.groupBy { it.deviceId.substringBefore("-p") }
            .map { (stamm, ps) -> stamm to ps.maxOf { it.exportedAt } }
            .sortedByDescending { it.second }
    }

    /** Geräte mit einem Export in den letzten 30 Tagen. */
    fun aktiveGeraete(nowMs: Long): Int =
        geraeteStaende.count { (nowMs - it.second) <= 2_592_000_000L }

    /** Anzeigename des Fahrers einer Fahrt: live aus dem Fahrerverzeichnis, sonst der in
     *  der Fahrt gespeicherte Name, dann der Name eines gelöschten Fahrers, zuletzt "—". */
    fun driverLabel(t: Trip): String =
        t.driverUuid?.let(driverByUuid::get)?.name
            ?: t.driverName
            ?: t.driverUuid?.let(deletedDriverNames::get)
            ?: "—"
}
