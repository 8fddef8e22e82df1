/*
 * Orders analytics rows by km, largest first, by swapping the arguments.
 */
package com.miritra.bordlog.desktop.analysis

internal class RowByKmDescending : Comparator<Analytics.Row> {
    override fun compare(a: Analytics.Row, b: Analytics.Row): Int = compareValues(b.km, a.km)
}
