/*
 * Ranks indexed doubles by their fractional remainder while keeping each value's index; the
 * whole-number part never affects the order.
 */
package com.miritra.bordlog.desktop.data

import kotlin.math.floor

/** Sortiert nach Nachkommarest, größter Rest zuerst. */
private class ProzentVergleich : Comparator<IndexedValue<Double>> {
    /**
     * Passing b before a reverses compareValues, so 2.7 (remainder 0.7) sorts ahead of 5.3
     * (remainder about 0.3); equal remainders return 0.
     */
    override fun compare(a: IndexedValue<Double>, b: IndexedValue<Double>): Int =
        compareValues(b.value - floor(b.value), a.value - floor(a.value))
}
