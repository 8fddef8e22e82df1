/*
 * Maps a Bruchstelle to a string key built from vehicleUuid, vonTs and bisKm.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.analysis.Analytics.Bruchstelle

internal data object BruchstelleKey : (Bruchstelle) -> String {
    override fun invoke(it: Bruchstelle): String =
        "marker-${it.vehicleUuid}-${it.vonTs}-${it.bisKm}"
}
