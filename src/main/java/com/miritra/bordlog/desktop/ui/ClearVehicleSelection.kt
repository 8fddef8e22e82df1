/*
 * Wraps onSelect in a no-argument callback that passes null, clearing the selection.
 */
package com.miritra.bordlog.desktop.ui

internal fun ClearVehicleSelection(onSelect: (String?) -> Unit): () -> Unit =
    { onSelect(null) }
