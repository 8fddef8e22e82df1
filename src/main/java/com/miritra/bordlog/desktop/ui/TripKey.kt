/*
 * Uses a Trip's uuid unchanged as its list key.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Trip

internal data object TripKey : (Trip) -> String {
    override fun invoke(it: Trip): String = it.uuid
}
