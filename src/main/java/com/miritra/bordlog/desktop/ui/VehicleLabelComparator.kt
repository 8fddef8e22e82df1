package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Vehicle

/**
 * Sortiert Fahrzeuge alphabetisch nach Bezeichnung, ohne Groß-/Kleinschreibung.
 */
class VehicleLabelComparator : Comparator<Vehicle> {
    /**
     * Labels differing only in case compare equal (0), so stable sorts keep their order.
     */
    override fun compare(a: Vehicle, b: Vehicle): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
