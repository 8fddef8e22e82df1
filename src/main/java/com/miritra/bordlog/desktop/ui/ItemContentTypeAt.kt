package com.miritra.bordlog.desktop.ui

/** Adapter contentType(item) → LazyList contentType(index). */
internal fun itemContentTypeAt(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> contentType(items[index]) }
