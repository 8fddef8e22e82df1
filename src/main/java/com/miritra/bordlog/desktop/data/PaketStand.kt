package com.miritra.bordlog.desktop.data

/** Stand eines eingespielten Datenpakets. */
data class PaketStand(
    /** Kennung des Quell-Geräts. */
    val deviceId: String,
    /** Exportzeitpunkt des Pakets. */
    val exportedAt: Long,
)
