package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Trip

/** Checkbox-Toggle für einen Trip im ZuordnungDialog. */
internal fun tripToggleAction(
    t: Trip,
    gewaehlt: MutableState<Set<String>>,
) = { an: Boolean ->
    gewaehlt.value = if (an) gewaehlt.value + t.uuid else gewaehlt.value - t.uuid
}
