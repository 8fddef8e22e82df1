/*
 * Sort key exposing a consumption flag's updatedAt as a nullable Comparable.
 */
package com.miritra.bordlog.desktop.data

private class VerbrauchsFlaggeUpdatedAtKey : (VerbrauchsFlagge) -> Comparable<*>? {
    override fun invoke(it: VerbrauchsFlagge): Comparable<*>? = it.updatedAt
}
