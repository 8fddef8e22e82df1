package com.miritra.bordlog.desktop.data

// Eine dokumentierte Lücke im Fahrtenbuch eines Fahrzeugs: Zeit- und Kilometer-Bereich
// samt Grund.
data class LogbookGap(
    val uuid: String,
    val vehicleUuid: String,
    val fromTs: Long,
    val toTs: Long,
    val mileageFrom: Long = 0L,
    val mileageTo: Long = 0L,
    val reason: String = "",
    val createdAt: Long = 0L,
)
