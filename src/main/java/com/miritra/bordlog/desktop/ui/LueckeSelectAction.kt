/*
 * Binds one gap to a callback so it can serve as a no-argument click handler.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.analysis.Analytics

/** Gibt diese Lücke an [onLuecke] weiter. */
internal class LueckeSelectAction(
    private val onLuecke: (Analytics.Bruchstelle) -> Unit,
    private val b: Analytics.Bruchstelle,
) : () -> Unit {
    override fun invoke() = onLuecke(b)
}
