package com.miritra.bordlog.desktop.ui

/** Adapter key(item) → LazyList key(index). */
internal fun itemKeyAt(
    key: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> key(items[index]) }
