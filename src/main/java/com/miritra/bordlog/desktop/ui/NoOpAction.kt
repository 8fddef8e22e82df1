/*
 * A private singleton function that does nothing when invoked.
 */
package com.miritra.bordlog.desktop.ui

private object NoOpAction : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
