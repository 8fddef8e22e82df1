/*
 * Holds one tyre set of a vehicle, with its front and rear sizes and its timestamps.
 */
package com.miritra.bordlog.desktop.data

data class TyreSet(
    val uuid: String,
    val vehicleUuid: String,
    val kind: String,
    val name: String,
    val sizeFront: String?,
    val sizeRear: String?,
    val mountedAt: Long,
    val removedAt: Long?,              // null = montiert
    val createdAt: Long,
    val updatedAt: Long,
    val raw: String = "",
) {
    /**
     * A set counts as mounted only while no removal time is recorded.
     */
    val montiert: Boolean get() = removedAt == null
}
