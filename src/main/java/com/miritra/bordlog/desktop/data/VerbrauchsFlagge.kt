/*
 * Pairs a refueling uuid with an active flag and update timestamp.
 */
package com.miritra.bordlog.desktop.data

data class VerbrauchsFlagge(
    val refuelingUuid: String,
    val active: Boolean,
    val updatedAt: Long,
)
