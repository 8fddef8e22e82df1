/*
 * Holds one refueling record tied to a vehicle through vehicleUuid; its only logic is deriving the
 * cancelled state from cancelledAt.
 */
package com.miritra.bordlog.desktop.data

// ── Domänenmodelle ────────────────────────────────────────────────────────────

data class Refueling(
    val uuid: String,
    val seq: Long,
    val vehicleUuid: String,
    val date: Long,
    val pricePerLiter: Double,
    val liters: Double,
    val totalSum: Double,
    val mileage: Long,
    val currency: String,
    // Mengeneinheit der getankten Menge, standardmäßig "l"
    val quantityUnit: String = "l",
    val fullTank: Boolean,
    val fueltype: String?,
    val stationName: String?,
    val stationAddress: String? = null,
    val receiptRemotePath: String? = null,
    val createdByUuid: String? = null,
    val rangeKm: Double? = null,
    val consumption: Double?,
    val cancelledAt: Long?,
    val cancelledReason: String?,
    val lockedAt: Long?,
    val updatedAt: Long,
) {
    /**
     * True exactly when cancelledAt is set; cancelledReason is not checked, so a reason without a
     * timestamp still counts as not cancelled.
     */
    val isCancelled: Boolean get() = cancelledAt != null
}
