/*
 * Maps a trip to the uuid of its vehicle.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Trip

internal object VehicleUuidOfTrip : (Trip) -> String {
    override fun invoke(it: Trip): String = it.vehicleUuid
}
