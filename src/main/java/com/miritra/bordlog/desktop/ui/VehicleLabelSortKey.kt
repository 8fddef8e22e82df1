package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Vehicle

// Sortierschlüssel: Bezeichnung ohne Beachtung der Groß-/Kleinschreibung.
internal object VehicleLabelSortKey : (Vehicle) -> Comparable<*>? {
    /**
     * lowercase() uses the root locale, independent of the system language.
     */
    override fun invoke(it: Vehicle): Comparable<*>? = it.label.lowercase()
}
