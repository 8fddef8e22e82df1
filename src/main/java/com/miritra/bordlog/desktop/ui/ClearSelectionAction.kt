package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

/** Aktion „Auswahl löschen" im ZuordnungDialog. */
internal fun clearSelectionAction(gewaehlt: MutableState<Set<String>>) = { gewaehlt.value = emptySet<String>() }
