/*
 * Holds one trip record as an immutable value and derives a few status flags and the elapsed time
 * from its timestamps and category fields.
 */
package com.miritra.bordlog.desktop.data

data class Trip(
    val uuid: String,
    val seq: Long,
    val vehicleUuid: String,
    val driverUuid: String?,
    val driverName: String?,
    val categoryKey: String,
    val purpose: String,
    val businessPartner: String?,
    val route: String?,
    val distanceKm: Double,
    val gpsDistanceKm: Double = 0.0,
    val appliedFactor: Double = 1.0,
    val startMileage: Long,
    val endMileage: Long,
    val startTs: Long,
    val startAddress: String,
    val endTs: Long,
    val endAddress: String,
    val source: String,
    val createdAt: Long,
    val updatedAt: Long,
    val lockedAt: Long?,
    val cancelledAt: Long?,
    val cancelledReason: String?,
    val bookedAt: Long?,
    val bookedLegacy: Boolean = false,
    val connectionGapAt: Long? = null,
    val raw: String = "",
) {
    val isCancelled get() = cancelledAt != null
    val hasConnectionGap get() = connectionGapAt != null
    /**
     * Matching ignores case, so "business" or "BUSINESS" also counts.
     */
    val isBusiness get() = categoryKey.equals("Business", ignoreCase = true)
    /**
     * Unlike isBusiness, this comparison is case-sensitive.
     */
    val isGap get() = source == "GAP"
    /**
     * Negative spans are clamped, e.g. start 5000 and end 3000 give 0, not -2000.
     */
    val durationMs get() = (endTs - startTs).coerceAtLeast(0)
}
