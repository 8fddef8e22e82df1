/*
 * Passes only trips that have a booking time and aren't cancelled.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Trip

internal object BookedAndNotCancelled : (Trip) -> Boolean {
    override fun invoke(it: Trip): Boolean = it.bookedAt != null && !it.isCancelled
}
