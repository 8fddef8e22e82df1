package com.miritra.bordlog.desktop.data

/**
 * Ein Änderungs-Eintrag ("was hat sich wann geändert"): Aktion an einer Entität, optional mit
 * Feld, altem und neuem Wert sowie einer Notiz.
 */
data class AuditEintrag(
    val uuid: String, val timestamp: Long,
    val entityType: String, val entityUuid: String,
    val action: String, val fieldPath: String?,
    val oldValue: String?, val newValue: String?,
    val source: String, val userNote: String?,
)
