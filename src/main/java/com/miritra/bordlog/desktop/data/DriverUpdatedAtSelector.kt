/*
 * Function object returning a driver's updatedAt as a Long key.
 */
package com.miritra.bordlog.desktop.data

private class DriverUpdatedAtSelector : (Driver) -> Long {
    override fun invoke(it: Driver): Long = it.updatedAt
}
