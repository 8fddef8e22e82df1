/*
 * Clears the local binding, refreshes Gate and hides the ausweg option, then posts a success
 * message stamped with Gate.stamp, all as a function object usable as a click handler.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Settings

/** Hebt die lokale Verknüpfung auf. */
internal class ClearBindingAction(
    private val ausweg: MutableState<Boolean>,
    private val meldung: MutableState<Pair<String, Boolean>?>,
    private val meldungStempel: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        Settings.clearBinding()
        Gate.refresh(); ausweg.value = false
        // The false flag matches the success case in RevokePcButton, where failures pass true.
        meldung.value = I18n.t("reg.release_local_ok") to false
        meldungStempel.value = Gate.stamp
    }
}
