package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Trip

/** Stabiler Schlüssel für die Trip-LazyList. */
internal val tripUuid: (Trip) -> String = { it.uuid }
