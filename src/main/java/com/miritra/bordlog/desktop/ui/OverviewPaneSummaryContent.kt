/*
 * Draws the summary card for one Analytics.Summary: a header, a row of four headline metrics, then
 * one bar row each for business, commute and private distance sized by its share of the total. The
 * instance only holds the summary, and calling it from a composable lays everything out in a
 * padded column.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.miritra.bordlog.desktop.analysis.Analytics

/**
 * Card content of the overview pane: headline metrics of an [Analytics.Summary] and a bar per
 * trip category (business, commute, private) showing its share of the total distance.
 */
internal class OverviewPaneSummaryContent(
    private val s: Analytics.Summary,
) {
    /**
     * Being an operator invoke, an instance is called like a function from inside a composable.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(I18n.t("veh_stats_section"), style = MaterialTheme.typography.labelMedium, color = fgMuted)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                Metric(I18n.t("veh_stats_trips"), "${s.tripCount}")
                Metric(I18n.t("veh_stats_total"), km(s.totalKm), true)
                Metric(I18n.t("ov.share"), pct(s.businessShare), true)
                Metric(I18n.t("ov.time"), hours(s.drivingMs))
            }
            // Guard against division by zero when no distance was driven.
            val total = s.totalKm.coerceAtLeast(0.001)
            // Each share is the category distance divided by the coerced total, e.g. 150 of 200 km
            // gives 0.75; with 0 km the divisor is 0.001 and every bar gets 0.
            listOf(
                Triple(I18n.t("logbook_business"), s.businessKm, accent),
                Triple(I18n.t("ov.commute"), s.commuteKm, accentSoft),
                Triple(I18n.t("logbook_private"), s.privateKm, fgMuted),
            ).forEach { (label, value, color) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The fixed 160 dp label width keeps the three bars starting at the same
                    // horizontal position.
                    Text(label, style = MaterialTheme.typography.bodySmall, color = fgSecondary,
                        modifier = Modifier.width(160.dp))
                    // Weight 1 gives the bar whatever width remains between the fixed label and
                    // the 110 dp distance column.
                    Box(Modifier.weight(1f)) { Bar(value / total, color) }
                    Text(km(value), style = MaterialTheme.typography.bodySmall, color = fgSecondary,
                        modifier = Modifier.width(110.dp).padding(start = 12.dp))
                }
            }
        }
    }
}
