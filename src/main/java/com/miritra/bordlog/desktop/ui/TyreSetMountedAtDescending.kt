/*
 * Orders tyre sets by mountedAt, newest first, by swapping the arguments to compareValues.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.TyreSet

/** Comparator für sortedByDescending { it.mountedAt }. */
class TyreSetMountedAtDescending : Comparator<TyreSet> {
    override fun compare(a: TyreSet, b: TyreSet): Int {
        // Example: a at 3 and b at 5 gives compareValues(5, 3) > 0, so a sorts after b; a null
        // mountedAt, where the type allows it, sorts last.
        return compareValues(b.mountedAt, a.mountedAt)
    }
}
