package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Trip

/** Lässt für die Fahrerliste nur gebuchte Fahrten durch. */
internal object DriverBookedFilter : (Trip) -> Boolean {
    /**
     * Uses the same condition as BookedEntryFilter: bookedAt must be set.
     */
    override fun invoke(it: Trip): Boolean = it.bookedAt != null
}
