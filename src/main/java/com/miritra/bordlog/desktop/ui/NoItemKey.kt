package com.miritra.bordlog.desktop.ui

/** Liefert für jedes Element null (kein Inhaltstyp). */
internal val noItemKey: (Any?) -> Any? = { null }
