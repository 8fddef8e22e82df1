/*
 * A shared key callback that returns null for any argument.
 */
package com.miritra.bordlog.desktop.ui

internal class PaneDefaultKey() {
    operator fun invoke(it: Any?): Nothing? { return null }

    companion object {
        @JvmField
        val INSTANCE = PaneDefaultKey()
    }
}
