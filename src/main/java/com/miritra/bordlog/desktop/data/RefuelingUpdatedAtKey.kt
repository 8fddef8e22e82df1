/*
 * Sort key exposing a refueling's updatedAt as a nullable Comparable.
 */
package com.miritra.bordlog.desktop.data

private class RefuelingUpdatedAtKey : (Refueling) -> Comparable<*>? {
    override fun invoke(it: Refueling): Comparable<*>? = it.updatedAt
}
