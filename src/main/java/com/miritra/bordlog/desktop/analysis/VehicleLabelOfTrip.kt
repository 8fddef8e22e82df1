/*
 * Looks up a trip's vehicle label in the fleet, giving "?" for an unknown vehicle.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Trip

internal class VehicleLabelOfTrip(private val fleet: Fleet) : (Trip) -> String {
    override fun invoke(it: Trip): String =
        fleet.vehicleByUuid[it.vehicleUuid]?.label ?: "?"
}
