/*
 * Function object returning a tyre set's updatedAt as a Long key.
 */
package com.miritra.bordlog.desktop.data

private class TyreSetUpdatedAtSelector : (TyreSet) -> Long {
    override fun invoke(it: TyreSet): Long = it.updatedAt
}
