/*
 * Renders one summary row for a vehicle: an icon tile, the label (with a suffix when archived),
 * and a muted line with odometer, trip count and total distance. A danger-coloured badge is added
 * when isGobd is false. The trip count and distance come only from the trips list the caller
 * passes in; nothing is filtered here.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.miritra.bordlog.desktop.data.Trip
import com.miritra.bordlog.desktop.data.Units
import com.miritra.bordlog.desktop.data.Vehicle

@Composable
internal fun OverviewVehicleContent(vehicle: Vehicle, trips: List<Trip>) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The tile is clipped to the rounded shape before the background is drawn, so the fill
        // follows the 12dp corners.
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(bgElev), contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.DirectionsCar, null, tint = accent)
        }
        // weight(1f) gives the text column the remaining width, which keeps the optional badge at
        // the end of the row.
        Column(Modifier.weight(1f)) {
            // Archived vehicles get a space plus the translated suffix and the muted colour; all
            // others show the bare label in the primary colour.
            Text(
                "${vehicle.label}${if (vehicle.isArchived) " ${I18n.t("logbook_vehicle_archived_suffix")}" else ""}",
                color = if (vehicle.isArchived) fgMuted else fgPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            // Distance is the sum of distanceKm over every passed trip, formatted by km; an empty
            // list shows 0 trips and a zero sum.
            Text(
                "${I18n.t("audit_field_tachostand")}: ${Units.fmt.odometer(vehicle.currentMileage)}  ·  ${trips.size} ${I18n.t("veh_stats_trips")}  ·  ${km(trips.sumOf { it.distanceKm })}",
                color = fgMuted, style = MaterialTheme.typography.bodySmall,
            )
        }
        if (!vehicle.isGobd) Text(I18n.t("fleet_no_gobd_badge"), color = danger, style = MaterialTheme.typography.labelSmall)
    }
}
