/*
 * Driver key: a prefixed uuid, else a prefixed name, so the two never collide.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Trip

internal object TripDriverKey : (Trip) -> String {
    override fun invoke(t: Trip) = t.driverUuid?.let { "u:$it" } ?: "t:${t.driverName ?: ""}"
}
