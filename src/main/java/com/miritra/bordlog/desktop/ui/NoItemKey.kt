package com.miritra.bordlog.desktop.ui

/** Liefert für jedes Element null (kein Schlüssel). */
internal val noItemKey: (Any?) -> Any? = { null }
