/*
 * Keeps the trips of one vehicle, and a null vehicle uuid keeps every trip.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Trip

internal class TripVehicleFilter(private val vehicleUuid: String?) : (Trip) -> Boolean {
    override fun invoke(it: Trip): Boolean = vehicleUuid == null || it.vehicleUuid == vehicleUuid
}
