/*
 * Lays out one vehicle's fleet card as a row of two columns. The left column shows the
 * numberplate, the name and, when the vehicle is not GoBD, a warning badge. The right column shows
 * the formatted odometer reading and the fuel type. The class is itself a composable function over
 * ColumnScope, so a card can take it as its content.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.miritra.bordlog.desktop.data.Units
import com.miritra.bordlog.desktop.data.Vehicle

internal class FleetPaneCardContent(private val v: Vehicle) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the left column all the width the right column leaves free, which
            // pushes the right column to the end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    v.numberplate, color = fgPrimary,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    v.name, color = fgMuted, style = MaterialTheme.typography.bodyMedium
                )
                if (!v.isGobd) {
                    Text(
                        I18n.t("fleet_no_gobd_badge"), color = danger,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Column(horizontalAlignment = Alignment.End) {
                Text(
                    Units.fmt.odometer(v.currentMileage), color = accent,
                    style = MaterialTheme.typography.titleMedium
                )
                // A null fuel type still renders a Text, with an empty string, rather than being
                // skipped.
                Text(
                    v.fueltype ?: "", color = fgMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
