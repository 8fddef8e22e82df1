/*
 * Keeps the vehicle with the given uuid; a null uuid keeps all vehicles.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Vehicle

internal class VehicleUuidFilter(private val vehicleUuid: String?) : (Vehicle) -> Boolean {
    override fun invoke(it: Vehicle): Boolean = vehicleUuid == null || it.uuid == vehicleUuid
}
