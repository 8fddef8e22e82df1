/*
 * Orders trips by start timestamp, earliest first.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Trip

internal class TripByStartTs : Comparator<Trip> {
    override fun compare(a: Trip, b: Trip): Int = compareValues(a.startTs, b.startTs)
}
