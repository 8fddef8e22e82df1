package com.miritra.bordlog.desktop

/** Die wählbaren Bereiche mit dem Schlüssel ihrer Beschriftung. */
enum class Pane(val labelKey: String) {
    /**
     * Each constant carries its label key as given; two key naming patterns coexist.
     */
    OVERVIEW("nav.overview"),
    FLEET("fleet_title"),
    LOGBOOK("nav.logbook"),
    REFUEL("refuel_title"),
    ANALYSIS("nav.analysis"),
    CHECKS("nav.checks"),
    ARCHIVE("archive_title"),
    SETTINGS("nav.settings"),
}
