/*
 * Finds odometer mileage beyond the highest end mileage of a vehicle's non-cancelled trips and
 * reports it as a gap up to the current reading and time. Its reason comes from
 * Analytics.grundFuer, with a local fallback when that is empty.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Trip
import com.miritra.bordlog.desktop.data.Vehicle

internal class GapForVehicle(
    private val fleet: Fleet,
    private val jetzt: Long,
) : (Vehicle) -> Analytics.Bruchstelle? {
    override fun invoke(v: Vehicle): Analytics.Bruchstelle? {
        val alle = fleet.trips.filter { it.vehicleUuid == v.uuid && !it.isCancelled }
        // With no trips the initial mileage is the baseline, e.g. initial 10000 and current 10250
        // give km 250.
        val hoechstesEnde = if (alle.isEmpty()) v.initialMileage else alle.maxOf { it.endMileage }
        // No gap when the odometer doesn't exceed the baseline.
        if (v.currentMileage <= hoechstesEnde) return null
        // Among trips ending at the baseline, the latest by end, start, then uuid anchors the gap.
        val anker = alle.filter { it.endMileage == hoechstesEnde }.maxWithOrNull(
            compareBy<Trip> { it.endTs }.thenBy { it.startTs }.thenBy { it.uuid },
        )
        val seitAnlage = fleet.audit
            .filter { it.entityType == "Vehicle" && it.entityUuid == v.uuid }
            .minOfOrNull { it.timestamp } ?: (jetzt - 86_400_000L) // kein Audit → 24 h
        // Without an anchor, the gap starts at the vehicle's earliest audit entry.
        val vonTs = anker?.endTs ?: seitAnlage
        val gebucht = alle.filter { it.bookedAt != null }
        val letztesGebuchtesEnde = gebucht.maxOfOrNull { it.endMileage }
        return Analytics.Bruchstelle(
            vehicleUuid = v.uuid,
            vehicleLabel = v.label,
            km = v.currentMileage - hoechstesEnde,
            vonTs = vonTs,
            bisTs = jetzt,
            vonKm = hoechstesEnde,
            bisKm = v.currentMileage,
            amEnde = true,
            grund = Analytics.grundFuer(
                fleet, v.uuid, v.currentMileage - hoechstesEnde, vonTs, jetzt,
                hoechstesEnde, v.currentMileage, setOfNotNull(anker?.uuid),
            ).ifEmpty {
                when {
                    alle.isEmpty() -> ""
                    // Marks a locked logbook when no booked trip reaches the highest end mileage.
                    letztesGebuchtesEnde != hoechstesEnde -> "logbook_gap_locked"
                    else -> ""
                }
            },
            keineTrips = alle.isEmpty(),
        )
    }
}
