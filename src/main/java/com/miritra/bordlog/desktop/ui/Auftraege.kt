package com.miritra.bordlog.desktop.ui

// Gemeinsame Schreibaufträge, NACH Rubrik getrennt.
//
// Wer dieselbe Rubrik angibt, bekommt denselben Auftrag; verschiedene Rubriken laufen unabhängig
// voneinander.
object Auftraege {
    private val map = hashMapOf<String, Schreibauftrag>()

    /**
     * Synchronized so two callers asking for the same rubric at once cannot each create their own
     * Schreibauftrag.
     */
    @Synchronized
    fun fuer(rubrik: String): Schreibauftrag = map.getOrPut(rubrik) { Schreibauftrag() }

    // Ob irgendeine Rubrik gerade schreibt.
    @Synchronized
    fun laeuftIrgendwo(): Boolean = map.values.any { it.laeuft }
}
