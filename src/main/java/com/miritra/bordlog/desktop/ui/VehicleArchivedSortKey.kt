/*
 * Sort-key callable that returns a vehicle's isArchived value unchanged as its Comparable key.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Vehicle

// Sortierschlüssel: Archivstand des Fahrzeugs.
internal object VehicleArchivedSortKey : (Vehicle) -> Comparable<*>? {
    override fun invoke(it: Vehicle): Comparable<*>? = it.isArchived
}
