/*
 * Extracts a trip's uuid for use as a key or selector.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Trip

internal object TripUuid : (Trip) -> String {
    override fun invoke(it: Trip): String = it.uuid
}
