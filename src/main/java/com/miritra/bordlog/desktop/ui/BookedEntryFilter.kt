package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Trip

/** Lässt nur gebuchte Fahrten durch. */
internal object BookedEntryFilter : (Trip) -> Boolean {
    /**
     * Drops trips whose bookedAt is null.
     */
    override fun invoke(it: Trip): Boolean = it.bookedAt != null
}
