/*
 * Orders refuelings from lowest to highest mileage.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Refueling

internal class RefuelingByMileage : Comparator<Refueling> {
    override fun compare(a: Refueling, b: Refueling): Int = compareValues(a.mileage, b.mileage)
}
