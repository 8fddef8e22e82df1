/*
 * Maps a trip to its uuid, same as TripUuid.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Trip

internal object TripUuidForGrund : (Trip) -> String {
    override fun invoke(t: Trip): String = t.uuid
}
