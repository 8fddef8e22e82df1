/*
 * Immutable vehicle record whose flags are derived from nullable timestamps rather than stored
 * booleans, plus a display label.
 */
package com.miritra.bordlog.desktop.data

data class Vehicle(
    val uuid: String,
    val numberplate: String,
    val name: String,
    val fueltype: String?,
    val initialMileage: Long,
    val currentMileage: Long,
    val mileageCorrectedAt: Long,
    val taxRegime: String?,
    val photoRemotePath: String? = null,
    val regFrontRemotePath: String? = null,
    val regBackRemotePath: String? = null,
    val btMac: String? = null,
    val allowedDriverUuids: String? = null,
    val correctionFactor: Double = 1.0,
    val factorSamples: Int = 0,
    val manualCorrectionFactor: Double? = null,
    val manualFactorSetAt: Long? = null,
    val gobdDisabledAt: Long?,
    val archivedAt: Long?,
    /** "Im Archiv"-Flag des Fahrzeugbuchs (inArchiveAt != null). */
    val inArchiveAt: Long? = null,
    val updatedAt: Long,
    val raw: String = "",
) {
    /**
     * True only while gobdDisabledAt is null; any timestamp, even 0, makes it false.
     */
    val isGobd: Boolean get() = gobdDisabledAt == null
    /**
     * archivedAt and inArchiveAt are independent, so isArchived and isInArchive can differ.
     */
    val isArchived: Boolean get() = archivedAt != null
    val isInArchive: Boolean get() = inArchiveAt != null
    /**
     * A blank or whitespace-only name falls back to the plate alone; name "Van", plate "X1" gives
     * "Van (X1)".
     */
    val label: String get() = if (name.isBlank()) numberplate else "$name ($numberplate)"
}
