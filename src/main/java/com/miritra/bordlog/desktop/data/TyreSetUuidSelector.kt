/*
 * Function object returning a tyre set's uuid, usable as a key selector.
 */
package com.miritra.bordlog.desktop.data

private class TyreSetUuidSelector : (TyreSet) -> String {
    override fun invoke(it: TyreSet): String = it.uuid
}
